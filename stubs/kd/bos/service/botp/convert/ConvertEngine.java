// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.service.botp.convert;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * A push makes one target object for each selected source bill, copying same-named fields (a target entity that
 * the metadata declares takes its declared fields and entries, another the source's header fields), and keeps
 * the source→target link in the store.
 */
public class ConvertEngine {
    public ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        DynamicObjectType targetType = Metadata.type(args.getTargetEntityNumber());
        boolean declared = Metadata.entity(args.getTargetEntityNumber()).containsKey("fields");
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = Store.get().load(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(row.getPrimaryKeyValue(), "源单不存在。"));
                continue;
            }
            DynamicObject target = new DynamicObject(targetType);
            copy(source, target, declared);
            for (Object rows : target.rawValues().values()) {
                if (rows instanceof DynamicObjectCollection) {
                    for (DynamicObject targetRow : (DynamicObjectCollection) rows) {
                        targetRow.getDynamicObjectCollection(((DynamicObjectCollection) rows).getDynamicObjectType().getName() + "_lk")
                                .addNew().set("sbillid", source.getPkValue());
                    }
                }
            }
            target.set("id", Store.get().genId());
            result.getTargets().add(target);
            result.getBillReports().add(new SourceBillReport(row.getPrimaryKeyValue(), null));
            DynamicObject link = new DynamicObject(Metadata.type(BFTrackerServiceHelper.LINK));
            link.set("sbilltype", args.getSourceEntityNumber());
            link.set("sbillid", source.getPkValue());
            link.set("tbilltype", args.getTargetEntityNumber());
            link.set("tbillid", target.getPkValue());
            Store.get().save(link);
        }
        return result;
    }

    private static void copy(DynamicObject source, DynamicObject target, boolean declared) {
        DynamicObjectType t = target.getDataEntityType();
        for (Map.Entry<String, Object> e : source.rawValues().entrySet()) {
            String name = e.getKey();
            if ("id".equals(name) || (declared && t.getProperty(name) == null)) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                if (declared && t.getProperty(name) instanceof DynamicCollectionProperty) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    for (DynamicObject sr : (DynamicObjectCollection) e.getValue()) {
                        copy(sr, rows.addNew(), true);
                    }
                }
                continue;
            }
            target.set(name, source.get(name));
        }
    }
}
