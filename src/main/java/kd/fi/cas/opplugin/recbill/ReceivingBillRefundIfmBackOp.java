/*
 * Writes a full refund from a receiving bill back onto a linked ifm_transhandlebill record.
 * onPreparePropertys loads the fields that the validators and the transaction step read.
 * onAddValidators registers two validators that run before the transaction.
 * beginOperationTransaction takes the linked bill id from the option variable billid and loads
 * that bill. It fills in the refund amount, reason, paid status and receiving bill, then runs the
 * refundwriteback operation on it. The receiving bill is marked and saved only if that operation
 * succeeds, and a failure throws and aborts the operation.
 */
package kd.fi.cas.opplugin.recbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.validator.ReceivingRefundValidate;
import kd.fi.cas.validator.receivingbill.ReceivingRefundAndReturnMoneyContainIfmBackValidator;

public class ReceivingBillRefundIfmBackOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field read or set later in this class is listed here, including the entry amounts,
        // txt_description and the isrefund and isfullrefund flags, so that it is present on the
        // loaded entity.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("actrecamt");
        fieldKeys.add("settletype");
        fieldKeys.add("entry");
        fieldKeys.add("entry.e_receivableamt");
        fieldKeys.add("txt_description");
        fieldKeys.add("fee");
        fieldKeys.add("payername");

        fieldKeys.add("receivingtype");
        fieldKeys.add("ispartreceivable");
        fieldKeys.add("receivingtype.ispartreceivable");

        fieldKeys.add("payer");
        fieldKeys.add("currency.id");
        fieldKeys.add("receivingtype.biztype");
        // 其他
        fieldKeys.add("inneraccount.company.id");
        fieldKeys.add("accountbank.id");
        fieldKeys.add("payeracctbanknum");
        fieldKeys.add("org.id");
        fieldKeys.add("refundbatchseqid");
        // 已核销金额
        fieldKeys.add("entry.e_settledamt");
        //是否退款记录
        fieldKeys.add("isrefund");
        // 是否全额退款
        fieldKeys.add("isfullrefund");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReceivingRefundAndReturnMoneyContainIfmBackValidator());
        e.addValidator(new ReceivingRefundValidate());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取billid
        Map<String, String> variables = this.getOption().getVariables();
        // An absent billid variable yields id 0, while a non-numeric value makes Long.valueOf
        // throw NumberFormatException.
        Long billId = Long.valueOf(variables.get("billid") == null ? "0" : variables.get("billid"));
        // 收款单
        DynamicObject recBill = e.getDataEntities()[0];
        // 退款金额
        DynamicObjectCollection recCol = recBill.getDynamicObjectCollection("entry");
        // The refund amount is the sum of e_receivableamt over all entry rows, starting from zero,
        // so an empty entry gives 0 and rows of 100 and 50 give 150.
        BigDecimal recAmtSum = recCol.stream().map(o-> o.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);

        QFilter qFilter = new QFilter("id", "=", billId);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("ifm_transhandlebill", "id,paidstatus,acrefundreson,actpayamt,acrefundamt,recbill",qFilter.toArray());
        String txtDescription = recBill.getString("txt_description");
        // Text longer than 256 characters is cut to its first 255, so 300 characters become 255,
        // while text of exactly 256 is kept unchanged.
        if(txtDescription != null && txtDescription.length() > 256) {
            txtDescription = txtDescription.substring(0, 255);
        }
        // 已退款金额
        bill.set("acrefundamt", recAmtSum);
        // 实际退款原因
        bill.set("acrefundreson", txtDescription);
        // 付款状态
        bill.set("paidstatus", "E");
        // 实际收款单
        bill.set("recbill", recBill);

        // The write-back runs as a separate operation with a fresh option, and its result decides
        // whether the receiving bill is updated.
        OperationResult operationResult = OperateServiceHelper.execOperate("refundwriteback", "ifm_transhandlebill", new DynamicObject[]{bill}, OperateOption.create());
        if(operationResult.isSuccess()) {
            // 若转换成功，则更新收款单数据
            saveRecBill(recBill);
        }else {
            // Throwing here stops the operation, so the receiving bill is not saved when the
            // write-back fails.
            throw new KDBizException(operationResult.getMessage());
        }
    }

    /**
     * Both flags are set to true without any check, so this path always records a full refund.
     */
    private void saveRecBill(DynamicObject recBill){
        recBill.set("isrefund", true);
        recBill.set("isfullrefund", true);
        // The save runs in its own new transaction, separate from the one the operation is running
        // in.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{recBill});
        }
    }
}
