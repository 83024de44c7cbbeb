/*
 * Writes payment and refund results of agent-payment details back to the matching cas source
 * detail rows. Rows are paired via linkedRows on sourceentryid, and the source is saved only when
 * at least one pair exists and the operation is handled.
 */
package kd.fi.cas.business.writeback;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 代发单回写：源单为代发单（委托代发）时，把明细的支付、退款退票结果写回源单对应明细
 */
public class AgentWriteBackConsumer extends AbstractWriteBackConsumer {

    @Override
    @SuppressWarnings("unchecked")
    protected boolean writeSource(DynamicObject bill, DynamicObject source, WriteBackOperateEnum operate, Map<String, Object> param) {
        Map<DynamicObject, DynamicObject> rows = linkedRows(bill, source, "sourceentryid", param);
        // Optional field-to-value map. It is applied after the standard refund fields, so its keys
        // can overwrite e_issuccess, e_isrefund, e_refundamt or e_refunddes.
        Map<String, Object> refundInfo = (Map<String, Object>) param.get("refundAInfoMap");
        for (Map.Entry<DynamicObject, DynamicObject> entry : rows.entrySet()) {
            DynamicObject row = entry.getKey();
            DynamicObject sourceRow = entry.getValue();
            switch (operate) {
                case PAY:
                    sourceRow.set("e_issuccess", true);
                    sourceRow.set("e_paytime", row.get("e_paytime"));
                    break;
                case CANCELPAY:
                    sourceRow.set("e_issuccess", false);
                    sourceRow.set("e_paytime", null);
                    break;
                case REFUND:
                case RENOTE:
                    // 退款退票：源单明细置为未成功、已退款
                    sourceRow.set("e_issuccess", false);
                    sourceRow.set("e_isrefund", true);
                    // The refunded amount is the full e_amount of the bill's detail row, so no
                    // partial refund is written.
                    sourceRow.set("e_refundamt", row.getBigDecimal("e_amount"));
                    sourceRow.set("e_refunddes", row.get("e_refunddes"));
                    if (refundInfo != null) {
                        refundInfo.forEach(sourceRow::set);
                    }
                    break;
                // Any other operation writes nothing and returns false, so the base class skips
                // the save.
                default:
                    return false;
            }
        }
        // False when no detail rows were linked, so an unmatched bill causes no save.
        return !rows.isEmpty();
    }
}
