/*
 * Consumer for cancelling refunds or re-notes. It holds a receipt id with its pay bills and builds
 * the cancel parameter from each pay bill's refund records for that receipt. For cas sources it
 * only checks existence.
 */
package kd.fi.cas.business.writeback.refund;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.ar.ArWriteBackHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;

/**
 * 收款单取消退款退票时回写付款单的源单
 */
public class CancelRefundWriteBackConsumer extends AbstractWriteBackConsumer {
    private final Long revId;
    private final List<DynamicObject> payBills;

    /**
     * The only constructor takes arguments, so this class must be passed as an instance, as
     * batchAddWriteBackTask allows, not as a class.
     */
    public CancelRefundWriteBackConsumer(Long revId, List<DynamicObject> payBills) {
        this.revId = revId;
        this.payBills = payBills;
    }

    /** 回写参数：各付款单上本收款单的退款记录 */
    public RefundRenoteOrCancelParam initInvokeParams(String billType, String sourceBillType, WriteBackOperateEnum operate) {
        // One info per pay bill. A bill with no refund records for this receipt still adds an info
        // with no entries.
        RefundRenoteOrCancelParam result = new RefundRenoteOrCancelParam(revId, billType, sourceBillType, operate.getValue());
        for (DynamicObject bill : payBills) {
            result.getRefundPayInfos().add(ArWriteBackHelper.payBillInfo(bill, ArWriteBackHelper.refundAmtOfRev(bill, revId)));
        }
        return result;
    }

    @Override
    protected boolean writeSource(DynamicObject bill, DynamicObject source, WriteBackOperateEnum operate, Map<String, Object> param) {
        // 出纳自己的源单只校验存在，不改写
        return false;
    }
}
