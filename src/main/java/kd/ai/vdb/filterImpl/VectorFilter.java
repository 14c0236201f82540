/*
 * Expresses a nearest-neighbour condition: a vector field, a query vector and how many top rows to
 * keep.
 */
package kd.ai.vdb.filterImpl;

import kd.ai.vdb.ArrayTools;
import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;
import kd.ai.vdb.VDBConfig;

/**
 * The topK rows whose vector field lies nearest to the vector.
 */
public class VectorFilter extends Filter {
    private final String fieldName;
    /**
     * The query vector is stored as given; it is not copied.
     */
    private final double[] vectors;
    private final int topK;

    public VectorFilter(String fieldName, double[] vectors, int topK) {
        this.fieldName = fieldName;
        this.vectors = vectors;
        this.topK = topK;
    }

    public String getFieldName() {
        return fieldName;
    }

    public double[] getVectors() {
        return vectors;
    }

    public int getTopK() {
        return topK;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // Shows at most ai.vdb.trace_max_dims values, 8 by default, and reads the setting on each
        // call. A 10-value vector therefore prints its first 8 values followed by ",...".
        return fieldName + " near " + ArrayTools.arrayToString(vectors, VDBConfig.current().getTraceMaxDims())
                + " top " + topK + boostText();
    }
}
