// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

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
