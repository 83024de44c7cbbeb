/*
 * Books and unbooks bank and cash journals for payment, receipt, agent payment and exchange bills.
 * Booking builds journals with BookJournalBuilder and saves them, but skips bills that already
 * have a journal; validation runs the same builder in validate mode. Unbooking deletes the
 * journals whose source id is among the bill ids. The cancel checks that callers may run first
 * refuse when a journal is ticked or falls before the org's current cashier period. Bills and
 * journals are linked only through sourcebillid.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 日记账登记与取消：业务单据付款、收款、兑换时生成银行/现金日记账，取消时删除
 */
public class JournalServiceAdapter {
    private static final String[] JOURNALS = {"cas_bankjournal", "cas_cashjournal"};
    private static final String[] BOOK_BILLS = {"cas_paybill", "cas_recbill", "cas_agentpaybill", "cas_exchangebill"};

    public void validateBook(BookJournalBuilder builder, DynamicObject bill) {
        // The caller's builder is switched to validate mode and stays in it afterwards. Its result
        // is discarded, so only a thrown exception matters.
        builder.setIsValidata(Boolean.TRUE);
        builder.build(bill);
    }

    public void validateBooks(BookJournalBuilder builder, List<DynamicObject> bills, Map<Long, Exception> errorResult) {
        for (DynamicObject bill : bills) {
            try {
                validateBook(builder, bill);
            } catch (Exception e) {
                // Each failure is recorded under its bill id and the loop goes on, so one bad bill
                // does not hide the others.
                errorResult.put(bill.getLong("id"), e);
            }
        }
    }

    public void book(DynamicObject bill) {
        // Any existing bank or cash journal blocks booking, which keeps repeated calls from
        // duplicating journals.
        if (!getJournals(Collections.singleton(bill.getPkValue())).isEmpty()) {
            return;
        }
        List<DynamicObject> journals = new BookJournalBuilder().build(bill);
        SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
    }

    public void bookBatch(Collection<Long> billIds) {
        for (String entity : BOOK_BILLS) {
            // The same ids are loaded against each of the four bill entities, and every bill found
            // is booked through book.
            for (DynamicObject bill : BusinessDataServiceHelper.load(billIds.toArray(), MetadataServiceHelper.getDataEntityType(entity))) {
                book(bill);
            }
        }
    }

    public void validateCancelBook(DynamicObject bill) {
        String error = cancelError(bill, getJournals(Collections.singleton(bill.getPkValue())), true);
        if (error != null) {
            throw new KDBizException(error);
        }
    }

    /**
     * 批量校验能否取消记账
     *
     * @param journalMap  输出：单据id -> 其日记账
     * @param checkCheck  是否校验日记账已勾对
     */
    public void validateCancelBooks(Map<Long, DynamicObject> billMap, Map<Long, Exception> errorResult,
                                    Map<Long, List<DynamicObject>> journalMap, boolean checkCheck) {
        for (DynamicObject journal : getJournals(new ArrayList<>(billMap.keySet()))) {
            // Journals are grouped by source bill id directly into the caller's map, so that map
            // also serves as output.
            journalMap.computeIfAbsent(journal.getLong("sourcebillid"), k -> new ArrayList<>(2)).add(journal);
        }
        for (Map.Entry<Long, DynamicObject> entry : billMap.entrySet()) {
            // A bill without journals gets an empty list and passes, because cancelError has
            // nothing to refuse.
            List<DynamicObject> journals = journalMap.getOrDefault(entry.getKey(), Collections.emptyList());
            String error = cancelError(entry.getValue(), journals, checkCheck);
            if (error != null) {
                errorResult.put(entry.getKey(), new KDBizException(error));
            }
        }
    }

    public void cancelBook(DynamicObject bill) {
        cancelBooks(Collections.singleton(bill.getLong("id")));
    }

    public void cancelBooks(Collection<Long> billIds) {
        for (String entity : JOURNALS) {
            // Deletes by sourcebillid in both journal entities and does not rerun the cancel
            // checks.
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("sourcebillid", "in", billIds)});
        }
    }

    private List<DynamicObject> getJournals(Collection<?> billIds) {
        List<DynamicObject> journals = new ArrayList<>(4);
        for (String entity : JOURNALS) {
            Collections.addAll(journals, BusinessDataServiceHelper.load(entity, "id,org,bookdate,ischeck,sourcebillid",
                    new QFilter[]{new QFilter("sourcebillid", "in", billIds)}));
        }
        return journals;
    }

    // 已勾对或所在期间已结账的日记账不能取消
    private String cancelError(DynamicObject bill, List<DynamicObject> journals, boolean checkCheck) {
        for (DynamicObject journal : journals) {
            // The first failing journal decides the message. When checkCheck is set, a ticked
            // journal is reported before the period check runs.
            if (checkCheck && journal.getBoolean("ischeck")) {
                return String.format(ResManager.loadKDString("单据%s的日记账已勾对，不能取消记账。", "JournalServiceAdapter_0", "fi-cas-business", new Object[0]), bill.getString("billno"));
            }
            DynamicObject org = journal.getDynamicObject("org");
            // The cashier init record is loaded once per journal. A journal without an org gets no
            // init record and is never treated as closed.
            DynamicObject init = org == null ? null : BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", "currentperiod",
                    new QFilter[]{new QFilter("org", "=", org.getPkValue())});
            if (isClosed(init, journal.getDate("bookdate"))) {
                return String.format(ResManager.loadKDString("单据%s的日记账所在期间已结账，不能取消记账。", "JournalServiceAdapter_1", "fi-cas-business", new Object[0]), bill.getString("billno"));
            }
        }
        return null;
    }

    /**
     * 日期是否在出纳当前期间之前（已结账）
     */
    static boolean isClosed(DynamicObject init, Date date) {
        DynamicObject period = init == null ? null : init.getDynamicObject("currentperiod");
        Date begin = period == null ? null : period.getDate("begindate");
        // Example: if the current period begins on the 1st of a month, a book date on the 28th of
        // the month before counts as closed. The same day or later counts as open, and so does a
        // missing date or a missing period.
        return begin != null && date != null && date.before(begin);
    }
}
