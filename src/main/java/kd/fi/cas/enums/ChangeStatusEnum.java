/*
 * Status codes for payment information changes; only "1" (changing) is defined.
 */
package kd.fi.cas.enums;

/**
 * 支付信息变更状态
 */
public enum ChangeStatusEnum {
    CHANGING("1"); // 变更中

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
