/*
 * Groups payment-bill entries linked to purchase or contract core bills by the prefix of the core
 * bill type. Each group goes to that app's write-back service in one call. Paying sends the entry
 * actual amounts as they are, and cancelling sends the same amounts negated.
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
 * 付款单与供应链的转换：付款（isPay）或取消付款时，按分录核心单据（采购订单、采购合同）回写已付款金额
 */
public class PaymentSaleServiceHelper {

    public static void convertPur(DynamicObject[] payBills, boolean isPay) {
        // LinkedHashMap keeps the apps in the order their first row appears, so the calls go out
        // in a stable order.
        Map<String, List<Map<String, Object>>> appRows = new LinkedHashMap<>(4);
        for (DynamicObject payBill : payBills) {
            for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
                String coreBillType = entry.getString("e_corebilltype");
                // Only pm_ and conm_ core bill types with a nonzero core bill id are written back.
                // Other entries are skipped.
                if (coreBillType == null || !(coreBillType.startsWith("pm_") || coreBillType.startsWith("conm_"))
                        || entry.getLong("e_corebillid") == 0L) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>(8);
                row.put("paybillid", payBill.getLong("id"));
                row.put("payentryid", entry.getLong("id"));
                row.put("corebilltype", coreBillType);
                row.put("corebillid", entry.getLong("e_corebillid"));
                row.put("corebillentryid", entry.getLong("e_corebillentryid"));
                // Cancelling negates the amount, so 120.00 becomes -120.00.
                row.put("amount", isPay ? entry.getBigDecimal("e_actamt") : entry.getBigDecimal("e_actamt").negate());
                // The key is the text before the first underscore, so every pm_ type goes under pm
                // and every conm_ type under conm.
                appRows.computeIfAbsent(coreBillType.substring(0, coreBillType.indexOf('_')), k -> new ArrayList<>()).add(row);
            }
        }
        for (Map.Entry<String, List<Map<String, Object>>> app : appRows.entrySet()) {
            DispatchServiceHelper.invokeBizService("scm", app.getKey(), "PayPurWriteBackService", isPay ? "pay" : "cancelPay", app.getValue());
        }
    }
}
