/*
 * Deletion plugin for payment bills that keeps draft locks and pay schedule bills in step with the
 * deleted bills. After the transaction, unless the deletion was started by scheduling or by draft
 * processing, it turns each deleted bill's draft or check settlement into lock records. Drafts
 * that all belong to the source pay apply bill have their lock moved back to that bill, and other
 * drafts are released as endorse/delete entries. Under the isentrust option it also deletes
 * unscheduled schedule bills in a new transaction. Validators block direct deletion of
 * schedule-generated bills, and rollback goes to the same lock helper instance that handled the
 * lock changes.
 */
package kd.fi.cas.opplugin.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.entrust.PaymentCancelEntrustPayScheValidator;
import kd.fi.cas.validator.paymentbill.PaymentPayScheCommonValidator;

import org.apache.commons.lang.StringUtils;

/**
 * description: 付款单删除操作插件 <br>
 */
public class PaymentPayScheDelOp extends AbstractOperationServicePlugIn {


	private static Log logger = LogFactory.getLog(PaymentPayScheDelOp.class);

	/**
	 * One helper per plugin instance, shared by endOperationTransaction and rollbackOperation, so
	 * a rollback reaches the helper that made the lock calls.
	 */
	private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// These fields feed endOperationTransaction: draft ids, per-draft deal amounts and log
		// ids, and the source bill used to pick between moving and releasing a lock.
		fieldKeys.add("draftbill");
		fieldKeys.add("cas_draftinfo");
		fieldKeys.add(String.join(".", "entry","e_sourcebillid"));
		fieldKeys.add(String.join(".", "cas_draftinfo","draftbillinfo"));
		fieldKeys.add(String.join(".", "cas_draftinfo","transamount"));
		fieldKeys.add(String.join(".", "cas_draftinfo","draftbilllogid"));
		fieldKeys.add("billno");
		fieldKeys.add("sourcebilltype");
		fieldKeys.add("sourcebillid");
		fieldKeys.add("settletype");
	}

	/**
	 * 事务完成后
	 * 构建锁定/解锁票据的参数对象集合
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		logger.info("deal billlog start");
		super.endOperationTransaction(e);
		//判断是否由排程删除
		String isDelByPaySche = this.operateOption.getVariables().getOrDefault("isdelbypaysche","");
		String isdelbydraft = this.operateOption.getVariables().getOrDefault("isdelbydraft","");
		// When either variable is present, the lock handling below is skipped, but
		// entrustDelScheBills still runs.
		if (EmptyUtil.isEmpty(isDelByPaySche) && EmptyUtil.isEmpty(isdelbydraft)){
			logger.info("is not isDelByPaySche and isdelbydraft");
			//需要构建的票据锁定对象
			DynamicObject[] infos  = e.getDataEntities();
			List<DraftLockInfo> changeLockInfoList = new ArrayList<>();
			List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>();
			for (DynamicObject info : infos) {
				String sourceBillType = info.getString("sourcebilltype");
				DynamicObject settleType = info.getDynamicObject("settletype");
				boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
				boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
				//非票据结算方式，或者由票据交易单生成
				if ("cdm_drafttradebill".equals(sourceBillType) || (!isDraftSettleType && !checkDraft)){
					logger.info("is not draftType or is from cdm" + info.getString("billno"));
					continue;
				}
				DynamicObjectCollection draftbillColl = info.getDynamicObjectCollection("draftbill");
				DynamicObjectCollection entrys = info.getDynamicObjectCollection("cas_draftinfo");
				// Draft rows whose base data is null are dropped, so the id list may be shorter
				// than the draftbill collection.
				List<Long> draftBillIds = draftbillColl.stream().filter(v->v.getDynamicObject("fbasedataid") != null).map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				HashMap<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(8);
				HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(8);
				// With no cas_draftinfo rows, each draft's full face amount becomes its deal
				// amount, and the log id map stays empty, so every sub-record gets log id 0.
				if (EmptyUtil.isEmpty(entrys) || entrys.size() == 0){
					DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", draftBillIds)});
					draftIdDealAmountMap = Arrays.stream(draftArr).collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
				}else {
					// Keys are the draft ids; if a draft appears in several rows, only the first
					// row's amount and log id are kept.
					draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
					draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
				}
				//封装锁定信息对象
				DraftLockInfo draftLockInfo = new DraftLockInfo();
				draftLockInfo.setSourceBillId(info.getLong("id"));
				//判断当前单据的票据是否全部关联同一个申请单，如果是则进行修改关联申请单操作
				List<Long> draftLockBillIdList = new ArrayList<>(1);
				String sourcebilltype = info.getString("sourcebilltype");
				// The lock is moved to the source pay apply bill only when the helper confirms
				// that all of the bill's drafts belong to that bill; otherwise the drafts are
				// released.
				if ("cas_payapplybill".equals(sourcebilltype) && PayBillHepler.checkDraftAllInPayApplyBill(info, draftLockBillIdList)) {
					draftLockInfo.setTargetBillId(info.getLong("sourcebillid"));
					draftLockInfo.setTargetBillType(sourcebilltype);
					draftLockInfo.setSourceBillType(info.getDataEntityType().getName());
					draftLockInfo.setBizBillNo(info.getString("billno"));
					draftLockInfo.setSourceBillId(info.getLong("id"));
					// For example, a draft with transamount 500 and draftbilllogid 77 yields a
					// PROCESS sub-record with deal amount 500 and log id 77, while a draft missing
					// from the maps gets 0 and 0.
					for (Long lockDraftId : draftBillIds) {
						//票据锁定信息
						DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
						draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
						draftAmountLockInfo.setBillId(lockDraftId);
						//票据处理金额
						BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
						draftAmountLockInfo.setDealAmount(dealAmount);
						Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
						draftAmountLockInfo.setBillLogId(draftLogId);
						draftLockInfo.getLockSubInfoList().add(draftAmountLockInfo);
					}
					// A bill whose draft id list is empty adds nothing, so a DraftLockInfo with no
					// sub-records is never sent.
					if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())){
						changeLockInfoList.add(draftLockInfo);
					}
				}else {
					// Each release sub-record is tagged as an endorse-trade delete, with no trade
					// status set, unlike the change branch.
					for (Long lockDraftId : draftBillIds) {
						//票据锁定信息
						DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
						draftAmountLockInfo.setBillId(lockDraftId);
						BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
						draftAmountLockInfo.setDealAmount(dealAmount);
						Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
						draftAmountLockInfo.setBillLogId(draftLogId);
						//票据背书操作
						draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
						//票据删除操作
						draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
						draftLockInfo.getLockSubInfoList().add(draftAmountLockInfo);
					}
					if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())){
						lockOrReleaseInfoList.add(draftLockInfo);
					}
				}
			}
			// The helper is called only for non-empty lists, and once per list rather than once
			// per bill.
			if (!CollectionUtils.isEmpty(changeLockInfoList)){
				//处理锁定信息
				draftLockServiceHelper.changeDraftLock(changeLockInfoList);
			}
			if (!CollectionUtils.isEmpty(lockOrReleaseInfoList)){
				//处理锁定信息
				draftLockServiceHelper.releaseOrLockDraft(lockOrReleaseInfoList);
			}
		}
		// Runs for every deletion, whatever the flags above; the method itself checks isentrust.
		entrustDelScheBills(e.getDataEntities());
		logger.info("deal billlog end");
	}

	/**
	 * 云委托支付 删除未排程的排程单
	 *
	 * @param payBills
	 */
	private void entrustDelScheBills(DynamicObject[] payBills) {
		// The option defaults to "false", so cancelled-entrust cleanup happens only when a caller
		// sets it.
		String isEntrust = this.operateOption.getVariableValue("isentrust", "false");
		if(Boolean.parseBoolean(isEntrust)){
			Set<Long> payBillIds = Arrays.stream(payBills).map(p -> (Long) p.getPkValue()).collect(Collectors.toSet());
			// Only schedule bills whose entries point at one of these payment bills and that are
			// still unscheduled are deleted.
			QFilter qFilter = new QFilter("entrys.e_payid", "in", payBillIds).and("schedulstatus", "=", "noschedule");
			// TX.requiresNew opens its own transaction for the deletion instead of joining the
			// surrounding one.
			try (TXHandle tx = TX.requiresNew()) {
				try {
					DeleteServiceHelper.delete("psd_schedulebill", qFilter.toArray());
				} catch (Exception ex) {
					logger.error("paybill cancel entrust delete payschebill error", ex);
					throw new KDBizException(ex.getMessage());
				}
			}
		}
	}

	/**
	 * 添加校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e){
		super.onAddValidators(e);
		e.addValidator(new PaymentPayScheCommonValidator());
		OperateOption option = this.getOption();
		// Reads the same isentrust option as entrustDelScheBills, so the extra entrust validator
		// is added exactly when that cleanup will run.
		String isEntrust = option.getVariableValue("isentrust", "false");
		if (Boolean.parseBoolean(isEntrust)) {
			e.addValidator(new PaymentCancelEntrustPayScheValidator());
		}
		// 增加付款单是否由排程直接生成校验
		e.addValidator(new AbstractValidator() {
			@Override
			public Set<String> preparePropertys() {
				Set<String> selectors = super.preparePropertys();
				selectors.add("iswaitsche");
				return selectors;
			}
			@Override
			public void validate() {
				try {

					Map<String, String> variables = this.getOption().getVariables();
					String isDelByPaySche = variables.getOrDefault("isdelbypaysche","");
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject payBill = dataEntity.getDataEntity();
						// 是否排程生成的单据校验
						boolean isWaitSche = payBill.getBoolean("iswaitsche");
						// A deletion started by scheduling (isdelbypaysche set) skips the check,
						// so schedule-generated bills can be deleted that way; flagged iswaitsche
						// bills also skip it.
						if (!isWaitSche && StringUtils.isEmpty(isDelByPaySche)){
							Boolean isSchePay = (Boolean) DispatchServiceHelper.invokeBizService("tmc", "psd","tmcPayScheService", "isSchePayBill", new Object[]{payBill.getLong("id")});
							if (isSchePay){
								//付款排程单生成的付款单不能直接删除。
								this.addErrorMessage(dataEntity,ResManager.loadKDString("付款排程单生成的付款单不能直接删除。", "PaymentPayScheDelOp_0", "fi-cas-opplugin", new Object[0]));
							}
						}
					}
				}catch (Exception e){
					// Any exception in the loop aborts the validation as a KDBizException with
					// only the original message.
					throw new KDBizException(e.getMessage());
				}
			}
		});
	}


	/**
	 * @see AbstractOperationServicePlugIn#rollbackOperation(RollbackOperationArgs)
	 */
	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		// Rollback is handed to the shared helper instance used by endOperationTransaction.
		draftLockServiceHelper.rollback();
	}
}
