// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.api;

/** The result of an API call: success, message and data. */
public class ApiResult {
    private boolean success;
    private String message;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.message = message;
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
