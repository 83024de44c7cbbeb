/*
 * Checks each payment or agent-pay bill before an entrusted payment is created, adding an error
 * for the first rule it breaks. A bill must be audited and must name an entrust organisation,
 * using entrustorg for cas_paybill and delegorg otherwise. It must have no downstream bill of the
 * same type other than ones in CHARGEBANK status, and it must not already be fully entrusted.
 */
package kd.fi.cas.validator.entrust;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * 委托付款校验器
 */
public class PaymentOrAgentEntrustValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] payOrAgentEntitys = this.getDataEntities();
        String entityType = this.getEntityKey();

        String billName;
        String entrustOrgKey;
        // Any entity key other than cas_paybill is treated as an agent-pay bill.
        if ("cas_paybill".equals(entityType)) {
            billName = ResManager.loadKDString("付款单", "PaymentOrAgentEntrustValidator_1", "fi-cas-opplugin");
            entrustOrgKey = "entrustorg";
        } else {
            billName = ResManager.loadKDString("代发单", "PaymentOrAgentEntrustValidator_2", "fi-cas-opplugin");
            entrustOrgKey = "delegorg";
        }

        for (ExtendedDataEntity payOrAgentEntity : payOrAgentEntitys) {
            DynamicObject payOrAgentBill = payOrAgentEntity.getDataEntity();
            // Status is checked first, and each failed check skips the remaining checks for that
            // bill.
            if (!BillStatusEnum.AUDIT.getValue().equals(payOrAgentBill.getString("billstatus"))) {
                String msg = ResManager.loadKDString("非审核状态的单据不能委托付款。", "PaymentOrAgentEntrustValidator_3", "fi-cas-opplugin");
                addErrorMessage(payOrAgentEntity, msg);
                continue;
            }

            Object entrustOrg = payOrAgentBill.get(entrustOrgKey);
            if (entrustOrg == null) {
                String msg = ResManager.loadKDString("委托付款组织不能为空。", "PaymentOrAgentEntrustValidator_4", "fi-cas-opplugin");
                addErrorMessage(payOrAgentEntity, msg);
                continue;
            }

            Set<Long> targetBillIds = CasBotpHelper.getDestBillBySrcBill(entityType, (Long) payOrAgentBill.getPkValue(), entityType);
            if (!targetBillIds.isEmpty()) {
                // Downstream bills in CHARGEBANK status are left out of the filter, so a bill
                // whose earlier entrust copies are all CHARGEBANK is not blocked here.
                QFilter qFilter = new QFilter("id", "in", targetBillIds).and("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue());
                boolean existEntrustBill = QueryServiceHelper.exists(entityType, qFilter.toArray());
                if (existEntrustBill) {
                    String msg = ResManager.loadKDString("已存在委托付款单据。", "PaymentOrAgentEntrustValidator_5", "fi-cas-opplugin");
                    addErrorMessage(payOrAgentEntity, msg);
                    continue;
                }
            }

            BigDecimal entrustAmt = payOrAgentBill.getBigDecimal("entrustamt");
            // Amounts are compared by absolute value, so signs do not matter. For example,
            // entrustamt 40 against dpamt -100 passes, while 100 against -100, or 120 against 100,
            // fails as fully entrusted.
            if (entrustAmt.abs().compareTo(payOrAgentBill.getBigDecimal("dpamt").abs()) >= 0) {
                String msgFmt = ResManager.loadKDString("委托付款失败，%1$s[%2$s]已全额委托付款。", "PaymentOrAgentEntrustValidator_6", "fi-cas-opplugin");
                addErrorMessage(payOrAgentEntity,
                        String.format(msgFmt, billName, payOrAgentBill.getString("billno")));
            }
        }
    }
}
