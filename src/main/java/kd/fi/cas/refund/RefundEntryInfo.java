/*
 * Serializable description of one refunded entry. The entry id, the source bill entry it came from
 * and its refund amount are fixed at construction. The payment business type and the core bill
 * type, id and entry id are optional and are set afterwards. Instances are collected in the entry
 * list of RefundPayBillInfo.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 退款退票（或取消）的单据分录信息
 */
public class RefundEntryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long entryId;
    private Long sourceBillEntryId;
    private BigDecimal refundAmt;
    private String paymentBizType;
    /**
     * The core bill fields stay null until they are set, so readers must allow for null.
     */
    private String coreBillType;
    private Long coreBillId;
    private Long coreBillEntryId;

    public RefundEntryInfo(Long entryId, Long sourceBillEntryId, BigDecimal refundAmt) {
        this.entryId = entryId;
        this.sourceBillEntryId = sourceBillEntryId;
        this.refundAmt = refundAmt;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public BigDecimal getRefundAmt() {
        return refundAmt;
    }

    public String getPaymentBizType() {
        return paymentBizType;
    }

    public void setPaymentBizType(String paymentBizType) {
        this.paymentBizType = paymentBizType;
    }

    public String getCoreBillType() {
        return coreBillType;
    }

    public void setCoreBillType(String coreBillType) {
        this.coreBillType = coreBillType;
    }

    public Long getCoreBillId() {
        return coreBillId;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }

    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }
}
