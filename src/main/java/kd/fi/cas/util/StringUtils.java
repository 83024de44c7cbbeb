/*
 * String helpers for bill code; empty and blank both mean null or whitespace only.
 */
package kd.fi.cas.util;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return isEmpty(str);
    }

    // 按 {0}、{1}... 占位符填入参数
    public static String formatMessage(String pattern, Object... args) {
        String msg = pattern;
        for (int i = 0; args != null && i < args.length; i++) {
            // Example: the pattern {0} of {1} with args 3 and 5 gives 3 of 5; null args print as
            // null, and placeholders with no matching arg stay as they are.
            msg = msg.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return msg;
    }

    // 值是否等于其中之一
    public static boolean equalAllValues(String value, String[] values) {
        // A null value never matches, even when values holds null.
        return value != null && Arrays.asList(values).contains(value);
    }

    public static Object[] getPks(DynamicObject[] objs) {
        return Arrays.stream(objs).map(DynamicObject::getPkValue).toArray();
    }

    // 拼成 SQL 的 in 列表：(1,2,3)
    public static String setToString(Set<?> ids) {
        // Example: the set {1,2,3} gives (1,2,3) in the set's iteration order, and an empty set
        // gives ().
        return ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    }
}
