/*
 * Builds the JSON image of one data rule for the permission log. baseInfo always holds the entity
 * number and its localized name. The rule's own fields are added when the rule row exists. For the
 * after-image only, affectUserList is filled with the users of the roles that reach the rule
 * through ROLE_SQL's two paths.
 */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;

/**
 * 数据规则的日志镜像
 */
public class DrLogHelper {

    /** 经数据规则方案（按权限项或按基础资料属性）使用该规则的角色 */
    private static final String ROLE_SQL = "select distinct a.froleid from t_perm_roledatarules a "
            + "inner join t_perm_datarules_entry b on a.fdatarulesid = b.fid "
            + "inner join t_perm_datarule_entry c on b.fdataruleid = c.fid where c.fdataruleid = ? "
            + "union select distinct a.froleid from t_perm_roledatarules a "
            + "inner join t_perm_datarules_entry b on a.fdatarulesid = b.fid "
            + "inner join t_perm_datarule_prop c on b.fdataruleid = c.fid where c.fdataruleid = ?";

    private DrLogHelper() {
    }

    /**
     * 数据规则镜像（JSON，与 LogDrEvent 同形）：baseInfo 为规则的ID、编码、名称、实体、条件与启用状态；
     * 变更后镜像的 affectUserList 为使用该规则的角色下的用户。规则不存在（新建前、删除后）时 baseInfo 只有实体。
     */
    public static String drEventImage(Long dataRuleId, String langStr, boolean isAfter, String entityNum) {
        // baseInfo starts with only the entity keys, so a rule that is missing (before creation,
        // after deletion) still produces an image.
        Map<String, Object> baseInfo = new HashMap<>(8);
        baseInfo.put("entityId", entityNum);
        // The entity name comes from the entity-name map for langStr; an unknown entity gives
        // null.
        baseInfo.put("entityName", FormHelper.getEntityNameMap(null, langStr).get(entityNum));
        Map<String, Object> image = new HashMap<>(2);
        image.put("baseInfo", baseInfo);
        // affectUserList is always present, and stays empty for before-images and for rules used
        // by no role.
        image.put("affectUserList", new ArrayList<>(0));
        // Both null and 0 mean no rule id, and skip every query.
        if (dataRuleId != null && dataRuleId != 0L) {
            // The left join keeps the rule when it has no name row for langStr, in which case
            // drName is null.
            DB.query(DBRoute.permission, "select d.fid, d.fnumber, dl.fname, d.frule, d.fenable from t_perm_datarule d "
                    + "left join t_perm_datarule_l dl on dl.fid = d.fid and dl.flocaleid = ? where d.fid = ?",
                    new Object[] {langStr, dataRuleId}, rs -> {
                        // The rule is matched by fid, and only the first row is read; no row
                        // leaves baseInfo with the entity keys only.
                        if (rs.next()) {
                            baseInfo.put("drId", rs.getLong("fid"));
                            baseInfo.put("drNumber", rs.getString("fnumber"));
                            baseInfo.put("drName", rs.getString("fname"));
                            baseInfo.put("rule", rs.getString("frule"));
                            baseInfo.put("enable", rs.getString("fenable"));
                        }
                        return null;
                    });
            // Affected users are looked up only for the after-image.
            if (isAfter) {
                // ROLE_SQL takes the rule id twice, once for each branch of the union. The role
                // ids are collected into a set before the user lookup.
                Set<String> roleIds = new HashSet<>(DB.query(DBRoute.permission, ROLE_SQL,
                        new Object[] {dataRuleId, dataRuleId}, rs -> {
                            List<String> ids = new ArrayList<>(8);
                            while (rs.next()) {
                                ids.add(rs.getString(1));
                            }
                            return ids;
                        }));
                // With no roles, the empty list from above stays in place.
                if (!roleIds.isEmpty()) {
                    // The role ids become user ids, which become user records in langStr.
                    image.put("affectUserList", UserHelper.getUserListBySet(PermRoleHelper.getUserIds(roleIds), langStr));
                }
            }
        }
        try {
            // A new ObjectMapper serializes the map on each call. Any failure is rethrown as
            // KDBizException with code "0" and the cause's message.
            return new ObjectMapper().writeValueAsString(image);
        } catch (Exception e) {
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
}
