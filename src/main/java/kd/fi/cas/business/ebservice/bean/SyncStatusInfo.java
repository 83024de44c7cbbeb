/*
 * Mutable carrier of one bill's bank-channel outcome, filled through setters; the status sync
 * shown reads only payBillId from it.
 */
package kd.fi.cas.business.ebservice.bean;

/**
 * 银企同步的单据状态：付款单id、处理结果、错误信息、是否退单及退单意见
 */
public class SyncStatusInfo {
    /**
     * Boxed, so it stays null until it is set.
     */
    private Long payBillId;
    private EBResultStatusCode statusCode;
    private String errMsg;
    /**
     * A primitive, so it is false until it is set.
     */
    private boolean bitBack;
    private String bitbackopinion;

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isBitBack() {
        return bitBack;
    }

    public void setBitBack(boolean bitBack) {
        this.bitBack = bitBack;
    }

    public String getBitbackopinion() {
        return bitbackopinion;
    }

    public void setBitbackopinion(String bitbackopinion) {
        this.bitbackopinion = bitbackopinion;
    }
}
