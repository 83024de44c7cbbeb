/*
 * Checks each receipt entity that has a receiving account bank, to make sure its wallet accounts
 * fit the settlement type. Under a Dcep settlement with the wallet transfer business type, the
 * receiving account must be a wallet account. So must the payer account looked up by number, when
 * the payer is internal. Under any other settlement type, neither account may be a wallet account.
 * Errors do not stop the loop, so one entity can collect two messages.
 */
package kd.fi.cas.validator.rec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

public class ReceivingDcepSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject info = data.getDataEntity();
            DynamicObject settleType = info.getDynamicObject("settletype");
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
            if (isDcep) {
                String businessType = info.getString("businesstype");
                DynamicObject recAccBank =info.getDynamicObject("accountbank");
                if(EmptyUtil.isNoEmpty(recAccBank)){
                    // 收款方账户验证，获取设置中的属性--是否钱包
                    boolean isElecPaymentRec = recAccBank.getBoolean("iselecpayment");
                    // Under a Dcep settlement type only wallet transfers are checked, and other
                    // business types pass with no message.
                    if (PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                        // 钱包转账；收款方和付款方账户均为钱包账号
                        if (!isElecPaymentRec) {
                            // No return follows, so the payer check still runs and may add the
                            // same message a second time.
                            this.addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户必须均为数币钱包账户。",
                                    "PaymentDcepSubmitValidator_2", "fi-cas-opplugin"));
                        }
                        // 付款方账户为内部单位时的处理
                        String payerType = info.getString("payertype");
                        // Payer types other than company, supplier and customer skip the payer
                        // account check entirely.
                        if (AsstActTypeEnum.COMPANY.getValue().equals(payerType)
                                || AsstActTypeEnum.SUPPLIER.getValue().equals(payerType)
                                || AsstActTypeEnum.CUSTOMER.getValue().equals(payerType)) {
                            String payerAcctbankNum = info.getString("payeracctbanknum");
                            boolean checkInternalOrg = true;
                            // A company payer is always checked. A supplier or customer payer is
                            // checked only if an internal organization is found for it against the
                            // bill's org.
                            if (!AsstActTypeEnum.COMPANY.getValue().equals(payerType)) {
                                //如果不是公司，根据付款人加载往来单位资料，获取内部组织，有内部组织才校验付款账户
                                long payerId = info.getLong("payer");
                                // Loads the payer by id from cache, using payertype as the entity
                                // name and fetching only the name field.
                                DynamicObject payeeObj = BusinessDataServiceHelper.loadSingleFromCache(payerId
                                        , payerType, "name");
                                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(info.getDynamicObject("org"), payeeObj);
                                checkInternalOrg = EmptyUtil.isNoEmpty(internalOrg);
                            }
                            DynamicObject payAccBank = AccountBankHelper.getAccountByNumber(payerAcctbankNum);
                            // The payer account is checked only when an account bank is found for
                            // payeracctbanknum, so an unknown number adds no error.
                            if (checkInternalOrg && EmptyUtil.isNoEmpty(payAccBank) && !payAccBank.getBoolean("iselecpayment")) {
                                this.addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户必须均为数币钱包账户。",
                                        "PaymentDcepSubmitValidator_2", "fi-cas-opplugin"));
                            }
                        }
                    }
                }
            } else {
                // Outside Dcep, the payer account is checked only when a receiving account bank is
                // present, so a bill without one passes both checks.
                DynamicObject recAccBank =info.getDynamicObject("accountbank");
                if(EmptyUtil.isNoEmpty(recAccBank)){
                    // 收款方账户验证，获取设置中的属性--是否钱包
                    boolean isElecPaymentRec = recAccBank.getBoolean("iselecpayment");
                    if (isElecPaymentRec) {
                        // 结算方式非数币钱包，  收款账户不允许是钱包账户
                        this.addErrorMessage(data, ResManager.loadKDString("结算方式非数币钱包，收款账户不允许是钱包账户。",
                                "PaymentDcepSubmitValidator_7", "fi-cas-opplugin"));
                    }
                    // 付款方账户验证
                    String payerAcctbankNum = info.getString("payeracctbanknum");
                    DynamicObject payAccBank = AccountBankHelper.getAccountByNumber(payerAcctbankNum);
                    // This check and the receiving-account check above can both fire, adding one
                    // error for each account.
                    if (EmptyUtil.isNoEmpty(payAccBank) && payAccBank.getBoolean("iselecpayment")) {
                        // 结算方式非数币钱包， 付款账户不允许是钱包账户
                        this.addErrorMessage(data, ResManager.loadKDString("结算方式非数币钱包，付款账户不允许是钱包账户。",
                                "PaymentDcepSubmitValidator_6", "fi-cas-opplugin"));
                    }
                }
            }
        }
    }
}
