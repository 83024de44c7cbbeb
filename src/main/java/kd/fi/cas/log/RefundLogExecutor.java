/*
 * Writes one cas_refundlog record for each call to saveLog, built from the refund object and
 * operation key given at construction and from the outcome of the operation. The record holds the
 * related bill type, the first revid and the first related-bill id when those lists are not empty,
 * the success flag, and the message only on failure. It also records the current user and the
 * current time.
 */
package kd.fi.cas.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 后台退款退票日志：每次执行记一条
 */
public class RefundLogExecutor {
    private static final String LOG_ENTITY = "cas_refundlog";
    private final DynamicObject refundObj;
    private final String operateKey;

    public RefundLogExecutor(DynamicObject refundObj, String operateKey) {
        this.refundObj = refundObj;
        this.operateKey = operateKey;
    }

    public void saveLog(OperationResult result) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("relebilltype", refundObj.getString("relebilltype"));
        // Only the first row of each list is logged, and an empty list leaves that field unset.
        if (!refundObj.getDynamicObjectCollection("revlist").isEmpty()) {
            log.set("revid", refundObj.getDynamicObjectCollection("revlist").get(0).getLong("revid"));
        }
        if (!refundObj.getDynamicObjectCollection("relebilllist").isEmpty()) {
            log.set("billid", refundObj.getDynamicObjectCollection("relebilllist").get(0).getLong("id"));
        }
        log.set("operatekey", operateKey);
        log.set("success", result.isSuccess());
        // A successful result stores null as the message.
        log.set("message", result.isSuccess() ? null : result.getMessage());
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("operatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
