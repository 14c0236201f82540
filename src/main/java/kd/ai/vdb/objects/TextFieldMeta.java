/*
 * Describes a TEXT field plus its tokenize type; the ES driver maps DEFAULT to an ik analyzer and
 * NONE to an unindexed field.
 */
package kd.ai.vdb.objects;

public class TextFieldMeta extends FieldMeta {
    private final TokenizeType tokenizeType;

    public TextFieldMeta(String name, TokenizeType tokenizeType) {
        super(name, DataType.TEXT, true);
        this.tokenizeType = tokenizeType;
    }

    public TokenizeType getTokenizeType() {
        return tokenizeType;
    }
}
