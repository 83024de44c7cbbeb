/*
 * Receipt, payment and bill-receipt types for claim notices. Each has a stored value and a display
 * name looked up at call time.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 认领通知的收付类型
 */
public enum BusinessTypeEnum {
    REC("rec", "收款"),
    PAY("pay", "付款"),
    RECTICKET("recticket", "收票");

    private final String value;
    private final String name;

    BusinessTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The resource key is built from the ordinal, for example BusinessTypeEnum_2 for
        // RECTICKET, so reordering constants changes which text is loaded.
        return ResManager.loadKDString(name, "BusinessTypeEnum_" + ordinal(), "fi-cas-common", new Object[0]);
    }
}
