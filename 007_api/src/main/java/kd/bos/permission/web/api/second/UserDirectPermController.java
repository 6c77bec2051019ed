/*
 * Exposes a user's directly granted permissions, plus a permission copy, as POST endpoints under
 * /userDirectPerm. Four read endpoints take the same UserDirectPermReq and differ only in the
 * service method they call and the response type: function, field, disabled-function and all
 * permissions. copyUserPerm takes a UserPermCopyReq and returns a PermResult. Every endpoint looks
 * up UserDirectPermService from PermServiceFactory by name and turns any exception into a logged
 * failure result with CODE_35000 and the exception message.
 */
package kd.bos.permission.web.api.second;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.permission.enums.EnumApiErrorCode;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.model.perm.req.UserPermCopyReq;
import kd.bos.permission.model.perm.resp.GetUserAllPermResp;
import kd.bos.permission.model.perm.resp.GetUserFieldPermResp;
import kd.bos.permission.model.perm.resp.GetUserFuncPermResp;
import kd.bos.permission.service.UserDirectPermService;

@ApiController(value = "bos/perm", desc = "用户直接授权")
@ApiMapping("/userDirectPerm")
public class UserDirectPermController implements Serializable {
    /**
     * Fixes the serialization version so serialized forms stay compatible when the class changes.
     */
    private static final long serialVersionUID = 8282285690853105636L;
    private static final Log log = LogFactory.getLog(UserDirectPermController.class);

    /**
     * Looked up on each call, not held in a field; a name that maps to a different type fails the
     * cast inside the caller's try block and yields a failure result.
     */
    private static UserDirectPermService getUserDirectPermService() {
        return (UserDirectPermService) PermServiceFactory.getService("UserDirectPermService");
    }

    /**
     * Shares its request type with the field, disabled-function and all-permission endpoints; only
     * the service method and response type differ.
     */
    @ApiPostMapping(value = "/getUserFunctionPerm", desc = "获取用户功能权限")
    public CustomApiResult<@ApiResponseBody("【获取用户功能权限】 响应结果") GetUserFuncPermResp> getUserFunctionPerm
            (@ApiRequestBody("【获取用户直接授权权限】请求参数") UserDirectPermReq userDirectPermReq) {

        try {
            GetUserFuncPermResp data = getUserDirectPermService().getUserFunctionPerm(userDirectPermReq);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【获取用户功能权限】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    @ApiPostMapping(value = "/getUserFieldPerm", desc = "获取用户字段权限")
    public CustomApiResult<@ApiResponseBody("【获取用户字段权限】 响应结果") GetUserFieldPermResp> getUserFieldPerm
            (@ApiRequestBody("【获取用户直接授权权限】请求参数") UserDirectPermReq userDirectPermReq) {
        try {
            GetUserFieldPermResp data = getUserDirectPermService().getUserFieldPerm(userDirectPermReq);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【获取用户字段权限】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * Returns the same response type as getUserFunctionPerm, GetUserFuncPermResp, but filled by
     * the service's disabled-permission query.
     */
    @ApiPostMapping(value = "/getUserDisFunctionPerm", desc = "获取用户禁用权限")
    public CustomApiResult<@ApiResponseBody("【获取用户字段权限】 响应结果") GetUserFuncPermResp> getUserDisFunctionPerm
            (@ApiRequestBody("【获取用户直接授权权限】请求参数") UserDirectPermReq userDirectPermReq) {
        try {
            GetUserFuncPermResp data = getUserDirectPermService().getUserDisFunctionPerm(userDirectPermReq);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【获取用户禁用权限】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * Takes the same request as the three narrower queries but returns a GetUserAllPermResp.
     */
    @ApiPostMapping(value = "/getUserAllPerm", desc = "获取用户全部权限")
    public CustomApiResult<@ApiResponseBody("【获取用户全部权限】 响应结果") GetUserAllPermResp> getUserAllPerm
            (@ApiRequestBody("【获取用户全部权限】请求参数") UserDirectPermReq userDirectPermReq) {
        try {
            GetUserAllPermResp data = getUserDirectPermService().getUserAllPerm(userDirectPermReq);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【获取用户全部权限】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * The only endpoint here with its own request type, UserPermCopyReq, and a PermResult instead
     * of a query response.
     */
    @ApiPostMapping(value = "/copyUserPerm", desc = "复制用户权限")
    public CustomApiResult<@ApiResponseBody("【复制用户权限】 响应结果") PermResult> copyUserPerm
            (@ApiRequestBody("【复制用户权限】请求参数") UserPermCopyReq userPermCopyReq) {
        try {
            PermResult data = getUserDirectPermService().copyUserPerm(userPermCopyReq);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            // The stack trace is kept only in the log; the failure result carries just the message
            // text under CODE_35000.
            log.error("【复制用户权限】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }
}
