// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

/** An import operation's plug-in: each row before it is saved (false refuses it), then the saved row's id. */
public interface IImportPlugin {
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
        return true;
    }

    default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> logs) {
    }
}
