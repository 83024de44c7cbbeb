// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.validate;

/** Codes of validation errors. */
public enum ValidataErrorCode {
    AttTimeout("errorcode_attTimeout");

    private final String code;

    ValidataErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
