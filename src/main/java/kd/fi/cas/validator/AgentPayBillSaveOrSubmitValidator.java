/*
 * Checks agent-pay bills on save or submit. Each failure is recorded with addErrorMessage instead
 * of being thrown, so every problem on a bill is reported together. Before the loop, the supported
 * currencies for every referenced bank and cash account are fetched in two batch queries. For each
 * bill, amounts are decoded first. The list of required properties is then trimmed according to
 * delegation, settle type, a system parameter and encryption. That trimmed list feeds the generic
 * empty check, followed by checks on amounts, rate, currency, payment type, totals and the
 * channel-specific payee fields on each entry row.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.ProceedsTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PaymentQueryHelper;
import kd.fi.cas.util.CheckUtils;

/**
 * description: 代发单保存/提交校验器
 */
public class AgentPayBillSaveOrSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Collecting ids from all bills up front means the currency lookup runs once per account
        // type, not once per bill. Bills without a payer bank account are dropped by the null
        // filter.
        List<Long> payerAccIdList = Arrays.stream(dataEntities)
                .map(o -> o.getDataEntity().getDynamicObject("payeracctbank"))
                .filter(Objects::nonNull)
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());
        List<Long> cashAccIdList = Arrays.stream(dataEntities)
                .map(o -> o.getDataEntity().getDynamicObject("accountcash"))
                .filter(Objects::nonNull)
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());

        // 银行账户--币种列表的映射，最外层的key是银行账户id
        Map<Object, List<Long>> currencyPksMap = AccountBankHelper.getBatchCurrencyPks("bd_accountbanks", payerAccIdList);
        // This map is keyed by cash account id and read below through getPkValue, just like the
        // bank map.
        Map<Object, List<Long>> cashCurrencyPksMap = AccountBankHelper.getBatchCurrencyPks("cas_accountcash", cashAccIdList);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 接口数据进行解密操作
            DynamicObject info = dataEntity.getDataEntity();
            // Decoding runs before any amount check, so the negative-amount and total comparisons
            // below work on decoded values.
            AgentPayBillHelper.decodeAmount(info);
            // Only SAVE status passes. Because the error is added rather than thrown, the
            // remaining checks still run for this bill.
            if (!info.getString("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存状态的单据允许提交。", "AgentPayErrorCode_0", "fi-cas-business"));
            }
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            // An empty entry list does not stop validation. The per-row loops below simply do
            // nothing.
            if (entry.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("分录不能为空。", "AgentPaySubmitImpl_0", "fi-cas-business"));
            }
            // This is the list of property names handed to checkEmpty. Names are removed from it
            // below, so the order matters: every removal must happen before checkEmpty runs.
            List<String> selector = AgentPayServiceHelper.getSelector();
            // 判断资金组织是否代理
            if (info.get("delegorg") != null) {
                DynamicObject org = info.getDynamicObject("org");
                // If delegorg differs from org, or org is missing, the bill is paid through
                // another company. In that case settle type and both accounts must be empty, and
                // both accounts are dropped from the required list. If delegorg equals org, it is
                // cleared so that the own-bill branch below handles the bill.
                if (org == null || !info.getDynamicObject("delegorg").getPkValue().equals(org.getPkValue())) {
                    // 如果填了委托其他公司,结算方式和付款账户都不需要
                    // 委托其他公司入账，付款公司的账号和结算方式没意义了
                    if (info.getDynamicObject("settletype") != null
                            || info.getDynamicObject("payeracctbank") != null
                            || info.getDynamicObject("accountcash") != null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("委托其他公司付款，不需要付款账户及结算方式。", "AgentPaySubmitImpl_7", "fi-cas-business"));
                    }
                    selector.remove("payeracctbank");
                    selector.remove("accountcash");
                } else {
                    // 委托组织与本组织相同时清空委托组织
                    info.set("delegorg", null);
                }
            }
            // This branch covers bills that had no delegorg and bills whose delegorg was just
            // cleared. With a cash settle type the cash account is required and the bank account
            // must be empty. Otherwise it is the reverse.
            if (info.get("delegorg") == null) {
                // 自己的单据,校验银行账户必录
                if (BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                    selector.remove("payeracctbank");
                    CheckUtils.setPropMustInput(info, true, "accountcash");
                    if (!DynamicObjectHelper.isEmpty(info, "payeracctbank")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式类型是现金，银行账户应该为空。", "AgentPaySubmitImpl_1", "fi-cas-business"));
                    }
                } else {
                    selector.remove("accountcash");
                    CheckUtils.setPropMustInput(info, true, "payeracctbank");
                    if (!DynamicObjectHelper.isEmpty(info, "accountcash")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式类型非现金，现金账户应为空。", "AgentPaySubmitImpl_2", "fi-cas-business"));
                    }
                }
            }

            // 是否校验付款银行账户是我公司账户参数
            boolean isCheckOurAcc = PaymentQueryHelper.isCheckOurAccBySysParam(info.getDynamicObject("org"), info.getDynamicObject("settletype"));
            // When the system parameter turns off the own-account check, payeracctbank is left out
            // of the empty check.
            if (!isCheckOurAcc) {
                selector.remove("payeracctbank");
            }
            // For encrypted bills, the entry field e_localamt is excluded from the empty check.
            if (info.getBoolean("isencryption")) {
                selector.remove("e_localamt");
            }
            String checkEmpty = CheckUtils.checkEmpty(info, selector);
            // checkEmpty returns the text for the missing properties. A non-empty result becomes a
            // single error.
            if (checkEmpty.length() > 0) {
                this.addErrorMessage(dataEntity, checkEmpty);
            }
            for (int i = 0; i < entry.size(); i++) {
                BigDecimal amount = entry.get(i).getBigDecimal("e_amount");
                // compareTo above zero means the amount is below zero, so zero itself is allowed.
                // Rows are reported 1-based: i = 0 is shown as row 1.
                if (BigDecimal.ZERO.compareTo(amount) > 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行，金额不能为负数。", "AgentPaySubmitImpl_3", "fi-cas-business"), i + 1));
                }
            }
            // The rate is compared through doubleValue. For example, 0 and -1.5 are both rejected.
            if (info.getBigDecimal("exchangerate").doubleValue() <= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("汇率不能为0或负数。", "AgentPayErrorCode_12", "fi-cas-business"));
            }

            Collection<Long> supportedCurrencies = null;
            DynamicObject accountCash = info.getDynamicObject("accountcash");
            DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
            // A bank account takes precedence over a cash account. If neither is set, or the
            // account has no entry in its map, supportedCurrencies stays null and the currency
            // check is skipped.
            if (payerAcctBank != null) {
                supportedCurrencies = currencyPksMap.get(payerAcctBank.getPkValue());
            } else if (accountCash != null) {
                supportedCurrencies = cashCurrencyPksMap.get(accountCash.getPkValue());
            }
            Long payCurId = info.getLong("currency.id");
            // For a different-currency payment, dpcurrency is checked instead of currency. For
            // example, if currency is id 1 and dpcurrency is id 2, the account must list id 2.
            if (info.getBoolean("isdiffcur")) {
                payCurId = info.getLong("dpcurrency.id");
            }
            if (supportedCurrencies != null && !supportedCurrencies.contains(payCurId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户不支持当前币种，请重新选择。", "AgentPaySubmitImpl_4", "fi-cas-business"));
            }
            // Runs the save service's own validation on the same bill.
            AgentPayBillFactory.getSaveService().validate(info);

            DynamicObject pt = info.getDynamicObject("paymenttype");
            // A missing payment type gives a null biztype, which is reported the same way as an
            // empty one.
            String biztype = Optional.ofNullable(pt).map(value -> value.getString("biztype")).orElse(null);
            if (StringUtils.isEmpty(biztype)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款类型的业务类型为空，请先维护付款类型的业务类型。", "CheckUtils_6", "fi-cas-common"));
            }

            // Encrypted bills compare payamount with e_encryptamount, and other bills compare it
            // with e_amount. checkAmtEqualEAmt returns null when the two agree.
            if (info.getBoolean("isencryption")) {
                String message = CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_encryptamount");
                if (null != message) {
                    this.addErrorMessage(dataEntity, message);
                }
            } else {
                String message = CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_amount");
                if (null != message) {
                    this.addErrorMessage(dataEntity, message);
                }
            }

            // 如果是跨境支付需要录交易类型
            boolean isCrossPay = info.getBoolean("iscrosspay");
            DynamicObject crossTranType = info.getDynamicObject("crosstrantype");
            // A cross-border bill without a transaction type gets this error, and the per-row
            // payee checks are skipped for that bill.
            if (isCrossPay && crossTranType == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("跨境支付时，交易类型必填。", "AgentPaySubmitImpl_14", "fi-cas-business"));
            } else {
                for (int i = 0; i < entry.size(); i++) {
                    // 只有银企互联渠道才校验收款信息
                    if (PaymentChannelEnum.BEI.getValue().equals(info.getString("paymentchannel"))) {
                        // For cross-border bills of transaction type BOCHK05, paymentterm decides
                        // which field is required. ZERO needs the payee account and bank name
                        // unless settlement is cash. ONE needs the FPS number. TWO needs the
                        // mobile number and then the area code. three needs an email. Any other
                        // term needs none of these.
                        if (isCrossPay && crossTranType.getString("number").equals("BOCHK05")) {
                            if (crossTranType.getString("number").equals("BOCHK05")) {
                                String term = entry.get(i).getString("paymentterm");
                                if (ProceedsTypeEnum.ZERO.getValue().equals(term)) {
                                    if (StringUtils.isBlank(entry.get(i).getString("payeeacctbank")) && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行：银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business"), i + 1));
                                    }
                                    if (StringUtils.isBlank(entry.get(i).getString("payeebankname")) && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行，银企互联收款银行不能为空。", "AgentPaySubmitImpl_6", "fi-cas-business"), i + 1));
                                    }
                                } else if (ProceedsTypeEnum.ONE.getValue().equals(term)) {
                                    if (CasHelper.isEmpty(entry.get(i).getString("paymentfps"))) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行：收款人FPS账号不能为空。", "AgentPaySubmitImpl_9", "fi-cas-business"), i + 1));
                                    }
                                } else if (ProceedsTypeEnum.TWO.getValue().equals(term)) {
                                    if (CasHelper.isEmpty(entry.get(i).getString("mobile"))) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行：收款人电话不能为空。", "AgentPaySubmitImpl_11", "fi-cas-business"), i + 1));
                                    } else if (CasHelper.isEmpty(entry.get(i).getString("paymentareacode"))) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行：收款人地区码不能为空。", "AgentPaySubmitImpl_10", "fi-cas-business"), i + 1));
                                    }
                                } else if (ProceedsTypeEnum.three.getValue().equals(term)) {
                                    if (CasHelper.isEmpty(entry.get(i).getString("recemail"))) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行：收款方邮箱不能为空。", "AgentPaySubmitImpl_12", "fi-cas-business"), i + 1));
                                    }
                                }
                                // Whatever the term, turning on inforpayment makes informrecemail
                                // required for that row.
                                if (entry.get(i).getBoolean("inforpayment") && CasHelper.isEmpty(entry.get(i).getString("informrecemail"))) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行：请填写通知收款人邮箱；如不需通知收款人，请关闭通知收款人按钮。", "AgentPaySubmitImpl_13", "fi-cas-business"), i + 1));
                                }
                            }
                        } else {
                            // Every other BEI bill needs the payee account and bank name on each
                            // row, unless the settle type is cash.
                            if (StringUtils.isBlank(entry.get(i).getString("payeeacctbank")) && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行：银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business"), i + 1));
                            }
                            if (StringUtils.isBlank(entry.get(i).getString("payeebankname")) && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行，银企互联收款银行不能为空。", "AgentPaySubmitImpl_6", "fi-cas-business"), i + 1));
                            }
                        }
                    }
                }
            }
        }
    }
}
