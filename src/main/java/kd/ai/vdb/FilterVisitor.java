/*
 * Has one visit overload per filter class. Each filter's accept calls the overload for its own
 * type, so a driver can translate a filter tree without instanceof checks.
 */
package kd.ai.vdb;

import kd.ai.vdb.filterImpl.BoolFilter;
import kd.ai.vdb.filterImpl.EqualFilter;
import kd.ai.vdb.filterImpl.InFilter;
import kd.ai.vdb.filterImpl.RangeFilter;
import kd.ai.vdb.filterImpl.TextMatchFilter;
import kd.ai.vdb.filterImpl.VectorFilter;

public interface FilterVisitor<T> {
    T visit(EqualFilter filter);

    T visit(InFilter filter);

    T visit(RangeFilter filter);

    T visit(BoolFilter filter);

    T visit(TextMatchFilter filter);

    T visit(VectorFilter filter);
}
