/*
 * Deprecated delete check for receiving bill types. For each type being deleted, it loads the
 * cas_recbill rows whose receivingtype equals the type's id. If any exist, it adds an Error-level
 * message saying the type is in use.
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
 * 收款单类型 删除操作校验器
 */
@Deprecated
public class ReceivingBillTypeDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] data = this.dataEntities;
        for (int i = 0; i < data.length; i++) {
            DynamicObject d = data[i].getDataEntity();
            QFilter[] qf = new QFilter[]{
                    new QFilter("receivingtype", "=", d.getLong("id"))
            };
            // An empty field list is passed because the result is used only to test whether any
            // referencing bill exists.
            DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", "", qf);
            if (recBills != null && recBills.length > 0) {
                String msg = ResManager.loadKDString("收款单已引用，不可删除。", "ReceivingBillTypeDeleteValidator_0",
                        "fi-cas-opplugin", new Object[0]);
                this.addMessage(data[i], msg, ErrorLevel.Error);
            }
        }
    }

}
