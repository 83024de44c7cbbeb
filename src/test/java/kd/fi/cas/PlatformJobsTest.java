/*
 * These tests cover operations that need only the platform. Each test builds a single-quoted JSON
 * fragment that maps entity names to lists of rows. It passes that fragment to run together with
 * an entity, an operation key and a comma-separated id list. It then checks the OperationResult's
 * success ids and messages, the rows reported by changed, or stored values read through stored and
 * Store.get(). References between rows are objects that hold an entity name and an id, and bills
 * are linked through botp_link rows. Each test builds its own data, so tests share only the static
 * helpers from Runs.
 */
package kd.fi.cas;

import static kd.fi.cas.Runs.changed;
import static kd.fi.cas.Runs.messages;
import static kd.fi.cas.Runs.run;
import static kd.fi.cas.Runs.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/** The jobs that need only the platform, each run as the start runs it. */
public class PlatformJobsTest {

    /**
     * The shared base data for the cross-border test has two currencies, two countries and
     * cross-border type 20. Type 20 has both iscrosscurrency and iscountry false and lists only
     * currency 2. The trailing comma lets bill rows be appended directly after this text.
     */
    private static final String CROSS = "'bd_currency':[{'id':1},{'id':2}],'bd_country':[{'id':10},{'id':11}],"
            + "'bd_crosstrantype':[{'id':20,'iscrosscurrency':false,'iscountry':false,"
            + "'currency':[{'fbasedataid':{'entity':'bd_currency','id':2}}]}],";

    @Test
    public void agentpaySubmitChecksCrossBorderRowsAndRepay() {
        // Bill 1 is cross-border with payer country 10, but its entry row's receiving country is
        // 11. Bill 2 is a repay bill whose row 21 is linked from row 31 of bill 3, and row 31 is
        // already marked successful. Bill 3 is only link data and is never submitted.
        String data = CROSS + "'cas_agentpaybill':[{'id':1,'iscrosspay':true,'crosstrantype':{'entity':'bd_crosstrantype','id':20},"
                + "'currency':{'entity':'bd_currency','id':2},'dpcurrency':{'entity':'bd_currency','id':2},"
                + "'paycountry':{'entity':'bd_country','id':10},'entry':[{'id':11,'reccountry':{'entity':'bd_country','id':11}}]},"
                + "{'id':2,'isrepay':true,'entry':[{'id':21}]},{'id':3,'entry':[{'id':31,'e_issuccess':true}]}],"
                + "'botp_link':[{'sbilltype':'cas_agentpaybill','sbillid':3,'sentryid':31,'tbilltype':'cas_agentpaybill','tbillid':2,'tentryid':21}]";
        // Only bills 1 and 2 are submitted, and each one should add its own message to the same
        // result.
        OperationResult r = run(data, "cas_agentpaybill", "submit", "1,2");
        assertFalse(r.isSuccess());
        assertTrue(messages(r).contains("仅支持收付款方国家或地区相同"));
        assertTrue(messages(r).contains("存在重复支付风险"));
    }

    @Test
    public void purchasePayIsGeneratedOnceAndDeleted() {
        // A payment bill with number FK1 and an actual payment of 100, with no link to any
        // purchase payment yet.
        String data = "'cas_paybill':[{'id':1,'billno':'FK1','actpayamt':100}]";
        assertTrue(run(data, "cas_paybill", "pregenpurpay", "1").isSuccess());
        // The first run has no link, so a pur_pay row is generated and it carries the payment
        // bill's number.
        assertEquals("FK1", changed("pur_pay").get(0).get("billno"));
        // The same payment bill, now with pur_pay 7 and a botp_link row from bill 1 to it. The
        // second generation run is expected to create nothing.
        String linked = data + ",'pur_pay':[{'id':7}],'botp_link':[{'id':8,'sbilltype':'cas_paybill','sbillid':1,'tbilltype':'pur_pay','tbillid':7}]";
        assertTrue(run(linked, "cas_paybill", "pregenpurpay", "1").isSuccess());
        assertTrue(changed("pur_pay").isEmpty());
        // Deleting should remove both the pur_pay row and its link row, so both queries come back
        // empty.
        assertTrue(run(linked, "cas_paybill", "delpurpay", "1").isSuccess());
        assertTrue(Store.get().query("pur_pay").isEmpty() && Store.get().query("botp_link").isEmpty());
    }

    @Test
    public void transferApplySubmitAndUnaudit() {
        // Bill 1 is voided. Bill 2 is flagged as different-currency, yet both its sides use
        // currency 1. Bill 3 has no detail rows and is the source of payment bill 9.
        String data = "'bd_currency':[{'id':1}],'cas_transferapply':[{'id':1,'invalidflag':true},"
                + "{'id':2,'isdiffcur':true,'paycurrency':{'entity':'bd_currency','id':1},'payeecurrency':{'entity':'bd_currency','id':1}},{'id':3}],"
                + "'cas_paybill':[{'id':9,'sourcebillid':3}]";
        OperationResult r = run(data, "cas_transferapply", "submit", "1,2,3");
        // None of the three bills passes submit, and each failure adds its own message.
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertTrue(messages(r).contains("已经作废") && messages(r).contains("付款币种和收款币种不能相同")
                && messages(r).contains("调拨明细分录不能为空"));
        // Of the two bills being unaudited, only bill 3 is named as the sourcebillid of payment
        // bill 9, and the test expects bill 3 to be left out.
        r = run(data, "cas_transferapply", "unaudit", "2,3");
        assertEquals(Collections.singletonList(2L), r.getSuccessPkIds());
    }

    @Test
    public void fundFlowItemDeleteKeepsPresetAndReferencedItems() {
        // Item 01 is preset. Item 02 has the child 02.01 by long-number prefix, 02.01 is used on a
        // receiving bill entry, and item 03 stands alone.
        String data = "'cas_fundflowitem':[{'id':1,'longnumber':'01','ispreset':true},{'id':2,'longnumber':'02'},"
                + "{'id':3,'longnumber':'02.01'},{'id':4,'longnumber':'03'}],"
                + "'cas_recbill':[{'id':9,'entry':[{'e_fundflowitem':{'entity':'cas_fundflowitem','id':3}}]}]";
        OperationResult r = run(data, "cas_fundflowitem", "delete", "1,2,4");
        // Item 1 is preset, and item 2 is kept even though only its child, item 3, is referenced.
        // So only 4 is deleted, and it is gone from the store afterwards.
        assertEquals(Collections.singletonList(4L), r.getSuccessPkIds());
        assertTrue(Store.get().query("cas_fundflowitem").stream().noneMatch(o -> o.getLong("id") == 4L));
        // Disable follows the same rule as delete, so only 4 succeeds. The stored enable flag is
        // the string "0", not a number.
        assertEquals(Collections.singletonList(4L), run(data, "cas_fundflowitem", "disable", "1,4").getSuccessPkIds());
        assertEquals("0", stored("cas_fundflowitem", 4, "enable"));
    }

    @Test
    public void billTypeInUseCannotChangeOrBeDeleted() {
        // Payment type 1 is used by payment bill 9, and type 2 is not used anywhere.
        String data = "'cas_paymentbilltype':[{'id':1,'number':'P1','name':{'zh_CN':'采购付款'},'biztype':'1'},{'id':2,'number':'P2','name':{'zh_CN':'其他'},'biztype':'1'}],"
                + "'cas_paybill':[{'id':9,'paymenttype':{'entity':'cas_paymentbilltype','id':1}}]";
        assertEquals(Collections.singletonList(2L), run(data, "cas_paymentbilltype", "delete", "1,2").getSuccessPkIds());
        String recData = "'cas_receivingbilltype':[{'id':1,'number':'R1','name':{'zh_CN':'销售收款'},'biztype':'1'}],"
                + "'cas_recbill':[{'id':9,'receivingtype':{'entity':'cas_receivingbilltype','id':1}}]";
        // A receiving type that a receiving bill uses cannot be deleted either.
        assertFalse(run(recData, "cas_receivingbilltype", "delete", "1").isSuccess());
        // Saving the type that is in use still succeeds when none of its fields change.
        assertTrue(run(data, "cas_paymentbilltype", "save", "1").isSuccess());
    }

    @Test
    public void recPayRuleEnableRejectsSecondEnabledRuleOfOrg() {
        // Rule R1 is already enabled for org 100 with biztype 0. R2 has the same org and biztype
        // but is disabled. R3 uses biztype 1.
        String data = "'bos_org':[{'id':100,'name':{'zh_CN':'总部'}}],'cas_recpayrule':["
                + "{'id':1,'number':'R1','biztype':'0','enable':'1','org_entry':[{'u_org':{'entity':'bos_org','id':100}}]},"
                + "{'id':2,'number':'R2','biztype':'0','enable':'0','org_entry':[{'u_org':{'entity':'bos_org','id':100}}]},"
                + "{'id':3,'number':'R3','biztype':'1','enable':'0','org_entry':[{'u_org':{'entity':'bos_org','id':100}}]}]";
        // Enabling R2 would give org 100 a second enabled rule for biztype 0, so R2 fails and the
        // message names R1. R3 has another biztype and is enabled.
        OperationResult r = run(data, "cas_recpayrule", "enable", "2,3");
        assertEquals(Collections.singletonList(3L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("R1"));
        assertEquals("1", stored("cas_recpayrule", 3, "enable"));
    }

    @Test
    public void cashVerificationWithVoucherCannotBeUnaudited() {
        // Bill 1 has a tracker row that points at voucher 6, and bill 2 has none.
        String data = "'cas_cash_verification':[{'id':1,'billstatus':'C'},{'id':2,'billstatus':'C'}],"
                + "'ai_daptracker':[{'id':5,'sourcebillid':1,'billtype':'cas_cash_verification','voucherid':6}],"
                + "'gl_voucher':[{'id':6,'billstatus':'A'}]";
        OperationResult r = run(data, "cas_cash_verification", "unaudit", "1,2");
        // Only bill 2 is unaudited, and its status goes from C back to B. The exact message is the
        // single error raised for bill 1.
        assertEquals(Collections.singletonList(2L), r.getSuccessPkIds());
        assertEquals("B", changed("cas_cash_verification").get(0).get("billstatus"));
        assertEquals("已生成凭证，无法反审核，请先删除凭证。", messages(r));
    }

    @Test
    public void detailExtConfigFieldsMustExist() {
        String data = "'cas_detailinfoextcfg':[{'id':1,'extfieldname':'receredtype','tarfieldname':'billno','billtype':'cas_paybill'},"
                + "{'id':2,'extfieldname':'nosuchfield','tarfieldname':'billno','billtype':'cas_paybill'}]";
        // Row 1's extension field is accepted, while row 2 names a field that is not found, so
        // only row 1 is saved.
        assertEquals(Collections.singletonList(1L), run(data, "cas_detailinfoextcfg", "save", "1,2").getSuccessPkIds());
    }

    @Test
    public void enableAndDisableOfRulesAndWarnings() {
        // Reconciliation rules store enable as the strings '1' and '0'.
        String rules = "'cas_reconciliationrule':[{'id':1,'rulecoding':'M1','enable':'1'},{'id':2,'rulecoding':'M2','enable':'0'}]";
        // Enable skips the rule that is already enabled, and disable skips the one that is already
        // disabled. So each run succeeds only for the other rule.
        assertEquals(Collections.singletonList(2L), run(rules, "cas_reconciliationrule", "enable", "1,2").getSuccessPkIds());
        assertEquals("1", stored("cas_reconciliationrule", 2, "enable"));
        assertEquals(Collections.singletonList(1L), run(rules, "cas_reconciliationrule", "disable", "1,2").getSuccessPkIds());
        assertEquals("0", stored("cas_reconciliationrule", 1, "enable"));
        // Warning settings store enable as a number, which is why the later checks compare with
        // the ints 1 and 0 rather than strings.
        String settings = "'cas_paywarnsetting':[{'id':1,'billtype':'cas_paybill','enable':1},{'id':2,'billtype':'cas_agentpaybill','enable':0}]";
        assertEquals(Collections.singletonList(2L), run(settings, "cas_paywarnsetting", "enable", "1,2").getSuccessPkIds());
        assertEquals(1, stored("cas_paywarnsetting", 2, "enable"));
        assertEquals(Collections.singletonList(1L), run(settings, "cas_paywarnsetting", "disable", "1,2").getSuccessPkIds());
        assertEquals(0, stored("cas_paywarnsetting", 1, "enable"));
        String schemes = "'cas_paywarnscheme':[{'id':1,'issubmit':false,'iscombei':false},{'id':2,'iscombei':true}]";
        // Scheme 1, with neither issubmit nor iscombei set, is rejected. Scheme 2, with iscombei
        // set, is saved.
        assertEquals(Collections.singletonList(2L), run(schemes, "cas_paywarnscheme", "save", "1,2").getSuccessPkIds());
    }
}
