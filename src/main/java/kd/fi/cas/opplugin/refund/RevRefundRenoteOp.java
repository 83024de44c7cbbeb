/*
 * Runs a refund or renote (returned-ticket) operation from a receipt bill against the payment or
 * agent-payment bills it is linked to, and writes the result back to their upstream documents.
 * onAddValidators loads the linked bills, their entrust source bills and the receipt bill into
 * fields. beginOperationTransaction then uses those fields, so it relies on the platform calling
 * the validator hook first. It updates each bill's header and entries with guarded SQL, records
 * receipt links, marks the receipt bill, and fills param. endOperationTransaction reads param to
 * queue write-back tasks and AP write-back, and afterExecuteOperationTransaction sends one message
 * per linked bill.
 */
package kd.fi.cas.opplugin.refund;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.Pair;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.ar.ArWriteBackHelper;
import kd.fi.cas.business.writeback.ar.bean.Result;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.refund.RefundWriteBackConsumer;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.message.MessageTemplateEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.refund.RevBillRefundRenoteValidator;

/**
 * 收款单退款、退票
 */
public class RevRefundRenoteOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(RevRefundRenoteOp.class);
    /**
     * Shared state built in beginOperationTransaction and read in endOperationTransaction. It
     * holds the receipt id, the relewithinfo flag, the full list of release rows and the related
     * bill type, and it is copied per source type before "bills" is added.
     */
    private final Map<String, Object> param = new HashMap<>();
    /**
     * Linked payment or agent-payment bills loaded in onAddValidators, one per distinct id in the
     * non-zero release rows. They are reused by every later hook.
     */
    private DynamicObject[] bills;
    /**
     * Receipt bill loaded in onAddValidators with only the listed fields. updateRevBill reads its
     * refundtype as the expected value in its guarded update.
     */
    private DynamicObject revBill;
    /**
     * Entrust source bills keyed by the id of the linked bill they back. Bills without an entrust
     * source have no key, which is why the lookups below check for null.
     */
    private Map<Long, DynamicObject> entrustSourceBills;
    /**
     * Collects the release rows copied for entrust source bills, then the original rows. The whole
     * list goes to the write-back consumers as "releBillList".
     */
    private List<DynamicObject> finalReleList = new ArrayList<>();

    /**
     * Adds the refund-form fields read later so the platform loads them on the data entity. These
     * are the related bill type, the info flag, the receipt id and the per-entry release rows with
     * their current refund amount.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("relebilltype");
        lst.add("relewithinfo");
        lst.add("revlist.revid");
        lst.add("relebilllist.id");
        lst.add("relebilllist.entryid");
        lst.add("relebilllist.currentrefundamt");
    }

    /**
     * Only the first data entity is used, so one refund form is handled per operation. The bills,
     * entrust sources and receipt bill loaded here are stored in fields, both for the validator
     * and for the transaction hooks that run afterwards.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        DynamicObject refundObj = e.getDataEntities()[0];
        DynamicObjectCollection releList = RefundHelper.filterNotZeroRelaList(refundObj.getDynamicObjectCollection("relebilllist"));
        String releBillType = refundObj.getString("relebilltype");
        //含委付源单
        Object[] ids = releList.stream().map(r -> r.getLong("id")).toArray();
        // The entity type comes from relebilltype, so the same code loads either payment bills or
        // agent-payment bills.
        this.bills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(releBillType));
        this.entrustSourceBills = RefundWriteBackHelper.getEntrustSourceBills(bills);
        // Only the first row of revlist is read, so one receipt bill drives the whole operation.
        DynamicObject revObj = refundObj.getDynamicObjectCollection("revlist").get(0);
        this.revBill = BusinessDataServiceHelper.loadSingle(revObj.getLong("revid"), "cas_recbill",
                "id,txt_description,isrefund,refundtype,isfullrefund,actrecamt,fee,entry.e_receivingtype,entry,entry.e_receivableamt");
        e.addValidator(new RevBillRefundRenoteValidator(bills, revBill, entrustSourceBills));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("--退款-- ReceivingBillReturnMoneyOp.beginOperationTransaction(BeginOperationTransactionArgs)");
        DynamicObject refundObj = e.getDataEntities()[0];
        String releBillType = refundObj.getString("relebilltype");
        boolean releWithInfo = refundObj.getBoolean("relewithinfo");
        DynamicObject revObj = refundObj.getDynamicObjectCollection("revlist").get(0);
        long revid = revObj.getLong("revid");
        String description = revBill.getString("txt_description");
        DynamicObjectCollection releList = RefundHelper.filterNotZeroRelaList(refundObj.getDynamicObjectCollection("relebilllist"));
        // Groups the release rows by bill id, so each bill is processed with only its own rows.
        Map<Long, List<DynamicObject>> releInfoByBillId = releList.stream().collect(Collectors.groupingBy(r -> r.getLong("id")));

        if ("cas_paybill".equals(releBillType)) {
            //付款处理单
            for (DynamicObject payBill : bills) {
                Long payBillId = (Long) payBill.getPkValue();
                List<DynamicObject> reles = releInfoByBillId.get(payBillId);
                // Returns each refunded entry mapped to its current refund amount. Entries whose
                // amount is zero are left out, so the map may be empty.
                Map<DynamicObject, BigDecimal> entryRefundAmt = refundPayBill(payBill, reles, releWithInfo, description);

                // The last argument is true, so a BOTP link from the payment bill to the receipt
                // bill is created for the linked bill itself, but not for its source bill below.
                saveRelation(entryRefundAmt, (Long) payBill.getPkValue(), revid, "cas_paybill", true);
                //处理委付源单
                DynamicObject sourcePayBill = this.entrustSourceBills.get(payBillId);
                if (sourcePayBill != null) {
                    Long sourcePayBillId = (Long) sourcePayBill.getPkValue();
                    List<DynamicObject> refundEntryList = new ArrayList<>(entryRefundAmt.keySet());
                    // Builds release rows for the source bill from the entries just refunded on
                    // the linked bill. The source bill is then refunded by the same path, and
                    // these copies join finalReleList for write-back.
                    List<DynamicObject> copyReles = RefundHelper.copyReles(sourcePayBillId, refundEntryList, reles, releWithInfo, "cas_paybill");
                    Map<DynamicObject, BigDecimal> sourceEntryRefundAmt = refundPayBill(sourcePayBill, copyReles, releWithInfo, description);
                    //更新委付数据
                    BigDecimal totalRefundAmt = sourceEntryRefundAmt.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    // The source bill's entries are summed. For example, refunds of 30 and 20 give
                    // 80 - 30 = 50, wait no: they give 50, and that total is passed to the entrust
                    // amount update.
                    RefundHelper.updateEntrustAmt(sourcePayBill, totalRefundAmt, false);
                    saveRelation(sourceEntryRefundAmt, sourcePayBillId, revid, "cas_paybill", false);
                    finalReleList.addAll(copyReles);
                }
            }
        } else if ("cas_agentpaybill".equals(releBillType)) {
            //代发处理单
            for (DynamicObject agentBill : bills) {
                Long agentId = (Long) agentBill.getPkValue();
                List<DynamicObject> reles = releInfoByBillId.get(agentId);
                // Agent bills are refunded with releBillType rather than releWithInfo, because
                // refundAgentBill matches entries directly by entryid.
                Map<DynamicObject, BigDecimal> entryRefundAmt = refundAgentBill(agentBill, reles, releBillType, description);
                saveRelation(entryRefundAmt, agentId, revid, "cas_agentpaybill", true);
                //处理委付源单
                DynamicObject sourceAgentBill = this.entrustSourceBills.get(agentId);
                if (sourceAgentBill != null) {
                    Long sourceAgentId = (Long) sourceAgentBill.getPkValue();
                    ArrayList<DynamicObject> refundEntryList = new ArrayList<>(entryRefundAmt.keySet());
                    List<DynamicObject> copyReles = RefundHelper.copyReles(sourceAgentId, refundEntryList, reles, releWithInfo, "cas_agentpaybill");
                    Map<DynamicObject, BigDecimal> sourceEntryRefundAmt = refundAgentBill(sourceAgentBill, copyReles, releBillType, description);

                    BigDecimal totalRefundAmt = sourceEntryRefundAmt.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    RefundHelper.updateEntrustAmt(sourceAgentBill, totalRefundAmt, false);
                    saveRelation(sourceEntryRefundAmt, sourceAgentId, revid, "cas_agentpaybill", false);
                    finalReleList.addAll(copyReles);
                }
            }
        }
        // Runs once, after every linked bill is processed. A receipt bill that was already marked,
        // or whose refund type changed, makes this throw, and all the updates above go with the
        // operation.
        updateRevBill(revBill);
        // The original rows are added after any copied source rows, so both sets reach the
        // write-back consumers.
        finalReleList.addAll(releList);
        this.param.put("revId", revid);
        this.param.put("releWithInfo", releWithInfo);
        this.param.put("releBillList", finalReleList);
        this.param.put("releBillType", releBillType);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operateKey = getOption().getVariableValue("operateKey", "refund");
        WriteBackOperateEnum operate = "refund".equals(operateKey) ? WriteBackOperateEnum.REFUND : WriteBackOperateEnum.RENOTE;
        DynamicObject refundObj = e.getDataEntities()[0];
        String releBillType = refundObj.getString("relebilltype");
        List<DynamicObject> writeBackBills = RefundHelper.replaceEntrustBills(bills, entrustSourceBills);
        Map<String, List<DynamicObject>> billsBySource = writeBackBills.stream().collect(Collectors.groupingBy(bill -> bill.getString("sourcebilltype")));
        List<RefundRenoteOrCancelParam> refundParams = new ArrayList<>(billsBySource.size());
        // 按源单类型生成回写任务,生成ap回写参数
        for (Map.Entry<String, List<DynamicObject>> billsEntry : billsBySource.entrySet()) {
            String sourceBillType = billsEntry.getKey();
            List<DynamicObject> billList = billsEntry.getValue();
            Map<String, Object> params = new HashMap<>(this.param);
            params.put("bills", billList.toArray(new DynamicObject[0]));
            Object resultObj;
            try {
                RefundWriteBackConsumer writeBackConsumer = new RefundWriteBackConsumer();
                // The invoke params are collected for every group before the AP check below. So
                // when an AP group is skipped, its params still reach writerBackAP.
                RefundRenoteOrCancelParam invokeParams = writeBackConsumer.initInvokeParams(params, (String) params.get("releBillType"), sourceBillType, operate);
                refundParams.add(invokeParams);
                // Payment bills whose source type passes isArApSourceType get no write-back task
                // here. The continue also skips the result check, so only queued tasks are
                // checked.
                if ("cas_paybill".equals(releBillType) && ArWriteBackHelper.isArApSourceType(sourceBillType)) {
                    // AP源单不直接保存回写任务
                    continue;
                }
                resultObj = WriteBackTaskHelper.batchAddWriteBackTask(billList.toArray(new DynamicObject[]{}), sourceBillType, operate, writeBackConsumer, params);
            } catch (Throwable ex) {
                logger.error("revbill refund error: ", ex);
                throw new KDBizException(ex.getMessage());
            }
            // The task result is converted to Result through a JSON round trip. Any code other
            // than "0" fails the operation with the result's error info, and when the conversion
            // yields null no check is made.
            Result result = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(resultObj), Result.class);
            if (result != null && !"0".equals(result.getCode())) {
                throw new KDBizException(result.getErrorInfo());
            }
        }
        if ("cas_paybill".equals(releBillType)) {
            // Source bills are added before the linked bills, so "delpurpay" sees them in that
            // order. The capacity is the sum of both counts.
            List<DynamicObject> allBills = new ArrayList<>(this.bills.length + this.entrustSourceBills.size());
            allBills.addAll(entrustSourceBills.values());
            Collections.addAll(allBills, this.bills);
            OperateServiceHelper.execOperate("delpurpay", "cas_paybill", allBills.toArray(new DynamicObject[0]), OperateOption.create());

            // Without entrust sources, every collected invoke param goes to AP write-back. With
            // entrust sources, one param is built from the bills and their sources together and
            // only that is sent.
            if (entrustSourceBills.isEmpty()) {
                // 不含委付，所有单据按源单生成回写参数
                ArWriteBackHelper.writerBackAP((Long) this.param.get("revId"), operate, refundParams, "RefundAndRenoteECService");
            } else {
                RefundRenoteOrCancelParam invokeParams = ArWriteBackHelper.buildApRefundParam(this.bills, entrustSourceBills, this.param, operate);
                // 含委付，仅对应付单生成回写参数
                ArWriteBackHelper.writerBackAP((Long) this.param.get("revId"), operate, Collections.singletonList(invokeParams), "RefundAndRenoteECService");
            }
        }
    }

    /**
     * 发送退款/退票消息通知
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operateKey = getOption().getVariableValue("operateKey", "refund");
        String releBillType = e.getDataEntities()[0].getString("relebilltype");
        try {
            // Messages go only to the linked bills in this.bills, not to their entrust source
            // bills.
            for (DynamicObject bill : this.bills) {
                MessageInfo messageInfo = new MessageInfo();
                long bizBillId = bill.getLong("id");
                // The template and tag stay empty strings when the bill type or operation key
                // matches none of the branches below, and the message is still sent.
                String templateNumber = "";
                String msgTag = "";
                if ("cas_paybill".equals(releBillType)) {
                    if ("refund".equals(operateKey)) {
                        templateNumber = MessageTemplateEnum.CAS_PAYBILL_REFUND.getValue();//付退款模板
                        msgTag = ResManager.loadKDString("付款处理单退款", "RevRefundRenoteOp_3", "fi-cas-opplugin", new Object[0]);
                    } else if ("renote".equals(operateKey)) {
                        templateNumber = MessageTemplateEnum.CAS_PAYBILL_RENOTE.getValue();//付退票模板
                        msgTag = ResManager.loadKDString("付款处理单退票", "RevRefundRenoteOp_4", "fi-cas-opplugin", new Object[0]);
                    }
                } else if ("cas_agentpaybill".equals(releBillType)) {
                    if ("refund".equals(operateKey)) {
                        templateNumber = MessageTemplateEnum.CAS_AGENTPAYBILL_REFUND.getValue();//代发退款模板
                        msgTag = ResManager.loadKDString("代发处理单退款", "RevRefundRenoteOp_5", "fi-cas-opplugin", new Object[0]);
                    } else if ("renote".equals(operateKey)) {
                        templateNumber = MessageTemplateEnum.CAS_AGENTPAYBILL_RENOTE.getValue();//代发退票模板
                        msgTag = ResManager.loadKDString("代发处理单退票", "RevRefundRenoteOp_6", "fi-cas-opplugin", new Object[0]);
                    }
                }
                messageInfo.setBizDataId(bizBillId);
                messageInfo.setMessageTag(new LocaleString(msgTag));
                messageInfo.setEntityNumber(releBillType);
                messageInfo.setTemplateNumber(templateNumber);
                DynamicObject creator = bill.getDynamicObject("creator");
                // A user is set only when the bill has a creator.
                if (creator != null) {
                    messageInfo.setUserIds(Collections.singletonList((creator).getLong("id")));
                }
                // The link opens the related bill by form id and primary key under the current
                // domain context.
                messageInfo.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=" + releBillType + "&pkId=" + bizBillId);
                MessageCenterServiceHelper.sendMessage(messageInfo);
            }
        } catch (Exception ex) {
            logger.error("refund send msg error: ", ex);
        }
    }

    /**
     * 退款/退票 申请单 更新付款单数据
     */
    private Map<DynamicObject, BigDecimal> refundPayBill(DynamicObject payBill,
                                                         List<DynamicObject> reles,
                                                         boolean releWithInfo,
                                                         String description) {
        // The pair holds the entries to refund and a map from entry id to current refund amount.
        // The loop below reads the amount for each entry from that map.
        Pair<List<DynamicObject>, Map<Long, BigDecimal>> refundEntryAndAmt = RefundHelper.getRefundEntryAndAmt(payBill, reles, releWithInfo);
        List<DynamicObject> refundEntryList = refundEntryAndAmt.getKey();

        // The header is updated before the entries. A concurrent change to the header totals
        // therefore fails the operation before any entry is touched.
        updateBillHead(payBill, reles, "cas_paybill");
        // The capacity is sized so that refundEntryList.size() entries fit without rehashing at
        // the default load factor of 0.75.
        Map<DynamicObject, BigDecimal> entryRefundAmt = new HashMap<>((int) (refundEntryList.size() / 0.75 + 1));

        Map<Long, BigDecimal> entryIdAndRefundAmt = refundEntryAndAmt.getValue();
        List<Object[]> posParamsList = new ArrayList<>(refundEntryList.size());
        List<Object[]> negParamsList = new ArrayList<>(refundEntryList.size());
        for (DynamicObject payEntry : refundEntryList) {
            Long entryId = (Long) payEntry.getPkValue();
            BigDecimal currentReAmt = entryIdAndRefundAmt.get(entryId);
            if (currentReAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal eRefundAmt = payEntry.getBigDecimal("e_refundamt");
            BigDecimal ePayableAmt = payEntry.getBigDecimal("e_payableamt");
            // Worked example: payable 100, refunded 30, current 20. The new refunded amount is 50
            // and the new remaining amount is 100 - 50 = 50.
            BigDecimal newRefundAmt = eRefundAmt.add(currentReAmt);
            BigDecimal newRemainRefundAmt = ePayableAmt.subtract(newRefundAmt);

            //分录表更新条件：entryid + id + 剩余可退金额
            Object[] entryParam = new Object[]{
                    newRefundAmt,
                    newRemainRefundAmt,
                    description,
                    entryId,
                    payBill.getPkValue(),
                    currentReAmt};
            entryRefundAmt.put(payEntry, currentReAmt);
            if (currentReAmt.compareTo(BigDecimal.ZERO) > 0) {
                posParamsList.add(entryParam);
            } else {
                negParamsList.add(entryParam);
            }
            // The description is also set on the in-memory entry, so later code that reads this
            // object sees the same text as the row.
            payEntry.set("e_refunddes", description);
        }

        // 正数退款/退票
        if (!posParamsList.isEmpty()) {
            // The guard needs the stored remaining amount to be at least the current refund. In
            // the example, a stored 70 covers a refund of 20, while a smaller value matches no row
            // and batchExecuteUpdateEntry throws.
            String payEntrySql = "update T_CAS_PAYMENTBILLENTRY set frefundamt = ?," +
                    "feremainrefundamt = ?,frefunddes = ? where fentryid = ? and fid = ? " +
                    "and feremainrefundamt >= ?";
            batchExecuteUpdateEntry(payBill, posParamsList, payEntrySql);
        }

        // 负数退款/退票
        if (!negParamsList.isEmpty()) {
            // For a negative current amount, the guard needs a non-zero stored remaining amount
            // that is no greater than that negative amount.
            String payEntrySql = "update T_CAS_PAYMENTBILLENTRY set frefundamt = ?," +
                    "feremainrefundamt = ?,frefunddes = ? where fentryid = ? and fid = ? " +
                    "and feremainrefundamt != 0 and feremainrefundamt <= ?";
            batchExecuteUpdateEntry(payBill, negParamsList, payEntrySql);
        }

        resetPayAndFeeStatusForRefund(payBill);
        // Runs after all row updates, so this operation works on the bill after its amounts have
        // been written.
        OperateServiceHelper.executeOperate("confirmrefund", "cas_paybill", new Object[]{payBill.getPkValue()}, OperateOption.create());
        return entryRefundAmt;
    }

    /**
     * 退款/退票 申请单 更新 代发处理单 数据
     */
    private Map<DynamicObject, BigDecimal> refundAgentBill(DynamicObject agentBill, List<DynamicObject> reles, String releBillType, String description) {
        updateBillHead(agentBill, reles, releBillType);
        DynamicObjectCollection entryList = agentBill.getDynamicObjectCollection("entry");
        // Zero amounts are dropped here. Collectors.toMap throws IllegalStateException if two rows
        // carry the same entryid.
        Map<Long, BigDecimal> entryIdWithRefundAmt = reles.stream()
                .filter(r -> BigDecimal.ZERO.compareTo(r.getBigDecimal("currentrefundamt")) != 0)
                .collect(Collectors.toMap(r -> r.getLong("entryid"), r -> r.getBigDecimal("currentrefundamt")));
        List<DynamicObject> refundEntryList = entryList.stream().filter(entry -> entryIdWithRefundAmt.containsKey(entry.getLong("id"))).collect(Collectors.toList());
        Map<DynamicObject, BigDecimal> entryRefundAmt = new HashMap<>((int) (refundEntryList.size() / 0.75 + 1));
        String operateKey = getOption().getVariableValue("operateKey", "refund");
        List<Object[]> paramsList = new ArrayList<>(refundEntryList.size());
        List<Object[]> splitTabParamList = new ArrayList<>(refundEntryList.size());
        for (DynamicObject agentEntry : refundEntryList) {
            Long entryId = (Long) agentEntry.getPkValue();
            BigDecimal currentReAmt = entryIdWithRefundAmt.get(entryId);
            if (currentReAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal eRefundAmt = agentEntry.getBigDecimal("e_refundamt");
            BigDecimal eAmt = AgentPayBillHelper.decodeAmount(agentEntry.getString("e_encryptamount"));
            BigDecimal newRefundAmt = eRefundAmt.add(currentReAmt);
            // Worked example: decoded amount 200, refunded 50, current 30. The new refunded amount
            // is 80 and the remaining amount is 120, and the guard needs a stored remaining amount
            // of at least 30.
            BigDecimal newRemainRefundAmt = eAmt.subtract(newRefundAmt);
            Object[] entryParam = new Object[]{
                    newRefundAmt,
                    newRemainRefundAmt,
                    description,
                    '1',
                    entryId,
                    agentBill.getPkValue(),
                    currentReAmt};
            paramsList.add(entryParam);
            Object[] splitTabParam = new Object[]{operateKey, entryId, agentBill.getPkValue()};
            splitTabParamList.add(splitTabParam);
            entryRefundAmt.put(agentEntry, currentReAmt);
            agentEntry.set("e_refunddes", description);
        }
        String payEntrySql = "update T_CAS_AGENTPAYBILLENTRY set frefundamt = ?," +
                "feremainrefundamt = ?,frefunddes = ?,fisrefund = ? where fentryid = ? and fid = ? " +
                "and feremainrefundamt >= ?";
        batchExecuteUpdateEntry(agentBill, paramsList, payEntrySql);

        String splitTabSql = "update T_CAS_AGENTPAYBILLENTRY_E set frefundtype = ? where fentryid = ? and fid = ?";
        // This batch's row counts are not checked, unlike the guarded entry update above.
        DB.executeBatch(DBRouteConst.cas, splitTabSql, splitTabParamList);
        OperateServiceHelper.executeOperate("confirmrefund", "cas_agentpaybill", new Object[]{agentBill.getPkValue()}, OperateOption.create());
        return entryRefundAmt;
    }

    /**
     * 更新 收款单 数据
     *
     * @param revBill 收款单
     */
    private void updateRevBill(DynamicObject revBill) {
        String operateKey = getOption().getVariableValue("operateKey", "refund");
        Object[] params = new Object[]{
                '1',
                operateKey,
                revBill.getPkValue(),
                revBill.get("refundtype")};
        String sql = "update T_CAS_RECEIVINGBILL_E set fisrefund = ?,frefundtype = ? where fid = ? and fisrefund = '0' and frefundtype = ?";
        // A zero count means another operation already marked this receipt or changed its refund
        // type, so this one is rejected.
        int updateCount = DB.update(DBRouteConst.cas, sql, params);
        // 幂等控制
        if (updateCount == 0) {
            throw new KDBizException(ResManager.loadKDString("收款单已发生变更, 请重新进入。", "RevRefundRenoteOp_2", "fi-cas-opplugin", new Object[0]));
        }
    }

    /**
     * 保存关联关系、建botp
     *
     * @param entryRefundAmt 付款处理单(代发处理单)分录 M: 退款/退票金额
     * @param billId         付款处理单(代发处理单)id
     * @param revid          收款单id
     * @param entityType     cas_paybill(付款处理单)、cas_agentpaybill(代发处理单)
     */
    private void saveRelation(Map<DynamicObject, BigDecimal> entryRefundAmt, Long billId, long revid, String entityType, boolean saveBotp) {
        if (entryRefundAmt.isEmpty()) {
            // An empty map writes nothing and creates no BOTP link.
            return;
        }
        List<Object[]> paramList = new ArrayList<>(entryRefundAmt.size());
        for (Map.Entry<DynamicObject, BigDecimal> data : entryRefundAmt.entrySet()) {
            DynamicObject refundEntry = data.getKey();
            Object[] param = new Object[]{
                    billId,
                    DBServiceHelper.genGlobalLongId(),
                    1,
                    revid,
                    refundEntry.getPkValue(),
                    data.getValue()
            };
            paramList.add(param);
        }
        String sql;
        if ("cas_paybill".equals(entityType)) {
            sql = "insert into T_CAS_PAYMENTBILL_REV (fid,fentryid,fseq,frevid,fpentryid,frefundamt) values(?,?,?,?,?,?)";
        } else {
            sql = "insert into T_CAS_AGENTPAYBILL_REV (fid,fentryid,fseq,frevid,fpentryid,frefundamt) values(?,?,?,?,?,?)";
        }
        DB.executeBatch(DBRouteConst.cas, sql, paramList);
        if (saveBotp) {
            // The BOTP link is saved only if the receipt bill is not already among the bill's
            // linked target cas_recbill bills. This keeps repeated refunds against the same
            // receipt from adding a duplicate link.
            Set<Long> destIds = CasBotpHelper.getDestBillBySrcBill(entityType, billId, "cas_recbill");
            if (!destIds.contains(revid)) {
                CasBotpHelper.saveRelation(entityType, billId, "cas_recbill", revid);
            }
        }
    }

    /**
     * 源单为费用单时重置付款单状态及费用单结算状态
     */
    private void resetPayAndFeeStatusForRefund(DynamicObject payBill) {
        String paySourceBillType = payBill.getString("sourcebilltype");
        if (EmptyUtil.isNotEmpty(paySourceBillType) && "cfm_feebill".equals(paySourceBillType)) {
            String operateKey = getOption().getVariableValue("operateKey", "refund");
            BillStatusEnum billStatusEnum = BillStatusEnum.REFUND;
            if (!"refund".equals(operateKey)) {
                billStatusEnum = BillStatusEnum.RENOTE;
            }
            payBill.set("billstatus", billStatusEnum.getValue());

            // 更新费用单为未结算
            long feeBillId = payBill.getLong("sourcebillid");
            DynamicObject feeBill = BusinessDataServiceHelper.loadSingle(feeBillId, "cfm_feebill");
            feeBill.set("issettle", Boolean.FALSE);
            // The fee bill is saved in a transaction opened by TX.requiresNew. On failure that
            // handle is marked for rollback and the error is rethrown to the caller.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{feeBill});
                } catch (Throwable ex) {
                    h.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * 更新 单据 头数据
     *
     * @param bill 单据(付款处理单,代发处理单)
     */
    private void updateBillHead(DynamicObject bill, List<DynamicObject> reles, String billType) {
        BigDecimal totalRefundedAmt = bill.getBigDecimal("totalrefundedamt");
        BigDecimal totalRemainRefundAmt = bill.getBigDecimal("totalremainrefundamt");
        BigDecimal localRefundedAmt = bill.getBigDecimal("localrefundedamt");
        BigDecimal localRemainRefundAmt = bill.getBigDecimal("localremainrefundamt");

        //当前退款金额汇总
        BigDecimal curRefundAmtSum = reles.stream().map(re -> re.getBigDecimal("currentrefundamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entry");
        BigDecimal payAmtSum;
        if ("cas_paybill".equals(billType)) {
            //付款金额汇总,多币别下,本次退款应为付款金额
            payAmtSum = entryList.stream().map(ent -> ent.getBigDecimal("e_payableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (bill.getBoolean("isdiffcur")) {
                // A copy of the payable sum is built from its string form.
                curRefundAmtSum = new BigDecimal(payAmtSum.toString());
            }
        } else {
            //代发金额汇总
            payAmtSum = entryList.stream().filter(entry -> entry.getBoolean("e_issuccess"))
                    .map(ent -> AgentPayBillHelper.decodeAmount(ent.getString("e_encryptamount")))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        //分录累计退款金额
        BigDecimal eRefundAmtSum = entryList.stream().map(ent -> ent.getBigDecimal("e_refundamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //汇率
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        //付款单报价方式
        String payQuotation = bill.getString("payquotation");

        BigDecimal newTotalRefundedAmt = eRefundAmtSum.add(curRefundAmtSum);
        BigDecimal newTotalRemainRefundAmt = payAmtSum.subtract(newTotalRefundedAmt);
        // When payquotation is "0", the local amount is the refunded amount times the rate.
        // Otherwise it is divided, keeping 10 decimals rounded down. With rate 7 and 50 refunded,
        // that gives 350 or 7.1428571428.
        BigDecimal newLocalRefundedAmt = "0".equals(payQuotation) ? newTotalRefundedAmt.multiply(exchangeRate) : newTotalRefundedAmt.divide(exchangeRate,  10, RoundingMode.DOWN);
        BigDecimal newLocalRemainRefundAmt = "0".equals(payQuotation) ? newTotalRemainRefundAmt.multiply(exchangeRate) : newTotalRemainRefundAmt.divide(exchangeRate,  10, RoundingMode.DOWN);
        String operateKey = getOption().getVariableValue("operateKey", "refund");
        // The status is RENOTE for any operation key except "refund".
        String billStatus = BillStatusEnum.RENOTE.getValue();
        if ("refund".equals(operateKey)) {
            billStatus = BillStatusEnum.REFUND.getValue();
        }

        String sql;
        Object[] payBillParams;
        // The payment-bill update also writes the status and guards on the old status. The
        // agent-bill update leaves the status unchanged and guards only on the four amounts.
        if ("cas_paybill".equals(billType)) {
            sql = "update T_CAS_PAYMENTBILL set fbillstatus = ?,ftotalrefundedamt = ?,ftotalremainrefundamt = ?" +
                    ",flocalrefundedamt = ?,flocalremainrefundamt = ? where fid = ? " +
                    "and fbillstatus = ? and ftotalrefundedamt = ? and ftotalremainrefundamt = ?" +
                    " and flocalrefundedamt = ? and flocalremainrefundamt = ?";
            payBillParams = new Object[]{
                    billStatus,
                    newTotalRefundedAmt,
                    newTotalRemainRefundAmt,
                    newLocalRefundedAmt,
                    newLocalRemainRefundAmt,
                    bill.getPkValue(),
                    bill.getString("billstatus"),
                    totalRefundedAmt,
                    totalRemainRefundAmt,
                    localRefundedAmt,
                    localRemainRefundAmt};
        } else {
            sql = "update T_CAS_AGENTPAYBILL set ftotalrefundedamt = ?,ftotalremainrefundamt = ?" +
                    ",flocalrefundedamt = ?,flocalremainrefundamt = ? where fid = ? " +
                    "and ftotalrefundedamt = ? and ftotalremainrefundamt = ?" +
                    " and flocalrefundedamt = ? and flocalremainrefundamt = ?";
            payBillParams = new Object[]{
                    newTotalRefundedAmt,
                    newTotalRemainRefundAmt,
                    newLocalRefundedAmt,
                    newLocalRemainRefundAmt,
                    bill.getPkValue(),
                    totalRefundedAmt,
                    totalRemainRefundAmt,
                    localRefundedAmt,
                    localRemainRefundAmt};
        }

        int updateCount = DB.update(DBRouteConst.cas, sql, payBillParams);
        // 幂等控制
        if (updateCount == 0) {
            String msg = ResManager.loadKDString("关联的单据[%s]已发生变更, 请重新选择关联单据。", "RevRefundRenoteOp_1", "fi-cas-opplugin",
                    new Object[0]);
            throw new KDBizException(String.format(msg, bill.getString("billno")));
        }
    }

    /**
     * 批量执行更新
     */
    private void batchExecuteUpdateEntry(DynamicObject bill, List<Object[]> paramsList, String sql) {
        int[] resultCounts = DB.executeBatch(DBRouteConst.cas, sql, paramsList);
        // 幂等控制
        for (int resultCount : resultCounts) {
            if (resultCount == 0) {
                String msg = ResManager.loadKDString("关联的单据[%s]已发生变更, 请重新选择关联单据。", "RevRefundRenoteOp_1", "fi-cas-opplugin",
                        new Object[0]);
                throw new KDBizException(String.format(msg, bill.getString("billno")));
            }
        }
    }
}
