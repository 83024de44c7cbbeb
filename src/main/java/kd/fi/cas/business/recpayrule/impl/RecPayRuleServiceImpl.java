/*
 * After a rule is saved, loads the transaction details within the transfer's org scope, on the
 * debit side for pay rules and the credit side otherwise, and recomputes their rulename. A detail
 * whose rulename is set to a name outside the transfer's name set belongs to another rule and is
 * left alone. For every other detail the name becomes the first entry row whose condition matches,
 * but only when the rule is enabled and applies to the detail's company; otherwise the name is
 * cleared. Only details whose name actually changes are saved, in one batch.
 */
package kd.fi.cas.business.recpayrule.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.recpayrule.IRecPayRuleService;
import kd.fi.cas.business.recpayrule.transfer.SaveMatchDataTransfer;
import kd.fi.cas.helper.CasHelper;

/**
 * 规则保存后重新匹配交易明细（bei_transdetail_cas）：范围内未被其他规则匹配的明细，
 * 规则可用且适用其组织时记录第一条满足适用条件的入账规则名称（rulename），否则清空本规则原来记录的名称
 */
public class RecPayRuleServiceImpl implements IRecPayRuleService {
    private final SaveMatchDataTransfer transfer;

    public RecPayRuleServiceImpl(SaveMatchDataTransfer transfer) {
        this.transfer = transfer;
    }

    @Override
    public void match() {
        DynamicObject rule = transfer.getRule();
        // 收款规则匹配银行收入（贷方）的明细，付款规则匹配银行付出（借方）的明细
        QFilter filter = new QFilter("pay".equals(rule.getString("biztype")) ? "debitamount" : "creditamount", ">", 0);
        // A null org set means the scope is all orgs, so no company filter is added.
        if (transfer.getOrgs() != null) {
            filter.and(new QFilter("company", "in", transfer.getOrgs()));
        }
        Set<Object> ruleOrgs = RecPayRuleHelper.getEntryOrg(rule);
        boolean enable = "1".equals(rule.getString("enable"));
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject detail : BusinessDataServiceHelper.load("bei_transdetail_cas", "id,company,rulename,debitamount,creditamount,"
                + "description,oppunit,oppbanknumber,oppbank", new QFilter[]{filter})) {
            String old = detail.getString("rulename");
            // A detail passes this check when its rulename is empty or is one of this rule's old
            // or new names. Names held by other rules are never overwritten.
            if (CasHelper.isNotEmpty(old) && !transfer.getRuleNames().contains(old)) {
                continue;
            }
            DynamicObject company = detail.getDynamicObject("company");
            // A null ruleOrgs means the rule applies to every company. When the rule has an org
            // list, a detail with no company does not apply.
            boolean applies = enable && (ruleOrgs == null || (company != null && ruleOrgs.contains(company.getPkValue())));
            String name = applies ? matchRuleName(rule, detail) : null;
            // An empty old name is treated as null, so an empty name and a null result do not
            // count as a change. For example, old "" with name null is skipped, while old "A" with
            // name null is cleared and saved.
            if (!Objects.equals(CasHelper.isEmpty(old) ? null : old, name)) {
                detail.set("rulename", name);
                changed.add(detail);
            }
        }
        // The batch may be empty when no detail changed.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * Entry rows are checked in collection order and the first match wins. If no row matches, the
     * result is null, which clears the detail's name.
     */
    private String matchRuleName(DynamicObject rule, DynamicObject detail) {
        for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
            String filter = row.getString("e_datafilter_TAG");
            // An empty filter string is passed on as a null condition rather than parsed.
            CRCondition condition = CasHelper.isEmpty(filter) ? null : JSON.parseObject(filter, CRCondition.class);
            if (CasHelper.isMatchCondition(condition, detail)) {
                return row.getString("e_rulesname");
            }
        }
        return null;
    }
}
