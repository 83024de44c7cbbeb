/*
 * Checks each imported cas_fundflowitem row before the platform writes it, then audits the saved
 * records and derives their hierarchy fields. beforeImportData blocks overwriting an enabled item
 * when the import type is not "new". It also requires a create org that exists in bos_org and
 * resolves the parent's id from its number. Any exception becomes an import log entry, and the row
 * is rejected by returning false. afterImportData reloads each saved id, sets it to audited, takes
 * direction, level and long number from its parent, and runs the save operation on it again.
 */
package kd.fi.cas.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.DirectionEnum;

/**
 * @Description: 资金流量项目 导入插件
 */
public class FundFlowItemImportOp implements IImportPlugin {
    /**
     * Throws a KDBizException with a localized message naming title only when the key maps to null
     * or is absent. beforeImportData catches it and writes it to the import log for that row.
     */
    public void checkNull(Map<String, Object> data, String key, String title) throws Exception {
        Object value = data.get(key);
        if (value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("请填写“%s”。", "FundFlowItemImportOp_3", "fi-cas-opplugin", new Object[0]), new Object[]{title}));
        }
    }

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        IImportPlugin.super.beforeImportData(data,option,importlogs);
        try {
            // Any import type other than "new" may replace an existing item with the same number.
            // An item whose enable field is "1" blocks the row, while a missing or disabled item
            // lets it pass.
            if (!"new".equals(option.get("importtype"))) {
                DynamicObject fFItem = QueryServiceHelper.queryOne("cas_fundflowitem", "id,enable,status", new QFilter[]{new QFilter("number", "=", data.get("number"))});
                if (fFItem != null && "1".equals(fFItem.getString("enable"))) {
                    throw new Exception(ResManager.loadKDString("已启用状态数据不允许覆盖。", "FundFlowItemImportOp_0", "fi-cas-opplugin", new Object[0]));
                }
            }

            checkNull(data, "createorg", ResManager.loadKDString("创建组织", "FundFlowItemImportOp_1", "fi-cas-opplugin", new Object[0]));
            // The createorg cell arrives as JSON text. Its number key is the value matched against
            // bos_org numbers, and no match rejects the row.
            HashMap<String, Object> orgMap = (HashMap<String, Object>) JSONUtils.cast(data.get("createorg").toString(), HashMap.class);
            Object orgNumber = orgMap.get("number");
            QFilter orgFilter = new QFilter("number", "=", orgNumber);
            DynamicObject[] load = BusinessDataServiceHelper.load("bos_org", "id", new QFilter[]{orgFilter});
            if (load.length == 0) {
                throw new KDBizException(ResManager.loadKDString("该“创建组织”不存在。", "FundFlowItemImportOp_2", "fi-cas-opplugin", new Object[0]));
            }

            // 设置上级id
            Map<String, String> parent = (Map) data.get("parent");
            // A row without a parent is accepted without further lookups.
            if (parent == null) {
                return true;
            } else {
                DynamicObject parentFFItem = QueryServiceHelper.queryOne("cas_fundflowitem", "id,direction,property", new QFilter[]{new QFilter("number", "=", parent.get("number"))});
                if (parentFFItem != null) {
                    // Writing the id into the same map the importer reads lets the parent
                    // reference resolve by id. If no item has that number, the map is left as
                    // imported.
                    parent.put("id", parentFFItem.getString("id"));
                }
            }
            return true;
        } catch (Exception exc) {
            // Both branches log only the message. Returning false tells the importer not to import
            // this row, so the other rows are still imported.
            if (exc instanceof KDBizException) {
                importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
            } else {
                importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
            }
            return false;
        }
    }

    @Override
    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
        IImportPlugin.super.afterImportData(pkIds, importlogs);
        for (Object pkId : pkIds) {
            // Each id is reloaded as a full record so the parent and its fields can be read before
            // the record is changed.
            DynamicObject fFItem = BusinessDataServiceHelper.loadSingle(pkId, "cas_fundflowitem");
            fFItem.set("status", BillStatusEnum.AUDIT.getValue());
            // 设置方向、长编码、级次
            DynamicObject parentFFItem = fFItem.getDynamicObject("parent");
            if (parentFFItem != null) {
                // A parent whose direction is INOROUT leaves the child's imported direction in
                // place. Any other parent direction is copied to the child.
                if (!DirectionEnum.INOROUT.getValue().equals(parentFFItem.getString("direction"))){
                    fFItem.set("direction",parentFFItem.getString("direction"));
                }
                // Example: a parent at level 2 with long number "01.02" and a child numbered "03"
                // give level 3 and long number "01.02.03". Items with no parent keep their
                // imported level and long number.
                fFItem.set("level",parentFFItem.getInt("level") + 1);
                fFItem.set("longnumber",parentFFItem.getString("longnumber") + "." + fFItem.getString("number"));

            }
            OperationServiceImpl impl = new OperationServiceImpl();
            // Runs the entity's save operation with one call per record, so the status change and
            // derived fields are written item by item.
            impl.invokeOperation("save", new DynamicObject[]{fFItem}, null);
        }
    }
}
