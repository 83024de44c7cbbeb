/*
 * Maps the receipt-info change status of payment application detail rows to codes: A for
 * unchanged, B for changing.
 */
package kd.fi.cas.enums;

/**
 * 付款申请单申请明细的收款信息变更状态（e_chgstatus）
 */
public enum PayApplyRecChgStatusEnum {
    NOCHG("A"), // 未变更
    CHGING("B"); // 变更中

    private final String value;

    PayApplyRecChgStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
