/*
 * Allows urgent payment only for bills whose status is outside the seven listed here and whose
 * urgent flag is not already set. Every other bill gets the same single error message.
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

public class UrgentPayValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 单据状态校验
		Set<String> statusList = Stream.of(BillStatusEnum.PAY.getValue(),
				BillStatusEnum.BEING.getValue(),
				BillStatusEnum.DRAFTING.getValue(),
				BillStatusEnum.RENOTE.getValue(),
				BillStatusEnum.REFUND.getValue(),
				BillStatusEnum.CHARGEBANK.getValue(),
				BillStatusEnum.DEAD.getValue()).collect(Collectors.toSet());

		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject payBill = dataEntity.getDataEntity();
			// Either condition alone rejects the bill. A bill in an allowed status but already
			// marked urgent is refused, and so is a bill in a listed status with the flag off.
			if (statusList.contains(payBill.get("billstatus")) || Boolean.TRUE.equals(payBill.getBoolean("urgentflag"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("只有单据状态为暂存/已提交/已审核的 且 加急支付标识为否 支持加急付款。", "UrgentPayValidator_0", "fi-cas-opplugin"));
			}
		}
	}

}
