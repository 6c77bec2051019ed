/*
 * Reads a user's directly assigned permissions for logging and builds JSON snapshots of user-level
 * actions. Function, forbidden and field permissions come from three fixed SQL texts, and where
 * appends user-id, dimension-type and dimension-id filters to each. queryPermItems and queryFields
 * turn the rows into log items. The fill helpers then add app, cloud, entity, permission item and
 * dimension names from maps that are either passed in or loaded once per call. The single-type
 * methods take one dimension type and its name, while the Multi variants resolve a type name for
 * each row from dimTypeInfos. The image methods serialize a business-role assignment, a permission
 * clear or a permission copy through one toJson that can attach affected users.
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
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.log.LogAffectUser;
import kd.bos.permission.log.model.LogBusiRole;
import kd.bos.permission.log.model.LogCopyTarUser;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.log.model.LogUserAsignBusiRole;
import kd.bos.permission.log.model.LogUserClearPermSave;
import kd.bos.permission.log.model.LogUserCopyPermSave;
import kd.bos.permission.log.model.common.PermItem;

/**
 * 用户直接授权（功能权限、字段权限、禁用权限、业务角色、复制与清除权限）的日志数据
 */
public class PermDirectLogHelper {

    /**
     * The aliases in DIS_SQL and FIELD_SQL match these column names, so all three expose fdimid
     * and fisincludesub; each text ends with the fuserid condition so where can append " and"
     * clauses.
     */
    private static final String FUNC_SQL = "select fdimid, fisincludesub, fdimtype, fbizappid, fentitytypeid, fpermitemid "
            + "from t_perm_userpermdetail where fuserid = ?";
    /**
     * Also the key that makes queryPermItems filter on forgid, since a select alias cannot be used
     * in WHERE.
     */
    private static final String DIS_SQL = "select forgid fdimid, fisincludesuborg fisincludesub, fdimtype, fbizappid, "
            + "fentitytypeid, fpermitemid from t_perm_disfunperm where fuserid = ?";
    /**
     * The inner join keeps only user field permissions whose detail row exists.
     */
    private static final String FIELD_SQL = "select u.forgid fdimid, u.fisincludesuborg fisincludesub, u.fdimtype, "
            + "d.fbizappid, d.fentitytypeid, d.ffieldname, d.fcontrolmode from t_perm_userfieldperm u "
            + "inner join t_perm_fieldpermdetail d on d.fid = u.ffieldpermid where u.fuserid = ?";

    private PermDirectLogHelper() {
    }

    /**
     * 用户在指定维度（空则全部，下同）、维度类型下直接分配的功能权限
     */
    public static List<LogDimFunc> getFuncPermList(Long userId, Set<String> dimIds, String dimType,
            Map<String, DynamicObject> allCloudMap, Map<String, String> appNameMap, Map<String, String> entityNameMap,
            Map<String, String> permItemNameMap, Map<Long, Dim> dimMap, String dimTypeName) {
        // Every lookup map may be null; missing entries leave the names unset.
        List<LogDimFunc> list = queryPermItems(FUNC_SQL, userId, dimIds, dimType, LogDimFunc::new);
        list.forEach(one -> {
            fillPermItem(one, allCloudMap, appNameMap, entityNameMap, permItemNameMap);
            // The caller's dimTypeName is used unchanged for every row.
            fillDim(one, dimMap, dimTypeName);
        });
        return list;
    }

    /**
     * 用户在指定维度（"维度ID"集合，空则全部）下直接分配的功能权限；dimTypeInfos：维度类型 → [编码, 实体, ID, 名称]
     */
    public static List<LogDimFunc> getFuncPermListMulti(Long userId, Set<String> dimIds, Map<String, String[]> dimTypeInfos) {
        // A null dimType lists all types; each row's type is resolved afterwards.
        List<LogDimFunc> list = queryPermItems(FUNC_SQL, userId, dimIds, null, LogDimFunc::new);
        // Names use the language of the current request context rather than a parameter.
        fillNames(list, RequestContext.get().getLang().name());
        // No dimInfoMap is passed, so only the type name is filled and dimension number and name
        // stay unset.
        fillMulti(list, dimTypeInfos, null);
        return list;
    }

    /**
     * 用户在指定维度、控制类型下的禁用权限
     */
    public static List<LogDimDis> getDimDisList(Long userId, Set<Long> dimIds, String dimType, String langStr) {
        // Ids are turned into strings here and parsed back to Long inside where.
        List<LogDimDis> list = queryPermItems(DIS_SQL, userId, toStrings(dimIds), dimType, LogDimDis::new);
        fillNames(list, langStr);
        // Dimension details are fetched once for the distinct ids, and not at all for an empty
        // list.
        Map<Long, Dim> dimMap = list.isEmpty() ? Collections.emptyMap()
                : IsoDimHelper.getDimMap(list.stream().map(LogDimDis::getDimId).distinct().collect(Collectors.toList()), dimType);
        // Passing null makes each row fall back to its raw dim type as the description.
        list.forEach(one -> fillDim(one, dimMap, null));
        return list;
    }

    /**
     * 用户在指定维度（空则全部）下的禁用权限；dimInfoMap："维度类型|维度ID" → "维度编码,维度名称"
     */
    public static List<LogDimDis> getDimDisListMulti(Long userId, Set<String> dimIds, Map<String, String[]> dimTypeInfos,
            Map<String, String> dimInfoMap, String langStr) {
        List<LogDimDis> list = queryPermItems(DIS_SQL, userId, dimIds, null, LogDimDis::new);
        fillNames(list, langStr);
        // Dimension number and name are filled only for rows that have an entry in dimInfoMap.
        fillMulti(list, dimTypeInfos, dimInfoMap);
        return list;
    }

    /**
     * 用户在指定维度、维度类型下的字段权限
     */
    public static List<LogDimField> getFieldPermList(Long userId, Set<String> dimIds, String dimType,
            Map<String, DynamicObject> allCloudMap, Map<String, String> appNameMap, Map<String, String> entityNameMap,
            Map<Long, Dim> dimMap, String dimTypeName) {
        List<LogDimField> list = queryFields(userId, dimIds, dimType);
        list.forEach(one -> {
            fillApp(one, allCloudMap, appNameMap);
            one.setEntityName(entityNameMap.get(one.getEntityId()));
            // dimMap may be null; a missing dimension leaves number and name unset.
            Dim dim = dimMap == null ? null : dimMap.get(one.getDimId());
            if (dim != null) {
                one.setDimNumber(dim.getDimNumber());
                one.setDimName(dim.getDimName());
            }
            one.setDimTypeDesc(dimTypeName);
        });
        return list;
    }

    /**
     * 用户在指定维度（空则全部）下的字段权限
     */
    public static List<LogDimField> getFieldPermListMulti(Long userId, Set<String> dimIds, Map<String, String[]> dimTypeInfos) {
        List<LogDimField> list = queryFields(userId, dimIds, null);
        if (!list.isEmpty()) {
            Map<String, DynamicObject> cloudMap = AppHelper.getAllCloudMap();
            Map<String, String> appNameMap = AppHelper.getAllAppIdNameMap();
            Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
            list.forEach(one -> {
                fillApp(one, cloudMap, appNameMap);
                one.setEntityName(entityNameMap.get(one.getEntityId()));
                // Element 3 of the info array is the type name, with the raw type used when the
                // array is missing or shorter than four.
                String[] info = dimTypeInfos == null ? null : dimTypeInfos.get(one.getDimType());
                one.setDimTypeDesc(info == null || info.length < 4 ? one.getDimType() : info[3]);
            });
        }
        return list;
    }

    /**
     * 用户分配的业务角色（t_perm_userbizrole）
     */
    public static List<LogBusiRole> getBusiRoleList(Long userId, String langStr) {
        // Locale placeholder first; rows are unordered, and number or name are null when the
        // business role or its translation is missing.
        return DB.query(DBRoute.permission, "select ub.fbizroleid, br.fnumber, brl.fname from t_perm_userbizrole ub "
                + "left join t_perm_bizrole br on br.fid = ub.fbizroleid left join t_perm_bizrole_l brl on "
                + "brl.fid = ub.fbizroleid and brl.flocaleid = ? where ub.fuserid = ?", new Object[] {langStr, userId},
                rs -> {
                    List<LogBusiRole> list = new ArrayList<>(8);
                    while (rs.next()) {
                        LogBusiRole one = new LogBusiRole();
                        one.setBizRoleId(rs.getString("fbizroleid"));
                        one.setBizRoleNumber(rs.getString("fnumber"));
                        one.setBizRoleName(rs.getString("fname"));
                        list.add(one);
                    }
                    return list;
                });
    }

    /**
     * 用户分配业务角色的镜像（LogUserAsignBusiRole 的 JSON）；变更后镜像带该用户为影响用户
     */
    public static String userAssignBusiRoleSaveImage(Long userId, String langStr, boolean isAfter) {
        LogUserAsignBusiRole image = new LogUserAsignBusiRole(getBusiRoleList(userId, langStr));
        // Only an after-image carries the user as affected user; a before-image passes null and
        // leaves that list untouched.
        return toJson(image, isAfter ? Collections.singleton(userId) : null, langStr);
    }

    /**
     * 清除用户权限的镜像（LogUserClearPermSave 的 JSON）；变更后镜像带该用户为影响用户
     */
    public static String clearPermSaveImage(Long userId, String langStr, boolean isAfter) {
        // The clear image has no content of its own and records only the affected user after the
        // change.
        return toJson(new LogUserClearPermSave(), isAfter ? Collections.singleton(userId) : null, langStr);
    }

    /**
     * 复制用户权限的镜像（LogUserCopyPermSave 的 JSON）：目标用户及复制的内容；变更后镜像带目标用户为影响用户
     */
    public static String copyPermSaveImage(Long sourceUserId, String langStr, boolean isAfter, List<Long> targetUserIds,
            boolean isCopyRole, boolean isCopyBizRole, boolean isCopyDisfunperm, boolean isCopyUserperm) {
        // Labels are joined with "、": copying roles and direct permissions gives the common-role
        // text, "、", then the direct-permission text; with no flags set the content is an empty
        // string.
        StringJoiner content = new StringJoiner("、");
        if (isCopyRole) {
            content.add(ConstantsHelper.getCopyCommonRole());
        }
        if (isCopyBizRole) {
            content.add(ConstantsHelper.getCopyBusiRole());
        }
        if (isCopyDisfunperm) {
            content.add(ConstantsHelper.getCopyForbidPerm());
        }
        if (isCopyUserperm) {
            content.add(ConstantsHelper.getCopyDirectPerm());
        }
        // Duplicate target ids collapse in the set; null becomes an empty set.
        Set<Long> targets = targetUserIds == null ? new HashSet<>(0) : new HashSet<>(targetUserIds);
        List<User> users = UserHelper.getUserListBySet(targets, langStr);
        List<LogCopyTarUser> tarUsers = new ArrayList<>(users.size());
        for (User user : users) {
            LogCopyTarUser one = new LogCopyTarUser();
            one.setUserId(user.getFid());
            one.setUserNumber(user.getFnumber());
            one.setUserName(user.getFusername());
            one.setTrueName(user.getFtruename());
            one.setPhone(user.getFphone());
            one.setEmail(user.getFemail());
            // Every target gets the same content text.
            one.setCopyContent(content.toString());
            tarUsers.add(one);
        }
        LogUserCopyPermSave image = new LogUserCopyPermSave(tarUsers);
        if (isAfter) {
            // The users already loaded become the affected users, so toJson receives null and
            // makes no second lookup.
            image.setAffectUserList(users);
        }
        return toJson(image, null, langStr);
    }

    private static String toJson(LogAffectUser image, Set<Long> affectUserIds, String langStr) {
        // null leaves any affected users already set on the image as they are.
        if (affectUserIds != null) {
            image.setAffectUserList(UserHelper.getUserListBySet(affectUserIds, langStr));
        }
        try {
            return new ObjectMapper().writeValueAsString(image);
        } catch (Exception e) {
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    private static <T extends PermItem> List<T> queryPermItems(String sql, Long userId, Collection<String> dimIds,
            String dimType, Supplier<T> creator) {
        List<Object> params = new ArrayList<>(8);
        // The filter column is chosen by comparing the SQL text: forgid for the forbidden table,
        // fdimid otherwise.
        String where = where(params, userId, dimIds, dimType, "fdimtype", DIS_SQL.equals(sql) ? "forgid" : "fdimid");
        return DB.query(DBRoute.permission, sql + where, params.toArray(), rs -> {
            List<T> list = new ArrayList<>(16);
            while (rs.next()) {
                T one = creator.get();
                one.setAppId(rs.getString("fbizappid"));
                one.setEntityId(rs.getString("fentitytypeid"));
                one.setPermItemId(rs.getString("fpermitemid"));
                // The creator must build a LogDimFunc or a LogDimDis, since anything else fails
                // the cast in the else branch.
                if (one instanceof LogDimFunc) {
                    LogDimFunc f = (LogDimFunc) one;
                    f.setDimId(rs.getLong("fdimid"));
                    f.setIncludesuborg(rs.getString("fisincludesub"));
                    f.setDimType(rs.getString("fdimtype"));
                } else {
                    LogDimDis d = (LogDimDis) one;
                    d.setDimId(rs.getLong("fdimid"));
                    d.setIncludesuborg(rs.getString("fisincludesub"));
                    d.setDimType(rs.getString("fdimtype"));
                }
                list.add(one);
            }
            return list;
        });
    }

    private static List<LogDimField> queryFields(Long userId, Collection<String> dimIds, String dimType) {
        List<Object> params = new ArrayList<>(8);
        // Table-qualified columns are needed because FIELD_SQL joins two tables.
        String where = where(params, userId, dimIds, dimType, "u.fdimtype", "u.forgid");
        return DB.query(DBRoute.permission, FIELD_SQL + where, params.toArray(), rs -> {
            List<LogDimField> list = new ArrayList<>(16);
            while (rs.next()) {
                LogDimField one = new LogDimField();
                one.setDimId(rs.getLong("fdimid"));
                one.setIncludesuborg(rs.getString("fisincludesub"));
                one.setIncludesuborgDesc(includeDesc(one.getIncludesuborg()));
                one.setDimType(rs.getString("fdimtype"));
                one.setAppId(rs.getString("fbizappid"));
                one.setEntityId(rs.getString("fentitytypeid"));
                one.setFieldName(rs.getString("ffieldname"));
                one.setControlMode(rs.getString("fcontrolmode"));
                // The control mode description comes from the constants helper.
                one.setControlModeDesc(ConstantsHelper.getControlModelDesc(one.getControlMode()));
                list.add(one);
            }
            return list;
        });
    }

    /** 维度ID与维度类型条件（参数化），空集合、空类型不加条件 */
    private static String where(List<Object> params, Long userId, Collection<String> dimIds, String dimType,
            String dimTypeColumn, String dimIdColumn) {
        // userId is added first to match the placeholder already in the base SQL.
        params.add(userId);
        StringBuilder sb = new StringBuilder();
        // A null dim type adds no type condition, and a null or empty id set adds no id condition,
        // so all of the user's rows then match.
        if (dimType != null) {
            sb.append(" and ").append(dimTypeColumn).append(" = ?");
            params.add(dimType);
        }
        if (dimIds != null && !dimIds.isEmpty()) {
            sb.append(" and ").append(dimIdColumn).append(" in (")
                    .append(String.join(",", Collections.nCopies(dimIds.size(), "?"))).append(')');
            // Each id must parse as a long, or NumberFormatException is thrown; ids "5" and "7"
            // append " and fdimid in (?,?)", with 5L and 7L added after the user id and type.
            dimIds.forEach(id -> params.add(Long.valueOf(id)));
        }
        return sb.toString();
    }

    private static Set<String> toStrings(Set<Long> ids) {
        // Null stays null so where adds no id filter.
        return ids == null ? null : ids.stream().map(String::valueOf).collect(Collectors.toSet());
    }

    private static String includeDesc(String include) {
        // Only "1" gives the include text.
        return "1".equals(include) ? ConstantsHelper.getInclude() : ConstantsHelper.getNotInclude();
    }

    private static void fillApp(kd.bos.permission.log.model.common.App one, Map<String, DynamicObject> cloudMap,
            Map<String, String> appNameMap) {
        // Either map may be null; an app without a cloud entry keeps its cloud fields unset.
        DynamicObject cloud = cloudMap == null ? null : cloudMap.get(one.getAppId());
        if (cloud != null) {
            one.setCloudId(cloud.getString("bizcloud.id"));
            one.setCloudName(cloud.getString("bizcloud.name"));
        }
        one.setAppName(appNameMap == null ? null : appNameMap.get(one.getAppId()));
    }

    private static void fillPermItem(PermItem one, Map<String, DynamicObject> cloudMap, Map<String, String> appNameMap,
            Map<String, String> entityNameMap, Map<String, String> permItemNameMap) {
        fillApp(one, cloudMap, appNameMap);
        one.setEntityName(entityNameMap == null ? null : entityNameMap.get(one.getEntityId()));
        one.setPermItemName(permItemNameMap == null ? null : permItemNameMap.get(one.getPermItemId()));
    }

    private static <T extends PermItem> void fillNames(List<T> list, String langStr) {
        // Returns before loading any name map when the list is empty.
        if (list.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> cloudMap = AppHelper.getAllCloudMap();
        Map<String, String> appNameMap = AppHelper.getAllAppIdNameMap();
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
        Map<String, String> permItemNameMap = PermItemHelper.getAllPermItemIdNameMap();
        list.forEach(one -> fillPermItem(one, cloudMap, appNameMap, entityNameMap, permItemNameMap));
    }

    private static void fillDim(PermItem one, Map<Long, Dim> dimMap, String dimTypeName) {
        // Each item is cast to its own type; any PermItem that is not a LogDimFunc goes through
        // the LogDimDis branch.
        if (one instanceof LogDimFunc) {
            LogDimFunc f = (LogDimFunc) one;
            Dim dim = dimMap == null ? null : dimMap.get(f.getDimId());
            if (dim != null) {
                f.setDimNumber(dim.getDimNumber());
                f.setDimName(dim.getDimName());
            }
            f.setIncludesuborgDesc(includeDesc(f.getIncludesuborg()));
            // For function items a null type name is stored as null.
            f.setDimTypeDesc(dimTypeName);
        } else {
            LogDimDis d = (LogDimDis) one;
            Dim dim = dimMap == null ? null : dimMap.get(d.getDimId());
            if (dim != null) {
                d.setDimNumber(dim.getDimNumber());
                d.setDimName(dim.getDimName());
            }
            d.setIncludesuborgDesc(includeDesc(d.getIncludesuborg()));
            // Forbidden items fall back to the raw dim type when no name is given.
            d.setDimTypeDesc(dimTypeName == null ? d.getDimType() : dimTypeName);
        }
    }

    /**
     * dimTypeInfos 给维度类型名称；dimInfoMap（可空）给维度编码与名称
     */
    private static <T extends PermItem> void fillMulti(List<T> list, Map<String, String[]> dimTypeInfos,
            Map<String, String> dimInfoMap) {
        // One map is reused and cleared for each row, so fillDim only ever sees the current row's
        // dimension.
        Map<Long, Dim> dimMap = new HashMap<>(8);
        for (T one : list) {
            Long dimId = one instanceof LogDimFunc ? ((LogDimFunc) one).getDimId() : ((LogDimDis) one).getDimId();
            String dimType = one instanceof LogDimFunc ? ((LogDimFunc) one).getDimType() : ((LogDimDis) one).getDimType();
            String[] info = dimTypeInfos == null ? null : dimTypeInfos.get(dimType);
            String dimInfo = null;
            // The dimension lookup runs only when both the type info and dimInfoMap are present.
            if (dimInfoMap != null && info != null) {
                // The key is info[0], a bar and the dim id; dim 100 gives info[0] + "|100".
                dimInfo = dimInfoMap.get(info[0] + "|" + dimId);
            }
            dimMap.clear();
            if (dimInfo != null) {
                // The limit of 2 keeps any later commas in the name: "N1,Name, B" gives number
                // "N1" and name "Name, B".
                String[] numberName = dimInfo.split(",", 2);
                dimMap.put(dimId, new Dim(dimId, numberName[0], numberName.length > 1 ? numberName[1] : null, dimType));
            }
            // The type name is element 3 of the info array, else the raw dim type.
            fillDim(one, dimMap, info == null || info.length < 4 ? dimType : info[3]);
        }
    }
}
