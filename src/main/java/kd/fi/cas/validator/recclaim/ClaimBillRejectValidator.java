/*
 * Allows rejection only for notices that are electronic receivable tickets still waiting to be
 * claimed. Every other bill in the batch gets an error message.
 */
package kd.fi.cas.validator.recclaim;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.enums.ClaimStatusEnum;

/**
 *收款认领单-拒收校验
 **/
public class ClaimBillRejectValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            String businessType = claimData.getString("businesstype");
            String dataSource = claimData.getString("datasource");
            String claimStatus = claimData.getString("claimstatus");
            // All three conditions must hold: businesstype "recticket", datasource "elerecticket"
            // and status WAIT. If any one of them differs, the bill gets an error.
            if (!StringUtils.equals(businessType, "recticket")
                    || !StringUtils.equals(dataSource, "elerecticket")
                    || !StringUtils.equals(claimStatus, ClaimStatusEnum.WAIT.getValue())) {
                String msg = ResManager.loadKDString("只有未认领状态的待签收票据的通知单可以操作拒收。",
                        "ClaimBillRejectValidator_0", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
            }
        }
    }
}
