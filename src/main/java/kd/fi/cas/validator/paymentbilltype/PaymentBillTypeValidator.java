/*
 * Stops edits to the number, Chinese name, payable-settlement flag or business type of payment
 * types that already exist. It loads the stored copies of all incoming records in one query and
 * compares each incoming record field by field with its stored copy. During an import, preset
 * records may not be changed at all, and non-preset records go to quoteValidate. Outside an
 * import, every record goes to quoteValidate, which rejects a change only when cas_paybill or
 * cas_agentpaybill refers to the type.
 */
package kd.fi.cas.validator.paymentbilltype;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PaymentBillTypeValidator extends AbstractValidator {

    /**
    * 付款类型被付款单或代发单引用后，不允许修改编码、名称、参与应付结算、业务类型；导入时预设数据同样不允许修改
    * */
    @Override
    public void validate() {

        // The ids are gathered so that one batch load fetches only the four fields being compared.
        List<Long> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        QFilter qFilterId = new QFilter("id","in",ids);
        DynamicObject[] pbTypes = BusinessDataServiceHelper.load("cas_paymentbilltype","number,name,ispartpayment,biztype", new QFilter[]{qFilterId});
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject pbType = dataEntity.getDataEntity();
            Boolean isPartPayment = pbType.getBoolean("ispartpayment");
            String bizType = pbType.getString("biztype");
            Boolean preData = pbType.getBoolean("predata");
            Long paymentTypeId =pbType.getLong("id");
            String number = pbType.getString("number");
            // Only the zh_CN text of the name is compared, so edits to other locales are not
            // caught.
            String name = ((OrmLocaleValue) pbType.get("name")).get("zh_CN");
            // Starts as unchanged; the comparison below can only turn it to false.
            Boolean isNotModify = true;
            Set<Long> idsInDb = Arrays.stream(pbTypes).map(o-> o.getLong("id")).collect(Collectors.toSet());
            // A record with no stored copy, such as a new one, has nothing to compare and is
            // skipped.
            if (!idsInDb.contains(paymentTypeId)){
                continue;
            }
            DynamicObject dbObj = Arrays.stream(pbTypes).filter(o-> Objects.equals(o.getLong("id"),paymentTypeId)).findFirst().orElse(null);
            if (idsInDb != null && idsInDb.size() != 0){
                // True only if all four fields match. For example, the same number, name and
                // biztype with ispartpayment switched from true to false gives false.
                isNotModify   = dbObj.getString("number").equals(number)&&Objects.equals(((OrmLocaleValue) dbObj.get("name")).get("zh_CN"), name)&&Boolean.valueOf(dbObj.getBoolean("ispartpayment"))
                        .equals(isPartPayment) && dbObj.getString("biztype").equals(bizType);

            }
            // The import path applies when the "importtype" option variable is present and not
            // null. A changed preset record is rejected outright. An unchanged preset record gets
            // no check, and only non-preset records go on to the reference check.
            if (getOption().containsVariable("importtype") && getOption().getVariableValue("importtype") != null){
                if (!isNotModify && Boolean.TRUE.equals(preData)){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("预设数据为是，不允许修改编码、名称、参与应付结算、业务类型。", "PaymentBillTypeSaveOp_0", "fi-cas-opplugin"));
                }else {
                    if (Boolean.FALSE.equals(preData)){
                        quoteValidate(paymentTypeId,isNotModify,dataEntity);
                    }
                }
            }else {
                // Outside an import, every stored record gets the reference check, preset or not.
                quoteValidate(paymentTypeId,isNotModify,dataEntity);
            }
        }

    }

    /**
     * Both existence queries run on the payment type id whatever isNotModify is. An error is added
     * only when a field changed and at least one payment bill or agent payment bill uses the type.
     */
    private void quoteValidate(Long id,Boolean isNotModify,ExtendedDataEntity dataEntity){
        QFilter qFilterType = new QFilter("paymenttype", "=", id);
        boolean existPayBill = QueryServiceHelper.exists("cas_paybill", new QFilter[]{qFilterType});
        boolean existAgentPayBill = QueryServiceHelper.exists("cas_agentpaybill", new QFilter[]{qFilterType});
        if (!isNotModify && (existPayBill || existAgentPayBill)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("付款类型已被引用，不允许修改编码、名称、参与应付结算、业务类型。", "PaymentBillTypeSaveOp_1", "fi-cas-opplugin"));
        }
    }
}
