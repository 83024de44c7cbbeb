/*
 * Converts an original-currency amount to base currency using the exchange rate and the quotation
 * mode.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 报价方式折算
 */
public class QuotationHelper {

    /**
     * 原币金额按汇率和报价方式折算本位币金额：直接报价（0）乘汇率，间接报价（1）除汇率
     */
    public static BigDecimal callToCurrency(BigDecimal amount, BigDecimal exchangeRate, String quotation, int precision) {
        // Any mode other than 1, null included, multiplies. Example at precision 2: 100 at rate 8
        // gives 12.50 in mode 1 and 800.00 otherwise; a zero rate in mode 1 makes divide throw
        // ArithmeticException.
        if ("1".equals(quotation)) {
            return amount.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
    }
}
