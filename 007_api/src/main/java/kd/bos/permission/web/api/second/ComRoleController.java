/*
 * Exposes common-role management as POST endpoints under /comrole: add, update, delete, enable or
 * disable, paged and unpaged listing, and lookup of the organization users a role is assigned to.
 * Each endpoint fetches ComRoleService from PermServiceFactory by name on that call. It passes the
 * request to the matching service method unchanged and wraps the return value with
 * CustomApiResult.success. Any exception is logged and returned as a failure result with error
 * code CODE_35000 and the exception message, so callers get an error result rather than a thrown
 * exception. The class holds no state besides its logger.
 */
package kd.bos.permission.web.api.second;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.permission.api.group.Add;
import kd.bos.permission.enums.EnumApiErrorCode;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermPageReq;
import kd.bos.permission.model.perm.req.ComRoleAddOrUpdateReq;
import kd.bos.permission.model.perm.req.ComRoleDelReq;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleAssignedDimUserReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.permission.model.perm.resp.GetComRoleAssignedDimUserResp;
import kd.bos.permission.model.perm.resp.GetComRoleListResp;
import kd.bos.permission.model.perm.resp.GetComRolePageListResp;
import kd.bos.permission.service.ComRoleService;

import org.springframework.validation.annotation.Validated;

@ApiController(value = "bos/perm", desc = "通用角色")
@ApiMapping("/comrole")
public class ComRoleController implements Serializable {

    /**
     * Shared by every endpoint to record the failure with its stack trace, since the failure
     * result carries only the message text.
     */
    private static final Log log = LogFactory.getLog(ComRoleController.class);

    /**
     * Looks the service up by its registered name on each call instead of caching it. If that name
     * maps to another type the cast throws ClassCastException, which is raised inside an
     * endpoint's try block and so becomes a failure result.
     */
    private static ComRoleService getComRoleService() {
        return (ComRoleService) PermServiceFactory.getService("ComRoleService");
    }

    /**
     * Names the Add validation group for this request; update takes the same ComRoleAddOrUpdateReq
     * type without this annotation.
     */
    @ApiPostMapping(value = "/add", desc = "新增通用角色")
    @Validated(Add.class)
    public CustomApiResult<@ApiResponseBody("【新增通用角色】响应结果") PermResult> add(@ApiRequestBody("【通用角色新增或修改】请求参数") ComRoleAddOrUpdateReq req) {
        try {
            PermResult data = getComRoleService().add(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【新增通用角色】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    @ApiPostMapping(value = "/update", desc = "修改通用角色")
    public CustomApiResult<@ApiResponseBody("【修改通用角色】响应结果") PermResult> update(@ApiRequestBody("【通用角色新增或修改】请求参数") ComRoleAddOrUpdateReq req) {
        try {
            PermResult data = getComRoleService().update(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【修改通用角色】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * Delegates the delete request unchanged; the service's PermResult is returned as the success
     * payload.
     */
    @ApiPostMapping(value = "/del", desc = "删除通用角色")
    public CustomApiResult<@ApiResponseBody("【删除通用角色】响应结果") PermResult> del(@ApiRequestBody("【删除通用角色】请求参数") ComRoleDelReq req) {
        try {
            PermResult data = getComRoleService().del(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【删除通用角色】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * One endpoint covers both enabling and disabling; which one happens is decided from the
     * request by the service.
     */
    @ApiPostMapping(value = "/enableChange", desc = "启用（禁用）通用角色")
    public CustomApiResult<@ApiResponseBody("【启用（禁用）通用角色】响应结果") PermResult> enableChange(@ApiRequestBody("【启用（禁用）通用角色】请求参数") ComRoleEnableChangeReq req) {
        try {
            PermResult data = getComRoleService().enableChange(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【启用（禁用）通用角色】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    @ApiPostMapping(value = "/getPageList", desc = "获取通用角色列表（分页）")
    public CustomApiResult<@ApiResponseBody("【获取通用角色列表（分页）】响应结果") GetComRolePageListResp>
    getPageList(@ApiParam("【获取通用角色列表（分页）】请求参数") GetComRoleListReq req, @ApiParam("【权限分页】请求参数") PermPageReq pageReq) {

        try {
            GetComRolePageListResp data = getComRoleService().getPageList(req, pageReq);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【获取通用角色列表（分页）】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }

    }

    /**
     * Uses the same filter type as getPageList but no paging request, and returns
     * GetComRoleListResp instead of the paged response.
     */
    @ApiPostMapping(value = "/getList", desc = "获取通用角色列表（非分页）")
    public CustomApiResult<@ApiResponseBody("【获取通用角色列表（非分页）】响应结果") GetComRoleListResp> getList(@ApiRequestBody("【获取通用角色列表（非分页）】请求参数") GetComRoleListReq req) {
        try {
            GetComRoleListResp data = getComRoleService().getList(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【获取通用角色列表（非分页）】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * Delegates unchanged; a service failure is reported the same way as in the other endpoints.
     */
    @ApiPostMapping(value = "/getAssignedDimUser", desc = "获取通用角色分配的组织用户")
    public CustomApiResult<@ApiResponseBody("【获取通用角色分配的组织用户】响应结果") GetComRoleAssignedDimUserResp> getAssignedDimUser(@ApiRequestBody("【获取通用角色分配的组织用户】请求参数") GetComRoleAssignedDimUserReq req) {
        try {
            GetComRoleAssignedDimUserResp data = getComRoleService().getAssignedDimUser(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【获取通用角色分配的组织用户】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

}
