/*
 * Refuses to cancel an entrusted payment while the payment bill is scheduled. A bill gets an error
 * when any entry of a psd_schedulebill record refers to it and that record's schedulstatus is
 * anything other than noschedule.
 */
package kd.fi.cas.validator.entrust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PaymentCancelEntrustPayScheValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] payBills = this.getDataEntities();
        for (ExtendedDataEntity payBillEntity : payBills) {
            DynamicObject payBill = payBillEntity.getDataEntity();
            // A bill with no schedule records, or only noschedule ones, passes.
            QFilter qFilter = new QFilter("entrys.e_payid", "=", payBill.getPkValue()).and("schedulstatus", "!=", "noschedule");
            boolean exists = QueryServiceHelper.exists("psd_schedulebill", qFilter.toArray());
            if (exists) {
                String msg = ResManager.loadKDString("排程中不允许取消委托付款。", "PaymentCancelEntrustPayScheValidator_1", "fi-cas-opplugin");
                addErrorMessage(payBillEntity, msg);
            }
        }
    }
}
