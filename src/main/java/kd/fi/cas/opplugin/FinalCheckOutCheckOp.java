package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.BalanceCalculateService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.AppLogHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.AccountAmount;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.ViewUtils;
import kd.fi.cas.validator.CheckOutAdjustValidator;
import kd.fi.cas.validator.CheckOutValidator;
import kd.fi.cas.validator.FinalCheckOutCheckValidator;
import kd.fi.cas.validator.closeperiod.ClosePeriodCheckItemValidator;

public class FinalCheckOutCheckOp extends AbstractOperationServicePlugIn {

    /**
     * One instance per plugin object, passed to FinalCheckOutCheckValidator and read again in
     * createBalanceAdjust. Any adjust list the validator builds on it is therefore the list saved
     * at the end, and giving either place its own instance would separate the two.
     */
    private BalanceCalculateService balanceCalculateService = new BalanceCalculateService();
    private static final Log logger = LogFactory.getLog(FinalCheckOutCheckOp.class);

    /**
     * These keys are added so later steps can read the values from the data entities. createAppLog
     * reads org.number, org.name and period.name, and endOperationTransaction reads org and
     * period.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("auditor");
        fields.add("auditdate");
        fields.add("checkoutmsg");
        fields.add("checkoutstatus");
        fields.add("createtime");
        fields.add("creator");
        fields.add("modifier");
        fields.add("modifytime");
        fields.add("billno");
        fields.add("org");
        fields.add("org.number");
        fields.add("org.name");
        fields.add("period");
        fields.add("period.name");
        fields.add("period.begindate");
        fields.add("period.enddate");
        fields.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validators are added in this order before the base call, and FinalCheckOutCheckValidator
        // receives the shared service so its work and createBalanceAdjust use the same object.
        e.addValidator(new CheckOutValidator());
        e.addValidator(new CheckOutAdjustValidator());
        e.addValidator(new FinalCheckOutCheckValidator(balanceCalculateService));
        e.addValidator(new ClosePeriodCheckItemValidator());
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 记录应用日志到库
        DynamicObject[] dataEntities = e.getDataEntities();
        ArrayList<AppLogInfo> appLogInfos = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            AppLogInfo appLog = createAppLog(dataEntity);
            appLogInfos.add(appLog);
        }
        // All entries are written in one batch call rather than one call per bill.
        LogServiceHelper.addBatchLog(appLogInfos);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Holds the ids reported back as successful. An id is added only after every balance step
        // for that bill has returned, so a bill whose steps throw is not listed.
        List<Object> listCheckPks = new ArrayList<>(10);

        int size = e.getDataEntities().length;
        // With no data entities, an empty success list is reported and nothing is loaded or saved.
        if (size <= 0) {
            getOperationResult().setSuccessPkIds(listCheckPks);
            return;
        }
        Long[] ids = new Long[size];
        for (int i = 0; i < size; i++) {
            ids[i] = e.getDataEntities()[i].getLong("id");
        }
        // Full bills are reloaded by id using the type of the first entity, so every entity in the
        // call is treated as that type. The reloaded copies, not the event's objects, are the ones
        // updated and saved.
        DynamicObject[] finalCheckOutList = BusinessDataServiceHelper.load(ids, e.getDataEntities()[0].getDynamicObjectType());

        for (DynamicObject finalcheckout : finalCheckOutList) {
            //更新当前期间的期末结账单;
            finalcheckout.set("checkoutstatus", 3);
            finalcheckout.set("checkoutmsg", ResManager.loadKDString("结账成功。", "FinalCheckOutCheckOp_0", "fi-cas-opplugin", new Object[0]));
        }
        // All current bills are saved in one batch before the per-bill loop starts its next-period
        // work.
        SaveServiceHelper.save(finalCheckOutList);
        //创建下一期的要结账的结账单
        List<DynamicObject> nextCheckOutRecordList = new ArrayList<>(size);

        for (DynamicObject finalcheckout : finalCheckOutList) {

            DynamicObject org = finalcheckout.getDynamicObject("org");
            long orgId = org.getLong("id");

            // The returned period supplies the id used in every map key and the periodnumber that
            // decides whether year totals restart. Each bill's next-period records are tied to it.
            DynamicObject nextPeriod = SystemStatusCtrolHelper.moveToNextPeriod(orgId);

            // Next-period checkout bills are only collected here and saved together after the
            // loop.
            nextCheckOutRecordList.add(genNextCheckoutRecord(org, nextPeriod));

            DynamicObject currentPeriod = finalcheckout.getDynamicObject("period");
            long currentPeriodId = currentPeriod.getLong("id");
            //当前期间余额表的查询条件
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter periodFilter = new QFilter("period", "=", currentPeriodId);

            //现金日记账
            List<AccountAmount> cashJournals = getCurrentCashJournals(org, currentPeriod);
            //银行日记账
            List<AccountAmount> bankJournals = getCurrentBankJournals(org, currentPeriod);

            // The journals are grouped before the balance rows are loaded. updateCurrentBalance
            // removes each journal group it matches to a row, so afterwards both lists hold only
            // groups for accounts with no current balance row. insertBalanceWithNewAccounts relies
            // on that.
            QFilter[] filters = new QFilter[]{orgFilter, periodFilter};
            // Only this organization's rows for the closing period are loaded, with the month and
            // year amounts that updateCurrentBalance recomputes and that
            // insertNextBalanceWithExistedAccounts carries forward.
            DynamicObject[] currentBalanceRecords = BusinessDataServiceHelper.load("cas_journalbalance",
                    "id, type, org, openorg, accountcash, accountbank, currency, period, monthstart,"
                            + " monthdebit, monthcredit, monthbalance, yearstart, yeardebit, yearcredit, "
                            + "yearbalance, isbalanced", filters);
            //更新当前期间余额表
            updateCurrentBalance(cashJournals, bankJournals, currentBalanceRecords);

            //获取期初重置数据
            Map<String, DynamicObject> resetData = getResetBalance(nextPeriod, finalcheckout);
            //获取银行余额调节表的期初数据
            Map<String, DynamicObject> initData = getRecInit(nextPeriod, finalcheckout);

            // Reset entries are keyed with prefix 1 or 2 (cash or bank) and rec-init entries with
            // prefix 3, so the two sources do not overwrite each other on those prefixes. Lookups
            // go to this merged copy while removals go to resetData alone, which is why a separate
            // map is built.
            Map<String, DynamicObject> reSetInitData = new HashMap<>();
            reSetInitData.putAll(resetData);
            reSetInitData.putAll(initData);

            //对已有账进行处理
            insertNextBalanceWithExistedAccounts(nextPeriod, currentBalanceRecords, reSetInitData, resetData);

            //对新增账户进行处理
            insertBalanceWithNewAccounts(finalcheckout, nextPeriod, cashJournals, bankJournals, resetData, reSetInitData);

            //期初重置中尚未处理的账户，生成下一期间的余额表记录
            addBalanceInitData(resetData, org, nextPeriod);

            //存放成功的单据
            listCheckPks.add(finalcheckout.getLong("id"));
        }
        // Saved after every bill has run its balance steps; each new bill points at the period
        // returned by moveToNextPeriod for its organization.
        SaveServiceHelper.save(nextCheckOutRecordList.toArray(new DynamicObject[0]));

        // Logs the number of bills in the event, not the number that reached the success list.
        logger.info("--->> FinalCheckOutCheckOp.endOperationTransaction(),listCheck.size()={}", size);

        //生成余额调节表
        createBalanceAdjust();

        // 回写成功的单据ID；
        getOperationResult().setSuccessPkIds(listCheckPks);
    }

    /**
     * Builds one checkout log for a bill, filling the three placeholders of the message with the
     * organization number, the organization name and the period name, in that order.
     */
    private AppLogInfo createAppLog(DynamicObject fCheckOutBill) {
        long orgId = fCheckOutBill.getDynamicObject("org").getLong("id");
        String orgNumber = fCheckOutBill.getDynamicObject("org").getString("number");
        String orgName = fCheckOutBill.getDynamicObject("org").getString("name");
        String currentPeriod = fCheckOutBill.getDynamicObject("period").getString("name");
        MultiLangEnumBridge msgBridge =
                AppLogHelper.buildMultiLangBridge("%1$s%2$s%3$s结账成功", "FinalCheckOutCheckOp_8", "fi-cas-opplugin");
        // The client type and IP are copied into the request context only when the operation
        // option carries both; with either one missing, the context keeps its current values.
        if (operateOption.containsVariable("clientType") && operateOption.containsVariable("clientIP")) {
            RequestContext.get().setClient(operateOption.getVariableValue("clientType"));
            RequestContext.get().setLoginIP(operateOption.getVariableValue("clientIP"));
        }
        MultiLangEnumBridge opNameBridge = AppLogHelper.buildMultiLangBridge("结账", "FinalCheckOutCheckOp_9",
                "fi-cas-opplugin");
        // The log is filed under the cas_finalcheckout entity and the bill's own organization id
        // with the operation key checkout.
        return AppLogHelper.createAppLog("cas_finalcheckout", orgId, "checkout",
                opNameBridge, msgBridge, new Object[]{orgNumber, orgName, currentPeriod});
    }

    /**
     * Receives only reset entries that neither existing nor new accounts used, because both of
     * those steps remove their keys from resetData. Each entry becomes a next-period row: type
     * cash goes through createCash and every other type through createBank. An empty map returns
     * without a save.
     */
    private void addBalanceInitData(Map<String, DynamicObject> resetData, DynamicObject org, DynamicObject nextPeriod) {
        if (resetData.size() == 0) {
            return;
        }
        List<DynamicObject> saveBalances = new ArrayList<>();

        for (DynamicObject reset : resetData.values()) {
            String type = reset.getString("type");
            if ("cash".equals(type)) {
                saveBalances.add(createCash(reset, org, nextPeriod));
            } else {
                saveBalances.add(createBank(reset, org, nextPeriod));
            }
        }
        SaveServiceHelper.save(saveBalances.toArray(new DynamicObject[0]));
    }

    /**
     * Creates the next period's checkout bill at status 1, with the current user and time as
     * creator and create time. No bill number is set here.
     */
    private DynamicObject genNextCheckoutRecord(DynamicObject org, DynamicObject nextPeriod) {
        DynamicObject nextFinalcheckout = BusinessDataServiceHelper.newDynamicObject("cas_finalcheckout");
        DynamicObjectHelper.setValue(nextFinalcheckout, "checkoutstatus", 1);
        DynamicObjectHelper.setValue(nextFinalcheckout, "creator", CasHelper.getCurrentUser());
        DynamicObjectHelper.setValue(nextFinalcheckout, "createtime", new Date());
        DynamicObjectHelper.setValue(nextFinalcheckout, "org", org);
        DynamicObjectHelper.setValue(nextFinalcheckout, "period", nextPeriod);
        return nextFinalcheckout;
    }

    private void createBalanceAdjust() {
        // The existdjut option is read as comma-separated numeric ids. For example, "101,102"
        // deletes those two cas_balanceadjust rows. A part that is not a number makes
        // Long.parseLong throw NumberFormatException. A missing or empty option skips the delete.
        String existdjuts = getOption().getVariableValue("existdjut");
        if (!StringUtils.isEmpty(existdjuts)) {
            // 删除已存在的余额调节表
            int count = DeleteServiceHelper.delete("cas_balanceadjust", new QFilter[] {new QFilter("id", "in",
                    Arrays.asList(existdjuts.split(",")).stream().mapToLong(Long::parseLong).toArray())});
            logger.info("--->> FinalCheckOutCheckOp.createBalanceAdjust(),existdjut={},delete count={}",
                    existdjuts, count);
        }
        // 生成余额调节表
        List<DynamicObject> adjustDtList = balanceCalculateService.getAdjustList();
        // The list comes from the shared service, so it holds whatever was put on that instance
        // during this operation.
        logger.info("--->> FinalCheckOutCheckOp.createBalanceAdjust(),adjustDtList.size()={}", adjustDtList.size());
        // With no adjust bills, nothing is saved and no adjust logs are written.
        if (adjustDtList.size() == 0) {
            return;
        }
        // Each bill passes through setDiffAndBankCg before the single save, so the saved values
        // include whatever that helper sets.
        adjustDtList.forEach(dy -> BalanceAdjustHelper.setDiffAndBankCg(dy));
        SaveServiceHelper.save(adjustDtList.toArray(new DynamicObject[0]));
        // 记录应用日志到库
        ArrayList<AppLogInfo> appLogInfos = new ArrayList<>();
        // All currencies are loaded in one cached call keyed by id, so each log below finds its
        // currency name without a query per bill.
        List<Object> currencyIds = adjustDtList.stream().map(e -> e.get("currency_id")).collect(Collectors.toList());
        Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency",
                new QFilter("id", "in", currencyIds).toArray());
        for (DynamicObject balanceAdjust : adjustDtList) {
            DynamicObject currency = currencyMap.get(balanceAdjust.get("currency_id"));
            MultiLangEnumBridge opDesc = AppLogHelper.buildMultiLangBridge(
                    "期末结账触发生成余额调节表，编号%1$s（组织：%2$s，账号：%3$s，币种：%4$s，截止日期：%5$s），系统自动置为已提交状态。",
                    "FinalCheckOutCheckOp_10", "fi-cas-opplugin");
            MultiLangEnumBridge opNameBridge = AppLogHelper.buildMultiLangBridge("结账", "FinalCheckOutCheckOp_9",
                    "fi-cas-opplugin");
            // These logs are filed under the request's current organization id, not the
            // organization on the adjust bill, whose name appears only inside the message.
            AppLogInfo appLogInfo = AppLogHelper.createAppLog("cas_finalcheckout", RequestContext.get().getOrgId(),
                    "checkout", opNameBridge, opDesc,
                    new Object[] {balanceAdjust.getString("billno"),
                            balanceAdjust.getDynamicObject("org").getString("name"),
                            balanceAdjust.getString("bankaccountnumber"), currency.getString("name"),
                            DateUtils.getMonthDay(balanceAdjust.getDate("bizdate"))});
            appLogInfos.add(appLogInfo);
        }
        LogServiceHelper.addBatchLog(appLogInfos);
    }

    //生成期间内新增账户的当前期间及下一期间余额表记录
    private void insertBalanceWithNewAccounts(DynamicObject currentCheckoutRecord, DynamicObject nextPeriod,
                                              List<AccountAmount> cashJournals, List<AccountAmount> bankJournals,
                                              Map<String, DynamicObject> resetData, Map<String, DynamicObject> reSetInitData) {

        // For each journal group, the current-period row is added and then the next-period row,
        // with cash groups first and bank groups after. All of them are saved in one call. The
        // lists hold only groups that updateCurrentBalance did not match to an existing row.
        List<DynamicObject> balanceRecords = new LinkedList<>();
        //1.当前期间的现金余额表
        for (AccountAmount journal : cashJournals) {
            DynamicObject journalBalance = createCurrentBalanceWithNewAccounts(currentCheckoutRecord, journal);
            balanceRecords.add(journalBalance);

            DynamicObject nextJournalBalance = createNextBalanceWithNewAccounts(currentCheckoutRecord, nextPeriod, journal, resetData, reSetInitData);
            balanceRecords.add(nextJournalBalance);
        }

        //2.当前期间的银行余额表
        for (AccountAmount journal : bankJournals) {
            DynamicObject journalBalance = createCurrentBalanceWithNewAccounts(currentCheckoutRecord, journal);
            balanceRecords.add(journalBalance);

            DynamicObject nextJournalBalance = createNextBalanceWithNewAccounts(currentCheckoutRecord, nextPeriod, journal, resetData, reSetInitData);
            balanceRecords.add(nextJournalBalance);
        }
        SaveServiceHelper.save(balanceRecords.toArray(new DynamicObject[0]));
    }

    //创建下一期间的期间内新增账户的余额表记录
    private DynamicObject createNextBalanceWithNewAccounts(DynamicObject finalcheckout, DynamicObject nextPeriod, AccountAmount journal, Map<String, DynamicObject> resetData, Map<String, DynamicObject> reSetInitData) {
        // Builds the next-period row for an account that had no balance row this period. Its
        // opening is this period's net movement, plus any reset opening balance set for the next
        // period.
        BigDecimal debitAmount = journal.getDebitAmount();
        BigDecimal creditAmount = journal.getCreditAmount();

        DynamicObject nextJournalBalance = createBaseBalance(journal);

        // The journal's source decides both the row type and the key prefix. Cash uses 1; any
        // other source uses 2, so a new account never looks up the rec-init entries keyed with 3.
        boolean isCash = "cas_cashjournal".equals(journal.getSource());

        String typeNumber = isCash ? "1" : "2";
        // Example: a cash group for org 100, next period 200, currency 1 and account 55 gives the
        // key "1_100_200_1_55", the same form getResetBalance builds.
        String keyMap = getMapKay(typeNumber, String.valueOf(journal.getOrg()), String.valueOf(nextPeriod.getLong("id")), String.valueOf(journal.getCurrency()), String.valueOf(journal.getAccount()));
        DynamicObject resetDynamic = reSetInitData.get(keyMap);

        // The key is removed from resetData even when no entry matched, so addBalanceInitData
        // cannot create a second next-period row for this account.
        resetData.remove(keyMap);

        // The account started this period at zero (see createCurrentBalanceWithNewAccounts), so
        // its closing balance is debit minus credit. Example: debit 500 and credit 200 give 300.
        BigDecimal monthstart = debitAmount.subtract(creditAmount);
        BigDecimal monthbalance = debitAmount.subtract(creditAmount);
        //当前期末调节页面设置期初，需要处理；
        if (EmptyUtil.isNoEmpty(resetDynamic)) {
            BigDecimal initMonthStart = resetDynamic.getBigDecimal("initbalance");
            monthstart = initMonthStart.add(debitAmount).subtract(creditAmount);
            monthbalance = monthstart;
        }

        DynamicObjectHelper.setValue(nextJournalBalance, "org", finalcheckout.getDynamicObject("org"));
        DynamicObjectHelper.setValue(nextJournalBalance, "period", nextPeriod);

        DynamicObjectHelper.setValue(nextJournalBalance, "monthstart", monthstart);//月初余额
        DynamicObjectHelper.setValue(nextJournalBalance, "monthdebit", 0);//月借方发生额
        DynamicObjectHelper.setValue(nextJournalBalance, "monthcredit", 0);//月贷方发生额
        DynamicObjectHelper.setValue(nextJournalBalance, "monthbalance", monthbalance);//月末余额

        // Period number 1 starts a new year, so the year totals open at monthstart with no
        // movement. Otherwise yearstart is 0 and the year debit and credit carry this period's
        // sums (500 and 200 in the example). In both branches yearbalance is set to monthbalance.
        if (nextPeriod.getInt("periodnumber") == 1) {
            DynamicObjectHelper.setValue(nextJournalBalance, "yearstart", monthstart);
            DynamicObjectHelper.setValue(nextJournalBalance, "yeardebit", 0);
            DynamicObjectHelper.setValue(nextJournalBalance, "yearcredit", 0);
            DynamicObjectHelper.setValue(nextJournalBalance, "yearbalance", monthbalance);
        } else {
            DynamicObjectHelper.setValue(nextJournalBalance, "yearstart", 0);
            DynamicObjectHelper.setValue(nextJournalBalance, "yeardebit", debitAmount);
            DynamicObjectHelper.setValue(nextJournalBalance, "yearcredit", creditAmount);
            DynamicObjectHelper.setValue(nextJournalBalance, "yearbalance", monthbalance);
        }
        // Next-period rows are written with isbalanced 0, while current-period rows get 1 here and
        // in updateCurrentBalance.
        DynamicObjectHelper.setValue(nextJournalBalance, "isbalanced", "0");

        return nextJournalBalance;
    }

    //创建当前期间的期间内新增账户的余额表记录
    private DynamicObject createCurrentBalanceWithNewAccounts(DynamicObject finalcheckout, AccountAmount journal) {
        BigDecimal debitAmount = journal.getDebitAmount();
        BigDecimal creditAmount = journal.getCreditAmount();

        DynamicObject journalBalance = createBaseBalance(journal);
        journalBalance.set("org", finalcheckout.getDynamicObject("org"));
        journalBalance.set("period", finalcheckout.getDynamicObject("period"));

        journalBalance.set("monthstart", 0);//月初余额
        journalBalance.set("monthdebit", debitAmount);//月借方发生额
        journalBalance.set("monthcredit", creditAmount);//月贷方发生额
        journalBalance.set("monthbalance", debitAmount.subtract(creditAmount));//月末余额

        journalBalance.set("yearstart", 0);
        journalBalance.set("yeardebit", debitAmount);
        journalBalance.set("yearcredit", creditAmount);
        journalBalance.set("yearbalance", debitAmount.subtract(creditAmount));
        journalBalance.set("isbalanced", "1");
        return journalBalance;
    }

    /**
     * Shared setup for new-account rows. The cash or bank account is loaded by id according to the
     * journal source, and the other reference is left null. The currency is loaded with
     * loadSingle, one call per row.
     */
    private DynamicObject createBaseBalance(AccountAmount journal) {
        boolean isCash = "cas_cashjournal".equals(journal.getSource());

        DynamicObject accountCash = isCash ? AccountCashHelper.getAccountCashById(journal.getAccount()) : null;
        DynamicObject accountBank = isCash ? null : AccountBankHelper.getAccountBankById(journal.getAccount());

        DynamicObject journalBalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
        journalBalance.set("accountbank", accountBank);
        journalBalance.set("accountcash", accountCash);
        journalBalance.set("currency", BusinessDataServiceHelper.loadSingle(Long.valueOf(journal.getCurrency()), "bd_currency"));
        // Only bank accounts carry an openorg to copy, so cash rows are left without one.
        if(accountBank != null){
            journalBalance.set("openorg", accountBank.getDynamicObject("openorg"));
        }
        journalBalance.set("type", isCash ? "1" : "2");
        journalBalance.set("enable", "1");
        // The enable and ctrlstrategy values match those written in
        // insertNextBalanceWithExistedAccounts, keeping new and carried-forward rows alike.
        journalBalance.set("ctrlstrategy", "5");

        journalBalance.set("creator", ViewUtils.getCurrentUser());
        journalBalance.set("createtime", new Date());

        return journalBalance;
    }

    /**
     * Sums this period's bank journal debits and credits per organization, bank account and
     * currency; that triple is what updateCurrentBalance matches against.
     */
    private List<AccountAmount> getCurrentBankJournals(DynamicObject org, DynamicObject currentPeriod) {
        List<AccountAmount> bankJournalList = new ArrayList<>();
        String bankJournalSelectors = "org,accountbank,currency,debitamount,creditamount,id";
        QFilter[] journalFilters = createFilters(org, currentPeriod);

        // Both DataSets are opened in try-with-resources, so they are closed even if reading a row
        // throws.
        try (DataSet bankJournalDataSet = QueryServiceHelper.queryDataSet("cas.finalcheckout.querybankjournal", "cas_bankjournal", bankJournalSelectors, journalFilters, null);
             DataSet groupedBankJournal = bankJournalDataSet.groupBy(new String[]{"org", "accountbank", "currency"}).sum("debitamount").sum("creditamount").finish()) {
            groupedBankJournal.forEach(row -> {
                Long bankId = row.getLong("accountbank");
                // Groups with an empty bank account are dropped, so such journals never produce or
                // update a balance row.
                if (!CasHelper.isEmpty(bankId)) {
                    AccountAmount acctAmount = new AccountAmount();
                    acctAmount.setSource("cas_bankjournal");
                    acctAmount.setOrg(row.getLong("org"));
                    acctAmount.setAccount(bankId);
                    acctAmount.setCurrency(row.getLong("currency"));
                    acctAmount.setDebitAmount(row.getBigDecimal("debitamount"));
                    acctAmount.setCreditAmount(row.getBigDecimal("creditamount"));
                    bankJournalList.add(acctAmount);
                }
            });
        }
        return bankJournalList;
    }

    /**
     * Same grouping for cash journals, keyed by cash account, currency and organization. The
     * different field order in groupBy does not change the groups.
     */
    private List<AccountAmount> getCurrentCashJournals(DynamicObject org, DynamicObject currentPeriod) {
        List<AccountAmount> cashJournalList = new ArrayList<>();
        String cashJournalSelectors = "accountcash,currency,debitamount,creditamount,org,id";
        QFilter[] journalFilters = createFilters(org, currentPeriod);

        try (DataSet cashJournalDataSet = QueryServiceHelper.queryDataSet("cas.finalcheckout.querycashjournal", "cas_cashjournal", cashJournalSelectors, journalFilters, null);
             DataSet groupedCashJournal = cashJournalDataSet.groupBy(new String[]{"accountcash", "currency","org"}).sum("debitamount").sum("creditamount").finish()) {
            groupedCashJournal.forEach(row -> {
                Long cashId = row.getLong("accountcash");
                // Groups with an empty cash account are dropped, as on the bank side.
                if (!CasHelper.isEmpty(cashId)) {
                    AccountAmount acctAmount = new AccountAmount();
                    acctAmount.setSource("cas_cashjournal");
                    acctAmount.setAccount(cashId);
                    acctAmount.setOrg(row.getLong("org"));
                    acctAmount.setCurrency(row.getLong("currency"));
                    acctAmount.setDebitAmount(row.getBigDecimal("debitamount"));
                    acctAmount.setCreditAmount(row.getBigDecimal("creditamount"));
                    cashJournalList.add(acctAmount);
                }
            });
        }
        return cashJournalList;
    }

    //查询期初重置数据
    private Map<String, DynamicObject> getResetBalance(DynamicObject nextPeriod, DynamicObject finalcheckout) {
        // Collects the opening-balance reset entries that target the next period, keyed like the
        // balance rows so the two can be matched. The map may be empty, and the caller changes it
        // by removing keys.
        Map<String, DynamicObject> resetData = new HashMap<>(8);
        DynamicObject org = finalcheckout.getDynamicObject("org");
        long orgId = org.getLong("id");

        QFilter orgFilter = new QFilter("org", "=", orgId);// 结账组织
        // Matches bills whose reset period is the period being opened, not the one being closed.
        QFilter periodFilter = new QFilter("resetinitbalperiod", "=", nextPeriod.getPkValue());
        // Only bills with status C are read; reset bills in any other status have no effect on
        // checkout.
        QFilter statusFilter = new QFilter("billstatus", "=", "C");

        QFilter[] filters = new QFilter[]{orgFilter, periodFilter, statusFilter};

        DynamicObject[] resetBalanceBills = BusinessDataServiceHelper.load("cas_resetinitbalance", "id, " +
                "entryentity.cash_accountcash, entryentity.bank_accountbank,org,resetinitbalperiod, entryentity.type," +
                " entryentity.currency, entryentity.discarded, entryentity.initbalance", filters);
        // A null load result is treated like no bills, and an empty map is returned.
        if (resetBalanceBills == null) {
            return resetData;
        }
        for (DynamicObject resetBalanceBill : resetBalanceBills) {
            DynamicObjectCollection entryEntity = resetBalanceBill.getDynamicObjectCollection("entryentity");
            if (entryEntity == null || entryEntity.size() == 0) {
                continue;
            }
            for (DynamicObject entry : entryEntity) {
                Boolean discard = entry.getBoolean("discarded");
                // Discarded entries are skipped, so their accounts keep their carried-forward
                // balances.
                if (discard) {
                    continue;
                }
                String type = entry.getString("type");
                String typeNumber = "";
                Long accountId = null;

                // A type other than cash or bank leaves the prefix empty and the account null,
                // giving a key such as "_100_200_1_null" that no balance row builds. Such an entry
                // reaches addBalanceInitData and goes through createBank.
                if ("cash".equals(type)) {
                    typeNumber = "1";
                    accountId = entry.getDynamicObject("cash_accountcash").getLong("id");
                } else if ("bank".equals(type)) {
                    typeNumber = "2";
                    accountId = entry.getDynamicObject("bank_accountbank").getLong("id");
                }
                Long currencyId = entry.getDynamicObject("currency").getLong("id");
                String keyMap = getMapKay(typeNumber, String.valueOf(orgId), String.valueOf(nextPeriod.getLong("id")), String.valueOf(currencyId), String.valueOf(accountId));
                // When two entries produce the same key, the later one replaces the earlier in the
                // map.
                resetData.put(keyMap, entry);
            }
        }
        return resetData;
    }


    //查询期初数据录入单
    private Map<String, DynamicObject> getRecInit(DynamicObject nextPeriod, DynamicObject finalcheckout) {
        // Collects bank entries from the bank reconciliation opening-balance bill for the next
        // period, keyed with prefix 3. Only balance rows of type 3 build keys that can match them.
        Map<String, DynamicObject> initData = new HashMap<>(8);
        DynamicObject org = finalcheckout.getDynamicObject("org");
        long orgId = org.getLong("id");

        QFilter orgFilter = new QFilter("org", "=", orgId);// 结账组织
        QFilter filterFinish = new QFilter("isfinishinit", "=", true);
        // Only a bill whose initial period is the period being opened and that is marked as
        // finished is read.
        QFilter initPeriodFilter = new QFilter("initperiod", "=", nextPeriod.getPkValue());

        QFilter[] filter = new QFilter[]{orgFilter, initPeriodFilter, filterFinish};
        // Loaded with loadSingle, so at most one bill's entries are used.
        DynamicObject recInitObject = BusinessDataServiceHelper.loadSingle("cas_rec_init", "id, isfinishinit," +
                "entrybank, entrybank.bank_statementbalance,entrybank.bank_statementdebit," +
                "entrybank.bank_statementcredit, entrybank.bank_accountbank, entrybank.bank_currency", filter);
        if (recInitObject == null) {
            return initData;
        }
        DynamicObjectCollection dynamicObjectCollection = recInitObject.getDynamicObjectCollection("entrybank");
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            return initData;
        }
        for (DynamicObject entry : dynamicObjectCollection) {
            DynamicObject currency = entry.getDynamicObject("bank_currency");
            DynamicObject account = entry.getDynamicObject("bank_accountbank");
            // Entries missing a currency or an account are skipped because a key cannot be built
            // without them.
            if (currency == null || account == null) {
                continue;
            }
            Long currencyId = currency.getLong("id");
            Long accountId = account.getLong("id");
            String keyMap = getMapKay("3", String.valueOf(orgId), String.valueOf(nextPeriod.getLong("id")), String.valueOf(currencyId), String.valueOf(accountId));
            initData.put(keyMap, entry);
        }
        return initData;
    }

    /**
     * Creates one next-period row for each current-period row, carrying forward the recomputed
     * closing balance or a reset or statement value found under the row's key. Every key it builds
     * is removed from resetData.
     */
    private void insertNextBalanceWithExistedAccounts(DynamicObject nextPeriod, DynamicObject[] currentBalanceRecords,
                                                      Map<String, DynamicObject> reSetInitData,
                                                      Map<String, DynamicObject> resetData) {
        //对于资金账户重置余额直接以重置为准，但是资金账户的借贷方发生额还是以当前期末的发生额计算
        List<DynamicObject> nextBalanceRecords = new ArrayList<>(1);
        //生成下一期期初余额
        for (DynamicObject balanceRecord : currentBalanceRecords) {
            String typeNumber = balanceRecord.getString("type");
            Long orgId = balanceRecord.getDynamicObject("org").getLong("id");
            Long currencyId = balanceRecord.getDynamicObject("currency").getLong("id");
            Long accountId = null;
            DynamicObject cashDynamic = balanceRecord.getDynamicObject("accountcash");
            DynamicObject bankDynamic = balanceRecord.getDynamicObject("accountbank");


            // The account id is taken only when the row's type agrees with the reference that is
            // filled. Otherwise it stays null and the key ends in "null", e.g. "2_100_200_1_null",
            // which matches no entry built with a real account.
            if ("1".equals(typeNumber) && EmptyUtil.isNoEmpty(cashDynamic)) {
                accountId = cashDynamic.getLong("id");
            } else if (EmptyUtil.isNoEmpty(bankDynamic) && ("2".equals(typeNumber)||"3".equals(typeNumber))) {
                accountId = balanceRecord.getDynamicObject("accountbank").getLong("id");
            }
            String keyMap = getMapKay(typeNumber, String.valueOf(orgId), String.valueOf(nextPeriod.getLong("id")), String.valueOf(currencyId), String.valueOf(accountId));
            DynamicObject resetDynamic = reSetInitData.get(keyMap);

            // Removing the key here stops addBalanceInitData from adding a second row for an
            // account that already carries forward.
            resetData.remove(keyMap);

            // By default the next month opens and closes at this month's closing balance, read
            // after updateCurrentBalance has recomputed it. Example: monthbalance 120 gives 120
            // for both.
            BigDecimal monthstart = balanceRecord.getBigDecimal("monthbalance");
            BigDecimal monthbalance = balanceRecord.getBigDecimal("monthbalance");
            BigDecimal yearstart = balanceRecord.getBigDecimal("yearstart");
            BigDecimal yeardebit = balanceRecord.getBigDecimal("yeardebit");
            BigDecimal yearcredit = balanceRecord.getBigDecimal("yearcredit");
            BigDecimal yearbalance = balanceRecord.getBigDecimal("yearbalance");
            if (EmptyUtil.isNoEmpty(resetDynamic)) {
                // For types 1 and 2, a reset entry replaces both values with its initbalance. For
                // type 3, only monthstart takes the statement balance and monthbalance keeps this
                // month's closing. Example: closing 120 and statement 150 give start 150 and
                // balance 120.
                if (!"3".equals(typeNumber)) {
                    monthstart = resetDynamic.getBigDecimal("initbalance");
                    monthbalance = monthstart;
                }else{
                    monthstart = resetDynamic.getBigDecimal("bank_statementbalance");
                }
            }
            DynamicObject nextJournalBalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");

            DynamicObjectHelper.setValue(nextJournalBalance, "type", balanceRecord.get("type"));
            DynamicObjectHelper.setValue(nextJournalBalance, "enable", "1");
            DynamicObjectHelper.setValue(nextJournalBalance, "ctrlstrategy", "5");

            DynamicObjectHelper.setValue(nextJournalBalance, "creator", ViewUtils.getCurrentUser());
            DynamicObjectHelper.setValue(nextJournalBalance, "createtime", new Date());

            DynamicObjectHelper.setValue(nextJournalBalance, "org", balanceRecord.get("org"));
            DynamicObjectHelper.setValue(nextJournalBalance, "openorg", balanceRecord.get("openorg"));
            DynamicObjectHelper.setValue(nextJournalBalance, "period", nextPeriod);
            DynamicObjectHelper.setValue(nextJournalBalance, "accountcash", balanceRecord.get("accountcash"));
            DynamicObjectHelper.setValue(nextJournalBalance, "accountbank", balanceRecord.get("accountbank"));
            DynamicObjectHelper.setValue(nextJournalBalance, "currency", balanceRecord.get("currency"));

            DynamicObjectHelper.setValue(nextJournalBalance, "monthstart", monthstart);
            DynamicObjectHelper.setValue(nextJournalBalance, "monthdebit", 0);
            DynamicObjectHelper.setValue(nextJournalBalance, "monthcredit", 0);
            DynamicObjectHelper.setValue(nextJournalBalance, "monthbalance", monthbalance);
            // When the next period opens a year, yearstart and yearbalance are set to monthbalance
            // with zero year movement. Otherwise the four year figures are copied unchanged from
            // the current row, whatever reset value was applied to the month.
            if (nextPeriod.getInt("periodnumber") == 1) {
                DynamicObjectHelper.setValue(nextJournalBalance, "yearstart", monthbalance);
                DynamicObjectHelper.setValue(nextJournalBalance, "yeardebit", 0);
                DynamicObjectHelper.setValue(nextJournalBalance, "yearcredit", 0);
                DynamicObjectHelper.setValue(nextJournalBalance, "yearbalance", monthbalance);
            } else {
                DynamicObjectHelper.setValue(nextJournalBalance, "yearstart", yearstart);
                DynamicObjectHelper.setValue(nextJournalBalance, "yeardebit", yeardebit);
                DynamicObjectHelper.setValue(nextJournalBalance, "yearcredit", yearcredit);
                DynamicObjectHelper.setValue(nextJournalBalance, "yearbalance", yearbalance);
            }
            DynamicObjectHelper.setValue(nextJournalBalance, "isbalanced", "0");
            nextBalanceRecords.add(nextJournalBalance);
        }
        // All next-period rows for this bill are saved in one call; with no current rows, an empty
        // array is passed.
        SaveServiceHelper.save(nextBalanceRecords.toArray(new DynamicObject[0]));
    }

    //根据期初重置分录生成下一期间的现金余额表记录
    private DynamicObject createCash(DynamicObject entryCash, DynamicObject org, DynamicObject nextPeriod) {

        // Builds a cash row from a reset entry that no account consumed. Example: initbalance 800
        // gives monthstart, monthbalance and yearbalance of 800, with yearstart and all movements
        // zero.
        DynamicObject journalBalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
        DynamicObjectHelper.setValue(journalBalance, "type", "1");
        DynamicObjectHelper.setValue(journalBalance, "enable", 1);
        DynamicObjectHelper.setValue(journalBalance, "ctrlstrategy", 5);

        DynamicObjectHelper.setValue(journalBalance, "creator", ViewUtils.getCurrentUser());
        DynamicObjectHelper.setValue(journalBalance, "createtime", new Date());
        DynamicObjectHelper.setValue(journalBalance, "org", org);
        DynamicObjectHelper.setValue(journalBalance, "period", nextPeriod);
        DynamicObjectHelper.setValue(journalBalance, "accountcash", entryCash.getDynamicObject("cash_accountcash"));
        DynamicObjectHelper.setValue(journalBalance, "currency", entryCash.getDynamicObject("currency"));

        DynamicObjectHelper.setValue(journalBalance, "monthstart", entryCash.getBigDecimal("initbalance"));
        DynamicObjectHelper.setValue(journalBalance, "monthdebit", new BigDecimal(0));
        DynamicObjectHelper.setValue(journalBalance, "monthcredit", new BigDecimal(0));
        DynamicObjectHelper.setValue(journalBalance, "monthbalance", entryCash.getBigDecimal("initbalance"));
        DynamicObjectHelper.setValue(journalBalance, "yearstart", new BigDecimal(0));
        DynamicObjectHelper.setValue(journalBalance, "yeardebit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "yearcredit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "yearbalance", entryCash.getBigDecimal("initbalance"));

        DynamicObjectHelper.setValue(journalBalance, "isbalanced", 0);
        return journalBalance;
    }

    /**
     * Builds a bank row from a reset entry that no account consumed. It differs from createCash in
     * two ways: yearstart also takes initbalance, and openorg is copied from the bank account.
     */
    private DynamicObject createBank(DynamicObject entryBank, DynamicObject org, DynamicObject nextPeriod) {

        DynamicObject journalBalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
        DynamicObjectHelper.setValue(journalBalance, "type", "2");
        DynamicObjectHelper.setValue(journalBalance, "enable", 1);
        DynamicObjectHelper.setValue(journalBalance, "ctrlstrategy", 5);

        DynamicObjectHelper.setValue(journalBalance, "creator", ViewUtils.getCurrentUser());
        DynamicObjectHelper.setValue(journalBalance, "createtime", new Date());
        DynamicObjectHelper.setValue(journalBalance, "org", org);

        DynamicObjectHelper.setValue(journalBalance, "period", nextPeriod);
        DynamicObjectHelper.setValue(journalBalance, "accountbank", entryBank.getDynamicObject("bank_accountbank"));
        DynamicObjectHelper.setValue(journalBalance, "currency", entryBank.getDynamicObject("currency"));

        DynamicObjectHelper.setValue(journalBalance, "monthstart", entryBank.getBigDecimal("initbalance"));
        DynamicObjectHelper.setValue(journalBalance, "monthdebit", new BigDecimal(0));
        DynamicObjectHelper.setValue(journalBalance, "monthcredit", new BigDecimal(0));
        DynamicObjectHelper.setValue(journalBalance, "monthbalance", entryBank.getBigDecimal("initbalance"));

        // Subtracting and adding zero leaves the value unchanged, so yearstart equals initbalance.
        // Example: 800 gives yearstart and yearbalance 800.
        DynamicObjectHelper.setValue(journalBalance, "yearstart", entryBank.getBigDecimal("initbalance").subtract(BigDecimal.ZERO).add(BigDecimal.ZERO));
        DynamicObjectHelper.setValue(journalBalance, "yeardebit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "yearcredit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "yearbalance", entryBank.getBigDecimal("initbalance"));
        // Reads openorg through bank_accountbank, so the entry must carry a bank account for this
        // step to succeed.
        DynamicObjectHelper.setValue(journalBalance, "openorg", entryBank.getDynamicObject("bank_accountbank").getDynamicObject("openorg"));
        DynamicObjectHelper.setValue(journalBalance, "isbalanced", 0);
        return journalBalance;
    }


    /**
     * Recomputes this period's rows from the journal groups, marks every row with isbalanced 1,
     * and saves them all. Matched groups are removed from the two lists as a side effect.
     */
    private void updateCurrentBalance(List<AccountAmount> cashJournalList, List<AccountAmount> bankJournalList, DynamicObject[] currentBalanceRecords) {
        for (DynamicObject balanceRecord : currentBalanceRecords) {
            String type = balanceRecord.getString("type");
            // The flag is set before the type check, so type 3 rows are marked too, even though
            // their amounts are not touched.
            balanceRecord.set("isbalanced", "1");
            if (type.equals("3")) {
                continue;
            }
            long currencyId = balanceRecord.getDynamicObject("currency").getLong("id");
            Long orgId = balanceRecord.getDynamicObject("org").getLong("id");
            // Type 1 rows are matched only against cash groups and type 2 rows only against bank
            // groups. Rows with no account reference keep their stored amounts.
            if (type.equals("1")) {
                DynamicObject accountBank = balanceRecord.getDynamicObject("accountcash");
                if (accountBank != null) {
                    updateCurrentBalance(cashJournalList, balanceRecord, orgId, currencyId, accountBank.getLong("id"));
                }
            } else if (type.equals("2")) {
                DynamicObject acountBank = balanceRecord.getDynamicObject("accountbank");
                if (acountBank != null) {
                    long accountId = acountBank.getLong("id");
                    updateCurrentBalance(bankJournalList, balanceRecord, orgId, currencyId, accountId);
                }
            }
        }
        // Every loaded row is saved, including rows with no matching journals, which keep their
        // previous month and year figures.
        SaveServiceHelper.save(currentBalanceRecords);
    }

    /**
     * Finds the first journal group with the same organization, account and currency, writes its
     * sums into the row, and removes that group from the list. Without a match, the row is left
     * unchanged.
     */
    private void updateCurrentBalance(List<AccountAmount> journals, DynamicObject journalbalance, Long orgId, long currencyId, long accountId) {
        for (AccountAmount journal : journals) {
            if (orgId.longValue() == journal.getOrg() && accountId == journal.getAccount() && currencyId == journal.getCurrency()) {
                journalbalance.set("monthdebit", journal.getDebitAmount());
                journalbalance.set("monthcredit", journal.getCreditAmount());
                // Month closing is opening minus credit plus debit. Example: monthstart 100, debit
                // 30 and credit 10 give 120.
                journalbalance.set("monthbalance", journalbalance.getBigDecimal("monthstart").subtract(journalbalance.getBigDecimal("monthcredit")).add(journalbalance.getBigDecimal("monthdebit")));
                // This month's sums are added to the stored year totals. Example: yeardebit 20 and
                // yearcredit 5 become 50 and 15, and yearstart 50 gives yearbalance 50 - 15 + 50 =
                // 85.
                journalbalance.set("yeardebit", journalbalance.getBigDecimal("yeardebit").add(journalbalance.getBigDecimal("monthdebit")));
                journalbalance.set("yearcredit", journalbalance.getBigDecimal("yearcredit").add(journalbalance.getBigDecimal("monthcredit")));
                journalbalance.set("yearbalance", journalbalance.getBigDecimal("yearstart").subtract(journalbalance.getBigDecimal("yearcredit")).add(journalbalance.getBigDecimal("yeardebit")));
                // The loop breaks right after the removal, so the iteration does not continue over
                // the changed list. The removal leaves only unmatched groups for
                // insertBalanceWithNewAccounts.
                journals.remove(journal);
                break;
            }
        }
    }

    /**
     * Filters journals or balances by the organization id and the period id; both objects must be
     * non-null.
     */
    private QFilter[] createFilters(DynamicObject org, DynamicObject period) {
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        QFilter periodFilter = new QFilter("period", "=", period.getLong("id"));
        return new QFilter[]{orgFilter, periodFilter};
    }


    /**
     * Runs only the current-period recompute for one organization and period, which saves the rows
     * through updateCurrentBalance, and returns them. It creates nothing for the next period and
     * changes no checkout bill.
     */
    public DynamicObject[] fixCurrentBalance(DynamicObject currentPeriod, DynamicObject org) {
        long orgId = org.getLong("id");
        long currentPeriodId = currentPeriod.getLong("id");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter periodFilter = new QFilter("period", "=", currentPeriodId);

        List<AccountAmount> cashJournals = getCurrentCashJournals(org, currentPeriod);
        List<AccountAmount> bankJournals = getCurrentBankJournals(org, currentPeriod);

        QFilter[] filters = new QFilter[]{orgFilter, periodFilter};
        DynamicObject[] currentBalanceRecords = BusinessDataServiceHelper.load("cas_journalbalance",
                "id, type, org, openorg, accountcash, accountbank, currency, period, monthstart,"
                        + " monthdebit, monthcredit, monthbalance, yearstart, yeardebit, yearcredit, "
                        + "yearbalance, isbalanced", filters);
        updateCurrentBalance(cashJournals, bankJournals, currentBalanceRecords);
        return currentBalanceRecords;
    }

    /**
     * Joins the parts with "_" and drops the trailing separator. Example: ("3", "100", "200", "1",
     * "55") gives "3_100_200_1_55". Null values arrive already turned into the text "null" by the
     * callers' String.valueOf.
     */
    private String getMapKay(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
            sb.append("_");
        }
        // Cutting at the last separator removes only the one appended after the final part;
        // separators inside a part are kept.
        return sb.substring(0, sb.lastIndexOf("_"));
    }
}
