/*
 * Works on the pay-info rows of a payment application bill. One method collects the distinct draft
 * bill ids that the rows reference. The other sets the header's partial-scheduling flag from the
 * rows' pay statuses. Neither loads nor saves data: both read the collection passed in, and the
 * second writes only to the bill passed in.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.enums.PayStatusEnum;

/**
 * 付款申请单公共方法
 */
public class PayApplyBillHelper {

    /**
     * 付款明细上选用的票据id；isClancel为false时不含已拒付、已取消的明细
     */
    public static List<Long> getDraftBillList(DynamicObjectCollection payInfos, boolean isClancel) {
        List<Long> draftIds = new ArrayList<>(8);
        for (DynamicObject payInfo : payInfos) {
            // A row is skipped only when isClancel is false and the row is invalid or has the
            // cancel pay status. With isClancel true, the drafts of every row are collected.
            if (!isClancel && (payInfo.getBoolean("entry_invalid")
                    || PayStatusEnum.CLANCEL.getValue().equals(payInfo.getString("entry_paystatus")))) {
                continue;
            }
            for (DynamicObject draft : payInfo.getDynamicObjectCollection("entry_draftbill")) {
                DynamicObject draftBill = draft.getDynamicObject("fbasedataid");
                // The contains check keeps the ids unique and in first-seen order; a row with an
                // empty draft reference adds nothing.
                if (draftBill != null && !draftIds.contains(draftBill.getLong("id"))) {
                    draftIds.add(draftBill.getLong("id"));
                }
            }
        }
        return draftIds;
    }

    /**
     * 按付款明细同步表头：未拒付的明细部分已排款、部分未排款时为部分排款
     */
    public static DynamicObject updateHeaderInfo(DynamicObjectCollection payInfos, DynamicObject payApplyBill) {
        boolean hasSche = false;
        boolean hasNotSche = false;
        for (DynamicObject payInfo : payInfos) {
            if (payInfo.getBoolean("entry_invalid")) {
                continue;
            }
            String payStatus = payInfo.getString("entry_paystatus");
            if (PayStatusEnum.PAYSCHEFUND.getValue().equals(payStatus)) {
                hasSche = true;
            } else if (PayStatusEnum.NOTPAYING.getValue().equals(payStatus)) {
                hasNotSche = true;
            }
        }
        // Example: one scheduled row and one not-paying row give true. Rows that are all
        // scheduled, rows with only other statuses, or an empty collection give false.
        payApplyBill.set("partpaysche", hasSche && hasNotSche);
        return payApplyBill;
    }
}
