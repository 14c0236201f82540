/*
 * Unchecked exception for an unsupported operation; it carries no message.
 */
package kd.ai.vdb;

public class NotSupportedException extends RuntimeException {
    public NotSupportedException() {
        super();
    }
}
