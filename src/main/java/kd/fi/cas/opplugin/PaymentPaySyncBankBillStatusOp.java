/*
 * Synchronises payment bills with the bank-payment service by sending the selected bill ids to the
 * bei sync service. The returned statuses are sorted into success, rollback and error groups.
 * Successes are applied through the bank service; bills the bank rolled back are reset to audited
 * and saved; failures become error entries. Those entries collect in errorInfoList and reach the
 * operation result only in onReturnOperation.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.ebservice.api.EBServiceFacadeFactory;
import kd.fi.cas.business.ebservice.bean.EBResultStatusCode;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.validator.SyncBankBillStatusValidator;

/**
 * 类功能描述：同步单据状态
 */
public class PaymentPaySyncBankBillStatusOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(PaymentPaySyncBankBillStatusOp.class);

	/** 处理失败时收集的错误信息，在返回操作结果时输出 */
	private List<OperateErrorInfo> errorInfoList = new ArrayList<>();

	/**
	 * 功     能：加载同步所需字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The rollback branch rewrites each of these fields before saving the bill.
		e.getFieldKeys().add("bankpayingid");
		e.getFieldKeys().add("iscommitbe");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("bankpaystatus");
		e.getFieldKeys().add("commitbetime");
		e.getFieldKeys().add("cashier");
		e.getFieldKeys().add("isrepulsed");
		e.getFieldKeys().add("repulsedreason");
		e.getFieldKeys().add("payeracctbank");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new SyncBankBillStatusValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] payBillArr = e.getDataEntities();
		// Bills are keyed by id so returned statuses can be matched to loaded bills; the ids go to
		// the sync service as a JSON array.
		Map<Long, DynamicObject> payBillIdMap = Arrays.stream(payBillArr)
				.collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
		String resultStr = (String) DispatchServiceHelper.invokeBizService("tmc", "bei", "ebService", "sync",
				new Object[] { "bei_bankpaybill", SerializationUtils.toJsonString(payBillIdMap.keySet()) });
		List<SyncStatusInfo> syncInfoList = JSON.parseObject(resultStr, new TypeReference<List<SyncStatusInfo>>() {
		});
		List<SyncStatusInfo> successList = new ArrayList<>(10);
		List<SyncStatusInfo> errorList = new ArrayList<>(10);
		List<SyncStatusInfo> rollbackList = new ArrayList<>(10);
		// Any status other than SUCCESS or ROLLBACK lands in the error list.
		for (SyncStatusInfo syncInfo : syncInfoList) {
			EBResultStatusCode statusCode = syncInfo.getStatusCode();
			if (EBResultStatusCode.SUCCESS == statusCode) {
				successList.add(syncInfo);
			} else {
				if (EBResultStatusCode.ROLLBACK == statusCode) {
					rollbackList.add(syncInfo);
				} else {
					errorList.add(syncInfo);
				}
			}
		}

		for (SyncStatusInfo syncStatusInfo : successList) {
			SyncStatusResult syncResult = EBServiceFacadeFactory.getBankService().syncPayBillStatus("cas_paybill", syncStatusInfo);
			// A success from the sync call can still fail when applied; a ROLLBACK or ERROR result
			// here is reported against that bill, and statuses for ids outside this batch are
			// skipped.
			if (EBResultStatusCode.ROLLBACK == syncResult.getStatusCode() || EBResultStatusCode.ERROR == syncResult.getStatusCode()) {
				DynamicObject payBill = payBillIdMap.get(syncStatusInfo.getPayBillId());
				if (payBill == null) {
					continue;
				}
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, payBill.getPkValue(), payBill.getDynamicObjectType().getName());
				operateErrorInfo.setMessage(payBill.get("billno") + ":" + syncResult.getErrMsg());
				errorInfoList.add(operateErrorInfo);
			}
		}

		// 待提交状态
		List<DynamicObject> rollbackPayBillList = new ArrayList<DynamicObject>(rollbackList.size());
		for (SyncStatusInfo syncStatusInfo : rollbackList) {
			DynamicObject payBill = payBillIdMap.get(syncStatusInfo.getPayBillId());
			boolean bitBack = syncStatusInfo.isBitBack();
			String bitbackopinion = syncStatusInfo.getBitbackopinion();
			if (payBill == null) {
				continue;
			}
			// Clears the bank submission id, status, time and cashier and returns the bill to
			// audited, recording whether and why the bank sent it back.
			payBill.set("bankpayingid", null);
			payBill.set("iscommitbe", "0");
			payBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
			payBill.set("bankpaystatus", null);
			payBill.set("commitbetime", null);
			payBill.set("cashier", null);
			payBill.set("isrepulsed", bitBack);
			payBill.set("repulsedreason", bitbackopinion);
			logger.info("isrepulsed 是：" + bitBack + ";repulsedreason 是：" + bitbackopinion + "");
			rollbackPayBillList.add(payBill);
		}
		// 回滚到待提交
		if (rollbackList.size() > 0) {
			// All rolled-back bills are saved in one call; rollback statuses whose id matched no
			// loaded bill were skipped and are not saved.
			SaveServiceHelper.save(rollbackPayBillList.toArray(new DynamicObject[] {}));
		}

		// 失败时记录错误信息
		for (SyncStatusInfo syncStatusInfo : errorList) {
			DynamicObject payBill = payBillIdMap.get(syncStatusInfo.getPayBillId());
			// An error whose id matches no bill in the batch is attributed to the first bill so
			// its message is still reported.
			if(payBill == null) {
				payBill = e.getDataEntities()[0];
			}
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, payBill.getPkValue(), payBill.getDynamicObjectType().getName());
			operateErrorInfo.setMessage(payBill.get("billno") + ":" + syncStatusInfo.getErrMsg());
			errorInfoList.add(operateErrorInfo);
		}
	}

	@Override
	public void onReturnOperation(ReturnOperationArgs e){
		// Errors gathered in the transaction step are added here, so they reach the caller even
		// though that step threw nothing.
		for (OperateErrorInfo operateErrorInfo : errorInfoList) {
			e.getOperationResult().addErrorInfo(operateErrorInfo);
		}
	}



}
