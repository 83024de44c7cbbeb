/*
 * Rejects saving any bill whose bill number is empty, as judged by CasHelper.isEmpty.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.CasHelper;

/**
 * 单据编号为空校验
 */
public class BillNoSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Each bill is judged on its own loaded data, and no query is made.
            if (CasHelper.isEmpty(dataEntity.getDataEntity().getString("billno"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据编号不能为空。", "BillNoSaveValidator_0", "fi-cas-business", new Object[0]));
            }
        }
    }
}
