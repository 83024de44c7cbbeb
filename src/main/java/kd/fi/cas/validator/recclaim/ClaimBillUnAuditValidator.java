/*
 * Checks claim bills before unaudit. The bill must be audited, its notice must still exist, and
 * the notice must not be in SURE status. Notices are fetched once for all bills, keyed by claim
 * number, and each bill gets at most one error, in that order.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.helper.RecClaimHelper;

/**
 * 认领单反审核校验器：已审核，且通知单仍在、未确认认领结果
 */
public class ClaimBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Notices are loaded for every bill, including bills that later fail the status check.
        Map<String, DynamicObject> notices = RecClaimHelper.getNoticeByClaimNo(dataEntities);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimBill = data.getDataEntity();
            // Status comes first, so a bill that is not audited is reported without looking at its
            // notice.
            if (!BillStatusEnum.AUDIT.getValue().equals(claimBill.getString("billstatus"))) {
                addMessage(data, ResManager.loadKDString("只有已审核的认领单才能反审核。", "ClaimBillUnAuditValidator_0",
                        "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            DynamicObject notice = notices.get(claimBill.getString("claimno"));
            if (notice == null) {
                addMessage(data, ResManager.loadKDString("认领单已取消通知认领。", "ClaimBillUnAuditValidator_1",
                        "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
            } else if (ClaimStatusEnum.SURE.getValue().equals(notice.getString("claimstatus"))) {
                addMessage(data, ResManager.loadKDString("认领通知单已确认认领结果，不能反审核认领单。", "ClaimBillUnAuditValidator_2",
                        "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
            }
        }
    }
}
