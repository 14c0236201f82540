package kd.ai.vdb.drivers.es;

import java.io.IOException;

import kd.ai.vdb.objects.VectorFieldMeta;

import org.apache.lucene.search.Query;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryShardContext;

/**
 * The Elasticsearch 8 knn query, which the 6.8 client does not know. It reaches the server as the
 * JSON produced by doXContent; topK goes to num_candidates, since 8.15 to 8.17 take no k here.
 */
public class ESVectorQueryBuilder extends AbstractQueryBuilder<ESVectorQueryBuilder> {
    public static final String NAME = "knn";
    private final VectorFieldMeta field;
    private final double[] vector;
    private final int topK;

    public ESVectorQueryBuilder(VectorFieldMeta field, double[] vector, int topK, float boost) {
        this.field = field;
        this.vector = vector;
        this.topK = topK;
        // A negative boost is unset and leaves the default.
        if (boost >= 0) {
            boost(boost);
        }
    }

    @Override
    protected void doWriteTo(StreamOutput streamOutput) throws IOException {
        //no need to implement it
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject(NAME);
        builder.field("field", field.getName());
        builder.field("query_vector", vector);
        builder.field("num_candidates", topK);
        printBoostAndQueryName(builder);
        builder.endObject();
    }

    @Override
    protected Query doToQuery(QueryShardContext queryShardContext) throws IOException {
        return null;
    }

    @Override
    protected boolean doEquals(ESVectorQueryBuilder vectorQueryBuilder) {
        return false;
    }

    @Override
    protected int doHashCode() {
        return 0;
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }
}
