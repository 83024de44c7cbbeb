/*
 * Maps payment business types to numeric codes. 203, 204, 205 and 212 carry the same meanings as
 * in PayAndRecBizTypeEnum.
 */
package kd.fi.cas.enums;

/**
 * 付款类型的业务类型（biztype）
 */
public enum PayBizTypeEnum {
    FUND_TRANSUP("212"), // 资金上划
    FUND_TRANSDOWN("216"), // 资金下拨
    SYNONYM_PAYMENT("203"), // 同名转账
    CASH_DEPOSIT("204"), // 现金存取
    SPANMAINPART("205"), // 跨主体调拨
    E_CNY("211"); // 数币存取

    private final String value;

    PayBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
