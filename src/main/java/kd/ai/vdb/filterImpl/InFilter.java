/*
 * Matches rows whose named field equals any of several values. It is the many-value form of
 * EqualFilter.
 */
package kd.ai.vdb.filterImpl;

import java.util.Arrays;

import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;

/**
 * Rows whose field equals any of the values.
 */
public class InFilter extends Filter {
    private final String fieldName;
    private final Object[] values;

    public InFilter(String fieldName, Object[] values) {
        this.fieldName = fieldName;
        // The array is stored as given; it is not copied.
        this.values = values;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object[] getValues() {
        return values;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // For example, ("tag", {"red","blue"}) prints tag in [red, blue].
        return fieldName + " in " + Arrays.toString(values) + boostText();
    }
}
