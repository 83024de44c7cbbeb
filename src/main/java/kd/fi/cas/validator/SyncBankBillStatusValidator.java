/*
 * Lets a bill sync its bank status only when it is in the BEING status, has been committed to the
 * bank (iscommitbe), and its payer account is not one that PayBillCrossHelper.isIfmBankAcc
 * identifies.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.PayBillCrossHelper;

/**
 * 同步银行单据状态校验器
 */
public class SyncBankBillStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
    	 for (ExtendedDataEntity dataEntity : this.dataEntities) {
    		DynamicObject info = dataEntity.getDataEntity();
    		String billStatus = info.getString("billstatus");
    		boolean isCommieBe = info.getBoolean("iscommitbe");
    		DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
    		// Any one failing condition adds the single error. For example, a BEING, committed
    		// bill still fails if its payer account is an IFM account.
    		if (!BillStatusEnum.BEING.getValue().equals(billStatus) 
    				|| PayBillCrossHelper.isIfmBankAcc(payerAcctBank)
    				|| !isCommieBe) {
    			addErrorMessage(dataEntity, ResManager.loadKDString("只有付款处理中且提交银企的非内部结算的单据才能同步银行单据状态。", "SyncBankBillStatusValidator_1", "fi-cas-opplugin", new Object[0]));
			}
    	 }
    }
}
