/*
 * Holds the stored code for a fund flow item whose direction may be inflow or outflow.
 */
package kd.fi.cas.enums;

/**
 * 资金流量项目方向
 */
public enum DirectionEnum {
    INOROUT("3"); // 流入或流出（下级项目不继承方向）

    private final String value;

    DirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
