// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.orm.query;

/** Compare operators of QFilter. */
public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
}
