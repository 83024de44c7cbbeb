/*
 * Checks claim bills before submission and reports each failed rule as an error on the offending
 * entity. validate first locks every claim number in the batch, loads per-organisation system
 * parameters, and computes unclaimed balances from existing claim bills. It also loads the claim
 * center bills whose billno matches those claim numbers. It then walks each entity through the
 * following checks: lock result, settlement-center collection rules, and payment or receiving type
 * consistency across header and entries. Amount checks follow, split into a pay branch and a
 * receive branch, with checkFields and checkOverAmount called at the end of either branch. Checks
 * after the first failure are skipped only where the loop uses continue; other failures accumulate
 * several messages on the same entity.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.EmptyUtil;

/**
 * 认领单提交校验器
 */
public class ClaimBillSubmitValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(ClaimBillSubmitValidator.class);

    /**
     * Filled by DataLocker.batchLock in validate with the claim numbers whose lock was obtained.
     * Its counterpart failedLatKeys is local, so callers can see only the successful keys through
     * the getter below.
     */
    private Set<String> successLatKeys = new HashSet<>(2);
    public Set<String> getSuccessLatKeys() {
        return successLatKeys;
    }

    /**
     * The work in validate happens in two phases. Batch-wide lookups (org parameters, locks,
     * unclaimed balances, claim center bills) run once up front. The per-entity loop then only
     * reads those results, apart from the settlement-center lookup, which is cached per org.
     */
    @Override
    public void validate() {

        // Collects the distinct org ids so SystemParameterHelper is called once for the whole
        // batch. The org field must be non-null on every entity, or getLong is called on null.
        List<Long> orgIds = Arrays.stream(dataEntities)
                .map(item -> item.getDataEntity().getDynamicObject("org").getLong("id"))
                .distinct()
                .collect(Collectors.toList());

        // Keyed by the org id as a String; later read with String.valueOf(orgId) to fetch the
        // cs120 flag.
        Map<String, Map<String, Object>> orgParams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);

        DataLocker dataLocker = new DataLocker();

        // Claim numbers serve both as lock keys and as the billno of the claim center bills, so
        // duplicates across entities collapse into one lock and one lookup.
        Set<String> claimNoSet = Arrays.stream(dataEntities).map(dataEntity -> {
                    DynamicObject claimData = dataEntity.getDataEntity();
                    return claimData.getString("claimno");
                }
        ).collect(Collectors.toSet());

        // batchLock splits claimNoSet between successLatKeys and failedLatKeys; the loop consults
        // only the failed set.
        Set<String> failedLatKeys = new HashSet<>(claimNoSet.size());
        dataLocker.batchLock(claimNoSet, successLatKeys, failedLatKeys, "cas_claimannounce",
                "ClaimBillClaimSubmitOp");

        /**查询表单上认领通知单对应的所有认领单的未认领金额**/
        Map<String, BigDecimal> unClaimAmountMap = getUnClaimAmtMap(claimNoSet);

        // Claim center bills are matched to claim bills by billno equal to the claim bill's
        // claimno.
        QFilter billnoQf = new QFilter("billno", "in", claimNoSet);
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,billno,unclaimamount,isaddfee,fee,singlestream",
                new QFilter[]{billnoQf});
        // Collectors.toMap throws IllegalStateException if two loaded claim center bills share a
        // billno, which would abort validation for the whole batch.
        Map<String, DynamicObject> billNo_claimCenterBill = Arrays.stream(bills)
                .collect(Collectors.toMap(bill -> bill.getString("billno"), Function.identity()));
        // 机构 -> 结算中心判断结果(结算中心为TRUE)
        Map<Long, Boolean> isSettleCenterMap = new HashMap<>(16);
        //认领单提交单据校验
        dataLoop:
        for (ExtendedDataEntity data : dataEntities) {
            // The label dataLoop lets the receive branch's fee check abandon the current entity
            // from inside the entry loop.
            DynamicObject claimData = data.getDataEntity();
            String claimno = claimData.getString("claimno");

            // A claim whose lock failed gets only this message and skips every other check.
            if(failedLatKeys.contains(claimno)) {
                String msg = String.format(ResManager.loadKDString("认领通知单【%s】获取锁失败，请稍后在试。",
                        "ClaimBillAuditValidator_1",
                        "fi-cas-opplugin", new Object[0]), claimno);
                addMessage(data, msg, ErrorLevel.Error);
                continue;
            }
            // Settlement-center collection requires the org to have a bd_finorginfo record whose
            // finorgtype.type is "1", plus an inner account on the claim.
            DynamicObject recpaytype = claimData.getDynamicObject("recpaytype");
            DynamicObject org = claimData.getDynamicObject("org");
            if (!EmptyUtil.isEmpty(recpaytype)) {
                String bizType = recpaytype.getString("biztype");
                if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType)) {
                    // Cache hit: a cached FALSE rejects the claim at once, while a cached TRUE
                    // falls through to the inner-account check without querying again.
                    if (isSettleCenterMap.containsKey(org.getLong("id"))) {
                        if (!isSettleCenterMap.get(org.getLong("id"))) {
                            String msg = ResManager.loadKDString("资金组织金融机构类别不是结算中心，收款类型不能选结算中心收款。",
                                    "ClaimBillSubmitValidator_0",
                                    "fi-cas-opplugin", new Object[0]);
                            addMessage(data, msg, ErrorLevel.Error);
                            continue;
                        }
                    } else {
                        // Cache miss: one query per org decides the result, and it is stored for
                        // the remaining entities of the same org. ds.close() is called on both
                        // paths before continuing.
                        QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
                        QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
                        DataSet ds = QueryServiceHelper.queryDataSet("queryFinOrg",
                                "bd_finorginfo", "id", new QFilter[]{typeFilter.and(orgFilter)}, "");
                        if (!ds.hasNext()) {
                            isSettleCenterMap.put(org.getLong("id"), Boolean.FALSE);
                            ds.close();
                            String msg = ResManager.loadKDString("资金组织金融机构类别不是结算中心，收款类型不能选结算中心收款。",
                                    "ClaimBillSubmitValidator_0",
                                    "fi-cas-opplugin", new Object[0]);
                            addMessage(data, msg, ErrorLevel.Error);
                            continue;
                        }
                        isSettleCenterMap.put(org.getLong("id"), Boolean.TRUE);
                        ds.close();
                    }
                    // Reached only when the org is confirmed as a settlement center.
                    DynamicObject innerAccount = claimData.getDynamicObject("inneraccount");
                    if(EmptyUtil.isEmpty(innerAccount)){
                        String msg = ResManager.loadKDString("收款类型为结算中心收款时，关联内部账户信息中账号必填。",
                                "RecBillInnerAccountValidator_0",
                                "fi-cas-opplugin", new Object[0]);
                        addMessage(data, msg, ErrorLevel.Error);
                        continue;
                    }
                }
            }
            // claimtype is passed to checkOverAmount, which acts only on the CLAIM type.
            String claimtype = claimData.getString("claimtype");  //认领类型
            //收付类型（付/收）
            String businessType = claimData.getString("businesstype");
            // Either the name or the value of BusinessTypeEnum.PAY marks a pay claim. Anything
            // else, including null, takes the receive branch.
            Boolean isPay = Arrays.asList(new String[]{BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()}).contains(businessType);
            if(isPay){
                //开启多付款类型
                boolean multiPaymentType = claimData.getBoolean("multipaymenttype");
                DynamicObjectCollection payEntries = claimData.getDynamicObjectCollection("payentity");
                // Counts distinct payment type ids across entries, ignoring entries without one.
                // With no typed entries the count is 0, which passes both multi-type checks below.
                long disTypeNum = payEntries.stream().filter(entry -> entry.getDynamicObject("e_paymenttype") != null)
                        .map(entry -> entry.getDynamicObject("e_paymenttype").getLong("id"))
                        .distinct().count();
                // The multipaymenttype flag must agree with the entries. For example, flag on with
                // entries all of type id 7 gives a count of 1 and an error. Flag off with types 7
                // and 9 gives a count of 2 and also an error.
                if(multiPaymentType && disTypeNum == 1L){
                    String msg = ResManager.loadKDString("分录中只有一种付款类型，请关闭多付款类型。",
                            "ClaimBillSubmitValidator_17", "fi-cas-opplugin", new Object[0]);
                    addMessage(data, msg, ErrorLevel.Error);
                    continue;
                }
                if(!multiPaymentType && disTypeNum > 1L){
                    String msg = ResManager.loadKDString("分录中有多种付款类型，请开启多付款类型。",
                            "ClaimBillSubmitValidator_18", "fi-cas-opplugin", new Object[0]);
                    addMessage(data, msg, ErrorLevel.Error);
                    continue;
                }

                DynamicObject payType = claimData.getDynamicObject("paytype");
                Set<DynamicObject> ePaymentTypes = payEntries.stream().filter(entry -> entry.getDynamicObject("e_paymenttype") != null)
                        .map(entry -> entry.getDynamicObject("e_paymenttype")).collect(Collectors.toSet());
                // Header biztype "110" is treated as the combined type. It is rejected when
                // entries have exactly one type, and required when they have more than one.
                if(EmptyUtil.isNoEmpty(payType) && "110".equals(payType.getString("biztype")) && disTypeNum == 1L){
                    String msg = ResManager.loadKDString("分录只有一种付款类型，但认领信息中单头付款类型的业务类型为综合付款，请检查。",
                            "ClaimBillSubmitValidator_19", "fi-cas-opplugin", new Object[0]);
                    addMessage(data, msg, ErrorLevel.Error);
                    continue;
                }
                if(EmptyUtil.isNoEmpty(payType) && !"110".equals(payType.getString("biztype")) && disTypeNum > 1L){
                    String msg = ResManager.loadKDString("分录中存在多种付款类型，但认领信息中单头付款类型的业务类型不为综合付款，请检查。",
                            "ClaimBillSubmitValidator_20", "fi-cas-opplugin", new Object[0]);
                    addMessage(data, msg, ErrorLevel.Error);
                    continue;
                }
                // Given the earlier rejections, this block is reached only with multipaymenttype
                // off and at most one distinct entry type id. The first element of ePaymentTypes
                // is then compared by id with the header paytype.
                if((!multiPaymentType || disTypeNum == 1L) && EmptyUtil.isNoEmpty(payType)){
                    Iterator<DynamicObject> iterator = ePaymentTypes.iterator();
                    if(iterator.hasNext()){
                        DynamicObject ePaymentType = iterator.next();
                        if(EmptyUtil.isNoEmpty(ePaymentType) && ePaymentType.getLong("id") != payType.getLong("id")){
                            String msg = ResManager.loadKDString("分录中只有一种付款类型或非多付款类型时，分录的付款类型必须与认领信息中单头付款类型一致，请检查。",
                                    "ClaimBillSubmitValidator_21", "fi-cas-opplugin", new Object[0]);
                            addMessage(data, msg, ErrorLevel.Error);
                            continue;
                        }
                    }
                }
                // Every entry whose payment type has biztype "110" adds its own message, and there
                // is no continue, so the later amount checks still run.
                for (DynamicObject entry : payEntries) {
                    DynamicObject ePaymentType = entry.getDynamicObject("e_paymenttype");
                    if(ePaymentType != null && "110".equals(ePaymentType.getString("biztype"))){
                        String msg = ResManager.loadKDString("明细行的付款类型不能是综合付款，请检查并修改。",
                                "ClaimBillSubmitValidator_22", "fi-cas-opplugin", new Object[0]);
                        addMessage(data, msg, ErrorLevel.Error);
                    }
                }
            }else{
                //开启多收款类型
                boolean multiReceivingType = claimData.getBoolean("multireceivingtype");
                DynamicObjectCollection recEntries = claimData.getDynamicObjectCollection("entryentity");
                // Distinct receiving type ids; a count of 0 passes both multi-type checks.
                long disTypeNum = recEntries.stream().filter(entry -> entry.getDynamicObject("e_receivingtype") != null)
                        .map(entry -> entry.getDynamicObject("e_receivingtype").getLong("id"))
                        .distinct().count();
                if(multiReceivingType && disTypeNum == 1L){
                    String msg = ResManager.loadKDString("分录中只有一种收款类型，请关闭多收款类型。",
                            "ClaimBillSubmitValidator_14", "fi-cas-opplugin", new Object[0]);
                    addMessage(data, msg, ErrorLevel.Error);
                    continue;
                }
                if(!multiReceivingType && disTypeNum > 1L){
                    String msg = ResManager.loadKDString("分录中有多种收款类型，请开启多收款类型。",
                            "ClaimBillSubmitValidator_15", "fi-cas-opplugin", new Object[0]);
                    addMessage(data, msg, ErrorLevel.Error);
                    continue;
                }

                DynamicObject recPayType = claimData.getDynamicObject("recpaytype");
                Set<DynamicObject> eReceivingTypes = recEntries.stream().filter(entry -> entry.getDynamicObject("e_receivingtype") != null)
                        .map(entry -> entry.getDynamicObject("e_receivingtype")).collect(Collectors.toSet());
                // As in the pay branch, a header biztype "110" must match having more than one
                // distinct entry type.
                if(EmptyUtil.isNoEmpty(recPayType) && "110".equals(recPayType.getString("biztype")) && disTypeNum == 1L){
                    String msg = ResManager.loadKDString("分录只有一种收款类型，但认领信息中单头收款类型的业务类型为综合收款，请检查。",
                            "ClaimBillSubmitValidator_23", "fi-cas-opplugin", new Object[0]);
                    addMessage(data, msg, ErrorLevel.Error);
                    continue;
                }
                if(EmptyUtil.isNoEmpty(recPayType) && !"110".equals(recPayType.getString("biztype")) && disTypeNum > 1L){
                    String msg = ResManager.loadKDString("分录中存在多种收款类型，但认领信息中单头收款类型的业务类型不为综合收款，请检查。",
                            "ClaimBillSubmitValidator_24", "fi-cas-opplugin", new Object[0]);
                    addMessage(data, msg, ErrorLevel.Error);
                    continue;
                }
                // Reached only with multireceivingtype off and at most one distinct entry type id.
                // The first receiving type found must have the header recpaytype's id.
                if((!multiReceivingType || disTypeNum == 1L) && EmptyUtil.isNoEmpty(recPayType)){
                    Iterator<DynamicObject> iterator = eReceivingTypes.iterator();
                    if(iterator.hasNext()){
                        DynamicObject eReceivingType = iterator.next();
                        if(EmptyUtil.isNoEmpty(eReceivingType) && eReceivingType.getLong("id") != recPayType.getLong("id")){
                            String msg = ResManager.loadKDString("分录中只有一种收款类型或非多收款类型时，分录的收款类型必须与认领信息中单头收款类型一致，请检查。",
                                    "ClaimBillSubmitValidator_25", "fi-cas-opplugin", new Object[0]);
                            addMessage(data, msg, ErrorLevel.Error);
                            continue;
                        }
                    }
                }
                // Each entry with a "110" receiving type adds a message without stopping the
                // remaining checks.
                for (DynamicObject entry : recEntries) {
                    DynamicObject eReceivingType = entry.getDynamicObject("e_receivingtype");
                    if(eReceivingType != null && "110".equals(eReceivingType.getString("biztype"))){
                        String msg = ResManager.loadKDString("明细行的收款类型不能是综合收款，请检查并修改。",
                                "ClaimBillSubmitValidator_26", "fi-cas-opplugin", new Object[0]);
                        addMessage(data, msg, ErrorLevel.Error);
                    }
                }
            }

            // A claim number with no matching claim center bill gets this error, and none of the
            // amount checks below run.
            if(!billNo_claimCenterBill.containsKey(claimno)){
                String msg = ResManager.loadKDString("认领单已取消通知认领。", "ClaimBillSaveValidator_0", "fi-cas-opplugin", new Object[0]);
                addMessage(data, msg, ErrorLevel.Error);
            }else{
                Long orgId = org.getLong("id");
                //是否允许超额认领
                boolean isExcess = (Boolean)orgParams.get(String.valueOf(orgId)).get("cs120");
                DynamicObject clainmCenterBill = billNo_claimCenterBill.get(claimno);
                BigDecimal payAmount = claimData.getBigDecimal("payamount");  //付款金额
                if (isPay) {
                    BigDecimal sumpay = BigDecimal.ZERO;
                    BigDecimal sumact = BigDecimal.ZERO;
                    DynamicObjectCollection payentityCol = claimData.getDynamicObjectCollection("payentity");

                    // sumpay totals e_payableamt and sumact totals e_payactamt over all pay
                    // entries. A zero e_payactamt is flagged per entry when businesstype is
                    // literally "pay".
                    for (DynamicObject payentity : payentityCol) {
                        sumpay = sumpay.add(payentity.getBigDecimal("e_payableamt"));//应付金额之和累加
                        //认领的业务类型为付款时
                        if ("pay".equals(claimData.getString("businesstype")) && BigDecimal.ZERO.compareTo(payentity.getBigDecimal("e_payactamt")) == 0) {
                            addMessage(data, ResManager.loadKDString("实付金额应该大于零。", "ClaimBillSaveValidator_9",
                                            "fi-cas-opplugin", new Object[0]),
                                    ErrorLevel.Error);
                        }
                        sumact = sumact.add(payentity.getBigDecimal("e_payactamt"));// 实付金额之和累加
                    }
                    BigDecimal claimAmount = claimData.getBigDecimal("claimamount");// 认领金额
                    // The claimable amount is payAmount − fee + sumpay − sumact. For example,
                    // payAmount 1000, fee 5, sumpay 300, sumact 300 gives 995. For a single-stream
                    // bill the fee is added back, giving 1000.
                    BigDecimal claimNotAmount = payAmount.subtract(clainmCenterBill.getBigDecimal("fee")).add(sumpay).subtract(sumact);  //可认领金额
                    if (clainmCenterBill.getBoolean("singlestream")) {//单笔流单据，可认领金额加上其手续费
                        claimNotAmount = claimNotAmount.add(clainmCenterBill.getBigDecimal("fee"));
                    }
                    // Sign consistency rule: a positive payAmount forbids a negative claimAmount,
                    // and a negative payAmount forbids a positive one. A zero payAmount skips both
                    // checks.
                    if (payAmount.compareTo(BigDecimal.ZERO) > 0 && claimAmount.compareTo(BigDecimal.ZERO) < 0) {  //付款金额大于0，则认领金额不能小于0
                        String msg = ResManager.loadKDString("认领金额的方向必须与付款金额的方向一致。", "ClaimBillSaveValidator_7",
                                "fi-cas-opplugin", new Object[0]);
                        addMessage(data, msg, ErrorLevel.Error);
                    }
                    if (payAmount.compareTo(BigDecimal.ZERO) < 0 && claimAmount.compareTo(BigDecimal.ZERO) > 0) {  //付款金额小于0，则认领金额不能大于0
                        String msg = ResManager.loadKDString("认领金额的方向必须与付款金额的方向一致。", "ClaimBillSaveValidator_7",
                                "fi-cas-opplugin", new Object[0]);
                        addMessage(data, msg, ErrorLevel.Error);
                    }
                    // Rejects a claimAmount above the claimable amount computed above.
                    if (null != claimAmount && claimAmount.compareTo(claimNotAmount) > 0) {
                        String msg = String.format(ResManager.loadKDString("认领金额不等于0，且必须小于等于可认领金额%s", "ClaimBillSaveValidator_1",
                                "fi-cas-opplugin", new Object[0]), claimNotAmount);
                        addMessage(data, msg, ErrorLevel.Error);
                    }
                    //不允许超额认领，认领单的“实付金额”合计必须小于等于未认领金额
                    if (!isExcess) {
                        // Without over-claiming, a positive payAmount needs sumact ≤ the claim
                        // center bill's unclaimamount, e.g. 600 against 500 fails. A negative
                        // payAmount needs sumact ≥ unclaimamount, e.g. −600 against −500 fails.
                        if (payAmount.compareTo(BigDecimal.ZERO) > 0 && sumact.compareTo(clainmCenterBill.getBigDecimal("unclaimamount")) > 0) {
                            String msg = ResManager.loadKDString("不允许超额认领，即认领单明细的“实付金额”合计，必须小于等于未认领金额。", "ClaimBillSaveValidator_1_1",
                                    "fi-cas-opplugin", new Object[0]);
                            addMessage(data, msg, ErrorLevel.Error);
                        } else if(payAmount.compareTo(BigDecimal.ZERO) < 0 && sumact.compareTo(clainmCenterBill.getBigDecimal("unclaimamount")) < 0) {
                            String msg = ResManager.loadKDString("付款金额为负数，不允许超额认领，即认领单明细的“实付金额”合计，必须大于等于未认领金额。", "ClaimBillSaveValidator_1_4",
                                    "fi-cas-opplugin", new Object[0]);
                            addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                    //必填字段校验（付款类型、收款人类型、收款人）
                    checkFields(data, claimData);
                    //超额认领校验
                    checkOverAmount(isExcess, data, claimData, unClaimAmountMap, claimno, claimtype, clainmCenterBill);
                }else {
                    // Starts from the header reamount, which is increased after the loop by
                    // discounts and either the notice-level fee or the summed entry fees.
                    BigDecimal reamount = claimData.getBigDecimal("reamount");//本次可认领金额
                    DynamicObjectCollection entryentity = claimData.getDynamicObjectCollection("entryentity");
                    BigDecimal sumrec = BigDecimal.ZERO,sumfee = BigDecimal.ZERO,sumdis = BigDecimal.ZERO,sumact = BigDecimal.ZERO;
                    // 1-based row number used in messages. It is incremented only after the fee
                    // check, which is the last check that can end the row early.
                    int i = 1;
                    for (DynamicObject dynamicObject : entryentity) {
                        DynamicObject eReceivingType = dynamicObject.getDynamicObject("e_receivingtype");
                        boolean isPartReceivable = eReceivingType != null && eReceivingType.getBoolean("ispartreceivable");
                        String coreBillType = dynamicObject.getString("e_corebilltype");
                        // Refund scenario: for a rec or recticket claim whose receiving type is
                        // partly receivable and whose core bill is a payment bill, the row's
                        // e_actamt must not exceed the payment bill's actual paid amount. The
                        // payment bill is loaded once per such row.
                        if (Arrays.asList(new String[]{"recticket", "rec"})
                                .contains(businessType) && isPartReceivable && StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
                            String payBillNo = dynamicObject.getString("e_corebillno");
                            DynamicObject payBill = BusinessDataServiceHelper.loadSingle("cas_paybill", "id,billno,entry,entry.settleorg,entry.e_localamt,entry.e_actamt,currency",
                                    new QFilter[]{new QFilter("billno", "=", payBillNo)});
                            BigDecimal actAmt = dynamicObject.getBigDecimal("e_actamt");
                            DynamicObject settleOrg = dynamicObject.getDynamicObject("e_settleorg");
                            long coreBillEntryId = dynamicObject.getLong("e_corebillentryid");// 付款单核心单据明细（付款单明细）
                            if (payBill != null) {
                                DynamicObjectCollection entryCol = payBill.getDynamicObjectCollection("entry");
                                BigDecimal payActAmount = BigDecimal.ZERO;
                                // A non-zero core bill entry id selects that one payment-bill
                                // entry, or zero if it is not found. Otherwise the e_actamt of all
                                // entries with the row's settlement org is summed, ignoring
                                // entries without a settleorg.
                                if (coreBillEntryId != 0) {  //明细行存在付款单明细，则通过付款单明细id获取付款单明细行记录
                                    payActAmount = entryCol.stream().filter(entry -> coreBillEntryId == entry.getLong("id"))
                                            .map(entry -> entry.getBigDecimal("e_actamt"))
                                            .findFirst().orElse(BigDecimal.ZERO);
                                } else {
                                    payActAmount = entryCol.stream().filter(entry -> entry.getDynamicObject("settleorg") != null ?
                                                    entry.getDynamicObject("settleorg").getPkValue().equals(settleOrg.getPkValue()) : false)
                                                    .map(entry -> entry.getBigDecimal("e_actamt"))
                                                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                }
                                DynamicObject payBillCurrency = payBill.getDynamicObject("currency");
                                DynamicObject claimBillCurrency = claimData.getDynamicObject("currency");
                                // The comparison runs only when both currencies are present and
                                // equal. A currency mismatch or a missing payment bill skips it.
                                if (payBillCurrency != null && claimBillCurrency != null
                                        && payBillCurrency.getPkValue().equals(claimBillCurrency.getPkValue())
                                        && actAmt.compareTo(payActAmount) > 0) {
                                    String msg = String.format(ResManager.loadKDString("第%s行：退款的场景，实收金额必须小于等于付款单的“实付金额”，请检查是否选错付款单。", "ClaimBillSaveValidator_14",
                                            "fi-cas-opplugin", new Object[0]), Integer.valueOf(i));
                                    addMessage(data, msg, ErrorLevel.Error);
                                }
                            }
                        }
                        // For claim types other than CHANGE and APPEAL, once the notice bill
                        // carries an added fee (isaddfee), every row fee must be zero. A violation
                        // abandons the whole entity through continue dataLoop, so no sums, amount
                        // checks, checkFields or checkOverAmount run for it.
                        if(!StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype"))
                                && !StringUtils.equals(ClaimTypeEnum.APPEAL.getValue(), claimData.getString("claimtype"))
                                && clainmCenterBill.getBoolean("isaddfee")
                                && dynamicObject.getBigDecimal("e_fee").compareTo(BigDecimal.ZERO) != 0) {
                            String msg = String.format(ResManager.loadKDString("通知单已补充手续费。第%s行手续费金额必须为0，请删除此认领单并重新认领。", "ClaimBillSaveValidator_3",
                                    "fi-cas-opplugin", new Object[0]), Integer.valueOf(i));
                            addMessage(data, msg, ErrorLevel.Error);
                            continue dataLoop;
                        }
                        i++;
                        sumrec = sumrec.add(dynamicObject.getBigDecimal("e_receivableamt"));  //应收金额
                        sumfee = sumfee.add(dynamicObject.getBigDecimal("e_fee"));  //手续费
                        sumdis = sumdis.add(dynamicObject.getBigDecimal("e_discountamt"));
                        sumact = sumact.add(dynamicObject.getBigDecimal("e_actamt"));//实收金额
                    }
                    // Example: reamount 1000, sumdis 20, entry fees 5 without isaddfee gives 1025.
                    // With isaddfee and a notice fee of 8 it gives 1028. sumrec must then lie in
                    // (0, 1025].
                    reamount = reamount.add(sumdis);
                    if(clainmCenterBill.getBoolean("isaddfee")){
                        reamount = reamount.add(clainmCenterBill.getBigDecimal("fee"));//通知单补充的手续费
                    }else {
                        reamount = reamount.add(sumfee);
                    }
                    // For a positive adjusted reamount, sumrec must be > 0 and ≤ reamount. For a
                    // negative one, sumrec must be < 0 and ≥ reamount. A zero reamount triggers
                    // neither check. The amount shown is rounded half-up to the claim currency's
                    // amtprecision.
                    if(reamount.compareTo(BigDecimal.ZERO) > 0 && (sumrec.compareTo(BigDecimal.ZERO) <= 0 || sumrec.compareTo(reamount) > 0)){  //收款金额为正数,则认领金额需大于0，且小于等于可认领金额
                        String msg = String.format(ResManager.loadKDString("认领金额必须大于0，且必须小于等于可认领金额%s（收款金额+补充手续费金额+现金折扣合计）。", "ClaimBillSaveValidator_1_2",
                                "fi-cas-opplugin", new Object[0]), reamount.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
                        addMessage(data, msg, ErrorLevel.Error);
                    }else if(reamount.compareTo(BigDecimal.ZERO) < 0 && (sumrec.compareTo(BigDecimal.ZERO) >= 0 || sumrec.compareTo(reamount) < 0)){   //收款金额为负数,则认领金额需小于0，且大于等于可认领金额
                        String msg = String.format(ResManager.loadKDString("收款金额为负数，认领金额必须小于0，且必须大于等于可认领金额%s（收款金额+补充手续费金额+现金折扣合计）。", "ClaimBillSaveValidator_1_3",
                                "fi-cas-opplugin", new Object[0]), reamount.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
                        addMessage(data, msg, ErrorLevel.Error);
                    }
                    // A CHANGE claim may not alter the total received amount. sumact must equal
                    // the e_actamt total of the source claim named by sourceclaimid. If that
                    // source claim cannot be loaded, the check is skipped.
                    if(StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype"))){
                        Long sourceclaimid = claimData.getLong("sourceclaimid");
                        DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill", "entryentity.e_actamt",
                                new QFilter[]{new QFilter("id", "=", sourceclaimid)});
                        if(EmptyUtil.isNoEmpty(sourceclaims)){
                            DynamicObject sourceclaim = sourceclaims[0];
                            DynamicObjectCollection entrys = sourceclaim.getDynamicObjectCollection("entryentity");
                            BigDecimal oldsumact = entrys.stream().map(dy -> dy.getBigDecimal("e_actamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            if(sumact.compareTo(oldsumact) != 0){
                                String msg = String.format(ResManager.loadKDString("不能变更实收总金额，原实收总金额为“%s”。", "ClaimBillSaveValidator_4",
                                        "fi-cas-opplugin", new Object[0]), oldsumact.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
                                addMessage(data, msg, ErrorLevel.Error);
                            }
                        }
                    }

                    // RecClaimHelper.validateAmount returns an error text, and any non-empty
                    // result is recorded as an error.
                    String valuedateInfo = RecClaimHelper.validateAmount(claimData);
                    if(EmptyUtil.isNoEmpty(valuedateInfo)){
                        addMessage(data,valuedateInfo,ErrorLevel.Error);
                    }
                    //必填字段校验（收款类型、付款人）
                    checkFields(data, claimData);
                    //反写金额校验
                    RecBillOverAmountHelper.getWriteBackVad(claimData, WriteBackOperateEnum.SUBMITVALIDATE, true);
                    //超额认领校验
                    checkOverAmount(isExcess, data, claimData, unClaimAmountMap, claimno, claimtype, clainmCenterBill);
                }
            }
        }
    }

    /**
     * 超额认领校验
     * @param isExcess  是否允许超额认领
     */
    private void checkOverAmount(boolean isExcess, ExtendedDataEntity data, DynamicObject claimData, Map<String, BigDecimal> unClaimAmountMap,
                                 String claimno, String claimtype, DynamicObject clainmCenterBill) {
        // Runs only when over-claiming is disallowed, at least one unclaimed balance was found,
        // and the claim type is CLAIM.
        if (!isExcess && !unClaimAmountMap.isEmpty() && StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())) {//不允许超额认领&&认领类型为认领
            String headBusinessType = claimData.getString("businesstype");
            BigDecimal sumActamt = BigDecimal.ZERO;
            // Here only BusinessTypeEnum.PAY's value selects the pay entries, whereas validate's
            // isPay also accepts its name. Any other business type besides REC and RECTICKET
            // leaves sumActamt at zero.
            if (BusinessTypeEnum.PAY.getValue().equals(headBusinessType)) {
                DynamicObjectCollection entryEntity = claimData.getDynamicObjectCollection("payentity");
                for (DynamicObject dynamicObject : entryEntity) {
                    //付款明细 - 实付金额
                    BigDecimal e_payActAmt = dynamicObject.getBigDecimal("e_payactamt");
                    sumActamt = sumActamt.add(e_payActAmt);
                }
            } else if (BusinessTypeEnum.REC.getValue().equals(headBusinessType) || BusinessTypeEnum.RECTICKET.getValue().equals(headBusinessType)) {
                DynamicObjectCollection entryEntity = claimData.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entryEntity) {
                    BigDecimal e_actamt = dynamicObject.getBigDecimal("e_actamt");
                    sumActamt = sumActamt.add(e_actamt);
                }
            }

            // When no balance exists for this claim number, unClaimAmount falls back to sumActamt.
            // diff then equals −|fee| and this check never fails.
            BigDecimal unClaimAmount = sumActamt;
            if (unClaimAmountMap.get(claimno) != null) {
                unClaimAmount = unClaimAmountMap.get(claimno);
            }
            BigDecimal fee = BigDecimal.ZERO;
            if (EmptyUtil.isNoEmpty(clainmCenterBill.getBigDecimal("fee"))) {
                fee = clainmCenterBill.getBigDecimal("fee");
            }
            //认领金额合计扣除手续费后与未认领金额比较
            //diff > 0 认领金额大于可认领金额
            BigDecimal diff = sumActamt.abs().subtract(fee.abs()).subtract(unClaimAmount.abs());
            if (diff.compareTo(BigDecimal.ZERO) > 0) {
                String msg = ResManager.loadKDString("本次认领金额大于实际的可认领金额，请确认。",
                        "CAS-E-151630",
                        "fi-cas-opplugin", new Object[0]);
                addMessage(data, msg, ErrorLevel.Error);
            }
        }
    }

    /**
     * 必填字段校验
     */
    private void checkFields(ExtendedDataEntity data, DynamicObject claimData){
        //收付类型（付/收）
        String businessType = claimData.getString("businesstype");
        // The fromBatchClaim operation variable defaults to "false". When it is "true", the payee
        // or payer is required even for the "other" party type.
        Map<String,String> variables = getOption().getVariables();
        String fromBatchClaim = variables.getOrDefault("fromBatchClaim","false");
        // For pay claims, paytype and payeetype are always required. recpayee is required unless
        // payeetype is "other" outside a batch claim.
        if(Arrays.asList(new String[]{BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()}).contains(businessType)){
            DynamicObject payType = claimData.getDynamicObject("paytype");
            message(data, payType, ResManager.loadKDString("付款类型不能为空。", "ClaimBillSubmitValidator_10","fi-cas-opplugin", new Object[0]));

            String receiveType = claimData.getString("payeetype");
            message(data, receiveType, ResManager.loadKDString("收款人类型不能为空。", "ClaimBillSubmitValidator_11","fi-cas-opplugin", new Object[0]));
            if(StringUtils.equals(fromBatchClaim,"true") || !"other".equals(receiveType)){
                String recPayee = claimData.getString("recpayee");
                message(data, recPayee, ResManager.loadKDString("收款人不能为空。", "ClaimBillSubmitValidator_12","fi-cas-opplugin", new Object[0]));
            }
        }else {
            // For every non-pay claim, recpaytype is required. recpayer is required unless
            // paymenttype is "other" outside a batch claim.
            DynamicObject receiveType = claimData.getDynamicObject("recpaytype");
            message(data, receiveType, ResManager.loadKDString("收款类型不能为空。", "ClaimBillSubmitValidator_13","fi-cas-opplugin", new Object[0]));
            String paymentType = claimData.getString("paymenttype");

            if(StringUtils.equals(fromBatchClaim,"true") || !"other".equals(paymentType)){
                String recPayee = claimData.getString("recpayer");
                message(data, recPayee, ResManager.loadKDString("付款人不能为空。", "ClaimBillSaveValidator_15","fi-cas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取认领通知单对应的所有认领单的未认领金额
     * @param claimNoSet 认领通知单编号
     */
    private Map<String, BigDecimal> getUnClaimAmtMap(Set<String> claimNoSet) {
        // Result maps each claim number to its seed amount minus the entry amounts read from
        // matching claim bills. Claim numbers without matching bills are absent.
        Map<String, BigDecimal> unClaimAmountMap = new HashMap<>(2);

        // Selects existing claim bills by claim number, with a billstatus condition of B or C
        // chained onto the filter.
        QFilter claimQFilter = new QFilter("claimno", "in", claimNoSet);
        //单据状态 B、C
        final String[] status = {"B", "C"};
        claimQFilter.and("billstatus", "in", status);
        DynamicObjectCollection claimBills = QueryServiceHelper.query("cas_claimbill",
                "billno,claimno,payamount,reamount,businesstype,payentity,entryentity,payentity.e_payactamt,entryentity.e_actamt",
                claimQFilter.toArray());
        // Rows carry entry-level fields (payentity.e_payactamt, entryentity.e_actamt), and each
        // row's entry amount is subtracted from the running balance for its claim number.
        for (DynamicObject claimBill : claimBills) {
            String claimNo = claimBill.getString("claimno");   //认领通知单编号
            String businessType = claimBill.getString("businesstype");
            // The first row seen for a claim number seeds the balance: payamount for pay bills,
            // reamount for rec or recticket bills. Later rows, even from another bill with the
            // same claimno, keep reducing that same value.
            if (unClaimAmountMap.get(claimNo) == null) {
                if (BusinessTypeEnum.PAY.getValue().equals(businessType)) {
                    unClaimAmountMap.put(claimNo, claimBill.getBigDecimal("payamount"));   //付款金额
                } else if (BusinessTypeEnum.REC.getValue().equals(businessType) || BusinessTypeEnum.RECTICKET.getValue().equals(businessType)) {
                    unClaimAmountMap.put(claimNo, claimBill.getBigDecimal("reamount"));     //可认领金额
                }
            }
            BigDecimal decimal = unClaimAmountMap.get(claimNo);
            BigDecimal sumActamt = BigDecimal.ZERO;
            if (BusinessTypeEnum.PAY.getValue().equals(businessType)) {
                BigDecimal e_payActAmt = claimBill.getBigDecimal("payentity.e_payactamt");
                sumActamt = sumActamt.add(e_payActAmt);
            } else if (BusinessTypeEnum.REC.getValue().equals(businessType) || BusinessTypeEnum.RECTICKET.getValue().equals(businessType)) {
                BigDecimal e_actamt = claimBill.getBigDecimal("entryentity.e_actamt");
                sumActamt = sumActamt.add(e_actamt);
            }
            // Example: seed 1000 with rows carrying 300 and 200 leaves 1000 − 300 − 200 = 500.
            BigDecimal unClaimAmt = decimal.subtract(sumActamt);//扣减已认领的实收/实付金额
            unClaimAmountMap.put(claimNo, unClaimAmt);
        }
        return unClaimAmountMap;
    }

    /**
     * Shared required-field helper: adds the given error only when EmptyUtil considers the value
     * empty.
     */
    private void message(ExtendedDataEntity data, Object value, String message) {
        if (EmptyUtil.isEmpty(value)) {
            addMessage(data, message, ErrorLevel.Error);
        }
    }
}
