/*
 * Reads business-role data from the permission tables and turns the rows into sets and maps: the
 * users and user groups on a role, localized role names, the links between common roles and
 * business roles, the dimension types and entities a role covers, and permission-level hashes.
 * Each public method builds its SQL, binds any parameters, runs it with DB.query on a fixed
 * DBRoute, and converts the ResultSet in an anonymous ResultSetHandler. getRoleDimTypeEntityMap
 * loads its lookup maps once, then sends three queries in turn through one mutable parameter map
 * to a private row mapper and merges the three results. The three PermLevelHash builders key each
 * permission as "app@@entity@@permitem" and list its dimensions as "dimtype@@dimid@@includesub"
 * strings.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.model.BizRoleUg;
import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.util.StringUtils;

/**
 * Holds no state besides the logger; every method is static and runs its own query on each call,
 * so results are never cached here.
 */
public class PermBusiRoleHelper {

    /**
     * Used by getUserList to record a failed lookup and by the private row mapper to report a
     * missing "sql" entry.
     */
    private static Log logger = LogFactory.getLog(PermBusiRoleHelper.class);

    /**
     * Delegates the lookup to BizRoleService and copies the list into a HashSet, so repeated user
     * ids collapse into one and the order of the list is lost.
     */
    public static Set<Long> getUserIds(Long bizRoleId) {
        List<Long> userIdList = BizRoleService.getUsersByBizRoleID(bizRoleId);
        return new HashSet<>(userIdList);
    }
    
    /**
     * Loads every user assignment of one business role from t_perm_userbizrole, together with its
     * optional start and end time, through DBRoute.base.
     */
    public static Set<BizRoleUser> getBizRoleUserSet(Long bizRoleId) {
        StringBuilder sb = new StringBuilder();
        sb.append("select fbizroleid, fuserid, fstarttime, fendtime");
        sb.append(" from t_perm_userbizrole");
        sb.append(" where fbizroleid = ? ");
        Object[] params = new Object[] {bizRoleId};
        return (Set<BizRoleUser>)DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Set<BizRoleUser>>() {
            @Override
            public Set<BizRoleUser> handle(ResultSet rs) throws Exception {
                Set<BizRoleUser> bizroleUserSet = new HashSet<>(8);
                BizRoleUser one = null;
                while (rs.next()) {
                    one = new BizRoleUser();
                    // The role id comes from the argument rather than the row, because the WHERE
                    // clause only admits rows whose fbizroleid equals it.
                    one.setFbizroleid(bizRoleId);
                    one.setFuserid(rs.getLong("fuserid"));
                    // Times are read as strings and cut to their first 19 characters to match the
                    // "yyyy-MM-dd HH:mm:ss" pattern, which drops any fractional-second tail. A
                    // non-empty value must therefore have at least 19 characters. A null or empty
                    // value leaves that bound unset (null).
                    String startTimeStr = rs.getString("fstarttime");
                    String endTimeStr = rs.getString("fendtime");
                    Date startTime = StringUtils.isEmpty(startTimeStr) ? null
                            : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                    Date endTime = StringUtils.isEmpty(endTimeStr) ? null
                            : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                    one.setFstarttime(startTime);
                    one.setFendtime(endTime);
                    bizroleUserSet.add(one);
                }
                return bizroleUserSet;
            }
       });
    }

    /**
     * Both filters are optional. An id that is null or not positive drops its condition, so with
     * neither id given every user-group/role link is returned.
     */
    public static Set<BizRoleUg> getBizRoleUgSet(Long bizRoleId, Long userGroupId){
        StringBuilder sb = new StringBuilder();
        sb.append("select fusrgrpid, fbizroleid ");
        sb.append(" from t_perm_usrgrpbizrole");
        // "1=1" lets each optional filter be appended with a leading "and" whether or not an
        // earlier filter was added.
        sb.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        if(null != bizRoleId && bizRoleId > 0){
            sb.append(" and fbizroleid = ? ");
            paramList.add(bizRoleId);
        }
        if(null != userGroupId && userGroupId > 0){
            sb.append(" and fusrgrpid = ? ");
            paramList.add(userGroupId);
        }
        // Parameters are collected in the same order as the clauses. For example, bizRoleId 5 and
        // userGroupId null give "where 1=1 and fbizroleid = ?" bound to [5].
        return (Set<BizRoleUg>)DB.query(DBRoute.base, sb.toString(),paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Set<BizRoleUg>>() {
            @Override
            public Set<BizRoleUg> handle(ResultSet rs) throws Exception {
                Set<BizRoleUg> bizroleUserSet = new HashSet<>(8);
                BizRoleUg one = null;
                while (rs.next()) {
                    one = new BizRoleUg();
                    one.setBusiRoleId(rs.getLong("fbizroleid"));
                    one.setUsrGrpId(rs.getLong("fusrgrpid"));
                    bizroleUserSet.add(one);
                }
                return bizroleUserSet;
            }
        });
    }

    /**
     * Returns an empty list for a null or zero role id. Negative ids still go to the lookup.
     */
    public static List<User> getUserList(Long bizRoleId, String langStr) {
        if (null != bizRoleId && 0 != bizRoleId) {
            try{
                Set<Long> userIdSet = getUserIds(bizRoleId);
                return UserHelper.getUserListBySet(userIdSet, langStr);
            }catch(Exception e){
                logger.error("PermBusiRoleHelper.getUserList error", e);
                return new ArrayList<>(1);
            }
        } else {
            return new ArrayList<>(1);
        }
    }
    
    /**
     * Maps each found role id to a two-entry map holding "fnumber" and "fname". Ids with no
     * t_perm_bizrole row are simply absent, and a null or empty input returns an empty map without
     * querying.
     */
    public static Map<Long, Map<String, Object>> getRoleMap(List<Long> roleIdList, String langStr) {
        if (CollectionUtils.isEmpty(roleIdList)) {
                return new HashMap<>(1);
        }
        // The Long ids are written straight into the IN list as decimal text, so [3, 7] becomes
        // "a.fid in (3,7)". Only the locale is bound as a parameter.
        List<String> roleIds = roleIdList.stream().map(String::valueOf).collect(Collectors.toList());
        String roleIdsStr = String.join(",", roleIds);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fnumber, a.fname aName, b.fname bName");
        sb.append(" from t_perm_bizrole a");
        // A left join keeps a role that has no row for the requested locale; its bName column then
        // comes back null.
        sb.append(" left join t_perm_bizrole_l b on a.fid = b.fid and b.flocaleid=?");
        sb.append(" where a.fid in (").append(roleIdsStr).append(")");
        Object[] params = new Object[] {langStr};
        return (Map<Long, Map<String, Object>>)DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
            @Override
            public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
                Map<Long, Map<String, Object>> resultMap = new HashMap<>(roleIdList.size());
                Map<String, Object> map = null;
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    String fnumber = rs.getString("fnumber");
                    String aName = rs.getString("aName");
                    String bName = rs.getString("bName");
                    map = new HashMap<>(2);
                    map.put("fnumber", fnumber);
                    // The localized name wins when present. Otherwise the base name from
                    // t_perm_bizrole is used, so a null bName falls back to aName.
                    map.put("fname", StringUtils.isEmpty(bName) ? aName : bName);
                    resultMap.put(fid, map);
                }
                return resultMap;
            }
       });
    }

    /**
     * Groups business-role numbers by the common-role id they are linked to in
     * t_perm_bizrolecomrole, queried through DBRoute.permission. A null or empty set drops the
     * filter and returns every link.
     */
    public static Map<String,Set<String>> getComRoleIdBizRoleNumMap(Set<String> comRoleIdSet){
        StringBuilder sb = new StringBuilder();
        sb.append("select a.froleid, b.fnumber ");
        sb.append(" from t_perm_bizrolecomrole a ");
        // Because of the left join, a link whose business role row is missing still appears, and a
        // null number is added to that role's set.
        sb.append(" left join t_perm_bizrole b on a.fid = b.fid ");
        sb.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        if(null != comRoleIdSet && !comRoleIdSet.isEmpty()){
            // one bound parameter per role id
            String comRoleIdSetStr = comRoleIdSet.stream().map(id -> "?").collect(Collectors.joining(","));
            // The placeholders and the parameters both come from iterating the same set, so the
            // number and order of the bound values match the "?" marks.
            sb.append(" and a.froleid in (").append(comRoleIdSetStr).append(")");
            paramList.addAll(comRoleIdSet);
        }

        return (Map<String, Set<String>>) DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<String, Set<String>>>() {

            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String,Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    String roleId = rs.getString("froleid");
                    String bizRoleFnumber = rs.getString("fnumber");
                    // Each common-role id gets one set, created on first sight, and every linked
                    // business-role number is added to it.
                    map.computeIfAbsent(roleId, k -> new HashSet<>()).add(bizRoleFnumber);
                }
                return map;
            }
        });
    }
    
    /**
     * Builds, per business-role id, the union of dimension types from two optional sources. The
     * form source gives the types derived from the entities the role's permissions touch, and the
     * assigned source gives the types on the role's org assignments. With both flags false the
     * result is empty, and roles found in neither source are absent.
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> busiRoleIdSet, boolean includeAssignedDim,
            boolean includeFormDim) {
        if (null == busiRoleIdSet || busiRoleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<String, Set<String>> resultMap = new HashMap<>(busiRoleIdSet.size());

        if (includeFormDim) {
            // A null dimension-type filter asks for every type, and only the keys of the inner map
            // are kept here; the entities are discarded.
            Map<String, Map<String, Set<Entity>>> roleDimTypeEntityMap = getRoleDimTypeEntityMap(busiRoleIdSet, null);
            for (Map.Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : roleDimTypeEntityMap.entrySet()) {
                Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();
                for (Map.Entry<String, Set<Entity>> dimTypeEntityMap : value.entrySet()) {
                    resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<String>(8))
                            .add(dimTypeEntityMap.getKey());
                }
            }
        }
        if (includeAssignedDim) {
            // addAll merges into any set the form step already created, so a type found by both
            // sources appears once.
            Map<String, Set<String>> roleDimTypeSetMapByAssinedDim = getRoleDimTypeSetMapByAssinedDim(busiRoleIdSet);
            for (Map.Entry<String, Set<String>> roleDimTypeEntity : roleDimTypeSetMapByAssinedDim.entrySet()) {
                resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<String>(8))
                        .addAll(roleDimTypeEntity.getValue());
            }
        }
        return resultMap;
    }

    /**
     * Reads the fdimtype values assigned to each business role in t_perm_bizroleorg through
     * DBRoute.basedata, binding the role-id strings as parameters in set order.
     */
    private static Map<String, Set<String>> getRoleDimTypeSetMapByAssinedDim(Set<String> busiRoleIdSet) {
        if (null == busiRoleIdSet || busiRoleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        String busiRoleIdSetStr = busiRoleIdSet.stream().map(id -> "?").collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fdimtype from t_perm_bizroleorg ");
        sb.append(" where fid in (").append(busiRoleIdSetStr).append(") ");
        return (Map<String, Set<String>>)DB.query(DBRoute.basedata, sb.toString(), busiRoleIdSet.toArray(new Object[busiRoleIdSet.size()]), new ResultSetHandler<Map<String, Set<String>>>() {

            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String,Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    map.computeIfAbsent(rs.getString("fid"), k -> new HashSet<>(8))
                            .add(rs.getString("fdimtype"));
                }
                return map;
            }
        });
    }

    /**
     * Returns business-role id mapped to dimension type mapped to the entities behind it, gathered
     * from three tables: common-role permission details reached through the role's common roles,
     * the role's own permissions, and its disabled permissions. A null or empty dimTypeSet keeps
     * every type; otherwise only the listed types are kept. The lookup maps are loaded once here
     * and shared by all three queries through paraMap.
     */
    public static Map<String, Map<String, Set<Entity>>> getRoleDimTypeEntityMap(Set<String> busiRoleIdSet,
            Set<String> dimTypeSet) {
        if (null == busiRoleIdSet || busiRoleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("busiRoleIdSet", busiRoleIdSet);
        paraMap.put("dimTypeSet", dimTypeSet);
        // The private mapper reads this as entity number to dimension type; an entity missing from
        // it is dropped.
        Map<String, String> permControlTypeStrMap = PermCommonUtil.getPermControlTypeStrMap(null);
        paraMap.put("permControlTypeStrMap", permControlTypeStrMap);
        Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
        paraMap.put("allCloudMap", allCloudMap);
        Map<String, Map<String, Object>> appInfoMap = AppHelper.getAppInfoMap(new HashMap<>(1));
        paraMap.put("appInfoMap", appInfoMap);
        // Entity names are loaded in the language of the current RequestContext, so a request
        // context must be present.
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
        paraMap.put("entityNameMap", entityNameMap);
        // The same placeholder string and parameter list serve all three queries, because each one
        // filters on the same role ids in the same order.
        String busiRoleIdSetStr = busiRoleIdSet.stream().map(id -> "?").collect(Collectors.joining(","));
        List<Object> busiRoleIdParams = new ArrayList<>(busiRoleIdSet);
        Map<String, Map<String, Set<Entity>>> resultMap = new HashMap<>(8);

        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid bizRoleId, b.fbizappid , b.fentitytypeid ");
        sb.append(" from t_perm_bizrolecomrole a ");
        sb.append(" inner join t_perm_rolepermdetial b on a.froleid =b.froleid ");
        sb.append(" where a.fid in (").append(busiRoleIdSetStr).append(") ");

        // "sql" and "paramsList" are overwritten before each mapper call while the lookup maps
        // stay in place, so each statement must be stored before its call.
        paraMap.put("sql", sb.toString());
        paraMap.put("paramsList", busiRoleIdParams);
        Map<String, Map<String, Set<Entity>>> commRoleDimTypeEntityMap = getRoleDimTypeEntityMap(paraMap);
        // The results are merged instead of using putAll, so a role and type found in several
        // sources keep the entities from all of them rather than the last source replacing the
        // earlier ones.
        for (Map.Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : commRoleDimTypeEntityMap.entrySet()) {
            String busiRoleId = roleDimTypeEntity.getKey();
            Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();
            for (Map.Entry<String, Set<Entity>> dimTypeEntity : value.entrySet()) {
                String dimType = dimTypeEntity.getKey();
                Set<Entity> entitySet = dimTypeEntity.getValue();
                resultMap.computeIfAbsent(busiRoleId, k -> new HashMap<>(8))
                        .computeIfAbsent(dimType, k -> new HashSet<>(8)).addAll(entitySet);
            }
        }

        // 业务权限
        sb.setLength(0);
        // The builder was emptied just above, so this starts a fresh statement against the role's
        // own permission table. It aliases fid as bizRoleId, which the mapper reads.
        sb.append("select fid bizRoleId, fbizappid , fentitytypeid ");
        sb.append(" from t_perm_bizroleperm  ");
        sb.append(" where fid in (").append(busiRoleIdSetStr).append(") ");

        paraMap.put("sql", sb.toString());
        paraMap.put("paramsList", busiRoleIdParams);
        Map<String, Map<String, Set<Entity>>> bcDimTypeEntityMap = getRoleDimTypeEntityMap(paraMap);
        for (Map.Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : bcDimTypeEntityMap.entrySet()) {
            String busiRoleId = roleDimTypeEntity.getKey();
            Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();
            for (Map.Entry<String, Set<Entity>> dimTypeEntity : value.entrySet()) {
                String dimType = dimTypeEntity.getKey();
                Set<Entity> entitySet = dimTypeEntity.getValue();
                resultMap.computeIfAbsent(busiRoleId, k -> new HashMap<>(8))
                        .computeIfAbsent(dimType, k -> new HashSet<>(8)).addAll(entitySet);
            }
        }

        // 禁用功能权限
        sb.setLength(0);
        // Same shape as the previous query, against t_perm_bizroledisperm. Its rows are merged
        // into the same result after the first two sources.
        sb.append("select fid bizRoleId, fbizappid , fentitytypeid ");
        sb.append(" from t_perm_bizroledisperm  ");
        sb.append(" where fid in (").append(busiRoleIdSetStr).append(") ");

        paraMap.put("sql", sb.toString());
        paraMap.put("paramsList", busiRoleIdParams);
        Map<String, Map<String, Set<Entity>>> forbidDimTypeEntityMap = getRoleDimTypeEntityMap(paraMap);
        for (Map.Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : forbidDimTypeEntityMap.entrySet()) {
            String busiRoleId = roleDimTypeEntity.getKey();
            Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();
            for (Map.Entry<String, Set<Entity>> dimTypeEntity : value.entrySet()) {
                String dimType = dimTypeEntity.getKey();
                Set<Entity> entitySet = dimTypeEntity.getValue();
                resultMap.computeIfAbsent(busiRoleId, k -> new HashMap<>(8))
                        .computeIfAbsent(dimType, k -> new HashSet<>(8)).addAll(entitySet);
            }
        }
        return resultMap;
    }

    /**
     * Runs the SQL in paraMap["sql"] on DBRoute.basedata and maps each row to an Entity grouped by
     * the bizRoleId column and the entity's dimension type. A missing "sql" entry is logged and
     * gives an empty map. A missing "paramsList" runs the query without parameters. Any other
     * missing entry defaults to an empty collection, which means no filter, no names and no
     * dimension types.
     */
    private static Map<String, Map<String, Set<Entity>>> getRoleDimTypeEntityMap(Map<String, Object> paraMap) {
        Object sql = paraMap.get("sql");
        if (null == sql) {
            logger.error("PermBusiRoleHelper.getCommRoleDimTypeEntityMap, sql could not be null.");
            return new HashMap<>(1);
        }
        String exeSql = (String)sql;
        Object[] exeParams = null;
        Object paramsList = paraMap.get("paramsList");
        if (null != paramsList) {
            List<Object> params = (List<Object>)paramsList;
            exeParams = params.toArray(new Object[params.size()]);
        }
        
        Set<String> dimTypeSet = null != paraMap && null != paraMap.get("dimTypeSet")
                ? (Set<String>)paraMap.get("dimTypeSet") : new HashSet<>(8);
        // An empty or absent dimTypeSet means "no filter". It is computed once outside the row
        // loop.
        boolean dimTypeSetEmpty = (null == dimTypeSet || dimTypeSet.isEmpty());
        Map<String, String> permControlTypeStrMap = null != paraMap && null != paraMap.get("permControlTypeStrMap")
                ? (Map<String, String>)paraMap.get("permControlTypeStrMap") : new HashMap<>(8);
                
        Map<String, DynamicObject> allCloudMap = null != paraMap && null != paraMap.get("allCloudMap")
                ? (Map<String, DynamicObject>)paraMap.get("allCloudMap") : new HashMap<>(8);

        Map<String, Map<String, Object>> appInfoMap = null != paraMap && null != paraMap.get("appInfoMap")
                ? (Map<String, Map<String, Object>>)paraMap.get("appInfoMap") : new HashMap<>(8);

        Map<String, String> entityNameMap =  null != paraMap && null != paraMap.get("entityNameMap")
                ? (Map<String, String>)paraMap.get("entityNameMap") : new HashMap<>(8);

        return (Map<String, Map<String, Set<Entity>>>) DB.query(DBRoute.basedata, exeSql, exeParams,
                new ResultSetHandler<Map<String, Map<String, Set<Entity>>>>() {

            @Override
            public Map<String, Map<String, Set<Entity>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Set<Entity>>> map = new HashMap<>(8);
                Entity one = null;
                // The cloud fields are reset on every row so an app missing from allCloudMap gets
                // empty strings instead of keeping the previous row's cloud.
                String cloudId = "";
                String cloudNumber = "";
                String cloudName = "";
                while (rs.next()) {
                    String fbizappid = rs.getString("fbizappid");
                    String fentitytypeid = rs.getString("fentitytypeid");
                    one = new Entity();
                    cloudId = "";
                    cloudNumber = "";
                    cloudName = "";
                    DynamicObject cloudObj = allCloudMap.get(fbizappid);
                    if (null != cloudObj) {
                        // The cloud data is read from the app's DynamicObject through the
                        // "bizcloud" reference properties.
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudNumber = cloudObj.getString("bizcloud.number");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    one.setCloudId(cloudId);
                    one.setCloudNumber(cloudNumber);
                    one.setCloudName(cloudName);
                    one.setAppId(fbizappid);
                    Map<String, Object> appMap = appInfoMap.get(fbizappid);
                    // App number and name are filled only when appInfoMap has a non-empty entry
                    // for the app. Otherwise they stay as Entity leaves them.
                    if (null != appMap && !appMap.isEmpty()) {
                        one.setAppNumber((String)appMap.get("number"));
                        one.setAppName((String)appMap.get("name"));
                    }
                    one.setEntityNumber(fentitytypeid);
                    one.setEntityName(entityNameMap.get(fentitytypeid));
                    
                    // Rows are dropped here after the Entity is built: if entity e1 has no entry
                    // in permControlTypeStrMap, its row adds nothing to the result.
                    String dimType = permControlTypeStrMap.get(fentitytypeid);
                    if (null == dimType) {
                        continue;
                    }
                    // With no filter, every mapped type is kept. With a filter holding only type
                    // X, a row whose entity maps to type Y is skipped.
                    if (dimTypeSetEmpty) {
                        map.computeIfAbsent(rs.getString("bizRoleId"), k -> new HashMap<String, Set<Entity>>(8))
                                .computeIfAbsent(dimType, k -> new HashSet<>(8)).add(one);
                    } else {
                        if (dimTypeSet.contains(dimType)) {
                            map.computeIfAbsent(rs.getString("bizRoleId"), k -> new HashMap<String, Set<Entity>>(8))
                                    .computeIfAbsent(dimType, k -> new HashSet<>(8)).add(one);
                        }
                    }
                }
                return map;
            }
        });
    }

    /**
     * Maps each business-role number found in t_perm_bizrole to its id through DBRoute.basedata.
     * Numbers with no row are absent, and a null or empty set returns an empty map without
     * querying.
     */
    public static Map<String, Long> getNumIdMap(Set<String> numSet){
        if(null != numSet && !numSet.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("select fnumber, fid from t_perm_bizrole");
            // one bound parameter per number
            String numSetStr = numSet.stream().map(num -> "?").collect(Collectors.joining(","));
            sb.append(" where fnumber in (").append(numSetStr).append(")");
            return (Map<String, Long>) DB.query(DBRoute.basedata, sb.toString(), numSet.toArray(new Object[numSet.size()]), new ResultSetHandler<Map<String, Long>>() {
                @Override
                public Map<String, Long> handle(ResultSet rs) throws Exception {
                    Map<String, Long> map = new HashMap<>(8);
                    while (rs.next()) {
                        // If two rows share a number, the later row's id replaces the earlier one
                        // in the map.
                        map.put(rs.getString("fnumber"), rs.getLong("fid"));
                    }
                    return map;
                }
            });
        }else{
            return new HashMap<>(1);
        }
    } 

    /**
     * Returns the ids of the enabled common roles (fenable = '1') linked to any of the given
     * business roles. The distinct keyword makes each id appear once even when several business
     * roles share it.
     */
    public static Set<String> getCommRoleIdSet(Set<Long> busiRoleIdSet){
        if(null == busiRoleIdSet || busiRoleIdSet.isEmpty()){
            return new HashSet<>(1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.fid ");
        sb.append(" from t_perm_role a ");
        sb.append(" inner join t_perm_bizrolecomrole b on a.fid = b.froleid ");
        sb.append(" where a.fenable = '1' ");
        List<String> busiRoleIdList = busiRoleIdSet.stream().map(String::valueOf).collect(Collectors.toList());;
        String busiRoleIdStr = String.join(",", busiRoleIdList);
        // The Long ids are inlined as decimal text, so the DB.query overload with no parameter
        // array is used.
        sb.append(" and b.fid in (").append(busiRoleIdStr).append(')');
        return (Set<String>) DB.query(DBRoute.permission, sb.toString(),new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> set = new HashSet<>(8);
                while(rs.next()){
                    set.add(rs.getString("fid"));
                }
                return set;
            }
        });
    }


    /**
     * Builds the permission-level hash for the common roles behind the given business roles. It
     * first resolves the enabled common roles; if there are none, it returns a hash with
     * hasIncludeSub false and an empty map. When justPermItem is false, the query also joins the
     * business roles' org assignments so that each permission key gets its dimension entries.
     */
    public static PermLevelHash getCommRolePermLevelHash(GetPermLevelHashReq req){

        Set<Long> busiRoleIdSet = req.getBusiRoleIdSet();
        if(null == busiRoleIdSet || busiRoleIdSet.isEmpty()){
            return new PermLevelHash(false, new HashMap(1));
        }
        // Restricting a.froleid to this set is what leaves out disabled common roles; the main
        // query itself never checks fenable.
        Set<String> commRoleIdSet = getCommRoleIdSet(busiRoleIdSet);
        if(null == commRoleIdSet || commRoleIdSet.isEmpty()){
            return new PermLevelHash(false, new HashMap(1));
        }
        List<Object> paramList = new ArrayList<>(10);

        boolean justPermItem = req.isJustPermItem();
        //1.sql
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fbizappid, a.fentitytypeid, a.fpermitemid ");
        if(!justPermItem){
            sb.append(", c.fdimtype, c.forgid fdimid, c.fisincludesuborg fincludesub ");
        }
        sb.append(" from t_perm_rolepermdetial a ");
        sb.append(" inner join t_perm_bizrolecomrole b on b.froleid = a.froleid ");
        if(!justPermItem){
            sb.append(" inner join t_perm_bizroleorg c on c.fid = b.fid ");
        }
        List<String> busiRoleIdList = busiRoleIdSet.stream().map(String::valueOf).collect(Collectors.toList());;
        String busiRoleIdStr = String.join(",", busiRoleIdList);
        // Business-role ids are inlined, while common-role ids and the optional app id are bound.
        // The paramList therefore holds only those values, in clause order.
        sb.append(" where b.fid in (").append(busiRoleIdStr).append(')');

        List<String> commRoleIdList = commRoleIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String commRoleIdStr = commRoleIdList.stream().map(id -> "?").collect(Collectors.joining(","));
        sb.append(" and a.froleid in (").append(commRoleIdStr).append(")");
        paramList.addAll(commRoleIdList);

        // The app filter is appended after the role-id clause, so its parameter must be added
        // after the common-role ids to match the "?" order.
        String appId = req.getAppId();
        if(StringUtils.isNotEmpty(appId)){
            sb.append(" and a.fbizappid = ? ");
            paramList.add(appId);
        }

        //2.query
        return (PermLevelHash)DB.query(DBRoute.permission, sb.toString(),paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<PermLevelHash>() {
            @Override
            public PermLevelHash handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> funcDimMap = new HashMap<>(8);
                boolean hasIncludeSub = false;
                String key = null;
                String value = null;
                // Rows missing any of app, entity or permission item are skipped, because they
                // cannot form a key.
                while(rs.next()){
                    String appId = rs.getString("fbizappid");
                    String entNum = rs.getString("fentitytypeid");
                    String permItemID = rs.getString("fpermitemid");
                    if(StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) || StringUtils.isEmpty(permItemID)){
                        continue;
                    }
                    key = appId + "@@" + entNum + "@@" + permItemID;
                    // In permission-item mode the dimension columns are not selected, so each key
                    // just gets an empty set and the row's other columns are never read.
                    if(justPermItem){
                        if(!funcDimMap.containsKey(key)){
                            funcDimMap.put(key, new HashSet<>(1));
                        }
                        continue;
                    }
                    String fdimtype = rs.getString("fdimtype");
                    // getLong returns 0 for SQL NULL, so the zero test is what drops rows that
                    // have no dimension id.
                    Long fdimid = rs.getLong("fdimid");
                    String fincludesub = rs.getString("fincludesub");
                    if (StringUtils.isEmpty(fdimtype) || null == fdimid || Objects.equals(0L, fdimid) || StringUtils.isEmpty(fincludesub)) {
                        continue;
                    }
                    // hasIncludeSub becomes true if any kept row has fincludesub "1", and it never
                    // goes back to false.
                    if(Objects.equals("1", fincludesub)){
                        hasIncludeSub = true;
                    }
                    // Example: app a1, entity e1, item p1, dimtype T, dimid 100 and includesub "1"
                    // give the key "a1@@e1@@p1", the value "T@@100@@1", and set hasIncludeSub to
                    // true.
                    value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@").append(fincludesub).toString();
                    funcDimMap.computeIfAbsent(key, k -> new HashSet<>(8))
                            .add(value);
                }
                return new PermLevelHash(hasIncludeSub, funcDimMap);
            }
        });
    }

    /**
     * Builds the same hash shape as getCommRolePermLevelHash, but reads the business roles' own
     * rows in t_perm_bizroleperm directly, with no common-role step. An empty id set returns a
     * hash with hasIncludeSub false and an empty map.
     */
    public static PermLevelHash getBcPermLevelHash(GetPermLevelHashReq req){
        
        Set<Long> busiRoleIdSet = req.getBusiRoleIdSet();
        if(null == busiRoleIdSet || busiRoleIdSet.isEmpty()){
            return new PermLevelHash(false, new HashMap(1));
        }
        List<Object> paramList = new ArrayList<>(10);

        boolean justPermItem = req.isJustPermItem();
        //1.sql
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.fbizappid, a.fentitytypeid, a.fpermitemid ");
        if(!justPermItem){
            sb.append(", b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub ");
        }
        sb.append(" from t_perm_bizroleperm a ");
        if(!justPermItem){
            sb.append(" inner join t_perm_bizroleorg b on a.fid = b.fid ");
        }
        List<String> busiRoleIdList = busiRoleIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String busiRoleIdStr = String.join(",", busiRoleIdList);
        // Role ids are inlined, so paramList holds at most the app id.
        sb.append(" where a.fid in (").append(busiRoleIdStr).append(')');

        String appId = req.getAppId();
        if(StringUtils.isNotEmpty(appId)){
            sb.append(" and a.fbizappid = ? ");
            paramList.add(appId);
        }

        //2.query
        return (PermLevelHash)DB.query(DBRoute.permission, sb.toString(),paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<PermLevelHash>() {
            @Override
            public PermLevelHash handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> funcDimMap = new HashMap<>(8);
                boolean hasIncludeSub = false;
                String key = null;
                String value = null;
                // Rows are decoded exactly as in the common-role handler: keys are skipped when
                // incomplete, and in permission-item mode each key gets an empty value set.
                while(rs.next()){
                    String appId = rs.getString("fbizappid");
                    String entNum = rs.getString("fentitytypeid");
                    String permItemID = rs.getString("fpermitemid");
                    if(StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) || StringUtils.isEmpty(permItemID)){
                        continue;
                    }
                    key = appId + "@@" + entNum + "@@" + permItemID;
                    if(justPermItem){
                        if(!funcDimMap.containsKey(key)){
                            funcDimMap.put(key, new HashSet<>(1));
                        }
                        continue;
                    }
                    String fdimtype = rs.getString("fdimtype");
                    Long fdimid = rs.getLong("fdimid");
                    String fincludesub = rs.getString("fincludesub");
                    // SQL NULL dimension ids arrive as 0 from getLong and are skipped together
                    // with rows that have an empty type or include-sub flag.
                    if (StringUtils.isEmpty(fdimtype) || null == fdimid || Objects.equals(0L, fdimid) || StringUtils.isEmpty(fincludesub)) {
                        continue;
                    }
                    if(Objects.equals("1", fincludesub)){
                        hasIncludeSub = true;
                    }
                    value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@").append(fincludesub).toString();
                    funcDimMap.computeIfAbsent(key, k -> new HashSet<>(8))
                            .add(value);
                }
                return new PermLevelHash(hasIncludeSub, funcDimMap);
            }
        });
    }

    /**
     * Builds the same hash shape again from t_perm_bizroledisperm, joined to t_perm_bizroleorg
     * unless justPermItem is set. An empty id set returns a hash with hasIncludeSub false and an
     * empty map.
     */
    public static PermLevelHash getDisPermLevelHash(GetPermLevelHashReq req){

        Set<Long> busiRoleIdSet = req.getBusiRoleIdSet();
        if(null == busiRoleIdSet || busiRoleIdSet.isEmpty()){
            return new PermLevelHash(false, new HashMap(1));
        }
        List<Object> paramList = new ArrayList<>(10);

        boolean justPermItem = req.isJustPermItem();
        //1.sql
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.fbizappid, a.fentitytypeid, a.fpermitemid ");
        if(!justPermItem){
            sb.append(", b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub ");
        }
        sb.append(" from t_perm_bizroledisperm a ");
        if(!justPermItem){
            sb.append(" inner join t_perm_bizroleorg b on a.fid = b.fid ");
        }
        List<String> busiRoleIdList = busiRoleIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String busiRoleIdStr = String.join(",", busiRoleIdList);
        // As in getBcPermLevelHash, role ids are inlined, and only the optional app id is bound.
        sb.append(" where a.fid in (").append(busiRoleIdStr).append(')');

        String appId = req.getAppId();
        if(StringUtils.isNotEmpty(appId)){
            sb.append(" and a.fbizappid = ? ");
            paramList.add(appId);
        }

        //2.query
        return (PermLevelHash)DB.query(DBRoute.permission, sb.toString(),paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<PermLevelHash>() {
            @Override
            public PermLevelHash handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> funcDimMap = new HashMap<>(8);
                boolean hasIncludeSub = false;
                String key = null;
                String value = null;
                // Each key collects the distinct dimension strings of every matching row, and
                // hasIncludeSub reports whether any kept row includes sub-orgs.
                while(rs.next()){
                    String appId = rs.getString("fbizappid");
                    String entNum = rs.getString("fentitytypeid");
                    String permItemID = rs.getString("fpermitemid");
                    if(StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) || StringUtils.isEmpty(permItemID)){
                        continue;
                    }
                    key = appId + "@@" + entNum + "@@" + permItemID;
                    if(justPermItem){
                        if(!funcDimMap.containsKey(key)){
                            funcDimMap.put(key, new HashSet<>(1));
                        }
                        continue;
                    }
                    String fdimtype = rs.getString("fdimtype");
                    Long fdimid = rs.getLong("fdimid");
                    String fincludesub = rs.getString("fincludesub");
                    if (StringUtils.isEmpty(fdimtype) || null == fdimid || Objects.equals(0L, fdimid) || StringUtils.isEmpty(fincludesub)) {
                        continue;
                    }
                    if(Objects.equals("1", fincludesub)){
                        hasIncludeSub = true;
                    }
                    value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@").append(fincludesub).toString();
                    funcDimMap.computeIfAbsent(key, k -> new HashSet<>(8))
                            .add(value);
                }
                return new PermLevelHash(hasIncludeSub, funcDimMap);
            }
        });
    }

}
