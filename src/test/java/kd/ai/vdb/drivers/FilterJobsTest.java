/*
 * Checks how each filter kind selects rows from one shared collection, Filters, filled by
 * StandInTestBase.docs, and how FilterTypeChecker validates filter values against field types.
 * JUnit runs createDocs after the base class has started the server, and tests read the collection
 * through query or match. The deletes tried here are all expected to fail, which the closing count
 * of 4 confirms.
 */
package kd.ai.vdb.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.ai.vdb.BoolOperator;
import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.drivers.common.FilterTypeChecker;
import kd.ai.vdb.drivers.es.ES68Client;
import kd.ai.vdb.filterImpl.BoolFilter;
import kd.ai.vdb.filterImpl.EqualFilter;
import kd.ai.vdb.filterImpl.InFilter;
import kd.ai.vdb.filterImpl.RangeFilter;
import kd.ai.vdb.filterImpl.TextMatchFilter;
import kd.ai.vdb.filterImpl.VectorFilter;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.TokenizeType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FilterJobsTest extends StandInTestBase {
    private static ES68Client client;

    @BeforeAll
    static void createDocs() {
        client = docs("Filters");
    }

    private static CollectionData query(Filter filter) {
        // From 0 with size 10 covers all four rows, so the filter alone decides the result.
        QueryParameters parameters = new QueryParameters("Filters", 0, 10, new String[]{"tag"});
        parameters.setFilter(filter);
        return client.query(parameters);
    }

    private static List<Object> match(Filter filter) {
        List<Object> ids = ids(query(filter));
        // Sorting makes the assertions ignore score order, and the raw cast lets Collections.sort
        // accept a List<Object>.
        Collections.sort((List) ids);
        return ids;
    }

    @Test
    void equalAndInSelectTheirRows() {
        // Rows: a is red, 5 stars, price 1.5, day 0; b is red, 3, 2.5, day 1; c is blue, 4, 3.5,
        // day 2; d is blue, 1, 4.5, day 3.
        assertEquals(Arrays.asList("a", "b"), match(new EqualFilter("tag", "red")));
        assertEquals(Collections.singletonList("c"), match(new EqualFilter("stars", 4)));
        assertEquals(Collections.singletonList("c"), match(new EqualFilter("created", day(2))));
        // Stars 1 or 5 picks d and a; tag blue or green picks only c and d, since no row is green.
        assertEquals(Arrays.asList("a", "d"), match(new InFilter("stars", new Object[]{1, 5})));
        assertEquals(Arrays.asList("c", "d"), match(new InFilter("tag", new Object[]{"blue", "green"})));
    }

    @Test
    void rangeBoundsInclusiveOrNot() {
        // [3,5) keeps b (3) and c (4); (3,5] keeps c (4) and a (5).
        assertEquals(Arrays.asList("b", "c"), match(new RangeFilter("stars", 3, true, 5, false)));
        assertEquals(Arrays.asList("a", "c"), match(new RangeFilter("stars", 3, false, 5, true)));
        // Both date bounds inclusive keep b and c; price below 3.5 with no lower bound keeps a and
        // b; a range with neither bound is refused.
        assertEquals(Arrays.asList("b", "c"), match(new RangeFilter("created", day(1), true, day(2), true)));
        assertEquals(Arrays.asList("a", "b"), match(new RangeFilter("price", null, false, 3.5, false)));
        assertThrows(IllegalArgumentException.class, () -> match(new RangeFilter("stars", null, true, null, true)));
    }

    @Test
    void boolAndOr() {
        // Red AND stars >= 4 leaves only a, because b has 3; blue OR stars = 5 gives c, d and a.
        assertEquals(Collections.singletonList("a"),
                match(new BoolFilter(BoolOperator.AND, new EqualFilter("tag", "red"), new RangeFilter("stars", 4, true, null, false))));
        assertEquals(Arrays.asList("a", "c", "d"),
                match(new BoolFilter(BoolOperator.OR, new EqualFilter("tag", "blue"), new EqualFilter("stars", 5))));
    }

    @Test
    void textMatchAnyOrAllWords() {
        // true means any word: a has quick and fox, c has quick, and the capital Q still matches.
        // With false every word is needed, which leaves a; the NONE case still finds blue birds in
        // c.
        assertEquals(Arrays.asList("a", "c"), match(new TextMatchFilter("body", "Quick fox", true, TokenizeType.DEFAULT)));
        assertEquals(Collections.singletonList("a"), match(new TextMatchFilter("body", "Quick fox", false, TokenizeType.DEFAULT)));
        assertEquals(Collections.singletonList("c"), match(new TextMatchFilter("body", "blue birds", false, TokenizeType.NONE)));
    }

    @Test
    void vectorFilterKeepsTopK() {
        // The 2 nearest to [0,1,0] are c, an exact match, and b = [0.9,0.1,0]; a and d are
        // orthogonal to the query.
        assertEquals(Arrays.asList("b", "c"), match(new VectorFilter("vec", new double[]{0, 1, 0}, 2)));
    }

    @Test
    void boostRaisesItsClause() {
        EqualFilter red = new EqualFilter("tag", "red");
        red.setBoost(3);
        // These results stay unsorted: with boost 3 the red rows a and b outrank blue c and d, and
        // the top score equals 3.
        CollectionData rows = query(new BoolFilter(BoolOperator.OR, new EqualFilter("tag", "blue"), red));
        assertEquals(Arrays.asList("a", "b", "c", "d"), ids(rows));
        assertEquals(3f, (float) rows.getValue(0, "_score"));
    }

    @Test
    void wrongTypesAndUnknownFieldsFailBeforeTheRequest() {
        // A string for an INT field, an unknown field, a double among INT values and a text match
        // on an INT field all fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> match(new EqualFilter("stars", "four")));
        assertThrows(IllegalArgumentException.class, () -> match(new EqualFilter("missing", 1)));
        assertThrows(IllegalArgumentException.class, () -> client.delete("Filters", new InFilter("stars", new Object[]{1, 2.5})));
        assertThrows(IllegalArgumentException.class, () -> client.delete("Filters", new TextMatchFilter("stars", "1", true, TokenizeType.NONE)));
        assertEquals(4, client.count("Filters"));
    }

    @Test
    void typeCheckerRules() {
        CollectionMeta meta = new CollectionMeta();
        meta.addField(new FieldMeta("long", DataType.INT64, true));
        meta.addField(new FieldMeta("float", DataType.FLOAT, true));
        meta.addField(new FieldMeta("date", DataType.DATETIME, true));
        FilterTypeChecker checker = new FilterTypeChecker(meta);
        DataType[] any = DataType.values();
        // INT64 accepts byte, short, int and long; FLOAT accepts Float but not Double; BigDecimal
        // is refused for INT64.
        checker.checkDataType("long", new Object[]{(byte) 1, (short) 2, 3, 4L}, any);
        checker.checkDataType("float", new Object[]{1.5f}, any);
        assertThrows(IllegalArgumentException.class, () -> checker.checkDataType("float", new Object[]{1.5d}, any));
        assertThrows(IllegalArgumentException.class, () -> checker.checkDataType("long", new Object[]{new java.math.BigDecimal(1)}, any));
        // DATETIME accepts a Date or a full timestamp string with milliseconds and Z, but not a
        // date-only string.
        checker.checkDataType("date", new Object[]{"2024-01-02T03:04:05.000Z", new java.util.Date()}, any);
        assertThrows(IllegalArgumentException.class, () -> checker.checkDataType("date", new Object[]{"2024-01-02"}, any));
        // An unknown field, a null value array and a null element are each refused.
        assertThrows(IllegalArgumentException.class, () -> checker.checkDataType("nothing", new Object[]{1}, any));
        assertThrows(IllegalArgumentException.class, () -> checker.checkDataType("long", null, any));
        assertThrows(IllegalArgumentException.class, () -> checker.checkDataType("long", new Object[]{null}, any));
        // When the field's type is outside the allowed list, the message names that type, here
        // INT64.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> checker.checkDataType("long", new Object[]{1L}, new DataType[]{DataType.STRING}));
        assertTrue(error.getMessage().contains("INT64"));
    }
}
