/*
 * Runs write-back at once through a consumer created by reflection and turns a failed result map
 * into a KDBizException. Single-bill calls wrap the bill in an array. The task-list variant loads
 * each task's bill, copies its parameters, adds pay-schedule fields when present, and stops at the
 * first failure. batchAddWriteBackTask returns the raw result and leaves checking it to the
 * caller.
 */
package kd.fi.cas.business.writeback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.info.WriteBackTaskInfo;

/**
 * 回写任务：实时任务立即由消费者回写源单，回写失败时抛出异常
 */
public class WriteBackTaskHelper {

    public static void addRealtimeTask(DynamicObject bill, String sourceEntity, WriteBackOperateEnum operate,
                                       Class<? extends AbstractWriteBackConsumer> consumer) {
        addRealtimeTask(bill, sourceEntity, operate, consumer, null);
    }

    public static void addRealtimeTask(DynamicObject bill, String sourceEntity, WriteBackOperateEnum operate,
                                       Class<? extends AbstractWriteBackConsumer> consumer, Map<String, Object> param) {
        // A fresh consumer instance for every single-bill call.
        Object result = newConsumer(consumer).writeBack(new DynamicObject[]{bill}, sourceEntity, operate, param);
        dealResult(result);
    }

    /**
     * 按任务信息加载单据并回写各自的源单
     */
    public static void batchAddRealtimeTaskList(List<WriteBackTaskInfo> taskInfos, WriteBackOperateEnum operate,
                                                Class<? extends AbstractWriteBackConsumer> consumer) {
        // One consumer instance serves every task in the list.
        AbstractWriteBackConsumer writeBackConsumer = newConsumer(consumer);
        for (WriteBackTaskInfo taskInfo : taskInfos) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(new Object[]{taskInfo.getBillId()},
                    MetadataServiceHelper.getDataEntityType(taskInfo.getDataEntity()));
            // A bill no longer loadable by its id yields an empty array and is skipped without
            // error.
            if (bills.length == 0) {
                continue;
            }
            // The task's own parameter map is copied, so adding pay-schedule keys leaves it
            // unchanged.
            Map<String, Object> param = taskInfo.getParam() == null ? new HashMap<>(4) : new HashMap<>(taskInfo.getParam());
            // The four pay-schedule keys are added only when isPayScheBack is a non-empty string.
            // An empty string counts as absent.
            if (taskInfo.getIsPayScheBack() != null && !taskInfo.getIsPayScheBack().isEmpty()) {
                param.put("isPayScheBack", taskInfo.getIsPayScheBack());
                param.put("payScheRelease", taskInfo.getPayScheRelease());
                param.put("payScheOPType", taskInfo.getPayScheOPType());
                param.put("delPayApplyBillIds", taskInfo.getDelPayApplyBillIds());
            }
            // A failure throws here, so later tasks are not run while earlier tasks' write-backs
            // stay done.
            dealResult(writeBackConsumer.writeBack(bills, taskInfo.getSourceEntity(), operate, param));
        }
    }

    /**
     * 同一源单类型的单据一起回写（或校验），返回回写结果
     */
    public static Object batchAddWriteBackTask(DynamicObject[] bills, String sourceEntity, WriteBackOperateEnum operate,
                                               AbstractWriteBackConsumer consumer, Map<String, Object> param) {
        return consumer.writeBack(bills, sourceEntity, operate, param);
    }

    private static AbstractWriteBackConsumer newConsumer(Class<? extends AbstractWriteBackConsumer> consumer) {
        try {
            // Needs an accessible no-argument constructor. CancelRefundWriteBackConsumer, which
            // only has a two-argument constructor, ends up as an IllegalStateException here.
            return consumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void dealResult(Object result) {
        // Non-map results pass. A map without code also fails, because String.valueOf(null) gives
        // "null", not "0".
        if (result instanceof Map && !"0".equals(String.valueOf(((Map<String, Object>) result).get("code")))) {
            throw new KDBizException(String.valueOf(((Map<String, Object>) result).get("errorInfo")));
        }
    }
}
