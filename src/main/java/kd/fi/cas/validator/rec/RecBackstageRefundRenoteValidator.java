/*
 * Validates the option variables of a backstage refund or renote request. It checks that billType
 * and billId are present, that billType is one of two pay bill types, that agent pay bills name
 * entry IDs, and that operateKey is refund or renote. The first three checks stop at their first
 * failure, so at most one message is added, always on the first data entity.
 */
package kd.fi.cas.validator.rec;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

public class RecBackstageRefundRenoteValidator extends AbstractValidator {

	/**
	 * These are the only bill types the request may name. Any other billType gets the
	 * unsupported-type message with that value formatted into it.
	 */
	private static final Set<String> BILL_TYPES = new HashSet<String>() {
		{
			add("cas_paybill");
			add("cas_agentpaybill");
		}
	};
	private static final Set<String> OP_TYPES = new HashSet<String>() {
		{
			add("refund");
			add("renote");
		}
	};

	@Override
	public void validate() {
		OperateOption option = getOption();
		Map<String, String> variables = option.getVariables();
		ExtendedDataEntity dataEntity = getDataEntities()[0];
		String billType = variables.get("billType");
		String billId = variables.get("billId");
		if (StringUtils.isAnyBlank(billType, billId)) {
			addErrorMessage(dataEntity,
					ResManager.loadKDString("单据类型或单据ID不能为空。", "RecBackstageRefundRenoteValidator_1", "fi-cas-opplugin"));
			return;
		}
		if (!BILL_TYPES.contains(billType)) {
			String msg = ResManager.loadKDString("暂不支持[%s]单据类型。", "RecBackstageRefundRenoteValidator_2", "fi-cas-opplugin");
			addErrorMessage(dataEntity, String.format(msg, billType));
			return;
		}
		String entryIdsStr = variables.get("entryIds");
		if ("cas_agentpaybill".equals(billType) && StringUtils.isBlank(entryIdsStr)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("代发单必须传分录ID。", "RecBackstageRefundRenoteValidator_3", "fi-cas-opplugin"));
			return;
		}
		String operateKey = variables.get("operateKey");
		// A missing operateKey arrives as null, which the set never contains, so it fails here as
		// well.
		if (!OP_TYPES.contains(operateKey)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("操作类型有误。", "RecBackstageRefundRenoteValidator_4", "fi-cas-opplugin"));
		}
	}
}
