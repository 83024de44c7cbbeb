/*
 * Decides whether a receipt claim notice may have its confirmed claim result cancelled. For each
 * entity it requires a confirmed claim status. It also requires that no entry row has a non-claim
 * type while the pay amount is zero. Finally, the receipt and payment bills linked by source bill
 * id, leaving out those in CHARGEBANK status, must still be in save status. The checks run
 * independently, so one entity can receive several messages.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.HotAccountEnum;

public class RecClaimCancelAccountValidator extends AbstractValidator {


    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String claimstatus = info.getString("claimstatus");
            // A wrong status does not skip the later checks.
            if (!ClaimStatusEnum.SURE.getValue().equals(claimstatus)) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("只有认领状态为“已确认”的认领通知单才能进行“取消确认认领结果”操作。",
                                "RecClaimCancelAccountValidator_0", "fi-cas-opplugin"),
                        ErrorLevel.Error);
            }

            BigDecimal payAmount = info.getBigDecimal("payamount");

            // 存在非认领类型认领单则不允许取消确认
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                String claimType = entry.getString("e_claimtype");
                // An entry blocks the operation only when its type is not CLAIM and the notice's
                // pay amount equals zero. The message names the type through ClaimTypeEnum, and
                // break limits it to one message per entity.
                if (!ClaimTypeEnum.CLAIM.getValue().equals(claimType) && payAmount.compareTo(BigDecimal.ZERO) == 0) {
                    addMessage(dataEntity,
                            String.format(ResManager.loadKDString("认领通知单已发生%s，不能取消确认认领结果。",
                                    "RecClaimCancelAccountValidator_2", "fi-cas-opplugin"), ClaimTypeEnum
                                    .getName(claimType)),
                            ErrorLevel.Error);
                    break;
                }
            }
            // 校验收款单
            DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill",
                    "id,billstatus,hotaccount",
                    new QFilter[]{new QFilter("sourcebillid", "=", info.getPkValue()),
                            new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue())});
            if(recBills != null && recBills.length > 0){
                for (DynamicObject recBill : recBills) {
                    String hotAccount = recBill.getString("hotaccount");
                    //未认领入账操作进去的未认领入账单逻辑未删除，不做控制
                    if ((!info.getBoolean("isunclaim"))
                            || (!StringUtils.equals(hotAccount, HotAccountEnum.HOTBILL.getValue())
                            && !StringUtils.equals(hotAccount, HotAccountEnum.HOTEDBILL.getValue())) ) {
                        if (!BillStatusEnum.SAVE.getValue().equals(recBill.getString("billstatus"))) {
                            this.addMessage(dataEntity,
                                    ResManager.loadKDString("收款单非暂存状态，不能“取消确认认领结果”。",
                                            "RecClaimCancelAccountValidator_1", "fi-cas-opplugin"),
                                    ErrorLevel.Error);
                            // Only the first receipt bill not in save status reports; the
                            // remaining ones are not examined.
                            break;
                        }
                    }
                }
            }
            // 校验付款单
            DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
                    "id,billstatus,sourcebilltype,sourcebillid",
                    new QFilter[]{new QFilter("sourcebillid", "=", info.getPkValue()),
                            new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue())});
            if(recBills != null && payBills.length > 0){
                for (DynamicObject payBill : payBills) {
                    // Payment bills also produce at most one message, for the first bill whose
                    // status is not save.
                    if (!BillStatusEnum.SAVE.getValue().equals(payBill.getString("billstatus"))) {
                        this.addMessage(dataEntity,
                                ResManager.loadKDString("付款单非暂存状态，不能取消确认认领结果。", "RecClaimCancelAccountValidator_3", "fi-cas-opplugin"),
                                ErrorLevel.Error);
                        break;
                    }
                }
            }

        }
    }
}
