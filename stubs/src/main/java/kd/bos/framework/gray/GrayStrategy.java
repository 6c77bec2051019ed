// Stand-in for the host platform's kd.bos.framework.gray.GrayStrategy: gray-release routing from
// t_standin_gray_app (app -> group) and t_standin_gray_user (the apps a user runs in gray, with their group).
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class GrayStrategy {

    /** App number -> gray group of the apps the user is routed to in gray; empty when none. */
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        return DB.query(DBRoute.base, "select fappnum, fgroup from t_standin_gray_user where fuserid = ? and faccountid = ?",
                new Object[] {userId, accountId}, rs -> {
                    Map<String, String> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
    }

    /** The gray group of the app, or null when it is not in gray. */
    public static String getAppGroup(String appNum) {
        return DB.query(DBRoute.base, "select fgroup from t_standin_gray_app where fappnum = ?", new Object[] {appNum},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
