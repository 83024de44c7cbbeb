/*
 * Blocks deletion of receiving bills in two cases. One case is a bill whose isdelete flag is set.
 * The other is a bill whose source is a payment bill (cas_paybill) that has both a payment type
 * and an inner account, where that type's biztype equals the FUNDS_UP value. Each bill is checked
 * on its own, and the source payment bill is loaded only for bills whose source type is
 * cas_paybill.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 收款单删除操作校验
 */
public class ReceivingBillDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity billData : this.dataEntities) {
            DynamicObject receivingbill = billData.getDataEntity();
            // A set isdelete flag marks a change bill pushed down by a claim. The flagged bill
            // gets a message through addMessage, while the source check below reports through
            // addErrorMessage.
            boolean isDelete = receivingbill.getBoolean("isdelete");
            if (isDelete) {
                addMessage(billData, ResManager.loadKDString("认领下推的收款变更单不允许删除操作。", "ReceivingBillDeleteValidator_0",
                        "fi-cas-opplugin", new Object[0]));
            }


            String sourceBillType = receivingbill.getString("sourcebilltype");
            Long sourceBillId = receivingbill.getLong("sourcebillid");
            //上游来源为付款单，且付款单有内部账户、付款类型=资金上划时，不允许操作
            if ("cas_paybill".equals(sourceBillType)) {
                // This is one database load per bill, keyed by the stored source id and using the
                // source type as the entity name.
                DynamicObject pay = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillType);
                if (EmptyUtil.isNoEmpty(pay)) {
                    DynamicObject payType = pay.getDynamicObject("paymenttype");
                    DynamicObject innerAcc = pay.getDynamicObject("inneraccount");
                    // All three conditions must hold. A payment bill with no payment type or no
                    // inner account never blocks deletion.
                    if (EmptyUtil.isNoEmpty(payType) && EmptyUtil.isNoEmpty(innerAcc) && payType.getString("biztype").equals(PayAndRecBizTypeEnum.FUNDS_UP.getValue())) {
                        this.addErrorMessage(billData, ResManager.loadKDString("来源是付款单并且收款单直接上游单据付款单付款类型=资金上划时，控制不允许取消收款。", "RecBillCancelRecValidator_4", "fi-cas-opplugin", new Object[0]));
                    }
                }
            }

        }

    }

}
