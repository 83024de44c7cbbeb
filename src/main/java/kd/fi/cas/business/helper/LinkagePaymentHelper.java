/*
 * Checks one payment bill and its payer account.
 */
package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 联动支付：银企互联付款且付款账户开通了与结算中心的联动支付
 */
public class LinkagePaymentHelper {

    public static boolean isLinkagePayment(DynamicObject payBill) {
        DynamicObject acct = payBill.getDynamicObject("payeracctbank");
        // A missing payer account gives false, and the channel test comes first; for example, any
        // channel other than bei gives false.
        return "bei".equals(payBill.getString("paymentchannel")) && acct != null && acct.getBoolean("islinkagepay");
    }
}
