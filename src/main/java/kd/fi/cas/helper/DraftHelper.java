/*
 * Connects cash bills with notes (cdm_payablebill, cdm_receivablebill). It tests settlement types
 * through BaseDataHelper, builds prompts, and maintains each note's casbillentry rows.
 * updateDraftCasEntry rewrites the row for one cash bill on the given notes and returns the
 * changed notes without saving them. getBatchDealCasBillId reads those rows back to find other
 * cash bills that chose notes in the same batch.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.DraftBillUtils;

/**
 * 票据帮助类
 * 票据（cdm_payablebill、cdm_receivablebill）的 casbillentry 分录记录使用该票据的出纳单据：
 * e_casbilltype 单据类型、e_casbillid 单据id、e_casbillno 单据编号、e_batchno 批量选票批次号。
 */
public class DraftHelper {
    /**
     * Note entities scanned by getBatchDealCasBillId for rows naming a cash bill.
     */
    private static final String[] DRAFT_ENTITIES = {"cdm_payablebill", "cdm_receivablebill"};
    private static final String CAS_ENTRY = "casbillentry";

    /** 结算方式为票据类（承兑汇票、支票、本票） */
    public static boolean isSettle(DynamicObject settleType) {
        return BaseDataHelper.isSettleTypeDraft(settleType) || BaseDataHelper.isSettleTypeCheck(settleType)
                || BaseDataHelper.isSettleTypeProm(settleType);
    }

    /** 结算方式为本票 */
    public static boolean isSettlePromise(DynamicObject settleType) {
        return BaseDataHelper.isSettleTypeProm(settleType);
    }

    /** 单据的结算方式是否为票据类 */
    public static boolean isDraftBill(Long billId, String entityName) {
        // Loads only id and settletype; a bill that is not found counts as not note-settled.
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, entityName, "id,settletype");
        return bill != null && isSettle(bill.getDynamicObject("settletype"));
    }

    /** 票据类结算方式对应的票据参数键（结算方式类别），非票据类为null */
    public static String getKey(Object settleType) {
        // Null or any non-DynamicObject input gives null, as does a settle type outside the three
        // note kinds.
        if (!(settleType instanceof DynamicObject) || !isSettle((DynamicObject) settleType)) {
            return null;
        }
        return ((DynamicObject) settleType).getString("settlementtype");
    }

    /** 组织的票据参数要求该类票据收款时须先选择票据时，返回提示 */
    public static String getRecWarnMesg(Map<String, Map<String, Object>> cdmParams, String key, String orgId) {
        Map<String, Object> params = cdmParams.get(orgId);
        // The prompt appears only when the org's parameter value is exactly Boolean.TRUE; a
        // missing org, a missing key or any other value gives "".
        if (key == null || params == null || !Boolean.TRUE.equals(params.get(key))) {
            return "";
        }
        return ResManager.loadKDString("结算方式为票据类，请先选择票据再收款。", "DraftHelper_0", "fi-cas-business", new Object[0]);
    }

    /** 校验失败信息汇总 */
    public static String getValidateMsg(String title, ValidateResultCollection validateResults) {
        // With no errors the result is the title alone; each message is appended after a single
        // space.
        StringBuilder msg = new StringBuilder(title);
        for (OperateErrorInfo info : validateResults.getAllErrorInfo()) {
            msg.append(' ').append(info.getMessage());
        }
        return msg.toString();
    }

    /** 单据票据信息分录新增一行 */
    public static void addCasDraftInfoEntry(DynamicObjectCollection draftInfoEntries, DynamicObject draftBill) {
        DynamicObject row = draftInfoEntries.addNew();
        row.set("draftbillinfo", draftBill);
        // transamount is set to the note's full amount.
        row.set("transamount", draftBill.getBigDecimal("amount"));
    }

    /** 付款单使用的应付票据：付款单id -> 票据id */
    public static Map<Long, Set<Long>> getOnlyUsePayDraftBillMap(DynamicObject payBill) {
        // Only notes whose rptype DraftBillUtils treats as payable are kept. The map is empty when
        // there are none and otherwise holds the single pay-bill id.
        Set<Long> draftIds = new HashSet<>();
        for (DynamicObject row : payBill.getDynamicObjectCollection("cas_draftinfo")) {
            DynamicObject draft = row.getDynamicObject("draftbillinfo");
            if (draft != null && DraftBillUtils.isPayBill(draft.getString("rptype"))) {
                draftIds.add(draft.getLong("id"));
            }
        }
        Map<Long, Set<Long>> map = new HashMap<>(1);
        if (!draftIds.isEmpty()) {
            map.put(payBill.getLong("id"), draftIds);
        }
        return map;
    }

    /**
     * 在票据的出纳单据分录中新增（add）或删除（delete）该单据，返回需要保存的票据
     */
    public static Set<DynamicObject> updateDraftCasEntry(DynamicObject casBill, Set<Long> draftIds, String draftEntity,
                                                         String operate, String batchNo) {
        Set<DynamicObject> drafts = new HashSet<>();
        String casEntity = casBill.getDataEntityType().getName();
        long casBillId = casBill.getLong("id");
        // Only ids in draftIds that load as notes of draftEntity are processed; other ids are
        // ignored.
        for (DynamicObject draft : BusinessDataServiceHelper.load(draftEntity, "id," + CAS_ENTRY, new QFilter[]{new QFilter("id", "in", draftIds)})) {
            DynamicObjectCollection entries = draft.getDynamicObjectCollection(CAS_ENTRY);
            // Every existing row for this cash bill is removed first, so "add" leaves exactly one
            // row carrying the current billno and batchNo. Any other operate value removes the
            // row. Example: a note with rows for bills 5 and 7, given "add" for 5 with batch B2,
            // keeps 7 and has one fresh row for 5.
            boolean exists = entries.removeIf(e -> casEntity.equals(e.getString("e_casbilltype")) && e.getLong("e_casbillid") == casBillId);
            if ("add".equals(operate)) {
                DynamicObject row = entries.addNew();
                row.set("e_casbilltype", casEntity);
                row.set("e_casbillid", casBillId);
                row.set("e_casbillno", casBill.getString("billno"));
                row.set("e_batchno", batchNo);
                drafts.add(draft);
            } else if (exists) {
                // For removal, a note is returned only when a row was actually removed.
                drafts.add(draft);
            }
        }
        return drafts;
    }

    /**
     * 批量选票的关联单据：同一批次选票的其他单据需一并处理。
     * 返回 单据id -> 关联单据id；并收集全部关联单据id、关联单据id -> 单据id、单据id -> 所用票据id
     */
    public static Map<Long, Set<Long>> getBatchDealCasBillId(DynamicObject[] casBills, Set<Long> dealReleIdSet,
                                                             Map<Long, Long> releIdAndBillIdMap, Map<Long, Set<Long>> billIdAndDraftIdSetMap) {
        Map<Long, Set<Long>> result = new HashMap<>(casBills.length);
        Set<Long> billIds = new HashSet<>();
        // All input ids are collected first, so bills handled in the same call are not reported as
        // related to each other.
        Arrays.stream(casBills).forEach(b -> billIds.add(b.getLong("id")));
        for (DynamicObject casBill : casBills) {
            String casEntity = casBill.getDataEntityType().getName();
            long billId = casBill.getLong("id");
            Set<Long> releIds = new HashSet<>();
            Set<Long> draftIds = new HashSet<>();
            for (String draftEntity : DRAFT_ENTITIES) {
                QFilter filter = new QFilter(CAS_ENTRY + ".e_casbillid", "=", billId).and(CAS_ENTRY + ".e_casbilltype", "=", casEntity);
                for (DynamicObject draft : BusinessDataServiceHelper.load(draftEntity, "id," + CAS_ENTRY, new QFilter[]{filter})) {
                    List<String> batchNos = new ArrayList<>();
                    for (DynamicObject row : draft.getDynamicObjectCollection(CAS_ENTRY)) {
                        // Rows are matched here by id alone, and rows with a blank batch number
                        // contribute nothing.
                        if (row.getLong("e_casbillid") == billId && CasHelper.isNotEmpty(row.getString("e_batchno"))) {
                            batchNos.add(row.getString("e_batchno"));
                        }
                    }
                    for (DynamicObject row : draft.getDynamicObjectCollection(CAS_ENTRY)) {
                        long releId = row.getLong("e_casbillid");
                        // Example: input bill 1 and bill 2 of the same type share batch B on note
                        // N. The result is {1: {2}}, releIdAndBillIdMap gets 2→1, and
                        // billIdAndDraftIdSetMap gets 1→{N}.
                        if (batchNos.contains(row.getString("e_batchno")) && casEntity.equals(row.getString("e_casbilltype"))
                                && !billIds.contains(releId)) {
                            releIds.add(releId);
                            draftIds.add(draft.getLong("id"));
                        }
                    }
                }
            }
            // Bills without related bills add nothing to any output. The three maps passed in
            // belong to the caller and are filled in place.
            if (!releIds.isEmpty()) {
                result.put(billId, releIds);
                dealReleIdSet.addAll(releIds);
                // If a related bill is found for two input bills, the later input bill overwrites
                // its entry here.
                releIds.forEach(id -> releIdAndBillIdMap.put(id, billId));
                billIdAndDraftIdSetMap.put(billId, draftIds);
            }
        }
        return result;
    }
}
