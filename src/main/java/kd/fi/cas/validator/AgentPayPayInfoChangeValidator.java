/*
 * Blocks changing payee information on an agent pay bill that AgentPayBillHelper.isMatched reports
 * as matched, adding an error for each such bill.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.errorcode.EBErrorCode;
import kd.fi.cas.helper.AgentPayBillHelper;

/**
 * @description: 代发单变更收款信息校验器类，当代发单被收付关联后，不允许变更收款信息操作
 */
public class AgentPayPayInfoChangeValidator extends AbstractValidator  {
    @Override
    public void validate() throws KDBizException {
        EBErrorCode ebErrorCode = new EBErrorCode();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // The same matched check as the delete validator, with a different message.
            boolean matched = AgentPayBillHelper.isMatched(info);
            if(matched){
                addErrorMessage(dataEntity, ebErrorCode.AGENCY_MATCHED_NOCHANGEINFO().getMessage());
            }
        }

    }
}
