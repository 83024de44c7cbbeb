/*
 * Reads and updates each organization's cash management initialization record, which holds the
 * organization, currency, exchange rate table, period type, start and current period, and whether
 * initialization is finished. Single-organization methods load one record with loadCashMgtInit.
 * Batch methods load the records for a set of organizations with loadCashMgtInits and index them
 * by organization id, as text or as Long depending on the method. moveToNextPeriod and
 * moveToPrevPeriod change the current period and save the record.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 出纳系统状态控制（出纳初始化 cas_cashmgtinit）
 */
public class SystemStatusCtrolHelper {

    private static final String CASH_MGT_INIT = "cas_cashmgtinit";

    /**
     * Every load here selects only these fields, so any field read from the returned objects must
     * be in this list.
     */
    private static final String FIELDS = "id,org,standardcurrency,exratetable,periodtype,startperiod,currentperiod,isfinishinit";

    /**
     * 组织的出纳初始化，未设置时为 null
     */
    public static DynamicObject loadCashMgtInit(Long orgId) {
        return BusinessDataServiceHelper.loadSingle(CASH_MGT_INIT, FIELDS, new QFilter[]{new QFilter("org", "=", orgId)});
    }

    public static DynamicObject getSystemStatusCtrol(Long orgId) {
        return loadCashMgtInit(orgId);
    }

    /**
     * 组织id（文本） -> 出纳初始化
     */
    public static Map<String, DynamicObject> getSystemStatusCtrol(Set<Long> orgIds) {
        Map<String, DynamicObject> result = new HashMap<>(orgIds.size());
        for (DynamicObject init : loadCashMgtInits(orgIds)) {
            // Keys are the organization id as text, unlike getCurrentPeriod and getExrateTable,
            // which key by Long; organizations without a record get no key.
            result.put(String.valueOf(init.getDynamicObject("org").getLong("id")), init);
        }
        return result;
    }

    /**
     * 已进行出纳初始化设置的组织id
     */
    public static List<Object> getBatchSystemStatusControl(Set<Long> orgIds) {
        List<Object> result = new ArrayList<>(orgIds.size());
        for (DynamicObject init : loadCashMgtInits(orgIds)) {
            // The organization's primary key value is added as it is, once per loaded record.
            result.add(init.getDynamicObject("org").getPkValue());
        }
        return result;
    }

    /**
     * 组织的当前期间
     */
    public static DynamicObject getCurrentPeriod(Long orgId) {
        DynamicObject init = loadCashMgtInit(orgId);
        // Returns null both when the organization has no record and when the record has no current
        // period.
        return init == null ? null : init.getDynamicObject("currentperiod");
    }

    /**
     * 组织id -> 出纳初始化（含启用期间、当前期间）
     */
    public static Map<Long, DynamicObject> getCurrentPeriod(Set<Long> orgIds) {
        Map<Long, DynamicObject> result = new HashMap<>(orgIds.size());
        for (DynamicObject init : loadCashMgtInits(orgIds)) {
            result.put(init.getDynamicObject("org").getLong("id"), init);
        }
        return result;
    }

    /**
     * 组织id -> 出纳初始化的汇率表
     */
    public static Map<Long, DynamicObject> getExrateTable(Set<Long> orgIds) {
        Map<Long, DynamicObject> result = new HashMap<>(orgIds.size());
        for (DynamicObject init : loadCashMgtInits(orgIds)) {
            // Organizations without a record are left out of the map.
            result.put(init.getDynamicObject("org").getLong("id"), init.getDynamicObject("exratetable"));
        }
        return result;
    }

    /**
     * 组织是否已结束出纳初始化
     */
    public static boolean isInitEnable(Long orgId) {
        return isInitEnable(loadCashMgtInit(orgId));
    }

    public static boolean isInitEnable(DynamicObject cashMgtInit) {
        // A missing record counts as not finished.
        return cashMgtInit != null && cashMgtInit.getBoolean("isfinishinit");
    }

    /**
     * 组织id -> 是否已结束出纳初始化
     */
    public static Map<Long, Boolean> isInitEnable(Set<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Every requested organization starts as false so that organizations with no record
            // still get an entry; each loaded record then overwrites its own entry.
            result.put(orgId, Boolean.FALSE);
        }
        for (DynamicObject init : loadCashMgtInits(orgIds)) {
            result.put(init.getDynamicObject("org").getLong("id"), isInitEnable(init));
        }
        return result;
    }

    public static String getNotInitMsg(String orgName) {
        // The message text is loaded by resource key, and the organization name fills the %s
        // placeholder.
        return String.format(ResManager.loadKDString("组织“%s”未结束出纳初始化，不能进行当前操作。", "SystemStatusCtrolHelper_0",
                "fi-cas-business", new Object[0]), orgName);
    }

    /**
     * 结账：组织当前期间移到下一期间（跳过调整期），返回新的当前期间
     */
    public static DynamicObject moveToNextPeriod(Long orgId) {
        DynamicObject init = loadCashMgtInit(orgId);
        DynamicObject next = PeriodHelper.getNextPeriod(init.getDynamicObject("currentperiod").getLong("id"));
        // Adjustment periods are skipped: if the period after the current one is an adjustment
        // period, the loop asks for the one after that, and it stops at the first ordinary period
        // or at null.
        while (next != null && next.getBoolean("isadjustperiod")) {
            next = PeriodHelper.getNextPeriod(next.getLong("id"));
        }
        // When no later period exists, the record is left unchanged and null is returned.
        if (next != null) {
            init.set("currentperiod", next);
            SaveServiceHelper.save(new DynamicObject[]{init});
        }
        return next;
    }

    /**
     * 反结账：组织当前期间移回上一期间（非调整期），返回新的当前期间，没有上一期间时为 null
     */
    public static DynamicObject moveToPrevPeriod(Long orgId) {
        DynamicObject init = loadCashMgtInit(orgId);
        // The previous non-adjustment period is fetched in one call, so no skipping loop is needed
        // here.
        DynamicObject prev = PeriodHelper.getPrevPeriodNotAdjustPeriod(init.getDynamicObject("currentperiod").getLong("id"));
        // Only a period that was found is written and saved; otherwise nothing is saved.
        if (prev != null) {
            init.set("currentperiod", prev);
            SaveServiceHelper.save(new DynamicObject[]{init});
        }
        return prev;
    }

    private static DynamicObject[] loadCashMgtInits(Set<Long> orgIds) {
        return BusinessDataServiceHelper.load(CASH_MGT_INIT, FIELDS, new QFilter[]{new QFilter("org", "in", orgIds)});
    }
}
