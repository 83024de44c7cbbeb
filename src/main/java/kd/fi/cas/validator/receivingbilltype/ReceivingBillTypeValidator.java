/*
 * Blocks changes to the number, zh_CN name, ispartreceivable or biztype of a stored receiving bill
 * type. During import this applies to preset data, and in every case it applies when any
 * cas_recbill references the type. Stored copies of all validated types are loaded in one batch
 * and compared field by field with the incoming values. Types not found in storage, such as new
 * ones, skip every check. The importtype option variable decides whether the preset flag is
 * checked before the reference lookup in quoteValidate.
 */
package kd.fi.cas.validator.receivingbilltype;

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

/**
 * 收款类型保存校验器
 */
public class ReceivingBillTypeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Stored versions are loaded by id so the incoming values can be compared with what is
        // already saved.
        List<Long> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        QFilter qFilterId = new QFilter("id", "in", ids);
        DynamicObject[] pbTypes = BusinessDataServiceHelper.load("cas_receivingbilltype", "number,name,ispartreceivable,biztype", new QFilter[]{qFilterId});

        for(ExtendedDataEntity dataEntity: this.dataEntities){

            DynamicObject rbType = dataEntity.getDataEntity();
            Boolean isPartReceivable = rbType.getBoolean("ispartreceivable");
            String bizType = rbType.getString("biztype");
            Boolean preData = rbType.getBoolean("predata");
            Long recTypeId = rbType.getLong("id");
            String number = rbType.getString("number");
            String name = ((OrmLocaleValue)rbType.get("name")).get("zh_CN");
            Boolean isNotModify = true;
            Set<Long> idsInDb = Arrays.stream(pbTypes).map(o -> o.getLong("id")).collect(Collectors.toSet());
            if (idsInDb.contains(recTypeId)){
                DynamicObject dbObj = Arrays.stream(pbTypes).filter(o -> Objects.equals(o.getLong("id"), recTypeId)).findFirst().orElse(null);
                if (idsInDb != null && idsInDb.size() != 0){
                    // isNotModify stays true only if all four fields match; changing just the
                    // name, for example, makes it false. The zh_CN names are compared with
                    // Objects.equals, so two null names count as equal.
                    isNotModify = dbObj.getString("number").equals(number) &&
                            Objects.equals(((OrmLocaleValue)dbObj.get("name")).get("zh_CN"), name) &&
                            Boolean.valueOf(dbObj.getBoolean("ispartreceivable")).equals(isPartReceivable) &&
                            dbObj.getString("biztype").equals(bizType);
                }

                // During import, a changed preset type fails at once without the reference check,
                // an unchanged preset type passes, and a non-preset type goes through the
                // reference check. Outside import, every stored type goes through the reference
                // check.
                if (this.getOption().containsVariable("importtype") && this.getOption().getVariableValue("importtype") != null){
                    if (!isNotModify && Boolean.TRUE.equals(preData)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("预设数据为是，不允许修改编码、名称、参与应收结算、业务类型。", "ReceivingBillTypeSaveOp_1", "fi-cas-opplugin", new Object[0]));
                    } else if (Boolean.FALSE.equals(preData)) {
                        quoteValidate(recTypeId,isNotModify,dataEntity);
                    }
                }else{
                    quoteValidate(recTypeId,isNotModify,dataEntity);
                }

            }
        }
    }


    /**
     * The cas_recbill existence query runs even when nothing changed. The error is added only when
     * a change and an existing reference occur together.
     */
    private void quoteValidate(Long id,Boolean isNotModify,ExtendedDataEntity dataEntity) {
        QFilter qFilterType = new QFilter("receivingtype", "=", id);
        boolean existRecBill = QueryServiceHelper.exists("cas_recbill", new QFilter[]{qFilterType});
        if (!isNotModify && existRecBill) {
            addErrorMessage(dataEntity, ResManager.loadKDString("收款类型已被引用，不允许修改编码、名称、参与应收结算、业务类型。", "ReceivingBillTypeSaveOp_0", "fi-cas-opplugin", new Object[0]));
        }
    }
}
