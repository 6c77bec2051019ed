/*
 * Exposes business-role maintenance and queries as open API POST endpoints under bos/perm and
 * /busiRole. Each endpoint hands its request object to a BusiRoleService looked up from
 * PermServiceFactory and wraps the returned data with CustomApiResult.success. Add, update and del
 * change roles. The rest read a role's assigned users, field, function and disabled permissions,
 * new data rules, organization scope or all permissions. Any exception, including a failed service
 * lookup, is logged and returned as a fail result with code CODE_35000 and the exception message,
 * so no endpoint throws to its caller.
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
import kd.bos.permission.api.group.Add;
import kd.bos.permission.api.group.Update;
import kd.bos.permission.enums.EnumApiErrorCode;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.BusiRoleAddOrUpdateReq;
import kd.bos.permission.model.perm.req.BusiRoleDelReq;
import kd.bos.permission.model.perm.req.BusiRoleSearchReq;
import kd.bos.permission.model.perm.resp.GetBusiRoleAllPermResp;
import kd.bos.permission.model.perm.resp.GetBusiRoleAssignedUserResp;
import kd.bos.permission.model.perm.resp.GetBusiRoleDataRuleResp;
import kd.bos.permission.service.BusiRoleService;

import org.springframework.validation.annotation.Validated;

/**
 * 【业务角色】
 *
 */
@ApiController(value = "bos/perm", desc = "业务角色")
@ApiMapping("/busiRole")
public class BusiRoleController implements Serializable {

    /**
     * Shared by every endpoint to log failures with their cause before they become fail results.
     */
    private static final Log log = LogFactory.getLog(BusiRoleController.class);

    /**
     * Looks the service up by the name "BusiRoleService" on every call instead of keeping it in a
     * field. A missing or wrong-typed service fails inside the caller's try and so becomes a
     * CODE_35000 result.
     */
    private static BusiRoleService getBusiRoleService() {
        return (BusiRoleService) PermServiceFactory.getService("BusiRoleService");
    }

    /**
     * 【新增业务角色】
     */
    @ApiPostMapping(value = "/add", desc = "新增业务角色")
    @Validated(value = Add.class)
    public CustomApiResult<@ApiResponseBody("【新增业务角色】响应结果") PermResult> add(@ApiRequestBody("【业务角色新增或修改】请求参数") BusiRoleAddOrUpdateReq req) {
        // The Add validation group is declared on this method; the body itself does no checks on
        // req before passing it to the service.
        try {
            PermResult data = getBusiRoleService().add(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【新增业务角色】，失败。", e);
            // All endpoints share this one code, so a caller can tell failures apart only by the
            // message, which is null when the exception carries none.
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * 【修改业务角色】
     */
    @ApiPostMapping(value = "/update", desc = "修改业务角色")
    @Validated(value = Update.class)
    public CustomApiResult<@ApiResponseBody("【修改业务角色】响应结果") PermResult> update(@ApiRequestBody("【业务角色新增或修改】请求参数") BusiRoleAddOrUpdateReq req) {
        // Takes the same request type as add; only the Update validation group declared on the
        // method differs.
        try {
            PermResult data = getBusiRoleService().update(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【修改业务角色】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * 【删除业务角色】
     */
    @ApiPostMapping(value = "/del", desc = "删除业务角色")
    public CustomApiResult<@ApiResponseBody("【删除业务角色】响应结果") PermResult> del(@ApiRequestBody("【删除业务角色】请求参数") BusiRoleDelReq req) {
        // Unlike add and update, no validation group is declared here, so the request goes to the
        // service as received.
        try {
            PermResult data = getBusiRoleService().del(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【删除业务角色】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * 【获取业务角色分配的用户】
     */
    @ApiPostMapping(value = "/getAssignedUser", desc = "获取业务角色分配的用户")
    public CustomApiResult<@ApiResponseBody("【获取业务角色分配的用户】响应结果") GetBusiRoleAssignedUserResp> getAssignedUser(@ApiRequestBody("【获取通用角色分配的组织用户】请求参数") BusiRoleSearchReq req) {
        try {
            // Returns a dedicated response type rather than PermResult, as getDataRule and
            // getAllPerm also do.
            GetBusiRoleAssignedUserResp data = getBusiRoleService().getAssignedUser(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【获取通用角色分配的组织用户】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * 【查询业务角色的字段权限】
     */
    @ApiPostMapping(value = "/getFieldPerm", desc = "查询业务角色的字段权限")
    public CustomApiResult<@ApiResponseBody("【查询业务角色的字段权限】响应结果") PermResult> getFieldPerm(@ApiRequestBody("【查询业务角色的字段权限】请求参数") BusiRoleSearchReq req) {
        try {
            // Every read endpoint takes the same BusiRoleSearchReq; what it returns depends only
            // on which service method is called.
            PermResult data = getBusiRoleService().getFieldPerm(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【查询业务角色的字段权限】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * 【查询业务角色的新数据规则】
     */
    @ApiPostMapping(value = "/getDataRule", desc = "查询业务角色的新数据规则")
    public CustomApiResult<@ApiResponseBody("【查询业务角色的新数据规则】响应结果") GetBusiRoleDataRuleResp> getDataRule(@ApiRequestBody("【查询业务角色的新数据规则】请求参数") BusiRoleSearchReq req) {
        try {
            GetBusiRoleDataRuleResp data = getBusiRoleService().getDataRule(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【查询业务角色的新数据规则】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * 【查询业务角色的功能权限】
     */
    @ApiPostMapping(value = "/getFuncPerm", desc = "查询业务角色的功能权限")
    public CustomApiResult<@ApiResponseBody("【查询业务角色的功能权限】响应结果") PermResult> getFuncPerm(@ApiRequestBody("【查询业务角色的功能权限】请求参数") BusiRoleSearchReq req) {
        try {
            PermResult data = getBusiRoleService().getFuncPerm(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【查询业务角色的功能权限】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * 【查询业务角色的禁用权限】
     */
    @ApiPostMapping(value = "/getDisPerm", desc = "查询业务角色的禁用权限")
    public CustomApiResult<@ApiResponseBody("【查询业务角色的禁用权限】响应结果") PermResult> getDisPerm(@ApiRequestBody("【查询业务角色的禁用权限】请求参数") BusiRoleSearchReq req) {
        try {
            // Disabled permissions are read separately from the function permissions returned by
            // getFuncPerm.
            PermResult data = getBusiRoleService().getDisPerm(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【查询业务角色的禁用权限】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * 【查询业务角色的组织范围】
     */
    @ApiPostMapping(value = "/getDimObjs", desc = "查询业务角色的组织范围")
    public CustomApiResult<@ApiResponseBody("【查询业务角色的组织范围】响应结果") PermResult> getDimObjs(@ApiRequestBody("【查询业务角色的组织范围】请求参数") BusiRoleSearchReq req) {
        try {
            // Organization scope comes back in the generic PermResult, like field, function and
            // disabled permissions.
            PermResult data = getBusiRoleService().getDimObjs(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【查询业务角色的组织范围】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

    /**
     * 【查询业务角色的所有权限】
     */
    @ApiPostMapping(value = "/getAllPerm", desc = "查询业务角色的所有权限")
    public CustomApiResult<@ApiResponseBody("【查询业务角色的所有权限】响应结果") GetBusiRoleAllPermResp> getAllPerm(@ApiRequestBody("【查询业务角色的所有权限】请求参数") BusiRoleSearchReq req) {
        try {
            // Gathers all of the role's permissions in one call; any failure yields only the fail
            // result, with no partial data.
            GetBusiRoleAllPermResp data = getBusiRoleService().getAllPerm(req);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【查询业务角色的所有权限】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }
}
