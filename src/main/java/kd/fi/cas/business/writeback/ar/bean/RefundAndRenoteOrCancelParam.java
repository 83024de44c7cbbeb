/*
 * Serializable carrier of a pay bill id, receipt id, source bill type and operation value. It also
 * holds an entry-id-to-refund-amount map that callers fill through its getter.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 付款单退款退票反写应付的参数：付款单、收款单、操作及分录id -> 退款金额
 */
public class RefundAndRenoteOrCancelParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long payBillId;
    private Long revId;
    private String sourceBillType;
    private String operate;
    /**
     * Starts empty and is returned directly, so buildRefundRenoteParam adds amounts through
     * getEntryRefundAmt.
     */
    private Map<Long, BigDecimal> entryRefundAmt = new HashMap<>();

    public RefundAndRenoteOrCancelParam(Long payBillId, Long revId, String sourceBillType, String operate) {
        this.payBillId = payBillId;
        this.revId = revId;
        this.sourceBillType = sourceBillType;
        this.operate = operate;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public Long getRevId() {
        return revId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public String getOperate() {
        return operate;
    }

    public Map<Long, BigDecimal> getEntryRefundAmt() {
        return entryRefundAmt;
    }
}
