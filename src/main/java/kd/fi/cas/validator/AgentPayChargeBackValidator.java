/*
 * Checks agent pay bills before a charge-back. A bill whose status is not among its org's cs108
 * choices is rejected. Otherwise the bill is first passed to the unsubmit or unaudit service's
 * validate, according to its status. It must then have a source bill type and no nonzero entrusted
 * amount under a delegorg. A repay bill is allowed only from CmpAgentPayBill,
 * er_dailyreimbursebill or hsas_agencypaybill, and the bill must not be matched.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.StringUtils;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.errorcode.EBErrorCode;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class AgentPayChargeBackValidator extends AbstractValidator {

    @Override
    public void validate() throws KDBizException {
        EBErrorCode ebErrorCode = new EBErrorCode();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // The org primary key is cast straight to Long, so the org must be set and keyed by a
            // Long.
            long orgId = (Long) info.getDynamicObject("org").getPkValue();
            // Read once per bill, not cached per org, so a batch with many bills of one org
            // repeats the lookup.
            Set<String> cs108 = SystemParameterHelper.getParameterComboxs(orgId, "cs108");
            String billStatus = info.getString("billstatus");
            // When the status is rejected here, none of the later checks run for this bill.
            if(!cs108.contains(billStatus)){
                addErrorMessage(dataEntity, ebErrorCode.BACK_STATUS_ERROR().getMessage());
            }else{
                // A submitted bill also has to pass the unsubmit service's validate, and an
                // audited bill the unaudit one; other allowed statuses skip this step.
                if(BillStatusEnum.SUBMIT.getValue().equals(billStatus)){
                    AgentPayBillFactory.getUnSubmitService().validate(info);
                } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    AgentPayBillFactory.getUnAuditService().validate(info);
                }
                String sourcebilltype = info.getString("sourcebilltype");

                // An empty source bill type is reported as having no link.
                if(StringUtils.isEmpty(sourcebilltype)){
                    addErrorMessage(dataEntity,ebErrorCode.AGENBACK_NO_LINK().getMessage());
                }
                //是否已经生成委托代发单
                if(EmptyUtil.isNoEmpty(info.get("delegorg")) && info.getBigDecimal("entrustamt").compareTo(BigDecimal.ZERO) != 0){
                    String entrustMsg = ResManager.loadKDString("单据[%s]已生成委托代发单，不允许操作退单，请取消委托或将委托代发单退单后再操作。", "PaymentChargeBackValidator_2", "fi-cas-opplugin", new Object[0]);
                    addErrorMessage(dataEntity,String.format(entrustMsg, info.getString("billno")));
                }

                boolean isrepay = info.getBoolean("isrepay");
                // A repay bill passes only when its source bill type is one of the three listed;
                // any other source, including an empty one, adds the error.
                if (isrepay && !"CmpAgentPayBill".equals(sourcebilltype) && !"er_dailyreimbursebill".equals(sourcebilltype) && !"hsas_agencypaybill".equals(sourcebilltype)) {
                    addErrorMessage(dataEntity, ebErrorCode.AGENCY_ISREPAY_NOBACK().getMessage());
                }

                boolean matched = AgentPayBillHelper.isMatched(info);
                if (matched) {
                    addErrorMessage(dataEntity, ebErrorCode.AGENCY_MATCHED_NOBACK().getMessage());
                }
            }
        }

    }
}
