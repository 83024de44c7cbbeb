/*
 * Maps payment business kinds for cash withdrawal and digital currency top-up, deposit and
 * transfer to stored codes.
 */
package kd.fi.cas.enums;

/**
 * 付款业务类型
 */
public enum PayBusinessTypeEnum {
    CASHOUT("cashout"), // 现金支取
    WALLETUP("walletup"), // 数币充值
    WALLETESSAY("walletessay"), // 数币存现
    WALLETTRANSFER("wallettransfer"); // 数币转账

    private final String value;

    PayBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
