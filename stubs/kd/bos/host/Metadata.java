// Stand-in for the Cosmic platform (kd.bos): the project's metadata, read from its registry.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * The registry in src/main/resources/metadata/cas.json: entities (name, fields, entries), the operations of each
 * entity (type, plug-ins, validators), the app's services by name, and the table map that SQL is applied through.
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
                t.addProperty(new DynamicCollectionProperty(f.getKey(), item));
                continue;
            }
            String kind = String.valueOf(f.getValue());
            switch (kind) {
                case "decimal":
                    t.addProperty(new DynamicProperty(f.getKey(), BigDecimal.class, null));
                    break;
                case "long":
                    t.addProperty(new DynamicProperty(f.getKey(), Long.class, null));
                    break;
                case "int":
                    t.addProperty(new DynamicProperty(f.getKey(), Integer.class, null));
                    break;
                case "boolean":
                    t.addProperty(new DynamicProperty(f.getKey(), Boolean.class, null));
                    break;
                case "date":
                    t.addProperty(new DynamicProperty(f.getKey(), Date.class, null));
                    break;
                case "text":
                    t.addProperty(new DynamicProperty(f.getKey(), String.class, null));
                    break;
                default:
                    t.addProperty(new DynamicProperty(f.getKey(), DynamicObject.class, kind));
            }
        }
    }

    /** The operation of an entity: its type, plug-ins and validators; null where the registry has none. */
    public static JSONObject operation(String entity, String opKey) {
        JSONObject ops = entity(entity).getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    public static List<String> list(JSONObject o, String key) {
        if (o == null || o.getJSONArray(key) == null) {
            return Collections.emptyList();
        }
        return o.getJSONArray(key).toJavaList(String.class);
    }

    /** The class of an app's service registered by name, or null. */
    public static String service(String app, String name) {
        JSONObject a = section("services").getJSONObject(app);
        return a == null ? null : a.getString(name);
    }

    /** The table map: for a table, its entity, entry (if any) and columns. */
    public static JSONObject table(String name) {
        JSONObject tables = section("tables");
        for (String key : tables.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return tables.getJSONObject(key);
            }
        }
        return null;
    }
}
