/*
 * Codes for the options of parameter cs1046. An option is on when the parameter's multi-select
 * value contains its code.
 */
package kd.fi.cas.enums;

/**
 * 参数 cs1046：付款时允许更新的内容，多选值中含对应值即开启
 */
public enum SysParamCs1046Enum {
    FOREIGN("1"), // 外币付款更新汇率
    DIFF("2"), // 异币种付款
    FEE("3"); // 手续费付款

    private final String value;

    SysParamCs1046Enum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
