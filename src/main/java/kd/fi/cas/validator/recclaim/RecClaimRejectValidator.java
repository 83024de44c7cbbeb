/*
 * Checks whether claim notices may be rejected. The pay amount decides which collection must be
 * non-empty. A nonzero amount marks an entry-level operation and checks payentity, while zero
 * marks a claim-bill operation and checks entryentity. In both branches a confirmed claim status
 * is also refused.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.enums.ClaimStatusEnum;

public class RecClaimRejectValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // 不为0是分录操作  反之认领单操作
            BigDecimal payAmount = info.getBigDecimal("payamount");
            // compareTo treats 0 and 0.00 as equal, so an amount of 0.00 takes the else branch.
            if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
                DynamicObjectCollection payentity = info.getDynamicObjectCollection("payentity");
                // An empty collection reports that the notice is not yet claimed, but the status
                // check still runs, so one entity can get two messages.
                if (payentity.size() == 0) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("通知单暂未认领，不能进行驳回。", "RecClaimRejectValidator_0", "fi-cas-opplugin"),
                            ErrorLevel.Error);
                }
                String claimstatus = info.getString("claimstatus");
                if (ClaimStatusEnum.SURE.getValue().equals(claimstatus)) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("已确认的通知单，不支持驳回。", "RecClaimRejectValidator_1", "fi-cas-opplugin"),
                            ErrorLevel.Error);
                    // continue is the last statement of the loop body, so it skips no other check.
                    continue;
                }
            } else {
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                if (entrys.size() == 0) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("通知单暂未认领，不能进行驳回。", "RecClaimRejectValidator_0", "fi-cas-opplugin"),
                            ErrorLevel.Error);
                }
                String claimstatus = info.getString("claimstatus");
                if (ClaimStatusEnum.SURE.getValue().equals(claimstatus)) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("已确认的通知单，不支持驳回。", "RecClaimRejectValidator_1", "fi-cas-opplugin"),
                            ErrorLevel.Error);
                    continue;
                }
            }

        }
    }

}
