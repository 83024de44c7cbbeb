/*
 * Saves receipt bills of the cas_recbill entity. onAddValidators registers the checks and
 * onPreparePropertys loads every header and entry field. Before the transaction each bill is
 * linked to its repayment source rows. Inside the transaction each bill is processed by the shared
 * save service, then detail, claim and source write-backs are queued in batches. After commit,
 * bills from bank-detail sources get same-name-transfer handling and a refresh of their match
 * amounts, org divide runs where flagged, and electronic tickets behind claim-sourced bills are
 * marked signed. The iService and param fields are shared across these callbacks.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.helper.ReceredWayHelper;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.RecBillFactory;
import kd.fi.cas.business.opservice.helper.DealCasSameTransAndRuleNameHelper;
import kd.fi.cas.business.opservice.helper.RecBillSupDivideHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.business.writeback.RecBillSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteDetailParam;
import kd.fi.cas.consts.ReceivingBillModel;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.BillNoSaveValidator;
import kd.fi.cas.validator.CommonOpValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.ReceivingBillSaveValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.rec.ReceivingAccountCashValidator;
import kd.fi.cas.validator.receivingbill.RecAutoRenoteValidator;
import kd.fi.cas.validator.receivingbill.ReceivingIntelRecValidator;
import kd.fi.cas.validator.receivingbill.ReceivingTypeValidator;

public class ReceivingBillSaveOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(ReceivingBillSaveOp.class);
	/**
	 * Save service shared by CommonOpValidator and beginOperationTransaction; each process call is
	 * preceded by a prepare call with the entities and param.
	 */
	private IOpService iService =  RecBillFactory.getSaveService();
	/**
	 * Option flags are copied into this map in beginOperationTransaction and handed to every
	 * prepare call, so a flag put here stays for all later bills in the same run.
	 */
	private ParamMap param = new ParamMap();

	/**
	 * 操作校验器组装
	 *
	 * @param e 事件对象
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		ReceivingBillSaveValidator validator = new ReceivingBillSaveValidator();
		// The option flags are only copied into param in beginOperationTransaction, so this
		// prepare call does not get them from this class.
		iService.prepare(e.getDataEntities(), param);
		e.getValidators().add(new CommonOpValidator(iService, "cas_recbill", ResManager.loadKDString("收款单保存","ReceivingBillSaveOp_0","fi-cas-opplugin", new Object[0])));
		// 数据校验
		validator.setEntityKey("cas_recbill");
		// The entity key is set before registering, so the validator checks cas_recbill.
		e.addValidator(validator);
		e.addValidator(new BillNoSaveValidator());
		e.getValidators().add(new OrgFinishinitValidator());
		e.getValidators().add(new ReceivingTypeValidator());
		e.getValidators().add(new ReceivingIntelRecValidator());
		e.getValidators().add(new TxLockValidator()); //防重校验器
		e.addValidator(new ReceivingAccountCashValidator());
		e.addValidator(new RecAutoRenoteValidator());
	}

	/**
	 * 操作执行前的操作服务实体属性准备
	 *
	 * @param e 事件对象
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> list = e.getFieldKeys();
		// Header fields and the fields of the entry collection are added to the requested keys, so
		// later steps can read any of them from the loaded entities.
		list.addAll(EntityPropertyHelper.getPropertys("cas_recbill"));
		list.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// This runs before the transaction, so the source-row links are already on each bill when
		// beginOperationTransaction processes it.
		for(DynamicObject recbill : e.getDataEntities()){
			// 关联还款单源单行
			CasBotpHelper.linkSourceRow(recbill, "er_repaymentbill", "repaymententry");
		}
	}

	/**
	 * 根据规则匹配的对方户名 更新收款单信息（只适用于自动匹配情形）
	 */
	private void setRecValueByRule(Map<String, Object> returnRec, DynamicObject recBill, DynamicObject entry, String sourceBillType){
		// validAndSetMatchInfo is called with the rule's payer type only when the source is one of
		// the three bank-detail types and the rule result has no e_payer; otherwise the bill is
		// left as it is.
		String payertype = String.valueOf(returnRec.get("e_payertype"));
		Object e_payer = returnRec.get("e_payer");
		if(("bei_transdetail_cas".equals(sourceBillType) || "bei_transdetail".equals(sourceBillType) || "bei_intelrec".equals(sourceBillType)) && EmptyUtil.isEmpty(e_payer)){
			logger.info("ReceivingBillSaveOp.setRecValueByRule.validAndSetMatchInfo");
			ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, payertype, "rec",false);
		}
    }

    /**
     * Runs inside the save transaction: for each bill it processes the bill and gathers write-back
     * data in recInfo, detailIds and taskInfos, and after the loop it submits that data in
     * batches.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		HashMap<Long,HashMap<String,Object>> recInfo = new HashMap<>(8);
		List<String> detailIds = new ArrayList<>(8);
		List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);
		for(DynamicObject info : e.getDataEntities()){

			// The option flags are copied into param on every loop pass, before prepare runs.
			if(this.getOption().containsVariable("returnDataByOpHand")){
				String returnDataByOpHand = this.getOption().getVariableValue("returnDataByOpHand");
				this.param.put("returnDataByOpHand", returnDataByOpHand);
			}
			// 自动匹配之后--手动合并生成合并款
			if(this.getOption().containsVariable("returnDataByOpHandMerge")){
				String returnDataByOpHand = this.getOption().getVariableValue("returnDataByOpHandMerge");
				this.param.put("returnDataByOpHandMerge", returnDataByOpHand);
			}
			// 标记收款单操作类型
			boolean thisRecOptype = this.getOption().containsVariable("thisRecOptype");
			if(thisRecOptype){
				this.param.put("thisRecOptype", "thisRecOptype");
			}
			// prepare gets the whole entity array on every pass, while process handles only the
			// current bill.
			iService.prepare(e.getDataEntities(), param);
			iService.process(info);
			//补充合同
			boolean isSupContract = info.getBoolean("issupplecontract");
			boolean isorgsdivide = info.getBoolean("isorgsdivide");
			// Read from the variables map, so this is null when the option is absent.
			String thisRecOptype_s = this.getOption().getVariables().get("thisRecOptype");
			if ((isSupContract || isorgsdivide) && EmptyUtil.isNotEmpty(thisRecOptype_s) && ("suppleContract".equals(thisRecOptype_s) || "cancelContract".equals(thisRecOptype_s)) || "orgsDivideOp".equals(thisRecOptype_s) || "cancelOrgsDivide".equals(thisRecOptype_s)){
				String selectEntryIdStr =this.getOption().getVariables().get("beforeOpselectEntryId");
				Map<String, Object> paramMap = new HashMap<>(3);
				paramMap.put("dobj", info);
				paramMap.put("selectEntryIdStr", selectEntryIdStr);
				paramMap.put("opType", thisRecOptype_s);
			}
			//组织清分操作
			if(isorgsdivide && EmptyUtil.isNotEmpty(thisRecOptype_s)){
				// Cancelling the divide needs a selected entry id, and Long.valueOf throws
				// NumberFormatException if the string is not a whole number.
				String selectEntryIdStr =this.getOption().getVariables().get("beforeOpselectEntryId");
				//组织清分时记录操作标记
				if("orgsDivideOp".equals(thisRecOptype_s)){
					// Stored in the option so that afterExecuteOperationTransaction runs the
					// divide after commit.
					this.getOption().setVariableValue("recOpFlagStr", thisRecOptype_s);
				}
				//取消组织清分
				if("cancelOrgsDivide".equals(thisRecOptype_s)&&EmptyUtil.isNotEmpty(selectEntryIdStr)){
					List<Long> selectEntryList = new ArrayList<>();
					selectEntryList.add(Long.valueOf(selectEntryIdStr));
					RecBillSupDivideHelper.recBillSaveOpDoCancelDivideOp(info, selectEntryList);
				}
			}
			String sourceBillType = info.getString("sourcebilltype");
			// A bill not loaded from the database is new; only new bills from bei_intelrec get the
			// recording-way handling below.
			boolean isFromDb = info.getDataEntityState().getFromDatabase();
			//当前单据为新增单据
			if(!isFromDb && "bei_intelrec".equals(sourceBillType)){
			    // The manual flag wins over manual merge, and rule matching is tried only when
			    // neither flag is set; for example, with both returnDataByOpHand and
			    // returnDataByOpHandMerge set, ruleWay is HAND.
			    String ruleWay;
                String ruleName = null;
				if(this.getOption().containsVariable("returnDataByOpHand")){
					ruleWay = ReceredWayEnum.HAND.getValue();
				}else if(this.getOption().containsVariable("returnDataByOpHandMerge")){
					ruleWay = ReceredWayEnum.HANDMERGE.getValue();
				}else {
					ruleWay = ReceredWayEnum.RULE.getValue();
					// Needs at least one entry row, since get(0) is read.
					DynamicObject payEntry = info.getDynamicObjectCollection("entry").get(0);
					Map<String,Object> returnPay = RecPayRuleHelper.getInfoByMatchRule(info, "rec");
					// ruleName stays null unless the rule lookup returns a non-empty map.
					if(!CasHelper.isEmpty(returnPay) && returnPay.size() > 0){
						//判断是否根据规则匹配成功
						this.setRecValueByRule(returnPay, info, payEntry,"bei_intelrec");
						ruleName = (String) returnPay.get("e_rulesname");
					}
				}
				// The helper's returned list replaces detailIds, and recInfo is passed in for it
				// to fill; both feed the detail write-back after the loop.
				detailIds = ReceredWayHelper.writeInfoBeiRecInfoBei(ruleWay ,ruleName , info, recInfo, detailIds, operateOption.getVariableValue("opnumber", ""), "rec");
				// 创建收款单时，设置付款人名称;
				String payertype = info.getString("payertype");
				Long payer = info.getLong("payer");
				// The name lookup is skipped for the OTHER payer type and for an empty payer id;
				// payertype itself is used as the entity name to query.
				if(!AsstActTypeEnum.OTHER.getValue().equals(payertype) && EmptyUtil.isNoEmpty(payer)){
					QFilter filter = new QFilter("id", "=", payer);
					DynamicObject e_payerObj = QueryServiceHelper.queryOne(payertype,
							"id,name", filter.toArray());
					if(e_payerObj != null) {
						info.set("payername", e_payerObj.getString("name"));
					}
				}

				// Kept in the option for the same-name transfer step after the transaction.
				operateOption.setVariableValue("ruleWay", ruleWay);
			}
            //填充收款单分录类型
            PayAndRecFillTypeHelper.fillReceBillEntryType(info);

            // 回写源单推送提交
            if (!ReceivingBillModel.NOT_WRITE_BACK_BILLS.contains(sourceBillType)) {
				WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
				// The cast needs the primary key to be a Long.
				taskInfo.setBillId((Long)info.getPkValue());
				taskInfo.setDataEntity(info.getDataEntityType().getName());
				taskInfo.setSourceEntity(sourceBillType);
				// The task param carries the bill itself under the key info.
				Map<String,Object> param = new HashMap<>();
				param.put("info",info);
				taskInfo.setParam(param);
				taskInfos.add(taskInfo);
			}
		}
		// 回写流水明细
		if(recInfo!=null&&recInfo.size()>0){
			WriteDetailParam param = new WriteDetailParam();
			param.setRecInfo(recInfo);
			// An async global session on the cas route registers RecPayWriteDetailService with the
			// collected info and tags it with the detail ids; the entry log is then saved from the
			// same map.
			ECGlobalSession.begin("WRITE_DETAIL", DBRoute.of("cas"), true);
			ECGlobalSession.setBusinessType("workbench");
			ECGlobalSession.setAsync(true);
			ECGlobalSession.setBusinessInfo(detailIds);
			ECGlobalSession.register("fi","cas","RecPayWriteDetailService", param,null,"");
			//记录入账日志
			CasFlowConfirmLogHelper.saveEnterLog(recInfo);
		}
		//记索赔收款回写记录
		List<DynamicObject> claimList = Arrays.stream(e.getDataEntities())
				.filter(dynamicObject -> !dynamicObject.getDataEntityState().getFromDatabase() && "cas_claimcenterbill".equals(dynamicObject.getString("sourcebilltype")))
                .collect(Collectors.toList());
		// Only new bills whose source is cas_claimcenterbill are written back to claims, all in
		// one batch call.
		if(claimList != null && claimList.size() > 0){
			RecClaimBillHelper.writeBackByClaimBatch(claimList.toArray(new DynamicObject[claimList.size()]),true);
		}
		// 回写源单保存时推送
		WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.SAVE, RecBillSaveOrSubmitWriteBackConsumer.class);
	}

	/**
	 * Runs after the transaction: same-name-transfer errors are logged and ignored per bill, but
	 * an org-divide error stops the operation with a KDBizException carrying its message.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

		for(DynamicObject recbill : e.getDataEntities()){
            String sourceBillType = recbill.getString("sourcebilltype");
            //处理同名转账
            try {
                if("bei_transdetail_cas".equals(sourceBillType) || "bei_transdetail".equals(sourceBillType)|| "bei_intelrec".equals(sourceBillType)) {
                    // 当前单据关联了其他流水+业务是手动/匹配规则，进行同名转账处理
                    if (recbill.getBoolean("relateotherflow") && this.getOption().containsVariable("ruleWay")) {
                        DealCasSameTransAndRuleNameHelper.dealSameNameTrans(recbill, this.getOption().getVariableValue("ruleWay"));
                    }
                    //更新匹配状态和金额描述
                    Map<String, Object> tMatchResult = AutoMatchHelper
                            .getMatchAmount(BigDecimal.ZERO, recbill.getBigDecimal("matchamountrec"), recbill.getBigDecimal("unmatchamountrec"),
                                    recbill.getBoolean("relateotherflow"), recbill.getBigDecimal("matchamountpay"), recbill.getBigDecimal("unmatchamountpay"));
                    // getMatchAmount gets zero as its first amount together with the bill's rec
                    // and pay match figures; initMatchAmount writes the result into the match
                    // amount and flag fields, and the bill is then saved again on its own.
                    AutoMatchHelper.initMatchAmount(recbill, tMatchResult, "matchamountrec",
                            "unmatchamountrec", "matchflag", "matchflagmsg");
                    SaveServiceHelper.save(new DynamicObject[]{recbill});
                }
            }catch (Exception e2){
                logger.error("业务单据保存时处理同名转账业务报错", e2);
            }
			boolean isorgsdivide = recbill.getBoolean("isorgsdivide");
			String recOpFlagStr =this.getOption().getVariables().get("recOpFlagStr");
			// Runs only when beginOperationTransaction stored orgsDivideOp as the flag for this
			// operation.
			if(isorgsdivide&&!EmptyUtil.isEmpty(recOpFlagStr)&&("orgsDivideOp".equals(recOpFlagStr))){
				try {
					RecBillSupDivideHelper.recBillSaveOrgsDivideOp(recbill);
				}catch (Exception e1){
					logger.info("业务单据保存时组织清分操作操作报错");
					logger.error(e1);
					throw new KDBizException(e1.getMessage());
				}
			}
		}

        // 回写数电票签收
        writeBackEleRecTicket(e.getDataEntities());
    }

    /**
     * 回写数电票签收状态
     *
     * @param recBills 收款单
     */
    private void writeBackEleRecTicket(DynamicObject[] recBills) {
        // Collects the sourcebillid of each bill whose source is cas_claimcenterbill; nothing is
        // loaded when the list is empty.
        List<Long> fromClaimCenterBillIds = Arrays.stream(recBills)
                .filter(o -> "cas_claimcenterbill".equals(o.getString("sourcebilltype")))
                .map(o -> o.getLong("sourcebillid")).collect(Collectors.toList());
        try {
            //sourcebillid ~ 索赔通知单
            if(fromClaimCenterBillIds.size() > 0) {
                logger.info("ReceivRecOp writeBackEleRecTicket fromClaimCenterBills = ", fromClaimCenterBillIds.toString());
                // Those ids are loaded as cas_claimannounce bills.
                DynamicObject[] claimCenterBills = BusinessDataServiceHelper.load(fromClaimCenterBillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_claimannounce"));
                // Only claim bills with datasource elerecticket go into the map, keyed by their
                // sourceid parsed as a long; a null description becomes an empty string, and
                // Collectors.toMap throws IllegalStateException on a repeated sourceid.
                if(claimCenterBills.length > 0) {
                    //找到数电票生成的索赔通知单，回写数电票签收状态
                    Map<Long, String> eleRecTicketMap = Arrays.stream(claimCenterBills).filter(o -> "elerecticket".equals(o.getString("datasource")))
                            .collect(Collectors.toMap(o -> Long.parseLong(o.getString("sourceid")),
                                    o -> o.getString("description") == null ? "" : ((OrmLocaleValue) o.get("description")).getLocaleValue()));
                    logger.info("ReceivRecOp writeBackEleRecTicket eleRecTicketMap = ", eleRecTicketMap.keySet().toArray());
                    //多个数电票
                    DynamicObject[] eleRecTicketBills = BusinessDataServiceHelper.load(eleRecTicketMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                    // Each loaded ticket is marked signed, given its claim's description as
                    // remark, and stamped with the current user name.
                    if(eleRecTicketBills.length > 0) {
                        for(DynamicObject eleRecTicketBill : eleRecTicketBills) {
                            eleRecTicketBill.set("signopinion", "sign");
                            eleRecTicketBill.set("remark", eleRecTicketMap.get(eleRecTicketBill.getLong("id")));
                            eleRecTicketBill.set("username", RequestContext.get().getUserName());
                        }

                        // The tickets are saved in a new transaction of their own.
                        try (final TXHandle tx = TX.requiresNew()) {
                            SaveServiceHelper.save(eleRecTicketBills);
                        }
                        logger.info("ReceivRecOp writeBackEleRecTicket eleRecTicketBills save success size = ", eleRecTicketBills.length);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and rethrown, so it leaves afterExecuteOperationTransaction.
            logger.error(e);
            throw e;
        }
    }
}
