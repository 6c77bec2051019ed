// Stand-in for the host platform's DB: runs the caller's SQL with its parameters by JDBC on the one
// embedded H2 database (in the thread's transaction when one is open); ids come from a sequence.
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public final class DB {
    private DB() {}

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Store.query(sql, params, handler::handle);
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        return query(route, sb.getSQL(), sb.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
        return queryDataSet(algoKey, route, sb.getSQL(), sb.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        DataSet ds = Store.query(sql, params, DB::toDataSet);
        Field[] f = ds.getRowMeta().getFields();
        for (int i = 0; i < f.length; i++) {
            f[i] = new Field(writtenName(sql, f[i].getName()), f[i].getDataType());
        }
        return new DataSet(new RowMeta(f), ds.rows());
    }

    /** The column label as the SQL writes it (H2 reports it in lower case): "cloudId" for cloudid. */
    private static String writtenName(String sql, String label) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(\\bas\\s+)?\\b(" + java.util.regex.Pattern.quote(label) + ")\\b").matcher(sql);
        String found = label;
        while (m.find()) {
            found = m.group(2);
            if (m.group(1) != null) {
                break;
            }
        }
        return found;
    }

    /** Reads a whole result set into a DataSet (field names are the column labels). */
    public static DataSet toDataSet(ResultSet rs) throws java.sql.SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] r = new Object[n];
            for (int i = 0; i < n; i++) {
                r[i] = Values.fromJdbc(rs.getObject(i + 1));
            }
            rows.add(r);
        }
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1), type(md.getColumnType(i + 1)));
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private static DataType type(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
                return DataType.LongType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return DataType.IntegerType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DOUBLE:
                return DataType.BigDecimalType;
            case java.sql.Types.BOOLEAN:
                return DataType.BooleanType;
            case java.sql.Types.DATE:
                return DataType.DateType;
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.update(ksqlIndex(sql), params);
        return true;
    }

    /** The platform's index statements in H2's form: p_DropIdx drops an index if it is there, a create guarded by KSQL_INDEXES is a CREATE INDEX IF NOT EXISTS. */
    private static String ksqlIndex(String sql) {
        java.util.regex.Matcher drop = java.util.regex.Pattern.compile("(?is)\\s*EXEC\\s+p_DropIdx\\s+'([^']+)'.*").matcher(sql);
        if (drop.matches()) {
            return "DROP INDEX IF EXISTS " + drop.group(1);
        }
        return sql.replaceFirst("(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_INDEXES\\s+WHERE\\s+KSQL_INDNAME\\s*=\\s*'([^']+)'\\s*\\)\\s*CREATE\\s+(UNIQUE\\s+)?INDEX\\s+\\1\\b",
                "CREATE $2INDEX IF NOT EXISTS $1");
    }

    public static boolean execute(DBRoute route, SqlBuilder sb) {
        return execute(route, sb.getSQL(), sb.getParams());
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Store.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        return Store.batch(sql, params);
    }

    public static long genLongId(String tableName) {
        return Store.nextIds(1)[0];
    }

    public static long[] genLongIds(String tableName, int count) {
        return Store.nextIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        return Store.nextIds(count);
    }

    public static String genStringId(String tableName) {
        return String.valueOf(genLongId(tableName));
    }

    public static String[] genStringIds(String tableName, int count) {
        long[] ids = Store.nextIds(count);
        String[] s = new String[count];
        for (int i = 0; i < count; i++) {
            s[i] = String.valueOf(ids[i]);
        }
        return s;
    }
}
