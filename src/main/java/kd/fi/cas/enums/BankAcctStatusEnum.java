/*
 * Bank account status codes for closed and frozen accounts.
 */
package kd.fi.cas.enums;

/**
 * 银行账户状态
 */
public enum BankAcctStatusEnum {
    CLOSED("closed"), // 已销户
    FREEZE("freeze"); // 冻结

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
