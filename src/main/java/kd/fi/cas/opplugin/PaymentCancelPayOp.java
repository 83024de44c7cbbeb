/*
 * Undoes a payment on cas_paybill bills as an operation plugin whose platform hooks run in a fixed
 * order and share state through instance fields. Before the transaction,
 * beforeExecuteOperationTransaction reads the org parameter cs116 and either reverses the bill's
 * vouchers or builds a red paybill. It also loads upstream source paybills, cancels linked fee
 * paybills and copies the draft, trade and receipt maps gathered by the validator. Inside the
 * transaction, beginOperationTransaction deletes receivable finance bills and cancels source and
 * selected bills through batchCancelPayProcess. It then removes draft links and queues write-back
 * tasks. endOperationTransaction releases draft locks and removes paybill entries on draft bills,
 * while afterExecuteOperationTransaction auto-settles red bills, cancels voucher checks and runs
 * delpurpay.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.helper.PaymentSaleServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.DraftBillUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentCancelPayNewValidator;
import kd.fi.cas.validator.PaymentCancelPayRecValidator;
import kd.fi.cas.validator.PaymentCancelPayValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * Fields filled by one phase are read by a later one: ids and redPayBillMap in
 * afterExecuteOperationTransaction, and the draft maps and releatedEndorsedPayBillSet in
 * endOperationTransaction. Calling the hooks out of the platform's order leaves them empty or
 * null.
 */
public class PaymentCancelPayOp extends AbstractOperationServicePlugIn {
    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(PaymentCancelPayOp.class);
    /**
     * 日记账服务
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    /**
     * 票据锁定服务
     */
    private DraftLockServiceHelper draftLockServiceHelper;

    public PaymentCancelPayOp() {
        // One helper instance per plugin object, so rollbackOperation can undo exactly the locks
        // that updateCancelCompleteDraftBill took through releaseOrLockDraft.
        this.draftLockServiceHelper = new DraftLockServiceHelper();
    }
    /**
     * Maps a selected paybill id to ids of related paybills. Filled by
     * DraftHelper.getBatchDealCasBillId only in a top-level run; batchCancelPayProcess cancels
     * those ids with a nested cancelpay call.
     */
    private Map<Long, Set<Long>> recIdAndReleaIdMap = new HashMap(16);
    /**
     * Keyed by the value found in releaIdAndPayIdMap and holding draft bill ids; used as a
     * fallback when a paybill has no draft ids of its own during entry deletion.
     */
    private Map<Long,Set<Long>> payIdAndDraftIdSetMap = new HashMap<>(8);
    /**
     * Ids of related bills that endOperationTransaction loads and appends to the list passed to
     * updateCancelCompleteDraftBill.
     */
    private Set<Long> dealReleRecIdSet = new HashSet<>(16);
    /**
     * Maps a paybill id to the key used to look up payIdAndDraftIdSetMap.
     */
    private Map<Long, Long> releaIdAndPayIdMap = new HashMap<>(16);
    /**
     * Ids of the selected bills, set in beforeExecuteOperationTransaction and used after commit to
     * re-read their stored status.
     */
    private Set<Long> ids;
    /**
     * sourcebillid values of selected bills that have an applyorg and come from another
     * cas_paybill.
     */
    private Set<Long> sourceIds = new HashSet<>();
    /**
     * Stays null unless sourceIds is non-empty; batchCancelSrcPayProcess returns early in that
     * case.
     */
    private DynamicObject[] srcPayBills;
    /**
     * cs116 values keyed by the org id as a string, as returned for all orgs of the batch in one
     * call.
     */
    private Map<String, Object> orgSysMap;
    /**
     * Paybill id to reversal voucher ids made before the transaction; batchCancelProcess deletes
     * them all if cancelling throws.
     */
    private Map<Long, List<Long>> reverseVoucherMap = new HashMap<>();
    /**
     * Paybill id to its red paybill, created when cs116 is 2 and settled against the original
     * after commit by batchCancelSettle.
     */
    private Map<Long, DynamicObject> redPayBillMap = new HashMap<>();
    /**
     * 存储已背书并收款的付款单ids
     */
    private Set<Long> releatedEndorsedPayBillSet = new HashSet<>();

    /**
     * Mostly the same ids as releatedEndorsedPayBillSet; the one set object is placed in the param
     * of every upstream write-back task.
     */
    Set<Long> clearDraftPayIdSet = new HashSet<>(16);

    private Map<Long, Set<Long>> payCdmPayMap;
    private Map<Long, Set<Long>> payCdmTransMap;
    /**
     * Paybill id to cas_recbill ids from the validator; those receipts are deleted in
     * batchCancelPayProcess.
     */
    private Map<Long, Set<Long>> payRecMap;

    /**
     * Kept as a field so the same object is both registered as a validator and later asked for the
     * maps it gathered.
     */
    private PaymentCancelPayNewValidator payNewValidator = new PaymentCancelPayNewValidator(journalServiceAdapter);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add("billno");
        list.add("billstatus");
        list.add("bizdate");
        list.add("sourcetype");
        list.add("sourcebilltype");
        list.add("sourcebillid");
        list.add("cashier");
        list.add("paydate");
        list.add("iscommitbe");
        list.add("bankpayingid");
        list.add("entrance");
        list.add("paymenttype");
        list.add("isvoucher");
        list.add("applyorg");
        list.add("entrustorg");
        list.add("e_settledamt");
        list.add("e_sourcebillid");
        list.add("e_sourcebillentryid");
        list.add("e_actamt");
        list.add("e_sourcebillid");
        list.add("e_corebillid");
        list.add("e_corebillentryid");
        list.add("e_corebilltype");
        list.add("e_payableamt");
        list.add("draftbill");
        list.add("settletype");
        list.add("isvoucher");
        list.add("conbillid");
        list.add("conbillentryid");
        list.add("fee");
        list.add("hotaccount");
        list.add("org");
        list.add("settletype");
        // Dotted keys load a sub-property of a base data field or an entry, here the settlement
        // type of the settle type.
        list.add(String.join(".", "settletype", "settlementtype"));
        list.add("settletnumber");
        list.add("billtype");
        list.add("paymentidentify");
        list.add("singlestream");
        list.add("basecurrency");
        list.add("feepaydate");
        list.add("payeracctbank");
        list.add("payee");
        list.add("acctstatus");
        list.add("payeetype");
        list.add("bankcheckflag_tag");
        list.add("sourcebilltype");
        list.add("entry");
        list.add(String.join(".","entry","e_sourcebillid"));
        list.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        list.add(String.join(".", "cas_draftinfo", "transamount"));
        list.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
        list.add(String.join(".","entry","e_scheid"));

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new PaymentCancelPayValidator());
        validators.add(new PaymentCancelPayRecValidator());
        validators.add(payNewValidator);
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.CANCELPAYVALIDATE));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] paybills = e.getDataEntities();
        ids = Arrays.stream(paybills).map(d -> d.getLong("id")).collect(Collectors.toSet());
        Set<Long> orgIds = new HashSet<>();

        Arrays.stream(paybills).forEach(d -> {
            // Only org ids the helper treats as non-empty are collected for the parameter lookup.
            if (EmptyUtil.isNoEmpty(d.getDynamicObject("org").getLong("id"))) {
                orgIds.add(d.getDynamicObject("org").getLong("id"));
            }
            //获取来源为付款单的源付款单id
            if (EmptyUtil.isNoEmpty(d.getDynamicObject("applyorg")) && "cas_paybill".equals(d.getString("sourcebilltype"))) {
                sourceIds.add(d.getLong("sourcebillid"));
            }
        });
        // One parameter query for all orgs instead of one per bill.
        orgSysMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs116");
        // Passed unchanged to reverseVoucher; it comes from the caller's operation variables.
        Object voucerOp = getOption().getVariables().get("voucerOp");
        for (DynamicObject paybill : paybills) {
            long id = paybill.getLong("id");
            long orgId = paybill.getDynamicObject("org").getLong("id");
            // A missing or empty value means mode 0, which neither reverses vouchers nor makes a
            // red bill; for example {"100":"2"} and org 100 give mode 2. parseInt throws if the
            // stored text is not a number.
            int orgSysParam = EmptyUtil.isEmpty(orgSysMap.get(String.valueOf(orgId))) ? 0 : Integer.parseInt((String) orgSysMap.get(String.valueOf(orgId)));
            if (1 == orgSysParam) {
                // Mode 1: find vouchers already built for this paybill and reverse them, keeping
                // the reversal ids for cleanup on failure.
                Set<Long> voucherIds = DapVoucherUtil.getBuildVch(Collections.singleton(paybill.getLong("id")), "cas_paybill");
                List<Long> rvIds = VoucherBookHelper.reverseVoucher(voucherIds, voucerOp);
                reverseVoucherMap.put(id, rvIds);
             }else if (2 == orgSysParam) {
                // Mode 2: build a red paybill, record it as downstream of the original through a
                // botp relation, and keep it for settlement after commit.
                DynamicObject redPayBill = PayBillHepler.dealReverse(paybill);
                CasBotpHelper.saveRelation("cas_paybill", paybill.getLong("id"), "cas_paybill", redPayBill.getLong("id"));
                redPayBillMap.put(id, redPayBill);
            }
        }

        if (sourceIds.size() > 0) {
            srcPayBills = BusinessDataServiceHelper.load(sourceIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        }

        // Fee paybills are moved back toward saved status here, outside the main transaction,
        // before the selected bills are cancelled.
        dealFeePayBills(paybills);
        payCdmPayMap = payNewValidator.getPayCdmPayMap();
        payCdmTransMap = payNewValidator.getPayCdmTranMap();
        payRecMap = payNewValidator.getPayRecMap();
    }

    /**
     * 操作事务开始时执行，删除关联单据、取消支付并反写上游单据
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs inside the operation transaction: deletes ar_finarbill bills, cancels payment,
        // drops draft relations and queues write-back tasks.
        super.beginOperationTransaction(e);
        DynamicObject[] paybills = e.getDataEntities();
        Map<String,String> variables = getOption().getVariables();
        // With no variables, isreleacancel is treated as absent, so this counts as a top-level
        // run.
        String isreleacancel = EmptyUtil.isNoEmpty(variables) ? variables.get("isreleacancel") : null;
        // Only a top-level run gathers related bills; nested runs get isreleacancel=y from
        // batchCancelPayProcess, so they do not gather and cancel related bills again.
        if (EmptyUtil.isEmpty(isreleacancel)){
            // Returns recIdAndReleaIdMap and fills the other three fields passed in.
            recIdAndReleaIdMap = DraftHelper.getBatchDealCasBillId(paybills, dealReleRecIdSet, releaIdAndPayIdMap, payIdAndDraftIdSetMap);
        }
        // Bill numbers of the selected bills plus their source paybills; ar_finarbill bills whose
        // sourcebillno matches any of them are deleted.
        Set<String> srcBillNos = Arrays.stream(e.getDataEntities()).parallel().map(d -> d.getString("billno")).collect(Collectors.toSet());
        if (ArrayUtils.isNotEmpty(srcPayBills)) {
            Set<String> srcPayBillNos = Arrays.stream(srcPayBills).parallel().map(d -> d.getString("billno")).collect(Collectors.toSet());
            srcBillNos.addAll(srcPayBillNos);
        }
        if (EmptyUtil.isNoEmpty(srcBillNos)) {
            QFilter[] filters = {new QFilter("sourcebillno", "in", srcBillNos)};
            DynamicObjectCollection arBills = QueryServiceHelper.query("ar_finarbill", "id", filters);
            if (EmptyUtil.isNoEmpty(arBills)) {
                Long[] arBillIds = arBills.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
                OperateOption create = OperateOption.create();
                // Marks the delete as started from the cas app.
                create.setVariableValue("app", "cas");
                OperateServiceHelper.execOperate("delete", "ar_finarbill", arBillIds, create);
            }
        }
        // Runs before the relation deletes below; if it throws, the rest of this method is
        // skipped.
        batchCancelProcess(paybills, reverseVoucherMap);
        boolean isFromBillData = isFromCdm();
        for (DynamicObject paybill : e.getDataEntities()) {
            // 删除付款单与应收票据、应付票据的关联关系
         try (TXHandle tx = TX.requiresNew()) {
            // Drops this paybill's links to receivable bills for every bill.
            CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_receivablebill", new Long[0],paybill.getLong("id"));
            DynamicObject settleType = paybill.getDynamicObject("settletype");
            // Payable bill links are dropped only when a settle type is set and the run is not
            // from a bill operation (isfrombill not y).
            if(EmptyUtil.isNoEmpty(settleType) && !isFromBillData ){
                String settlementtype = settleType.getString("settlementtype");
                CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_payablebill", new Long[0],paybill.getLong("id"));
            }
         }
        }
        // 回写付款申请单到账信息
        List<DynamicObject> writeBackBills = new ArrayList<>();
        for (DynamicObject info : paybills) {
            // Bills from a payment application, or settled by letter of credit per PayBillHepler,
            // get their arrival info written back.
            if("cas_payapplybill".equals(info.getString("sourcebilltype")) || PayBillHepler.isLCSettlement(info)){
                writeBackBills.add(info);
            }
        }
        if(EmptyUtil.isNoEmpty(writeBackBills)){
            PayBillHepler.batchPayApplyBillWriteBackArrival(writeBackBills.toArray(new DynamicObject[0]), WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
        }
        // 添加应付结算反写任务
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(paybills.length);
        for (DynamicObject payBill : paybills) {
            WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
            taskInfo.setBillId((Long) payBill.getPkValue());
            taskInfo.setDataEntity(payBill.getDataEntityType().getName());
            taskInfo.setSourceEntity("ap_settle");
            taskInfos.add(taskInfo);
        }
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
    }

    /**
     * 取消支付处理，失败时删除已生成的冲销凭证
     *
     * @param paybills
     * @param reverseVoucherMap
     */
    private void batchCancelProcess(DynamicObject[] paybills, Map<Long, List<Long>> reverseVoucherMap) {
        // When cancelvalid is set, nothing is cancelled here: no source bill cancel, no status
        // change and no save.
        String cancelvalid = getOption().getVariables().get("cancelvalid");
        if (EmptyUtil.isEmpty(cancelvalid)) {
            try {
                //先对源付款单执行取消支付
                batchCancelSrcPayProcess(srcPayBills);
                batchCancelPayProcess(paybills);
            } catch (Exception e) {
                // Collects all reversal voucher ids from every bill, not only the one that failed.
                Set<Long> reverVouIds = new HashSet<>();
                if (reverseVoucherMap.size() > 0) {
                    Collection<List<Long>> values = reverseVoucherMap.values();
                    for (List<Long> value : values) {
                        if (CasHelper.isNotEmpty(value)) {
                            reverVouIds.addAll(value);
                        }
                    }
                }
                if (reverVouIds.size() > 0) {
                    // The voucher delete runs in a new transaction of its own.
                    try (TXHandle tx = TX.requiresNew()) {
                        OperateServiceHelper.execOperate("delete", "gl_voucher", reverVouIds.toArray(), OperateOption.create());
                    }
                }
                // Rethrows as a business exception carrying only the original message.
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 操作事务提交后执行，红字付款单自动结算并取消凭证检查
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after commit: settles red bills, cancels voucher checks for bills now stored as
        // audited, then runs delpurpay on all bills.
        super.afterExecuteOperationTransaction(e);
        // Status is re-read from the database rather than taken from the in-memory entities.
        DynamicObjectCollection bills = QueryServiceHelper.query("cas_paybill", "id,billstatus", new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, String> statusMap = bills.parallelStream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getString("billstatus")));
        
        
        //原付款单与红字付款单自动结算
        batchCancelSettle(e.getDataEntities(), redPayBillMap);
        List<DynamicObject> cancelCheckBills = new ArrayList<>();
       for(DynamicObject info:e.getDataEntities()){
           String status = statusMap.get(info.getLong("id"));
           // A normal run stores AUDIT, so those bills get checks cancelled; a run with
           // isfrombill=y stores DRAFTING and is skipped, as is any bill left unchanged because
           // cancelvalid was set.
           if(BillStatusEnum.AUDIT.getValue().equals(status)){
               cancelCheckBills.add(info);
           }
        }
        
        if(EmptyUtil.isNoEmpty(cancelCheckBills)){
           VoucherCheckHepler.batchoCancelCoucherCheck(cancelCheckBills);
        }

        // Runs delpurpay for every bill, including ones not audited.
        OperateServiceHelper.execOperate("delpurpay", "cas_paybill", e.getDataEntities(), OperateOption.create());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Decides between a full draft release and the nested, related-bill path from the
        // isreleacancel variable.
        super.endOperationTransaction(e);
        PaymentSaleServiceHelper.convertPur(e.getDataEntities(), false);
        Map<String,String> variables = getOption().getVariables();
        boolean isEmptyParams = EmptyUtil.isEmpty(variables);
        boolean isNotReleaCancel = true;
        if (!isEmptyParams){
            String isreleacancel = variables.get("isreleacancel");
            // Only the exact value "y" marks a nested run; "Y" or any other text counts as
            // top-level.
            isNotReleaCancel = EmptyUtil.isEmpty(isreleacancel) || !"y".equals(isreleacancel);
        }

        logger.info("is from isreleacancel");
        List<DynamicObject> recDyList = Arrays.stream(e.getDataEntities()).collect(Collectors.toList());
        // Top-level run: related bills are loaded with the first entity's type and handled
        // together with the selected bills.
        if (isEmptyParams || isNotReleaCancel){
            if (EmptyUtil.isNoEmpty(dealReleRecIdSet) && dealReleRecIdSet.size() > 0){
                // The list holds at least one entity here, because getDataEntities supplied the
                // selected bills.
                DynamicObject[] releaRecBillArr = BusinessDataServiceHelper.load(dealReleRecIdSet.toArray(), recDyList.get(0).getDynamicObjectType());
                recDyList.addAll(Arrays.stream(releaRecBillArr).collect(Collectors.toList()));
            }
            updateCancelCompleteDraftBill(recDyList);
        }else {//关联取消支付
            if (!isNotReleaCancel){
                // Nested run: no lock release, only the draft fields of endorsed-and-received
                // bills are cleared.
                updatePayBillInfo(recDyList);
            }
        }
    }

    /**
     * 取消支付时释放票据锁定并删除票据上的付款单关联分录
     */
    private void updateCancelCompleteDraftBill(List<DynamicObject> payBills) {
        // Pay-only bills whose draft locks are requested with process status; their new log ids
        // are written back after locking.
        Set<Long> allPayBillWhenPaySet = new HashSet<>();
        // 票据锁定信息
        List<DraftLockInfo> lockDraftAmountLockInfos = new ArrayList<>(10);
        Map<String, String> params = getOption().getVariables();
        // A flag counts as set when its value is non-empty; the value itself is not checked, so
        // "n" also sets it.
        boolean isFromDraw = StringUtils.isNotEmpty(params.get("fromdraw"));
        boolean isFrompaydraft = StringUtils.isNotEmpty(params.get("isfrompaydraft"));
        boolean isFrombilldelete = StringUtils.isNotEmpty(params.get("isfrombilldelete"));
        logger.info("deal billlog start:isFromDraw:" + isFromDraw + ",isFrompaydraft:"
                + isFrompaydraft+",isFrombilldelete:"+isFrombilldelete);

        // 按付款单存放应付票据id
        Map<Long, Set<Long>> needUpdatePayDraftBillMap = new HashMap(8);
        // 按付款单存放应收票据id
        Map<Long, Set<Long>> needUpdateRecDraftBillMap = new HashMap(8);

        for (DynamicObject payBill : payBills) {
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String sourcebilltype = payBill.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            logger.info("isDraftSettleType："+isDraftSettleType+",checkDraft:"+checkDraft+",isFromcdm:"+isFromcdm+",isFrombilldelete :"+isFrombilldelete+",billno is:"+payBill.getString("billno"));
            // Skips bills settled neither by draft nor by check, bills from a draft trade bill,
            // and every bill in a bill-delete run.
            if ((!isDraftSettleType && !checkDraft) || isFromcdm || isFrombilldelete) {
                // 非票据结算、来自票据交易单或票据删除时跳过
                logger.info("is not draftType or is from cdm"+payBill.getString("billno"));
                continue;
            }
            // 待锁定的票据及处理金额
            Set<Long> needLockDraftIds = new HashSet<>(8);
            // Draft id to the amount to release; drafts missing from it are released with zero.
            HashMap<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(8);
            // 票据日志id
            HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(8);
            Set<Long> logIds = new HashSet<>(8);
	    DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
	    logger.info("来源下游业务处理单操作：{}",isFromDraw);
            Set<String> rptypeSet = new HashSet<>(8);
            // From a drawing operation, only combined payments go on, and only their payable
            // drafts are released.
            if(isFromDraw) {
                if (EmptyUtil.isEmpty(draftInfoEntrys)) {
                    Set<Long> draftBillSet = new HashSet<>();
                    DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
		    //组合付款: 应付票据+应收票据
                    boolean isGroupPay = newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null).map(o -> o.getDynamicObject("fbasedataid").getString("rptype")).distinct().count() > 1;
                    if (!isGroupPay) {
                        logger.info("来源下游业务处理单操作：如确认完成等，并且非组合付款（组合付款应付票据+应收票据）");
                        continue;
                    }
                    newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null).filter(o -> DraftBillUtils.isPayBill(o.getDynamicObject("fbasedataid").getString("rptype"))).forEach(o -> draftBillSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
                    // Without draft info entries the full draft amount from cdm_draftbillf7 is
                    // used, and no log ids exist, so logIds stays empty.
                    DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", draftBillSet)});
                    draftIdDealAmountMap = Arrays.stream(draftArr).collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                    needLockDraftIds = draftBillSet;
                } else {
                    // Every draft info entry must have draftbillinfo set, since rptype is read
                    // without a null check.
                    boolean isGroupPay = draftInfoEntrys.stream().map(draft -> draft.getDynamicObject("draftbillinfo").getString("rptype")).distinct().count() > 1;
                    if (!isGroupPay) {
                        logger.info("来源下游业务处理单操作：如确认完成等，并且非组合付款（组合付款应付票据+应收票据）");
                        continue;
                    }
                    // for entity get id to select set
                    needLockDraftIds = draftInfoEntrys.stream().filter(this::isPayBill).map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
                    // for entity get amount to map
                    draftIdDealAmountMap = draftInfoEntrys.stream().filter(this::isPayBill).collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                    // for entity get log id to map
                    draftIdLogIdMap = draftInfoEntrys.stream().filter(this::isPayBill).collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                    logIds = draftInfoEntrys.stream().filter(this::isPayBill).map(o -> o.getLong("draftbilllogid")).collect(Collectors.toSet());
                }
            }else{
                //如果分录为空，则从draftbill中获取票据
                if(EmptyUtil.isEmpty(draftInfoEntrys)){
                    Set<Long> draftBillSet = new HashSet<>();
                    DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                    newDrafts.stream().filter(o->o.getDynamicObject("fbasedataid") != null).forEach(o->draftBillSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
                    DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", draftBillSet)});
                    draftIdDealAmountMap = Arrays.stream(draftArr).collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                    needLockDraftIds = draftBillSet;
                } else {
                    // for entity get id to select set
                    needLockDraftIds = draftInfoEntrys.stream().map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
                    // for entity get amount to map
                    draftIdDealAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                    // for entity get log id to map
                    draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                    logIds = draftInfoEntrys.stream().map(o -> o.getLong("draftbilllogid")).collect(Collectors.toSet());
                }

                // Sorts the bill's drafts into payable and receivable sets for the later entry
                // deletion, and records each rptype seen.
                DynamicObjectCollection payBillDrafts = payBill.getDynamicObjectCollection("draftbill");
                long casPayBillId = payBill.getLong("id");
                for (DynamicObject payBillDraft : payBillDrafts) {
                    DynamicObject fbasedataid = payBillDraft.getDynamicObject("fbasedataid");
                    if (EmptyUtil.isNoEmpty(fbasedataid)) {
                        String rpTypeStr = fbasedataid.getString("rptype");
                        rptypeSet.add(rpTypeStr);
                        long draftBillId = fbasedataid.getLong("id");
                        // The rptype "paybill" marks a payable draft; any other rptype goes into
                        // the receivable map.
                        if ("paybill".equals(rpTypeStr)) {
                            if (needUpdatePayDraftBillMap.containsKey(casPayBillId)) {
                                needUpdatePayDraftBillMap.get(casPayBillId).add(draftBillId);
                            } else {
                                Set<Long> draftBIllSet = new HashSet<>(8);
                                draftBIllSet.add(draftBillId);
                                needUpdatePayDraftBillMap.put(casPayBillId, draftBIllSet);
                            }
                            continue;
                        }else{
                            if(needUpdateRecDraftBillMap.containsKey(casPayBillId)){
                                Set<Long> draftIdSet = needUpdateRecDraftBillMap.get(casPayBillId);
                                if (!draftIdSet.contains(draftBillId)) {
                                    draftIdSet.add(draftBillId);
                                }
                            }else {
                                Set<Long> draftBIllSet = new HashSet<>(8);
                                draftBIllSet.add(draftBillId);
                                needUpdateRecDraftBillMap.put(casPayBillId,draftBIllSet);
                            }
                        }
                    }
                }
            }
            // 已背书并收款的付款单跳过
            if (EmptyUtil.isNoEmpty(releatedEndorsedPayBillSet) && releatedEndorsedPayBillSet.size()>0){
                long paybillId = payBill.getLong("id");
                if (releatedEndorsedPayBillSet.contains(paybillId)){
                    continue;
                }
            }
            logger.info("needLockDraftIds：{}", needLockDraftIds);
            // 获取票据日志信息
            QFilter idQf = new QFilter("id", "in", logIds);
            DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,draftid", new QFilter[]{idQf});
            HashMap<Long, DynamicObject> draftLogsMap = Arrays.stream(draftLogArr).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(payBill.getString("billno"));
            draftLockInfo.setSourceBillId(payBill.getLong("id"));
            List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : needLockDraftIds) {
                // for single draft build lock info
                DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                draftAmountLockInfo.setBillId(lockDraftId);
                // 处理金额，找不到时为0
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockInfo.setDealAmount(dealAmount);
                // 日志id，找不到时为0
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockInfo.setBillLogId(billLogId);
                draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                draftAmountLockInfo.setOperateType(LogOperateTypeEnum.CANCELCOMPLETE.getValue());
                // 查找票据日志
                DynamicObject draftLog = null;
                if (EmptyUtil.isNoEmpty(billLogId) && billLogId>0) {
                    draftLog = draftLogsMap.get(billLogId);
                }

                // A draft whose log status is success is released as an endorse trade with
                // cancel-complete.
                if (draftLog != null && StringUtils.equals(draftLog.getString("bizstatus"), "success")) {
                    draftAmountLockSubInfoList.add(draftAmountLockInfo);
                }else {
                    // Otherwise a draft is kept only when the bill has payable drafts alone and no
                    // log id; rptypeSet is filled only outside drawing operations, so in a drawing
                    // run such drafts are dropped.
                    if (EmptyUtil.isNoEmpty(rptypeSet) && rptypeSet.size()==1 && rptypeSet.contains("paybill") && EmptyUtil.isEmpty(billLogId)) {
                        //日志id为空且只有应付票据时，设置单据处理状态为处理中。
                        draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        draftAmountLockInfo.setBillTrade(LogBizTypeEnum.RELATEDPAY.getValue());
                        draftAmountLockInfo.setOperateType("");
                        draftAmountLockSubInfoList.add(draftAmountLockInfo);
                        allPayBillWhenPaySet.add(payBill.getLong("id"));
                    }
                }
            }
            // A bill is sent to the lock service only if at least one draft qualified.
            if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList) && draftAmountLockSubInfoList.size()>0) {
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                lockDraftAmountLockInfos.add(draftLockInfo);
            }
        }
        // 统一批量加锁
        if (!CollectionUtils.isEmpty(lockDraftAmountLockInfos)) {
            // One call for all bills.
            List<LockResult> resultList = this.draftLockServiceHelper.releaseOrLockDraft(lockDraftAmountLockInfos);
            // 锁定成功，回写付款单票据分录上的日志ID
            if (EmptyUtil.isNoEmpty(resultList)) {
                // Keyed by source paybill id and limited to bills locked in process status.
                Map<Long, LockResult> payIdAndDyMap = resultList.stream().filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId()) && allPayBillWhenPaySet.contains(o.getSourceBillId())).collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
                List<DynamicObject> payList = payBills.stream().filter(e -> allPayBillWhenPaySet.contains(e.getLong("id"))).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(payIdAndDyMap) && payIdAndDyMap.size() > 0 && EmptyUtil.isNoEmpty(payList) && payList.size() > 0) {
                    Set<DynamicObject> needUpdateCasPayBillSet = new HashSet<>(8);
                    for (DynamicObject data : payList) {
                        long payApplyBillId = data.getLong("id");
                        LockResult lockResult = payIdAndDyMap.get(payApplyBillId);
                        // Each draft info entry takes the new log id, stored as a string, only
                        // when the lock succeeded and the result has an id for that draft.
                        for (DynamicObject entry : data.getDynamicObjectCollection("cas_draftinfo")) {
                            Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                            if (EmptyUtil.isNoEmpty(lockResult)) {
                                Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                                boolean success = lockResult.isSuccess();
                                Long billLogId = billIdLogIdMap.get(draftBillId);
                                if (EmptyUtil.isNoEmpty(billLogId) && success) {
                                    entry.set("draftbilllogid", String.valueOf(billLogId));
                                }
                                // The bill is updated when a result exists for it, even if no log
                                // id changed.
                                needUpdateCasPayBillSet.add(data);
                            }
                        }
                    }
                    SaveServiceHelper.update(needUpdateCasPayBillSet.toArray(new DynamicObject[0]));
                }
            }
        }
        //非来自付款票据且非票据删除时，删除票据上的付款单关联分录
        if (!isFrompaydraft && !isFrombilldelete){
            Set<DynamicObject> needUpdateDraftSetAll = new HashSet<>(8);
            Set<DynamicObject> needUpdateRecDraftSetAll = new HashSet<>(8);
            for (DynamicObject payBill: payBills) {
                long payBillId = payBill.getLong("id");
                if (EmptyUtil.isNoEmpty(needUpdatePayDraftBillMap) && needUpdatePayDraftBillMap.size()>0&&!isFrombilldelete){
                    Set<Long> draftBillSet = needUpdatePayDraftBillMap.get(payBillId);
                    if (EmptyUtil.isEmpty(draftBillSet) || draftBillSet.size() == 0) {
                        // A bill with no own payable drafts falls back to the drafts recorded for
                        // its related bill.
                        Long caeRecId = releaIdAndPayIdMap.get(payBillId);
                        if (EmptyUtil.isNoEmpty(caeRecId)) {
                            draftBillSet = payIdAndDraftIdSetMap.get(caeRecId);
                        }
                    }

                    if (EmptyUtil.isNoEmpty(draftBillSet) && draftBillSet.size()>0){
                        String billType = "cdm_payablebill";
                        // The helper returns the draft bills whose cas entry for this paybill was
                        // removed, to be saved together below.
                        Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(payBill, draftBillSet, billType, "delete", "");
                        if (EmptyUtil.isNoEmpty(needUpdateDySet)){
                            needUpdateDraftSetAll.addAll(needUpdateDySet);
                        }
                    }
                }
                if (EmptyUtil.isNoEmpty(needUpdateRecDraftBillMap) && needUpdateRecDraftBillMap.size()>0&&!isFrombilldelete){
                    Set<Long> draftRecBillSet = needUpdateRecDraftBillMap.get(payBillId);
                    if (EmptyUtil.isEmpty(draftRecBillSet) || draftRecBillSet.size() == 0){
                        Long caeRecId = releaIdAndPayIdMap.get(payBillId);
                        if (EmptyUtil.isNoEmpty(caeRecId)){
                            draftRecBillSet = payIdAndDraftIdSetMap.get(caeRecId);
                        }
                    }
                    if (EmptyUtil.isNoEmpty(draftRecBillSet) && draftRecBillSet.size()>0){
                        String billType = "cdm_receivablebill";
                        Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(payBill, draftRecBillSet, billType, "delete", "");
                        if (EmptyUtil.isNoEmpty(needUpdateDySet)){
                            needUpdateRecDraftSetAll.addAll(needUpdateDySet);
                        }
                    }
                }
            }
            if (EmptyUtil.isNoEmpty(needUpdateDraftSetAll) || EmptyUtil.isNoEmpty(needUpdateRecDraftSetAll)){
                // Both saves share one new transaction; an error is logged and not rethrown, so
                // the cancel still completes.
                try (TXHandle tx = TX.requiresNew()) {
                    if (EmptyUtil.isNoEmpty(needUpdateDraftSetAll)){
                        SaveServiceHelper.save(needUpdateDraftSetAll.toArray(new DynamicObject[0]));
                    }
                    if (EmptyUtil.isNoEmpty(needUpdateRecDraftSetAll)){
                        SaveServiceHelper.save(needUpdateRecDraftSetAll.toArray(new DynamicObject[0]));
                    }
                }catch (Exception error){
                    logger.error("update bill cas entry has error",error);
                }
            }
        }
        // Runs for every run that reaches this method.
        updatePayBillInfo(payBills);
        logger.info("deal billlog end");
    }

    /**
     * 清空已背书并收款的付款单上的票据信息
     * @param payBills
     */
    private void updatePayBillInfo(List<DynamicObject> payBills){
        // Clears draftbill, settletnumber and all draft info entries of endorsed-and-received
        // bills and saves them; other bills are left untouched.
        if (EmptyUtil.isNoEmpty(releatedEndorsedPayBillSet) && releatedEndorsedPayBillSet.size()>0){
            Set<DynamicObject> needUpatePayDataSet = new HashSet<>(8);
            for (DynamicObject payBill: payBills) {
                long casPayBillId = payBill.getLong("id");
                if (releatedEndorsedPayBillSet.contains(casPayBillId)){
                    payBill.set("draftbill",null);
                    payBill.set("settletnumber",null);
                    DynamicObjectCollection cas_draftinfo = payBill.getDynamicObjectCollection("cas_draftinfo");
                    if (EmptyUtil.isNoEmpty(cas_draftinfo)){
                        cas_draftinfo.clear();
                    }
                    needUpatePayDataSet.add(payBill);
                }
            }
            if (EmptyUtil.isNoEmpty(needUpatePayDataSet) && needUpatePayDataSet.size()>0){
                SaveServiceHelper.save(needUpatePayDataSet.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 业务操作异常回滚后，回滚票据锁定
     *
     * @param e
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Undoes the locks and releases made through this instance's helper when the operation
        // rolls back.
        this.draftLockServiceHelper.rollback();
    }

    /**
     * 是否是应付票据
     *
     * @param draft
     * @return
     */
    private boolean isPayBill(DynamicObject draft) {
        // The entry's draftbillinfo must be set.
        return DraftBillUtils.isPayBill(draft.getDynamicObject("draftbillinfo").getString("rptype"));
    }

    /**
     * Each bill with a red counterpart is settled against it through the ap payself autoSettle
     * service, each in its own transaction. A failure rolls back only that transaction and is
     * logged, so other bills still settle and nothing is thrown.
     */
    private void batchCancelSettle(DynamicObject[] bills, Map<Long, DynamicObject> redPayBillMap) {
        Set<Long> payIds = redPayBillMap.keySet();
        if (EmptyUtil.isNoEmpty(payIds)) {
            for (DynamicObject bill : bills) {
                long id = bill.getLong("id");
                DynamicObject redPaybill = redPayBillMap.get(id);
                if (EmptyUtil.isNoEmpty(redPaybill)) {
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            Object result = DispatchServiceHelper.invokeBizService("fi", "ap", "payself", "autoSettle", new Object[]{new DynamicObject[]{bill}, new DynamicObject[]{redPaybill}});
                            String message = SerializationUtils.toJsonString(result);
                            logger.info("payBill autoSettle result:" + message);
                        } catch (Exception exc) {
                            tx.markRollback();
                            logger.error("payBill autoSettle error:", exc);
                        }
                    }
                }
            }
        }
    }

    /**
     * 是否来自票据操作（参数isfrombill为y）
     *
     * @return
     */
    private boolean isFromCdm() {
        Map<String, String> paramMap = getOption().getVariables();
        // True only when isfrombill equals y ignoring case, so "Y" also counts; getVariables must
        // not return null.
        if (paramMap.containsKey("isfrombill") && EmptyUtil.isNoEmpty(paramMap.get("isfrombill")) && "y".equalsIgnoreCase(paramMap.get("isfrombill"))) {
            logger.info("is from bill");
            return true;
        }
        logger.info("is not from bill");
        return false;
    }

    private void batchCancelPayProcess(DynamicObject[] paybills) {
        // Collects receipts, drafts, trade bills and journal ids to remove across all bills,
        // applies the removals in bulk, saves the bills and then queues upstream write-back tasks.
        boolean fromCdm = isFromCdm();
        String invalidcdm = getOption().getVariables().get("invalidcdm");
        Set<Long> delRecIds = new HashSet<>();
        Set<Long> delCdmPayIds = new HashSet<>();
        Set<Long> delCdmTransIds = new HashSet<>();
        List<Long> cancelBookIds = new ArrayList<>();
        List<DynamicObject> upBills = new ArrayList<>();
        String newStatus = null;
        for (DynamicObject paybill : paybills) {
            Long id = paybill.getLong("id");
            // Related bills are cancelled by a nested cancelpay that copies this run's variables
            // and adds isreleacancel=y, one call per selected bill.
            if (EmptyUtil.isNoEmpty(recIdAndReleaIdMap) && recIdAndReleaIdMap.size()>0){
                Set<Long> otherRecBillIdSet = recIdAndReleaIdMap.get(id);
                if (EmptyUtil.isNoEmpty(otherRecBillIdSet) && otherRecBillIdSet.size()>0){
                    OperateOption create = OperateOption.create();
                    Map<String, String> variables = getOption().getVariables();
                    if (EmptyUtil.isNoEmpty(variables)) {
                        create.getVariables().putAll(variables);
                    }
                    create.setVariableValue("isreleacancel","y");
                    OperateServiceHelper.execOperate("cancelpay", "cas_paybill", otherRecBillIdSet.toArray(), create);
                }
            }
            // A bill-initiated run sends the bill back to drafting, while any other run returns it
            // to audited; cashier and pay date are cleared in both cases.
            newStatus = fromCdm
                    ? BillStatusEnum.DRAFTING.getValue()
                    : BillStatusEnum.AUDIT.getValue();
            paybill.set("billstatus", newStatus);
            paybill.set("cashier", null);
            paybill.set("paydate", null);
            Set<Long> recIds = payRecMap.get(id);
            if (EmptyUtil.isNoEmpty(recIds)) {
                delRecIds.addAll(recIds);
            }
            // 清空自动生成的应付票据
            Set<Long> cdmPayIds = payCdmPayMap.get(id);
            // Only payable drafts that still have source cas are deleted; the bill's draftbill is
            // reset to an empty collection and the matching draft info entries are removed.
            if (EmptyUtil.isNoEmpty(cdmPayIds) && !fromCdm) {
                QFilter[] cdmFilters = {new QFilter("id", "in", cdmPayIds), new QFilter("source", "=", "cas")};
                DynamicObjectCollection draftbills = QueryServiceHelper.query("cdm_payablebill", "id", cdmFilters);
                if (EmptyUtil.isNoEmpty(draftbills)) {
                    paybill.set("draftbill", generateMultiPropValue());
                    //删除票据信息分录
                    DynamicObjectCollection draftInfoEntries = paybill.getDynamicObjectCollection("cas_draftinfo");
                    draftInfoEntries.removeIf(draftInfo -> cdmPayIds.contains(draftInfo.getDynamicObject("draftbillinfo").getLong("id")));
                    Set<Long> draftIds = draftbills.parallelStream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                    delCdmPayIds.addAll(draftIds);
                }
            }
            // 清空自动生成的票据交易单
            Set<Long> cdmTransIds = payCdmTransMap.get(id);
            // A trade bill is deleted only if it is still source cas and points back at this bill;
            // otherwise only the relation is dropped.
            if (EmptyUtil.isNoEmpty(cdmTransIds) && !fromCdm) {
                //判断票据交易单是否仍由本付款单生成
                DynamicObjectCollection draftTradeBillColl = QueryServiceHelper.query("cdm_drafttradebill",
                        "id,sourcebillid,source",
                        new QFilter[]{new QFilter("id", "in", cdmTransIds), new QFilter("source", "=", "cas"),
                                new QFilter("sourcebillid", "=", id)});
                if (EmptyUtil.isNoEmpty(draftTradeBillColl) && draftTradeBillColl.size() > 0) {
                    // If any trade bill matches, every id in cdmTransIds is queued for deletion.
                    delCdmTransIds.addAll(cdmTransIds);
                }else {// 否则只清除上下游关系
                    try (TXHandle h = TX.requiresNew()) {
                        CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_drafttradebill", new Long[0], paybill.getLong("id"));
                    }
                    // 收集已背书并收款的付款单的id
                    releatedEndorsedPayBillSet.add(id);
                    clearDraftPayIdSet.add(id);
                    if (EmptyUtil.isNoEmpty(recIdAndReleaIdMap) && recIdAndReleaIdMap.size()>0){
                        Set<Long> releaPayIdSet = recIdAndReleaIdMap.get(id);
                        if (EmptyUtil.isNoEmpty(releaPayIdSet) && releaPayIdSet.size()>0){
                            releatedEndorsedPayBillSet.addAll(releaPayIdSet);
                            clearDraftPayIdSet.addAll(releaPayIdSet);
                        }
                    }
                }
            }
            DynamicObject settleType = paybill.getDynamicObject("settletype");
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            boolean promDraft = BaseDataHelper.isSettleTypeProm(settleType);
            // For draft, check or promissory settle types, any payable draft entry with an empty
            // log id also marks the bill as endorsed and received.
            if(isDraftSettleType || checkDraft || promDraft){
                DynamicObjectCollection cas_draftinfos = paybill.getDynamicObjectCollection("cas_draftinfo");
                for(DynamicObject cas_draftinfo : cas_draftinfos){
                    DynamicObject draftBill = cas_draftinfo.getDynamicObject("draftbillinfo");
                    String rptype = draftBill.getString("rptype");
                    long draftbilllogid = cas_draftinfo.getLong("draftbilllogid");
                    if("paybill".equals(rptype) && EmptyUtil.isEmpty(draftbilllogid)){
                        releatedEndorsedPayBillSet.add(id);
                        clearDraftPayIdSet.add(id);
                    }
                }
            }
            // Journal bookings are cancelled only for bills without an entrusting org.
            if (CasHelper.isEmpty(paybill.get("entrustorg"))) {
                cancelBookIds.add(id);
            }
            // Only bills with a source type get an upstream write-back task.
            if (EmptyUtil.isNoEmpty(paybill.getString("sourcebilltype"))) {
                upBills.add(paybill);
            }
        }
        if (delRecIds.size() > 0) {
            OperateServiceHelper.execOperate("delete", "cas_recbill", delRecIds.toArray(new Long[0]), OperateOption.create());
        }
        if (delCdmPayIds.size() > 0) {
            OperateOption delOp = OperateOption.create();
            // invalidcdm is forwarded whenever the variable is present, even as an empty string,
            // while batchCancelSrcPayProcess forwards it only when non-empty.
            if (Objects.nonNull(invalidcdm)) {
                delOp.setVariableValue("invalidcdm", "invalidcdm");
            }
            OperateServiceHelper.execOperate("casdel", "cdm_payablebill", delCdmPayIds.toArray(new Long[0]), delOp, true);
        }
        if (delCdmTransIds.size() > 0) {
            OperateServiceHelper.execOperate("casdel", "cdm_drafttradebill", delCdmTransIds.toArray(new Long[0]), OperateOption.create(), true);
        }
        if (cancelBookIds.size() > 0) {
            journalServiceAdapter.cancelBooks(cancelBookIds);
        }
        // 单流程时删除关联的手续费付款单
        Set<Long> feeIds = Arrays.stream(paybills).filter(d -> d.getBoolean("singlestream")).map(d -> d.getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(feeIds)) {
            QFilter[] feeFilter = {new QFilter("sourcebillid", "in", feeIds), new QFilter("sourcebilltype", "=", "cas_paybill"), new QFilter("feepay", "=", true)};
            DynamicObjectCollection feePayBills = QueryServiceHelper.query("cas_paybill", "id", feeFilter);
            if (EmptyUtil.isNoEmpty(feePayBills)) {
                Long[] delFeeIds = feePayBills.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
                OperateOption operate = OperateOption.create();
                // 标记为手续费付款单删除
                operate.setVariableValue("feepaydelete", "1");
                OperationResult result = OperateServiceHelper.execOperate("delete", "cas_paybill", delFeeIds, operate);
                // Delete errors are merged into this operation's result instead of being thrown.
                if (!result.isSuccess()) {
                    List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
                    allErrorInfo.addAll(result.getAllErrorInfo());
                    operationResult.setAllErrorInfo(allErrorInfo);
                }
            }
        }
        // Saves all status, cashier, pay date and draft changes made in the loop.
        SaveServiceHelper.save(paybills);

        //添加上游单据反写任务
        if(EmptyUtil.isNoEmpty(upBills)) {
            List<WriteBackTaskInfo> taskInfos = new ArrayList<>(upBills.size());
            for (DynamicObject upbill : upBills) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) upbill.getPkValue());
                taskInfo.setDataEntity(upbill.getDataEntityType().getName());
                taskInfo.setSourceEntity(upbill.getString("sourcebilltype"));
                Map<String, Object> param = new HashMap<>(8);
                // Every task gets the same set object, so each one sees all bills marked for draft
                // clearing in this run.
                param.put("clearDraftPayIdSet",clearDraftPayIdSet);
                taskInfo.setParam(param);
                taskInfos.add(taskInfo);
            }
            WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
        }
    }

    /**
     * 先对手续费付款单执行取消支付、反审核、取消提交
     *
     * @param paybills
     */
    private void dealFeePayBills(DynamicObject[] paybills) {
        // Fee paybills are found by sourcebillid among single-stream bills with source type
        // cas_paybill and the feepay flag.
        Set<Long> feeIds = Arrays.stream(paybills).filter(d -> d.getBoolean("singlestream")).map(d -> d.getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(feeIds)) {
            return;
        }
        QFilter[] feeFilter = {new QFilter("sourcebillid", "in", feeIds), new QFilter("sourcebilltype", "=", "cas_paybill"), new QFilter("feepay", "=", true)};
        DynamicObjectCollection feePayBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,sourcebillid", feeFilter);
        if (EmptyUtil.isNoEmpty(feePayBills)) {
            // Groups fee bill ids by status so each step works on the ids in its start status.
            Map<String, Set<Object>> billStatusIdMap = feePayBills.stream().collect(Collectors.groupingBy(s -> s.getString("billstatus"), Collectors.mapping(s -> s.get("id"), Collectors.toSet())));
            List<OperateErrorInfo> allErrorInfo = new ArrayList<>(feePayBills.size());
            // The order matters: a paid bill moves PAY to AUDIT through cancelpay, then AUDIT to
            // SAVE through unaudit in the same call chain, and a submitted bill moves to SAVE
            // through unsubmit.
            allErrorInfo.addAll(execFeePayOperate(billStatusIdMap, "cancelpay", BillStatusEnum.PAY.getValue(), BillStatusEnum.AUDIT.getValue()));
            allErrorInfo.addAll(execFeePayOperate(billStatusIdMap, "unaudit", BillStatusEnum.AUDIT.getValue(), BillStatusEnum.SAVE.getValue()));
            allErrorInfo.addAll(execFeePayOperate(billStatusIdMap, "unsubmit", BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.SAVE.getValue()));
            if (EmptyUtil.isNoEmpty(allErrorInfo)) {
                // New errors come first, followed by errors already on the operation result.
                allErrorInfo.addAll(operationResult.getAllErrorInfo());
                operationResult.setAllErrorInfo(allErrorInfo);
            }
        }
    }

    /**
     * Runs opKey on the ids in thisStatus within a new transaction and adds the ids that succeeded
     * to the nextStatus group so a later step picks them up. On partial failure it returns the
     * operation's errors; when no ids are in thisStatus it returns an empty list. An exception
     * rolls back the transaction and is rethrown.
     */
    private List<OperateErrorInfo> execFeePayOperate(Map<String, Set<Object>> billStatusIdMap, String opKey, String thisStatus, String nextStatus) {
        List<OperateErrorInfo> thisErrorInfo = new ArrayList<>(10);
        if (billStatusIdMap.containsKey(thisStatus)) {
            Set<Object> ids = billStatusIdMap.get(thisStatus);
            if (EmptyUtil.isNoEmpty(ids)) {
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        OperateOption operate = OperateOption.create();
                        // Passes islock=true to the fee bill operation.
                        operate.setVariableValue("islock", "true");
                        OperationResult result = OperateServiceHelper.execOperate(opKey, "cas_paybill", ids.toArray(), operate);
                        // Creates the next group if absent, so the following step finds the moved
                        // ids.
                        if (!billStatusIdMap.containsKey(nextStatus)) {
                            billStatusIdMap.put(nextStatus, new HashSet<>());
                        }
                        if (result.isSuccess()) {
                            billStatusIdMap.get(nextStatus).addAll(ids);
                        } else {
                            // On partial failure only the succeeded ids advance.
                            billStatusIdMap.get(nextStatus).addAll(result.getSuccessPkIds());
                            thisErrorInfo = result.getAllErrorInfo();
                        }
                    } catch (Exception exc) {
                        logger.error("execFeePayOperate:" + exc);
                        tx.markRollback();
                        throw exc;
                    }
                }
            }

        }
        return thisErrorInfo;
    }

    /**
     * 对源付款单执行取消支付
     *
     * @param srcPayBills
     */
    private void batchCancelSrcPayProcess(DynamicObject[] srcPayBills) {
        // Runs cancelpay on the loaded source bills and passes on isfrombill (y or n), bill-delete
        // and invalidcdm flags plus app=cas.
        if (CasHelper.isEmpty(srcPayBills)) {
            return;
        }
        boolean isfromCdm = isFromCdm();
        String isfromCdmValue = null;
        if (isfromCdm) {
            isfromCdmValue = "y";
        } else {
            isfromCdmValue = "n";
        }
        //向源单操作传递参数
        OperateOption create = OperateOption.create();
        create.setVariableValue("isfrombill", isfromCdmValue);
        Map<String, String> paramMap = getOption().getVariables();
        // The nested run gets isfrombilldelete=y only when this run's value is non-empty.
        boolean isFrombilldelete = StringUtils.isNotEmpty(paramMap.get("isfrombilldelete"));
        if (isFrombilldelete){
            create.setVariableValue("isfrombilldelete","y");
        }
        boolean isInvalidcdm = StringUtils.isNotEmpty(paramMap.get("invalidcdm"));
        if (isInvalidcdm){
            create.setVariableValue("invalidcdm","invalidcdm");
        }
        create.setVariableValue("app", "cas");
        OperateServiceHelper.execOperate("cancelpay", "cas_paybill", srcPayBills, create);
    }

    //构建多选基础资料的空值
    public static DynamicObjectCollection generateMultiPropValue() {
        // Builds an empty collection typed for the draftbill property of cas_paybill;
        // batchCancelPayProcess sets it on a bill to clear its drafts.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_paybill");
        DynamicCollectionProperty prop = (DynamicCollectionProperty) entityType.getProperty("draftbill");
        return new DynamicObjectCollection(prop.getDynamicCollectionItemPropertyType(), "cas_paybill");
    }
}
