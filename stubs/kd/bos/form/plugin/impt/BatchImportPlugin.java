// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.Json;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * An import plug-in, run by the pipeline on the bills given as the import's rows (taken out of the store: they are
 * the import file's rows). save gets the rows as JSON (a reference as {"importprop":"id","id":..,"number":..}, a
 * nested object as its values); the default save makes the bills of the entity from the rows (a reference given by
 * other values is found by them in its entity) for the operation to go on with. A plug-in that saves otherwise
 * ends the operation with its ApiResult.
 */
public class BatchImportPlugin {
    protected ImportContext ctx;
    private List<DynamicObject> saved;

    /** The pipeline's part: the bills for the operation to go on with, or null when the plug-in saved otherwise. */
    public List<DynamicObject> importBills(String entity, List<DynamicObject> bills, OperateOption option, OperationResult result) {
        List<ImportBillData> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Store.get().delete(entity, bill.getPkValue());
            rows.add(new ImportBillData(toJson(bill)));
        }
        ctx = new ImportContext(entity, new HashMap<>(option.getVariables()));
        ImportLogger logger = new ImportLogger();
        ApiResult r = save(rows, logger);
        logger.getLogs().forEach(l -> error(result, l.getMessage()));
        if (!r.getSuccess()) {
            error(result, r.getMessage());
        }
        result.setSuccess(r.getSuccess());
        return saved;
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        saved = new ArrayList<>();
        DynamicObjectType type = Metadata.type(ctx.getBillFormId());
        for (ImportBillData row : rowdatas) {
            saved.add(Json.toObject(type, refs(type, row.getData())));
        }
        return ApiResult.success(null);
    }

    private static void error(OperationResult result, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setMessage(message);
        info.setLevel(ErrorLevel.Error);
        result.addErrorInfo(info);
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (String key : obj.rawValues().keySet()) {
            Object v = obj.get(key);
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(toJson(row)));
                v = rows;
            } else if (v instanceof DynamicObject && "object".equals(((DynamicObject) v).getDataEntityType().getName())) {
                v = toJson((DynamicObject) v);
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                JSONObject r = new JSONObject(true);
                r.put("importprop", "id");
                r.put("id", ref.getPkValue());
                r.put("number", ref.getString("number"));
                v = r;
            }
            json.put(key, v);
        }
        return json;
    }

    /** The row with each reference as {"entity","id"}: by id where given, else found by its values. */
    private static JSONObject refs(DynamicObjectType type, Map<String, Object> row) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            DynamicProperty p = type.getProperty(e.getKey());
            if (v instanceof List) {
                DynamicObjectType entry = type.getOrAddEntry(e.getKey());
                JSONArray rows = new JSONArray();
                ((List<?>) v).forEach(r -> rows.add(refs(entry, (Map<String, Object>) r)));
                v = rows;
            } else if (v instanceof Map && p != null && p.getRefEntity() != null) {
                Map<String, Object> m = (Map<String, Object>) v;
                Object id = m.get("id");
                if (!"id".equals(m.get("importprop"))) {
                    List<QFilter> filters = new ArrayList<>();
                    m.forEach((k, x) -> filters.add(new QFilter(k, "=", x)));
                    List<DynamicObject> found = Store.get().query(p.getRefEntity(), filters.toArray(new QFilter[0]));
                    id = found.isEmpty() ? null : found.get(0).getPkValue();
                }
                JSONObject r = new JSONObject();
                r.put("entity", p.getRefEntity());
                r.put("id", id);
                v = id == null ? null : r;
            }
            json.put(e.getKey(), v);
        }
        return json;
    }
}
