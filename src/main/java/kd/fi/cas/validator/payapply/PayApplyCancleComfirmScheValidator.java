/*
 * Checks each payment application bill before its payment scheduling is confirmed as cancelled. A
 * bill must have payment rows, must not be in submitted status, and must have at least one payment
 * row in the scheduled-fund state. Each failure adds an error to that bill, and a per-bill log
 * line records the outcome.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.PayApplyBillStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;

/**
 * @Description:资金付款申请单取消确认排款校验器
 */
public class PayApplyCancleComfirmScheValidator extends AbstractValidator {/**日志管理*/
    /**
     * Logger for the per-bill outcome line at the end of the loop.
     */
    private static Log logger = LogFactory.getLog(PayApplyCancleComfirmScheValidator.class);
    @Override
    public void validate() {
        //循环数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payApplyDy = dataEntity.getDataEntity();
            // Set to true once any payment row is found in the scheduled-fund state.
            boolean isDoSche = false;
            DynamicObjectCollection payApplyEntryCol = payApplyDy.getDynamicObjectCollection("cas_payinfo");
            // A bill with no payment rows gets only this error and skips all further checks and
            // the log line.
            if (payApplyEntryCol.size() == 0){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单的付款明细分录没有记录，无需取消确认排款。",
                        "PayApplyCancleComfirmScheValidator_2", "fi-cas-opplugin"));
                continue;
            }
            //校验单据状态，提交状态的单据不允许取消确认排款
            String billStatus = payApplyDy.getString("billstatus");
            // Submitted bills are rejected, but checking goes on, so the missing-schedule error
            // can also be added.
            if (PayApplyBillStatusEnum.SUBMIT.getValue().equals(billStatus)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("暂存或审核通过的付款申请单，方可取消确认排款。",
                        "PayApplyComfirmScheValidator_17", "fi-cas-opplugin"));
            }
            // Stops at the first payment row whose status equals the scheduled-fund value.
            for (DynamicObject entry: payApplyEntryCol) {
                String status = entry.getString("entry_paystatus");
                if (PayStatusEnum.PAYSCHEFUND.getValue().equals(status)){
                    isDoSche = true;
                    break;
                }
            }
            //没有已排款的付款明细时不允许取消确认排款
            if (!isDoSche){
                // Raised when no payment row is scheduled, for example when all rows are unpaid or
                // already pushed to payment.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已下推付款或未排款的数据无需取消确认排款。",
                        "PayApplyCancleComfirmScheValidator_1", "fi-cas-opplugin"));
            }
            // Logs the bill number together with the negation of isDoSche.
            logger.info(String.format("申请单【%s】取消确认排款校验结果: {%s};",payApplyDy.getString("billno"),!isDoSche));
        }
    }
}
