/*
 * Exposes permission queries and role-assignment operations as POST endpoints of an OpenAPI
 * controller mounted under "/permissionServiceHelper", each a thin pass-through that returns the
 * underlying answer inside a CustomApiResult. Every endpoint follows the same path: it takes the
 * request values, calls into the permission layer, and wraps the returned value with
 * CustomApiResult.success. The permission layer is either a helper instance from
 * PermServiceFactory, static methods on PermissionServiceHelper, or PermCommonUtil. Any Exception
 * raised along the way is logged through the shared static logger and returned as
 * CustomApiResult.fail with code "-1" and the exception's message, so callers get a failed result
 * instead of a thrown error. The class holds no per-request state, only the serialization id and
 * the logger, so endpoints need no call order.
 */
package kd.bos.permission.web.api.second;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.app.GetExtAppAndOrgnlAppRelReq;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.form.GetAppIdByFormNumReq;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限服务接口类
 */
@ApiController(value = "bos/perm", desc = "权限服务接口类")
@ApiMapping(value = "/permissionServiceHelper")
public class PermissionServiceHelperController implements Serializable {

    /**
     * Fixed serialization id for this Serializable controller; keeping it constant lets previously
     * serialized instances still deserialize after recompiling, while changing it makes them fail
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 8180458326383033554L;

    /**
     * One logger shared by every endpoint; it keeps the full stack trace on the server side, since
     * the response only carries the exception message.
     */
    private static final Log log = LogFactory.getLog(PermissionServiceHelperController.class);

    /**
     * Looks the helper up by its registered service name each time it is called; nothing is cached
     * in a field, so every endpoint that calls it repeats the factory lookup per request.
     */
    private static PermissionServiceHelper getPermissionServiceHelper(){
        // The cast assumes the factory registered a PermissionServiceHelper under this name; any
        // other type raises ClassCastException, and a null result fails with NullPointerException
        // on the first instance call. Callers sit inside try blocks, so either case ends as the
        // "-1" failure result.
        return (PermissionServiceHelper) PermServiceFactory.getService("PermissionServiceHelper");
    }


    /**
     * 获取Map<应用id,原生应用id>
     * @param req 【获取Map<应用id,原生应用id>】请求参数
     * @return 【获取Map<应用id,原生应用id>】响应结果
     */
    @ApiPostMapping(value = "/getExtAppAndOrgnlAppRel", desc = "获取Map<应用id,原生应用id>")
    public CustomApiResult<@ApiResponseBody("【获取Map<应用id,原生应用id>】 响应结果") Map<String, String>> getExtAppAndOrgnlAppRel(@ApiParam("【获取Map<应用id,原生应用id>】请求参数") GetExtAppAndOrgnlAppRelReq req) {
        try {
            // Instance call on the looked-up helper with the request object passed through
            // unchanged; null or missing request fields are judged by the helper, not checked
            // here.
            Map<String, String> extAppAndOrgnlAppRel =  getPermissionServiceHelper().getExtAppAndOrgnlAppRel(req);
            // No check is made on the map; whatever the helper returns, empty or otherwise, goes
            // straight into the success result.
            return CustomApiResult.success(extAppAndOrgnlAppRel);
        } catch (Exception e) {
            // The throwable is passed to the logger so the stack trace is recorded. For example,
            // if the helper throws IllegalArgumentException("bad id"), the log keeps the trace and
            // the caller receives fail("-1", "bad id").
            log.error("【获取Map<应用id,原生应用id>】，失败。", e);
            // "-1" is the one failure code used by every endpoint here, so callers can tell
            // failures apart only by the message, which is null for exceptions created without
            // one. Only Exception is caught; an Error escapes this method.
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 根据表单获取应用id, Map<表单标识, 应用id>
     * @param req 【根据表单获取应用id, Map<表单标识, 应用id>】请求参数
     * @return 【根据表单获取应用id, Map<表单标识, 应用id>】响应结果
     */
    @ApiPostMapping(value = "/getAppIdByFormNum", desc = "根据表单获取应用id, Map<表单标识, 应用id>")
    public CustomApiResult<@ApiResponseBody("【根据表单获取应用id, Map<表单标识, 应用id>】 响应结果") Map<String, String>> getAppIdByFormNum(@ApiParam("【根据表单获取应用id, Map<表单标识, 应用id>】请求参数") GetAppIdByFormNumReq req) {
        try {
            // Same shape as getExtAppAndOrgnlAppRel: one instance call on the factory-supplied
            // helper, with the request object handed over as it came in.
            Map<String, String> appIdByFormNum =  getPermissionServiceHelper().getAppIdByFormNum(req);
            return CustomApiResult.success(appIdByFormNum);
        } catch (Exception e) {
            // The log text repeats the endpoint's description, which is the only way to tell from
            // the log which endpoint failed.
            log.error("【根据表单获取应用id, Map<表单标识, 应用id>】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取所有的Map<表单标识, PermissionControlType>
     * @return 【获取所有的Map<表单标识, PermissionControlType>】 响应结果
     */
    @ApiPostMapping(value = "/getPermControlType", desc = "获取所有的Map<表单标识, PermissionControlType>")
    public CustomApiResult<@ApiResponseBody("【获取所有的Map<表单标识, PermissionControlType>】 响应结果") Map<String, PermissionControlType>> getPermControlType() {
        try {
            // Does not go through the permission helper; reads the
            // form-number-to-PermissionControlType map from PermCommonUtil. It therefore takes no
            // input and fails only if that utility throws.
            Map<String, PermissionControlType> permControlType =  PermCommonUtil.getPermControlType();
            return CustomApiResult.success(permControlType);
        } catch (Exception e) {
            log.error("【获取所有的Map<表单标识, PermissionControlType>】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 判断用户在指定功能权限下是否有权（不考虑任何隔离维度）
     * @param userId 用户ID
     * @param appId 应用内码（FID）或应用编码（FNUMER）
     * @param entityNum 实体的编码
     * @param permItemId 权限项ID
     * @return 「判断用户在指定功能权限下是否有权（不考虑任何隔离维度）」 响应结果
     */
    @ApiPostMapping(value = "/checkPermission", desc = "判断用户在指定功能权限下是否有权（不考虑任何隔离维度）")
    public CustomApiResult<@ApiResponseBody("是否有权（不考虑任何隔离维度）") Boolean> checkPermission(@ApiParam("用户ID") Long userId,
                                                                                                @ApiParam("应用内码（FID）或应用编码（FNUMER）") String appId,
                                                                                                @ApiParam("实体的编码") String entityNum,
                                                                                                @ApiParam("权限项ID") String permItemId) {
        try {
            getPermissionServiceHelper();
            // Asks for the function permission with no isolation dimension; the primitive boolean
            // returned is boxed to Boolean by success.
            boolean checkPermission =  PermissionServiceHelper.checkPermission(userId, appId, entityNum, permItemId);
            return CustomApiResult.success(checkPermission);
        } catch (Exception e) {
            log.error("【判断用户在指定功能权限下是否有权（不考虑任何隔离维度）】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 判断用户在指定功能权限下是否有权（考虑指定的组织维度）
     * @param userId 用户ID
     * @param orgId 组织ID
     * @param appId 应用内码（FID）或应用编码（FNUMER）
     * @param entityNum 实体的编码
     * @param permItemId 权限项ID
     * @return 「判断用户在指定功能权限下是否有权（考虑指定的组织维度）」 响应结果
     */
    @ApiPostMapping(value = "/checkPermission", desc = "判断用户在指定功能权限下是否有权（考虑指定的组织维度）")
    public CustomApiResult<@ApiResponseBody("是否有权（考虑指定的组织维度）") Integer> checkPermission(@ApiParam("用户ID") Long userId,
                                                                                               @ApiParam("组织ID") Long orgId,
                                                                                               @ApiParam("应用内码（FID）或应用编码（FNUMER）") String appId,
                                                                                               @ApiParam("实体的编码") String entityNum,
                                                                                               @ApiParam("权限项ID") String permItemId) {
        // Overload of the four-argument checkPermission that adds orgId and is mapped to the same
        // "/checkPermission" path; its answer is an int rather than a boolean.
        try {
            getPermissionServiceHelper();
            // The int from the helper is passed through unchanged and boxed to Integer; this
            // method maps no value to true or false, so its meaning is set by the helper.
            int checkPermission =  PermissionServiceHelper.checkPermission(userId, orgId, appId, entityNum, permItemId);
            return CustomApiResult.success(checkPermission);
        } catch (Exception e) {
            log.error("【判断用户在指定功能权限下是否有权（考虑指定的组织维度）】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取用户在指定应用和实体下所有权限项的授权情况（不考虑隔离维度）
     * @param userId 用户ID
     * @param appId 应用内码（FID）或应用编码（FNUMER）
     * @param formNum 实体表单的编码，也可以是布局表单的编码
     * @return 「所有权限项的授权情况（不考虑隔离维度）」 响应结果
     */
    @ApiPostMapping(value = "/getHasPermItems", desc = "获取用户在指定应用和实体下所有权限项的授权情况（不考虑隔离维度）")
    public CustomApiResult<@ApiResponseBody("所有权限项的授权情况（不考虑隔离维度）") Map<String, Boolean>> getHasPermItems(@ApiParam("用户ID") Long userId,
                                                                                                               @ApiParam("应用内码（FID）或应用编码（FNUMER）") String appId,
                                                                                                               @ApiParam("实体表单的编码，也可以是布局表单的编码") String formNum) {
        try {
            getPermissionServiceHelper();
            // formNum may be an entity form or a layout form number, per its parameter note; it is
            // passed on as-is, and the helper's map from permission item to granted flag is
            // returned unchanged.
            Map<String, Boolean> hasPermItems =  PermissionServiceHelper.getHasPermItems(userId, appId, formNum);
            return CustomApiResult.success(hasPermItems);
        } catch (Exception e) {
            log.error("【获取用户在指定应用和实体下所有权限项的授权情况（不考虑隔离维度）】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 判断用户是否有指定应用的权限
     * @param userID 用户ID
     * @param appID 应用内码（FID）或应用编码（FNUMER）
     * @return 「用户是否有指定应用的权限」 响应结果
     */
    @ApiPostMapping(value = "/checkUserBizApp", desc = "判断用户是否有指定应用的权限")
    public CustomApiResult<@ApiResponseBody("用户是否有指定应用的权限") Boolean> checkUserBizApp(@ApiParam("用户ID") Long userID,
                                                                                               @ApiParam("应用内码（FID）或应用编码（FNUMER）") String appID) {
        try {
            getPermissionServiceHelper();
            // The result stays a Boolean object and is never unboxed in this method, unlike
            // isAdminUser and isSuperUser, which store it in a primitive boolean.
            Boolean checkUserBizApp =  PermissionServiceHelper.checkUserBizApp(userID, appID);
            return CustomApiResult.success(checkUserBizApp);
        } catch (Exception e) {
            log.error("【判断用户是否有指定应用的权限】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取用户有权的应用ID范围
     * @param userId 用户ID
     * @return 「用户有权的应用ID范围」 响应结果
     */
    @ApiPostMapping(value = "/getUserBizApps", desc = "获取用户有权的应用ID范围")
    public CustomApiResult<@ApiResponseBody("用户有权的应用ID范围") List<String>> getUserBizApps(@ApiParam("用户ID") Long userId) {
        try {
            getPermissionServiceHelper();
            // Gives app ids as Strings for one user; getAppUser below performs the opposite
            // lookup, from an app to its users.
            List<String> userBizApps =  PermissionServiceHelper.getUserBizApps(userId);
            return CustomApiResult.success(userBizApps);
        } catch (Exception e) {
            log.error("【获取用户有权的应用ID范围】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取拥有指定应用功能权限的用户范围
     * @param appId 应用ID
     * @return 「拥有指定应用功能权限的用户范围」 响应结果
     */
    @ApiPostMapping(value = "/getAppUser", desc = "获取拥有指定应用功能权限的用户范围")
    public CustomApiResult<@ApiResponseBody("拥有指定应用功能权限的用户范围") Set<Long>> getAppUser(@ApiParam("应用ID") String appId) {
        try {
            getPermissionServiceHelper();
            // Opposite direction to getUserBizApps: from one app id to the set of Long user ids
            // holding function permission in it.
            Set<Long> appUser =  PermissionServiceHelper.getAppUser(appId);
            return CustomApiResult.success(appUser);
        } catch (Exception e) {
            log.error("【获取拥有指定应用功能权限的用户范围】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取用户所有有权的业务对象信息
     * @param userId 用户ID
     * @return 「用户所有有权的业务对象信息」 响应结果
     */
    @ApiPostMapping(value = "/getUsableEntitiesInfo", desc = "获取用户所有有权的业务对象信息")
    public CustomApiResult<@ApiResponseBody("用户所有有权的业务对象信息") String> getUsableEntitiesInfo(@ApiParam("应用ID") Long userId) {
        try {
            getPermissionServiceHelper();
            // The helper returns the entity information as a single String, and the controller
            // neither parses nor reshapes it before wrapping it.
            String usableEntitiesInfo =  PermissionServiceHelper.getUsableEntitiesInfo(userId);
            return CustomApiResult.success(usableEntitiesInfo);
        } catch (Exception e) {
            log.error("【获取用户所有有权的业务对象信息】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获得用户所有授权的指定隔离维度范围（与具体实体无关）
     * @param userId 用户ID
     * @return 「用户所有授权的指定隔离维度范围（与具体实体无关）」 响应结果
     */
    @ApiPostMapping(value = "/getUserHasPermOrgs", desc = "获得用户所有授权的指定隔离维度范围（与具体实体无关）")
    public CustomApiResult<@ApiResponseBody("用户所有授权的指定隔离维度范围（与具体实体无关）") HasPermOrgResult> getUserHasPermOrgs(@ApiParam("用户ID") Long userId) {
        try {
            getPermissionServiceHelper();
            // Takes only the user id, so the returned HasPermOrgResult does not depend on any
            // entity or permission item.
            HasPermOrgResult userHasPermOrgs =  PermissionServiceHelper.getUserHasPermOrgs(userId);
            return CustomApiResult.success(userHasPermOrgs);
        } catch (Exception e) {
            log.error("【获得用户所有授权的指定隔离维度范围（与具体实体无关）】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取用户在指定组织职能和指定功能权限下有权的组织范围
     * @param userId 用户ID
     * @param appId 应用内码（FID）或应用编码（FNUMER）
     * @param entityNum 实体编码
     * @param permItemId 权限项ID
     * @return 「用户在指定组织职能和指定功能权限下有权的组织范围」 响应结果
     */
    @ApiPostMapping(value = "/getAllPermOrgs", desc = "获取用户在指定组织职能和指定功能权限下有权的组织范围")
    public CustomApiResult<@ApiResponseBody("用户在指定组织职能和指定功能权限下有权的组织范围") HasPermOrgResult> getAllPermOrgs(@ApiParam("用户ID") Long userId,
                                                                                                    @ApiParam("应用内码（FID）或应用编码（FNUMER）") String appId,
                                                                                                    @ApiParam("实体编码") String entityNum,
                                                                                                    @ApiParam("权限项ID") String permItemId) {
        try {
            getPermissionServiceHelper();
            // Same four inputs as the four-argument checkPermission, but returns the organization
            // scope as a HasPermOrgResult instead of a yes/no answer.
            HasPermOrgResult allPermOrgs =  PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
            return CustomApiResult.success(allPermOrgs);
        } catch (Exception e) {
            log.error("【获取用户在指定组织职能和指定功能权限下有权的组织范围】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取用户在指定功能权限下的数据规则
     * @param userId 用户ID
     * @param appId 应用内码（FID）或应用编码（FNUMER）
     * @param entityNum 实体编码
     * @param permItemId 权限项ID
     * @return 「用户在指定功能权限下的数据规则」 响应结果
     */
    @ApiPostMapping(value = "/getDataRule", desc = "获取用户在指定功能权限下的数据规则")
    public CustomApiResult<@ApiResponseBody("用户在指定功能权限下的数据规则") QFilter> getDataRule(@ApiParam("用户ID") Long userId,
                                                                             @ApiParam("应用内码（FID）或应用编码（FNUMER）") String appId,
                                                                             @ApiParam("实体编码") String entityNum,
                                                                             @ApiParam("权限项ID") String permItemId) {
        try {
            getPermissionServiceHelper();
            // Returns the data rule as a QFilter built by the helper; the controller adds no
            // conditions of its own and does not combine it with anything.
            QFilter dataRule =  PermissionServiceHelper.getDataRule(userId, appId, entityNum, permItemId);
            return CustomApiResult.success(dataRule);
        } catch (Exception e) {
            log.error("【获取用户在指定功能权限下的数据规则】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取用户在指定表单的指定引用属性上的过滤条件
     * @param userId 用户ID
     * @param appId 应用内码（FID）或应用编码（FNUMER）
     * @param entityNum 实体编码
     * @param propKey 属性的标识
     * @return 「用户在指定表单的指定引用属性上的过滤条件」 响应结果
     */
    @ApiPostMapping(value = "/getDataRuleForBdProp", desc = "获取用户在指定表单的指定引用属性上的过滤条件")
    public CustomApiResult<@ApiResponseBody("用户在指定表单的指定引用属性上的过滤条件") QFilter>getDataRuleForBdProp(@ApiParam("用户ID") Long userId,
                                                                @ApiParam("应用内码（FID）或应用编码（FNUMER）") String appId,
                                                                @ApiParam("实体编码") String entityNum,
                                                                @ApiParam("属性的标识") String propKey) {
        try {
            getPermissionServiceHelper();
            // Differs from getDataRule by taking a property key in place of a permission item, so
            // the filter is for one reference property of the entity.
            QFilter dataRule =  PermissionServiceHelper.getDataRuleForBdProp(userId, appId, entityNum, propKey);
            return CustomApiResult.success(dataRule);
        } catch (Exception e) {
            log.error("【获取用户在指定表单的指定引用属性上的过滤条件】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取用户在指定应用，实体，操作下的特殊数据权限的规则条件
     * @param userId 用户ID
     * @param appId 应用内码（FID）或应用编码（FNUMER）
     * @param entityNum 实体编码
     * @param operationKey 操作编码（注意是“操作标识”而不是“操作类型”，例如一个表单可能有多个donothing操作，但是每个donothing可以有不同的编码）
     * @param sbNotMatchTips 如果不符合规则时，需要给调用者返回的提示语信息
     * @return 「获取用户在指定应用，实体，操作下的特殊数据权限的规则条件」 响应结果
     */
    @ApiPostMapping(value = "/getOperationRuleFilter", desc = "获取用户在指定应用，实体，操作下的特殊数据权限的规则条件")
    public CustomApiResult<@ApiResponseBody("获取用户在指定应用，实体，操作下的特殊数据权限的规则条件") QFilter>
    getOperationRuleFilter(@ApiParam("用户id") Long userId,
                           @ApiParam("应用内码（FID）或应用编码（FNUMER）") String appId,
                           @ApiParam("实体编码") String entityNum,
                           @ApiParam("操作编码（注意是“操作标识”而不是“操作类型”，例如一个表单可能有多个donothing操作，但是每个donothing可以有不同的编码）") String operationKey,
                           @ApiParam("如果不符合规则时，需要给调用者返回的提示语信息") StringBuilder sbNotMatchTips) {
        try {
            getPermissionServiceHelper();
            // Only the QFilter is placed in the response; any text the helper appends to
            // sbNotMatchTips stays in that StringBuilder object and is not part of the returned
            // result.
            QFilter operationRuleFilter =  PermissionServiceHelper.getOperationRuleFilter(userId, appId, entityNum, operationKey, sbNotMatchTips);
            return CustomApiResult.success(operationRuleFilter);
        } catch (Exception e) {
            log.error("【获取用户在指定应用，实体，操作下的特殊数据权限的规则条件】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }


    /**
     * 获取拥有指定通用角色的所有用户(按内码)
     * @param roleId 通用角色内码
     * @return 用户id集合
     */
    @ApiPostMapping(value = "/getUsersByRoleID", desc = "获取拥有指定通用角色的所有用户(按内码)")
    public CustomApiResult<@ApiResponseBody("用户id集合") List<Long>> getUsersByRoleID(@ApiParam("通用角色内码") String roleId) {
        try {
            getPermissionServiceHelper();
            // Role ids are Strings here while the users come back as Long ids; getRolesByUser
            // performs the opposite lookup.
            List<Long> usersByRoleID =  PermissionServiceHelper.getUsersByRoleID(roleId);
            return CustomApiResult.success(usersByRoleID);
        } catch (Exception e) {
            log.error("【获取拥有指定通用角色的所有用户(按内码)】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取用户拥有的所有通用角色
     * @param userId 用户ID
     * @return 通用角色id集合
     */
    @ApiPostMapping(value = "/getRolesByUser", desc = "获取用户拥有的所有通用角色")
    public CustomApiResult<@ApiResponseBody("通用角色id集合") Set<String>> getRolesByUser(@ApiParam("用户ID") Long userId) {
        try {
            getPermissionServiceHelper();
            // Opposite of getUsersByRoleID: from one user to the set of String ids of the general
            // roles that user holds.
            Set<String> rolesByUser =  PermissionServiceHelper.getRolesByUser(userId);
            return CustomApiResult.success(rolesByUser);
        } catch (Exception e) {
            log.error("【获取用户拥有的所有通用角色】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取用户拥有的业务角色
     * @param userID 用户ID
     * @return 业务角色id集合
     */
    @ApiPostMapping(value = "/getBizRolesByUserID", desc = "获取用户拥有的业务角色")
    public CustomApiResult<@ApiResponseBody("业务角色id集合") List<Long>> getBizRolesByUserID(@ApiParam("用户ID") Long userID) {
        try {
            getPermissionServiceHelper();
            // Business roles come back as a List of Long ids, unlike the String ids of general
            // roles returned by getRolesByUser.
            List<Long> bizRolesByUserID =  PermissionServiceHelper.getBizRolesByUserID(userID);
            return CustomApiResult.success(bizRolesByUserID);
        } catch (Exception e) {
            log.error("【获取用户拥有的业务角色】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 判断用户是否管理员
     * @param userId 用户id
     * @return 用户是否管理员
     */
    @ApiPostMapping(value = "/isAdminUser", desc = "判断用户是否管理员")
    public CustomApiResult<@ApiResponseBody("用户是否管理员") Boolean> isAdminUser(@ApiParam("用户id") Long userId) {
        try {
            getPermissionServiceHelper();
            // Stored in a primitive boolean; should the helper's result ever be a null Boolean,
            // unboxing throws NullPointerException here, and the catch turns it into the "-1"
            // failure.
            boolean adminUser =  PermissionServiceHelper.isAdminUser(userId);
            return CustomApiResult.success(adminUser);
        } catch (Exception e) {
            log.error("【判断用户是否管理员】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 判断用户是否全功能用户
     * @param userId 用户id
     * @return 用户是否全功能用户
     */
    @ApiPostMapping(value = "/isSuperUser", desc = "判断用户是否全功能用户")
    public CustomApiResult<@ApiResponseBody("用户是否全功能用户") Boolean> isSuperUser(@ApiParam("用户id") Long userId) {
        try {
            getPermissionServiceHelper();
            // Same pattern as isAdminUser, including the unboxing into a primitive boolean before
            // the value is boxed again by success.
            boolean superUser =  PermissionServiceHelper.isSuperUser(userId);
            return CustomApiResult.success(superUser);
        } catch (Exception e) {
            log.error("【判断用户是否全功能用户】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 通用角色分配用户-隔离维度
     * @param reqList 通用角色分配用户-隔离维度请求参数
     * @param permLogReq 权限日志请求参数
     * @return 通用角色分配用户-隔离维度
     */
    @ApiPostMapping(value = "/roleAssignUserDim", desc = "通用角色分配用户-隔离维度")
    public CustomApiResult<@ApiResponseBody("通用角色分配用户-隔离维度") PermResult> roleAssignUserDim(@ApiParam("通用角色分配用户-隔离维度请求参数") List<RoleAssignUserDimReq> reqList,
                                                                                           @ApiParam("权限日志请求参数") PermLogReq permLogReq) {
        try {
            getPermissionServiceHelper();
            // A write operation: the list of assignments and the log request go to the helper
            // together. Success here only means no exception escaped; the outcome details are in
            // the returned PermResult, which is passed back whole.
            PermResult permResult =  PermissionServiceHelper.roleAssignUserDim(reqList, permLogReq);
            return CustomApiResult.success(permResult);
        } catch (Exception e) {
            log.error("【通用角色分配用户-隔离维度】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 用户分配隔离维度-通用角色
     * @param reqList 用户分配隔离维度-通用角色请求参数
     * @param permLogReq 权限日志请求参数
     * @return 用户分配隔离维度-通用角色
     */
    @ApiPostMapping(value = "/userAssignDimRole", desc = "用户分配隔离维度-通用角色")
    public CustomApiResult<@ApiResponseBody("用户分配隔离维度-通用角色") PermResult> userAssignDimRole(@ApiParam("用户分配隔离维度-通用角色请求参数") List<UserAssignDimRoleReq> reqList,
                                                                                           @ApiParam("权限日志请求参数") PermLogReq permLogReq) {
        try {
            getPermissionServiceHelper();
            // Counterpart of roleAssignUserDim arranged by user instead of by role, with the same
            // two-part input and the same unchanged PermResult in the response.
            PermResult permResult =  PermissionServiceHelper.userAssignDimRole(reqList, permLogReq);
            return CustomApiResult.success(permResult);
        } catch (Exception e) {
            log.error("【用户分配隔离维度-通用角色】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取管理员管辖的用户范围
     * @param adminUserId 用户ID
     * @param mustQueryAll 必须查出所有
     * @return 管理员管辖的用户范围
     */
    @ApiPostMapping(value = "/getAdminChargeUser", desc = "获取管理员管辖的用户范围")
    public CustomApiResult<@ApiResponseBody("管理员管辖的用户范围") UserScopeResult> getAdminChargeUser(@ApiParam("用户ID") Long adminUserId,
                                                                                                  @ApiParam("必须查出所有") boolean mustQueryAll) {
        try {
            getPermissionServiceHelper();
            // mustQueryAll is a primitive boolean, so it reaches the helper as true or false and
            // never null; what a false value permits is decided by the helper.
            UserScopeResult adminChargeUser =  PermissionServiceHelper.getAdminChargeUser(adminUserId, mustQueryAll);
            return CustomApiResult.success(adminChargeUser);
        } catch (Exception e) {
            log.error("【获取管理员管辖的用户范围】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取管理员管辖的行政组织或业务单元的范围
     * @param adminUserId 用户ID
     * @param orgViewType 组织职能编码，只能填OrgViewType.OrgUnit（业务单元）或 OrgViewType.Admin(行政组织)二者其一。
     * @param mustQueryAll 必须查出所有
     * @return 管理员管辖的行政组织或业务单元的范围
     */
    @ApiPostMapping(value = "/getAdminChargeOrg", desc = "获取管理员管辖的行政组织或业务单元的范围")
    public CustomApiResult<@ApiResponseBody("管理员管辖的行政组织或业务单元的范围") HasPermOrgResult> getAdminChargeOrg(@ApiParam("用户ID") Long adminUserId,
                                                                                                   @ApiParam("组织职能编码，只能填OrgViewType.OrgUnit（业务单元）或 OrgViewType.Admin(行政组织)二者其一。") String orgViewType,
                                                                                                   @ApiParam("必须查出所有") boolean mustQueryAll) {
        try {
            getPermissionServiceHelper();
            // orgViewType is not checked here against the two values allowed by its parameter
            // note; any other value reaches the helper, which decides how to handle it.
            HasPermOrgResult adminChargeOrg =  PermissionServiceHelper.getAdminChargeOrg(adminUserId, orgViewType, mustQueryAll);
            return CustomApiResult.success(adminChargeOrg);
        } catch (Exception e) {
            log.error("【获取管理员管辖的行政组织或业务单元的范围】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取指定管理员管辖的应用范围
     * @param adminUserId 用户ID
     * @return 管理员管辖的应用范围
     */
    @ApiPostMapping(value = "/getAdminChargeApps", desc = "获取指定管理员管辖的应用范围")
    public CustomApiResult<@ApiResponseBody("管理员管辖的应用范围") List<String>> getAdminChargeApps(@ApiParam("用户ID") Long adminUserId) {
        try {
            getPermissionServiceHelper();
            // Gives the admin's app scope as String ids, the same id form returned by
            // getUserBizApps.
            List<String> adminChargeApps =  PermissionServiceHelper.getAdminChargeApps(adminUserId);
            return CustomApiResult.success(adminChargeApps);
        } catch (Exception e) {
            log.error("【获取指定管理员管辖的应用范围】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取用户在指定应用和实体下的字段权限规则
     * @param userId 用户ID
     * @param appId 应用内码（FID）或应用编码（FNUMER）
     * @param entityNum 实体编码
     * @return 用户在指定应用和实体下的字段权限规则
     */
    @ApiPostMapping(value = "/getFieldRulesSum", desc = "获取用户在指定应用和实体下的字段权限规则")
    public CustomApiResult<@ApiResponseBody("用户在指定应用和实体下的字段权限规则") FieldControlRule> getFieldRulesSum(@ApiParam("用户ID") Long userId,
                                                                                                  @ApiParam("应用内码（FID）或应用编码（FNUMER）") String appId,
                                                                                                  @ApiParam("实体编码") String entityNum) {
        try {
            getPermissionServiceHelper();
            // Gives one FieldControlRule for the user and entity, whereas getFieldControlRules
            // below returns a FieldControlRules covering all organizations.
            FieldControlRule fieldRulesSum =  PermissionServiceHelper.getFieldRulesSum(userId, appId, entityNum);
            return CustomApiResult.success(fieldRulesSum);
        } catch (Exception e) {
            log.error("【获取用户在指定应用和实体下的字段权限规则】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 获取指定用户、实体，全部组织的字段权限规则
     * @param userId 用户ID
     * @param appId 应用内码（FID）或应用编码（FNUMER）
     * @param entityNum 实体编码
     * @return 指定用户、实体，全部组织的字段权限规则
     */
    @ApiPostMapping(value = "/getFieldControlRules", desc = "获取指定用户、实体，全部组织的字段权限规则")
    public CustomApiResult<@ApiResponseBody("指定用户、实体，全部组织的字段权限规则") FieldControlRules> getFieldControlRules(@ApiParam("用户ID") Long userId,
                                                                                                        @ApiParam("应用内码（FID）或应用编码（FNUMER）") String appId,
                                                                                                        @ApiParam("实体编码") String entityNum) {
        try {
            getPermissionServiceHelper();
            // The FieldControlRules object returned here is the kind of input that
            // fieldControlRules2RuleMap below turns into a map keyed by pkId.
            FieldControlRules fieldControlRules =  PermissionServiceHelper.getFieldControlRules(userId, appId, entityNum);
            return CustomApiResult.success(fieldControlRules);
        } catch (Exception e) {
            log.error("【获取指定用户、实体，全部组织的字段权限规则】，失败。", e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 字段权限 FieldControlRules 转换成 Map<pkId, FieldControlRule>
     * @param req 【FieldControlRules转换成FieldControlRule】请求参数
     * @return Map<pkId, FieldControlRule>
     */
    @ApiPostMapping(value = "/fieldControlRules2RuleMap", desc = "字段权限 FieldControlRules 转换成 Map<pkId, FieldControlRule>")
    public CustomApiResult<@ApiResponseBody("Map<pkId, FieldControlRule>") PermRes<Map<String, FieldControlRule>>> fieldControlRules2RuleMap(@ApiParam("【FieldControlRules转换成FieldControlRule】请求参数") FieldControlRules2RuleReq req) {
        try {
            getPermissionServiceHelper();
            // The helper's PermRes is placed whole inside the success result, so callers unwrap
            // two layers: the outer CustomApiResult tells whether an exception occurred, and the
            // PermRes carries the helper's own answer.
            PermRes<Map<String, FieldControlRule>> res =  PermissionServiceHelper.fieldControlRules2RuleMap(req);
            return CustomApiResult.success(res);
        } catch (Exception e) {
            log.error("【字段权限 FieldControlRules 转换成 Map<pkId, FieldControlRule>】，失败。", e);
            // Same failure handling as every other endpoint: log with the stack trace, then return
            // code "-1" with only the message.
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

}
