/*
 * How a BoolFilter combines its children: all must match, or any.
 */
package kd.ai.vdb;

public enum BoolOperator {
    AND, OR
}
