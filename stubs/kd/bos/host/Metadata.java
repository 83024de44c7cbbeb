// Stand-in for the Cosmic platform (kd.bos): the project's metadata, read from its registry.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

/**
 * The registry in src/main/resources/metadata/cas.json: entities (name, fields, entries), the operations of each
 * entity (type, plug-ins, validators), the app's services by name, the table map that SQL is applied through, the
 * parameters' defaults and the conversions that a push applies.
 */
public final class Metadata {
    private static final String RESOURCE = "/metadata/cas.json";
    private static JSONObject registry;
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    public static synchronized JSONObject registry() {
        if (registry == null) {
            registry = read(RESOURCE);
            JSONArray parts = registry.getJSONArray("parts");
            if (parts != null) {
                for (Object part : parts) {
                    merge(registry, read("/metadata/" + part));
                }
            }
        }
        return registry;
    }

    private static JSONObject read(String resource) {
        try (InputStream in = Metadata.class.getResourceAsStream(resource)) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Joins a part of the registry into it: an operation that both name gets the plug-ins and validators of both. */
    private static void merge(JSONObject into, JSONObject part) {
        for (String key : part.keySet()) {
            Object v = part.get(key);
            Object own = into.get(key);
            if (own == null) {
                into.put(key, v);
            } else if (own instanceof JSONObject && v instanceof JSONObject) {
                merge((JSONObject) own, (JSONObject) v);
            } else if (own instanceof JSONArray && v instanceof JSONArray) {
                for (Object x : (JSONArray) v) {
                    if (!((JSONArray) own).contains(x)) {
                        ((JSONArray) own).add(x);
                    }
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject section(String name) {
        JSONObject s = registry().getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    public static JSONObject entity(String name) {
        JSONObject e = section("entities").getJSONObject(name);
        return e == null ? new JSONObject() : e;
    }

    public static MainEntityType type(String name) {
        return TYPES.computeIfAbsent(name, n -> {
            JSONObject e = entity(n);
            MainEntityType t = new MainEntityType(n, new LocaleString(e.getString("name") == null ? n : e.getString("name")));
            t.addProperty(new DynamicProperty("id", Long.class, null));
            addFields(t, e.getJSONObject("fields"));
            return t;
        });
    }

    private static void addFields(DynamicObjectType t, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof JSONObject) {
                EntryType item = new EntryType(f.getKey());
                item.addProperty(new DynamicProperty("id", Long.class, null));
                item.addProperty(new DynamicProperty("seq", Integer.class, null));
                addFields(item, (JSONObject) f.getValue());
                t.addProperty(new EntryProp(f.getKey(), item));
                continue;
            }
            t.addProperty(property(f.getKey(), String.valueOf(f.getValue())));
        }
    }

    /** A field of the kind the registry gives: text[:max length], decimal, long, int, boolean, date, datetime, time,
     *  createdate, modifydate, creator, modifier, combo:value=name,..., or an entity name for a reference. */
    private static DynamicProperty property(String name, String kind) {
        String[] k = kind.split(":", 2);
        switch (k[0]) {
            case "text":
                return new TextProp(name, k.length > 1 ? Integer.parseInt(k[1]) : 255);
            case "combo":
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : k[1].split(",")) {
                    String[] vn = item.split("=", 2);
                    items.add(new ValueMapItem(vn[0], new LocaleString(vn.length > 1 ? vn[1] : vn[0])));
                }
                return new ComboProp(name, items);
            case "decimal":
                return new DynamicProperty(name, BigDecimal.class, null);
            case "long":
                return new DynamicProperty(name, Long.class, null);
            case "int":
                return new DynamicProperty(name, Integer.class, null);
            case "boolean":
                return new DynamicProperty(name, Boolean.class, null);
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "time":
                return new TimeProp(name);
            case "createdate":
                return new CreateDateProp(name);
            case "modifydate":
                return new ModifyDateProp(name);
            case "creator":
                return new CreaterProp(name);
            case "modifier":
                return new ModifierProp(name);
            default:
                return new DynamicProperty(name, DynamicObject.class, kind);
        }
    }

    /** The operation of an entity: its type, plug-ins and validators; null where the registry has none. */
    public static JSONObject operation(String entity, String opKey) {
        JSONObject ops = entity(entity).getJSONObject("operations");
        return ops == null ? null : ignoringCase(ops, opKey);
    }

    public static List<String> list(JSONObject o, String key) {
        if (o == null || o.getJSONArray(key) == null) {
            return Collections.emptyList();
        }
        return o.getJSONArray(key).toJavaList(String.class);
    }

    /** The declared defaults of the system and app parameters, by name. */
    public static JSONObject parameters() {
        return section("parameters");
    }

    /** The conversion that a push from the source entity to the target applies, or null. */
    public static JSONObject conversion(String source, String target) {
        JSONArray all = registry().getJSONArray("conversions");
        if (all != null) {
            for (int i = 0; i < all.size(); i++) {
                JSONObject c = all.getJSONObject(i);
                if (source.equals(c.getString("source")) && target.equals(c.getString("target"))) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The class of an app's service registered by name, or null. */
    public static String service(String app, String name) {
        JSONObject a = section("services").getJSONObject(app);
        return a == null ? null : a.getString(name);
    }

    /** The table map: for a table, its entity, entry (if any) and columns. */
    public static JSONObject table(String name) {
        return ignoringCase(section("tables"), name);
    }

    /** The entry of a section whose key equals the name but for case, or null. */
    private static JSONObject ignoringCase(JSONObject section, String name) {
        for (String key : section.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return section.getJSONObject(key);
            }
        }
        return null;
    }
}
