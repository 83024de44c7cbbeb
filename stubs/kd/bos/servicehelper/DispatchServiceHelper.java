// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper;

import kd.bos.host.Services;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        return Services.invoke(cloudId, appId, serviceName, methodName, paras);
    }
}
