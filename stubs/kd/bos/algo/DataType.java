// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Json;

/** A value type of the data engine; convertValue turns a value into the type. */
public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public static Object convertValue(DataType type, Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString().trim();
        if (type == StringType) {
            return value.toString();
        } else if (type == IntegerType) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(s);
        } else if (type == LongType) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(s);
        } else if (type == BigDecimalType) {
            return value instanceof BigDecimal ? value : new BigDecimal(s);
        } else if (type == BooleanType) {
            return value instanceof Boolean ? value : Boolean.valueOf("1".equals(s) || Boolean.parseBoolean(s));
        } else if (type == DateType) {
            return value instanceof Date ? value : Json.parseDate(s);
        }
        return value;
    }
}
