/*
 * Runs the cash-management period jobs end to end against JSON-like fixture data. Each test builds
 * single-quoted data text from small builder helpers and runs one named operation on an entity
 * through the Runs helpers. It then checks the success ids, the joined messages and the rows that
 * were changed or left in the Store. The fixture from base gives three organisations, periods 1 to
 * 3 of 2024, two bank accounts and a cashier initialisation per organisation, so most tests differ
 * only in the rows appended after it. Tests often run again on an edited copy of the same text,
 * made with replace, to reach a refusal path.
 */
package kd.fi.cas;

import static kd.fi.cas.Runs.changed;
import static kd.fi.cas.Runs.changedOne;
import static kd.fi.cas.Runs.messages;
import static kd.fi.cas.Runs.run;
import static kd.fi.cas.Runs.runWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/** Initialisation, balance adjustment, bank auto-match and period check-out, each run as the start runs it. */
public class PeriodJobsTest {

    /**
     * Builds a reference to a row of another entity as an entity/id pair, the shape refId reads
     * back; for example ref("bos_org", 100) yields {'entity':'bos_org','id':100}.
     */
    private static String ref(String entity, long id) {
        return "{'entity':'" + entity + "','id':" + id + "}";
    }

    /**
     * The number is "20240" followed by n, so it reads as yyyyMM only for n from 1 to 9; for
     * example period(12, 2, ...) gives number 202402 and name 2024年2期. base registers ids 11, 12
     * and 13 as periods 1, 2 and 3, and the tests refer to periods by these ids.
     */
    private static String period(long id, int n, String begin, String end) {
        return "{'id':" + id + ",'number':'20240" + n + "','name':'2024年" + n + "期','periodtype':" + ref("bd_periodtype", 1)
                + ",'periodyear':2024,'periodnumber':" + n + ",'begindate':'" + begin + "','enddate':'" + end + "','isadjustperiod':false}";
    }

    /**
     * Both the number and the bank account number are "622" followed by the id, for example 622201
     * for id 201; the import test finds account 202 by the text 622202, so the two must stay in
     * step.
     */
    private static String account(long id, long org) {
        return "{'id':" + id + ",'number':'622" + id + "','name':'账户" + id + "','bankaccountnumber':'622" + id
                + "','opendate':'2023-01-01','createorg':" + ref("bos_org", org) + ",'openorg':" + ref("bos_org", org)
                + ",'currency':[{'fbasedataid':" + ref("bd_currency", 1) + "}]}";
    }

    /** 出纳初始化：启用 1 期，当前期间 current，银行分录 account 的日记账初始余额 balance */
    private static String cashInit(long id, long org, long current, boolean finished, long account, int balance) {
        // An account of 0 leaves out the bank entry altogether, as for organisation 102 in base.
        return "{'id':" + id + ",'org':" + ref("bos_org", org) + ",'standardcurrency':" + ref("bd_currency", 1)
                + ",'periodtype':" + ref("bd_periodtype", 1) + ",'exratetable':" + ref("bd_exratetable", 1)
                + ",'startperiod':" + ref("bd_period", 11) + ",'currentperiod':" + ref("bd_period", current)
                + ",'isfinishinit':" + finished + (account == 0 ? "" : ",'entrybank':[{'bank_accountbank':" + ref("bd_accountbanks", account)
                + ",'bank_currency':" + ref("bd_currency", 1) + ",'bank_journalbalance':" + balance + "}]") + "}";
    }

    /**
     * Organisations 100 and 101 get accounts 201 and 202 and finished cashier initialisations 300
     * and 301, whose current period is the argument and whose opening journal balances are 1000
     * and 500. Initialisation 302 for org 102 stays at period 11, equal to its start period, which
     * the anticheckout test relies on for a refusal. The text has no outer braces, so callers
     * append further entity lists after a comma.
     */
    private static String base(long current) {
        return "'bos_org':[{'id':100,'number':'O1','name':'华东公司'},{'id':101,'number':'O2','name':'华南公司'},"
                + "{'id':102,'number':'O3','name':'华北公司'}],'bd_currency':[{'id':1,'number':'CNY','name':'人民币'}],"
                + "'bd_periodtype':[{'id':1}],'bd_exratetable':[{'id':1}],'bd_period':[" + period(11, 1, "2024-01-01", "2024-01-31") + ","
                + period(12, 2, "2024-02-01", "2024-02-29") + "," + period(13, 3, "2024-03-01", "2024-03-31") + "],"
                + "'bd_accountbanks':[" + account(201, 100) + "," + account(202, 101) + "],'cas_cashmgtinit':["
                + cashInit(300, 100, current, true, 201, 1000) + "," + cashInit(301, 101, current, true, 202, 500) + ","
                + cashInit(302, 102, 11, true, 0, 0) + "]";
    }

    /** 日记账余额（type 2）的一行：组织、账户（0 为无）、期间，其余字段 more */
    private static String balance(long id, long org, long account, long period, String more) {
        // The more text is inserted as is, so it must start with a comma; an account of 0 drops
        // the accountbank key, giving an organisation-level row such as 701 in the anticheckout
        // test.
        return "{'id':" + id + ",'type':'2','org':" + ref("bos_org", org) + (account == 0 ? "" : ",'accountbank':" + ref("bd_accountbanks", account))
                + ",'currency':" + ref("bd_currency", 1) + ",'period':" + ref("bd_period", period) + more + "}";
    }

    /**
     * The tests use status 1 for an open period, 2 for a check-out in progress and 3 for a closed
     * period, matching the messages they expect for each.
     */
    private static String checkout(long id, long org, long period, int status) {
        return "{'id':" + id + ",'org':" + ref("bos_org", org) + ",'period':" + ref("bd_period", period) + ",'checkoutstatus':" + status + "}";
    }

    /** 银行对账单（isStatement）或银行日记账的一行，2 期 */
    private static String line(long id, boolean isStatement, String date, int debit, int credit) {
        // Every line belongs to org 100, account 201 and period 12. Only the date key differs:
        // bizdate for a statement and bookdate for a journal. Each line starts unticked with
        // ischeck '0'.
        return "{'id':" + id + ",'org':" + ref("bos_org", 100) + ",'accountbank':" + ref("bd_accountbanks", 201) + ",'currency':"
                + ref("bd_currency", 1) + ",'period':" + ref("bd_period", 12) + ",'" + (isStatement ? "bizdate" : "bookdate") + "':'"
                + date + "','debitamount':" + debit + ",'creditamount':" + credit + ",'ischeck':'0','isvalid':'1','isbank':'1'}";
    }

    /** 对账初始化：2 期，银行分录的对账单余额、调整后日记账总余额与调整后对账单总余额 */
    private static String recInit(long id, long org, long account, boolean finished, int statement, int journalAdj, int statementAdj) {
        // Both the initial and the current period are fixed at id 12, so every reconciliation
        // initialisation built here belongs to 2024 period 2.
        return "{'id':" + id + ",'billno':'RI" + id + "','org':" + ref("bos_org", org) + ",'initperiod':" + ref("bd_period", 12)
                + ",'currentperiod':" + ref("bd_period", 12) + ",'isfinishinit':" + finished + ",'createtime':'2024-02-01',"
                + "'entrybank':[{'bank_accountbank':" + ref("bd_accountbanks", account) + ",'bank_currency':" + ref("bd_currency", 1)
                + ",'bank_statementbalance':" + statement + ",'bank_journalsumbalanceadj':" + journalAdj
                + ",'bank_statementbalanceadj':" + statementAdj + "}]}";
    }

    /**
     * Adds one cas_rec_edc row for org 100 with recperiod 12; it is appended in the tests where
     * checkout or balance work with reconciliation data for that organisation.
     */
    private static String recEdc() {
        return "'cas_rec_edc':[{'id':800,'org':" + ref("bos_org", 100) + ",'recperiod':" + ref("bd_period", 12) + "}]";
    }

    /**
     * Reads the id out of the reference map held under key; a missing key ends in a
     * NullPointerException, so it is used only on keys the operation is expected to fill.
     */
    private static long refId(Map<String, Object> row, String key) {
        return ((Number) ((Map<?, ?>) row.get(key)).get("id")).longValue();
    }

    /**
     * Goes through the value's text so that compareTo can test numeric equality whatever the
     * stored type or scale; for example 1250 and 1250.00 compare as equal where equals would not.
     */
    private static BigDecimal dec(Object v) {
        return new BigDecimal(String.valueOf(v));
    }

    @Test
    public void checkoutClosesPeriodRollsBalancesAndRefusesClosedOne() {
        // Orgs 100 and 101 are open in period 12 and org 102 is already closed. Org 100 has
        // opening balances of 1000, and its journal has a debit of 300 and a credit of 50 in the
        // period.
        String data = base(12) + ",'cas_finalcheckout':[" + checkout(500, 100, 12, 1) + "," + checkout(501, 101, 12, 1) + ","
                + checkout(502, 102, 12, 3) + "],'cas_bankjournal':[" + line(600, false, "2024-02-10", 300, 0) + ","
                + line(601, false, "2024-02-12", 0, 50) + "],'cas_journalbalance':[" + balance(700, 100, 201, 12, ",'monthstart':1000,'monthbalance':1000,'yearstart':1000,'yearbalance':1000")
                + "]";
        // Three ids run in one batch, so a single run covers two successful check-outs and one
        // refusal.
        OperationResult r = run(data, "cas_finalcheckout", "checkout", "500,501,502");
        // Only the closed record 502 fails; its message gives the organisation number and name and
        // the period name.
        assertEquals(Arrays.asList(500L, 501L), r.getSuccessPkIds());
        assertEquals("O3华北公司2024年2期结账成功，无法再次结账。", messages(r));
        // A successful check-out marks the record closed (3).
        assertEquals(3L, ((Number) changedOne("cas_finalcheckout", 500).get("checkoutstatus")).longValue());
        // The cashier initialisation of org 100 moves on from period 12 to period 13.
        assertEquals(13L, refId(changedOne("cas_cashmgtinit", 300), "currentperiod"));
        // The month balance is recomputed from the period's movements: 1000 + 300 debit − 50
        // credit = 1250.
        assertEquals(0, dec(changedOne("cas_journalbalance", 700).get("monthbalance")).compareTo(new BigDecimal(1250)));
        // A new balance row for period 13 is expected, opening with the 1250 that closed period
        // 12.
        Map<String, Object> next = changed("cas_journalbalance").stream().filter(m -> refId(m, "period") == 13L).findFirst().get();
        assertEquals(0, dec(next.get("monthstart")).compareTo(new BigDecimal(1250)));
        // One check-out record for period 13 is created for each organisation that closed, two in
        // all.
        assertEquals(2, changed("cas_finalcheckout").stream().filter(m -> refId(m, "period") == 13L).count());
        // 已结账的记录不因未收款的收款单改为结账失败
        r = runWith("{'cs087':true}", data + ",'cas_recbill':[{'id':800,'org':" + ref("bos_org", 102) + ",'bizdate':'2024-02-10','billstatus':'C'}]",
                "cas_finalcheckout", "checkout", "502", "{}");
        assertEquals("O3华北公司2024年2期结账成功，无法再次结账。", messages(r));
        // Nothing is written for the refused record, so the run changes no check-out rows.
        assertTrue(changed("cas_finalcheckout").isEmpty());
    }

    @Test
    public void checkoutInClosePeriodFlowReportsCheckItems() {
        String data = base(12) + ",'cas_finalcheckout':[" + checkout(502, 102, 12, 3) + "," + checkout(503, 101, 12, 2) + "]";
        // With closeCacheKey in the options, each refusal is expected to carry a check-item title
        // before the message.
        OperationResult r = run(data, "cas_finalcheckout", "checkout", "502,503", "{'closeCacheKey':'k1'}");
        // 502 is closed and 503 is in progress (2), so both fail and the result as a whole is a
        // failure.
        assertFalse(r.isSuccess());
        assertTrue(messages(r).contains("无需再次结账：O3华北公司2024年2期结账成功，无法再次结账。"));
        assertTrue(messages(r).contains("重复操作：正在结账，请勿重复操作。"));
    }

    @Test
    public void checkoutWithReconciliationNeedsBalancedAdjustment() {
        // Org 100 has a finished reconciliation initialisation with a statement balance of 1000. A
        // journal debit of 300 on the 10th and a statement credit of 300 on the 11th are both
        // unticked.
        String data = base(12) + "," + recEdc() + ",'cas_finalcheckout':[" + checkout(500, 100, 12, 1) + "],'cas_rec_init':["
                + recInit(900, 100, 201, true, 1000, 0, 0) + "],'cas_bankjournal':[" + line(600, false, "2024-02-10", 300, 0)
                + "],'cas_bankstatement':[" + line(601, true, "2024-02-11", 0, 300) + "]";
        OperationResult r = run(data, "cas_finalcheckout", "checkout", "500");
        // messages(r) is passed as the assertion message, so a failure shows why check-out was
        // refused.
        assertTrue(messages(r), r.isSuccess());
        // Check-out writes a balance adjustment in status B whose two adjusted sides are equal.
        Map<String, Object> adjust = changed("cas_balanceadjust").get(0);
        assertEquals("B", adjust.get("billstatus"));
        assertEquals(0, dec(adjust.get("adjustjournalamt")).compareTo(dec(adjust.get("adjuststatementamt"))));
        // The expected 1600 traces as the journal's 1000 opening plus the 300 debit, which makes
        // 1300. The 300 statement credit, not yet in the journal, is added to that.
        assertEquals(0, dec(adjust.get("adjustjournalamt")).compareTo(new BigDecimal(1600)));

        // 对账初始余额少录：调整后不平，不能结账；未完成对账初始化也不能结账
        r = run(data.replace("'bank_statementbalance':1000", "'bank_statementbalance':900"), "cas_finalcheckout", "checkout", "500");
        assertTrue(messages(r).contains("余额调节表调整后余额不平，不能结账"));
        assertTrue(changed("cas_balanceadjust").isEmpty());
        // The replace target includes createtime so that only the reconciliation initialisation's
        // flag changes, not the cashier initialisations'.
        r = run(data.replace("'isfinishinit':true,'createtime'", "'isfinishinit':false,'createtime'"), "cas_finalcheckout", "checkout", "500");
        assertTrue(messages(r).contains("请先完成对账初始化再结账"));
    }

    @Test
    public void anticheckoutReturnsToPreviousPeriod() {
        // In period 13, org 100 has a closed period-12 record (500) and an open period-13 record
        // (510). Org 101 has an open period-13 record, and org 102 has a record for period 11, its
        // start period. Row 700 holds period-12 totals after a 300 debit, and 701 is an empty
        // org-level row for period 13.
        String data = base(13) + ",'cas_finalcheckout':[" + checkout(500, 100, 12, 3) + "," + checkout(510, 100, 13, 1) + ","
                + checkout(511, 101, 13, 1) + "," + checkout(512, 102, 11, 1) + "],'cas_bankjournal':[" + line(600, false, "2024-02-10", 300, 0)
                + "],'cas_journalbalance':[" + balance(700, 100, 201, 12, ",'monthstart':1000,'monthdebit':300,'monthbalance':1300,'yearstart':1000,"
                + "'yeardebit':300,'yearbalance':1300,'isbalanced':'1'") + "," + balance(701, 100, 0, 13, "") + "]";
        OperationResult r = run(data, "cas_finalcheckout", "anticheckout", "510,511");
        assertEquals(Arrays.asList(510L, 511L), r.getSuccessPkIds());
        // The cashier initialisation goes back from period 13 to period 12.
        assertEquals(12L, refId(changedOne("cas_cashmgtinit", 300), "currentperiod"));
        // The previous period's record 500 is reopened with status 1.
        assertEquals(1L, ((Number) changedOne("cas_finalcheckout", 500).get("checkoutstatus")).longValue());
        // The later period's open record and its balance row are removed from the Store
        // altogether.
        assertTrue(Store.get().load("cas_finalcheckout", 510L) == null && Store.get().load("cas_journalbalance", 701L) == null);
        // The expected month balance is 1000, equal to the row's month start; before the run the
        // row held 1300.
        assertEquals(0, dec(changedOne("cas_journalbalance", 700).get("monthbalance")).compareTo(new BigDecimal(1000)));

        r = run(data, "cas_finalcheckout", "anticheckout", "512");
        // Org 102's current period 11 equals its start period 11, so there is no earlier period to
        // return to.
        assertEquals("华北公司当前期间和启用期间一致，不能反结账。", messages(r));
        // The replace turns every status-1 record into status 2, so 510 counts as a check-out in
        // progress and is refused.
        r = run(data.replace("'checkoutstatus':1}", "'checkoutstatus':2}"), "cas_finalcheckout", "anticheckout", "510");
        assertEquals("华东公司正在结账，请等待结账完成后再操作。", messages(r));
    }

    @Test
    public void recInitFinishWritesStatementBalanceAndAdjustment() {
        // 900 is balanced at 1000 on each side; 901 has an adjusted journal total of 500 against
        // an adjusted statement total of 400.
        String data = base(12) + ",'cas_rec_init':[" + recInit(900, 100, 201, false, 1000, 1000, 1000) + ","
                + recInit(901, 101, 202, false, 500, 500, 400) + "]";
        OperationResult r = run(data, "cas_rec_init", "finishinit", "900,901");
        // Only 900 finishes; 901 is refused with a message that names the account and its
        // currency.
        assertEquals(Arrays.asList(900L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("“账户202人民币”的调整后日记账总余额与调整后对账单总余额不平衡"));
        // The flag is read back from the Store, so the test checks that the finish was stored and
        // not just reported.
        assertTrue(Store.get().load("cas_rec_init", 900L).getBoolean("isfinishinit"));
        // Finishing writes a balance row of type 3 that opens with the 1000 statement balance,
        // apart from the type-2 journal rows that balance builds.
        Map<String, Object> balance = changed("cas_journalbalance").get(0);
        assertEquals("3", balance.get("type"));
        assertEquals(0, dec(balance.get("monthstart")).compareTo(new BigDecimal(1000)));
        // A balanced adjustment in status C is written along with the initialisation.
        Map<String, Object> adjust = changed("cas_balanceadjust").get(0);
        assertEquals("C", adjust.get("billstatus"));
        assertEquals("isbalanced", "1", adjust.get("isbalanced"));

        // With the flag already true, a second finish is refused as a repeated operation.
        r = run(data.replace("'isfinishinit':false", "'isfinishinit':true"), "cas_rec_init", "finishinit", "900");
        assertEquals("已结束对账初始化，不允许重复操作。", messages(r));
    }

    @Test
    public void autoMatchTicksEqualStatementAndJournal() {
        // The 300 statement credit on the 5th pairs with the 300 journal debit on the 4th. The 80
        // statement debit and the 20 journal credit differ in amount. Check result 1202 has no
        // bank account.
        String data = base(12) + ",'cas_reconciliationrule':[{'id':950,'enable':'1'}],'cas_bankstatement':["
                + line(1001, true, "2024-02-05", 0, 300) + "," + line(1002, true, "2024-02-06", 80, 0) + "],'cas_bankjournal':["
                + line(1101, false, "2024-02-04", 300, 0) + "," + line(1102, false, "2024-02-07", 0, 20) + "],'cas_checkresult':["
                + "{'id':1200,'org':" + ref("bos_org", 100) + ",'accountbank':" + ref("bd_accountbanks", 201) + ",'currency':" + ref("bd_currency", 1)
                + "},{'id':1202,'org':" + ref("bos_org", 100) + ",'currency':" + ref("bd_currency", 1) + "}]";
        // The match date range comes from the options and spans all of period 2.
        OperationResult r = run(data, "cas_checkresult", "automatch", "1200,1202",
                "{'checkBeginDate':'2024-02-01 00:00:00','checkEndDate':'2024-02-29 00:00:00'}");
        // The row without a bank account is refused, while the complete row still runs.
        assertEquals("请填写组织、银行账户和币别。", messages(r));
        // One match result is written, with two entries: the count of one matched statement line
        // plus one matched journal line.
        assertEquals(1, changed("cas_checkedresult").size());
        assertEquals(2, ((List<?>) changed("cas_checkedresult").get(0).get("entry")).size());
        // Only the matched statement line is ticked; the 80 line stays unticked.
        assertTrue(Store.get().load("cas_bankstatement", 1001L).getBoolean("ischeck"));
        assertFalse(Store.get().load("cas_bankstatement", 1002L).getBoolean("ischeck"));
    }

    @Test
    public void balanceGeneratesAdjustmentForAccount() {
        // Org 100's journal runs from the 1000 opening balance plus a 300 debit on the 10th; check
        // result 1201 has no currency.
        String data = base(12) + "," + recEdc() + ",'cas_rec_init':[" + recInit(900, 100, 201, true, 1000, 0, 0) + "],'cas_bankjournal':["
                + line(600, false, "2024-02-10", 300, 0) + "],'cas_checkresult':[{'id':1200,'org':" + ref("bos_org", 100)
                + ",'accountbank':" + ref("bd_accountbanks", 201) + ",'currency':" + ref("bd_currency", 1)
                + ",'enddate':'2024-02-20','bizdateend':'2024-02-20'},{'id':1201,'org':" + ref("bos_org", 100) + ",'accountbank':"
                + ref("bd_accountbanks", 201) + ",'enddate':'2024-02-20'}]";
        OperationResult r = run(data, "cas_checkresult", "balance", "1200,1201");
        // The row without a currency is refused with its own message.
        assertEquals("币种不能为空。", messages(r));
        Map<String, Object> adjust = changed("cas_balanceadjust").get(0);
        // An adjustment made by balance starts in status A and belongs to period 12.
        assertEquals("A", adjust.get("billstatus"));
        assertEquals(12L, refId(adjust, "period"));
        // The journal balance traces as 1000 + 300 = 1300. The statement side also reaches 1300,
        // the 1000 statement balance plus the 300 journal debit not on the statement, so the
        // adjustment is marked balanced.
        assertEquals(0, dec(adjust.get("journalbalance")).compareTo(new BigDecimal(1300)));
        assertEquals(0, dec(adjust.get("adjuststatementamt")).compareTo(new BigDecimal(1300)));
        assertEquals("1", adjust.get("isbalanced"));
    }

    @Test
    public void balanceTakesUnreachedStatementsUpToEndDate() {
        // Statement credits of 40 on the 12th and 70 on the 25th are unticked, and the end date is
        // the 20th.
        String data = base(12) + "," + recEdc() + ",'cas_rec_init':[" + recInit(900, 100, 201, true, 1000, 0, 0) + "],'cas_bankstatement':["
                + line(700, true, "2024-02-12", 0, 40) + "," + line(701, true, "2024-02-25", 0, 70) + "],'cas_checkresult':[{'id':1200,'org':"
                + ref("bos_org", 100) + ",'accountbank':" + ref("bd_accountbanks", 201) + ",'currency':" + ref("bd_currency", 1)
                + ",'enddate':'2024-02-20','bizdateend':'2024-02-20'}]";
        run(data, "cas_checkresult", "balance", "1200");
        Map<String, Object> adjust = changed("cas_balanceadjust").get(0);
        // Only the 40 line falls on or before the end date, so one entry is taken.
        assertEquals(1, ((List<?>) adjust.get("enter_entry")).size());
        // 1000 journal balance + 40 = 1040; the 70 line, dated after the 20th, is left out.
        assertEquals(0, dec(adjust.get("adjustjournalamt")).compareTo(new BigDecimal(1040)));
        // Saving a bare adjustment dated the 20th is expected to fill in the same single entry.
        run(data + ",'cas_balanceadjust':[" + adjust(1300, "A", "2024-02-20", 0, 0) + "]", "cas_balanceadjust", "save", "1300");
        assertEquals(1, ((List<?>) changedOne("cas_balanceadjust", 1300).get("enter_entry")).size());
    }

    /**
     * Builds a balance adjustment for org 100, account 201 and period 12, with the given status,
     * business date and two adjusted amounts.
     */
    private static String adjust(long id, String status, String bizdate, int journal, int statement) {
        return "{'id':" + id + ",'billno':'YE" + id + "','billstatus':'" + status + "','org':" + ref("bos_org", 100) + ",'period':"
                + ref("bd_period", 12) + ",'bankaccount':" + ref("bd_accountbanks", 201) + ",'currency':" + ref("bd_currency", 1)
                + ",'bizdate':'" + bizdate + "','adjustjournalamt':" + journal + ",'adjuststatementamt':" + statement + "}";
    }

    @Test
    public void balanceAdjustSaveAndSubmitRecomputeAmounts() {
        // 1300 is dated the 20th with zero amounts; 1301 is dated the 25th with 5 on each side.
        String data = base(12) + ",'cas_rec_init':[" + recInit(900, 100, 201, true, 1000, 0, 0) + "],'cas_bankjournal':["
                + line(600, false, "2024-02-10", 300, 0) + "],'cas_balanceadjust':[" + adjust(1300, "A", "2024-02-20", 0, 0) + ","
                + adjust(1301, "A", "2024-02-25", 5, 5) + "]";
        // Saving recomputes the stored amounts, so the zeros in the data do not survive.
        OperationResult r = run(data, "cas_balanceadjust", "save", "1300,1301");
        assertEquals(Arrays.asList(1300L, 1301L), r.getSuccessPkIds());
        Map<String, Object> saved = changedOne("cas_balanceadjust", 1300);
        // Both sides become 1300: the journal side is 1000 + the 300 debit, and the statement side
        // is 1000 + the unticked 300 journal debit. That journal line is listed as the one bank
        // entry.
        assertEquals(0, dec(saved.get("adjustjournalamt")).compareTo(new BigDecimal(1300)));
        assertEquals(0, dec(saved.get("adjuststatementamt")).compareTo(new BigDecimal(1300)));
        assertEquals(1, ((List<?>) saved.get("bank_entry")).size());

        // 1301 is balanced at 5 and 5, so submit moves it to B.
        r = run(data, "cas_balanceadjust", "submit", "1301");
        assertEquals("B", changedOne("cas_balanceadjust", 1301).get("billstatus"));
        // The replace gives 1300 a journal side of 9 against 0. Submit is expected to refuse it as
        // unbalanced, checking the amounts as given.
        r = run(data.replace("'adjustjournalamt':0", "'adjustjournalamt':9"), "cas_balanceadjust", "submit", "1300");
        assertEquals("调整后余额不平，不能提交。", messages(r));
    }

    @Test
    public void balanceAdjustUndoIsRefusedWhileLaterOnesExist() {
        // 1300 is audited (C) and dated the 20th; 1301 is submitted (B) and dated the 25th.
        String data = base(12) + ",'cas_balanceadjust':[" + adjust(1300, "C", "2024-02-20", 0, 0) + ","
                + adjust(1301, "B", "2024-02-25", 0, 0) + "]";
        // Unaudit of 1300 is refused because an adjustment dated after it exists, and the message
        // gives the date.
        OperationResult r = run(data, "cas_balanceadjust", "unaudit", "1300");
        assertTrue(messages(r).startsWith("反审批失败。2024-02-20之后存在余额调节表"));
        // Unsubmit returns 1301 to status A.
        r = run(data, "cas_balanceadjust", "unsubmit", "1301");
        assertEquals("A", changedOne("cas_balanceadjust", 1301).get("billstatus"));
        // Deleting both adjustments in one batch succeeds.
        r = run(data, "cas_balanceadjust", "delete", "1300,1301");
        assertEquals(Arrays.asList(1300L, 1301L), r.getSuccessPkIds());
        // Deleting 1300 on its own is expected to fail.
        r = run(data, "cas_balanceadjust", "delete", "1300");
        assertTrue(messages(r).startsWith("删除失败。"));
    }

    @Test
    public void cashMgtInitFinishChecksSettingAndState() {
        // The replace target includes account 202, so only initialisation 301 is set back to
        // unfinished.
        String data = base(12).replace("'isfinishinit':true,'entrybank':[{'bank_accountbank':{'entity':'bd_accountbanks','id':202}",
                "'isfinishinit':false,'entrybank':[{'bank_accountbank':{'entity':'bd_accountbanks','id':202}");
        OperationResult r = run(data, "cas_cashmgtinit", "finishinit", "300,301");
        // 300 is already finished and is refused; 301 finishes.
        assertEquals(Arrays.asList(301L), r.getSuccessPkIds());
        assertEquals("组织“华东公司”已结束初始化。", messages(r));
        // Saving is expected to be refused with the finished-initialisation message.
        r = run(data, "cas_cashmgtinit", "save", "300,301");
        assertEquals("已完成出纳初始化，不允许保存。", messages(r));
    }

    @Test
    public void recInitSaveAndBatchSaveTakeOrgInitialisation() {
        // 900 and 901 are both for org 100 in period 12, and 902 names only org 101. Balance row
        // 700 gives org 101's account 202 a month start of 700.
        String data = base(12) + ",'cas_rec_init':[" + recInit(900, 100, 201, false, 0, 0, 0) + "," + recInit(901, 100, 201, false, 0, 0, 0)
                + ",{'id':902,'org':" + ref("bos_org", 101) + "}],'cas_journalbalance':[" + balance(700, 101, 202, 12, ",'monthstart':700") + "]";
        // Saving 900 is refused because 901 already covers the same organisation and period.
        OperationResult r = run(data, "cas_rec_init", "save", "900");
        assertEquals("组织：华东公司，已存在2024年2期期间的对账初始化数据，请修改。", messages(r));
        // 内部账户默认不列入
        String inner = account(203, 101).replace("'opendate'", "'finorgtype':'1','opendate'");
        // Account 203 is added for org 101 but marked finorgtype '1', so batch save lists only
        // account 202.
        r = run(data.replace(account(202, 101), account(202, 101) + "," + inner), "cas_rec_init", "batchsave", "902");
        assertTrue(messages(r), r.isSuccess());
        Map<String, Object> saved = changedOne("cas_rec_init", 902);
        // The initial period is taken from org 101's cashier initialisation, whose current period
        // is 12.
        assertEquals(12L, refId(saved, "initperiod"));
        List<?> banks = (List<?>) saved.get("entrybank");
        assertEquals(1, banks.size());
        // The single entry's journal balance comes from the 700 month start of balance row 700.
        assertEquals(0, dec(((Map<?, ?>) banks.get(0)).get("bank_journalbalance")).compareTo(new BigDecimal(700)));
    }

    @Test
    public void recInitImportsFillPeriodsAndUnreachedStatements() {
        // The import row names the organisation, account and currency by their numbers instead of
        // by id.
        String rows = ",'cas_rec_init':[{'id':910,'billno':'RI910','org':{'number':'O2'},'entrybank':[{'bank_accountbank':"
                + "{'bankaccountnumber':'622202'},'bank_currency':{'number':'CNY'},'bank_statementbalance':80}]}]";
        OperationResult r = run(base(12) + rows, "cas_rec_init", "import", "910", "{'importtype':'new'}");
        assertTrue(messages(r), r.isSuccess());
        Map<String, Object> imported = changedOne("cas_rec_init", 910);
        // The numbers resolve to org 101 and account 202, and the initial period is filled in as
        // 12.
        assertEquals(101L, refId(imported, "org"));
        assertEquals(12L, refId(imported, "initperiod"));
        assertEquals(202L, refId((Map<String, Object>) ((List<?>) imported.get("entrybank")).get(0), "bank_accountbank"));

        // 900 (org 100) is unfinished and 901 (org 101) is finished. Rows 920 and 921 are
        // unreached items for O1 and O2, dated in January.
        String unreached = ",'cas_rec_init':[" + recInit(900, 100, 201, false, 0, 0, 0) + "," + recInit(901, 101, 202, true, 0, 0, 0)
                + ",{'id':920,'org':{'number':'O1'},'bankaccount':{'number':'622201'},'currency':{'number':'CNY'},"
                + "'bizdate':'2024-01-20','description':'未达收款','creditamount':60},{'id':921,'org':{'number':'O2'},"
                + "'bankaccount':{'number':'622202'},'currency':{'number':'CNY'},'bizdate':'2024-01-21','debitamount':10}]";
        r = run(base(12) + unreached, "cas_rec_init", "importunreach", "920,921");
        // 921, for O2, is refused because that organisation's initialisation is already finished.
        assertEquals("组织编码：“O2”已经结束初始化或未配置初始化。", messages(r));
        // Only 920 becomes a bank statement line; its credit of 60 gives direction 2, and it takes
        // the initialisation's period 12.
        Map<String, Object> statement = changed("cas_bankstatement").get(0);
        assertEquals(1, changed("cas_bankstatement").size());
        assertEquals("2", statement.get("direction"));
        assertEquals(12L, refId(statement, "recinitperiod"));
        // The imported row itself is not stored as a reconciliation initialisation.
        assertTrue(Store.get().load("cas_rec_init", 920L) == null);
    }

    @Test
    public void undoingInitialisationChecksState() {
        String data = base(12) + ",'cas_rec_init':[" + recInit(900, 100, 201, false, 0, 0, 0) + "," + recInit(901, 101, 202, true, 0, 0, 0)
                + "]";
        // Only the finished initialisation 901 can be undone; 900 is refused.
        OperationResult r = run(data, "cas_rec_init", "antiinit", "900,901");
        assertEquals(Arrays.asList(901L), r.getSuccessPkIds());
        assertEquals("只允许对已结束初始化的数据进行反初始化处理。", messages(r));
        // Undoing org 100's cashier initialisation is refused while a reconciliation
        // initialisation exists for that organisation.
        r = run(data, "cas_cashmgtinit", "antiinit", "300");
        assertEquals("当前期间已启用对账或存在对账初始化，如需继续请先停用当前期间对账和对账初始化。", messages(r));
    }
}
