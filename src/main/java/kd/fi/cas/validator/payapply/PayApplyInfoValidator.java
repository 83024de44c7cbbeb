/*
 * Checks the payment-detail rows (cas_payinfo) of each payment application and reports three kinds
 * of error. Rows whose settlement type passes PayBillHepler.isLCSettlement for CREDITOPEN and that
 * carry a settlement number are grouped by that number, and any number used on more than one row
 * is reported. Each row's chosen payment channel is checked against the comma-separated channel
 * list on its settlement type. The payer account must have online banking or the bank-enterprise
 * interface enabled when that channel is chosen. Duplicate errors go into a set joined into one
 * message, channel mismatches into a de-duplicated buffer, and account errors are added row by
 * row.
 */
package kd.fi.cas.validator.payapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款申请单付款明细校验器
 * 
 * <pre>
 * 1.结算号重复校验
 * 2.付款渠道与结算方式、付款账户校验
 * </pre>
 * 
 *
 */
public class PayApplyInfoValidator extends AbstractValidator {

	/**
	 * Adds the payer account, payment channel and settlement type entry fields to the base class's
	 * property set so they are loaded before validate runs.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> selectors = super.preparePropertys();
		selectors.add("entry_payeraccbank");
		selectors.add("entry_paymentchannel");
		selectors.add("entry_settlementtype");
		return selectors;
	}

	public void validate() {
		for (final ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			DynamicObjectCollection payEntrys = dynamicObject.getDynamicObjectCollection("cas_payinfo");
			Set<String> errorMsgSet = new LinkedHashSet<>(16);
			//key-结算号，value-行号
			Map<String, List<String>> settleNumToIndexMap = new HashMap<>(16);
			//是否是分录（true-分录，false-单据）
			boolean detailPage = true;
			// A first row with a "seq" property means rows carry their own row numbers. Otherwise
			// every row is recorded as "1", and duplicates are reported against the bill number
			// instead. With no rows the default of true is never used.
			if(!payEntrys.isEmpty()){
				detailPage = payEntrys.get(0).containsProperty("seq");
			}
			StringBuilder sb = new StringBuilder();
			for (DynamicObject payEntry : payEntrys) {
				DynamicObject settleType = payEntry.getDynamicObject("entry_settlementtype");
				String settletNumber = payEntry.getString("entry_settletnumber");
				// Only letter-of-credit rows with a non-empty number enter the duplicate check.
				// Every row still goes on to the channel and account checks below.
				if(PayBillHepler.isLCSettlement(settleType, SettleMentTypeEnum.CREDITOPEN) && StringUtils.isNotEmpty(settletNumber)){
					//校验重复结算号
					List<String> rowNoList = settleNumToIndexMap.getOrDefault(settletNumber, new ArrayList<>(10));
					// Example: rows 2 and 5 both using number X leave the map holding X ->
					// ["2","5"].
					String seq = detailPage ? payEntry.getString("seq") : "1";
					rowNoList.add(seq);
					settleNumToIndexMap.put(settletNumber, rowNoList);
				}

				DynamicObject payerAcc = payEntry.getDynamicObject("entry_payeraccbank");
				// Rows without a payer account skip the channel and account checks, though they
				// were already counted for duplicates above.
				if (EmptyUtil.isEmpty(payerAcc)) {
					continue;
				}
				//校验付款渠道与结算方式是否匹配
				DynamicObject settlementType = payEntry.getDynamicObject("entry_settlementtype");
				if(settlementType == null){
					continue;
				}
				String paymentChannel = settlementType.getString("paymentchannel");
				String currentPaymentChannel = payEntry.getString("entry_paymentchannel");
				if(StringUtils.isNotEmpty(paymentChannel) && StringUtils.isNotEmpty(currentPaymentChannel)){
					// Empty pieces are dropped, so "a,,b" becomes {a, b}. A mismatch is only
					// possible when both the type's list and the row's channel are non-empty.
					Set<String> paymentChannels = Arrays.stream(paymentChannel.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
					if(!paymentChannels.contains(currentPaymentChannel)){
						List<String> channelNames = new ArrayList<>(paymentChannels.size());
						for (String channel : paymentChannels) {
							channelNames.add(PaymentChannelEnum.getName(channel));
						}
						String join = String.join(",", channelNames);
						String error = String.format(ResManager.loadKDString("结算方式【%1$s】的限定支付渠道为【%2$s】，请修改。", "PayApplyEntryValidator_0", "fi-cas-opplugin", new Object[] {}), settlementType.getString("name"), join);
						// The same settlement type mismatched on several rows produces the same
						// text, so the contains check keeps only one copy in the buffer.
						if(!sb.toString().contains(error)){
							sb.append(error);
						}
					}
				}

				// These account errors are added once per failing row, not collected, so several
				// rows can add the same message.
				if (PaymentChannelEnum.ONLINEBANK.getValue().equals(currentPaymentChannel) && !payerAcc.getBoolean("isopenbank")) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户未开通网上银行。", "PayApplyEntryValidator_1", "fi-cas-opplugin", new Object[] {}));
				}
				if (PaymentChannelEnum.BEI.getValue().equals(currentPaymentChannel) && !payerAcc.getBoolean("issetbankinterface")) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户未开通银企接口。", "PayApplyEntryValidator_2", "fi-cas-opplugin", new Object[] {}));
				}
			}
			// Only groups holding two or more row numbers are duplicates. For example, X ->
			// ["2","5"] is kept and Y -> ["3"] is dropped.
			List<List<String>> reSettletNumberList = settleNumToIndexMap.values().stream().filter(l -> l.size() > 1).collect(Collectors.toList());
			if(!reSettletNumberList.isEmpty()){
				for(List<String> seqList: reSettletNumberList){
					String msg;
					if(detailPage){
						String seqStr = String.join(",", seqList);
						msg = String.format(ResManager.loadKDString("付款明细分录第%s行结算号重复，请修改。","PayApplyEntryValidator_5", "fi-cas-opplugin", new Object[]{}), seqStr);
					}else{
						// Without row numbers, the message names the bill by its billno.
						msg = String.format(ResManager.loadKDString("付款申请单“%s”的付款明细中选择了重复的结算号，请修改。","PayApplyEntryValidator_6", "fi-cas-opplugin", new Object[]{}), dynamicObject.getString("billno"));
					}
					errorMsgSet.add(msg);
				}
			}
			if(!errorMsgSet.isEmpty()){
				// All duplicate messages for one bill become a single error, separated by CRLF.
				String errorMsg = String.join("\r\n", errorMsgSet);
				this.addErrorMessage(dataEntity, errorMsg);
			}
			// Channel mismatches are added as a separate error after the duplicate error.
			if(sb.length()>0){
				this.addErrorMessage(dataEntity, sb.toString());
			}

		}
	}


}
