/*
 * Reads a user's directly assigned permissions: effective and disabled function permissions, field
 * permissions, and a combined view of all three. It also copies one user's permissions to at most
 * ten other users. Every public method first runs the same checkPerm call for the user-group user
 * form, then validates the request. Unless the current user administers all users, the named user
 * or users must fall inside the current admin's charge scope. DirectAuthorizeHelper returns raw
 * data as maps keyed by pipe-joined strings, which are split and given app, entity, permission
 * item and field display names before being wrapped in response objects.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.group.Query;
import kd.bos.permission.api.group.Update;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.UserFieldPerm;
import kd.bos.permission.model.perm.UserFuncPerm;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.model.perm.req.UserPermCopyReq;
import kd.bos.permission.model.perm.resp.GetUserAllPermResp;
import kd.bos.permission.model.perm.resp.GetUserFieldPermResp;
import kd.bos.permission.model.perm.resp.GetUserFuncPermResp;
import kd.bos.service.ServiceFactory;

/**
 * 指定用户权限服务.
 *
 */
public class UserDirectPermService extends CommonService {

    /**
     * Written to only when entity metadata cannot be loaded in getUserFieldPerm.
     */
    private static final Log log = LogFactory.getLog(UserDirectPermService.class);

    /**
     * Looked up on each call; used only to fetch the current admin's charge scope of users.
     */
    private static PermissionService getPermissionService() {
        return ServiceFactory.getService(PermissionService.class);
    }


    /**
     * 获取指定用户的有效功能权限.
     */
    public GetUserFuncPermResp getUserFunctionPerm(UserDirectPermReq req) {
        // The permission check runs before validation, so an unauthorised caller fails before any
        // request field or data is read.
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);

        // No validation groups are passed here, so commonValidate gets an empty group array; the
        // same call also enforces the admin scope check.
        this.validateReq(req);
        // Keys are "dimId|includeSub" and values are sets of "appId|entityNum|permItemId" strings,
        // as getProcessedData parses them.
        Map<String, Set<String>> userFunctionPerm = DirectAuthorizeHelper.getUserFunctionPerm(req);

        // Shared with getUserDisFunctionPerm; the two differ only in which helper map is passed
        // in.
        List<UserFuncPerm> list = getProcessedData(req, userFunctionPerm);

        return new GetUserFuncPermResp(list);
    }

    /**
     * 获取指定用户的功能权限(禁用权限).
     */
    public GetUserFuncPermResp getUserDisFunctionPerm(UserDirectPermReq req) {
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);

        this.validateReq(req);
        // Has the same key and value layout as the effective-permission map, so the same
        // conversion applies.
        Map<String, Set<String>> userDisFunctionPerm = DirectAuthorizeHelper.getUserDisFunctionPerm(req);

        List<UserFuncPerm> list = getProcessedData(req, userDisFunctionPerm);
        return new GetUserFuncPermResp(list);
    }


    /**
     * Builds one UserFuncPerm per dimension key. For example, key "100|1" gives dimId 100 with
     * includeSub true, and value "a1|bos_user|p9" becomes a PermItem for app a1, entity bos_user
     * and item p9.
     */
    private List<UserFuncPerm> getProcessedData(UserDirectPermReq req, Map<String, Set<String>> data) {

        Long userId = req.getUserId();

        List<UserFuncPerm> list;

        // An empty result returns an empty list without loading any of the name lookup maps.
        if (CollectionUtils.isEmpty(data)) {
            list = new ArrayList<>(16);
        } else {
            list = new ArrayList<>(data.size());

            // The lookup maps are loaded once per call and reused for every entry, not fetched per
            // permission.
            Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
            // Entity names are resolved in the language of the current request.
            Map<String, String> allEntityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
            Map<String, Map<String, String>> allPermItemInfoMap = PermItemHelper.getAllPermItemInfoMap();

            for (Map.Entry<String, Set<String>> entry : data.entrySet()) {

                /*
                 * dimInfo: [0] dimId  [1] includeSub
                 */
                String[] dimInfo = entry.getKey().split("\\|");

                UserFuncPerm userFuncPerm = new UserFuncPerm();
                userFuncPerm.setUserId(userId);
                // The key must split into at least two parts, and the first part must parse as a
                // long.
                userFuncPerm.setDimId(Long.parseLong(dimInfo[0]));
                // Only the exact text "1" means sub-dimensions are included; any other value gives
                // false.
                userFuncPerm.setIncludeSub(dimInfo[1].equals("1"));

                /*
                 * permInfo: [0] appId [1] entityNum [2] permItemId
                 */
                Set<String> value = entry.getValue();
                // LinkedHashSet keeps the permissions in the order the helper's set yields them.
                Set<PermItem> funcPermSet = new LinkedHashSet<>(value.size());
                // The set is attached before it is filled, so the additions below land in the
                // object directly.
                userFuncPerm.setFuncPermSet(funcPermSet);

                for (String perm : value) {
                    String[] permInfo = perm.split("\\|");

                    String appId = permInfo[0];
                    // An app id missing from the lookup leaves the name null instead of failing.
                    String appName = allAppIdNameMap.get(appId);

                    String entityNum = permInfo[1];
                    String entityName = allEntityNameMap.get(entityNum);

                    String permItemId = permInfo[2];
                    // keys: name, number
                    Map<String, String> permItemInfo = allPermItemInfoMap.get(permItemId);
                    String permItemName = permItemInfo.get("name");
                    String permItemNumber = permItemInfo.get("number");

                    PermItem permItem = new PermItem();
                    permItem.setAppId(appId);
                    permItem.setAppName(appName);

                    permItem.setEntityNumber(entityNum);
                    permItem.setEntityName(entityName);
                    permItem.setPermItemId(permItemId);
                    permItem.setPermItemName(permItemName);
                    permItem.setPermItemNumber(permItemNumber);

                    funcPermSet.add(permItem);
                }

                list.add(userFuncPerm);
            }
        }
        return list;
    }

    /**
     * 获取指定用户的有效字段权限.
     */
    public GetUserFieldPermResp getUserFieldPerm(UserDirectPermReq req) {
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);

        this.validateReq(req);

        Long userId = req.getUserId();

        // Nesting runs dimension key "dimId|includeSub", then "appId|entityNum", then a set of
        // "field|mode" strings.
        Map<String, Map<String, Set<String>>> userFieldPerms = DirectAuthorizeHelper.getUserFieldPerm(req);

        List<UserFieldPerm> list;

        if (CollectionUtils.isEmpty(userFieldPerms)) {
            list = new ArrayList<>(16);
        } else {
            list = new ArrayList<>(userFieldPerms.size());

            Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
            Map<String, String> allEntityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());

            for (Map.Entry<String, Map<String, Set<String>>> entry : userFieldPerms.entrySet()) {

                /*
                 * dimInfo:  [0] dimId  [1] includeSub
                 */
                String[] dimInfo = entry.getKey().split("\\|");

                UserFieldPerm userFieldPerm = new UserFieldPerm();
                userFieldPerm.setUserId(userId);
                userFieldPerm.setDimId(Long.parseLong(dimInfo[0]));
                userFieldPerm.setIncludeSub(dimInfo[1].equals("1"));

                /*
                 * appEntity:  key ->  [0] appId  [1] entityNum
                 * appEntity:  value ->  [0] field [1] mode
                 */
                Map<String, Set<String>> appEntityMap = entry.getValue();
                // A HashSet does not keep insertion order, unlike the LinkedHashSet used for
                // function permissions.
                Set<FieldPerm> fieldPermSet = new HashSet<>(100);
                userFieldPerm.setFieldPermSet(fieldPermSet);

                for (Map.Entry<String, Set<String>> appEntity : appEntityMap.entrySet()) {

                    String appKey = appEntity.getKey();
                    String[] appEntityInfo = appKey.split("\\|");
                    String appId = appEntityInfo[0];
                    String entityNum = appEntityInfo[1];

                    String appName = allAppIdNameMap.get(appId);
                    String entityName = allEntityNameMap.get(entityNum);

                    // 获取实体的字段
                    MainEntityType mainEntityType = null;
                    // If metadata loading fails, the error is logged and that entity's field
                    // permissions are skipped. The dimension itself is still added further down.
                    try {
                        mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
                    } catch (Exception e) {
                        log.error("UserDirectPermService.getUserFieldPerm getDataEntityType error, entityNum:{}",entityNum);
                        continue;
                    }
                    // Maps each field id of the entity to its display name, so that every
                    // permission can carry a readable field comment.
                    List<Map<String, String>> fieldNameInfo = new ChoiceFieldPageCustomQuery().parseProperty(mainEntityType);
                    Map<String, String> fieldNameMap = new HashMap<>(fieldNameInfo.size());

                    for (Map<String, String> fieldNameDetail : fieldNameInfo) {
                        // If a field id appears more than once, the later entry's name replaces
                        // the earlier one.
                        fieldNameMap.put(fieldNameDetail.get("field_id"), fieldNameDetail.get("field_name"));
                    }

                    Set<String> fieldPermValue = appEntity.getValue();

                    for (String value : fieldPermValue) {
                        String[] field = value.split("\\|");

                        String fieldName = field[0];
                        String mode = field[1];
                        String fieldComment = fieldNameMap.get(fieldName);
                        // Mode "10" gets the forbid-view label and every other mode gets the
                        // forbid-edit label. The raw mode string is stored unchanged next to it.
                        String modeDesc = mode.equals("10") ? ResManager.loadKDString("禁止查看","UserDirectPermService_0",
                                "bos-mservice-permission") : ResManager.loadKDString("禁止编辑","UserDirectPermService_1",
                                "bos-mservice-permission");

                        FieldPerm fieldPerm = new FieldPerm();
                        fieldPerm.setAppId(appId);
                        fieldPerm.setAppName(appName);
                        fieldPerm.setEntityNumber(entityNum);
                        fieldPerm.setEntityName(entityName);
                        fieldPerm.setFieldName(fieldName);
                        fieldPerm.setFieldComment(fieldComment);
                        fieldPerm.setControlMode(mode);
                        fieldPerm.setControlModeDesc(modeDesc);

                        fieldPermSet.add(fieldPerm);
                    }

                }

                // Added even when all of its entities were skipped, in which case its field set is
                // empty.
                list.add(userFieldPerm);
            }
        }

        return new GetUserFieldPermResp(list);
    }

    /**
     * 获取指定用户的权限明细(所有权限).
     */
    public GetUserAllPermResp getUserAllPerm(UserDirectPermReq req) {
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);

        // Validates with the Query group. Each of the three calls below then repeats checkPerm and
        // the scope check, and validates with no groups.
        this.validateReq(req, Query.class);

        GetUserFuncPermResp userFunctionPerm = this.getUserFunctionPerm(req);
        GetUserFuncPermResp userDisFunctionPerm = this.getUserDisFunctionPerm(req);
        GetUserFieldPermResp userFieldPerm = this.getUserFieldPerm(req);

        // Data-rule lists are always returned empty by this method.
        List<NewDrPerm> drPerms = new ArrayList<>(10);
        List<NewDrPrPerm> drPrPerms = new ArrayList<>(10);

        return new GetUserAllPermResp(userFunctionPerm.getFuncPerms(),
                userDisFunctionPerm.getFuncPerms(), userFieldPerm.getFieldPerms(),
                drPerms, drPrPerms);
    }


    /**
     * 复制用户权限信息.
     */
    public PermResult copyUserPerm(UserPermCopyReq req) {

        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);

        // Copy requests are validated against the Update group.
        super.commonValidate(req, Update.class);

        Long sourceUserId = req.getSourceUserId();
        List<Long> targetUserIds = req.getTargetUserIds();

        String dataMsg;

        // The target list must be non-empty and hold no more than ten ids; a list of 11 ids
        // throws.
        if (CollectionUtils.isEmpty(targetUserIds)) {
            dataMsg = ResManager.loadKDString("目标用户不能为空。", "UserDirectPermService_2", "bos-mservice-permission");
            throw new RuntimeException(dataMsg);
        }

        if (targetUserIds.size() > 10) {
            dataMsg = ResManager.loadKDString("目标用户数量不能大于10。", "UserDirectPermService_3", "bos-mservice-permission");
            throw new RuntimeException(dataMsg);
        }

        // The charge scope is taken for the logged-in user, not for the source user.
        long currUserId = RequestContext.get().getCurrUserId();

        UserScopeResult result = getPermissionService().getAdminChargeUser(currUserId, false);
        // An admin whose scope covers all users skips both the source and the target scope checks.
        if (!result.isAllUser()){

            List<Long> changeUsers = result.getUserIDs();

            // The source user must be in scope before any target is checked.
            if (!changeUsers.contains(sourceUserId)) {
                dataMsg = ResManager.loadKDString("该用户不在你的人员管辖范围内。", "UserDirectPermService_4",
                        "bos-mservice-permission");
                throw new RuntimeException(dataMsg);
            }

            boolean includeTargetUser = true;
            List<String> userIds = new ArrayList<>(10);
            // Every out-of-scope target is collected before throwing, so one message lists them
            // all, for example "5,7".
            for (Long targetUserId : targetUserIds) {
                if (!changeUsers.contains(targetUserId)) {
                    includeTargetUser = false;
                    userIds.add(targetUserId+"");
                }
            }

            if (!includeTargetUser) {
                String idStr = String.join(",", userIds);
                dataMsg = ResManager.loadKDString("目标用户(%s)不在你的人员管辖范围内。", "UserDirectPermService_5",
                        "bos-mservice-permission", idStr);
                throw new RuntimeException(dataMsg);
            }
        }

        // At least one of the four copy flags must be set. This is checked after the scope checks,
        // so scope errors are reported first.
        if (!(req.copyUserPerm() || req.copyDisFuncPerm() || req.copyRole() || req.copyBizRole())) {
            dataMsg = ResManager.loadKDString("请选择需要复制的权限。", "UserDirectPermService_6",
                    "bos-mservice-permission");
            throw new RuntimeException(dataMsg);
        }

        // The actual copy is left to the helper, and its result is returned unchanged.
        return DirectAuthorizeHelper.copyUserPerm(req);
    }

    /**
     * 请求参数校验.
     * @param groups 校验分组
     */
    private void validateReq(UserDirectPermReq req, Class<?>... groups) {
        // Runs the shared validation first, so a request that fails validation never reaches the
        // scope lookup.
        super.commonValidate(req, groups);

        Long userId = req.getUserId();

        long currUserId = RequestContext.get().getCurrUserId();

        // Applies the same scope rule and message key as the source-user check in copyUserPerm.
        UserScopeResult result = getPermissionService().getAdminChargeUser(currUserId, false);
        if (!result.isAllUser()){

            List<Long> changeUsers = result.getUserIDs();

            if (!changeUsers.contains(userId)) {
                String dataMsg = ResManager.loadKDString("该用户不在你的人员管辖范围内。", "UserDirectPermService_4",
                        "bos-mservice-permission");
                throw new RuntimeException(dataMsg);
            }
        }
    }
}
