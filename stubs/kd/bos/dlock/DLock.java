// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

/** A named lock, held in process until its holder unlocks it. */
public class DLock {
    private static final ConcurrentHashMap<String, DLock> HELD = new ConcurrentHashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        return HELD.putIfAbsent(key, this) == null || HELD.get(key) == this;
    }

    public boolean tryLock(long waitMillis) {
        return tryLock();
    }

    public void unlock() {
        HELD.remove(key, this);
    }
}
