/*
 * Validates enable and disable operations on payment warning settings. Each entity is first given
 * the display name of its linked bill type as its bill number. An error is then added when
 * enabling an entity whose enable is 1, or when disabling one whose enable is 0.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 付款预警设置的校验
 *
 */
public class PayWarnSettingOpValidator extends AbstractValidator {

	@Override
	public void validate() {

		for (ExtendedDataEntity dataEntity : dataEntities) {

			DynamicObject info = dataEntity.getDataEntity();
			String billtype = info.getString("billtype"); // 关联业务单据
			// Only the exact value cas_paybill selects the payment bill's name; any other
			// billtype, including an empty one, falls back to the agent payment bill's name.
			if ("cas_paybill".equals(billtype)) {
				MainEntityType dt = MetadataServiceHelper.getDataEntityType("cas_paybill");
				dataEntity.setBillNo(dt.getDisplayName().getLocaleValue());
			} else {
				MainEntityType dt = MetadataServiceHelper.getDataEntityType("cas_agentpaybill");
				dataEntity.setBillNo(dt.getDisplayName().getLocaleValue());
			}

			// The bill number is set for every entity before these checks, whether or not an error
			// follows.
			if ("enable".equals(getOperateKey()) && info.getInt("enable") == 1) {
				addMessage(dataEntity,
						ResManager.loadKDString("数据未禁用，无法启用。", "PayWarnSettingOpValidator_0",
						"fi-cas-opplugin"),
						ErrorLevel.Error);
			}
			if ("disable".equals(getOperateKey()) && info.getInt("enable") == 0) {
				addMessage(dataEntity,
						ResManager.loadKDString("数据已禁用，无法禁用。", "PayWarnSettingOpValidator_1",
						"fi-cas-opplugin"),
						ErrorLevel.Error);
			}
		}
	}
}
