/*
 * Matches rows by the words of a text against a text field. matchAny chooses between any-word and
 * all-word matching, and tokenizeType names how the text is split into words.
 */
package kd.ai.vdb.filterImpl;

import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;
import kd.ai.vdb.objects.TokenizeType;

/**
 * Rows whose text field holds any (matchAny) or all of the words of the text.
 */
public class TextMatchFilter extends Filter {
    private final String fieldName;
    private final String text;
    private final boolean matchAny;
    private final TokenizeType tokenizeType;

    public TextMatchFilter(String fieldName, String text, boolean matchAny, TokenizeType tokenizeType) {
        this.fieldName = fieldName;
        this.text = text;
        this.matchAny = matchAny;
        this.tokenizeType = tokenizeType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getText() {
        return text;
    }

    public boolean getMatchAny() {
        return matchAny;
    }

    public TokenizeType getTokenizeType() {
        return tokenizeType;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // For example, ("body", "quick fox", false, ...) prints body all 'quick fox'.
        return fieldName + (matchAny ? " any " : " all ") + "'" + text + "'" + boostText();
    }
}
