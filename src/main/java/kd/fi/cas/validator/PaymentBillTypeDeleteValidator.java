/*
 * Blocks deleting a payment bill type that payment bills still use.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 付款单类型，删除校验器
 */
@Deprecated
public class PaymentBillTypeDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] data = dataEntities;
        for (int i = 0; i < data.length; i++) {
            DynamicObject d = data[i].getDataEntity();
            // Bills are matched only on their paymenttype equal to this type's id, and an empty
            // field list is passed because only whether any exist matters.
            DynamicObject[] payBill = BusinessDataServiceHelper.load("cas_paybill", "", new QFilter[]{new QFilter("paymenttype", "=", d.getLong("id"))});
            if (payBill != null && payBill.length > 0) {
				//【付款单类型】为数据使用中的数据，无法删除
				String msg = ResManager.loadKDString("付款单已引用，不可删除。", "PaymentBillTypeDeleteValidator_0", "fi-cas-opplugin", new Object[0]);
				// Each referenced type gets an error-level message, which blocks its deletion.
				this.addMessage(data[i], msg, ErrorLevel.Error);
			}
        }

    }
}
