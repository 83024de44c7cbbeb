/*
 * Holds the stored code for the submitted status of a payment application bill.
 */
package kd.fi.cas.enums;

/**
 * 付款申请单单据状态
 */
public enum PayApplyBillStatusEnum {
    SUBMIT("B"); // 已提交

    private final String value;

    PayApplyBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
