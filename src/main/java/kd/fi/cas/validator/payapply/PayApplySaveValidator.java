/*
 * Blocks saving a payment application that is voided or has no paying org.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款申请单保存校验：作废单据不允许保存，付款组织必录
 */
public class PayApplySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payApply = dataEntity.getDataEntity();
            // The void check comes first, so a voided bill without a paying org gets only the void
            // message.
            if (payApply.getBoolean("invalidflag")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单已经作废，不支持进行业务处理。", "PayApplySaveValidator_0", "fi-cas-opplugin", new Object[0]));
            } else if (payApply.getDynamicObject("payorg") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写付款组织。", "PayApplySaveValidator_1", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
