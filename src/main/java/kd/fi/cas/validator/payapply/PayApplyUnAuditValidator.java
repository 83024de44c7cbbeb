/*
 * Blocks unauditing of payment application bills in two cases: a payment processing bill
 * (cas_paybill) refers back to the application, or any application entry has a change status other
 * than unchanged. Referring bills are found in two passes. The first pass matches the header
 * source bill id. The second matches the entry source bill id, only for ids the first pass left
 * unmatched. All hits are gathered in one set that is checked for each bill.
 */
package kd.fi.cas.validator.payapply;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;

/**
 * description: 反审核校验器
 */
public class PayApplyUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Holds the ids of every bill in this batch; ids found by the first query are later
        // removed, so the second query covers only the rest.
        Set<Long> ids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject bill = dataEntity.getDataEntity();
            ids.add(bill.getLong("id"));
        }
        Set<Long>  isExist = new HashSet<>(16);
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryId","cas_paybill","id,sourcebillid",new QFilter[]{new QFilter("sourcebillid","in",ids)},null)){
            while (ds.hasNext()) {
                isExist.add(ds.next().getLong("sourcebillid"));
            }
        }
        // After removal, ids holds only bills with no header-level reference; for example, batch
        // {1,2,3} with a paybill sourced from 2 leaves {1,3} for the entry-level query.
        ids.removeAll(isExist);
        if(ids.size() > 0){
            // 按分录来源单据查询付款处理单
            try(DataSet ds = QueryServiceHelper.queryDataSet("queryEntryId", "cas_paybill", "entry.e_sourcebillid",new QFilter[]{new QFilter("entry.e_sourcebillid", "in",ids)}, null)) {
                while (ds.hasNext()) {
                    isExist.add(ds.next().getLong("entry.e_sourcebillid"));
                }
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long sourceBillId =  dynamicObject.getLong("id");
            // isExist holds ids matched by either query, so a hit at header level or entry level
            // yields the same message.
            if(isExist.contains(sourceBillId)){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("此付款申请单存在关联的付款处理单，不能进行反审核。","PayApplyUnAuditValidator_0","fi-cas-opplugin"));
            }
            // 分录变更状态
            DynamicObjectCollection payApplyEntry = (DynamicObjectCollection) dynamicObject.get("cas_payapplyentry");
            for (DynamicObject payApply: payApplyEntry){
                String chgStatus = (String) payApply.get("e_chgstatus");
                // The check runs for each entry and adds a message for every entry whose status
                // differs from NOCHG.
                if(!PayApplyRecChgStatusEnum.NOCHG.getValue().equals(chgStatus)){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("只有未变更的单据才能进行反审核。","PayApplyUnAuditValidator_1","fi-cas-opplugin"));
                }
            }
        }
    }
}
