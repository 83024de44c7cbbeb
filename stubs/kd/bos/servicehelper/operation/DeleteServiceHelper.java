// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Removes objects from the in-memory store; answers how many were removed. */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject obj : Store.get().query(entityName, filters)) {
            n += Store.get().delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += Store.get().delete(type.getName(), pk) ? 1 : 0;
        }
        return n;
    }
}
