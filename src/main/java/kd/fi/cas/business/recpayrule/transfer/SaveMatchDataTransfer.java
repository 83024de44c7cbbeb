/*
 * Fixes the rematch scope that RecPayRuleServiceImpl reads: the saved rule, the union of the old
 * and new org sets (null meaning all orgs), and the union of the old and new rule names.
 * Everything is computed once in the constructor.
 */
package kd.fi.cas.business.recpayrule.transfer;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;

/**
 * 规则保存后重新匹配的范围：保存后的规则，修改前后的适用组织（null 为全组织）与入账规则名称
 */
public class SaveMatchDataTransfer {
    private final DynamicObject rule;
    private final Set<Object> orgs;
    /**
     * If both old and new names are null, this set stays empty, and only details with an empty
     * rulename are rematched.
     */
    private final Set<String> ruleNames = new HashSet<>(8);

    public SaveMatchDataTransfer(DynamicObject rule, Set<Object> oldOrgs, Set<String> oldRuleNames) {
        this.rule = rule;
        Set<Object> newOrgs = RecPayRuleHelper.getEntryOrg(rule);
        // 修改前后任一为全组织（修改前有规则名称而无组织即为全组织）时，范围为全组织
        if (newOrgs == null || (oldOrgs == null && oldRuleNames != null)) {
            this.orgs = null;
        } else {
            this.orgs = new HashSet<>(newOrgs);
            if (oldOrgs != null) {
                this.orgs.addAll(oldOrgs);
            }
        }
        if (oldRuleNames != null) {
            ruleNames.addAll(oldRuleNames);
        }
        Set<String> newNames = RecPayRuleHelper.getEntryRuleName(rule);
        if (newNames != null) {
            ruleNames.addAll(newNames);
        }
    }

    public DynamicObject getRule() {
        return rule;
    }

    public Set<Object> getOrgs() {
        return orgs;
    }

    public Set<String> getRuleNames() {
        return ruleNames;
    }
}
