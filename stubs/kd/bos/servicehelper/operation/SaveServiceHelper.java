// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

/** Writes objects to the in-memory store, giving ids to new objects and entry rows. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (int i = 0; i < dataEntities.length; i++) {
            Store.get().save(dataEntities[i]);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            Store.get().save((DynamicObject) o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
