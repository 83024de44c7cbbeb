/*
 * Repairs push-down links for a saved bill. For each row of the given entry with no link targeting
 * it, a link record is built that points at the source bill and at the source entry id stored on
 * the row. All new links are then saved in one call.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 整单下推时补全分录行与源单的关联关系
 */
public class BotpFixLinkHelper {

    /**
     * 分录行没有关联记录时，按源单id与行上的源单分录id补一条
     */
    public void fixRowLink(DynamicObject bill, String entryKey, String srcTypeField, String srcBillId, String srcEntryKey, String srcEntryIdField) {
        String srcType = bill.getString(srcTypeField);
        // Nothing is done when the source type or source id is empty, or when the bill is unsaved
        // and id 0 cannot be a link target.
        if (CasHelper.isEmpty(srcType) || CasHelper.isEmpty(srcBillId) || bill.getLong("id") == 0L) {
            return;
        }
        String entity = bill.getDataEntityType().getName();
        List<DynamicObject> links = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            QFilter filter = new QFilter("tbilltype", "=", entity).and("tbillid", "=", bill.getLong("id")).and("tentryid", "=", row.getLong("id"));
            // One existence query runs per row. Rows with any existing link are skipped, so
            // repeated calls add no duplicates.
            if (QueryServiceHelper.exists(BFTrackerServiceHelper.LINK, new QFilter[]{filter})) {
                continue;
            }
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(BFTrackerServiceHelper.LINK);
            link.set("sbilltype", srcType);
            // srcBillId must be numeric, or Long.valueOf throws NumberFormatException.
            link.set("sbillid", Long.valueOf(srcBillId));
            link.set("sentryid", row.getLong(srcEntryIdField));
            link.set("tbilltype", entity);
            link.set("tbillid", bill.getLong("id"));
            link.set("tentryid", row.getLong("id"));
            links.add(link);
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
    }
}
