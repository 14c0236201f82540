/*
 * How text is split: NONE leaves it unindexed, DEFAULT analyzes it.
 */
package kd.ai.vdb.objects;

public enum TokenizeType {
    NONE, DEFAULT
}
