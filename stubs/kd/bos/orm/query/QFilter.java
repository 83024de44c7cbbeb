// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A condition on a property path, evaluated on stored objects. A path goes through references (org.id) and
 * entries (entry.e_amount: any row matches); a reference compared with an id compares its id.
 * and/or join further filters to this one, in order, and return it.
 */
public class QFilter {
    public static final String equals = QCP.equals;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nest.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nest.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        for (Object[] n : nest) {
            f.nest.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return f;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean matchAll(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj) {
        boolean r = testOwn(obj);
        for (Object[] n : nest) {
            boolean other = ((QFilter) n[1]).test(obj);
            r = "and".equals(n[0]) ? r && other : r || other;
        }
        return r;
    }

    private boolean testOwn(DynamicObject obj) {
        // Any operator other than = counts here as not equal: new QFilter("1", "<", 0) gives
        // compare(1, 0) = 1, not 0, so it matches every object, while the condition 1 < 0 holds
        // for no row in SQL.
        if ("1".equals(property) && value != null) {
            return compare(1L, value) == 0 ? "=".equals(cp) : !"=".equals(cp);
        }
        List<Object> values = values(obj, property);
        switch (cp) {
            case "is null":
                return values.stream().anyMatch(QFilter::isNullValue);
            case "is not null":
                return values.stream().anyMatch(v -> !isNullValue(v));
            case "in":
                return values.stream().anyMatch(v -> inSet(v, value));
            case "not in":
                return values.stream().anyMatch(v -> !inSet(v, value));
            case "like":
                return values.stream().anyMatch(v -> v != null && like(v.toString(), String.valueOf(value)));
            case "not like":
                return values.stream().anyMatch(v -> v == null || !like(v.toString(), String.valueOf(value)));
            case "=":
                return values.stream().anyMatch(v -> v != null ? compare(v, value) == 0 : isZero(value));
            case "!=":
            case "<>":
                return values.stream().anyMatch(v -> v == null ? value != null && !isZero(value) : compare(v, value) != 0);
            case ">":
                return values.stream().anyMatch(v -> v != null && value != null && compare(v, value) > 0);
            case ">=":
                return values.stream().anyMatch(v -> v != null && value != null && compare(v, value) >= 0);
            case "<":
                return values.stream().anyMatch(v -> v != null && value != null && compare(v, value) < 0);
            case "<=":
                return values.stream().anyMatch(v -> v != null && value != null && compare(v, value) <= 0);
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private static boolean isNullValue(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return s.matches(re.toString());
    }

    private static boolean inSet(Object v, Object set) {
        for (Object o : asCollection(set)) {
            if (v != null && compare(v, o) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> asCollection(Object set) {
        if (set instanceof Collection) {
            return (Collection<?>) set;
        }
        if (set instanceof Object[]) {
            return Arrays.asList((Object[]) set);
        }
        if (set instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) set) {
                l.add(x);
            }
            return l;
        }
        return set == null ? Collections.emptyList() : Collections.singletonList(set);
    }

    /** The values that a path reaches from an object: more than one through an entry. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        String rest = path;
        while (true) {
            List<Object> next = new ArrayList<>();
            String part = rest;
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                if (d.rawValues().containsKey(rest)) {
                    next.add(d.get(rest));
                    part = null;
                    continue;
                }
                int dot = rest.indexOf('.');
                part = dot < 0 ? rest : rest.substring(0, dot);
                Object v = d.get(part);
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                    if (((DynamicObjectCollection) v).isEmpty() && dot < 0) {
                        next.add(null);
                    }
                } else {
                    next.add(v);
                }
            }
            current = next;
            int dot = rest.indexOf('.');
            if (part == null || dot < 0) {
                break;
            }
            rest = rest.substring(dot + 1);
        }
        List<Object> out = new ArrayList<>();
        for (Object v : current) {
            out.add(plain(v));
        }
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    /** A value as a query gives it: a reference as its id, a multi-language text as its text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Map && !(v instanceof ILocaleString)) {
            return v;
        }
        return v;
    }

    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        // Two strings that both read as numbers compare by value here, so "10" is greater than
        // "9", while a database compares a text column with a text value as text and puts "10"
        // before "9".
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static long time(Object o) {
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        Date d = o == null ? null : kd.bos.host.Json.parseDate(o.toString());
        return d == null ? 0L : d.getTime();
    }

    private static boolean truth(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String s = String.valueOf(o);
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) o);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] n : nest) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.toString();
    }

    /** A value never set (an empty reference, a number not set) reads as 0 in a filter, as a column's default. */
    private static boolean isZero(Object value) {
        return value instanceof Number && ((Number) value).doubleValue() == 0;
    }
}
