/*
 * Holds the single pay-trace log level; getValue returns the lowercase string stored with it.
 */
package kd.fi.cas.business.ebservice.log.enums;

/**
 * 支付跟踪日志级别
 */
public enum PayLogLevelEnum {
    INFO("info");

    private final String value;

    PayLogLevelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
