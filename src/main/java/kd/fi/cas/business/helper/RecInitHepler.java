/*
 * Replaces the account and currency references on each bank row of a reconciliation init bill with
 * fully reloaded objects, loading once per reference.
 */
package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行对账初始化帮助类
 */
public class RecInitHepler {

    /** 重新加载银行分录引用的账户（含开户组织）与币别 */
    public static void reloadData(DynamicObject recInit) {
        for (DynamicObject entryBank : recInit.getDynamicObjectCollection("entrybank")) {
            DynamicObject account = entryBank.getDynamicObject("bank_accountbank");
            DynamicObject currency = entryBank.getDynamicObject("bank_currency");
            // Empty references stay null, and the replacement happens only in memory.
            if (account != null) {
                entryBank.set("bank_accountbank", BusinessDataServiceHelper.loadSingle(account.getPkValue(), "bd_accountbanks"));
            }
            if (currency != null) {
                entryBank.set("bank_currency", BusinessDataServiceHelper.loadSingle(currency.getPkValue(), "bd_currency"));
            }
        }
    }
}
