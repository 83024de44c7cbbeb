/*
 * Operation plugin that runs inside the operation transaction. For each payment apply bill it
 * moves the valid, not-yet-paying cas_payinfo rows to the scheduled status, refreshes the header
 * fields from those rows, and then saves all the bills in one call.
 */
package kd.fi.cas.opplugin.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.enums.PayStatusEnum;

/**
 * 确认排款：未拒付的未付款明细置为已排款
 */
public class PayApplyComfirmScheOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            for (DynamicObject payInfo : bill.getDynamicObjectCollection("cas_payinfo")) {
                // Rows flagged entry_invalid, and rows in any other pay status, are left
                // unchanged.
                if (!payInfo.getBoolean("entry_invalid") && PayStatusEnum.NOTPAYING.getValue().equals(payInfo.getString("entry_paystatus"))) {
                    payInfo.set("entry_paystatus", PayStatusEnum.PAYSCHEFUND.getValue());
                }
            }
            // The header update runs after the row loop so that it sees the new statuses.
            PayApplyBillHelper.updateHeaderInfo(bill.getDynamicObjectCollection("cas_payinfo"), bill);
        }
        SaveServiceHelper.save(bills);
    }
}
