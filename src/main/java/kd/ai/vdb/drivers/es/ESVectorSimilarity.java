/*
 * Maps each VectorSimilarity to the names Elasticsearch uses, and back again. A value other than
 * COSINE or L2 throws IllegalArgumentException.
 */
package kd.ai.vdb.drivers.es;

import kd.ai.vdb.objects.VectorSimilarity;

/**
 * The names Elasticsearch gives each similarity: the painless function that scores it, and the
 * dense_vector mapping's similarity.
 */
public class ESVectorSimilarity {
    /**
     * Gives the painless function that scores the similarity; for example, COSINE gives
     * cosineSimilarity.
     */
    public static String getFunction(VectorSimilarity similarity) {
        switch (similarity) {
            case COSINE:
                return "cosineSimilarity";
            case L2:
                return "l2norm";
            default:
                throw new IllegalArgumentException("Unsupported similarity: " + similarity);
        }
    }

    /**
     * Gives the mapping's similarity name. This method and fromStoreSimilarity are inverses:
     * cosine pairs with COSINE and l2_norm with L2.
     */
    public static String toStoreSimilarity(VectorSimilarity similarity) {
        switch (similarity) {
            case COSINE:
                return "cosine";
            case L2:
                return "l2_norm";
            default:
                throw new IllegalArgumentException("Unsupported similarity: " + similarity);
        }
    }

    public static VectorSimilarity fromStoreSimilarity(String similarity) {
        // A switch on a null String throws NullPointerException before default is reached.
        switch (similarity) {
            case "cosine":
                return VectorSimilarity.COSINE;
            case "l2_norm":
                return VectorSimilarity.L2;
            default:
                throw new IllegalArgumentException("Unsupported similarity: " + similarity);
        }
    }
}
