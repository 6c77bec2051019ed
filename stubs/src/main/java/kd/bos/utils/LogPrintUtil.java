// Stand-in for the host platform's kd.bos.utils.LogPrintUtil: writes a security log entry (its type and the
// operation log details) to the platform log.
package kd.bos.utils;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogPrintUtil {

    private static final Log LOG = LogFactory.getLog("security");

    public static void writeLog(SecurityTypeEnum type, AppLogInfo info) {
        LOG.warn(String.format("[%s] user=%s org=%s app=%s object=%s client=%s/%s time=%s: %s %s", type, info.getUserID(),
                info.getOrgID(), info.getBizAppID(), info.getBizObjID(), info.getClientType(), info.getClientIP(),
                info.getOpTime(), info.getOpName(), info.getOpDescription()));
    }
}
