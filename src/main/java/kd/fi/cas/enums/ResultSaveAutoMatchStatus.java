/*
 * Holds the matched status code for smart matching results. There is no constant for the pending
 * state.
 */
package kd.fi.cas.enums;

/**
 * 智能匹配结果（cas_autocalresult）的匹配状态
 */
public enum ResultSaveAutoMatchStatus {
    AlMATCH("1"); // 已匹配（待匹配为 "0"）

    private final String value;

    ResultSaveAutoMatchStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
