/*
 * Runs the cash module's pay apply bill, transfer apply and pay-info change operations against
 * fixture data and checks the outcome: which primary keys succeeded, the joined refusal messages,
 * and the stored rows of changed bills. Fixture data is single-quoted JSON-like text built by
 * concatenating the shared fragments (ORG, SCHE, PAY, TRANSFER) with bills produced by bill and
 * transfer. Tests that inspect Services.calls() clear it first, so index 0 belongs to the
 * operation under test. Most assertions match message substrings, so rewording a message breaks
 * them.
 */
package kd.fi.cas;

import static kd.fi.cas.Runs.changed;
import static kd.fi.cas.Runs.changedOne;
import static kd.fi.cas.Runs.messages;
import static kd.fi.cas.Runs.num;
import static kd.fi.cas.Runs.rows;
import static kd.fi.cas.Runs.run;
import static kd.fi.cas.Runs.runWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Services;
import kd.bos.host.Store;

/** The pay apply, transfer apply and pay-info change jobs, each run as the start runs it. */
public class PayApplyJobsTest {

    /**
     * Orgs 100 and 101, currency 1, payment types 5 and 6, and a finished cash init for org 100.
     * It ends in a comma so the next entity key can follow directly. bill points every bill at org
     * 100, currency 1 and type 5.
     */
    private static final String ORG = "'bos_org':[{'id':100,'name':'总部'},{'id':101,'name':'分部'}],'bd_currency':[{'id':1,'number':'CNY'}],"
            + "'cas_paymentbilltype':[{'id':5,'biztype':'0'},{'id':6,'biztype':'203'}],"
            + "'cas_cashmgtinit':[{'id':7,'org':{'entity':'bos_org','id':100},'isfinishinit':true}],";
    /**
     * Adds settlement types 8 and 9 and two accounts: 200 is normal, open and holds currency 1;
     * 201 has an empty currency list. Type 9 draws the cash-type refusal in
     * confirmScheduleMarksUnpaidRowsScheduled, and account 201 draws the currency refusal in
     * confirmScheduleChecksStatusAmountsAccountAndChannel.
     */
    private static final String SCHE = ORG + "'bd_settlementtype':[{'id':8,'settlementtype':'2'},{'id':9,'settlementtype':'0'}],"
            + "'bd_accountbanks':[{'id':200,'acctstatus':'normal','isopenbank':true,'currency':[{'fbasedataid':{'entity':'bd_currency','id':1}}]},"
            + "{'id':201,'acctstatus':'normal','currency':[]}],";

    /** A pay info row's settlement (type 8), account (200) and counter channel, as scheduling needs them. */
    private static final String PAY = ",'entry_settlementtype':{'entity':'bd_settlementtype','id':8},"
            + "'entry_payeraccbank':{'entity':'bd_accountbanks','id':200},'entry_paymentchannel':'counter'";

    /** A pay apply bill: id, bill status, total, apply rows (split id:amount:change status) and pay info rows (id:split id:amount:pay status). */
    private static String bill(long id, String status, int total, String applies, String infos, String more) {
        // more is inserted right after payeeamount, so it must start with a comma; it adds header
        // fields such as invalidflag or cas_draftinfo.
        StringBuilder b = new StringBuilder("{'id':" + id + ",'billno':'FKSQ" + id + "','billstatus':'" + status + "','paidstatus':'A',"
                + "'payorg':{'entity':'bos_org','id':100},'payeecurrency':{'entity':'bd_currency','id':1},'paymenttype':{'entity':'cas_paymentbilltype','id':5},"
                + "'payeeamount':" + total + more + ",'cas_payapplyentry':[");
        // Each apply row is splitid:amount:chgstatus. For example, "s1:60:A" gives e_splitid s1,
        // e_payeeamount 60 and e_chgstatus A. The amount is written unquoted, so it must be
        // numeric.
        for (String a : applies.split(",")) {
            String[] p = a.split(":");
            // Every row ends in a comma, giving text like "},]". The literal text replaced in
            // batchScheduleNeedsOneOrgAndUnscheduledRows depends on this exact layout.
            b.append("{'e_splitid':'").append(p[0]).append("','e_payeeamount':").append(p[1]).append(",'e_chgstatus':'").append(p[2]).append("'},");
        }
        b.append("],'cas_payinfo':[");
        // Splits only at a comma followed by digits, a colon, 's' and a digit, which is the start
        // of the next pay info row. A row's extra JSON can therefore contain commas. For example,
        // "21:s1:30:C:,'entry_draftbill':[...],22:s1:20:C" gives two rows, because
        // ",'entry_draftbill'" does not match.
        for (String i : infos.split(",(?=\\d+:s\\d)")) {
            // With a limit of 5, everything after the fourth colon, including colons inside JSON,
            // stays in p[4]. That text is appended raw, so it must begin with a comma.
            String[] p = i.split(":", 5);
            b.append("{'id':").append(p[0]).append(",'entry_applyid':'").append(p[1]).append("','entry_payeeamount':").append(p[2])
                    .append(",'entry_paystatus':'").append(p[3]).append("'").append(p.length > 4 ? p[4] : "").append("},");
        }
        // Closes the cas_payinfo array and the bill object.
        return b.append("]}").toString();
    }

    /**
     * Bill 3's pay info (80) does not match its apply row (90), so bill 3 is refused on the amount
     * total while bills 1 and 2 save.
     */
    @Test
    public void saveStoresBillsWhoseAmountsAgree() {
        // The same account record, number 6001 under company 100, is placed under both
        // am_accountbank and bd_accountbanks.
        String acct = "{'id':200,'bankaccountnumber':'6001','company':{'entity':'bos_org','id':100}}";
        String data = ORG + "'am_accountbank':[" + acct + "],'bd_accountbanks':[" + acct + "],'cas_payapplybill':["
                + bill(1, "A", 100, "s1:60:A,s2:40:A", "21:s1:60:C,22:s2:40:C", "") + "," + bill(2, "A", 50, "s3:50:A", "41:s3:50:C", "") + ","
                + bill(3, "A", 90, "s5:90:A", "61:s5:80:C", "") + "]";
        // Gives bill 2's apply row payee type bos_org and account 6001. Save then fills
        // e_payeename with org 100's name, as the assertion at 71 checks.
        data = data.replace("{'e_splitid':'s3'", "{'e_payeetype':'bos_org','e_payeeaccbanknum':'6001','e_splitid':'s3'");
        OperationResult r = run(data, "cas_payapplybill", "save", "1,2,3");
        // Passing messages(r) as the assertion message makes a failure show the refusal text.
        assertEquals(messages(r), Arrays.asList(1L, 2L), r.getSuccessPkIds());
        assertEquals("付款明细收款金额合计必须等于收款总额", messages(r));
        assertEquals("总部", rows(changedOne("cas_payapplybill", 2), "cas_payapplyentry").get(0).get("e_payeename"));
    }

    @Test
    public void saveChecksOrgAmountsPayeeAndFrozenSupplier() {
        String data = ORG + "'bd_supplier':[{'id':300,'payhold':'1'}],'bd_accountbanks':[{'id':200,'bankaccountnumber':'6001','company':{'entity':'bos_org','id':101}}],"
                + "'cas_payapplybill':[" + bill(1, "A", 100, "s1:100:A", "21:s1:100:C", ",'invalidflag':true") + ","
                + bill(2, "A", 100, "s1:100:A", "31:s1:100:C", "").replace("'payorg':{'entity':'bos_org','id':100},", "") + ","
                + bill(3, "A", 100, "s1:60:A", "41:s1:100:C", "") + ","
                + bill(4, "A", 100, "s1:100:A", "51:s1:100:C", "").replace("{'e_splitid'", "{'e_payeetype':'bos_org','e_payeename':'总部','e_payeeaccbanknum':'6001','e_splitid'") + ","
                + bill(5, "A", 100, "s1:100:A", "61:s1:100:C", "").replace("{'e_splitid'", "{'e_payeetype':'bd_supplier','e_payee':{'entity':'bd_supplier','id':300},'e_splitid'") + ","
                + bill(6, "A", 100, "s1:100:A", "71:s1:100:C", "") + ","
                + bill(7, "A", 100, "s1:100:A", "81:s1:100:C", "").replace("{'e_splitid'", "{'e_payeetype':'bos_org','e_payeeaccbanknum':'999','e_splitid'") + ","
                + bill(8, "A", 100, "s1:100:A", "91:s1:100:C", "").replace("{'e_splitid'", "{'e_payeetype':'bos_org','e_payeeaccbanknum':'998','e_splitid'") + "]";
        OperationResult r = runWith("{'psd001':false}", data, "cas_payapplybill", "save", "1,2,3,4,5,6,7,8", "{}");
        assertEquals(Collections.singletonList(6L), r.getSuccessPkIds());
        String m = messages(r);
        assertTrue(m, m.contains("已经作废") && m.contains("请填写付款组织") && m.contains("申请明细收款金额合计应等于收款总额")
                && m.contains("第1行，收款人与收款账号不匹配") && m.contains("冻结"));
        // 手工填写的收款账号未匹配到账户：每张单据各自提示
        assertEquals(2, m.split("收款账号未匹配到银行账户基础资料", -1).length - 1);
    }

    @Test
    public void saveSplitsOnlyUnscheduledPayInfo() {
        String data = ORG + "'cas_payapplybill':[" + bill(1, "C", 100, "s1:100:A", "21:s1:60:C,22:s1:40:E", "") + "," + bill(2, "C", 50, "s3:50:A", "41:s3:50:C", "") + "]";
        assertTrue(runWith("{'psd001':false}", data, "cas_payapplybill", "save", "1,2", "{'entryPkValue':'21'}").isSuccess());
        OperationResult r = runWith("{'psd001':false}", data, "cas_payapplybill", "save", "1,2", "{'entryPkValue':'22'}");
        assertFalse(r.isSuccess());
        assertTrue(messages(r).contains("不允许拆分"));
        // After the refused run, no cas_payapplybill is recorded as changed.
        assertTrue(changed("cas_payapplybill").isEmpty());
    }

    @Test
    public void submitFillsDraftEntryAndLocksDrafts() {
        String data = ORG + "'cdm_draftbillf7':[{'id':901,'amount':30,'rptype':'paybill','currency':{'entity':'bd_currency','id':1}}],'cas_payapplybill':["
                + bill(1, "A", 50, "s1:50:A", "21:s1:30:C:,'entry_draftbill':[{'fbasedataid':{'entity':'cdm_draftbillf7','id':901}}],22:s1:20:C", "") + ","
                + bill(2, "A", 50, "s3:50:A", "41:s3:50:C", "") + ","
                + bill(3, "A", 50, "s3:50:A", "61:s3:50:C", "").replace("'id':5}", "'id':6}") + "]";
        // Cleared so that calls().get(0) is the first service call made by this submit.
        Services.calls().clear();
        OperationResult r = runWith("{'psd001':false}", data, "cas_payapplybill", "submit", "1,2,3", "{}");
        assertEquals(Arrays.asList(1L, 2L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("付款类型为同名转账或现金存取时，收付款方必须相同"));
        Map<String, Object> b1 = changedOne("cas_payapplybill", 1);
        assertEquals("B", b1.get("billstatus"));
        // The draft info row comes from pay info 21 and carries its id as srcbillid and the draft
        // amount 30 as transamount.
        Map<String, Object> draft = rows(b1, "cas_draftinfo").get(0);
        assertEquals(21, num(draft.get("srcbillid")));
        assertEquals(30, num(draft.get("transamount")));
        assertEquals("lockOrReleaseBill", Services.calls().get(0)[3]);
    }

    @Test
    public void payInvalidRefusesSelectedPayInfoAndReleasesItsDrafts() {
        String data = "'cdm_draftbillf7':[{'id':901,'amount':60}],'cas_payapplybill':["
                + bill(3000000001L, "C", 100, "s1:100:A", "3000000011:s1:60:C:,'entry_draftbill':[{'fbasedataid':{'entity':'cdm_draftbillf7','id':901}}],3000000012:s1:40:E",
                ",'cas_draftinfo':[{'draftbillinfo':{'entity':'cdm_draftbillf7','id':901},'transamount':60,'draftbilllogid':5}]") + ","
                + bill(3000000002L, "C", 50, "s3:50:A", "3000000021:s3:50:C", "") + "]";
        Services.calls().clear();
        OperationResult r = run(data, "cas_payapplybill", "payinvalid", "3000000001,3000000002",
                "{'pkValueMap':'{3000000001:[3000000011],3000000002:[3000000021]}'}");
        assertTrue(messages(r), r.isSuccess());
        List<Map<String, Object>> infos = rows(changedOne("cas_payapplybill", 3000000001L), "cas_payinfo");
        assertEquals(true, infos.get(0).get("entry_invalid"));
        assertEquals(null, infos.get(1).get("entry_invalid"));
        assertEquals(true, rows(changedOne("cas_payapplybill", 3000000002L), "cas_payinfo").get(0).get("entry_invalid"));
        assertEquals(true, changedOne("cas_payapplybill", 3000000002L).get("invalidflag"));
        // The backslash-escaped quotes match the key as it appears inside a JSON string that
        // toJSONString has escaped again.
        assertTrue(JSON.toJSONString(Services.calls().get(0)[4]).contains("\\\"billId\\\":901"));
    }

    @Test
    public void partPayInvalidSplitsOffARefusedRow() {
        String data = "'cdm_draftbillf7':[{'id':901,'amount':60}],'cas_payapplybill':[" + bill(3000000001L, "C", 100, "s1:100:A",
                "3000000011:s1:60:C:,'entry_draftbill':[{'fbasedataid':{'entity':'cdm_draftbillf7','id':901}}],3000000012:s1:40:E",
                ",'cas_draftinfo':[{'draftbillinfo':{'entity':'cdm_draftbillf7','id':901},'transamount':60,'draftbilllogid':5}]") + "]";
        Services.calls().clear();
        OperationResult r = run(data, "cas_payapplybill", "payinvalid", "3000000001",
                "{'pkValueMap':'{3000000001:[3000000011]}','payApplyInvalid':'true','invalidamount':'10'}");
        assertTrue(messages(r), r.isSuccess());
        // 余额仍在原明细行上，其票据不释放
        assertTrue(Services.calls().isEmpty());
        Map<String, Object> b = changedOne("cas_payapplybill", 3000000001L);
        List<Map<String, Object>> infos = rows(b, "cas_payinfo");
        assertEquals(3, infos.size());
        assertEquals(Arrays.asList(50, false), Arrays.asList(num(infos.get(0).get("entry_payeeamount")), infos.get(0).get("entry_invalid")));
        assertEquals(Arrays.asList(10, "C", true), Arrays.asList(num(infos.get(2).get("entry_payeeamount")),
                infos.get(2).get("entry_paystatus"), infos.get(2).get("entry_invalid")));
        // The partial refusal sets partpaysche to true and leaves partpay false.
        assertEquals(true, b.get("partpaysche"));
        assertEquals(false, b.get("partpay"));
    }

    @Test
    public void payInvalidNeedsSavedUnrefusedUnchangingRows() {
        String one = "'cas_payapplybill':[" + bill(3000000001L, "C", 100, "s1:100:A", "3000000011:s1:60:C,3000000012:s1:40:C:,'entry_invalid':true", "") + "]";
        // With no pkValueMap, the operation asks the user to save the selected pay info first.
        assertTrue(messages(run(one, "cas_payapplybill", "payinvalid", "3000000001", "{}")).contains("请先保存所选付款明细"));
        // Row 3000000012 is already refused (entry_invalid true), so selecting it draws the rule
        // that only scheduled or unpaid, unrefused rows may be refused.
        OperationResult r = run(one, "cas_payapplybill", "payinvalid", "3000000001", "{'pkValueMap':'{3000000001:[3000000012]}'}");
        assertTrue(messages(r).contains("只有付款状态=已排款/未付款且未拒付的明细行允许拒付"));
        // An apply row with change status B puts the bill under change, which blocks refusal.
        String chg = "'cas_payapplybill':[" + bill(3000000001L, "C", 100, "s1:100:B", "3000000011:s1:100:C", "") + "]";
        r = run(chg, "cas_payapplybill", "payinvalid", "3000000001", "{'pkValueMap':'{3000000001:[3000000011]}'}");
        assertTrue(messages(r).contains("正在进行收款信息变更"));
    }

    @Test
    public void confirmScheduleMarksUnpaidRowsScheduled() {
        String data = SCHE + "'cas_payapplybill':[" + bill(1, "C", 100, "s1:100:A", "21:s1:60:C:" + PAY + ",22:s1:40:C:" + PAY, "") + ","
                + bill(2, "A", 50, "s3:50:A", "41:s3:50:C:" + PAY, "") + ","
                + bill(3, "C", 50, "s5:50:A", "61:s5:50:C:" + PAY.replace("'id':8", "'id':9"), "") + "]";
        OperationResult r = run(data, "cas_payapplybill", "comfirmsche", "1,2,3");
        assertEquals(Arrays.asList(1L, 2L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("结算方式暂不支持现金类型"));
        for (Map<String, Object> info : rows(changedOne("cas_payapplybill", 1), "cas_payinfo")) {
            // Every pay info row of bill 1 moves from C to E.
            assertEquals("E", info.get("entry_paystatus"));
        }
        assertEquals(false, changedOne("cas_payapplybill", 1).get("partpaysche"));
    }

    @Test
    public void confirmScheduleChecksStatusAmountsAccountAndChannel() {
        String data = SCHE + "'cas_payapplybill':[" + bill(1, "B", 50, "s1:50:A", "21:s1:50:C:" + PAY, "") + ","
                + bill(2, "C", 50, "s1:50:B", "31:s1:50:C:" + PAY, "") + ","
                + bill(3, "C", 50, "s1:50:A", "41:s1:40:C:" + PAY, "") + ","
                + bill(4, "C", 50, "s1:50:A", "51:s1:50:C:" + PAY.replace("'id':200", "'id':201"), "") + ","
                + bill(5, "C", 50, "s1:50:A", "61:s1:50:C:" + PAY.replace("counter", "bei"), "") + ","
                + bill(6, "C", 50, "s1:50:A", "71:s1:50:E:" + PAY, "") + "]";
        OperationResult r = run(data, "cas_payapplybill", "comfirmsche", "1,2,3,4,5,6");
        assertTrue(r.getSuccessPkIds().isEmpty());
        String m = messages(r);
        assertTrue(m, m.contains("只有暂存或者审核通过的付款申请单允许操作确认排款") && m.contains("变更中状态")
                && m.contains("付款明细总金额和申请明细总金额不一致") && m.contains("币种不包含收款币种")
                && m.contains("支付渠道不满足要求") && m.contains("已完成排款或下推付款，无需确认排款"));
    }

    @Test
    public void cancelScheduleNeedsScheduledRows() {
        String data = SCHE + "'cas_payapplybill':[" + bill(1, "C", 50, "s1:50:A", "21:s1:50:E", "") + ","
                + bill(2, "C", 50, "s1:50:A", "31:s1:50:C", "") + "," + bill(3, "B", 50, "s1:50:A", "41:s1:50:E", "") + "]";
        OperationResult r = run(data, "cas_payapplybill", "canclecomfirmsche", "1,2,3");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("已下推付款或未排款的数据无需取消确认排款") && messages(r).contains("暂存或审核通过的付款申请单，方可取消确认排款"));
    }

    @Test
    public void batchScheduleNeedsOneOrgAndUnscheduledRows() {
        String data = SCHE + "'cas_payapplybill':[" + bill(1, "C", 50, "s1:50:A", "21:s1:50:C", "") + ","
                + bill(2, "C", 50, "s1:50:A", "31:s1:50:C", "") + ","
                + bill(3, "C", 50, "s1:50:A", "41:s1:50:E", "") + "]";
        OperationResult r = run(data, "cas_payapplybill", "batchsche", "1,2,3");
        assertEquals(Arrays.asList(1L, 2L), r.getSuccessPkIds());
        assertEquals("已完成排款或下推付款，无需批量排款。", messages(r));
        // The search text reproduces bill 2's exact output up to pay info id 31, so only bill 2's
        // pay org moves to 101. Batching bills 1 and 2 across two orgs then fails as a whole, with
        // no success ids.
        r = run(data.replace("'payorg':{'entity':'bos_org','id':100},'payeecurrency':{'entity':'bd_currency','id':1},'paymenttype':{'entity':'cas_paymentbilltype','id':5},'payeeamount':50,'cas_payapplyentry':[{'e_splitid':'s1','e_payeeamount':50,'e_chgstatus':'A'},],'cas_payinfo':[{'id':31",
                "'payorg':{'entity':'bos_org','id':101},'payeecurrency':{'entity':'bd_currency','id':1},'paymenttype':{'entity':'cas_paymentbilltype','id':5},'payeeamount':50,'cas_payapplyentry':[{'e_splitid':'s1','e_payeeamount':50,'e_chgstatus':'A'},],'cas_payinfo':[{'id':31"),
                "cas_payapplybill", "batchsche", "1,2");
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertTrue(messages(r).contains("只有付款组织和收款币种均一致的付款申请单支持发起批量排款"));
    }

    @Test
    public void unauditRefusesLinkedChangingOrRefusedBills() {
        // Paybill 9 links bill 2 through its header sourcebillid, and paybill 10 links bill 5
        // through an entry, so the linked message appears twice. Bill 3 has a refused row and bill
        // 4 is under change. Only bill 1 is unaudited and returns to status B.
        String data = "'cas_paybill':[{'id':9,'sourcebillid':2},{'id':10,'entry':[{'id':101,'e_sourcebillid':5}]}],'cas_payapplybill':["
                + bill(1, "C", 50, "s1:50:A", "21:s1:50:C", "") + "," + bill(2, "C", 50, "s1:50:A", "31:s1:50:C", "") + ","
                + bill(3, "C", 50, "s1:50:A", "41:s1:50:C:,'entry_invalid':true", "") + "," + bill(4, "C", 50, "s1:50:B", "51:s1:50:C", "") + ","
                + bill(5, "C", 50, "s1:50:A", "61:s1:50:C", "") + "]";
        OperationResult r = run(data, "cas_payapplybill", "unaudit", "1,2,3,4,5");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertEquals("B", changedOne("cas_payapplybill", 1).get("billstatus"));
        String m = messages(r);
        assertEquals(2, m.split("存在关联的付款处理单", -1).length - 1);
        assertTrue(m.contains("存在拒付的数据") && m.contains("只有未变更的单据才能进行反审核"));
    }

    @Test
    public void payInfoChangeSaveChecksSourceStatusAndPayeeChanges() {
        String data = "'bos_org':[{'id':100}],'cas_agentpaybill':[{'id':7,'billstatus':'C','org':{'entity':'bos_org','id':100}},"
                + "{'id':8,'billstatus':'A','org':{'entity':'bos_org','id':100}},{'id':6,'billstatus':'A','isrepay':true,'org':{'entity':'bos_org','id':100}}],"
                + "'cas_paychgbill':[{'id':1,'sourcetype':'cas_agentpaybill','sourcebillid':7,'chgtype':'paychg','org':{'entity':'bos_org','id':100},'entrys':[{'afterpaychannel':'bei'}]},"
                + "{'id':2,'sourcetype':'cas_agentpaybill','sourcebillid':8,'chgtype':'paychg','org':{'entity':'bos_org','id':100},'entrys':[{}]},"
                + "{'id':3,'sourcetype':'cas_agentpaybill','sourcebillid':6,'chgtype':'recchg','org':{'entity':'bos_org','id':100},'entrys':[{'afterrecername':'张三','changerecacctbank':'6222'}]}]";
        OperationResult r = runWith("{'cs195':'C','cs103':true}", data, "cas_paychgbill", "save", "1,2,3", "{}");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("源单已审核状态或者失败重付生成暂存的单据才能进行付款信息变更"));
        assertTrue(messages(r).contains("收款人实名和收款账号不允许同时变更"));
    }

    @Test
    public void payInfoChangeConfirmNeedsChangingSourceAndUnconfirmedAuditedBill() {
        String data = "'cas_agentpaybill':[{'id':7,'billstatus':'C','changestatus':'1'},{'id':8,'billstatus':'C'}],'cas_payapplybill':[{'id':9,'billstatus':'C'}],"
                + "'cas_paychgbill':[{'id':1,'billstatus':'C','sourcetype':'cas_agentpaybill','sourcebillid':7},{'id':2,'billstatus':'C','sourcetype':'cas_agentpaybill','sourcebillid':8},"
                + "{'id':3,'billstatus':'C','sourcetype':'cas_payapplybill','sourcebillid':9},{'id':4,'billno':'BG4','billstatus':'C','iscashconfirm':true,'sourcetype':'cas_payapplybill','sourcebillid':9},"
                + "{'id':5,'billno':'BG5','billstatus':'A','sourcetype':'cas_payapplybill','sourcebillid':9}]";
        OperationResult r = run(data, "cas_paychgbill", "confirm", "1,2,3,4,5");
        assertEquals(Arrays.asList(1L, 3L), r.getSuccessPkIds());
        String m = messages(r);
        assertTrue(m, m.contains("变更状态必须为变更中") && m.contains("变更单【BG4】:已确认") && m.contains("变更单【BG5】:只有已审核的单据才能确认"));
    }

    /**
     * Account 200 is normal and opened at org 100, 201 (number 6002) is closed, and 202 is normal.
     * The list is left open after '[', so tests append transfer objects and close it with "]".
     */
    private static final String TRANSFER = "'bos_org':[{'id':100,'name':'总部'}],'cas_cashmgtinit':[{'id':7,'org':{'entity':'bos_org','id':100},'isfinishinit':true}],"
            + "'bd_accountbanks':[{'id':200,'number':'A1','bankaccountnumber':'6001','acctstatus':'normal','openorg':{'entity':'bos_org','id':100}},"
            + "{'id':201,'number':'A2','bankaccountnumber':'6002','acctstatus':'closed'},{'id':202,'number':'A3','bankaccountnumber':'6003','acctstatus':'normal'}],"
            + "'cas_transferapply':[";

    /**
     * One entry with payer account 200 and a varying payee account and channel; payee is inserted
     * unquoted, so it must be a numeric id.
     */
    private static String transfer(int id, String status, String payee, String channel) {
        return "{'id':" + id + ",'billstatus':'" + status + "','cas_transferapply_entry':[{'e_payorg':{'entity':'bos_org','id':100},"
                + "'e_payeraccbank':{'entity':'bd_accountbanks','id':200},'e_payeeaccbank':{'entity':'bd_accountbanks','id':" + payee + "},'e_paymentchannel':'" + channel + "'}]}";
    }

    @Test
    public void transferApplyAuditChecksAccountsAndChannel() {
        String data = TRANSFER + transfer(1, "B", "202", "counter") + "," + transfer(2, "B", "201", "onlinebank") + "]";
        OperationResult r = run(data, "cas_transferapply", "audit", "1,2");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertEquals("C", changedOne("cas_transferapply", 1).get("billstatus"));
        assertTrue(messages(r).contains("收款账号（6002）账户状态为已销户") && messages(r).contains("付款账户未开通网上银行"));
    }

    @Test
    public void transferApplySubmitChecksEntries() {
        String data = TRANSFER + transfer(1, "A", "202", "counter") + "," + transfer(2, "A", "200", "bei") + "]";
        OperationResult r = run(data, "cas_transferapply", "submit", "1,2");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        String m = messages(r);
        assertTrue(m, m.contains("同名转账不支持同一银行账号之间的转账") && m.contains("转账附言必录"));
    }

    @Test
    public void transferApplyDeleteOnlyUnsubmittedValidBills() {
        String data = TRANSFER + transfer(1, "A", "202", "counter") + "," + transfer(2, "B", "202", "counter") + ","
                + transfer(3, "A", "202", "counter").replace("'billstatus'", "'invalidflag':true,'billstatus'") + "]";
        OperationResult r = run(data, "cas_transferapply", "delete", "1,2,3");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("只有暂存的才允许删除") && messages(r).contains("已经作废"));
        assertNull(Store.get().load("cas_transferapply", 1L));
    }

    @Test
    public void batchScheduleChecksTheBillsAfterAVoidOne() {
        String data = SCHE + "'cas_payapplybill':[" + bill(1, "C", 50, "s1:50:A", "21:s1:50:C", ",'invalidflag':true") + ","
                + bill(2, "B", 50, "s1:50:A", "31:s1:50:C", "") + "]";
        OperationResult r = run(data, "cas_payapplybill", "batchsche", "1,2");
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertTrue(messages(r).contains("已经作废") && messages(r).contains("只有暂存或者审核通过的付款申请单允许操作批量排款"));
    }

    @Test
    public void submitReportsAnApplyRowWithoutItsPayInfoRow() {
        // Prepended to each apply row of bill 1 only, giving them settlement type 10
        // (settlementtype '8') and business type other.
        String dcep = "{'e_settlementtype':{'entity':'bd_settlementtype','id':10},'e_businesstype':'other','e_splitid'";
        String data = ORG + "'bd_settlementtype':[{'id':10,'settlementtype':'8'}],'cas_payapplybill':["
                + bill(1, "A", 50, "s1:30:A,s1:20:A", "21:s1:50:C:,'entry_businesstype':'other'", "").replace("{'e_splitid'", dcep) + ","
                + bill(2, "A", 50, "s3:50:A", "41:s3:50:C", "") + "]";
        OperationResult r = runWith("{'psd001':false}", data, "cas_payapplybill", "submit", "1,2", "{}");
        assertEquals(messages(r), Collections.singletonList(2L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("申请明细业务类型与付款明细业务类型需保持一致"));
    }

    @Test
    public void saveTakesADraftSplitOverTwoPayInfoRows() {
        String draft = ",'entry_draftbill':[{'fbasedataid':{'entity':'cdm_draftbillf7','id':901}}]";
        String data = ORG + "'cdm_draftbillf7':[{'id':901,'amount':50,'rptype':'paybill','currency':{'entity':'bd_currency','id':1}}],'cas_payapplybill':["
                + bill(1, "A", 50, "s1:50:A", "21:s1:30:C:" + draft + ",22:s1:20:C:" + draft,
                ",'cas_draftinfo':[{'draftbillinfo':{'entity':'cdm_draftbillf7','id':901},'transamount':30},"
                + "{'draftbillinfo':{'entity':'cdm_draftbillf7','id':901},'transamount':20}]") + "]";
        OperationResult r = runWith("{'psd001':false}", data, "cas_payapplybill", "save", "1", "{}");
        assertTrue(messages(r), r.isSuccess());
    }
}
