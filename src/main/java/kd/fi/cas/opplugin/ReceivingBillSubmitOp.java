/*
 * Handles the submit operation for receipt bills. It registers the submit validators and lists the
 * fields to load. Before the transaction it fills entry types and links repayment-bill source
 * rows. Inside the transaction it cleans each bill, derives entry defaults, totals and settlement
 * status, fills the payer bank account and queues write-back tasks in one batch. After the
 * transaction it runs the over-amount write-back check on bills that need it.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.writeback.RecBillSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.ReceivingBillModel;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.FormUtils;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.RecBillInnerAccountValidator;
import kd.fi.cas.validator.ReceivingBillSubmitValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.rec.ReceivingAccountCashValidator;
import kd.fi.cas.validator.rec.ReceivingDcepSubmitValidator;
import kd.fi.cas.validator.receivingbill.RecAutoRenoteValidator;
import kd.fi.cas.validator.receivingbill.ReceivingTypeValidator;

public class ReceivingBillSubmitOp extends AbstractOperationServicePlugIn {
    private static Log logger= LogFactory.getLog(ReceivingBillSubmitOp.class);

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the validators registered by the parent, then adds the submit-specific ones.
        super.onAddValidators(e);

        /* 数据验证器 */
        ReceivingBillSubmitValidator validator = new ReceivingBillSubmitValidator();
        // 需要指定要校验的哪个单据，一般在插件中指定
        validator.setEntityKey("cas_recbill");

        // 向操作对象添加数据验证器
        e.addValidator(validator);
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new ReceivingTypeValidator());
        e.getValidators().add(new RecBillInnerAccountValidator());
        e.getValidators().add(new TxLockValidator());
        e.getValidators().add(new ReceivingDcepSubmitValidator());
        e.addValidator(new ReceivingAccountCashValidator());
        e.addValidator(new RecAutoRenoteValidator());
    }

    /**
     * 操作准备字段，进行提交操作会用到的一些字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys are appended to the platform's own list, so fields already requested elsewhere stay
        // loaded.
        List<String> lst = e.getFieldKeys();
        lst.add("billstatus");
        lst.add("biztype");
        lst.add("sourcebilltype");
        lst.add("billno");
        lst.add("bizdate");
        lst.add("receivingtype");//款项性质
        lst.add("payertype");
        lst.add("org");
        lst.add("org.id");
        lst.add("currency");
        lst.add("exchangerate");
        lst.add("exratetable");
        lst.add("exratedate");
        lst.add("actrecamt");//实收金额
        lst.add("localamt");
        lst.add("accountbank");
        lst.add("accountcash");
        lst.add("settletype");
        lst.add("payeebank");
        lst.add("payeraccformid");
        lst.add("payertype");
        lst.add("payeracctbank");//付款人银行账号
        lst.add("isagent");
        lst.add("sourcebillid");
        lst.add("sourcebillnumber");
        lst.add("payer");
        lst.add("payername");//付款人信息
        lst.add("itempayertype");//往来户类型
        lst.add("itempayer");//往来户
        lst.add("payeracctbanknum");//对方银行账号
        lst.add("openorg");//开户组织
        lst.add("payeraccformid");//对方账号类型
        lst.add("isvirtual");
        lst.add("entry");//分录信息
        lst.add("e_sourcebillentryid");//源头单据分录ID
        lst.add("e_actamt");//分录上本次实收
        lst.add("e_localamt");//分录上本次实收本位币
        lst.add("realreccompany");//实际收款单位
        lst.add("currency.amtprecision");//金额精度
        lst.add("sourcetype");//来源系统
        lst.add("e_lockAmt");//分录上本次锁定金额
        lst.add("e_unlockAmt");//分录上未锁定金额
        lst.add("e_unsettledamt");
        lst.add("e_receivableamt");
        lst.add("e_sourcebillid");
        lst.add("e_corebilltype");
        lst.add("confirmlogo");
        lst.add("e_settleorg");//结算组织

        lst.add("txt_description");//用途
        lst.add("confirmlogo");
        // Adds whatever property keys the helper returns for the entry entity of cas_recbill, on
        // top of the entry fields named one by one here.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
        lst.add("entry.entry_lk");

        lst.add("fee");
        lst.add("e_unsettledlocalamt");
        lst.add("quotation");
        lst.add("basecurrency");
        lst.add("inneraccount");
        lst.add("settlestatus");
        lst.add("unsettleamount");
        lst.add("unsettleamountbase");
        lst.add("settleamount");
        lst.add("settleamountbase");
        lst.add("e_settledlocalamt");
        lst.add("relateotherflow");
        lst.add("org");
        lst.add("matchamountpay");//付款匹配金额
        lst.add("unmatchamountpay");//付款未匹配金额
        lst.add("matchamountrec");//收款匹配金额
        lst.add("unmatchamountrec");//收款未匹配金额
        lst.add("matchflag");//匹配标识
        lst.add("matchflagmsg");//匹配标识信息
        lst.add("multireceivingtype");
        lst.add("e_receivingtype");
        lst.add("businesstype");//业务类型：退款业务标识
        lst.add("refunddetailid");//退款记录id
        lst.add("payeedate");//退款回填使用
        lst.add("sourcebillid");
        lst.add("settletnumber");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Runs on every bill before the transaction starts, so entry types and source-row links
        // are in place before the amount logic in beginOperationTransaction.
        for (DynamicObject recbill : e.getDataEntities()) {
            //填充分录类型
            PayAndRecFillTypeHelper.fillReceBillEntryType(recbill);
            //记录来源还款单分录
            CasBotpHelper.linkSourceRow(recbill, "er_repaymentbill", "repaymententry");
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // At most one write-back task per bill; bills whose source type is excluded add none.
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject info : e.getDataEntities()) {
            DynamicObject settleType = info.getDynamicObject("settletype");
            BigDecimal exchangeRate = info.getBigDecimal("exchangerate");
            // Base-currency amount precision, used as the rounding scale when unsettled amounts
            // are converted to local currency; basecurrency must be set or this call fails.
            int round = info.getDynamicObject("basecurrency").getInt("amtprecision");
            String quotation = info.getString("quotation");
            // Cash settlement keeps no bank account, so any bank account picked on the bill is
            // cleared.
            if (BaseDataHelper.isSettleTypeCash(settleType)) {
                info.set("accountbank", null);
            }
            // Drops entry rows with an empty e_actamt before the totals below, so blank rows add
            // nothing to the bill amounts.
            FormUtils.deleteEmptyRows(info, "entry", new String[]{"e_actamt"});

            BigDecimal settledamt = BigDecimal.ZERO;
            BigDecimal settledlocalamt = BigDecimal.ZERO;
            BigDecimal unsettledamt = BigDecimal.ZERO;
            BigDecimal unsettledlocalamtAll = BigDecimal.ZERO;

            DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");

            String entityName = info.getDataEntityType().getName();
            logger.info("实体是否不为cas_recbill_change：{}", !"cas_recbill_change".equals(entityName));
            // Change bills (cas_recbill_change) skip this block, so their settlement totals and
            // status are left as loaded.
            if(!"cas_recbill_change".equals(entityName)){//变更单不重算分录结算金额
                for (DynamicObject entry : entryColl) {
                    BigDecimal e_receivableamt = entry.getBigDecimal("e_receivableamt");
                    BigDecimal e_lockamt = entry.getBigDecimal("e_lockamt");
                    BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");
                    // Derived defaults: unlocked = receivable - locked, unsettled = receivable -
                    // settled. Example: receivable 100, locked 30, settled 40 gives 70 unlocked
                    // and 60 unsettled.
                    DynamicObjectHelper.setValueIfAbsent(entry, "e_unlockAmt", e_receivableamt.subtract(e_lockamt));
                    DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledamt", e_receivableamt.subtract(e_settledamt));
                    logger.info("应收金额：{}，已锁定金额：{}，已结算金额：{}", e_receivableamt, e_lockamt, e_settledamt);
                    // The unsettled amount in base currency comes from the bill's exchange rate
                    // and quotation mode, rounded to the base-currency precision.
                    BigDecimal unsettledlocalamt = QuotationHelper.callToCurrency(e_receivableamt.subtract(e_settledamt), exchangeRate, quotation, round);
                    DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledlocalamt", unsettledlocalamt);

                    // The unsettled totals use the difference and conversion computed here, not
                    // the stored entry values; the settled local total reads e_settledlocalamt as
                    // it stands.
                    settledamt = settledamt.add(entry.getBigDecimal("e_settledamt"));
                    settledlocalamt = settledlocalamt.add(entry.getBigDecimal("e_settledlocalamt"));
                    unsettledamt = unsettledamt.add(e_receivableamt.subtract(e_settledamt));
                    unsettledlocalamtAll = unsettledlocalamtAll.add(unsettledlocalamt);
                }


                info.set("settleamount", settledamt);//结算金额
                info.set("settleamountbase", settledlocalamt);//结算金额(本位币)
                info.set("unsettleamount", unsettledamt);//未结算金额
                info.set("unsettleamountbase", unsettledlocalamtAll);//未结算金额(本位币)
                // Status rule: settled > 0 with nothing unsettled gives settled; both > 0 gives
                // partsettle; settled 0 with unsettled non-zero gives unsettle. Example: settled
                // 40 and unsettled 60 gives partsettle. Any other case, such as both zero, keeps
                // the status already on the bill.
                if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) == 0) {
                    info.set("settlestatus", "settled");
                }
                if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
                    info.set("settlestatus", "partsettle");
                }
                if (settledamt.compareTo(BigDecimal.ZERO) == 0 && unsettledamt.compareTo(BigDecimal.ZERO) != 0) {
                    info.set("settlestatus", "unsettle");
                }
            }

            String sourceBillType = info.getString("sourcebilltype");
            //若来源单据为应收单，则实收都为确认金额
            if ("ar_finarbill".equals(sourceBillType)) {
                for (DynamicObject entry : entryColl) {
                    entry.set("e_lockAmt", entry.getBigDecimal("e_receivableamt"));//分录上本次锁定金额 = 应收金额
                    entry.set("e_unlockAmt", BigDecimal.ZERO);//分录上未锁定金额 = 0
                }
            }
            // 过长来源单据号进行截取
            String sourcebillnumber = info.getString("sourcebillnumber");
            // Cuts long numbers to 255 characters: the first 252 characters plus "...". A
            // 300-character number therefore ends up exactly 255 long.
            if (StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() > 255) {
                sourcebillnumber = sourcebillnumber.substring(0, 252) + "...";
                info.set("sourcebillnumber", sourcebillnumber);
            }

            // The account number is passed through the check helper before it is stored. The
            // bank-account lookup below uses this stored value.
            DynamicObjectHelper.setValue(info, "payeracctbanknum", CheckUtils.bankNumberCheck(info.getString("payeracctbanknum")));

            // Entries with no settlement org inherit the bill's opening org.
            for (DynamicObject entry : entryColl) {
                if (CasHelper.isEmpty(entry.get("e_settleorg"))) {
                    entry.set("e_settleorg", info.getDynamicObject("openorg"));
                }
            }


            long payerAcctBank = info.getLong("payeracctbank");
            // The lookup runs only when no payer bank account is set and both the payer and the
            // account number are present.
            if (CasHelper.isEmpty(payerAcctBank)) {
                long payer = info.getLong("payer");
                String payerAcctBankNum = info.getString("payeracctbanknum");
                if (CasHelper.isNotEmpty(payer) && CasHelper.isNotEmpty(payerAcctBankNum)) {
                    // Searches bd_accountbanks for accounts whose company is the payer and whose
                    // number matches the payer account number.
                    Map<Object, DynamicObject> bankAccount = BusinessDataServiceHelper.loadFromCache("bd_accountbanks"
                            , new QFilter[]{
                                    new QFilter("company", "=", payer),
                                    new QFilter("bankaccountnumber", "=", payerAcctBankNum)
                            });
                    // When several accounts match, the first key the returned map yields is used.
                    // The account form is set to bd_accountbanks so the id is read against that
                    // entity.
                    if (bankAccount != null && bankAccount.size() > 0) {
                        info.set("payeraccformid", "bd_accountbanks");
                        info.set("payeracctbank", (bankAccount.keySet().iterator().next()));
                    }

                }

            }
            //处理单据属性值
            new BillPropertyValueHandle(info);
            //处理匹配信息
            RecBillHepler.dealMatchInfo(info);
            DynamicObjectHelper.subStringPropMaxLenth(info, "txt_description");

            // 只处理不属于不回写账簿的单据
            if (!ReceivingBillModel.NOT_WRITE_BACK_BILLS.contains(sourceBillType)) {
                // 账簿记录交易流水
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                // The cast requires the primary key to be a Long.
                taskInfo.setBillId((Long) info.getPkValue());
                taskInfo.setDataEntity(info.getDataEntityType().getName());
                taskInfo.setSourceEntity(info.getString("sourcebilltype"));
                Map<String, Object> param = new HashMap<>();
                // The whole bill object is handed to the consumer, so it sees the values set above
                // in this transaction.
                param.put("info", info);
                taskInfo.setParam(param);
                taskInfos.add(taskInfo);
            }
        }
        // Tasks are queued once, after every bill is processed, for the SUBMIT operation with the
        // receipt save/submit consumer. The call is still made when the list is empty.
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.SUBMIT, RecBillSaveOrSubmitWriteBackConsumer.class);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        for (DynamicObject info : e.getDataEntities()) {
            // After the transaction the over-amount write-back check runs for SUBMIT, only on
            // bills that ReceServiceHelper marks as needing validation, with false as the third
            // argument.
            if (ReceServiceHelper.isNeedValidate(info)) {
                RecBillOverAmountHelper.getWriteBackVad(info, WriteBackOperateEnum.SUBMIT, false);
            }
        }
    }

}
