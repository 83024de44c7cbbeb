/*
 * For exchange bills that have a source bill type, runs the write-back check with
 * PaymentSaveOrSubmitWriteBackConsumer for the operation fixed at construction. A KDBizException
 * becomes the bill's error.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * 兑换单回写校验：有来源单据的兑换单向源单校验本次操作
 */
public class ExchangeBillWriteBackValidator extends AbstractValidator {
    private final WriteBackOperateEnum operate;

    public ExchangeBillWriteBackValidator(WriteBackOperateEnum operate) {
        this.operate = operate;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Bills without a source bill type have no source to check against and are skipped.
            if (CasHelper.isEmpty(bill.getString("sourcebilltype"))) {
                continue;
            }
            try {
                WriteBackValidateHelper.writeBackValidate(bill, operate, PaymentSaveOrSubmitWriteBackConsumer.class);
            } catch (KDBizException e) {
                addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
