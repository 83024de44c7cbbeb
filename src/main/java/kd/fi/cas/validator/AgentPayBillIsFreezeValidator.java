/*
 * Rejects an agent payment bill whose payee type is supplier when any supplier on its entry rows
 * is on payment hold in bd_supplier. preparePropertys adds the payee fields that validate reads.
 * validate runs at most one existence query per bill.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.AsstActTypeEnum;

/**
 * 代发单停付控制：收款人为供应商时，已停止付款的供应商不能付款
 */
public class AgentPayBillIsFreezeValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = super.preparePropertys();
        selectors.add("payeetype");
        selectors.add("payee");
        return selectors;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Bills with any other payee type pass without a query.
            if (!AsstActTypeEnum.SUPPLIER.getValue().equals(info.getString("payeetype"))) {
                continue;
            }
            // A set keeps one id per supplier, even if the same payee appears on several rows.
            Set<Long> payeeIds = new HashSet<>(8);
            for (DynamicObject row : info.getDynamicObjectCollection("entry")) {
                DynamicObject payee = row.getDynamicObject("payee");
                if (payee != null) {
                    payeeIds.add(payee.getLong("id"));
                }
            }
            // An empty set skips the query, so a supplier bill with no payees on its rows passes.
            // With three payees and one on hold, the whole bill fails.
            if (!payeeIds.isEmpty() && QueryServiceHelper.exists("bd_supplier",
                    new QFilter[]{new QFilter("id", "in", payeeIds), new QFilter("payhold", "=", "1")})) {
                this.addErrorMessage(dataEntity, new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
            }
        }
    }
}
