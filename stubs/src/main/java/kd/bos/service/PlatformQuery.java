// Stand-in support (not a host class): how the platform's own services (orgs, users, apps, menus)
// read the platform tables (schema/platform-tables.sql) through kd.bos.db.DB.
package kd.bos.service;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PlatformQuery {

    /** Rows as column-label (lower case) → value maps. */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }

    /** The row's column as a string; null when absent or blank. */
    public static String str(Map<String, Object> row, String column) {
        Object v = row.get(column);
        return v == null || v.toString().trim().isEmpty() ? null : v.toString().trim();
    }

    /** The first column of every row, as longs. */
    public static List<Long> longs(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
    }

    /** The first column of every row, as strings. */
    public static List<String> strings(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    /** "?,?,…" for the values, which are appended to params; "NULL" for none (matches nothing). */
    public static String in(Collection<?> values, List<Object> params) {
        if (values == null || values.isEmpty()) {
            return "NULL";
        }
        params.addAll(values);
        return String.join(",", java.util.Collections.nCopies(values.size(), "?"));
    }
}
