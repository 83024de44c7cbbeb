/*
 * Checks each receiving bill type on save against two independent rules, each adding an error
 * message rather than stopping. A fund transfer-down business type may not take part in receivable
 * settlement. Only one type per business type may be the default, which is checked against stored
 * cas_receivingbilltype records.
 */
package kd.fi.cas.validator.receivingbilltype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.RecBizTypeEnum;

public class ReceivingBillTypeSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject recType = dataEntity.getDataEntity();
            String bizType = recType.getString("biztype");
            boolean aDefault = recType.getBoolean("default");
            //当业务类型为”资金下拨“时，参与应收结算不可勾选
            boolean isPartPayment = recType.getBoolean("ispartreceivable");
            if(RecBizTypeEnum.FUND_TRANSDOWN.getValue().equals(bizType) && isPartPayment){
                addErrorMessage(dataEntity, ResManager.loadKDString("业务类型为资金下拨，请关闭参与应收结算。", "ReceivingBillTypeSaveValidator_1", "fi-cas-opplugin", new Object[0]));
            }
            if(aDefault){
                // Excludes the record's own id so that re-saving the current default does not
                // match itself. Only another stored default with the same biztype triggers the
                // error.
                QFilter qFilter = new QFilter("biztype", "=", bizType).and("id", "!=", recType.getPkValue()).and("default", "=", "1");
                boolean exists = QueryServiceHelper.exists("cas_receivingbilltype", new QFilter[]{qFilter});
                if(exists){
                    addErrorMessage(dataEntity, ResManager.loadKDString("每个业务类型仅可设置一个默认收款类型，检测到当前业务类型已经设置过默认收款类型。", "ReceivingBillTypeSaveValidator_2", "fi-cas-opplugin", new Object[0]));
                }
            }
        }
    }
}
