/*
 * Checks a receipt/payment rule before it is saved: first the same org clash test against other
 * enabled rules of its biztype, then each row of its entryentity. Both parts can add messages for
 * one entity. An empty entryentity adds one error and skips the row checks. Each row is checked
 * for conflicting counterparty functions in its condition text. It then needs a notification
 * scheme for claim handling and the type fields that its biztype and handling options call for.
 * Row numbers in messages are one-based.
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
import kd.fi.cas.helper.CasHelper;

public class RecPayRuleSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject recPayRule = dataEntity.getDataEntity();
            String biztype = recPayRule.getString("biztype");
            DynamicObjectCollection orgEntrys = recPayRule.getDynamicObjectCollection("org_entry");
            // Org rows with an empty u_org are left out, so a rule whose rows all lack an org is
            // checked as a rule with no orgs.
            HashSet<DynamicObject> orgSet = new HashSet<>();
            for (DynamicObject orgEntry : orgEntrys) {
                if (orgEntry.getDynamicObject("u_org") != null){
                    orgSet.add(orgEntry.getDynamicObject("u_org"));
                }
            }
            QFilter biztypeQf = new QFilter("biztype", "=", biztype);
            biztypeQf.and(new QFilter("enable", "=", "1"));
            QFilter idQf = new QFilter("id", "!=", recPayRule.getPkValue());
            // Only other enabled rules of the same biztype are loaded; the id filter keeps the
            // entity from matching itself.
            DynamicObject[] recpayrules = BusinessDataServiceHelper.load("cas_recpayrule", "id,number,org_entry,org_entry.u_org", new QFilter[]{idQf,biztypeQf});
            Boolean isExist = false;
            DynamicObject orgExits = null;//用于后面组织的提示使用
            HashMap<Object, Set<String>> orgToBillNo = new HashMap<>();
            if (orgSet.size() > 0) {
                // Keys of all orgs used by the loaded rules, compared by primary key below.
                Set<Object> orgCollect = Arrays.stream(recpayrules).map(rec -> rec.getDynamicObjectCollection("org_entry")).flatMap(Collection::stream).filter(o -> o.getDynamicObject("u_org") != null).map(o -> o.getDynamicObject("u_org").getPkValue()).collect(Collectors.toSet());
                // Gathers, for each org key, the numbers of the rules that use it, for listing in
                // the message.
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        //处理组织对应billno的数据
                        DynamicObject u_org = dynamicObject.getDynamicObject("u_org");
                        if (u_org != null){
                            Set<String> setBillNo = orgToBillNo.get(u_org.getPkValue());
                            if (setBillNo == null){
                                setBillNo = new HashSet<>();
                            }
                            setBillNo.add(recpayrule.getString("number"));
                            orgToBillNo.put(u_org.getPkValue(),setBillNo);
                        }
                    }
                }
                // Only the first clashing org found is kept, so one message is added even when
                // several orgs clash.
                for (DynamicObject org : orgSet) {
                    //其中任意一个组织存在已启用的规则，则进行提示
                    if (orgCollect.contains(org.getPkValue())) {
                        isExist = true;
                        orgExits = org;
                        break;
                    }
                }
            } else {
                // A rule with no orgs clashes only with another enabled rule whose org_entry has
                // no rows.
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    if (dynamicObjectCollection.size() == 0){
                        isExist = true;
                        break;
                    }
                }
            }
            if (isExist) {
                String bizTypeStr="";
                if (biztype.equals("rec")){
                    bizTypeStr= ResManager.loadKDString("收款", "RecPayRuleEnableValidator_2", "fi-cas-opplugin");
                }else {
                    bizTypeStr= ResManager.loadKDString("付款", "RecPayRuleEnableValidator_3", "fi-cas-opplugin");
                }

                // With orgs present a clash always sets orgExits, so the else branch is the no-org
                // case.
                if (orgSet.size() > 0 && orgExits != null) {
                    Set<String> billnos = orgToBillNo.get(orgExits.getPkValue());
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String billno : billnos){
                        stringBuilder.append(billno).append(',');
                    }
                    // Removes the final comma, e.g. "R1,R2," becomes "R1,R2"; the set is non-empty
                    // because the clashing key was collected from the same entries.
                    String substring = stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("组织“%1$s”在业务类型为“%2$s”已经存在“可用”状态的“生单/通知规则”（单据编号“%3$s”），请检查。","RecPayRuleSaveValidator_0",
                            "fi-cas-opplugin",new Object[0]), orgExits.getString("name"), bizTypeStr,substring),
                            ErrorLevel.Error);
                } else {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("在业务类型为”%s“时已经存在“适用全组织”的收付入账规则，请检查。","RecPayRuleSaveValidator_1",
                            "fi-cas-opplugin",new Object[0]), bizTypeStr),
                            ErrorLevel.Error);
                }
            }

            DynamicObjectCollection entryentity = recPayRule.getDynamicObjectCollection("entryentity");
            // A null or empty entryentity gives one error, and continue moves to the next entity,
            // so none of the row checks run.
            if (entryentity == null || entryentity.size() == 0) {
                this.addMessage(dataEntity, ResManager.loadKDString("请输入入账规则。","RecPayRuleSaveValidator_70",
                        "fi-cas-opplugin",new Object[0]), ErrorLevel.Error);
                continue;
            }

            for (int i=0; i<entryentity.size(); i++) {
                DynamicObject entry = entryentity.get(i);
                String filterStr = entry.getString("e_datafilter_TAG");
                String handlescheme = entry.getString("e_handlescheme");

                // The condition text is scanned by substring: a row whose filter mentions both
                // IsCustomer and IsSupplier, for example, fails the first test.
                if (CasHelper.isNotEmpty(filterStr) && !"".equals(filterStr)) {
                    String payer = entry.getString("e_payer");
                    //交易对方条件校验
                    boolean isCustomer = filterStr.contains("IsCustomer");
                    boolean isSupplier = filterStr.contains("IsSupplier");
                    boolean isInnerSC = filterStr.contains("IsInnerSC");

                    // Only the first conflict found is reported for a row, because each continue
                    // skips every later check for that row, including the notification and type
                    // checks below.
                    if (isCustomer && isSupplier) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("入账规则第%s行：适用条件同时使用了“交易对方是否客户”,“交易对方是否供应商”多个函数，存在冲突。请根据实际情况，使用其中一个函数。","RecPayRuleSaveValidator_2",
                                "fi-cas-opplugin",new Object[0]), i + 1), ErrorLevel.Error);
                        continue;
                    }
                    if (isCustomer && isInnerSC) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("入账规则第%s行：适用条件同时使用了“交易对方是否客户”,“是否内部客商”多个函数，存在冲突。请根据实际情况，使用其中一个函数。","RecPayRuleSaveValidator_3",
                                "fi-cas-opplugin",new Object[0]), i + 1), ErrorLevel.Error);
                        continue;
                    }
                    if (isSupplier && isInnerSC) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("入账规则第%s行：适用条件同时使用了“交易对方是否供应商”,“是否内部客商”多个函数，存在冲突。请根据实际情况，使用其中一个函数。","RecPayRuleSaveValidator_4",
                                "fi-cas-opplugin",new Object[0]), i + 1), ErrorLevel.Error);
                        continue;
                    }
                    // A fixed payer together with a customer or supplier function is reported as a
                    // conflict; a fixed payer with only IsInnerSC is not.
                    if (CasHelper.isNotEmpty(payer) && isCustomer) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("入账规则第%s行：适用条件使用了“交易对方是否客户”函数，又同时指定“付款人”，存在冲突。请根据实际情况，使用函数获取付款人，或指定具体的付款人。","RecPayRuleSaveValidator_5",
                                "fi-cas-opplugin",new Object[0]), i + 1), ErrorLevel.Error);
                        continue;
                    }
                    if (CasHelper.isNotEmpty(payer) && isSupplier) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("入账规则第%s行：适用条件使用了“交易对方是否供应商”函数，又同时指定“付款人”，存在冲突。请根据实际情况，使用函数获取付款人，或指定具体的付款人。","RecPayRuleSaveValidator_6",
                                "fi-cas-opplugin",new Object[0]), i + 1), ErrorLevel.Error);
                        continue;
                    }
                }
                // 当处理方案为收款认领、付款认领时，通知方案不能为空
                if (CasHelper.isNotEmpty(handlescheme) && ("rec".equals(biztype) || "recticket".equals(biztype) || "pay".equals(biztype))) {
                    if (handlescheme.equals("recv") || handlescheme.equals("ticket") || handlescheme.equals("pay")) {
                        String savenotifiTag = entry.getString("e_savenotifi_TAG");
                        String savenotifi = entry.getString("e_notifische");
                        // Both the notification scheme and its tag value must be filled; either
                        // being empty adds the error.
                        if (CasHelper.isEmpty(savenotifi) || CasHelper.isEmpty(savenotifiTag)) {
                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("入账规则第%s行，当处理方案为收款认领、付款认领时，通知方案不能为空，请检查。","RecPayRuleSaveValidator_7",
                                    "fi-cas-opplugin",new Object[0]), i + 1), ErrorLevel.Error);
                        }
                    }
                }
                //收款或票据的规则，则收款类型或者付款人类型不能为空
                if ("rec".equals(biztype) || "recticket".equals(biztype)) {
                    String handleBill = entry.getString("e_handlebill");
                    String e_receivingtypestr = entry.getString("e_receivingtypestr");
                    String e_payertypestr = entry.getString("e_payertypestr");
                    // upbill and downbill rows are exempt from the type checks for both
                    // directions.
                    boolean flag = "upbill".equals(handleBill) || "downbill".equals(handleBill);
                    //处理单据为upbill或downbill时，收款类型或者付款人类型不校验
                    if ("rule".equals(handlescheme) && !flag) {

                        if (CasHelper.isEmpty(e_receivingtypestr) || CasHelper.isEmpty(e_payertypestr)){
                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("入账规则第%s行，收款类型或者付款人类型为空，请检查。","RecPayRuleSaveValidator_8",
                                    "fi-cas-opplugin",new Object[0]), i + 1), ErrorLevel.Error);
                        }
                    }
                }
                //付款规则，则付款类型或者收款人类型不能为空,处理方案为pay时除外
                if ("pay".equals(biztype)) {
                    String handleBill = entry.getString("e_handlebill");
                    String e_paymenttypestr = entry.getString("e_paymenttypestr");
                    String e_payeetypestr = entry.getString("e_payeetypestr");
                    boolean flag = "upbill".equals(handleBill) || "downbill".equals(handleBill);
                    // For payment rules any scheme other than "pay", including an empty one, needs
                    // both type fields unless the handled bill is upbill or downbill; a row with
                    // no scheme and handled bill downbill, for example, is not checked.
                    if (!"pay".equals(handlescheme) && !flag) {
                        if (CasHelper.isEmpty(e_paymenttypestr) || CasHelper.isEmpty(e_payeetypestr)){
                            // This and the notification error can both be added for the same row,
                            // since neither check skips the other.
                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("入账规则第%s行，付款类型或者收款人类型为空，请检查。","RecPayRuleSaveValidator_9",
                                    "fi-cas-opplugin",new Object[0]), i + 1), ErrorLevel.Error);
                        }
                    }
                }
            }
        }
    }
}
