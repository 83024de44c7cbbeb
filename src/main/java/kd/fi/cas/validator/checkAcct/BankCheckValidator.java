/*
 * Requires an org, a bank account and a currency on each automatic bank reconciliation, then
 * requires the org to have finished cashier initialization.
 */
package kd.fi.cas.validator.checkAcct;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 银企自动对账校验：组织、银行账户、币别必填，组织须已结束出纳初始化
 */
public class BankCheckValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            // Missing any of the three gives one combined error, and the initialization check is
            // then skipped.
            if (org == null || data.getDynamicObject("accountbank") == null || data.getDynamicObject("currency") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写组织、银行账户和币别。", "BankCheckValidator_0", "fi-cas-opplugin", new Object[0]));
            } else if (!SystemStatusCtrolHelper.isInitEnable(org.getLong("id"))) {
                addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(org.getString("name")));
            }
        }
    }
}
