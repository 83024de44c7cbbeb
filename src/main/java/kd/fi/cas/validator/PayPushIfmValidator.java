/*
 * Allows pushing only paid payment bills that carry an inner account, and reports at most one
 * error per bill.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款单推送流单校验：已付款且有内部账户的付款单才能推送
 */
public class PayPushIfmValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Status is checked first. An unpaid bill gets only the status error, even when its
            // inner account is also empty.
            if (!BillStatusEnum.PAY.getValue().equals(info.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有已付款的付款单允许推送流单。", "PayPushIfmValidator_0", "fi-cas-opplugin", new Object[0]));
            } else if (info.getDynamicObject("inneraccount") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款单没有内部账户，不能推送流单。", "PayPushIfmValidator_1", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
