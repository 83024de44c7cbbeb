// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Permissions are granted; the users of a role are the store's perm_userrole objects (user, roleid). */
public class PermissionServiceHelper {
    /**
     * Always 1 here, whatever the user or item, while the platform checks the user's rights.
     */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return 1;
    }

    public static List<Long> getUsersByRoleID(String roleId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : Store.get().query("perm_userrole", new QFilter("roleid", "=", roleId))) {
            ids.add(row.getLong("user.id"));
        }
        return ids;
    }
}
