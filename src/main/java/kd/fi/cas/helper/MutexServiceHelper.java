/*
 * Keeps per-document operation locks as keys in a static, thread-safe set inside this JVM.
 * batchRequest adds a key per id and batchRelease removes it, each reporting per id whether that
 * step succeeded, in the order of the given list.
 */
package kd.fi.cas.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单据互斥锁：按 实体 + 操作 + 单据标识 加锁、释放
 */
public class MutexServiceHelper {

    /**
     * A key is present exactly while its lock is held; only batchRelease removes it.
     */
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /**
     * 批量加锁，返回 单据标识 -> 是否加锁成功
     */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entityKey, String operationKey) {
        Map<String, Boolean> result = new LinkedHashMap<>(ids.size());
        for (String id : ids) {
            // add returns false when the key is already present, so requesting the same entity,
            // operation and id twice gives true and then false until it is released.
            result.put(id, LOCKS.add(key(id, entityKey, operationKey)));
        }
        return result;
    }

    /**
     * 批量释放锁，返回 单据标识 -> 是否释放成功
     */
    public static Map<String, Boolean> batchRelease(List<String> ids, String entityKey, String operationKey) {
        Map<String, Boolean> result = new LinkedHashMap<>(ids.size());
        for (String id : ids) {
            // Releasing a key that was never requested reports false.
            result.put(id, LOCKS.remove(key(id, entityKey, operationKey)));
        }
        return result;
    }

    private static String key(String id, String entityKey, String operationKey) {
        return entityKey + "|" + operationKey + "|" + id;
    }
}
