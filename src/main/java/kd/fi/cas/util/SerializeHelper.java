/*
 * Rebuilds a DynamicObject from its serialized string, using the metadata type looked up by entity
 * name; the string has to belong to that same entity type.
 */
package kd.fi.cas.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 单据序列化工具
 */
public class SerializeHelper {

    // 按实体反序列化单据对象
    public static DynamicObject deserializeDynamicObj(String entityName, String serialize) {
        return (DynamicObject) DataEntitySerializer.deserializerFromString(serialize,
                MetadataServiceHelper.getDataEntityType(entityName));
    }
}
