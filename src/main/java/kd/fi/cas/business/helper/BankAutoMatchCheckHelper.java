/*
 * Runs one pass per account entry in the input. Each pass normalizes the date range, loads
 * unchecked statement and journal rows ordered by date, pairs them greedily, and records each pair
 * as a CompareResult inside a CheckResult. Only the first enabled rule's id, ordered by id, is
 * used, and it is only stored on the results. When no rule is enabled, no account is processed and
 * an empty list comes back.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.util.DateUtils;

/**
 * 银企自动对账：按启用的对账规则，将同组织、账户、币别下未勾对的银行对账单与银行日记账一对一勾对
 * （对账单借方对日记账贷方、对账单贷方对日记账借方，金额相等，按日期先后）
 */
public class BankAutoMatchCheckHelper {

    /**
     * @param dataMap 每个账户的对账参数：org、currency、accountbank、bizdate、bizdateend、unreachdata（是否含期初未达）
     */
    public static List<CheckResult> autoMatchCal(List<Map<String, Object>> dataMap) {
        List<CheckResult> results = new ArrayList<>(dataMap.size());
        DynamicObjectCollection rules = QueryServiceHelper.query("cas_reconciliationrule", "id",
                new QFilter[]{new QFilter("enable", "=", "1")}, "id");
        if (rules.isEmpty()) {
            return results;
        }
        Object ruleId = rules.get(0).get("id");
        for (Map<String, Object> data : dataMap) {
            Date begin = DateUtils.getDataFormat((Date) data.get("bizdate"), true);
            Date end = DateUtils.getDataFormat((Date) data.get("bizdateend"), false);
            // Boolean.TRUE.equals treats a missing or null flag as false.
            boolean unReach = Boolean.TRUE.equals(data.get("unreachdata"));
            CheckResult result = new CheckResult(ruleId, begin, end, unReach);
            List<DynamicObject> statements = unchecked("cas_bankstatement", "bizdate", data, begin, end, unReach);
            List<DynamicObject> journals = unchecked("cas_bankjournal", "bookdate", data, begin, end, unReach);
            for (DynamicObject statement : statements) {
                // Each statement takes the earliest remaining journal with mirrored amounts; for
                // example, statement debit 100 and credit 0 matches journal credit 100 and debit
                // 0. Removing the journal keeps pairs one-to-one, and break ends the search for
                // that statement.
                for (Iterator<DynamicObject> it = journals.iterator(); it.hasNext(); ) {
                    DynamicObject journal = it.next();
                    if (same(statement.getBigDecimal("debitamount"), journal.getBigDecimal("creditamount"))
                            && same(statement.getBigDecimal("creditamount"), journal.getBigDecimal("debitamount"))) {
                        CompareResult compare = new CompareResult();
                        // Statement ids go to the source set and journal ids to the target set.
                        compare.getSrcIdSet().add(statement.getString("id"));
                        compare.getTarIdSet().add(journal.getString("id"));
                        result.getCompareResults().add(compare);
                        it.remove();
                        break;
                    }
                }
            }
            results.add(result);
        }
        return results;
    }

    private static List<DynamicObject> unchecked(String entity, String dateField, Map<String, Object> data, Date begin,
                                                 Date end, boolean unReach) {
        // ischeck not equal to 1 keeps rows that were already ticked off out of the pool.
        QFilter filter = new QFilter("org", "=", data.get("org")).and("accountbank", "=", data.get("accountbank"))
                .and("currency", "=", data.get("currency")).and("ischeck", "!=", "1");
        QFilter inRange = new QFilter(dateField, ">=", begin).and(dateField, "<=", end);
        // 含期初未达账时，期初录入的未达账（无期间）不受日期范围限制
        filter.and(unReach ? inRange.or(new QFilter("period", "=", 0L)) : inRange);
        // Copied into a plain ArrayList, from which the matching loop removes matched journals;
        // the last argument orders rows by the date field.
        return new ArrayList<>(QueryServiceHelper.query(entity, "id,debitamount,creditamount," + dateField,
                new QFilter[]{filter}, dateField));
    }

    private static boolean same(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) == 0;
    }
}
