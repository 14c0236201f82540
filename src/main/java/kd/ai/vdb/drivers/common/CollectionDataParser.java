/*
 * Streams an Elasticsearch search or multi-get response body through Jackson's token parser and
 * fills a CollectionData with one row per returned document, in the CollectionMeta's field order.
 * parseQuery and parseDocs only move the parser to the hits or docs array with findNextField.
 * parseHits then reads each element with parseRowData, which converts values through parseValue
 * and the vector readers into the type each field declares. All the methods share one parser, and
 * its position is the state passed between them, so each step relies on the previous one leaving
 * the cursor on the expected token.
 */
package kd.ai.vdb.drivers.common;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;

import org.elasticsearch.client.Response;

public class CollectionDataParser {
    /**
     * In a search body the first "hits" field is the outer hits object and the second is its inner
     * array of hits, which is why findNextField runs twice.
     */
    public static CollectionData parseQuery(CollectionMeta meta, Response response) throws IOException {
        JsonParser jsonParser = new JsonFactory().createParser(response.getEntity().getContent());
        CollectionData data = new CollectionData(meta);
        String targetField = "hits";
        findNextField(jsonParser, targetField);
        findNextField(jsonParser, targetField);
        parseHits(jsonParser, data);
        return data;
    }

    /**
     * A multi-get body has a single docs array. Docs with found false produce empty rows, and
     * those rows are dropped.
     */
    public static CollectionData parseDocs(CollectionMeta meta, Response response) throws IOException {
        JsonParser jsonParser = new JsonFactory().createParser(response.getEntity().getContent());
        CollectionData data = new CollectionData(meta);
        String targetField = "docs";
        findNextField(jsonParser, targetField);
        parseHits(jsonParser, data);
        return data;
    }

    /**
     * Scans depth-first through nested objects too, so the first field with this name after the
     * current position wins. On return the parser sits on the value's first token, which callers
     * read through currentToken. Reaching the end of input throws.
     */
    private static JsonToken findNextField(JsonParser jsonParser, String targetField) throws IOException {
        JsonToken currentToken;
        while ((currentToken = jsonParser.nextToken()) != null ) {
            if (currentToken == JsonToken.FIELD_NAME) {
                String fieldName = jsonParser.getCurrentName();
                if (targetField.equals(fieldName)) {
                    return jsonParser.nextToken();//移到字段值的第一个token
                }
            }
        }
        throw new IllegalStateException("target field not found");
    }

    /**
     * Each array element is one hit object, and parseRowData consumes it through its closing
     * brace. The loop's next token is therefore either the next hit's START_OBJECT or END_ARRAY.
     * Because empty rows are skipped, the data can hold fewer rows than the array has elements.
     */
    private static void parseHits(JsonParser jsonParser, CollectionData data) throws IOException {
        JsonToken token = jsonParser.currentToken();
        if (token != JsonToken.START_ARRAY) {
            // no hits returned
            throw new IllegalStateException("Expected start of array, got: " + token);
        }

        while ((token = jsonParser.nextToken()) != null && token != JsonToken.END_ARRAY) {
            Object[] value = parseRowData(jsonParser, data.getMeta());
            if (value.length > 0) {// value为空， 说明当前的row中没有数据
                data.append(value);
            }
        }
    }

    /**
     * Collects fields named in the meta both from the hit itself and from _source. If a name
     * occurs in both, the later one wins. The row follows meta.getFields() order, with null for
     * absent fields. Values of other fields, objects included, are skipped whole. It is empty when
     * no known field was found, or for a multi-get doc with found false.
     */
    private static Object[] parseRowData(JsonParser jsonParser, CollectionMeta meta) throws IOException {
        Map<String, Object> map = new HashMap<>();
        // Starts as true because search hits carry no found flag; only a multi-get doc can set it
        // to false.
        boolean found = true;
        JsonToken token;
        while ((token = jsonParser.nextToken())!= null) {
            if (token == JsonToken.FIELD_NAME) { //每一个字段
                String fieldName = jsonParser.getCurrentName();
                jsonParser.nextToken(); //移到字段值
                // Only the top-level keys of _source are matched against the meta. The inner loop
                // stops at the closing brace of _source, and the outer loop then continues with
                // the hit's remaining fields.
                if (fieldName.equals("_source")) {
                    while ((token = jsonParser.nextToken())!= null) {
                        if (token == JsonToken.FIELD_NAME) {
                            fieldName = jsonParser.getCurrentName();
                            jsonParser.nextToken(); //移到字段值
                            if (meta.contains(fieldName)) {
                                Object value = parseValue(jsonParser, meta.getField(fieldName));
                                map.put(fieldName, value);
                            } else {
                                // skipChildren moves past a whole object or array value, so nested
                                // END_OBJECT tokens never reach the break below.
                                jsonParser.skipChildren();
                            }
                        } else if (token == JsonToken.END_OBJECT) {
                            break;
                        }
                    }
                } else if (meta.contains(fieldName)){
                    Object value = parseValue(jsonParser, meta.getField(fieldName));
                    map.put(fieldName, value);
                } else if (fieldName.equals("found")) {
                    // Reached only when the meta has no field named found, because the meta check
                    // comes first.
                    found = jsonParser.getBooleanValue();
                } else {
                    // Hit metadata such as _index or _score is skipped here, unless the meta
                    // declares a field with that name.
                    jsonParser.skipChildren();
                }
            } else if (token == JsonToken.END_OBJECT) {
                break;
            }
        }
        ArrayList<Object> list = new ArrayList<>();
        // The row keeps the length and order of meta.getFields(). For example, meta [id, text,
        // vec] with only id and vec present gives [id, null, vec].
        if (found && !map.isEmpty()) {
            for (FieldMeta field : meta.getFields()) {
                list.add(map.get(field.getName()));
            }
        }
        return list.toArray();
    }

    /**
     * Called with the parser on the field's value token. The scalar getters read that token
     * without advancing, while parseVector consumes up to the array's END_ARRAY. Jackson's typed
     * getters throw on a token of the wrong kind, such as getIntValue on a string. DATETIME text
     * is handed to DataType.parseDate.
     */
    private static Object parseValue(JsonParser jsonParser, FieldMeta field) throws IOException {
        if (jsonParser.currentToken() == JsonToken.VALUE_NULL) {
            return null;
        } else {
            DataType dataType = field.getDataType();
            switch (dataType) {
                case STRING:
                case TEXT:
                    return jsonParser.getText();
                case BYTE:
                    return jsonParser.getByteValue();
                case INT:
                    return jsonParser.getIntValue();
                case INT64:
                    return jsonParser.getLongValue();
                case FLOAT:
                    return jsonParser.getFloatValue();
                case DOUBLE:
                    return jsonParser.getDoubleValue();
                case BOOL:
                    return jsonParser.getBooleanValue();
                case DATETIME:
                    return DataType.parseDate(jsonParser.getText());
                case VECTOR:
                    return parseVector(jsonParser, (VectorFieldMeta) field);
                default:
                    throw new IllegalStateException("Unexpected token: " + jsonParser.currentToken());
            }
        }
    }

    private static Object parseVector(JsonParser jsonParser, VectorFieldMeta field) throws IOException {
        // 这里保留一次null check，方便代码复用
        JsonToken jsonToken = jsonParser.currentToken();
        if (jsonToken == JsonToken.VALUE_NULL) {
            return null;
        }
        if (jsonToken != JsonToken.START_ARRAY) {
            throw new IllegalStateException("Expected start of array, got: " + jsonToken.name());
        }

        // The element type comes from the field's vector type, not from the JSON.
        // DataType.supportVectorType filters the types before the switch chooses a reader. For
        // example, a FLOAT vector with dims 3 and [0.1, 0.2, 0.3] becomes a float[3].
        DataType vectorType = field.getVectorType();
        if (!DataType.supportVectorType(vectorType)) {
            throw new IllegalStateException("Unsupported vector type: " + vectorType);
        }
        switch (vectorType) {
            case BYTE:
                return parseByteVector(jsonParser, field);
            case INT:
                return parseIntVector(jsonParser, field);
            case INT64:
                return parseInt64Vector(jsonParser, field);
            case FLOAT:
                return parseFloatVector(jsonParser, field);
            case DOUBLE:
                return parseDoubleVector(jsonParser, field);
            default:
                throw new IllegalStateException("Unexpected vector type: " + vectorType);
        }
    }

    /**
     * Each reader allocates exactly field.getDims() slots and fills them in order until END_ARRAY,
     * leaving the parser on that token as parseRowData expects. A shorter array leaves trailing
     * zeros; for example, dims 4 with [1, 2] gives [1, 2, 0, 0]. The array must not hold more than
     * dims elements.
     */
    private static byte[] parseByteVector(JsonParser jsonParser, VectorFieldMeta field) throws IOException {
        int idx = 0;
        JsonToken jsonToken;
        byte[] bytes = new byte[field.getDims()];
        while ((jsonToken = jsonParser.nextToken()) != null && jsonToken != JsonToken.END_ARRAY) {
            bytes[idx++] = jsonParser.getByteValue();
        }
        return bytes;
    }

    private static int[] parseIntVector(JsonParser jsonParser, VectorFieldMeta field) throws IOException {
        int idx = 0;
        JsonToken jsonToken;
        int[] ints = new int[field.getDims()];
        while ((jsonToken = jsonParser.nextToken()) != null && jsonToken != JsonToken.END_ARRAY) {
            ints[idx++] = jsonParser.getIntValue();
        }
        return ints;
    }

    private static long[] parseInt64Vector(JsonParser jsonParser, VectorFieldMeta field) throws IOException {
        int idx = 0;
        JsonToken jsonToken;
        long[] longs = new long[field.getDims()];
        while ((jsonToken = jsonParser.nextToken()) != null && jsonToken != JsonToken.END_ARRAY) {
            longs[idx++] = jsonParser.getLongValue();
        }
        return longs;
    }

    /**
     * getFloatValue narrows each number to float, so any precision beyond float is lost.
     */
    private static float[] parseFloatVector(JsonParser jsonParser, VectorFieldMeta field) throws IOException {
        int idx = 0;
        JsonToken jsonToken;
        float[] floats = new float[field.getDims()];
        while ((jsonToken = jsonParser.nextToken()) != null && jsonToken != JsonToken.END_ARRAY) {
            floats[idx++] = jsonParser.getFloatValue();
        }
        return floats;
    }
    private static double[] parseDoubleVector(JsonParser jsonParser, VectorFieldMeta field) throws IOException {
        int idx = 0;
        JsonToken jsonToken;
        double[] doubles = new double[field.getDims()];
        while ((jsonToken = jsonParser.nextToken()) != null && jsonToken != JsonToken.END_ARRAY) {
            doubles[idx++] = jsonParser.getDoubleValue();
        }
        return doubles;
    }
}
