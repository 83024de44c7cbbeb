/*
 * Payer or payee types mapped to the entity names their records use, plus the plain value "other".
 */
package kd.fi.cas.enums;

/**
 * 往来类型（收付款人类型）
 */
public enum AsstActTypeEnum {
    COMPANY("bos_org"), // 公司
    SUPPLIER("bd_supplier"), // 供应商
    CUSTOMER("bd_customer"), // 客户
    EMPLOYEE("bos_user"), // 职员
    OTHER("other"); // 其他

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
