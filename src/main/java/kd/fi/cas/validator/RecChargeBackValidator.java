/*
 * Decides whether receipt bills may be charged back. For each bill, the allowed statuses come from
 * the org's cs110 system parameter. A bill in an allowed status that is audited must also pass the
 * unaudit service's validation. Every allowed bill must also have a source id that loads an
 * existing claim center bill.
 */
package kd.fi.cas.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.factory.RecBillFactory;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.errorcode.EBErrorCode;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * @Description: 收款单退单校验器
 *
 */
public class RecChargeBackValidator extends AbstractValidator {

    @Override
    public void validate() throws KDBizException {
        final EBErrorCode ebErrorCode = new EBErrorCode();

        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject info = dataEntity.getDataEntity();
            // The org reference must be present, since its primary key is cast straight to Long to
            // read the parameter for that org.
            final long orgId = (Long) info.getDynamicObject("org").getPkValue();
            final Set<String> cs110 = SystemParameterHelper.getParameterComboxs(orgId, "cs110");
            final String billStatus = info.getString("billstatus");

            // A status outside cs110 adds one message and skips the remaining checks for this
            // bill.
            if (!cs110.contains(billStatus)) {
                this.addErrorMessage(dataEntity, ebErrorCode.BACK_STATUS_ERROR().getMessage());
            } else {
                // Only audited bills also go through the unaudit service's validate.
                if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    // 已审核单据执行反审核校验
                    RecBillFactory.unAuditRecService().validate(info);
                }
                Object sourcebillid = info.get("sourcebillid");
                Boolean flag = false;
                if (sourcebillid == null || "".equals(sourcebillid)) {
                    flag = true;
                }
                if (sourcebillid != null) {
                    // One load per bill. If no claim center bill has that id, flag is set and the
                    // chargeback is refused.
                    DynamicObject[] claimCenters = BusinessDataServiceHelper.load("cas_claimcenterbill","id", new QFilter[] {new QFilter("id", "=", sourcebillid)});
                    if (claimCenters.length < 1) {
                        flag = true;
                    }
                }
                if (flag) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("此收款单不是由通知单生成，不能进行退单。", "RecChargeBackValidator_0",
                            "fi-cas-opplugin", new Object[0]));
                }
            }
        }
    }

}
