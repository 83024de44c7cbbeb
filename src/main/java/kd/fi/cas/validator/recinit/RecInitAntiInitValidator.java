/*
 * Checks each bank reconciliation initialization record before it is reversed, adding error
 * messages to the record instead of throwing. It collects the org ids from all records first, so
 * the cashier status of every organization is loaded in one call. It then checks each record
 * against that shared map. A record fails if it is not finished, if its org has no cashier status
 * or current period, or if that current period differs from its init period. It also fails if its
 * initial unmatched statements or journals are already checked, or if balance adjustment tables
 * exist after the init period's end date. All checks run, so one record can collect several
 * messages.
 */
package kd.fi.cas.validator.recinit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银行对账初始化_反初始化校验器
 */
public class RecInitAntiInitValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Records without an org are left out here; if none has one, validation stops with no
        // errors.
        Set<Long> orgIdList = Arrays.stream(this.dataEntities)
                .filter(c -> c.getDataEntity().getDynamicObject("org") != null)
                .map(c -> c.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(orgIdList)) {
            return;
        }

        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIdList);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recInit = dataEntity.getDataEntity();
            DynamicObject org = recInit.getDynamicObject("org");

            boolean isfinishinit = recInit.getBoolean("isfinishinit");
            //只允许对已结束初始化的数据进行反初始化处理
            if (!isfinishinit) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只允许对已结束初始化的数据进行反初始化处理。", "RecInitAntiInitValidator_0", "fi-cas-opplugin"));
            }

            // The status map is keyed by the org id as a string, so the lookup uses getString
            // rather than getLong.
            DynamicObject orgInit = orgInitMap.get(org.getString("id"));

            DynamicObject currentPeriod = orgInit == null ? null : orgInit.getDynamicObject("currentperiod");
            //未结束出纳期初化，不允许反初始化
            if (orgInit == null || currentPeriod == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("组织未结束出纳初始化，不允许反初始化。", "RecInitAntiInitValidator_1", "fi-cas-opplugin"));
            }
            //组织当前期间已变化，请确认对账初始化期间是否正确，如需继续请先反结账使得当前期间与对账初始化期间相同。
            DynamicObject recInitPeriod = recInit.getDynamicObject("initperiod");
            // This compares only when a current period exists, so a missing cashier status
            // produces just the previous message and not this one as well.
            if (currentPeriod != null && !currentPeriod.getPkValue().equals(recInitPeriod.getPkValue())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("组织当前期间已变化，请确认对账初始化期间是否正确，如需继续请先反结账使得当前期间与对账初始化期间相同。", "RecInitAntiInitValidator_2", "fi-cas-opplugin"));
            }

            //初始化录入的未达账已被勾对
            QFilter oFilter = new QFilter("org", "=", org.getLong("id"));
            // Together the four filters match rows of this org whose period is 0, whose
            // recinitperiod is this record's init period and whose ischeck is "1"; one such row in
            // either the statement or the journal entity is enough to block.
            QFilter pFilter = new QFilter("period", "=", 0L);
            QFilter recperiodFilter = new QFilter("recinitperiod", "=", recInitPeriod.getPkValue());
            QFilter cFilter = new QFilter("ischeck", "=", "1");
            //存在已勾对的对账单、日记账
            boolean existsBS = QueryServiceHelper.exists("cas_bankstatement", new QFilter[]{oFilter, pFilter, recperiodFilter, cFilter});
            boolean existsBJ = QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{oFilter, pFilter, recperiodFilter, cFilter});
            if (existsBS || existsBJ) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化录入的未达账已被勾对，不允许反初始化。", "RecInitAntiInitValidator_3", "fi-cas-opplugin"));
            }

            Date endDate = recInitPeriod.getDate("enddate");
            // lessDate is derived from the init period's end date and is the exclusive lower
            // bound; the query fetches balance adjustment rows of this org with a bizdate after
            // it.
            Date lessDate = DateUtils.getDataFormat(endDate, false);

            // 存在余额调节表，则不允许反初始化， 如果期初日期的余额调节表的日期 大于 初始化结束日期，则不允许反初始化
            DynamicObjectCollection largerDateBalances = QueryServiceHelper.query("cas_balanceadjust", "org,bizdate,bankaccount.number,currency.name", new QFilter[]{
                    new QFilter("org", "=", org.getPkValue()),
                    new QFilter("bizdate", ">", lessDate)});

            if (EmptyUtil.isNoEmpty(largerDateBalances)) {
                String dateStr = DateUtils.formatString(endDate, "yyyy-MM-dd");
                List<String> errorList = new ArrayList<>(largerDateBalances.size());
                List<String> exsitBalanceList = new ArrayList<>(largerDateBalances.size());
                for (DynamicObject balance : largerDateBalances) {
                    final String accountNumber = balance.getString("bankaccount.number");
                    final String currencyName = balance.getString("currency.name");
                    // Account number and currency name form the key, so each account and currency
                    // pair gets one line; for example, three tables for one account in one
                    // currency produce a single line.
                    String key = accountNumber + currencyName;
                    if (exsitBalanceList.contains(key)) {
                        continue;
                    }
                    exsitBalanceList.add(key);
                    String error = String.format(ResManager.loadKDString("%1$s（%2$s）反初始化失败。系统中已存在%3$s之后的余额调节表，如需继续，请将%4$s之后的余额调节表删除后再进行操作。",
                            "RecInitAntiInitValidator_4", "fi-cas-opplugin"), accountNumber, currencyName, dateStr, dateStr);
                    errorList.add(error);
                }
                if (!errorList.isEmpty()) {
                    // All lines are joined by CRLF into one error message, so the user sees every
                    // blocking account at once.
                    String msg = String.join("\r\n", errorList);
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
