/*
 * Checks the required payee, currency, exchange-rate and amount fields of each payment bill,
 * adding one error per missing field. The error text names the field by taking a label from a
 * localized comma-separated list. That list has six labels when `isdiffcur` is set and three
 * otherwise.
 */
package kd.fi.cas.validator.paymentbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.AsstActTypeEnum;

/**
 * @Description: 付款单收款人、币种、汇率及金额必填校验器
 */
public class PaymentDiffPayEmptyValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(PaymentDiffPayEmptyValidator.class);

    @Override
    public void validate() {
        logger.info("PaymentDiffPayEmptyValidator validate start");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // 收款对象必填
            if(!AsstActTypeEnum.OTHER.getValue().equals(info.getString("payeetype")) && info.get("payee") == null){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款人。","PaymentDiffPayEmptyValidator_3","fi-cas-opplugin", new Object[0]));
            }
            boolean isdiffcur = info.getBoolean("isdiffcur");
            String fieldNameText = "";
            if(isdiffcur){
                fieldNameText = ResManager.loadKDString("收款币种,收款汇率,收款金额,付款币种,付款汇率,付款金额","PaymentDiffPayEmptyValidator_0","fi-cas-opplugin", new Object[0]);
            } else {
                fieldNameText = ResManager.loadKDString("付款币种,付款汇率,付款金额","PaymentDiffPayEmptyValidator_1","fi-cas-opplugin", new Object[0]);
            }
            // Label positions 0 and 1 are used in both cases. They name `currency` and
            // `exchangerate`, taken from the receipt labels when `isdiffcur` is set and from the
            // payment labels otherwise. Positions 3 to 5 are read only in the six-label case.
            String[] fieldNames = fieldNameText.split(",");
            //收款币种
            DynamicObject currency = info.getDynamicObject("currency");
            if(currency == null){
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "PaymentDiffPayEmptyValidator_2","fi-cas-opplugin", new Object[0]), fieldNames[0]));
            }
            //收款汇率
            BigDecimal exchangerate = info.getBigDecimal("exchangerate");
            // A zero rate counts as missing, the same as null; `compareTo` ignores scale, so 0.00
            // also fails.
            if(exchangerate == null || exchangerate.compareTo(new BigDecimal(0) )== 0){
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "PaymentDiffPayEmptyValidator_2","fi-cas-opplugin", new Object[0]), fieldNames[1]));
            }
            // Only cross-currency bills require `dpcurrency`, `dpexchangerate` and `dpamt`,
            // labelled from positions 3, 4 and 5.
            if(isdiffcur){
                //付款币种
                DynamicObject dpCurrency = info.getDynamicObject("dpcurrency");
                if(dpCurrency == null){
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "PaymentDiffPayEmptyValidator_2","fi-cas-opplugin", new Object[0]), fieldNames[3]));
                }
                //付款汇率
                BigDecimal dpexchangerate = info.getBigDecimal("dpexchangerate");
                if(dpexchangerate == null || dpexchangerate.compareTo(new BigDecimal(0) ) == 0){
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "PaymentDiffPayEmptyValidator_2","fi-cas-opplugin", new Object[0]), fieldNames[4]));
                }
                //付款金额
                BigDecimal dpamt = info.getBigDecimal("dpamt");
                // As with the rates, zero is treated as not filled in.
                if(dpamt == null || dpamt.compareTo(new BigDecimal(0) ) == 0){
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "PaymentDiffPayEmptyValidator_2","fi-cas-opplugin", new Object[0]), fieldNames[5]));
                }
            }
        }
        logger.info("PaymentDiffPayEmptyValidator validate end");
    }

}
