/*
 * Requires each payment warning scheme to tick at least one control point. An entity with both
 * issubmit and iscombei false gets an error; an entity with either flag true passes.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款预警方案保存校验器
 *
 */
public class PayWarnSaveOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			boolean ctlSubmit = info.getBoolean("issubmit");// 提交
			boolean ctlCombei = info.getBoolean("iscombei");// 提交银企
			if (!ctlSubmit && !ctlCombei) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("单据控制点中的“提交”和“提交银企”至少选择一个。", "PayWarnSaveOpValidator_0", "fi-cas-opplugin"));
			}
		}
	}

}
