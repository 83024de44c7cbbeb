/*
 * Maps the source bill types of payment info changes to entity names and returns their localized
 * names.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支付信息变更的源单类型
 */
public enum SourceBillTypeEnum {
    PAYBILL("cas_paybill", "付款单"),
    AGENTPAYBILL("cas_agentpaybill", "代发单"),
    PAYAPPLYBILL("cas_payapplybill", "付款申请单");

    private final String value;
    private final String name;

    SourceBillTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    // 按源单类型取名称
    public static String getName(String value) {
        for (SourceBillTypeEnum type : values()) {
            if (type.value.equals(value)) {
                // Looks the name up in fi-cas-business under SourceBillTypeEnum_ plus the ordinal;
                // an entity name that is not listed falls through to null.
                return ResManager.loadKDString(type.name, "SourceBillTypeEnum_" + type.ordinal(), "fi-cas-business", new Object[0]);
            }
        }
        return null;
    }
}
