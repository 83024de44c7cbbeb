/*
 * Runs the payment bill audit operation. It loads the extra fields the audit service needs and
 * registers the audit validators. Inside the transaction it fills each entry's unsettled amount,
 * and after the transaction it hands every bill to the audit service. One IOpService instance,
 * taken from PaymentBillFactory, is shared by all three stages. It supplies the selector fields,
 * is prepared with the entities before CommonOpValidator receives it, and finally processes each
 * bill, so onAddValidators must run before validation and processing.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.PaymentBillFactory;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.validator.BillAutoAuditValidator;
import kd.fi.cas.validator.CommonOpValidator;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.paymentbill.PaymentAuditValidator;
import kd.fi.cas.validator.paymentbill.PaymentLCOpenValidator;

public class PaymentAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Created once per plugin instance, so the selector, prepare, validation and process calls all
     * act on the same service state.
     */
    private IOpService iSerivce = PaymentBillFactory.getAuditService();
    private ParamMap param = new ParamMap();
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        // Appends the service's own selector to the loaded field keys so that the entities later
        // passed to prepare and process carry the properties the service reads.
        lst.addAll(iSerivce.getSelector());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PaymentAuditValidator());
        e.addValidator(new PaymentLCOpenValidator());
        // Preparing here, with the entities and the shared ParamMap, comes before the service is
        // wrapped in CommonOpValidator on the next line, so that validator sees a service already
        // primed with the current batch.
        iSerivce.prepare(e.getDataEntities(), param);
        e.getValidators().add(new CommonOpValidator(iSerivce, "cas_paybill", ResManager.loadKDString("付款单审核", "PaymentAuditOp_0", "fi-cas-opplugin", new Object[0])));
        e.addValidator(new PaymentBillIsFreezeValidator());
        // 通过智能执行方案提交审核时，增加自动审核校验器
        if(!CasHelper.isEmpty(getOption().getVariables().get("gl_intellexecschema"))){
            e.addValidator(new BillAutoAuditValidator());
        }
        // The write-back check runs in the audit-validate mode of WriteBackOperateEnum.
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.AUDITVALIDATE));
    }
    
	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject info : e.getDataEntities()) {
			DynamicObjectCollection entryList = info.getDynamicObjectCollection("entry");
			for (DynamicObject entry: entryList) {
				BigDecimal ePayableAmt = entry.getBigDecimal("e_payableamt");
				BigDecimal eSettledamt = entry.getBigDecimal("e_settledamt");
				// Unsettled amount is payable minus settled, written only when the helper finds it
				// absent; for example, payable 1000 and settled 300 give 700.
				DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledamt", ePayableAmt.subtract(eSettledamt));
			}
		}
	}

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            // Each bill is processed on its own, after the operation transaction, so processing
            // sees the audited data.
            iSerivce.process(info);
        }
    }
}
