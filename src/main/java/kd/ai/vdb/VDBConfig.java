package kd.ai.vdb;

/**
 * Library settings, read from Java system properties on every call so that a change takes effect
 * at once.
 */
public class VDBConfig {
    private static final VDBConfig _current = new VDBConfig();

    protected VDBConfig() {
    }

    public static VDBConfig current() {
        return _current;
    }

    public String getProperty(String key, String def) {
        return System.getProperty(key, def);
    }

    public int getIntProperty(String key, int def) {
        String value = System.getProperty(key);
        return value == null || value.trim().isEmpty() ? def : Integer.parseInt(value.trim());
    }

    public boolean getBoolProperty(String key, boolean def) {
        String value = System.getProperty(key);
        return value == null || value.trim().isEmpty() ? def : Boolean.parseBoolean(value.trim());
    }

    /**
     * How many values of a vector a trace shows.
     */
    public int getTraceMaxDims() {
        return getIntProperty("ai.vdb.trace_max_dims", 8);
    }
}
