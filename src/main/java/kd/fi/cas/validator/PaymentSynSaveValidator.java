/*
 * Keeps a transaction detail from producing more than one payment bill. For a bill sourced from
 * one of the listed detail types, it looks for another cas_paybill with the same source type and
 * source id.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 银企联同步付款流水校验：一笔交易明细只能生成一张付款单
 */
public class PaymentSynSaveValidator extends AbstractValidator {
    /**
     * Only these source bill types are checked; bills from any other source skip the rule.
     */
    private static final List<String> DETAIL_TYPES = Arrays.asList("bei_transdetail_cas", "bei_transdetail", "bei_intelpay");

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String sourceBillType = info.getString("sourcebilltype");
            Object sourceBillId = info.get("sourcebillid");
            // A bill with no source bill id has nothing to match against, so it is skipped.
            if (!DETAIL_TYPES.contains(sourceBillType) || CasHelper.isEmpty(sourceBillId)) {
                continue;
            }
            // Excluding the bill's own id lets an existing bill be saved again without matching
            // itself.
            QFilter filter = new QFilter("sourcebilltype", "=", sourceBillType).and("sourcebillid", "=", sourceBillId)
                    .and("id", "!=", info.getLong("id"));
            if (QueryServiceHelper.exists("cas_paybill", new QFilter[]{filter})) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该交易明细已生成付款单，不能重复生成。", "PaymentSynSaveValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
