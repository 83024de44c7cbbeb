/*
 * Registers the validation for a claim operation: it asks the framework to load seven claim fields
 * (status, number, amounts, business type, organization) and attaches a ClaimBeforeValidator keyed
 * to the current entity, while the transaction step does nothing.
 */
package kd.fi.cas.opplugin.recclaim;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.validator.recclaim.ClaimBeforeValidator;

public class ClaimBeforeOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("claimstatus");
        fieldKeys.add("billno");
        fieldKeys.add("unclaimamount");
        fieldKeys.add("payamount");
        fieldKeys.add("businesstype");
        fieldKeys.add("org");
        fieldKeys.add("reamount");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators (e);
        //操作校验器
        ClaimBeforeValidator validator = new ClaimBeforeValidator();
        // The key comes from the entity this plugin runs on, so the validator checks whichever
        // bill type registered the plugin.
        String entityKey = this.billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
