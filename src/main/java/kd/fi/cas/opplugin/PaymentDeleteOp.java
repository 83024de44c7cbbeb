/*
 * Runs the delete operation for payment bills. The transaction step undoes each bill's links
 * inside the delete by source type: draft-trade cancellation, a journal check for hot-account
 * bills, draft-amount link removal, write-back tasks, claim-centre reversal, entrust relation
 * removal and letter-of-credit write-back. After commit, afterExecuteOperationTransaction queues
 * cancel-pay tasks for part-payment hot bills. It also re-points fee bills at their newest
 * remaining payment bill and hands pay-apply-sourced bills to the AP service.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntrustHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillDeleteValidator;
import kd.fi.cas.validator.common.TxLockValidator;

public class PaymentDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PaymentDeleteOp.class);

    /**
     * Read once when beginOperationTransaction starts. doProcess_PaymentDeleteImpl tests this
     * copy, not the variables map, so the flags it writes to the map never change this field
     * during the batch.
     */
    private Object draftIgnoreOption;

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Every after-commit step runs in one try whose exceptions are only logged, so a failure
        // here leaves the delete in place and skips the remaining steps.
        try {
            DynamicObject[] payBills = e.getDataEntities();

            // Keeps bills that are part payments and carry the hot-bill value; a bill with no
            // payment type is excluded instead of failing.
            Long[] sourceIds = Arrays.stream(payBills).parallel()
                .filter(bill1 -> Objects.nonNull(bill1.getDynamicObject("paymenttype"))
                    && bill1.getDynamicObject("paymenttype").getBoolean("ispartpayment")
                    && HotAccountEnum.HOTBILL.getValue().equals(bill1.getString("hotaccount")))
                .map(bill1 -> bill1.getLong("sourcebillid"))
                .toArray(Long[]::new);
            if (!CasHelper.isEmpty(sourceIds)) {
                // The source ids are loaded as cas_payapplybill records, and each gets a real-time
                // CANCELPAY task for ap_settle.
                DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceIds,
                        MetadataServiceHelper.getDataEntityType("cas_payapplybill"));
                for (DynamicObject bill : sourceBills) {
                    WriteBackTaskHelper.addRealtimeTask(bill, "ap_settle",
                            WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
                }
            }
            // Maps each deleted bill id to its cfm_feebill source id; toMap throws on a repeated
            // bill id, and the outer catch logs that.
            Map<Long, Long> payAndFeeBillMap =
                    Arrays.stream(payBills).filter(dynamicObject -> "cfm_feebill".equals(dynamicObject.getString("sourcebilltype")))
                            .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject.getLong("sourcebillid")));
            this.updateFeeBillsByPayBills(payAndFeeBillMap);
            // 源单为付款申请的付款单，交由应付服务处理源单
            DynamicObject[] applyPayBills = Arrays.stream(payBills).filter(dy -> "ap_payapply".equals(dy.getString("sourcebilltype"))).toArray(DynamicObject[]::new);
            if (applyPayBills.length > 0) {
                DispatchServiceHelper.invokeBizService("fi", "ap", "ApPayApplyCloseService", "disposePayApplySrcBill", new Object[]{applyPayBills});
            }
        } catch (Exception ee) {
            logger.error(ee);
        }
    }


    private static void updateFeeBillsByPayBills(Map<Long, Long> payAndFeeBillMap) {

        // Returns at once when no deleted bill came from a fee bill.
        if (!EmptyUtil.isNoEmpty(payAndFeeBillMap)) return;
        // 查询未被删除的、源单为这些收费单的付款单，按创建时间倒序分组
        QFilter payFilter = new QFilter("id", "not in", payAndFeeBillMap.keySet()).and("sourcebillid", "in", payAndFeeBillMap.values());
        // Excluding the deleted ids leaves only payment bills that still point at the same fee
        // bills; each group is sorted newest createtime first, so index 0 is the latest.
        DynamicObjectCollection latestPayBills = QueryServiceHelper.query("cas_paybill", "id,sourcebillid,createtime", payFilter.toArray());
        Map<Long, List<DynamicObject>> latestPayBillMap = latestPayBills.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("sourcebillid"),
                Collectors.collectingAndThen(Collectors.toList(),
                        group -> group.stream().sorted(Comparator.comparing(pay -> ((DynamicObject) pay).getDate("createtime")).reversed()).collect(Collectors.toList()))));
        // 加载对应的收费单
        QFilter feeFilter = new QFilter("id", "in", payAndFeeBillMap.values());
        DynamicObject[] feeBills = BusinessDataServiceHelper.load("cfm_feebill", "id, paybill",
                feeFilter.toArray());

        List<DynamicObject> updateFeeBills = new ArrayList<>(feeBills.length);
        for (DynamicObject feeBill : feeBills) {
            long feeBillLong = feeBill.getLong("id");
            // Example: fee bill 7 had payment bills A (deleted), B and C, with C created after B;
            // the group for 7 is [C, B] and paybill becomes C. A fee bill with no remaining
            // payment bill keeps its old paybill and is not saved.
            List<DynamicObject> pays = latestPayBillMap.get(feeBillLong);
            if (EmptyUtil.isNoEmpty(pays)) {
                feeBill.set("paybill", pays.get(0).getLong("id"));
                updateFeeBills.add(feeBill);
            }
        }
        if (EmptyUtil.isEmpty(updateFeeBills)) return;
        // The save runs in its own new transaction, which is rolled back and the error rethrown on
        // any failure, so it does not depend on the finished delete transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(updateFeeBills.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        this.draftIgnoreOption = this.getOption().getVariables().get("cdm_drafttradebill_ignore");
        //删除事件
        for (DynamicObject info : e.getDataEntities()) {
            this.doProcess_PaymentDeleteImpl(info);
        }
        // Claim-centre-sourced bills are handled as one batch: the claim write-back runs first,
        // then the claim accounts for their source ids are cancelled.
        List<DynamicObject> list = Arrays.stream(e.getDataEntities()).filter(o -> "cas_claimcenterbill".equals(o.getString("sourcebilltype"))).collect(Collectors.toList());
        if (!list.isEmpty()) {
            List<String> strings = list.stream().map(s -> s.getString("sourcebillid")).collect(Collectors.toList());
            RecClaimBillHelper.writeBackByClaimBatch(list.toArray(new DynamicObject[list.size()]), false);
            RecClaimBillHelper.claimCancelAccount(strings.toArray(new String[list.size()]), "cas_claimcenterbill", new String[0]);
        }
        // Pay-apply-sourced bills are written back one by one; all others are collected for a
        // single batchWrite after the loop. Entrust relations are removed for every bill
        // regardless of source.
        List<DynamicObject> bills = new ArrayList<>(10);
        for (DynamicObject info : e.getDataEntities()) {
            //源单为付款申请的单独回写，其余批量回写
            if ("cas_payapplybill".equals(info.getString("sourcebilltype"))) {
                PayBillHepler.payApplyBillWriteBackArrival(info,WriteBackOperateEnum.DELETE,PaymentDisposeConsumer.class);
            } else {
                bills.add(info);
            }
            //删除关联关系
            EntrustHelper.delEntrustRelation((Long) info.getPkValue(), "cas_paybill");
        }
        WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.DELETE, PaymentDisposeConsumer.class);
        // 回写信用证
        PayBillHepler.writeBackLetterCredit("delete", true, getOption(), e.getDataEntities());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.getValidators().add(new PaymentBillDeleteValidator());
        e.getValidators().add(new TxLockValidator());
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.DELETEVALIDATE));
    }

    private void doProcess_PaymentDeleteImpl(DynamicObject info) {
        Map<String, String> param = this.getOption().getVariables();
        String sourceBillType = info.getString("sourcebilltype");
        Object ignoreValidator = this.draftIgnoreOption;
        Object dealbypsdValidator = param.get("dealbypsd");
        // A bill from a draft trade bill cancels that draw unless the ignore option was set when
        // the transaction began; the flag passed is true only when dealbypsd equals "y", so null
        // or any other value gives false.
        if (ignoreValidator == null && "cdm_drafttradebill".equals(sourceBillType)) {
            Long draftTradeBillId = info.getLong("sourcebillid");
            Set<Long> draftTradeBillIdSet = new HashSet();
            draftTradeBillIdSet.add(draftTradeBillId);
            PayBillHepler.callCancleDraw(draftTradeBillIdSet, dealbypsdValidator == null ? false : "y".equals(dealbypsdValidator.toString()));
            param.put("isdelbydraft", "1");
            param.put("cdm_drafttradebill_ignore", "1");
        }
        String hotAccount = info.getString("hotaccount");
        // Hot-account bills stop after the journal check and get neither the draft comparison nor
        // the write-back task.
        if (HotAccountEnum.HOTBILL.getValue().equals(hotAccount)) {
            //检查日记账
            RecBillHepler.checkJournal(info);
            return;
        }
        DynamicObjectCollection draftbillColl = info.getDynamicObjectCollection("draftbill");
        BigDecimal actpayamt = info.getBigDecimal("actpayamt");
        // Sums the linked draft bill amounts, skipping entries with no base data. Example: drafts
        // of 600 and 500 give 1100; with actpayamt 1000 the link to cas_recbill is removed, while
        // 1100 or more keeps it.
        if (draftbillColl.size() > 0) {
            List<Long> draftBillIds = (List) draftbillColl.stream().filter(v -> v.getDynamicObject("fbasedataid") != null).map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());

            BigDecimal amount = BigDecimal.ZERO;
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryDraftBill", "cdm_draftbillf7", "amount", new QFilter[]{new QFilter("id", "in", draftBillIds)}, null)) {
                for (Row row : ds) {
                    amount = amount.add(row.getBigDecimal("amount"));
                }
            }

            if (actpayamt.compareTo(amount) < 0) {
                CasBotpHelper.deleteRation(info.getPkValue(), new String[]{"cas_recbill"});
            }

        }

        // Only these five source types get a real-time DELETE write-back task; the four
        // payment-schedule values are forwarded only when isPayScheBack is present, otherwise an
        // empty map is passed.
        if ("cas_payapplybill".equals(sourceBillType) || "cas_transferapply".equals(sourceBillType) || ("lc_arrival".equals(sourceBillType)) || ("tm_businessbill".equals(sourceBillType)) || ("fr_glreim_paybill".equals(sourceBillType))) {
            Map<String,Object> paramMap = new HashMap(4);
            if(param.containsKey("isPayScheBack")){
                paramMap.put("isPayScheBack",param.get("isPayScheBack"));
                paramMap.put("payScheOPType",param.get("payScheOPType"));
                paramMap.put("payScheRelease",param.get("payScheRelease"));
                paramMap.put("delPayApplyBillIds",param.get("delPayApplyBillIds"));
            }
            WriteBackTaskHelper.addRealtimeTask(info, info.getString("sourcebilltype"), WriteBackOperateEnum.DELETE, PaymentDisposeConsumer.class, paramMap);
        }
    }

}
