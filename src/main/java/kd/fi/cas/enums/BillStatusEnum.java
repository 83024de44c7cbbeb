package kd.fi.cas.enums;

/**
 * 收付款单据状态
 */
public enum BillStatusEnum {
    SAVE("A"), // 暂存
    SUBMIT("B"), // 已提交
    AUDIT("C"), // 已审核
    PAY("D"), // 已付款（已收款）
    RENOTE("E"), // 已退票
    REFUND("F"), // 已退款
    BEING("G"), // 付款中
    CHARGEBANK("H"), // 已退单
    DEAD("I"), // 作废
    DRAFTING("J"); // 出票中

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
