// Stand-in for the host platform's kd.bos.session.SessionQuery: lists the signed-in sessions of an account from
// t_standin_session.
package kd.bos.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SessionQuery {

    /** One map per session of the account, holding the requested session values. */
    public static List<Map<String, String>> getAllSessions(String accountId, String[] parameters) {
        Map<String, Map<String, String>> all = sessions(accountId);
        List<Map<String, String>> result = new ArrayList<>(all.size());
        for (Map<String, String> values : all.values()) {
            Map<String, String> map = new HashMap<>();
            for (String p : parameters) {
                map.put(p, values.get(p));
            }
            result.add(map);
        }
        return result;
    }

    public static List<SessionInfo> getUserSessions(String accountId) {
        List<SessionInfo> result = new ArrayList<>();
        sessions(accountId).forEach((id, values) -> result.add(new SessionInfo(values.get("userId"))));
        return result;
    }

    private static Map<String, Map<String, String>> sessions(String accountId) {
        String sql = "select s.fsessionid, s.fkey, s.fvalue from t_standin_session s where s.fsessionid in"
                + " (select a.fsessionid from t_standin_session a where a.fkey = 'accountId' and a.fvalue = ?)"
                + " order by s.fsessionid";
        return DB.query(DBRoute.base, sql, new Object[] {accountId}, rs -> {
            Map<String, Map<String, String>> map = new LinkedHashMap<>();
            while (rs.next()) {
                map.computeIfAbsent(rs.getString(1), k -> new HashMap<>()).put(rs.getString(2), rs.getString(3));
            }
            return map;
        });
    }
}
