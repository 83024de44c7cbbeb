/*
 * Refunds the payment bills linked to a receipt bill when the option "isdooperate" is true. It
 * walks the selected rows of the first data entity's "entryentity" and refunds each one by the
 * receipt bill's total receivable amount. Inside the operation transaction, payment bill rows get
 * per-entry refund amounts, a refund status, a confirm-refund run, a link to the receipt bill and
 * a write-back. Agent payment rows are refunded through RefundOpHelper, along with their delegated
 * source bills. After the transaction, agent payment rows are visited again to queue refund
 * write-back tasks in one batch, and each task copies the flags held in param.
 */
package kd.fi.cas.opplugin;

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
import kd.bos.entity.validate.AbstractValidator;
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
import kd.fi.cas.validator.ReceivingBillRefundValidator;

public class ReceivingBillReturnMoneyOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ReceivingBillReturnMoneyOp.class);

    /**
     * Holds the isfullrefund flag that payRefund writes. agentWriteBack gives each task a shallow
     * copy, so a later change to this map does not reach tasks already built.
     */
    private Map<String, Object> param = new HashMap<>();

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        // Makes sure sourcebilltype is loaded on the operated entities along with the fields
        // already requested.
        lst.add("sourcebilltype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("--退款-- ReceivingBillReturnMoneyOp.beginOperationTransaction(BeginOperationTransactionArgs)");
        // Option values arrive as JSON strings, and this flag gates all the refund work in this
        // phase.
        Boolean isdooperate = SerializationUtils.fromJsonString(getOption().getVariableValue("isdooperate"), Boolean.class);
        if(isdooperate) {
            // "selected" holds zero-based row indexes while seq is one-based, so a row with seq 3
            // is picked when the list contains 2.
            List seqList = SerializationUtils.fromJsonString(getOption().getVariableValue("selected"), List.class);
            String rebillid = getOption().getVariableValue("rebillid");
            DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid,
                    "cas_recbill",
                    "id,txt_description,entry,entry.e_receivableamt");
            String description = recbill.getString("txt_description");
            DynamicObjectCollection recCol = recbill.getDynamicObjectCollection("entry");
            // This sum is the refund amount used for every selected row, e.g. receivable amounts
            // 100 and 50 give 150. A receipt bill with no entries gives zero.
            BigDecimal recAmtSum = recCol.stream()
                    .map(o -> o.getBigDecimal("e_receivableamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            DynamicObject[] dataEntities = e.getDataEntities();
            DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDynamicObjectCollection("entryentity");
            List<QFilter> filters = new ArrayList<>();
            for (DynamicObject rowObject : dynamicObjectCollection) {
                if(seqList.contains(((Integer) rowObject.get("seq")).intValue() - 1)) {
                    if ("cas_paybill".equals(rowObject.getString("billtype"))) {
                        // 指定分录退款
                        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(rowObject.getLong("id"), rowObject.getString("billtype"));
                        // The link back to the receipt bill is set before payRefund, so it is part
                        // of the save done there.
                        payBill.set("refundbillid", recbill.getLong("id"));
                        payRefund(payBill, recAmtSum, description);

                        // When the payment bill has an apply org and was generated from another
                        // payment bill, that source bill is refunded with the same amount and
                        // description.
                        if (!CasHelper.isEmpty(payBill.get("applyorg")) && "cas_paybill".equals(payBill.get("sourcebilltype")) && !CasHelper.isEmpty(payBill.get("sourcebillid"))) {
                            DynamicObject payMent = BusinessDataServiceHelper.loadSingle(payBill.get("sourcebillid"), "cas_paybill");
                            if (!CasHelper.isEmpty(payMent)) {
                                payRefund(payMent, recAmtSum, description);
                            }
                        }
                        CasBotpHelper.saveRelation("cas_recbill", Long.valueOf(rebillid), "cas_paybill", Long.valueOf(rowObject.getLong("id")));
                        // Runs once per processed row, so the receipt bill's refund flags are
                        // recomputed and saved each time.
                        saveRecBill(Long.valueOf(rebillid));

                        OperateOption create = OperateOption.create();
                        create.setVariableValue("ishasright", "true");
                        // Runs the paywritebackap operation on the receipt bill, with ishasright
                        // set to true in the option.
                        OperateServiceHelper.execOperate("paywritebackap", "cas_recbill", new Object[]{Long.valueOf(Long.parseLong(rebillid))}, create);
                    } else if ("cas_agentpaybill".equals(rowObject.getString("billtype"))) {
                        // 指定分录退款
                        Long entryId = rowObject.getLong("entryid");
                        // The filter finds the agent payment bill that owns the selected entry.
                        // The list is reused for each row and cleared after the query.
                        filters.add(new QFilter("entry.id", "=", entryId));
                        DynamicObject billObject = BusinessDataServiceHelper.loadSingle(rowObject.getString("billtype"),
                                "sourcebilltype,"+
                                        "entry.sourceentryid,"+
                                        "entry.e_issuccess,"+ //支付状态（是否支付成功）
                                        "entry.e_amount,"+  //付款对象-支付金额
                                        "entry.e_isrefund,"+  //收付管理-收款在支付单产生的分录退款数据（是否退款，退款金额，退款说明）
                                        "entry.e_refundamt,"+
                                        "entry.e_refunddes,"+
                                        "entry.refundbillid,"+ //退款蓝字对象
                                        "entry.refundtype", filters.toArray(new QFilter[0]));
                        // Reloads the whole bill by id because the query above returned only the
                        // listed fields. agentRefund works on this full copy, while isDelegPush
                        // reads the partial one.
                        DynamicObject billObject1 = BusinessDataServiceHelper.loadSingle(Long.valueOf(billObject.getLong("id")), billObject.getDynamicObjectType());
                        filters.clear();
                        // The returned source entry id selects which entry to refund on each
                        // source agent bill when the bill was produced by a delegated push.
                        Long sourceEntryId = RefundOpHelper.agentRefund(billObject1, entryId, recAmtSum, description, Long.valueOf(recbill.getLong("id")), WriteBackOperateEnum.REFUND.getValue(), false);
                        if (AgentPayBillHelper.isDelegPush(billObject)) {
                            Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(billObject.getLong("id"), "cas_agentpaybill", "cas_agentpaybill");
                            for (Long id : setLongs) {
                                DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle(id, billObject.getDynamicObjectType());
                                // Source bills are refunded with no refund bill id, so only the
                                // directly selected bill is tied to the receipt bill.
                                RefundOpHelper.agentRefund(sourceAgentBill, sourceEntryId, recAmtSum, description, null, WriteBackOperateEnum.REFUND.getValue(), false);
                            }
                        }
                        CasBotpHelper.saveRelation("cas_recbill", Long.valueOf(rebillid), "cas_agentpaybill", Long.valueOf(rowObject.getLong("id")));
                        saveRecBill(Long.valueOf(rebillid));
                    }
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Same gate and row selection as in beginOperationTransaction, repeated here because this
        // phase runs after the transaction.
        Boolean isdooperate = SerializationUtils.fromJsonString(getOption().getVariableValue("isdooperate"), Boolean.class);
        if(isdooperate) {
            List seqList = SerializationUtils.fromJsonString(getOption().getVariableValue("selected"), List.class);
            DynamicObject[] dataEntities = e.getDataEntities();
            DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDynamicObjectCollection("entryentity");
            List<QFilter> filters = new ArrayList<>();
            ArrayList<WriteBackTaskInfo> list = new ArrayList<>();
            for (DynamicObject rowObject : dynamicObjectCollection) {
                if(seqList.contains(((Integer) rowObject.get("seq")).intValue() - 1)) {
                    if ("cas_agentpaybill".equals(rowObject.getString("billtype"))) {
                        // 代理付款处理
                        Long entryId = rowObject.getLong("entryid");
                        filters.add(new QFilter("entry.id", "=", entryId));
                        // Only sourcebilltype and the entry fields are needed here, since
                        // agentWriteBack reads just those and the bill id.
                        DynamicObject billObject = BusinessDataServiceHelper.loadSingle(rowObject.getString("billtype"),
                                "sourcebilltype,"+
                                        "entry.sourceentryid,"+
                                        "entry.e_issuccess,"+ //支付状态（是否支付成功）
                                        "entry.e_amount,"+  //付款对象-支付金额
                                        "entry.e_isrefund,"+
                                        "entry.e_refundamt,"+
                                        "entry.e_refunddes", filters.toArray(new QFilter[0]));
                        // Clearing keeps the next row's query limited to its own entry filter.
                        filters.clear();
                        // Adds at most one task for this entry to list and returns its source
                        // entry id, or 0 if none is found.
                        Long sourceEntryId = agentWriteBack(billObject, entryId, list);
                        if (AgentPayBillHelper.isDelegPush(billObject)) {
                            Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(billObject.getLong("id"), "cas_agentpaybill", "cas_agentpaybill");
                            for (Long id : setLongs) {
                                DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle(id, billObject.getDynamicObjectType());
                                agentWriteBack(sourceAgentBill, sourceEntryId, list);
                            }
                        }
                    }
                }
            }

            // All collected tasks are queued at once with the REFUND operation and
            // AgentWriteBackConsumer. The list is empty when no agent payment rows were selected.
            WriteBackTaskHelper.batchAddRealtimeTaskList(list, WriteBackOperateEnum.REFUND, AgentWriteBackConsumer.class);
        }
    }

    /**
     * Marks the receipt bill as refunded. It is a full refund only when actrecamt plus fee equals
     * the actpayamt option value by compareTo, e.g. 95 + 5 against 100 is full and against 90 is
     * partial.
     */
    private void saveRecBill(Long rebillid) {
        DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill");
        recbill.set("isrefund",true);
        recbill.set("isfullrefund",true);
        // compareTo ignores scale, so 100.00 and 100 count as equal.
        BigDecimal actpayamt = SerializationUtils.fromJsonString(getOption().getVariableValue("actpayamt"), BigDecimal.class);
        BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
        BigDecimal actRecAmtFee = actrecamt.add(recbill.getBigDecimal("fee"));
        if (actRecAmtFee.compareTo(actpayamt) != 0) {
            recbill.set("isfullrefund",false);
        }
        SaveServiceHelper.save(new DynamicObject[]{recbill});
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        // The refund validator runs before the transaction phases above.
        validators.add(new ReceivingBillRefundValidator());
    }

    private void payRefund(DynamicObject payBill,BigDecimal refundAmt,String description){

        // isfullrefund is true only when the refund amount equals the bill's actual paid amount by
        // compareTo. It is rewritten on every call.
        BigDecimal actpayamt = payBill.getBigDecimal("actpayamt");
        param.put("isfullrefund", Boolean.valueOf(true));
        if(refundAmt.compareTo(actpayamt) != 0){
            param.put("isfullrefund", Boolean.valueOf(false));
        }
        payBill.set("billstatus", BillStatusEnum.REFUND.getValue());
        // The bill is set to the refund status first. The helper then resets pay and fee status
        // and may return a fee bill that needs saving.
        DynamicObject feeBill = RefundOpHelper.resetPayAndFeeStatusForRefund(payBill, BillStatusEnum.REFUND.getValue());
        DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");

        //收款进行退款时，根据分录上的单据金额进行金额由小至大排序再逐步扣减退款金额归属行，使单据上的某几条分录呈现为全额退款
        List<DynamicObject> sortEntry = entry.stream()
                .sorted(Comparator.comparing(dynamicObject -> dynamicObject.getBigDecimal("e_payableamt")))
                .collect(Collectors.toList());
        Map<Long, BigDecimal> regundAmtMap = new HashMap<>(sortEntry.size());
        // Worked example: payable amounts 30, 50 and 100 with a refund of 120. 30 is taken in full
        // (90 left), then 50 in full (40 left), then 100 gets 40 and the loop stops. Entries after
        // the stop get no map value.
        for(DynamicObject d : sortEntry){
            BigDecimal e_refundamt_i = d.getBigDecimal("e_payableamt");
            if(e_refundamt_i.compareTo(refundAmt) <= 0){
                refundAmt = refundAmt.subtract(e_refundamt_i);
                regundAmtMap.put(d.getLong("id"),e_refundamt_i);
            }else{
                regundAmtMap.put(d.getLong("id") , refundAmt);
                break;
            }
        }
        // Walks the entries in their original order and changes only those with an assigned
        // amount, so entries past the stop keep their existing e_refundamt and e_refunddes.
        for(DynamicObject d : entry){
            BigDecimal e_refundamt_i = regundAmtMap.get(d.getLong("id"));
            if(e_refundamt_i != null) {
                d.set("e_refundamt", e_refundamt_i);
                d.set("e_refunddes", description);
            }
        }

        // The payment bill is saved in the current transaction. The fee bill is saved in a new,
        // separate transaction, which is marked for rollback and the error rethrown if that save
        // fails.
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        if(EmptyUtil.isNoEmpty(feeBill))
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{feeBill});
                } catch (Throwable ex) {
                    h.markRollback();
                    throw ex;
                }
            }
        // Confirm-refund runs only after both saves, so it sees the stored refund status and
        // amounts.
        OperateServiceHelper.execOperate("confirmrefund", "cas_paybill", new Object[] { payBill.getPkValue()}, OperateOption.create());
    }

    private Long agentWriteBack(DynamicObject agentBill, Long entryId, ArrayList<WriteBackTaskInfo> list){
        // Stays 0 when the bill has no source type or no entry matches entryId. Callers then pass
        // 0 on to the source bill lookup.
        Long sourceEntryId = 0L;
        // Only bills with a source bill type get a write-back task.
        if (CasHelper.isNotEmpty(agentBill.getString("sourcebilltype"))) {
            DynamicObjectCollection entrys = agentBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                if (entryId.equals(entry.getLong("id"))) {
                    sourceEntryId = entry.getLong("sourceentryid");

                    Map<String, Object> taskParam = new HashMap<>(param);
                    // Each task is limited to the one refunded entry through entryPks.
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
        // synctrigger runs on every agent bill passed in, whether or not a task was added.
        OperateServiceHelper.execOperate("synctrigger", agentBill.getDataEntityType().getName(), new Object[]{agentBill.getPkValue()}, OperateOption.create());
        return sourceEntryId;
    }

}
