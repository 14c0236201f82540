/*
 * Stand-in for the host platform's kd.bos.util.StringUtils, which the platform hands the driver
 * when it loads it; only the member the driver calls.
 */
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
