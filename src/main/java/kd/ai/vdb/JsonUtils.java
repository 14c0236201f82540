package kd.ai.vdb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import kd.ai.vdb.objects.FieldMeta;

/**
 * One shared ObjectMapper. Unknown properties are ignored, since responses carry more than the
 * classes they are read into, and dates are written as yyyy-MM-dd'T'HH:mm:ss.SSSX in UTC.
 */
public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    static {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        MAPPER.setDateFormat(dateFormat);
    }

    public static <T> T toObject(InputStream in, Class<T> clazz) throws IOException {
        return MAPPER.readValue(in, clazz);
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new VDBException("toJson error", e);
        }
    }

    public static String jsonArray(String[] values) {
        return toJson(values);
    }

    /**
     * The JSON text of one field value: strings escaped, numbers, booleans and null as they are,
     * arrays and lists as JSON arrays, a Date in the form above.
     */
    public static String getJsonValue(FieldMeta field, Object value) {
        return toJson(value);
    }
}
