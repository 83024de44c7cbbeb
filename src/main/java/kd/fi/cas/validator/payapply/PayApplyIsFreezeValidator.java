/*
 * Checks payment applications in two ways. First, it blocks any bill whose apply entries pay a
 * supplier marked payhold in bd_supplier. Second, it checks the payment-detail rows whose
 * settlement type category is CREDIT. For those rows, it reports when the payment identify type is
 * "0". It also requires the settlement number to be filled or empty depending on whether the pay
 * org has parameter psd001 (payment scheduling) turned on. The psd001 values for all pay orgs in
 * the batch are read in one call before the per-bill loop. The supplier check uses
 * addErrorMessage, while the CREDIT-row checks use addMessage.
 */
package kd.fi.cas.validator.payapply;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款申请单校验器
 * 
 * <pre>
 * 1.供应商冻结校验
 * 2.信用证到单的付款标识及结算号校验
 * </pre>
 * 
 *
 */
public class PayApplyIsFreezeValidator extends AbstractValidator {
	@Override
	public Set<String> preparePropertys() {
		Set<String> selectors = super.preparePropertys();
		selectors.add("cas_payapplyentry");
		selectors.add("e_payeetype");
		selectors.add("e_payee");
		selectors.add("paymentidentify");
		selectors.add("cas_payinfo");
		selectors.add("cas_payinfo.entry_settlementtype");
		selectors.add("cas_payinfo.entry_settletnumber");
		return selectors;
	}

	public void validate() {
		// The id of the "psd" application is needed to read that application's parameter for each
		// org.
		String psdAppId = AppMetadataCache.getAppInfo("psd").getId();
		// 查询所有付款组织的参数psd001（是否启用付款排程）
		List<Long> orgIds = Arrays.stream(dataEntities).map(s -> s.getDataEntity().getDynamicObject("payorg").getLong("id")).collect(Collectors.toList());
		// One batch lookup serves every bill. Each value is later read with the org id in string
		// form.
		Map<String, Object> orgPsdMap = SystemParameterHelper.getSystemParamsByOrgIds(psdAppId, orgIds, "psd001");
		for (final ExtendedDataEntity dataEntity : this.dataEntities) {

			DynamicObject info = dataEntity.getDataEntity();
			// 检查供应商是否冻结
			DynamicObjectCollection applyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
			// Collects only supplier-type payees with a non-null, non-zero id. Other payee types
			// are never checked for freezing.
			Set<Long> payeeIds = new HashSet<>(applyEntry.size());
			for (DynamicObject entry : applyEntry) {
				final String ePayeeType = entry.getString("e_payeetype");
				final DynamicObject ePayee = entry.getDynamicObject("e_payee");

				// 如果是供应商的付款对象，则收集付款对象ID用于之后判断
				if (AsstActTypeEnum.SUPPLIER.getValue().equals(ePayeeType) && ePayee != null && ePayee.getLong("id") != 0) {
					payeeIds.add(ePayee.getLong("id"));
				}
			}

			if (payeeIds.size() > 0) {
				// 判断如果付款对象为冻结供应商，则禁止后续操作
				QFilter[] filters = new QFilter[] { new QFilter("id", "in", payeeIds), new QFilter("payhold", "=", "1") };
				// A single exists query covers all collected ids, so one frozen supplier is enough
				// and the bill gets one error however many match.
				boolean exists = QueryServiceHelper.exists("bd_supplier", filters);
				if (exists) {
					PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
					this.addErrorMessage(dataEntity, paymentErrorCode.CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
				}
			}


			DynamicObject payOrg = info.getDynamicObject("payorg");
			// The parameter value is cast to boolean: true means scheduling is on for this bill's
			// pay org.
			boolean isOpenSche = (boolean) orgPsdMap.get(payOrg.getString("id"));
			DynamicObject paymentIdentify = info.getDynamicObject("paymentidentify");
			// Payment identify type "0" counts as active payment, and a missing identify never
			// does.
			boolean isPositivePay = EmptyUtil.isNoEmpty(paymentIdentify) && "0".equals(paymentIdentify.getString("type"));
			DynamicObjectCollection payInfoEntry = info.getDynamicObjectCollection("cas_payinfo");
			for (DynamicObject infoEntry : payInfoEntry) {
				DynamicObject settleType = infoEntry.getDynamicObject("entry_settlementtype");
				// Rows without a settlement type count as non-credit and pass both checks.
				boolean isCredit = settleType != null && SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"));
				if(isCredit && isPositivePay){
					this.addMessage(dataEntity, ResManager.loadKDString("当结算方式为信用证到单时，付款标识不允许是主动付款。", "PayApplyIsFreezeValidator_0", "fi-cas-opplugin", new Object[] {}));
				}
				String settletNumber = infoEntry.getString("entry_settletnumber");
				// For credit rows, the settlement number is required when scheduling is off and
				// must be empty when it is on. Each offending row adds its own message, so the
				// same text can repeat.
				if(isCredit && !isOpenSche && EmptyUtil.isEmpty(settletNumber)){
					this.addMessage(dataEntity, ResManager.loadKDString("付款明细的【结算方式.类别】为“信用证到单”时，结算号必填，请确认。", "PayApplyIsFreezeValidator_1", "fi-cas-opplugin", new Object[] {}));
				}else if(isCredit && isOpenSche && EmptyUtil.isNoEmpty(settletNumber)){
					this.addMessage(dataEntity, ResManager.loadKDString("付款组织已启用付款排程且付款明细的【结算方式.类别】为“信用证到单”时，结算号必须为空，请确认。", "PayApplyIsFreezeValidator_2", "fi-cas-opplugin", new Object[] {}));
				}
			}
		}
	}


}
