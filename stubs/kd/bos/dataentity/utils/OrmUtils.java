// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** A deep copy of the object and its entry rows (referenced objects are shared); clearPk drops the ids. */
    public static Object clone(DynamicObject src, DynamicObjectType type, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject dst = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            Object v = e.getValue();
            if (clearPk && "id".equals(e.getKey())) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = dst.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    col.add((DynamicObject) clone(row, col.getDynamicObjectType(), onlyDbProperty, clearPk));
                }
                continue;
            }
            dst.set(e.getKey(), v);
        }
        return dst;
    }
}
