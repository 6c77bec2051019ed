/*
 * Clears all permission caches for a caller that is an admin or super user, and signals failure by
 * throwing instead of returning a result.
 */
package kd.bos.permission.web.api;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionAPI {

    private static Log logger = LogFactory.getLog(PermissionAPI.class);

    /**
     * 【清理所有权限缓存】
     */
    public void clearAllCache() {
        try {
            logger.info("PermissionAPI.clearAllCache begin.");
            long currUserId = RequestContext.get().getCurrUserId();

            boolean isAdminUser = PermissionServiceHelper.isAdminUser(currUserId);
            boolean superUser = PermissionServiceHelper.isSuperUser(currUserId);
            // A user with neither role gets an Exception here, which the catch turns into the
            // access-denied error.
            if (!isAdminUser && !superUser) {
                throw new Exception("currUserId：" + currUserId + ", is not admin or superUser.");
            }

            logger.info("PermissionAPI.clearAllCache ready to clean.");
            // The helper's full clear runs first, then clearHasEnableOldAdmin, the same second
            // step that ClearAllPermCacheApi takes.
            PermissionServiceHelper.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();

            logger.info("PermissionAPI.clearAllCache success.");
        } catch (Exception exp) {
            logger.error("PermissionAPI.clearAllCache error.", exp);
            // Every failure, including one raised while clearing, is rethrown as KDBizException
            // with the oAuthSecurity code and a localized no-access message; the cause appears
            // only in the log.
            throw new KDBizException(BosErrorCode.oAuthSecurity, ResManager.loadKDString("该用户没有访问权限。", "PermissionAPI_0",
                    "bos-permission-webapi", new Object[0]));
        }
    }
}
