/*
 * Refuses further processing of any payment application that has a payment-detail row flagged
 * entry_invalid, adding one error per such bill.
 */
package kd.fi.cas.validator.payapply;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PayApplyPayInvalidValidator extends AbstractValidator {
	@Override
	public Set<String> preparePropertys() {
		Set<String> fieldKeys = super.preparePropertys();
		// Requests the flag through the dotted path "cas_payinfo.entry_invalid" so the entry field
		// is loaded.
		fieldKeys.add(String.join(".", "cas_payinfo", "entry_invalid"));
		return fieldKeys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject tPayApply = dataEntity.getDataEntity();
			// anyMatch stops at the first flagged row, and a bill with no detail rows yields
			// false.
			boolean hasInvalid = tPayApply.getDynamicObjectCollection("cas_payinfo").stream()
					.anyMatch(o -> o.getBoolean("entry_invalid"));
			if (hasInvalid) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("存在拒付的数据，不允许进行业务处理。", "PayApplyPayInvalidValidator_1", "fi-cas-opplugin", new Object[] {}));
			}
		}
	}
}
