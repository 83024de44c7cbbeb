/*
 * Checks bills paid cross-border through the "bei" channel against the field rules configured on
 * the bill's cross-border transaction type. validate walks every bill. It first checks the
 * license, and for other bill types with payment identify type "0" it also checks the expected
 * date. It then asks getFinallyMustField for the configured field rows. For each row it uses the
 * name-to-area map from getAllProps to decide whether to call verify once for a header field or
 * once per row of the "entry" collection. Parsed conditional-required rules are kept per
 * transaction type id in a map that lives for one validate call.
 */
package kd.fi.cas.validator;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 
 * @Description 动态维护验证器
 */
public class PaymentDynamicValidator extends AbstractValidator {

    @SuppressWarnings("unchecked")
    @Override
    public void validate() {
        // Built from the first bill only and reused for all later bills, so every bill is looked
        // up against that first bill's property layout.
        Map<String, String> allProps = null;
        // The PRO_MAP license is checked once per validate call, not once per bill.
        Boolean isUserInGroup = LicenseServiceHelper.checkPerformGroup("PRO_MAP").getHasLicense();
        // crossTranTypeId-(fieldkey-matchCondition)
        Map<Long, Map<String, CRCondition>> mustConditionFilterMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            //初始化
            if (null == allProps) {
                allProps = getAllProps(info);
            }

            // Bills that are not cross-border or use another channel get no checks from this
            // validator.
            if (info.getBoolean("iscrosspay") && "bei".equals(info.getString("paymentchannel"))) {
                // Agent pay bills need only the license. Other bills are checked here only when
                // payment identify type is "0", and then also need an expected date.
                if ("cas_agentpaybill".equals(info.getDynamicObjectType().getName())) {
                    if(!isUserInGroup) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("请联系管理员，获取跨境银企支付的产品许可。", "PaymentDynamicValidator_4", "fi-cas-opplugin", new Object[0]));
                        continue;
                    }
                }
                else {
                    DynamicObject paymentIdentify = info.getDynamicObject("paymentidentify");
                    if(EmptyUtil.isNoEmpty(paymentIdentify) && "0".equals(paymentIdentify.getString("type"))) {
                        // The flag lets both the license and the date messages be added before the
                        // bill skips its field checks.
                        int flag = 0;
                        if (!isUserInGroup) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("请联系管理员，获取跨境银企支付的产品许可。", "PaymentDynamicValidator_4", "fi-cas-opplugin", new Object[0]));
                            flag = 1;
                        }

                        if(info.getDate("expectdate") == null) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("未录入期望付款日期。", "PaymentDynamicValidator_6", "fi-cas-opplugin", new Object[0]));
                            flag = 1;
                        }

                        if(flag == 1) {
                            continue;
                        }
                    }
                }


                DynamicObject ctt = info.getDynamicObject("crosstrantype");
                if (ctt != null) {
                    DynamicObjectCollection entries = getFinallyMustField((Long) ctt.getPkValue(), mustConditionFilterMap, info.getDynamicObjectType().getName(), info);

                    for (DynamicObject entry : entries) {
                        String feildName = entry.getString("fieldkey");
                        String feildArea = allProps.get(feildName);
                        // 如果没有这个字段，可能基础资料已经做修改，这个字段已经删除
                        if (StringUtils.isEmpty(feildArea)) {
                            continue;
                        }
                        boolean isEntryField = "entry".equals(feildArea);
                        if (isEntryField) {
                            DynamicObjectCollection dataEntrys = info.getDynamicObjectCollection("entry");
                            if (!CollectionUtils.isEmpty(dataEntrys)) {
                                int len = dataEntrys.size();
                                // The row index is passed so messages can name the row, shown
                                // counting from 1.
                                for (int i = 0; i < len; i++) {
                                    DynamicObject dataEntry = dataEntrys.get(i);
                                    Object obj = dataEntry.get(feildName);
                                    verify(dataEntity, obj, isEntryField, entry, i);
                                }
                            }
                        } else {
                            // Header fields pass row index 0, which the header message formats
                            // never print.
                            verify(dataEntity, info.get(feildName), isEntryField, entry, 0);
                        }

                    }
                }
            }
        }
    }

    /**
     * The required check and the length check run independently, so one value can collect a
     * message from each.
     */
    private void verify(ExtendedDataEntity dataEntity, Object value, boolean isEntryField, DynamicObject entry, int rowIndex) {
        verifyMustInput(dataEntity, value, isEntryField, entry, rowIndex);
        String fieldType = entry.getString("fieldtype");
        boolean isLimitLen = entry.getBoolean("islimitlength");
        // 只处理文本类型
        if ((isLimitLen) && (fieldType.endsWith("text")) && null != value) {
            verifyLen(dataEntity, isEntryField, value, entry, rowIndex);
        }
    }

    /**
     * 请填写XXX
     */
    private void verifyMustInput(ExtendedDataEntity dataEntity, Object value, boolean isEntryField, DynamicObject entry, int rowIndex) {
        boolean isMustInput = entry.getBoolean("isnotnull");
        String msg = "";
        // Emptiness is judged by CasHelper.isEmpty. Rows not flagged isnotnull never produce this
        // message.
        if (isMustInput && CasHelper.isEmpty(value)) {
            if (isEntryField) {
                // The row is printed 1-based, so rowIndex 2 reads as row 3.
                msg = String.format(ResManager.loadKDString("请填写分录第%1$s行%2$s。", "PaymentDynamicValidator_2", "fi-cas-opplugin", new Object[0]), (rowIndex + 1), entry.getString("fieldname"));
            } else {
                msg = String.format(ResManager.loadKDString("请填写%s。", "PaymentDynamicValidator_0", "fi-cas-opplugin", new Object[0]), entry.getString("fieldname"));
            }
        }

        if (msg.length() > 0) {
            addErrorMessage(dataEntity, msg);
        }
    }

    private void verifyLen(ExtendedDataEntity dataEntity, boolean isEntryField, Object value, DynamicObject entry, int rowIndex) {
        String msg = "";
        int len = entry.getInt("maxlength");
        // Strictly greater fails: with maxlength 10, an 11-character value is reported and a
        // 10-character value passes.
        if (((String) value).length() > len) {
            if (isEntryField) {
                msg = String.format(ResManager.loadKDString("分录第%1$s行%2$s长度不能超过%3$s。", "PaymentDynamicValidator_3", "fi-cas-opplugin", new Object[0]), (rowIndex + 1), entry.getString("fieldname"), len);
            } else {
                msg = String.format(ResManager.loadKDString("“%1$s”长度不能超过“%2$s”。", "PaymentDynamicValidator_1", "fi-cas-opplugin", new Object[0]), entry.getString("fieldname"), len);
            }
        }
        if (msg.length() > 0) {
            addErrorMessage(dataEntity, msg);
        }
    }

    /**
     * Maps every header property name to "head" and every property of each entry collection to
     * "entry". If a name appears in both places, the one visited later overwrites the earlier
     * value.
     */
    private Map<String, String> getAllProps(DynamicObject info) {
        Map<String, String> fieldMap = new HashMap<>();
        DataEntityPropertyCollection properties = info.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                EntryProp p = (EntryProp) property;
                DataEntityPropertyCollection entryProps = p.getDynamicCollectionItemPropertyType().getProperties();
                entryProps.forEach(prop -> {
                    fieldMap.put(prop.getName(), "entry");
                });

            } else {
                fieldMap.put(property.getName(), "head");
            }
        }
        return fieldMap;
    }

    private DynamicObjectCollection getFinallyMustField(Long crossTranTypeId, Map<Long, Map<String, CRCondition>> mustConditionFilterMap, String formId, DynamicObject info) {
        // Loaded on every call. Only rows with issee set are kept, so hidden fields get no checks.
        DynamicObject crossTranType = BusinessDataServiceHelper.loadSingle(crossTranTypeId, "bei_crosstrantype");
        DynamicObjectCollection entries = crossTranType.getDynamicObjectCollection("entry");
        entries.removeIf(v -> !v.getBoolean("issee"));

        // Conditional required rules are applied only to cas_paybill forms. Other forms keep every
        // visible row.
        if ("cas_paybill".equals(formId)) {
            Map<String, CRCondition> filterMap = mustConditionFilterMap.get(crossTranTypeId);
            // Built once per transaction type id within a validate call. Only rows that are both
            // isnotnull and have a non-blank mustfillcondition_tag are included, with that tag
            // parsed as JSON into a CRCondition.
            if (filterMap == null) {
                filterMap = new HashMap<>(16);
                mustConditionFilterMap.put(crossTranTypeId, filterMap);
                // 条件必填字段列表
                final List<DynamicObject> conditionMustFieldList = entries.stream().filter(e -> e.getBoolean("isnotnull") && StringUtils.isNotBlank(e.getString("mustfillcondition_tag")))
                        .collect(Collectors.toList());
                for (DynamicObject field : conditionMustFieldList) {
                    String mustFillConditionTag = field.getString("mustfillcondition_tag");
                    CRCondition condition = JSON.parseObject(mustFillConditionTag, CRCondition.class);
                    filterMap.put(field.getString("fieldkey"), condition);
                }
            }
            for (Map.Entry<String, CRCondition> mustFieldFilter : filterMap.entrySet()) {
                CRCondition condition = mustFieldFilter.getValue();
                // Each bill is matched against the cached conditions on its own, because the match
                // depends on the bill's values.
                boolean match = CasHelper.isMatchCondition(condition, info);
                if (!match) {
                    String mustField = mustFieldFilter.getKey();
                    // A failed condition drops every row with that fieldkey, which also skips its
                    // length check, not only the required check.
                    entries.removeIf(f -> mustField.equals(f.getString("fieldkey")));
                }
            }
        }
        return entries;
    }

}
