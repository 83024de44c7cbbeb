/*
 * Builds and checks bank balance adjustment bills. adJustAmount fills one side's outstanding-item
 * entry from a query on bank statements or bank journals and recomputes that side's adjusted
 * balance. setDiffAndBankCg compares the two adjusted balances, so both sides must be adjusted
 * first. A second adJustAmount call with isOther true appends rows, for example ids from
 * getHasCheckedByDate, without resetting the entry. getAmountByPeriod and getLastBalanceAdjust
 * supply period movement and the latest submitted bill.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 余额调节表帮助类
 * 表头：journalbalance 日记账余额、adjustjournalamt 调节后日记账余额、statementbalance 对账单余额、
 * adjuststatementamt 调节后对账单余额、diffamount 差额、isbalanced 是否平衡；
 * enter_entry 企业未达（未勾对的银行对账单），bank_entry 银行未达（未勾对的银行日记账）。
 */
public class BalanceAdjustHelper {
    private static final String STATEMENT = "cas_bankstatement";
    private static final String JOURNAL = "cas_bankjournal";

    /**
     * 按未达账项调节余额：entityName 为银行对账单时调节日记账余额，为银行日记账时调节对账单余额；
     * isOther 为 true 时在已有未达账项上追加（已勾对但在调节日之后勾对的记录）
     */
    public static DynamicObject adJustAmount(DynamicObject balAdjust, BigDecimal balance, String entityName,
                                             QFilter[] filters, boolean isOther) {
        // Every field name below depends on this flag, and any entity other than the statement one
        // is treated as the journal side.
        boolean isStatement = STATEMENT.equals(entityName);
        String prefix = isStatement ? "enter_" : "bank_";
        String idKey = isStatement ? "billid" : "bankbillid";
        String dateKey = isStatement ? "bizdate" : "bookdate";
        DynamicObjectCollection entries = balAdjust.getDynamicObjectCollection(isStatement ? "enter_entry" : "bank_entry");
        // A fresh run clears the entry and stores the new opening balance. With isOther the
        // existing rows and stored balance are kept, and balance is ignored.
        if (!isOther) {
            entries.clear();
            balAdjust.set(isStatement ? "journalbalance" : "statementbalance", balance);
        }
        // Existing ids are collected so that each source record is added at most once, including
        // duplicates within the query result.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject entry : entries) {
            ids.add(entry.getLong(idKey));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName,
                "id," + dateKey + ",description,debitamount,creditamount", filters, dateKey);
        for (DynamicObject row : rows) {
            if (!ids.add(row.getLong("id"))) {
                continue;
            }
            DynamicObject entry = entries.addNew();
            entry.set(idKey, row.getLong("id"));
            entry.set(prefix + "date", row.getDate(dateKey));
            entry.set(prefix + "description", row.getString("description"));
            entry.set(prefix + "debitamount", row.getBigDecimal("debitamount"));
            entry.set(prefix + "creditamount", row.getBigDecimal("creditamount"));
        }
        // The adjusted balance is recomputed over all rows, old and new. On the statement side,
        // credits are added to the journal balance and debits subtracted: 1000 with a row
        // crediting 200 gives 1200. On the journal side, debits are added to the statement balance
        // and credits subtracted: 800 with a debit of 150 and a credit of 50 gives 900.
        BigDecimal adjusted = balAdjust.getBigDecimal(isStatement ? "journalbalance" : "statementbalance");
        for (DynamicObject entry : entries) {
            BigDecimal in = entry.getBigDecimal(prefix + (isStatement ? "creditamount" : "debitamount"));
            BigDecimal out = entry.getBigDecimal(prefix + (isStatement ? "debitamount" : "creditamount"));
            adjusted = adjusted.add(in).subtract(out);
        }
        balAdjust.set(isStatement ? "adjustjournalamt" : "adjuststatementamt", adjusted);
        return balAdjust;
    }

    /** 计算调节后余额的差额及是否平衡 */
    public static void setDiffAndBankCg(DynamicObject balAdjust) {
        // Difference is adjusted journal minus adjusted statement. For example, 1200 minus 1200
        // gives 0 and sets isbalanced to "1"; any nonzero result, positive or negative, sets "0".
        BigDecimal diff = balAdjust.getBigDecimal("adjustjournalamt").subtract(balAdjust.getBigDecimal("adjuststatementamt"));
        balAdjust.set("diffamount", diff);
        balAdjust.set("isbalanced", diff.signum() == 0 ? "1" : "0");
    }

    /**
     * 截止日及之前、已勾对但勾对的另一方在截止日之后的对账单/日记账id：在截止日仍属未达账项
     */
    public static List<String> getHasCheckedByDate(long orgId, long accountId, long currencyId, Date date, String entityName) {
        // The cut-off is the last millisecond of the given day in the default time zone, so
        // records dated that day count as on or before it. date must not be null.
        Date endOfDay = endOfDay(date);
        QFilter filter = new QFilter("company", "=", orgId).and("accountbank", "=", accountId).and("currency", "=", currencyId);
        // Each row is one entry of a checked result, so the same result id can appear on several
        // rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("cas_checkedresult",
                "id,entry.bizobject,entry.bizobjectid,entry.bizdate", new QFilter[]{filter});
        // 勾对结果中有截止日之后的记录
        Set<Long> laterResultIds = new HashSet<>();
        for (DynamicObject row : rows) {
            Date bizDate = row.getDate("entry.bizdate");
            if (bizDate != null && bizDate.after(endOfDay)) {
                laterResultIds.add(row.getLong("id"));
            }
        }
        List<String> ids = new ArrayList<>();
        // The second pass keeps entries of the requested entity dated on or before the cut-off
        // whose result also has an entry after it. A result with all entries on or before the
        // cut-off adds nothing.
        for (DynamicObject row : rows) {
            Date bizDate = row.getDate("entry.bizdate");
            if (laterResultIds.contains(row.getLong("id")) && entityName.equals(row.getString("entry.bizobject"))
                    && bizDate != null && !bizDate.after(endOfDay)) {
                ids.add(row.getString("entry.bizobjectid"));
            }
        }
        return ids;
    }

    /** 期间内银行日记账的发生额（借方 - 贷方） */
    public static BigDecimal getAmountByPeriod(long periodId, long accountId, long orgId, long currencyId) {
        QFilter filter = new QFilter("org", "=", orgId).and("accountbank", "=", accountId)
                .and("currency", "=", currencyId).and("period", "=", periodId);
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(JOURNAL, "debitamount,creditamount", new QFilter[]{filter})) {
            // Sums debit minus credit over the period's journals; a period without journals gives
            // zero. For example, debit 500 and credit 200 give 300.
            amount = amount.add(row.getBigDecimal("debitamount")).subtract(row.getBigDecimal("creditamount"));
        }
        return amount;
    }

    /** 同组织、账户、币别最近一张非暂存的余额调节表 */
    public static DynamicObject getLastBalanceAdjust(long orgId, long accountId, long currencyId) {
        // Bills in saved status and bills with period 0 are excluded.
        QFilter filter = new QFilter("org", "=", orgId).and("bankaccount", "=", accountId).and("currency", "=", currencyId)
                .and("billstatus", "!=", BillStatusEnum.SAVE.getValue()).and("period", "!=", 0L);
        DynamicObjectCollection rows = QueryServiceHelper.query("cas_balanceadjust", "id,billno,billstatus,bizdate",
                new QFilter[]{filter}, "bizdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Date endOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }
}
