/*
 * Returns an IRecBillOpLog lambda that captures opType. When invoked with receipt bills, it builds
 * one cas_recoplog per bill with its id, number, status, the op type, the current user and one
 * shared time, then saves them all in one call.
 */
package kd.fi.cas.business.service.oplog;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;

/**
 * 操作日志工厂：收款单的收款（recOp）、取消收款（cancelRecOp）每张单据记一条日志
 */
public class OpLogFactory {
    private static final String LOG_ENTITY = "cas_recoplog";

    public IRecBillOpLog getRecBillOpLogImpl(String opType) {
        return recBills -> {
            DynamicObject[] logs = new DynamicObject[recBills.length];
            // One timestamp is shared by every log in the batch.
            Date now = new Date();
            for (int i = 0; i < recBills.length; i++) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
                log.set("billid", recBills[i].getLong("id"));
                log.set("billno", recBills[i].getString("billno"));
                // Records the bill status as held in memory at the moment of logging.
                log.set("billstatus", recBills[i].getString("billstatus"));
                log.set("optype", opType);
                log.set("operator", RequestContext.get().getCurrUserId());
                log.set("optime", now);
                logs[i] = log;
            }
            // An empty input saves an empty array.
            SaveServiceHelper.save(logs);
        };
    }
}
