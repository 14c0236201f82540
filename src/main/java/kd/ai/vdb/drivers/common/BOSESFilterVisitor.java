/*
 * Translates a filter tree into Elasticsearch query builders by double dispatch: each Filter's
 * accept calls back the matching visit method here. The equal, range, in and text-match visits
 * first have FilterTypeChecker compare the field and values against the data types that query kind
 * accepts, then build a term, terms, range or match query. Bool filters recurse into their
 * children with this same visitor instance. Each result gets the filter's boost when it is
 * non-negative, and subclasses supply the vector query and may change the analyzer name used for
 * text matching.
 */
package kd.ai.vdb.drivers.common;

import java.util.ArrayList;
import java.util.List;

import kd.ai.vdb.BoolOperator;
import kd.ai.vdb.Filter;
import kd.ai.vdb.FilterVisitor;
import kd.ai.vdb.filterImpl.BoolFilter;
import kd.ai.vdb.filterImpl.EqualFilter;
import kd.ai.vdb.filterImpl.InFilter;
import kd.ai.vdb.filterImpl.RangeFilter;
import kd.ai.vdb.filterImpl.TextMatchFilter;
import kd.ai.vdb.filterImpl.VectorFilter;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.TokenizeType;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;

public abstract class BOSESFilterVisitor implements FilterVisitor<QueryBuilder> {
    private final CollectionMeta meta;
    private final FilterTypeChecker checker;

    public BOSESFilterVisitor(CollectionMeta meta){
        this.meta = meta;
        this.checker = new FilterTypeChecker(meta);
    }

    /**
     * The value goes into a term query, which Elasticsearch compares against indexed terms without
     * analyzing it.
     */
    @Override
    public QueryBuilder visit(EqualFilter filter) {
        checker.checkDataType(filter.getFieldName(), new Object[]{filter.getValue()},
                new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INT, DataType.BYTE,
                DataType.INT64, DataType.FLOAT, DataType.BOOL, DataType.DATETIME, DataType.TEXT});
        TermQueryBuilder qb = new TermQueryBuilder(filter.getFieldName(), filter.getValue());
        setBoost(qb, filter);
        return qb;
    }

    /**
     * Only non-null bounds are type-checked; for example, from = 10 and to = null checks just 10.
     * STRING and TEXT are not accepted here. When both bounds are null, the BOSESRangeQueryBuilder
     * constructor throws IllegalArgumentException.
     */
    @Override
    public QueryBuilder visit(RangeFilter filter) {
        List<Object> values = new ArrayList<>();
        if (filter.getFrom() != null) {
            values.add(filter.getFrom());
        }
        if (filter.getTo() != null) {
            values.add(filter.getTo());
        }
        checker.checkDataType(filter.getFieldName(), values.toArray(),
                new DataType[]{DataType.INT, DataType.BYTE, DataType.INT64, DataType.FLOAT,
                DataType.BOOL, DataType.DATETIME, DataType.DOUBLE});
        BOSESRangeQueryBuilder rangeQueryBuilder = new BOSESRangeQueryBuilder(
                meta.getField(filter.getFieldName()),
                filter.getFrom(), filter.isIncludeFrom(),
                filter.getTo(), filter.isIncludeTo()
        );
        setBoost(rangeQueryBuilder, filter);
        return rangeQueryBuilder;
    }

    @Override
    public QueryBuilder visit(InFilter filter) {
        checker.checkDataType(filter.getFieldName(), filter.getValues(),
                new DataType[]{DataType.DOUBLE, DataType.INT, DataType.BYTE, DataType.INT64,
                DataType.FLOAT, DataType.BOOL, DataType.DATETIME, DataType.DOUBLE,
                DataType.STRING, DataType.TEXT});
        TermsQueryBuilder qb = new TermsQueryBuilder(filter.getFieldName(), filter.getValues());
        setBoost(qb, filter);
        return qb;
    }

    /**
     * The boost goes on the outer bool query before any clause is added. There is no type check at
     * this level; each child's own visit performs its check, and nested BoolFilters become nested
     * bool queries. In the non-AND branch only should clauses are added, so Elasticsearch requires
     * at least one of them to match.
     */
    @Override
    public QueryBuilder visit(BoolFilter filter) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        setBoost(boolQueryBuilder, filter);
        if (filter.getOperator() == BoolOperator.AND) {
            // 如果要取交集，每个filter都应该满足，放到must里面,否则放到should里面
            for (Filter f : filter.getFilters()) {
                boolQueryBuilder.must(f.accept(this));
            }
        } else {
            for (Filter f : filter.getFilters()) {
                boolQueryBuilder.should(f.accept(this));
            }
        }
        return boolQueryBuilder;
    }

    @Override
    public QueryBuilder visit(TextMatchFilter filter) {
        checker.checkDataType(filter.getFieldName(), new Object[]{filter.getText()},
                new DataType[]{DataType.STRING, DataType.TEXT});
        QueryBuilder qb = createMatchQueryBuilder(filter);
        setBoost(qb, filter);
        return qb;
    }

    /**
     * With matchAny the analyzed terms are joined with OR, so any one term may match; otherwise
     * every term must be present. TokenizeType.NONE leaves the analyzer unset, so the field's own
     * search analyzer applies.
     */
    private MatchQueryBuilder createMatchQueryBuilder(TextMatchFilter filter) {
        MatchQueryBuilder qb = new MatchQueryBuilder(filter.getFieldName(), filter.getText());
        if (filter.getMatchAny()) {
            qb.operator(Operator.OR);
        } else {
            qb.operator(Operator.AND);
        }
        if (filter.getTokenizeType() != TokenizeType.NONE) {
            qb.analyzer(getTokenizeType(filter.getTokenizeType()));
        }
        return qb;
    }

    /**
     * Uses the same analyzer rule as createMatchQueryBuilder, but a phrase match also requires the
     * terms to appear in order and next to each other.
     */
    private MatchPhraseQueryBuilder createMatchPhraseQueryBuilder(TextMatchFilter filter) {
        MatchPhraseQueryBuilder qb = new MatchPhraseQueryBuilder(filter.getFieldName(), filter.getText());
        if (filter.getTokenizeType() != TokenizeType.NONE) {
            qb.analyzer(getTokenizeType(filter.getTokenizeType()));
        }
        return qb;
    }

    /**
     * 切词算法，不同厂商支持的切词算法不一样，默认使用IK切词，子类可覆盖
     */
    protected String getTokenizeType(TokenizeType tokenizeType) {
        return IKTokenizeType.from(tokenizeType);
    }

    /**
     * No type check is made here. The query comes entirely from the subclass, which receives the
     * collection meta so it can look up the vector field.
     */
    @Override
    public QueryBuilder visit(VectorFilter filter) {
        QueryBuilder qb = createVectorQueryBuilder(meta, filter);
        setBoost(qb, filter);
        return qb;
    }

    /**
     * A negative boost means unset, and the builder keeps its default. Zero is applied as given.
     */
    private void setBoost(QueryBuilder qb, Filter filter) {
        if (filter.getBoost() >= 0) {
            qb.boost(filter.getBoost());
        }
    }

    /**
     * Implementations build the similarity query for a vector filter. The visitor applies the
     * boost afterwards, so implementations need not set it.
     */
    protected abstract QueryBuilder createVectorQueryBuilder(CollectionMeta meta, VectorFilter filter);
}
