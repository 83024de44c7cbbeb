/*
 * Blocks bills that pay cross-border through the "bei" payment channel when the PRO_MAP license
 * group is not held. Agent pay bills need only the license. Other bills are checked only when
 * their payment identify has type "0".
 */
package kd.fi.cas.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 操作校验器，校验跨境银企支付的许可情况
 */
public class CrossBorderPayLicenseValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(CrossBorderPayLicenseValidator.class);

    @Override
    public Set<String> preparePropertys() {
        // Adds the three fields read in validate, so they are loaded with each bill.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("iscrosspay");
        preparePropertys.add("paymentchannel");
        preparePropertys.add("paymentidentify");
        return preparePropertys;
    }

    @Override
    public void validate() {
        logger.info("CrossBorderPayLicenseValidator validate start");
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Bills not marked cross-border, or using any other channel, are not checked.
            if (dataEntity.getBoolean("iscrosspay") && "bei".equals(dataEntity.getString("paymentchannel"))) {
                //校验许可
                Boolean isUserInGroup = LicenseServiceHelper.checkPerformGroup("PRO_MAP").getHasLicense();
                if ("cas_agentpaybill".equals(dataEntity.getDynamicObjectType().getName())) {
                    //代付的情况下，只校验许可
                    if (!isUserInGroup) {
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("请联系管理员，获取跨境银企支付的产品许可。", "PaymentDynamicValidator_4", "fi-cas-opplugin", new Object[0]));
                    }
                } else {
                    //非代付需要校验 标识
                    DynamicObject paymentIdentify = dataEntity.getDynamicObject("paymentidentify");
                    // A missing payment identify, or any other type, passes even without the
                    // license.
                    if (EmptyUtil.isNoEmpty(paymentIdentify) && "0".equals(paymentIdentify.getString("type"))
                            && !isUserInGroup) {
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("请联系管理员，获取跨境银企支付的产品许可。", "PaymentDynamicValidator_4", "fi-cas-opplugin", new Object[0]));
                    }
                }
            }
        }
        logger.info("CrossBorderPayLicenseValidator validate end");

    }
}
