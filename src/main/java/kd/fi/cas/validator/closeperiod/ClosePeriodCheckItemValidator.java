/*
 * Runs the close-period check items for each bill and turns each item result into a validation
 * result. Nothing runs unless the operation option carries the closeCacheKey variable. For each
 * bill, its org and period ids and the operation id from the option go to
 * ClosePeriodHelper.closeCheck. Every returned item wrapper is then recorded against that bill.
 */
package kd.fi.cas.validator.closeperiod;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.validator.AbstractClosePeriodValidator;
import kd.fi.cas.business.helper.ClosePeriodHelper;

public class ClosePeriodCheckItemValidator extends AbstractClosePeriodValidator {

    @Override
    public void doValidate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        boolean isClosePeriod = getOption().containsVariable("closeCacheKey");
        if(!isClosePeriod){
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long orgId = data.getLong("org.id");
            CheckExecutionResult checkExecutionResult = ClosePeriodHelper.closeCheck(orgId, data.getLong("period.id"), ClosePeriodOption.getOperationId(getOption()));
            // A null result records nothing for that bill.
            if (checkExecutionResult != null) {
                for (CheckExecutionResult.CheckResultWrapper checkResultWrapper : checkExecutionResult.getItemCheckResultList()) {
                    addCheckResultWrapper(dataEntity, orgId, 0L, checkResultWrapper);
                }
            }
        }

    }



}
