/*
 * Allows a save only as a migration of historical integration data. The operation variable
 * integrate_save must parse as true, and each bill must have ishistory set.
 */
package kd.fi.cas.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

public class PaymentIntegrateSaveValidator extends AbstractValidator {

    private static final String INTEGRATE_SAVE = "integrate_save";

    @Override
    public void validate() {

        if(EmptyUtil.isEmpty(dataEntities)) return;
        Map<String, String> variables = this.getOption().getVariables();
        // A missing variable defaults to "false". Boolean.parseBoolean accepts "true" in any
        // letter case, and any other text counts as false.
        boolean integrateSave = Boolean.parseBoolean(variables.getOrDefault(INTEGRATE_SAVE, "false"));
        if(!integrateSave){

            // Without the variable, every bill fails, and ishistory is not looked at.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，请设置“历史数据迁移保存”的操作参数“integrate_save”为“true”。", "PaymentIntegrateSaveValidator_1", "fi-cas-opplugin", new Object[0]));
            }
            return ;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entry = dataEntity.getDataEntity();
            boolean ishistory = entry.getBoolean("ishistory");
            if(!ishistory){

                this.addErrorMessage(dataEntity, ResManager.loadKDString("非集成历史数据，不允许保存。", "PaymentIntegrateSaveValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
