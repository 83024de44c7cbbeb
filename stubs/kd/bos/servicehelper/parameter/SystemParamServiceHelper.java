// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Metadata;
import kd.bos.host.Settings;

/** App parameters from the start's settings (the same for every app and org); unset ones read as their default. */
public class SystemParamServiceHelper {
    public static Object getAppParameter(String appId, String viewType, Long orgId, String paramName) {
        return Settings.parameter(paramName);
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> params = new HashMap<>(Metadata.parameters());
        JSONObject p = Settings.get().getJSONObject("parameters");
        if (p != null) {
            params.putAll(p);
        }
        return params;
    }

    /** Every org's parameters, by org id as text. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> all = new HashMap<>();
        for (Long orgId : orgIds) {
            all.put(String.valueOf(orgId), loadAppParameterFromCache(param));
        }
        return all;
    }
}
