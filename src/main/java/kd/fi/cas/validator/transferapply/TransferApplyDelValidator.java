/*
 * Blocks deleting a transfer application unless its billstatus equals the SAVE value, and also
 * rejects any application whose invalidflag is set.
 */
package kd.fi.cas.validator.transferapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * @description: 转账申请单删除校验器
 */
public class TransferApplyDelValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject transferApply = dataEntity.getDataEntity();
            String status = transferApply.getString("billstatus");
            // The two checks are independent, so a voided application that is not in the SAVE
            // status gets both errors.
            if (!BillStatusEnum.SAVE.getValue().equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存的才允许删除。", "TransferApplyDelValidator_0", "fi-cas-opplugin"));
            }
            boolean invalidFlag = transferApply.getBoolean("invalidflag");
            if (invalidFlag){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已经作废，不支持进行业务处理。", "TransferApplyInvalidValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
