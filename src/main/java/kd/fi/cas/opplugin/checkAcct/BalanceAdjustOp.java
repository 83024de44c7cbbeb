/*
 * Generates balance reconciliation records (cas_balanceadjust) inside the operation transaction,
 * one per eligible data entity. Each entity first passes isCreateAdjustBalance and takes a
 * distributed lock for its org, account and currency. It then rejects a same-day non-draft record
 * and reads the journal and statement balances. Next it builds filters for unreconciled statement
 * and journal items, creates the record with CreateBalanceadJust and has BalanceAdjustHelper
 * adjust both sides. Finally it deletes draft records in the queried range and saves. A
 * "billstatus" option variable switches to a general-ledger check mode that skips the period
 * validation and takes its balances from stored figures.
 */
package kd.fi.cas.opplugin.checkAcct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.checkAcct.BalanceadjustValidator;

/**
 * @Description: 余额调节表
 */
public class BalanceAdjustOp extends AbstractOperationServicePlugIn {
    /**
     * The full lock key is this prefix plus org pk, account pk and currency pk joined by
     * underscores. For example, org 10, account 20 and currency 1 give
     * "__CAS_BALANCEADJUST_DLOCK_10_20_1". Concurrent generation for the same combination is
     * serialised, while different accounts run in parallel.
     */
    private static final String LOCK_PREFIX = "__CAS_BALANCEADJUST_DLOCK_";
    private static final Log logger = LogFactory.getLog(BalanceAdjustOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BalanceadjustValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        BalanceCountService balanceSerVice = new BalanceCountService();
        // Holds only the pks of records actually saved. Entities skipped as ineligible or because
        // the lock was busy are left out, so they are not reported as successful.
        ArrayList<Object> successPkIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject info : dataEntities) {
            if (!isCreateAdjustBalance(info)) {
                continue;
            }

            //分布式锁
            DynamicObject org = info.getDynamicObject("org");
			DynamicObject accountBank = info.getDynamicObject("accountbank");
			DynamicObject currency = info.getDynamicObject("currency");
			String key = LOCK_PREFIX + org.getPkValue() + "_" + accountBank.getPkValue()+"_"+currency.getPkValue();
            DLock dl = DLock.create(key);
            // If the lock is not obtained within the 3000 timeout, the entity is skipped without
            // an error. Once the lock is taken, the finally block releases it on every exit path.
            if (!dl.tryLock(3000))
                continue;

            try {
                Date endDate = info.getDate("enddate");
                // The org's cash-management init record supplies the start period, which is the
                // lower bound of the existing-record query, and the current period, which caps
                // period selection below.
                DynamicObject initObj = SystemStatusCtrolHelper.loadCashMgtInit(org.getLong("id"));
                DynamicObject startperiod = initObj.getDynamicObject("startperiod");
                DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");

                // 查询余额调节表
                QFilter filter = new QFilter("org", "=", org.getPkValue());
                filter.and(new QFilter("bankaccount", "=", accountBank.getPkValue()));
                filter.and(new QFilter("currency", "=", currency.getPkValue()));
                // The range runs from the start period's begin date to the end date, each
                // normalised by DateUtils.getDataFormat. The same filter is reused later to delete
                // drafts in this range.
                filter.and("bizdate", ">=", DateUtils.getDataFormat(startperiod.getDate("begindate"),true)).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate,false)));

                DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus,bizdate", new QFilter[]{filter});

                // Any record dated the same day as the end date that is not in draft status aborts
                // the whole operation. Draft records in the range are tolerated here and removed
                // before the new record is saved.
                if (balances != null && balances.length > 0) {
                    for (DynamicObject balance : balances) {
                        // 是否在一天内
                        if (DateUtils.isSameDay(balance.getDate("bizdate"), endDate)
                                && !BillStatusEnum.SAVE.getValue().equals(balance.getString("billstatus"))) {
                            throw new KDBizException(ResManager.loadKDString("当日余额调节表已存在非暂存数据，无法再次生成。", "BalanceadjustValidator_4", "fi-cas-opplugin", new Object[0]));
                        }
                    }
                }

                Date date = DateUtils.getBeforeDate(endDate, new Date());// 当前账户余额的前一日 用于取日记账余额

                //获取账面余额
                BigDecimal journalbalamt = balanceSerVice.getJournalBalanceByAccount(accountBank.getLong("id"), currency.getLong("id"), date);
                BigDecimal statmntbalamt = balanceSerVice.getStatmBalance(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"), date);

                //-关键字供帮助类使用，不参与条件过滤
                QFilter noInitFilter = new QFilter("period", "=", 0);
                //-未勾兑、启用的记录，供后面条件使用
                QFilter procFilters = new QFilter("accountbank", "=", accountBank.getPkValue()).and(new QFilter("currency", "=", currency.getPkValue()));
                procFilters = procFilters.and(new QFilter("ischeck", "=", "0")).and(new QFilter("isvalid", "=", "1"));
                QFilter noReachFilter = procFilters.copy().and(noInitFilter);
                QFilter journalNoReachFilter = procFilters.copy().and(noInitFilter);
                // In general-ledger mode the date stays the end date, period stays null and the
                // default filters keep the "period = 0" condition.
                date = endDate;
                DynamicObject period = null;
                // Normal generation: the date moves back by a day, the org must have finished
                // initialisation, and a date before the start period's begin date is an error. The
                // filters are then bounded by bizDate or bookdate up to that date instead of the
                // period condition.
                if (!getOption().getVariables().containsKey("billstatus")) {
                    date = DateUtils.getBeforeDate(endDate, new Date());// 当前账户余额的前一日 用于取日记账余额

                    //校验：判断是否完成账户初始化
                    if (!initObj.getBoolean("isfinishinit")) {
                        String error = String.format(ResManager.loadKDString("组织“%s”未结束出纳/资金结算初始化，不允许生成余额调节表。",
                                "BalanceAdjustOp_1", "fi-cas-opplugin"), org.getString("name"));
                        throw new KDBizException(error);
                    }
                    Date currentEndDate = currentperiod.getDate("enddate");
                    Date startDate = startperiod.getDate("begindate");
                    if (date.before(startDate)) {
                        String msg = String.format(ResManager.loadKDString("组织“%s”结束日期小于组织启用期间的开始日期。", "BalanceAdjustOp_0", "fi-cas-opplugin"), org.getString("name"));
                        throw new KDBizException(msg);
                    } else if (date.after(currentEndDate)) {
                        // A date past the current period's end falls back to the current period.
                        // Any non-null period here is looked up again by date inside
                        // CreateBalanceadJust, so it mainly signals that a period must be
                        // resolved.
                        period = currentperiod;
                    }else {
                        period = PeriodHelper.getPeriodByDate(org.getLong("id"), date);
                    }

                    noReachFilter = procFilters.copy().and(new QFilter("bizDate", "<=", date));
                    journalNoReachFilter = procFilters.copy().and(new QFilter("bookdate", "<=", date));
                }

                // 获取 是否已经勾对，但是在前一个月生成，并且在后一个月也要出现
                List<String> stateIds = BalanceAdjustHelper.getHasCheckedByDate(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"), endDate, "cas_bankstatement");
                List<String> journalIds = BalanceAdjustHelper.getHasCheckedByDate(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"), endDate, "cas_bankjournal");
                QFilter noReachFilterOther = null;
                QFilter journalNoReachFilterOther = null;
                // The extra "id in" filters are built only when ids exist, so the additional
                // adjustment passes below run only for non-empty lists.
                if (stateIds.size() > 0) {
                    List<Long> stateIdsNew = new ArrayList<>(stateIds.size());
                    stateIds.forEach(o -> stateIdsNew.add(Long.parseLong(o)));
                    noReachFilterOther = new QFilter("id", "in", stateIdsNew);
                }

                if (journalIds.size() > 0) {
                    List<Long> journalIdsNew = new ArrayList<>(journalIds.size());
                    journalIds.forEach(o -> journalIdsNew.add(Long.parseLong(o)));
                    journalNoReachFilterOther = new QFilter("id", "in", journalIdsNew);
                }

                // The record receives the derived date as its business date.
                DynamicObject balAdjust = CreateBalanceadJust(org, period, accountBank, currency, date);
                if (getOption().getVariables().containsKey("billstatus")) {// 由总账校验，取存储的余额进行计算
                    // General-ledger mode: the journal balance becomes the period amount plus the
                    // balance read above plus the stored initial journal balance. For example, 100
                    // + 50 + 20 gives 170. The statement balance is replaced by the entity's
                    // stmtamt field.
                    Map<String, BigDecimal> initBalance = new BalanceCountService().getInitBalance(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"));
                    BigDecimal amountByPeriod = BalanceAdjustHelper.getAmountByPeriod(startperiod.getLong("id"), accountBank.getLong("id"), org.getLong("id"), currency.getLong("id"));
                    journalbalamt = amountByPeriod.add(journalbalamt).add(initBalance.get("journal"));
                    statmntbalamt = info.getBigDecimal("stmtamt");
                }

                //调节日记账
                balAdjust = BalanceAdjustHelper.adJustAmount(balAdjust, journalbalamt, "cas_bankstatement", new QFilter[]{noReachFilter, new QFilter("isbank", "=", "1")}, false);
                //原勾兑生成月，在后续月份的调整
                if (noReachFilterOther != null) {
                    BalanceAdjustHelper.adJustAmount(balAdjust, journalbalamt, "cas_bankstatement", new QFilter[]{noReachFilterOther, new QFilter("isbank", "=", "1")}, true);
                }
                //调节银行账
                balAdjust = BalanceAdjustHelper.adJustAmount(balAdjust, statmntbalamt, "cas_bankjournal", new QFilter[]{journalNoReachFilter}, false);
                //原勾兑生成月，在后续月份的调整
                if (journalNoReachFilterOther != null) {
                    BalanceAdjustHelper.adJustAmount(balAdjust, statmntbalamt, "cas_bankjournal", new QFilter[]{journalNoReachFilterOther}, true);
                }


                // 删除重复执行的表（暂存的删除，不是暂存抛出异常）
                if (balances != null && balances.length > 0) {
                    // Restricts the range query to draft status, so only draft records from the
                    // start period's begin date up to the end date are deleted, before the new
                    // record is saved.
                    filter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
                    DeleteServiceHelper.delete("cas_balanceadjust", new QFilter[]{filter});
                }

                // 计算 银行对账差额
                BalanceAdjustHelper.setDiffAndBankCg(balAdjust);

                // The pk is added to the success list only after a successful save.
                SaveServiceHelper.save(new DynamicObject[]{balAdjust});
                successPkIds.add(balAdjust.getPkValue());
            } catch (KDBizException kdEx) {
                logger.error("Failed to generate the balance reconciliation table kdEx", kdEx);
                throw kdEx;
            } catch (Exception ext) {
                logger.error("Failed to generate the balance reconciliation table", ext);
                throw new KDBizException(String.format(ResManager.loadKDString("生成余额调节表异常，请联系管理员查看日志[traceId:%1$s]。",
                        "BalanceAdjustOp_2", "fi-cas-opplugin"), RequestContext.get().getTraceId()));
            } finally {
                dl.unlock();
            }
        }
        // Replaces the operation's success pk list with the saved records' pks.
        operationResult.setSuccessPkIds(successPkIds);
    }

    /**
     * Builds an unsaved cas_balanceadjust record. A non-null period is resolved by trying the
     * date, then the date normalised with flag true, then with flag false, and throwing if all
     * three fail. A null period is stored as 0.
     */
    private DynamicObject CreateBalanceadJust(DynamicObject org, DynamicObject period, DynamicObject account, DynamicObject currency, Date date) {
        // 创建表单
        DynamicObject balAdjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
        balAdjust.set("org", org.getPkValue());
        if (period != null) {
            DynamicObject periodByDate = PeriodHelper.getPeriodByDate(org.getLong("id"), date);
            if(periodByDate==null){
                // 结束日期的会计期间不存在时，查询开始日期的会计期间
                Date startDate = DateUtils.getDataFormat(date,true);
                periodByDate = PeriodHelper.getPeriodByDate(org.getLong("id"),startDate);
            }
            if(periodByDate==null){
                // 获取当前结束日期，获取最后一个会计期间
                Date endDate = DateUtils.getDataFormat(date,false);
                periodByDate = PeriodHelper.getPeriodByDate(org.getLong("id"),endDate);
            }
            if (periodByDate == null) {
                throw new KDBizException(ResManager.loadKDString("请先维护结束日期所对应的会计期间。", "BalanceadjustValidator_3", "fi-cas-opplugin"));
            }
            period = periodByDate;
        }
        balAdjust.set("period", period != null ? period.getPkValue() : 0);
        balAdjust.set("bankaccount", account.getPkValue());
        balAdjust.set("currency", currency.getPkValue());
        balAdjust.set("bizdate", date);
        Map<String, String> variables = getOption().getVariables();
        String billStatus = variables.get("billstatus");
        // A missing or empty billstatus variable defaults to draft, which is what lets later runs
        // delete and regenerate the record.
        if (billStatus == null || "".equals(billStatus)) {
            billStatus = BillStatusEnum.SAVE.getValue();
        }
        balAdjust.set("billstatus", billStatus);

        // 设置创建人
        String userID = RequestContext.get().getUserId();
        // The request user id is a string and is parsed to Long, so a non-numeric id would throw.
        balAdjust.set("creator", Long.valueOf(userID));
        // 创建时间
        balAdjust.set("createtime", new Date());
        balAdjust.set("bankaccountnumber", account.getString("bankaccountnumber"));
        //根据规则获取编号
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // When the service factory returns no code-rule service, an implementation is instantiated
        // by class name instead.
        if (codeRuleService == null) {
            codeRuleService = TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }
        // The number is requested last, once the record's fields are populated.
        final String number = codeRuleService.getNumber("cas_balanceadjust", balAdjust, null);
        balAdjust.set("billno", number);

        return balAdjust;
    }

    //是否生成余额调节表，若结账日期早于启用期，或者银行账户开户日期晚于结账日，跳过生成余额调节表
    private Boolean isCreateAdjustBalance(DynamicObject bankVc) {
        // 初始化财资时直接生成
        if(getOption().getVariables().containsKey("finishinit")){
            // When the "finishinit" option variable is present, every entity is generated without
            // the checks below.
            return true;
        }

        final DynamicObject org = bankVc.getDynamicObject("org");
        final QFilter filterRecEdc = new QFilter("org", "=", org.getPkValue());
        final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod",
                new QFilter[]{filterRecEdc});
        // An org with no cas_rec_edc record is skipped.
        if (EmptyUtil.isEmpty(dynamicObject)) {
            return false;
        }
        final Date dateEnd = bankVc.getDate("bizdateend");
        final DynamicObject startPeriod = dynamicObject.getDynamicObject("recperiod");
        final Date startPeriodBegin = startPeriod.getDate("begindate");
        // The first check uses the bizdateend field, and a null value skips the entity. A date
        // before the recperiod begin date also skips it.
        if (dateEnd == null) {
            return false;
        }
        if (dateEnd.compareTo(startPeriodBegin) < 0) {
            return false;
        }

        DynamicObject accountBank = bankVc.getDynamicObject("accountbank");
        // 开户日期
        final Date acctOpDate = accountBank.getDate("opendate");
        final Date endDate = bankVc.getDate("enddate");
        // This check uses the enddate field instead. For example, an account opened on the 15th
        // with an end date of the 10th is skipped. An equal timestamp still generates.
        final boolean checked = acctOpDate.getTime() > endDate.getTime();
        if (checked) {
            return false;
        }

        return true;
    }

}
