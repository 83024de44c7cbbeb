// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * BOTP links kept in the store as "botp_link" objects: sbilltype, sbillid, sentryid (source) and tbilltype,
 * tbillid, tentryid (target).
 */
public class BFTrackerServiceHelper {
    public static final String LINK = "botp_link";

    /** Target entity -> ids of the bills made from the given source bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject link : Store.get().query(LINK, new QFilter("sbilltype", "=", entityNumber).and("sbillid", "in", billIds))) {
            result.computeIfAbsent(link.getString("tbilltype"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return result;
    }

    /** Source entity -> ids of the bills that the given target bills were made from. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject link : Store.get().query(LINK, new QFilter("tbilltype", "=", entityNumber).and("tbillid", "in", billIds))) {
            result.computeIfAbsent(link.getString("sbilltype"), k -> new HashSet<>()).add(link.getLong("sbillid"));
        }
        return result;
    }

    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
        QFilter filter = new QFilter("tbilltype", "=", entityNumber).and("tbillid", "in", billIds);
        if (entryIds != null && entryIds.length > 0) {
            filter.and("tentryid", "in", entryIds);
        }
        List<BFRow> rows = new ArrayList<>();
        for (DynamicObject link : Store.get().query(LINK, filter)) {
            rows.add(new BFRow(new BFRowId(link.getLong("tbillid"), link.getLong("tentryid")),
                    new BFRowId(link.getLong("sbillid"), link.getLong("sentryid"))));
        }
        return rows;
    }
}
