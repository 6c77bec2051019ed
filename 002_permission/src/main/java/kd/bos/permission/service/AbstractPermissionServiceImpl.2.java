package kd.bos.permission.service;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserAppPermService;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.OrgViewSchemaHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

public abstract class AbstractPermissionServiceImpl implements PermissionService {

    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

    @Deprecated
    public List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        try (TraceSpan span = Tracer.create("Permission", "getAllPermissionOrgs_deprecated")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);

            String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
            entityNum = entityAppArr[0];

            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            return FunctionPermission.getAllPermissionOrgs(userId, checkPermAppId, entityNum, permItemId);
        }
    }

    /**
     * @see #getAllPermOrgs(long, String, String, String, String)
     */
    public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
                                           String permItemId, boolean mustQuery) {
        // With mustQuery, an all-org result also gets every org of the view added to its list, so
        // callers can iterate the list instead of testing the flag.
        HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
        if (mustQuery && allPermOrgs.hasAllOrgPerm()) {
            allPermOrgs.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrg(orgViewType));
        }
        return allPermOrgs;
    }

    public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, String appId, String entityNum,
                                           String permItemId) {
        return getAllPermOrgs(userId, dimType, orgView, true, appId, entityNum, permItemId);
    }

    /**
     * 全参获取有权组织，带有缓存。<br>
     * 注意：传参时，不需要改变appId和entityNum取真实ID， 在方法内部会将其转换成真实ID
     *
     * @param userId           被鉴权用户ID
     * @param dimType          维度类型
     * @param orgView          组织视角
     * @param needFilterOrgView 是否需要过滤组织视角
     * @param appId            被鉴权实体所属业务应用ID
     * @param entityNum        实体编码
     * @param permItemId       权限项ID
     * @return 当前用户在当前视角下拥有给定功能权限的组织ID列表
     */
    public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, boolean needFilterOrgView,
                                           String appId, String entityNum, String permItemId) {

        String cacheType = CacheMrg.getHasPermDimObjs();// 缓存区域名
        // The key uses the raw appId and entityNum, before any replacement, so two spellings of
        // one entity get separate entries. A null part is concatenated as "null", e.g. userId 5
        // with no dimType gives "getAllPermOrgsCached_5_null_...".
        String cacheKey = "getAllPermOrgsCached_" + userId + "_" + dimType + "_" + orgView + "_" + needFilterOrgView + "_" + appId + "_" + entityNum + "_" + permItemId;//缓存KEY
        String cachedInfoStr = CacheMrg.getCache(cacheType, cacheKey);

        // A null or empty cached string is a miss, so the full calculation runs and its result is
        // stored.
        if (StringUtils.isEmpty(cachedInfoStr)) {
            HasPermOrgResult allPermOrgsNoCache = getAllPermOrgsNoCache(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
            int queryRemainExpireTime = UserAppPermService.getAppCacheExp(userId);
            int minTime = 0 == queryRemainExpireTime ? CacheMrg.getExpireTime() : queryRemainExpireTime;
            // The cast holds because every return path of getAllPermOrgsNoCache builds a
            // HasPermOrgResultImpl. Expiry is the user's app cache expiry, or
            // CacheMrg.getExpireTime() when that is 0.
            CacheMrg.putCache(cacheType, cacheKey, ((HasPermOrgResultImpl)allPermOrgsNoCache).toSerializeStr(), minTime);
            return allPermOrgsNoCache;
        }

        return HasPermOrgResultImpl.fromSerializeStr(cachedInfoStr);
    }

    private HasPermOrgResult getAllPermOrgsNoCache(long userId, String dimType, String orgView, boolean needFilterOrgView,
                                                   String appId, String entityNum, String permItemId) {
        try (TraceSpan span = Tracer.create("Permission", "getAllPermOrgs-allparams")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("dimType", dimType);
            span.addTag("orgView", orgView);
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);

            logger.info("[getAllPermOrgs-allparams]全参获取有权组织:userId = " + userId + ", dimType = " + dimType + ", orgView = "
                    + orgView + ", needFilterOrgView = " + needFilterOrgView + ", appId = " + appId + ", entityNum = " + entityNum + ", permItemId = " + permItemId);

            // Only element 0, the replaced entity, is used; appId stays as passed until
            // getAppIdFromSuspectedAppNum normalizes it.
            String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
            entityNum = entityAppArr[0];

            // 若在所有用户应用范围内有权，直接返回全部组织权限
            HasPermOrgResult hasPermOrgResultImpl = null;
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
            if (hasPermInAllUserApp) {
                // The all-org flag comes with an empty list, so callers must test hasAllOrgPerm
                // before reading the list.
                hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList<Long>());
                return hasPermOrgResultImpl;
            }

            //查询管理员控制的组织范围
            Map<String, Object> paraMap = new HashMap<>(8);
            paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
            // paraMap carries the enableOldAdmin flag, read once and shared by both admin-type
            // checks and the admin org query.
            if (isAdminUserWithParaMap(userId, "", paraMap) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {

                // 检查管理员是否拥有该权限项
                boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);

                // The admin range is always read with view "15" and false, whatever orgView the
                // caller passed.
                HasPermOrgResult hasPermOrgResult = getAdminChargeOrgWithParaMap(userId, "15", false, paraMap);
                boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
                List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
                // 类型为"10"的管理员只返回管理员组织范围，无权时返回空
                if (isAdminUserWithParaMap(userId, "10", paraMap)) {
                    if (!adminPermResult) {
                        adminChargeOrgs = new ArrayList<>();
                        hasAllOrgPerm = false;
                    }
                    hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
                    return hasPermOrgResultImpl;
                }

                // 该页管理员的权限只是取管理员组织的权限;
                if (adminPermResult) {
                    hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
                }
            }

            // 获取管控维度的类型
            if (StringUtils.isEmpty(dimType)) {
                // 根据实体编码，查询管控维度
                PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
                dimType = permControl.getDimension();
            }

            // 从权限计算获取有权组织
            HasPermDimObjResult allPermDimObjs = UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, orgView, needFilterOrgView,
                    checkPermAppId, entityNum, permItemId);

            // 合并管理员组织范围与权限计算的组织
            boolean hasAllOrgPerm = allPermDimObjs.hasAllDimObjPerm();
            List<Long> hasPermDimObjs = allPermDimObjs.getHasPermDimObjs();
            // The set removes duplicates when the admin range is merged into the calculated orgs.
            Set<Long> hasPermDimObjSet = new HashSet<>(hasPermDimObjs);
            if (!hasAllOrgPerm) {
                if (hasPermOrgResultImpl != null) {
                    // If the calculated dimension objects carry the all-org flag, the admin range
                    // is ignored. If instead the admin range has the all-org flag, it is returned
                    // as is, and the frozen and disabled filter below never runs on it.
                    if (hasPermOrgResultImpl.hasAllOrgPerm()) {
                        return hasPermOrgResultImpl;
                    }
                    hasPermDimObjSet.addAll(hasPermOrgResultImpl.getHasPermOrgs());
                }
            }

            // 该权限项下过滤掉封存及停用的组织
            if ("47156aff000000ac".equals(permItemId)) {
                Set<Long> delOrgs = new HashSet<Long>(8);
                String permOrgFuncId = PermCommonUtil.getPermOrgFuncId(entityNum);
                // With no orgView given, the entity's permission view scheme is used. An unknown
                // view number stops the whole call with a RuntimeException rather than returning
                // an unfiltered result.
                orgView = StringUtils.isEmpty(orgView) ? PermCommonUtil.getPermOrgViewScheme(entityNum) : orgView;
                Object viewID = PermCommonUtil.getViewIdByNumber(orgView);
                if (null == viewID) {
                    throw new RuntimeException("cannot find id by number, number：" + orgView);
                }
                // 存在管理组织封存的情况，则直接过滤
                final QFilter[] orgFilters = new QFilter[]{
                        new QFilter("isfreeze", "=", Boolean.TRUE),
                        new QFilter("view", "=", viewID)
                };
                DynamicObjectCollection freezeAdminOrgsCol = QueryServiceHelper.query("bos_org_structure", "org", orgFilters);
                for (DynamicObject freezeAdminOrg : freezeAdminOrgsCol) {
                    delOrgs.add(freezeAdminOrg.getLong("org"));
                }
                // 组织职能不是"01"时，还要过滤停用的非行政组织
                if (!"01".equals(permOrgFuncId)) {
                    DynamicObjectCollection disableOrgsCol = QueryServiceHelper.query("bos_org", "id", new QFilter[]{
                            new QFilter("enable", "=", "0")
                                    .and("fisadministrative", "=", false)});

                    for (DynamicObject disableOrg : disableOrgsCol) {
                        delOrgs.add(disableOrg.getLong("id"));
                    }
                }
                // Both lists are copied, so the removal leaves hasPermDimObjSet and delOrgs
                // unchanged until the reassignment below.
                List<Long> removedOrgs = ListUtil.removeAll(new LinkedList<>(hasPermDimObjSet), new LinkedList<>(delOrgs));
                hasPermDimObjSet = new HashSet<>(removedOrgs);
            }

            // The list is built from a HashSet, so ids are unique but their order is not kept.
            HasPermOrgResult result = new HasPermOrgResultImpl(hasAllOrgPerm, new ArrayList<>(hasPermDimObjSet));
            return result;
        }
    }

    public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
                                           String permItemId) {
        return getAllPermOrgs(userId, null, orgViewType, appId, entityNum, permItemId);
    }

    public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, boolean needFilterOrgView, String appId,
                                           String entityNum, String permItemId) {
        return getAllPermOrgs(userId, null, orgViewType, needFilterOrgView, appId, entityNum, permItemId);
    }

    public HasPermOrgResult getAuthorizedBizOrg(Long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        // 替换影子实体
        String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
        entityNum = entityAppArr[0];

        if (StringUtils.isEmpty(appId)) {
            // With no appId, the all-user app rule is skipped and the normal lookup runs without
            // filtering the org view.
            return getAllPermOrgs(userId, orgViewType, false, appId, entityNum, permItemId);
        }
        // 所有用户应用中未单独配置校验的实体，按主组织视图决定是否返回用户所属部门
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        // For an all-user app entity not listed for separate checking, view scheme "01" yields the
        // user's departments, never the all-org flag. No departments gives an empty list, not
        // null.
        if (appInfo != null && appInfo.isAllUserApp()) {
            Map<String, List<String>> checkPermAllUserAppEntMap = PermissionServiceHelper.getCheckPermAllUserAppEntMap();
            List<String> entList = checkPermAllUserAppEntMap.get(appId);
            if (entList == null || !entList.contains(entityNum)) {
                // The org view scheme is looked up on the form's entity type id, not on the form
                // number itself.
                String realEntityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
                String orgViewScheme = PermCommonUtil.getPermOrgViewScheme(realEntityNum);
                if ("01".equals(orgViewScheme)) {
                    // 返回用户所属的部门
                    List<Long> orgIds = UserServiceHelper.getAllDepartmentByUserId(userId);
                    logger.info("getAuthorizedBizOrg：AllUserApp org range：" + orgIds);
                    if (orgIds == null || orgIds.isEmpty()) {
                        return new HasPermOrgResultImpl(false, new ArrayList<>(1));
                    }
                    return new HasPermOrgResultImpl(false, orgIds);
                }
                logger.info("getAuthorizedBizOrg: In AllUserApp, current entity[" + entityNum
                        + "] has no MainOrg or MainOrg has no administrative func");
            }
        }

        return getAllPermOrgs(userId, orgViewType, false, appId, entityNum, permItemId);
    }

    public HasPermOrgResult getAllPermOrgs(long userId, Set<String> orgViews, String appId, String entityNum,
                                           String permItemId) {

        HasPermOrgResult allPermOrgs = new HasPermOrgResultImpl(false, new ArrayList<>());

        // The first view with all-org permission is returned at once. Otherwise lists are
        // concatenated, so an org granted in two views appears twice. Null results are skipped,
        // and an empty set gives no all-org flag and an empty list.
        for (String orgView : orgViews) {

            HasPermOrgResult tempResult = getAllPermOrgs(userId, orgView, appId, entityNum, permItemId);

            if (tempResult != null) {

                if (tempResult.hasAllOrgPerm()) {
                    logger.info("HasPermOrgResult:hasAllOrgPerm is true!");
                    return tempResult;
                }

                allPermOrgs.getHasPermOrgs().addAll(tempResult.getHasPermOrgs());
            }

        }

        return allPermOrgs;
    }

    /**
     * This variant is not cached, takes the dimension from entity metadata, and applies no frozen
     * or disabled filter.
     */
    public HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        try (TraceSpan span = Tracer.create("Permission", "getAllPermOrgs")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);
            // 取实体的真实ID
            String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
            entityNum = entityAppArr[0];

            // 若在所有用户应用范围内有权，直接返回全部组织权限
            HasPermOrgResult hasPermOrgResultImpl = null;
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            // Here the all-user app check is made with checkPermAppId, not the normalized appId.
            boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
            if (hasPermInAllUserApp) {
                hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList<Long>());
                return hasPermOrgResultImpl;
            }

            // 查询管理员控制的组织范围
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                // 检查管理员是否拥有该权限项
                boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);

                HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
                boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
                List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
                // 类型为"10"的管理员只返回管理员组织范围，无权时返回空
                if (isAdminUser(userId, "10")) {
                    if (!adminPermResult) {
                        adminChargeOrgs = new ArrayList<>();
                        hasAllOrgPerm = false;
                    }
                    hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
                    return hasPermOrgResultImpl;
                }

                // 该页管理员的权限只是取管理员组织的权限
                if (adminPermResult) {
                    hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
                }
            }

            // 获取管控维度的类型
            // 根据实体编码，查询管控维度
            PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
            String dimType = permControl.getDimension();

            // 根据appId、实体及维度类型，查询指定用户具有权限的组织
            HasPermDimObjResult allPermDimObjs = FunctionPermission.getAllPermDimObjs(userId, dimType, checkPermAppId, entityNum, permItemId);

            // 合并管理员组织范围与权限计算的组织
            HasPermOrgResult result = new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(),
                    allPermDimObjs.getHasPermDimObjs());
            if (!result.hasAllOrgPerm()) {
                if (hasPermOrgResultImpl != null) {
                    if (hasPermOrgResultImpl.hasAllOrgPerm()) {
                        return hasPermOrgResultImpl;
                    }
                    // The admin range is appended to the calculated list without removing
                    // duplicates.
                    result.getHasPermOrgs().addAll(hasPermOrgResultImpl.getHasPermOrgs());
                }
            }
            return result;
        }
    }

    @Deprecated
    public int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
        return checkPermission(userId, "DIM_ORG", orgId, null, entityNum, permItemId);
    }

    /**
     * 是否拥有当前功能权限。<br/>
     * 检查用户对指定维度对象的功能权限
     */
    private int checkPermission(Long userId, String orgViewType, String dimType, Long dimObjId,
                               String appId, String entityNum, String permItemId) {
        try (TraceSpan span = Tracer.create("Permission", "checkPermission")) {

            span.addTag("userId", String.valueOf(userId));
            span.addTag("dimType", String.valueOf(dimType));
            span.addTag("dimObjId", String.valueOf(dimObjId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);

            // 超级用户直接退出
            if (SuperUserCache.isSuperUser(userId)) {
                return 1;
            }
            // 取实体的真实ID
            String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
            entityNum = entityAppArr[0];

            // 判断功能类实体是否绑定权限项
            boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
            if (!hasBindingFunPerm) {
                return 1;
            }

            boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
            if (!validPermItemId) {
                return 0;
            }

            // 若在所有用户应用范围内有权，直接返回有权
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
            if (hasPermInAllUserApp) {
                return 1;
            }

            // 实体未绑定该权限项时不校验
            boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
            if (!isBinding){
                return 1;
            }

            // Cosmic用户访问管理员类型、管理员方案及密码策略实体时直接放行
            if (isCosmicUser(userId) && (entityNum.equals("perm_admintype")
                    || entityNum.equals("perm_adminscheme")
                    || entityNum.equals("perm_pswstrategy"))){
                return 1;
            }

            // 管理员权限校验
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                // 检查管理员是否拥有该权限项
                boolean adminPermResult = false;
                adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);

                if (adminPermResult) {
                    return 1;
                }
                // 类型为"10"的管理员在不允许管理员操作业务时无权
                if (isAdminUser(userId, "10")) {
                    if (!AdminUtil.isAllowAdminBizOperate()) {
                        return 0;
                    }
                }
            }

            if("47156aff000000ac".equals(permItemId) && ("bos_org".equals(dimType) || "DIM_ORG".equals(dimType))) {
                // Id 0 skips the org state check. The single id is denied unless filterOrg keeps
                // it: for function "01" one call with (false, true), otherwise calls with (true,
                // false) and then (false, true) must both keep it.
                if(dimObjId != 0L) {
                    String viewNum = PermCommonUtil.getPermOrgViewScheme(entityNum);
                    long viewId = OrgViewSchemaHelper.getViewId(viewNum);
                    List<Long> filterOrgList = Lists.newArrayList(dimObjId);
                    String orgFunc = PermCommonUtil.getPermOrgFuncId(entityNum);
                    if("01".equals(orgFunc)) {
                        List<Long> notFreezeList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, false, true);
                        if (!notFreezeList.contains(dimObjId)) {
                            return 0;
                        }
                    }else {
                        List<Long> enableList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, true, false);
                        if (!enableList.contains(dimObjId)) {
                            return 0;
                        }

                        List<Long> notFreezeList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, false, true);
                        if (!notFreezeList.contains(dimObjId)) {
                            return 0;
                        }
                    }
                }
            }

            // The result is 1 for granted and 0 for denied on every early path above; here
            // FunctionPermission.check decides.
            int result = FunctionPermission.check(userId, orgViewType, dimType, dimObjId, checkPermAppId, entityNum, permItemId);
            return result;
        }
    }

    /**
     * 此方法默认使用管理视角
     * @see #checkPermission(Long, Long, String, String, String, String)
     */
    public int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, orgId, "15", appId, entityNum, permItemId);
    }

    public int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        // "15" is mapped to null so that an explicit "15" and the default overload take the same
        // path; the log then shows null.
        if ("15".equals(orgViewType)) {
            orgViewType = null;
        }
        int result = checkPermission(userId, orgViewType, "bos_org", orgId, appId, entityNum, permItemId);

        StringBuilder mes = new StringBuilder("AbstractPermissionServiceImpl_checkPermission : [userId:").append(userId)
                .append(", orgId:").append(orgId)
                .append(", orgViewType:").append(orgViewType)
                .append(", appId:").append(appId)
                .append(", entityNum:").append(entityNum)
                .append(", permItemId:").append(permItemId)
                .append("] result = ").append(result);

        logger.info(mes.toString());
        return result;
    }
}
