/*
 * Defaults the bill's quotation field to 0 when it is empty, and rejects any value other than 0 or
 * 1.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.StringUtils;

/**
 * 单据报价方式（quotation）校验：为空时取直接标价（0），只能是直接标价（0）或间接标价（1）
 */
public class QuotationOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String quotation = info.getString("quotation");
            if (StringUtils.isEmpty(quotation)) {
                // Writing the default changes the bill data itself, not only the outcome of the
                // check.
                info.set("quotation", "0");
            } else if (!"0".equals(quotation) && !"1".equals(quotation)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("报价方式只能是直接标价或间接标价。", "QuotationOpValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
