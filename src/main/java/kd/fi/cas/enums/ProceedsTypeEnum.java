/*
 * Maps each cross-border receiving terminal kind to its stored one-character code, "0" to "3".
 */
package kd.fi.cas.enums;

/**
 * 收款终端（跨境支付）
 */
public enum ProceedsTypeEnum {
    ZERO("0"), // 银行账号
    ONE("1"), // FPS账号
    TWO("2"), // 手机号
    three("3"); // 邮箱

    private final String value;

    ProceedsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
