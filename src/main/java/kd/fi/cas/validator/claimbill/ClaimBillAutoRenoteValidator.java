/*
 * Validates claim bills that act as refund-ticket claims. This applies only when the org parameter
 * detail_auto_refund is on and checkHasRenoteSource finds the bill's bank flows marked as refund
 * sources. The entries' core bill types must then be a single type. Pay bills need a uniform
 * association level, no mix of cross-currency and ordinary pay bills, and refundable amounts equal
 * to each row's amount. Agent pay bills must be linked at detail level and also be fully
 * refundable. Org parameters are loaded once for the distinct orgs of the batch before the
 * per-bill loop.
 */
package kd.fi.cas.validator.claimbill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.helper.RefundValidatorHelper;

import org.apache.commons.lang3.StringUtils;

public class ClaimBillAutoRenoteValidator extends AbstractValidator {
	
    @Override
    public void validate() {
		ExtendedDataEntity[] claimBills = this.getDataEntities();
		// Every bill must carry an org. Duplicates are removed so each org's parameters are
		// fetched only once.
		List<Long> orgIds = Arrays.stream(dataEntities).map(s -> (s.getDataEntity().getDynamicObject("org").getLong("id"))).distinct().collect(Collectors.toList());
		Map<String,Map<String,Object>> orgParams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);
		
		for (ExtendedDataEntity claimBillEntity : claimBills) {
			DynamicObject claimBill = claimBillEntity.getDataEntity();
			long orgId = DynamicObjectHelper.getPk(claimBill,"org");
			// The parameter map is keyed by the org id as a string and must hold an entry for each
			// bill's org. A missing detail_auto_refund value counts as false.
			boolean bankAutoRefund = (boolean) orgParams.get(String.valueOf(orgId)).getOrDefault("detail_auto_refund",false);
			// Short-circuit evaluation skips the database lookups in checkHasRenoteSource when
			// auto refund is off.
			if (bankAutoRefund && this.checkHasRenoteSource(claimBill)) {
				DynamicObjectCollection entryList = claimBill.getDynamicObjectCollection("entryentity");
				Set<String> coreBillTypes = RefundValidatorHelper.getPayAndAgentCoreBillTypes(entryList);
				// With more than one core bill type only this error is reported, and none of the
				// per-type checks run.
				if (coreBillTypes.size() > 1) {     
					String msg = ResManager.loadKDString("当前认领流水为退票流水，只允许关联同一类单据进行退票，请修改认领明细中的核心单据类型为同一类。", "ClaimBillAutoRenoteValidator_1", "fi-cas-opplugin");
					this.addErrorMessage(claimBillEntity, msg);
				} else {
					// Each failing pay-bill check adds one error and continue skips the remaining
					// checks for this bill.
					if (coreBillTypes.contains("cas_paybill")) {
						List<Integer> lineNos = RefundValidatorHelper.checkPayBillIsSelectSame(entryList);
						if (!lineNos.isEmpty()) {
							// Row numbers are joined with "、" to match the message; for example,
							// rows 2 and 5 give "2、5".
							String lineInfo = StringUtils.join(lineNos, "、");
							String msg = ResManager.loadKDString("第%1$s行，关联的是同一单据，请保证关联维度统一（全部关联到整单或全部关联到明细）。", "ClaimBillAutoRenoteValidator_2",
									"fi-cas-opplugin");
							this.addErrorMessage(claimBillEntity, String.format(msg, lineInfo));
							continue;
						}
						// The pay bills referenced by the entries are loaded once and reused by
						// the currency and amount checks.
						List<DynamicObject> payBills = RefundValidatorHelper.getPayBillsByCoreEntrys(entryList);
						
						if (RefundValidatorHelper.checkDifferCurrencyPay(payBills)) {
							String msg = ResManager.loadKDString("不支持异币种付款单与非异币种付款单同时关联同一笔收款进行退票或退款。",
									"RecAutoRenoteValidator_5", "fi-cas-opplugin");
							this.addErrorMessage(claimBillEntity, msg);
							continue;
						}
						// The refundable amounts are compared against each row's e_receivableamt.
						if(!RefundValidatorHelper.checkPayBillIsFullRenote(entryList, payBills ,"e_receivableamt")) {
							// 当前认领流水为退票流水，即一次性全额退回。因此关联的付款单或代发分录的可退金额需与所在行收款金额完全一致。
							String msg = ResManager.loadKDString("当前认领流水为退票流水，即一次性全额退回。因此关联的付款单或代发分录的可退金额需与所在行收款金额完全一致。", "ClaimBillAutoRenoteValidator_3",
									"fi-cas-opplugin");
							this.addErrorMessage(claimBillEntity, msg);
							continue;
						}
			
					}
					// Reached for agent pay bills. This is the last check, so no continue is
					// needed after its error.
					if (coreBillTypes.contains("cas_agentpaybill")) {
						List<Integer> lineNos = RefundValidatorHelper.checkAgentBillIsSelectEntry(entryList);
						if(!lineNos.isEmpty()) {
							String lineInfo = StringUtils.join(lineNos, "、");
							String msg = ResManager.loadKDString("第%1$s行，关联的核心单据是代发单，请保证关联到代发明细。", "RecAutoRenoteValidator_4",
									"fi-cas-opplugin");
							this.addErrorMessage(claimBillEntity, String.format(msg, lineInfo));
							continue;
						}
						if(!RefundValidatorHelper.checkAgentBillIsFullRenote(entryList, "e_receivableamt")) {
							// 当前认领流水为退票流水，即一次性全额退回。因此关联的付款单或代发分录的可退金额需与所在行收款金额完全一致。
							String msg = ResManager.loadKDString("当前认领流水为退票流水，即一次性全额退回。因此关联的付款单或代发分录的可退金额需与所在行收款金额完全一致。", "ClaimBillAutoRenoteValidator_3",
									"fi-cas-opplugin");
							this.addErrorMessage(claimBillEntity, msg);
						}
			
					}
				}

			}
		}

    }
    
    /**
     * Returns true only when at least one flow number was gathered and every transaction detail
     * queried by those numbers has a non-blank refundsource. Because allMatch is true for an empty
     * stream, numbers with no matching details also return true.
     */
    private boolean checkHasRenoteSource(DynamicObject claimBill) {
		Set<String> transDetailNos = new HashSet<>();
		String tradedetailno = claimBill.getString("tradedetailno");
		if (StringUtils.isNotBlank(tradedetailno)) {
			transDetailNos.add(tradedetailno);
		}
		// The source is a claim notice bill; it is looked up only when EmptyUtil reports the id as
		// non-empty.
		Long sourceId = claimBill.getLong("sourceid");
		if (EmptyUtil.isNoEmpty(sourceId)) {
			QFilter filter = new QFilter("id", "=", sourceId);
			DynamicObject claimNoticeBill = QueryServiceHelper.queryOne("cas_claimcenterbill", "id,mergestatus",
					filter.toArray());
			// Only a notice whose merge status equals MergeStatusEnum.ALMARGE contributes the flow
			// numbers of its child notices.
			if (claimNoticeBill != null
					&& MergeStatusEnum.ALMARGE.getValue().equals(claimNoticeBill.getString("mergestatus"))) {
				List<DynamicObject> mergeBills = RecClaimHelper.getAllChildNoticeBill(sourceId);
				Set<String> mergeTradeDetailNos = mergeBills.stream().map(m -> m.getString("tradedetailno"))
						.collect(Collectors.toSet());
				transDetailNos.addAll(mergeTradeDetailNos);
			}
		}
		if (!transDetailNos.isEmpty()) {
			// Transaction details are matched by billno against the collected flow numbers.
			QFilter filter = new QFilter("billno", "in", transDetailNos);
			DynamicObjectCollection transDetailList = QueryServiceHelper.query("bei_transdetail_cas", "id,refundsource",
					filter.toArray());
			return transDetailList.stream().allMatch(d -> StringUtils.isNotBlank(d.getString("refundsource")));

		}
		return false;
	}

}
