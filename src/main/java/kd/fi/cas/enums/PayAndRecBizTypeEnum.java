/*
 * Maps payment and receipt business types to their numeric codes. Several of these codes are the
 * same as in PayBizTypeEnum.
 */
package kd.fi.cas.enums;

/**
 * 收付款类型的业务类型
 */
public enum PayAndRecBizTypeEnum {
    SETTLCENTER_COLLECT("107"), // 结算中心收款
    TRANSFER_SAME("203"), // 同名转账
    CASH_ACCESS("204"), // 现金存取
    SPAN_MAIN_PART("205"), // 跨主体调拨
    FUNDS_UP("212"); // 资金上划

    private final String value;

    PayAndRecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
