/*
 * Removes link rows in which the given bill is the target and both the source and target types
 * equal the given entity, that is, its same-type upstream links.
 */
package kd.fi.cas.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 委托付款
 */
public class EntrustHelper {

    /**
     * 删除委托生成的单据与其委托源单（同类型单据）的关联关系
     */
    public static void delEntrustRelation(Long billId, String entity) {
        DeleteServiceHelper.delete(BFTrackerServiceHelper.LINK, new QFilter[]{new QFilter("sbilltype", "=", entity)
                .and("tbilltype", "=", entity).and("tbillid", "=", billId)});
    }
}
