package kd.ai.vdb.objects;

/**
 * The row id, read from each hit's _id.
 */
public class IdFieldMeta extends FieldMeta {
    public IdFieldMeta() {
        super("_id", DataType.STRING, true);
    }

    @Override
    public boolean isSystemField() {
        return true;
    }
}
