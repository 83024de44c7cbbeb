/*
 * Carries one write-back task: the bill id, its entity and source entity, a parameter map, and
 * text fields for payment schedule rollback. It is a plain holder with no logic, so every field
 * starts null and the setters store values exactly as given.
 */
package kd.fi.cas.info;

import java.util.Map;

/**
 * 回写任务：要回写的单据、其源单类型和回写参数
 */
public class WriteBackTaskInfo {
    private Long billId;
    private String dataEntity;
    private String sourceEntity;
    /**
     * The map is kept by reference, so later changes made by the caller show through getParam.
     */
    private Map<String, Object> param;
    // 排款回退相关参数
    private String isPayScheBack;
    /**
     * These rollback fields are all plain text, so any flag or id list in them must be written and
     * parsed by the code that uses them.
     */
    private String payScheRelease;
    private String payScheOPType;
    private String delPayApplyBillIds;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(String dataEntity) {
        this.dataEntity = dataEntity;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public String getIsPayScheBack() {
        return isPayScheBack;
    }

    public void setIsPayScheBack(String isPayScheBack) {
        this.isPayScheBack = isPayScheBack;
    }

    public String getPayScheRelease() {
        return payScheRelease;
    }

    public void setPayScheRelease(String payScheRelease) {
        this.payScheRelease = payScheRelease;
    }

    public String getPayScheOPType() {
        return payScheOPType;
    }

    public void setPayScheOPType(String payScheOPType) {
        this.payScheOPType = payScheOPType;
    }

    public String getDelPayApplyBillIds() {
        return delPayApplyBillIds;
    }

    public void setDelPayApplyBillIds(String delPayApplyBillIds) {
        this.delPayApplyBillIds = delPayApplyBillIds;
    }
}
