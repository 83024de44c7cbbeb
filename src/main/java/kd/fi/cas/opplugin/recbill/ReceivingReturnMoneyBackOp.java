/*
 * Carries out a refund on a receiving bill and writes the refund back to the payment bill or agent
 * pay bill named in the operation variables "billtype" and "billid". Inside the operation
 * transaction it sums the receivable amounts of the first bill being operated on, spreads that sum
 * over the target bill's entries, saves the link between the two bills and marks the receiving
 * bill as refunded. For agent pay bills, afterExecuteOperationTransaction then reloads the saved
 * bills and queues write-back tasks for them. The param field is the only state kept between
 * calls: payRefund fills it and agentWriteBack copies it into each task.
 */
package kd.fi.cas.opplugin.recbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.refund.RefundOpHelper;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.ReceivingRefundValidate;
import kd.fi.cas.validator.receivingbill.ReceivingRefundAndReturnMoneyBackValidator;
import kd.fi.cas.validator.receivingbill.ReceivingRefundAndReturnMoneyContainIfmBackValidator;

/**
 * 收款单-退款
 */
public class ReceivingReturnMoneyBackOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ReceivingReturnMoneyBackOp.class);

    /**
     * Fields loaded for agent pay bills, both the target bill and its source bills; agentWriteBack
     * needs entry.sourceentryid and sourcebilltype from this list.
     */
    private static final String selectFields = "sourcebilltype,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes,entry.refundbillid,entry.refundtype";

    /**
     * Holds the isfullrefund flag that payRefund sets; each write-back task gets a copy. It lives
     * on the plugin instance, so a later payRefund call overwrites an earlier one.
     */
    private Map<String, Object> param = new HashMap<>();

    /**
     * Adds the receiving bill fields that later steps read: entry.e_receivableamt for the refund
     * sum, actrecamt and fee for the full-refund check, and txt_description for the refund note.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("actrecamt");
        fieldKeys.add("settletype");
        fieldKeys.add("entry");
        fieldKeys.add("entry.e_receivableamt");
        fieldKeys.add("txt_description");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("fee");
        fieldKeys.add("payername");
        fieldKeys.add("receivingtype");
        fieldKeys.add("ispartreceivable");
        fieldKeys.add("receivingtype.ispartreceivable");
        fieldKeys.add("payer");
        fieldKeys.add("currency.id");
        fieldKeys.add("receivingtype.biztype");
        fieldKeys.add("inneraccount.company.id");
        fieldKeys.add("accountbank.id");
        fieldKeys.add("payeracctbanknum");
        fieldKeys.add("org.id");
        fieldKeys.add("refundbatchseqid");
        fieldKeys.add("entry.e_settledamt");
        fieldKeys.add("isrefund");
        fieldKeys.add("isfullrefund");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Three validators run before any write-back happens, so a bill that fails one never
        // reaches beginOperationTransaction.
        e.addValidator(new ReceivingRefundAndReturnMoneyContainIfmBackValidator());
        e.addValidator(new ReceivingRefundValidate());
        e.addValidator(new ReceivingRefundAndReturnMoneyBackValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<String, String> variables = this.getOption().getVariables();
        String billType = variables.get("billtype");
        // A missing "billid" variable becomes 0, so loading a bill by that id is left to find
        // nothing rather than fail while parsing.
        Long billId = Long.valueOf(variables.get("billid") == null ? "0" : variables.get("billid"));
        // Only the first data entity is refunded, even if the operation was started on several
        // bills.
        DynamicObject recbill = e.getDataEntities()[0];
        long rebillid = recbill.getLong("id");
        logger.info("--退款-- ReceivingReturnMoneyBackOp.beginOperationTransaction");
        String description = recbill.getString("txt_description");
        DynamicObjectCollection recCol = recbill.getDynamicObjectCollection("entry");
        // The refund amount is the sum of the entry receivable amounts. For example, entries of
        // 100 and 50 give 150, and a bill with no entries gives zero.
        BigDecimal recAmtSum = recCol.stream().map(o -> o.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        if ("cas_paybill".equals(billType)) {
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(billId, billType);

            //关联回写付款单源单带出的收款单id
            payBill.set("refundbillid", rebillid);

            //处理付款单-应付明细-实付
            payRefund(payBill, recAmtSum, description);
            logger.info("退款，付款单信息：" + SerializationUtils.toJsonString(payBill));
            // When the payment bill has an apply org and was itself pushed from another payment
            // bill, the same amount is also spread over that source bill. That second payRefund
            // call overwrites param.
            if (!CasHelper.isEmpty(payBill.get("applyorg")) && "cas_paybill".equals(payBill.get("sourcebilltype")) && !CasHelper.isEmpty(payBill.get("sourcebillid"))) {
                DynamicObject payMent = BusinessDataServiceHelper.loadSingle(payBill.get("sourcebillid"), "cas_paybill");
                if (!CasHelper.isEmpty(payMent)) {
                    payRefund(payMent, recAmtSum, description);
                }
            }

            // The relation is recorded before the receiving bill is saved, and both happen inside
            // the same operation transaction.
            CasBotpHelper.saveRelation("cas_recbill", rebillid, "cas_paybill", billId);
            //保存收款单
            saveRecBill(recbill);

            //执行退款核销操作
            OperateOption create = OperateOption.create();
            // The write-back operation runs with "ishasright" set and only for the current
            // receiving bill id.
            create.setVariableValue("ishasright", "true");
            OperateServiceHelper.execOperate("paywritebackap", "cas_recbill", new Object[]{rebillid}, create);

        } else if ("cas_agentpaybill".equals(billType)) {
            // This branch expects an "entryid" variable; Long.valueOf throws if it is absent,
            // which aborts the transaction.
            Long entryId = Long.valueOf(variables.get("entryid"));
            DynamicObject agenBill = BusinessDataServiceHelper.loadSingle(billId, billType, selectFields);
            //退款回写
            Long sourceEntryId = RefundOpHelper.agentRefund(agenBill, entryId, recAmtSum, description, rebillid, WriteBackOperateEnum.REFUND.getValue(), true);
            // RefundOpHelper.agentRefund above returns the source entry id of the refunded entry,
            // which is then used to find the matching entry on each source bill. The changed agent
            // bill is saved here so the reload in afterExecuteOperationTransaction sees it.
            SaveServiceHelper.save(new DynamicObject[]{agenBill});

            //是否代发代付、代发扣款可以上推源单
            if (AgentPayBillHelper.isDelegPush(agenBill)) {
                //查询源单ids
                Set<Long> sourceAgentBillIds = CasBotpHelper.getSrcBillByDestBill(billId, "cas_agentpaybill", "cas_agentpaybill");
                // A null set means no source bills were found, so only the target agent bill keeps
                // the refund.
                if (sourceAgentBillIds != null) {
                    //查询源单id
                    DynamicObject[] sourceAgentBills = BusinessDataServiceHelper.load(billType, selectFields
                            , new QFilter[]{new QFilter("id", "in", sourceAgentBillIds)});
                    List<DynamicObject> needSaveBills = new ArrayList<>(10);
                    // Source bills get the same amount and description but no receiving bill id,
                    // and all of them are saved in one batch after the loop.
                    for (DynamicObject sourceAgentBill : sourceAgentBills) {
                        //退款回写
                        RefundOpHelper.agentRefund(sourceAgentBill, sourceEntryId, recAmtSum, description, null, WriteBackOperateEnum.REFUND.getValue(), true);
                        needSaveBills.add(sourceAgentBill);
                    }
                    //保存回写结果
                    SaveServiceHelper.save(needSaveBills.toArray(new DynamicObject[0]));
                }
            }

            CasBotpHelper.saveRelation("cas_recbill", rebillid, "cas_agentpaybill", billId);
            //保存收款单
            saveRecBill(recbill);
        }
        logger.info("退款执行完毕!");
    }

    /**
     * 退款回写任务提交
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        Map<String, String> variables = this.getOption().getVariables();
        String billType = variables.get("billtype");
        Long billId = Long.valueOf(variables.get("billid") == null ? "0" : variables.get("billid"));
        ArrayList<WriteBackTaskInfo> list = new ArrayList<>();
        // For payment bills the task list stays empty, yet it is still passed to
        // batchAddRealtimeTaskList below.
        if ("cas_agentpaybill".equals(billType)) {
            Long entryId = Long.valueOf(variables.get("entryid"));
            // The bill is reloaded after the transaction, so the tasks are built from the saved
            // refund state.
            DynamicObject agenBill = BusinessDataServiceHelper.loadSingle(billId, billType, selectFields);
            Long sourceEntryId = agentWriteBack(agenBill, entryId, list);
            //是否代发代付、代发扣款可以上推源单
            if (AgentPayBillHelper.isDelegPush(agenBill)) {
                //查询源单ids
                Set<Long> sourceAgentBillIds = CasBotpHelper.getSrcBillByDestBill(billId, "cas_agentpaybill", "cas_agentpaybill");
                if (sourceAgentBillIds != null) {
                    //查询源单id
                    DynamicObject[] sourceAgentBills = BusinessDataServiceHelper.load(billType, selectFields
                            , new QFilter[]{new QFilter("id", "in", sourceAgentBillIds)});
                    for (DynamicObject sourceAgentBill : sourceAgentBills) {
                        // Source bills are matched through the source entry id taken from the
                        // target bill. A value of 0 means no entry matched, or the bill had no
                        // source bill type.
                        agentWriteBack(sourceAgentBill, sourceEntryId, list);
                    }
                }
            }
        }
        //提交回写任务
        WriteBackTaskHelper.batchAddRealtimeTaskList(list, WriteBackOperateEnum.REFUND, AgentWriteBackConsumer.class);
    }

    /**
     * 保存收款单-退款
     */
    private void saveRecBill(DynamicObject recbill) {

        // Both flags start as true; isfullrefund is cleared only when the amounts differ.
        recbill.set("isrefund", true);
        recbill.set("isfullrefund", true);
        // "actpayamt" arrives as JSON in the operation option, not as a field on the receiving
        // bill.
        BigDecimal actpayamt = SerializationUtils.fromJsonString(this.getOption().getVariableValue("actpayamt"), BigDecimal.class);
        BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
        BigDecimal actRecAmtFee = actrecamt.add(recbill.getBigDecimal("fee"));
        // Full refund means the received amount plus fee equals the paid amount. For example,
        // actrecamt 98 plus fee 2 against actpayamt 100 keeps the flag true, while actpayamt 120
        // clears it. compareTo ignores scale, so 100.00 equals 100.
        if (actRecAmtFee.compareTo(actpayamt) != 0) {
            recbill.set("isfullrefund", false);
        }

        SaveServiceHelper.save(new DynamicObject[]{recbill});
    }

    /**
     * 按应付金额从小到大分摊回写退款金额
     */
    private void payRefund(DynamicObject payBill, BigDecimal refundAmt, String description) {

        //维护退款金额
        BigDecimal actpayamt = payBill.getBigDecimal("actpayamt");
        // This flag compares the refund with the bill's actual paid amount and is stored in param
        // for the write-back tasks, not on the bill itself.
        param.put("isfullrefund", Boolean.TRUE);
        if (refundAmt.compareTo(actpayamt) != 0) {
            param.put("isfullrefund", Boolean.FALSE);
        }

        //回写单据状态
        payBill.set("billstatus", BillStatusEnum.REFUND.getValue());
        DynamicObject feeBill = RefundOpHelper.resetPayAndFeeStatusForRefund(payBill, BillStatusEnum.REFUND.getValue());
        DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
        // Entries are visited from the smallest payable amount to the largest, so the smaller
        // entries are fully refunded first.
        List<DynamicObject> sortEntry = entry.stream().sorted(Comparator.comparing(dynamicObject -> dynamicObject.getBigDecimal("e_payableamt"))).collect(Collectors.toList());
        Map<Long, BigDecimal> regundAmtMap = new HashMap<>(sortEntry.size());
        for (DynamicObject d : sortEntry) {
            BigDecimal e_refundamt_i = d.getBigDecimal("e_payableamt");
            // An entry whose payable amount fits in the remaining refund takes all of it, and the
            // remainder shrinks. The first entry that does not fit takes whatever is left, and the
            // loop stops. For example, payables 30, 50 and 80 with a refund of 100 become 30, 50
            // and 20. With a refund of 80 they become 30, 50 and 0, so the 80 entry gets a refund
            // of zero.
            if (e_refundamt_i.compareTo(refundAmt) <= 0) {
                refundAmt = refundAmt.subtract(e_refundamt_i);
                regundAmtMap.put(d.getLong("id"), e_refundamt_i);
            } else {
                regundAmtMap.put(d.getLong("id"), refundAmt);
                break;
            }
        }

        // Only entries present in the map are changed; entries after the break keep their old
        // refund amount and description.
        for (DynamicObject d : entry) {
            BigDecimal e_refundamt_i = regundAmtMap.get(d.getLong("id"));
            if (e_refundamt_i != null) {
                d.set("e_refundamt", e_refundamt_i);
                d.set("e_refunddes", description);
            }
        }

        // 保存付款单及关联费用单的退款信息
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        // A fee bill is saved only when the status reset above returned one.
        if (EmptyUtil.isNoEmpty(feeBill)) {
            // The fee bill is saved in its own new transaction. On failure that transaction is
            // marked for rollback and the error is rethrown. The finally block always closes the
            // handle, and any error from closing is attached to the original error as suppressed.
            TXHandle txHandle = TX.requiresNew();
            Throwable throwable = null;
            try {
                SaveServiceHelper.save(new DynamicObject[]{feeBill});
            } catch (Throwable cause) {
                throwable = cause;
                txHandle.markRollback();
                throw cause;
            } finally {
                if (txHandle != null) {
                    if (throwable != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable t2) {
                            throwable.addSuppressed(t2);
                        }
                    } else {
                        txHandle.close();
                    }
                }
            }
        }
        //付款单确认退款
        OperateServiceHelper.execOperate("confirmrefund", "cas_paybill", new Object[]{payBill.getPkValue()}, OperateOption.create());
    }

    /**
     * 代发代付回写
     */
    private Long agentWriteBack(DynamicObject agentBill, Long entryId, ArrayList<WriteBackTaskInfo> list) {
        // Stays 0 unless the bill has a source bill type and an entry whose id matches entryId.
        long sourceEntryId = 0;
        if (CasHelper.isNotEmpty(agentBill.getString("sourcebilltype"))) {
            DynamicObjectCollection entrys = agentBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                if (entryId.equals(entry.getLong("id"))) {
                    sourceEntryId = entry.getLong("sourceentryid");
                    // Each task gets its own copy of param plus the single entry id, so later
                    // changes to param do not reach tasks already built.
                    Map<String, Object> taskParam = new HashMap<>(param);
                    taskParam.put("entryPks", Collections.singletonList(entryId));
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long) agentBill.getPkValue());
                    taskInfo.setDataEntity(agentBill.getDataEntityType().getName());
                    taskInfo.setSourceEntity(agentBill.getString("sourcebilltype"));
                    taskInfo.setParam(taskParam);
                    list.add(taskInfo);
                    break;
                }
            }
        }
        //执行同步触发操作
        OperateServiceHelper.execOperate("synctrigger", agentBill.getDataEntityType().getName(), new Object[]{agentBill.getPkValue()}, OperateOption.create());
        return sourceEntryId;
    }


}
