/*
 * Operation plugin that, once the current operation's transaction has finished, sends every
 * successfully processed payment bill through the "chargebackwrite" operation on cas_paybill with
 * a fixed localized reason. Inside the transaction it first passes the bills and the operation's
 * options to PayBillHepler.payBillOpDelRela.
 */
package kd.fi.cas.opplugin.payment;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;

/**
 * @Description 付款单变更后自动退单操作插件
 **/
public class PaymentChangeBackOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(PaymentChangeBackOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These fields are added so the framework loads them on each bill for the helper call and
        // the later chargeback.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("settletnumber");
        fieldKeys.add("settletype");
        fieldKeys.add("dpcurrency");
        fieldKeys.add("actpayamt");
        fieldKeys.add("bizdate");
        fieldKeys.add("org");
        fieldKeys.add("payerbank");
        fieldKeys.add("payeetype");
        fieldKeys.add("payeename");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // This runs inside the operation's transaction, so its work commits or rolls back together
        // with the operation.
        PayBillHepler.payBillOpDelRela(this.getOption(), e.getDataEntities());
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Only bills the operation succeeded on are charged back; if none succeeded, the follow-up
        // operation gets an empty id array.
        List<Object> successPkIds = this.getOperationResult().getSuccessPkIds();
        String reason = ResManager.loadKDString("自动退单", "PaymentChangeBackOp_0", "fi-cas-opplugin");
        OperateOption option = OperateOption.create();
        // The ids travel as the list's string form, for example "[101, 102]", not as separate
        // values.
        option.setVariableValue("billIdList", String.valueOf(successPkIds));
        option.setVariableValue("reason", reason);
        option.setVariableValue("entityname", "cas_paybill");
        log.info("#PaymentChangeBackOp# call back payment list ids:{}", successPkIds);
        // toArray(new Long[]{}) requires every success pk to be a Long; any other type raises
        // ArrayStoreException.
        OperationServiceHelper.executeOperate("chargebackwrite", "cas_paybill", successPkIds.toArray(new Long[]{}),
                option);
    }
}
