// Stand-in for the host platform's ID: long ids from the database sequence.
package kd.bos.id;

import kd.bos.db.DB;

public final class ID {
    private ID() {}

    public static long genLongId() {
        return DB.genLongId("");
    }

    public static long[] genLongIds(int count) {
        return DB.genLongIds("", count);
    }

    public static String genStringId() {
        return DB.genStringId("");
    }
}
