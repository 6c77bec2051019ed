package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.util.StringUtils;

public class PermRoleHelper {

    /**
     * 根据角色id获取分配的用户的真实名称
     *
     * @param comRoleIdSet comRoleIdSet为空或者空集合，则查询所有有分配给用户的角色
     */
    public static Map<String/*comRoleId*/, Set<String>/*uTrueName*/> getComRoleIdAssignedUTrueNameMap(Set<String> comRoleIdSet) {
        String langStr = RequestContext.get().getLang().toString();
        List<Object> params = new ArrayList<>(8);
        params.add(langStr);
        StringBuilder sb = new StringBuilder();
        sb.append("select t.froleid,u.ftruename,ul.ftruename name_l ");
        sb.append(" from t_perm_userrole t ");
        sb.append(" inner join t_sec_user u on t.fuserid = u.fid ");
        // The locale placeholder comes before the IN list, so langStr must be the first parameter
        // added.
        sb.append(" left join t_sec_user_l ul on u.fid = ul.fid and ul.flocaleid = ? ");
        sb.append(" where 1=1 ");
        // A null or empty set drops the role filter, so every role assigned to any user is
        // returned.
        if (null != comRoleIdSet && !comRoleIdSet.isEmpty()) {
            // There is one "?" per role id. For example, three ids give "?,?,?", and the ids are
            // appended to params in the same order.
            String placeholders = String.join(",", Collections.nCopies(comRoleIdSet.size(), "?"));
            sb.append(" and t.froleid in (").append(placeholders).append(")");
            params.addAll(comRoleIdSet);
        }
        return DB.query(DBRoute.permission, sb.toString(), params.toArray(), new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    String roleId = rs.getString("froleid");
                    String ftruename = rs.getString("name_l");
                    // The left join yields null when no row exists for this locale, and then the
                    // base-table name is used.
                    if (StringUtils.isEmpty(ftruename)) {
                        ftruename = rs.getString("ftruename");
                    }
                    // The set merges repeated names. Roles with no assigned users do not appear in
                    // the map.
                    map.computeIfAbsent(roleId, k -> new HashSet<>()).add(ftruename);
                }
                return map;
            }
        });
    }

    /**
     * 根据角色id获取分配的用户组名称
     *
     * @param comRoleIdSet 为空或者空集合，则查询所有有分配给用户组的角色
     */
    public static Map<String/*comRoleId*/, Set<String>/*ugName*/> getComRoleIdAssignedUgNameMap(Set<String> comRoleIdSet) {
        String langStr = RequestContext.get().getLang().toString();
        List<Object> params = new ArrayList<>(8);
        params.add(langStr);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.froleid , b.fname , bL.fname bLName ");
        sb.append(" from t_perm_usrgrprole a ");
        sb.append(" inner join t_sec_usergroup b on a.fusrgrpid = b.fid ");
        sb.append(" left join t_sec_usergroup_l bL on bL.fid = b.fid  and bL.flocaleid = ? ");
        sb.append(" where 1=1 ");
        if (null != comRoleIdSet && !comRoleIdSet.isEmpty()) {
            String placeholders = String.join(",", Collections.nCopies(comRoleIdSet.size(), "?"));
            sb.append(" and a.froleid in (").append(placeholders).append(")");
            params.addAll(comRoleIdSet);
        }
        return DB.query(DBRoute.permission, sb.toString(), params.toArray(), new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    String roleId = rs.getString("froleid");
                    String bLName = rs.getString("bLName");
                    // An empty localized group name falls back to the base-table name.
                    if (StringUtils.isEmpty(bLName)) {
                        bLName = rs.getString("fname");
                    }
                    map.computeIfAbsent(roleId, k -> new HashSet<>()).add(bLName);
                }
                return map;
            }
        });
    }

    /**
     * enableChange:(根据角色id修改角色的启用状态). <br/>
     *
     * @param enableChangeReq
     */
    public static void enableChange(ComRoleEnableChangeReq enableChangeReq) {
        Set<String> roleIdSet = enableChangeReq.getRoleIdSet();
        // An empty request does nothing, which also keeps an empty "in ()" out of the SQL.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }

        boolean enable = enableChangeReq.isEnable();
        String placeholders = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
        StringBuilder sb = new StringBuilder();
        sb.append("update t_perm_role set fenable = ?, fmodifytime = ?, fmodifierid = ? ").append(" where fid in (")
                .append(placeholders).append(") ");
        // Parameters follow the placeholder order: enable flag, modify time, modifier, then the
        // role ids.
        List<Object> params = new ArrayList<>(roleIdSet.size() + 3);
        // The enable flag is stored as the string "1" or "0".
        params.add(enable ? "1" : "0");
        params.add(new Date());
        params.add(RequestContext.get().getCurrUserId());
        params.addAll(roleIdSet);
        DB.execute(DBRoute.basedata, sb.toString(), params.toArray());
    }

    /**
     * Only roles returned by the base query are listed. Content types missing from queryRangeSet
     * stay null, and so does a requested type that has no rows for a role. queryRangeSet must not
     * be null.
     */
    public static List<ComRole> getList(GetComRoleListReq getListReq) {
        Map<String, ComRole> comRoleBaseMap = getComRoleBaseMap(getListReq.getComRoleIdSet(), getListReq);
        Set<String> roleIdSet = comRoleBaseMap.keySet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        Set<String> queryRangeSet = getListReq.getQueryRangeSet();
        boolean containsBase = queryRangeSet.contains(ComRoleContentEnum.BASE.getType());
        boolean containsFunc = queryRangeSet.contains(ComRoleContentEnum.FUNC.getType());
        boolean containsField = queryRangeSet.contains(ComRoleContentEnum.FIELD.getType());
        boolean containsNewDr = queryRangeSet.contains(ComRoleContentEnum.NEWDR.getType());
        boolean containsNewAdminGroup = queryRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType());

        Map<String, Set<kd.bos.permission.model.perm.PermItem>> funcPermSetMap = containsFunc ? getFuncPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;
        Map<String, Set<FieldPerm>> fieldPermSetMap = containsField ? getFieldPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;
        Map<String, Set<NewDrPerm>> newDrPermSetMap = containsNewDr ? getNewDrPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;
        // NEWDR covers both data-rule sets, so both queries run under one flag.
        Map<String, Set<NewDrPrPerm>> newDrPrPermSetMap = containsNewDr ? getNewDrPrPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;
        Map<String, Set<ComRoleAdminGrp>> comRoleAdminGrpSetMap = containsNewAdminGroup ? getComRoleAdminGrpSetMap(roleIdSet, null) : Collections.EMPTY_MAP;
        List<ComRole> list = new ArrayList<>(comRoleBaseMap.size());
        ComRole one = null;
        for (Map.Entry<String, ComRole> comRoleBase : comRoleBaseMap.entrySet()) {
            String roleId = comRoleBase.getKey();
            ComRole value = comRoleBase.getValue();
            one = new ComRole();
            // With BASE requested, the ComRole from the base map is reused and filled in place.
            // Without BASE, a new ComRole carrying only the id is used.
            if (containsBase) {
                one = value;
            } else {
                one.setId(roleId);
            }

            one.setFuncPermSet(containsFunc ? funcPermSetMap.get(roleId) : null);
            one.setFieldPermSet(containsField ? fieldPermSetMap.get(roleId) : null);
            one.setNewDrPermSet(containsNewDr ? newDrPermSetMap.get(roleId) : null);
            one.setNewDrPrPermSet(containsNewDr ? newDrPrPermSetMap.get(roleId) : null);
            one.setComRoleAdminGrpSet(containsNewAdminGroup ? comRoleAdminGrpSetMap.get(roleId) : null);
            list.add(one);
        }
        return list;
    }

    /**
     * @param roleNumSet
     * @return Map<String, String>
     * <p>
     * key=角色编码   val=角色ID
     */
    public static Map<String, String> getRoleNumIdMap(Set<String> roleNumSet) {
        // A null or empty set returns the shared immutable empty map.
        if (null == roleNumSet || roleNumSet.isEmpty()) {
            return Collections.EMPTY_MAP;
        }

        String placeholders = String.join(",", Collections.nCopies(roleNumSet.size(), "?"));

        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fnumber from t_perm_role ");
        sb.append(" where fnumber in (").append(placeholders).append(") ");

        // Role numbers with no matching row are absent from the result. If two rows share a
        // number, the later row wins.
        return DB.query(DBRoute.basedata, sb.toString(), roleNumSet.toArray(), new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> map = new HashMap<>(8);
                while (rs.next()) {
                    map.put(rs.getString("fnumber"), rs.getString("fid"));
                }
                return map;
            }
        });
    }

    /**
     * @param roleIdSet
     * @param includeAssignedDim 是否包含分配的维度类型
     * @param includeFormDim 是否包含权限表单（业务对象）的范围类型
     * @return key=roleId，value=dimTypeSet（维度类型编码）
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> roleIdSet, boolean includeAssignedDim, boolean includeFormDim) {
        // This returns a mutable empty map.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<String, Set<String>> resultMap = new HashMap<>(roleIdSet.size());
        // The result is the union of both sources. A role appears only if at least one enabled
        // source returns a type for it.
        if (includeFormDim) {
            //权限表单维度
            Map<String, Map<String/*dimTypeId*/, Set<Entity>>> roleDimTypeEntityMap = PermRoleHelper.getRoleDimTypeEntityMap(roleIdSet, null);
            for (Map.Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : roleDimTypeEntityMap.entrySet()) {
                Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();
                for (Map.Entry<String, Set<Entity>> dimTypeEntityMap : value.entrySet()) {
                    resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8)).add(dimTypeEntityMap.getKey());
                }
            }
        }
        

        if (includeAssignedDim) {
            //分配的维度
            Map<String, Set<String>> roleDimTypeSetMapByAssinedDim = PermRoleHelper.getRoleDimTypeSetMapByAssinedDim(roleIdSet);
            for (Map.Entry<String, Set<String>> roleDimTypeEntity : roleDimTypeSetMapByAssinedDim.entrySet()) {
                resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8)).addAll(roleDimTypeEntity.getValue());
            }
        }
        
        return resultMap;
    }

    /**
     * 分配的角色的维度
     *
     * @param roleIdSet
     */
    private static Map<String, Set<String>> getRoleDimTypeSetMapByAssinedDim(Set<String> roleIdSet) {
        return getRoleDimTypeSetMapByAssined(roleIdSet, null);
    }
    
    /**
     * 分配的角色的维度
     *
     * @param roleIdSet
     * @param userIdSet
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMapByAssined(Set<String> roleIdSet, Set<Long> userIdSet) {
        // If both sets are empty, an empty map is returned. If either set is given, it filters on
        // its own.
        if ((null == roleIdSet || roleIdSet.isEmpty()) && (null == userIdSet || userIdSet.isEmpty())) {
            return new HashMap<>(1);
        }
        
        
        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<>(8);
        // "distinct" gives one row per role and dimension type pair.
        sb.append("select distinct froleid, fdimtype from t_perm_userrole where 1=1 ");

        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            String placeholders = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
            sb.append(" and froleid in (").append(placeholders).append(") ");
            params.addAll(roleIdSet);
        }
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // User ids are written into the SQL text rather than bound. For example, {7, 9} gives
            // "in (7,9)". Only the role ids go into params.
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            sb.append(" and fuserid in (").append(userIdStr).append(")");
        }
        return DB.query(DBRoute.basedata, sb.toString(), params.toArray(), new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>(8)).add(rs.getString("fdimtype"));
                }
                return map;
            }
        });
    }

    /**
     * @param roleIdSet
     * @param dimTypeSet 可为null或者空集合--则返回所有类型
     * @return key=角色ID，val=(key=维度类型编码，val=实体集合)
     * <p>
     * dimTypeSet有值，则返回指定的维度类型编码（即key仅有该指定的）
     */
    public static Map<String, Map<String/*dimTypeId*/, Set<Entity>>> getRoleDimTypeEntityMap(Set<String> roleIdSet,
                                                                                             Set<String> dimTypeSet) {
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }

        // A null or empty filter becomes an empty set, so dimTypeSetEmpty is true exactly when no
        // filter was given.
        dimTypeSet = (null != dimTypeSet && !dimTypeSet.isEmpty()) ? dimTypeSet : new HashSet<>(8);
        final boolean dimTypeSetEmpty = (null == dimTypeSet || dimTypeSet.isEmpty());
        //权限控制维度
        Map<String, String> permControlTypeStrMap = PermCommonUtil.getPermControlTypeStrMap(null);
        Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
        Map<String, Map<String, Object>> appInfoMap = AppHelper.getAppInfoMap(new HashMap<>(1));
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());

        String placeholders = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
        StringBuilder sb = new StringBuilder();
        sb.append("select froleid, fbizappid, fentitytypeid from t_perm_rolepermdetial ");
        sb.append(" where froleid in (").append(placeholders).append(") ");
        sb.append(" order by fbizappid asc, fentitytypeid asc");

        Set<String> finalDimTypeSet = dimTypeSet;
        return DB.query(DBRoute.basedata, sb.toString(), roleIdSet.toArray(), new ResultSetHandler<Map<String, Map<String, Set<Entity>>>>() {
            @Override
            public Map<String, Map<String, Set<Entity>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Set<Entity>>> map = new HashMap<>(8);
                Entity one = null;

                // These are declared outside the loop. A row whose app has no entry in allCloudMap
                // keeps the cloud values of the previous row, or empty strings on the first row.
                String cloudId = "";
                String cloudNumber = "";
                String cloudName = "";

                while (rs.next()) {
                    String fbizappid = rs.getString("fbizappid");
                    String fentitytypeid = rs.getString("fentitytypeid");

                    one = new Entity();
                    DynamicObject cloudObj = allCloudMap.get(fbizappid);
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudNumber = cloudObj.getString("bizcloud.number");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }

                    one.setCloudId(cloudId);
                    one.setCloudNumber(cloudNumber);
                    one.setCloudName(cloudName);

                    one.setAppId(fbizappid);
                    Map<String, Object> appMap = appInfoMap.get(fbizappid);
                    if (null != appMap && !appMap.isEmpty()) {
                        one.setAppNumber((String) appMap.get("number"));
                        one.setAppName((String) appMap.get("name"));
                    }

                    one.setEntityNumber(fentitytypeid);
                    one.setEntityName(entityNameMap.get(fentitytypeid));
                    // A row whose entity has no control type is skipped after its Entity is built,
                    // so that entity appears under no dimension.
                    String dimType = permControlTypeStrMap.get(fentitytypeid);
                    if (null == dimType) {
                        continue;
                    }

                    // With no filter, every dimension type is kept. Otherwise only the listed
                    // types become keys of the inner map.
                    if (dimTypeSetEmpty) {
                        map.computeIfAbsent(rs.getString("froleid"), k -> new HashMap<>(8))
                                .computeIfAbsent(dimType, k -> new HashSet<>(8))
                                .add(one);
                    } else {
                        if (finalDimTypeSet.contains(dimType)) {
                            map.computeIfAbsent(rs.getString("froleid"), k -> new HashMap<>(8))
                                    .computeIfAbsent(dimType, k -> new HashSet<>(8))
                                    .add(one);
                        }
                    }
                }
                return map;
            }
        });

    }

    /**
     * 查询具有某个权限点的维度数据<br>
     * appId 业务应用ID<br>
     * permItemId 权限点ID<br>
     * entityNum 实体编码<br>
     * 结果：<br>
     * Long:维度ID<br>
     * String:是否包含子项<br>
     */
    public static Map<Long, String> getGetHasPermDimObj(Map<String, Object> commParam) {
        if (commParam == null) {
            commParam = new HashMap<>(1);
        }
        // A null or empty commParam means the role lookup runs with no filters. A non-empty map
        // must hold a Boolean under "needQueryRpd", because the value is cast and unboxed
        // directly.
        boolean needQueryRpd = (commParam.isEmpty()) ? true : (boolean) commParam.get("needQueryRpd");
        Map<Long, String> userroleMap = null;
        Map<Long, String> usrgrpRoleMap = null;

        if (needQueryRpd) {
            Set<String> rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            // The role ids are written into commParam itself, so the caller's map is changed and
            // both lookups below receive it.
            commParam.put("rpdRoleIdSet", rpdRoleIdSet);
        }

        userroleMap = getGetHasPermDimObjByUserRole(commParam);
        usrgrpRoleMap = getGetHasPermDimObjByUsrGrpRole(commParam);

        //merge
        Map<Long, String> map = new HashMap<>(8);

        Long dimId;
        String includeSub;
        for (Map.Entry<Long, String> dimIdIncludesub : userroleMap.entrySet()) {
            dimId = dimIdIncludesub.getKey();
            includeSub = dimIdIncludesub.getValue();

            // Merge rule: once a dimId holds "1", later entries never overwrite it; any other
            // value is replaced by the next one seen. For example, user-role 5→"0" and group-role
            // 5→"1" gives 5→"1", and user-role 5→"1" with group-role 5→"0" also gives 5→"1".
            if (null != map.get(dimId) && Objects.equals("1", map.get(dimId))) {
                continue;
            }

            map.put(dimId, includeSub);
        }

        for (Map.Entry<Long, String> dimIdIncludesub : usrgrpRoleMap.entrySet()) {
            dimId = dimIdIncludesub.getKey();
            includeSub = dimIdIncludesub.getValue();

            //已存在dimId且其值为1，则不覆盖
            if (null != map.get(dimId) && Objects.equals("1", map.get(dimId))) {
                continue;
            }

            map.put(dimId, includeSub);
        }

        return map;
    }

    private static Set<String> getRoleIdByAppEntPermItem(Map<String, Object> commParam) {
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct froleid from t_perm_rolepermdetial where  1=1 ");
        // Each filter is added only when its key is present. With no appId, entityNum or
        // permItemId, every role that has any detail row is returned.
        if (null != commParam.get("appId")) {
            sb.append(" and fbizappid = ? ");
            paramList.add(commParam.get("appId"));
        }
        if (null != commParam.get("entityNum")) {
            sb.append(" and fentitytypeid = ? ");
            paramList.add(commParam.get("entityNum"));
        }
        if (null != commParam.get("permItemId")) {
            sb.append(" and fpermitemid = ? ");
            paramList.add(commParam.get("permItemId"));
        }

        Set<String> rpdRoleIdSet = DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        Set<String> set = new HashSet<>(8);
                        while (rs.next()) {
                            set.add(rs.getString("froleid"));
                        }
                        return set;
                    }
                });
        return rpdRoleIdSet;
    }

}
