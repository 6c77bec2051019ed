/*
 * Builds JSON log snapshots for administrator groups. adminGroupPermSaveImage runs separate
 * queries for the group's function permissions, managed orgs, business units, added users and
 * apps, filling in names from the app, form and permission item helpers, and then serializes the
 * result. For an after-image that differs from preData it adds the group's administrators as
 * affected users and serializes again. adminEventImage records only the affected users it is
 * given. getOrgList serves both org tables through one SQL template and a row factory.
 */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.log.LogAffectUser;
import kd.bos.permission.log.model.LogAdmOrg;
import kd.bos.permission.log.model.LogAdmOrgUser;
import kd.bos.permission.log.model.LogAdminGroupPermSave;
import kd.bos.permission.log.model.LogAdminSave;
import kd.bos.permission.log.model.LogApp;
import kd.bos.permission.log.model.LogBusiUnit;
import kd.bos.permission.log.model.LogFuncPerm;

/**
 * 管理员组的日志镜像
 */
public class PermAdminLogHelper {

    /**
     * %s is replaced by the table name; the placeholders take the locale and then the group id,
     * and a missing translation leaves fname null.
     */
    private static final String ORG_SQL = "select o.forgid, org.fnumber, orgl.fname from %s o "
            + "left join t_org_org org on org.fid = o.forgid "
            + "left join t_org_org_l orgl on orgl.fid = o.forgid and orgl.flocaleid = ? where o.fusergroupid = ?";

    private PermAdminLogHelper() {
    }

    /**
     * 管理员（组成员）变更的镜像（LogAdminSave 的 JSON），影响用户为变更的用户
     */
    public static String adminEventImage(String adminGroupId, String langStr, Set<Long> userIds) {
        LogAdminSave image = new LogAdminSave();
        // A null set is replaced with an empty one before the lookup.
        image.setAffectUserList(UserHelper.getUserListBySet(userIds == null ? new HashSet<>(0) : userIds, langStr));
        return toJson(image);
    }

    /**
     * 管理员组授权的镜像（LogAdminGroupPermSave 的 JSON）：功能权限、业务单元、管辖组织、管辖组织下的用户、应用。
     * 变更后镜像与 preData 不同时，组内的管理员为影响用户。
     */
    public static String adminGroupPermSaveImage(Long groupId, String langStr, boolean isAfter, String preData) {
        LogAdminGroupPermSave image = new LogAdminGroupPermSave();
        image.setFuncPermList(getFuncPermList(groupId, langStr));
        image.setAdmOrgList(getOrgList(groupId, langStr, "t_perm_admingrouporg", LogAdmOrg::new));
        // Business units go through newBusiUnit because LogBusiUnit is filled by setters.
        image.setBusiUnitList(getOrgList(groupId, langStr, "t_perm_admingroupbizunit", PermAdminLogHelper::newBusiUnit));
        image.setAdmOrgUserList(getAdmOrgUserList(groupId, langStr));
        image.setAppList(getAppList(groupId));
        // Serialized before any affected users are set, so the comparison with preData covers only
        // the permission content.
        String json = toJson(image);
        // The check is plain string equality; a before-image skips the member query entirely.
        if (isAfter && !Objects.equals(json, preData)) {
            // The set drops repeated member ids before the user lookup.
            Set<Long> userIds = new HashSet<>(DB.query(DBRoute.permission,
                    "select fuserid from t_perm_useradmingroup where fadmingroupid = ?", new Object[] {groupId}, rs -> {
                        List<Long> ids = new ArrayList<>(8);
                        while (rs.next()) {
                            ids.add(rs.getLong(1));
                        }
                        return ids;
                    }));
            image.setAffectUserList(UserHelper.getUserListBySet(userIds, langStr));
            // Serialized a second time so the returned JSON includes the affected users.
            json = toJson(image);
        }
        return json;
    }

    private static List<LogFuncPerm> getFuncPermList(Long groupId, String langStr) {
        List<LogFuncPerm> list = DB.query(DBRoute.permission, "select fappid, fentitynum, fpermitemid from "
                + "t_perm_admingroupfunperm where fusergroupid = ?", new Object[] {groupId}, rs -> {
                    List<LogFuncPerm> result = new ArrayList<>(16);
                    while (rs.next()) {
                        LogFuncPerm one = new LogFuncPerm();
                        one.setAppId(rs.getString("fappid"));
                        one.setEntityId(rs.getString("fentitynum"));
                        one.setPermItemId(rs.getString("fpermitemid"));
                        result.add(one);
                    }
                    return result;
                });
        // The four name maps are loaded only when there is at least one row.
        if (!list.isEmpty()) {
            Map<String, DynamicObject> cloudMap = AppHelper.getAllCloudMap();
            Map<String, String> appNameMap = AppHelper.getAllAppIdNameMap();
            Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
            Map<String, String> permItemNameMap = PermItemHelper.getAllPermItemIdNameMap();
            list.forEach(one -> {
                DynamicObject cloud = cloudMap.get(one.getAppId());
                // Apps with no cloud entry keep cloud id and name unset; app, entity and item
                // names missing from the maps come back null.
                if (cloud != null) {
                    one.setCloudId(cloud.getString("bizcloud.id"));
                    one.setCloudName(cloud.getString("bizcloud.name"));
                }
                one.setAppName(appNameMap.get(one.getAppId()));
                one.setEntityName(entityNameMap.get(one.getEntityId()));
                one.setPermItemName(permItemNameMap.get(one.getPermItemId()));
            });
        }
        return list;
    }

    /** 一行组织：ID、编码、名称 */
    private interface OrgRow<T> {
        /**
         * Matches any constructor or method that takes org id, number and name, so LogAdmOrg::new
         * and newBusiUnit both fit.
         */
        T create(long orgId, String number, String name);
    }

    /**
     * 管辖组织（t_perm_admingrouporg）或业务单元（t_perm_admingroupbizunit）
     */
    private static <T> List<T> getOrgList(Long groupId, String langStr, String table, OrgRow<T> creator) {
        // Rows are returned in database order, as the query applies no ordering.
        return DB.query(DBRoute.permission, String.format(ORG_SQL, table), new Object[] {langStr, groupId}, rs -> {
            List<T> result = new ArrayList<>(16);
            while (rs.next()) {
                result.add(creator.create(rs.getLong("forgid"), rs.getString("fnumber"), rs.getString("fname")));
            }
            return result;
        });
    }

    private static LogBusiUnit newBusiUnit(long orgId, String number, String name) {
        LogBusiUnit unit = new LogBusiUnit();
        unit.setBusiUnitId(orgId);
        unit.setBusiUnitNumber(number);
        unit.setBusiUnitName(name);
        return unit;
    }

    private static List<LogAdmOrgUser> getAdmOrgUserList(Long groupId, String langStr) {
        // The set drops repeated users before the lookup.
        Set<Long> userIds = new HashSet<>(DB.query(DBRoute.permission,
                "select fuserid from t_perm_admingroupadduser where fusergroupid = ?", new Object[] {groupId}, rs -> {
                    List<Long> ids = new ArrayList<>(8);
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                }));
        List<LogAdmOrgUser> list = new ArrayList<>(userIds.size());
        // Returns early so the user helper is not called with an empty set.
        if (userIds.isEmpty()) {
            return list;
        }
        // Users the lookup does not return are left out.
        for (User user : UserHelper.getUserListBySet(userIds, langStr)) {
            LogAdmOrgUser one = new LogAdmOrgUser();
            one.setUserId(user.getFid());
            one.setUserNumber(user.getFnumber());
            one.setUserName(user.getFusername());
            one.setTrueName(user.getFtruename());
            one.setPhone(user.getFphone());
            one.setEmail(user.getFemail());
            list.add(one);
        }
        return list;
    }

    private static List<LogApp> getAppList(Long groupId) {
        List<LogApp> list = DB.query(DBRoute.permission, "select fappid from t_perm_admingroupapp where fusergroupid = ?",
                new Object[] {groupId}, rs -> {
                    List<LogApp> result = new ArrayList<>(8);
                    while (rs.next()) {
                        LogApp one = new LogApp();
                        one.setAppId(rs.getString("fappid"));
                        result.add(one);
                    }
                    return result;
                });
        // Name maps load only for a non-empty list.
        if (!list.isEmpty()) {
            Map<String, DynamicObject> cloudMap = AppHelper.getAllCloudMap();
            Map<String, String> appNameMap = AppHelper.getAllAppIdNameMap();
            list.forEach(one -> {
                DynamicObject cloud = cloudMap.get(one.getAppId());
                if (cloud != null) {
                    one.setCloudId(cloud.getString("bizcloud.id"));
                    one.setCloudName(cloud.getString("bizcloud.name"));
                }
                one.setAppName(appNameMap.get(one.getAppId()));
            });
        }
        return list;
    }

    /**
     * Takes LogAffectUser so both image types share it; failures become KDBizException with code
     * "0".
     */
    private static String toJson(LogAffectUser image) {
        try {
            return new ObjectMapper().writeValueAsString(image);
        } catch (Exception e) {
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
}
