/*
 * Reports an error for each entity whose organisations clash with another enabled receipt/payment
 * rule of the same biztype. It gathers the orgs from the entity's org_entry rows and loads the
 * other enabled cas_recpayrule records with that biztype. If the entity has orgs, it compares them
 * with the other rules' orgs by primary key. If it has none, it looks for another rule with no org
 * rows at all. At most one message is added per entity: either the first clashing org with the
 * numbers of the rules using it, or an all-organisations clash.
 */
package kd.fi.cas.validator.recpayrule;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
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

public class RecPayRuleEnableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject recPayRule = dataEntity.getDataEntity();
            String biztype = recPayRule.getString("biztype");
            DynamicObjectCollection orgEntrys = recPayRule.getDynamicObjectCollection("org_entry");
            // Entries whose u_org is empty are skipped, so a rule whose rows all lack an org is
            // handled like a rule with no orgs and takes the else branch below.
            HashSet<DynamicObject> orgSet = new HashSet<>();
            for (DynamicObject orgEntry : orgEntrys) {
                if (orgEntry.getDynamicObject("u_org") != null) {
                    orgSet.add(orgEntry.getDynamicObject("u_org"));
                }
            }
            QFilter biztypeQf = new QFilter("biztype", "=", biztype);
            biztypeQf.and(new QFilter("enable", "=", "1"));
            QFilter idQf = new QFilter("id", "!=", recPayRule.getPkValue());
            // Loads only other rules: the id filter excludes the entity itself, and only records
            // with the same biztype and enable equal to "1" are read, with just the fields used
            // below.
            DynamicObject[] recpayrules = BusinessDataServiceHelper.load("cas_recpayrule", "id,number,org_entry,org_entry.u_org", new QFilter[]{idQf,biztypeQf});
            Boolean isExist = false;
            DynamicObject orgExits = null;
            HashMap<Object, Set<String>> orgToBillNo = new HashMap<>();
            if (orgSet.size() > 0) {
                // Primary keys of every org on any loaded rule; the check below compares keys, not
                // the org objects.
                Set<Object> orgCollect = Arrays.stream(recpayrules).map(rec -> rec.getDynamicObjectCollection("org_entry")).flatMap(Collection::stream).filter(o -> o.getDynamicObject("u_org") != null).map(o -> o.getDynamicObject("u_org").getPkValue()).collect(Collectors.toSet());
                // Builds org key to rule numbers, so the message can list every rule that uses the
                // clashing org; a rule naming one org twice still adds its number once.
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        //处理组织对应billno的数据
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
                // Stops at the first match, so only one org is reported even when several clash,
                // and which one depends on HashSet iteration order.
                for (DynamicObject org : orgSet) {
                    //其中任意一个组织存在已启用的规则，则进行提示
                    if (orgCollect.contains(org.getPkValue())) {
                        isExist = true;
                        orgExits = org;
                        break;
                    }
                }
            } else {
                // With no orgs on this entity, only another enabled rule whose org_entry has no
                // rows counts as a clash; rules with any org rows are ignored here.
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    if (dynamicObjectCollection.size() == 0) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (isExist) {
                String bizTypeStr="";
                // Any biztype other than "rec" is labelled as payment.
                if (biztype.equals("rec")){
                    bizTypeStr= ResManager.loadKDString("收款", "RecPayRuleEnableValidator_2", "fi-cas-opplugin");
                }else {
                    bizTypeStr= ResManager.loadKDString("付款", "RecPayRuleEnableValidator_3", "fi-cas-opplugin");
                }
                // orgExits is set whenever a clash is found while orgs are present, so this branch
                // handles the org clash and the else branch the no-org clash.
                if (orgSet.size() > 0 && orgExits != null) {
                    Set<String> billnos = orgToBillNo.get(orgExits.getPkValue());
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String billno : billnos) {
                        stringBuilder.append(billno).append(',');
                    }
                    // Drops the trailing comma: numbers R1 and R2 build "R1,R2," and become
                    // "R1,R2". The set exists and is non-empty because the clashing key came from
                    // the same entries that filled the map.
                    String substring = stringBuilder.toString().substring(0, stringBuilder.toString().length()-1);
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("组织“%1$s”在业务类型为“%2$s”已经存在“可用”状态的“生单/通知规则”（单据编号“%3$s”），请检查。", "RecPayRuleEnableValidator_0",
                            "fi-cas-opplugin", new Object[0]), orgExits.getString("name"), bizTypeStr,substring),
                            ErrorLevel.Error);
                } else {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("在业务类型为“%s”时已经存在“适用全组织”的收付入账规则，请检查。", "RecPayRuleEnableValidator_1", "fi-cas-opplugin", new Object[0]), bizTypeStr),
                            ErrorLevel.Error);
                }
            }
        }
    }
}
