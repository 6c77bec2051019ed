/*
 * Static service for business roles stored as perm_bizrole objects. It reads roles and their
 * common-role, organization, permission and disabled-permission entries into BizRoleInfo values.
 * It resolves a user's business roles into enabled common role ids with SQL on the permission
 * route, and it creates, edits, binds, unbinds and deletes roles. getBizRolesByUserIDAndShiftToStr
 * turns a user's role ids into a quoted IN list; every getCommRoleIds* method and getComRoleDimObj
 * splice that list into their queries and return an empty result when it is empty. Write methods
 * validate input, report through processInfo and a boolean result, and most run their writes
 * inside TX.required(), marking the transaction for rollback on any exception. After several of
 * these changes the affected users' login-organization and dimension-object caches are cleared,
 * and form rights are cancelled when authority change notice is enabled; failures of that
 * cancellation are only logged.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * All members are static and the class keeps no mutable state; every write method takes an
 * optional StringBuilder that collects messages for the caller.
 */
public class BizRoleService {

    /**
     * Property key of the role's description, used both when reading roles into BizRoleInfo and
     * when writing new or modified roles.
     */
    private static final String DESCRIPTION = "description";

    /**
     * Resource project passed to every ResManager.loadKDString call here, so each localized text
     * is looked up under this project together with its BizRoleService_n key.
     */
    private static final String SYS_TYPE = "bos-permission-cache";

    private static final String CLASSNAME = "BizRoleService";

    /**
     * Error code of the KDException raised when saving a role fails in bizRoleAssignFuncPerm; that
     * exception is caught in the same method and only drives the rollback.
     */
    private static final String ERRORCODE_1 ="BizRoleService_bizRoleAssignFuncPerm";

    /**
     * Error code of the KDExceptions raised inside bizRoleDisFuncPerm, either when pushing
     * disabled permissions to users fails or when the role save fails.
     */
    private static final String ERRORCODE_2 = "BizRoleService_bizRoleDisFuncPerm";

    /**
     * Error code of the KDExceptions raised inside delBizRoleById when clearing the user bindings
     * or the delete operation fails.
     */
    private static final String ERRORCODE_3 = "delBizRoleById";

    /**
     * Used only to record failures of FormConfigFactory rights cancellation, which are swallowed
     * so that the surrounding change still reports success.
     */
    private static final Log logger = LogFactory.getLog(BizRoleService.class);

    /**
     * Message helpers load their text on each call rather than holding it in a constant, so the
     * returned text follows the language of the current request; the key and SYS_TYPE select the
     * resource entry.
     */
    private static String getMessage() {
        return ResManager.loadKDString("业务角色不存在",
            "BizRoleService_0", SYS_TYPE, new Object[0]);
    }

    private static String getMessage1() {
        return ResManager.loadKDString("用户ID不能为空",
            "BizRoleService_1", SYS_TYPE, new Object[0]);
    }

    private static String getMessage2() {
        return ResManager.loadKDString("bizRoleId不能为空",
            "BizRoleService_2", SYS_TYPE, new Object[0]);
    }

    private static String getMessage3() {
        return ResManager.loadKDString("更新失败: ",
            "BizRoleService_3", SYS_TYPE, new Object[0]);
    }

    private static String getMessage4() {
        return ResManager.loadKDString("业务角色ID不能为空",
            "BizRoleService_4", SYS_TYPE, new Object[0]);
    }

    /**
     * The getErrorMessage helpers feed KDExceptions thrown inside transactions; those exceptions
     * are caught within the same method, and only getErrorMessage8 is also appended to
     * processInfo, by the two delete methods.
     */
    private static String getErrorMessage1() {
        return ResManager.loadKDString("为用户分配业务角色中的补充权限失败",
            "BizRoleService_5", SYS_TYPE, new Object[0]);
    }


    private static String getErrorMessage2() {
        return ResManager.loadKDString("用户分配通用角色的权限失败",
            "BizRoleService_6", SYS_TYPE, new Object[0]);
    }

    private static String getErrorMessage3() {
        return ResManager.loadKDString("为用户分配角色中的权限失败",
            "BizRoleService_7", SYS_TYPE, new Object[0]);
    }

    private static String getErrorMessage4() {
        return ResManager.loadKDString("为用户分配禁用权限失败",
            "BizRoleService_8", SYS_TYPE, new Object[0]);
    }

    private static String getErrorMessage5() {
        return ResManager.loadKDString("为用户分配业务角色中的禁用权限失败",
            "BizRoleService_9", SYS_TYPE, new Object[0]);
    }

    private static String getErrorMessage6() {
        return ResManager.loadKDString("为用户分配补充权限失败",
            "BizRoleService_10", SYS_TYPE, new Object[0]);
    }

    private static String getErrorMessage7() {
        return ResManager.loadKDString("删除业务角色与人员的绑定关系失败",
            "BizRoleService_11", SYS_TYPE, new Object[0]);
    }

    private static String getErrorMessage8() {
        return ResManager.loadKDString("删除业务角色失败",
            "BizRoleService_12", SYS_TYPE, new Object[0]);
    }

    /**
     * 根据条件获取业务角色信息
     */
    public static BizRoleInfo[] queryBizRoles(QFilter q) {
        // The selected property list names the entry fields role, org, isincludesuborg and dimtype
        // besides the header fields, so the bizrolecomrole and bizroleorg entry rows read below
        // are loaded with those values.
        String selFields = new StringBuilder()
                .append("id").append(",")
                .append("number").append(",")
                .append("name").append(",")
                .append("usertype").append(",")
                .append(DESCRIPTION).append(",")
                .append("role").append(',')
                .append("org").append(',')
                .append("isincludesuborg").append(',')
                .append("dimtype")
                .toString();
        // Returns null, not an empty array, when the filter matches no role, so callers must test
        // for null before iterating.
        DynamicObject[] bizRoleDObjs = BusinessDataServiceHelper.load("perm_bizrole", selFields, new QFilter[]{q});
        if (bizRoleDObjs == null || bizRoleDObjs.length == 0) {
            return null;
        }
        // Each loaded role becomes one BizRoleInfo in load order; its common-role and organization
        // lists are copied out of the entry collections.
        return Stream.of(bizRoleDObjs).map(x -> {
            BizRoleInfo bizRoleInfo = new BizRoleInfo();
            bizRoleInfo.setId(x.getLong("id"));
            bizRoleInfo.setNum(x.getString("number"));
            // The name is read as a plain string and wrapped in a LocaleString keyed by the
            // current language, so the result carries the name in that one language only.
            bizRoleInfo.setLocaleName(new LocaleString(Lang.get().toString(), x.getString("name")));
            bizRoleInfo.setUserType(x.getString("usertype"));
            bizRoleInfo.setDescription(x.getString(DESCRIPTION));
            // The pre-sized empty list is kept when the role has no common-role rows, so
            // getCommonRoleList on the result is empty rather than null.
            List<BizRoleInfo.CommonRole> commonRoleList = new ArrayList<>(16);
            DynamicObjectCollection commroleObjCollection = x.getDynamicObjectCollection("bizrolecomrole");
            if (commroleObjCollection != null && !commroleObjCollection.isEmpty()) {
                commonRoleList = commroleObjCollection.stream().map(roleObj -> {
                    BizRoleInfo.CommonRole commonRole = new BizRoleInfo.CommonRole();
                    // Only the referenced role id is copied, read as a string through the role.id
                    // path.
                    commonRole.setCommroleId(roleObj.getString("role.id"));
                    return commonRole;
                }).collect(Collectors.toList());
            }
            bizRoleInfo.setCommonRoleList(commonRoleList);
            // Same rule as the common roles: no organization rows gives an empty list, not null.
            List<BizRoleInfo.BizRoleOrg> bizRoleOrgList = new ArrayList<>(16);
            DynamicObjectCollection bizRoleOrgObjCollection = x.getDynamicObjectCollection("bizroleorg");
            if (bizRoleOrgObjCollection != null && !bizRoleOrgObjCollection.isEmpty()) {
                bizRoleOrgList = bizRoleOrgObjCollection.stream().map(bizRoleOrgObj -> {
                    BizRoleInfo.BizRoleOrg bizRoleOrg = new BizRoleInfo.BizRoleOrg();
                    bizRoleOrg.setOrgId(bizRoleOrgObj.getLong("org.id"));
                    // Each organization row keeps its own include-sub-organization flag and
                    // dimension type, so one role may cover several organizations with different
                    // scopes.
                    bizRoleOrg.setIncludeSub(bizRoleOrgObj.getBoolean("isincludesuborg"));
                    bizRoleOrg.setDimType(bizRoleOrgObj.getString("dimtype"));
                    return bizRoleOrg;
                }).collect(Collectors.toList());
            }
            bizRoleInfo.setBizRoleOrgList(bizRoleOrgList);
            return bizRoleInfo;
        }).toArray(BizRoleInfo[]::new);

    }

    /**
     * 根据业务角色id获取业务角色信息
     * @param bizRoleId bizRoleId
     * @return BizRoleInfo
     */
    public static BizRoleInfo getBizRoleInfoById(Long bizRoleId) {
        // Same property list as queryBizRoles, so both methods fill BizRoleInfo the same way.
        String selFields = new StringBuilder()
                .append("id").append(",")
                .append("number").append(",")
                .append("name").append(",")
                .append("usertype").append(",")
                .append(DESCRIPTION).append(",")
                .append("role").append(',')
                .append("org").append(',')
                .append("isincludesuborg").append(',')
                .append("dimtype")
                .toString();
        // A role id that does not exist yields null here.
        DynamicObject bizRoleObject = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole", selFields);
        if (bizRoleObject == null) {
            return null;
        }
        BizRoleInfo bizRoleInfo = new BizRoleInfo();
        bizRoleInfo.setId(bizRoleObject.getLong("id"));
        bizRoleInfo.setNum(bizRoleObject.getString("number"));
        bizRoleInfo.setLocaleName(new LocaleString(Lang.get().toString(), bizRoleObject.getString("name")));
        bizRoleInfo.setUserType(bizRoleObject.getString("usertype"));
        bizRoleInfo.setDescription(bizRoleObject.getString(DESCRIPTION));
        List<BizRoleInfo.CommonRole> commonRoleList = new ArrayList<>(16);
        DynamicObjectCollection commroleObjCollection = bizRoleObject.getDynamicObjectCollection("bizrolecomrole");
        if (commroleObjCollection != null && !commroleObjCollection.isEmpty()) {
            commonRoleList = commroleObjCollection.stream().map(roleObj -> {
                BizRoleInfo.CommonRole commonRole = new BizRoleInfo.CommonRole();
                commonRole.setCommroleId(roleObj.getString("role.id"));
                return commonRole;
            }).collect(Collectors.toList());
        }
        bizRoleInfo.setCommonRoleList(commonRoleList);
        List<BizRoleInfo.BizRoleOrg> bizRoleOrgList = new ArrayList<>(16);
        DynamicObjectCollection bizRoleOrgObjCollection = bizRoleObject.getDynamicObjectCollection("bizroleorg");
        if (bizRoleOrgObjCollection != null && !bizRoleOrgObjCollection.isEmpty()) {
            bizRoleOrgList = bizRoleOrgObjCollection.stream().map(bizRoleOrgObj -> {
                BizRoleInfo.BizRoleOrg bizRoleOrg = new BizRoleInfo.BizRoleOrg();
                bizRoleOrg.setOrgId(bizRoleOrgObj.getLong("org.id"));
                bizRoleOrg.setIncludeSub(bizRoleOrgObj.getBoolean("isincludesuborg"));
                bizRoleOrg.setDimType(bizRoleOrgObj.getString("dimtype"));
                return bizRoleOrg;
            }).collect(Collectors.toList());
        }
        bizRoleInfo.setBizRoleOrgList(bizRoleOrgList);
        return bizRoleInfo;
    }

    /**
     * 根据业务角色id获取业务角色的功能权限
     * @param bizRoleId bizRoleId
     * @return List<BizRolePerm>
     */
    public static List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {
        // An empty list is returned both when the role does not exist and when it has no
        // permission rows, so the two cases cannot be told apart from the result.
        List<BizRoleInfo.BizRolePerm> bizRolePermList = new ArrayList<>(16);
        // Only the entry fields permitem, entitytype and bizapp are selected, which is what the
        // bizroleperm rows below are read from.
        DynamicObject bizRoleObject = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole",
                new StringBuilder()
                        .append("permitem").append(',')
                        .append("entitytype").append(',')
                        .append("bizapp")
                        .toString());
        if (bizRoleObject == null) {
            return bizRolePermList;
        }
        DynamicObjectCollection permObjCollection = bizRoleObject.getDynamicObjectCollection("bizroleperm");
        if (permObjCollection != null && !permObjCollection.isEmpty()) {
            bizRolePermList = permObjCollection.stream().map(permObj -> {
                DynamicObject permItemObj = permObj.getDynamicObject("permitem");
                DynamicObject entityObj = permObj.getDynamicObject("entitytype");
                DynamicObject appObj = permObj.getDynamicObject("bizapp");
                // A row whose permission item, entity or application reference does not resolve is
                // mapped to null and dropped by the filter after the map, so the result can be
                // shorter than the entry collection.
                if (permItemObj == null || entityObj == null || appObj == null) {
                    return null;
                }
                BizRoleInfo.BizRolePerm bzrPerm = new BizRoleInfo.BizRolePerm();

                bzrPerm.setPermitemId(permItemObj.getString("id"));
                bzrPerm.setEntitytypeid(entityObj.getString("id"));
                bzrPerm.setBizappid(appObj.getString("id"));
                return bzrPerm;
            }).filter(x -> x!=null).collect(Collectors.toList());
        }
        return bizRolePermList;
    }

    /**
     * 根据业务角色id获取业务角色的禁用权限
     * @param bizRoleId bizRoleId
     * @return List<BizRoleDisPerm>
     */
    public static List<BizRoleInfo.BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId) {
        List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList = new ArrayList<>(16);
        // Selects the disabled-permission entry fields, whose names carry the forbid suffix that
        // keeps them apart from the granted-permission fields.
        DynamicObject bizRoleObject = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole",
                new StringBuilder()
                        .append("permitemforbid").append(',')
                        .append("entitytypeforbid").append(',')
                        .append("bizappforbid")
                        .toString());
        if (bizRoleObject == null) {
            return bizRoleDisPermList;
        }
        DynamicObjectCollection disPermObjCollection = bizRoleObject.getDynamicObjectCollection("bizroledisperm");
        if (disPermObjCollection != null && !disPermObjCollection.isEmpty()) {
            // Every disabled-permission row yields one BizRoleDisPerm; ids are read through the
            // dotted id paths instead of loading the referenced objects.
            bizRoleDisPermList = disPermObjCollection.stream().map(disPermObj -> {
                BizRoleInfo.BizRoleDisPerm bzDisPerm = new BizRoleInfo.BizRoleDisPerm();
                bzDisPerm.setPermitemId(disPermObj.getString("permitemforbid" + ".id"));
                bzDisPerm.setEntitytypeid(disPermObj.getString("entitytypeforbid" + ".id"));
                bzDisPerm.setBizappid(disPermObj.getString("bizappforbid" + ".id"));
                return bzDisPerm;
            }).collect(Collectors.toList());
        }
        return bizRoleDisPermList;
    }

    /**
     * 根据用户id获取用户的业务角色信息
     * @param  userId userId
     * @return List<Long>
     */
    public static List<Long> getBizRolesByUserID(Long userId) {
        // Copies the ids returned by BizRoleFunPermService into a new LinkedList, so callers may
        // modify the list; contains on it is a linear scan, which the bind methods run once per
        // entry.
        return new LinkedList<>(BizRoleFunPermService.getUserBizRoleIDs(userId));
    }

    /**
     * 根据用户id获取用户的业务角色信息并转化为String用逗号分隔
     * @param  userId userId
     * @return String
     */
    public static String getBizRolesByUserIDAndShiftToStr(Long userId) {
        List<Long> bizRoleIDs = getBizRolesByUserID(userId);
        // An empty string signals that the user has no business roles; callers test for it and
        // skip their query, which would otherwise contain an empty IN list.
        if (bizRoleIDs.isEmpty()) {
            return "";
        } else {
            // Builds the IN list used by the common-role queries; for ids 11 and 12 the loop gives
            // "(  '11', '12',", the trailing comma is removed and " )" closes it, giving "(  '11',
            // '12' )".
            StringBuilder bizRoleIDBuilder = new StringBuilder("( ");
            for (Long bizRoleID : bizRoleIDs) {
                bizRoleIDBuilder.append(" '").append(bizRoleID).append("',");
            }
            bizRoleIDBuilder.deleteCharAt(bizRoleIDBuilder.length() - 1).append(" )");
            return bizRoleIDBuilder.toString();
        }
    }


    /**
     * 根据用户id获取用户的业务角色的通用角色信息
     * @param  userId userId
     * @return Set<String>
     */
    public static Set<String> getCommRoleIdsByUserID(Long userId) {
        String bizroleIdStr = getBizRolesByUserIDAndShiftToStr(userId);
        // No business roles means no common roles, so no query is run.
        if (StringUtils.isEmpty(bizroleIdStr)) {
            return new HashSet<>(0);
        }
        // Joins t_perm_role so only enabled common roles (fenable '1') are returned; duplicate
        // role ids coming from several business roles collapse in the HashSet.
        StringBuilder sqlSB = new StringBuilder()
                .append("select pbc.froleid roleid from t_perm_bizrolecomrole pbc ")
                .append(" inner join t_perm_role r on r.fid=pbc.froleid")
                .append(" where r.fenable='1' and pbc.fid in ").append(bizroleIdStr);
        return DB.query(DBRoute.permission, sqlSB.toString(), rs -> {
            Set<String> commRoleIds = new HashSet<>(16);
            while (rs.next()){
                String roleId = rs.getString("roleid");
                commRoleIds.add(roleId);
            }
            return commRoleIds;
        });
    }

    /**
     * 根据用户id和组织id获取用户的业务角色的通用角色信息
     * @param  userId userId
     * @return Set<String>
     */
    public static Set<String> getCommRoleIdsByUserIDAndOrgId (Long userId, Long orgId) {
        String bizroleIdStr = getBizRolesByUserIDAndShiftToStr(userId);
        if (StringUtils.isEmpty(bizroleIdStr)) {
            return new HashSet<>(0);
        }
        // Adds t_perm_bizroleorg so a common role counts only when one of the user's business
        // roles is assigned to the given organization; DISTINCT and the set both remove
        // duplicates.
        StringBuilder sqlSB = new StringBuilder()
                .append("SELECT DISTINCT PBC.FROLEID ROLEID FROM T_PERM_BIZROLECOMROLE PBC ")
                .append(" INNER JOIN T_PERM_ROLE R ON R.FID=PBC.FROLEID")
                .append(" INNER JOIN T_PERM_BIZROLEORG PBO ON PBC.FID=PBO.FID")
                .append(" WHERE R.FENABLE='1' AND PBO.FORGID=? AND PBC.FID IN ").append(bizroleIdStr);
        // The organization id is the only bound parameter; the business role ids are spliced into
        // the text as a quoted list.
        Object[] params = new Object[]{ orgId };
        return DB.query(DBRoute.permission, sqlSB.toString(), params, rs -> {
            Set<String> commRoleIds = new HashSet<>(16);
            while (rs.next()){
                String bizRoleId = rs.getString("ROLEID");
                commRoleIds.add(bizRoleId);
            }
            return commRoleIds;
        });
    }

    /**
     * 根据用户id和维度对象id获取用户的业务角色的通用角色信息
     * @param  userId userId
     * @return Set<String>
     */
    public static Set<String> getCommRoleIdsByUserIDAndDimId(Long userId,
                                                             Long bizObjId, String dimType) {
        String bizroleIdStr = getBizRolesByUserIDAndShiftToStr(userId);
        if (StringUtils.isEmpty(bizroleIdStr)) {
            return new HashSet<>(0);
        }
        List<Object> paramList = new ArrayList<>(1);
        StringBuilder sqlSB = new StringBuilder()
                .append("select distinct pbc.froleid roleid from t_perm_bizrolecomrole pbc ")
                .append(" inner join t_perm_role r on r.fid=pbc.froleid");
        // The organization table is joined when there is a non-zero object id or a non-empty
        // dimension type; a null or zero object id places no restriction on the organization.
        if ((bizObjId != null && bizObjId != 0) || StringUtils.isNotEmpty(dimType)) {
            sqlSB.append(" inner join t_perm_bizroleorg pbo on pbc.fid=pbo.fid");
        }
        sqlSB.append(" where r.fenable='1' and pbc.fid in ").append(bizroleIdStr);
        if (bizObjId != null && bizObjId != 0) {
            // The object id is written into the SQL text; for bizObjId 100 the clause reads " and
            // pbo.forgid=100".
            sqlSB.append(" and pbo.forgid=").append(bizObjId);
        }
        // IsoDimHelper decides whether the dimension type becomes a bound filter; when it declines
        // but dimType is non-empty, the join above still applies and limits the result to business
        // roles with at least one organization row.
        if (IsoDimHelper.addDimTypeFilter(dimType)) {
            sqlSB.append(" and pbo.fdimtype=?");
            paramList.add(dimType);
        }
        // paramList holds at most the dimension type, so the array has zero or one element,
        // matching the placeholders in the text.
        return DB.query(DBRoute.permission, sqlSB.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
            Set<String> commRoleIds = new HashSet<>(16);
            while (rs.next()){
                String bizRoleId = rs.getString("roleid");
                commRoleIds.add(bizRoleId);
            }
            return commRoleIds;
        });
    }


    public static Set<String> getCommRoleIdsByUserIDAndDimIds (Long userId,
                                                               List<Long> bizObjIds,
                                                               String dimType){
        String bizroleIdStr = getBizRolesByUserIDAndShiftToStr(userId);
        if (StringUtils.isEmpty(bizroleIdStr)){
            return new HashSet<>(0);
        }
        List<Object> paramList = new ArrayList<>(1);
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("select distinct pbc.froleid roleid from t_perm_bizrolecomrole pbc ")
                .append(" inner join t_perm_role r on r.fid=pbc.froleid");
        // Same shape as getCommRoleIdsByUserIDAndDimId but for a list of objects; a null or empty
        // list places no restriction on the organization.
        if ((bizObjIds != null && !bizObjIds.isEmpty()) || StringUtils.isNotEmpty(dimType)) {
            sqlSB.append(" inner join t_perm_bizroleorg pbo on pbc.fid=pbo.fid");
        }
        sqlSB.append(" where r.fenable='1' and pbc.fid in ").append(bizroleIdStr);
        if (bizObjIds != null && !bizObjIds.isEmpty()) {
            // Builds a quoted IN list: for ids 5 and 6 the loop appends "'5','6',", the last comma
            // is dropped and the closing parenthesis gives " and pbo.forgid in ('5','6')".
            sqlSB.append(" and pbo.forgid in (");
            for (Long dimId : bizObjIds) {
                sqlSB.append('\'').append(dimId).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(')');
        }
        if (IsoDimHelper.addDimTypeFilter(dimType)) {
            sqlSB.append(" and pbo.fdimtype=?");
            paramList.add(dimType);
        }
        return DB.query(DBRoute.permission, sqlSB.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
            Set<String> commRoleIds = new HashSet<>(16);
            while (rs.next()) {
                String bizRoleId = rs.getString("roleid");
                commRoleIds.add(bizRoleId);
            }
            return commRoleIds;
        });
    }

    public static Set<String> getCommRoleIdsByUserIDAndDimIdWithSup(Long userId,
                                                                    List<Long> superiorOrg,
                                                                    String dimType) {
        String bizroleIdStr = getBizRolesByUserIDAndShiftToStr(userId);
        if (StringUtils.isEmpty(bizroleIdStr)) {
            return new HashSet<>(0);
        }
        // Without any listed organization no row could match, so an empty set is returned before
        // querying.
        if(superiorOrg==null || superiorOrg.isEmpty()){
            return new HashSet<>(16);
        }
        List<Object> paramList = new ArrayList<>(1);
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("select distinct pbc.froleid roleid from t_perm_bizrolecomrole pbc ")
                .append(" inner join t_perm_role r on r.fid=pbc.froleid")
                .append(" inner join t_perm_bizroleorg pbo on pbc.fid=pbo.fid");
        sqlSB.append(" where r.fenable='1' and pbc.fid in ").append(bizroleIdStr);
        // After the check above the list is non-empty, so this clause is always appended.
        if(!CollectionUtils.isEmpty(superiorOrg)){
            List<String> dimIds= superiorOrg.stream().map(String::valueOf)
                    .collect(Collectors.toList());
            // Joining with "','" and wrapping in "('" and "')" quotes every id; for 7 and 8 the
            // clause is " and pbo.forgid in ('7','8')".
            String dimIdsStr=String.join("','",dimIds);
            sqlSB.append(" and pbo.forgid in ('").append(dimIdsStr).append("')");
        }
        if(IsoDimHelper.addDimTypeFilter(dimType)){
            sqlSB.append(" and pbo.fdimtype=?");
            paramList.add(dimType);
        }
        // Only organization rows flagged to include sub-organizations match, so an assignment on
        // one of the listed organizations counts only when it extends below that organization.
        sqlSB.append(" and pbo.fisincludesuborg='1'");

        return DB.query(DBRoute.permission, sqlSB.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
            Set<String> commRoleIds = new HashSet<>(16);
            while (rs.next()) {
                String bizRoleId = rs.getString("roleid");
                commRoleIds.add(bizRoleId);
            }
            return commRoleIds;
        });
    }

    /**
     * 根据用户id获取用户的业务角色的通用角色信息
     * @param  userId userId
     * @return Map<String, Map<Long, Boolean>>
     */
    public static Map<String, Map<Long, Boolean>> getComRoleDimObj(Long userId) {
        // A null dimension type adds no dimension filter in the overload below.
        return getComRoleDimObj(userId, null);
    }

    /**
     * 根据用户id获取用户的业务角色的通用角色信息
     * @param  userId userId
     * @return Map<String, Map<Long, Boolean>>
     */
    public static Map<String, Map<Long, Boolean>> getComRoleDimObj(Long userId, String dimType) {
        // Maps each enabled common role of the user to the organizations its business roles cover,
        // each paired with whether sub-organizations are included.
        String bizroleIdStr = getBizRolesByUserIDAndShiftToStr(userId);
        if (StringUtils.isEmpty(bizroleIdStr)) {
            return new HashMap<>(0);
        }
        List<Object> paramList = new ArrayList<>(10);
        StringBuilder sqlSB = new StringBuilder()
                .append("select pbc.froleid roleid,pbo.forgid orgid,pbo.fisincludesuborg isincludesub from t_perm_bizrolecomrole pbc ")
                .append(" inner join t_perm_role r on r.fid=pbc.froleid")
                .append(" inner join t_perm_bizroleorg pbo on pbc.fid=pbo.fid")
                .append(" where r.fenable='1' and pbc.fid in ").append(bizroleIdStr);
        if (StringUtils.isNotEmpty(dimType)) {
            sqlSB.append(" and pbo.fdimtype = ? ");
            paramList.add(dimType);
        }
        return DB.query(DBRoute.permission, sqlSB.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
            Map<String, Map<Long, Boolean>> returmMap = new HashMap<>(16);
            while (rs.next()) {
                String bizRoleId = rs.getString("roleid");
                Long orgId = rs.getLong("orgId");
                String isincludesub = rs.getString("isincludesub");
                Boolean hasSub = isincludesub.equals("1");
                // When the same common role and organization arrive through several business
                // roles, true overwrites and false only fills a gap, so the flag ends as true if
                // any row includes sub-organizations; rows false then true, or true then false,
                // both yield true.
                if (hasSub) {
                    returmMap.computeIfAbsent(bizRoleId, k -> new HashMap<>(16)).put(orgId, hasSub);
                } else {
                    returmMap.computeIfAbsent(bizRoleId, k -> new HashMap<>(16)).putIfAbsent(orgId, hasSub);
                }
            }
            return returmMap;
        });
    }

    /**
     * 根据业务角色id获取对应的用户id
     * @param  bizRoleId bizRoleId
     * @return List<Long>
     */
    public static List<Long> getUsersByBizRoleID(Long bizRoleId) {
        // A set merges users bound directly with users reached through user groups, so a user
        // found both ways is listed once.
        Set<Long> userIdSet = new HashSet<>(8);
        //直接绑定的用户
        QFilter filter = new QFilter("bizrole", "=", bizRoleId);
        // Direct bindings are read from perm_userbizrole sorted by user id, though the set
        // discards that order.
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("BizRoleService.getUsersByBizRoleID", "perm_userbizrole",
                "user.id", new QFilter[]{filter}, "user.id asc");
        try {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                userIdSet.add(row.getLong("user.id"));
            }
        } finally{
            // The dataset is closed in finally even when reading a row throws.
            if (queryDataSet != null) {
                queryDataSet.close();
            }
        }
        //分配的业务角色在用户组分配到的用户
        String sql = "select ugs.fuserid userid from t_sec_usergroupstaff ugs join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid=ugb.fusrgrpid) where ugb.fbizroleid =?";
        Object[] params = new Object[]{bizRoleId};
        // The handler adds into the outer set and returns null, so the result of DB.query itself
        // is not used.
        DB.query(DBRoute.permission, sql, params, rs -> {
            while (rs.next()) {
                Long userId = rs.getLong("userid");
                userIdSet.add(userId);
            }
            return null;
        });

        // The returned order follows the HashSet and is not sorted.
        return new ArrayList<>(userIdSet);
    }

    /**
     * 根据角色编码获取分配该角色的用户id
     *
     * @param  bizRoleNum bizRoleNum
     * @return List<Long>
     */
    public static List<Long> getUsersByBizRoleNum(String bizRoleNum) {
        // Direct bindings are found through the role number rather than its id.
        Set<Long> userIds = new HashSet<>();
        QFilter filter = new QFilter("bizrole.number", "=", bizRoleNum);
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("BizRoleService.getUsersByRoleNum", "perm_userbizrole",
                "user.id", new QFilter[]{filter}, "user.id asc");
        try {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                userIds.add(row.getLong("user.id"));
            }
        } finally {
            if (queryDataSet != null) {
                queryDataSet.close();
            }
        }
        // Group members are appended to the direct users without removing overlap, so a user bound
        // both directly and through a group appears twice in the returned list.
        List<Long> userIdsList = new ArrayList<>(userIds);
        //从用户组中获取可能的用户
        String sql = "select ugs.fuserid userid from t_sec_usergroupstaff ugs join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid=ugb.fusrgrpid)  join t_perm_bizrole b on b.fid = ugb.fbizroleid where b.fnumber = ?";
        Object[] params = new Object[]{bizRoleNum};
        Set<Long> userIdsSet = DB.query(DBRoute.permission, sql, params, rs -> {
            Set<Long> result = new HashSet<>(16);
            while (rs.next()) {
                Long userId = rs.getLong("userid");
                result.add(userId);
            }
            return result;
        });
        userIdsList.addAll(userIdsSet);
        return userIdsList;
    }

    /**
     * 新增业务角色
     *
     * @return boolean是否新增成功
     */
    public static boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
        // A null processInfo is replaced by a local builder, so the method still runs but its
        // messages are not visible to the caller.
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleInfo == null) {
            processInfo.append(ResManager.loadKDString("bizRoleInfo不能为空",
                    "BizRoleService_13", SYS_TYPE, new Object[0]));
            return false;
        }
        ILocaleString localeName = bizRoleInfo.getLocaleName();
        if (localeName == null) {
            processInfo.append(ResManager.loadKDString("业务角色名称不能为空",
                    "BizRoleService_14", SYS_TYPE, new Object[0]));
            return false;
        }
        String userType = bizRoleInfo.getUserType();
        if (StringUtils.isEmpty(userType)) {
            processInfo.append(ResManager.loadKDString("业务角色“适用用户类型”不能为空",
                    "BizRoleService_15", SYS_TYPE, new Object[0]));
            return false;
        }
        // Every common role id must be non-empty and must exist as a perm_role; exists is queried
        // once per entry until one fails.
        if (bizRoleInfo.getCommonRoleList() == null || bizRoleInfo.getCommonRoleList().isEmpty() ||
                bizRoleInfo.getCommonRoleList().stream().anyMatch(x -> StringUtils.isEmpty(x.getCommroleId())
                        || !QueryServiceHelper.exists("perm_role", x.getCommroleId()))) {
            processInfo.append(ResManager.loadKDString("业务角色关联的通用角色ID不能为空且角色对象必须存在",
                    "BizRoleService_16", SYS_TYPE, new Object[0]));
            return false;
        }
        // Every organization id must be non-null and non-zero; dimension type and include-sub flag
        // are not checked.
        if (bizRoleInfo.getBizRoleOrgList() == null || bizRoleInfo.getBizRoleOrgList().isEmpty()
                || bizRoleInfo.getBizRoleOrgList().stream().anyMatch(x -> x.getOrgId()==null || x.getOrgId() == 0)) {
            processInfo.append(ResManager.loadKDString("业务角色关联的组织ID不能为空",
                    "BizRoleService_17", SYS_TYPE, new Object[0]));
            return false;
        }
        DynamicObject bizRoleDObj = BusinessDataServiceHelper.newDynamicObject("perm_bizrole");
        // The number comes from the coding rule of perm_bizrole; if the rule gives an empty
        // number, an ORM-generated string id is used instead.
        String num = CodeRuleServiceHelper.getNumber("perm_bizrole", bizRoleDObj, null);
        if (StringUtils.isEmpty(num)) {
            num = ORM.create().genStringId("perm_bizrole");
        }
        // Entry rows are created from the entry collection's own type and added in the order of
        // the input lists.
        DynamicObjectCollection bizRoleCommRoleDoc = bizRoleDObj.getDynamicObjectCollection("bizrolecomrole");
        bizRoleInfo.getCommonRoleList().stream().forEach(x -> {
            DynamicObject bizRoleCommRoleRow = new DynamicObject(bizRoleCommRoleDoc.getDynamicObjectType());
            bizRoleCommRoleRow.set("role", x.getCommroleId());
            bizRoleCommRoleDoc.add(bizRoleCommRoleRow);
        });
        DynamicObjectCollection bizRoleOrgDoc = bizRoleDObj.getDynamicObjectCollection("bizroleorg");
        bizRoleInfo.getBizRoleOrgList().stream().forEach(x -> {
            DynamicObject bizRoleOrgRow = new DynamicObject(bizRoleOrgDoc.getDynamicObjectType());
            bizRoleOrgRow.set("org", x.getOrgId());
            bizRoleOrgRow.set("isincludesuborg", x.isIncludeSub());
            bizRoleOrgRow.set("dimtype", x.getDimType());
            bizRoleOrgDoc.add(bizRoleOrgRow);
        });
        bizRoleDObj.set("number", num);
        bizRoleDObj.set("name", localeName);
        bizRoleDObj.set("usertype", bizRoleInfo.getUserType());
        // A null description is stored as a single space.
        bizRoleDObj.set(DESCRIPTION, bizRoleInfo.getDescription() == null ? " " : bizRoleInfo.getDescription());
        bizRoleDObj.set("bizrolecomrole", bizRoleCommRoleDoc);
        bizRoleDObj.set("bizroleorg", bizRoleOrgDoc);
        // The creator is the current user; Long.parseLong throws NumberFormatException if the
        // context user id is not numeric, and nothing in this method catches it.
        bizRoleDObj.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        bizRoleDObj.set("createtime", new Date());
        bizRoleDObj.set("status","C");
        bizRoleDObj.set("enable","1");
        // Saving goes through the save operation, so the form's validation applies; its errors are
        // copied into processInfo on failure.
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save",
                "perm_bizrole", new DynamicObject[]{bizRoleDObj}, OperateOption.create());
        if (executeOperate.isSuccess()) {
            processInfo.append(ResManager.loadKDString("保存成功",
                    "BizRoleService_18", SYS_TYPE, new Object[0]));
            // The generated id is written back into the caller's BizRoleInfo, taken from the first
            // successful primary key.
            bizRoleInfo.setId((Long) executeOperate.getSuccessPkIds().get(0));
            return true;
        } else {
            processInfo.append(ResManager.loadKDString("保存失败: ",
                    "BizRoleService_19", SYS_TYPE, new Object[0]));
            recordErrorMessage(processInfo, executeOperate);
            return false;
        }
    }

    /**
     * Appends the overall message, then one line per error as code, level and message, first the
     * operation errors and then those of each validation result; an error with code E and level L
     * becomes "E,L,text" and a newline.
     */
    private static void recordErrorMessage(StringBuilder processInfo, OperationResult executeOperate) {
        processInfo.append(executeOperate.getMessage()).append(' ');
        for (OperateErrorInfo opErrInfo : executeOperate.getAllErrorInfo()) {
            processInfo.append(opErrInfo.getErrorCode()).append(',')
                    .append(opErrInfo.getErrorLevel()).append(',')
                    .append(opErrInfo.getMessage()).append('\n');

        }
        for (ValidateResult validateResults : executeOperate.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo opErrInfo : validateResults.getAllErrorInfo()) {
                processInfo.append(opErrInfo.getErrorCode()).append(',')
                        .append(opErrInfo.getErrorLevel()).append(',')
                        .append(opErrInfo.getMessage()).append('\n');
            }
        }
    }

    /**
     * 修改业务角色名称，适用用户类型，描述
     *
     * @return boolean是否修改成功
     */
    public static boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleInfo == null) {
            processInfo.append(ResManager.loadKDString("bizRoleInfo不能为空",
                    "BizRoleService_13", SYS_TYPE, new Object[0]));
            return false;
        }

        // The role is located by the id inside bizRoleInfo; the other fields of bizRoleInfo only
        // overwrite stored values.
        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleInfo.getId(), "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(getMessage());
            return false;
        }

        // Only fields supplied with a value are changed: a null name, an empty user type or an
        // empty description leaves the stored value as it is, so this method cannot clear the
        // description.
        ILocaleString localeName = bizRoleInfo.getLocaleName();
        if (localeName != null) {
            bizRoleObj.set("name", localeName);
        }
        String userType = bizRoleInfo.getUserType();
        if (StringUtils.isNotEmpty(userType)) {
            bizRoleObj.set("usertype", bizRoleInfo.getUserType());
        }

        String description = bizRoleInfo.getDescription();
        if (StringUtils.isNotEmpty(description)) {
            bizRoleObj.set(DESCRIPTION, description);
        }
        // The current user and time are recorded as modifier before saving, even when no field was
        // supplied.
        bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        bizRoleObj.set("modifytime", new Date());
        // Runs without its own transaction; the save operation alone decides success.
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save",
                "perm_bizrole", new DynamicObject[]{bizRoleObj}, OperateOption.create());
        if (executeOperate.isSuccess()) {
            processInfo.append(ResManager.loadKDString("更新成功",
                    "BizRoleService_20", SYS_TYPE, new Object[0]));
            return true;
        } else {
            processInfo.append(ResManager.loadKDString("更新业务角色失败:",
                    "BizRoleService_21", SYS_TYPE, new Object[0]));
            recordErrorMessage(processInfo, executeOperate);
            return false;
        }
    }

    /**
     * 更新业务角色的通用角色
     *
     * @return boolean是否更新成功
     */
    public static boolean modifyBizRoleCommRoles(Long bizRoleId, List<BizRoleInfo.CommonRole> commonRoleList,
                                                 StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleId == null) {
            processInfo.append(ResManager.loadKDString("bizRoleInfo不能为空",
                    "BizRoleService_13", SYS_TYPE, new Object[0]));
            return false;
        }
        // Same common-role validation as newBizRole, and an empty list is rejected, so through
        // this method a role keeps at least one common role.
        if (commonRoleList == null || commonRoleList.isEmpty() ||
                commonRoleList.stream().anyMatch(x -> StringUtils.isEmpty(x.getCommroleId())
                        || !QueryServiceHelper.exists("perm_role", x.getCommroleId()))) {
            processInfo.append(ResManager.loadKDString("业务角色关联的通用角色ID不能为空且角色对象必须存在",
                    "BizRoleService_16", SYS_TYPE, new Object[0]));
            return false;
        }

        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(getMessage());
            return false;
        }
        // The transaction covers the save so a failure can be rolled back through markRollback in
        // the catch below.
        TXHandle txHandle = TX.required();
        try {
            DynamicObjectCollection bizRoleCommRoleDoc = bizRoleObj.getDynamicObjectCollection("bizrolecomrole");
            // The existing common-role rows are cleared and replaced wholesale by the given list;
            // roles not listed are removed.
            bizRoleCommRoleDoc.clear();
            for (BizRoleInfo.CommonRole commonRole : commonRoleList) {
                DynamicObject bizRoleCommRoleRow = new DynamicObject(bizRoleCommRoleDoc.getDynamicObjectType());
                bizRoleCommRoleRow.set("role", commonRole.getCommroleId());
                bizRoleCommRoleDoc.add(bizRoleCommRoleRow);
            }
            bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            bizRoleObj.set("modifytime", new Date());
            OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "perm_bizrole",
                    new DynamicObject[]{bizRoleObj}, OperateOption.create());
            if (executeOperate.isSuccess()) {
                processInfo.append(ResManager.loadKDString("更新成功",
                        "BizRoleService_20", SYS_TYPE, new Object[0]));
                return true;
            } else {
                processInfo.append(ResManager.loadKDString("业务角色关联通用角色失败:",
                        "BizRoleService_22", SYS_TYPE, new Object[0]));
                recordErrorMessage(processInfo, executeOperate);
                // This exception is caught by the catch of this same method, which marks the
                // rollback, adds the transaction-failure text and returns false, so processInfo
                // then holds the failure text, the operation errors and that text.
                throw new KDException(new ErrorCode("BizRoleService_modifyCommonRoles", getErrorMessage1()), new Object[]{getErrorMessage1()});
            }
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("修改事务失败",
                    "BizRoleService_23", SYS_TYPE, new Object[0]));
            return false;
        } finally {
            if (txHandle != null) {
            txHandle.close();
            }
        }
    }

    /**
     * 更新业务角色的组织
     *
     * @return boolean是否更新成功
     */
    public static boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleInfo.BizRoleOrg> bizRoleOrgList,
                                            StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleId == null) {
            processInfo.append(ResManager.loadKDString("bizRoleInfo不能为空",
                    "BizRoleService_13", SYS_TYPE, new Object[0]));
            return false;
        }

        if (bizRoleOrgList == null || bizRoleOrgList.isEmpty()
                || bizRoleOrgList.stream().anyMatch(x -> x.getOrgId()==null || x.getOrgId() == 0)) {
            processInfo.append(ResManager.loadKDString("业务角色关联的组织ID不能为空",
                    "BizRoleService_17", SYS_TYPE, new Object[0]));
            return false;
        }

        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(getMessage());
            return false;
        }

        // Users are collected before the change, because the caches cleared after saving belong to
        // the users bound to this role.
        List<Long> userIds = getUsersByBizRoleID(bizRoleId);
        TXHandle txHandle = TX.required();
        try {
            DynamicObjectCollection bizRoleOrgDoc = bizRoleObj.getDynamicObjectCollection("bizroleorg");
            // The organization rows are replaced wholesale by the given list.
            bizRoleOrgDoc.clear();
            bizRoleOrgList.stream().forEach(x -> {
                DynamicObject bizRoleOrgRow = new DynamicObject(bizRoleOrgDoc.getDynamicObjectType());
                bizRoleOrgRow.set("org", x.getOrgId());
                bizRoleOrgRow.set("isincludesuborg", x.isIncludeSub());
                bizRoleOrgRow.set("dimtype", x.getDimType());
                bizRoleOrgDoc.add(bizRoleOrgRow);
            });
            bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            bizRoleObj.set("modifytime", new Date());
            OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "perm_bizrole",
                    new DynamicObject[]{bizRoleObj}, OperateOption.create());
            if (executeOperate.isSuccess()) {
                // Clears login-organization and dimension-object caches only for the users bound
                // to this role, and only after a successful save.
                UserHasPermOrgCache.clearUserLoginOrgs(userIds);
                UserHasPermDimObjCache.removeCache(userIds);
                processInfo.append(ResManager.loadKDString("更新成功",
                        "BizRoleService_20", SYS_TYPE, new Object[0]));
                // Cancelling form rights runs only when authority change notice is enabled; its
                // failure is logged and the method still returns true.
                if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        FormConfigFactory.cancelShowFormRights(userIds);
                    } catch (Exception ex) {
                        logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                    }
                }
                return true;
            } else {
                processInfo.append(ResManager.loadKDString("业务角色关联组织失败:",
                        "BizRoleService_24", SYS_TYPE, new Object[0]));
                recordErrorMessage(processInfo, executeOperate);
                throw new KDException(new ErrorCode("BizRoleService_modifyBizRoleOrgs", getErrorMessage1()), new Object[]{getErrorMessage1()});
            }
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("修改事务失败",
                    "BizRoleService_23", SYS_TYPE, new Object[0]));
            return false;
        } finally {
            if (txHandle != null) {
            txHandle.close();
            }
        }
    }

    /**
     * 为业务角色分配功能权限
     *
     * @param addOrRemove     分配为true,取消分配为false
     * @return boolean是否成功
     */
    public static boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRolePerm> bizRolePermList, boolean addOrRemove,
                                                StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleId == null) {
            processInfo.append(getMessage2());
            return false;
        }
        // Each item needs application, entity and permission item ids; one incomplete item rejects
        // the whole list.
        if (bizRolePermList == null || bizRolePermList.isEmpty() ||
                bizRolePermList.stream().anyMatch(x -> StringUtils.isEmpty(x.getBizappid())
                        || StringUtils.isEmpty(x.getEntitytypeid())
                        || StringUtils.isEmpty(x.getPermitemId()))) {
            processInfo.append(ResManager.loadKDString("BizRolePerm中应用ID，实体编码和权限项ID均不能为空",
                    "BizRoleService_25", SYS_TYPE, new Object[0]));
            return false;
        }
        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(ResManager.loadKDString("未找到业务角色",
                    "BizRoleService_26", SYS_TYPE, new Object[0]));
            return false;
        }
        DynamicObjectCollection bizRolePermDoc = bizRoleObj.getDynamicObjectCollection("bizroleperm");
        bizRoleObj.getDynamicObjectCollection("bizroleorg");
        // Collects only the items that actually changed: newly added ones when assigning, removed
        // ones when unassigning.
        List<BizRoleInfo.BizRolePerm> userFunpermList = new ArrayList<>();
        bizRolePermList.stream().forEach(x -> {
            if (addOrRemove) {
                // An item whose application, entity and permission item ids all match an existing
                // row is skipped, so repeated assignment adds no duplicate row.
                boolean permExist = bizRolePermDoc.stream().anyMatch(
                        y -> {
                            String existAppid1 = y.getString("bizapp" + "_id");
                            String existEntitytypeId1 = y.getString("entitytype" + "_id");
                            String existPermitemId1 = y.getString("permitem" + "_id");
                            return x.getBizappid().equals(existAppid1) && x.getEntitytypeid().equals(existEntitytypeId1)
                                    && x.getPermitemId().equals(existPermitemId1);
                        });

                if (!permExist) {
                    DynamicObject bizRolePermRow = new DynamicObject(bizRolePermDoc.getDynamicObjectType());
                    bizRolePermRow.set("bizapp", x.getBizappid());
                    bizRolePermRow.set("entitytype", x.getEntitytypeid());
                    bizRolePermRow.set("permitem", x.getPermitemId());
                    bizRolePermDoc.add(bizRolePermRow);
                    userFunpermList.add(x);
                }
            } else {
                // Removal walks every row through the iterator so all rows matching the item are
                // deleted; the item is recorded once per removed row.
                Iterator<DynamicObject> ite = bizRolePermDoc.iterator();
                while (ite.hasNext()) {
                    DynamicObject bizRolePermObj = ite.next();
                    String existAppid = bizRolePermObj.getString("bizapp" + "_id");
                    String existEntitytypeId = bizRolePermObj.getString("entitytype" + "_id");
                    String existPermitemId = bizRolePermObj.getString("permitem" + "_id");
                    if (x.getBizappid().equals(existAppid) && x.getEntitytypeid().equals(existEntitytypeId)
                            && x.getPermitemId().equals(existPermitemId)) {
                        ite.remove();
                        userFunpermList.add(x);
                    }
                }
            }
        });
        // Modifier fields are set even when no item changed, so a save still runs in that case.
        bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        bizRoleObj.set("modifytime", new Date());
        // Bound users are read before saving; their caches are cleared after a successful save.
        List<Long> userIds = getUsersByBizRoleID(bizRoleId);
        // Groups the changed items as application id to entity id to permission item ids; items
        // A/E/P1 and A/E/P2 give {A: {E: [P1, P2]}}.
        Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
        for (BizRoleInfo.BizRolePerm bizRolePerm : userFunpermList) {
            appEntityPermItemMap.computeIfAbsent(bizRolePerm.getBizappid(), k -> new HashMap<>(16))
                    .computeIfAbsent(bizRolePerm.getEntitytypeid(), k -> new ArrayList<>(16))
                    .add(bizRolePerm.getPermitemId());
        }

        // A failed save throws a KDException that the catch below turns into a rollback and a
        // false result; processInfo then holds the update-failure text and the operation errors.
        TXHandle txHandle = TX.required();
        try {
            OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "perm_bizrole",
                    new DynamicObject[]{bizRoleObj}, OperateOption.create());
            if (executeOperate.isSuccess()) {
                processInfo.append(ResManager.loadKDString("更新成功",
                        "BizRoleService_20", SYS_TYPE, new Object[0]));
                UserHasPermOrgCache.clearUserLoginOrgs(userIds);
                UserHasPermDimObjCache.removeCache(userIds);

                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        FormConfigFactory.cancelShowFormRights(userIds);
                    } catch (Exception ex) {
                        logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                    }
                }
                return true;
            } else {
                processInfo.append(getMessage3());
                recordErrorMessage(processInfo, executeOperate);
                throw new KDException(new ErrorCode(ERRORCODE_1, getErrorMessage1()), new Object[]{getErrorMessage1()});
            }
        } catch (Exception ex) {
            // The catch adds no text of its own, so only the messages written before the exception
            // remain.
            txHandle.markRollback();
            return false;
        } finally {
            if (txHandle != null) {
            txHandle.close();
            }
        }
    }


    /**
     * 为业务角色分配禁用权限
     *
     * @param addOrRemove true 添加，false 移除
     * @return boolean是否成功
     */
    public static boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList, boolean addOrRemove,
                                             StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleId == null) {
            processInfo.append(getMessage2());
            return false;
        }
        if (bizRoleDisPermList == null || bizRoleDisPermList.isEmpty() ||
                bizRoleDisPermList.stream().anyMatch(x -> StringUtils.isEmpty(x.getBizappid())
                        || StringUtils.isEmpty(x.getEntitytypeid())
                        || StringUtils.isEmpty(x.getPermitemId()))) {
            processInfo.append(ResManager.loadKDString("BizRoleDisPerm中应用ID，实体编码和权限项ID均不能为空",
                    "BizRoleService_27", SYS_TYPE, new Object[0]));
            return false;
        }

        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(ResManager.loadKDString("未找到业务角色",
                    "BizRoleService_26", SYS_TYPE, new Object[0]));
            return false;
        }
        // The organization rows supply the dimension objects for which disabled permissions are
        // pushed to users below.
        DynamicObjectCollection bizRoleDisPermDoc = bizRoleObj.getDynamicObjectCollection("bizroledisperm");
        DynamicObjectCollection bizRoleOrgDoc = bizRoleObj.getDynamicObjectCollection("bizroleorg");
        // Holds only the disabled items that actually changed, which are the only ones pushed to
        // users.
        List<BizRoleInfo.BizRoleDisPerm> userFunDispermList = new ArrayList<>();
        bizRoleDisPermList.stream().forEach(x -> {
            if (addOrRemove) {
                // Duplicate detection and removal follow bizRoleAssignFuncPerm, using the
                // forbid-suffixed fields.
                boolean permExist = bizRoleDisPermDoc.stream().anyMatch(
                        y -> {
                            String existAppid1 = y.getString("bizappforbid" + "_id");
                            String existEntitytypeId1 = y.getString("entitytypeforbid" + "_id");
                            String existPermitemId1 = y.getString("permitemforbid" + "_id");
                            return x.getBizappid().equals(existAppid1) && x.getEntitytypeid().equals(existEntitytypeId1)
                                    && x.getPermitemId().equals(existPermitemId1);
                        });

                if (!permExist) {
                    DynamicObject bizRoleDisPermRow = new DynamicObject(bizRoleDisPermDoc.getDynamicObjectType());
                    bizRoleDisPermRow.set("bizappforbid", x.getBizappid());
                    bizRoleDisPermRow.set("entitytypeforbid", x.getEntitytypeid());
                    bizRoleDisPermRow.set("permitemforbid", x.getPermitemId());
                    bizRoleDisPermDoc.add(bizRoleDisPermRow);
                    userFunDispermList.add(x);
                }
            } else {
                Iterator<DynamicObject> ite = bizRoleDisPermDoc.iterator();
                while (ite.hasNext()) {
                    DynamicObject bizRoleDisPermObj = ite.next();
                    String existAppid = bizRoleDisPermObj.getString("bizappforbid" + "_id");
                    String existEntitytypeId = bizRoleDisPermObj.getString("entitytypeforbid" + "_id");
                    String existPermitemId = bizRoleDisPermObj.getString("permitemforbid" + "_id");
                    if (x.getBizappid().equals(existAppid) && x.getEntitytypeid().equals(existEntitytypeId)
                            && x.getPermitemId().equals(existPermitemId)) {
                        ite.remove();
                        userFunDispermList.add(x);
                    }
                }
            }
        });
        bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        bizRoleObj.set("modifytime", new Date());
        List<Long> userIds = getUsersByBizRoleID(bizRoleId);

        // Groups the changed disabled items as application id to entity id to permission item ids,
        // the shape passed to PermissionServiceHelper.userDisFuncPerm.
        Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
        for (BizRoleInfo.BizRoleDisPerm bizRoleDisPerm : userFunDispermList) {
            appEntityPermItemMap.computeIfAbsent(bizRoleDisPerm.getBizappid(), k -> new HashMap<>(16))
                    .computeIfAbsent(bizRoleDisPerm.getEntitytypeid(), k -> new ArrayList<>(16))
                    .add(bizRoleDisPerm.getPermitemId());
        }

        TXHandle txHandle = TX.required();
        try {
            boolean saveOrRemoveUserDisFuncPermResult = true;
            // Users are updated only when the role has bound users and at least one item changed;
            // otherwise the loop is skipped and only the role is saved.
            if (userIds != null && !userIds.isEmpty() && !userFunDispermList.isEmpty()) {
                // Calls userDisFuncPerm once per organization row and user, with a
                // single-organization list, the row's dimension type, the grouped items, the add
                // or remove flag, the literal "3" and the role id; 2 organization rows and 3 users
                // give up to 6 calls.
                for (DynamicObject row : bizRoleOrgDoc) {
                    Long dimObjId = row.getLong("org_id");
                    String dimType = row.getString("dimtype");
                    List<Long> orgIdList = null;
                    for (Long userId : userIds) {
                        orgIdList = new ArrayList<>(16);
                        orgIdList.add(dimObjId);
                        boolean disFunPermResult = PermissionServiceHelper.userDisFuncPerm(userId, dimType, orgIdList,
                                appEntityPermItemMap, addOrRemove, "3", bizRoleId);
                        // The first failing call stops both loops; the exception thrown after them
                        // rolls back the transaction, and the role is then not saved.
                        if (!disFunPermResult) {
                            saveOrRemoveUserDisFuncPermResult = false;
                            break;
                        }
                    }
                    if (!saveOrRemoveUserDisFuncPermResult) {
                        break;
                    }
                }
            }
            if (!saveOrRemoveUserDisFuncPermResult) {
                processInfo.append(getMessage3());
                // processInfo already holds the update-failure text when this exception reaches
                // the catch below.
                throw new KDException(new ErrorCode(ERRORCODE_2, getErrorMessage5()), new Object[]{getErrorMessage5()});
            }
            // The role is saved only after all user updates succeeded, within the same
            // transaction.
            OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "perm_bizrole",
                    new DynamicObject[]{bizRoleObj}, OperateOption.create());
            if (executeOperate.isSuccess()) {
                processInfo.append(ResManager.loadKDString("更新成功",
                        "BizRoleService_20", SYS_TYPE, new Object[0]));
                UserHasPermOrgCache.clearUserLoginOrgs(userIds);
                UserHasPermDimObjCache.removeCache(userIds);
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        FormConfigFactory.cancelShowFormRights(userIds);
                    } catch (Exception ex) {
                        logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                    }
                }
                return true;
            } else {
                processInfo.append(getMessage3());
                recordErrorMessage(processInfo, executeOperate);
                throw new KDException(new ErrorCode(ERRORCODE_2, getErrorMessage5()), new Object[]{getErrorMessage1()});
            }
        } catch (Exception ex) {
            txHandle.markRollback();
            return false;
        } finally {
            if (txHandle != null) {
            txHandle.close();
            }
        }


    }

    /**
     * 人员绑定业务角色
     *
     * @return boolean是否成功
     */
    public static boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (userId == null) {
            processInfo.append(getMessage1());
            return false;
        }
        if (assignInfo == null || assignInfo.isEmpty()) {
            processInfo.append(ResManager.loadKDString("角色绑定信息不能为空",
                    "BizRoleService_28", SYS_TYPE, new Object[0]));
            return false;
        }
        // Ids of the user's current business roles; roles already in this list are skipped below.
        List<Long> bizRoleIds = getBizRolesByUserID(userId);
        TXHandle txHandle = TX.required();
        try {
            // Each key of assignInfo is a business role id and its value holds optional start and
            // end times at index 0 and 1; a null value, a short array or a null element leaves
            // that time unset.
            assignInfo.forEach((k, v) -> {
                if (!bizRoleIds.contains(k)) {
                    DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
                    newDObj.set("user", userId);
                    newDObj.set("bizrole", k);
                    Object[] bizTimeObj = new Object[3];
                    bizTimeObj[0] = userId;
                    if (v!=null && v.length > 0 && v[0] != null) {
                        newDObj.set("starttime", v[0]);
                        bizTimeObj[1] = v[0];
                    }
                    if (v!=null && v.length > 1 && v[1] != null) {
                        newDObj.set("endtime", v[1]);
                        bizTimeObj[2] = v[1];
                    }
                    // Each new binding is saved in its own call inside the transaction; an
                    // exception from any save reaches the catch and marks the whole transaction
                    // for rollback.
                    SaveServiceHelper.save(new DynamicObject[]{newDObj});
                }
            });
            return true;
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("用户绑定业务角色失败",
                    "BizRoleService_29", SYS_TYPE, new Object[0]));
            return false;
        } finally {
            if (txHandle != null) {
            txHandle.close();
            }
        }
    }

    /**
     * 人员解除绑定业务角色
     *
     * @return boolean是否成功
     */
    public static boolean userUnBundleBizRole(Long userId, Set<Long> bizRoleIds, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (userId == null) {
            processInfo.append(getMessage1());
            return false;
        }
        if (bizRoleIds == null || bizRoleIds.isEmpty()) {
            processInfo.append(ResManager.loadKDString("角色集合不能为空",
                    "BizRoleService_30", SYS_TYPE, new Object[0]));
            return false;
        }
        // Only roles the user currently has are deleted; other ids in bizRoleIds are ignored.
        List<Long> existBizRoleIds = getBizRolesByUserID(userId);
        TXHandle txHandle = TX.required();
        try {
            bizRoleIds.stream().forEach(x -> {
                if (existBizRoleIds.contains(x)) {
                    // Deletes the perm_userbizrole row matching both the user and the role.
                    DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{
                            new QFilter("user" + ".id", "=", userId)
                                    .and(new QFilter("bizrole" + ".id", "=", x))
                    });
                }
            });
            // Caches of this single user are cleared after the deletes, whether or not any row was
            // deleted.
            UserHasPermOrgCache.clearUserLoginOrgs(userId);
            UserHasPermDimObjCache.removeCache(userId);
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    List<Long> userIds = new ArrayList<>(10);
                    userIds.add(userId);
                    FormConfigFactory.cancelShowFormRights(userIds);
                } catch (Exception ex) {
                    logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                }
            }
            return true;
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("用户解除业务角色失败",
                    "BizRoleService_31", SYS_TYPE, new Object[0]));
            return false;
        } finally {
            if (txHandle != null) {
            txHandle.close();
            }
        }
    }

    /**
     * 业务角色绑定用户
     *
     * @return boolean是否成功
     */
    public static boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleId == null) {
            processInfo.append(getMessage4());
            return false;
        }
        if (assignInfo == null || assignInfo.isEmpty()) {
            processInfo.append(ResManager.loadKDString("角色绑定信息不能为空",
                    "BizRoleService_28", SYS_TYPE, new Object[0]));
            return false;
        }
        // Users already reached by this role, directly or through a user group, are skipped, so a
        // user reached only through a group gets no direct binding row here.
        List<Long> existUserIds = getUsersByBizRoleID(bizRoleId);
        List<Object[]> insertUserList = new ArrayList<>(16);
        List<Long> insertUserIdList = new ArrayList<>(16);
        List<DynamicObject> forInsertObjs = new ArrayList<>(16);
        // New bindings are built before the transaction starts and saved in one call below; the
        // value array gives optional start and end time at index 0 and 1.
        assignInfo.forEach((k, v) -> {
            if (!existUserIds.contains(k)) {
                DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
                newDObj.set("user", k);
                newDObj.set("bizrole", bizRoleId);
                Object[] userIdTime = new Object[3];
                userIdTime[0] = k;
                if (v != null && v.length > 0 && v[0] != null) {
                    newDObj.set("starttime", v[0]);
                    userIdTime[1] = v[0];
                }
                if (v != null && v.length > 1 && v[1] != null) {
                    newDObj.set("endtime", v[1]);
                    userIdTime[2] = v[1];
                }
                forInsertObjs.add(newDObj);
                insertUserIdList.add(k);
                insertUserList.add(userIdTime);
            }
        });
        TXHandle txHandle = TX.required();
        try {
            SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[forInsertObjs.size()]));
            // Login-organization caches are cleared only for newly bound users, while the
            // dimension-object cache is cleared as a whole.
            UserHasPermOrgCache.clearUserLoginOrgs(insertUserIdList);
            UserHasPermDimObjCache.removeAllCache();
            // Both form rights and form data rights are cancelled for the newly bound users.
            if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    FormConfigFactory.cancelShowFormRights(insertUserIdList);
                    FormConfigFactory.cancelShowFormDataRights(insertUserIdList);
                } catch (Exception ex) {
                    logger.error("[clearDynamicCache]清除领域缓存",ex);
                }
            }
            return true;
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("业务角色绑定用户失败",
                    "BizRoleService_32", SYS_TYPE, new Object[0]));
            return false;
        } finally {
            if (txHandle != null) {
            txHandle.close();
            }
        }
    }

    /**
     * 业务角色解除绑定用户
     *
     * @return boolean是否成功
     */
    public static boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleId == null) {
            processInfo.append(getMessage4());
            return false;
        }
        if (userIds == null || userIds.isEmpty()) {
            processInfo.append(ResManager.loadKDString("用户ID集合不能为空",
                    "BizRoleService_33", SYS_TYPE, new Object[0]));
            return false;
        }
        List<Long> existUserIds = getUsersByBizRoleID(bizRoleId);
        // Only users currently reached by the role are kept; the rest of userIds are ignored.
        List<Long> deleteUserList = userIds.stream().filter(userId -> existUserIds.contains(userId))
                .collect(Collectors.toList());

        TXHandle txHandle = TX.required();
        try {
            // One delete per user, each matching the user and this role.
            deleteUserList.stream().forEach(x -> DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{
                    new QFilter("user" + ".id", "=", x)
                            .and(new QFilter("bizrole" + ".id", "=", bizRoleId))
            }));
            // As in bizRoleBundleUser, login-organization caches are cleared per affected user and
            // the dimension-object cache as a whole.
            UserHasPermOrgCache.clearUserLoginOrgs(deleteUserList);
            UserHasPermDimObjCache.removeAllCache();
            if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    FormConfigFactory.cancelShowFormRights(deleteUserList);
                    FormConfigFactory.cancelShowFormDataRights(deleteUserList);
                } catch (Exception ex) {
                    logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                }
            }
            return true;
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("业务角色解除用户绑定失败",
                    "BizRoleService_34", SYS_TYPE, new Object[0]));
            return false;
        } finally {
            if (txHandle != null) {
            txHandle.close();
            }
        }
    }

    /**
     * Removes every direct user binding of a role and refreshes the caches of the users it
     * reached; both delete methods call it before deleting the role.
     */
    public static boolean clearBizRoleUserBundingByBizRoleId(Long bizRoleId, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleId == null) {
            processInfo.append(getMessage4());
            return false;
        }
        // Users are read before the delete so their caches can be cleared afterwards.
        List<Long> existUserIds = getUsersByBizRoleID(bizRoleId);
        TXHandle txHandle = TX.required();
        try {
            // Deletes every direct binding of the role in perm_userbizrole; user-group assignments
            // in t_perm_usrgrpbizrole are not touched.
            DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{
                    new QFilter("bizrole" + ".id", "=", bizRoleId)
            });
            // existUserIds also contains users reached through groups, so their caches are cleared
            // as well.
            UserHasPermOrgCache.clearUserLoginOrgs(existUserIds);
            UserHasPermDimObjCache.removeAllCache();
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    FormConfigFactory.cancelShowFormRights(existUserIds);
                    FormConfigFactory.cancelShowFormDataRights(existUserIds);
                } catch (Exception ex) {
                    logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                }
            }
            return true;
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("业务角色解除对应的所有用户绑定失败",
                    "BizRoleService_35", SYS_TYPE, new Object[0]));
            return false;
        } finally {
            if (txHandle != null) {
            txHandle.close();
            }
        }
    }

    /**
     * This variant looks up no users and clears no caches.
     */
    public static boolean clearBizRoleUserBundingByUserId(Long userId, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (userId == null) {
            processInfo.append(getMessage1());
            return false;
        }
        TXHandle txHandle = TX.required();
        try {
            // Deletes every direct binding of the user in one call, without first checking whether
            // the user has any.
            DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{
                    new QFilter("user" + ".id", "=", userId)
            });
            return true;
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(ResManager.loadKDString("用户解除所有业务角色绑定失败",
                    "BizRoleService_36", SYS_TYPE, new Object[0]));
            return false;
        } finally {
            if (txHandle != null) {
            txHandle.close();
            }
        }
    }


    public static boolean delBizRoleById(Long bizRoleId, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (bizRoleId == null) {
            processInfo.append(getMessage2());
            return false;
        }
        // The full role is loaded first, because the delete operation is run on the loaded object.
        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(ResManager.loadKDString("未找到可以删除的业务角色",
                    "BizRoleService_37", SYS_TYPE, new Object[0]));
            return false;
        }
        TXHandle txHandle = TX.required();
        try {
            // Bindings are removed first, within this method's transaction, so a failure there
            // rolls back before the role itself is deleted; a false clearResult is turned into an
            // exception to reach the rollback.
            boolean clearResult = clearBizRoleUserBundingByBizRoleId(bizRoleId, processInfo);
            if (!clearResult) {
                throw new KDException(new ErrorCode(ERRORCODE_3, getErrorMessage7()), new Object[]{getErrorMessage7()});
            } else {
                OperationResult executeOperate = OperationServiceHelper.executeOperate("delete", "perm_bizrole",
                        new DynamicObject[]{bizRoleObj}, OperateOption.create());
                if (executeOperate.isSuccess()) {
                    processInfo.append(ResManager.loadKDString("删除成功",
                            "BizRoleService_38", SYS_TYPE, new Object[0]));
                    return true;
                } else {
                    processInfo.append(ResManager.loadKDString("删除失败: ",
                            "BizRoleService_39", SYS_TYPE, new Object[0]));
                    recordErrorMessage(processInfo, executeOperate);
                    throw new KDException(new ErrorCode(ERRORCODE_3, getErrorMessage8()), new Object[]{getErrorMessage8()});
                }
            }
        } catch (Exception ex) {
            // Any failure rolls back, and the generic delete-failure text is appended after
            // whatever detail the failing step already wrote.
            txHandle.markRollback();
            processInfo.append(getErrorMessage8());
            return false;
        } finally {
            if (txHandle != null) {
            txHandle.close();
            }
        }
    }


    public static boolean delBizRoleByNum(String number, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        // Only null is rejected; an empty number goes on to the lookup.
        if (number == null) {
            processInfo.append(ResManager.loadKDString("业务角色number不能为空",
                    "BizRoleService_40", SYS_TYPE, new Object[0]));
            return false;
        }
        // The first load reads just the id by number.
        DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle("perm_bizrole", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        if (bizRoleObj == null) {
            processInfo.append(ResManager.loadKDString("未找到可以删除的业务角色",
                    "BizRoleService_37", SYS_TYPE, new Object[0]));
            return false;
        }
        // The role is reloaded by primary key with all properties, since the delete operation
        // receives this object.
        bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleObj.getPkValue(), "perm_bizrole");
        if (bizRoleObj == null) {
            processInfo.append(ResManager.loadKDString("未找到可以删除的业务角色",
                    "BizRoleService_37", SYS_TYPE, new Object[0]));
            return false;
        }
        TXHandle txHandle = TX.required();
        try {
            // From here the steps match delBizRoleById, with the bindings cleared by the id of the
            // reloaded role.
            boolean clearResult = clearBizRoleUserBundingByBizRoleId(bizRoleObj.getLong("id"), processInfo);
            if (!clearResult) {
                throw new KDException(new ErrorCode("delBizRoleByNum", getErrorMessage7()), new Object[]{getErrorMessage7()});
            } else {
                OperationResult executeOperate = OperationServiceHelper.executeOperate("delete", "perm_bizrole",
                        new DynamicObject[]{bizRoleObj}, OperateOption.create());
                if (executeOperate.isSuccess()) {
                    processInfo.append(ResManager.loadKDString("删除成功",
                            "BizRoleService_38", SYS_TYPE, new Object[0]));
                    return true;
                } else {
                    processInfo.append(ResManager.loadKDString("删除失败: ",
                            "BizRoleService_39", SYS_TYPE, new Object[0]));
                    recordErrorMessage(processInfo, executeOperate);
                    throw new KDException(new ErrorCode("delBizRoleByNum", getErrorMessage8()), new Object[]{getErrorMessage8()});
                }
            }
        } catch (Exception ex) {
            txHandle.markRollback();
            processInfo.append(getErrorMessage8());
            return false;
        } finally {
            if (txHandle != null) {
            txHandle.close();
            }
        }
    }
}
