/*
 * Calls the close-check service remotely and returns its result.
 */
package kd.fi.cas.business.helper;

import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 关账检查：由关账平台（fcm）执行出纳应用在组织、期间上配置的检查项
 */
public class ClosePeriodHelper {

    public static CheckExecutionResult closeCheck(long orgId, long periodId, Object operationId) {
        // The arguments after the method name are passed on in order: app cas, org, period and
        // operation id.
        return (CheckExecutionResult) DispatchServiceHelper.invokeBizService("fi", "fcm", "CloseCheckService",
                "executeCheck", "cas", orgId, periodId, operationId);
    }
}
