/*
 * Loads an org's basic fields by id and reads its base currency from the cashier initialisation
 * record.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {

    public static DynamicObject getOrgById(Long orgId) {
        // Only id, number and name are requested.
        return BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "=", orgId)});
    }

    /**
     * 组织的本位币（出纳初始化的本位币），未初始化时为 null
     */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject init = SystemStatusCtrolHelper.loadCashMgtInit(orgId);
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }
}
