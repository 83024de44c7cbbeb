// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a DynamicObject: the entity's name (an entry row's type is named after its entry) and its properties.
 * Properties come from the project's metadata where it declares them, else they are made as they are set.
 */
public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        String n = kd.bos.host.Metadata.entity(name).getString("name");
        return new kd.bos.dataentity.entity.LocaleString(n == null ? name : n);
    }

    public String getAlias() {
        return name;
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(properties.values());
        return c;
    }

    public synchronized DynamicProperty getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public DynamicProperty findProperty(String name) {
        return getProperty(name);
    }

    public synchronized void addProperty(DynamicProperty p) {
        properties.put(p.getName().toLowerCase(), p);
    }

    /** The entry of this name, made if the metadata does not declare it. */
    public synchronized DynamicObjectType getOrAddEntry(String entryName) {
        DynamicProperty p = properties.get(entryName.toLowerCase());
        if (p instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType item = entryName.endsWith("_lk") ? new kd.bos.entity.LinkEntryType(entryName) : new kd.bos.entity.EntryType(entryName);
        properties.put(entryName.toLowerCase(), new kd.bos.entity.property.EntryProp(entryName, item));
        return item;
    }

    /** A property first set on an object of this type joins the type. */
    public synchronized void noteProperty(String name, Object value) {
        if (name.indexOf('.') >= 0 || properties.containsKey(name.toLowerCase())) {
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) value;
            properties.put(name.toLowerCase(), new kd.bos.entity.property.EntryProp(name, col.getDynamicObjectType()));
        } else if (value instanceof kd.bos.host.Ref) {
            properties.put(name.toLowerCase(), new DynamicProperty(name, kd.bos.dataentity.entity.DynamicObject.class, ((kd.bos.host.Ref) value).entity));
        } else if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            String ref = ((kd.bos.dataentity.entity.DynamicObject) value).getDataEntityType().getName();
            properties.put(name.toLowerCase(), new DynamicProperty(name, kd.bos.dataentity.entity.DynamicObject.class, ref));
        } else {
            properties.put(name.toLowerCase(), new DynamicProperty(name, value == null ? Object.class : value.getClass(), null));
        }
    }

    /** All fields of the entity and of its entries, by name. */
    public synchronized Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (DynamicProperty p : properties.values()) {
            if (p instanceof DynamicCollectionProperty) {
                all.putAll(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getAllFields());
            } else {
                all.put(p.getName(), p);
            }
        }
        return all;
    }
}
