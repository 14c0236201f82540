/*
 * Checks filter values against a collection's field schema before a filter is used. It looks up
 * the named field, checks each value's runtime class against the field's Java type, and then
 * checks that the field's type is one of the types the caller allows. Numeric fields also accept
 * boxed numbers of a narrower type, ranked by a widening order.
 */
package kd.ai.vdb.drivers.common;

import java.util.HashMap;
import java.util.Map;

import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;

public class FilterTypeChecker {
    /**
     * Widening rank of each boxed numeric type: Byte 0, Short 1, Integer 2, Long 3, Float 4,
     * Double 5. A value is accepted for a numeric field when its rank does not exceed the field
     * type's rank.
     */
    private static final Map<Class<?>, Integer> numericTypeMap = new HashMap<Class<?>, Integer>();
    private final CollectionMeta meta;

    static {
        int idx = 0;
        numericTypeMap.put(Byte.class, idx++);
        numericTypeMap.put(Short.class, idx++);
        numericTypeMap.put(Integer.class, idx++);
        numericTypeMap.put(Long.class, idx++);
        numericTypeMap.put(Float.class, idx++);
        numericTypeMap.put(Double.class, idx++);
    }

    public FilterTypeChecker(CollectionMeta collectionMeta) {
        this.meta = collectionMeta;
    }

    /**
     * 检查字段数据类型是否匹配
     *
     * @param fieldName 字段名称
     * @param values 字段值
     * @param dataTypes 允许的字段类型
     * @throws IllegalArgumentException 如果字段不存在、值类型不匹配
     */
    public void checkDataType(String fieldName, Object[] values, DataType[] dataTypes) {
        FieldMeta field = meta.getField(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Field not found: " + fieldName);
        }
        if(null == values){
            throw new IllegalArgumentException("Value is null");
        }
        Class<?> clazz = DataType.getType(field.getDataType());
        for (Object value : values) {
            if (null == value) {
                throw new IllegalArgumentException("some value is null");
            }
            // Numeric fields are checked by rank, not by exact class. A value whose class has no
            // rank, such as BigDecimal, is rejected outright.
            if (DataType.isNumberType(field.getDataType())) {
                if (!numericTypeMap.containsKey(value.getClass())) {
                    throw new IllegalArgumentException("Unsupported data type: " + value.getClass().getName());
                }
                // Example: an Integer value (rank 2) for a Long field (rank 3) passes, but a
                // Double value (rank 5) for a Float field (rank 4) throws.
                if (numericTypeMap.get(clazz) < numericTypeMap.get(value.getClass())) {
                    throw new IllegalArgumentException("Value type mismatch: " +
                            value.getClass().getName() + " expected: " + clazz.getName());
                }
            } else if (!value.getClass().isAssignableFrom(clazz)) {
                // A DATETIME field also accepts a String that DataType.parseDate can read. The
                // parsed result is discarded, so only a parse failure rejects the value.
                if (field.getDataType() == DataType.DATETIME && value instanceof String) {
                    DataType.parseDate((String) value);
                } else {
                    throw new IllegalArgumentException("Value type mismatch: " +
                            value.getClass().getName() + " expected: " + clazz.getName());
                }
            }
        }
        // Runs only after every value has passed, so a value mismatch is reported before an
        // unsupported field type. An empty values array skips straight to this check.
        boolean found = false;
        for (DataType dataType : dataTypes) {
            if (field.getDataType() == dataType) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("Unsupported data type: " + field.getDataType());
        }
    }


}
