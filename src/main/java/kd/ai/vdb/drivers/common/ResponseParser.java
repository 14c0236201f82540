package kd.ai.vdb.drivers.common;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.vdb.JsonUtils;

import org.elasticsearch.client.Response;

public class ResponseParser {
    /**
     * IOException from reading the entity is rethrown unchecked.
     */
    public static <T> T parse(Response response, Class<T> clazz) {
        try {
            return JsonUtils.toObject(response.getEntity().getContent(), clazz);
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse JSON object", e);
        }
    }

    public static Map<String, Object> parse(JsonParser jsonParser) {
        try {
            return parseObject(jsonParser);
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse JSON object", e);
        }
    }

    /**
     * Turns Elasticsearch responses into Java objects. It either binds a whole response entity to
     * a class through JsonUtils, or walks a streaming JsonParser token by token. The walk recurses
     * through parseObject, parseValue and parseArray: objects become HashMaps, arrays become
     * Object[], and scalars become boxed values. The public entry points wrap IOException in
     * RuntimeException.
     */
    public static Map<String, Object> parseObject(JsonParser jsonParser) throws IOException {
        Map<String, Object> map = new HashMap<>();
        JsonToken token;
        while ((token = jsonParser.nextToken()) != null) {
            if (token == JsonToken.FIELD_NAME) {
                String fieldName = jsonParser.getCurrentName();
                // Advances from the field name to its value token, which parseValue then reads.
                token = jsonParser.nextToken();
                Object value = parseValue(jsonParser, token);
                map.put(fieldName, value);
            } else if(token == JsonToken.END_OBJECT) {
                break;
            }
        }
        return map;
    }

    private static Object parseValue(JsonParser jsonParser, JsonToken token) throws IOException {
        switch (token) {
            case VALUE_STRING:
                return jsonParser.getText();
            case VALUE_NUMBER_INT:
                // Integer, Long or BigInteger, whichever the value fits.
                return jsonParser.getNumberValue();
            case VALUE_NUMBER_FLOAT:
                // Every fractional number becomes a Double, whatever its size.
                return jsonParser.getDoubleValue();
            case VALUE_TRUE:
                return true;
            case VALUE_FALSE:
                return false;
            case VALUE_NULL:
                return null;
            case START_OBJECT:
                return parseObject(jsonParser);
            case START_ARRAY:
                return parseArray(jsonParser);
            // Reached when a value is expected but the token is a field name or an end marker, for
            // example in malformed input.
            default:
                throw new IllegalStateException("Unexpected token: " + token);
        }
    }

    private static Object[] parseArray(JsonParser jsonParser) throws IOException {
        List<Object> list = new ArrayList<>();
        // the START_ARRAY token has already been consumed by parseValue
        JsonToken token;
        // Stops at this array's END_ARRAY or at end of input. Nested arrays and objects are
        // consumed by their own recursive calls.
        while ((token = jsonParser.nextToken()) != null && token != JsonToken.END_ARRAY) {
            Object value = parseValue(jsonParser, token);
            list.add(value);
        }
        return list.toArray();
    }
}
