/*
 * Exchange operation for currency exchange bills. It loads the buy, sell and commission fields,
 * then validates through two validators. The write-back validator runs with EXCHANGEVALIDATE. The
 * inline validator requires status C, rejects closed bank accounts on the buying and selling
 * sides, and runs journal book validation. beforeExecuteOperationTransaction picks out bills with
 * a source bill type. beginOperationTransaction queues real-time write-back tasks with operate
 * "exchange" for them. endOperationTransaction books the journal, sets status F and saves all
 * bills together. After the transaction, each bill is reloaded, and the voucher check runs only if
 * the stored status is F. srcBillList must be filled before beginOperationTransaction reads it.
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
import kd.fi.cas.business.journal.ExchangeBillBookJournalBuilder;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.validator.ExchangeBillWriteBackValidator;

/**
 * description: 货币兑换兑换操作插件
 */
public class ExchangeBillExchangeOp extends AbstractOperationServicePlugIn {

    /**
     * One adapter instance serves both validateBook and book.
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
     * Covers the header fields and the currency, account, amount, rate and local amount for the
     * buying, selling and commission sides, so later stages read loaded values.
     */
    private List<String> getSelector() {
        List<String> list = new ArrayList<>(22);
        list.add("billno");
        list.add("biztype");
        list.add("billstatus");
        list.add("bizdate");
        list.add("org");
        list.add("remark");
        list.add("accounttype");

        list.add("buyingcurrency");
        list.add("buyingaccount");
        list.add("buyamount");
        list.add("buyingexchangerate");
        list.add("buyinglocalamount");

        list.add("sellingcurrency");
        list.add("sellingaccount");
        list.add("sellamount");
        list.add("sellingexchangerate");
        list.add("sellinglocalamount");

        list.add("commissioncurrency");
        list.add("paycommissionaccount");
        list.add("commissionamount");
        list.add("commissionexchangerate");
        list.add("commissionlocalamount");
        list.add("exchangedate");
        list.add("buybankcheckflag");
        list.add("sellingbankcheckflag");
        list.add("feebankcheckflag");
        list.add("acttradedate");
        list.add("createtime");
        list.add("sourcebilltype");
        return list;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // Write-back validation for the exchange case is registered separately from the inline
        // status and account checks.
        e.getValidators().add(new ExchangeBillWriteBackValidator(WriteBackOperateEnum.EXCHANGEVALIDATE));

        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject exchangeBill = dataEntity.getDataEntity();
                    String billStatus = exchangeBill.getString("billstatus");
                    // C is the status that ExchangeBillCancelExchangeOp sets; any other status
                    // throws and stops validation of the whole batch.
                    if (!"C".equals(billStatus)) {
                        throw new KDBizException(ResManager.loadKDString("单据状态必须为已审核，方可兑换。",
                                "ExchangeBillExchangeOp_0", "fi-cas-opplugin"));
                    }
                    // The closed-account check applies only when accounttype is bd_accountbanks,
                    // and only to the buying and selling accounts; the commission account is not
                    // checked here.
                    if ("bd_accountbanks".equals(exchangeBill.getString("accounttype"))) {
                        DynamicObject accountBank = exchangeBill.getDynamicObject("buyingaccount");
                        // A missing account skips the check; the closure lookup uses the account
                        // id, and the message shows its bankaccountnumber.
                        if(null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))){
                            throw new KDBizException(String.format(ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business"), accountBank.getString("bankaccountnumber")));
                        }
                        DynamicObject sellAccountBank = exchangeBill.getDynamicObject("sellingaccount");
                        if(null != sellAccountBank && AccountBankHelper.isClosed(sellAccountBank.getLong("id"))){
                            throw new KDBizException(String.format(ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business"), sellAccountBank.getString("bankaccountnumber")));
                        }
                    }
                    // A new ExchangeBillBookJournalBuilder is passed for each bill.
                    journalServiceAdapter.validateBook(new ExchangeBillBookJournalBuilder(), exchangeBill);
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] infos  = e.getDataEntities();
        // The list is rebuilt on each call; only bills with a non-empty sourcebilltype will get
        // write-back tasks.
        srcBillList = Arrays.stream(infos).parallel().filter(d -> CasHelper.isNotEmpty(d.getString("sourcebilltype"))).collect(Collectors.toList());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] exchangeBills = e.getDataEntities();
        for (DynamicObject exchangeBill : exchangeBills) {
            // The journal is booked before the status changes to F, and both happen before the
            // single save that follows the loop.
            journalServiceAdapter.book(exchangeBill);
            exchangeBill.set("billstatus", "F");
        }
        SaveServiceHelper.save(exchangeBills);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 兑换后，单据状态为已兑换才执行凭证校验
        for(DynamicObject info : e.getDataEntities()){
            // The bill is reloaded with only billstatus, so the stored status decides whether the
            // voucher check runs.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getPkValue(),info.getDataEntityType().getName(),"billstatus");
            if("F".equals(bill.getString("billstatus"))){
                VoucherCheckHepler.doVoucherCheck(info);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        // With no sourced bills, no write-back tasks are created.
        if (srcBillList.size() > 0){
            List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);
            for (DynamicObject bill : srcBillList){
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                // The cast needs a Long primary key; any other key type throws ClassCastException.
                taskInfo.setBillId((Long) bill.getPkValue());
                taskInfo.setDataEntity(bill.getDataEntityType().getName());
                // 来源单据类型
                taskInfo.setSourceEntity(bill.getString("sourcebilltype"));
                Map<String,Object> param = new HashMap<>();
                // "exchange" here and "cancelexchange" in the cancel operation tell the shared
                // consumer which action to write back.
                param.put("operate", "exchange");
                taskInfo.setParam(param);
                taskInfos.add(taskInfo);
            }
            // All tasks are queued in one batch under EXCHANGE for
            // PaymentSaveOrSubmitWriteBackConsumer.
            WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos,WriteBackOperateEnum.EXCHANGE, PaymentSaveOrSubmitWriteBackConsumer.class);
        }
    }

}
