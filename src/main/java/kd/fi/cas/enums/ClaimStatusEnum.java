package kd.fi.cas.enums;

/**
 * 认领状态
 */
public enum ClaimStatusEnum {
    WAIT("0"), // 待认领
    PART("1"), // 部分认领
    CLAIMED("2"), // 已认领
    SURE("3"), // 已确认
    APPEAL("4"), // 申诉中
    CHANGE("5"); // 变更中

    private final String value;

    ClaimStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
