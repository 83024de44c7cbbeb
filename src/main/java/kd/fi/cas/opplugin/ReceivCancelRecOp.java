/*
 * Cancels the receipt on receipt bills ("cas_recbill") as an operation plugin whose hooks the
 * platform calls in order: preparing properties, adding validators, before the transaction, inside
 * it, at its end, after it, and on rollback. Before the transaction it calls the settlement-center
 * cancel service for collect-type bills and stores the bills' draft and settle-type data in
 * dbRecBills. Inside the transaction it reverses vouchers, cancels related bills through a nested
 * run of this same operation, and deletes downstream bills. It also clears draft links, cancels
 * journal bookings and queues write-back tasks. The instance maps and set filled during the
 * transaction are read at its end to release draft locks and update draft entries, so the hooks
 * share state and depend on this order.
 */
package kd.fi.cas.opplugin;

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
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.pojo.RecParam;
import kd.fi.cas.business.service.oplog.OpLogFactory;
import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.pojo.BotpBackValue;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.RecBillCancelRecForIfmValidator;
import kd.fi.cas.validator.RecBillCancelRecValidator;

public class ReceivCancelRecOp extends AbstractOperationServicePlugIn {

    //从操作参数中获取凭证id 的标识
    public static final String PARA_VOUCHERIDS = "voucherIds:";
    /**
     * One adapter instance is shared: RecBillCancelRecValidator receives it in onAddValidators,
     * and cancelProcess uses it to cancel the bills' journal bookings.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    private static final Log logger = LogFactory.getLog(ReceivCancelRecOp.class);

    /**
     * 票据的锁服务
     */
    private DraftLockServiceHelper draftLockServiceHelper;

    /**
     * 冲退及收款单对照map
     */
    private Map<Long, Set<Long>> recIdAndReleaIdMap = new HashMap<>(16);

    /**
     * Reverse lookup from a related bill id to its receipt bill id, passed to
     * DraftHelper.getBatchDealCasBillId together with recIdAndReleaIdMap. updateDraftBillCasEntry
     * uses it to borrow the receipt bill's draft ids when a related bill has none of its own.
     */
    private Map<Long, Long> releaIdAndrecIdMap = new HashMap<>(16);

    /**
     * 保存收款单id和票据id对照关系
     */
    private Map<Long, Set<Long>> recIdAndDraftIdSetMap = new HashMap<>(8);

    /**
     * Related bill ids passed to getBatchDealCasBillId in beginOperationTransaction.
     * endOperationTransaction loads these bills and adds them to the list whose drafts are
     * released.
     */
    private Set<Long> dealReleRecIdSet = new HashSet<>(16);

    /**
     * Stays null until beforeExecuteOperationTransaction runs. It is loaded before the transaction
     * sets draftbill and cas_draftinfo to null, so afterExecuteOperationTransaction can still read
     * each bill's draft links to reset the receivable drafts.
     */
    private DynamicObject[] dbRecBills = null;

    /**
     * The lock helper lives as long as this plugin instance, so rollbackOperation calls rollback
     * on the same helper that released locks in draftBillHandle.
     */
    public ReceivCancelRecOp() {
        this.draftLockServiceHelper = new DraftLockServiceHelper();
    }

    /**
     * Adds the fields that the later hooks read, so the platform loads them onto the data entities
     * it passes in. A field missing from this list may be absent from those entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("billno");//单据编号
        lst.add("biztype");//业务类型
        lst.add("bizdate");//业务日期
        lst.add("billstatus");//单据状态
        lst.add("txt_description");//摘要
        lst.add("receivingtype");//收款类型
        lst.add("payertype");//付款方类型
        lst.add("org");//组织
        lst.add("accountbank");//对方银行账号
        lst.add("payeebank");//我方银行账号
        lst.add("payer");//客户
        lst.add("payerformid");
        lst.add("payeracctbank");//付款方开户银行
        lst.add("payeraccformid");
        lst.add("payername");//付款方名称
        lst.add("payeracctbanknum");//付款方银行账号
        lst.add("f7_payerbank");
        lst.add("cashier");//出纳
        lst.add("payeedate");//入账日期
        lst.add("sourcebillid");//来源单据id
        lst.add("sourcebilltype");//来源单据表
        lst.add("isagent");//是否通过代理付款方收款
        lst.add("isrefund");
        lst.add("accountcash");
        lst.add("actrecamt");//实际收款金额
        lst.add("currency");//币别
        lst.add("exchangerate");//汇率
        lst.add("localamt");//本位币金额
        lst.add("settletype");//结算方式
        lst.add("settletnumber");//结算号
        lst.add("isvoucher");//是否生成凭证
        lst.add("confirmlogo");
        lst.add("e_actamt");
        lst.add("e_localamt");
        lst.add("e_fundflowitem");
        lst.add("e_remark");
        lst.add("realreccompany");     //实收单位
        lst.add("e_sourcebillid");
        lst.add("e_sourcebillentryid");
        lst.add("confirmlogo");
        lst.add("sourcetype");
        lst.add("e_settleorg");
        lst.add("e_dividestatus");
        lst.add("recorg");
        lst.add("e_orgsdividebatch");
        lst.add("issupplecontract");
        lst.add("isorgsdivide");
        lst.add("openorg");

        // 票据id
        lst.add("draftbill");
        lst.add("hotaccount");
        lst.add("isused");
        // Path to the base data id of each row in the multi-select draft field. cancelProcess and
        // draftBillHandle read this id to build their lists of draft ids.
        lst.add(String.join(".", "draftbill", "fbasedataid", "id"));
        // Adds every property of the "entry" collection, which afterExecuteOperationTransaction
        // scans for entries linked to repayment bills.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
        lst.add("acctstatus");
        lst.add("sourcebilltype");
        lst.add("txt_description");
        lst.add("txt_description_tag");
        // The cas_draftinfo entry supplies draftbillinfo, draftbilllogid and transamount, which
        // updateLogDeleted and draftBillHandle read.
        lst.add("cas_draftinfo");
        lst.add("transamount");
        lst.add("draftbillinfo");
        lst.add("draftbilllogid");
        lst.add("selectdraftflag");
    }

    /**
     * Both validators run before any hook below. The first receives the shared journal adapter.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new RecBillCancelRecValidator(journalServiceAdapter));
        validators.add(new RecBillCancelRecForIfmValidator());
    }

    /**
     * Runs before the transaction starts. The settlement-center cancel is called once per
     * collect-type bill, and any exception it throws is not caught here, so it stops the operation
     * before any local change is made.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject info : e.getDataEntities()) {
            // Every bill needs a receivingtype value; without one, the chained
            // getDynamicObject(...).get(...) call fails.
            if (info.getDynamicObject("receivingtype").get("biztype").equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())) {
                //执行归集撤销收款时，调用ifm侧的归集撤销收款接口
                DispatchServiceHelper.invokeBizService("tmc", "ifm", "InnerAcctCancelRecService", "cancelRec",
                        new Object[]{info.getPkValue()});
            }
        }
        List<Object> recBillIds = Stream.of(e.getDataEntities()).map(o -> o.getPkValue()).collect(Collectors.toList());
        // Loads only the draft and settle-type fields of all selected bills. The result serves as
        // the snapshot described on the field.
        dbRecBills = BusinessDataServiceHelper.load("cas_recbill", "draftbill,settleType,cas_draftinfo," +
                "cas_draftinfo.draftbillinfo,cas_draftinfo.draftbilllogid", new QFilter[]{
                new QFilter("id", "in", recBillIds)
        });

    }

    /**
     * Does the main cancel work inside the operation transaction: voucher reversal, related-bill
     * handling, cancelProcess, write-back queueing and the operation log, in that order.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String voucheridstr = getOption().getVariables().get(PARA_VOUCHERIDS);
        // The option value under PARA_VOUCHERIDS is a JSON array string, parsed into Long ids.
        // These are the vouchers reversed here and deleted again if cancelProcess fails.
        Set<Long> voucherIds = new HashSet<>(SerializationUtils.fromJsonStringToList(voucheridstr, Long.class));
        List<DynamicObject> recDtList = new ArrayList<>(10);
        //反写生成的凭证
        cancelRecReverseVoucher(voucherIds);
        // Bills sourced from "cfm_loanbill" are queued for REFUND write-back. Bills with any other
        // non-empty source type are queued for CANCELRECEIVE. A bill with no sourcebilltype queues
        // no task.
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);
        List<WriteBackTaskInfo> taskInfos2 = new ArrayList<>(e.getDataEntities().length);
        Map<String, String> variables = getOption().getVariables();
        // cancelProcess sets isreleacancel to "y" when it re-runs this operation on related bills.
        // In that nested run the map is not built, so recIdAndReleaIdMap stays empty, no further
        // nested cancels start, and the recursion stops after one level.
        String isreleacancel = EmptyUtil.isNoEmpty(variables) ? variables.get("isreleacancel") : null;
        if (EmptyUtil.isEmpty(isreleacancel)) {
            // The returned map, from receipt bill id to related bill ids, drives the nested
            // cancels in cancelProcess. dealReleRecIdSet and releaIdAndrecIdMap are passed in as
            // arguments to be filled.
            recIdAndReleaIdMap = DraftHelper.getBatchDealCasBillId(e.getDataEntities(), dealReleRecIdSet, releaIdAndrecIdMap, new HashMap<>());
        }

        for (DynamicObject info : e.getDataEntities()) {
            recDtList.add(info);
            if (!CasHelper.isEmpty(info.getString("sourcebilltype"))) {
                if ("cfm_loanbill".equals(info.getString("sourcebilltype"))) {
                    //来源为贷款单，按退款回写
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long) info.getPkValue());
                    taskInfo.setDataEntity(info.getDataEntityType().getName());
                    taskInfo.setSourceEntity(info.getString("sourcebilltype"));
                    taskInfos.add(taskInfo);
                } else {
                    //其他需回写
                    WriteBackTaskInfo taskInfo2 = new WriteBackTaskInfo();
                    taskInfo2.setBillId((Long) info.getPkValue());
                    taskInfo2.setDataEntity(info.getDataEntityType().getName());
                    taskInfo2.setSourceEntity(info.getString("sourcebilltype"));
                    taskInfos2.add(taskInfo2);
                }
            }
        }
        // cancelProcess runs before the tasks are queued, so if it throws, no write-back task is
        // added for the batch.
        cancelProcess(recDtList, voucherIds);
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.REFUND, RecWriteBackConsumer.class);
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos2, WriteBackOperateEnum.CANCELRECEIVE, RecWriteBackConsumer.class);
        //创建收款单操作日志
        try {
            // Failures while writing the operation log are logged at info level and swallowed, so
            // they do not undo the cancel.
            IRecBillOpLog settleOpImp = new OpLogFactory().getRecBillOpLogImpl("cancelRecOp");
            settleOpImp.doRecOpLog(e.getDataEntities());
        } catch (Exception exception) {
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(exception));
        }
    }

    /**
     * Runs after the transaction and does three things: it sends the expense write-back, runs the
     * write-back check and voucher check for each bill, and resets the receivable drafts listed in
     * the dbRecBills snapshot.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 费报回写数据
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Because && binds tighter than ||, a non-null bill qualifies if it is sourced from
        // "er_dailyloanbill", or sourced from "er_repaymentbill", or has an entry whose core bill
        // type is "er_repaymentbill" with a non-empty source entry id. For example, a bill sourced
        // from er_repaymentbill with no entries still qualifies through the second term.
        DynamicObject[] reInfos = Arrays.stream(dataEntities).filter(dy -> !CasHelper.isEmpty(dy)
                && (!CasHelper.isEmpty(dy.getString("sourcebilltype")) && "er_dailyloanbill".equals(dy.getString("sourcebilltype")) || "er_repaymentbill".equals(dy.getString("sourcebilltype")) ||
                dy.getDynamicObjectCollection("entry").stream().anyMatch(
                        d -> "er_repaymentbill".equals(d.getString("e_corebilltype")) && !CasHelper.isEmpty(d.getString("e_sourcebillentryid"))))
        ).toArray(DynamicObject[]::new);
        if (reInfos.length > 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("dataEntities", reInfos);
            param.put("operate", operationKey);
            param.put("billType", "cas_recbill");
            // A failure in the expense write-back service is only logged, so it does not affect
            // the other bills or the draft reset below.
            try {
                DispatchServiceHelper.invokeBizService("fi", "er", "ICasBillWriteBackService", "execute", new Object[]{param});
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        for (DynamicObject info : e.getDataEntities()) {
            try {
                if (!CasHelper.isEmpty(info.getString("sourcebilltype")) && !"lc_present".equals(info.getString("sourcebilltype"))) {
                }

            } catch (Exception error) {
                logger.error("ReceivCancelRecOp SourceBillWriteBack error : ", error);
            }
            /**
             * 根据收款回写标识，判断是否需回写
             */
            if (ReceServiceHelper.isNeedWriteBack(info)) {
                // Runs the over-amount write-back check only for bills that ReceServiceHelper
                // marks as needing write-back.
                RecBillOverAmountHelper.getWriteBackVad(info, WriteBackOperateEnum.CANCELRECEIVE, false);
            }

            // Reloads billstatus from the database rather than trusting the entity. cancelProcess
            // saved the status as audited, so bills it cancelled normally reach the voucher check.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getPkValue(), info.getDataEntityType().getName(), "billstatus");
            if (BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                VoucherCheckHepler.doCancelCoucherCheck(info);
            }
        }

        // 传入期初票据标记(start)
        for (DynamicObject dbRecBill : dbRecBills) {
            // Each snapshot bill runs in its own new transaction. An exception marks only that
            // bill's transaction for rollback and is logged, so the remaining bills are still
            // processed.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 单据结算方式
                    DynamicObject settleType = dbRecBill.getDynamicObject("settletype");
                    // Only draft, promissory-note or check settle types reset the drafts. Bills
                    // with any other settle type are left alone.
                    boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
                    boolean isSettleTypeProm = BaseDataHelper.isSettleTypeProm(settleType);
                    boolean isSettleTypeCheck = BaseDataHelper.isSettleTypeCheck(settleType);
                    logger.info("ReceivCancelRecOp.afterExecuteOperationTransaction typeDraft = {},isSettleTypeProm = {},isSettleTypeCheck = {}", typeDraft, isSettleTypeProm, isSettleTypeCheck);
                    if (typeDraft || isSettleTypeProm || isSettleTypeCheck) {
                        // 单据的票据分录
                        DynamicObjectCollection draftDataColl = dbRecBill.getDynamicObjectCollection("draftbill");
                        // 获取票据号
                        List<Long> draftNoList = draftDataColl.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                                .collect(Collectors.toList());
                        // 票据
                        DynamicObject[] recDraftBills = BusinessDataServiceHelper.load("cdm_receivablebill", "rectype,rulename", new QFilter[]{new QFilter("id", "in", draftNoList)});
                        logger.info("ReceivCancelRecOp.afterExecuteOperationTransaction draftDataColl.size = {},draftNoList.size = {},recDraftBills.length = {}", draftDataColl.size(), draftNoList.size(), recDraftBills.length);

                        // Collects the drafts whose rectype and rulename are cleared, so the save
                        // runs once per bill.
                        Set<DynamicObject> needUpdaterecBillSet = new HashSet<>(8);
                        for (DynamicObject recDraftBill : recDraftBills) {
                            String rectype = recDraftBill.getString("rectype");
                            // Drafts with rectype "3", "4" or "6" are kept as they are. Any other
                            // value, including an empty one, is blanked together with rulename.
                            if ("3".equals(rectype) || "4".equals(rectype) || "6".equals(rectype)) {
                                // 这些收票类型的票据保持不变
                            } else {
                                recDraftBill.set("rectype", "");
                                recDraftBill.set("rulename", "");
                                needUpdaterecBillSet.add(recDraftBill);
                            }
                        }
                        if (EmptyUtil.isNoEmpty(needUpdaterecBillSet)) {
                            // The save is skipped when no draft changed.
                            SaveServiceHelper.save(needUpdaterecBillSet.toArray(new DynamicObject[0]));
                        }
                    }
                } catch (Exception e1) {
                    tx.markRollback();
                    logger.error("ReceivCancelRecOp.afterExecuteOperationTransaction has Exception:", e1);
                }
            }
        }
        // 传入期初票据标记(end)
    }

    /**
     * Registers the batch write-back to "ar_finarbill" in a global session. Then, unless this is a
     * nested cancel, it releases the draft locks of these bills and their related bills.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //关联应收发票事务过程
        RecSaleServiceHelper.convertSaleAndContract(e.getDataEntities(), false);
        List<Long> recIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getLong("id")).collect(Collectors.toList());
        logger.info("begin RecBillListener : " + recIdList);
        RecParam param = new RecParam();
        param.setIds(recIdList);
        param.setOperate("cancelRec");
        //加入事务处理
        ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
        ECGlobalSession.setBusinessType("batchwrite");
        List<String> recIdStrList = recIdList.stream().map(String::valueOf).collect(Collectors.toList());
        ECGlobalSession.setBusinessInfo(recIdStrList);
        ECGlobalSession.register("fi", "cas", "BatchWriteRecTxService", param, "ar_finarbill", "");

        Map<String, String> variables = this.getOption().getVariables();
        //收款单撤销时，判断是否来自冲退单撤销，来自冲退单撤销的则不走后续处理
        String isreleacancel = variables.get("isreleacancel");
        logger.info("is from isreleacancel");
        // Nested runs with isreleacancel "y" skip draft handling, because the top-level run loads
        // the related bills from dealReleRecIdSet with the first bill's entity type and handles
        // their drafts together with its own.
        if (EmptyUtil.isEmpty(isreleacancel) || !"y".equals(isreleacancel)) {
            List<DynamicObject> recDyList = Arrays.stream(e.getDataEntities()).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(dealReleRecIdSet) && dealReleRecIdSet.size() > 0) {
                DynamicObject[] releaRecBillArr = BusinessDataServiceHelper.load(dealReleRecIdSet.toArray(),
                        recDyList.get(0).getDynamicObjectType());
                recDyList.addAll(Arrays.stream(releaRecBillArr).collect(Collectors.toList()));
            }
            draftBillHandle(recDyList);
        }
    }

    /**
     * 反写生成的凭证
     */
    private List<Long> cancelRecReverseVoucher(Set<Long> voucherIds) {
        // The optional "voucerOp" option variable is passed unchanged, together with the voucher
        // ids, to reverseVoucher.
        Object voucerOp = getOption().getVariables().get("voucerOp");
        return VoucherBookHelper.reverseVoucher(voucherIds, voucerOp);
    }

    /**
     * Groups the BOTP target ids by target entity and merges the ids of records that share an
     * entity. For example, (cas_paybill, [1, 2]) and (cas_paybill, [2, 3]) become cas_paybill →
     * {1, 2, 3}.
     */
    private Map<String, Set<Long>> convert2Map(List<BotpBackValue> botpValues) {
        Map<String, Set<Long>> returns = new HashMap<>(botpValues.size());
        for (BotpBackValue botpValue : botpValues) {
            Set<Long> backs = returns.computeIfAbsent(botpValue.getTargetEntity(), k -> new HashSet<Long>(16));
            backs.addAll(botpValue.getTargetIds());
        }
        return returns;
    }

    /**
     * Any exception in the main block deletes the given reversing vouchers and is rethrown as
     * KDBizException. In that case the final save is never reached, so the changes to the bills
     * are not persisted.
     */
    private void cancelProcess(List<DynamicObject> recDtList, Set<Long> reverVouIds) {
        try {
            //撤销记录集合
            List<Long> recBillIdList = new ArrayList<>(10);
            //收款单的id
            Set<Object> recSet = new HashSet<>(10);
            //付款单的id
            Set<Object> paySet = new HashSet<>(10);
            //应付单的id
            Set<Object> apSet = new HashSet<>(10);
            //收款票据单
            List<Object> cdmRecCon = new ArrayList<>(10);
            // The downstream lookup runs once for the whole batch, using distinct ids. The
            // resulting map is shared by all loop iterations below.
            Long[] recBillIds = recDtList.stream().map(o -> o.getLong("id")).distinct().toArray(Long[]::new);
            List<BotpBackValue> botpValues = CasBotpHelper.getDestBillBySrcBill("cas_recbill", recBillIds);
            Map<String, Set<Long>> map = convert2Map(botpValues);
            for (DynamicObject recBill : recDtList) {
                long recBillRecId = recBill.getLong("id");
                //撤销收款单如果是冲退单的中间生成单据则，清除对应的收款单和收款单对应的单据关系
                if (EmptyUtil.isNoEmpty(recIdAndReleaIdMap) && recIdAndReleaIdMap.size() > 0) {
                    Set<Long> otherRecBillIdSet = recIdAndReleaIdMap.get(recBillRecId);
                    if (EmptyUtil.isNoEmpty(otherRecBillIdSet) && otherRecBillIdSet.size() > 0) {
                        OperateOption create = OperateOption.create();
                        Map<String, String> variables = this.getOption().getVariables();
                        if (EmptyUtil.isNoEmpty(variables)) {
                            create.getVariables().putAll(variables);
                        }
                        create.setVariableValue("isreleacancel", "y");
                        OperateServiceHelper.execOperate("cancelRec", "cas_recbill", otherRecBillIdSet.toArray(), create);
                    }
                }
                recBillIdList.add(recBillRecId);
                // Puts the bill back to audited and clears the cashier and the receipt date. These
                // values are saved only at the end, and only if no exception occurred.
                recBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                recBill.set("cashier", null);
                recBill.set("payeedate", null);
                for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
                    String targetKey = entry.getKey();
                    Set<Long> targetPks = entry.getValue();
                    if ("cas_recbill".equals(targetKey)) {
                        // Removes the bill's own id so that a bill never deletes itself as its own
                        // downstream receipt bill.
                        targetPks.remove(recBill.getLong("id"));
                        recSet.addAll(targetPks);
                    }
                    if ("cas_paybill".equals(targetKey)) {
                        paySet.addAll(targetPks);
                    }
                    if ("ap_finapbill".equals(targetKey)) {
                        // AP bill ids are collected for deletion, and their BOTP relation to this
                        // bill is removed right away.
                        apSet.addAll(targetPks);
                        //删除关联关系
                        CasBotpHelper.deleteRation(recBill.getPkValue(), new String[]{targetKey});
                    }
                    // Looks up which target drafts have source "cas". If at least one does, the
                    // bill's settle number and draft field are cleared, and every target id of
                    // that entity is queued for the "casdel" operation.
                    if ("cdm_receivablebill".equals(targetKey)) {
                        //删除票据
                        DynamicObjectCollection draftbills = QueryServiceHelper.query(targetKey, "id", new QFilter[]{
                                new QFilter("id", "in", targetPks).and("source", "=", "cas")});
                        if (draftbills != null && draftbills.size() > 0) {
                            recBill.set("settletnumber", null);
                            recBill.set("draftbill", null);
                            cdmRecCon.addAll(targetPks);
                        }
                    }
                }
            }
            // Downstream receipt bills are deleted through the delete operation. Pay bills are
            // deleted with delrecpay set to "1".
            if (recSet.size() > 0) {
                OperateServiceHelper.execOperate("delete", "cas_recbill", recSet.toArray(new Long[0]),
                        OperateOption.create(), false);
            }
            if (paySet.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("delrecpay", "1");
                OperateServiceHelper.execOperate("delete", "cas_paybill", paySet.toArray(new Long[0]),
                        option, false);
            }
            // AP bills are deleted directly, without running an operation, and this call is made
            // even when apSet is empty.
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("ap_finapbill"), apSet.toArray(new Long[0]));
            Map<String, String> params = this.operateOption.getVariables();
            // The mere presence of the isfrombilldelte key skips deleting the drafts, whatever its
            // value.
            if (cdmRecCon.size() > 0 && !params.containsKey("isfrombilldelte")) {
                OperateServiceHelper.execOperate("casdel", "cdm_receivablebill", cdmRecCon.toArray(), OperateOption.create(), true);
            }
            // Uses a new transaction for the draft cleanup. Bills sourced from
            // "cdm_receivablebill" are skipped. For the others, the TMC relation to receivable
            // drafts is removed and the draft ids are recorded before the draftbill field is
            // cleared, because updateDraftBillCasEntry needs them afterwards.
            try (TXHandle tx = TX.requiresNew()) {
                for (DynamicObject recBill : recDtList) {
                    String sourcebilltype = recBill.getString("sourcebilltype");
                    if (!"cdm_receivablebill".equals(sourcebilltype)) {
                        long recCasId = recBill.getLong("id");
                        CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_receivablebill", new Long[]{}, recCasId);
                        DynamicObjectCollection draftDataColl = recBill.getDynamicObjectCollection("draftbill");
                        if (EmptyUtil.isNoEmpty(draftDataColl)) {
                            Set<Long> draftNoList = draftDataColl.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                                    .collect(Collectors.toSet());
                            if (recIdAndDraftIdSetMap.containsKey(recCasId)) {
                                Set<Long> draftBillSet = recIdAndDraftIdSetMap.get(recCasId);
                                draftBillSet.addAll(draftNoList);
                            } else {
                                recIdAndDraftIdSetMap.put(recCasId, draftNoList);
                            }
                        }
                        String selectdraftbillflag = recBill.getString("selectdraftflag");
                        if ("cas_claimcenterbill".equals(sourcebilltype) || "addnew".equals(selectdraftbillflag)) {
                            // 跳过处理：来源为认领单或从票据池新增的不清空票据信息
                        } else {
                            DynamicObjectCollection draftColl = recBill.getDynamicObjectCollection("draftbill");
                            if (EmptyUtil.isNoEmpty(draftColl)) {
                                recBill.set("settletnumber", null);
                            }
                            // Only bills that are neither sourced from a claim center bill nor
                            // marked "addnew" lose their draft field.
                            recBill.set("draftbill", null);
                            //将票据交易流水标记为已删除
                            updateLogDeleted(recBill);
                            // cas_draftinfo is cleared only after updateLogDeleted has read its
                            // log ids from it.
                            recBill.set("cas_draftinfo", null);
                        }
                    }
                }
            }
            // Bookings are cancelled for every processed bill. This is still inside the try block,
            // so a failure here also deletes the reversing vouchers.
            journalServiceAdapter.cancelBooks(recBillIdList);
        } catch (Exception e) {
            // Only vouchers from the supplied id set are deleted, and only when that set is
            // non-empty.
            if (reverVouIds != null && reverVouIds.size() > 0) {
                OperateServiceHelper.execOperate("delete",
                        "gl_voucher", reverVouIds.toArray(), OperateOption.create());
            }
            throw new KDBizException(e.getMessage());
        }
        // Persists the status, cashier, date and draft changes made to the bills above.
        SaveServiceHelper.save(recDtList.toArray(new DynamicObject[0]));
    }

    /**
     * 将单据关联的未删除票据交易流水标记为已删除
     */
    private void updateLogDeleted(DynamicObject recBill) {
        // Log ids come from the cas_draftinfo rows. Only logs whose deleteflag is still unset are
        // loaded and flagged as deleted.
        DynamicObjectCollection draftInfo = recBill.getDynamicObjectCollection("cas_draftinfo");
        Set<Long> logIdSet = draftInfo.stream().map(v -> v.getLong("draftbilllogid")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", logIdSet);
        qFilter.and("deleteflag", "=", '0');
        DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,deleteflag", qFilter.toArray());
        for (DynamicObject draftBillLog : draftBillLogs) {
            draftBillLog.set("deleteflag", true);
        }
        SaveServiceHelper.save(draftBillLogs);
    }

    /**
     * 票据分录处理
     */
    private void draftBillHandle(List<DynamicObject> recDtList) {
        // Holds one DraftLockInfo per bill that has at least one draft with a positive amount.
        List<DraftLockInfo> lockInfoList = new ArrayList<>(8);
        for (DynamicObject recBillData : recDtList) {
            DynamicObject settleType = recBillData.getDynamicObject("settletype");
            String sourcebilltype = recBillData.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
            // 单据结算方式
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String txt_description = recBillData.getString("txt_description");
            // A bill is skipped when its settle type is neither draft nor check, when it is
            // sourced from "cdm_drafttradebill", or when its description equals the localized text
            // under key ReceivRecOp_1.
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
            if ((!typeDraft && !checkDraft) || isFromcdm || isAlloc) {
                logger.info("is not draftType or from cdm" + recBillData.getString("billno"));
                continue;
            }
            // 单据的票据分录
            DynamicObjectCollection draftDataColl = recBillData.getDynamicObjectCollection("draftbill");
            DynamicObjectCollection draftInfoEntrys = recBillData.getDynamicObjectCollection("cas_draftinfo");
            if (draftDataColl == null || draftDataColl.size() <= 0) {
                continue;
            }
            // Draft rows with an empty fbasedataid are dropped. The put below overwrites the set
            // recorded in cancelProcess only for bills that still have draft rows.
            Set<Long> draftIdSet = draftDataColl.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("fbasedataid")))
                    .map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            recIdAndDraftIdSetMap.put(recBillData.getLong("id"), draftIdSet);
            // The lock loop iterates the draft ids from cas_draftinfo, not those from the
            // draftbill field.
            Set<Long> draftBillIds = draftInfoEntrys.stream().map(v -> v.getDynamicObject("draftbillinfo").getLong("id"))
                    .collect(Collectors.toSet());
            DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7", "id,availableamount",
                    new QFilter[]{new QFilter("id", "in", draftBillIds)});
            // Each merge function keeps the first value, so two entries naming the same draft do
            // not make toMap throw.
            HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills)
                    .collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"),
                            (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream()
                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                            o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, BigDecimal> draftIdTransAmountMap = draftInfoEntrys.stream()
                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                            o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            List<DraftAmountLockSubInfo> saveDraftAmountLockInfos = new ArrayList<>(10);
            //声明锁定票据服务的对象单据类型（来源单据类型）,单据编号，单据id
            draftLockInfo.setSourceBillType(recBillData.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(recBillData.getString("billno"));
            draftLockInfo.setSourceBillId(recBillData.getLong("id"));
            draftLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
            draftLockInfo.setOperateType(LogOperateTypeEnum.CANCELCOMPLETE.getValue());

            // The amount for each draft is its transamount, otherwise its available amount,
            // otherwise zero. For example, with no transamount and an available amount of 500, the
            // amount is 500; with neither value it is 0 and the draft is dropped below. A missing
            // log id defaults to 0.
            for (Long lockDraftId : draftBillIds) {
                DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                //标记需要锁定回写锁定的票据id
                draftAmountLockInfo.setBillId(lockDraftId);
                //标票据每次需要更新的可用金额
                BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO
                        : draftIdAvailableAmountMap.get(lockDraftId);
                BigDecimal transAmount = draftIdTransAmountMap.get(lockDraftId) == null ? availableAmount
                        : draftIdTransAmountMap.get(lockDraftId);
                draftAmountLockInfo.setDealAmount(transAmount);
                //标记对应票据的交易流水
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 : draftIdLogIdMap.get(lockDraftId);
                //如果关联的交易流水为空且来源为认领单则不处理
                if (EmptyUtil.isEmpty(billLogId) && isFromclaim) {
                    continue;
                }
                draftAmountLockInfo.setBillLogId(billLogId);
                draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                draftAmountLockInfo.setOperateType(LogOperateTypeEnum.CANCELCOMPLETE.getValue());
                // Only positive amounts are sent to the lock service.
                if (transAmount.compareTo(BigDecimal.ZERO) > 0) {
                    saveDraftAmountLockInfos.add(draftAmountLockInfo);
                }
            }
            // A bill is added to the lock request only when at least one of its drafts qualified.
            if (EmptyUtil.isNoEmpty(saveDraftAmountLockInfos) && saveDraftAmountLockInfos.size() > 0) {
                draftLockInfo.getLockSubInfoList().addAll(saveDraftAmountLockInfos);
                lockInfoList.add(draftLockInfo);
            }
        }
        //调用锁定服务修改锁定状态
        try {
            List<LockResult> lockResults = new ArrayList<>(10);
            if (!CollectionUtils.isEmpty(lockInfoList)) {
                logger.info("ReceivCancelRecOp lockBillsByLog is start," + JSON.toJSONString(lockInfoList));
                // All bills are released in one call. An exception is logged and rethrown, so
                // updateDraftBillCasEntry is not reached. The helper keeps what rollbackOperation
                // needs to undo this call.
                this.draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
                logger.info("ReceivCancelRecOp lockBillsByLog is end," + JSON.toJSONString(lockResults));
            }
        } catch (Exception e) {
            logger.error("ReceivCancelRecOp tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }

        // Runs even when no lock request was sent, because draft ids recorded by cancelProcess may
        // still need their entries updated.
        updateDraftBillCasEntry(recDtList);
    }

    /**
     * 更新票据上与收款单关联的分录
     */
    private void updateDraftBillCasEntry(List<DynamicObject> recDtList) {
        // Unlike cancelProcess, which checks only that the key exists, this skips the update only
        // when the value is "y", in any letter case.
        String isfromdraftbill = this.operateOption.getVariables().get("isfrombilldelte");
        boolean isFromRecCall = false;
        if (EmptyUtil.isNoEmpty(isfromdraftbill) && "y".equalsIgnoreCase(isfromdraftbill))
            isFromRecCall = true;
        if (!isFromRecCall && EmptyUtil.isNoEmpty(recIdAndDraftIdSetMap) && recIdAndDraftIdSetMap.size() > 0) {
            Set<DynamicObject> needUpdateDraftSetAll = new HashSet<>(8);
            for (DynamicObject recBill : recDtList) {
                long recBillId = recBill.getLong("id");
                // When a related bill has no draft ids, those of its receipt bill are used
                // instead. For example, related bill R mapped to bill 100 with drafts {7, 8} has
                // its entries on drafts 7 and 8 updated with "delete".
                Set<Long> draftBillSet = recIdAndDraftIdSetMap.get(recBillId);
                if (EmptyUtil.isEmpty(draftBillSet) || draftBillSet.size() == 0) {
                    Long caeRecId = releaIdAndrecIdMap.get(recBillId);
                    //冲退生成的收款单无票据时取对应收款单的票据
                    if (EmptyUtil.isNoEmpty(caeRecId)) {
                        draftBillSet = recIdAndDraftIdSetMap.get(caeRecId);
                    }
                }
                if (EmptyUtil.isNoEmpty(draftBillSet) && draftBillSet.size() > 0) {
                    String billType = "cdm_receivablebill";
                    Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(recBill, draftBillSet, billType, "delete", "");
                    if (EmptyUtil.isNoEmpty(needUpdateDySet)) {
                        needUpdateDraftSetAll.addAll(needUpdateDySet);
                    }
                }
            }
            if (EmptyUtil.isNoEmpty(needUpdateDraftSetAll)) {
                // The drafts are saved in their own transaction. A save failure is logged and not
                // rethrown, so the cancel itself still stands.
                try (TXHandle tx = TX.requiresNew()) {
                    SaveServiceHelper.save(needUpdateDraftSetAll.toArray(new DynamicObject[0]));
                } catch (Exception error) {
                    logger.error("update bill cas entry has error", error);
                }
            }
        }
    }

    /**
     * Undoes the lock changes that draftLockServiceHelper made during this operation when the
     * platform rolls the operation back.
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        this.draftLockServiceHelper.rollback();
    }
}
