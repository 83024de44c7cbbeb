/*
 * Save operation for payment bill types: loads the biztype and default fields into the bills and
 * registers PaymentBillTypeSaveValidator, which the platform runs before the save.
 */
package kd.fi.cas.opplugin.paymentbilltype;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.validator.paymentbilltype.PaymentBillTypeSaveValidator;

/**
 * 付款单类型保存验证操作插件
 */
public class PaymentBillTypeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds biztype and default to the loaded properties, so they are present on the bills when
        // validation runs.
        List<String> keyList = e.getFieldKeys();
        keyList.add("biztype");
        keyList.add("default");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PaymentBillTypeSaveValidator());
    }
}
