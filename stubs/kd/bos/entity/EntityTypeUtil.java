// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {
    /** The fields of the entity's head, then of its entries (named entry.field); the primary key is none of them. */
    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (IDataEntityProperty e : ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    fields.add(new FilterField(p.getName() + "." + e.getName(), e));
                }
            } else if (!"id".equals(p.getName())) {
                fields.add(new FilterField(p.getName(), p));
            }
        }
        return fields;
    }
}
