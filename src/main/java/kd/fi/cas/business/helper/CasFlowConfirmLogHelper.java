/*
 * Saves one confirm-log row per flow id. Each row copies the flow's entry details from the map and
 * is stamped with the current user, one shared time and the operation type enter.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 流水确认（入账）日志
 */
public class CasFlowConfirmLogHelper {

    private static final String LOG_ENTITY = "cas_flowconfirmlog";

    /**
     * 记录流水入账日志：每条流水一行
     *
     * @param recInfo 流水id -> 入账信息（见 ReceredWayHelper.writeInfoBeiRecInfoBei）
     */
    public static void saveEnterLog(Map<Long, HashMap<String, Object>> recInfo) {
        List<DynamicObject> logs = new ArrayList<>(recInfo.size());
        // Read once, so every row of the batch gets the same operator and time.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (Map.Entry<Long, HashMap<String, Object>> entry : recInfo.entrySet()) {
            Map<String, Object> detail = entry.getValue();
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            // The map key is the flow id. detail.get returns null for any absent key, and that
            // null is what gets set.
            log.set("detailid", entry.getKey());
            log.set("detailtype", detail.get("sourcebilltype"));
            log.set("billtype", detail.get("recedbilltype"));
            log.set("billid", detail.get("recedbillid"));
            log.set("billno", detail.get("recedbillnumber"));
            log.set("receredway", detail.get("receredway"));
            log.set("rulename", detail.get("rulename"));
            log.set("opnumber", detail.get("opnumber"));
            log.set("operatetype", "enter");
            log.set("operator", userId);
            log.set("operatetime", now);
            logs.add(log);
        }
        // An empty map skips the save call entirely.
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }
}
