/*
 * Groups, for one business bill, the source and target bill references, a bill number and
 * bill-level trade, status and operation values. It also holds two lists: per-draft lock details
 * and the ids of drafts released whole. It is Serializable and has no logic; every property is set
 * and read directly.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一张业务单据的票据锁定（释放）信息
 */
public class DraftLockInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Source and target are each identified by a bill type plus an id, and none of them is checked
     * or defaulted.
     */
    private String sourceBillType;
    private Long sourceBillId;
    private String targetBillType;
    private Long targetBillId;
    private String bizBillNo;
    /**
     * These three values also exist on each DraftAmountLockSubInfo; here they hold the bill-level
     * value.
     */
    private String billTrade;
    private String billTradeStatus;
    private String operateType;
    // 要锁定或释放的票据
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
    // 整张释放的票据id
    private List<Long> releaseBillIdList = new ArrayList<>(8);

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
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

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    /**
     * Stores the given reference without copying, so later changes by the caller show through, and
     * passing null makes the getter return null.
     */
    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        this.lockSubInfoList = lockSubInfoList;
    }

    public List<Long> getReleaseBillIdList() {
        return releaseBillIdList;
    }

    public void setReleaseBillIdList(List<Long> releaseBillIdList) {
        this.releaseBillIdList = releaseBillIdList;
    }
}
