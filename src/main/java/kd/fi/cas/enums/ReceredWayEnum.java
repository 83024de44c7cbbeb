package kd.fi.cas.enums;

/**
 * 交易明细入账方式
 */
public enum ReceredWayEnum {
    RULE("0"), // 按规则生成
    HAND("1"), // 手工生成
    HANDMERGE("2"), // 手工合并生成
    AUTOMATCH("3"), // 自动匹配
    HANDMATCH("4"), // 手工匹配
    BEIPAY("5"), // 银企支付
    REVERSEMATCH("6"), // 反向匹配
    DIFFERMATCH("7"); // 差额匹配

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
