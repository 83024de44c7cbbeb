// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.db;

/** A database route; the stand-in has one store for all routes. */
public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
