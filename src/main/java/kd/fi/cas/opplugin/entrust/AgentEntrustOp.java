/*
 * Records the entrust on agent payment bills. Selected bills pass PaymentOrAgentEntrustValidator
 * first, and the lock handling comes from AbstractEntrustOp. After the transaction, each bill's
 * entrusted amount is set to its dpamt, the reason is cleared, and the bills are saved again.
 */
package kd.fi.cas.opplugin.entrust;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.validator.entrust.PaymentOrAgentEntrustValidator;

/**
 * 
 * description:代发付款单委托
 */
public class AgentEntrustOp extends AbstractEntrustOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// dpamt and reason must be loaded, because afterExecuteOperationTransaction copies and
		// clears them.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("delegorg");
		fieldKeys.add("hsourcebillid");
		fieldKeys.add("billstatus");
		fieldKeys.add("billno");
		fieldKeys.add("hsourcebillid");
		fieldKeys.add("applyorg");
		fieldKeys.add("entrustamt");
		fieldKeys.add("dpamt");
		fieldKeys.add("reason");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PaymentOrAgentEntrustValidator());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// These bills were already processed in the transaction, so the changes made here reach
		// the database only through the explicit update below.
		DynamicObject[] entities = e.getDataEntities();
		// 委托金额取代发金额，并清空原因
		for (DynamicObject entity : entities) {
			entity.set("entrustamt", entity.get("dpamt"));
			entity.set("reason", null);
		}
		SaveServiceHelper.update(entities);
	}
}
