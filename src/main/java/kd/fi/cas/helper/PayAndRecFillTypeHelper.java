/*
 * Fills empty entry-level payment or receiving types from the header type, with one routine shared
 * by payment and receipt bills that differ only in field names.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收付款单分录类型填充：非多类型的单据，分录类型为空时取表头类型
 */
public class PayAndRecFillTypeHelper {

    public static void fillpayMentBillEntryType(DynamicObject payBill) {
        fillEntryType(payBill, "multipaymenttype", "paymenttype", "e_paymenttype");
    }

    public static void fillReceBillEntryType(DynamicObject recBill) {
        fillEntryType(recBill, "multireceivingtype", "receivingtype", "e_receivingtype");
    }

    private static void fillEntryType(DynamicObject bill, String multiField, String typeField, String entryTypeField) {
        DynamicObject type = bill.getDynamicObject(typeField);
        // A bill flagged for multiple types keeps its entries as they are, and with no header type
        // there is nothing to copy.
        if (bill.getBoolean(multiField) || type == null) {
            return;
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            // Entries that already have a type are left unchanged.
            if (entry.getDynamicObject(entryTypeField) == null) {
                entry.set(entryTypeField, type);
            }
        }
    }
}
