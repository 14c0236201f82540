/*
 * Describes where and as whom a client connects: one or more hosts, an optional user and password,
 * and free-form string properties. Hosts convert to Apache HttpHost objects whose scheme follows
 * each host's https flag. Equality and hashing compare those HttpHosts together with user,
 * password and properties, so two separately built configs for the same endpoints are equal.
 */
package kd.ai.vdb;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpHost;

/**
 * One client's connection: its hosts, user, password (held Base64-encoded, see EncryptUtils) and
 * properties such as ai.es.region, shardsnumber and replicasnumber.
 */
public class VDBClientConfig {
    private final Host[] hosts;
    private final String user;
    private final String password;
    /**
     * Properties can still change after construction. Any change alters equals and hashCode, so a
     * config used as a map key must not be changed afterwards.
     */
    private final Map<String, String> properties = new HashMap<>();

    public VDBClientConfig(String user, String password, Host... hosts) {
        this.user = user;
        this.password = password;
        // The varargs array is kept as passed. With no hosts it is empty, and getHttpHosts then
        // returns an empty array.
        this.hosts = hosts;
    }

    public Host[] getHosts() {
        return hosts;
    }

    public HttpHost[] getHttpHosts() {
        HttpHost[] httpHosts = new HttpHost[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            httpHosts[i] = new HttpHost(hosts[i].hostName, hosts[i].port, hosts[i].isHttps() ? "https" : "http");
        }
        return httpHosts;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Configs with the same hosts, user, password and properties are equal, so that they share one
     * pooled client.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VDBClientConfig)) {
            return false;
        }
        VDBClientConfig other = (VDBClientConfig) o;
        // Host defines no equals, so comparing Host objects would compare identity. Comparing the
        // HttpHosts built from them compares host name, port and scheme instead.
        return Arrays.equals(getHttpHosts(), other.getHttpHosts()) && Objects.equals(user, other.user)
                && Objects.equals(password, other.password) && properties.equals(other.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(getHttpHosts()), user, password, properties);
    }

    public static class Host {
        private final String hostName;
        private final int port;
        private final boolean https;

        public Host(String hostName, int port, boolean https) {
            this.hostName = hostName;
            this.port = port;
            this.https = https;
        }

        public boolean isHttps() {
            return https;
        }
    }
}
