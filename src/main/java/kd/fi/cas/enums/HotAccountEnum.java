/*
 * Marks bills in a receipt change: the new hot bill and the original bill it replaced.
 */
package kd.fi.cas.enums;

/**
 * 热点账户（收款变更）标识
 */
public enum HotAccountEnum {
    HOTBILL("1"), // 变更生成的热点单
    HOTEDBILL("2"); // 被变更的原单

    private final String value;

    HotAccountEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
