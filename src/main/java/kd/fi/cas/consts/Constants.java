/*
 * Shared constants; ZERO is the same instance as BigDecimal.ZERO.
 */
package kd.fi.cas.consts;

import java.math.BigDecimal;

/**
 * 通用常量
 */
public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
