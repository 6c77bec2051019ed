// Stand-in for the host platform's PermissionServiceHelper: each call goes through the service
// registry to the project's PermissionService implementation (called reflectively, as the stubs are
// built before the project). Results typed by project classes come back as the caller's type.
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.service.ServiceFactory;

public class PermissionServiceHelper {

    private static final String SERVICE = "kd.bos.permission.api.PermissionService";

    private static <T> T call(String method, Object... args) {
        return ServiceFactory.call(SERVICE, method, args);
    }

    public static boolean isAdminUser(long userId) {
        return call("isAdminUser", userId);
    }

    /** adminType: a type number such as "10", or the project's AdminType. */
    public static boolean isAdminUser(long userId, Object adminType) {
        return call("isAdminUser", userId, adminType);
    }

    public static boolean isSuperUser(long userId) {
        return call("isSuperUser", userId);
    }

    public static boolean clearAllCache() {
        return call("clearAllCache");
    }

    public static boolean hasEnableOldAdmin() {
        return call("hasEnableOldAdmin");
    }

    public static <T> T getAdminType(long userId) {
        return call("getAdminType", userId);
    }

    public static List<String> getAdminChargeApps(Long adminUserId) {
        return call("getAdminChargeApps", adminUserId);
    }

    public static List<String> getAdminChargeApps(Long adminUserId, Map<String, Object> paraMap) {
        return call("getAdminChargeApps", adminUserId, paraMap);
    }

    public static <T> T getAdminChargeUser(Long adminUserId) {
        return call("getAdminChargeUser", adminUserId, false);
    }

    public static <T> T getAdminChargeUser(Long adminUserId, boolean mustQueryAll) {
        return call("getAdminChargeUser", adminUserId, mustQueryAll);
    }

    public static <T> T getAdminChargeOrg(Long adminUserId, String orgViewType) {
        return call("getAdminChargeOrg", adminUserId, orgViewType, false);
    }

    public static <T> T getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll) {
        return call("getAdminChargeOrg", adminUserId, orgViewType, mustQueryAll);
    }

    public static List<Long> getAdminExtraUser(Long adminUserId) {
        return call("getAdminExtraUser", adminUserId);
    }

    /** Whether the user holds the permission item on the entity (in any org). */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return call("hasSpecificPerm", userId, appId, entityNum, permItemId);
    }

    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return ServiceFactory.callExact(SERVICE, "checkPermission",
                new Class<?>[] {Long.class, Long.class, String.class, String.class, String.class}, userId, orgId, appId, entityNum, permItemId);
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return call("hasSpecificPerm", userId, appId, entityNum, permItemId);
    }

    public static Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum) {
        return call("getHasPermItems", userId, appId, formNum);
    }

    public static Boolean checkUserBizApp(Long userId, String appId) {
        return call("checkUserBizApp", userId, appId);
    }

    public static List<String> getUserBizApps(Long userId) {
        return call("getUserBizApps", userId);
    }

    public static Set<Long> getAppUser(String appId) {
        return call("getAppUser", appId);
    }

    public static String getUsableEntitiesInfo(Long userId) {
        return call("getUsableEntitiesInfo", userId);
    }

    public static <T> T getUserHasPermOrgs(long userId) {
        return call("getUserHasPermOrgs", userId);
    }

    public static <T> T getUserHasPermOrgs(long userId, boolean mustQueryAll) {
        return call("getUserHasPermOrgs", userId, mustQueryAll);
    }

    public static <T> T getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return call("getAllPermOrgs", userId, appId, entityNum, permItemId);
    }

    public static <T> T getDataRule(long userId, String appId, String entityNum, String permItemId) {
        return call("getDataRule", userId, appId, entityNum, permItemId);
    }

    /** Data rule on a base data property, for any permission item and dimension. */
    public static <T> T getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey) {
        return call("getDataRuleForBdProp", userId, appId, entityNum, propKey, null, null, true, new HashMap<String, Object>());
    }

    public static <T> T getOperationRuleFilter(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
        return call("getOperationRuleFilter", userId, appId, entityNum, operationKey, sbNotMatchTips);
    }

    public static List<Long> getUsersByRoleID(String roleId) {
        return call("getUsersByRoleID", roleId);
    }

    public static Set<String> getRolesByUser(Long userId) {
        return call("getRolesByUser", userId);
    }

    public static List<Long> getBizRolesByUserID(Long userId) {
        return call("getBizRolesByUserID", userId);
    }

    public static Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIds) {
        return call("getAppEntityByRoleSet", roleIds);
    }

    public static Map<String, List<String>> getCheckPermAllUserAppEntMap() {
        return call("getCheckPermAllUserAppEntMap");
    }

    public static <T> T getFieldRulesSum(long userId, String appId, String entityNum) {
        return call("getFieldRulesSum", userId, appId, entityNum);
    }

    public static <T> T getFieldControlRules(long userId, String appId, String entityNum) {
        return call("getFieldControlRules", userId, appId, entityNum);
    }

    public static <T> T fieldControlRules2RuleMap(Object req) {
        return call("fieldControlRules2RuleMap", req);
    }

    public static <T> T roleAssignUserDim(List<?> reqList, Object permLogReq) {
        return call("roleAssignUserDim", reqList, permLogReq);
    }

    public static <T> T userAssignDimRole(List<?> reqList, Object permLogReq) {
        return call("userAssignDimRole", reqList, permLogReq);
    }

    public static boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
            Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
        return call("roleAssignOrgUser", roleId, dimType, assignInfo, dimObjInfo, ifAdd, source, bizRoleId);
    }

    public static boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds,
            Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId) {
        return call("userDisFuncPerm", userId, dimType, dimObjIds, appEntityPermItemMap, addOrRemove, source, bizRoleId);
    }

    public static void copyUserPermission(long sourceUserId, List<Long> targetUserIds, boolean copyUserPerm,
            boolean copyRole, boolean copyBizRole, boolean copyDisFuncPerm, StringBuilder msg) {
        call("copyUserPermission", sourceUserId, targetUserIds, copyUserPerm, copyRole, copyBizRole, copyDisFuncPerm, msg);
    }

    public static boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo) {
        return call("deleteUserPermission", userIds, errorInfo);
    }

    public static <T> T appendPermItemAuthUpgrade(List<Object[]> oldEntPermItemNewMapList, StringBuilder processInfo) {
        return call("appendPermItemAuthUpgrade", oldEntPermItemNewMapList, processInfo);
    }

    public static <T> T appendPermItemAuthByAppUpgrade(List<Object[]> appEntPermItemMapList, StringBuilder processInfo) {
        return call("appendPermItemAuthByAppUpgrade", appEntPermItemMapList, processInfo);
    }

    /** The web API reaches these on an instance; req is the project's GetExtAppAndOrgnlAppRelReq. */
    public Map<String, String> getExtAppAndOrgnlAppRel(Object req) {
        return call("getExtAppAndOrgnlAppRel", req);
    }

    /** req is the project's GetAppIdByFormNumReq. */
    public Map<String, String> getAppIdByFormNum(Object req) {
        return call("getAppIdByFormNum", req);
    }
}
