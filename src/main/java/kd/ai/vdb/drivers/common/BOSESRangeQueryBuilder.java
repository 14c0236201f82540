/*
 * Hand-built Elasticsearch range query that serializes itself into the JSON query DSL from a
 * FieldMeta name and up to two optional bounds, each either inclusive or exclusive. Only
 * doXContent and fieldName produce real output. The class also hosts buildScript, which assembles
 * a painless scoring script that turns a vector-distance function result into a score.
 */
package kd.ai.vdb.drivers.common;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.ai.vdb.drivers.es.ESVectorSimilarity;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;

import org.apache.lucene.search.Query;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.MultiTermQueryBuilder;
import org.elasticsearch.index.query.QueryShardContext;
import org.elasticsearch.script.Script;

public class BOSESRangeQueryBuilder extends AbstractQueryBuilder<BOSESRangeQueryBuilder>
        implements MultiTermQueryBuilder {
    public static final String NAME = "range";
    private final FieldMeta field;
    private final boolean includeTo;
    private final Object from;
    private final boolean includeFrom;
    private final Object to;

    /**
     * At least one bound is required, and a null bound is simply left out of the JSON. For
     * example, from = 5 and to = null gives a one-sided range with only gte or gt 5. Each include
     * flag matters only when its bound is non-null.
     */
    public BOSESRangeQueryBuilder(FieldMeta field,
                                  Object from, boolean includeFrom,
                                  Object to, boolean includeTo) {
        if (field == null) {
            throw new IllegalArgumentException("filed must not be null");
        }
        if (from == null && to == null) {
            throw new IllegalArgumentException("any of from to can't be null");
        }
        this.field = field;
        this.from = from;
        this.includeFrom = includeFrom;
        this.to = to;
        this.includeTo = includeTo;
    }

    @Override
    protected void doWriteTo(StreamOutput streamOutput) throws IOException {
        //no need to implement it
    }

    /**
     * Writes two nested objects, first the query name and then the field name.
     * printBoostAndQueryName puts boost and name inside the field object before both objects are
     * closed in reverse order. For example, from 1 inclusive and to 9 exclusive on field price
     * gives range.price {gte: 1, lt: 9}.
     */
    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject(NAME);
        builder.startObject(field.getName());
        if (from != null) {
            if (includeFrom) {
                builder.field("gte", from);
            } else {
                builder.field("gt", from);
            }
        }
        if (to != null) {
            if (includeTo) {
                builder.field("lte", to);
            } else {
                builder.field("lt", to);
            }
        }
        printBoostAndQueryName(builder);
        builder.endObject();
        builder.endObject();
    }

    @Override
    protected Query doToQuery(QueryShardContext queryShardContext) throws IOException {
        return null;
    }

    @Override
    protected boolean doEquals(BOSESRangeQueryBuilder rangeQueryBuilder) {
        return false;
    }

    @Override
    protected int doHashCode() {
        return 0;
    }

    /**
     * MultiTermQueryBuilder needs the target field name, which is taken from the FieldMeta.
     */
    @Override
    public String fieldName() {
        return field.getName();
    }

    @Override
    public String getWriteableName() {
        return null;
    }

    /**
     * The query vector is passed as params.vector rather than being inlined into the script
     * source. ESVectorSimilarity.getFunction supplies the function name, which is called with that
     * vector and the quoted field name. Any similarity other than COSINE and L2 leaves the script
     * source empty.
     */
    public static Script buildScript(String destVectorFieldName, double[] destVector,
                                     VectorSimilarity similarity) {
        Map<String, Object> params = new HashMap<>();
        String func = ESVectorSimilarity.getFunction(similarity);
        params.put("vector", destVector);

        StringBuilder scriptBuilder = new StringBuilder();
        // A function result r becomes (r + 1) / 2, which maps -1..1 onto 0..1; for example, r =
        // 0.6 gives 0.8.
        if (similarity == VectorSimilarity.COSINE) {
            scriptBuilder.append("(").append(func)
                    .append("(params.vector,'").append(destVectorFieldName)
                    .append("') + 1.0) / 2");
        } else if (similarity == VectorSimilarity.L2) {
            // A function result r becomes 1 / (1 + r²), so larger distances score lower; for
            // example, r = 2 gives 0.2, and r = 0 gives 1.
            scriptBuilder.append("1 / (1 + ")
                    .append("Math.pow(")
                    .append(func).append("(params.vector, '").append(destVectorFieldName).append("'), 2))");
        }
        return new Script(
                Script.DEFAULT_SCRIPT_TYPE, "painless", scriptBuilder.toString(),
                params
        );
    }
}
