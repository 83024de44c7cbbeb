/*
 * Checks the cash-management bank jobs end to end. Each test joins BASE with its own entity arrays
 * into one seed string of single-quoted, JSON-like rows. It passes that string to Runs.run with an
 * entity, an operation key, the comma-separated ids and, for some tests, an options object. It
 * then asserts on the returned OperationResult, on the rows reported by Runs.changed, or on what
 * Store.get().query still holds. The org, acct, exchangeBill and download helpers only format
 * fragments of that seed string, so a test's outcome is set by the ids, dates and flags it writes
 * into them.
 */
package kd.fi.cas;

import static kd.fi.cas.Runs.changed;
import static kd.fi.cas.Runs.messages;
import static kd.fi.cas.Runs.num;
import static kd.fi.cas.Runs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Services;
import kd.bos.host.Store;

/** Bank statements, journals, exchange, fund-flow items, receipt/payment rules and matching, run as the start runs them. */
public class BankJobsTest {

    /**
     * Format template for a reference to a bos_org row, filled with an id by org(); the single
     * quotes are the seed syntax every run reads.
     */
    private static final String ORG = "{'entity':'bos_org','id':%d}";
    /**
     * Same reference form for a bank account; acct(5) points at account 5, whose openorg is org
     * 100, and acct(6) at account 6, which has no openorg.
     */
    private static final String ACCT = "{'entity':'bd_accountbanks','id':%d}";
    /** Org 100 has finished cash init (current period January 2024), org 200 has not. */
    private static final String BASE = "'bos_org':[{'id':100,'name':'总部','number':'100'},{'id':200,'name':'分部','number':'200'}],"
            + "'bd_currency':[{'id':1},{'id':2}],'bd_periodtype':[{'id':30}],"
            + "'bd_accountbanks':[{'id':5,'bankaccountnumber':'6222','openorg':{'entity':'bos_org','id':100}},{'id':6,'bankaccountnumber':'6333'}],"
            + "'bd_period':[{'id':31,'periodtype':{'entity':'bd_periodtype','id':30},'periodyear':2024,'periodnumber':1,'begindate':'2024-01-01','enddate':'2024-01-31'},"
            + "{'id':32,'periodtype':{'entity':'bd_periodtype','id':30},'periodyear':2024,'periodnumber':2,'begindate':'2024-02-01','enddate':'2024-02-29'}],"
            + "'cas_cashmgtinit':[{'id':40,'org':{'entity':'bos_org','id':100},'isfinishinit':true,'periodtype':{'entity':'bd_periodtype','id':30},"
            + "'startperiod':{'entity':'bd_period','id':31},'currentperiod':{'entity':'bd_period','id':31}}],";
    /** Transaction details of account 5: two in January (one already downloaded as 62), one in March. */
    private static final String DETAILS = "'bei_transdetail_cas':["
            + "{'id':61,'billno':'MX1','company':" + org(100) + ",'accountbank':" + acct(5) + ",'bizdate':'2024-01-05','creditamount':300},"
            + "{'id':62,'billno':'MX2','company':" + org(100) + ",'accountbank':" + acct(5) + ",'bizdate':'2024-01-06','debitamount':80},"
            + "{'id':63,'billno':'MX3','company':" + org(100) + ",'accountbank':" + acct(5) + ",'bizdate':'2024-03-06','debitamount':90}],";

    /**
     * For example, org(100) yields {'entity':'bos_org','id':100}, ready to paste into any field
     * that holds an org.
     */
    private static String org(long id) {
        return String.format(ORG, id);
    }

    /**
     * acct(5) yields {'entity':'bd_accountbanks','id':5}.
     */
    private static String acct(long id) {
        return String.format(ACCT, id);
    }

    /**
     * Builds a saved ('C') exchange bill of org 100 that sells 700 of currency 1 from account 5
     * and buys 100 of currency 2 into account 6. The billno is DH plus the id, for example DH1,
     * and source fills sourcebilltype, where an empty string means a bill with no source.
     */
    private static String exchangeBill(long id, String date, String source) {
        return "{'id':" + id + ",'billno':'DH" + id + "','billstatus':'C','org':" + org(100) + ",'bizdate':'" + date + "','accounttype':'bd_accountbanks',"
                + "'sellingaccount':" + acct(5) + ",'sellingcurrency':{'entity':'bd_currency','id':1},'sellamount':700,"
                + "'buyingaccount':" + acct(6) + ",'buyingcurrency':{'entity':'bd_currency','id':2},'buyamount':100,'sourcebilltype':'" + source + "'}";
    }

    /** Download form: orgs and accounts as multi-select rows (pkid, fbasedataid, fbasedataid_id). */
    private static String download(String entity, long... orgIds) {
        // Collects one multi-select row per org id; pkid reuses the org id, so orgIds 100 and 200
        // give rows with pkid 100 and 200.
        StringBuilder orgs = new StringBuilder();
        for (long id : orgIds) {
            // The comma is skipped only while the builder is still empty, so the first row has no
            // leading separator.
            orgs.append(orgs.length() == 0 ? "" : ",").append("{'pkid':").append(id).append(",'fbasedataid':").append(org(id)).append(",'fbasedataid_id':").append(id).append('}');
        }
        // Every form has id 1, which is why the tests pass "1" as the ids. Each covers 2024-01-01
        // to 2024-01-31 and selects only account 5, so the March detail 63 always falls outside
        // its range.
        return "'" + entity + "':[{'id':1,'begindate':'2024-01-01','enddate':'2024-01-31','org':[" + orgs
                + "],'accountbank':[{'pkid':1,'fbasedataid':" + acct(5) + ",'fbasedataid_id':5}]}]";
    }

    @Test
    public void exchangeBooksJournalsAndClosedPeriodStopsIt() {
        // Bill 1 has no source and bill 2 comes from ap_payapply; both are dated in period 31, the
        // current period of org 100.
        String data = BASE + "'cas_exchangebill':[" + exchangeBill(1, "2024-01-10", "") + "," + exchangeBill(2, "2024-01-11", "ap_payapply") + "]";
        OperationResult r = run(data, "cas_exchangebill", "exchange", "1,2");
        assertEquals(Arrays.asList(1L, 2L), r.getSuccessPkIds());
        // Exchanging moves every bill from 'C' to 'F'.
        assertTrue(changed("cas_exchangebill").stream().allMatch(b -> "F".equals(b.get("billstatus"))));
        List<Map<String, Object>> journals = changed("cas_bankjournal");
        // Two bills give four journals, two for each bill.
        assertEquals(4, journals.size());
        assertEquals("2", journals.get(0).get("direction"));
        // The period is taken from the book date: 2024-01-10 lies between 2024-01-01 and
        // 2024-01-31, so it resolves to period 31.
        assertEquals(31, num(((Map<?, ?>) journals.get(0).get("period")).get("id")));
        assertEquals(true, journals.get(0).get("isvalid"));

        // A date of 2023-12-10 lies before start period 31 of org 100, so the run fails with the
        // closed-period message.
        r = run(BASE + "'cas_exchangebill':[" + exchangeBill(1, "2023-12-10", "") + "]", "cas_exchangebill", "exchange", "1");
        assertFalse(r.isSuccess());
        assertTrue(messages(r).contains("已结账"));
    }

    @Test
    public void cancelExchangeRemovesJournalsUnlessChecked() {
        // Journal 51 comes from bill 1 and is unchecked; journal 52 comes from bill 2 and is
        // checked (ischeck true).
        String journals = "'cas_bankjournal':[{'id':51,'org':" + org(100) + ",'bookdate':'2024-01-10','sourcebillid':1},"
                + "{'id':52,'org':" + org(100) + ",'bookdate':'2024-01-10','sourcebillid':2,'ischeck':true}],";
        // The replace turns the only quoted 'C' in the bill, its status, into 'F', so the bill
        // counts as already exchanged and can be cancelled.
        String data = BASE + journals + "'cas_exchangebill':[" + exchangeBill(1, "2024-01-10", "").replace("'C'", "'F'") + "]";
        assertTrue(run(data, "cas_exchangebill", "cancelexchange", "1").isSuccess());
        assertEquals("C", changed("cas_exchangebill").get(0).get("billstatus"));
        // Only journal 52 is left, so cancelling bill 1 removed its unchecked journal 51 and left
        // the other bill's journal alone.
        assertEquals(1, Store.get().query("cas_bankjournal").size());

        data = BASE + journals + "'cas_exchangebill':[" + exchangeBill(2, "2024-01-10", "").replace("'C'", "'F'") + "]";
        // Bill 2's journal 52 is checked, so the cancel is refused with the checked-journal
        // message.
        assertTrue(messages(run(data, "cas_exchangebill", "cancelexchange", "2")).contains("已勾对"));
    }

    @Test
    public void bankJournalDeleteKeepsImportedJournalsAndThoseOfAnAuditedAdjustment() {
        // Template slots, in order: journal id, account reference, and source code.
        String journal = "{'id':%d,'org':" + org(100) + ",'accountbank':%s,'currency':{'entity':'bd_currency','id':1},'bookdate':'2024-01-11',"
                + "'period':{'entity':'bd_period','id':31},'source':'%s'}";
        // Adjustment 95 is audited ('C') for account 6 in period 31, the same account and period
        // as journal 2.
        String data = BASE + "'cas_balanceadjust':[{'id':95,'billno':'YT95','org':" + org(100) + ",'bankaccount':" + acct(6) + ","
                + "'currency':{'entity':'bd_currency','id':1},'billstatus':'C','bizdate':'2024-01-31','period':{'entity':'bd_period','id':31}}],"
                + "'cas_bankjournal':[" + String.format(journal, 1, acct(5), "1") + "," + String.format(journal, 2, acct(6), "1") + ","
                + String.format(journal, 3, acct(5), "2") + "]";
        // Journal 1 (account 5, source '1') is deleted. Journal 2 is kept because audited
        // adjustment YT95 covers its account and period. Journal 3 is kept because source '2' is
        // not one of the sources that may be deleted.
        OperationResult r = run(data, "cas_bankjournal", "delete", "1,2,3");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("日记账已生成“已审核”状态的余额调节表“YT95”。"));
        assertTrue(messages(r).contains("只能删除手工录入/标准导入/交易明细生成的日记账数据。"));
    }

    @Test
    public void bankJournalSaveIsInvalidBeforeTheBankClosingPeriodOfTheAccountOrg() {
        // Org 100 has a bank closing record at period 32 (February). The journals belong to org
        // 200, but account 5's openorg is org 100, so that org's closing period applies to them.
        String data = BASE + "'cas_rec_edc':[{'id':50,'org':" + org(100) + ",'recperiod':{'entity':'bd_period','id':32}}],'cas_bankjournal':["
                + "{'id':1,'org':" + org(200) + ",'accountbank':" + acct(5) + ",'bookdate':'2024-01-10'},"
                + "{'id':2,'org':" + org(200) + ",'accountbank':" + acct(5) + ",'bookdate':'2024-02-10'},"
                + "{'id':3,'org':" + org(200) + ",'accountbank':" + acct(6) + ",'bookdate':'2024-01-10'}]";
        // The save succeeds for all three; validity is set as a flag rather than refusing the
        // rows.
        assertTrue(run(data, "cas_bankjournal", "save", "1,2,3").isSuccess());
        List<Map<String, Object>> saved = changed("cas_bankjournal");
        // Journal 1 (January, account 5) falls before period 32 and is invalid. Journal 2
        // (February) is valid. Journal 3 is on account 6, which has no openorg, and stays valid.
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(saved.get(0).get("isvalid"), saved.get(1).get("isvalid"), saved.get(2).get("isvalid")));
    }

    @Test
    public void statementDownloadMakesOneStatementPerNewDetail() {
        // 分部未结束出纳初始化：其明细不下载
        String details = DETAILS.replace("'bei_transdetail_cas':[", "'bei_transdetail_cas':[{'id':64,'billno':'MX4','company':" + org(200)
                + ",'accountbank':" + acct(5) + ",'bizdate':'2024-01-07','creditamount':50},");
        // Statement 70 already carries detail 62, the March detail 63 is outside the form's range,
        // and the added detail 64 belongs to uninitialised org 200. That leaves only detail 61 to
        // become a new statement.
        String data = BASE + details + "'cas_bankstatement':[{'id':70,'sourcebillid':62}]," + download("cas_bankstatementdownload", 100, 200);
        OperationResult r = run(data, "cas_bankstatementdownload", "download", "1");
        assertTrue(r.isSuccess());
        // The run still succeeds; org 200's init warning is returned as the message, ending in
        // \r\n.
        assertEquals("请先完成组织 分部 的出纳初始化再下载银行对账单。\r\n", r.getMessage());
        List<Map<String, Object>> statements = changed("cas_bankstatement");
        assertEquals(1, statements.size());
        assertEquals(61L, ((Number) statements.get(0).get("sourcebillid")).longValue());
        // Detail 61 has a credit amount of 300, and its statement gets the integer direction 2.
        assertEquals(2, statements.get(0).get("direction"));
        // The ids of the statements created are reported as the run's success ids.
        assertTrue(r.getSuccessPkIds().contains(((Number) statements.get(0).get("id")).longValue()));

        // With only org 200 selected nothing can be downloaded, and the failure reports that the
        // range has no details rather than the init warning.
        r = run(BASE + DETAILS + download("cas_bankstatementdownload", 200), "cas_bankstatementdownload", "download", "1");
        assertFalse(r.isSuccess());
        assertEquals("日期范围内没有交易明细可下载为对账单。", r.getMessage());
    }

    @Test
    public void journalDownloadBooksNewDetailsOfInitialisedOrgs() {
        // Journal 70 already books detail 62 through sourcebilltype and sourcebillid, so 62 is not
        // booked again.
        String data = BASE + DETAILS + "'cas_bankjournal':[{'id':70,'sourcebilltype':'bei_transdetail_cas','sourcebillid':62}],"
                + download("cas_bankjournaldownload", 100);
        assertTrue(run(data, "cas_bankjournaldownload", "download", "1").isSuccess());
        Map<String, Object> journal = changed("cas_bankjournal").get(0);
        // Journals booked from transaction details get source "5".
        assertEquals("5", journal.get("source"));
        // Detail 61's credit amount of 300 lands as the journal's debit amount of 300.
        assertEquals(300, num(journal.get("debitamount")));

        // Unlike the statement download, the journal download answers org 200 alone with the init
        // message as the whole failure message.
        OperationResult r = run(BASE + DETAILS + download("cas_bankjournaldownload", 200), "cas_bankjournaldownload", "download", "1");
        assertFalse(r.isSuccess());
        assertEquals("请先完成组织 分部 的出纳初始化再下载银行日记账。", r.getMessage());
    }

    @Test
    public void manualStatementsReplaceTheEditedOneAndAreAudited() {
        // Template slots: the input form id, then the JSON of its entry rows. The org, account and
        // currency are fixed to 100, 5 and 1.
        String form = "{'id':%d,'org':" + org(100) + ",'accountbank':" + acct(5) + ",'currency':{'entity':'bd_currency','id':1},'entryentity':[%s]}";
        // Statement 71 already holds voucher number LS9. The field name bankvouvherno is used
        // exactly as the entity stores it.
        String data = BASE + "'cas_bankstatement':[{'id':70},{'id':71,'bankvouvherno':'LS9'}],'cas_bankstatementinput':["
                + String.format(form, 1, "{'bizdate':'2024-01-03','debitamount':10},{'bizdate':'2024-01-04','creditamount':500,'bankvouvherno':'LS1'}") + ","
                + String.format(form, 2, "{'bizdate':'2024-01-03','debitamount':10,'bankvouvherno':'LS9'}") + ","
                + String.format(form, 3, "{'debitamount':10}") + "]";
        // Form 1 has two dated rows. Form 2 repeats LS9, and form 3 has a row without bizdate. The
        // options set source '3' and name statement 70 under 'add'.
        OperationResult r = run(data, "cas_bankstatementinput", "save", "1,2,3", "{'source':'3','isModify':'false','add':'70'}");
        // Form 2 fails on the duplicate voucher number and form 3 on the missing date; form 1
        // still goes through.
        assertTrue(messages(r).contains("流水号[LS9]已存在") && messages(r).contains("请填写日期信息"));
        List<Map<String, Object>> saved = changed("cas_bankstatement");
        // Form 1's two rows become two statements.
        assertEquals(2, saved.size());
        // The saved statements are audited ('C') at once and carry the source passed in the
        // options.
        assertTrue(saved.stream().allMatch(s -> "C".equals(s.get("billstatus")) && "3".equals(s.get("source"))));
        // The debit row gets direction 1 and the credit row direction 2.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(saved.get(0).get("direction"), saved.get(1).get("direction")));
        // Statement 70, the one named under 'add', is gone from the store.
        assertTrue(Store.get().query("cas_bankstatement").stream().noneMatch(s -> s.getLong("id") == 70L));
    }

    @Test
    public void syncBankBillStatusOnlyForBillsBeingPaidThroughTheBank() {
        // Only bill 1 is both in paying status 'G' and committed to the bank; bill 2 is neither,
        // and bill 3 is in 'G' but not committed.
        String data = BASE + "'cas_paybill':[{'id':1,'billstatus':'G','iscommitbe':true,'payeracctbank':" + acct(5) + "},"
                + "{'id':2,'billstatus':'C','iscommitbe':false},{'id':3,'billstatus':'G','iscommitbe':false}]";
        OperationResult r = run(data, "cas_paybill", "syncbankbillstatus", "1,2,3");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        // The two bills refused each contribute one validation error.
        assertEquals(2, r.getValidateResult().getAllErrorInfo().size());
        // Takes the most recent service call; positions 1 to 3 hold the parts of the called name
        // joined here.
        Object[] call = Services.calls().get(Services.calls().size() - 1);
        assertEquals("bei.ebService.sync", call[1] + "." + call[2] + "." + call[3]);
        // The sync calls the bank service but writes no change to the pay bills themselves.
        assertTrue(changed("cas_paybill").isEmpty());
    }

    @Test
    public void fundFlowItemImportTakesParentDirectionAndNeedsExistingCreateOrg() {
        // Items 11 and 12 are existing parents with directions '1' and '3'. Import row 21 has no
        // direction and parent 01. Row 22 sets its own '2' under parent 02. Row 23 names an
        // unknown create org 999, and row 24 names none.
        String data = BASE + "'cas_fundflowitem':[{'id':11,'number':'01','direction':'1','level':1,'longnumber':'01'},"
                + "{'id':12,'number':'02','direction':'3','level':1,'longnumber':'02'},"
                + "{'id':21,'number':'0101','createorg':{'number':'100'},'parent':{'number':'01'}},"
                + "{'id':22,'number':'0201','direction':'2','createorg':{'number':'100'},'parent':{'number':'02'}},"
                + "{'id':23,'number':'0301','createorg':{'number':'999'}},{'id':24,'number':'0302'}]";
        // Rows 23 and 24 fail, one for the create org that does not exist and one for the missing
        // create org.
        OperationResult r = run(data, "cas_fundflowitem", "importdata", "21,22,23,24", "{'importtype':'new'}");
        assertEquals(Arrays.asList(21L, 22L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("该“创建组织”不存在") && messages(r).contains("请填写“创建组织”"));
        Map<String, Object> item = changed("cas_fundflowitem").get(0);
        // Row 21 inherits direction "1" from parent 01. Its level becomes parent level 1 plus 1
        // (2), its longnumber is 01.0101, and its status is 'C'.
        assertEquals(Arrays.asList("1", 2, "01.0101", "C"), Arrays.asList(item.get("direction"), item.get("level"), item.get("longnumber"), item.get("status")));
        // Row 22 keeps its own direction "2" instead of parent 02's "3".
        assertEquals("2", changed("cas_fundflowitem").get(1).get("direction"));

        // Import row 21 reuses number 01 of enabled item 11, and an override import refuses to
        // overwrite enabled data.
        data = BASE + "'cas_fundflowitem':[{'id':11,'number':'01','enable':'1'},{'id':21,'number':'01','createorg':{'number':'100'}}]";
        assertTrue(messages(run(data, "cas_fundflowitem", "importdata", "21", "{'importtype':'override'}")).contains("已启用状态数据不允许覆盖"));
    }

    @Test
    public void recPayRuleSaveRejectsSecondRuleOfOrgAndRematchesDetails() {
        // Rules 81 and 82 are both enabled receipt rules for org 100. Rule 83 is an enabled
        // payment rule for org 200 with a notification scheme, and rule 84 is disabled and has a
        // handling scheme but no notification scheme. Details 61 and 62 belong to org 200; detail
        // 63 carries a rule name no row has, and detail 64 carries rule 81's row name.
        String data = BASE + "'cas_recpayrule':["
                + "{'id':81,'number':'R1','biztype':'rec','enable':'1','org_entry':[{'u_org':" + org(100) + "}],'entryentity':[{'e_rulesname':'收货款'}]},"
                + "{'id':82,'number':'R2','biztype':'rec','enable':'1','org_entry':[{'u_org':" + org(100) + "}],'entryentity':[{'e_rulesname':'收货款2'}]},"
                + "{'id':83,'number':'R3','biztype':'pay','enable':'1','org_entry':[{'u_org':" + org(200) + "}],"
                + "'entryentity':[{'e_rulesname':'手续费','e_handlescheme':'pay','e_notifische':'msg','e_savenotifi_TAG':'tpl'}]},"
                + "{'id':84,'number':'R4','biztype':'pay','enable':'0','entryentity':[{'e_rulesname':'x','e_handlescheme':'pay'}]}],"
                + "'bei_transdetail_cas':[{'id':61,'company':" + org(200) + ",'debitamount':5},{'id':62,'company':" + org(200) + ",'creditamount':5},"
                + "{'id':63,'company':" + org(100) + ",'debitamount':7,'rulename':'已删规则'},{'id':64,'company':" + org(100) + ",'debitamount':7,'rulename':'收货款'}]";
        OperationResult r = run(data, "cas_recpayrule", "save", "82,83,84");
        // Only rule 83 is saved: rule 82 collides with enabled R1 for the same org and type, and
        // rule 84 lacks its notification scheme.
        assertEquals(Collections.singletonList(83L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("已经存在“可用”状态的“生单/通知规则”（单据编号“R1”）") && messages(r).contains("通知方案不能为空"));
        Map<Object, Object> names = new java.util.HashMap<>();
        Store.get().query("bei_transdetail_cas").forEach(d -> names.put(d.getLong("id"), d.getString("rulename")));
        // Saving rule 83 rematches org 200's debit detail 61 to its row name.
        assertEquals("手续费", names.get(61L));
        // Credit detail 62 of the same org matches no payment rule and stays unnamed.
        assertNull(names.get(62L));
        // Detail 63's name, which matches no rule row, is cleared.
        assertNull(names.get(63L));
        // Detail 64 keeps the name of enabled rule 81.
        assertEquals("收货款", names.get(64L));
    }

    @Test
    public void smartMatchRuleSaveAndEnableKeepOneRulePerOrgDirectionAndScope() {
        // %1$d reuses the id as the number suffix, so id 91 gives SM91. The other slots are
        // direction, enable flag and bizcondition, and every rule covers org 100.
        String rule = "{'id':%d,'number':'SM%1$d','biztype':'rec','direction':'%s','enable':'%s','bizcondition':'%s','org_entry':[{'u_org':" + org(100) + "}]}";
        // Rule 91 is enabled (receipt, no condition). Rule 92 is a payment rule with no condition,
        // rule 93 is a payment rule with condition x, and rule 94 is a receipt rule with no
        // condition.
        String data = BASE + "'cas_smartmatch':[" + String.format(rule, 91, "rec", "1", "") + "," + String.format(rule, 92, "pay", "0", "")
                + "," + String.format(rule, 93, "pay", "0", "x") + "," + String.format(rule, 94, "rec", "0", "") + "]";
        OperationResult r = run(data, "cas_smartmatch", "enable", "92,93,94");
        // Only rule 92 can be enabled; rules 93 and 94 each collide with an enabled rule of the
        // same org.
        assertEquals(Collections.singletonList(92L), r.getSuccessPkIds());
        // Runs.stored reads the persisted field, confirming the enable flag was written for rule
        // 92.
        assertEquals("1", Runs.stored("cas_smartmatch", 92, "enable"));
        assertTrue(messages(r).contains("匹配范围设置与“SM91”") && messages(r).contains("已经存在流水方向为“收款”、业务类型为“收款”"));
        // Saving in reverse order still lets only rule 92 through, so the outcome does not depend
        // on the order of the ids.
        r = run(data, "cas_smartmatch", "save", "94,93,92");
        assertEquals(Collections.singletonList(92L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("组织“总部”已经存在") && messages(r).contains("匹配范围设置与“SM91”"));
    }

    @Test
    public void confirmAndCancelMatchCheckTheSelectedResults() {
        // Detail 62 is already smart-matched. In each result, rows with record '0' are the detail
        // and the other rows are receipt bills.
        String data = BASE + "'bei_transdetail_cas':[{'id':61,'billno':'MX1'},{'id':62,'billno':'MX2','smartmatch':true}],'cas_autocalresult':["
                + "{'id':1,'matchstatus':'0','entryentity':[{'record':'0','num':'MX1','billid':61,'amount':100},"
                + "{'record':'cas_recbill','num':'SK1','billid':71,'amount':60},{'record':'cas_recbill','num':'SK2','billid':72,'amount':40}]},"
                + "{'id':2,'matchstatus':'0','entryentity':[{'record':'0','num':'MX2','billid':62,'amount':100},{'record':'cas_recbill','num':'SK3','billid':73,'amount':100}]},"
                + "{'id':3,'matchstatus':'1','entryentity':[{'record':'0','num':'MX1','billid':61,'amount':100},{'record':'cas_recbill','num':'SK1','billid':71,'amount':90}]}]";
        // Result 1 matches MX1's 100 against SK1's 60 plus SK2's 40 and is confirmed.
        assertTrue(run(data, "cas_autocalresult", "confirmmatch", "1", "{'selectedRowsData':'1'}").isSuccess());
        // Result 2 is refused because its detail MX2 is already matched.
        assertTrue(messages(run(data, "cas_autocalresult", "confirmmatch", "2", "{'selectedRowsData':'2'}")).contains("MX2)已匹配"));
        // Result 3 has matchstatus '1', so it cannot be confirmed again.
        assertTrue(messages(run(data, "cas_autocalresult", "confirmmatch", "3", "{'selectedRowsData':'3'}")).contains("已匹配的记录"));
        assertTrue(run(data, "cas_autocalresult", "cancelmatch", "3", "{'selectedRowsData':'3'}").isSuccess());
        // The selection includes pending result 1, and cancelling is refused over that pending
        // record.
        assertTrue(messages(run(data, "cas_autocalresult", "cancelmatch", "1", "{'selectedRowsData':'1,3'}")).contains("待匹配的记录"));
    }

    @Test
    public void payBillCancelMatchOnlyForBillsMatchedWithDetails() {
        // Detail 61 claims pay bill 1 through receredway '4', and detail 62 claims pay bill 3
        // through '1'. Pay bill 4 is flagged as matched but no detail refers to it.
        String data = BASE + "'bei_transdetail_cas':[{'id':61,'receredway':'4','recedbillentry':[{'e_recedbillid':1,'e_recedbilltype':'cas_paybill'}]},"
                + "{'id':62,'receredway':'1','recedbillentry':[{'e_recedbillid':3,'e_recedbilltype':'cas_paybill'}]}],"
                + "'cas_paybill':[{'id':1,'matchflag':'1'},{'id':2,'matchflag':'0'},{'id':3,'matchflag':'1'},{'id':4,'matchflag':'1'}]";
        OperationResult r = run(data, "cas_paybill", "cancelmatch", "1,2,3,4");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        // Bill 2 is not matched, bill 3 was linked another way, and bill 4 is one-sided; each
        // yields its own message.
        assertTrue(messages(r).contains("无需取消匹配") && messages(r).contains("不是通过匹配方式") && messages(r).contains("单边匹配"));
    }

    @Test
    public void cashJournalDeleteOnlyForManualJournalsOfOpenPeriods() {
        // Journal 1 is manual (source '1') in open period 31; journal 2 has source '2'.
        String data = BASE + "'cas_cashjournal':[{'id':1,'source':'1','org':" + org(100) + ",'period':{'entity':'bd_period','id':31}},"
                + "{'id':2,'source':'2','org':" + org(100) + "}]";
        OperationResult r = run(data, "cas_cashjournal", "delete", "1,2");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("只能删除手工录入"));
        // Only journal 2 stays in the store.
        assertEquals(1, Store.get().query("cas_cashjournal").size());
    }

    @Test
    public void recPayRuleSaveChecksEveryRuleAfterAConflictingRow() {
        // Rule 85's data filter requires a party to be both customer and supplier; rule 86 lacks a
        // notification scheme.
        String data = BASE + "'cas_recpayrule':["
                + "{'id':85,'number':'R5','biztype':'rec','enable':'0','entryentity':[{'e_rulesname':'冲突','e_datafilter_TAG':'IsCustomer() and IsSupplier()'}]},"
                + "{'id':86,'number':'R6','biztype':'pay','enable':'0','entryentity':[{'e_rulesname':'手续费','e_handlescheme':'pay'}]}]";
        OperationResult r = run(data, "cas_recpayrule", "save", "85,86");
        assertTrue(r.getSuccessPkIds().isEmpty());
        // Both messages appear, so a conflict on rule 85 does not stop rule 86 from being checked.
        assertTrue(messages(r).contains("存在冲突") && messages(r).contains("通知方案不能为空"));
    }

    @Test
    public void confirmMatchTakesTwoDetailsOnOneBillHeader() {
        // Results 1 and 4 both match against receipt SK1 (bill 71), with 60 and 40.
        String data = BASE + "'bei_transdetail_cas':[{'id':61,'billno':'MX1'},{'id':63,'billno':'MX3'}],'cas_autocalresult':["
                + "{'id':1,'matchstatus':'0','entryentity':[{'record':'0','num':'MX1','billid':61,'amount':60},{'record':'cas_recbill','num':'SK1','billid':71,'amount':60}]},"
                + "{'id':4,'matchstatus':'0','entryentity':[{'record':'0','num':'MX3','billid':63,'amount':40},{'record':'cas_recbill','num':'SK1','billid':71,'amount':40}]}]";
        OperationResult r = run(data, "cas_autocalresult", "confirmmatch", "1,4", "{'selectedRowsData':'1,4'}");
        // Confirming both at once must succeed even though the two details meet on one bill; the
        // messages serve as the failure text.
        assertTrue(messages(r), r.isSuccess());
    }

    @Test
    public void smartMatchEnableAndSaveSkipBlankOrgRows() {
        // 已启用规则 SM91 有一行空组织
        String data = BASE + "'cas_smartmatch':[{'id':91,'number':'SM91','biztype':'rec','direction':'rec','enable':'1',"
                + "'org_entry':[{'u_org':null},{'u_org':" + org(100) + "}]},{'id':92,'number':'SM92','biztype':'rec','direction':'rec','enable':'0',"
                + "'org_entry':[{'u_org':" + org(200) + "}]}]";
        // Enabling rule 92 for org 200 must not trip over SM91's blank org row.
        OperationResult r = run(data, "cas_smartmatch", "enable", "92");
        assertTrue(messages(r), r.isSuccess());
        // Save applies the same check and must also pass.
        r = run(data, "cas_smartmatch", "save", "92");
        assertTrue(messages(r), r.isSuccess());
    }
}
