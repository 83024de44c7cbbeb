/*
 * Declares one hook that records operation logs for an array of receipt bills.
 */
package kd.fi.cas.business.service.oplog.recoplog;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收款单操作日志
 */
public interface IRecBillOpLog {
    void doRecOpLog(DynamicObject[] recBills);
}
