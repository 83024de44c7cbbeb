/*
 * Rejects payment application bills for confirming payment scheduling when any application entry
 * is in the changing state. The bills are reloaded from storage by primary key, so the check reads
 * stored entry statuses rather than the data passed in. A map from id back to the batch entity
 * lets each reloaded bill's error land on the right row.
 */
package kd.fi.cas.validator.payapply;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;

/**
 * 
 * description:校验申请分录数据是否正在变更中，是则不允许进行排款处理。
 *
 */
public class PayDetailIsChangeingValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(PayDetailIsChangeingValidator.class);

    @Override
    public void validate() {
        Set<Long> ids = new HashSet<>(dataEntities.length);
        Map<Long, ExtendedDataEntity> mapperDataMap = new HashMap<Long, ExtendedDataEntity>(16);
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject payApplyDy = dataEntity.getDataEntity();//获取付款申请单
            // Prefers the primary key value and falls back to the id field when the key is null;
            // reloaded bills use the same rule, so their ids match the map keys.
            Long id = Optional.ofNullable(payApplyDy.getPkValue()).map(o -> Long.valueOf(o.toString()))
                    .orElseGet(() ->payApplyDy.getLong("id"));
            ids.add(id);
            // If two entities share an id, the later one replaces the earlier in the map and
            // receives any error.
            mapperDataMap.put(id,dataEntity);
        }
        // Errors are routed through mapperDataMap by id, not by position in the loaded array.
        DynamicObject[] payApplys = BusinessDataServiceHelper.load(ids.toArray(),EntityMetadataCache.getDataEntityType("cas_payapplybill"));
        for (DynamicObject payApply : payApplys){
            DynamicObjectCollection applyEntryCol = payApply.getDynamicObjectCollection("cas_payapplyentry");
            for(DynamicObject applyEntry : applyEntryCol) {
                String chgstatus = applyEntry.getString("e_chgstatus");
                if (PayApplyRecChgStatusEnum.CHGING.getValue().equals(chgstatus)) {
                    Long id = Optional.ofNullable(payApply.getPkValue()).map(o -> Long.valueOf(o.toString()))
                            .orElseGet(() -> payApply.getLong("id"));
                    ExtendedDataEntity dataEntity = mapperDataMap.get(id);
                    addErrorMessage(dataEntity, ResManager.loadKDString("所选数据的申请分录数据处于变更中状态，无法进行确认排款处理。",
                            "PayApplyComfirmScheValidator_14", "fi-cas-opplugin"));
                    // Stops at the first changing entry, so each bill gets at most one message.
                    break;
                }
            }
        }
    }
}
