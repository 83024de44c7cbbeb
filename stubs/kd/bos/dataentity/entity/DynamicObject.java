// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Ref;
import kd.bos.host.Store;

/**
 * A bill, a base data object, an entry row or a query row: its type and its values by property name.
 * A property never set reads as its type's default; a reference kept by the store is loaded from it when read.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new Values();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The values as set, without defaults or resolving; for the stand-in's store. */
    public Map<String, Object> rawValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (v instanceof Ref) {
                v = Store.get().resolve((Ref) v);
                values.put(name, v);
            }
            return v;
        }
        if (name.endsWith("_id") && !containsProperty(name) && get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            // a reference's id, as the platform's "x_id" property
            return ((DynamicObject) get(name.substring(0, name.length() - 3))).getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0 && !containsProperty(name)) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        DynamicProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        // An unknown name with nothing set ends here as null or its type's default, while the
        // platform's DynamicObject throws for a property its type does not define.
        return defaultOf(p == null ? null : p.getPropertyType());
    }

    private static Object defaultOf(Class<?> c) {
        if (c == null) {
            return null;
        }
        if (c == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (c == Boolean.class) {
            return Boolean.FALSE;
        }
        if (c == Long.class) {
            return 0L;
        }
        if (c == Integer.class) {
            return 0;
        }
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) value;
            DynamicObjectCollection own = getDynamicObjectCollection(name);
            if (own != col) {
                own.clear();
                own.addAll(col);
            }
            return;
        }
        DynamicProperty p = type.getProperty(name);
        if ((value instanceof Number || value instanceof String) && p != null && p.getRefEntity() != null) {
            // a reference set by its id
            value = new Ref(p.getRefEntity(), value);
        } else if (value instanceof String && p != null && p.getPropertyType() == BigDecimal.class) {
            // a decimal set as text, as the platform converts it
            value = ((String) value).isEmpty() ? BigDecimal.ZERO : new BigDecimal((String) value);
        }
        // noteProperty lets any name be set, unlike the platform, which rejects a property missing
        // from the object's type.
        type.noteProperty(name, value);
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    /**
     * The index counts values in the order they were first stored here, with an index past them
     * giving 0, while the platform indexes the properties of the object's type.
     */
    public long getLong(int index) {
        int i = 0;
        for (String key : values.keySet()) {
            if (i++ == index) {
                return getLong(key);
            }
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return v == null ? null : kd.bos.host.Json.parseDate(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection col = new DynamicObjectCollection(type.getOrAddEntry(name), this);
        values.put(name, col);
        return col;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** Property names are not case-sensitive, as on the platform: the values are kept under the lower-case name. */
    private static final class Values extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        private static Object key(Object name) {
            return name instanceof String ? ((String) name).toLowerCase() : name;
        }

        @Override
        public Object get(Object name) {
            return super.get(key(name));
        }

        @Override
        public boolean containsKey(Object name) {
            return super.containsKey(key(name));
        }

        @Override
        public Object put(String name, Object value) {
            return super.put((String) key(name), value);
        }

        @Override
        public Object remove(Object name) {
            return super.remove(key(name));
        }
    }
}
