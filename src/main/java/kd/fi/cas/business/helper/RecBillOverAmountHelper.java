/*
 * Sends a receipt or claim bill to the write-back service of each distinct core bill type that its
 * entries reference, either only validating or applying. The application is the part of the core
 * bill type before the first underscore, and CasHelper.cloudOf resolves the cloud from that
 * application. In validate mode, a non-blank errorInfo in a returned map stops processing with a
 * KDBizException. Any types after that one are not called.
 */
package kd.fi.cas.business.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * 收款单、认领单对核心单据（销售订单、合同等）的超额收款回写与校验
 */
public class RecBillOverAmountHelper {

    /**
     * 按分录的核心单据类型，调用核心单据所在应用的回写服务
     *
     * @param bill       收款单或认领单
     * @param operate    回写操作
     * @param isValidate 是否只校验：校验不通过时抛出异常
     */
    public static void getWriteBackVad(DynamicObject bill, WriteBackOperateEnum operate, boolean isValidate) {
        // 收款单分录为 entry，认领单分录为 entryentity
        String entryName = "cas_recbill".equals(bill.getDataEntityType().getName()) ? "entry" : "entryentity";
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryName);
        // The LinkedHashSet dispatches each core bill type once, in the order it first appears.
        // Rows with a blank type or a core bill id of 0 are ignored.
        Set<String> coreBillTypes = new LinkedHashSet<>(4);
        for (DynamicObject entry : entries) {
            String coreBillType = entry.getString("e_corebilltype");
            if (coreBillType != null && !coreBillType.trim().isEmpty() && entry.getLong("e_corebillid") != 0L) {
                coreBillTypes.add(coreBillType);
            }
        }
        for (String coreBillType : coreBillTypes) {
            int index = coreBillType.indexOf('_');
            // Example: sal_order gives the app sal. A type with no underscore, or one that starts
            // with an underscore, is used whole.
            String app = index > 0 ? coreBillType.substring(0, index) : coreBillType;
            Map<String, Object> param = new HashMap<>(8);
            param.put("dataEntities", new DynamicObject[]{bill});
            param.put("operate", operate.getValue());
            param.put("billType", bill.getDataEntityType().getName());
            param.put("coreBillType", coreBillType);
            param.put("isValidate", isValidate);
            Object result = DispatchServiceHelper.invokeBizService(CasHelper.cloudOf(app), app, "ICasBillWriteBackService", "execute", param);
            // A result that is not a map, or that has no errorInfo, counts as no error. Each call
            // sends the whole bill, not only the rows of that core type.
            String errorInfo = result instanceof Map ? (String) ((Map<?, ?>) result).get("errorInfo") : null;
            if (isValidate && errorInfo != null && !errorInfo.trim().isEmpty()) {
                throw new KDBizException(errorInfo);
            }
        }
    }
}
