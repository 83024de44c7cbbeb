/*
 * Refuses to cancel a refund or returned note on a receiving bill unless every related bill allows
 * it, throwing KDBizException at the first failure. The related bills and the entrust source map
 * come through the constructor, and only the first data entity is read as the receiving bill. When
 * the first related bill is a payment bill, checkPayBills runs local checks on each bill and then
 * asks the upstream source services and the receivables/payables side to validate. Otherwise
 * checkAgentBills passes the whole set to RefundWriteBackHelper.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.ar.ArWriteBackHelper;
import kd.fi.cas.business.writeback.ar.bean.Result;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.refund.CancelRefundWriteBackConsumer;
import kd.fi.cas.consts.RefundConstants;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.opplugin.refund.RefundWriteBackHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.ArrayUtils;

/**
 * @desc: 收款单 取消退款 校验
 */
public class ReceivingBillCancelRefundValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(ReceivingBillCancelRefundValidator.class);

    /**
     * The type of the first element decides whether all of these bills go down the payment-bill
     * path or the agent path.
     */
    private DynamicObject[] bills;
    /**
     * When non-empty, checkPayBills builds a single payables parameter from this map and all
     * bills, instead of using the per-source-type parameters.
     */
    private Map<Long, DynamicObject> entrustSourceBills;

    public ReceivingBillCancelRefundValidator(DynamicObject[] bills, Map<Long, DynamicObject> entrustSourceBills) {
        this.bills = bills;
        this.entrustSourceBills = entrustSourceBills;
    }

    public ReceivingBillCancelRefundValidator() {
    }

    @Override
    public void validate() {

        // Only the first data entity is treated as the receiving bill; any others in the batch are
        // not checked here.
        DynamicObject revBill = dataEntities[0].getDataEntity();
        if (!revBill.getBoolean("isrefund")) {
            throw new KDBizException(ResManager.loadKDString("单据未进行退款或退票，无法取消。", "ReceivingBillCancelRefundValidator_0", "fi-cas-opplugin"));
        }

        // An empty or null array leaves nothing to validate against, so the cancel is refused
        // instead of passing.
        if (ArrayUtils.isEmpty(bills)) {
            String msg = ResManager.loadKDString("收款单未查到关联的单据,请检查。",
                    "ReceivingBillCancelRefundValidator_5", "fi-cas-opplugin");
            throw new KDBizException(msg);
        }
        // 关联单据为付款单
        if ("cas_paybill".equals(bills[0].getDataEntityType().getName())) {
            checkPayBills(revBill);
        } else { // 其他关联单据
            checkAgentBills(revBill);
        }

    }

    /**
     * Runs the checks in this order: the distributed-transaction lock, then per-bill checks for
     * trade sources, letter-of-credit arrivals, fee bills and payment applications, then
     * write-back validation per source type, and last the receivables/payables validation. Any
     * failure throws and skips the remaining steps.
     */
    private void checkPayBills(DynamicObject revBill) {
        Long revId = (Long) revBill.getPkValue();
        List<String> businessIds = Stream.of(bills).map(p -> String.valueOf(p.getPkValue())).collect(Collectors.toList());
        
        // The receiving bill's own id joins the payment bill ids, so a lock held on either side
        // blocks the cancel.
        businessIds.add(String.valueOf(revId));
        List<String> lockedIds = TxCheckUtil.getLocked(businessIds);
        if(CollectionUtils.containsAny(lockedIds, businessIds)){
            String error = ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5", "fi-cas-opplugin");
            throw new KDBizException(error);
        }

        // 筛选源单为付款申请单的付款单
        DynamicObject[] fromApplyPayBills = Arrays.stream(bills).filter(bill -> StringUtils.equals(bill.getString("sourcebilltype"), "cas_payapplybill")).toArray(DynamicObject[]::new);
        // 获取付款单对应的付款申请单信息
        Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> pair = RefundHelper.getPayBillRelaPayApplyData(fromApplyPayBills);
        // 付款单id ——》付款申请单
        Map<Long, DynamicObject> payIdAndPayApplyBillMap = pair.getKey();
        // 付款单分录id ——》付款申请单分录
        Map<Long, DynamicObject> payEntryIdAndPayApplyEntryMap = pair.getValue();

        // 查询费用明细单关联的付款单
        Map<Long, List<DynamicObject>> payBillsForFeelBillMap = queryPayBillsForFeelBill(bills);
        // 遍历付款单，与付款申请单做数据校验
        for (DynamicObject payBill : bills) {
            String sourceBillType = payBill.getString("sourcebilltype");
            // A bill in status F whose source type is in TRADE_BILL_TYPE is rejected outright, and
            // the message names its upstream bill number.
            if ("F".equals(payBill.getString("billstatus")) && RefundConstants.TRADE_BILL_TYPE.contains(sourceBillType)) {
                String msg = String.format(ResManager.loadKDString("付款单存在上游:%s不允许操作取消退票。",
                        "ReceivingBillCancelRefundValidator_4", "fi-cas-opplugin"), payBill.getString("sourcebillnumber"));
                throw new KDBizException(msg);
            }


            Long sourceBillId = payBill.getLong("sourcebillid");
            if (EmptyUtil.isNoEmpty(sourceBillId) && "lc_arrival".equals(sourceBillType)) {
                DynamicObject arrival = BusinessDataServiceHelper.loadSingle(sourceBillId, "lc_arrival");
                DynamicObjectCollection entrys = arrival.getDynamicObjectCollection("entrys");
                String billNo = payBill.getString("billno");
                // The arrival's entries are scanned from last to first until the entry whose payno
                // equals this bill's billno. Any payment-type entry met before that means the
                // arrival was paid again. Example: entries [A, B], this bill A, B has operatetype
                // payment; the scan reaches B first and throws. With no matching entry, the whole
                // list is scanned.
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    String payNo = entry.getString("payno");
                    if (billNo.equals(payNo)) {
                        break;
                    }
                    String operateType = entry.getString("operatetype");
                    if ("payment".equals(operateType)) {
                        String msg = ResManager.loadKDString("收款单确认退票时选择的付款单关联的信用证到单已重新付款，不允许再取消确认退款退票。", "ReceivingBillCancelRefundValidator_1", "fi-cas-opplugin");
                        throw new KDBizException(msg);
                    }
                }

            }

            // 关联出账（包含付款处理单）手续费单
            if (EmptyUtil.isNoEmpty(payBillsForFeelBillMap.get(sourceBillId))) {
                // The map is keyed by the fee bill ids that fee-sourced payment bills carry in
                // sourcebillid, so the lookup uses this bill's sourcebillid.
                feeBillCancelRefundVerify(payBillsForFeelBillMap.get(sourceBillId), sourceBillId, payBill);
            }

            // Only bills whose source is a payment application are in this map; for the others
            // payApply is null and the entry checks below are skipped.
            DynamicObject payApply = payIdAndPayApplyBillMap.get(payBill.getLong("id"));
            // 获取付款单的分录信息
            DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                // 如果付款单关联的付款申请单存在
                if (EmptyUtil.isNoEmpty(payApply) && payApply.getBoolean("refundandrepay")) {
                    // The application entry is found through the payment bill entry id. A payment
                    // entry with no matching application entry skips the checks.
                    DynamicObject currentPayApplyEntry = payEntryIdAndPayApplyEntryMap.get(entry.getLong("id"));
                    long entryRelaRecBillId = revBill.getLong("id");
                    DynamicObjectCollection payInfoEntries = payApply.getDynamicObjectCollection("cas_payinfo");

                    // 获取当前付款申请单分录
                    if (EmptyUtil.isNoEmpty(currentPayApplyEntry)) {
                        long entryRelaEntryId = currentPayApplyEntry.getLong("id");
                        String refundType = revBill.getString("refundtype");
                        /*
                          1.判断退票退单时，【是否退票】是否选为“是”，退款】是否选为“是”
                          2.查看付款处理单的处理状态，如果存在不为“未付款”或“已取消”的，提示：关联的付款申请单已
                         每次下推付款处理单处理，不允许取消确认退款退票。
                         */
                        logger.info("[checkPayBills]与付款申请单对应分录进行校验，退款类型：{}，付款单分录Id：{}，申请单分录id：{}，申请单分录是否退票：{}，申请单分录是否退款：{}",
                                refundType,
                                entry.getLong("id"),
                                currentPayApplyEntry.getPkValue(),
                                currentPayApplyEntry.getBoolean("entry_backbill"),
                                currentPayApplyEntry.getBoolean("entry_refund"));

                        logger.info("[checkPayBills]与付款申请单对应分录进行校验，付款单所有分录id：{}",payEntryIdAndPayApplyEntryMap.keySet());

                        // Payment-info rows of the application count only when they match both
                        // this application entry and this receiving bill, so rows made for other
                        // refunds are ignored.
                        List<DynamicObject> resultList = payInfoEntries.stream().filter(e -> (entryRelaEntryId == e.getLong("entry_relaentryid")) && (entryRelaRecBillId == e.getLong("entry_relarecbillid"))).collect(Collectors.toList());

                        if (EmptyUtil.isNoEmpty(resultList)) {
                            // A renote needs entry_backbill and a refund needs entry_refund. Any
                            // other refundtype value passes this check.
                            if (("renote".equals(refundType)  && !currentPayApplyEntry.getBoolean("entry_backbill"))
                                   ||  ("refund".equals(refundType)  &&!currentPayApplyEntry.getBoolean("entry_refund"))) {
                                // 单据关联的付款申请单、【是否退票】【是否退款】必须为“是”。
                                throw new KDBizException(ResManager.loadKDString("业务单据关联付款申请单的“退款/退票”必须为“是”。", "RevBillRefundRenoteValidator_0", "fi-cas-opplugin"));
                            }
                            // A matched row whose pay status is neither not-paying nor cancelled
                            // means the application was pushed to payment processing again.
                            if (resultList.stream().anyMatch(e ->
                                    !(StringUtils.equals(e.getString("entry_paystatus"), PayStatusEnum.NOTPAYING.getValue())
                                            || StringUtils.equals(e.getString("entry_paystatus"), PayStatusEnum.CLANCEL.getValue())))) {
                                throw new KDBizException(ResManager.loadKDString("业务单据关联的付款申请单已再次下推付款处理单，不允许取消退款退票。", "RevBillRefundRenoteValidator_1", "fi-cas-opplugin"));
                            }
                        }
                    }
                }
            }
        }

        // Entrust-target payment bills are left out of the per-source write-back validation. When
        // entrustSourceBills is non-empty, they are still covered by the final payables call.
        List<DynamicObject> writeBackBills = Arrays.stream(bills).filter(b -> !PaymentServiceHelper.isEntrustTargetPayBill(b)).collect(Collectors.toList());
        Map<String, List<DynamicObject>> billBySourceMap = writeBackBills
            .stream()
            .filter(b -> !PaymentServiceHelper.isEntrustTargetPayBill(b))
            .collect(Collectors.groupingBy(p -> p.getString("sourcebilltype")));

        // A refundtype of refund picks cancel-refund validation. Every other value, null included,
        // picks cancel-renote.
        WriteBackOperateEnum operate;
        if ("refund".equals(revBill.getString("refundtype"))) {
            operate = WriteBackOperateEnum.CANCELREFUNDVALIDATE;
        } else {
            operate = WriteBackOperateEnum.CANCELRENOTEVALIDATE;
        }

        List<RefundRenoteOrCancelParam> refundParams = new ArrayList<>(billBySourceMap.size());
        // One parameter is built for each source type and kept for the final receivables/payables
        // call. This includes AR/AP sources, which skip the checks that follow.
        for (Map.Entry<String, List<DynamicObject>> billEntry : billBySourceMap.entrySet()) {
            String sourceBillType = billEntry.getKey();
            List<DynamicObject> payBillList = billEntry.getValue();
            try {

                CancelRefundWriteBackConsumer cancelConsumer = new CancelRefundWriteBackConsumer(revId, payBillList);
                RefundRenoteOrCancelParam cancelParam = cancelConsumer.initInvokeParams("cas_paybill", sourceBillType, operate);
                refundParams.add(cancelParam);

                // 如果上游是 应收单\应付单
                if (ArWriteBackHelper.isArApSourceType(sourceBillType)) {
                    // 如果上游是 应收单\应付单，这里什么都不校验
                    continue;
                }

                // 如果上游是采购单
                checkPurchaseBill(sourceBillType, cancelParam);

                // 回写源单进行校验
                Object sourceValidatorRes = WriteBackTaskHelper.batchAddWriteBackTask(payBillList.toArray(new DynamicObject[0]),
                        sourceBillType, operate, cancelConsumer, null);

                // A null result from the write-back task counts as passing.
                if (sourceValidatorRes == null) {
                    continue;
                }

                // Whatever object the task returns is converted to Result through JSON. Any code
                // other than "0" fails with that result's error info.
                Result sourceValidatorResult = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(sourceValidatorRes), Result.class);
                if (!"0".equals(sourceValidatorResult.getCode())) {
                    throw new KDBizException(sourceValidatorResult.getErrorInfo());
                }

            } catch (Exception e) {
                // Every exception, including the KDBizException thrown inside this try, is logged
                // and rethrown as a new KDBizException that keeps only the message.
                logger.error("cancel refund or renote validator error", e);
                throw new KDBizException(e.getMessage());
            }
        }

        // 通知应收应付校验是否能够取消退款退票
        if(entrustSourceBills.isEmpty()) {
            // bill type 就是付款单
            ArWriteBackHelper.arApValidate(revId, operate, refundParams, "CancelRefundAndRenoteValidateService");
        }else {
            // With entrust sources, the single payables parameter is built from every bill,
            // including the entrust-target bills excluded above.
            List<DynamicObject> billList = Arrays.stream(bills).collect(Collectors.toList());
            RefundRenoteOrCancelParam param = ArWriteBackHelper.buildApCancelRefundParam(revId, billList, entrustSourceBills, operate);
            ArWriteBackHelper.arApValidate(revId, operate, Collections.singletonList(param), "CancelRefundAndRenoteValidateService");
        }
    }

    /**
     * Non-payment related bills get no local checks. The same refundtype rule picks the operation,
     * and the agent write-back helper does the validation.
     */
    private void checkAgentBills(DynamicObject revBill) {
        Long revId = (Long) revBill.getPkValue();

        // 按退款或退票确定校验操作
        boolean isRefund = "refund".equals(revBill.getString("refundtype"));
        WriteBackOperateEnum operate;
        if (isRefund) {
            operate = WriteBackOperateEnum.CANCELREFUNDVALIDATE;
        } else {
            operate = WriteBackOperateEnum.CANCELRENOTEVALIDATE;
        }

        RefundWriteBackHelper.agentWriteBack(revId, operate, bills);
    }

    /**
     * 查询费用明细单关联的付款单
     *
     * @param payBills 付款单
     * @return 费用明细单id ——》关联付款单（按创建时间倒序）
     */
    private Map<Long, List<DynamicObject>> queryPayBillsForFeelBill(DynamicObject[] payBills) {
        // Returns an empty map without querying when no bill has source type cfm_feebill.
        // Otherwise every payment bill that points at those fee bills is queried, not only the
        // given ones, so index zero of each list is the newest bill overall. Example: fee bill 7
        // with bills created at 10:00 and 11:00 maps to [11:00 bill, 10:00 bill].
        Map<Long, List<DynamicObject>> latestPayBillMap = new HashMap<>(payBills.length);
        Set<Long> feeBillIds = Arrays.stream(payBills).filter(payBill -> EmptyUtil.isNotEmpty(payBill.getString("sourcebilltype")) && "cfm_feebill".equals(payBill.getString("sourcebilltype")))
                .map(payBill -> payBill.getLong("sourcebillid")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(feeBillIds)) {
            return latestPayBillMap;
        }
        QFilter payFilter = new QFilter("sourcebillid", "in", feeBillIds);
        DynamicObjectCollection latestPayBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,sourcebillid,createtime", payFilter.toArray());
        latestPayBillMap = latestPayBills.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("sourcebillid"),
                Collectors.collectingAndThen(Collectors.toList(),
                        groups -> groups.stream().sorted(Comparator.comparing((Function<DynamicObject, Date>) pay -> pay.getDate("createtime")).reversed()).collect(Collectors.toList()))));
        return latestPayBillMap;
    }

    /**
     * 取消退款退票时，校验手续费单
     *
     * @param payBills       关联付款单（当前收款单下推手续费单生成的最近一次的关联付款单）
     * @param feeBillId      手续费单id
     * @param currentPayBill 当前付款单
     */
    private static void feeBillCancelRefundVerify(List<DynamicObject> payBills, Long feeBillId, DynamicObject currentPayBill) {
        /**
         * 1. 当前收款单下推手续费单生成的付款处理单，存在在途的付款处理单 -> 异常【业务单据关联费用明细单存在在途的付款处理单。】
         * 2. 根据手续费单id查询到费用明细单的是否结算单据，且是否结算为否
         */
        DynamicObject latestPayBill = payBills.get(0);
        // Only the newest payment bill for the fee bill is checked. Its status must be renote or
        // refund; any other status means a later payment is still in progress.
        String payBillStatus = latestPayBill.getString("billstatus");
        if (!(BillStatusEnum.RENOTE.getValue().equals(payBillStatus) || BillStatusEnum.REFUND.getValue().equals(payBillStatus))) {
            throw new KDBizException(ResManager.loadKDString("业务单据关联费用明细单存在在途的付款处理单。", "ReceivingBillRefundPlugin_8", "fi-cas-formplugin"));
        }
        // The fee bill itself must not be settled.
        DynamicObject feeBill = QueryServiceHelper.queryOne("cfm_feebill", "id,issettle", new QFilter("id", "=", feeBillId).toArray());
        boolean issettle = feeBill.getBoolean("issettle");
        if (issettle) {
            throw new KDBizException(ResManager.loadKDString("业务单据关联费用明细单的“已结算”不为否。", "ReceivingBillRefundPlugin_9", "fi-cas-formplugin"));
        }

        // The bill being cancelled must be that newest payment bill, so a fee-bill refund can only
        // be undone from its most recent payment.
        long latestPayBillId = latestPayBill.getLong("id");
        long currentPayBillId = currentPayBill.getLong("id");
        if (EmptyUtil.isNoEmpty(latestPayBillId) && EmptyUtil.isNoEmpty(currentPayBillId) && latestPayBillId != currentPayBillId) {
            throw new KDBizException(ResManager.loadKDString("收款处理单不是最近一次进行退款退票的关联单据。", "ReceivingBillRefundPlugin_12", "fi-cas-formplugin"));
        }
    }

    /**
     * 取消校验，采购合同、采购订单下推付款/付款处理单
     *
     * @param sourceBillType
     * @param cancelParam
     */
    private void checkPurchaseBill(String sourceBillType,
                                   final RefundRenoteOrCancelParam cancelParam) {
        // 外协加工合同
        boolean isScpo = "sctm_scpo".equals(sourceBillType);
        // 采购订单
        if (!isScpo && !"pm_purorderbill".equals(sourceBillType)) {
            // Only subcontract processing contracts (sctm_scpo) and purchase orders need this
            // check; other source types return at once.
            return;
        }
        // 退款退票信息
        List<RefundPayBillInfo> refundPayInfos = cancelParam.getRefundPayInfos();
        if (CollectionUtils.isEmpty(refundPayInfos)) {
            return;
        }

        // Flattens the nested pay-bill and entry refund data into one map per entry, the shape the
        // remote purchase services take.
        List<Map<String, Object>> paramList = new ArrayList<>();
        for (RefundPayBillInfo refundPayInfo : refundPayInfos) {
            // 分录信息
            List<RefundEntryInfo> entryInfos = refundPayInfo.getEntryInfos();
            if (CollectionUtils.isEmpty(entryInfos)) {
                continue;
            }
            for (RefundEntryInfo entryInfo : entryInfos) {
                Map<String, Object> entryParam = new HashMap<>(10);
                // 外协加工（付款）、采购订单（付款）、采购订单（付款处理单）
                entryParam.put("paymentBizType", entryInfo.getPaymentBizType());
                // sctm_scpo或pm_purorderbill
                entryParam.put("sourceBillType", sourceBillType);
                // 核心单据类型：外协加工合同、采购订单
                entryParam.put("coreBillType", entryInfo.getCoreBillType());
                // 核心单据id
                entryParam.put("coreBillId", entryInfo.getCoreBillId());
                // 核心单据分录id
                entryParam.put("coreBillEntryId", entryInfo.getCoreBillEntryId());
                // 分录的退款金额
                entryParam.put("refundAmt", entryInfo.getRefundAmt());
                paramList.add(entryParam);
            }
        }
        logger.info("start checkPurchaseBill: " + SerializationUtils.toJsonString(paramList));
        // When no entry is present, nothing is sent and no remote call is made.
        if (CollectionUtils.isEmpty(paramList)) {
            return;
        }
        Object resultObj;
        // The sctm service checks subcontract contracts and the pm service checks purchase orders,
        // both with the same method and argument list.
        if (isScpo) {
            resultObj = DispatchServiceHelper.invokeBizService(
                    "scmc",
                    "sctm",
                    "SctmPoFiValidateService",
                    "verifyPayPrePayAmount",
                    new Object[]{paramList});
        } else {
            resultObj = DispatchServiceHelper.invokeBizService(
                    "scmc",
                    "pm",
                    "PurOrderFiValidateService",
                    "verifyPayPrePayAmount",
                    new Object[]{paramList});
        }


        // A null result counts as passing. Otherwise the JSON round trip maps the result onto
        // Result, and any code other than "0" throws with its error info.
        if (resultObj != null) {
            String resultJson = SerializationUtils.toJsonString(resultObj);
            logger.info("end checkPurchaseBill result: " + resultJson);
            Result result = SerializationUtils.fromJsonString(resultJson, Result.class);
            if (!"0".equals(result.getCode()))
            {
                throw new KDBizException(result.getErrorInfo());
            }
        }
    }

}
