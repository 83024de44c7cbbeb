/*
 * Cancels a refund or a re-note (转单) recorded on a receiving bill and reverses its effects on the
 * pay bills or agent pay bills that were created from it. onAddValidators reads the "revId" option
 * and looks up the bills that this receipt refunded, keeping them in the bills and
 * entrustSourceBills fields. The later phases depend on those fields, so onAddValidators must run
 * before them. beginOperationTransaction first runs cancelrefund on settlement-center transaction
 * handle bills. For the other receipts it rolls back the refunded amounts on each stored bill with
 * guarded SQL updates, deletes the link rows and removes the push relations.
 * endOperationTransaction then writes the cancellation back to the source bills and runs
 * pregenpurpay.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.ar.ArWriteBackHelper;
import kd.fi.cas.business.writeback.ar.bean.Result;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.refund.CancelRefundWriteBackConsumer;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.opplugin.refund.RefundWriteBackHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.ReceivingBillCancelRefundValidator;

import org.apache.commons.lang3.ArrayUtils;

/**
 * @description:实现收款单的取消退款/取消转单操作
 * <p>1.目标单据为付款单/代付单，则在校验插件中校验已退款过的单据</p>
 * <p>2.结算中心收款单，在事务开始时对付款交易处理单执行取消退款，失败则抛出错误信息</p>
 * <p>3.在操作事务结束时将操作结果回写给源单</p>
 */
public class ReceivingBillCancelRefundOp extends AbstractOperationServicePlugIn {
    /**
     * Used only to log a failure in the per-source write-back loop of endOperationTransaction
     * before it is rethrown.
     */
    private static final Log logger = LogFactory.getLog(ReceivingBillCancelRefundOp.class);
    /**
     * Holds the refunded target bills found in onAddValidators, all of one entity type: pay bills
     * are searched first, and agent pay bills only when no pay bill is found. The field stays null
     * when there is no revId option, when the receipt is a settlement-center collection, or when
     * neither search finds anything.
     */
    private DynamicObject[] bills;
    //委托付款对应的源付款单
    private Map<Long, DynamicObject> entrustSourceBills;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //收款单需要添加已退款和全部退款的字段，以便检验每个单据是否能够取消退款
        List<String> lst = e.getFieldKeys();
        lst.add("isrefund");
        lst.add("isfullrefund");
        lst.add("actrecamt");
        // The business type is needed in beginOperationTransaction to separate settlement-center
        // receipts. refundtype is read by saveRecBill, updateBillHead, cancelRefundAgentBill and
        // endOperationTransaction.
        lst.add("receivingtype.biztype");
        lst.add("refundtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        final OperateOption option = this.getOption();
        // Without a revId option only the default validator is added and bills stays unset. A
        // receipt that is not a settlement-center collection then stops in
        // beginOperationTransaction with the no-related-bill error.
        if (!option.containsVariable("revId")) {
            validators.add(new ReceivingBillCancelRefundValidator());
            return;
        }
        // The option value is parsed with Long.valueOf, so a non-numeric value throws
        // NumberFormatException here.
        Long revId = Long.valueOf(option.getVariableValue("revId"));
        DynamicObject revBill = BusinessDataServiceHelper.loadSingle(revId, "cas_recbill",
                "id,receivingtype.biztype");
        // A settlement-center receipt gets no validator and no bill lookup, because its reversal
        // runs through the transaction handle bills in beginOperationTransaction.
        if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(revBill.getString("receivingtype.biztype"))) {
            return;
        }
        // The agent pay bill search below runs only when this pay bill search returns nothing,
        // which keeps bills to a single entity type.
        final DynamicObject[] payBills = RefundHelper.queryHadRefundBills(revId, "cas_paybill");
        if (ArrayUtils.isNotEmpty(payBills)) {
            bills=payBills;
            this.entrustSourceBills=RefundWriteBackHelper.getEntrustSourceBills(payBills);
            validators.add(new ReceivingBillCancelRefundValidator(payBills, entrustSourceBills));
            return;
        }
        final DynamicObject[] agentBills = RefundHelper.queryHadRefundBills(revId, "cas_agentpaybill");
        if (ArrayUtils.isNotEmpty(agentBills)) {
            bills=agentBills;
            entrustSourceBills=RefundWriteBackHelper.getEntrustSourceBills(agentBills);
            validators.add(new ReceivingBillCancelRefundValidator(agentBills,entrustSourceBills));
            return;
        }
        // Nothing refunded was found for this receipt, so only the default validator is added and
        // bills is left empty.
        validators.add(new ReceivingBillCancelRefundValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        // 收集结算中心收款的收款单id
        List<Object> recBillIdList = Arrays.stream(dataEntities)
                .filter(d -> PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(d.getString("receivingtype.biztype")))
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());

        // For settlement-center receipts, loads the linked transaction handle bills whose
        // paidstatus is E or F and runs cancelrefund on all of them. It throws when none are found
        // or when the operation fails, which aborts this operation. Only after that are the
        // receipts' flags reset through the list overload of saveRecBill.
        if (!recBillIdList.isEmpty()) {
            QFilter qFilter = new QFilter("recbill.id", "in", recBillIdList)
                    .and(new QFilter("paidstatus", "in", Arrays.asList("E", "F")));
            DynamicObject[] ifmTransHandleBill = BusinessDataServiceHelper.load("ifm_transhandlebill", "id", qFilter.toArray());
            // 校验付款交易处理单是否存在
            if (ifmTransHandleBill.length==0) {
                throw new KDBizException(ResManager.loadKDString("结算中心收款，查询不到付款交易处理单。",
                        "ReceivingBillCancelRefundOp_0", "fi-cas-opplugin", new Object[0]));
            }
            final OperationResult operationResult = OperateServiceHelper.execOperate("cancelrefund", "ifm_transhandlebill",
                    ifmTransHandleBill, OperateOption.create());
            if (!operationResult.isSuccess()) {
                throw new KDBizException(operationResult.getMessage());
            }
            //自动更新收款单的isrefund和isfullrefund
            saveRecBill(recBillIdList);
        }
        // 全部为结算中心收款单时，不进行后续流程
        if (recBillIdList.size() == dataEntities.length) {
            return;
        }
        //回写目标单据并删除关联关系
        final DynamicObject revBill = dataEntities[0];
        //结算中心收款单不进行后续处理
        if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(revBill.getString("receivingtype.biztype"))){
            return;
        }
        // Reaching this point with no bills means no refunded target bill was found for a receipt
        // that needs one.
        if(ArrayUtils.isEmpty(bills)){
            String msg=ResManager.loadKDString("收款单未查到关联的单据,请检查。",
                    "ReceivingBillCancelRefundValidator_5",
                    "fi-cas-opplugin", new Object[0]);
            throw new KDBizException(msg);
        }
        // The type of the first element decides the branch for all of them, which holds because
        // bills never mixes entity types.
        if("cas_paybill".equals(bills[0].getDataEntityType().getName())){
            for (DynamicObject payBill : bills) {
                // The returned total is the sum of the refund amounts released from this bill. For
                // an entrusted bill (entrustorg set, or delegorg on agent bills) it is passed to
                // updateEntrustAmt with true.
                BigDecimal totalCancelAmt=cancelRefundPayBill(payBill, revBill);
                //更新委托付款取现的已下单释放的金额
                if(CasHelper.isNotEmpty(payBill.get("entrustorg"))){
                    RefundHelper.updateEntrustAmt(payBill,totalCancelAmt,true);
                }
            }
        }
        else{
            for (DynamicObject agentBill : bills) {
                BigDecimal totalCancelAmt=cancelRefundAgentBill(agentBill, revBill);
                //更新委托付款取现的已下单释放的金额
                if(CasHelper.isNotEmpty(agentBill.get("delegorg"))){
                    RefundHelper.updateEntrustAmt(agentBill,totalCancelAmt,true);
                }
            }
        }
        // The single-receipt overload resets the receipt's refund flag with a conditional SQL
        // update and throws if the row no longer matches.
        saveRecBill(revBill);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Like beginOperationTransaction, this uses only the first data entity as the receipt.
        final DynamicObject revBill = e.getDataEntities()[0];
        Long revId = (Long) revBill.getPkValue();
        WriteBackOperateEnum operate;
        // A refundtype of exactly "refund" gives CANCELREFUND; any other value, including empty,
        // gives CANCELRENOTE.
        String refundType=revBill.getString("refundtype");
        if("refund".equals(refundType)){
            operate=WriteBackOperateEnum.CANCELREFUND;
        }
        else{
            operate=WriteBackOperateEnum.CANCELRENOTE;
        }
        // With no bills, for example for settlement-center receipts, no write-back is done.
        if (ArrayUtils.isNotEmpty(bills)) {
            if ("cas_paybill".equals(bills[0].getDataEntityType().getName())) {
                //排除委托付款的目标付款单
                List<DynamicObject> writeBackBills = Arrays.stream(bills).filter(b -> !PaymentServiceHelper.isEntrustTargetPayBill(b)).collect(Collectors.toList());
                Map<String, List<DynamicObject>> billBySourceMap = writeBackBills.stream().collect(Collectors.groupingBy(p -> p.getString("sourcebilltype")));
                List<RefundRenoteOrCancelParam> refundParams = new ArrayList<>(billBySourceMap.size());
                for (Map.Entry<String, List<DynamicObject>> billEntry : billBySourceMap.entrySet()) {
                    String sourceBillType = billEntry.getKey();
                    List<DynamicObject> payBillList=billEntry.getValue();
                    // 回写至对应的源单
                    try {
                        // The consumer's invoke parameters are collected for the AP write-back
                        // below. Only source types that are not AR/AP also queue an ordinary
                        // write-back task, whose result is turned into a Result through a JSON
                        // round trip. Any code other than "0" throws with the result's error text.
                        CancelRefundWriteBackConsumer cancelConsumer =
                                new CancelRefundWriteBackConsumer(revId, payBillList);
                        RefundRenoteOrCancelParam cancelParam = cancelConsumer.initInvokeParams("cas_paybill", sourceBillType, operate);
                        refundParams.add(cancelParam);
                        // 对应的源单非财务或者出纳的单据才需要走普通的回写逻辑
                        if (!ArWriteBackHelper.isArApSourceType(sourceBillType)) {
                            Object sourceValidatorRes = WriteBackTaskHelper.batchAddWriteBackTask(payBillList.toArray(new DynamicObject[0]),
                                    sourceBillType, operate, cancelConsumer, null);
                            Result sourceValidatorResult = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(sourceValidatorRes), Result.class);
                            if (sourceValidatorResult != null && !"0".equals(sourceValidatorResult.getCode())) {
                                throw new KDBizException(sourceValidatorResult.getErrorInfo());
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure in this group is logged with its stack trace and rethrown
                        // carrying only its message, which stops the loop.
                        logger.error("rev cancel refund renote err", ex);
                        throw new KDBizException(ex.getMessage());
                    }
                }
                // When there are no entrust source bills, the AP write-back uses the parameters
                // gathered per source type. Otherwise it uses one parameter built from all bills
                // plus their entrust sources, and refundParams is not used.
                if(entrustSourceBills.isEmpty()){
                    //对应的源单据为AP的单据的回写
                    ArWriteBackHelper.writerBackAP(revId, operate, refundParams, "CancelRefundAndRenoteECService");
                }
                else {
                    List<DynamicObject> billList=Arrays.stream(bills).collect(Collectors.toList());
                    RefundRenoteOrCancelParam invokeParams = ArWriteBackHelper.buildApCancelRefundParam(revId,billList,entrustSourceBills,operate);
                    ArWriteBackHelper.writerBackAP(revId, operate, Collections.singletonList(invokeParams), "CancelRefundAndRenoteECService");
                }
                //对所有付款单（包含委托付款的源付款单）执行pregenpurpay操作
                List<DynamicObject> allBills=new ArrayList<>(bills.length+entrustSourceBills.size());
                allBills.addAll(entrustSourceBills.values());
                Collections.addAll(allBills, bills);
                OperateServiceHelper.execOperate("pregenpurpay", "cas_paybill",
                        allBills.toArray(new DynamicObject[0]), OperateOption.create());
            }
            else{
                // Agent pay bills are written back in one call with the whole bills array.
                RefundWriteBackHelper.agentWriteBack(revId,operate,bills);
            }
        }
    }

    /**
     * 付款单取消退款,并记录取消的金额用于更新可用额度表达已下单释放额度
     */
    private BigDecimal cancelRefundPayBill(DynamicObject payBill, DynamicObject revBill){
        // Only link rows whose revid is this receipt are reversed; refund records from other
        // receipts on the same pay bill stay.
        Long revId=(Long) revBill.getPkValue();
        List<DynamicObject> refundRevList = payBill.getDynamicObjectCollection("refundrevlist").stream().
                filter(d -> revId.equals(d.getLong("revid"))).collect(Collectors.toList());
        //更新单据表头金额和状态
        updateBillHead(revBill,payBill,refundRevList);
        DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
        // Each link row must name a different pentryid, because Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<Long, BigDecimal> entryIdWithRefundAmt = refundRevList.stream().collect(Collectors.toMap(r -> r.getLong("pentryid"),r->r.getBigDecimal("refundamt")));
        List<DynamicObject> cancelRefundEntryList = entryList.stream().filter(e -> entryIdWithRefundAmt.containsKey((Long) e.getPkValue())).collect(Collectors.toList());
        // The trailing frefundamt = ? guard makes the update match only when the entry still has
        // the refund amount that was read. If no row matches, batchExecute throws.
        String payEntrySql="update T_CAS_PAYMENTBILLENTRY set frefundamt = ?,feremainrefundamt = ? where fentryid = ? and fid = ? and frefundamt = ?";
        List<Object[]> paramsList=new ArrayList<>(cancelRefundEntryList.size());
        BigDecimal totalCancelAmt=BigDecimal.ZERO;
        // Example: e_refundamt 100, e_payableamt 300 and a cancelled link amount of 40 give a new
        // refund amount of 60, a remaining refund amount of 240, and add 40 to totalCancelAmt.
        for (DynamicObject cancelRefundEntry : cancelRefundEntryList) {
            Long entryId = (Long) cancelRefundEntry.getPkValue();
            BigDecimal eRefundAmt = cancelRefundEntry.getBigDecimal("e_refundamt");
            BigDecimal ePayableAmt = cancelRefundEntry.getBigDecimal("e_payableamt");
            BigDecimal currentReAmt = entryIdWithRefundAmt.get(entryId);
            totalCancelAmt=totalCancelAmt.add(currentReAmt);
            BigDecimal newRefundAmt = eRefundAmt.subtract(currentReAmt);
            BigDecimal newRemainRefundAmt = ePayableAmt.subtract(newRefundAmt);
            Object[] entryParam=new Object[]{newRefundAmt,newRemainRefundAmt,entryId,payBill.getPkValue(),eRefundAmt};
            paramsList.add(entryParam);
        }
        //批量更新分录退款金额
        batchExecute(payBill, paramsList, payEntrySql);
        //删除对应的关联记录
        List<Object[]> deleteParams = refundRevList.stream().map(r -> new Object[]{r.getPkValue()}).collect(Collectors.toList());
        // Link rows are deleted by their own primary key, one batch row per link.
        String deleteSql="delete from T_CAS_PAYMENTBILL_REV where FENTRYID = ?";
        batchExecute(payBill, deleteParams, deleteSql);
        //对付款单执行取消退款操作
        OperateServiceHelper.execOperate("cancelrefund", "cas_paybill",
                new Object[]{payBill.getPkValue()}, OperateOption.create());

        // 若当前付款单是由费用单生成，则更新费用单的是否结算字段
        feeBillCancelRefundSave(payBill);

        // Removes the push relation from this pay bill to the receipt. The reverse relation is
        // also removed when the receipt had pushed this pay bill.
        Long payBillId = (Long) payBill.getPkValue();
        //删除关联关系
        CasBotpHelper.deleteRation("cas_paybill", new Long[]{payBillId}, revId);
        //收款单下推该付款单的关联关系也一并删除
        Set<Long> oldTargetPayBillIds = CasBotpHelper.getDestBillBySrcBill("cas_recbill", revId, "cas_paybill");
        if (oldTargetPayBillIds.contains(payBillId)) {
            CasBotpHelper.deleteRation("cas_recbill", new Long[]{revId}, payBillId);
        }
        return totalCancelAmt;
    }

    // 代付单取消退款
    private BigDecimal cancelRefundAgentBill(DynamicObject agentBill, DynamicObject revBill) {
        // Does the same as cancelRefundPayBill for an agent pay bill. Differences: the entry
        // amount is decoded from e_encryptamount, the entry refund flag and detail id are reset,
        // and the entry's refund type is updated in the split table.
        Long revId=(Long) revBill.getPkValue();
        List<DynamicObject> refundRevList = agentBill.getDynamicObjectCollection("refundrevlist").stream().
                filter(d -> revId.equals(d.getLong("revid"))).collect(Collectors.toList());
        // 重新计算已退款金额和待退款金额
        this.updateBillHead(revBill,agentBill,refundRevList);
        Map<Long, BigDecimal> entryIdWithRefundAmt = refundRevList.stream().collect(Collectors.toMap(r -> r.getLong("pentryid"),r->r.getBigDecimal("refundamt")));
        DynamicObjectCollection entryList = agentBill.getDynamicObjectCollection("entry");
        // Unlike the pay bill path, the entry key here is read with getLong("id").
        List<DynamicObject> cancelRefundEntryList = entryList.stream().filter(entry -> entryIdWithRefundAmt.containsKey(entry.getLong("id"))).collect(Collectors.toList());
        String entrySql="update T_CAS_AGENTPAYBILLENTRY set frefundamt = ?,feremainrefundamt = ?,fisrefund = ?,frefunddetailid = 0 where fentryid = ? and fid = ? and frefundamt = ?";
        BigDecimal totalCancelAmt=BigDecimal.ZERO;
        List<Object[]> paramsList=new ArrayList<>(cancelRefundEntryList.size());
        List<Object[]> splitTabParamList=new ArrayList<>(cancelRefundEntryList.size());
        // Example: e_refundamt 50, a decoded amount of 200 and a cancelled amount of 50 give a new
        // refund amount of 0 and a remaining amount of 200. isRefund becomes '0' and the split
        // table refund type is cleared to "". A cancelled amount of 20 leaves 30, '1' and the
        // receipt's refundtype.
        for (DynamicObject agentEntry : cancelRefundEntryList) {
            Long entryId = (Long) agentEntry.getPkValue();
            BigDecimal eRefundAmt = agentEntry.getBigDecimal("e_refundamt");
            BigDecimal eAmt = AgentPayBillHelper.decodeAmount(agentEntry.getString("e_encryptamount"));
            BigDecimal currentReAmt = entryIdWithRefundAmt.get(entryId);
            totalCancelAmt=totalCancelAmt.add(currentReAmt);
            BigDecimal newRefundAmt = eRefundAmt.subtract(currentReAmt);
            BigDecimal newRemainRefundAmt = eAmt.subtract(newRefundAmt);
            char isRefund = newRefundAmt.compareTo(BigDecimal.ZERO)==0?'0':'1';
            Object[] entryParam=new Object[]{newRefundAmt,newRemainRefundAmt,isRefund,entryId,agentBill.getPkValue(),eRefundAmt};
            paramsList.add(entryParam);
            //更新分录分表上的退款类型
            String refundType=isRefund=='1'?revBill.getString("refundtype"):"";
            Object[] splitParam=new Object[]{refundType,entryId,agentBill.getPkValue()};
            splitTabParamList.add(splitParam);
        }
        batchExecute(agentBill, paramsList, entrySql);
        //更新分录分表上的退款类型
        String splitTabSql="update T_CAS_AGENTPAYBILLENTRY_E set frefundtype = ? where fentryid = ? and fid = ?";
        // The split table rows are written with DB.executeBatch directly, not through
        // batchExecute.
        DB.executeBatch(DBRouteConst.cas, splitTabSql, splitTabParamList);
        //删除关联关系
        List<Object[]> deleteParams = refundRevList.stream().map(r -> new Object[]{r.getPkValue()}).collect(Collectors.toList());
        String deleteSql="delete from T_CAS_AGENTPAYBILL_REV where fentryid = ?";
        batchExecute(agentBill, deleteParams, deleteSql);
        Long agentId=(Long) agentBill.getPkValue();
        // Here the relations are removed before the cancelrefund operation runs, which is the
        // reverse of the pay bill order.
        CasBotpHelper.deleteRation("cas_agentpaybill", new Long[]{agentId}, revId);
        //收款单下推该代付单的关联关系也一并删除
        Set<Long> oldTargetAgentIds = CasBotpHelper.getDestBillBySrcBill("cas_recbill", revId, "cas_agentpaybill");
        if (oldTargetAgentIds.contains(agentId)) {
            CasBotpHelper.deleteRation("cas_recbill", new Long[]{revId}, agentId);
        }
        //对代付单执行取消退款操作
        OperateServiceHelper.execOperate("cancelrefund",
                "cas_agentpaybill", new Object[]{agentBill.getPkValue()},
                OperateOption.create());
        return totalCancelAmt;
    }

    /**
     * Each parameter row must affect at least one record. A zero count for any row throws the
     * "changed, try later" message with the bill number, which aborts the operation. An empty
     * parameter list runs nothing and passes.
     */
    private void batchExecute(DynamicObject bill,List<Object[]> paramsList,String entrySql) {
        int[] resultCounts = DB.executeBatch(DBRouteConst.cas,entrySql,paramsList);
        for(int resultCount:resultCounts){
            if(resultCount==0){
                //数据已被修改，更新失败
                String msg=ResManager.loadKDString("关联的单据[%s]已发生变更, 请稍后再试。",
                        "ReceivingBillCancelRefundOp_1",
                        "fi-cas-opplugin", new Object[0]);
                throw new KDBizException(String.format(msg,bill.getString("billno")));
            }
        }
    }

    /**
     * 更新单据表头的已退款金额和待退款金额，同时修改退款状态
     * @param revBill 收款单
     * @param bill 付款单或代付单
     * @param refundRevList 关联关系分录
     */
    private void updateBillHead(DynamicObject revBill, DynamicObject bill, List<DynamicObject> refundRevList) {
        //记录更新前的金额
        BigDecimal totalRefundedAmt = bill.getBigDecimal("totalrefundedamt");
        // The values read before the update are kept so they can be used again as the WHERE guard,
        // which makes the update fail if another process changed the header.
        BigDecimal totalRemainRefundAmt = bill.getBigDecimal("totalremainrefundamt");
        BigDecimal localRefundedAmt = bill.getBigDecimal("localrefundedamt");
        BigDecimal localRemainRefundAmt = bill.getBigDecimal("localremainrefundamt");
        final DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entry");
        BigDecimal payAmtSum;
        // For pay bills the base is the sum of every entry's e_payableamt. For agent pay bills it
        // is the sum of the decoded amounts of only those entries whose e_issuccess is true.
        if("cas_paybill".equals(bill.getDataEntityType().getName())){
            payAmtSum=entryList.stream().map(ent -> ent.getBigDecimal("e_payableamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        else{
            payAmtSum=entryList.stream().filter(entry-> entry.getBoolean("e_issuccess"))
                    .map(ent -> AgentPayBillHelper.decodeAmount(ent.getString("e_encryptamount")))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // Example: totalrefundedamt 100 and two link rows of 30 and 20 give a new refunded amount
        // of 50. With an entry total of 300, the remaining refund amount becomes 250.
        BigDecimal totalReAmt = refundRevList.stream().map(r -> r.getBigDecimal("refundamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal newTotalRefundedAmt = totalRefundedAmt.subtract(totalReAmt);
        BigDecimal newTotalRemainRefundAmt = payAmtSum.subtract(newTotalRefundedAmt);
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        String payQuotation = bill.getString("payquotation");
        // When payquotation is "0" the amounts are multiplied by the exchange rate; otherwise they
        // are divided to 10 decimals, rounding down. With a rate of 2, 50 becomes 100 in the first
        // case and 25 in the second.
        BigDecimal newLocalRefundedAmt = "0".equals(payQuotation) ? newTotalRefundedAmt.multiply(exchangeRate) :
                newTotalRefundedAmt.divide(exchangeRate, 10, RoundingMode.DOWN);
        BigDecimal newLocalRemainRefundAmt = "0".equals(payQuotation) ? newTotalRemainRefundAmt.multiply(exchangeRate) :
                newTotalRemainRefundAmt.divide(exchangeRate, 10, RoundingMode.DOWN);
        String billStatus;
        //全部取消的话，单据状态变成已付款
        if(newTotalRefundedAmt.compareTo(BigDecimal.ZERO)==0){
            billStatus=BillStatusEnum.PAY.getValue();
        }
        else{
            String refundType=revBill.getString("refundtype");
            billStatus="refund".equals(refundType)?BillStatusEnum.REFUND.getValue():BillStatusEnum.RENOTE.getValue();
        }
        String sql;
        Object[] payBillParams;
        //付款单同时更新单据状态，代付单只更新金额
        if("cas_paybill".equals(bill.getDataEntityType().getName())){
            // The pay bill guard also includes the old bill status, so a status change in the
            // meantime makes the update match no row.
            sql="update T_CAS_PAYMENTBILL set fbillstatus = ?,ftotalrefundedamt = ?,ftotalremainrefundamt = ?,flocalrefundedamt = ?,flocalremainrefundamt = ? where fid = ? and fbillstatus = ? and ftotalrefundedamt = ? and ftotalremainrefundamt = ? " +
                "and flocalrefundedamt = ? and flocalremainrefundamt = ?";
            payBillParams=new Object[]{billStatus,newTotalRefundedAmt,newTotalRemainRefundAmt,newLocalRefundedAmt,newLocalRemainRefundAmt, bill.getPkValue()
                    ,bill.getString("billstatus"),totalRefundedAmt,totalRemainRefundAmt,localRefundedAmt,localRemainRefundAmt};
            //将付款单上的退款明细重置为0
            Object[] idParam=new Object[]{bill.getPkValue()};
            // Clears the refund detail id on all of this pay bill's entry rows. This is issued
            // before the header update is checked.
            String updateDetailIdSql="update T_CAS_PAYMENTBILL_E set frefunddetailid = 0 where fid = ?";
            DB.update(DBRouteConst.cas,updateDetailIdSql,idParam);
        }
        else{
            // Agent pay bills update only the four amounts, guarded by their old values, and keep
            // their status.
            sql="update T_CAS_AGENTPAYBILL set ftotalrefundedamt = ?,ftotalremainrefundamt = ?,flocalrefundedamt = ?,flocalremainrefundamt = ? where fid = ? and ftotalrefundedamt = ? and ftotalremainrefundamt = ? " +
                    "and flocalrefundedamt = ? and flocalremainrefundamt = ?";
            payBillParams=new Object[]{newTotalRefundedAmt,newTotalRemainRefundAmt,newLocalRefundedAmt,newLocalRemainRefundAmt,bill.getPkValue()
                ,totalRefundedAmt,totalRemainRefundAmt,localRefundedAmt,localRemainRefundAmt};
        }
        int updateCount = DB.update(DBRouteConst.cas, sql, payBillParams);
        // A zero count means the header no longer holds the values read earlier, so the operation
        // throws with the bill number.
        if(updateCount==0){
            String msg=ResManager.loadKDString("关联的单据[%s]已发生变更, 请稍后再试。",
                    "ReceivingBillCancelRefundOp_1",
                    "fi-cas-opplugin", new Object[0]);
            throw new KDBizException(String.format(msg,bill.getString("billno")));
        }
    }

    /**
     * 更新收款单上对应的退款标识和退款类型
     * @param revBill 收款单
     */
    private void saveRecBill(DynamicObject revBill) {
        // Sets the flag to '0' and clears the refund type. The update applies only where fisrefund
        // is still '1' and frefundtype equals the receipt's current value; if no row matches, it
        // throws.
        Object[] params=new Object[]{'0',"",revBill.getPkValue(),revBill.get("refundtype")};
        String sql="update T_CAS_RECEIVINGBILL_E set fisrefund = ?,frefundtype = ? where fid = ? and fisrefund = '1' and frefundtype = ?";
        int updateCount = DB.update(DBRouteConst.cas, sql, params);
        if(updateCount==0){
            throw new  KDBizException(ResManager.loadKDString("收款单已发生变更, 请稍后再试。",
                    "ReceivingBillCancelRefundOp_2",
                    "fi-cas-opplugin", new Object[0]));
        }
    }


    /**
     * 结算中心收款单取消退款后，重置收款单的已退款和全部退款标识
     * @param recBillIdList 收款单id集合
     */
    private void saveRecBill(List<Object> recBillIdList) {
        // Loads the full receipts, clears isrefund and isfullrefund, and saves them in a
        // transaction of its own, started by TX.requiresNew, apart from the operation's
        // transaction.
        DynamicObject[] recBills = BusinessDataServiceHelper.load(recBillIdList.toArray(), EntityMetadataCache.getDataEntityType("cas_recbill"));
        for (DynamicObject recBill : recBills) {
            recBill.set("isrefund",false);
            recBill.set("isfullrefund",false);
        }
        try(final TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(recBills);
        }
    }


    /**
     * 若取消退款的时候付款单来源是费用单，则将费用单是否结算字段改为true
     * @param payBill 付款单
     */
    private void feeBillCancelRefundSave(DynamicObject payBill) {
        // Acts only when the pay bill's source type is cfm_feebill. The fee bill is loaded by
        // sourcebillid, and the method simply returns if no fee bill is found.
        String paySourceBillType = payBill.getString("sourcebilltype");
        if (EmptyUtil.isNotEmpty(paySourceBillType) && "cfm_feebill".equals(paySourceBillType)) {
            long feeBillId = payBill.getLong("sourcebillid");
            DynamicObject feeBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(feeBillId), "cfm_feebill");
            if (EmptyUtil.isEmpty(feeBill)) {
                return;
            }
            // The fee bill is saved as settled in its own new transaction. Any Throwable marks
            // that transaction for rollback and is rethrown.
            feeBill.set("issettle", Boolean.TRUE);
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{feeBill});
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }
}
