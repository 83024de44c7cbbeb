/*
 * Tells which bank accounts are internal settlement-centre accounts by querying bank accounts for
 * the given ids together with the settlement-centre category. The single and batch checks all go
 * through getIfmAccIds, so each call makes at most one query; batchIsIfmAcc gathers the account
 * ids of all bills first instead of querying per bill.
 */
package kd.fi.cas.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 内部账户（结算中心账户）判断：银行账户的金融机构类别为结算中心（finorgtype = 1）
 */
public class PayBillCrossHelper {

    private static final String SETTLE_CENTER = "1";

    /**
     * 账户id中属于内部账户的id
     */
    public static Set<Long> getIfmAccIds(Set<?> accIds) {
        // Returns an empty set without querying, so no query is built with an empty in filter.
        if (accIds == null || accIds.isEmpty()) {
            return Collections.emptySet();
        }
        QFilter filter = new QFilter("id", "in", accIds).and(new QFilter("finorgtype", "=", SETTLE_CENTER));
        return QueryServiceHelper.query("bd_accountbanks", "id", filter.toArray()).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toSet());
    }

    public static boolean isIfmBankAcc(DynamicObject accountBank) {
        // A null account is never internal; otherwise its primary key is checked.
        return accountBank != null && !getIfmAccIds(Collections.singleton(accountBank.getPkValue())).isEmpty();
    }

    public static boolean isInnerAcct(Object accountBankId) {
        return accountBankId != null && !getIfmAccIds(Collections.singleton(accountBankId)).isEmpty();
    }

    /**
     * 单据id -> 单据的账户字段是否内部账户
     */
    public static Map<Long, Boolean> batchIsIfmAcc(List<DynamicObject> bills, String accField) {
        // Bills without an account add no id, and the set collapses accounts shared by several
        // bills.
        Set<Object> accIds = bills.stream().map(b -> b.getDynamicObject(accField)).filter(a -> a != null)
                .map(DynamicObject::getPkValue).collect(Collectors.toSet());
        Set<Long> ifmAccIds = getIfmAccIds(accIds);
        Map<Long, Boolean> result = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject acc = bill.getDynamicObject(accField);
            // Bills whose account is empty map to false; the map is keyed by bill id, so bills
            // sharing an id end up as one entry.
            result.put(bill.getLong("id"), acc != null && ifmAccIds.contains(acc.getLong("id")));
        }
        return result;
    }
}
