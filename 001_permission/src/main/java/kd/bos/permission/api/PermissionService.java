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
 * AbstractPermissionServiceImpl implements it.
 */
public interface PermissionService {

    @Deprecated
    boolean hasSpecificPerm(long userId, String entityNum, String permItemId);

    boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId);

    boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId);

    int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId);

    @Deprecated
    DataRule getOperationRule(String entityNum, String operationKey);

    @Deprecated
    DataRule getOperationRule(String appId, String entityNum, String operationKey);

    List<String> getUserBizApps(Long pUserID);

    List<String> getUserBizApps(GetPermLevelHashReq req);

    Boolean checkUserBizApp(Long userID, String bizAppID);

    PermResult checkUserBizApp(CheckUserBizAppReq req);

    boolean isSuperUser(long userId);

    @Deprecated
    boolean isAdminUser(long userId);

    @Deprecated
    boolean isAdminUser(long userId, String type);

    boolean isAdminUserWithParaMap(long userId, String type, Map<String, Object> paraMap);

    @Deprecated
    boolean isAdminUser(long userId, AdminType adminType);

    boolean isAdminUserWithParaMap(long userId, AdminType adminType, Map<String, Object> paraMap);

    AdminType getAdminType(long userId);

    @Deprecated
    Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String entityNum);

    @Deprecated
    Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum);

    FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum);

    PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req);

    List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId);

    Map<String, Set<String>> getUserNoPermMenuByBatchApp(Long userId, Set<String> appIdSet);

    boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd);

    boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    @Deprecated
    boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    void modifyUserAsOrgAdmin(List<AdminParam> paramList);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub, String source, Long bizRoleId);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove);

    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub);

    String getUsableEntitiesInfo(Long userId);

    String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req);

    @Deprecated
    FieldControlRule getFieldRulesSum(long pUserId, String pEntityNum);

    FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum);

    QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds);

    QFilter getDataPermWithOrg(long userId, String appId, String entityNum);

    Set<Long> getAppUser(String appId);

    Set<String> getRolesByUser(Long userId);

    Map<Long, Set<String>> getOrgRolesByUser(Long userId);

    RoleInfo getRoleInfos(String roleId);

    boolean clearAllCache();

    boolean clearHasEnableOldAdmin();

    boolean clearAllUserAppCache();

    boolean createUser(kd.bos.permission.model.User user, StringBuilder errorInfo);

    boolean createBizpartner(Bizpartner bizpartner, StringBuilder errorInfo);

    boolean createBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo);

    boolean modifyUser(kd.bos.permission.model.User user, StringBuilder errorInfo);

    boolean modifyBizpartner(Bizpartner bizpartner, StringBuilder errorInfo);

    boolean modifyBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo);

    boolean saveEntityAppRelation(Map<String, List<String>> entityAppMap, StringBuilder errorInfo);

    boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo);

    boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo);

    @Deprecated
    boolean deleteUser(List<Long> ids, StringBuilder errorInfo);

    kd.bos.permission.model.User queryUser(Long id, StringBuilder errorInfo);

    Bizpartner queryBizpartner(Long id, StringBuilder errorInfo);

    BizpartnerUser queryBizpartnerUser(Long id, StringBuilder errorInfo);

    @Deprecated
    boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId);

    @Deprecated
    boolean userDisFuncPerm(Long userId, List<Long> orgIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId);

    boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove);

    Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIdSet);

    Set<String> getRoles(Long pUserId, Long pOrgId);

    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId);

    List<Long> getAdminChargeOrgs(Long adminUserId);

    @Deprecated
    HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll);

    UserScopeResult getAdminChargeUser(Long adminUserId, boolean mustQueryAll);

    @Deprecated
    QFilter getOperationRuleFilter(String appNumOrId, String entityNum, String operationNumber, Long orgId);

    @Deprecated
    QFilter getOperationRuleFilter(String appNumOrId, String pSrcEntNum, String operationNumber, Long orgId, StringBuilder sbNotMatchTips);

    Map<Object, Boolean> checkOperationRule(Long userId, String programId, String operationNumber, List<Object> pkIds, StringBuilder sbNotMatchTips);

    QFilter getOperationRuleFilter(Long userId, String appNumOrId, String pSrcEntNum, String operationNumber, StringBuilder sbNotMatchTips);

    QFilter getOperationRuleFilter(String appNumOrId, String pSrcEntNum, String operationNumber, StringBuilder sbNotMatchTips);

    QFilter getDataRule(long userId, String appNumOrId, String entityNum, String permItemId);

    QFilter getDataRuleForBdProp(long userId, String appNumOrId, IDataEntityType dataEntityType, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam);

    QFilter getDataRuleForBdProp(long userId, String appNumOrId, String entityNum, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam);

    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimension, Map<String, Object> cusParam);

    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimension);

    boolean matchDataRule(long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters);

    String getDataRuleScript(Long userId, String appNumOrId, String pSrcEntNum, String permItemId, Map<String, Object> apiParam);

    Map<Object, Boolean> matchDataRule(long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters, Map<String, Object> apiParam);

    Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters, List<Long> dimension);

    Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters, List<Long> dimension, Map<String, Object> custParam);

    Long queryViewSchemeCfg(String appId, String entityNum);

    Long queryViewSchemeCfg(String appId);

    boolean deleteViewSchemeCfg(String appId, String entityNum);

    boolean deleteViewSchemeCfg(String appId);

    Map<String, String> getUserPrivacyStmt(String formid, String locale, Long userId);

    Set<String> getAppBlackSet(Long userId);

    boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo);

    List<Long> getUserBizRoles(Long pUserID);

    boolean isOpRuleDirector(Long userID, Long orgID, String appID, String entityNum, String operateKey);

    List<Long> getOpRuleDirectorChargeOrgs(Long userId, String appId, String entityNum, String operateKey);

    boolean isEnableValidateTime();

    boolean isEnableSingleBizRole();

    int checkPermission(Long userId, String dimType, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, String permItemId, boolean appointOrg);

    List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId, List<CheckDimObjParam> checkDimObjParam);

    PermResult userAssignUserGroup(UserAssignUserGroupReq req);

    PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqList, PermLogReq permLogReq);

    PermResult userGroupsAssignUser(UserGroupAssignUserReq req);

    PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq);

    Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet);

    Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet);

    JSONObject decryptData(long schemeId, String bizData);

    SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData);

    JSONObject encryptData(long schemeId, String bizData);

    SchemeDataProcessingResult encryptData(Map<String, List<PrivacyDataModel>> bizData);

    List<DynamicObject> getSchemes();

    boolean checkSchemeEnable(long schemeId);

    JSONObject generateSignature(String data, long schemeId);

    JSONObject generateSignature(String data, String schemeNumber);

    JSONObject generateSignature(String data, String tenantId, String accountId);

    JSONObject generateSignature(Map<String, String> data, long schemeId);

    JSONObject generateSignature(Map<String, String> data, String schemeNumber);

    JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId);

    long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length);

    Map<String, List<Integer>> getSupportAlgorithms();

    String getSpecialDataPermScript(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);

    PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq);

    PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq);

    PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq);

    PermResult addOrDelAdmin(Set<Long> userIds, Long adminGroupId, boolean add);

    PermResult addOrDelAdminGroup(String type, AdminGroupReq adminGroupInfo);

    Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String formNumber, Set<String> itemIds);

    Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems);

    /**
     * Whether the user holds the permission item on the entity in the app, in any org.
     */
    default boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return hasSpecificPerm(userId, appId, entityNum, permItemId);
    }
}
