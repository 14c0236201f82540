/*
 * Formats a double array for logs, showing at most a given number of values.
 */
package kd.ai.vdb;

public class ArrayTools {
    /**
     * The first maxDims values; a cut array ends with "...".
     */
    public static String arrayToString(double[] values, int maxDims) {
        if (values == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        // A negative maxDims counts as 0. For example, {1,2,3} with maxDims 2 gives [1.0,2.0,...],
        // and with 0 it gives [...].
        int shown = Math.min(values.length, Math.max(maxDims, 0));
        for (int i = 0; i < shown; i++) {
            sb.append(i == 0 ? "" : ",").append(values[i]);
        }
        if (shown < values.length) {
            sb.append(shown == 0 ? "..." : ",...");
        }
        return sb.append("]").toString();
    }
}
