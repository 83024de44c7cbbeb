/*
 * Before receipt is cancelled on a receipt bill whose receiving type is settlement-center
 * collection, calls the ifm InnerAcctCancelRecService in tmc with the bill's pk. Any non-empty
 * text it returns becomes the bill's error.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.util.StringUtils;

/**
 * 结算中心归集收款的收款单取消收款前，由资金（ifm）校验能否撤销归集收款：返回的错误信息不为空时不能取消
 */
public class RecBillCancelRecForIfmValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject recType = info.getDynamicObject("receivingtype");
            // Bills without a receiving type, or with any other business type, skip the remote
            // call.
            if (recType == null || !PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(recType.getString("biztype"))) {
                continue;
            }
            Object error = DispatchServiceHelper.invokeBizService("tmc", "ifm", "InnerAcctCancelRecService", "validateCancelRec", info.getPkValue());
            // The returned object is turned into text. A null result or empty text means the
            // cancel is allowed.
            if (error != null && StringUtils.isNotEmpty(String.valueOf(error))) {
                addErrorMessage(dataEntity, String.valueOf(error));
            }
        }
    }
}
