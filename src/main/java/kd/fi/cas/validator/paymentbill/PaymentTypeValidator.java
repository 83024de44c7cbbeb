/*
 * Rejects payment bills whose payment-detail rows carry a payment type that does not fit the
 * bill's upstream source bill or its payee type. It first collects the org ids of all bills and
 * reads the "selectallpayeetype" system parameter for them in one call, keyed by org id as a
 * string. It then runs three independent checks on each bill's entry rows. Each check stops at its
 * first offending row, so a bill gets at most one message per check and at most three in total.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentTypeValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(PaymentTypeValidator.class);

    @Override
    public void validate() {
        logger.info("PaymentTypeValidator validate start");
        List<Long> orgIds = Arrays.stream(dataEntities).filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org"))).map(s -> s.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toList());
        Map<String,Object> selectallpayeetypes = SystemParameterHelper.getSystemParamsByOrgIds(orgIds, "selectallpayeetype");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String sourceBillType = info.getString("sourcebilltype");
            // The id is turned into a String because the parameter map is keyed by the string form
            // of the org id.
            String orgId = String.valueOf(EmptyUtil.isNoEmpty(info.getDynamicObject("org")) ?info.getDynamicObject("org").getLong("id") :0L);
            String entrance = info.getString("entrance");
            boolean multipaymenttype = info.getBoolean("multipaymenttype");
            String payeetype = info.getString("payeetype");
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            // Check one: when the source is a finance receivable or payable bill, each row that
            // has a payment type must take part in payable settlement. Rows with no payment type
            // are skipped.
            if(isApAr(sourceBillType) && EmptyUtil.isNoEmpty(entrys)){
                for (DynamicObject entry : entrys) {
                    DynamicObject e_paymenttype = entry.getDynamicObject("e_paymenttype");
                    if (EmptyUtil.isNoEmpty(e_paymenttype)) {
                        boolean ispartpayment = e_paymenttype.getBoolean("ispartpayment");
                        if (!ispartpayment) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("上游有财务应付单、财务应收单，付款类型必须是参与应付结算。",
                                    "PaymentTypeValidator_0", "fi-cas-opplugin"));
                            // Stopping here keeps this check to one message per bill, however many
                            // rows fail.
                            break;
                        }
                    }
                }
            }
            // Check two: with a purchase order as the source, a row fails if either condition
            // fails. For example, biztype "202" with ispartpayment false is still rejected.
            if(EmptyUtil.isNoEmpty(entrys) && "pm_purorderbill".equals(sourceBillType)){
                for (DynamicObject entry : entrys) {
                    DynamicObject e_paymenttype = entry.getDynamicObject("e_paymenttype");
                    if (EmptyUtil.isNoEmpty(e_paymenttype)) {
                        boolean ispartpayment = e_paymenttype.getBoolean("ispartpayment");
                        String biztype = e_paymenttype.getString("biztype");
                        // 业务类型 202 为预付款
                        if (!ispartpayment || !"202".equals(biztype)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("上游是采购订单，付款类型必须是参与应付结算且业务类型为预付款。",
                                    "PaymentTypeValidator_1", "fi-cas-opplugin"));
                            break;
                        }
                    }
                }
            }
            // This parameter decides whether check three applies: when it is true, any payee type
            // is allowed.
            boolean selectallPayertype = (Boolean) selectallpayeetypes.get(orgId);
            //'应付业务'、'其他业务'多付款类型且未开启参数selectallpayeetype时，参与结算的付款类型的收款人类型只能是供应商/客户/职员
            if(EmptyUtil.isNoEmpty(entrys) && multipaymenttype && !selectallPayertype){
                if(PaymentTypeEnum.AP.name().equals(entrance) || PaymentTypeEnum.OTR.name().equals(entrance)){
                    for (DynamicObject entry : entrys) {
                        DynamicObject e_paymenttype = entry.getDynamicObject("e_paymenttype");
                        if (e_paymenttype != null) {
                            boolean ispartpayment = e_paymenttype.getBoolean("ispartpayment");
                            // The payee type is read from the bill header, so a single settlement
                            // row is enough to reject a bill whose payee type is OTHER or COMPANY.
                            if(ispartpayment && (AsstActTypeEnum.OTHER.getValue().equals(payeetype) || AsstActTypeEnum.COMPANY.getValue().equals(payeetype))) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("付款明细中存在参与结算的付款类型，匹配的收款人类型是【供应商/客户/职员】。",
                                        "PaymentTypeValidator_2", "fi-cas-opplugin"));
                                break;
                            }
                        }
                    }
                }
            }
        }
        logger.info("PaymentTypeValidator validate end");
    }

	/**
	 * Returns true only for the two source bill type numbers "ar_finarbill" and "ap_finapbill".
	 */
	private static boolean isApAr(String sourceBillType){
        return "ar_finarbill".equals(sourceBillType) ||
                "ap_finapbill".equals(sourceBillType);
    }
}
