/*
 * Blocks the operation on bills that are already matched. During validation, each selected
 * entity's matchflag is read. An error is attached to the entity unless the flag equals the NONE
 * or NONEED value of AutoMatchFlagEnum. preparePropertys adds matchflag so that the field is
 * loaded before validate reads it.
 */
package kd.fi.cas.validator.freeze;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.AutoMatchFlagEnum;

/**
 * 单据已匹配时不允许操作的校验
 */
public class PaymentBillMatchValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("matchflag");
        return preparePropertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String matchFlag = info.getString("matchflag");
            if(!AutoMatchFlagEnum.NONE.getValue().equals(matchFlag)
                    && !AutoMatchFlagEnum.NONEED.getValue().equals(matchFlag)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据已匹配，不支持该操作。", "PaymentBillFreezeValidator_1", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
