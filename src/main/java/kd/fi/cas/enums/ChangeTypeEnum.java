/*
 * Change type codes of receipt change bills, stored as the strings "1" to "3".
 */
package kd.fi.cas.enums;

/**
 * 收款变更单的变更类型（changetype）
 */
public enum ChangeTypeEnum {
    BUSINESS("1"), // 业务变更（销售）
    CLAIM("2"), // 认领变更
    HAND("3"); // 手工变更

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
