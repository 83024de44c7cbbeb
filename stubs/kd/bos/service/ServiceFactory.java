// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;

/** Platform services by interface: code rules number bills in sequence per entity; others are absent (null). */
public class ServiceFactory {
    private static final Map<String, AtomicLong> NUMBERS = new ConcurrentHashMap<>();
    private static final ICodeRuleService CODE_RULE = (entity, data, orgId) ->
            String.format("%s-%06d", entity.toUpperCase(), NUMBERS.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet());

    public static <T> T getService(Class<T> type) {
        return type == ICodeRuleService.class ? type.cast(CODE_RULE) : null;
    }
}
