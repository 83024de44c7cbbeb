/*
 * Maps the numeric data-type index kept in extension field settings to a DataType, using constant
 * order as the index.
 */
package kd.fi.cas.enums;

import kd.bos.algo.DataType;

/**
 * 扩展字段配置的数据类型，按序号对应
 */
public enum DataTypeEnum {
    STRING(DataType.StringType), // 0 文本
    INTEGER(DataType.IntegerType), // 1 整数
    LONG(DataType.LongType), // 2 长整数
    BIGDECIMAL(DataType.BigDecimalType), // 3 小数
    BOOLEAN(DataType.BooleanType), // 4 布尔
    DATE(DataType.DateType); // 5 日期

    private final DataType dataType;

    DataTypeEnum(DataType dataType) {
        this.dataType = dataType;
    }

    // 按序号取数据类型，序号无对应时返回 null
    public static DataType getDataTypeByOrdinal(int ordinal) {
        DataTypeEnum[] types = values();
        // An out-of-range index returns null rather than throwing. For example, 3 gives
        // BigDecimalType, while 6 or -1 give null. Inserting a constant shifts every later index.
        return ordinal >= 0 && ordinal < types.length ? types[ordinal].dataType : null;
    }
}
