/*
 * Adds the integrate-save validator for cas_recbill and, after the transaction, asks the ap
 * service to generate journals for the saved receiving bills unless the operation variable
 * ignoreArApJournal says to skip them.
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
import kd.fi.cas.validator.ReceivingIntegrateSaveValidator;

public class ReceivingIntegrateSaveOp extends AbstractOperationServicePlugIn {

    /** 是否忽略生成应收应付日记账的操作变量 **/
    private static final String IGNORE_AR_AP_JOURNAL = "ignoreArApJournal";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        ReceivingIntegrateSaveValidator receivingIntegrateSaveValidator = new ReceivingIntegrateSaveValidator();
        receivingIntegrateSaveValidator.setEntityKey("cas_recbill");
        e.addValidator(receivingIntegrateSaveValidator);
        super.onAddValidators(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 未设置忽略时生成应收应付日记账
        Map<String, String> variables = this.getOption().getVariables();
        // An absent variable defaults to "false", so journals are generated unless the caller sets
        // it.
        boolean ignoreArApJournal = Boolean.parseBoolean(variables.getOrDefault(IGNORE_AR_AP_JOURNAL, "false"));
        if (EmptyUtil.isNoEmpty(dataEntities) && !ignoreArApJournal) {
            // The primary keys of all bills go to the service in one call, wrapped in a map under
            // the key cas_recbill.
            List<Object> recBillIds = Arrays.stream(dataEntities)
                    .map(DataEntityBase::getPkValue).collect(Collectors.toList());
            Map<String,List<Object>> recBillMap = Collections.singletonMap("cas_recbill", recBillIds);
            DispatchServiceHelper.invokeBizService("fi", "ap",
                    "CasJournalGeneratorService", "generateJournal", new Object[] {recBillMap});
        }
    }
}
