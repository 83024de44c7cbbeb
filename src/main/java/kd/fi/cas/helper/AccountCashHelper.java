package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 现金账户帮助类
 */
public class AccountCashHelper {
    private static final String ACCOUNT_CASH = "cas_accountcash";

    public static DynamicObject getAccountCashById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ACCOUNT_CASH);
    }

    /** 现金账户的币别 */
    public static List<Long> getCurrencys(Collection<Long> accountIds) {
        List<Long> currencyIds = new ArrayList<>();
        for (DynamicObject account : BusinessDataServiceHelper.load(ACCOUNT_CASH, "id,currency", new QFilter[]{new QFilter("id", "in", accountIds)})) {
            for (Long id : AccountBankHelper.getCurrencyIds(account)) {
                if (!currencyIds.contains(id)) {
                    currencyIds.add(id);
                }
            }
        }
        return currencyIds;
    }
}
