/*
 * Serializable parameter for writing a refund re-ticket, or its cancel, back to source bills such
 * as receivables and payables. revId, the bill type, the source bill type and the operate string
 * are fixed at construction. Per-bill RefundPayBillInfo records are appended to the live list
 * returned by getRefundPayInfos.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 退款退票（或取消）回写源单（应收应付等）的参数
 */
public class RefundRenoteOrCancelParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long revId;
    private String billType;
    private String sourceBillType;
    private String operate;
    private List<RefundPayBillInfo> refundPayInfos = new ArrayList<>();

    public RefundRenoteOrCancelParam(Long revId, String billType, String sourceBillType, String operate) {
        this.revId = revId;
        this.billType = billType;
        this.sourceBillType = sourceBillType;
        this.operate = operate;
    }

    public Long getRevId() {
        return revId;
    }

    public String getBillType() {
        return billType;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public String getOperate() {
        return operate;
    }

    public List<RefundPayBillInfo> getRefundPayInfos() {
        return refundPayInfos;
    }
}
