/*
 * Codes for the merge state of a claim notice: not merged, merged bill, or a child absorbed into a
 * merged bill.
 */
package kd.fi.cas.enums;

/**
 * 认领通知单合并状态
 */
public enum MergeStatusEnum {
    UNMARGE("0"), // 未合并
    ALMARGE("1"), // 合并单
    MARFED("2"); // 已被合并（子单，margeid 指向合并单）

    private final String value;

    MergeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
