/*
 * Checks each bank reconciliation initialization record before its initialization is finished,
 * adding error messages per record. It gathers the org ids so the cashier status of all orgs loads
 * in one call. Each record then fails if it is already finished, if its org lacks a cashier
 * current period, or if its init period differs from that current period. It also fails if a bank
 * entry row's adjusted journal balance differs from its adjusted statement balance. Every failed
 * check adds its own message.
 */
package kd.fi.cas.validator.recinit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 银行对账初始化_结束初始化校验器
 */
public class RecInitFinishInitValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Records without an org are skipped here; if none has one, nothing is checked.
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
            DynamicObjectCollection entryBankList = recInit.getDynamicObjectCollection("entrybank");
            // 重新获取是否结束初始化的值
            Long id = recInit.getLong("id");
            // The stored flag from cas_rec_init replaces the one on the submitted record, so a
            // record already finished in the database is blocked even if the submitted data still
            // shows it unfinished. A record with no stored row keeps its own flag.
            if (id != null) {
                DynamicObject casRecInit = BusinessDataServiceHelper.loadSingle("cas_rec_init", "id, isfinishinit", new QFilter[]{new QFilter("id","=", id)});
                if (EmptyUtil.isNoEmpty(casRecInit)) {
                    isfinishinit = casRecInit.getBoolean("isfinishinit");
                }
            }
            //不允许重复操作
            if (isfinishinit) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已结束对账初始化，不允许重复操作。", "RecInitFinishInitValidator_0", "fi-cas-opplugin"));
            }

            // The lookup uses the org id as a string, matching the keys of the status map.
            DynamicObject orgInit = orgInitMap.get(org.getString("id"));
            DynamicObject currentPeriod = orgInit == null ? null : orgInit.getDynamicObject("currentperiod");
            //未结束出纳期初化，不允许结束对账初始化
            if (orgInit == null || currentPeriod == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("组织未结束出纳初始化，不允许结束对账初始化。", "RecInitFinishInitValidator_1", "fi-cas-opplugin"));
            }
            //组织当前期间已变化，请确认对账初始化期间是否正确，如需继续请先反结账使得当前期间与对账初始化期间相同，或者针对最新当前期间进行对账初始化。
            DynamicObject recInitPeriod = recInit.getDynamicObject("initperiod");
            if (currentPeriod != null && !currentPeriod.getPkValue().equals(recInitPeriod.getPkValue())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("组织当前期间已变化，请确认对账初始化期间是否正确，如需继续请先反结账使得当前期间与对账初始化期间相同，或者针对最新当前期间进行对账初始化。", "RecInitFinishInitValidator_2", "fi-cas-opplugin"));
            }

            for (DynamicObject entryBank : entryBankList) {
                BigDecimal journalSumBalanceAdj = entryBank.getBigDecimal("bank_journalsumbalanceadj");
                // Both balances are rounded to 10 decimal places before the comparison, so
                // differences beyond that are ignored; for example, 100.00000000001 and 100 both
                // become 100.0000000000 and pass.
                journalSumBalanceAdj = journalSumBalanceAdj.setScale(10, 4);
                BigDecimal statementBalanceAdj = entryBank.getBigDecimal("bank_statementbalanceadj");
                statementBalanceAdj = statementBalanceAdj.setScale(10, 4);
                if (journalSumBalanceAdj.compareTo(statementBalanceAdj) != 0) {
                    // Each unbalanced row adds its own message, naming that row's bank account and
                    // currency.
                    String msg = StringUtils.formatMessage(ResManager.loadKDString("银行账户“{0}{1}”的调整后日记账总余额与调整后对账单总余额不平衡，不能结束初始化。", "RecInitFinishInitValidator_3", "fi-cas-opplugin"),
                            new Object[]{entryBank.getDynamicObject("bank_accountbank").getString("name"), entryBank.getDynamicObject("bank_currency").getString("name")});
                    this.addErrorMessage(dataEntity, msg);
                }
            }

        }
    }
}
