/*
 * Blocks cancelling payment on a payment bill when a receipt bill generated from it has already
 * been received.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 取消付款校验：付款单生成的下游收款单已收款时不能取消付款（取消付款会删除下游收款单）
 */
public class PaymentCancelPayRecValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The filter matches receipt bills whose source is this cas_paybill id and whose
            // status is paid. Downstream receipt bills in any other status do not block the
            // cancel.
            QFilter filter = new QFilter("sourcebilltype", "=", "cas_paybill").and("sourcebillid", "=", dataEntity.getDataEntity().getLong("id"))
                    .and("billstatus", "=", BillStatusEnum.PAY.getValue());
            if (QueryServiceHelper.exists("cas_recbill", new QFilter[]{filter})) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款单生成的收款单已收款，不能取消付款。", "PaymentCancelPayRecValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
