package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Base permission service that checks apps, admin roles, field rules, menus and role-to-dimension
 * assignment, wrapping most calls in a "Permission" trace span.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

   private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);


   @Override
   public List<String> getUserBizApps(Long pUserID) {
      // The request asks for the user's apps with no app or entity filter. A null result is logged
      // as " ".
      List<String> userBizApps = this.getUserBizApps(new GetPermLevelHashReq(pUserID, null, null, true));
      logger.info("PermissionServiceImpl.getUserBizApps, userId: {}, userBizApps:{}", pUserID, null == userBizApps ? " " : JSON.toJSONString(userBizApps));

      return userBizApps;
   }

   @Override
   public List<String> getUserBizApps(GetPermLevelHashReq req) {
      try (TraceSpan span = Tracer.create("Permission", "getUserBizApps")) {
         Long pUserID = req.getUserId();
         String appId = req.getAppId();

         span.addTag("userId", String.valueOf(pUserID));
         span.addTag("appId", StringUtils.isEmpty(appId) ? "" : appId);
         List<String> bizAppIdList = UserAppCache.getCache(req);
         logger.info("PermissionServiceImpl.getUserBizApps2, userId: {}, appId:{}, bizAppIdList:{}", pUserID, appId, null == bizAppIdList ? " " : JSON.toJSONString(bizAppIdList));
         return bizAppIdList;
      }
   }

   @Override
   public Boolean checkUserBizApp(final Long userID, String bizAppID) {
      // Empty ids are passed through unconverted.
      if (StringUtils.isNotEmpty(bizAppID)) {
         bizAppID = PermCommonUtil.getAppIdFromSuspectedAppNum(bizAppID);
      }
      final PermResult permResult = this.checkUserBizApp(new CheckUserBizAppReq(userID, bizAppID));
      return permResult.isOk() ? Boolean.TRUE : Boolean.FALSE;
   }

   @Override
   public PermResult checkUserBizApp(CheckUserBizAppReq req) {
      try (TraceSpan span = Tracer.create("Permission", "checkUserBizApp")) {
         logger.info("[checkUserBizApp]入参,req:{} ", JSON.toJSONString(req));
         Long userID = req.getUserId();
         String bizAppID = req.getAppId();

         span.addTag("userId", String.valueOf(userID));
         span.addTag("bizAppID", bizAppID);
         // Superusers pass before any app resolution or cache lookup.
         if (SuperUserCache.isSuperUser(userID)) {
            return PermResult.ok();
         }
         // The incoming value may be an app number rather than an app id, so it is resolved to an
         // id before looking up extension relations.
         String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(bizAppID);
         Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(realAppId);
         // An extension app is checked against its original app. When no relation exists, the
         // check falls back to the bizAppID as passed in, not to the resolved id.
         String originAppId = extAppAndOrgnlAppRel.get(realAppId);
         if (StringUtils.isEmpty(originAppId)) {
            originAppId = bizAppID;
         }

         List<String> bizAppIdList = this.getUserBizApps(new GetPermLevelHashReq(userID, bizAppID, null, true));
         // Membership is tested on originAppId, so holding the original app also grants its
         // extension apps. A null list counts as no access here, not as an error.
         if (bizAppIdList != null && bizAppIdList.contains(originAppId)) {
            return PermResult.ok();
         }

         // Apps in the gray-release app group are granted even when the user's app list lacks
         // them.
         Map<String, String> map = GrayStrategy.getUserAppGroup(RequestContext.get().getUserId(), RequestContext.get().getAccountId());
         if (map.containsKey(originAppId)) {
            return PermResult.ok();
         }

         logger.info("[checkUserBizApp]用户（" + userID + " ）无应用（" + bizAppID + "）的权限");
         AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppID);
         // Without app metadata, the failure message shows the raw bizAppID instead of a name.
         String appName = null == appInfo ? bizAppID : appInfo.getName().getLocaleValue();
         return PermResult.fail(String.format(ResManager.loadKDString("无应用（%s）的权限。", "AbstractPermissionServiceImpl_8", "bos-mservice-permission", (new Object[0])), appName));
      }
   }

   @Override
   public boolean isSuperUser(long userId) {
      return PermCommonUtil.isSuperUser(userId);
   }

   /**
    * @see #isAdminUserWithParaMap(long, String, Map)
    * @deprecated
    */
   @Deprecated
   @Override
   public boolean isAdminUser(long userId) {
      // The legacy overloads build a parameter map holding only the enableOldAdmin flag.
      final Map<String, Object> paraMap = new HashMap<>(8);
      paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
      return isAdminUserWithParaMap(userId, "", paraMap);
   }

   /**
    * @see #isAdminUserWithParaMap(long, String, Map)
    * @deprecated
    */
   @Deprecated
   @Override
   public boolean isAdminUser(long userId, String type) {
      final Map<String, Object> paraMap = new HashMap<>(8);
      paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
      return isAdminUserWithParaMap(userId, type, paraMap);
   }

   @Override
   public boolean isAdminUserWithParaMap(long userId, String type, final Map<String, Object> paraMap) {
      try (TraceSpan span = Tracer.create("Permission", "isAdminUserWithParaMap")) {
         span.addTag("userId", String.valueOf(userId));
         span.addTag("type", type);
         boolean isAdminUser = false;
         final String key = String.valueOf(userId);
         // A null or empty type falls back to the untyped admin check.
         if (StringUtils.isEmpty(type)) {
            isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, paraMap);
         } else {
            isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, type, paraMap);
         }
         return isAdminUser;
      }
   }

   /**
    * @see #isAdminUserWithParaMap(long, AdminType, Map)
    * @deprecated
    */
   @Deprecated
   @Override
   public boolean isAdminUser(long userId, AdminType adminType) {
      final Map<String, Object> paraMap = new HashMap<>(8);
      paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
      return isAdminUserWithParaMap(userId, adminType, paraMap);
   }

   @Override
   public boolean isAdminUserWithParaMap(long userId, AdminType adminType, final Map<String, Object> paraMap) {
      try (TraceSpan span = Tracer.create("Permission", "isAdminUser")) {
         span.addTag("userId", String.valueOf(userId));
         String adminTypeStr = null;
         if (adminType != null) {
            adminTypeStr = adminType.toString();
         } else {
            adminTypeStr = "";
         }
         span.addTag("adminType", adminTypeStr);
         boolean isAdminUser = false;
         final String key = String.valueOf(userId);

         // A null adminType is tagged as "" and falls back to the untyped admin check.
         if (adminType == null) {
            isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, paraMap);
         } else {
            isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, adminType, paraMap);
         }
         return isAdminUser;
      }
   }

   @Override
   public AdminType getAdminType(long userId) {
      try (TraceSpan span = Tracer.create("Permission", "getAdminType")) {
         span.addTag("userId", String.valueOf(userId));
         return AdminUserCache.getAdminType(Long.toString(userId));
      }
   }

   /**
    * @see #getAllFieldControlRule(long, String, String)
    * @deprecated
    */
   @Override
   @Deprecated
   public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String entityNum) {
      try (TraceSpan span = Tracer.create("Permission", "getAllFieldControlRule_deprecated")) {
         span.addTag("userId", String.valueOf(pUserId));
         span.addTag("entityNum", entityNum);
         final String[] entityAppArr = changeCheckPermEntity(entityNum, null);
         // Only element 0, the entity number to check, is used. The deprecated variant then passes
         // an empty app id.
         entityNum = entityAppArr[0];
         final Map<Long, FieldControlRule> fcrMap = FieldPermission.getAllFieldControlRule(pUserId, "", entityNum);
         return fcrMap;
      }
   }

   @Override
   @Deprecated
   public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum) {
      try (TraceSpan span = Tracer.create("Permission", "getAllFieldControlRule")) {
         span.addTag("userId", String.valueOf(pUserId));
         span.addTag("appId", pAppId);
         span.addTag("entityNum", pEntityNum);
         String[] entityAppArr = changeCheckPermEntity(pEntityNum, pAppId);
         pEntityNum = entityAppArr[0];
         // The entity is remapped first, then the app number is resolved to an id, and both decide
         // which app the check runs against.
         pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
         final String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
         Map<Long, FieldControlRule> fcrMap = FieldPermission.getAllFieldControlRule(pUserId, checkPermAppId, pEntityNum);
         return fcrMap;
      }
   }

   @Override
   public FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
      final String cacheType = CacheMrg.getType4FieldPerm();
      // The key uses pAppId as given, so an app number and its app id are cached under separate
      // entries. For example, user 100, app "a1" and entity "e1" give
      // "newGetFieldControlRules_100_a1_e1".
      final String cacheKey = "newGetFieldControlRules_" + pUserId + "_" + pAppId + "_" + pEntityNum;
      final String cachedInfoStr = CacheMrg.getCache(cacheType, cacheKey);
      // An empty cached string counts as a miss. The result is stored as JSON, and a cache hit
      // returns a freshly deserialized object.
      if (StringUtils.isEmpty(cachedInfoStr)) {
         // If the build fails, this returns an empty FieldControlRules, and that empty result is
         // cached like any other.
         final FieldControlRules fieldControlRules = this.getFieldControlRulesNoCache(pUserId, pAppId, pEntityNum);
         CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(fieldControlRules));
         return fieldControlRules;
      }

      return SerializationUtils.fromJsonString(cachedInfoStr, FieldControlRules.class);
   }

   private FieldControlRules getFieldControlRulesNoCache(long pUserId, String pAppId, String pEntityNum) {

      try {
         try (TraceSpan span = Tracer.create("Permission", "getFieldControlRules")) {
            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("appId", pAppId);
            span.addTag("entityNum", pEntityNum);
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            final Set<String> entityNumSet = new HashSet<>(1);
            Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(entityNumSet);

            Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
            List<String> entityNumList = new ArrayList<>(1);
            extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNumList);
            extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
            Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);

            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("entOriAppIdMap", entOriAppIdMap);
            paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
            // The app used for the field-rule lookup is chosen from the app and entity, using the
            // extension and form-to-app maps built above.
            final String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum, paramMap);
            FieldControlRules fieldControlRules = FieldPermission.getFieldControlRules(pUserId, checkPermAppId, pEntityNum);
            return fieldControlRules;

         }
      } catch (Exception e) {
         logger.error("[getFieldControlRulesNoCache]获取用户字段权限配置异常", e);
         return new FieldControlRules();
      }
   }

   @Override
   public PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req) {

      // A null request is replaced so the span tags and the error path below can read it without a
      // null check.
      if (null == req) {
         req = new FieldControlRules2RuleReq();
      }
      try (TraceSpan span = Tracer.create("Permission", "fieldControlRules2RuleMap")) {
         span.addTag("mainOrg", req.getMainOrg());
         span.addTag("dimension", req.getDimension());
         span.addTag("dataDimensionField", req.getDataDimensionField());
         return FieldPermissionCache.fieldControlRules2RuleMap(req);
      } catch (Exception e) {
         final String reqStr = SerializationUtils.toJsonString(req);
         logger.error("PermissionServiceImpl.fieldControlRules2RuleMap error, reqStr: {}", reqStr, e);
         final Map<String, FieldControlRule> map = new HashMap<>(8);
         final DynamicObjectCollection doc = req.getDoc();
         if (null == doc || doc.isEmpty()) {
            return new PermRes<>(-1, "error", map);
         }

         FieldControlRule fieldControlRule = null;

         Object pkValue = null;
         for (final DynamicObject dyn : doc) {
            pkValue = dyn.getPkValue();
            if (null == pkValue) {
               continue;
            }
            // Empty collections rather than nulls let callers iterate the fallback rule without
            // checks.
            fieldControlRule = new FieldControlRule();
            fieldControlRule.setCanNotReadRuleFields(new ArrayList<String>());
            fieldControlRule.setCanNotWriteRuleFields(new ArrayList<String>());
            fieldControlRule.setCanNotReadFields(new HashSet<String>());
            fieldControlRule.setCanNotWriteFields(new HashSet<String>());
            map.put(String.valueOf(pkValue), fieldControlRule);
         }
         return new PermRes<>(-1, "error", map);
      }
   }

   private boolean isCosmicUser(final Long userId) {
      boolean isCosmicUser = userId.equals(10L);
      return isCosmicUser;

   }

   @Override
   public List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId) {
      try (TraceSpan span = Tracer.create("Permission", "getAllNoPermMenuIdsByAppId")) {
         span.addTag("userId", String.valueOf(userId));
         span.addTag("appId", appId);
         // The single app is wrapped in a set, and its result is read back under the same appId
         // key. When nothing is found, a new mutable empty list is returned.
         Map<String, Set<String>> userNoPermMenuByBatchApp = getUserNoPermMenuByBatchApp(userId, Sets.newHashSet(appId));
         if (null == userNoPermMenuByBatchApp || userNoPermMenuByBatchApp.isEmpty()) {
            return new ArrayList<>(1);
         }

         final Set<String> menuIdSet = userNoPermMenuByBatchApp.get(appId);
         if (null == menuIdSet || menuIdSet.isEmpty()) {
            return new ArrayList<>(1);
         }
         final List<String> menuIdList = new ArrayList<>(menuIdSet);
         logger.info("[getAllNoPermMenuIdsByAppId]获取用户应用无权菜单 userId={}, appId={}, noPermMenu={}", userId, appId, menuIdList.toString());
         return menuIdList;
      }
   }

   @Override
   public Map<String, Set<String>> getUserNoPermMenuByBatchApp(Long userId, Set<String> appIdSet) {
      try (TraceSpan span = Tracer.create("Permission", "getUserNoPermMenuByBatchApp")) {
         // A null or empty set is tagged and logged as "".
         String appIdSetStr = CollectionUtils.isEmpty(appIdSet) ? "" : JSON.toJSONString(appIdSet);
         span.addTag("userId", String.valueOf(userId));
         span.addTag("appId", appIdSetStr);
         Map<String, Set<String>> map = UserMenuCache.getUserNoPermMenuByBatchApp(userId, appIdSet);
         logger.info("[getUserNoPermMenuByBatchApp]批量应用获取用户无权菜单 userId={}, appIdSet={}, noPermMenu={}", userId, appIdSetStr, CollectionUtils.isEmpty(map) ? "" : JSON.toJSONString(map));
         return map;
      }
   }

   @Override
   public boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo,
                                    Map<Long, Boolean> orgInfo, boolean ifAdd) {
      // With no dimension type given, assignment runs against the "bos_org" dimension.
      return roleAssignOrgUser(roleId, "bos_org", assignInfo, orgInfo, ifAdd);
   }

   /**
    * @param roleId     角色id
    * @param dimObjInfo 内部是否包含子维度
    * @param ifAdd      绑定/解绑
    */
   @Override
   public boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
                                    Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
      // ifAdd selects bind or unbind. Unbinding does not use dimObjInfo.
      if (ifAdd) {
         return roleBundleOrgUser(roleId, dimType, assignInfo, dimObjInfo);
      } else {
         return roleUnbundleOrgUser(roleId, dimType, assignInfo);
      }
   }

   @Override
   public boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
                                    Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
      if (ifAdd) {
         return roleBundleOrgUser(roleId, assignInfo, dimType, dimObjInfo);
      } else {
         // Unbinding needs only user ids, so element 0 of each Object[] is cast to Long and the
         // other elements are dropped. Element 0 must be a Long or a ClassCastException is thrown.
         // For example, {5L: [[7L, "x"]]} becomes {5L: [7L]}.
         Map<Long, List<Long>> newAssignInfo = new HashMap<>(assignInfo.size());
         for (final Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
            final Long orgId = entry.getKey();
            final List<Object[]> userInfos = entry.getValue();
            final List<Long> list = new ArrayList<>(8);
            for (final Object[] userInfo : userInfos) {
               list.add((Long) userInfo[0]);
            }
            newAssignInfo.put(orgId, list);
         }
         return roleUnbundleOrgUser(roleId, dimType, newAssignInfo);
      }
   }

   /**
    * @deprecated 按维度授权、取消，请使用 #roleAssignOrgUser(String, String, Map, Map, boolean)
    */
   @Deprecated
   @Override
   public boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId) {
      // source and bizRoleId are ignored.
      return roleAssignOrgUser(roleId, "bos_org", assignInfo, orgInfo, ifAdd);
   }

   /**
    * @deprecated 按维度授权、取消，请使用 #roleAssignOrgUser(String, Map, String, Map, boolean)
    */
   @Deprecated
   @Override
   public boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd,
                                    String source, Long bizRoleId) {
      // source and bizRoleId are ignored.
      return roleAssignOrgUser(roleId, assignInfo, dimType, dimObjInfo, ifAdd);
   }
}
