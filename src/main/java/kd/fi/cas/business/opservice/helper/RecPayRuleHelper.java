/*
 * Reads enabled receipt and payment posting rules and picks, for a bill generated from a bank
 * flow, the first rule row whose organization scope and data filter fit. Rules are loaded in
 * number order, and rows are taken in entry order, so the first fitting row wins. Row filters are
 * tested against the source flow when the bill has one, and otherwise against the bill itself. The
 * result map carries the rule name, fund flow item, remark and the payment-side or receipt-side
 * type and party.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * 收付入账规则（cas_recpayrule）
 */
public class RecPayRuleHelper {

    private static final String RULE_ENTITY = "cas_recpayrule";

    /**
     * 规则适用组织id，适用全组织时返回 null
     */
    public static Set<Object> getEntryOrg(DynamicObject rule) {
        // Returning null on empty marks an all-organization rule. A rule whose org rows are all
        // blank is also treated as all-organization.
        Set<Object> orgIds = new HashSet<>(4);
        for (DynamicObject row : rule.getDynamicObjectCollection("org_entry")) {
            DynamicObject org = row.getDynamicObject("u_org");
            if (org != null) {
                orgIds.add(org.getPkValue());
            }
        }
        return orgIds.isEmpty() ? null : orgIds;
    }

    /**
     * 规则中的入账规则名称，没有时返回 null
     */
    public static Set<String> getEntryRuleName(DynamicObject rule) {
        // Blank names are skipped. If none remain, the result is null rather than an empty set.
        Set<String> names = new HashSet<>(4);
        for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
            String name = row.getString("e_rulesname");
            if (CasHelper.isNotEmpty(name)) {
                names.add(name);
            }
        }
        return names.isEmpty() ? null : names;
    }

    /**
     * 按单据组织可用的收付入账规则，取第一条满足适用条件的生单规则
     *
     * @param bill    由流水生成的收付款单
     * @param bizType rec：收款，pay：付款
     * @return 规则行的入账信息（e_rulesname、收付款类型、往来类型、往来户、资金流量项目、摘要），未匹配时为空
     */
    public static Map<String, Object> getInfoByMatchRule(DynamicObject bill, String bizType) {
        Map<String, Object> result = new HashMap<>(8);
        DynamicObject org = bill.getDynamicObject("org");
        // Without an org no rule scope can be checked, so an empty map signals no match.
        if (org == null) {
            return result;
        }
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE_ENTITY, "id,number,biztype,enable,org_entry,entryentity",
                new QFilter[]{new QFilter("biztype", "=", bizType), new QFilter("enable", "=", "1")}, "number");
        DynamicObject flow = null;
        String sourceBillType = bill.getString("sourcebilltype");
        // Both a source type and a nonzero source id are required before the flow is loaded.
        if (CasHelper.isNotEmpty(sourceBillType) && bill.getLong("sourcebillid") != 0L) {
            flow = BusinessDataServiceHelper.loadSingleFromCache(bill.getLong("sourcebillid"), sourceBillType);
        }
        for (DynamicObject rule : rules) {
            Set<Object> orgIds = getEntryOrg(rule);
            // Rules scoped to other orgs are skipped. A null scope applies to every org.
            if (orgIds != null && !orgIds.contains(org.getPkValue())) {
                continue;
            }
            for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
                // 只取按规则生单的行
                String scheme = row.getString("e_handlescheme");
                // A blank scheme counts as rule-based. Any other nonblank value except rule skips
                // the row.
                if (CasHelper.isNotEmpty(scheme) && !"rule".equals(scheme)) {
                    continue;
                }
                String filter = row.getString("e_datafilter_TAG");
                // An empty filter gives a null condition, which is passed to isMatchCondition as
                // it is.
                CRCondition condition = CasHelper.isEmpty(filter) ? null : JSON.parseObject(filter, CRCondition.class);
                if (!CasHelper.isMatchCondition(condition, flow == null ? bill : flow)) {
                    continue;
                }
                result.put("e_rulesname", row.getString("e_rulesname"));
                result.put("e_fundflowitem", row.getDynamicObject("e_fundflowitem"));
                result.put("e_remark", row.get("e_remark"));
                if ("pay".equals(bizType)) {
                    result.put("e_paymenttype", row.getDynamicObject("e_paymenttype"));
                    result.put("e_payeetype", row.getString("e_payeetype"));
                    // For payments the counterpart is the payee, and for receipts it is the payer.
                    result.put("e_recer", party(row, row.getString("e_payeetype"), "e_recerid", "e_recer"));
                } else {
                    result.put("e_receivingtype", row.getDynamicObject("e_receivingtype"));
                    result.put("e_payertype", row.getString("e_payertype"));
                    result.put("e_payer", party(row, row.getString("e_payertype"), "e_payerid", "e_payer"));
                }
                // Returns on the first matching row, so later rows and rules are never consulted.
                return result;
            }
        }
        return result;
    }

    /**
     * 规则行指定的往来户：类型为其他时是名称，否则是往来户id；未指定时为 null
     */
    private static Object party(DynamicObject row, String partyType, String idField, String nameField) {
        // For type OTHER the party is a free-text name. For any other type it is a numeric id,
        // where 0 means unset: id 0 yields null and id 42 yields 42L.
        if (AsstActTypeEnum.OTHER.getValue().equals(partyType)) {
            String name = row.getString(nameField);
            return CasHelper.isEmpty(name) ? null : name;
        }
        long id = row.getLong(idField);
        return id == 0L ? null : id;
    }
}
