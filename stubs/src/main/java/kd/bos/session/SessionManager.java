// Stand-in for the host platform's kd.bos.session.SessionManager: reads and edits signed-in sessions, kept as
// key/value rows (accountId, userId, orgId, ...) of t_standin_session.
package kd.bos.session;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SessionManager {

    public static void editSessionValue(String sessionId, String key, String value) {
        if (DB.update(DBRoute.base, "update t_standin_session set fvalue = ? where fsessionid = ? and fkey = ?",
                new Object[] {value, sessionId, key}) == 0) {
            DB.execute(DBRoute.base, "insert into t_standin_session (fsessionid, fkey, fvalue) values (?, ?, ?)",
                    new Object[] {sessionId, key, value});
        }
    }

    /** Session id -> login org id of every session of the user in the account. */
    public static Map<String, String> getSessionOrgByUserId(String accountId, String userId) {
        String sql = "select u.fsessionid, o.fvalue from t_standin_session u"
                + " join t_standin_session a on a.fsessionid = u.fsessionid and a.fkey = 'accountId' and a.fvalue = ?"
                + " left join t_standin_session o on o.fsessionid = u.fsessionid and o.fkey = 'orgId'"
                + " where u.fkey = 'userId' and u.fvalue = ? order by u.fsessionid";
        return DB.query(DBRoute.base, sql, new Object[] {accountId, userId}, rs -> {
            Map<String, String> map = new LinkedHashMap<>();
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
            return map;
        });
    }
}
