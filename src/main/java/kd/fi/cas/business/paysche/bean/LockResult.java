/*
 * Reports one business bill's lock outcome: a success flag plus per-draft maps from the draft id
 * to the trade-log id and to the lock difference amount. It is Serializable and has no logic.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 一张业务单据的票据锁定结果
 */
public class LockResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long sourceBillId;
    /**
     * A primitive, so a new result reads false until setSuccess(true) is called.
     */
    private boolean success;
    // 票据id -> 交易日志id
    private Map<Long, Long> billIdLogIdMap = new HashMap<>(8);
    // 票据id -> 锁定差额
    private Map<Long, BigDecimal> billIdDiffAmountMap = new HashMap<>(8);

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        this.billIdLogIdMap = billIdLogIdMap;
    }

    public Map<Long, BigDecimal> getBillIdDiffAmountMap() {
        return billIdDiffAmountMap;
    }

    public void setBillIdDiffAmountMap(Map<Long, BigDecimal> billIdDiffAmountMap) {
        this.billIdDiffAmountMap = billIdDiffAmountMap;
    }
}
