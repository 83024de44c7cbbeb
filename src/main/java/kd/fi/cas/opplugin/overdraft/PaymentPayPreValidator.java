/*
 * Validator that adds an error to each bill whose billstatus is neither the audited value nor the
 * drafting value of BillStatusEnum; a null status also fails, because equals is called on the enum
 * values.
 */
package kd.fi.cas.opplugin.overdraft;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款前状态校验：已审核（或出票中）的付款单才能付款
 */
public class PaymentPayPreValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String status = dataEntity.getDataEntity().getString("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(status) && !BillStatusEnum.DRAFTING.getValue().equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有已审核状态的付款单允许付款。", "PaymentPayPreValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
