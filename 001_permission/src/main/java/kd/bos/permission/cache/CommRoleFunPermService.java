/*
 * Answers whether a user's common roles grant a given app, entity and permission item in one of
 * three ways: against an org and its superiors, with no dimension, or against one dimension
 * object. It also lists permitted menu ids, permission-item strings and permitted dimension
 * objects. On a cache hit, each cached check returns the stored 0 or 1 under an underscore-joined
 * key. On a miss it queries PermRoleHelper, stores the result, then hands a task to ThreadPools
 * that may shorten the entry's lifetime to the nearest known role start or end time. All entries
 * share one CacheMrg cache type, so only the method-name prefix of each key keeps the methods
 * apart.
 */
package kd.bos.permission.cache;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 通用角色功能权限校验，校验结果写入缓存。
 **/
public class CommRoleFunPermService {
    private static final Log log = LogFactory.getLog(CommRoleFunPermService.class);

    /******************************************侧边带分录的功能权限梳理*******************************************/
    /******
     * 缓存key:userid,orgid,orgview,appid,entitynum,permitemid
     * 根据 用户在此组织下 是否有授权权限,用户在上级组织下是否有授权权限。
     */
    @Deprecated
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String appId, String entityNum,
        String permItemId) {
        log.info("[CommRoleFunPermService][cacheCheckPermissionWithOrg][Deprecated]调用该废弃方法可能会获得错误验权结果");
        // Delegates with the fixed org view "15", so both the cache key and the superior lookup
        // match a call to the six-argument form with that value.
        return CommRoleFunPermService.cacheCheckPermissionWithOrg(userId, orgId, "15", appId, entityNum, permItemId);
    }

    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgView, String appId,
        String entityNum, String permItemId) {
        // 获取是否有权限，缓存读取
        String[] keyArr = new String[] {"cacheCheckPermissionWithOrg", userId + "", orgId + "", orgView, appId,
            entityNum, permItemId};
        // Example: user 10, org 20, view "15", app "a", entity "e" and item "p" give
        // "cacheCheckPermissionWithOrg_10_20_15_a_e_p"; a null part turns into the text null
        // inside the key.
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4CommRoleFunPermService(), key);
        // A hit returns at once and schedules no expiry task; only a miss reaches the lifetime
        // adjustment below.
        if (cacheValue != null) {
            return Integer.parseInt(cacheValue);
        }
        // 判断 userId 在此 orgId 及其上级组织下是否有comrole
        int hasPermission = checkPermissionWithOrg(userId, orgId, orgView, appId, entityNum, permItemId);
        // Stored first without an explicit lifetime, so a value is present even if the expiry task
        // finds no dates or has not run yet.
        CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), key, hasPermission + "");
        // 在异步线程设定缓存的过期时间。
        resetCacheExpWithOrg(key, hasPermission + "", userId, orgId, entityNum, orgView);
        return hasPermission;
    }

    /**
     * Returns 1 if an enabled common role grants the item on the org itself, otherwise 1 if one
     * grants it on any superior org with sub-orgs included, otherwise 0.
     */
    private static int checkPermissionWithOrg(long userId, long orgId, String orgView, String appId, String entityNum,
        String permItemId) {
        // 缓存未命中时查询是否有权限。
        // 第一种，直接判断此时orgId是否有权限。
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);
        commParam.put("dimTypeList", Collections.singletonList("bos_org"));
        commParam.put("appId", appId);
        commParam.put("entityNum", entityNum);
        commParam.put("permItemId", permItemId);
        commParam.put("dimIdList", Collections.singletonList(orgId));
        commParam.put("orgView", orgView);

        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRolePermDetail", "1");
        if (StringUtils.isNotEmpty(orgView)) {
            // The org structure table is requested only when an org view is given; the superior
            // query below clears this flag and the view again.
            commParam.put("selectTOrgStructure", "1");
        }
        commParam.put("selectTPermRole", "1");

        // The helper's roleIdSet entry holds the matching role ids; a null or empty map, or an
        // empty set, counts as no grant.
        Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);

        if (!(CollectionUtils.isEmpty(curOrgDimCommMap))) {
            Set<String> roleIdSet = (Set<String>) curOrgDimCommMap.get("roleIdSet");
            if (!(CollectionUtils.isEmpty(roleIdSet))) {
                // 存在roleid，则有权限。
                return 1;
            }
        }
        // 第二种即判断 userId,该组织的上级组织
        List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView, orgId);
        if (CollectionUtils.isEmpty(superOrgIds)) {
            return 0;
        }

        // Reuses the same parameter map, so only these four entries change: the dimension ids
        // become the superior ids, includeSub is set, and the org-view filter and structure flag
        // are cleared.
        commParam.put("dimIdList", superOrgIds);
        commParam.put("includeSub", "1");
        commParam.put("orgView", null);
        commParam.put("selectTOrgStructure", null);

        Map<String, Object> superOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);

        if (!(CollectionUtils.isEmpty(superOrgDimCommMap))) {
            Set<String> roleIdSet = (Set<String>) superOrgDimCommMap.get("roleIdSet");
            if (!(CollectionUtils.isEmpty(roleIdSet))) {
                return 1;
            }
        }
        return 0;
    }

    private static void resetCacheExpWithOrg(String cacheKey, String cacheValue, long userId, long orgId,
        String entityNum, String orgView) {

        // Hands a named task to ThreadPools that includes the request context; the task only
        // adjusts the lifetime of the entry already written.
        ThreadPools.executeOnceIncludeRequestContext("CommRolePermissionService_cacheCheckPermissionWithOrg", () -> {

            // The org itself is looked up with includeSub null, matching the first query of the
            // check.
            List<Long> dimIdList = Collections.singletonList(orgId);
            // 第一种，直接判断此时orgId是否有权限。
            Date minStartDate =
                UserHelper.getCommRoleMinStartTimeByUserId(userId, "bos_org", dimIdList, null);
            Date minEndDate =
                UserHelper.getCommRoleMinEndTimeByUserId(userId, "bos_org", dimIdList, null);

            // 第二种，判断上级组织是否有权限
            // Superiors are taken here through the same orgView used by the check.
            List<Long> superOrgIds =
                OrgUnitServiceHelper.getAllSuperiorOrgs(orgView, orgId);
            Date minSupStartDate = null;
            Date minSupEndDate = null;
            if (superOrgIds != null && !superOrgIds.isEmpty()) {
                // The trailing "1" matches the includeSub flag used when checking superiors.
                minSupStartDate = UserHelper.getCommRoleMinStartTimeByUserId(userId,
                    "bos_org", superOrgIds, "1");
                minSupEndDate = UserHelper.getCommRoleMinEndTimeByUserId(userId,
                    "bos_org", superOrgIds, "1");
            }

            List<Date> dateList = Arrays.asList(minStartDate, minEndDate, minSupStartDate, minSupEndDate);

            // Nulls are filtered out before min; if all four lookups return null, nothing is
            // rewritten and the entry keeps the lifetime from the first put.
            Optional<Date> minDate = dateList.stream().filter(x -> x != null).min((o1, o2) -> o1.compareTo(o2));

            minDate.ifPresent(d -> {
                // 已知的最小时间，最小开始时间或最小过期时间。
                Long expLongTime = d.getTime() - Instant.now().toEpochMilli();
                expLongTime = expLongTime / 1000;
                Integer expInt = expLongTime.intValue();
                // 已知的最小时间小于或者等于<=0,注意的是，这里如果没有设置，null 或者null 比较，肯定是大于了，所以采用过滤
                if (expInt <= 0) {
                    // A due or past date keeps the value for 1 second, so the next call after that
                    // recomputes; a lifetime at or above CacheMrg.getExpireTime() leaves the entry
                    // as first stored.
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, 1);
                } else if (expInt > 0 && expInt < CacheMrg.getExpireTime()) {
                    // 已知的最小时间 大于0 ，并且小于默认的过期时间
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, expInt);
                }
            });

        });
    }

    /******************************************侧边不带分录的功能权限梳理*******************************************/
    /******
     * 缓存key:userid,appid,entitynum,permitemid
     */
    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        // 获取是否有权限，缓存读取
        String[] keyarr = new String[] {"cacheCheckPermissionWithOutOrg", userId + "", appId, entityNum, permItemId};
        // Example: user 10, app "a", entity "e" and item "p" give
        // "cacheCheckPermissionWithOutOrg_10_a_e_p"; no org or dimension goes into the key.
        String key = String.join("_", keyarr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4CommRoleFunPermService(), key);
        if (cacheValue != null) {
            return Integer.parseInt(cacheValue);
        }
        int hasPermission = checkPermissionWithOutOrg(userId, appId, entityNum, permItemId);
        CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), key, hasPermission + "");
        // 在异步线程设定缓存的过期时间。
        resetCacheExpWithOutOrg(key, hasPermission + "", userId, entityNum);
        return hasPermission;
    }

    /**
     * Passes empty dimension type and id lists and no org view or includeSub; a null map or an
     * empty roleIdSet gives 0.
     */
    private static int checkPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        // 缓存未命中时查询是否有权限。
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);
        commParam.put("dimTypeList", new ArrayList<>(1));
        commParam.put("dimIdList", new ArrayList<>(1));
        commParam.put("appId", appId);
        commParam.put("entityNum", entityNum);
        commParam.put("permItemId", permItemId);

        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRolePermDetail", "1");
        commParam.put("selectTPermRole", "1");

        Map<String, Object> commMap = PermRoleHelper.getCommRoleInfoMap(commParam);

        if (CollectionUtils.isEmpty(commMap)) {
            return 0;
        }
        // Read here as Set<Long> but as Set<String> in the other checks; only its emptiness
        // decides the result.
        Set<Long> roleIdSet = (Set<Long>) commMap.get("roleIdSet");
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return 0;
        }
        return 1;
    }

    private static void resetCacheExpWithOutOrg(String cacheKey, String cacheValue, long userId, String entityNum) {

        ThreadPools.executeOnceIncludeRequestContext("CommRolePermissionService_cacheCheckPermissionWithOutOrg", () -> {

            // Nulls for dimension type, ids and includeSub ask UserHelper for the user's earliest
            // role start and end times with no dimension given; the earlier of the two sets the
            // lifetime.
            Date minStartDate = UserHelper.getCommRoleMinStartTimeByUserId(userId,
                null, null, null);
            Date minEndDate = UserHelper.getCommRoleMinEndTimeByUserId(userId,
                null, null, null);


            List<Date> dateList = Arrays.asList(minStartDate, minEndDate);

            Optional<Date> minDate = dateList.stream().filter(x -> x != null).min((o1, o2) -> o1.compareTo(o2));

            minDate.ifPresent(d -> {
                // 已知的最小时间，最小开始时间或最小过期时间。
                Long expLongTime = d.getTime() - Instant.now().toEpochMilli();
                expLongTime = expLongTime / 1000;
                Integer expInt = expLongTime.intValue();
                // 已知的最小时间小于或者等于<=0,注意的是，这里如果没有设置，null 或者null 比较，肯定是大于了，所以采用过滤
                if (expInt <= 0) {
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, 1);
                } else if (expInt > 0 && expInt < CacheMrg.getExpireTime()) {
                    // 已知的最小时间 大于0 ，并且小于默认的过期时间
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, expInt);
                }
            });


        });
    }


    /******************************************侧边不带分录的功能权限梳理*******************************************/
    /******
     * 缓存key:userid,dimid,dimType,appid,entitynum,permitemid
     */
    public static int cacheCheckPermissionWithDim(long userId, long dimId, String dimType, String appId, String entityNum,
        String permItemId) {
        // 获取是否有权限，缓存读取
        String[] keyArr = new String[] {"cacheCheckPermissionWithDim", userId + "", dimId + "", dimType, appId, entityNum, permItemId};
        // Example: user 10, dimension 7 of type "t", app "a", entity "e" and item "p" give
        // "cacheCheckPermissionWithDim_10_7_t_a_e_p".
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4CommRoleFunPermService(), key);
        if (cacheValue != null) {
            return Integer.parseInt(cacheValue);
        }
        int hasPermission = checkPermissionWithDim(userId, dimId, dimType, appId, entityNum, permItemId);
        CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), key, hasPermission + "");
        // 在异步线程设定缓存的过期时间。
        resetCacheExpWithDim(key, hasPermission + "", userId, dimId, dimType);
        return hasPermission;
    }

    /**
     * Checks only the exact dimension id given, with no superior lookup, and returns 1 when any
     * enabled common role grants the item there.
     */
    private static int checkPermissionWithDim(long userId, long dimId, String dimType, String appId, String entityNum,
        String permItemId) {
        // Takes the second element of PermCommonUtil.getSuitableDimType as the type to query. The
        // cache key above still uses the caller's dimType, so two inputs that map to the same type
        // keep separate entries.
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        // 缓存未命中时查询是否有权限。
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);
        commParam.put("dimTypeList", Collections.singletonList(dimType));
        commParam.put("appId", appId);
        commParam.put("entityNum", entityNum);
        commParam.put("permItemId", permItemId);
        commParam.put("dimIdList", Collections.singletonList(dimId));

        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRolePermDetail", "1");
        commParam.put("selectTPermRole", "1");

        Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);

        if (!(CollectionUtils.isEmpty(curOrgDimCommMap))) {
            Set<String> roleIdSet = (Set<String>) curOrgDimCommMap.get("roleIdSet");
            if (!(CollectionUtils.isEmpty(roleIdSet))) {
                // 存在roleid，则有权限。
                return 1;
            }
        }
        return 0;
    }

    private static void resetCacheExpWithDim(String cacheKey, String cacheValue, long userId, long dimId,
        String dimType) {
        // Normalized the same way as in the check, outside the lambda, so the task captures an
        // effectively final value that is bound to FDIMTYPE.
        String realDimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        ThreadPools.executeOnceIncludeRequestContext("CommRolePermissionService_cacheCheckPermissionWithDim", () -> {

            // Finds the earliest start time still in the future among the user's enabled role
            // assignments, with dimId matched against FORGID and the normalized type against
            // FDIMTYPE.
            String sql =
                "SELECT MIN(UR.FSTARTTIME) MIN_STARTTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID "
                    + "WHERE UR.FUSERID=? AND UR.FORGID= ? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' AND  NOW() < UR.FSTARTTIME";
            Object[] params = new Object[] {userId, dimId, realDimType};

            Date minStartDate = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minStartTime = null;
                    // MIN without GROUP BY returns exactly one row, whose value is null when
                    // nothing matches, so the loop keeps that single value.
                    while (rs.next()) {
                        minStartTime = rs.getDate("MIN_STARTTIME");
                    }
                    return minStartTime;
                }
            });

            // Uses the same filter to find the earliest future end time; the params array is
            // reused because both queries bind user, dimension id and type in that order.
            String minEndTimeSql =
                "SELECT MIN(UR.FENDTIME) MIN_ENDTIME FROM T_PERM_ROLE R INNER JOIN T_PERM_USERROLE UR ON R.FID=UR.FROLEID "
                    + "WHERE UR.FUSERID=? AND UR.FORGID= ? AND UR.FDIMTYPE = ? AND R.FENABLE = '1' AND  NOW() < UR.FENDTIME";

            // Reuses the same handler pattern: the one aggregate row yields a date or null.
            Date minEndDate = DB.query(DBRoute.permission, minEndTimeSql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minEndDate = null;
                    while (rs.next()) {
                        minEndDate = rs.getDate("MIN_ENDTIME");
                    }
                    return minEndDate;
                }
            });

            // Only these two dates decide the lifetime here; unlike the org variant, there is no
            // superior lookup.
            List<Date> dateList = Arrays.asList(minStartDate, minEndDate);

            Optional<Date> minDate = dateList.stream().filter(x -> x != null).min((o1, o2) -> o1.compareTo(o2));

            minDate.ifPresent(d -> {
                // 已知的最小时间，最小开始时间或最小过期时间。
                Long expLongTime = d.getTime() - Instant.now().toEpochMilli();
                expLongTime = expLongTime / 1000;
                Integer expInt = expLongTime.intValue();
                // 已知的最小时间小于或者等于<=0,注意的是，这里如果没有设置，null 或者null 比较，肯定是大于了，所以采用过滤
                if (expInt <= 0) {
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, 1);
                } else if (expInt > 0 && expInt < CacheMrg.getExpireTime()) {
                    // 已知的最小时间 大于0 ，并且小于默认的过期时间
                    CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), cacheKey, cacheValue, expInt);
                }
            });

        });
    }


    /******************************************获取有菜单身份标记的权限*******************************************/
    /**
     * 返回用户通用角色有权限的菜单id集合。
     * menuAppEntityPermList 每项为 {菜单id, 应用, 实体, 权限项}
     */
    public static Set<String> hasPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
        // Null or empty input, or a user with no common roles, returns an empty mutable set
        // without querying the database.
        if (menuAppEntityPermList == null || menuAppEntityPermList.isEmpty()) {
            return new HashSet<>(16);
        }

        // 第一步读取角色的roleid;
        Set<String> comRoleIdSet = UserHelper.getJustCommRoleIdSetByUserId(userId);
        if (comRoleIdSet == null || comRoleIdSet.isEmpty()) {
            return new HashSet<>(1);
        }
        // 进行sql 拼接转换
        StringBuilder comRoleStr = new StringBuilder("(");
        List<Object> roleParams = new ArrayList<>(comRoleIdSet.size());
        for (String comRoleId : comRoleIdSet) {
            comRoleStr.append("?,");
            roleParams.add(comRoleId);
        }
        // Removes the trailing comma; the role set is non-empty at this point, so three role ids
        // give "(?,?,?)" with one bound parameter per id.
        comRoleStr.deleteCharAt(comRoleStr.length() - 1).append(')');
        // 查询角色应用实体功能数据
        StringBuilder sqlSB = new StringBuilder()
            .append("select CONCAT(CONCAT(fbizappid,fentitytypeid),fpermitemid) as result")
            .append(" from t_perm_rolepermdetial ")
            .append(" where froleid in ")
            .append(comRoleStr);

        // The database joins app, entity and item with no separator, e.g. "a", "b" and "c" become
        // "abc", which is the same form the contains check builds below.
        Set<String> appEntityPermSet = DB.query(DBRoute.permission, sqlSB.toString(), roleParams.toArray(), new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> appEntityPermSet = new HashSet<>(8);
                while (rs.next()) {
                    String result = rs.getString("result");
                    appEntityPermSet.add(result);
                }
                return appEntityPermSet;
            }
        });
        Set<String> menuIdSet = new HashSet<>();
        if (!appEntityPermSet.isEmpty()) {
            // 有可能有些菜单没有此appEntityPermSet
            for (Object[] objects : menuAppEntityPermList) {
                // Each column goes through String.valueOf, so a null element becomes the text
                // "null" and can only match a row with that literal text.
                String app = String.valueOf(objects[1]);
                String entity = String.valueOf(objects[2]);
                String permItem = String.valueOf(objects[3]);
                // 只要appEntityPermSet 有标识 表示有菜单
                if (appEntityPermSet.contains(app + entity + permItem)) {
                    menuIdSet.add(String.valueOf(objects[0]));
                }
            }
        }
        return menuIdSet;
    }

    /**
     * 功能服务-获取通用角色下所有功能权限
     * 返回样式：CONCAT(CONCAT(fbizappid,fentitytypeid),fpermitemid)
     */
    public static Set<String> getUserAppEntPermItemStrSet(Long userId) {
        // A null or zero user id returns the shared immutable Collections.EMPTY_SET, while a user
        // without common roles gets a new HashSet, so only the second result accepts additions.
        if (null == userId || 0 == userId) {
            return Collections.EMPTY_SET;
        }
        // 第一步读取角色的roleid;
        Set<String> comRoleIdSet = UserHelper.getJustCommRoleIdSetByUserId(userId);
        if (comRoleIdSet == null || comRoleIdSet.isEmpty()) {
            return new HashSet<>(1);
        }
        // 进行sql 拼接转换
        StringBuilder comRoleStr = new StringBuilder("(");
        List<Object> roleParams = new ArrayList<>(comRoleIdSet.size());
        for (String comRoleId : comRoleIdSet) {
            comRoleStr.append("?,");
            roleParams.add(comRoleId);
        }
        comRoleStr.deleteCharAt(comRoleStr.length() - 1).append(')');
        // 查询角色应用实体功能数据
        StringBuilder sqlSB = new StringBuilder()
                .append("select CONCAT(CONCAT(fbizappid,fentitytypeid),fpermitemid) as result")
                .append(" from t_perm_rolepermdetial ")
                .append(" where froleid in ")
                .append(comRoleStr);

        // Each row adds one concatenated app, entity and item string; the same triple granted by
        // several roles collapses to one set element.
        return DB.query(DBRoute.permission, sqlSB.toString(), roleParams.toArray(), new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> appEntityPermSet = new HashSet<>(8);
                while (rs.next()) {
                    String result = rs.getString("result");
                    appEntityPermSet.add(result);
                }
                return appEntityPermSet;
            }
        });
    }

    // 通过用户获取通用角色roleIdset。
    @Deprecated
    private static Set<String> getCommonRoleIDsByUserId(Long userId) {
        return UserHelper.getJustCommRoleIdSetByUserId(userId);
    }

    /**
     * 读取有权限的维度对象，缓存中以 "id_值" 字符串列表的序列化形式保存。
     */
    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId, String entityNum, String permItemId) {
        // On a hit, each cached "id_value" string is split at its underscores, with part 0 parsed
        // as the Long key and part 1 as the value; e.g. ["100_A"] becomes {100=A}.
        Map<Long, String> commonRoleHasPermOrgs = new HashMap<>(16);
        List<String> orgInfos = new ArrayList<>(10);
        String[] keyArr = new String[] {"cacheGetHasPermDimObj", userId + "", dimType, appId, entityNum, permItemId};
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4CommRoleFunPermService(), key);
        if (cacheValue != null) {
            // 反序列化
            orgInfos = SerializationUtils.fromJsonString(cacheValue, List.class);
            if (orgInfos != null) {
                for (String orgInfo : orgInfos) {
                    String[] arr = orgInfo.split("_");
                    commonRoleHasPermOrgs.put(Long.valueOf(arr[0]), arr[1]);
                }
            }
            return commonRoleHasPermOrgs;
        }

        // Unlike the checks above, this query uses a set of dimension types, the
        // enableValidateTime setting and needQueryRpd, and it passes the dimension type as given.
        Map<String, Object> commParam = new HashMap<>(2);
        commParam.put("userId", userId);
        commParam.put("dimTypeSet", Sets.newHashSet(dimType));
        commParam.put("appId", appId);
        commParam.put("entityNum", entityNum);
        commParam.put("permItemId", permItemId);
        commParam.put("enable", "1");
        commParam.put("enableValidateTime", PermCommonUtil.isEnableValidateTime());
        commParam.put("needQueryRpd", true);
        commonRoleHasPermOrgs = PermRoleHelper.getGetHasPermDimObj(commParam);

        // Null or empty results are returned without caching, so such a user is queried again on
        // every call.
        if (null == commonRoleHasPermOrgs || commonRoleHasPermOrgs.isEmpty()) {
            return commonRoleHasPermOrgs;
        }
        // 序列化获取的orgInfos;
        for (Map.Entry<Long, String> entry : commonRoleHasPermOrgs.entrySet()) {
            // Flattens each entry to key_value, e.g. 100 and "A" become "100_A", the same form
            // split apart on a hit.
            orgInfos.add(entry.getKey() + "_" + entry.getValue());
        }
        String hasPermission = SerializationUtils.toJsonString(orgInfos);
        CacheMrg.putCache(CacheMrg.getType4CommRoleFunPermService(), key, hasPermission);

        // 在异步线程设定缓存的过期时间。
        resetCacheExpWithOutOrg(key, hasPermission, userId, entityNum);

        return commonRoleHasPermOrgs;
    }

}
