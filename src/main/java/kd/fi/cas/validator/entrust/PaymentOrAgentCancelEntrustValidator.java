/*
 * Checks each payment or agent-pay bill before its entrusted payment is cancelled, adding an error
 * message for each rule it breaks. The entity key picks the field that holds the entrust
 * organisation and the bill name used in messages. Downstream bills of the same entity are found
 * through CasBotpHelper and then queried. A bill fails if it has no entrust organisation, has no
 * downstream bill, or has no downstream bill still in SAVE state. A payment bill also fails if a
 * downstream bill that is not in CHARGEBANK status sits on a schedule bill that has left
 * noschedule.
 */
package kd.fi.cas.validator.entrust;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentOrAgentCancelEntrustValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] payOrAgentEntitys = this.getDataEntities();
        String entityType = this.getEntityKey();

        String entrustOrgKey;
        String billName;
        // Any entity key other than cas_paybill is handled as an agent-pay bill, which uses
        // delegorg.
        if ("cas_paybill".equals(entityType)) {
            entrustOrgKey = "entrustorg";
            billName = ResManager.loadKDString("付款单", "PaymentOrAgentEntrustValidator_1", "fi-cas-opplugin");
        } else {
            entrustOrgKey = "delegorg";
            billName = ResManager.loadKDString("代发单", "PaymentOrAgentEntrustValidator_2", "fi-cas-opplugin");
        }

        for (ExtendedDataEntity payOrAgentEntity : payOrAgentEntitys) {
            DynamicObject payOrAgentBill = payOrAgentEntity.getDataEntity();
            if (payOrAgentBill.get(entrustOrgKey) == null) {
                String msg = ResManager.loadKDString("不是委托付款单据,不能取消委托付款。", "PaymentOrAgentCancelEntrustValidator_1", "fi-cas-opplugin");
                addErrorMessage(payOrAgentEntity, msg);
                continue;
            }

            // Downstream bills are looked up with the current entity as both the source type and
            // the target type.
            Set<Long> targetBillIds = CasBotpHelper.getDestBillBySrcBill(entityType, (Long) payOrAgentBill.getPkValue(), entityType);
            if (CollectionUtils.isEmpty(targetBillIds)) {
                String msg = ResManager.loadKDString("没有委托付款下游单据。", "PaymentOrAgentCancelEntrustValidator_2", "fi-cas-opplugin");
                addErrorMessage(payOrAgentEntity, msg);
                continue;
            }

            DynamicObjectCollection targetBills;
            if ("cas_paybill".equals(entityType)) {
                // Payment bills also need billno and the entry schedule id for the schedule check
                // below, while agent bills need only their status.
                targetBills = QueryServiceHelper.query(entityType, "id,billno,billstatus,entry,entry.e_scheid",
                        new QFilter("id", "in", targetBillIds).toArray());
            } else {
                targetBills = QueryServiceHelper.query(entityType, "billstatus", new QFilter("id", "in", targetBillIds).toArray());
            }
            Predicate<DynamicObject> fetchFun = targetBill -> BillStatusEnum.SAVE.getValue().equals(targetBill.getString("billstatus"));
            // This fails only when none of the downstream bills is in SAVE state, so one saved
            // bill among several is enough to pass. There is no continue after the error, so a
            // payment bill still goes on to the schedule check.
            if (targetBills.stream().noneMatch(fetchFun)) {
                String msgFmt = ResManager.loadKDString("单据[%1$s]下推的%2$s不是暂存状态，不能取消委托付款。", "PaymentOrAgentCancelEntrustValidator_3", "fi-cas-opplugin");
                addErrorMessage(payOrAgentEntity,
                        String.format(msgFmt, payOrAgentBill.getString("billno"), billName));
            }

            // 付款单校验委托付款单是否在排程中
            if ("cas_paybill".equals(entityType) && EmptyUtil.isNoEmpty(targetBills)) {
                // Keys each downstream bill by its entry schedule id, skipping CHARGEBANK bills
                // and empty ids. When two rows share a schedule id, the first is kept, and its
                // bill number is the one reported.
                Map<Long, DynamicObject> entrustScheduleIdAndDyMap = targetBills.stream()
                        .filter(pay -> !BillStatusEnum.CHARGEBANK.getValue().equals(pay.getString("billstatus")))
                        .filter(pay -> EmptyUtil.isNoEmpty(pay.getLong("entry.e_scheid")))
                        .collect(Collectors.toMap(pay -> pay.getLong("entry.e_scheid"), v -> v, (v1, v2) -> v1));
                // With no scheduled entries there is nothing to look up, so the loop moves on to
                // the next bill.
                if (CollectionUtils.isEmpty(entrustScheduleIdAndDyMap)) {
                    continue;
                }
                QFilter qFilter = new QFilter("id", "in", entrustScheduleIdAndDyMap.keySet());
                DynamicObjectCollection scheduleBillList = QueryServiceHelper.query("psd_schedulebill", String.join(",", "id", "schedulstatus"), qFilter.toArray());

                if (EmptyUtil.isNoEmpty(scheduleBillList)) {
                    Set<String> entrustPayBillNoSet = new HashSet<>(10);
                    scheduleBillList.forEach(scheduleBill -> {
                        // Any status other than noschedule counts as in scheduling.
                        if (!StringUtils.equals(scheduleBill.getString("schedulstatus"), "noschedule")) {
                            DynamicObject payBill = entrustScheduleIdAndDyMap.get(scheduleBill.getLong("id"));
                            if (EmptyUtil.isNoEmpty(payBill)) {
                                entrustPayBillNoSet.add(payBill.getString("billno"));
                            }
                        }
                    });

                    if (EmptyUtil.isNoEmpty(entrustPayBillNoSet)) {
                        StringBuilder errMsg = new StringBuilder();
                        entrustPayBillNoSet.forEach(billNo -> {
                            // Messages are joined with CRLF, so bills P1 and P2 give the P1
                            // message, a line break, then the P2 message, in HashSet order.
                            if (EmptyUtil.isNoEmpty(errMsg.toString())) {
                                errMsg.append("\r\n");
                            }
                            errMsg.append(String.format(ResManager.loadKDString("委托付款单据“%s”已进入付款排程中，不能取消委托。", "PaymentOrAgentCancelEntrustValidator_4", "fi-cas-opplugin"), billNo));
                        });
                        // All bill numbers found in scheduling go into one error message for this
                        // source bill.
                        addErrorMessage(payOrAgentEntity, errMsg.toString());
                    }
                }
            }
        }
    }
}
