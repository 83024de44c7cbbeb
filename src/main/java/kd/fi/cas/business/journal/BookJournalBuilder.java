/*
 * Turns one business bill into unsaved bank or cash journal objects and, when asked, checks that
 * each one can be booked. build takes exchange bills down their own path, which gives a pay
 * journal on the selling account and a receive journal on the buying account. Every other
 * supported type is described by one FIELDS row, which names its amount field, its direction, its
 * account fields, its counterparty fields and its date field. newJournal fills the header fields
 * all journals share, and setBookDate sets the book date and its period. The isValidata flag is
 * the only state; setIsValidata must run before build for validate to apply to the built journals.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.PeriodHelper;

/**
 * 由业务单据生成银行日记账（cas_bankjournal）或现金日记账（cas_cashjournal）；校验模式下生成前先校验能否记账
 */
public class BookJournalBuilder {
    // 单据类型 -> 金额字段, 方向(1收 2付), 银行账户字段, 现金账户字段, 对方户名, 对方账号, 对方开户行, 收付款日期（记账日期）
    private static final Map<String, String[]> FIELDS = new HashMap<>(4);

    static {
        FIELDS.put("cas_paybill", new String[]{"actpayamt", "2", "payeracctbank", "payeracctcash", "payeename", "payeebanknum", "payeebankname", "paydate"});
        FIELDS.put("cas_recbill", new String[]{"actrecamt", "1", "accountbank", "accountcash", "payername", "payeracctbanknum", "payerbankname", "payeedate"});
        // This row has no counterparty fields, so build leaves oppunit, oppacctnumber and oppbank
        // unset for agent pay bills.
        FIELDS.put("cas_agentpaybill", new String[]{"actpayamount", "2", "payeracctbank", "payeracctcash", null, null, null, "paydate"});
    }

    /**
     * Only Boolean.TRUE turns on validation; null behaves like false.
     */
    private Boolean isValidata = Boolean.FALSE;

    public void setIsValidata(Boolean isValidata) {
        this.isValidata = isValidata;
    }

    public List<DynamicObject> build(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        List<DynamicObject> journals = new ArrayList<>(2);
        if ("cas_exchangebill".equals(entity)) {
            // 外币兑换：卖出账户付款，买入账户收款
            boolean bank = "bd_accountbanks".equals(bill.getString("accounttype"));
            journals.add(newJournal(bill, bank, bill.getDynamicObject("sellingaccount"), bill.getDynamicObject("sellingcurrency"), bill.getBigDecimal("sellamount"), "2"));
            journals.add(newJournal(bill, bank, bill.getDynamicObject("buyingaccount"), bill.getDynamicObject("buyingcurrency"), bill.getBigDecimal("buyamount"), "1"));
        } else {
            String[] f = FIELDS.get(entity);
            // An unsupported type throws before any journal object is created.
            if (f == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据类型%s不支持登记日记账。", "BookJournalBuilder_0", "fi-cas-business", new Object[0]), entity));
            }
            // The bank account takes priority, and its presence also decides the journal entity.
            // When it is null, the cash field is used in a cash journal. If both are null, the
            // result is a cash journal without an account, and only validate rejects it.
            DynamicObject bankAcct = bill.getDynamicObject(f[2]);
            DynamicObject journal = newJournal(bill, bankAcct != null, bankAcct != null ? bankAcct : bill.getDynamicObject(f[3]),
                    bill.getDynamicObject("currency"), bill.getBigDecimal(f[0]), f[1]);
            // Replaces the bizdate-based book date set in newJournal and recomputes the period.
            // Example: bizdate the 1st and paydate the 5th give bookdate the 5th, and bizdate
            // stays the 1st.
            if (bill.getDate(f[7]) != null) {
                setBookDate(journal, bill, bill.getDate(f[7]));
            }
            if (f[4] != null) {
                journal.set("oppunit", bill.get(f[4]));
                journal.set("oppacctnumber", bill.get(f[5]));
                journal.set("oppbank", bill.get(f[6]));
            }
            DynamicObjectCollection rows = journal.getDynamicObjectCollection("entry");
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                DynamicObject journalRow = rows.addNew();
                // Agent pay entries keep their amount in e_amount; the other bill types use
                // e_actamt.
                journalRow.set("e_amount", "cas_agentpaybill".equals(entity) ? row.getBigDecimal("e_amount") : row.getBigDecimal("e_actamt"));
                journalRow.set("e_localamount", row.getBigDecimal("e_localamt"));
                journalRow.set("e_fundflowitem", row.get("e_fundflowitem"));
            }
            journals.add(journal);
        }
        // Validation runs only after every journal exists. A failure on either exchange journal
        // throws and returns nothing; build never saves.
        if (Boolean.TRUE.equals(isValidata)) {
            for (DynamicObject journal : journals) {
                validate(bill, journal);
            }
        }
        return journals;
    }

    /**
     * The direction string decides which side holds the amount. Example: 100 with "2" gives
     * debitamount 0 and creditamount 100, and with "1" the reverse.
     */
    private DynamicObject newJournal(DynamicObject bill, boolean bank, DynamicObject account, DynamicObject currency, BigDecimal amount, String direction) {
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(bank ? "cas_bankjournal" : "cas_cashjournal");
        journal.set("org", bill.get("org"));
        journal.set(bank ? "accountbank" : "accountcash", account);
        journal.set("currency", currency);
        journal.set("bizdate", bill.get("bizdate"));
        // A missing bizdate books on the current date, while the journal's own bizdate stays null.
        setBookDate(journal, bill, bill.get("bizdate") == null ? new Date() : bill.getDate("bizdate"));
        journal.set("isvalid", true);
        journal.set("direction", direction);
        journal.set("debitamount", "1".equals(direction) ? amount : BigDecimal.ZERO);
        journal.set("creditamount", "2".equals(direction) ? amount : BigDecimal.ZERO);
        journal.set("settlementtype", bill.get("settletype"));
        journal.set("settlementnumber", bill.get("settletnumber"));
        journal.set("description", bill.get("description"));
        journal.set("source", "2");
        journal.set("sourcebilltype", bill.getDataEntityType().getName());
        journal.set("sourcebillid", bill.getPkValue());
        journal.set("sourcebillnumber", bill.getString("billno"));
        return journal;
    }

    // 记账日期及其所在期间
    private void setBookDate(DynamicObject journal, DynamicObject bill, Date bookDate) {
        journal.set("bookdate", bookDate);
        DynamicObject org = bill.getDynamicObject("org");
        // Without an org, the period is left null instead of being looked up.
        journal.set("period", org == null ? null : PeriodHelper.getPeriodByDate(org.getLong("id"), bookDate));
    }

    // 账户必填；组织出纳须已结束初始化，记账日期不能在已结账期间
    private void validate(DynamicObject bill, DynamicObject journal) {
        String billNo = bill.getString("billno");
        // The journal's entity name, not the bill, decides which account field is required.
        boolean bank = "cas_bankjournal".equals(journal.getDataEntityType().getName());
        if (journal.getDynamicObject(bank ? "accountbank" : "accountcash") == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s没有结算账户，不能登记日记账。", "BookJournalBuilder_1", "fi-cas-business", new Object[0]), billNo));
        }
        DynamicObject org = bill.getDynamicObject("org");
        // A bill without an org counts as not initialized, so it fails the next check.
        DynamicObject init = org == null ? null : BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", "isfinishinit,currentperiod",
                new QFilter[]{new QFilter("org", "=", org.getPkValue())});
        if (init == null || !init.getBoolean("isfinishinit")) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s的组织出纳未结束初始化，不能登记日记账。", "BookJournalBuilder_2", "fi-cas-business", new Object[0]), billNo));
        }
        // The closed-period test uses the book date, which may be the pay or receive date and not
        // the bizdate.
        if (JournalServiceAdapter.isClosed(init, journal.getDate("bookdate"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s的记账日期所在期间已结账，不能登记日记账。", "BookJournalBuilder_3", "fi-cas-business", new Object[0]), billNo));
        }
    }
}
