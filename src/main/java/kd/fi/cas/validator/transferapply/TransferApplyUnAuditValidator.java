/*
 * Blocks unaudit of a transfer-apply document that is voided, or that some cas_paybill record
 * names as its source. The two checks are independent, so one document can get both messages.
 */
package kd.fi.cas.validator.transferapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransferApplyUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			Object sourceBillId = dynamicObject.getPkValue();

			// Pay bills are linked back through their sourcebillid field, matched against this
			// document's primary key.
			QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
			// Only the id field is loaded, since just the count of matches matters. The query runs
			// once per document.
			DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id", new QFilter[] { qFilter });

			if (payBills.length > 0) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("此调拨申请单存在关联的付款处理单，无法进行反审核。",
						"TransferApplyUnAuditValidator_0", "fi-cas-opplugin"));
			}
			if (dynamicObject.getBoolean("invalidflag")) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("已经作废，不支持进行业务处理。",
						"TransferApplyInvalidValidator_0", "fi-cas-opplugin"));
			}
		}
	}
}
