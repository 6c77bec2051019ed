/*
 * Decides whether a user may use a permission item on an entity. It also lists the organisations
 * or other dimension objects a user holds, and builds the cloud, app and entity tree a user may
 * open, returned as a JSON string. The single-object checks ask forbid sources first and answer 0
 * on the first match, then ask grant sources and answer 1 on the first match. The usable-entity
 * path shares three name maps (cloud, app, entity) and a nested map of cloud id to app id to
 * entity numbers across many helpers: grant steps add to it through getUsableEntInfoWrapResult,
 * forbid steps remove from it, and generateJsonStr renders it. getUsableEntitiesInfo caches the
 * rendered tree per request key under a distributed lock, getAppUser caches user ids per app, and
 * optional filters travel as "','"-joined strings that inParams turns back into bound parameters.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.cache.BizRoleFunPermService;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.CommRoleFunPermService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.UserDirectFunPermService;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.model.FuncPermItem;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class FunctionPermission {
    private static Log log = LogFactory.getLog(FunctionPermission.class);

    /**
     * Single-thread pool that getUsableEntInfoByUserPerm uses to load a user's business-role
     * common role ids while the direct-grant queries run on the calling thread; with one thread,
     * concurrent requests queue for it.
     */
    public static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_FunctionPermission", 1);

    /**
     * Key of the set of org ids granted together with their subordinates; getUserOrgIdSetMap and
     * getUserDimObjIdSetMap write the same text as literals, so a rename must change both places.
     */
    private static final String INCLUDESUBORGIDSETKEY = "includeSubOrgIdSetKey";

    /**
     * Key of the set of org ids granted without their subordinates; the two map builders keep this
     * set free of any id that is also in the include set.
     */
    private static final String EXCLUDESUBORGIDSETKEY = "excludeSubOrgIdSetKey";
    
    /**
     * Locale name used whenever the request context yields an empty language name; it is bound
     * into every localized name join.
     */
    private static final String DEFAULT_LANG = "zh_CN";

    /**
     * Super users and users accepted by isAdminUser with code "10" get the full org id list
     * without any per-entity lookup. Everyone else goes through getAllPermOrgs: its all-org flag
     * is expanded to the same full list, and otherwise only its explicit org ids are returned.
     */
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        if (SuperUserCache.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, "10")) {
            return PermCommonUtil.getAllOrgIds();
        } else {
            // The result comes from the cached dimension-object lookup with dimension type
            // "bos_org".
            HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, appId, entityNum, permItemId);
            if (allPermOrgs.hasAllOrgPerm()) {
                return PermCommonUtil.getAllOrgIds();
            }
            return allPermOrgs.getHasPermOrgs();
        }
    }

    /**
     * Wraps the single org id in a list because the org service works on lists, and copies the
     * answer into a HashSet so each subordinate id appears at most once; the view number and both
     * flags go to OrgUnitServiceHelper unchanged.
     */
    public static Set<Long> getSubOrgIdSet(long orgId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(15L), orgIds, false, true);
        Set<Long> subOrgIdSet = new HashSet<>();
        subOrgIdSet.addAll(orgIds);
        return subOrgIdSet;
    }

    /**
     * Splits a user's org grants into orgs granted with subordinates and orgs granted alone,
     * reading both DIM_ORG user permission rows and user role rows, and keeps only ids of enabled
     * bos_org records. Example: role rows give org 100 with includesuborg true and org 200 false,
     * a permission row gives org 200 true; include becomes {100, 200}, exclude {200}, and the
     * final removeAll leaves exclude empty because org 200 is already covered with subordinates.
     */
    public static Map<String, Set> getUserOrgIdSetMap(long userId) {
        Map<String, Set> result = new HashMap<>();
        Set<Long> includeSubOrgIdSet = new HashSet<>();
        Set<Long> excludeSubOrgIdSet = new HashSet<>();
        // The map holds these same set objects; later steps clear and refill them in place instead
        // of replacing them, so the returned map shows the filtered contents.
        result.put("includeSubOrgIdSetKey", includeSubOrgIdSet);
        result.put("excludeSubOrgIdSetKey", excludeSubOrgIdSet);
        // loadFromCache yields a map from primary key to row; only the org reference and the
        // includesuborg flag are loaded, which is all the loop reads.
        Map<Object, DynamicObject> orgMapInfoFromUserPerm =
                (Map<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache("perm_userperm", "org,includesuborg", new QFilter[] {new QFilter("user", "=", Long.valueOf(userId)),
                        new QFilter("dimtype", "=", "DIM_ORG")});
        // Role rows are read without a dimension type filter, unlike the permission rows above, so
        // every org of the user's role assignments is collected.
        Map<Object, DynamicObject> orgMapInfoFromUserRole =
                (Map<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache("perm_userrole", "org,includesuborg", new QFilter[] {new QFilter("user", "=", Long.valueOf(userId))});
        if (orgMapInfoFromUserPerm != null && orgMapInfoFromUserPerm.size() > 0) {
            for (DynamicObject queryResult : orgMapInfoFromUserPerm.values()) {
                DynamicObject orgObj = queryResult.getDynamicObject("org");
                // Rows whose org reference is empty carry no org id and are skipped.
                if (orgObj == null)
                    continue;
                boolean includeSubOrg = queryResult.getBoolean("includesuborg");
                if (includeSubOrg) {
                    includeSubOrgIdSet.add(Long.valueOf(orgObj.getLong("id")));
                    continue;
                }
                excludeSubOrgIdSet.add(Long.valueOf(orgObj.getLong("id")));
            }
        }
        if (orgMapInfoFromUserRole != null && orgMapInfoFromUserRole.size() > 0) {
            for (DynamicObject queryResult : orgMapInfoFromUserRole.values()) {
                DynamicObject orgObj = queryResult.getDynamicObject("org");
                if (orgObj == null)
                    continue;
                boolean includeSubOrg = queryResult.getBoolean("includesuborg");
                if (includeSubOrg) {
                    includeSubOrgIdSet.add(Long.valueOf(orgObj.getLong("id")));
                    continue;
                }
                excludeSubOrgIdSet.add(Long.valueOf(orgObj.getLong("id")));
            }
        }
        // Re-reads the collected ids against bos_org with enable "1"; the returned keys become the
        // new content of the set, so ids of disabled or missing orgs drop out.
        Map<Object, DynamicObject> includeSubMap =
                (Map<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter[] {new QFilter("id", "in", includeSubOrgIdSet), new QFilter("enable", "=", "1")});
        // Clearing comes after the query has used the ids and before the keys are copied back, so
        // the set ends up holding only enabled orgs.
        includeSubOrgIdSet.clear();
        if (includeSubMap != null && includeSubMap.size() > 0) {
            Set<Object> includeSubSet = includeSubMap.keySet();
            for (Iterator iterator = includeSubSet.iterator(); iterator.hasNext(); ) {
                Object obj = iterator.next();
                // Keys are cast to Long, which relies on bos_org primary keys being long values.
                includeSubOrgIdSet.add((Long) obj);
            }
        }
        Map<Object, DynamicObject> excludeSubMap =
                (Map<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter[] {new QFilter("id", "in", excludeSubOrgIdSet), new QFilter("enable", "=", "1")});
        excludeSubOrgIdSet.clear();
        if (excludeSubMap != null && excludeSubMap.size() > 0) {
            Set<Object> excludeSubSet = excludeSubMap.keySet();
            for (Iterator iterator = excludeSubSet.iterator(); iterator.hasNext(); ) {
                Object obj = iterator.next();
                excludeSubOrgIdSet.add((Long) obj);
            }
        }
        // An org found both with and without subordinates stays only in the include set, because
        // the wider grant already covers it.
        excludeSubOrgIdSet.removeAll(includeSubOrgIdSet);
        return result;
    }

    /**
     * Same split as getUserOrgIdSetMap for any dimension type: permission rows and role rows are
     * both filtered by dimType, and the enabled check against bos_org runs only for DIM_ORG and
     * bos_org, so ids of other dimension objects are returned as read. Both sets are stored under
     * the org key names.
     */
    public static Map<String, Set<Long>> getUserDimObjIdSetMap(long userId, String dimType) {
        Map<String, Set<Long>> result = new HashMap<>();
        Set<Long> includeSubDimObjIdSet = new HashSet<>();
        Set<Long> excludeSubDimObjIdSet = new HashSet<>();
        result.put("includeSubOrgIdSetKey", includeSubDimObjIdSet);
        result.put("excludeSubOrgIdSetKey", excludeSubDimObjIdSet);
        Map<Object, DynamicObject> dimObjMapInfoFromUserPerm =
                (Map<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache("perm_userperm", "org,includesuborg", new QFilter[] {new QFilter("user", "=", Long.valueOf(userId)),
                        new QFilter("dimtype", "=", dimType)});
        Map<Object, DynamicObject> orgMapInfoFromUserRole =
                (Map<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache("perm_userrole", "org,includesuborg", new QFilter[] {new QFilter("user", "=", Long.valueOf(userId)),
                        new QFilter("dimtype", "=", dimType)});
        if (dimObjMapInfoFromUserPerm != null && dimObjMapInfoFromUserPerm.size() > 0) {
            for (DynamicObject queryResult : dimObjMapInfoFromUserPerm.values()) {
                // Reads the raw org_id column instead of loading the referenced object as
                // getUserOrgIdSetMap does.
                Long dimObjId = Long.valueOf(queryResult.getLong("org_id"));
                if (dimObjId == null)
                    continue;
                boolean includeSubDimObj = queryResult.getBoolean("includesuborg");
                if (includeSubDimObj) {
                    includeSubDimObjIdSet.add(dimObjId);
                    continue;
                }
                excludeSubDimObjIdSet.add(dimObjId);
            }
        }
        if (orgMapInfoFromUserRole != null && orgMapInfoFromUserRole.size() > 0) {
            for (DynamicObject queryResult : orgMapInfoFromUserRole.values()) {
                Long dimObjId = Long.valueOf(queryResult.getLong("org_id"));
                if (dimObjId == null)
                    continue;
                boolean includeSubDimObj = queryResult.getBoolean("includesuborg");
                if (includeSubDimObj) {
                    includeSubDimObjIdSet.add(dimObjId);
                    continue;
                }
                excludeSubDimObjIdSet.add(dimObjId);
            }
        }
        // Only the two org dimension names are checked against enabled bos_org records; for other
        // types the sets keep whatever ids the permission and role rows held.
        if (dimType.equals("DIM_ORG") || dimType.equals("bos_org")) {
            Map<Object, DynamicObject> includeSubMap =
                    (Map<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter[] {new QFilter("id", "in", includeSubDimObjIdSet), new QFilter("enable", "=", "1")});
            includeSubDimObjIdSet.clear();
            if (includeSubMap != null && includeSubMap.size() > 0) {
                Set<Object> includeSubSet = includeSubMap.keySet();
                for (Iterator iterator = includeSubSet.iterator(); iterator.hasNext(); ) {
                    Object obj = iterator.next();
                    includeSubDimObjIdSet.add((Long) obj);
                }
            }
            Map<Object, DynamicObject> excludeSubMap =
                    (Map<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter[] {new QFilter("id", "in", excludeSubDimObjIdSet), new QFilter("enable", "=", "1")});
            excludeSubDimObjIdSet.clear();
            if (excludeSubMap != null && excludeSubMap.size() > 0) {
                Set<Object> excludeSubSet = excludeSubMap.keySet();
                for (Iterator iterator = excludeSubSet.iterator(); iterator.hasNext(); ) {
                    Object obj = iterator.next();
                    excludeSubDimObjIdSet.add((Long) obj);
                }
            }
        }
        // As in getUserOrgIdSetMap, an id present in both sets is kept only in the include set.
        excludeSubDimObjIdSet.removeAll(includeSubDimObjIdSet);
        return result;
    }

    /**
     * 单业务角色情况下权限检测
     * @param userId
     * @param dimObjId 维度单据主键
     * @param appId    应用id
     * @param entityNum 实体
     * @param permItemId 权限项
     * @return
     */
    public static int checkBySingleBizRole(long userId,long dimObjId, String appId, String entityNum, String permItemId){

        // 获取当前用户选择的业务角色
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);

        // An empty selected business role means the user has chosen none, so the check answers 0
        // without reading any permission table.
        if (bizRoleId.equals("")){
            return 0;
        }

        // Becomes true only when the target dimension object lies within the org scope of the
        // selected business role.
        boolean isExist = false;

        //判断实体的权限对象是否存在
        String dimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);

        // The org scope is tested only when the entity has a permission dimension field and a
        // concrete object id was given; otherwise the check goes straight to the forbid and grant
        // tables.
        if (dimObjFieldKey != null && dimObjId != 0){


            // Reads every org attached to the selected business role with its include-subordinates
            // flag, where "1" means the grant also covers subordinate orgs.
            StringBuilder sql = new StringBuilder();
            sql.append("select a.forgid,a.fisincludesuborg from t_perm_bizroleorg a ").
                    append("where a.fid= ? ");

            // The role id is held as text and parsed to long for the bound parameter;
            // Long.parseLong throws on non-numeric text.
            Object[] filters = {Long.parseLong(bizRoleId)};

            // Rows land in a map keyed by org id, so a duplicate org row keeps the flag of the
            // last row read.
            Map<Long, String> orgMap = DB.query(DBRoute.permission, sql.toString(), filters, rs ->
            {

                Map<Long, String> ids = new HashMap<>(16);
                while (rs.next()) {
                    Long id = rs.getLong(1);
                    String isIncludeSubOrg = rs.getString(2);
                    ids.put(id, isIncludeSubOrg);

                }
                return ids;
            });


            //取出所有包含子组织是1的，取出所有的id
            List<Long> orgList = new ArrayList<>(10);
            // orgList holds every role org and orgIncludeSub only those flagged "1"; the second
            // list is what lets a subordinate of a role org pass.
            List<Long> orgIncludeSub = new ArrayList<>(10);
            for (Map.Entry<Long,String> org : orgMap.entrySet()
                 ) {
                if (org.getValue().equals("1")){
                    orgIncludeSub.add(org.getKey());
                }

                orgList.add(org.getKey());
            }

            // When the object is not itself a role org, its superior orgs in the entity's org view
            // are fetched and the check passes if any of them is a role org flagged "1". Example:
            // role orgs {10 flagged "1", 11 flagged "0"}, target 12 with superiors [10, 1]: 10 is
            // in orgIncludeSub, so isExist becomes true; had 11 been the only role org among the
            // superiors, the check would fail.
            if (!orgList.contains(dimObjId)){
                //当前用户选择的业务角色上不存在该ID，那么判断该ID是否存在于ID的包含子组织中

                //查询当前实体对应的视图方案
                String orgViewType = new PermissionServiceImpl().queryViewSchemeCfg(appId, entityNum).toString();
                //获取上级组织
                List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(orgViewType, dimObjId);
                //遍历包含子组织的集合，若包含则是存在
                for (Long orgIncludeSubId : orgIncludeSub
                     ){
                    // One matching superior is enough, so the loop stops there.
                    if (superiorOrgs.contains(orgIncludeSubId)){
                        isExist = true;
                        break;
                    }
                }

            }else{
                //当前用户选择的业务角色上存在单据ID
                isExist = true;
            }

            // Outside the role's org scope the answer is 0 even if the role holds the permission
            // item.
            if (!isExist){
                return 0;
            }
        }


        //检测该实体对应的指定权限项是否存在禁止的业务角色
        StringBuilder sql = new StringBuilder();
        // Forbid rows are read before any grant, so one forbid row for this role, app, entity and
        // item yields 0 whatever the grant tables hold.
        sql.append("select a.fid from t_perm_bizroledisperm a ").
                append("where a.fid = ? ").
                append("and a.fbizappid = ? ").
                append("and a.fentitytypeid = ? ").
                append("and a.fpermitemid = ? ");

        //如果当前业务角色是空，取0查询permission库，不然会sql报错
        Object[] filters = {StringUtils.isEmpty(bizRoleId) ? 0 : Long.parseLong(bizRoleId),
                appId,
                entityNum,
                permItemId};
        //查询业务角色本身是否有禁止权限，(一旦禁止则返回无权限)。
        boolean isDisPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);

        if (isDisPerm) {
            return 0;
        } else {


            //检测该实体的对应指定权限项是否允许
            sql.setLength(0);
            // The same filters array serves all three queries, so each query must keep its
            // placeholders in the order role id, app id, entity, permission item.
            sql.append("select a.fid from t_perm_bizroleperm a ").
                    append("where a.fid =? ").
                    append("and a.fbizappid = ? ").
                    append("and a.fentitytypeid = ? ").
                    append("and a.fpermitemid = ? ");
            //查询业务角色本身是否有该权限，(如果允许则可以正常使用)。
            boolean isPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);

            // A direct grant on the business role decides at once; the common-role query below
            // runs only when it is missing.
            if (isPerm) {
                return 1;
            } else {
                sql.setLength(0);

                // Falls back to the common roles linked to the business role; only enabled roles
                // count, and one matching permission detail row on any of them answers 1.
                sql.append("select a.froleid from t_perm_bizrolecomrole a ").
                        append("join t_perm_role b on a.froleid=b.fid ").
                        append("join t_perm_rolepermdetial d on b.fid=d.froleid ").
                        append("where a.fid =? ").
                        append("and b.fenable = '1' ").
                        append("and d.fbizappid = ? ").
                        append("and d.fentitytypeid = ? ").
                        append("and d.fpermitemid = ? ");
                //查询业务角色关联的启用通用角色是否有该权限，(如果允许则可以正常使用)。
                isPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);

                if (isPerm) {
                    return 1;
                } else {
                    return 0;
                }

            }


        }
    }

    /**
     * Evaluation order: super users pass at once; in single business role mode the selected role
     * alone decides and orgViewType and dimType are not used; otherwise a missing dimension type
     * and org view are derived from the entity, a zero object id means "any object", and for a
     * concrete object forbid sources are asked before grant sources. The result is 1 for allowed
     * and 0 for denied.
     */
    public static int check(long userId, String orgViewType, String dimType, long dimObjId, String appId,
            String entityNum, String permItemId) {
        if (SuperUserCache.isSuperUser(userId))
            return 1;

        //判断是否开启单业务角色切换
        boolean enableSingleBizRole = PermCommonUtil.isEnableSingleBizRole();

        // In single business role mode only the role chosen by the user is consulted, so direct
        // grants and other roles play no part.
        if (enableSingleBizRole){
            //开启单业务角色切换,走单业务角色的验证方式
            return checkBySingleBizRole(userId, dimObjId, appId, entityNum, permItemId);
        }

        // Callers may pass null or empty values; the entity's own configuration then supplies
        // dimType and orgViewType before the comparisons below.
        if (StringUtils.isEmpty(dimType))
            dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
        if (StringUtils.isEmpty(orgViewType))
            orgViewType = PermCommonUtil.getPermOrgFuncId(entityNum);
        // Object id 0 with a real dimension asks whether the user holds the item for at least one
        // object, answered from whole grant and forbid sets instead of the per-object caches.
        if (dimObjId == 0L && !"DIM_NULL".equals(dimType))
            return hasPermDimObjAppointPerm(userId, orgViewType, dimType, appId, entityNum, permItemId);

        // Without a dimension the org-free cache variants are used; forbids come from user-direct
        // and business-role sources only, while common roles join them for grants.
        if ("DIM_NULL".equals(dimType)) {
            if (UserDirectFunPermService.cacheCheckDisPermWithOutOrg(userId, appId, entityNum, permItemId) == 1 ||
                    BizRoleFunPermService.cacheCheckDisPermWithOutOrg(userId, appId, entityNum, permItemId) == 1)
                return 0;
            if (UserDirectFunPermService.cacheCheckPermissionWithOutOrg(userId, appId, entityNum, permItemId) == 1 ||
                    CommRoleFunPermService.cacheCheckPermissionWithOutOrg(userId, appId, entityNum, permItemId) == 1 ||
                    BizRoleFunPermService.cacheCheckPermissionWithOutOrg(userId, appId, entityNum, permItemId) == 1)
                return 1;
        } else if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
            // For the two org dimension names the checks take the org view along with the org id;
            // the forbid-then-grant order is the same as above.
            if (UserDirectFunPermService.cacheCheckDisPermWithOrg(userId, dimObjId, orgViewType, appId, entityNum, permItemId) == 1 ||
                    BizRoleFunPermService.cacheCheckDisPermWithOrg(userId, dimObjId, orgViewType, appId, entityNum, permItemId) == 1)
                return 0;
            if (UserDirectFunPermService.cacheCheckPermissionWithOrg(userId, dimObjId, orgViewType, appId, entityNum, permItemId) == 1 ||
                    CommRoleFunPermService.cacheCheckPermissionWithOrg(userId, dimObjId, orgViewType, appId, entityNum, permItemId) == 1 ||
                    BizRoleFunPermService.cacheCheckPermissionWithOrg(userId, dimObjId, orgViewType, appId, entityNum, permItemId) == 1)
                return 1;
        } else {
            // Any other dimension type uses the dimension-aware variants keyed by dimType instead
            // of an org view.
            if (UserDirectFunPermService.cacheCheckDisPermWithDim(userId, dimObjId, dimType, appId, entityNum, permItemId) == 1 ||
                    BizRoleFunPermService.cacheCheckDisPermWithDim(userId, dimObjId, dimType, appId, entityNum, permItemId) == 1)
                return 0;
            if (UserDirectFunPermService.cacheCheckPermissionWithDim(userId, dimObjId, dimType, appId, entityNum, permItemId) == 1 ||
                    CommRoleFunPermService.cacheCheckPermissionWithDim(userId, dimObjId, dimType, appId, entityNum, permItemId) == 1 ||
                    BizRoleFunPermService.cacheCheckPermissionWithDim(userId, dimObjId, dimType, appId, entityNum, permItemId) == 1)
                return 1;
        }
        // No source granted the item, so the default is denial.
        return 0;
    }

    /**
     * getSuitableDimType returns two type names: the first is used for the direct-authorization
     * lookup and the second for common-role, business-role and forbid lookups. Each lookup maps
     * object id to "1" (with subordinates) or "0" (the object alone); "1" entries are expanded
     * through the org view, and the resulting grant and forbid sets are compared by size and
     * containment.
     */
    private static int hasPermDimObjAppointPerm(long userId, String orgViewType, String dimType, String appId,
            String entityNum, String permItemId) {
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        String userDirectType = suitableDimType[0];
        String otherType = suitableDimType[1];
        Map<Long, String> hasPermOrgs = new HashMap<>(16);
        // Direct grants seed the merged map; later sources only add keys or upgrade a flag.
        Map<Long, String> directHasPermOrgs = DirectAuthorizeHelper.cacheGetHasPermDimObj(userId, userDirectType, appId, entityNum, permItemId);
        hasPermOrgs.putAll(directHasPermOrgs);

        Map<Long, String> commonRoleHasPermOrgs = CommRoleFunPermService.cacheGetHasPermDimObj(userId, otherType, appId, entityNum, permItemId);
        for (Map.Entry<Long, String> commonRoleEntry : commonRoleHasPermOrgs.entrySet()) {
            Long key = commonRoleEntry.getKey();
            String newValue = commonRoleEntry.getValue();
            String oldValue = hasPermOrgs.get(key);
            // Merge rule: a key already present keeps its value unless it was "0" and the new
            // source says "1". Example: direct {7:"0"}, common role {7:"1", 8:"0"} gives {7:"1",
            // 8:"0"}; a later business role {7:"0"} leaves 7 at "1".
            if (!StringUtils.isEmpty(oldValue)) {
                if ("0".equals(oldValue) && "1".equals(newValue))
                    hasPermOrgs.put(key, newValue);
                continue;
            }
            hasPermOrgs.put(key, newValue);
        }
        Map<Long, String> bizRoleHasPermOrgs = BizRoleFunPermService.cacheGetHasPermDimObj(userId, otherType, appId, entityNum, permItemId);
        for (Map.Entry<Long, String> bizRoleEntry : bizRoleHasPermOrgs.entrySet()) {
            Long key = bizRoleEntry.getKey();
            String newValue = bizRoleEntry.getValue();
            String oldValue = hasPermOrgs.get(key);
            if (!StringUtils.isEmpty(oldValue)) {
                if ("0".equals(oldValue) && "1".equals(newValue))
                    hasPermOrgs.put(key, newValue);
                continue;
            }
            hasPermOrgs.put(key, newValue);
        }
        // orgIds collects keys flagged "1" for expansion, while keys flagged "0" go straight into
        // the result set.
        List<Long> orgIds = new ArrayList<>(1);
        List<Long> allSubordinateOrgs = new ArrayList<>(10);
        Set<Long> hasPermOrgsResult = new HashSet<>(16);
        for (Map.Entry<Long, String> hasPermEntry : hasPermOrgs.entrySet()) {
            Long key = hasPermEntry.getKey();
            String value = hasPermEntry.getValue();
            if ("1".equals(value)) {
                orgIds.add(key);
                continue;
            }
            hasPermOrgsResult.add(key);
        }
        // The org service is called only when some key needs expansion; otherwise
        // allSubordinateOrgs stays the empty list created above.
        if (!CollectionUtils.isEmpty(orgIds))
            allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewType, orgIds, true, true);
        // addAll copies the ids, so clearing allSubordinateOrgs for the forbid pass does not touch
        // this set.
        hasPermOrgsResult.addAll(allSubordinateOrgs);
        Map<Long, String> disPermOrgs = new HashMap<>(16);
        // Forbid sources are user-direct and business-role only, merged with the same "0" to "1"
        // upgrade rule.
        Map<Long, String> userDisPermOrgs = UserDirectFunPermService.cacheGetDisPermDimObj(userId, otherType, appId, entityNum, permItemId);
        disPermOrgs.putAll(userDisPermOrgs);
        Map<Long, String> bizRoledisPermOrgs = BizRoleFunPermService.cacheGetDisPermDimObj(userId, otherType, appId, entityNum, permItemId);
        for (Map.Entry<Long, String> bizRoledisEntry : bizRoledisPermOrgs.entrySet()) {
            Long key = bizRoledisEntry.getKey();
            String newValue = bizRoledisEntry.getValue();
            String oldValue = disPermOrgs.get(key);
            if (!StringUtils.isEmpty(oldValue)) {
                if ("0".equals(oldValue) && "1".equals(newValue))
                    disPermOrgs.put(key, newValue);
                continue;
            }
            disPermOrgs.put(key, newValue);
        }
        // Both lists are emptied so the forbid pass can reuse them for its own expansion.
        orgIds.clear();
        allSubordinateOrgs.clear();
        Set<Long> disPermOrgsResult = new HashSet<>(16);
        for (Map.Entry<Long, String> disPermEntry : disPermOrgs.entrySet()) {
            Long key = disPermEntry.getKey();
            String value = disPermEntry.getValue();
            if ("1".equals(value)) {
                orgIds.add(key);
                continue;
            }
            disPermOrgsResult.add(key);
        }
        if (!CollectionUtils.isEmpty(orgIds))
            allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewType, orgIds, true, true);
        disPermOrgsResult.addAll(allSubordinateOrgs);
        // Decision: more granted ids than forbidden ids answers 1 at once; otherwise 0 when either
        // set contains the other, else 1. Example: grant {1,2,3}, forbid {1} gives 1 by size;
        // grant {1}, forbid {1,2} gives 0; grant {1,2}, forbid {3,4} are equal in size without
        // containment and give 1; two empty sets give 0.
        if (hasPermOrgsResult.size() > disPermOrgsResult.size())
            return 1;
        if (hasPermOrgsResult.containsAll(disPermOrgsResult) || disPermOrgsResult.containsAll(hasPermOrgsResult))
            return 0;
        return 1;
    }

    /**
     * Passing null as orgViewType lets check derive the view from the entity.
     */
    public static int check(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId) {
        return check(userId, null, dimType, dimObjId, appId, entityNum, permItemId);
    }

    /**
     * 获取所有的应用信息
     * @param localeId
     * @return
     */
    private static Map<String, String>  getAllAppInfo(String localeId, String appIdQuerySetStr){
        // Maps app runtime id to its name in the given locale; a non-empty appIdQuerySetStr limits
        // the read to those ids. getUsableEntitiesInfoPrivate uses the result to pre-fill appMap.
        Map<String, String>  result = new HashMap<>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT t1.fid appid, t1.fappid appnum, t2.FNAME appname ");
        sql.append("FROM t_meta_appruntime t1 ");
        List<Object> params = new ArrayList<>();
        // The locale placeholder precedes any IN placeholders, so it is added to params first.
        sql.append("INNER JOIN t_meta_appruntime_l t2 ON (t1.fappid = t2.fappid and flocaleid = ?) ");
        params.add(localeId);
        if(StringUtils.isNotEmpty(appIdQuerySetStr)){
            sql.append(" where t1.fid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
        }
        try (DataSet ds = DB.queryDataSet("FunctionPermission_getAllAppInfo", DBRoute.meta, sql.toString(), params.toArray())) {
            Iterator<Row> rowIterator = ds.iterator();
            // Iteration also stops if the dataset yields no iterator.
            while (rowIterator != null && rowIterator.hasNext()) {
                Row data = rowIterator.next();
                String appid = data.getString("appid");
                String appname = data.getString("appname");
                result.put(appid, appname);
            }
        }
        return result;
    }

    /**
     * 获取所有的实体信息
     * @param localeId
     * @return
     */
    private static Map<String, String> getAllEntityInfo(String localeId, String modelTypeSetStr, String appIdQuerySetStr){
        // Maps entity number to its localized name from the main entity info tables, optionally
        // limited to model types and apps; the result pre-fills entityMap, so later fallbacks to
        // runtime metadata run only for numbers missing here.
        Map<String, String> result = new HashMap<>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT t1.fid entitynum, t1.fdentityid entityid, t2.fname entityname");
        sql.append(" FROM t_meta_mainentityinfo t1 ");
        List<Object> params = new ArrayList<>();
        sql.append(" inner join t_meta_mainentityinfo_l t2 on (t1.fid = t2.fid and t2.flocaleid = ?) ");
        params.add(localeId);
        // The constant condition lets each optional filter begin with AND whether or not an
        // earlier one was appended.
        sql.append(" WHERE 1=1 ");
        if(StringUtils.isNotEmpty(modelTypeSetStr)){
            sql.append(" AND fmodeltype IN (").append(inParams(modelTypeSetStr, params)).append(") ");
        }
        if(StringUtils.isNotEmpty(appIdQuerySetStr)){
            sql.append(" AND t1.fbizappid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
        }
        try (DataSet ds = DB.queryDataSet("FunctionPermission_getAllEntityInfo", DBRoute.meta, sql.toString(), params.toArray())) {
            Iterator<Row> rowIterator = ds.iterator();
            while(rowIterator != null && rowIterator.hasNext()){
                Row data = rowIterator.next();
                String entityNum =  data.getString("entitynum");
                String entityName =  data.getString("entityname");
                result.put(entityNum, entityName);
            }
        }
        return result;
    }

    /**
     * 解析成json字符串结构
     * {
     * 	云A
     * 	App1
     * 	App2
     * 	实体b
     * 	实体c
     * }
     * @param cloudMap
     * @param appMap
     * @param entityMap
     * @param allRelMap
     * @return
     */
    private static String generateJsonStr(Map<String, String> cloudMap,//云映射
                                          Map<String, String> appMap,//应用映射
                                          Map<String, String> entityMap,//实体映射
                                          Map<String, String> entityNumIdMap, //实体的number的映射
                                          Map<String, Map<String, Set<String>>> allRelMap //最终结果集
    ){
        // Renders allRelMap as a JSON array of clouds, each with id, name and app children, each
        // app with id, name and entity children carrying id (the number), name and fid (the entity
        // id). The order follows HashMap iteration and is not sorted.
        List<JSONObject> allList = new ArrayList<>(100);
        for (Map.Entry<String, Map<String, Set<String>>> cloudEntry : allRelMap.entrySet()) {
            JSONObject cloudObj = new JSONObject();
            //处理云id
            String cloudId = cloudEntry.getKey();
            //获取云名称
            String cloudName = cloudMap.get(cloudId);

            cloudObj.put("id", cloudId);
            cloudObj.put("name", cloudName);

            //应用id大集合
            List<JSONObject> appList = new ArrayList<>(100);
            Map<String, Set<String>> appInfo = cloudEntry.getValue();
            for (Map.Entry<String, Set<String>> appEntry : appInfo.entrySet()) {
                JSONObject appObj = new JSONObject();
                String appId = appEntry.getKey();
                String appName = appMap.get(appId);
                appObj.put("id", appId);
                //以appMap为准，如果不存在到runtime中获取,如果runtime不存在，用默认
                String appNameFromMap = appMap.get(appId);
                if (StringUtils.isEmpty(appNameFromMap)){
                    String appRuntimeName = getAppName(appId);
                    if (StringUtils.isNotEmpty(appRuntimeName))
                        appName = appRuntimeName;
                    appMap.put(appId, appName);
                }
                if (StringUtils.isEmpty(appName))
                    appName = "appName_NotFound";
                appObj.put("name", appName);
                //实体id大集合
                List<JSONObject> entityList = new ArrayList<>(200);
                Set<String> entityInfo = appEntry.getValue();
                
                for (String entityNum : entityInfo) {
                    JSONObject entityObj = new JSONObject();
                    entityObj.put("id", entityNum);
                    // Entity names and ids are taken from the maps as they are and stay null for
                    // numbers no caller registered.
                    entityObj.put("name", entityMap.get(entityNum));
                    String entityId = entityNumIdMap.get(entityNum);
                    entityObj.put("fid", entityId);
                    entityList.add(entityObj);
                }
                appObj.put("children", entityList);
                appList.add(appObj);
            }
            cloudObj.put("children", appList);
            allList.add(cloudObj);
        }
        return JSON.toJSONString(allList);
    }

    /**
     * 获取超级管理员下所有的权限实体对象,基于传入的出参建议直接调用getSuperUserUsableEntitiesInfo(Map<String, Map<String, Set<String>>> allRelMap,Map<String, String> entityNumIdMap, Map<String, String> cloudMap,Map<String, String> appMap,Map<String, String> entityMap)函数
     * @param cloudMap
     * @param appMap
     * @param entityMap
     * @return
     */
    @Deprecated
    public static String getSuperUserUsableEntitiesInfo(Map<String, String> cloudMap,//空map
                                                        Map<String, String> appMap,//空map
                                                        Map<String, String> entityMap//空map
    ) {
        // Passes null for allRelMap and entityNumIdMap, which the full overload replaces with
        // fresh maps, so results reach the caller only through the JSON and the three name maps.
        return getSuperUserUsableEntitiesInfo(null, null, cloudMap,appMap,entityMap);
    }

    /**
     * 获取超级管理员下所有的权限实体对象,基于传入的出参建议直接调用getSuperUserUsableEntitiesInfo(Map<String, Map<String, Set<String>>> allRelMap,Map<String, String> entityNumIdMap, Map<String, String> cloudMap,Map<String, String> appMap,Map<String, String> entityMap)函数
     * @param allRelMap
     * @param entityNumIdMap
     * @param cloudMap
     * @param appMap
     * @param entityMap
     * @return
     */
    @Deprecated
    public static String getSuperUserUsableEntitiesInfo(Map<String, Map<String, Set<String>>> allRelMap, //通过出参返回
            Map<String, String> entityNumIdMap,
            Map<String, String> cloudMap,//空map
            Map<String, String> appMap,//空map
            Map<String, String> entityMap//空map,通过出参返回
    ) {
        //条件约束输入
        Set<String> modelTypeSet = Sets.newHashSet("BillFormModel", "BaseFormModel", "BalanceModel");
        // Builds the joined model-type filter, e.g. the three names become
        // "BillFormModel','BaseFormModel','BalanceModel" in set order, which inParams later splits
        // into three bound parameters. Empty strings for both app filters and a null app id set
        // mean no app restriction.
        String modelTypeSetStr = null != modelTypeSet && !modelTypeSet.isEmpty() ? String.join("','", modelTypeSet) : "";
        return getSuperUserUsableEntitiesInfo(allRelMap, entityNumIdMap, cloudMap, appMap, entityMap, modelTypeSetStr, "","", null);
    }

    /**
     * 获取超级管理员下所有的权限实体对象
     * @param allRelMap
     * @param entityNumIdMap
     * @param cloudMap
     * @param appMap
     * @param entityMap
     * @param modelTypeSetStr
     * @param appIdQuerySetStr
     * @return
     */
    public static String getSuperUserUsableEntitiesInfo(Map<String, Map<String, Set<String>>> allRelMap, //通过出参返回
                                                        Map<String, String> entityNumIdMap,
                                                        Map<String, String> cloudMap,//空map
                                                        Map<String, String> appMap,//空map
                                                        Map<String, String> entityMap,//空map,通过出参返回
                                                        String modelTypeSetStr, //通过入参输入
                                                        String appIdQuerySetStr, //通过入参输入
                                                        String oriAppIdQuerySetStr, //通过入参输入
                                                        Set<String> appIdQuerySet
                                                        ) {
        //语言参数获取
        String langStr = RequestContext.get().getLang().name();
        // Language for every localized join below; an empty name falls back to DEFAULT_LANG.
        if (StringUtils.isEmpty(langStr))
            langStr = DEFAULT_LANG;
        //初始化
        if (entityNumIdMap == null) {
            // Null out-parameters are replaced by local maps that the caller's variables never
            // see; cloudMap, appMap and entityMap get no such replacement and must be non-null.
            entityNumIdMap = new HashMap<>();
        }
        if (allRelMap == null) {
            allRelMap = new HashMap<>(); 
        }
        //索引前缀，给dataSet定个名称
        String algoKeyPrefix = FunctionPermission.class.getName() + ".getSuperUserUsableEntitiesInfo.";
        // Every dataset is declared before the try so the finally block can hand all of them to
        // closeDataSet, including ones still null because an earlier step failed.
        DataSet bizUnitRelFormDS = null;
        DataSet bizObjAppDS = null;
        DataSet entityDesignDS = null;
        DataSet bizObjAppJoinEntityDesignDS = null;
        DataSet appEntDS = null;
        DataSet entDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        try{
            //业务单元与表单的关系
            StringBuilder stringBuilder = new StringBuilder();
            //bob1
            List<Object> params = new ArrayList<>();
            // Pairs each app with the forms registered to it, limited to the requested app ids
            // when a filter is set.
            stringBuilder.append(" SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform ");
            if(StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append(" where fbizappid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta, stringBuilder.toString(), params.toArray());

            //恢复循环利用
            stringBuilder.setLength(0);
            //bob2.1    原有应用的id
            params.clear();
            // Published app-to-entity pairs, filtered by the original app ids (master ids where an
            // app has one) instead of the requested ids.
            stringBuilder.append(" SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp ");
            if(StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                stringBuilder.append(" where fbizappid in (").append(inParams(oriAppIdQuerySetStr, params)).append(") ");
            }
            bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission, stringBuilder.toString(), params.toArray());
            //bob2.2
            stringBuilder.setLength(0);
            params.clear();
            // Entity design id and number, used to turn the entity numbers above into form ids.
            stringBuilder.append(" select fid ent_id, fnumber ent_num from t_meta_entitydesign ");
            if(StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append(" where fbizappid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta, stringBuilder.toString(), params.toArray());

            //bob2.1 join bob2.2 ; 返回结果字段：entapp_appid, ent_id
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish();
            //bob1 union bob2.1join bob2.2 ; 返回结果字段id：burf_appid entapp_appid, ent_id
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

            //bob3.1   返回结果状态字段：entd_id, entd_num, entdl_name
            stringBuilder.setLength(0);
            // Localized names of entities that are not templates and are of type '0', narrowed by
            // model type and app; the locale placeholder is bound first.
            stringBuilder.append("select entd.FID entd_id, entd.fnumber entd_num, entdl.fname entdl_name");
            stringBuilder.append(" from t_meta_entitydesign entd ");
            stringBuilder.append(" INNER JOIN t_meta_mainentityinfo_l entdl ON (entdl.FID = entd.FNUMBER and entdl.FLOCALEID = ?) ");
            stringBuilder.append(" where entd.FISTEMPLATE = '0' ");//过滤不要模板
            stringBuilder.append(" AND entd.FTYPE = '0' ");//类型为单据
            //bob3.1
            params.clear();
            params.add(langStr);
            if(StringUtils.isNotEmpty(modelTypeSetStr)) {
                stringBuilder.append(" AND entd.FMODELTYPE IN(").append(inParams(modelTypeSetStr, params)).append(") ");
            }

            if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append(" AND entd.fbizappid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, stringBuilder.toString(), params.toArray());
            //bob3.2   bob3.1join appEntDS ; 返回结果状态字段：burf_appid, entd_id, entd_num, entdl_name
            appEntPermItemDS2 = appEntDS.join(entDS).on("burf_formid", "entd_id").select(new String[]{"burf_appid"}, new String[]{"entd_id", "entd_num", "entdl_name"}).finish();

            // Cloud and app names for apps with deployment status '2' in the request language; the
            // two locale parameters fill the two join placeholders in order, before any app ids.
            StringBuilder sb = new StringBuilder(500);
            sb.append("select cloudl.fid cloud_id, cloudl.fname cloud_name, ");
            sb.append(" app.FID app_id, b.fname app_name");
            sb.append(" from t_meta_bizapp app ");
            sb.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ");
            sb.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?) ");
            sb.append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
            sb.append(" WHERE app.FDEPLOYSTATUS = '2' "); //部署状态为成功
            params.clear();
            params.add(langStr);
            params.add(langStr);
            if(StringUtils.isNotEmpty(appIdQuerySetStr)){
                sb.append(" and app.FID in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }

            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS",DBRoute.meta,sb.toString(),params.toArray());
            // Final rows carry cloud, app and entity columns, matched through the app id.
            finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id").select(new String[]{"entd_num", "entd_id", "entdl_name"}, new String[]{"cloud_id", "cloud_name", "app_id", "app_name"}).finish();


            // Maps each app id to its original app id; entities are grouped under the mapped id
            // while appMap is filled under the row's own id, so generateJsonStr may have to fetch
            // the mapped id's name through getAppName.
            Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(appIdQuerySet);
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String cloudId = row.getString("cloud_id");
                String cloudName = row.getString("cloud_name");
                String appId = row.getString("app_id");
                String appName = row.getString("app_name");
                String entityId = row.getString("entd_id");
                String entityNum = row.getString("entd_num");
                String entityName = row.getString("entdl_name");

                cloudMap.put(cloudId, cloudName);
                //以appMap为准，如果不存在到runtime中获取,如果runtime不存在，用默认
                String appNameFromMap = appMap.get(appId);
                if (StringUtils.isEmpty(appNameFromMap)) {
                    String appRuntimeName = getAppName(appId);
                    if (StringUtils.isNotEmpty(appRuntimeName))
                        appName = appRuntimeName;
                    appMap.put(appId, appName);
                }
                String orgnlAppId = extAppAndOrgnlAppRel.get(appId);

                entityMap.put(entityNum, entityName);
                entityNumIdMap.put(entityNum, entityId);
                // Nested computeIfAbsent creates the cloud and app buckets on first use; the set
                // keeps each entity number once per app.
                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(orgnlAppId, k -> new HashSet<>()).add(entityNum);
            }

            return generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap, allRelMap);
        }finally {
            // Closes all nine datasets whether the method returns or throws.
            PermCommonUtil.closeDataSet(bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS, appEntDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS);
        }
    }

    /**
     * Splits a "','"-joined string back into values, appends them to params in order and returns
     * matching placeholders. Example: "A','B','C" adds A, B and C and returns "?,?,?". The -1
     * limit keeps empty trailing parts, so "A','" yields two parameters, A and an empty string.
     * Callers must invoke it in the same order as the placeholders appear in their SQL.
     */
    private static String inParams(String joinedValues, List<Object> params) {
        String[] values = joinedValues.split("','", -1);
        for (String value : values) {
            params.add(value);
        }
        return String.join(",", Collections.nCopies(values.length, "?"));
    }

    /**
     * Looks the app up in the metadata cache: a failing lookup is logged and gives "", a missing
     * app gives "<appId>_NameNotFound", otherwise the localized name. Callers replace the database
     * name only with a non-empty result.
     */
    private static String getAppName(String appId) {
        AppInfo appInfo = null;
        try {
            appInfo = AppMetadataCache.getAppInfo(appId);
        } catch (Exception e) {
            log.error(e);
            // The empty string tells callers to keep the name read from the database.
            return "";
        }
        LocaleString name = null;
        if (appInfo == null)
            log.info("appId:[" + appId + "] info is null");
        else
            name = appInfo.getName();
        String appRuntimeName = null;
        if (name == null) {
            appRuntimeName = appId + "_NameNotFound";
        } else
            appRuntimeName = name.getLocaleValue();
        return appRuntimeName;
    }

    /**
     * 获取用户所有权限实体对象-V2
     * @param userId
     * @return
     */
    public static String getUsableEntitiesInfo(Long userId) {
        //条件约束输入
        Set<String> modelTypeSet = Sets.newHashSet("BillFormModel", "BaseFormModel", "BalanceModel");
        // Uses the three form model types as the filter and no cloud restriction.
        return getUsableEntitiesInfo(new GetUsableEntitiesInfoReq(userId, modelTypeSet, null));
    }

    /**
     * 获取用户所有权限实体对象简化版
     * @param req
     * @return
     */
    public static String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req) {
        // Assigned inside the try so the finally block releases it only once it exists.
        DLock lock = null;
        // Serialized up front so the request can still be logged if reading its fields fails.
        String reqStr = JSON.toJSONString(req);
        try{
            Long userId = req.getUserId();

            Set<String> modelTypeSet = req.getModelTypeSet();
            modelTypeSet = null == modelTypeSet ? new HashSet<>(1) : modelTypeSet;
            // Sorting makes the key independent of set iteration order; e.g. user 42 with models
            // {BillFormModel, BalanceModel} and no clouds gives "42BalanceModelBillFormModel".
            List<String> modelTypeList = modelTypeSet.stream().sorted().collect(Collectors.toList());
            
            Set<String> cloudIdSet = req.getCloudIdSet();
            cloudIdSet = null == cloudIdSet ? new HashSet<>(1) : cloudIdSet;
            List<String> cloudIdList = cloudIdSet.stream().sorted().collect(Collectors.toList());
            
            StringBuilder key = new StringBuilder();
            key.append(userId);
            for(String modelType : modelTypeList){
                key.append(modelType);
            }
            for(String cloudId : cloudIdList){
                key.append(cloudId);
            }
            
            String keyStr = key.toString(); 

            // The distributed lock is taken before the cache read, so concurrent callers with the
            // same key wait, and once the first has filled the cache the others return the cached
            // string instead of recomputing.
            lock = DLock.create("FunctionPermission/getUsableEntitiesInfo/u/" + keyStr);
            lock.lock();

            String cacheType = CacheMrg.getType4UsableEntities();
            String cacheKey = keyStr;
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            // An absent or empty cache entry triggers the full computation, whose result is stored
            // under the same key.
            if(StringUtils.isEmpty(cachedStr)){
                String str = getUsableEntitiesInfoPrivate(req);
                CacheMrg.putCache(cacheType, cacheKey, str);
                return str;
            }else{
                return cachedStr;
            }
        } catch(Exception e){
            // Any failure is logged with the request and answered with an empty JSON array;
            // nothing is cached in that case.
            log.error("FunctionPermission.getUsableEntitiesInfo error， reqStr：{}", reqStr, e);
            return JSON.toJSONString(new ArrayList<>(1));
        }finally{
            if(null != lock){
                // Releases the lock on both the normal and the failure path.
                lock.unlock();
            }
        }
    }

    /**
     * 获取用户下所有的可以权限访问的实体对象
     *
     * @param req
     * @return
     */
    private static String getUsableEntitiesInfoPrivate(GetUsableEntitiesInfoReq req) {
        // The cache type for admin info depends on whether the old admin model is enabled; it is
        // read below only in the new-model branch.
        String adminKey = PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminUserOld() : CacheMrg.getType4AdminGroupUser();
        //语言参数获取
        String localeId = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(localeId)) {
            localeId = DEFAULT_LANG;
        }
        Long userId = req.getUserId();
        Set<String> modelTypeSet = req.getModelTypeSet();
        //条件约束输入
        String modelTypeSetStr = null != modelTypeSet && !modelTypeSet.isEmpty() ? String.join("','", modelTypeSet) : "";
        // Requested app ids and their original ids; both stay empty without a cloud filter, which
        // switches every app filter off.
        Set<String> appIdQuerySet = new HashSet<>(8);
        Set<String> oriAppIdQuerySet = new HashSet<>(8);
        //条件约束输出（根据云的信息查询应用的信息）
        Set<String> cloudIdSet = req.getCloudIdSet();
        if(null != cloudIdSet && !cloudIdSet.isEmpty()){
            // Each app in the requested clouds adds its id to appIdQuerySet and its master id, or
            // its own id when masterid is blank, to oriAppIdQuerySet. Example: app X with master M
            // and app Y without one give {X, Y} and {M, Y}.
            try (DataSet ds = QueryServiceHelper.queryDataSet("getUsableEntitiesInfoPrivate.getByCloud", "bos_devportal_bizapp", "id, masterid", new QFilter[]{new QFilter("bizcloud", "in", cloudIdSet)}, null)) {
            while(ds.hasNext()){
                Row row = ds.next();
                String id = row.getString("id");
                String masterid = row.getString("masterid");
                appIdQuerySet.add(id);
                if(StringUtils.isEmpty(masterid) || StringUtils.isEmpty(masterid.trim())){
                    oriAppIdQuerySet.add(id);
                } else {
                    oriAppIdQuerySet.add(masterid);
                }
            }
            }
        }

        // Empty joined strings mean "no filter" in every query built later.
        String appIdQuerySetStr = null != appIdQuerySet && !appIdQuerySet.isEmpty() ? String.join("','", appIdQuerySet) : "";
        String oriAppIdQuerySetStr = null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty() ? String.join("','", oriAppIdQuerySet) : "";

        Map<String, String> entityNumIdMap = new HashMap<>();
        Map<String, Map<String, Set<String>>> allRelMap = new HashMap<>();
        Map<String, String> cloudMap = new HashMap<>();
        // Pre-filled localized names, so name fallbacks in later steps only run for ids missing
        // from these maps.
        Map<String, String> appMap = getAllAppInfo(localeId, appIdQuerySetStr);


        Map<String, String> entityMap = getAllEntityInfo(localeId, modelTypeSetStr, appIdQuerySetStr);
        // The admin result is used below only to decide whether the super-user step reuses
        // allRelMap; the admin entities themselves stay in the shared maps for every later step.
        String adminUsableEntitiesInfo = null;
        //管理员的处理流程
        if(!PermCommonUtil.hasEnableOldAdmin()){
            //判断是否管理员，是则按管理员组可用的实体进行过滤
            boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
            // Admin info is cached JSON with "adminType" and "group"; an empty or "{}" entry, or
            // an empty group set, skips the admin path entirely.
            if (adminUser) {
                String adminInfoStr = CacheMrg.getCache(adminKey, String.valueOf(userId));
                if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equalsIgnoreCase(adminInfoStr)) {
                    Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
                    String adminTypeStr = adminInfo.get("adminType");
                    // adminType must be numeric text; parseLong throws otherwise, and
                    // getUsableEntitiesInfo turns that into an empty result.
                    long adminType = Long.parseLong(adminTypeStr);
                    Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
                    //当管理员组不存在，不认为是管理员
                    if (!CollectionUtils.isEmpty(adminGroupIds)) {
                        //管理员组受限情况
                        adminUsableEntitiesInfo = getAdminUsableEntitiesInfo(adminType, localeId, allRelMap, entityNumIdMap, cloudMap,appMap,entityMap, getAdminSys(adminGroupIds),modelTypeSetStr,appIdQuerySetStr,oriAppIdQuerySetStr);
                        }
                    }
                }
        }else{
            // Old admin model: the user's perm_admin row supplies the admin type, and no group
            // dataset is passed, so the admin path picks entities by strategy or scheme.
            DynamicObject admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", "admintype", new QFilter[] {new QFilter("user", "=", userId)});
            if (admin != null) {
                Long adminType = admin.getLong("admintype.id");
                //旧版管理员情况
                adminUsableEntitiesInfo = getAdminUsableEntitiesInfo(adminType, localeId, allRelMap,entityNumIdMap, cloudMap, appMap, entityMap, null, modelTypeSetStr,appIdQuerySetStr,oriAppIdQuerySetStr);
            }
        }
        //1.判断这个用户是否是超级管理员 超级管理员权限是要在管理员权限下进行过滤
        if (PermissionServiceHelper.isSuperUser(userId)) {
            // Super users return here: when the admin path ran, its allRelMap is passed on so the
            // super-user entities are added to the admin entities; otherwise fresh maps are used.
            // Role grants, forbids and the no-control entities below never apply to them.
            String superUserUsableEntitiesInfo = null;
            if (StringUtils.isNotEmpty(adminUsableEntitiesInfo)){
                superUserUsableEntitiesInfo = getSuperUserUsableEntitiesInfo(allRelMap, entityNumIdMap, cloudMap, appMap, entityMap, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr, appIdQuerySet);
            }else{
                superUserUsableEntitiesInfo = getSuperUserUsableEntitiesInfo(null, null, cloudMap, appMap, entityMap, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr, appIdQuerySet);
            }
            return superUserUsableEntitiesInfo;
        }
        //2.判断是否启用业务角色
        String algoKeyPrefix = FunctionPermission.class.getName() + ".getUsableEntitiesInfo.";
        // Chooses the single business role path or the multi-source path; both add grants to
        // allRelMap and then remove forbidden entities.
        boolean enableSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
        if (enableSingleBizRole){
            //开启单业务角色切换
            getUsableEntInfoByUserSingleBizRolePerm(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);

        }else{
            //未开启业务角色切换,走原有流程
            getUsableEntInfoByUserPerm(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr, oriAppIdQuerySet);
        }



        //1.收集已配置功能权限且受功能权限控制的实体
        Set<String> hasPermItemEntityIds = new HashSet<>(8);
        // Entities that have configured function permissions and are function-controlled are
        // collected so the next step, which adds entities outside that control, can skip them.
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        StringBuilder hasFuncPermEntsql = new StringBuilder()
            .append("SELECT distinct fp.fentitytypeid entid ")
            .append(" FROM t_perm_functionperm fp ")
            ;
        try (DataSet ds = DB.queryDataSet(algoKeyPrefix + "hasFuncPermEntsql", DBRoute.permission, hasFuncPermEntsql.toString())) {
            while(ds.hasNext()){
                Row data = ds.next();
                String entid = data.getString("entid");
                PermissionControlType permissionControlType = permControlTypeMap.get(entid);
                // Entities with no control type entry never enter the skip set and can therefore
                // be added below.
                if(null == permissionControlType){
                    continue;
                }
                boolean controlFunction = permissionControlType.isControlFunction();
                if(controlFunction){
                    hasPermItemEntityIds.add(entid);
                }
            }
        }
        //2.查询应用的id集合，查询所有实体对象对应的应用
        StringBuilder noFuncPermEntSql = new StringBuilder("SELECT ent.fid entityId, ent.fnumber entityNum , entl.fname entityName, burf.fid AS burfId ");
        noFuncPermEntSql.append(" FROM t_meta_entitydesign ent ");
        noFuncPermEntSql.append(" INNER JOIN t_meta_entitydesign_l entl ON (ent.fid = entl.fid and entl.FLOCALEID = ?) ");
        noFuncPermEntSql.append(" INNER JOIN t_meta_bizunitrelform burf ON burf.fformid = ent.fid ");
        noFuncPermEntSql.append(" WHERE ent.FISTEMPLATE = '0' ");
        List<Object> noFuncPermEntParamList = new ArrayList<>();
        noFuncPermEntParamList.add(localeId);
        if(StringUtils.isNotEmpty(modelTypeSetStr)){
            noFuncPermEntSql.append(" AND ent.FMODELTYPE IN(").append(inParams(modelTypeSetStr, noFuncPermEntParamList)).append(") ");
        }
        if(StringUtils.isNotEmpty(appIdQuerySetStr)){
            noFuncPermEntSql.append(" AND ent.fbizappid in (").append(inParams(appIdQuerySetStr, noFuncPermEntParamList)).append(") ");
        }
        noFuncPermEntSql.append(" AND ent.ftype = '0' ");
        Object[] noFuncPermEntParams = noFuncPermEntParamList.toArray();
        //3.根据应用查询云的信息
        StringBuilder noFuncPermAppSql = new StringBuilder("SELECT cloud.fid AS cloudId, cloud.fname AS cloudName, t1.fid AS appId, t3.fname AS appName, burf.fid AS burfId, t1.falluserapp ");
        noFuncPermAppSql.append(" FROM t_meta_appruntime t1 ");
        // Joins runtime apps to business apps on either id or master id, so one runtime row
        // matches both the app with that id and apps whose master it is; falluserapp is carried
        // for the filter below.
        noFuncPermAppSql.append(" INNER JOIN t_meta_bizapp t2 ON (t1.fid = t2.fid or t1.fid = t2.fmasterid) ");
        noFuncPermAppSql.append(" INNER JOIN t_meta_bizapp_l t3 ON (t2.fid = t3.fid and t3.FLOCALEID = ?) ");
        noFuncPermAppSql.append(" INNER JOIN t_meta_bizunitrelform burf ON t2.fid = burf.FBIZAPPID ");
        noFuncPermAppSql.append(" INNER JOIN t_meta_bizcloud_l cloud ON (cloud.FID = t2.FBIZCLOUDID AND cloud.FLOCALEID = ?) ");
        List<Object> noFuncPermAppParamList = new ArrayList<>();
        noFuncPermAppParamList.add(localeId);
        noFuncPermAppParamList.add(localeId);
        if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
            noFuncPermAppSql.append(" WHERE t1.fid in (").append(inParams(appIdQuerySetStr, noFuncPermAppParamList)).append(") ");
        }
        Object[] noFuncPermAppParams = noFuncPermAppParamList.toArray();
        
        // Both queries and their join are opened as resources, so all three close when the loop
        // ends or fails.
        try(DataSet noFuncPermEntDs = DB.queryDataSet(algoKeyPrefix + "noFuncPermEntSql", DBRoute.meta, noFuncPermEntSql.toString(), noFuncPermEntParams);
                DataSet noFuncPermAppDs = DB.queryDataSet(algoKeyPrefix + "noFuncPermAppSql", DBRoute.meta, noFuncPermAppSql.toString(), noFuncPermAppParams);
                        DataSet ds = noFuncPermEntDs.join(noFuncPermAppDs,JoinType.INNER).on("burfId", "burfId")
                        .select(new String[] {"entityId", "entityNum", "entityName"}, new String[] {"cloudId", "cloudName", "appId", "appName", "falluserapp"}).finish()){
            while(ds.hasNext()){
                Row data = ds.next();
                String cloudId = data.getString("cloudId");
                String cloudName = data.getString("cloudName");
                String appId = data.getString("appId");
                String appName = data.getString("appName");
                String entityId = data.getString("entityId");
                String entityNum = data.getString("entityNum");
                String entityName = data.getString("entityName");
                String falluserapp = data.getString("falluserapp");
                /*
                 * falluserapp是1,表示应用的所有用户都能获得该应用下数据（一般是基础资料）的权限对象权限，
                 * 所以无视功能是否需要单独授权，都汇集到权限复制实体中
                 */
                if(!Objects.equals(falluserapp, "1")){
                    if(hasPermItemEntityIds.contains(entityNum)){ //受功能权限控制的实体排除
                        continue;
                    }
                }
                // 以appMap为准，如果不存在到runtime中获取,如果runtime不存在，用默认
                String appNameFromMap = appMap.get(appId);
                if(StringUtils.isEmpty(appNameFromMap)){
                    String appRutimeName = getAppName(appId);
                    if(StringUtils.isNotEmpty(appRutimeName)){
                        appName = appRutimeName;
                    }
                    appMap.put(appId, appName);
                }
                
                String entityNameFromMap = entityMap.get(entityNum);
                if(StringUtils.isEmpty(entityNameFromMap)){
                    String entityRuntimeName = getRuntimeFormName(entityNum);
                    if (StringUtils.isNotEmpty(entityRuntimeName))
                        entityName = entityRuntimeName;
                    entityMap.put(entityNum, entityName);
                }
                cloudMap.put(cloudId, cloudName);
                entityNumIdMap.put(entityNum, entityId);
                // These rows are added after the forbid steps have run, so nothing added here is
                // removed by a forbid.
                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
            }
        }
        // Renders admin, granted and no-control entities together; the forbid steps removed
        // entries only from what existed before this last group was added.
        return generateJsonStr(cloudMap,appMap,entityMap, entityNumIdMap, allRelMap);
    }


    /**
     * 获取到管理员组信息
     * @param adminGroupIds
     * @return
     */
    private static DataSet getAdminSys(Set<Long> adminGroupIds) {
        //多个管理员组的结果集合
        DataSet adminFuncPermDS = null;
        // For each admin group, climbs the parent chain until a group with function permission
        // rows is found or level 1 is reached, and unions the results over all groups. Example:
        // group A at level 3 has no rows, its parent B at level 2 has some, so B's rows stand for
        // A. A group at level 1 is never queried, and if any group ends without rows the method
        // returns null.
        for (Long adminGroupId : adminGroupIds) {
            //1.逐级向上查找配置了功能权限的管理员组
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id,parent,level");
            long currentGroupId = adminGroupId;
            long parent = adminGroup.getLong("parent.id");
            long level = adminGroup.getLong("level");
            //单个管理员组内的冗余搜索
            DataSet adminGroupSys = null;
            // Emptiness is tested on copy() so the dataset kept for the union is not the one being
            // read.
            while (level > 1 && (adminGroupSys == null || adminGroupSys.copy().isEmpty())) {
                adminGroupSys = getEntityAdminGroupSys(currentGroupId);
                if (adminGroupSys.copy().isEmpty()) {
                    // Moves to the parent and reads its own parent and level, so the loop can stop
                    // once level 1 is reached.
                    adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id,parent,level");
                    currentGroupId = parent;
                    parent = adminGroup.getLong("parent.id");
                    level = adminGroup.getLong("level");
                }
            }
            //合并多个管理员组的结果集
            if (adminGroupSys != null && !adminGroupSys.copy().isEmpty()) {
                if (adminFuncPermDS == null) {
                    adminFuncPermDS = adminGroupSys;
                } else {
                    adminFuncPermDS = adminFuncPermDS.union(adminGroupSys);
                }
            } else {
                // One group without rows makes the whole result null, and the caller then picks
                // entities by strategy or scheme instead.
                return null;
            }
        }
        return adminFuncPermDS;
    }


    /**
     * 根据管理员组查询所有的实体
     *
     * @param adminGroupId
     * @return
     */
    private static DataSet getEntityAdminGroupSys(Long adminGroupId) {
        // The aliases fbizappid and fentitynum match the column names getAdminUsableEntitiesInfo
        // joins on, so group rows and scheme rows can be used interchangeably there.
        String sql = " SELECT DISTINCT fappid fbizappid, fentitynum FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
        return DB.queryDataSet("getEntityAdminGroupSys", DBRoute.permission, sql);
    }


    /**
     * 管理员组不受限情况下使用
     * @param userId
     * @param cloudMap
     * @param appMap
     * @param entityMap
     * @return
     */
    @Deprecated
    public static String getAdminUsableEntitiesInfo(Long userId, Map<String, String> cloudMap, Map<String, String> appMap, Map<String, String> entityMap) {
        // Returns null for any input and reads none of its arguments.
        return null;
    }


    /**
     * 管理员组信息获取
     * @param adminType 管理员类型
     * @param localeId 语言
     * @param allRelMap 结果集
     * @param entityNumIdMap 入参临时集合
     * @param cloudMap 云信息
     * @param appMap 应用信息
     * @param entityMap 实体信息
     * @param adminFuncPerm 功能权限管理
     * @param modelTypeSetStr 指定模型类型
     * @param appIdQuerySetStr 应用的id集合
     * @param oriAppIdQuerySetStr 应用的对应的原始应用id
     * @return
     */
    private static String getAdminUsableEntitiesInfo(Long adminType, String localeId, Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> entityNumIdMap,
                                                     Map<String, String> cloudMap, Map<String, String> appMap,
                                                     Map<String, String> entityMap, DataSet adminFuncPerm, String modelTypeSetStr,
                                                     String appIdQuerySetStr, String oriAppIdQuerySetStr) {
        // Picks app-entity pairs from the group dataset, from all apps under the super admin
        // strategy, or from the admin type's enabled scheme entries; then restricts them to
        // deployed apps of the listed clouds, adds entity ids and names, and writes each row into
        // the shared maps under the original app id before rendering.
        String algoKeyPrefix = FunctionPermission.class.getName() + ".getAdminUsableEntitiesInfo.";
        //初始化
        if (entityNumIdMap == null) {
            entityNumIdMap = new HashMap<>();
        }
        if (allRelMap == null) {
            allRelMap = new HashMap<>();
        }
        //1.查询管理员下的功能权限所赋予的【实体对象】
        DataSet adminFuncPermDS = null;
        DataSet cloudAppDS = null;
        DataSet entityDS = null;
        DataSet finalDS = null;
        try{
            // A group dataset from getAdminSys takes precedence over both the strategy and the
            // scheme query.
            if (adminFuncPerm != null) {
                adminFuncPermDS = adminFuncPerm;
            } else {
                //超级管理员策略下取全部应用的实体
                if (PermCommonUtil.isSuperAdminStrategy()) {
                    // Super admin strategy: every registered app form plus every published app
                    // entity, each reduced to fbizappid and fentitynum so the two lists line up
                    // for the union.
                    StringBuilder stringBuilder = new StringBuilder();
                    //业务单元与表单的关系
                    stringBuilder.append(" SELECT a.fbizappid, b.fnumber fentitynum FROM t_meta_bizunitrelform a ");
                    // The left join keeps registrations whose form has no entity design; their
                    // entity number is then null.
                    stringBuilder.append("  LEFT JOIN t_meta_entitydesign b ON a.fformid = b.fid ");

                    List<Object> appEntParams = new ArrayList<>();
                    if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
                        stringBuilder.append(" where a.fbizappid in (").append(inParams(appIdQuerySetStr, appEntParams)).append(") ");
                    }
                    DataSet appIdEntNum = DB.queryDataSet(algoKeyPrefix + "bizunitrelform", DBRoute.meta, stringBuilder.toString(), appEntParams.toArray());
                    stringBuilder.setLength(0);
                    appEntParams.clear();
                    stringBuilder.append(" SELECT fbizappid, fbizobjid fentitynum FROM t_perm_bizobjapp ");
                    if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                        stringBuilder.append(" where fbizappid in (").append(inParams(oriAppIdQuerySetStr, appEntParams)).append(") ");
                    }
                    DataSet publishAppIdDSEntNum = DB.queryDataSet(algoKeyPrefix + "bizobjapp", DBRoute.permission, stringBuilder.toString(), appEntParams.toArray());
                    // Two-column union of registered and published pairs.
                    adminFuncPermDS = appIdEntNum.union(publishAppIdDSEntNum);
                } else {
                    // 查询功能权限设置
                    StringBuilder stringBuilder = new StringBuilder();
                    //按管理员类型取启用的管理员方案中的实体
                    stringBuilder.append(" SELECT DISTINCT dtl.fbizappid, dtl.fentitynum FROM t_perm_adminschemedetail dtl ");
                    // Scheme entries count only for the given admin type and only in enabled
                    // schemes; DISTINCT drops pairs listed in several schemes.
                    stringBuilder.append(" INNER JOIN t_perm_adminschemeentry ent ON (dtl.fentryid = ent.fentryid AND ent.FADMINTYPE = ?) ");
                    stringBuilder.append(" INNER JOIN t_perm_adminscheme ads ON (ads.FID = ent.FID AND ads.FENABLE = '1') ");
                    List<Object> schemeParams = new ArrayList<>();
                    // The admin type is the first placeholder, ahead of any app ids.
                    schemeParams.add(adminType);
                    if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                        stringBuilder.append(" where dtl.fbizappid in (").append(inParams(oriAppIdQuerySetStr, schemeParams)).append(") ");
                    }
                    stringBuilder.append(" ORDER BY dtl.fbizappid ");
                    adminFuncPermDS = DB.queryDataSet(algoKeyPrefix + "adminFuncPermDS", DBRoute.permission, stringBuilder.toString(), schemeParams.toArray());
                }
            }
            //只显示指定的两个云下的应用
            StringBuilder stringBuilder = new StringBuilder();
            // Cloud and app names in the request language for apps with deployment status '2'; the
            // two locale parameters precede any app ids.
            stringBuilder.append(" SELECT cloud.fid cloud_id, cloud.fname cloud_name, app.fid app_id, app.fnumber app_num, b.fname app_name ");
            stringBuilder.append(" FROM t_meta_bizapp app ");
            stringBuilder.append(" INNER JOIN t_meta_bizcloud_l cloud ON (cloud.FID = app.FBIZCLOUDID and cloud.FLOCALEID = ?) ");
            stringBuilder.append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
            stringBuilder.append(" WHERE app.FDEPLOYSTATUS = '2' AND app.fbizcloudid in('83bfebc800000bac', '0QLCSO6KKZC9') ");
            List<Object> params = new ArrayList<>();
            params.add(localeId);
            params.add(localeId);
            if(StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append( " and app.fid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, stringBuilder.toString(), params.toArray());
            // Keeps pairs whose app id matches a cloud app row and adds the cloud and app names.
            adminFuncPermDS = adminFuncPermDS.join(cloudAppDS).on("fbizappid", "app_id").select(new String[] {"fbizappid", "fentitynum"}, new String[] {"cloud_id", "cloud_name", "app_name"}).finish();

            // 2.查询实体的信息
            stringBuilder.setLength(0);
            stringBuilder.append(" SELECT mt.fdentityid mt_entid, mt.fid mt_entnum, mtl.fname mtl_entname FROM t_meta_mainentityinfo mt ");
            stringBuilder.append(" INNER JOIN t_meta_mainentityinfo_l mtl  ON (mt.FID = mtl.FID AND mtl.FLOCALEID = ? ) ");
            stringBuilder.append(" WHERE 1=1 ");
            params.clear();
            params.add(localeId);
            if(StringUtils.isNotEmpty(modelTypeSetStr)) {
                stringBuilder.append(" and mt.FMODELTYPE IN (").append(inParams(modelTypeSetStr, params)).append(") ");
            }
            if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append( " and mt.fbizappid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, stringBuilder.toString(), params.toArray());
            // Adds the entity id and localized name by entity number.
            finalDS = adminFuncPermDS.join(entityDS).on("fentitynum", "mt_entnum").select(new String[] {"cloud_id", "cloud_name", "fbizappid", "fentitynum", "app_name"}, new String[] {"mt_entid", "mtl_entname"}).finish();

            // Unfiltered relation of app ids to original app ids; rows are grouped under the
            // mapped id.
            Map<String, String> extAppAndOriAppRel = AppHelper.getExtAppAndOrgnlAppRel();
            while(finalDS.hasNext()){
                Row data = finalDS.next();
                String cloudId = data.getString("cloud_id");
                String cloudName = data.getString("cloud_name");
                String appId = data.getString("fbizappid");
                // The app name lookup and the write into appMap also use the mapped id.
                appId = extAppAndOriAppRel.get(appId);
                String appName = data.getString("app_name");
                String entityId = data.getString("mt_entid");
                String entityNum = data.getString("fentitynum");
                String entityName = data.getString("mtl_entname");
                //以appMap为准，如果不存在到runtime中获取,如果runtime不存在，用默认
                String appNameFromMap = appMap.get(appId);
                if(StringUtils.isEmpty(appNameFromMap)){
                    String appRuntimeName = getAppName(appId);
                    if(StringUtils.isNotEmpty(appRuntimeName)){
                        appName = appRuntimeName;
                    }
                    appMap.put(appId, appName);
                }
                String entityNameFromMap = entityMap.get(entityNum);
                if(StringUtils.isEmpty(entityNameFromMap)){
                    String entityRuntimeName = getRuntimeFormName(entityNum);
                    if(StringUtils.isNotEmpty(entityRuntimeName)){
                        entityName = entityRuntimeName;
                    }
                    entityMap.put(entityNum, entityName);
                }
                cloudMap.put(cloudId, cloudName);
                entityNumIdMap.put(entityNum, entityId);
                allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
            }
            return generateJsonStr(cloudMap,appMap,entityMap, entityNumIdMap, allRelMap);
        }finally{
            // Closes the joined datasets whether rendering succeeded or not.
            PermCommonUtil.closeDataSet(adminFuncPermDS, cloudAppDS, entityDS, finalDS);
        }
    }



    /**
     * Collects every user who can reach an app: all super users, direct grants minus direct
     * forbids, users of enabled common roles without a personal forbid on the same item, users of
     * business roles through their common roles, and users of business roles granted the app
     * directly. The answer is cached per original app id as a JSON set of strings.
     */
    public static Set<Long> getAppUser(String appId){
        Set<Long> userIds = new HashSet<>(16);
        Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(appId);
        // The cache key and every query below use the original app id.
        appId = extAppAndOrgnlAppRel.get(appId);
        String cache = CacheMrg.getCache(CacheMrg.getType4AppUser(), appId);
        // A cache hit skips all queries; the cached strings are parsed back into long ids.
        if (!StringUtils.isEmpty(cache)) {
            Set<String> userIdStr = SerializationUtils.fromJsonString(cache, Set.class);
            for (String id : userIdStr) {
                userIds.add(Long.parseLong(id));
            }
            return userIds;
        }
        // Every super user is counted for every app without any grant check.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_superuser", "user", null);
        for (DynamicObject superUser : dynamicObjects) {
            long userId = superUser.getLong("user.id");
            userIds.add(userId);
        }

        //1、直接授权的用户，排除直接授权禁止的用户
        String algoKey = PermissionServiceImpl.class.getName();
        Set<Long> directUserIdSet = DirectAuthorizeHelper.getDirectUserId(appId);
        Set<Long> directDisFunUserIdSet = DirectAuthorizeHelper.getDirectDisFunUserId(appId);
        // A user with a direct forbid for the app leaves the direct set, but can still come back
        // through a role below.
        directUserIdSet.removeAll(directDisFunUserIdSet);
        userIds.addAll(directUserIdSet);

        //2、通用角色授权的用户，排除禁止的权限
        String validateSqlPart = "";
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            // Validity window: the assignment counts when now lies between start and end, when
            // both are null, when only start is set and already passed, or when only end is set
            // and not yet reached.
            validateSqlPart = " and " +
                    "(now() between ur.fstarttime and ur.fendtime " +
                    "or (ur.fstarttime is null and  ur.fendtime is null) " +
                    "or  (now() >= ur.fstarttime and ur.fendtime is null) " +
                    "or (ur.fstarttime is null and now() <=  ur.fendtime )) ";
        }


        // NOT EXISTS drops only a user's rows for the same app, entity and permission item they
        // are personally forbidden, so the user stays if any other permission detail row remains.
        StringBuilder sql = new StringBuilder()
                .append("SELECT distinct urr.fuserid userid ")
                .append("FROM t_perm_rolepermdetial rpd ")
                .append("INNER JOIN (")
                .append("   SELECT DISTINCT ur.froleid, ur.fuserid FROM T_PERM_USERROLE ur ")
                .append("   INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID ")
                .append("   WHERE r.fenable = '1' ")
                .append(validateSqlPart).append(" ) urr on (urr.froleid = rpd.froleid) ")
                .append(" WHERE rpd.FBIZAPPID = ? ")
                //排除用户个人禁止的权限
                .append(" AND NOT EXISTS ( ")
                .append(" SELECT 1 from t_perm_disfunperm dfp ")
                .append(" WHERE dfp.FBIZAPPID = ? and urr.fuserid = dfp.fuserid ")
                .append(" AND rpd.fpermitemid = dfp.fpermitemid ")
                .append(" AND rpd.fentitytypeid = dfp.fentitytypeid) ")

            ;

        // Both placeholders take the app id, one for the outer filter and one for the forbid
        // subquery.
        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[]{appId, appId})) {
            Iterator<Row> rowIterator = ds.iterator();

            while (rowIterator != null && rowIterator.hasNext()) {
                Row data = rowIterator.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        }


        //3、业务角色关联的通用角色授权的用户
        String validateSqlPartForBizRole = "";
        if (enableValidateTime) {
            validateSqlPartForBizRole = " and " +
                    "(now() between ubr.fstarttime and ubr.fendtime " +
                    " or (ubr.fstarttime is null and ubr.fendtime is null) " +
                    " or (now() >= ubr.fstarttime and ubr.fendtime is null) " +
                    " or (ubr.fstarttime is null and now() <= ubr.fendtime)) ";
        }
        // Business role assignments reach common roles through the business-role-to-common-role
        // link; this query applies no forbid exclusion.
        sql = new StringBuilder()
                .append("SELECT distinct urr.fuserid userid ")
                .append("FROM t_perm_rolepermdetial rpd ")
                .append("INNER JOIN (")
                .append("   SELECT DISTINCT brcr.froleid, ubr.fuserid ")
                .append("   FROM T_PERM_USERBIZROLE ubr ")
                .append("   INNER JOIN T_PERM_BIZROLECOMROLE brcr ON brcr.fid = ubr.FBIZROLEID ")
                .append("   INNER JOIN T_PERM_ROLE r ON r.fid = brcr.FROLEID ")
                .append("   WHERE r.fenable = '1' ")
                .append(validateSqlPartForBizRole).append(" ) urr on (urr.froleid = rpd.froleid) ")
                .append(" WHERE rpd.FBIZAPPID = ? ")
            ;

        try(DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[] { appId})){
            Iterator<Row> rowIterator = ds.iterator();
            while (rowIterator != null && rowIterator.hasNext()) {
                Row data = rowIterator.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        }


        // 4、业务角色直接授权的用户
        sql = new StringBuilder()
                .append("SELECT distinct ubr.fuserid userid ")
                .append("FROM T_PERM_BIZROLE br ")
                .append("INNER JOIN t_perm_bizroleperm brp ON br.fid = brp.fid ")
                .append("INNER JOIN t_perm_userbizrole ubr ON br.fid = ubr.fbizroleid ")
                .append("WHERE br.fenable = '1' ")
                .append(" AND brp.FBIZAPPID = ? ")
                .append(validateSqlPartForBizRole)
            ;
        // Enabled business roles that hold the app directly; the window filter uses alias ubr,
        // which this query also uses.
        try(DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[] { appId})){
            Iterator<Row> rowIterator = ds.iterator();
            while (rowIterator != null && rowIterator.hasNext()) {
                Row data = rowIterator.next();
                Long userId = data.getLong("userid");
                userIds.add(userId);
            }
        }

        // Ids are stored as strings in the cache and turned back into longs on a cache hit.
        Set<String> userIdStr = new HashSet<>(userIds.size());
        for (Long userId : userIds) {
            userIdStr.add(userId + "");
        }
        // The cache is filled on every miss and read on later calls for the same original app id.
        CacheMrg.putCache(CacheMrg.getType4AppUser(), appId, SerializationUtils.toJsonString(userIdStr));
        return userIds;
    }


    /**
     * Reads the entity type id from the form's config, then the caption of that entity's form
     * config; any failure is logged as a warning and returns null, so callers keep the database
     * name.
     */
    private static String getRuntimeFormName(String formNum){
        try {
            String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
            String name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
            return name;
        } catch (Exception e) {
            log.warn(e);
            return null;
        }
    }

    /**
     * Delegates to the user dimension-object cache without an org view.
     */
    public static HasPermDimObjResult getAllPermDimObjs(Long userId, String dimType, String appId, String entityNum, String permItemId) {
        return UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, appId, entityNum, permItemId);
    }

    /**
     * Uses dimension type "bos_org" and copies the all-object flag and id list into an org result.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        HasPermDimObjResult allPermDimObjs = getAllPermDimObjs(Long.valueOf(userId), "bos_org", appId, entityNum, permItemId);
        return new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(), allPermDimObjs.getHasPermDimObjs());
    }
 
    /**
     * Returns a new empty set for any argument.
     */
    private static Set<Long> getSubDimObjIdSet(Long includeSubDimObjId) {
        return new HashSet<>();
    }

    /**
     * 开启单业务角色下，校验该用户是否有选中的业务角色
     * @param userId
     * @param entityNumIdMap
     * @param allRelMap
     * @param cloudMap
     * @param appMap
     * @param entityMap
     * @param algoKeyPrefix
     * @param modelTypeSetStr
     * @param appIdQuerySetStr
     * @param oriAppIdQuerySetStr
     */
    private static void getUsableEntInfoByUserSingleBizRolePerm(Long userId,
                                                                Map<String, String> entityNumIdMap,
                                                                Map<String, Map<String, Set<String>>> allRelMap,
                                                                Map<String, String> cloudMap,
                                                                Map<String, String> appMap,
                                                                Map<String, String> entityMap,
                                                                String algoKeyPrefix,
                                                                String modelTypeSetStr,
                                                                String appIdQuerySetStr,
                                                                String oriAppIdQuerySetStr){
        //查询当前选择业务角色的是否含有指定实体配置

        // 获取当前用户选择的业务角色
        String bizRoleId = UserBizRoleCache.getSelBizRole(userId);

        // An empty selected business role means no role, so nothing is added to the shared maps.
        if (StringUtils.isEmpty(bizRoleId)){
            //如果当前选择的角色为空，返回空
            return;
        }

        //语言参数获取
        String localeId = RequestContext.get().getLang().name();
        if (StringUtils.isEmpty(localeId))
            localeId = DEFAULT_LANG;

        // The business role's own grants are added first, then those of its enabled common roles,
        // and the forbid step runs last so it removes entities added by either.
        getUsableEntInfoByBusiRoleBcForSingleBizRole(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix, bizRoleId, localeId, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);


        getUsableEntInfoByBusiComRoleForSingleBizRole(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix, bizRoleId, localeId, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);


        //获取禁止的业务角色实体
        getUsableEntInfoByBusiRoleForbidForSingleBizRole(allRelMap, algoKeyPrefix, bizRoleId, localeId, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);


    }

    /**
     * Removes from allRelMap every entity the selected business role forbids for the fixed
     * permission item, matched through deployed apps and non-template entity designs of type '0'.
     */
    private static void getUsableEntInfoByBusiRoleForbidForSingleBizRole(Map<String, Map<String, Set<String>>> allRelMap, String algoKeyPrefix, String bizRoleId, String localeId, String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {

        //业务角色禁用功能
        DataSet roleDisfuncPermDS = null;
        DataSet cloudAppDS = null;
        DataSet entityDS = null;
        DataSet finalDS = null;
        DataSet tempDS = null;

        try{

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" SELECT disfuncp.fentitytypeid dfp_entnum, disfuncp.FBIZAPPID dfp_appid ");
            stringBuilder.append("  FROM t_perm_bizroledisperm disfuncp ");
            List<Object> params = new ArrayList<>();
            params.add(Long.valueOf(bizRoleId));
            // The same fixed permission item is used by every grant and forbid query of the
            // usable-entity path, so forbids remove exactly what grants for that item added.
            stringBuilder.append("  WHERE disfuncp.fid = ? AND disfuncp.fpermitemid= '47150e89000000ac' ") ;
            if(StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                stringBuilder.append(" and disfuncp.FBIZAPPID in (").append(inParams(oriAppIdQuerySetStr, params)).append(") ");
            }
            roleDisfuncPermDS = DB.queryDataSet(algoKeyPrefix + "bizRoleDisfuncPermDS", DBRoute.permission, stringBuilder.toString(),
                    params.toArray());



            /**第二步：查询应用以及云信息*/
            stringBuilder.setLength(0);
            stringBuilder.append(" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
            stringBuilder.append("  app.fid app_id, app.fnumber app_num, b.fname app_name ");
            stringBuilder.append("  FROM t_meta_bizapp app ");
            stringBuilder.append("  INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) ");
            stringBuilder.append("  INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
            stringBuilder.append("  WHERE app.FDEPLOYSTATUS = '2' ");
            params.clear();
            params.add(localeId);
            params.add(localeId);
            if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append(" and app.fid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, stringBuilder.toString(), params.toArray());
            // Keeps forbids whose app is deployed and adds cloud and app columns, giving the same
            // cloud and app keys the grant steps used.
            tempDS = roleDisfuncPermDS.join(cloudAppDS).on("dfp_appid", "app_id").select(new String[] {"dfp_entnum"}, new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();

            /**第三步：查询实体关于单据类型的信息*/
            stringBuilder.setLength(0);
            stringBuilder.append(" SELECT entd.FID entd_id, entd.FNumber entd_num ");
            stringBuilder.append(" FROM t_meta_entitydesign entd ");
            stringBuilder.append(" WHERE entd.FISTEMPLATE = '0' ");//过滤不要模板
            stringBuilder.append(" AND entd.FTYPE = '0' ");//类型为单据
            //bob3.1
            params.clear();
            if(StringUtils.isNotEmpty(modelTypeSetStr)) {
                stringBuilder.append(" AND entd.FMODELTYPE IN(").append(inParams(modelTypeSetStr, params)).append(") ");
            }

            if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append(" AND entd.fbizappid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, stringBuilder.toString(), params.toArray());
            // Keeps forbids whose entity is a non-template design of type '0', carrying the entity
            // number used for removal.
            finalDS = tempDS.join(entityDS).on("dfp_entnum", "entd_num").select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}, new String[] {"entd_num", "entd_id"}).finish();

            while(finalDS.hasNext()){
                Row data = finalDS.next();
                String cloudId = data.getString("cloudl_id");
                String appId = data.getString("app_id");
                String entityNum = data.getString("entd_num");
                // Removal cleans up empty levels: returning null from computeIfPresent deletes the
                // key. Example: {C:{A:{E1}}} with forbid (C, A, E1) removes E1, then A, whose set
                // is empty, then C, whose map is empty; cloud or app keys absent from the map are
                // left alone.
                allRelMap.computeIfPresent(cloudId, (cloudKey, appValue) -> {
                    appValue.computeIfPresent(appId, (appKey, entityValue) -> {
                        entityValue.remove(entityNum);
                        if(entityValue.size() == 0)
                            return null;
                        return entityValue;
                    });
                    if (appValue.size() == 0)
                        return null;
                    return appValue;
                });
            }


        }finally {
            // Closes every dataset this step opened.
            PermCommonUtil.closeDataSet(roleDisfuncPermDS, cloudAppDS, entityDS, tempDS, finalDS);
        }

    }

    /**
     * 业务角色下的通用角色关系
     * @param entityNumIdMap
     * @param allRelMap
     * @param cloudMap
     * @param appMap
     * @param entityMap
     * @param algoKeyPrefix
     * @param bizRoleId
     * @param localeId
     * @param modelTypeSetStr
     * @param appIdQuerySetStr
     * @param oriAppIdQuerySetStr
     */
    private static void getUsableEntInfoByBusiComRoleForSingleBizRole(Map<String, String> entityNumIdMap, Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> cloudMap, Map<String, String> appMap, Map<String, String> entityMap, String algoKeyPrefix, String bizRoleId, String localeId, String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {

        //业务角色的通用角色下的功能权限
        DataSet comRolePermDS = null;
        DataSet cloudAppDS = null;
        DataSet entityDS = null;
        DataSet finalDS = null;
        DataSet tempDS = null;

        try{

            //拿到通用角色下的所有功能权限实体关系

            StringBuilder stringBuilder = new StringBuilder();
            // Distinct app and entity pairs granted for the fixed permission item by the enabled
            // common roles linked to the selected business role.
            stringBuilder.append(" select distinct d.fbizappid brcr_appid, d.fentitytypeid brcr_entnum ");
            stringBuilder.append(" from t_perm_bizrolecomrole a ");
            stringBuilder.append(" join t_perm_role b on a.froleid=b.fid ");
            stringBuilder.append(" join t_perm_rolepermdetial d on b.fid=d.froleid ");
            stringBuilder.append(" WHERE a.fid = ? ") ;
            stringBuilder.append(" AND b.fenable = '1'");
            stringBuilder.append(" AND d.fpermitemid = '47150e89000000ac' ") ;
            List<Object> params = new ArrayList<>();
            params.add(Long.valueOf(bizRoleId));
            //bob1
            if(StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                stringBuilder.append(" and d.fbizappid in (").append(inParams(oriAppIdQuerySetStr, params)).append(") ");
            }
            comRolePermDS = DB.queryDataSet(algoKeyPrefix + "comRolePermDS", DBRoute.permission, stringBuilder.toString(),
                    params.toArray());



            /**第二步：查询应用以及云信息*/
            stringBuilder.setLength(0);
            stringBuilder.append(" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
            stringBuilder.append(" app.fid app_id, app.fnumber app_num, app.findustry app_industry, b.fname app_name ");
            stringBuilder.append(" FROM t_meta_bizapp app ");
            stringBuilder.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) ");
            stringBuilder.append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
            stringBuilder.append(" WHERE app.FDEPLOYSTATUS = '2' ");  //部署状态为成功
            params.clear();
            params.add(localeId);
            params.add(localeId);
            if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append(" AND app.fid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, stringBuilder.toString(), params.toArray());
            // Keeps pairs whose app is deployed and adds the cloud and app columns
            // getUsableEntInfoWrapResult reads.
            tempDS = comRolePermDS.join(cloudAppDS).on("brcr_appid", "app_id").select(new String[] {"brcr_entnum"}, new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();

            /**第三步：查询实体关于单据类型的信息*/
            stringBuilder.setLength(0);
            stringBuilder.append(" SELECT entd.FID entd_id, entd.FNumber entd_num, b.fname entd_name ");
            stringBuilder.append(" FROM t_meta_entitydesign entd ");
            stringBuilder.append(" INNER JOIN t_meta_entitydesign_l b on (entd.fid = b.fid and b.FLOCALEID = ?) ");
            stringBuilder.append(" WHERE entd.FISTEMPLATE = '0' ");//过滤不要模板
            stringBuilder.append(" AND entd.FTYPE = '0' ");//类型为单据
            //bob3.1
            params.clear();
            params.add(localeId);
            if(StringUtils.isNotEmpty(modelTypeSetStr)) {
                stringBuilder.append(" AND entd.FMODELTYPE IN(").append(inParams(modelTypeSetStr, params)).append(") ");
            }

            if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append(" AND entd.fbizappid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, stringBuilder.toString(), params.toArray());
            // Adds the entity's id and localized name; the selected column names match those
            // getUsableEntInfoWrapResult expects.
            finalDS = tempDS.join(entityDS).on("brcr_entnum", "entd_num").select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_name"}, new String[] {"entd_num", "entd_id", "entd_name"}).finish();

            while(finalDS.hasNext()){
                Row row = finalDS.next();
                // Each row adds one entity under its cloud and app and registers its names.
                getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
            }



        }finally {
            PermCommonUtil.closeDataSet(comRolePermDS, cloudAppDS, entityDS, tempDS, finalDS);
        }


    }

    /**
     * 业务角色功能权限
     * @param entityNumIdMap
     * @param allRelMap
     * @param cloudMap
     * @param appMap
     * @param entityMap
     * @param algoKeyPrefix
     * @param bizRoleId
     * @param localeId
     * @param modelTypeSetStr
     * @param appIdQuerySetStr
     * @param oriAppIdQuerySetStr
     */
    private static void getUsableEntInfoByBusiRoleBcForSingleBizRole(Map<String, String> entityNumIdMap, Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> cloudMap, Map<String, String> appMap, Map<String, String> entityMap, String algoKeyPrefix,String bizRoleId, String localeId, String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {


        //业务角色功能权限
        DataSet bizRolePermDS = null;
        DataSet entityDS = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        DataSet tempDS = null;


        try{

            StringBuilder stringBuilder = new StringBuilder();
            // Entities the selected business role grants directly for the fixed permission item,
            // limited to original app ids when a filter is set.
            stringBuilder.append(" SELECT fbizappid brp_appid, fentitytypeid brp_entnum ");
            stringBuilder.append("  FROM t_perm_bizroleperm ");
            List<Object> params = new ArrayList<>();
            params.add(Long.valueOf(bizRoleId));
            stringBuilder.append("  WHERE fid = ? AND fpermitemid= '47150e89000000ac' ") ;
            if(StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                stringBuilder.append(" and fbizappid in (").append(inParams(oriAppIdQuerySetStr, params)).append(") ");
            }
            bizRolePermDS = DB.queryDataSet(algoKeyPrefix + "bizRolePermDS", DBRoute.permission, stringBuilder.toString(),
                    params.toArray());


            /**第二步：查询应用以及云信息*/
            stringBuilder.setLength(0);
            stringBuilder.append(" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
            stringBuilder.append("  app.fid app_id, app.fnumber app_num, b.fname app_name ");
            stringBuilder.append("  FROM t_meta_bizapp app ");
            stringBuilder.append("  INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) ");
            stringBuilder.append("  INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
            stringBuilder.append("   WHERE app.FDEPLOYSTATUS = '2' ");
            params.clear();
            params.add(localeId);
            params.add(localeId);
            if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append(" and app.fid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, stringBuilder.toString(), params.toArray());
            // Keeps grants whose app is deployed and adds cloud and app columns.
            tempDS = bizRolePermDS.join(cloudAppDS).on("brp_appid", "app_id").select(new String[] {"brp_entnum"}, new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();


            /**第三步：查询实体关于单据类型的信息*/
            stringBuilder.setLength(0);
            stringBuilder.append(" SELECT entd.FID entd_id, entd.FNumber entd_num, b.fname entd_name ");
            stringBuilder.append(" FROM t_meta_entitydesign entd ");
            stringBuilder.append(" INNER JOIN t_meta_entitydesign_l b on (entd.fid = b.fid and b.FLOCALEID = ?) ");
            stringBuilder.append(" WHERE entd.FISTEMPLATE = '0' ");//过滤不要模板
            stringBuilder.append(" AND entd.FTYPE = '0' ");//类型为单据
            //bob3.1

            params.clear();
            params.add(localeId);
            if(StringUtils.isNotEmpty(modelTypeSetStr)) {
                stringBuilder.append(" AND entd.FMODELTYPE IN(").append(inParams(modelTypeSetStr, params)).append(") ");
            }
            if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append(" AND entd.fbizappid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, stringBuilder.toString(), params.toArray());
            // Adds the entity's id and localized name for the result rows.
            finalDS = tempDS.join(entityDS).on("brp_entnum", "entd_num").select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}, new String[]{"entd_num", "entd_id", "entd_name"}).finish();


            while(finalDS.hasNext()){
                Row row = finalDS.next();
                // Each row is written into the shared maps.
                getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
            }

        }finally {
            PermCommonUtil.closeDataSet(bizRolePermDS, cloudAppDS, entityDS, tempDS, finalDS);
        }

    }


    /**
     * 未开启单业务角色切换，汇总用户可用的实体
     * 1、用户直接授权功能权限
     * 2、用户通用角色功能权限
     * 3、用户组通用角色功能权限
     * 4、业务角色关联的通用角色功能权限
     * 5、业务角色功能权限
     * 6、用户组业务角色功能权限
     * 7、排除业务角色禁止的功能权限
     * 8、排除用户组业务角色禁止的功能权限
     * 9、排除用户直接禁止的功能权限
     *
     * @param userId
     * @param entityNumIdMap
     * @param allRelMap
     * @param cloudMap
     * @param appMap
     * @param entityMap
     * @param algoKeyPrefix
     * @param modelTypeSetStr
     * @param appIdQuerySetStr
     * @param oriAppIdQuerySetStr
     */
    private static void getUsableEntInfoByUserPerm(Long userId, Map<String, String> entityNumIdMap, Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> cloudMap, Map<String, String> appMap, Map<String, String> entityMap, String algoKeyPrefix, String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr, Set<String> oriAppIdQuerySet) {
        //语言参数获取
        String localeId = RequestContext.get().getLang().name();
        // Language for every localized join in this path; an empty name falls back to
        // DEFAULT_LANG.
        if (StringUtils.isEmpty(localeId)) {
            localeId = DEFAULT_LANG;
        }
        DataSet cloudAppDSForDir = null;
        DataSet cloudAppDSForComRole = null;
        DataSet cloudAppDSForUsrGrpComRole = null;
        DataSet cloudAppDSForBizRolePerm = null;
        DataSet cloudAppDSForUsrGrpBizRolePerm = null;
        DataSet cloudAppDSForBizComRolePerm = null;
        DataSet cloudAppDSForBizRoleDisPerm = null;
        DataSet cloudAppDSForUsrGrpBizRoleDisPerm = null;
        DataSet cloudAppDSForDisFun = null;
        DataSet entityDSForDir = null;
        DataSet entityDSForComRole = null;
        DataSet entityDSForUsrGrpComRole = null;
        DataSet entityDSForBizRolePerm = null;
        DataSet entityDSForUsrGrpBizRolePerm = null;
        DataSet entityDSForBizComRolePerm = null;
        DataSet entityDSForBizRoleDisPerm = null;
        DataSet entityDSForUsrGrpBizRoleDisPerm = null;
        DataSet entityDSForDisFun = null;
        DataSet userPermDS = null;
        DataSet finalDS = null;
        DataSet tempDS = null;
        // Loads the common role ids reached through the user's business roles; the future is read
        // in getUsableEntInfoByBusiRoleCommrole.
        Callable<Set<String>> roleIDsCallable = new Callable<Set<String>>() {
            public Set<String> call() throws Exception {
                return BizRoleService.getCommRoleIdsByUserID(userId);
            }
        };


        // The current RequestContext is handed to the pool with the task.
        Future<Set<String>> bizCommRoleIdFuture = pool.submit(roleIDsCallable, RequestContext.get());

        // The direct-grant step runs here; afterwards the method runs the common-role, user-group
        // common-role, business-role common-role, business-role and user-group business-role grant
        // steps, and then the business-role, user-group business-role and user forbid steps, so
        // forbids remove entities whichever grant added them.
        try{
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
            stringBuilder.append(" app.fid app_id, app.fnumber app_num, b.fname app_name ");
            stringBuilder.append(" FROM t_meta_bizapp app ");
            stringBuilder.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) ");
            stringBuilder.append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
            stringBuilder.append(" WHERE app.FDEPLOYSTATUS = '2' ");
            List<Object> params = new ArrayList<>();
            params.add(localeId);
            params.add(localeId);
            if(StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append(" and app.fid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            // One cloud and app query serves all nine steps; each step gets its own copy because
            // each closes the datasets passed to it.
            cloudAppDSForDir = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, stringBuilder.toString(), params.toArray());
            cloudAppDSForComRole = cloudAppDSForDir.copy();
            cloudAppDSForUsrGrpComRole = cloudAppDSForDir.copy();
            cloudAppDSForBizRolePerm = cloudAppDSForDir.copy();
            cloudAppDSForUsrGrpBizRolePerm = cloudAppDSForDir.copy();
            cloudAppDSForBizComRolePerm = cloudAppDSForDir.copy();
            cloudAppDSForBizRoleDisPerm = cloudAppDSForDir.copy();
            cloudAppDSForUsrGrpBizRoleDisPerm = cloudAppDSForDir.copy();
            cloudAppDSForDisFun = cloudAppDSForDir.copy();
            stringBuilder.setLength(0);
            stringBuilder.append(" SELECT entd.FID entd_id, entd.FNumber entd_num, b.fname entd_name ");
            stringBuilder.append(" FROM t_meta_entitydesign entd ");
            stringBuilder.append(" INNER JOIN t_meta_entitydesign_l b on (entd.fid = b.fid and b.FLOCALEID = ?) ");
            stringBuilder.append(" WHERE entd.FISTEMPLATE = '0' ");// 过滤不要模板
            stringBuilder.append(" AND entd.FTYPE = '0' ");// 类型为单据
            params.clear();
            params.add(localeId);
            if (StringUtils.isNotEmpty(modelTypeSetStr)) {
                stringBuilder.append(" AND entd.FMODELTYPE IN(").append(inParams(modelTypeSetStr, params)).append(") ");
            }
            if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
                stringBuilder.append(" AND entd.fbizappid in (").append(inParams(appIdQuerySetStr, params)).append(") ");
            }
            // The entity design query is copied the same way, one copy per step.
            entityDSForDir = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, stringBuilder.toString(), params.toArray());
            entityDSForComRole = entityDSForDir.copy();
            entityDSForUsrGrpComRole = entityDSForDir.copy();
            entityDSForBizRolePerm = entityDSForDir.copy();
            entityDSForUsrGrpBizRolePerm = entityDSForDir.copy();
            entityDSForBizComRolePerm = entityDSForDir.copy();
            entityDSForBizRoleDisPerm = entityDSForDir.copy();
            entityDSForUsrGrpBizRoleDisPerm = entityDSForDir.copy();
            entityDSForDisFun = entityDSForDir.copy();



            StringBuilder userPermSql = new StringBuilder();
            userPermSql.append("select distinct fentitytypeid upd_entnum, fbizappid upd_appid");
            userPermSql.append(" from t_perm_userpermdetail");
            // Direct grants for the fixed permission item whose app and entity are not blank and
            // whose dimension id is positive.
            userPermSql.append(" where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid = '47150e89000000ac' and fdimid > 0 ");
            params.clear();
            params.add(userId);
            if(StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                userPermSql.append(" and fbizappid in (").append(inParams(oriAppIdQuerySetStr, params)).append(") ");
            }
            userPermDS = DB.queryDataSet(algoKeyPrefix + "userPermDS", DBRoute.permission, userPermSql.toString(), params.toArray());
            // Keeps direct grants whose app is deployed and adds cloud and app columns.
            tempDS = userPermDS.join(cloudAppDSForDir).on("upd_appid", "app_id").select(new String[] {"upd_entnum"}, new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();
            finalDS = tempDS.join(entityDSForDir).on("upd_entnum", "entd_num").select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}, new String[] {"entd_num", "entd_id", "entd_name"}).finish();

            while(finalDS.hasNext()){
                Row row = finalDS.next();
                getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
            }
        }finally {
            // Closes only the datasets of the direct step; the copies made above are closed by the
            // steps they are passed to.
            PermCommonUtil.closeDataSet(userPermDS, cloudAppDSForDir, entityDSForDir, tempDS, finalDS);
        }

        //查询角色相关的功能权限
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        //2.1
        getUsableEntInfoByCommrole(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix, cloudAppDSForComRole, entityDSForComRole, enableValidateTime, oriAppIdQuerySetStr, oriAppIdQuerySet);
        //2.2
        getUsableEntInfoByUsrGrpCommrole(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix, cloudAppDSForUsrGrpComRole, entityDSForUsrGrpComRole, enableValidateTime, oriAppIdQuerySetStr);
        //2.3
        getUsableEntInfoByBusiRoleCommrole(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix, cloudAppDSForBizComRolePerm, entityDSForBizComRolePerm, bizCommRoleIdFuture,oriAppIdQuerySetStr);
        //2.4
        getUsableEntInfoByBusiRoleBc(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix, cloudAppDSForBizRolePerm, entityDSForBizRolePerm,enableValidateTime, oriAppIdQuerySetStr);
        //2.5
        getUsableEntInfoByUsrGrpBusiRoleBc(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix, cloudAppDSForUsrGrpBizRolePerm, entityDSForUsrGrpBizRolePerm,enableValidateTime, oriAppIdQuerySetStr);
        //2.6
        getUsableEntInfoByBusiRoleForbid(userId, allRelMap, algoKeyPrefix, cloudAppDSForBizRoleDisPerm, entityDSForBizRoleDisPerm,enableValidateTime, oriAppIdQuerySetStr);
        //2.7
        getUsableEntInfoByUsrGrpBusiRoleForbid(userId, allRelMap, algoKeyPrefix, cloudAppDSForUsrGrpBizRoleDisPerm, entityDSForUsrGrpBizRoleDisPerm,enableValidateTime, oriAppIdQuerySetStr);
        //2.8
        getUsableEntInfoByUserForbid(userId, allRelMap, algoKeyPrefix, cloudAppDSForDisFun, entityDSForDisFun, oriAppIdQuerySetStr);

    }

    /**
     * Removes entities the user is personally forbidden for the fixed permission item, matched
     * through deployed apps and entity designs.
     */
    private static void getUsableEntInfoByUserForbid(Long userId,
                                                     Map<String, Map<String, Set<String>>> allRelMap, String algoKeyPrefix,
                                                     DataSet cloudAppDSForDisFun, DataSet entityDSForDisFun, String oriAppIdQuerySetStr) {

        DataSet disfuncPermDS = null;
        DataSet finalDS = null;
        DataSet tempDS = null;
        try{


            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" SELECT disfuncp.fentitytypeid dfp_entnum, disfuncp.FBIZAPPID dfp_appid ");
            stringBuilder.append(" FROM t_perm_disfunperm disfuncp ");
            // Forbids are read for this user only and limited to original app ids when a filter is
            // set.
            stringBuilder.append(" WHERE disfuncp.FUSERID = ? AND disfuncp.fpermitemid= '47150e89000000ac' ") ;
            List<Object> params = new ArrayList<>();
            params.add(userId);
            if(StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                stringBuilder.append(" and disfuncp.FBIZAPPID in (").append(inParams(oriAppIdQuerySetStr, params)).append(") ");
            }
            disfuncPermDS = DB.queryDataSet(algoKeyPrefix + "disfuncPermDS", DBRoute.permission, stringBuilder.toString(),
                    params.toArray());

            // Adds the cloud and app keys that the grant steps used, so removal finds the same
            // buckets.
            tempDS = disfuncPermDS.join(cloudAppDSForDisFun).on("dfp_appid", "app_id").select(new String[] {"dfp_entnum"}, new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();

            finalDS = tempDS.join(entityDSForDisFun).on("dfp_entnum", "entd_num").select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}, new String[] {"entd_num", "entd_id"}).finish();

            while(finalDS.hasNext()){
                Row data = finalDS.next();
                String cloudId = data.getString("cloudl_id");
                String appId = data.getString("app_id");
                String entityNum = data.getString("entd_num");
                // Removes the entity and drops app and cloud entries left empty, as in the single
                // business role forbid step.
                allRelMap.computeIfPresent(cloudId, (cloudKey, appValue) -> {
                    appValue.computeIfPresent(appId, (appKey, entityValue) -> {
                        entityValue.remove(entityNum);
                        if(entityValue.size() == 0)
                            return null;
                        return entityValue;
                    });
                    if (appValue.size() == 0)
                        return null;
                    return appValue;
                });
            }
        }finally {
            // Closes the copies passed in, which were made for this step alone.
            PermCommonUtil.closeDataSet(disfuncPermDS, cloudAppDSForDisFun, entityDSForDisFun, tempDS, finalDS);
        }


    }

    /**
     * Removes entities forbidden by business roles assigned to any user group the user belongs to,
     * for the fixed permission item.
     */
    private static void getUsableEntInfoByUsrGrpBusiRoleForbid(Long userId,
                                                               Map<String, Map<String, Set<String>>> allRelMap, String algoKeyPrefix,
                                                               DataSet cloudAppDSForBizRoleDisPerm, DataSet entityDSForBizRoleDisPerm,boolean enableValidateTime, String oriAppIdQuerySetStr) {
        DataSet bizDisPermDS = null;
        DataSet finalDS = null;
        DataSet tempDS = null;
        try {
            StringBuilder bizDispermSqlSB = new StringBuilder();
            bizDispermSqlSB.append(" select c.fentitytypeid pbdp_entnum, c.fbizappid pbdp_appid ");
            bizDispermSqlSB.append(" from t_perm_usrgrpbizrole a ");
            bizDispermSqlSB.append(" inner join t_sec_usergroupstaff b on b.fusergroupid = a.fusrgrpid ");
            bizDispermSqlSB.append(" inner join t_perm_bizroledisperm c on c.fid = a.fbizroleid ");
            // The user is found through group membership, then the group's business roles, then
            // their forbid rows.
            bizDispermSqlSB.append("  where b.fuserid  = ? and c.fpermitemid ='47150e89000000ac' ");
            List<Object> params = new ArrayList<>();
            params.add(userId);
            if(StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                bizDispermSqlSB.append(" and c.fbizappid in (").append(inParams(oriAppIdQuerySetStr, params)).append(") ");
            }
            bizDisPermDS = DB.queryDataSet(algoKeyPrefix + "bizDisPermDS", DBRoute.permission, bizDispermSqlSB.toString(),
                    params.toArray());
            tempDS = bizDisPermDS.join(cloudAppDSForBizRoleDisPerm).on("pbdp_appid", "app_id").select(new String[] {"pbdp_entnum"}, new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();
            finalDS = tempDS.join(entityDSForBizRoleDisPerm).on("pbdp_entnum", "entd_num").select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}, new String[] {"entd_num", "entd_id"}).finish();

            while(finalDS.hasNext()){
                Row data = finalDS.next();
                String cloudId = data.getString("cloudl_id");
                String appId = data.getString("app_id");
                String entityNum = data.getString("entd_num");
                // Removes the entity and prunes empty app and cloud entries.
                allRelMap.computeIfPresent(cloudId, (cloudKey, appValue) -> {
                    appValue.computeIfPresent(appId, (appKey, entityValue) -> {
                        entityValue.remove(entityNum);
                        if(entityValue.size() == 0)
                            return null;
                        return entityValue;
                    });
                    if (appValue.size() == 0) {
                        return null;
                    }
                    return appValue;
                });
            }
        } finally {
            PermCommonUtil.closeDataSet(bizDisPermDS, cloudAppDSForBizRoleDisPerm, entityDSForBizRoleDisPerm, tempDS, finalDS);
        }
    }

    /**
     * Removes entities forbidden by business roles assigned to the user; with validity checking
     * on, only assignments inside their time window count.
     */
    private static void getUsableEntInfoByBusiRoleForbid(Long userId,
                                                         Map<String, Map<String, Set<String>>> allRelMap, String algoKeyPrefix,
                                                         DataSet cloudAppDSForBizRoleDisPerm, DataSet entityDSForBizRoleDisPerm,boolean enableValidateTime, String oriAppIdQuerySetStr) {
        DataSet bizDisPermDS = null;
        DataSet finalDS = null;
        DataSet tempDS = null;
        try{
            StringBuilder bizDispermSqlSB = new StringBuilder("SELECT pbdp.fentitytypeid pbdp_entnum, pbdp.FBIZAPPID pbdp_appid ");
            bizDispermSqlSB.append(" FROM t_perm_bizroledisperm pbdp INNER JOIN t_perm_userbizrole pub");
            bizDispermSqlSB.append(" ON pbdp.FID = pub.FBIZROLEID WHERE pub.FUSERID = ? AND pbdp.fpermitemid= '47150e89000000ac' ") ;
            List<Object> params = new ArrayList<>();
            params.add(userId);
            if(StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                bizDispermSqlSB.append(" and pbdp.FBIZAPPID in (").append(inParams(oriAppIdQuerySetStr, params)).append(") ");
            }
            if (enableValidateTime) {
                // Same window rule as in getAppUser: inside start and end, both null, open end
                // already started, or open start not yet ended.
                bizDispermSqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
                        .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )").append(')');
            }
            bizDisPermDS = DB.queryDataSet(algoKeyPrefix + "bizDisPermDS", DBRoute.permission, bizDispermSqlSB.toString(),
                    params.toArray());

            tempDS = bizDisPermDS.join(cloudAppDSForBizRoleDisPerm).on("pbdp_appid", "app_id").select(new String[] {"pbdp_entnum"}, new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();
            finalDS = tempDS.join(entityDSForBizRoleDisPerm).on("pbdp_entnum", "entd_num").select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}, new String[] {"entd_num", "entd_id"}).finish();

            while(finalDS.hasNext()){
                Row data = finalDS.next();
                String cloudId = data.getString("cloudl_id");
                String appId = data.getString("app_id");
                String entityNum = data.getString("entd_num");
                // Removes the entity and prunes empty app and cloud entries.
                allRelMap.computeIfPresent(cloudId, (cloudKey, appValue) -> {
                    appValue.computeIfPresent(appId, (appKey, entityValue) -> {
                        entityValue.remove(entityNum);
                        if(entityValue.size() == 0)
                            return null;
                        return entityValue;
                    });
                    if (appValue.size() == 0) {
                        return null;
                    }
                    return appValue;
                });
            }
        }finally {
            PermCommonUtil.closeDataSet(bizDisPermDS, cloudAppDSForBizRoleDisPerm, entityDSForBizRoleDisPerm, tempDS, finalDS);
        }
    }

    /**
     * Adds entities granted by business roles of the user's groups for the fixed permission item.
     */
    private static void getUsableEntInfoByUsrGrpBusiRoleBc(Long userId, Map<String, String> entityNumIdMap,
                                                           Map<String, Map<String, Set<String>>> allRelMap,
                                                           Map<String, String> cloudMap,
                                                           Map<String, String> appMap,
                                                           Map<String, String> entityMap,
                                                           String algoKeyPrefix,
                                                           DataSet cloudAppDSForBizRolePerm,
                                                           DataSet entityDSForBizRolePerm,boolean enableValidateTime, String oriAppIdQuerySetStr) {
        DataSet bizPermDS = null;
        DataSet finalDS = null;
        DataSet tempDS = null;
        try {
            StringBuilder bizpermSqlSB = new StringBuilder();
            bizpermSqlSB.append("select c.fentitytypeid pbp_entnum, c.FBIZAPPID pbp_appid");
            bizpermSqlSB.append(" from t_perm_usrgrpbizrole a ");
            bizpermSqlSB.append(" inner join t_sec_usergroupstaff b on b.fusergroupid = a.fusrgrpid ");
            bizpermSqlSB.append(" inner join t_perm_bizroleperm c on c.fid = a.fbizroleid ");
            // The user is found through group membership, then the group's business roles, then
            // their grant rows.
            bizpermSqlSB.append(" where b.fuserid  = ? and c.fpermitemid ='47150e89000000ac' ");
            //bob1
            List<Object> params = new ArrayList<>();
            params.add(userId);
            if(StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                bizpermSqlSB.append(" and c.FBIZAPPID in (").append(inParams(oriAppIdQuerySetStr, params)).append(") ");
            }

            bizPermDS = DB.queryDataSet(algoKeyPrefix + "bizPermDS", DBRoute.permission, bizpermSqlSB.toString(),
                    params.toArray());
            tempDS = bizPermDS.join(cloudAppDSForBizRolePerm).on("pbp_appid", "app_id").select(new String[] {"pbp_entnum"}, new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();
            // Adds entity id and name for getUsableEntInfoWrapResult.
            finalDS = tempDS.join(entityDSForBizRolePerm).on("pbp_entnum", "entd_num").select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}, new String[] {"entd_num", "entd_id", "entd_name"}).finish();
            while(finalDS.hasNext()){
                Row row = finalDS.next();
                getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
            }
        } finally {
            PermCommonUtil.closeDataSet(bizPermDS, cloudAppDSForBizRolePerm, entityDSForBizRolePerm, tempDS, finalDS);
        }
    }

    /**
     * Adds entities granted by business roles assigned to the user; with validity checking on,
     * only assignments inside their time window count.
     */
    private static void getUsableEntInfoByBusiRoleBc(Long userId, Map<String, String> entityNumIdMap,
                                                     Map<String, Map<String, Set<String>>> allRelMap,
                                                     Map<String, String> cloudMap,
                                                     Map<String, String> appMap,
                                                     Map<String, String> entityMap,
                                                     String algoKeyPrefix,
                                                     DataSet cloudAppDSForBizRolePerm,
                                                     DataSet entityDSForBizRolePerm,boolean enableValidateTime, String oriAppIdQuerySetStr) {
        DataSet bizPermDS = null;
        DataSet finalDS = null;
        DataSet tempDS = null;
        try{
            StringBuilder bizpermSqlSB = new StringBuilder("SELECT pbp.fentitytypeid pbp_entnum, pbp.FBIZAPPID pbp_appid");
            bizpermSqlSB.append(" FROM t_perm_bizroleperm pbp INNER JOIN t_perm_userbizrole pub ON (pbp.FID = pub.FBIZROLEID)");
            bizpermSqlSB.append(" WHERE pub.FUSERID = ? AND pbp.fpermitemid= '47150e89000000ac' ");
            List<Object> params = new ArrayList<>();
            params.add(userId);
            if(StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                bizpermSqlSB.append(" and pbp.FBIZAPPID in (").append(inParams(oriAppIdQuerySetStr, params)).append(") ");
            }
            // The window rule is appended after the app filter and constrains the role assignment
            // rows.
            if (enableValidateTime) {
                bizpermSqlSB.append(" AND ( NOW() BETWEEN PUB.FSTARTTIME AND PUB.FENDTIME OR (PUB.FSTARTTIME IS NULL AND PUB.FENDTIME IS NULL)")
                        .append(" OR ( NOW() >= PUB.FSTARTTIME AND PUB.FENDTIME IS NULL) OR (PUB.FSTARTTIME IS NULL AND NOW() <=  PUB.FENDTIME )").append(')');
            }
            bizPermDS = DB.queryDataSet(algoKeyPrefix + "bizPermDS", DBRoute.permission, bizpermSqlSB.toString(),
                    params.toArray());
            tempDS = bizPermDS.join(cloudAppDSForBizRolePerm).on("pbp_appid", "app_id").select(new String[] {"pbp_entnum"}, new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();
            finalDS = tempDS.join(entityDSForBizRolePerm).on("pbp_entnum", "entd_num").select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}, new String[] {"entd_num", "entd_id", "entd_name"}).finish();
            while(finalDS.hasNext()){
                Row row = finalDS.next();
                getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
            }
        }finally {
            PermCommonUtil.closeDataSet(bizPermDS, cloudAppDSForBizRolePerm, entityDSForBizRolePerm, tempDS, finalDS);
        }
    }


    /**
     * Adds entities granted by common roles reached through the user's business roles, whose ids
     * come from the pool task.
     */
    private static void getUsableEntInfoByBusiRoleCommrole(Map<String, String> entityNumIdMap, Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> cloudMap, Map<String, String> appMap, Map<String, String> entityMap, String algoKeyPrefix, DataSet cloudAppDSForBizComRolePerm, DataSet entityDSForBizComRolePerm, Future<Set<String>> bizCommRoleIdFuture, String oriAppIdQuerySetStr){

        //查询用户业务角色关联的通用角色的功能权限

        DataSet bizComPermDS = null;
        DataSet finalDS = null;
        DataSet tempDS = null;

        try{
            // Blocks until the pool task finishes; a null or empty id set adds nothing.
            Set<String> bizComRoleIdSet = bizCommRoleIdFuture.get();
            if (bizComRoleIdSet != null && !bizComRoleIdSet.isEmpty()) {

                StringBuilder sqlSb = new StringBuilder("select rolepd.fentitytypeid rolepd_entnum,rolepd.fbizappid rolepd_appid");
                sqlSb.append(" from t_perm_rolepermdetial rolepd ");
                sqlSb.append(" where rolepd.fpermitemid= '47150e89000000ac' ");
                // Role ids are the first parameters, followed by any app ids, matching the
                // placeholder order. Example: roles {r1, r2} and apps "A','B" give two "(?,?)"
                // lists and parameters r1, r2, A, B.
                List<Object> params = new ArrayList<>(bizComRoleIdSet);
                sqlSb.append(" and rolepd.froleid in (").append(String.join(",", Collections.nCopies(bizComRoleIdSet.size(), "?"))).append(")");
                if(StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                    sqlSb.append(" and rolepd.fbizappid in (").append(inParams(oriAppIdQuerySetStr, params)).append(") ");
                }
                bizComPermDS = DB.queryDataSet(algoKeyPrefix + "bizComPermDS", DBRoute.permission, sqlSb.toString(), params.toArray());
                tempDS = bizComPermDS.join(cloudAppDSForBizComRolePerm).on("rolepd_appid", "app_id").select(new String[] {"rolepd_entnum"}, new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();
                finalDS = tempDS.join(entityDSForBizComRolePerm).on("rolepd_entnum", "entd_num").select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}, new String[] {"entd_num", "entd_id", "entd_name"}).finish();

                while(finalDS.hasNext()){
                    Row row = finalDS.next();
                    getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
                }
            }
        } catch (Exception e) {
            // Any failure, including one from the pool task, is logged and the step adds nothing;
            // later steps still run.
            log.error(e);
        } finally {
            // The passed copies are closed in every case.
            PermCommonUtil.closeDataSet(bizComPermDS, cloudAppDSForBizComRolePerm, entityDSForBizComRolePerm, tempDS, finalDS);
        }

    }

    /**
     * Adds entities granted by the user's enabled common roles; with validity checking on, only
     * assignments inside their time window count.
     */
    private static void getUsableEntInfoByCommrole(Long userId,
                                                   Map<String, String> entityNumIdMap,
                                                   Map<String, Map<String, Set<String>>> allRelMap,
                                                   Map<String, String> cloudMap,
                                                   Map<String, String> appMap,
                                                   Map<String, String> entityMap,
                                                   String algoKeyPrefix,
                                                   DataSet cloudAppDSForComRole,
                                                   DataSet entityDSForComRole, boolean enableValidateTime,
                                                   String oriAppIdQuerySetStr, Set<String> oriAppIdQuerySet) {
        DataSet rolePermDS = null;
        DataSet userRoleDS = null;
        DataSet finalDS = null;
        DataSet tempDS = null;
        try {
            String sqlPart = "";
            if (enableValidateTime) {
                // Window rule on the user-role assignment rows, same shape as elsewhere.
                sqlPart = " and (now() between ur.fstarttime and ur.fendtime or (ur.fstarttime is null and  ur.fendtime is null) " +
                        "or  (now() >= ur.fstarttime and ur.fendtime is null) or (ur.fstarttime is null and now() <=  ur.fendtime )) ";
            }

            StringBuilder stringBuilder = new StringBuilder();
            //通过用户筛选出用户所具有的所有通用角色
            stringBuilder.append(" SELECT distinct ur.froleid roleid from t_perm_userrole ur ");
            // Only enabled roles assigned to this user are kept, giving the role ids the
            // permission details are joined on.
            stringBuilder.append(" inner join t_perm_role r on r.fid = ur.froleid ");
            stringBuilder.append(" where ur.fuserid = ? AND r.fenable = '1' ");
            stringBuilder.append(sqlPart);
            userRoleDS = DB.queryDataSet(algoKeyPrefix + "userRoleDS", DBRoute.permission,stringBuilder.toString(), new Object[]{userId});

            stringBuilder.setLength(0);
            stringBuilder.append(" SELECT rolepd.fentitytypeid rolepd_entnum, ");
            stringBuilder.append(" rolepd.fbizappid rolepd_appid, rolepd.fpermitemid rolepd_permitemid,rolepd.froleid roleid ");
            stringBuilder.append(" from t_perm_rolepermdetial rolepd ");
            stringBuilder.append(" where rolepd.fpermitemid = '47150e89000000ac' ");

            List<Object> paramList = new ArrayList<>(10);

            // This step filters by the original app id set directly, one placeholder per id.
            if (null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()) {
                stringBuilder.append(" and rolepd.fbizappid in (").
                        append(String.join(",", Collections.nCopies(oriAppIdQuerySet.size(), "?"))).
                        append(") ");
                for(String oriAppIdQuery : oriAppIdQuerySet){
                    paramList.add(oriAppIdQuery);
                }
            }

            // Permission details for the fixed item across all roles; the join with the user's
            // roles keeps only those roles.
            rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, stringBuilder.toString(), paramList.toArray(new Object[paramList.size()]));

            //这里筛选出对应的权限项，通过通用角色关联
            rolePermDS = rolePermDS.join(userRoleDS).on("roleid","roleid").select(new String[] {"rolepd_entnum","rolepd_appid","rolepd_permitemid"}).finish().distinct();

            // distinct after each join drops repeats that come from several roles granting the
            // same entity.
            tempDS = rolePermDS.join(cloudAppDSForComRole).on("rolepd_appid", "app_id").select(new String[]{"rolepd_entnum"}, new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish().distinct();
            finalDS = tempDS.join(entityDSForComRole).on("rolepd_entnum", "entd_num").select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_name"}, new String[] {"entd_num", "entd_id", "entd_name"}).finish().distinct();
            while(finalDS.hasNext()){
                Row row = finalDS.next();
                getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
            }
        } finally {
            PermCommonUtil.closeDataSet(rolePermDS, cloudAppDSForComRole, entityDSForComRole, tempDS, finalDS);
        }
    }

    /**
     * Adds entities granted by common roles assigned to the user's groups; with validity checking
     * on, only group role assignments inside their time window count.
     */
    private static void getUsableEntInfoByUsrGrpCommrole(Long userId,
                                                         Map<String, String> entityNumIdMap,
                                                         Map<String, Map<String, Set<String>>> allRelMap,
                                                         Map<String, String> cloudMap,
                                                         Map<String, String> appMap,
                                                         Map<String, String> entityMap,
                                                         String algoKeyPrefix,
                                                         DataSet cloudAppDSForComRole,
                                                         DataSet entityDSForComRole,boolean enableValidateTime, String oriAppIdQuerySetStr) {
        DataSet rolePermDS = null;
        DataSet userRoleDS = null;
        DataSet finalDS = null;
        DataSet tempDS = null;
        try {
            String sqlPart = "";
            if (enableValidateTime) {
                // Window rule on the group role assignment rows.
                sqlPart = " and (now() between a.fstarttime and a.fendtime or (a.fstarttime is null and  a.fendtime is null) " +
                        "or  (now() >= a.fstarttime and a.fendtime is null) or (a.fstarttime is null and now() <=  a.fendtime )) ";
            }
            StringBuilder stringBuilder = new StringBuilder();
            //通过用户筛选出用户组所具有的所有通用角色
            stringBuilder.append(" select distinct a.froleid roleid from t_perm_usrgrprole a ");
            // Group membership links the user to the group's common roles; only enabled roles are
            // kept.
            stringBuilder.append(" inner join t_sec_usergroupstaff b on b.fusergroupid =  a.fusrgrpid ");
            stringBuilder.append(" inner join t_perm_role d on d.fid = a.froleid and d.fenable ='1' ");
            stringBuilder.append(" where b.fuserid  = ?  ");
            stringBuilder.append(sqlPart);
            userRoleDS = DB.queryDataSet(algoKeyPrefix + "userRoleDS", DBRoute.permission, stringBuilder.toString(),
                    new Object[]{userId});
            stringBuilder.setLength(0);
            stringBuilder.append(" select rolepd.fentitytypeid rolepd_entnum, ");
            stringBuilder.append(" rolepd.fbizappid rolepd_appid, rolepd.fpermitemid rolepd_permitemid,rolepd.froleid roleid ");
            stringBuilder.append(" from t_perm_rolepermdetial rolepd ");
            stringBuilder.append(" where rolepd.fpermitemid = '47150e89000000ac' ") ;
            List<Object> params = new ArrayList<>();
            if(StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
                stringBuilder.append(" and rolepd.fbizappid in (").append(inParams(oriAppIdQuerySetStr, params)).append(") ");
            }
            rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, stringBuilder.toString(), params.toArray());
            //这里筛选出对应的权限项，通过通用角色关联
            rolePermDS = rolePermDS.join(userRoleDS).on("roleid", "roleid").select(new String[] {"rolepd_entnum", "rolepd_appid", "rolepd_permitemid"}).finish();

            // Keeps permission details whose app is deployed and adds cloud and app columns.
            tempDS = rolePermDS.join(cloudAppDSForComRole).on("rolepd_appid", "app_id").select(new String[] {"rolepd_entnum"}, new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_name"}).finish();
            finalDS = tempDS.join(entityDSForComRole).on("rolepd_entnum", "entd_num").select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_name"}, new String[] {"entd_num", "entd_id", "entd_name"}).finish();

            while(finalDS.hasNext()){
                Row row = finalDS.next();
                getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, row);
            }
        } finally {
            PermCommonUtil.closeDataSet(rolePermDS, cloudAppDSForComRole, entityDSForComRole, tempDS, finalDS);
        }
    }


    /**
     * Writes one result row into the shared maps; the row must carry cloudl_id, cloudl_name,
     * app_id, app_name, entd_id, entd_num and entd_name, which every caller's final select
     * provides.
     */
    private static void getUsableEntInfoWrapResult(Map<String, String> entityNumIdMap, Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> cloudMap, Map<String, String> appMap, Map<String, String> entityMap, Row row) {
        String cloudId = row.getString("cloudl_id");
        String cloudName = row.getString("cloudl_name");
        String appId = row.getString("app_id");
        String appName = row.getString("app_name");
        String entityId = row.getString("entd_id");
        String entityNum = row.getString("entd_num");
        String entityName = row.getString("entd_name");
        //以appMap为准，如果不存在到runtime中获取,如果runtime不存在，用默认
        String appNameFromMap = appMap.get(appId);
        // App names resolve from appMap first, then runtime metadata, then the row's name, and the
        // result is stored so later rows skip the lookup.
        if (StringUtils.isEmpty(appNameFromMap)) {
            String appRuntimeName = getAppName(appId);
            if (StringUtils.isNotEmpty(appRuntimeName))
                appName = appRuntimeName;
            appMap.put(appId, appName);
        }
        String entityNameFromMap = entityMap.get(entityNum);
        // Entity names resolve the same way through getRuntimeFormName; a name already in
        // entityMap is never replaced.
        if (StringUtils.isEmpty(entityNameFromMap)) {
            String entityRuntimeName = getRuntimeFormName(entityNum);
            // 如果在线实体无名称,则使用后台的名称
            if (StringUtils.isNotEmpty(entityRuntimeName))
                entityName = entityRuntimeName;
            entityMap.put(entityNum, entityName);
        }
        cloudMap.put(cloudId, cloudName);
        entityNumIdMap.put(entityNum, entityId);
        // Adds the entity number under its cloud and app, creating buckets on first use; a
        // repeated entity is kept once.
        allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
    }


    /**
     * Same lookup as the other overload, with an org view passed through to the cache.
     */
    public static HasPermDimObjResult getAllPermDimObjs(long userId, String dimType, String orgView, String checkPermAppId, String entityNum, String permItemId) {
        return UserHasPermDimObjCache.getAllHasPermDimObjs(Long.valueOf(userId), dimType, orgView, checkPermAppId, entityNum, permItemId);
    }

    /**
     * Lists every configured function permission that has a known permission item name, with its
     * id, entity id, entity number and item.
     */
    public static List<FuncPermItem> getAllFuncPermItemList() {
        Map<Object, DynamicObject> funcPermMap =
                (Map<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache("perm_functionperm", "id, entitytype_id, permitem_id, entitytypeid", null);
        // No configured function permissions gives an empty list.
        if (CollectionUtils.isEmpty(funcPermMap)) {
            return new ArrayList<>(1);
        }
        Map<String, String> allPermItemIdNameMap = PermItemHelper.getAllPermItemIdNameMap();
        List<FuncPermItem> list = new ArrayList<>(funcPermMap.size());
        FuncPermItem item = null;
        for (Map.Entry<Object, DynamicObject> funcPerm : funcPermMap.entrySet()) {
            String id = (String) funcPerm.getKey();
            DynamicObject value = funcPerm.getValue();
            if (null == value)
                continue;
            String permItemId = value.getString("permitem_id");
            String permItemName = allPermItemIdNameMap.get(permItemId);
            // Entries whose permission item has no name in PermItemHelper's map are left out.
            if (StringUtils.isEmpty(permItemName))
                continue;
            item = new FuncPermItem();
            item.setId(id);
            item.setEntId(value.getString("entitytypeid"));
            item.setEntNum(value.getString("entitytype_id"));
            item.setPermItemId(permItemId);
            item.setPermItemName(permItemName);
            list.add(item);
        }
        return list;
    }
}
