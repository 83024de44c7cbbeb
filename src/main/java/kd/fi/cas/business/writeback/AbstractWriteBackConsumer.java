/*
 * Writes back to, or validates, the source bills of cash bills. The route depends on the text
 * before the first underscore in the source entity name. Other applications get a parameter map
 * through ICasBillWriteBackService, with the cloud picked from two fixed lists. For cas sources,
 * each bill's source is checked for existence. For non-validate operations it is then loaded,
 * handed to the subclass's writeSource, and saved only when writeSource reports a change. Every
 * outcome is the code/errorInfo map built by result, or whatever the remote service returns.
 */
package kd.fi.cas.business.writeback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 回写消费者：其他应用的源单交给该应用的回写服务（ICasBillWriteBackService），出纳自己的源单在本应用内回写
 */
public abstract class AbstractWriteBackConsumer {
    /**
     * Applications listed here go to the fi cloud, those in SCM_APPS to scm, and any other non-cas
     * application falls through to tmc.
     */
    private static final List<String> FI_APPS = Arrays.asList("ap", "ar", "er", "fr", "gl", "fa");
    private static final List<String> SCM_APPS = Arrays.asList("pm", "sm", "im", "conm");

    /**
     * 回写或校验源单，返回结果 {code: "0"成功, errorInfo: 错误信息}；源单在其他应用时返回其回写服务的结果
     */
    public Object writeBack(DynamicObject[] bills, String sourceEntity, WriteBackOperateEnum operate, Map<String, Object> param) {
        // Empty input makes no remote call and no query, and counts as success.
        if (bills == null || bills.length == 0 || sourceEntity == null || sourceEntity.trim().isEmpty()) {
            return result(null);
        }
        // For "ap_finapbill" the application is "ap". A name without an underscore, or one
        // starting with it (index 0), is used whole.
        int index = sourceEntity.indexOf('_');
        String app = index > 0 ? sourceEntity.substring(0, index) : sourceEntity;
        if (!"cas".equals(app)) {
            // A copy, so the keys added below never change the caller's map.
            Map<String, Object> serviceParam = param == null ? new HashMap<>(4) : new HashMap<>(param);
            serviceParam.put("dataEntities", bills);
            serviceParam.put("operate", operate.getValue());
            // The bill type comes from the first bill only, so one call should carry bills of a
            // single entity type.
            serviceParam.put("billType", bills[0].getDataEntityType().getName());
            serviceParam.put("sourceBillType", sourceEntity);
            // For example, "ar" maps to fi, "im" to scm, and an unlisted application such as "cdm"
            // to tmc.
            String cloud = FI_APPS.contains(app) ? "fi" : (SCM_APPS.contains(app) ? "scm" : "tmc");
            return DispatchServiceHelper.invokeBizService(cloud, app, "ICasBillWriteBackService", "execute", serviceParam);
        }
        for (DynamicObject bill : bills) {
            Object sourceId = bill.get("sourcebillid");
            // The first bill whose source is missing ends the loop with a failure result. Sources
            // already saved for earlier bills are not undone here.
            if (!QueryServiceHelper.exists(sourceEntity, sourceId)) {
                return result(String.format(ResManager.loadKDString("单据%s的源单已不存在，无法回写。", "AbstractWriteBackConsumer_0", "fi-cas-business", new Object[0]), bill.getString("billno")));
            }
            // Validate operations stop after the existence check, so nothing is loaded or saved
            // for them.
            if (!operate.isValidate()) {
                DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceId, sourceEntity);
                // A null param becomes an empty map, so writeSource and linkedRows can call get on
                // it without a null check.
                if (writeSource(bill, source, operate, param == null ? new HashMap<>(0) : param)) {
                    SaveServiceHelper.save(new DynamicObject[]{source});
                }
            }
        }
        return result(null);
    }

    /**
     * 把本单的结果写到出纳源单上，有改动时返回 true
     */
    protected abstract boolean writeSource(DynamicObject bill, DynamicObject source, WriteBackOperateEnum operate, Map<String, Object> param);

    /**
     * 源单分录中与本单分录（链接字段 linkField 指向源单分录id）对应的行；entryPks 不为空时只取其中的本单分录
     */
    @SuppressWarnings("unchecked")
    protected Map<DynamicObject, DynamicObject> linkedRows(DynamicObject bill, DynamicObject source, String linkField, Map<String, Object> param) {
        // Ids are compared as strings, so a Long 101 in entryPks matches an entry whose primary
        // key is 101. A null list means all entries.
        List<Object> entryPks = (List<Object>) param.get("entryPks");
        DynamicObjectCollection sourceRows = source.getDynamicObjectCollection("entry");
        Map<DynamicObject, DynamicObject> rows = new HashMap<>(8);
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            if (entryPks != null && entryPks.stream().noneMatch(pk -> String.valueOf(pk).equals(String.valueOf(row.getPkValue())))) {
                continue;
            }
            long sourceEntryId = row.getLong(linkField);
            // A linear search of the source entries for the id held in the link field. Bill
            // entries with no match are left out of the map.
            sourceRows.stream().filter(s -> s.getLong("id") == sourceEntryId).findFirst().ifPresent(s -> rows.put(row, s));
        }
        return rows;
    }

    /**
     * The code is "0" when errorInfo is null and "1" otherwise, which is what WriteBackTaskHelper
     * and WriteBackValidateHelper test.
     */
    public static Map<String, Object> result(String errorInfo) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("code", errorInfo == null ? "0" : "1");
        result.put("errorInfo", errorInfo);
        return result;
    }
}
