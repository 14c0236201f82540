/*
 * Combines child filters under one operator. Children may be BoolFilters themselves, which gives a
 * tree that a visitor walks recursively.
 */
package kd.ai.vdb.filterImpl;

import java.util.Arrays;

import kd.ai.vdb.BoolOperator;
import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;

/**
 * Rows that match all (AND) or any (OR) of the filters.
 */
public class BoolFilter extends Filter {
    private final BoolOperator operator;
    private final Filter[] filters;

    public BoolFilter(BoolOperator operator, Filter... filters) {
        this.operator = operator;
        // The varargs array is stored as given; it is not copied.
        this.filters = filters;
    }

    public BoolOperator getOperator() {
        return operator;
    }

    public Filter[] getFilters() {
        return filters;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // For example, AND over tag=red and a stars range from 4 inclusive, with no upper bound,
        // prints AND[tag=red, stars in [4,null)].
        return operator + Arrays.toString(filters) + boostText();
    }
}
