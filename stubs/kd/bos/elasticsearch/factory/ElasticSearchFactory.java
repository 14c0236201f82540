/*
 * Stand-in for the host platform's kd.bos.elasticsearch.factory.ElasticSearchFactory: one shared
 * client per region. A region's settings come from system properties named after it:
 * bos.es.REGION.hosts (comma-separated URLs such as http://127.0.0.1:9200),
 * bos.es.REGION.shardsnumber and bos.es.REGION.replicasnumber.
 */
package kd.bos.elasticsearch.factory;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public class ElasticSearchFactory {
    private static final Map<String, RestHighLevelClient> clients = new HashMap<>();

    public static synchronized RestHighLevelClient getEsClient(String region) {
        return clients.computeIfAbsent(region, r -> {
            String[] urls = System.getProperty("bos.es." + r + ".hosts", "").split(",");
            HttpHost[] hosts = new HttpHost[urls.length];
            for (int i = 0; i < urls.length; i++) {
                hosts[i] = HttpHost.create(urls[i].trim());
            }
            return new RestHighLevelClient(RestClient.builder(hosts));
        });
    }

    public static Map<String, String> getServerConfig(String region) {
        Map<String, String> config = new HashMap<>();
        for (String key : new String[]{"shardsnumber", "replicasnumber"}) {
            String value = System.getProperty("bos.es." + region + "." + key);
            if (value != null) {
                config.put(key, value);
            }
        }
        return config;
    }
}
