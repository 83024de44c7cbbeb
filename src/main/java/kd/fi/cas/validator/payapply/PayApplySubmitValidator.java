/*
 * Checks a payment application bill before submission and attaches an error message for each rule
 * it breaks. Each bill needs a payment type. Three bill-level checks follow: payee against paying
 * org for two payment business types, business-detail total against application-detail total, and
 * whether the paying org has finished initialisation. The set of settlement types on the
 * application details then picks one of two rule groups. One group holds when every set type is
 * the digital-wallet one; the other holds when none is. Application details and payment-info rows
 * are paired by position across both groups.
 */
package kd.fi.cas.validator.payapply;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Validator run over the bills in dataEntities. Each check reports its message and moves on, so
 * one bill can collect several messages.
 */
public class PayApplySubmitValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds the header and entry field keys read by validate to the set returned by the parent.
        Set<String> selectors = super.preparePropertys();
        selectors.add("payorg");
        selectors.add("paymenttype");
        selectors.add("e_payee");
        selectors.add("e_buspayeeamount");
        selectors.add("e_payeeamount");
        selectors.add("e_businesstype");
        selectors.add("payeecurrency");
        selectors.add("e_institutioncode");
        selectors.add("e_institutionname");
        selectors.add("e_payeetype");
        selectors.add("e_payeeaccbank");
        selectors.add("entry_businesstype");
        selectors.add("entry_payeraccbank");
        selectors.add("entry_paycurrency");
        selectors.add("e_settlementtype");
        selectors.add("entry_settlementtype");
        selectors.add("entry_payinstitutioncode");
        selectors.add("entry_recinstitutioncode");
        selectors.add("entry_payinstitutionname");
        selectors.add("entry_recinstitutionname");
        return selectors;
    }

    @Override
    public void validate() {

        // Bills are checked independently, and all messages are attached to the ExtendedDataEntity
        // being processed.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long payOrgId = dynamicObject.getDynamicObject("payorg").getLong("id");
            DynamicObject paymentType = dynamicObject.getDynamicObject("paymenttype");
            // Without a payment type none of the later checks run for this bill; continue skips
            // directly to the next one.
            if (paymentType == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写付款类型。", "PayApplySubmitValidator_4", "fi-cas-opplugin", new Object[0]));
                continue;
            }

            // For these two business types every application detail must have the paying org as
            // its payee.
            if (PayAndRecBizTypeEnum.TRANSFER_SAME.getValue().equals(paymentType.getString("biztype"))
                    || PayAndRecBizTypeEnum.CASH_ACCESS.getValue().equals(paymentType.getString("biztype"))) {

                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("cas_payapplyentry");
                List<DynamicObject> diffOrg = dynamicObjectCollection.stream().filter(payApplyEntry -> {
                    long payeeOrgId;
                    // A missing payee counts as id 0, so it is reported unless the paying org id
                    // is also 0.
                    payeeOrgId = payApplyEntry.getDynamicObject("e_payee") == null ? 0L : Long.parseLong(payApplyEntry.getDynamicObject("e_payee").getPkValue().toString());
                    return payeeOrgId != payOrgId;
                }).collect(Collectors.toList());

                if (diffOrg.size() > 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("付款类型为同名转账或现金存取时，收付款方必须相同。", "PayApplySubmitValidator_0", "fi-cas-opplugin", new Object[0]));
                }
            }

            // Both totals start at zero, so an empty entry collection contributes nothing rather
            // than failing.
            BigDecimal busPayeeAmount=BigDecimal.ZERO;
            BigDecimal payAmount=BigDecimal.ZERO;
            DynamicObjectCollection businessEntry = dynamicObject.getDynamicObjectCollection("cas_businessentry");
            DynamicObjectCollection payEntry = dynamicObject.getDynamicObjectCollection("cas_payapplyentry");
            for(DynamicObject business:businessEntry){
                busPayeeAmount= busPayeeAmount.add(business.getBigDecimal("e_buspayeeamount"));
            }
            // A business-detail total of zero turns the comparison off entirely. Example: business
            // amounts 100 and 50 give 150, and application amounts 100 and 40 give 140, which is
            // reported. compareTo ignores scale, so 150.00 and 150 count as equal.
            if(busPayeeAmount.compareTo(BigDecimal.ZERO) !=0){
                for(DynamicObject pay:payEntry){
                    payAmount= payAmount.add(pay.getBigDecimal("e_payeeamount"));
                }
                if(busPayeeAmount.compareTo(payAmount) != 0){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("业务明细汇总收款金额与申请明细不一致，请修改后再次提交。", "PayApplySubmitValidator_1", "fi-cas-opplugin", new Object[0]));
                }

            }

            // Runs whatever the earlier results were, and uses the org's localised name in the
            // message.
            if (!SystemStatusCtrolHelper.isInitEnable(payOrgId)) {
                addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(dynamicObject
                        .getDynamicObject("payorg"), "name")));
            }

            // Collects the distinct settlement-type categories of the application details,
            // skipping null rows and rows with no settlement type.
            Set<String> settlementType = payEntry.stream()
                    .filter(Objects::nonNull)
                    .filter(settleEntry -> EmptyUtil.isNoEmpty(settleEntry.getDynamicObject("e_settlementtype")))
                    .map(settleEntry -> settleEntry.getDynamicObject("e_settlementtype").getString("settlementtype"))
                    .collect(Collectors.toSet());
            // Payment-info rows are read by position later, so row i here is treated as the
            // partner of application detail i.
            DynamicObjectCollection payInfoEntry = dynamicObject.getDynamicObjectCollection("cas_payinfo");
            // Example: {DCEP} runs the wallet rules, while {} or {other} runs the non-wallet rules
            // in the else branch. {DCEP, other} skips both groups, so a mixed bill passes this
            // whole section.
            if (!settlementType.contains(SettleMentTypeEnum.DCEP.getValue()) || settlementType.size() <= 1) {

                // Reached only when the set is exactly {DCEP}.
                if (settlementType.contains(SettleMentTypeEnum.DCEP.getValue())) {

                    //申请结算方式.类别为数币钱包时，收款币种需为人民币
                    DynamicObject currency = dynamicObject.getDynamicObject("payeecurrency");
                    // The header payee currency must have number CNY.
                    String currencyCode = currency.getString("number");
                    if (!"CNY".equals(currencyCode)) {
                        this.addErrorMessage(dataEntity, ResManager
                                .loadKDString("申请结算方式.类别为数币钱包时，收款币种需为人民币，请修改后再次提交。",
                                        "PayApplySubmitValidator_6", "fi-cas-opplugin", new Object[0]));
                    }

                    // Every check in this loop breaks on its first failure, so at most one message
                    // comes from it per bill. The payment-info loop below still runs afterwards.
                    for (DynamicObject entry : payEntry) {
                        // An empty business type stops the loop here, which lets the equals call
                        // further down rely on businessType being non-null.
                        if (EmptyUtil.isEmpty(entry.getString("e_businesstype")) ){
                            this.addErrorMessage(dataEntity, ResManager
                                    .loadKDString("申请明细业务类型为空，请修改后再次提交。", "PayApplySubmitValidator_7", "fi-cas-opplugin", new Object[0]));
                            break;
                        }

                        String businessType = entry.getString("e_businesstype");
                        String payeeType = entry.getString("e_payeetype");
                        DynamicObject payee = entry.getDynamicObject("e_payee");
                        DynamicObject payeeAcctBank = entry.getDynamicObject("e_payeeaccbank");

                        //申请明细业务类型为数币充值/数币提现时，收款人类型需为公司
                        if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType) || PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {
                            // For WALLETUP and WALLETESSAY the payee type must be bos_org.
                            if (!"bos_org".equals(payeeType)) {
                                this.addErrorMessage(dataEntity, ResManager
                                        .loadKDString("申请明细业务类型为数币充值/数币提现时，收款人类型需为公司，请修改后再次提交。",
                                                "PayApplySubmitValidator_8", "fi-cas-opplugin", new Object[0]));
                                break;
                            }else {
                                // The payee must also be the paying org itself, compared by id.
                                if(payOrgId!=payee.getLong("id")){
                                    this.addErrorMessage(dataEntity, ResManager
                                            .loadKDString("申请明细业务类型为数币充值/数币提现时，收款人需为付款组织，请修改后再次提交。",
                                                    "PayApplySubmitValidator_9", "fi-cas-opplugin", new Object[0]));
                                    break;
                                }
                                // The account checks run only when a payee account is filled in;
                                // an empty account passes.
                                if(EmptyUtil.isNoEmpty(payeeAcctBank)){
                                    // WALLETUP needs an account with iselecpayment set.
                                    if(!payeeAcctBank.getBoolean("iselecpayment") && PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)){
                                        this.addErrorMessage(dataEntity, ResManager
                                                .loadKDString("申请明细业务类型为数币充值/数币转账时，收款账号需为数币账户，请修改后再次提交。",
                                                        "PayApplySubmitValidator_10", "fi-cas-opplugin", new Object[0]));
                                        break;
                                    }
                                    // WALLETESSAY is the reverse: its account must not have
                                    // iselecpayment set.
                                    if(payeeAcctBank.getBoolean("iselecpayment") && PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)){
                                        this.addErrorMessage(dataEntity, ResManager
                                                .loadKDString("申请明细业务类型为数币存现时，收款账号不能为数币账户，请修改后再次提交。",
                                                        "PayApplySubmitValidator_11", "fi-cas-opplugin", new Object[0]));
                                        break;
                                    }
                                }
                            }
                        }else if(PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)){
                            // For WALLETTRANSFER an account without iselecpayment is rejected only
                            // for an org payee, or for a supplier or customer that
                            // BaseDataHelper.getInternalOrg resolves to an internal org. Other
                            // payees pass.
                            if(EmptyUtil.isNoEmpty(payeeAcctBank)){
                                if(!payeeAcctBank.getBoolean("iselecpayment")) {
                                    // The internal-org lookup is made only for supplier and
                                    // customer payee types; for any other type internalOrg stays
                                    // null.
                                    DynamicObject internalOrg = "bd_supplier".equals(payeeType) ||"bd_customer".equals(payeeType)?BaseDataHelper.getInternalOrg(payee):null;
                                    if ("bos_org".equals(payeeType)||internalOrg!=null) {
                                        this.addErrorMessage(dataEntity, ResManager
                                                .loadKDString("申请明细业务类型为数币充值/数币转账时，收款账号需为数币账户，请修改后再次提交。",
                                                        "PayApplySubmitValidator_10", "fi-cas-opplugin", new Object[0]));
                                        break;
                                    }
                                }
                            }
                        }
                        // indexOf finds this detail's position so it can be matched with the
                        // payment-info row at the same index.
                        int index = payEntry.indexOf(entry);
                        // With no payment-info row at that index, businessType2 is null and the
                        // equality check below fails.
                        String businessType2 = index>=payInfoEntry.size()?null:payInfoEntry.get(index).getString("entry_businesstype");
                        // Because a null businessType2 always fails this test, the get(index) on
                        // the next statement is reached only when the index exists.
                        if (!businessType.equals(businessType2)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("申请明细业务类型与付款明细业务类型需保持一致，请修改后再次提交。",
                                    "PayApplySubmitValidator_17", "fi-cas-opplugin", new Object[0]));
                            break;
                        }
                        DynamicObject paySettleType = payInfoEntry.get(index).getDynamicObject("entry_settlementtype");
                        // An empty payment settlement type passes; a filled one must also be in
                        // the DCEP category.
                        if( EmptyUtil.isNoEmpty(paySettleType)) {
                            String settleType = paySettleType.getString("settlementtype");
                            if (!SettleMentTypeEnum.DCEP.getValue().equals(settleType)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("申请结算方式.类别为数币钱包时，付款明细结算方式.类别需为数币钱包，请修改后再次提交。",
                                        "PayApplySubmitValidator_18", "fi-cas-opplugin", new Object[0]));
                                break;
                            }
                        }

                    }

                    // Payment-info rows are checked separately from the details above, again
                    // stopping at the first failure.
                    for (DynamicObject entry : payInfoEntry) {
                        // An empty payment business type is reported, and the loop ends.
                        if(EmptyUtil.isEmpty(entry.getString("entry_businesstype"))){
                            addErrorMessage(dataEntity, ResManager.loadKDString("付款明细业务类型为空，请修改后再次提交。", "PayApplySubmitValidator_12", "fi-cas-opplugin", new Object[0]));
                            break;
                        }
                        String businessType3=entry.getString("entry_businesstype");
                        DynamicObject payerAcctBank=entry.getDynamicObject( "entry_payeraccbank");
                        // The payer-account rules apply only when a payer account is filled in.
                        if(EmptyUtil.isNoEmpty(payerAcctBank)){
                            if(!payerAcctBank.getBoolean("iselecpayment")){
                                // An account without iselecpayment is rejected for WALLETTRANSFER
                                // and WALLETESSAY.
                                if(PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType3)||PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType3)){
                                    this.addErrorMessage(dataEntity, ResManager
                                            .loadKDString("付款明细业务类型为数币存现/数币转账时，付款账号需为数币账户，请修改后再次提交。",
                                                    "PayApplySubmitValidator_13", "fi-cas-opplugin", new Object[0]));
                                    break;
                                }
                            }else if(EmptyUtil.isNoEmpty(payerAcctBank) && payerAcctBank.getBoolean("iselecpayment")){
                                // An account with iselecpayment is rejected for WALLETUP.
                                if( PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType3)){
                                    this.addErrorMessage(dataEntity, ResManager
                                            .loadKDString("付款明细业务类型为数币充值时，付款账号不能数币账户，请修改后再次提交。",
                                                    "PayApplySubmitValidator_14", "fi-cas-opplugin", new Object[0]));
                                    break;
                                }
                            }
                        }

                        //付款明细结算方式.类别为数币钱包时，付款币种需为人民币
                        DynamicObject payCurrency=entry.getDynamicObject("entry_paycurrency");
                        // An empty payment currency passes; a filled one must have number CNY.
                        if(EmptyUtil.isNoEmpty(payCurrency)){
                            String payCurrencyCode = payCurrency.getString("number");
                            if(!"CNY".equals(payCurrencyCode)){
                                this.addErrorMessage(dataEntity, ResManager
                                        .loadKDString("付款明细结算方式.类别为数币钱包时，付款币种需为人民币，请修改后再次提交。",
                                                "PayApplySubmitValidator_15", "fi-cas-opplugin", new Object[0]));
                                break;
                            }
                        }


                    }
                } else {

                    // Without DCEP, each payment-info row is paired by position with an
                    // application detail. Application details beyond the payment-info count are
                    // never visited.
                    for (DynamicObject entry : payInfoEntry) {
                        // The position comes from indexOf and is used only to fetch the matching
                        // application detail.
                        int index = payInfoEntry.indexOf(entry);
                        DynamicObject settleType = entry.getDynamicObject("entry_settlementtype");
                        // A missing settlement type becomes an empty string, so it can never match
                        // the DCEP value.
                        String settleTypeString = EmptyUtil.isNoEmpty(settleType) ? settleType.getString("settlementtype") : "";
                        DynamicObject payerAcctBank=entry.getDynamicObject("entry_payeraccbank");
                        // When there are more payment-info rows than application details, the
                        // extra rows get a null payee account and business type. Those rows then
                        // face only the checks on their own fields.
                        DynamicObject payeeAcctBank= index>=payEntry.size()?null:payEntry.get(index).getDynamicObject("e_payeeaccbank");
                        String businessType=index>=payEntry.size()?null:payEntry.get(index).getString("e_businesstype");

                        // Outside the wallet case both business types must be empty. A value on
                        // either side of the pair is reported, and the loop ends.
                        if(EmptyUtil.isNoEmpty(entry.getString("entry_businesstype"))||EmptyUtil.isNoEmpty(businessType)){
                            this.addErrorMessage(dataEntity, ResManager
                                    .loadKDString("申请结算方式.类别非数币钱包时，申请明细/付款明细业务类型需为空，请修改后再次提交。",
                                            "PayApplySubmitValidator_16", "fi-cas-opplugin", new Object[0]));
                            break;
                        }
                        // A payment-info row may not use the DCEP category when the application
                        // details do not.
                        if(SettleMentTypeEnum.DCEP.getValue().equals(settleTypeString)){
                            this.addErrorMessage(dataEntity, ResManager
                                    .loadKDString("申请结算方式.类别非数币钱包时，付款明细结算方式.类别不能为数币钱包，请修改后再次提交。",
                                            "PayApplySubmitValidator_19", "fi-cas-opplugin", new Object[0]));
                            break;
                        }
                        // A payer account with iselecpayment set is rejected, since the business
                        // type is empty here.
                        if(EmptyUtil.isNoEmpty(payerAcctBank)){
                            if(payerAcctBank.getBoolean("iselecpayment")){
                                this.addErrorMessage(dataEntity, ResManager
                                        .loadKDString("付款明细业务类型为空时，付款账号不能数币账户，请修改后再次提交。",
                                                "PayApplySubmitValidator_20", "fi-cas-opplugin", new Object[0]));
                                break;
                            }
                        }
                        // The same rule applies to the paired application detail's payee account.
                        if(EmptyUtil.isNoEmpty(payeeAcctBank)){
                            if(payeeAcctBank.getBoolean("iselecpayment")){
                                this.addErrorMessage(dataEntity, ResManager
                                        .loadKDString("申请明细业务类型为空时，收款账号不能数币账户，请修改后再次提交。",
                                                "PayApplySubmitValidator_21", "fi-cas-opplugin", new Object[0]));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
