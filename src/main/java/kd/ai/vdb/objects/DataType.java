/*
 * Lists the field types. Each carries the Java class its values take and a default: 0 or false for
 * the numeric types and BOOL, and null for the others.
 */
package kd.ai.vdb.objects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * STRING is kept whole (a keyword), TEXT is analysed into words.
 */
public enum DataType {
    BYTE(Byte.class, (byte) 0),
    INT(Integer.class, 0),
    INT64(Long.class, 0L),
    FLOAT(Float.class, 0f),
    DOUBLE(Double.class, 0d),
    STRING(String.class, null),
    TEXT(String.class, null),
    DATETIME(Date.class, null),
    BOOL(Boolean.class, false),
    VECTOR(double[].class, null);

    private final Class<?> type;
    private final Object defaultValue;

    DataType(Class<?> type, Object defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public static Class<?> getType(DataType dataType) {
        return dataType.type;
    }

    public static boolean isNumberType(DataType dataType) {
        return dataType == BYTE || dataType == INT || dataType == INT64 || dataType == FLOAT || dataType == DOUBLE;
    }

    /**
     * A vector's elements may use any numeric type, as with the example's DOUBLE vector field.
     */
    public static boolean supportVectorType(DataType dataType) {
        return isNumberType(dataType);
    }

    /**
     * Reads yyyy-MM-dd'T'HH:mm:ss.SSSX in UTC, the form dates are stored in.
     */
    public static Date parseDate(String text) {
        // A new format is built on each call because SimpleDateFormat is not thread-safe. Building
        // one here keeps the method usable from several threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over. For example, 1970-01-02T00:00:00.000Z parses to 86400000 ms.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            // The checked ParseException is rethrown as an unchecked IllegalArgumentException that
            // names the text.
            throw new IllegalArgumentException("invalid date: " + text, e);
        }
    }
}
