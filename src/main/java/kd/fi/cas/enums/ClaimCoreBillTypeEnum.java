/*
 * Holds the entity name of the one core bill type used for claims, the pay bill.
 */
package kd.fi.cas.enums;

/**
 * 认领核心单据类型
 */
public enum ClaimCoreBillTypeEnum {
    PAYBILL("cas_paybill"); // 付款单

    private final String value;

    ClaimCoreBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
