/*
 * Splits a receipt bill by organization. Each entry that names a different divide org, and is not
 * yet divided, becomes a new SAVE-status cas_recbill for that org. divide marks those entries
 * DIVIDED under one shared batch id. It then saves the new bills, records their source relations
 * and saves the receipt. Two entry points call divide: after receipt when isorgsdivide is set, and
 * on save when the bill is in PAY status. Cancelling deletes generated bills that are still in
 * SAVE status and resets only those entries in memory. Entries whose generated bill has moved
 * beyond SAVE stay divided.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * 收款单组织清分：分录指定了清分组织（e_divideorg）的，为该组织生成暂存收款单；取消清分时删除生成的收款单
 */
public class RecBillSupDivideHelper {
    /**
     * These are the values stored in each entry's e_dividestatus.
     */
    private static final String DIVIDED = "1";
    private static final String NOT_DIVIDED = "0";

    /** 收款确认后分单 */
    public static void recBillRecOpDoDivideOp(DynamicObject recBill) {
        if (recBill.getBoolean("isorgsdivide")) {
            divide(recBill);
        }
    }

    /** 已收款单据保存时执行组织清分 */
    public static void recBillSaveOrgsDivideOp(DynamicObject recBill) {
        if (BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))) {
            divide(recBill);
        }
    }

    /** 取消所选分录的组织清分：删除由其生成的暂存收款单 */
    public static void recBillSaveOpDoCancelDivideOp(DynamicObject recBill, List<Long> entryIds) {
        // Matches bills generated from this receipt for the selected source entries only.
        QFilter filter = new QFilter("sourcebilltype", "=", "cas_recbill").and("sourcebillid", "=", recBill.getLong("id"))
                .and("entry.e_sourcebillentryid", "in", entryIds);
        // 生成的收款单已提交的分录保持已清分
        Set<Long> keptEntryIds = new HashSet<>();
        // Each returned row is one generated entry; a bill in any status other than SAVE protects
        // its source entry from being reset.
        for (DynamicObject row : QueryServiceHelper.query("cas_recbill", "billstatus,entry.e_sourcebillentryid", filter.toArray())) {
            if (!BillStatusEnum.SAVE.getValue().equals(row.getString("billstatus"))) {
                keptEntryIds.add(row.getLong("entry.e_sourcebillentryid"));
            }
        }
        // Only generated bills still in SAVE status are deleted.
        DeleteServiceHelper.delete("cas_recbill", filter.and("billstatus", "=", BillStatusEnum.SAVE.getValue()).toArray());
        // The receipt's entries change only in memory; this method never saves recBill, so the
        // caller must do it. Example: entries 1 and 2 selected, with entry 2's bill submitted,
        // reset only entry 1.
        for (DynamicObject entry : recBill.getDynamicObjectCollection("entry")) {
            if (entryIds.contains(entry.getLong("id")) && !keptEntryIds.contains(entry.getLong("id"))) {
                entry.set("e_dividestatus", NOT_DIVIDED);
                entry.set("e_orgsdividebatch", null);
            }
        }
    }

    private static void divide(DynamicObject recBill) {
        DynamicObject org = recBill.getDynamicObject("org");
        List<DynamicObject> targets = new ArrayList<>(4);
        // One id is generated per call and shared by every entry divided in that call.
        String batch = String.valueOf(DBServiceHelper.genGlobalLongId());
        for (DynamicObject entry : recBill.getDynamicObjectCollection("entry")) {
            DynamicObject divideOrg = entry.getDynamicObject("e_divideorg");
            // Skips entries with no divide org, entries already divided and entries whose divide
            // org is the bill's own org. Because of this, running divide again creates no
            // duplicate bills.
            if (divideOrg == null || DIVIDED.equals(entry.getString("e_dividestatus"))
                    || (org != null && org.getLong("id") == divideOrg.getLong("id"))) {
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
            target.set("org", divideOrg);
            target.set("billstatus", BillStatusEnum.SAVE.getValue());
            target.set("currency", recBill.get("currency"));
            target.set("receivingtype", recBill.get("receivingtype"));
            target.set("payertype", recBill.get("payertype"));
            target.set("payer", recBill.get("payer"));
            target.set("payername", recBill.get("payername"));
            target.set("bizdate", recBill.get("bizdate"));
            // The entry's e_actamt becomes both the receivable and the received amount. Example:
            // e_actamt 300 gives a bill with actrecamt 300 and one entry of 300.
            target.set("actrecamt", entry.getBigDecimal("e_actamt"));
            target.set("localamt", entry.getBigDecimal("e_localamt"));
            target.set("sourcebilltype", "cas_recbill");
            target.set("sourcebillid", recBill.getLong("id"));
            target.set("sourcebillnumber", recBill.getString("billno"));
            DynamicObject targetEntry = target.getDynamicObjectCollection("entry").addNew();
            targetEntry.set("e_receivableamt", entry.getBigDecimal("e_actamt"));
            targetEntry.set("e_actamt", entry.getBigDecimal("e_actamt"));
            targetEntry.set("e_localamt", entry.getBigDecimal("e_localamt"));
            targetEntry.set("e_sourcebillentryid", entry.getLong("id"));
            targets.add(target);
            entry.set("e_dividestatus", DIVIDED);
            entry.set("e_orgsdividebatch", batch);
        }
        // The receipt is saved only when at least one bill was generated, after those bills and
        // their relations are saved. Otherwise, status changes stay in memory.
        if (!targets.isEmpty()) {
            DynamicObject[] bills = targets.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(bills);
            CasBotpHelper.saveRelation(bills);
            SaveServiceHelper.save(new DynamicObject[]{recBill});
        }
    }
}
