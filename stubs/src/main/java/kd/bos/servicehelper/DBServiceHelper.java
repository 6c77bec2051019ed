// Stand-in for the host platform's DBServiceHelper: ids from the database sequence.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public final class DBServiceHelper {
    private DBServiceHelper() {}

    public static String genStringId() {
        return DB.genStringId("");
    }

    public static long genGlobalLongId() {
        return DB.genLongId("");
    }
}
