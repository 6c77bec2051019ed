/*
 * Clears every permission cache of the tenant in the current request, as a bill web API plugin.
 * The caller's user id comes from RequestContext and must belong to an admin or a super user;
 * otherwise nothing is cleared. Success returns a two-entry map with isSuccess and msg. Any
 * failure, including the rights check, comes back through ApiResult.ex rather than as a thrown
 * exception.
 */
package kd.bos.permission.web.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 【清理该租户下所有权限缓存】
 */
public class ClearAllPermCacheApi implements IBillWebApiPlugin {

    private static Log logger = LogFactory.getLog(ClearAllPermCacheApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Capacity 2 matches the two entries, isSuccess and msg, that are put on success.
        Map<String, String> result = new HashMap<>(2);
        try {
            RequestContext requestContext = RequestContext.get();
            long currUserId = requestContext.getCurrUserId();

            String accountId = requestContext.getAccountId();
            String tenantId = requestContext.getTenantId();
            String tenantCode = requestContext.getTenantCode();
            logger.info("ClearAllPermCacheApi.doCustomService begin, acc:{}, uu:{}, ten:{}, tenc:{} ", accountId, currUserId, tenantId, tenantCode);

            boolean isAdminUser = PermissionServiceHelper.isAdminUser(currUserId);
            boolean superUser = PermissionServiceHelper.isSuperUser(currUserId);
            // Either role is enough. The thrown Exception is caught below, so a user with neither
            // role gets ApiResult.ex and no cache is touched.
            if(!isAdminUser && !superUser){
                throw new Exception("currUserId：" + currUserId + ", is not admin or superUser.");
            }

            logger.info("ClearAllPermCacheApi.doCustomService ready to clean.");
            CacheMrg.clearAllCache();
            logger.info("ClearAllPermCacheApi.doCustomService clearAllCache.");
            CacheMrg.clearHasEnableOldAdmin();
            logger.info("ClearAllPermCacheApi.doCustomService clearHasEnableOldAdmin.");
            // isSuccess holds the string "true", not a boolean value.
            result.put("isSuccess", Boolean.TRUE.toString());
            result.put("msg", "");
            logger.info("ClearAllPermCacheApi.doCustomService success.");
            return ApiResult.success(result);
        } catch (Exception exp) {
            logger.error("ClearAllPermCacheApi.doCustomService error.", exp);
            return ApiResult.ex(exp);
        }
    }
}
