/*
 * Reverses a cash-management period-end close for each selected close record. Before the
 * transaction it writes one application log per record. After the transaction, for each record's
 * organization it deletes the current period's close records and journal balances. It then fetches
 * the previous period from SystemStatusCtrolHelper.moveToPrevPeriod, reopens that period's close
 * record and recalculates its journal balances by subtracting the period's grouped cash and bank
 * journal amounts. Where FinalCheckOutHelper asks for it, it also returns submitted or audited
 * balance adjustment statements to saved status. Deletions always run before the previous-period
 * updates.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AppLogHelper;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.AccountAmount;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.FinalCheckOutAntiCheckValidator;

/**
 * @Description: 期末结账反结账
 *
 */
public class FinalCheckOutAntiCheckOp extends AbstractOperationServicePlugIn {

    /**
     * Used only to record organizations whose previous period could not be found.
     */
    private static final Log logger = LogFactory.getLog(FinalCheckOutAntiCheckOp.class);
    /**
     * Shared helper instance; decides whether balance adjustment statements must be reset after
     * the previous period is reopened.
     */
    private FinalCheckOutHelper finalCheckOutHelper = FinalCheckOutHelper.getInstance();

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Adds checkoutstatus and period to the fields loaded on the operation's entities, so
        // later steps and the validator can read them.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("checkoutstatus");
        e.getFieldKeys().add("period");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The validator is bound to the cas_finalcheckout entity so it checks the close records
        // before any deletion or update runs.
        final FinalCheckOutAntiCheckValidator v = new FinalCheckOutAntiCheckValidator();
        v.setEntityKey("cas_finalcheckout");
        e.addValidator(v);
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Builds one log entry per selected record in input order and writes them as a single
        // batch before the data changes are made.
        final DynamicObject[] dataEntities = e.getDataEntities();
        final ArrayList<AppLogInfo> appLogInfos = new ArrayList<>(dataEntities.length);
        for (final DynamicObject dataEntity : dataEntities) {
            final AppLogInfo appLogInfo = createAppLog(dataEntity.getPkValue());
            appLogInfos.add(appLogInfo);
        }
        LogServiceHelper.addBatchLog(appLogInfos);
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only the presence of the closeCacheKey option variable matters, not its value; it is
        // passed to toCreateBalanceAdjust as the close-period flag.
        boolean isClosePeriod = getOption().containsVariable("closeCacheKey");
        for (int i = 0; i < e.getDataEntities().length; i++) {
            final DynamicObject finalcheckout = e.getDataEntities()[i];
            // 获取当前期间数据
            final DynamicObject org = finalcheckout.getDynamicObject("org");
            // The organization's system status record supplies the current period, the one being
            // reopened away from.
            final long orgId = org.getLong("id");
            final DynamicObject cashMgtInit = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
            final DynamicObject currentPeriod = cashMgtInit.getDynamicObject("currentperiod");
            // 删除当前期间结账记录；删除当前期间日记帐余额；
            deleteCurrentCheckoutRecord(org, currentPeriod);
            // Both deletions target the current period and run before the previous period is
            // looked up, so they happen even when no previous period exists.
            deleteCurrentBalance(org, currentPeriod);

            // 查找上一期间数据
            final DynamicObject prevPeriod = SystemStatusCtrolHelper.moveToPrevPeriod(orgId);
            // Without a previous period there is nothing to reopen or recalculate, so this
            // organization is skipped after its current-period data has been deleted.
            if (null == prevPeriod) {
                logger.info("orgid:{}, 上一期间数据为空", orgId);
                continue;
            }
            // 更新上一期间结账记录；更新上一期间余额；
            updatePreviousCheckoutRecord(org, prevPeriod);
            // The close record is reopened before the balances are recalculated; both use the same
            // organization and previous period.
            updatePreviousBalance(org, prevPeriod);
            // 判断是否需要将余额调节表恢复为暂存状态
            Boolean checkBalance = finalCheckOutHelper.toCreateBalanceAdjust(finalcheckout, isClosePeriod);
            // The cashMgtInit passed on was read before moveToPrevPeriod, so updateBalanceAdjust
            // works from the period it held at that time.
            if (checkBalance){
                updateBalanceAdjust(cashMgtInit);
            }

        }
    }

    /**
     * Builds the success log for one close record. It reloads the record by primary key to get the
     * organization number, organization name and period name for the message.
     */
    private AppLogInfo createAppLog(final Object finalCheckOutId) {
        // 获取结账记录的组织和期间信息
        long orgId = 0L;
        // If the record cannot be loaded, the log is still created with organization id 0 and
        // empty text arguments.
        String orgNumber = "";
        String orgName = "";
        String currentPeriod = "";
        DynamicObject fCheckOutBill = null;
        final DynamicObject[] fCheckOutBills = BusinessDataServiceHelper.load(new Object[] {finalCheckOutId},
                EntityMetadataCache.getDataEntityType("cas_finalcheckout"));
        if (fCheckOutBills != null && fCheckOutBills.length > 0) {
            fCheckOutBill = fCheckOutBills[0];
            orgId = fCheckOutBill.getDynamicObject("org").getLong("id");
        }
        if (fCheckOutBill != null) {
            orgNumber = fCheckOutBill.getDynamicObject("org").getString("number");
            orgName = fCheckOutBill.getDynamicObject("org").getString("name");
            currentPeriod = fCheckOutBill.getDynamicObject("period").getString("name");
        }
        // The three placeholders are filled, in order, with organization number, organization name
        // and period name.
        final MultiLangEnumBridge successBridge = AppLogHelper.buildMultiLangBridge("%1$s%2$s%3$s反结账成功",
            "FinalCheckOutAntiCheckOp_0", "fi-cas-opplugin");
        // Client type and IP are copied into the shared request context only when both option
        // variables are present; this changes the context for the rest of the request, not just
        // this log.
        if (getOption().containsVariable("clientType") && getOption().containsVariable("clientIP")) {
            RequestContext.get().setClient(getOption().getVariableValue("clientType"));
            RequestContext.get().setLoginIP(getOption().getVariableValue("clientIP"));
        }
        final MultiLangEnumBridge opNameBridge = AppLogHelper.buildMultiLangBridge("反结账",
            "FinalCheckOutAntiCheckOp_1", "fi-cas-opplugin");
        return AppLogHelper.createAppLog("cas_finalcheckout", orgId, "anticheckout", opNameBridge,
                successBridge, new Object[] {orgNumber, orgName, currentPeriod});
    }

   

    /**
     * Resets balance adjustment statements of this organization whose business date falls on the
     * end date of the period before the status record's current period.
     */
    private void updateBalanceAdjust(final DynamicObject cashMgtInit) {
        // 获取上一期间信息
        DynamicObject currentPeriod = cashMgtInit.getDynamicObject("currentperiod");
        DynamicObject prevPeriod = PeriodHelper.getPrevPeriod(currentPeriod.getLong("id"));
        // The date filter below uses the same end date twice: DateUtils.getDataFormat with true
        // gives the lower bound and with false the upper bound.
        Date date = prevPeriod.getDate("enddate");
        QFilter filter = new QFilter("org", "=", cashMgtInit.getDynamicObject("org").getPkValue())
            .and("bizdate", "<=", DateUtils.getDataFormat(date, false))
            .and("bizdate", ">=",DateUtils.getDataFormat(date, true))
            .and("billstatus", "in", Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()));
        DynamicObject[] balanceAdjusts = BusinessDataServiceHelper.load("cas_balanceadjust",
                "id,billstatus,auditdate,auditor,billno", new QFilter[] {filter});

        if (balanceAdjusts != null && balanceAdjusts.length > 0) {
            final ArrayList<AppLogInfo> appLogInfos = new ArrayList<>(balanceAdjusts.length);

            for (DynamicObject balanceAdjust : balanceAdjusts) {
                // Returning to saved status also clears the audit date and auditor, so the
                // statement no longer looks audited.
                balanceAdjust.set("billstatus", BillStatusEnum.SAVE.getValue());
                balanceAdjust.set("auditdate", null);
                balanceAdjust.set("auditor", null);

                final MultiLangEnumBridge opDesc = AppLogHelper.buildMultiLangBridge("反结账自动触发，编号%s，撤销成功/反审核成功。", 
                    "FinalCheckOutAntiCheckOp_2", "fi-cas-opplugin");
                final MultiLangEnumBridge opNameBridge = AppLogHelper.buildMultiLangBridge("反结账", 
                    "FinalCheckOutAntiCheckOp_1", "fi-cas-opplugin");

                // Each reset statement gets its own log entry with its bill number, filed under
                // the request context's organization rather than the closing organization.
                final AppLogInfo appLog = AppLogHelper.createAppLog("cas_finalcheckout", RequestContext.get().getOrgId(), 
                    "anticheckout", opNameBridge, opDesc, new Object[] {balanceAdjust.getString("billno")});
                appLogInfos.add(appLog);
            }

            // Statements are saved before their logs are written, so a failed save adds no log
            // entries.
            SaveServiceHelper.save(balanceAdjusts);
            LogServiceHelper.addBatchLog(appLogInfos);
        }
    }

    /**
     * @Description:更新上一期间日记帐余额
     * @param org
     * @param prevPeriod
     */
    private void updatePreviousBalance(final DynamicObject org, final DynamicObject prevPeriod) {
        // 重算上一期间的日记帐余额
        // 获取现金日记账上一期间发生额
        final List<AccountAmount> cashJournalList = getCashJournals(org, prevPeriod);
        // 获取银行日记账上一期间发生额
        final List<AccountAmount> bankJournalList = getBankJournals(org, prevPeriod);
        // These filters match on organization and period only, so type 3 rows are loaded here too.
        final QFilter[] balanceFilters = createFilters(org, prevPeriod);
        // 查询出上一期间余额表记录
        final DynamicObject[] journalBalanceList = BusinessDataServiceHelper.load("cas_journalbalance",
            "id, type, org, openorg, accountcash, accountbank, currency, period, monthstart, monthdebit, "
               + "monthcredit, monthbalance, yearstart, yeardebit, yearcredit, yearbalance, isbalanced",
            balanceFilters);
        for (final DynamicObject journalbalance : journalBalanceList) {
            final String type = journalbalance.getString("type");
            // The isbalanced flag is cleared on every loaded row, including type 3 rows, which are
            // then saved without recalculation.
            journalbalance.set("isbalanced", 0);
            if (type.equals("3")) {
                continue;// type为3的数据跳过
            }
            long currencyId = journalbalance.getDynamicObject("currency").getLong("id");
            // Type 1 rows are matched against cash journal totals via accountcash; type 2 rows
            // against bank journal totals via accountbank. Rows without an account keep their
            // amounts.
            if (type.equals("1")) {
                // 获取期初余额的现金账号id
                final DynamicObject cash = journalbalance.getDynamicObject("accountcash");
                if (cash != null) {
                    long acctId = cash.getLong("id");
                    calculateBalance(cashJournalList, journalbalance, currencyId, acctId);
                }
            } else if (type.equals("2")) {
                // 获取期初余额的银行账号id
                final DynamicObject bank = journalbalance.getDynamicObject("accountbank");
                if (bank != null) {
                    long acctId = journalbalance.getDynamicObject("accountbank").getLong("id");
                    calculateBalance(bankJournalList, journalbalance, currencyId, acctId);
                }
            }
        }
        // 更新余额表
        SaveServiceHelper.save(journalBalanceList);
    }

    /**
     * @Description:删除当前期间的结账记录
     * @param org
     * @param currentPeriod
     */
    private void deleteCurrentCheckoutRecord(final DynamicObject org, final DynamicObject currentPeriod) {
        // 删除当前期间结账记录
        final QFilter[] filters = createFilters(org, currentPeriod);
        // Only ids are loaded because the records are needed just for deletion.
        final DynamicObject[] finalcheckoutList =
            BusinessDataServiceHelper.load("cas_finalcheckout", "id", filters);
        if (finalcheckoutList.length > 0) {
            // The entity type for the delete call is taken from the first loaded record; the
            // length check above keeps an empty result from reaching this point.
            final Object[] pks = Arrays.stream(finalcheckoutList).map(obj -> obj.getLong("id")).toArray();
            DeleteServiceHelper.delete(finalcheckoutList[0].getDataEntityType(), pks);
        }
    }

    /**
     * Organization-and-period filter shared by close records, journal balances and both journal
     * queries.
     */
    private QFilter[] createFilters(final DynamicObject org, final DynamicObject period) {
        final QFilter orgFilter = new QFilter("org", QCP.equals, org.getLong("id"));
        final QFilter periodFilter = new QFilter("period", QCP.equals, period.getLong("id"));
        return new QFilter[] {orgFilter, periodFilter};
    }
    
    /**
     * Same as createFilters, except type 3 balance rows are excluded when filterState reports that
     * both reconciliation state records exist, so those rows survive deletion.
     */
    private QFilter[] createFilters4Balance(final DynamicObject org, final DynamicObject period) {
        final QFilter orgFilter = new QFilter("org", QCP.equals, org.getLong("id"));
        final QFilter periodFilter = new QFilter("period", QCP.equals, period.getLong("id"));
        QFilter[] qFilters= null;
        boolean filterState = filterState(org, period);
        if(filterState){
            QFilter qType = new QFilter("type",QCP.not_equals,"3");//排除type为3的记录
            qFilters = new QFilter[] {orgFilter, periodFilter, qType};
        }
        else{
            qFilters = new QFilter[] {orgFilter, periodFilter};
        }
        return qFilters;
    }

    /**
     * Returns true only when a cas_rec_edc record exists for this organization with the period as
     * recperiod, and a cas_rec_init record exists with it as initperiod and isfinishinit set to 1;
     * any other case gives false.
     */
    private boolean filterState(final DynamicObject org, final DynamicObject period) {
        DynamicObject startState = BusinessDataServiceHelper.loadSingle("cas_rec_edc",createStateStartFilters(org, period));
        if(startState!=null&&!EmptyUtil.isEmpty(startState)){
            DynamicObject initState = BusinessDataServiceHelper.loadSingle("cas_rec_init",createStateInitFilters(org, period));
            if(initState!=null&&!EmptyUtil.isEmpty(initState)){
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Reconciliation-state lookup keyed by recperiod instead of period.
     */
    private QFilter[] createStateStartFilters(final DynamicObject org, final DynamicObject period) {
        final QFilter orgFilter = new QFilter("org", QCP.equals, org.getLong("id"));
        final QFilter periodFilter = new QFilter("recperiod", QCP.equals, period.getLong("id"));
        return new QFilter[] {orgFilter, periodFilter};
    }
    
    private QFilter[] createStateInitFilters(final DynamicObject org, final DynamicObject period) {
        final QFilter orgFilter = new QFilter("org", QCP.equals, org.getLong("id"));
        final QFilter periodFilter = new QFilter("initperiod", QCP.equals, period.getLong("id"));
        // Only initialization records with isfinishinit 1 count.
        final QFilter initFilter = new QFilter("isfinishinit", QCP.equals, "1");
        return new QFilter[] {orgFilter, periodFilter,initFilter};
    }

    /**
     * 
     * @Description:删除当前期间的日记帐余额
     * @param org 
     * @param currentPeriod
     */
    private void deleteCurrentBalance(final DynamicObject org, final DynamicObject currentPeriod) {
        // 删除当前期间日记帐余额，满足条件时保留type为3的数据
        final QFilter[] curPeriodBalanceFilters = createFilters4Balance(org, currentPeriod);
        // If filterState is false, every balance row of the current period is deleted, type 3
        // included.
        final DynamicObject[] journalBalanceList =
            BusinessDataServiceHelper.load("cas_journalbalance", "id", curPeriodBalanceFilters);
        if (journalBalanceList.length > 0) {
            // StringUtils.getPks supplies the primary keys of all loaded rows for the delete call.
            DeleteServiceHelper.delete(journalBalanceList[0].getDataEntityType(), StringUtils.getPks(journalBalanceList));
        }
    }

    /**
     * @Description:更新上一期间结账记录
     * @param org
     * @param prePeriod
     */
    private void updatePreviousCheckoutRecord(final DynamicObject org, final DynamicObject prePeriod) {
        // 更新上一期间的记录
        final QFilter[] preCheckoutRecordFilters = createFilters(org, prePeriod);
        // The period filter matches a single period, but only the first record found is reopened.
        final DynamicObject[] preFinalcheckoutList = BusinessDataServiceHelper.load("cas_finalcheckout",
            "id, checkoutstatus, org, period, checkoutmsg", preCheckoutRecordFilters);
        if (EmptyUtil.isEmpty(preFinalcheckoutList)) {
            return;
        }
        final DynamicObject perCheckoutRecord = preFinalcheckoutList[0];
        // Setting checkoutstatus to 1 and clearing checkoutmsg drops the previous period's close
        // message.
        perCheckoutRecord.set("checkoutstatus", 1);
        perCheckoutRecord.set("checkoutmsg", null);
        SaveServiceHelper.save(new DynamicObject[] {perCheckoutRecord});
    }

    /**
     * @Description:根据条件查询银行日记账上一期间的发生额
     * @param org 组织
     * @param prevPeriod 期间
     * @return List<AccountAmount>
     */
    private List<AccountAmount> getBankJournals(final DynamicObject org, final DynamicObject prevPeriod) {
        // Returns one entry per bank account and currency pair, holding that pair's summed debit
        // and credit for the given period.
        final List<AccountAmount> bankJournalList = new LinkedList<>();
        final QFilter[] bankJournalFilters = createFilters(org, prevPeriod);
        // The dataset name is the class name plus a suffix; try-with-resources closes both the raw
        // and the grouped dataset even if mapping a row fails.
        try (final DataSet bankJournalRawDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".bankjournal",
                "cas_bankjournal", "accountbank,currency,debitamount,creditamount", bankJournalFilters, null);
                final DataSet bankJournalGroupByDataSet = bankJournalRawDataSet.groupBy(new String[] {"accountbank", "currency"}).sum("debitamount")
                    .sum("creditamount").finish()) {
            bankJournalGroupByDataSet.forEach(row -> {
                final AccountAmount acctAmount = new AccountAmount();
                acctAmount.setAccount(row.getLong("accountbank"));
                acctAmount.setCurrency(row.getLong("currency"));
                acctAmount.setCreditAmount(row.getBigDecimal("creditamount"));
                acctAmount.setDebitAmount(row.getBigDecimal("debitamount"));
                bankJournalList.add(acctAmount);
            });
        }
        return bankJournalList;
    }

    /**
     * @Description:根据条件查询现金日记账上一期间的发生额
     * @param org 组织
     * @param prevPeriod 期间
     * @return List<AccountAmount>
     */
    private List<AccountAmount> getCashJournals(final DynamicObject org, final DynamicObject prevPeriod) {
        // Cash journal counterpart of getBankJournals: one entry per cash account and currency
        // pair, with summed debit and credit.
        final List<AccountAmount> cashJournalList = new LinkedList<>();
        final QFilter[] cashJournalFilters = createFilters(org, prevPeriod);
        try (final DataSet cashJournalRawDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".cashjournal",
                "cas_cashjournal", "accountcash,currency,debitamount,creditamount", cashJournalFilters, null);
                final DataSet cashJournalGroupByDataSet = cashJournalRawDataSet.groupBy(new String[] {"accountcash", "currency"}).sum("debitamount")
                    .sum("creditamount").finish()) {
            cashJournalGroupByDataSet.forEach(row -> {
                final AccountAmount acctAmount = new AccountAmount();
                acctAmount.setAccount(row.getLong("accountcash"));
                acctAmount.setCurrency(row.getLong("currency"));
                acctAmount.setCreditAmount(row.getBigDecimal("creditamount"));
                acctAmount.setDebitAmount(row.getBigDecimal("debitamount"));
                cashJournalList.add(acctAmount);
            });
        }
        return cashJournalList;
    }

    /**
     * @Description: 更新日记账余额表的月/年发生额、月/年余额
     * @param cashJournalList 现金/银行日记账按账户、币别分组的发生额
     * @param journalbalance 当前账户的日记账余额
     * @param currencyId 币别id
     * @param acctId 账户id
     */
    private void calculateBalance(final List<AccountAmount> cashJournalList, final DynamicObject journalbalance, final long currencyId, final long acctId) {
        // Because the journal totals are grouped by account and currency, at most one entry
        // matches, and the break stops after applying it. With no match the row is left as it was.
        for (final AccountAmount journal : cashJournalList) {
            final long journalAcctId = journal.getAccount();
            final long journalCurrencyId = journal.getCurrency();
            if (acctId == journalAcctId && currencyId == journalCurrencyId) {
                // 期间发生额
                journalbalance.set("monthdebit", journalbalance.getBigDecimal("monthdebit").subtract(journal.getDebitAmount()));
                journalbalance.set("monthcredit", journalbalance.getBigDecimal("monthcredit").subtract(journal.getCreditAmount()));
                // 期间余额
                journalbalance.set("monthbalance", journalbalance.getBigDecimal("monthstart").subtract(journalbalance.getBigDecimal("monthcredit"))
                        .add(journalbalance.getBigDecimal("monthdebit")));
                // 年发生额
                journalbalance.set("yeardebit", journalbalance.getBigDecimal("yeardebit").subtract(journal.getDebitAmount()));
                // Year totals are reduced by the same journal amounts as the month totals.
                journalbalance.set("yearcredit", journalbalance.getBigDecimal("yearcredit").subtract(journal.getCreditAmount()));
                // 年余额
                journalbalance.set("yearbalance", journalbalance.getBigDecimal("yearstart").subtract(journalbalance.getBigDecimal("yearcredit"))
                        .add(journalbalance.getBigDecimal("yeardebit")));
                break;
            }
        }
    }
}
