/*
 * Collects one ordered map per bill for PayLogger.logBatch, holding the bill's identity, the trace
 * step and action, the message, the error and the creation time.
 */
package kd.fi.cas.business.ebservice.log.builder;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款类单据的支付跟踪日志：每张单据一条
 */
public class PayTraceLogPayBillBuilder {
    private final List<Map<String, Object>> logs;

    public PayTraceLogPayBillBuilder(int size) {
        this.logs = new ArrayList<>(size);
    }

    /**
     * The argument order differs from addLog: here level comes before message, and the constructor
     * reorders the arguments when it delegates.
     */
    public PayTraceLogPayBillBuilder(List<DynamicObject> bills, String level, String step, String action, String message, String error) {
        this(bills.size());
        for (DynamicObject bill : bills) {
            addLog(bill, message, level, step, action, error);
        }
    }

    public PayTraceLogPayBillBuilder addLog(DynamicObject bill, String message, String level, String step, String action, String error) {
        // LinkedHashMap keeps insertion order, so a logged record prints its keys in this order.
        Map<String, Object> log = new LinkedHashMap<>(12);
        log.put("billtype", bill.getDataEntityType().getName());
        log.put("billid", bill.getPkValue());
        log.put("billno", bill.getString("billno"));
        log.put("level", level);
        log.put("step", step);
        log.put("action", action);
        log.put("message", message);
        log.put("error", error);
        log.put("time", new Date());
        logs.add(log);
        return this;
    }

    public List<Map<String, Object>> build() {
        // Returns the same list it fills, so later addLog calls still show up in it.
        return logs;
    }
}
