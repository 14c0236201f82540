/*
 * Describes one page request for VDBClient.query. The collection, offset, limit and selected
 * fields are fixed at construction, while the filter can be set afterwards and stays null when
 * unset.
 */
package kd.ai.vdb;

import java.util.Arrays;

/**
 * One page of a collection: offset, limit, the fields to return and an optional filter.
 */
public class QueryParameters {
    private final String collectionName;
    private final int offset;
    private final int limit;
    private final String[] selectFields;
    /**
     * Null means no condition, and toString then prints an empty filter part.
     */
    private Filter filter;

    public QueryParameters(String collectionName, int offset, int limit, String[] selectFields) {
        this.collectionName = collectionName;
        this.offset = offset;
        this.limit = limit;
        this.selectFields = selectFields;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public String[] getSelectFields() {
        return selectFields;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        // For example, ("docs", 0, 10, {"tag","stars"}) with no filter prints
        // docs{offset:0,limit:10,selectFields:[tag, stars],filter:}.
        return collectionName + "{offset:" + offset + ",limit:" + limit + ",selectFields:" + Arrays.toString(selectFields)
                + ",filter:" + (filter == null ? "" : filter.toString()) + "}";
    }
}
