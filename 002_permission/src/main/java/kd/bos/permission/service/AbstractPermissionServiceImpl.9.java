package kd.bos.permission.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.UserScopeResultImpl;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.admin.GetAdminChargeUserReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

public abstract class AbstractPermissionServiceImpl implements PermissionService {

    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

    public HasPermOrgResult getAdminChargeOrgWithParaMap(Long adminUserId, String orgViewType, boolean mustQueryAll,
                                                         Map<String, Object> paraMap) {
        // A Boolean "enableOldAdmin" entry in paraMap overrides the global setting for this call.
        // A null map or a missing key falls back to PermCommonUtil. A value that is not a Boolean
        // throws ClassCastException.
        boolean enableOldAdmin =
                null != paraMap && null != paraMap.get("enableOldAdmin")
                        ? (Boolean)paraMap.get("enableOldAdmin")
                        : PermCommonUtil.hasEnableOldAdmin();

        HasPermOrgResult result = null;
        List<Long> hasPermOrgs = new ArrayList<>();
        // Type "10" returns true. The org list is only filled when mustQueryAll is set; otherwise
        // it is empty.
        if (isAdminUserWithParaMap(adminUserId, "10", paraMap)) {
            if (mustQueryAll) {
                hasPermOrgs = OrgUnitServiceHelper.getAllOrg(orgViewType);
            }
            result = new HasPermOrgResultImpl(true, hasPermOrgs);
            return result;
        }
        // Users that are neither type "10" nor "20" get false with an empty list.
        if (!isAdminUserWithParaMap(adminUserId, "20", paraMap)) {
            result = new HasPermOrgResultImpl(false, hasPermOrgs);
            return result;
        }

        if ("01".equals(orgViewType)) {
            HasPermOrgResult chargeAdminOrgs;
            if(!enableOldAdmin) {
                chargeAdminOrgs =
                    AdminPermCache.getAdminChargeOrgRangeWithParaMap(adminUserId, orgViewType, paraMap);
            } else {
                chargeAdminOrgs = getUserChargeAdminOrgs(adminUserId);
            }

            // The all-org flag stays true here. With mustQueryAll, the result lists every "01"
            // org.
            if (chargeAdminOrgs.hasAllOrgPerm()) {
                if (mustQueryAll) {
                    List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("01");
                    result = new HasPermOrgResultImpl(true, allOrg);
                } else {
                    result = chargeAdminOrgs;
                }
            } else {
                result = new HasPermOrgResultImpl(false, chargeAdminOrgs.getHasPermOrgs());
            }

        } else {
            if(!enableOldAdmin) {
                HasPermOrgResult chargeAdminOrgs =
                    AdminPermCache.getAdminChargeOrgRangeWithParaMap(adminUserId, orgViewType, paraMap);
                if (chargeAdminOrgs.hasAllOrgPerm()) {
                    if (mustQueryAll) {
                        List<Long> allOrg = OrgUnitServiceHelper.getAllOrg(orgViewType);
                        // For views other than "15", the full org list is returned with the
                        // all-org flag set to false. Only "15" keeps the flag true.
                        if (!"15".equals(orgViewType)) {
                            result = new HasPermOrgResultImpl(false, allOrg);
                        } else {
                            result = new HasPermOrgResultImpl(true, allOrg);
                        }
                    } else {
                        result = chargeAdminOrgs;
                    }
                } else {
                    List<Long> permOrgs = chargeAdminOrgs.getHasPermOrgs();
                    if (!"15".equals(orgViewType)) {
                        // The "15" view skips the duty filter and keeps the admin's orgs as they
                        // are.
                        permOrgs = OrgUnitServiceHelper.filterOrgDuty(permOrgs, orgViewType);
                    }

                    result = new HasPermOrgResultImpl(false, permOrgs);
                }
            } else {
                List<Long> bizUnits = new ArrayList<Long>();
                // Old scheme outside the "01" view: orgs come from the perm_admin bizlist. The
                // result is never flagged all-org.
                DynamicObjectCollection doc =
                    QueryServiceHelper.query(PermissionServiceHelper.class.getName(), "perm_admin",
                        "id, bizlist.biznumber orgid", new QFilter[] {new QFilter("user", "=", adminUserId)}, null);

                if (doc != null && doc.size() > 0) {
                    for (int i = 0; i < doc.size(); i++) {
                        DynamicObject dObj = doc.get(i);
                        Long orgId = dObj.getLong("orgid");
                        // Rows whose orgid reads as 0 are skipped.
                        if (orgId != 0) {
                            bizUnits.add(orgId);
                        }
                    }
                }

                if (!"15".equals(orgViewType)) {
                    List<Long> filterOrgDuty = OrgUnitServiceHelper.filterOrgDuty(bizUnits, orgViewType);
                    result = new HasPermOrgResultImpl(false, filterOrgDuty);

                } else {
                    result = new HasPermOrgResultImpl(false, bizUnits);
                }
            }
        }

        return result;
    }

    /**
     * 面向旧管理员体系，获取可授权的行政组织 在未启用扩展管理员类型的情况下有用
     */
    private HasPermOrgResult getUserChargeAdminOrgs(Long adminUserId) {
        HasPermOrgResult result = null;
        DynamicObject admin = null;
        List<Long> adminOrgs = new ArrayList<Long>();

        try {
            // 获取管理员分配的管理员信息
            admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin",
                new QFilter[] {new QFilter("user", "=", adminUserId)});
        } catch (Exception e) {
            logger.error("查询管理员查询失败", e);
        }

        // 若管理员查询为null，则直接返回结果
        if (admin == null) {
            return new HasPermOrgResultImpl(false, adminOrgs);
        }

        Long userId = admin.getLong("user_id");
        // 判断管理员有无平台管理员权限，若有则不需再查询其他信息
        if (isAdminUser(userId, "10")) {
            return new HasPermOrgResultImpl(true, adminOrgs);
        }

        DynamicObjectCollection adminOrgCollection = admin.getDynamicObjectCollection("entry_adminorg");
        // 判断行政组织是否为空，空则往上查询管理员的管理员分配
        if (adminOrgCollection != null && !adminOrgCollection.isEmpty()) {
            // 遍历组织，放入
            Iterator<DynamicObject> iterator = adminOrgCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject adminOrgEntryRow = iterator.next();
                long adminOrgID = adminOrgEntryRow.getLong("adminorg_id");
                adminOrgs.add(adminOrgID);
            }
            result = new HasPermOrgResultImpl(false, adminOrgs);
        } else {
            // 递归获取父级管理员的行政组织
            String parentAdminID = admin.getString("parent_id");
            // The parent walk stops at the first admin with admin orgs, at a type "10" user, or at
            // a missing row.
            result = getUserChargeAdminOrgs(parentAdminID);
        }
        return result;
    }

    /**
     * 面向旧管理员体系，获取可查看的行政组织 在未启用扩展管理员类型的情况下有用
     *
     * @param adminID 管理员分配的id
     */
    private HasPermOrgResult getUserChargeAdminOrgs(String adminID) {
        HasPermOrgResult result = null;
        DynamicObject admin = null;
        List<Long> adminOrgs = new ArrayList<Long>();

        try {
            // 获取管理员分配的管理员信息
            admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin",
                new QFilter[] {new QFilter("id", "=", adminID)});
        } catch (Exception e) {
            logger.error("查询管理员查询失败", e);
        }

        // 若管理员查询为null，则直接返回结果
        if (admin == null) {
            return new HasPermOrgResultImpl(false, new ArrayList<Long>());
        }

        Long userId = admin.getLong("user_id");
        // 判断管理员有无平台管理员权限，若有则不需再查询其他信息
        if (isAdminUser(userId, "10")) {
            return new HasPermOrgResultImpl(true, new ArrayList<Long>());
        }

        DynamicObjectCollection adminOrgCollection = admin.getDynamicObjectCollection("entry_adminorg");
        // 判断行政组织是否为空，空则往上查询管理员的管理员分配
        if (adminOrgCollection != null && !adminOrgCollection.isEmpty()) {
            // 遍历组织，放入
            Iterator<DynamicObject> iterator = adminOrgCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject adminOrgEntryRow = iterator.next();
                long adminOrgID = adminOrgEntryRow.getLong("adminorg_id");
                adminOrgs.add(adminOrgID);
            }
            return new HasPermOrgResultImpl(false, adminOrgs);
        } else {
            // 递归获取父级管理员的行政组织
            String parentAdminID = admin.getString("parent_id");
            result = getUserChargeAdminOrgs(parentAdminID);
        }
        return result;
    }

    public List<Long> getAdminChargeUsers(Long adminId) {
        DLock lock = null;
        try {
            // The lock is per admin, so concurrent callers do not all rebuild the same cache
            // entry. The finally block releases it even when the query throws.
            lock = DLock.create("PermissionServiceImpl/getAdminChargeUsers/" + adminId);
            lock.lock();
            String cacheType = CacheMrg.getTypeAdminChargeUsers();
            String cacheKey = String.valueOf(adminId);
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            // An empty cached string is treated as a miss. An empty list serializes to "[]", so an
            // admin with no users is still cached. The cache always holds the mustQueryAll=true
            // result.
            if (StringUtils.isEmpty(cachedStr)) {
                UserScopeResult adminChargeUser = getAdminChargeUser(adminId, true);

                List<Long> userIDs = adminChargeUser.getUserIDs();
                CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(userIDs));
                return userIDs;
            } else {
                return SerializationUtils.fromJsonString(cachedStr, List.class);
            }
        } finally {
            if (null != lock) {
                lock.unlock();
            }
        }
    }

    @Override
    public UserScopeResult getAdminChargeUser(Long adminUserId, boolean mustQueryAll) {
        // The null third argument means the users are not narrowed by an id set.
        GetAdminChargeUserReq req = new GetAdminChargeUserReq(adminUserId, mustQueryAll, null);
        return getAdminChargeUser(req);
    }

    /**
     * 获取管理员能查看的用户
     *
     * @param req 其中 mustQueryAll 表示如果管理员可以查看全量，是否要查询所有可用用户并返回
     */
    public UserScopeResult getAdminChargeUser(GetAdminChargeUserReq req) {
        Long adminUserId = req.getAdminUserId();
        boolean mustQueryAll = req.isMustQueryAll();
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();

        // Users who are not admins get false with an empty list, before any other lookup.
        if (!isAdminUser(adminUserId)) {
            return new UserScopeResultImpl(false, new ArrayList<Long>());
        }

        UserScopeResult result = null;
        Set<Long> userIds = new HashSet<>(128);

        // 平台管理员直接查询用户
        if (isAdminUser(adminUserId, "10")) {
            // Type "10" reads every bos_user id with no filter, and only when mustQueryAll is set.
            // The DataSet is closed by try-with-resources.
            if (mustQueryAll) {
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_user", "id", null,
                    null);
                try (DataSet ds = dataSet) {
                    for (Row row : ds) {
                        userIds.add(row.getLong("id"));
                    }
                }
            }
            result = new UserScopeResultImpl(true, new ArrayList<>(userIds));
            return result;
        }

        // 非平台管理员按被授权组织查询用户列表
        DynamicObject adminObj = null;
        if (!enableOldAdmin) {
            // New scheme: a missing cache entry or "{}" means the admin has no group, so the
            // result is false with an empty list.
            String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminUserId + "");
            if (!StringUtils.isNotEmpty(adminInfoStr) || "{}".equals(adminInfoStr)) {
                return new UserScopeResultImpl(false, new ArrayList<>());
            }

            Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            // The "group" value is itself a JSON string and is parsed a second time.
            Set<Long> userAdminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
            if (CollectionUtils.isEmpty(userAdminGroupIds)) {
                return new UserScopeResultImpl(false, new ArrayList<>());
            }
        } else {
            // 查询管理员是否有效
            adminObj =
                BusinessDataServiceHelper.loadSingle("perm_admin", "entryentity,entryentity.admin_exception_user",
                    new QFilter[] {new QFilter("user", "=", adminUserId)});
            if (adminObj == null) {
                return new UserScopeResultImpl(false, new ArrayList<>());
            }
        }

        // The scope is always read from the "01" view with mustQueryAll=false, so the full org
        // list is never loaded here.
        HasPermOrgResult adminChargeOrgs = getAdminChargeOrg(adminUserId, "01", false);
        if (mustQueryAll && adminChargeOrgs.hasAllOrgPerm()) {
            // With mustQueryAll and all-org scope, the ids come from UserHelper instead of the org
            // tree.
            Set<Long> userIdSet = UserHelper.getUserIdSet("1",
                new HashSet<>(Arrays.asList(1L, 2L, 3L, 10L)));
            return new UserScopeResultImpl(true, new ArrayList<>(userIdSet));
        } else if (!mustQueryAll && adminChargeOrgs.hasAllOrgPerm()) {
            // userIds is still empty at this point. The caller gets true with no ids, and extra
            // users are not added on either all-org branch.
            return new UserScopeResultImpl(true, new ArrayList<>(userIds));
        }

        List<Long> hasPermOrgsList = adminChargeOrgs.getHasPermOrgs();
        if (null != hasPermOrgsList && !hasPermOrgsList.isEmpty()) {
            Set<Long> inUserIdSet = req.getInUserIdSet();
            // An empty or null inUserIdSet becomes an empty list, which means no restriction by
            // user id.
            List<Long> inUserIdList =
                null != inUserIdSet && !inUserIdSet.isEmpty() ? new ArrayList<>(inUserIdSet) : new ArrayList<>(1);
            userIds =
                new HashSet<>(UserServiceHelper.getAllUsersOfOrg(hasPermOrgsList, false, true, inUserIdList));
            // 外部协作用户关联的组织信息存在t_sec_bizpartneruser表中
            Set<String> hasPermOrgsSet =
                hasPermOrgsList.stream().map(String::valueOf).collect(Collectors.toSet());
            String hasPermOrgIds = String.join(",", hasPermOrgsSet);

            // 只有存在协作用户时才查询
            StringBuilder sbBizpartnerUserCountSql = new StringBuilder();
            // The count covers the whole table, so the IN query below only runs when any partner
            // user exists. No result row yields null, which is treated as zero.
            sbBizpartnerUserCountSql.append("select count(fid) usercount from t_sec_bizpartneruser");
            Integer userCount = DB.query(DBRoute.base, sbBizpartnerUserCountSql.toString(), null, new ResultSetHandler<Integer>() {
                @Override
                public Integer handle(ResultSet rs) throws Exception {
                    if (rs.next()) {
                        int count = rs.getInt(1);
                        return count;
                    }
                    return null;
                }
            });
            if (null != userCount && userCount > 0) {
                final Set<Long> partnerUserIdSet = new HashSet<>(8);
                SqlBuilder sqlBuilder = new SqlBuilder();
                // appendIn adds the org ids as an IN list. hasPermOrgsList is known to be
                // non-empty here.
                sqlBuilder.append("select fuserid from t_sec_bizpartneruser where ");
                List<Object> hasPermOrgIdObjList = hasPermOrgsList.stream().collect(Collectors.toList());
                sqlBuilder.appendIn("forgid", hasPermOrgIdObjList);
                DB.query(DBRoute.base, sqlBuilder, new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        while(rs.next()) {
                            partnerUserIdSet.add(rs.getLong("fuserid"));
                        }
                        return null;
                    }
                });

                // Partner users are merged into the org users. The set drops duplicates.
                userIds.addAll(partnerUserIdSet);
            }
        }

        // Extra users are added after the org-based users on both schemes.
        if (!enableOldAdmin) {
            // 查询管理员的附加查看列表
            List<Long> adminExtraUser = AdminPermCache.getAdminExtraUser(adminUserId);
            userIds.addAll(adminExtraUser);
        } else {
            DynamicObjectCollection additionUsers = adminObj.getDynamicObjectCollection("entryentity");
            if (additionUsers.size() > 0) {
                for (DynamicObject additionUser : additionUsers) {
                    // Every entry must reference a user. A null admin_exception_user throws
                    // NullPointerException.
                    userIds.add(Long
                        .parseLong(additionUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
                }
            }
        }

        result = new UserScopeResultImpl(false, new ArrayList<>(userIds));
        return result;
    }

    /**
     * 获取管理员可见的用户列表
     */
    @Deprecated
    public List<Long> getAdminExtraUser(Long adminUserId) {
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return getAdminExtraUserWithParaMap(adminUserId, paraMap);
    }

    public List<Long> getAdminExtraUserWithParaMap(Long adminUserId, Map<String, Object> paraMap) {
        boolean enableOldAdmin =
            null != paraMap && null != paraMap.get("enableOldAdmin")
                ? (Boolean)paraMap.get("enableOldAdmin")
                : PermCommonUtil.hasEnableOldAdmin();

        List<Long> userIds = new ArrayList<>(100);
        // Non-admins and type "10" admins both get an empty list, and the caller can't tell these
        // cases apart.
        if (!isAdminUserWithParaMap(adminUserId, "", paraMap)) {
            return userIds;
        }

        // 平台管理员直接返回，最高级别
        if (isAdminUserWithParaMap(adminUserId, "10", paraMap)) {
            return userIds;
        }

        if (!enableOldAdmin) {
            // New scheme reads the cached extra-user list. Old scheme reads the perm_admin
            // entries, and a missing row yields an empty list.
            List<Long> adminExtraUser = AdminPermCache.getAdminExtraUser(adminUserId);
            userIds.addAll(adminExtraUser);
        } else {
            // 直接查询管理员是否有特殊能查看的用户
            DynamicObject adminObj =
                BusinessDataServiceHelper.loadSingle("perm_admin", "entryentity,entryentity.admin_exception_user",
                    new QFilter[] {new QFilter("user", "=", adminUserId)});

            if (adminObj != null) {
                DynamicObjectCollection additionUsers = adminObj.getDynamicObjectCollection("entryentity");
                if (additionUsers.size() > 0) {
                    for (DynamicObject additionUser : additionUsers) {
                        userIds.add(Long.parseLong(
                            additionUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
                    }
                }
            }
        }
        return userIds;
    }

    public List<String> getAdminChargeApps(Long adminUserId) {
        return AdminPermCache.getAdminChargeApps(adminUserId, null);
    }

    public List<String> getAdminChargeApps(Long adminUserId, Map<String, Object> paraMap) {
        return AdminPermCache.getAdminChargeApps(adminUserId, paraMap);
    }

    public AdminAppResult getAdminApps(Long userId) {
        return getAdminApps(userId, false);
    }

    /**
     * If returnExtAppId is true, each app is replaced by its extension apps, and an app with none
     * is kept. If false, each extension app maps back to its original app. Either way a set
     * removes duplicates, so order is not kept and needAdminAppRange is passed through.
     */
    public AdminAppResult getAdminApps(Long userId, boolean returnExtAppId) {
        AdminAppResult adminApps = AdminPermCache.getAdminApps(userId);
        List<String> appIds = adminApps.getAppIds();
        if (null != appIds && !appIds.isEmpty()) {
            if (returnExtAppId) {
                Set<String> allAppIds = new HashSet<>(8);
                Map<String, Set<String>> ori2ExtAppIdMap = AppHelper.getOri2ExtAppIdMap(new HashSet<>(appIds));
                for (String appId : appIds) {
                    Set<String> extSet = ori2ExtAppIdMap.get(appId);
                    if (null != extSet && !extSet.isEmpty()) {
                        allAppIds.addAll(extSet);
                    } else {
                        allAppIds.add(appId);
                    }
                }
                return new AdminAppResult(adminApps.needAdminAppRange(), new ArrayList<>(allAppIds));
            } else {
                Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRelPrivate(new HashSet<>(appIds));
                Set<String> appIdSet = appIds.stream().map(x -> {
                    String ori = extAppAndOrgnlAppRel.get(x);
                    return StringUtils.isEmpty(ori) ? x : ori;
                }).collect(Collectors.toSet());
                return new AdminAppResult(adminApps.needAdminAppRange(), new ArrayList<>(appIdSet));
            }
        } else {
            // A null or empty app list returns the cached result unchanged.
            return adminApps;
        }
    }

    public boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, boolean ifAdd) {
      // This overload always uses the "15" view.
      return AdminUserCache.updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, "15", ifAdd);
    }

    public boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean ifAdd) {
        return AdminUserCache.updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, orgViewType, ifAdd);
    }

    public HasPermOrgResult getUserHasPermOrgs(long userId, boolean mustQueryAll) {
        HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "bos_org");
        // Only with mustQueryAll does an all-dimension result become the full "15" org list.
        // Otherwise the cached list is passed on as is, and it may be empty while the flag is
        // true.
        if (mustQueryAll && userHasPermDimObjs.hasAllDimObjPerm()) {
            List<Long> org = OrgUnitServiceHelper.getAllOrg("15");
            return new HasPermOrgResultImpl(true, org);
        }

        return new HasPermOrgResultImpl(userHasPermDimObjs.hasAllDimObjPerm(), userHasPermDimObjs.getHasPermDimObjs());
    }

    public HasPermOrgResult getUserHasPermOrgs(long userId) {
        HasPermOrgResult result = null;
        HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "bos_org");
        // Returns null when the cache yields no result. The overload above does not check for
        // null.
        if (userHasPermDimObjs != null) {
            result = new HasPermOrgResultImpl(userHasPermDimObjs.hasAllDimObjPerm(),
                userHasPermDimObjs.getHasPermDimObjs());
        }
        return result;
    }

    public HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        // The span records userId and dimType and is closed when the method returns or throws.
        try (TraceSpan span = Tracer.create("Permission", "getUserHasPermDimObjs")) {
                span.addTag("userId", String.valueOf(userId));
                span.addTag("dimType", String.valueOf(dimType));
                return UserHasPermDimObjCache.getUserHasPermDimObjs(userId, dimType);
        }
    }

}
