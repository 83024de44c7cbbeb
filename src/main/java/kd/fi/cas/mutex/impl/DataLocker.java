/*
 * Locks and releases bill keys in batches through MutexServiceHelper, scoped by an entity key and
 * an operation key. batchLock sorts each key from the helper's result map into the caller's
 * success set or failed set. batchRelease skips a null or empty set and is meant to get only the
 * successfully locked keys.
 */
package kd.fi.cas.mutex.impl;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.helper.MutexServiceHelper;

/**
 * 按单据标识批量加锁、释放（实体 + 操作 + 标识）
 */
public class DataLocker {

    /**
     * 批量加锁：加锁成功的标识放入 successKeys，失败的放入 failedKeys
     */
    public void batchLock(Set<String> keys, Set<String> successKeys, Set<String> failedKeys, String entityKey, String operationKey) {
        Map<String, Boolean> result = MutexServiceHelper.batchRequest(new ArrayList<>(keys), entityKey, operationKey);
        // Keys missing from the result map are added to neither set, so successKeys plus
        // failedKeys need not cover every requested key.
        result.forEach((key, ok) -> (ok ? successKeys : failedKeys).add(key));
    }

    /**
     * 批量释放本次加成功的锁
     */
    public void batchRelease(Set<String> keys, String entityKey, String operationKey) {
        if (keys != null && !keys.isEmpty()) {
            MutexServiceHelper.batchRelease(new ArrayList<>(keys), entityKey, operationKey);
        }
    }
}
