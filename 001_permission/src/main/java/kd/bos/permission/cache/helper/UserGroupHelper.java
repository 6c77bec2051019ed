/*
 * Reads user-group data for permission checks: which users belong to which groups, group details,
 * group–role–dimension assignments, counts of those assignments, and the apps and entities each
 * group reaches through its roles. The public static methods are independent of one another and
 * can be called in any order. The only shared state is the logger and a fixed pool of two threads,
 * which getUserListBySet uses to run batched membership lookups. SQL is built as text: numeric ids
 * are inlined as comma-joined literals, and string values are bound through placeholders made by
 * inPlaceholders, with the parameter list filled in the same order as the placeholders appear.
 */
package kd.bos.permission.cache.helper;

import com.alibaba.nacos.shaded.com.google.common.base.Objects;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.callable.GetUserIdsByGroupIds;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class UserGroupHelper {

    private static Log logger = LogFactory.getLog(UserGroupHelper.class);
    /**
     * Shared by every caller of this class: at most two batch lookups run at once, and further
     * submitted tasks wait their turn in the pool.
     */
    @SuppressWarnings("squid:S2095")
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_UserGroupHelper_Pool", 2);


    /**
     * Splits the group ids into batches, runs one GetUserIdsByGroupIds task per batch on the pool
     * and unions the user ids, so a user found in several groups appears once. Null or empty input
     * returns an empty set, and so does any failure, which is logged.
     */
    public static Set<Long> getUserListBySet(Set<Long> userGroupIdSet) {
        if (CollectionUtils.isEmpty(userGroupIdSet)) {
            return new HashSet<>(1);
        }

        Set<Long> set = null;

        try {
            int size = userGroupIdSet.size();
            // The batch count m is derived from the number of groups and the per-query IN limit
            // PermHelperConst.SQL_IN_QUERY_NUM.
            int m = SqlUtil.getBatchCount(PermHelperConst.SQL_IN_QUERY_NUM, size);
            List<Future<List<Long>>> futureList = new ArrayList<>(m);
            List<Long> userGroupdIdList = new ArrayList<>(userGroupIdSet);
            // ListUtil.averageAssign is asked for m sublists, and each sublist becomes one task
            // below.
            List<List<Long>> listAvg = ListUtil.averageAssign(userGroupdIdList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> userGroupdIds = listAvg.get(i);
                Future<List<Long>> oneList = pool.submit(new GetUserIdsByGroupIds(new HashSet<>(userGroupdIds)));
                futureList.add(oneList);
            }
            // The group count is only an initial-capacity hint; the number of users can be larger
            // or smaller.
            set = new HashSet<>(size);
            for (Future<List<Long>> listFuture : futureList) {
                // get() blocks on each task in submission order. If any task fails, the exception
                // goes to the catch below and the users already collected are dropped.
                set.addAll(listFuture.get());
            }
            return set;

        } catch (Exception e) {
            logger.error("UserGroupHelper.getUserListBySet error", e);
        }

        // Reached only after an exception.
        return new HashSet<>(1);
    }

    /**
     * Returns the user id of every membership row for the given groups in one query. There is no
     * distinct, so a user in two of the groups can appear twice. Null or empty input returns an
     * empty list without querying.
     */
    public static List<Long> getUserIdsByGroupIds(Set<Long> userGroupdIdSet) {
        if (CollectionUtils.isEmpty(userGroupdIdSet)) {
            return new ArrayList<>(1);
        }
        List<String> userGroupIdList = userGroupdIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        // The ids are inlined as numeric literals, e.g. {3, 5} gives "in (3,5)".
        String userGroupIdStr = String.join(",", userGroupIdList);

        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid");
        sb.append(" from t_sec_usergroupstaff a");
        sb.append(" where a.fusergroupid in (").append(userGroupIdStr).append(")");

        return DB.query(DBRoute.base,
                sb.toString(),
                null,
                new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet rs) throws Exception {
                        List<Long> innerList = new ArrayList<>(userGroupdIdSet.size());
                        while (rs.next()) {
                            innerList.add(rs.getLong("fuserid"));
                        }
                        return innerList;
                    }

                });
    }

    /**
     * 获取用户组、用户关系集合
     *
     * @param usrGrpIdSet 用户组ID 集合
     * @param userIdSet   用户ID 集合
     * @return { Set<UsrGrpUser> }
     */
    public static Set<UsrGrpUser> getUsrGrpUserList(Set<Long> usrGrpIdSet, Set<Long> userIdSet) {
        // An empty result is returned only when both sets are null or empty; if one is given, it
        // alone filters the load.
        if ((null == usrGrpIdSet || usrGrpIdSet.isEmpty()) && (null == userIdSet || userIdSet.isEmpty())) {

            return new HashSet<>(1);
        }

        List<QFilter> qFilterList = new ArrayList<>(8);

        if (null != usrGrpIdSet && !usrGrpIdSet.isEmpty()) {
            qFilterList.add(new QFilter("usergroup", "in", usrGrpIdSet));
        }
        // Each non-empty set adds one filter to the array passed to loadFromCache, so a call with
        // both sets filters on group and user together.
        if (null != userIdSet && !userIdSet.isEmpty()) {
            qFilterList.add(new QFilter("user", "in", userIdSet));
        }
        // Only the group id, user id and from_type properties are loaded.
        Map<Object, DynamicObject> usrGrpUserMap = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff",
                "usergroup_id, user_id, from_type", qFilterList.toArray(new QFilter[qFilterList.size()]));
        if (null == usrGrpUserMap || usrGrpUserMap.isEmpty()) {

            return new HashSet<>(1);
        }
        Set<UsrGrpUser> result = new HashSet<>(usrGrpUserMap.size());
        DynamicObject value = null;
        UsrGrpUser usrGrpUser = null;
        for (Map.Entry<Object, DynamicObject> entry : usrGrpUserMap.entrySet()) {
            value = entry.getValue();
            // Null cache entries are skipped and not turned into empty records.
            if (null == value) {
                continue;
            }
            usrGrpUser = new UsrGrpUser();
            usrGrpUser.setUsrGrpId(value.getLong("usergroup_id"));
            usrGrpUser.setUserId(value.getLong("user_id"));
            usrGrpUser.setFromType(value.getString("from_type"));
            result.add(usrGrpUser);
        }

        return result;
    }

    /**
     * 获取用户组 MAP
     *
     * @param usrGrpIdSet 用户组ID集合
     * @return { Map<Long, UsrGrpUser> }
     */
    public static Map<Long, UsrGrpUser> getUsrGrpInfoMapByIds(Set<Long> usrGrpIdSet) {
        // Builds a map from group id to a UsrGrpUser holding the group's name, number, standard id
        // and standard name. Groups not found in the cache are simply absent from the map.
        if (null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {

            return new HashMap<>(1);
        }
        List<QFilter> qFilterList = new ArrayList<>(8);

        if (null != usrGrpIdSet && !usrGrpIdSet.isEmpty()) {
            qFilterList.add(new QFilter("id", "in", usrGrpIdSet));
        }
        StringBuilder selectProp = new StringBuilder();
        selectProp.append("id");
        selectProp.append(", ").append("name");
        selectProp.append(", ").append("number");
        // Both the standard's id and the referenced standard object are selected; the description
        // comes from the object's name.
        selectProp.append(", usrgrpstd_id");
        selectProp.append(", usrgrpstd");

        Map<Object, DynamicObject> usrGrpUserMap = BusinessDataServiceHelper.loadFromCache("bos_usrgrp",
                selectProp.toString(), qFilterList.toArray(new QFilter[qFilterList.size()]));
        if (null == usrGrpUserMap || usrGrpUserMap.isEmpty()) {

            return new HashMap<>(1);
        }
        Map<Long, UsrGrpUser> result = new HashMap<>(usrGrpUserMap.size());
        DynamicObject value = null;
        UsrGrpUser usrGrpUser = null;
        for (Map.Entry<Object, DynamicObject> entry : usrGrpUserMap.entrySet()) {

            value = entry.getValue();
            if (null == value) {
                continue;
            }
            usrGrpUser = new UsrGrpUser();

            // The key is the id read from the loaded object, not the cache map's key.
            long usrGrpId = value.getLong("id");
            usrGrpUser.setUsrGrpId(usrGrpId);
            usrGrpUser.setUsrGrpName(value.getString("name"));
            usrGrpUser.setUsrGrpNumber(value.getString("number"));
            usrGrpUser.setUsrGrpStdId(value.getLong("usrgrpstd_id"));
            DynamicObject usrgrpstd = value.getDynamicObject("usrgrpstd");
            // Without a referenced standard, the description is left unset.
            if (null != usrgrpstd) {
                usrGrpUser.setUsrGrpStdDesc(usrgrpstd.getString("name"));
            }

            result.put(usrGrpId, usrGrpUser);
        }

        return result;
    }

    /**
     * 获取用户组-角色数据权限
     *
     * @param roleIdSet    角色ID集合
     * @param includeSubSet 是否包含子节点
     * @param usrGrpIdSet  用户组ID(t_sec_usergroup.fid)集合
     * @param dimIdSet     维度ID
     * @param dimType      维度类型
     * @return 用户组角色维度数据
     */
    @SuppressWarnings("squid:S1192")
    public static List<UgRoleDim> getUsrGrpRoleList(Set<String> roleIdSet, Set<String> includeSubSet,
                                                    Set<Long> usrGrpIdSet, Set<Long> dimIdSet, String dimType) {
        // For organisation dimensions, the inner joins drop assignment rows whose group id has no
        // t_sec_usergroup row or whose dimension id has no t_org_org row.
        boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);

        StringBuilder sql = new StringBuilder(
                "select a.froleid, a.fdimtype, a.fincludesub, a.fusrgrpid, a.fdimid, a.fstarttime, a.fendtime");
        sql.append(" from t_perm_usrgrprole a");
        if (isOrgDim) {
            sql.append(" inner join t_sec_usergroup b on a.fusrgrpid = b.fid ");
            sql.append(" inner join t_org_org c on a.fdimid = c.fid ");
        }
        // "1=1" lets every following condition start with "and", whichever filters are present.
        sql.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        if (CollectionUtils.isEmpty(roleIdSet)) {
            // With no role ids, the condition froleid > ' ' is used and no role values are bound.
            sql.append(" and a.froleid > ' ' ");
        } else {
            String roleIdStr = inPlaceholders(roleIdSet.size());
            sql.append(" and a.froleid in (").append(roleIdStr).append(")");
            paramList.addAll(roleIdSet);
        }
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and a.fdimtype = ?");
            paramList.add(dimType);
        }
        if (CollectionUtils.isEmpty(includeSubSet)) {
            // Without an include-sub filter, only rows with '0' or '1' are returned.
            sql.append(" and a.fincludesub in('0','1')");
        } else {
            String includeSubStr = inPlaceholders(includeSubSet.size());
            sql.append(" and a.fincludesub in (").append(includeSubStr).append(")");
            paramList.addAll(includeSubSet);
        }
        // Group ids are inlined; with none given, the condition fusrgrpid > 0 is used instead.
        if (!CollectionUtils.isEmpty(usrGrpIdSet)) {
            List<String> collect = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String usrGrpIdStr = String.join(",", collect);
            sql.append(" and a.fusrgrpid in (").append(usrGrpIdStr).append(")");
        } else {
            sql.append(" and a.fusrgrpid > 0");
        }
        // Dimension ids filter only when given; otherwise every dimension id matches.
        if (!CollectionUtils.isEmpty(dimIdSet)) {
            List<String> dimIds = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdStr = String.join(",", dimIds);
            sql.append(" and a.fdimid in (").append(dimIdStr).append(")");
        }
        // Every bound value is a string (role ids, dimType, include-sub flags), in placeholder
        // order: roles, then dimType, then include-sub.
        String[] params = paramList.toArray(new String[paramList.size()]);

        DataSet ds = null;
        try {
            ds = DB.queryDataSet(UserGroupHelper.class.getName(), DBRoute.basedata, sql.toString(), params);
            List<UgRoleDim> list = new ArrayList<>(32);
            UgRoleDim one = null;
            Row rs = null;
            while (ds.hasNext()) {
                rs = ds.next();
                one = new UgRoleDim();
                one.setUsrGrpId(rs.getLong("fusrgrpid"));
                one.setRoleId(rs.getString("froleid"));
                one.setDimId(rs.getLong("fdimid"));
                one.setIncludeSub(rs.getString("fincludesub"));
                one.setDimType(rs.getString("fdimtype"));
                one.setStarttime(rs.getDate("fstarttime"));
                one.setEndtime(rs.getDate("fendtime"));
                list.add(one);
            }
            return list;
        } finally {
            // The data set is closed in finally, so it is released even when reading a row throws.
            PermCommonUtil.closeDataSet(ds);
        }
    }

    /**
     * 获取分配了该角色的用户组记录数
     *
     * @param roleId 角色ID
     * @return {Long} num
     */
    public static Long getCountByRoleId(String roleId) {

        return getCount("froleid", roleId, null);
    }

    /**
     * 获取该用户组分配的角色记录数
     *
     * @param ugId    用户组ID
     * @param dimType 维度类型，为空时不按维度类型过滤
     * @return {Long} num
     */
    public static Long getCountByUgId(Long ugId, String dimType) {
        return getCount("fusrgrpid", ugId, dimType);
    }

    /**
     * Counts rows of t_perm_usrgrprole where the named column equals the value. The column name is
     * concatenated into the SQL, and the callers here pass only froleid or fusrgrpid. Example:
     * getCountByUgId(5L, "X") runs "... fusrgrpid = ?  and fdimtype = ? " with parameters [5,
     * "X"].
     */
    private static Long getCount(String queryFieldKey, Object queryFieldV, String dimType) {
        StringBuilder sql = new StringBuilder("select count(*) num from t_perm_usrgrprole where ")
                .append(queryFieldKey).append(" = ? ");
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(queryFieldV);
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and fdimtype = ? ");
            paramList.add(dimType);
        }
        Object[] params = paramList.toArray(new Object[paramList.size()]);
        return DB.query(DBRoute.base, sql.toString(), params, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                // count(*) returns one row; 0 is returned only if no row comes back.
                if (rs.next()) {
                    return rs.getLong("num");
                }
                return 0L;
            }
        });
    }

    /**
     * 获取用户组ID和应用、实体Map
     *
     * @param usrGrpIdSet 用户组ID集合
     * @return { Map <用户组ID, Map <应用ID, 实体ID Set>> }
     */
    @SuppressWarnings("squid:S1192")
    public static Map<Long, Map<String, Set<String>>> getUsrGrpIdAppEntSetMap(Set<Long> usrGrpIdSet) {
        // Merges three sources into one map: roles assigned directly to the group, common roles
        // inside business roles assigned to the group, and the business roles' own permissions.
        // Because all three add to the same sets, their order does not change the result. Groups
        // with no rows are absent from the map, and null or empty input returns an empty map
        // without querying.
        if (null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<Long, Map<String, Set<String>>> map = new HashMap<>(8);
        // This joined id list is reused by all three queries.
        String usrGrpIdSetStr = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));

        // 用户组已关联通用角色
        StringBuilder comRoleSb = new StringBuilder();
        comRoleSb.append("select a.fusrgrpid, b.fbizappid, b.fentitytypeid ");
        comRoleSb.append(" from t_perm_usrgrprole a");
        comRoleSb.append(" inner join t_perm_rolepermdetial b on a.froleid = b.froleid ");
        comRoleSb.append(" where a.fusrgrpid in (").append(usrGrpIdSetStr).append(')');

        DB.query(DBRoute.base, comRoleSb.toString(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    // The nested computeIfAbsent calls create the inner map and set on first
                    // sight. For example, rows (7, app1, e1) and (7, app1, e2) give {7: {app1:
                    // {e1, e2}}}, and a repeated row adds nothing.
                    map.computeIfAbsent(rs.getLong("fusrgrpid"), k -> new HashMap<>())
                            .computeIfAbsent(rs.getString("fbizappid"), k -> new HashSet<>())
                            .add(rs.getString("fentitytypeid"));
                }
                return null;
            }
        });

        // 用户组已关联业务角色下的通用角色
        StringBuilder busiRoleComRoleSb = new StringBuilder();
        busiRoleComRoleSb.append("select a.fusrgrpid, c.fbizappid, c.fentitytypeid ");
        busiRoleComRoleSb.append(" from t_perm_usrgrpbizrole a ");
        busiRoleComRoleSb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid  = b.fid ");
        busiRoleComRoleSb.append(" inner join t_perm_rolepermdetial c on b.froleid = c.froleid ");
        busiRoleComRoleSb.append(" where a.fusrgrpid in (").append(usrGrpIdSetStr).append(')');

        // Second source: business role → common role through t_perm_bizrolecomrole, then that
        // role's permission details.
        DB.query(DBRoute.base, busiRoleComRoleSb.toString(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    map.computeIfAbsent(rs.getLong("fusrgrpid"), k -> new HashMap<>())
                            .computeIfAbsent(rs.getString("fbizappid"), k -> new HashSet<>())
                            .add(rs.getString("fentitytypeid"));
                }
                return null;
            }
        });

        // 用户组关联业务角色的权限
        StringBuilder busiRolePermSb = new StringBuilder();
        busiRolePermSb.append("select a.fusrgrpid, b.fbizappid, b.fentitytypeid ");
        busiRolePermSb.append(" from t_perm_usrgrpbizrole a ");
        busiRolePermSb.append(" inner join t_perm_bizroleperm b on  b.fid = a.fbizroleid ");
        busiRolePermSb.append(" where a.fusrgrpid in (").append(usrGrpIdSetStr).append(')');

        // Third source: permissions attached directly to the business role.
        DB.query(DBRoute.base, busiRolePermSb.toString(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    map.computeIfAbsent(rs.getLong("fusrgrpid"), k -> new HashMap<>())
                            .computeIfAbsent(rs.getString("fbizappid"), k -> new HashSet<>())
                            .add(rs.getString("fentitytypeid"));
                }
                return null;
            }
        });
        return map;
    }

    /**
     * 获取用户组id集合
     *
     * @param paramMap 参数，取其中的 userId
     * @return 该用户所属的用户组ID集合
     */
    public static Set<Long> getUsrGrpIdSet(Map<String, Object> paramMap) {
        // paramMap must be non-null. A missing or null userId queries with 0, and any value that
        // is not a Long throws ClassCastException at the cast.
        Long userId = 0L;
        if (null != paramMap.get("userId")) {
            userId = (Long) paramMap.get("userId");
        }
        // distinct in the SQL and the Set on the Java side both keep each group id once.
        return DB.query(DBRoute.basedata,
                new StringBuilder("select distinct fusergroupid from t_sec_usergroupstaff where fuserid = ? ")
                        .toString(),
                new Object[]{userId}, new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        Set<Long> set = new HashSet<>(8);
                        while (rs.next()) {
                            set.add(rs.getLong("fusergroupid"));
                        }
                        return set;
                    }
                });
    }

    /**
     * 两个条件之一满足获取角色和用户组[{用户组ID}]
     *
     * @param roleIdSet       角色ID集合
     * @param usrGrpIdSet     用户组ID集合
     * @param includeSubSet   包含子分类标识集合
     * @param dimIdSet        维度Id集合
     * @param dimTypeSet      维度类型集合
     * @param roleAssignUsrGrp true:角色分配到用户组
     * @return { List<UgRoleDim> }
     */
    public static List<UgRoleDim> getPURList(Set<String> roleIdSet, Set<String> includeSubSet,
                                             Set<Long> usrGrpIdSet, Set<Long> dimIdSet, Set<String> dimTypeSet,
                                             boolean roleAssignUsrGrp) {

        // The first condition is mandatory, and the optional conditions are OR-ed together inside
        // one "and ( ... )" group. With roleAssignUsrGrp true, the role ids are mandatory and
        // roleIdSet must be non-null. Otherwise the group ids are mandatory and usrGrpIdSet must
        // be non-null.
        StringBuilder sql = new StringBuilder(
                "select a.froleid, a.fdimtype, a.fincludesub, a.fusrgrpid, a.fdimid, a.fstarttime, a.fendtime ");
        sql.append(" from t_perm_usrgrprole a");
        StringBuilder whereStr = new StringBuilder("and (");
        List<Object> paramList = new ArrayList<>(8);
        if (roleAssignUsrGrp) {
            // An empty roleIdSet gives "in ('')" through inPlaceholders.
            String roleIdStr = inPlaceholders(roleIdSet.size());
            sql.append(" where a.froleid in (").append(roleIdStr).append(") ");
            paramList.addAll(roleIdSet);
            if (usrGrpIdSet != null && !usrGrpIdSet.isEmpty()) {
                List<String> collect = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                String usrGrpIdStr = String.join(",", collect);
                // Every optional clause ends with " or", which the trimming step below removes
                // from the last one.
                whereStr.append(" a.fusrgrpid in (").append(usrGrpIdStr).append(") or");
            }
        } else {
            List<String> collect = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String usrGrpIdStr = String.join(",", collect);
            sql.append(" where a.fusrgrpid in (").append(usrGrpIdStr).append(") ");
            if (roleIdSet != null && !roleIdSet.isEmpty()) {
                String roleIdStr = inPlaceholders(roleIdSet.size());
                whereStr.append(" a.froleid in (").append(roleIdStr).append(") or");
                // Role ids are bound first in either branch, because the group ids are inlined and
                // no earlier placeholder exists.
                paramList.addAll(roleIdSet);
            }
        }

        // The order of these appends (dimType, include-sub, dimId) must match the order in which
        // values are added to paramList, since the placeholders are positional.
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = inPlaceholders(dimTypeSet.size());
            whereStr.append(" a.fdimtype in (").append(dimTypeSetStr).append(") or");
            paramList.addAll(dimTypeSet);
        }
        if (null != includeSubSet && !includeSubSet.isEmpty()) {
            String includeSubStr = inPlaceholders(includeSubSet.size());
            whereStr.append(" a.fincludesub in (").append(includeSubStr).append(") or");
            paramList.addAll(includeSubSet);
        }
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIds = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdStr = String.join(",", dimIds);
            whereStr.append(" a.fdimid in (").append(dimIdStr).append(") or");
        }
        // If whereStr still ends with '(', no optional clause was added and the group is dropped.
        // Otherwise the trailing "or" is removed and ")" appended. Example: "and ( a.fusrgrpid in
        // (7) or" becomes "and ( a.fusrgrpid in (7) )".
        if (!Objects.equal('(', whereStr.charAt(whereStr.length() - 1))) {
            whereStr.deleteCharAt(whereStr.length() - 1).deleteCharAt(whereStr.length() - 1).append(')');
            sql.append(whereStr);
        }
        DataSet urDs = null;
        try {
            urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(),
                    paramList.toArray());
            List<UgRoleDim> list = new ArrayList<>(32);
            UgRoleDim one = null;
            Row rs = null;
            while (urDs.hasNext()) {
                rs = urDs.next();
                one = new UgRoleDim();
                one.setRoleId(rs.getString("froleid"));
                one.setDimType(rs.getString("fdimtype"));
                one.setIncludeSub(rs.getString("fincludesub"));
                one.setUsrGrpId(rs.getLong("fusrgrpid"));
                one.setDimId(rs.getLong("fdimid"));
                one.setStarttime(rs.getDate("fstarttime"));
                one.setEndtime(rs.getDate("fendtime"));
                list.add(one);
            }
            return list;
        } finally {
            // Closed in finally, so the data set is released on both success and failure.
            PermCommonUtil.closeDataSet(urDs);
        }
    }

    /**
     * 生成 in 条件的参数占位符；空集合时保持 in ('') 的写法，避免生成 in ()
     */
    private static String inPlaceholders(int count) {
        // Example: count 3 gives "?,?,?". Count 0 gives "''", so the SQL reads "in ('')" instead
        // of the invalid "in ()".
        if (count == 0) {
            return "''";
        }
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
