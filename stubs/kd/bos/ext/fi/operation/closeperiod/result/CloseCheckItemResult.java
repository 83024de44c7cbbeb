// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.ext.fi.operation.closeperiod.result;

/** The result of one close-period check item of a bill. */
public class CloseCheckItemResult {
    private final boolean success;
    private final String title;
    private final String message;
    private final String entity;

    private CloseCheckItemResult(boolean success, String title, String message, String entity) {
        this.success = success;
        this.title = title;
        this.message = message;
        this.entity = entity;
    }

    public static CloseCheckItemResult buildFailed(String title, String message, String icon, String entity, Object params) {
        return new CloseCheckItemResult(false, title, message, entity);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

}
