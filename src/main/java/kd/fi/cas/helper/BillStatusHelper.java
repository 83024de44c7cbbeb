/*
 * Reads current bill statuses straight from the database for a batch of ids, one query per call,
 * rather than trusting objects already in memory.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 单据状态帮助类（从数据库取最新状态）
 */
public class BillStatusHelper {

    /** 单据id -> 单据状态 */
    public static Map<Long, String> batchIdToStatus(String entityName, Collection<Long> ids) {
        // Ids with no stored bill are left out of the map rather than mapped to null.
        Map<Long, String> map = new HashMap<>(ids.size());
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,billstatus", new QFilter[]{new QFilter("id", "in", ids)})) {
            map.put(row.getLong("id"), row.getString("billstatus"));
        }
        return map;
    }

    /** 状态为指定状态的单据id */
    public static List<Object> isRightStatusBatch(String entityName, Collection<Object> ids, BillStatusEnum status) {
        // Only ids whose stored status equals status are returned. Each is added as a Long even
        // though the input is typed Object, so compare results as Long.
        List<Object> result = new ArrayList<>(ids.size());
        QFilter filter = new QFilter("id", "in", ids).and("billstatus", "=", status.getValue());
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id", new QFilter[]{filter})) {
            result.add(row.getLong("id"));
        }
        return result;
    }
}
