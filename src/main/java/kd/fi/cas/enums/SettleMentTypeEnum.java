package kd.fi.cas.enums;

/**
 * 结算方式类别
 */
public enum SettleMentTypeEnum {
    MONEY("0"), // 现金
    CHECK("1"), // 支票
    BANK("2"), // 银行汇票
    CREDIT("3"), // 信用证
    BUSINESS("5"), // 商业汇票
    PROMISSORY("6"), // 本票
    VIRTUAL("7"), // 虚拟结算
    DCEP("8"), // 数字人民币
    CREDITOPEN("9"); // 信用证开证

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
