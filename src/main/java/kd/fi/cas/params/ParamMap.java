/*
 * Mutable string-keyed parameter bag for operation services; getParams returns the live backing
 * map, so changes made through it are seen by get.
 */
package kd.fi.cas.params;

import java.util.HashMap;
import java.util.Map;

/**
 * 操作服务的参数
 */
public class ParamMap {
    private final Map<String, Object> params = new HashMap<>(16);

    public Object get(String key) {
        return params.get(key);
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
