/*
 * Checks and fills payment-apply bills during a submit. It asks the framework to load the
 * currency, amount, payer bank, payment channel and quotation fields plus every apply-entry
 * property, and it registers six validators. At the start of the transaction it fills blank
 * company payee names from the bank account master, using the same rule as the save operation.
 */
package kd.fi.cas.opplugin.payapply;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.QuotationEntryOpValidator;
import kd.fi.cas.validator.payapply.PayApplyAmountValidator;
import kd.fi.cas.validator.payapply.PayApplyEntryValidator;
import kd.fi.cas.validator.payapply.PayApplyInfoValidator;
import kd.fi.cas.validator.payapply.PayApplyIsFreezeValidator;
import kd.fi.cas.validator.payapply.PayApplySubmitValidator;

public class PayApplySubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The field-key list is changed in place. Fields not added here, or not loaded by default,
        // are missing on the data entities the callbacks and validators receive.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("cas_businessentry");
        fieldKeys.add("cas_payapplyentry");
        fieldKeys.add("paycurrency");
        fieldKeys.add("payeecurrency");
        fieldKeys.add("isdiffcur");
        fieldKeys.add("e_buspayeeamount");
        fieldKeys.add("e_payeeamount");
        fieldKeys.add("cas_payapplyentry.entry_payeraccbank");
        fieldKeys.add("cas_payapplyentry.entry_paymentchannel");
        // Builds the key "cas_payinfo.entry_quotation" so the quotation field of the payment-info
        // entry is loaded.
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_quotation"));
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_payapplybill", "cas_payapplyentry"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // Six validators are attached, among them PayApplyInfoValidator, which the save operation
        // does not register.
        e.getValidators().add(new PayApplySubmitValidator());
        e.getValidators().add(new PayApplyEntryValidator());
        e.getValidators().add(new PayApplyInfoValidator());
        e.getValidators().add(new PayApplyAmountValidator());
        e.getValidators().add(new QuotationEntryOpValidator());
        e.getValidators().add(new PayApplyIsFreezeValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Visits every apply-entry row of every submitted bill. A row is filled only if its payee
        // type is company, its name is blank and its bank account number is present.
        for (DynamicObject info : dataEntities) {
            DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
                String ePayeeName = payApplyEntry.get(rowIndex).getString("e_payeename");
                String ePayeeAccBankNum = payApplyEntry.get(rowIndex).getString("e_payeeaccbanknum");
                if (isCompany(payApplyEntry, rowIndex) && EmptyUtil.isBlank(ePayeeName) && EmptyUtil.isNotBlank(ePayeeAccBankNum)) {
                    QFilter qFilter = new QFilter("bankaccountnumber", "=", ePayeeAccBankNum);
                    // Loads only id and company of the am_accountbank record with that account
                    // number. A null result leaves the row unchanged.
                    DynamicObject acc = BusinessDataServiceHelper.loadSingle("am_accountbank", "id,company", new QFilter[]{qFilter});
                    if (acc != null) {
                        Set<Long> ids = AccountBankHelper.getUserAuthorityOrgs(acc.getLong("id"));
                        // Sets the name from the account's company only when getUserAuthorityOrgs
                        // returns exactly one id.
                        if (ids.size() == 1) {
                            payApplyEntry.get(rowIndex).set("e_payeename", acc.get("company.name"));
                        }
                    }
                }
            }
        }
    }

    private boolean isCompany(DynamicObjectCollection payApplyEntry, int rowIndex) {
        // True only when the row's e_payeetype equals the COMPANY value of AsstActTypeEnum.
        Object payeeType = payApplyEntry.get(rowIndex).get("e_payeetype");
        return AsstActTypeEnum.COMPANY.getValue().equals(payeeType);
    }

}
