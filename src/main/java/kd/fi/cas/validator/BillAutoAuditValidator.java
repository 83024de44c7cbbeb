/*
 * Blocks automatic audit of any bill whose status is not submitted, and names the bill number in
 * the error.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 智能执行方案自动审核校验：只有已提交的单据才能自动审核
 */
public class BillAutoAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A null status fails as well, because equals is called on the enum value and not on
            // the field.
            if (!BillStatusEnum.SUBMIT.getValue().equals(dataEntity.getDataEntity().getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%s不是已提交状态，不能自动审核。", "BillAutoAuditValidator_0",
                        "fi-cas-opplugin", new Object[0]), dataEntity.getDataEntity().getString("billno")));
            }
        }
    }
}
