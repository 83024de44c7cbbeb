/*
 * Static helpers that change bills when a receipt is refunded or its note is returned. agentRefund
 * marks one entry of an agent pay bill and saves it unless the caller will.
 * resetPayAndFeeStatusForRefund changes a pay bill's status and loads its fee bill, leaving both
 * to the caller to save.
 */
package kd.fi.cas.business.refund;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收款单退款退票时改写代发单、付款单
 */
public class RefundOpHelper {

    /**
     * 代发单单条分录退款（退票）：记下退款金额、原因、收款单及退款类型
     *
     * @param recBillId   收款单id，为空时不记
     * @param operate     refund 或 renote
     * @param callerSaves true 时由调用方保存代发单
     * @return 该分录的源单分录id
     */
    public static Long agentRefund(DynamicObject agentBill, Long entryId, BigDecimal refundAmt, String description,
                                   Long recBillId, String operate, boolean callerSaves) {
        // Stays 0 when no entry has entryId. In that case the bill is still saved when callerSaves
        // is false.
        Long sourceEntryId = 0L;
        for (DynamicObject entry : agentBill.getDynamicObjectCollection("entry")) {
            // entryId must not be null. Only the first entry with that id is changed.
            if (entryId.equals(entry.getLong("id"))) {
                sourceEntryId = entry.getLong("sourceentryid");
                entry.set("e_isrefund", Boolean.TRUE);
                entry.set("e_refundamt", refundAmt);
                entry.set("e_refunddes", description);
                entry.set("refundtype", operate);
                if (recBillId != null) {
                    entry.set("refundbillid", recBillId);
                }
                break;
            }
        }
        // With callerSaves true nothing is persisted here, so the caller can save several bills
        // together.
        if (!callerSaves) {
            SaveServiceHelper.save(new DynamicObject[]{agentBill});
        }
        return sourceEntryId;
    }

    /**
     * 源单为费用单的付款单退款退票：付款单状态改为 status，费用单改为未结算；返回待保存的费用单，否则 null
     */
    public static DynamicObject resetPayAndFeeStatusForRefund(DynamicObject payBill, String status) {
        // Returns null and leaves payBill untouched when its source is not a fee bill or the fee
        // bill no longer exists.
        if (!"cfm_feebill".equals(payBill.getString("sourcebilltype")) || !QueryServiceHelper.exists("cfm_feebill", payBill.get("sourcebillid"))) {
            return null;
        }
        // payBill is changed only in memory here; the caller must save it along with the returned
        // fee bill.
        payBill.set("billstatus", status);
        DynamicObject feeBill = BusinessDataServiceHelper.loadSingle(payBill.get("sourcebillid"), "cfm_feebill");
        feeBill.set("issettle", Boolean.FALSE);
        return feeBill;
    }
}
