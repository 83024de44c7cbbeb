/*
 * Immutable pair of status code and message; on success the bank service leaves the message null.
 */
package kd.fi.cas.business.ebservice.bean;

/**
 * 付款单状态同步结果
 */
public class SyncStatusResult {
    private final EBResultStatusCode statusCode;
    private final String errMsg;

    public SyncStatusResult(EBResultStatusCode statusCode, String errMsg) {
        this.statusCode = statusCode;
        this.errMsg = errMsg;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
