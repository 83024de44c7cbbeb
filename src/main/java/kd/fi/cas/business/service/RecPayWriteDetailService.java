/*
 * For each detail id in the param, loads the transaction detail, sets claim status "3" along with
 * the way and rulename from the info map, and adds a generated-bill row unless one with the same
 * bill id exists. Each detail is saved on its own, and ids matching no detail are skipped.
 */
package kd.fi.cas.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.task.WriteDetailParam;

/**
 * 分布式事务服务 RecPayWriteDetailService：由交易明细生成收付款单后回写交易明细（bei_transdetail_cas）：
 * 置为已入账，记下入账方式、规则名称和生成的单据（见 ReceredWayHelper.writeInfoBeiRecInfoBei）
 */
public class RecPayWriteDetailService {
    private static final String DETAIL_ENTITY = "bei_transdetail_cas";
    // 认领状态：已入账
    private static final String RECERED = "3";

    public void execute(WriteDetailParam param) {
        // Each detail is loaded and saved separately, so one save per key.
        for (Map.Entry<Long, HashMap<String, Object>> entry : param.getRecInfo().entrySet()) {
            DynamicObject[] details = BusinessDataServiceHelper.load(DETAIL_ENTITY, "id,receredtype,receredway,rulename,recedbillentry",
                    new QFilter[]{new QFilter("id", "=", entry.getKey())});
            if (details.length == 0) {
                continue;
            }
            DynamicObject detail = details[0];
            Map<String, Object> info = entry.getValue();
            detail.set("receredtype", RECERED);
            // Map values are written as they are. A missing key sets the field to null, clearing
            // it.
            detail.set("receredway", info.get("receredway"));
            detail.set("rulename", info.get("rulename"));
            DynamicObjectCollection rows = detail.getDynamicObjectCollection("recedbillentry");
            Object billId = info.get("recedbillid");
            // Ids are compared as strings so Long and String ids match, and repeated calls for the
            // same bill do not add a second row. A null billId compares as "null".
            if (rows.stream().noneMatch(r -> String.valueOf(billId).equals(String.valueOf(r.get("e_recedbillid"))))) {
                DynamicObject row = rows.addNew();
                row.set("e_recedbilltype", info.get("recedbilltype"));
                row.set("e_recedbillid", billId);
                row.set("e_recedbillnumber", info.get("recedbillnumber"));
            }
            SaveServiceHelper.save(new DynamicObject[]{detail});
        }
    }
}
