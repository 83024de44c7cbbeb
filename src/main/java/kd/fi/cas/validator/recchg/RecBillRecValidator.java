/*
 * Checks receipt bills before receipt confirmation and adds error messages to any bill that fails.
 * validate() first loads shared lookups for the whole batch: current periods, account closure,
 * system parameters, voucher status, downstream internal-finance receipts, transaction locks and
 * stored bill status. It then runs each bill through a chain of checks, where most failures end
 * that bill's checks with continue or an else branch. Bills that pass the account and voucher
 * checks and need booking are collected. After the loop they go together to the journal adapter
 * for book validation, and each exception it returns becomes one more error.
 */
package kd.fi.cas.validator.recchg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.RecBillBookJournalbuilder;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.VoucherBookHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Receives the journal adapter through its constructor; validate() uses it only for the batch book
 * check after the per-bill loop.
 */
public class RecBillRecValidator extends AbstractValidator {
    /**
     * Set once by the constructor and read only when at least one bill was collected for booking.
     */
    private JournalServiceAdapter journalServiceAdapter = null;

    public RecBillRecValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // The operation name is loaded as a localized resource and labels this validator's
        // messages.
        this.setOperationName(ResManager.loadKDString("收款单收款", "ReceivRecOp_0", "fi-cas-opplugin", new Object[0]));
    }

    @Override
    public void validate() {
        // Collected as a set, so duplicate ids collapse; the set drives the voucher check and the
        // stored-status query.
        Set<Object> idSet = Arrays.stream(this.dataEntities).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toSet());
        Set<Long> orgIdSet = Arrays.stream(this.dataEntities).map(item -> item.getDataEntity().getLong("org.id")).collect(Collectors.toSet());
        // Bills without an account bank are filtered out, so the closure map below holds entries
        // only for banks that actually appear.
        Set<Long> accountBankIdSet = Arrays.stream(this.dataEntities).filter(o1 -> CasHelper.isNotEmpty(o1.getDataEntity().getDynamicObject("accountbank"))).map(o1 -> o1.getDataEntity().getDynamicObject("accountbank").getLong("id")).collect(Collectors.toSet());
        // Keyed by org id; an org with no entry makes its bills fail the period check later.
        Map<Long, DynamicObject> orgAndCurrentPeriodMap = SystemStatusCtrolHelper.getCurrentPeriod(orgIdSet);

        boolean isContainAgent = Arrays.stream(this.dataEntities).anyMatch(item -> item.getDataEntity().getBoolean("isagent"));
        // Defaults to success, so the push-rule check runs at most once per batch and only when
        // some bill is an agent bill; one failure message then applies to every agent bill that
        // reaches that check.
        Pair<Boolean, String> agentTransInfo = Pair.of(true, "");
        if (isContainAgent) {
            try {
                // agent bills are pushed to a new receipt bill, so the conversion rule must be available
                CasBotpHelper.checkpush("cas_recbill", new String[]{"cas_recbill"});
            } catch (KDException e) {
                // Key false marks the failure, and the right side keeps the exception message for
                // the per-bill error.
                agentTransInfo = Pair.of(false, e.getMessage());
            }
        }

        Map<Long, Boolean> batchAccClosed = AccountBankHelper.isBatchClosed(accountBankIdSet);
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIdSet));
        Map<String, Map<String, Object>> systemParamsCdmMap = SystemParameterHelper.getSystemParamsCdmByOrgIds(new ArrayList<>(orgIdSet));
        if (!this.getOption().containsVariable("draftbillno")) {
            Arrays.stream(this.dataEntities).filter(item -> {
                DynamicObject billData = item.getDataEntity();
                String sourceType = (String) billData.get("sourcebilltype");
                return !"cas_claimcenterbill".equals(sourceType) && !"cas_claimbill".equals(sourceType);
            });
        }
        DynamicObject draftBill = null;
        ArrayList<DynamicObject> bizBills = new ArrayList<>(10);
        if (this.getOption().containsVariable("draftbillno")) {
            // The option value is used as the primary key of a cdm_draftbillf7 record; when it is
            // present, that draft is attached to bills in isNeedBook instead of booking them.
            Object draftBillId = this.getOption().getVariableValue("draftbillno");
            draftBill = BusinessDataServiceHelper.loadSingle(draftBillId, "cdm_draftbillf7");
        }
        // Keyed by bill primary key and read per bill only after the account-closure check passes.
        Map<Object, Boolean> voucherNotSubmitMap = VoucherBookHelper.checkVoucherNotSubmit(idSet, "cas_recbill");

        // Only bills whose receiving type has the SETTLCENTER_COLLECT biztype are gathered, and
        // their primary keys are used to find ifm_rectransbill records that point back to them.
        Set<Object> needInfoFinalIdSet = Arrays.stream(this.dataEntities).filter(item -> {
            DynamicObject billInfo = item.getDataEntity();
            String receivingBizType = billInfo.getDynamicObject("receivingtype").getString("biztype");
            return receivingBizType.equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue());
        }).map(item -> item.getDataEntity().getPkValue()).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("sourcebillid", "in", needInfoFinalIdSet);
        DynamicObjectCollection recTransBillRecordColl = QueryServiceHelper.query("ifm_rectransbill", "id,sourcebillid", new QFilter[]{qFilter});
        // Grouping by sourcebillid lets each settlement-center bill find its downstream records by
        // its own primary key.
        Map<Object, List<DynamicObject>> pkAndFinalMap = recTransBillRecordColl.stream().collect(Collectors.groupingBy(item -> item.get("sourcebillid")));

        // Keyed by the org id as a string, which is why the lookup below uses org.getString("id").
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIdSet);
        List<String> ids = Arrays.stream(this.dataEntities).map(o1 -> o1.getDataEntity().getString("id")).collect(Collectors.toList());
        // Returns the subset of these ids that TxCheckUtil reports as locked.
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        String isLock = "false";
        // When the caller sets the isLock option to "true", the lock check is skipped for every
        // bill.
        if (this.getOption().containsVariable("isLock")) {
            isLock = this.getOption().getVariableValue("isLock");
        }
        // Status is read from the database so that unsaved in-memory edits to billstatus do not
        // decide the check.
        DynamicObjectCollection dbBills = QueryServiceHelper.query(this.getEntityKey(), "id,billstatus", new QFilter("id", "in", idSet).toArray());
        Map<Long, String> statusMap = dbBills.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getString("billstatus")));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // The lock error has no continue, so the remaining checks still run and can add more
            // messages to the same bill.
            if (!"true".equals(isLock) && lockedIds.contains(info.getString("id"))) {
                String error = ResManager.loadKDString("\u8fd8\u5728\u5206\u5e03\u5f0f\u4e8b\u52a1\u4e2d\uff0c\u4e0d\u80fd\u64cd\u4f5c\u3002", "PaymentCancelPayValidator_5", "fi-cas-opplugin", new Object[0]);
                this.addMessage(dataEntity, error, ErrorLevel.Error);
            }
            DynamicObject org = info.getDynamicObject("org");
            Long currOrgId = org.getLong("id");
            // When the isHot variable is "true", the in-memory status is used instead of the
            // stored one.
            String billStatus = "true".equals(this.getOption().getVariables().get("isHot")) ? info.getString("billstatus") : statusMap.get(info.getLong("id"));

            ReceivErrorCode receivErrorCode = new ReceivErrorCode();
            // Only audited bills go on to the other checks; any other status gets this single
            // error.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.addMessage(dataEntity, receivErrorCode.STATUS_CANNOT_REC().getMessage(), ErrorLevel.Error);
            } else {
                DynamicObject orgInit = orgInitMap.get(org.getString("id"));
                if (org == null || !SystemStatusCtrolHelper.isInitEnable(orgInit)) {
                    // A missing init adds an error but does not stop the later checks.
                    this.addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
                }
                DynamicObject period = orgAndCurrentPeriodMap.get(currOrgId);
                // Without a current period the bill gets this error and skips every remaining
                // check, because they sit in the else branch.
                if (period == null) {
                    this.addMessage(dataEntity, new CasErrorCode().CURRENTPERIOD_IS_NULL().getMessage(), ErrorLevel.Error);
                } else {
                    // agent receipts need a real receiving company on every entry
                    if (info.getBoolean("isagent")) {
                        DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                        // One entry with a null realreccompany is enough to fail the whole bill.
                        boolean isNullRealRecCompany = entry.stream().anyMatch(s -> s.get("realreccompany") == null);
                        if (isNullRealRecCompany) {
                            this.addMessage(dataEntity, receivErrorCode.TRAG_CANNOT_REC().getMessage(), ErrorLevel.Error);
                        }
                        // When the push-rule check failed, the bill gets that message and continue
                        // skips its remaining checks.
                        if (!(boolean) agentTransInfo.getKey()) {
                            this.addMessage(dataEntity, agentTransInfo.getRight(), ErrorLevel.Error);
                            continue;
                        }
                    }
                    String sourceBillType = (String) info.get("sourcebilltype");
                    String hotAccount = (String) info.get("hotaccount");
                    // Draft checks apply only when no draft came in through the options, the bill
                    // is not from either claim bill type, and its hotaccount is not the HOTEDBILL
                    // value.
                    if (!this.getOption().containsVariable("draftbillno") && !"cas_claimcenterbill".equals(sourceBillType) && !"cas_claimbill".equals(sourceBillType) && !HotAccountEnum.HOTEDBILL.getValue().equals(hotAccount)) {
                        // The key comes from the settlement type; when it is empty, the warning
                        // branch below can never block the bill.
                        String key = DraftHelper.getKey(info.get("settletype"));
                        String msg = "";
                        // The cs123 parameter is looked up per org with the id as a string,
                        // matching the keys of the parameter map.
                        Boolean orgCS123Bool = (Boolean) systemParamsMap.get(currOrgId.toString()).get("cs123");
                        if (orgCS123Bool && PaymentBillPluginHelper.needSelectedDraft(info)) {
                            // When cs123 is on and the bill needs a selected draft, the caller
                            // must supply draftids; without it the bill fails and is skipped, and
                            // with it no error is added here.
                            if (!this.getOption().containsVariable("draftids")) {
                                msg = ResManager.loadKDString("\u7ed3\u7b97\u65b9\u5f0f\u7c7b\u522b\u4e3a\u6c47\u7968\u6216\u652f\u7968\u6216\u672c\u7968\u7684\u6536\u6b3e\u5355\u4e0d\u652f\u6301\u6279\u91cf\u786e\u8ba4\u6536\u6b3e\uff0c\u8bf7\u9009\u62e9\u5355\u7b14\u6570\u636e\u8fdb\u884c\u786e\u8ba4\u6536\u6b3e\u3002", "RecBillRecImpl_49", "fi-cas-business", new Object[0]);
                                this.addMessage(dataEntity, msg, ErrorLevel.Error);
                                continue;
                            }
                        } else {
                            DynamicObjectCollection draftBillCol = info.getDynamicObjectCollection("draftbill");
                            // Drafts already attached to the bill clear the message; otherwise the
                            // warning depends on the CDM parameters for this settlement key and
                            // org.
                            if (draftBillCol != null && draftBillCol.size() > 0) {
                                msg = "";
                            } else {
                                msg = DraftHelper.getRecWarnMesg(systemParamsCdmMap, key, org.getString("id"));
                            }
                            // The bill is blocked only when both the settlement key and the
                            // message are non-empty.
                            if (!kd.bos.ext.fi.botp.helper.CasHelper.isEmpty(key) && !kd.bos.ext.fi.botp.helper.CasHelper.isEmpty(msg)) {
                                this.addMessage(dataEntity, msg, ErrorLevel.Error);
                                continue;
                            }
                        }
                    }
                    DynamicObject accountBank = info.getDynamicObject("accountbank");
                    // closed accounts can't take new business
                    if (null != accountBank && batchAccClosed.get(accountBank.getLong("id")).booleanValue()) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("\u8d26\u6237%s\u5f53\u524d\u72b6\u6001\u4e3a\u5df2\u9500\u6237\uff0c\u6682\u65e0\u6cd5\u8fdb\u884c\u4e1a\u52a1\u5904\u7406\u3002", "PaymentErrorCode_47", "fi-cas-business", new Object[0]), accountBank.getString("number")), ErrorLevel.Error);
                    } else if (voucherNotSubmitMap.get(info.getPkValue())) {
                        this.addMessage(dataEntity, ResManager.loadKDString("\u51ed\u8bc1\u51b2\u9500\u672a\u5b8c\u6210\uff0c\u4e0d\u5141\u8bb8\u786e\u8ba4\u6536\u6b3e\u3002", "RecBillRecImpl_10", "fi-cas-business", new Object[0]), ErrorLevel.Error);
                    } else {
                        // isNeedBook can attach the option draft to the bill as a side effect;
                        // booking is only collected here and validated after the loop.
                        if (isNeedBook(info, draftBill)) {
                            bizBills.add(info);
                        }
                        String receivingType = info.getDynamicObject("receivingtype").getString("biztype");
                        if (receivingType.equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())) {
                            List<DynamicObject> recTransBillRecords = pkAndFinalMap.get(info.getPkValue());
                            // Any existing downstream ifm_rectransbill record blocks confirmation
                            // and ends this bill's checks.
                            if (!CollectionUtils.isEmpty(recTransBillRecords)) {
                                this.addMessage(dataEntity, ResManager.loadKDString("\u5df2\u5b58\u5728\u4e0b\u6e38\u5185\u90e8\u91d1\u878d\u6536\u6b3e\u5355\uff0c\u4e0d\u5141\u8bb8\u786e\u8ba4\u6536\u6b3e\u3002", "RecBillRecImpl_11", "fi-cas-business", new Object[0]), ErrorLevel.Error);
                                continue;
                            }
                        }

                        if (isFromClaimNoticeAndDraftBill(info)) {
                            // This error does not continue, so the payment-bill reference check
                            // below still runs.
                            this.addMessage(dataEntity, ResManager.loadKDString("\u6536\u6b3e\u5355\u5185\u7684\u7968\u636e\u6682\u672a\u767b\u8bb0\u5165\u5e93\uff0c\u4e0d\u80fd\u786e\u8ba4\u6536\u6b3e\u3002", "RecBillRecImpl_12", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                        }

                        Map<String, Integer> billNumberIndexMap = new HashMap<>(16);
                        DynamicObjectCollection entries = info.getDynamicObjectCollection("entry");
                        // i is a 1-based row number over every entry, not only payment-bill
                        // entries; for entries [other, paybill P1, paybill P2] the map holds P1→2
                        // and P2→3, and a repeated bill number keeps its last row.
                        int i = 1;
                        for (DynamicObject entry : entries) {
                            String coreBillType = entry.getString("e_corebilltype");
                            String coreBillNo = entry.getString("e_corebillno");
                            if (coreBillNo != null && "cas_paybill".equals(coreBillType)) {
                                billNumberIndexMap.put(coreBillNo, i);
                            }
                            i++;
                        }

                        // entries linked to payment bills that no longer exist can't be confirmed
                        if (!billNumberIndexMap.isEmpty()) {
                            List<String> billNumbersToQuery = new ArrayList<>(billNumberIndexMap.keySet());
                            QFilter qFilter1 = new QFilter("billno", "in", billNumbersToQuery);
                            // One query per bill looks up all its referenced payment-bill numbers
                            // at once.
                            DynamicObjectCollection query = QueryServiceHelper.query("cas_paybill", "id,billno", new QFilter[]{qFilter1});
                            Set<String> billnos = query.stream().map(s -> s.getString("billno")).collect(Collectors.toSet());
                            // Each number the query did not find adds its own error, formatted
                            // with the row index and the bill number.
                            billNumberIndexMap.entrySet().stream()
                                    .filter(s -> !billnos.contains(s.getKey()))
                                    .forEach(e -> {
                                        String billNo = e.getKey();
                                        Integer index = e.getValue();
                                        this.addMessage(dataEntity,
                                                String.format(ResManager.loadKDString("\u6536\u6b3e\u660e\u7ec6\u7b2c%1$s\u884c\uff1a\u4ed8\u6b3e\u5355%2$s\u5df2\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u5173\u8054\u8be5\u4ed8\u6b3e\u5355\u5e76\u786e\u8ba4\u6536\u6b3e\u3002", "RecBillRecImpl_50", "fi-cas-business", new Object[0]), index, billNo),
                                        ErrorLevel.Error);
                                    });
                        }
                    }
                }
            }
        }

        // The batch book check runs only when at least one bill was collected.
        if (bizBills.size() > 0) {
            Map<Long, Exception> errorResult = new HashMap();
            RecBillBookJournalbuilder builder = new RecBillBookJournalbuilder();
            // The builder is put in validation mode before it is passed to the adapter.
            builder.setIsValidata(Boolean.TRUE);
            // The adapter records failures in errorResult keyed by bill id, and the loop below
            // turns each one into an error on the matching bill.
            this.journalServiceAdapter.validateBooks(builder, bizBills, errorResult);
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject info = dataEntity.getDataEntity();
                Exception recBookExc = errorResult.get(info.getLong("id"));
                if (null != recBookExc) {
                    this.addMessage(dataEntity, recBookExc.getMessage(), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * With an option draft, the method writes the draft's number into settletnumber, replaces the
     * draftbill multi-value with just that draft, and returns false so the bill is not booked;
     * otherwise RecBillHepler decides.
     */
    private boolean isNeedBook(DynamicObject info, DynamicObject draftBill) {
        if (draftBill != null) {
            info.set("settletnumber", draftBill.getString("draftbillno"));
            info.set("draftbill", MultiBaseDataHelper.generateMultiPropValue(info, "draftbill", new DynamicObject[]{draftBill}));
            return false;
        } else {
            return RecBillHepler.isNeedBook(info);
        }
    }

    /**
     * Returns true only when the bill comes from cas_claimcenterbill, a matching cas_claimannounce
     * row exists, that first row's datasource is elerecticket, and some linked
     * cdm_electronic_sign_deal row has a sourceid of 0 or less; every other path returns false.
     */
    private boolean isFromClaimNoticeAndDraftBill(DynamicObject recBill) {
        String sourceBillType = recBill.getString("sourcebilltype");
        if ("cas_claimcenterbill".equals(sourceBillType)) {
            long sourceBillId = recBill.getLong("sourcebillid");
            QFilter qFilter = new QFilter("id", "=", sourceBillId);
            DynamicObjectCollection claimCenterBills = QueryServiceHelper.query("cas_claimannounce", "datasource,sourceid", new QFilter[]{qFilter});
            if (claimCenterBills.size() > 0) {
                boolean isFromEle = "elerecticket".equals(claimCenterBills.get(0).getString("datasource"));
                if (isFromEle) {
                    // The sourceid text of each elerecticket row is parsed as the id of an
                    // electronic signing record.
                    Object[] eleRecTicketIds = claimCenterBills.stream().filter(o -> "elerecticket".equals(o.getString("datasource"))).map(o -> Long.parseLong(o.getString("sourceid"))).toArray();
                    QFilter eleRecTicketQFilter = new QFilter("id", "in", eleRecTicketIds);
                    DynamicObjectCollection eleRecTicketBills = QueryServiceHelper.query("cdm_electronic_sign_deal", "id,sourceid", new QFilter[]{eleRecTicketQFilter});
                    // a ticket without a source id has not been registered yet
                    return !eleRecTicketBills.stream().allMatch(o -> o.getLong("sourceid") > 0L);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
