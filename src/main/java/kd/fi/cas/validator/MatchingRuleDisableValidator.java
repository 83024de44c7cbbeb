/*
 * Blocks redundant enable and disable operations on matching rules. Enabling a rule whose enable
 * value is "1", or disabling one whose value is "0", adds an error naming its rulecoding.
 * Operations with any other key pass every entity.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 匹配规则相关的校验器
 *
 */
public class MatchingRuleDisableValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject entity = extendedDataEntity.getDataEntity();
			// enable is compared with String literals by equals, so a value held as another type
			// matches neither case and adds no error.
			Object enable = entity.get("enable");
			String key = getOperateKey();
			// Example: key "enable" with enable "1" reports that the rule is already enabled,
			// while key "enable" with "0" adds nothing.
			if (key.equals("enable") && enable.equals("1")) {
				this.addErrorMessage(extendedDataEntity, String.format(
						ResManager.loadKDString("方案名称为“%s”的记录已启用，无须再启用。", "MatchingRuleDisableValidator_0","fi-cas-opplugin"),
						entity.getString("rulecoding")));
			} else if (key.equals("disable") && enable.equals("0")) {
				this.addErrorMessage(extendedDataEntity, String
						.format(ResManager.loadKDString("已禁用方案名称为%s的记录。", "MatchingRuleDisableValidator_1","fi-cas-opplugin"),
								entity.getString("rulecoding")));
			}

		}
	}

}
