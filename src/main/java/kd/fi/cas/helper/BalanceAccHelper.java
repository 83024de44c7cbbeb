/*
 * Loads the bank closing record of one organization, reading only its id, closing period and start
 * period, filtered by org alone.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行关账（cas_rec_edc）
 */
public class BalanceAccHelper {
    /**
     * 组织的银行关账记录（关账期间 recperiod、启用期间 startperiod），没有时为 null
     */
    public static DynamicObject balanceAcc(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id,recperiod,startperiod", new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
