// Stand-in for the Cosmic platform (kd.bos): the start's JSON reading and writing.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Json {
    private Json() {
    }

    public static Date parseDate(String s) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            if (s.length() == p.length()) {
                try {
                    return new SimpleDateFormat(p).parse(s);
                } catch (ParseException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** An object of the input: a nested object with "entity" and "id" is a reference, an array an entry. */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection col = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) v) {
                    col.add(toObject(col.getDynamicObjectType(), (JSONObject) row));
                }
                continue;
            }
            obj.set(e.getKey(), toValue(v));
        }
        return obj;
    }

    private static Object toValue(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            String entity = o.getString("entity");
            if (entity != null && o.containsKey("id")) {
                return new Ref(entity, toValue(o.get("id")));
            }
            if (o.containsKey("zh_CN")) {
                return new kd.bos.dataentity.entity.OrmLocaleValue(o.getString("zh_CN"));
            }
            return toObject(new DynamicObjectType("object"), o);
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            Date d = ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?") ? parseDate((String) v) : null;
            return d != null ? d : v;
        }
        return v;
    }

    /** An object as JSON-ready maps: references as entity and id, entries as arrays. */
    public static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            m.put(e.getKey(), toJsonValue(e.getValue()));
        }
        return m;
    }

    private static Object toJsonValue(Object v) {
        if (v instanceof Ref) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("entity", ((Ref) v).entity);
            r.put("id", ((Ref) v).id);
            return r;
        }
        if (v instanceof DynamicObjectCollection) {
            JSONArray a = new JSONArray();
            for (DynamicObject row : (List<DynamicObject>) v) {
                a.add(toMap(row));
            }
            return a;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("entity", d.getDataEntityType().getName());
            r.put("id", d.getPkValue());
            return r;
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }

    public static String write(Object o) {
        return JSON.toJSONString(o, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }
}
