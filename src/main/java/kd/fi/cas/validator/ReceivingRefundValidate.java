/*
 * Runs two independent checks on each receiving bill before a refund. The bill fails if its id is
 * still locked by a distributed transaction, as reported by TxCheckUtil.getLocked, or if its
 * actual received amount actrecamt is negative.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 收款单退款校验
 *
 */
public class ReceivingRefundValidate extends AbstractValidator {

    @Override
    public void validate() {
        // Ids are collected as strings because getLocked takes string ids, and the loop matches
        // them against getString("id").
        List<String> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getString("id")).collect(Collectors.toList());
        // Collecting into a set removes duplicates, so bills sharing an org pass that org id only
        // once.
        Set<Long> orgIdSet = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("org.id")).collect(Collectors.toSet());
        //增加检查前台事务锁
        SystemParameterHelper.getSystemParamsCdmByOrgIds(new ArrayList<>(orgIdSet));
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            final Object settletype = info.get("settletype");
            DraftHelper.getKey(settletype);
            info.getDynamicObject("org");
            BigDecimal actRecAmt = info.getBigDecimal("actrecamt");
            if (lockedIds.contains(dataEntity.getDataEntity().getString("id"))) {
                final String error = ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5", "fi-cas-opplugin", new Object[0]);
                // The lock check does not skip the amount check, so one bill can receive both
                // messages.
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
            //收款单收款金额小于0，不允许退款退票
            if (actRecAmt.compareTo(new BigDecimal("0")) < 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("收款单收款金额小于0，不允许退款退票。", "ReceivingRefundOp_0", "fi-cas-opplugin", new Object[0]));
            }
        }

    }
}
