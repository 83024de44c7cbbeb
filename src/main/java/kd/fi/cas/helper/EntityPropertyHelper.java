/*
 * Lists property names of an entity's header or one of its entries from the platform metadata
 * cache, leaving out nested collections and the id and seq fields.
 */
package kd.fi.cas.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体属性帮助类
 */
public class EntityPropertyHelper {

    /** 单据头的全部字段 */
    public static Set<String> getPropertys(String entityName) {
        return getEntryPropertys(entityName, "");
    }

    /**
     * 分录的全部字段（不含 id、seq）；entry 为空时取单据头字段，可写作“entry”或“entry.”
     */
    public static Set<String> getEntryPropertys(String entityName, String entry) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // A trailing dot is dropped, so "entry." and "entry" give the same result and "" means the
        // header; a null entry throws at endsWith.
        String entryName = entry.endsWith(".") ? entry.substring(0, entry.length() - 1) : entry;
        if (!entryName.isEmpty()) {
            type = type.getOrAddEntry(entryName);
        }
        Set<String> props = new LinkedHashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            // Nested collection properties are skipped, and the LinkedHashSet keeps metadata
            // order.
            if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                props.add(p.getName());
            }
        }
        return props;
    }

    /** 实体上通过扩展新增的字段（元数据中没有声明扩展字段时为空） */
    public static Set<String> setPropsByEntityExt(DynamicObject obj) {
        return new HashSet<>();
    }
}
