// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.host;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The SQL that the project sends, applied to the store through the "tables" map of the registry: each table is an
 * entity or one of its entries, each column a property. In an entry's table, FID is the bill's id and the other
 * columns are the entry row's. Forms read: UPDATE t SET c = v, ... [WHERE ...]; DELETE FROM t [WHERE ...];
 * INSERT INTO t (c, ...) VALUES (v, ...); SELECT [a.]c [[AS] x] | SUM(c) [[AS] x], ... FROM t [a] [WHERE ...];
 * WHERE: conditions joined by AND, each c op v (=, !=, <>, >, >=, <, <=) or c IN (v, ...); a value is ?, a number,
 * 'text' or null. An update counts the rows that matched.
 */
public final class Sql {
    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int param;
    private String table;
    private String entity;
    private String entry;
    private JSONObject columns;

    private Sql(String sql, Object[] params) {
        this.params = params == null ? new Object[0] : params;
        for (int i = 0; i < sql.length(); ) {
            char c = sql.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                i++;
                continue;
            }
            // A text literal ends at the next quote, so a doubled quote inside it, as in 'it''s',
            // closes the text there, while SQL reads the pair as one quote within the text.
            if (c == '\'') {
                j = sql.indexOf('\'', i + 1) + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                while (j < sql.length() && (Character.isLetterOrDigit(sql.charAt(j)) || "_.".indexOf(sql.charAt(j)) >= 0)) {
                    j++;
                }
            } else if ("<>!".indexOf(c) >= 0 && j < sql.length() && "=>".indexOf(sql.charAt(j)) >= 0) {
                j++;
            }
            tokens.add(sql.substring(i, j));
            i = j;
        }
    }

    /** Runs an UPDATE, DELETE or INSERT; answers the number of rows matched (or inserted). */
    public static synchronized int update(String sql, Object[] params) {
        Sql s = new Sql(sql, params);
        String verb = s.next();
        if (!s.accept("from")) {
            s.accept("into");
        }
        s.table(s.next());
        return "update".equals(verb) ? s.update() : "delete".equals(verb) ? s.delete() : s.insert();
    }

    /** Runs a SELECT: a row per matching object (or entry row), keyed by column label; sums give one row. */
    public static synchronized List<Map<String, Object>> query(String sql, Object[] params) {
        Sql s = new Sql(sql, params);
        s.expect("select");
        List<String[]> items = new ArrayList<>();
        boolean sums = false;
        do {
            String t = s.tokens.get(s.pos++);
            if (s.accept("(")) {
                sums = true;
                t = s.tokens.get(s.pos++);
                s.expect(")");
            }
            if ("as".equals(s.peek())) {
                s.pos++;
            }
            String label = ",".equals(s.peek()) || "from".equals(s.peek()) ? t.substring(t.indexOf('.') + 1) : s.tokens.get(s.pos++);
            items.add(new String[]{t, label});
        } while (s.accept(","));
        s.expect("from");
        s.table(s.next());
        if (s.pos < s.tokens.size() && !"where".equals(s.peek())) {
            s.pos++;
        }
        List<Object[]> where = s.where();
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject bill : Store.get().query(s.entity)) {
            for (DynamicObject[] r : s.rows(bill)) {
                if (s.matches(r, where)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String[] it : items) {
                        row.put(it[1], s.value(r, it[0]));
                    }
                    out.add(row);
                }
            }
        }
        if (!sums) {
            return out;
        }
        // When any item is a SUM, every item, a plain column too, is summed into the single row
        // here, while standard SQL needs GROUP BY for a plain column beside SUM; a value that does
        // not read as a number adds nothing, and a column with no numbers gives null, as SQL's SUM
        // over no values does.
        Map<String, Object> total = new LinkedHashMap<>();
        for (String[] it : items) {
            BigDecimal sum = null;
            for (Map<String, Object> row : out) {
                BigDecimal v = num(row.get(it[1]));
                sum = v == null ? sum : sum == null ? v : sum.add(v);
            }
            total.put(it[1], sum);
        }
        return Collections.singletonList(total);
    }

    /** A java.sql.ResultSet over the rows: next, getLong/getInt/getString/getBigDecimal/getBoolean/getObject, close. */
    public static ResultSet resultSet(List<Map<String, Object>> rows) {
        int[] at = {-1};
        return (ResultSet) Proxy.newProxyInstance(Sql.class.getClassLoader(), new Class<?>[]{ResultSet.class}, (p, m, a) -> {
            String name = m.getName();
            if ("next".equals(name)) {
                return ++at[0] < rows.size();
            }
            // Close does nothing, so the rows can still be read after it, whereas a JDBC ResultSet
            // throws SQLException once closed.
            if ("close".equals(name)) {
                return null;
            }
            // Any other method, such as wasNull or getMetaData, and any getter taking other than
            // one argument, throws UnsupportedOperationException here, though a JDBC ResultSet
            // provides them.
            if (a == null || a.length != 1 || !name.startsWith("get")) {
                throw new UnsupportedOperationException("ResultSet." + name);
            }
            // A getter called before the first next finds at[0] still -1, so rows.get throws
            // IndexOutOfBoundsException, where a JDBC ResultSet throws SQLException.
            Map<String, Object> row = rows.get(at[0]);
            Object v = null;
            if (a[0] instanceof Integer) {
                v = new ArrayList<>(row.values()).get((Integer) a[0] - 1);
            } else {
                // Each matching label overwrites v, so of several columns whose labels differ only
                // in case the last one wins, while JDBC getters by name take the first matching
                // column.
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    v = e.getKey().equalsIgnoreCase((String) a[0]) ? e.getValue() : v;
                }
            }
            BigDecimal n = num(v);
            switch (name) {
                case "getLong":
                    return n == null ? 0L : n.longValue();
                case "getInt":
                    return n == null ? 0 : n.intValue();
                case "getBigDecimal":
                    return n;
                case "getBoolean":
                    return bool(v);
                case "getString":
                    return v == null ? null : v.toString();
                case "getObject":
                    return v;
                default:
                    throw new UnsupportedOperationException("ResultSet." + name);
            }
        });
    }

    private String next() {
        return tokens.get(pos++).toLowerCase();
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos).toLowerCase() : "";
    }

    private boolean accept(String t) {
        if (t.equals(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t)) {
            throw new UnsupportedOperationException("SQL not read by the stand-in: expected " + t + " at " + tokens);
        }
    }

    private void table(String name) {
        JSONObject t = Metadata.table(name);
        if (t == null) {
            throw new UnsupportedOperationException("Table not in the table map: " + name);
        }
        table = name;
        entity = t.getString("entity");
        entry = t.getString("entry");
        columns = t.getJSONObject("columns");
    }

    private String prop(String column) {
        String p = columns.getString(column.substring(column.indexOf('.') + 1).toLowerCase());
        if (p == null) {
            throw new UnsupportedOperationException("Column not in the table map: " + table + "." + column);
        }
        return p;
    }

    private Object literal() {
        String t = tokens.get(pos++);
        if ("?".equals(t)) {
            Object v = params[param++];
            return v instanceof SqlParameter ? ((SqlParameter) v).getValue() : v;
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1);
        }
        // A negative number written in the SQL, such as -1, is read as two tokens, - and 1, so new
        // BigDecimal("-") throws NumberFormatException, where SQL reads -1; a negative value can
        // only come through a ? parameter.
        return "null".equalsIgnoreCase(t) ? null : new BigDecimal(t);
    }

    private List<Object[]> where() {
        List<Object[]> conds = new ArrayList<>();
        if (!accept("where")) {
            return conds;
        }
        do {
            String col = tokens.get(pos++);
            String op = next();
            Object v;
            if ("in".equals(op)) {
                expect("(");
                List<Object> values = new ArrayList<>();
                do {
                    values.add(literal());
                } while (accept(","));
                expect(")");
                v = values;
            } else {
                v = literal();
            }
            conds.add(new Object[]{col, op, v});
        } while (accept("and"));
        return conds;
    }

    /** The rows of a bill that the table holds: {bill, entry row}, or {bill, null} for the bill's own table. */
    private List<DynamicObject[]> rows(DynamicObject bill) {
        List<DynamicObject[]> out = new ArrayList<>();
        if (entry == null) {
            out.add(new DynamicObject[]{bill, null});
        } else {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                out.add(new DynamicObject[]{bill, row});
            }
        }
        return out;
    }

    private Object value(DynamicObject[] r, String column) {
        if (entry != null && "fid".equalsIgnoreCase(column.substring(column.indexOf('.') + 1))) {
            return r[0].getPkValue();
        }
        Object v = (r[1] == null ? r[0] : r[1]).get(prop(column));
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private boolean matches(DynamicObject[] r, List<Object[]> where) {
        for (Object[] c : where) {
            Object v = value(r, (String) c[0]);
            String op = (String) c[1];
            int cmp = "in".equals(op) ? 0 : compare(v, c[2]);
            boolean ok = "in".equals(op) ? ((List<?>) c[2]).stream().anyMatch(x -> compare(v, x) == 0)
                    : "=".equals(op) ? cmp == 0 : "!=".equals(op) || "<>".equals(op) ? cmp != 0
                    : ">".equals(op) ? cmp > 0 : ">=".equals(op) ? cmp >= 0 : "<".equals(op) ? cmp < 0 : cmp <= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private int update() {
        expect("set");
        List<Object[]> sets = new ArrayList<>();
        do {
            String col = tokens.get(pos++);
            expect("=");
            sets.add(new Object[]{col, literal()});
        } while (accept(","));
        List<Object[]> where = where();
        int n = 0;
        for (DynamicObject bill : Store.get().query(entity)) {
            List<DynamicObject> changed = new ArrayList<>();
            for (DynamicObject[] r : rows(bill)) {
                if (matches(r, where)) {
                    n++;
                    changed.add(r[1]);
                    for (Object[] s : sets) {
                        set(r[1] == null ? r[0] : r[1], prop((String) s[0]), s[1]);
                    }
                }
            }
            if (!changed.isEmpty()) {
                if (entry != null) {
                    // saving numbers the rows in order: order them by seq, a row given a seq before one that had it
                    bill.getDynamicObjectCollection(entry).sort((x, y) -> x.getInt("seq") != y.getInt("seq")
                            ? Integer.compare(x.getInt("seq"), y.getInt("seq")) : Boolean.compare(!changed.contains(x), !changed.contains(y)));
                }
                Store.get().save(bill);
            }
        }
        return n;
    }

    private int delete() {
        List<Object[]> where = where();
        int n = 0;
        for (DynamicObject bill : Store.get().query(entity)) {
            List<DynamicObject> gone = new ArrayList<>();
            for (DynamicObject[] r : rows(bill)) {
                if (matches(r, where)) {
                    gone.add(r[1]);
                }
            }
            n += gone.size();
            if (entry == null && !gone.isEmpty()) {
                Store.get().delete(entity, bill.getPkValue());
            } else if (!gone.isEmpty()) {
                bill.getDynamicObjectCollection(entry).removeAll(gone);
                Store.get().save(bill);
            }
        }
        return n;
    }

    private int insert() {
        expect("(");
        List<String> cols = new ArrayList<>();
        do {
            cols.add(tokens.get(pos++));
        } while (accept(","));
        expect(")");
        expect("values");
        expect("(");
        Map<String, Object> values = new LinkedHashMap<>();
        for (String c : cols) {
            values.put(c.toLowerCase(), literal());
            accept(",");
        }
        DynamicObject bill;
        DynamicObject target;
        if (entry == null) {
            bill = new DynamicObject(Metadata.type(entity));
            target = bill;
        } else {
            bill = Store.get().load(entity, values.remove("fid"));
            if (bill == null) {
                return 0;
            }
            target = bill.getDynamicObjectCollection(entry).addNew();
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            set(target, prop(e.getKey()), e.getValue());
        }
        Store.get().save(bill);
        return 1;
    }

    /** Sets a property, in the type its metadata declares or its current value has. */
    private static void set(DynamicObject obj, String prop, Object v) {
        DynamicProperty p = obj.getDataEntityType().getProperty(prop);
        Class<?> c = p == null ? null : p.getPropertyType();
        Object old = obj.rawValues().get(prop);
        if ((c == null || c == Object.class) && old != null && !(old instanceof Ref)) {
            c = old.getClass();
        }
        if (v instanceof Character) {
            v = v.toString();
        }
        BigDecimal n = num(v);
        if (v == null || c == null || c == Object.class || c.isInstance(v)) {
            obj.set(prop, v);
        } else if (c == Boolean.class) {
            obj.set(prop, bool(v));
        } else if (c == String.class) {
            obj.set(prop, v.toString());
        } else if (n != null && c == BigDecimal.class) {
            obj.set(prop, n);
        } else if (n != null && c == Long.class) {
            obj.set(prop, n.longValue());
        } else if (n != null && c == Integer.class) {
            obj.set(prop, n.intValue());
        } else if (n != null && c == DynamicObject.class) {
            obj.rawValues().put(prop, n.signum() == 0 ? null : new Ref(p.getRefEntity(), n.longValue()));
        } else {
            obj.set(prop, v);
        }
    }

    /** Compares a stored value with a SQL value; a value never set counts as the other side's empty (0, false, ''). */
    private static int compare(Object a, Object b) {
        // A null on either side is first replaced by the other side's empty value, so a stored
        // null equals 0, false or '' and c = null matches an unset value, while in SQL any
        // comparison with NULL is neither true nor false and c = null matches no row.
        a = a == null ? empty(b) : a;
        b = b == null ? empty(a) : b;
        if (a == null || b == null) {
            return a == b ? 0 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        return x != null && y != null ? x.compareTo(y) : a.toString().compareTo(b.toString());
    }

    private static Object empty(Object other) {
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (num(other) != null) {
            return BigDecimal.ZERO;
        }
        return other instanceof String || other instanceof Character ? "" : null;
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v instanceof String || v instanceof Character ? (v.toString().trim().matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(v.toString().trim()) : null) : null;
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        BigDecimal n = num(v);
        return n != null ? n.signum() != 0 : v != null && "true".equalsIgnoreCase(v.toString().trim());
    }
}
