/*
 * Supports write-back to source bills when a refund or re-ticket, or its cancel, touches entrusted
 * payment bills and agent pay bills. getEntrustSourceBills maps the id of each entrust-pushed bill
 * to its loaded source bill of the same entity. agentWriteBack queues one realtime write-back task
 * for each bill that has a source bill type, limited to the entries refunded under the given
 * revId.
 */
package kd.fi.cas.opplugin.refund;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.ar.ArWriteBackHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 退款退票（及取消）时委托付款源单及代发单源单的回写
 */
public class RefundWriteBackHelper {

    /** 委托付款（代发）生成的目标单据id -> 其委托源单 */
    public static Map<Long, DynamicObject> getEntrustSourceBills(DynamicObject[] bills) {
        Map<Long, DynamicObject> result = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            String entity = bill.getDataEntityType().getName();
            // cas_paybill bills are tested with PaymentServiceHelper; bills of any other entity
            // are tested with AgentPayBillHelper.
            boolean entrust = "cas_paybill".equals(entity) ? PaymentServiceHelper.isEntrustTargetPayBill(bill) : AgentPayBillHelper.isEntrustPush(bill);
            // The source bill is loaded from the bill's own entity, and only when it exists, so a
            // source that is gone is left out of the map.
            if (entrust && QueryServiceHelper.exists(entity, bill.getLong("sourcebillid"))) {
                result.put(bill.getLong("id"), BusinessDataServiceHelper.loadSingle(bill.getLong("sourcebillid"), entity));
            }
        }
        return result;
    }

    /** 代发单按本收款单退款的分录回写（或校验）源单，失败时抛出异常 */
    public static void agentWriteBack(Long revId, WriteBackOperateEnum operate, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String sourceBillType = bill.getString("sourcebilltype");
            if (CasHelper.isEmpty(sourceBillType)) {
                continue;
            }
            // The entry keys come from refundAmtOfRev for this revId; the amounts are discarded
            // and only the key set is passed on as entryPks.
            List<Object> entryPks = new ArrayList<>(ArWriteBackHelper.refundAmtOfRev(bill, revId).keySet());
            Map<String, Object> param = new HashMap<>(2);
            param.put("entryPks", entryPks);
            // Exceptions from WriteBackTaskHelper are not caught here and propagate to the caller.
            WriteBackTaskHelper.addRealtimeTask(bill, sourceBillType, operate, AgentWriteBackConsumer.class, param);
        }
    }
}
