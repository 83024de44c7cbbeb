/*
 * Maps the three business kinds of bill transaction logs (endorse, related pay, receive) to stored
 * codes.
 */
package kd.fi.cas.enums;

/**
 * 票据交易日志业务类型
 */
public enum LogBizTypeEnum {
    ENDORSE("endorse"), // 背书
    RELATEDPAY("relatedpay"), // 关联付款
    RECEIVEBILL("receivebill"); // 收票

    private final String value;

    LogBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
