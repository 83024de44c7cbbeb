/*
 * Allows audit only for payment bills in submitted status.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款单审核校验：只有已提交的付款单允许审核
 */
public class PaymentAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A null status, or any status other than submitted, fails, because equals is called
            // on the enum value.
            if (!BillStatusEnum.SUBMIT.getValue().equals(dataEntity.getDataEntity().getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有已提交状态的付款单允许审核。", "PaymentAuditValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
