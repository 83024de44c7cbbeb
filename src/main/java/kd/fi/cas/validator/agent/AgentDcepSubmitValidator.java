/*
 * Keeps the settlement type and digital-currency wallet accounts consistent on agent pay bills.
 * When settletype is a DCEP type and the business type is wallet transfer, the payer account must
 * have iselecpayment set. Payee accounts, looked up by each entry's account number, must have it
 * too, but only for company, supplier or customer payees. When the settlement type is not DCEP,
 * neither the payer account nor any payee account may have iselecpayment set. If a bill has no
 * payer account, neither branch checks it.
 */
package kd.fi.cas.validator.agent;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 数字货币校验
 */
public class AgentDcepSubmitValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(AgentDcepSubmitValidator.class);

    @Override
    public void validate() {
        logger.info("AgentDcepSubmitValidator validate start");
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            // 结算方式
            DynamicObject settleType = info.getDynamicObject("settletype");
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
            if (isDcep) {
                // 是否数字货币支付
                String businessType = info.getString("businesstype");
                DynamicObject payAccBank = info.getDynamicObject("payeracctbank");
                // A missing payer account skips every DCEP check, including the checks on the
                // payee entries.
                if(EmptyUtil.isNoEmpty(payAccBank)){
                    boolean isElecPaymentPay = payAccBank.getBoolean("iselecpayment");
                    // Other business types under a DCEP settlement type add no message.
                    if(PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                        // The payer error does not stop the loop, so failing payee entries can add
                        // further messages to the same bill.
                        if (!isElecPaymentPay) {
                            addErrorMessage(
                                    data,
                                    ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户必须均为数币钱包账户。",
                                            "PaymentDcepSubmitValidator_2", "fi-cas-opplugin", new Object[0]));
                        }
                        String payeeType = info.getString("payeetype");
                        //检查银行账号与账户类型
                        if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType)
                                || AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)
                                || AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
                            DynamicObjectCollection entryDoc = info.getDynamicObjectCollection("entry");
                            for (DynamicObject entry : entryDoc) {
                                // Company payees are always checked. The flag is lowered only for
                                // suppliers and customers.
                                boolean checkInternalOrg = true;
                                if (!AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
                                    // 代发时，此时收款方放的就是客户/供应商，直接取供应商上内部公司
                                    DynamicObject payeeObj = entry.getDynamicObject("payee");
                                    // 如果有内部组织，则查他的支持付款银行
                                    DynamicObject internalOrg = BaseDataHelper.getInternalOrg(info.getDynamicObject("org"), payeeObj);
                                    // A supplier or customer entry is checked only when
                                    // BaseDataHelper.getInternalOrg finds an internal org for the
                                    // bill's org and that payee.
                                    checkInternalOrg = EmptyUtil.isNoEmpty(internalOrg);
                                }
                                String payeeacctbank = entry.getString("payeeacctbank");
                                // If no account matches the number, recAccBank is empty and the
                                // entry adds no error.
                                DynamicObject recAccBank = AccountBankHelper.getAccountByNumber(payeeacctbank);
                                if(checkInternalOrg) {
                                    if (EmptyUtil.isNoEmpty(recAccBank)) {
                                        if (!recAccBank.getBoolean("iselecpayment")) {
                                            // Each failing entry adds its own message carrying its
                                            // account number. For example, two non-wallet payee
                                            // accounts produce two messages.
                                            addErrorMessage(
                                                    data,
                                                    ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户必须均为数币钱包账户:请检查银行账户：%s是否为数币钱包账户。",
                                                            "AgentDcepSubmitValidator_0", "fi-cas-opplugin", new Object[]{payeeacctbank}));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                DynamicObject payAccBank = info.getDynamicObject("payeracctbank");
                if(EmptyUtil.isNoEmpty(payAccBank)){
                    boolean isElecPaymentPay = payAccBank.getBoolean("iselecpayment");
                    // The payer check and the payee check below are independent, so one bill can
                    // get both errors.
                    if (isElecPaymentPay) {
                        addErrorMessage(
                                data,
                                ResManager.loadKDString("结算方式非数币钱包，付款账户不允许是钱包账户。",
                                        "PaymentDcepSubmitValidator_6", "fi-cas-opplugin", new Object[0]));
                    }
                    DynamicObjectCollection entryDoc = info.getDynamicObjectCollection("entry");
                    // Putting the numbers in a set removes duplicates before a single batch
                    // lookup.
                    Set<String> payeeAcctBanks = entryDoc.stream().map(s-> s.getString("payeeacctbank")).collect(Collectors.toSet());
                    DynamicObject[] recAccBankData = AccountBankHelper.getAccountByNumbers(payeeAcctBanks);
                    if(EmptyUtil.isNoEmpty(recAccBankData)) {
                        // anyMatch makes one wallet payee account enough to fail the bill. The
                        // bill gets one message no matter how many payee accounts are wallets.
                        boolean iselecpayment = Arrays.stream(recAccBankData).anyMatch(s->s.getBoolean("iselecpayment"));
                        if (iselecpayment) {
                            addErrorMessage(
                                    data,
                                    ResManager.loadKDString("结算方式非数币钱包，收款账户不允许是钱包账户。",
                                            "PaymentDcepSubmitValidator_7", "fi-cas-opplugin", new Object[0]));
                        }
                    }
                }
            }
        }
        logger.info("AgentDcepSubmitValidator validate end");
    }
}
