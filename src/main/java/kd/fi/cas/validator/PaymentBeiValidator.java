/*
 * Rejects bank-enterprise submission of any bill whose payment channel is not bei, compared
 * without regard to case.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 提交银企校验：支付渠道须为银企互联
 */
public class PaymentBeiValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // A null channel also fails, because equalsIgnoreCase is called on the literal.
            if (!"bei".equalsIgnoreCase(dataEntity.getDataEntity().getString("paymentchannel"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道不是银企互联，不能提交银企。", "PaymentBeiValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
