/*
 * Validates claim bills on save and submit by checking each detail row and attaching row-numbered
 * error messages to the bill. System parameters for every distinct organization are fetched once
 * up front. The core bill settings and the two core-bill-type combo fields are also read once and
 * then shared by all bills. Bills of the pay business type check payentity rows against the payee
 * type. All other business types check entryentity rows against the payer type, the settle
 * organization, the agent-collection parameter and the allowed core bill types. The two private
 * helpers decide whether a core bill type fits and word the mismatch message.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class ClaimBillSaveSubmitValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(ClaimBillSaveSubmitValidator.class);

    @Override
    public void validate() {
        // Reads the org of every bill; distinct keeps one id per organization, so the parameter
        // query below is batched.
        List<Long> orgIds = Arrays.stream(dataEntities).map(s -> (s.getDataEntity().getDynamicObject("org").getLong("id"))).distinct().collect(Collectors.toList());
        //缓存组织相关系统参数
        Map<String, Map<String, Object>> orgParams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);

        Map<String, String> variables = this.getOption().getVariables();
        // source comes from the operation variables; when it equals "mobile", the empty payment
        // and receiving type checks below are skipped.
        String source = variables.get("source");
        logger.info("source:{}", source);
        // These payer and payee type values (ORG and OTHER) are rejected on rows taking part in
        // settlement, unless the org parameter allowing all types is on.
        List<String> payerTypeEnums = Arrays.asList(ClaimPaymentTypeEnum.ORG.getValue(), ClaimPaymentTypeEnum.OTHER.getValue());
        List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_claimbill", true, false);
        Set<String> coreSettleTypes = new HashSet<>(16);
        // With no settings, coreSettleTypes stays empty and only the combo values count as valid
        // core bill types.
        if (coreBillSettings.size() > 0) {
            //获取可参与结算的类型
            coreSettleTypes.addAll(CoreBillSettingHelper.getNumberBySetting(coreBillSettings));
        }
        // The combo items of these two fields list the core bill types allowed for settling and
        // non-settling receiving rows; they are only turned into maps when a bill has multiple
        // receiving types.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_claimbill");
        ComboProp settleProperty = (ComboProp) entityType.getProperty("settlecorebilltype");
        ComboProp unSettleProperty = (ComboProp) entityType.getProperty("unsettlecorebilltype");

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            String businessType = claimData.getString("businesstype");

            DynamicObject org = claimData.getDynamicObject("org");
            // The business type may be stored as either the enum's name or its value, so both are
            // accepted as PAY.
            if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
                boolean multiPaymentType = claimData.getBoolean("multipaymenttype");
                //收款人类型
                String payeeType = claimData.getString("payeetype");
                // The per-org parameter is looked up by the org id as a string, matching the keys
                // of orgParams.
                boolean selectAllPayeeType = (Boolean) orgParams.get(String.valueOf(org.getLong("id"))).get("selectallpayeetype");
                DynamicObjectCollection entries = claimData.getDynamicObjectCollection("payentity");
                // One-based row number used in messages; it advances for every row, including rows
                // with no errors.
                int i = 1;
                for (DynamicObject payEntry : entries) {
                    DynamicObject ePaymentType = payEntry.getDynamicObject("e_paymenttype");
                    // Trace of the source test: a null or empty source reports the error, and so
                    // does any value other than "mobile"; only "mobile" makes both sides false and
                    // skips it.
                    if(EmptyUtil.isEmpty(ePaymentType) && (!EmptyUtil.isNoEmpty(source) || !"mobile".equals(source))){
                        String msg = String.format(ResManager.loadKDString("分录第%s行：付款类型为空。", "ClaimBillSaveSubmitValidator_4", "fi-cas-opplugin", new Object[0]), i);
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                    // Only payment types flagged ispartpayment trigger the payee-type and
                    // settle-organization checks.
                    if (ePaymentType != null && ePaymentType.getBoolean("ispartpayment")) {
                        //如果认领明细中存在参与结算的付款类型，匹配收款人类型是供应商/客户/员工
                        if (multiPaymentType && !selectAllPayeeType && payerTypeEnums.contains(payeeType)) {
                            String msg = String.format(ResManager.loadKDString("第%s行：认领明细中存在参与结算的付款类型，匹配的收款人类型是【供应商/客户/职员】，请检查修改。", "ClaimBillSaveSubmitValidator_2", "fi-cas-opplugin", new Object[0]), i);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                        //参与结算的行，对应行结算组织字段必填。
                        DynamicObject paySettleOrg = payEntry.getDynamicObject("e_paysettleorg");
                        if (EmptyUtil.isEmpty(paySettleOrg)) {
                            String msg = String.format(ResManager.loadKDString("第%s行：参与结算的行，对应行结算组织字段必填。", "ClaimBillSaveSubmitValidator_1", "fi-cas-opplugin", new Object[0]), i);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                    i++;
                }
            } else {
                boolean multiReceivingType = claimData.getBoolean("multireceivingtype");
                // Both maps stay null for single-type bills; every later use of them is also
                // guarded by multiReceivingType.
                Map<String, String> settleTypesMap = null;
                Map<String, String> unSettleTypesMap = null;
                if (multiReceivingType) {
                    settleTypesMap = settleProperty
                            .getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, s -> s.getName().getLocaleValue()));
                    unSettleTypesMap = unSettleProperty
                            .getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, s -> s.getName().getLocaleValue()));
                }
                String payerType = claimData.getString("paymenttype");
                // Same per-org lookup as on the pay side, but for the payer-type parameter.
                boolean selectAllPayerType = (Boolean) orgParams.get(String.valueOf(org.getLong("id"))).get("selectallpayertype");
                DynamicObjectCollection entries = claimData.getDynamicObjectCollection("entryentity");
                int i = 1;
                for (DynamicObject recEntry : entries) {
                    DynamicObject eReceivingType = recEntry.getDynamicObject("e_receivingtype");
                    if((EmptyUtil.isEmpty(eReceivingType)) && (!EmptyUtil.isNoEmpty(source) || !"mobile".equals(source))){
                        String msg = String.format(ResManager.loadKDString("分录第%s行：收款类型为空。", "ClaimBillSaveSubmitValidator_5", "fi-cas-opplugin", new Object[0]), i);
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                    String eCoreBillType = recEntry.getString("e_corebilltype");
                    // A null receiving type falls to the else branch, where it is checked against
                    // the non-settling core bill types.
                    if (eReceivingType != null && eReceivingType.getBoolean("ispartreceivable")) {
                        //如果认领明细中存在参与结算的收款类型，匹配付款人类型是供应商/客户/员工
                        if (multiReceivingType &&
                                Arrays.asList(BusinessTypeEnum.REC.getValue(), BusinessTypeEnum.RECTICKET.getValue(), BusinessTypeEnum.REC.getName(), BusinessTypeEnum.RECTICKET.getName()).contains(businessType)) {
                            // This check only applies to REC and RECTICKET business types, again
                            // accepted by either name or value.
                            if (!selectAllPayerType && payerTypeEnums.contains(payerType)) {
                                String msg = String.format(ResManager.loadKDString("第%s行：认领明细中存在参与结算的收款类型，匹配的付款人类型是【供应商/客户/职员】，请检查修改。", "ClaimBillSaveSubmitValidator_0", "fi-cas-opplugin", new Object[0]), i);
                                this.addMessage(data, msg, ErrorLevel.Error);
                            }
                        }
                        //参与结算的行，对应行结算组织字段必填。
                        DynamicObject settleOrg = recEntry.getDynamicObject("e_settleorg");
                        if (EmptyUtil.isEmpty(settleOrg)) {
                            String msg = String.format(ResManager.loadKDString("第%s行：参与结算的行，对应行结算组织字段必填。", "ClaimBillSaveSubmitValidator_1", "fi-cas-opplugin", new Object[0]), i);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                        //校验收款类型与核心单据类型是否配置
                        if (multiReceivingType) {
                            //判断核心单据类型
                            this.showCoreBillTypeErrorMsg(data, coreBillSettings, coreSettleTypes, settleTypesMap, eCoreBillType, true, i);
                        }
                        // Agent collection is detected when the row's settle org differs from the
                        // bill org. For example, bill org 100 with settle org 200 and cs118 true
                        // raises an error. An empty settle org was already reported above and is
                        // skipped here.
                        Long orgId = org.getLong("id");
                        boolean cs118 = (Boolean) orgParams.get(String.valueOf(org.getLong("id"))).get("cs118");
                        //本单据中存在代理收款，且开启了代理收款参数，不允许参与结算
                        if (cs118 && EmptyUtil.isNoEmpty(settleOrg) && !orgId.equals(settleOrg.getLong("id"))) {
                            String msg = ResManager.loadKDString("第%s行：本单涉及代理收款，且开启了代理收款关联生成结算组织虚拟收款单参数，请将代理收款行收款类型切换为不参与结算，防止产生重复可结算数据和重复应收流水。","ClaimBillSaveSubmitValidator_6"
                                    , "fi-cas-opplugin", i);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    } else {
                        //校验收款类型与核心单据类型是否配置
                        if (multiReceivingType) {
                            //判断核心单据类型
                            this.showCoreBillTypeErrorMsg(data, coreBillSettings, coreSettleTypes, unSettleTypesMap, eCoreBillType, false, i);
                        }
                    }
                    i++;
                }

            }
        }
    }

    /**
     * 校验核心单据类型
     *
     * @param data           单据
     * @param coreBillSettings 核心单据配置数据
     * @param coreSettleTypes  可参与结算的核心单据类型
     * @param typesMap         核心单据类型编码与名称
     * @param eCoreBillType      核心单据类型
     * @param isSettle         是否参与结算
     * @param i                分录行号
     */
    private void showCoreBillTypeErrorMsg(ExtendedDataEntity data, List<DynamicObject> coreBillSettings, Set<String> coreSettleTypes,
                                          Map<String, String> typesMap, String eCoreBillType, boolean isSettle, int i) {
        // Rows without a core bill type pass. The allowed set is the settle-capable types from the
        // settings plus the combo values of the matching field. For example, with settings {A} and
        // combo {B, C}, row type C passes and D is reported.
        if (!EmptyUtil.isBlank(eCoreBillType)) {
            Set<String> coreBillSet = new HashSet<>(16);
            coreBillSet.addAll(coreSettleTypes);
            coreBillSet.addAll(typesMap.keySet());
            if (!coreBillSet.contains(eCoreBillType)) {
                //获取可以参与结算的核心单据类型
                Set<String> coreNameSet = new HashSet<>(typesMap.values());
                String errorMsg;
                String showName = this.getCoreBillName(coreNameSet, coreBillSettings, isSettle);
                if (isSettle) {
                    errorMsg = ResManager.loadKDString("第%1$s行：收款类型与核心单据不匹配。收款类型参与结算，核心单据类型可选范围：%2$s。", "ClaimBillSaveSubmitValidator_3", "fi-cas-opplugin", new Object[0]);
                } else {
                    errorMsg = ResManager.loadKDString("第%1$s行：收款类型与核心单据不匹配。收款类型不参与结算，核心单据类型可选范围：%2$s。", "ClaimBillSaveSubmitValidator_7", "fi-cas-opplugin", new Object[0]);
                }
                // %1$s receives the row number and %2$s the joined list of names.
                this.addMessage(data, String.format(errorMsg, i, showName), ErrorLevel.Error);
            }
        }
    }

    /**
     * 获取可参与结算的核心单据类型
     *
     * @param coreNameSet      名称
     * @param coreBillSettings 单据配置
     * @param isSettle         是否参与结算
     * @return 核心单据类型
     */
    private String getCoreBillName(Set<String> coreNameSet, List<DynamicObject> coreBillSettings, boolean isSettle) {
        // Chooses which boolean on each setting marks it as usable for this case.
        String prop = isSettle ? "settle" : "unsettle";
        if (coreBillSettings.size() > 0) {
            Set<String> set = coreBillSettings.stream().filter(s -> s.getBoolean(prop)).map(s -> s.getString("name")).collect(Collectors.toSet());
            // Adds into the caller's set, so combo names and setting names are merged without
            // duplicates.
            coreNameSet.addAll(set);
        }
        if (coreNameSet.size() > 0) {
            // Names follow HashSet iteration order, so {X, Y} may come out as "X、Y" or "Y、X".
            return String.join("、", coreNameSet);
        }
        // An empty result still fills %2$s, leaving the allowed range blank in the message.
        return "";
    }
}
