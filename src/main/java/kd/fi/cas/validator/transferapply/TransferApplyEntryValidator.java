/*
 * Checks the detail rows of each transfer-apply document and records every problem as an error
 * message on that document instead of throwing. preparePropertys asks the framework to load the
 * row fields the checks read. validate then walks every row of every document. For each row it
 * checks the payee bank when cross-payment is set, requires at least one account, and checks
 * account status. It then checks that the two accounts differ, that the paying org may use the
 * payer account, and the payment-channel rules. Several checks end the row early with continue, so
 * later checks run only for rows that pass them.
 */
package kd.fi.cas.validator.transferapply;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 调拨申请单分录校验
 */
public class TransferApplyEntryValidator extends AbstractValidator {

    private static final String SYSTEM_TYPE = "fi-cas-opplugin";

    @Override
    public Set<String> preparePropertys() {
        // The keys are added to the base selector set so the framework loads these entry fields
        // before validate runs.
        Set<String> selectors = super.preparePropertys();
        selectors.add("cas_transferapply_entry.e_payeraccbank");
        selectors.add("cas_transferapply_entry.e_paymentchannel");
        selectors.add("cas_transferapply_entry.e_payeeaccbankid");
        selectors.add("cas_transferapply_entry.e_payeeaccbank");
        selectors.add("cas_transferapply_entry.e_payorg");
        selectors.add("cas_transferapply_entry.e_payee");
        selectors.add("cas_transferapply_entry.e_usage");
        selectors.add("cas_transferapply_entry.e_paymentchannel");
        selectors.add("cas_transferapply_entry.e_settlementtype");
        return selectors;
    }

    @Override
    public void validate() {


        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection payEntries = dynamicObject.getDynamicObjectCollection("cas_transferapply_entry");
            // A document with no rows gets a single message, and its row checks are skipped.
            if (payEntries.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("调拨明细分录不能为空。", "TransferApplyEntryValidator_5", SYSTEM_TYPE));
                continue;
            }
            boolean isCrossPay = dynamicObject.getBoolean("iscrosspay");
            for (DynamicObject payEntry : payEntries) {
                DynamicObject payerAcc = payEntry.getDynamicObject("e_payeraccbank");
                DynamicObject payeeAcc = (DynamicObject) payEntry.get("e_payeeaccbank");
                // This check comes before the account checks, so it is still reported when the row
                // is skipped further down.
                if (isCrossPay && StringUtils.isBlank(payEntry.getString("e_payeebankname"))) {
                    // 勾选了 iscrosspay 时，收款银行必填
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("收款银行不能为空。", "TransferApplyEntryValidator_8", SYSTEM_TYPE));
                }

                // A row with neither account can't be checked further, so it moves on to the next
                // row.
                if (payerAcc == null && payeeAcc == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账号和收款账号不能同时为空。", "TransferApplyEntryValidator_6", SYSTEM_TYPE));
                    continue;
                }

                // When only the payee account is given, every later check is skipped, including
                // the payee's status check.
                if (payerAcc == null) {
                    continue;
                }
                // The payer account is non-null here, and the payee account may still be null.
                validateAccountStatus(dataEntity, payerAcc, payeeAcc);
                Long payAccId = payerAcc.getLong("id");
                // The accounts are compared by their number field, not by id.
                if (payeeAcc != null && Objects.equals(payeeAcc.getString("number"), payerAcc.getString("number")) ) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("同名转账不支持同一银行账号之间的转账。", "TransferApplyEntryValidator_2", SYSTEM_TYPE));
                }

                // 根据付款帐号查询付款帐号对应帐户使用权
                Long payOrg = null;
                String payOrgName = "";
				// If the row has no paying org, payOrg stays null, and the usage-right check below
				// is skipped.
				if(payEntry.get("e_payorg")!=null) {
			    	payOrg = ((DynamicObject)payEntry.get("e_payorg")).getLong("id");
			    	payOrgName = ((DynamicObject)payEntry.get("e_payorg")).getString("name");
		    	}
                // The permission lookup runs only when both the org id and the payer account id
                // are known.
                if (payOrg != null && payAccId != null && !AccountBankHelper.canUseAccount(payOrg, payAccId)) {
                    // 付款组织无对应付款帐户使用权限
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款组织“%s”无对应付款账户使用权限。",
                            "TransferApplyEntryValidator_4", SYSTEM_TYPE), payOrgName));
                }

                String paymentChannel = (String) payEntry.get("e_paymentchannel");
                // A blank channel ends the row here, since every remaining check depends on the
                // channel value.
                if (StringUtils.isBlank(paymentChannel)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道不能为空。", "AccountBankValidator_7", SYSTEM_TYPE));
                    continue;
                }
                // The note field is required only for this one channel value.
                if ("bei".equals(paymentChannel) && EmptyUtil.isEmpty(payEntry.get("e_usage"))) {
                    // 支付渠道为银企互联时，转账附言必录
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道为银企互联时，转账附言必录。", "TransferApplyEntryValidator_3", SYSTEM_TYPE));
                }

                // Each channel needs its own capability flag on the payer account: isopenbank
                // here, and issetbankinterface in the next check.
                if (PaymentChannelEnum.ONLINEBANK.getValue().equals(paymentChannel) && !payerAcc.getBoolean("isopenbank")) {
                    // 付款账户未开通网上银行。
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户未开通网上银行。", "TransferApplyEntryValidator_0", SYSTEM_TYPE));
                }
                if (PaymentChannelEnum.BEI.getValue().equals(paymentChannel) && !payerAcc.getBoolean("issetbankinterface")) {
                    // 付款账户未开通银企接口。
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户未开通银企接口。", "TransferApplyEntryValidator_1", SYSTEM_TYPE));
                }

                // The settlement type may narrow the allowed channels. Without a settlement type,
                // or with an empty range, any channel passes.
                DynamicObject settlementType = payEntry.getDynamicObject("e_settlementtype");
                if (settlementType != null) {
                    String paymentChannelRange = settlementType.getString("paymentchannel");
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(paymentChannelRange)) {
                        // The range is a comma-separated list, and empty pieces are dropped. For
                        // example, ",x,,y" becomes {x, y}, so channel "x" passes and "z" fails.
                        Set<String> paymentChannels = Arrays.stream(paymentChannelRange.split(",")).filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty)
                                .collect(Collectors.toSet());
                        if (!paymentChannels.contains(paymentChannel)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道必须是结算方式限定范围内。", "TransferApplyEntryValidator_7", SYSTEM_TYPE));
                        }
                    }
                }
            }
        }
    }

    /**
     * For the payer, a closed or frozen status is an error. For the payee, only a closed status
     * is. The else-if means the payer gets at most one status message. Null accounts are skipped
     * through EmptyUtil.isEmpty.
     */
    private void validateAccountStatus(ExtendedDataEntity dataEntity, DynamicObject payerAcc, DynamicObject payeeAcc) {
        // 付款账号已销户或已冻结、收款账号已销户时无法操作
        if (!EmptyUtil.isEmpty(payerAcc)) {
            String payerAcctStatus = payerAcc.getString("acctstatus");
            String payerAccountNumber = payerAcc.getString("bankaccountnumber");
            if (BankAcctStatusEnum.CLOSED.getValue().equals(payerAcctStatus)) {
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("付款账号（%1s）账户状态为已销户，无法操作。", "AccountBankValidator_0", SYSTEM_TYPE),
                        payerAccountNumber));
            } else if (BankAcctStatusEnum.FREEZE.getValue().equals(payerAcctStatus)) {
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("付款账号（%1s）账户状态为冻结，无法操作。", "AccountBankValidator_1", SYSTEM_TYPE),
                        payerAccountNumber));
            }
        }

        if (!EmptyUtil.isEmpty(payeeAcc)) {
            String payeeAcctStatus = payeeAcc.getString("acctstatus");
            String payeeAccountNumber = payeeAcc.getString("bankaccountnumber");
            if (BankAcctStatusEnum.CLOSED.getValue().equals(payeeAcctStatus)) {
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("收款账号（%1s）账户状态为已销户，无法操作。", "AccountBankValidator_2", SYSTEM_TYPE),
                        payeeAccountNumber));
            }
        }
    }
}
