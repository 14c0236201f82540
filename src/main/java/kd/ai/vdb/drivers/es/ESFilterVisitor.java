/*
 * Specializes the shared filter visitor so that vector filters become ESVectorQueryBuilder
 * queries. Each query is built from the collection's metadata for the filtered vector field and
 * the filter's vectors, top-k and boost.
 */
package kd.ai.vdb.drivers.es;

import kd.ai.vdb.drivers.common.BOSESFilterVisitor;
import kd.ai.vdb.filterImpl.VectorFilter;
import kd.ai.vdb.objects.CollectionMeta;

import org.elasticsearch.index.query.QueryBuilder;

public class ESFilterVisitor extends BOSESFilterVisitor {
    public ESFilterVisitor(CollectionMeta meta) {
        super(meta);
    }

    @Override
    protected QueryBuilder createVectorQueryBuilder(CollectionMeta collection, VectorFilter filter) {
        return new ESVectorQueryBuilder(collection.getVectorField(filter.getFieldName()), filter.getVectors(), filter.getTopK(), filter.getBoost());
    }
}
