/*
 * Receipt or payment direction of a claim bill, as "rec" or "pay".
 */
package kd.fi.cas.enums;

/**
 * 认领单收付类型
 */
public enum BizTypeEnum {
    REC("rec"), // 收款
    PAY("pay"); // 付款

    private final String value;

    BizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
