/*
 * Meant for try-with-resources: the clock starts when the span is constructed, and close logs the
 * result at INFO level.
 */
package kd.ai.vdb.misc;

import java.util.logging.Logger;

/**
 * Times one call: logs its name, parameter and elapsed milliseconds when closed.
 */
public class VDBTraceSpan implements AutoCloseable {
    private static final Logger logger = Logger.getLogger(VDBTraceSpan.class.getName());
    private final String name;
    private final String parameter;
    private final long start = System.currentTimeMillis();

    public VDBTraceSpan(String name, String parameter) {
        this.name = name;
        this.parameter = parameter;
    }

    @Override
    public void close() {
        // Joins name, parameter and the elapsed time with spaces, for example "search docs 12ms".
        logger.info(name + " " + parameter + " " + (System.currentTimeMillis() - start) + "ms");
    }
}
