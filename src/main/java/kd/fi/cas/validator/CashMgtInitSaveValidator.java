/*
 * Blocks saving of initialization records that stored data already marks as finished, checking the
 * whole batch with one query on id and isfinishinit.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 保存校验器
 * <p>
 * 1、出纳管理初始化，如果已经结束初始化，不允许进行保存操作
 */
public class CashMgtInitSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        Set<Long> cashMgtInitIds = Arrays.stream(this.dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toSet());
        // An empty batch needs no query.
        if(EmptyUtil.isEmpty(cashMgtInitIds)){
            return;
        }
        DynamicObjectCollection cashMgtInits = QueryServiceHelper.query("cas_cashmgtinit", "id, isfinishinit", new QFilter("id", "in", cashMgtInitIds).toArray());
        Map<Long, Boolean> cashMgtInitMap = cashMgtInits.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject.getBoolean("isfinishinit")));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            long cashMgtInitId = dataEntity.getDataEntity().getLong("id");
            // Records with no stored row, such as new ones, are absent from the map and pass;
            // stored records that are not finished also pass.
            if (cashMgtInitMap.containsKey(cashMgtInitId) && cashMgtInitMap.get(cashMgtInitId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已完成出纳初始化，不允许保存。", "CashMgtInitSaveValidator_0", "fi-cas-opplugin", new Object[]{}));
            }
        }



    }
}
