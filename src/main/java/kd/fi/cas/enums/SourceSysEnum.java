/*
 * Maps source system identifiers for cashier and sales to the codes stored in sourcesys.
 */
package kd.fi.cas.enums;

/**
 * 来源系统（sourcesys）
 */
public enum SourceSysEnum {
    CAS("cas"), // 出纳
    SM("sm"); // 销售

    private final String value;

    SourceSysEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
