/*
 * Rejects saving a smart-match rule when another enabled rule of the same business type overlaps
 * it, either by sharing an organization or, when this rule lists no organizations, by another rule
 * also having no org entries. For each entity being saved it loads the other enabled rules with
 * the same biztype, excluding the entity's own id. A first pass only decides whether any overlap
 * exists. If one does, a second pass walks the loaded rules again. An overlapping rule with the
 * same direction yields an error naming the organization or the all-organization scope. An
 * overlapping rule with a different direction must share the same condition, date properties and
 * enable day, or a mismatch message citing that rule is added.
 */
package kd.fi.cas.validator.smartmatch;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.MatchBizTypeEnum;
import kd.fi.cas.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 智能匹配规则保存校验
 */
public class SmartMatchSaveValidator extends AbstractValidator {

    /**
     * Resource project passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String SYSTEM_TYPE = "fi-cas-opplugin";

    @Override
    public void validate() {
        // Label that lets the second pass jump straight to the next entity once a same-direction
        // conflict has been reported, so at most one such error is added per entity.
        dataLoop:
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recPayRule = dataEntity.getDataEntity();
            String biztype = recPayRule.getString("biztype");
            String direction = recPayRule.getString("direction");
            String bizCondition = recPayRule.getString("bizcondition");
            String bizDateProp = recPayRule.getString("bizdateprop");
            String entryBizDateProp = recPayRule.getString("entrybizdateprop");
            Date enableDate = recPayRule.getDate("enabledate");
            //组织
            DynamicObjectCollection orgEntrys = recPayRule.getDynamicObjectCollection("org_entry");
            // Entries with no u_org are skipped, so an org entry made only of empty rows behaves
            // as if no organization was set.
            Set<DynamicObject> orgSet = new HashSet<>();
            for (DynamicObject orgEntry : orgEntrys) {
                if (orgEntry.getDynamicObject("u_org") != null) {
                    orgSet.add(orgEntry.getDynamicObject("u_org"));
                }
            }
            //组织ID与单据编号
            Map<Object, Set<String>> orgToBillNo = new HashMap<>();
            // The query filters only by biztype and enable, not by direction, so rules of both
            // directions are loaded and told apart later.
            QFilter biztypeQf = new QFilter("biztype", "=", biztype);
            //已启用
            biztypeQf.and(new QFilter("enable", "=", "1"));
            //排除当前单据
            QFilter idQf = new QFilter("id", "!=", recPayRule.getPkValue());
            // Loads org_entry.u_org with each rule so both passes below can read organizations
            // without further queries.
            DynamicObject[] recpayrules = BusinessDataServiceHelper.load("cas_smartmatch",
                    "id,number,direction,bizcondition,bizdateprop," +
                            "entrybizdateprop,enabledate,org_entry,org_entry.u_org", new QFilter[]{idQf, biztypeQf});
            // Set by the first pass; it only answers whether any overlap exists, and the second
            // pass then finds which rule it is.
            Boolean isExist = false;
            //是否允许业务类型+流水方向下有两组跨集团组织相同的匹配规则
            if (orgSet.size() > 0) {
                // Primary keys of every organization on any other loaded rule; matching below is
                // by pk, not by object identity.
                Set<Object> orgCollect = Arrays.stream(recpayrules).map(rec -> rec.getDynamicObjectCollection("org_entry"))
                        .flatMap(Collection::stream).filter(entry -> entry.getDynamicObject("u_org") != null)
                        .map(entry -> entry.getDynamicObject("u_org").getPkValue()).collect(Collectors.toSet());
                // Maps each organization pk to the numbers of the rules that list it, e.g. rules A
                // and B both listing org 100 give 100 -> {A, B}.
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        DynamicObject u_org = dynamicObject.getDynamicObject("u_org");
                        if (u_org != null) {
                            Set<String> setBillNo = orgToBillNo.get(u_org.getPkValue());
                            if (setBillNo == null) setBillNo = new HashSet<>();
                            setBillNo.add(recpayrule.getString("number"));
                            orgToBillNo.put(u_org.getPkValue(), setBillNo);
                        }
                    }
                }
                for (DynamicObject org : orgSet) {
                    if (org != null && orgCollect.contains(org.getPkValue())) {
                        isExist = true;
                        break;
                    }
                }
            }
            //是否允许业务类型+流水方向下有两组"适用全组织"实例下的匹配规则
            else {
                // With no organizations on this rule, only a rule that has no org entries at all
                // counts as an overlap; a rule whose rows all have an empty u_org still has rows
                // and does not match.
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    if (dynamicObjectCollection.size() == 0) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (isExist) {
                //已经存在流水方向为“收款”、业务类型为“应收”的“可用”匹配规则（单据编号“AR-CL-202012-000001”），请检查。
                String billNo = "";
                // billNo keeps the number of the latest overlapping rule reached in the second
                // pass, which the mismatch message cites.
                boolean isNotSame = false;
                DynamicObject orgExits = null;
                // The second pass repeats the overlap test rule by rule, in load order, to learn
                // which rule the message refers to.
                for (DynamicObject recpayrule : recpayrules) {
                    boolean isExsitOrg = false;
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    if (orgSet.size() > 0) {
                        // Per-rule pk set; when several organizations are shared, orgExits ends on
                        // the last one met while iterating orgSet.
                        Set<Object> orgCollect = dynamicObjectCollection.stream().filter(entry -> entry.getDynamicObject("u_org") != null)
                                .map(entry -> entry.getDynamicObject("u_org").getPkValue()).collect(Collectors.toSet());
                        for (DynamicObject org : orgSet) {
                            if (org != null && orgCollect.contains(org.getPkValue())) {
                                orgExits = org;
                                isExsitOrg = true;
                            }
                        }
                    } else {
                        if (dynamicObjectCollection.size() == 0) {
                            isExsitOrg = true;
                        }
                    }

                    if (isExsitOrg) {
                        //在同一集团/组织下，流水方向不同时匹配范围需要一致
                        billNo = recpayrule.getString("number");
                        String oldDirection = recpayrule.getString("direction");
                        // Same direction with an overlapping scope is a duplicate: the error is
                        // added and the remaining checks for this entity are skipped.
                        if (oldDirection.equals(direction)) {
                            String bizTypeStr = null;
                            // Label for the business type: five known values get localized names,
                            // and any other value falls back to MatchBizTypeEnum.getName.
                            if (MatchBizTypeEnum.REC.getValue().equals(biztype)) {
                                bizTypeStr = ResManager.loadKDString("收款", "SmartMatchSaveValidator_4", SYSTEM_TYPE);
                            } else if (MatchBizTypeEnum.PAY.getValue().equals(biztype)) {
                                bizTypeStr = ResManager.loadKDString("付款", "SmartMatchSaveValidator_5", SYSTEM_TYPE);
                            } else if (MatchBizTypeEnum.AGENTPAY.getValue().equals(biztype)) {
                                bizTypeStr = ResManager.loadKDString("代发", "SmartMatchSaveValidator_6", SYSTEM_TYPE);
                            } else if (MatchBizTypeEnum.TRANSUP.getValue().equals(biztype)) {
                                bizTypeStr = ResManager.loadKDString("上划", "SmartMatchSaveValidator_7", SYSTEM_TYPE);
                            } else if (MatchBizTypeEnum.TRANSDOWN.getValue().equals(biztype)) {
                                bizTypeStr = ResManager.loadKDString("下拨", "SmartMatchSaveValidator_8", SYSTEM_TYPE);
                            } else {
                                bizTypeStr = MatchBizTypeEnum.getName(biztype);
                            }
                            // Direction is compared with the REC value; any other direction,
                            // including null, is labelled as payment.
                            String directionStr = MatchBizTypeEnum.REC.getValue().equals(direction) ? ResManager.loadKDString("收款", "SmartMatchSaveValidator_4", SYSTEM_TYPE)
                                    : ResManager.loadKDString("付款", "SmartMatchSaveValidator_5", SYSTEM_TYPE);
                            // A non-null orgExits means the overlap was on an organization, so the
                            // message names it; otherwise the overlap was the all-organization
                            // scope.
                            if (orgExits != null) {
                                addMessage(dataEntity, String.format(ResManager.loadKDString("组织“%1$s”已经存在流水方向为“%2$s”、业务类型为“%3$s”的“可用”匹配规则（单据编号“%4$s”），请检查。", "SmartMatchSaveValidator_0", SYSTEM_TYPE, new Object[0])
                                        , orgExits.getString("name"), directionStr, bizTypeStr, billNo), ErrorLevel.Error);
                            } else {
                                addMessage(dataEntity, String.format(ResManager.loadKDString("已经存在流水方向为“%1$s”、业务类型为“%2$s”的“适用全组织”的匹配规则，请检查。", "SmartMatchSaveValidator_1", SYSTEM_TYPE, new Object[0])
                                        , directionStr, bizTypeStr), ErrorLevel.Error);
                            }
                            continue dataLoop;
                        } else {
                            // Opposite direction: both rules must have the same match range.
                            // Strings are compared after trimming, with null treated as empty, so
                            // null and "  " count as equal. The first difference stops the scan
                            // over the remaining rules.
                            String oldBizCondition = recpayrule.getString("bizcondition");
                            String oldBizDateProp = recpayrule.getString("bizdateprop");
                            String oldEntryBizDateProp = recpayrule.getString("entrybizdateprop");
                            Date oldEnableDate = recpayrule.getDate("enabledate");
                            if (!StringUtils.equals(null != oldBizCondition ? oldBizCondition.trim() : "", null != bizCondition ? bizCondition.trim() : "")) {
                                isNotSame = true;
                                break;
                            } else if (!StringUtils.equals(null != oldBizDateProp ? oldBizDateProp.trim() : "", null != bizDateProp ? bizDateProp.trim() : "")) {
                                isNotSame = true;
                                break;
                            } else if (!StringUtils.equals(null != oldEntryBizDateProp ? oldEntryBizDateProp.trim() : "", null != entryBizDateProp ? entryBizDateProp.trim() : "")) {
                                isNotSame = true;
                                break;
                            } else if ((null != oldEnableDate || null != enableDate) && !DateUtils.isSameDay(oldEnableDate, enableDate)) {
                                isNotSame = true;
                                break;
                            }
                        }
                    }
                }
                // Added at most once per entity, citing billNo of the rule where the scan stopped.
                if (isNotSame) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("保存失败。当前匹配范围设置与“%s”匹配规则不一致，请保证同一组织同一匹配业务单据，匹配范围完全一致。", "SmartMatchEnableValidator_2", SYSTEM_TYPE, new Object[0])
                            , billNo));
                }
            }
        }
    }
}
