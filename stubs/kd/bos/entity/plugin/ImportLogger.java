// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.plugin;

public class ImportLogger {
    private final java.util.List<ImportLog> logs = new java.util.ArrayList<>();

    public java.util.List<ImportLog> getLogs() {
        return logs;
    }

    /** One message of an import, for a row. */
    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
