/*
 * Checks agent pay bills before unaudit. A bill must be in audited status. When
 * AgentPayBillHelper.isDelegAgent is true, the bill's downstream bills are traced through
 * BFTrackerServiceHelper. Unaudit is refused if any downstream cas_agentpaybill is not in the
 * charge-back status.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;

public class AgentPayUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String status = info.getString("billstatus");
            // This check does not stop the loop, so a non-audited bill can also receive the
            // downstream error.
            if(!BillStatusEnum.AUDIT.getValue().equals(status)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有已审核状态的单据允许反审核。",
                        "AgentPayErrorCode_3", "fi-cas-business", new Object[0]));
            }
            //委托代发单下推下游后不允许反审核
            if (AgentPayBillHelper.isDelegAgent(info)) {
                // Traces downstream bills of this single bill's primary key; the result maps
                // target entity names to sets of ids.
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("cas_agentpaybill", new Long[] { (Long) info.getPkValue() });
                // A null result counts as having no downstream bills, so the unaudit is allowed.
                if (targetBills != null && !canUnAudit(targetBills)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("已下推委托代发单，请取消委托后再进行反审核。", "AgentPayUnAuditValidator_1", "fi-cas-business", new Object[0]));
                }
            }
        }
    }
    /**
     * Returns false as soon as one target agent pay bill exists in a status other than CHARGEBANK;
     * for example, two downstream bills where one is charged back and one is audited give false.
     */
    private boolean canUnAudit(Map<String, HashSet<Long>> targetBills) {
        for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
            String targetKey = entry.getKey();
            HashSet<Long> targetPks = entry.getValue();
            // Downstream bills of any other entity type are ignored and never block unaudit.
            if ("cas_agentpaybill".equals(targetKey)) {
                // 存在状态不为退单的下游代发单时不允许反审核
                QFilter filter = new QFilter("id", "in", targetPks.toArray()).and("billstatus", "!=",
                        BillStatusEnum.CHARGEBANK.getValue());
                boolean exists = QueryServiceHelper.exists(targetKey, filter.toArray());
                if (exists) {
                    return false;
                }
            }
        }
        // Reached when there are no target agent pay bills or all of them are in the charge-back
        // status.
        return true;
    }

}
