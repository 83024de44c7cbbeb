/*
 * Checks every row of a transfer application's cas_transferapply_entry entry before audit, for
 * usable bank accounts and a permitted payment channel. preparePropertys adds the entry fields
 * these checks read, so they are loaded with the entity. validate then passes each row's payer
 * account, payee account, channel and settlement type to the two helper checks. Errors are added
 * per row, so one entity can collect several messages and checking does not stop at the first.
 */
package kd.fi.cas.validator.transferapply;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class TransferApplyAuditValidator extends AbstractValidator {

    private static final String SYSTEM_TYPE = "fi-cas-opplugin";

    @Override
    public Set<String> preparePropertys() {
        // Extends the inherited field list rather than replacing it, so the fields the base
        // validator needs stay loaded.
        Set<String> selectors = super.preparePropertys();
        selectors.add("cas_transferapply_entry.e_payeraccbank");
        selectors.add("cas_transferapply_entry.e_payeeaccbank");
        selectors.add("cas_transferapply_entry.e_paymentchannel");
        selectors.add("cas_transferapply_entry.e_settlementtype");
        return selectors;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection payEntries = dynamicObject.getDynamicObjectCollection("cas_transferapply_entry");
            for (DynamicObject payEntry : payEntries) {
                DynamicObject payerAcc = payEntry.getDynamicObject("e_payeraccbank");
                DynamicObject payeeAcc = payEntry.getDynamicObject("e_payeeaccbank");
                String paymentChannel = payEntry.getString("e_paymentchannel");
                DynamicObject settlementType = payEntry.getDynamicObject("e_settlementtype");
                // Both checks run for every row; neither returns a result, and each only adds
                // errors to the entity.
                validateAccountStatus(dataEntity, payerAcc, payeeAcc);
                validatePaymentChannel(dataEntity, payerAcc, settlementType, paymentChannel);
            }
        }
    }
    /**
     * For the payer account, a closed or frozen status fails and an empty payer passes this check.
     * For the payee account, only a closed status fails, but an empty payee is itself an error.
     */
    private void validateAccountStatus(ExtendedDataEntity dataEntity, DynamicObject payerAcc, DynamicObject payeeAcc) {
        if (!EmptyUtil.isEmpty(payerAcc)) {
            String payerAcctStatus = payerAcc.getString("acctstatus");
            String payerAccountNumber = payerAcc.getString("bankaccountnumber");
            if (BankAcctStatusEnum.CLOSED.getValue().equals(payerAcctStatus)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款账号（%1s）账户状态为已销户，无法操作。", "AccountBankValidator_0", SYSTEM_TYPE), payerAccountNumber));
            } else if (BankAcctStatusEnum.FREEZE.getValue().equals(payerAcctStatus)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款账号（%1s）账户状态为冻结，无法操作。", "AccountBankValidator_1", SYSTEM_TYPE), payerAccountNumber));
            }
        }
        if (!EmptyUtil.isEmpty(payeeAcc)) {
            String payeeAcctStatus = payeeAcc.getString("acctstatus");
            String payeeAccountNumber = payeeAcc.getString("bankaccountnumber");
            if (BankAcctStatusEnum.CLOSED.getValue().equals(payeeAcctStatus)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款账号（%1s）账户状态为已销户，无法操作。", "AccountBankValidator_2", SYSTEM_TYPE), payeeAccountNumber));
            }
        } else {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("收款账号不能为空。", "AccountBankValidator_4", SYSTEM_TYPE));
        }
    }
    /**
     * Runs only when a channel is set and a payer account exists. The online-bank and
     * bank-enterprise channels each require the matching flag on the payer account.
     */
    public void validatePaymentChannel(ExtendedDataEntity dataEntity, DynamicObject payerAccBank, DynamicObject settlementType, String paymentChannel) {
        if (!StringUtils.isBlank(paymentChannel) && payerAccBank != null) {
            if (PaymentChannelEnum.ONLINEBANK.getValue().equals(paymentChannel) && !payerAccBank.getBoolean("isopenbank")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户未开通网上银行。", "AccountBankValidator_5", SYSTEM_TYPE));
            }

            if (PaymentChannelEnum.BEI.getValue().equals(paymentChannel) && !payerAccBank.getBoolean("issetbankinterface")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户未开通银企接口。", "AccountBankValidator_6", SYSTEM_TYPE));
            }
            if (settlementType != null) {
                String paymentChannelRange = settlementType.getString("paymentchannel");
                if (StringUtils.isNotEmpty(paymentChannelRange)) {
                    // Builds the set of channels allowed by the settlement type from its
                    // comma-separated list, dropping empty pieces, e.g. "1,,3" gives {1,3}. An
                    // empty list means no restriction. Matching is exact with no trimming, so " 3"
                    // would not match "3".
                    Set<String> paymentChannels = Arrays.stream(paymentChannelRange.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
                    if(!paymentChannels.contains(paymentChannel)){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道必须是结算方式限定范围内。", "TransferApplyEntryValidator_7", SYSTEM_TYPE));
                    }
                }
            }

        }
    }

}
