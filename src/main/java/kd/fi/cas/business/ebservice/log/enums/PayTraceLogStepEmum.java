/*
 * Trace steps for pay logs; getValue gives the lowercase text that is stored as the step.
 */
package kd.fi.cas.business.ebservice.log.enums;

/**
 * 支付跟踪日志步骤
 */
public enum PayTraceLogStepEmum {
    CREATE("create"); // 生成银企付款单

    private final String value;

    PayTraceLogStepEmum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
