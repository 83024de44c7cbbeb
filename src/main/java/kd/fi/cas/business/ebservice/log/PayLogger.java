package kd.fi.cas.business.ebservice.log;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 支付跟踪日志记录器
 */
public class PayLogger {
    private final Logger logger;

    private PayLogger(Class<?> cls) {
        this.logger = Logger.getLogger(cls.getName());
    }

    public static PayLogger create(Class<?> cls) {
        return new PayLogger(cls);
    }

    public void logBatch(List<Map<String, Object>> logs) {
        for (Map<String, Object> log : logs) {
            logger.log(log.get("error") == null ? Level.INFO : Level.SEVERE, "paytrace {0}", log);
        }
    }
}
