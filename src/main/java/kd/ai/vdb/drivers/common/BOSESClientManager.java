/*
 * Keeps one shared RestHighLevelClient per distinct client configuration, inside a process-wide
 * singleton reached through current(). getOrCreate and release look clients up by a hash of the
 * global BOSESConfig combined with the caller's VDBClientConfig. Both methods are synchronized on
 * the singleton, so a lookup and the insert or removal that follows it never interleave with
 * another thread's call.
 */
package kd.ai.vdb.drivers.common;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.ai.vdb.VDBClientConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

public class BOSESClientManager {
    private Log log = LogFactory.getLog(BOSESClientManager.class);
    private final Map<Integer, RestHighLevelClient> vdbClients = new HashMap<>();

    private static final BOSESClientManager _current = new BOSESClientManager();

    private BOSESClientManager() {
    }

    public static BOSESClientManager current() {
        return _current;
    }

    /**
     * The builder is used only when no client exists yet for this key. On a hit the builder is
     * ignored and the cached client is returned, even if that builder was set up differently.
     */
    public synchronized RestHighLevelClient getOrCreate(VDBClientConfig config,
                                                        RestClientBuilder restClientBuilder){
        int hc = getClientHashCode(config);
        if (!vdbClients.containsKey(hc)) {
            // 初始化restHighLevelClient
            RestHighLevelClient esclient = new RestHighLevelClient(restClientBuilder);
            vdbClients.put(hc, esclient);
        }
        return vdbClients.get(hc);
    }

    /**
     * The cached entry is always removed. The low-level and high-level clients are closed only
     * when forced is true; otherwise the removed client is left open.
     */
    public synchronized void release(VDBClientConfig config, boolean forced){
        int hc = getClientHashCode(config);
        if (vdbClients.containsKey(hc)) {
            try {
                RestHighLevelClient esClient = vdbClients.remove(hc);
                if (forced) {
                    esClient.getLowLevelClient().close();
                    esClient.close();
                }
            } catch (IOException ex) {
                log.error("close esClient error", ex);
            }
        }
    }
    /**
     * Because the global settings are hashed in as well, changing any of them sends later calls to
     * a new entry, while clients stored under the old key stay cached.
     */
    private static int getClientHashCode(VDBClientConfig config){
        return Objects.hash(BOSESConfig.current(), config);

    }
}
