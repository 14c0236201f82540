/*
 * Defines the operations a driver offers. These cover the collection lifecycle (create, drop,
 * exists, append fields, read meta), row count, insert, delete by id or by filter, nearest-vector
 * search with an optional filter, and paged query. The example calls init first and close last.
 */
package kd.ai.vdb;

import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.FieldMeta;

/**
 * A vector database client: collections of rows with vector, text and scalar fields.
 */
public interface VDBClient {
    void init(VDBClientConfig config);

    void createCollection(CollectionMeta collection);

    void dropCollection(String collectionName);

    boolean existsCollection(String collectionName);

    void appendFields(String collectionName, FieldMeta[] fields);

    CollectionMeta queryMeta(String collectionName);

    long count(String collectionName);

    void insert(String collectionName, String[] fields, Object[][] rows);

    void insert(CollectionData collectionData);

    void delete(String collectionName, Object[] ids);

    /**
     * Unlike delete by ids, which returns nothing, the filter form returns a count.
     */
    long delete(String collectionName, Filter filter);

    CollectionData search(String collectionName, String destVectorFieldName, double[] destVector, int topk, String[] selectFields);

    CollectionData search(String collectionName, String destVectorFieldName, double[] destVector, int topk, String[] selectFields, Filter filter);

    CollectionData query(String collectionName, int top, String[] selectFields);

    /**
     * This overload takes limit before offset, the reverse of the QueryParameters constructor,
     * which takes offset before limit.
     */
    CollectionData query(String collectionName, int limit, int offset, String[] selectFields);

    CollectionData query(QueryParameters parameters);

    void close(boolean forced);

    void close();
}
