/*
 * Unit checks, needing no server, of the ES driver's conversion and parsing helpers: ESDataType
 * converting between DataType, ES type names and stored values; ResponseParser turning a JSON
 * stream into maps and arrays; BulkResponseInfo summing up failed bulk items; and IKTokenizeType
 * mapping tokenize types to ik analyzer names, which a system property can change.
 */
package kd.ai.vdb.drivers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.IntStream;

import kd.ai.vdb.JsonUtils;
import kd.ai.vdb.drivers.common.BulkResponseInfo;
import kd.ai.vdb.drivers.common.IKTokenizeType;
import kd.ai.vdb.drivers.common.ResponseParser;
import kd.ai.vdb.drivers.es.ESDataType;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;

import org.junit.jupiter.api.Test;

class ParsingTest {

    @Test
    void storedValuesConvertToFieldTypes() {
        for (DataType type : DataType.values()) {
            // Every DataType survives a trip to its ES type name and back.
            assertEquals(type, ESDataType.to(ESDataType.from(type)));
        }
        // BYTE narrows like a Java cast: 300 - 256 = 44.
        assertEquals((byte) 44, ESDataType.getRealValue(new FieldMeta("b", DataType.BYTE, true), 300));
        // A missing INT64 value becomes 0L; an int widens to long, a double converts to float and
        // an int to double, but a long is refused for INT rather than narrowed.
        assertEquals(0L, ESDataType.getRealValue(new FieldMeta("l", DataType.INT64, true), null));
        assertEquals(7L, ESDataType.getRealValue(new FieldMeta("l", DataType.INT64, true), 7));
        assertEquals(1.5f, ESDataType.getRealValue(new FieldMeta("f", DataType.FLOAT, true), 1.5));
        assertEquals(2.0, ESDataType.getRealValue(new FieldMeta("p", DataType.DOUBLE, true), 2));
        assertThrows(IllegalArgumentException.class, () -> ESDataType.getRealValue(new FieldMeta("i", DataType.INT, true), 1L));
        // Dates parse from UTC timestamps, so one day after the epoch is 86400000 ms.
        assertEquals(new Date(86400000L), ESDataType.getRealValue(new FieldMeta("d", DataType.DATETIME, true), "1970-01-02T00:00:00.000Z"));
        FieldMeta date = new FieldMeta("d", DataType.DATETIME, true);
        // 20000 conversions run in parallel over two alternating timestamps, and each must yield
        // its own Date, so concurrent calls must not disturb each other's parsing.
        assertTrue(IntStream.range(0, 20000).parallel().allMatch(i -> new Date(i % 2 * 86400000L)
                .equals(ESDataType.getRealValue(date, i % 2 == 0 ? "1970-01-01T00:00:00.000Z" : "1970-01-02T00:00:00.000Z"))));
        VectorFieldMeta vec = new VectorFieldMeta("v", DataType.DOUBLE, 2, VectorSimilarity.L2);
        // A JSON list becomes double[] only when its length equals dims, here 2; a list of length
        // 1 is refused.
        assertArrayEquals(new double[]{0.5, 1.5}, (double[]) ESDataType.getRealValue(vec, new java.util.ArrayList<>(Arrays.asList(0.5, 1.5))));
        assertThrows(IllegalArgumentException.class, () -> ESDataType.getRealValue(vec, new java.util.ArrayList<>(Arrays.asList(0.5))));
        // An ES type name with no DataType counterpart is refused.
        assertThrows(IllegalArgumentException.class, () -> ESDataType.to("geo_point"));
    }

    @Test
    void parsesJsonObjectStream() throws IOException {
        // Objects become maps and arrays become Object[], even when nested; JSON null stays null,
        // small integers become Integer, decimals Double, and integers too large for int become
        // Long.
        Map<String, Object> map = ResponseParser.parse(new JsonFactory().createParser(
                "{\"a\":{\"b\":[1,2.5,[true]],\"c\":null},\"d\":\"x\",\"e\":false,\"f\":1734000000000}"));
        Map<?, ?> a = (Map<?, ?>) map.get("a");
        Object[] b = (Object[]) a.get("b");
        assertEquals(1, b[0]);
        assertEquals(2.5, b[1]);
        assertArrayEquals(new Object[]{true}, (Object[]) b[2]);
        assertNull(a.get("c"));
        assertEquals("x", map.get("d"));
        assertEquals(false, map.get("e"));
        assertEquals(1734000000000L, map.get("f"));
    }

    @Test
    void bulkErrorInfoSimpleAndDetailed() throws IOException {
        // Items 1 (status 201) and 4 (a delete answered with 404) are not reported; items 2 and 3
        // share one error type.
        String json = "{\"took\":3,\"errors\":true,\"items\":[{\"index\":{\"_id\":\"1\",\"status\":201}},"
                + "{\"index\":{\"_id\":\"2\",\"status\":400,\"error\":{\"type\":\"mapper_parsing_exception\",\"reason\":\"bad\",\"caused_by\":{}}}},"
                + "{\"index\":{\"_id\":\"3\",\"status\":400,\"error\":{\"type\":\"mapper_parsing_exception\",\"reason\":\"worse\"}}},"
                + "{\"delete\":{\"_id\":\"4\",\"status\":404}}],\"_shards\":{}}";
        BulkResponseInfo info = JsonUtils.toObject(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), BulkResponseInfo.class);
        // Errors are grouped by type and end with the platform line separator; the simple form
        // lists only ids, and the detailed form adds each reason after a colon.
        assertEquals("mapper_parsing_exception:2,3" + System.lineSeparator(), info.getErrorInfo(true));
        assertEquals("mapper_parsing_exception:2:bad,3:worse" + System.lineSeparator(), info.getErrorInfo(false));
    }

    @Test
    void tokenizeTypeMapsToConfiguredAnalyzer() {
        // DEFAULT maps to ik_max_word unless the property overrides it; NONE has no analyzer and
        // is refused, a null analyzer maps back to NONE, and standard is refused.
        assertEquals("ik_max_word", IKTokenizeType.from(TokenizeType.DEFAULT));
        assertThrows(IllegalArgumentException.class, () -> IKTokenizeType.from(TokenizeType.NONE));
        assertEquals(TokenizeType.NONE, IKTokenizeType.to(null));
        assertThrows(IllegalArgumentException.class, () -> IKTokenizeType.to("standard"));
        // The property renames the DEFAULT analyzer, and reading it back ignores case; clearing it
        // in finally lets other tests see ik_max_word again.
        System.setProperty("ai.vdb.defaulttokenizetype", "ik_smart");
        try {
            assertEquals("ik_smart", IKTokenizeType.from(TokenizeType.DEFAULT));
            assertEquals(TokenizeType.DEFAULT, IKTokenizeType.to("IK_SMART"));
        } finally {
            System.clearProperty("ai.vdb.defaulttokenizetype");
        }
    }
}
