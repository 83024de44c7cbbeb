// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity;

/** A named SQL parameter; the stand-in binds parameters by position, so only the value counts. */
public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
