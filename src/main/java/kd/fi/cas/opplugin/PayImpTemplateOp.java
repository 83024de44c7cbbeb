/*
 * Applies the payment plan (cas_interpayplan) chosen by the tempid option to the pay bills in the
 * operation, then saves them. A validator runs first. Inside the transaction, the enabled plan
 * with that id is loaded once and each bill is reloaded by id. The plan's payer bank account, its
 * bank, settlement type, payment channel and usage are copied to each bill, and the cash account
 * is cleared. A bill with no open org takes the account's open org, which is also written to every
 * entry row's settle org.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.paymentbill.PayImpTemplateValidator;

/**
 * 按付款协议模板（tempid）回写付款单的付款账户、结算方式、支付渠道和用途。
 */
public class PayImpTemplateOp extends AbstractOperationServicePlugIn {
    /**
     * 增加预置属性字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        // billstatus is loaded with the bills that reach the validator and this plugin.
        lst.add("billstatus");
    }

    /**
     * 添加校验过程
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayImpTemplateValidator());
    }

    /**
     * 根据付款协议更新付款单并保存
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty selection ends the step without loading the plan.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        // Without a tempid option, or with an empty one, the bills are left unchanged.
        if (getOption().containsVariable("tempid")) {
            String tempid = getOption().getVariableValue("tempid");
            if (CasHelper.isEmpty(tempid)) {
                return;
            }
            // tempid must parse as a long, and Long.valueOf throws NumberFormatException
            // otherwise. Only a plan whose enable field is "1" matches.
            QFilter filter = new QFilter("id", "=", Long.valueOf(tempid));
            filter.and(new QFilter("enable", "=", "1"));
            //付款协议
            DynamicObject payPlan = BusinessDataServiceHelper.loadSingle("cas_interpayplan", "id,number,org,filtercon,payeracctbank,settletype,paymentchannel,usage", new QFilter[]{filter});

            Set<Long> idSet = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toSet());
            // The bills are reloaded by id with the fields this loop reads or writes. These
            // reloaded objects, not the operation's entities, are the ones saved below.
            DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,billno,payeracctbank,payeracctcash,payerbank,settletype,paymentchannel,usage,openorg,settleorg", new QFilter[]{new QFilter("id", "in", idSet)});
            if (!CasHelper.isEmpty(payBills)) {
                for (DynamicObject payBill : payBills) {
                    DynamicObject payerAcctBank = payPlan.getDynamicObject("payeracctbank");//付款银行账号
                    if (payerAcctBank != null) {
                        // The plan's account is reloaded from cache with openorg and bank details,
                        // and this reloaded object is the one set on the bill.
                        payerAcctBank = BusinessDataServiceHelper.loadSingleFromCache(payerAcctBank.getPkValue(), "bd_accountbanks", "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface");
                        DynamicObject openOrg = payBill.getDynamicObject("openorg");
                        // The open org is filled only when the bill has none, so an existing open
                        // org and its rows' settle orgs are kept.
                        if (CasHelper.isNotEmpty(payerAcctBank) && openOrg == null) {
                            payBill.set("openorg", payerAcctBank.getDynamicObject("openorg"));
                            setSettleorg(payBill);
                        }
                    }
                    // The payer bank account is overwritten on every bill, and becomes null when
                    // the plan has no account.
                    payBill.set("payeracctbank", payerAcctBank);
                    DynamicObject planAcctBank = payPlan.getDynamicObject("payeracctbank");
                    payBill.set("payerbank", planAcctBank != null ? planAcctBank.get("bank") : null);
                    // The cash account is cleared so that the bill carries only the plan's bank
                    // account.
                    payBill.set("payeracctcash", null);
                    DynamicObject payPlanSettleType = payPlan.getDynamicObject("settletype");
                    // Settlement type and payment channel overwrite the bill only when the plan
                    // has a value. Usage is copied even when it is empty.
                    if (EmptyUtil.isNoEmpty(payPlanSettleType)) {
                        payBill.set("settletype", payPlanSettleType);
                    }
                    Object paymentchannel = payPlan.get("paymentchannel");
                    if (EmptyUtil.isNoEmpty(paymentchannel)) {
                        payBill.set("paymentchannel", paymentchannel);
                    }
                    payBill.set("usage", payPlan.get("usage"));
                }
                // All changed bills are saved in one call after the loop.
                SaveServiceHelper.save(payBills);
            }
        }
    }

    /**
     * Copies the bill's openorg to settleorg on every row of its entry collection. It is called
     * only right after openorg has been filled from the account.
     */
    private void setSettleorg(DynamicObject payBill) {
        DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
        DynamicObject openorg = payBill.getDynamicObject("openorg");
        for (DynamicObject rowInfo : entry) {
            rowInfo.set("settleorg", openorg);
        }
    }
}
