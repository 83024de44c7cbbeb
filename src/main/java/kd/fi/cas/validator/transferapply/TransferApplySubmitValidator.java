/*
 * Runs on submit. A voided document is rejected outright. For a document marked as
 * different-currency, it requires an exchange rate and distinct pay and payee currencies.
 */
package kd.fi.cas.validator.transferapply;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 调拨单提交校验
 */
public class TransferApplySubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getBoolean("invalidflag")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已经作废，不支持进行业务处理。",
                        "TransferApplyInvalidValidator_0", "fi-cas-opplugin"));
                // A voided document gets only this message, and the currency checks are skipped.
                continue;
            }

            if (bill.getBoolean("isdiffcur")) {
                // Only a missing rate is rejected. A rate of zero passes this check.
                BigDecimal rate = bill.getBigDecimal("exchangerate");
                if (rate == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请手工录入汇率。",
                            "TransferApplySubmitValidator_1", "fi-cas-opplugin"));
                }
            }
            // Currencies are compared by primary key, and only when both are filled in.
            if (bill.getBoolean("isdiffcur") && bill.getDynamicObject("paycurrency") != null && bill.getDynamicObject("payeecurrency") != null) {
                if (Objects.equals(bill.getDynamicObject("paycurrency").getPkValue(), bill.getDynamicObject("payeecurrency").getPkValue())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("异币种付款时，付款币种和收款币种不能相同。",
                            "TransferApplySubmitValidator_0", "fi-cas-opplugin"));
                }
            }
        }
    }
}
