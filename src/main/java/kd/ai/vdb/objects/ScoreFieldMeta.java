package kd.ai.vdb.objects;

/**
 * The hit's relevance, read from each hit's _score.
 */
public class ScoreFieldMeta extends FieldMeta {
    public ScoreFieldMeta() {
        super("_score", DataType.FLOAT, true);
    }

    @Override
    public boolean isSystemField() {
        return true;
    }
}
