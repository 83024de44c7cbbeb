/*
 * Tells whether a draft's receive/pay type string is exactly paybill; null gives false.
 */
package kd.fi.cas.util;

/**
 * 票据工具
 */
public class DraftBillUtils {

    // 票据收付类型为应付票据
    public static boolean isPayBill(String rptype) {
        return "paybill".equals(rptype);
    }
}
