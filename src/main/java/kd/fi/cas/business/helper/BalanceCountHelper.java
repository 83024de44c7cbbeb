/*
 * Reads one org's opening balances for one period from the journal balance table, split by a type
 * code. The result is a map whose keys getMapKey can rebuild from org, account and currency
 * objects.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期初余额：组织在期间的日记账余额表（cas_journalbalance）期初余额，键为 组织id_账户id_币别id
 */
public class BalanceCountHelper {

    /** 现金日记账期初余额 */
    public static Map<String, BigDecimal> getCashBalance(long orgId, DynamicObject period) {
        return getBalance(orgId, period, "1", "accountcash");
    }

    /** 银行日记账期初余额 */
    public static Map<String, BigDecimal> getJournalBalance(long orgId, DynamicObject period) {
        return getBalance(orgId, period, "2", "accountbank");
    }

    public static String getMapKey(DynamicObject org, DynamicObject account, DynamicObject currency) {
        // Example: org 1, account 2 and currency 3 give 1_2_3, the same text getBalance builds
        // from query rows.
        return org.getLong("id") + "_" + account.getLong("id") + "_" + currency.getLong("id");
    }

    private static Map<String, BigDecimal> getBalance(long orgId, DynamicObject period, String type, String account) {
        Map<String, BigDecimal> balances = new HashMap<>();
        // Without a period there is nothing to query, so an empty map is returned rather than
        // null.
        if (period == null) {
            return balances;
        }
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("period", "=", period.getPkValue()),
                new QFilter("type", "=", type)};
        for (DynamicObject row : QueryServiceHelper.query("cas_journalbalance", account + ",currency,monthstart", filters)) {
            // If two rows share a key, the later row's value replaces the earlier one.
            balances.put(orgId + "_" + row.getLong(account) + "_" + row.getLong("currency"), row.getBigDecimal("monthstart"));
        }
        return balances;
    }
}
