/*
 * Builds the data snapshots that permission logs record for common roles: a per-role map of base
 * info and permission sets read through PermRoleHelper, and lists of new-style and old-style data
 * rules with app and entity display names filled in. Every method is static and reads current
 * state only, so a caller captures a before image, makes its change, then calls again with isAfter
 * true to get the after image. Name lookups go to AppHelper and FormHelper once per call and only
 * when there is at least one rule to label.
 */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.log.model.LogNewDataRule;
import kd.bos.permission.log.model.LogNewDataRuleProp;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;

/**
 * 通用角色的日志镜像
 */
public class PermRoleLogHelper {

    /**
     * Private so the class is used only through its static methods.
     */
    private PermRoleLogHelper() {
    }

    /**
     * key：角色ID，value：该角色的镜像，键 baseInfoDB（ComRole）、funcPermSetDB、fieldPermSetDB、newDrPermSetDB、
     * newDrPrPermSetDB、comRoleAdminGrpSetDB，变更后镜像另有 roleUserIdSet（分配的用户ID）。
     * onlyBaseInfo 为 true 时只取基本信息。已不存在的角色没有镜像。
     */
    public static Map<String, Object> commRoleEventImage(Set<String> roleIdSet, boolean isAfter, boolean onlyBaseInfo) {
        // Returned as is for empty input, so callers get a mutable map, never null.
        Map<String, Object> imageMap = new HashMap<>(8);
        if (roleIdSet == null || roleIdSet.isEmpty()) {
            return imageMap;
        }
        Map<String, ?> baseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
        // When onlyBaseInfo is true these maps are empty, so each permission key below is still
        // put into the image but with a null value.
        Map<String, ?> funcMap = onlyBaseInfo ? Collections.emptyMap() : PermRoleHelper.getFuncPermSetMap(roleIdSet, null);
        Map<String, ?> fieldMap = onlyBaseInfo ? Collections.emptyMap() : PermRoleHelper.getFieldPermSetMap(roleIdSet, null);
        Map<String, ?> drMap = onlyBaseInfo ? Collections.emptyMap() : PermRoleHelper.getNewDrPermSetMap(roleIdSet, null);
        Map<String, ?> drPrMap = onlyBaseInfo ? Collections.emptyMap() : PermRoleHelper.getNewDrPrPermSetMap(roleIdSet, null);
        Map<String, ?> admGrpMap = onlyBaseInfo ? Collections.emptyMap()
                : PermRoleHelper.getComRoleAdminGrpSetMap(roleIdSet, null);
        // Assigned users are loaded only for the after image; the before image never has the
        // roleUserIdSet key.
        Map<String, Set<Long>> userMap = isAfter ? PermRoleHelper.getRoleUserIdSetMap(roleIdSet) : Collections.emptyMap();
        for (String roleId : roleIdSet) {
            // A role without base info is left out of the result entirely, even if permission sets
            // exist for it.
            if (baseMap.get(roleId) == null) {
                continue;
            }
            Map<String, Object> image = new HashMap<>(8);
            image.put("baseInfoDB", baseMap.get(roleId));
            image.put("funcPermSetDB", funcMap.get(roleId));
            image.put("fieldPermSetDB", fieldMap.get(roleId));
            image.put("newDrPermSetDB", drMap.get(roleId));
            image.put("newDrPrPermSetDB", drPrMap.get(roleId));
            image.put("comRoleAdminGrpSetDB", admGrpMap.get(roleId));
            if (isAfter) {
                Set<Long> userIds = userMap.getOrDefault(roleId, Collections.emptySet());
                // User ids are turned into strings, so {1001L, 1002L} becomes {"1001", "1002"}; a
                // role with no users gets an empty set rather than null.
                image.put("roleUserIdSet", userIds.stream().map(String::valueOf).collect(Collectors.toSet()));
            }
            imageMap.put(roleId, image);
        }
        return imageMap;
    }

    /**
     * 角色的数据规则（按权限项）与基础资料属性数据规则
     */
    public static LogNewDataRuleWrapper getNewDataRule(String roleId, String langStr) {
        // The helper lookups take a set, so the single id is wrapped in one; both lookups are then
        // read back by the same roleId.
        Set<String> roleIdSet = new HashSet<>(Collections.singleton(roleId));
        Set<NewDrPerm> drSet = PermRoleHelper.getNewDrPermSetMap(roleIdSet, null).getOrDefault(roleId, Collections.emptySet());
        Set<NewDrPrPerm> drPrSet = PermRoleHelper.getNewDrPrPermSetMap(roleIdSet, null)
                .getOrDefault(roleId, Collections.emptySet());
        // With no rules of either kind the name maps are never loaded and an empty wrapper is
        // returned.
        if (drSet.isEmpty() && drPrSet.isEmpty()) {
            return new LogNewDataRuleWrapper();
        }
        Map<String, String> appNameMap = AppHelper.getAllAppIdNameMap();
        Map<String, String> entityNameMap = FormHelper.getEntityNameMap(null, langStr);
        List<LogNewDataRule> ruleList = new ArrayList<>(drSet.size());
        for (NewDrPerm one : drSet) {
            LogNewDataRule rule = new LogNewDataRule();
            rule.setCloudId(one.getCloudId());
            rule.setAppId(one.getAppId());
            // Names come from maps loaded once for the whole loop; an app or entity not found in
            // them leaves its name null.
            rule.setAppName(appNameMap.get(one.getAppId()));
            rule.setEntityId(one.getEntityNumber());
            rule.setEntityName(entityNameMap.get(one.getEntityNumber()));
            rule.setPermItemId(one.getPermItemId());
            rule.setDataRuleId(one.getDataRuleId());
            ruleList.add(rule);
        }
        List<LogNewDataRuleProp> propList = new ArrayList<>(drPrSet.size());
        for (NewDrPrPerm one : drPrSet) {
            LogNewDataRuleProp prop = new LogNewDataRuleProp();
            prop.setCloudId(one.getCloudId());
            prop.setAppId(one.getAppId());
            prop.setAppName(appNameMap.get(one.getAppId()));
            prop.setEntityId(one.getEntityNumber());
            prop.setEntityName(entityNameMap.get(one.getEntityNumber()));
            prop.setPropKey(one.getPropKey());
            prop.setPropEntNum(one.getPropEntNum());
            // The property's referenced entity is named from the same entity map as the owning
            // entity.
            prop.setPropEntName(entityNameMap.get(one.getPropEntNum()));
            prop.setDataRuleId(one.getDataRuleId());
            propList.add(prop);
        }
        return new LogNewDataRuleWrapper(ruleList, propList);
    }

    /**
     * 角色的旧版数据规则：角色数据规则方案（t_perm_roledatarules）下各应用、实体的规则
     */
    public static List<LogOldDataRule> getOldDataRuleList(String roleId, String langStr) {
        // The inner join drops schemes with no entries; the left join keeps an entry whose rule
        // row is missing, with frule then read as null. The role id is bound as a parameter.
        List<LogOldDataRule> list = DB.query(DBRoute.permission,
                "select e.fbizappid, e.fentitynum, d.frule from t_perm_roledatarules r "
                        + "inner join t_perm_datarules_entry e on e.fid = r.fdatarulesid "
                        + "left join t_perm_datarule d on d.fid = e.fdataruleid where r.froleid = ?",
                new Object[] {roleId}, rs -> {
                    List<LogOldDataRule> result = new ArrayList<>(8);
                    while (rs.next()) {
                        LogOldDataRule one = new LogOldDataRule();
                        one.setAppId(rs.getString("fbizappid"));
                        one.setEntityId(rs.getString("fentitynum"));
                        one.setRule(rs.getString("frule"));
                        result.add(one);
                    }
                    return result;
                });
        // Name maps are only loaded when rows exist; each row is then filled in place from them.
        if (!list.isEmpty()) {
            Map<String, String> appNameMap = AppHelper.getAllAppIdNameMap();
            Map<String, String> entityNameMap = FormHelper.getEntityNameMap(null, langStr);
            list.forEach(one -> {
                one.setAppName(appNameMap.get(one.getAppId()));
                one.setEntityName(entityNameMap.get(one.getEntityId()));
            });
        }
        return list;
    }
}
