/*
 * Checks claim bills at save against their claim notices, which RecClaimHelper loads in one batch
 * keyed by claim number. A bill whose notice is gone fails. A bill of claim type also fails unless
 * the notice status is WAIT, PART or CLAIMED.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.RecClaimHelper;

/**
 * 认领单保存校验器：通知单仍在，且认领类型的认领单只能认领可认领的通知单
 */
public class ClaimBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // One lookup serves all bills, and each bill reads the map by its own claimno.
        Map<String, DynamicObject> notices = RecClaimHelper.getNoticeByClaimNo(dataEntities);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimBill = data.getDataEntity();
            DynamicObject notice = notices.get(claimBill.getString("claimno"));
            // A missing notice ends the checks for that bill, so it gets exactly one error.
            if (notice == null) {
                addMessage(data, ResManager.loadKDString("认领单已取消通知认领。", "ClaimBillSaveValidator_0",
                        "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            String status = notice.getString("claimstatus");
            // Bills of any other claim type pass once their notice exists.
            if (ClaimTypeEnum.CLAIM.getValue().equals(claimBill.getString("claimtype"))
                    && !ClaimStatusEnum.WAIT.getValue().equals(status) && !ClaimStatusEnum.PART.getValue().equals(status)
                    && !ClaimStatusEnum.CLAIMED.getValue().equals(status)) {
                addMessage(data, ResManager.loadKDString("只有可认领的记录，才能进行认领操作。", "ClaimBillSaveValidator_16",
                        "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
            }
        }
    }
}
