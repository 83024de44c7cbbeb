/*
 * Maps the header paid status of a payment application to stored letter codes: A for unpaid, C for
 * paid.
 */
package kd.fi.cas.enums;

/**
 * 付款申请单表头付款状态（paidstatus）
 */
public enum PayApplyPayStatusEnum {
    NOTPAYING("A"), // 未付款
    SUCCESS("C"); // 已付款

    private final String value;

    PayApplyPayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
