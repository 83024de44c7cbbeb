/*
 * Validates a refund or renote of one receipt bill against the payment bills or agent-payment
 * bills linked to it, then runs write-back validation for them. The constructor supplies the
 * linked bills, the receipt bill and a map from linked bill id to its entrust source bill, and
 * validate reads the refund object from the first data entity. It sums the receipt entries'
 * receivable amounts into two totals, split by whether the receiving type is part-receivable. It
 * sums the refund amounts per linked entry the same way, split by payment type, and rejects the
 * operation when the pairs differ. Every failure is thrown as KDBizException instead of being
 * added as an error message.
 */
package kd.fi.cas.validator.refund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.ar.ArWriteBackHelper;
import kd.fi.cas.business.writeback.ar.bean.Result;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.refund.RefundWriteBackConsumer;
import kd.fi.cas.consts.RefundConstants;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;

public class RevBillRefundRenoteValidator extends AbstractValidator {

	private static final Log LOGGER = LogFactory.getLog(RevBillRefundRenoteValidator.class);
	private final DynamicObject[] bills;
	private final DynamicObject revBill;
	/**
	 * Keyed by linked bill primary key; bills with no entry here have no entrust source and get no
	 * copied rows in getFinalReleList.
	 */
	private Map<Long, DynamicObject> entrustSourceBills;
	public RevBillRefundRenoteValidator(DynamicObject[] bills, DynamicObject revBill, Map<Long, DynamicObject> entrustSourceBills) {
		this.bills = bills;
		this.revBill = revBill;
		this.entrustSourceBills = entrustSourceBills;
	}

	@Override
	public void validate() {
	//退票校验
		DynamicObject refundObj = dataEntities[0].getDataEntity();
		// Only the first row of "revlist" is used, so the refund object must hold at least one
		// receipt row.
		DynamicObject revInfo = refundObj.getDynamicObjectCollection("revlist").get(0);
		long revid = revInfo.getLong("revid");
		String releBillType = refundObj.getString("relebilltype");
		boolean releWithInfo = refundObj.getBoolean("relewithinfo");
		// Every later sum and lookup uses this filtered list, not the raw "relebilllist".
		DynamicObjectCollection releBillList = RefundHelper.filterNotZeroRelaList(refundObj.getDynamicObjectCollection("relebilllist"));

		// Only "refund" selects the refund messages and REFUNDVALIDATE, and any other key is
		// validated as a renote, while the full-amount check for agent bills tests for "renote"
		// explicitly.
		String operateKey = this.getOption().getVariableValue("operateKey");

		DynamicObjectCollection revEntryList = revBill.getDynamicObjectCollection("entry");

		BigDecimal settlementAmt = BigDecimal.ZERO;
		BigDecimal notSettlementAmt = BigDecimal.ZERO;
		BigDecimal refundSettlementAmt = BigDecimal.ZERO;
		BigDecimal refundNotSettlementAmt = BigDecimal.ZERO;
		for (DynamicObject revEntry : revEntryList) {
			BigDecimal eReceivableAmt = revEntry.getBigDecimal("e_receivableamt");
			if (revEntry.getBoolean("e_receivingtype.ispartreceivable")) {
				settlementAmt = settlementAmt.add(eReceivableAmt);
			} else {
				notSettlementAmt = notSettlementAmt.add(eReceivableAmt);
			}
		}
		boolean payBillIsDiffer = false;
		if ("cas_paybill".equals(releBillType)) {
			//单据仍处于分布式事务中时不允许操作
			List<String> needLockIds = Arrays.stream(bills).map(b -> String.valueOf(b.getPkValue())).collect(Collectors.toList());
			needLockIds.add(String.valueOf(revid));
			List<String> lockedIds = TxCheckUtil.getLocked(needLockIds);
			if (CollectionUtils.containsAny(lockedIds, needLockIds)) {
				String error = ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5", "fi-cas-opplugin");
				throw new KDBizException(error);
			}
			// The first bill's cross-currency flag is the reference, and every bill must match it,
			// so mixed sets are rejected.
			payBillIsDiffer = bills[0].getBoolean("isdiffcur");
			for (DynamicObject payBill : bills) {
				boolean isDiffer = payBill.getBoolean("isdiffcur");
				if (isDiffer != payBillIsDiffer) {
					String msg = ResManager.loadKDString("不支持异币种付款单与非异币种付款单同时关联同一笔收款进行退票或退款。",
							"RevBillRefundRenoteValidator_2",
							"fi-cas-opplugin",
							new Object[0]);
					throw new KDBizException(msg);
				}
				DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
				BigDecimal payAmtSum = entryList.stream().map(o5 -> o5.getBigDecimal("e_payableamt"))
						.reduce(BigDecimal.ZERO, BigDecimal::add);

				// Sums "currentrefundamt" over the rows whose "id" equals this payment bill's
				// primary key, so several rows for one bill add up.
				BigDecimal currentRefundAmt = releBillList.stream()
						.filter(r -> r.getLong("id") == (long) payBill.getPkValue())
						.map(r -> r.getBigDecimal("currentrefundamt"))
						.reduce(BigDecimal.ZERO, BigDecimal::add);

				// For cross-currency bills the total must equal "dpamt" exactly, e.g. a refund
				// total of 80 against a dpamt of 100 is rejected. compareTo ignores scale, so
				// 100.0 and 100.00 count as equal.
				if (isDiffer && currentRefundAmt.compareTo(payBill.getBigDecimal("dpamt")) != 0) {
					String msg;
					if ("refund".equals(operateKey)) {
						msg = ResManager.loadKDString("校验失败，异币种付款只支持全额退款。单据编号：%1$s为异币种付款，本次退金额合计与实际付款金额不相等，无法退款。",
								"RevBillRefundRenoteValidator_3",
								"fi-cas-opplugin",
								new Object[0]
						);
					} else {
						msg = ResManager.loadKDString("校验失败，异币种付款只支持全额退票。单据编号：%1$s为异币种付款，本次退金额合计与实际付款金额不相等，无法退票。",
								"RevBillRefundRenoteValidator_4",
								"fi-cas-opplugin",
								new Object[0]
						);
					}
					throw new KDBizException(String.format(msg, payBill.getString("billno")));
				}
				//存在上游交易单据的付款单只允许全额退款退票
				if (RefundConstants.TRADE_BILL_TYPE.contains(payBill.getString("sourcebilltype")) && payAmtSum.compareTo(currentRefundAmt) != 0) {
					// If the source bill type is a trade bill type, a partial refund is refused,
					// e.g. payable entries totalling 300 with a refund of 200.
					throw new KDBizException(String.format(ResManager.loadKDString("付款单存在上游:%s不允许操作部分退款退票。", "ReceivingBillRefundValidator_0", "fi-cas-opplugin", new Object[0]), payBill.getString("sourcebillnumber")));
				}
				//发起退票退款，费用明细单生成的付款单，必须保证 必须全额退款并且 费用明细单必须结算了
				if ("cfm_feebill".equals(payBill.getString("sourcebilltype"))) {
					// The full-amount check runs before the settled check.
					long feeBillId = payBill.getLong("sourcebillid");
					DynamicObject feeBill = QueryServiceHelper.queryOne("cfm_feebill", "id,issettle", new QFilter("id","=",feeBillId).toArray());
					if (payAmtSum.compareTo(currentRefundAmt) != 0) {
						throw new KDBizException(ResManager.loadKDString("费用明细单: 付款金额合计与收款金额不相等。", "ReceivingBillCancelRefundOp_4", "fi-cas-opplugin"));
					}
					boolean issettle = feeBill.getBoolean("issettle");
					if (!issettle) {
						String msg = ResManager.loadKDString("%s: 业务单据关联的费用明细单未结算付款。", "ReceivingBillCancelRefundOp_5", "fi-cas-opplugin");
						throw new KDBizException(String.format(msg, payBill.getString("billno")));
					}
				}
				Pair<List<DynamicObject>, Map<Long, BigDecimal>> refundEntryAndAmt = RefundHelper.getRefundEntryAndAmt(payBill , releBillList , releWithInfo);
				Map<Long, BigDecimal> refundAmtMap = refundEntryAndAmt.getValue();
				for (DynamicObject refundEntry : refundEntryAndAmt.getKey()) {
					// Entries without an amount in the map count as zero, so they add nothing to
					// either total.
					BigDecimal refundAmt = refundAmtMap.getOrDefault((long) refundEntry.getPkValue(), BigDecimal.ZERO);
					if (refundEntry.getBoolean("e_paymenttype.ispartpayment")) {
						refundSettlementAmt = refundSettlementAmt.add(refundAmt);
					} else {
						refundNotSettlementAmt = refundNotSettlementAmt.add(refundAmt);
					}
				}
			}
		} else {
			//代发付款申请单
			Map<Long, BigDecimal> refundAmtMap = releBillList.stream()
					.filter(r -> BigDecimal.ZERO.compareTo(r.getBigDecimal("currentrefundamt")) != 0)
					.collect(Collectors.toMap(r -> r.getLong("entryid"), r -> r.getBigDecimal("currentrefundamt")));
			// refundAmtMap keeps only rows with a non-zero current refund, keyed by "entryid";
			// Collectors.toMap throws IllegalStateException if two such rows share an entry id.
			for (DynamicObject agentBill : bills) {
				if (agentBill.getBoolean("isdiffcur")) {
					String msg = ResManager.loadKDString("%s: 暂不支持异币种付款业务退款退票，敬请期待后续优化。", "ReceivingBillCancelRefundOp_3", "fi-cas-opplugin");
					throw new KDBizException(String.format(msg, agentBill.getString("billno")));
				}
				DynamicObjectCollection entryList = agentBill.getDynamicObjectCollection("entry");
				List<DynamicObject> refundEntryList = entryList.stream().filter(e -> refundAmtMap.containsKey((long)e.getPkValue())).collect(Collectors.toList());

				// The part-payment flag comes from the bill header, so all refunded entries of one
				// agent bill go into the same total.
				boolean isPartPayment = agentBill.getBoolean("paymenttype.ispartpayment");
				for (DynamicObject agentEntry : refundEntryList) {
					String encryptAmtStr = agentEntry.getString("e_encryptamount");
					BigDecimal amt = AgentPayBillHelper.decodeAmount(encryptAmtStr);
					BigDecimal refundAmt = refundAmtMap.getOrDefault((long)agentEntry.getPkValue(), BigDecimal.ZERO);

					// A renote must return each entry's full decoded amount, while a refund may
					// return part of it.
					if ("renote".equals(operateKey) && amt.compareTo(refundAmt) != 0) {
						String msg = ResManager.loadKDString("本次退金额与代发金额不一致，退票场景是全额原路返回，请检查修改","ReceivingBillCancelRefundOp_6", "fi-cas-opplugin");
						throw new KDBizException(msg);
					}

					if (isPartPayment) {
						refundSettlementAmt = refundSettlementAmt.add(refundAmt);
					} else {
						refundNotSettlementAmt = refundNotSettlementAmt.add(refundAmt);
					}
				}
			}
		}

		//反写不同结算方式的退票退款金额与收款单金额校验
		if ((settlementAmt.compareTo(refundSettlementAmt) != 0
				|| notSettlementAmt.compareTo(refundNotSettlementAmt) != 0)
				&& !payBillIsDiffer
		) {
			// The check is skipped when the payment bills are cross-currency. For example, receipt
			// entries of 100 (part-receivable) and 50 (not) need refunds of 100 on part-payment
			// entries and 50 on the others.
			String msg = ResManager.loadKDString("本次退金额与收款单可退金额，参与结算金额与不参与结算金额不一致，请检查修改。",
					"ReceivingBillCancelRefundOp_7", "fi-cas-opplugin");
			throw new KDBizException(msg);
		}

		// Adds copied rows for the entrust source bills to the original rows before they go into
		// the write-back parameters.
		List<DynamicObject> finalReleList = getFinalReleList(releBillList, releBillType, releWithInfo);
		WriteBackOperateEnum operate = "refund".equals(operateKey) ? WriteBackOperateEnum.REFUNDVALIDATE : WriteBackOperateEnum.RENOTEVALIDATE;
		// Write-back runs over the list returned by replaceEntrustBills, not over bills directly.
		List<DynamicObject> writeBackBills = RefundHelper.replaceEntrustBills(bills, entrustSourceBills);
		Map<String, Object> param = new HashMap<>();
		param.put("revId", revid);
		param.put("releWithInfo", releWithInfo);
		param.put("releBillList", finalReleList);
		param.put("releBillType", releBillType);

		// Each source bill type gets its own invoke parameters and, where added, one write-back
		// task.
		Map<String, List<DynamicObject>> billsBySource = writeBackBills.stream().collect(Collectors.groupingBy(bill -> bill.getString("sourcebilltype")));
		List<RefundRenoteOrCancelParam> refundParams = new ArrayList<>(billsBySource.size());
		for (Map.Entry<String, List<DynamicObject>> billsEntry : billsBySource.entrySet()) {
			String sourceBillType = billsEntry.getKey();
			List<DynamicObject> payOrAgentBills = billsEntry.getValue();
			// Each group works on its own copy of the shared parameters, so "bills" set for one
			// source type does not leak into the next.
			Map<String, Object> subParam = new HashMap<>(param);
			subParam.put("bills", payOrAgentBills.toArray(new DynamicObject[0]));
			Object resultObj;
			try {
				RefundWriteBackConsumer writeBackConsumer = new RefundWriteBackConsumer();
				// Parameters are collected for every group, including the AR/AP groups skipped
				// below, because arApValidate uses this list after the loop.
				RefundRenoteOrCancelParam invokeParams = writeBackConsumer.initInvokeParams(subParam, releBillType, sourceBillType, operate);
				refundParams.add(invokeParams);
				//应收应付来源的付款单不添加回写任务，在循环后统一校验
				if ("cas_paybill".equals(releBillType)
						&& ArWriteBackHelper.isArApSourceType(sourceBillType)) {
					// Skipping here also skips the result check, since these groups are validated
					// together after the loop.
					continue;
				}
				resultObj = WriteBackTaskHelper.batchAddWriteBackTask(
						payOrAgentBills.toArray(new DynamicObject[0]), sourceBillType, operate, writeBackConsumer, subParam);

			} catch (Exception e) {
				LOGGER.error("rev refund renote validator error", e);
				// Any failure, including a failed write-back task, is logged and rethrown with
				// only its message; String.valueOf turns a null message into "null".
				throw new KDBizException(String.valueOf(e.getMessage()));
			}

			// A JSON round trip converts the returned object into Result. A null result passes
			// without any check.
			Result result = SerializationUtils
					.fromJsonString(SerializationUtils.toJsonString(resultObj), Result.class);
			//回写结果编码非0时抛出异常
			if (result != null && !"0".equals(result.getCode())) {
				// A result code other than "0" is treated as failure.
				throw new KDBizException(result.getErrorInfo());
			}
		}

		if ("cas_paybill".equals(releBillType)) {
			// Without entrust sources the parameters gathered in the loop are validated. Otherwise
			// a single parameter built from bills and the entrust map replaces them.
			if (entrustSourceBills.isEmpty()) {
				ArWriteBackHelper.arApValidate(revid, operate, refundParams, "RefundAndRenoteValidateService");
			} else {
				RefundRenoteOrCancelParam invokeParams = ArWriteBackHelper.buildApRefundParam(bills, entrustSourceBills, param, operate);
				ArWriteBackHelper.arApValidate(revid, operate, Collections.singletonList(invokeParams), "RefundAndRenoteValidateService");
			}
		}
	}

	/**
	 * Returns the given rows plus, for each bill that has an entrust source, rows copied by
	 * RefundHelper.copyReles for that source bill's id. The refunded entries are chosen the same
	 * way as in validate for the matching bill type.
	 */
	private List<DynamicObject> getFinalReleList(DynamicObjectCollection releBillList, String releBillType, boolean releWithInfo) {
		List<DynamicObject> finalReleList = new ArrayList<>(releBillList);
		Map<Long, List<DynamicObject>> releInfoByBillId = releBillList.stream()
				.collect(Collectors.groupingBy(r -> r.getLong("id")));
		for (DynamicObject bill : bills) {
			Long billId = (long) bill.getPkValue();
			// Bills without an entrust source contribute no extra rows.
			DynamicObject sourceBill = entrustSourceBills.get(billId);
			if (sourceBill != null) {
				List<DynamicObject> reles = releInfoByBillId.get(billId);
				if ("cas_paybill".equals(releBillType)) {
					Pair<List<DynamicObject>, Map<Long, BigDecimal>> refundEntryAndAmt = RefundHelper.getRefundEntryAndAmt(bill, reles, releWithInfo);
					List<DynamicObject> copyReles = RefundHelper.copyReles((long)sourceBill.getPkValue(), refundEntryAndAmt.getKey(), reles, releWithInfo, "cas_paybill");
					finalReleList.addAll(copyReles);
				} else {
					// For agent bills, refunded entries are those whose "id" matches the "entryid"
					// of a row with a non-zero current refund.
					Set<Long> refundEntryIds = reles.stream()
							.filter(r -> BigDecimal.ZERO.compareTo(r.getBigDecimal("currentrefundamt")) != 0)
							.map(r -> r.getLong("entryid"))
							.collect(Collectors.toSet());
					DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entry");
					List<DynamicObject> refundEntryList = entryList.stream().filter(entry -> refundEntryIds.contains(entry.getLong("id"))).collect(Collectors.toList());
					List<DynamicObject> copyReles = RefundHelper.copyReles((long)sourceBill.getPkValue(), refundEntryList, reles, releWithInfo, "cas_agentpaybill");
					finalReleList.addAll(copyReles);
				}
			}
		}
		// The original rows always stay in the list, ahead of any copies.
		return finalReleList;
	}
}
