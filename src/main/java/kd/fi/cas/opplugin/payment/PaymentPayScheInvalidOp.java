/*
 * Handles the invalidate operation on the payment settlement bill for bills settled by draft or
 * check. It loads the fields it reads, adds a match validator, and passes the bills to
 * PayBillHepler.payBillOpDelRela when the transaction begins. When the transaction ends, it builds
 * one DraftLockInfo per eligible bill. If every draft is also on the source pay apply bill, the
 * lock moves to that bill; otherwise the drafts are sent as endorse-delete entries. The
 * draftLockServiceHelper field is shared by endOperationTransaction and rollbackOperation.
 */
package kd.fi.cas.opplugin.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.validator.freeze.PaymentBillMatchValidator;

/**
 * Description: 付款结算单-作废操作
 */
public class PaymentPayScheInvalidOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(PaymentPayScheInvalidOp.class);

	/**
	 * One helper per plug-in instance, so rollbackOperation calls rollback on the same object that
	 * made the change and release calls.
	 */
	private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Every field read later must be listed here, including the cas_draftinfo subfields and
		// the draftbill collection; adding a key twice leaves the list with duplicates.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("draftbill");
		fieldKeys.add("sourcebilltype");
		fieldKeys.add("sourcebillid");
		fieldKeys.add("matchflag");
		fieldKeys.add("cas_draftinfo");
		fieldKeys.add("billno");
		fieldKeys.add("sourcebilltype");
		fieldKeys.add("sourcebillid");
		fieldKeys.add("settletype");
		fieldKeys.add("entry");
		fieldKeys.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
		fieldKeys.add(String.join(".", "cas_draftinfo", "transamount"));
		fieldKeys.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
		fieldKeys.add(String.join(".", "entry", "e_sourcebillid"));
		fieldKeys.add("billno");
		fieldKeys.add("settletnumber");
		fieldKeys.add("dpcurrency");
		fieldKeys.add("actpayamt");
		fieldKeys.add("bizdate");
		fieldKeys.add("org");
		fieldKeys.add("payerbank");
		fieldKeys.add("payeetype");
		fieldKeys.add("payeename");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new PaymentBillMatchValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		// Runs inside the transaction, with the operation option, before the lock handling in
		// endOperationTransaction.
		PayBillHepler.payBillOpDelRela(this.getOption(), e.getDataEntities());
	}

	/**
	 * 作废时变更或释放票据锁定
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		logger.info("deal billlog start");
		super.endOperationTransaction(e);
		// 获取操作类型
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();

		// Two batches: locks moved to a pay apply bill, and locks sent to releaseOrLockDraft; each
		// is submitted once after the loop.
		List<DraftLockInfo> lockInfoList = new ArrayList<>(0);
		List<DraftLockInfo> changeLockInfoList = new ArrayList<>(0);
		for (DynamicObject info : dataEntities) {
			// 判断结算类型是否为票据或者支票
			String sourceBillType = info.getString("sourcebilltype");
			DynamicObject settleType = info.getDynamicObject("settletype");
			boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
			boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
			// A bill is skipped if it came from cdm_drafttradebill, or if its settle type is
			// neither draft nor check.
			if ("cdm_drafttradebill".equals(sourceBillType) || (!isDraftSettleType && !checkDraft)) {
				logger.info("is not draftType or is from cdm" + info.getString("billno"));
				continue;
			}

			// 获取付款结算单的票据id以及处理金额
			List<Long> lockDraftIds = new ArrayList<>(8);
			// 票据最新处理金额
			Map<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(8);
			// 票据日志id
			Map<Long, Long> draftIdLogIdMap = new HashMap<>(8);
			// Draft rows in cas_draftinfo are preferred because they carry the handled amount and
			// log id. Duplicate draft ids keep the first row's values but stay repeated in
			// lockDraftIds. For example, rows (100, 50) and (100, 30) map 100 to 50 and list 100
			// twice.
			DynamicObjectCollection draftbillColl = info.getDynamicObjectCollection("cas_draftinfo");
			if (draftbillColl.size() > 0) {
				lockDraftIds = draftbillColl.stream()
						.map(v -> v.getDynamicObject("draftbillinfo").getLong("id"))
						.collect(Collectors.toList());
				draftIdDealAmountMap = draftbillColl.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
						o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
				draftIdLogIdMap = draftbillColl.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
						o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

			} else {
				// Fallback for bills without cas_draftinfo rows: drafts come from the draftbill
				// multi-select, and a bill with none is skipped. The amount is the draft's current
				// amount from cdm_draftbillf7, and no log ids are known.
				draftbillColl = info.getDynamicObjectCollection("draftbill");
				if (draftbillColl.size() == 0) {
					continue;
				}
				lockDraftIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());

				// 查询最新票据金额
				DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7", "amount",
						new QFilter[]{new QFilter("id", "in", lockDraftIds)});
				draftIdDealAmountMap =
						Arrays.stream(draftBills).collect(Collectors.toMap(e1 -> e1.getLong("id"), e1 -> e1.getBigDecimal("amount")));
			}

			DraftLockInfo draftLockInfo = new DraftLockInfo();
			draftLockInfo.setSourceBillId(info.getLong("id"));
			draftLockInfo.setSourceBillType(info.getDataEntityType().getName());
			String sourcebilltype = info.getString("sourcebilltype");
			// The helper receives a copy of the id list, so lockDraftIds is unchanged for the
			// loops below.
			if ("cas_payapplybill".equals(sourcebilltype) && PayBillHepler.checkDraftAllInPayApplyBill(info,
					new ArrayList<>(lockDraftIds))) {
				// 如果所有票据都在付款申请单上,那么变更锁定到付款申请单

				draftLockInfo.setTargetBillId(info.getLong("sourcebillid"));
				draftLockInfo.setTargetBillType(sourcebilltype);

				draftLockInfo.setSourceBillType(info.getDataEntityType().getName());

				draftLockInfo.setBizBillNo(info.getString("billno"));
				draftLockInfo.setSourceBillId(info.getLong("id"));

				// Each draft gets a PROCESS-status entry; a missing amount becomes zero and a
				// missing log id becomes 0, as always happens in the draftbill fallback.
				for (Long lockDraftId : lockDraftIds) {
					DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
					draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
					draftAmountLockInfo.setBillId(lockDraftId);
					BigDecimal dealAmount =
							draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
					draftAmountLockInfo.setDealAmount(dealAmount);
					Long draftLogId =
							draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
					draftAmountLockInfo.setBillLogId(draftLogId);
					draftLockInfo.getLockSubInfoList().add(draftAmountLockInfo);
				}
				// Only non-empty infos are queued, so a bill whose id list came out empty sends
				// nothing.
				if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
					changeLockInfoList.add(draftLockInfo);
				}
			} else if (!"cdm_drafttradebill".equals(sourcebilltype) || !"chargeback".equals(operationKey)) {
				// Same per-draft amount and log-id defaults as the change branch, but each entry
				// is tagged with a trade type and operate type instead of a status.
				for (Long lockDraftId : lockDraftIds) {
					DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
					draftAmountLockInfo.setBillId(lockDraftId);
					BigDecimal dealAmount =
							draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
					draftAmountLockInfo.setDealAmount(dealAmount);

					Long draftLogId =
							draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
					draftAmountLockInfo.setBillLogId(draftLogId);
					// 背书交易，删除操作
					draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
					draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
					draftLockInfo.getLockSubInfoList().add(draftAmountLockInfo);
				}
				if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
					lockInfoList.add(draftLockInfo);
				}
			}
		}

		// Lock changes are submitted before releases, and each call is skipped when its list is
		// empty.
		if (!CollectionUtils.isEmpty(changeLockInfoList)) {
			draftLockServiceHelper.changeDraftLock(changeLockInfoList);
		}
		if (!CollectionUtils.isEmpty(lockInfoList)) {
			draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
		}
		logger.info("deal billlog end");
	}

	/**
	 * 事务回滚后处理
	 */
	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		// Called after the transaction rolls back; delegates to the shared helper.
		draftLockServiceHelper.rollback();
	}
}
