/*
 * Blocks bills whose org has not finished cashier initialization. It first collects the distinct
 * org ids of all bills, then loads their status rows in one call, and then checks each bill
 * against that map.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 组织未完成出纳初始化时，单据不允许增删改
 */
public class OrgFinishinitValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getLong("id"));
            }
        }
        // With no org on any bill there is nothing to look up, so the helper is not called.
        if (orgIds.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
            // The map is keyed by the org id as a string, so the lookup uses getString. Bills
            // without an org pass.
            if (org != null && !SystemStatusCtrolHelper.isInitEnable(orgInitMap.get(org.getString("id")))) {
                this.addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
            }
        }
    }
}
