/*
 * Holds a collection's schema and creation settings: its name, an ordered field list, and shard
 * and replica counts. Lookups scan the fields by name and return the first match. subOf builds a
 * narrower meta for a field selection, with system fields such as _id first.
 */
package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection's name and fields. Shards 0 and replicas -1 leave the choice to the driver's
 * defaults; 0 replicas is an explicit choice.
 */
public class CollectionMeta {
    private String name;
    /**
     * The order in which addField is called is the column order that CollectionData rows follow.
     * Duplicate names are accepted, but lookups find only the first.
     */
    private final List<FieldMeta> fields = new ArrayList<>();
    private int shards = 0;
    private int replicas = -1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addField(FieldMeta field) {
        fields.add(field);
    }

    public FieldMeta[] getFields() {
        // Returns a new array on each call, so changing it does not change the meta.
        return fields.toArray(new FieldMeta[0]);
    }

    public FieldMeta getField(String fieldName) {
        for (FieldMeta field : fields) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    public boolean contains(String fieldName) {
        return getField(fieldName) != null;
    }

    public VectorFieldMeta getVectorField(String fieldName) {
        FieldMeta field = getField(fieldName);
        // Returns null both when the name is missing and when the field is not a vector field.
        return field instanceof VectorFieldMeta ? (VectorFieldMeta) field : null;
    }

    public FieldMeta getIdField() {
        for (FieldMeta field : fields) {
            if (field instanceof IdFieldMeta) {
                return field;
            }
        }
        // Returns the first IdFieldMeta, or null when there is none.
        return null;
    }

    /**
     * The same collection narrowed to its system fields and then the named fields, in that order.
     */
    public CollectionMeta subOf(String[] fieldNames) {
        CollectionMeta sub = new CollectionMeta();
        sub.setName(name);
        for (FieldMeta field : fields) {
            // Every IdFieldMeta is kept this way. For example, the example's meta with
            // subOf({"tag","stars"}) gives [_id, tag, stars].
            if (field.isSystemField()) {
                sub.addField(field);
            }
        }
        for (String fieldName : fieldNames) {
            FieldMeta field = getField(fieldName);
            if (field == null) {
                // An unknown name fails the whole call. A name given twice is added twice, and
                // naming _id here adds it a second time.
                throw new IllegalArgumentException("field " + fieldName + " not found");
            }
            sub.addField(field);
        }
        return sub;
    }

    public int getShards() {
        return shards;
    }

    public void setShards(int shards) {
        this.shards = shards;
    }

    public int getReplicas() {
        return replicas;
    }

    public void setReplicas(int replicas) {
        this.replicas = replicas;
    }

    @Override
    public String toString() {
        return name + fields;
    }
}
