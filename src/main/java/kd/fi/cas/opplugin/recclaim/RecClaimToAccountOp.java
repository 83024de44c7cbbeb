/*
 * Confirms claim notices into account inside the operation transaction. Each notice is reloaded
 * together with its claim bills and the receipt bills pushed from it, and is marked confirmed. A
 * notice with a non-zero pay amount is pushed to payment. Any other notice has its added fee
 * re-split over its entries, and each linked receipt is deleted, changed in type or reversed
 * before new receipts are pushed and everything is saved. The field lists carry the deleted,
 * reversed and re-converted receipts from beginOperationTransaction to endOperationTransaction and
 * afterExecuteOperationTransaction. Those later phases convert sale and contract data, run
 * write-backs, generate vouchers and auto-settle original/reversal pairs.
 */
package kd.fi.cas.opplugin.recclaim;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recclaim.RecClaimToAccountValidator;

/**
 * 待定认领工作台：认定入账，收款单流单
 */
@SuppressWarnings("unchecked")
public class RecClaimToAccountOp extends AbstractOperationServicePlugIn {
	
	private static final Log logger = LogFactory.getLog(RecClaimToAccountOp.class);
	/**
	 * Paid receipt bills passed to RecBillHepler.dealReverse. After the transaction each gets a
	 * cancel-receive write-back, and a dead-claim unsubmit write-back if its entries reference the
	 * checked core bill types.
	 */
	private List<DynamicObject> cancelRecBillList = new ArrayList<>(10);
	/**
	 * Originals whose receiving type is flagged ispartreceivable; each is paired through
	 * blueRedMap with its reversal for the AR auto-settle call.
	 */
	private List<DynamicObject> blueRecBillList = new ArrayList<>(10);
	/**
	 * Keyed by the original receipt's primary key; holds the reversing bill returned by
	 * RecBillHepler.dealReverse.
	 */
	private Map<Object, DynamicObject> blueRedMap = new HashMap<>(10);
	/**
	 * Saved receipt bills linked to a notice. Their draft locks are released, they are deleted
	 * without validation, and after the transaction their dead claim bills are written back.
	 */
	private List<DynamicObject> delRecBillList = new ArrayList<>(10);
	/**
	 * Reversing bills whose original had isvoucher set; generatevoucher runs on them after the
	 * transaction.
	 */
	private List<DynamicObject> newDelRecBillList = new ArrayList<>(10);
	/**
	 * Every linked receipt that was neither saved nor routed to a type change.
	 * endOperationTransaction reloads them to convert sale and contract data, whether or not a
	 * reversal happened.
	 */
	private List<DynamicObject> recBilHotList = new ArrayList<>(10);
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		super.onPreparePropertys(args);
		// The operation's own entities get only these fields. beginOperationTransaction reads
		// payamount, recpaytype and org from them before switching to a fully loaded copy.
		List<String> lst = args.getFieldKeys();
		lst.add("billno");
		lst.add("claimstatus");
		lst.add("e_handlestatus");
		lst.add("sourceid");
		lst.add("entryentity");
		lst.add("reamount");
		lst.add("claimedamount");
		lst.add("billno");
		lst.add("currency");
		lst.add("bizdate");
		lst.add("recpaytype");
		lst.add("paymenttype");
		lst.add("recpayer");
		lst.add("confirmuser");
		lst.add("fee");
		lst.add("org");
		lst.add("isaddfee");
		lst.add("sourcetype");
		lst.add("payamount");
		lst.add("inneraccount");
		lst.add("sourceid");
		lst.add("margeid");
		// Adds every property of the notice's receive and pay entry tables, so entry-level fees,
		// amounts and statuses are present.
		lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "entryentity"));
		lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "payentity"));
		lst.add("draftbill");
		lst.add("isunclaim");
		lst.add("hotaccount");
		lst.add("receivingtype");
		lst.add("sourcebillid");
		lst.add("sourcebilltype");
		lst.add("settletype");
		lst.add("sourcebilltype");
		lst.add("txt_description");
		lst.add("txt_description_tag");
		lst.add("billno");
		lst.add("cas_draftinfo");
		lst.add("cas_draftinfo.transamount");
		lst.add("cas_draftinfo.draftbilllogid");
		lst.add("cas_draftinfo.draftbillinfo");
		lst.add("draftbillinfo");
		lst.add("draftbilllogid");
		lst.add("transamount");
		lst.add("refunddetailid");
		lst.add("billstatus");
		lst.add("sourcetype");
		lst.add("actrecamt");
		lst.add("isvoucher");
		lst.add("org");
		lst.add("e_receivableamt");
		lst.add("e_actAmt");
		lst.add("e_sourcebillid");
		lst.add("e_sourcebillentryid");
		lst.add("matchflag");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		args.addValidator(new RecClaimToAccountValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Notices are reloaded in full by primary key and looked up through claimNoticeMap, so
		// later edits and saves work on complete objects.
		List<Object> claimIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getPkValue())
				.collect(Collectors.toList());
		DynamicObject[] claimNoticeDts = BusinessDataServiceHelper.load(claimIdList.toArray(),
				MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"));
		Map<Object, DynamicObject> claimNoticeMap = Arrays.stream(claimNoticeDts)
				.collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));

		// Claim bills generated from these notices, with sourceid compared as text. Ascending
		// auditdate order matters below: when several appeal or change claims copy header fields
		// onto the notice, the last audited one wins.
		QFilter filter = new QFilter("sourcetype", "=", "cas_claimcenterbill")
				.and(new QFilter("sourceid", "in", claimIdList.stream().map(String::valueOf).collect(Collectors.toList())));
		DynamicObject[] claimDts = BusinessDataServiceHelper.load("cas_claimbill",
				"id,sourceid,tradetime,creator,inneraccount,claimtype,handlestatus,billstatus,currency,reamount,claimedamount,unclaimamount,bizdate,"
						+ "billno,recpaytype,paymenttype,recpayer,fee,claimstatus,entryentity.e_fee,entryentity.e_actamt", new QFilter[] { filter },
				" auditdate asc ");
		// Keyed by the notice id as a string, matching the getPkValue().toString() lookups in the
		// loop.
		Map<String, List<DynamicObject>> claimGroupMap = Arrays.stream(claimDts)
				.collect(Collectors.groupingBy(o -> o.getString("sourceid")));
		
		// Receipts pushed from the notices, excluding those with a hot account set and those in
		// CHARGEBANK status. Ids are queried first, then the bills are loaded with the full
		// receipt entity type.
		QFilter qFilter = new QFilter("sourcebilltype", "=", "cas_claimcenterbill")
				.and(new QFilter("sourcebillid", "in", claimIdList)).and(new QFilter("hotaccount", "=", " "))
				.and(new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue()));

		DynamicObject[] recBillDtTemps = BusinessDataServiceHelper.load("cas_recbill", "id", new QFilter[] { qFilter });
		List<Object> recBillIdList = Arrays.stream(recBillDtTemps).map(o -> o.getPkValue()).collect(Collectors.toList());
		DynamicObject[] recBillDts = BusinessDataServiceHelper.load(recBillIdList.toArray(),
				MetadataServiceHelper.getDataEntityType("cas_recbill"));
		// Keyed by the raw sourcebillid value, so lookups use the notice primary key object itself
		// rather than its string form.
		Map<Object, List<DynamicObject>> recBillGroupMap = Arrays.stream(recBillDts)
				.collect(Collectors.groupingBy(o -> o.get("sourcebillid")));
		// 是否推送收款处理
		List<Long> orgIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getDynamicObject("org").getLong("id"))
				.collect(Collectors.toList());
		Map<String, Object> pushMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList, "cs113");
		// 查询所有子通知单下的批量生成的通单据
		HashMap<Object, List<Object>> allChildNoticeBatchBill = RecClaimHelper
				.getAllChildNoticeBatchBill(claimNoticeDts);
		List<DynamicObject> claimList = new ArrayList<>(10);
		// A set, so a notice added once per loop can be removed again if one of its receipts takes
		// the change-type path.
		HashSet<DynamicObject> needPushRecClaimBill = new HashSet<>(10);
		List<DynamicObject> recBilChangeList = new ArrayList<>(10);
		List<DynamicObject> claimNoticeAllList = new ArrayList<>(10);
		List<DynamicObject> needPushCasPayList = new ArrayList<>(10);
		for (DynamicObject info : e.getDataEntities()) {
			// Pay amount and chosen payment type come from the operation entity before info is
			// replaced by the reloaded notice. This is how a type picked in the operation reaches
			// the saved copy.
			BigDecimal payAmount = info.getBigDecimal("payamount");
			// 是否选了支付方式
			DynamicObject recPayType = info.getDynamicObject("recpaytype");
			info = claimNoticeMap.get(info.getPkValue());
			String oldclaimstatus = info.getString("claimstatus");
			// 修改单据状态
			info.set("claimstatus", ClaimStatusEnum.SURE.getValue());
			info.set("confirmuser", RequestContext.get().getCurrUserId());
			info.set("confirmdate", new Date());
			info.set("chargereason", null);
			// A payment type chosen in the operation overrides the reloaded value; otherwise the
			// stored one stays.
			if (recPayType != null && EmptyUtil.isNoEmpty(recPayType)) {
				info.set("recpaytype", recPayType);
			}
			// 付款金额不为零：处理付款分录并推送支付
			if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
				DynamicObjectCollection entrys = info.getDynamicObjectCollection("payentity");
				entrys.forEach(entry -> entry.set("e_payhandlestatus", ClaimHandleStatusEnum.CLAIMED.getValue()));
				List<DynamicObject> claimPayList = claimGroupMap.get(info.getPkValue().toString());
				if (claimPayList != null && claimPayList.size() > 0) {
					for (DynamicObject claim : claimPayList) {
						claim.set("claimstatus", ClaimStatusEnum.SURE.getValue());
					}
					claimList.addAll(claimPayList);
				}
				// 推送支付处理
				claimNoticeAllList.add(info);
				needPushCasPayList.add(info);
			} else {
				// Receive branch: receive entries are marked claimed, fees may be re-split, and
				// each linked receipt is deleted, changed or reversed.
				DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
				entrys.forEach(entry -> entry.set("e_handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue()));
				// 是否补缴费用
				Boolean isaddfee = info.getBoolean("isaddfee");
				// 分录已勾对的不需要重新分摊费用
				BigDecimal allfee = info.getBigDecimal("fee");
				//分摊后的费用
				Map<Long,BigDecimal[]> updateFeeClaimNo = new HashMap<>(entrys.size());
				DynamicObjectCollection entrysTemp = null;
				// Re-allocation runs only when isaddfee is set. Entries with e_billstatus set are
				// excluded, so their fees stay unchanged.
				if (isaddfee && EmptyUtil.isNoEmpty(entrys)) {
					// 处理费用分摊逻辑
					entrysTemp = entrys.stream().filter(dy -> !dy.getBoolean("e_billstatus")).collect(Collectors.toCollection(DynamicObjectCollection::new));
					// Orders entries by id ascending, so the rounding remainder always lands on
					// the entry with the highest id.
					entrysTemp.sort((dy1,dy2)-> dy1.getLong("id") - dy2.getLong("id") > 0 ?1:-1);
					DynamicObject currency = info.getDynamicObject("currency");
					DynamicObject entry = null;
					BigDecimal fee = BigDecimal.ZERO;
					BigDecimal totolfee = BigDecimal.ZERO;
					BigDecimal actamt = BigDecimal.ZERO;
					// Total receivable over the remaining entries; it is the base of the
					// proportional split.
					BigDecimal totolamt = entrysTemp.stream().map(dy -> dy.getBigDecimal("e_receivableamt"))
						.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
					BigDecimal[] fees = null;
					for (int i = 0; i < entrysTemp.size(); i++) {
						entry = entrysTemp.get(i);
						BigDecimal tempFee = entry.getBigDecimal("e_fee");
						fee = entry.getBigDecimal("e_receivableamt");
						// Share = receivable × total fee ÷ total receivable, rounded down to the
						// currency's amount precision. Example: a fee of 10.00 over receivables
						// 100 and 200 gives 3.33 for the first entry.
						fee = fee.multiply(allfee).divide(totolamt, currency.getInt("amtprecision"), RoundingMode.DOWN);
						// The last entry takes the remainder so the shares add up exactly to the
						// fee. In the example that is 10.00 − 3.33 = 6.67, not the proportional
						// 6.66.
						if(i == entrysTemp.size() -1) {
							fee = allfee.subtract(totolfee);
						} else {
							totolfee = totolfee.add(fee);
						}
						entry.set("e_fee", fee);
						// The actual amount gives back the previous fee and deducts the new one.
						// Example: 100.00 + 0.00 − 3.33 = 96.67.
						actamt = entry.getBigDecimal("e_actamt").add(tempFee).subtract(fee);
						entry.set("e_actamt", actamt);
						fees = new BigDecimal[] {fee,actamt};
						// Keyed by e_sourceentryid, which is matched against claim-bill entry ids
						// in the claim loop below.
						updateFeeClaimNo.put(entry.getLong("e_sourceentryid"),fees);
					}
				}
				// 更新认领单的处理状态、认领状态及分摊后的费用
				List<DynamicObject> claimRecList = claimGroupMap.get(info.getPkValue().toString());
				DynamicObjectCollection dycoll = null;
				// Every claim of the notice is marked sure. Only claims that are unclaimed and
				// audited switch their handling status to claimed.
				for (DynamicObject claim : claimRecList) {
					
					if (StringUtils.equals(ClaimHandleStatusEnum.NOTCLAIM.getValue(), claim.getString("handlestatus"))
							&& StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
						claim.set("handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
						// Appeal and change claims overwrite the notice's payer, payment types,
						// business date and inner account.
						if (StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.APPEAL.getValue())
								|| StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.CHANGE.getValue())) {
							// 更新主单信息
							info.set("recpaytype", claim.get("recpaytype"));
							info.set("paymenttype", claim.get("paymenttype"));
							info.set("recpayer", claim.get("recpayer"));
							info.set("bizdate", claim.get("bizdate"));
							info.set("inneraccount", claim.get("inneraccount"));
						}
					}
					
					// 更新认领单状态为已认领
					claim.set("claimstatus", ClaimStatusEnum.SURE.getValue());
					dycoll = claim.getDynamicObjectCollection("entryentity");
					for (DynamicObject dy : dycoll) {
						// Copies the allocated fee and actual amount onto claim entry rows whose
						// id equals a notice entry's e_sourceentryid; other rows keep their
						// values.
						if(updateFeeClaimNo.containsKey(dy.getLong("id"))) {
							dy.set("e_fee", updateFeeClaimNo.get(dy.getLong("id"))[0]);
							dy.set("e_actamt", updateFeeClaimNo.get(dy.getLong("id"))[1]);
						}
					}
				}
				
				// If the notice was in change status before confirmation, values flow the other
				// way: audited ordinary claim bills take the notice's header values.
				if (StringUtils.equals(oldclaimstatus, ClaimStatusEnum.CHANGE.getValue())) {
					for (DynamicObject claim : claimRecList) {
						if (StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.CLAIM.getValue())
								&& StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
							claim.set("recpaytype", info.get("recpaytype"));
							claim.set("paymenttype", info.get("paymenttype"));
							claim.set("recpayer", info.get("recpayer"));
							claim.set("bizdate", info.get("bizdate"));
							claim.set("inneraccount", info.get("inneraccount"));
						}
					}
				}
				claimList.addAll(claimRecList);

				List<DynamicObject> recBills = recBillGroupMap.get(info.getPkValue());
				// Value of parameter cs113 for the notice's org, looked up by org id string. A
				// value of 2 sends already processed receipts to a type change instead of a
				// reversal.
				String changeType = (String) pushMap.get(info.getDynamicObject("org").getString("id"));
				// 收款单流单处理
				needPushRecClaimBill.add(info);
				// 认定通知单关联的收款单不为空
				if (!CasHelper.isEmpty(recBills)) {
					for (DynamicObject recBill : recBills) {
						// Saved receipts are deleted. If the notice had been waiting, partly
						// claimed or claimed, its unclaimed flag is also cleared.
						if (BillStatusEnum.SAVE.getValue().equals(recBill.getString("billstatus"))) {
							if (info.getBoolean("isunclaim")
									&& (ClaimStatusEnum.WAIT.getValue().equals(oldclaimstatus)
											|| ClaimStatusEnum.PART.getValue().equals(oldclaimstatus)
											|| ClaimStatusEnum.CLAIMED.getValue().equals(oldclaimstatus))) {
								info.set("isunclaim", false);
							}
							delRecBillList.add(recBill);
						}else {
						if ("2".equals(changeType)) {
								recBilChangeList.add(recBill);
								// 类型生单2：更新收款单的收款类型
								needPushRecClaimBill.remove(info);
						}else {
								// Any other status goes to dealPayBillMent, which only reverses
								// paid bills. The bill is still queued for the sale and contract
								// conversion after the transaction.
								List<Object> transIdList = allChildNoticeBatchBill.get(info.getPkValue());
								dealPayBillMent(recBill, info, transIdList);
								recBilHotList.add(recBill);
							}
						}
					}	
				}
				// Both branches add the notice to the list that is saved at the end.
				claimNoticeAllList.add(info);
			}
		}
		// 更新收款通知单，生成支付单
		if (!needPushCasPayList.isEmpty()) {
			// Pay-amount notices are pushed to payment. Any reported error aborts the whole
			// confirmation with the first error message.
			OperationResult executeOperate = OperateServiceHelper.executeOperate("pushpayment", "cas_claimcenterbill",
					needPushCasPayList.toArray(new DynamicObject[0]), OperateOption.create());
			if (!executeOperate.isSuccess() && !executeOperate.getAllErrorInfo().isEmpty()) {
				throw new KDBizException(executeOperate.getAllErrorInfo().get(0).getMessage());
			}
			
		}
		// 收款单类型、业务类型修改
		dealChangeType(recBilChangeList);
		// Runs before the delete, so each saved receipt's draft locks are released while its draft
		// data is still in hand.
		releseLock();
		// 删除收款单
		OperateServiceHelper.execOperate("deletenotvalidate", "cas_recbill", delRecBillList.toArray(new DynamicObject[0]),
				OperateOption.create());

		// 收款单流单
		if (needPushRecClaimBill.size() > 0) {
			// The remaining notices are pushed into new receipt bills only after the old saved
			// ones are gone. The confirm variable is passed to the target operation.
			OperateOption create = OperateOption.create();
			create.setVariableValue("confirm", "pushandsave");
			OperationResult executeOperate = OperateServiceHelper.executeOperate("pushandsave", "cas_claimcenterbill",
					needPushRecClaimBill.toArray(new DynamicObject[0]), create);
			if (!executeOperate.isSuccess() && executeOperate.getAllErrorInfo().size() > 0) {
				throw new KDBizException(executeOperate.getAllErrorInfo().get(0).getMessage());
			}
		}
		// 保存收款通知单及认领单
		SaveServiceHelper.save(claimNoticeAllList.toArray(new DynamicObject[0]));
		if (!claimList.isEmpty()) {
			SaveServiceHelper.save(claimList.toArray(new DynamicObject[0]));
		}

	}
	
	/**
	 * Builds one DraftLockInfo per deleted receipt settled by draft or check, and releases the
	 * amounts it held on each draft bill through DraftLockServiceHelper.
	 */
	private void releseLock() {
		
		List<DraftLockInfo> lockInfoList = new ArrayList<>(10);
		for (DynamicObject recBill : delRecBillList) {
			DynamicObject settleType = recBill.getDynamicObject("settletype");
			String sourcebilltype = recBill.getString("sourcebilltype");
			boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
			boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
			boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
			boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
			String txt_description = recBill.getString("txt_description");
			boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1",
					"fi-cas-opplugin", new Object[0]).equals(txt_description);
			// Skipped unless the settle type is draft or check. Also skipped when the bill came
			// from a draft trade bill or its description equals the localized text under
			// ReceivRecOp_1; && binds before ||.
			if (!typeDraft && !checkDraft || isFromcdm || isAlloc) {
				logger.info("is not draftType or is from cdm" + recBill.getString("billno"));
				continue;
			}
			DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
			DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
			if (draftbillColl.size() > 0) {
				List<Long> draftBillIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				// Only the available amount is used from the loaded drafts, as the fallback when
				// no draft info row exists for a draft.
				DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7",
						"amount,availableamount",
						new QFilter[] { new QFilter("id", "in", draftBillIds) });
				// Maps keyed by draft id, built from the cas_draftinfo rows; when ids repeat, the
				// first row wins.
				HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream().collect(Collectors
						.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"),
								(o1, o2) -> o1, HashMap::new));
				HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors
						.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));
				Map<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors
						.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"),
								(o1, o2) -> o1, HashMap::new));


				DraftLockInfo draftLockInfo = new DraftLockInfo();
				draftLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
				draftLockInfo.setSourceBillType(recBill.getDataEntityType().getName());
				draftLockInfo.setBizBillNo(recBill.getString("billno"));
				draftLockInfo.setSourceBillId(recBill.getLong("id"));

				List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(8);
				for (Long lockDraftId : draftBillIds) {
					DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
					draftAmountLockInfo.setBillId(lockDraftId);
					BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO
							: draftIdAvailableAmountMap.get(lockDraftId);
					// Released amount is the row's transfer amount, else the draft's available
					// amount, else zero. Example: transamount 300 with available 500 releases 300;
					// a draft with no row and available 200 releases 200.
					BigDecimal transAmount = draftIdTranAmountAmountMap.get(lockDraftId) == null ? availableAmount
							: draftIdTranAmountAmountMap.get(lockDraftId);
					draftAmountLockInfo.setDealAmount(transAmount);
					// A missing log id defaults to 0. For bills sourced from the claim notice, a
					// sub-entry whose log id EmptyUtil treats as empty is dropped.
					Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ?  0l
							: draftIdLogIdMap.get(lockDraftId);
					if(EmptyUtil.isEmpty(draftLogId) && isFromclaim){
						continue;
					}
					draftAmountLockInfo.setBillLogId(draftLogId);
					draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
					draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
					subInfoList.add(draftAmountLockInfo);
				}
				// A receipt whose sub-entries were all dropped contributes no lock info.
				if (EmptyUtil.isNoEmpty(subInfoList) && subInfoList.size() > 0) {
					draftLockInfo.setLockSubInfoList(subInfoList);
					lockInfoList.add(draftLockInfo);
				}
			}

		}
		if (!CollectionUtils.isEmpty(lockInfoList)) {
			logger.info("ReceivingDeleteOp updateBillsByLog is start," + JSON.toJSONString(lockInfoList));
			DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
			draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
			logger.info("ReceivingDeleteOp updateBillsByLog is end");
		}
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// 重新加载收款单，转换销售与合同信息
		Object[] ids = recBilHotList.stream().map(o -> o.getPkValue()).toArray();
		// Reloads the queued bills after the transaction so the conversion sees the stored state.
		DynamicObject[] newRecBills = BusinessDataServiceHelper.load(ids,
						EntityMetadataCache.getDataEntityType("cas_recbill"));
		RecSaleServiceHelper.convertSaleAndContract(newRecBills, false);
	}
	
	/**
	 * 已收款的收款单做红冲处理
	 *
	 * @param recBill
	 * @param info
	 * @param transIdList
	 */
	private void dealPayBillMent(DynamicObject recBill, DynamicObject info, List<Object> transIdList) {
		// 仅处理已收款的收款单
		if (!BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))) {
			return;
		}
		DynamicObject recType = recBill.getDynamicObject("receivingtype");
        DynamicObject oldRecBill = recBill;
        if (oldRecBill == null) {
            return;
        }
        // Queued for the cancel-receive and dead-claim write-backs even if dealReverse returns no
        // bill.
        cancelRecBillList.add(oldRecBill);
        // The reversing bill is dated with the notice's business date.
        DynamicObject newRecBill = RecBillHepler.dealReverse(oldRecBill, info.getDate("bizdate"));
        if (newRecBill == null) {
            return;
        }
        // 收款单插入流水时，流水处理关联业务信息
        if (EmptyUtil.isNoEmpty(transIdList) && "bei_transdetail".equals(info.getString("sourcetype"))) {
			HashMap<Long, HashMap<String, Object>> map = new HashMap<>(transIdList.size());
			HashMap<String, Object> transFerInfo = new HashMap<>(8);
			transFerInfo.put("recedbilltype", recBill.getDataEntityType().getName());
			transFerInfo.put("recedbillnumber", recBill.getString("billno"));
			transIdList.forEach(o -> map.put((Long) o, transFerInfo));
		}
        
        boolean isVoucher = oldRecBill.getBoolean("isvoucher");
        // Reversals of vouchered originals also need a voucher, which is generated after the
        // transaction.
        if (isVoucher) {
            newDelRecBillList.add(newRecBill);
        }
        // Records the link from the notice to the reversing receipt.
        CasBotpHelper.saveRelation("cas_claimcenterbill", info.getLong("id"), "cas_recbill", newRecBill.getLong("id"));
        // Partly receivable types pair the original with its reversal for the AR auto-settle after
        // the transaction.
        if (recType != null && recType.getBoolean("ispartreceivable")) {
            blueRecBillList.add(oldRecBill);
            blueRedMap.put(oldRecBill.getPkValue(), newRecBill);
        }
		
	}
	
	/**
	 * 处理类型修改
	 */
	private void dealChangeType(List<DynamicObject> recBilChangeList) {
		
		// 修改收款单的收支类型、业务类型、收款类型
		OperateOption create = OperateOption.create();
		// The claim marker is passed to recinfochgsave, and the first reported error aborts the
		// whole confirmation.
		create.setVariableValue("source", "claim");
		OperationResult executeOperate = OperateServiceHelper.executeOperate("recinfochgsave", "cas_recbill",
				recBilChangeList.toArray(new DynamicObject[0]), create);
		if (!executeOperate.isSuccess() && executeOperate.getAllErrorInfo().size() > 0) {
			throw new KDBizException(executeOperate.getAllErrorInfo().get(0).getMessage());
		}
	}
	
	/**
	 * Post-transaction work: write-backs for deleted and reversed receipts, vouchers for reversals
	 * and AR auto-settlement. Voucher and settle failures are only logged, never thrown.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		logger.error("RecClaimToAccountOp afterExecuteOperationTransaction start");
		if (delRecBillList.size() > 0) {
			List<DynamicObject> needWriteBack = isNeedWriteBack(delRecBillList);
			if (needWriteBack.size() > 0) {
				delDeadClaimBill(needWriteBack);
			}
		}

		if (cancelRecBillList.size() > 0) {
			List<DynamicObject> cancelNeedWriteBack = isNeedWriteBack(cancelRecBillList);
			if (cancelNeedWriteBack.size() > 0) {
				delDeadClaimBill(cancelNeedWriteBack);
			}
			// Unlike deleted bills, each reversed original also gets a cancel-receive write-back
			// whatever its core bill types are.
			for (DynamicObject cancelRecBill : cancelRecBillList) {
				// 收款取消反写
				RecBillOverAmountHelper.getWriteBackVad(cancelRecBill, WriteBackOperateEnum.CANCELRECEIVE, false);
			}
		}

		if (newDelRecBillList.size() > 0) {
			// 收款中销单：生成凭证
			List<Object> recIdList = newDelRecBillList.stream().map(o -> o.getPkValue()).collect(Collectors.toList());
			// Runs without throwing; a failed result and a null result are each logged separately.
			OperationResult operate = OperateServiceHelper.execOperateWithoutThrow("generatevoucher",
					"cas_recbill", recIdList.toArray(new Object[0]), OperateOption.create());
			if (operate != null && !operate.isSuccess()) {
				logger.error("RecClaimToAccountOp generatevoucher error:" + operate.getMessage());
			}
			if (operate == null) {
				logger.error("RecClaimToAccountOp generatevoucher error: operate is null");
			}
		}

		if (blueRecBillList.size() > 0) {
			for (DynamicObject blueRecBill : blueRecBillList) {
				DynamicObject redRecBill = blueRedMap.get(blueRecBill.getPkValue());
				if (CasHelper.isNotEmpty(redRecBill)) {
					// Each pair is settled in its own call with exceptions caught, so one failing
					// pair does not stop the others.
					try {
						// 部分应收自动核销
						Object result = DispatchServiceHelper.invokeBizService("fi", "ar", "recself", "autoSettle",
								new Object[] { new DynamicObject[] { blueRecBill },
										new DynamicObject[] { redRecBill } });

						String message = SerializationUtils.toJsonString(result);
						logger.error("RecClaimToAccountOp autoSettle result:" + message);
					} catch (Exception exc) {
						logger.error("RecClaimToAccountOp autoSettle error:", exc);
					}
				}
			}
		}
	}

	/**
	 * Keeps bills sourced from the notice or with no source type. A bill is listed once per entry
	 * row whose core bill type is checked, so two ar_finarbill rows list it twice; the number set
	 * in delDeadClaimBill absorbs the repeats.
	 */
	private List<DynamicObject> isNeedWriteBack(List<DynamicObject> recBill) {
		List<DynamicObject> needWriteBackRecBillList = new ArrayList<>();
		for (DynamicObject info : recBill) {
			String sourcebilltype = info.getString("sourcebilltype");
			if (CasHelper.isNotEmpty(sourcebilltype) && !"cas_claimcenterbill".equals(sourcebilltype)) {
				continue;
			}
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				if ("fr_glreim_paybill".equals(entry.getString("e_corebilltype"))
						|| "fr_glreim_recbill".equals(entry.getString("e_corebilltype"))) {
					needWriteBackRecBillList.add(info);
				}
				if ("ar_finarbill".equals(entry.getString("e_corebilltype"))) {
					needWriteBackRecBillList.add(info);
				}
				if ("sm_salorder".equals(entry.getString("e_corebilltype"))) {
					needWriteBackRecBillList.add(info);
				}

			}
		}
		return needWriteBackRecBillList;
	}

	/**
	 * Collects claim bill numbers from the receipts' entry rows, finds the matching claim bills in
	 * DEAD status, reloads them fully and runs the UNSUBMIT write-back on each. Nothing happens if
	 * no numbers or no dead bills are found.
	 */
	private void delDeadClaimBill(List<DynamicObject> needWriteBack) {
		Set<String> claimBillNos = new HashSet<String>(10);
		Set<Object> claimIds = null;
		for (DynamicObject recBill : needWriteBack) {
			DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				String claimBillNo = row.getString("e_claimbill");
				if (StringUtils.isNotBlank(claimBillNo)) {
					claimBillNos.add(claimBillNo);
				}
			}
		}

		if (claimBillNos.size() > 0) {
			QFilter filter = new QFilter("billno", "in", claimBillNos)
					.and(new QFilter("billstatus", "=", BillStatusEnum.DEAD.getValue()));
			DynamicObject[] claims = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[] { filter });
			if (claims.length > 0) {
				claimIds = new HashSet<Object>(claims.length);
				for (DynamicObject claim : claims) {
					claimIds.add(claim.getPkValue());
				}
				DynamicObject[] claimBills = BusinessDataServiceHelper.load(claimIds.toArray(),
						EntityMetadataCache.getDataEntityType("cas_claimbill"));
				for (DynamicObject claimBill : claimBills) {
					RecBillOverAmountHelper.getWriteBackVad(claimBill, WriteBackOperateEnum.UNSUBMIT, false);
				}
			}
		}
	}

}
