/*
 * Works out which dimension objects, mostly organizations, a user may use for an app, entity and
 * permission item, caches that answer, and also gives the user's display scope.
 * getAllHasPermDimObjs fills in the dimension type, org view and app. It then either takes the
 * single-business-role path or reads the CacheMrg store, and on a miss calls loadIntoCache.
 * loadIntoCache gets the result from loadAllHasPermDimObjs and writes it back under a key made by
 * joining the parameters with underscores. The builder merges grants from direct authorization,
 * common roles and business roles, expands the ones marked include-sub through the org view, and
 * removes denials expanded the same way. The removeCache methods clear entries either by user-id
 * key prefix or for the whole store.
 */
package kd.bos.permission.cache;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>
 *    取有权限的维度对象id的缓存
 *    key: userId_dimType_orgView_needFilterOrgView_appId_entityNum_permId
 *    value:键为dimType,值为HasPermDimObjResult的序列化后字符串
 * </p>
 *
 */
public class UserHasPermDimObjCache {

    /**
     * Written to only by the deprecated overloads, so their use shows up in the log.
     */
    private static final Log log = LogFactory.getLog(UserHasPermDimObjCache.class);

    /**
     * Uses CacheMrg's default expiry. The whole map becomes one JSON string, so every dimType
     * entry in it shares that expiry.
     */
    public static void putCache(String key, Map<String, String> hasPermDimObjsMap) {
        putCache(key, hasPermDimObjsMap, CacheMrg.getExpireTime());
    }

    /**
     * Stores under the key exactly as given, in the store named by CacheMrg.getHasPermDimObjs().
     * loadIntoCache passes the user's remaining app cache time as expireTime.
     */
    public static void putCache(String key, Map<String, String> hasPermDimObjsMap, Integer expireTime) {
        CacheMrg.putCache(CacheMrg.getHasPermDimObjs(),
                String.valueOf(key),
                SerializationUtils.toJsonString(hasPermDimObjsMap), expireTime);
    }

    /**
     * @deprecated 调用该废弃方法可能会获得错误验权结果。
     */
    @Deprecated
    public static Map<String, String> getCache(Long userId, String dimType, String appId, String entityNum, String permItemId) {
        log.info("[UserHasPermDimObjCache][getCache][Deprecated]调用该废弃方法可能会获得错误验权结果");
        // Fixes the org view to "15" and forwards to the six-argument read.
        return getCache(userId, dimType, "15", appId, entityNum, permItemId);
    }

    public static Map<String, String> getCache(Long userId, String dimType, String orgView, String appId,
                                               String entityNum, String permItemId) {
        // The key has six segments and no needFilterOrgView part. For user 7, "bos_org", view
        // "15", app "a", entity "e", item "p" it is "7_bos_org_15_a_e_p", while loadIntoCache
        // writes "7_bos_org_15_true_a_e_p".
        String hasPermMapStr = CacheMrg.getCache(CacheMrg.getHasPermDimObjs(),
                String.valueOf(userId) + "_" + dimType + "_" + orgView + "_" + appId
                        + "_" + entityNum + "_" + permItemId);
        // A missing or empty value counts as a miss, and so does JSON that parses to null. Both
        // return null so the caller can load.
        if (StringUtils.isNotEmpty(hasPermMapStr)) {
            Map<String, String> hasPermDimObjsMap = SerializationUtils.fromJsonString(hasPermMapStr, Map.class);
            if (hasPermDimObjsMap != null) {
                return hasPermDimObjsMap;
            }
        }
        return null;
    }

    public static Map<String, String> getCache(Long userId, String dimType, String orgView,
                                                  boolean needFilterOrgView, String appId,
                                                  String entityNum, String permItemId) {
        // This must match the key that loadIntoCache builds. Example: user 100, "DIM_ORG", view
        // "15", true, app "a", entity "e", item "p" gives "100_DIM_ORG_15_true_a_e_p".
        String key = String.valueOf(userId) + "_" + dimType + "_" + orgView + "_" + needFilterOrgView + "_" + appId
                + "_" + entityNum + "_" + permItemId;
        String hasPermMapStr = CacheMrg.getCache(CacheMrg.getHasPermDimObjs(), key);
        if (StringUtils.isNotEmpty(hasPermMapStr)) {
            Map<String, String> hasPermDimObjsMap = SerializationUtils.fromJsonString(hasPermMapStr, Map.class);
            if (hasPermDimObjsMap != null) {
                return hasPermDimObjsMap;
            }
        }
        return null;
    }

    public static void removeCache(Long userId) {
        // Every key starts with the user id, so clearing by that prefix removes all of the user's
        // entries whatever their dimension, view or permission item.
        CacheMrg.clearCacheByPrekey(CacheMrg.getHasPermDimObjs(), String.valueOf(userId));
    }

    public static void removeAllCache() {
        CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
    }

    /**
     * A null or empty array changes nothing.
     */
    public static void removeCache(Long[] arrUserIds) {
        if (arrUserIds == null || arrUserIds.length == 0)
            return;

        String[] strUserId = new String[arrUserIds.length];
        for (int i = 0; i < arrUserIds.length; i++) {
            // A null element becomes the string "null" and is used as that prefix.
            strUserId[i] = String.valueOf(arrUserIds[i]);
        }

        String hasPermDimObjsType = CacheMrg.getHasPermDimObjs();
        // Up to 50 users are cleared one prefix at a time. With 51 or more, the whole store is
        // cleared instead, which also drops entries of users not in the list.
        if (strUserId.length <= 50) {
            for (int i = 0; i < strUserId.length; i++) {
                CacheMrg.clearCacheByPrekey(hasPermDimObjsType, strUserId[i]);
            }
        } else {
            CacheMrg.clearCache(hasPermDimObjsType);
        }
    }

    public static void removeCache(List<Long> userIds) {
        // The list must not be null, because toArray would throw. An empty list reaches the early
        // return of the array overload.
        Long[] arrUserIds = userIds.toArray(new Long[0]);
        UserHasPermDimObjCache.removeCache(arrUserIds);
    }

    /*
     * 直接取得用户有权限的所有数据(维度方案)
     *
     * @return 数组：[0] 用户有权限的维度对象结果HasPermDimObjResult(hasAllPerm, 有权限的维度对象id)，
     *     [1] 缓存剩余过期时间
     */
    private static Object[] loadAllHasPermDimObjs(Long userId, String dimType, String orgView, String appId,
                                                  String entityNum, String permItemId) {

        // Filters by org view by default, the same as the public overloads.
        return loadAllHasPermDimObjs(userId, dimType, orgView, true, appId, entityNum, permItemId);

    }

    private static Object[] loadAllHasPermDimObjs(Long userId, String dimType, String orgView,
                                                  boolean needFilterOrgView,
                                                  String appId, String entityNum, String permItemId) {

        // Returns null instead of an array when the user, entity or permission item is missing.
        // loadIntoCache turns this into an empty map and caches nothing.
        if (userId == null || StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(permItemId)) {
            return null;
        }

        // The condition below sends super users to the full-permission else branch. It does the
        // same for "10" admins, but only when the app is in the sys cloud; other admins go through
        // the normal calculation.
        HasPermDimObjResult hasPermDimObjResult = null;
        // 超级用户/管理员由对应接口分别策略
        if (!(SuperUserCache.isSuperUser(userId)
                || (PermissionServiceHelper.isAdminUser(userId, "10") && PermCommonUtil.isInSysCloud(appId)))) {

            // 维度类型重定向，以保证直授和赋权信息中既有此前后端"bos_org"又有'DIM_ORG'
            String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
            // Element 0 is the dimension number used for direct authorization. Element 1 is the
            // entity number used for denials and business roles and compared with "bos_org". Both
            // go into dimTypeSet for common roles.
            String dimTypeNum = dimTypeInfo[0];
            String dimEntNum = dimTypeInfo[1];

            String rootOrgIdStr = "";
            boolean existsRootOrgIncludeSub = false;
            // 取出组织视图的根组织
            OrgTreeParam orgTreeParam = new OrgTreeParam();
            orgTreeParam.setOrgViewNumber(orgView);
            TreeNode treeNode = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
            if (null != treeNode) {
                rootOrgIdStr = treeNode.getId();
            }
            // A root id of 0 means no root was found. Every root test below first excludes 0, so a
            // view without a root never sets existsRootOrgIncludeSub. A non-numeric node id makes
            // parseLong throw.
            Long rootOrgId = StringUtils.isEmpty(rootOrgIdStr) ? 0L : Long.parseLong(rootOrgIdStr);
            // 取出直接授权中关联应用、实体和权限项的有权限的组织
            Map<Long, Boolean> userPermDimObjMaps = DirectAuthorizeHelper.getUserPermDimIncludeMap(userId, dimTypeNum,
                    appId, entityNum, permItemId);

            // 获取用户设置的通用角色有权限的组织
            Map<String, Object> commParam = new HashMap<>(2);
            commParam.put("userId", userId);
            commParam.put("dimTypeSet", Sets.newHashSet(dimTypeInfo));
            commParam.put("appId", appId);
            commParam.put("entityNum", entityNum);
            commParam.put("permItemId", permItemId);
            commParam.put("enable", "1");
            commParam.put("enableValidateTime", PermCommonUtil.isEnableValidateTime());
            commParam.put("needQueryRpd", true);
            // Values are strings. Empty, null or "0" means no subordinates; any other value means
            // subordinates are included.
            Map<Long, String> commonRoleHasPermOrgs = PermRoleHelper.getGetHasPermDimObj(commParam);
            // 获取用户设置的当前业务角色有权限的组织
            Map<Long, Boolean> userBizRoleDimObjMaps = BizRoleFunPermService.getHasPermOrgs(userId, appId,
                    entityNum, permItemId, dimEntNum);

            // 聚合用户拥有权限的维度对象(包括通用角色,直授,业务角色)
            Set<Long> allHasPermDimObjIdSet = new HashSet<>(100);
            // 设置用户拥有权限的维度对象是否含下级组织(包括通用角色,直授,业务角色)
            Set<Long> includeSubDimObjSet = new HashSet<>(100);

            // This map is iterated without a null check, so the direct-authorization helper must
            // return a map. Its Boolean values are unboxed, so they must not be null.
            for (Map.Entry<Long, Boolean> entry : userPermDimObjMaps.entrySet()) {
                Long orgId = entry.getKey();
                Boolean includeSub = entry.getValue();
                allHasPermDimObjIdSet.add(orgId);
                if (includeSub) {
                    includeSubDimObjSet.add(orgId);
                }
                // A grant of the view's root with subordinates marks the whole view as granted.
                // For example, root 1000 granted with true sets the flag from any of the three
                // sources.
                if (!Objects.equals(0L, rootOrgId) && Objects.equals(rootOrgId, orgId) && includeSub) {
                    existsRootOrgIncludeSub = true;
                }
            }

            for (Map.Entry<Long, String> entry : commonRoleHasPermOrgs.entrySet()) {
                Long dimObjId = entry.getKey();
                String includeSubStr = entry.getValue();
                // Example: "1" gives true; "0", "" or null give false.
                Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !Objects.equals("0", includeSubStr);
                allHasPermDimObjIdSet.add(dimObjId);
                if (includeSub) {
                    includeSubDimObjSet.add(dimObjId);
                }
                if (!Objects.equals(0L, rootOrgId) && Objects.equals(rootOrgId, dimObjId) && includeSub) {
                    existsRootOrgIncludeSub = true;
                }
            }

            // Only this source is checked for null or empty before the loop.
            if (userBizRoleDimObjMaps != null && !userBizRoleDimObjMaps.isEmpty()) {
                for (Map.Entry<Long, Boolean> entry : userBizRoleDimObjMaps.entrySet()) {
                    Long dimObjId = entry.getKey();
                    Boolean includeSub = entry.getValue();
                    allHasPermDimObjIdSet.add(dimObjId);
                    if (includeSub) {
                        includeSubDimObjSet.add(dimObjId);
                    }
                    if (!Objects.equals(0L, rootOrgId) && Objects.equals(rootOrgId, dimObjId) && includeSub) {
                        existsRootOrgIncludeSub = true;
                    }
                }
            }

            // 聚合用户的拒绝数据
            Set<Long> allHasDisPermDimObjIdSet = new HashSet<>(100);
            Set<Long> includeSubDisDimObjSet = new HashSet<>(100);
            // Records per id whether a denial with subordinates has already been seen. Once it is
            // true, later rows for that id skip the update and the root check.
            Map<Long, Boolean> dimIdIncludesubDisMap = new HashMap<>(8);

            // Reads the user's own denials for exactly this dimension entity, app, entity and
            // permission item. The query is parameterized in the same order as disFunParam.
            StringBuilder disFunSql = new StringBuilder().append("SELECT forgid, fisincludesuborg ")
                    .append("from t_perm_disfunperm where fuserid = ? and fdimtype = ? ")
                    .append(" and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? ");
            Object[] disFunParam = new Object[]{userId, dimEntNum, appId, entityNum, permItemId};

            try (DataSet ds = DB.queryDataSet(UserHasPermDimObjCache.class.getName(),
                    DBRoute.permission, disFunSql.toString(), disFunParam)){
                Iterator<Row> rowIterator = ds.iterator();
                // A null iterator is treated like an empty result.
                while (rowIterator != null && rowIterator.hasNext()) {
                    Row data = rowIterator.next();
                    Long dimObjId = data.getLong("forgid");
                    allHasDisPermDimObjIdSet.add(dimObjId);
                    Boolean isIncludeSub = data.getBoolean("fisincludesuborg");
                    // A null fisincludesuborg counts as a denial of the org alone.
                    if (isIncludeSub != null && isIncludeSub) {
                        includeSubDisDimObjSet.add(dimObjId);
                    }
                    if (null != dimIdIncludesubDisMap.get(dimObjId)
                            && Boolean.TRUE.equals(dimIdIncludesubDisMap.get(dimObjId))) {
                        continue;
                    }
                    dimIdIncludesubDisMap.put(dimObjId, isIncludeSub);
                    // A root denial with subordinates cancels the whole-view grant. All grants
                    // were gathered before this point, so the denial wins whichever source granted
                    // the root.
                    if (!Objects.equals(0L, rootOrgId) && Objects.equals(rootOrgId, dimObjId) && isIncludeSub) {
                        existsRootOrgIncludeSub = false;
                    }
                }
            }
            // Business-role denials follow the same rules as the user denials above and can also
            // cancel the whole-view flag.
            Map<Long, Boolean> bizRoleDisDimObjMaps = BizRoleFunPermService.getHasDisPermOrgs(userId, appId,
                    entityNum, permItemId, dimEntNum);

            if (bizRoleDisDimObjMaps != null && !bizRoleDisDimObjMaps.isEmpty()) {
                for (Map.Entry<Long, Boolean> entry : bizRoleDisDimObjMaps.entrySet()) {
                    Long dimObjId = entry.getKey();
                    allHasDisPermDimObjIdSet.add(dimObjId);
                    Boolean isIncludeSub = entry.getValue();
                    if (null != isIncludeSub && isIncludeSub) {
                        includeSubDisDimObjSet.add(dimObjId);
                    }
                    if (!Objects.equals(0L, rootOrgId) && Objects.equals(rootOrgId, dimObjId) && isIncludeSub) {
                        existsRootOrgIncludeSub = false;
                    }
                }
            }

            // Stays empty unless the whole view is granted. In that case every org of the view is
            // fetched once here and reused for grant expansion and the final list.
            List<Long> viewOfAllOrgIdsOfRootOrg = new ArrayList<>(1);
            if (existsRootOrgIncludeSub) {
                viewOfAllOrgIdsOfRootOrg = OrgUnitServiceHelper.getAllOrg(orgView);
                // Without org view filtering and without any denials, a root grant with
                // subordinates is reported as full permission with an empty id list.
                if (!needFilterOrgView && allHasDisPermDimObjIdSet.isEmpty()) {
                    // Even a full-permission answer carries the remaining app cache time, so it
                    // expires with the user's other app permission data.
                    int remainExpireTime = UserAppPermService.getAppCacheExp(userId);
                    hasPermDimObjResult = new HasPermDimObjResultImpl(true, new ArrayList<>(1));
                    return new Object[]{hasPermDimObjResult, Integer.valueOf(remainExpireTime)};
                }
            }

            // Include-sub ids are expanded only when the dimension entity is "bos_org". Other
            // dimensions keep just the listed ids.
            List<Long> includeSubDimObjList = new ArrayList<>(includeSubDimObjSet);
            if (!CollectionUtils.isEmpty(includeSubDimObjList)) {
                // 汇总组织下级并加入到有权限的组织Id集合
                if (dimEntNum.equals("bos_org")) {
                    // When the whole view is granted, all of its orgs are added without a
                    // subordinate query.
                    if (existsRootOrgIncludeSub) {
                        allHasPermDimObjIdSet.addAll(viewOfAllOrgIdsOfRootOrg);
                    } else {
                        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgView,
                                includeSubDimObjList,
                                false, true);
                        allHasPermDimObjIdSet.addAll(allSubordinateOrgs);
                    }
                }
            }

            // Denials are expanded the same way as grants, and only for "bos_org".
            List<Long> includeSubDisDimObjList = new ArrayList<>(includeSubDisDimObjSet);
            if (!CollectionUtils.isEmpty(includeSubDisDimObjList)) {
                // 汇总组织下级并加入到拒绝数据集合
                if (dimEntNum.equals("bos_org")) {
                    // If the whole view is granted and the root itself is denied with
                    // subordinates, every org of the view is removed from the granted set.
                    if (existsRootOrgIncludeSub && includeSubDisDimObjList.contains(rootOrgId)) {
                        allHasDisPermDimObjIdSet.addAll(viewOfAllOrgIdsOfRootOrg);
                    } else {
                        List<Long> allDisSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgView,
                                includeSubDisDimObjList, false, true);
                        allHasDisPermDimObjIdSet.addAll(allDisSubordinateOrgs);
                    }
                }
            }
            // 剔除拒绝权限中的数据
            allHasPermDimObjIdSet.removeAll(allHasDisPermDimObjIdSet);
            // Denials are removed after both sides are expanded. Example: grants {1,2,3} and
            // denials {2} give [1,3]. The order follows HashSet iteration.
            List<Long> allPermDimObjIdList = new ArrayList<>(allHasPermDimObjIdSet);
            // 判断是否在有权限的组织是否过滤出兼任岗
            if (needFilterOrgView && StringUtils.isNotEmpty(orgView) && ("DIM_ORG".equals(dimType)
                    || "bos_org".equals(dimType))) {
                // With the whole view granted and no denials, the filtered list is replaced by all
                // orgs of the view.
                if (existsRootOrgIncludeSub && allHasDisPermDimObjIdSet.isEmpty()) {
                    allPermDimObjIdList = viewOfAllOrgIdsOfRootOrg;
                } else {
                    // Otherwise the remaining ids go through OrgUnitServiceHelper.filterOrgDuty
                    // for this view. The test above uses the caller's dimType, not dimEntNum.
                    allPermDimObjIdList = OrgUnitServiceHelper.filterOrgDuty(allPermDimObjIdList, orgView);
                }
            }


            int remainExpireTime = UserAppPermService.getAppCacheExp(userId);
            // A partial answer: hasAllPerm is false and the list holds the exact ids, paired with
            // the remaining cache time.
            hasPermDimObjResult = new HasPermDimObjResultImpl(false, allPermDimObjIdList);

            return new Object[]{hasPermDimObjResult, Integer.valueOf(remainExpireTime)};

        } else { // 超级用户和管理员拥有全量权限，不返回剩余过期时间
            hasPermDimObjResult = new HasPermDimObjResultImpl(true, new ArrayList<>(1));
            // A null expiry makes loadIntoCache store with the default expiry.
            return new Object[]{hasPermDimObjResult, null};
        }
    }

    /**
     * @deprecated 调用该废弃方法可能会获得错误验权结果。
     */
    @Deprecated
    public static Map<String, HasPermDimObjResult> loadIntoCache(Long userId, String dimType, String appId, String entityNum, String permItemId) {
        log.info("[UserHasPermDimObjCache][loadIntoCache][Deprecated]调用该废弃方法可能会获得错误验权结果");
        // Fixes the org view to "15". Filtering then defaults to true in the next overload.
        return loadIntoCache(userId, dimType, "15", appId, entityNum, permItemId);
    }

    public static Map<String, HasPermDimObjResult> loadIntoCache(Long userId, String dimType, String orgView, String appId,
                                                                 String entityNum, String permItemId) {
        // This writes the same key as the seven-argument overload called with true.
        return loadIntoCache(userId, dimType, orgView, true, appId, entityNum, permItemId);
    }

    public static Map<String, HasPermDimObjResult> loadIntoCache(Long userId, String dimType, String orgView,
                                                                    boolean needFilterOrgView, String appId,
                                                                    String entityNum, String permItemId) {
        Map<String, HasPermDimObjResult> result = new HashMap<>(5);
        Map<String, String> map = new HashMap<>();
        // Both the computed result and its cache expiry come back in a two-element array.
        Object[] allHasPermInfos = loadAllHasPermDimObjs(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);

        // No result means an empty map and nothing written to the cache.
        if (allHasPermInfos == null || allHasPermInfos.length == 0 || allHasPermInfos[0] == null) {
            return result;
        }
        HasPermDimObjResult allHasPermDimObjs = (HasPermDimObjResult) allHasPermInfos[0];

        Integer remainExpireTime = (Integer) allHasPermInfos[1];

        // The cast relies on the loader always building HasPermDimObjResultImpl. The map holds one
        // entry, keyed by the requested dimType.
        map.put(dimType, ((HasPermDimObjResultImpl) allHasPermDimObjs).toSerializeStr());
        String key = String.valueOf(userId) + "_" + dimType + "_" + orgView + "_" + needFilterOrgView + "_" + appId
                + "_" + entityNum + "_" + permItemId;
        // Zero or null remaining time falls back to the default expiry. Any other value is used as
        // given.
        if (remainExpireTime == null || remainExpireTime == 0) {
            putCache(key, map);
        } else {
            putCache(key, map, remainExpireTime);
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The result is rebuilt from its serialized form, so a fresh load returns the same
            // shape as a later cache hit.
            HasPermDimObjResult r = HasPermDimObjResultImpl.fromSerializeStr(entry.getValue());
            result.put(entry.getKey(), r);
        }
        return result;

    }

    /**
     * @param userId       用户ID
     * @param dimType      维度类型
     * @param appId        应用标
     * @param entityNum    实体标
     * @param permItemId   权限项标
     * @return "我-有权限的维度对象"结果
     */
    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String appId,
                                                              String entityNum, String permItemId) {

        // A null org view is later replaced by the entity's permission org view scheme.
        return getAllHasPermDimObjs(userId, dimType, null, appId, entityNum, permItemId);
    }

    private static HasPermDimObjResult getAllHasPermDimObjsBySingleBizRole(Long userId, String appId,
                                                                           String entityNum,
                                                                           String permItemId, String dimType) {
        // The admin check here does not look at the app, unlike the cached path, so any "10" admin
        // gets full permission.
        if (SuperUserCache.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, "10")) {
            List<Long> dimObjIdList = new ArrayList<>();
            HasPermDimObjResult hasPermDimObjResult = new HasPermDimObjResultImpl(true, dimObjIdList);
            return hasPermDimObjResult;
        }
        // 根据用户选择的业务角色，判断是否有权限，如果没有返回空。
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
        // An empty role id means no role is selected, which gives an empty, partial answer. The id
        // must not be null.
        if (bizRoleId.equals("")) {
            return new HasPermDimObjResultImpl(false, new ArrayList<>());
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid from t_perm_bizroledisperm a ").append("where a.fid = ? ")
                .append("and a.fbizappid = ? ").append("and a.fentitytypeid = ? ").append("and a.fpermitemid = ? ");
        Object[] filters = new Object[]{Long.valueOf(bizRoleId), appId, entityNum, permItemId};
        // ResultSet::next is true when at least one row matches. Any denial on the selected role
        // for this item ends the check before grants are looked at.
        boolean isDisPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);
        if (isDisPerm) {
            return new HasPermDimObjResultImpl(false, new ArrayList<>());
        }
        sql.setLength(0);
        sql.append("select a.fid from t_perm_bizroleperm a ").append("where a.fid =? ").append("and a.fbizappid = ? ")
                .append("and a.fentitytypeid = ? ").append("and a.fpermitemid = ? ");
        // The role grants the item either through its own permission rows or through an enabled
        // common role linked to it. The same four filters are used for each query.
        boolean isPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);
        if (!isPerm) {
            sql.setLength(0);
            sql.append("select a.froleid from t_perm_bizrolecomrole a ")
                    .append("join t_perm_role b on a.froleid=b.fid ")
                    .append("join t_perm_rolepermdetial d on b.fid=d.froleid ").append("where a.fid =? ")
                    .append("and b.fenable = '1' ").append("and d.fbizappid = ? ").append("and d.fentitytypeid = ? ")
                    .append("and d.fpermitemid = ? ");
            isPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);
            if (!isPerm) {
                return new HasPermDimObjResultImpl(false, new ArrayList<>());
            }
        }
        // 获取用户业务角色拥有的组织
        sql.setLength(0);
        // The orgs come from the selected role only if that role is enabled. A disabled role gives
        // an empty list.
        sql.append("select a.forgid,a.fisincludesuborg from t_perm_bizroleorg a ")
                .append("join t_perm_bizrole b on a.fid=b.fid ").append("where a.fid= ? ").append("and b.fenable = '1' ");
        filters = new Object[]{Long.valueOf(bizRoleId)};
        // If an org appears twice, the flag from the last row wins.
        Map<Long, String> orgMap = DB.query(DBRoute.permission, sql.toString(), filters, rs -> {
            Map<Long, String> ids = new HashMap<Long, String>(16);
            while (rs.next()) {
                Long id = rs.getLong(1);
                String isIncludeSubOrg = rs.getString(2);
                ids.put(id, isIncludeSubOrg);
            }
            return ids;
        });
        List<Long> userOrgs = new ArrayList<>();
        List<Long> orgIncludeSub = new ArrayList<>();
        for (Map.Entry<Long, String> org : orgMap.entrySet()) {
            // Only exactly "1" means include subordinates here, stricter than the common-role rule
            // that accepts any non-"0" value.
            if (org.getValue().equals("1")) {
                orgIncludeSub.add(org.getKey());
            } else {
                userOrgs.add(org.getKey());
            }
        }
        for (Long parentId : orgIncludeSub) {
            // Children are always read from view 15, whatever org view the caller resolved. The
            // parent itself is added only if getChildOrgId returns it.
            List<Long> childOrg = OrgViewServiceHelper.getChildOrgId(15L, parentId, true);
            userOrgs.addAll(childOrg);
        }
        // The list is not de-duplicated. An org listed directly and also found as a child appears
        // twice.
        return new HasPermDimObjResultImpl(false, userOrgs);
    }

    /**
     * <p>根据用户id、应用标、实体编码、权限项标识
     * 查询有权限的维度对象，维度类型取实体的权限控制维度
     * </p>
     *
     * @param userId     用户id
     * @param appId      应用标识
     * @param entityNum  实体编码
     * @param permItemId 权限项标识
     * @return "我-有权限的维度对象"
     */
    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String appId, String entityNum, String permItemId) {
        // An empty dimension type is later replaced by the entity's permission control dimension.
        return getAllHasPermDimObjs(userId, "", appId, entityNum, permItemId);
    }

    /**
     * <p>根据用户id、维度编码查询“我”绑定的权限展示范围</p>
     *
     * @param userId    用户id
     * @param dimType   维度编码
     * @return "我-有权限的维度对象"
     */
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        // With single business roles on, the scope comes only from the selected role and dimType
        // is ignored.
        if (PermCommonUtil.isEnableSingleBizRole()) {
            // 获取用户选择的业务角色
            List<Long> userOrgs = getUserOrgsBySingleBizRole(userId);
            return new HasPermDimObjResultImpl(false, userOrgs);
        } else {
            return getUserHasPermDimObjs(userId, "", dimType);
        }
    }

    /**
     * <p>根据用户id、应用编码、维度编码查询“我”绑定的权限展示范围</p>
     *
     * @param userId  用户id
     * @param dimType 维度编码
     * @return 用户权限的维度id，以及是否全量
     */
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String appId, String dimType) {
        // User id 0 gets an empty, partial result rather than an error.
        if (userId == 0) {
            return new HasPermDimObjResultImpl(false, new ArrayList<>(1));
        } else if (!(SuperUserCache.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, "10"))) {
            if (StringUtils.isNotEmpty(appId)) {
                // 获取实际的业务应用id
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                // An app open to all users gives full permission before any grant lookups.
                if (appInfo != null && appInfo.isAllUserApp()) {
                    return new HasPermDimObjResultImpl(true, new ArrayList<>(1));
                }
            }
            if (StringUtils.isEmpty(dimType)) {
                // 未指定维度时默认取组织维度的数据来做权限控制
                dimType = "bos_org";
            }

            String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);

            //通过直接授权、功能权限赋权、业务角色赋权获取维度对象
            //所有的有权限的维度
            Set<Long> allDimObjs = new HashSet<>(8);
            //有权限的维度中包含下级的维度
            Set<Long> includeSubDimObjs = new HashSet<>(8);

            if (StringUtils.isNotEmpty(appId)) {
                // The id is normalized only after the all-user check, which used the raw value.
                appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            }

            //获取直接授权的维度对象id
            Map<String, Object> directParam = new HashMap<>(2);
            directParam.put("userId", userId);
            directParam.put("dimTypeInfo", dimTypeInfo);
            directParam.put("appId", appId);
            // The helper's map must hold Set<Long> values under "allDimObjs" and
            // "includeSubDimObjs". The unchecked casts fail at runtime otherwise.
            Map<String, Object> directDimIdsMap = DirectAuthorizeHelper.getDimIncludeSubInfoMap(directParam);
            if (!CollectionUtils.isEmpty(directDimIdsMap)) {
                allDimObjs.addAll((Set<Long>) directDimIdsMap.get("allDimObjs"));
                includeSubDimObjs.addAll((Set<Long>) directDimIdsMap.get("includeSubDimObjs"));
            }

            // 获取角色和业务角色拥有的权限，直接叠加不处理冲突
            Map<String, Object> commParam = new HashMap<>(8);
            commParam.put("userId", userId);
            commParam.put("dimTypeSet", Sets.newHashSet(dimTypeInfo));
            commParam.put("enable", "1");
            commParam.put("enableValidateTime", PermCommonUtil.isEnableValidateTime());
            // Without an app, role lookups drop the app filter and pass needQueryRpd false, so
            // grants from any app count.
            if (StringUtils.isEmpty(appId)) {
                commParam.put("needQueryRpd", false);
            } else {
                commParam.put("needQueryRpd", true);
                commParam.put("appId", appId);
            }
            Map<Long, String> commonRoleHasPermOrgs = PermRoleHelper.getGetHasPermDimObj(commParam);
            if (null != commonRoleHasPermOrgs && !commonRoleHasPermOrgs.isEmpty()) {
                for (Map.Entry<Long, String> entry : commonRoleHasPermOrgs.entrySet()) {
                    Long dimObjId = entry.getKey();
                    String includeSubStr = entry.getValue();
                    Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !Objects.equals("0", includeSubStr);
                    allDimObjs.add(dimObjId);
                    if (includeSub) {
                        includeSubDimObjs.add(dimObjId);
                    }
                }
            }

            // 获取业务角色权限配置
            Map<Long, Boolean> bizRolepermDimObjMap = BizRoleFunPermService.getUserHasPermDimObjs(userId, appId, dimType);
            for (Map.Entry<Long, Boolean> entry : bizRolepermDimObjMap.entrySet()) {
                allDimObjs.add(entry.getKey());
                if (entry.getValue()) {
                    includeSubDimObjs.add(entry.getKey());
                }
            }

            // Only org dimensions are expanded, and always through view "15". No denials are
            // removed in this scope path.
            if (!CollectionUtils.isEmpty(includeSubDimObjs)) {
                allDimObjs.addAll(getSubDimObjs(dimType, new ArrayList<>(includeSubDimObjs)));
            }

            // Even a scope that covers every org is reported as a list with hasAllPerm false.
            return new HasPermDimObjResultImpl(false, new ArrayList<>(allDimObjs));
        }

        // Super users and "10" admins get full permission with an empty list.
        return new HasPermDimObjResultImpl(true, new ArrayList<>(1));
    }

    // 根据用户选择的业务角色获取显示范围
    private static List<Long> getUserOrgsBySingleBizRole(long userId) {
        // No permission item is checked here; the selected role's org list alone is the display
        // scope.
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
        if (StringUtils.isEmpty(bizRoleId)) {
            return new ArrayList<>();
        }
        // 获取业务角色拥有的组织
        StringBuilder sql = new StringBuilder();
        sql.append("select a.forgid,a.fisincludesuborg from t_perm_bizroleorg a ")
                .append("join t_perm_bizrole b on a.fid=b.fid ").append("where a.fid= ? ").append("and b.fenable = '1' ");
        Object[] filters = new Object[]{StringUtils.isEmpty(bizRoleId) ? 0L : Long.parseLong(bizRoleId)};
        Map<Long, String> orgMap = DB.query(DBRoute.permission, sql.toString(), filters, rs -> {
            Map<Long, String> ids = new HashMap<Long, String>(16);
            while (rs.next()) {
                Long id = rs.getLong(1);
                String isIncludeSubOrg = rs.getString(2);
                ids.put(id, isIncludeSubOrg);
            }
            return ids;
        });
        List<Long> userOrgs = new ArrayList<>();
        List<Long> orgIncludeSub = new ArrayList<>();
        // As in the single-role permission path, only "1" marks subordinates. Those parents are
        // added only if the child lookup returns them.
        for (Map.Entry<Long, String> org : orgMap.entrySet()) {
            if (org.getValue().equals("1")) {
                orgIncludeSub.add(org.getKey());
            } else {
                userOrgs.add(org.getKey());
            }
        }
        // Children are read from view 15, and duplicates are kept.
        for (Long parentId : orgIncludeSub) {
            List<Long> childOrg = OrgViewServiceHelper.getChildOrgId(15L, parentId, true);
            userOrgs.addAll(childOrg);
        }
        return userOrgs;
    }

    private static List<Long> getSubDimObjs(String dimType, List<Long> includeSubDimObjs) {
        // Both the entity name and the dimension code count as organization. Any other type adds
        // nothing, so include-sub flags on it have no effect.
        if ("bos_org".equals(dimType) || "DIM_ORG".equals(dimType)) {
            // 汇总组织下级并加入到有权限的组织Id集合
            return OrgUnitServiceHelper.getAllSubordinateOrgs("15", includeSubDimObjs, false, true);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * <p>查询“我”绑定的权限展示范围(组织维度)</p>
     *
     * @param userId 用户id
     * @return 用户权限的组织id
     */
    public static List<Long> getUserOrgs(long userId) {
        // A full-permission answer is turned into every org id. Otherwise the partial list is
        // returned as is.
        HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "DIM_ORG");
        if (userHasPermDimObjs.hasAllDimObjPerm()) {
            return PermCommonUtil.getAllOrgIds();
        } else {
            return userHasPermDimObjs.getHasPermDimObjs();
        }
    }

    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String orgView, String appId,
                                                           String entityNum, String permItemId) {
        return getAllHasPermDimObjs(userId, dimType, orgView, true, appId, entityNum, permItemId);
    }

    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String orgView,
                                                           boolean needFilterOrgView, String appId, String entityNum,
                                                           String permItemId) {
        // Missing required input gives null, not an empty result, so callers must check for null.
        if (userId == null || StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(permItemId)) {
            return null;
        }

        // An invalid permission item gives an empty, partial result and skips the cache.
        boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
        if (!validPermItemId) {
            return new HasPermDimObjResultImpl(false, new ArrayList<>());
        }

        // Dimension, view and app are resolved before the key is built. So a caller passing "" and
        // one passing the resolved value share the same cache entry.
        if (StringUtils.isEmpty(dimType)) {
            dimType = EntityMetadataCache.getPermissionControlType(entityNum).getDimension();
        }
        if (StringUtils.isEmpty(orgView)) {
            orgView = PermCommonUtil.getPermOrgViewScheme(entityNum);
        }
        appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        //开启单业务角色时按所选业务角色取权限
        if (PermCommonUtil.isEnableSingleBizRole()) {
            // The single-business-role path never reads or writes the cache.
            return getAllHasPermDimObjsBySingleBizRole(userId, appId, entityNum, permItemId, dimType);
        }
        Map<String, String> cache = getCache(userId, dimType, orgView, needFilterOrgView, appId, entityNum,
                permItemId);
        // A missing entry, or one without this dimType, triggers a load. If the loader stops
        // early, the empty map makes this return null.
        if (cache == null || cache.get(dimType) == null) {
            Map<String, HasPermDimObjResult> map = loadIntoCache(userId, dimType, orgView, needFilterOrgView, appId,
                    entityNum,
                    permItemId);
            return map.get(dimType);
        } else {
            // On a hit the stored string is deserialized; how long it lives was set when it was
            // written.
            return HasPermDimObjResultImpl.fromSerializeStr(cache.get(dimType));
        }
    }

}
