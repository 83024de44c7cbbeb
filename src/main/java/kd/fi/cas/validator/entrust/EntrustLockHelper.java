/*
 * Takes one distributed lock per bill, keyed by entity name and primary key, so that an entrust
 * operation holds the bills together. Call lock first and unlock afterwards; lock stops at the
 * first lock it cannot get and returns false.
 */
package kd.fi.cas.validator.entrust;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;

public class EntrustLockHelper {
    private final String entityName;
    private final DynamicObject[] bills;
    private final Set<DLock> LOCKS = new HashSet<>();

    public EntrustLockHelper(String entityName, DynamicObject[] bills) {
        this.entityName = entityName;
        this.bills = bills;
    }

    public boolean lock() {
        for (DynamicObject bill : bills) {
            String lockKey = "lock_entrust_" + entityName + "_" + bill.getPkValue();
            DLock dLock = DLock.create(lockKey, "entrust lock: " + bill.getPkValue());
            // The lock is added to the set before tryLock, so the set holds the lock that failed
            // as well as every lock created before it, and unlock calls unlock on all of them.
            LOCKS.add(dLock);
            if (!dLock.tryLock()) {
                return false;
            }
        }
        return true;
    }

    public void unlock() {
        if (!LOCKS.isEmpty()) {
            for (DLock lock : LOCKS) {
                lock.unlock();
            }
        }
    }

}
