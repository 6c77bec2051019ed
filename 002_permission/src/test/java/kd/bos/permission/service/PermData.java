package kd.bos.permission.service;

import kd.bos.context.RequestContext;
import kd.bos.standin.Store;

/** Test data: the shipped DDL plus the test's rows, and the current user (as the Host's --data and --user). */
final class PermData {
    private PermData() {}

    static void load(String sql) {
        Store.pool();
        Store.runScript(sql);
    }

    /** The shared rows of src/test/resources/perm-base.sql, then the test's own. */
    static void base(String sql) {
        try (java.io.InputStream in = PermData.class.getResourceAsStream("/perm-base.sql")) {
            // The ";\n" ends the file's last statement even when the file has no trailing
            // semicolon, so it does not run into the test's first statement.
            load(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8) + ";\n" + sql);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void user(long userId) {
        RequestContext rc = new RequestContext();
        // The user id is stored as text.
        rc.setUserId(String.valueOf(userId));
        // Service calls made after this read the current user from this context.
        RequestContext.set(rc);
    }

    static String one(String sql) {
        // Returns the first column of the first row as text, or null when there are no rows; a
        // count(*) comes back as "0", for example.
        return Store.query(sql, null, rs -> rs.next() ? rs.getString(1) : null);
    }
}
