package kd.bos.permission.cache.helper;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.util.StringUtils;

/**
 * Builds the SQL behind user field permissions by dimension, one query per way a user can hold a
 * role: directly or through a user group, with a common role or a business role. Each query comes
 * in two forms, one reading per-role field permission details (the Mx methods) and one reading
 * field schemes (the FieldFps methods).
 */
public class PermRoleHelper {

    /**
     * Field permissions a user holds directly through a common role. The dimension type, id and
     * include-sub flag come from the user's own role row.
     */
    private static GetUserDimFieldPermResp userComRoleMx(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        // All six queries pass their SQL to wrapUserDimFieldPermResult. Each one selects the same
        // eight columns, with the same aliases, in this order.
        sb.append("select ur.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, ur.fdimtype, ur.forgid fdimid, ur.fisincludesuborg fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_userrole ur");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = ur.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        // Only enabled roles contribute rows, whichever permission source is joined.
        sb.append(" inner join t_perm_role kk on kk.fid = ur.froleid and kk.fenable='1' ");
        // "1=1" lets every optional filter below start with " and" whether or not an earlier one
        // was added.
        sb.append(" where 1=1 ");

        Set<Long> userIdSet = req.getUserIdSet();
        // A null or empty set adds no condition, so that column is not filtered at all. It does
        // not mean "match nothing".
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // Long ids are written into the SQL as plain decimal digits and are not bound as
            // parameters. For example, {101, 205} becomes "in (101,205)".
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ur.fuserid in (").append(userIdStr).append(")");
            }
        }

        // string values are quoted into the SQL, so embedded quotes are doubled
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            String appIdSetStr = appIdSet.stream().map(appId -> null == appId ? null : appId.replace("'", "''")).collect(Collectors.joining("','"));
            // A set whose only element is "" joins to an empty string, so no condition is added
            // for it.
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                // Each value is wrapped in single quotes. For example, {"a'b", "c"} becomes "in
                // ('a''b','c')".
                sb.append(" and fpd.fbizappid in ('").append(appIdSetStr).append("')");
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = entityNumSet.stream().map(entityNum -> null == entityNum ? null : entityNum.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in ('").append(entityNumSetStr).append("')");
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(dimType -> null == dimType ? null : dimType.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and ur.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and ur.forgid in (").append(dimIdListStr).append(")");
            }
        }

        // paramList holds only the values for "?" placeholders. Here it stays empty, because every
        // filter is written inline.
        return wrapUserDimFieldPermResult(req, "PermRoleHelper.userComRoleMx", sb, paramList);
    }

    /**
     * Field permissions a user holds through a business role. The dimension comes from the
     * business role's org rows (bo), not from the user row. Each common role linked to the
     * business role contributes its field permission details.
     */
    private static GetUserDimFieldPermResp userBizComRoleMx(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        sb.append("select ubr.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, bo.fdimtype, bo.forgid fdimid, bo.fisincludesuborg fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_userbizrole ubr");
        sb.append(" inner join t_perm_bizroleorg bo on ubr.fbizroleid = bo.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = ubr.fbizroleid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        // A null or non-positive id means "all business roles". Only a positive id narrows the
        // query and adds a bound parameter.
        Long singleBizRoleId = req.getSingleBizRoleId();
        if (null != singleBizRoleId && singleBizRoleId > 0L) {
            sb.append(" and ubr.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }

        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ubr.fuserid in (").append(userIdStr).append(")");
            }
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            String appIdSetStr = appIdSet.stream().map(appId -> null == appId ? null : appId.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in ('").append(appIdSetStr).append("')");
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = entityNumSet.stream().map(entityNum -> null == entityNum ? null : entityNum.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in ('").append(entityNumSetStr).append("')");
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(dimType -> null == dimType ? null : dimType.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and bo.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and bo.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.userBizComRoleMx", sb, paramList);
    }

    /**
     * Field schemes reached through user group membership. Every staff member of a group inherits
     * the group's common role. The dimension fields are read from the group's role row (a).
     */
    private static GetUserDimFieldPermResp usrGrpComRoleFieldFps(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        sb.append("select b.fuserid, d.fappid, d.fentnum, a.fdimtype, a.fdimid fdimid, a.fincludesub fincludesub, f.ffieldname, f.fcontrolmode ");
        sb.append(" from t_perm_usrgrprole a");
        // The user id comes from group membership, so the user filter below applies to b, not a.
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        // Scheme rows are matched on the scheme's own id, so all detail rows of each scheme are
        // returned.
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
        // Both scheme conditions are bound parameters. Their values are added right after, in
        // placeholder order: ffieldfrom first, then fenable.
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("2");
        paramList.add("1");

        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and b.fuserid in (").append(userIdStr).append(")");
            }
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            String appIdSetStr = appIdSet.stream().map(appId -> null == appId ? null : appId.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = entityNumSet.stream().map(entityNum -> null == entityNum ? null : entityNum.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(dimType -> null == dimType ? null : dimType.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and a.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and a.fdimid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpComRoleFieldFps", sb, paramList);
    }

    /**
     * Field schemes reached through a user group's business role. Group membership supplies the
     * user, the business role's org rows (c) supply the dimension, and its linked common roles
     * supply the schemes.
     */
    private static GetUserDimFieldPermResp usrGrpBizComRoleFieldFps(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        sb.append("select b.fuserid, d.fappid, d.fentnum, c.fdimtype, c.forgid fdimid, c.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_usrgrpbizrole a");
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
        sb.append(" inner join t_perm_bizroleorg c on a.fbizroleid = c.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = a.fbizroleid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("2");
        paramList.add("1");

        // This placeholder comes after the two scheme placeholders in the SQL. Its value must
        // therefore be added after "2" and "1" so that positions match.
        Long singleBizRoleId = req.getSingleBizRoleId();
        if (null != singleBizRoleId && singleBizRoleId > 0L) {
            sb.append(" and a.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }

        // A user listed in more than one group, or a group holding several business roles, can
        // yield repeated rows. The query itself does not remove them.
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and b.fuserid in (").append(userIdStr).append(")");
            }
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            String appIdSetStr = appIdSet.stream().map(appId -> null == appId ? null : appId.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = entityNumSet.stream().map(entityNum -> null == entityNum ? null : entityNum.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(dimType -> null == dimType ? null : dimType.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and c.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and c.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpBizComRoleFieldFps", sb, paramList);
    }

    /**
     * Field schemes from common roles assigned directly to a user. The dimension is taken from the
     * user's role row.
     */
    private static GetUserDimFieldPermResp userComRoleFieldFps(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid, d.fappid, d.fentnum, a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_userrole a ");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
        // The scheme filters go first in paramList because they are the first placeholders in the
        // SQL. All filters below are inlined and add no parameters.
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("2");
        paramList.add("1");

        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and a.fuserid in (").append(userIdStr).append(")");
            }
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            String appIdSetStr = appIdSet.stream().map(appId -> null == appId ? null : appId.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = entityNumSet.stream().map(entityNum -> null == entityNum ? null : entityNum.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(dimType -> null == dimType ? null : dimType.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and a.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and a.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.userComRoleFieldFps", sb, paramList);
    }

    /**
     * Field schemes from business roles assigned directly to a user. The dimension comes from the
     * business role's org rows (b).
     */
    private static GetUserDimFieldPermResp userBizComRoleFieldFps(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid, d.fappid, d.fentnum, b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_userbizrole a");
        sb.append(" inner join t_perm_bizroleorg b on a.fbizroleid = b.fid");
        sb.append(" inner join t_perm_bizrolecomrole c on c.fid = a.fbizroleid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = c.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = c.froleid and kk.fenable='1' ");
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("2");
        paramList.add("1");

        // The business role filter is optional. When present, it is the third bound parameter,
        // after the scheme's ffieldfrom and fenable values.
        Long singleBizRoleId = req.getSingleBizRoleId();
        if (null != singleBizRoleId && singleBizRoleId > 0L) {
            sb.append(" and a.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }

        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and a.fuserid in (").append(userIdStr).append(")");
            }
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            String appIdSetStr = appIdSet.stream().map(appId -> null == appId ? null : appId.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = entityNumSet.stream().map(entityNum -> null == entityNum ? null : entityNum.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(dimType -> null == dimType ? null : dimType.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and b.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and b.forgid in (").append(dimIdListStr).append(")");
            }
        }

        // The name passed here differs per query, so each result can be told apart by the method
        // that built it.
        return wrapUserDimFieldPermResult(req, "PermRoleHelper.userBizComRoleFieldFps", sb, paramList);
    }
}
