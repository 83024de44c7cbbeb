// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Json;

/** Objects serialized as the start's JSON: references as entity and id, entries as arrays. */
public class DataEntitySerializer {
    public static Object deserializerFromString(String str, DynamicObjectType type) {
        return Json.toObject(type, JSON.parseObject(str));
    }
}
