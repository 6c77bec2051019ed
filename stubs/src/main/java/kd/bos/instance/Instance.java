// Stand-in for the host platform's kd.bos.instance.Instance: the name of this application instance and of its
// cluster, from the platform parameters (cluster.name, app.name; default "standin").
package kd.bos.instance;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class Instance {

    public static String getAppName() {
        return param("app.name");
    }

    public static String getClusterName() {
        return param("cluster.name");
    }

    private static String param(String key) {
        String value = DB.query(DBRoute.base, "select fvalue from t_standin_param where fkey = ?", new Object[] { key},
                rs -> rs.next() ? rs.getString(1) : null);
        return value == null ? "standin" : value;
    }
}
