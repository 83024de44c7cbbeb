/*
 * Blocks operations on payment bills waiting for scheduling unless the operation's isentrust
 * option is true. For such bills only delete and chargebackwrite may pass, and only when the
 * isdelbypaysche option is non-empty. Every other operation key is rejected with the same message.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.StringUtils;

/**
 * 待排程付款单公用校验器
 * 待排程的付款单仅允许由排程发起的删除、退票回写操作。
 */
public class PaymentPayScheCommonValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        // Adds iswaitsche to the loaded fields so validate can read it.
        preparePropertys.add("iswaitsche");
        return preparePropertys;
    }

    @Override
    public void validate() {
        String operateKey = validateContext.getOperateKey();
        String isdelbypaysche = getOption().getVariables().getOrDefault("isdelbypaysche", "");
        String entrust = getOption().getVariables().getOrDefault("isentrust", "false");
        // A missing isentrust option defaults to "false", and any value other than "true",
        // ignoring case, also parses to false.
        boolean isEntrust = Boolean.parseBoolean(entrust);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            boolean isWaitSche = dataEntity.getDataEntity().getBoolean("iswaitsche");
            if (isWaitSche && !isEntrust) {
                if (operateKey.equals("delete") || "chargebackwrite".equals(operateKey)) {
                    if (StringUtils.isEmpty(isdelbypaysche)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("待排程的付款单不能进行此操作。", "PaymentPayScheCommonOp_0", "fi-cas-opplugin", new Object[0]));
                    }
                } else {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("待排程的付款单不能进行此操作。", "PaymentPayScheCommonOp_0", "fi-cas-opplugin", new Object[0]));
                }
            }
        }
    }
}
