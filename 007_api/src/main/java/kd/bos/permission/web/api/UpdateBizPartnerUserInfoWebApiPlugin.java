/*
 * Updates a business partner user's basic information through UserServiceHelper and maps the
 * result map to an ApiResult.
 */
package kd.bos.permission.web.api;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 【变更用户基本信息】
 */
public class UpdateBizPartnerUserInfoWebApiPlugin implements IBillWebApiPlugin {
    private static Log logger = LogFactory.getLog(UpdateBizPartnerUserInfoWebApiPlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        try {
            Map<String, String> result = UserServiceHelper.updateBizPartnerUserInfo(map);
            String isSuccess = result.get("success");
            // The service returns a String-valued map, so no casts are needed. Only "false" under
            // success means failure, and then error and errorCode feed ApiResult.fail.
            if ("false".equals(isSuccess)) {
                return ApiResult.fail(result.get("error"), result.get("errorCode"));
            }
            return ApiResult.success(result);
        } catch (Exception exp) {
            logger.error(exp);
            return ApiResult.ex(exp);
        }
    }
}
