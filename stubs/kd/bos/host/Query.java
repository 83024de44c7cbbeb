// Stand-in for the Cosmic platform (kd.bos): queries on the store.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * A query row's keys are the selected fields as written (or their alias); a selected reference gives its id;
 * entry fields give a row per entry row that the filters let through; an order-by string sorts.
 */
public final class Query {
    private Query() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String[]> fields = parse(selectFields);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : Store.get().query(entity)) {
            String entry = entryOf(obj, fields);
            if (entry == null) {
                if (QFilter.matchAll(obj, filters)) {
                    rows.add(row(rowType, obj, fields));
                }
                continue;
            }
            DynamicObjectCollection all = obj.getDynamicObjectCollection(entry);
            List<DynamicObject> entryRows = new ArrayList<>(all);
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject er : entryRows) {
                all.clear();
                if (er != null) {
                    all.add(er);
                }
                if (QFilter.matchAll(obj, filters)) {
                    rows.add(row(rowType, obj, fields));
                }
            }
        }
        sort(rows, orderBy);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject r : rows) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(r);
        }
        return out;
    }

    static List<String[]> parse(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String f : selectFields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            String path = parts[0];
            String alias = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2] : parts.length == 2 ? parts[1] : path;
            fields.add(new String[]{path, alias});
        }
        return fields;
    }

    /** The entry that a selected field goes through, if any. */
    private static String entryOf(DynamicObject obj, List<String[]> fields) {
        for (String[] f : fields) {
            String head = f[0].contains(".") ? f[0].substring(0, f[0].indexOf('.')) : null;
            if (head != null && obj.get(head) instanceof DynamicObjectCollection) {
                return head;
            }
        }
        return null;
    }

    private static DynamicObject row(DynamicObjectType rowType, DynamicObject obj, List<String[]> fields) {
        DynamicObject row = new DynamicObject(rowType);
        for (String[] f : fields) {
            List<Object> values = QFilter.values(obj, f[0]);
            row.set(f[1], values.get(0));
        }
        return row;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            String key = p[0];
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<DynamicObject> c = (a, b) -> {
                Object va = a.get(key);
                Object vb = b.get(key);
                if (va == null || vb == null) {
                    return va == null ? (vb == null ? 0 : -1) : 1;
                }
                return QFilter.compare(va, vb);
            };
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }
}
