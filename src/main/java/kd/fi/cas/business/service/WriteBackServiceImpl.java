/*
 * Passes bills' results back to their source bills, using one shared instance whose only per-call
 * state is an operate option held per thread. Callers call setOption on the thread first. That
 * option's variables are copied into a fresh parameter map for every consumer call, or an empty
 * map is used when no option is set. batchWrite queues a realtime task for each bill that has a
 * non-blank source type. validate instead builds the consumer class itself, runs its writeBack on
 * the single bill and turns a non-"0" result code into the returned error text.
 */
package kd.fi.cas.business.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 回写服务：批量回写各单据的源单，校验时返回错误信息
 */
public class WriteBackServiceImpl {
    private static final WriteBackServiceImpl INSTANCE = new WriteBackServiceImpl();

    /**
     * Visible only to the thread that set it; nothing in this class removes it, so it stays in
     * force for later calls on that thread until setOption replaces it.
     */
    private final ThreadLocal<OperateOption> option = new ThreadLocal<>();

    public static WriteBackServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Must run on the same thread before batchWrite or validate for its variables to reach the
     * consumer.
     */
    public void setOption(OperateOption option) {
        this.option.set(option);
    }

    /**
     * 有来源单据的单据逐张回写源单
     */
    public void batchWrite(List<DynamicObject> bills, WriteBackOperateEnum operate, Class<? extends AbstractWriteBackConsumer> consumer) {
        for (DynamicObject bill : bills) {
            String sourceBillType = bill.getString("sourcebilltype");
            // A source type of only spaces trims to empty, so that bill gets no task.
            if (sourceBillType != null && !sourceBillType.trim().isEmpty()) {
                WriteBackTaskHelper.addRealtimeTask(bill, sourceBillType, operate, consumer, optionParam());
            }
        }
    }

    public String validate(DynamicObject bill, WriteBackOperateEnum operate, Class<? extends AbstractWriteBackConsumer> consumer, String sourceBillType) {
        // Passing true means every non-blank source type is checked through the consumer.
        return validate(bill, operate, consumer, sourceBillType, true);
    }

    /**
     * 向源单校验本次操作，通过时返回 null
     *
     * @param callService 是否调用源单所在应用的回写服务校验（费用报销的源单由其自己校验时为 false）
     */
    @SuppressWarnings("unchecked")
    public String validate(DynamicObject bill, WriteBackOperateEnum operate, Class<? extends AbstractWriteBackConsumer> consumer,
                           String sourceBillType, boolean callService) {
        if (sourceBillType == null || sourceBillType.trim().isEmpty()) {
            return null;
        }
        // With callService false, only source types starting with "cas_" are checked, so
        // "ap_payapply" returns null (passes) without building a consumer.
        if (!callService && !sourceBillType.startsWith("cas_")) {
            return null;
        }
        Object result;
        try {
            // A new consumer comes from its no-arg constructor on each call, and the bill is
            // wrapped as a one-element array.
            result = consumer.newInstance().writeBack(new DynamicObject[]{bill}, sourceBillType, operate, optionParam());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Any Map whose code is not "0" fails, including a missing code, which becomes "null".
        // Non-Map results, null among them, pass.
        if (result instanceof Map && !"0".equals(String.valueOf(((Map<String, Object>) result).get("code")))) {
            return String.valueOf(((Map<String, Object>) result).get("errorInfo"));
        }
        return null;
    }

    private Map<String, Object> optionParam() {
        OperateOption current = option.get();
        // Always a new map, so a consumer that adds or removes keys does not change the option's
        // own variables.
        return current == null ? new HashMap<>(0) : new HashMap<>(current.getVariables());
    }
}
