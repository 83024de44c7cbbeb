/*
 * Cancels the entrust on agent payment bills. For each selected bill, it finds downstream
 * cas_agentpaybill bills through BOTP links and keeps those still in saved status. It deletes all
 * of them in one delegdelte operation and then removes each source-to-target link. A thrown error
 * or a failed result aborts with a business exception before any link is removed. Finally,
 * entrustamt is zeroed on every selected bill and saved, whether or not any downstream bill
 * existed.
 */
package kd.fi.cas.opplugin.entrust;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.validator.entrust.PaymentOrAgentCancelEntrustValidator;

/**
 * description: 代发付款单取消委托
 */
public class AgentCancelEntrustOp extends AbstractEntrustOp {

	private static final Log logger = LogFactory.getLog(AgentCancelEntrustOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("delegorg");
		fieldKeys.add("billno");
		fieldKeys.add("entrustamt");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PaymentOrAgentCancelEntrustValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] agentBills = e.getDataEntities();
		// The cast assumes Long primary keys. The map below is sized so that n entries fit under
		// the default 0.75 load factor; for example, 3 sources gives (int)(4 + 1) = 5.
		Long[] sourceIds = Arrays.stream(agentBills).map(ag -> (Long)ag.getPkValue()).toArray(Long[]::new);
		// 下游id 与原始单据对应
		Map<Long, Set<Long>> delTargetIdMap =
				new HashMap<>((int)(sourceIds.length / 0.75 + 1));
		// Runs one exists query per downstream bill, so only targets still in saved status qualify
		// for deletion.
		for (Long sourceId : sourceIds) {
			Set<Long> targetIdSet = CasBotpHelper.getDestBillBySrcBill("cas_agentpaybill", sourceId, "cas_agentpaybill");
			Set<Long> delTargetIds = targetIdSet.stream().filter(targetId -> {
				QFilter[] filters = new QFilter("id", "=", targetId)
						.and("billstatus", "=", BillStatusEnum.SAVE.getValue()).toArray();
				return QueryServiceHelper.exists("cas_agentpaybill", filters);
			}).collect(Collectors.toSet());
			// Only sources that have deletable downstream bills are added to the map.
			if (CollectionUtils.isNotEmpty(delTargetIds)) {
				delTargetIdMap.put(sourceId, delTargetIds);
			}
		}
		if (!delTargetIdMap.isEmpty()) {
			// All targets are flattened into a single batch so that one delegdelte call covers the
			// whole selection.
			Long[] delTargetIds = delTargetIdMap.values().stream().flatMap(Collection::stream).toArray(Long[]::new);
			OperationResult result;
			// A thrown exception is logged and rethrown as a KDBizException carrying the original
			// message.
			try {
				result = OperateServiceHelper.execOperate("delegdelte", "cas_agentpaybill", delTargetIds, OperateOption.create());
			} catch (Exception ex) {
				logger.error("agentpaybill cancel entrust delegdelte error", ex);
				String fmtMsg = ResManager.loadKDString("下游单据: %s", "PaymentCancelEntrustOp_1",
						"fi-cas-opplugin", new Object[0]);
				throw new KDBizException(String.format(fmtMsg, ex.getMessage()));
			}
			// A result that reports failure also aborts, using the messages collected by
			// CasHelper.getFailResultMsg.
			if (!result.isSuccess()) {
				String fmtMsg = ResManager.loadKDString("下游单据: %s", "PaymentCancelEntrustOp_1",
						"fi-cas-opplugin", new Object[0]);
				throw new KDBizException(String.format(fmtMsg, CasHelper.getFailResultMsg(result)));
			}
			// Links are removed per source-and-target pair, only after the deletion succeeded.
			for (Map.Entry<Long, Set<Long>> sourceTargetIdEntry : delTargetIdMap.entrySet()) {
				Long[] sourceIdArr = new Long[] {sourceTargetIdEntry.getKey()};
				for (Long targetId : sourceTargetIdEntry.getValue()) {
					CasBotpHelper.deleteRation("cas_agentpaybill", sourceIdArr, targetId);
				}
			}
		}
		// 清空委托金额
		for (DynamicObject agentBill : agentBills) {
			// The zero amount is set in memory and persisted by the SaveServiceHelper.update call
			// below.
			agentBill.set("entrustamt", BigDecimal.ZERO);
		}
		SaveServiceHelper.update(agentBills);
	}
}
