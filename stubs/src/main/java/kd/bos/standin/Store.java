// Launcher support (not a host class): the one embedded in-memory H2 database every DBRoute reaches,
// the thread-bound transactions of kd.bos.db.tx.TX, the id sequence and the JDBC helpers DB uses.
package kd.bos.standin;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.dataentity.SqlParameter;

public final class Store {
    /** H2's own mode takes both TOP and LIMIT, CONCAT and NOW(); identifiers are case-insensitive and reported in lower case. */
    public static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000;MODE=Regular;DATABASE_TO_LOWER=TRUE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static JdbcConnectionPool pool;
    private static boolean schemaLoaded;

    /** One transaction: its connection and whether any handle asked for rollback. */
    public static final class Tx {
        public final Connection conn;
        public boolean rollback;
        Tx(Connection conn) { this.conn = conn; }
    }

    private static final ThreadLocal<Deque<Tx>> TXS = ThreadLocal.withInitial(ArrayDeque::new);

    private Store() {}

    public static synchronized JdbcConnectionPool pool() {
        if (pool == null) {
            pool = JdbcConnectionPool.create(URL, "sa", "");
            pool.setMaxConnections(64);
        }
        if (!schemaLoaded) {
            schemaLoaded = true;
            loadSchema();
        }
        return pool;
    }

    /**
     * Runs every schema/*.sql on the classpath (once): platform.sql first (the platform's tables with all
     * their columns), then the other platform*.sql, then each module's tables.sql, then the other files by name.
     */
    private static void loadSchema() {
        try (Connection c = pool.getConnection()) {
            exec(c, "create sequence if not exists standin_id_seq start with 1000000000000");
            List<String[]> scripts = new ArrayList<>();
            for (URL u : Collections.list(Store.class.getClassLoader().getResources("schema"))) {
                if ("file".equals(u.getProtocol())) {
                    java.io.File[] fs = new java.io.File(u.toURI()).listFiles((d, n) -> n.endsWith(".sql"));
                    for (java.io.File f : fs == null ? new java.io.File[0] : fs) {
                        scripts.add(new String[] {f.getName(), java.nio.file.Files.readString(f.toPath())});
                    }
                } else if ("jar".equals(u.getProtocol())) {
                    java.net.JarURLConnection jc = (java.net.JarURLConnection) u.openConnection();
                    jc.setUseCaches(false);
                    try (java.util.jar.JarFile jar = jc.getJarFile()) {
                        for (java.util.jar.JarEntry e : Collections.list(jar.entries())) {
                            String n = e.getName();
                            if (n.startsWith("schema/") && n.endsWith(".sql") && n.indexOf('/', 7) < 0) {
                                try (InputStream in = jar.getInputStream(e)) {
                                    scripts.add(new String[] {n.substring(7), new String(in.readAllBytes(), StandardCharsets.UTF_8)});
                                }
                            }
                        }
                    }
                }
            }
            scripts.sort(java.util.Comparator.comparing((String[] x) -> rank(x[0])).thenComparing(x -> x[0]));
            for (String[] sc : scripts) {
                runScript(c, sc[1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException("schema load failed: " + e.getMessage(), e);
        }
    }

    private static int rank(String file) {
        return file.equals("platform.sql") ? 0 : file.startsWith("platform") ? 1 : file.equals("tables.sql") ? 2 : 3;
    }

    /** Runs a script of ';'-terminated statements (lines starting with -- are comments). */
    public static void runScript(Connection c, String script) throws SQLException {
        StringBuilder cur = new StringBuilder();
        boolean inStr = false;
        for (String line : script.split("\n")) {
            if (!inStr && line.trim().startsWith("--")) {
                continue;
            }
            for (char ch : (line + "\n").toCharArray()) {
                if (ch == '\'') {
                    inStr = !inStr;
                }
                if (ch == ';' && !inStr) {
                    exec(c, cur.toString());
                    cur.setLength(0);
                } else {
                    cur.append(ch);
                }
            }
        }
        exec(c, cur.toString());
    }

    private static void exec(Connection c, String sql) throws SQLException {
        if (sql.isBlank()) {
            return;
        }
        try (Statement st = c.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " in: " + sql.trim(), e);
        }
    }

    public static void runScript(String script) {
        call(c -> { runScript(c, script); return null; });
    }

    // ---- transactions ----
    public static Tx current() {
        return TXS.get().peek();
    }

    public static Tx begin(boolean requiresNew) {
        Deque<Tx> d = TXS.get();
        Tx tx = d.peek();
        if (tx == null || requiresNew) {
            try {
                Connection c = pool().getConnection();
                c.setAutoCommit(false);
                tx = new Tx(c);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        d.push(tx);
        return tx;
    }

    /** Ends one handle; the last handle of a transaction commits or rolls back and frees it. */
    public static void end(Tx tx) {
        Deque<Tx> d = TXS.get();
        d.remove(tx);
        if (d.contains(tx)) {
            return;
        }
        try (Connection c = tx.conn) {
            if (tx.rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- JDBC ----
    public interface ConnWork<T> {
        T run(Connection c) throws Exception;
    }

    /** Runs work on the thread's transaction connection, or on a pooled auto-commit one. */
    public static <T> T call(ConnWork<T> work) {
        Tx tx = current();
        try {
            if (tx != null) {
                return work.run(tx.conn);
            }
            try (Connection c = pool().getConnection()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new kd.bos.exception.KDException(e, new kd.bos.exception.ErrorCode("bos.sql", e.getMessage()));
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof SqlParameter) {
                p = ((SqlParameter) p).getValue();
            }
            if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            } else if (p instanceof Enum) {
                p = p.toString();
            } else if (p instanceof Character) {
                p = p.toString();
            } else if (p instanceof Boolean) {
                p = (Boolean) p ? "1" : "0"; // flags are CHAR(1) columns
            } else if (p instanceof kd.bos.dataentity.entity.DynamicObject) {
                p = ((kd.bos.dataentity.entity.DynamicObject) p).getPkValue();
            } else if (p instanceof kd.bos.dataentity.entity.ILocaleString) {
                p = ((kd.bos.dataentity.entity.ILocaleString) p).getLocaleValue();
            }
            ps.setObject(i + 1, p);
        }
    }

    public static <T> T query(String sql, Object[] params, ResultSetWork<T> work) {
        return call(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return work.run(rs);
                }
            }
        });
    }

    public interface ResultSetWork<T> {
        T run(ResultSet rs) throws Exception;
    }

    public static int update(String sql, Object[] params) {
        return call(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] batch(String sql, List<Object[]> rows) {
        return call(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] r : rows) {
                    bind(ps, r);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    // ---- ids ----
    public static long[] nextIds(int n) {
        if (n <= 0) {
            return new long[0];
        }
        return query("select next value for standin_id_seq from system_range(1, ?)", new Object[] {n}, rs -> {
            long[] ids = new long[n];
            for (int i = 0; i < n && rs.next(); i++) {
                ids[i] = rs.getLong(1);
            }
            return ids;
        });
    }

    public static List<Object[]> rows(ResultSet rs) throws SQLException {
        List<Object[]> out = new ArrayList<>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            Object[] r = new Object[n];
            for (int i = 0; i < n; i++) {
                r[i] = rs.getObject(i + 1);
            }
            out.add(r);
        }
        return out;
    }
}
