package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.util.StringUtils;

public class PermRoleHelper {


    //获取用户组授权的角色维度对象
    private static Map<Long, String> getGetHasPermDimObjByUsrGrpRole(Map<String, Object> commParam){
        // Maps each dimension ID granted to the user through user group roles to its include-sub
        // flag, "1" or "0". Only roles whose fenable equals the "enable" parameter count, and when
        // "enableValidateTime" is true, rows outside their validity window are skipped.
        Set<String> rpdRoleIdSet = null;

        // "needQueryRpd" and "enableValidateTime" must be present as Booleans; a missing key
        // throws NullPointerException when unboxed.
        boolean needQueryRpd = (Boolean) commParam.get("needQueryRpd");
        // When roles must be filtered first, an empty role set returns an empty map here; going on
        // would skip the role condition below and match every role of the user.
        if(needQueryRpd){
            if(null == commParam.get("rpdRoleIdSet")){
                rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            }else{
                rpdRoleIdSet = (Set<String>) commParam.get("rpdRoleIdSet");
            }
            // 角色ID临时集合
            if(null == rpdRoleIdSet || rpdRoleIdSet.isEmpty()){
                // 没有满足条件的角色返回空记录
                return new HashMap<>(8);
            }
        }

        // 查询参数
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        // 用户组角色
        sb.append("select distinct a.fdimid, a.fincludesub ");
        sb.append(", a.fstarttime, a.fendtime ");

        sb.append(" from t_perm_usrgrprole a  ");
        sb.append(" inner join t_sec_usergroupstaff b on b.fusergroupid = a.fusrgrpid ");
        sb.append(" inner join t_perm_role c on c.fid = a.froleid ");

        sb.append(" where 1=1 ");

        // 用户ID
        Object userId = commParam.get("userId");
        if(null != userId){
            sb.append(" and b.fuserid = ? ");
            paramList.add(userId);
        }
        // 角色ID集合
        if(null != rpdRoleIdSet && !rpdRoleIdSet.isEmpty()){
            // One placeholder per role ID, e.g. three IDs give "in (?,?,?)"; addAll adds the IDs
            // in the same iteration order the placeholders were counted from.
            sb.append(" and a.froleid in (").append(String.join(",", Collections.nCopies(rpdRoleIdSet.size(), "?"))).append(")");
            paramList.addAll(rpdRoleIdSet);
        }
        // 维度类型
        Set<String> dimTypeSet = (Set<String>) commParam.get("dimTypeSet");
        if(null != dimTypeSet && !dimTypeSet.isEmpty()){
            sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
            paramList.addAll(dimTypeSet);
        }

        // 启用的角色
        String enable = "1";
        // "enable" defaults to "1" when absent and is matched against the role's fenable column.
        if(null != commParam.get("enable")){
            enable = (String) commParam.get("enable");
        }
        sb.append(" and c.fenable = ? ");
        paramList.add(enable);

        Map<Long, String> map = new HashMap<>(8);
        boolean enableValidateTime = (Boolean) commParam.get("enableValidateTime");
        DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()){

                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        // Non-empty time strings are cut to their first 19 characters, the length
                        // of "yyyy-MM-dd HH:mm:ss", so any fraction after the seconds is ignored;
                        // a non-empty value shorter than 19 characters throws
                        // StringIndexOutOfBoundsException.
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19),
                                "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19),
                                "yyyy-MM-dd HH:mm:ss");
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }

                    Long dimId = rs.getLong("fdimid");
                    String includeSubStr = rs.getString("fincludesub");
                    // Null, empty or "0" becomes "0"; any other value becomes "1".
                    includeSubStr = StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr) ? "0" : "1";

                    // 已记录为包含下级的维度不再覆盖
                    if(null != map.get(dimId) && Objects.equals("1", map.get(dimId))){
                        continue;
                    }

                    map.put(dimId, includeSubStr);
                }
                return null;
            }
        });

        return map;
    }


    //获取用户授权的角色维度对象
    private static Map<Long, String> getGetHasPermDimObjByUserRole(Map<String, Object> commParam){

        // Same as the user group variant, but reads direct user role assignments, taking forgid as
        // the dimension ID and fisincludesuborg as its flag.
        Set<String> rpdRoleIdSet = null;

        // "needQueryRpd" and "enableValidateTime" must be present as Booleans, or unboxing throws
        // NullPointerException.
        boolean needQueryRpd = (Boolean) commParam.get("needQueryRpd");
        // An empty role set returns an empty map here, since going on would skip the role
        // condition below and match every role of the user.
        if(needQueryRpd){
            if(null == commParam.get("rpdRoleIdSet")){
                rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            }else{
                rpdRoleIdSet = (Set<String>) commParam.get("rpdRoleIdSet");
            }
            // 角色ID临时集合
            if(null == rpdRoleIdSet || rpdRoleIdSet.isEmpty()){
                // 没有满足条件的角色返回空记录
                return new HashMap<>(8);
            }
        }

        // 查询参数
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();

        // 人员角色
        sb.append("select distinct a.forgid, a.fisincludesuborg ");
        sb.append(", a.fstarttime, a.fendtime ");

        sb.append(" from t_perm_userrole a ");
        sb.append(" inner join t_perm_role b on a.froleid = b.fid ");
        sb.append(" where 1=1 ");

        // 用户ID
        Object userId = commParam.get("userId");
        if(null != userId){
            sb.append(" and a.fuserid = ? ");
            paramList.add(userId);
        }
        // 角色ID集合
        if(null != rpdRoleIdSet && !rpdRoleIdSet.isEmpty()){
            sb.append(" and a.froleid in (").append(String.join(",", Collections.nCopies(rpdRoleIdSet.size(), "?"))).append(")");
            paramList.addAll(rpdRoleIdSet);
        }
        // 维度类型
        Set<String> dimTypeSet = (Set<String>) commParam.get("dimTypeSet");
        if(null != dimTypeSet && !dimTypeSet.isEmpty()){
            sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
            paramList.addAll(dimTypeSet);
        }

        // 启用的角色
        String enable = "1";
        if(null != commParam.get("enable")){
            enable = (String) commParam.get("enable");
        }
        sb.append(" and b.fenable = ? ");
        paramList.add(enable);

        Map<Long, String> map = new HashMap<>(8);
        boolean enableValidateTime = (Boolean) commParam.get("enableValidateTime");
        DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()){

                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19),
                                "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19),
                                "yyyy-MM-dd HH:mm:ss");
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }

                    Long dimId = rs.getLong("forgid");
                    String includeSubStr = rs.getString("fisincludesuborg");
                    includeSubStr = StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr) ? "0" : "1";

                    // 已记录为包含下级的维度不再覆盖
                    if(null != map.get(dimId) && Objects.equals("1", map.get(dimId))){
                        continue;
                    }

                    map.put(dimId, includeSubStr);
                }
                return null;
            }
        });

        return map;
    }



    /**
     *  @description 获取用户权限层级哈希
     *
     *  @param req
     *
     */
    public static PermLevelHash getPermLevelHash(GetPermLevelHashReq req){
        // Builds the parameters for getCommRoleInfoMap and reads its "permLevelHash" entry; an
        // empty result or a missing entry yields PermLevelHash(false, empty map), so this never
        // returns null.
        Long userId = req.getUserId();
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getPermLevelHash");
        commParam.put("userId", userId);
        commParam.put("appId", req.getAppId());
        commParam.put("enable", "1");
        commParam.put("selectTPermRole", "1");

        commParam.put("selectTSecUserGroupStaff", "1");

        commParam.put("selectTPermRolePermDetail", "1");
        commParam.put("justPermItem", req.isJustPermItem());

        Map<String, Object> curOrgDimCommMap = getCommRoleInfoMap(commParam);
        if (CollectionUtils.isEmpty(curOrgDimCommMap)) {
            return new PermLevelHash(false, new HashMap(1));
        }

        PermLevelHash permLevelHash = (PermLevelHash) curOrgDimCommMap.get("permLevelHash");

        return null == permLevelHash ? new PermLevelHash(false, new HashMap(1)) : permLevelHash;
    }

    // 通过应用获取功能维度授权
    // 获取功能维度授权数据
    private static Map<String, Object> getUsrPermLevelHashMap(Map<String, Object> param) {
        // Returns a map whose only key "permLevelHash" holds a PermLevelHash keyed by
        // "appId@@entityTypeId@@permItemId", each mapped to the dimension strings of the user's
        // enabled roles that grant it. Every early exit stores PermLevelHash(false, empty map)
        // rather than null.
        Map<String, Object> resultMap = new HashMap<>(8);

        Object userIdObj = param.get("userId");
        Object appIdObj = param.get("appId");
        // Both IDs are required, yet appId may be an empty string, which drops the app condition
        // below and reads function grants of all apps.
        if (null == userIdObj || null == appIdObj) {
            // 上级参数错误，用户和应用参数不能为空
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        StringBuilder sb = new StringBuilder();
        //先查询符合维度类型及维度标识的角色的ID
        sb.append("select distinct a.froleid , a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub ");
        // 是否开启时间
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // The time columns are selected only when validation is on and read only under the same
        // flag, so both places must change together.
        if (enableValidateTime) {
            sb.append(", a.fstarttime, a.fendtime ");
        }
        sb.append(" from t_perm_role b");

        sb.append(" inner join t_perm_userrole a on a.froleid = b.fid");
        sb.append(" where b.fenable ='1' ");
        List<Object> paramList = new ArrayList<>(10);
        Object userId = param.get("userId");
        if (null != userId) {
            sb.append(" and a.fuserid = ? ");
            paramList.add(userId);
        }

        boolean[] hasIncludeSubArr = {false};
        // 维度集合的HASH表
        Map<String, Set<String>> dimIncludeMap = new HashMap<>(8);
        DB.query(DBRoute.permission, sb.toString(),
            paramList.toArray(paramList.toArray(new Object[paramList.size()])),
            new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    String value = null;
                    while (rs.next()) {
                        // 记录数据
                        String froleid = rs.getString("froleid");
                        String fdimtype = rs.getString("fdimtype");
                        Long fdimid = rs.getLong("fdimid");
                        String fincludesub = rs.getString("fincludesub");

                        // getLong returns 0 for SQL NULL, so the zero check is what drops rows
                        // without a dimension ID; rows with an empty type or include flag are
                        // skipped too.
                        if (StringUtils.isEmpty(fdimtype) || null == fdimid
                            || Objects.equals(0L, fdimid) || StringUtils.isEmpty(fincludesub)) {
                            continue;
                        }

                        if (enableValidateTime) {
                            String startTimeStr = rs.getString("fstarttime");
                            String endTimeStr = rs.getString("fendtime");
                            Date startTime =
                                StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(
                                    startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                            Date endTime =
                                StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(
                                    endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                            if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                                continue;
                            }
                        }

                        // Only the exact value "1" sets the flag, and it is set before roles are
                        // matched with function grants, so a role dropped by the intersection
                        // below still counts.
                        if (Objects.equals("1", fincludesub)) {
                            hasIncludeSubArr[0] = true;
                        }

                        // 将维度类型、维度ID、标识 按角色ID加入到集合中
                        value = new StringBuilder(fdimtype).append("@@")
                            .append(fdimid).append("@@").append(fincludesub)
                            .toString();

                        dimIncludeMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
                    }
                    return null;
                }
            });


        // 如果用户的维度角色为空
        Set<String> dimIncludeRoleIdSet = dimIncludeMap.keySet();
        if (null == dimIncludeRoleIdSet || dimIncludeRoleIdSet.isEmpty()) {
            // 未找到角色信息
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }


        String appId;
        // 查找角色功能维度授权信息
        sb.setLength(0);
        sb.append("select distinct d.fbizappid, d.fentitytypeid, d.fpermitemid, d.froleid ");
        // This query is not limited to the user's roles; the intersection below keeps only roles
        // present in both maps.
        sb.append(" from t_perm_rolepermdetial d ");
        sb.append(" where 1=1");
        paramList.clear();
        appId = (String) appIdObj;
        if (StringUtils.isNotEmpty(appId)) {
            sb.append(" and d.fbizappid = ? ");
            paramList.add(appId);
        }

        Map<String, Set<String>> roleFunMap = new HashMap<>(8);
        DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]),
            new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    String value = null;
                    while (rs.next()) {
                        // 记录数据
                        String froleid = rs.getString("froleid");
                        String appId = rs.getString("fbizappid");
                        String entNum = rs.getString("fentitytypeid");
                        String permItemID = rs.getString("fpermitemid");
                        // Rows lacking app, entity or permission item are skipped, so a role with
                        // only such rows never enters roleFunMap.
                        if(StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) ||
                            StringUtils.isEmpty(permItemID)){
                            continue;
                        }

                        // 将应用ID、功能实体编码、功能编码 按角色ID加入到集合中
                        value = appId+"@@"+entNum+"@@"+permItemID;

                        roleFunMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);

                    }
                    return null;
                }
            });

        // 如果用户的功能角色为空
        Set<String> roleFunRoleIdSet = roleFunMap.keySet();
        if(null == roleFunRoleIdSet || roleFunRoleIdSet.isEmpty()){
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        // 将用户角色的角色, 角色维度权限handle和功能权限handle拼起来返回给调用者
        Set<String> roleIdSet = Sets.intersection(dimIncludeRoleIdSet, roleFunRoleIdSet);
        if(null == roleIdSet || roleIdSet.isEmpty()){
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        Set<String> dimIncludeSet;
        Set<String> roleFunSet;

        // 功能 ====> 维度 关系表
        Map<String, Set<String>> funcDimMap = new HashMap<>(8);
        for (String roleId : roleIdSet) {
            dimIncludeSet = dimIncludeMap.get(roleId);
            if(null == dimIncludeSet || dimIncludeSet.isEmpty()){
                continue ;
            }

            roleFunSet = roleFunMap.get(roleId);
            if(null == roleFunSet || roleFunSet.isEmpty()){
                continue ;
            }

            for(String roleFun : roleFunSet){
                // 多个角色的维度合并成一个集合
                funcDimMap.computeIfAbsent(roleFun, k -> new HashSet<>(8)).addAll(dimIncludeSet);
            }

        }

        boolean hasIncludeSub = hasIncludeSubArr[0];
        resultMap.put("permLevelHash",
            new PermLevelHash(hasIncludeSub, funcDimMap));

        return resultMap;
    }



    // 通过应用获取用户组的功能维度授权
    private static Map<String, Object> getUsrGrpPermLevelHashMap(Map<String, Object> param) {
        // Same as getUsrPermLevelHashMap, but for roles bound through the user's user groups in
        // t_perm_usrgrprole.
        Map<String, Object> resultMap = new HashMap<>(8);

        Object userIdObj = param.get("userId");
        Object appIdObj = param.get("appId");
        if (null == userIdObj || null == appIdObj) {
            // 上级参数错误，用户和应用参数不能为空
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        // "userId" must be a Long here; any other type throws ClassCastException.
        Long userId = (Long) userIdObj;
        // 查询用户所属用户组ID
        Set<Long> usrGrpIdSet = UserHelper.getUsrGrpId(userId);
        if (null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {
            // 未找到用户组信息
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        // 通过用户组找到用户组和角色关系表中绑定关系
        // 用户组 ===> 维度
        StringBuilder sb = new StringBuilder();
        //先查询符合维度类型及维度标识的角色的ID
        sb.append("select distinct a.froleid , a.fdimtype, a.fdimid, a.fincludesub ");
        // 是否开启时间
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            sb.append(", a.fstarttime, a.fendtime ");
        }
        sb.append(" from t_perm_role b");
        sb.append(" inner join t_perm_usrgrprole a on a.froleid = b.fid");
        sb.append(" where b.fenable ='1' ");
        // 用户组集合
        List<String> usrGrpIdList =
            usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String usrGrpIdStr = String.join(",", usrGrpIdList);
        // Group IDs are written into the SQL text rather than bound, e.g. {11, 12} gives
        // "in(11,12)"; the empty-set return above keeps this from ever being "in()".
        sb.append(" and a.fusrgrpid in(").append(usrGrpIdStr).append(')');

        boolean[] hasIncludeSubArr = {false};
        // 维度集合的HASH表
        Map<String, Set<String>> dimIncludeMap = new HashMap<>(8);
        // The statement has no placeholders, so no parameters are passed.
        DB.query(DBRoute.permission, sb.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                String value = null;
                while (rs.next()) {
                    // 记录数据
                    String froleid = rs.getString("froleid");
                    String fdimtype = rs.getString("fdimtype");
                    Long fdimid = rs.getLong("fdimid");
                    String fincludesub = rs.getString("fincludesub");

                    // getLong returns 0 for SQL NULL, so the zero check drops rows without a
                    // dimension ID, together with rows lacking a type or include flag.
                    if (StringUtils.isEmpty(fdimtype) || null == fdimid
                        || Objects.equals(0L, fdimid) || StringUtils.isEmpty(fincludesub)) {
                        continue;
                    }

                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        Date startTime =
                            StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(
                                startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime =
                            StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(
                                endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }

                    if (Objects.equals("1", fincludesub)) {
                        hasIncludeSubArr[0] = true;
                    }

                    // 将维度类型、维度ID、标识 按角色ID加入到集合中
                    value = new StringBuilder(fdimtype).append("@@")
                        .append(fdimid).append("@@").append(fincludesub)
                        .toString();

                    dimIncludeMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
                }
                return null;
            }
        });

        // 如果用户的维度角色为空
        Set<String> dimIncludeRoleIdSet = dimIncludeMap.keySet();
        if (null == dimIncludeRoleIdSet || dimIncludeRoleIdSet.isEmpty()) {
            // 未找到角色信息
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }
        String appId;
        sb.setLength(0);
        List<Object> paramList = new ArrayList<>(6);

        // 查找角色功能维度授权信息
        sb.append("select distinct d.fbizappid, d.fentitytypeid, d.fpermitemid, d.froleid ");
        sb.append(" from t_perm_rolepermdetial d ");
        sb.append(" where 1=1");
        appId = (String) appIdObj;
        // An empty appId adds no app condition, so grants of all apps are read.
        if (StringUtils.isNotEmpty(appId)) {
            sb.append(" and d.fbizappid = ? ");
            paramList.add(appId);
        }

        Map<String, Set<String>> roleFunMap = new HashMap<>(8);
        DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]),
            new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    String value = null;
                    while (rs.next()) {
                        // 记录数据
                        String froleid = rs.getString("froleid");
                        String appId = rs.getString("fbizappid");
                        String entNum = rs.getString("fentitytypeid");
                        String permItemID = rs.getString("fpermitemid");
                        if(StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) ||
                            StringUtils.isEmpty(permItemID)){
                            continue;
                        }

                        // 将应用ID、功能实体编码、功能编码 按角色ID加入到集合中
                        value = appId+"@@"+entNum+"@@"+permItemID;

                        roleFunMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);

                    }
                    return null;
                }
            });

        // 如果用户的功能角色为空
        Set<String> roleFunRoleIdSet = roleFunMap.keySet();
        if(null == roleFunRoleIdSet || roleFunRoleIdSet.isEmpty()){
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        // 将用户角色的角色, 角色维度权限handle和功能权限handle拼起来返回给调用者
        Set<String> roleIdSet = Sets.intersection(dimIncludeRoleIdSet, roleFunRoleIdSet);
        if(null == roleIdSet || roleIdSet.isEmpty()){
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        Set<String> dimIncludeSet;
        Set<String> roleFunSet;

        // 功能 ====> 维度 关系表
        Map<String, Set<String>> funcDimMap = new HashMap<>(8);
        for (String roleId : roleIdSet) {
            dimIncludeSet = dimIncludeMap.get(roleId);
            if(null == dimIncludeSet || dimIncludeSet.isEmpty()){
                continue ;
            }

            roleFunSet = roleFunMap.get(roleId);
            if(null == roleFunSet || roleFunSet.isEmpty()){
                continue ;
            }

            for(String roleFun : roleFunSet){
                // 多个角色的维度合并成一个集合
                funcDimMap.computeIfAbsent(roleFun, k -> new HashSet<>(8)).addAll(dimIncludeSet);
            }

        }

        boolean hasIncludeSub = hasIncludeSubArr[0];
        resultMap.put("permLevelHash",
            new PermLevelHash(hasIncludeSub, funcDimMap));

        return resultMap;
    }

}
