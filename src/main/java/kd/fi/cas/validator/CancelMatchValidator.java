/*
 * Blocks cancel-match on bills that were never matched or that were not tied to a bank transaction
 * detail by a supported match way. One query loads the transaction details for the whole batch
 * into a map keyed by bill id, holding each detail's receredway. The loop then checks each bill's
 * matchflag, its presence in that map, its source bill type and its match way, adding an error for
 * each bill that fails.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.ReceredWayEnum;

/**
 * @Desc: 取消匹配校验
 *
 */
public class CancelMatchValidator extends AbstractValidator {
    @Override
    public void validate() {

        // Gather the primary keys of every bill in the batch so that one query can fetch all
        // linked transaction details, rather than one query per bill.
        List<Object> idList = Arrays.stream(dataEntities).map(d -> d.getDataEntity().getPkValue()).collect(Collectors.toList());
        // The bill-type filter takes the entity type name from the first bill only, so the batch
        // is expected to hold bills of one type; details linked to the same id under another type
        // are left out.
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas",
                "id,receredway,recedbillentry.e_recedbillid",
                new QFilter("recedbillentry.e_recedbillid", "in", idList)
                .and(new QFilter("recedbillentry.e_recedbilltype", "=", dataEntities[0].getDataEntity().getDataEntityType().getName()))
                .toArray());
        // When several details point at one bill, the merge function keeps the first receredway it
        // meets, so only that detail's way decides the checks below.
        Map<Long, String> matchMap = transDetails.stream().collect(Collectors.toMap(e -> e.getLong("recedbillentry.e_recedbillid"),
                e -> e.getString("receredway"), (e1, e2) -> e1));

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            //判断是否已匹配
            if (Arrays.asList(AutoMatchFlagEnum.NONE.getValue(), AutoMatchFlagEnum.NONEED.getValue()).contains(info.getString("matchflag"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("取消匹配失败。匹配标识为“未匹配”或者“无需匹配”的单据无需取消匹配。", "PaymentCancelMatchValidator_0", "fi-cas-opplugin", new Object[0]));
                continue;
            }
            // A bill with no linked transaction detail is treated as matched one-sided by hand,
            // and the else branch rejects it.
            if (matchMap.containsKey(info.getLong("id"))) {
                String receredway = matchMap.get(info.getLong("id"));
                String sourcebilltype = info.getString("sourcebilltype");
                // Bills sourced from cas_claimcenterbill are rejected even if their way is
                // accepted. Any other bill passes only if its way is one of the five
                // ReceredWayEnum values listed.
                if ("cas_claimcenterbill".equals(sourcebilltype) || !Arrays.asList(ReceredWayEnum.AUTOMATCH.getValue(), ReceredWayEnum.BEIPAY.getValue(),
                        ReceredWayEnum.HANDMATCH.getValue(), ReceredWayEnum.REVERSEMATCH.getValue(), ReceredWayEnum.DIFFERMATCH.getValue()).contains(receredway)) {
                    //不是通过上述方式与流水产生关联的不能取消匹配
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("不是通过匹配方式与流水产生关联，不能取消匹配。", "PaymentCancelMatchValidator_1", "fi-cas-opplugin", new Object[0]));
                }
            } else {
                //手工匹配（单边匹配）完成匹配，暂不支持取消匹配，后续功能敬请期待
                this.addErrorMessage(dataEntity, ResManager.loadKDString("通过手工匹配（单边匹配）完成匹配，暂不支持取消匹配，后续功能敬请期待。",
                        "PaymentCancelMatchValidator_2", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
