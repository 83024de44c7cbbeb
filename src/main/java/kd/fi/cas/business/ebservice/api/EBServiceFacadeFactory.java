/*
 * Exposes one shared, stateless BankService that brings a payment bill in line with a result
 * reported back by the bank channel. The sync loads only the bill status and runs the platform pay
 * operation only when the bill is still in the paying state. It then turns the operation outcome
 * into a SyncStatusResult.
 */
package kd.fi.cas.business.ebservice.api;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.business.ebservice.bean.EBResultStatusCode;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 银企服务入口
 */
public class EBServiceFacadeFactory {
    private static final BankService BANK_SERVICE = new BankService();

    public static BankService getBankService() {
        return BANK_SERVICE;
    }

    /**
     * 银行付款服务
     */
    public static class BankService {
        /**
         * 银企已处理成功的单据：付款中的单据执行付款，其余无需同步
         */
        public SyncStatusResult syncPayBillStatus(String entity, SyncStatusInfo info) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getPayBillId(), entity, "billstatus");
            // A missing bill, or one no longer in the paying state, is reported as success without
            // running anything, so a repeated sync reports success again instead of failing.
            if (bill == null || !BillStatusEnum.BEING.getValue().equals(bill.getString("billstatus"))) {
                return new SyncStatusResult(EBResultStatusCode.SUCCESS, null);
            }
            OperationResult result = OperationServiceHelper.executeOperate("pay", entity, new Object[]{info.getPayBillId()}, OperateOption.create());
            if (result.isSuccess()) {
                return new SyncStatusResult(EBResultStatusCode.SUCCESS, null);
            }
            // Error and validation messages are joined with semicolons; for example, A and B give
            // A;B. When there are none, the operation's own message is used.
            String msg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining(";"));
            return new SyncStatusResult(EBResultStatusCode.ERROR, msg.isEmpty() ? result.getMessage() : msg);
        }
    }
}
