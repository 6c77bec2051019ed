/*
 * Builds the JSON log snapshot of a business role. busiRoleEventImage skips every query for a null
 * or zero id. Otherwise it reads the role row, its common roles and its org range, and it loads
 * the business-control and forbidden permission items from two tables through one generic loader.
 * An after-image also carries the users the role helper reports. getCommonRoleList and
 * getOrgDiffList are public and return rows in entry order.
 */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.log.model.LogBizRole;
import kd.bos.permission.log.model.LogBusiRoleSave;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogDimRange;
import kd.bos.permission.log.model.LogPermBc;
import kd.bos.permission.log.model.LogPermDis;
import kd.bos.permission.log.model.common.PermItem;

/**
 * 业务角色的日志镜像
 */
public class PermBusiRoleLogHelper {

    private PermBusiRoleLogHelper() {
    }

    /**
     * 业务角色镜像（LogBusiRoleSave 的 JSON）：基本信息、通用角色、业务控制权限、禁用权限、组织范围；
     * 变更后镜像另带分配的用户。角色不存在（新建前、删除后）时各项为空。
     */
    public static String busiRoleEventImage(Long bizRoleId, String langStr, boolean isAfter) {
        LogBusiRoleSave image = new LogBusiRoleSave();
        // Null and 0 both skip every query and leave the image with its default fields.
        if (bizRoleId != null && bizRoleId != 0L) {
            // getBaseInfo returns null when the row is gone, while the lists come back empty.
            image.setBaseInfo(getBaseInfo(bizRoleId));
            image.setCommonRoleDiffList(getCommonRoleList(bizRoleId, langStr));
            image.setBcDiffList(getPermItemList(bizRoleId, langStr, "t_perm_bizroleperm", LogPermBc::new));
            image.setForbidDiffList(getPermItemList(bizRoleId, langStr, "t_perm_bizroledisperm", LogPermDis::new));
            image.setOrgRangeDiffList(getOrgDiffList(bizRoleId, langStr));
            // Only after-images list the assigned users.
            if (isAfter) {
                image.setAffectUserList(PermBusiRoleHelper.getUserList(bizRoleId, langStr));
            }
        }
        try {
            // A serialization failure becomes KDBizException with code "0".
            return new ObjectMapper().writeValueAsString(image);
        } catch (Exception e) {
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 业务角色包含的通用角色，按分录顺序
     */
    public static List<LogCommonRole> getCommonRoleList(Long bizRoleId, String langStr) {
        // The locale is the first parameter because its placeholder is in the join; role number
        // and name are null when the role or its translation is missing.
        return DB.query(DBRoute.permission, "select brcr.froleid, brcr.fenable, r.fnumber, rl.fname "
                + "from t_perm_bizrolecomrole brcr left join t_perm_role r on r.fid = brcr.froleid "
                + "left join t_perm_role_l rl on rl.fid = brcr.froleid and rl.flocaleid = ? where brcr.fid = ? "
                + "order by brcr.fseq", new Object[] {langStr, bizRoleId}, rs -> {
                    List<LogCommonRole> list = new ArrayList<>(8);
                    while (rs.next()) {
                        LogCommonRole one = new LogCommonRole();
                        one.setRoleId(rs.getString("froleid"));
                        one.setRoleNumber(rs.getString("fnumber"));
                        one.setRoleName(rs.getString("fname"));
                        one.setEnable(rs.getString("fenable"));
                        // Only "1" reads as enabled; null or any other value gives the disabled
                        // text.
                        one.setEnableDesc("1".equals(one.getEnable()) ? ConstantsHelper.getEnable()
                                : ConstantsHelper.getDisable());
                        list.add(one);
                    }
                    return list;
                });
    }

    /**
     * 业务角色的组织范围
     */
    public static List<LogDimRange> getOrgDiffList(Long bizRoleId, String langStr) {
        // The guard is repeated here because this method is public.
        if (bizRoleId == null || bizRoleId == 0L) {
            return new ArrayList<>(0);
        }
        // Rows follow fseq; an include flag of "1" gives the include text and anything else the
        // not-include text, with the raw flag kept beside it.
        return DB.query(DBRoute.permission, "select o.forgid, o.fisincludesuborg, o.fdimtype, org.fnumber, orgl.fname "
                + "from t_perm_bizroleorg o left join t_org_org org on org.fid = o.forgid "
                + "left join t_org_org_l orgl on orgl.fid = o.forgid and orgl.flocaleid = ? where o.fid = ? "
                + "order by o.fseq", new Object[] {langStr, bizRoleId}, rs -> {
                    List<LogDimRange> list = new ArrayList<>(8);
                    while (rs.next()) {
                        String include = rs.getString("fisincludesuborg");
                        list.add(new LogDimRange(rs.getLong("forgid"), rs.getString("fnumber"), rs.getString("fname"),
                                include, "1".equals(include) ? ConstantsHelper.getInclude() : ConstantsHelper.getNotInclude(),
                                rs.getString("fdimtype")));
                    }
                    return list;
                });
    }

    private static LogBizRole getBaseInfo(Long bizRoleId) {
        // fname and fdescription come from the base table, not a translation.
        return DB.query(DBRoute.permission, "select fid, fmasterid, fnumber, fusertype, fstatus, fenable, fcreatetime, "
                + "fcreatorid, fmodifytime, fmodifierid, fname, fdescription from t_perm_bizrole where fid = ?",
                new Object[] {bizRoleId}, rs -> {
                    // No row gives null.
                    if (!rs.next()) {
                        return null;
                    }
                    LogBizRole role = new LogBizRole();
                    role.setFid(rs.getLong("fid"));
                    role.setFmasterid(rs.getLong("fmasterid"));
                    role.setFnumber(rs.getString("fnumber"));
                    role.setFusertype(rs.getString("fusertype"));
                    role.setFstatus(rs.getString("fstatus"));
                    role.setFenable(rs.getString("fenable"));
                    // Create and modify times are read as strings.
                    role.setFcreatetime(rs.getString("fcreatetime"));
                    role.setFcreatorid(rs.getLong("fcreatorid"));
                    role.setFmodifytime(rs.getString("fmodifytime"));
                    role.setFmodifierid(rs.getLong("fmodifierid"));
                    role.setFname(rs.getString("fname"));
                    role.setFdescription(rs.getString("fdescription"));
                    return role;
                });
    }

    /**
     * 业务控制权限或禁用权限（表 t_perm_bizroleperm / t_perm_bizroledisperm）的应用、实体、权限项
     */
    private static <T extends PermItem> List<T> getPermItemList(Long bizRoleId, String langStr, String table, Supplier<T> creator) {
        // The table name is concatenated into the SQL; the two callers in this class pass fixed
        // table names.
        List<T> list = DB.query(DBRoute.permission, "select fbizappid, fentitytypeid, fpermitemid from " + table
                + " where fid = ? order by fseq", new Object[] {bizRoleId}, rs -> {
                    List<T> result = new ArrayList<>(8);
                    while (rs.next()) {
                        T one = creator.get();
                        one.setAppId(rs.getString("fbizappid"));
                        one.setEntityId(rs.getString("fentitytypeid"));
                        one.setPermItemId(rs.getString("fpermitemid"));
                        result.add(one);
                    }
                    return result;
                });
        // Name maps load only for a non-empty list; entity names come from getEntityNameMap with a
        // null first argument.
        if (!list.isEmpty()) {
            Map<String, String> appNameMap = AppHelper.getAllAppIdNameMap();
            Map<String, String> entityNameMap = FormHelper.getEntityNameMap(null, langStr);
            Map<String, String> permItemNameMap = PermItemHelper.getAllPermItemIdNameMap();
            list.forEach(one -> {
                // Ids missing from a map leave that name null.
                one.setAppName(appNameMap.get(one.getAppId()));
                one.setEntityName(entityNameMap.get(one.getEntityId()));
                one.setPermItemName(permItemNameMap.get(one.getPermItemId()));
            });
        }
        return list;
    }
}
