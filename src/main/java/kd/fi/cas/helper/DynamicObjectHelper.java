/*
 * Null-tolerant reading and writing of single properties on a data object, with emptiness judged
 * by CasHelper.isEmpty.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据数据包取值、赋值帮助类
 */
public class DynamicObjectHelper {
    // 文本字段的最大长度
    private static final int TEXT_MAX_LENGTH = 255;

    public static void setValue(DynamicObject obj, String prop, Object value) {
        if (obj != null) {
            obj.set(prop, value);
        }
    }

    /** 属性无值时才赋值 */
    public static void setValueIfAbsent(DynamicObject obj, String prop, Object value) {
        // Emptiness follows CasHelper.isEmpty, so a zero amount or a blank string is overwritten
        // as well as null.
        if (obj != null && CasHelper.isEmpty(obj.get(prop))) {
            obj.set(prop, value);
        }
    }

    /** 基础资料属性的主键，无值时为null */
    public static Long getPk(DynamicObject obj, String prop) {
        // Unlike setValue, a null obj throws here. A pk of 0 or blank gives null, and a
        // non-numeric string pk throws NumberFormatException from Long.valueOf.
        Object value = obj.get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (CasHelper.isEmpty(value)) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public static boolean isEmpty(DynamicObject obj, String prop) {
        return obj == null || CasHelper.isEmpty(obj.get(prop));
    }

    /** 文本超长时截取到最大长度 */
    public static void subStringPropMaxLenth(DynamicObject obj, String prop) {
        String value = obj.getString(prop);
        // Keeps the first 255 characters; null or short values are left as they are.
        if (value != null && value.length() > TEXT_MAX_LENGTH) {
            obj.set(prop, value.substring(0, TEXT_MAX_LENGTH));
        }
    }
}
