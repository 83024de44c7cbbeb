/*
 * For each org in orgList, takes its checkout record from orgDynamic, resolves the period and the
 * finished reconciliation init, and builds one submitted balance adjustment for each account and
 * currency row, dated at period end. Journal and statement balances come from BalanceCountService.
 * BalanceAdjustHelper then adjusts each balance with the unchecked items from the other side. Call
 * the setters before calc. calc clears and refills adjustList and errorMsgs, which the getters
 * expose. The adjustments are built here but not saved.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 结账时计算余额调节表：为各组织对账初始化中的银行账户、币别，按结账期间的期末日生成已提交的余额调节表
 * （期末日已有非暂存余额调节表的账户不再生成）
 */
public class BalanceCalculateService {
    /**
     * Each id here needs an entry in orgDynamic whose period is set.
     */
    private List<Long> orgList = new ArrayList<>();
    private Map<Long, DynamicObject> orgDynamic = new HashMap<>();
    private final List<DynamicObject> adjustList = new ArrayList<>();
    /**
     * Messages for each org skipped by calc, keyed by org id.
     */
    private final Map<Long, List<String>> errorMsgs = new HashMap<>();
    private final BalanceCountService balanceCountService = new BalanceCountService();

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    public void setOrgDynamic(Map<Long, DynamicObject> orgDynamic) {
        this.orgDynamic = orgDynamic;
    }

    public Map<Long, List<String>> getErrorMsgs() {
        return errorMsgs;
    }

    public List<DynamicObject> getAdjustList() {
        return adjustList;
    }

    public List<DynamicObject> calc() {
        // Cleared first so that repeated calc runs do not accumulate results. The returned list is
        // this same field instance.
        adjustList.clear();
        errorMsgs.clear();
        for (Long orgId : orgList) {
            DynamicObject finalCheckOut = orgDynamic.get(orgId);
            DynamicObject period = PeriodHelper.getPeriodById(finalCheckOut.getDynamicObject("period").getLong("id"));
            DynamicObject recInit = BusinessDataServiceHelper.loadSingle("cas_rec_init", "id,entrybank",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("isfinishinit", "=", "1")});
            // If either the period or the finished init is missing, the org gets one message and
            // is skipped, while the remaining orgs still run.
            if (period == null || recInit == null) {
                errorMsgs.computeIfAbsent(orgId, k -> new ArrayList<>()).add(ResManager.loadKDString(
                        "组织未完成对账初始化或结账期间不存在，无法计算余额调节表。", "BalanceCalculateService_0", "fi-cas-business", new Object[0]));
                continue;
            }
            // This end date is the bizdate of new adjustments and the upper bound of every query.
            // existsAdjust pairs it with getDataFormat(endDate, true) as the lower bound, so it
            // checks that single end day.
            Date endDate = DateUtils.getDataFormat(period.getDate("enddate"), false);
            for (DynamicObject entry : recInit.getDynamicObjectCollection("entrybank")) {
                DynamicObject account = entry.getDynamicObject("bank_accountbank");
                DynamicObject currency = entry.getDynamicObject("bank_currency");
                // Rows without an account or currency are skipped. So are rows that already have a
                // non-SAVE adjustment for the same org, account and currency on the end day, so
                // reruns do not duplicate submitted ones. A SAVE-status adjustment does not block
                // a new one.
                if (account == null || currency == null || existsAdjust(orgId, account, currency, endDate)) {
                    continue;
                }
                // The org object comes from the checkout record, not from orgId.
                adjustList.add(createAdjust(finalCheckOut.getDynamicObject("org"), period, account, currency, endDate));
            }
        }
        return adjustList;
    }

    private boolean existsAdjust(long orgId, DynamicObject account, DynamicObject currency, Date endDate) {
        return QueryServiceHelper.exists("cas_balanceadjust", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("bankaccount", "=", account.getPkValue()), new QFilter("currency", "=", currency.getPkValue()),
                new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()),
                new QFilter("bizdate", ">=", DateUtils.getDataFormat(endDate, true)), new QFilter("bizdate", "<=", endDate)});
    }

    private DynamicObject createAdjust(DynamicObject org, DynamicObject period, DynamicObject account, DynamicObject currency, Date endDate) {
        long orgId = org.getLong("id");
        long acctId = account.getLong("id");
        long curId = currency.getLong("id");
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
        adjust.set("org", org);
        adjust.set("period", period);
        adjust.set("bankaccount", account);
        adjust.set("bankaccountnumber", account.getString("bankaccountnumber"));
        adjust.set("currency", currency);
        adjust.set("bizdate", endDate);
        adjust.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        adjust.set("creator", RequestContext.get().getCurrUserId());
        adjust.set("createtime", new Date());
        // Loaded again for each account row. When no cash management init exists, the journal
        // balance is zero.
        DynamicObject cashMgtInit = BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", "id,org,startperiod,entrybank",
                new QFilter[]{new QFilter("org", "=", orgId)});
        BigDecimal journal = cashMgtInit == null ? BigDecimal.ZERO
                : balanceCountService.getJournalBalance(cashMgtInit, orgId, acctId, curId, endDate);
        BigDecimal statement = balanceCountService.getStatmBalance(orgId, acctId, curId, endDate);
        // copy() gives each query its own date condition without changing this shared account,
        // currency and unchecked filter.
        QFilter unchecked = new QFilter("accountbank", "=", acctId).and("currency", "=", curId).and("ischeck", "!=", "1");
        // The journal balance is adjusted with unchecked bank statements up to the end date by
        // bizdate. The statement balance is adjusted with unchecked journal entries up to the end
        // date by bookdate.
        BalanceAdjustHelper.adJustAmount(adjust, journal, "cas_bankstatement",
                new QFilter[]{unchecked.copy().and("bizdate", "<=", endDate)}, false);
        BalanceAdjustHelper.adJustAmount(adjust, statement, "cas_bankjournal",
                new QFilter[]{unchecked.copy().and("bookdate", "<=", endDate)}, false);
        // The number is generated last, with the fully filled adjustment passed to the code rule
        // service.
        adjust.set("billno", ServiceFactory.getService(ICodeRuleService.class).getNumber("cas_balanceadjust", adjust, null));
        return adjust;
    }
}
