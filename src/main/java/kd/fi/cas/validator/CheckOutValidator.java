/*
 * Runs the period-end checkout checks for each checkout record and reports each problem as an
 * error message, or as a close-check item result inside the close-period flow. Records already
 * being checked out, or already checked out, are rejected at once. The others go through
 * getErrMsg, which looks for unfinished receipt, payment, agent payment and exchange bills as the
 * organization's parameters require, and checks that a following period exists. Each record that
 * fails those checks is reloaded and marked status 4 with its message, and all such records are
 * saved together in one call after the loop.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.operation.closeperiod.validator.AbstractClosePeriodValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.StringUtils;

/**
 * 结账校验
 *
 */
public class CheckOutValidator extends AbstractClosePeriodValidator {

	/**
	 * Icon path given to every failed close-check item built in this class.
	 */
	private static final String ICON = "/icons/pc/entrance/zz_pztx_48_48.png";

	@Override
	public void doValidate() {
		List<DynamicObject> needUpdate = new ArrayList<>(dataEntities.length);
		// The close-period flow is recognized only by the presence of the "closeCacheKey" option
		// variable.
		boolean isClosePeriod = getOption().containsVariable("closeCacheKey");
		for (ExtendedDataEntity data : dataEntities) {
			String errMsg;
			DynamicObject finalcheckout = data.getDataEntity();
			long orgId = finalcheckout.getLong("org.id");
			// Status 2 is the state the message reports as a checkout already in progress; in the
			// close-period flow only a check item is added, otherwise only an error message.
			if (finalcheckout.getInt("checkoutstatus") == 2) {
				errMsg = ResManager.loadKDString("正在结账，请勿重复操作。", "FinalCheckOutCheckOp_1", "fi-cas-opplugin", new Object[0]);
				if (isClosePeriod) {
					CloseCheckItemResult closeCheckItemResult = CloseCheckItemResult.buildFailed(
							ResManager.loadKDString("重复操作", "FinalCheckOutCheckOp_11", "bos-ext-fi", new Object[0]),
							errMsg, ICON, "cas_finalcheckout", null);
					addCheckItemResult(data, orgId, 0l, closeCheckItemResult);
				} else {
					addErrorMessage(data, errMsg);
				}
				continue;
			}
			// Status 3 is a checkout that already succeeded; unlike status 2 it always adds an
			// error message, plus a check item when closing periods, with the placeholders filled
			// by org number, org name and period name.
			if (finalcheckout.getInt("checkoutstatus") == 3) {
				errMsg = StringUtils.formatMessage(ResManager.loadKDString("{0}{1}{2}结账成功，无法再次结账。", "FinalCheckOutCheckOp_2", "fi-cas-opplugin", new Object[0]),
						finalcheckout.getDynamicObject("org").getString("number"),
						finalcheckout.getDynamicObject("org").getString("name"),
						finalcheckout.getDynamicObject("period").getString("name"));
				if (isClosePeriod) {
					CloseCheckItemResult closeCheckItemResult = CloseCheckItemResult.buildFailed(
							ResManager.loadKDString("无需再次结账", "FinalCheckOutCheckOp_12", "bos-ext-fi", new Object[0]),
							errMsg, ICON,
							"cas_finalcheckout", null);
					addCheckItemResult(data, orgId, 0l, closeCheckItemResult);
				}
				addErrorMessage(data, errMsg);
				continue;
			}
			// 校验支付参数，单据
			errMsg = getErrMsg(data, isClosePeriod);
			// getErrMsg has already added the error or check item, so this branch only records the
			// failure on the stored record.
			if (errMsg != null) {
				// A fresh copy holding just checkoutstatus and checkoutmsg is loaded, so the
				// object saved carries only those two fields and not the data entity under
				// validation.
				DynamicObject finalcheckout1 = BusinessDataServiceHelper.loadSingle(
						Long.valueOf(data.getDataEntity().getLong("id")), "cas_finalcheckout",
						"checkoutstatus,checkoutmsg");
				DynamicObjectHelper.setValue(finalcheckout1, "checkoutstatus", 4);
				DynamicObjectHelper.setValue(finalcheckout1, "checkoutmsg", errMsg);
				needUpdate.add(finalcheckout1);
			}
		}
		// Records rejected for status 2 or 3 never reach this list, so their stored status stays
		// as it was.
		if (needUpdate.size() > 0) {
			SaveServiceHelper.save(needUpdate.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Each bill query matches the organization, a date range that includes both ends, and the
	 * listed bill statuses; it returns true as soon as one such bill exists.
	 */
	private boolean haveUnReceiveBill(long orgId, Date start, Date end) {
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", Long.valueOf(orgId)),
				new QFilter("bizdate", ">=", start), new QFilter("bizdate", "<=", end),
				new QFilter("billstatus", "in", new String[] { "A", "B", "C", "E" }) };
		return QueryServiceHelper.exists("cas_recbill", filters);
	}

	private boolean haveUnPayBill(long orgId, Date start, Date end) {
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", Long.valueOf(orgId)),
				new QFilter("bizdate", ">=", start), new QFilter("bizdate", "<=", end),
				new QFilter("billstatus", "in", new String[] { "A", "B", "C", "E" }) };
		return QueryServiceHelper.exists("cas_paybill", filters);
	}

	private boolean haveUnPayAgentBill(long orgId, Date start, Date end) {
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", Long.valueOf(orgId)),
				new QFilter("bizdate", ">=", start), new QFilter("bizdate", "<=", end),
				new QFilter("billstatus", "in", new String[] { "A", "B", "C", "E" }) };
		return QueryServiceHelper.exists("cas_agentpaybill", filters);
	}

	/**
	 * Unlike the other three queries, exchange bills are filtered on exchangedate, and status E is
	 * left out of the list.
	 */
	private boolean haveUnPayExchangeBill(long orgId, Date start, Date end) {
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", Long.valueOf(orgId)),
				new QFilter("exchangedate", ">=", start), new QFilter("exchangedate", "<=", end),
				new QFilter("billstatus", "in", new String[] { "A", "B", "C" }) };
		return QueryServiceHelper.exists("cas_exchangebill", filters);
	}
	
	/**
	 * Returns null when every check passes, otherwise the first failing message, and it adds that
	 * error message itself, so callers must not add it again.
	 */
	private String getErrMsg(ExtendedDataEntity finalcheckout, boolean isClosePeriod) {
		String msg = null;
		long orgId = finalcheckout.getDataEntity().getDynamicObject("org").getLong("id");
		DynamicObject period = finalcheckout.getDataEntity().getDynamicObject("period");
		// The period is reloaded by id through PeriodHelper, and its begin and end dates come from
		// that reloaded record.
		period = PeriodHelper.getPeriodById(period.getLong("id"));
		Date periodStart = period.getDate("begindate");
		Date periodEnd = period.getDate("enddate");
		// 关账流程中不校验未收付单据
		if (!isClosePeriod) {
			// Receipt bills are checked only when organization parameter cs087 is true.
			if (SystemParameterHelper.getParameterBoolean(orgId, "cs087")) {
				boolean exists = haveUnReceiveBill(orgId, periodStart, periodEnd);
				if (exists) {
					msg = ResManager.loadKDString("收款单未收款，无法结账。", "FinalCheckOutCheckOp_3", "fi-cas-opplugin", new Object[0]);
					addErrorMessage(finalcheckout, msg);
					return msg;
				}
			}
			// Payment, agent payment and exchange bills share parameter cs092 and are checked in
			// that order; the first one found ends the checks.
			if (SystemParameterHelper.getParameterBoolean(orgId, "cs092")) {
				boolean exists = haveUnPayBill(orgId, periodStart, periodEnd);
				if (exists) {
					msg = ResManager.loadKDString("付款单未付款，无法结账。", "FinalCheckOutCheckOp_4", "fi-cas-opplugin", new Object[0]);
					addErrorMessage(finalcheckout, msg);
					return msg;
				}
				exists = haveUnPayAgentBill(orgId, periodStart, periodEnd);
				if (exists) {
					msg = ResManager.loadKDString("代发单未付款，无法结账。", "FinalCheckOutCheckOp_5", "fi-cas-opplugin", new Object[0]);
					addErrorMessage(finalcheckout, msg);
					return msg;
				}
				exists = haveUnPayExchangeBill(orgId, periodStart, periodEnd);
				if (exists) {
					msg = ResManager.loadKDString("外币兑换单未兑换，不能结账。", "FinalCheckOutCheck_7", "fi-cas-opplugin", new Object[0]);
					addErrorMessage(finalcheckout, msg);
					return msg;
				}
			}
		}
		// This check runs in both flows, and a missing next period fails checkout even in the
		// close-period flow, where a check item is added as well as the error message.
		DynamicObject nextPeriod = PeriodHelper.getNextPeriod(period.getLong("id"));
		if (nextPeriod == null) {
			msg = ResManager.loadKDString("请先维护期间基础资料，否则无法进行结账。", "FinalCheckOutCheckOp_6", "fi-cas-opplugin", new Object[0]);			
			if (isClosePeriod) {
				CloseCheckItemResult closeCheckItemResult = CloseCheckItemResult.buildFailed(
						ResManager.loadKDString("期间基础资料缺失", "FinalCheckOutCheckOp_13", "bos-ext-fi", new Object[0]),
						msg, ICON,
						"cas_finalcheckout", null);
				addCheckItemResult(finalcheckout, orgId, 0l, closeCheckItemResult);
			}
			addErrorMessage(finalcheckout, msg);
		}
		// A null result lets the record go on to checkout.
		return msg;
	}

}
