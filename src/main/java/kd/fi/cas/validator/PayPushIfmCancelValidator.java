/*
 * Allows cancelling the push only for payment bills that some receipt bill names as its source
 * bill id.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 付款单撤销推送流单校验：已推送生成收款单的付款单才能撤销
 */
public class PayPushIfmCancelValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            // Only the source bill id is matched, not the source bill type, so any receipt bill
            // carrying this id counts.
            if (!QueryServiceHelper.exists("cas_recbill", new QFilter[]{new QFilter("sourcebillid", "=", id)})) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款单没有推送的流单，不能撤销推送。", "PayPushIfmCancelValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
