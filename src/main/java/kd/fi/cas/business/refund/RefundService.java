/*
 * Records the refund transaction detail id on a pay bill, or on entries of an agent pay bill, by
 * loading the bill, setting the field and saving it. Bills that do not exist are ignored.
 */
package kd.fi.cas.business.refund;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 退款退票服务
 */
public class RefundService {

    /**
     * 自动退票后在付款单（或代发单的退票分录）上记下退款的交易明细id
     */
    public static void updateRefundDetailId(String billType, long billId, long transDetailId, Set<Long> agentEntryIds) {
        if (!QueryServiceHelper.exists(billType, billId)) {
            return;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billType);
        if ("cas_agentpaybill".equals(billType)) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                // A null set marks every entry. An empty set marks none, but the bill is still
                // saved.
                if (agentEntryIds == null || agentEntryIds.contains(entry.getLong("id"))) {
                    entry.set("e_refunddetailid", transDetailId);
                }
            }
        } else {
            bill.set("refunddetailid", transDetailId);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
