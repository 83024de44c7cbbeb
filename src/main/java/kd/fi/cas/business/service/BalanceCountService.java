/*
 * Computes balances as an init amount plus movements. The journal balance is the cashmgtinit entry
 * balance plus bank journal debit minus credit, from the start of startperiod to the cutoff. The
 * statement balance is the rec_init statement balance plus bank statement credit minus debit, from
 * the start of initperiod. A cutoff before the period start gives zero. getJournalBalanceByAccount
 * sums the per-org journal balances, queryByBalanceModel picks a balance by type, and
 * getInitBalance reads raw rec_init amounts. The class holds no state.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.util.DateUtils;

/**
 * 余额计算（截止日早于启用期间时为 0）：日记账余额 = 出纳初始化的日记账初始余额 + 启用期间起至截止日的银行日记账发生额（借 - 贷）；
 * 对账单余额 = 对账初始化的对账单余额 + 对账启用期间起至截止日的银行对账单发生额（贷 - 借）
 */
public class BalanceCountService {
    /**
     * The fields loaded for init records: the start periods and the account, currency and balance
     * columns of entrybank.
     */
    private static final String INIT_FIELDS = "id,org,startperiod,initperiod,entrybank.bank_accountbank,"
            + "entrybank.bank_currency,entrybank.bank_journalbalance,entrybank.bank_statementbalance";

    /** 组织的账户在截止日的日记账余额 */
    public BigDecimal getJournalBalance(DynamicObject cashMgtInit, long orgId, long acctId, long curId, Date endDate) {
        // A record passed in without a start period or entry rows is replaced by the org's own
        // record, loaded with INIT_FIELDS. If none exists, the result is zero.
        if (cashMgtInit.getDynamicObject("startperiod") == null || cashMgtInit.getDynamicObjectCollection("entrybank").isEmpty()) {
            cashMgtInit = loadInit("cas_cashmgtinit", orgId);
        }
        if (cashMgtInit == null) {
            return BigDecimal.ZERO;
        }
        // Example: a start period beginning on the 1st of a month with a cutoff on the last day of
        // the month before gives zero. A null begin never counts as before.
        if (before(endDate, begin(cashMgtInit, "startperiod"))) {
            return BigDecimal.ZERO;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        // Example: an init of 1000 with journal rows of debit 300 and of credit 50 gives 1000 +
        // 300 - 50 = 1250.
        return entryAmount(cashMgtInit, acctId, curId, "bank_journalbalance")
                .add(amount("cas_bankjournal", "bookdate", filter, acctId, curId, begin(cashMgtInit, "startperiod"), endDate, false));
    }

    /** 账户在截止日的日记账余额（所有使用该账户的组织） */
    public BigDecimal getJournalBalanceByAccount(long acctId, long curId, Date date) {
        BigDecimal balance = BigDecimal.ZERO;
        // Each cashmgtinit holding a row for the account contributes, with its own org. An account
        // held by no init gives zero.
        for (DynamicObject init : BusinessDataServiceHelper.load("cas_cashmgtinit", INIT_FIELDS,
                new QFilter[]{new QFilter("entrybank.bank_accountbank", "=", acctId)})) {
            balance = balance.add(getJournalBalance(init, init.getDynamicObject("org").getLong("id"), acctId, curId, date));
        }
        return balance;
    }

    /** 组织的账户在截止日的对账单余额 */
    public BigDecimal getStatmBalance(long orgId, long acctId, long curId, Date date) {
        // Loaded by org only; whether the init is finished is not checked here.
        DynamicObject recInit = loadInit("cas_rec_init", orgId);
        if (recInit == null) {
            return BigDecimal.ZERO;
        }
        if (before(date, begin(recInit, "initperiod"))) {
            return BigDecimal.ZERO;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        // Example: a statement init of 500 with statement rows of credit 200 and of debit 80 gives
        // 500 + 200 - 80 = 620.
        return entryAmount(recInit, acctId, curId, "bank_statementbalance")
                .add(amount("cas_bankstatement", "bizdate", filter, acctId, curId, begin(recInit, "initperiod"), date, true));
    }

    /** 对账初始化录入的初始余额：journal 日记账、statement 对账单 */
    public Map<String, BigDecimal> getInitBalance(long orgId, long acctId, long curId) {
        // Both keys are always present, and both are zero without a rec_init. Here the journal
        // value is read from rec_init, not from cashmgtinit as in getJournalBalance.
        Map<String, BigDecimal> balance = new HashMap<>(2);
        DynamicObject recInit = loadInit("cas_rec_init", orgId);
        balance.put("journal", recInit == null ? BigDecimal.ZERO : entryAmount(recInit, acctId, curId, "bank_journalbalance"));
        balance.put("statement", recInit == null ? BigDecimal.ZERO : entryAmount(recInit, acctId, curId, "bank_statementbalance"));
        return balance;
    }

    /** 余额模型的余额：按日记账与对账单计算 */
    public BigDecimal queryByBalanceModel(BalanceType type, long orgId, long acctId, long curId, Date startDate, Date endDate) {
        // STATE gives the statement balance; any other type gives the journal balance.
        if (type == BalanceType.STATE) {
            return getStatmBalance(orgId, acctId, curId, endDate);
        }
        DynamicObject cashMgtInit = loadInit("cas_cashmgtinit", orgId);
        return cashMgtInit == null ? BigDecimal.ZERO : getJournalBalance(cashMgtInit, orgId, acctId, curId, endDate);
    }

    private static DynamicObject loadInit(String entity, long orgId) {
        return BusinessDataServiceHelper.loadSingle(entity, INIT_FIELDS, new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /** 截止日早于启用期间：尚无余额 */
    private static boolean before(Date date, Date begin) {
        return begin != null && date.before(begin);
    }

    private static Date begin(DynamicObject init, String periodKey) {
        DynamicObject period = init.getDynamicObject(periodKey);
        return period == null ? null : period.getDate("begindate");
    }

    private static BigDecimal entryAmount(DynamicObject init, long acctId, long curId, String field) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject entry : init.getDynamicObjectCollection("entrybank")) {
            // Several matching rows are summed. No matching row gives zero.
            if (entry.getLong("bank_accountbank") == acctId && entry.getLong("bank_currency") == curId) {
                amount = amount.add(entry.getBigDecimal(field));
            }
        }
        return amount;
    }

    /** 期间内发生额：日记账为借 - 贷，对账单为贷 - 借 */
    private static BigDecimal amount(String entity, String dateField, QFilter filter, long acctId, long curId, Date begin,
                                     Date end, boolean isStatement) {
        // The caller's filter is copied so it stays unchanged. The begin bound is added only when
        // a period exists and is inclusive.
        QFilter f = filter.copy().and("accountbank", "=", acctId).and("currency", "=", curId)
                .and(dateField, "<=", DateUtils.getDataFormat(end, false));
        if (begin != null) {
            f.and(dateField, ">=", begin);
        }
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entity, "debitamount,creditamount", new QFilter[]{f})) {
            BigDecimal diff = row.getBigDecimal("debitamount").subtract(row.getBigDecimal("creditamount"));
            // Statements reverse the sign: a row with debit 80 and credit 0 gives a diff of 80,
            // which is subtracted, so the total moves by -80.
            amount = isStatement ? amount.subtract(diff) : amount.add(diff);
        }
        return amount;
    }
}
