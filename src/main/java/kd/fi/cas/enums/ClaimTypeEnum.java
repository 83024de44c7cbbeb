/*
 * Maps claim operation kinds (claim, change, appeal, adjust) to stored codes and returns their
 * localized display names.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 认领类型
 */
public enum ClaimTypeEnum {
    CLAIM("0", "认领"),
    CHANGE("1", "变更"),
    APPEAL("2", "申诉"),
    ADJUST("3", "调整");

    private final String value;
    private final String name;

    ClaimTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Finds the constant by stored code and loads its name from fi-cas-common under ClaimTypeEnum_
     * plus the ordinal, so reordering constants changes which text is read. An unknown or null
     * code returns an empty string.
     */
    public static String getName(String value) {
        for (ClaimTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return ResManager.loadKDString(e.name, "ClaimTypeEnum_" + e.ordinal(), "fi-cas-common", new Object[0]);
            }
        }
        return "";
    }
}
