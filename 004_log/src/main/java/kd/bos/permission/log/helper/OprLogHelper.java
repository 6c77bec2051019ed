/*
 * Builds JSON log snapshots of an operation rule for permission logs. oprEventImage first loads
 * the rule row through getInfo, which also collects the ids of the matching rule objects into a
 * list it shares with its caller. getUsers, getUsrGrps and getRoles then query the director,
 * exception-user, exception-group and exception-role tables for those object ids. For an
 * after-image whose business type counts affected users, the previous JSON is parsed back and
 * getAffectUsers compares each list against it. Jackson writes the event, and any parse or write
 * failure becomes a KDBizException; getOpr is a separate lookup of one rule object with its
 * localized rule name.
 */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.log.model.LogOprDirector;
import kd.bos.permission.log.model.LogOprEvent;
import kd.bos.permission.log.model.LogOprExRole;
import kd.bos.permission.log.model.LogOprExUsr;
import kd.bos.permission.log.model.LogOprExUsrGrp;
import kd.bos.permission.log.model.LogOprInfo;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.model.common.UserPosition;

/**
 * 操作规则（特殊数据权限）的日志镜像
 */
public class OprLogHelper {

    private OprLogHelper() {
    }

    /**
     * 操作规则对象：foperationruleid、fbizappid、fentitytypeid 及规则名称 oprrulename；不存在时为空map
     */
    public static Map<String, Object> getOpr(String opRuleObjId, String langStr) {
        // The translation table is left-joined on langStr, so the locale is the first parameter
        // and the object id the second; a missing translation leaves lname null.
        return DB.query(DBRoute.permission, "select obj.foperationruleid, obj.fbizappid, obj.fentitytypeid, r.fname, "
                + "rl.fname lname from t_perm_operationruleobj obj left join t_perm_operationrule r on r.fid = "
                + "obj.foperationruleid left join t_perm_operationrule_l rl on rl.fid = obj.foperationruleid and "
                + "rl.flocaleid = ? where obj.fid = ?", new Object[] {langStr, opRuleObjId}, rs -> {
                    Map<String, Object> map = new HashMap<>(8);
                    // Only the first row is read, and with no matching object the map stays empty
                    // rather than null.
                    if (rs.next()) {
                        map.put("foperationruleid", rs.getString("foperationruleid"));
                        map.put("fbizappid", rs.getString("fbizappid"));
                        map.put("fentitytypeid", rs.getString("fentitytypeid"));
                        String name = rs.getString("lname");
                        // Falls back to the base-table name when there is no translation for
                        // langStr.
                        map.put("oprrulename", name == null ? rs.getString("fname") : name);
                    }
                    return map;
                });
    }

    /**
     * 操作规则镜像（LogOprEvent 的 JSON）：规则信息，及规则对象（appId、entityNum 为空时不限）上的指定主管、
     * 例外用户、例外用户组、例外角色。需要统计影响用户的业务类型，变更后镜像带与 preData 相比有变化的用户。
     * 规则不存在（删除后）时各项为空。
     */
    public static String oprEventImage(String opRuleId, String langStr, boolean isAfter, PermLogBusiType permLogBusiType,
            String appId, String entityNum, String preData) {
        LogOprEvent event = new LogOprEvent();
        // getInfo fills this list as a side effect, and it then filters all four member queries;
        // it stays empty when the rule is missing, which makes those queries match no row.
        List<String> objIds = new ArrayList<>(4);
        LogOprInfo info = getInfo(opRuleId, langStr, appId, entityNum, objIds);
        // info is null for an empty id or a rule row that no longer exists, so the event keeps its
        // default lists.
        if (info != null) {
            event.setBaseInfo(info);
            // The director select aliases fdirectorid to fuserid so getUsers reads one column name
            // for both tables; exception users get a constant forgid of 0.
            event.setDirectorList(getUsers(objIds, "select fdirectorid fuserid, forgid from t_perm_director",
                    langStr, LogOprDirector::new));
            event.setExusrList(getUsers(objIds, "select fuserid, 0 forgid from t_perm_exceptuser", langStr,
                    LogOprExUsr::new));
            event.setExusrgrpList(getUsrGrps(objIds));
            event.setExroleList(getRoles(objIds, langStr));
        }
        // Runs whether or not the rule still exists; the earlier state comes only from preData.
        if (isAfter && permLogBusiType != null && PermLogBusiType.checkNeedCountAffectUser(permLogBusiType.getBusiType())) {
            event.setAffectUserList(getAffectUsers(readEvent(preData), event, langStr));
        }
        return toJson(event);
    }

    private static LogOprInfo getInfo(String opRuleId, String langStr, String appId, String entityNum, List<String> objIds) {
        // A null or empty id returns null without any query.
        if (opRuleId == null || opRuleId.isEmpty()) {
            return null;
        }
        LogOprInfo info = DB.query(DBRoute.permission, "select r.fname, rl.fname lname, r.fbizappid, r.fentitytypeid, "
                + "r.foperationtype, r.foperationkey, r.frule, r.fispublic, r.fispreset from t_perm_operationrule r left "
                + "join t_perm_operationrule_l rl on rl.fid = r.fid and rl.flocaleid = ? where r.fid = ?",
                new Object[] {langStr, opRuleId}, rs -> {
                    // No rule row gives null, so the caller leaves the event empty.
                    if (!rs.next()) {
                        return null;
                    }
                    LogOprInfo one = new LogOprInfo();
                    String name = rs.getString("lname");
                    // Prefers the translation for langStr, else the base name.
                    one.setName(name == null ? rs.getString("fname") : name);
                    one.setAppId(rs.getString("fbizappid"));
                    one.setEntityId(rs.getString("fentitytypeid"));
                    one.setOperationType(rs.getString("foperationtype"));
                    one.setOperationKey(rs.getString("foperationkey"));
                    // Both the operation key and the operation field take foperationkey.
                    one.setOperation(rs.getString("foperationkey"));
                    one.setRuleText(rs.getString("frule"));
                    one.setPublicYesOrNo(yesNo(rs.getString("fispublic")));
                    one.setPresetYesOrNo(yesNo(rs.getString("fispreset")));
                    return one;
                });
        if (info == null) {
            return null;
        }
        // Parameters are added in the same order as the placeholders appended below, starting with
        // the rule id.
        StringBuilder sql = new StringBuilder("select fid, fbizappid, fentitytypeid, fobjenabled from "
                + "t_perm_operationruleobj where foperationruleid = ?");
        List<Object> params = new ArrayList<>(3);
        params.add(opRuleId);
        // A null appId or entityNum adds no filter, so every object of the rule matches on that
        // column.
        if (appId != null) {
            sql.append(" and fbizappid = ?");
            params.add(appId);
        }
        if (entityNum != null) {
            sql.append(" and fentitytypeid = ?");
            params.add(entityNum);
        }
        // Ordering by fseq fixes the order of objIds and so of the joined id string.
        DB.query(DBRoute.permission, sql.append(" order by fseq").toString(), params.toArray(), rs -> {
            while (rs.next()) {
                objIds.add(rs.getString("fid"));
                // 指定了规则对象时，以对象的应用、实体与启用状态为准
                if (appId != null || entityNum != null) {
                    // Each row overwrites these fields, so with several matching objects the last
                    // one by fseq decides the app, entity and enabled flag.
                    info.setAppId(rs.getString("fbizappid"));
                    info.setEntityId(rs.getString("fentitytypeid"));
                    info.setObjenabled(rs.getString("fobjenabled"));
                }
            }
            return null;
        });
        // The ids are comma-joined in fseq order; with no matching object the id is an empty
        // string.
        info.setOperationRuleObjId(String.join(",", objIds));
        return info;
    }

    private static String yesNo(String flag) {
        // Only the string "1" counts as yes; null or any other value gives the no text.
        return "1".equals(flag) ? ConstantsHelper.getYesDesc() : ConstantsHelper.getNoDesc();
    }

    /**
     * 规则对象上的用户（指定主管带其组织）
     */
    private static <T extends UserPosition> List<T> getUsers(List<String> objIds, String select, String langStr,
            Supplier<T> creator) {
        // Keys are user ids and values the orgs they were set under, so a user repeated across
        // objects with the same org collapses to one entry.
        Map<Long, Set<Long>> userOrgMap = new HashMap<>(8);
        // The select text must expose fuserid and forgid columns; marks supplies one placeholder
        // per object id.
        DB.query(DBRoute.permission, select + " where foperationruleobjid in (" + marks(objIds) + ")", objIds.toArray(),
                rs -> {
                    while (rs.next()) {
                        userOrgMap.computeIfAbsent(rs.getLong("fuserid"), k -> new HashSet<>(2)).add(rs.getLong("forgid"));
                    }
                    return null;
                });
        List<T> list = new ArrayList<>(userOrgMap.size());
        if (userOrgMap.isEmpty()) {
            return list;
        }
        // Users the lookup does not return are left out of the result.
        for (User user : UserHelper.getUserListBySet(userOrgMap.keySet(), langStr)) {
            // One entry is made per user and org pair: a director 10 set for orgs 1 and 2 gives
            // two entries with dptId 1 and 2.
            for (Long orgId : userOrgMap.get(user.getFid())) {
                T one = creator.get();
                one.setUserId(user.getFid());
                one.setUserNumber(user.getFnumber());
                one.setUserName(user.getFusername());
                one.setTrueName(user.getFtruename());
                one.setPhone(user.getFphone());
                one.setEmail(user.getFemail());
                one.setDptId(orgId);
                one.setPosition(user.getPosition());
                list.add(one);
            }
        }
        return list;
    }

    private static List<LogOprExUsrGrp> getUsrGrps(List<String> objIds) {
        // The set drops groups repeated across objects, and the result follows set iteration order
        // rather than table order.
        Set<Long> ids = new HashSet<>(DB.query(DBRoute.permission, "select fusergroupid from t_perm_oprexusrgrp where "
                + "foperationruleobjid in (" + marks(objIds) + ")", objIds.toArray(), rs -> {
                    List<Long> result = new ArrayList<>(8);
                    while (rs.next()) {
                        result.add(rs.getLong(1));
                    }
                    return result;
                }));
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<Long, UsrGrpUser> grpMap = UserGroupHelper.getUsrGrpInfoMapByIds(ids);
        return ids.stream().map(id -> {
            UsrGrpUser grp = grpMap.get(id);
            // Groups absent from the info map keep their id with null number, name and
            // description.
            return grp == null ? new LogOprExUsrGrp(id, null, null, null)
                    : new LogOprExUsrGrp(id, grp.getUsrGrpNumber(), grp.getUsrGrpName(), grp.getUsrGrpStdDesc());
        }).collect(Collectors.toList());
    }

    private static List<LogOprExRole> getRoles(List<String> objIds, String langStr) {
        // langStr goes first because its placeholder sits in the join, before the object-id list.
        List<Object> params = new ArrayList<>(objIds.size() + 1);
        params.add(langStr);
        params.addAll(objIds);
        // distinct drops roles repeated across objects; an empty id list becomes in (null) and
        // returns no rows.
        return DB.query(DBRoute.permission, "select distinct x.froleid, r.fnumber, rl.fname, rl.fremark from "
                + "t_perm_oprexrole x left join t_perm_role r on r.fid = x.froleid left join t_perm_role_l rl on "
                + "rl.fid = x.froleid and rl.flocaleid = ? where x.foperationruleobjid in (" + marks(objIds) + ")",
                params.toArray(), rs -> {
                    List<LogOprExRole> list = new ArrayList<>(8);
                    while (rs.next()) {
                        list.add(new LogOprExRole(rs.getString("froleid"), rs.getString("fnumber"), rs.getString("fname"),
                                rs.getString("fremark")));
                    }
                    return list;
                });
    }

    /**
     * 有变化的指定主管、例外用户，及有变化的例外用户组的成员、例外角色的用户
     */
    private static List<User> getAffectUsers(LogOprEvent pre, LogOprEvent after, String langStr) {
        // Gathers user ids from all four kinds of change; the set merges a user reached through
        // more than one kind.
        Set<Long> userIds = new HashSet<>(16);
        changed(pre.getDirectorList(), after.getDirectorList()).forEach(one -> userIds.add(one.getUserId()));
        changed(pre.getExusrList(), after.getExusrList()).forEach(one -> userIds.add(one.getUserId()));
        // Changed groups and roles are expanded into user ids through their helpers, so a change
        // to one group or role can mark many users.
        Set<Long> grpIds = changed(pre.getExusrgrpList(), after.getExusrgrpList()).stream()
                .map(LogOprExUsrGrp::getUsrGrpId).collect(Collectors.toSet());
        if (!grpIds.isEmpty()) {
            userIds.addAll(UserGroupHelper.getUserListBySet(grpIds));
        }
        Set<String> roleIds = changed(pre.getExroleList(), after.getExroleList()).stream()
                .map(LogOprExRole::getRoleId).collect(Collectors.toSet());
        if (!roleIds.isEmpty()) {
            userIds.addAll(PermRoleHelper.getUserIds(roleIds));
        }
        // An empty set returns an empty list without calling the user lookup.
        return userIds.isEmpty() ? new ArrayList<>(0) : UserHelper.getUserListBySet(userIds, langStr);
    }

    /**
     * Concatenates ListUtil.removeAll(pre, after) with ListUtil.removeAll(after, pre), so entries
     * from both directions end up in one list that is treated as changed.
     */
    private static <T> List<T> changed(List<T> pre, List<T> after) {
        List<T> list = ListUtil.removeAll(pre, after);
        list.addAll(ListUtil.removeAll(after, pre));
        return list;
    }

    private static LogOprEvent readEvent(String data) {
        // Null or empty preData becomes an empty event, so the new image is compared against
        // nothing.
        if (data == null || data.isEmpty()) {
            return new LogOprEvent();
        }
        try {
            return new ObjectMapper().readValue(data, LogOprEvent.class);
        } catch (Exception e) {
            // Parse failures are rethrown as KDBizException with code "0" and the parser's
            // message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    private static String marks(Collection<?> values) {
        // An empty collection yields the literal null so the SQL reads in (null) and matches no
        // row; three values give "?,?,?".
        return values.isEmpty() ? "null" : String.join(",", Collections.nCopies(values.size(), "?"));
    }

    private static String toJson(LogOprEvent event) {
        try {
            // Write failures surface as KDBizException with code "0".
            return new ObjectMapper().writeValueAsString(event);
        } catch (Exception e) {
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
}
