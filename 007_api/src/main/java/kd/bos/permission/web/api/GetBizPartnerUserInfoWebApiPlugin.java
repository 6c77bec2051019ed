/*
 * Fetches user information for a business partner by passing the request map to UserServiceHelper
 * and wrapping the answer as an ApiResult.
 */
package kd.bos.permission.web.api;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 【获取用户信息】
 */
public class GetBizPartnerUserInfoWebApiPlugin implements IBillWebApiPlugin {
    private static Log logger = LogFactory.getLog(GetBizPartnerUserInfoWebApiPlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        try {
            Map<String, Object> result = UserServiceHelper.getBizPartnerUserInfo(map);
            String isSuccess = (String)result.get("success");
            // Only the exact string "false" under success means failure, which is reported with
            // the map's error and errorCode. A missing key or any other value returns the whole
            // map as success.
            if ("false".equals(isSuccess)) {
                return ApiResult.fail((String)result.get("error"), (String)result.get("errorCode"));
            }
            return ApiResult.success(result);
        } catch (Exception exp) {
            logger.error(exp);
            return ApiResult.ex(exp);
        }
    }
}
