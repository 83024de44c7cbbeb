/*
 * Runs save-time checks on the cross-currency and cross-border fields of each payment bill. Each
 * failed rule adds an error and checking continues, so one bill can collect several errors.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.fi.cas.util.DateUtils;

/**
 * @Description: 付款单保存校验器
 */
public class PaymentCrossTranValidator extends AbstractValidator {
    /**
     * Also matches an empty string; the length-6 check in validate rules that case out.
     */
    private static Pattern pattern = Pattern.compile("[0-9]*");
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            boolean isdiffcur = info.getBoolean("isdiffcur");
            if(isdiffcur){
                DynamicObject currency = info.getDynamicObject("currency");
                DynamicObject recCurrency = info.getDynamicObject("dpcurrency");
                // Compares currency primary keys as longs, so a bill flagged as cross-currency
                // with the same currency on both sides fails. If either currency is null, only the
                // contract number is checked.
                if(currency!= null && recCurrency != null && (long)currency.getPkValue() == (long)recCurrency.getPkValue()){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("收付款币种一致，请选择非异币种付款。","PaymentCrossTranValidator_0","fi-cas-opplugin", new Object[0]));
                } else {
                    String contractno = info.getString("contractno");
                    //兑换合约号必须为六位数字
                    if(StringUtils.hasLength(contractno)
                            &&(contractno.length() != 6 || !isNumeric(contractno))){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("兑换合约号必须为六位数字。","PaymentCrossTranValidator_4","fi-cas-opplugin", new Object[0]));
                    }
                }
            }
            boolean isCrossPay = info.getBoolean("iscrosspay");
            if(isCrossPay){
                DynamicObject crossTranType = info.getDynamicObject("crosstrantype");
                if(crossTranType == null ){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("跨境支付时，交易类型必填。","PaymentCrossTranValidator_5","fi-cas-opplugin", new Object[0]));
                }
                Date expectDate = info.getDate("expectdate");
                if(expectDate != null){
                    //系统仅支持50天内的预约交易
                    Date maxDate = DateUtils.getNextDay(DateUtils.getCurrentDate(), 50);
                    if(expectDate.compareTo(maxDate) > 0){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("系统仅支持50天内的预约交易，期望付款日期不得超出范围。","PaymentCrossTranValidator_3", "fi-cas-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Matches the whole string, so every character must be a digit.
     */
    private boolean isNumeric(String str){
        return pattern.matcher(str).matches();
    }
}
