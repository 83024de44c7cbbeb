/*
 * Adds a localized error for each entity in the batch whose ispreset flag is true, so preset data
 * cannot be disabled or deleted.
 */
package kd.fi.cas.validator.base;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PresetDataValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity data : dataEntities) {

            // Entities without the flag pass with no message, and no other field is checked.
            if (data.getDataEntity().getBoolean("ispreset")) {
                this.addErrorMessage(data, ResManager.loadKDString("系统预置的数据不允许禁用或删除。", "PresetDataValidator_0", "fi-cas-opplugin", new Object[0]));
            }

        }
    }
}
