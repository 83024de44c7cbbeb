// Stand-in for the Cosmic platform (kd.bos): the one in-memory store of the process.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Entity name → id → object, copied in and out: a loaded object is never the stored one. References are kept
 * as entity and id and resolved from the store when read; saving gives ids to new objects and entry rows.
 */
public final class Store {
    private static final Store INSTANCE = new Store();
    private final AtomicLong sequence = new AtomicLong(100000L);
    private Map<String, Map<Object, DynamicObject>> data = new LinkedHashMap<>();

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    public long genId() {
        return sequence.incrementAndGet();
    }

    private void noteId(Object id) {
        if (id instanceof Number) {
            long v = ((Number) id).longValue();
            sequence.accumulateAndGet(v, Math::max);
        }
    }

    private static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
                || (id instanceof String && ((String) id).isEmpty());
    }

    private Map<Object, DynamicObject> table(String entity) {
        return data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Stores a copy of the object, giving ids to it and its entry rows where they have none. */
    public synchronized Object save(DynamicObject obj) {
        noteIds(obj);
        giveIds(obj);
        String entity = obj.getDataEntityType().getName();
        table(entity).put(key(obj.getPkValue()), copy(obj, Metadata.type(entity), new HashMap<>()));
        obj.getDataEntityState().setFromDatabase(true);
        return obj.getPkValue();
    }

    /** Notes every id the object and its rows already have, so that new ids given to other rows don't take them. */
    private void noteIds(DynamicObject obj) {
        noteId(obj.rawValues().get("id"));
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(this::noteIds);
            }
        }
    }

    private void giveIds(DynamicObject obj) {
        if (isEmptyId(obj.rawValues().get("id"))) {
            obj.set("id", genId());
        }
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    giveIds(row);
                    row.set("seq", seq++);
                }
            }
        }
    }

    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    public synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = data.getOrDefault(entity, new LinkedHashMap<>()).get(key(id));
        return stored == null ? null : loaded(stored, entity, new HashMap<>());
    }

    /** A copy of a stored object; the objects loaded together share one object for each reference. */
    private DynamicObject loaded(DynamicObject stored, String entity, Map<String, Ref> refs) {
        DynamicObject obj = copy(stored, Metadata.type(entity), refs);
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** The referenced object, from the store; one that the store lacks is an object with only its id. */
    public synchronized DynamicObject resolve(Ref ref) {
        if (ref.resolved != null) {
            return ref.resolved;
        }
        DynamicObject obj = load(ref.entity, ref.id);
        if (obj == null) {
            obj = new DynamicObject(Metadata.type(ref.entity));
            obj.set("id", ref.id);
        }
        ref.resolved = obj;
        return obj;
    }

    public synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        Map<String, Ref> refs = new HashMap<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject obj = loaded(stored, entity, refs);
            if (QFilter.matchAll(obj, filters)) {
                out.add(obj);
            }
        }
        return out;
    }

    public synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(key(id)) != null;
    }

    public synchronized List<String> entities() {
        return new ArrayList<>(data.keySet());
    }

    public synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> t : data.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> r : t.getValue().entrySet()) {
                rows.put(r.getKey(), copy(r.getValue(), r.getValue().getDataEntityType(), new HashMap<>()));
            }
            copy.put(t.getKey(), rows);
        }
        return copy;
    }

    public synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        data = snapshot;
    }

    public synchronized void clear() {
        data = new LinkedHashMap<>();
    }

    /** A deep copy in which referenced objects with an id become references again, one for each entity and id. */
    static DynamicObject copy(DynamicObject src, DynamicObjectType type, Map<String, Ref> refs) {
        DynamicObject dst = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = dst.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    col.add(copy(row, col.getDynamicObjectType(), refs));
                }
                continue;
            }
            if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                v = isEmptyId(d.getPkValue()) ? copy(d, d.getDataEntityType(), refs) : ref(refs, d.getDataEntityType().getName(), d.getPkValue());
            } else if (v instanceof Ref) {
                v = ref(refs, ((Ref) v).entity, ((Ref) v).id);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            } else if (v instanceof LocaleString) {
                LocaleString ls = v instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
                ls.putAll((LocaleString) v);
                v = ls;
            }
            dst.rawValues().put(e.getKey(), v);
            type.noteProperty(e.getKey(), v);
        }
        return dst;
    }

    private static Ref ref(Map<String, Ref> refs, String entity, Object id) {
        return refs.computeIfAbsent(entity + "#" + key(id), k -> new Ref(entity, id));
    }
}
