/*
 * Checks the claim jobs on notices, announcements and claim bills. Each test seeds the store
 * through go, which passes PARAMS as org parameters and puts BASE in front of the data. The notice
 * and claim helpers derive every linked number from the ids, so claim(11, 1, …) refers to notice
 * RN-1 and core bill 9011. After one or two runs, a test checks the success ids, the messages
 * joined by '|', and the rows read through changedOne and rows. Some also check the arguments of
 * the last service call, found by lastCall, or the messages counted in
 * MessageCenterServiceHelper.sent().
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
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Services;
import kd.bos.host.Store;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.helper.MutexServiceHelper;

/** The claim jobs: claim notices (cas_claimcenterbill, cas_claimannounce) and claim bills (cas_claimbill). */
public class ClaimJobsTest {

    /**
     * Org parameters the claim jobs read. Some tests append further keys after these, such as
     * detail_auto_refund or cas.sendcancelclaimmsg.
     */
    private static final String PARAMS = "'cs120':false,'cs118':false,'selectallpayeetype':true,'selectallpayertype':true,"
            + "'detail_auto_refund':false,'cs113':'1'";
    private static final String ORG = "{'entity':'bos_org','id':100}";
    private static final String CUR = "{'entity':'bd_currency','id':1}";
    /**
     * BASE: users 1 and 2, with user 2 in org 100's department; currency 1 with sign ¥ and two
     * decimals; receipt types 11, 12 and 13. Type 12 is the enabled default, and type 13 allows
     * partial receivables.
     */
    private static final String BASE = "'bos_org':[{'id':100,'name':'总部'}],"
            + "'bos_user':[{'id':1,'name':'张三'},{'id':2,'name':'李四','entryentity':[{'dpt':" + ORG + "}]}],"
            + "'bd_currency':[{'id':1,'sign':'¥','amtprecision':2}],"
            + "'cas_receivingbilltype':[{'id':11,'biztype':'100'},{'id':12,'biztype':'110','default':'1','enable':'1'},"
            + "{'id':13,'biztype':'100','ispartreceivable':true}],";

    /** Runs on BASE with the org parameters the claim jobs read. */
    private static OperationResult go(String data, String entity, String key, String ids) {
        // The options object is always empty here; tests that need other parameters or options
        // call runWith themselves.
        return runWith("{" + PARAMS + "}", BASE + data, entity, key, ids, "{}");
    }

    /** A receipt claim notice. */
    private static String notice(long id, String status, int reamount, int unclaimed, String more) {
        // Derives the number fields from the id: for id 1, billno RN-1, sourceid "81" and
        // tradedetailno TD-1. The more string must begin with a comma, since it is spliced in
        // before the closing brace.
        return String.format("{'id':%d,'billno':'RN-%d','claimstatus':'%s','businesstype':'rec','reamount':%d,'unclaimamount':%d,"
                + "'org':%s,'currency':%s,'mergestatus':'0','sourcetype':'bei_transdetail','sourceid':'8%d',"
                + "'tradetime':'2026-12-01','tradedetailno':'TD-%d'%s}", id, id, status, reamount, unclaimed, ORG, CUR, id, id, more);
    }

    /** A receipt claim bill of notice RN-{notice} with one row claiming the amount on a receivable (ar_finarbill). */
    private static String claim(long id, long notice, String status, int amount, String more) {
        // claimno RN-{notice} ties the claim to a notice's billno. The entry id is the id followed
        // by 1 (111 for bill 11) and the core bill id is 90 plus the id (9011). The amount fills
        // reamount, e_receivableamt and e_actamt alike.
        return String.format("{'id':%d,'billno':'CL-%d','claimno':'RN-%d','claimtype':'0','businesstype':'rec','billstatus':'%s',"
                + "'org':%s,'currency':%s,'reamount':%d,'recpaytype':{'entity':'cas_receivingbilltype','id':11},"
                + "'paymenttype':'bd_customer','recpayer':'7001','bizdate':'2026-12-05','creator':{'entity':'bos_user','id':1},"
                + "'entryentity':[{'id':%d1,'e_receivingtype':{'entity':'cas_receivingbilltype','id':11},'e_receivableamt':%d,'e_actamt':%d,"
                + "'e_corebilltype':'ar_finarbill','e_corebillid':'90%d','e_settleorg':%s,'claimcomtrol':true}]%s}",
                id, id, notice, status, ORG, CUR, amount, id, amount, amount, id, ORG, more);
    }

    /**
     * Notices 1 and 2 are unclaimed ('0') with 1000 and 500 open; notice 3 is in status '3' with
     * nothing open. Announcements 71 to 73 share their billnos and point back through margeid.
     */
    private static final String NOTICES = "'cas_claimcenterbill':[" + notice(1, "0", 1000, 1000, "") + ","
            + notice(2, "0", 500, 500, "") + "," + notice(3, "3", 500, 0, "") + "],"
            + "'cas_claimannounce':[{'id':71,'billno':'RN-1','unclaimamount':1000,'margeid':1},"
            + "{'id':72,'billno':'RN-2','unclaimamount':500,'margeid':2},{'id':73,'billno':'RN-3','unclaimamount':0,'margeid':3}],";

    /**
     * Scans the recorded calls from newest to oldest and returns the first argument (index 0 of
     * the array at index 4) of the latest call whose name at index 2 equals service. Returns null
     * when there is none.
     */
    private static Object lastCall(String service) {
        List<Object[]> calls = Services.calls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (service.equals(calls.get(i)[2])) {
                return ((Object[]) calls.get(i)[4])[0];
            }
        }
        return null;
    }

    // ---- one run per job ----

    @Test
    public void claimBillSaveSumsTheClaimAndNeedsItsNotice() {
        // 两行同一收款类型：不是多收款类型
        String twoRows = claim(11, 1, "A", 600, "").replace("'e_receivableamt':600,'e_actamt':600", "'e_receivableamt':400,'e_actamt':400")
                .replace("'claimcomtrol':true}]", "'claimcomtrol':true},{'id':112,'e_receivingtype':{'entity':'cas_receivingbilltype','id':11},"
                        + "'e_receivableamt':200,'e_actamt':200,'e_corebilltype':'ar_finarbill','e_corebillid':'9012','e_settleorg':" + ORG + "}]");
        // Bill 11 claims 400 plus 200 on notice 1; bill 13 names RN-9, which no notice has.
        OperationResult r = go(NOTICES + "'cas_claimbill':[" + twoRows + "," + claim(12, 2, "A", 500, "") + ","
                + claim(13, 9, "A", 100, "") + "]", "cas_claimbill", "save", "11,12,13");
        // Bill 13 is refused alone, with a single message about its notice.
        assertEquals(Arrays.asList(11L, 12L), r.getSuccessPkIds());
        assertEquals("认领单已取消通知认领。", messages(r));
        // The claim amount is the sum of the rows: 400 + 200 = 600.
        assertEquals(600, num(changedOne("cas_claimbill", 11).get("claimamount")));
        assertEquals(false, changedOne("cas_claimbill", 11).get("isnoticemerge"));
        // Both rows use receipt type 11, so the bill is not flagged as having several receipt
        // types.
        assertEquals(false, changedOne("cas_claimbill", 11).get("multireceivingtype"));
    }

    @Test
    public void claimBillSubmitChecksTheRowAmounts() {
        // Bill 13 receives 100 but collects only 90, with no fee or discount to cover the 10.
        OperationResult r = go(NOTICES + "'cas_claimbill':[" + claim(11, 1, "A", 600, "") + "," + claim(12, 2, "A", 500, "") + ","
                + claim(13, 2, "A", 100, "").replace("'e_actamt':100", "'e_actamt':90") + "]", "cas_claimbill", "submit", "11,12,13");
        assertEquals(Arrays.asList(11L, 12L), r.getSuccessPkIds());
        // The row message counts from 1 and names the row that breaks receivable = actual + fee +
        // cash discount.
        assertEquals("第1行：应收金额必须等于实收金额+手续费+现金折扣。", messages(r));
        // A bill that passes moves from 'A' to submitted 'B'.
        assertEquals("B", changedOne("cas_claimbill", 12).get("billstatus"));
    }

    @Test
    public void claimBillAuditWritesTheClaimToItsNotice() {
        // Bills 11 and 12 claim notices 1 and 2; bill 13 claims notice 3, which is in status '3'.
        // Attachment 81 hangs on bill 11.
        String data = NOTICES + "'cas_claimbill':[" + claim(11, 1, "B", 600, "") + "," + claim(12, 2, "B", 500, "") + ","
                + claim(13, 3, "B", 100, "") + "],'bos_attachment':[{'id':81,'billtype':'cas_claimbill','interid':'11',"
                + "'attachmentpanel':'attachmentpanel','uid':'u1','name':'回单.pdf','url':'/a/1'}]";
        OperationResult r = go(data, "cas_claimbill", "audit", "11,12,13");
        assertEquals(Arrays.asList(11L, 12L), r.getSuccessPkIds());
        // Bill 13 is refused because notice 3 is not in a state that can still take claims.
        assertTrue(messages(r).startsWith("通知单不为待认领、部分认领、已认领"));
        Map<String, Object> n1 = changedOne("cas_claimcenterbill", 1);
        assertEquals("1", n1.get("claimstatus"));
        // Notice 1 becomes partly claimed ('1'), with 1000 − 600 = 400 left open.
        assertEquals(400, num(n1.get("unclaimamount")));
        Map<String, Object> row = rows(n1, "entryentity").get(0);
        assertEquals("CL-11", row.get("e_claimbill"));
        assertEquals(600, num(row.get("e_receivableamt")));
        // The claim bill's attachment is copied onto the notice row and also into a new
        // bd_attachment.
        assertEquals(1, rows(row, "recclaimattach").size());
        assertEquals("回单.pdf", changed("bd_attachment").get(0).get("name"));
        // Notice 2's 500 is fully claimed, so it and bill 12 move to '2'.
        assertEquals("2", changedOne("cas_claimcenterbill", 2).get("claimstatus"));
        assertEquals("2", changedOne("cas_claimbill", 12).get("claimstatus"));
        // The announcement sharing billno RN-1 follows the notice's status.
        assertEquals("1", changedOne("cas_claimannounce", 71).get("claimstatus"));
    }

    @Test
    public void claimBillUnauditTakesTheClaimOffItsNotice() {
        // Notice 1 holds rows for CL-11 (600) and CL-19 (100) and has 300 still open.
        String claimed = ",'claimedamount':600,'entryentity':[{'e_claimbill':'CL-11','e_billstatus':false,'e_receivableamt':600,"
                + "'e_actamt':600,'e_receivingtype':{'entity':'cas_receivingbilltype','id':11}},{'e_claimbill':'CL-19','e_receivableamt':100,"
                + "'e_actamt':100,'e_receivingtype':{'entity':'cas_receivingbilltype','id':11}}]";
        // Bill 11 is audited on notice 1, bill 13 is audited on confirmed notice 3, and bill 14 is
        // only submitted.
        String data = "'cas_claimcenterbill':[" + notice(1, "1", 1000, 300, claimed) + "," + notice(3, "3", 500, 0, "") + "],"
                + "'cas_claimbill':[" + claim(11, 1, "C", 600, "") + "," + claim(13, 3, "C", 100, "") + "," + claim(14, 1, "B", 100, "") + "]";
        OperationResult r = go(data, "cas_claimbill", "unaudit", "11,13,14");
        // Bill 13 is refused because notice 3 is confirmed, and bill 14 because it is not audited.
        assertEquals(Collections.singletonList(11L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("认领通知单已确认认领结果，不能反审核认领单。"));
        assertTrue(messages(r).contains("只有已审核的认领单才能反审核。"));
        Map<String, Object> n1 = changedOne("cas_claimcenterbill", 1);
        assertEquals("CL-19", rows(n1, "entryentity").get(0).get("e_claimbill"));
        // Unauditing removes CL-11's row and leaves only CL-19's.
        assertEquals(1, rows(n1, "entryentity").size());
        assertEquals("1", n1.get("claimstatus"));
        // The 600 goes back to the open amount: 300 + 600 = 900, while CL-19 keeps the notice
        // partly claimed.
        assertEquals(900, num(n1.get("unclaimamount")));
    }

    @Test
    public void claimBillDeleteReleasesTheCoreBillsAndRestoresTheChangedClaim() {
        // Bill 12 is audited with claimstatus '4'. Bill 13 is a change bill (claimtype '1', status
        // '5') made from bill 12 and linked to it through botp_link. No bill 14 is seeded.
        String data = NOTICES + "'cas_claimbill':[" + claim(11, 1, "A", 600, "") + "," + claim(12, 2, "C", 500, ",'claimstatus':'4'")
                + "," + claim(13, 2, "A", 450, ",'claimtype':'1','claimstatus':'5','sourceclaimid':12") + "],"
                + "'botp_link':[{'id':91,'sbilltype':'cas_claimbill','sbillid':12,'tbilltype':'cas_claimbill','tbillid':13}]";
        OperationResult r = go(data, "cas_claimbill", "delete", "11,13,14");
        // Bill 14 does not exist, so only bills 11 and 13 are deleted.
        assertEquals(Arrays.asList(11L, 13L), r.getSuccessPkIds());
        // Deleting change bill 13 returns its source bill 12 to claimstatus '3'.
        assertEquals("3", changedOne("cas_claimbill", 12).get("claimstatus"));
        assertNull(Store.get().load("cas_claimbill", 13L));
        String call = String.valueOf(lastCall("ClaimWriteBackService"));
        // The write-back releases bill 11's 600 on core bill 9011.
        assertTrue(call, call.contains("corebillid=9011") && call.contains("claimamount=-600"));
        // It puts source bill 12's 500 back on 9012.
        assertTrue(call, call.contains("corebillid=9012") && call.contains("claimamount=500"));
        // It also releases the change bill's 450 on 9013.
        assertTrue(call, call.contains("corebillid=9013") && call.contains("claimamount=-450"));
    }

    @Test
    public void saveOfMixedRowTypesNeedsNoDefaultType() {
        // Removing the default flag leaves no default receipt type in BASE.
        String noDefault = BASE.replace("'default':'1',", "");
        // Drops the header receipt type and adds a second row of type 13, so the rows use types 11
        // and 13.
        String two = claim(11, 1, "A", 600, "").replace("'recpaytype':{'entity':'cas_receivingbilltype','id':11},", "")
                .replace("}]}", "},{'e_receivingtype':{'entity':'cas_receivingbilltype','id':13},'e_receivableamt':1,"
                        + "'e_settleorg':" + ORG + "}]}");
        OperationResult r = runWith("{" + PARAMS + "}", noDefault + NOTICES + "'cas_claimbill':[" + two + "]", "cas_claimbill", "save", "11", "{}");
        // The save passes even though there is no default type to fill the empty header from.
        assertTrue(messages(r), r.isSuccess());
        assertEquals(true, changedOne("cas_claimbill", 11).get("multireceivingtype"));
    }

    @Test
    public void submitChecksTheBillsAfterAFeeRejectedOne() {
        // Marks notice 1 as having an added fee of 10.
        String fee = NOTICES.replace("'tradedetailno':'TD-1'", "'tradedetailno':'TD-1','isaddfee':true,'fee':10");
        // Bill 11 carries a row fee of 5 against that notice; bill 13 collects 90 of 100.
        OperationResult r = go(fee + "'cas_claimbill':[" + claim(11, 1, "A", 600, "").replace("'e_actamt':600", "'e_actamt':595,'e_fee':5") + ","
                + claim(13, 2, "A", 100, "").replace("'e_actamt':100", "'e_actamt':90") + "]", "cas_claimbill", "submit", "11,13");
        assertTrue(r.getSuccessPkIds().isEmpty());
        // Both bills are refused, and their messages appear in id order. The fee refusal of bill
        // 11 does not stop bill 13's row check.
        assertEquals("通知单已补充手续费。第1行手续费金额必须为0，请删除此认领单并重新认领。|第1行：应收金额必须等于实收金额+手续费+现金折扣。", messages(r));
    }

    @Test
    public void deleteSettlesEachNoticeReceiptOnce() {
        // Receipt 95 was made from notice 2 through botp_link.
        String recBill = "'cas_recbill':[{'id':95,'billno':'SK-95','billstatus':'D','sourcebilltype':'cas_claimcenterbill','sourcebillid':2,"
                + "'entry':[{'id':951,'e_corebilltype':'ar_finarbill','e_corebillid':'9012','claimcomtrol':true,'e_receivableamt':500,"
                + "'e_settleorg':" + ORG + "}]}],'botp_link':[{'id':91,'sbilltype':'cas_claimcenterbill','sbillid':2,'tbilltype':'cas_recbill','tbillid':95}],";
        // Bills 13 (claimtype '1') and 14 (claimtype '2') both come from audited bill 12 on notice
        // 2.
        String data = NOTICES + recBill + "'cas_claimbill':[" + claim(12, 2, "C", 500, "") + ","
                + claim(13, 2, "A", 500, ",'claimtype':'1','sourceclaimid':12") + "," + claim(14, 2, "A", 500, ",'claimtype':'2','sourceclaimid':12") + "]";
        OperationResult r = go(data, "cas_claimbill", "delete", "13,14");
        assertEquals(Arrays.asList(13L, 14L), r.getSuccessPkIds());
        // The settle service gets a list of one entry even though both deleted bills belong to
        // notice 2.
        assertEquals(1, ((List<?>) lastCall("ReceiptClaimSetlleService")).size());
    }

    @Test
    public void claimIsRefusedOverASavedClaimOfManyRows() {
        // Bill 11 is a saved claim of two rows on notice 1, created on the same date as bill 12.
        String rows = claim(11, 1, "A", 600, ",'createtime':'2026-12-05'").replace("'claimcomtrol':true}]", "'claimcomtrol':true},{'id':112,"
                + "'e_receivingtype':{'entity':'cas_receivingbilltype','id':11},'e_receivableamt':100,'e_actamt':100}]");
        // The claim operation runs on the notices, not on the claim bills.
        OperationResult r = go(NOTICES + "'cas_claimbill':[" + rows + "," + claim(12, 2, "A", 500, ",'createtime':'2026-12-05'") + "]",
                "cas_claimcenterbill", "claim", "1,2");
        // Notice 1 is refused because its saved claim holds several rows; notice 2's saved claim
        // has one row and passes.
        assertEquals(Collections.singletonList(2L), r.getSuccessPkIds());
        assertEquals("当前用户已有暂存的认领单，且存在多条认领明细，不能进行认领/批量认领，请重新选择。", messages(r));
    }

    @Test
    public void noticeSaveFillsWhoMayClaim() {
        // The cache is keyed by the notices' sourceid: '81' gives notice 1 a user group and user
        // 2, plus a rule name under '81rulesname'. '82' gives notice 2 org 100 and role R1.
        String cache = ",'cache':{'cas_intelrec_claim':{'81':{'userids':[2],'usergroupids':[31],'usergroupnames':['出纳组']},"
                + "'81rulesname':'规则A','82':{'orgids':[100],'orgnames':['总部'],'roleids':['R1'],'rolenames':['出纳']}}}";
        // Group 31 contains user 1, and user 2 holds role R1.
        String data = "'fbd_usergroup':[{'id':31,'enable':'1','entryentity':[{'userfield':{'entity':'bos_user','id':1}}]}],"
                + "'perm_userrole':[{'id':41,'user':{'entity':'bos_user','id':2},'roleid':'R1'}],"
                + "'cas_claimcenterbill':[" + notice(1, "0", 100, 100, "") + "," + notice(2, "0", 100, 100, "") + "]";
        // The cache object is appended after the parameter object in the first argument.
        OperationResult r = runWith("{" + PARAMS + "}" + cache, BASE + data, "cas_claimcenterbill", "save", "1,2", "{}");
        assertTrue(messages(r), r.isSuccess());
        Map<String, Object> n1 = changedOne("cas_claimcenterbill", 1);
        // The user-group row comes before the user row.
        assertEquals("usergroup", rows(n1, "entryentity1").get(0).get("claimtype"));
        assertEquals("user", rows(n1, "entryentity1").get(1).get("claimtype"));
        assertEquals("规则A", n1.get("rulesname"));
        assertEquals("出纳组", n1.get("joinclaim"));
        Map<String, Object> n2 = changedOne("cas_claimcenterbill", 2);
        assertEquals(1, rows(n2, "entryentity1").size());
        // Role R1 resolves to user 2, whose name fills claimusers.
        assertEquals("李四", n2.get("claimusers"));
        assertEquals("出纳", n2.get("joinrule"));
    }

    @Test
    public void cancelNoticeDeletesTheNoticesAndTellsTheirUsers() {
        // Each notice's claim scope lists user 2 and group 31, whose only member is user 1.
        String scope = ",'entryentity1':[{'claimtype':'user','claimtypeid':'2'},{'claimtype':'usergroup','claimtypeid':'31'}]";
        String data = "'fbd_usergroup':[{'id':31,'entryentity':[{'userfield':{'entity':'bos_user','id':1}}]}],'cas_claimcenterbill':["
                + notice(1, "0", 100, 100, scope) + "," + notice(2, "0", 200, 200, scope) + "," + notice(3, "1", 100, 50, scope) + "]";
        // The count is taken first because the sent list already holds earlier messages.
        int sent = MessageCenterServiceHelper.sent().size();
        OperationResult r = runWith("{" + PARAMS + ",'cas.sendcancelclaimmsg':true}", BASE + data, "cas_claimcenterbill", "cancelnotice", "1,2,3", "{}");
        // Notice 3 is partly claimed and cannot be cancelled; the two unclaimed notices are
        // deleted.
        assertEquals(Arrays.asList(1L, 2L), r.getSuccessPkIds());
        assertTrue(messages(r).startsWith("只有已发起认领通知，且处于“待认领”状态的"));
        assertEquals(1, Store.get().query("cas_claimcenterbill").size());
        List<MessageInfo> messages = MessageCenterServiceHelper.sent();
        // One message is sent for each cancelled notice.
        assertEquals(sent + 2, messages.size());
        MessageInfo last = messages.get(messages.size() - 1);
        // The recipients are the direct user 2 first, then user 1 through the group.
        assertEquals(Arrays.asList(2L, 1L), last.getUserIds());
        // The amount 200 is shown with currency 1's sign ¥ and two decimals.
        assertEquals("1笔收款（金额：¥200.00）已取消通知认领。", last.getTitle());
    }

    @Test
    public void claimToAccountConfirmsReceiptAndPaymentNotices() {
        // Receipt fields that let notice 2 go to the books; pay fills the matching payment fields
        // for notice 5.
        String rec = ",'claimedamount':500,'bizdate':'2026-12-05','recpaytype':{'entity':'cas_receivingbilltype','id':11},"
                + "'paymenttype':'bd_customer','recpayer':'7001','entryentity':[{'e_receivableamt':500,'e_actamt':500}]";
        String pay = ",'businesstype':'pay','payamount':300,'claimedamount':300,'payentity':[{'e_payableamt':300,'e_payactamt':300}]";
        // The notice id is appended to sourceid by each caller.
        String source = ",'sourcetype':'cas_claimcenterbill','handlestatus':'0','sourceid':";
        String data = "'cas_claimcenterbill':[" + notice(1, "0", 100, 100, "") + "," + notice(2, "2", 500, 0, rec) + ","
                + notice(5, "2", 0, 0, pay) + "],'cas_claimbill':[" + claim(12, 2, "C", 500, source + "'2'") + ","
                + claim(15, 5, "C", 0, source + "'5'") + "]";
        // Notice 1 lacks required fields and is refused; notices 2 and 5, both claimed, go
        // through.
        OperationResult r = go(data, "cas_claimcenterbill", "claimtoaccount", "1,2,5");
        assertEquals(Arrays.asList(2L, 5L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("有必录字段未填写"));
        Map<String, Object> n2 = changedOne("cas_claimcenterbill", 2);
        // Booking moves the notice to confirmed '3' and records the running user 1 as confirmer.
        assertEquals("3", n2.get("claimstatus"));
        assertTrue(String.valueOf(n2.get("confirmuser")), String.valueOf(n2.get("confirmuser")).contains("1"));
        assertEquals("1", rows(n2, "entryentity").get(0).get("e_handlestatus"));
        assertEquals("1", rows(changedOne("cas_claimcenterbill", 5), "payentity").get(0).get("e_payhandlestatus"));
        assertEquals("1", changedOne("cas_claimbill", 12).get("handlestatus"));
        // Claim bill 15 of notice 5 follows the notice to '3'.
        assertEquals("3", changedOne("cas_claimbill", 15).get("claimstatus"));
    }

    @Test
    public void cancelClaimToAccountNeedsConfirmedNoticesAndUnhandledBills() {
        // Notices 2 and 3 are confirmed; notice 3 already has audited receipt 95.
        String data = "'cas_claimcenterbill':[" + notice(1, "0", 100, 100, "") + "," + notice(2, "3", 100, 0, "") + ","
                + notice(3, "3", 100, 0, "") + "],'cas_recbill':[{'id':95,'sourcebillid':3,'billstatus':'C'}]";
        OperationResult r = go(data, "cas_claimcenterbill", "cancelclaimtoaccount", "1,2,3");
        // Notice 1 is not confirmed, and notice 3's receipt is no longer in saved status.
        assertEquals(Collections.singletonList(2L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("收款单非暂存状态"));
    }

    @Test
    public void unclaimToAccountRunsOnceAndItsCancelNeedsIt() {
        // Notice 2 has already been booked as unclaimed.
        String data = "'cas_claimcenterbill':[" + notice(1, "0", 100, 100, "") + "," + notice(2, "0", 100, 100, ",'isunclaim':true") + "]";
        OperationResult r = go(data, "cas_claimcenterbill", "unclaimtoaccount", "1,2");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertEquals("已进行未认领入账的数据不能重复操作。", messages(r));
        // The cancel accepts only notice 2, the one already booked as unclaimed.
        r = go(data, "cas_claimcenterbill", "cancelunclaimtoaccount", "1,2");
        assertEquals(Collections.singletonList(2L), r.getSuccessPkIds());
        assertEquals("只有未认领入账的的通知单,才能进行取消未认领入账。", messages(r));
    }

    @Test
    public void rejectNeedsClaimedRows() {
        // Notice 1 has no claimed rows, notice 2 is claimed, and notice 3 is confirmed.
        String data = "'cas_claimcenterbill':[" + notice(1, "0", 100, 100, "") + ","
                + notice(2, "2", 100, 0, ",'entryentity':[{'e_receivableamt':100}]") + ","
                + notice(3, "3", 100, 0, ",'entryentity':[{'e_receivableamt':100}]") + "]";
        // 已确认的通知单在前：其后的通知单照常校验
        OperationResult r = go(data, "cas_claimcenterbill", "reject", "3,1,2");
        // Messages follow the run order 3, 1, 2: first the confirmed notice, then the unclaimed
        // one.
        assertEquals(Collections.singletonList(2L), r.getSuccessPkIds());
        assertEquals("已确认的通知单，不支持驳回。|通知单暂未认领，不能进行驳回。", messages(r));
    }

    @Test
    public void refuseIsForUnclaimedElectronicTickets() {
        // Makes notice 1 an electronic receivable ticket.
        String ticket = ",'businesstype':'recticket','datasource':'elerecticket'";
        String data = "'cas_claimcenterbill':[" + notice(1, "0", 100, 100, ticket) + "," + notice(2, "0", 100, 100, "") + "]";
        OperationResult r = go(data, "cas_claimcenterbill", "refuse", "1,2");
        // Notice 2 is not a ticket, so only notice 1 can be refused.
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        assertEquals("只有未认领状态的待签收票据的通知单可以操作拒收。", messages(r));
    }

    @Test
    public void pushAndSaveOnlyFromConfirm() {
        String data = "'cas_claimcenterbill':[" + notice(1, "2", 100, 0, "") + "," + notice(2, "2", 100, 0, "") + "]";
        // The confirm option set to pushandsave is what lets the push run.
        assertTrue(runWith("{" + PARAMS + "}", BASE + data, "cas_claimcenterbill", "pushandsave", "1,2", "{'confirm':'pushandsave'}").isSuccess());
        // One receipt is created for each notice, sourced from that notice.
        assertEquals(2, changed("cas_recbill").size());
        assertEquals("cas_claimcenterbill", changed("cas_recbill").get(0).get("sourcebilltype"));
        assertEquals(1, num(changed("cas_recbill").get(0).get("sourcebillid")));
        OperationResult r = go(data, "cas_claimcenterbill", "pushandsave", "1,2");
        assertTrue(r.getSuccessPkIds().isEmpty());
        // Without the option, each notice is refused with the same message, joined by '|'.
        assertEquals("操作【下推收款单】不支持智能核算。|操作【下推收款单】不支持智能核算。", messages(r));
    }

    @Test
    public void claimFromTheAnnouncementsNeedsSomethingToClaim() {
        // The notice helper builds announcement rows with 100, 40 and 0 unclaimed.
        String data = "'cas_claimannounce':[" + notice(1, "0", 100, 100, "") + "," + notice(2, "1", 100, 40, "") + ","
                + notice(3, "2", 100, 0, "") + "]";
        OperationResult r = go(data, "cas_claimannounce", "claim", "1,2,3");
        // Only announcement 3, with nothing left to claim, is refused.
        assertEquals(Arrays.asList(1L, 2L), r.getSuccessPkIds());
        assertEquals("未认领金额大于0的认领通知单，才能够认领/批量认领，请重新选择。", messages(r));
    }

    @Test
    public void claimControlSaveNeedsOneRowPerCoreBillType() {
        // Control 1 has one complete row. Control 2 has a row without a claim dimension and an
        // empty row without a core bill type.
        String data = "'cas_claimcontrol':[{'id':1,'entry':[{'corebilltype':'ar_finarbill','claimdimension':'0'}]},"
                + "{'id':2,'entry':[{'corebilltype':'sm_salorder'},{}]}]";
        OperationResult r = go(data, "cas_claimcontrol", "save", "1,2");
        assertEquals(Collections.singletonList(1L), r.getSuccessPkIds());
        // Control 2 yields one message for each bad row, in row order.
        assertEquals("认领控制面板中认领维度不能为空。|核心单据类型不能为空。", messages(r));
    }

    @Test
    public void noticeClaimOfTransDetailsOnlyOnce() {
        // Changing sourceid to "61" makes detail 61 already notified. Detail 63, with receredtype
        // '3', is already booked.
        String data = "'cas_claimcenterbill':[" + notice(1, "0", 100, 100, "").replace("'81'", "'61'") + "],"
                + "'bei_transdetail_cas':[{'id':61},{'id':62},{'id':63,'receredtype':'3'}]";
        OperationResult r = go(data, "bei_transdetail_cas", "noticeclaim", "61,62,63");
        assertEquals(Collections.singletonList(62L), r.getSuccessPkIds());
        assertEquals("已被通知认领数据不能重复通知认领。|已入账数据不能通知认领。", messages(r));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void saveChecksRowTypesAndFillsTheHeadType() {
        // Same two-type bill as in saveOfMixedRowTypesNeedsNoDefaultType.
        String two = claim(11, 1, "A", 600, "").replace("'recpaytype':{'entity':'cas_receivingbilltype','id':11},", "")
                .replace("}]}", "},{'e_receivingtype':{'entity':'cas_receivingbilltype','id':13},'e_receivableamt':1,"
                        + "'e_settleorg':" + ORG + "}]}");
        // Bill 12's only row has no receipt type.
        String noType = claim(12, 2, "A", 500, "").replace("'e_receivingtype':{'entity':'cas_receivingbilltype','id':11},", "");
        // Bill 13's row uses settling type 13 with no settle org, and a cas_paybill core bill
        // outside that type's allowed range.
        String noOrg = claim(13, 2, "A", 500, ",'multireceivingtype':true")
                .replace("'id':11},'e_receivableamt'", "'id':13},'e_receivableamt'").replace(",'e_settleorg':" + ORG, "")
                .replace("'ar_finarbill'", "'cas_paybill'");
        OperationResult r = go(NOTICES + "'cas_claimbill':[" + two + "," + noType + "," + noOrg + "]", "cas_claimbill", "save", "11,12,13");
        assertEquals(Collections.singletonList(11L), r.getSuccessPkIds());
        assertTrue(messages(r).contains("分录第1行：收款类型为空。"));
        assertTrue(messages(r).contains("第1行：参与结算的行，对应行结算组织字段必填。"));
        assertTrue(messages(r).contains("第1行：收款类型与核心单据不匹配。收款类型参与结算，核心单据类型可选范围"));
        Map<String, Object> saved = changedOne("cas_claimbill", 11);
        assertEquals(true, saved.get("multireceivingtype"));
        // The empty header receipt type is filled with default type 12.
        assertEquals(12, num(((Map<?, ?>) saved.get("recpaytype")).get("id")));
    }

    @Test
    public void submitRejectsOverClaimsAndLockedNotices() {
        // Bill 11 claims 1200 against notice 1's 1000. Bill 13 is audited on notice 2 with
        // reamount 500, so bill 12's 500 exceeds what is actually still open.
        String data = NOTICES + "'cas_claimbill':[" + claim(11, 1, "A", 1200, "").replace("'reamount':1200", "'reamount':1000") + ","
                + claim(12, 2, "A", 500, "") + "," + claim(13, 2, "C", 100, "").replace("'reamount':100", "'reamount':500") + "]";
        OperationResult r = go(data, "cas_claimbill", "submit", "11,12");
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertTrue(messages(r).contains("认领金额必须大于0，且必须小于等于可认领金额1000.00"));
        assertTrue(messages(r).contains("本次认领金额大于实际的可认领金额，请确认。"));
        // Holds the lock on RN-2 for this entity and operation, so that submitting bill 12 must
        // fail to acquire it.
        MutexServiceHelper.batchRequest(Collections.singletonList("RN-2"), "cas_claimannounce", "ClaimBillClaimSubmitOp");
        try {
            r = go(NOTICES + "'cas_claimbill':[" + claim(12, 2, "A", 500, "") + "]", "cas_claimbill", "submit", "12");
            assertEquals("认领通知单【RN-2】获取锁失败，请稍后在试。", messages(r));
        } finally {
            // The lock is released even when the assertion fails, so later runs can take it.
            MutexServiceHelper.batchRelease(Collections.singletonList("RN-2"), "cas_claimannounce", "ClaimBillClaimSubmitOp");
        }
        // Without bill 13's audited claim and with the lock free, bill 12 submits.
        assertTrue(go(NOTICES + "'cas_claimbill':[" + claim(12, 2, "A", 500, "") + "]", "cas_claimbill", "submit", "12").isSuccess());
    }

    @Test
    public void auditOfAChangeBillReplacesTheSourceClaim() {
        String claimed = ",'entryentity':[{'e_claimbill':'CL-12','e_billstatus':false,'e_receivableamt':500,'e_actamt':500}]";
        String data = "'cas_claimcenterbill':[" + notice(2, "3", 500, 0, claimed) + "],'cas_claimannounce':[{'id':72,'billno':'RN-2','unclaimamount':0}],"
                + "'cas_claimbill':[" + claim(12, 2, "C", 500, "") + "," + claim(13, 2, "B", 500, ",'claimtype':'1','sourceclaimid':12") + "]";
        // Bill 13 is a change bill of audited bill 12 on confirmed notice 2.
        OperationResult r = go(data, "cas_claimbill", "audit", "13");
        assertTrue(messages(r), r.isSuccess());
        assertEquals("H", changedOne("cas_claimbill", 12).get("billstatus"));
        Map<String, Object> n2 = changedOne("cas_claimcenterbill", 2);
        // The source bill becomes 'H' and the notice moves to '5'.
        assertEquals("5", n2.get("claimstatus"));
        assertEquals(true, rows(n2, "entryentity").get(0).get("e_billstatus"));
        // The source row is flagged through e_billstatus, and the change bill gets a row of its
        // own after it.
        assertEquals("CL-13", rows(n2, "entryentity").get(1).get("e_claimbill"));
    }

    @Test
    public void unauditOfAChangeBillGivesBackTheSourceClaim() {
        String claimed = ",'entryentity':[{'e_claimbill':'CL-12','e_billstatus':true,'e_receivableamt':500,'e_actamt':500},"
                + "{'e_claimbill':'CL-13','e_receivableamt':500,'e_actamt':500}]";
        String data = "'cas_claimcenterbill':[" + notice(2, "5", 500, 0, claimed) + "],'cas_claimbill':["
                + claim(12, 2, "H", 500, "") + "," + claim(13, 2, "C", 500, ",'claimtype':'1','sourceclaimid':12") + "]";
        // Unauditing change bill 13 reverses what its audit did.
        OperationResult r = go(data, "cas_claimbill", "unaudit", "13");
        assertTrue(messages(r), r.isSuccess());
        assertEquals("C", changedOne("cas_claimbill", 12).get("billstatus"));
        Map<String, Object> n2 = changedOne("cas_claimcenterbill", 2);
        assertEquals(false, rows(n2, "entryentity").get(0).get("e_billstatus"));
        // The source row is unflagged and its 500 counts again as claimed.
        assertEquals(500, num(n2.get("claimedamount")));
    }

    @Test
    public void refundClaimsMustKeepToOneKindOfCoreBill() {
        // Two rows with different core bill types, cas_paybill and cas_agentpaybill.
        String rows = ",'tradedetailno':'TD-1','entryentity':[{'e_receivingtype':{'entity':'cas_receivingbilltype','id':11},"
                + "'e_corebilltype':'cas_paybill','e_receivableamt':1,'e_actamt':1},{'e_receivingtype':{'entity':'cas_receivingbilltype','id':11},"
                + "'e_corebilltype':'cas_agentpaybill','e_receivableamt':1,'e_actamt':1}]";
        // Detail TD-1 is a bank refund. The regex replaces the whole entry array through the end
        // of the bill with the two rows and the closing brace.
        String data = NOTICES + "'bei_transdetail_cas':[{'id':61,'billno':'TD-1','refundsource':'bank'}],"
                + "'cas_claimbill':[" + claim(11, 1, "A", 2, "").replaceFirst(",'entryentity':\\[.*\\]\\}$", rows + "}") + "]";
        // A second detail_auto_refund key, set to true, follows the one in PARAMS.
        OperationResult r = runWith("{" + PARAMS + ",'detail_auto_refund':true}", BASE + data, "cas_claimbill", "save", "11", "{}");
        assertFalse(r.isSuccess());
        assertTrue(messages(r).contains("只允许关联同一类单据进行退票"));
    }

    @Test
    public void claimToAccountSharesTheAddedFeeOverTheRows() {
        // Notice 2 carries an added fee of 10 over rows of 300 and 200. The rows refer to claim
        // entries 121 and 122.
        String rec = ",'claimedamount':500,'isaddfee':true,'fee':10,'bizdate':'2026-12-05','recpaytype':{'entity':'cas_receivingbilltype','id':11},"
                + "'paymenttype':'bd_customer','recpayer':'7001','entryentity':[{'id':21,'e_receivableamt':300,'e_actamt':300,'e_sourceentryid':121},"
                + "{'id':22,'e_receivableamt':200,'e_actamt':200,'e_sourceentryid':122}]";
        // Claim bill 12's entry 121 starts with a fee of 0.
        String claims = claim(12, 2, "C", 300, ",'sourcetype':'cas_claimcenterbill','sourceid':'2','handlestatus':'0'")
                .replace("'id':121,", "'id':121,'e_fee':0,");
        String data = "'cas_claimcenterbill':[" + notice(2, "2", 490, 0, rec) + "],'cas_claimbill':[" + claims + "]";
        OperationResult r = go(data, "cas_claimcenterbill", "claimtoaccount", "2");
        assertTrue(messages(r), r.isSuccess());
        List<Map<String, Object>> noticeRows = rows(changedOne("cas_claimcenterbill", 2), "entryentity");
        // The fee is shared by row amount: 10 × 300 / 500 = 6.
        assertEquals(6, num(noticeRows.get(0).get("e_fee")));
        // The other row gets 10 × 200 / 500 = 4.
        assertEquals(4, num(noticeRows.get(1).get("e_fee")));
        // The row's actual amount drops by its fee share: 300 − 6 = 294.
        assertEquals(294, num(noticeRows.get(0).get("e_actamt")));
        Map<String, Object> claimRow = rows(changedOne("cas_claimbill", 12), "entryentity").get(0);
        // The share is written back to the claim entry the row came from.
        assertEquals(6, num(claimRow.get("e_fee")));
    }
}
