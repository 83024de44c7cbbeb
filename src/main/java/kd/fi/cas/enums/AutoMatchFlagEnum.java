/*
 * Two match flag codes stored as strings: "0" and "3".
 */
package kd.fi.cas.enums;

/**
 * 匹配标识
 */
public enum AutoMatchFlagEnum {
    NONE("0"), // 未匹配
    NONEED("3"); // 无需匹配

    private final String value;

    AutoMatchFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
