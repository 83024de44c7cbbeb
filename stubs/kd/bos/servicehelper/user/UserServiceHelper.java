// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Users are the store's bos_user objects: enable "0"/false means disabled; entryentity.dpt names their orgs. */
public class UserServiceHelper {
    public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long id : userIds) {
            DynamicObject user = Store.get().load("bos_user", id);
            String enable = user == null ? "0" : String.valueOf(user.get("enable"));
            result.put(id, !"0".equals(enable) && !"false".equals(enable));
        }
        return result;
    }

    public static Set<Long> getAllUsersOfOrg(int level, List<Long> orgIds, boolean includeSub, boolean onlyEnable) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject user : Store.get().query("bos_user", new QFilter("entryentity.dpt", "in", orgIds))) {
            ids.add(user.getLong("id"));
        }
        return ids;
    }
}
