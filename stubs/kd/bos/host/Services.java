// Stand-in for the Cosmic platform (kd.bos): services reached by cloud, app and name.
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cas app's own services are found through the project's registry ("services" → app → name → class) and
 * run at once. Other apps are hosts: each call is kept (calls()) and answered as an app that holds none of
 * these bills would: null.
 */
public final class Services {
    private static final List<Object[]> CALLS = new ArrayList<>();
    /** Where a caller needs another answer than null: app.service.method -> the answer of an app holding none of these bills. */
    private static final Map<String, Object> ANSWERS = new HashMap<>();

    static {
        ANSWERS.put("bei.ebService.sync", "[]");
        ANSWERS.put("psd.tmcPayScheService.isSchePayBill", Boolean.FALSE);
        ANSWERS.put("ap.RefundAndRenoteValidateService.validate", Collections.singletonMap("code", "0"));
    }

    private Services() {
    }

    /** Every call made to another app: cloud, app, service, method, parameters. */
    public static synchronized List<Object[]> calls() {
        return CALLS;
    }

    public static Object invoke(String cloud, String app, String service, String method, Object... params) {
        String className = Metadata.service(app, service);
        if (className == null) {
            synchronized (Services.class) {
                CALLS.add(new Object[]{cloud, app, service, method, params});
            }
            return ANSWERS.get(app + "." + service + "." + method);
        }
        Object target = Operations.create(className);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == (params == null ? 0 : params.length)) {
                try {
                    return m.invoke(target, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException(String.format("service %s.%s has no method %s", app, service, method));
    }
}
