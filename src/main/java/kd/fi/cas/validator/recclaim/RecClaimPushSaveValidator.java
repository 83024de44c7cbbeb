/*
 * Before bills pushed from a claim notice are saved, reports an error in two cases. One is when
 * the operation options lack the confirm variable. The other is when TxCheckUtil reports the
 * source notice id as locked, meaning the notice is still in a claim flow.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.cas.util.EmptyUtil;

/**
 * <p>下推保存校验器<p/>
 */
public class RecClaimPushSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if(!getOption().containsVariable("confirm")){
                addMessage(dataEntity,
                        ResManager.loadKDString("操作【下推收款单】不支持智能核算。", "RecClaimPushSaveValidator_0", "fi-cas-opplugin"), ErrorLevel.Error);
            }
            String sourceId = dataEntity.getDataEntity().getString("sourceid");
            if (EmptyUtil.isNoEmpty(sourceId)) {
                // Checks a single id per entity; an empty sourceid skips the lock check entirely.
                List<String> lockBusinessIds = TxCheckUtil.getLocked(Collections.singletonList(sourceId));
                if (!lockBusinessIds.isEmpty()) {
                    this.addMessage(dataEntity, ResManager.loadKDString("通知单在认领流程中，请稍后重试。", "CancelUnClaimToAccountValidator_6", "fi-cas-opplugin"), ErrorLevel.Error);
                }
            }
        }
    }
}
