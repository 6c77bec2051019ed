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

    static void user(long userId) {
        RequestContext rc = new RequestContext();
        rc.setUserId(String.valueOf(userId));
        RequestContext.set(rc);
    }

    static String one(String sql) {
        return Store.query(sql, null, rs -> rs.next() ? rs.getString(1) : null);
    }
}
