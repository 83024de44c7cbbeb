/*
 * Bank-enterprise transaction status codes, stored as two-letter strings.
 */
package kd.fi.cas.enums;

/**
 * 银企交易状态
 */
public enum BeBillStatusEnum {
    OP("OP"), // 已提交银企
    TF("TF"), // 交易失败
    OF("OF"); // 提交失败

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
