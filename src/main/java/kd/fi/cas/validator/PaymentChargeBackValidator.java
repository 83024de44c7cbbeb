/*
 * Validates the charge-back of payment bills one bill at a time. A bill must be in one of the
 * statuses listed by its organisation's cs108 parameter, and must not have an entrust organisation
 * with a non-zero entrust amount. Only when both of these hold are the remaining checks run:
 * unsubmit or unaudit validation by status, rejection of bills with no source or a cas_recbill or
 * bei_intelpay source, and a write-back validation against the source bill.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.opservice.factory.PaymentBillFactory;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.errorcode.EBErrorCode;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单退单验证
 */
public class PaymentChargeBackValidator extends AbstractValidator {
    @Override
    public void validate() throws KDBizException {
        EBErrorCode ebErrorCode = new EBErrorCode();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // The bill's organisation must be present, because its primary key, cast to long, keys
            // the cs108 parameter lookup.
            long orgId = (long) info.getDynamicObject("org").getPkValue();
            Set<String> cs108 = SystemParameterHelper.getParameterComboxs(orgId, "cs108");
            String billStatus = info.getString("billstatus");
            // cs108 lists the statuses from which charge-back is allowed, and the else-if chain
            // means a rejected status or an active entrust stops every further check for this
            // bill.
            if (!cs108.contains(billStatus)) {
                this.addErrorMessage(dataEntity, ebErrorCode.BACK_STATUS_ERROR().getMessage());
            } else if (EmptyUtil.isNoEmpty(info.get("entrustorg")) && info.getBigDecimal("entrustamt").compareTo(BigDecimal.ZERO) != 0) {
                String entrustMsg = ResManager.loadKDString("单据[%s]已生成委托付款单，不允许操作退单，请取消委托或将委托付款单退单后再操作。", "PaymentChargeBackValidator_1", "fi-cas-opplugin");
                this.addErrorMessage(dataEntity, String.format(entrustMsg, info.getString("billno")));
            } else {

                // Submitted bills go through the unsubmit service's validation and audited bills
                // through the unaudit service's validation, while any other allowed status skips
                // both.
                if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
                    PaymentBillFactory.getUnSubmitService().validate(info);
                } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    PaymentBillFactory.getUnAuditService().validate(info);
                }
                String sourcebilltype = info.getString("sourcebilltype");
                // The three source checks are independent ifs, so an empty source type triggers
                // only this first message.
                if (CasHelper.isEmpty(sourcebilltype)) { // 无来源单据的付款单不能退单
                    addErrorMessage(dataEntity, ebErrorCode.BACK_NO_LINK().getMessage());
                }
                if ("cas_recbill".equals(sourcebilltype)) { //来源为收款单
                    addErrorMessage(dataEntity, ebErrorCode.BACK_NO_CASREC().getMessage());
                }
                if ("bei_intelpay".equals(sourcebilltype)) {
                    addErrorMessage(dataEntity, ebErrorCode.BACK_NO_BEI_INTELPAY().getMessage());
                }

                //退单回写校验
                OperateOption option = this.getOption();
                // The shared write-back service instance receives this operation's option before
                // validating and has it reset to null afterwards, so the option does not carry
                // over to later uses of the instance.
                WriteBackServiceImpl.getInstance().setOption(option);
                String msg = WriteBackServiceImpl.getInstance().validate(info, WriteBackOperateEnum.CHARGEBACKVALIDATE, PaymentDisposeConsumer.class, info.getString("sourcebilltype"));
                WriteBackServiceImpl.getInstance().setOption(null);
                if (EmptyUtil.isNoEmpty(msg)) {
                    // A non-empty write-back message is added through addMessage rather than
                    // addErrorMessage.
                    addMessage(dataEntity, msg);
                }

            }
        }
    }

}
