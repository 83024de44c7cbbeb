/*
 * Refuses an operation while another holder keeps the bill's distributed lock. It probes the lock
 * by taking it and releasing it at once.
 */
package kd.fi.cas.validator.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 分布式事务防重校验：单据仍被未完成的分布式事务锁定时不允许操作
 */
public class TxLockValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Object pk = dataEntity.getDataEntity().getPkValue();
            // Bills with a null or zero pk cannot be locked yet and are skipped.
            if (pk == null || "0".equals(String.valueOf(pk))) {
                continue;
            }
            // The key joins the entity name and the pk, so the same id under two entity types gets
            // two separate locks.
            DLock lock = DLock.create("cas_txlock_" + dataEntity.getDataEntity().getDataEntityType().getName() + "_" + pk);
            if (lock.tryLock()) {
                // The lock is only a probe, so it is released at once and not kept for the
                // operation.
                lock.unlock();
            } else {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据正在处理中，请稍后再试。", "TxLockValidator_0", "fi-cas-business", new Object[0]));
            }
        }
    }
}
