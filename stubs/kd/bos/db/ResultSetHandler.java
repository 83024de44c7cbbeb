// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
