// Stand-in for the host platform's kd.bos.util.SystemProperties: a setting from the JVM properties, else the
// environment, else the platform parameter table t_standin_param.
package kd.bos.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SystemProperties {

    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        if (value == null) {
            value = DB.query(DBRoute.base, "select fvalue from t_standin_param where fkey = ?", new Object[] { key},
                    rs -> rs.next() ? rs.getString(1) : null);
        }
        return value;
    }
}
