package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

public class PermRoleHelper {

    /**
     * Dispatches on queryType. Joins are added only when their select flag is set, while later
     * filters name the aliases b, c, d, os and sc. The caller must set the flags that match the
     * filters it passes. For example, userId filters on c.fuserid, so it needs
     * selectTSecUserGroupStaff, and the sc join itself refers to c.
     */
    private static Map<String, Object> getUsrGrpCommRoleInfoMap(Map<String, Object> param) {
        String queryType = (String)param.get("queryType");
        if ("getPermLevelHash".equals(queryType)) {
            return getUsrGrpPermLevelHashMap(param);
        }
        Map<String, Object> resultMap = new HashMap(8);
        if ("getRoleIdSet".equals(queryType)) {
            Set<String> usrGrpRoleIdSet = getUsrGrpRoleIdSet(param);
            // The intersection is taken only when at least one of appId, entityNum or permItemId
            // is given; otherwise all of the user's group roles are returned.
            if (null != param.get("appId") || null != param.get("entityNum") || null != param.get("permItemId")) {
                //用户组角色与按应用、实体或权限项过滤出的角色取交集
                Set<String> roleIdByAppEntPermItem = getRoleIdByAppEntPermItem(param);
                // Guava returns an unmodifiable view, so callers cannot add to the returned
                // roleIdSet.
                usrGrpRoleIdSet = Sets.intersection(usrGrpRoleIdSet, roleIdByAppEntPermItem);
            }
            resultMap.put("roleIdSet", usrGrpRoleIdSet);
            return resultMap;
        }
        Set<Long> allDimIdSet = null;
        Set<Long> includesubDimIdSet = null;
        Map<Long, Boolean> dimIdIncludesubMap = null;
        Set<Long> userIdSet = null;
        Set<String> permItemIdSet = null;
        Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = null;
        // Only the containers for this queryType are created; the rest stay null, and the row
        // handler touches only the ones for the same queryType.
        if ("getDimIncludeSubInfo".equals(queryType)) {
            resultMap.put("allDimIdSet", new HashSet(8));
            resultMap.put("includesubDimIdSet", new HashSet(8));
            resultMap.put("dimIdIncludesubMap", new HashMap(8));
            allDimIdSet = (Set)resultMap.get("allDimIdSet");
            includesubDimIdSet = (Set)resultMap.get("includesubDimIdSet");
            dimIdIncludesubMap = (Map)resultMap.get("dimIdIncludesubMap");
        } else if ("getUserIdSet".equals(queryType)) {
            resultMap.put("userIdSet", new HashSet(8));
            userIdSet = (Set)resultMap.get("userIdSet");
        } else if ("getPermItemIdSet".equals(queryType)) {
            resultMap.put("permItemIdSet", new HashSet(8));
            permItemIdSet = (Set)resultMap.get("permItemIdSet");
        } else if ("getRoleDimIncludeSubMap".equals(queryType)) {
            resultMap.put("roleDimIncludeSubMap", new HashMap(8));
            roleDimIncludeSubMap = (Map)resultMap.get("roleDimIncludeSubMap");
        }

        // The anonymous handler can capture only effectively final locals, and the variables above
        // are reassigned, so they are copied here.
        final Map<Long, Boolean> finalDimIdIncludesubMap = dimIdIncludesubMap;
        final Set<Long> finalAllDimIdSet = allDimIdSet;
        final Set<Long> finalIncludesubDimIdSet = includesubDimIdSet;
        final Set<Long> finalUserIdSet = userIdSet;
        final Set<String> finalPermItemIdSet = permItemIdSet;
        final Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;
        List<Object> paramList = new ArrayList(8);
        StringBuilder sb = new StringBuilder();
        if ("getDimIncludeSubInfo".equals(queryType)) {
            sb.append("select distinct a.fdimid, a.fincludesub ");
        } else if ("getUserIdSet".equals(queryType)) {
            sb.append("select distinct c.fuserid ");
        } else if ("getPermItemIdSet".equals(queryType)) {
            sb.append("select distinct d.fpermitemid ");
        } else if ("getRoleDimIncludeSubMap".equals(queryType)) {
            sb.append("select distinct a.froleid, a.fdimid, a.fincludesub ");
        }

        // enableValidateTime must always be present; a missing value fails on unboxing.
        final boolean enableValidateTime = (Boolean)param.get("enableValidateTime");
        if (enableValidateTime) {
            // Validity periods are checked in Java after the query, so the same role or dimension
            // can come back on several rows, one per period. The result sets absorb these
            // duplicates.
            sb.append(", a.fstarttime, a.fendtime ");
        }

        sb.append("from t_perm_usrgrprole a ");
        Object selectTPermRole = param.get("selectTPermRole");
        if (null != selectTPermRole) {
            sb.append("inner join t_perm_role b on b.fid = a.froleid  ");
        }

        Object selectTSecUserGroupStaff = param.get("selectTSecUserGroupStaff");
        if (null != selectTSecUserGroupStaff) {
            sb.append("inner join t_sec_usergroupstaff c on c.fusergroupid = a.fusrgrpid ");
        }

        Object selectTPermRolePermDetail = param.get("selectTPermRolePermDetail");
        if (null != selectTPermRolePermDetail) {
            sb.append("inner join t_perm_rolepermdetial d on d.froleid = a.froleid ");
        }

        Object selectTOrgStructure = param.get("selectTOrgStructure");
        if (null != selectTOrgStructure) {
            sb.append("inner join t_org_structure os on os.forgid = a.fdimid ");
        }

        Object selectTSecUser = param.get("selectTSecUser");
        if (null != selectTSecUser) {
            sb.append("inner join t_sec_user sc on sc.fid = c.fuserid ");
        }

        // Lets every optional filter below start with " and".
        sb.append("where 1=1 ");
        Object userId = param.get("userId");
        if (null != userId) {
            sb.append(" and c.fuserid = ? ");
            paramList.add(userId);
        }

        Object roleIdList = param.get("roleIdList");
        if (null != roleIdList) {
            List<String> roleIds = (List)((List)roleIdList).stream().map(String::valueOf).collect(Collectors.toList());
            if (null != roleIds && !roleIds.isEmpty()) {
                // Placeholders and bound values are appended in the same order as the clauses,
                // which keeps paramList aligned with the question marks.
                sb.append(" and a.froleid in (").append(String.join(",", Collections.nCopies(roleIds.size(), "?"))).append(")");
                paramList.addAll(roleIds);
            }
        }

        Object roleNumberList = param.get("roleNumberList");
        if (null != roleNumberList) {
            List<String> roleNumbers = (List)((List)roleNumberList).stream().map(String::valueOf).collect(Collectors.toList());
            if (null != roleNumbers && !roleNumbers.isEmpty()) {
                sb.append(" and b.fnumber in (").append(String.join(",", Collections.nCopies(roleNumbers.size(), "?"))).append(")");
                paramList.addAll(roleNumbers);
            }
        }

        List<Long> dimIdList = (List)param.get("dimIdList");
        if (null != dimIdList && !dimIdList.isEmpty()) {
            List<String> dimIds = (List)dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            if (null != dimIds && !dimIds.isEmpty()) {
                sb.append(" and a.fdimid in (").append(String.join(",", Collections.nCopies(dimIds.size(), "?"))).append(")");
                paramList.addAll(dimIds);
            }
        }

        Object includeSub = param.get("includeSub");
        if (null != includeSub) {
            sb.append(" and a.fincludesub = ? ");
            paramList.add(includeSub);
        }

        List<String> dimTypeList = (List)param.get("dimTypeList");
        if (null != dimTypeList && !dimTypeList.isEmpty()) {
            sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeList.size(), "?"))).append(")");
            paramList.addAll(dimTypeList);
        }

        Object appId = param.get("appId");
        if (null != appId) {
            sb.append(" and d.fbizappid = ? ");
            paramList.add(appId);
        }

        Object entityNum = param.get("entityNum");
        if (null != entityNum) {
            sb.append(" and d.fentitytypeid = ? ");
            paramList.add(entityNum);
        }

        Object permItemId = param.get("permItemId");
        if (null != permItemId) {
            sb.append(" and d.fpermitemid = ? ");
            paramList.add(permItemId);
        }

        Object orgView = param.get("orgView");
        if (null != orgView) {
            sb.append(" and os.fviewid = ? ");
            // The second element of the resolved view id must parse as a Long.
            String[] suitableViewId = OrgHelper.getSuitableViewId(String.valueOf(orgView));
            paramList.add(Long.valueOf(suitableViewId[1]));
        }

        Object enable = param.get("enable");
        if (null != enable) {
            sb.append(" and b.fenable = ? ");
            paramList.add(enable);
        }

        Object userEnable = param.get("userEnable");
        if (null != userEnable) {
            sb.append(" and sc.fenable = ? ");
            paramList.add(userEnable);
        }

        Object usrGrpIdSet = param.get("usrGrpIdSet");
        if (null != usrGrpIdSet) {
            // The string copy serves only the emptiness check; both the placeholder count and the
            // bound values come from the original set.
            Set<String> usrGrpIds = (Set)((Set)usrGrpIdSet).stream().map(String::valueOf).collect(Collectors.toSet());
            if (null != usrGrpIds && !usrGrpIds.isEmpty()) {
                Set<Object> usrGrpIdValues = (Set)usrGrpIdSet;
                sb.append(" and a.fusrgrpid in (").append(String.join(",", Collections.nCopies(usrGrpIdValues.size(), "?"))).append(")");
                paramList.addAll(usrGrpIdValues);
            }
        }

        DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while(rs.next()) {
                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        // Keeps the first 19 characters, the length of "yyyy-MM-dd HH:mm:ss", so a
                        // trailing fraction such as ".0" is dropped. A non-empty value shorter
                        // than 19 characters throws. An empty value gives a null bound.
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }

                    if ("getDimIncludeSubInfo".equals(queryType)) {
                        // getLong returns 0 for a SQL NULL.
                        Long dimId = rs.getLong("fdimid");
                        finalAllDimIdSet.add(dimId);
                        String includeSubStr = rs.getString("fincludesub");
                        // Normalises the flag: null, empty or "0" means false, and any other value
                        // means true.
                        includeSubStr = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? "1" : "0";
                        Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? Boolean.TRUE : Boolean.FALSE;
                        if (Boolean.TRUE.equals(includeSub)) {
                            finalIncludesubDimIdSet.add(dimId);
                        }

                        // True wins. Once a dimension is recorded with includesub on, a later row
                        // with it off for the same dimension does not reset it.
                        if (null != finalDimIdIncludesubMap.get(dimId) && Boolean.TRUE.equals(finalDimIdIncludesubMap.get(dimId))) {
                            continue;
                        }

                        finalDimIdIncludesubMap.put(dimId, includeSub);
                    } else if ("getUserIdSet".equals(queryType)) {
                        finalUserIdSet.add(rs.getLong("fuserid"));
                    } else if ("getPermItemIdSet".equals(queryType)) {
                        finalPermItemIdSet.add(rs.getString("fpermitemid"));
                    } else if ("getRoleDimIncludeSubMap".equals(queryType)) {
                        String froleid = rs.getString("froleid");
                        Long dimId = rs.getLong("fdimid");
                        String includeSubStr = rs.getString("fincludesub");
                        includeSubStr = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? "1" : "0";
                        Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? Boolean.TRUE : Boolean.FALSE;
                        // Same true-wins rule per role: true always overwrites, and false is
                        // stored only when the dimension has no entry yet.
                        if (Boolean.TRUE.equals(includeSub)) {
                            ((Map)finalRoleDimIncludeSubMap.computeIfAbsent(froleid, (k) -> {
                                return new HashMap(8);
                            })).put(dimId, includeSub);
                        } else {
                            ((Map)finalRoleDimIncludeSubMap.computeIfAbsent(froleid, (k) -> {
                                return new HashMap(8);
                            })).putIfAbsent(dimId, includeSub);
                        }
                    }
                }

                return null;
            }
        });
        return resultMap;
    }

    /**
     * Returns an empty set without querying when userId is absent or the user belongs to no group.
     * userId must be a Long.
     */
    private static Set<String> getUsrGrpRoleIdSet(Map<String, Object> param) {
        Object userIdObj = param.get("userId");
        if (null == userIdObj) {
            return new HashSet(1);
        } else {
            Long userId = (Long)userIdObj;
            Set<Long> usrGrpIdSet = UserHelper.getUsrGrpId(userId);
            if (null != usrGrpIdSet && !usrGrpIdSet.isEmpty()) {
                List<Object> paramList = new ArrayList(8);
                StringBuilder sb = new StringBuilder();
                sb.append("select distinct a.froleid ");
                final boolean enableValidateTime = (Boolean)param.get("enableValidateTime");
                if (enableValidateTime) {
                    sb.append(", a.fstarttime, a.fendtime ");
                }

                sb.append(" from t_perm_role b");
                sb.append(" inner join t_perm_usrgrprole a on a.froleid = b.fid");
                Object selectTOrgStructure = param.get("selectTOrgStructure");
                if (null != selectTOrgStructure) {
                    sb.append(" inner join t_org_structure os on os.forgid = a.fdimid ");
                }

                // Only enabled roles are considered, whatever the caller passes.
                sb.append(" where b.fenable ='1' ");
                List<String> dimTypeList = (List)param.get("dimTypeList");
                if (null != dimTypeList && !dimTypeList.isEmpty()) {
                    sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeList.size(), "?"))).append(")");
                    paramList.addAll(dimTypeList);
                }

                List<Long> dimIdList = (List)param.get("dimIdList");
                if (null != dimIdList && !dimIdList.isEmpty()) {
                    List<String> dimIds = (List)dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
                    if (null != dimIds && !dimIds.isEmpty()) {
                        // Here placeholders are counted from dimIdList and its Long values are
                        // bound directly; the string list only guards against emptiness.
                        sb.append(" and a.fdimid in (").append(String.join(",", Collections.nCopies(dimIdList.size(), "?"))).append(")");
                        paramList.addAll(dimIdList);
                    }
                }

                Object includeSub = param.get("includeSub");
                if (null != includeSub) {
                    sb.append(" and a.fincludesub = ? ");
                    paramList.add(includeSub);
                }

                List<Long> usrGrpIdList = new ArrayList(usrGrpIdSet);
                // usrGrpIdList is non-empty at this point, so the IN list always has at least one
                // placeholder.
                sb.append(" and a.fusrgrpid in(").append(String.join(",", Collections.nCopies(usrGrpIdList.size(), "?"))).append(')');
                paramList.addAll(usrGrpIdList);
                Object orgView = param.get("orgView");
                if (null != orgView) {
                    sb.append(" and os.fviewid = ? ");
                    String[] suitableViewId = OrgHelper.getSuitableViewId(String.valueOf(orgView));
                    paramList.add(Long.valueOf(suitableViewId[1]));
                }

                return (Set)DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        Set<String> set = new HashSet(8);

                        // A role appears if at least one of its rows is inside its validity
                        // period; the set collapses repeats.
                        while(rs.next()) {
                            if (enableValidateTime) {
                                String startTimeStr = rs.getString("fstarttime");
                                String endTimeStr = rs.getString("fendtime");
                                Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                                Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                                if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                                    continue;
                                }
                            }

                            String froleid = rs.getString("froleid");
                            set.add(froleid);
                        }

                        return set;
                    }
                });
            } else {
                return new HashSet(1);
            }
        }
    }

}
