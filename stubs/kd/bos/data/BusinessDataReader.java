// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    /** References are loaded from the store when read: nothing to do ahead. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
