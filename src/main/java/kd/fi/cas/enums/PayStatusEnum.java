/*
 * Maps payment detail statuses to letter codes. The codes do not follow constant order (C is
 * unpaid, B is cancelled), so compare by value.
 */
package kd.fi.cas.enums;

/**
 * 付款申请付款明细的付款状态
 */
public enum PayStatusEnum {
    PAYMENTSUCCESS("A"), // 付款成功
    NOTPAYING("C"), // 未付款
    CLANCEL("B"), // 已取消
    PAYING("D"), // 付款中
    PAYSCHEFUND("E"); // 已排款

    private final String value;

    PayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
