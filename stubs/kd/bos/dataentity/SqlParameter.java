// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity;

/** A named SQL parameter; the stand-in binds parameters by position, so only the value counts. */
public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
