/*
 * Holds result rows together with the meta that gives each column's position. Values are looked up
 * by field name through that meta.
 */
package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a collection, each holding its values in the order of the meta's fields.
 */
public class CollectionData {
    private final CollectionMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    public CollectionData(CollectionMeta meta) {
        this.meta = meta;
    }

    public CollectionMeta getMeta() {
        return meta;
    }

    /**
     * The row's length is not checked against the meta. getValue later reads it by position.
     */
    public void append(Object[] row) {
        rows.add(row);
    }

    public int size() {
        return rows.size();
    }

    /**
     * This needs an IdFieldMeta in the meta. Otherwise getIdField returns null and getName throws
     * NullPointerException.
     */
    public Object getId(int row) {
        return getValue(row, meta.getIdField().getName());
    }

    /**
     * Scans the meta's fields in order, and the index of the first name match is the column read.
     * An unknown name throws IllegalArgumentException, and a row out of range throws from
     * List.get.
     */
    public Object getValue(int row, String fieldName) {
        FieldMeta[] fields = meta.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(fieldName)) {
                return rows.get(row)[i];
            }
        }
        throw new IllegalArgumentException("field " + fieldName + " not found");
    }
}
