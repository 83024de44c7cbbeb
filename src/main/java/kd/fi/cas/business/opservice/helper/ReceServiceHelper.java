/*
 * Handles follow-ups for receipt bills. It creates draft payment bills for internal organizations
 * that paid, and decides whether a receipt must validate or write back its core bills. Payment
 * bills are built from scratch rather than pushed, saved in one batch, then linked.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * 收款单业务服务
 */
public class ReceServiceHelper {

    /**
     * 收到内部组织的款项后，为付款组织生成暂存的付款单（付款单生成的收款单除外）
     */
    public static void genPayBillBatch(DynamicObject[] recBills) {
        List<DynamicObject> payBills = new ArrayList<>(recBills.length);
        for (DynamicObject recBill : recBills) {
            DynamicObject org = recBill.getDynamicObject("org");
            long payerId = recBill.getLong("payer");
            if (org == null || !AsstActTypeEnum.COMPANY.getValue().equals(recBill.getString("payertype"))
                    || payerId == 0L || payerId == org.getLong("id") || "cas_paybill".equals(recBill.getString("sourcebilltype"))) {
                continue;
            }
            // An existing payment bill sourced from this receipt means one was already generated.
            // Skipping keeps reruns from creating duplicates.
            QFilter generated = new QFilter("sourcebilltype", "=", "cas_recbill").and("sourcebillid", "=", recBill.getLong("id"));
            if (QueryServiceHelper.exists("cas_paybill", generated.toArray())) {
                continue;
            }
            // Built empty rather than pushed, so every needed field is set explicitly below.
            DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
            // The payer org owns the new payment, and this receipt's org becomes its payee.
            payBill.set("org", BusinessDataServiceHelper.loadSingleFromCache(payerId, "bos_org"));
            payBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            payBill.set("currency", recBill.get("currency"));
            payBill.set("payeetype", AsstActTypeEnum.COMPANY.getValue());
            payBill.set("payee", org.getLong("id"));
            payBill.set("payeename", org.getString("name"));
            payBill.set("bizdate", recBill.getDate("bizdate"));
            payBill.set("actpayamt", recBill.getBigDecimal("actrecamt"));
            payBill.set("localamt", recBill.getBigDecimal("localamt"));
            payBill.set("sourcebilltype", "cas_recbill");
            payBill.set("sourcebillid", recBill.getLong("id"));
            payBill.set("sourcebillnumber", recBill.getString("billno"));
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            // A single entry carries the full received amount, so the header and entry amounts
            // agree.
            DynamicObject entry = entries.addNew();
            entry.set("e_payableamt", recBill.getBigDecimal("actrecamt"));
            entry.set("e_actamt", recBill.getBigDecimal("actrecamt"));
            entry.set("e_localamt", recBill.getBigDecimal("localamt"));
            payBills.add(payBill);
        }
        if (!payBills.isEmpty()) {
            DynamicObject[] targets = payBills.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(targets);
            CasBotpHelper.saveRelation(targets);
        }
    }

    /** 提交时是否要校验核心单据（销售订单、合同等）的可收款金额 */
    public static boolean isNeedValidate(DynamicObject recBill) {
        // Uses the same rule as write-back, so a change to isNeedWriteBack changes this check too.
        return isNeedWriteBack(recBill);
    }

    /** 是否要回写核心单据：分录关联了核心单据，且不是认领单生成（认领单自己回写） */
    public static boolean isNeedWriteBack(DynamicObject recBill) {
        // Receipts sourced from claim bills are excluded.
        if ("cas_claimcenterbill".equals(recBill.getString("sourcebilltype"))) {
            return false;
        }
        // True if any entry has a nonblank core bill type and a nonzero core bill id. An empty
        // entry collection gives false.
        return recBill.getDynamicObjectCollection("entry").stream()
                .anyMatch(e -> e.getString("e_corebilltype") != null && !e.getString("e_corebilltype").isEmpty() && e.getLong("e_corebillid") != 0L);
    }
}
