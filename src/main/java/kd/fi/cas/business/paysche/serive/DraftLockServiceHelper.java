/*
 * Calls the LockDraftService of the cdm app through DispatchServiceHelper to lock, release or
 * change draft occupation, and sends each list of lock infos as JSON. Every call made through
 * invoke adds the infos it sent to doneInfos. rollback then sends that whole list to
 * rollbackLockBill and empties it, so it undoes every lock call made on this instance since the
 * last rollback. getReleaseLockInfo only builds a DraftLockInfo and does not call the service; the
 * caller passes the result to releaseOrLockDraft.
 */
package kd.fi.cas.business.paysche.serive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;

/**
 * 票据锁定：由票据应用（cdm）的锁票服务锁定、释放、变更票据占用；记下本次已做的锁定，业务回滚时一并回滚
 */
public class DraftLockServiceHelper {
    /**
     * Lock infos sent since the helper was created or since the last rollback. This list is what
     * rollback replays.
     */
    private final List<DraftLockInfo> doneInfos = new ArrayList<>(8);

    public List<LockResult> releaseOrLockDraft(List<DraftLockInfo> lockInfos) {
        return invoke("lockOrReleaseBill", lockInfos);
    }

    public List<LockResult> changeDraftLock(List<DraftLockInfo> lockInfos) {
        return invoke("changeLockBill", lockInfos);
    }

    public void rollback() {
        // With nothing sent there is no remote call. If the rollback call throws, the list is not
        // cleared, so a later rollback sends the same infos again.
        if (doneInfos.isEmpty()) {
            return;
        }
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", "rollbackLockBill", JSON.toJSONString(doneInfos));
        doneInfos.clear();
    }

    /**
     * 释放单据上的票据占用：按票据的处理金额和交易日志删除占用
     */
    public DraftLockInfo getReleaseLockInfo(DynamicObject bill, List<Long> draftIds, HashMap<Long, BigDecimal> draftIdDealAmountMap,
                                            HashMap<Long, Long> draftIdLogIdMap) {
        DraftLockInfo lockInfo = new DraftLockInfo();
        lockInfo.setSourceBillType(bill.getDataEntityType().getName());
        lockInfo.setSourceBillId(bill.getLong("id"));
        lockInfo.setBizBillNo(bill.getString("billno"));
        for (Long draftId : draftIds) {
            DraftAmountLockSubInfo subInfo = new DraftAmountLockSubInfo();
            subInfo.setBillId(draftId);
            // A draft that is missing from either map still gets a sub-entry, with deal amount
            // zero and log id 0.
            subInfo.setDealAmount(draftIdDealAmountMap.getOrDefault(draftId, BigDecimal.ZERO));
            subInfo.setBillLogId(draftIdLogIdMap.getOrDefault(draftId, 0L));
            // Every sub-entry gets the endorse trade type and the delete operate type, whatever
            // the draft.
            subInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
            subInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
            lockInfo.getLockSubInfoList().add(subInfo);
        }
        return lockInfo;
    }

    private List<LockResult> invoke(String method, List<DraftLockInfo> lockInfos) {
        Object result = DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", method, JSON.toJSONString(lockInfos));
        // Infos are recorded only after the remote call returns, including when it returns null.
        // If the call throws they are not recorded, and rollback will not cover them.
        doneInfos.addAll(lockInfos);
        if (result == null) {
            return new ArrayList<>(0);
        }
        // The service may return a JSON string or an object. A non-string result is serialized
        // again, so both forms parse into the LockResult list.
        String json = result instanceof String ? (String) result : JSON.toJSONString(result);
        return JSON.parseArray(json, LockResult.class);
    }
}
