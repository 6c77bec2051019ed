// Stand-in for the host platform's ResultSetHandler: turns a JDBC result set into the caller's value.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
