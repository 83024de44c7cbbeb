/*
 * After the operation's transaction, sets matchflag to the NONEED value on every bill in the
 * operation and saves all of them in one save call.
 */
package kd.fi.cas.opplugin.payment;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;

/**
 * 付款单操作后更新对账标志为无需匹配
 */
public class PaymentValidUpdateMatchFlagOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // matchflag must be loaded so the value set later is part of what gets saved.
        fieldKeys.add("matchflag");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] payBills = e.getDataEntities();
        Arrays.stream(payBills).forEach(m ->{
            m.set("matchflag", AutoMatchFlagEnum.NONEED.getValue());
        });
        // Saves separately because this runs after the operation's own transaction, so the
        // operation does not persist this change itself.
        SaveServiceHelper.save(payBills);
    }
}
