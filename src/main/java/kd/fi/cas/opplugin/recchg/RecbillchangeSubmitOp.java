/*
 * Handles the submit step of a receipt change bill. It adds two validators, requests the fields it
 * uses, and in the operation transaction fills hot-account and item-payer fields, then marks each
 * source receipt bill with status "E" and saves it. sourcesys and changetype default to CAS and
 * HAND only when empty, so values already on the bill are kept. After the transaction, when org
 * parameter cs113 equals 2 and source is "sm" or "claim", it links each change bill to its
 * receipt, first removing the receipt's claim record for "claim".
 */
package kd.fi.cas.opplugin.recchg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ChangeTypeEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.SourceSysEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.ReceivingBillSubmitValidator;
import kd.fi.cas.validator.recchg.ReceivingBillChgValidator;

import org.apache.commons.lang3.StringUtils;

public class RecbillchangeSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Each field read or set in the transaction steps is listed so that it is loaded on the
        // change bills; only the entry collection is added here, not bentry.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("billstatus");
        fieldKeys.add("bbillstatus");
        fieldKeys.add("chgreson");
        fieldKeys.add("payerformid");
        fieldKeys.add("isdelete");
        fieldKeys.add("actrecamt");
        fieldKeys.add("isdelete");
        fieldKeys.add("actrecamtsour");
        fieldKeys.add("fee");
        //结算类型
        fieldKeys.add("settletype");
        //收款银行
        fieldKeys.add("accountbank");
        fieldKeys.add("receivingtype");

        //付款人类型
        fieldKeys.add("payertype");
        fieldKeys.add("payername");
        //变更单类型
        fieldKeys.add("changetype");
        //来源系统
        fieldKeys.add("sourcesys");

        fieldKeys.add("payertype");
        fieldKeys.add("itempayer");
        fieldKeys.add("itempayertype");
        fieldKeys.add("payer");
        fieldKeys.add("hotaccount");

        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill_change", "entry"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // setEntityKey binds the receipt-bill submit validator to the change-bill entity; the
        // change validator is added without further setup.
        ReceivingBillSubmitValidator validator = new ReceivingBillSubmitValidator();
        ReceivingBillChgValidator validatorChg = new ReceivingBillChgValidator();
        validator.setEntityKey("cas_recbill_change");
        e.addValidator(validator);
        e.addValidator(validatorChg);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String source = getOption().getVariableValue("source", null);
        DynamicObject[] dataEntities =  e.getDataEntities();
        // This first pass only edits the change bills themselves. cs113 is read for each bill from
        // its org, and only the value 1 sets hotaccount.
        for(DynamicObject data : dataEntities) {
            int changeType = SystemParameterHelper.getParameterInteger(data.getDynamicObject("org").getLong("id"), "cs113");
            if (changeType == 1) {
                data.set("hotaccount", HotAccountEnum.HOTBILL.getValue());
            }
            data.set("itempayertype", data.get("payertype"));
            data.set("itempayer", data.get("payer"));
            data.set("itempayer_id", data.get("payer"));
       }
        for (DynamicObject data : dataEntities) {
            // Nothing is cached here: each change bill loads its receipt separately and saves it
            // at the end of its own iteration, so two change bills on the same receipt load and
            // save it twice.
            DynamicObject recBill = BusinessDataServiceHelper.loadSingle(data.get("sourcebillid"), data.getString("sourcebilltype"));
            recBill.set("billstatus", "E");
            // 更新收款单未认领状态
            if (StringUtils.equals("claim", source)){
                recBill.set("isunclaim", false);
            }
            // 来源系统
            if(EmptyUtil.isEmpty(data.get("sourcesys"))){
                data.set("sourcesys", SourceSysEnum.CAS.getValue());
            }
            // 变更单类型
            if(EmptyUtil.isEmpty(data.get("changetype"))){
                // For example, a bill saved earlier with source "claim" already carries changetype
                // CLAIM, and this check keeps it.
                data.set("changetype", ChangeTypeEnum.HAND.getValue());
            }
            SaveServiceHelper.save(new DynamicObject[]{recBill});
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for(DynamicObject data : e.getDataEntities()) {
            // The parameter is fetched for each change bill, so within one submit, bills from orgs
            // with different cs113 values are handled differently.
            int changeType = SystemParameterHelper.getParameterInteger(data.getDynamicObject("org").getLong("id"), "cs113");
            String source = getOption().getVariableValue("source", null);
            // When cs113 is not 2, or the source is anything else, this step does nothing, and no
            // relation is saved either.
            if(changeType == 2 && !EmptyUtil.isEmpty(source) && ("sm".equals(source) || "claim".equals(source))) {
                //销售业务匹配及认领时，需同步修改源单的认领
                Long recBillChangeId = (Long)data.getPkValue();
                Long sourcebillid = (Long)data.get("sourcebillid");
                // Repeats the outer source check. Only "claim" removes the claim record, while
                // "sm" goes straight to saving the relation.
                if(!EmptyUtil.isEmpty(source) && "claim".equals(source)) {
                    //变更单已保存，再删除源单认领
                    try (TXHandle txHandle = TX.requiresNew("updateRation")) {
                        // The removal runs in its own new transaction, and any exception is
                        // discarded without logging, so the relation below is still saved.
                        try{
                            CasBotpHelper.deleteRation(sourcebillid,recBillChangeId);
                        }catch (Exception ex){

                        }

                    }
                }
                CasBotpHelper.saveRelation("cas_recbill",sourcebillid,"cas_recchgbill",recBillChangeId);
            }

        }


    }
}
