// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.host.Services;

/**
 * Distributed transactions in process: a registered service runs at once, its parameter handed to its
 * "execute" method (the cas app's own services, from the registry; another app's call is kept).
 */
public class ECGlobalSession {
    private static final ThreadLocal<ECSession> SESSION = new ThreadLocal<>();

    public static ECSession current() {
        return SESSION.get();
    }

    public static void begin(String businessName, DBRoute route, boolean async) {
        SESSION.set(new ECSession(businessName));
    }

    public static void setAsync(boolean async) {
    }

    public static void setBusinessType(String businessType) {
    }

    public static void setBusinessInfo(List<String> businessInfo) {
    }

    public static void register(String cloud, String app, String serviceName, Object param) {
        Services.invoke(cloud, app, serviceName, "execute", param);
    }

    public static void register(String cloud, String app, String serviceName, Object param, String entityNumber, String desc) {
        register(cloud, app, serviceName, param);
    }
}
