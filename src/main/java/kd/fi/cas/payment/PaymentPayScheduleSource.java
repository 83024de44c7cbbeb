/*
 * Shared singleton that decides whether a payment bill enters scheduling by matching its
 * sourcebilltype against a fixed set of three source entity names; a null or any other type yields
 * false.
 */
package kd.fi.cas.payment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款排程的来源：来源单据是付款申请类单据的付款单才进入排程
 */
public class PaymentPayScheduleSource {
    private static final PaymentPayScheduleSource INSTANCE = new PaymentPayScheduleSource();
    private final Set<String> sources = new HashSet<>(Arrays.asList("ap_payapply", "cas_payapplybill", "ap_finapbill"));

    public static PaymentPayScheduleSource getInstance() {
        return INSTANCE;
    }

    public boolean isAddScheduleSource(DynamicObject payBill) {
        return sources.contains(payBill.getString("sourcebilltype"));
    }
}
