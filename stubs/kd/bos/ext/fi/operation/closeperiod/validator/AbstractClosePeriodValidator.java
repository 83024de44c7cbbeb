// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.ext.fi.operation.closeperiod.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;

/**
 * A close-period validator: runs from the registry like any validator (validate calls doValidate). A failed
 * check item becomes an error of its bill, "title：message".
 */
public abstract class AbstractClosePeriodValidator extends AbstractValidator {
    public abstract void doValidate();

    @Override
    public void validate() {
        doValidate();
    }

    public void addCheckItemResult(ExtendedDataEntity data, long orgId, long bookId, CloseCheckItemResult result) {
        if (!result.isSuccess()) {
            addErrorMessage(data, result.getTitle() + "：" + result.getMessage());
        }
    }

    public void addCheckResultWrapper(ExtendedDataEntity data, long orgId, long bookId, CheckExecutionResult.CheckResultWrapper wrapper) {
        if (!wrapper.isPass()) {
            addErrorMessage(data, wrapper.getItemName() + "：" + wrapper.getMessage());
        }
    }
}
