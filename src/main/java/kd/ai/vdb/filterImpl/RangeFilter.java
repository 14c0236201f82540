/*
 * Matches rows whose field lies between two bounds. Each bound has its own inclusive flag, and a
 * null bound leaves that side open.
 */
package kd.ai.vdb.filterImpl;

import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;

/**
 * Rows whose field lies between from and to; a null bound leaves that side open.
 */
public class RangeFilter extends Filter {
    private final String fieldName;
    private final Object from;
    private final boolean includeFrom;
    private final Object to;
    private final boolean includeTo;

    /**
     * includeFrom and includeTo pick an inclusive or exclusive bound. The example's (4, true,
     * null, false) means stars>=4.
     */
    public RangeFilter(String fieldName, Object from, boolean includeFrom, Object to, boolean includeTo) {
        this.fieldName = fieldName;
        this.from = from;
        this.includeFrom = includeFrom;
        this.to = to;
        this.includeTo = includeTo;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getFrom() {
        return from;
    }

    public boolean isIncludeFrom() {
        return includeFrom;
    }

    public Object getTo() {
        return to;
    }

    public boolean isIncludeTo() {
        return includeTo;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // An inclusive bound prints a square bracket and an exclusive one a round bracket. For
        // example, from 4 inclusive with no upper bound prints stars in [4,null).
        return fieldName + " in " + (includeFrom ? "[" : "(") + from + "," + to + (includeTo ? "]" : ")") + boostText();
    }
}
