/*
 * Reads user-role assignment rows from t_perm_userrole and reshapes them for permission caching:
 * PermUserRole lists, sets of user or dimension ids, grouped maps, counts and composite string
 * keys. Most queries start from a "where 1=1" base and append optional conditions. Role ids,
 * dimension types and include flags are bound through inPlaceholders, while numeric user and
 * dimension ids are written directly into IN lists. getByDimAndOther is the shared loader behind
 * getByRoleAndDim and getByUserAndDim, and those two feed the grouping methods. Each DataSet
 * opened here is closed in a finally block through PermCommonUtil.closeDataSet, and one method
 * loads business objects through BusinessDataServiceHelper instead of SQL.
 */
package kd.bos.permission.cache.helper;

import com.alibaba.nacos.shaded.com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holder of static query methods only; it keeps no fields, so calls can be made in any order.
 */
public class OrgUserHelper {

    /**
     * 根据角色Id 分组获取用户角色数据
     *
     * @return Map<OrgId_IncludeSubOrg, List < PermUserRole>>
     */
    @Deprecated
    public static Map<String, List<PermUserRole>> getOrgUserMapByRoleAndDim(String roleId, String dimType) {
        // Null filters for include flag, users and dimension ids mean every user, every dimension
        // id and both flag values "0" and "1" are loaded for the role.
        List<PermUserRole> list = getByRoleAndDim(roleId, null, null, null, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }
        // The key joins org id and include flag, e.g. org 100 with flag "1" becomes "100_1", so
        // the same org granted with and without sub-orgs ends up in two separate lists.
        return list.stream().collect(Collectors.groupingBy(x -> x.getForgid() + "_" + x.getFisincludesuborg()));
    }

    /**
     * 根据组织ID获取到角色用户列表
     */
    public static Map<Long, List<PermUserRole>> getOrgUserMapByRoleAndDim(String roleId, List<Long> dimIdList, String dimType) {
        // Unlike the deprecated overload, this groups by org id alone, so rows for one org with
        // flag "0" and flag "1" share a single list; a non-empty dimIdList narrows the query.
        List<PermUserRole> list = getByRoleAndDim(roleId, null, null, dimIdList, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }
        return list.stream().collect(Collectors.groupingBy(PermUserRole::getForgid));
    }

    /**
     * Returns the distinct dimension ids (forgid) that carry at least one matching assignment, in
     * the order the database returns them; the LinkedHashSet drops repeats caused by several users
     * on the same id.
     */
    public static Set<Long> getDimIdSet(String roleId, List<Long> dimIdList, String dimType) {
        Set<Long> resultSet = new LinkedHashSet<>(8);

        StringBuilder sql = new StringBuilder("select a.forgid");
        sql.append(" from t_perm_userrole a");
        // For the org dimension, the inner joins keep only rows whose user exists in t_sec_user
        // and whose org exists in t_org_org; other dimension types skip both joins.
        boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
        if (isOrgDim) {
            sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
            sql.append(" inner join t_org_org c on a.forgid = c.fid ");
        }
        sql.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        List<String> roleIdList = StringUtils.isEmpty(roleId) ? null : Collections.singletonList(roleId);
        // With an empty roleId there is no real role filter, only froleid > ' ', which still
        // rejects rows whose role id is null or does not sort above a single space.
        if (CollectionUtils.isEmpty(roleIdList)) {
            sql.append(" and a.froleid > ' ' ");
        } else {
            sql.append(" and a.froleid in (").append(inPlaceholders(roleIdList, paramList)).append(")");
        }
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and a.fdimtype = ?");
            paramList.add(dimType);
        }
        // Only include-flag values "0" and "1" are accepted, and fuserid > 0 keeps only rows with
        // a positive user id.
        sql.append(" and a.fisincludesuborg in('0','1')");
        sql.append(" and a.fuserid > 0");

        if (!CollectionUtils.isEmpty(dimIdList)) {
            // Ids are written in as literal numbers, e.g. [10, 20] becomes "10,20"; they are not
            // added to paramList.
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdStr = String.join(",", dimIds);
            if (StringUtils.isNotEmpty(dimIdStr)) {
                sql.append(" and a.forgid in (").append(dimIdStr).append(")");
            }
        }

        // Only the role id and the dimension type are bound, so the array holds zero to two
        // strings, in the same order their placeholders were appended.
        String[] params = paramList.toArray(new String[paramList.size()]);

        DataSet urDs = null;
        try {
            urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(), params);
            Row rs;
            while (urDs.hasNext()) {
                rs = urDs.next();
                resultSet.add(rs.getLong("forgid"));
            }
        } finally {
            PermCommonUtil.closeDataSet(urDs);
        }

        return resultSet;
    }

    /**
     * 根据角色Id 分组获取用户角色数据
     *
     * @param roleId 角色ID
     * @return Map<UserId, List < PermUserRole>>
     */
    @Deprecated
    public static Map<Long, List<PermUserRole>> getUserOrgMapByRoleAndDim(String roleId, String dimType) {
        List<PermUserRole> list = getByRoleAndDim(roleId, null, null, null, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }
        return list.stream().collect(Collectors.groupingBy(PermUserRole::getFuserid));
    }

    /*
     * 根据用户集合获取数据分组
     *
     * */
    public static Map<Long, List<PermUserRole>> getUserOrgMapByRoleAndDim(String roleId, List<Long> userIdList, String dimType) {
        List<PermUserRole> list = getByRoleAndDim(roleId, null, userIdList, null, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }
        return list.stream().collect(Collectors.groupingBy(PermUserRole::getFuserid));
    }

    /**
     * Counterpart of getDimIdSet that returns distinct user ids. When userIdList is given, the
     * result is the subset of those users that hold a matching assignment.
     */
    public static Set<Long> getUserIdSet(String roleId, List<Long> userIdList, String dimType) {
        Set<Long> resultSet = new LinkedHashSet<>(8);

        StringBuilder sql = new StringBuilder("select a.fuserid");
        sql.append(" from t_perm_userrole a");
        boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
        if (isOrgDim) {
            sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
            sql.append(" inner join t_org_org c on a.forgid = c.fid ");
        }
        sql.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        List<String> roleIdList = StringUtils.isEmpty(roleId) ? null : Collections.singletonList(roleId);
        if (CollectionUtils.isEmpty(roleIdList)) {
            sql.append(" and a.froleid > ' ' ");
        } else {
            sql.append(" and a.froleid in (").append(inPlaceholders(roleIdList, paramList)).append(")");
        }
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and a.fdimtype = ?");
            paramList.add(dimType);
        }
        sql.append(" and a.fisincludesuborg in('0','1')");

        // A non-empty userIdList replaces the fuserid > 0 condition with an explicit IN list of
        // the given ids.
        if (!CollectionUtils.isEmpty(userIdList)) {
            List<String> collect = userIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", collect);
            sql.append(" and a.fuserid in (").append(userIdStr).append(")");
        } else {
            sql.append(" and a.fuserid > 0");
        }

        String[] params = paramList.toArray(new String[paramList.size()]);

        DataSet urDs = null;
        try {
            urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(), params);
            Row rs;
            while (urDs.hasNext()) {
                rs = urDs.next();
                resultSet.add(rs.getLong("fuserid"));
            }
        } finally {
            PermCommonUtil.closeDataSet(urDs);
        }

        return resultSet;
    }


    /*
     * 根据查询条件获取用户角色关联数据
     *
     * */
    public static List<PermUserRole> getByDimAndOther(List<String> roleIdList, List<String> includeSubList, List<Long> userIdList, List<Long> dimIdList, String dimType) {
        // A null or empty roleIdList or includeSubList falls back to a broad default (role id
        // above ' ', flags "0"/"1"). Likewise a null or empty userIdList falls back to fuserid >
        // 0. An empty dimIdList or dimType adds no condition at all.
        boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
        StringBuilder sql = new StringBuilder("select a.froleid, a.fdimtype, a.fisincludesuborg, a.fuserid, a.forgid, a.fstarttime, a.fendtime, a.fid ");
        sql.append(" from t_perm_userrole a");
        if (isOrgDim) {
            sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
            sql.append(" inner join t_org_org c on a.forgid = c.fid ");
        }
        sql.append(" where 1=1 ");
        // Bound values must follow placeholder order: role ids first, then dimension type, then
        // include flags.
        List<Object> paramList = new ArrayList<>(8);
        if (CollectionUtils.isEmpty(roleIdList)) {
            sql.append(" and a.froleid > ' ' ");
        } else {
            sql.append(" and a.froleid in (").append(inPlaceholders(roleIdList, paramList)).append(")");
        }
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and a.fdimtype = ?");
            paramList.add(dimType);
        }
        if (CollectionUtils.isEmpty(includeSubList)) {
            sql.append(" and a.fisincludesuborg in('0','1')");
        } else {
            sql.append(" and a.fisincludesuborg in (").append(inPlaceholders(includeSubList, paramList)).append(")");
        }

        if (!CollectionUtils.isEmpty(userIdList)) {
            List<String> collect = userIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", collect);
            sql.append(" and a.fuserid in (").append(userIdStr).append(")");
        } else {
            sql.append(" and a.fuserid > 0");
        }

        if (!CollectionUtils.isEmpty(dimIdList)) {
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdStr = String.join(",", dimIds);
            sql.append(" and a.forgid in (").append(dimIdStr).append(")");
        }

        // All bound values here are strings, because user and org ids never go through paramList.
        String[] params = paramList.toArray(new String[paramList.size()]);

        DataSet urDs = null;
        try {
            urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(), params);
            // Each row becomes one PermUserRole with all eight selected columns copied. Nothing is
            // deduplicated, so a user holding one role on three orgs yields three entries.
            List<PermUserRole> list = new ArrayList<>(32);
            Row rs;
            PermUserRole one = null;
            while (urDs.hasNext()) {
                rs = urDs.next();
                one = new PermUserRole();
                one.setFroleid(rs.getString("froleid"));
                one.setFdimtype(rs.getString("fdimtype"));
                one.setFisincludesuborg(rs.getString("fisincludesuborg"));
                one.setFuserid(rs.getLong("fuserid"));
                one.setForgid(rs.getLong("forgid"));
                one.setFstarttime(rs.getDate("fstarttime"));
                one.setFendtime(rs.getDate("fendtime"));
                one.setFid(rs.getString("fid"));
                list.add(one);
            }
            return list;
        } finally {
            PermCommonUtil.closeDataSet(urDs);
        }
    }

    /**
     * Loads assignments anchored on either roles or users. With roleAssignUser set, the role set
     * is the required filter and the user set becomes an optional condition; otherwise the user
     * set is required and the role set is optional. The optional conditions are joined with OR, so
     * a row must match the anchor plus any one of them.
     */
    public static List<PermUserRole> getPURList(Set<String> roleIdSet, Set<String> includeSubSet, Set<Long> userIdSet, Set<Long> dimIdSet, Set<String> dimTypeSet,
                                                boolean roleAssignUser) {
        StringBuilder sql = new StringBuilder("select a.froleid, a.fdimtype, a.fisincludesuborg, a.fuserid, a.forgid, a.fstarttime, a.fendtime, a.fid ");
        sql.append(" from t_perm_userrole a");
        // whereStr starts as "and (" and collects optional conditions, each ending in " or". If
        // none are added it still ends with '(' and is never appended to the query.
        StringBuilder whereStr = new StringBuilder("and (");
        List<Object> paramList = new ArrayList<>(8);
        if (roleAssignUser) {
            // An empty roleIdSet makes inPlaceholders bind a single empty string, so the anchor
            // then matches only rows whose role id equals "".
            sql.append(" where a.froleid in (").append(inPlaceholders(roleIdSet, paramList)).append(") ");
            if (userIdSet != null && !userIdSet.isEmpty()) {
                List<String> collect = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                String userIdStr = String.join(",", collect);
                whereStr.append(" a.fuserid in (").append(userIdStr).append(") or");
            }
        } else {
            // In this branch userIdSet is read without a null check, so callers must pass a
            // non-null set.
            List<String> collect = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", collect);
            sql.append(" where a.fuserid in (").append(userIdStr).append(") ");
            if (roleIdSet != null && !roleIdSet.isEmpty()) {
                whereStr.append(" a.froleid in (").append(inPlaceholders(roleIdSet, paramList)).append(") or");
            }
        }

        // Parameter order follows the append order: role ids (anchor or optional), then dimension
        // types, then include flags.
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            whereStr.append(" a.fdimtype in (").append(inPlaceholders(dimTypeSet, paramList)).append(") or");
        }

        if (null != includeSubSet && !includeSubSet.isEmpty()) {
            whereStr.append(" a.fisincludesuborg in (").append(inPlaceholders(includeSubSet, paramList)).append(") or");
        }

        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIds = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdStr = String.join(",", dimIds);
            whereStr.append(" a.forgid in (").append(dimIdStr).append(") or");
        }

        // 去掉末尾的 "or" 并闭合括号
        if (!Objects.equal('(', whereStr.charAt(whereStr.length() - 1))) {
            whereStr.deleteCharAt(whereStr.length() - 1).deleteCharAt(whereStr.length() - 1).append(')');
            sql.append(whereStr);
        }

        DataSet urDs = null;
        try {
            // paramList is handed over directly as an Object array, rather than being converted to
            // String[] as in the other loaders.
            urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(), paramList.toArray());
            List<PermUserRole> list = new ArrayList<>(32);
            Row rs;
            PermUserRole one = null;
            while (urDs.hasNext()) {
                rs = urDs.next();
                // Rows map to PermUserRole exactly as in getByDimAndOther, with no deduplication.
                one = new PermUserRole();
                one.setFroleid(rs.getString("froleid"));
                one.setFdimtype(rs.getString("fdimtype"));
                one.setFisincludesuborg(rs.getString("fisincludesuborg"));
                one.setFuserid(rs.getLong("fuserid"));
                one.setForgid(rs.getLong("forgid"));
                one.setFstarttime(rs.getDate("fstarttime"));
                one.setFendtime(rs.getDate("fendtime"));
                one.setFid(rs.getString("fid"));
                list.add(one);
            }
            return list;
        } finally {
            PermCommonUtil.closeDataSet(urDs);
        }
    }

    /**
     * 获取用户角色单据数据
     *
     * @param roleIdSet      角色ID集合
     * @param includeSubSet  包含子集标识
     * @param userIdSet      用户ID集合
     * @param dimIdSet       维度ID集合
     * @param dimTypeSet     维度类型集合
     * @return Map<roleId@@userId@@dimId@@dimType, List < DynamicObject>>
     */
    public static Map<String, List<DynamicObject>> getByDimAndOtherMap(Set<String> roleIdSet, Set<String> includeSubSet, Set<Long> userIdSet, Set<Long> dimIdSet, Set<String> dimTypeSet) {

        List<QFilter> qfilterList = new ArrayList<>(8);

        // Filters use entity field names of perm_userrole_multype rather than table columns. Empty
        // sets fall back to broad defaults like the SQL loaders, except dimTypeSet, which adds no
        // filter when empty.
        if (CollectionUtils.isEmpty(roleIdSet)) {
            qfilterList.add(new QFilter("role", ">", " "));
        } else {
            qfilterList.add(new QFilter("role", "in", roleIdSet));
        }

        if (!CollectionUtils.isEmpty(dimTypeSet)) {
            qfilterList.add(new QFilter("itemclasstypefield", "in", dimTypeSet));
        }

        if (CollectionUtils.isEmpty(includeSubSet)) {
            qfilterList.add(new QFilter("includesuborg", "in", Sets.newHashSet("0", "1")));
        } else {
            qfilterList.add(new QFilter("includesuborg", "in", includeSubSet));
        }

        if (CollectionUtils.isEmpty(userIdSet)) {
            qfilterList.add(new QFilter("user", ">", 0));
        } else {
            qfilterList.add(new QFilter("user", "in", userIdSet));
        }

        if (CollectionUtils.isEmpty(dimIdSet)) {
            qfilterList.add(new QFilter("itemclass", ">", 0));
        } else {
            qfilterList.add(new QFilter("itemclass", "in", dimIdSet));
        }

        // The selected fields are passed as one comma-separated string and decide which properties
        // the loaded objects carry.
        StringBuilder selectedField = new StringBuilder("id").append(",");
        selectedField.append("role").append(",");
        selectedField.append("user").append(",");
        selectedField.append("itemclass").append(",");
        selectedField.append("itemclasstypefield").append(",");
        selectedField.append("includesuborg").append(",");
        selectedField.append("starttime").append(",");
        selectedField.append("endtime").append(",");
        selectedField.append("source").append(",");
        selectedField.append("bizroleid").append(",");

        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_userrole_multype", selectedField.toString(), qfilterList.toArray(new QFilter[]{}));

        // A null or empty load result gives an empty map, so callers never receive null.
        if (null == arrDObj || 0 == arrDObj.length) {
            return new HashMap<>(1);
        }

        Map<String, List<DynamicObject>> map = new HashMap<>(arrDObj.length);
        StringBuilder key = null;
        List<DynamicObject> vList = null;

        for (DynamicObject dobj : arrDObj) {
            key = new StringBuilder();
            // Key example: role "R1", user 100, itemclass 200 and type "bos_org" give
            // "R1@@100@@200@@bos_org". includesuborg is not part of the key, so rows that differ
            // only in that flag share one list.
            key.append(dobj.get("role_id")).append("@@");
            key.append(dobj.get("user_id")).append("@@");
            key.append(dobj.get("itemclass_id")).append("@@");
            key.append(dobj.get("itemclasstypefield"));

            vList = map.get(key.toString());

            // The first object for a key starts a new list and later ones are appended, so each
            // list keeps load order.
            if (CollectionUtils.isEmpty(vList)) {
                vList = new ArrayList<>(8);
                vList.add(dobj);
                map.put(key.toString(), vList);
            } else {
                vList.add(dobj);
            }
        }

        return map;
    }

    /*
     * 根据查询条件获取用户角色关联数据
     *
     * */
    public static List<PermUserRole> getByRoleAndDim(String roleId, List<String> includeSubList, List<Long> userIdList, List<Long> dimIdList, String dimType) {
        // A null or empty roleId becomes a null list, so getByDimAndOther applies its broad role
        // default instead of matching an empty id.
        List<String> roleIdList = StringUtils.isEmpty(roleId) ? null : Collections.singletonList(roleId);
        return getByDimAndOther(roleIdList, includeSubList, userIdList, dimIdList, dimType);
    }

    /**
     * 根据用户Id 获取用户角色数据，按组织分组
     *
     * @return Map<OrgId_IncludeSubOrg, List < PermUserRole>>
     */
    @Deprecated
    public static Map<String, List<PermUserRole>> getOrgRoleMapByRoleAndDim(Long userId, String dimType) {
        List<PermUserRole> list = getByUserAndDim(userId, null, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }
        // Same org-and-flag key as getOrgUserMapByRoleAndDim, e.g. "100_0", but built from a
        // single user's assignments across roles.
        return list.stream().collect(Collectors.groupingBy(x -> x.getForgid() + "_" + x.getFisincludesuborg()));
    }

    public static Map<Long, List<PermUserRole>> getOrgRoleMapByRoleAndDim(Long userId, List<Long> dimIdList, String dimType) {
        List<PermUserRole> list = getByUserAndDim(userId, dimIdList, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }
        // Groups one user's assignments by org id only; flag "0" and "1" rows for one org share a
        // list.
        return list.stream().collect(Collectors.groupingBy(PermUserRole::getForgid));
    }

    public static List<PermUserRole> getByUserAndDim(Long userId, List<Long> dimIdList, String dimType) {
        // userId is wrapped in a one-element list, so the user filter is always an explicit IN
        // list, while role and include flags use their broad defaults.
        return getByDimAndOther(null, null, Collections.singletonList(userId), dimIdList, dimType);
    }

    /**
     * 获取角色下用户组织关联数量
     *
     * @param roleId  角色ID
     * @param dimType 维度类型
     */
    public static Long getCountByRoleId(String roleId, String dimType) {
        // Passes the column name to getCountById, which counts rows where that column equals
        // roleId.
        return getCountById(roleId, dimType, "froleid");
    }

    /**
     * 获取用户下用户角色关联数量
     *
     * @param userId  用户ID
     * @param dimType 维度类型
     */
    public static Long getCountByUserId(Long userId, String dimType) {
        return getCountById(userId, dimType, "fuserid");
    }

    /**
     * queryFieldKey is spliced in as a column name, and the only callers pass the fixed strings
     * "froleid" and "fuserid"; id is bound as a parameter of whatever type the caller supplies.
     */
    private static Long getCountById(Object id, String dimType, String queryFieldKey) {
        StringBuilder sql = new StringBuilder("select count(*) num from t_perm_userrole where ").append(queryFieldKey).append(" = ? ");
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(id);
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and fdimtype = ? ");
            paramList.add(dimType);
        }
        Object[] params = paramList.toArray(new Object[paramList.size()]);
        // Runs on DBRoute.base and returns the num column of the first row, or 0L if the result
        // set is empty.
        return DB.query(DBRoute.base, sql.toString(), params, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getLong("num");
                }
                return 0L;
            }
        });
    }

    /**
     * Maps each dimension type to the set of dimension ids assigned under the role; an empty
     * roleId returns an empty map without querying.
     */
    public static Map<String, Set<Long>> getRoleAssignDim(String roleId, String dimType) {
        Map<String, Set<Long>> result = new HashMap<>(10);
        if (StringUtils.isEmpty(roleId)) {
            return result;
        }

        boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
        // The second element returned by PermCommonUtil.getSuitableDimType, not dimType itself, is
        // what gets bound as the dimension type parameter.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);

        List<Object> paramList = new ArrayList<>(8);
        paramList.add(roleId);
        StringBuilder sql = new StringBuilder("select a.fdimtype,a.forgid from t_perm_userrole a ");

        // Only t_org_org is joined here, so the org dimension filters out missing orgs but does
        // not check the user table.
        if (isOrgDim) {
            sql.append(" inner join t_org_org b on a.forgid = b.fid ");
        }
        sql.append(" where a.froleid = ? ");
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and a.fdimtype = ? ");
            paramList.add(suitableDimType[1]);
        }
        Object[] params = paramList.toArray();
        DataSet dataSet = null;
        try {
            // distinct() on the DataSet removes repeated (type, id) pairs from several users
            // before they are collected.
            dataSet = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(), params).distinct();
            Row rs;
            while (dataSet.hasNext()) {
                rs = dataSet.next();
                String fdimtype = rs.getString("fdimtype");
                Long forgid = rs.getLong("forgid");
                // Example: rows ("bos_org", 100) and ("bos_org", 200) give {"bos_org": {100,
                // 200}}.
                result.computeIfAbsent(fdimtype, k -> new HashSet<>(10)).add(forgid);
            }

            return result;
        } finally {
            PermCommonUtil.closeDataSet(dataSet);
        }
    }

    /**
     * Returns the distinct users assigned the role. The join to t_perm_ctrltype keeps only rows
     * whose dimension type is a control type with fsystreefilter = '1'.
     */
    public static Set<Long> getRoleAssignUser(String roleId, boolean onlyOrgDim) {
        Set<Long> result = new HashSet<>(10);
        if (StringUtils.isEmpty(roleId)) {
            return result;
        }
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(roleId);

        StringBuilder sql = new StringBuilder("select a.fuserid from t_perm_userrole a ");
        sql.append(" join t_perm_ctrltype ct on (a.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') ");
        // onlyOrgDim both joins t_org_org and pins the dimension type to "bos_org", and it adds
        // exactly one parameter after roleId.
        if (onlyOrgDim) {
            sql.append(" inner join t_org_org b on a.forgid = b.fid ");
        }
        sql.append(" where a.froleid = ? ");
        if (onlyOrgDim) {
            sql.append(" and a.fdimtype = ? ");
            paramList.add("bos_org");
        }
        Object[] params = paramList.toArray();
        DataSet dataSet = null;
        try {
            dataSet = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(), params).distinct();
            Row rs;
            while (dataSet.hasNext()) {
                rs = dataSet.next();
                result.add(rs.getLong("fuserid"));
            }

            return result;
        } finally {
            PermCommonUtil.closeDataSet(dataSet);
        }
    }

    /**
     * Builds strings "type$dimId$x", where x is the role id when containRole is true and the user
     * id otherwise; e.g. type "bos_org", org 100, user 7 gives "bos_org$100$7". Every filter set
     * is optional, and a null or empty set applies no condition.
     */
    public static Set<String> getDimUserStrSet(Set<String> roleIdSet, Set<String> queryDBDimTypeSet, Set<Long> queryDBDimIdSet, Set<Long> queryDBUserIdSet, boolean containRole) {
        StringBuilder sql = new StringBuilder("select forgid, fdimtype, fuserid,froleid from t_perm_userrole where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);

        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            sql.append(" and froleid in (").append(inPlaceholders(roleIdSet, paramList)).append(")");
        }

        if (null != queryDBDimTypeSet && !queryDBDimTypeSet.isEmpty()) {
            // Dimension types are copied into a List so they fit the Collection<String> parameter
            // of inPlaceholders; the binding order is role ids, then types.
            List<String> queryDBDimTypeList = queryDBDimTypeSet.stream().map(String::valueOf).collect(Collectors.toList());
            sql.append(" and fdimtype in (").append(inPlaceholders(queryDBDimTypeList, paramList)).append(")");
        }

        if (null != queryDBUserIdSet && !queryDBUserIdSet.isEmpty()) {
            List<String> queryDBUserIdList = queryDBUserIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String queryDBUserIdStr = String.join(",", queryDBUserIdList);
            sql.append(" and fuserid in (").append(queryDBUserIdStr).append(")");
        }

        if (null != queryDBDimIdSet && !queryDBDimIdSet.isEmpty()) {
            List<String> queryDBDimIdList = queryDBDimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String queryDBDimIdStr = String.join(",", queryDBDimIdList);
            sql.append(" and forgid in (").append(queryDBDimIdStr).append(")");
        }

        // Runs on DBRoute.permission, not the basedata route of the DataSet loaders. The HashSet
        // collapses duplicates, e.g. one user holding two roles on the same org yields one string
        // when containRole is false.
        return DB.query(DBRoute.permission, sql.toString(), paramList.toArray(), resultSet -> {
            Set<String> set = new HashSet<>(8);
            while (resultSet.next()) {
                long forgid = resultSet.getLong("forgid");
                String fdimtype = resultSet.getString("fdimtype");
                if(containRole){
                    String froleid = resultSet.getString("froleid");
                    set.add(fdimtype + "$" + forgid + "$" +froleid);
                }else{
                    long fuserid = resultSet.getLong("fuserid");
                    set.add(fdimtype + "$" + forgid + "$" + fuserid);
                }

            }
            return set;
        });
    }

    // 为 in 条件生成 "?,?,..." 占位符，并把取值加入参数列表；空集合时按空字符串匹配
    private static String inPlaceholders(Collection<String> values, List<Object> paramList) {
        // Example: ["a","b"] adds both values and returns "?,?". Callers must append each
        // placeholder string at the moment its values are added, so the bindings stay in SQL
        // order.
        if (values.isEmpty()) {
            paramList.add("");
            return "?";
        }
        paramList.addAll(values);
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }

}
