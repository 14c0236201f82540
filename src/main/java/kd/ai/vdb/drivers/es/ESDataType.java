/*
 * Translates between DataType and Elasticsearch mapping type names in both directions, and
 * converts values read from stored documents back to each field's Java type. from and to are
 * inverse over the same ten types, and any other type or name throws.
 */
package kd.ai.vdb.drivers.es;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kd.ai.vdb.NotSupportedException;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;

public class ESDataType {
    /**
     * Expects milliseconds and an ISO zone designator through X, such as a trailing Z or +08. One
     * per thread, since SimpleDateFormat is not thread-safe.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX"));

    /**
     * Used when writing mappings. STRING maps to keyword, which is indexed as a whole, and TEXT
     * maps to text, which is analyzed.
     */
    public static String from(DataType dataType) {
        switch (dataType) {
            case BYTE:
                return "byte";
            case INT:
                return "integer";
            case INT64:
                return "long";
            case FLOAT:
                return "float";
            case DOUBLE:
                return "double";
            case STRING:
                return "keyword";
            case TEXT:
                return "text";
            case DATETIME:
                return "date";
            case BOOL:
                return "boolean";
            case VECTOR:
                return "dense_vector";
            default:
                throw new IllegalArgumentException("Unsupported data type: " + dataType);
        }
    }

    /**
     * Used when reading mappings back. A null name throws NullPointerException from the string
     * switch, and unlisted Elasticsearch types such as "short" are rejected.
     */
    public static DataType to(String esDataType) {
        switch (esDataType) {
            case "byte":
                return DataType.BYTE;
            case "integer":
                return DataType.INT;
            case "long":
                return DataType.INT64;
            case "float":
                return DataType.FLOAT;
            case "double":
                return DataType.DOUBLE;
            case "keyword":
                return DataType.STRING;
            case "text":
                return DataType.TEXT;
            case "date":
                return DataType.DATETIME;
            case "boolean":
                return DataType.BOOL;
            case "dense_vector":
                return DataType.VECTOR;
            default:
                throw new IllegalArgumentException("Unsupported data type: " + esDataType);
        }
    }

    /**
     * Converts a value read from a stored document to the Java type of the field. Null becomes the
     * type's default. Numbers take the boxed types that parsed JSON gives: Integer for BYTE and INT,
     * Integer or Long for INT64, Double or Float for FLOAT, and Double, Integer or Long for DOUBLE.
     */
    public static Object getRealValue(FieldMeta field, Object value) {
        final DataType dt = field.getDataType();
        if (value == null) {
            // Null becomes the type's default value, so missing fields do not throw.
            return dt.getDefaultValue();
        } else {
            switch (dt) {
                case BYTE:
                    if (value instanceof Integer) {
                        // Narrowing keeps only the low 8 bits. Example: Integer 300 becomes byte
                        // 44.
                        return ((Integer) value).byteValue();
                    } else if (value instanceof Byte) {
                        return value;
                    }
                    throw new IllegalArgumentException("value type not match field type");
                case INT:
                    if (value instanceof Integer) {
                        return value;
                    } else {
                        throw new IllegalArgumentException("value type not match field type");
                    }
                case INT64:
                    if (value instanceof Long || value instanceof Integer) {
                        // An Integer is widened. Example: Integer 42 becomes 42L.
                        return ((Number) value).longValue();
                    } else {
                        throw new IllegalArgumentException("value type not match field type");
                    }
                case FLOAT:
                    if (value instanceof Float || value instanceof Double) {
                        // A Double is narrowed to float and may lose precision.
                        return ((Number) value).floatValue();
                    } else {
                        throw new IllegalArgumentException("value type not match field type");
                    }
                case DOUBLE:
                    // A Float value is not in this list and throws.
                    if (value instanceof Double || value instanceof Integer || value instanceof Long) {
                        return ((Number) value).doubleValue();
                    } else {
                        throw new IllegalArgumentException("value type not match field type");
                    }
                case STRING:
                case TEXT:
                    if (value instanceof String) {
                        return value;
                    } else {
                        throw new IllegalArgumentException("value type not match field type");
                    }
                case DATETIME:
                    if (value instanceof String) {
                        try {
                            // Uses the per-thread format. A string without milliseconds or a zone
                            // designator fails, and the ParseException is rethrown unchecked.
                            return dateFormat.get().parse(value.toString());
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                    } else if (value instanceof Date) {
                        return value;
                    }
                    throw new IllegalArgumentException("value type not match field type");
                case BOOL:
                    if (value instanceof Boolean) {
                        return value;
                    } else {
                        throw new IllegalArgumentException("value type not match field type");
                    }
                case VECTOR:
                    if (field instanceof VectorFieldMeta) {
                        final VectorFieldMeta vectorField = (VectorFieldMeta) field;
                        final double[] ret = new double[vectorField.getDims()];
                        // The value must be an ArrayList, or the cast throws ClassCastException.
                        // Its length must equal the field's dims.
                        final Object[] sourceItems = ((ArrayList) value).toArray();
                        if (sourceItems.length != vectorField.getDims()) {
                            throw new IllegalArgumentException("vector dims not match field dims");
                        }
                        for (int i = 0; i < vectorField.getDims(); i++) {
                            // Each element must be a Double. An integer-valued JSON number such as
                            // 1, which parses as Integer, throws ClassCastException here.
                            ret[i] = (Double) sourceItems[i];
                        }
                        return ret;
                    } else {
                        throw new IllegalArgumentException("field type must be VectorColField");
                    }
                default:
                    // Reached for any data type without a case above.
                    throw new NotSupportedException();
            }
        }

    }
}
