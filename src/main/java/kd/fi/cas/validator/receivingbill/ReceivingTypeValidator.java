/*
 * Checks each receiving bill being validated against the receiving types on its entries, adding
 * error messages rather than throwing. App parameters for every bill's org are loaded once up
 * front, then looked up per bill by org id. Four independent checks run in order on each bill: an
 * AR/AP finance bill source, a sales order source, a parameter-controlled payer type rule, and the
 * cs118 settlement org rule. Each check may add its own message to the same bill.
 */
package kd.fi.cas.validator.receivingbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.util.EmptyUtil;

public class ReceivingTypeValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Collects the org id of every bill, duplicates included, so the parameter load below is
        // one batch call instead of one call per bill.
        List<Long> orgIds = Arrays.stream(dataEntities)
                .map(s -> s.getDataEntity().getDynamicObject("org").getLong("id"))
                .collect(Collectors.toList());
        // The result is keyed by org id as a string, which is why the lookups below use
        // String.valueOf(orgId).
        Map<String, Map<String, Object>> params = SystemParamServiceHelper
                .loadBatchAppParameterByOrgFromCache(new AppParam("d2bb1733000000ac", "08", null, 0L), orgIds);
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject info = dataEntity.getDataEntity();
            String sourceType = info.getString("sourcebilltype");
            Long orgId = info.getDynamicObject("org").getLong("id");
            boolean multipaymenttype = info.getBoolean("multireceivingtype");
            String payertype = info.getString("payertype");
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            // For AR/AP finance bill sources, the first entry whose receiving type does not take
            // part in receivable settlement adds one error and ends the scan. Entries with no
            // receiving type are skipped.
            if (isApAr(sourceType) && EmptyUtil.isNoEmpty(entrys)) {
                for (DynamicObject entry : entrys) {
                    DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
                    if(EmptyUtil.isNoEmpty(e_receivingtype)){
                        boolean ispartreceivable = e_receivingtype.getBoolean("ispartreceivable");
                        if(!ispartreceivable) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("上游有财务应付单、财务应收单，收款类型必须是参与应收结算。", "ReceivingTypeValidator_0", "fi-cas-opplugin", new Object[0]));
                            break;
                        }
                    }
                }
            }
            //处理上游是销售订单
            if ("sm_salorder".equals(sourceType) && EmptyUtil.isNoEmpty(entrys)) {
                for (DynamicObject entry : entrys) {
                    DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
                    if(EmptyUtil.isNoEmpty(e_receivingtype)) {
                        boolean ispartpayment = e_receivingtype.getBoolean("ispartreceivable");
                        //当收款类型是参与应收结算，并且业务类型是预收款，保存直接成功
                        String biztype = e_receivingtype.getString("biztype");
                        // Fails unless both conditions hold, so a type with ispartreceivable true
                        // but a biztype other than "101" still fails. The break keeps this to one
                        // message per bill.
                        if(!ispartpayment || !"101".equals(biztype)){
                            addErrorMessage(dataEntity, ResManager.loadKDString("上游是销售订单，收款类型必须是参与结算且业务类型为预收款。", "ReceivingTypeValidator_2", "fi-cas-opplugin", new Object[0]));
                            break;
                        }
                    }
                }
            }
            //参数控制
            boolean selectallPayertype = (Boolean)params.get(String.valueOf(orgId)).get("selectallpayertype");
            // Applies only when the bill allows multiple receiving types and the
            // selectallpayertype parameter is off. In that case a settlement-participating entry
            // is rejected when the payer type is OTHER or COMPANY.
            if(multipaymenttype && !selectallPayertype && EmptyUtil.isNoEmpty(entrys)){
                for(DynamicObject entry : entrys){
                    DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
                    if(e_receivingtype != null){
                        boolean ispartreceivable = e_receivingtype.getBoolean("ispartreceivable");
                        if(ispartreceivable && (AsstActTypeEnum.OTHER.getValue().equals(payertype) || AsstActTypeEnum.COMPANY.getValue().equals(payertype))){
                            addErrorMessage(dataEntity, ResManager.loadKDString("收款明细中存在参与结算的收款类型，匹配的付款人类型是【供应商/客户/职员】，请检查修改。", "ReceivingTypeValidator_1", "fi-cas-opplugin", new Object[0]));
                            break;
                        }
                    }
                }
            }
            //参数【开启代理收款关联生成结算组织虚拟收款单】开启时，结算组织与收款组织不同的行不允许收款类型参与结算，否则可能造成重复可结算数据及重复应收流水。
            boolean cs118 = (Boolean)params.get(String.valueOf(orgId)).get("cs118");
            if(cs118 && EmptyUtil.isNoEmpty(entrys)){
                // 1-based row counter, incremented for every entry including skipped ones, so the
                // number in the message matches the entry's position.
                int i = 1;
                for(DynamicObject entry:entrys){
                    DynamicObject settleOrg = entry.getDynamicObject("e_settleorg");
                    DynamicObject receivingType = entry.getDynamicObject("e_receivingtype");
                    // Flags a row whose settlement org is set and differs from the bill org while
                    // its receiving type takes part in settlement; for example, bill org 10 with
                    // row settlement org 20 fails. Unlike the checks above there is no break, so
                    // every such row gets its own message.
                    if(EmptyUtil.isNoEmpty(receivingType)&& receivingType.getBoolean("ispartreceivable") &&EmptyUtil.isNoEmpty(settleOrg) && !(orgId.equals(settleOrg.getLong("id")))){
                        addErrorMessage(dataEntity,ResManager.loadKDString("第%s行：本单涉及代理收款，且开启了代理收款关联生成结算组织虚拟收款单参数，请将代理收款行收款类型切换为不参与结算，防止产生重复可结算数据和重复应收流水。",
                                "ReceivingTypeValidator_3","fi-cas-opplugin",new Object[]{i}));
                    }
                    i++;
                }
            }
        }
    }

    /**
     * True only for the two source bill types "ar_finarbill" and "ap_finapbill". A null sourceType
     * gives false, because equals is called on the literal.
     */
    private static boolean isApAr(String sourceType) {
        return "ar_finarbill".equals(sourceType) || "ap_finapbill".equals(sourceType);
    }
}
