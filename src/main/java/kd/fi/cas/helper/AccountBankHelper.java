/*
 * Answers bank-account questions for cash bills from the bd_accountbanks entity. The core is
 * getUserAuthorityOrgs: an organization may use an account when it is the account's open, company
 * or creating organization. canUseAccount and isClosed are built on it, and the batch checks loop
 * over them one account at a time through the cache. isBatchClosed is the exception and settles
 * all ids with one query. Check methods return null when the check passes and a localized message
 * when it fails. They cover the bank-link submit precheck and the guard that stops statement
 * changes dated on or before a submitted or audited balance adjustment.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 银行账户帮助类
 */
public class AccountBankHelper {
    /**
     * Entity loaded by every method here except getBatchCurrencyPks, which takes its entity name
     * as a parameter.
     */
    private static final String ACCOUNT_BANK = "bd_accountbanks";

    public static DynamicObject getAccountBankById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ACCOUNT_BANK);
    }

    /** 按银行账号取银行账户 */
    public static DynamicObject getAccountByNumber(String number) {
        // When CasHelper.isEmpty reports the number empty, null is returned without any query.
        if (CasHelper.isEmpty(number)) {
            return null;
        }
        // Selects only the id property of the matching account.
        return BusinessDataServiceHelper.loadSingle(ACCOUNT_BANK, "id", new QFilter[]{new QFilter("bankaccountnumber", "=", number)});
    }

    public static DynamicObject[] getAccountByNumbers(Collection<String> numbers) {
        return BusinessDataServiceHelper.load(ACCOUNT_BANK, "id,iselecpayment", new QFilter[]{new QFilter("bankaccountnumber", "in", numbers)});
    }

    /** 按收款方银行账号取收款方（组织）可使用的银行账户 */
    public static DynamicObject getAccountByNumber(DynamicObject org, String number, long payeeId, String payeeType) {
        // Only organization payees with a non-zero id are looked up; supplier or customer payees
        // get null.
        if (!"bos_org".equals(payeeType) || payeeId == 0L) {
            return null;
        }
        DynamicObject account = getAccountByNumber(number);
        // For example, account 50 with openorg 100 is returned for payee 100 and gives null for
        // payee 200.
        return account != null && canUseAccount(payeeId, account.getLong("id")) ? account : null;
    }

    /** 可使用账户的组织：开户组织、申请公司、创建组织 */
    public static Set<Long> getUserAuthorityOrgs(long accountId) {
        // An id missing from the cache and the database gives an empty set, so canUseAccount is
        // then false.
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, ACCOUNT_BANK);
        // Keeps role order and holds an organization once even when it fills several of the three
        // roles.
        Set<Long> orgIds = new LinkedHashSet<>();
        if (account != null) {
            for (String prop : new String[]{"openorg", "company", "createorg"}) {
                Long orgId = DynamicObjectHelper.getPk(account, prop);
                if (orgId != null) {
                    orgIds.add(orgId);
                }
            }
        }
        return orgIds;
    }

    public static boolean canUseAccount(Long orgId, Long accountId) {
        // A null orgId is never in the set, so it yields false.
        return getUserAuthorityOrgs(accountId).contains(orgId);
    }

    /** 组织是否为账户的管理组织（开户组织或创建组织） */
    public static boolean isAuthorityAccount(DynamicObject account, DynamicObject org) {
        if (account == null || org == null) {
            return false;
        }
        Object orgId = org.getPkValue();
        // Only the open and creating organizations count here; the company role that
        // getUserAuthorityOrgs accepts is not considered.
        return orgId.equals(DynamicObjectHelper.getPk(account, "openorg")) || orgId.equals(DynamicObjectHelper.getPk(account, "createorg"));
    }

    public static boolean isClosed(Long accountId) {
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, ACCOUNT_BANK);
        // An account that cannot be loaded counts as not closed.
        return account != null && BankAcctStatusEnum.CLOSED.getValue().equals(account.getString("acctstatus"));
    }

    public static Map<Long, Boolean> isBatchClosed(Collection<Long> accountIds) {
        // Every requested id starts as false, so ids absent from the table still appear in the
        // result.
        Map<Long, Boolean> map = new HashMap<>(accountIds.size());
        for (Long id : accountIds) {
            map.put(id, Boolean.FALSE);
        }
        // One query returns only the closed accounts, which are then flipped to true; for ids {1,
        // 2} with only 2 closed, the result is {1=false, 2=true}.
        QFilter filter = new QFilter("id", "in", accountIds).and("acctstatus", "=", BankAcctStatusEnum.CLOSED.getValue());
        for (DynamicObject row : QueryServiceHelper.query(ACCOUNT_BANK, "id", new QFilter[]{filter})) {
            map.put(row.getLong("id"), Boolean.TRUE);
        }
        return map;
    }

    /** 受控校验：组织可使用账户且账户未销户，不满足时返回提示 */
    public static String checkAccount(DynamicObject org, DynamicObject account) {
        Long accountId = account.getLong("id");
        // Both failures give the same message, and the closed check runs first.
        if (isClosed(accountId) || !canUseAccount(org.getLong("id"), accountId)) {
            return ResManager.loadKDString("资金组织（付款人名称&收款人名称）与该账户户名不符，或账户已销户。", "CasErrorCode_3", "fi-cas-business", new Object[0]);
        }
        return null;
    }

    /** 组织id -> 该组织的账户是否都可使用（且未销户） */
    public static Map<Long, Boolean> batchCanUseAccountMap(Map<Long, Set<Long>> orgAccountIds) {
        Map<Long, Boolean> result = new HashMap<>(orgAccountIds.size());
        for (Map.Entry<Long, Set<Long>> entry : orgAccountIds.entrySet()) {
            boolean canUse = true;
            for (Long accountId : entry.getValue()) {
                // The && short-circuits, so once one account fails, the later accounts of that
                // organization are not loaded. An organization with an empty account set maps to
                // true.
                canUse = canUse && !isClosed(accountId) && canUseAccount(entry.getKey(), accountId);
            }
            result.put(entry.getKey(), canUse);
        }
        return result;
    }

    /** 单据 -> 付款组织是否可使用付款账户 */
    public static Map<DynamicObject, Boolean> batchCanUseAccountMap(List<DynamicObject> bills) {
        Map<DynamicObject, Boolean> result = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject account = bill.getDynamicObject("payeracctbank");
            // A bill without an org or a payer account maps to false, and closure is not checked
            // here.
            result.put(bill, org != null && account != null && canUseAccount(org.getLong("id"), account.getLong("id")));
        }
        return result;
    }

    public static String batchCanUseAccount(Map<Long, Set<Long>> orgAccountIds) {
        // The first false returns the message; an empty input map yields null.
        for (Boolean canUse : batchCanUseAccountMap(orgAccountIds).values()) {
            if (!canUse) {
                return ResManager.loadKDString("资金组织（付款人名称&收款人名称）与该账户户名不符，或账户已销户。", "CasErrorCode_3", "fi-cas-business", new Object[0]);
            }
        }
        return null;
    }

    /** 提交银企前校验账户：须开通银企接口且为正常状态 */
    public static String commitBeiValidate(Long accountId) {
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, ACCOUNT_BANK);
        // An unknown account passes this check.
        if (account == null) {
            return null;
        }
        // The bank interface flag is checked before the frozen status, so an account lacking both
        // reports only the missing interface.
        if (!account.getBoolean("issetbankinterface")) {
            return String.format(ResManager.loadKDString("账户%s未开通银企接口，不能提交银企。", "AccountBankHelper_0", "fi-cas-business", new Object[0]),
                    account.getString("bankaccountnumber"));
        }
        if (BankAcctStatusEnum.FREEZE.getValue().equals(account.getString("acctstatus"))) {
            return String.format(ResManager.loadKDString("账户%s已冻结，不能提交银企。", "AccountBankHelper_1", "fi-cas-business", new Object[0]),
                    account.getString("bankaccountnumber"));
        }
        return null;
    }

    /** 账户id -> 账户的币别（银行账户、现金账户） */
    public static Map<Object, List<Long>> getBatchCurrencyPks(String entityName, List<Long> accountIds) {
        Map<Object, List<Long>> map = new HashMap<>(accountIds.size());
        // Returns early so no query is built from an empty id list.
        if (accountIds.isEmpty()) {
            return map;
        }
        for (DynamicObject account : BusinessDataServiceHelper.load(entityName, "id,currency", new QFilter[]{new QFilter("id", "in", accountIds)})) {
            // Keyed by the loaded primary key object, and each value lists that account's currency
            // ids.
            map.put(account.getPkValue(), getCurrencyIds(account));
        }
        return map;
    }

    static List<Long> getCurrencyIds(DynamicObject account) {
        List<Long> ids = new ArrayList<>();
        Object currency = account.get("currency");
        // A multi-select currency field gives one fbasedataid per row, a single base-data value
        // gives its id, and anything else leaves the list empty.
        if (currency instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) currency) {
                Long id = DynamicObjectHelper.getPk(row, "fbasedataid");
                if (id != null) {
                    ids.add(id);
                }
            }
        } else if (currency instanceof DynamicObject) {
            ids.add(((DynamicObject) currency).getLong("id"));
        }
        return ids;
    }

    /**
     * 银行对账单增删改前校验余额调节表：对账单日期不晚于已提交/已审核的余额调节表日期时返回提示
     */
    public static String checkBalanceAdjustOfStatement(Long orgId, Long accountId, Long currencyId, Date bizDate,
                                                       boolean isSave, boolean isModify) {
        // Any missing argument skips the check and allows the change.
        if (orgId == null || accountId == null || currencyId == null || bizDate == null) {
            return null;
        }
        // Matches adjustments of the same org, account and currency, in submitted or audited
        // status, dated on or after the statement date. A statement dated before such an
        // adjustment is blocked.
        QFilter filter = new QFilter("org", "=", orgId).and("bankaccount", "=", accountId).and("currency", "=", currencyId)
                .and("billstatus", "in", new String[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()})
                .and("bizdate", ">=", bizDate);
        if (!QueryServiceHelper.exists("cas_balanceadjust", new QFilter[]{filter})) {
            return null;
        }
        // isSave false is treated as a delete; otherwise isModify chooses the modify message over
        // the add message.
        if (!isSave) {
            return ResManager.loadKDString("已生成该日期之后的余额调节表，不能删除", "AccountBankHelper_2", "fi-cas-business", new Object[0]);
        }
        return isModify ? ResManager.loadKDString("已生成该日期之后的余额调节表，不能修改", "AccountBankHelper_3", "fi-cas-business", new Object[0])
                : ResManager.loadKDString("已生成该日期之后的余额调节表，不能新增", "AccountBankHelper_4", "fi-cas-business", new Object[0]);
    }
}
