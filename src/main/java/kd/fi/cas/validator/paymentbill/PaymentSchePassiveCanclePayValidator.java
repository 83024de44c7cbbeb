/*
 * Rejects a withdrawal when any downstream payment bill in the batch is not in the saved (staged)
 * state, adding one error for each such bill. A bill with an empty status also fails, because the
 * enum value is compared against it.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 下游付款单状态未处于暂存状态，不允许撤回暂存状态
 */
public class PaymentSchePassiveCanclePayValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            String billstatus = payBill.getString("billstatus");
            if(!BillStatusEnum.SAVE.getValue().equals(billstatus)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("下游付款单存在非暂存状态，不允许撤回。",
                        "PaymentSchePassiveCanclePayValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
