/*
 * Blocks cancelling an unclaimed posting on a claim notice unless three checks pass: the notice
 * must be flagged as unclaimed-posted, its source id must not be locked by another transaction,
 * and every receipt bill generated from it must still be in the saved state. Each check runs on
 * its own, so one notice can collect several error messages.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

public class CancelUnClaimToAccountValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The source-type filter is the same for every notice, so it is built once and paired with
        // each notice's own id filter below.
        QFilter sourcebilltypeQf = new QFilter("sourcebilltype", "=", "cas_claimcenterbill");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject claimNoticeBill = dataEntity.getDataEntity();
            boolean isunclaim = claimNoticeBill.getBoolean("isunclaim");
            if (!isunclaim) {
                this.addMessage(dataEntity, ResManager.loadKDString("只有未认领入账的的通知单,才能进行取消未认领入账。", "CancelUnClaimToAccountValidator_0", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
            }
            //并发控制
            String sourceId = claimNoticeBill.getString("sourceid");
            if (EmptyUtil.isNoEmpty(sourceId)){
                // A non-empty result means another transaction holds a lock on the source id, such
                // as a claim in progress, so this notice is rejected for now.
                List<String> lockBusinessIds = TxCheckUtil.getLocked(Collections.singletonList(sourceId));
                if (!lockBusinessIds.isEmpty()){
                    this.addMessage(dataEntity, ResManager.loadKDString("通知单在认领流程中，请稍后重试。", "CancelUnClaimToAccountValidator_6", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
            //如果已提交流转单，不能取消未认领入账
            QFilter sourcebillidQf = new QFilter("sourcebillid", "=", claimNoticeBill.getPkValue());
            // Only receipt bills whose source is this notice and whose source type is the claim
            // center bill are checked; finding none passes the check.
            DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", "id,billstatus,sourcebillid",
                    new QFilter[]{sourcebillidQf, sourcebilltypeQf});
            String billno;
            String format = ResManager.loadKDString("操作失败！通知单（编号：%s）生成的收款单不是暂存状态，不能取消未入账，请先对收款单进行处理。", "CancelUnClaimToAccountValidator_5", "fi-cas-opplugin", new Object[0]);
            // One receipt bill not in the saved state is enough to fail, and the break keeps the
            // error from being added once per bill.
            for (DynamicObject recBill : recBills) {
                if (!BillStatusEnum.SAVE.getValue().equals(recBill.getString("billstatus"))) {
                    billno = dataEntity.getDataEntity().getString("billno");
                    format = String.format(format, billno);
                    this.addMessage(dataEntity, format, ErrorLevel.Error);
                    break;
                }
            }
        }
    }
}
