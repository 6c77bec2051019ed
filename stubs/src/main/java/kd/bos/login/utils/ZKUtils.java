// Stand-in for the host platform's kd.bos.login.utils.ZKUtils: reads a configuration node, here a row of
// t_standin_zknode by path (null when absent); the URL names the service and is not contacted.
package kd.bos.login.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ZKUtils {

    public static String getZkData(String url, String path) {
        return DB.query(DBRoute.base, "select fdata from t_standin_zknode where fpath = ?", new Object[] {path},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
