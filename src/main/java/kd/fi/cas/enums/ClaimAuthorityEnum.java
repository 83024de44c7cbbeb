/*
 * Maps each kind of claimable scope on a claim notice entry to the code stored for it in
 * claimtype.
 */
package kd.fi.cas.enums;

/**
 * 认领通知的可认领范围类型（认领通知单分录 claimtype）
 */
public enum ClaimAuthorityEnum {
    USER("user"), // 用户
    USERGROUP("usergroup"), // 用户组
    USERORG("org"), // 认领单位
    ROLER("role"); // 认领规则（角色）

    private final String value;

    ClaimAuthorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
