/*
 * Handles receipt-bill work as separate static calls: reversal, match-state setup, the journal
 * reconciliation check, the booking decision, supplier lookup by name, and passing a receipt to
 * the internal-account service. Reversal goes from dealReverse to reverse. reverse clones the bill
 * through copyNegate with amounts negated, links the copy back to its source, and saves the copy
 * before it flags and saves the original. dealMatchInfo sets the related-flow flag and the matched
 * and unmatched amounts on the bill in memory, then hands the final amounts to AutoMatchHelper; it
 * makes no save call itself. checkJournal and isNeedBook only read the bill.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 收款单业务处理
 */
public class RecBillHepler {

    /**
     * 红冲收款单：生成金额取反的红字单据（热账单），原单标记为被热账单
     *
     * @param recBill 原收款单
     * @param bizDate 红字单据业务日期
     * @return 已保存的红字单据
     */
    public static DynamicObject dealReverse(DynamicObject recBill, Date bizDate) {
        // Adds nothing of its own; the whole reversal, including both saves, happens in reverse.
        return reverse(recBill, bizDate);
    }

    /**
     * The red bill is a new object of the same entity type, so it gets its own primary key. It is
     * saved before the original is flagged HOTEDBILL and saved in a second, separate save call.
     */
    static DynamicObject reverse(DynamicObject bill, Date bizDate) {
        String entityName = bill.getDataEntityType().getName();
        DynamicObject redBill = BusinessDataServiceHelper.newDynamicObject(entityName);
        copyNegate(bill, redBill);
        // Example: billno RB001 gives RB001-R; nothing here checks that the new number is unused.
        redBill.set("billno", bill.getString("billno") + "-R");
        redBill.set("bizdate", bizDate);
        redBill.set("sourcebilltype", entityName);
        redBill.set("sourcebillid", bill.getLong("id"));
        redBill.set("sourcebillnumber", bill.getString("billno"));
        // These two values overwrite what copyNegate copied from the original, so the red bill
        // never inherits the original's hot-account flag or voucher state.
        redBill.set("hotaccount", HotAccountEnum.HOTBILL.getValue());
        redBill.set("isvoucher", false);
        SaveServiceHelper.save(new DynamicObject[]{redBill});
        bill.set("hotaccount", HotAccountEnum.HOTEDBILL.getValue());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return redBill;
    }

    /**
     * 复制单据（含分录）到新单据，金额取反；汇率等比率不取反
     */
    private static void copyNegate(DynamicObject from, DynamicObject to) {
        // Walks each property present in the raw values and reads it through get. Entry
        // collections get one new row per source row and recurse, so entry amounts are negated
        // too. Any BigDecimal whose name contains "rate" is copied as is: an exchange rate of 7.1
        // stays 7.1, while actrecamt 100 becomes -100.
        for (Map.Entry<String, Object> value : from.rawValues().entrySet()) {
            String name = value.getKey();
            // Skipping id at every level keeps the new header and its new rows from reusing the
            // source's primary keys.
            if ("id".equals(name)) {
                continue;
            }
            Object v = from.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    copyNegate(row, rows.addNew());
                }
            } else if (v instanceof BigDecimal && !name.contains("rate")) {
                to.set(name, ((BigDecimal) v).negate());
            } else {
                to.set(name, v);
            }
        }
    }

    /**
     * 处理收款单与流水的匹配信息：关联往来流水标识、匹配金额及匹配状态
     */
    public static void dealMatchInfo(DynamicObject recBill) {
        String payerType = recBill.getString("payertype");
        DynamicObject org = recBill.getDynamicObject("org");
        // A missing org gives 0, which keeps the company-payer branch below from ever matching.
        long orgId = org == null ? 0L : org.getLong("id");
        // 付款人为本组织时，按组织参数cs1047设置关联往来流水
        if (AsstActTypeEnum.COMPANY.getValue().equals(payerType) && orgId != 0L && orgId == recBill.getLong("payer")) {
            recBill.set("relateotherflow", SystemParameterHelper.getParameterBoolean(orgId, "cs1047"));
        } else {
            recBill.set("relateotherflow", false);
        }
        BigDecimal actRecAmt = recBill.getBigDecimal("actrecamt");
        // Any zero on the pay side, such as 0.00, is normalized to ZERO, and the whole received
        // amount counts as unmatched on the pay side. Example: actrecamt 500 gives
        // unmatchamountpay 500.
        if (BigDecimal.ZERO.compareTo(recBill.getBigDecimal("matchamountpay")) == 0) {
            recBill.set("matchamountpay", BigDecimal.ZERO);
            recBill.set("unmatchamountpay", actRecAmt);
        }
        String sourceBillType = recBill.getString("sourcebilltype");
        // Example: a bill drawn from a flow with actrecamt 500 gets matchamountrec 500 and
        // unmatchamountrec 0, whatever its matchflag is.
        if ("bei_intelrec".equals(sourceBillType) || "cas_claimcenterbill".equals(sourceBillType)) {
            // 来源为流水的收款单，收款金额已匹配
            recBill.set("matchamountrec", actRecAmt);
            recBill.set("unmatchamountrec", BigDecimal.ZERO);
        } else if (recBill.getString("matchflag") == null || recBill.getString("matchflag").isEmpty()
                || AutoMatchFlagEnum.NONE.getValue().equals(recBill.getString("matchflag"))) {
            recBill.set("matchamountrec", BigDecimal.ZERO);
            recBill.set("unmatchamountrec", actRecAmt);
            recBill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
        }
        // The amounts set above, the relateotherflow result and a leading zero go into
        // getMatchAmount. initMatchAmount then gets that result together with the names of the
        // receive-side amount fields and the flag fields.
        Map<String, Object> matchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO,
                recBill.getBigDecimal("matchamountrec"), recBill.getBigDecimal("unmatchamountrec"),
                recBill.getBoolean("relateotherflow"),
                recBill.getBigDecimal("matchamountpay"), recBill.getBigDecimal("unmatchamountpay"));
        AutoMatchHelper.initMatchAmount(recBill, matchResult, "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg");
    }

    /**
     * 检查单据的日记账：已对账的日记账不允许删除单据
     */
    public static void checkJournal(DynamicObject bill) {
        // One filter selects reconciled journals produced from this bill's type and id, and it is
        // used for both the bank and the cash journal entities.
        QFilter filter = new QFilter("sourcebilltype", "=", bill.getDataEntityType().getName())
                .and("sourcebillid", "=", bill.getLong("id"))
                .and("ischeck", "=", "1");
        // The cash journal is queried only when no reconciled bank journal is found.
        if (QueryServiceHelper.exists("cas_bankjournal", filter.toArray())
                || QueryServiceHelper.exists("cas_cashjournal", filter.toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s的日记账已对账，不能删除。", "RecBillHepler_0", "fi-cas-business", new Object[0]),
                    bill.getString("billno")));
        }
    }

    /**
     * 收款单是否需要登记日记账：有收款金额、收款账户，且不是票据结算
     */
    public static boolean isNeedBook(DynamicObject recBill) {
        // Either a bank or a cash account is enough. A zero actrecamt returns false whatever the
        // accounts are. Example: accountcash set and actrecamt 0 gives false.
        boolean hasAccount = recBill.getDynamicObject("accountbank") != null || recBill.getDynamicObject("accountcash") != null;
        return hasAccount && BigDecimal.ZERO.compareTo(recBill.getBigDecimal("actrecamt")) != 0
                && !BaseDataHelper.isSettleTypeDraft(recBill.getDynamicObject("settletype"));
    }

    /**
     * 按名称查找供应商（结算组织对应的内部供应商）
     */
    public static DynamicObject matchByName(long orgId, String name) {
        // A null or empty name returns null without running any query.
        if (name == null || name.isEmpty()) {
            return null;
        }
        // Only enabled suppliers with exactly this name are considered.
        QFilter filter = new QFilter("name", "=", name).and("enable", "=", "1");
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,number,name,createorg", filter.toArray());
        DynamicObject first = null;
        // A supplier created by orgId wins as soon as it is found. Otherwise the first row
        // returned is used; the query sets no sort order. An empty result returns null.
        for (DynamicObject supplier : suppliers) {
            if (supplier.getLong("createorg") == orgId) {
                return supplier;
            }
            if (first == null) {
                first = supplier;
            }
        }
        return first;
    }

    /**
     * 收款单收款后生成内部结算的收款单（由内部账户应用处理）
     */
    public static void genIfmRecBill(DynamicObject recBill) {
        // Only the entity name and the bill id are sent, not the bill object, so the receiving
        // service works from that id.
        DispatchServiceHelper.invokeBizService("tmc", "ifm", "InnerAcctRecService", "genRecBill",
                recBill.getDataEntityType().getName(), recBill.getLong("id"));
    }
}
