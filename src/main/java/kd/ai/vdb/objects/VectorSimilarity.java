/*
 * Distance measures for vector fields; the ES driver writes L2 as l2_norm.
 */
package kd.ai.vdb.objects;

public enum VectorSimilarity {
    COSINE, L2
}
