/*
 * Operation plugin for the charge-back of a payment bill. It adds billstatus to the loaded fields
 * and registers two validators: the shared pay-schedule validator and an inline one. The inline
 * validator rejects bills that are not flagged as waiting for scheduling when the tmc/psd
 * pay-schedule service reports them as schedule-generated, and directs the user to the schedule
 * charge-back or the task pool recall.
 */
package kd.fi.cas.opplugin.payment;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.validator.paymentbill.PaymentPayScheCommonValidator;

public class PaymentPayScheChargeBackOp extends AbstractOperationServicePlugIn {


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billstatus");
	}

	/**
	 * 添加校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs args){
		super.onAddValidators(args);
		args.addValidator(new PaymentPayScheCommonValidator());
		// 增加付款单是否由排程直接生成校验
		args.addValidator(new AbstractValidator() {
			@Override
			public Set<String> preparePropertys() {
				Set<String> selectors = super.preparePropertys();
				selectors.add("iswaitsche");
				return selectors;
			}
			@Override
			public void validate() {
				try {
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject payBill = dataEntity.getDataEntity();
						// 是否排程生成的单据校验
						boolean isWaitSche = payBill.getBoolean("iswaitsche");
						// Bills flagged iswaitsche skip the remote check, so only unflagged bills
						// cost one service call each, keyed by the bill id.
						if (!isWaitSche){
							Boolean isSchePay = (Boolean) DispatchServiceHelper.invokeBizService("tmc", "psd","tmcPayScheService", "isSchePayBill", new Object[]{payBill.getLong("id")});
							if (isSchePay){
								//排程生成的付款单请通过“排程单退单”处理，或可在排程付款任务池操作撤回。
								this.addErrorMessage(dataEntity,ResManager.loadKDString("排程生成的付款单请通过“排程单退单”处理，或可在排程付款任务池操作撤回。", "PaymentPayScheChargeBackOp_0", "fi-cas-opplugin", new Object[0]));
							}
						}
					}
				}catch (Exception e){
					// Any failure inside the loop, including one from the remote call, ends the
					// whole validation as a KDBizException that carries only the original message.
					throw new KDBizException(e.getMessage());
				}
			}
		});
	}
}
