/*
 * Runs automatic reconciliation between bank statement rows and bank journal rows during an
 * operation's transaction. For each selected record it builds one parameter map (org, currency,
 * account, date range, unreach flag) and passes the list to BankAutoMatchCheckHelper.autoMatchCal,
 * which returns matched id groups per rule. It then takes distributed locks on every statement and
 * journal id and skips any group that touches an id whose lock failed. For each remaining group it
 * re-queries the rows, checks amounts and the latest non-draft balance adjustment, and builds a
 * cas_checkedresult object. Successful results are saved in one batch and their rows flagged
 * fischeck=1; locked ids are kept in two instance sets until return or rollback releases them.
 */
package kd.fi.cas.opplugin.checkAcct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.BankAutoMatchCheckHelper;
import kd.fi.cas.business.helper.CheckResult;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.checkAcct.BankCheckValidator;

/**
 * The two lock sets are instance state: autoMatch fills them, and releaseLock empties them when
 * the operation returns or rolls back, so ids carry between those calls only within the same
 * plugin instance.
 */
public class BankAutoMatchCheckOp  extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(BankAutoMatchCheckOp.class);
    /**
     * Fields read from cas_reconciliationrule for one rule id; because two of them are entry
     * fields, the query can yield several rows for one rule, which setRuleToMatchResult combines.
     */
    private static final String[] staticMatchField = new String[]{"id", "entryentity.e_rulesname", "entryentity.e_datafilterdesc_real_TAG"};
    /**
     * 加锁成功的银行流水id
     **/
    private final Set<String> LOCK_SRC_STATEMENT_IDS = new HashSet<>(10);
    /**
     * 加锁成功的日记账id
     **/
    private final Set<String> LOCK_TAR_JOURNAL_IDS = new HashSet<>(10);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Matching runs in the begin-transaction phase, so the fischeck updates and the result
        // save happen there, and rollbackOperation can release the locks if that phase fails.
        super.beginOperationTransaction(e);
        autoMatch(e);
    }

    @Deprecated
    private void autoMatch(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // One parameter map per selected record, in the same order as the data entities.
        List<Map<String, Object>> dataMap = new ArrayList<>(dataEntities.length);
        // Declared outside the loop, so once a range is set for one record it carries over to the
        // next; with no option variables, the fallback computed for the first record is reused for
        // all later ones.
        Date bizDate=null;
        Date bizDateend=null;
        for (int i = 0; i < dataEntities.length; i++) {
            Map<String, Object> map = new HashMap<>();
            DynamicObject data = dataEntities[i];
            long orgId = data.getLong("org.id");
            long currencyId = data.getLong("currency.id");
            long accountbankId = data.getLong("accountbank.id");
            // Stays false unless the bizdate/bizdateend branch reads the record's own unreachdata
            // value or the record has no such property.
            Boolean isUnreach =Boolean.FALSE;
            // The bizdate/bizdateend pair takes priority; the checkBeginDate/checkEndDate pair is
            // used only when both are present and non-null. Both pairs are parsed with the same
            // date-time pattern.
            if (getOption().containsVariable("bizdate") && getOption().containsVariable("bizdateend")) {
                bizDate =DateUtils.stringToDate(getOption().getVariableValue("bizdate"), "yyyy-MM-dd HH:mm:ss");
                bizDateend = DateUtils.stringToDate(getOption().getVariableValue("bizdateend"), "yyyy-MM-dd HH:mm:ss");
                isUnreach=data.getBoolean("unreachdata");
            }else if(getOption().containsVariable("checkBeginDate") && null != getOption().getVariableValue("checkBeginDate")
                    && getOption().containsVariable("checkEndDate")&& null != getOption().getVariableValue("checkEndDate")){
                bizDate =DateUtils.stringToDate(getOption().getVariableValue("checkBeginDate"), "yyyy-MM-dd HH:mm:ss");
                bizDateend = DateUtils.stringToDate(getOption().getVariableValue("checkEndDate"), "yyyy-MM-dd HH:mm:ss");
                logger.info("操作自动对账开始日期：{}，结束日期：{}",bizDate, bizDateend);
            }
            // A record without an unreachdata property is always treated as unreach, whichever
            // branch ran.
            if(!data.containsProperty("unreachdata") ){
                isUnreach = Boolean.TRUE;
            }
            // Fallback range: the start comes from DateUtils.getFrontDay with the current date and
            // 90, and the end from the current date.
            if(bizDate == null){
                bizDate = DateUtils.getFrontDay(new Date(), 90);
            }
            if(bizDateend == null){
                bizDateend = new Date();
            }
            // These keys are what autoMatchCal reads; accountbank, currency and org are stored as
            // raw long ids.
            map.put("org", orgId);
            map.put("currency", currencyId);
            map.put("accountbank", accountbankId);
            map.put("bizdate", bizDate);
            map.put("bizdateend", bizDateend);
            map.put("unreachdata", isUnreach);
            dataMap.add(map);
            logger.info(String.format("对账参数：orgId:%s、currency:%s、accountbankId:%s、bizdate:%s、bizdateend:%s", orgId, currencyId, accountbankId, map.get("bizdate"), map.get("bizdateend")));
        }
        // Each CheckResult carries a rule id, its date range and a list of CompareResult groups,
        // whose source ids are statement ids and whose target ids are journal ids.
        List<CheckResult> results = BankAutoMatchCheckHelper.autoMatchCal(dataMap);
        List<DynamicObject> resultList = new ArrayList<DynamicObject>();
        List<Object> successPkIds = new ArrayList<Object>();
        List<OperateErrorInfo> operateErrors = new ArrayList<>();
        // Counts every group that passes the lock check, including groups that insertMatchResult
        // later rejects.
        int billCount = 0;
        if (results != null && results.size() > 0) {
            Set<Object> srcAllIds = new HashSet<>();
            Set<Object> tagAllIds = new HashSet<>();
            //获取加锁数据
            Set<String> srcLockIds = getLockIds(results, true);
            Set<String> tarLockIds = getLockIds(results, false);
            // The returned map gives true or false per id; an id mapped to null lands in neither
            // the success set nor the failed set below.
            Map<String, Boolean> srcLockMap = MutexServiceHelper.batchRequest(new ArrayList<>(srcLockIds),
                    "cas_checkresult", "check_lock_statement_key");
            Map<String, Boolean> tarLockMap = MutexServiceHelper.batchRequest(new ArrayList<>(tarLockIds),
                    "cas_checkresult", "check_lock_journal_key");
            //获取加锁成功的值
            Set<String> srcLockSuccessIds = srcLockMap.entrySet().stream().filter(s -> s.getValue() != null && s.getValue()).map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            Set<String> tarLockSuccessIds = tarLockMap.entrySet().stream().filter(t -> t.getValue() != null && t.getValue()).map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            //记录加锁成功的id，操作结束或回滚时释放
            LOCK_SRC_STATEMENT_IDS.addAll(srcLockSuccessIds);
            LOCK_TAR_JOURNAL_IDS.addAll(tarLockSuccessIds);
            //获取加锁失败的id，跳过这些对账结果
            Set<String> srcLockFailedIds = srcLockMap.entrySet().stream().filter(s -> s.getValue() != null && !s.getValue()).map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            Set<String> tarLockFailedIds = tarLockMap.entrySet().stream().filter(t -> t.getValue() != null && !t.getValue()).map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            for (CheckResult result : results) {
                List<CompareResult> rs = result.getCompareResults();
                Object ruleId = result.getRuleId();
                if (EmptyUtil.isEmpty(rs)) {
                    continue;
                }
                for (CompareResult cs : rs) {
                    //只要对账结果中包含分布式锁加锁失败的id，都跳过
                    if (haveLockFailedId(srcLockFailedIds, cs.getSrcIdSet())) {
                        logger.info("auto check lock srcIds failed {}", cs);
                        continue;
                    }
                    if (haveLockFailedId(tarLockFailedIds, cs.getTarIdSet())) {
                        logger.info("auto check lock tarIds failed {}", cs);
                        continue;
                    }
                    billCount += 1;
                    // Copied into fresh sets before being passed to insertMatchResult.
                    Set<Object> srcIds = new HashSet<>();
                    Set<Object> tagIds = new HashSet<>();
                    srcIds.addAll(cs.getSrcIdSet());
                    tagIds.addAll(cs.getTarIdSet());
                    // The key is generated before building, so a rejected group can still be
                    // reported against a primary key even though nothing is saved under it.
                    Object pk = DB.genLongId(EntityMetadataCache.getDataEntityType("cas_checkedresult").getAlias());
                    MatchResult matchResult = insertMatchResult(srcIds, tagIds, ruleId, pk, result);
                    // An empty error message is the success signal; in that case getCheckRes is
                    // set.
                    if (StringUtils.isEmpty(matchResult.getErrorMessage())) {
                        resultList.add(matchResult.getCheckRes());
                        successPkIds.add(matchResult.getCheckRes().getPkValue());
                        // 收集所有已勾对的流水id和日记账id，以做后面的批量更新处理
                        srcAllIds.addAll(cs.getSrcIdSet());
                        tagAllIds.addAll(cs.getTarIdSet());
                    } else {
                        operateErrors.add(convertErrors(pk, matchResult));
                    }
                }
            }

            // Both the flag update and the save run only when at least one group succeeded, and
            // the flags are updated before the results are saved.
            if (!resultList.isEmpty()) {
                // 批量更新流水和日记账的勾对标志
                updateIsCheck(srcAllIds, tagAllIds);

                SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
            }

        }
        // Any single rejected group marks the whole operation unsuccessful, while successPkIds
        // still lists the groups that were saved.
        if (!CollectionUtils.isEmpty(operateErrors)) {
            operationResult.setSuccess(false);
            operationResult.setAllErrorInfo(operateErrors);
            operationResult.setShowMessage(false);
        } else {
            operationResult.setSuccess(true);
        }
        operationResult.setSuccessPkIds(successPkIds);
        operationResult.setBillCount(billCount);
    }

    /**
     * Wraps a rejected group's message as an Error-level entry keyed by the pre-generated primary
     * key.
     */
    private OperateErrorInfo convertErrors(Object pk, MatchResult matchResult) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setMessage(matchResult.getErrorMessage());
        operateErrorInfo.setPkValue(pk);
        return operateErrorInfo;
    }

    /**
     * Builds each IN list with StringUtils.setToString and runs each update on the DB route of its
     * own entity, so statements and journals may go to different routes.
     */
    private void updateIsCheck(Set<Object> srcAllIds, Set<Object> tagAllIds) {
        RequestContext.get().getUserId();
        String stateSql = "update t_cas_bankstatement set fischeck=1 where fid in " + StringUtils.setToString(srcAllIds);
        DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankstatement").getDBRouteKey()), stateSql, new Object[0]);
        String journalSql = "update t_cas_bankjournal set fischeck=1 where fid in " + StringUtils.setToString(tagAllIds);
        DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankjournal").getDBRouteKey()), journalSql, new Object[0]);
    }

    /**
     * Adds the debit and credit amounts of all statements and all journals together and returns
     * true when total debit equals total credit. Example: statement credit 100 with journal debit
     * 100 gives 100 = 100, true; statement debit 100 with journal debit 100 gives 200 against 0,
     * false.
     */
    private boolean checkAmount(DynamicObjectCollection statms, DynamicObjectCollection journals) {
        BigDecimal debitAmount = BigDecimal.ZERO;
        BigDecimal creditAmount = BigDecimal.ZERO;
        for (DynamicObject statm : statms) {
            debitAmount = debitAmount.add(statm.getBigDecimal("debitamount"));
            creditAmount = creditAmount.add(statm.getBigDecimal("creditamount"));
        }
        for (DynamicObject journal : journals) {
            debitAmount = debitAmount.add(journal.getBigDecimal("debitamount"));
            creditAmount = creditAmount.add(journal.getBigDecimal("creditamount"));
        }
        return debitAmount.compareTo(creditAmount) == 0;
    }

    /**
     * Returns a MatchResult holding either a built, unsaved cas_checkedresult or an error message;
     * nothing is written to the database here.
     */
    private MatchResult insertMatchResult(Set<Object> srcIds, Set<Object> tagIds,
                                          Object ruleId, Object pk, CheckResult r) {
        Date bizData = r.getBizData();
        Date bizDataEnd = r.getBizDataEnd();
        boolean unReachData = r.getUnReachData();
        // Ids must be Strings holding numbers: a non-String element makes the cast throw, and a
        // non-numeric string makes Long.valueOf throw.
        List<Long> srcIdsList = new ArrayList<Long>(10);
        for (Iterator srcIdsIt = srcIds.iterator(); srcIdsIt.hasNext(); ) {
            String next = (String) srcIdsIt.next();
            srcIdsList.add(Long.valueOf(next));
        }
        List<Long> tagIdsList = new ArrayList<Long>(10);
        for (Iterator tagIdsIt = tagIds.iterator(); tagIdsIt.hasNext(); ) {
            String next = (String) tagIdsIt.next();
            tagIdsList.add(Long.valueOf(next));
        }

        QFilter[] srcFilter = {new QFilter("id", "in", srcIdsList)};
        QFilter[] tagFilter = {new QFilter("id", "in", tagIdsList)};
        // Rows are re-read from the database instead of taken from the helper, so the amounts,
        // dates and fields used below are the current stored values.
        DynamicObjectCollection statms = QueryServiceHelper.query("cas_bankstatement",
                getfields("cas_bankstatement"), srcFilter);
        DynamicObjectCollection journals = QueryServiceHelper.query("cas_bankjournal",
                getfields("cas_bankjournal"), tagFilter);
        MatchResult result = new MatchResult();
        //流水和日记账都存在时才生成对账结果
        if (EmptyUtil.isNoEmpty(statms) && EmptyUtil.isNoEmpty(journals)) {
            logger.info("--->> BankAutoMatchCheckOp.insertMatchResult(): statms.size()={},journals.size()={}",
                    statms.size(), journals.size());
            //如果组合的银行流水、日记账借贷金额不相等
            if (!checkAmount(statms, journals)) {
                logger.info("<<--- BankAutoMatchCheckOp.insertMatchResult(): checkAmount result=fasle");
                result.setErrorMessage(String.format(ResManager.loadKDString("无自动对账结果。%1$s - %2$s 期间内无符合自动对账规则的数据。",
                        "BankAutoMatchCheckOp_3", "fi-cas-opplugin", new Object[0]),
                        DateUtils.formatString(bizData, "yyyy-MM-dd"), DateUtils.formatString(bizDataEnd, "yyyy-MM-dd")));
                return result;
            }

            // The first statement supplies org, account and currency for the balance check and the
            // result header; the group is taken to share these values.
            DynamicObject statm = statms.get(0);
            // Only the latest non-draft balance adjustment for that org, account and currency
            // matters here.
            DynamicObject balance = getLastBalanceAdjust(statm);
            if(balance != null) {
                Date bizDate = balance.getDate("bizdate");
                Date stateDate = null;
                Date journalDate = null;
                // Keeps the latest statement bizdate; the loop below does the same for journal
                // bookdate.
                for (DynamicObject stateColl : statms) {
                    Date tempDateState  = stateColl.getDate("bizdate");
                    stateDate =  stateDate == null?tempDateState:(stateDate.before(tempDateState)?tempDateState:stateDate);
                }
                for (DynamicObject journalColl : journals) {
                    Date tempDateJournal  = journalColl.getDate("bookdate");
                    journalDate =  journalDate == null?tempDateJournal:(journalDate.before(tempDateJournal)?tempDateJournal:journalDate);
                }
                // When the org's boolean parameter cs095 is false and both latest dates fall on or
                // before the adjustment's bizdate, the group is rejected. Example: adjustment on
                // day 10, latest statement on day 8 and latest journal on day 9 are blocked; a
                // journal on day 11 lets the group through.
                boolean isBoolean = SystemParameterHelper.getParameterBoolean(DynamicObjectHelper.getPk(statm, "org"), "cs095");
                if(!isBoolean && stateDate != null && journalDate != null && stateDate.compareTo(bizDate) <= 0 && journalDate.compareTo(bizDate) <= 0 ) {
                    String message = "";
                    // The period text is left empty for unreach runs, so that message names no
                    // date range.
                    if(!unReachData) {
                        message = String.format(ResManager.loadKDString("%1$s - %2$s 期间内", "BankAutoMatchCheckOp_2", "fi-cas-opplugin", new Object[0]), DateUtils.formatString(bizData, "yyyy-MM-dd"), DateUtils.formatString(bizDataEnd, "yyyy-MM-dd"));
                    }
                    result.setErrorMessage(String.format(ResManager.loadKDString("无自动对账结果。%s存在非暂存状态的余额调节表，无法勾对。",
                            "BankAutoMatchCheckOp_4", "fi-cas-opplugin", new Object[0]), message));
                    return result;
                }
            }
            // Looks up the rule by the id carried on the CheckResult; an empty result only leaves
            // the rule fields unset.
            QFilter listFilter = new QFilter("id", "=", ruleId);
            DynamicObjectCollection matchs = QueryServiceHelper.query("cas_reconciliationrule",
                    String.join(",", staticMatchField), new QFilter[]{listFilter});

            // The header takes its primary key from the pre-generated pk, so the error path and
            // the saved object use the same key.
            DynamicObject checkResult = BusinessDataServiceHelper.newDynamicObject("cas_checkedresult");
            checkResult.set("checktype", "byauto");
            checkResult.set("id", pk);
            checkResult.set("checkdate", new Date());
            checkResult.set("accountbank", statm.get("accountbank"));
            checkResult.set("currency", statm.get("currency"));
            checkResult.set("company", statm.get("org"));
            checkResult.set("creator", CasHelper.getCurrentUser());
            checkResult.set("modifier", CasHelper.getCurrentUser());
            checkResult.set("createtime", new Date());
            //批次号
            checkResult.set("batchno", "1");

            setRuleToMatchResult(checkResult, matchs);
            addEntryResult(checkResult, statms, journals);
            result.setCheckRes(checkResult);
            return result;
        }
        logger.info("--->> BankAutoMatchCheckOp.insertMatchResult(): statms is null,journals is null");

        result.setErrorMessage(String.format(ResManager.loadKDString("无自动对账结果。%1$s - %2$s 期间内无符合自动对账规则的数据。",
                "BankAutoMatchCheckOp_3", "fi-cas-opplugin", new Object[0]),
                DateUtils.formatString(bizData, "yyyy-MM-dd"), DateUtils.formatString(bizDataEnd, "yyyy-MM-dd")));

        return result;
    }

    /**
     * 查询与流水同组织、账户、币别的最近一张非暂存余额调节表
     */
    public static DynamicObject getLastBalanceAdjust(DynamicObject statm){
        QFilter filter = new QFilter("org", "=", statm.get("org"))
                .and(new QFilter("bankaccount", "=", statm.get("accountbank")))
                .and(new QFilter("currency", "=", statm.get("currency")))
                .and("billstatus", "!=", BillStatusEnum.SAVE.getValue())
                .and("period","!=",0L);
        DynamicObjectCollection balances = QueryServiceHelper.query("cas_balanceadjust",
                "id,billstatus,bizdate", new QFilter[]{filter},
                "bizdate desc",1);
        if(balances != null && balances.size()>0){
            return balances.get(0);
        }
        return null;
    }

    private void setRuleToMatchResult(DynamicObject checkResult, DynamicObjectCollection matchs) {
        // With no rule rows, matchruleid and matchrule_tag stay unset.
        if (matchs == null || matchs.size() == 0) {
            return;
        }
        // Tag values from every rule row are appended with no separator, and matchruleid comes
        // from the first row only.
        StringBuilder ruleTag = new StringBuilder(128);
        matchs.forEach(match -> {
            ruleTag.append(match.get("entryentity.e_datafilterdesc_real_TAG"));
        });
        checkResult.set("matchruleid", matchs.get(0).get("id"));
        checkResult.set("matchrule_tag", ruleTag);
    }

    /**
     * Statement rows are added to the entry collection before journal rows, and both kinds share
     * the same "entry" collection.
     */
    private void addEntryResult(DynamicObject checkResult, DynamicObjectCollection statms, DynamicObjectCollection journals) {
        setEntryValue(statms, checkResult, "cas_bankstatement");
        setEntryValue(journals, checkResult, "cas_bankjournal");
    }

    /**
     * For each row, the header amount adds the debit if it is non-zero, otherwise the credit. The
     * direction reflects only the last row processed. Example: rows debit 50 and credit 30 give
     * amount 80 and direction "credit".
     */
    private void setEntryValue(DynamicObjectCollection colls, DynamicObject checkResult, String bizObject) {
        BigDecimal amount = BigDecimal.ZERO;
        String direction = null;
        DynamicObjectCollection entry = checkResult.getDynamicObjectCollection("entry");
        for (DynamicObject coll : colls) {
            DynamicObject row = entry.addNew();
            row.set("org", coll.get("org"));
            // Statements use bizdate and journals use bookdate, matching the fields each getfields
            // list requests.
            row.set("bizdate", coll.getDate("cas_bankstatement".equals(bizObject) ?
                    "bizdate" : "bookdate"));
            row.set("debitamount", coll.getBigDecimal("debitamount"));
            row.set("creditamount", coll.getBigDecimal("creditamount"));
            row.set("bizobject", bizObject); //银行单据实体类型
            row.set("bizobjectid", coll.get("id"));
            row.set("oppunit", coll.getString("oppunit"));
            row.set("description", coll.getString("description"));
            row.set("settlementnumber", coll.getString("settlementnumber"));
            row.set("settlementtype", coll.get("settlementtype"));
            row.set("ischeck", "1");
            // Only statements carry a voucher number; journal rows get an empty string.
            row.set("vouchernumber", "cas_bankstatement".equals(bizObject) ? coll.getString("vouchernumber") : ""); //银行业务凭证号
            // 银行流水金额、银行日记帐金额
            amount = amount.add(coll.getBigDecimal("debitamount").signum() != 0 ?
                    coll.getBigDecimal("debitamount") : coll.getBigDecimal("creditamount"));
            direction = coll.getBigDecimal("debitamount").signum() != 0 ?
                    "debit" : "credit";
            if ("cas_bankjournal".equals(bizObject)) {
                row.set("pddate", coll.get("pddate"));
                row.set("avddate", coll.get("avddate"));
                row.set("sysdate", coll.get("createtime"));
                row.set("oppacctnumber", coll.get("oppacctnumber"));
                row.set("sourcebillnumber", coll.get("sourcebillnumber"));
                // The journal source is stored with a "0" prefix; for example, a source of 3
                // becomes "03".
                row.set("source", "0" + coll.get("source"));
                row.set("cashier", coll.get("cashier"));
                row.set("bankcheckflag_tag", coll.getString("bankcheckflag_tag"));
                row.set("bankcheckflag", coll.getString("bankcheckflag"));
                //分录扩展字段
                Set<String> props = EntityPropertyHelper.setPropsByEntityExt(row);
                if(props.size()>0){
                    props.forEach(p->{
                        row.set(p,coll.get(p));
                    });
                }
            } else {
                // Statements use oppaccountnumber as the source for the entry's oppacctnumber
                // field.
                row.set("bankcheckflag", coll.getString("bankcheckflag"));// 银行对账标志
                row.set("oppacctnumber", coll.get("oppaccountnumber"));
                row.set("balanceamt", coll.get("balanceamt"));
                row.set("tradenumber", coll.get("tradenumber"));
                row.set("bankvouvherno", coll.get("bankvouvherno"));
                row.set("source", coll.get("source"));
            }
        }
        // Writes the summed amount and last direction to the statement or journal header fields,
        // based on which entity this call handled.
        if ("cas_bankstatement".equals(bizObject)) {
            checkResult.set("stateamount", amount);
            checkResult.set("statedirection", direction);
        } else {
            checkResult.set("journalamount", amount);
            checkResult.set("journaldirection", direction);
        }
    }

    /**
     * The base field list is shared by both entities; each entity then appends the extra fields
     * that setEntryValue reads for it, and any other entity name gets only the base list.
     */
    private String getfields(String entityName) {
        String fields = "id,org,accountbank,currency,bizdate,debitamount,creditamount,oppunit,description,settlementnumber,settlementtype,ischeck,source";
        if("cas_bankjournal".equals(entityName)){
            // A blank entry row of cas_checkedresult is used to list the extension fields, so the
            // journal query requests the same names that setEntryValue later copies.
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("cas_checkedresult").findProperty("entry");
            DynamicObject entryObject = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
            Set<String> props = EntityPropertyHelper.setPropsByEntityExt(entryObject);
            if(props.size()>0){
                fields+=","+ String.join(",",props);
            }
            return fields+",avddate,pddate,feepayer,createtime,oppacctnumber,sourcebillnumber,cashier,bookdate,bankcheckflag,bankcheckflag_tag";
        }else if("cas_bankstatement".equals(entityName)){
            return fields+",ratesdate,bankvouvherno,tradenumber,oppaccountnumber,balanceamt,vouchernumber,bankcheckflag";
        }
        return fields;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("accountbank");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bizdateend");
        e.getFieldKeys().add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // BankCheckValidator runs before the transaction phase, so records it rejects do not reach
        // autoMatch.
        e.addValidator(new BankCheckValidator());
    }


    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        //操作完成后释放分布式锁
        releaseLock();
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        //操作回滚也必须释放分布式锁
        releaseLock();
    }

    /**
     * Each set is cleared after release, so when both return and rollback call this method, the
     * second call does nothing.
     */
    private void releaseLock() {
        if (!LOCK_SRC_STATEMENT_IDS.isEmpty()) {
            MutexServiceHelper.batchRelease(new ArrayList<>(LOCK_SRC_STATEMENT_IDS), "cas_checkresult",
                    "check_lock_statement_key");
            LOCK_SRC_STATEMENT_IDS.clear();
        }
        if (!LOCK_TAR_JOURNAL_IDS.isEmpty()) {
            MutexServiceHelper.batchRelease(new ArrayList<>(LOCK_TAR_JOURNAL_IDS), "cas_checkresult",
                    "check_lock_journal_key");
            LOCK_TAR_JOURNAL_IDS.clear();
        }
    }

    /**
     * 根据分布式加锁结果判定，是否有加锁失败的，有则跳过
     *
     * @param lockFailedIds 加锁失败的id集合
     * @param ids           其中的一个id集合
     * @return true:有其中一个id属于加锁失败的，不再后续处理
     */
    private boolean haveLockFailedId(Set<String> lockFailedIds, Set<Object> ids) {
        if (EmptyUtil.isEmpty(lockFailedIds) || EmptyUtil.isEmpty(ids)) {
            return false;
        }
        Set<String> isStrSet = ids.stream().map(Objects::toString).collect(Collectors.toSet());
        for (String lockFailedId : lockFailedIds) {
            if (isStrSet.contains(lockFailedId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the string forms of all source or all target ids across every result; duplicates
     * shared by several groups are locked only once.
     */
    private Set<String> getLockIds(List<CheckResult> results, boolean isSrc) {
        Set<String> idStrSet = new HashSet<>(10);
        for (CheckResult result : results) {
            List<CompareResult> rs = result.getCompareResults();
            if (EmptyUtil.isEmpty(rs)) {
                continue;
            }
            for (CompareResult r : rs) {
                if (isSrc) {
                    if (EmptyUtil.isNoEmpty(r.getSrcIdSet())) {
                        Set<String> srcIds = r.getSrcIdSet().stream().map(Objects::toString).collect(Collectors.toSet());
                        idStrSet.addAll(srcIds);
                    }
                } else {
                    if (EmptyUtil.isNoEmpty(r.getTarIdSet())) {
                        Set<String> tarIds = r.getTarIdSet().stream().map(Objects::toString).collect(Collectors.toSet());
                        idStrSet.addAll(tarIds);
                    }
                }
            }
        }
        return idStrSet;
    }



}
