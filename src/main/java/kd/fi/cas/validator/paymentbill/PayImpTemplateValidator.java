/*
 * Checks pay bills before an intelligent fill plan is applied to them; the plan's id comes in the
 * tempid option variable. Bills are grouped by id, and those not in save status get an error and
 * are dropped from the group map. The remaining ids are queried against the plan's org and the
 * filter condition stored in the plan, and every id missing from the result is reported. Returned
 * bills are then rejected when the plan has no default settlement type but the bill's settlement
 * type is cash. Without a tempid variable, or with an empty one, no check is done.
 */
package kd.fi.cas.validator.paymentbill;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 付款单智能填充方案适用校验
 *
 */
public class PayImpTemplateValidator extends AbstractValidator {

    @Override
    public void validate() {
        if(dataEntities != null && dataEntities.length > 0){
            if(getOption().containsVariable("tempid")){
                String tempid = getOption().getVariableValue("tempid");
                if(CasHelper.isEmpty(tempid)){
                    return;
                }

                // 按单据id分组的数据
                Map<Long, List<ExtendedDataEntity>> idToExtDataMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(e -> e.getDataEntity().getLong("id"),
                        Collectors.mapping(o -> o, Collectors.toList())));
                String noSaveMsg = ResManager.loadKDString("非暂存状态，不允许填充。", "PayImpTemplateValidator_0",
                        "fi-cas-opplugin");
                String nonconforming = ResManager.loadKDString("不满足智能填充方案适用条件。", "PayImpTemplateValidator_1",
                        "fi-cas-opplugin");
                for (ExtendedDataEntity extDataEntitie : dataEntities) {
                    DynamicObject dataEntitie = extDataEntitie.getDataEntity();
                    if(!BillStatusEnum.SAVE.getValue().equals(dataEntitie.get("billstatus"))){
                        // 去除非暂存状态数据
                        idToExtDataMap.remove(dataEntitie.getLong("id"));
                        this.addErrorMessage(extDataEntitie, noSaveMsg);
                    }
                }

                // Only an enabled plan with that id is loaded; otherwise payPlan is null.
                QFilter filter = new QFilter("id", "=",Long.valueOf(tempid));
                filter.and(new QFilter("enable", "=", "1"));

                QFilter qFilter = null;
                DynamicObject payPlan = BusinessDataServiceHelper.loadSingle("cas_interpayplan", "id,number,org,filtercon,payeracctbank,settletype,paymentchannel,usage", new QFilter[]{filter});
                if(payPlan != null){
                    String filterCon = payPlan.getString("filtercon");
                    // filtercon holds a JSON FilterCondition, which is converted into a QFilter
                    // over cas_paybill fields.
                    FilterCondition condition = JSON.parseObject(filterCon, FilterCondition.class);
                    MainEntityType dataType = EntityMetadataCache.getDataEntityType("cas_paybill");
                    FilterBuilder fb = new FilterBuilder( dataType, condition,true);
                    fb.buildFilter(true);
                    qFilter = fb.getQFilter();

                }

                Set<Long> idSet = idToExtDataMap.keySet();
                // When every bill was dropped for its status, the map is empty and no query runs.
                if(idSet.size() > 0){
                    QFilter qf = new QFilter("id", "in",idSet);
                    // With no plan loaded, neither the org nor the condition is added, so every
                    // remaining id matches and passes this step.
                    if(payPlan != null && payPlan.getDynamicObject("org") !=null ){
                        qf.and(new QFilter("org.id", "=",payPlan.getDynamicObject("org").getPkValue()));
                    }
                    if(qFilter != null){
                        qf.and(qFilter);
                    }
                    DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,billno,payeracctbank,payeracctcash,payerbank,settletype,paymentchannel,usage,openorg,settleorg", new QFilter[]{qf});
                    Set<Long> coincidentBillIdList = Arrays.stream(payBills).map(p -> p.getLong("id")).collect(Collectors.toSet());
                    // 不满足方案适用条件的单据报错
                    for (Map.Entry<Long, List<ExtendedDataEntity>> entry : idToExtDataMap.entrySet()) {
                        Long idKey = entry.getKey();
                        // Example: ids 1, 2 and 3 remain and the query returns only 1 and 3, so id
                        // 2 gets the nonconforming message.
                        if (!coincidentBillIdList.contains(idKey)) {
                            ExtendedDataEntity valueData = entry.getValue().get(0);
                            this.addErrorMessage(valueData, nonconforming);
                        }
                    }

                    // Only bills returned by the query reach this check, so a bill already
                    // reported as nonconforming is not also checked for cash.
                    if(!CasHelper.isEmpty(payBills) && payPlan != null){
                        // 方案未设置默认结算方式时，结算方式为现金类的单据不允许填充
                        String cashNoFill = ResManager.loadKDString("选择的智能填充方案的默认结算方式为空，付款单的结算方式类别" +
                                "为现金，不允许填充。", "PayImpTemplateValidator_2", "fi-cas-opplugin");
                        DynamicObject payPlanSettleType = payPlan.getDynamicObject("settletype");
                        for (DynamicObject payBill : payBills) {
                            DynamicObject payBillSettleType = payBill.getDynamicObject("settletype");
                            if(payPlanSettleType == null && BaseDataHelper.isSettleTypeCash(payBillSettleType)){
                                long id = payBill.getLong("id");
                                // Every returned id came from the keys of idToExtDataMap, so this
                                // lookup finds a group.
                                ExtendedDataEntity extendedData = idToExtDataMap.get(id).get(0);
                                this.addErrorMessage(extendedData, cashNoFill);
                            }
                        }
                    }

                }
            }

        }
    }

}
