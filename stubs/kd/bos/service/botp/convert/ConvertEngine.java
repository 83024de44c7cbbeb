// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * A push makes one target object for each selected source bill, copying same-named fields (a target entity that
 * the metadata declares takes its declared fields and entries, another the source's header fields), then applies
 * the registry's conversion from the source to the target, and keeps the source→target link in the store.
 */
public class ConvertEngine {
    public ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        DynamicObjectType targetType = Metadata.type(args.getTargetEntityNumber());
        boolean declared = Metadata.entity(args.getTargetEntityNumber()).containsKey("fields");
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = Store.get().load(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(row.getPrimaryKeyValue(), String.format("源单 %s 不存在。", row.getPrimaryKeyValue())));
                continue;
            }
            DynamicObject target = new DynamicObject(targetType);
            copy(source, target, declared);
            JSONObject conversion = Metadata.conversion(args.getSourceEntityNumber(), args.getTargetEntityNumber());
            if (conversion != null) {
                convert(conversion, source, target);
            }
            for (Object rows : target.rawValues().values()) {
                if (rows instanceof DynamicObjectCollection) {
                    for (DynamicObject targetRow : (DynamicObjectCollection) rows) {
                        // Each target row's link rows get only sbillid here; the platform's link
                        // rows also carry the source entry's table id and row id.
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

    /**
     * Applies the registry's conversion: "set" gives fields a value (an object such as {"entity": …, "biztype": …}
     * names the first stored object of that entity with those values), "from" copies a source field to a target
     * field, and "rows" does the same for each entry's rows.
     */
    private static void convert(JSONObject conversion, DynamicObject source, DynamicObject target) {
        JSONObject set = conversion.getJSONObject("set");
        if (set != null) {
            set.forEach((name, value) -> target.set(name, value instanceof JSONObject ? find((JSONObject) value) : value));
        }
        from(conversion.getJSONObject("from"), source, target);
        JSONObject rows = conversion.getJSONObject("rows");
        if (rows != null) {
            for (String entry : rows.keySet()) {
                DynamicObjectCollection sourceRows = source.getDynamicObjectCollection(entry);
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entry);
                for (int i = 0; i < sourceRows.size() && i < targetRows.size(); i++) {
                    from(rows.getJSONObject(entry), sourceRows.get(i), targetRows.get(i));
                }
            }
        }
    }

    private static void from(JSONObject fields, DynamicObject source, DynamicObject target) {
        if (fields != null) {
            fields.forEach((name, sourceName) -> target.set(name, source.get((String) sourceName)));
        }
    }

    private static DynamicObject find(JSONObject ref) {
        List<QFilter> filters = new ArrayList<>();
        ref.forEach((name, value) -> {
            if (!"entity".equals(name)) {
                filters.add(new QFilter(name, "=", value));
            }
        });
        List<DynamicObject> found = Store.get().query(ref.getString("entity"), filters.toArray(new QFilter[0]));
        return found.isEmpty() ? null : found.get(0);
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
