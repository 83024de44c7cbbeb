/*
 * Validates transaction-detail entities before a claim notice is sent for them. A single query
 * finds existing cas_claimcenterbill records whose sourceid matches any entity id. Each entity
 * then gets an error if its receredtype is "3" or if a claim notice already references it.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通知单-通知认领操作校验器
 *
 */
public class RecNoticeClaimValidator extends AbstractValidator {

    @Override
    public void validate() {
        //获取通知单下推的认领通知单
        Set<String> ids = Arrays.stream(this.dataEntities).map(d -> String.valueOf(d.getDataEntity().getPkValue())).collect(Collectors.toSet());
        //通知单id=sourceid
        DynamicObjectCollection claimNoticeBills = QueryServiceHelper.query("cas_claimcenterbill",
                "id, sourceid", new QFilter[]{
                        new QFilter("sourceid", "in", ids)}
        );
        // The sourceid values are collected once so that the loop can test membership without
        // querying.
        Set<Object> noticeIds = claimNoticeBills.stream().map(o -> o.get("sourceid")).collect(Collectors.toSet());

        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            DynamicObject transdetail = dataEntity.getDataEntity();
            //通知单的【认领状态】为“已入账”的数据，不能通知认领
            if (StringUtils.equals("3", transdetail.getString("receredtype"))) {
                // Both checks run independently, so one entity can receive two messages.
                String msg = ResManager.loadKDString("已入账数据不能通知认领。",
                        "RecNoticeClaimValidator_0", "fi-cas-opplugin");
                this.addMessage(dataEntity, msg, ErrorLevel.Error);
            }
            // The key is compared in string form, the same form used in the query filter.
            if (noticeIds.contains(String.valueOf(transdetail.getPkValue()))) {
                String msg = ResManager.loadKDString("已被通知认领数据不能重复通知认领。",
                        "RecNoticeClaimValidator_1", "fi-cas-opplugin");
                this.addMessage(dataEntity, msg, ErrorLevel.Error);
            }
        }
    }
}
