/*
 * Turns a batch of bill ids into log rows for one bill entity and saves them in a single call.
 * Both public entry points return before doing any work when the input is null or empty, and both
 * then go through saveLogs. One entry point reads the ids and the entity name from loaded bills;
 * the other takes them from the caller.
 */
package kd.fi.cas.business.balancemodel.log.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;

/**
 * 余额模型日志：记录影响余额的单据的新增、删除，供余额模型重算
 */
public class BalanceModelLogHelper {

    private static final String LOG_ENTITY = "cas_balancemodellog";

    public static void doBalanceModelLog(DynamicObject[] bills, OperateType operateType) {
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Object> ids = Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList());
        // The entity name comes from the first bill only, so every bill passed in is expected to
        // belong to that same entity.
        saveLogs(bills[0].getDataEntityType().getName(), ids, operateType);
    }

    public static void doBalanceModelLog(Set<Long> ids, String entityName, OperateType operateType) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        saveLogs(entityName, new ArrayList<>(ids), operateType);
    }

    private static void saveLogs(String entityName, List<Object> ids, OperateType operateType) {
        // One timestamp is shared by every row of a batch.
        Date now = new Date();
        List<DynamicObject> logs = new ArrayList<>(ids.size());
        for (Object id : ids) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            log.set("entitytype", entityName);
            log.set("billid", id);
            // Stored as the enum constant name, ADD or DELETE.
            log.set("operatetype", String.valueOf(operateType));
            log.set("createtime", now);
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
