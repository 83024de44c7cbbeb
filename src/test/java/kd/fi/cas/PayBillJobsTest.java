package kd.fi.cas;

import static kd.fi.cas.Runs.changed;
import static kd.fi.cas.Runs.messages;
import static kd.fi.cas.Runs.runWith;
import static kd.fi.cas.Runs.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Services;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.helper.MutexServiceHelper;

/** The payment bill's jobs (cas_paybill, cas_paymentbilltype), each run as the start runs it. */
public class PayBillJobsTest {

    /**
     * Later tests rewrite this text with String.replace on "{'id':30,", "{'id':31,",
     * "'isfinishinit':true", "'bd_accountbanks':[", "'bos_billtype':[{'id':602}]" and org 1's
     * name, so each of these must stay unique. Account 30 lists currency 1 and has no bank
     * interface; account 31 has a bank interface and no currency list. The trailing comma lets
     * callers append the 'cas_paybill' table.
     */
    private static final String BASE = "'bos_org':[{'id':100,'number':'O1','name':{'zh_CN':'组织1'}}],"
            + "'bd_currency':[{'id':1,'number':'CNY','amtprecision':2}],'bd_supplier':[{'id':50,'number':'S1'}],"
            + "'cas_cashmgtinit':[{'id':90,'org':{'entity':'bos_org','id':100},'isfinishinit':true,'standardcurrency':{'entity':'bd_currency','id':1}}],"
            + "'bd_accountbanks':[{'id':30,'number':'6222','bankaccountnumber':'6222','acctstatus':'normal','issetbankinterface':false,"
            + "'currency':[{'fbasedataid':{'entity':'bd_currency','id':1}}]},{'id':31,'number':'6223','bankaccountnumber':'6223',"
            + "'acctstatus':'normal','issetbankinterface':true}],'cas_paymentbilltype':[{'id':70,'number':'201','biztype':'201'}],"
            + "'bd_finorginfo':[{'id':60}],'bos_billtype':[{'id':602}],'bd_settlementtype':[{'id':40,'settlementtype':'4'}],";

    /** A payment bill: org 100, CNY, 100 on one row, counter channel, bank settlement; extra fields override. */
    private static String bill(int id, String status, String extra) {
        // The entry row id is 10 + id, giving 11 and 12 for bills 1 and 2. Tests that replace
        // 'entry' must use those ids.
        return "{'id':" + id + ",'billno':'FK" + id + "','billstatus':'" + status + "','org':{'entity':'bos_org','id':100},"
                + "'currency':{'entity':'bd_currency','id':1},'basecurrency':{'entity':'bd_currency','id':1},'exchangerate':1,"
                + "'actpayamt':100,'payeracctbank':{'entity':'bd_accountbanks','id':30},'settletype':{'entity':'bd_settlementtype','id':40},"
                + "'paymentchannel':'counter','matchflag':'0','payee':50,'payeetype':'bd_supplier','payeename':'S1','payeebanknum':'6333',"
                + "'recaccbankname':'工行','usage':'货款','billtype':{'entity':'bos_billtype','id':602},'bizdate':'2026-12-01',"
                + "'paymenttype':{'entity':'cas_paymentbilltype','id':70},'payerbank':{'entity':'bd_finorginfo','id':60},"
                + "'entry':[{'id':" + (10 + id) + ",'e_payableamt':100,'e_actamt':100}]" + extra + "}";
    }

    /**
     * The result ends after the bill list, so callers may append further tables after a comma.
     */
    private static String bills(String status1, String extra1, String status2, String extra2) {
        return BASE + "'cas_paybill':[" + bill(1, status1, extra1) + "," + bill(2, status2, extra2) + "]";
    }

    /** The cas parameters these jobs read. */
    private static final String PARAMS = "{'selectallpayeetype':false,'cs108':'B,C','cs088':false}";

    private static OperationResult run(String data, String opKey) {
        return runWith(PARAMS, data, "cas_paybill", opKey, "1,2", "{}");
    }

    /**
     * Most tests make bill 1 valid and bill 2 fail, so the expected success list is just bill 1.
     */
    private static final List<Long> FIRST = Collections.singletonList(1L);

    @Test
    public void saveFillsSettlementAndMatchAmounts() {
        // Bill 2's zero rate fails the rate check. Only bill 1 is saved, so changed(...).get(0) is
        // bill 1.
        OperationResult r = run(bills("A", "", "A", ",'exchangerate':0"), "save");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("请填写“付款汇率”"));
        Map<String, Object> saved = changed("cas_paybill").get(0);
        assertEquals("unsettle", saved.get("settlestatus"));
        assertEquals("0", saved.get("payquotation"));
        assertEquals("0", saved.get("matchflag"));
        // The unlocked amount equals the row's 100 when the bill has no locking source.
        assertEquals(100, Runs.num(Runs.rows(saved, "entry").get(0).get("e_unlockamt")));
    }

    @Test
    public void saveOfRefundLocksWholePayableAmount() {
        // A bill from ar_finarbill locks the whole payable 100 and leaves 0 unlocked.
        run(bills("A", ",'sourcebilltype':'ar_finarbill','sourcebillid':5", "A", ""), "save");
        Map<String, Object> row = Runs.rows(Runs.changedOne("cas_paybill", 1), "entry").get(0);
        assertEquals(100, Runs.num(row.get("e_lockamt")));
        assertEquals(0, Runs.num(row.get("e_unlockamt")));
    }

    @Test
    public void saveFindsAccountOfOrgPayeeByNumber() {
        // Giving account 30 open org 100 lets the org payee 100 with bank number 6222 resolve to
        // account 30.
        String data = bills("A", ",'payeetype':'bos_org','payee':100,'payeebanknum':'6222'", "A", "")
                .replace("{'id':30,", "{'id':30,'openorg':{'entity':'bos_org','id':100},");
        run(data, "save");
        assertEquals(30, Runs.num(stored("cas_paybill", 1, "payeeacctbank")));
    }

    @Test
    public void submitChecksAmountsAgainstRows() {
        // Bill 2's 70 differs from its row sum of 100 and is refused. Bill 1 moves from A to B.
        OperationResult r = run(bills("A", "", "A", ",'actpayamt':70"), "submit");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("付款金额与明细分录中金额之和不一致"));
        assertEquals("B", stored("cas_paybill", 1, "billstatus"));
    }

    @Test
    public void submitNeedsTheLinkOfAPushedBill() {
        // %d is the entry id and %s the link rows. Only bill 1 links to its source bill 9.
        String pushed = ",'sourcebilltype':'ap_finapbill','sourcebillid':9,'entry':[{'id':%d,'e_payableamt':100,'e_actamt':100%s}]";
        OperationResult r = run(bills("A", String.format(pushed, 11, ",'entry_lk':[{'sbillid':9}]"), "A", String.format(pushed, 12, "")), "submit");
        assertEquals(messages(r), FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("下推生成的单据，缺失botp关联关系信息"));
    }

    @Test
    public void auditAndUnaudit() {
        // Audit takes only status B, so bill 2 in A is refused. Bill 1 goes to C.
        OperationResult r = run(bills("B", "", "A", ""), "audit");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("只有已提交状态的付款单允许审核"));
        assertEquals("C", stored("cas_paybill", 1, "billstatus"));
        assertTrue(run(bills("C", "", "C", ""), "unaudit").isSuccess());
        assertEquals("B", stored("cas_paybill", 2, "billstatus"));
    }

    @Test
    public void deleteOnlySavedBills() {
        OperationResult r = run(bills("A", "", "C", ""), "delete");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("只有暂存状态的单据允许删除"));
        assertEquals(1, Store.get().query("cas_paybill").size());
    }

    @Test
    public void cancelPayTakesPaidBillBackToAudited() {
        OperationResult r = run(bills("D", "", "C", ""), "cancelpay");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("只有已付款状态的付款单才能取消付款"));
        assertEquals("C", stored("cas_paybill", 1, "billstatus"));
    }

    @Test
    public void commitToBankNeedsBankInterfaceAndBankNumber() {
        // Bill 1 uses interface account 31 and has a receiving bank number, so it goes to G with
        // one bank pay bill. Bill 2 lacks the number.
        OperationResult r = run(bills("C", ",'paymentchannel':'bei','recbanknumber':'102','payeracctbank':{'entity':'bd_accountbanks','id':31}",
                "C", ",'paymentchannel':'bei'"), "commitbe");
        assertTrue(messages(r).contains("收款行行号为空，不能提交银企"));
        assertEquals("G", stored("cas_paybill", 1, "billstatus"));
        assertEquals(1, Store.get().query("bei_bankpaybill").size());
        // Bill 1 is now on account 30, which has no interface, and bill 2 is in A, so both are
        // refused.
        r = run(bills("C", ",'paymentchannel':'bei','recbanknumber':'102'", "A", ""), "commitbe");
        assertTrue(messages(r).contains("未开通银企接口") && messages(r).contains("只有已审核状态的付款单允许提交银企"));
    }

    @Test
    public void bitBackMarksBillsRepulsed() {
        // The reason comes from the option 'bitbackopinion'. The commit flag is reset to '0'.
        assertTrue(runWith(PARAMS, bills("C", ",'iscommitbe':'1'", "C", ""), "cas_paybill", "bitback", "1,2",
                "{'isbitback':'true','bitbackopinion':'账号错误'}").isSuccess());
        assertEquals("账号错误", stored("cas_paybill", 1, "repulsedreason"));
        assertEquals("0", stored("cas_paybill", 1, "iscommitbe"));
    }

    @Test
    public void chargeBackNeedsSourceBillAndAllowedStatus() {
        OperationResult r = run(bills("C", ",'sourcebilltype':'ap_payapply','sourcebillid':9", "C", ""), "chargeback");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("无来源单据的付款单不能退单"));
        assertTrue(messages(run(bills("A", "", "A", ""), "chargeback")).contains("当前单据状态不允许退单"));
    }

    @Test
    public void scheduleJobsRefuseWaitingBills() {
        OperationResult r = run(bills("C", "", "C", ",'iswaitsche':true"), "chargebackwrite");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("待排程的付款单不能进行此操作"));
        // Both bills fail: bill 1 was not made by scheduling and bill 2 is waiting.
        r = run(bills("A", "", "A", ",'iswaitsche':true"), "payscheback");
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertTrue(messages(r).contains("非排程生成的付款单不支持排程单退单处理") && messages(r).contains("待排程的付款单不允许排程单退单"));
        // In a recorded call, c[2] is the service, c[3] the method and c[4] the argument array.
        assertTrue(Services.calls().stream().anyMatch(c -> "isSchePayBill".equals(c[3])));
    }

    @Test
    public void payAndPayeeChangeStartFromOneBillOfAnAllowedStatus() {
        String data = bills("C", ",'applyorg':{'entity':'bos_org','id':100}", "B", "");
        // Change operations take one bill. With cs195 set to 'C', bill 2 in status B is refused.
        assertTrue(runWith("{'cs195':'C'}", data, "cas_paybill", "paypushchg", "1", "{}").isSuccess());
        assertEquals("委托付款的付款处理单，不允许变更收款信息。", messages(runWith("{'cs195':'C'}", data, "cas_paybill", "recpushchg", "1", "{}")));
        assertTrue(messages(runWith("{'cs195':'C'}", data, "cas_paybill", "paypushchg", "2", "{}")).contains("单据状态不允许进行支付信息变更"));
        // With two bills the refusal is the operation's own message, not a per-bill error.
        assertEquals("请选择单条数据进行支付信息变更。", runWith("{'cs195':'C'}", data, "cas_paybill", "paypushchg", "1,2", "{}").getMessage());
    }

    @Test
    public void invalidAndScheduleInvalidVoidTheBill() {
        OperationResult r = run(bills("A", "", "A", ""), "invalid");
        assertEquals(Arrays.asList(1L, 2L), r.getSuccessPkIds());
        assertEquals("I", stored("cas_paybill", 2, "billstatus"));
        // A matched bill, matchflag '1', is refused by schedule invalidation. Bill 1 still becomes
        // I.
        r = run(bills("A", "", "A", ",'matchflag':'1'"), "payscheinvalid");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertEquals("单据已匹配，不支持该操作。", messages(r));
        assertEquals("I", stored("cas_paybill", 1, "billstatus"));
    }

    @Test
    public void pushToInnerFinanceAndItsCancel() {
        // Only bill 1 has an inner account. Its receiving bill points back to bill 1 and uses
        // receiving type 8.
        OperationResult r = run(bills("D", ",'inneraccount':{'entity':'ifm_inneracct','id':80}", "D", "")
                + ",'cas_receivingbilltype':[{'id':8,'biztype':'108'}]", "pushifm");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("付款单没有内部账户，不能推送流单"));
        Map<String, Object> recBill = changed("cas_recbill").get(0);
        assertEquals(1, Runs.num(recBill.get("sourcebillid")));
        assertEquals(8, Runs.num(((Map<?, ?>) recBill.get("receivingtype")).get("id")));
        // 撤销推送删除内部处理收款单
        r = OperationServiceHelper.executeOperate("pushifmcancel", "cas_paybill", new Object[]{1L}, OperateOption.create());
        assertTrue(messages(r), r.isSuccess());
        assertTrue(Store.get().query("cas_recbill").isEmpty());
        // Bill 2 already has receiving bill 7 pushed from it, so only bill 2 can cancel. Bill 1
        // has none.
        String pushed = bills("D", "", "D", "") + ",'cas_recbill':[{'id':7,'sourcebillid':2,'receivingtype':{'entity':'cas_receivingbilltype','id':8}}],"
                + "'cas_receivingbilltype':[{'id':8,'biztype':'101'}]";
        r = run(pushed, "pushifmcancel");
        assertEquals(Collections.singletonList(2L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("付款单没有推送的流单，不能撤销推送"));
        // 内部账户付款的单据下推承兑单
        String inner = "'bd_accountbanks':[{'id':32,'number':'NB-32','bankaccountnumber':'NB-32','acctstatus':'normal','finorgtype':'1'},";
        r = run(bills("C", ",'paymentchannel':'bei','recbanknumber':'105','payeracctbank':{'entity':'bd_accountbanks','id':32}", "B", "").replace("'bd_accountbanks':[", inner), "paypushifm");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertEquals(1, changed("ifm_payacceptancebill").size());
        // Bill 1 is back on account 30 and bill 2 is in B, so neither reaches internal settlement.
        r = run(bills("C", "", "B", ""), "paypushifm");
        assertTrue(messages(r).contains("付款账户不是内部账户不能提交内部结算") && messages(r).contains("只有已审核状态的单据允许提交内部结算"));
    }

    @Test
    public void integrateSaveOnlyForHistoryDataAndAskedFor() {
        OperationResult r = runWith(PARAMS, bills("A", ",'ishistory':true", "A", ""), "cas_paybill", "integratesave", "1,2", "{'integrate_save':'true'}");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("非集成历史数据，不允许保存"));
        // Without the 'integrate_save' option the message names that option.
        assertTrue(messages(run(bills("A", ",'ishistory':true", "A", ""), "integratesave")).contains("integrate_save"));
    }

    @Test
    public void matchDetailKeepsBillsThatCannotMatch() {
        OperationResult r = run(bills("C", "", "H", ""), "matchdetail");
        assertTrue(r.isSuccess());
        assertTrue(runWith(PARAMS, bills("C", ",'matchflag':'1'", "C", ""), "cas_paybill", "matchdetail", "1", "{}").getSuccessPkIds().isEmpty());
    }

    @Test
    public void paymentTypeSaveRejectsSettlingTransferTypesAndSecondDefault() {
        // Type 73 is stored but not saved here. It is already the default for business type 202
        // when 71 also asks to be default. Only 74, biztype 201, saves.
        String data = "'cas_paymentbilltype':[{'id':71,'number':'T1','name':{'zh_CN':'预付'},'biztype':'202','ispartpayment':true,'default':true},"
                + "{'id':72,'number':'T2','name':{'zh_CN':'同名'},'biztype':'203','ispartpayment':true},"
                + "{'id':73,'number':'T3','name':{'zh_CN':'预付2'},'biztype':'202','default':true},"
                + "{'id':74,'number':'T4','name':{'zh_CN':'采购'},'biztype':'201','ispartpayment':true}]";
        OperationResult r = runWith(PARAMS, data, "cas_paymentbilltype", "save", "71,72,74", "{}");
        assertEquals(Collections.singletonList(74L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("请关闭参与应付结算"));
        assertTrue(messages(r).contains("每个业务类型仅可设置一个默认付款类型"));
    }

    @Test
    public void crossBorderBankPayNeedsLicence() {
        String cross = ",'iscrosspay':true,'paymentchannel':'bei','paymentidentify':{'entity':'cas_paymentidentify','id':3}";
        OperationResult r = run(bills("A", "", "A", cross) + ",'cas_paymentidentify':[{'id':3,'type':'0'}]", "save");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("获取跨境银企支付的产品许可"));
    }

    @Test
    public void submitChecksCrossBorderTradeType() {
        // Bill 1 keeps currency 1 and one country. Bill 2 uses currency 2 and countries 10 and 11,
        // which trade type 20 forbids.
        String data = bills("A", ",'iscrosspay':true,'crosstrantype':{'entity':'bd_crosstrantype','id':20},"
                + "'dpcurrency':{'entity':'bd_currency','id':1},'paycountry':{'entity':'bd_country','id':10},'reccountry':{'entity':'bd_country','id':10}",
                "A", ",'iscrosspay':true,'crosstrantype':{'entity':'bd_crosstrantype','id':20},'dpcurrency':{'entity':'bd_currency','id':2},"
                + "'paycountry':{'entity':'bd_country','id':10},'reccountry':{'entity':'bd_country','id':11}")
                + ",'bd_country':[{'id':10},{'id':11}],'bd_crosstrantype':[{'id':20,'iscrosscurrency':false,'iscountry':false,"
                + "'currency':[{'fbasedataid':{'entity':'bd_currency','id':1}}]}]";
        OperationResult r = run(data, "submit");
        assertTrue(messages(r).contains("不支持跨币种交易") && messages(r).contains("仅支持收付款方国家或地区相同"));
        // Every trade-type error belongs to bill 2.
        assertTrue(r.getValidateResult().getAllErrorInfo().stream().filter(i -> i.getMessage().contains("交易类型"))
                .allMatch(i -> Long.valueOf(2L).equals(i.getPkValue())));
    }

    @Test
    public void saveRejectsDuplicateDetailAndUnknownQuotation() {
        String detail = ",'sourcebilltype':'bei_transdetail_cas','sourcebillid':5";
        // Bills 1 and 3 point to the same transaction detail 5. Only bill 2, with no source,
        // saves.
        String data = BASE + "'cas_paybill':[" + bill(1, "A", detail) + "," + bill(2, "A", "") + "," + bill(3, "C", detail) + "]";
        OperationResult r = run(data, "save");
        assertEquals(Collections.singletonList(2L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("该交易明细已生成付款单"));
        // Quotation '3' is neither of the allowed values, so bill 1 is refused.
        r = run(bills("A", ",'payquotation':'3'", "A", ""), "save");
        assertTrue(messages(r).contains("报价方式只能是直接标价或间接标价"));
        assertEquals(Collections.singletonList(2L), r.getSuccessPkIds());
    }

    @Test
    public void payPaysAuditedBillsBooksJournalAndWritesBack() {
        OperationResult r = run(bills("C", "", "B", ""), "pay");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("只有已审核状态的付款单允许付款"));
        assertEquals("D", stored("cas_paybill", 1, "billstatus"));
        assertEquals("B", stored("cas_paybill", 2, "billstatus"));
        List<Map<String, Object>> journals = changed("cas_bankjournal");
        assertEquals(1, journals.size());
        assertEquals(1L, ((Number) journals.get(0).get("sourcebillid")).longValue());
        // compareTo ignores scale, so 100 and 100.00 both match.
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(journals.get(0).get("creditamount").toString())));
        assertTrue(Services.calls().stream().anyMatch(c -> "ICasBillWriteBackService".equals(c[2])
                && "ap_settle".equals(((Map<?, ?>) ((Object[]) c[4])[0]).get("sourceBillType"))));
    }

    @Test
    public void payToInnerOrgMakesReceivingBillButNotForEntrustTarget() {
        String inner = ",'payeetype':'bos_org','payee':200";
        // The replace adds org 200 as a second org. Bill 2 is an entrust target of bill 3 and
        // makes no receiving bill. Bill 3 is not in the run.
        String data = BASE.replace("组织1'}}", "组织1'}},{'id':200,'number':'O2'}") + "'cas_paybill':[" + bill(1, "C", inner) + ","
                + bill(2, "C", inner + ",'applyorg':{'entity':'bos_org','id':200},'sourcebilltype':'cas_paybill','sourcebillid':3") + ","
                + bill(3, "C", ",'entrustorg':{'entity':'bos_org','id':200}") + "]";
        assertEquals(2, run(data, "pay").getSuccessPkIds().size());
        List<Map<String, Object>> recBills = changed("cas_recbill");
        assertEquals(1, recBills.size());
        assertEquals(1L, ((Number) recBills.get(0).get("sourcebillid")).longValue());
    }

    @Test
    public void payRefusesFrozenSupplierLostSourceAndBillsThatCannotBook() {
        // Supplier 51 is on payment hold. Bill 2's source payment application 9 is not in the
        // store.
        OperationResult r = run(bills("C", ",'payee':51", "C", ",'sourcebilltype':'cas_payapplybill','sourcebillid':9")
                + ",'bd_supplier':[{'id':51,'payhold':'1'}]", "pay");
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertTrue(messages(r).contains("收款供应商已被冻结") && messages(r).contains("FK2的源单已不存在"));
        // Cash init is unfinished for the org and bill 2 pays 0, so no bill books a journal.
        r = run(bills("C", "", "C", ",'actpayamt':0").replace("'isfinishinit':true", "'isfinishinit':false"), "pay");
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertTrue(messages(r).contains("FK1的组织出纳未结束初始化") && messages(r).contains("实付金额必须大于0"));
        assertTrue(changed("cas_bankjournal").isEmpty());
    }

    @Test
    public void payWithNewRateRecomputesLocalAmountsAndBooksOnPayDate() {
        // New rate 7: local amount 100 × 7 = 700, and journals take the pay date as book date.
        OperationResult r = runWith(PARAMS, bills("C", "", "C", ""), "cas_paybill", "pay", "1,2",
                "{'cs1046':'1','dpexchangerate':'7','paydate':'2026-12-05'}");
        assertEquals(2, r.getSuccessPkIds().size());
        assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) stored("cas_paybill", 2, "localamt")));
        // get(1) is the second journal.
        assertEquals("2026-12-05 00:00:00", changed("cas_bankjournal").get(1).get("bookdate"));
    }

    @Test
    public void payByDraftNeedsDraftsReleasesThemAndBooksNoJournal() {
        String draft = ",'settletype':{'entity':'bd_settlementtype','id':41}";
        // Only bill 1 carries draft 300, with a transaction amount of 100 equal to the draft's.
        // Draft payments book no bank journal.
        String data = bills("C", draft + ",'draftbill':[{'fbasedataid':{'entity':'cdm_draftbillf7','id':300}}],"
                + "'cas_draftinfo':[{'draftbillinfo':{'entity':'cdm_draftbillf7','id':300},'transamount':100}]", "C", draft)
                + ",'bd_settlementtype':[{'id':41,'settlementtype':'5'}],'cdm_draftbillf7':[{'id':300,'amount':100,'rptype':'paybill'}],"
                + "'cdm_payablebill':[{'id':300}]";
        OperationResult r = run(data, "pay");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("结算方式为票据的付款单，请先选择票据"));
        assertTrue(changed("cas_bankjournal").isEmpty());
        assertTrue(Services.calls().stream().anyMatch(c -> "lockOrReleaseBill".equals(c[3]) && ((Object[]) c[4])[0].toString().contains("FK1")));
        assertEquals("FK1", ((List<?>) stored("cdm_payablebill", 300, "casbillentry")).stream()
                .map(row -> ((kd.bos.dataentity.entity.DynamicObject) row).getString("e_casbillno")).findFirst().get());
    }

    @Test
    public void importTemplateFillsSavedBillsThatMeetItsFilter() {
        // Plan 500 applies where usage is 货款, the bill's default. It fills account 31, channel bei
        // and usage 工资.
        String plan = ",'cas_interpayplan':[{'id':500,'enable':'1','org':{'entity':'bos_org','id':100},"
                + "'filtercon':'{\"filterRow\":[{\"fieldName\":\"usage\",\"compareType\":\"=\",\"value\":[\"货款\"]}]}',"
                + "'payeracctbank':{'entity':'bd_accountbanks','id':31},'paymentchannel':'bei','usage':'工资'}]";
        OperationResult r = runWith(PARAMS, bills("A", "", "C", "") + plan, "cas_paybill", "imptemplate", "1,2", "{'tempid':'500'}");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("非暂存状态，不允许填充"));
        Map<String, Object> filled = changed("cas_paybill").get(0);
        assertEquals("bei", filled.get("paymentchannel"));
        assertEquals("工资", filled.get("usage"));
        // Bill 2's usage 其他 fails the plan's filter.
        r = runWith(PARAMS, bills("A", "", "A", ",'usage':'其他'") + plan, "cas_paybill", "imptemplate", "1,2", "{'tempid':'500'}");
        assertTrue(messages(r).contains("不满足智能填充方案适用条件"));
        assertEquals(FIRST, r.getSuccessPkIds());
    }

    @Test
    public void deleteCancelsTheDrawOfEveryDraftTradeBill() {
        String draft = ",'sourcebilltype':'cdm_drafttradebill','sourcebillid':%d";
        // Only calls recorded after this mark are counted, so earlier tests' calls cannot add to
        // the two cancelDraw calls, one per draft trade bill.
        int from = Services.calls().size();
        OperationResult r = run(bills("A", String.format(draft, 501), "A", String.format(draft, 502)), "delete");
        assertEquals(messages(r), 2, r.getSuccessPkIds().size());
        assertEquals(2, Services.calls().subList(from, Services.calls().size()).stream().filter(c -> "cancelDraw".equals(c[3])).count());
    }

    @Test
    public void payThatFindsABillLockedReleasesTheLocksItTook() {
        String data = BASE + "'cas_paybill':[" + bill(5, "C", "") + "," + bill(6, "C", "") + "]";
        List<String> held = Collections.singletonList("pay6");
        // Holding "pay6" under the pay lock group makes the batch pay of 5 and 6 fail on FK6. The
        // finally block releases it so the pay of bill 5 below, and later tests, are not blocked
        // by it.
        MutexServiceHelper.batchRequest(held, "cas_paybill", "paylockcas_paybill");
        try {
            assertTrue(messages(runWith(PARAMS, data, "cas_paybill", "pay", "5,6", "{}")).contains("FK6"));
        } finally {
            MutexServiceHelper.batchRelease(held, "cas_paybill", "paylockcas_paybill");
        }
        // Bill 5 paying alone proves the failed batch gave back the lock it had taken on bill 5.
        OperationResult r = runWith(PARAMS, data, "cas_paybill", "pay", "5", "{}");
        assertEquals(messages(r), Collections.singletonList(5L), r.getSuccessPkIds());
    }

    @Test
    public void payWithNewRateBooksNoJournalInAClosedPeriod() {
        // Period 7 begins 2026-12-01, so the pay date 2026-11-05 falls in a closed period and
        // nothing is booked.
        String data = bills("C", "", "C", "").replace("'isfinishinit':true", "'isfinishinit':true,'currentperiod':{'entity':'bd_period','id':7}")
                + ",'bd_period':[{'id':7,'begindate':'2026-12-01'}]";
        OperationResult r = runWith(PARAMS, data, "cas_paybill", "pay", "1,2", "{'cs1046':'1','dpexchangerate':'7','paydate':'2026-11-05'}");
        assertTrue(messages(r).contains("所在期间已结账"));
        assertTrue(changed("cas_bankjournal").isEmpty());
    }

    @Test
    public void saveComputesTheLocalAmountsOfEveryBill() {
        // 间接报价：本位币 = 金额 / 汇率
        run(bills("A", ",'exchangerate':4,'payquotation':'1','sourcebilltype':'xx_src','sourcebillid':9", "A", ""), "save");
        Map<String, Object> row = Runs.rows(Runs.changedOne("cas_paybill", 1), "entry").get(0);
        assertEquals(0, new BigDecimal("25").compareTo(new BigDecimal(row.get("e_localamt").toString())));
        // 信用证付款单也汇总实付金额
        String lc = ",'sourcebilltype':'xx_src','sourcebillid':9,'settletnumber':'LC1','settletype':{'entity':'bd_settlementtype','id':43},'actpayamt':70";
        // Actual amount 70 is replaced by the row sum of 100.
        run(bills("A", lc, "A", "") + ",'bd_settlementtype':[{'id':43,'settlementtype':'3'}]", "save");
        assertEquals(100, Runs.num(stored("cas_paybill", 1, "actpayamt")));
    }

    @Test
    public void saveGoesOnAfterABillOfAManualPayApply() {
        // Bill 1 comes from a manual-type payment application 603 and is not set to wait for
        // scheduling. Bill 2 after it still gets one draft info row.
        String data = bills("A", ",'sourcebilltype':'ap_payapply','sourcebillid':9", "A", ",'draftbill':[{'fbasedataid':{'entity':'cdm_draftbillf7','id':300}}]")
                .replace("'bos_billtype':[{'id':602}]", "'bos_billtype':[{'id':602},{'id':603,'number':'ap_payapply_BT_manual'}]")
                + ",'ap_payapply':[{'id':9,'billtype':{'entity':'bos_billtype','id':603}}],'cdm_draftbillf7':[{'id':300,'amount':100,'currency':{'entity':'bd_currency','id':1}}]";
        run(data, "save");
        assertEquals(false, stored("cas_paybill", 1, "iswaitsche"));
        assertEquals(1, ((List<?>) stored("cas_paybill", 2, "cas_draftinfo")).size());
    }

    @Test
    public void submitChecksTheCurrencyOfEachBillsOwnAccount() {
        // Account 31 lists no currency, so bill 1 fails. Bill 2 on account 30 passes.
        OperationResult r = run(bills("A", ",'payeracctbank':{'entity':'bd_accountbanks','id':31}", "A", ""), "submit");
        assertEquals(Collections.singletonList(2L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("付款账户不支持当前币种"));
    }

    @Test
    public void controlledAccountErrorOnlyOnTheBillWhoseAccountTheOrgCannotUse() {
        // Account 30 gets open org 100 and account 31 gets currency 1, so bill 2 fails only on the
        // account check under tm018 '0'.
        String data = bills("A", "", "A", ",'payeracctbank':{'entity':'bd_accountbanks','id':31}")
                .replace("{'id':30,", "{'id':30,'openorg':{'entity':'bos_org','id':100},")
                .replace("{'id':31,", "{'id':31,'currency':[{'fbasedataid':{'entity':'bd_currency','id':1}}],");
        OperationResult r = runWith("{'selectallpayeetype':false,'cs108':'B,C','cs088':false,'tm018':'0'}", data, "cas_paybill", "submit", "1,2", "{}");
        assertEquals(FIRST, r.getSuccessPkIds());
        assertTrue(messages(r).contains("与该账户户名不符"));
    }

    @Test
    public void cancelPayOfEntrustedBillChecksTheSourceBillsVoucher() {
        String target = ",'applyorg':{'entity':'bos_org','id':100},'sourcebilltype':'cas_paybill','sourcebillid':3";
        // The voucher is on the target bill itself, so cancel pay succeeds.
        String own = BASE + "'cas_paybill':[" + bill(2, "D", target + ",'isvoucher':true") + "," + bill(3, "D", "") + "]";
        assertEquals(Collections.singletonList(2L), runWith(PARAMS, own, "cas_paybill", "cancelpay", "2", "{}").getSuccessPkIds());
        // Now the source bill 3 has the voucher, which blocks cancelling the target.
        String source = BASE + "'cas_paybill':[" + bill(2, "D", target) + "," + bill(3, "D", ",'isvoucher':true") + "]";
        assertTrue(messages(runWith(PARAMS, source, "cas_paybill", "cancelpay", "2", "{}")).contains("源付款单已生成凭证"));
    }

    @Test
    public void crossBorderSubmitWithoutPayerBank() {
        // The payer bank is null while trade type 20 limits to the same bank. Both bills still
        // submit.
        String cross = ",'iscrosspay':true,'crosstrantype':{'entity':'bd_crosstrantype','id':20},'payerbank':null,"
                + "'dpcurrency':{'entity':'bd_currency','id':1},'paycountry':{'entity':'bd_country','id':10},'reccountry':{'entity':'bd_country','id':10}";
        OperationResult r = run(bills("A", cross, "A", "") + ",'bd_country':[{'id':10}],"
                + "'bd_crosstrantype':[{'id':20,'iscrosscurrency':false,'iscountry':false,'islimitsamebank':true}]", "submit");
        assertEquals(messages(r), Arrays.asList(1L, 2L), r.getSuccessPkIds());
    }

    @Test
    public void cancelPayAlsoCancelsBillsPaidWithTheSameDraftBatch() {
        // Payable bill 300 ties bills 1 and 3 into batch B1, so cancelling bill 1 also returns
        // bill 3 to C.
        String data = BASE + "'cas_paybill':[" + bill(1, "D", "") + "," + bill(3, "D", "") + "],"
                + "'cdm_payablebill':[{'id':300,'casbillentry':[{'e_casbillid':1,'e_casbilltype':'cas_paybill','e_batchno':'B1'},"
                + "{'e_casbillid':3,'e_casbilltype':'cas_paybill','e_batchno':'B1'}]}]";
        assertEquals(FIRST, runWith(PARAMS, data, "cas_paybill", "cancelpay", "1", "{}").getSuccessPkIds());
        assertEquals("C", stored("cas_paybill", 3, "billstatus"));
    }
}
