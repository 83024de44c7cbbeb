/*
 * Normalises and checks three quotation fields on payment or agent bills. An empty field is set to
 * 0, and any value other than 0 or 1 is an error.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.StringUtils;

/**
 * 付款单（代发单）报价方式校验：为空时取直接标价（0），只能是直接标价（0）或间接标价（1）
 */
public class QuotationOpPayOrAgentValidator extends AbstractValidator {
    /**
     * The fields are handled in this order, which matters because the loop stops at the first bad
     * one.
     */
    private static final String[] FIELDS = {"payquotation", "dppayquotation", "agreedquotation"};

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            for (String field : FIELDS) {
                String quotation = info.getString(field);
                if (StringUtils.isEmpty(quotation)) {
                    // The default is written into the bill's own data, not just assumed for the
                    // check.
                    info.set(field, "0");
                } else if (!"0".equals(quotation) && !"1".equals(quotation)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("报价方式只能是直接标价或间接标价。", "QuotationOpPayOrAgentValidator_0", "fi-cas-opplugin", new Object[0]));
                    // One error per bill is enough. If payquotation is 2, dppayquotation and
                    // agreedquotation are neither checked nor defaulted.
                    break;
                }
            }
        }
    }
}
