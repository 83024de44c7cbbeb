/*
 * Cancel-exchange operation for exchange bills; it reverses what ExchangeBillExchangeOp does.
 * Validation requires status F and a passing journal cancel check.
 * beforeExecuteOperationTransaction collects bills that have a source bill type.
 * beginOperationTransaction then queues real-time write-back tasks with operate "cancelexchange".
 * endOperationTransaction cancels the journal booking, sets status C and saves. After the
 * transaction, each bill is reloaded, and the voucher check is cancelled when its status matches
 * the audit value. srcBillList must be filled before beginOperationTransaction reads it.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.info.WriteBackTaskInfo;

/**
 * description: 取消兑换单操作插件
 */
public class ExchangeBillCancelExchangeOp extends AbstractOperationServicePlugIn {

    /**
     * One adapter instance is shared by the validator and endOperationTransaction.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    /** 有来源单据类型的兑换单，用于回写来源单据 */
    private List<DynamicObject> srcBillList = new ArrayList<>(0);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(getSelector());
    }

    /**
     * billno, billstatus and sourcebilltype are read by the validator and by the write-back
     * filter.
     */
    private List<String> getSelector() {
        List<String> list = new ArrayList<>();
        list.add("billno");
        list.add("billstatus");
        list.add("sourcebilltype");
        return list;
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject exchangeBill = dataEntity.getDataEntity();
                    String billStatus = exchangeBill.getString("billstatus");
                    // Throws instead of adding a message, so the first bill not in status F ends
                    // validation for the whole batch.
                    if (!"F".equals(billStatus)) {
                        throw new KDBizException(ResManager.loadKDString("单据状态必须为已兑换才能取消兑换。",
                                "ExchangeBillCancelExchangeOp_0", "fi-cas-opplugin"));
                    }
                    // Journal cancel validation is reached only for bills already in status F.
                    journalServiceAdapter.validateCancelBook(exchangeBill);
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] exchangeBills = e.getDataEntities();
        for (DynamicObject exchangeBill : exchangeBills) {
            journalServiceAdapter.cancelBook(exchangeBill);
            // C is the status that ExchangeBillExchangeOp requires, so a cancelled bill can be
            // exchanged again.
            exchangeBill.set("billstatus", "C");
        }
        // Every bill's new status is persisted with a single save after the loop.
        SaveServiceHelper.save(exchangeBills);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] infos  = e.getDataEntities();
        // The list is rebuilt on each call; bills with an empty sourcebilltype are left out and
        // get no write-back task.
        srcBillList = Arrays.stream(infos).parallel().filter(d -> CasHelper.isNotEmpty(d.getString("sourcebilltype"))).collect(Collectors.toList());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 取消兑换后，单据状态为已审核才删除凭证校验结果
        for(DynamicObject info : e.getDataEntities()){
            // The bill is reloaded with only billstatus, so the check sees the stored status after
            // the transaction rather than the in-memory entity.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getPkValue(),info.getDataEntityType().getName(),"billstatus");
            if(BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))){
                VoucherCheckHepler.doCancelCoucherCheck(info);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        // With no sourced bills, no write-back tasks are created.
        if (srcBillList.size() > 0){
            // Sized to all bills in the operation, which is an upper bound on the sourced bills.
            List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);
            for (DynamicObject bill : srcBillList){
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                // The cast needs a Long primary key; any other key type throws ClassCastException.
                taskInfo.setBillId((Long) bill.getPkValue());
                taskInfo.setDataEntity(bill.getDataEntityType().getName());
                // 来源单据类型
                taskInfo.setSourceEntity(bill.getString("sourcebilltype"));
                Map<String,Object> param = new HashMap<>();
                // The "operate" value is what separates this task from the exchange task, which
                // uses the same consumer class.
                param.put("operate","cancelexchange");
                taskInfo.setParam(param);
                taskInfos.add(taskInfo);
            }
            // Tasks are queued as one batch under CANCELEXCHANGE for
            // PaymentSaveOrSubmitWriteBackConsumer.
            WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos,WriteBackOperateEnum.CANCELEXCHANGE, PaymentSaveOrSubmitWriteBackConsumer.class);
        }
    }
}
