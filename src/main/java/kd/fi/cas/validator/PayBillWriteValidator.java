/*
 * For payment bills with a source bill type, asks the source side whether the operation may go
 * ahead. Types listed as old-style go through WriteBackValidateHelper, which reports a refusal by
 * throwing. Other types go through WriteBackServiceImpl, which returns a message. The service is
 * given this validator's option for the run and has it cleared afterwards.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.util.StringUtils;

/**
 * 付款单回写源单校验：有源单的付款单，由源单校验本次操作
 */
public class PayBillWriteValidator extends AbstractValidator {
    private final WriteBackOperateEnum operate;

    public PayBillWriteValidator(WriteBackOperateEnum operate) {
        this.operate = operate;
    }

    @Override
    public void validate() {
        // Save validation uses the save/submit consumer. Every other operation uses the dispose
        // consumer.
        Class<? extends AbstractWriteBackConsumer> consumer = WriteBackOperateEnum.SAVEVALIDATE == operate
                ? PaymentSaveOrSubmitWriteBackConsumer.class : PaymentDisposeConsumer.class;
        WriteBackServiceImpl service = WriteBackServiceImpl.getInstance();
        // The option set on the instance from getInstance is reset to null in the finally block,
        // even if a check throws.
        service.setOption(getOption());
        try {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                String sourceBillType = bill.getString("sourcebilltype");
                if (StringUtils.isEmpty(sourceBillType)) {
                    continue;
                }
                String msg;
                try {
                    // Old-style source types signal failure only by exception, so msg is null when
                    // the call returns.
                    if (WriteBackValidateHelper.getOldValidateTypeBills().contains(sourceBillType)) {
                        WriteBackValidateHelper.writeBackValidate(bill, operate, consumer);
                        msg = null;
                    } else {
                        // The last argument is true unless
                        // WriteBackValidateHelper.isErValidateBill marks the source type.
                        msg = service.validate(bill, operate, consumer, sourceBillType, !WriteBackValidateHelper.isErValidateBill(sourceBillType));
                    }
                } catch (KDBizException e) {
                    msg = e.getMessage();
                }
                // A KDBizException from either path becomes the message. A null or empty message
                // means the bill passes.
                if (StringUtils.isNotEmpty(msg)) {
                    addErrorMessage(dataEntity, msg);
                }
            }
        } finally {
            service.setOption(null);
        }
    }
}
