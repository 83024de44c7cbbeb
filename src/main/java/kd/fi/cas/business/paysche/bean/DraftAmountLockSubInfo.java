/*
 * Carries, for one draft, the values a lock or release needs: the draft and trade-log ids, the
 * trade type and status, the amount handled and the operation type. It has only plain settable
 * properties with no checks. It is Serializable, and DraftLockInfo holds a list of these per
 * business bill.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 单张票据的锁定（释放）信息
 */
public class DraftAmountLockSubInfo implements Serializable {
    /**
     * Declared explicitly, so deserialization does not depend on an id computed from the class
     * shape.
     */
    private static final long serialVersionUID = 1L;

    // 票据id
    private Long billId;
    // 票据交易日志id
    private Long billLogId;
    // 交易类型
    private String billTrade;
    // 交易状态
    private String billTradeStatus;
    // 处理金额
    private BigDecimal dealAmount;
    // 操作类型
    private String operateType;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }
}
