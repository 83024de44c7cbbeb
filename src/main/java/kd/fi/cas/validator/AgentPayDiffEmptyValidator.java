/*
 * Checks the required fields of an agent pay bill on save or submit. A bill without an org throws
 * and stops the whole batch. When isdiffcur is on, the two currencies must differ and agreedrate
 * must be nonzero. It then reports each missing currency, rate or amount under a localized label
 * chosen by isdiffcur, and requires crosstrantype on cross-border bills.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.helper.CasHelper;

/**
 * @description: 代发单-必录字段校验器
 */
public class AgentPayDiffEmptyValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Unboxed later without a null check, so the field must yield a value.
            Boolean isdiffcur = info.getBoolean("isdiffcur");
            DynamicObject org = info.getDynamicObject("org");
            // This throws instead of adding a per-bill error, so one bill without an org aborts
            // validation for every bill in the batch.
            if (CasHelper.isEmpty(org)) {
                throw new KDBizException(ResManager.loadKDString("请填写付款人。", "ReceivingBillSaveValidator_8", "fi-cas-opplugin", new Object[0]));
            }

            if (isdiffcur) {
                DynamicObject currency = info.getDynamicObject("currency");
                DynamicObject recCurrency = info.getDynamicObject("dpcurrency");
                // If either currency is null the else branch runs, so agreedrate is still checked.
                if (currency != null && recCurrency != null
                        && ((Long) currency.getPkValue()).longValue() == ((Long) recCurrency.getPkValue()).longValue()) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("收付款币种一致，请选择非异币种付款。", "AgentPayDiffEmptyValidator_3", "fi-cas-opplugin", new Object[0]));
                } else {
                    BigDecimal agreedRate = info.getBigDecimal("agreedrate");
                    // agreedrate is compared without a null check, unlike the fields below.
                    if(agreedRate.compareTo(new BigDecimal(0)) == 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写兑换汇率。", "AgentPayDiffEmptyValidator_4", "fi-cas-opplugin", new Object[0]));
                    }
                }
            }

            // 根据isdiffcur的开关值，拆分应该显示到页面的必填字段
            String fnLoadKDString = "";
            // The label list is split on ASCII commas and read by position. The six-label list is
            // used only when isdiffcur is on, which is also the only case where indexes 3 to 5 are
            // read. Any translation must keep the same count and order of comma-separated labels,
            // or the wrong label is shown or the index runs past the array.
            if (isdiffcur) {
                fnLoadKDString = ResManager.loadKDString("收款币种,收款汇率,收款金额,付款币种,付款汇率,实付金额", "AgentPayDiffEmptyValidator_0", "fi-cas-opplugin", new Object[0]);
            } else {
                fnLoadKDString = ResManager.loadKDString("付款币种,付款汇率,付款金额", "AgentPayDiffEmptyValidator_1", "fi-cas-opplugin", new Object[0]);
            }
            String[] fieldNames = fnLoadKDString.split(",");
            DynamicObject currency = info.getDynamicObject("currency");
            if (currency == null) {
                // The first label is "payment currency" in the three-label list but "receipt
                // currency" in the six-label list, although both read the currency field.
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "AgentPayDiffEmptyValidator_2", "fi-cas-opplugin", new Object[0]), fieldNames[0]));
            }
            BigDecimal exchangerate = info.getBigDecimal("exchangerate");
            // A rate that is null and a rate equal to zero are both treated as missing; compareTo
            // ignores scale, so 0.00 counts as zero too.
            if (exchangerate == null || exchangerate.compareTo(new BigDecimal(0)) == 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "AgentPayDiffEmptyValidator_2", "fi-cas-opplugin", new Object[0]), fieldNames[1]));
            }
            BigDecimal actpayamt = info.getBigDecimal("payamount");
            if (actpayamt == null || actpayamt.compareTo(new BigDecimal(0)) == 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "AgentPayDiffEmptyValidator_2", "fi-cas-opplugin", new Object[0]), fieldNames[2]));
            }
            // These three fields are required only for different-currency payment and fill labels
            // 3 to 5.
            if (isdiffcur) {
                DynamicObject dpCurrency = info.getDynamicObject("dpcurrency");
                if (dpCurrency == null) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "AgentPayDiffEmptyValidator_2", "fi-cas-opplugin", new Object[0]), fieldNames[3]));
                }
                BigDecimal dpexchangerate = info.getBigDecimal("dpexchangerate");
                if (dpexchangerate == null || dpexchangerate.compareTo(new BigDecimal(0)) == 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "AgentPayDiffEmptyValidator_2", "fi-cas-opplugin", new Object[0]), fieldNames[4]));
                }
                BigDecimal dpamt = info.getBigDecimal("dpamt");
                if (dpamt == null || dpamt.compareTo(new BigDecimal(0)) == 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "AgentPayDiffEmptyValidator_2", "fi-cas-opplugin", new Object[0]), fieldNames[5]));
                }
            }
            Boolean isCrossPay = info.getBoolean("iscrosspay");
            // Cross-border bills must carry a transaction type; this check does not depend on
            // isdiffcur.
            if (isCrossPay) {
                DynamicObject crossTranType = info.getDynamicObject("crosstrantype");
                if (crossTranType == null) {
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("跨境支付时，交易类型必填。", "AgentPayDiffEmptyValidator_5", "fi-cas-opplugin", new Object[0]));
                }
            }
        }
    }

}
