/*
 * Receipt counterpart of the payment write-back. It collects receipt entries linked to sales (sm_)
 * or contract (conm_) core bills, groups them by type prefix and sends each group to that app's
 * receipt write-back service. Receiving passes the entry actual amounts as they are, and
 * cancelling passes them negated.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 收款单对销售订单、销售合同（核心单据）的已收款金额回写
 */
public class RecSaleServiceHelper {

    /**
     * 收款（isRec）或取消收款时，按分录核心单据回写已收款金额到供应链应用
     */
    public static void convertSaleAndContract(DynamicObject[] recBills, boolean isRec) {
        // Insertion order ties the dispatch order to the first appearance of each app.
        Map<String, List<Map<String, Object>>> appRows = new LinkedHashMap<>(4);
        for (DynamicObject recBill : recBills) {
            for (DynamicObject entry : recBill.getDynamicObjectCollection("entry")) {
                String coreBillType = entry.getString("e_corebilltype");
                // Entries without a core bill type, with another prefix or with a zero core bill
                // id are not written back.
                if (coreBillType == null || !(coreBillType.startsWith("sm_") || coreBillType.startsWith("conm_"))
                        || entry.getLong("e_corebillid") == 0L) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>(8);
                row.put("recbillid", recBill.getLong("id"));
                row.put("recentryid", entry.getLong("id"));
                row.put("corebilltype", coreBillType);
                row.put("corebillid", entry.getLong("e_corebillid"));
                row.put("corebillentryid", entry.getLong("e_corebillentryid"));
                row.put("amount", isRec ? entry.getBigDecimal("e_actamt") : entry.getBigDecimal("e_actamt").negate());
                // The key is the prefix before the first underscore, so sm_ rows go to sm and
                // conm_ rows go to conm.
                appRows.computeIfAbsent(coreBillType.substring(0, coreBillType.indexOf('_')), k -> new ArrayList<>()).add(row);
            }
        }
        for (Map.Entry<String, List<Map<String, Object>>> app : appRows.entrySet()) {
            // One call per app, carrying all of that app's rows.
            DispatchServiceHelper.invokeBizService("scm", app.getKey(), "RecSaleWriteBackService", isRec ? "receive" : "cancelReceive", app.getValue());
        }
    }
}
