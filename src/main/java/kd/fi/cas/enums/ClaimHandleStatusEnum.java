/*
 * Maps the two handling states of a claim notice, not claimed and claimed, to stored codes.
 */
package kd.fi.cas.enums;

/**
 * 认领通知处理状态
 */
public enum ClaimHandleStatusEnum {
    NOTCLAIM("0"), // 未认领
    CLAIMED("1"); // 已认领

    private final String value;

    ClaimHandleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
