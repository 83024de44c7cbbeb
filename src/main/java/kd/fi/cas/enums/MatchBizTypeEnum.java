/*
 * Maps the business types of smart matching rules to stored codes and localized names. REC and PAY
 * also serve as the direction of transaction details.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 智能匹配规则的业务类型（收款、付款也用作流水方向）
 */
public enum MatchBizTypeEnum {
    REC("rec", "收款"),
    PAY("pay", "付款"),
    AGENTPAY("agentpay", "代发"),
    TRANSUP("transup", "上划"),
    TRANSDOWN("transdown", "下拨");

    private final String value;
    private final String name;

    MatchBizTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 业务类型的名称，未知时为 null
     */
    public static String getName(String value) {
        for (MatchBizTypeEnum e : values()) {
            if (e.value.equals(value)) {
                // The name is loaded from fi-cas-common under MatchBizTypeEnum_ plus the ordinal,
                // so constant order must stay fixed.
                return ResManager.loadKDString(e.name, "MatchBizTypeEnum_" + e.ordinal(), "fi-cas-common", new Object[0]);
            }
        }
        // An unknown or null code gives null, so callers must check before display.
        return null;
    }
}
