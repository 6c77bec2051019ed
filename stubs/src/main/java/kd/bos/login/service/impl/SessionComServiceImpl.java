// Stand-in for the host platform's kd.bos.login.service.impl.SessionComServiceImpl: signs users out by deleting
// their sessions from t_standin_session; with keepCurrent the current request's session stays.
package kd.bos.login.service.impl;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.SessionComService;

public class SessionComServiceImpl implements SessionComService {

    private static final Log LOG = LogFactory.getLog(SessionComServiceImpl.class);

    @Override
    public boolean removeSessionByUserId(List<String> userIds, String logoutDesc, boolean keepCurrent) {
        String keep = !keepCurrent ? "" : RequestContext.get().getGlobalSessionId();
        for (String userId : userIds) {
            int n = DB.update(DBRoute.base, "delete from t_standin_session where fsessionid <> ? and fsessionid in"
                    + " (select u.fsessionid from t_standin_session u where u.fkey = 'userId' and u.fvalue = ?)",
                    new Object[] {keep, userId});
            if (n > 0) {
                LOG.info("signed out user " + userId + ": " + logoutDesc);
            }
        }
        return true;
    }
}
