/*
 * Checks a payment type record on save with two independent rules, each able to add its own
 * message. First, the six fund-movement business types may not take part in payable settlement.
 * Second, a record marked as default is rejected if another stored cas_paymentbilltype record with
 * the same business type is already the default.
 */
package kd.fi.cas.validator.paymentbilltype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.PayBizTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class PaymentBillTypeSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject objType = dataEntity.getDataEntity();
            String bizType = objType.getString("biztype");
            boolean aDefault = objType.getBoolean("default");
            //业务类型：资金上划/资金下拨/同名转账/现金存取/跨主体调拨/数币存取
            boolean flag = StringUtils.equalsAny(bizType,
                    PayBizTypeEnum.FUND_TRANSDOWN.getValue(),
                    PayBizTypeEnum.FUND_TRANSUP.getValue(),
                    PayBizTypeEnum.SYNONYM_PAYMENT.getValue(),
                    PayBizTypeEnum.CASH_DEPOSIT.getValue(),
                    PayBizTypeEnum.SPANMAINPART.getValue(),
                    PayBizTypeEnum.E_CNY.getValue());
            //参与应付结算
            boolean isPartPayment = objType.getBoolean("ispartpayment");
            // An error is raised only when both hold: a fund-movement type that also has payable
            // settlement switched on.
            if (flag && isPartPayment) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("业务类型为资金上划/资金下拨/同名转账/现金存取/跨主体调拨/数币存取，请关闭参与应付结算。", "PaymentBillTypeSaveValidator_1", "fi-cas-opplugin"));
            }
            if (aDefault) {
                // Excluding the record's own primary key lets an existing default be saved again
                // without matching itself. The stored flag is compared with "1".
                QFilter qFilter = new QFilter("biztype", "=", bizType).and("id", "!=", objType.getPkValue()).and("default", "=", "1");
                boolean exists = QueryServiceHelper.exists("cas_paymentbilltype", new QFilter[]{qFilter});
                if (exists) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("每个业务类型仅可设置一个默认付款类型，检测到当前" +
                            "业务类型已经设置过默认付款类型。", "PaymentBillTypeSaveValidator_2", "fi-cas-opplugin"));
                }
            }
        }
    }
}
