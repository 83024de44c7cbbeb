// Stand-in for the Cosmic platform (kd.bos): the rows of an import operation, through its import plug-ins.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each bill of the run is an imported row: beforeImportData gets its values (a reference or a nested object as a
 * map of its values); a row refused is dropped with its logs as errors; a reference whose map the plug-in gave an
 * "id" (or a "number" of an object of its entity) is set to that object, else cleared. After the run, afterImportData
 * gets each saved row's id.
 */
final class Imports {
    private Imports() {
    }

    static List<DynamicObject> before(List<IImportPlugin> plugins, List<DynamicObject> bills, OperateOption option, OperationResult result) {
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Map<String, Object> data = new HashMap<>();
            for (Map.Entry<String, Object> e : bill.rawValues().entrySet()) {
                Object v = bill.get(e.getKey());
                if (v instanceof DynamicObject) {
                    data.put(e.getKey(), new JSONObject(new HashMap<>(((DynamicObject) v).rawValues())));
                } else if (!(v instanceof DynamicObjectCollection)) {
                    data.put(e.getKey(), v);
                }
            }
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean ok = true;
            for (IImportPlugin p : plugins) {
                ok = ok && p.beforeImportData(data, new HashMap<>(option.getVariables()), logs);
            }
            errors(result, bill, logs);
            if (!ok) {
                continue;
            }
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Object own = bill.get(e.getKey());
                if (own instanceof DynamicObject && "object".equals(((DynamicObject) own).getDataEntityType().getName())) {
                    Map<?, ?> given = (Map<?, ?>) e.getValue();
                    DynamicProperty p = bill.getDataEntityType().getProperty(e.getKey());
                    String ref = p == null ? null : p.getRefEntity();
                    Object id = given.get("id");
                    if (id == null && ref != null && given.get("number") != null) {
                        DynamicObject found = QueryServiceHelper.queryOne(ref, "id", new QFilter[]{new QFilter("number", "=", given.get("number"))});
                        id = found == null ? null : found.get("id");
                    }
                    bill.set(e.getKey(), id == null || ref == null ? null : Store.get().resolve(new Ref(ref, Long.valueOf(id.toString()))));
                }
            }
            kept.add(bill);
        }
        return kept;
    }

    static void after(List<IImportPlugin> plugins, DynamicObject[] bills, OperationResult result) {
        for (DynamicObject bill : bills) {
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            for (IImportPlugin p : plugins) {
                p.afterImportData(new ArrayList<>(Collections.singletonList(bill.getPkValue())), logs);
            }
            errors(result, bill, logs);
        }
    }

    private static void errors(OperationResult result, DynamicObject bill, List<ImportLogger.ImportLog> logs) {
        for (ImportLogger.ImportLog log : logs) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setPkValue(bill.getPkValue());
            info.setMessage(log.getMessage());
            info.setLevel(ErrorLevel.Error);
            result.addErrorInfo(info);
        }
    }
}
