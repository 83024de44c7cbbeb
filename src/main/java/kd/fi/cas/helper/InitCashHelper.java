/*
 * Lookups used when initialising cashier data and bank reconciliation: finding a clashing
 * reconciliation initialisation, turning imported org numbers into org ids, and reading each org's
 * cashier initialisation settings. The ids from getOrgIds can feed getCashInit, whose result is
 * keyed by org number so that import rows can find their settings by the number they carry.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出纳初始化与银行对账初始化帮助类
 */
public class InitCashHelper {

    /** 同组织同期间的另一张对账初始化，没有则为 null */
    public static DynamicObject getRecInit(Long recInitId, long orgId, long periodId) {
        // Excluding recInitId lets a saved bill check without matching itself; a non-null result
        // means another initialisation already covers this org and period.
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("initperiod", "=", periodId),
                new QFilter("id", "!=", recInitId)};
        return BusinessDataServiceHelper.loadSingle("cas_rec_init", "id,billno", filters);
    }

    /** 导入数据中组织（按编码）的id */
    public static List<Long> getOrgIds(List<ImportBillData> rowdatas) {
        // A set, so rows sharing an org number are queried once; rows whose org map or number is
        // missing are skipped.
        Set<String> numbers = new HashSet<>();
        for (ImportBillData data : rowdatas) {
            Map<?, ?> org = (Map<?, ?>) data.getData().get("org");
            if (org != null && org.get("number") != null) {
                numbers.add(org.get("number").toString());
            }
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("number", "in", numbers)})) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /** 组织编码 -> 出纳初始化设置：current 当前期间、exratetable 汇率表、type 期间类型 */
    public static Map<String, Object> getCashInit(List<Long> orgIds) {
        Map<String, Object> cashInits = new HashMap<>(orgIds.size());
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org,currentperiod,exratetable,periodtype",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        for (DynamicObject init : inits) {
            Map<String, Object> setting = new HashMap<>(4);
            setting.put("current", init.getDynamicObject("currentperiod"));
            setting.put("exratetable", init.getDynamicObject("exratetable"));
            setting.put("type", init.getDynamicObject("periodtype"));
            // Keyed by org number, not id; if an org had more than one initialisation record, the
            // last one loaded would overwrite the earlier.
            cashInits.put(init.getDynamicObject("org").getString("number"), setting);
        }
        return cashInits;
    }
}
