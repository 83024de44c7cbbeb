/*
 * Refund and re-note consumer for payment-handling and agent-handling bills. initInvokeParams
 * builds the payables parameter from the bills and the related rows of this refund. writeSource
 * leaves cas sources unchanged beyond the base existence check.
 */
package kd.fi.cas.business.writeback.refund;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.ar.ArWriteBackHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;

/**
 * 付款处理单、代发处理单退款退票时回写源单
 */
public class RefundWriteBackConsumer extends AbstractWriteBackConsumer {

    /**
     * 回写参数：params 含 revId、releWithInfo、releBillList（本次退款的关联行）、bills（同一源单类型的单据）
     */
    @SuppressWarnings("unchecked")
    public RefundRenoteOrCancelParam initInvokeParams(Map<String, Object> params, String billType, String sourceBillType,
                                                      WriteBackOperateEnum operate) {
        // revId must be stored as a Long, or this cast throws.
        RefundRenoteOrCancelParam result = new RefundRenoteOrCancelParam((Long) params.get("revId"), billType, sourceBillType, operate.getValue());
        List<DynamicObject> reles = (List<DynamicObject>) params.get("releBillList");
        boolean releWithInfo = Boolean.TRUE.equals(params.get("releWithInfo"));
        // "bills" must hold a DynamicObject array; a List would fail the cast.
        for (DynamicObject bill : (DynamicObject[]) params.get("bills")) {
            // RefundHelper returns a pair whose value maps entry id to refund amount. payBillInfo
            // keeps only entries present in it.
            result.getRefundPayInfos().add(ArWriteBackHelper.payBillInfo(bill, RefundHelper.getRefundEntryAndAmt(bill, reles, releWithInfo).getValue()));
        }
        return result;
    }

    @Override
    protected boolean writeSource(DynamicObject bill, DynamicObject source, WriteBackOperateEnum operate, Map<String, Object> param) {
        // 出纳自己的源单只校验存在，不改写
        return false;
    }
}
