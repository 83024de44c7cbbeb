/*
 * Runs the confirm-payment operation for payment bills inside the platform's operation lifecycle.
 * beforeExecuteOperationTransaction takes a mutex lock per bill, and onReturnOperation or
 * rollbackOperation frees it. beginOperationTransaction first handles any pre-selected drafts. It
 * then updates status, pay date, rate and fee fields on the bills and their qualifying source
 * bills. It queues write-back tasks, generates receiving bills, books journals and pushes AP.
 * endOperationTransaction updates draft ledger entries from state that the earlier steps recorded
 * in instance fields (pkIds, orgIds, batchRecIdList, updateBillLogIdSet, updateEndorsedIdSet), so
 * the callbacks must run in the platform's order. afterExecuteOperationTransaction reloads the
 * bills for purchase pre-generation, voucher checks, fee-payment pushes and a sync trigger.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.business.opservice.helper.PaymentSaleServiceHelper;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.DraftTradeInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.opplugin.overdraft.PaymentPayJournalServiceValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPayPreValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPayValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPrePayForDraftValidator;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.DraftBillUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.paymentbill.PaymentLCOpenValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款单-确认付款-执行事务
 */
public class PaymentPayOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(PaymentPayOp.class);
    /**
     * 加锁成功的
     */
    private Set<String> succLockSet = new HashSet<>();
    /**
     *  存储需要修改的背书单明细信息
     */
    private Set<Long> updateBillLogIdSet = new HashSet<>();

    /**
     * One adapter is shared by the journal validator added in onAddValidators and by the
     * settle-type booking branch of batchPayProcess. The rate and fee update branch of
     * batchPayProcess creates its own adapter instead.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    /**
     * Collects the draft lock releases made in updateCompleteDraftBill, so that rollbackOperation
     * can undo them through draftLockServiceHelper.rollback().
     */
    private DraftLockServiceHelper draftLockServiceHelper;

    /**
     *  存储修改票据的背书单id
     */
    private Set<Long> updateEndorsedIdSet = new HashSet<>();

    /**
     *  保存批量选票的付款单id
     */
    private List<Long> batchRecIdList = new ArrayList<>(16);
    /**
     * Holds the ids of the bills in this operation, captured in beginOperationTransaction.
     * afterExecuteOperationTransaction reuses them to reload the saved bills from the database.
     */
    private Long[] pkIds;
    /**
     * Distinct org ids of the operation's bills that have a non-empty org. The cs088 lookup and
     * the selectpaydate lookup for non-entrusted bills are keyed on this set.
     */
    private Set<Long> orgIds;

    /**
     * The draft lock helper is created per plug-in instance, so the release state it records
     * belongs to one operation run.
     */
    public PaymentPayOp() {
        draftLockServiceHelper = new DraftLockServiceHelper();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field the later steps read from the data entities must be listed here, or it is
        // not loaded. Dotted keys pull properties of sub-entries or referenced base data. An
        // example is the settlement type's settlementtype, which the promissory check in
        // batchPayProcess reads.
        List<String> list = e.getFieldKeys();
        list.add("billno");
        list.add("id");
        list.add("billstatus");
        list.add("bizdate");
        list.add("billtype");
        list.add("paymenttype");
        list.add("payeetype");
        list.add("description");
        list.add("issingle");
        list.add("org");
        list.add("payeracctcash");
        list.add("payeracctbank");
        list.add("payerbank");
        list.add("payee");
        list.add("payeeformid");
        list.add("payeename");
        list.add("payeeaccformid");
        list.add("payeeacctbank");
        list.add("payeebanknum");
        list.add("payeebank");
        list.add("payeebankname");
        list.add("actpayamt");
        list.add("currency");
        list.add("exchangerate");
        list.add("localamt");
        list.add("settletype");
        list.add("settletnumber");
        list.add("fundflowitem");
        list.add("usage");
        list.add("expectdate");
        list.add("reccountry");
        list.add("recprovince");
        list.add("reccity");
        list.add("recaccbankname");
        list.add("recbanknumber");
        list.add("sourcetype");
        list.add("sourcebilltype");
        list.add("sourcebillid");
        list.add("cashier");
        list.add("paydate");
        list.add("bankcheckflag");
        list.add("bankcheckflag_tag");
        list.add("entrance");
        list.add("entrustorg");
        list.add("applyorg");
        list.add("e_actamt");
        list.add("e_localamt");
        list.add("e_fundflowitem");
        list.add("e_remark");
        list.add("e_payableAmt");
        list.add("e_payablelocamt");
        list.add("e_discountamt");
        list.add("e_discountlocamt");
        list.add("e_sourcebillentryid");
        list.add("e_unsettledamt");
        list.add("e_settledamt");
        list.add("e_unsettledlocalamt");
        list.add("e_unlockamt");
        list.add("e_material");
        list.add("e_expenseitem");
        list.add("e_corebillno");
        list.add("e_corebillentryseq");
        list.add("e_sourcebillid");
        list.add("e_corebillid");
        list.add("e_corebillentryid");
        list.add("e_corebilltype");
        list.add("conbillid");
        list.add("conbillentryid");
        list.add("settleorg");
        list.add("paymentchannel");
        list.add("payeetype");
        list.add("payee");
        list.add("isvoucher");
        list.add("isdiffcur");
        list.add("dpamt");
        list.add("agreedrate");
        list.add("fee");
        list.add("dpcurrency");
        list.add("iscrosspay");
        list.add("dplocalamt");
        list.add("dpexchangerate");
        list.add("feecurrency");
        list.add("feeactbank");
        list.add("lossamt");
        list.add("draftbill");
        list.add("exratetable");
        list.add("exratedate");
        list.add("inneraccount");
        list.add("acttradedate");
        list.add("feepayer");
        list.add("createtime");
        list.add("payeeacctcash");
        list.add("openorg");
        list.add("totalpayamt");
        list.add("payquotation");
        list.add("dppayquotation");
        list.add("agreedquotation");
        list.add("settletype");
        // batchPayProcess needs this nested property to tell whether the settlement type is
        // promissory and so whether booking is skipped.
        list.add(String.join(".", "settletype", "settlementtype"));
        list.add("settletnumber");
        list.add("singlestream");
        list.add("basecurrency");
        list.add("paymentidentify");
        list.add("feepaydate");
        list.add("feepay");
        list.add("matchamountpay");
        list.add("unmatchamountpay");
        list.add("unmatchamountrec");
        list.add("matchamountrec");
        list.add("matchflag");
        list.add("bizdate");
        list.add("auditdate");
        list.add("sourcebilltype");
        list.add("entry");
        // The entry and cas_draftinfo sub-fields below feed updateCompleteDraftBill and
        // fillBillDraftInfoEntry. draftbilllogid supplies the ledger log id for each draft, and
        // transamount supplies the amount that is released.
        list.add(String.join(".", "entry", "e_sourcebillid"));
        list.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        list.add(String.join(".", "cas_draftinfo", "transamount"));
        list.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
        list.add(String.join(".", "entry", "e_scheid"));
        list.add(String.join(".", "cas_draftinfo", "srcbillindex"));
        list.add(String.join(".", "cas_draftinfo", "paybillcurrency"));
        list.add("entry.e_dpamt");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Copies the operate key and display name from the first registered validator into the
        // option variables. This relies on the validator list holding at least one entry when the
        // event fires.
        getOption().getVariables().put("operateKey", e.getValidators().get(0).getOperateKey());
        getOption().getVariables().put("operateCNName", e.getValidators().get(0).getOperationName());
        // Extra validators run in the order added: draft pre-pay, pre-pay, LC open, frozen bill,
        // journal service, optionally PaymentPayValidator, then the write-back check.
        e.addValidator(new PaymentPrePayForDraftValidator());
        e.addValidator(new PaymentPayPreValidator());
        e.addValidator(new PaymentLCOpenValidator());
        e.addValidator(new PaymentBillIsFreezeValidator());
        e.addValidator(new PaymentPayJournalServiceValidator(journalServiceAdapter));
        // 跳转资金交易付款，校验过一次了，故不再校验
        if (!"true".equals(getOption().getVariables().get("byfca"))) {
            e.addValidator(new PaymentPayValidator());
        }
        // The write-back validator is built with the PAYVALIDATE operate type, separate from the
        // PAY type used for the real write-back tasks later.
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.PAYVALIDATE));
    }

    /**
     * 确认付款前置处理：对单据加锁
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Builds mutex keys of the form "pay" + id mapped to the bill number, so id 1001 becomes
        // "pay1001". Null entities are dropped. Collectors.toMap throws on a repeated id, which
        // stops the operation before any lock is taken.
        Map<String, String> mapOfIdAndbillno = Arrays.stream(e.getDataEntities()).parallel()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(item -> "pay" + item.getString("id"), item -> item.getString("billno")));
        Set<String> idSet = mapOfIdAndbillno.keySet();
        StringJoiner errorMsg = new StringJoiner(";");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        String billType = "paylockcas_paybill";
        try {
            logger.info("billno is that:" + SerializationUtils.toJsonString(mapOfIdAndbillno.values())+" and billType is: "
                    +billType+" and id is:" + SerializationUtils.toJsonString(idSet));
            List<String> billids = new ArrayList<>(idSet);
            // Requests all locks in one batch under the cas_paybill entity and the
            // paylockcas_paybill type. The result maps each key to TRUE when that lock was
            // acquired.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billids, "cas_paybill", billType);
            Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if (Boolean.TRUE.equals(next.getValue())) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // Successful keys are added to succLockSet in both branches. On a partial failure, the
            // locks that were obtained can then still be released below before the exception is
            // thrown.
            if (!requestFailIds.isEmpty()) {
                this.succLockSet.addAll(requestIds);
                for (String requestFailId : requestFailIds) {
                    String billno = mapOfIdAndbillno.get(requestFailId);
                    // One message per failed key, looked up back to its bill number, so the user
                    // sees every locked bill and not only the first.
                    errorMsg.add(String.format(ResManager.loadKDString("单据“%s”已被锁定，请稍后再试。",
                            "ReceivErrorCode_25", "fi-cas-business"), billno));
                }
            } else {
                this.succLockSet.addAll(requestIds);
            }
        } catch (Exception e1) {
            // An exception from the mutex service leaves errorMsg with a generic lock-failure
            // text. Any locks recorded before the exception are released below as well.
            logger.error("to get lock Exception is:", e1);
            errorMsg.add(ResManager.loadKDString("单据加锁失败，请稍后再试。",
                    "ReceivErrorCode_33", "fi-cas-business"));
        }
        // Any message means the operation must not proceed. Held locks are freed first, then
        // KDBizException aborts the operation with all messages joined by ';'.
        if (errorMsg.length() > 0) {
            logger.info("is pay eror is:" + errorMsg.toString());
            releaseBizLock();
            throw new KDBizException(errorMsg.toString());
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Frees the per-bill mutex locks once the operation returns, whether it succeeded or not.
        super.onReturnOperation(e);
        releaseBizLock();
    }

    private void releaseBizLock() {
        // Shared by the failure path of beforeExecuteOperationTransaction, onReturnOperation and
        // rollbackOperation. Because the set is cleared each time, later calls find it empty and
        // return at once.
        logger.info("pay onReturnOperation-succLockSet:{}", succLockSet.size());
        if (CollectionUtils.isEmpty(succLockSet)) {
            return;
        }
        try {
            logger.info("release paylock："+ JSON.toJSONString(succLockSet));
            String billType = "paylockcas_paybill";
            List<String> listRelease = new ArrayList<>(succLockSet);
            // Releases with the same entity and type strings used in batchRequest. Otherwise the
            // keys would not match the held locks.
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(listRelease, "cas_paybill", billType);
            logger.info("releaseResultMap is:{}", SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            // A release failure is logged and reported as a generic confirm-payment failure.
            logger.error("pay eror is:", e1);
            throw new KDBizException(ResManager.loadKDString("确认付款失败。",
                    "ReceivErrorCode_31", "fi-cas-business"));
        } finally {
            // The set is cleared even when release fails, so a second call will not retry the same
            // keys.
            this.succLockSet.clear();
        }
    }

    /**
     * 确认付款核心逻辑处理：
     * 1、更新付款单状态及付款日期，生成收款单，推送应付
     * 2、登记日记账
     * 3、回写付款申请单及信用证
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Core transactional step. Ordering matters: draft locking and relations first, then
        // source bills, then the current bills, then the AP push, and finally the write-backs on
        // freshly loaded bills.
        logger.info("beginOperationTransaction");
        super.beginOperationTransaction(e);
        // 付款参数
        Map<String, String> opParams = this.getOption().getVariables();
        // These entities carry the fields listed in onPreparePropertys. batchUpdateValue mutates
        // and saves them in place.
        DynamicObject[] payBills = e.getDataEntities();
        // 获取付款单id
        pkIds = Arrays.stream(payBills).parallel()
                .map(d -> d.getLong("id")).toArray(Long[]::new);
        // 判断是否是【批量选票付款】，如果是则进行附加校验
        Object batchselect = opParams.get("batchselect");
        // batchselect is a JSON array of bill ids chosen together. For example, "[11,12]" passes
        // when the operation holds bills 11, 12 and 13. "[11,14]" fails because 14 is not being
        // paid, and the whole batch is rejected.
        if (EmptyUtil.isNoEmpty(batchselect)) {
            batchRecIdList = JSON.parseArray(batchselect.toString(), Long.class);
            if (EmptyUtil.isNoEmpty(batchRecIdList) && EmptyUtil.isNoEmpty(pkIds)) {
                List<Long> willPayCasBillIdSet = Arrays.stream(pkIds).collect(Collectors.toList());
                // 批量付款未包含所有单据，则付款失败，抛出异常
                if (!willPayCasBillIdSet.containsAll(batchRecIdList)) {
                    String batchStr = ResManager.loadKDString("付款单批量选票付款失败。", "ReceivErrorCode_36", "fi-cas-business");
                    // The batch failure text is merged with the current validation results, so
                    // earlier validator messages are not lost.
                    ValidateResultCollection validateResults = this.getOperationResult().getValidateResult();
                    String errorMsg = DraftHelper.getValidateMsg(batchStr, validateResults);
                    throw new KDBizException(errorMsg);
                }
            }
        }
        // 如果从票据的下游单据维护节点操作相关票据
        // 查询已审核的背书交易单
        // 1、如果基础资料上无背书的交易单和票据的关系那么则参照收款侧，付款单和票据的关联关系只在付款单上体现一层
        // 2、有背书的交易单和票据的关系那么则进行如下逻辑， 付款单和交易单存在关联关系
        Object opDraftIds = opParams.get("draftids");
        // draftids, when present, is a JSON array of pre-selected draft ids. Those drafts are
        // later linked to every bill and locked or released.
        List<Long> draftIds = new ArrayList<>(16);
        DynamicObject[] payDraftF7s = null;
        Map<Long, DynamicObject> draftBillIdAndTradeMap = new HashMap<>(8);
        // The trade bill map is built only when draftids is supplied. It maps a draft id to the
        // latest audited endorse trade bill for that draft, or to the trade bill of its endorsed
        // split child.
        if (opDraftIds != null) {
            // 获取预选的票据id集合（主要用于更新票据的锁定金额和状态）
            draftIds = JSON.parseArray(opDraftIds.toString(), Long.class);
            // 查询背书单
            draftBillIdAndTradeMap = queryDraftTradeBills(draftIds);
            if (EmptyUtil.isNoEmpty(draftBillIdAndTradeMap) && draftBillIdAndTradeMap.size() > 0) {
                // Records which draft ids were matched to a trade bill. endOperationTransaction
                // reads this set to choose which draft-entry update path to take.
                updateEndorsedIdSet = draftBillIdAndTradeMap.keySet();
            }
            // Loads the draft F7 objects that batchLockDraftBill writes into each bill's draftbill
            // multi-base field.
            payDraftF7s = queryPayRecDraftF7(draftIds);
        }
        // draftbillno是从票据节点打开然后预选的票进行开票登记
        boolean isFromCdm = opParams.containsKey("draftbillno");
        // draftbillno without endorse marks the open-draft registration entry. Only then is the
        // single draft loaded, and batchUpdateValue attaches it under the same condition.
        boolean isEndorse = opParams.containsKey("endorse");
        Object draftBillId = opParams.get("draftbillno");
        DynamicObject draftBill = null;
        if (isFromCdm && !isEndorse) {
            draftBill = BusinessDataServiceHelper.loadSingle(draftBillId, "cdm_draftbillf7");
        }
        // 查询源单
        DynamicObject[] sourceBills = querySourceBills(pkIds);
        // Bills whose org is missing or has id 0 contribute nothing. If none have an org, the set
        // is empty and the parameter lookups get an empty list.
        orgIds = Arrays.stream(payBills).parallel()
                .filter(d -> CasHelper.isNotEmpty((d.getDynamicObject("org")))
                        && CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id")))
                .map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // 查询系统参数参数，是否推送应付状态
        Map<String, Object> pushMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs088");
        // Runs only when draft ids were supplied. It saves pay-to-trade relations in their own
        // transactions and fills cas_draftinfo before the bills are saved.
        if (CasHelper.isNotEmpty(draftIds)) {
            batchLockDraftBill(payBills, draftIds, payDraftF7s, draftBillIdAndTradeMap);
        }
        // Source bills go first with isEntrust true, so they only get status, date and booking
        // handling and no rate or fee updates. The operation's own bills follow, then the AP push.
        try {
            // 处理源付款单
            batchPayProcess(sourceBills, draftBill, true);
            //处理付款
            batchPayProcess(payBills, draftBill, false);
            // 推送生成应付收付状态
            batchPushAp(payBills, pushMap);
        } catch (Exception exception) {
            // Because relations were committed in separate transactions, a failure here must
            // delete them and release the draft locks explicitly before rethrowing.
            logger.error("确认付款处理失败", exception);
            // 开票登记的功能，会锁定票据及生成一笔背书数据
            if (CasHelper.isNotEmpty(draftIds)) {
                // The trade bills from the map are passed as the relations to delete. The draft
                // ids are the locks to release.
                DynamicObject[] draftTradeBills = draftBillIdAndTradeMap.values().toArray(new DynamicObject[0]);
                batchDraftBillRollBack(payBills, draftIds, draftTradeBills);
            }
            // Rethrowing lets the platform roll back the outer transaction and call
            // rollbackOperation.
            throw exception;
        }
        // Reloads the bills after batchUpdateValue has saved them, so the write-backs see the
        // persisted status and dates.
        DynamicObject[] dbPaybills = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        List<DynamicObject> list = new ArrayList<>(dbPaybills.length);
        for (DynamicObject paybill : dbPaybills) {
            // Only bills sourced from a payment apply bill, or settled by letter of credit, are
            // written back to arrival.
            if ("cas_payapplybill".equals(paybill.getString("sourcebilltype")) || PayBillHepler.isLCSettlement(paybill)) {
                list.add(paybill);
            }
        }
        PayBillHepler.payApplyBillWriteBackArrival(list, WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
        // The letter-of-credit write-back is flagged as a business case when either lcBillNo or
        // paySelectLcNo is present in the options.
        String creditNo = opParams.get("lcBillNo");
        String selectLcNo = opParams.get("paySelectLcNo");
        boolean bizCondition = EmptyUtil.isNotEmpty(creditNo) || EmptyUtil.isNotEmpty(selectLcNo);
        PayBillHepler.writeBackLetterCredit("pay", bizCondition, this.getOption(), dbPaybills);
    }

    /**
     * 批量付款处理，涉及到
     * 更新汇率，更新付款表体金额汇总统计信息，处理状态
     * 生成收款单，登记日记账
     */
    private void batchPayProcess(DynamicObject[] paybills, DynamicObject draftBill, boolean isEntrust) {
        // An empty input is a normal case. For example, querySourceBills returns an empty array
        // when no bill has a cas_paybill source and an apply org.
        if (CasHelper.isEmpty(paybills)) {
            logger.info("=======deal with a batch of draft bill, but pay bills is null");
            return;
        }
        // The popup parameters below apply to every bill in the call, so a multi-bill payment
        // shares one rate, one fee and one fee bank.
        Map<String, String> params = this.getOption().getVariables();
        //多币种
        String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";
        //打开弹窗参数
        String agreeRateStr = params.get("agreedrate");
        String dpAmtStr = params.get("dpamt");
        String feeStr = params.get("fee");
        String singleStreamStr = params.get("singlestream");
        String feeactbankStr = params.get("feeactbank");
        String feecurrencyStr = params.get("feecurrency");
        String feepaydateStr = params.get("feepaydate");
        String dpchgrate = params.get("dpexchangerate");
        // Records whether any rate or fee fields were changed. In that case the bills are
        // validated and booked right away instead of by settlement type.
        Boolean updateBool = false;
        // Entrusted source bills skip all three field updates, so the popup values only touch the
        // operation's own bills.
        if (!isEntrust) {
            // 外币付款-更新汇率-取值dpchgrate
            if (cs1046.contains(SysParamCs1046Enum.FOREIGN.getValue())) {
                exChgRatePay(paybills, dpchgrate);
                updateBool = true;
            }
            // 异币种付款-更新异币种相关字段-取值dpAmtStr,agreeRateStr,feeStr
            if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) && CasHelper.isNotEmpty(agreeRateStr)) {
                // Runs only with an agreed rate present. dpAmtStr must then be a parseable number,
                // or new BigDecimal throws and the transaction fails.
                diffCurPay(paybills, agreeRateStr, dpAmtStr, feeStr);
                updateBool = true;
            }
            // 手续费付款
            if (cs1046.contains(SysParamCs1046Enum.FEE.getValue())) {
                // feeStr must parse as a number here as well, because payFeePay converts it
                // without a guard.
                payFeePay(paybills, singleStreamStr, feeStr, feeactbankStr, feecurrencyStr, feepaydateStr);
                updateBool = true;
            }
        }

        // Sets status and pay date and saves the bills. This happens before write-back tasks and
        // receiving bills are generated, so those see the paid status.
        batchUpdateValue(paybills, draftBill, isEntrust);

        // Each bill yields one ap_settle task, plus one task to its source entity when
        // sourcebilltype is set. For example, three bills of which two have a source give five
        // tasks.
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(paybills.length);
        for (DynamicObject paybill : paybills) {
            String sourcebilltype = paybill.getString("sourcebilltype");
            if (CasHelper.isNotEmpty(sourcebilltype)) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) paybill.getPkValue());
                taskInfo.setDataEntity(paybill.getDataEntityType().getName());
                taskInfo.setSourceEntity(sourcebilltype);
                taskInfos.add(taskInfo);
            }
            WriteBackTaskInfo taskInfo2Ap = new WriteBackTaskInfo();
            taskInfo2Ap.setBillId((Long) paybill.getPkValue());
            taskInfo2Ap.setDataEntity(paybill.getDataEntityType().getName());
            taskInfo2Ap.setSourceEntity("ap_settle");
            taskInfos.add(taskInfo2Ap);
        }
        // 单据付款成功之后 将本笔单据打入 生成生成应付付或收状态
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
        // 生成收款单
        PaymentServiceHelper.genReceivingBill(paybills);
        // 付款时更新了汇率、异币种或手续费信息：校验后立即记账
        if (updateBool) {
            // Collects the bills that pass every skip rule for immediate booking. The matching ids
            // are booked after a validation pass.
            List<DynamicObject> bizBills = new ArrayList<>(10);
            boolean isFromCdm = this.getOption().getVariables().containsKey("draftbillno");
            boolean cdmBook = this.getOption().getVariables().containsKey("cdmbook");
            Set<Long> ids = new HashSet<>(paybills.length);
            // Skipped bills: bank-channel bills that carry a payment identify flag, and promissory
            // settlements unless the entry is from the draft module. Also skipped: bills without
            // actpayamt, entrusted bills, and bills from the draft module without cdmbook.
            for (DynamicObject paybill : paybills) {
                // 网银付款且满足付款标识的单据，此处不记账
                if ("bei".equals(paybill.getString("paymentchannel")) && PaymentBillPluginHelper.paymentIdentify(paybill)) {
                    // Bills paid through the bank channel with a payment identify flag are left
                    // unbooked at this point.
                    continue;
                }
                DynamicObject settleType = paybill.getDynamicObject("settletype");
                boolean isPromissory = (settleType != null && SettleMentTypeEnum.PROMISSORY.getValue().equals(settleType.getString("settlementtype")));
                // Promissory settlements are booked here only when entered from the draft module.
                if (!isFromCdm && isPromissory) {
                    continue;
                }
                // Same booking rule as in batchUpdateValue, with the extra requirement of a
                // non-empty actpayamt. PayBillHepler.isNeedBookJournal then decides per bill.
                boolean isNeedBook = CasHelper.isNotEmpty(paybill.getBigDecimal("actpayamt")) &&
                        CasHelper.isEmpty(paybill.get("entrustorg"))
                        && (!isFromCdm || cdmBook);
                if (isNeedBook && PayBillHepler.isNeedBookJournal(paybill)) {
                    bizBills.add(paybill);
                    ids.add(paybill.getLong("id"));
                }
            }
            // 记账
            JournalServiceAdapter journalServiceAdapter2 = new JournalServiceAdapter();
            // validateBooks fills this map with one exception per failing bill, keyed by bill id.
            Map<Long, Exception> errorResult = new HashMap<>();
            // 校验参数
            PaymentBillBookJournalBuilder builder = new PaymentBillBookJournalBuilder();
            // Validation mode checks that booking can proceed without booking anything yet.
            builder.setIsValidata(Boolean.TRUE);
            journalServiceAdapter2.validateBooks(builder, bizBills, errorResult);
            // Any failure aborts before bookBatch runs, so no bill in the batch is partly booked.
            if (!errorResult.isEmpty()) {
                StringJoiner validateMsg = new StringJoiner(";");
                errorResult.values().forEach(ex -> validateMsg.add(ex.getMessage()));
                throw new KDBizException(validateMsg.toString());
            }
            // 执行记账
            journalServiceAdapter2.bookBatch(ids);
        } else {
            // 按结算方式判断是否记账，业务办结当天则立即入账
            String bizFinishDate = this.operateOption.getVariableValue("bizFinishDate", "");
            // isSpot is true only when bizFinishDate, in yyyy-MM-dd form, equals today. An empty
            // value makes it false, and the settle-type rule then decides.
            boolean isSpot = (EmptyUtil.isNoEmpty(bizFinishDate) && DateUtils.isSameDay(DateUtils.stringToDate(bizFinishDate, "yyyy-MM-dd"), DateUtils.getCurrentDate()));
            // Selects bills whose settlement type allows booking, given isSpot, and which have a
            // non-empty actpayamt. Only their ids go to the shared adapter.
            Set<Long> ids = Arrays.stream(paybills).filter(s -> {
                boolean book = CasBankJournalHelper.bookByBizBillSettleType(s, isSpot);
                return book && EmptyUtil.isNoEmpty(s.getBigDecimal("actpayamt"));
            }).map(e -> e.getLong("id")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(ids)) {
                // 加入登账日志
                journalServiceAdapter.bookBatch(ids);
            }
        }
    }

    /**
     * Reads the org, source and apply-org fields from the entities as they stand after
     * batchPayProcess, without reloading them.
     */
    private void batchPushAp(DynamicObject[] paybills, Map<String, Object> pushMap) {
        List<DynamicObject> pushBills = new ArrayList<>();
        for (DynamicObject paybill : paybills) {
            long sourceId = paybill.getLong("sourcebillid");
            // Assumes every bill has an org. A missing org would fail on getString before the
            // empty check below.
            String orgId = paybill.getDynamicObject("org").getString("id");
            DynamicObject applyOrg = paybill.getDynamicObject("applyorg");
            // pushMap is keyed by org id as a string, with the cs088 parameter value as a Boolean.
            boolean isPush = !EmptyUtil.isEmpty(orgId) && (Boolean) pushMap.get(orgId);
            //有源单信息，并且参数设置为推送应付
            if (CasHelper.isNotEmpty(sourceId) && isPush && "cas_paybill".equals(paybill.get("sourcebilltype")) && CasHelper.isNotEmpty(applyOrg)) {
                pushBills.add(paybill);
            }
        }
        if (pushBills.size() > 0) {
            // The bills are pushed in one paypusharandsave call with default options.
            OperateServiceHelper.execOperate("paypusharandsave", "cas_paybill", pushBills.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        logger.info("afterExecuteOperationTransaction");
        // Reloads by the pkIds captured in beginOperationTransaction, so the committed status is
        // visible.
        DynamicObject[] dbPaybills = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        // 已付款且有申请组织的付款单，取其源付款单一并处理
        Long[] sourceBillIds = Arrays.stream(dbPaybills).parallel()
                .filter(paybill -> BillStatusEnum.PAY.getValue().equals(paybill.getString("billstatus"))
                        && !CasHelper.isEmpty(paybill.get("applyorg")) && "cas_paybill".equals(paybill.get("sourcebilltype"))
                        && !CasHelper.isEmpty(paybill.get("sourcebillid")))
                .map(paybill -> paybill.get("sourcebillid")).toArray(Long[]::new);
        // The source bills gathered here use the same criteria as querySourceBills, plus the paid
        // status, so pre-generation covers both sides.
        DynamicObject[] dbSrcPayBills = null;
        if (CasHelper.isNotEmpty(sourceBillIds)) {
            dbSrcPayBills = BusinessDataServiceHelper.load(sourceBillIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        }
        int arrayLength = 0;
        // Sizes the combined array. For example, three bills and one source give length 4, with
        // the source at index 3.
        if (dbSrcPayBills == null || dbSrcPayBills.length == 0) {
            arrayLength = dbPaybills.length;
        } else {
            arrayLength = dbPaybills.length + dbSrcPayBills.length;
        }
        DynamicObject[] handleBills = new DynamicObject[arrayLength];
        System.arraycopy(dbPaybills, 0, handleBills, 0, dbPaybills.length);
        if (dbSrcPayBills != null && dbSrcPayBills.length > 0) {
            System.arraycopy(dbSrcPayBills, 0, handleBills, dbPaybills.length, dbSrcPayBills.length);
        }
        // 采购预生成
        try {
            // The rule lookup uses the entity name of the first element. That is valid because
            // both arrays hold cas_paybill objects.
            if (EmptyUtil.isNoEmpty(handleBills)) {
                QFilter[] filter = new QFilter[]{new QFilter("sourceentitynumber", "=", handleBills[0].getDataEntityType().getName()),
                        new QFilter("targetentitynumber", "=", "pur_pay"), new QFilter("enabled", "=", "1")};
                // Purchase pre-generation runs only if at least one enabled conversion rule exists
                // from this entity to pur_pay.
                DynamicObject[] rules = BusinessDataServiceHelper.load("botp_crlist", "id,defrule", filter);
                if (rules.length > 0) {
                    OperateServiceHelper.execOperate("pregenpurpay", "cas_paybill", handleBills, OperateOption.create());
                }
            }
        } catch (Exception ex) {
            // A pre-generation failure is only logged. The payment has already committed and is
            // not affected.
            logger.error("paymentpayop pregenpurpay error:{}", ex.getMessage());
        }

        // 执行凭证检查
        List<DynamicObject> batchCheckBills = new ArrayList<>();
        // singleStreamBool becomes true if any reloaded bill has singlestream set. It lets the fee
        // push below run even without generatepay.
        Boolean singleStreamBool = false;
        for (DynamicObject paybill : dbPaybills) {
            if (paybill.getBoolean("singlestream")) {
                singleStreamBool = true;
            }
            // Voucher checks apply only to bills that actually reached the paid status.
            if (BillStatusEnum.PAY.getValue().equals(paybill.getString("billstatus"))) {
                batchCheckBills.add(paybill);
            }
        }
        VoucherCheckHepler.batchDoVoucherCheck(batchCheckBills);
        // 是否生成手续费付款
        Map<String, String> params = this.getOption().getVariables();
        // A missing generatepay parses to false.
        Boolean generatepay = Boolean.parseBoolean(params.get("generatepay"));
        if (generatepay || singleStreamBool) {
            // Candidates for a separate fee payment have singlestream set, a non-zero fee and no
            // feepay flag yet, so bills that already have a fee payment are left out.
            DynamicObject[] feePayBills = Arrays.stream(dbPaybills.clone()).parallel()
                    .filter(paybill -> paybill.getBoolean("singlestream")
                            && paybill.getBigDecimal("fee").compareTo(BigDecimal.ZERO) != 0
                            && !paybill.getBoolean("feepay"))
                    .toArray(DynamicObject[]::new);
            if (feePayBills.length > 0) {
                OperateOption create = OperateOption.create();
                // feepaysave=1 is passed through to the pushfeepay operation.
                create.setVariableValue("feepaysave", "1");
                OperateServiceHelper.execOperate("pushfeepay", "cas_paybill", feePayBills, create);
            }
        }
        // The sync trigger runs on the operation's own entities, not on the reloaded or source
        // bills.
        OperateServiceHelper.execOperate("synctrigger", "cas_paybill", e.getDataEntities(), OperateOption.create());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs inside the transaction after the main work. It uses updateBillLogIdSet,
        // updateEndorsedIdSet and batchRecIdList, which were filled in beginOperationTransaction.
        super.endOperationTransaction(e);
        Map<String, String> opParams = this.getOption().getVariables();
        // Presence of isfrompaydraft means the bill was pushed from the draft payment node. The
        // draft entries are then left alone here, which avoids adding them twice.
        boolean isfrompaydraft = opParams.containsKey("isfrompaydraft");
        // 采购付款相关转换
        PaymentSaleServiceHelper.convertPur(e.getDataEntities(), true);
        //更新票据分录
        String batchStr = DBServiceHelper.genStringId();
        // This path runs when neither ledger log ids nor endorsed trade matches were recorded.
        // Draft locks are then completed from the bill's own draft fields.
        if (!EmptyUtil.isNoEmpty(updateBillLogIdSet) && !EmptyUtil.isNoEmpty(updateEndorsedIdSet)) {
            // Completes the draft amount locks and returns, for each bill, the payable drafts that
            // still need a cas entry.
            Map<Long, Set<Long>> needUpdatePayDraftBillMap = this.updateCompleteDraftBill(e.getDataEntities());
            // The payable draft entries are also skipped when the bill came from the draft payment
            // node.
            if (EmptyUtil.isNoEmpty(needUpdatePayDraftBillMap) && needUpdatePayDraftBillMap.size() > 0 && !isfrompaydraft) {
                Set<DynamicObject> needUpdateDraftSetAll = new HashSet<>(8);
                for (DynamicObject payBill : e.getDataEntities()) {
                    long payBillId = payBill.getLong("id");
                    Set<Long> draftBillSet = needUpdatePayDraftBillMap.get(payBillId);
                    if (EmptyUtil.isNoEmpty(draftBillSet) && draftBillSet.size() > 0) {
                        // Drafts from getOnlyUsePayDraftBillMap are recorded against the payable
                        // bill type.
                        String billType = "cdm_payablebill";
                        String draftBatchStr = "";
                        //判断是否为批量选票
                        boolean isBatchSelect = batchRecIdList.contains(payBillId);
                        if (isBatchSelect) {
                            draftBatchStr = batchStr;
                        }
                        Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(payBill, draftBillSet,
                                billType, "add", draftBatchStr);
                        if (EmptyUtil.isNoEmpty(needUpdateDySet)) {
                            needUpdateDraftSetAll.addAll(needUpdateDySet);
                        }
                    }
                }
                if (EmptyUtil.isNoEmpty(needUpdateDraftSetAll)) {
                    // These saves run in their own transaction. A failure is only logged, so it
                    // does not undo the payment.
                    try (TXHandle tx = TX.requiresNew()) {
                        SaveServiceHelper.save(needUpdateDraftSetAll.toArray(new DynamicObject[0]));
                    } catch (Exception error) {
                        logger.error("update bill cas entry has error", error);
                    }
                }
            }
        } else {
            // The pre-selected draft path saves in a new transaction and rethrows on error, so the
            // operation fails when the draft entries cannot be written.
            try (TXHandle tx = TX.requiresNew()) {
                for (DynamicObject payBill : e.getDataEntities()) {
                    // 是从付款业务节点下推来 如果是这里更新下面的得数据等于是重复添加
                    if (!isfrompaydraft) {
                        // allrecIdSet merges draft ids from two places: the ledger logs recorded
                        // in fillBillDraftInfoEntry and the drafts matched to endorse trade bills.
                        long payBillId = payBill.getLong("id");
                        Set<Long> allrecIdSet = new HashSet<>(8);
                        // 【批量选票付款】和【新选票付款】共用此逻辑
                        if (EmptyUtil.isNoEmpty(updateBillLogIdSet)) {
                            // 更新分录
                            DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,dealamount,lockedamount,availableamount,draftid,sourcebilltype,bizbillno,sourcebillid",
                                    new QFilter[]{new QFilter("id", "in", updateBillLogIdSet)});
                            // Each ledger log row points to its draft through draftid. Several
                            // logs for one draft collapse into one id.
                            Set<Long> draftIdSet = Arrays.stream(draftBillLogs).map(x -> x.getLong("draftid")).collect(Collectors.toSet());
                            if (EmptyUtil.isNoEmpty(draftIdSet) && draftIdSet.size() > 0) {
                                allrecIdSet.addAll(draftIdSet);
                            }
                        }
                        // 更新收款票据背书标记信息，因为背书之后那么就不能够再给付款单进行关联使用
                        if (EmptyUtil.isNoEmpty(updateEndorsedIdSet) && updateEndorsedIdSet.size() > 0) {
                            // Endorsed receivable drafts get a cas entry, which marks them as used
                            // so they cannot be linked to another payment.
                            allrecIdSet.addAll(updateEndorsedIdSet);
                        }
                        // 是否为【批量选票付款】
                        String draftBatchStr = "";
                        boolean isBatchSelect = batchRecIdList.contains(payBillId);
                        if (isBatchSelect) {
                            draftBatchStr = batchStr;
                        }
                        // The merged ids are updated as receivable drafts. The bill's own payable
                        // drafts are handled separately below.
                        String billType = "cdm_receivablebill";
                        Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(payBill, allrecIdSet,
                                billType, "add", draftBatchStr);
                        if (EmptyUtil.isNoEmpty(needUpdateDySet) && needUpdateDySet.size() > 0) {
                            // Only the objects that updateDraftCasEntry returned as changed are
                            // saved.
                            SaveServiceHelper.save(needUpdateDySet.toArray(new DynamicObject[0]));
                        }
                        //处理付款票据的关联
                        Set<Long> paydraftBillSet = payBill.getDynamicObjectCollection("draftbill")
                                .stream()
                                .filter(o->"paybill".equals(o.getDynamicObject("fbasedataid").getString("rptype")))
                                .map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                        // Payable drafts are taken from the bill's draftbill field, filtered on
                        // rptype "paybill", and given a cas entry with the same batch id.
                        if (EmptyUtil.isNoEmpty(paydraftBillSet)) {
                            String billTypePay = "cdm_payablebill";
                            Set<DynamicObject> needUpdatePayBillDySet = DraftHelper.updateDraftCasEntry(payBill, paydraftBillSet,
                                    billTypePay, "add", draftBatchStr);
                            if (EmptyUtil.isNoEmpty(needUpdatePayBillDySet)) {
                                SaveServiceHelper.save(needUpdatePayBillDySet.toArray(new DynamicObject[0]));
                            }
                        }
                    }
                }
            } catch (Exception error) {
                // The error is rethrown so the outer transaction rolls back along with the failed
                // draft update.
                logger.error("update bill log has error", error);
                throw error;

            }
        }
    }

    /**
     * Builds one DraftLockInfo per draft-settled bill, holding COMPLETE sub-entries of type
     * ENDORSE for each draft, and sends all of them in one releaseOrLockDraft call. The returned
     * map comes only from the branch used when fromdraw is absent.
     */
    private Map<Long, Set<Long>> updateCompleteDraftBill(DynamicObject[] payBills) {
        logger.info("deal billlog start");
        List<DraftLockInfo> releaseDraftAmountLockInfos = new ArrayList<>(8);
        Map<String, String> params = this.getOption().getVariables();
        // fromdraw with any non-empty value limits processing to the payable drafts of combined
        // payments.
        boolean isFromDraw = StringUtils.isNotEmpty(params.get("fromdraw"));
        Map<Long, Set<Long>> needUpdatePayDraftBillMap = new HashMap<>(8);
        for (DynamicObject payBill : payBills) {
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            long payBillId = payBill.getLong("id");
            // 根据选择的结算方式，判断是否关联了票据，未关联票据，直接跳过本次循环——判断收款单/付款单是不是票据票据结算
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String sourcebilltype = payBill.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            // Bills settled neither by draft nor by check are skipped, and so are bills sourced
            // from a draft trade bill.
            if ((!isDraftSettleType && !checkDraft) || isFromcdm) {
                logger.info("is not draftType or is from cdm" + payBill.getString("billno"));
                continue;
            }
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(payBill.getString("billno"));
            draftLockInfo.setSourceBillId(payBill.getLong("id"));
            Set<Long> needReleaseDraftIds = new HashSet<>(8);
            HashMap<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(8);
            HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(8);
            DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
            // 来源票据处理单确认等，只处理组合付款中的应付票据
            if (isFromDraw) {
                // Without cas_draftinfo rows, the drafts come from the draftbill multi-base field
                // and their face amounts come from the draft F7.
                if (EmptyUtil.isEmpty(draftInfoEntrys)) {
                    Set<Long> needLockDraftIds = new HashSet<>();
                    DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                    // 是否组合付款
                    boolean isGroupPay = newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                            .map(o -> o.getDynamicObject("fbasedataid").getString("rptype"))
                            .distinct().count() > 1;
                    if (!isGroupPay) {
                        logger.info("来源下游业务处理单操作：如确认完成等，并且非组合付款（组合付款应付票据+应收票据）");
                        continue;
                    }
                    // Only payable drafts are released for a combined payment from the processing
                    // node.
                    newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                            .filter(o -> DraftBillUtils.isPayBill(o.getDynamicObject("fbasedataid").getString("rptype")))
                            .forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                    DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount",
                            new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
                    // On a repeated draft id the first amount is kept.
                    draftIdDealAmountMap = Arrays.stream(draftArr).collect(Collectors.toMap(v -> v.getLong("id"),
                            v -> v.getBigDecimal("amount"),
                            (o1, o2) -> o1, HashMap::new));
                    needReleaseDraftIds = needLockDraftIds;
                } else {
                    // With cas_draftinfo rows, the combined-payment check, the amounts and the log
                    // ids are all read from those rows, filtered to payable drafts.
                    boolean isGroupPay = draftInfoEntrys.stream()
                            .map(draft -> draft.getDynamicObject("draftbillinfo").getString("rptype"))
                            .distinct().count() > 1;
                    if (!isGroupPay) {
                        logger.info("来源下游业务处理单操作：如确认完成等，并且非组合付款（组合付款应付票据+应收票据）");
                        continue;
                    }
                    needReleaseDraftIds = draftInfoEntrys.stream()
                            .filter(this::isPayBill)
                            .map(v -> v.getDynamicObject("draftbillinfo").getLong("id"))
                            .collect(Collectors.toSet());
                    draftIdDealAmountMap = draftInfoEntrys.stream()
                            .filter(this::isPayBill).collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                                    o -> o.getBigDecimal("transamount"),
                                    (o1, o2) -> o1, HashMap::new));
                    // Maps each draft to the ledger log id recorded in fillBillDraftInfoEntry, so
                    // the release targets that exact log row.
                    draftIdLogIdMap = draftInfoEntrys.stream().filter(this::isPayBill)
                            .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                                    o -> o.getLong("draftbilllogid"),
                                    (o1, o2) -> o1, HashMap::new));
                }
            } else {
                // Outside fromdraw every draft on the bill is completed, whatever its rptype.
                if (EmptyUtil.isEmpty(draftInfoEntrys)) {
                    Set<Long> needLockDraftIds = new HashSet<>();
                    DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                    newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                            .forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                    DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount",
                            new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
                    draftIdDealAmountMap = Arrays.stream(draftArr).collect(Collectors.toMap(v -> v.getLong("id"),
                            v -> v.getBigDecimal("amount"),
                            (o1, o2) -> o1, HashMap::new));
                    needReleaseDraftIds = needLockDraftIds;
                } else {
                    // Uses the transaction amount and log id stored on each cas_draftinfo row. On
                    // a repeated draft id the first row wins.
                    needReleaseDraftIds = draftInfoEntrys.stream().map(v -> v.getDynamicObject("draftbillinfo").getLong("id"))
                            .collect(Collectors.toSet());
                    draftIdDealAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                            o -> o.getBigDecimal("transamount"),
                            (o1, o2) -> o1, HashMap::new));
                    draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                            o -> o.getLong("draftbilllogid"),
                            (o1, o2) -> o1, HashMap::new));
                }
                // Gathers the payable drafts that endOperationTransaction must record against the
                // payable bill type.
                Map<Long, Set<Long>> needUpdatePayDraftBillMapPay = DraftHelper.getOnlyUsePayDraftBillMap(payBill);
                if (EmptyUtil.isNoEmpty(needUpdatePayDraftBillMapPay) && needUpdatePayDraftBillMapPay.size() > 0) {
                    needUpdatePayDraftBillMap.putAll(needUpdatePayDraftBillMapPay);
                }
            }
            logger.info("needReleaseDraftIds：{}", needReleaseDraftIds);
            List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
            // 更新票据明细占用
            for (Long releaseDraftId : needReleaseDraftIds) {
                DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                draftAmountLockInfo.setBillId(releaseDraftId);
                // A draft with no known amount completes with zero.
                BigDecimal dealAmount = draftIdDealAmountMap.get(releaseDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(releaseDraftId);
                // 批量选票时取实付金额
                if (batchRecIdList.contains(payBillId)) {
                    dealAmount = payBill.getBigDecimal("actpayamt");
                }
                draftAmountLockInfo.setDealAmount(dealAmount);
                // A missing log id becomes 0.
                Long billLogId = draftIdLogIdMap.get(releaseDraftId) == null ? 0L : draftIdLogIdMap.get(releaseDraftId);
                draftAmountLockInfo.setBillLogId(billLogId);
                draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                draftAmountLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
                draftAmountLockSubInfoList.add(draftAmountLockInfo);
            }
            // Bills that produced no sub-entries are not sent, so the lock service gets no empty
            // requests.
            if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)) {
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                releaseDraftAmountLockInfos.add(draftLockInfo);
            }
        }
        if (!CollectionUtils.isEmpty(releaseDraftAmountLockInfos)) {
            // One call covers every bill. draftLockServiceHelper keeps what it needs for
            // rollbackOperation.
            draftLockServiceHelper.releaseOrLockDraft(releaseDraftAmountLockInfos);
        }
        logger.info("deal billlog end");
        return needUpdatePayDraftBillMap;
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // On rollback both the bill mutex locks and the draft lock changes made in this run are
        // undone.
        releaseBizLock();
        draftLockServiceHelper.rollback();
    }

    private boolean isPayBill(DynamicObject draft) {
        // Classifies a cas_draftinfo row by the rptype of its referenced draft.
        return DraftBillUtils.isPayBill(draft.getDynamicObject("draftbillinfo").getString("rptype"));
    }

    /**
     * 根据当前单据id查询其源付款单
     */
    private DynamicObject[] querySourceBills(Long[] ids) {
        // Returns the cas_paybill source bills of the given bills that have a non-zero apply org.
        // Those source bills are then paid alongside.
        if (EmptyUtil.isEmpty(ids)) {
            return new DynamicObject[0];
        }
        // Bill id in the set, source type cas_paybill, apply org both non-null and non-zero. Only
        // sourcebillid is selected.
        QFilter[] qFilters = {new QFilter("id", "in", ids), new QFilter("sourcebilltype", "=", "cas_paybill"),
                new QFilter("applyorg", "is not null", null), new QFilter("applyorg", "!=", 0)
        };
        DynamicObjectCollection srcPayBills = QueryServiceHelper.query("cas_paybill", "sourcebillid", qFilters);
        if (CasHelper.isNotEmpty(srcPayBills)) {
            // Loads the full source bills, so batchPayProcess can update and save them like the
            // current bills.
            Long[] sourceBillIds = srcPayBills.parallelStream().map(d -> d.getLong("sourcebillid")).toArray(Long[]::new);
            return BusinessDataServiceHelper.load(sourceBillIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        }
        return new DynamicObject[0];
    }

    /**
     * 从票据管理的场景进入付款单，查询背书交易单
     */
    private Map<Long, DynamicObject> queryDraftTradeBills(List<Long> draftIds) {
        // Returns draft id → trade bill. Drafts with no direct audited endorse trade fall back to
        // their split-bill trade in getSubBillTradeBill.
        if (EmptyUtil.isEmpty(draftIds)) {
            return new HashMap<>();
        }
        Map<Long, DynamicObject> draftBillIdAndTradeDyMap = new HashMap<>(8);
        // Only audited trade bills of type endorse with an entry referencing one of the draft ids
        // are considered.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                , new QFilter("tradetype", "=", "endorse")
                , new QFilter("entrys.draftbill.id", "in", draftIds)};
        DynamicObjectCollection drafttrans = QueryServiceHelper.query("cdm_drafttradebill", "id", qFilters);
        if (CasHelper.isNotEmpty(drafttrans)) {
            // Collects every draft id seen in the loaded trade entries. It is removed from the
            // requested ids, so only unmatched drafts take the split-bill lookup.
            Set<Long> hasMatchIdSet = new HashSet<>(); // 用于存储筛选出来的结果
            Long[] drafttranIds = drafttrans.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
            DynamicObject[] drafttradfebills = BusinessDataServiceHelper.load(drafttranIds, MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
            // 收集交易信息，后续按票据选取 bizfinishdate 最大的交易单
            List<DraftTradeInfo> draftTradeInfos = new ArrayList<>(8);
            for (DynamicObject drafttradfebill : drafttradfebills) {
                long tradeBillId = drafttradfebill.getLong("id");
                Date bizfinishDate = drafttradfebill.getDate("bizfinishdate");
                DynamicObjectCollection entrys = drafttradfebill.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                    hasMatchIdSet.add(draftBillId);
                    DraftTradeInfo draftTradeInfo = new DraftTradeInfo();
                    draftTradeInfo.setTradeBillId(tradeBillId);
                    draftTradeInfo.setBillId(draftBillId);
                    draftTradeInfo.setFinishDate(bizfinishDate);
                    draftTradeInfos.add(draftTradeInfo);
                }
            }
            if (EmptyUtil.isNoEmpty(draftTradeInfos) && draftTradeInfos.size() > 0) {
                // When a draft appears in several trade bills, the one with the latest
                // bizfinishdate is picked. A draft in trades finishing earlier and later maps to
                // the later one.
                Map<Long, Optional<DraftTradeInfo>> draftBillIdAndTradeMap = draftTradeInfos.stream()
                        .collect(Collectors.groupingBy(DraftTradeInfo::getBillId,
                                Collectors.maxBy(Comparator.comparing(DraftTradeInfo::getFinishDate))));
                // Indexes the loaded trade bills by id to turn each chosen trade id back into its
                // object.
                Map<Long, DynamicObject> draftTradeBillIdAnDyMap = Arrays.stream(drafttradfebills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                for (Map.Entry<Long, Optional<DraftTradeInfo>> entry : draftBillIdAndTradeMap.entrySet()) {
                    Long draftBillId = entry.getKey();
                    Optional<DraftTradeInfo> draftTradeInfoOp = entry.getValue();
                    if (EmptyUtil.isNoEmpty(draftTradeInfoOp) && draftTradeInfoOp.isPresent()) {
                        DraftTradeInfo draftTradeInfo = draftTradeInfoOp.get();
                        Long tradeBillId = draftTradeInfo.getTradeBillId();
                        DynamicObject tradeBillDy = draftTradeBillIdAnDyMap.get(tradeBillId);
                        if (EmptyUtil.isNoEmpty(tradeBillId)) {
                            draftBillIdAndTradeDyMap.put(draftBillId, tradeBillDy);
                        }
                    }
                }
            }
            // Draft ids without a direct trade match go on to the split-bill lookup.
            Set<Long> allDraftIdSet = new HashSet<>(draftIds);
            //去掉有匹配单据的票据
            allDraftIdSet.removeAll(hasMatchIdSet);
            getSubBillTradeBill(draftBillIdAndTradeDyMap, allDraftIdSet);
            return draftBillIdAndTradeDyMap;
        } else {
            // With no trade bills found, every requested draft takes the split-bill lookup.
            Set<Long> allDraftIdSet = new HashSet<>(draftIds);
            getSubBillTradeBill(draftBillIdAndTradeDyMap, allDraftIdSet);
            return draftBillIdAndTradeDyMap;
        }
    }

    /**
     * Adds mappings in place for endorsed receivable drafts, through the trade bill stored in
     * equaltradebillid.
     */
    private void getSubBillTradeBill(Map<Long, DynamicObject> draftBillIdAndTradeDyMap, Set<Long> allDraftIdSet) {
        // Only ids left unmatched are queried. Drafts that are not in endorsed status stay
        // unmapped.
        if (EmptyUtil.isNoEmpty(allDraftIdSet) && allDraftIdSet.size() > 0) {
            // 拆分出来的已背书子票据，按其关联的背书交易单查询
            DynamicObjectCollection splitBillIdColl = QueryServiceHelper.query("cdm_receivablebill", "id,equaltradebillid",
                    new QFilter[]{new QFilter("id", "in", allDraftIdSet),
                            new QFilter("draftbillstatus", "=", "endorsed")});
            if (EmptyUtil.isNoEmpty(splitBillIdColl) && splitBillIdColl.size() > 0) {
                Set<Long> splitTradeBillIdSet = splitBillIdColl.stream().map(e -> e.getLong("equaltradebillid")).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(splitTradeBillIdSet)) {
                    // All referenced trade bills are loaded in one call and indexed by id.
                    DynamicObject[] drafttradfebillsBySubBills = BusinessDataServiceHelper.load(splitTradeBillIdSet.toArray(), MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                    Map<Long, DynamicObject> tradeIdAndDyMap = Arrays.stream(drafttradfebillsBySubBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                    for (DynamicObject splitBill : splitBillIdColl) {
                        long draftId = splitBill.getLong("id");
                        long equaltradebillid = splitBill.getLong("equaltradebillid");
                        DynamicObject draftTradeDy = tradeIdAndDyMap.get(equaltradebillid);
                        // A draft whose referenced trade bill did not load is left unmapped.
                        if (EmptyUtil.isNoEmpty(draftTradeDy)) {
                            draftBillIdAndTradeDyMap.put(draftId, draftTradeDy);
                        }
                    }
                }
            }
        }
    }

    /**
     * 付款从票据预选节点进入，查询操作的票据
     */
    private DynamicObject[] queryPayRecDraftF7(List<Long> draftIds) {
        // Loads the pre-selected drafts as cdm_payandrecdraft_f7 objects. An empty list gives an
        // empty array.
        if (EmptyUtil.isEmpty(draftIds)) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(draftIds.toArray(),
                MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
    }

    /**
     * For every bill, each draft that has a trade bill gets its pay-to-trade relation saved. Then
     * the bill's draft field and cas_draftinfo rows are filled before batchUpdateValue saves the
     * bill.
     */
    private void batchLockDraftBill(DynamicObject[] payBills, List<Long> draftIds, DynamicObject[] payDraftF7s, Map<Long, DynamicObject> draftBillIdAndTradeMap) {
        for (DynamicObject payBill : payBills) {
            for (Long draftId : draftIds) {
                DynamicObject tradeBill = draftBillIdAndTradeMap.get(draftId);
                if (EmptyUtil.isNoEmpty(tradeBill)) {
                    // Each relation commits in its own transaction on the TMC route.
                    // Outer-transaction rollback does not undo it, which is why
                    // batchDraftBillRollBack deletes these relations.
                    try (TXHandle h = TX.requiresNew()) {
                        CasBotpHelper.saveRelation(DBRouteConst.TMC, payBill, tradeBill);
                    }
                }
            }
            // Every bill receives the same pre-selected draft list in its draftbill field.
            DynamicObjectCollection draftDataColl = MultiBaseDataHelper.generateMultiPropValue(payBill, "draftbill", payDraftF7s);
            payBill.set("draftbill", draftDataColl);
            fillBillDraftInfoEntry(payBill, draftBillIdAndTradeMap);
        }
    }

    /**
     * Adds one cas_draftinfo row per draft in draftbill. It also records the ledger log ids that
     * endOperationTransaction later updates.
     */
    private void fillBillDraftInfoEntry(DynamicObject data, Map<Long, DynamicObject> draftBillIdAndTradeMap) {
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
        DynamicObjectCollection newDrafts = data.getDynamicObjectCollection("draftbill");
        boolean isFromBatchSelect = false;
        // 是否来自【批量选票】——当前付款单Id包含在batchRecIdList集合中，说明当前单据来自【批量选票】
        if (EmptyUtil.isNoEmpty(batchRecIdList) && batchRecIdList.size() > 0 && batchRecIdList.contains(data.getLong("id"))) {
            isFromBatchSelect = true;
        }
        if (EmptyUtil.isNoEmpty(newDrafts) && newDrafts.size() > 0) {
            // Bills that already have cas_draftinfo rows are left as they are, so the drafts are
            // not entered twice.
            if (EmptyUtil.isEmpty(entrys) || entrys.size() == 0) {
                // 【批量选票】的实付金额
                BigDecimal actpayamt = data.getBigDecimal("actpayamt");
                // The index i counts every draftbill row, including rows with no base data, so
                // srcbillindex matches the row's position in draftbill.
                for (int i = 0; i < newDrafts.size(); i++) {
                    DynamicObject newDraft = newDrafts.get(i);
                    DynamicObject fbasedataid = newDraft.getDynamicObject("fbasedataid");
                    if (EmptyUtil.isNoEmpty(fbasedataid)) {
                        DynamicObject cas_draftinfo = entrys.addNew();
                        // 点击【批量选票】，金额取实付
                        if (isFromBatchSelect) {
                            // In a batch selection every row takes the bill's whole actpayamt.
                            // Otherwise each row takes the draft's face amount.
                            cas_draftinfo.set("transamount", actpayamt);
                        } else {
                            cas_draftinfo.set("transamount", fbasedataid.getBigDecimal("amount"));
                        }
                        cas_draftinfo.set("paybillcurrency", fbasedataid.getDynamicObject("currency").getLong("id"));
                        cas_draftinfo.set("draftbillinfo", fbasedataid);
                        cas_draftinfo.set("srcbillindex", i);
                        long draftbillId = fbasedataid.getLong("id");
                        // 给数据赋值交易单和票据关联的票据信息分录Id
                        DynamicObject tradeBill = draftBillIdAndTradeMap.get(draftbillId);
                        if (EmptyUtil.isNoEmpty(tradeBill)) {
                            DynamicObjectCollection draftTradeEntrys = tradeBill.getDynamicObjectCollection("entrys");
                            // Takes the ledger log ids of the trade entries for this draft. If
                            // several match, only the first is stored.
                            List<Long> draftBillLogList = draftTradeEntrys.stream()
                                    .filter(e -> draftbillId == e.getDynamicObject("draftbill").getLong("id"))
                                    .map(entry -> entry.getLong("billlogid")).collect(Collectors.toList());
                            if (EmptyUtil.isNoEmpty(draftBillLogList)) {
                                Long draftBillLogId = draftBillLogList.get(0);
                                cas_draftinfo.set("draftbilllogid", draftBillLogId);
                                // The log id is recorded here for the pre-selected draft path in
                                // endOperationTransaction.
                                updateBillLogIdSet.add(draftBillLogId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Undo path for a failed payment. Each bill releases all pre-selected drafts, and the
     * relations to every trade bill are deleted.
     */
    private void batchDraftBillRollBack(DynamicObject[] payBills, List<Long> draftIds, DynamicObject[] draftTradeBills) {
        List<DraftLockInfo> lockInfoList = new ArrayList<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillId(payBill.getLong("id"));
            draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
            // Every draft id is released for every bill, matching how batchLockDraftBill linked
            // all drafts to all bills.
            draftLockInfo.getReleaseBillIdList().addAll(draftIds);
            lockInfoList.add(draftLockInfo);
        }
        // 释放票据锁定
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "lockOrReleaseBill", new Object[]{JSON.toJSONString(lockInfoList)});
        // 删除付款单与交易单的关联关系
        for (DynamicObject tradeBill : draftTradeBills) {
            // The deletion uses a new transaction, because the relation was committed
            // independently of the failing outer transaction.
            try (TXHandle h = TX.requiresNew()) {
                CasBotpHelper.deleteRation("cas_paybill", new Long[]{}, tradeBill.getLong("id"));
            }
        }
    }

    /**
     * 1、更新付款日期
     * 2、更新付款单状态
     * 3、更新出纳及票据信息并保存
     */
    private void batchUpdateValue(DynamicObject[] paybills, DynamicObject draftBill, boolean isEntrust) {
        // Sets paid status, pay date and cashier, attaches the registration draft when needed,
        // recomputes entry amounts and refund fields, then saves all bills in one call.
        Map<String, String> params = this.getOption().getVariables();
        // 多币种
        String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";
        // 入口标识，来源于票据，则传此参数
        boolean isFromCdm = params.containsKey("draftbillno");
        // 入口标识，来源于票据，是否记账
        boolean cdmBook = params.containsKey("cdmbook");
        // 是否来源于背书
        boolean endorse = params.containsKey("endorse");
        // The current user is recorded as cashier on every bill.
        long currUserId = RequestContext.get().getCurrUserId();
        // 源单使用其所属组织的系统参数
        Map<String, Object> paydateMap = null;
        // Entrusted source bills may belong to other orgs. The selectpaydate parameter is
        // therefore read for their own orgs rather than from orgIds.
        if (isEntrust) {
            Set<Long> sourceOrgIds = Arrays.stream(paybills).parallel()
                    .filter(d -> CasHelper.isNotEmpty((d.getDynamicObject("org")))
                            && CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id")))
                    .map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
            paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(sourceOrgIds), "selectpaydate");
        } else {
            paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "selectpaydate");
        }
        for (DynamicObject paybill : paybills) {
            // 更新付款业务账务日期
            Date payDate = PaymentPayHelper.confirmPayDate(paybill, cs1046, params, paydateMap);
            // The pay date comes from PaymentPayHelper.confirmPayDate, using the multi-currency
            // setting, the options and the per-org pay-date parameter.
            paybill.set("paydate", payDate);
            // The status is set before saving. The write-back tasks, receiving bill generation and
            // the AP push that follow rely on it.
            paybill.set("billstatus", BillStatusEnum.PAY.getValue());
            // 委托付款不生成银行日记账
            boolean isNeedBook = CasHelper.isEmpty(paybill.get("entrustorg"))
                    && (!isFromCdm || cdmBook);
            logger.info("---->>> this bill[{}] needbook={}", paybill.getString("billno"), isNeedBook);
            // Every processed bill gets the current user as cashier, including source bills.
            paybill.set("cashier", currUserId);

            // 如果来源于票据开票登记，那么开票信息进行反写
            if (isFromCdm && !endorse) {
                // Open-draft registration replaces draftbill with the single draft loaded in
                // beginOperationTransaction.
                DynamicObjectCollection draftColl = MultiBaseDataHelper.generateMultiPropValue(paybill, "draftbill", new DynamicObject[]{draftBill});
                logger.info("=======开票登记反写结算号，billno:{}", paybill.getString("billno"));
                paybill.set("draftbill", draftColl);
                DynamicObjectCollection draftInfoEntries = paybill.getDynamicObjectCollection("cas_draftinfo");
                // Collects the draft ids already on cas_draftinfo, so the registered draft is
                // added at most once.
                Set<Object> draftIdSet = draftInfoEntries.stream().map(draft -> draft.getDynamicObject("draftbillinfo").getPkValue())
                        .collect(Collectors.toSet());
                if (!draftIdSet.contains(draftBill.getPkValue())) {
                    DraftHelper.addCasDraftInfoEntry(draftInfoEntries, draftBill);
                }
            }
            //汇总金额
            PaymentPayHelper.updateEntryDpAmt(paybill);
        }
        //更新已退款金额
        RefundHelper.setSomeRefundAmtFields(paybills, "cas_paybill");
        // Saves every bill together. A failure propagates and rolls back the operation.
        SaveServiceHelper.save(paybills);
    }

    /**
     * 异币种处理
     * @param paybills
     * @param agreeRate 协议汇率
     * @param dpAmtStr  异币种预付金额
     * @param fee       手续费金额
     */
    private void diffCurPay(DynamicObject[] paybills, String agreeRate, String dpAmtStr, String fee) {
        // One prepaid amount applies to every different-currency bill in the call.
        BigDecimal dpAmt = new BigDecimal(dpAmtStr);//预付金额
        for (DynamicObject paybill : paybills) {
            // Bills not flagged isdiffcur are left unchanged.
            if (paybill.getBoolean("isdiffcur")) {
                paybill.set("dpamt", dpAmt);
                paybill.set("agreedrate", agreeRate);
                paybill.set("fee", fee);
                BigDecimal dpEcr = paybill.getBigDecimal("dpexchangerate");
                DynamicObject baseCy = paybill.getDynamicObject("basecurrency");
                String dpQta = paybill.getString("dppayquotation");
                // Converts the prepaid amount to local currency with the bill's dp exchange rate
                // and quotation, rounded to the base currency's amount precision.
                BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpEcr, dpQta, baseCy.getInt("amtprecision"));
                BigDecimal localAmt = paybill.getBigDecimal("localamt");
                paybill.set("dplocalamt", dpLocalAmt);
                // The loss is local amount minus converted prepaid amount. For example, localamt
                // 1000.00 and dplocalamt 985.50 give lossamt 14.50.
                paybill.set("lossamt", localAmt.subtract(dpLocalAmt));
                // Unmatched amounts are recomputed because dpamt and fee changed.
                updateMatchAmt(paybill);
            }
        }
    }

    private void payFeePay(DynamicObject[] paybills, String singleStreamStr, String feeStr, String feeactbankStr,
                           String feecurrencyStr, String feepaydateStr) {
        // Unlike diffCurPay, this applies to every bill in the call.
        BigDecimal fee = new BigDecimal(feeStr);
        // Only "true", in any letter case, turns on singlestream.
        boolean isSingle = Boolean.parseBoolean(singleStreamStr);
        Date feePayDate = StringUtils.isNoneBlank(feepaydateStr) ? DateUtils.stringToDate(feepaydateStr, "yyyy-MM-dd HH:mm:ss") : null;
        // A non-empty, non-zero id loads the fee bank account. An empty or "0" value clears it.
        // Non-numeric text throws.
        DynamicObject bank = CasHelper.isNotEmpty(feeactbankStr) && Long.parseLong(feeactbankStr) != 0 ? BusinessDataServiceHelper.loadSingle(feeactbankStr, "bd_accountbanks") : null;
        DynamicObject feeCurrency = CasHelper.isNotEmpty(feecurrencyStr) && Long.parseLong(feecurrencyStr) != 0 ? BusinessDataServiceHelper.loadSingle(feecurrencyStr, "bd_currency") : null;
        for (DynamicObject paybill : paybills) {
            paybill.set("feepaydate", feePayDate);
            paybill.set("singlestream", isSingle);
            paybill.set("fee", fee);
            paybill.set("feeactbank", bank);
            paybill.set("feecurrency", feeCurrency);
            // With singlestream the fee is not added to the total. For example, dpamt 500 with fee
            // 5 gives 500, or 505 when singlestream is off.
            if (isSingle) {
                paybill.set("totalpayamt", paybill.getBigDecimal("dpamt"));
            } else {
                paybill.set("totalpayamt", paybill.getBigDecimal("dpamt").add(fee));
            }
            updateMatchAmt(paybill);
        }
    }

    private void exChgRatePay(DynamicObject[] paybills, String dpchr) {
        // A blank or zero rate leaves the bills unchanged. Non-numeric text throws.
        if (StringUtils.isNotBlank(dpchr) && BigDecimal.ZERO.compareTo(new BigDecimal(dpchr)) != 0) {
            for (DynamicObject paybill : paybills) {
                //回写汇率
                paybill.set("dpexchangerate", dpchr);
                // 非异币种时同步更新汇率，再重新计算金额
                if (!paybill.getBoolean("isdiffcur")) {
                    // For different-currency bills only the dp rate changes. The main exchange
                    // rate stays as it was.
                    paybill.set("exchangerate", dpchr);
                }
                // Amounts are recalculated from the new rate before the unmatched amounts are
                // derived from them.
                PaymentFillPropHelper.calculateAmt(paybill, false);
                updateMatchAmt(paybill);
            }
        }
    }

    /**
     * Unmatched pay and receive amounts are dpamt minus the matched amount, plus the fee unless
     * singlestream is set. matchflag becomes "2" when both parts are non-zero.
     */
    private void updateMatchAmt(DynamicObject payBill) {
        boolean isSingle = payBill.getBoolean("singlestream");
        BigDecimal fee = payBill.getBigDecimal("fee");
        BigDecimal matchAmountPay = payBill.getBigDecimal("matchamountpay");
        // For example, dpamt 1000, matchamountpay 400 and fee 10 without singlestream give 610
        // unmatched.
        BigDecimal umMatchPay = payBill.getBigDecimal("dpamt").subtract(matchAmountPay);//未付
        if (!isSingle) {
            umMatchPay = umMatchPay.add(fee);
        }
        // A partly matched amount sets matchflag to "2". Fully matched or fully unmatched amounts
        // leave the existing flag as it is.
        if (BigDecimal.ZERO.compareTo(umMatchPay) != 0 && BigDecimal.ZERO.compareTo(matchAmountPay) != 0) {
            payBill.set("matchflag", "2");
        }
        payBill.set("unmatchamountpay", umMatchPay);

        BigDecimal matchAmountRec = payBill.getBigDecimal("matchamountrec");
        BigDecimal umMatchRec = payBill.getBigDecimal("dpamt").subtract(matchAmountRec);//未收
        if (!isSingle) {
            umMatchRec = umMatchRec.add(fee);
        }
        // The receive side is computed in the same way from matchamountrec. Either side alone can
        // set the partly-matched flag.
        payBill.set("unmatchamountrec", umMatchRec);
        if (BigDecimal.ZERO.compareTo(umMatchRec) != 0 && BigDecimal.ZERO.compareTo(matchAmountRec) != 0) {
            payBill.set("matchflag", "2");
        }
    }

}
