// Stand-in for the host platform's kd.bos.instance.AppGroup: whether a gray upgrade is running (platform parameter
// gray.upgrade = "true"; none by default).
package kd.bos.instance;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppGroup {

    public static boolean isGrayUpgrade() {
        return "true".equalsIgnoreCase(DB.query(DBRoute.base, "select fvalue from t_standin_param where fkey = ?",
                new Object[] {"gray.upgrade"}, rs -> rs.next() ? rs.getString(1) : null));
    }
}
