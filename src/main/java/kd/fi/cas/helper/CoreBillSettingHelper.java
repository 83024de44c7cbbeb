/*
 * Loads enabled cas_corebillsetting rows for one bill entity, and reshapes the result into a set
 * of numbers or a number-to-name map. loadCoreBillSetting holds the only query and filter, and the
 * other two methods keep its load order.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 核心单据配置（cas_corebillsetting：billentity 适用单据、number、name、settle 参与结算、unsettle 不参与结算、enable）
 */
public class CoreBillSettingHelper {
    private static final String SETTING = "cas_corebillsetting";

    /**
     * 单据可选的核心单据配置；all 为 true 时取全部，否则按 isSettle 取参与结算或不参与结算的配置
     */
    public static List<DynamicObject> loadCoreBillSetting(String billEntity, boolean all, boolean isSettle) {
        // Only enabled rows are read. When all is false, exactly one flag is required, so a row
        // with both settle and unsettle set appears in both lists.
        QFilter filter = new QFilter("billentity", "=", billEntity).and("enable", "=", Boolean.TRUE);
        if (!all) {
            filter.and(isSettle ? "settle" : "unsettle", "=", Boolean.TRUE);
        }
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove elements.
        return Arrays.asList(BusinessDataServiceHelper.load(SETTING, "id,number,name,settle,unsettle", new QFilter[]{filter}));
    }

    public static Set<String> getNumberBySetting(List<DynamicObject> settings) {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject setting : settings) {
            numbers.add(setting.getString("number"));
        }
        return numbers;
    }

    /** 核心单据类型编码 -> 名称 */
    public static Map<String, String> loadCoreBillSettingNumberAndName(String billEntity, boolean all, boolean isSettle) {
        // If two rows share a number, the later row's name wins while the key keeps its first
        // position.
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject setting : loadCoreBillSetting(billEntity, all, isSettle)) {
            map.put(setting.getString("number"), CasHelper.getLocalValue(setting, "name"));
        }
        return map;
    }
}
