/*
 * Handles refunds and returned tickets of receipt bills against the payment and agent payment
 * processing bills linked to them. getRefundEntryAndAmt spreads a refund over a payment bill's
 * entries. copyReles and replaceEntrustBills redirect refund rows and write-backs from an
 * entrusted payment bill to its source bill, and updateEntrustAmt adjusts that source's entrusted
 * amount. setSomeRefundAmtFields recomputes the remaining and refunded totals. The other methods
 * query refund state and linked bills for these steps.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 收款单退款、退票：关联的付款处理单、代发处理单的退款金额处理
 */
public class RefundHelper {

    /**
     * 本次退款金额不为 0 的关联单据行
     */
    public static DynamicObjectCollection filterNotZeroRelaList(DynamicObjectCollection releList) {
        // Zero refund rows are dropped; the result is a new collection of the same row type with a
        // null parent, so the input stays unchanged.
        List<DynamicObject> notZero = releList.stream()
                .filter(r -> r.getBigDecimal("currentrefundamt").compareTo(BigDecimal.ZERO) != 0)
                .collect(Collectors.toList());
        return new DynamicObjectCollection(releList.getDynamicObjectType(), null, notZero);
    }

    /**
     * 付款单本次退款的分录及 分录id -> 本次退款金额。
     * 关联到分录的行按分录退；只关联到单据的金额按分录剩余可退金额依次分摊，异币种付款按分录剩余可退金额全额退
     */
    public static Pair<List<DynamicObject>, Map<Long, BigDecimal>> getRefundEntryAndAmt(DynamicObject payBill,
                                                                                    List<DynamicObject> reles,
                                                                                    boolean releWithInfo) {
        long billId = payBill.getLong("id");
        Map<Long, BigDecimal> entryAmt = new LinkedHashMap<>();
        BigDecimal billAmt = BigDecimal.ZERO;
        // Rows for other bills are ignored. With releWithInfo and an entry id, a row's amount goes
        // straight to that entry; otherwise it joins a bill-level amount that is shared out below.
        for (DynamicObject rele : reles) {
            if (rele.getLong("id") != billId) {
                continue;
            }
            long entryId = rele.getLong("entryid");
            if (releWithInfo && entryId != 0L) {
                entryAmt.merge(entryId, rele.getBigDecimal("currentrefundamt"), BigDecimal::add);
            } else {
                billAmt = billAmt.add(rele.getBigDecimal("currentrefundamt"));
            }
        }
        DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
        boolean isDiffCur = payBill.getBoolean("isdiffcur");
        // Example: a bill-level 150 over entries with 100 and 80 remaining gives 100 and then 50;
        // a bill-level -30 over entries with -20 and -20 remaining gives -20 and then -10.
        for (DynamicObject entry : entryList) {
            // Stops once the bill-level amount is used up; when there is nothing to share, no
            // entry is added here.
            if (billAmt.signum() == 0) {
                break;
            }
            BigDecimal remain = entry.getBigDecimal("e_payableamt").subtract(entry.getBigDecimal("e_refundamt"));
            BigDecimal amt;
            // Cross-currency bills refund each entry's whole remaining amount and never reduce the
            // bill-level amount, so every entry is reached while that amount is non-zero.
            if (isDiffCur) {
                amt = remain;
            } else if (billAmt.signum() > 0 && remain.signum() > 0) {
                amt = billAmt.min(remain);
            } else if (billAmt.signum() < 0 && remain.signum() < 0) {
                amt = billAmt.max(remain);
            } else {
                // An entry whose remaining amount is zero or has the other sign takes no share.
                continue;
            }
            if (amt.signum() != 0) {
                // merge adds to any amount the entry already received from entry-level rows.
                entryAmt.merge(entry.getLong("id"), amt, BigDecimal::add);
            }
            if (!isDiffCur) {
                billAmt = billAmt.subtract(amt);
            }
        }
        // Entries keep the bill's entry order; only those with an amount in the map are returned.
        List<DynamicObject> refundEntryList = entryList.stream()
                .filter(e -> entryAmt.containsKey(e.getLong("id"))).collect(Collectors.toList());
        return Pair.of(refundEntryList, entryAmt);
    }

    /**
     * 委托付款：按目标单退款的关联行生成委托源单的关联行（分录按行号对应）
     */
    public static List<DynamicObject> copyReles(long sourceBillId, List<DynamicObject> refundEntryList,
                                                List<DynamicObject> reles, boolean releWithInfo, String entityType) {
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillId, entityType);
        // Target and source entries are matched by sequence number, so both bills must list their
        // entries in the same order.
        Map<Integer, Long> sourceEntryBySeq = new HashMap<>();
        for (DynamicObject entry : sourceBill.getDynamicObjectCollection("entry")) {
            sourceEntryBySeq.put(entry.getInt("seq"), entry.getLong("id"));
        }
        Map<Long, Long> sourceEntryByTarget = new HashMap<>();
        for (DynamicObject entry : refundEntryList) {
            Long sourceEntryId = sourceEntryBySeq.get(entry.getInt("seq"));
            if (sourceEntryId != null) {
                sourceEntryByTarget.put(entry.getLong("id"), sourceEntryId);
            }
        }
        List<DynamicObject> copies = new ArrayList<>(reles.size());
        for (DynamicObject rele : reles) {
            long entryId = rele.getLong("entryid");
            // 代发处理单的关联行总是对应到分录
            boolean byEntry = entryId != 0L && (releWithInfo || "cas_agentpaybill".equals(entityType));
            // Entry-level rows whose entry has no matching source entry are dropped; bill-level
            // rows are always copied.
            if (byEntry && !sourceEntryByTarget.containsKey(entryId)) {
                continue;
            }
            DynamicObject copy = new DynamicObject(rele.getDynamicObjectType());
            // Every property is copied first, and then the bill id, entry id and amount are
            // pointed at the source bill.
            for (IDataEntityProperty property : rele.getDynamicObjectType().getProperties()) {
                copy.set(property.getName(), rele.get(property.getName()));
            }
            copy.set("id", sourceBillId);
            // Bill-level rows get entry id 0, the same marker getRefundEntryAndAmt treats as not
            // linked to an entry.
            copy.set("entryid", byEntry ? sourceEntryByTarget.get(entryId) : 0L);
            copy.set("currentrefundamt", rele.getBigDecimal("currentrefundamt"));
            copies.add(copy);
        }
        return copies;
    }

    /**
     * 委托付款源单的委托金额：退款时减少，取消退款时加回
     */
    public static void updateEntrustAmt(DynamicObject bill, BigDecimal amount, boolean isCancel) {
        // The entrusted amount is reloaded from the database instead of being taken from bill, and
        // after saving the new value is copied back to bill so the caller sees it. Example: 1000
        // less a refund of 200 saves 800; cancelling from 1000 saves 1200.
        DynamicObject current = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName(), "id,entrustamt");
        BigDecimal entrustAmt = current.getBigDecimal("entrustamt");
        current.set("entrustamt", isCancel ? entrustAmt.add(amount) : entrustAmt.subtract(amount));
        SaveServiceHelper.save(new DynamicObject[]{current});
        bill.set("entrustamt", current.get("entrustamt"));
    }

    /**
     * 回写用单据：委托付款的目标单换成其委托源单
     */
    public static List<DynamicObject> replaceEntrustBills(DynamicObject[] bills, Map<Long, DynamicObject> entrustSourceBills) {
        List<DynamicObject> result = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject sourceBill = entrustSourceBills.get(bill.getLong("id"));
            // Keyed by bill id; bills without an entrusted source stay as they are, and input
            // order is kept.
            result.add(sourceBill == null ? bill : sourceBill);
        }
        return result;
    }

    /**
     * 收款单已退款关联的单据（付款处理单或代发处理单的退款关联分录 refundrevlist）
     */
    public static DynamicObject[] queryHadRefundBills(Long revId, String entityType) {
        // A query on an entry field returns one row per matching entry, so ids are de-duplicated
        // before loading.
        Object[] ids = QueryServiceHelper.query(entityType, "id", new QFilter("refundrevlist.revid", "=", revId).toArray())
                .stream().map(r -> r.getLong("id")).distinct().toArray();
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityType));
    }

    /**
     * 设置分录剩余可退金额及表头累计退款、剩余可退金额（含本位币）
     */
    public static void setSomeRefundAmtFields(DynamicObject[] bills, String entityType) {
        boolean isAgent = "cas_agentpaybill".equals(entityType);
        for (DynamicObject bill : bills) {
            BigDecimal payAmt = BigDecimal.ZERO;
            BigDecimal refundedAmt = BigDecimal.ZERO;
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                // Agent bills keep the amount in e_encryptamount and read it through
                // AgentPayBillHelper.decodeAmount; payment bills use e_payableamt.
                BigDecimal amt = isAgent ? AgentPayBillHelper.decodeAmount(entry.getString("e_encryptamount"))
                        : entry.getBigDecimal("e_payableamt");
                BigDecimal eRefundAmt = entry.getBigDecimal("e_refundamt");
                entry.set("e_remainrefundamt", amt.subtract(eRefundAmt));
                // Agent entries count toward the payable total only when successful, while
                // refunded amounts count for every entry. Example: agent entries of 100
                // (successful, 20 refunded) and 50 (failed) give 20 refunded and 80 remaining.
                if (!isAgent || entry.getBoolean("e_issuccess")) {
                    payAmt = payAmt.add(amt);
                }
                refundedAmt = refundedAmt.add(eRefundAmt);
            }
            BigDecimal remainAmt = payAmt.subtract(refundedAmt);
            bill.set("totalrefundedamt", refundedAmt);
            bill.set("totalremainrefundamt", remainAmt);
            // Base-currency totals use the bill's rate and quotation through toLocal.
            bill.set("localrefundedamt", toLocal(bill, refundedAmt));
            bill.set("localremainrefundamt", toLocal(bill, remainAmt));
        }
    }

    /**
     * 收款单是否已收款
     */
    public static boolean isPaid(Long recBillId) {
        DynamicObject recBill = QueryServiceHelper.queryOne("cas_recbill", "id,billstatus", new QFilter("id", "=", recBillId).toArray());
        // False when the receipt bill does not exist.
        return recBill != null && BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"));
    }

    /**
     * 收款单是否已退款
     */
    public static boolean isRefund(Long recBillId) {
        DynamicObject recBill = QueryServiceHelper.queryOne("cas_recbill", "id,isrefund", new QFilter("id", "=", recBillId).toArray());
        return recBill != null && recBill.getBoolean("isrefund");
    }

    /**
     * 结算中心收款单对应付款交易处理单的查询条件：加上币别一致
     */
    public static List<QFilter> buildIfmQFilter(DynamicObject recBill, List<QFilter> filters) {
        // The given list is changed in place and returned.
        filters.add(new QFilter("currency", "=", recBill.getLong("currency.id")));
        return filters;
    }

    /**
     * 源单为付款申请单的付款单：付款单id -> 付款申请单，付款单分录id -> 付款申请单付款明细（cas_payinfo）分录
     */
    public static Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> getPayBillRelaPayApplyData(DynamicObject[] payBills) {
        Map<Long, DynamicObject> applyByPayBill = new HashMap<>(payBills.length);
        Map<Long, DynamicObject> applyEntryByPayEntry = new HashMap<>();
        // Empty input returns two empty maps without loading anything.
        if (payBills.length == 0) {
            return Pair.of(applyByPayBill, applyEntryByPayEntry);
        }
        // Each bill's source bill id is loaded as a payment application; bills whose id loads
        // nothing are skipped below.
        Object[] applyIds = Arrays.stream(payBills).map(b -> b.getLong("sourcebillid")).distinct().toArray();
        Map<Long, DynamicObject> applies = Arrays.stream(BusinessDataServiceHelper.load(applyIds, EntityMetadataCache.getDataEntityType("cas_payapplybill")))
                .collect(Collectors.toMap(a -> a.getLong("id"), a -> a));
        for (DynamicObject payBill : payBills) {
            DynamicObject apply = applies.get(payBill.getLong("sourcebillid"));
            if (apply == null) {
                continue;
            }
            applyByPayBill.put(payBill.getLong("id"), apply);
            Map<Long, DynamicObject> payInfoById = apply.getDynamicObjectCollection("cas_payinfo").stream()
                    .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
                // Payment entries are matched to the application's payment-detail rows by their
                // source entry id; unmatched entries are left out.
                DynamicObject payInfo = payInfoById.get(entry.getLong("e_sourcebillentryid"));
                if (payInfo != null) {
                    applyEntryByPayEntry.put(entry.getLong("id"), payInfo);
                }
            }
        }
        return Pair.of(applyByPayBill, applyEntryByPayEntry);
    }

    private static BigDecimal toLocal(DynamicObject bill, BigDecimal amount) {
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        // Quotation 1 divides, keeping 10 decimals rounded down, and anything else multiplies
        // without rounding; example: 100 at rate 8 gives 12.5000000000 for quotation 1 and 800
        // otherwise.
        return "1".equals(bill.getString("payquotation"))
                ? amount.divide(exchangeRate, 10, RoundingMode.DOWN) : amount.multiply(exchangeRate);
    }
}
