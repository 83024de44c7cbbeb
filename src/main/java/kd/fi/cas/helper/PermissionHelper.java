/*
 * Checks a function permission item for the current request's user in an org.
 */
package kd.fi.cas.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能权限校验
 */
public class PermissionHelper {

    /**
     * 当前用户在组织下对实体的权限项是否有权
     */
    public static boolean checkCurrentUserPermission(String appId, Long orgId, String entityNum, String permItemId) {
        // The platform returns a number; only 1 counts as granted, and any other value as denied.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId, entityNum, permItemId) == 1;
    }
}
