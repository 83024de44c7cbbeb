/*
 * Checks cash management initialization records before they are marked as finished, and fills each
 * bank entry row with adjusted balances and a match flag along the way. validateBatch first drops
 * records that lack required setup or are already finished, and validateGL reports general ledger
 * mismatches for the records that remain. For each remaining record, statement totals feed
 * calcJournalBalanceAdj on every row. Journal totals then feed calcStatementBalanceAdj on
 * authority account rows, which compares against the sum the first pass wrote, so the two passes
 * must run in that order. Rows of non-authority accounts whose creating org has finished
 * initialization must hold zero journal figures.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.GLBusinessHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.NumberUtils;
import kd.fi.cas.util.StringUtils;

/**
 * 完成初始化校验器
 *
 */
public class CashMgtInitFinishInitValidator extends AbstractValidator {
    /**
     * Each error is added to its entity and also sets the overall result to failed. Entities
     * rejected by validateBatch get no further checks, but those failing the ledger comparison
     * still go through the row calculations below.
     */
    @Override
    public void validate() {

        // Holds only the records still worth checking, keyed by id; this key set is passed on so
        // that other records in the same batch count as if finished when balances are summed.
        Map<Long, ExtendedDataEntity> idExtendData = this.validateBatch();
        //对比总账
        this.validateGL(idExtendData);

        //业务财务对账
        for (ExtendedDataEntity extendedDataEntity : idExtendData.values()) {
            DynamicObject cashMgtInit = extendedDataEntity.getDataEntity();
            
            Long orgId = cashMgtInit.getDynamicObject("org").getLong("id");
            DynamicObjectCollection entryBankList = cashMgtInit.getDynamicObjectCollection("entrybank");
            // Passing zero for account and currency makes getBusData return totals for every
            // account and currency of the org, so one query serves all rows.
            Map<String, Map<String, BigDecimal>> statementMap = getBankStatement(orgId, 0L, 0L);
            int rowCount = entryBankList.size();
            // Every row is processed here, authority account or not, because this pass writes
            // bank_journalbalanceadj and bank_journalsumbalanceadj, which the next pass reads.
            for (int i = 0; i < rowCount; i++) {
                this.calcJournalBalanceAdj(entryBankList, i, statementMap, cashMgtInit, idExtendData.keySet());
            }

            // Journal totals are applied only after the first pass has finished on all rows.
            Map<String, Map<String, BigDecimal>> journalMap = getBankJournal(orgId, 0L, 0L);
            int journalRowCount = entryBankList.size();
            for (int i = 0; i < journalRowCount; i++) {
                // Only authority account rows get a statement adjustment; for the other rows the
                // first pass has already set bank_equal to "0".
                if (AccountBankHelper.isAuthorityAccount(entryBankList.get(i).getDynamicObject("bank_accountbank"), cashMgtInit.getDynamicObject("org"))) {
                    this.calcStatementBalanceAdj(entryBankList, i, journalMap, cashMgtInit);
                }
            }
            // 判断日记账, 创建组织已结束初始化时日记账余额必须为0
            for (DynamicObject entryBank : entryBankList) {
                // Rounding mode 4 is half up; the rescale does not change whether a value compares
                // equal to zero.
                BigDecimal journalBalance = entryBank.getBigDecimal("bank_journalbalance").setScale(10, 4);
                BigDecimal journaldebit = entryBank.getBigDecimal("bank_journaldebit").setScale(10, 4);
                BigDecimal journalcredit = entryBank.getBigDecimal("bank_journalcredit").setScale(10, 4);
                // The zero rule applies only to accounts the record's org is not an authority for,
                // and only when the account's creating org has a finished initialization record.
                if (!AccountBankHelper.isAuthorityAccount(entryBank.getDynamicObject("bank_accountbank"), cashMgtInit.getDynamicObject("org"))) {
                    List<QFilter> lstFilters = new ArrayList<>();
                    lstFilters.add(new QFilter("org", "=", entryBank.getDynamicObject("bank_accountbank").getDynamicObject("createorg").getLong("id")));
                    lstFilters.add(new QFilter("isfinishinit", "=", "1"));
                    DynamicObject[] cashmgtInitDy = BusinessDataServiceHelper.load("cas_cashmgtinit",
                            "id",
                            lstFilters.toArray(new QFilter[]{}));
                    // Any one of the three figures being non-zero is enough to fail; if the
                    // creating org has no finished record, non-zero values pass.
                    if (cashmgtInitDy != null
                            && cashmgtInitDy.length > 0
                            && (journalBalance.compareTo(BigDecimal.ZERO) != 0
                            || journaldebit.compareTo(BigDecimal.ZERO) != 0
                            || journalcredit.compareTo(BigDecimal.ZERO) != 0)
                    ) {
                        // The message is filled with the account name first, then the currency
                        // name.
                        String msg = StringUtils.formatMessage(ResManager.loadKDString("银行账户“{0}{1}”的创建组织已经结束初始化，日记账本年累计借方、日记账本年累计贷方、日记账初始余额都应设置为0。",
                                "CashMgtInitFinishInitValidator_1", "fi-cas-opplugin", new Object[]{}),
                                entryBank.getDynamicObject("bank_accountbank").getString("name"),
                                entryBank.getDynamicObject("bank_currency").getString("name"));
                        this.addMessage(extendedDataEntity, msg, ErrorLevel.Error);
                        this.getValidateResult().setSuccess(false);
                    }
                }
            }
        }
    }

    /**
     * 计算日记账余额调整值
     *
     * @param entryBankList
     * @param entryIndex
     * @param statementMap  bankacctid-currencyid:
     *                      debitamount;
     *                      creditamount
     */
    private void calcJournalBalanceAdj(DynamicObjectCollection entryBankList, int entryIndex, Map<String, Map<String, BigDecimal>> statementMap, DynamicObject cashMgtInit, Set<Long> chechedIds) {
        // Looks up the statement totals by the row's "accountId-currencyId" key and writes the
        // journal adjustment into the row before getUseOrgJournalAmount is called, because that
        // method reads the row's bank_journalbalanceadj.
        Long rowAcctbankId = entryBankList.get(entryIndex).getDynamicObject("bank_accountbank").getLong("id");
        Long rowCurrencyId = entryBankList.get(entryIndex).getDynamicObject("bank_currency").getLong("id");
        BigDecimal journalBalance = entryBankList.get(entryIndex).getBigDecimal("bank_journalbalance");
        BigDecimal debitAmount = new BigDecimal(0);
        BigDecimal creditAmount = new BigDecimal(0);
        //根据不同的组织、银行账号、币别 从对账单中去数据
        if (statementMap.get(rowAcctbankId + "-" + rowCurrencyId) != null) {
            debitAmount = statementMap.get(rowAcctbankId + "-" + rowCurrencyId).get("debitamount");
            creditAmount = statementMap.get(rowAcctbankId + "-" + rowCurrencyId).get("creditamount");
        }
        // Example: a journal balance of 1000 with statement debit 200 and credit 50 gives 1000 +
        // 50 - 200 = 850. With no statement entry for the key, both amounts stay zero and the
        // adjustment equals the journal balance.
        BigDecimal journalBalanceAdj = journalBalance.add(creditAmount).subtract(debitAmount);
        entryBankList.get(entryIndex).set("bank_journalbalanceadj", journalBalanceAdj);
        //日记账余额合计=本期管理组织范围内的所有同银行账号的日记账余额之和 +日记账初始余额之和
        BigDecimal sumBalanceAdj = this.getUseOrgJournalAmount(entryIndex, entryBankList, cashMgtInit, chechedIds);

        // The row still holds whatever statement adjustment it had before this pass, so for
        // authority accounts the flag set here is replaced in the second pass once
        // calcStatementBalanceAdj recomputes it.
        BigDecimal statementBalanceAdj = entryBankList.get(entryIndex).getBigDecimal("bank_statementbalanceadj");
        // Rows of non-authority accounts get a zero sum and are always flagged as not matching.
        if (AccountBankHelper.isAuthorityAccount(entryBankList.get(entryIndex).getDynamicObject("bank_accountbank"), cashMgtInit.getDynamicObject("org"))) {
            entryBankList.get(entryIndex).set("bank_journalsumbalanceadj", sumBalanceAdj);
            entryBankList.get(entryIndex).set("bank_equal", NumberUtils.equals(sumBalanceAdj, statementBalanceAdj) ? "1" : "0");
        } else {
            entryBankList.get(entryIndex).set("bank_journalsumbalanceadj", BigDecimal.ZERO);
            entryBankList.get(entryIndex).set("bank_equal", "0");
        }
    }

    /**
     * 计算日记账余额合计
     *
     * @param entryIndex
     * @param entryBankList
     * @param dataEntity
     * @return
     */
    private BigDecimal getUseOrgJournalAmount(int entryIndex, DynamicObjectCollection entryBankList, DynamicObject dataEntity, Set<Long> chechedIds) {
        // Sums one account and currency's journal balance across all initialization records that
        // share the account. The current org contributes its in-memory row, so unsaved edits
        // count. Other orgs contribute only if their record is finished or is in the batch being
        // checked.
        BigDecimal totalAmount = new BigDecimal(0);
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject createOegStartPeriod = dataEntity.getDynamicObject("startperiod");
        long accountbankId = entryBankList.get(entryIndex).getDynamicObject("bank_accountbank").getLong("id");
        long currencyId = entryBankList.get(entryIndex).getDynamicObject("bank_currency").getLong("id");
        // Selects every initialization record that has an entry for the account, whatever its
        // currency; currency is matched per entry below.
        DynamicObject[] cashmgtInitDy = BusinessDataServiceHelper.load("cas_cashmgtinit",
                "id,org,startperiod,currentperiod,isfinishinit,entrybank.bank_accountbank,entrybank.bank_currency,entrybank.bank_journalbalance,bank_journalbalanceadj",
                new QFilter[]{new QFilter("entrybank.bank_accountbank", "=", accountbankId)});
        // Tracks whether the current org's record was found among the stored ones; if it was not,
        // the current row is added once after the loop.
        boolean isSave = false;
        for (DynamicObject dyObj : cashmgtInitDy) {
            // For the current org the stored entries are ignored and the row being validated is
            // used, taking its adjustment when set, else its raw journal balance.
            if (dyObj.getDynamicObject("org").getLong("id") == org.getLong("id")) {
                isSave = true;
                BigDecimal jornalBalance = EmptyUtil.isEmpty(entryBankList.get(entryIndex).getBigDecimal("bank_journalbalanceadj")) ?
                        entryBankList.get(entryIndex).getBigDecimal("bank_journalbalance") :
                        entryBankList.get(entryIndex).getBigDecimal("bank_journalbalanceadj");
                totalAmount = totalAmount.add(jornalBalance);
            } else if (dyObj.getBoolean("isfinishinit") || chechedIds.contains(dyObj.getLong("id"))) {
                // Within another org's record, only entries with both the same account and the
                // same currency count.
                DynamicObjectCollection bankCollection = dyObj.getDynamicObjectCollection("entrybank");
                for (DynamicObject bankEntry : bankCollection) {
                    long entryAccountBankId = bankEntry.getDynamicObject("bank_accountbank").getLong("id");
                    long entryCurrencyId = bankEntry.getDynamicObject("bank_currency").getLong("id");
                    if (entryAccountBankId == accountbankId && entryCurrencyId == currencyId) {
                        DynamicObject useorgStartPeriod = dyObj.getDynamicObject("startperiod");
                        Date useOrgBeginDate = useorgStartPeriod.getDate("begindate");
                        Date createOrgBeginDate = createOegStartPeriod.getDate("begindate");
                        // When the other org started earlier than the current org, its stored row
                        // is not used. Instead, its journal balance is computed up to the day
                        // before the current org's start period; a period that begins on the first
                        // of a month gives an end date on the last day of the previous month.
                        if (useOrgBeginDate.compareTo(createOrgBeginDate) < 0) {
                            //  取当前组织和银行账户币别对应的创建组织下的当前会计期间开始日期前一天的日记账余额
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(createOrgBeginDate);
                            calendar.add(Calendar.DATE, -1);
                            Date endDate = calendar.getTime();
                            BalanceCountService balanceCountService = new BalanceCountService();
                            // The balance is requested for the other org's own record and org, not
                            // the current one.
                            BigDecimal accountBalance = balanceCountService.getJournalBalance(dyObj, dyObj.getDynamicObject("org").getLong("id"),
                                    entryAccountBankId, entryCurrencyId, endDate);
                            totalAmount = totalAmount.add(accountBalance);
                        } else {
                            // Otherwise the other org's stored adjustment is used, falling back to
                            // its raw journal balance when empty. Example: a current row
                            // adjustment of 850 plus another finished org's adjustment of 300
                            // gives 1150.
                            BigDecimal entryJournalBalance = EmptyUtil.isEmpty(bankEntry.getBigDecimal("bank_journalbalanceadj")) ?
                                    bankEntry.getBigDecimal("bank_journalbalance") :
                                    bankEntry.getBigDecimal("bank_journalbalanceadj");
                            totalAmount = totalAmount.add(entryJournalBalance);
                        }

                    }
                }
            }
        }
        // 当前组织的初始化数据尚未写进数据库时, 直接取当前行的余额
        if (!isSave) {
            // Uses the same fallback as for the current org above, so a record not yet stored
            // still contributes exactly its own row.
            BigDecimal jornalBalance = EmptyUtil.isEmpty(entryBankList.get(entryIndex).getBigDecimal("bank_journalbalanceadj")) ?
                    entryBankList.get(entryIndex).getBigDecimal("bank_journalbalance") :
                    entryBankList.get(entryIndex).getBigDecimal("bank_journalbalanceadj");
            totalAmount = totalAmount.add(jornalBalance);
        }

        return totalAmount;
    }

    /**
     * 计算对账单余额调整值
     *
     * @param entryBankList
     * @param entryIndex
     * @param journalMap    bankacctid-currencyid:
     *                      debitamount;
     *                      creditamount
     */
    private void calcStatementBalanceAdj(DynamicObjectCollection entryBankList, int entryIndex, Map<String, Map<String, BigDecimal>> journalMap, DynamicObject cashMgtInit) {
        // Mirrors calcJournalBalanceAdj from the bank side: the statement balance is moved by the
        // journal totals for the same account and currency key, using zero amounts when the
        // journal has none.
        Long rowAcctbankId = entryBankList.get(entryIndex).getDynamicObject("bank_accountbank").getLong("id");
        Long rowCurrencyId = entryBankList.get(entryIndex).getDynamicObject("bank_currency").getLong("id");
        BigDecimal statementBalance = entryBankList.get(entryIndex).getBigDecimal("bank_statementbalance");
        BigDecimal debitAmount = new BigDecimal(0);
        BigDecimal creditAmount = new BigDecimal(0);
        //根据不同的组织、银行账号、币别 从日记账中去数据
        if (journalMap.get(rowAcctbankId + "-" + rowCurrencyId) != null) {
            debitAmount = journalMap.get(rowAcctbankId + "-" + rowCurrencyId).get("debitamount");
            creditAmount = journalMap.get(rowAcctbankId + "-" + rowCurrencyId).get("creditamount");
        }
        // Example: a statement balance of 900 with journal debit 100 and credit 150 gives 900 +
        // 100 - 150 = 850; against a journal sum of 850, the row is flagged "1" when
        // NumberUtils.equals finds the two equal.
        BigDecimal statementBalanceAdj = statementBalance.add(debitAmount).subtract(creditAmount);
        entryBankList.get(entryIndex).set("bank_statementbalanceadj", statementBalanceAdj);
        // Reads the sum written by calcJournalBalanceAdj, so this must run after that pass has
        // covered the row.
        BigDecimal journalBalanceAdj = entryBankList.get(entryIndex).getBigDecimal("bank_journalsumbalanceadj");
        // validate reaches this only for authority accounts, so this check repeats the caller's.
        if (AccountBankHelper.isAuthorityAccount(entryBankList.get(entryIndex).getDynamicObject("bank_accountbank"), cashMgtInit.getDynamicObject("org"))) {
            entryBankList.get(entryIndex).set("bank_statementbalanceadj", statementBalanceAdj);
            entryBankList.get(entryIndex).set("bank_equal", NumberUtils.equals(journalBalanceAdj, statementBalanceAdj) ? "1" : "0");
        } else {
            entryBankList.get(entryIndex).set("bank_statementbalanceadj", BigDecimal.ZERO);
            entryBankList.get(entryIndex).set("bank_equal", "0");
        }
    }


    /**
     * 银行日记账
     *
     * @param orgId
     * @param bankacctId
     * @param currencyId
     * @return
     */
    private Map<String, Map<String, BigDecimal>> getBankJournal(long orgId, long bankacctId, long currencyId) {
        return getBusData(orgId, bankacctId, currencyId, "cas_bankjournal");
    }

    /**
     * 银行对账单
     *
     * @param orgId
     * @param bankacctId
     * @param currencyId
     * @return
     */
    private Map<String, Map<String, BigDecimal>> getBankStatement(long orgId, long bankacctId, long currencyId) {
        return getBusData(orgId, bankacctId, currencyId, "cas_bankstatement");
    }

    /**
     * @param orgId
     * @param bankacctId 0 return all bankacctId and currencyId
     * @param currencyId
     * @param dataType
     * @return Map<String, Map<String, BigDecimal>> Map<bankcctid-currencyid, Map<key, value>> key=debitamount|creditamount
     */
    private Map<String, Map<String, BigDecimal>> getBusData(long orgId, long bankacctId, long currencyId, String dataType) {
        // Only rows with period 0 are read. The account and currency filters are applied only when
        // bankacctId is non-zero; both callers pass zero, so all accounts and currencies of the
        // org are returned.
        QFilter orgFilter = new QFilter("org", QFilter.equals, orgId);
        QFilter periodFilter = new QFilter("period", QFilter.equals, 0);
        QFilter accountFilter = new QFilter("accountbank", QFilter.equals, bankacctId);
        QFilter currencyFilter = new QFilter("currency", QFilter.equals, currencyId);
        QFilter[] filters = null;
        if (bankacctId != 0) {
            filters = new QFilter[]{orgFilter, periodFilter, accountFilter, currencyFilter};
        } else {
            filters = new QFilter[]{orgFilter, periodFilter};
        }
        Map<String, Map<String, BigDecimal>> mapStatement = new HashMap<>();
        // The query key combines this class name with the entity name, so the two callers use
        // different keys; both data sets are closed by try-with-resources.
        try (DataSet rawDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "." + dataType, dataType,
                "accountbank as faccountbankid,currency as fcurrencyid,debitamount,creditamount",
                filters, null)) {
            
            // 根据资金账户和币别分组
            try(DataSet bankStatementGroupByDataSet = rawDataSet.groupBy(new String[]{
                    "faccountbankid", "fcurrencyid"
            }).sum("debitamount").sum("creditamount").finish()) {
                // Each grouped row yields one map entry, and its "accountId-currencyId" key must
                // match the key built in calcJournalBalanceAdj and calcStatementBalanceAdj; for
                // example, account 5 in currency 1 gives "5-1".
                bankStatementGroupByDataSet.forEach(row -> {
                    Long rowAcctbankId = row.getLong("faccountbankid");
                    Long rowCurrencyId = row.getLong("fcurrencyid");
                    BigDecimal debitamount = row.getBigDecimal("debitamount");
                    BigDecimal creditamount = row.getBigDecimal("creditamount");
                    Map<String, BigDecimal> rowData = new HashMap<>();
                    rowData.put("debitamount", debitamount);
                    rowData.put("creditamount", creditamount);
                    mapStatement.put(rowAcctbankId + "-" + rowCurrencyId, rowData);
                });
            }
        }
        return mapStatement;
    }

    /**
     * 状态校验
     */
    private Map<Long, ExtendedDataEntity> validateBatch() {
        // Checks status against stored data rather than the submitted entity, and removes rejected
        // records from the returned map so that later checks skip them.
        Map<Long, ExtendedDataEntity> idExtendData = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Long id = data.getLong("id");
            // If two entities share an id, the later one replaces the earlier in the map.
            idExtendData.put(id, dataEntity);
        }
        Set<Long> removeId = new HashSet<>(dataEntities.length);
        Set<Long> isFinishIds = new HashSet<>(dataEntities.length);
        QFilter qfilter = new QFilter("id", "in", idExtendData.keySet());
        // Records not yet stored are not loaded, so they pass these checks and stay in the map.
        DynamicObject[] infoArr = BusinessDataServiceHelper.load("cas_cashmgtinit",
                "id,org,standardcurrency,periodtype,startperiod,exratetable, isfinishinit",
                new QFilter[]{qfilter});
        for (DynamicObject info : infoArr) {
            Long id = info.getLong("id");
            // A record missing any of the four setup references is reported as needing initial
            // setup; only records with all four set are checked for being finished.
            if (info == null
                    || info.getDynamicObject("standardcurrency") == null
                    || info.getDynamicObject("periodtype") == null
                    || info.getDynamicObject("startperiod") == null
                    || info.getDynamicObject("exratetable") == null) {
                removeId.add(id);
            } else if (info.getBoolean("isfinishinit")) {
                isFinishIds.add(id);
            }
        }

        // Each id here came from the load by the map's keys, so remove returns the entity whose
        // org name goes into the message.
        for (Long id : removeId) {
            ExtendedDataEntity extendedDataEntity = idExtendData.remove(id);
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            String orgName = org.getString("name");
            String message = String.format(ResManager.loadKDString("组织“%1$s”请先进行初始设置，之后再进行初始化操作。",
                    "CashMgtInitFinishInitValidator_3", "fi-cas-opplugin", new Object[]{}),
                    orgName);
            this.addErrorMessage(extendedDataEntity, message);
            this.getValidateResult().setSuccess(false);

        }

        // Records that are already finished get a separate message.
        for (Long id : isFinishIds) {
            ExtendedDataEntity extendedDataEntity = idExtendData.remove(id);
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            String orgName = org.getString("name");
            String message = String.format(ResManager.loadKDString("组织“%1$s”已结束初始化。",
                    "CashMgtInitFinishInitValidator_4", "fi-cas-opplugin", new Object[]{}),
                    orgName);
            this.addErrorMessage(extendedDataEntity, message);
            this.getValidateResult().setSuccess(false);

        }
        // Contains only records that passed both checks, plus records not yet stored.
        return idExtendData;

    }

    /**
     * Compares with the general ledger only for orgs the helper says need it, using the record's
     * start period; records failing here are reported but stay in the map.
     */
    private void validateGL(Map<Long, ExtendedDataEntity> idExtendData) {
        for (ExtendedDataEntity dataEntity : idExtendData.values()) {

            DynamicObject cashMgtInit = dataEntity.getDataEntity();
            Long orgId = cashMgtInit.getDynamicObject("org").getLong("id");
            Long periodId = cashMgtInit.getDynamicObject("startperiod").getLong("id");
            if (GLBusinessHelper.needCheckWithGL(orgId)) {
                //对比总账
                List<String> message = GLBusinessHelper.getCheckWithGL(orgId, periodId, Boolean.TRUE);
                // Only the first message returned is shown.
                if (message.size() > 0) {
                    this.addErrorMessage(dataEntity, message.get(0));
                    this.getValidateResult().setSuccess(false);
                }
            }
        }
    }

}
