/*
 * Process-wide singleton that exposes the Elasticsearch connection and vector-search settings as
 * typed getters with fallback defaults, through the property lookups inherited from VDBConfig.
 * Every getter calls the lookup again on each call. hashCode folds in every setting except the
 * request log size, so BOSESClientManager can tell when the effective settings differ.
 */
package kd.ai.vdb.drivers.common;

import kd.ai.vdb.VDBConfig;

public class BOSESConfig extends VDBConfig {
    private static final BOSESConfig _current = new BOSESConfig();

    protected BOSESConfig() {
    }

    public static BOSESConfig current() {
        return _current;
    }

    public int getBOSEsKeepAliveDuration() { //默认为-1
        return getIntProperty("elasticsearch.server.keepAliveDuration", -1);
    }

    public int getBOSEsConnectTimeOut() { //默认5s
        return getIntProperty("elasticsearch.server.connectTimeOut", 5000);
    }

    public int getBOSEsSocketTimeOut() { //默认5min
        return getIntProperty("elasticsearch.server.socketTimeOut", 300000);
    }

    public int getBOSEsMaxRetryTimeOut() { // 默认5min
        return getIntProperty("elasticsearch.server.maxRetryTimeOut", 300000);
    }

    public int getMaxConnPerRoute() {
        return getIntProperty("ai.vdb.max_conn_per_route", 20);
    }

    public int getMaxConnTotal() {
        return getIntProperty("ai.vdb.max_conn_total", 60);
    }

    public int getRequestLogSize() {
        // The default 20 * 1024 evaluates to 20480.
        return getIntProperty("ai.vdb.request_log_size", 20 * 1024);
    }

    public boolean getThrowExWhenInvalidVersion() {
        return getBoolProperty("ai.vdb.throwex_when_invalid_vserion", false);
    }

    public String getDefaultTokenizeType() {
        return getProperty("ai.vdb.defaulttokenizetype", "ik_max_word");
    }

    public String getDefaultScoreMethod() {
        return getProperty("ai.vdb.defaultscoremethod", "BM25");
    }

    /**
     * Each term is multiplied by its own factor and the terms are XORed together; * and + bind
     * tighter than ^. In the last term, getMaxConnTotal() is therefore XORed with 23 + 19 * flag,
     * which is 23 when the flag is false and 42 when it is true.
     */
    @Override
    public int hashCode() {
        return getDefaultScoreMethod().hashCode() * 47 ^
                getDefaultTokenizeType().hashCode() * 43 ^
                getBOSEsKeepAliveDuration() * 41 ^
                getBOSEsConnectTimeOut() * 37 ^
                getBOSEsSocketTimeOut() * 31 ^
                getBOSEsMaxRetryTimeOut() * 29 ^
                getMaxConnPerRoute() * 27 ^
                getMaxConnTotal() ^ 23 + 19 * (getThrowExWhenInvalidVersion() ? 1 : 0);
    }
}
