/*
 * Mutable parameter bean sent to the scheduling service when a payment bill is returned, so that
 * its scheduling can be rolled back. It pairs the returned bill's identity with the draft and
 * schedule records to roll back, a reason, and returned amounts keyed by Long id. Setters store
 * the given references as they are, and no field is validated.
 */
package kd.fi.cas.opplugin.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 付款单退单时请求排程服务回滚排程的参数
 */
public class PayBillBackRequest {
    private Long backPayBillId;
    private String payBillType;
    private List<Long> draftIds;
    private List<Object> schDataIdList;
    private String reason;
    private Map<Long, BigDecimal> backPayAmount;

    public Long getBackPayBillId() { return backPayBillId; }
    public void setBackPayBillId(Long backPayBillId) { this.backPayBillId = backPayBillId; }
    public String getPayBillType() { return payBillType; }
    public void setPayBillType(String payBillType) { this.payBillType = payBillType; }
    public List<Long> getDraftIds() { return draftIds; }
    public void setDraftIds(List<Long> draftIds) { this.draftIds = draftIds; }
    public List<Object> getSchDataIdList() { return schDataIdList; }
    public void setSchDataIdList(List<Object> schDataIdList) { this.schDataIdList = schDataIdList; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public Map<Long, BigDecimal> getBackPayAmount() { return backPayAmount; }
    public void setBackPayAmount(Map<Long, BigDecimal> backPayAmount) { this.backPayAmount = backPayAmount; }
}
