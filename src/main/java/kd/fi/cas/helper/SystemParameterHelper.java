/*
 * Reads organization-level application parameters, mostly for the cas app, through
 * SystemParamServiceHelper, either for one organization or in batch from cache for many. Single
 * reads go through getParameter, and the typed getters convert the result. Batch reads go through
 * loadByOrgIds, which returns a map keyed by organization id as text; the single-parameter batch
 * variant picks one value out of each organization's map. The tm018 helpers share toTm018, which
 * treats a missing or empty value as 1.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 出纳系统参数（组织视图）
 */
public class SystemParameterHelper {

    /**
     * Every read passes this view type, so all lookups here use the organization view.
     */
    private static final String VIEW_TYPE_ORG = "08";

    private static final String TM018 = "tm018";

    public static boolean getParameterBoolean(Long orgId, String paramName) {
        Object value = getParameter(orgId, paramName);
        // A Boolean is returned as it is; any other value goes through its text, so null becomes
        // "null" and yields false, as does any text other than true in any case.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public static int getParameterInteger(Long orgId, String paramName) {
        Object value = getParameter(orgId, paramName);
        // Null or empty text gives 0; any other text must parse as an int, or Integer.parseInt
        // throws NumberFormatException.
        return value == null || String.valueOf(value).isEmpty() ? 0 : Integer.parseInt(String.valueOf(value));
    }

    public static String getParameterString(Long orgId, String paramName) {
        Object value = getParameter(orgId, paramName);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 多选下拉参数的选中值（以逗号分隔保存）
     */
    public static Set<String> getParameterComboxs(Long orgId, String paramName) {
        String value = getParameterString(orgId, paramName);
        if (value == null) {
            return Collections.emptySet();
        }
        // Blank pieces are dropped, so "a, ,b" gives {a, b} and an empty string gives an empty
        // set; the set has no order and duplicates collapse.
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * 各组织的某个出纳参数，组织id（文本） -> 参数值
     */
    public static Map<String, Object> getSystemParamsByOrgIds(List<Long> orgIds, String paramName) {
        return getSystemParamsByOrgIds(casAppId(), orgIds, paramName);
    }

    /**
     * 各组织的某个应用参数，组织id（文本） -> 参数值
     */
    public static Map<String, Object> getSystemParamsByOrgIds(String appId, List<Long> orgIds, String paramName) {
        // Organizations missing from the loaded map are also missing from the result, and an
        // organization whose map lacks the parameter maps to null.
        Map<String, Map<String, Object>> all = loadByOrgIds(appId, orgIds);
        Map<String, Object> result = new HashMap<>(all.size());
        all.forEach((orgId, params) -> result.put(orgId, params.get(paramName)));
        return result;
    }

    /**
     * 各组织的全部出纳参数，组织id（文本） -> 参数
     */
    public static Map<String, Map<String, Object>> getSystemParamsByOrgIds(List<Long> orgIds) {
        return loadByOrgIds(casAppId(), orgIds);
    }

    /**
     * 各组织的全部票据参数，组织id（文本） -> 参数
     */
    public static Map<String, Map<String, Object>> getSystemParamsCdmByOrgIds(List<Long> orgIds) {
        return loadByOrgIds(AppMetadataCache.getAppInfo("cdm").getId(), orgIds);
    }

    /**
     * 各组织的参数tm018（业务单据提交银企是否受控，0 为受控），组织id（文本） -> 参数值；未设置时为不受控（1）
     */
    public static Map<String, Integer> getBatchTm018(List<Long> orgIds) {
        Map<String, Object> values = getSystemParamsByOrgIds(orgIds, TM018);
        Map<String, Integer> result = new HashMap<>(values.size());
        // Each value is converted with the same default as isBizBillCommitBe, so an organization
        // with no value maps to 1.
        values.forEach((orgId, value) -> result.put(orgId, toTm018(value)));
        return result;
    }

    /**
     * 组织参数中业务单据提交银企是否受控
     */
    public static boolean isBizBillCommitBe(Map<String, Object> params) {
        return toTm018(params.get(TM018)) == 0;
    }

    public static boolean isBizBillCommitBe(Long orgId) {
        return toTm018(getParameter(orgId, TM018)) == 0;
    }

    private static int toTm018(Object value) {
        // For example, null or "" gives 1 and "0" gives 0; non-numeric text throws
        // NumberFormatException.
        return value == null || String.valueOf(value).isEmpty() ? 1 : Integer.parseInt(String.valueOf(value));
    }

    private static Object getParameter(Long orgId, String paramName) {
        return SystemParamServiceHelper.getAppParameter(casAppId(), VIEW_TYPE_ORG, orgId, paramName);
    }

    private static Map<String, Map<String, Object>> loadByOrgIds(String appId, List<Long> orgIds) {
        // Only the app id and view type are set on AppParam; the organization ids go in separately
        // as the batch list.
        return SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(new AppParam(appId, VIEW_TYPE_ORG, null, 0L), orgIds);
    }

    private static String casAppId() {
        return AppMetadataCache.getAppInfo("cas").getId();
    }
}
