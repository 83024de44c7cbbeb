package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支付信息变更的源单类型
 */
public enum SourceBillTypeEnum {
    PAYBILL("cas_paybill", "付款单", "SourceBillTypeEnum_0"),
    AGENTPAYBILL("cas_agentpaybill", "代发单", "SourceBillTypeEnum_1"),
    PAYAPPLYBILL("cas_payapplybill", "付款申请单", "SourceBillTypeEnum_2");

    private final String value;
    private final String name;
    private final String resId;

    SourceBillTypeEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    // 按源单类型取名称
    public static String getName(String value) {
        for (SourceBillTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, type.resId, "fi-cas-business", new Object[0]);
            }
        }
        return null;
    }
}
