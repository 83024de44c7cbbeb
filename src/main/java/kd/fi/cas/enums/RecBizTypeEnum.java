/*
 * Maps receipt business types for fund allocation down and virtual receipt to their numeric codes.
 */
package kd.fi.cas.enums;

/**
 * 收款类型的业务类型（biztype）
 */
public enum RecBizTypeEnum {
    FUND_TRANSDOWN("104"), // 资金下拨
    VIRTUAL_RECEIVING("111"); // 虚拟收款

    private final String value;

    RecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
