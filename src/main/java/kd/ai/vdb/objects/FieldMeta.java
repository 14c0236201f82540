/*
 * Describes one named, typed field and whether it is stored. Subclasses add system fields such as
 * the id, and special kinds such as text fields.
 */
package kd.ai.vdb.objects;

public class FieldMeta {
    private final String name;
    private final DataType dataType;
    private final boolean stored;

    public FieldMeta(String name, DataType dataType, boolean stored) {
        this.name = name;
        this.dataType = dataType;
        this.stored = stored;
    }

    public static TextFieldMeta text(String name, TokenizeType tokenizeType) {
        return new TextFieldMeta(name, tokenizeType);
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * System fields (_id, _score) come with every row and are not stored as data fields.
     */
    public boolean isSystemField() {
        // Plain fields answer false, and IdFieldMeta overrides this to answer true.
        return false;
    }

    @Override
    public String toString() {
        // For example, the example's tag field prints tag:STRING.
        return name + ":" + dataType;
    }
}
