/*
 * Allows cancelling the urgent-payment flag only on pay bills whose status is outside a fixed set
 * of blocked statuses and whose urgent flag is set; any bill that fails either condition gets one
 * error.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * description: 取消加急校验
 *
 */
public class CancelUrgentPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        //不允许取消加急的单据状态
        Set<String> statusList = Stream.of(BillStatusEnum.PAY.getValue(), BillStatusEnum.BEING.getValue(), BillStatusEnum.DRAFTING.getValue(), BillStatusEnum.RENOTE.getValue(), BillStatusEnum.REFUND.getValue(),BillStatusEnum.CHARGEBANK.getValue(),BillStatusEnum.DEAD.getValue()).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject payBill = dataEntity.getDataEntity();
            // Either condition alone triggers the error: a bill with urgentflag true but status
            // PAY is rejected, and so is a bill in an allowed status with urgentflag false.
            if(statusList.contains(payBill.get("billstatus")) || Boolean.FALSE.equals(payBill.getBoolean("urgentflag"))){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有单据状态为暂存/已提交/已审核的 且 加急支付标识为是 支持取消加急。", "CancelUrgentPayValidator_0", "fi-cas-opplugin" ));
            }
        }
    }
}
