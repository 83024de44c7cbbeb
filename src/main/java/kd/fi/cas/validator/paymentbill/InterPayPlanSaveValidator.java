/*
 * Validates intelligent fill plans (cas_interpayplan) on save. Number, name and organisation must
 * all be filled in, and the number must be unique within the same organisation. The name must be
 * unique across all plans, and each uniqueness query excludes the plan being saved by its primary
 * key.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 智能填充方案校验
 * description: InterPayPlanSaveValidator
 *
 */
public class InterPayPlanSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject payPlan = dataEntity.getDataEntity();
            String number = payPlan.getString("number");
            String name = payPlan.getString("name");
            DynamicObject org = payPlan.getDynamicObject("org");
            // When a field is missing, continue skips the remaining checks for this plan, because
            // the queries below need org.
            if(CasHelper.isEmpty(name) || CasHelper.isEmpty(number) || CasHelper.isEmpty(org)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写数据。", "InterPayPlanSaveValidator_1", "fi-cas-opplugin"));
                continue;
            }
            QFilter numberQf = new QFilter("number", "=", number);
            QFilter nameQf = new QFilter("name", "=", name);
            QFilter qFilter = new QFilter("org", "=",org.getPkValue());
            QFilter idQf = new QFilter("id","!=",payPlan.getPkValue());
            // Attaching the self-exclusion stops a re-saved existing plan from matching its own
            // stored record.
            qFilter.and(idQf);
            Boolean isExist = QueryServiceHelper.exists("cas_interpayplan", new QFilter[]{qFilter, numberQf});
            if(isExist){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("相同资金组织的模板编码不能重复。", "InterPayPlanSaveValidator_2", "fi-cas-opplugin"));
            }
            // This query combines only the name and the self-exclusion, with no org condition, so
            // a name used under any organisation is rejected.
            isExist = QueryServiceHelper.exists("cas_interpayplan", new QFilter[]{nameQf.and(idQf)});
            if(isExist){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("模板名称已存在。", "InterPayPlanSaveValidator_3", "fi-cas-opplugin"));
            }
        }
    }
}
