/*
 * Describes a vector field: the element type, dimension count and similarity are kept alongside
 * the fixed VECTOR data type, and toString prints all three in one short tag.
 */
package kd.ai.vdb.objects;

public class VectorFieldMeta extends FieldMeta {
    private final DataType vectorType;
    private final int dims;
    private final VectorSimilarity similarity;

    public VectorFieldMeta(String name, DataType vectorType, int dims, VectorSimilarity similarity) {
        super(name, DataType.VECTOR, true);
        this.vectorType = vectorType;
        this.dims = dims;
        this.similarity = similarity;
    }

    public DataType getVectorType() {
        return vectorType;
    }

    public int getDims() {
        return dims;
    }

    public VectorSimilarity getSimilarity() {
        return similarity;
    }

    @Override
    public String toString() {
        // For example, field vec with DOUBLE, 3 and L2 prints vec:DOUBLE[3,L2].
        return getName() + ":" + vectorType + "[" + dims + "," + similarity + "]";
    }
}
