/*
 * Writes pay-trace records to the log of the class given to create, one line per record.
 */
package kd.fi.cas.business.ebservice.log;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 支付跟踪日志记录器
 */
public class PayLogger {
    private final Log logger;

    private PayLogger(Class<?> cls) {
        this.logger = LogFactory.getLog(cls);
    }

    public static PayLogger create(Class<?> cls) {
        return new PayLogger(cls);
    }

    public void logBatch(List<Map<String, Object>> logs) {
        for (Map<String, Object> log : logs) {
            // Any non-null error value sends the record to error level; everything else goes to
            // info.
            if (log.get("error") == null) {
                logger.info("paytrace {}", log);
            } else {
                logger.error("paytrace {}", log);
            }
        }
    }
}
