/*
 * Decides whether a business bill is booked to the journal at once, based on its settlement type.
 * It also recomputes journal header debit and credit amounts from entry amounts before saving.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 日记账帮助类
 */
public class CasBankJournalHelper {
    // 日记账方向：借方（收入）
    private static final String DEBIT = "1";

    /** 业务单据收付款后是否按结算方式立即登账：票据类结算方式（汇票、本票）在业务办结当天才登账 */
    public static boolean bookByBizBillSettleType(DynamicObject bizBill) {
        return bookByBizBillSettleType(bizBill, false);
    }

    public static boolean bookByBizBillSettleType(DynamicObject bizBill, boolean isSpot) {
        DynamicObject settleType = bizBill.getDynamicObject("settletype");
        boolean isDraft = BaseDataHelper.isSettleTypeDraft(settleType) || BaseDataHelper.isSettleTypeProm(settleType);
        // Drafts and promissory notes are booked only when isSpot is true; any other or null
        // settlement type is booked at once. For example, a cheque returns true, while a business
        // draft with isSpot false returns false.
        return !isDraft || isSpot;
    }

    /** 按分录金额回写日记账表头的借贷方金额并保存 */
    public static void updateBillValue(DynamicObject[] journals) {
        for (DynamicObject journal : journals) {
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject entry : journal.getDynamicObjectCollection("entry")) {
                amount = amount.add(entry.getBigDecimal("e_amount"));
            }
            // Direction "1" puts the entry total on the debit side and zeroes credit; any other
            // direction does the reverse. Entries of 100 and 50 with direction "1" give debit 150
            // and credit 0.
            boolean isDebit = DEBIT.equals(journal.getString("direction"));
            journal.set("debitamount", isDebit ? amount : BigDecimal.ZERO);
            journal.set("creditamount", isDebit ? BigDecimal.ZERO : amount);
        }
        // All journals are saved together in one call after every header has been updated.
        SaveServiceHelper.save(journals);
    }
}
