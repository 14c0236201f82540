/*
 * Unchecked exception for client failures, with an optional cause.
 */
package kd.ai.vdb;

public class VDBException extends RuntimeException {
    public VDBException(String message) {
        super(message);
    }

    public VDBException(String message, Throwable cause) {
        super(message, cause);
    }
}
