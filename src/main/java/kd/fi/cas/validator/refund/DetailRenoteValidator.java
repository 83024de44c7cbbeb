/*
 * Checks a renote request against the transaction detail whose id comes from the "detailId"
 * operation option. It reports an error on the first data entity if the detail's "receredtype" is
 * not WAIT_SURE, or if its "refundsource" is blank.
 */
package kd.fi.cas.validator.refund;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class DetailRenoteValidator extends AbstractValidator {

    private static final String WAIT_SURE="0";

    @Override
    public void validate() {
        ExtendedDataEntity dataEntity = getDataEntities()[0];
        OperateOption option = getOption();
        // Long.parseLong throws NumberFormatException when the option is absent or not numeric, so
        // the request must carry "detailId".
        Long transDetailId = Long.parseLong(option.getVariableValue("detailId"));
        QFilter filter = new QFilter("id","=",transDetailId);
        DynamicObject transDetail = QueryServiceHelper.queryOne("bei_transdetail_cas", "id,receredtype,refundsource", filter.toArray());
        if(!WAIT_SURE.equals(transDetail.getString("receredtype"))){
            String msg = ResManager.loadKDString("请选择待确认的流水进行退票处理。","DetailRenoteValidator_1","fi-cas-opplugin",new Object[0]);
            addErrorMessage(dataEntity,msg);
            // Returning here means a request that fails the status check gets only that one error,
            // and the refund-source check is skipped.
            return;
        }
        if(StringUtils.isBlank(transDetail.getString("refundsource"))){
            String msg = ResManager.loadKDString("不可选择退票来源为空的流水进行退票处理。","DetailRenoteValidator_2","fi-cas-opplugin",new Object[0]);
            addErrorMessage(dataEntity,msg);
        }
    }

}
