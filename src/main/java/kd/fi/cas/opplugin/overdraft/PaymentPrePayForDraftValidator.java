/*
 * Validator that rejects any bill whose settlement type BaseDataHelper classifies as a draft while
 * its draftbill entry collection is empty.
 */
package kd.fi.cas.opplugin.overdraft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 付款前票据校验：结算方式为票据的付款单须选择票据
 */
public class PaymentPrePayForDraftValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Because of the short-circuit &&, the draftbill collection is read only when the
            // settlement type is a draft.
            if (BaseDataHelper.isSettleTypeDraft(info.getDynamicObject("settletype")) && info.getDynamicObjectCollection("draftbill").isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("结算方式为票据的付款单，请先选择票据。", "PaymentPrePayForDraftValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
