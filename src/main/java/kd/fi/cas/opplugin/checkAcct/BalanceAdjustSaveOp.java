/*
 * Recomputes a bank balance adjustment bill while it is being saved. For each bill in the batch,
 * it takes the journal and bank statement balances up to a cutoff date, either from the balance
 * model or from direct queries. It then lets BalanceAdjustHelper rebuild the unreconciled entries
 * on both sides and the differences. Reasons that users typed on entry rows survive the rebuild
 * because they are captured by bill id beforehand and written back afterwards. The billstatus
 * operation variable switches to a mode that filters on period 0 and skips the initialization and
 * date checks, and a directsubmit variable also deletes saved-status bills for the same account
 * dated on or before this one.
 */
package kd.fi.cas.opplugin.checkAcct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.BalanceAdjustValidator;

/**
 * description: 余额调节表保存操作插件
 */
public class BalanceAdjustSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BalanceAdjustSaveOp.class);
    /**
     * Created once in the constructor and reused for every bill in the batch.
     */
    private BalanceCountService balanceCountService;

    public BalanceAdjustSaveOp() {
        super();
        balanceCountService = new BalanceCountService();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both entry collections and all of their properties must be loaded, because
        // beginOperationTransaction reads the existing rows and rewrites them.
        List<String> fields = e.getFieldKeys();
        fields.add("bank_entry");
        fields.add("enter_entry");
        fields.addAll(EntityPropertyHelper.getPropertys("cas_balanceadjust"));
        fields.addAll(EntityPropertyHelper.getEntryPropertys("cas_balanceadjust", "bank_entry"));
        fields.addAll(EntityPropertyHelper.getEntryPropertys("cas_balanceadjust", "enter_entry"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 添加自定义校验器
        e.addValidator(new BalanceAdjustValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 原始单据 数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        // Read once before the loop, so every bill in one batch uses the same balance source.
        boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
        for (DynamicObject info : dataEntities) {

            DynamicObjectCollection jourEntry = info.getDynamicObjectCollection("enter_entry");
            DynamicObjectCollection bankEntry = info.getDynamicObjectCollection("bank_entry");
            // Saving clears any audit stamp, so a re-saved bill carries no auditor or audit date.
            info.set("auditor", null);
            info.set("auditdate", null);
            DynamicObject org = info.getDynamicObject("org");
            DynamicObject accountBank = info.getDynamicObject("bankaccount");
            DynamicObject currency = info.getDynamicObject("currency");
            Date bizdate = info.getDate("bizdate");
            // Org, bank account and currency must be set on the bill; a null reference here raises
            // NullPointerException.
            long orgId = org.getLong("id");
            long acctId = accountBank.getLong("id");
            long curId = currency.getLong("id");

            // 获取出纳初始化信息及其启用期间、当前期间
            DynamicObject initObj = SystemStatusCtrolHelper.loadCashMgtInit(orgId);
            DynamicObject startperiod = initObj.getDynamicObject("startperiod");
            DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");

            // 查询截止日期
            Date queryEndDate = DateUtils.getBeforeDate(bizdate, new Date());
            Date startDate = startperiod.getDate("begindate");

            // In billstatus mode the init record is marked unfinished in memory only, and the
            // initialization check further down is skipped for this mode.
            if (getOption().getVariables().containsKey("billstatus")) {
                initObj.set("isfinishinit", "0");
            }

            BigDecimal journalbalamt = BigDecimal.ZERO;
            BigDecimal statmntbalamt = BigDecimal.ZERO;
            // The balance model is queried over a range from the start period's begin date to the
            // cutoff, while the fallback services take only the cutoff.
            if (useBalanceModel) {
                // 从余额模型获取余额
                journalbalamt = balanceCountService.queryByBalanceModel(BalanceType.JOURNAL, orgId, acctId, curId,
                    startDate, queryEndDate);
                statmntbalamt = balanceCountService.queryByBalanceModel(BalanceType.STATE, orgId, acctId, curId,
                    startDate, queryEndDate);
                logger.info(
                    "--->>> BalanceAdjustSaveOp.beginOperationTransaction(),query balance from balance-model, journalbalamt={},statmntbalamt={}",
                    String.valueOf(journalbalamt), String.valueOf(statmntbalamt));
            } else { // 未启用余额模型时，使用下面方式查询余额
                journalbalamt = balanceCountService.getJournalBalanceByAccount(acctId, curId, queryEndDate);
                statmntbalamt = balanceCountService.getStatmBalance(orgId, acctId, curId, queryEndDate);
            }

            // Period 0 is the default filter, used only in billstatus mode; the normal path
            // replaces both filters with date bounds on bizDate and bookdate.
            QFilter filter1 = new QFilter("period", "=", 0);
            QFilter qfs = new QFilter("accountbank", "=", accountBank.getPkValue())
                .and(new QFilter("currency", "=", currency.getPkValue())).and(new QFilter("ischeck", "=", "0"))
                .and(new QFilter("isvalid", "=", "1"));
            // copy() keeps qfs unchanged, so the bank and journal filters both start from the same
            // base conditions without affecting each other.
            QFilter bankFilter = qfs.copy().and(filter1);
            QFilter journalFilter = qfs.copy().and(filter1);
            queryEndDate = bizdate;
            DynamicObject period = null;
            if (!getOption().getVariables().containsKey("billstatus")) {

                // 校验初始化状态和截止日期，并确定期间
                queryEndDate = DateUtils.getBeforeDate(bizdate, new Date());
                // In the normal mode the org must have finished initialization, or the save is
                // rejected.
                if (!initObj.getBoolean("isfinishinit")) {
                    throw new KDBizException(
                        ResManager.loadKDString("组织未结束出纳应用或资金结算应用的初始化，不允许生成余额调节表。", "BalanceadjustValidator_2",
                            "fi-cas-opplugin", new Object[0]));
                }
                Date currentEndDate = currentperiod.getDate("enddate");
                // A cutoff earlier than the start period's begin date is rejected.
                if (queryEndDate.before(startDate)) {
                    throw new KDBizException(
                        ResManager.loadKDString("结束日期应晚于组织启用期间的开始日期。", "BalanceadjustValidator_1", "fi-cas-opplugin",
                            new Object[0]));
                }
                // A cutoff beyond the current period's end date falls back to the current period;
                // otherwise the period containing the cutoff is looked up. For example, if the
                // current period ends on the 31st and the cutoff is the 10th of the next month,
                // currentperiod is used.
                if (queryEndDate.after(currentEndDate)) {
                    period = currentperiod;
                } else {
                    period = PeriodHelper.getPeriodByDate(org.getLong("id"), queryEndDate);

                }
                bankFilter = qfs.copy().and(new QFilter("bizDate", "<=", queryEndDate));
                journalFilter = qfs.copy().and(new QFilter("bookdate", "<=", queryEndDate));
            }
            // These are the statement and journal ids already checked as of bizdate. Each id is
            // parsed with Long.parseLong below, which throws NumberFormatException on a
            // non-numeric string.
            List<String> stateIds = BalanceAdjustHelper.getHasCheckedByDate(orgId, acctId, curId, bizdate,
                "cas_bankstatement");
            List<String> journalIds = BalanceAdjustHelper.getHasCheckedByDate(orgId, acctId, curId, bizdate,
                "cas_bankjournal");

            QFilter bankFilterOther = null;
            QFilter journalFilterOther = null;
            // When the list is empty the filter stays null, and the extra adJustAmount pass for
            // checked records is skipped.
            if (stateIds.size() > 0) {
                List<Long> stateIdsNew = new ArrayList<>(stateIds.size());
                stateIds.forEach(o -> stateIdsNew.add(Long.parseLong(o)));
                bankFilterOther = new QFilter("id", "in", stateIdsNew);
            }

            if (journalIds.size() > 0) {
                List<Long> journalIdsNew = new ArrayList<>(journalIds.size());
                journalIds.forEach(o -> journalIdsNew.add(Long.parseLong(o)));
                journalFilterOther = new QFilter("id", "in", journalIdsNew);
            }

            // Reasons are captured by billid before adJustAmount rebuilds enter_entry; when a
            // billid appears more than once, the first reason is kept.
            Map<Object, String> reasonMap = jourEntry.stream().collect(
                Collectors.toMap(dyn -> dyn.get("billid"), dyn -> dyn.getString("enter_reason"), (e1, e2) -> e1));
            // 日记账未达 余额重算
            info = BalanceAdjustHelper.adJustAmount(info, journalbalamt, "cas_bankstatement",
                new QFilter[] {bankFilter, new QFilter("isbank", "=", "1")}, false);
            // This second pass covers statements already checked by bizdate, with the last flag
            // set to true; its return value is not reassigned to info.
            if (bankFilterOther != null) {
                BalanceAdjustHelper.adJustAmount(info, journalbalamt, "cas_bankstatement",
                    new QFilter[] {bankFilterOther, new QFilter("isbank", "=", "1")}, true);
            }

            // enter_entry is re-read after the rebuild. Rows whose billid was not in the old
            // entries get a null reason.
            DynamicObjectCollection jourTempEntry = info.getDynamicObjectCollection("enter_entry");

            for (DynamicObject jourTemp : jourTempEntry) {
                jourTemp.set("enter_reason", reasonMap.get(jourTemp.get("billid")));
            }
            // 银行对账单 未达 余额重算
            reasonMap = bankEntry.stream()
                .collect(Collectors.toMap(dyn -> dyn.get("bankbillid"), dyn -> dyn.getString("bank_reason"),
                    (e1, e2) -> e1));
            // The statement side is rebuilt from cas_bankjournal against the statement balance;
            // unlike the bank side, it adds no isbank condition.
            info = BalanceAdjustHelper.adJustAmount(info, statmntbalamt, "cas_bankjournal",
                new QFilter[] {journalFilter}, false);
            if (journalFilterOther != null) {
                BalanceAdjustHelper.adJustAmount(info, statmntbalamt, "cas_bankjournal",
                    new QFilter[] {journalFilterOther}, true);
            }

            DynamicObjectCollection bankTempEntry = info.getDynamicObjectCollection("bank_entry");
            // bank_reason is restored by bankbillid in the same way as enter_reason above.
            for (DynamicObject bankTemp : bankTempEntry) {
                bankTemp.set("bank_reason", reasonMap.get(bankTemp.get("bankbillid")));
            }

            // This runs only after both entry sets have been rebuilt and their reasons restored.
            BalanceAdjustHelper.setDiffAndBankCg(info);

            // 如果是直接提交，先删除同组织、同银行账号、同币别、单据日期不晚于当前单据且状态为暂存的余额调节表
            if (getOption().containsVariable("directsubmit")
                && !CasHelper.isEmpty(getOption().getVariableValue("directsubmit"))) {
                // Matches bills with the same org, bank account and currency, a bizdate on or
                // before this bill's date, and saved status.
                List<QFilter> qFilterList = new ArrayList<>(5);
                qFilterList.add(new QFilter("org", "=", org.getPkValue()));
                qFilterList.add(new QFilter("bankaccount", "=", accountBank.getPkValue()));
                qFilterList.add(new QFilter("currency", "=", currency.getPkValue()));
                qFilterList.add(new QFilter("bizdate", "<=", DateUtils.getDataFormat(bizdate, false)));
                qFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
                DynamicObjectCollection collection =
                    QueryServiceHelper.query("cas_balanceadjust", "id", qFilterList.toArray(new QFilter[0]));
                // The delete operation runs only when the query returned rows.
                if (EmptyUtil.isNoEmpty(collection)) {
                    Long[] ids = collection.stream().map(d -> d.getLong("id")).toArray(Long[]::new);
                    OperateServiceHelper.execOperate("delete", "cas_balanceadjust", ids, OperateOption.create());
                }
            }
        }
    }
}
