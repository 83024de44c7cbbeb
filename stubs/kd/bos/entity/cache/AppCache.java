// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An app's cache, kept in process. */
public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new AppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The start's settings "cache": app cache name -> key -> value (an object is kept as its JSON text). */
    public static void load(com.alibaba.fastjson.JSONObject caches) {
        CACHES.values().forEach(c -> c.values.clear());
        if (caches != null) {
            caches.forEach((name, kv) -> ((Map<String, Object>) kv).forEach((k, v) ->
                    get(name).put(k, v instanceof Map ? com.alibaba.fastjson.JSON.toJSONString(v) : v)));
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
