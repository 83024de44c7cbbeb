/*
 * Validates claim notices before unclaimed-to-account posting. For each notice with a non-empty
 * sourceid, it asks TxCheckUtil whether that id is locked and adds an error if it is. It also
 * rejects notices whose isunclaim flag is already set. The checks are independent, so one notice
 * can get both messages.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款认领通知单-未认领入账操作校验器
 */
public class RecUnClaimToAccountValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject claimNoticeBill = dataEntity.getDataEntity();
            boolean isunclaim =claimNoticeBill.getBoolean("isunclaim");
            String sourceId = claimNoticeBill.getString("sourceid");
            //查询流水id占用情况
            if (EmptyUtil.isNoEmpty(sourceId)) {
                // Only this one source id is queried, and any id returned means it is currently
                // locked.
                List<String> lockBusinessIds = TxCheckUtil.getLocked(Collections.singletonList(sourceId));
                if (!lockBusinessIds.isEmpty()) {
                    this.addMessage(dataEntity, ResManager.loadKDString("通知单在认领流程中，请稍后重试。",
                            "CancelUnClaimToAccountValidator_6", "fi-cas-opplugin"), ErrorLevel.Error);
                }
            }
            // A set isunclaim flag marks a notice that has already been posted as unclaimed.
            if(isunclaim){
                this.addMessage(dataEntity, ResManager.loadKDString("已进行未认领入账的数据不能重复操作。",
                        "CancelUnClaimToAccountValidator_7", "fi-cas-opplugin"), ErrorLevel.Error);
            }
        }
    }
}
