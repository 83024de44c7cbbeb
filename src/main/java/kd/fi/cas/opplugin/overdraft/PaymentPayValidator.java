/*
 * Validator that checks each bill's actual pay amount and its payer bank account, and records at
 * most one error per bill.
 */
package kd.fi.cas.opplugin.overdraft;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.AccountBankHelper;

/**
 * 付款校验：实付金额大于0，付款账户未销户
 */
public class PaymentPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject acct = info.getDynamicObject("payeracctbank");
            // A zero or negative actpayamt fails first, and the closed-account check runs only
            // when the amount is positive, so a bill never gets both messages.
            if (info.getBigDecimal("actpayamt").compareTo(BigDecimal.ZERO) <= 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("实付金额必须大于0。", "PaymentPayValidator_0", "fi-cas-opplugin", new Object[0]));
            } else if (acct != null && AccountBankHelper.isClosed(acct.getLong("id"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。", "PaymentErrorCode_47",
                        "fi-cas-business", new Object[0]), acct.getString("number")));
            }
        }
    }
}
