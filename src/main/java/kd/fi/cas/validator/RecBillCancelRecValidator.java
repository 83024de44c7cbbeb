/*
 * Checks a batch of receipt bills (cas_recbill) before their receipt is cancelled, and attaches an
 * error to each bill entity that may not proceed. validate first checks transaction locks and
 * closed bank accounts. It then runs batch lookups up front (vouchered settlement records, bill
 * info, status, journal cancel checks, bills with tracked targets), so the per-bill loop only
 * reads sets and maps. Voucher ids gathered by validataVoucher during the loop are written as JSON
 * into the option variable "voucherIds:" for later steps. billReverseOpValidate runs last and
 * throws instead of adding a message.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.BillStatusHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Each check adds a message to the offending entity and usually goes on, so one bill can collect
 * several errors; only billReverseOpValidate stops the whole batch.
 */
public class RecBillCancelRecValidator extends AbstractValidator {

    /**
     * Option key for the serialized voucher id list; validate writes under the same literal value.
     */
    public static final String PARA_VOUCHERIDS = "voucherIds:";
    private static final Log logger = LogFactory.getLog(RecBillCancelRecValidator.class);
    /**
     * Set by the constructor; validate uses it to collect per-bill errors about cancelling journal
     * entries.
     */
    private JournalServiceAdapter journalServiceAdapter = null;

    public RecBillCancelRecValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        List<Long> recBillPks = new LinkedList<>();
        // Operation variables; the "byfca" entry lifts the two source-type bans when it is exactly
        // "true".
        Map<String, String> param = this.getOption().getVariables();
        List<String> ids = Arrays.stream(dataEntities).map(o ->  o.getDataEntity().getString("id")).collect(Collectors.toList());
        // Ids that the distributed transaction check reports as locked; membership is tested per
        // bill below.
        List<String> lockedIds = TxCheckUtil.getLocked(ids);

        // The lock check is skipped only when the "isLock" variable is exactly "true"; a missing
        // variable or any other value keeps it.
        String isLock = "false";
        if (getOption().containsVariable("isLock")) {
            isLock = getOption().getVariableValue("isLock");
        }
        for (ExtendedDataEntity data : this.dataEntities) {

            // A locked bill gets an error but is still added to recBillPks and checked further.
            if (!"true".equals(isLock) && lockedIds.contains(data.getDataEntity().getString("id"))) {
                //还在分布式事务中，不能操作
                String error = ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5",
                        "fi-cas-opplugin", new Object[0]);
                addMessage(data, error, ErrorLevel.Error);
            }

            // recBillPks feeds the two settlement record queries that follow this loop.
            recBillPks.add((Long) data.getBillPkId());
            //校验账户状态
            DynamicObject accountbank = data.getDataEntity().getDynamicObject("accountbank");
            // Only fires when a bank account is set and its acctstatus is exactly "closed"; a
            // missing account passes.
            if(CasHelper.isNotEmpty(accountbank) && "closed".equals(accountbank.getString("acctstatus"))){
                addErrorMessage(data,ResManager.loadKDString("收款账户状态是已销户状态不允许操作取消收款。","RecBillCancelRecValidator_5",
                        "fi-cas-opplugin",new Object[0]));
            }
        }

        // Union of bill ids that appear as main or assistant bill on ar_settlerecord rows with
        // isvoucher = "1"; a set, so a bill found both ways is held once.
        Set<Long> recPksWithSettleRecordsVouchered = new HashSet<>();
        QFilter otherFilter = new QFilter("isvoucher", "=", "1");
        List<Long> mainBillIds = SettleRecordQueryHelperForCas.getBillIdsByMain("ar_settlerecord", "cas_recbill",
                recBillPks.toArray(), otherFilter);
        List<Long> asstBillIds = SettleRecordQueryHelperForCas.getBillIdsByAsst("ar_settlerecord", "cas_recbill",
                recBillPks.toArray(), otherFilter);
        recPksWithSettleRecordsVouchered.addAll(mainBillIds);
        recPksWithSettleRecordsVouchered.addAll(asstBillIds);
        Set<Object> recIdSet = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getPkValue()).collect(Collectors.toSet());
        // Reads only the flags needed later; infoMap below gives lookup by id.
        DynamicObjectCollection infoDts = QueryServiceHelper.query("cas_recbill",
                "id,isrefund,hotaccount,org,confirmlogo,sourcebilltype,sourcebillid", new QFilter[]{new QFilter("id", "in", recIdSet)});
        Map<Long, DynamicObject> infoMap = infoDts.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        // Keyed by id with Collectors.toMap, which throws IllegalStateException if the same id
        // appears twice among dataEntities.
        Map<Long, DynamicObject> recIdMap = Arrays.stream(dataEntities).collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), ExtendedDataEntity::getDataEntity));
        // Holds the pk values of bills in PAY status; tested with getPkValue in the loop.
        List<Object> rightStatusBatch = BillStatusHelper.isRightStatusBatch("cas_recbill", recIdSet, BillStatusEnum.PAY);
        Map<Long, Exception> errorResult = new HashMap<>();
        // Fills errorResult with one exception per bill id whose journal entries cannot be
        // cancelled; read near the end of the loop and only when the bill has an infoMap row.
        journalServiceAdapter.validateCancelBooks(recIdMap, errorResult, new HashMap<>(), true);
        // Collects voucher ids across all bills through validataVoucher; serialized after the
        // loop.
        ArrayList<Long> voucherList = new ArrayList<>();
        Long[] recBillIds = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getLong("id")).distinct().toArray(Long[]::new);
        // Bills in this set get an error and skip every later check, including voucher collection.
        Set<Long> hasNextCdmRecBillIdSet = CasBotpHelper.getDestCdmRecBillSet(recBillIds);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject recBill = data.getDataEntity();
            // A wrong status adds an error but does not stop the remaining checks for this bill.
            if (!rightStatusBatch.contains(recBill.getPkValue())) {
                addErrorMessage(data,
                        ResManager.loadKDString("只有已收款状态的单据允许取消收款。", "ReceivErrorCode_1", "fi-cas-business", new Object[0]));
            }
            boolean isUsed = recBill.getBoolean("isused");
            if (isUsed) {
                addErrorMessage(data, ResManager.loadKDString("收款单已被使用，不能取消收款。", "ReceivErrorCode_1_1", "fi-cas-business",
                        new Object[0]));
            }
            long recBillId = recBill.getLong("id");
            if (hasNextCdmRecBillIdSet.contains(recBillId)) {
                addErrorMessage(data, ResManager.loadKDString("收款单据存在关联单据不能取消收款。", "ReceivErrorCode_1_2", "fi-cas-business",
                        new Object[0]));
                // Because of this continue, a bill with linked bills adds no vouchers to
                // voucherList and gets no settlement or journal checks.
                continue; // 已有错误，跳过本单其余校验
            }

            // Unless "byfca" is "true", bills whose sourcebilltype is fca_transdownbill or
            // fca_transupbill are rejected.
            if (!"true".equals(param.get("byfca")) && "fca_transdownbill".equals(recBill.getString("sourcebilltype"))) {
                addErrorMessage(data, ResManager.loadKDString("下拨单生成的收款单不允许取消收款。", "RecBillCancelRecImpl_0", "fi-cas-business",
                        new Object[0]));
            }
            if (!"true".equals(param.get("byfca")) && "fca_transupbill".equals(recBill.getString("sourcebilltype"))) {
                addErrorMessage(data, ResManager.loadKDString("上划单生成的收款单不允许取消收款。", "RecBillCancelRecImpl_5", "fi-cas-business",
                        new Object[0]));
            }
            // 校验票据是否允许取消收款
            DynamicObject org = recBill.getDynamicObject("org");
            DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
            // Draft bill checks run only when the bill has linked draft bills.
            if (draftbillColl.size() > 0) {
                List<Long> draftBillIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                QFilter tQFilter = new QFilter("id", "in", draftBillIds);
                // Full filter: id in draftBillIds AND (source = "cas" OR (source != "cas" AND
                // billstatus = AUDIT AND draftbillstatus in allowed list AND draftbilltranstatus =
                // "success")).
                QFilter casSource = new QFilter("source", "=", "cas");
                QFilter orCasSource = new QFilter("source", "!=", "cas");
                orCasSource.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
                String appId = AppMetadataCache.getAppInfo("cdm").getId();
                // Allowed draft statuses come from the cdm app parameter for this bill's org, as a
                // comma-separated string.
                String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08", org.getLong("id"), "noticeclaimallowstatus");
                List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
                List<String> draftBillStatusList = new ArrayList<>();
                // Blank pieces are dropped, so "a,,b" yields [a, b].
                for (String allowStatus : allowStatusList) {
                    if (!EmptyUtil.isEmpty(allowStatus)) {
                        draftBillStatusList.add(allowStatus);
                    }
                }
                orCasSource.and("draftbillstatus", "in", draftBillStatusList);
                orCasSource.and("draftbilltranstatus", "=", "success");
                tQFilter.and(casSource.or(orCasSource));
                DynamicObjectCollection draftDataArr = QueryServiceHelper.query("cdm_payandrecdraft_f7", "id", new QFilter[]{tQFilter});
                // Every linked draft must match the filter; for example 3 linked drafts with only
                // 2 matching rows gives 2 != 3, so an error is added.
                if (draftDataArr == null || draftBillIds.size() != draftDataArr.size()) {
                    // String.join uses billno as the delimiter between "【" and "】", so billno
                    // "SK001" becomes "【SK001】".
                    addErrorMessage(data, String.format(ResManager.loadKDString("%s不在允许收款关联的票据状态范围内，暂不支持取消收款。", "RecBillCancelRecImpl_6", "fi-cas-business",
                            new Object[0]), String.join(recBill.getString("billno"), "【", "】")));
                }
            }
            Set<Long> srcBill = CasBotpHelper.getSrcBillByDestBill(recBill.getLong("id"), recBill.getDataEntityType().getName(), "cas_paybill");
            // Applies only when sourcebilltype is empty but tracked source pay bills exist for
            // this bill.
            if (CasHelper.isEmpty(recBill.getString("sourcebilltype")) && !CasHelper.isEmpty(srcBill)) {
                //1取消收款时，判断单据是否由付款单转化来，如果是，则提示不允许取消收款
                addErrorMessage(data, ResManager.loadKDString("收款单已关联付款单不允许取消收款。", "RecBillCancelRecImpl_1", "fi-cas-business",
                        new Object[0]));
            }
            // May add its own error from the reverse-settlement service.
            settleValidate(data);
            //校验是否已记账
            boolean validataVoucher = validataVoucher(recBill, voucherList);
            // Error is added when validataVoucher returns true, i.e. the org parameter cs114 is
            // "1", vouchers exist, and checkVoucherIsPost returns true.
            if (validataVoucher) {
                addErrorMessage(data, ResManager.loadKDString("取消收款失败，因为取消收款时冲销凭证失败：凭证不是已过账状态。", "RecBillCancelRecImpl_4",
                        "fi-cas-business", new Object[0]));
            }

            // should only validate effect pks instead of whole set pks
            Long billPkId = (Long) data.getBillPkId();

            // Uses the set built before the loop from vouchered settlement records.
            if (recPksWithSettleRecordsVouchered.contains(billPkId)) {
                addErrorMessage(data,
                        ResManager.loadKDString("收款单对应的结算记录已经生成凭证，不能取消收款。",
                                "RecBillCancelRecValidator_1", "fi-cas-opplugin", new Object[0]));
            }

            DynamicObject info = infoMap.get(billPkId);
            // With no infoMap row, the refund, red-reversal, sales match and journal checks are
            // all skipped.
            if (!CasHelper.isEmpty(info)) {

                boolean isrefund = info.getBoolean("isrefund");

                if (isrefund) {
                    //校验是否允许取消收款
                    addErrorMessage(data, ResManager.loadKDString("已确认退票的收款单不允许取消收款。", "RecBillCancelRecValidator_0",
                            "fi-cas-opplugin", new Object[0]));
                }

                // Either reversal marker value rejects the bill.
                if (HotAccountEnum.HOTEDBILL.getValue().equals(info.getString("hotaccount"))
                        || HotAccountEnum.HOTBILL.getValue().equals(info.getString("hotaccount"))) {
                    addErrorMessage(data, ResManager.loadKDString("收款单已发生红冲业务，不允许取消收款。", "RecBillCancelRecValidator_6",
                            "fi-cas-opplugin", new Object[0]));
                }

                DynamicObjectCollection recEntryCol = data.getDataEntity().getDynamicObjectCollection("entry");
                // One entry row flagged e_matchselltag is enough to reject the bill.
                boolean matchBoolean = recEntryCol.stream().anyMatch(recEntry -> recEntry.getBoolean("e_matchselltag"));
                if (matchBoolean) {
                    addErrorMessage(data, ResManager.loadKDString("本笔收款已完成与销售订单/销售合同的匹配，不允许取消收款，如需继续操作，"
                                    + "请先前往“销售管理”/“合同管理”取消匹配。", "RecBillCancelRecValidator_3", "fi-cas-opplugin",
                            new Object[0]));
                }
                // Message comes from the exception stored by validateCancelBooks for this bill id.
                Exception exception = errorResult.get(billPkId);
                if (null != exception) {
                    addErrorMessage(data, exception.getMessage());
                }
            }

        }
        // Written after the loop, so it holds vouchers from every bill that reached
        // validataVoucher, including bills that got other errors.
        this.getOption().setVariableValue("voucherIds:", SerializationUtils.toJsonString(voucherList));
        //校验目标单据是否允许操作来源单据反写操作
        billReverseOpValidate(recIdSet, recIdMap);
    }

    /**
     * 校验目标单据是否允许操作来源单据反写操作
     */
    public void billReverseOpValidate(Set<Object> recIdSet, Map<Long, DynamicObject> recIdMap) {
        // Only targets of these types are loaded and checked; other target types are ignored.
        List<String> targetStrings = Arrays.asList("cas_recbill", "cas_paybill", "ap_finapbill");
        // Maps each target type to the ids tracked as generated from the bills in this batch.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("cas_recbill", recIdSet.toArray(new Long[0]) );
        if (CasHelper.isNotEmpty(targetBills)) {
            for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
                String targetKey = entry.getKey();
                HashSet<Long> sourcePks = entry.getValue();
                if (targetStrings.contains(targetKey)) {
                     // Loads full target bills of this type so billstatus, billno and org name can
                     // be read.
                     DynamicObject[] destBills = BusinessDataServiceHelper.load(sourcePks.toArray(), MetadataServiceHelper.getDataEntityType(targetKey));
                    for (DynamicObject destBill:destBills) {
                        boolean temp = false;
                        if("cdm_receivablebill".equals(targetKey)){
                            if(!"A".equals(destBill.getString("billstatus")) && "cas".equals(destBill.getString("source"))){
                                temp = true;
                            }
                        }else {
                            // Any billstatus other than "A" marks the target as blocking the
                            // cancel.
                            if (!"A".equals(destBill.getString("billstatus"))) {
                                temp = true;
                            }
                        }
                        if(temp){
                            // Traces the blocking target back to its source receipt bills to name
                            // the one in this batch.
                            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(targetKey, new Long[]{destBill.getLong("id")});
                            HashSet<Long> recId = sourceBills.get("cas_recbill");
                            String infoBillName = "";
                            String infoBillNumber = "";
                            Iterator<Long> iterator = recId.iterator();
                            // Source ids not in this batch are skipped; if several match, the last
                            // one seen names the message.
                            while(iterator.hasNext()){
                                DynamicObject infoBill = recIdMap.get(iterator.next());
                                if (infoBill == null) {
                                    continue;
                                }
                                infoBillName = infoBill.getDataEntityType().getDisplayName().getLocaleValue();
                                infoBillNumber = infoBill.getString("billno");
                            }
                            String billno = destBill.getString("billno");
                            // Throwing ends validation for the whole batch at the first blocking
                            // target, unlike the per-bill messages above.
                            throw new KDBizException(ResManager.loadKDString(String.format(ResManager.loadKDString("%1$s%2$s生成了%3$s公司的%4$s%5$s，目前不是暂存状态，不能删除，请先反向操作%6$s%7$s。", "ValidateReclateOperation_1", "fi-cas-business", new Object[0]), infoBillNumber,  infoBillName, destBill.getString("org.name"), billno, destBill.getDataEntityType().getDisplayName(), billno, destBill.getDataEntityType().getDisplayName()), "ValidateReclateOperation_0", "fi-cas-business", new Object[0]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the fi/ap AutoUnSettleValidate service only when the bill is the main or assistant bill
     * of some ar_settlerecord row, then adds its error if the service reports failure.
     */
    private void settleValidate(ExtendedDataEntity dataEntity) {
        DynamicObject recBill = dataEntity.getDataEntity();

        // A null extra filter means any settlement record counts, vouchered or not.
        boolean exists = SettleRecordQueryHelperForCas.isExistsSettlesByMain("ar_settlerecord", "cas_recbill", new Object[]{recBill.getPkValue()}, null);
        boolean exists2 = SettleRecordQueryHelperForCas.isExistsSettlesByAsst("ar_settlerecord", "cas_recbill", new Object[]{recBill.getPkValue()}, null);

        if (exists || exists2) {
            //已生成结算记录时校验是否允许反结算
            Object result = DispatchServiceHelper.invokeBizService("fi",
                    "ap","AutoUnSettleValidate", "unSettleValidate",
                    new Object[]{recBill});
            // A null service result adds no error.
            if(result != null){
                String messages =  ResManager.loadKDString("上游单据反写校验异常。","WriteBackTaskHelper_0", "fi-cas-business", new Object[0]);
                OperationResult operationResult=null;
                try {
                    if(result instanceof OperationResult){
                        operationResult = (OperationResult)result;
                    }
                    //操作结果
                    if (operationResult == null) return;
                    ValidateResultCollection  validateResults = operationResult.getValidateResult();
                    List<ValidateResult> validateErrors = validateResults.getValidateErrors("");
                    if(!operationResult.isSuccess()){
                        logger.info("校验结果集："+validateErrors.size());
                        // Message priority: the default text, then the first validate error's
                        // message, then the first OperateErrorInfo message if any.
                        if(validateErrors.size()>0){
                            List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
                            messages = validateErrors.get(0).getMessage();
                            if(allErrorInfo!=null && allErrorInfo.size()>0){
                                logger.info("结果集"+allErrorInfo.get(0).getMessage());
                                messages = allErrorInfo.get(0).getMessage();
                            }
                        }
                    }
                } catch (Exception e){
                    // Parsing failures are only logged; the check below still adds an error with
                    // whatever message was reached.
                    logger.info("WriteBackResultDeal"+ ExceptionUtils.getExceptionStackTraceMessage(e));
                }
                // Errors are added only for an OperationResult that reports failure.
                if(operationResult != null && !operationResult.isSuccess()){
                    addErrorMessage(dataEntity, messages);
                }
                return;
            }
        }
    }

    /**
     * Returns true only when the org's cs114 is "1", the bill has built vouchers and
     * checkVoucherIsPost returns true; vouchers found are added to voucherList.
     */
    private boolean validataVoucher(DynamicObject recBill, List<Long> voucherList) {
        // Reads parameters for the orgs of all bills in the batch on each call, then picks this
        // bill's org.
        Set<Long> recOrgIdSet = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(recOrgIdSet));
        String orgId = recBill.getDynamicObject("org").getString("id");
        // The map is keyed by the org id as a string, matching getString("id") above.
        String CS114 = (String) systemParamsMap.get(orgId).get("cs114");
        //"0"：生成后自动过账，"1"生成后不自动过账
        if ("1".equals(CS114)) {
            // 根据收款单找对应的凭证id
            Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(recBill.getPkValue()), "cas_recbill");
            // 校验凭证是否已过账
            if (vouchers == null || vouchers.size() == 0) {
                // No vouchers: nothing is added to voucherList and no error is raised.
                return Boolean.FALSE;
            }
            // Added before the posting check, so they are collected whatever checkVoucherIsPost
            // returns.
            voucherList.addAll(vouchers);
            return VoucherBookHelper.checkVoucherIsPost(vouchers);
        } else {
            return Boolean.FALSE;
        }
    }

}
