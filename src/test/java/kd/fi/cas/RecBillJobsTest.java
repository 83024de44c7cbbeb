/*
 * These tests cover the receiving-bill operations and their refund and change counterparts. go
 * prepends BASE, which holds orgs, a currency with precision 2, receiving type 11, settlement type
 * 21, customer 31, account 41 and a finished cash init for org 100. It then runs with PARAMS. rec,
 * pay, agent and change format bill rows, so a test varies only the status, the amount and extra
 * fields spliced into a fixed template. Results are checked through success ids, messages (joined
 * with | when there are several), changed and changedOne rows, direct loads, and counts of service
 * calls recorded by Services.
 */
package kd.fi.cas;

import static kd.fi.cas.Runs.changed;
import static kd.fi.cas.Runs.changedOne;
import static kd.fi.cas.Runs.messages;
import static kd.fi.cas.Runs.num;
import static kd.fi.cas.Runs.rows;
import static kd.fi.cas.Runs.runWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Json;
import kd.bos.host.Metadata;
import kd.bos.host.Services;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.helper.MutexServiceHelper;

/** The receiving bill jobs: cas_recbill, its refunds (cas_refund_renote), its changes (cas_recbill_change, cas_recchgbill). */
public class RecBillJobsTest {

    /**
     * These are the system parameters the receiving jobs read. Tests derive variants by replacing
     * exact text, for example flipping cs127 or detail_auto_refund, or appending cs114 after
     * cs110. Each entry's spelling must therefore stay exactly as written.
     */
    private static final String PARAMS = "{'cs118':false,'cs120':false,'cs123':false,'cs127':true,'cs113':2,'selectallpayertype':true,"
            + "'selectallpayeetype':true,'detail_auto_refund':false,'cs110':'C'}";
    /**
     * ORG is also used as search text in replace calls to drop or swap a bill's org. It must
     * match, character for character, what rec emits.
     */
    private static final String ORG = "{'entity':'bos_org','id':100}";
    private static final String CUR = "{'entity':'bd_currency','id':1}";
    /**
     * The cash init row 61 exists only for org 100, with period 71 as both current and start
     * period. A bill moved to org 200 therefore finds no finished initialisation. The trailing
     * comma lets each test's rows follow directly.
     */
    private static final String BASE = "'bos_org':[{'id':100,'name':'总部'},{'id':200,'name':'分部'}],'bos_user':[{'id':1,'name':'张三'}],"
            + "'bd_currency':[{'id':1,'number':'CNY','amtprecision':2}],'cas_receivingbilltype':[{'id':11,'biztype':'100'}],"
            + "'bd_settlementtype':[{'id':21,'settlementtype':'1'}],'bd_customer':[{'id':31,'name':'客户甲'}],"
            + "'am_accountbank':[{'id':41,'bankaccountnumber':'6222'}],'bd_finorginfo':[{'id':51,'name':'工行'}],"
            + "'bd_period':[{'id':71,'begindate':'2026-12-01','enddate':'2026-12-31'}],"
            + "'cas_cashmgtinit':[{'id':61,'org':" + ORG + ",'isfinishinit':true,'standardcurrency':" + CUR + ","
            + "'currentperiod':{'entity':'bd_period','id':71},'startperiod':{'entity':'bd_period','id':71}}],";

    /** Runs on BASE with the parameters the receiving jobs read. */
    private static OperationResult go(String data, String entity, String key, String ids, String option) {
        return runWith(PARAMS, BASE + data, entity, key, ids, option);
    }

    /** A receiving bill of 100 (or amt) from customer 31 into account 41, with one entry row {id}1. */
    private static String rec(long id, String status, int amt, String more) {
        // The pattern %d1 appends the digit 1 to the id, so bill 1001 gets entry row 10011. The
        // amount fills actrecamt, localamt and all three entry amounts, so header and entries
        // agree unless a test edits the text. more is spliced in after the entry array inside the
        // bill object, so it must start with a comma.
        return String.format("{'id':%d,'billno':'SK-%d','billstatus':'%s','org':%s,'currency':%s,'basecurrency':%s,'exchangerate':1,"
                + "'quotation':'0','receivingtype':{'entity':'cas_receivingbilltype','id':11},'settletype':{'entity':'bd_settlementtype','id':21},"
                + "'accountbank':{'entity':'am_accountbank','id':41},'payeebank':{'entity':'bd_finorginfo','id':51},'payertype':'bd_customer',"
                + "'payer':31,'payername':'客户甲','bizdate':'2026-12-05','actrecamt':%d,'localamt':%d,'matchflag':'0','sourcebilltype':'',"
                + "'sourcebillnumber':'','txt_description':'货款','entry':[{'id':%d1,'seq':1,'e_receivableamt':%d,'e_actamt':%d,'e_localamt':%d}]%s}",
                id, id, status, ORG, CUR, CUR, amt, amt, id, amt, amt, amt, more);
    }

    private static String rec(long id, String status) {
        return rec(id, status, 100, "");
    }

    /** A paid payment bill of 100 to customer 31 with one entry row {id}1. */
    private static String pay(long id, String status, String more, String entryMore) {
        // The paid amount is fixed at 100. entryMore goes into the single entry row (id plus digit
        // 1), and more goes after the entry array.
        return String.format("{'id':%d,'billno':'FK-%d','billstatus':'%s','org':%s,'currency':%s,'actpayamt':100,'exchangerate':1,"
                + "'payquotation':'0','sourcebilltype':'','payeetype':'bd_customer','payee':31,"
                + "'entry':[{'id':%d1,'seq':1,'e_payableamt':100,'e_actamt':100%s}]%s}", id, id, status, ORG, CUR, id, entryMore, more);
    }

    private static long countCalls(String service) {
        // Each recorded call is an array whose third element is the service name. Tests take a
        // count before the run and compare with it rather than with zero, so calls recorded
        // earlier do not affect the result.
        return Services.calls().stream().filter(c -> service.equals(c[2])).count();
    }

    // ---- one run per job ----

    @Test
    public void saveKeepsDraftsOnly() {
        // Bill 1001 is a draft and is saved. Bill 1002 is already audited and is rejected. A saved
        // draft keeps status A.
        OperationResult r = go("'cas_recbill':[" + rec(1001, "A") + "," + rec(1002, "C") + "]", "cas_recbill", "save", "1001,1002", "{}");
        assertEquals(Collections.singletonList(1001L), r.getSuccessPkIds());
        assertEquals("只有暂存状态的收款单才能保存。", messages(r));
        assertEquals("A", changedOne("cas_recbill", 1001).get("billstatus"));
    }

    @Test
    public void submitFillsTheSettleAmountsAndChecksTheEntryTotal() {
        // Bill 1002's header says 150 while its only entry row says 100, so the entry-total check
        // rejects it.
        OperationResult r = go("'cas_recbill':[" + rec(1001, "A") + "," + rec(1002, "A").replace("'actrecamt':100", "'actrecamt':150") + "]",
                "cas_recbill", "submit", "1001,1002", "{}");
        assertEquals(Collections.singletonList(1001L), r.getSuccessPkIds());
        assertEquals("分录中实收金额总和与单据头收款金额不一致。", messages(r));
        Map<String, Object> bill = changedOne("cas_recbill", 1001);
        assertEquals("B", bill.get("billstatus"));
        // Submit leaves the bill unsettled, with unsettleamount equal to the received 100 and
        // matchflag still '0'.
        assertEquals("unsettle", bill.get("settlestatus"));
        assertEquals(100, num(bill.get("unsettleamount")));
        assertEquals("0", bill.get("matchflag"));
        // cs127 off: the business date may not be before the cash period's begin date
        OperationResult early = runWith(PARAMS.replace("'cs127':true", "'cs127':false"), BASE + "'cas_recbill':["
                + rec(1003, "A").replace("2026-12-05", "2026-11-05") + "]", "cas_recbill", "submit", "1003", "{}");
        assertEquals("业务日期不能早于出纳当前期间的开始日期。", messages(early));
    }

    @Test
    public void auditNeedsASubmittedBill() {
        // Audit accepts only the submitted bill (B) and moves it to C. The draft is refused.
        OperationResult r = go("'cas_recbill':[" + rec(1001, "B") + "," + rec(1002, "A") + "]", "cas_recbill", "audit", "1001,1002", "{}");
        assertEquals(Collections.singletonList(1001L), r.getSuccessPkIds());
        assertEquals("只有已提交状态的收款单才能审核。", messages(r));
        assertEquals("C", changedOne("cas_recbill", 1001).get("billstatus"));
    }

    @Test
    public void receiveBooksTheBankJournalAndLogs() {
        // Both bills get ar_finarbill 9 as their source. The draft 1003 fails the status check, so
        // it adds nothing to the write-back count.
        String ar = ",'sourcebilltype':'ar_finarbill','sourcebillid':9";
        long before = countCalls("ICasBillWriteBackService");
        OperationResult r = go("'cas_recbill':[" + rec(1001, "C", 100, ar) + "," + rec(1002, "C", 100, ar) + "," + rec(1003, "A") + "]",
                "cas_recbill", "rec", "1001,1002,1003", "{}");
        // ar is told once per bill by the write-back task, then once for both by BatchWriteRecTxService
        assertEquals(before + 3, countCalls("ICasBillWriteBackService"));
        assertEquals(Arrays.asList(1001L, 1002L), r.getSuccessPkIds());
        assertEquals("只有已审核状态的收款单才能收款。", messages(r));
        // Receiving moves a bill to D and books one bank journal row per received bill, with the
        // debit equal to the received 100. It also logs recOp.
        assertEquals("D", changedOne("cas_recbill", 1002).get("billstatus"));
        assertEquals(2, changed("cas_bankjournal").size());
        assertEquals(100, num(changed("cas_bankjournal").get(0).get("debitamount")));
        assertEquals("recOp", changed("cas_recoplog").get(0).get("optype"));
    }

    @Test
    public void cancelReceiveDropsTheJournals() {
        // Journal 5001 carries account 41 and journal 5002 does not. Both are booked from
        // receiving bills 1001 and 1002.
        String journals = "'cas_bankjournal':[{'id':5001,'org':" + ORG + ",'accountbank':{'entity':'am_accountbank','id':41},'bookdate':'2026-12-05',"
                + "'sourcebilltype':'cas_recbill','sourcebillid':1001},{'id':5002,'org':" + ORG + ",'bookdate':'2026-12-05',"
                + "'sourcebilltype':'cas_recbill','sourcebillid':1002}],";
        OperationResult r = go(journals + "'cas_recbill':[" + rec(1001, "D") + "," + rec(1002, "D") + "," + rec(1003, "C") + "]",
                "cas_recbill", "cancelrec", "1001,1002,1003", "{}");
        // Only the two received bills (D) are cancelled, and they go back to C. Loading with a
        // null filter returns no journal rows, so both journals were removed.
        assertEquals(Arrays.asList(1001L, 1002L), r.getSuccessPkIds());
        assertEquals("只有已收款状态的单据允许取消收款。", messages(r));
        assertEquals("C", changedOne("cas_recbill", 1001).get("billstatus"));
        assertTrue(BusinessDataServiceHelper.load("cas_bankjournal", "id", null).length == 0);
        assertEquals("cancelRecOp", changed("cas_recoplog").get(0).get("optype"));
        // a bill received on the same draft batch is cancelled with it
        String batch = "'cdm_receivablebill':[{'id':9001,'casbillentry':[{'seq':1,'e_casbillid':1001,'e_casbilltype':'cas_recbill','e_batchno':'P1'},"
                + "{'seq':2,'e_casbillid':1002,'e_casbilltype':'cas_recbill','e_batchno':'P1'}]}],";
        // Only 1001 is requested, and the option is non-empty. Bill 1002 is still expected to be
        // cancelled because it shares batch P1.
        assertTrue(go(batch + "'cas_recbill':[" + rec(1001, "D") + "," + rec(1002, "D") + "]", "cas_recbill", "cancelrec", "1001", "{'k':'v'}").isSuccess());
        assertEquals("C", changedOne("cas_recbill", 1002).get("billstatus"));
    }

    @Test
    public void deleteTakesDraftsOnly() {
        OperationResult r = go("'cas_recbill':[" + rec(1001, "A") + "," + rec(1002, "A") + "," + rec(1003, "C") + "]",
                "cas_recbill", "delete", "1001,1002,1003", "{}");
        // The two drafts are deleted, and the audited 1003 is refused and stays as the one
        // remaining row.
        assertEquals(Arrays.asList(1001L, 1002L), r.getSuccessPkIds());
        assertEquals("只有暂存状态的收款单才能删除。", messages(r));
        assertEquals(1, BusinessDataServiceHelper.load("cas_recbill", "id", null).length);
    }

    @Test
    public void integrateSaveTakesHistoryBillsAndAsksApForJournals() {
        // The integrate_save option is set, so integrate save runs. Only the bill flagged
        // ishistory is accepted, and the journal generator service is called once.
        long before = countCalls("CasJournalGeneratorService");
        OperationResult r = go("'cas_recbill':[" + rec(1001, "A", 100, ",'ishistory':true") + "," + rec(1002, "A") + "]",
                "cas_recbill", "integratesave", "1001,1002", "{'integrate_save':'true'}");
        assertEquals(Collections.singletonList(1001L), r.getSuccessPkIds());
        assertEquals("非集成历史数据，不允许保存。", messages(r));
        assertEquals(before + 1, countCalls("CasJournalGeneratorService"));
    }

    @Test
    public void chargeBackNeedsANoticeBillInAnAllowedStatus() {
        String src = ",'sourcebilltype':'cas_claimcenterbill','sourcebillid':7001";
        // Bill 1001 is audited and comes from notice bill 7001. Bill 1002 has the same source but
        // is a draft. Bill 1003 has no source, so its refusal gives the second message after the
        // first.
        OperationResult r = go("'cas_claimcenterbill':[{'id':7001,'billno':'RN-1'}],'cas_recbill':[" + rec(1001, "C", 100, src) + ","
                + rec(1002, "A", 100, src) + "," + rec(1003, "C") + "]", "cas_recbill", "chargeback", "1001,1002,1003", "{}");
        assertEquals(Collections.singletonList(1001L), r.getSuccessPkIds());
        assertEquals("当前单据状态不允许退单。|此收款单不是由通知单生成，不能进行退单。", messages(r));
    }

    @Test
    public void matchDetailIsForUnmatchedBills() {
        // Both bills already carry matchflag '0' from the template. The test relies on the
        // appended key taking effect, so 1001 counts as matched and 1002 as unmatched.
        String data = "'cas_recbill':[" + rec(1001, "D", 100, ",'matchflag':'1'") + "," + rec(1002, "D", 100, ",'matchflag':'0'") + "]";
        assertEquals("所选单据无需匹配交易明细。", messages(go(data, "cas_recbill", "matchdetail", "1001", "{}")));
        assertTrue(go(data, "cas_recbill", "matchdetail", "1002", "{}").isSuccess());
    }

    /** Received bill 1001 whose rows list the paid payment bills 2001 and 2002. */
    private static String twoPaid() {
        // The receipt's entryentity rows name the payment bills by bill type and id. The selected
        // option refers to these rows by zero-based index.
        String rows = ",'entryentity':[{'seq':1,'billtype':'cas_paybill','id':2001},{'seq':2,'billtype':'cas_paybill','id':2002}]";
        return "'cas_recbill':[" + rec(1001, "D", 100, rows) + "],'cas_paybill':[" + pay(2001, "D", "", "") + "," + pay(2002, "D", "", "") + "]";
    }

    @Test
    public void renoteMarksThePaymentsAndLinksThem() {
        // Indices 0 and 1 select both payment bills, and rebillid names the receipt they are
        // renoted against.
        OperationResult r = go(twoPaid(), "cas_recbill", "refund", "1001", "{'selected':'[0,1]','rebillid':'1001'}");
        assertTrue(r.isSuccess());
        Map<String, Object> payBill = changedOne("cas_paybill", 2002);
        // A renoted payment bill moves to E, records the receipt as refundbillid, and gets its
        // whole paid 100 as the refund amount. One botp_link is written per payment bill.
        assertEquals("E", payBill.get("billstatus"));
        assertEquals(1001, num(payBill.get("refundbillid")));
        assertEquals(100, num(rows(payBill, "entry").get(0).get("e_refundamt")));
        assertEquals(true, changedOne("cas_recbill", 1001).get("isrefund"));
        assertEquals(2, changed("botp_link").size());
    }

    @Test
    public void returnMoneyMarksThePaymentsRefunded() {
        // Only index 0 is selected, so only payment 2001 is refunded. It moves to F, while 2002 is
        // not changed at all.
        OperationResult r = go(twoPaid(), "cas_recbill", "returnmoney", "1001",
                "{'selected':'[0]','rebillid':'1001','isdooperate':'true','actpayamt':'100'}");
        assertTrue(r.isSuccess());
        assertEquals("F", changedOne("cas_paybill", 2001).get("billstatus"));
        assertNull(changedOne("cas_paybill", 2002));
        assertEquals(true, changedOne("cas_recbill", 1001).get("isfullrefund"));
    }

    /**
     * Appended after the template's settletype, this leaves the receipt without a settlement type.
     * The refund checks below use this to accept the bill.
     */
    private static final String NOT_DRAFT = ",'settletype':null";
    /**
     * The payment is paid from account 41, the account the receipt was paid into, and uses payment
     * type 12.
     */
    private static final String FROM_41 = ",'payeracctbank':{'entity':'am_accountbank','id':41},'paymenttype':{'entity':'cas_paymentbilltype','id':12}";

    @Test
    public void refundBackRenotesOnePayment() {
        // Payment type 12 is not a part-payment type.
        OperationResult r = go("'cas_paymentbilltype':[{'id':12,'ispartpayment':false}],'cas_recbill':[" + rec(1001, "D", 100, NOT_DRAFT) + "],'cas_paybill':[" + pay(2001, "D", FROM_41, "") + "]",
                "cas_recbill", "refund_back", "1001", "{'billtype':'cas_paybill','billid':'2001'}");
        assertTrue(messages(r), r.isSuccess());
        assertEquals("E", changedOne("cas_paybill", 2001).get("billstatus"));
        assertEquals(true, changedOne("cas_recbill", 1001).get("isrefund"));
        // 票据结算的收款单不能退票
        assertTrue(messages(go("'cas_recbill':[" + rec(1001, "D") + "]", "cas_recbill", "refund_back", "1001",
                "{'billtype':'cas_paybill','billid':'2001'}")).contains("不支持退票"));
    }

    @Test
    public void ifmRefundBackWritesTheSettleCenterBill() {
        // Receiving type 11 is listed again here with biztype 107, after BASE's version with
        // biztype 100. Settle-center bill 5001 uses the same currency and pays from account 41.
        String ifm = "'cas_receivingbilltype':[{'id':11,'biztype':'107'}],'ifm_transhandlebill':[{'id':5001,'currency':" + CUR
                + ",'agentpayeraccount':{'entity':'am_accountbank','id':41}}],";
        OperationResult r = go(ifm + "'cas_recbill':[" + rec(1001, "D", 100, NOT_DRAFT) + "]", "cas_recbill", "ifm_refund_back", "1001",
                "{'billtype':'ifm_transhandlebill','billid':'5001'}");
        assertTrue(messages(r), r.isSuccess());
        assertEquals(true, changedOne("cas_recbill", 1001).get("isfullrefund"));
    }

    @Test
    public void returnMoneyBackRefundsOneAgentRow() {
        // Row 30011 of 100 never had e_isrefund set. Row 30012 of 50 carries an encrypted amount
        // and e_isrefund false.
        String agent = "'cas_agentpaybill':[{'id':3001,'billno':'DF-3001','billstatus':'D','org':" + ORG + ",'sourcebilltype':'',"
                + "'currency':" + CUR + ",'entry':[{'id':30011,'e_amount':100,'e_issuccess':true},{'id':30012,'e_amount':50,'e_encryptamount':'NTA=','e_issuccess':true,'e_isrefund':false}]}],";
        // The receipt is for 50, and the option picks row 30012 with an actual payment of 50.
        OperationResult r = go(agent + "'cas_recbill':[" + rec(1001, "D", 50, NOT_DRAFT) + "]", "cas_recbill", "returnmoney_back", "1001",
                "{'billtype':'cas_agentpaybill','billid':'3001','entryid':'30012','actpayamt':'50'}");
        assertTrue(messages(r), r.isSuccess());
        // Only the chosen second row is marked refunded, with the amount, type and receipt id. The
        // first row's flag stays unset, so it reads null.
        Map<String, Object> refunded = rows(changedOne("cas_agentpaybill", 3001), "entry").get(1);
        assertEquals(true, refunded.get("e_isrefund"));
        assertEquals(50, num(refunded.get("e_refundamt")));
        assertEquals("refund", refunded.get("refundtype"));
        assertEquals(1001, num(refunded.get("refundbillid")));
        assertNull(rows(changedOne("cas_agentpaybill", 3001), "entry").get(0).get("e_isrefund"));
    }

    @Test
    public void cancelRefundPutsThePaymentsBackToPaid() {
        // %d is filled with each payment bill's id, so pentryid matches its row, for example
        // 20011. The totals describe a fully refunded bill: 100 refunded and 0 remaining.
        String refunded = ",'refundbillid':1001,'totalrefundedamt':100,'totalremainrefundamt':0,'localrefundedamt':100,'localremainrefundamt':0,"
                + "'refundrevlist':[{'revid':1001,'pentryid':%d1,'refundamt':100}]";
        String entry = ",'e_refundamt':100,'e_remainrefundamt':0";
        // Both payment bills are refunded against receipt 1001, and revId names that receipt.
        OperationResult r = go("'cas_recbill':[" + rec(1001, "D", 100, ",'isrefund':true,'refundtype':'refund'") + "],'cas_paybill':["
                + pay(2001, "F", String.format(refunded, 2001), entry) + "," + pay(2002, "F", String.format(refunded, 2002), entry) + "]",
                "cas_recbill", "cancelrefund", "1001", "{'revId':'1001'}");
        assertTrue(messages(r), r.isSuccess());
        // Cancelling puts each payment back to D, resets the refunded total to 0 and restores the
        // row's remaining refundable amount to 100. It also clears isrefund on the receipt.
        Map<String, Object> payBill = changedOne("cas_paybill", 2002);
        assertEquals("D", payBill.get("billstatus"));
        assertEquals(0, num(payBill.get("totalrefundedamt")));
        assertEquals(100, num(rows(payBill, "entry").get(0).get("e_remainrefundamt")));
        assertEquals(false, changedOne("cas_recbill", 1001).get("isrefund"));
        // 未退款的收款单不能取消退款
        assertFalse(go("'cas_recbill':[" + rec(1001, "D") + "]", "cas_recbill", "cancelrefund", "1001", "{}").isSuccess());
    }

    @Test
    public void backstageRenoteRunsTheRefundRenoteAndLogsIt() {
        // 付款单两行：各行退票一次
        String twoRows = pay(2001, "D", ",'totalremainrefundamt':100", ",'e_remainrefundamt':100").replace("'e_payableamt':100,'e_actamt':100,"
                + "'e_remainrefundamt':100}", "'e_payableamt':60,'e_actamt':60,'e_remainrefundamt':60},{'id':20012,'seq':2,'e_payableamt':40,"
                + "'e_actamt':40,'e_remainrefundamt':40}");
        // This operation reads billType, billId and operateKey in camelCase, unlike the lower-case
        // keys refund_back takes.
        OperationResult r = go("'cas_recbill':[" + rec(1001, "D") + "],'cas_paybill':[" + twoRows + "]", "cas_recbill", "refund_backstage", "1001",
                "{'billType':'cas_paybill','billId':'2001','operateKey':'renote'}");
        assertTrue(messages(r), r.isSuccess());
        // The refunded total of 100 is the sum of both rows, 60 + 40. The receipt appears as the
        // first revid, the receipt is marked renote, and a successful refund log is written.
        Map<String, Object> payBill = changedOne("cas_paybill", 2001);
        assertEquals("E", payBill.get("billstatus"));
        assertEquals(100, num(payBill.get("totalrefundedamt")));
        assertEquals(1001, num(rows(payBill, "refundrevlist").get(0).get("revid")));
        assertEquals("renote", changedOne("cas_recbill", 1001).get("refundtype"));
        assertEquals(true, changed("cas_refundlog").get(0).get("success"));
    }

    @Test
    public void detailRenoteNeedsAWaitingDetailWithARefundSource() {
        // Detail 601 is waiting (receredtype 0) and has a refund source. Detail 602 is in state 3.
        // Detail 603 is waiting but has no source. The renote bill 1 is only the bill the
        // operation runs on.
        String details = "'bei_transdetail_cas':[{'id':601,'receredtype':'0','refundsource':'bank'},{'id':602,'receredtype':'3'},"
                + "{'id':603,'receredtype':'0'}],'cas_refund_renote':[{'id':1}],";
        assertTrue(go(details, "cas_refund_renote", "detailrenote", "1", "{'detailId':'601'}").isSuccess());
        assertEquals("请选择待确认的流水进行退票处理。", messages(go(details, "cas_refund_renote", "detailrenote", "1", "{'detailId':'602'}")));
        assertTrue(messages(go(details, "cas_refund_renote", "detailrenote", "1", "{'detailId':'603'}")).contains("退票来源为空"));
    }

    @Test
    public void changeSaveMarksTheReceiptChangingAndChecksTheQuotation() {
        // Change 8002 carries quotation '9', which is neither of the allowed quotation methods.
        OperationResult r = go("'cas_recbill':[" + rec(1001, "D") + "],'cas_recbill_change':[" + change(8001, "A", 1001, "") + ","
                + change(8002, "A", 1001, ",'quotation':'9'") + "]", "cas_recbill_change", "save", "8001,8002", "{}");
        assertEquals(Collections.singletonList(8001L), r.getSuccessPkIds());
        assertEquals("报价方式只能是直接标价或间接标价。", messages(r));
        // Saving a change moves its source receipt to E, sets changetype "3" and records sourcesys
        // "cas".
        assertEquals("E", changedOne("cas_recbill", 1001).get("billstatus"));
        assertEquals("3", changedOne("cas_recbill_change", 8001).get("changetype"));
        assertEquals("cas", changedOne("cas_recbill_change", 8001).get("sourcesys"));
    }

    @Test
    public void changeSubmitNeedsTheSameTotal() {
        // 电汇结算：校验收款账户
        String wire = BASE.replace("{'id':21,'settlementtype':'1'}", "{'id':21,'settlementtype':'1'},{'id':22,'settlementtype':'4'}");
        OperationResult ok = runWith(PARAMS, wire + "'cas_recbill':[" + rec(1001, "D") + "],'cas_recbill_change':["
                + change(8001, "A", 1001, "").replace("'bd_settlementtype','id':21", "'bd_settlementtype','id':22") + "]", "cas_recbill_change", "submit", "8001", "{}");
        assertTrue(messages(ok), ok.isSuccess());
        assertEquals("B", changedOne("cas_recbill_change", 8001).get("billstatus"));
        // The change states a source total of 90 against the receipt's 100.
        OperationResult bad = go("'cas_recbill':[" + rec(1001, "D") + "],'cas_recbill_change':[" + change(8001, "A", 1001, ",'actrecamtsour':90")
                + "]", "cas_recbill_change", "submit", "8001", "{}");
        assertEquals("收款明细总金额与原收款单的收款金额不一致。", messages(bad));
    }

    @Test
    public void changeAuditWritesTheChangeIntoTheReceipt() {
        // Change 8002 moves its bill to org 200, which has no cash init row, so only 8001 passes
        // audit.
        OperationResult r = go("'cas_recbill':[" + rec(1001, "E") + "," + rec(1002, "E") + "],'cas_recbill_change':[" + change(8001, "B", 1001, "")
                + "," + change(8002, "B", 1002, ",'org':{'entity':'bos_org','id':200}") + "]", "cas_recbill_change", "audit", "8001,8002", "{}");
        assertEquals(Collections.singletonList(8001L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("未结束出纳初始化"));
        // The audited change copies its description into the receipt, but the receipt keeps its
        // own number SK-1001 rather than the change's BG number.
        assertEquals("改后摘要", changedOne("cas_recbill", 1001).get("txt_description"));
        assertEquals("SK-1001", changedOne("cas_recbill", 1001).get("billno"));
    }

    @Test
    public void changeVoucherNeedsAnUnchangedVoucherAndGl() {
        // Change 8101 points at SK-1001, which has an unreversed voucher in gl. Change 8102 is
        // already marked ischgvoucher.
        String data = "'cas_recbill':[" + rec(1001, "D") + "," + rec(1002, "D") + "],'cas_recchgbill':[{'id':8101,'sourcebilltype':'cas_recbill',"
                + "'sourcebillnumber':'SK-1001'},{'id':8102,'sourcebilltype':'cas_recbill','sourcebillnumber':'SK-1002','ischgvoucher':true}],"
                + "'gl_voucher':[{'id':9101,'sourcebill':1001,'isreverse':'0','hasreverse':'0'}]";
        OperationResult r = go(data, "cas_recchgbill", "voucher", "8101,8102", "{}");
        assertFalse(r.isSuccess());
        // gl holds no voucher of these bills, so no reversing voucher comes back
        assertEquals("凭证已变更，请勿重复执行。变更凭证失败。未生成红冲凭证。", messages(r));
    }

    @Test
    public void receivingTypeSaveKeepsOneDefaultPerBizType() {
        // Types 11 and 12 are both default for biztype 100. The list is left open so callers can
        // append rows and the closing bracket.
        String defaults = "'cas_receivingbilltype':[{'id':11,'number':'T甲','name':{'zh_CN':'甲'},'enable':'1','ispreset':false,'biztype':'100',"
                + "'default':'1'},{'id':12,'number':'T乙','name':{'zh_CN':'乙'},'enable':'1','ispreset':false,'biztype':'100','default':'1'}";
        // Type 13 has biztype 104 with ispartreceivable on, and only that combination is rejected
        // here.
        OperationResult r = go(defaults + ",{'id':13,'number':'T丙','name':{'zh_CN':'丙'},'enable':'1','ispreset':false,'biztype':'104',"
                + "'ispartreceivable':true}]", "cas_receivingbilltype", "save", "13", "{}");
        assertEquals("业务类型为资金下拨，请关闭参与应收结算。", messages(r));
        // Saving type 12 while 11 is also the default for biztype 100 is refused.
        assertTrue(messages(go(defaults + "]", "cas_receivingbilltype", "save", "12", "{}")).contains("仅可设置一个默认收款类型"));
    }

    @Test
    public void changeSaveMarksEverySourceReceiptChanging() {
        // Two changes of two different receipts are saved together, and each source receipt must
        // move to E, not only the first.
        OperationResult r = go("'cas_recbill':[" + rec(1001, "D") + "," + rec(1002, "D") + "],'cas_recbill_change':[" + change(8001, "A", 1001, "")
                + "," + change(8002, "A", 1002, "") + "]", "cas_recbill_change", "save", "8001,8002", "{}");
        assertEquals(Arrays.asList(8001L, 8002L), r.getSuccessPkIds());
        assertEquals("E", changedOne("cas_recbill", 1001).get("billstatus"));
        assertEquals("E", changedOne("cas_recbill", 1002).get("billstatus"));
    }

    @Test
    public void changeSubmitMarksEverySourceReceiptChanging() {
        // The same settlement-type-22 variant as the single-change submit test, applied to both
        // changes.
        String wire = BASE.replace("{'id':21,'settlementtype':'1'}", "{'id':21,'settlementtype':'1'},{'id':22,'settlementtype':'4'}");
        OperationResult r = runWith(PARAMS, wire + "'cas_recbill':[" + rec(1001, "D") + "," + rec(1002, "D") + "],'cas_recbill_change':["
                + change(8001, "A", 1001, "").replace("'bd_settlementtype','id':21", "'bd_settlementtype','id':22") + ","
                + change(8002, "A", 1002, "").replace("'bd_settlementtype','id':21", "'bd_settlementtype','id':22") + "]",
                "cas_recbill_change", "submit", "8001,8002", "{}");
        assertEquals(messages(r), Arrays.asList(8001L, 8002L), r.getSuccessPkIds());
        assertEquals("E", changedOne("cas_recbill", 1002).get("billstatus"));
        assertEquals("cas", changedOne("cas_recbill_change", 8002).get("sourcesys"));
    }

    @Test
    public void hotChangeAuditSettlesEveryPartReceivableReceipt() {
        // Receiving type 11 is made part-receivable.
        String part = BASE.replace("{'id':11,'biztype':'100'}", "{'id':11,'biztype':'100','ispartreceivable':true}");
        long before = countCalls("recself");
        // Both change bills are audited in one run with hotaccount '1', and recself is expected
        // twice in total.
        OperationResult r = runWith(PARAMS, part + "'cas_recbill':[" + rec(1001, "E") + "," + rec(1002, "E") + "],'cas_recbill_change':["
                + change(8001, "B", 1001, ",'hotaccount':'1'") + "," + change(8002, "B", 1002, ",'hotaccount':'1'") + "]",
                "cas_recbill_change", "audit", "8001,8002", "{}");
        assertEquals(messages(r), Arrays.asList(8001L, 8002L), r.getSuccessPkIds());
        // 部分确收：源单与红冲单各自重新核销
        assertEquals(before + 2, countCalls("recself"));
    }

    private static String change(long id, String status, long source, String more) {
        // The template's empty sourcebilltype is removed so the appended cas_recbill source is the
        // only one. The description becomes 改后摘要, and the bill number SK-id becomes BG-id.
        // actrecamtsour of 100 equals the amount, so the total check passes unless more overrides
        // it.
        return rec(id, status, 100, ",'sourcebilltype':'cas_recbill','sourcebillid':" + source + ",'chgreson':'改摘要','hotaccount':'0',"
                + "'actrecamtsour':100" + more).replace("'txt_description':'货款'", "'txt_description':'改后摘要'")
                .replace("'sourcebilltype':'',", "").replace("SK-" + id, "BG-" + id);
    }

    // ---- rules the jobs rest on ----

    @Test
    public void newReceiptFromABankDetailMarksTheDetailRecorded() {
        // The empty id list runs the operation on no bill. It only puts the bank details in place
        // for the direct saves that follow.
        go("'bei_intelrec':[{'id':601,'creditamount':100},{'id':699,'creditamount':100}],'bei_transdetail_cas':[{'id':601,'receredtype':'0'}]",
                "cas_recbill", "save", "", "{}");
        // the receipt form saves new bills (not from the database); 699 has no cas detail and is skipped
        assertTrue(saveNew(newRec(1005, 601), newRec(1006, 699)).isSuccess());
        // Saving 1005 a second time must not add a second recorded-bill row, so the detail still
        // lists one row afterwards.
        assertTrue(saveNew(newRec(1005, 601)).isSuccess());
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(601L, "bei_transdetail_cas");
        // The cas detail is marked recorded ('3') with way '0', and its single row holds the
        // receipt number.
        assertEquals("3", detail.getString("receredtype"));
        assertEquals("0", detail.getString("receredway"));
        assertEquals(1, detail.getDynamicObjectCollection("recedbillentry").size());
        assertEquals("SK-1005", detail.getDynamicObjectCollection("recedbillentry").get(0).getString("e_recedbillnumber"));
        assertFalse(QueryServiceHelper.exists("bei_transdetail_cas", 699L));
    }

    /** A new draft receipt made from the bank detail (bei_intelrec) detailId. */
    private static DynamicObject newRec(long id, long detailId) {
        // The rec text is parsed into a cas_recbill DynamicObject that has no database row, with
        // bank detail detailId as its source.
        return Json.toObject(Metadata.type("cas_recbill"), JSON.parseObject(rec(id, "A", 100,
                ",'sourcebilltype':'bei_intelrec','sourcebillid':" + detailId)));
    }

    private static OperationResult saveNew(DynamicObject... bills) {
        // Passing objects instead of ids saves them as new bills.
        return OperationServiceHelper.executeOperate("save", "cas_recbill", bills, OperateOption.create());
    }
    /** A paid agent pay bill of 100 with one row {id}1; pushed from agent bill source (row {source}1) when source is not 0. */
    private static String agent(long id, long source) {
        // A source of 0 means no source. Otherwise sourceentryid is source plus digit 1, so
        // agent(3001, 3101) points row 30011 at 31011.
        String from = source == 0 ? "'sourcebilltype':''" : "'sourcebilltype':'cas_agentpaybill','sourcebillid':" + source;
        return String.format("{'id':%d,'billno':'DF-%d','billstatus':'D','org':%s,'currency':%s,%s,'entry':[{'id':%d1,'seq':1,'e_amount':100,"
                + "'e_issuccess':true,'e_isrefund':false,'sourceentryid':%d1}]}", id, id, ORG, CUR, from, id, source);
    }

    @Test
    public void integrateSaveWithoutTheOptionSavesNoBill() {
        OperationResult r = go("'cas_recbill':[" + rec(1001, "A", 100, ",'ishistory':true") + "," + rec(1002, "A", 100, ",'ishistory':true") + "]",
                "cas_recbill", "integratesave", "1001,1002", "{}");
        // Without the integrate_save option, both history bills are refused, with one error each.
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertEquals(2, r.getAllErrorOrValidateInfo().size());
    }

    @Test
    public void saveChecksEveryBankDetailReceiptAgainstItsDetail() {
        String src = ",'sourcebilltype':'bei_intelrec','sourcebillid':601";
        // Detail 601 credits 90 while each receipt is for 100, so neither of the two is saved.
        OperationResult r = go("'bei_intelrec':[{'id':601,'creditamount':90}],'cas_recbill':[" + rec(1001, "A", 100, src) + ","
                + rec(1002, "A", 100, src) + "]", "cas_recbill", "save", "1001,1002", "{}");
        assertTrue(r.getSuccessPkIds().isEmpty());
    }

    @Test
    public void deleteGoesOnAfterAHotBill() {
        String claim = "'cas_claimcenterbill':[{'id':7001,'billno':'RN-1','claimstatus':'3'}],";
        // cs114 is appended after cs110. Bill 1001 is hot, and bill 1002 comes from claim bill
        // 7001 in status 3. Both are deleted, and the option's chargereason is copied to the claim
        // bill as cancelreason.
        OperationResult r = runWith(PARAMS.replace("'cs110':'C'", "'cs110':'C','cs114':2"), BASE + claim + "'cas_recbill':["
                + rec(1001, "A", 100, ",'hotaccount':'1'") + "," + rec(1002, "A", 100, ",'sourcebilltype':'cas_claimcenterbill','sourcebillid':7001")
                + "]", "cas_recbill", "delete", "1001,1002", "{'chargereason':'退回'}");
        assertEquals(Arrays.asList(1001L, 1002L), r.getSuccessPkIds());
        assertEquals("退回", changedOne("cas_claimcenterbill", 7001).get("cancelreason"));
    }

    @Test
    public void receiveFreesItsLocksWhenAnotherBillIsLocked() {
        // The lock key is "rec" plus the bill id, in the reclockcas_recbill group. Bill 1002 is
        // locked before the run so that receiving it fails.
        MutexServiceHelper.batchRequest(Collections.singletonList("rec1002"), "cas_recbill", "reclockcas_recbill");
        try {
            String data = "'cas_recbill':[" + rec(1001, "C") + "," + rec(1002, "C") + "]";
            assertTrue(messages(go(data, "cas_recbill", "rec", "1001,1002", "{}")).contains("SK-1002”已被锁定"));
            MutexServiceHelper.batchRelease(Collections.singletonList("rec1002"), "cas_recbill", "reclockcas_recbill");
            // 1001 can be received here only if the failed run above freed the lock it had taken
            // on 1001.
            OperationResult r = go(data, "cas_recbill", "rec", "1001", "{}");
            assertTrue(messages(r), r.isSuccess());
        } finally {
            // Both keys are released whatever happens, so a failing assertion does not leave locks
            // for later tests.
            MutexServiceHelper.batchRelease(Arrays.asList("rec1001", "rec1002"), "cas_recbill", "reclockcas_recbill");
        }
    }

    @Test
    public void submitReportsAMissingOrg() {
        // The org is removed from 1001 by matching ORG's exact text. 1002 keeps its org and
        // passes.
        OperationResult r = go("'cas_recbill':[" + rec(1001, "A").replace("'org':" + ORG + ",", "") + "," + rec(1002, "A") + "]",
                "cas_recbill", "submit", "1001,1002", "{}");
        assertEquals(Collections.singletonList(1002L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("收款公司不能为空"));
    }

    @Test
    public void returnMoneyWritesBackEachAgentRowToItsSource() {
        // Agent bill 3001 was pushed from 3101, and 3002 from 3102. The two source bills have no
        // source of their own.
        String agents = "'cas_agentpaybill':[" + agent(3001, 3101) + "," + agent(3002, 3102) + "," + agent(3101, 0) + "," + agent(3102, 0) + "],";
        String rows = ",'entryentity':[{'seq':1,'billtype':'cas_agentpaybill','id':3001,'entryid':30011},"
                + "{'seq':2,'billtype':'cas_agentpaybill','id':3002,'entryid':30021}]";
        OperationResult r = go(agents + "'cas_recbill':[" + rec(1001, "D", 100, rows) + "]", "cas_recbill", "returnmoney", "1001",
                "{'selected':'[0,1]','rebillid':'1001','isdooperate':'true','actpayamt':'100'}");
        assertTrue(messages(r), r.isSuccess());
        // 第一行的回写也到达其源单
        assertTrue(BusinessDataServiceHelper.loadSingle(3101L, "cas_agentpaybill").getDynamicObjectCollection("entry").get(0).getBoolean("e_isrefund"));
    }

    @Test
    public void returnMoneyBackWritesBackThePushedAgentRowToItsSource() {
        // 3101 由 3201 下推，3001 由 3101 下推：收款单退回 3001 的分录
        String agents = "'botp_link':[{'id':990,'sbilltype':'cas_agentpaybill','sbillid':3101,'tbilltype':'cas_agentpaybill','tbillid':3001}],"
                + "'cas_agentpaybill':[" + agent(3001, 3101).replace("'e_amount':100", "'e_amount':100,'e_encryptamount':'MTAw'") + ","
                + agent(3101, 3201) + "," + agent(3201, 0) + "],";
        OperationResult r = go(agents + "'cas_recbill':[" + rec(1001, "D", 100, NOT_DRAFT) + "]", "cas_recbill", "returnmoney_back", "1001",
                "{'billtype':'cas_agentpaybill','billid':'3001','entryid':'30011','actpayamt':'100'}");
        assertTrue(messages(r), r.isSuccess());
        // After the return, the directly pushing source 3101 has its row marked unsuccessful.
        assertFalse(BusinessDataServiceHelper.loadSingle(3101L, "cas_agentpaybill").getDynamicObjectCollection("entry").get(0).getBoolean("e_issuccess"));
    }

    @Test
    public void cancelReceiveNamesTheSubmittedPaymentOfTwoReceipts() {
        // 付款单 2001 已提交，由收款单 1001 与 1002 下推；只取消 1001
        String links = "'botp_link':[{'id':991,'sbilltype':'cas_recbill','sbillid':1001,'tbilltype':'cas_paybill','tbillid':2001},"
                + "{'id':992,'sbilltype':'cas_recbill','sbillid':1002,'tbilltype':'cas_paybill','tbillid':2001}],";
        // Payment 2001 is submitted (B) and linked from both receipts. Cancelling 1001 is refused
        // with a message that starts with that receipt's number.
        OperationResult r = go(links + "'cas_paybill':[" + pay(2001, "B", "", "") + "],'cas_recbill':[" + rec(1001, "D") + "," + rec(1002, "D") + "]",
                "cas_recbill", "cancelrec", "1001", "{}");
        assertFalse(r.isSuccess());
        assertTrue(messages(r), messages(r).contains("SK-1001收款单生成了"));
    }

    @Test
    public void saveRefusesARenoteReceiptOfAMissingAgentRow() {
        // The renote entry refers to row 99 of agent bill DF-9, and no such agent bill exists in
        // the data. Detail 601 gives it a bank refund source.
        String renote = ",'refunddetailid':601,'entry':[{'id':10011,'seq':1,'e_receivableamt':100,'e_actamt':100,'e_localamt':100,"
                + "'e_corebilltype':'cas_agentpaybill','e_corebillno':'DF-9','e_corebillentryid':99}]";
        OperationResult r = runWith(PARAMS.replace("'detail_auto_refund':false", "'detail_auto_refund':true"), BASE
                + "'bei_transdetail_cas':[{'id':601,'refundsource':'bank'}],'cas_recbill':[" + rec(1001, "A", 100, renote) + "]",
                "cas_recbill", "save", "1001", "{}");
        assertTrue(messages(r), messages(r).contains("当前收款单为退票收款"));
    }

    @Test
    public void refundBackTakesTheAgentRowOfTheReceiptsBatch() {
        // The agent bill and the receipt share batch id B1, and the option names row 30011 of
        // 3001.
        String agents = "'cas_agentpaybill':[" + agent(3001, 0).replace("'e_amount':100", "'e_amount':100,'e_encryptamount':'MTAw'")
                .replace("'billstatus':'D'", "'billstatus':'D','batchseqid':'B1'") + "],";
        OperationResult r = go(agents + "'cas_recbill':[" + rec(1001, "D", 100, NOT_DRAFT + ",'refundbatchseqid':'B1'") + "]", "cas_recbill",
                "refund_back", "1001", "{'billtype':'cas_agentpaybill','billid':'3001','entryid':'30011'}");
        assertTrue(messages(r), r.isSuccess());
    }

    @Test
    public void matchDetailChecksEachBillAgainstItsOwnOrg() {
        String org200 = rec(1002, "D").replace(ORG, "{'entity':'bos_org','id':200}");
        // This seeds the three receipts with no operation: 1002 belongs to org 200, and 1003 is
        // already matched.
        go("'cas_recbill':[" + rec(1001, "D") + "," + org200 + "," + rec(1003, "D", 100, ",'matchflag':'1'") + "]", "cas_recbill", "save", "", "{}");
        OperateOption option = OperateOption.create();
        OperationServiceHelper.executeOperate("matchdetail", "cas_recbill", new Object[]{1001L, 1002L, 1003L}, option);
        // The option's noMatchBillNo holds only the matched 1003, as id-to-number JSON. The
        // org-200 receipt is checked with its own org and is not listed.
        assertEquals("{1003:\"SK-1003\"}", option.getVariableValue("noMatchBillNo"));
    }
}
