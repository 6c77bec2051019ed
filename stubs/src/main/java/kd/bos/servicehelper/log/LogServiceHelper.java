// Stand-in for the host platform's LogServiceHelper: writes application log entries to t_log_app.
package kd.bos.servicehelper.log;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    public static void addLog(AppLogInfo info) {
        DB.execute(DBRoute.log, "INSERT INTO t_log_app (fid, fuserid, forgid, fclienttype, fclientip, fbizappid, fbizobjid, fopname,"
                + " fopdescription, foptime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {DB.genLongId("t_log_app"), info.getUserID(), info.getOrgID(), info.getClientType(), info.getClientIP(),
                        info.getBizAppID(), info.getBizObjID(), info.getOpName(), info.getOpDescription(),
                        info.getOpTime() == null ? null : new java.sql.Timestamp(info.getOpTime().getTime())});
    }
}
