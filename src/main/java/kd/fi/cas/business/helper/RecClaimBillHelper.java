/*
 * Links bills created from claim notices back to their bank transaction details, and reverts
 * confirmed claim notices. writeBackByClaimBatch keeps the bills sourced from a claim notice and
 * loads those notices. It then sends one batched request to the bei service, covering only the
 * notices whose own source is a transaction detail. claimCancelAccount loads claim notices by id,
 * moves confirmed ones back to claimed, clears the confirmer and saves only the notices it
 * changed.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ClaimStatusEnum;

/**
 * 认领通知单（cas_claimcenterbill）生成的收付款单的回写
 */
public class RecClaimBillHelper {

    private static final String CLAIM_CENTER = "cas_claimcenterbill";

    /**
     * 认领生成的收付款单新增（isAdd）或删除时，把单据信息回写到认领通知单来源的交易明细
     */
    public static void writeBackByClaimBatch(DynamicObject[] bills, boolean isAdd) {
        // Only bills whose source type is the claim notice and whose source id is non-zero take
        // part; all other bills are ignored silently.
        List<DynamicObject> claimBills = Arrays.stream(bills)
                .filter(b -> CLAIM_CENTER.equals(b.getString("sourcebilltype")) && b.getLong("sourcebillid") != 0L)
                .collect(Collectors.toList());
        if (claimBills.isEmpty()) {
            return;
        }
        List<Long> claimIds = claimBills.stream().map(b -> b.getLong("sourcebillid")).collect(Collectors.toList());
        // Loads only the three fields the loop reads. The map is keyed by notice id and is looked
        // up with each bill's source id.
        Map<Object, DynamicObject> claimMap = BusinessDataServiceHelper.loadFromCache(CLAIM_CENTER, "id,sourcetype,sourceid",
                new QFilter[]{new QFilter("id", "in", claimIds)});
        List<Map<String, Object>> paramList = new ArrayList<>(claimBills.size());
        for (DynamicObject bill : claimBills) {
            DynamicObject claim = claimMap.get(bill.getLong("sourcebillid"));
            // A notice that is not found, is not sourced from a transaction detail, or has no
            // source id produces no request.
            if (claim == null || !"bei_transdetail".equals(claim.getString("sourcetype")) || claim.getLong("sourceid") == 0L) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(8);
            param.put("claimId", claim.getLong("id"));
            param.put("transDetailId", claim.getLong("sourceid"));
            param.put("billType", bill.getDataEntityType().getName());
            param.put("billId", bill.getLong("id"));
            param.put("billNo", bill.getString("billno"));
            param.put("isAdd", isAdd);
            paramList.add(param);
        }
        // All requests go out in a single call, and no call is made when the list ends up empty.
        if (!paramList.isEmpty()) {
            DispatchServiceHelper.invokeBizService("tmc", "bei", "ClaimWriteBackTransService", "writeBack", paramList);
        }
    }

    /**
     * 取消确认认领结果：已确认的认领通知单恢复为已认领
     *
     * @param claimIds   认领通知单id
     * @param entityName 认领通知单实体
     * @param reasons    取消原因（可为空）
     */
    public static void claimCancelAccount(String[] claimIds, String entityName, String[] reasons) {
        // Null or blank id strings are dropped. A non-numeric string makes Long.valueOf throw a
        // NumberFormatException.
        List<Long> ids = Arrays.stream(claimIds).filter(id -> id != null && !id.trim().isEmpty())
                .map(Long::valueOf).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject[] claims = BusinessDataServiceHelper.load(entityName, "id,claimstatus,confirmuser,cancelreason",
                new QFilter[]{new QFilter("id", "in", ids)});
        List<DynamicObject> changed = new ArrayList<>(claims.length);
        for (DynamicObject claim : claims) {
            // Notices that are not in the confirmed status stay unchanged and are not saved.
            if (!ClaimStatusEnum.SURE.getValue().equals(claim.getString("claimstatus"))) {
                continue;
            }
            claim.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
            claim.set("confirmuser", null);
            // Reasons are joined with semicolons and replace any earlier cancel reason. Null or
            // empty reasons keep the old value.
            if (reasons != null && reasons.length > 0) {
                claim.set("cancelreason", String.join(";", reasons));
            }
            changed.add(claim);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
