/*
 * Works out which role ids a user holds, for an organization or a dimension object, by merging
 * common roles assigned directly (through PermRoleHelper and UserHelper) with common roles
 * contained in business roles (through BizRoleService). Most lookups first submit the
 * business-role query to the shared four-thread pool, run the direct query on the calling thread,
 * then block on the future and take the union of both results. Exceptions while waiting on these
 * futures are logged rather than rethrown. The organization hierarchy from OrgUnitServiceHelper
 * widens matches: roles on a superior org count when they are flagged to include subordinates.
 * Results for user-and-org and for user or user-and-dimension-type lookups are kept in CacheMrg,
 * and some methods read only the user's selected business role when the single-business-role
 * switch is on.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class UserRoleCache {
    /**
     * Shared logger for every method below. Each catch block writes a fixed message tag plus the
     * exception, and the method then carries on with partial data instead of rethrowing.
     */
    private static Log log = LogFactory.getLog(BizRoleFunPermService.class);
    /**
     * Fixed pool of four worker threads shared by all lookups in this class. Each submit also
     * hands over RequestContext.get() with the task. Callers wait on the returned futures with an
     * untimed get, so a slow business-role query holds the calling thread until it finishes.
     */
    public static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UserRoleCache", 4);

    public UserRoleCache() {
    }

    /**构造userid_orgid的缓存key
     */
    private static String buildCacheKey(long userId, long orgId) {
        // Key for the cached role list of one user in one org. For example, userId 7 and orgId 3
        // give "7_3". Both reloadUserRoles overloads write under this key.
        return String.format("%s_%s", userId, orgId);
    }

    /**构造userid_orgid_orgFunc的缓存key
     */
    private static String buildCacheKey(long userId, long orgId, String orgFunc) {
        // Adds the org function as a third part, for example "7_3_f". This key holds the JSON list
        // of superior org ids in the same cache type as the role list, and the extra part keeps
        // the two entries apart.
        return String.format("%s_%s_%s", userId, orgId, orgFunc);
    }

    /**
     * Rebuilds the role ids a user holds in one org, without superior orgs, and overwrites the
     * shared userId_orgId entry. The business-role query is submitted first so it overlaps with
     * the synchronous UserHelper query. Common roles come first in the result, followed by
     * business-role roles not already present. A failing future is only logged, and the list is
     * cached with what was collected.
     */
    public static List<String> reloadUserRoles(final long userId, final long orgId) {
        final List<String> roleList = new ArrayList(100);
        Callable<Set<String>> bizComRoleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserIDAndOrgId(userId, orgId);
            }
        };
        Future<Set<String>> bizComRoleIDsFuture = UserRoleCache.pool.submit(bizComRoleIDsCallable, RequestContext.get());
        // Runs on the calling thread while the pooled business-role task is in flight.
        Set<String> comRoleList = UserHelper.getCommRoleIds(userId, null, Collections.singletonList(orgId), null, null);
        roleList.addAll(comRoleList);

        try {
            Set<String> bizComRoleIdSet = bizComRoleIDsFuture.get();
            // The contains check keeps the list free of duplicates. For example, common roles
            // [a,b] and business-role roles {b,c} give [a,b,c].
            bizComRoleIdSet.stream().forEach((x) -> {
                if (!roleList.contains(x)) {
                    roleList.add(x);
                }

            });
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_reloadUserRoles,获取业务角色包含的通用角色异常",e);
        }

        String type = CacheMrg.getType4UserRole();
        String key = buildCacheKey(userId, orgId);
        // An empty result is not stored as a string. CacheMrg.loaded marks the key instead, which
        // loadUserRolesCache later reads as loaded but holding no data.
        if (roleList.size() > 0) {
            CacheMrg.putCache(type, key, PermCommonUtil.list2Str(roleList));
        } else {
            CacheMrg.loaded(type, key);
        }

        return roleList;
    }

    /**
     * Returns RoleInfo objects for the user's roles in an org, counting roles inherited through
     * the org's superior chain for the given org function. Ids that RoleCache cannot resolve are
     * dropped, and a null id list from the cache gives an empty list.
     */
    public static List<RoleInfo> getUserRolesIncludeSuperior(long userId, long orgId, String orgFunc, String dimension) {
        List<RoleInfo> roleList = new ArrayList();
        List<String> roleIdList = loadUserRolesCache(userId, orgId, orgFunc, dimension);
        if (roleIdList != null) {
            for(String id : roleIdList) {
                RoleInfo roleInfo = RoleCache.getRoleInfoById(id);
                if (roleInfo != null) {
                    roleList.add(roleInfo);
                }
            }
        }
        return roleList;
    }

    /**
     * Cache reader behind getUserRolesIncludeSuperior. The role list cached under userId_orgId is
     * used only when the superior chain stored under userId_orgId_orgFunc holds the same org ids
     * as the chain OrgUnitServiceHelper returns now. Otherwise val stays null and the roles are
     * rebuilt. Returns null when the key is marked loaded but holds no data.
     */
    private static List<String> loadUserRolesCache(long userId, long orgId, String orgFunc, String dimension) {
        List<String> roleList = null;
        String type = CacheMrg.getType4UserRole();
        String key = buildCacheKey(userId, orgId);
        String orgKey = buildCacheKey(userId, orgId, orgFunc);
        String val = null;
        // Only the second element of the normalized dimension pair is used from here on, and it is
        // passed only to the superior-aware reload.
        dimension = PermCommonUtil.getSuitableDimType(dimension)[1];

        List<Long> newSuperiorOrg = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
        // Superior chain saved by an earlier call. When nothing is stored yet, the current chain
        // is saved and val stays null, which forces a rebuild.
        String oldSuperiorOrgStr = CacheMrg.getCache(type, orgKey);
        if (!StringUtils.isNotEmpty(oldSuperiorOrgStr)) {
            CacheMrg.putCache(type, orgKey, SerializationUtils.toJsonString(newSuperiorOrg));
        } else {
            List<Long> oldSuperiorOrg = (List)SerializationUtils.fromJsonStringToList(CacheMrg.getCache(type, orgKey), Long.class);
            // Checking containsAll in both directions compares the chains as sets, ignoring order
            // and repeats. For example, [1,3] matches [3,1,1], but [1,3] does not match [1,3,5].
            if (newSuperiorOrg.containsAll(oldSuperiorOrg) && oldSuperiorOrg.containsAll(newSuperiorOrg)) {
                val = CacheMrg.getCache(type, key);
            }
        }
        // When isLoaded accepts val, a data entry is split into role ids and a bare loaded marker
        // leaves roleList null. Any other val, including the null left by a chain mismatch,
        // triggers the superior-aware reload with the chain just fetched.
        if (CacheMrg.isLoaded(val)) {
            if (CacheMrg.isData(val)) {
                roleList = PermCommonUtil.str2List(val);
            }
        } else {
            roleList = reloadUserRoles(userId, orgId, newSuperiorOrg, dimension);
        }
        return roleList;

    }

    /**
     * Superior-aware rebuild that combines four sources: direct common roles on the org, direct
     * common roles on its superior orgs, and the two business-role counterparts. It then
     * overwrites the userId_orgId entry, as the two-argument overload does. Both business-role
     * queries are submitted before the direct queries run, so up to two pool threads work
     * alongside the caller.
     */
    public static List<String> reloadUserRoles(final long userId, final long orgId, final List<Long> superiorOrg, final String dimension) {
        Callable<Set<String>> bizComRoleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserIDAndDimId(userId, orgId, dimension);
            }
        };
        Future<Set<String>> bizComRoleIDsFuture = UserRoleCache.pool.submit(bizComRoleIDsCallable, RequestContext.get());
        Callable<Set<String>> supbizComRoleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserIDAndDimIdWithSup(userId, superiorOrg, dimension);
            }
        };
        Future<Set<String>> supbizComRoleIDsFuture = UserRoleCache.pool.submit(supbizComRoleIDsCallable, RequestContext.get());

        // Collecting into a set removes duplicates across all four sources.
        Set<String> finalRoleIdSet = new HashSet(8);
        Map<String, Object> commParam = new HashMap(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);
        // The dimension is sent as a filter only when IsoDimHelper.addDimTypeFilter accepts it.
        // Otherwise an empty list is passed.
        commParam.put("dimTypeList", IsoDimHelper.addDimTypeFilter(dimension) ? Collections.singletonList(dimension) : new ArrayList(1));
        commParam.put("dimIdList", Collections.singletonList(orgId));
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");

        // This first query covers only the given org. It must run before commParam is changed
        // below, because the superior query reuses and changes the same map.
        Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (!CollectionUtils.isEmpty(curOrgDimCommMap)) {
            Set<String> roleIdSet = (Set)curOrgDimCommMap.get("roleIdSet");
            if (!CollectionUtils.isEmpty(roleIdSet)) {
                finalRoleIdSet.addAll(roleIdSet);
            }
        }

        // Superior orgs are skipped when the chain is null or empty. Replacing dimIdList and
        // adding includeSub and a null orgView turn the same parameter map into the superior-org
        // query.
        if (!CollectionUtils.isEmpty(superiorOrg)) {
            commParam.put("dimIdList", superiorOrg);
            commParam.put("includeSub", "1");
            commParam.put("orgView", null);
            Map<String, Object> superOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
            if (!CollectionUtils.isEmpty(superOrgDimCommMap)) {
                Set<String> roleIdSet = (Set)superOrgDimCommMap.get("roleIdSet");
                if (!CollectionUtils.isEmpty(roleIdSet)) {
                    finalRoleIdSet.addAll(roleIdSet);
                }
            }
        }

        // The futures are awaited in order. If the first get throws, the second result is never
        // added, and the set cached below holds only what was collected before the failure.
        try {
            Set<String> bizComRoleIdSet = bizComRoleIDsFuture.get();
            finalRoleIdSet.addAll(bizComRoleIdSet);
            Set<String> supbizComRoleIdSet = supbizComRoleIDsFuture.get();
            finalRoleIdSet.addAll(supbizComRoleIdSet);
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_reloadUserRoles_long userId,long orgId,List<Long> superiorOrg,String dimension,获取业务角色包含的通用角色异常",e);
        }

        // The order of the returned list follows HashSet iteration, not the order of the sources.
        List<String> finalRoleIdList = new ArrayList(finalRoleIdSet);
        String type = CacheMrg.getType4UserRole();
        String key = buildCacheKey(userId, orgId);
        if (finalRoleIdSet.size() > 0) {
            CacheMrg.putCache(type, key, PermCommonUtil.list2Str(finalRoleIdList));
        } else {
            CacheMrg.loaded(type, key);
        }
        return finalRoleIdList;
    }

    /**
     * Same as the two-argument form, but with no dimension type filter.
     */
    public static Map<String, Map<Long, Boolean>> getRoleDimObjAssignMapSimple(Long pUserId) {
        return getRoleDimObjAssignMapSimple(pUserId, null);
    }

    /**
     * Builds a map from role id to (org id → include-subordinates flag) for a user. With the
     * single-business-role switch on, rows come from the selected business role only, and no
     * selection gives an empty map. Otherwise, direct common-role assignments and business-role
     * assignments are merged, and true wins: role r on org 5, flagged false by one source and true
     * by the other, ends up true.
     */
    public static Map<String, Map<Long, Boolean>> getRoleDimObjAssignMapSimple(Long pUserId, String dimType) {
        Map<String, Map<Long, Boolean>> roleOrgAssignMap = new HashMap();
        if (PermCommonUtil.isEnableSingleBizRole()) {
            String selBizRoleId = UserBizRoleCache.getSelBizRole(pUserId);
            if (StringUtils.isNotEmpty(selBizRoleId)) {
                List<QFilter> qFilters = new ArrayList(8);
                qFilters.add(new QFilter("id", "=", Long.valueOf(selBizRoleId)));
                qFilters.add(new QFilter("bizrolecomrole.ISENABLE", "=", "1"));
                if (StringUtils.isNotEmpty(dimType)) {
                    qFilters.add(new QFilter("bizroleorg.dimtype", "=", dimType));
                }

                // Returns one row per pairing of a contained common role with an org of the
                // business role. The ISENABLE filter keeps only contained-role entries marked "1",
                // and dimType, when given, narrows the org rows.
                DynamicObjectCollection userRoleDoc = QueryServiceHelper.query("perm_bizrole", "bizrolecomrole.role role,bizroleorg.org org, bizroleorg.isincludesuborg includesuborg", (QFilter[])qFilters.toArray(new QFilter[qFilters.size()]));
                Iterator rowIterator = userRoleDoc.iterator();

                while(rowIterator.hasNext()) {
                    DynamicObject dObj = (DynamicObject)rowIterator.next();
                    Long curOrgId = dObj.getLong("org");
                    String roleId = dObj.getString("role");
                    boolean includeSubOrg = dObj.getBoolean("includesuborg");
                    // In this branch, later rows for the same role and org overwrite earlier ones.
                    // The true-wins rule applies only in the merged branch below.
                    roleOrgAssignMap.computeIfAbsent(roleId, (k) -> {
                        return new HashMap();
                    }).put(curOrgId, includeSubOrg);
                }
            }
        } else {
            final String dimTypeFinal = dimType;
            Callable<Map<String, Map<Long, Boolean>>> bizComRoleMapCallable = new Callable<Map<String, Map<Long, Boolean>>>() {
                public Map<String, Map<Long, Boolean>> call() throws Exception {
                    return BizRoleService.getComRoleDimObj(pUserId, dimTypeFinal);
                }
            };
            // The business-role map is fetched in the pool while the direct common-role map is
            // queried here.
            Future<Map<String, Map<Long, Boolean>>> bizComRoleMapFuture = UserRoleCache.pool.submit(bizComRoleMapCallable, RequestContext.get());
            Map<String, Object> commParam = new HashMap(8);
            commParam.put("queryType", "getRoleDimIncludeSubMap");
            commParam.put("userId", pUserId);
            commParam.put("dimTypeList", IsoDimHelper.addDimTypeFilter(dimType) ? Collections.singletonList(dimType) : new ArrayList(1));
            commParam.put("selectTSecUserGroupStaff", "1");
            Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
            if (!CollectionUtils.isEmpty(commRoleInfoMap)) {
                Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = (Map)commRoleInfoMap.get("roleDimIncludeSubMap");
                if (!CollectionUtils.isEmpty(roleDimIncludeSubMap)) {
                    Iterator roleIterator = roleDimIncludeSubMap.entrySet().iterator();

                    while(roleIterator.hasNext()) {
                        Entry<String, Map<Long, Boolean>> roleDimIncludeSub = (Entry)roleIterator.next();
                        String roleId = (String)roleDimIncludeSub.getKey();
                        Map<Long, Boolean> dimIncludeSubMap = (Map)roleDimIncludeSub.getValue();
                        // put lets a true flag replace a false one, and putIfAbsent keeps an
                        // existing true when a false arrives. As a result, the order in which the
                        // two sources are merged does not change the outcome.
                        dimIncludeSubMap.forEach((k, v) -> {
                            if (v) {
                                ((Map)roleOrgAssignMap.computeIfAbsent(roleId, (id) -> {
                                    return new HashMap();
                                })).put(k, v);
                            } else {
                                ((Map)roleOrgAssignMap.computeIfAbsent(roleId, (id) -> {
                                    return new HashMap();
                                })).putIfAbsent(k, v);
                            }

                        });
                    }
                }
            }

            // If the business-role future fails, the failure is logged and the map keeps only the
            // direct common-role assignments.
            try {
                Map<String, Map<Long, Boolean>> bizComRoleMap = (Map)bizComRoleMapFuture.get();
                Iterator bizRoleIterator = bizComRoleMap.entrySet().iterator();

                while(bizRoleIterator.hasNext()) {
                    Entry<String, Map<Long, Boolean>> bizComRoleEntry = (Entry)bizRoleIterator.next();
                    String roleId = (String)bizComRoleEntry.getKey();
                    Map<Long, Boolean> orgIncluMap = (Map)bizComRoleEntry.getValue();
                    orgIncluMap.forEach((k, v) -> {
                        if (v) {
                            ((Map)roleOrgAssignMap.computeIfAbsent(roleId, (id) -> {
                                return new HashMap();
                            })).put(k, v);
                        } else {
                            ((Map)roleOrgAssignMap.computeIfAbsent(roleId, (id) -> {
                                return new HashMap();
                            })).putIfAbsent(k, v);
                        }

                    });
                }
            } catch (Exception e) {
                log.error("bos-permission-cache_UserRoleCache_getRoleDimObjAssignMapSimple,获取业务角色包含的通用角色异常",e);
            }
        }

        return roleOrgAssignMap;
    }

    /**
     * Flattens assignments into a map from role id to a set of org ids. Every org flagged to
     * include subordinates is expanded into its subordinate orgs under view "15". Unlike
     * getRoleDimObjAssignMapSimple, it applies no dimension filter and has no single-business-role
     * branch.
     */
    public static Map<String, Set<Long>> getRoleOrgAssignMap(Long pUserId) {
        Map<String, Set<Long>> roleOrgAssignMap = new HashMap();
        Callable<Map<String, Map<Long, Boolean>>> bizComRoleMapCallable = new Callable<Map<String, Map<Long, Boolean>>>() {
            public Map<String, Map<Long, Boolean>> call() throws Exception {
                return BizRoleService.getComRoleDimObj(pUserId);
            }
        };
        Future<Map<String, Map<Long, Boolean>>> bizComRoleMapFuture = UserRoleCache.pool.submit(bizComRoleMapCallable, RequestContext.get());
        Map<String, Object> commParam = new HashMap(8);
        commParam.put("queryType", "getRoleDimIncludeSubMap");
        commParam.put("userId", pUserId);
        commParam.put("selectTSecUserGroupStaff", "1");
        Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (!CollectionUtils.isEmpty(commRoleInfoMap)) {
            Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = (Map)commRoleInfoMap.get("roleDimIncludeSubMap");
            if (!CollectionUtils.isEmpty(roleDimIncludeSubMap)) {
                Iterator roleIterator = roleDimIncludeSubMap.entrySet().iterator();

                while(roleIterator.hasNext()) {
                    Entry<String, Map<Long, Boolean>> roleDimIncludeSub = (Entry)roleIterator.next();
                    String roleId = (String)roleDimIncludeSub.getKey();
                    Map<Long, Boolean> dimIncludeSubMap = (Map)roleDimIncludeSub.getValue();
                    // Roles with no org entries are skipped, so they get no entry in the result.
                    if (CollectionUtils.isEmpty(dimIncludeSubMap)) {
                        continue;
                    }

                    Iterator dimIterator = dimIncludeSubMap.entrySet().iterator();

                    while(dimIterator.hasNext()) {
                        Entry<Long, Boolean> dimIncludeSub = (Entry)dimIterator.next();
                        Long dimId = (Long)dimIncludeSub.getKey();
                        Boolean includeSub = (Boolean)dimIncludeSub.getValue();
                        ((Set)roleOrgAssignMap.computeIfAbsent(roleId, (k) -> {
                            return new HashSet();
                        })).add(dimId);
                        if (includeSub) {
                            // One subordinate lookup is made per flagged org. Set semantics absorb
                            // overlaps, so org ids shared by two flagged subtrees appear once.
                            List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), Collections.singletonList(dimId), false, true);
                            ((Set)roleOrgAssignMap.get(roleId)).addAll(allSubordinateOrgs);
                        }
                    }
                }
            }
        }

        // The business-role map adds its orgs in the same way. Any exception here, including one
        // from a subordinate lookup inside the lambda, stops the loop and keeps the entries added
        // so far.
        try {
            Map<String, Map<Long, Boolean>> bizComRoleMap = (Map)bizComRoleMapFuture.get();
            Iterator bizRoleIterator = bizComRoleMap.entrySet().iterator();

            while(bizRoleIterator.hasNext()) {
                Entry<String, Map<Long, Boolean>> bizComRoleEntry = (Entry)bizRoleIterator.next();
                final String roleId = (String)bizComRoleEntry.getKey();
                Map<Long, Boolean> orgIncluMap = (Map)bizComRoleEntry.getValue();
                orgIncluMap.forEach((k, v) -> {
                    ((Set)roleOrgAssignMap.computeIfAbsent(roleId, (id) -> {
                        return new HashSet();
                    })).add(k);
                    if (v) {
                        List<Long> curOrgList = new ArrayList();
                        curOrgList.add(k);
                        List<Long> allSubordinateOrgs1 = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), curOrgList, false, true);
                        ((Set)roleOrgAssignMap.get(roleId)).addAll(allSubordinateOrgs1);
                    }

                });
            }
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_getRoleDimObjAssignMapSimple,获取业务角色包含的通用角色异常",e);
        }

        return roleOrgAssignMap;
    }

    /**
     * Returns only directly assigned common role ids. It includes no business-role roles and skips
     * the cache used by getRolesByUserId.
     */
    @Deprecated
    public static Set<String> getComRolesByUserId(Long userId) {
        return UserHelper.getJustCommRoleIdSetByUserId(userId);
    }

    /**
     * Returns all common role ids for a user across all orgs, cached as JSON under the user id in
     * the own-common-role cache type. On a cache miss, the business-role query runs in the pool
     * while UserHelper runs here. The union is cached only after both succeed, so an exception
     * skips putCache and returns whatever had been gathered.
     */
    public static Set<String> getRolesByUserId(final Long userId) {
        Set<String> resultSet = new HashSet(8);

        try {
            String cacheType = CacheMrg.getType4UserOwnCommRoleIds();
            String cacheKey = String.valueOf(userId);
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            if (StringUtils.isNotEmpty(cachedStr)) {
                // A non-empty cached string is deserialized and returned without querying any
                // source.
                resultSet = (Set)SerializationUtils.fromJsonString(cachedStr, Set.class);
                return resultSet;
            } else {
                Callable<Set<String>> bizComRoleIDsCallable = new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() throws Exception {
                        return BizRoleService.getCommRoleIdsByUserID(userId);
                    }
                };
                Future<Set<String>> bizComRoleIDsFuture = UserRoleCache.pool.submit(bizComRoleIDsCallable, RequestContext.get());
                Set<String> comRoleList = UserHelper.getJustCommRoleIdSetByUserId(userId);
                resultSet.addAll(comRoleList);
                resultSet.addAll((Set)bizComRoleIDsFuture.get());
                CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(resultSet));
                return resultSet;
            }
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_reloadUserRoles,获取业务角色包含的通用角色异常",e);
            return resultSet;
        }
    }

    /**
     * Dimension-filtered form of getComRolesByUserId: direct common roles only, with no cache.
     */
    @Deprecated
    public static Set<String> getComRolesByUserIdAndDimtype(Long userId, String dimType) {
        return UserHelper.getCommRoleIds(userId, dimType, null, null, null);
    }

    /**
     * Returns role ids per dimension type, cached under "userId_dimType"; for example, user 7 with
     * a null dimType gives key "7_null". When addDimTypeFilter rejects the dimension type, the
     * unfiltered result of getRolesByUserId(userId) is stored under this key as well. An exception
     * thrown here is logged, and the set gathered so far is returned without being cached.
     */
    public static Set<String> getRolesByUserIdAndDimtype(final Long userId, final String dimType) {
        Set<String> resultSet = new HashSet(8);

        try {
            String cacheType = CacheMrg.getType4UserOwnCommRoleIds();
            String cacheKey = userId + "_" + dimType;
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            if (StringUtils.isNotEmpty(cachedStr)) {
                resultSet = (Set)SerializationUtils.fromJsonString(cachedStr, Set.class);
                return resultSet;
            }

            if (IsoDimHelper.addDimTypeFilter(dimType)) {
                Callable<Set<String>> bizComRoleIDsCallable = new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() throws Exception {
                        return BizRoleService.getCommRoleIdsByUserIDAndDimId(userId, null, dimType);
                    }
                };
                Future<Set<String>> bizComRoleIDsFuture = UserRoleCache.pool.submit(bizComRoleIDsCallable, RequestContext.get());
                Set<String> comRoleList = UserHelper.getCommRoleIds(userId, dimType, null, null, null);
                resultSet.addAll(comRoleList);
                resultSet.addAll((Set)bizComRoleIDsFuture.get());
            } else {
                resultSet = getRolesByUserId(userId);
            }

            CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(resultSet));
            return resultSet;
        } catch (Exception e) {
            log.error("UserRoleCache.getRolesByUserIdAndDimtype error", e);
            return resultSet;
        }
    }

    /**
     * Uses "15" as the org view number.
     */
    public static Set<String> getRolesByUserId(Long userId, List<Long> dimObjIds, String dimType) {
        return getRolesByUserId(userId, dimObjIds, dimType, "15");
    }

    /**
     * Returns the role ids a user holds for a list of dimension objects. With the
     * single-business-role switch on, dimObjIds and dimType are ignored and the common roles of
     * the selected business role are returned, or an empty set when none is selected. Otherwise,
     * one zero id is dropped. If any ids remain, four sources are combined; if none remain, the
     * call falls back to the cached per-dimension-type lookup.
     */
    public static Set<String> getRolesByUserId(final Long userId, final List<Long> dimObjIds, String dimType, String orgViewNum) {
        Set<String> result = new HashSet(100);
        if (PermCommonUtil.isEnableSingleBizRole()) {
            String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
            if (StringUtils.isEmpty(bizRoleId)) {
                return new HashSet();
            }

            List<QFilter> qFilterList = new ArrayList();
            qFilterList.add(new QFilter("id", "=", Long.valueOf(bizRoleId)));
            // loadFromCache returns the business role matching the id. Each bizrolecomrole row
            // contributes its role id, so a business role holding common roles a and b yields
            // {a,b}.
            Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("perm_bizrole", "bizrolecomrole.role", (QFilter[]) qFilterList.toArray(new QFilter[qFilterList.size()]));
            if (CollectionUtils.isEmpty(resultMap)) {
                result = new HashSet();
            } else {
                result = new HashSet(resultMap.size());
                Iterator bizRoleIterator = resultMap.values().iterator();

                while (bizRoleIterator.hasNext()) {
                    DynamicObject dObj = (DynamicObject) bizRoleIterator.next();
                    DynamicObjectCollection doc = dObj.getDynamicObjectCollection("bizrolecomrole");
                    Iterator roleIterator = doc.iterator();

                    while (roleIterator.hasNext()) {
                        DynamicObject roleDObj = (DynamicObject) roleIterator.next();
                        ((Set) result).add(roleDObj.getString("role.id"));
                    }
                }
            }
            return result;
        }

            // Here getSuitableDimType is called with true. The normalized type in element 1
            // replaces dimType for every query below.
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType, true);
            dimType = suitableDimType[1];
            if (dimObjIds != null && !dimObjIds.isEmpty()) {
                // Boxing 0L to Long selects remove(Object), which removes the first 0 from the
                // caller's own list. A second 0 would stay in the list.
                dimObjIds.remove(0L);
            }

            if (dimObjIds != null && !dimObjIds.isEmpty()) {
                Set<Long> allSuperiorOrgs = new HashSet();
                // One batch call returns the superior chains of every org under the requested
                // view. Orgs missing from the map, or with empty chains, add nothing. For example,
                // ids [10,20] with chains [1,2] and [2,3] give the superior set {1,2,3}.
                Map<Long, List<Long>> orgMap = OrgUnitServiceHelper.getAllSuperiorOrgs(orgViewNum, dimObjIds);
                Iterator orgIterator = dimObjIds.iterator();

                while (orgIterator.hasNext()) {
                    Long orgId = (Long) orgIterator.next();
                    List<Long> tempSuperiorOrgs = (List) orgMap.get(orgId);
                    if (!CollectionUtils.isEmpty(tempSuperiorOrgs)) {
                        ((Set) allSuperiorOrgs).addAll(tempSuperiorOrgs);
                    }
                }

                // Converted to a list because BizRoleService and
                // getComRoleIdsByUserIDAndDimIdsWithSup take a List of superior ids.
                List<Long> allSupOrgList = new ArrayList();
                allSupOrgList.addAll(allSuperiorOrgs);
                // dimType was reassigned above, so it cannot be captured by the anonymous tasks.
                // These final copies give each task its own captured value.
                final String finalDimType = dimType;
                final String finalDimType1 = dimType;
                Callable<Set<String>> bizComRoleSetCallable = new Callable<Set<String>>() {
                    public Set<String> call() throws Exception {
                        return BizRoleService.getCommRoleIdsByUserIDAndDimIds(userId, dimObjIds, finalDimType);
                    }
                };
                Future<Set<String>> bizComRoleSetFuture = UserRoleCache.pool.submit(bizComRoleSetCallable, RequestContext.get());
                Callable<Set<String>> supbizComRoleSetCallable = new Callable<Set<String>>() {
                    public Set<String> call() throws Exception {
                        return BizRoleService.getCommRoleIdsByUserIDAndDimIdWithSup(userId, allSupOrgList, finalDimType1);
                    }
                };
                Future<Set<String>> supbizComRoleSetFuture = UserRoleCache.pool.submit(supbizComRoleSetCallable, RequestContext.get());
                final String finalDimType2 = dimType;
                Callable<Set<String>> comRoleSetCallable = new Callable<Set<String>>() {
                    public Set<String> call() throws Exception {
                        return UserHelper.getCommRoleIds(userId, finalDimType2, dimObjIds, null, null);
                    }
                };
                Future<Set<String>> comRoleSetFuture = UserRoleCache.pool.submit(comRoleSetCallable, RequestContext.get());
                // The superior common-role query runs on the calling thread while the three pooled
                // tasks run.
                Set<String> supComRoleSet = getComRoleIdsByUserIDAndDimIdsWithSup(userId, allSupOrgList, dimType);

                // Results are added in a fixed order. The first get that throws ends the sequence,
                // so later sources are missing from the returned set; this set is not cached.
                try {
                    ((Set) result).addAll(supComRoleSet);
                    ((Set) result).addAll((Set) bizComRoleSetFuture.get());
                    ((Set) result).addAll((Set) supbizComRoleSetFuture.get());
                    ((Set) result).addAll((Set) comRoleSetFuture.get());
                } catch (Exception e) {
                    log.error("bos-permission-cache_UserRoleCache_getRolesByUserId,获取业务角色包含的通用角色异常",e);
                }
                return result;
            }

            // Reached with null or empty ids, or a list that held only one 0. Passes the
            // normalized dimType to the cached lookup across all orgs.
            return getRolesByUserIdAndDimtype(userId, dimType);

    }

    /**
     * Returns direct common roles held on any of the given superior orgs, using the same
     * parameters as the superior query in the four-argument reloadUserRoles. Empty input, or an
     * empty helper result, gives a new empty set.
     */
    private static Set<String> getComRoleIdsByUserIDAndDimIdsWithSup(Long userId, List<Long> superiorOrg, String dimType) {
        if (CollectionUtils.isEmpty(superiorOrg)) {
            return new HashSet(1);
        }
        Map<String, Object> commParam = new HashMap(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);
        commParam.put("dimTypeList", IsoDimHelper.addDimTypeFilter(dimType) ? Collections.singletonList(dimType) : new ArrayList(1));
        commParam.put("dimIdList", null != superiorOrg && !superiorOrg.isEmpty() ? superiorOrg : new ArrayList(1));
        commParam.put("includeSub", "1");
        commParam.put("orgView", null);
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");
        Map<String, Object> superOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);

        if (CollectionUtils.isEmpty(superOrgDimCommMap)) {
            return new HashSet(1);
        }
        Set<String> roleIdSet = (Set) superOrgDimCommMap.get("roleIdSet");
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet(1);
        }
        return (Set) superOrgDimCommMap.get("roleIdSet");
    }

    @Deprecated
    private static Set<String> getComRoleIdsByUserIDAndDimIds(Long userId, List<Long> dimIDs, String dimType) {
        return UserHelper.getCommRoleIds(userId, dimType, dimIDs, null, null);
    }

    /**
     * Lets the caller pick sources. containRole adds direct common roles on the ids and their
     * superiors, containBizRole adds the business-role counterparts, and both false give an empty
     * set. The single-business-role switch takes precedence over both flags. Superior chains
     * always use view "15". Unlike the four-argument overload, ids are used as given, and an empty
     * list does not fall back to the per-dimension lookup.
     */
    public static Set<String> getRolesByUserId(final Long userId, final List<Long> dimObjIds, String dimType, boolean containRole, boolean containBizRole) {
        Set result;
        if (PermCommonUtil.isEnableSingleBizRole()) {
            String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
            if (StringUtils.isEmpty(bizRoleId)) {
                return new HashSet(1);
            } else {
                List<QFilter> qFilterList = new ArrayList();
                qFilterList.add(new QFilter("id", "=", Long.valueOf(bizRoleId)));
                Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("perm_bizrole", "bizrolecomrole.role", (QFilter[]) qFilterList.toArray(new QFilter[qFilterList.size()]));
                if (CollectionUtils.isEmpty(resultMap)) {
                    return new HashSet(1);
                } else {
                    result = new HashSet(resultMap.size());
                    Iterator bizRoleIterator = resultMap.values().iterator();

                    while (bizRoleIterator.hasNext()) {
                        DynamicObject dObj = (DynamicObject) bizRoleIterator.next();
                        DynamicObjectCollection doc = dObj.getDynamicObjectCollection("bizrolecomrole");
                        Iterator roleIterator = doc.iterator();

                        while (roleIterator.hasNext()) {
                            DynamicObject roleDObj = (DynamicObject) roleIterator.next();
                            result.add(roleDObj.getString("role.id"));
                        }
                    }

                    return result;
                }
            }
        } else if (!containRole && !containBizRole) {
            return new HashSet(1);
        } else {
            result = new HashSet(100);
            Set<Long> allSuperiorOrgs = new HashSet();
            if (!CollectionUtils.isEmpty(dimObjIds)) {
                Map<Long, List<Long>> orgMap = OrgUnitServiceHelper.getAllSuperiorOrgs("15", dimObjIds);
                Iterator orgIterator = dimObjIds.iterator();

                while (orgIterator.hasNext()) {
                    Long orgId = (Long) orgIterator.next();
                    List<Long> tempSuperiorOrgs = (List) orgMap.get(orgId);
                    if (!CollectionUtils.isEmpty(tempSuperiorOrgs)) {
                        ((Set) allSuperiorOrgs).addAll(tempSuperiorOrgs);
                    }
                }
            }

            List<Long> allSupOrgList = new ArrayList();
            allSupOrgList.addAll(allSuperiorOrgs);
            Future<Set<String>> comRoleSetFuture = null;
            Future<Set<String>> supComRoleSetFuture = null;
            Future<Set<String>> bizComRoleSetFuture = null;
            Future<Set<String>> supbizComRoleSetFuture = null;
            // "DIM_NULL" is replaced by "bos_org" before normalization.
            if ("DIM_NULL".equals(dimType)) {
                dimType = "bos_org";
            }
            // Uses the one-argument getSuitableDimType, whereas the four-argument overload passes
            // true.
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
            dimType = suitableDimType[1];

            // dimType is not effectively final, so this single final copy is what all four tasks
            // capture.
            final String finalDimType = dimType;
            // With both flags set, all four queries run in the pool and the calling thread only
            // waits, so this call can occupy every pool thread.
            if (containRole) {
                Callable<Set<String>> comRoleSetCallable = new Callable<Set<String>>() {
                    public Set<String> call() throws Exception {
                        return UserHelper.getCommRoleIds(userId, finalDimType, dimObjIds, null, null);
                    }
                };
                comRoleSetFuture = UserRoleCache.pool.submit(comRoleSetCallable, RequestContext.get());
                Callable<Set<String>> supComRoleSetCallable = new Callable<Set<String>>() {
                    public Set<String> call() throws Exception {
                        return UserRoleCache.getComRoleIdsByUserIDAndDimIdsWithSup(userId, allSupOrgList, finalDimType);
                    }
                };
                supComRoleSetFuture = UserRoleCache.pool.submit(supComRoleSetCallable, RequestContext.get());
            }

            if (containBizRole) {
                Callable<Set<String>> bizComRoleSetCallable = new Callable<Set<String>>() {
                    public Set<String> call() throws Exception {
                        return BizRoleService.getCommRoleIdsByUserIDAndDimIds(userId, dimObjIds, finalDimType);
                    }
                };
                bizComRoleSetFuture = UserRoleCache.pool.submit(bizComRoleSetCallable, RequestContext.get());
                Callable<Set<String>> supbizComRoleSetCallable = new Callable<Set<String>>() {
                    public Set<String> call() throws Exception {
                        return BizRoleService.getCommRoleIdsByUserIDAndDimIdWithSup(userId, allSupOrgList, finalDimType);
                    }
                };
                supbizComRoleSetFuture = UserRoleCache.pool.submit(supbizComRoleSetCallable, RequestContext.get());
            }

            // Futures that were never submitted stay null and are skipped. The first failing get
            // ends collection and leaves the later sources out.
            try {
                if (comRoleSetFuture != null) {
                    result.addAll(comRoleSetFuture.get());
                }

                if (supComRoleSetFuture != null) {
                    result.addAll(supComRoleSetFuture.get());
                }

                if (bizComRoleSetFuture != null) {
                    result.addAll(bizComRoleSetFuture.get());
                }

                if (supbizComRoleSetFuture != null) {
                    result.addAll(supbizComRoleSetFuture.get());
                }
            } catch (Exception e) {
                log.error("bos-permission-cache_UserRoleCache_getRolesByUserId,获取业务角色包含的通用角色异常",e);
            }

            return result;
        }
    }

    /**
     * Returns RoleInfo objects for the roles that match one org under the default view, dropping
     * ids RoleCache cannot resolve.
     */
    public static List<RoleInfo> getRoleInfos(long userId, long orgId) {
        Set<String> roleIds = getRoles(Long.valueOf(userId), Long.valueOf(orgId));
        List<RoleInfo> roleList = new ArrayList();
        if (!CollectionUtils.isEmpty(roleIds)) {
            for (String id : roleIds) {
                RoleInfo roleInfo = RoleCache.getRoleInfoById(id);
                if (roleInfo != null) {
                    roleList.add(roleInfo);
                }
            }
        }

        return roleList;
    }

    public static Set<String> getRoles(Long pUserId, Long pOrgId) {
        return getRoles(pUserId, pOrgId, (String) null);
    }

    /**
     * Wraps the single org in a mutable list and delegates. An empty orgViewId becomes "15" there.
     */
    public static Set<String> getRoles(Long pUserId, Long pOrgId, String orgViewId) {
        List<Long> orgIds = new ArrayList();
        orgIds.add(pOrgId);
        return getRoles(pUserId, orgIds, orgViewId);
    }

    /**
     * A role matches when any of its assigned orgs is one of pOrgIds, or is a superior of one of
     * them and is flagged to include subordinates. Example: org 10 has superiors [1,2]. Role r on
     * {2:true} matches, on {2:false} does not, and on {10:false} matches. Direct common roles are
     * merged with true winning before the test, while business-role assignments are tested as
     * returned.
     */
    public static Set<String> getRoles(final Long pUserId, List<Long> pOrgIds, String pOrgViewId) {
        if (StringUtils.isEmpty(pOrgViewId)) {
            pOrgViewId = "15";
        }

        Set<String> result = new HashSet();
        Set<Long> allSuperiorOrgs = new HashSet();
        // All chains are fetched in one call. pOrgIds must be non-null because it is iterated
        // right after.
        Map<Long, List<Long>> orgMap_ = OrgUnitServiceHelper.getAllSuperiorOrgs(pOrgViewId, pOrgIds);
        Iterator orgIterator = pOrgIds.iterator();

        while (orgIterator.hasNext()) {
            Long orgId = (Long) orgIterator.next();
            List<Long> tempSuperiorOrgs = (List) orgMap_.get(orgId);
            if (!CollectionUtils.isEmpty(tempSuperiorOrgs)) {
                ((Set) allSuperiorOrgs).addAll(tempSuperiorOrgs);
            }
        }

        Callable<Map<String, Map<Long, Boolean>>> bizComRoleMapCallable = new Callable<Map<String, Map<Long, Boolean>>>() {
            public Map<String, Map<Long, Boolean>> call() throws Exception {
                return BizRoleService.getComRoleDimObj(pUserId);
            }
        };
        Future<Map<String, Map<Long, Boolean>>> bizComRoleMapFuture = UserRoleCache.pool.submit(bizComRoleMapCallable, RequestContext.get());
        Map<String, Map<Long, Boolean>> roleIdOrgIncludeSubMap = new HashMap(8);
        Map<String, Object> commParam = new HashMap(8);
        commParam.put("queryType", "getRoleDimIncludeSubMap");
        commParam.put("userId", pUserId);
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");
        Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (!CollectionUtils.isEmpty(commRoleInfoMap)) {
            Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = (Map) commRoleInfoMap.get("roleDimIncludeSubMap");
            if (!CollectionUtils.isEmpty(roleDimIncludeSubMap)) {
                Iterator roleIterator = roleDimIncludeSubMap.entrySet().iterator();

                while (roleIterator.hasNext()) {
                    Entry<String, Map<Long, Boolean>> roleDimIncludeSub = (Entry) roleIterator.next();
                    String roleId = (String) roleDimIncludeSub.getKey();
                    Map<Long, Boolean> dimIncludeSubMap = (Map) roleDimIncludeSub.getValue();
                    dimIncludeSubMap.forEach((k, v) -> {
                        if (v) {
                            ((Map) roleIdOrgIncludeSubMap.computeIfAbsent(roleId, (id) -> {
                                return new HashMap();
                            })).put(k, v);
                        } else {
                            ((Map) roleIdOrgIncludeSubMap.computeIfAbsent(roleId, (id) -> {
                                return new HashMap();
                            })).putIfAbsent(k, v);
                        }

                    });
                }
            }
        }

        Iterator entryIterator = roleIdOrgIncludeSubMap.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Entry<String, Map<Long, Boolean>> entry = (Entry) entryIterator.next();
            String roleId = (String) entry.getKey();
            Map<Long, Boolean> orgMap = (Map) entry.getValue();
            // && binds tighter than ||, so the flag matters only for superior orgs. A direct hit
            // on a requested org matches whatever its flag is.
            if (orgMap.keySet().stream().anyMatch((orgid) -> {
                return pOrgIds.contains(orgid) || allSuperiorOrgs.contains(orgid) && (Boolean) orgMap.get(orgid);
            })) {
                result.add(roleId);
            }
        }

        try {
            Map<String, Map<Long, Boolean>> bizRoleIdOrgIncludeSubMap = (Map) bizComRoleMapFuture.get();
            Iterator bizRoleIterator = bizRoleIdOrgIncludeSubMap.entrySet().iterator();

            while (bizRoleIterator.hasNext()) {
                Entry<String, Map<Long, Boolean>> bizRoleOrgEntry = (Entry) bizRoleIterator.next();
                String roleId = (String) bizRoleOrgEntry.getKey();
                Map<Long, Boolean> orgMap = (Map) bizRoleOrgEntry.getValue();
                if (orgMap.keySet().stream().anyMatch((orgid) -> {
                    return pOrgIds.contains(orgid) || allSuperiorOrgs.contains(orgid) && (Boolean) orgMap.get(orgid);
                })) {
                    result.add(roleId);
                }
            }

            // If the business-role future fails, only the direct common-role matches remain. The
            // result is never cached.
            return result;
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_getRoles,获取业务角色包含的通用角色异常bizRoleIdOrgIncludeSubMap",e);
            return result;
        }
    }

    /**
     * Returns a map from org id to role ids for a user, the reverse of getRoleOrgAssignMap. Direct
     * and business-role assignments are gathered first, together with the set of orgs flagged to
     * include subordinates. Only then is each flagged org's role set copied to all its
     * subordinates under view "15", so a flag from either source spreads roles from both.
     */
    public static Map<Long, Set<String>> getOrgRoleAssignMap(Long pUserId) {
        Callable<Map<String, Map<Long, Boolean>>> bizComRoleMapCallable = new Callable<Map<String, Map<Long, Boolean>>>() {
            public Map<String, Map<Long, Boolean>> call() throws Exception {
                return BizRoleService.getComRoleDimObj(pUserId);
            }
        };
        Future<Map<String, Map<Long, Boolean>>> bizComRoleOrgMapFuture = UserRoleCache.pool.submit(bizComRoleMapCallable, RequestContext.get());
        Map<Long, Set<String>> orgRoleAssignMap = new HashMap();
        Set<Long> orgIncludeSubOrg = new HashSet();
        Map<String, Object> commParam = new HashMap(8);
        commParam.put("queryType", "getRoleDimIncludeSubMap");
        commParam.put("userId", pUserId);
        commParam.put("selectTSecUserGroupStaff", "1");
        Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);

        if (!CollectionUtils.isEmpty(commRoleInfoMap)) {
            Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = (Map) commRoleInfoMap.get("roleDimIncludeSubMap");
            if (!CollectionUtils.isEmpty(roleDimIncludeSubMap)) {
                Iterator roleIterator = roleDimIncludeSubMap.entrySet().iterator();

                while(roleIterator.hasNext()) {
                    Entry<String, Map<Long, Boolean>> roleDimIncludeSub = (Entry)roleIterator.next();
                    String roleId = (String)roleDimIncludeSub.getKey();
                    Map<Long, Boolean> dimIncludeSubMap = (Map)roleDimIncludeSub.getValue();
                    if (CollectionUtils.isEmpty(dimIncludeSubMap)) {
                        continue;
                    }

                    Iterator dimIterator = dimIncludeSubMap.entrySet().iterator();

                    while(dimIterator.hasNext()) {
                        Entry<Long, Boolean> dimIncludeSub = (Entry)dimIterator.next();
                        Long dimId = (Long)dimIncludeSub.getKey();
                        Boolean includeSub = (Boolean)dimIncludeSub.getValue();
                        ((Set)orgRoleAssignMap.computeIfAbsent(dimId, (k) -> {
                            return new HashSet();
                        })).add(roleId);
                        // The flag is recorded separately, because expansion waits until both
                        // sources are merged.
                        if (includeSub) {
                            orgIncludeSubOrg.add(dimId);
                        }
                    }
                }
            }
        }

        try {
            Map<String, Map<Long, Boolean>> bizComRoleOrgMap = (Map)bizComRoleOrgMapFuture.get();
            Iterator bizRoleIterator = bizComRoleOrgMap.entrySet().iterator();

            while(bizRoleIterator.hasNext()) {
                Entry<String, Map<Long, Boolean>> bizComRoleOrgEntry = (Entry)bizRoleIterator.next();
                String roleId = (String)bizComRoleOrgEntry.getKey();
                Map<Long, Boolean> orgMap = (Map)bizComRoleOrgEntry.getValue();
                orgMap.forEach((k, v) -> {
                    ((Set)orgRoleAssignMap.computeIfAbsent(k, (key) -> {
                        return new HashSet(10);
                    })).add(roleId);
                    if (v) {
                        orgIncludeSubOrg.add(k);
                    }

                });
            }
        } catch (Exception e) {
            log.error("bos-permission-cache_UserRoleCache_getOrgRoleAssignMap,获取业务角色包含的通用角色与组织的map异常bizComRoleMapFuture",e);
        }

        Iterator orgIterator = orgIncludeSubOrg.iterator();

        while(orgIterator.hasNext()) {
            Long curOrgId = (Long)orgIterator.next();
            // roleIds is never null here, because every flagged org was added to the map before
            // its flag was recorded.
            Set<String> roleIds = (Set)orgRoleAssignMap.get(curOrgId);
            List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), Collections.singletonList(curOrgId), false, true);
            // A null or empty subordinate list leaves the map unchanged for this org.
            if (allSubordinateOrgs != null && allSubordinateOrgs.size() != 0) {
                Iterator subOrgIterator = allSubordinateOrgs.iterator();

                while(subOrgIterator.hasNext()) {
                    Long subOrgId = (Long)subOrgIterator.next();
                    ((Set)orgRoleAssignMap.computeIfAbsent(subOrgId, (k) -> {
                        return new HashSet();
                    })).addAll(roleIds);
                }
            }
        }

        return orgRoleAssignMap;
    }


    /**
     * Returns the user ids holding the role with this id, taken from the helper's userIdSet. No
     * matches or an empty helper result give a new empty list, and the list has no duplicates
     * because it is built from a set.
     */
    public static List<Long> getUsersByRoleId(String roleId) {
        Map<String, Object> commParam = new HashMap(8);
        commParam.put("queryType", "getUserIdSet");
        commParam.put("roleIdList", Collections.singletonList(roleId));
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");
        Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (CollectionUtils.isEmpty(commRoleInfoMap)) {
            return new ArrayList(1);
        } else {
            Set<Long> userIdSet = (Set) commRoleInfoMap.get("userIdSet");
            return CollectionUtils.isEmpty(userIdSet) ? new ArrayList(1) : new ArrayList(userIdSet);
        }
    }

    /**
     * Same lookup as getUsersByRoleId, keyed by role number instead of role id.
     */
    public static List<Long> getUsersByRoleNum(String roleNum) {
        Map<String, Object> commParam = new HashMap(8);
        commParam.put("queryType", "getUserIdSet");
        commParam.put("roleNumberList", Collections.singletonList(roleNum));
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");
        Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (CollectionUtils.isEmpty(commRoleInfoMap)) {
            return new ArrayList(1);
        } else {
            Set<Long> userIdSet = (Set) commRoleInfoMap.get("userIdSet");
            return CollectionUtils.isEmpty(userIdSet) ? new ArrayList(1) : new ArrayList(userIdSet);
        }
    }
}
