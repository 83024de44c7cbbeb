/*
 * Checks each receiving bill in the batch before audit and adds an error message per bill instead
 * of throwing, so one bill can collect both errors and the rest are still checked. A bill fails
 * when its billstatus differs from the submit value. It also fails when its payer id is zero and
 * its payer name is empty, unless its receiving type has ispartreceivable false.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 收款单审核校验器
 */
public class ReceivingBillAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ReceivErrorCode receivErrorCode = new ReceivErrorCode();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String billStatus = info.getString("billstatus");
            if (!billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
                String content = receivErrorCode.STATUS_CANNOT_AUDIT().getMessage();
                this.addMessage(dataEntity, content, ErrorLevel.Error);
            }

            /**
             * 校验付款人
             */
            long payee = info.getLong("payer");
            String payeename = info.getString("payername");
            DynamicObject type = info.getDynamicObject("receivingtype");
            // A bill with no receiving type still needs a payer. Only a loaded type whose
            // ispartreceivable is false skips the payer check.
            Boolean isPart = Boolean.TRUE;
            if (type != null) {
                isPart = type.getBoolean("ispartreceivable");
            }
            if (isPart && payee == 0L && StringUtils.isEmpty(payeename)) {
                this.addMessage(dataEntity, ResManager.loadKDString("付款人不能为空。", "ReceivingBillSaveValidator_4", "fi-cas-opplugin"), ErrorLevel.Error);
            }
        }
    }
}
