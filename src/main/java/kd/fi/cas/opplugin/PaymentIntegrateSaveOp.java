/*
 * After payment bills are saved, asks the AP service to generate journals for all saved bill ids
 * in one call, unless the ignoreArApJournal option turns this off. The validator is bound to the
 * cas_paybill entity before the base class adds its own validators.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.PaymentIntegrateSaveValidator;

public class PaymentIntegrateSaveOp extends AbstractOperationServicePlugIn {
    private static final String IGNORE_AR_AP_JOURNAL = "ignoreArApJournal";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        PaymentIntegrateSaveValidator paymentIntegrateSaveValidator = new PaymentIntegrateSaveValidator();
        paymentIntegrateSaveValidator.setEntityKey("cas_paybill");
        e.addValidator(paymentIntegrateSaveValidator);
        super.onAddValidators(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, String> variables = this.getOption().getVariables();
        // 不生成流水
        boolean ignoreArApJournal = Boolean.parseBoolean(variables.getOrDefault(IGNORE_AR_AP_JOURNAL, "false"));
        if (EmptyUtil.isNoEmpty(dataEntities) && !ignoreArApJournal) {
            // The ids are sent as a single-entry map from the entity name cas_paybill to the list
            // of primary keys.
            List<Object> payBillIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            Map<String, List<Object>> payBillMap = Collections.singletonMap("cas_paybill", payBillIds);
            // 生成流水
            DispatchServiceHelper.invokeBizService("fi", "ap", "CasJournalGeneratorService", "generateJournal", new Object[]{payBillMap});
        }
    }
}
