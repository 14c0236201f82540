/*
 * Singleton configuration that adds the index dynamic-mapping mode to the shared base settings,
 * defaulting to "strict".
 */
package kd.ai.vdb.drivers.es;

import kd.ai.vdb.drivers.common.BOSESConfig;

public class ES68Config extends BOSESConfig {

    private final static ES68Config _current = new ES68Config();

    protected ES68Config() {
    }

    public static ES68Config current() {
        return _current;
    }

    public String getDynamicMode() {
        return getProperty("ai.vdb.es68.dynamic", "strict");
    }
    @Override
    public int hashCode() {
        // The multiplications bind before the XOR: (super hash * 1039) ^ (mode hash * 1013). A
        // change of dynamic mode therefore changes the hash.
        return super.hashCode() * 1039 ^ getDynamicMode().hashCode() * 1013;
    }
}
