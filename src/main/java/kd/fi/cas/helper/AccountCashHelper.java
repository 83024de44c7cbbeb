/*
 * Loads one cash account from cas_accountcash by primary key, for callers that hold only its id.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 现金账户帮助类
 */
public class AccountCashHelper {
    private static final String ACCOUNT_CASH = "cas_accountcash";

    public static DynamicObject getAccountCashById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ACCOUNT_CASH);
    }
}
