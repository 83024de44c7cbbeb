/*
 * Holds a rollback outcome: a flag, an error message and two id lists that are read as pairs by
 * position.
 */
package kd.fi.cas.business.paysche.rpc.model;

import java.util.List;

/**
 * 排程服务回滚排程的结果
 */
public class PayBillBackResult {
    /**
     * A wrapper type, so it reads null until set; no field here has a default.
     */
    private Boolean success;
    private String errMsg;
    // 回滚后新生成的排程单id，与被替换的原排程单id一一对应
    private List<Long> newPaySchBillIdList;
    private List<Long> oldPaySchBillIdList;

    public Boolean getSuccess() { return success; }
    public void setSuccess(Boolean success) { this.success = success; }
    public String getErrMsg() { return errMsg; }
    public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
    public List<Long> getNewPaySchBillIdList() { return newPaySchBillIdList; }
    public void setNewPaySchBillIdList(List<Long> v) { newPaySchBillIdList = v; }
    public List<Long> getOldPaySchBillIdList() { return oldPaySchBillIdList; }
    public void setOldPaySchBillIdList(List<Long> v) { oldPaySchBillIdList = v; }
}
