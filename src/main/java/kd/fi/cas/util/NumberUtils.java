/*
 * Null-tolerant BigDecimal equality in which null counts as zero and scale is ignored, so null
 * equals 0.00 and 1.0 equals 1.00.
 */
package kd.fi.cas.util;

import java.math.BigDecimal;

public class NumberUtils {

    /** 数值相等（忽略精度），null 视为 0 */
    public static boolean equals(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).compareTo(b == null ? BigDecimal.ZERO : b) == 0;
    }
}
