/*
 * Enforces digital-wallet account rules on submit, using each bank account's iselecpayment flag to
 * tell wallet accounts from bank accounts. With wallet settlement, the business type must be set
 * and must be top-up, cash deposit or transfer. Top-up needs a bank payer and a wallet payee, and
 * cash deposit the reverse. Transfer needs a wallet payer and, for company, supplier or customer
 * payees, a wallet account found by the payee bank number. With any other settlement, neither
 * account may be a wallet. Account rules run only when a payer bank account is set, and the payee
 * account is loaded by id through getRecAccountBank.
 */
package kd.fi.cas.validator.pay;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 
 *       数字钱包提交时校验
 *     校验一：
 *   已选择业务类型为数币充值的业务，付款方必须为银行账户，收款方必须为钱包账户。
 *   已选择业务类型为数币存现的业务，付款方必须为钱包账户，收款方必须为银行账户。
 * 
 * 校验二：
 * 数币转账业务，根据收款方账号在账户库中找到对应的账户；
 *         选择钱包付款的，付款方账户和收款方账户都必须是钱包账户；
 *        非钱包业务的，付款方账户、收款方账户都不可以是钱包账户；
 */
public class PaymentDcepSubmitValidator extends AbstractValidator {
	
	private static final Log logger = LogFactory.getLog(PaymentDcepSubmitValidator.class);
	
    
	/**
	 * Adds these fields to the superclass set so that they are loaded with each entity before
	 * validate runs.
	 */
	@Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("billtype");
        preparePropertys.add("payeracctbank");
        preparePropertys.add("payeeacctbank");
        preparePropertys.add("businesstype");

        preparePropertys.add("institutioncode");
        preparePropertys.add("institutionname");
        return preparePropertys;
    }
    
	public void validate() {
		logger.info("PaymentDcepSubmitValidator validate start");

		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject info = data.getDataEntity();
			DynamicObject settleType = info.getDynamicObject("settletype");
			boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
			// Wallet settlement branch; the else branch further down handles every other settle
			// type.
			if (isDcep) {
				String businessType = info.getString("businesstype");
				if (EmptyUtil.isEmpty(businessType)) {//结算方式为数币钱包，业务类型不允许为空。
					this.addErrorMessage(data,
							ResManager.loadKDString("结算方式为数币钱包，业务类型不允许为空。", "PaymentDcepSubmitValidator_4", "fi-cas-opplugin"));
					// With no business type, the account checks are skipped for this document.
					continue;
				}else if (!PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)
						&& !PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)
						&& !PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)){
					// There is no continue here, so the account checks still run, but none of the
					// type-specific branches below match an unknown type.
					this.addErrorMessage(data,
							ResManager.loadKDString("结算方式为数币钱包，业务类型请选择“数币充值”或“数币存现”或“数币转账”。", "PaymentDcepSubmitValidator_5", "fi-cas-opplugin"));
				}

				DynamicObject payAccBank = info.getDynamicObject("payeracctbank");
				// Without a payer bank account, no wallet account rule is checked for this
				// document.
				if (EmptyUtil.isNoEmpty(payAccBank)) {
					boolean isElecPaymentPay = payAccBank.getBoolean("iselecpayment");
					long recAccBankId = info.getLong("payeeacctbank");// 取ID，可能查不到单据
					// Returns null for an empty id as well as for an id with no stored account.
					DynamicObject recAccBank = getRecAccountBank(recAccBankId);
					if (recAccBank != null) {
						boolean isElecPaymentRec = recAccBank.getBoolean("iselecpayment");
						if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
							// Example: a top-up whose payer account has iselecpayment true fails
							// here even when the payee is a wallet.
							if (isElecPaymentPay || !isElecPaymentRec) {
								this.addErrorMessage(data, ResManager.loadKDString(
										"已选择业务类型为数币充值的业务，付款方必须为银行账户，收款方必须为钱包账户。",
										"PaymentDcepSubmitValidator_0", "fi-cas-opplugin"));
							}
						} else if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {
							if (!isElecPaymentPay || isElecPaymentRec) {
								this.addErrorMessage(data, ResManager.loadKDString(
										"已选择业务类型为数币存现的业务，付款方必须为钱包账户，收款方必须为银行账户。",
										"PaymentDcepSubmitValidator_1", "fi-cas-opplugin"));
							}
						}
                    } else {// 收款账户按id查询，数据库中可能查不到，查不到时做如下提示
                        // A payee account that cannot be loaded counts as not being a wallet, so
                        // top-up fails; cash deposit also fails because its payer rule cannot be
                        // confirmed.
                        if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
                            this.addErrorMessage(data, ResManager.loadKDString("已选择业务类型为数币充值的业务，付款方必须为银行账户，收款方必须为钱包账户。", "PaymentDcepSubmitValidator_0", "fi-cas-opplugin"));
                        } else if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {
                            this.addErrorMessage(data, ResManager.loadKDString("已选择业务类型为数币存现的业务，付款方必须为钱包账户，收款方必须为银行账户。", "PaymentDcepSubmitValidator_1", "fi-cas-opplugin"));
                        }
                    }

					// 校验二，数币转账的业务
					if (PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
						// 选择钱包付款的，付款方账户和收款方账户都必须是钱包账户；
						if (!isElecPaymentPay) {
							// Only the payer side is tested here; the payee side depends on the
							// payee type below.
							this.addErrorMessage(data, ResManager.loadKDString(
									"已选择结算方式为数币钱包的业务，收款方账户和付款方账户必须均为数币钱包账户。",
									"PaymentDcepSubmitValidator_2", "fi-cas-opplugin"));
						}
						// 收款方类型
						String payeeType = info.getString("payeetype");
						// Other payee types get no payee-account check for transfers.
						if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType)
								|| AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)
								|| AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
							// 根据收款方账号，在账户库中找到对应的账户
							
							boolean checkInternalOrg = true;// 默认校验收款方账户
							//查找内部单位,为空不校验，不为空校验 
							if (!AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
								//是否做内部单位校验 
								long payeeId = info.getLong("payee");
								// When the payee id is empty, checkInternalOrg stays true and the
								// payee account is still checked.
								if(EmptyUtil.isNoEmpty(payeeId)) {
									// payeeType is used directly as the entity name to load, so
									// the payee is read from the supplier or customer entity that
									// matches.
									DynamicObject payeeObj = BusinessDataServiceHelper.loadSingleFromCache(payeeId,payeeType,"name");
									// 内部单位取组织为付款方内部单位
									DynamicObject internalOrg = BaseDataHelper.getInternalOrg(info.getDynamicObject("org"), payeeObj);
									// A supplier or customer with no internal org matched to the
									// document org is exempt from the payee wallet rule.
									checkInternalOrg= EmptyUtil.isNoEmpty(internalOrg)?true:false;
								}
							}
							
							String payeebanknum = info.getString("payeebanknum");
							// Overwrites the account loaded by id with the one matched by payee
							// bank number, and only that one is judged.
							recAccBank = AccountBankHelper.getAccountByNumber(payeebanknum);
							
							// The error is raised when no account has that number or the matched
							// account is not a wallet.
							if (checkInternalOrg && 
									((EmptyUtil.isNoEmpty(recAccBank) && !recAccBank.getBoolean("iselecpayment")) 
											|| EmptyUtil.isEmpty(recAccBank))) {
								this.addErrorMessage(data, ResManager.loadKDString(
										"已选择结算方式为数币钱包的业务，收款方账户和付款方账户必须均为数币钱包账户。",
										"PaymentDcepSubmitValidator_2", "fi-cas-opplugin"));
							}
						}
					}
				}

			} else {
				// Non-wallet settlement: neither account may be a wallet.
				DynamicObject payAccBank = info.getDynamicObject("payeracctbank");
				if (EmptyUtil.isNoEmpty(payAccBank)) {
					// Reloaded by id so that iselecpayment is read from the account store rather
					// than from the document's reference.
					payAccBank = getRecAccountBank(payAccBank.getLong("id"));// 付款账户按id重新加载
					boolean isElecPaymentPay = payAccBank.getBoolean("iselecpayment");
					if (isElecPaymentPay) {
						this.addErrorMessage(data, ResManager.loadKDString("结算方式非数币钱包，付款账户不允许是钱包账户。",
								"PaymentDcepSubmitValidator_6", "fi-cas-opplugin"));
					}

					long recAccBankId = info.getLong("payeeacctbank");// 取ID，可能查不到单据
					DynamicObject recAccBank = getRecAccountBank(recAccBankId);
					// A payee account that cannot be loaded adds no error in this branch.
					if (recAccBank != null) {// 收款账户可能不存在
						boolean isElecPaymentRec = recAccBank.getBoolean("iselecpayment");
						if (isElecPaymentRec) {
							this.addErrorMessage(data, ResManager.loadKDString("结算方式非数币钱包，收款账户不允许是钱包账户。",
									"PaymentDcepSubmitValidator_7", "fi-cas-opplugin"));
						}
					}					
				}	
			}
		}
		logger.info("PaymentDcepSubmitValidator validate end");
	}

	/**
	 * A zero or empty id returns null without a query.
	 */
	private DynamicObject getRecAccountBank(long recAccBankId) {
		if (EmptyUtil.isNoEmpty(recAccBankId)) {
			return AccountBankHelper.getAccountBankById(recAccBankId);
		}
		return null;
	}
}
