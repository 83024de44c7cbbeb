/*
 * Lists payer or payee types on a claim bill that take no part in current accounts, with their
 * codes.
 */
package kd.fi.cas.enums;

/**
 * 认领单付款人/收款人类型中不参与往来的类型
 */
public enum ClaimPaymentTypeEnum {
    ORG("bos_org"), // 公司
    OTHER("other"); // 其他

    private final String value;

    ClaimPaymentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
