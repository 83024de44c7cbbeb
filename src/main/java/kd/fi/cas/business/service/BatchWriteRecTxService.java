/*
 * Loads receipt bills by id, keeps those whose source type starts with "ar_", groups them by
 * source type, and calls RecWriteBackConsumer once per group with RECEIVE or CANCELRECEIVE. A map
 * result with a non-zero code throws, and the groups after it are not processed. Null or empty ids
 * do nothing.
 */
package kd.fi.cas.business.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.pojo.RecParam;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 分布式事务服务 BatchWriteRecTxService：收款单收款（rec）、取消收款（cancelRec）后，把收款结果回写到来源的应收单据
 */
public class BatchWriteRecTxService {

    @SuppressWarnings("unchecked")
    public void execute(RecParam param) {
        if (param.getIds() == null || param.getIds().isEmpty()) {
            return;
        }
        // Only the exact value "cancelRec" cancels. Any other operate, including null, is treated
        // as receive.
        WriteBackOperateEnum operate = "cancelRec".equals(param.getOperate()) ? WriteBackOperateEnum.CANCELRECEIVE : WriteBackOperateEnum.RECEIVE;
        DynamicObject[] recBills = BusinessDataServiceHelper.load(param.getIds().toArray(), MetadataServiceHelper.getDataEntityType("cas_recbill"));
        // Bills with no source type, or with a source that does not start with ar_, are dropped
        // and not written back. The order of the groups is not fixed.
        Map<String, List<DynamicObject>> bySource = java.util.Arrays.stream(recBills)
                .filter(b -> b.getString("sourcebilltype") != null && b.getString("sourcebilltype").startsWith("ar_"))
                .collect(Collectors.groupingBy(b -> b.getString("sourcebilltype")));
        RecWriteBackConsumer consumer = new RecWriteBackConsumer();
        for (Map.Entry<String, List<DynamicObject>> entry : bySource.entrySet()) {
            Object result = consumer.writeBack(entry.getValue().toArray(new DynamicObject[0]), entry.getKey(), operate, null);
            // A result fails only when it is a map whose code is present and is not "0". Non-map
            // results and results without a code pass. For example, a code of 1 throws with the
            // errorInfo text.
            if (result instanceof Map && ((Map<String, Object>) result).get("code") != null && !"0".equals(String.valueOf(((Map<String, Object>) result).get("code")))) {
                throw new KDBizException(String.valueOf(((Map<String, Object>) result).get("errorInfo")));
            }
        }
    }
}
