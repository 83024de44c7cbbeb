/*
 * Completes the reconciliation initialization of cas_rec_init bills across the operation's events.
 * Before the transaction, for each bill whose organization already has a cas_rec_edc record for
 * the init period, it voids the initial bank statement and bank journal records of that period.
 * Inside the transaction, each bank entry gets a type 3 journal balance seeded from the entered
 * statement amounts. Each account the organization has authority over also gets a check result,
 * passed to the "balance" operation of cas_checkresult. A failure there throws, and then the bills
 * are saved and logged. After the transaction the finish flag is set and written with an update.
 */
package kd.fi.cas.opplugin.recinit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.business.helper.RecInitHepler;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recinit.RecInitFinishInitValidator;

/**
 * 日记账期初结束操作类
 */
public class RecInitFinishInitOp extends AbstractOperationServicePlugIn {

    /**
     * 记录边界字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are loaded into the entities the later events receive; initperiod,
        // org, creator, createtime, isfinishinit and the bank_ entry amounts are read below, so
        // removing them leaves those values unloaded.
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("isfinishinit");
        fields.add("initperiod");// 启用期间
        fields.add("creator");
        fields.add("createtime");

        // 出纳账录入初始日记账数据时记录边界字段
        fields.add("org");
        fields.add("cash_accountcash");
        fields.add("cash_currency");
        fields.add("cash_balance");

        // 银行账录入初始日记账数据时记录边界字段
        fields.add("bank_accountbank");
        fields.add("bank_currency");
        fields.add("bank_statementbalance");
        fields.add("bank_statementdebit");
        fields.add("bank_statementcredit");
        fields.add("bank_journalbalance");
        fields.add("bank_journalbalanceadj");
        fields.add("bank_journalsumbalanceadj");
        fields.add("bank_statementbalanceadj");
        fields.add("bank_equal");

        // 最顶级的未达账录入界面记录边界字段
        fields.add("currentperiod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Checks the bills with RecInitFinishInitValidator against cas_rec_init before the
        // operation proceeds.
        RecInitFinishInitValidator v = new RecInitFinishInitValidator();
        v.setEntityKey("cas_rec_init");
        e.addValidator(v);

        super.onAddValidators(e);
    }

    /**
     * 作废银行对账单，银行日记账的期初单据
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Runs before the transaction, so the voiding saves here are not part of it.
        DynamicObject[] dynamicObjects = e.getDataEntities();

        for (DynamicObject recInit : dynamicObjects) {
            DynamicObject initPeriod = recInit.getDynamicObject("initperiod");
            // Each bill must have an organization and an init period set, as both are dereferenced
            // without checks.
            Object orgId = recInit.getDynamicObject("org").getPkValue();

            //查询现金盘点录入的期间，银行对账录入的期间
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter periodFilter = new QFilter("recperiod", "=", initPeriod.getPkValue());
            // Only an existence test: voiding happens only when a cas_rec_edc record matches both
            // organization and init period.
            boolean exists = QueryServiceHelper.exists("cas_rec_edc", new QFilter[] {orgFilter, periodFilter});
            if (exists) {
                //说明已经录入过，将他的银行对账单，银行日记账的初始化数据作废掉
                updateOutDatas(orgId, initPeriod.getPkValue(), "cas_bankstatement");
                updateOutDatas(orgId, initPeriod.getPkValue(), "cas_bankjournal");
            }

        }
    }

    /**
     * 把对应初始化期间的期初单据作废掉
     * @param orgId
     * @param initPeriodId
     * @param outDataEntity
     */
    private void updateOutDatas(Object orgId, Object initPeriodId, String outDataEntity) {
        // Voids records of the given entity that belong to the organization, have period 0 and
        // carry this init period.
        QFilter oFilter = new QFilter("org", "=", orgId);
        QFilter pFilter = new QFilter("period", "=", 0l);
        QFilter recperiodFilter = new QFilter("recinitperiod", "=", initPeriodId);
        // Loads only id and isvalid, the only field changed.
        DynamicObject[] outDatas = BusinessDataServiceHelper.load(outDataEntity, "id,isvalid", new QFilter[] {oFilter, pFilter, recperiodFilter});
        if (outDatas != null && outDatas.length > 0) {
            for (DynamicObject outData : outDatas) {
                // 标记为无效，作废
                outData.set("isvalid", "1");
            }
            SaveServiceHelper.save(outDatas);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] recInits = e.getDataEntities();
        // The set removes duplicate organizations so one IN query serves every bill.
        Set<Long> orgSet = new HashSet<>(recInits.length);
        for (DynamicObject recInit : recInits) {
            DynamicObject org = recInit.getDynamicObject("org");
            orgSet.add(org.getLong("id"));
        }

        // 提前查询现金盘点期间
        DynamicObject[] recStartInits = BusinessDataServiceHelper.load("cas_rec_edc", "id, recperiod,org",
            new QFilter[] {new QFilter("org", "in", orgSet)});
        // key orgid
        Map<Long, DynamicObject> recPeriods = new HashMap<>(recStartInits.length);
        // Keyed by organization id; if an organization has several cas_rec_edc records, the last
        // one loaded wins.
        for (DynamicObject recStartInit : recStartInits) {
            recPeriods.put(recStartInit.getDynamicObject("org").getLong("id"), recStartInit.getDynamicObject("recperiod"));
        }

        // 遍历单据，为每个银行分录生成日记账余额和银行对账结果
        for (DynamicObject recInit : recInits) {
            RecInitHepler.reloadData(recInit);
            DynamicObject org = recInit.getDynamicObject("org");
            DynamicObject initPeriod = recInit.getDynamicObject("initperiod");
            DynamicObject recPeriod = recPeriods.get(recInit.getDynamicObject("org").getLong("id"));

            // 初始化银行账日记账余额数据
            DynamicObjectCollection entryBankList = recInit.getDynamicObjectCollection("entrybank");
            List<DynamicObject> statementBalances = new ArrayList<>(entryBankList.size());
            // 组织级银行对账结果
            List<DynamicObject> checkResults = new ArrayList<>(entryBankList.size());
            // Each bank entry costs one balance query plus a possible new object, so work grows
            // with the entry count.
            for (DynamicObject entrybank : entryBankList) {
                //先去查询银行日记账余额中有没有数据
                QFilter orgQFilter = new QFilter("org", "=", org.getPkValue());
                QFilter periodQFilter = new QFilter("period", "=", initPeriod.getPkValue());
                QFilter typeQFilter = new QFilter("type", "=", "3");//表示银行日记账
                QFilter currencyQFilter = new QFilter("currency", "=", entrybank.getDynamicObject("bank_currency").getPkValue());
                QFilter bankQFilter = new QFilter("accountbank", "=", entrybank.getDynamicObject("bank_accountbank").getPkValue());
                // Looks up an existing bank journal balance for the same organization, init
                // period, currency and account. Reusing it means repeating the finish overwrites
                // that record instead of adding a second one.
                DynamicObject existJournalBalance =BusinessDataServiceHelper.loadSingle("cas_journalbalance", new QFilter[] {orgQFilter, periodQFilter,typeQFilter,currencyQFilter,bankQFilter});
                DynamicObject journalbalance = null;
                if(EmptyUtil.isNoEmpty(existJournalBalance)){
                    journalbalance = existJournalBalance;
                }else {
                    journalbalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
                }

                // These values are written on both reused and new balances, so earlier contents
                // are replaced.
                DynamicObjectHelper.setValue(journalbalance, "type", "3");
                DynamicObjectHelper.setValue(journalbalance, "enable", 1);// 是否存在有效的日记账
                DynamicObjectHelper.setValue(journalbalance, "ctrlstrategy", 5);
                DynamicObjectHelper.setValue(journalbalance, "creator", recInit.getDynamicObject("creator"));
                DynamicObjectHelper.setValue(journalbalance, "createtime", recInit.getDate("createtime"));
                DynamicObjectHelper.setValue(journalbalance, "org", recInit.getDynamicObject("org"));
                DynamicObjectHelper.setValue(journalbalance, "period", initPeriod);

                DynamicObjectHelper.setValue(journalbalance, "accountbank",
                        entrybank.getDynamicObject("bank_accountbank"));
                DynamicObjectHelper.setValue(journalbalance, "currency", entrybank.getDynamicObject("bank_currency"));

                // Month start and month balance both take the entered statement balance, with no
                // month movement.
                DynamicObjectHelper.setValue(journalbalance, "monthstart",
                        entrybank.getBigDecimal("bank_statementbalance"));
                DynamicObjectHelper.setValue(journalbalance, "monthdebit", new BigDecimal(0));
                DynamicObjectHelper.setValue(journalbalance, "monthcredit", new BigDecimal(0));
                DynamicObjectHelper.setValue(journalbalance, "monthbalance",
                        entrybank.getBigDecimal("bank_statementbalance"));
                // 推算上年余额
                DynamicObjectHelper.setValue(journalbalance, "yearstart",
                        entrybank.getBigDecimal("bank_statementbalance")
                                .add(entrybank.getBigDecimal("bank_statementdebit"))
                                .subtract(entrybank.getBigDecimal("bank_statementcredit")));
                // yearstart above is balance plus debit minus credit, so balance 1000, debit 300
                // and credit 200 give 1100. Year debit and credit are the entered amounts, and
                // year balance equals the statement balance.
                DynamicObjectHelper.setValue(journalbalance, "yeardebit",
                        entrybank.getBigDecimal("bank_statementdebit"));
                DynamicObjectHelper.setValue(journalbalance, "yearcredit",
                        entrybank.getBigDecimal("bank_statementcredit"));
                DynamicObjectHelper.setValue(journalbalance, "yearbalance",
                        entrybank.getBigDecimal("bank_statementbalance"));
                DynamicObjectHelper.setValue(journalbalance, "openorg",
                        entrybank.getDynamicObject("bank_accountbank").getDynamicObject("openorg"));
                DynamicObjectHelper.setValue(journalbalance, "isbalanced", 0);
                statementBalances.add(journalbalance);

                // 本组织有权限的银行账户才生成银行对账结果
                if(AccountBankHelper.isAuthorityAccount(entrybank.getDynamicObject("bank_accountbank"),org)){
                    // A fresh check result is created each time; existing ones are not looked up
                    // here.
                    DynamicObject checkResult = BusinessDataServiceHelper.newDynamicObject("cas_checkresult");
                    checkResult.set("org", org);
                    checkResult.set("accountbank", entrybank.getDynamicObject("bank_accountbank"));
                    checkResult.set("currency", entrybank.getDynamicObject("bank_currency"));
                    // 结束日期为启用期间的前一个期间的最后一天
                    checkResult.set("enddate", DateUtils.getLastDay(initPeriod.getDate("begindate"), 1));
                    // The statement amount is the entered statement balance of the entry.
                    checkResult.set("stmtamt", entrybank.getBigDecimal("bank_statementbalance"));
                    checkResults.add(checkResult);
                }
            }
            // This bill's journal balances are saved before its check results go through the
            // balance operation.
            SaveServiceHelper.save(statementBalances.toArray(new DynamicObject[0]));
            OperateOption create = OperateOption.create();
            // These variables are handed to the "balance" operation through the option.
            create.setVariableValue("billstatus","C");
            create.setVariableValue("finishinit","true");
            // The call reports failure in its result instead of throwing. The message is then
            // raised as KDBizException, which stops the remaining bills in this loop.
            OperationResult result =OperateServiceHelper.execOperateWithoutThrow("balance", "cas_checkresult",checkResults.toArray(new DynamicObject[0]),create);
            if(!result.isSuccess()){
                String failResultMsg = CasHelper.getFailResultMsg(result);
                throw new KDBizException(failResultMsg);
            }
        }

        // 保存数据
        SaveServiceHelper.save(e.getDataEntities());

        // Logs the bills as an ADD to the balance model after they are saved.
        BalanceModelLogHelper.doBalanceModelLog(e.getDataEntities(), OperateType.ADD);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        // The finish flag is set only after the transaction has succeeded; the update below writes
        // it for every bill of the operation.
        for (DynamicObject recInit : e.getDataEntities()) {
            // 将初始化完成的field置为true
            DynamicObjectHelper.setValue(recInit, "isfinishinit", "1");
        }
        SaveServiceHelper.update(e.getDataEntities());
    }

}
