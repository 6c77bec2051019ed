/*
 * Every method is a default, so an implementing class compiles with any subset overridden. Each
 * default but the last throws UnsupportedOperationException whose message is the method's own
 * name, the same text for every overload of that name, so only the stack trace tells overloads
 * apart. The last default, the four-argument checkPermission, forwards to the four-argument
 * hasSpecificPerm: overriding that one makes it work too, and leaving it makes checkPermission
 * throw with the message "hasSpecificPerm". The interface keeps no state, so calls need no set
 * order.
 */
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminParam;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.model.perm.req.AdminGroupReq;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;

/**
 * The permission service: function permission checks, orgs and dimension objects with permission,
 * data rules, field rules, operation rules, roles, business roles, administrators and caches.
 * AbstractPermissionServiceImpl implements all of it; an implementation that serves only part of
 * it (the no-code one) leaves the rest to these defaults, which refuse the call.
 */
public interface PermissionService {

    /**
     * Here the first String is entityNum, while in the four-argument form below it is appId, so
     * switching between them shifts each String one place rather than only adding an argument.
     */
    @Deprecated
    default boolean hasSpecificPerm(long userId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("hasSpecificPerm");
    }

    /**
     * The three hasSpecificPerm overloads differ only in how many Strings follow userId, so the
     * argument count alone picks the one that runs.
     */
    default boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("hasSpecificPerm");
    }

    default boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("hasSpecificPerm");
    }

    /**
     * Declared to return the HasPermOrgResult interface, so callers read it only through
     * hasAllOrgPerm and getHasPermOrgs and need not know which class backs it.
     */
    default HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("getAllPermOrgs");
    }

    /**
     * Gives an int rather than a boolean, and takes the object id as a primitive long, so a
     * missing id cannot be passed as null; a boxed Long holding null would throw
     * NullPointerException on unboxing at the call site.
     */
    default int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("checkPermission");
    }

    /**
     * Both deprecated getOperationRule forms return one DataRule whose condition is JSON text; the
     * second only adds a leading appId.
     */
    @Deprecated
    default DataRule getOperationRule(String entityNum, String operationKey) {
        throw new UnsupportedOperationException("getOperationRule");
    }

    @Deprecated
    default DataRule getOperationRule(String appId, String entityNum, String operationKey) {
        throw new UnsupportedOperationException("getOperationRule");
    }

    /**
     * A bare null argument matches both this Long form and the GetPermLevelHashReq form, so such a
     * call does not compile without a cast.
     */
    default List<String> getUserBizApps(Long pUserID) {
        throw new UnsupportedOperationException("getUserBizApps");
    }

    default List<String> getUserBizApps(GetPermLevelHashReq req) {
        throw new UnsupportedOperationException("getUserBizApps");
    }

    /**
     * The older form returns a boxed Boolean, the newer one below a PermResult built from a
     * request object.
     */
    default Boolean checkUserBizApp(Long userID, String bizAppID) {
        throw new UnsupportedOperationException("checkUserBizApp");
    }

    default PermResult checkUserBizApp(CheckUserBizAppReq req) {
        throw new UnsupportedOperationException("checkUserBizApp");
    }

    default boolean isSuperUser(long userId) {
        throw new UnsupportedOperationException("isSuperUser");
    }

    @Deprecated
    default boolean isAdminUser(long userId) {
        throw new UnsupportedOperationException("isAdminUser");
    }

    /**
     * The String and AdminType forms are both deprecated, and a call such as isAdminUser(id, null)
     * is ambiguous between them and does not compile; the isAdminUserWithParaMap pair keeps the
     * same two type choices and adds a Map argument.
     */
    @Deprecated
    default boolean isAdminUser(long userId, String type) {
        throw new UnsupportedOperationException("isAdminUser");
    }

    default boolean isAdminUserWithParaMap(long userId, String type, Map<String, Object> paraMap) {
        throw new UnsupportedOperationException("isAdminUserWithParaMap");
    }

    @Deprecated
    default boolean isAdminUser(long userId, AdminType adminType) {
        throw new UnsupportedOperationException("isAdminUser");
    }

    default boolean isAdminUserWithParaMap(long userId, AdminType adminType, Map<String, Object> paraMap) {
        throw new UnsupportedOperationException("isAdminUserWithParaMap");
    }

    default AdminType getAdminType(long userId) {
        throw new UnsupportedOperationException("getAdminType");
    }

    /**
     * The deprecated forms return rules in a Long-keyed map; the second differs only by inserting
     * pAppId between the user and the entity.
     */
    @Deprecated
    default Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String entityNum) {
        throw new UnsupportedOperationException("getAllFieldControlRule");
    }

    @Deprecated
    default Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum) {
        throw new UnsupportedOperationException("getAllFieldControlRule");
    }

    /**
     * Returns FieldControlRules, a list of FieldControlRuleDto each with its own dimType and
     * sub-org data, instead of a Long-keyed map.
     */
    default FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
        throw new UnsupportedOperationException("getFieldControlRules");
    }

    /**
     * Takes a request object and wraps a String-keyed map of FieldControlRule in PermRes rather
     * than returning the map itself.
     */
    default PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req) {
        throw new UnsupportedOperationException("fieldControlRules2RuleMap");
    }

    /**
     * Reads one app and gives a list; the batch form below takes a set of app ids and returns a
     * map from String to a set of Strings.
     */
    default List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId) {
        throw new UnsupportedOperationException("getAllNoPermMenuIdsByAppId");
    }

    default Map<String, Set<String>> getUserNoPermMenuByBatchApp(Long userId, Set<String> appIdSet) {
        throw new UnsupportedOperationException("getUserNoPermMenuByBatchApp");
    }

    /**
     * Three roleAssignOrgUser overloads are not deprecated. This one has no dimType; the next
     * places dimType second with List<Long> map values; the one after places the assign map second
     * with List<Object[]> values and dimType third. Both maps erase to Map, so these signatures
     * stay distinct only through the parameter count and where the String parameter sits.
     */
    default boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd) {
        throw new UnsupportedOperationException("roleAssignOrgUser");
    }

    default boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
        throw new UnsupportedOperationException("roleAssignOrgUser");
    }

    default boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
        throw new UnsupportedOperationException("roleAssignOrgUser");
    }

    @Deprecated
    default boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId) {
        // The deprecated forms add a trailing source String and bizRoleId Long to the matching
        // live forms.
        throw new UnsupportedOperationException("roleAssignOrgUser");
    }

    @Deprecated
    default boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
        throw new UnsupportedOperationException("roleAssignOrgUser");
    }

    default void modifyUserAsOrgAdmin(List<AdminParam> paramList) {
        throw new UnsupportedOperationException("modifyUserAsOrgAdmin");
    }

    /**
     * Of the four userDirectAssignPerm overloads, only the one ending in isIncludeSub with no
     * source or bizRoleId is not deprecated; all take a single Long dimObjId and a map from String
     * to a map from String to a list of Strings.
     */
    @Deprecated
    default boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub, String source, Long bizRoleId) {
        throw new UnsupportedOperationException("userDirectAssignPerm");
    }

    @Deprecated
    default boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId) {
        throw new UnsupportedOperationException("userDirectAssignPerm");
    }

    @Deprecated
    default boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
        throw new UnsupportedOperationException("userDirectAssignPerm");
    }

    default boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub) {
        throw new UnsupportedOperationException("userDirectAssignPerm");
    }

    /**
     * As with getUserBizApps, the Long and request-object forms make a bare null argument
     * ambiguous.
     */
    default String getUsableEntitiesInfo(Long userId) {
        throw new UnsupportedOperationException("getUsableEntitiesInfo");
    }

    default String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req) {
        throw new UnsupportedOperationException("getUsableEntitiesInfo");
    }

    /**
     * Returns one FieldControlRule, unlike the map and list forms above; the deprecated overload
     * lacks the app id.
     */
    @Deprecated
    default FieldControlRule getFieldRulesSum(long pUserId, String pEntityNum) {
        throw new UnsupportedOperationException("getFieldRulesSum");
    }

    default FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
        throw new UnsupportedOperationException("getFieldRulesSum");
    }

    /**
     * Both data permission calls return a QFilter; this one is handed the org ids, the next takes
     * none.
     */
    default QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds) {
        throw new UnsupportedOperationException("getDataPermission");
    }

    default QFilter getDataPermWithOrg(long userId, String appId, String entityNum) {
        throw new UnsupportedOperationException("getDataPermWithOrg");
    }

    default Set<Long> getAppUser(String appId) {
        throw new UnsupportedOperationException("getAppUser");
    }

    /**
     * getRolesByUser returns one set of Strings, getOrgRolesByUser a set of Strings per Long key,
     * and getRoles further down takes both a user and an org id.
     */
    default Set<String> getRolesByUser(Long userId) {
        throw new UnsupportedOperationException("getRolesByUser");
    }

    default Map<Long, Set<String>> getOrgRolesByUser(Long userId) {
        throw new UnsupportedOperationException("getOrgRolesByUser");
    }

    default RoleInfo getRoleInfos(String roleId) {
        throw new UnsupportedOperationException("getRoleInfos");
    }

    /**
     * The three cache calls take no arguments and return boolean; like the rest, they throw when
     * an implementation does not override them.
     */
    default boolean clearAllCache() {
        throw new UnsupportedOperationException("clearAllCache");
    }

    default boolean clearHasEnableOldAdmin() {
        throw new UnsupportedOperationException("clearHasEnableOldAdmin");
    }

    default boolean clearAllUserAppCache() {
        throw new UnsupportedOperationException("clearAllUserAppCache");
    }

    /**
     * The create, modify, delete and query calls take a caller's StringBuilder; these defaults
     * throw before writing anything to it.
     */
    default boolean createUser(kd.bos.permission.model.User user, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("createUser");
    }

    default boolean createBizpartner(Bizpartner bizpartner, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("createBizpartner");
    }

    default boolean createBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("createBizpartnerUser");
    }

    default boolean modifyUser(kd.bos.permission.model.User user, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("modifyUser");
    }

    default boolean modifyBizpartner(Bizpartner bizpartner, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("modifyBizpartner");
    }

    default boolean modifyBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("modifyBizpartnerUser");
    }

    default boolean saveEntityAppRelation(Map<String, List<String>> entityAppMap, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("saveEntityAppRelation");
    }

    default boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("deleteBizpartner");
    }

    default boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("deleteBizpartnerUser");
    }

    @Deprecated
    default boolean deleteUser(List<Long> ids, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("deleteUser");
    }

    default kd.bos.permission.model.User queryUser(Long id, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("queryUser");
    }

    default Bizpartner queryBizpartner(Long id, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("queryBizpartner");
    }

    default BizpartnerUser queryBizpartnerUser(Long id, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("queryBizpartnerUser");
    }

    /**
     * The deprecated userDisFuncPerm forms add source and bizRoleId, and the oldest has no dimType
     * at all. Unlike userDirectAssignPerm, every form takes a List<Long> of object ids rather than
     * one Long.
     */
    @Deprecated
    default boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId) {
        throw new UnsupportedOperationException("userDisFuncPerm");
    }

    @Deprecated
    default boolean userDisFuncPerm(Long userId, List<Long> orgIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId) {
        throw new UnsupportedOperationException("userDisFuncPerm");
    }

    default boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
        throw new UnsupportedOperationException("userDisFuncPerm");
    }

    default Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIdSet) {
        throw new UnsupportedOperationException("getAppEntityByRoleSet");
    }

    default Set<String> getRoles(Long pUserId, Long pOrgId) {
        throw new UnsupportedOperationException("getRoles");
    }

    /**
     * Same shape as the getAllPermOrgs result, but through HasPermDimObjResult and without dimType
     * or org view arguments.
     */
    default HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("getHasPermDimObjs");
    }

    default List<Long> getAdminChargeOrgs(Long adminUserId) {
        throw new UnsupportedOperationException("getAdminChargeOrgs");
    }

    /**
     * The deprecated getAdminChargeOrg returns a HasPermOrgResult and takes an org view type and a
     * mustQueryAll flag, whereas getAdminChargeOrgs above returns a plain List<Long>.
     */
    @Deprecated
    default HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll) {
        throw new UnsupportedOperationException("getAdminChargeOrg");
    }

    default UserScopeResult getAdminChargeUser(Long adminUserId, boolean mustQueryAll) {
        throw new UnsupportedOperationException("getAdminChargeUser");
    }

    /**
     * Both deprecated getOperationRuleFilter forms carry a Long orgId after the operation number;
     * the live forms below drop it, one adding a leading Long userId instead.
     */
    @Deprecated
    default QFilter getOperationRuleFilter(String appNumOrId, String entityNum, String operationNumber, Long orgId) {
        throw new UnsupportedOperationException("getOperationRuleFilter");
    }

    @Deprecated
    default QFilter getOperationRuleFilter(String appNumOrId, String pSrcEntNum, String operationNumber, Long orgId, StringBuilder sbNotMatchTips) {
        throw new UnsupportedOperationException("getOperationRuleFilter");
    }

    /**
     * Results are keyed by Object, matching the List<Object> of ids passed in.
     */
    default Map<Object, Boolean> checkOperationRule(Long userId, String programId, String operationNumber, List<Object> pkIds, StringBuilder sbNotMatchTips) {
        throw new UnsupportedOperationException("checkOperationRule");
    }

    default QFilter getOperationRuleFilter(Long userId, String appNumOrId, String pSrcEntNum, String operationNumber, StringBuilder sbNotMatchTips) {
        throw new UnsupportedOperationException("getOperationRuleFilter");
    }

    default QFilter getOperationRuleFilter(String appNumOrId, String pSrcEntNum, String operationNumber, StringBuilder sbNotMatchTips) {
        throw new UnsupportedOperationException("getOperationRuleFilter");
    }

    default QFilter getDataRule(long userId, String appNumOrId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("getDataRule");
    }

    /**
     * The two getDataRuleForBdProp overloads differ only in the third parameter, IDataEntityType
     * here and String below; a bare null there is ambiguous and will not compile.
     */
    default QFilter getDataRuleForBdProp(long userId, String appNumOrId, IDataEntityType dataEntityType, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("getDataRuleForBdProp");
    }

    default QFilter getDataRuleForBdProp(long userId, String appNumOrId, String entityNum, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("getDataRuleForBdProp");
    }

    /**
     * The five-argument getDataRuleWithoutDim is the same call without the trailing Map of custom
     * parameters.
     */
    default QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimension, Map<String, Object> cusParam) {
        throw new UnsupportedOperationException("getDataRuleWithoutDim");
    }

    default QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimension) {
        throw new UnsupportedOperationException("getDataRuleWithoutDim");
    }

    /**
     * This matchDataRule answers with one boolean; the overload with an apiParam Map answers with
     * a Map<Object, Boolean>, so adding that argument changes the result type.
     */
    default boolean matchDataRule(long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters) {
        throw new UnsupportedOperationException("matchDataRule");
    }

    default String getDataRuleScript(Long userId, String appNumOrId, String pSrcEntNum, String permItemId, Map<String, Object> apiParam) {
        throw new UnsupportedOperationException("getDataRuleScript");
    }

    default Map<Object, Boolean> matchDataRule(long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters, Map<String, Object> apiParam) {
        throw new UnsupportedOperationException("matchDataRule");
    }

    /**
     * Both forms take a List<Long> after the filters; the longer one adds a custom parameter Map.
     */
    default Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters, List<Long> dimension) {
        throw new UnsupportedOperationException("matchDataRuleWithoutDim");
    }

    default Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters, List<Long> dimension, Map<String, Object> custParam) {
        throw new UnsupportedOperationException("matchDataRuleWithoutDim");
    }

    /**
     * Returns a boxed Long; the app-only overload below drops the entity number, as does the
     * matching deleteViewSchemeCfg pair.
     */
    default Long queryViewSchemeCfg(String appId, String entityNum) {
        throw new UnsupportedOperationException("queryViewSchemeCfg");
    }

    default Long queryViewSchemeCfg(String appId) {
        throw new UnsupportedOperationException("queryViewSchemeCfg");
    }

    default boolean deleteViewSchemeCfg(String appId, String entityNum) {
        throw new UnsupportedOperationException("deleteViewSchemeCfg");
    }

    default boolean deleteViewSchemeCfg(String appId) {
        throw new UnsupportedOperationException("deleteViewSchemeCfg");
    }

    default Map<String, String> getUserPrivacyStmt(String formid, String locale, Long userId) {
        throw new UnsupportedOperationException("getUserPrivacyStmt");
    }

    default Set<String> getAppBlackSet(Long userId) {
        throw new UnsupportedOperationException("getAppBlackSet");
    }

    default boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo) {
        throw new UnsupportedOperationException("deleteUserPermission");
    }

    default List<Long> getUserBizRoles(Long pUserID) {
        throw new UnsupportedOperationException("getUserBizRoles");
    }

    default boolean isOpRuleDirector(Long userID, Long orgID, String appID, String entityNum, String operateKey) {
        throw new UnsupportedOperationException("isOpRuleDirector");
    }

    default List<Long> getOpRuleDirectorChargeOrgs(Long userId, String appId, String entityNum, String operateKey) {
        throw new UnsupportedOperationException("getOpRuleDirectorChargeOrgs");
    }

    /**
     * Even these flag reads throw by default, so probing an implementation that does not override
     * them raises UnsupportedOperationException rather than returning false.
     */
    default boolean isEnableValidateTime() {
        throw new UnsupportedOperationException("isEnableValidateTime");
    }

    default boolean isEnableSingleBizRole() {
        throw new UnsupportedOperationException("isEnableSingleBizRole");
    }

    /**
     * This checkPermission takes a boxed Long userId and a map from Long to String; a null userId
     * compiles here but not in the primitive-long form above.
     */
    default int checkPermission(Long userId, String dimType, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, String permItemId, boolean appointOrg) {
        throw new UnsupportedOperationException("checkPermission");
    }

    /**
     * Takes and returns the same element type, CheckDimObjParam.
     */
    default List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId, List<CheckDimObjParam> checkDimObjParam) {
        throw new UnsupportedOperationException("checkPermissionBatch");
    }

    default PermResult userAssignUserGroup(UserAssignUserGroupReq req) {
        throw new UnsupportedOperationException("userAssignUserGroup");
    }

    /**
     * The WithPermLog forms take a list of requests plus one PermLogReq, where the plain forms
     * take a single request.
     */
    default PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqList, PermLogReq permLogReq) {
        throw new UnsupportedOperationException("userAssignUserGroupWithPermLog");
    }

    default PermResult userGroupsAssignUser(UserGroupAssignUserReq req) {
        throw new UnsupportedOperationException("userGroupsAssignUser");
    }

    default PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq) {
        throw new UnsupportedOperationException("userGroupsAssignUserWithPermLog");
    }

    /**
     * The two lookups share one signature shape, Set<Long> in and Map<Long, Set<Long>> out,
     * differing only by method name.
     */
    default Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet) {
        throw new UnsupportedOperationException("getGrpIdUIdSetMap");
    }

    default Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet) {
        throw new UnsupportedOperationException("getUIdGrpIdSetMap");
    }

    /**
     * The (long, String) forms of decryptData and encryptData return a fastjson JSONObject; the
     * forms taking a map of PrivacyDataModel lists return SchemeDataProcessingResult.
     */
    default JSONObject decryptData(long schemeId, String bizData) {
        throw new UnsupportedOperationException("decryptData");
    }

    default SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData) {
        throw new UnsupportedOperationException("decryptData");
    }

    default JSONObject encryptData(long schemeId, String bizData) {
        throw new UnsupportedOperationException("encryptData");
    }

    default SchemeDataProcessingResult encryptData(Map<String, List<PrivacyDataModel>> bizData) {
        throw new UnsupportedOperationException("encryptData");
    }

    default List<DynamicObject> getSchemes() {
        throw new UnsupportedOperationException("getSchemes");
    }

    default boolean checkSchemeEnable(long schemeId) {
        throw new UnsupportedOperationException("checkSchemeEnable");
    }

    /**
     * Six generateSignature overloads: data as a String or a Map<String, String>, combined with a
     * long id, one String, or two Strings. A bare null for data is ambiguous between String and
     * Map and will not compile.
     */
    default JSONObject generateSignature(String data, long schemeId) {
        throw new UnsupportedOperationException("generateSignature");
    }

    default JSONObject generateSignature(String data, String schemeNumber) {
        throw new UnsupportedOperationException("generateSignature");
    }

    default JSONObject generateSignature(String data, String tenantId, String accountId) {
        throw new UnsupportedOperationException("generateSignature");
    }

    default JSONObject generateSignature(Map<String, String> data, long schemeId) {
        throw new UnsupportedOperationException("generateSignature");
    }

    default JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
        throw new UnsupportedOperationException("generateSignature");
    }

    default JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId) {
        throw new UnsupportedOperationException("generateSignature");
    }

    /**
     * Returns a primitive long and takes all four settings as Strings.
     */
    default long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length) {
        throw new UnsupportedOperationException("addNewScheme");
    }

    default Map<String, List<Integer>> getSupportAlgorithms() {
        throw new UnsupportedOperationException("getSupportAlgorithms");
    }

    default String getSpecialDataPermScript(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
        throw new UnsupportedOperationException("getSpecialDataPermScript");
    }

    /**
     * These calls return PermResult and take a PermLogReq alongside their request data.
     */
    default PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq) {
        throw new UnsupportedOperationException("roleAssignUserDim");
    }

    default PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq) {
        throw new UnsupportedOperationException("userAssignDimRole");
    }

    default PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq) {
        throw new UnsupportedOperationException("justDrPermLog");
    }

    /**
     * Adding and removing share one call, switched by the boolean.
     */
    default PermResult addOrDelAdmin(Set<Long> userIds, Long adminGroupId, boolean add) {
        throw new UnsupportedOperationException("addOrDelAdmin");
    }

    default PermResult addOrDelAdminGroup(String type, AdminGroupReq adminGroupInfo) {
        throw new UnsupportedOperationException("addOrDelAdminGroup");
    }

    /**
     * The three-argument checkMultiPermItemInfos is the same lookup without an app id; both return
     * a String-to-Boolean map.
     */
    default Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String formNumber, Set<String> itemIds) {
        throw new UnsupportedOperationException("checkMultiPermItemInfos");
    }

    default Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems) {
        throw new UnsupportedOperationException("checkMultiPermItemInfos");
    }

    /**
     * Whether the user holds the permission item on the entity in the app, in any org.
     */
    default boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        // The only default that does not throw: it passes its arguments unchanged and in the same
        // order to the four-argument hasSpecificPerm, so it returns exactly that method's answer.
        return hasSpecificPerm(userId, appId, entityNum, permItemId);
    }
}
