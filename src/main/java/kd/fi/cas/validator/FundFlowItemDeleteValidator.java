/*
 * Blocks deletion of a fund flow item while that item or any item below it in the `longnumber`
 * hierarchy is referenced. References are checked in the header field of payment bills and in the
 * entry fields of receipt bills and agent payment bills. Each referenced item gets an Error-level
 * message.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资金流向项目删除校验
 */
public class FundFlowItemDeleteValidator extends AbstractValidator {


    @Override
    public void validate() {

        ExtendedDataEntity[] datas = this.dataEntities;
        List<Long> idpk = new ArrayList<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            // 每个项目只按自身及其下级项目校验引用
            idpk.clear();
            DynamicObject fundFlowItem = data.getDataEntity();
            //当前单据是否引用
            String longnuberStr = fundFlowItem.get("longnumber").toString() + ".%";
            //查询所有下级资金流向项目
            DynamicObjectCollection allSubFfiDos = QueryServiceHelper.query("cas_fundflowitem", "id,number,longnumber", new QFilter[]{new QFilter("longnumber", "like", longnuberStr)});

            // The `like` pattern `longnumber.%` matches only descendants and not the item itself.
            // For example, `X.%` matches `X.Y` and `X.Y.Z` but not `X`, so the item's own id is
            // added separately.
            idpk.add(fundFlowItem.getLong("id"));
            for(DynamicObject subItem:allSubFfiDos){
                idpk.add(subItem.getLong("id"));
            }

            DynamicObjectCollection referedByPa = QueryServiceHelper.query("cas_paybill","id",new QFilter[]{new QFilter("fundflowitem","in",idpk)});

            DynamicObjectCollection  referedByRe = QueryServiceHelper.query("cas_recbill","id",new QFilter[]{new QFilter("entry.e_fundflowitem","in",idpk)});

            DynamicObjectCollection referedByAg = QueryServiceHelper.query("cas_agentpaybill","id",new QFilter[]{new QFilter("entry.e_fundflowitem","in",idpk)});
            // Any non-empty result from the three queries is enough to block deletion.
            if( ( referedByPa != null && referedByPa.size()>0 )
                    || ( referedByRe != null && referedByRe.size()>0 )
                    || ( referedByAg != null && referedByAg.size()>0) ){
                String msg = ResManager.loadKDString("该内容已被引用，无法删除。", "FundFlowItemDeleteValidator_0", "fi-cas-opplugin", new Object[0]);
                // Error level is used here rather than FatalError.
                this.addMessage(data, msg, ErrorLevel.Error);
            }
        }
    }
}
