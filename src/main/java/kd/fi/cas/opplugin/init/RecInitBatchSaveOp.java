/*
 * Fills each saved reconciliation-initialization record from its organization's cash-management
 * initialization once the batch save has committed, then saves the records again. The
 * after-transaction hook reloads the records and finds each organization's setup record with
 * getCashMgtInit. initLoad then copies the periods, currency, rate table and period type from that
 * setup. If the record has already finished initialization, initLoad only refreshes the account
 * display text on its entry rows. Otherwise it rebuilds the cash and bank entry rows from the
 * organization's open accounts, taking balances from BalanceCountHelper. getRecInit is used only
 * to log a warning when a record already exists for the same organization and current period.
 */
package kd.fi.cas.opplugin.init;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.BalanceCountHelper;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecInitBatchSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(RecInitBatchSaveOp.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Ids go into a Set so a record listed twice is loaded once. The records are reloaded from
        // cas_rec_init, and the changes below are made to these loaded copies, which the single
        // save after the loop writes back.
        Set<Long> casInitIds = Arrays.stream(dataEntities).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] loadRecInits = BusinessDataServiceHelper.load(casInitIds.toArray(), MetadataServiceHelper.getDataEntityType("cas_rec_init"));
        for (int i = 0; i < loadRecInits.length; i++) {
            DynamicObject dataEntity = loadRecInits[i];
            DynamicObject org = dataEntity.getDynamicObject("org");
            // A record with no organization is skipped here but is still passed to the save below
            // unchanged.
            if (EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(org.getLong("id"))) {
                long assignOrgId = org.getLong("id");
                DynamicObject cashMgtInit = getCashMgtInit(assignOrgId);
                // If the organization has no cash-management setup, the record is left untouched.
                if (CasHelper.isNotEmpty(cashMgtInit)) {
                    initLoad(cashMgtInit, dataEntity, true);
                }
            }
        }
        // All records are saved in one call after the loop, and the operation is then marked
        // successful whatever initLoad did to each record.
        SaveServiceHelper.save(loadRecInits);
        this.operationResult.setSuccess(true);
    }


    /**
     * Queries only the ids of setup records for the organization and fully loads the first one. It
     * returns null when none exists, and any rows after the first are ignored.
     */
    private DynamicObject getCashMgtInit(long orgId) {
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId))};
        DynamicObjectCollection cashMgitInitColl = QueryServiceHelper.query("cas_cashmgtinit", "id", filters);


        if (cashMgitInitColl.isEmpty()) {
            return null;
        } else {

            return BusinessDataServiceHelper.loadSingle(Long.valueOf(cashMgitInitColl.get(0).getLong("id")), "cas_cashmgtinit");
        }
    }


    /**
     * In this class, initLoad is only called with isAddNew true. The first block copies setup
     * fields, and the later branch on the record's own isfinishinit decides whether its entry rows
     * are refreshed or rebuilt.
     */
    private void initLoad(DynamicObject cashMgtInit, DynamicObject initDynamicObject, boolean isAddNew) {
        DynamicObject org = initDynamicObject.getDynamicObject("org");
        long orgId = org.getLong("id");
        if (isAddNew) {
            // When the setup is missing or its initialization is not finished, the record's
            // organization is cleared and initLoad returns. The record is then saved without an
            // organization, and its entries are not touched.
            if (EmptyUtil.isEmpty(cashMgtInit) || cashMgtInit.getBoolean("isfinishinit") == false) {
                initDynamicObject.set("org", null);
                return;
            }
            DynamicObject currentperiod = cashMgtInit.getDynamicObject("currentperiod");

            // The start period is stored by id. Both initperiod and currentperiod are set to the
            // setup's current period, and only when that period is present.
            if (cashMgtInit.getDynamicObject("startperiod") != null)
                initDynamicObject.set("startperiod", Long.valueOf(cashMgtInit.getDynamicObject("startperiod").getLong("id")));
            if (currentperiod != null) {
                initDynamicObject.set("initperiod", currentperiod);
                initDynamicObject.set("currentperiod", currentperiod);
            }
            // Standard currency, exchange-rate table and period type are read without null checks,
            // so the setup record must have all three set.
            initDynamicObject.set("standardcurrency", Long.valueOf(cashMgtInit.getDynamicObject("standardcurrency").getLong("id")));
            initDynamicObject.set("exratetable", Long.valueOf(cashMgtInit.getDynamicObject("exratetable").getLong("id")));
            initDynamicObject.set("periodtype", Long.valueOf(cashMgtInit.getDynamicObject("periodtype").getLong("id")));
            DynamicObject recInit = null;
            if (currentperiod != null) {
                recInit = getRecInit(orgId, Long.valueOf(currentperiod.getLong("id")).longValue());
            }
            // An existing record for the same organization and period only produces a log message;
            // the save still goes ahead.
            if (recInit != null) {
                logger.info(String.format(ResManager.loadKDString("组织：%1$s，已存在%2$s期间的对账初始化数据，请修改。", "RecInitEdit_0", "fi-cas-formplugin", new Object[0]), new Object[]{CasHelper.getLocalValue(org, "name"), CasHelper.getLocalValue(currentperiod, "name")}));
            }

        }
        // When the record is already finished, the existing rows are kept and only their display
        // strings are recomputed from the linked accounts.
        Boolean isfinishinit = Boolean.valueOf(initDynamicObject.getBoolean("isfinishinit"));
        if (isfinishinit.booleanValue()) {
            DynamicObjectCollection entrybank = initDynamicObject.getDynamicObjectCollection("entrybank");
            int i, rowCount = entrybank.size();
            for (i = 0; i < rowCount; i++) {
                DynamicObject accountbank = entrybank.get(i).getDynamicObject("bank_accountbank");
                entrybank.get(i).set("bank_bankaccountnumber", getAccountBankDisplay(accountbank));
            }
            DynamicObjectCollection entrycash = initDynamicObject.getDynamicObjectCollection("entrycash");
            int rowCount1 = entrycash.size();
            for (i = 0; i < rowCount1; i++) {
                DynamicObject accountcash = entrycash.get(i).getDynamicObject("cash_accountcash");
                entrycash.get(i).set("cash_accountcashnumber", getAccountCashDisplay(accountcash));
            }
        } else {
            // The unfinished path rebuilds both entry collections. Clearing them first means that
            // any rows added by hand are discarded and replaced by one row per open account and
            // currency.
            DynamicObject initperiod = initDynamicObject.getDynamicObject("initperiod");
            int cashSeq = 1;
            DynamicObjectCollection entryCashCollection = initDynamicObject.getDynamicObjectCollection("entrycash");
            entryCashCollection.clear();

            DynamicObjectCollection entryBankCollection = initDynamicObject.getDynamicObjectCollection("entrybank");
            entryBankCollection.clear();
            // Cash accounts are limited to this organization and to accounts whose closestatus is
            // not "1".
            QFilter[] filters = {new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("closestatus", "!=", "1")};
            Map<Object, DynamicObject> accountCashMap = BusinessDataServiceHelper.loadFromCache("cas_accountcash", filters);
            // Balances come back keyed by BalanceCountHelper.getMapKey for organization, account
            // and currency. If no key matches a row, that row's cash_balance is set to null.
            Map<String, BigDecimal> cashBalance = BalanceCountHelper.getCashBalance(orgId, initperiod);
            for (DynamicObject accountCash : accountCashMap.values()) {
                DynamicObjectCollection currencyList = accountCash.getDynamicObjectCollection("currency");

                for (DynamicObject currency : currencyList) {
                    DynamicObject dynamicObject = entryCashCollection.addNew();
                    dynamicObject.set("cash_accountcash", accountCash);
                    dynamicObject.set("cash_accountcashnumber", getAccountCashDisplay(accountCash));
                    dynamicObject.set("cash_currency", currency.get("fbasedataid"));

                    dynamicObject.set("cash_yeardebit", new BigDecimal(0));
                    dynamicObject.set("cash_yearcredit", new BigDecimal(0));
                    String key = BalanceCountHelper.getMapKey(org, accountCash, currency.getDynamicObject("fbasedataid"));

                    dynamicObject.set("cash_balance", cashBalance.get(key));
                    // The sequence number runs across all cash rows. For example, accounts with
                    // two currencies and one currency produce seq 1, 2 and 3.
                    dynamicObject.set("seq", Integer.valueOf(cashSeq++));

                }
            }

            // Bank accounts are selected by creating organization. Accounts with finorgtype '1'
            // are excluded unless the am application parameter isshowinternalaccount is true for
            // this organization. Closed accounts are always excluded.
            QFilter accountBankFilterByOrg = new QFilter("createorg", "=", Long.valueOf(orgId));
            boolean isShowInnerAccount = ((Boolean) SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("am").getId(), "08", orgId, "isshowinternalaccount")).booleanValue();
            if (!isShowInnerAccount) {
                accountBankFilterByOrg.and(new QFilter("finorgtype", "!=", Character.valueOf('1')));
            }
            Map<Object, DynamicObject> accountBankMap = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", new QFilter[]{accountBankFilterByOrg, new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue())});
            Map<String, BigDecimal> journalBalance = BalanceCountHelper.getJournalBalance(orgId, initperiod);

            int bankSeq = 1;
            for (DynamicObject accountbank : accountBankMap.values()) {
                DynamicObjectCollection currencyList = accountbank.getDynamicObjectCollection("currency");
                for (DynamicObject currency : currencyList) {
                    // Currency rows with no base data are skipped and do not use up a sequence
                    // number.
                    if (CasHelper.isEmpty(currency) || CasHelper.isEmpty(currency.get("fbasedataid")))
                        continue;
                    DynamicObject dynamicObject = entryBankCollection.addNew();
                    dynamicObject.set("bank_accountbank", accountbank.getPkValue());
                    DynamicObject openorg = accountbank.getDynamicObject("openorg");
                    // The opening organization is copied only when the account has one; otherwise
                    // bank_openorg stays unset.
                    if (openorg != null && EmptyUtil.isNoEmpty(openorg))
                        dynamicObject.set("bank_openorg", openorg.getPkValue());
                    dynamicObject.set("bank_bankaccountnumber", getAccountBankDisplay(accountbank));
                    dynamicObject.set("bank_currency", currency.get("fbasedataid"));
                    // Only the journal balance is taken from computed data. All debit, credit,
                    // statement and adjustment amounts start at zero, and bank_equal starts as
                    // "1".
                    dynamicObject.set("bank_journaldebit", new BigDecimal(0));
                    dynamicObject.set("bank_journalcredit", new BigDecimal(0));
                    String key = BalanceCountHelper.getMapKey(org, accountbank, currency.getDynamicObject("fbasedataid"));
                    dynamicObject.set("bank_journalbalance", journalBalance.get(key));
                    dynamicObject.set("bank_journalbalanceadj", new BigDecimal(0));
                    dynamicObject.set("bank_statementdebit", new BigDecimal(0));
                    dynamicObject.set("bank_statementcredit", new BigDecimal(0));
                    dynamicObject.set("bank_statementbalance", new BigDecimal(0));
                    dynamicObject.set("bank_statementbalanceadj", new BigDecimal(0));
                    dynamicObject.set("bank_journalsumbalanceadj", new BigDecimal(0));
                    dynamicObject.set("bank_equal", "1");
                    dynamicObject.set("seq", Integer.valueOf(bankSeq++));
                }
            }
        }
    }

    /**
     * Builds the account number and name joined by a newline, so number "C01" and name "Petty"
     * give "C01\nPetty". A null account gives an empty string. A blank number makes the method
     * reload the account by id through AccountCashHelper before formatting.
     */
    private String getAccountCashDisplay(DynamicObject accountCash) {
        if (accountCash == null) {
            return "";
        }
        if (accountCash.getString("number") == null || accountCash.getString("number").trim().equals("")) {
            accountCash = AccountCashHelper.getAccountCashById(accountCash.getLong("id"));
            return accountCash.getString("number") + "\n" + accountCash.getString("name");
        }
        return accountCash.getString("number") + "\n" + accountCash.getString("name");
    }

    /**
     * Works like the cash version but uses bankaccountnumber. When that field is blank, it reloads
     * the account through AccountBankHelper.
     */
    private static String getAccountBankDisplay(DynamicObject accountBank) {
        if (accountBank == null) {
            return "";
        }
        if (accountBank.getString("bankaccountnumber") == null || accountBank.getString("bankaccountnumber").trim().equals("")) {
            accountBank = AccountBankHelper.getAccountBankById(accountBank.getLong("id"));
            return accountBank.getString("bankaccountnumber") + "\n" + accountBank.getString("name");
        }
        return accountBank.getString("bankaccountnumber") + "\n" + accountBank.getString("name");
    }

    /**
     * Looks up a reconciliation-initialization record by organization and initial period, and
     * loads the first match fully. It returns null when there is none.
     */
    private DynamicObject getRecInit(long orgId, long periodId) {
        QFilter[] filters = {new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("initperiod", "=", Long.valueOf(periodId))};
        DynamicObjectCollection recInitInfo = QueryServiceHelper.query("cas_rec_init", "id", filters);

        if (recInitInfo.size() == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(recInitInfo.get(0).getLong("id")), "cas_rec_init");
    }
}
