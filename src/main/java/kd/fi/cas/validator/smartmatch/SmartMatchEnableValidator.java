/*
 * Checks each smart-match rule being enabled against the other enabled rules of the same business
 * type. For every submitted rule it loads those rules and decides whether any of them covers the
 * same organizations: a shared u_org, or both rules having an empty org table, which means all
 * organizations. It then walks the overlapping rules. One with the same flow direction produces an
 * error and ends checking of that rule. One with a different direction must carry the same trimmed
 * bizcondition, bizdateprop and entrybizdateprop, and an enable date on the same day. Errors are
 * attached per data entity with addMessage rather than thrown, so the other entities are still
 * checked.
 */
package kd.fi.cas.validator.smartmatch;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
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
 * 智能匹配规则启用校验
 * 1.同一组织下不能存在流水方向、业务类型都相同的可用匹配规则
 * 2.同一组织、同一业务类型但流水方向不同的可用匹配规则，匹配范围设置需要完全一致
 */
public class SmartMatchEnableValidator extends AbstractValidator {

    @Override
    public void validate() {

        // The label lets a same-direction hit jump straight to the next submitted rule, so each
        // rule receives at most one message from this validator.
        dataLoop:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject recPayRule = dataEntity.getDataEntity();
            String biztype = recPayRule.getString("biztype");
            String direction = recPayRule.getString("direction");
            String bizCondition = recPayRule.getString("bizcondition");
            String bizDateProp = recPayRule.getString("bizdateprop");
            String entryBizDateProp = recPayRule.getString("entrybizdateprop");
            Date enableDate = recPayRule.getDate("enabledate");
            DynamicObjectCollection orgEntrys = recPayRule.getDynamicObjectCollection("org_entry");
            // An empty org_entry leaves this set empty, which the code below treats as a rule for
            // all organizations. Null u_org values may enter the set but are skipped by later
            // checks.
            HashSet<DynamicObject> orgSet = new HashSet<>();
            for (DynamicObject orgEntry : orgEntrys) {
                orgSet.add(orgEntry.getDynamicObject("u_org"));
            }
            QFilter biztypeQf = new QFilter("biztype", "=", biztype);
            biztypeQf.and(new QFilter("enable", "=", "1"));
            QFilter idQf = new QFilter("id", "!=", recPayRule.getPkValue());
            // The candidates are every other rule (id differs from this rule's primary key) with
            // the same biztype and enable = "1", the latter chained onto biztypeQf. Only the
            // listed fields are loaded.
            DynamicObject[] recpayrules = BusinessDataServiceHelper.load("cas_smartmatch", "id,number,"
                    + "direction,bizcondition,bizdateprop,entrybizdateprop,enabledate," + "org_entry,org_entry.u_org", new QFilter[]{idQf, biztypeQf});
            Boolean isExist = false;
            HashMap<Object, Set<String>> orgToBillNo = new HashMap<>();
            if (orgSet.size() > 0) {
                // 填写过组织
                // 先从其它单据获取所有组织
                Set<Object> orgCollect = Arrays.stream(recpayrules).map(rec -> rec.getDynamicObjectCollection("org_entry")).flatMap(Collection::stream).map(org -> org.getDynamicObject("u_org")).filter(Objects::nonNull).map(DynamicObject::getPkValue).collect(Collectors.toSet());
                // 存储所有规则的组织以及单据编号
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        DynamicObject u_org = dynamicObject.getDynamicObject("u_org");
                        if (u_org != null) {
                            Set<String> setBillNo = orgToBillNo.get(u_org.getPkValue());
                            if (setBillNo == null) {
                                setBillNo = new HashSet<>();
                            }
                            setBillNo.add(recpayrule.getString("number"));
                            orgToBillNo.put(u_org.getPkValue(), setBillNo);
                        }
                    }
                }
                // 判断表单提交的组织是否与其它规则的组织重复
                for (DynamicObject org : orgSet) {
                    if (org != null && orgCollect.contains(org.getPkValue())) {
                        isExist = true;
                        break;
                    }
                }
// 组织都没填写，即为全组织
            } else {
                // 适用全组织，判断是否存在同样适用全组织的已有规则
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    if (dynamicObjectCollection.size() == 0) {
                        isExist = true;
                        break;
                    }
                }
            }
            // isExist only gates the detailed pass below; when nothing overlaps, no message is
            // added for this rule.
            if (isExist) {
                String billNo = "";
                boolean isNotSame = false;
                DynamicObject orgExits = null;
                // 循环其它已有规则校验
                for (DynamicObject recpayrule : recpayrules) {
                    boolean isExsitOrg = false;
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    if (orgSet.size() > 0) {
                        // 循环表单提交的组织，如果在当前单据组织集合中不存在，跳过不校验
                        Set<Object> orgCollect = dynamicObjectCollection.stream().map(org -> org.getDynamicObject("u_org"))
                                .filter(Objects::nonNull).map(DynamicObject::getPkValue).collect(Collectors.toSet());
                        // When several submitted organizations overlap this candidate, orgExits
                        // ends as the last one hit in orgSet's iteration order. It keeps that
                        // value into later candidates.
                        for (DynamicObject org : orgSet) {
                            if (org != null && orgCollect.contains(org.getPkValue())) {
                                orgExits = org;
                                isExsitOrg = true;
                            }
                        }
                    } else {
                        if (dynamicObjectCollection.size() == 0) {
                            // 都是全组织
                            isExsitOrg = true;
                        }
                    }
                    if (isExsitOrg) {
                        // billNo always holds the most recent overlapping candidate, which is the
                        // one a mismatch break stops on and the one the final message names.
                        billNo = recpayrule.getString("number");
                        String oldDirection = recpayrule.getString("direction");
                        // Same direction and same business type within an overlapping organization
                        // scope is the forbidden duplicate.
                        if (oldDirection.equals(direction)) {
                            String bizTypeStr = null;
                            // Five known business types get localized labels; any other value
                            // falls back to MatchBizTypeEnum.getName.
                            if (MatchBizTypeEnum.REC.getValue().equals(biztype)) {
                                bizTypeStr = ResManager.loadKDString("收款", "SmartMatchSaveValidator_4", "fi-cas-opplugin", new Object[0]);
                            } else if (MatchBizTypeEnum.PAY.getValue().equals(biztype)) {
                                bizTypeStr = ResManager.loadKDString("付款", "SmartMatchSaveValidator_5", "fi-cas-opplugin", new Object[0]);
                            } else if (MatchBizTypeEnum.AGENTPAY.getValue().equals(biztype)) {
                                bizTypeStr = ResManager.loadKDString("代发", "SmartMatchSaveValidator_6", "fi-cas-opplugin", new Object[0]);
                            } else if (MatchBizTypeEnum.TRANSUP.getValue().equals(biztype)) {
                                bizTypeStr = ResManager.loadKDString("上划", "SmartMatchSaveValidator_7", "fi-cas-opplugin", new Object[0]);
                            } else if (MatchBizTypeEnum.TRANSDOWN.getValue().equals(biztype)) {
                                bizTypeStr = ResManager.loadKDString("下拨", "SmartMatchSaveValidator_8", "fi-cas-opplugin", new Object[0]);
                            } else {
                                bizTypeStr = MatchBizTypeEnum.getName(biztype);
                            }
                            // Only a direction equal to the REC value gets the receipt label.
                            // Every other direction, null included, is shown with the payment
                            // label.
                            String directionStr = MatchBizTypeEnum.REC.getValue().equals(direction) ? ResManager.loadKDString("收款", "SmartMatchSaveValidator_4", "fi-cas-opplugin", new Object[0]) : ResManager.loadKDString("付款", "SmartMatchSaveValidator_5", "fi-cas-opplugin", new Object[0]);
                            // orgExits stays null only in the all-organization case, which gets
                            // the message without an organization name.
                            if (orgExits != null) {
                                this.addMessage(dataEntity, String.format(ResManager.loadKDString("组织“%1$s”已经存在流水方向为“%2$s”、业务类型为“%3$s”的“可用”匹配规则（单据编号“%4$s”），请检查。", "SmartMatchSaveValidator_0", "fi-cas-opplugin", new Object[0]),
                                                orgExits.getString("name"),directionStr, bizTypeStr, billNo),
                                        ErrorLevel.Error);
                            } else {
                                this.addMessage(dataEntity, String.format(ResManager.loadKDString("已经存在流水方向为“%1$s”、" + "业务类型为“%2$s”的“适用全组织”的匹配规则，请检查。", "SmartMatchSaveValidator_1", "fi-cas-opplugin", new Object[0]), directionStr, bizTypeStr), ErrorLevel.Error);
                            }
                            // This skips the remaining candidates and the range-mismatch message
                            // for this rule.
                            continue dataLoop;
                        }
                        // 流水方向不同，校验匹配范围是否一致
                        String oldBizCondition = recpayrule.getString("bizcondition");
                        String oldBizDateProp = recpayrule.getString("bizdateprop");
                        String oldEntryBizDateProp = recpayrule.getString("entrybizdateprop");
                        Date oldEnableDate = recpayrule.getDate("enabledate");
                        // Null and blank values compare equal after trimming, so a rule with no
                        // condition matches one with an empty string, and surrounding spaces are
                        // ignored.
                        if (!StringUtils.equals((null != oldBizCondition ? oldBizCondition.trim() : ""), (null != bizCondition ? bizCondition.trim() : ""))) {
                            isNotSame = true;
                            break;
                        }
                        if (!StringUtils.equals((null != oldBizDateProp ? oldBizDateProp.trim() : ""), (null != bizDateProp ? bizDateProp.trim() : ""))) {
                            isNotSame = true;
                            break;
                        }
                        if (!StringUtils.equals((null != oldEntryBizDateProp ? oldEntryBizDateProp.trim() : ""), (null != entryBizDateProp ? entryBizDateProp.trim() : ""))) {
                            isNotSame = true;
                            break;
                        }
                        // Enable dates need only fall on the same day. Both being null also
                        // passes, and the loop moves on to the next candidate.
                        if ((null == oldEnableDate && null == enableDate) || DateUtils.isSameDay(oldEnableDate, enableDate)) {
                            continue;
                        }
                        // Any differing setting stops the loop at this candidate, so the message
                        // below cites its number.
                        isNotSame = true;
                        break;
                    }
                }
                // The message carries no error level argument, unlike the same-direction messages
                // above, which pass ErrorLevel.Error.
                if (isNotSame) {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("保存失败。当前匹配范围设置与“%s”匹配规则不一致，请保证同一组织同一匹配业务单据，匹配范围完全一致。", "SmartMatchEnableValidator_2", "fi-cas-opplugin", new Object[0]), billNo));
                }
            }
        }
    }
}
