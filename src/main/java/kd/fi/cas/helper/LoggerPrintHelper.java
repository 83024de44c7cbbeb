/*
 * Formats a collection as comma-separated text for log lines; null gives an empty string, and null
 * elements print as null.
 */
package kd.fi.cas.helper;

import java.util.Collection;

/**
 * 日志打印辅助
 */
public class LoggerPrintHelper {

    /**
     * 集合打印为以逗号分隔的文本
     */
    public static String printCollectionLogger(Collection<?> collection) {
        if (collection == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : collection) {
            sb.append(sb.length() == 0 ? "" : ",").append(o);
        }
        return sb.toString();
    }
}
