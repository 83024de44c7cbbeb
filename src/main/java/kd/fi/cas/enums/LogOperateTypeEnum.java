/*
 * Maps the three operation kinds recorded in bill transaction logs (complete, cancel complete,
 * delete) to stored codes.
 */
package kd.fi.cas.enums;

/**
 * 票据交易日志操作类型
 */
public enum LogOperateTypeEnum {
    COMPLETE("complete"), // 完成
    CANCELCOMPLETE("cancelcomplete"), // 取消完成
    DELETE("delete"); // 删除

    private final String value;

    LogOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
