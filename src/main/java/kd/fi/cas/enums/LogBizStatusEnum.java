/*
 * Holds the stored code for the in-process business status of bill transaction logs.
 */
package kd.fi.cas.enums;

/**
 * 票据交易日志业务状态
 */
public enum LogBizStatusEnum {
    PROCESS("process"); // 处理中

    private final String value;

    LogBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
