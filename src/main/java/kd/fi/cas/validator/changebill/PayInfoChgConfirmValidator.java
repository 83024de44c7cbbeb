/*
 * Checks change bills before their payment-information change is confirmed. Source agent pay bills
 * and pay bills referenced by the batch are loaded in two bulk queries and indexed by id, so
 * validateChangeStatus can test their change status without more queries. Each change bill then
 * runs through a chain where only the first failing rule reports. The rules cover source change
 * status, the bill's own audit status, earlier confirmation, and finally rules on the source bill
 * itself, which is loaded again in full.
 */
package kd.fi.cas.validator.changebill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ChangeStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.SystemParameterHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 支付信息变更确认时的校验
 */

public class PayInfoChgConfirmValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 按源单类型加载关联的代发单和付款单
        List<Long> ageBillIdList =  Arrays.stream(dataEntities)
                .filter(o -> "cas_agentpaybill".equals(o.getDataEntity().getString("sourcetype")))
                .map(o -> o.getDataEntity().getLong("sourcebillid")).collect(Collectors.toList());
        DynamicObject[] agentPayBillDts = BusinessDataServiceHelper.load("cas_agentpaybill", "id,billstatus,changestatus",new QFilter[] { new QFilter("id", "in", ageBillIdList) });
        // Keyed by source id so validateChangeStatus can look a bill up directly; only id,
        // billstatus and changestatus are loaded.
        Map<Long,DynamicObject> ageBillsMap = Arrays.stream(agentPayBillDts).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));

        List<Long> payMentBillIdList =  Arrays.stream(dataEntities)
                .filter(o -> "cas_paybill".equals(o.getDataEntity().getString("sourcetype")))
                .map(o -> o.getDataEntity().getLong("sourcebillid")).collect(Collectors.toList());
        DynamicObject[] payMentBillDts = BusinessDataServiceHelper.load("cas_paybill",  "id,billstatus,changestatus",new QFilter[] { new QFilter("id", "in", payMentBillIdList) });
        Map<Long,DynamicObject> payMentbillsMap = Arrays.stream(payMentBillDts).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject chgBill = dataEntity.getDataEntity();
            String sourcetype = chgBill.getString("sourcetype");
            Long sourcebillid = chgBill.getLong("sourcebillid");
            String errorMessage;
            // The error message is assigned inside the condition. For example, a change bill whose
            // source pay bill is not in CHANGING state gets only that message, even if it is also
            // unaudited, because the else-if chain stops at the first hit.
            if (("cas_paybill".equals(sourcetype) || "cas_agentpaybill".equals(sourcetype)) && StringUtils.isNotEmpty((errorMessage = validateChangeStatus(sourcetype, dataEntity, sourcebillid, ageBillsMap, payMentbillsMap)))) {
                this.addErrorMessage(dataEntity, errorMessage);
            } else if (!BillStatusEnum.AUDIT.getValue().equals(chgBill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更单【%s】:只有已审核的单据才能确认。", "PayChgReviewExecutor_0", "fi-cas-formplugin", new Object[0]), chgBill.getString("billno")));
            } else if (chgBill.getBoolean("iscashconfirm")) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更单【%s】:已确认，无需重复确认。", "PayChgReviewExecutor_1", "fi-cas-formplugin", new Object[0]), chgBill.getString("billno")));
            } else {
                // Loaded again by id and entity name rather than taken from the maps, because
                // billno and org are needed and the source type may be one the maps do not cover.
                DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(chgBill.getLong("sourcebillid"), sourcetype);
                String billStatus = sourceBill.getString("billstatus");
                String sourceName;
                // The audit-status rule applies only to source types other than agent pay bill and
                // pay bill; an agent pay bill source reaching this point gets no further check.
                if (!SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(sourcetype) && !SourceBillTypeEnum.PAYBILL.getValue().equals(sourcetype) && !BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    sourceName = SourceBillTypeEnum.getName(sourcetype);
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更单“%1$s”：关联的%2$s“%3$s”只有已审核才能进行支付信息变更。", "PayChgReviewExecutor_2", "fi-cas-formplugin", new Object[0]), chgBill.getString("billno"), sourceName, sourceBill.getString("billno")));
                } else if (SourceBillTypeEnum.PAYBILL.getValue().equals(sourcetype)) {
                    sourceName = SourceBillTypeEnum.getName(sourcetype);
                    Long orgId = sourceBill.getDynamicObject("org").getLong("id");
                    // cs195 is read for the source pay bill's org and yields the set of source
                    // statuses from which a change may start; the pay bill's current status must
                    // be one of them.
                    Set<String> cs195 = SystemParameterHelper.getParameterComboxs(orgId, "cs195");
                    if (!cs195.contains(billStatus)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更单【%1$s】：关联的%2$s【%3$s】只有在系统参数允许发起变更的单据状态才能进行支付信息变更。", "PayChgReviewExecutor_3", "fi-cas-formplugin", new Object[0]), chgBill.getString("billno"), sourceName, sourceBill.getString("billno")));
                    }
                }
            }
        }

    }

    /**
     * Returns the message when the preloaded source bill's change status is not CHANGING, and null
     * otherwise.
     */
    private String validateChangeStatus(String sourcetype, ExtendedDataEntity dataEntity, Long sourceid, Map<Long,DynamicObject> ageBillsMap, Map<Long,DynamicObject> payMentbillsMap) {
        String errorMessage = null;
        DynamicObject payBill ;
        if ("cas_agentpaybill".equals(sourcetype)) {
            payBill = ageBillsMap.get(sourceid);
        }else{
            payBill = payMentbillsMap.get(sourceid);
        }
        // A source id missing from the map yields null, so the caller moves on to its audit and
        // confirmation checks.
        if (payBill == null) {
            return null;
        }
        String changestatus = payBill.getString("changestatus");
        if (!ChangeStatusEnum.CHANGING.getValue().equals(changestatus)) {
            errorMessage = ResManager.loadKDString("源单为付款单或代发单，变更状态必须为变更中才可以进行确认。", "PayInfoChgConfirmValidator_0", "fi-cas-opplugin", new Object[0]);
        }

        return errorMessage;
    }
}
