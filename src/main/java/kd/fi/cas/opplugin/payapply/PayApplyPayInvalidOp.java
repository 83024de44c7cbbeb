/*
 * Implements the refuse-payment operation on payment application bills (cas_payapplybill) for the
 * pay info rows the caller selects. The selection arrives as a JSON option variable that maps each
 * bill ID to pay info row IDs. The validator, the transaction start and the transaction end each
 * parse that variable again and reload the bills from the database. Validation rejects rows that
 * are already refused, rows in statuses that are not allowed and rows whose application line is
 * under receipt-info change. At transaction start the chosen rows are marked refused and, if
 * requested, split for a partial refusal; header fields are then resynced, the bills are saved and
 * fully refused bills go to the invalid operation. Draft bills that are no longer referenced are
 * recorded in payAppIdAndDraftId, and at transaction end they are released through the draft lock
 * helper, which is also asked to roll back if the operation rolls back.
 */
package kd.fi.cas.opplugin.payapply;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 拒付操作插件
 */
public class PayApplyPayInvalidOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PayApplyPayInvalidOp.class);
    /**
     * Name of the operation option variable that holds the JSON map of bill ID to selected pay
     * info row IDs; getPkValueMap reads it.
     */
    private static final String PKVALUE_MAP = "pkValueMap";
    /**
     * (付款)票据状态恢复/锁定服务
     */
    private DraftLockServiceHelper draftLockServiceHelper;

    /**
     * 添加变量，存储申请单ID和对应的票据ID
     */
    private Map<Long, List<Long>> payAppIdAndDraftId = new HashMap<>(8);

    /**
     * Each plugin instance gets its own helper, so the release in endOperationTransaction and the
     * later rollback call reach the same object.
     */
    public PayApplyPayInvalidOp() {
        this.draftLockServiceHelper = new DraftLockServiceHelper();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the draft info entry with its draft, transfer amount and draft log fields, plus the
        // bill number and partial payment flag, to the properties loaded for the operation's data
        // entities.
        List<String> fieldKeys = e.getFieldKeys();
        // 获取票号变动信息
        fieldKeys.add("cas_draftinfo");
        fieldKeys.add("billno");
        fieldKeys.add("ispartpayment");
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "transamount"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<Long, List<Long>> pkValueMap = getPkValueMap();
        // Works on fresh database copies keyed by bill ID, not on the operation's data entities; a
        // bill named in the option map but missing from the database is simply not processed.
        Map<Long, DynamicObject> dataEntityFromDBMap = getDataEntityFromDBMap(pkValueMap.keySet().toArray(new Long[0]));
        List<DynamicObject> mPayApplyBillSaveList = new ArrayList<>(pkValueMap.size());
        List<Long> mPayApplyBillInvalidList = new ArrayList<>(pkValueMap.size());
        List<Long> beforedraftIds;
        List<Long> afterdraftIds;
        // 修改付款信息
        DynamicObjectCollection payInfos = null;
        for (DynamicObject payApplyBill : dataEntityFromDBMap.values()) {
            // 存储变更前票据ID
            beforedraftIds = new ArrayList<>(8);
            // 存储变更后票据ID
            afterdraftIds = new ArrayList<>(8);
            payInfos = payApplyBill.getDynamicObjectCollection("cas_payinfo");
            // 获取变更前票据ID
            beforedraftIds = PayApplyBillHelper.getDraftBillList(payInfos, false);
            // The list exists for every loaded bill, because the load used this map's keys as its
            // ID filter.
            List<Long> pkValueList = pkValueMap.get(payApplyBill.getLong("id"));
            // 拒付
            payInfos.stream().filter(payInfo -> pkValueList.contains(payInfo.getLong("id")))
                    .forEach(payInfo -> payInfo.set("entry_invalid", true));
            // 部分拒付，新增拒付明细行
            partInvalidPay(payApplyBill, pkValueMap, payInfos);
            // 获取变更后票据ID
            afterdraftIds = PayApplyBillHelper.getDraftBillList(payInfos, false);
            // 将变更前后都有的移除
            beforedraftIds.removeAll(afterdraftIds);
            // 变更前有的
            if (EmptyUtil.isNoEmpty(beforedraftIds)) {
                // Only drafts referenced before the change and not after it are kept; for example,
                // before [1,2,3] and after [2,3] records [1] for release at transaction end.
                long applyId = payApplyBill.getLong("id");
                // 存储新的映射关系
                payAppIdAndDraftId.put(applyId, beforedraftIds);
            }

            // 同步主单数据
            payApplyBill = PayApplyBillHelper.updateHeaderInfo(payInfos, payApplyBill);
            // Runs after partInvalidPay and updateHeaderInfo so that part-payment and paid status
            // come from the final rows, including any new refused row.
            setPartPayStatus(payApplyBill, payInfos);
            mPayApplyBillSaveList.add(payApplyBill);

            // A bill goes to the invalid operation when every row not in CLANCEL status is
            // refused; allMatch on an empty stream is true, so a bill whose rows are all cancelled
            // also qualifies.
            if (payInfos.stream()
                    .filter(o -> !PayStatusEnum.CLANCEL.getValue().equals(o.getString("entry_paystatus")))
                    .allMatch(o -> o.getBoolean("entry_invalid"))) {
                mPayApplyBillInvalidList.add(payApplyBill.getLong("id"));
            }
        }
        // 先save
        SaveServiceHelper.save(mPayApplyBillSaveList.toArray(new DynamicObject[0]));
        // 后invalid
        if (!mPayApplyBillInvalidList.isEmpty()) {
            // The invalid operation receives only IDs, which is why the changed bills are saved
            // just before this call.
            OperationServiceHelper.executeOperate("invalid", "cas_payapplybill", mPayApplyBillInvalidList.toArray(), OperateOption.create());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        Map<Long, List<Long>> pkValueMap = getPkValueMap();
        // Reloads the bills so that the draft maps are built from the saved draft info entries.
        Map<Long, DynamicObject> dataEntityFromDBMap = getDataEntityFromDBMap(pkValueMap.keySet().toArray(new Long[0]));
        List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>();
        for (DynamicObject payApplyBill : dataEntityFromDBMap.values()) {
            long applyId = payApplyBill.getLong("id");
            // Reads the draft IDs recorded by beginOperationTransaction on this same plugin
            // instance; bills with nothing recorded are logged and skipped.
            List<Long> beforedraftIds = payAppIdAndDraftId.get(applyId);
            if (EmptyUtil.isEmpty(beforedraftIds)) {
                logger.info("need deal lock draft is null" + applyId);
                continue;
            }
            DynamicObjectCollection entrys = payApplyBill.getDynamicObjectCollection("cas_draftinfo");
            // Maps draft ID to transfer amount; when a draft ID repeats, the merge function keeps
            // the first row, so rows (draft 5, 10) and (draft 5, 20) give 5→10.
            HashMap<Long, BigDecimal> draftIdDealAmountMap =
                    entrys.stream().collect(
                            Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                                    o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
            // Uses the same keying and first-wins rule to map each draft to its draft log ID.
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream()
                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                            o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

            DraftLockInfo draftLockInfo =
                    draftLockServiceHelper.getReleaseLockInfo(payApplyBill, beforedraftIds, draftIdDealAmountMap,
                            draftIdLogIdMap);
            // Drops lock infos with no sub entries, so the helper is called only when there is
            // work, and it is called once for all bills together.
            if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                lockOrReleaseInfoList.add(draftLockInfo);
            }
        }
        if (!CollectionUtils.isEmpty(lockOrReleaseInfoList)) {
            logger.info("PayApplyPayInvalidOp updateBillsByLog is start," + JSON.toJSONString(lockOrReleaseInfoList));
            draftLockServiceHelper.releaseOrLockDraft(lockOrReleaseInfoList);
            logger.info("PayApplyPayInvalidOp updateBillsByLog is end");
        }
    }

    /**
     * Parses the option variable into a bill-ID-to-row-IDs map; if the variable is missing or the
     * JSON fails to parse, the error is logged and an empty map is returned, so every selected
     * bill then fails validation.
     */
    private Map<Long, List<Long>> getPkValueMap() {
        Map<Long, List<Long>> pkValueMap = new HashMap<>(0);
        if (getOption().containsVariable(PKVALUE_MAP)) {
            // 付款申请单ID与申请明细信息之间的ID关联信息
            String pkValueMapStr = getOption().getVariableValue(PKVALUE_MAP);
            try {
                // The JSON is parsed as a plain HashMap and copied into the typed map through a
                // raw cast.
                pkValueMap.putAll((Map) JSON.parseObject(pkValueMapStr, HashMap.class));
            } catch (Exception e1) {
                logger.info("pkValueMap参数格式错误，请核对！");
                logger.info(e1.getMessage());
            }
        }
        return pkValueMap;
    }

    /**
     * Loads the bills with the header, draft info, application entry and pay info fields this
     * plugin reads or copies, then indexes them by ID.
     */
    private Map<Long, DynamicObject> getDataEntityFromDBMap(Object[] ids) {
        DynamicObject[] dataEntityFromDB =
                BusinessDataServiceHelper.load("cas_payapplybill",
                        String.join(",", "paidstatus", "backbillflag", "partpaysche", "partpay", "billno",
                                "cas_draftinfo", "ispartpayment", String.join(".", "cas_draftinfo", "draftbillinfo")
                                , String.join(".", "cas_draftinfo", "transamount")
                                , String.join(".", "cas_draftinfo", "draftbilllogid")
                                , String.join(".", "cas_payapplyentry", "e_splitid")
                                , String.join(".", "cas_payapplyentry", "e_chgstatus")
                                , String.join(".", "cas_payinfo", "id")
                                , String.join(".", "cas_payinfo", "entry_applyid")
                                , String.join(".", "cas_payinfo", "entry_paystatus")
                                , String.join(".", "cas_payinfo", "entry_invalid")
                                , String.join(".", "cas_payinfo", "entry_draftbill")
                                , String.join(".", "cas_payinfo", "entry_payeeamount")
                                , String.join(".", "cas_payinfo", "entry_settlementtype")
                                , String.join(".", "cas_payinfo", "entry_settletnumber")
                                , String.join(".", "cas_payinfo", "entry_payeraccbank")
                                , String.join(".", "cas_payinfo", "entry_paycurrency")
                                , String.join(".", "cas_payinfo", "entry_isdiffcur")
                                , String.join(".", "cas_payinfo", "entry_exratetable")
                                , String.join(".", "cas_payinfo", "entry_exratedate")
                                , String.join(".", "cas_payinfo", "entry_exchangerate")
                                , String.join(".", "cas_payinfo", "entry_quotation")
                                , String.join(".", "cas_payinfo", "entry_payamount")
                                , String.join(".", "cas_payinfo", "entry_balance")
                                , String.join(".", "cas_payinfo", "entry_payeetype")
                                , String.join(".", "cas_payinfo", "entry_payeeid")
                                , String.join(".", "cas_payinfo", "entry_payeename")
                                , String.join(".", "cas_payinfo", "entry_payeeaccbanknum")
                                , String.join(".", "cas_payinfo", "entry_accountname")
                                , String.join(".", "cas_payinfo", "entry_recbanknumber")
                                , String.join(".", "cas_payinfo", "entry_payeebank")
                                , String.join(".", "cas_payinfo", "entry_paymentchannel")
                                , String.join(".", "cas_payinfo", "entry_paidamount")),
                        new QFilter("id", "in", ids).toArray());
        return Arrays.stream(dataEntityFromDB).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        final AbstractValidator validator = new AbstractValidator() {
            @Override
            public void validate() {
                // The validator uses the same database reload as the transaction, so it judges the
                // saved row state and not unsaved edits.
                Map<Long, List<Long>> pkValueMap = getPkValueMap();
                Map<Long, DynamicObject> dataEntityFromDBMap = getDataEntityFromDBMap(pkValueMap.keySet().toArray(new Long[0]));
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject tPayApply = dataEntity.getDataEntity();

                    // 校验选中的付款明细行是否有效
                    if (!dataEntityFromDBMap.containsKey(tPayApply.getLong("id"))
                            || !pkValueMap.containsKey(tPayApply.getLong("id"))) {
                        // A bill missing from the database or from the selection map gets the
                        // save-first message and no further checks.
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("请先保存所选付款明细，再进行拒付操作。",
                                        "PayApplyEntryEdit_19", "fi-cas-formplugin"));
                        continue;
                    }

                    DynamicObject payApplyBill = dataEntityFromDBMap.get(tPayApply.getLong("id"));
                    List<Long> pkValueList = pkValueMap.get(tPayApply.getLong("id"));
                    // 校验拒付明细行的状态
                    boolean isChkResult = payApplyBill.getDynamicObjectCollection("cas_payinfo").stream()
                            .filter(o -> pkValueList.contains(o.getLong("id"))).anyMatch(o -> {
                                // A selected row fails if it is already refused. Otherwise a
                                // partial-payment bill fails unless the row status is NOTPAYING,
                                // PAYSCHEFUND, CLANCEL or PAYING, and any other bill fails unless
                                // the status is NOTPAYING or PAYSCHEFUND. Because && binds tighter
                                // than ||, the two bill cases are separate alternatives.
                                if (o.getBoolean("entry_invalid")) {
                                    return true;
                                } else return Boolean.TRUE.equals(payApplyBill.getBoolean("ispartpayment"))
                                        && !Stream.of(PayStatusEnum.NOTPAYING.getValue(),
                                                PayStatusEnum.PAYSCHEFUND.getValue(), PayStatusEnum.CLANCEL.getValue(),
                                                PayStatusEnum.PAYING.getValue()).collect(Collectors.toSet())
                                        .contains(o.getString("entry_paystatus"))
                                        || Boolean.FALSE.equals(payApplyBill.getBoolean("ispartpayment"))
                                        && !Arrays.asList(PayStatusEnum.NOTPAYING.getValue()
                                        , PayStatusEnum.PAYSCHEFUND.getValue()).contains(o.getString("entry_paystatus"));
                            });

                    // 校验付款申请单是否处于收款信息变更中
                    Set<String> entryApplyIdList = (payApplyBill.getDynamicObjectCollection("cas_payinfo")).stream()
                            .filter(o -> pkValueList.contains(o.getLong("id")))
                            .map(item -> item.getString("entry_applyid")).distinct().collect(Collectors.toSet());
                    // Links selected pay info rows to application entry lines where entry_applyid
                    // equals e_splitid, and fails if any linked line has CHGING status.
                    boolean isInChg = (payApplyBill.getDynamicObjectCollection("cas_payapplyentry")).stream()
                            .anyMatch(o -> {
                                if (entryApplyIdList.contains(o.getString("e_splitid"))
                                        && PayApplyRecChgStatusEnum.CHGING.getValue().equals(o.getString("e_chgstatus"))) {
                                    return true;
                                }
                                return false;
                            });

                    // Only one message is added per bill, and the status error takes precedence
                    // over the change error.
                    if (isChkResult) {
                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                "拒付失败，只有付款状态=已排款/未付款且未拒付的明细行允许拒付。",
                                "PayApplyEntryEdit_17", "fi-cas-formplugin"));
                    } else if (isInChg) {
                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                "付款明细对应的申请明细正在进行收款信息变更，不可拒付。",
                                "PayApplyEntryEdit_18", "fi-cas-formplugin"));
                    }
                }
            }
        };
        e.getValidators().add(validator);
    }

    /**
     * 部分拒付待生成数据
     *
     */
    private void partInvalidPay(DynamicObject payApplyBill, Map<Long, List<Long>> pkValueMap, DynamicObjectCollection payInfos) {
        // A partial refusal applies only when the payApplyInvalid option is the string true; the
        // amount comes from the invalidamount option.
        if (!getOption().containsVariable("payApplyInvalid") ||
                !"true".equals(getOption().getVariableValue("payApplyInvalid"))) {
            return;
        }
        // 获取拒付金额
        BigDecimal invalidamount = new BigDecimal(getOption().getVariableValue("invalidamount"));
        // Stays zero if no row matches, and a zero balance later stops addNewPayInfo.
        BigDecimal balanceAmount = BigDecimal.ZERO;

        // 付款主单id
        Long payApplyBillId = payApplyBill.getLong("id");
        // 拒付明细id
        List<Long> payInfoIds = pkValueMap.get(payApplyBillId);
        // Bills that are not in the selection map are left unchanged.
        if (payInfoIds == null || pkValueMap.isEmpty()) {
            return;
        }
        DynamicObject payInfoEntry = null;

        // Only the first selected row ID is split; any other selected rows keep the refused flag
        // set in beginOperationTransaction.
        Long payInfoId = payInfoIds.get(0);

        for (DynamicObject payInfo : payInfos) {
            Long sPayInfoId = payInfo.getLong("id");
            if (!payInfoId.equals(sPayInfoId)) {
                continue;
            }
            payInfoEntry = payInfo;
            BigDecimal recAmount = payInfo.getBigDecimal("entry_payeeamount");
            // 拒付后剩余金额
            balanceAmount = recAmount.subtract(invalidamount);
            // 赋值
            payInfo.set("entry_payeeamount", balanceAmount);
            // Example: a payee amount of 100 with 30 refused leaves 70 on this row, which is
            // unmarked as refused so it stays payable. Refusing the full 100 leaves zero, so the
            // row stays refused with its amount restored to 100 and no new row is added.
            if (BigDecimal.ZERO.compareTo(balanceAmount) == 0) {
                payInfo.set("entry_invalid", true);
                // 全额拒付时保持原收款金额
                payInfo.set("entry_payeeamount", recAmount);
            } else {
                payInfo.set("entry_invalid", false);
            }
            // 已付金额
            BigDecimal paidAmount = payInfo.getBigDecimal("entry_paidamount");
            // 当为真正的部分付款
            if (BigDecimal.ZERO.compareTo(paidAmount) != 0 && balanceAmount.compareTo(paidAmount) == 0) {
                // When the row already has a non-zero paid amount equal to the remaining amount,
                // for example 70 paid after refusing 30 of 100, its status code is set to A.
                payInfo.set("entry_paystatus", "A");
            }
            break;
        }
        // Called even when no row matched; addNewPayInfo returns early on a null row or a zero
        // balance.
        addNewPayInfo(payInfoEntry, payInfos, balanceAmount, invalidamount);
    }

    /**
     * 设置部分付款字段
     *
     */
    private void setPartPayStatus(DynamicObject payApplyBill, DynamicObjectCollection payInfoEntry) {
        // Runs under the same payApplyInvalid option check as partInvalidPay.
        if (!getOption().containsVariable("payApplyInvalid") ||
                !"true".equals(getOption().getVariableValue("payApplyInvalid"))) {
            return;
        }
        boolean isPartPay = false;
        Set<String> status = new HashSet<>(16);
        Set<String> paidStatus = new HashSet<>(16);
        boolean existReject = false;
        // Puts every row's status into status, with PAYMENTSUCCESS and NOTPAYING mapped to the
        // header status values. Only non-refused rows go into paidStatus, any refused row sets
        // existReject, and any non-zero paid amount sets isPartPay.
        for (DynamicObject payInfo : payInfoEntry) {
            BigDecimal entryPaid = payInfo.getBigDecimal("entry_paidamount");
            String entryPayStatus = payInfo.getString("entry_paystatus");
            // 付款状态改变
            if (PayStatusEnum.PAYMENTSUCCESS.getValue().equals(entryPayStatus)) {
                entryPayStatus = PayApplyPayStatusEnum.SUCCESS.getValue();
            } else if (PayStatusEnum.NOTPAYING.getValue().equals(entryPayStatus)) {
                entryPayStatus = PayApplyPayStatusEnum.NOTPAYING.getValue();
            }
            if (BigDecimal.ZERO.compareTo(entryPaid) != 0) {
                isPartPay = true;
            }
            boolean isValid = payInfo.getBoolean("entry_invalid");
            if (!isValid) {
                paidStatus.add(entryPayStatus);
            } else {
                existReject = true;
            }
            status.add(entryPayStatus);
        }
        // PaymentPayHelper then sets the partial payment and paid status header fields from these
        // sets and flags.
        PaymentPayHelper.setPartPay(payApplyBill, status, isPartPay, existReject);
        PaymentPayHelper.setPaidStatus(payApplyBill, paidStatus);
    }

    /**
     * 创建新的付款明细行
     *
     */
    private void addNewPayInfo(DynamicObject payInfoEntry, DynamicObjectCollection payInfos, BigDecimal balanceAmount, BigDecimal invalidamount) {
        // No new row is added when no source row was found or the refusal took the whole amount.
        if (payInfoEntry == null || BigDecimal.ZERO.compareTo(balanceAmount) == 0) {
            return;
        }
        DynamicObject newPayInfoEntryData = payInfos.addNew();
        newPayInfoEntryData.set("id", null);
        // Copies the settlement, payer account, currency and rate, payee and channel fields from
        // the source row; entry_applyid, entry_draftbill, entry_settletnumber and entry_paidamount
        // are not copied.
        newPayInfoEntryData.set("entry_settlementtype", payInfoEntry.get("entry_settlementtype"));
        newPayInfoEntryData.set("entry_payeraccbank", payInfoEntry.get("entry_payeraccbank"));
        newPayInfoEntryData.set("entry_paycurrency", payInfoEntry.get("entry_paycurrency"));
        newPayInfoEntryData.set("entry_isdiffcur", payInfoEntry.get("entry_isdiffcur"));
        newPayInfoEntryData.set("entry_exratetable", payInfoEntry.get("entry_exratetable"));
        newPayInfoEntryData.set("entry_exratedate", payInfoEntry.get("entry_exratedate"));
        newPayInfoEntryData.set("entry_exchangerate", payInfoEntry.get("entry_exchangerate"));
        newPayInfoEntryData.set("entry_quotation", payInfoEntry.get("entry_quotation"));
        newPayInfoEntryData.set("entry_payamount", payInfoEntry.get("entry_payamount"));
        newPayInfoEntryData.set("entry_balance", payInfoEntry.get("entry_balance"));
        // 拒付金额
        newPayInfoEntryData.set("entry_payeeamount", invalidamount);
        newPayInfoEntryData.set("entry_payeetype", payInfoEntry.get("entry_payeetype"));
        newPayInfoEntryData.set("entry_payeeid", payInfoEntry.get("entry_payeeid"));
        newPayInfoEntryData.set("entry_payeename", payInfoEntry.get("entry_payeename"));
        newPayInfoEntryData.set("entry_payeeaccbanknum", payInfoEntry.get("entry_payeeaccbanknum"));
        newPayInfoEntryData.set("entry_accountname", payInfoEntry.get("entry_accountname"));
        newPayInfoEntryData.set("entry_recbanknumber", payInfoEntry.get("entry_recbanknumber"));
        newPayInfoEntryData.set("entry_payeebank", payInfoEntry.get("entry_payeebank"));
        // The new row holds the refused amount, for example 30 of an original 100, with status
        // code C and the refused flag set, so setPartPayStatus counts it as a refused row.
        newPayInfoEntryData.set("entry_paystatus", "C");
        newPayInfoEntryData.set("entry_invalid", true);
        newPayInfoEntryData.set("entry_paymentchannel", payInfoEntry.get("entry_paymentchannel"));
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Rollback is delegated to the same helper instance that endOperationTransaction used for
        // releaseOrLockDraft.
        draftLockServiceHelper.rollback();
    }
}
