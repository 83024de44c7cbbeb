// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of a query, iterated once, grouped and summed. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<DynamicObject> rows;
    private int position;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Closing only moves the position to the end, so hasNext then gives false and nothing is
     * released, while the platform's DataSet frees its query resources on close.
     */
    @Override
    public void close() {
        position = rows.size();
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(rows, fields == null ? new String[0] : fields);
    }

    /** groupBy(...).sum(...).finish() */
    public static class GroupbyDataSet {
        private final List<DynamicObject> rows;
        private final String[] keys;
        private final List<String[]> sums = new ArrayList<>();

        GroupbyDataSet(List<DynamicObject> rows, String[] keys) {
            this.rows = rows;
            this.keys = keys;
        }

        public GroupbyDataSet sum(String field) {
            return sum(field, field);
        }

        public GroupbyDataSet sum(String field, String alias) {
            sums.add(new String[]{field, alias});
            return this;
        }

        public DataSet finish() {
            DynamicObjectType type = new DynamicObjectType("group");
            Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
            for (DynamicObject r : rows) {
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(r.get(k));
                }
                DynamicObject g = groups.get(key);
                if (g == null) {
                    g = new DynamicObject(type);
                    for (String k : keys) {
                        g.set(k, r.get(k));
                    }
                    for (String[] s : sums) {
                        g.set(s[1], BigDecimal.ZERO);
                    }
                    groups.put(key, g);
                }
                for (String[] s : sums) {
                    g.set(s[1], g.getBigDecimal(s[1]).add(r.getBigDecimal(s[0])));
                }
            }
            return new DataSet(new ArrayList<>(groups.values()));
        }

        @Override
        public String toString() {
            return Arrays.toString(keys);
        }
    }
}
