/*
 * Decides whether a user's business roles grant or deny one function permission item (an app ID,
 * entity number and permission item ID), either regardless of organization, on one organization
 * within an org view (including superior organizations whose assignment covers sub-organizations),
 * or on one object of another dimension type. It also lists the organizations or dimension objects
 * and the menus that those grants or denials reach. The user's business roles come from
 * getUserBizRoleIDs, which merges direct assignments with user-group assignments and caches the
 * set. The roles tied to an item come either from direct business-role grants or from common roles
 * linked to business roles. Lookups run as futures on the shared pool, each carrying the caller's
 * RequestContext. The cache* entry points store their answer as a string keyed by the method name
 * and arguments joined with "_", then call resetCacheExp so the entry expires at the user's next
 * assignment start or end time.
 */
package kd.bos.permission.cache;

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
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 *
 * 业务角色权限服务。
 *
 */
public class BizRoleFunPermService {

    /**
     * Shared logger. The grant checks log an exception and fall back to 0 or an empty result,
     * while the deny checks checkDisPermWithOrg, checkDisPermWithOutOrg and checkDisPermWithDim
     * log it and rethrow it wrapped in a RuntimeException.
     */
    private static Log log = LogFactory.getLog(BizRoleFunPermService.class);

    /**
     * Fixed pool of four threads shared by every asynchronous lookup in this class. Each submit
     * passes a RequestContext, so the DB.query inside a task runs with the context the caller had
     * when it submitted the task.
     */
    public static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_BizRoleFunPermService", 4);

    /**
     * 获取用户的业务角色 ID（包含用户组关联的业务角色），结果会被缓存
     *
     * 开启有效期校验时，只取在分配有效期内的业务角色
     */
    public static Set<Long> getUserBizRoleIDs(Long userId) {
        // Initial capacity 8. When the cache holds a value that parses to an empty or null set,
        // this empty set is returned without querying, so an empty answer is also served from the
        // cache.
        Set<Long> resultSet = new HashSet<>(8);

        // 若从缓存中得到数据，则直接返回
        String cacheType = CacheMrg.getType4UserOwnBusiRoleIds();
        // The cache entry is keyed by the user ID as text within the user-own-business-role cache
        // type. A null userId becomes the key "null".
        String cacheKey = String.valueOf(userId);
        String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
        if (StringUtils.isNotEmpty(cachedStr)) {
            // The set is cached as strings, not numbers, so each element is parsed back to Long
            // here. An element that is not numeric would throw NumberFormatException out of this
            // method.
            Set<String> bizRoleIdStrSet = SerializationUtils.fromJsonString(cachedStr, Set.class);
            if (null != bizRoleIdStrSet && !bizRoleIdStrSet.isEmpty()) {
                resultSet = bizRoleIdStrSet.stream().map(x -> Long.parseLong(x)).collect(Collectors.toSet());
            }

            return resultSet;
        }

        // Only enabled business roles (fenable = '1') that are directly assigned to the user are
        // read here. DISTINCT plus the HashSet keep each ID once even when the user has several
        // assignment rows for the same role.
        String sqlString = "select distinct pb.fid bizroleid from t_perm_bizrole pb "
                + "inner join t_perm_userbizrole pub on pb.fid=pub.fbizroleid where pb.fenable = '1' and pub.fuserid=? ";

        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // With validity checking on, an assignment counts in four cases: both bounds are set and
        // now lies between them; both are null; only the start is set and now is on or after it;
        // or only the end is set and now is on or before it. For example, a start of last month
        // and no end counts from then on indefinitely.
        if (enableValidateTime) {
            sqlString += " and ( now() between pub.fstarttime and pub.fendtime or (pub.fstarttime is null and pub.fendtime is null) "
                    + "or ( now() >= pub.fstarttime and pub.fendtime is null) or (pub.fstarttime is null and now() <=  pub.fendtime ))";
        }

        Object[] params = { userId };
        // Collects the bizroleid column into a set. An empty result gives an empty set, not null.
        Set<Long> bizRoleIDSet = DB.query(DBRoute.permission, sqlString, params, rs -> {
            Set<Long> innerSet = new HashSet<>(8);

            while (rs.next()) {
                Long bizRoleId = rs.getLong("bizroleid");
                innerSet.add(bizRoleId);
            }

            return innerSet;
        });

        // Merges the direct assignments into the result. Roles added next from user groups pass
        // through neither the enabled filter nor the validity filter above.
        resultSet.addAll(bizRoleIDSet);

        // 补充用户组的业务角色信息
        resultSet.addAll(getUserUsrGrpBizRoleIDs(userId));

        // 为加速计算，将计算结果缓存起来
        CacheMrg.putCache(cacheType, cacheKey, SerializationUtils
                .toJsonString(resultSet.stream().map(String::valueOf).collect(Collectors.toSet())));

        return resultSet;
    }

    /**
     * 获取分配了权限项的业务角色 ID 列表
     */
    private static Future<Set<Long>> getPermBizRoleIDs(final String appId, final String entityNum,
            final String permItemId, RequestContext requextContext) {
        // 获取分配了功能权限项的业务角色列表
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                // Matches every business role granted this exact app, entity and item, with no
                // organization or enabled condition. Because the callers intersect this with the
                // user's set, which holds only enabled roles from direct assignment, disabled
                // direct assignments drop out there.
                String sql = "select distinct pbp.fid bizroleid from t_perm_bizroleperm pbp "
                        + " where pbp.fbizappid= ? and pbp.fentitytypeid= ? and pbp.fpermitemid=?";

                Object[] params = { appId, entityNum, permItemId };
                return DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("bizroleid");
                            bizRoleIds.add(bizRoleId);
                        }

                        return bizRoleIds;
                    }
                });
            }
        };

        // Returns without waiting. The caller calls get() later, so this query overlaps with the
        // other lookups it has started.
        return pool.submit(bizRoleIDsCallable, requextContext);
    }

    /**
     * 获取在指定组织（按组织视图）上分配了权限项的业务角色 ID 列表
     */
    private static Future<Set<Long>> getPermBizRoleIDsWithOrg(final Long orgId, final String orgView, final String appId,
            final String entityNum, final String permItemId, RequestContext requextContext) {
        // 获取分配了功能权限项的业务角色列表
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {

                // getSuitableViewId returns an array whose second element is parsed as the view
                // ID. If that text is not a number, Long.valueOf throws inside the task, and the
                // caller sees it as an exception from get().
                String[] suitableViewId = OrgHelper.getSuitableViewId(orgView);

                StringBuilder sql = new StringBuilder();
                // The join to T_ORG_STRUCTURE keeps a grant only when the organization appears in
                // the chosen view. Only rows of dimension 'bos_org' assigned on exactly this
                // organization match; sub-organization coverage is handled by
                // getPermBizRoleIDsWithSupOrg.
                sql.append(" SELECT DISTINCT PBP.FID BIZROLEID FROM T_PERM_BIZROLEPERM PBP INNER JOIN T_PERM_BIZROLEORG PBO ON PBP.FID=PBO.FID ")
                        .append(" INNER JOIN T_ORG_STRUCTURE OS ON OS.FORGID = PBO.FORGID ")
                        .append(" WHERE PBP.FBIZAPPID= ? AND PBP.FENTITYTYPEID= ? AND PBP.FPERMITEMID=? AND PBO.FORGID=? and PBO.FDIMTYPE='bos_org' AND OS.FVIEWID = ? ");

                // Parameter order follows the placeholders: app, entity, item, organization, then
                // the numeric view ID.
                Object[] params = { appId, entityNum, permItemId, orgId, Long.valueOf(suitableViewId[1]) };
                return DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }

                        return bizRoleIds;
                    }
                });
            }
        };

        return pool.submit(bizRoleIDsCallable, requextContext);
    }

    /**
     * 在上级组织（包含下级）上分配了权限项的业务角色 ID 列表
     */
    private static Future<Set<Long>> getPermBizRoleIDsWithSupOrg(final List<Long> supOrgIds, final String appId,
            final String entityNum, final String permItemId, RequestContext requextContext) {
        // 获取分配了功能权限项的业务角色列表
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                // A null or empty superior list returns an empty set without touching the
                // database, which also keeps the query from ending in an empty IN list.
                if (supOrgIds == null || supOrgIds.isEmpty()) {
                    return new HashSet<>(16);
                }

                StringBuilder sqlSB = new StringBuilder(
                        "SELECT DISTINCT PBP.FID BIZROLEID FROM T_PERM_BIZROLEPERM PBP INNER JOIN T_PERM_BIZROLEORG PBO ON PBP.FID=PBO.FID");
                // Only assignments flagged FISINCLUDESUBORG = '1' count here. A grant on a
                // superior organization reaches the target organization only when that assignment
                // covers sub-organizations.
                sqlSB.append(
                        " WHERE PBP.FBIZAPPID= ? AND PBP.FENTITYTYPEID= ? AND PBP.FPERMITEMID=? AND PBO.FISINCLUDESUBORG='1' and PBO.FDIMTYPE='bos_org' AND  PBO.FORGID IN (");
                // Builds a quoted list and then drops the trailing comma. For example, superiors
                // [100, 200] become IN ('100','200').
                for (int i = 0; i < supOrgIds.size(); i++) {
                    sqlSB.append('\'').append(supOrgIds.get(i)).append("',");
                }
                sqlSB.deleteCharAt(sqlSB.length() - 1);
                sqlSB.append(')');

                Object[] params = { appId, entityNum, permItemId };
                return DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }

                        return bizRoleIds;
                    }
                });
            }
        };

        return pool.submit(bizRoleIDsCallable, requextContext);
    }

    /**
     * 获取权限项分配的角色列表
     */
    private static Future<Set<String>> getCommRoleIDs(final String appId, final String entityNum,
            final String permItemId, RequestContext requextContext) {
        Callable<Set<String>> roleIDsCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                // Reads the common roles whose permission details include this item. A role listed
                // several times is kept once, both by DISTINCT and by the set.
                String sql = "select distinct rpd.froleid from t_perm_rolepermdetial rpd "
                        + " where rpd.fbizappid= ? and rpd.fentitytypeid= ? and rpd.fpermitemid=?";

                Object[] params = { appId, entityNum, permItemId };
                Set<String> commRoleIDs = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        Set<String> roleIds = new HashSet<>(16);
                        while (rs.next()) {
                            String roleId = rs.getString("froleid");
                            roleIds.add(roleId);
                        }

                        return roleIds;
                    }
                });

                // Returning early here avoids a second query, which would otherwise be built with
                // an empty IN list.
                if (commRoleIDs.isEmpty()) {
                    return commRoleIDs;
                }

                // Copies the set into a list so the loop below can address elements by index.
                List<String> commRoleList = new ArrayList<>(commRoleIDs.size());
                commRoleList.addAll(commRoleIDs);

                // 取启用的公共角色
                StringBuilder roleEnableSB = new StringBuilder("SELECT FID FROM T_PERM_ROLE");
                roleEnableSB.append(" WHERE FID IN (");
                for (int i = 0; i < commRoleList.size(); i++) {
                    roleEnableSB.append('\'').append(commRoleList.get(i)).append("',");
                }
                roleEnableSB.deleteCharAt(roleEnableSB.length() - 1);
                roleEnableSB.append(" ) AND FENABLE='1'");

                // This query inlines every value, so it is run without a parameter array.
                return DB.query(DBRoute.permission, roleEnableSB.toString(), new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        Set<String> enableRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            String roleId = rs.getString("FID");
                            enableRoleIds.add(roleId);
                        }

                        return enableRoleIds;
                    }
                });


            }
        };

        return pool.submit(roleIDsCallable, requextContext);
    }

    /**
     * 根据指定的组织 ID 获取相关联的业务角色 ID 列表
     */
    private static Future<Set<Long>> getOrgBizRoleIDs(final Long orgId, final String orgView,
            List<String> commRoleIdList, RequestContext requextContext) {
        // 根据公共角色获取 业务角色列表
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                // A null organization or an empty common-role list gives an empty set without a
                // query.
                if (orgId == null || commRoleIdList == null || commRoleIdList.isEmpty()) {
                    return new HashSet<>(16);
                }

                String[] suitableViewId = OrgHelper.getSuitableViewId(orgView);

                // Finds business roles that are linked to one of the given common roles and are
                // assigned on exactly this organization within the view. The organization ID and
                // view ID are appended as numbers; the role IDs are appended as quoted strings.
                StringBuilder sqlSB = new StringBuilder(
                        "SELECT DISTINCT PBO.FID BIZROLEID FROM T_PERM_BIZROLEORG PBO INNER JOIN T_PERM_BIZROLECOMROLE PBC ON PBO.FID=PBC.FID");
                sqlSB.append(" INNER JOIN T_ORG_STRUCTURE OS ON OS.FORGID = PBO.FORGID");
                sqlSB.append(" WHERE PBO.FORGID=").append(orgId);
                sqlSB.append(" and PBO.FDIMTYPE='bos_org' ");
                sqlSB.append(" AND OS.FVIEWID = ").append(Long.valueOf(suitableViewId[1]));
                sqlSB.append(" AND PBC.FROLEID IN (");
                for (int i = 0; i < commRoleIdList.size(); i++) {
                    sqlSB.append('\'').append(commRoleIdList.get(i)).append("',");
                }
                sqlSB.deleteCharAt(sqlSB.length() - 1);
                sqlSB.append(" )");

                return DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }

                        return bizRoleIds;
                    }
                });
            }
        };

        return pool.submit(bizRoleIDsCallable, requextContext);
    }

    /**
     *
     * 该方法使用默认组织视图，结果可能不准，请使用带组织视图参数的 cacheCheckPermissionWithOrg
     */
    @Deprecated
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String appId, String entityNum,
            String permItemId) {
        // Logged at info level on every call, including calls that the delegated method then
        // answers from the cache.
        log.info(
                "[BizRoleFunPermService][cacheCheckPermissionWithOrg][Deprecated]调用该废弃方法可能会获得错误验权结果");

        // Delegates with the org view fixed to "15", so its cache key is the same as a direct call
        // that passes "15".
        return cacheCheckPermissionWithOrg(userId, orgId, "15", appId, entityNum, permItemId);
    }

    /**
     * 根据组织权限来检查用户的具体权限项，结果会被缓存
     */
    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgView, String appId,
            String entityNum, String permItemId) {
        // For example, user 1, org 2, view "15", app "a", entity "e" and item "p" give the key
        // "cacheCheckPermissionWithOrg_1_2_15_a_e_p".
        String[] keyArr = { "cacheCheckPermissionWithOrg", userId + "", orgId + "", orgView, appId, entityNum,
                permItemId };
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(), key);
        // Any cached string, including "0", ends the call, so negative answers are reused as well.
        // The cached text must parse as an int.
        if (cacheValue != null) {
            return Integer.parseInt(cacheValue);
        }

        // A failed check also comes back as 0 and is cached like a genuine denial.
        int hasPermission = checkPermissionWithOrg(userId, orgId, orgView, appId, entityNum, permItemId);
        // Stored first with the cache's default lifetime. resetCacheExp is called after this put
        // so that a shorter lifetime it sets on the same key replaces the entry, rather than being
        // replaced by it.
        CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(), key, hasPermission + "");

        resetCacheExp(key, hasPermission + "", userId);

        return hasPermission;
    }


    /**
     * 根据组织权限来检查用户的具体权限项
     *
     * @param orgView 组织视图，不可下钻
     */
    private static int checkPermissionWithOrg(long userId, long orgId, String orgView, String appId, String entityNum,
                                              String permItemId) {
        // 获取用户的业务角色列表
        Callable<Set<Long>> userBizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                // Runs getUserBizRoleIDs on the pool, so the user's roles load while the
                // permission queries also run.
                return getUserBizRoleIDs(userId);
            }
        };

        // Starts four lookups before waiting on any of them: the user's roles, grants on this
        // organization, the item's common roles, and grants on superior organizations.
        // getAllSuperiorOrgs runs on the calling thread between these submits.
        Future<Set<Long>> userBizRoleIDsFuture = pool.submit(userBizRoleIDsCallable, RequestContext.get());
        // 直接赋给了权限项的业务角色列表
        Future<Set<Long>> permBizRoleIdFuture = getPermBizRoleIDsWithOrg(orgId, orgView, appId, entityNum, permItemId,
                RequestContext.get());
        // 权限项所属于的公共角色列表
        Future<Set<String>> permRoleIdsFuture = getCommRoleIDs(appId, entityNum, permItemId, RequestContext.get());
        // 获取组织在该组织视图下的所有上级组织 ID 列表
        List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView, orgId);
        Future<Set<Long>> supPermBizRoleIdFuture = getPermBizRoleIDsWithSupOrg(superOrgIds, appId, entityNum,
                permItemId, RequestContext.get());

        try {
            // A user with no business roles gets 0 right away. The futures already started are not
            // cancelled.
            Set<Long> userBizRoleIDSet = userBizRoleIDsFuture.get();
            if (userBizRoleIDSet.isEmpty()) {
                return 0;
            }

            // 检查直接赋权及上级组织赋权的业务角色
            Set<Long> permBizRoleIDSet = permBizRoleIdFuture.get();
            // The checks run from the narrowest to the broadest: a grant on the organization
            // itself, then a grant on a superior covering sub-organizations, then the common-role
            // paths. The first overlap with the user's roles returns 1.
            if (!permBizRoleIDSet.isEmpty() && permBizRoleIDSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))) {
                return 1;
            }

            Set<Long> supPermBizRoleIDSet = supPermBizRoleIdFuture.get();
            if (!supPermBizRoleIDSet.isEmpty()
                    && supPermBizRoleIDSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))) {
                return 1;
            }

            // 获取权限项对应的角色中按组织分配的业务角色
            Set<String> permRoleIdSet = permRoleIdsFuture.get();
            // Without enabled common roles for the item, there is no further path that could grant
            // it, so the answer is 0.
            if (permRoleIdSet.isEmpty()) {
                return 0;
            }

            List<String> commRoleIdList = new ArrayList<>(permRoleIdSet.size());
            commRoleIdList.addAll(permRoleIdSet);
            // Submitted now so that the same-organization common-role lookup overlaps with the
            // superior-organization query below, which runs on this thread.
            Future<Set<Long>> orgPermBizRoleIdFuture = getOrgBizRoleIDs(orgId, orgView, commRoleIdList, RequestContext.get());

            // 上级组织（包含下级）通过公共角色赋权的业务角色
            if (superOrgIds != null && !superOrgIds.isEmpty()) {
                // Matches business roles assigned with sub-organization coverage on any superior
                // organization and linked to any of the item's common roles. Only organization IDs
                // are compared here, so the view enters only through which superiors
                // getAllSuperiorOrgs returned.
                StringBuilder sqlSB = new StringBuilder(
                        "SELECT DISTINCT PBO.FID BIZROLEID FROM T_PERM_BIZROLEORG PBO INNER JOIN T_PERM_BIZROLECOMROLE PBC ON PBO.FID=PBC.FID");
                sqlSB.append(
                        " WHERE PBO.FISINCLUDESUBORG='1' and PBO.FDIMTYPE='bos_org' AND  PBO.FORGID IN (");
                // Two quoted IN lists are built the same way, each trimmed of its trailing comma.
                // For example, superiors [7] and roles [r1, r2] give IN ('7') and IN ('r1','r2').
                for (int i = 0; i < superOrgIds.size(); i++) {
                    sqlSB.append('\'').append(superOrgIds.get(i)).append("',");
                }
                sqlSB.deleteCharAt(sqlSB.length() - 1);
                sqlSB.append(" )");
                sqlSB.append(" AND  PBC.FROLEID IN (");
                for (int i = 0; i < commRoleIdList.size(); i++) {
                    sqlSB.append('\'').append(commRoleIdList.get(i)).append("',");
                }
                sqlSB.deleteCharAt(sqlSB.length() - 1);
                sqlSB.append(" )");

                Set<Long> supPermBizRoleIdSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }

                        return bizRoleIds;
                    }
                });

                if (!supPermBizRoleIdSet.isEmpty() && supPermBizRoleIdSet.stream().anyMatch(userBizRoleIDSet::contains)) {
                    return 1;
                }
            }

            // This is the last path checked: business roles linked to the item's common roles and
            // assigned on exactly this organization in the view.
            Set<Long> orgPermBizRoleIdSet = orgPermBizRoleIdFuture.get();
            if (!orgPermBizRoleIdSet.isEmpty() && orgPermBizRoleIdSet.stream().anyMatch(userBizRoleIDSet::contains)) {
                return 1;
            }

            return 0;
        } catch (Exception e) {
            // Any failure, whether a query error, an interrupted wait or an exception from a task,
            // is logged, and the method falls through to 0.
            log.error(e);
        }

        return 0;
    }

    /**
     *
     * 重置缓存失效时间：取用户业务角色分配中最近一个尚未到达的开始或结束时间，
     * 使缓存在该时间点失效；若该时间已过，则缓存1秒后失效。
     */
    private static void resetCacheExp(String cacheKey, String cacheValue, long userId) {
        // The work is handed to ThreadPools.executeOnceIncludeRequestContext under a fixed task
        // name. The lambda works out when the user's role assignments next change and sets the
        // cache entry to live only until then.
        ThreadPools.executeOnceIncludeRequestContext("BizRoleFunPermService_resetCacheExp", () -> {
            // Earliest start time still in the future among the user's direct assignments.
            // Group-derived roles and whether the role is enabled are not considered here.
            String sql = "SELECT MIN(PUB.FSTARTTIME) MIN_STARTTIME FROM T_PERM_USERBIZROLE PUB WHERE PUB.FUSERID=? AND NOW() < PUB.FSTARTTIME";
            Object[] params = { userId };
            Date minStartDate = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minStartTime = null;
                    // MIN over the matching rows yields one row, which holds null when no start
                    // time is in the future, so the result is null in that case.
                    while (rs.next()) {
                        minStartTime = rs.getDate("MIN_STARTTIME");
                    }

                    return minStartTime;
                }
            });

            // Earliest end time still in the future, read with the same user parameter as the
            // start time.
            String minEndTimeSql = "SELECT MIN(PUB.FENDTIME) MIN_ENDTIME FROM T_PERM_USERBIZROLE PUB WHERE PUB.FUSERID=? AND NOW() < PUB.FENDTIME";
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

            // Picks the earlier of the two non-null dates. When both are null, nothing is written,
            // and the entry keeps the lifetime it was given when it was put.
            List<Date> dateList = Arrays.asList(minStartDate, minEndDate);
            Optional<Date> minDate = dateList.stream().filter(x -> x != null)
                    .min((Date o1, Date o2) -> o1.compareTo(o2));
            minDate.ifPresent(d -> {
                // Converts to whole seconds from now, dropping any remainder. For example, a
                // moment 90,500 ms ahead gives 90.
                Long expLongTime = d.getTime() - Instant.now().toEpochMilli();
                expLongTime = expLongTime / 1000;
                Integer expInt = expLongTime.intValue();
                // A moment that has already passed, or one less than a second away (for example
                // 800 ms, which becomes 0), stores the same value with a one-second lifetime.
                if (expInt <= 0) {
                    // 将存活时间设置为1秒，一秒后自动销毁
                    CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(), cacheKey, cacheValue, 1);
                } else if (expInt > 0 && expInt < CacheMrg.getExpireTime()) {
                    CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(), cacheKey, cacheValue,
                            expInt.intValue());
                }
            });
        });
    }

    /**
     * Same cache-then-compute pattern as cacheCheckPermissionWithOrg. The key leaves out any
     * organization, so one answer covers every organization.
     */
    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        // For example, user 1, app "a", entity "e" and item "p" give the key
        // "cacheCheckPermissionWithOutOrg_1_a_e_p".
        String[] keyarr = { "cacheCheckPermissionWithOutOrg", userId + "", appId, entityNum, permItemId };
        String key = String.join("_", keyarr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(), key);
        if (cacheValue != null) {
            return Integer.parseInt(cacheValue);
        }
        int hasPermission = checkPermissionWithOutOrg(userId, appId, entityNum, permItemId);
        CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(), key, hasPermission + "");

        // 考虑是否重设缓存存活时间（与业务角色的有效性有关）
        resetCacheExp(key, hasPermission + "", userId);

        return hasPermission;
    }

    /**
     * 不区分组织检查用户的具体权限项
     */
    private static int checkPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        // 获取分配了该权限项的业务角色列表
        Future<Set<Long>> permBizRoleIdFuture = getPermBizRoleIDs(appId, entityNum, permItemId, RequestContext.get());
        // Both item lookups are queued before the user's roles are read on this thread, so the
        // three run at the same time.
        Future<Set<String>> permRoleIdsFuture = getCommRoleIDs(appId, entityNum, permItemId, RequestContext.get());

        try {
            // Called directly rather than on the pool. On a cache hit it returns at once; on a
            // miss it runs two queries on this thread while the futures proceed.
            Set<Long> userBizRoleIDSet = getUserBizRoleIDs(userId);
            if (userBizRoleIDSet.isEmpty()) {
                return 0;
            }

            // 检查直接赋权的业务角色
            Set<Long> permBizRoleIDSet = permBizRoleIdFuture.get();
            if (!permBizRoleIDSet.isEmpty() && permBizRoleIDSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))) {
                return 1;
            }

            // 获取权限项对应的公共角色所关联的业务角色
            Set<String> permRoleIdSet = permRoleIdsFuture.get();
            if (permRoleIdSet.isEmpty()) {
                return 0;
            }

            List<String> commRoleIdList = new ArrayList<>(permRoleIdSet.size());
            commRoleIdList.addAll(permRoleIdSet);
            // Without an organization condition, any business role linked to one of the item's
            // enabled common roles counts, wherever that role is assigned.
            StringBuilder sqlSB = new StringBuilder(
                    "SELECT DISTINCT PBC.FID BIZROLEID FROM T_PERM_BIZROLECOMROLE PBC WHERE ");
            sqlSB.append(" PBC.FROLEID IN (");
            for (int i = 0; i < commRoleIdList.size(); i++) {
                sqlSB.append('\'').append(commRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");

            Set<Long> comRolePermBizRoleIdSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {
                    Set<Long> bizRoleIds = new HashSet<>(16);
                    while (rs.next()) {
                        Long bizRoleId = rs.getLong("BIZROLEID");
                        bizRoleIds.add(bizRoleId);
                    }

                    return bizRoleIds;
                }
            });

            // Returns 1 when the common-role path gives the user any role in common. A failure
            // anywhere above is logged and ends in 0.
            if (!comRolePermBizRoleIdSet.isEmpty() && comRolePermBizRoleIdSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))) {
                return 1;
            }

            return 0;
        } catch (Exception e) {
            log.error(e);
        }

        return 0;
    }

    /**
     * The dimension variant of the cached check. The key holds the dimension type exactly as
     * passed, before it is normalized.
     */
    public static int cacheCheckPermissionWithDim(long userId, long dimId, String dimType, String appId,
            String entityNum, String permItemId) {
        String[] keyArr = { "cacheCheckPermissionWithDim", userId + "", dimId + "", dimType, appId, entityNum,
                permItemId };
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(), key);
        if (cacheValue != null) {
            return Integer.parseInt(cacheValue);
        }
        int hasPermission = checkPermissionWithDim(userId, dimId, dimType, appId, entityNum, permItemId);
        CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(), key, hasPermission + "");

        // 考虑是否重设缓存存活时间（与业务角色的有效性有关）
        resetCacheExp(key, hasPermission + "", userId);

        return hasPermission;
    }

    private static int checkPermissionWithDim(long userId, long dimId, String dimType, String appId, String entityNum,
            String permItemId) {
        // Normalizes the dimension type to the second element of getSuitableDimType.
        // getPermBizRoleIDsWithDim normalizes again, so the direct-grant lookup passes the value
        // through getSuitableDimType twice.
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        // 获取分配了该权限项的业务角色列表
        Future<Set<Long>> permBizRoleIdFuture = getPermBizRoleIDsWithDim(dimId, dimType, appId, entityNum, permItemId,
                RequestContext.get());
        // 权限项所属于的公共角色列表
        Future<Set<String>> permRoleIdsFuture = getCommRoleIDs(appId, entityNum, permItemId, RequestContext.get());

        try {
            Set<Long> userBizRoleIDSet = getUserBizRoleIDs(userId);
            if (userBizRoleIDSet.isEmpty()) {
                return 0;
            }

            // 检查直接赋权的业务角色
            Set<Long> permBizRoleIDSet = permBizRoleIdFuture.get();
            // Only a grant on exactly this dimension object counts. Unlike the organization
            // variant, no superior objects are looked up.
            if (!permBizRoleIDSet.isEmpty() && permBizRoleIDSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))) {
                return 1;
            }

            // 获取权限项对应的角色中按维度分配的业务角色
            Set<String> permRoleIdSet = permRoleIdsFuture.get();
            if (permRoleIdSet.isEmpty()) {
                return 0;
            }

            List<String> commRoleIdList = new ArrayList<>(permRoleIdSet.size());
            commRoleIdList.addAll(permRoleIdSet);
            StringBuilder sqlSB = new StringBuilder(
                    "SELECT DISTINCT PBO.FID BIZROLEID FROM T_PERM_BIZROLEORG PBO INNER JOIN T_PERM_BIZROLECOMROLE PBC ON PBO.FID=PBC.FID");
            // The dimension ID and type are bound parameters, and the common-role IDs are inlined
            // as quoted strings. For example, roles [r1] give IN ('r1').
            sqlSB.append(" WHERE PBO.FORGID=? AND PBO.FDIMTYPE=? ");
            sqlSB.append(" AND PBC.FROLEID IN (");
            for (int i = 0; i < commRoleIdList.size(); i++) {
                sqlSB.append('\'').append(commRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");

            Set<Long> comrolePermBizRoleIdSet = DB.query(DBRoute.permission, sqlSB.toString(), new Object[] { dimId, dimType },
                    new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {
                    Set<Long> bizRoleIds = new HashSet<>(16);
                    while (rs.next()) {
                        Long bizRoleId = rs.getLong("BIZROLEID");
                        bizRoleIds.add(bizRoleId);
                    }

                    return bizRoleIds;
                }
            });

            // Returns 1 when a business role linked to the item's common roles and assigned on
            // this object is also one of the user's. Failures fall through to 0.
            if (!comrolePermBizRoleIdSet.isEmpty() && comrolePermBizRoleIdSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))) {
                return 1;
            }

            return 0;
        } catch (Exception e) {
            log.error(e);
        }

        return 0;
    }

    /**
     * 根据组织维度 ID 获取相关联的业务角色 ID 列表
     */
    private static Future<Set<Long>> getPermBizRoleIDsWithDim(final long dimId, final String dimType, final String appId,
            final String entityNum, final String permItemId, RequestContext requextContext) {

        // Computed on the calling thread before submitting, so the task captures the normalized
        // type.
        final String realDimType = PermCommonUtil.getSuitableDimType(dimType)[1];

        // 获取分配了功能权限项的业务角色列表
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                String sql = "SELECT DISTINCT PBP.FID BIZROLEID FROM T_PERM_BIZROLEPERM PBP INNER JOIN T_PERM_BIZROLEORG PBO ON PBP.FID=PBO.FID"
                        + " WHERE PBP.FBIZAPPID= ? AND PBP.FENTITYTYPEID= ? AND PBP.FPERMITEMID=? AND PBO.FORGID=? AND PBO.FDIMTYPE = ?";

                Object[] params = { appId, entityNum, permItemId, dimId, realDimType };
                return DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }

                        return bizRoleIds;
                    }
                });
            }
        };

        return pool.submit(bizRoleIDsCallable, requextContext);
    }

    /**
     *
     * 该方法使用默认组织视图，结果可能不准，请使用带组织视图参数的 cacheCheckDisPermWithOrg
     */
    @Deprecated
    public static int cacheCheckDisPermWithOrg(long userId, long orgId, String appId, String entityNum,
            String permItemId) {
        // Same deprecation path as cacheCheckPermissionWithOrg. It logs each call and then
        // delegates with view "15".
        log.info(
                "[BizRoleFunPermService][cacheCheckDisPermWithOrg][Deprecated]调用该废弃方法可能会获得错误验权结果");

        return cacheCheckDisPermWithOrg(userId, orgId, "15", appId, entityNum, permItemId);
    }

    /**
     * 根据组织权限来检查用户的具体拒绝权限项
     */
    public static int cacheCheckDisPermWithOrg(long userId, long orgId, String orgView, String appId, String entityNum,
            String permItemId) {
        // The key prefix differs from the grant check's prefix, so grant and deny answers for the
        // same arguments are cached separately.
        String[] keyArr = { "cacheCheckDisPermWithOrg", userId + "", orgId + "", orgView, appId, entityNum, permItemId };
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(), key);
        if (cacheValue != null) {
            return Integer.parseInt(cacheValue);
        }
        // Despite the variable name, 1 here means the item is denied on this organization.
        int hasPermission = checkDisPermWithOrg(userId, orgId, orgView, appId, entityNum, permItemId);
        CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(), key, hasPermission + "");

        // 看情况重设缓存存活时间
        resetCacheExp(key, hasPermission + "", userId);

        return hasPermission;
    }

    private static int checkDisPermWithOrg(long userId, long orgId, String orgView, String appId, String entityNum,
            String permItemId) {
        // 获取用户的业务角色列表
        Callable<Set<Long>> userBizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                return getUserBizRoleIDs(userId);
            }
        };

        // Starts the user's roles, the denials on this organization and, after getAllSuperiorOrgs
        // returns, the denials on superior organizations.
        Future<Set<Long>> userBizRoleIDsFuture = pool.submit(userBizRoleIDsCallable, RequestContext.get());
        // 直接拒绝了权限项的业务角色列表
        Future<Set<Long>> disPermBizRoleIdFuture = getDisPermBizRoleIDsWithOrg(orgId, orgView, appId, entityNum,
                permItemId, RequestContext.get());

        // 获取组织在该组织视图下的所有上级组织 ID 列表
        List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView, orgId);

        Future<Set<Long>> supdisPermBizRoleIdFuture = getDisPermBizRoleIDsWithSupOrg(superOrgIds, appId, entityNum,
                permItemId, RequestContext.get());

        try {
            Set<Long> userBizRoleIDSet = userBizRoleIDsFuture.get();
            if (userBizRoleIDSet.isEmpty()) {
                return 0;
            }

            // 检查直接赋权及上级组织赋权的业务角色
            Set<Long> dispermBizRoleIDSet = disPermBizRoleIdFuture.get();
            // Denials come only from business-role deny records, so unlike the grant check there
            // is no common-role path. A deny on the organization itself or on a superior covering
            // sub-organizations returns 1.
            if (!dispermBizRoleIDSet.isEmpty()
                    && dispermBizRoleIDSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))) {
                return 1;
            }

            Set<Long> supPermBizRoleIDSet = supdisPermBizRoleIdFuture.get();
            if (!supPermBizRoleIDSet.isEmpty()
                    && supPermBizRoleIDSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))) {
                return 1;
            }

        } catch (Exception e) {
            log.error(e);
            // Unlike the grant checks, a failure is rethrown. cacheCheckDisPermWithOrg then never
            // reaches its put, so nothing is cached for the failed call.
            throw new RuntimeException(e);
        }

        // Reached when the user has roles but none of them is among the deny sets.
        return 0;
    }

    /**
     * 根据指定的组织 ID 获取拒绝了权限项的业务角色 ID 列表
     */
    private static Future<Set<Long>> getDisPermBizRoleIDsWithOrg(final Long orgId, final String orgView,
            final String appId, final String entityNum, final String permItemId, RequestContext requextContext) {
        // 获取拒绝了功能权限项的业务角色列表
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {

                // The view ID is resolved and parsed the same way as in getPermBizRoleIDsWithOrg,
                // with the same effect when the text is not numeric.
                String[] suitableViewId = OrgHelper.getSuitableViewId(orgView);

                StringBuilder sql = new StringBuilder();
                // Mirrors getPermBizRoleIDsWithOrg, but reads deny records from
                // T_PERM_BIZROLEDISPERM: roles denied on exactly this organization within the
                // view, dimension 'bos_org'.
                sql.append(" SELECT DISTINCT PBDP.FID BIZROLEID FROM T_PERM_BIZROLEDISPERM PBDP ")
                        .append(" INNER JOIN T_PERM_BIZROLEORG PBO ON PBDP.FID=PBO.FID ")
                        .append(" INNER JOIN T_ORG_STRUCTURE OS ON OS.FORGID = PBO.FORGID ")
                        .append(" WHERE PBDP.FBIZAPPID= ? AND PBDP.FENTITYTYPEID= ? AND PBDP.FPERMITEMID=? AND PBO.FORGID=? AND PBO.FDIMTYPE='bos_org' AND OS.FVIEWID = ? ");

                Object[] params = { appId, entityNum, permItemId, orgId, Long.valueOf(suitableViewId[1]) };
                return DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }

                        return bizRoleIds;
                    }
                });
            }
        };

        return pool.submit(bizRoleIDsCallable, requextContext);
    }

    private static Future<Set<Long>> getDisPermBizRoleIDsWithSupOrg(final List<Long> supOrgIds, final String appId,
            final String entityNum, final String permItemId, RequestContext requextContext) {
        // 获取在上级组织（包含下级）上拒绝了功能权限项的业务角色列表
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                // An empty or null superior list gives an empty set and skips building an empty IN
                // list.
                if (supOrgIds == null || supOrgIds.isEmpty()) {
                    return new HashSet<>(16);
                }

                StringBuilder sqlSB = new StringBuilder(
                        "SELECT DISTINCT PBDP.FID BIZROLEID FROM T_PERM_BIZROLEDISPERM PBDP INNER JOIN T_PERM_BIZROLEORG PBO ON PBDP.FID=PBO.FID");
                // Only deny assignments with sub-organization coverage on a superior reach the
                // target organization. Superiors [100] give IN ('100').
                sqlSB.append(
                        " WHERE PBDP.FBIZAPPID= ? AND PBDP.FENTITYTYPEID= ? AND PBDP.FPERMITEMID=? AND PBO.FISINCLUDESUBORG='1' and PBO.FDIMTYPE='bos_org' AND  PBO.FORGID IN (");
                for (int i = 0; i < supOrgIds.size(); i++) {
                    sqlSB.append('\'').append(supOrgIds.get(i)).append("',");
                }
                sqlSB.deleteCharAt(sqlSB.length() - 1);
                sqlSB.append(')');

                Object[] params = { appId, entityNum, permItemId };
                return DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }

                        return bizRoleIds;
                    }
                });
            }
        };

        return pool.submit(bizRoleIDsCallable, requextContext);
    }

    /**
     * The deny counterpart of cacheCheckPermissionWithOutOrg. It is cached under its own prefix
     * and given its lifetime the same way.
     */
    public static int cacheCheckDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        String[] keyarr = { "cacheCheckDisPermWithOutOrg", userId + "", appId, entityNum, permItemId };
        String key = String.join("_", keyarr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(), key);
        if (cacheValue != null) {
            return Integer.parseInt(cacheValue);
        }
        int hasPermission = checkDisPermWithOutOrg(userId, appId, entityNum, permItemId);
        CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(), key, hasPermission + "");

        // 看情况重设缓存存活时间
        resetCacheExp(key, hasPermission + "", userId);

        return hasPermission;
    }

    /**
     * 检查用户的具体拒绝权限项
     */
    private static int checkDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        // 获取拒绝了该权限项的业务角色列表
        Future<Set<Long>> disPermBizRoleIdFuture = getDisPermBizRoleIDsWithOutOrg(appId, entityNum, permItemId,
                RequestContext.get());
        try {
            // The user's roles are read on this thread while the deny query runs on the pool.
            Set<Long> userBizRoleIDSet = getUserBizRoleIDs(userId);
            if (userBizRoleIDSet.isEmpty()) {
                return 0;
            }
            // 检查直接赋权的业务角色
            Set<Long> dispermBizRoleIDSet = disPermBizRoleIdFuture.get();
            // The test is inverted compared with the grant checks: 0 when there are no deny
            // records or none of them share a role with the user, otherwise 1.
            if (dispermBizRoleIDSet.isEmpty()
                    || !dispermBizRoleIDSet.stream().anyMatch(x -> userBizRoleIDSet.contains(x))) {
                return 0;
            }
            return 1;
        } catch (Exception e) {
            log.error(e);
            // Wrapped and rethrown, so the cached entry point stores nothing for a failed call.
            throw new RuntimeException(e);
        }
    }

    private static Future<Set<Long>> getDisPermBizRoleIDsWithOutOrg(final String appId, final String entityNum,
            final String permItemId, RequestContext requextContext) {
        // 获取拒绝了功能权限项的业务角色列表
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                // Any business role holding a deny record for this item counts, regardless of
                // organization or whether the role is enabled.
                String sql = "select distinct pbdp.fid bizroleid from t_perm_bizroledisperm pbdp "
                        + " where pbdp.fbizappid= ? and pbdp.fentitytypeid= ? and pbdp.fpermitemid=? ";

                Object[] params = { appId, entityNum, permItemId };
                return DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("bizroleid");
                            bizRoleIds.add(bizRoleId);
                        }

                        return bizRoleIds;
                    }
                });
            }
        };

        return pool.submit(bizRoleIDsCallable, requextContext);
    }

    /**
     * The key keeps the raw dimension type. Normalization happens later, inside
     * getDisPermBizRoleIDsWithDim.
     */
    public static int cacheCheckDisPermWithDim(long userId, long dimId, String dimType, String appId, String entityNum,
            String permItemId) {
        String[] keyArr = { "cacheCheckDisPermWithDim", userId + "", dimId + "", dimType, appId, entityNum,
                permItemId };
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(), key);
        if (cacheValue != null) {
            return Integer.parseInt(cacheValue);
        }
        int hasPermission = checkDisPermWithDim(userId, dimId, dimType, appId, entityNum, permItemId);
        CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(), key, hasPermission + "");

        // 看情况重设缓存存活时间
        resetCacheExp(key, hasPermission + "", userId);

        return hasPermission;
    }

    /**
     * 根据维度权限来检查用户的具体拒绝权限项
     */
    private static int checkDisPermWithDim(long userId, long dimId, String dimType, String appId, String entityNum,
            String permItemId) {
        // 获取拒绝了该权限项的业务角色列表
        Future<Set<Long>> disPermBizRoleIdFuture = getDisPermBizRoleIDsWithDim(dimId, dimType, appId, entityNum,
                permItemId, RequestContext.get());

        try {
            Set<Long> userBizRoleIDSet = getUserBizRoleIDs(userId);
            if (userBizRoleIDSet.isEmpty()) {
                return 0;
            }

            // 检查直接赋权的业务角色
            Set<Long> disPermBizRoleIDSet = disPermBizRoleIdFuture.get();
            // Returns 0 when there are no deny records on this object or none match the user's
            // roles. Only exact object assignments are considered.
            if (disPermBizRoleIDSet.isEmpty() || !disPermBizRoleIDSet.stream().anyMatch(userBizRoleIDSet::contains)) {
                return 0;
            }

            return 1;
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据组织维度 ID 获取拒绝了权限项的业务角色 ID 列表
     */
    private static Future<Set<Long>> getDisPermBizRoleIDsWithDim(final long dimId, final String dimType,
            final String appId, final String entityNum, final String permItemId, RequestContext requextContext) {
        // Unlike checkPermissionWithDim, the caller here passes the raw type, so it is normalized
        // once, on the calling thread, before the task is built.
        final String realDimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        // 获取拒绝了功能权限项的业务角色列表
        Callable<Set<Long>> bizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                String sql = "SELECT DISTINCT PBDP.FID BIZROLEID FROM T_PERM_BIZROLEDISPERM PBDP INNER JOIN T_PERM_BIZROLEORG PBO ON PBDP.FID=PBO.FID"
                        + " WHERE PBDP.FBIZAPPID= ? AND PBDP.FENTITYTYPEID= ? AND PBDP.FPERMITEMID=? AND PBO.FORGID=? AND PBO.FDIMTYPE = ?";

                Object[] params = { appId, entityNum, permItemId, dimId, realDimType };
                return DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("BIZROLEID");
                            bizRoleIds.add(bizRoleId);
                        }

                        return bizRoleIds;
                    }
                });
            }
        };

        return pool.submit(bizRoleIDsCallable, requextContext);
    }

    /**
     * 检查用户是否具有权限项的明细权限数据
     */
    public static Map<Long, Boolean> getHasPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        // Delegates with the organization dimension "bos_org".
        return getHasPermOrgs(userId, appId, entityNum, permItemId, "bos_org");
    }

    /**
     * 检查用户是否具有权限项的明细权限数据
     *
     * @param dimType    任意维度类型
     */
    public static Map<Long, Boolean> getHasPermOrgs(long userId, String appId, String entityNum, String permItemId,
            String dimType) {
        // 默认为组织维度
        dimType = StringUtils.isEmpty(dimType) ? "bos_org" : dimType;

        // 获取用户的业务角色列表
        Callable<Set<Long>> userBizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                return getUserBizRoleIDs(userId);
            }
        };

        // The user's roles and the item's common roles load on the pool while the direct-grant
        // query below runs on this thread. The dimension type is used as given here (only an empty
        // value is replaced) and is not passed through getSuitableDimType.
        Future<Set<Long>> userBizRoleIDsFuture = pool.submit(userBizRoleIDsCallable, RequestContext.get());

        Future<Set<String>> permRoleIdsFuture = getCommRoleIDs(appId, entityNum, permItemId, RequestContext.get());
        List<Object[]> orgPermList = new ArrayList<>();

        // 获取直接赋权的组织权限业务角色
        String sql = "select distinct pbo.fid bizroleid,pbo.forgid orgid, pbo.fisincludesuborg hassub from t_perm_bizroleperm pbp "
                + "inner join t_perm_bizroleorg pbo on pbp.fid=pbo.fid "
                + "where pbp.fbizappid= ? and pbp.fentitytypeid= ? and pbp.fpermitemid=? and pbo.fdimtype= ? ";

        // Each direct grant row pairs a business role with one assigned object of this dimension
        // type and its sub-coverage flag.
        Object[] params = { appId, entityNum, permItemId, dimType };
        List<Object[]> bizRoleIdOrgPermList = DB.query(DBRoute.permission, sql, params,
                new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        List<Object[]> bizRoleIdOrgList = new ArrayList<>(32);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("bizroleid");
                            Long orgId = rs.getLong("orgid");
                            String hasSub = rs.getString("hassub");
                            // Each row becomes the triple [business role ID, object ID, includes
                            // sub-objects], with the flag true only for the text "1".
                            Object[] obj = { bizRoleId, orgId, hasSub.equals("1") };
                            bizRoleIdOrgList.add(obj);
                        }

                        return bizRoleIdOrgList;
                    }
                });

        // Direct-grant rows go into the list first and common-role rows are appended later. That
        // order decides which flag wins below.
        orgPermList.addAll(bizRoleIdOrgPermList);
        try {
            Set<Long> userBizRoleIDSet = userBizRoleIDsFuture.get();
            if (userBizRoleIDSet.isEmpty()) {
                // A user without business roles gets an empty map, even when the grant rows exist.
                return new HashMap<>(8);
            }

            // 检查权限项所属于的公共角色对应的组织权限业务角色
            Set<String> permRoleIdSet = permRoleIdsFuture.get();
            if (!permRoleIdSet.isEmpty()) {
                List<String> commRoleIdList = new ArrayList<>(permRoleIdSet.size());
                commRoleIdList.addAll(permRoleIdSet);
                // Adds objects of this dimension type assigned to any business role linked to one
                // of the item's enabled common roles. The dimension type is bound, and the role
                // IDs are inlined.
                StringBuilder sqlSB = new StringBuilder()
                        .append("select distinct pbo.fid bizroleid,pbo.forgid orgid, pbo.fisincludesuborg hassub from t_perm_bizroleorg pbo inner join t_perm_bizrolecomrole pbc")
                        .append(" on pbo.fid=pbc.fid where pbo.fdimtype=?");
                sqlSB.append(" and  pbc.froleid in (");
                for (int i = 0; i < commRoleIdList.size(); i++) {
                    sqlSB.append('\'').append(commRoleIdList.get(i)).append("',");
                }
                sqlSB.deleteCharAt(sqlSB.length() - 1);
                sqlSB.append(" )");

                List<Object[]> commRoleOrgPermList = DB.query(DBRoute.permission, sqlSB.toString(), new Object[] { dimType },
                        new ResultSetHandler<List<Object[]>>() {
                            @Override
                            public List<Object[]> handle(ResultSet rs) throws Exception {
                                List<Object[]> commRoleOrgList = new ArrayList<>(32);
                                while (rs.next()) {
                                    Long bizRoleId = rs.getLong("bizroleid");
                                    Long orgId = rs.getLong("orgid");
                                    String hasSub = rs.getString("hassub");
                                    Object[] obj = { bizRoleId, orgId, hasSub.equals("1") };
                                    commRoleOrgList.add(obj);
                                }

                                return commRoleOrgList;
                            }
                        });

                orgPermList.addAll(commRoleOrgPermList);
            }

            // 根据用户的业务角色筛选相匹配数据
            Map<Long, Boolean> returnMap = new HashMap<>(32);
            // Keeps rows whose business role is one of the user's and maps object ID to flag. When
            // an object appears more than once, the later put wins. For example, object 10 granted
            // directly with true and through a common role with false ends as false.
            orgPermList.stream().filter(obj -> userBizRoleIDSet.contains((Long) obj[0]))
                    .forEach(obj -> returnMap.put((Long) obj[1], (Boolean) obj[2]));

            return returnMap;
        } catch (Exception e) {
            // Any failure, whether from the futures or the second query, is logged, and the caller
            // receives an empty map.
            log.error(e);
        }

        return new HashMap<>(8);
    }

    /**
     * 检查用户是否具有权限项的明细拒绝数据
     */
    public static Map<Long, Boolean> getHasDisPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        // Delegates with the organization dimension "bos_org".
        return getHasDisPermOrgs(userId, appId, entityNum, permItemId, "bos_org");
    }

    public static Map<Long, Boolean> getHasDisPermOrgs(long userId, String appId, String entityNum, String permItemId,
            String dimType) {
        // 默认为组织维度
        dimType = StringUtils.isEmpty(dimType) ? "bos_org" : dimType;

        // 获取用户的业务角色列表
        Callable<Set<Long>> userBizRoleIDsCallable = new Callable<Set<Long>>() {
            @Override
            public Set<Long> call() throws Exception {
                return getUserBizRoleIDs(userId);
            }
        };

        // Only direct deny records exist for business roles, so apart from the user's roles there
        // is no second lookup.
        Future<Set<Long>> userBizRoleIDsFuture = pool.submit(userBizRoleIDsCallable, RequestContext.get());

        // 获取直接拒绝的组织权限业务角色
        String sql = "select distinct pbo.fid bizroleid,pbo.forgid orgid, pbo.fisincludesuborg hassub from t_perm_bizroledisperm pbdp "
                + "inner join t_perm_bizroleorg pbo on pbdp.fid=pbo.fid "
                + "where pbdp.fbizappid= ? and pbdp.fentitytypeid= ? and pbdp.fpermitemid=? and pbo.fdimtype=?";

        // The dimension type is bound as given, defaulted only when empty, and is not normalized.
        Object[] params = { appId, entityNum, permItemId, dimType };
        List<Object[]> bizRoleIdOrgdisPermList = DB.query(DBRoute.permission, sql, params,
                new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        List<Object[]> bizRoleIdOrgList = new ArrayList<>(32);
                        while (rs.next()) {
                            Long bizRoleId = rs.getLong("bizroleid");
                            Long orgId = rs.getLong("orgid");
                            String hasSub = rs.getString("hassub");
                            Object[] obj = { bizRoleId, orgId, hasSub.equals("1") };
                            bizRoleIdOrgList.add(obj);
                        }

                        return bizRoleIdOrgList;
                    }
                });

        // With no deny rows, the method returns before waiting on the user's roles. That future
        // keeps running on the pool.
        if (bizRoleIdOrgdisPermList == null || bizRoleIdOrgdisPermList.isEmpty()) {
            return new HashMap<>(8);
        }

        try {
            Set<Long> userBizRoleIDSet = userBizRoleIDsFuture.get();
            if (userBizRoleIDSet.isEmpty()) {
                return new HashMap<>(8);
            }

            // 根据用户的业务角色筛选相匹配数据
            Map<Long, Boolean> returnMap = new HashMap<>(32);
            // Same filtering and last-put-wins rule as getHasPermOrgs. It maps each denied object
            // ID to its sub-coverage flag.
            bizRoleIdOrgdisPermList.stream().filter(obj -> userBizRoleIDSet.contains((Long) obj[0]))
                    .forEach(obj -> returnMap.put((Long) obj[1], (Boolean) obj[2]));

            return returnMap;
        } catch (Exception e) {
            log.error(e);
        }

        return new HashMap<>(8);
    }

    /**
     * 获取用户拥有的具体维度
     */
    public static Map<Long, Boolean> getUserHasPermDimObjs(long userId, String dimType) {
        // Passing a null app ID selects the branch without an application filter.
        return getUserHasPermDimObjs(userId, null, dimType);
    }

    public static Map<Long, Boolean> getUserHasPermDimObjs(long userId, String appId, String dimType) {
        // The returned string is appended right after IN, so it has to already be a parenthesized
        // ID list. An empty string means the user has no business roles.
        String bizroleIdStr = BizRoleService.getBizRolesByUserIDAndShiftToStr(userId);
        if (StringUtils.isEmpty(bizroleIdStr)) {
            return new HashMap<>(0);
        }

        // Normalized to the second element of getSuitableDimType before it is bound.
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        Object[] params;
        String sqlString = "select distinct pbo.forgid orgid, pbo.fisincludesuborg hassub from t_perm_bizroleorg pbo ";
        // With an app ID, an assignment counts when its business role either has a direct grant in
        // the app or is linked to a common role with permission details in the app. The left joins
        // let either side be missing, and the enabled state of the common role is not checked.
        if (StringUtils.isNotEmpty(appId)) {
            sqlString += " left join t_perm_bizroleperm pbp on pbo.fid = pbp.fid "
                    + " left join t_perm_bizrolecomrole pbc on pbc.fid = pbo.fid "
                    + " left join t_perm_rolepermdetial rpd on pbc.froleid = rpd.froleid "
                    + " where (pbp.fbizappid = ? or rpd.fbizappid = ? ) and ";
            // Parameter order matches the placeholders: the app ID twice for the OR, then the
            // dimension type.
            params = new Object[] { appId, appId, dimType };
        } else {
            sqlString += " where ";
            params = new Object[] { dimType };
        }

        sqlString += " pbo.fdimtype = ? and pbo.fid in " + bizroleIdStr;

        return DB.query(DBRoute.permission, sqlString, params, (ResultSet rs) -> {
            Map<Long, Boolean> returnMap = new HashMap<>(32);

            while (rs.next()) {
                Long orgId = rs.getLong("orgid");
                String hasSub = rs.getString("hassub");
                Boolean hasSubValue = hasSub.equals("1");
                // Merges duplicate objects by OR rather than by last put. For example, rows
                // (10,"0") and (10,"1") leave object 10 mapped to true.
                if (returnMap.containsKey(orgId)) {
                    returnMap.computeIfPresent(orgId, (k, v) -> hasSubValue || v);
                } else {
                    returnMap.put(orgId, hasSubValue);
                }
            }

            return returnMap;
        });
    }

    /**
     * 获取有权限的菜单列表
     *
     * @param menuAppEntityPermList 菜单 ID、应用 ID、实体 ID、功能点 ID 的集合列表
     * @return Set<String> 菜单 ID 列表
     */
    public static Set<String> hasPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
        // Each element is read by position: index 0 is the menu ID, and indexes 1 to 3 are the
        // app, entity and item. All four are turned into text with String.valueOf.
        if (menuAppEntityPermList == null || menuAppEntityPermList.isEmpty()) {
            return new HashSet<>(16);
        }

        // 判断是否开启单角色模式，若开, 优先根据单角色的业务角色信息进行查询
        boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
        Set<Long> bizRoleIdSet = new HashSet<>();
        // In single-business-role mode, only the role selected in UserBizRoleCache is used. When
        // no role is selected, the set stays empty and the method returns no menus.
        if (isSingleBizRole) {
            String selBizRole = UserBizRoleCache.getSelBizRole(userId);
            if (!StringUtils.isEmpty(selBizRole)) {
                bizRoleIdSet.add(Long.valueOf(selBizRole));
            }
        } else {
            bizRoleIdSet = getUserBizRoleIDs(userId);
        }

        // An empty role set returns here. This matters because hasPermMenuListByAddedPerm builds
        // its IN list from the set without checking it for emptiness.
        if (bizRoleIdSet.isEmpty()) {
            return new HashSet<>(16);
        }

        // 异步判断业务角色直接赋予的权限
        Set<Long> finalBizRoleIdSet = bizRoleIdSet;
        Callable<Set<String>> addPermMenuIdSetCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return hasPermMenuListByAddedPerm(menuAppEntityPermList, finalBizRoleIdSet);
            }
        };

        // Direct business-role grants are matched on the pool while the common-role path below
        // runs on this thread.
        Future<Set<String>> addPermMenuIdSetFuture = pool.submit(addPermMenuIdSetCallable, RequestContext.get());

        // 判断用户是否具有对应要参考的公共角色。
        Set<String> userComRoleIdSet = BizRoleService.getCommRoleIdsByUserID(userId);
        Set<String> menuIDByComRoleSet = new HashSet<>(8);
        if (!userComRoleIdSet.isEmpty()) {
            StringBuilder comRoleIds = new StringBuilder("(");
            for (String comRoleId : userComRoleIdSet) {
                comRoleIds.append('\'').append(comRoleId).append("',");
            }
            comRoleIds.deleteCharAt(comRoleIds.length() - 1).append(')');

            // The database joins app, entity and item into one string, and the Java side compares
            // app + entity + permItem. For example, "a1", "bill" and "p9" both give "a1billp9".
            StringBuilder sqlSB = new StringBuilder()
                    .append("SELECT RPD.FBIZAPPID||RPD.FENTITYTYPEID||RPD.FPERMITEMID as result ")
                    .append(" FROM T_PERM_ROLEPERMDETIAL RPD ")
                    .append(" WHERE RPD.FROLEID IN ")
                    .append(comRoleIds);

            Set<String> appEntityPermSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<String>>() {
                @Override
                public Set<String> handle(ResultSet rs) throws Exception {
                    Set<String> res = new HashSet<>(8);

                    while (rs.next()) {
                        res.add(rs.getString("result"));
                    }

                    return res;
                }
            });

            if (!appEntityPermSet.isEmpty()) {
                for (int i = 0; i < menuAppEntityPermList.size(); i++) {
                    String app = String.valueOf(menuAppEntityPermList.get(i)[1]);
                    String entity = String.valueOf(menuAppEntityPermList.get(i)[2]);
                    String permItem = String.valueOf(menuAppEntityPermList.get(i)[3]);
                    // A menu is added when the item's combined key is among the keys granted by
                    // the user's common roles.
                    if (appEntityPermSet.contains(app + entity + permItem)) {
                        menuIDByComRoleSet.add(String.valueOf(menuAppEntityPermList.get(i)[0]));
                    }
                }
            }
        }

        // 以业务角色进行权限授权是一道加法
        Set<String> menuIdSet = new HashSet<>();
        try {
            // The menus from both paths are unioned, because a grant from either source shows the
            // menu.
            menuIdSet.addAll(addPermMenuIdSetFuture.get());
            menuIdSet.addAll(menuIDByComRoleSet);
        } catch (Exception e) {
            log.error(e);
            // If the business-role task fails, the whole result is empty, even when the
            // common-role path found menus.
            return new HashSet<>(16);
        }

        return menuIdSet;
    }

    /**
     * 获取所有应用+实体+功能点权限标识
     *
     * @return Set<String> 应用 ID、实体、功能点 ID 拼接而成的权限标识
     */
    public static Set<String> getUserAppEntPermItemStrSet(Long userId) {
        // A null or zero user ID returns the immutable empty set.
        if (null == userId || 0 == userId) {
            return Collections.emptySet();
        }

        // 判断是否开启单角色模式，若开, 优先根据单角色的业务角色信息进行查询
        boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
        Set<Long> bizRoleIdSet = new HashSet<>();
        if (isSingleBizRole) {
            String selBizRole = UserBizRoleCache.getSelBizRole(userId);
            if (!StringUtils.isEmpty(selBizRole)) {
                bizRoleIdSet.add(Long.valueOf(selBizRole));
            }
        } else {
            bizRoleIdSet = getUserBizRoleIDs(userId);
        }

        if (bizRoleIdSet.isEmpty()) {
            // This early exit, like the one for a missing user, returns the immutable empty set,
            // while the normal path returns a mutable HashSet.
            return Collections.emptySet();
        }

        // Filled by the common-role query on this thread and then by the business-role future, so
        // one set ends up holding the keys from both sources.
        final Set<String> finalSet = new HashSet<>(8);

        // 根据业务角色判断
        Set<Long> finalBizRoleIdSet = bizRoleIdSet;
        Callable<Set<String>> addPermMenuIdSetCallable = new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return hasPermMenuListByAddedPerm(finalBizRoleIdSet);
            }
        };

        Future<Set<String>> addPermMenuIdSetFuture = pool.submit(addPermMenuIdSetCallable, RequestContext.get());

        // 根据用户的公共角色判断
        Set<String> userComRoleIdSet = BizRoleService.getCommRoleIdsByUserID(userId);
        if (!userComRoleIdSet.isEmpty()) {
            StringBuilder comRoleIds = new StringBuilder("(");
            for (String comRoleId : userComRoleIdSet) {
                comRoleIds.append('\'').append(comRoleId).append("',");
            }
            comRoleIds.deleteCharAt(comRoleIds.length() - 1).append(')');

            StringBuilder sqlSB = new StringBuilder()
                    .append("SELECT RPD.FBIZAPPID||RPD.FENTITYTYPEID||RPD.FPERMITEMID as result ")
                    .append(" FROM T_PERM_ROLEPERMDETIAL RPD ")
                    .append(" WHERE RPD.FROLEID IN ")
                    .append(comRoleIds);

            // The handler writes straight into finalSet and returns null, so the query's return
            // value is ignored.
            DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        Set<String> rsSet = finalSet;
                        String key = rs.getString("result");
                        rsSet.add(key);
                    }

                    return null;
                }
            });
        }

        // 以业务角色进行权限授权是一道加法
        try {
            // Waits for the business-role keys and adds them. On failure the common-role keys
            // already gathered are discarded, and an empty set is returned.
            finalSet.addAll(addPermMenuIdSetFuture.get());
        } catch (Exception e) {
            log.error(e);

            return new HashSet<>(16);
        }

        return finalSet;
    }

    private static Set<String> hasPermMenuListByAddedPerm(List<Object[]> menuAppEntityPermList,
            Set<Long> bizRoleIDset) {
        // An empty menu list returns at once, before any query.
        if (menuAppEntityPermList == null || menuAppEntityPermList.isEmpty()) {
            return new HashSet<>(16);
        }

        // Joins numeric IDs without quotes. For example, {5, 7} gives "(5,7)". With an empty set,
        // deleteCharAt would remove the opening parenthesis, so callers pass a non-empty set.
        StringBuilder bizRoleStr = new StringBuilder("(");
        for (Long bizRoleId : bizRoleIDset) {
            bizRoleStr.append(bizRoleId).append(',');
        }
        bizRoleStr.deleteCharAt(bizRoleStr.length() - 1).append(')');

        // 获取该业务角色拥有的权限
        StringBuilder sqlSB = new StringBuilder()
                .append("SELECT PBP.FBIZAPPID||PBP.FENTITYTYPEID||PBP.FPERMITEMID as result ")
                .append(" FROM T_PERM_BIZROLEPERM PBP ")
                .append(" WHERE PBP.FID in ")
                .append(bizRoleStr);

        // Reads every app, entity and item key granted directly to the given business roles.
        Set<String> appEntityPermSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                HashSet<String> appEntityPermSet = new HashSet<>(8);

                while (rs.next()) {
                    String result = rs.getString("result");
                    appEntityPermSet.add(result);
                }

                return appEntityPermSet;
            }
        });

        // 设置能显示的菜单：存在对应权限才显示
        Set<String> menuIdSet = new HashSet<>();
        if (!appEntityPermSet.isEmpty()) {
            for (Object[] objects : menuAppEntityPermList) {
                String app = String.valueOf(objects[1]);
                String entity = String.valueOf(objects[2]);
                String permItem = String.valueOf(objects[3]);
                // A menu is shown when its combined key is among the granted keys. Menus whose
                // app, entity or item is null compare as the text "null".
                if (appEntityPermSet.contains(app + entity + permItem)) {
                    // 数组第一个元素为菜单 ID
                    menuIdSet.add(String.valueOf(objects[0]));
                }
            }
        }

        return menuIdSet;
    }

    /**
     * Returns the combined keys rather than menu IDs. A null or empty set gives the immutable
     * empty set without a query.
     */
    private static Set<String> hasPermMenuListByAddedPerm(Set<Long> bizRoleIDset) {
        if (bizRoleIDset == null || bizRoleIDset.isEmpty()) {
            return Collections.EMPTY_SET;
        }

        StringBuilder bizRoleStr = new StringBuilder("(");
        for (Long bizRoleId : bizRoleIDset) {
            bizRoleStr.append(bizRoleId).append(',');
        }
        bizRoleStr.deleteCharAt(bizRoleStr.length() - 1).append(')');

        // 获取该业务角色拥有的权限
        StringBuilder sqlSB = new StringBuilder()
                .append("SELECT PBP.FBIZAPPID||PBP.FENTITYTYPEID||PBP.FPERMITEMID as result ")
                .append(" FROM T_PERM_BIZROLEPERM PBP ")
                .append(" WHERE PBP.FID in ")
                .append(bizRoleStr);

        Set<String> permSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                HashSet<String> appEntityPermSet = new HashSet<>(8);

                while (rs.next()) {
                    String result = rs.getString("result");
                    appEntityPermSet.add(result);
                }

                return appEntityPermSet;
            }
        });

        return permSet;
    }

    /**
     * 获取有拒绝权限的菜单列表
     */
    public static Set<String> hasDisPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
        // The deny counterpart of hasPermMenuList. It has no common-role path and no pool task,
        // and everything runs on the calling thread.
        if (menuAppEntityPermList == null || menuAppEntityPermList.isEmpty()) {
            return new HashSet<>(16);
        }

        // 判断是否开启单角色模式，若开, 优先根据单角色的业务角色信息进行查询
        boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
        Set<Long> bizRoleIdSet = new HashSet<>();
        // Uses the same single-role selection as hasPermMenuList, so in that mode only the
        // selected role's denials apply.
        if (isSingleBizRole) {
            String selBizRole = UserBizRoleCache.getSelBizRole(userId);
            if (!StringUtils.isEmpty(selBizRole)) {
                bizRoleIdSet.add(Long.valueOf(selBizRole));
            }
        } else {
            bizRoleIdSet = getUserBizRoleIDs(userId);
        }

        if (bizRoleIdSet.isEmpty()) {
            return new HashSet<>(16);
        }

        // The role set is non-empty here, so the built list is well formed. For example, {3} gives
        // "(3)".
        StringBuilder bizRoleStr = new StringBuilder("(");
        for (Long bizRoleId : bizRoleIdSet) {
            bizRoleStr.append(bizRoleId).append(',');
        }
        bizRoleStr.deleteCharAt(bizRoleStr.length() - 1).append(')');

        // 获取该业务角色拥有的拒绝权限
        StringBuilder sqlSB = new StringBuilder()
                .append("SELECT PBDP.FBIZAPPID||PBDP.FENTITYTYPEID||PBDP.FPERMITEMID as result ")
                .append(" FROM T_PERM_BIZROLEDISPERM PBDP")
                .append(" WHERE FID in ")
                .append(bizRoleStr);

        // Collects the combined keys of every item denied to any of the chosen business roles.
        Set<String> appEntityPermSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<String>>() {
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

        // 设置被拒绝的菜单
        Set<String> menuIdSet = new HashSet<>();
        if (!appEntityPermSet.isEmpty()) {
            for (Object[] objects : menuAppEntityPermList) {
                String app = String.valueOf(objects[1]);
                String entity = String.valueOf(objects[2]);
                String permItem = String.valueOf(objects[3]);
                // A menu is reported as denied when its combined key is among the denied keys.
                if (appEntityPermSet.contains(app + entity + permItem)) {
                    // 数组第一个元素为菜单 ID
                    menuIdSet.add(String.valueOf(objects[0]));
                }
            }
        }

        return menuIdSet;
    }

    /**
     * 获取拒绝的所有应用+实体+功能点权限标识
     */
    public static Set<String> getDisUserAppEntPermItemStrSet(Long userId) {
        // A null or zero user ID returns the immutable empty set, but the empty-role case below
        // returns a new HashSet.
        if (null == userId || 0 == userId) {
            return Collections.emptySet();
        }

        // 判断是否开启单角色模式，若开, 优先根据单角色的业务角色信息进行查询
        boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
        Set<Long> bizRoleIdSet = new HashSet<>();
        if (isSingleBizRole) {
            String selBizRole = UserBizRoleCache.getSelBizRole(userId);
            if (!StringUtils.isEmpty(selBizRole)) {
                bizRoleIdSet.add(Long.valueOf(selBizRole));
            }
        } else {
            bizRoleIdSet = getUserBizRoleIDs(userId);
        }

        if (bizRoleIdSet.isEmpty()) {
            return new HashSet<>(16);
        }

        StringBuilder bizRoleStr = new StringBuilder("(");
        for (Long bizRoleId : bizRoleIdSet) {
            bizRoleStr.append(bizRoleId).append(',');
        }
        bizRoleStr.deleteCharAt(bizRoleStr.length() - 1).append(')');

        StringBuilder sqlSB = new StringBuilder();
        // Returns the denied keys directly. No menu list is matched against them.
        sqlSB.append("select pbdp.fbizappid||pbdp.fentitytypeid||pbdp.fpermitemid as result ");
        sqlSB.append(" from t_perm_bizroledisperm pbdp");
        sqlSB.append(" where fid in ").append(bizRoleStr);

        return DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<String>>() {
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

    /**
     * 获取用户拥有且具有权限的维度对象及其是否包含下级，结果会被缓存
     *
     * @param userId  用户ID
     * @param dimType 维度类型
     * @param appId   应用ID
     * @param entityNum 实体标识
     * @param permItemId 权限项
     * @return 维度对象 ID 与是否包含下级的映射
     */
    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId, String entityNum,
            String permItemId) {
        // The result map is replaced by the query's map when the user has business roles.
        // Otherwise it stays empty and is cached as an empty list.
        Map<Long, String> bizRoleHasPermOrgs = new HashMap<>(16);

        // 获取缓存信息
        List<String> orgInfos = new ArrayList<>(10);
        // The key holds the raw dimension type. Unlike getUserHasPermDimObjs, the type is bound
        // without going through getSuitableDimType.
        String[] keyArr = { "cacheGetHasPermDimObj", userId + "", dimType, appId, entityNum, permItemId };
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(), key);
        // Cached entries are "objectId_flag" strings. For example, "10_1" restores object 10 with
        // flag "1". The flag stays text in this map rather than becoming a Boolean.
        if (cacheValue != null) {
            orgInfos = SerializationUtils.fromJsonString(cacheValue, List.class);
            if (orgInfos != null) {
                for (String orgInfo : orgInfos) {
                    String[] arr = orgInfo.split("_");
                    bizRoleHasPermOrgs.put(Long.valueOf(arr[0]), arr[1]);
                }
            }
            return bizRoleHasPermOrgs;
        }

        // 获取具有该权限项的业务角色（包含直接赋权与通过公共角色赋权）
        Object[] bizRoleCommonRoleParams = { appId, entityNum, permItemId };
        // 获取直接赋权的业务角色
        String bizRoleExtraSql = " SELECT BP.FID FROM T_PERM_BIZROLEPERM BP"
                + " WHERE BP.FBIZAPPID = ? AND BP.FENTITYTYPEID = ? AND BP.FPERMITEMID = ? ";
        // Business roles with a direct grant of the item. The business role's enabled state is not
        // checked.
        Set<Long> hasPermBizRoleIds = DB.query(DBRoute.permission,
                bizRoleExtraSql,
                bizRoleCommonRoleParams, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> hasPermBizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            hasPermBizRoleIds.add(rs.getLong("FID"));
                        }

                        return hasPermBizRoleIds;
                    }
                });

        // 获取通过角色赋权的业务角色
        String bizRoleCommonRoleSql = " SELECT BC.FID FROM T_PERM_BIZROLECOMROLE BC "
                + " INNER JOIN T_PERM_ROLE R ON BC.FROLEID = R.FID "
                + " INNER JOIN T_PERM_ROLEPERMDETIAL RPD ON BC.FROLEID = RPD.FROLEID "
                + " WHERE R.FENABLE = '1' AND RPD.FBIZAPPID = ? AND RPD.FENTITYTYPEID = ? AND RPD.FPERMITEMID = ? ";
        Set<Long> hasRolePermBizRoleIds = DB.query(DBRoute.permission,
                bizRoleCommonRoleSql,
                bizRoleCommonRoleParams, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> hasPermBizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            hasPermBizRoleIds.add(rs.getLong("FID"));
                        }

                        return hasPermBizRoleIds;
                    }
                });

        // The union is written into the direct-grant set, which the handler below reads.
        hasPermBizRoleIds.addAll(hasRolePermBizRoleIds);

        // 获取用户拥有的业务角色
        String bizRolesIDStr = BizRoleService.getBizRolesByUserIDAndShiftToStr(userId);
        // 取用户业务角色中具有权限的维度对象
        if (!StringUtils.isEmpty(bizRolesIDStr)) {
            // Reads every object of this dimension type assigned to the user's business roles. The
            // handler keeps only those whose role holds the item.
            String userBizRoleSql = " SELECT BO.FID, BO.FORGID, BO.FISINCLUDESUBORG FROM T_PERM_BIZROLEORG BO "
                    + " WHERE BO.FDIMTYPE = ? AND BO.FID IN " + bizRolesIDStr;
            Object[] userBizRoleParams = { dimType };
            bizRoleHasPermOrgs = DB.query(DBRoute.permission, userBizRoleSql,
                    userBizRoleParams,
                    new ResultSetHandler<Map<Long, String>>() {
                        @Override
                        public Map<Long, String> handle(ResultSet rs) throws Exception {
                            Map<Long, String> hasPermOrg = new HashMap<>(16);
                            while (rs.next()) {
                                Long bizRoleId = rs.getLong("FID");
                                Long orgId = rs.getLong("FORGID");
                                String isIncludesuborg = rs.getString("FISINCLUDESUBORG");
                                // When two roles assign the same object with different flags, the
                                // later row's flag wins.
                                if (hasPermBizRoleIds.contains(bizRoleId)) {
                                    hasPermOrg.put(orgId, isIncludesuborg);
                                }
                            }

                            return hasPermOrg;
                        }
                    });
        }

        // Flattens the map into "objectId_flag" strings so it can be stored as JSON and rebuilt on
        // a cache hit.
        for (Map.Entry<Long, String> entry : bizRoleHasPermOrgs.entrySet()) {
            orgInfos.add(entry.getKey() + "_" + entry.getValue());
        }

        // string转化
        String hasPermission = SerializationUtils.toJsonString(orgInfos);
        CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(), key, hasPermission);

        // The same text that was just put is passed along, so a shortened lifetime keeps the same
        // cached value.
        resetCacheExp(key, hasPermission, userId);

        return bizRoleHasPermOrgs;
    }

    /**
     * 根据单据功能，获取有拒绝权限的维度对象及其是否包含下级，结果会被缓存
     *
     * @param userId  用户ID
     * @param dimType 维度类型
     * @param appId   应用ID
     * @param entityNum 实体标识
     * @param permItemId 权限项
     * @return 被拒绝的维度对象 ID 与是否包含下级的映射
     */
    public static Map<Long, String> cacheGetDisPermDimObj(long userId, String dimType, String appId, String entityNum,
            String permItemId) {
        // The deny counterpart of cacheGetHasPermDimObj. It has no common-role path, because
        // denials exist only as business-role deny records.
        Map<Long, String> bizRoledisPermOrgs = new HashMap<>(16);
        // 获取缓存信息
        List<String> orgInfos = new ArrayList<>(10);
        String[] keyArr = { "cacheGetDisPermDimObj", userId + "", dimType, appId, entityNum, permItemId };
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4BizRoleFunPermService(), key);
        if (cacheValue != null) {
            // Restores the cached "objectId_flag" strings. For example, "42_0" restores object 42
            // with flag "0".
            orgInfos = SerializationUtils.fromJsonString(cacheValue, List.class);
            if (orgInfos != null) {
                for (String orgInfo : orgInfos) {
                    String[] arr = orgInfo.split("_");
                    bizRoledisPermOrgs.put(Long.valueOf(arr[0]), arr[1]);
                }
            }
            return bizRoledisPermOrgs;
        }

        // 根据功能点、实体、应用获取拥有拒绝权限的业务角色
        String bizRoleDisPermSql = " SELECT BDP.FID FROM T_PERM_BIZROLEDISPERM BDP WHERE BDP.FBIZAPPID = ? AND BDP.FENTITYTYPEID = ? AND BDP.FPERMITEMID = ? ";
        // Business roles holding a deny record for the item, with no enabled or organization
        // condition.
        Object[] bizRoleDisPermParams = { appId, entityNum, permItemId };
        Set<Long> disPermBizRoleIds = DB.query(DBRoute.permission,
                bizRoleDisPermSql,
                bizRoleDisPermParams, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> bizRoleIds = new HashSet<>(16);
                        while (rs.next()) {
                            bizRoleIds.add(rs.getLong("FID"));
                        }

                        return bizRoleIds;
                    }
                });

        // 根据用户拥有的业务角色进行判断
        String bizRolesIDStr = BizRoleService.getBizRolesByUserIDAndShiftToStr(userId);
        if (!StringUtils.isEmpty(bizRolesIDStr)) {
            // The same object query as the grant variant. Objects whose role is not in the deny
            // set are dropped, and duplicate objects keep the later row's flag.
            String userBizRoleSql = " SELECT BO.FID, BO.FORGID, BO.FISINCLUDESUBORG FROM T_PERM_BIZROLEORG BO "
                    + " WHERE BO.FDIMTYPE = ? AND BO.FID IN " + bizRolesIDStr;

            Object[] userBizRoleParams = { dimType };
            bizRoledisPermOrgs =
                    DB.query(DBRoute.permission, userBizRoleSql, userBizRoleParams,
                            new ResultSetHandler<Map<Long, String>>() {
                                @Override
                                public Map<Long, String> handle(ResultSet rs) throws Exception {
                                    Map<Long, String> disPermOrg = new HashMap<>(16);
                                    while (rs.next()) {
                                        Long bizRoleId = rs.getLong("FID");
                                        Long orgId = rs.getLong("FORGID");
                                        String isIncludesuborg = rs.getString("FISINCLUDESUBORG");
                                        if (disPermBizRoleIds.contains(bizRoleId)) {
                                            disPermOrg.put(orgId, isIncludesuborg);
                                        }
                                    }

                                    return disPermOrg;
                                }
                            });
        }

        // Flattened and cached in the same "objectId_flag" form that the cache branch above
        // parses.
        for (Map.Entry<Long, String> entry : bizRoledisPermOrgs.entrySet()) {
            orgInfos.add(entry.getKey() + "_" + entry.getValue());
        }

        // string转化
        String hasPermission = SerializationUtils.toJsonString(orgInfos);
        CacheMrg.putCache(CacheMrg.getType4BizRoleFunPermService(), key, hasPermission);
        resetCacheExp(key, hasPermission, userId);

        return bizRoledisPermOrgs;
    }

    /**
     * 查询该用户所在的用户组关联的业务角色
     */
    public static Set<Long> getUserUsrGrpBizRoleIDs(Long userId) {
        // Joins the user's group memberships to the business roles of those groups. No enabled or
        // validity condition applies, and the set removes duplicates when several groups share a
        // role.
        String sql = "select ugb.fbizroleid from t_sec_usergroupstaff ugs "
                + "join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid=ugb.fusrgrpid) where ugs.fuserid =?";

        Object[] params = { userId };
        return DB.query(DBRoute.permission, sql, params, rs -> {
            Set<Long> bizRoleIds = new HashSet<>(16);

            while (rs.next()) {
                Long bizRoleId = rs.getLong("fbizroleid");
                bizRoleIds.add(bizRoleId);
            }

            return bizRoleIds;
        });
    }
}
