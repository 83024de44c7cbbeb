/*
 * Blocks submission of a balance adjustment whose adjusted journal balance differs from its
 * adjusted statement balance, adding a localized message for each bill that is out of balance.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BalanceAdjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.dataEntities;
        for (ExtendedDataEntity entity : entities) {
            DynamicObject info = entity.getDataEntity();
            BigDecimal adjustJournalAmt = info.getBigDecimal("adjustjournalamt");
            BigDecimal adjustStatementAmt = info.getBigDecimal("adjuststatementamt");
            // compareTo ignores scale, so 500.00 and 500 count as balanced.
            if (adjustJournalAmt.compareTo(adjustStatementAmt) != 0) {
                this.addMessage(entity, ResManager.loadKDString("调整后余额不平，不能提交。", "BalanceAdjustValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
