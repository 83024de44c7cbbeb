// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.openapi.common.result;

/** The result of an OpenAPI call. */
public class OpenApiResult {
    private final boolean status;
    private final String message;
    private final Object data;

    public OpenApiResult(boolean status, String message, Object data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
