/*
 * Matches rows whose named field equals one value. The value is held as a plain Object, with no
 * check against the field's type.
 */
package kd.ai.vdb.filterImpl;

import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;

/**
 * Rows whose field equals the value.
 */
public class EqualFilter extends Filter {
    private final String fieldName;
    private final Object value;

    public EqualFilter(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // For example, ("tag", "blue") prints tag=blue, and with a boost of 2 it prints
        // tag=blue^2.0.
        return fieldName + "=" + value + boostText();
    }
}
