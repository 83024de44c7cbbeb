// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache in process; the timeout is not kept. */
public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
    }
}
