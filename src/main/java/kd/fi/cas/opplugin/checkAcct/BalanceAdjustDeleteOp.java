/*
 * Registers BalanceAdjustUnValidator for this operation. It also adds the bank account, business
 * date, org and currency fields to the list of fields loaded onto the operation's data entities.
 */
package kd.fi.cas.opplugin.checkAcct;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.validator.checkAcct.BalanceAdjustUnValidator;

public class BalanceAdjustDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Appends to the framework's own field-key list, so the four keys are loaded along with
        // those already requested.
        final List<String> fields = e.getFieldKeys();
        fields.add("bankaccount");
        fields.add("bizdate");
        fields.add("org");
        fields.add("currency");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        final BalanceAdjustUnValidator v = new BalanceAdjustUnValidator();
        e.addValidator(v);
    }
}
