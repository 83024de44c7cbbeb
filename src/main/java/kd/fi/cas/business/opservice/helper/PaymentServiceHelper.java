/*
 * Generates draft receipt bills for internal organizations that a payment bill pays, skipping
 * entrust targets and bills that already produced one. Each receipt is pushed from the payment
 * bill, then overwritten with the payee org as owner, the paying org as counterpart and a single
 * entry carrying the paid amount. All receipts are saved in one batch, and their link records are
 * stored afterwards.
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
 * 付款单业务服务
 */
public class PaymentServiceHelper {

    /**
     * 委托付款生成的目标付款单：来源为付款单且有申请组织（委托方）
     */
    public static boolean isEntrustTargetPayBill(DynamicObject payBill) {
        // Both conditions must hold: the bill was pushed from a payment bill and has an applying
        // org.
        return payBill.getDynamicObject("applyorg") != null && "cas_paybill".equals(payBill.getString("sourcebilltype"));
    }

    /**
     * 付款给内部组织的付款单，付款后为收款组织生成暂存的收款单
     */
    public static void genReceivingBill(DynamicObject[] payBills) {
        List<DynamicObject> recBills = new ArrayList<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            DynamicObject org = payBill.getDynamicObject("org");
            long payeeId = payBill.getLong("payee");
            // Skipped when the payee is not a company, is unset, is the paying org itself, or the
            // bill is an entrust target.
            if (org == null || !AsstActTypeEnum.COMPANY.getValue().equals(payBill.getString("payeetype"))
                    || payeeId == 0L || payeeId == org.getLong("id") || isEntrustTargetPayBill(payBill)) {
                continue;
            }
            // Checking for an existing receipt sourced from this payment keeps repeated calls from
            // generating duplicates.
            QFilter generated = new QFilter("sourcebilltype", "=", "cas_paybill").and("sourcebillid", "=", payBill.getLong("id"));
            if (QueryServiceHelper.exists("cas_recbill", generated.toArray())) {
                continue;
            }
            // Only the first pushed bill is used, and its header fields are then overwritten.
            DynamicObject recBill = CasBotpHelper.push(payBill, "cas_recbill")[0];
            // The payee org becomes the owner of the receipt.
            recBill.set("org", BusinessDataServiceHelper.loadSingleFromCache(payeeId, "bos_org"));
            recBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            recBill.set("payertype", AsstActTypeEnum.COMPANY.getValue());
            recBill.set("payerformid", AsstActTypeEnum.COMPANY.getValue());
            recBill.set("payer", org.getLong("id"));
            recBill.set("payername", org.getString("name"));
            recBill.set("bizdate", payBill.getDate("paydate"));
            recBill.set("actrecamt", payBill.getBigDecimal("actpayamt"));
            recBill.set("localamt", payBill.getBigDecimal("localamt"));
            recBill.set("sourcebilltype", "cas_paybill");
            recBill.set("sourcebillid", payBill.getLong("id"));
            recBill.set("sourcebillnumber", payBill.getString("billno"));
            DynamicObjectCollection entries = recBill.getDynamicObjectCollection("entry");
            // The entries from the push are cleared and replaced by one entry, so the receipt's
            // total equals the paid amount.
            entries.clear();
            DynamicObject entry = entries.addNew();
            entry.set("e_receivableamt", payBill.getBigDecimal("actpayamt"));
            entry.set("e_actamt", payBill.getBigDecimal("actpayamt"));
            entry.set("e_localamt", payBill.getBigDecimal("localamt"));
            recBills.add(recBill);
        }
        if (!recBills.isEmpty()) {
            DynamicObject[] targets = recBills.toArray(new DynamicObject[0]);
            // Link records are stored after the save, for the same array of saved bills.
            SaveServiceHelper.save(targets);
            CasBotpHelper.saveRelation(targets);
        }
    }
}
