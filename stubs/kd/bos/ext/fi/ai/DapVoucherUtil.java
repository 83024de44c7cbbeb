// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.ext.fi.ai;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Vouchers built from bills: the gl_voucher objects of the store whose sourcebill is the bill. */
public class DapVoucherUtil {
    public static Set<Long> getBuildVch(Set<?> billIds, String billType) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject v : QueryServiceHelper.query("gl_voucher", "id", new QFilter[]{new QFilter("sourcebill", "in", billIds)})) {
            ids.add(v.getLong("id"));
        }
        return ids;
    }
}
