/*
 * Static checks for refund entries that point back to pay bills (cas_paybill) or agent pay bills
 * (cas_agentpaybill), keyed by each entry's core bill type, core bill number and core entry id.
 * Pay-bill entries are grouped by core bill number and compared with the pay bills that
 * getPayBillsByCoreEntrys loads by those numbers. Each agent entry is checked against a single-row
 * query of its agent bill entry. The boolean checks stop at the first failing group or entry. The
 * line-number checks return 1-based positions in the given entry collection.
 */
package kd.fi.cas.validator.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.util.EmptyUtil;

public class RefundValidatorHelper {




    /**
     * 检查勾选的付款单是否全部支付完成
     * @param entryList 付款退款单分录
     * @param payBills 勾选的付款单
     * @param entryAmtKey 金额字段
     */
    public static boolean checkPayBillIsFullRenote(DynamicObjectCollection entryList, List<DynamicObject> payBills, String entryAmtKey) {
        // 按核心单据编号分组付款单分录
        Map<String, List<DynamicObject>> corePays = entryList.stream()
                .filter(e -> "cas_paybill".equals(e.getString("e_corebilltype")))
                .collect(Collectors.groupingBy(e -> e.getString("e_corebillno")));
        // Keyed by billno; Collectors.toMap throws IllegalStateException if two pay bills share a
        // billno, and pay bills with no entry group are simply ignored.
        Map<String, DynamicObject> payBillMap = payBills.stream()
                .collect(Collectors.toMap(p -> p.getString("billno"), p -> p));
        for (Map.Entry<String, List<DynamicObject>> coreBillEntry : corePays.entrySet()) {
            DynamicObject payBill = payBillMap.get(coreBillEntry.getKey());
            // An entry group whose core bill number is not among the given pay bills fails the
            // whole check.
            if (payBill == null) {
                return false;
            }
            // Sums the entry amount field over the group, starting from zero. For example, entries
            // of 30 and 70 against bill A give 100, which passes only if A is in PAY status and
            // its dpamt compares equal to 100; compareTo ignores scale, so 100.00 also matches.
            BigDecimal receivAbleAmt = coreBillEntry.getValue().stream().map(e -> e.getBigDecimal(entryAmtKey))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            if (!BillStatusEnum.PAY.getValue().equals(payBill.getString("billstatus")) ||
                    receivAbleAmt.compareTo(payBill.getBigDecimal("dpamt")) != 0) {
                return false;
            }
        }
        return true;
    }



    /**
     * 检查代发勾选是否全部支付成功，且未退款未执行退款
     * @param entryList 分录
     * @param entryAmtKey 分录金额字段
     * @return true 成功 false 失败
     */
    public static boolean checkAgentBillIsFullRenote(DynamicObjectCollection entryList, String entryAmtKey) {
        //检查代发
        List<DynamicObject> revEntryList = entryList.stream()
                .filter(e -> "cas_agentpaybill".equals(e.getString("e_corebilltype")))
                .collect(Collectors.toList());
        for (DynamicObject entry : revEntryList) {
            String coreBillNo = entry.getString("e_corebillno");
            //核心退款分录编号是对应请款分录id
            long coreBillEntryId = entry.getLong("e_corebillentryid");
            // Narrows the agent bill query to the one entry whose id the refund entry stores, so
            // the entry.* fields read below belong to that entry.
            QFilter filter = new QFilter("billno", "=", coreBillNo).and("entry.id", "=", coreBillEntryId);
            DynamicObject agentWithEntry = QueryServiceHelper.queryOne("cas_agentpaybill",
                    "id,isencryption,entry.e_issuccess,entry.e_isrefund,entry.e_amount,entry.e_encryptamount",
                    filter.toArray());
            //再次校验数据是否符合规则
            if (agentWithEntry == null) {
                return false;
            }
            // The agent entry must have been paid successfully and must not already be marked
            // refunded; a missing row fails as well.
            if (!agentWithEntry.getBoolean("entry.e_issuccess")) {
                return false;
            }
            if (agentWithEntry.getBoolean("entry.e_isrefund")) {
                return false;
            }
            BigDecimal agentEntryAmt;
            // Encrypted bills hold the amount in e_encryptamount, so it is decoded through
            // AgentPayBillHelper; otherwise e_amount is read directly.
            if (agentWithEntry.getBoolean("isencryption")) {
                agentEntryAmt = AgentPayBillHelper.decodeAmount(agentWithEntry.getString("entry.e_encryptamount"));
            } else {
                agentEntryAmt = agentWithEntry.getBigDecimal("entry.e_amount");
            }
            // The refund entry amount must equal the agent entry amount in value; any partial
            // amount fails.
            if (agentEntryAmt.compareTo(entry.getBigDecimal(entryAmtKey)) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查付款单分录是否勾选一致
     * @param entryList 付款单分录
     * @return 行号
     */
    public static List<Integer> checkPayBillIsSelectSame(DynamicObjectCollection entryList) {
        //按核心单据编号分组付款单分录
        Map<String, List<DynamicObject>> entryMapByCoreBillNo = entryList.stream()
                .filter(e -> "cas_paybill".equals(e.getString("e_corebilltype")))
                .collect(Collectors.groupingBy(e -> e.getString("e_corebillno")));
        for (List<DynamicObject> groupEntryList : entryMapByCoreBillNo.values()) {
            // A group with a single entry cannot be mixed, so only groups of two or more are
            // examined.
            if (groupEntryList.size() <= 1) {
                continue;
            }
            // A group fails when EmptyUtil finds the core entry id empty on at least one entry and
            // non-empty on at least one other.
            boolean haveEmpty = groupEntryList.stream().anyMatch(e -> EmptyUtil.isEmpty(e.getLong("e_corebillentryid")));
            if (haveEmpty) {
                boolean haveNoEmpty = groupEntryList.stream().anyMatch(e -> EmptyUtil.isNoEmpty(e.getLong("e_corebillentryid")));
                if (haveNoEmpty) {
                    // Only the first mixed group found is reported. Its rows become 1-based line
                    // numbers through their index in the full entry list; for example, indexes 2
                    // and 5 give [3, 6].
                    return groupEntryList.stream()
                            .map(e -> entryList.indexOf(e) + 1)
                            .collect(Collectors.toList());
                }
            }
        }
        // An empty list means every pay-bill group is consistent.
        return Collections.emptyList();
    }

    /**
     * 检查代发是否勾选了分录
     * @param entryList 代发单分录
     * @return 行号
     */
    public static List<Integer> checkAgentBillIsSelectEntry(DynamicObjectCollection entryList) {
        List<Integer> lineNos  = new ArrayList<>(entryList.size());
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject revEntry = entryList.get(i);
            String coreBillType = revEntry.getString("e_corebilltype");
            if ("cas_agentpaybill".equals(coreBillType)) {
                // Each agent bill row whose core entry id EmptyUtil treats as empty is reported by
                // its 1-based position.
                if (EmptyUtil.isEmpty(revEntry.getLong("e_corebillentryid"))) {
                    lineNos.add(i + 1);
                }
            }
        }
        return lineNos;
    }


    /**
     * 获取退款单分录中核心单据类型是付款或者代发的单据
     * @param entryList 退款单分录
     * @return 核心单据类型
     */
    public static Set<String> getPayAndAgentCoreBillTypes(DynamicObjectCollection entryList) {
        // Yields the distinct supported core bill types, so a caller can tell whether pay entries,
        // agent entries or both are present; all other types are dropped.
        return entryList.stream()
                .map(en -> en.getString("e_corebilltype"))
                .filter(billType -> "cas_paybill".equals(billType) || "cas_agentpaybill".equals(billType))
                .collect(Collectors.toSet());
    }

    /**
     * 检查付款单是否混有跨币种和非跨币种的
     * @param payBills 付款单
     * @return true 跨币种与非跨币种混合  false 全部一致
     */
    public static boolean checkDifferCurrencyPay(List<DynamicObject> payBills) {
        // More than one distinct isdiffcur value means cross-currency and same-currency pay bills
        // are mixed; an empty list gives an empty set and returns false.
        Set<Boolean> collect = payBills.stream().map(p -> p.getBoolean("isdiffcur")).collect(Collectors.toSet());
        return collect.size() > 1;
    }

    /**
     * 根据退款单分录查询付款单
     * @param entryList 退款单分录
     * @return  付款单
     */
    public static List<DynamicObject> getPayBillsByCoreEntrys(DynamicObjectCollection entryList) {
        // Uses every entry's core bill number, whatever its core bill type, and selects only the
        // fields that the checks above read.
        Set<String> coreBillNoSet = entryList.stream().map(e -> e.getString("e_corebillno")).collect(Collectors.toSet());
        QFilter filter = new QFilter("billno", "in", coreBillNoSet);
        return QueryServiceHelper.query("cas_paybill",
                "id,billno,billstatus,dpamt,isdiffcur", filter.toArray());
    }

}
