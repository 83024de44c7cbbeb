// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Sql;
import kd.bos.host.Store;

/** SQL on the in-memory store through the table map (kd.bos.host.Sql); one store for every route. */
public class DB {
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.update(sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Sql.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Sql.update(sql, paramsList.get(i));
        }
        return counts;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            return handler.handle(Sql.resultSet(Sql.query(sql, params)));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        DynamicObjectType type = new DynamicObjectType(algoKey);
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> r : Sql.query(sql, params)) {
            DynamicObject row = new DynamicObject(type);
            r.forEach(row::set);
            rows.add(row);
        }
        return new DataSet(rows);
    }

    public static long genLongId(String table) {
        return Store.get().genId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().genId();
        }
        return ids;
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(Store.get().genId());
        }
        return ids;
    }
}
