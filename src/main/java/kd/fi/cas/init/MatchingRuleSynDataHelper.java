/*
 * Clears the rule name on transaction details whose name no longer matches any enabled receipt and
 * payment rule. It first gathers the entry rule names of every rule with enable = 1. It then loads
 * every transaction detail, sets the name to null where it is filled in but not in that set, and
 * saves only the changed details in one batch.
 */
package kd.fi.cas.init;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 匹配规则数据同步：交易明细上记录的入账规则名称不属于任何可用收付入账规则时清空
 */
public class MatchingRuleSynDataHelper {
    public static void syncMatchingRule() {
        Set<String> names = new HashSet<>(16);
        for (DynamicObject rule : BusinessDataServiceHelper.load("cas_recpayrule", "id,entryentity.e_rulesname",
                new QFilter[]{new QFilter("enable", "=", "1")})) {
            Set<String> ruleNames = RecPayRuleHelper.getEntryRuleName(rule);
            // A rule that yields null names adds nothing to the set.
            if (ruleNames != null) {
                names.addAll(ruleNames);
            }
        }
        List<DynamicObject> changed = new ArrayList<>(16);
        // The empty filter array loads every transaction detail.
        for (DynamicObject detail : BusinessDataServiceHelper.load("bei_transdetail_cas", "id,rulename", new QFilter[0])) {
            String name = detail.getString("rulename");
            // Details with an empty rule name are left alone, and so are details whose name
            // belongs to an enabled rule.
            if (CasHelper.isNotEmpty(name) && !names.contains(name)) {
                detail.set("rulename", null);
                changed.add(detail);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
