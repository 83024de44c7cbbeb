/*
 * Cancels the payment of agent-pay bills and puts them back in audit status. Within the
 * transaction it deletes receivable bills (ar_finarbill) that were pushed from delegated bills,
 * then reloads the bills and adds their source agent-pay bills whose numbers match. It clears the
 * payment results on every one of these bills, cancels their journal bookings, saves them, and
 * queues a real-time write-back for BOTP-sourced bills. After the transaction, bills that ended up
 * in audit status have their voucher check cancelled. The journal adapter field is shared by the
 * validator and the cancel step.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.AgentCancelPayValidator;
import kd.fi.cas.validator.AgentPayBillWriteValidator;

public class AgentPayCancelPayOp extends AbstractOperationServicePlugIn {

    /**
     * The same adapter instance is passed to AgentCancelPayValidator and used later for
     * cancelBooks.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("iscommitbe");
        fieldKeys.add("actpayamount");
        fieldKeys.add("actcount");
        fieldKeys.add("cashier");
        fieldKeys.add("billtype");
        fieldKeys.add("source");
        fieldKeys.add("e_issuccess");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("delegorg");
        fieldKeys.add("e_isrefund");
        fieldKeys.add("fee");
        fieldKeys.add("paymentchannel");
        fieldKeys.add("payeracctbank");
        fieldKeys.add("acctstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new AgentCancelPayValidator( journalServiceAdapter));
        //回传校验
        validators.add(new AgentPayBillWriteValidator(WriteBackOperateEnum.CANCELPAYVALIDATE));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] agentPayBillDts = e.getDataEntities();
        List<Long> agentIdList = Arrays.stream(agentPayBillDts).map(o -> o.getLong("id")).collect(Collectors.toList());
        //获取来源单据编号
        Set<String> sourceBillNoList = Arrays.stream(agentPayBillDts).filter(o -> !StringUtils.isBlank(o.getString("sourcebillnumber")))
                .map(o -> o.getString("sourcebillnumber")).collect(Collectors.toSet());
        // The sourcebillid filter uses the ids as strings, and sourcebilltype restricts the
        // results to receivables generated from agent-pay bills.
        QFilter srcBillId = new QFilter("sourcebillid", "in", agentIdList.stream().map(o -> String.valueOf(o)).collect(Collectors.toList()));
        QFilter srcbilltype = new QFilter("sourcebilltype", "=", "cas_agentpaybill");
        DynamicObject[] arBillDts = BusinessDataServiceHelper.load("ar_finarbill", "id,sourcebillid,recorg.name,billstatus,billno",
                new QFilter[]{srcBillId, srcbilltype});
        //将list转成map 方便根据agentId 获取应收单data
        Map<Object, DynamicObject> agentDtsMap = Arrays.stream(arBillDts).collect(Collectors.toMap(o -> o.get("sourcebillid"), Function.identity()));
        List<DynamicObject> agentPayBillList = new ArrayList<>(10);
        // 重新加载代发单
        DynamicObject[] agentPaySourceBills = BusinessDataServiceHelper.load(agentIdList.toArray(), EntityMetadataCache.getDataEntityType("cas_agentpaybill"));
        agentPayBillList.addAll(Arrays.asList(agentPaySourceBills));

        for (DynamicObject agentPayBill : agentPayBillDts) {
            // Only delegated-push bills have their generated receivable deleted, and only when one
            // was found; the delete runs with app set to cas.
            if (AgentPayBillHelper.isDelegPush(agentPayBill)) {
                DynamicObject otherarbill = agentDtsMap.get(agentPayBill.getPkValue());
                if( null != otherarbill) {
                    //删除由委托下推生成的应收单
                    OperateOption delOp = OperateOption.create();
                    delOp.setVariableValue("app", "cas");
                    OperateServiceHelper.execOperate(
                            "delete", "ar_finarbill", new Long[]{Long.valueOf(otherarbill.getLong("id"))}, delOp);
                }
            }
        }
        //获取来源代发单
        DynamicObject[]  agentPaySourceBillList = AgentPayServiceHelper.getSourceAgentBillList(agentIdList);
        for (DynamicObject agentPaySourceBill : agentPaySourceBillList) {
            //只保留单号与来源单据编号相同的单据
            if (sourceBillNoList.contains(agentPaySourceBill.getString("billno"))) {
                agentPayBillList.add(agentPaySourceBill);
            }
        }
        for (DynamicObject agentPayBill : agentPayBillList) {
            // Returns each bill to audit status and clears the actual paid amount and count, the
            // cashier and the pay time; every entry row is marked not successful with its pay time
            // cleared.
            agentPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            agentPayBill.set("actpayamount", null);
            agentPayBill.set("actcount", null);
            agentPayBill.set("cashier", null);
            agentPayBill.set("paytime", null);
            DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                row.set("e_issuccess", "0");
                row.set("e_paytime", null);
            }
        }
        //保存之前需要修改日记账的状态
        List<Long> agentIdAllList = agentPayBillList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        journalServiceAdapter.cancelBooks(agentIdAllList);
        SaveServiceHelper.save(agentPayBillList.toArray(new DynamicObject[0]));

        for (DynamicObject agentPayBill : agentPayBillList) {
            String source = agentPayBill.getString("source");
            //非BOTP来源的单据不回写
            if(!"BOTP".equals(source)){
                continue;
            }
            //添加实时回写任务
            WriteBackTaskHelper.addRealtimeTask(agentPayBill, agentPayBill.getString("sourcebilltype"), WriteBackOperateEnum.CANCELPAY, AgentWriteBackConsumer.class);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<DynamicObject> cancelCheckBills = new ArrayList<>();
        // The bills are reloaded after the transaction so that the check uses the status that was
        // actually saved, not the in-memory values.
        List<Object> agentIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getPkValue()).collect(Collectors.toList());
        QFilter pkids = new QFilter("id", "in", agentIdList);
        DynamicObject[] agentDts = BusinessDataServiceHelper.load("cas_agentpaybill", "id,billstatus", pkids.toArray());
        //将list转成map 根据id 获取对象data
        Map<Object, DynamicObject> agentDtsMap = Arrays.stream(agentDts).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        for (DynamicObject info : e.getDataEntities()) {
            DynamicObject bill = agentDtsMap.get(info.getPkValue());
            // Only bills found in audit status are collected; voucher check cancelling is skipped
            // when none are.
            if(null != bill && BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                cancelCheckBills.add(info);
            }
        }
        if(EmptyUtil.isNoEmpty(cancelCheckBills)) {
            // 取消凭证勾稽
            VoucherCheckHepler.batchoCancelCoucherCheck(cancelCheckBills);
        }
    }
}
