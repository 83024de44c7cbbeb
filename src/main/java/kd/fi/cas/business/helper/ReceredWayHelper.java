/*
 * For a bill generated from a transaction detail, records how that detail was booked. The record
 * goes into a caller-owned map keyed by detail id, and the detail id goes into a list of ids
 * stored as strings. Both are changed in place, and the list is also returned.
 */
package kd.fi.cas.business.helper;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 流水（交易明细）入账方式
 */
public class ReceredWayHelper {

    /**
     * 记录流水生成的收付款单信息，供回写交易明细及记录入账日志
     *
     * @param ruleWay   入账方式（ReceredWayEnum）
     * @param ruleName  匹配的入账规则名称
     * @param info      由流水生成的收付款单
     * @param recInfo   流水id -> 入账信息
     * @param detailIds 已记录的流水id
     * @param opNumber  操作编码
     * @param bizType   rec：收款，pay：付款
     * @return 已记录的流水id
     */
    public static List<String> writeInfoBeiRecInfoBei(String ruleWay, String ruleName, DynamicObject info,
                                                      HashMap<Long, HashMap<String, Object>> recInfo, List<String> detailIds,
                                                      String opNumber, String bizType) {
        long detailId = info.getLong("sourcebillid");
        // A bill with no source detail id records nothing and returns the list unchanged.
        if (detailId == 0L) {
            return detailIds;
        }
        // 新单据先生成id，回写流水时需要
        if (info.getLong("id") == 0L) {
            // Gives a new bill its id now, because recedbillid below would otherwise be 0.
            info.set("id", DBServiceHelper.genGlobalLongId());
        }
        HashMap<String, Object> detail = new HashMap<>(8);
        detail.put("receredway", ruleWay);
        detail.put("rulename", ruleName);
        detail.put("recedbilltype", info.getDataEntityType().getName());
        detail.put("recedbillid", info.getLong("id"));
        detail.put("recedbillnumber", info.getString("billno"));
        detail.put("sourcebilltype", info.getString("sourcebilltype"));
        detail.put("opnumber", opNumber);
        detail.put("biztype", bizType);
        // A second bill for the same detail overwrites the earlier map entry, while the list still
        // holds that detail id only once.
        recInfo.put(detailId, detail);
        if (!detailIds.contains(String.valueOf(detailId))) {
            detailIds.add(String.valueOf(detailId));
        }
        return detailIds;
    }
}
