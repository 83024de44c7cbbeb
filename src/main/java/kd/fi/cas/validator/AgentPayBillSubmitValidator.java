/*
 * Checks agent pay bills on submit, loading the per-org tm018 and cs103 parameters and the
 * current-period records once for the whole batch before looping over the bills. For each bill it
 * collects the payer account bank under its org when tm018 is 0, and requires a settletype or a
 * delegorg. It rejects a bizDate earlier than the org's period start when cs103 is false. For the
 * "bei" channel it checks the province and city fields of each payee bank entry. After the loop
 * the collected banks are checked in one batch call, and a non-empty result throws, failing the
 * whole submit instead of a single bill.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class AgentPayBillSubmitValidator extends AbstractValidator {
	@Override
	public void validate() {
		// Every bill must carry an org, since the id is read without a null check; the Set removes
		// duplicates so each org is looked up once.
		Set<Long> orgIdList = Arrays.stream(this.dataEntities).map(c -> c.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
		Map<String, Integer> params = SystemParameterHelper.getBatchTm018(new ArrayList<>(orgIdList));
		// Maps each org id to the distinct payer account bank ids gathered in the loop; it is read
		// only by the batch check after the loop.
		Map<Long, Set<Long>> checkMap = new HashMap<>(16);
		Map<String, Object> orgParamMap = new HashMap<>();
		Map<Long, DynamicObject> casInitMap = new HashMap<>();
		// With no org ids both maps stay empty, so the period check finds no period and never
		// fires.
		if(EmptyUtil.isNoEmpty(orgIdList)){
			orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdList),"cs103");
			casInitMap = SystemStatusCtrolHelper.getCurrentPeriod(orgIdList);
		}
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			AgentPayErrorCode agentPayErrorCode = new AgentPayErrorCode();
			Long orgId = info.getDynamicObject("org").getLong("id");
			// An org whose tm018 value is 0 has its payer account bank added to the batch check;
			// any other value skips it.
			boolean tm018 = params.get(String.valueOf(orgId)) == 0;
			if (tm018) {
				DynamicObject accountBank = info.getDynamicObject("payeracctbank");
				if (null != accountBank) {
					// The first bank seen for an org creates its set; later bills add to that set,
					// so a bank shared by several bills appears once.
					if (checkMap.get(orgId) == null) {
						Set<Long> accountBankIdList = new HashSet<>();
						accountBankIdList.add(accountBank.getLong("id"));
						checkMap.put(orgId, accountBankIdList);
					} else {
						Set<Long> accountBankIdList = checkMap.get(orgId);
						accountBankIdList.add(accountBank.getLong("id"));
						checkMap.put(orgId, accountBankIdList);
					}
				}
			}
			DynamicObject settleType = info.getDynamicObject("settletype");
			Object delegOrg = info.get("delegorg");
			// The error fires only when both are empty, so a bill with a delegorg but no
			// settletype passes.
			if (CasHelper.isEmpty(settleType) && CasHelper.isEmpty(delegOrg)) {
				this.addErrorMessage(dataEntity,
						String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
								ResManager.loadKDString("结算方式","PaymentSubmitImpl_8",  "fi-cas-business", new Object[0])));
			}
			//校验账期
			DynamicObject org = info.getDynamicObject("org");
			if(EmptyUtil.isNoEmpty(org)&&EmptyUtil.isNoEmpty(orgId)){
				Date bizDate = info.getDate("bizDate");
				Object orgParam = orgParamMap.get(String.valueOf(orgId));
				DynamicObject casInit = casInitMap.get(orgId);
				// Falls back to null when there is no period record for the org or the record has
				// no currentperiod.
				DynamicObject currentperiod =  EmptyUtil.isEmpty(casInit)?null:EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod"))?null:casInit.getDynamicObject("currentperiod");
				// The startperiod is used only when there is a record without a currentperiod and
				// ExtendConfigHelper.isInitOnlySet() is true.
				if(currentperiod ==null && !EmptyUtil.isEmpty(casInit) && ExtendConfigHelper.isInitOnlySet() ){
					currentperiod = casInit.getDynamicObject("startperiod");
				}
				Date beginDate = currentperiod ==null?null:currentperiod.getDate("beginDate");
				// The date check runs only when the org's cs103 value is present and false. For
				// example, a bizDate one day before beginDate is rejected, while a bizDate equal
				// to beginDate passes because before() is strict.
				if (EmptyUtil.isNoEmpty(orgParam) && !(Boolean) orgParam) {
					if(EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(beginDate) && bizDate.before(beginDate)) {
						// exceptionProcess also marks the whole validate result as failed, not
						// just this bill.
						exceptionProcess(dataEntity,
								new KDBizException(agentPayErrorCode.BIZDATE_BEFORE_CURRENTPERIOD(), new Object[0]), ErrorLevel.Error);
						// Skips the channel checks below for this bill; its account bank has
						// already been queued for the batch check.
						continue;
					}
				}
			}
			String paymentChannel = info.getString("paymentchannel");
			if ("bei".equalsIgnoreCase(paymentChannel)) {
				String businessType = info.getString("businesstype");
				boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
				// Entries are checked when the settle type is not DCEP, or when it is DCEP and the
				// business type is WALLETESSAY.
				boolean isCheckDcep = !isDcep ||  PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType);
				boolean isCrossPay = info.getBoolean("iscrosspay");
				DynamicObjectCollection entryDoc = info.getDynamicObjectCollection("entry");
				if (isCheckDcep && entryDoc != null && entryDoc.size() > 0) {
					for (DynamicObject entryDo : entryDoc) {
						String beBankNumber = entryDo.getString("payeebanknumber");
						// Entries without a payee bank number are skipped entirely.
						if (!EmptyUtil.isEmpty(beBankNumber)) {
							DynamicObject country = entryDo.getDynamicObject("reccountry");
							boolean isChinaMainland = CountryHelper.isChina(country);
							String provinceTxt = entryDo.getString("recprovince");
							String cityTxt = entryDo.getString("reccity");
							// A mainland payee on a non-cross-border bill needs both province and
							// city, and a non-mainland payee needs only a city; cross-border bills
							// raise neither error.
							if (isChinaMainland && isCrossPay == false) {
								if (EmptyUtil.isEmpty(provinceTxt) || EmptyUtil.isEmpty(cityTxt)) {
									addErrorMessage(dataEntity, String.format(ResManager.loadKDString("操作失败，收款行行号【%1$s】的省份（银企）、城市（银企）信息不完善，请到【行名行号】及时维护。", "AgentPayBillSubmint_Err00", "fi-cas-opplugin", new Object[0]), beBankNumber));
								}
							} else {
								if (EmptyUtil.isEmpty(cityTxt) && isCrossPay == false) {
									addErrorMessage(dataEntity, String.format(ResManager.loadKDString("操作失败，收款行行号【%1$s】的城市（银企）信息不完善，请到【行名行号】及时维护。", "AgentPayBillSubmint_Err01", "fi-cas-opplugin", new Object[0]), beBankNumber));
								}
							}
						}
					}
				}
			}
		}
		// Runs once after every bill has been visited. Any message aborts the operation with an
		// exception rather than a per-bill error.
		String checkMsg = AccountBankHelper.batchCanUseAccount(checkMap);
		if (EmptyUtil.isNoEmpty(checkMsg)) {
			throw new KDBizException(checkMsg);
		}
	}
	
	/**
	 * Adds the message at the given level and sets the overall result to unsuccessful; overriding
	 * it changes how the period error is reported.
	 */
	protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
		this.addMessage(dataEntity, e.getMessage(), error);
		this.getValidateResult().setSuccess(false);
	}
}
