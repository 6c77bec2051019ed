// Stand-in for the host platform's kd.bos.sqlscript.PreInsDataScriptBuilder: exports table rows as an SQL script.
// For each row selected by the where clause it writes "DELETE FROM t WHERE <KEY> = v;" and "INSERT INTO t (fields)
// VALUES (...);", so replaying the script replaces those rows. The key is idField, else the table's primary key
// (its columns in upper case, joined by AND), else the first field. The result map holds the script under "sql"
// and the row count under "count".
package kd.bos.sqlscript;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.Store;

public class PreInsDataScriptBuilder {

    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where, String orderBy,
            String idField) {
        String[] cols = fields.split("\\s*,\\s*");
        String[] keys = idField != null ? new String[] {idField} : primaryKey(table);
        if (keys.length == 0) {
            keys = new String[] {cols[0].trim()};
        }
        String[] key = keys;
        String sql = "select " + fields + ", " + String.join(", ", key) + " from " + table
                + (where == null || where.trim().isEmpty() ? "" : " where " + where)
                + " order by " + (orderBy == null ? cols[0] : orderBy);
        StringBuilder script = new StringBuilder();
        int count = DB.query(route, sql, new Object[0], (ResultSet rs) -> {
            int n = 0;
            while (rs.next()) {
                n++;
                script.append("DELETE FROM ").append(table).append(" WHERE ");
                for (int k = 0; k < key.length; k++) {
                    script.append(k > 0 ? " AND " : "").append(key[k]).append(" = ").append(literal(rs.getObject(cols.length + 1 + k)));
                }
                script.append(";\n");
                script.append("INSERT INTO ").append(table).append(" (").append(String.join(",", cols)).append(") VALUES (");
                for (int i = 1; i <= cols.length; i++) {
                    script.append(i > 1 ? "," : "").append(literal(rs.getObject(i)));
                }
                script.append(");\n");
            }
            return n;
        });
        Map<String, Object> result = new HashMap<>(2);
        result.put("sql", script.toString());
        result.put("count", count);
        return result;
    }

    /** The primary key columns of the table, in key order and upper case (none when it has no primary key). */
    private static String[] primaryKey(String table) {
        return Store.call(c -> {
            java.util.TreeMap<Integer, String> bySeq = new java.util.TreeMap<>();
            try (ResultSet rs = c.getMetaData().getPrimaryKeys(null, null, table.toLowerCase())) {
                while (rs.next()) {
                    bySeq.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase());
                }
            }
            return bySeq.values().toArray(new String[0]);
        });
    }

    private static String literal(Object v) throws java.sql.SQLException {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "TRUE" : "FALSE";
        }
        if (v instanceof java.util.Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((java.util.Date) v) + "'";
        }
        if (v instanceof java.time.temporal.TemporalAccessor) {
            return "TIMESTAMP '" + v.toString().replace('T', ' ') + "'";
        }
        if (v instanceof byte[]) {
            StringBuilder hex = new StringBuilder("X'");
            for (byte b : (byte[]) v) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('\'').toString();
        }
        String s = v instanceof java.sql.Clob ? ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length()) : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }
}
