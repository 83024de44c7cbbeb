/*
 * Tests each cas_agentpaybill operation end to end. Each test seeds a data store from the BASE
 * fixture plus bill JSON built by bill and row. It then runs one operation on chosen ids with
 * system parameters and an operation option, and checks the successful ids, the messages, and the
 * records the run wrote back. runBills covers the common case of one or two bills. Tests that need
 * extra entities, links or different ids call run or runWith directly.
 */
package kd.fi.cas;

import static kd.fi.cas.Runs.changed;
import static kd.fi.cas.Runs.messages;
import static kd.fi.cas.Runs.num;
import static kd.fi.cas.Runs.changedOne;
import static kd.fi.cas.Runs.run;
import static kd.fi.cas.Runs.runWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/** The agent pay bill's jobs (cas_agentpaybill), each run as the start runs it. */
public class AgentPayJobsTest {

    /**
     * Org 100 has a finished cash init and org 200 serves as the delegated org. Settlement type 1
     * is kind '4' and type 2 is kind '0', the cash kind. Bank account 50 has a bank interface and
     * currency 1 only. The string ends with a comma so callers can append one more entity array.
     */
    private static final String BASE = "'bos_org':[{'id':100,'name':{'zh_CN':'总公司'}},{'id':200}],'bos_user':[{'id':1}],"
            + "'cas_cashmgtinit':[{'id':900,'org':{'entity':'bos_org','id':100},'isfinishinit':true}],'bd_currency':[{'id':1},{'id':2}],"
            + "'bd_settlementtype':[{'id':1,'settlementtype':'4'},{'id':2,'settlementtype':'0'}],"
            + "'bd_accountbanks':[{'id':50,'issetbankinterface':true,'currency':[{'fbasedataid':{'entity':'bd_currency','id':1}}]}],"
            + "'cas_paymentbilltype':[{'id':7,'biztype':'201'}],";

    /** An agent pay bill of 300 in two rows (ids id*10+1, id*10+2) paid through the bank link; extra fields replace them. */
    private static String bill(int id, String status, String extra) {
        // The rows sum to 100 + 200 = 300, matching payamount. extra is appended after the entry
        // list, so "'exchangerate':0" becomes a second, later exchangerate key.
        return String.format("{'id':%d,'billno':'DF-%d','billstatus':'%s','org':{'entity':'bos_org','id':100},'bizdate':'2024-05-06',"
                + "'paymenttype':{'entity':'cas_paymentbilltype','id':7},'currency':{'entity':'bd_currency','id':1},'exchangerate':1,"
                + "'payamount':300,'dpamt':300,'settletype':{'entity':'bd_settlementtype','id':1},"
                + "'payeracctbank':{'entity':'bd_accountbanks','id':50},'paymentchannel':'bei','creator':{'entity':'bos_user','id':1},"
                + "'entry':[%s,%s]%s}", id, id, status, row(id * 10 + 1, 100, "工资"), row(id * 10 + 2, 200, "工资"),
                extra.isEmpty() ? "" : "," + extra);
    }

    private static String row(long id, int amount, String remark) {
        // Every payee bank field is filled, so bank-link checks fail only where a test empties the
        // remark or changes a row.
        return String.format("{'id':%d,'payeename':'张三','payeeacctbank':'6217','payeebankname':'工行','payeebanknumber':'102',"
                + "'recprovince':'广东','reccity':'深圳','e_remark':'%s','e_amount':%d,'e_localamt':%d}", id, remark, amount, amount);
    }

    private static OperationResult runBills(String op, String option, String params, String... bills) {
        // Ids are "1" for one bill and "1,2" otherwise, so two-bill callers must use ids 1 and 2;
        // any third bill in the data is not operated on.
        return runWith(params, BASE + "'cas_agentpaybill':[" + String.join(",", bills) + "]", "cas_agentpaybill", op,
                bills.length == 1 ? "1" : "1,2", option);
    }

    private static Map<String, Object> changedBill(long id) {
        return changedOne("cas_agentpaybill", id);
    }

    @Test
    public void saveChecksExchangeRate() {
        // Bill 1 saves even without a billstatus key, while bill 2 with rate 0 is rejected.
        OperationResult r = runBills("save", "{}", "{}", bill(1, "A", "").replace("'billstatus':'A',", ""), bill(2, "A", "'exchangerate':0"));
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertEquals("汇率不能为0或负数。", messages(r));
        assertEquals("A", changedBill(1).get("billstatus"));
    }

    @Test
    public void crossBorderBankSubmitNeedsTheLicence() {
        String cross = bill(1, "A", "'iscrosspay':true,'crosstrantype':{'entity':'bd_crosstrantype','id':81},'dpcurrency':{'entity':'bd_currency','id':1}");
        // Crossing type 81 is added only in this test's data.
        OperationResult r = run(BASE + "'bd_crosstrantype':[{'id':81,'number':'CT-HK'}],'cas_agentpaybill':[" + cross + "," + bill(2, "A", "") + "]",
                "cas_agentpaybill", "submit", "1,2");
        assertEquals(messages(r), Collections.singletonList(2L), r.getSuccessPkIds());
        assertEquals("请联系管理员，获取跨境银企支付的产品许可。", messages(r));
    }

    @Test
    public void submitDropsBillWithNegativeRow() {
        // Bill 2's second row is -200, so the message names row 2.
        OperationResult r = runBills("submit", "{}", "{}", bill(1, "A", ""),
                bill(2, "A", "'entry':[" + row(21, 100, "工资") + "," + row(22, -200, "工资") + "]"));
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("分录第2行，金额不能为负数。"));
        assertEquals("B", changedBill(1).get("billstatus"));
        // Only bill 1 is written back; the rejected bill is not saved.
        assertEquals(1, changed("cas_agentpaybill").size());
    }

    @Test
    public void submitRefusesDateBeforeCashPeriod() {
        // Adds current period 71 to the cash init by rewriting its closing text, and bill 2's date
        // falls one day before that period's begin date.
        String data = BASE.replace("'isfinishinit':true}]", "'isfinishinit':true,'currentperiod':{'entity':'bd_period','id':71}}],"
                + "'bd_period':[{'id':71,'begindate':'2024-05-01'}]") + "'cas_agentpaybill':[" + bill(1, "A", "") + ","
                + bill(2, "A", "'bizdate':'2024-04-30'") + "]";
        OperationResult r = runWith("{'cs103':false}", data, "cas_agentpaybill", "submit", "1,2", "{}");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertEquals("不允许录入当前期间之前的代发单。", messages(r));
    }

    @Test
    public void unauditNeedsAuditedBill() {
        OperationResult r = runBills("unaudit", "{}", "{}", bill(1, "C", ""), bill(2, "B", ""));
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertEquals("只有已审核状态的单据允许反审核。", messages(r));
        // Unaudit moves bill 1 from C back to B.
        assertEquals("B", changedBill(1).get("billstatus"));
    }

    @Test
    public void commitBeMakesBankBills() {
        OperationResult r = runBills("commitbe", "{}", "{}", bill(1, "C", ""), bill(2, "C", ""));
        assertTrue(r.isSuccess());
        assertEquals(2, r.getSuccessPkIds().size());
        List<Map<String, Object>> bankBills = changed("bei_bankagentpay");
        // Bank bills are created in the order of their source bills.
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(((Number) bankBills.get(0).get("sourcebillid")).longValue(),
                ((Number) bankBills.get(1).get("sourcebillid")).longValue()));
        // The success entry of bill 1 carries the id of its created bank bill as bankBillId.
        assertTrue(r.getSuccessPkIds().get(0).toString().contains("\"bankBillId\":" + bankBills.get(0).get("id")));
        for (long id = 1; id <= 2; id++) {
            // After commit each bill is paying (G), has bank status OP and is flagged committed.
            assertEquals("G", changedBill(id).get("billstatus"));
            assertEquals("OP", changedBill(id).get("bankagentpaystatus"));
            assertEquals(true, changedBill(id).get("iscommitbe"));
        }
    }

    @Test
    public void commitBeStopsOnMissingBankInfo() {
        // 付款用途为空：整个操作失败，不生成银企单
        OperationResult r = runBills("commitbe", "{}", "{'cs125':false}", bill(1, "C", ""),
                bill(2, "C", "'entry':[" + row(21, 100, "工资") + "," + row(22, 200, "") + "]"));
        // One row with an empty remark fails the whole operation through getMessage, and no bank
        // bill is created.
        assertFalse(r.isSuccess());
        assertEquals("分录第2行，付款用途为空，不能提交银企。", r.getMessage());
        assertTrue(Store.get().query("bei_bankagentpay").isEmpty());
        // 非审核状态、非银企渠道
        assertEquals("只有已审核状态的代发单才能提交银企。", runBills("commitbe", "{}", "{'cs125':false}", bill(1, "B", "")).getMessage());
        // Each single-bill run fails on its own rule: status B here, and an online channel below.
        assertEquals("支付渠道为银企互联的代发单才能提交银企。",
                runBills("commitbe", "{}", "{'cs125':false}", bill(1, "C", "'paymentchannel':'online'")).getMessage());
        // 停付供应商、源单已不存在
        String frozen = "'bd_supplier':[{'id':60,'payhold':'1'}],";
        // The bill becomes a single row for frozen supplier 60; the later replace turns its 300
        // amounts into 100.
        String payee = "'payeetype':'bd_supplier','entry':[" + row(11, 300, "工资").replace("}", ",'payee':{'entity':'bd_supplier','id':60}}") + "]";
        // Bill 2 names source bill 99, which is absent from the data.
        r = runWith("{'cs125':false}", BASE + frozen + "'cas_agentpaybill':[" + bill(1, "C", payee.replace("300", "100"))
                + "," + bill(2, "C", "'sourcebilltype':'cas_agentpaybill','sourcebillid':99") + "]", "cas_agentpaybill", "commitbe", "1,2", "{}");
        assertTrue(messages(r).contains("收款供应商已被冻结"));
        assertTrue(messages(r).contains("DF-2的源单已不存在"));
    }

    @Test
    public void bitbackReturnsRowsAndTellsCreator() {
        // Row ids above the int range check that ids survive as longs through the option string.
        long big = 3000000000L;
        String paid = "'bankagentpaystatus':'%s','actcount':%d,'iscommitbe':true,'settletnumber':'S1','entry':[%s,%s]";
        // Bill 1 is TF with no paid rows. Bill 2 is PS with both rows successful, and only row 21
        // has a pay time.
        String b1 = bill(1, "G", String.format(paid, "TF", 0, row(big + 11, 100, "工资"), row(big + 12, 200, "工资")));
        String b2 = bill(2, "G", String.format(paid, "PS", 1, row(big + 21, 100, "工资").replace("}", ",'e_issuccess':true,'e_paytime':'2024-05-07'}"),
                row(big + 22, 200, "工资").replace("}", ",'e_issuccess':true}")));
        int sent = MessageCenterServiceHelper.sent().size();
        // Bit-back covers both rows of bill 1 and row 22 of bill 2, leaving row 21 paid.
        OperationResult r = runBills("bitback", "{'isbitback':'true','bitbackopinion':'账号有误','bitbackentryids':'[" + (big + 11) + "," + (big + 12)
                + "," + (big + 22) + "]'}", "{}", b1, b2);
        assertTrue(r.isSuccess());
        // 全部打回：已审核，清空提交标识；部分打回：仍为已付款，实际交易日取已付分录
        assertEquals("C", changedBill(1).get("billstatus"));
        assertEquals(false, changedBill(1).get("iscommitbe"));
        assertEquals("D", changedBill(2).get("billstatus"));
        // Bill 2 stays paid, and its pay time comes from the remaining paid row 21.
        assertEquals("2024-05-07 00:00:00", changedBill(2).get("paytime"));
        assertEquals("账号有误", changedBill(2).get("repulsedreason"));
        assertEquals("PS", changedBill(2).get("bankagentpaystatus"));
        List<?> rows = (List<?>) changedBill(2).get("entry");
        // Row 22 loses its success flag and gets match flag "3".
        assertEquals(false, ((Map<?, ?>) rows.get(1)).get("e_issuccess"));
        assertEquals("3", ((Map<?, ?>) rows.get(1)).get("entrymatchflag"));
        // Two messages are sent, one per bill, counted from before the run.
        assertEquals(sent + 2, MessageCenterServiceHelper.sent().size());
    }

    @Test
    public void cancelPayResetsBillAndEntrustSource() {
        String paid = "'paymentchannel':'online','actpayamount':300,'actcount':2,'cashier':{'entity':'bos_user','id':1}";
        String src = bill(3, "D", paid);
        // The link records bill 3 as the source of bill 1.
        String link = ",'botp_link':[{'id':990,'sbilltype':'cas_agentpaybill','sbillid':3,'tbilltype':'cas_agentpaybill','tbillid':1}]";
        OperationResult r = run(BASE + "'cas_agentpaybill':[" + bill(1, "D", paid + ",'sourcebillnumber':'DF-3'") + ","
                + bill(2, "D", "'paymentchannel':'online','iscommitbe':true") + "," + src + "]" + link, "cas_agentpaybill", "cancelpay", "1,2");
        // Bill 2 is rejected because it was committed to the bank link.
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertEquals("已提交银企的单据无法取消付款。", messages(r));
        // Both bill 1 and its source bill 3 return to audited with the cashier cleared.
        for (long id : new long[]{1, 3}) {
            assertEquals("C", changedBill(id).get("billstatus"));
            assertEquals(null, changedBill(id).get("cashier"));
        }
        // 银企互联渠道的已付款单据不能取消付款
        assertEquals("已付款且支付渠道为银企互联不允许取消付款。", messages(runBills("cancelpay", "{}", "{}", bill(1, "D", ""))));
    }

    @Test
    public void chargebackChecksStatusSourceAndState() {
        // Every chargeback run here gets cs108 set to 'B,C'.
        String cs108 = "{'cs108':'B,C'}";
        // Bill 2 has no source type, so only bill 1 succeeds.
        OperationResult r = runBills("chargeback", "{}", cs108, bill(1, "C", "'sourcebilltype':'ap_payapply'"), bill(2, "C", ""));
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertEquals("无来源单据的代发单不能退单。", messages(r));
        String src = "'sourcebilltype':'ap_payapply',";
        r = runBills("chargeback", "{}", cs108, bill(1, "D", src + "'billno':'X'"),
                bill(2, "C", src + "'delegorg':{'entity':'bos_org','id':200},'entrustamt':300,'matchflag':'1'"));
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertTrue(messages(r).contains("当前单据状态不允许退单。"));
        assertTrue(messages(r).contains("已生成委托代发单") && messages(r).contains("已匹配"));
        // 反审核服务：已提交银企的单据不能退单
        r = runBills("chargeback", "{}", cs108, bill(1, "C", src + "'iscommitbe':true"));
        // A committed bill fails the whole operation, and the text comes from getMessage.
        assertEquals("代发单DF-1已提交银企，不能执行当前操作。", r.getMessage());
    }

    @Test
    public void entrustAndCancelEntrust() {
        String deleg = "'delegorg':{'entity':'bos_org','id':200}";
        // Bill 1 names delegated org 200; bill 2 names none and fails.
        OperationResult r = runBills("entrust", "{}", "{}", bill(1, "C", deleg + ",'reason':'x'"), bill(2, "C", ""));
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertEquals("委托付款组织不能为空。", messages(r));
        // The full 300 is recorded as delegated.
        assertEquals(300, num(changedBill(1).get("entrustamt")));
        // The second written record is the new delegated bill: org 200, draft status, source
        // number DF-1, first row pointing back to row 11.
        Map<String, Object> entrusted = changed("cas_agentpaybill").get(1);
        assertEquals(200, num(((Map<?, ?>) entrusted.get("org")).get("id")));
        assertEquals("A", entrusted.get("billstatus"));
        assertEquals("DF-1", entrusted.get("sourcebillnumber"));
        assertEquals(11, num(Runs.rows(entrusted, "entry").get(0).get("sourceentryid")));
        // A bill already delegated for 300 is refused.
        assertTrue(runBills("entrust", "{}", "{}", bill(1, "C", deleg + ",'entrustamt':300")).getAllErrorOrValidateInfo().get(0)
                .getMessage().contains("已全额委托付款"));

        // Target bill 3 is a draft in org 200, linked from bill 1.
        String target = bill(3, "A", "'org':{'entity':'bos_org','id':200},'sourcebilltype':'cas_agentpaybill','sourcebillnumber':'DF-1'");
        String link = ",'botp_link':[{'id':990,'sbilltype':'cas_agentpaybill','sbillid':1,'tbilltype':'cas_agentpaybill','tbillid':3}]";
        r = run(BASE + "'cas_agentpaybill':[" + bill(1, "C", deleg + ",'entrustamt':300") + "," + bill(2, "C", "") + ","
                + target + "]" + link, "cas_agentpaybill", "cancelentrust", "1,2");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertEquals("不是委托付款单据,不能取消委托付款。", messages(r));
        // Cancelling clears entrustamt and deletes bill 3 and its link.
        assertEquals(0, num(changedBill(1).get("entrustamt")));
        assertEquals(null, Store.get().load("cas_agentpaybill", 3L));
        assertTrue(Store.get().query("botp_link").isEmpty());
        // 下游委托代发单已提交：不能取消委托
        r = run(BASE + "'cas_agentpaybill':[" + bill(1, "C", deleg + ",'entrustamt':300") + "," + target.replace("'A'", "'B'")
                + "]" + link, "cas_agentpaybill", "cancelentrust", "1");
        // With the target submitted (B), cancelling is refused.
        assertTrue(messages(r).contains("不是暂存状态，不能取消委托付款"));
    }

    @Test
    public void payAndPayeeChangeOfAnEntrustedBill() {
        String deleg = "'delegorg':{'entity':'bos_org','id':200},'entrustamt':300";
        // With cs195 set to 'C', a delegated bill blocks both pay-info and payee-info changes.
        assertEquals("委托付款上游单据，不允许进行付款信息变更。", messages(runBills("paypushchg", "{}", "{'cs195':'C'}", bill(1, "C", deleg))));
        assertEquals("单据[DF-1]已下推有效的委托代发单，不允许进行收款信息变更。",
                messages(runBills("recpushchg", "{}", "{'cs195':'C'}", bill(1, "C", deleg))));
        // Without delegation, the payee change succeeds.
        assertTrue(runBills("recpushchg", "{}", "{'cs195':'C'}", bill(1, "C", "")).isSuccess());
    }

    @Test
    public void saveOrSubmitChecksAccountsAndOrgInit() {
        // Bill 1 delegates but keeps its account and settlement type. Bill 2 uses the cash
        // settlement type 2 while still holding a bank account.
        OperationResult r = runBills("submit", "{}", "{}",
                bill(1, "A", "'delegorg':{'entity':'bos_org','id':200}"),
                bill(2, "A", "'settletype':{'entity':'bd_settlementtype','id':2}"));
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertTrue(messages(r).contains("委托其他公司付款，不需要付款账户及结算方式。"));
        // Bill 2 reports both the bank account that must be empty and the missing cash account.
        assertTrue(messages(r).contains("结算方式类型是现金，银行账户应该为空。") && messages(r).contains("accountcash不能为空"));
        // Currency 2 is not among account 50's currencies.
        r = runBills("submit", "{}", "{}", bill(1, "A", "'currency':{'entity':'bd_currency','id':2}"));
        assertEquals("付款账户不支持当前币种，请重新选择。", messages(r));
        // 委托组织即本组织：按本组织的单据校验账户
        r = runBills("submit", "{}", "{}", bill(1, "A", "'delegorg':{'entity':'bos_org','id':100}"));
        // A delegated org equal to the bill's own org 100 is treated as an ordinary bill and
        // passes.
        assertTrue(messages(r), r.isSuccess());
        // 保存服务：组织未结束出纳初始化
        r = run(BASE.replace("'isfinishinit':true", "'isfinishinit':false") + "'cas_agentpaybill':[" + bill(1, "A", "") + "]",
                "cas_agentpaybill", "save", "1");
        // With the cash init unfinished, save fails for the whole operation, naming org 100 by the
        // name from BASE.
        assertEquals("组织“总公司”未结束出纳初始化，不能进行当前操作。", r.getMessage());
    }
}
