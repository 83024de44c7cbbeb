/*
 * Guards entrust operations with a lock on the bills being processed. Before the transaction it
 * locks all selected bills through EntrustLockHelper, keyed by the first bill's entity name, and
 * raises a business error if the lock cannot be taken. The lock is released on rollback and again
 * when the operation returns, so subclasses get locking by extending this class without overriding
 * these hooks.
 */
package kd.fi.cas.opplugin.entrust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.fi.cas.validator.entrust.EntrustLockHelper;

/**
 * description: 委托相关公共方法
 */
public abstract class AbstractEntrustOp extends AbstractOperationServicePlugIn {

	/**
	 * Set per operation in beforeExecuteOperationTransaction; it stays null if that hook never
	 * ran.
	 */
	private EntrustLockHelper lockHelper;

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] entities = e.getDataEntities();
		// Assumes a non-empty array whose bills all share the first bill's entity type.
		lockHelper = new EntrustLockHelper(entities[0].getDataEntityType().getName(), entities);
		if (!lockHelper.lock()) {
			String msg = ResManager.loadKDString("单据已有任务正在处理中,请稍后重试。", "AbstractEntrustOp_1",
					"fi-cas-opplugin", new Object[0]);
			throw new KDBizException(msg);
		}
	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		// The null check lets rollback run safely when no lock helper was created.
		if (lockHelper != null) {
			lockHelper.unlock();
		}
	}

	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		if (lockHelper != null) {
			lockHelper.unlock();
		}
	}
}
