/*
 * Implements the permission service API on top of the permission caches and helpers. It covers
 * function permission checks, authorized organization and dimension object ranges, data and field
 * rules, role and direct assignments, administrator scopes, user and business partner records, and
 * scheme encryption. The check methods resolve the entity through changeCheckPermEntity and the
 * app through PermCommonUtil, then return early in roughly this order: super user, entity not
 * bound to function permission, invalid item, all-user app, administrator grants, and only then
 * FunctionPermission or UserHasPermDimObjCache. Reads come from CacheMrg-backed caches, so writes
 * to perm_userrole, perm_userperm, perm_disfunperm and related tables are followed by cache
 * clearing. Administrator scope branches on PermCommonUtil.hasEnableOldAdmin between perm_admin
 * records and AdminPermCache, and two static two-thread pools run permission copying for all
 * instances.
 */
package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.DimensionPermOrgResult;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.LinkedList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserAppPermService;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.OrgViewSchemaHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.duplicator.UserBizRoleDuplicator;
import kd.bos.permission.duplicator.UserDirectPermDuplicator;
import kd.bos.permission.duplicator.UserDisFunPermDuplicator;
import kd.bos.permission.duplicator.UserRoleDuplicator;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import java.util.Date;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.util.Iterator;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.permission.model.AdminParam;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.db.DB;
import kd.bos.lang.HZPinyin;
import kd.bos.org.utils.Utils;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import java.util.Arrays;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import java.sql.ResultSet;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.UserScopeResultImpl;
import kd.bos.permission.model.perm.req.admin.GetAdminChargeUserReq;
import java.util.Optional;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.permission.query.UserDirectAssignPermQuery;
import java.util.Collections;
import java.util.Comparator;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.orm.ORM;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.permission.cache.BatchCheckPermCache;
import kd.bos.permission.model.AdminInfo;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.permission.util.PermDataMigrationUtils;
import kd.bos.permission.util.PermFilterUtil;
import com.alibaba.fastjson.JSONObject;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.model.perm.req.AdminGroupReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.EntityMapHelper;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.permission.model.perm.req.app.GetExtAppAndOrgnlAppRelReq;
import kd.bos.permission.model.perm.req.form.GetAppIdByFormNumReq;

public abstract class AbstractPermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);
	/**
	 * Two-thread pool for the per-user copy tasks submitted by copyUserPermission(long, long,
	 * ...). It is kept apart from copyPool because each batch task on copyPool waits on a latch
	 * for tasks submitted here. With one shared pool of two threads, two waiting batch tasks could
	 * hold both threads and leave the inner tasks unable to start.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_Pool", 2);
    /**
     * Two-thread pool for the batch copyUserPermission overload. Each task on it runs the
     * single-target copy, which submits its parts to pool, so at most two target users are copied
     * at the same time.
     */
    private static ThreadPool copyPool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_copyPool", 2);

    /**
     * Resource project name passed to ResManager.loadKDString for the localized messages of this
     * class; SYSTEM_TYPE below holds the same value.
     */
    private static final String SYSTERM_TYPE = "bos-mservice-permission";

    /**
     * Trace span tag names. Several methods write the same tag names as string literals instead of
     * using these constants.
     */
    private static final String USER_ID = "userId";
    private static final String ENTITY_NUM = "entityNum";
    private static final String PERM_ITEM_ID = "permItemId";
    private static final String APP_ID = "appId";
    private static final String ORG_ID = "orgId";
    private static final String DIM_TYPE = "dimType";
    private static final String ORG_VIEW = "orgView";
    private static final String DIM_OBJ_ID = "dimObjId";
    private static final String COPY_DIS_FUN_PERM = "copyDisFunPerm";
    private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static final String BOS_USER_ENTITY = "bos_user";
    private static final String PROP_ENABLE = "enable";
    private static final String PROP_ENTRYENTITY = "entryentity";
    private static final String BD_BIZPARTNER_ENTITY = "bd_bizpartner";
    private static final String PROP_BIZOBJECT = "bizobject";
    private static final String PERM_CUSTVIEWSCHEME_ENTITY = "perm_custviewscheme";
    private static final String PROP_ORGFUNC = "orgfunc";
    private static final String PROP_VIEWSCHEME = "viewscheme";
    private static final String PROP_VERSION = "version";
    private static final String TRACESPAN_TYPE = "Permission";
    private static final String TAG_ORGVIEWTYPE = "orgViewType";

    public static final String USERAPP_ENTITYNUM = "perm_userapp";
    public static final String ADMIN_ENTITYNUM = "perm_admin";
    public static final String SUPERUSER_ENTITYNUM = "perm_superuser";
    public static final String ROLE_ENTITYNUM = "perm_role";
    public static final String PERM_ROLEPERM = "perm_roleperm";

    public static final String BIZPARTNERUSER_ENTITYNUM = "bos_bizpartneruser";

    public static final String CODERULE_ENTITYNUM = "bos_coderule";
    public static final String USERLICENSEGROUP_ENTITYNUM = "lic_userlicensegroup";

    public static final String BASESERVICE_BIZAPPID = "83bfebc8000037ac";

    public static final String APPNUM_BASESERVICE = "base";
    public static final String BASEDATA_BIZAPPID = "0efa1992000000ac";
    /**
     * 配置工具bizappid固定为：18XR3MJ0W0ET
     */
    public static final String CONFIGURATIONTOOL_BIZAPPID = "18XR3MJ0W0ET";
    /**
     * 系统管理控制台bizappid固定为：18XSXYEL8//U
     */
    public static final String SYSTEMMANAGEMENT_BIZAPPID = "18XSXYEL8//U";
    /**
     * Administrator type codes compared by isAdminUser(userId, type). Several methods below pass
     * the literals "10" and "20" directly instead of these constants.
     */
    public static final String ADMINTYPE_SUPERADMIN = "10";
    public static final String ADMINTYPE_ORGADMIN = "20";

    /**
     * View id 15 is the fallback returned by queryViewSchemeCfg and the default dimension view in
     * getAllPermDimObj. The checks also treat the org view type string "15" as the default and
     * replace it with null before the core check runs.
     */
    public static final Long DEFAULT_VIEWID = Long.valueOf("15");
    public static final String GET_OPERATION_RULE = "getOperationRule";
    public static final String OPERATIONKEY = "operationKey";
    public static final String SYS_CLOUD_ID = "83bfebc800000bac";
    /**
     * checkAdminChargeOrgsAndHint writes the same literal to the admin-charge-orgs cache as a
     * marker that the administrator governs every organization and business unit.
     */
    private static final String CHARGE_ALL_ORGANDBIZUNIT = "chargeAllOrgAndBizUnit";
    private static final String ENTITY_ADMINGROUP = "perm_admingroup";
    private static final String PROP_ADMIN_GROUP = "usergroup";

    /**
     * Localized message logged when a name taken from a Java field by reflection is not a property
     * of the target DynamicObject, that is, when set or get throws ORMDesignException in
     * createObject, modifyObject or queryObject.
     */
    private String getErrorMessage() {
        return ResManager.loadKDString("反射获得的字段名在当前DynamicObject中找不到。",
                "AbstractPermissionServiceImpl_0", SYSTERM_TYPE);
    }

    /**
     * Deprecated form without app and view type. It forwards to the four-argument overload with a
     * null appId, which forwards again with a null orgViewType, so
     * checkPermission(CheckPermissionReq) makes the decision.
     */
    @Override
    @Deprecated
    public boolean hasSpecificPerm(long userId, String entityNum, String permItemId) {
        return this.hasSpecificPerm(userId, null, entityNum, permItemId);
    }

    /**
     * Boolean wrapper over checkPermission(CheckPermissionReq). It returns true only when a result
     * comes back with code 0; any failed result gives false, whatever its message.
     */
    @Override
    public boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        PermResult permResult = checkPermission(
                new CheckPermissionReq(userId, orgViewType, appId, entityNum, permItemId));
        if (null != permResult && Objects.equals(0, permResult.getCode())) {
            return true;
        }
        return false;
    }

    /**
     * Full function permission check that returns a PermResult with a localized reason on failure.
     * Steps run in order and the first decisive one wins: super user, entity mapping, entity not
     * bound to any function permission, unknown item, administrator grant, entity without a
     * permission dimension field, entity not bound to this item, organization dimension, and
     * finally any other dimension. Only the last three steps consult the user's assignments. In
     * the organization and other-dimension steps, one authorized object anywhere is enough to
     * pass.
     */
    public kd.bos.permission.model.PermResult checkPermission(CheckPermissionReq req) {
        try (TraceSpan span = Tracer.create(TRACESPAN_TYPE, "checkPermission");) {
            Long userId = req.getUserId();
            String appId = req.getAppId();
            String entityNum = req.getEntityNum();
            String permItemId = req.getPermItemId();
            String orgViewType = req.getOrgViewType();

            span.addTag(USER_ID, String.valueOf(userId));
            span.addTag(TAG_ORGVIEWTYPE, orgViewType);
            span.addTag(APP_ID, appId);
            span.addTag(ENTITY_NUM, entityNum);
            span.addTag(PERM_ITEM_ID, permItemId);

            //0.超级管理员拥有所有权限，直接返回。
            boolean isSuperUser = isSuperUser(userId);
            if (isSuperUser) {
                return PermResult.ok();
            }

            //1.打开单据/列表单据、保存、提交等操作，校验vid/vgid为转换为实体代码/应用ID，再继续执行下面的逻辑。
            String[] entityAppArr = this.changeCheckPermEntity(entityNum, appId);
            // Only element 0 of the mapped array is used here, as the entity to check. The app is
            // resolved separately from the original appId further down.
            entityNum = entityAppArr[0];

            //2.未绑定功能权限的单据默认有权限
            boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
            if (!hasBindingFunPerm) {
                return PermResult.ok();
            }
            // The item name is looked up before validation so that it can appear in the failure
            // messages. It does not affect the decision.
            String permItemName = PermItemHelper.getPermItemNameById(permItemId);

            //3.验证权限id是否再权限项中存在
            boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
            // Unknown item ids fail here only for entities that passed the binding check above. An
            // entity without any function permission binding returns ok even for an invalid item.
            if (!validPermItemId) {
                return PermResult.fail(String.format(
                        ResManager.loadKDString("非法的权限项：%s。", "AbstractPermissionServiceImpl_1", SYSTERM_TYPE),
                        permItemName));
            }

            // appId may be an app number rather than an id. realAppId is the resolved id used by
            // every later lookup in this method.
            String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

            // View type "15" counts as the default and is passed on as null, the same way
            // checkPermission(Long, Long, String, ...) handles it.
            if ("15".equals(orgViewType)) {
                orgViewType = null;
            }

            // From here on, entityNum is the entity type id of the form configuration. A form that
            // uses another entity's type is therefore checked against that entity type's bindings.
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            // checkPermAppId is the app under which the entity's permissions are stored, which may
            // differ from the app of the request. It is used for the administrator check and for
            // the app name in messages.
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum);
            //业务应用名称
            String appName = null;
            AppInfo appInfo = AppMetadataCache.getAppInfo(checkPermAppId);
            // When the app has no metadata, the raw id is used as the display name in messages.
            appName = null == appInfo ? checkPermAppId : appInfo.getName().getLocaleValue();
            String entityName = FormHelper.getFormName(entityNum);

            //4.管理员权限校验
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                //管理员是否有此权限
                boolean checkAdminPerm = false;
                checkAdminPerm = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);
                // For type "10" administrators the administrator grant is final: ok when granted,
                // otherwise a failure that names the app, entity and item. Other administrators
                // return ok only when granted. Without the grant they fall through to the ordinary
                // checks below, so their own assignments can still let them pass.
                if (isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
                    return checkAdminPerm ? PermResult.ok()
                            : PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。",
                            "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName));
                } else if (checkAdminPerm) {
                    return checkAdminPerm ? PermResult.ok()
                            : PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。",
                            "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName));
                }
            }

            // dimType selects between the organization branch and the generic dimension branch
            // further down. The field key tells whether the entity is controlled by any dimension
            // at all.
            String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
            String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
            // 5.没有设置权限控制维度字段
            if (StringUtils.isEmpty(checkPermDimObjFieldKey)) {
                //非权限控制粒度的单据/列表/对象权限统一调用的接口
                boolean b = checkPermission(userId, orgViewType, "DIM_NULL", 0l, realAppId,
                        entityNum, permItemId) == 1;
                // With no dimension field, the entity is checked without a dimension object:
                // dimension type "DIM_NULL" and id 0 go to the private checkPermission, and only a
                // return of 1 counts as allowed.
                return b ? PermResult.ok()
                        : PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。",
                        "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName));
            }

            //6.此单据没有设置此权限控制粒度的时候，则不用判断
            boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
            // An entity that does not bind this particular item always allows it, and the fact is
            // logged.
            if (!isBinding) {
                logger.info("entity(" + entityNum + ") has not bind the permItem(" + permItemId + "), always has Perm!");
                return PermResult.ok();
            }

            // 7.按组织类型
            if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
                // Organization dimension: the set holds the main view scheme and, when an assist
                // field is configured and is not the literal "null", the assist view scheme too.
                // Equal schemes collapse into one entry, so only one range query is made for them.
                Set<String> orgViewSet = new HashSet<>(2);

                //主权限维度
                String mainPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
                orgViewSet.add(mainPermCtrlOrgView);

                //辅助权限维度
                String assistPermCtrlField = PermCommonUtil.getCheckPermOrg(entityNum, "2");
                if (StringUtils.isNotEmpty(assistPermCtrlField) && !"null".equalsIgnoreCase(assistPermCtrlField)) {
                    //取得辅助权限维度的视图
                    String assistPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");
                    orgViewSet.add(assistPermCtrlOrgView);
                }

                // getAllPermOrgs over a set of views returns the first all-organization result it
                // meets; otherwise it returns the concatenation of each view's organizations.
                HasPermOrgResult result = getAllPermOrgs(userId, orgViewSet, realAppId, entityNum, permItemId);
                if (result.hasAllOrgPerm()) return PermResult.ok();
                List<Long> hasPermOrgs = result.getHasPermOrgs();
                Map<String, String> permOrgFuncNameMap = PermCommonUtil.getPermOrgFuncNameMap(orgViewSet);
                String permOrgFuncNameStr = getPermOrgFuncNameStr(permOrgFuncNameMap);
                // Any authorized organization in any of the views lets the check pass; the
                // organization of the actual record is not examined here. On failure, the message
                // lists the organization function names of the views, built by
                // getPermOrgFuncNameStr and passed as the format argument of loadKDString.
                return null != hasPermOrgs && !hasPermOrgs.isEmpty() ? PermResult.ok() :
                        PermResult.fail(ResManager.loadKDString(
                                "您没有授权组织范围或您拥有组织的职能类型与当前菜单（%s）不匹配，不能打开。请联系管理员。",
                                "AbstractPermissionServiceImpl_3", SYSTERM_TYPE, permOrgFuncNameStr));
            }

            // 8.按业务对象
            HasPermDimObjResult result = getHasPermDimObjs(userId, realAppId, entityNum, permItemId);
            // Other dimensions: an all-objects result passes at once; otherwise at least one
            // authorized dimension object is required, as in the organization branch.
            if (result.hasAllDimObjPerm()) {
                logger.info("HasPermDimObjResult: hasAllDimObjPerm is true!");
                return PermResult.ok();
            }

            List<Long> hasPermDimObjs = result.getHasPermDimObjs();
            return null != hasPermDimObjs && !hasPermDimObjs.isEmpty() ? PermResult.ok() :
                    PermResult.fail(String.format(
                            ResManager.loadKDString("您没有以下权限控制类型的授权信息：\r\n%1$s-%2$s-%3$s。",
                                    "AbstractPermissionServiceImpl_4", SYSTERM_TYPE), appName, entityName,
                            permItemName));
        }
    }

    /**
     * @return java.lang.String
     * @description 生成有功能权限的职能类型名称字符串
     */
    private String getPermOrgFuncNameStr(Map<String, String> permOrgFuncNameMap) {
        // Joins the function names with the localized separator and then cuts the trailing
        // separator. Example: values X and Y give "X、Y、", and dropping the last character leaves
        // "X、Y". A null or empty map yields a single space so the message still formats. Names
        // appear in the map's iteration order.
        if (null == permOrgFuncNameMap || permOrgFuncNameMap.isEmpty())
            return " ";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> permOrgFuncName : permOrgFuncNameMap.entrySet()) {
            sb.append(permOrgFuncName.getValue()).append(ResManager.loadKDString("、", "AbstractPermissionServiceImpl_5", SYSTERM_TYPE));
        }
        return sb.substring(0, sb.length() - 1);
    }

    @Override
    public boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        // Forwards with a null orgViewType, so the view type of the check is left to its defaults.
        return this.hasSpecificPerm(userId, null, appId, entityNum, permItemId);
    }

    @Deprecated
    public boolean hasNewPermission(long userId, String entityNum) {
        // Deprecated shorthand for the fixed item id 47156aff000000ac with no app.
        // isBindingAddNewPerm and the freeze filter in getAllPermOrgsNoCache use the same id.
        return this.hasSpecificPerm(userId, entityNum, "47156aff000000ac");
    }

    public boolean hasNewPermission(long userId, String appId, String entityNum) {
        // Same fixed item as the deprecated overload, but the app is passed through to the
        // app-aware check.
        return this.hasSpecificPerm(userId, appId, entityNum, "47156aff000000ac");
    }

    @Deprecated
    public boolean hasViewPermission(long userId, String entityNum) {
        // Deprecated shorthand for the fixed item id 47150e89000000ac without an app.
        // isBindingViewPerm checks binding to the same id.
        return this.hasSpecificPerm(userId, entityNum, "47150e89000000ac");
    }

    public boolean hasViewPermission(long userId, String appId, String entityNum) {
        // App-aware form of the item 47150e89000000ac check.
        return this.hasSpecificPerm(userId, appId, entityNum, "47150e89000000ac");
    }

    /**
     * Builds the main and assist dimension results for a record form. An invalid item gives both
     * dimensions a no-permission result with an empty list. Otherwise both start as the same
     * all-permission result, which is replaced only when the user is not a super user, the entity
     * is under dimension control and the entity binds the item.
     */
    public DimensionPermOrgResult getAllPermDimObj(Long userId, String appId, String entityNum, String permItemId) {
        //打开单据/列表单据、保存、提交等操作，校验vid为转换为实体代码，再继续执行下面的逻辑。
        String[] entityAppArr = this.changeCheckPermEntity(entityNum, appId);
        entityNum = entityAppArr[0];

        DimensionPermOrgResult result = new DimensionPermOrgResult();
        // Read directly from SuperUserCache rather than through isSuperUser.
        boolean superUser = SuperUserCache.isSuperUser(userId);
        //此单据是否按权限控制
        boolean needDimControl = PermCommonUtil.needDimControl(entityNum);
        //此单据是否有设置此权限控制粒度
        boolean isBind = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);

        //验证权限id是否再权限项中存在
        boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
        if (!validPermItemId) {
            HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(false, new ArrayList<>(8));
            result.setMainDimension(hasPermOrgResult);
            result.setAssistDimension(hasPermOrgResult);
            return result;
        }

        /*
         * 没有设置权限控制，或 不用分配此权限项，统一认成有此权限
         */
        List<Long> hasPermOrgs = new ArrayList<>(10);
        // One result object is shared by both dimensions until the setters below replace it, so
        // the same empty list backs both.
        HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(true, hasPermOrgs);
        result.setMainDimension(hasPermOrgResult);
        result.setAssistDimension(hasPermOrgResult);
        if (superUser || !needDimControl || !isBind) {
            return result;
        }

        //校验是否组织
        boolean isOrgDim = false;
        // Only the dimension type "DIM_ORG" makes the dimension fields organization fields whose
        // view scheme matters. Any other type keeps the default view 15.
        PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
        String dimType = permControl.getDimension();
        if ("DIM_ORG".equals(dimType)) {
            isOrgDim = true;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);

        //获得主授权的字段
        String dimensionField = PermCommonUtil.getCheckPermDimObjFieldKey(dataEntityType, "1");
        // The main dimension field is the one configured under key "1". If it is empty or the
        // literal "null", the entity's main organization field is used. With neither, the default
        // all-permission results are returned unchanged.
        if (StringUtils.isEmpty(dimensionField) || "null".equalsIgnoreCase(dimensionField)) {
            dimensionField = dataEntityType.getMainOrg();
            if (StringUtils.isEmpty(dimensionField) || "null".equalsIgnoreCase(dimensionField)) {
                return result;
            }
        }

        //组织类型的基础资料，此字段上的id代表组织ID，此处取它的视图才能用。
        String dimensionFieldView = DEFAULT_VIEWID.toString();
        if (isOrgDim) {
            dimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, dimensionField);
        }

        // The main dimension range is computed with the entity's own dimension type and the
        // field's view, through the cached getAllPermOrgs.
        HasPermOrgResult dimensionResult = this.getAllPermOrgs(userId, dimType, dimensionFieldView, appId, entityNum
                , permItemId);
        result.setMainDimension(dimensionResult);

        //获得辅助授权的字段
        String assistDimensionField = PermCommonUtil.getCheckPermOrg(dataEntityType, "2");
        // The assist field is the one configured under key "2". An empty value or the literal
        // "null" means the entity has no assist dimension.
        if (StringUtils.isNotEmpty(assistDimensionField) && !"null".equalsIgnoreCase(assistDimensionField)) {
            //组织类型的基础资料，此字段上的id代表组织ID，此处取它的视图才能用。
            String assistDimensionFieldView = DEFAULT_VIEWID.toString();
            if (isOrgDim) {
                assistDimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, assistDimensionField);
            }

            HasPermOrgResult assistDimensionResult;
            //如果2个维度的视图方案相同，则不需要再一次查询数据
            if (dimensionFieldView.equals(assistDimensionFieldView)) {
                // When both fields use the same view, the main result object is reused, so both
                // dimensions share one list and only one range query runs. Example: main and
                // assist both on view 15 give a single query.
                assistDimensionResult = dimensionResult;
            } else {
                assistDimensionResult = this.getAllPermOrgs(userId, dimType, assistDimensionFieldView, appId, entityNum
                        , permItemId);
            }
            result.setAssistDimension(assistDimensionResult);
        } else {
            // Without an assist dimension, the assist result reports no permission and reuses the
            // empty list created for the initial result.
            HasPermOrgResult assistHasPermOrgResult = new HasPermOrgResultImpl(false, hasPermOrgs);
            result.setAssistDimension(assistHasPermOrgResult);
        }

        return result;
    }

    /**
     * 获得指定字段上的授权组织
     */
    public HasPermOrgResult getAppointFieldPermOrgs(long userId, String appId, String entityNum, String permItemId,
                                                    String fieldKey) {
        // Returns the organizations the user may use in one specific field of the entity. Fields
        // that do not drive permission control return all-permission with an empty list.
        // Controlling fields are the main organization (organization dimensions only), the data
        // dimension field and the data assist dimension field. fieldKey must not be null, because
        // equals is called on it.
        logger.info("[getAppointFieldPermOrgs]入参： userId = " + userId + ", appId = " + appId
                + ", entityNum = " + entityNum + ", permItemId = " + permItemId + ", fieldKey = " + fieldKey);

        //打开单据/列表单据、保存、提交等操作，校验vid为转换为实体代码，再继续执行下面的逻辑。
        String[] entityAppArr = this.changeCheckPermEntity(entityNum, appId);
        entityNum = entityAppArr[0];

        //取得主授权字段和辅助授权字段
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
        String dimType = permissionControlType.getDimension();
        String mainOrg = dataEntityType.getMainOrg();
        String dataDimensionField = permissionControlType.getDataDimensionField();
        String dataAssistDimensionField = permissionControlType.getDataAssistDimensionField();

        if ("DIM_ORG".equals(dimType)) {
            if (!fieldKey.equals(mainOrg) && !fieldKey.equals(dataDimensionField) && !fieldKey.equals(dataAssistDimensionField)) {
                HasPermOrgResultImpl hasPermOrgResult = new HasPermOrgResultImpl(true, new ArrayList<>(10));
                return hasPermOrgResult;
            }
        } else {
            if (!fieldKey.equals(dataDimensionField) && !fieldKey.equals(dataAssistDimensionField)) {
                HasPermOrgResultImpl hasPermOrgResult = new HasPermOrgResultImpl(true, new ArrayList<>(10));
                return hasPermOrgResult;
            }
        }

        //取得视图ID
        //组织类型的基础资料，此字段上的id代表组织ID，此处取它的视图才能用。
        String dimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, fieldKey);

        //取得结果
        HasPermOrgResult allPermOrgs = this.getAllPermOrgs(userId, dimType, dimensionFieldView, appId, entityNum
                , permItemId);

        // The field's own organization view scheme is used, so two fields of one entity can give
        // different ranges for the same user and item.
        return allPermOrgs;
    }

    /**
     * 据用户和单据标识获取用户在该单据下所有的授权组织
     *
     * @param userId     用户标识
     * @param entityNum  单据标识
     * @param permItemId 权限项标识
     * @return 授权组织ID列表
     */
    @Deprecated
    public List<Long> getAllPermissionOrgs(long userId, String entityNum, String permItemId) {
        //打开单据/列表单据、保存、提交等操作，校验vid为转换为实体代码，再继续执行下面的逻辑。
        String[] entityAppArr = this.changeCheckPermEntity(entityNum, null);
        entityNum = entityAppArr[0];

        // Deprecated path. The lookup goes straight to FunctionPermission with an empty app id and
        // skips the super user, administrator and all-user app shortcuts of the newer overloads.
        return FunctionPermission.getAllPermissionOrgs(userId, "", entityNum, permItemId);
    }

    /**
     * 据用户和单据标识获取用户在该单据下的授权组织
     *
     * @param userId     用户标识
     * @param entityNum  单据标识
     * @param permItemId 权限项标识
     * @return HasPermOrgResult {@link kd.bos.permission.api.HasPermOrgResult}
     */
    @Deprecated
    public HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId) {
        // Deprecated and traced. Like getAllPermissionOrgs, it calls FunctionPermission directly
        // with an empty app id, without caching or administrator merging.
        try (TraceSpan span = Tracer.create(TRACESPAN_TYPE, "getAllPermOrgs_deprecated");) {
            span.addTag(USER_ID, String.valueOf(userId));
            span.addTag(ENTITY_NUM, entityNum);
            span.addTag(PERM_ITEM_ID, permItemId);

            //打开单据/列表单据、保存、提交等操作，校验vid为转换为实体代码，再继续执行下面的逻辑。
            String[] entityAppArr = this.changeCheckPermEntity(entityNum, null);
            entityNum = entityAppArr[0];

            return FunctionPermission.getAllPermOrgs(userId, "", entityNum, permItemId);
        }
    }

    @Deprecated
    public List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        try (TraceSpan span = Tracer.create("Permission", "getAllPermissionOrgs_deprecated")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);

            String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
            entityNum = entityAppArr[0];

            // This deprecated overload resolves the app under which the entity's permissions are
            // stored. Unlike the cached overloads, it does not first turn an app number into an
            // id.
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            return FunctionPermission.getAllPermissionOrgs(userId, checkPermAppId, entityNum, permItemId);
        }
    }

    /**
     * @see #getAllPermOrgs(long, String, String, String, String)
     */
    public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
                                           String permItemId, boolean mustQuery) {
        // Delegates to the cached lookup with orgViewType passed as the view argument and no
        // dimension type.
        HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
        // With mustQuery set, an all-permission result gets every organization of the view
        // appended, so callers that need concrete ids need not expand the flag themselves. Without
        // it, the list of an all-permission result stays as returned.
        if (mustQuery && allPermOrgs.hasAllOrgPerm()) {
            allPermOrgs.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrg(orgViewType));
        }
        return allPermOrgs;
    }

    public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, String appId, String entityNum,
                                           String permItemId) {
        // needFilterOrgView is true for this overload.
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

        // Results are cached per combination of all arguments. Example: user 100, dimType null,
        // view "15", true, app "a", entity "e", item "i" give the key
        // getAllPermOrgsCached_100_null_15_true_a_e_i.
        String cacheType = CacheMrg.getHasPermDimObjs();// 缓存区域名
        String cacheKey = "getAllPermOrgsCached_" + userId + "_" + dimType + "_" + orgView + "_" + needFilterOrgView + "_" + appId + "_" + entityNum + "_" + permItemId;//缓存KEY
        String cachedInfoStr = CacheMrg.getCache(cacheType, cacheKey);

        // An empty cached string counts as a miss, so the range is computed and stored. The cast
        // to HasPermOrgResultImpl relies on getAllPermOrgsNoCache building every result it returns
        // with that class.
        if (StringUtils.isEmpty(cachedInfoStr)) {
            HasPermOrgResult allPermOrgsNoCache = getAllPermOrgsNoCache(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
            // The entry expires after the user's app cache expiry time. When that time is 0, the
            // general CacheMrg expiry is used instead.
            int queryRemainExpireTime = UserAppPermService.getAppCacheExp(userId);
            int minTime = 0 == queryRemainExpireTime ? CacheMrg.getExpireTime() : queryRemainExpireTime;
            CacheMrg.putCache(cacheType, cacheKey, ((HasPermOrgResultImpl)allPermOrgsNoCache).toSerializeStr(), minTime);
            return allPermOrgsNoCache;
        }

        // A hit is rebuilt from the serialized string stored on the miss path.
        return HasPermOrgResultImpl.fromSerializeStr(cachedInfoStr);
    }

    /**
     * Uncached range computation behind the cached getAllPermOrgs. The order is: all-user app
     * shortcut, administrator range (final for type "10" administrators), role-based range from
     * UserHasPermDimObjCache, merge of the two, and a freeze-and-disable filter for one specific
     * item.
     */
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

            String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
            entityNum = entityAppArr[0];

            // 若在所有用户应用范围内有权，直接返回全部组织权限
            HasPermOrgResult hasPermOrgResultImpl = null;
            // appId is resolved from a possible app number before the all-user app check and
            // before checkPermAppId. The all-user app check uses the resolved app itself, not
            // checkPermAppId.
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
            // Inside an all-user app the user counts as authorized for every organization, and the
            // list stays empty.
            if (hasPermInAllUserApp) {
                hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList<Long>());
                return hasPermOrgResultImpl;
            }

            //查询管理员控制的组织范围
            Map<String, Object> paraMap = new HashMap<>(8);
            // The old-admin flag is computed once and carried in paraMap, so the administrator
            // lookups below reuse it instead of each calling PermCommonUtil.hasEnableOldAdmin.
            paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
            // An empty type means any administrator type. The branch is taken only when the app
            // and entity are subject to administrator permission checks.
            if (isAdminUserWithParaMap(userId, "", paraMap) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {

                // 检查管理员是否拥有该权限项
                boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);

                // The administrator's range is taken in view "15" with mustQueryAll false, so an
                // administrator with the full range yields the flag and an empty list.
                HasPermOrgResult hasPermOrgResult = getAdminChargeOrgWithParaMap(userId, "15", false, paraMap);
                boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
                List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
                // 类型为"10"的管理员只返回管理员组织范围，无权时返回空
                if (isAdminUserWithParaMap(userId, "10", paraMap)) {
                    // Type "10" administrators get exactly their administrator range when they
                    // hold the item, and an empty no-permission result when they do not. The
                    // role-based range is not consulted for them.
                    if (!adminPermResult) {
                        adminChargeOrgs = new ArrayList<>();
                        hasAllOrgPerm = false;
                    }
                    hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
                    return hasPermOrgResultImpl;
                }

                // 该页管理员的权限只是取管理员组织的权限;
                if (adminPermResult) {
                    // For other administrators the administrator range is only a candidate. It is
                    // kept when the administrator holds the item and is merged with the role-based
                    // range below.
                    hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
                }
            }

            // 获取管控维度的类型
            if (StringUtils.isEmpty(dimType)) {
                // 根据实体编码，查询管控维度
                PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
                // When the caller gave no dimension type, dimType is taken from the entity's
                // permission control type.
                dimType = permControl.getDimension();
            }

            // 从权限计算获取有权组织
            HasPermDimObjResult allPermDimObjs = UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, orgView, needFilterOrgView,
                    checkPermAppId, entityNum, permItemId);

            // 合并管理员组织范围与权限计算的组织
            boolean hasAllOrgPerm = allPermDimObjs.hasAllDimObjPerm();
            // The role-based list goes into a set, so organizations also present in the
            // administrator range are not duplicated by the merge.
            List<Long> hasPermDimObjs = allPermDimObjs.getHasPermDimObjs();
            Set<Long> hasPermDimObjSet = new HashSet<>(hasPermDimObjs);
            // The merge happens only when the role-based result is not already all-permission. An
            // all-permission administrator candidate then replaces the result outright; otherwise
            // its organizations are added. Example: roles give {1,2} and the administrator gives
            // {2,3}, so the result is {1,2,3}. When the role-based result has all permission, the
            // candidate is ignored.
            if (!hasAllOrgPerm) {
                if (hasPermOrgResultImpl != null) {
                    if (hasPermOrgResultImpl.hasAllOrgPerm()) {
                        return hasPermOrgResultImpl;
                    }
                    hasPermDimObjSet.addAll(hasPermOrgResultImpl.getHasPermOrgs());
                }
            }

            // 该权限项下过滤掉封存及停用的组织
            if ("47156aff000000ac".equals(permItemId)) {
                // For item 47156aff000000ac, organizations frozen in the view are removed. When
                // the entity's organization function is not "01", disabled organizations that are
                // not administrative are removed too. The removal applies only to the explicit
                // list; an all-permission flag is left as it is.
                Set<Long> delOrgs = new HashSet<Long>(8);
                String permOrgFuncId = PermCommonUtil.getPermOrgFuncId(entityNum);
                // Without an explicit view, the entity's own view scheme number is used. A number
                // that cannot be resolved to a view id stops the call with a RuntimeException
                // instead of returning an unfiltered range.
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
                // ListUtil.removeAll works on linked-list copies, and the result is put back into
                // a set.
                List<Long> removedOrgs = ListUtil.removeAll(new LinkedList<>(hasPermDimObjSet), new LinkedList<>(delOrgs));
                hasPermDimObjSet = new HashSet<>(removedOrgs);
            }

            // The final list is copied from the set, so its order follows set iteration, not
            // organization order.
            HasPermOrgResult result = new HasPermOrgResultImpl(hasAllOrgPerm, new ArrayList<>(hasPermDimObjSet));
            return result;
        }
    }

    public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
                                           String permItemId) {
        // Role-based overload without a dimension type; the cached method takes the type from the
        // entity.
        return getAllPermOrgs(userId, null, orgViewType, appId, entityNum, permItemId);
    }

    public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, boolean needFilterOrgView, String appId,
                                           String entityNum, String permItemId) {
        // Same as the overload above, but lets the caller turn off view filtering.
        return getAllPermOrgs(userId, null, orgViewType, needFilterOrgView, appId, entityNum, permItemId);
    }

    /**
     * Returns the business organizations a user may act in, with view filtering turned off. In an
     * all-user app, some entities get the user's own departments, with the all-permission flag
     * false, instead of an authorized range. This applies when the entity is not listed for
     * separate checking and its main organization view scheme is "01".
     */
    public HasPermOrgResult getAuthorizedBizOrg(Long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        // 替换影子实体
        String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
        entityNum = entityAppArr[0];

        // Without an app there is no all-user app to consult, so the normal range is returned.
        if (StringUtils.isEmpty(appId)) {
            return getAllPermOrgs(userId, orgViewType, false, appId, entityNum, permItemId);
        }
        // 所有用户应用中未单独配置校验的实体，按主组织视图决定是否返回用户所属部门
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        if (appInfo != null && appInfo.isAllUserApp()) {
            Map<String, List<String>> checkPermAllUserAppEntMap = PermissionServiceHelper.getCheckPermAllUserAppEntMap();
            List<String> entList = checkPermAllUserAppEntMap.get(appId);
            // Entities listed for this app in the all-user app checking map skip the department
            // shortcut and fall through to the normal range.
            if (entList == null || !entList.contains(entityNum)) {
                // The view scheme is read for the form's entity type, which can differ from the
                // mapped entity number.
                String realEntityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
                String orgViewScheme = PermCommonUtil.getPermOrgViewScheme(realEntityNum);
                if ("01".equals(orgViewScheme)) {
                    // 返回用户所属的部门
                    List<Long> orgIds = UserServiceHelper.getAllDepartmentByUserId(userId);
                    logger.info("getAuthorizedBizOrg：AllUserApp org range：" + orgIds);
                    // A user without departments gets an empty no-permission result rather than
                    // null.
                    if (orgIds == null || orgIds.isEmpty()) {
                        return new HasPermOrgResultImpl(false, new ArrayList<>(1));
                    }
                    return new HasPermOrgResultImpl(false, orgIds);
                }
                logger.info("getAuthorizedBizOrg: In AllUserApp, current entity[" + entityNum
                        + "] has no MainOrg or MainOrg has no administrative func");
            }
        }

        // Covers apps that are not all-user apps, and all-user app entities that did not take the
        // department shortcut.
        return getAllPermOrgs(userId, orgViewType, false, appId, entityNum, permItemId);
    }

    /**
     * Unions the ranges of several views. The first view that returns all-permission is returned
     * at once, and null results are skipped. Otherwise the lists are concatenated in set iteration
     * order without removing duplicates. Example: views A and B returning [1,2] and [2,3] give
     * [1,2,2,3] or [2,3,1,2].
     */
    public HasPermOrgResult getAllPermOrgs(long userId, Set<String> orgViews, String appId, String entityNum,
                                           String permItemId) {

        HasPermOrgResult allPermOrgs = new HasPermOrgResultImpl(false, new ArrayList<>());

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
     * Uncached range lookup that queries FunctionPermission directly. It follows the same
     * administrator and merge rules as getAllPermOrgsNoCache, with these differences: the all-user
     * app check uses checkPermAppId, the dimension type always comes from the entity, there is no
     * view argument, and there is no freeze filter.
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
            boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
            if (hasPermInAllUserApp) {
                hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList<Long>());
                return hasPermOrgResultImpl;
            }

            // 查询管理员控制的组织范围
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                // 检查管理员是否拥有该权限项
                boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);

                // Administrator range in view "15", without expanding a full-range administrator
                // into a complete list.
                HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
                boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
                List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
                // 类型为"10"的管理员只返回管理员组织范围，无权时返回空
                if (isAdminUser(userId, "10")) {
                    // Type "10" administrators return their administrator range when they hold the
                    // item, and an empty no-permission result otherwise.
                    if (!adminPermResult) {
                        adminChargeOrgs = new ArrayList<>();
                        hasAllOrgPerm = false;
                    }
                    hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
                    return hasPermOrgResultImpl;
                }

                // 该页管理员的权限只是取管理员组织的权限
                if (adminPermResult) {
                    // Other administrators keep their range only as a candidate for the merge
                    // below.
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
            // Merge as in getAllPermOrgsNoCache, except that the administrator's organizations are
            // appended to the result's own list, so an organization present in both appears twice.
            if (!result.hasAllOrgPerm()) {
                if (hasPermOrgResultImpl != null) {
                    if (hasPermOrgResultImpl.hasAllOrgPerm()) {
                        return hasPermOrgResultImpl;
                    }
                    result.getHasPermOrgs().addAll(hasPermOrgResultImpl.getHasPermOrgs());
                }
            }
            return result;
        }
    }

    @Deprecated
    public int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
        // Deprecated. Checks the organization dimension "DIM_ORG" without an app, through the
        // public long overload.
        return checkPermission(userId, "DIM_ORG", orgId, null, entityNum, permItemId);
    }

    /**
     * 是否拥有当前功能权限。<br/>
     * 检查用户对指定维度对象的功能权限
     */
    private int checkPermission(Long userId, String orgViewType, String dimType, Long dimObjId,
                               String appId, String entityNum, String permItemId) {
        // Core yes/no check behind every checkPermission overload; it returns 1 for allowed and 0
        // for denied. Shortcuts run in this order: super user, entity mapping, entity without
        // function binding, invalid item, all-user app, entity not bound to this item, user id 10
        // on three administration entities, administrator grant, organization state for one item,
        // then FunctionPermission.check.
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
            // An entity with no function permission binding is open to everyone, even for an item
            // id that would fail the validity check below.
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
            // The all-user app shortcut uses the resolved app id, while FunctionPermission later
            // receives checkPermAppId.
            boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
            if (hasPermInAllUserApp) {
                return 1;
            }

            // 实体未绑定该权限项时不校验
            boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
            // If the entity binds other items but not this one, this item is not controlled and
            // the check passes.
            if (!isBinding){
                return 1;
            }

            // Cosmic用户访问管理员类型、管理员方案及密码策略实体时直接放行
            if (isCosmicUser(userId) && (entityNum.equals("perm_admintype")
                    || entityNum.equals("perm_adminscheme")
                    || entityNum.equals("perm_pswstrategy"))){
                // User id 10, the one isCosmicUser recognizes, is always allowed on
                // perm_admintype, perm_adminscheme and perm_pswstrategy.
                return 1;
            }

            // 管理员权限校验
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                // 检查管理员是否拥有该权限项
                boolean adminPermResult = false;
                adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);

                // A granted administrator passes at once. A type "10" administrator without the
                // grant is denied unless AdminUtil.isAllowAdminBizOperate() allows business
                // operations. Any other administrator without the grant falls through to the
                // role-based check.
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

            // For item 47156aff000000ac on an organization dimension, the organization itself must
            // be usable. With function "01" it only has to survive one filterOrg call; otherwise
            // it must survive two. A dimObjId of 0 skips this test. dimObjId must not be null,
            // because it is unboxed for the comparison.
            if("47156aff000000ac".equals(permItemId) && ("bos_org".equals(dimType) || "DIM_ORG".equals(dimType))) {
                if(dimObjId != 0L) {
                    String viewNum = PermCommonUtil.getPermOrgViewScheme(entityNum);
                    // The view id comes from the entity's own view scheme number, not from
                    // orgViewType.
                    long viewId = OrgViewSchemaHelper.getViewId(viewNum);
                    List<Long> filterOrgList = Lists.newArrayList(dimObjId);
                    String orgFunc = PermCommonUtil.getPermOrgFuncId(entityNum);
                    if("01".equals(orgFunc)) {
                        // filterOrg is called with the flag pair false,true here and true,false
                        // below. The id must still be in every returned list, or the check returns
                        // 0.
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

            // Only when no shortcut decided does the assignment computation run, with the storage
            // app id and the original orgViewType.
            int result = FunctionPermission.check(userId, orgViewType, dimType, dimObjId, checkPermAppId, entityNum, permItemId);
            return result;
        }
    }

    /**
     * 此方法默认使用管理视角
     * @see #checkPermission(Long, Long, String, String, String, String)
     */
    public int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        // Uses view type "15" by default; the overload below then turns it into null.
        return checkPermission(userId, orgId, "15", appId, entityNum, permItemId);
    }

    public int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        // "15" is passed on as null. Any other view type goes to the core check unchanged, with
        // dimension type "bos_org".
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

        // Every result of this overload is logged at info level together with its inputs.
        logger.info(mes.toString());
        return result;
    }

	@Override
	public int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId) {
		// Boxes the primitives and passes a null view type.
		return checkPermission(Long.valueOf(userId), null, dimType, Long.valueOf(dimObjId), appId, entityNum, permItemId);
	}

	public int checkPermission(Long userId, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, String permItemId) {
		// An empty map denies at once. The super user, binding and item validity checks run once
		// before the loop, and then the first organization that passes decides. Example: {10:"15",
		// 11:"01"} returns 1 if organization 10 in view 15 or organization 11 in view 01 is
		// allowed.
		if (CollectionUtils.isEmpty(orgIdViewTypeMap)) {
			return 0;
		}
		boolean superUser = isSuperUser(userId);
		if (superUser) {
			return 1;
		}
		String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];
		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!hasBindingFunPerm) {
			return 1;
		}
		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			return 0;
		}
		for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
			Long orgId = entry.getKey();
			String orgViewType = entry.getValue();
			// Each entry goes through the logging overload, which maps view "15" to null.
			int tempCheckResult = checkPermission(userId, orgId, orgViewType, appId, entityNum, permItemId);
			if (tempCheckResult == 1) {
				return 1;
			}
		}
		return 0;
	}

	public int checkPermission(Long userId, String dimType, List<Long> dimObjIds, String appId, String entityNum, String permItemId) {
		// An empty id list denies. Each id is checked with the given dimension type; the first
		// allowed id returns 1, and if none passes the result is 0.
		if (CollectionUtils.isEmpty(dimObjIds)) {
			return 0;
		}
		boolean superUser = isSuperUser(userId);
		if (superUser) {
			return 1;
		}
		String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];
		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!hasBindingFunPerm) {
			return 1;
		}
		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			return 0;
		}
		for (Long dimObjId : dimObjIds) {
			int tempCheckResult = checkPermission(userId.longValue(), dimType, dimObjId.longValue(), appId, entityNum, permItemId);
			if (tempCheckResult == 1) {
				return 1;
			}
		}
		return 0;
	}

	@SuppressWarnings("unused")
	private boolean isAllUserApp(String appId, String entityNum) {
		if (StringUtils.isEmpty(appId)) {
			appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
			if (StringUtils.isEmpty(appId)) {
				return false;
			}
		}
		AppInfo appInfo = null;
		try {
			appInfo = AppMetadataCache.getAppInfo(appId);
			if (appInfo == null) {
				return false;
			}
			return appInfo.isAllUserApp();
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * @deprecated 已过时，未传appId，请及时更换为新接口
	 */
	@Deprecated
	public int checkFuncPermByDim(long userId, long dimObjId, String entityNum, String permItemId, String dimType) {
		// Deprecated. The argument order differs from the current overload, and the app is null.
		return checkPermission(userId, dimType, dimObjId, null, entityNum, permItemId);
	}

	/**
	 * @deprecated 已过时，请使用新方法（多传一个appId参数）
	 */
	@Override
	@Deprecated
	public DataRule getOperationRule(String entityNum, String operationKey) {
		/* 此方法未传appId参数，直接返回null */
		return null;
	}

	/**
	 * @deprecated 已过时，请使用新方法（多传一个orgId参数）
	 */
	@Override
	@Deprecated
	public DataRule getOperationRule(String appId, String entityNum, String operationKey) {
		// Forwards with a null organization.
		return getOperationRule(appId, entityNum, operationKey, null);
	}

	/**
	 * @deprecated 已过时
	 */
	@Deprecated
	public DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
		// Deprecated. The data permission lookup receives the mapped entity, but the app exactly
		// as passed, without resolving an app number.
		try (TraceSpan span = Tracer.create("Permission", "getDataPermission");) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("orgId", String.valueOf(orgId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);
			String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
			entityNum = entityAppArr[0];
			return DataPermission.getDataPermission(userId, orgId, appId, entityNum);
		}
	}

	/**
	 * @deprecated 已过时，请使用新方法（多传一个appId参数）
	 */
	@Deprecated
	public FieldControlRule getFieldControlRule(long userId, long orgId, String entityNum) {
		try (TraceSpan span = Tracer.create("Permission", "getFieldControlRule_deprecated");) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("orgId", String.valueOf(orgId));
			span.addTag("entityNum", entityNum);
			// Deprecated. Field rules for an empty app id.
			return FieldPermission.getFieldControlRule(userId, orgId, "", entityNum);
		}
	}

	public FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
		try (TraceSpan span = Tracer.create("Permission", "getFieldControlRule");) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("orgId", String.valueOf(orgId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			// For an entity not under dimension control, a non-zero organization is reset to 0, so
			// field rules are read without an organization. Example: orgId 100 on such an entity
			// becomes 0, and the change is logged.
			if (Long.compare(orgId, 0) != 0) {
				orgId = PermCommonUtil.needDimControl(entityNum) ? orgId : 0;
				logger.info("获取编码为" + entityNum + "的字段权限隔离维度对象ID为" + orgId);
			}
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			// Field rules are read under the storage app id. In this overload the entity is not
			// mapped through changeCheckPermEntity.
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
			return FieldPermission.getFieldControlRule(userId, orgId, checkPermAppId, entityNum);
		}
	}

	/**
	 * 获取该用户授权的业务单元id
	 */
	public List<Long> getUserOrgs(long userId) {
		try (TraceSpan span = Tracer.create("Permission", "getUserOrgs");) {
			span.addTag("userId", String.valueOf(userId));
			return UserHasPermDimObjCache.getUserOrgs(userId);
		}
	}

	/**
	 * 判断是否绑定新增权限
	 */
	public boolean isBindingAddNewPerm(String entityNum) {
		try (TraceSpan span = Tracer.create("Permission", "isBindingAddNewPerm");) {
			span.addTag("entityNum", entityNum);
			String[] entityAppArr = changeCheckPermEntity(entityNum, null);
			entityNum = entityAppArr[0];
			// Maps the entity first, then tests binding to item 47156aff000000ac, the same id
			// hasNewPermission checks.
			return PermCommonUtil.hasBindingFunctionPerm(entityNum, "47156aff000000ac");
		}
	}

	public boolean hasBindingFunctionPerm(String formNum) {
		String[] entityAppArr = changeCheckPermEntity(formNum, null);
		formNum = entityAppArr[0];
		// The form is mapped without an app before the binding test.
		return PermCommonUtil.hasBindingFunctionPerm(formNum);
	}

	/**
	 * 表单是否在功能权限矩阵中.
	 *
	 * @param formNum    表单编码
	 * @param permItemID 操作权限key
	 * @return true:表单在功能权限矩阵中
	 */
	public boolean hasBindingFunctionPerm(String formNum, String permItemID) {
		String[] entityAppArr = changeCheckPermEntity(formNum, null);
		formNum = entityAppArr[0];
		return PermCommonUtil.hasBindingFunctionPerm(formNum, permItemID);
	}

	/**
	 * 判断是否绑定查看权限
	 */
	public boolean isBindingViewPerm(String entityNum) {
		try (TraceSpan span = Tracer.create("Permission", "isBindingViewPerm");) {
			span.addTag("entityNum", entityNum);
			String[] entityAppArr = changeCheckPermEntity(entityNum, null);
			entityNum = entityAppArr[0];
			// Same pattern as isBindingAddNewPerm, but for item 47150e89000000ac.
			return PermCommonUtil.hasBindingFunctionPerm(entityNum, "47150e89000000ac");
		}
	}

	@Deprecated
	public void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm) {
		// Deprecated. Also copies business roles, then clears all permission caches and the
		// old-admin flag, because the seven-argument overload does not clear CacheMrg itself.
		copyUserPermission(sourceUserId, targetUserId, copyUserPerm, copyRole, true, copyDisFunPerm, null);
		CacheMrg.clearAllCache();
		CacheMrg.clearHasEnableOldAdmin();
	}

	@Deprecated
	public void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm, StringBuilder licErrorMsg) {
		// Same as above, with the license message builder passed through.
		copyUserPermission(sourceUserId, targetUserId, copyUserPerm, copyRole, true, copyDisFunPerm, licErrorMsg);
		CacheMrg.clearAllCache();
		CacheMrg.clearHasEnableOldAdmin();
	}

	public void copyUserPermission(final long sourceUserId, final long targetUserId, final boolean copyUserPerm, final boolean copyRole, final boolean copyBizRole, final boolean copyDisFunPerm, StringBuilder licErrorMsg) {
		// Copies the selected permission kinds from one user to another in parallel on pool. When
		// any copied kind reports apps and entities, the target user is assigned licenses for
		// them. The call returns only after every submitted task has finished. Any failure,
		// including one rethrown from a task, becomes a single KDBizException naming both users.
		// Caches are not cleared here.
		try (TraceSpan span = Tracer.create("Permission", "copyUserPermission");) {
			span.addTag("sourceUserId", String.valueOf(sourceUserId));
			span.addTag("targetUserId", String.valueOf(targetUserId));
			span.addTag("copyUserPerm", String.valueOf(copyUserPerm));
			span.addTag("copyRole", String.valueOf(copyRole));
			span.addTag("copyBizRole", String.valueOf(copyBizRole));
			span.addTag("copyDisFunPerm", String.valueOf(copyDisFunPerm));
			if (licErrorMsg != null) {
				span.addTag("copyDisFunPerm", licErrorMsg.toString());
			} else {
				span.addTag("copyDisFunPerm", "");
			}
			// Checked only when assertions are enabled; otherwise non-positive ids reach the copy
			// tasks.
			assert sourceUserId > 0 && targetUserId > 0;
			int count = getThCount(copyUserPerm, copyRole, copyBizRole, copyDisFunPerm);
			// With every flag false no task is submitted, and the method returns without waiting.
			if (0 == count) {
				return;
			}
			List<Future<Map<String, Set<String>>>> futureList = new LinkedList<>();
			// The latch counts every submitted task, including the disable-permission task whose
			// future is not kept. Each task counts down in finally, so the wait below ends even
			// when a task throws.
			final CountDownLatch countDownLatch = new CountDownLatch(count);
			if (copyUserPerm) {
				futureList.add(pool.submit(new Callable<Map<String, Set<String>>>() {
					@Override
					public Map<String, Set<String>> call() throws Exception {
						try {
							UserDirectPermDuplicator.copy(sourceUserId, targetUserId);
							// The app-to-entities map used for licensing is read from the source
							// user's direct assignments after the copy.
							Map<String, Set<String>> appEntityMap = DirectAuthorizeHelper.getUserDirectAppEntSetMap(sourceUserId);
							FieldPermission.copyUserFieldPerm(sourceUserId, targetUserId);
							DataPermission.copyUserDataPerm(sourceUserId, targetUserId);
							return appEntityMap;
						} catch (Exception e) {
							logger.error("PermissionServiceImpl.copyUserPermission copyUserPerm call error");
							// The task rethrows as KDBizException. The later future.get wraps it
							// in an ExecutionException, which the outer catch turns into the
							// message naming both users.
							throw new KDBizException(new ErrorCode("0", e.getMessage()));
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
					}
				}));

			}
			if (copyRole) {
				futureList.add(pool.submit(new Callable<Map<String, Set<String>>>() {
					@Override
					public Map<String, Set<String>> call() throws Exception {
						try {
							UserRoleDuplicator.copy(sourceUserId, targetUserId);
							// Roles are read with the flag pair true,false here and false,true in
							// the business role task. Each task turns its roles into an
							// app-to-entities map for licensing.
							Set<String> roles = UserRoleCache.getRolesByUserId(Long.valueOf(sourceUserId), null, null, true, false);
							return PermRoleHelper.getCommRoleAppEntSetMap(roles);
						} catch (Exception e) {
							logger.error("PermissionServiceImpl.copyUserPermission copyRole call error");
							throw new KDBizException(new ErrorCode("0", e.getMessage()));
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
					}
				}));
			}

			if (copyBizRole) {
				futureList.add(pool.submit(new Callable<Map<String, Set<String>>>() {
					@Override
					public Map<String, Set<String>> call() throws Exception {
						try {
							UserBizRoleDuplicator.copy(sourceUserId, targetUserId);
							Set<String> roles = UserRoleCache.getRolesByUserId(Long.valueOf(sourceUserId), null, null, false, true);
							return PermRoleHelper.getCommRoleAppEntSetMap(roles);
						} catch (Exception e) {
							logger.error("PermissionServiceImpl.copyUserPermission copyBizRole call error");
							throw new KDBizException(new ErrorCode("0", e.getMessage()));
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
					}
				}));
			}

			if (copyDisFunPerm) {
				// This task's result is not collected; it is waited for only through the latch.
				pool.submit(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							UserDisFunPermDuplicator.copy(sourceUserId, targetUserId);
						} catch (Exception e) {
							logger.error("PermissionServiceImpl.copyUserPermission copyDisFunPerm call error");
							throw new KDBizException(new ErrorCode("0", e.getMessage()));
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
						return null;
					}
				});
			}
			// Once the latch opens, every task body has run. The get calls then collect results or
			// rethrow task failures.
			countDownLatch.await();
			Map<String, Set<String>> map = new HashMap<>(futureList.size());
			for (Future<Map<String, Set<String>>> listFuture : futureList) {
				// Maps from the role and direct-permission tasks are merged with putAll, keyed by
				// app id.
				Map<String, Set<String>> part = listFuture.get();
				map.putAll(part);
			}
			// 分配license
			if (!CollectionUtils.isEmpty(map)) {
				// Converts each app's entity set into a list for LicenseServiceHelper, which
				// assigns the target user to license groups by app and entity.
				Map<String, List<String>> appEntityMap = new HashMap<>();
				for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
					String appId = entry.getKey();
					appEntityMap.computeIfAbsent(appId, k -> new LinkedList<>()).addAll(entry.getValue());
				}
				LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(targetUserId, appEntityMap);
			}
		} catch (Exception e) {
			logger.error("PermissionServiceImpl.copyUserPermission error.", e);
			Set<Long> userIdSet = new HashSet<>(2);
			userIdSet.add(sourceUserId);
			userIdSet.add(targetUserId);
			// User names for the message are read in the request's language; both ids are looked
			// up in one call.
			Map<Long, User> userMap = UserHelper.getUserInfoMapByIds(userIdSet, RequestContext.get().getLang().name());
			throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]复制权限给[%2$s]部分失败，请检查原因或重试。", "AbstractPermissionServiceImpl_6", "bos-mservice-permission"), userMap.get(sourceUserId).getFtruename(), userMap.get(targetUserId).getFtruename()));
		}
	}

	private int getThCount(boolean copyUserPerm, boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm) {
		// Number of tasks to run, one per true flag. Example: copyUserPerm and copyBizRole true
		// with the others false give 2. The latch size must equal the number of submitted tasks,
		// so this count and the submissions must stay in step.
		int count = 0;
		if (copyUserPerm) {
			count++;
		}
		if (copyRole) {
			count++;
		}
		if (copyBizRole) {
			count++;
		}
		if (copyDisFunPerm) {
			count++;
		}
		return count;
	}

	/**
	 * 批量复制用户权限
	 *
	 * @param sourceUserId   源用户
	 * @param targetUserIds  目标集合
	 * @param copyUserPerm   拷贝个性权限
	 * @param copyRole       拷贝非业务角色
	 * @param copyBizRole    拷贝业务角色
	 * @param copyDisFunPerm 拷贝个性禁用
	 */
	public void copyUserPermission(final long sourceUserId, List<Long> targetUserIds, final boolean copyUserPerm, final boolean copyRole, final boolean copyBizRole, final boolean copyDisFunPerm, final StringBuilder licAssignMsg) {
		// Copies one source user to many targets, one target per copyPool task. It waits for all
		// of them, clears all caches once, and only then collects the futures so that the first
		// failure is rethrown.
		try {
			// A null or empty target list is rejected. The exception is caught below and rethrown
			// as a KDBizException with the same message.
			if (null == targetUserIds || 0 == targetUserIds.size()) {
				throw new KDBizException(ResManager.loadKDString("目标用户不能为空。", "AbstractPermissionServiceImpl_7", "bos-mservice-permission"));
			}
			int size = targetUserIds.size();
			List<Future<Integer>> futureList = new ArrayList<>(size);
			final CountDownLatch countDownLatch = new CountDownLatch(size);
			for (final Long targetUserId : targetUserIds) {
				futureList.add(copyPool.submit(new Callable<Integer>() {
					@Override
					public Integer call() throws Exception {
						try {
							copyUserPermission(sourceUserId, targetUserId.longValue(), copyUserPerm, copyRole, copyBizRole, copyDisFunPerm, licAssignMsg);
						} catch (Exception e) {
							logger.error("PermissionServiceImpl.copyUserPermission bat call error", e);
							throw new KDBizException(e.getMessage());
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
						return 1;
					}
				}));
			}
			// Caches are cleared after all copies finish but before failures are surfaced, so they
			// are cleared even when some targets failed.
			countDownLatch.await();
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
			for (Future<Integer> future : futureList) {
				future.get();
			}
		} catch (Exception e) {
			logger.error("PermissionServiceImpl.copyUserPermission bat error.", e);
			throw new KDBizException(e.getMessage());
		}
	}


   @Override
   public List<String> getUserBizApps(Long pUserID) {
      // App ids the user may open, with no app filter. The result is logged as JSON, or as a
      // single space when null.
      List<String> userBizApps = this.getUserBizApps(new GetPermLevelHashReq(pUserID, null, null, true));
      logger.info("PermissionServiceImpl.getUserBizApps, userId: {}, userBizApps:{}", pUserID, null == userBizApps ? " " : JSON.toJSONString(userBizApps));

      return userBizApps;
   }

   @Override
   public List<String> getUserBizApps(GetPermLevelHashReq req) {
      try (TraceSpan span = Tracer.create("Permission", "getUserBizApps")) {
         Long pUserID = req.getUserId();
         String appId = req.getAppId();

         span.addTag("userId", String.valueOf(pUserID));
         span.addTag("appId", StringUtils.isEmpty(appId) ? "" : appId);
         // UserAppCache answers for the request's user, app and flag.
         List<String> bizAppIdList = UserAppCache.getCache(req);
         logger.info("PermissionServiceImpl.getUserBizApps2, userId: {}, appId:{}, bizAppIdList:{}", pUserID, appId, null == bizAppIdList ? " " : JSON.toJSONString(bizAppIdList));
         return bizAppIdList;
      }
   }

   @Override
   public Boolean checkUserBizApp(final Long userID, String bizAppID) {
      // App numbers are turned into ids before the request object is built; a null or empty value
      // is passed as it is.
      if (StringUtils.isNotEmpty(bizAppID)) {
         bizAppID = PermCommonUtil.getAppIdFromSuspectedAppNum(bizAppID);
      }
      final PermResult permResult = this.checkUserBizApp(new CheckUserBizAppReq(userID, bizAppID));
      // Only an ok result becomes TRUE; any failure, including no app permission, becomes FALSE.
      return permResult.isOk() ? Boolean.TRUE : Boolean.FALSE;
   }

   @Override
   public PermResult checkUserBizApp(CheckUserBizAppReq req) {
      try (TraceSpan span = Tracer.create("Permission", "checkUserBizApp")) {
         logger.info("[checkUserBizApp]入参,req:{} ", JSON.toJSONString(req));
         Long userID = req.getUserId();
         String bizAppID = req.getAppId();

         span.addTag("userId", String.valueOf(userID));
         span.addTag("bizAppID", bizAppID);
         // Super users may open every app.
         if (SuperUserCache.isSuperUser(userID)) {
            return PermResult.ok();
         }
         String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(bizAppID);
         // For an extension app the check is made against its original app id. When there is no
         // mapping, the id as passed is used.
         Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(realAppId);
         String originAppId = extAppAndOrgnlAppRel.get(realAppId);
         if (StringUtils.isEmpty(originAppId)) {
            originAppId = bizAppID;
         }

         List<String> bizAppIdList = this.getUserBizApps(new GetPermLevelHashReq(userID, bizAppID, null, true));
         // The user's app list is fetched with the app as filter, and the original app id must
         // appear in it.
         if (bizAppIdList != null && bizAppIdList.contains(originAppId)) {
            return PermResult.ok();
         }

         // Apps in the gray group of the current request's user and account are allowed too. The
         // request context is used here, not userID.
         Map<String, String> map = GrayStrategy.getUserAppGroup(RequestContext.get().getUserId(), RequestContext.get().getAccountId());
         if (map.containsKey(originAppId)) {
            return PermResult.ok();
         }

         logger.info("[checkUserBizApp]用户（" + userID + " ）无应用（" + bizAppID + "）的权限");
         AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppID);
         // On denial, the app's display name is used when metadata exists, and its id otherwise.
         String appName = null == appInfo ? bizAppID : appInfo.getName().getLocaleValue();
         return PermResult.fail(String.format(ResManager.loadKDString("无应用（%s）的权限。", "AbstractPermissionServiceImpl_8", "bos-mservice-permission", (new Object[0])), appName));
      }
   }

   @Override
   public boolean isSuperUser(long userId) {
      // Delegates to PermCommonUtil.isSuperUser; several other methods here call SuperUserCache
      // directly.
      return PermCommonUtil.isSuperUser(userId);
   }

   /**
    * @see #isAdminUserWithParaMap(long, String, Map)
    * @deprecated
    */
   @Deprecated
   @Override
   public boolean isAdminUser(long userId) {
      // Builds paraMap with the old-admin flag and asks whether the user is an administrator of
      // any type.
      final Map<String, Object> paraMap = new HashMap<>(8);
      paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
      return isAdminUserWithParaMap(userId, "", paraMap);
   }

   /**
    * @see #isAdminUserWithParaMap(long, String, Map)
    * @deprecated
    */
   @Deprecated
   @Override
   public boolean isAdminUser(long userId, String type) {
      final Map<String, Object> paraMap = new HashMap<>(8);
      paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
      return isAdminUserWithParaMap(userId, type, paraMap);
   }

   @Override
   public boolean isAdminUserWithParaMap(long userId, String type, final Map<String, Object> paraMap) {
      try (TraceSpan span = Tracer.create("Permission", "isAdminUserWithParaMap")) {
         span.addTag("userId", String.valueOf(userId));
         span.addTag("type", type);
         boolean isAdminUser = false;
         final String key = String.valueOf(userId);
         // An empty type asks about any administrator type; a non-empty type such as "10" or "20"
         // asks about that type only. The user id is passed as a string key.
         if (StringUtils.isEmpty(type)) {
            isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, paraMap);
         } else {
            isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, type, paraMap);
         }
         return isAdminUser;
      }
   }

   /**
    * @see #isAdminUserWithParaMap(long, AdminType, Map)
    * @deprecated
    */
   @Deprecated
   @Override
   public boolean isAdminUser(long userId, AdminType adminType) {
      final Map<String, Object> paraMap = new HashMap<>(8);
      paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
      return isAdminUserWithParaMap(userId, adminType, paraMap);
   }

   @Override
   public boolean isAdminUserWithParaMap(long userId, AdminType adminType, final Map<String, Object> paraMap) {
      try (TraceSpan span = Tracer.create("Permission", "isAdminUser")) {
         span.addTag("userId", String.valueOf(userId));
         String adminTypeStr = null;
         if (adminType != null) {
            adminTypeStr = adminType.toString();
         } else {
            adminTypeStr = "";
         }
         span.addTag("adminType", adminTypeStr);
         boolean isAdminUser = false;
         final String key = String.valueOf(userId);

         // A null AdminType means any administrator type, as the empty string does in the String
         // overload.
         if (adminType == null) {
            isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, paraMap);
         } else {
            isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, adminType, paraMap);
         }
         return isAdminUser;
      }
   }

   @Override
   public AdminType getAdminType(long userId) {
      try (TraceSpan span = Tracer.create("Permission", "getAdminType")) {
         span.addTag("userId", String.valueOf(userId));
         return AdminUserCache.getAdminType(Long.toString(userId));
      }
   }

   /**
    * @see #getAllFieldControlRule(long, String, String)
    * @deprecated
    */
   @Override
   @Deprecated
   public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String entityNum) {
      try (TraceSpan span = Tracer.create("Permission", "getAllFieldControlRule_deprecated")) {
         span.addTag("userId", String.valueOf(pUserId));
         span.addTag("entityNum", entityNum);
         // Deprecated. Maps the entity and reads field rules with an empty app id.
         final String[] entityAppArr = changeCheckPermEntity(entityNum, null);
         entityNum = entityAppArr[0];
         final Map<Long, FieldControlRule> fcrMap = FieldPermission.getAllFieldControlRule(pUserId, "", entityNum);
         return fcrMap;
      }
   }

   @Override
   @Deprecated
   public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum) {
      try (TraceSpan span = Tracer.create("Permission", "getAllFieldControlRule")) {
         span.addTag("userId", String.valueOf(pUserId));
         span.addTag("appId", pAppId);
         span.addTag("entityNum", pEntityNum);
         String[] entityAppArr = changeCheckPermEntity(pEntityNum, pAppId);
         pEntityNum = entityAppArr[0];
         // The entity is mapped with the app as passed. Only then is an app number resolved and
         // turned into the storage app id.
         pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
         final String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
         Map<Long, FieldControlRule> fcrMap = FieldPermission.getAllFieldControlRule(pUserId, checkPermAppId, pEntityNum);
         return fcrMap;
      }
   }

   @Override
   public FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
      final String cacheType = CacheMrg.getType4FieldPerm();
      // Field rule results are cached per user, app and entity, for example
      // newGetFieldControlRules_100_a_e. The app is used as passed, before any number-to-id
      // resolution.
      final String cacheKey = "newGetFieldControlRules_" + pUserId + "_" + pAppId + "_" + pEntityNum;
      final String cachedInfoStr = CacheMrg.getCache(cacheType, cacheKey);
      if (StringUtils.isEmpty(cachedInfoStr)) {
         // If the build fails, the exception propagates and nothing is cached.
         final FieldControlRules fieldControlRules = this.getFieldControlRulesNoCache(pUserId, pAppId, pEntityNum);
         CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(fieldControlRules));
         return fieldControlRules;
      }

      // Hits are read back from the JSON stored on the miss path.
      return SerializationUtils.fromJsonString(cachedInfoStr, FieldControlRules.class);
   }

   /**
    * Builds field rules without caching. The extension-app map and the entity-to-original-app map
    * are built from empty inputs and given to getCheckPermAppId, which picks the app under which
    * the entity's permissions are stored. Any failure is logged and rethrown as a KDBizException
    * carrying only the message.
    */
   private FieldControlRules getFieldControlRulesNoCache(long pUserId, String pAppId, String pEntityNum) {

      try {
         try (TraceSpan span = Tracer.create("Permission", "getFieldControlRules")) {
            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("appId", pAppId);
            span.addTag("entityNum", pEntityNum);
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            final Set<String> entityNumSet = new HashSet<>(1);
            Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(entityNumSet);

            Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
            List<String> entityNumList = new ArrayList<>(1);
            extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNumList);
            extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
            Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);

            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("entOriAppIdMap", entOriAppIdMap);
            paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
            final String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum, paramMap);
            FieldControlRules fieldControlRules = FieldPermission.getFieldControlRules(pUserId, checkPermAppId, pEntityNum);
            return fieldControlRules;

         }
      } catch (Exception e) {
         logger.error("[getFieldControlRulesNoCache]获取用户字段权限配置异常", e);
         throw new KDBizException(e.getMessage());
      }
   }

   @Override
   public PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req) {

      // A null request is replaced by an empty one, so the trace tags and the error path can still
      // read it.
      if (null == req) {
         req = new FieldControlRules2RuleReq();
      }
      try (TraceSpan span = Tracer.create("Permission", "fieldControlRules2RuleMap")) {
         span.addTag("mainOrg", req.getMainOrg());
         span.addTag("dimension", req.getDimension());
         span.addTag("dataDimensionField", req.getDataDimensionField());
         // On success, the cache's map, keyed by primary key string, is returned unchanged.
         return FieldPermissionCache.fieldControlRules2RuleMap(req);
      } catch (Exception e) {
         // On any failure, the request is logged as JSON and a result with code -1 is returned.
         // Its map holds an empty rule, with empty lists and sets, for each row of the request's
         // collection that has a primary key, so no field is restricted. Example: rows with keys 1
         // and 2 give {"1":empty, "2":empty}. No rows give code -1 with an empty map.
         final String reqStr = SerializationUtils.toJsonString(req);
         logger.error("PermissionServiceImpl.fieldControlRules2RuleMap error, reqStr: {}", reqStr, e);
         final Map<String, FieldControlRule> map = new HashMap<>(8);
         final DynamicObjectCollection doc = req.getDoc();
         if (null == doc || doc.isEmpty()) {
            return new PermRes<>(-1, "error", map);
         }

         FieldControlRule fieldControlRule = null;

         Object pkValue = null;
         for (final DynamicObject dyn : doc) {
            pkValue = dyn.getPkValue();
            if (null == pkValue) {
               continue;
            }
            fieldControlRule = new FieldControlRule();
            fieldControlRule.setCanNotReadRuleFields(new ArrayList<String>());
            fieldControlRule.setCanNotWriteRuleFields(new ArrayList<String>());
            fieldControlRule.setCanNotReadFields(new HashSet<String>());
            fieldControlRule.setCanNotWriteFields(new HashSet<String>());
            map.put(String.valueOf(pkValue), fieldControlRule);
         }
         return new PermRes<>(-1, "error", map);
      }
   }

   private boolean isCosmicUser(final Long userId) {
      // Only user id 10 matches. userId must be non-null, because equals is called on it.
      boolean isCosmicUser = userId.equals(10L);
      return isCosmicUser;

   }

   @Override
   public List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId) {
      try (TraceSpan span = Tracer.create("Permission", "getAllNoPermMenuIdsByAppId")) {
         span.addTag("userId", String.valueOf(userId));
         span.addTag("appId", appId);
         // Uses the batch lookup for one app and returns that app's menu ids. A missing map or
         // entry gives an empty list rather than null.
         Map<String, Set<String>> userNoPermMenuByBatchApp = getUserNoPermMenuByBatchApp(userId, Sets.newHashSet(appId));
         if (null == userNoPermMenuByBatchApp || userNoPermMenuByBatchApp.isEmpty()) {
            return new ArrayList<>(1);
         }

         final Set<String> menuIdSet = userNoPermMenuByBatchApp.get(appId);
         if (null == menuIdSet || menuIdSet.isEmpty()) {
            return new ArrayList<>(1);
         }
         final List<String> menuIdList = new ArrayList<>(menuIdSet);
         logger.info("[getAllNoPermMenuIdsByAppId]获取用户应用无权菜单 userId={}, appId={}, noPermMenu={}", userId, appId, menuIdList.toString());
         return menuIdList;
      }
   }

   @Override
   public Map<String, Set<String>> getUserNoPermMenuByBatchApp(Long userId, Set<String> appIdSet) {
      try (TraceSpan span = Tracer.create("Permission", "getUserNoPermMenuByBatchApp")) {
         // A null or empty set is traced as an empty string; the set itself is passed on
         // unchanged.
         String appIdSetStr = CollectionUtils.isEmpty(appIdSet) ? "" : JSON.toJSONString(appIdSet);
         span.addTag("userId", String.valueOf(userId));
         span.addTag("appId", appIdSetStr);
         Map<String, Set<String>> map = UserMenuCache.getUserNoPermMenuByBatchApp(userId, appIdSet);
         logger.info("[getUserNoPermMenuByBatchApp]批量应用获取用户无权菜单 userId={}, appIdSet={}, noPermMenu={}", userId, appIdSetStr, CollectionUtils.isEmpty(map) ? "" : JSON.toJSONString(map));
         return map;
      }
   }

   @Override
   public boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo,
                                    Map<Long, Boolean> orgInfo, boolean ifAdd) {
      // Uses "bos_org" as the dimension type.
      return roleAssignOrgUser(roleId, "bos_org", assignInfo, orgInfo, ifAdd);
   }

   /**
    * @param roleId     角色id
    * @param dimObjInfo 内部是否包含子维度
    * @param ifAdd      绑定/解绑
    */
   @Override
   public boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
                                    Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
      // assignInfo maps a dimension object id to user ids, and dimObjInfo tells for each dimension
      // object whether sub-objects are included. ifAdd selects binding or unbinding.
      if (ifAdd) {
         return roleBundleOrgUser(roleId, dimType, assignInfo, dimObjInfo);
      } else {
         return roleUnbundleOrgUser(roleId, dimType, assignInfo);
      }
   }

   @Override
   public boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
                                    Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
      // Each Object[] holds a user id at index 0, optionally followed by start and end dates.
      // Unbinding uses only index 0, which must be a Long, and ignores the dates.
      if (ifAdd) {
         return roleBundleOrgUser(roleId, assignInfo, dimType, dimObjInfo);
      } else {
         Map<Long, List<Long>> newAssignInfo = new HashMap<>(assignInfo.size());
         for (final Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
            final Long orgId = entry.getKey();
            final List<Object[]> userInfos = entry.getValue();
            final List<Long> list = new ArrayList<>(8);
            for (final Object[] userInfo : userInfos) {
               list.add((Long) userInfo[0]);
            }
            newAssignInfo.put(orgId, list);
         }
         return roleUnbundleOrgUser(roleId, dimType, newAssignInfo);
      }
   }

   /**
    * @deprecated 按维度授权、取消，请使用 #roleAssignOrgUser(String, String, Map, Map, boolean)
    */
   @Deprecated
   @Override
   public boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId) {
      // Deprecated. source and bizRoleId are dropped, and "bos_org" is used as the dimension type.
      return roleAssignOrgUser(roleId, "bos_org", assignInfo, orgInfo, ifAdd);
   }

   /**
    * @deprecated 按维度授权、取消，请使用 #roleAssignOrgUser(String, Map, String, Map, boolean)
    */
   @Deprecated
   @Override
   public boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd,
                                    String source, Long bizRoleId) {
      // Deprecated. source and bizRoleId are dropped.
      return roleAssignOrgUser(roleId, assignInfo, dimType, dimObjInfo, ifAdd);
   }

	@Deprecated
	public boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
									 Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		// Deprecated. Forwards without source and bizRoleId.
		return roleAssignOrgUser(roleId,dimType,assignInfo,dimObjInfo,ifAdd);
	}

	/**
	 * 角色分配与取消（与roleAssignOrgUser相反）
	 * @param roleId 角色id
	 * @param assignInfo 分配信息，结构 userId[orgId...]
	 * @param ifAdd true:分配, false:取消
	 */
	public boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd)
	{
		// Same as roleAssignOrgUser but keyed by user: assignInfo maps a user id to dimension
		// object ids.
		if(ifAdd) {
			return roleBundleUserOrg(roleId,dimType,assignInfo,dimObjInfo);
		} else {
			return roleUnbundleUserOrg(roleId,dimType,assignInfo);
		}
	}

	public boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		// Each Object[] holds a dimension object id at index 0, optionally followed by dates.
		// Unbinding keeps only index 0.
		if(ifAdd) {
			return roleBundleUserOrg(roleId,assignInfo,dimType,dimObjInfo);
		} else {
			Map<Long, List<Long>> newAssignInfo=new HashMap<>(assignInfo.size());
			for(Map.Entry<Long, List<Object[]>> entry1:assignInfo.entrySet()) {
				Long userId = entry1.getKey();
				List<Object[]> orgInfos = entry1.getValue();
				ArrayList<Long> list = new ArrayList<>(8);
				for(Object[] orgInfo1:orgInfos) {
					list.add((Long)orgInfo1[0]);
				}
				newAssignInfo.put(userId, list);
			}
			return roleUnbundleUserOrg(roleId,dimType,newAssignInfo);
		}
	}

	public boolean roleAssignUserOrg(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd) {
		return roleAssignUserOrg(roleId,"bos_org",assignInfo,orgInfo,ifAdd);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		return roleAssignUserOrg(roleId,assignInfo,dimType,dimObjInfo,ifAdd);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		return roleAssignUserOrg(roleId,dimType,assignInfo,dimObjInfo,ifAdd);
	}

	/**
	 * 用户与角色分配或取消
	 * @param assignInfo 分配信息， 结构：orgId: roleId...
	 * @param ifAdd true:分配, false:取消
	 */
	public boolean userAssignRole(Long userId, Map<Long, List<String>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd) {
		// assignInfo maps an organization id to role ids for this user; the dimension type is
		// fixed to "bos_org".
		if(ifAdd) {
			return userBundleRole(userId,"bos_org",assignInfo,orgInfo);
		}else {
			return userUnbundleRole(userId,"bos_org",assignInfo);
		}
	}

	public boolean userAssignRole(Long userId, String dimType,Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		if(ifAdd) {
			return userBundleRole(userId,dimType,assignInfo,dimObjInfo);
		}else {
			return userUnbundleRole(userId,dimType,assignInfo);
		}
	}

	public boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		// Each Object[] holds a role id String at index 0, optionally followed by start and end
		// dates. Unbinding uses only the role id.
		if(ifAdd) {
			return userBundleRole(userId,assignInfo,dimType,dimObjInfo);
		}else {
			Map<Long, List<String>> newAssignInfo=new HashMap<>();
			for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet()) {
				Long orgId = entry.getKey();
				List<Object[]> roleInfos = entry.getValue();

				ArrayList<String> list = new ArrayList<>();
				for(Object[] roleInfo:roleInfos) {
					list.add((String)roleInfo[0]);
				}
				newAssignInfo.put(orgId, list);
			}
			return userUnbundleRole(userId,dimType,newAssignInfo);
		}
	}

	/**
	 * 用户\角色绑定
	 * @param userId 用户id
	 * @param assignInfo 分配信息, 结构 orgId: roleId...
	 * @param dimType 分配主体的维度
	 */
	@Deprecated
	public boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId) {
		return userAssignRole(userId, assignInfo,dimType,orgInfo,ifAdd);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public boolean userAssignRole(Long userId, String dimType,Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId){
		return userAssignRole(userId, dimType,assignInfo,dimObjInfo,ifAdd);
	}

	/**
	 * 角色绑定取消 (主体为用户组)
	 * @param roleId 角色id
	 * @param unbundleInfo  取消信息  结构 orgId[userId...]
	 */
	private boolean roleUnbundleOrgUser(String roleId,String dimType, Map<Long, List<Long>> unbundleInfo) {
		// Deletes the perm_userrole rows matching role, organization and user for every pair in
		// the map. It then calls PermissionServiceHelper.clearAllCache and, when change notices
		// are enabled, withdraws the cached form rights of the affected users. Returns false when
		// the map yields no pair or any step throws; exceptions are only logged.
		try {
			QFilter newFilter = null;
			for(Map.Entry<Long,List<Long>> entry:unbundleInfo.entrySet()) {
				Long orgId = entry.getKey();
				List<Long> valueList = entry.getValue();
				for(Long userId:valueList) {
					// Each pair becomes its own AND filter, and the filters are ORed. Example:
					// role r with {10:[1,2]} gives (role=r and org=10 and user=1) or (role=r and
					// org=10 and user=2).
					QFilter qfilter=new QFilter("role","=",roleId).and(new QFilter("org","=",orgId)).and(new QFilter("user","=",userId));
					if(null==newFilter) {
						newFilter = qfilter;
					}else {
						newFilter = newFilter.or(qfilter);
					}
				}
			}

			// No pairs means nothing to delete, and false tells the caller nothing changed.
			if (null == newFilter) {
				return false;
			}
			DeleteServiceHelper.delete("perm_userrole", new QFilter[] { newFilter });
			Set<Long> forClearCacheUserIds =new HashSet<>();
			for (Map.Entry<Long, List<Long>> entry : unbundleInfo.entrySet()) {
				List<Long> userIds = entry.getValue();
				for (Long userId : userIds) {
					forClearCacheUserIds.add(userId);
				}
			}
			// The whole cache is cleared, not only the affected users' entries; the user set is
			// used only for the form rights notice.
			PermissionServiceHelper.clearAllCache();
			// A failure of the form rights notice is logged and does not change the result,
			// because the rows are already deleted.
			if (PermCommonUtil.isEnableAuthorityChangeNotice()){
				try {
					// 清除领域缓存信息
					FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
				}catch (Exception ex){
					logger.error("[clearDynamicCache]清除领域缓存异常",ex);
				}
			}
			return true;
		}catch(Exception e) {
			logger.error(e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * 角色绑定取消 (主体为用户)
	 * @param roleId 角色id
	 * @param unbundleInfo  取消信息  结构 userId[orgId...]
	 */
	private boolean roleUnbundleUserOrg(String roleId,String dimType, Map<Long, List<Long>> unbundleInfo) {
		// Turns the user-keyed map into the organization-keyed form that roleUnbundleOrgUser
		// expects. Example: {1:[10,11], 2:[10]} becomes {10:[1,2], 11:[1]}.
		boolean result=false;
		try {
			//结构 userId[orgId...] -> orgId[userId...]
			Map<Long, List<Long>> unbundleInfoForOrg=new HashMap<>();
			for(Map.Entry<Long, List<Long>> entry:unbundleInfo.entrySet()) {
				Long userId = entry.getKey();
				List<Long> orgIds = entry.getValue();
				for(Long orgId:orgIds) {
					unbundleInfoForOrg.computeIfAbsent(orgId, k->new ArrayList<Long>()).add(userId);
				}
			}
			result=roleUnbundleOrgUser(roleId,dimType,unbundleInfoForOrg);
			return result;
		}catch(Exception e) {
			logger.error(e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * 用户角色解绑。
	 */
	private boolean userUnbundleRole(Long userId,String dimType, Map<Long, List<String>> unbundleInfo) {
		// Unbinds a user from roles inside one required transaction, grouped by role. Example:
		// {10:[r1,r2], 11:[r1]} becomes r1 → {10:[u],11:[u]} and r2 → {10:[u]}, one delete per
		// role. Because && short-circuits, once one role returns false the remaining roles are not
		// processed.
		boolean result=true;
		Map<String,Map<Long,List<Long>>> roleUnbundleOrgUserMap=new HashMap<>();
		try(TXHandle h = TX.required()) {
			try {
				// 结构 orgId:roleId -> roleId:org[userId...]
				for(Map.Entry<Long, List<String>> entry:unbundleInfo.entrySet()) {
					Long dimObjId = entry.getKey();
					List<String> roleIds = entry.getValue();
					for(String roleId:roleIds) {
						roleUnbundleOrgUserMap.computeIfAbsent(roleId, k1->new HashMap<Long,List<Long>>())
								.computeIfAbsent(dimObjId, k2->new ArrayList<Long>()).add(userId)
						;
					}
				}

				for(Map.Entry<String,Map<Long,List<Long>>> entry:roleUnbundleOrgUserMap.entrySet()) {
					String roleId = entry.getKey();
					Map<Long,List<Long>> orgUserMap = entry.getValue();
					result = result&&roleUnbundleOrgUser(roleId,dimType,orgUserMap);
				}
			} catch (Exception e) {
				// A thrown exception marks the transaction for rollback and sets the result to
				// false.
				h.markRollback();
				logger.error(e.getLocalizedMessage());
				result = false;
			}
		}finally {
			// After a failure, the per-type caches are cleared here. On success, each
			// roleUnbundleOrgUser call has already called PermissionServiceHelper.clearAllCache.
			// The affected users are collected from the grouped map for the login-org cache and
			// the form rights notice.
			if(!result) {
				Set<Long> forClearCacheUserIds =new HashSet<>();
				for(Map.Entry<String,Map<Long,List<Long>>> entry:roleUnbundleOrgUserMap.entrySet()) {
					Map<Long,List<Long>>  orgUserMap= entry.getValue();
					for(Map.Entry<Long, List<Long>> tempEntry:orgUserMap.entrySet()) {
						List<Long> userIds=tempEntry.getValue();
						for(Long tempUserId:userIds) {
							forClearCacheUserIds.add(tempUserId);
						}
					}
				}
				UserAppCache.removeUserAppCache();
				UserMenuCache.removeUserMenuAllCache();
				UserHasPermOrgCache.clearUserLoginOrgs(forClearCacheUserIds);
				UserHasPermDimObjCache.removeAllCache();
				FieldPermissionCache.removeAllCache();
				DataPermissionCache.removeAllCache();
				DataRuleCache.removeAllCache();
				CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
				if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
					try {
						// 清除领域缓存信息
						FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
					} catch (Exception e1) {
						logger.error("[clearDynamicCache]清除领域缓存异常",e1);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 角色绑定用户(主体是用户组有效期+includeSubOrg)
	 * @param roleId 角色id
	 * @param assignInfo 分配信息  结构：orgId[userId,[startDate, endDate]...]
	 * @param dimType 维度ID
	 * 如果存在已有角色权限，则更新。
	 * 如果不存在角色权限，则新建。
	 */

	private boolean roleBundleOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo) {
		// The dimension types "DIM_ORG" and "DIM_BCM_MODEL" are stored as "bos_org" and
		// "bcm_model". dimType must be non-null.
		if (dimType.equals("DIM_ORG")) {
			dimType = "bos_org";
		} else if (dimType.equals("DIM_BCM_MODEL")) {
			dimType = "bcm_model";
		}

		// The role must exist; otherwise nothing is written and false is returned.
		DynamicObject roleObj= BusinessDataServiceHelper.loadSingle(roleId,"perm_role");
		if(null==roleObj) {
			return false;
		}
		// A missing dimObjInfo means sub-objects are not included for any dimension object.
		if(null==dimObjInfo) {
			dimObjInfo=new HashMap<>();
		}
		try {
			StringBuilder selectFieldsBuilder=new StringBuilder()
					.append("id").append(",")
					.append("org").append(",")
					.append("user").append(",")
					.append("dimtype").append(",")
					.append("source").append(",")
					.append("bizroleid").append(",")
					.append("includesuborg").append(",")
					.append("starttime").append(",")  //包含有效期
					.append("endtime")
			;
			String selectedField=selectFieldsBuilder.toString();
			String tableName="perm_userrole";
			QFilter[] arrQf= {
					new QFilter("role","=",roleId),
					new QFilter("dimtype","=",dimType)
			};
			// All existing assignments of this role in this dimension type are loaded at once and
			// matched in memory below.
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load(tableName,selectedField,arrQf);

			List<DynamicObject> forInsertObjs=new ArrayList<>();
			List<DynamicObject> forUpdateObjs=new ArrayList<>();
			// With no existing assignment, every user in the map becomes a new row. Dates are set
			// only when the array has more than two elements, so a two-element array creates a row
			// without dates.
			if(null==arrDObj || arrDObj.length==0) {
				for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet()) {
					Long orgId = entry.getKey();

					// Sub-objects are included only when dimObjInfo says TRUE for this dimension
					// object.
					Boolean includeSubOrg = dimObjInfo.get(orgId);
					if(null==includeSubOrg) {
						includeSubOrg =Boolean.FALSE;
					}

					List<Object[]> userInfos = entry.getValue();
					for(Object[] userInfo:userInfos) {
						DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject(tableName);
						newDObj.set("org", orgId);
						newDObj.set("user", userInfo[0]);
						newDObj.set("role", roleId);
						newDObj.set("includesuborg", includeSubOrg);
						newDObj.set("dimtype", dimType);
						// New rows are marked source "2" and business role 0.
						newDObj.set("source", "2");
						newDObj.set("bizroleid",0L);
						if(userInfo.length>2) {  //新增开始日期和结束日期
							newDObj.set("starttime", userInfo[1]);
							newDObj.set("endtime", userInfo[2]);
						}

						forInsertObjs.add(newDObj);
					}

				}
			}else {

				// With existing assignments, each requested user is matched against the loaded
				// rows by organization and user. A row is reused, with only its
				// include-sub-objects flag updated, when the request has no dates (length 1) or
				// its start and end equal the row's, with null matching null. Otherwise a new row
				// is inserted. Example: a row (org 10, user 1, s1, e1) and a request {1, s1, e2}
				// give a second row for org 10 and user 1.
				for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet()) {
					Long orgId = entry.getKey();
					Boolean includeSubOrg = dimObjInfo.get(orgId);
					if(null==includeSubOrg) {
						includeSubOrg =Boolean.FALSE;
					}

					List<Object[]> userInfos = entry.getValue();
					for(Object[] userInfo:userInfos) {
						boolean ifFound=false;
						for(DynamicObject dObj: arrDObj) {
							Long tempOrgId = dObj.getLong("org.id");
							Long tempUserId = dObj.getLong("user.id");
							Date startTime = dObj.getDate ("starttime");
							Date endTime = dObj.getDate ("endtime");

							if(tempOrgId.equals(orgId) && tempUserId.equals(userInfo[0]) ){
								//权限项已存在且有效期相同，更新是否包含下级
								if( (userInfo.length == 1) ||
										(userInfo.length > 2 && Objects.equals(startTime, userInfo[1])
												&& Objects.equals(endTime, userInfo[2]))
								){
									dObj.set("includesuborg", includeSubOrg);
									forUpdateObjs.add(dObj);
									ifFound=true;
									break;
								}
							}
						}
						//新建
						if(!ifFound) {
							DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject(tableName);
							newDObj.set("org", orgId);
							newDObj.set("user", userInfo[0]);
							newDObj.set("role", roleId);
							newDObj.set("includesuborg", includeSubOrg);
							newDObj.set("dimtype", dimType);
							newDObj.set("source", "2");
							newDObj.set("bizroleid",0L);
							//新增开始日期和结束日期
							if(userInfo.length>1 && userInfo[1]!=null) {
								// Here each date is set separately when present and not null, so a
								// two-element array keeps its start date.
								newDObj.set("starttime", userInfo[1]);
							}
							if(userInfo.length>2 && userInfo[2]!=null) {
								newDObj.set("endtime", userInfo[2]);
							}
							forInsertObjs.add(newDObj);
						}
					}
				}
			}
			// Inserts and updates are saved in separate calls; either array may be empty.
			SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[0]));
			SaveServiceHelper.save(forUpdateObjs.toArray(new DynamicObject[0]));
			// Every user in the request, whether inserted or updated, is collected for the form
			// rights notice.
			Set<Long> forClearCacheUserIds =new HashSet<>();
			for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet()) {
				List<Object[]> userInfos = entry.getValue();
				for(Object[] userInfo:userInfos) {
					forClearCacheUserIds.add((Long)userInfo[0]);
				}
			}
			PermissionServiceHelper.clearAllCache();
			if (PermCommonUtil.isEnableAuthorityChangeNotice()){
				try {
					// 清除领域缓存信息
					FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
				}catch (Exception ex){
					logger.error("[clearDynamicCache]清除领域缓存异常",ex);
				}
			}
			return true;
		}catch(Exception e) {
			logger.error(e.getLocalizedMessage());
		}
		return false;
	}

	private boolean roleBundleOrgUser(String roleId,String dimType, Map<Long, List<Long>> assignInfo,Map<Long, Boolean> dimObjInfo) {
		Map<Long, List<Object[]>> newAssignInfo =new HashMap<>();
		// An empty map returns false without touching the role. Otherwise each user id is wrapped
		// as a one-element array, meaning no validity dates.
		if(assignInfo.isEmpty()) {
			return false;
		}
		for(Map.Entry<Long, List<Long>> entry:assignInfo.entrySet()) {
			List<Object[]> newUserInfos=new ArrayList<Object[]>(8);
			Long orgId = entry.getKey();
			List<Long> userInfos = entry.getValue();
			for(Long userId:userInfos) {
				newUserInfos.add(new Object[] {userId});
			}

			newAssignInfo.put(orgId, newUserInfos);
		}
		return roleBundleOrgUser(roleId,newAssignInfo,dimType,dimObjInfo);
	}

	/**
	 * 角色绑定用户(主体为用户组)
	 * @param roleId 角色id
	 * @param assignInfo 分配信息  结构：userId[orgId...]
	 * @param orgInfo 组织信息
	 */
	private boolean roleBundleUserOrg(String roleId,String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo) {
		// Keys stay as they are and each value id is wrapped into a one-element array. The
		// Object[] overload then turns the user-keyed map into the organization-keyed form.
		Map<Long, List<Object[]>> newAssignInfo =new HashMap<>();
		if(assignInfo.isEmpty()) {
			return false;
		}
		//结构 userId[orgId...] -> userId[[orgId]...]
		for(Map.Entry<Long, List<Long>> entry:assignInfo.entrySet()) {
			List<Object[]> newUserInfos=new ArrayList<Object[]>(8);
			Long orgId = entry.getKey();
			List<Long> userInfos = entry.getValue();
			for(Long userId:userInfos) {
				newUserInfos.add(new Object[] {userId});
			}

			newAssignInfo.put(orgId, newUserInfos);
		}
		return roleBundleUserOrg(roleId,newAssignInfo,dimType,orgInfo);
	}

	/**
	 * 角色绑定用户(主体为用户组)
	 * @param roleId 角色id
	 * @param assignInfo 分配信息  结构：userId[org,[dateFrom,dateTo]...]
	 * @param orgInfo 组织信息
	 */
	private boolean roleBundleUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> orgInfo) {
		boolean result=false;
		// Inverts user → [organization, dates] into organization → [user, dates]. An entry of
		// length 1 carries no dates. Any other entry must have at least three elements, read as
		// organization, start and end. Example: {1:[[10],[11,s,e]]} becomes {10:[[1]],
		// 11:[[1,s,e]]}.
		try {
			//结构 userId[orgId,[dateFrom,dateTo]...] -> orgId[userId,[dateFrom,dateTo]...]
			Map<Long, List<Object[]>> assignInfoForOrg=new HashMap<>();
			for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet()) {
				Long userId = entry.getKey();
				List<Object[]> orgInfos = entry.getValue();
				for(Object[] orgObj:orgInfos) {
					if(orgObj.length==1) {
						assignInfoForOrg.computeIfAbsent((Long)orgObj[0], k->new ArrayList<Object[]>())
						.add(new Object[]{userId});
					}else {
						assignInfoForOrg.computeIfAbsent((Long)orgObj[0], k->new ArrayList<Object[]>())
						.add(new Object[]{userId,orgObj[1],orgObj[2]});
					}
				}
			}
			result=roleBundleOrgUser(roleId,assignInfoForOrg,dimType,orgInfo);
			return result;
		}catch(Exception e) {
			logger.error(e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * 用户\角色绑定
	 * @param userId 用户id
	 * @param assignInfo 分配信息, 结构 orgId: roleIds集合
	 * @param dimType 分配主体的维度
	 */
	private boolean userBundleRole(Long userId, String dimType, Map<Long, List<String>> assignInfo,Map<Long, Boolean> dimObjInfo) {
		// An empty map gives false. Each role id is wrapped into a one-element array without
		// dates.
		Map<Long, List<Object[]>> newAssignInfo =new HashMap<>();
		if(assignInfo.isEmpty()) {
			return false;
		}
		for(Map.Entry<Long, List<String>> entry:assignInfo.entrySet()) {
			List<Object[]> newRoleInfos=new ArrayList<Object[]>(10);
			Long orgId = entry.getKey();
			List<String> roleInfos = entry.getValue();
			for(String roleInfo:roleInfos) {
				newRoleInfos.add(new Object[] {roleInfo});
			}

			newAssignInfo.put(orgId, newRoleInfos);
		}
		return userBundleRole(userId,newAssignInfo,dimType,dimObjInfo);
	}

    private boolean userBundleRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,
        Map<Long, Boolean> dimObjInfo) {

        // Binds one user to several roles inside one required transaction, grouped by role so that
        // each role is written by a single roleBundleOrgUser call. Example: {10:[[r1],[r2,s,e]]}
        // becomes r1 → {10:[[u]]} and r2 → {10:[[u,s,e]]}. The && short-circuit stops at the first
        // role that returns false.
        boolean result = true;

        // key=roleid；value=(orgid,(userid,...)),(orgid,(userid,...)),...
        Map<String, Map<Long, List<Object[]>>> roleAssignOrgUserMap = new HashMap<>();
        try (TXHandle txHandle = TX.required()) {
            try {
                // 绑定角色数据到map中
                for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                    Long dimObjId = entry.getKey();
                    List<Object[]> roleInfos = entry.getValue();
                    for (Object[] roleInfo : roleInfos) {
                        // A role array of length 1 has no dates. Any other array is read as role
                        // id, start and end, so it must have at least three elements.
                        if (roleInfo.length == 1) {
                            String roleId = (String)roleInfo[0];
                            roleAssignOrgUserMap.computeIfAbsent(roleId, k -> new HashMap<>())
                                .computeIfAbsent(dimObjId, k -> new ArrayList<>()).add(new Object[] {userId});
                        } else {
                            String roleId = (String)roleInfo[0];
                            Object startTime = roleInfo[1];
                            Object endTime = roleInfo[2];
                            roleAssignOrgUserMap.computeIfAbsent(roleId, k -> new HashMap<>())
                                .computeIfAbsent(dimObjId, k -> new ArrayList<>())
                                .add(new Object[] {userId, startTime, endTime});
                        }
                    }
                }
                // 分批绑定角色用户
                for (Map.Entry<String, Map<Long, List<Object[]>>> entry : roleAssignOrgUserMap.entrySet()) {
                    String roleId = entry.getKey();
                    Map<Long, List<Object[]>> dimUserMap = entry.getValue();
                    result = result && roleBundleOrgUser(roleId, dimUserMap, dimType, dimObjInfo);
                }

            } catch (Exception e) {
                // An exception marks the transaction for rollback and makes the result false.
                txHandle.markRollback();
                logger.error(e.getLocalizedMessage());
                result = false;
            }
        } finally {
            if (!result) {
                // On failure, the role-related CacheMrg types are cleared. On success,
                // roleBundleOrgUser has already called PermissionServiceHelper.clearAllCache.
                clearUserRoleCache();
            }
        }

        return result;
    }

    /**
     * 设置组织管理人员
     */
    @Override
    public void modifyUserAsOrgAdmin(List<AdminParam> paramList) {
        // Marks users as in charge of organizations they hold positions in, or removes that mark,
        // and records the outcome in each AdminParam. Successful changes are then mirrored through
        // IYzjUserService. An empty or null list does nothing.
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        int count = paramList.size();
        List<Long> orgIds = new ArrayList<>(count);
        List<Long> userIds = new ArrayList<>(count);
        // userid,orgid,adminparam
        Map<Long, Map<Long, AdminParam>> adminMap = new HashMap<>(count);
        for (AdminParam param : paramList) {
            long userId = param.getUserId();
            // A zero user id fails the parameter at once. The user id is added to userIds before
            // the organization is checked, so a parameter with a user but no organization still
            // causes that user to be loaded.
            if (userId == 0L) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("人员ID不能为空", "AbstractPermissionServiceImpl_9", "bos-mservice-permission"));
                continue;
            }
            userIds.add(userId);
            long orgId = param.getOrgId();
            if (orgId == 0L) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("组织ID不能为空", "AbstractPermissionServiceImpl_10", "bos-mservice-permission"));
                continue;
            }
            orgIds.add(orgId);
            // 后面的重复人员、人员不存在等信息都在这个map中修改
            Map<Long, AdminParam> orgMap = adminMap.get(userId);
            // adminMap is user → organization → parameter. The later steps write failure messages
            // into these same parameter objects.
            if (orgMap == null) {
                orgMap = new HashMap<>();
            }
            orgMap.put(orgId, param);
            adminMap.put(userId, orgMap);
        }

        // 入参中userid或orgid都为空
        if (adminMap.isEmpty()) {
            // Nothing valid was given, so no users are loaded.
            return;
        }

        Map<Long, String> userMap = new HashMap<>();
        List<AdminParam> editUserList = new ArrayList<>();

        // 修改人员组织数据，修改成功的，计入editUserList，记录人员open id
        saveUserAsOrgAdmin(editUserList, adminMap, userMap, userIds);

        // Only parameters whose in-charge flag actually changed reach the synchronization.
        modifyYzjUserAsOrgAdmin(editUserList, orgIds, userMap);
    }

    private void saveUserAsOrgAdmin(List<AdminParam> editUserList, Map<Long, Map<Long, AdminParam>> adminMap,
        Map<Long, String> userMap, List<Long> userIds) {
        // Loads each requested user with its position rows, and disabled users fail every
        // parameter. For each position whose department is a requested organization, the parameter
        // is recorded as existing. When the parameter's admin flag differs from the row's
        // isincharge, the row is changed and the parameter is queued for synchronization.
        // Parameters left over get 'user does not exist' or 'not in organization' messages.
        String selectProperties = "id,name,useropenid,enable,entryentity.isincharge,entryentity.dpt";
        QFilter idFilter = new QFilter("id", "in", userIds);
        QFilter[] filters = {idFilter};
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectProperties, filters);
        if (userArr == null || userArr.length == 0) {
            return;
        }
        // 记录人员属于param中组织的任职记录
        List<Long> changeUserList = new ArrayList<>();
        Map<Long, Map<Long, AdminParam>> existsMap = new HashMap<>();
        for (DynamicObject user : userArr) {
            long userId = user.getLong("id");
            Map<Long, AdminParam> orgMap = adminMap.get(userId);
            if (!user.getBoolean("enable")) {
                Object[] nameArr = new Object[] {user.getString("name")};
                String msg = String.format(
                    ResManager.loadKDString("人员(%s)已被禁用", "AbstractPermissionServiceImpl_11", "bos-mservice-permission"),
                    nameArr);
                if (orgMap != null) {
                    for (Map.Entry<Long, AdminParam> entry : orgMap.entrySet()) {
                        AdminParam param = entry.getValue();
                        param.setSuccess(false);
                        param.setMsg(msg);
                    }
                }
                continue;
            }
            // Open ids of enabled users are collected for the synchronization step.
            userMap.put(userId, user.getString("useropenid"));
            // 人员属于入参中组织的任职记录
            DynamicObjectCollection posCol = user.getDynamicObjectCollection("entryentity");
            if (posCol == null || posCol.isEmpty()) {
                continue;
            }
            for (DynamicObject pos : posCol) {
                DynamicObject org = pos.getDynamicObject("dpt");
                if (org == null) {
                    continue;
                }
                long orgId = org.getLong("id");
                if (orgMap != null && orgMap.containsKey(orgId)) {
                    AdminParam param = orgMap.get(orgId);
                    Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
                    if (existsOrgMap == null) {
                        existsOrgMap = new HashMap<>();
                    }
                    existsOrgMap.put(orgId, param);
                    existsMap.put(userId, existsOrgMap);
                    // Only a real change is saved and synchronized. A request that matches the
                    // current flag leaves the row untouched, and its parameter is not added to
                    // editUserList.
                    if (param.isAdmin() != pos.getBoolean("isincharge")) {
                        pos.set("isincharge", param.isAdmin());
                        changeUserList.add(userId);
                        editUserList.add(param);
                    }
                }
            }
        }
        if (!changeUserList.isEmpty()) {
            // Once at least one user changed, all loaded users are saved in one call, including
            // those without changes, and history is written for the changed ones.
            SaveServiceHelper.save(userArr);
            UserHistoryUtils.saveUserHistory(changeUserList);
        }

        for (Map.Entry<Long, Map<Long, AdminParam>> entry : adminMap.entrySet()) {
            long userId = entry.getKey();
            Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
            // 人员id不存在
            if (existsOrgMap == null) {
                // No matching position was recorded for this user. This covers unknown ids and
                // also users without a position in any requested organization, which therefore get
                // the 'user does not exist' message.
                for (Map.Entry<Long, AdminParam> orgEntry : entry.getValue().entrySet()) {
                    AdminParam param = orgEntry.getValue();
                    param.setSuccess(false);
                    param.setMsg(ResManager.loadKDString("人员不存在，请重新设置人员内码",
                        "AbstractPermissionServiceImpl_12", "bos-mservice-permission"));
                }
                continue;
            }
            for (Map.Entry<Long, AdminParam> orgEntry : entry.getValue().entrySet()) {
                long orgId = orgEntry.getKey();
                // Organizations of a known user without a matching position get the 'not in
                // organization' message.
                if (existsOrgMap.containsKey(orgId)) {
                    continue;
                }
                AdminParam param = orgEntry.getValue();
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("人员不在该组织下，请重新设置组织内码",
                    "AbstractPermissionServiceImpl_13", "bos-mservice-permission"));
            }
        }
    }

    /**
     * 修改云之家组织管理员
     */
    private void modifyYzjUserAsOrgAdmin(List<AdminParam> paramList, List<Long> orgIds, Map<Long, String> userMap) {
        // Pushes the administrator changes through IYzjUserService only when its sync mode is 3;
        // other modes skip synchronization. Parameters not marked successful are skipped, and one
        // whose organization has no full name is marked failed.
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        IYzjUserService yzjService = YzjServiceFactory.getUserService();
        YzjConfig yzjConfig = yzjService.getConfig();
        if (3 != yzjConfig.getSyncMode()) {
            return;
        }
        // 取组织的长名称
        Map<Long, String> fullNameMap = OrgViewUtils.getOrgYzjFullname(orgIds);
        List<YzjUserModel> addList = new ArrayList<>();
        List<YzjUserModel> deleteList = new ArrayList<>();
        for (AdminParam param : paramList) {
            if (!param.isSuccess()) {
                continue;
            }
            long orgId = param.getOrgId();
            String orgFullName = fullNameMap.get(orgId);
            if (StringUtils.isBlank(orgFullName)) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("查找组织长名称失败", "AbstractPermissionServiceImpl_14", "bos-mservice-permission"));
                continue;
            }
            YzjUserModel userModel = new YzjUserModel();
            userModel.setOpenId(userMap.get(param.getUserId()));
            userModel.setDepartmentID(orgId);
            userModel.setDepartment(orgFullName);
            if (param.isAdmin()) {
                addList.add(userModel);
            } else {
                deleteList.add(userModel);
            }
        }
        // Removals are sent before additions; either list may be empty.
        yzjService.deleteOrgAdmin(deleteList);
        yzjService.addOrgAdmin(addList);
        return;
    }

    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub,
        String source, Long bizRoleId) {

        // Deprecated. source and bizRoleId are dropped.
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, isIncludeSub);
    }

    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source,
        Long bizRoleId) {
        // Deprecated. Sub-objects are not included.
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
    }

    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
        // Deprecated. Sub-objects are not included.
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
    }

    /**
     * 给用户直接分配或取消功能权限
     *
     * @param userId               用户id
     * @param dimType              维度类型
     * @param dimObjId             维度对象id
     *
     * @param appEntityPermItemMap 应用实体功能点结构
     *                             {
     *                             "appid1":{
     *                             "entityid1":[
     *                             "permitemid1",
     *                             "permitemid2"
     *                             ],
     *                             "entityid2":[
     *                             "permitemid2",
     *                             "permitemid3"
     *                             ]
     *                             },
     *                             "appid2":{
     *                             "entityid2":[
     *                             "permitemid2",
     *                             "permitemid5",
     *                             "permitemid6"
     *                             ],
     *                             "entityid7":[
     *                             "permitemid8",
     *                             "permitemid9"
     *                             ]
     *                             }
     *                             }
     * @param addOrRemove          新增或者删除（true为新增，false为删除）
     * @param isIncludeSub         true代表包含下级；false代表不包含下级
     * @return 返回是否成功
     */
    @Override
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub) {

        // Any missing argument or an empty map makes the call a no-op that returns false.
        if (userId == null || StringUtils.isEmpty(dimType) || dimObjId == null || appEntityPermItemMap == null
            || appEntityPermItemMap.size() == 0) {
            return false;
        }

        // getSuitableDimType yields two names for the dimension type. Both are used when
        // searching; element 0 is stored on a new header and element 1 on each detail row.
        String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
        List<String> dimTypes = new ArrayList<>();
        dimTypes.add(dimTypeInfo[0]);
        dimTypes.add(dimTypeInfo[1]);
        String detailDimType = dimTypeInfo[1];

        // Adding reuses the user's existing perm_userperm header for this dimension object if
        // there is one, and otherwise creates one with the given include-sub-objects flag. An
        // existing header keeps its own flag, and isIncludeSub is then ignored.
        if (addOrRemove) {
            // 存在，则更新，不存在，则新增
            DynamicObject[] old = BusinessDataServiceHelper.load("perm_userperm", "id",
                new QFilter[] {new QFilter("dimtype", "in", dimTypes), new QFilter("org", "=", dimObjId),
                    new QFilter("user", "=", userId),});

            DynamicObject userPermObj = null;
            Long dUserId = 0L;
            Long dDimId = 0L;
            Boolean dInclude = Boolean.FALSE;

            if (old != null && old.length > 0) {
                // Only the first matching header is used when several exist.
                String id = old[0].getString("id");
                userPermObj = BusinessDataServiceHelper.loadSingle(id, "perm_userperm");
                dUserId = userPermObj.getLong("user_id");
                dDimId = userPermObj.getLong("org_id");
                dInclude = userPermObj.getBoolean("includesuborg");
            } else {
                userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
                userPermObj.set("org", dimObjId);
                userPermObj.set("user", userId);
                userPermObj.set("dimtype", dimTypeInfo[0]);
                userPermObj.set("includesuborg", isIncludeSub);

                dUserId = userId;
                dDimId = dimObjId;
                dInclude = isIncludeSub;
            }

            for (Map.Entry<String, Map<String, List<String>>> entry : appEntityPermItemMap.entrySet()) {

                String appId = entry.getKey();
                Map<String, List<String>> entityPermItemMap = entry.getValue();

                for (Map.Entry<String, List<String>> mapEntry : entityPermItemMap.entrySet()) {

                    String entityNum = mapEntry.getKey();
                    List<String> permitemIds = mapEntry.getValue();
                    DynamicObjectCollection userPermEntry = userPermObj.getDynamicObjectCollection("entryentity");

                    List<String> pitems = new ArrayList<>(permitemIds);
                    // Items already present for the same app and entity are removed from the
                    // request copy so that they are not added twice, and the scan stops once
                    // nothing is left. Example: existing rows for item i1 and a request [i1,i2]
                    // mean only i2 is added.
                    for (int i = 0; i < userPermEntry.size(); i++) {
                        DynamicObject entryRowFromDB = (DynamicObject)userPermEntry.get(i);
                        if (appId.equals(entryRowFromDB.getString("bizapp"))
                            && entityNum.equals(entryRowFromDB.getString("entitytype.id"))
                            && pitems.contains(entryRowFromDB.getString("permitem.id"))) {
                            pitems.remove(pitems.indexOf(entryRowFromDB.getString("permitem.id")));// 把已经有的从list中remove掉，不然会等价于新增了相同的数据
                            if (pitems.size() == 0) {
                                break;
                            }
                        }
                    }

                    // New rows are direct assignments: control mode "10", source "1", business
                    // role 0, with the header's user, dimension object and include flag copied
                    // onto the row.
                    for (String permitemId : pitems) {
                        DynamicObject newRow = new DynamicObject(userPermEntry.getDynamicObjectType());
                        newRow.set("bizapp", appId);
                        newRow.set("entitytype", entityNum);
                        newRow.set("permitem", permitemId);
                        newRow.set("controlmode", "10");// controlmode没有就写死10
                        newRow.set("source", "1");
                        newRow.set("bizroleid", 0L);// 直接分配bizroleid写死0

                        newRow.set("userfield", dUserId);
                        newRow.set("dim_id", dDimId);
                        newRow.set("dim_type", detailDimType);
                        // The include flag is stored as "1" when the header's flag is TRUE and as
                        // "0" otherwise.
                        newRow.set("includesub", (null != dInclude && !Boolean.FALSE.equals(dInclude) ? "1" : "0"));
                        userPermEntry.add(newRow);
                    }
                }
            }

            // Header and rows are saved together.
            SaveServiceHelper.save(new DynamicObject[] {userPermObj});

        } else {
            // Removing ignores appEntityPermItemMap. Every direct row of the user on this
            // dimension object is removed, meaning source "1" or an empty source treated as "1";
            // rows from other sources stay, and headers left without rows are deleted.
            List<String> idListForDel = new ArrayList<>();
            QFilter[] qFilters = new QFilter[] {new QFilter("dimtype", "in", dimTypes),
                new QFilter("org", "=", dimObjId), new QFilter("user", "=", userId),};
            StringBuilder selField = new StringBuilder().append("id").append(",")
                .append("org")
                .append(",").append("user").append(",").append("includesuborg").append(",").append("dimtype")
                .append(",").append("entryentity.source")

                .append(",").append("entryentity.bizroleid").append(",").append("entryentity.controlmode")

            .append(",").append("entryentity.bizapp").append(",").append("entryentity.entitytype").append(",")
                .append("entryentity.permitem");

            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_userperm", selField.toString(),
                qFilters);
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (DynamicObject userPerm : dynamicObjects) {
                    String id = userPerm.getString("id");
                    DynamicObjectCollection userPermDetail = userPerm.getDynamicObjectCollection("entryentity");
                    for (Iterator<DynamicObject> iterator = userPermDetail.iterator(); iterator.hasNext();) {
                        DynamicObject dynamicObject = iterator.next();
                        String permSource = dynamicObject.getString("source");
                        if (StringUtils.isEmpty(permSource)) {
                            permSource = "1";
                        }
                        if (permSource.equals("1")) {
                            iterator.remove();
                        }
                    }
                    if (userPermDetail.isEmpty()) {
                        idListForDel.add(id);
                    }
                }
                // Headers are saved first so that their remaining rows persist; then headers left
                // empty are deleted by id, using the entity type of the loaded objects.
                SaveServiceHelper.save(dynamicObjects);

                if (!CollectionUtils.isEmpty(idListForDel)) {
                    DeleteServiceHelper.delete(dynamicObjects[0].getDataEntityType(), idListForDel.toArray());
                }
            }
        }

        // Per-user app, menu and dimension object caches are dropped and the shared
        // direct-assignment cache type is cleared, so the change is seen on the next read.
        UserAppCache.removeCache(userId);
        UserMenuCache.removeCache(userId);
        UserHasPermDimObjCache.removeCache(userId);
        // 清除直接分配功能权限相关的全局缓存
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());

        return true;
    }

    @Override
    public String getUsableEntitiesInfo(Long userId) {

        String jsonStr = FunctionPermission.getUsableEntitiesInfo(userId);

        return jsonStr;
    }

    @Override
    public String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req) {

        return FunctionPermission.getUsableEntitiesInfo(req);

    }

    /**
     * 用户字段权限查询
     *
     * @param pUserId     用户ID
     * @param pEntityNum  实体编码
     */
    @Override
    @Deprecated
    public FieldControlRule getFieldRulesSum(long pUserId, String pEntityNum) {
        try (TraceSpan span = Tracer.create("Permission", "getFieldRulesSum_deprecated");) {
            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("entityNum", pEntityNum);
            // Deprecated. Field rule sum for an empty app id, without entity mapping.
            FieldControlRule fieldControlRule = FieldPermission.getFieldRulesSum(pUserId,"", pEntityNum);
            return fieldControlRule;
    }
    }

    /**
     * 用户字段权限查询
     *
     * @param pUserId    用户ID
     * @param pAppId     应用ID OR 应用编码
     * @param pEntityNum 实体编码
     */
    @Override
    public FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
        try (TraceSpan span = Tracer.create("Permission", "getFieldRulesSum");) {
            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("appId", pAppId);
            span.addTag("entityNum", pEntityNum);
            // Resolves an app number and the storage app id; the entity is used as passed, without
            // mapping.
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
            FieldControlRule fieldControlRule = FieldPermission.getFieldRulesSum(pUserId, checkPermAppId, pEntityNum);
            return fieldControlRule;
    }
}

    public QFilter getDataPermission(long pUserId, String pAppId, String pEntityNum) {
        // Data permission filter without organizations. The span is closed in finally. When the
        // body has already thrown, an exception from closing is added as suppressed, so the
        // original exception propagates.
        TraceSpan span = Tracer.create("Permission", "getDataPermission_noorg");
        Throwable throwable = null;

        try {
            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("appId", String.valueOf(pAppId));
            span.addTag("entityNum", pEntityNum);

            //务实现映射
            String[] entityAppArr = this.changeCheckPermEntity(pEntityNum, pAppId);
            // Here the entity is mapped with the app exactly as passed, before the app number is
            // resolved.
            pEntityNum = entityAppArr[0];
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);

            // The data permission methods use getCheckPermAppId2, while the function checks use
            // getCheckPermAppId.
            String checkPermAppId = PermCommonUtil.getCheckPermAppId2(pAppId, pEntityNum);
            return DataPermission.getDataPerm(pUserId, checkPermAppId, pEntityNum);
        } catch (Throwable thrown) {
            throwable = thrown;
            throw thrown;
        } finally {
            if (span != null) {
                if (throwable != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        throwable.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

    }

    @Override
    public QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds) {
        //支持开发者配置的appid也能进行权限过滤
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

        //务实现映射
        String[] entityAppArr = this.changeCheckPermEntity(entityNum, appId);
        // Unlike the overload without organizations, this one resolves the app number before
        // mapping the entity.
        entityNum = entityAppArr[0];

        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        return DataPermission.getDataPerm(userId, checkPermAppId, entityNum, orgIds);
    }

    /**
     * Data permission filter that includes organization conditions. The extension-app map and the
     * entity-to-original-app map are built from empty inputs and passed both to getCheckPermAppId2
     * and, through customParam, to DataPermission.
     */
    public QFilter getDataPermWithOrg(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        TraceSpan span = Tracer.create("Permission", "getDataPermWithOrg");
        Throwable throwable = null;

        try {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);

            //务实现映射
            String[] entityAppArr = this.changeCheckPermEntity(entityNum, appId);
            entityNum = entityAppArr[0];

            //支持开发者配置的appid也能进行权限过滤
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

            Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet(1));
            Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap(8);
            extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList(1));
            extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
            Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);

            Map<String, Object> paramMap = new HashMap(8);
            paramMap.put("entOriAppIdMap", entOriAppIdMap);
            paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum, paramMap);
            Boolean checkBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNum);
            // A filter is built only when checkBaseDataCtrl returns exactly Boolean.FALSE; TRUE or
            // null returns null, meaning no filter.
            if (!Boolean.FALSE.equals(checkBaseDataCtrl)) {
                return null;
            }

            // The caller's customParam map is modified: the two mapping entries are added to it.
            customParam.putAll(paramMap);
            return DataPermission.getDataPermWithOrg(userId, checkPermAppId, entityNum, customParam);
        } catch (Throwable thrown) {
            throwable = thrown;
            throw thrown;
        } finally {
            if (span != null) {
                if (throwable != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        throwable.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }
    }

    @Override
    public QFilter getDataPermWithOrg(long userId, String appId, String entityNum) {
        // Uses a fresh parameter map, so the mapping entries added downstream do not reach the
        // caller.
        Map<String, Object> customMap = new HashMap();
        return getDataPermWithOrg(userId, appId, entityNum, customMap);
    }

    @Override
    public Set<Long> getAppUser(String appId) {
        Set<Long> userIds = FunctionPermission.getAppUser(appId);
        return userIds;
    }

    @Override
    public Set<String> getRolesByUser(Long userId) {
        return UserRoleCache.getRolesByUserId(userId);
    }

    /**
     * 获取用户按组织分配的角色
     */
    @Override
    public Map<Long, Set<String>> getOrgRolesByUser(final Long userId) {
        // Organization → role ids for the user, traced with a manual span that closes the same way
        // as in getDataPermission.
        TraceSpan span = Tracer.create("Permission", "getOrgRolesByUser");
        Throwable throwable = null;

        Map<Long, Set<String>> result;
        try {
            span.addTag("userId", String.valueOf(userId));
            result = UserRoleCache.getOrgRoleAssignMap(userId);
        } catch (Throwable thrown) {
            throwable = thrown;
            throw thrown;
        } finally {
            if (span != null) {
                if (throwable != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        throwable.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return result;
    }

    @Override
    public RoleInfo getRoleInfos(String roleId) {
        return RoleCache.getRoleInfoById(roleId);
    }

    @Override
    public boolean clearAllCache() {
        // Clears all permission caches and the old-admin flag. Failures are logged and reported as
        // false instead of thrown.
        try {
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
            return true;
        } catch (Exception e) {
            AbstractPermissionServiceImpl.logger.error("PermissionServiceImpl-clearAllCache-清理权限缓存出错: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean clearHasEnableOldAdmin() {
        try {
            CacheMrg.clearHasEnableOldAdmin();
            return true;
        } catch (Exception e) {
            AbstractPermissionServiceImpl.logger.error("PermissionServiceImpl-clearHasEnableOldAdmin-清理权限 启用管理员状态标识 缓存出错: " + e.getMessage());
            return false;
        }
    }

    private boolean clearUserRoleCache() {
        // Clears the cache types that depend on role assignments. The first failing clear stops
        // the rest, and false is returned.
        try {
            CacheMrg.clearCache(CacheMrg.getType4DataPerm());
            CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
            CacheMrg.clearCache(CacheMrg.getType4DataRule());
            CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
            CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
            CacheMrg.clearCache(CacheMrg.getType4UserApp());
            CacheMrg.clearCache(CacheMrg.getType4UserMenu());
            CacheMrg.clearCache(CacheMrg.getType4User());
            CacheMrg.clearCache(CacheMrg.getType4UserRole());
            CacheMrg.clearCache(CacheMrg.getHasPermDimObjs()); // 清理缓存信息
            CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
            return true;
        } catch (Exception e) {
            AbstractPermissionServiceImpl.logger.error("PermissionServiceImpl-clearUserRoleCache-清理用户角色缓存出错: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean clearAllUserAppCache() {
        // Only the app and menu caches are cleared; other permission caches remain.
        try {
            UserAppCache.removeUserAppCache();
            UserMenuCache.removeUserMenuAllCache();
            return true;
        } catch (Exception e) {
            AbstractPermissionServiceImpl.logger.error("PermissionServiceImpl-clearAllUserAppCache-清理权限缓存出错 ", e);
            return false;
        }
    }

    private String upperFirstLetterCase(String str) {
        // Upper-cases the first character, so "phone" becomes "Phone". The string must not be
        // empty.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Copies a model object's values into a DynamicObject by name. For each field declared
     * directly on the object's class, it looks for a public getter named get plus the capitalized
     * field name. When that getter exists and returns non-null, the value is set on the property
     * with the field's name. Example: field phone → getPhone() → set("phone", value). Boolean
     * fields with is-getters and inherited fields are not copied.
     */
    public Boolean createObject(Object obj, String name, StringBuilder errorInfo, DynamicObject dynamicObject) {
        Field[] fields = obj.getClass().getDeclaredFields();
        Method[] mthds = obj.getClass().getMethods();
        ArrayList<String> mthdNames = new ArrayList();
        Method[] methodArray = mthds;
        int methodCount = mthds.length;

        int i;
        for (i = 0; i < methodCount; ++i) {
            Method mthd = methodArray[i];
            mthdNames.add(mthd.getName());
        }

        for (i = 0; i < fields.length; ++i) {
            try {
                String curMethodName = "get" + this.upperFirstLetterCase(fields[i].getName());
                if (mthdNames.contains(curMethodName)) {
                    Object value = obj.getClass().getMethod(curMethodName).invoke(obj);
                    // Null values are skipped, so a property keeps its default when the model
                    // leaves it unset.
                    if (value != null) {
                        try {
                            // A name the entity does not have is logged and skipped, and the copy
                            // continues.
                            dynamicObject.set(fields[i].getName(), value);
                        } catch (ORMDesignException ormError) {
                            AbstractPermissionServiceImpl.logger.error(this.getErrorMessage(), ormError);
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure appends the field to errorInfo and stops the copy with FALSE.
                // Properties set before the failure stay set on the object.
                String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Field为：", "AbstractPermissionServiceImpl_15", "bos-mservice-permission", new Object[0]) + fields[i];
                AbstractPermissionServiceImpl.logger.error(errorMsg, e);
                errorInfo.append(errorMsg);
                return Boolean.FALSE;
            }
        }

        return Boolean.TRUE;
    }

    private Boolean modifyObject(Object obj, String entityNum, StringBuilder errorInfo, DynamicObject dynamicObject) {
        // Same copy as createObject, but errorInfo is required. Because null values are skipped, a
        // modification cannot clear a property.
        if (errorInfo == null) {
            return Boolean.FALSE;
        } else {
            Field[] fields = obj.getClass().getDeclaredFields();
            Method[] mthds = obj.getClass().getMethods();
            ArrayList<String> mthdNames = new ArrayList();
            Method[] methodArray = mthds;
            int methodCount = mthds.length;

            int i;
            for (i = 0; i < methodCount; ++i) {
                Method mthd = methodArray[i];
                mthdNames.add(mthd.getName());
            }

            for (i = 0; i < fields.length; ++i) {
                try {
                    String curMethodName = "get" + this.upperFirstLetterCase(fields[i].getName());
                    if (mthdNames.contains(curMethodName)) {
                        Object value = obj.getClass().getMethod(curMethodName).invoke(obj);
                        if (value != null) {
                            try {
                                dynamicObject.set(fields[i].getName(), value);
                            } catch (ORMDesignException ormError) {
                                AbstractPermissionServiceImpl.logger.error(this.getErrorMessage(), ormError);
                            }
                        }
                    }
                } catch (Exception e) {
                    String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Field为：", "AbstractPermissionServiceImpl_15", "bos-mservice-permission", new Object[0]) + fields[i];
                    AbstractPermissionServiceImpl.logger.error(errorMsg, e);
                    errorInfo.append(errorMsg);
                    return Boolean.FALSE;
                }
            }

            return Boolean.TRUE;
        }
    }

    @Override
    public boolean createUser(kd.bos.permission.model.User user, StringBuilder errorInfo) {
        // Creates a bos_user record from the model. Validation runs in this order: errorInfo,
        // user, phone, name and user type, with a message appended for each failure except a null
        // errorInfo. After the reflection copy, pinyin and fixed defaults are set, an id is
        // generated, and the user is saved and added to license groups. Any exception is logged
        // and reported as false.
        try {
            if (errorInfo == null) {
                return false;
            } else if (user == null) {
                errorInfo.append(ResManager.loadKDString("user不能为空", "AbstractPermissionServiceImpl_16", "bos-mservice-permission", new Object[0]));
                return false;
            } else if (StringUtils.isEmpty(user.getPhone())) {
                errorInfo.append(ResManager.loadKDString("user phone不能为空", "AbstractPermissionServiceImpl_17", "bos-mservice-permission", new Object[0]));
                return false;
            } else {
                String username = user.getName();
                if (StringUtils.isEmpty(user.getName())) {
                    errorInfo.append(ResManager.loadKDString("user name不能为空", "AbstractPermissionServiceImpl_18", "bos-mservice-permission", new Object[0]));
                    return false;
                } else if (StringUtils.isEmpty(user.getUsertype())) {
                    errorInfo.append(ResManager.loadKDString("usertype不能为空", "AbstractPermissionServiceImpl_19", "bos-mservice-permission", new Object[0]));
                    return false;
                } else {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_user");
                    if (dynamicObject == null) {
                        return false;
                    }

                    boolean createResult = this.createObject(user, "bos_user", errorInfo, dynamicObject);
                    if (!createResult) {
                        return false;
                    }

                    try {
                        // Simple and full pinyin are generated from the user's name. A failure
                        // appends a message and is rethrown to the outer catch.
                        String simple = HZPinyin.getFirstSpell(username);
                        dynamicObject.set("simplepinyin", simple);
                        String full = HZPinyin.getFullSpell(username);
                        dynamicObject.set("fullpinyin", full);
                    } catch (Exception pinyinError) {
                        errorInfo.append(ResManager.loadKDString("user 简拼或全拼生成出错", "AbstractPermissionServiceImpl_20", "bos-mservice-permission", new Object[0]));
                        throw pinyinError;
                    }

                    // These defaults overwrite anything the copy set for the same properties:
                    // enabled, creator from the request, the current time, start and end dates
                    // from Utils, the default picture, the default password and status "C".
                    dynamicObject.set("enable", "1");
                    dynamicObject.set("creator", RequestContext.get().getUserId());
                    dynamicObject.set("createtime", TimeServiceHelper.now());
                    dynamicObject.set("startdate", Utils.getDate(0));
                    dynamicObject.set("enddate", Utils.getEndDate());
                    dynamicObject.set("picturefield", "/SYS/BASE/user_default_icon_0_4U7tp7yPyw8U05Anh3.jpg");
                    dynamicObject.set("password", UserServiceHelper.getUserDefaultPsw());
                    dynamicObject.set("status", "C");
                    // The id is generated up front and also used as masterid. It is written back
                    // into the model before saving, so the model carries it even if saving fails.
                    long newId = DB.genLongId("bos_user");
                    dynamicObject.set("id", newId);
                    dynamicObject.set("masterid", newId);
                    user.setId(newId);
                    SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
                    if (dynamicObject.getPkValue() != null) {
                        Long userId = Long.parseLong(dynamicObject.getPkValue().toString());

                        try {
                            // License group assignment runs after the save. Its failure is logged
                            // and rethrown, and the outer catch turns it into false while the user
                            // record stays saved.
                            LicenseServiceHelper.addUser2LicGroupDif(userId);
                        } catch (NumberFormatException licenseError) {
                            AbstractPermissionServiceImpl.logger.error(this.getClass().getName() + "创建用户时出错, userId:" + userId, licenseError);
                            throw licenseError;
                        }
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            AbstractPermissionServiceImpl.logger.error(this.getClass().getName() + "创建用户时出错：" + errorInfo, e);
            return false;
        }
    }

    @Override
    public boolean createBizpartner(Bizpartner bizpartner, StringBuilder errorInfo) {
        // Creates a bd_bizpartner record: checks errorInfo, partner, name and type, copies the
        // model, and sets defaults and the id. The number comes from the code rule, or from the
        // model's number when the rule yields none. Unlike createUser, exceptions propagate.
        if (errorInfo == null) {
            return false;
        } else if (bizpartner == null) {
            errorInfo.append(ResManager.loadKDString("bizpartner不能为空", "AbstractPermissionServiceImpl_21", "bos-mservice-permission", new Object[0]));
            return false;
        } else if (StringUtils.isEmpty(bizpartner.getName())) {
            errorInfo.append(ResManager.loadKDString("bizpartner name不能为空", "AbstractPermissionServiceImpl_22", "bos-mservice-permission", new Object[0]));
            return false;
        } else if (StringUtils.isEmpty(bizpartner.getType())) {
            errorInfo.append(ResManager.loadKDString("bizpartner usertype不能为空", "AbstractPermissionServiceImpl_23", "bos-mservice-permission", new Object[0]));
            return false;
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
            boolean createResult = this.createObject(bizpartner, "bd_bizpartner", errorInfo, dynamicObject);
            if (!createResult) {
                return false;
            } else {
                dynamicObject.set("enable", "1");
                dynamicObject.set("creator", RequestContext.get().getUserId());
                dynamicObject.set("createtime", TimeServiceHelper.now());
                dynamicObject.set("status", "C");
                long newId = DB.genLongId("bd_bizpartner");
                dynamicObject.set("id", newId);
                dynamicObject.set("masterid", newId);
                String number = CodeRuleServiceHelper.getNumber("bd_bizpartner", dynamicObject, (String) null);
                if (StringUtils.isEmpty(number)) {
                    number = bizpartner.getNumber();
                }

                dynamicObject.set("number", number);
                bizpartner.setId(newId);
                SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
                return true;
            }
        }
    }

    @Override
    public boolean createBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo) {
        // Creates a bos_bizpartneruser record after checking partner, user, user type and partner
        // type. Its status is "A", not "C" as for users and partners.
        if (errorInfo == null) {
            return false;
        } else if (bizpartner_user == null) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user不能为空", "AbstractPermissionServiceImpl_24", "bos-mservice-permission", new Object[0]));
            return false;
        } else if (StringUtils.isEmpty(bizpartner_user.getBizpartner())) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user bizpartner不能为空", "AbstractPermissionServiceImpl_25", "bos-mservice-permission", new Object[0]));
            return false;
        } else if (StringUtils.isEmpty(bizpartner_user.getUser())) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user user不能为空", "AbstractPermissionServiceImpl_26", "bos-mservice-permission", new Object[0]));
            return false;
        } else if (StringUtils.isEmpty(bizpartner_user.getUsertype())) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user usertype不能为空", "AbstractPermissionServiceImpl_27", "bos-mservice-permission", new Object[0]));
            return false;
        } else if (StringUtils.isEmpty(bizpartner_user.getBizpartnertype())) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user bizpartnertype不能为空", "AbstractPermissionServiceImpl_28", "bos-mservice-permission", new Object[0]));
            return false;
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_bizpartneruser");
            boolean createResult = this.createObject(bizpartner_user, "bos_bizpartneruser", errorInfo, dynamicObject);
            if (!createResult) {
                return false;
            } else {
                dynamicObject.set("enable", "1");
                dynamicObject.set("creator", RequestContext.get().getUserId());
                dynamicObject.set("createtime", TimeServiceHelper.now());
                dynamicObject.set("status", "A");
                long newId = DB.genLongId("bos_bizpartneruser");
                dynamicObject.set("id", newId);
                dynamicObject.set("masterid", newId);
                bizpartner_user.setId(newId);
                SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
                return true;
            }
        }
    }

    @Override
    public boolean modifyUser(kd.bos.permission.model.User user, StringBuilder errorInfo) {
        // Loads the user by id, copies non-null model values onto it, stamps modifier and time,
        // and saves. A null user or id appends a message and returns false.
        if (errorInfo == null) {
            return false;
        } else if (user != null && user.getId() != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(user.getId(), "bos_user");
            boolean modifyResult = this.modifyObject(user, "bos_user", errorInfo, dynamicObject);
            if (!modifyResult) {
                return false;
            } else {
                dynamicObject.set("modifier", RequestContext.get().getUserId());
                dynamicObject.set("modifytime", TimeServiceHelper.now());
                SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
                return true;
            }
        } else {
            errorInfo.append(ResManager.loadKDString("user或 user.Id不能为空", "AbstractPermissionServiceImpl_29", "bos-mservice-permission", new Object[0]));
            return false;
        }
    }

    @Override
    public boolean modifyBizpartner(Bizpartner bizpartner, StringBuilder errorInfo) {
        // Same modification pattern for business partners.
        if (errorInfo == null) {
            return false;
        }
        if (bizpartner == null || bizpartner.getId() == null) {
            errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空", "AbstractPermissionServiceImpl_30", "bos-mservice-permission", new Object[0]));
            return false;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizpartner.getId(), "bd_bizpartner");
        boolean modifyResult = modifyObject(bizpartner, "bd_bizpartner", errorInfo, dynamicObject);
        if (!modifyResult) {
            return false;
        }

        // 维护修改人和修改时间两个字段
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", TimeServiceHelper.now());
        // 保存到数据库
        SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
        return true;
    }

    @Override
    public boolean modifyBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo) {
        // Same pattern for partner users; the missing-id message reuses the partner message key.
        if (errorInfo == null) {
            return false;
        }
        if (bizpartner_user == null || bizpartner_user.getId() == null) {
            errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空", "AbstractPermissionServiceImpl_30", "bos-mservice-permission", new Object[0]));
            return false;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizpartner_user.getId(), "bos_bizpartneruser");
        boolean modifyResult = modifyObject(bizpartner_user, "bos_bizpartneruser", errorInfo, dynamicObject);
        if (!modifyResult) {
            return false;
        }

        // 维护修改人和修改时间两个字段
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", TimeServiceHelper.now());
        // 保存到数据库
        SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
        return true;

    }

    @Override
    public boolean saveEntityAppRelation(Map<String, List<String>> entityAppMap, StringBuilder errorInfo) {
        // An empty map is rejected with a message, so errorInfo must be non-null in that case;
        // entityAppMap itself must not be null.
        if (entityAppMap.size() == 0) {
            errorInfo.append(
                ResManager.loadKDString("entityAppMap不能为空", "AbstractPermissionServiceImpl_31", "bos-mservice-permission", new Object[0]));
            return false;
        }
        DynamicObjectCollection dynamicCollection = new DynamicObjectCollection();
        // 记录要删除关联的实体
        ArrayList<String> deleteArray = new ArrayList<String>();
        // Every key goes into the delete filter, so its existing rows are replaced. Keys that list
        // apps get new perm_bizobjapp rows. A repeated appId in one list yields a repeated row.
        for (Map.Entry<String, List<String>> entry : entityAppMap.entrySet()) {
            deleteArray.add(entry.getKey());
            // 关联为空，则只删除数据
            if (entry.getValue() == null || entry.getValue().size() == 0) {
                continue;
            }
            // 新建实体与应用的关联数据
            for (String appId : entry.getValue()) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("perm_bizobjapp");
                dynamicObject.set("bizobj", entry.getKey());
                dynamicObject.set("bizapp", appId);

                dynamicCollection.add(dynamicObject);
            }
        }
        // 删除旧数据
        DeleteServiceHelper.delete("perm_bizobjapp", new QFilter[]{new QFilter("bizobj", "in", deleteArray)});

        // When every key had an empty list, only the deletion happens and the call still succeeds.
        if (dynamicCollection.size() == 0) {
            return true;
        }
        // 保存数据
        SaveServiceHelper.save(dynamicCollection.getDynamicObjectType(), dynamicCollection.toArray());

        return true;
    }

    private boolean deleteObj(String entityNum, List<Long> ids, StringBuilder errorInfo) {
        // Deletes by id. A failure appends the entity number and the cause to errorInfo, which
        // must then be non-null, and returns false.
        try {
            DeleteServiceHelper.delete(entityNum, new QFilter[]{new QFilter("id", "in", ids)});
        } catch (Exception e) {
            errorInfo.append(String.format(
                ResManager.loadKDString("删除%s时出现异常:", "AbstractPermissionServiceImpl_32", "bos-mservice-permission", new Object[0]), entityNum)).append(
                e.getMessage());
            logger.error(errorInfo.toString(), e);
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo) {
        return deleteObj("bd_bizpartner", ids, errorInfo);
    }

    @Override
    public boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo) {
        return deleteObj("bos_bizpartneruser", ids, errorInfo);
    }

    @Deprecated
    @Override
    public boolean deleteUser(List<Long> ids, StringBuilder errorInfo) {
        return true;
    }

    private boolean queryObject(Object obj, String entityNum, Long id, StringBuilder errorInfo) {

        // Reads a record into a model object by name, the reverse of createObject. For each
        // declared field the same-named property is read, and missing properties are skipped.
        // Localized strings become their current-language value, and the first public setter named
        // set plus the capitalized name receives the value. Any other failure, including a missing
        // record, appends a message and returns false.
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(id, entityNum);
        // 根据对象获取字段和方法数据
        Field[] fields = obj.getClass().getDeclaredFields();
        Method[] mthArr = obj.getClass().getMethods();
        for (int i = 0; i < fields.length; i++) {// 遍历属性，方便获取值
            try {
                String fieldName = fields[i].getName();
                Object value;
                try {
                    value = userObj.get(fieldName);
                } catch (ORMDesignException e) {
                    logger.error(getErrorMessage(), e);
                    continue;
                }
                // Null property values leave the model field untouched.
                if (value != null) {
                    if (value instanceof ILocaleString) {
                        value = ((ILocaleString)value).getLocaleValue();
                    }
                    String curMethodName = "set" + upperFirstLetterCase(fields[i].getName());// 调用该值的set方法
                    for (Method method : mthArr) {
                        if (method.getName().equals(curMethodName)) {
                            // Example: property creator holds a user object and the setter is
                            // setCreator(Long), so the setter receives the user's id as a Long;
                            // with a String parameter it receives the id as text. Setters with
                            // other parameter types get the DynamicObject itself.
                            if (value instanceof DynamicObject) {
                                if (method.getParameterTypes()[0] == String.class) {
                                    value = ((DynamicObject)value).getString("id");
                                } else if (method.getParameterTypes()[0] == Long.class) {
                                    value = ((DynamicObject)value).getLong("id");
                                }
                            }
                            method.invoke(obj, value);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Fields为：", "AbstractPermissionServiceImpl_33", "bos-mservice-permission",
                    new Object[0]) + fields[i] + "，" + ResManager.loadKDString("主要原因", "AbstractPermissionServiceImpl_34", "bos-mservice-permission", new Object[0])
                    + "：" + e.getMessage();
                logger.error(errorMsg, e);
                errorInfo.append(errorMsg);
                return false;

            }
        }
        return true;
    }

    @Override
    public kd.bos.permission.model.User queryUser(Long id, StringBuilder errorInfo) {
        kd.bos.permission.model.User user = new kd.bos.permission.model.User();
        // A failed read returns null instead of a partly filled user.
        boolean queryResult = queryObject(user, "bos_user", id, errorInfo);
        if (!queryResult) {
            user = null;
        }
        return user;
    }

    @Override
    public Bizpartner queryBizpartner(Long id, StringBuilder errorInfo) {
        Bizpartner bizpartner = new Bizpartner();
        boolean queryResult = queryObject(bizpartner, "bd_bizpartner", id, errorInfo);
        if (!queryResult) {
            bizpartner = null;
        }
        return bizpartner;
    }

    @Override
    public BizpartnerUser queryBizpartnerUser(Long id, StringBuilder errorInfo) {
        BizpartnerUser bizpartnerUser = new BizpartnerUser();
        boolean queryResult = queryObject(bizpartnerUser, "bos_bizpartneruser", id, errorInfo);
        if (!queryResult) {
            bizpartnerUser = null;
        }
        return bizpartnerUser;

    }

    @Deprecated
    @Override
    public boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId) {
        // Deprecated. source and bizRoleId are dropped.
        return userDisFuncPerm(userId, dimType, dimObjIds, appEntityPermItemMap, addOrRemove);
    }

    @Override
    @Deprecated
    public boolean userDisFuncPerm(Long userId, List<Long> orgIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove,
        String source, Long bizRoleId) {
        // Deprecated. Uses the "bos_org" dimension and drops source and bizRoleId.
        return userDisFuncPerm(userId, "bos_org", orgIds, appEntityPermItemMap, addOrRemove);
    }

    @Override
    public boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
        // A null user or no dimension objects makes the call a no-op that returns false.
        if (userId == null || dimObjIds == null || dimObjIds.size() == 0) {
            return false;
        }
        String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);

        // Adding requires a non-empty map. Items already disabled for the user on these dimension
        // objects are removed from the caller's map, which is changed in place, so its lists and
        // maps must be mutable. The rest becomes one perm_disfunperm row per item and dimension
        // object.
        if (addOrRemove) {
            if (appEntityPermItemMap == null || appEntityPermItemMap.size() == 0) {
                return false;
            }
            // 1.查询用户在这些维度对象下已禁用的功能权限
            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("perm_disfunperm", "bizapp,entitytype,permitem,bizroleid",
                    new QFilter[]{new QFilter("org", "in", dimObjIds), new QFilter("user", "=", userId),
                        new QFilter("dimtype", "in", Arrays.asList(dimTypeInfo))});

            int disObjLength = dynamicObjects.length;
            List<String> appEntityPermItems = new ArrayList<>(disObjLength);

            for (int i = 0; i < disObjLength; i++) {
                String bizAppId = dynamicObjects[i].getString("bizapp_id");
                String entityId = dynamicObjects[i].getString("entitytype_id");
                String permItemId = dynamicObjects[i].getString("permitem_id");

                // Existing rows are keyed as app#entity|item, for example a#e|i1, the same format
                // built from the request below.
                StringBuilder sbAppEntityPermItem = new StringBuilder().append(bizAppId).append('#').append(entityId).append('|').append(permItemId);

                appEntityPermItems.add(sbAppEntityPermItem.toString());
            }

            // 从传入的功能权限中去掉已被禁用的项
            Iterator<Map.Entry<String, Map<String, List<String>>>> iterAppEntityPermItem = appEntityPermItemMap.entrySet().iterator();
            while (iterAppEntityPermItem.hasNext()) {
                Map.Entry<String, Map<String, List<String>>> entry = iterAppEntityPermItem.next();
                String appId = entry.getKey();

                Map<String, List<String>> entityPermItemMap = entry.getValue();

                Iterator<Map.Entry<String, List<String>>> iterEntityPermItem = entityPermItemMap.entrySet().iterator();
                while (iterEntityPermItem.hasNext()) {
                    Map.Entry<String, List<String>> ventry = iterEntityPermItem.next();
                    String entity = ventry.getKey();
                    List<String> permItemList = ventry.getValue();

                    // 遍历permItemList， 判断appEntityPermItems中是否已包含appId#entity|permItem，如果已包含则删除permItemList中对应的permItem
                    Iterator<String> iterPermItem = permItemList.iterator();
                    while (iterPermItem.hasNext()) {
                        String permItem = iterPermItem.next();
                        StringBuilder sbStr = new StringBuilder(appId).append('#').append(entity).append('|').append(permItem);

                        if (appEntityPermItems.contains(sbStr.toString())) {
                            // 禁用列表中已包含该功能权限，则不重复添加
                            iterPermItem.remove();
                        }
                    }
                    // 如果permItemList 为空,需要从map中删除对应数据
                    if (permItemList.isEmpty()) {
                        // Entities and apps left without items are removed from the caller's map
                        // too.
                        iterEntityPermItem.remove();
                    }
                }
                // 如果entityPermItemMap 为空,需要从map中删除对应数据
                if (entityPermItemMap.size() == 0) {
                    iterAppEntityPermItem.remove();
                }
            }

            // 2.新增禁用的功能权限
            List<DynamicObject> objList = new ArrayList<>();

            for (Map.Entry<String, Map<String, List<String>>> appEntityPermItemEntry : appEntityPermItemMap.entrySet()) {
                String appId = appEntityPermItemEntry.getKey();

                Map<String, List<String>> entityPermItemMap = appEntityPermItemEntry.getValue();

                for (Map.Entry<String, List<String>> entityPermItemEntry : entityPermItemMap.entrySet()) {
                    String entityId = entityPermItemEntry.getKey();

                    List<String> permItemList = entityPermItemEntry.getValue();
                    for (String permItemId : permItemList) {
                        // Example: dimension objects [10,11] and items [i1,i2] for app a and
                        // entity e give four rows.
                        for (Long dimObjId : dimObjIds) {
                            DynamicObject disFuncPerm = BusinessDataServiceHelper.newDynamicObject("perm_disfunperm");
                            disFuncPerm.set("user", userId);
                            disFuncPerm.set("org", dimObjId);
                            disFuncPerm.set("dimtype", dimTypeInfo[1]);
                            disFuncPerm.set("bizapp", appId);
                            disFuncPerm.set("entitytype", entityId);
                            disFuncPerm.set("permitem", permItemId);
                            // New rows use the second dimension type name and a from value of 0.
                            disFuncPerm.set("from", 0);
                            objList.add(disFuncPerm);
                        }
                    }

                }
            }

            if (objList != null && objList.size() > 0) {
                // All rows are saved with the entity type of the first row.
                SaveServiceHelper.save(objList.get(0).getDataEntityType(), objList.toArray());
            }

        } else {
            QFilter[] qFilters = null;
            // Removing ignores the map and deletes every disabled row of the user on these
            // dimension objects.
            qFilters = new QFilter[]{new QFilter("org", "in", dimObjIds), new QFilter("dimtype", "in", Arrays.asList(dimTypeInfo)),
                new QFilter("user", "=", userId)};

            // 删除用户组织禁用的功能权限项
            DeleteServiceHelper.delete("perm_disfunperm", qFilters);
        }
        // 清除用户直接功能权限缓存
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
        // 清除用户业务角色功能权限缓存
        CacheMrg.clearCache(CacheMrg.getType4BizRoleFunPermService());
        // Only the direct and business-role function permission cache types are cleared; per-user
        // caches are not touched here.
        return true;
    }

    @Override
    public Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIdSet) {
        // Turns each app's entity set into a list. The input map already has one entry per app, so
        // computeIfAbsent only creates new lists.
        Map<String, Set<String>> commRoleAppEntSetMap = PermRoleHelper.getCommRoleAppEntSetMap(roleIdSet);
        Map<String, List<String>> appEntityMap = new HashMap<String, List<String>>();
        for (Map.Entry<String, Set<String>> entry : commRoleAppEntSetMap.entrySet()) {
            String appId = entry.getKey();
            appEntityMap.computeIfAbsent(appId, k -> new ArrayList<>()).addAll(entry.getValue());
        }
        return appEntityMap;
    }

    @Override
    public Set<String> getRoles(Long pUserId, Long pOrgId) {
        return UserRoleCache.getRoles(pUserId, pOrgId);
    }

    /**
     * 获取有权限的维度对象列表
     */
    @Override
    public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {

        // Authorized dimension objects for a record. All-user apps, entities without function
        // control and entities with no permission items all return all-permission. Administrators
        // subject to administrator checks are handled as in getAllPermOrgsNoCache: type "10"
        // returns its administrator range, and others contribute their range as a candidate when
        // they hold the item.
        try (TraceSpan span = Tracer.create("Permission", "getHasPermDimObjs");) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);

            String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
            entityNum = entityAppArr[0];
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

            boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
            if (hasPermInAllUserApp) {
                return new HasPermDimObjResultImpl(true, new ArrayList<Long>());
            }
            // 实体不控制功能权限时直接返回全部权限
            PermissionControlType permCtrlType = EntityMetadataCache.getPermissionControlType(entityNum);
            boolean controlFunction = permCtrlType.isControlFunction();
            if (!controlFunction) {
                return new HasPermDimObjResultImpl(true, new ArrayList<Long>());
            }

            // 实体没有权限项时直接返回
            Set<String> permItems = EntityMetadataCache.getPermissionItems(entityNum);
            if (CollectionUtils.isEmpty(permItems)) {
                return new HasPermDimObjResultImpl(true, new ArrayList<Long>());
            }

            // 管理员按其管辖组织计算
            HasPermDimObjResultImpl impl = null;
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
                boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
                List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();

                // 判断管理员是否配置了该实体指定权限
                boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);

                // 类型为 "10" 的管理员直接按管理员权限返回
                if (isAdminUser(userId, "10")) {
                    if (!adminPermResult) {
                        hasAllOrgPerm = false;
                        adminChargeOrgs = new ArrayList<>();
                    }
                    return new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
                }
                if (adminPermResult) {
                    impl = new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
                }
            }

            // 获取有权限的组织数据id集合
            HasPermDimObjResult result =
                    UserHasPermDimObjCache.getAllHasPermDimObjs(Long.valueOf(userId), checkPermAppId, entityNum, permItemId);
            // An all-permission administrator candidate replaces a partial role-based result. A
            // partial candidate is appended to the role-based list, which can then hold
            // duplicates. A role-based all-permission result is returned as it is.
            if (!result.hasAllDimObjPerm() && impl != null) {
                // 管理员拥有全部权限时直接返回管理员结果
                if (impl.hasAllDimObjPerm()) {
                    return impl;
                } else {
                    // 否则将管理员管辖范围并入最终权限集合中
                    result.getHasPermDimObjs().addAll(impl.getHasPermDimObjs());
                }
            }
            return result;
        }

    }

    @Override
    public List<Long> getAdminChargeOrgs(Long adminUserId) {
        // mustQueryAll true expands a full-range administrator into the complete list of view
        // "15".
        HasPermOrgResult adminChargeOrg = getAdminChargeOrg(adminUserId, "15", true);
        return adminChargeOrg.getHasPermOrgs();
    }

    @Deprecated
    @Override
    public HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll) {
        // Deprecated entry that builds paraMap with the old-admin flag.
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return getAdminChargeOrgWithParaMap(adminUserId, orgViewType, mustQueryAll, paraMap);
    }

    public HasPermOrgResult getAdminChargeOrgWithParaMap(Long adminUserId, String orgViewType, boolean mustQueryAll,
                                                         Map<String, Object> paraMap) {
        // The old-admin flag is taken from paraMap when present and computed otherwise.
        boolean enableOldAdmin =
                null != paraMap && null != paraMap.get("enableOldAdmin")
                        ? (Boolean)paraMap.get("enableOldAdmin")
                        : PermCommonUtil.hasEnableOldAdmin();

        HasPermOrgResult result = null;
        List<Long> hasPermOrgs = new ArrayList<>();
        // Type "10" administrators govern everything; the list is filled only when mustQueryAll
        // asks for it.
        if (isAdminUserWithParaMap(adminUserId, "10", paraMap)) {
            if (mustQueryAll) {
                hasPermOrgs = OrgUnitServiceHelper.getAllOrg(orgViewType);
            }
            result = new HasPermOrgResultImpl(true, hasPermOrgs);
            return result;
        }
        // A user who is not a type "20" administrator governs nothing.
        if (!isAdminUserWithParaMap(adminUserId, "20", paraMap)) {
            result = new HasPermOrgResultImpl(false, hasPermOrgs);
            return result;
        }

        // View "01": the range comes from AdminPermCache under the new scheme, or from the
        // perm_admin records under the old one. A full-range result is expanded when mustQueryAll
        // is set and otherwise returned as it is.
        if ("01".equals(orgViewType)) {
            HasPermOrgResult chargeAdminOrgs;
            if(!enableOldAdmin) {
                chargeAdminOrgs =
                    AdminPermCache.getAdminChargeOrgRangeWithParaMap(adminUserId, orgViewType, paraMap);
            } else {
                chargeAdminOrgs = getUserChargeAdminOrgs(adminUserId);
            }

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
                // New scheme, other views: for mustQueryAll, a full-range result is expanded to
                // the view's organizations, but only view "15" keeps the all-permission flag.
                // Other views return the explicit list with the flag false. Partial ranges in
                // views other than "15" are passed through OrgUnitServiceHelper.filterOrgDuty for
                // that view.
                if (chargeAdminOrgs.hasAllOrgPerm()) {
                    if (mustQueryAll) {
                        List<Long> allOrg = OrgUnitServiceHelper.getAllOrg(orgViewType);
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
                        permOrgs = OrgUnitServiceHelper.filterOrgDuty(permOrgs, orgViewType);
                    }

                    result = new HasPermOrgResultImpl(false, permOrgs);
                }
            } else {
                // Old scheme, other views: the business units listed in the administrator's
                // perm_admin record form the range, and zero ids are skipped. For views other than
                // "15" they go through filterOrgDuty. The flag is always false here.
                List<Long> bizUnits = new ArrayList<Long>();
                DynamicObjectCollection doc =
                    QueryServiceHelper.query(PermissionServiceHelper.class.getName(), "perm_admin",
                        "id, bizlist.biznumber orgid", new QFilter[] {new QFilter("user", "=", adminUserId)}, null);

                if (doc != null && doc.size() > 0) {
                    for (int i = 0; i < doc.size(); i++) {
                        DynamicObject dObj = doc.get(i);
                        Long orgId = dObj.getLong("orgid");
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
        // Old-scheme administrative organizations of a user. A missing record, or one that fails
        // to load, gives an empty result, and a record whose user is a type "10" administrator
        // gives all-permission. A record with organization rows gives those rows. A record without
        // rows defers to its parent administrator record, looked up by id.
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
            // The parent lookup uses the overload keyed by record id, which applies the same rules
            // up the chain.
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
        // Same rules, keyed by the perm_admin record id. The chain ends at a missing record, a
        // type "10" administrator, or a record with organization rows.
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
        // Cached list of the users an administrator governs. A distributed lock per administrator
        // id serializes the check-then-fill, so concurrent callers compute the list once. The
        // unlock runs only when the lock was created.
        DLock lock = null;
        try {
            lock = DLock.create("PermissionServiceImpl/getAdminChargeUsers/" + adminId);
            lock.lock();
            String cacheType = CacheMrg.getTypeAdminChargeUsers();
            String cacheKey = String.valueOf(adminId);
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            if (StringUtils.isEmpty(cachedStr)) {
                // A miss computes the full scope with mustQueryAll true and stores the id list as
                // JSON. checkAdminChargeUsersAndHint reads and writes the same cache type and key.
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
        GetAdminChargeUserReq req = new GetAdminChargeUserReq(adminUserId, mustQueryAll, null);
        return getAdminChargeUser(req);
    }

    /**
     * 获取管理员能查看的用户
     *
     * @param req 其中 mustQueryAll 表示如果管理员可以查看全量，是否要查询所有可用用户并返回
     */
    public UserScopeResult getAdminChargeUser(GetAdminChargeUserReq req) {
        // Builds the set of users an administrator governs. Non-administrators get nothing, and
        // type "10" administrators get the all flag, plus every bos_user id when mustQueryAll is
        // set. Other administrators need a valid administrator record: an admin group cache entry
        // under the new scheme, or perm_admin under the old one. Their users then come from the
        // governed organizations in view "01", plus extra users.
        Long adminUserId = req.getAdminUserId();
        boolean mustQueryAll = req.isMustQueryAll();
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();

        if (!isAdminUser(adminUserId)) {
            return new UserScopeResultImpl(false, new ArrayList<Long>());
        }

        UserScopeResult result = null;
        Set<Long> userIds = new HashSet<>(128);

        // 平台管理员直接查询用户
        if (isAdminUser(adminUserId, "10")) {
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
            String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminUserId + "");
            // A missing cache entry or an empty JSON object means the user belongs to no admin
            // group.
            if (!StringUtils.isNotEmpty(adminInfoStr) || "{}".equals(adminInfoStr)) {
                return new UserScopeResultImpl(false, new ArrayList<>());
            }

            Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            // The "group" entry is itself JSON; an empty set of groups also gives an empty scope.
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

        HasPermOrgResult adminChargeOrgs = getAdminChargeOrg(adminUserId, "01", false);
        // Full-range administrators with mustQueryAll get the ids UserHelper.getUserIdSet returns
        // for the arguments "1" and {1,2,3,10}, flagged all. Without mustQueryAll they get the
        // flag and an empty list.
        if (mustQueryAll && adminChargeOrgs.hasAllOrgPerm()) {
            Set<Long> userIdSet = UserHelper.getUserIdSet("1",
                new HashSet<>(Arrays.asList(1L, 2L, 3L, 10L)));
            return new UserScopeResultImpl(true, new ArrayList<>(userIdSet));
        } else if (!mustQueryAll && adminChargeOrgs.hasAllOrgPerm()) {
            return new UserScopeResultImpl(true, new ArrayList<>(userIds));
        }

        List<Long> hasPermOrgsList = adminChargeOrgs.getHasPermOrgs();
        if (null != hasPermOrgsList && !hasPermOrgsList.isEmpty()) {
            Set<Long> inUserIdSet = req.getInUserIdSet();
            // A non-empty inUserIdSet narrows the organization users to those ids; otherwise an
            // empty list is passed.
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
            // The partner-user table is counted first, so the IN query is not built when the table
            // has no rows. A missing count row gives null and skips the query too.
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
                sqlBuilder.append("select fuserid from t_sec_bizpartneruser where ");
                List<Object> hasPermOrgIdObjList = hasPermOrgsList.stream().collect(Collectors.toList());
                // appendIn adds the organization ids as an IN condition of the SqlBuilder.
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

                userIds.addAll(partnerUserIdSet);
            }
        }

        // Extra users are added last: from AdminPermCache under the new scheme, or from the
        // perm_admin extra-user rows under the old one. The combined scope carries the flag false.
        if (!enableOldAdmin) {
            // 查询管理员的附加查看列表
            List<Long> adminExtraUser = AdminPermCache.getAdminExtraUser(adminUserId);
            userIds.addAll(adminExtraUser);
        } else {
            DynamicObjectCollection additionUsers = adminObj.getDynamicObjectCollection("entryentity");
            if (additionUsers.size() > 0) {
                for (DynamicObject additionUser : additionUsers) {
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
        // Extra users an administrator may see beyond the governed organizations.
        // Non-administrators and type "10" administrators get an empty list.
        boolean enableOldAdmin =
            null != paraMap && null != paraMap.get("enableOldAdmin")
                ? (Boolean)paraMap.get("enableOldAdmin")
                : PermCommonUtil.hasEnableOldAdmin();

        List<Long> userIds = new ArrayList<>(100);
        if (!isAdminUserWithParaMap(adminUserId, "", paraMap)) {
            return userIds;
        }

        // 平台管理员直接返回，最高级别
        if (isAdminUserWithParaMap(adminUserId, "10", paraMap)) {
            return userIds;
        }

        if (!enableOldAdmin) {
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

    public AdminAppResult getAdminApps(Long userId, boolean returnExtAppId) {
        // Apps the administrator may manage. With returnExtAppId, each original app is replaced by
        // its extension apps, or kept when it has none. Without it, extension apps are mapped back
        // to their original apps. Either way duplicates are removed and order is lost. Example:
        // [A] with extensions {A1,A2} gives [A1,A2] in the first mode.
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
            // An empty or null app list is returned unchanged, including the needAdminAppRange
            // flag.
            return adminApps;
        }
    }

    public boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, boolean ifAdd) {
      return AdminUserCache.updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, "15", ifAdd);
    }

    public boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean ifAdd) {
        return AdminUserCache.updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, orgViewType, ifAdd);
    }

    public HasPermOrgResult getUserHasPermOrgs(long userId, boolean mustQueryAll) {
        // Organizations from the user's own "bos_org" dimension assignments. With mustQueryAll, an
        // all-permission result is expanded to every organization of view "15".
        HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "bos_org");
        if (mustQueryAll && userHasPermDimObjs.hasAllDimObjPerm()) {
            List<Long> org = OrgUnitServiceHelper.getAllOrg("15");
            return new HasPermOrgResultImpl(true, org);
        }

        return new HasPermOrgResultImpl(userHasPermDimObjs.hasAllDimObjPerm(), userHasPermDimObjs.getHasPermDimObjs());
    }

    public HasPermOrgResult getUserHasPermOrgs(long userId) {
        HasPermOrgResult result = null;
        HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "bos_org");
        // Returns null when the cache gives no result.
        if (userHasPermDimObjs != null) {
            result = new HasPermOrgResultImpl(userHasPermDimObjs.hasAllDimObjPerm(),
                userHasPermDimObjs.getHasPermDimObjs());
        }
        return result;
    }

    public HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        try (TraceSpan span = Tracer.create("Permission", "getUserHasPermDimObjs")) {
                span.addTag("userId", String.valueOf(userId));
                span.addTag("dimType", String.valueOf(dimType));
                return UserHasPermDimObjCache.getUserHasPermDimObjs(userId, dimType);
        }
    }

	/* 摘要说明： 获取指定临时用户的其它人作为管理员身份时所管理的用户。 参数：临时用户ID */
	public List<Long> getUserBeyondChargeOrg(long userid) {
		// Under the new scheme the extra users come from AdminPermCache; the rest of the method
		// reads the old perm_admin record.
		if (!PermCommonUtil.hasEnableOldAdmin()) {
			// hasEnableOldAdmin() 为 false 代表启用新版算法，从缓存获取管理员例外用户
			List<Long> adminExtraUserIdList = AdminPermCache.getAdminExtraUser(userid);
			return adminExtraUserIdList;
		}

		// 以下是旧版逻辑
		DynamicObject perm_admin = BusinessDataServiceHelper.loadSingle("perm_admin",
				"entryentity,entryentity.admin_exception_user", new QFilter[] { new QFilter("user", "=", userid) });

		if (perm_admin == null) {
			return new ArrayList<>(0);
		}

		DynamicObjectCollection entityentityObj = perm_admin.getDynamicObjectCollection("entryentity");

		if (Utils.isListEmpty(entityentityObj)) {
			return new ArrayList<>(0);
		}

		List<Long> exUserIds = new ArrayList<>(entityentityObj.size());

		for (DynamicObject otherManagerUser : entityentityObj) {
			// The user referenced by each extra-user row is read through its primary key and
			// parsed into a Long.
			exUserIds.add(Long.parseLong(otherManagerUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
		}

		return exUserIds;

	}

	/* 摘要说明： 取得具有指定角色的用户标识. 参数：角色标识 */
	public List<Long> getUsersByRoleID(String roleId) {
		return UserRoleCache.getUsersByRoleId(roleId);
	}

	/* 摘要说明： 取得具有指定角色编码的用户标识. 参数：角色编码 */
	public List<Long> getUsersByRoleNum(String roleNum) {
		return UserRoleCache.getUsersByRoleNum(roleNum);
	}

	@Deprecated
	public DataRule getOperationRule(String appNumOrId, String pSrcEntNum, String operationNumber, Long orgId) {

		// Deprecated. Reads the operation rule object for the mapped entity type with no user and
		// a false flag, and casts the result to DataRule. orgId is only traced.
		try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
			span.addTag("appId", appNumOrId);
			span.addTag("entityNum", pSrcEntNum);
			span.addTag("operationKey", operationNumber);
			span.addTag("orgId", String.valueOf(orgId));

			appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
			String[] entityAppArr = this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
			pSrcEntNum = entityAppArr[0];
			String checkPermAppId = PermCommonUtil.getCheckPermAppId_old(appNumOrId,pSrcEntNum);
			pSrcEntNum = FormMetadataCache.getFormConfig(pSrcEntNum).getEntityTypeId();

			DataRule dataRule = (DataRule) OperationRuleObjCache.queryOperationRule(null, checkPermAppId, pSrcEntNum, operationNumber, new StringBuilder(), Boolean.FALSE);

			return dataRule;

		}
	}

	@Deprecated
	@Override
	public QFilter getOperationRuleFilter(String appNumOrId, String entityNum, String operationNumber, Long orgId) {
		// Deprecated. Forwards with no message builder.
		return getOperationRuleFilter(appNumOrId, entityNum, operationNumber, orgId, null);
	}

	@Deprecated
	@Override
	public QFilter getOperationRuleFilter(String appNumOrId, String pSrcEntNum, String operationNumber, Long orgId, StringBuilder sbNotMatchTips) {

		// Deprecated. Returns the operation rule filter for the current request's user, whose id
		// is parsed from the request context. The storage app is resolved with
		// getCheckPermAppId_old using mapping tables built from empty inputs. The entity is
		// replaced by the form's entity type id before the lookup.
		try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
			span.addTag("appId", appNumOrId);
			span.addTag("entityNum", pSrcEntNum);
			span.addTag("operationKey", operationNumber);
			span.addTag("orgId", String.valueOf(orgId));

			String[] entityAppArr = AbstractPermissionServiceImpl.this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
			pSrcEntNum = entityAppArr[0];

			Long userId_short = Long.parseLong(RequestContext.get().getUserId());
			appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);

			Set<String> appIdList = new HashSet<>(1);
			// 获取扩展应用id和原始应用id的映射关系表
			Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(appIdList);
			Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
			extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
			extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
			Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
			Map<String, Object> paramMap = new HashMap<>(8);
			paramMap.put("entOriAppIdMap", entOriAppIdMap);
			paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId_old(appNumOrId, pSrcEntNum, paramMap);
			pSrcEntNum = FormMetadataCache.getFormConfig(pSrcEntNum).getEntityTypeId();

			QFilter qf = (QFilter) OperationRuleObjCache.queryOperationRule(userId_short, checkPermAppId, pSrcEntNum, operationNumber, sbNotMatchTips, true);

			return qf;

		}
	}

	/**
	 * 检查指定主键ID是否满足指定用户的操作规则
	 *
	 * @param userId
	 *            用户id
	 * @param programId
	 *            操作的业务对象标识
	 * @param operationNumber
	 *            操作编码
	 * @param pkIds
	 *            指定的数据id集合
	 * @param sbNotMatchTips
	 *            批量检查无权限数据的信息
	 */
	@Override
	public Map<Object, Boolean> checkOperationRule(Long userId, String programId, String operationNumber, List<Object> pkIds, StringBuilder sbNotMatchTips) {
		// Returns, for each primary key, whether the record meets the user's operation rule;
		// messages for failing records go into sbNotMatchTips.
		return OperationRuleObjCache.checkOperationRule(userId, programId, operationNumber, pkIds, sbNotMatchTips);
	}

	@Override
	public QFilter getOperationRuleFilter(Long userId, String appNumOrId, String pSrcEntNum, String operationNumber, StringBuilder sbNotMatchTips) {

		// Operation rule filter for an explicit user. The overload below passes null as the user.
		try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appNumOrId);
			span.addTag("entityNum", pSrcEntNum);
			span.addTag("operationKey", operationNumber);

			String[] entityAppArr = this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
			pSrcEntNum = entityAppArr[0];
			appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId_old(appNumOrId,pSrcEntNum);
			pSrcEntNum = FormMetadataCache.getFormConfig(pSrcEntNum).getEntityTypeId();

			QFilter qf = (QFilter) OperationRuleObjCache.queryOperationRule(userId, checkPermAppId, pSrcEntNum, operationNumber, sbNotMatchTips, true);

			return qf;

		}
	}

	@Override
	public QFilter getOperationRuleFilter(String appNumOrId, String pSrcEntNum, String operationNumber, StringBuilder sbNotMatchTips) {
		return getOperationRuleFilter(null, appNumOrId, pSrcEntNum, operationNumber, sbNotMatchTips);
	}

	public UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId) {
		return UserDirectAssignPermQuery.getUserDirectAssignedMenuInfo(userId);
	}

	public AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId) {
		return UserDirectAssignPermQuery.getUserDirectAssignableMenuInfo(userId);
	}

	// ****************************提供系统其他角色维护角色的数据接口*********************************************///////////////////////
	/* 摘要说明： 创建一个新的角色记录。 参数： RoleInfo对象 */
	public boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
		// Role maintenance is delegated to RoleCache; processInfo collects its messages.
		return RoleCache.newRole(roleInfo, processInfo);
	}

	/* 摘要说明： 修改角色。 参数：roleInfo对象 */
	public boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo) {
		return RoleCache.modifyRole(roleInfo, processInfo);
	}

	/* 摘要说明： 删除角色。 参数：roleInfo对象 */
	public boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
		return RoleCache.deleteRole(roleInfo, processInfo);
	}

	/* 摘要说明： 查询角色 参数：过滤条件 */
	public RoleInfo[] queryRoles(QFilter qfilter) {
		return RoleCache.queryRoles(qfilter);
	}

	/* 摘要说明： 为角色分配权限功能, Map<必须，应用标识，Map<必须，业务实体标识，权限项集合>> */
	public boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove,
			StringBuilder processInfo) {
		return RoleCache.roleAssignFuncPerm(roleId, appEntityPermItemMap, addOrRemove, processInfo);
	}

	/* 摘要说明： 创建一个新的数据规则。 参数：DataRuleInfo对象 */
	public boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
		return DataRuleCache.newDataRule(dataRuleInfo, processInfo);
	}

	/* 摘要说明： 删除数据规则。 参数：过滤条件 */
	public boolean delDataRule(QFilter[] qfilter, StringBuilder processInfo) {
		return DataRuleCache.delDataRule(qfilter, processInfo);
	}

	/* 摘要说明： 修改数据规则。 参数：原数据规则id，DataRuleInfo对象 */
	public boolean modifyDataRule(Long dataRuleId, DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
		return DataRuleCache.modifyDataRule(dataRuleId, dataRuleInfo, processInfo);
	}

	/* 摘要说明： 查询数据规则 */
	public DataRuleInfo[] queryDataRule(QFilter[] qfilter, StringBuilder processInfo) {
		return DataRuleCache.queryDataRule(qfilter, processInfo);
	}

	/* 摘要说明： 已弃用。查询用户拥有的数据规则 */
	@Deprecated
	public DataRulesInfo queryUserDatatRules(Long userId) {
		return DataRuleCache.queryUserDatatRules(userId);
	}

	public AssignDataRulesInfo queryUserDataRules(Long userId) {
		return DataRuleCache.queryUserDataRules(userId);
	}

	public DataRulesInfo queryUserDataRules(Long userId, Long dimObjId, String dimType) {
		return DataRuleCache.queryUserDataRules(userId, dimObjId, dimType);
	}

	/* 摘要说明： 查询角色拥有的数据规则 */
	public DataRulesInfo queryRoleDatatRules(String roleId) {
		return DataRuleCache.queryRoleDatatRules(roleId);
	}

	/* 摘要说明： 给用户直接分配数据规则 */
	@Deprecated
	public boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String businessKey, StringBuilder sb) {
		return DataRuleCache.userAssignDataRules(userId, dataRulesInfo, businessKey, sb);
	}

	/* 摘要说明： 给用户分配数据规则,支持按维度 */
	public boolean userAssignDataRules(Long userId, AssignDataRulesInfo dataRulesInfo, String businessKey, StringBuilder sb) {
		return DataRuleCache.userAssignDataRules(userId, dataRulesInfo, businessKey, sb);
	}

	/* 摘要说明： 给角色直接分配数据规则 */
	public boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String businessKey, StringBuilder sb) {
		return DataRuleCache.roleAssignDataRules(roleId, dataRulesInfo, businessKey, sb);
	}

	/**
	 * 获取用户的数据规则条件，可根据用户id、业务应用id、业务实体标识和权限项标识进行进行获取数据。
	 *
	 * @param userId
	 *            用户id
	 * @param appNumOrId
	 * 			  业务应用编码或id，建议传业务应用id
	 * @param entityNum
	 * 			  业务实体标识
	 * @param permItemId
	 * 			  权限项标识
	 */
	@Override
	public QFilter getDataRule(long userId, String appNumOrId, String entityNum, String permItemId) {
		// The entity is not mapped through changeCheckPermEntity here, and a fresh custom map is
		// passed.
		appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appNumOrId, entityNum);

		Map<String, Object> customMap = new HashMap<>(16);
		return DataRuleCache.getDataRule(userId, checkPermAppId, entityNum, permItemId, customMap);
	}

	/**
	 * 获取用户的基础资料过滤条件
	 *
	 * @param userId
	 *            用户id 必须
	 * @param appNumOrId
	 * 			  业务应用id, 支持传入应用编码,或应用主键
	 * @param dataEntityType
	 * 			  基础资料的业务实体类型;必须
	 * @param propKey
	 *            基础资料属性标识;必须
	 * @param permItemId
	 *            权限控制项标识;必须
	 * @param dimObjIds
	 *            维度对象ID集合
	 * @param needLoadBdEntTypeDataRule
	 *            是否加载基础资料类型的数据规则
	 * @param customParam
	 *            自定义参数
	 */
	@Override
	public QFilter getDataRuleForBdProp(long userId, String appNumOrId, IDataEntityType dataEntityType, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
		// The entity name is taken from the data entity type and mapped only to find the storage
		// app. DataRuleCache still receives the original data entity type.
		String entityNum = dataEntityType.getName();
		String[] entityAppArr = this.changeCheckPermEntity(entityNum, appNumOrId);
		entityNum = entityAppArr[0];
		appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appNumOrId, entityNum);

		return DataRuleCache.getDataRuleForBdProp(userId, checkPermAppId, dataEntityType, propKey, permItemId, dimObjIds, needLoadBdEntTypeDataRule, customParam);
	}

	/**
	 * 获取用户的基础资料过滤条件
	 *
	 * @param userId
	 *            用户id 必须
	 * @param appNumOrId
	 * 			  业务应用id, 支持传入应用编码,或应用主键
	 * @param entityNum
	 *            实体类型标识;必须
	 * @param propKey
	 *            基础资料属性标识;必须
	 * @param permItemId
	 *            权限控制项标识;必须
	 * @param dimObjIds
	 *            维度对象ID集合
	 * @param needLoadBdEntTypeDataRule
	 *            是否加载基础资料类型的数据规则
	 * @param customParam
	 *            自定义参数
	 */
	@Override
	public QFilter getDataRuleForBdProp(long userId, String appNumOrId, String entityNum, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
		appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
		String[] entityAppArr = this.changeCheckPermEntity(entityNum, appNumOrId);
		entityNum = entityAppArr[0];

		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appNumOrId, entityNum);

		return DataRuleCache.getDataRuleForBdProp(userId, checkPermAppId, entityNum, propKey, permItemId, dimObjIds, needLoadBdEntTypeDataRule, customParam);
	}

	/**
	 * 不区分维度查询用户的数据规则条件。请通过QFilter与列表取数的QFilter进行and拼接
	 *
	 * @param userId
	 *            用户id
	 * @param appId
	 *            应用id 必须
	 * @param entityNum
	 *            实体标识 必须
	 * @param permItemId
	 *            权限项标识 必须
	 * @param dimension
	 *            数据维度, 允许为空
	 * @param cusParam
	 *            自定义参数
	 * @return 根据参数查询到的QFilter
	 */
	@Override
	public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimension, Map<String, Object> cusParam) {
		// The app number is resolved before the entity is mapped, the same order as in the
		// base-data overload above.
		appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		String[] entityAppArr = this.changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];

		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);

		return DataRuleCache.getDataRuleWithoutDim(userId, checkPermAppId, entityNum, permItemId, dimension, cusParam);
	}

	@Override
	public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimension) {
		// Forwards with an empty, mutable custom map.
		return getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimension, new HashMap<>());
	}

	/**
	 * @param userId
	 *            必须
	 * */
	@Override
	public boolean matchDataRule(long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters) {

		// Matches the records selected by qFilters against the user's data rules and returns true
		// only when every record matches. An empty or null result map counts as a match, and so do
		// null entries. Example: {1:true, 2:null, 3:false} gives false.
		appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
		String[] entityAppArr = this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
		pSrcEntNum = entityAppArr[0];

		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appNumOrId, pSrcEntNum);
		Map<String, Object> customParam = new HashMap<>();
		Map<Object, Boolean> matchDataRule = DataRuleCache.matchDataRule(userId, checkPermAppId, pSrcEntNum, permItemId, qFilters, customParam);

		if (CollectionUtils.isEmpty(matchDataRule)) {
			return true;
		}

		boolean finalResult = true;
		for (Boolean oneRowMatchResult : matchDataRule.values()) {

			if (oneRowMatchResult == null) {
				oneRowMatchResult = Boolean.TRUE;
			}

			finalResult = finalResult && oneRowMatchResult;
		}

		return finalResult;
	}

	/**
	 * 获取用户的数据规则脚本
	 *
	 * @param userId
	 * @param appNumOrId
	 *            业务应用id
	 * @param pSrcEntNum
	 *            实体标识
	 * @param permItemId
	 *            权限项id
	 * @param apiParam
	 *            自定义参数
	 */
	@Override
	public String getDataRuleScript(Long userId, String appNumOrId, String pSrcEntNum, String permItemId, Map<String, Object> apiParam) {
		// The app is passed unresolved, so an app number reaches DataRuleCache as it is.
		String[] entityAppArr = this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
		pSrcEntNum = entityAppArr[0];

		String dataRuleStr = DataRuleCache.getDataRuleScript(userId, appNumOrId, pSrcEntNum, permItemId, apiParam);

		return dataRuleStr;
	}

	@Override
	public Map<Object, Boolean> matchDataRule(long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters, Map<String, Object> apiParam) {

		appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
		String[] entityAppArr = this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
		pSrcEntNum = entityAppArr[0];

		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appNumOrId, pSrcEntNum);

		return DataRuleCache.matchDataRule(userId, checkPermAppId, pSrcEntNum, permItemId, qFilters, apiParam);
	}

	@Override
	public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters, List<Long> dimension) {
		// Uses a fresh custom map.
		Map<String, Object> custParam = new HashMap<>(16);
		return matchDataRuleWithoutDim(userId, appNumOrId, pSrcEntNum, permItemId, qFilters, dimension, custParam);
	}

	@Override
	public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters, List<Long> dimension, Map<String, Object> custParam) {

		// 获取数据规则前换取实体标识
		String[] entityAppArr = this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
		// Only the entity is mapped; the app goes to DataRuleCache unresolved.
		pSrcEntNum = entityAppArr[0];

		Map<Object, Boolean> matchDataRule = DataRuleCache.matchDataRuleWithoutDim(userId, appNumOrId, pSrcEntNum, permItemId, qFilters, dimension, custParam);

		return matchDataRule;

	}

	/**
	 * 根据权限控制类型编码获得对应名称
	 *
	 * @param number
	 */
	public String getPermCtrlTypeNameByNumber(String number) {

		// Reads names through the entity cache. When several rows match, the first entry of the
		// returned map is used; no match gives null.
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("perm_ctrltype", "name", QFilter.of("number = ?", number).toArray());

		if (CollectionUtils.isEmpty(dynamicObjectMap)) {
			return null;
		}

		Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
		return entry.get().getValue().getString("name");
	}

	/**
	 * 据权限项id获得对应权限名称
	 *
	 * @param id
	 */
	public String getPermItemNameById(String id) {

		// Same lookup as above, by permission item id.
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "name", QFilter.of("id = ?", id).toArray());

		if (CollectionUtils.isEmpty(dynamicObjectMap)) {
			return null;
		}

		Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
		return entry.get().getValue().getString("name");
	}

	/**
	 * 根据权限项编码获得对应权限名称
	 *
	 * @param number
	 */
	public String getPermItemNameByNumber(String number) {

		// Same lookup, by permission item number.
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "name", QFilter.of("number = ?", number).toArray());

		if (CollectionUtils.isEmpty(dynamicObjectMap)) {
			return null;
		}

		Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
		return entry.get().getValue().getString("name");
	}

	public boolean setOrgFuncAndViewScheme(String bizAppId, String bizobject, Long viewschemeId) {
		// The organization function is left null, so it is derived from the view scheme.
		return setOrgFuncAndViewScheme(bizAppId, bizobject, null, viewschemeId);
	}

	public boolean setOrgFuncAndViewScheme(String bizAppId, Long viewschemeId) {

		// A single space as business object marks the app-level configuration, the same value that
		// queryViewSchemeCfg(appId) and deleteViewSchemeCfg(appId) use.
		return setOrgFuncAndViewScheme(bizAppId, " ", null, viewschemeId);
	}

	public boolean setOrgFuncAndViewScheme(String bizAppId, String bizobject, Long orgFuncId, Long viewschemeId) {

		// Saves the view scheme and organization function used for an app, or for an app and
		// business object. A missing app or view scheme is logged and returns false.
		if (StringUtils.isEmpty(bizAppId) || viewschemeId == null) {
			logger.error("应用id，视图方案id字段不能为空");
			return false;
		}

		// 未指定组织职能时，取视图方案对应的组织职能
		if (orgFuncId == null) {
			// When no function is given, it comes from the view schema's tree type. If the schema
			// is not found, the function stays null and is saved as null.
			DynamicObjectCollection query = QueryServiceHelper.query("bos_org_viewschema", "treetypeid", new QFilter[] { new QFilter("id", "=", viewschemeId) });

			if (!query.isEmpty()) {
				orgFuncId = ((DynamicObject) query.get(0)).getLong("treetypeid");
			}
		}

		try {
			QFilter[] filters = new QFilter[2];
			filters[0] = new QFilter("bizapp", "=", bizAppId);
			filters[1] = new QFilter("bizobject", "=", bizobject);

			// Upsert: a new row is created when none exists for the app and business object;
			// otherwise the first existing row is overwritten. Save failures are logged and
			// reported as false.
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_custviewscheme", "orgfunc, viewscheme", filters);
			if ((arrDObj == null) || (arrDObj.length == 0)) {
				DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("perm_custviewscheme");
				dObj.set("bizapp", bizAppId);
				dObj.set("bizobject", bizobject);
				dObj.set("orgfunc", orgFuncId);
				dObj.set("viewscheme", viewschemeId);

				SaveServiceHelper.save(new DynamicObject[] { dObj });
			} else {
				DynamicObject queryObject = arrDObj[0];
				queryObject.set("orgfunc", orgFuncId);
				queryObject.set("viewscheme", viewschemeId);
				SaveServiceHelper.save(new DynamicObject[] { queryObject });
			}

			return true;
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return false;
		}

	}

	public boolean setOrgFuncAndViewScheme(String bizAppId, Long orgFuncId, Long viewschemeId) {
		return setOrgFuncAndViewScheme(bizAppId, " ", orgFuncId, viewschemeId);
	}


	@Override
	public Long queryViewSchemeCfg(String appId, String entityNum) {
		// Resolves the view scheme id for an entity, falling back step by step. An empty entity or
		// no main organization gives the default 15. Otherwise the order is: the main organization
		// field's own view scheme, a configuration row for the app and entity, any configuration
		// row for the app, the field's organization function parsed as a number, and finally 15.
		if (StringUtils.isEmpty(entityNum)) {
			// 实体编码字段不能为空
			logger.error("实体编码字段不能为空");
			return DEFAULT_VIEWID;
		}

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		String mainOrg = dataEntityType.getMainOrg();
		if (mainOrg == null) {
			return DEFAULT_VIEWID;
		}

		// The main organization property is cast to OrgProp, so it must be an organization field.
		OrgProp orgProp = (OrgProp) dataEntityType.getProperty(mainOrg);
		OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
		if (orgViewScheme != null) {
			return Long.valueOf(orgViewScheme.getId());
		}

		// 先查询实体数据的业务实体+应用的视图方案配置
		QFilter[] filters = new QFilter[] {
				new QFilter("bizapp", "=", appId),
				new QFilter("bizobject", "=", entityNum)
		};
		DynamicObjectCollection query = QueryServiceHelper.query(
				"perm_custviewscheme",
				"viewscheme",
				filters
		);
		if (!query.isEmpty()) {
			return query.get(0).getLong("viewscheme");
		}

		//查询应用的视图方案配置
		filters = new QFilter[] { new QFilter("bizapp", "=", appId) };
		// This filter matches any row of the app, whatever its business object, and takes the
		// first one.
		query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", filters);
		if (!query.isEmpty()) {
			return query.get(0).getLong("viewscheme");
		}

		String orgFunc = orgProp.getOrgFunc();
		if (StringUtils.isNotEmpty(orgFunc)) {
			// The function value must be numeric text, or Long.valueOf throws.
			return Long.valueOf(orgFunc);
		}
		return DEFAULT_VIEWID;
	}

	@Override
	public Long queryViewSchemeCfg(String appId) {
		// App-level lookup: the row with business object " ", then the app's organization function
		// as a number, then 15. An empty app id or an unknown app gives 15.
		if (StringUtils.isEmpty(appId)) {
			// 应用id字段不能为空
			logger.error("应用id字段不能为空");
			return DEFAULT_VIEWID;
		}
		//查询应用的视图方案配置
		QFilter[] filters = new QFilter[] { new QFilter("bizapp", "=", appId),new QFilter("bizobject", "=", " ") };
		DynamicObjectCollection query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", filters);
		if (!query.isEmpty()) {
			return query.get(0).getLong("viewscheme");
		}
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		if(appInfo == null) {
			return DEFAULT_VIEWID;
		}
		String orgFunc = appInfo.getOrgFunc();
		if (StringUtils.isNotEmpty(orgFunc)) {
			return Long.valueOf(orgFunc);
		}
		return DEFAULT_VIEWID;
	}

	@Override
	public boolean deleteViewSchemeCfg(String appId, String entityNum) {
		try {
			// 删除应用+业务对象的视图方案配置
			QFilter[] filters = new QFilter[] {
					new QFilter("bizapp", "=", appId),
					new QFilter("bizobject", "=", entityNum)
			};
			// True only when at least one row was deleted. No match is logged and gives false, as
			// does a failed delete.
			if (DeleteServiceHelper.delete("perm_custviewscheme", filters) > 0) {
				return true;
			}
			logger.error("没有符合查询条件的数据");
			return false;
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return false;
		}
	}

	@Override
	public boolean deleteViewSchemeCfg(String appId) {
		// Deletes the app-level row keyed by the single-space business object.
		if (deleteViewSchemeCfg(appId, " ")) {
			return true;
		}
		return false;
	}

	@Override
	public Map<String, String> getUserPrivacyStmt(String formid, String locale, Long userId) {

		// Returns the privacy statement the user still has to sign for a form and locale, as pkid,
		// content and formid. Returns an empty map when no statement applies or the user has
		// already agreed.
		Map<String, String> userPrivacyStmt = new HashMap<>();
		QFilter formFilter = new QFilter("form", "=", formid);
		QFilter localeFilter = new QFilter("locale.number", "=", locale);
		// Only statements with status "C" that are enabled for this form and locale are
		// considered.
		QFilter[] filter = {formFilter, localeFilter, new QFilter("status", "=", "C"), new QFilter("enable", "=", Boolean.TRUE)};
		DynamicObjectCollection privacystmts = QueryServiceHelper.query("privacystatement", "id, number, name, version, locale, form, content_tag", filter);
		if(CollectionUtils.isEmpty(privacystmts)){
			return userPrivacyStmt;
		}

		// 存在补充协议并且多个版本匹配的情况则取新版本的协议
		DynamicObject privacystmt;
		if (privacystmts.size() == 1) {
			privacystmt = privacystmts.get(0);
		} else {
			// With several candidates the highest version wins, comparing the version text after
			// its first character as a number. Example: V1.2 and V2.0 give 1.2 and 2.0, so V2.0 is
			// chosen.
			privacystmt = privacystmts.stream().max(Comparator.comparing(dynamicObject -> {
				double version = Double.valueOf(dynamicObject.getString("version").substring(1));
				return version;
			})).get();
		}
		Object pkid = privacystmt.get("id");
		String version = privacystmt.getString("version");

		// 判断用户是否签署
		QFilter userFilter = new QFilter("user", "=", userId);
		QFilter privacystmtFilter = new QFilter("privacystmt", "=", pkid);
		QFilter[] filters = {userFilter, privacystmtFilter};

		// Current sign records are checked first; the history table is consulted only when there
		// are none.
		DynamicObject[] privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmt", "id, privacystmt, isagree, modifytime", filters);
		boolean isNeedSign = false;
		if (privacystmtSigns.length == 0) {
			privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmthistory", "id, privacystmt, isagree, modifytime", filters);
			// Signing is needed unless the latest record for exactly this version has isagree "1".
			// No matching record also means signing is needed.
			if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version))) {
				isNeedSign = true;
			}
		} else if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version))) {
			isNeedSign = true;
		}

		// 需要签署
		if (isNeedSign) {
			String content = privacystmt.getString("content_tag");
			userPrivacyStmt.put("pkid", pkid.toString());
			userPrivacyStmt.put("content", content);
			userPrivacyStmt.put("formid", formid);
		}

		return userPrivacyStmt;
	}

	private String getLatestPrivacystmtSign(List<DynamicObject> privacystmtSigns, String version) {
		// Considers only sign records whose statement has the given version and picks the one with
		// the greatest modifytime, compared as text. Returns its isagree value, or null when none
		// match.
		Optional<DynamicObject> optional = privacystmtSigns.stream().filter(ps -> ps.getDynamicObject("privacystmt").getString("version").equals(version)).max(Comparator.comparing(p -> p.getString("modifytime")));
		if (optional.isPresent()) {
			DynamicObject privacystmtSign = optional.get();
			return privacystmtSign.getString("isagree");
		}
		return null;
	}

	/**
	 * 根据配置所有用户的应用黑名单功能，叠加当前用户的岗位信息，计算出当前用户的应用黑名单
	 *
	 * @param userId 当前用户
	 * @return 当前用户的所有应用黑名单
	 */
	@Override
	public Set<String> getAppBlackSet(Long userId) {
		// Computes the all-user apps blacklisted for a user. Each department of the user's
		// positions collects the app ids of enabled blacklist rows that name it. Rows that include
		// sub-organizations also count when they name one of its superiors in view "01". An app is
		// blacklisted only when every department collected it.
		Set<String> appBlackSet = new HashSet<>();
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter alluserApp = new QFilter("app.alluserapp", "=", Boolean.TRUE);
		DynamicObject[] appBlackList = BusinessDataServiceHelper.load("alluserappblacklist", "id, org, app, isincludesuborg", new QFilter[]{enableFilter, alluserApp});
		if (appBlackList == null || appBlackList.length == 0) {
			return appBlackSet;
		}

		List<Map<String, Object>> userInfos = UserServiceHelper.getPosition(Collections.singletonList(userId));
		if (CollectionUtils.isEmpty(userInfos)) {
			return appBlackSet;
		}

		List<Map<String, DynamicObject>> orgInfos = (List<Map<String, DynamicObject>>) userInfos.get(0).get("entryentity");
		if (CollectionUtils.isEmpty(orgInfos)) {
			return appBlackSet;
		}

		// 收集部门id
		List<Long> orgIds = new ArrayList<>();
		orgInfos.forEach(orgInfoMap -> {
			DynamicObject dpt1 = orgInfoMap.get("dpt");
			if (null != dpt1) {
				// Departments are compared by masterid.
				orgIds.add(dpt1.getLong("masterid"));
			}
		});

		//根据部门集合取出 所有上级部门,给上级部门代应用授权以及包含下级部门的情况做准备
		Map<Long, List<Long>> superiorOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgIds);

		// 判断每个部门是否配置了应用黑名单
		Map<Long, List<String>> map = new HashMap<>();
		int num = 0;
		for (Map<String, DynamicObject> orgInfo : orgInfos) {
			DynamicObject dpt = orgInfo.get("dpt");
			if (null == dpt) {
				// 跳过没有配置部门的岗位
				continue;
			}
			Long orgId = dpt.getLong("masterid");
			List<String> orgAppBlackList = new ArrayList<>();
			// 此部门的所有上级部门
			List<Long> superiorOrgs = superiorOrgMap.get(orgId);
			// 循环所有配置的应用黑名单
			for (DynamicObject appBlack : appBlackList) {
				boolean isincludesuborg = appBlack.getBoolean("isincludesuborg");
				DynamicObject org = appBlack.getDynamicObject("org");
				if (org == null) {
					continue;
				}
				DynamicObject app = appBlack.getDynamicObject("app");
				if (app == null) {
					continue;
				}
				// 应用配置黑名单部门的id
				Long appOrgId = org.getLong("id");
				// 应用黑名单id
				String appId = app.getString("id");
				if (isincludesuborg) {
					// 包括下级部门的应用范围要判断是否包含本部门的上级部门
					if (superiorOrgs != null && (superiorOrgs.contains(appOrgId) || orgId.equals(appOrgId))) {
						orgAppBlackList.add(appId);
					}
				} else {
					if (orgId.equals(appOrgId)) {
						orgAppBlackList.add(appId);
					}
				}
			}
			if (CollectionUtils.isEmpty(orgAppBlackList)) {
				break;
			}
			num = num + 1;
			map.put(orgId, orgAppBlackList);
		}
		if (num != orgInfos.size()) {
			return appBlackSet;
		}

		// The per-department lists are intersected in place with retainAll. Example: department A
		// → [x,y] and department B → [y] give {y}; a single department gives its own list.
		List<String> result = map.values().stream().reduce((a, b) -> {
			a.retainAll(b);
			return a;
		}).orElseGet(ArrayList::new);
		appBlackSet.addAll(result);
		return appBlackSet;
	}

	/**
	 * 删除直接赋权的相关表
	 *
	 * @param userIds userId
	 * @param errorInfo     错误信息存放地
	 * @return 是否成功
	 */
	@Override
	public boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo) {
		// Removes a user's direct permissions, roles, business roles, disabled permissions, field
		// and data rules, super user records, and group memberships linked to roles, in one
		// required transaction. An empty list succeeds without doing anything. A null errorInfo is
		// replaced by a local builder.
		if (userIds == null || userIds.isEmpty()) {
			return true;
		}
		if (errorInfo == null) {
			errorInfo = new StringBuilder();
		}
		logger.info("deleteUserPermission -- userID : " + userIds);
		boolean result = true;
		QFilter userFilter = new QFilter("user", "in", userIds);
		try (TXHandle h = TX.required()) {
			try {
				// The ids are joined into a comma-separated list for the raw delete statements,
				// for example "1,2,3".
				List<String> collect = userIds.stream().map(String::valueOf).collect(Collectors.toList());
				String userIdStr = String.join(",", collect);

				// 删除职能可用赋权表中用户的赋权
				String directSql = "delete from t_perm_userperm where fuserid in(" + userIdStr + ")";
				// Raw statements run on the permission route, while the DeleteServiceHelper calls
				// work through entity metadata.
				DB.execute(DBRoute.permission, directSql, null);

				// 删除职能可用明细表中用户的赋权
				String directDetailSql = "delete from t_perm_userpermdetail where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, directDetailSql, null);

				// 删除用户的角色信息
				String userroleSql = "delete from t_perm_userrole where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, userroleSql, null);
				// 删除用户的业务角色
				DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{userFilter});

				// 删除用户角职能不可用赋权
				String userDisPermSql = "delete from t_perm_disfunperm where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, userDisPermSql, null);

				// 删除用户字段赋权数据
				DeleteServiceHelper.delete("perm_userfieldperm", new QFilter[]{userFilter});
				// 删除用户字段赋权方案数据
				DeleteServiceHelper.delete("perm_userfieldscheme", new QFilter[]{userFilter});

				// 删除用户数据规则赋权
				DeleteServiceHelper.delete("perm_userdataperm", new QFilter[]{userFilter});
				String userPermDataRuleSql = "delete from t_perm_userdatarule where fuserid in(" + userIdStr + ")";
				String userBdPropDataRuleSql = "delete from t_perm_userdatarule_prop where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, userPermDataRuleSql, null);
				DB.execute(DBRoute.permission, userBdPropDataRuleSql, null);

				// 删除超级管理员记录
				DeleteServiceHelper.delete("perm_superuser", new QFilter[]{userFilter});

				// 查找用户所在的、关联了业务角色的用户组
				StringBuilder usrGrpSql = new StringBuilder("select ugs.fuserid as userid,ugs.fusergroupid as usergroupid from t_sec_usergroupstaff ugs ")
						.append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ").append("where ugs.fuserid in (").append(userIdStr).append(")");

				// Memberships are removed only for groups that carry business roles (here) or
				// common roles (below); membership in groups without roles is kept. Results are
				// grouped as user → group ids.
				Map<Long, Set<Long>> resultMap = DB.query(DBRoute.base, usrGrpSql.toString(), resultSet -> {
					Map<Long, Set<Long>> map = new HashMap<>();
					while (resultSet.next()) {
						Long userId = resultSet.getLong("userid");
						Long userGroupId = resultSet.getLong("usergroupid");

						// 使用 computeIfAbsent 方法，确保 map 已初始化并避免重复初始化
						map.computeIfAbsent(userId, k -> new HashSet<>()).add(userGroupId);
					}
					return map;
				});
				for (Map.Entry<Long, Set<Long>> entry : resultMap.entrySet()) {
					// 根据用户id和用户组id删除用户组用户
					DeleteServiceHelper.delete("bos_usergroupstaff",
							new QFilter[] { new QFilter("user", "=", entry.getKey()).and("usergroup", "in", entry.getValue()) });
				}

				// 查找用户组关联的普通角色
				StringBuilder usrgrpCommRoleSql = new StringBuilder();
				usrgrpCommRoleSql.append("select b.fuserid, b.fusergroupid from t_perm_usrgrprole a ")
						.append("inner join t_sec_usergroupstaff b on b.fusergroupid  = a.fusrgrpid ")
						.append("where b.fuserid in (").append(userIdStr).append(')');

				Map<Long, Set<Long>> usrgrpCommRoleMap = DB.query(DBRoute.base, usrgrpCommRoleSql.toString(), resultSet -> {
					Map<Long, Set<Long>> map = new HashMap<>();
					while (resultSet.next()) {
						Long userId = resultSet.getLong("fuserid");
						Long userGroupId = resultSet.getLong("fusergroupid");

						// 使用 computeIfAbsent 方法，确保 map 已初始化并避免重复初始化
						map.computeIfAbsent(userId, k -> new HashSet<>()).add(userGroupId);
					}
					return map;
				});
				// 删除用户组用户
				for (Map.Entry<Long, Set<Long>> entry : usrgrpCommRoleMap.entrySet()) {
					DeleteServiceHelper.delete("bos_usergroupstaff",
							new QFilter[]{new QFilter("user", "=", entry.getKey()).and("usergroup", "in", entry.getValue())});
				}
			} catch (Exception e) {
				// Any failure rolls back the whole transaction, sets the result to false and
				// appends the message.
				h.markRollback();
				logger.error("删除指定用户权限异常", e);
				result = false;
				errorInfo.append(e.getMessage());
			}
		}
		// All caches are cleared after the transaction, whether it succeeded or not.
		clearAllCache();
		return result;
	}

	/**
	 * 获取用户业务角色缓存
	 *
	 * @param pUserID 用户id
	 * @return 用户的业务角色id集合
	 */
	@Override
	public List<Long> getUserBizRoles(Long pUserID)
	{
		return UserBizRoleCache.getUserBizRoles(pUserID);
	}

	/**
	 * 针对某张表进行某个操作，判断是否该操作对应的操作审批人
	 *
	 * @param userID          当前操作人员id
	 * @param orgID           实体属组织
	 * @param appID           应用Id
	 * @param entityNum       实体编码
	 * @param operateKey      操作key
	 *
	 * @return true/false
	 */
	@Override
	public boolean isOpRuleDirector(Long userID, Long orgID, String appID, String entityNum, String operateKey) {
		// Checks whether the user is named as director of an operation rule for the mapped entity,
		// operation and app. A null orgID drops the organization condition, so any organization
		// matches. The app is used as passed.
		String [] entityAppArr = changeCheckPermEntity(entityNum, appID);
		// 处理对应的新旧单据转换
		entityNum = entityAppArr[0];
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appID);
		QFilter entityFilter = new QFilter("operationruleobj.entitytype", "=", entityNum);
		QFilter opKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		QFilter userFilter = new QFilter("director", "=", userID);
		QFilter[] qFilters = null;
		if(orgID == null){
			qFilters = new QFilter[]{appFilter, entityFilter, opKeyFilter, userFilter};
		}else {
			QFilter orgFilter = new QFilter("org", "=", orgID);
			qFilters = new QFilter[]{appFilter, entityFilter, opKeyFilter, userFilter, orgFilter};
		}
		boolean isDirector = QueryServiceHelper.exists("perm_director", qFilters);
		return isDirector;
	}

	/**
	 * 查找操作审批人对于那些组织具有审批权
	 * @param userId 用户id
	 * @param appId 应用id
	 * @param entityNum 实体编码
	 * @param operateKey 操作编码
	 * @return 返回所有具有审批权限的组织集合
	 */
	@Override
	public List<Long> getOpRuleDirectorChargeOrgs(Long userId, String appId, String entityNum, String operateKey)
	{
		// Lists the organizations for which the user directs an enabled operation rule of the
		// mapped entity, operation and app; no rows give an empty list.
		List<Long> inchargeOrgs = new ArrayList<>(8);
		String [] entityAppArr = changeCheckPermEntity(entityNum, appId);
		// 处理对应的新旧单据转换
		entityNum = entityAppArr[0];
		ORM orm = ORM.create();
		String selectFields = "id, org.id";
		QFilter entityFilter = new QFilter("operationruleobj.entitytype.id", "=", entityNum);
		QFilter operateKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
		QFilter directorFilter = new QFilter("director.id", "=", userId);
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appId);
		QFilter [ ] filters = {entityFilter, operateKeyFilter, objenabledFilter, directorFilter,appFilter};

		List<DynamicObject> list = orm.query("perm_director", selectFields, filters);
		if(list == null || list.size() == 0){
			return inchargeOrgs;
		}
		DynamicObject org = null;
		for(DynamicObject director : list)
		{
			org = director.getDynamicObject("org");
			// Each row's organization primary key is cast to Long.
			inchargeOrgs.add((Long)org.getPkValue());
		}
		return inchargeOrgs;
	}

	@Override
	public boolean isEnableValidateTime() {
		return PermCommonUtil.isEnableValidateTime();
	}

	/**
	 * @see PermCommonUtil#isEnableSingleBizRole
	 */
	@Override
	public boolean isEnableSingleBizRole(){
		return PermCommonUtil.isEnableSingleBizRole();
	}

	@Override
	public int checkPermission(Long userId, String dimType, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, String permItemId, boolean appointOrg) {
		if (CollectionUtils.isEmpty(orgIdViewTypeMap) && appointOrg) {
			return 0;
		} else {
			boolean superUser = this.isSuperUser(userId);
			if (superUser) {
				return 1;
			} else {
				String[] entityAppArr = this.changeCheckPermEntity(entityNum, appId);
				entityNum = entityAppArr[0];
				boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
				if (!hasBindingFunPerm) {
					return 1;
				} else {
					boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
					if (!validPermItemId) {
						return 0;
					} else {
						dimType = PermCommonUtil.getSuitableDimType(dimType)[0];
						if (appointOrg) {
							// 任一指定组织有权即返回有权
							for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
								Long orgId = entry.getKey();
								String orgViewType = entry.getValue();
								int tempCheckResult = this.checkPermission(userId, orgViewType, dimType, orgId, appId, entityNum, permItemId);
								if (tempCheckResult == 1) {
									return 1;
								}
							}
						} else {
							boolean result = this.hasSpecificPerm(userId.longValue(), null, appId, entityNum, permItemId);
							if (result) {
								return 1;
							}
						}

						return 0;
					}
				}
			}
		}
	}

	@Override
	public List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId,
			List<CheckDimObjParam> checkDimObjParam) {
		List<CheckDimObjParam> result = new ArrayList<>(10);
		boolean superUser = isSuperUser(userId);
		if (superUser) {
			return result;
		}
		// 1、判断权限功能点Id是否正确
		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			return null;
		}
		String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];

		// 2、判断实体是否绑定了该权限功能点
		boolean isBind = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
		if (!isBind) {
			return result;
		}
		// 3、根据业务对象内主辅组织进行权限校验
		if (CollectionUtils.isEmpty(checkDimObjParam)) {
			return result;
		}
		String dimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
		String assistDimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");
		String assistDimensionFieldKey = PermCommonUtil.getCheckPermOrg(entityNum, "2");
		HasPermOrgResult dimensionResult = this.getAllPermOrgs(userId, dimensionFieldView, appId, entityNum,
				permItemId);
		if (dimensionResult.hasAllOrgPerm()) {
			result = new ArrayList<>(10);
		} else {
			List<Long> dimensioinHasPermOrgs = dimensionResult.getHasPermOrgs();
			if (StringUtils.isEmpty(assistDimensionFieldKey)) {
				if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)) {
					result = null;
				} else {
					result = checkDimObjParam.stream()
							.filter(x -> (x.getDimensionOrg() != null && !dimensioinHasPermOrgs.contains(x.getDimensionOrg())))
							.collect(Collectors.toList());
				}
			} else {
				if (dimensionFieldView.equals(assistDimensionFieldView)) {
					if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)) {
						result = null;
					} else {
						result = checkDimObjParam.stream()
								.filter(x -> (x.getDimensionOrg() != null && (!dimensioinHasPermOrgs.contains(x.getDimensionOrg()) && !dimensioinHasPermOrgs.contains(x.getAssistDimensionOrg()))))
								.collect(Collectors.toList());
					}
				} else {
					HasPermOrgResult assistDimensionResult = this.getAllPermOrgs(userId, assistDimensionFieldView, appId, entityNum,
							permItemId);
					if (assistDimensionResult.hasAllOrgPerm()) {
						result = new ArrayList<>(10);
					} else {
						List<Long> assistDimensionHasPermOrgs = assistDimensionResult.getHasPermOrgs();
						if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)
								&& CollectionUtils.isEmpty(assistDimensionHasPermOrgs)) {
							result = null;
						} else {
							result = checkDimObjParam.stream().filter(x -> (x.getDimensionOrg() != null
									&& (!dimensioinHasPermOrgs.contains(x.getDimensionOrg()) && null != x.getAssistDimensionOrg() && !assistDimensionHasPermOrgs.contains(x.getAssistDimensionOrg()))))
									.collect(Collectors.toList());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 分配用户的总体数据规则
	 * 
	 * @param userId
	 *            用户ID
	 * @param ovrallDataRuleList
	 *            总体数据规则列表
	 * @param assignMode
	 *            分配模式
	 * @param processInfo
	 *            返回相关处理信息
	 * 
	 * @return 分配用户总体数据规则是否成功
	 */
	@Deprecated
	public boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList, String assignMode, StringBuilder processInfo) {

		return DataRuleCache.userAssignOverAllDataRules(userId, ovrallDataRuleList, assignMode, processInfo);
	}

	@Deprecated
	public QFilter getUserOverAllDataRule(Long userId, String entityNum) {

		return DataRuleCache.getUserOverAllDataRules(userId, entityNum);
	}

	@Deprecated
	public Map<String, QFilter> getUserOverAllDataRule(Long userId) {

		return DataRuleCache.getUserOverAllDataRules(userId);
	}

	@Deprecated
	public QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {

		return DataRuleCache.getUserOverAllDataRulesFilter(userId, billEntityNum);
	}

	/**
	 * 是否开启了老管理员体系。true表示开启了老管理员体系；false表示没有开启老管理员体系
	 */
	public boolean hasEnableOldAdmin() {

		return PermCommonUtil.hasEnableOldAdmin();
	}

	public StringBuilder generateOpRulesSql(Set<String> rulesId, boolean containEnabledStatus, boolean containExUser, boolean containExUserGrp, boolean containExRole) {

		return PermDataMigrationUtils.generateOpRulesSql(rulesId, containEnabledStatus, containExUser, containExUserGrp, containExRole);
	}

	public List<String> exportDataBySqlFile(StringBuilder sbSql, String exportPath, int threshold) {

		return PermDataMigrationUtils.exportDataBySqlFile(sbSql, exportPath, threshold);
	}

	public boolean importDataBySqlFile(List<String> fileUrlList) {

		return PermDataMigrationUtils.importDataBySqlFile(fileUrlList);
	}

	/**
	 * 生成通用角色Sql<br>
	 * 包括字段控制、数据规则、维度用户、维度用户组
	 */
	public StringBuilder generateComRolesSql(Set<String> roleIds) {

		Map<String, Object> paraMap = new HashMap<>(3);
		paraMap.put("roleIds", roleIds);
		paraMap.put("include_field", true);
		paraMap.put("include_dr", true);
		paraMap.put("include_dimuser", true);
		paraMap.put("include_dimug", true);
		paraMap.put("controltype", "ALL");
		paraMap.put("isPreset", "0");

		return PermDataMigrationUtils.generateComRolesSql(paraMap);
	}

	/**
	 * 生成业务角色Sql
	 */
	public StringBuilder generateBizRolesSql(Set<Long> bizRoleIds) {

		return PermDataMigrationUtils.generateBizRolesSql(bizRoleIds);
	}

	public Map<String, Boolean> getListViewHasPermBtnList(long userId, String appId, String formNum) {
		String[] entityAppArr = changeCheckPermEntity(formNum, appId);
		formNum = entityAppArr[0];
		return BatchCheckPermCache.getCache4UserHasPermBtns(true, userId, 0L, 0L, appId, formNum);
	}

	public Map<String, Boolean> getBillViewHasPermBtnList(long userId, long dimObjId, long assistDimObjId, String appId, String formNum) {
		String[] entityAppArr = changeCheckPermEntity(formNum, appId);
		formNum = entityAppArr[0];
		return BatchCheckPermCache.getCache4UserHasPermBtns(false, userId, dimObjId, assistDimObjId, appId, formNum);
	}
	
	@Deprecated
	public Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum) {
		
		Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
		Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
		extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);

		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

		return getHasPermItems(userId, appId, formNum, paramMap);
	}

	/**
	 * 获取用户在表单上有权的功能点，paramMap 传入应用与实体的对应关系
	 */
	public Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum, Map<String, Object> paramMap) {
		String[] entityAppArr = changeCheckPermEntity(formNum, appId);
		formNum = entityAppArr[0];
		Map<String, Boolean> result = BatchCheckPermCache.getCache4UserHasPermItems(true, userId, 0L, 0L, appId, formNum,paramMap);
		return result;
	}

	public Map<String, Boolean> getHasPermItems(Long userId, long dimId, long assistDimId, String appId, String formNum) {
		String[] entityAppArr = changeCheckPermEntity(formNum, appId);
		formNum = entityAppArr[0];
		return BatchCheckPermCache.getCache4UserHasPermItems(false, userId, dimId, assistDimId, appId, formNum);
	}

	public Map<String, List<String>> getCheckPermAllUserAppEntMap() {

		return PermCommonUtil.getCheckPermAllUserAppEntMap();
	}

	/**
	 * 取出管理员管理范围内的组织和业务单元
	 */
	public HasPermOrgResult getAdminChargeOrgAndBizUnit(Long adminUserId) {
		boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
		HasPermOrgResult result = null;
		List<Long> hasPermOrgs = new ArrayList<>();
		if(isAdminUser(adminUserId, "10")){
			result = new HasPermOrgResultImpl(true,hasPermOrgs);
		}else if(!isAdminUser(adminUserId, "20")){
			result = new HasPermOrgResultImpl(false,hasPermOrgs);
		}else if(!enableOldAdmin){//未开启老管理员体系
			HasPermOrgResult chargeOrgResult = AdminPermCache.getAdminChargeOrgRange(adminUserId,"01");
			HasPermOrgResult chargeBizUnitResult = AdminPermCache.getAdminChargeOrgRange(adminUserId,"15");
			boolean chargeAllOrg = chargeOrgResult.hasAllOrgPerm();
			boolean chargeAllBizUnit = chargeBizUnitResult.hasAllOrgPerm();
			if(chargeAllOrg && chargeAllBizUnit){
				result = new HasPermOrgResultImpl(true,new ArrayList<>());
			}else{
				List<Long> chargeOrgList = chargeAllOrg? getAllOrg("01") : chargeOrgResult.getHasPermOrgs();
				List<Long> chargeBizUnitList = chargeAllBizUnit? getAllOrg("15") : chargeBizUnitResult.getHasPermOrgs();
				chargeOrgList.addAll(chargeBizUnitList);
				result = new HasPermOrgResultImpl(false,chargeOrgList);
			}
		}else{
			HasPermOrgResult chargeOrgResult = getUserChargeAdminOrgs(adminUserId);
			List<Long> bizUnits = new ArrayList<>();
			// 兼容老业务单元
			DynamicObjectCollection doc = QueryServiceHelper.query(PermissionServiceHelper.class.getName(), "perm_admin",
	                "id, bizlist.biznumber orgid", new QFilter[] { new QFilter("user", "=", adminUserId) }, null);
			if (doc != null && doc.size() > 0) {
				for (int i = 0; i < doc.size(); i++) {
					DynamicObject dObj = (DynamicObject) doc.get(i);
					Long orgId = dObj.getLong("orgid");
					if(orgId != 0l){
						bizUnits.add(orgId);
					}
				}
			}
			boolean chargeAllOrg = chargeOrgResult.hasAllOrgPerm();
			List<Long> chargeOrgList = chargeAllOrg? getAllOrg("01") : chargeOrgResult.getHasPermOrgs();
			bizUnits.addAll(chargeOrgList);

            result = new HasPermOrgResultImpl(false, bizUnits);
        }
        return result;
    }
			
	private List<Long> getAllOrg(String orgViewType){
		QFilter viewFilter = new QFilter("view.number", "=", orgViewType);//按组织视图类型过滤
		QFilter[] filters = new QFilter[] { viewFilter };
		Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org",
				filters);
		if(CollectionUtils.isEmpty(structureMap)){
			return new ArrayList<>();
		}
		List<Long> allOrgIds = new ArrayList<>(structureMap.size());
		for (DynamicObject structureObj : structureMap.values()) {
			DynamicObject orgObj = structureObj.getDynamicObject("org");
			if (orgObj != null) {
				allOrgIds.add(orgObj.getLong("id"));
			}
		}
		return allOrgIds;
	}
	
	public int[][] checkAdminChargeOrgsAndHint(IDataModel model, IFormView view, String orgIdProperty,
			String orgDymProperty, int[] selectRows, long currUserId, String opName) {
		
        int[][] result = new int[2][];
        
		String cacheType = CacheMrg.getType4AdminChargeOrgs();
		String cacheKey = cacheType + "_" + currUserId;
		String cache = CacheMrg.getCache(cacheType, cacheKey);

		List<Long> adminChargeOrgs;
		if (StringUtils.isNotEmpty(cache)) {
			if ("chargeAllOrgAndBizUnit".equals(cache)) {
				result[0] = selectRows;
				return result;
			} else {
				adminChargeOrgs = JSON.parseArray(cache, Long.class);
			}
		} else {
			//1、获取该用户的管理员管理范围
			HasPermOrgResult orgResult = getAdminChargeOrgAndBizUnit(currUserId);
			// 有全部组织管理范围
			if (orgResult.hasAllOrgPerm()) {
				result[0] = selectRows;
				CacheMrg.putCache(cacheType, cacheKey, "chargeAllOrgAndBizUnit");
				return result;
			}
			adminChargeOrgs = orgResult.getHasPermOrgs();

			cache = JSON.toJSONString(adminChargeOrgs);
			CacheMrg.putCache(cacheType, cacheKey, cache);
		}

		if (adminChargeOrgs.isEmpty()) {
			result[1] = selectRows;
			return result;
		}

		List<Integer> chargeRows = new ArrayList<>(8);
		List<Integer> dontChargeRows = new ArrayList<>(8);
		for (int row : selectRows) {
			
			Long orgId;
			if (StringUtils.isNotEmpty(orgIdProperty)) {
				String value = (String) model.getValue(orgIdProperty, row);
				if (value == null) {
					chargeRows.add(row);
					continue;
				}

				orgId = Long.parseLong(value);
			} else {
				DynamicObject value = (DynamicObject) model.getValue(orgDymProperty, row);
				if (value == null) {
					chargeRows.add(row);
					continue;
				}

				orgId = (Long) value.getPkValue();
			}

			if (adminChargeOrgs.contains(orgId)) {
				chargeRows.add(row);
			} else {
				dontChargeRows.add(row);
			}
		}

		if (!chargeRows.isEmpty()) {
			result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
		}

		if (!dontChargeRows.isEmpty()) {
			result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
		}

		if (result[1] != null) {
			int dontChargeOrgsCount = result[1].length;

			StringBuilder builder = new StringBuilder();
			int threshold = Math.min(dontChargeOrgsCount, 3);
			if (dontChargeOrgsCount <= 3) {
				builder.append(ResManager.loadKDString("组织", "AbstractPermissionServiceImpl_35",
						"bos-mservice-permission", new Object[0])).append("：");
			}

			for (int index = 0; index < threshold; index++) {
				DynamicObject org = (DynamicObject) model.getValue(orgDymProperty, result[1][index]);
				if (org != null) {
					String orgName = org.getString("name");
					builder.append("“").append(orgName).append("”，");
				}
			}

			builder.deleteCharAt(builder.length() - 1);
			if (dontChargeOrgsCount > 3) {
				builder.append(String.format(ResManager.loadKDString("等%1$s个组织",
						"AbstractPermissionServiceImpl_36", "bos-mservice-permission", new Object[0]),
						dontChargeOrgsCount));
				
			}
			builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。",
					"AbstractPermissionServiceImpl_38", "bos-mservice-permission", new Object[] { opName }));
			
			view.showErrorNotification(builder.toString());
		}

		return result;
	}
	
	public int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view, String userIdProperty,
			String userDymProperty, int[] selectRows, long currUserId, String opName) {
		int[][] result = new int[2][];
		
		String cacheType = CacheMrg.getTypeAdminChargeUsers();
		String cacheKey = String.valueOf(currUserId);
		String cachedStr = CacheMrg.getCache(cacheType, cacheKey);

		List<Long> adminChargeUsersList = new ArrayList<>(1);
		if (StringUtils.isEmpty(cachedStr)) {
			UserScopeResult adminChargeUser = getAdminChargeUser(currUserId, true);
			adminChargeUsersList.addAll(adminChargeUser.getUserIDs());
			CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(adminChargeUsersList));
		} else {
			adminChargeUsersList.addAll(SerializationUtils.fromJsonString(cachedStr, List.class));
		}

		if (adminChargeUsersList.isEmpty()) {
			result[1] = selectRows;
			return result;
		}
		
		List<Integer> chargeRows = new ArrayList<>(8);
		List<Integer> dontChargeRows = new ArrayList<>(8);
		for(int row : selectRows) {
			Long userId ;
			if(StringUtils.isNotEmpty(userIdProperty)) {
				String value = (String) model.getValue(userIdProperty, row);
				if (value == null) {
					chargeRows.add(row);
					continue;
				}

				userId = Long.parseLong(value);
			}else {
				DynamicObject value = (DynamicObject)model.getValue(userDymProperty, row);
				
				if (value == null) {
					chargeRows.add(row);
					continue;
				}

				userId = (Long) value.getPkValue();
			}
			if(adminChargeUsersList.contains(userId)) {
				chargeRows.add(row);
			}else {
				dontChargeRows.add(row);
			}
		}
		
		if (!chargeRows.isEmpty()) {
			result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
		}

		if (!dontChargeRows.isEmpty()) {
			result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
		}
		
		if(result[1] != null) {
			int dontChargeUsersCount = result[1].length;

			StringBuilder builder = new StringBuilder();
			int threshold = Math.min(dontChargeUsersCount, 3);
			if (dontChargeUsersCount <= 3) {
				builder.append(ResManager.loadKDString("用户", "AbstractPermissionServiceImpl_39",
						"bos-mservice-permission", new Object[0])).append("：");
			}

			for (int index = 0; index < threshold; index++) {
				DynamicObject user = (DynamicObject) model.getValue(userDymProperty, result[1][index]);
				if (user != null) {
					String userName = user.getString("name");
					builder.append("“").append(userName).append("”，");
				}
			}

			builder.deleteCharAt(builder.length() - 1);
			if (dontChargeUsersCount > 3) {
				builder.append(String.format(ResManager.loadKDString("等%1$s个用户",
						"AbstractPermissionServiceImpl_37", "bos-mservice-permission", new Object[0]),
						dontChargeUsersCount));
			}
			builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。",
					"AbstractPermissionServiceImpl_38", "bos-mservice-permission", new Object[] { opName }));
			
			view.showErrorNotification(builder.toString());
		}
		
		return result;
	}

	public boolean hasEnableOldDataRule() {
		return PermCommonUtil.hasEnableOldDataRule();
	}
	
	public List<AdminInfo> getTopAdminInfo(){
		return AdminGroupService.getTopAdminInfo();
	}
	
	public QFilter getViewPermFilter(Long userId, String appId, String entityNum){
		String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];
		return PermFilterUtil.getViewPermFilter(userId, appId, entityNum);
	}

	// 新增关系
	@Override
	public PermResult userAssignUserGroup(UserAssignUserGroupReq req) {
		PermResult permResult = UserGroupService.userAssignUserGroup(req);
		if (-1 == permResult.getCode()) {
			return permResult;
		}
		Map<String, Object> dataMap = (Map<String, Object>) permResult.getData();
		boolean dataChange = (Boolean) dataMap.get("dataChange");
		if (dataChange) {
			// 清除全量缓存
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
		}
		return permResult;
	}

	// 新增关系-支持权限日志
	@Override
	public PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqList, PermLogReq permLogReq) {
		return UserGroupService.userAssignUserGroupWithPermLog(reqList, permLogReq);
	}

	// 手动删除与给用户增加用户组
	@Override
	public PermResult userGroupsAssignUser(UserGroupAssignUserReq req) {
		PermResult permResult = UserGroupService.userGroupsAssignUser(req);
		if (-1 == permResult.getCode()) {
			return permResult;
		}
		Map<String, Object> dataMap = (Map<String, Object>) permResult.getData();
		boolean dataChange = (Boolean) dataMap.get("dataChange");
		if (dataChange) {
			// 清除全量缓存
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
		}
		return permResult;
	}

	// 手动删除与给用户增加用户组-支持权限日志
	@Override
	public PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq) {
		return UserGroupService.userGroupsAssignUserWithPermLog(reqList, permLogReq);
	}

	// 获取用户组-用户的映射关系
	@Override
	public Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet) {
		return UserGroupService.getGrpIdUIdSetMap(usrGrpIdSet);
	}

	// 获取用户-用户组的映射关系
	@Override
	public Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet) {
		return UserGroupService.getUIdGrpIdSetMap(userIdSet);
	}

	@Override
	public JSONObject decryptData(long schemeId, String bizData) {
		EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		return service.decrypt(schemeId, bizData);
	}

	@Override
	public SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData) {
		EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		return service.dataProcessing(bizData, false);
	}

	@Override
	public JSONObject encryptData(long schemeId, String bizData) {
		EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		return service.encrypt(schemeId, bizData);
	}

	@Override
	public SchemeDataProcessingResult encryptData(Map<String, List<PrivacyDataModel>> bizData) {
		EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		return service.dataProcessing(bizData, true);
	}

	@Override
	public List<DynamicObject> getSchemes() {
		return SchemeUtil.getSchemes();
	}

	@Override
	public boolean checkSchemeEnable(long schemeId) {
		return SchemeUtil.checkSchemeEnable(schemeId);
	}

	@Override
	public JSONObject generateSignature(String data, long schemeId) {
		return SchemeUtil.generateSignature(data, schemeId);
	}

	@Override
	public JSONObject generateSignature(String data, String schemeNumber) {
		return SchemeUtil.generateSignature(data, schemeNumber);
	}

	@Override
	public JSONObject generateSignature(String data, String tenantId, String accountId) {
		return SchemeUtil.generateSignature(data, tenantId, accountId);
	}

	@Override
	public JSONObject generateSignature(Map<String, String> data, long schemeId) {
		return SchemeUtil.generateSignature(data, schemeId);
	}

	@Override
	public JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
		return SchemeUtil.generateSignature(data, schemeNumber);
	}

	@Override
	public JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId) {
		return SchemeUtil.generateSignature(data, tenantId, accountId);
	}

	@Override
	public long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length) {
		return SchemeUtil.addNewScheme(schemeNumber, schemeName, algorithm, length);
	}

	@Override
	public Map<String, List<Integer>> getSupportAlgorithms() {
		return SchemeUtil.getSupportAlgorithms();
	}

	@Override
	public String getSpecialDataPermScript(String appId, String entityNum, String operationKey,
			StringBuilder sbNotMatchTips) {
		// 取转换后的校验权限实体编码
		String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];
		return OperationRuleObjCache.getSpecialDataPermScript(appId, entityNum, operationKey, sbNotMatchTips);
	}

	// 设置数据权限
	@Override
	public PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq) {
		return UserRoleService.roleAssignUserDim(reqList, permLogReq);
	}

	@Override
	public PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq) {
		return UserRoleService.userAssignDimRole(reqList, permLogReq);
	}

	// 只记录权限日志
	@Override
	public PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq) {
		return DrService.justDrPermLog(pre, after, userIdSet, permLogReq);
	}

	@Override
	public PermResult addOrDelAdmin(Set<Long> userIds, Long adminGroupId, boolean add) {
		try {
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = this.isAdminUser(currUserId);
			if (!adminUser) {
				return PermResult.fail(ResManager.loadKDString("当前用户不是管理员。",
						"AbstractPermissionServiceImpl_41", "bos-mservice-permission", new Object[0]));
			}

			DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup");

			if (adminGroup == null) {
				return PermResult.fail(ResManager.loadKDString("该管理员组不存在。",
						"AbstractPermissionServiceImpl_42", "bos-mservice-permission", new Object[0]));
			}

			long adminSchemeId = adminGroup.getLong("adminscheme.id");
			long currentAdminSchemeId = PermCommonUtil.cunrrentAdminStrategy();
			if (currentAdminSchemeId != adminSchemeId) {
				return PermResult.fail(ResManager.loadKDString("该管理员组不属于当前虚拟管理员控制策略。",
						"AbstractPermissionServiceImpl_43", "bos-mservice-permission", new Object[0]));
			}

			long level = adminGroup.getLong("level");
			if (level == 1) {
				return PermResult.fail(ResManager.loadKDString("虚拟管理员组不允许添加或删除用户。",
						"AbstractPermissionServiceImpl_44", "bos-mservice-permission", new Object[0]));
			}

			boolean verifyAdminGroupRange = AdminGroupService.verifyAdminGroupRange(currUserId, currentAdminSchemeId,
					adminGroupId, "admin");
			if (!verifyAdminGroupRange) {
				return PermResult.fail(ResManager.loadKDString("当前分组不在您的控制范围内，您无权进行新增删除等操作。",
						"AbstractPermissionServiceImpl_45", "bos-mservice-permission", new Object[0]));
			}

			if (add) {
				Set<Long> filterIds = new HashSet<Long>(16);
				// 校验用户是否已经是管理员
				DynamicObjectCollection existsAdmin = QueryServiceHelper.query("perm_useradmingroup", "id,user",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId),
								new QFilter("user", "in", userIds) });
				for (DynamicObject admin : existsAdmin) {
					long userId = admin.getLong("user.id");
					filterIds.add(userId);
				}

				// 校验是否已经是其他权限类型的管理员
				long adminTypeId = adminGroup.getLong("admintype.id");
				existsAdmin = QueryServiceHelper.query("perm_useradmingroup", "id,user",
						new QFilter[] { new QFilter("usergroup.adminscheme", "=", adminSchemeId),
								new QFilter("usergroup.admintype", "!=", adminTypeId),
								new QFilter("user", "in", userIds) });
				for (DynamicObject admin : existsAdmin) {
					long userId = admin.getLong("user.id");
					filterIds.add(userId);
				}

				userIds.removeAll(filterIds);
				if (!CollectionUtils.isEmpty(userIds)) {
					return AdminGroupService.saveUserAdminGroup(adminGroupId, userIds);
				} else {
					CacheMrg.clearAllCache();
					return PermResult.ok(new StringBuilder(ResManager.loadKDString("没有需要添加的管理员。",
							"AbstractPermissionServiceImpl_46", "bos-mservice-permission", new Object[0])));
				}
			} else {    //删除管理员
				DeleteServiceHelper.delete("perm_useradmingroup", new QFilter[] {
						new QFilter("usergroup", "=", adminGroupId), new QFilter("user", "in", userIds) });
				CacheMrg.clearAllCache();
				return PermResult.ok(new StringBuilder(ResManager.loadKDString("删除成功。",
						"AbstractPermissionServiceImpl_47", "bos-mservice-permission", new Object[0])));
			}
		} catch (Exception e) {
			logger.error("PermissionServiceImpl.addOrDelAdmin error", e);
			// 保存异常，请在monitor平台查看详细错误信息
			return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。",
					"AbstractPermissionServiceImpl_48", "bos-mservice-permission", new Object[0]));
		}
	}

	@Override
	public PermResult addOrDelAdminGroup(String type, AdminGroupReq adminGroupInfo) {
		try {
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = this.isAdminUser(currUserId);
			if (!adminUser) {
				return PermResult.fail(ResManager.loadKDString("当前用户不是管理员。",
						"AbstractPermissionServiceImpl_41", "bos-mservice-permission", new Object[0]));
			}

			if (OperationTypeEnum.ADD.getCode().equals(type)) {

				Long parentGroupId = adminGroupInfo.getParent();
				PermResult checkRes = this.checkAdminCommonInfo(currUserId, parentGroupId, "adminGroup");

				if (checkRes.getCode() != 0) {
					return checkRes;
				}

				DynamicObject parentAdminGroup = (DynamicObject) checkRes.getData();
				String parentLongNumber = parentAdminGroup.getString("longnumber");
				Long parentLevel = parentAdminGroup.getLong("level");
				Long adminSchemeId = parentAdminGroup.getLong("adminscheme.id");
				Long adminTypeId = parentAdminGroup.getLong("admintype.id");

				DynamicObject newAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_admingroup");
				String name = adminGroupInfo.getName();
				String number = adminGroupInfo.getNumber();
				if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(number)) {
					newAdminGroup.set("name", name);
					newAdminGroup.set("number", number);
					newAdminGroup.set("longnumber", parentLongNumber + "." + number);
					newAdminGroup.set("parent", parentGroupId);

					String description = adminGroupInfo.getDescription();
					if (description != null) {
						newAdminGroup.set("description", description);
					}

					boolean parentIsDomain = parentAdminGroup.getBoolean("parent.isdomain");
					if (!parentIsDomain) {
						boolean isDomain = adminGroupInfo.domainGroup();
						if (isDomain) {
							newAdminGroup.set("isdomain", true);
							Long domainId = adminGroupInfo.getDomain();
							newAdminGroup.set("domain", domainId);
						}
					} else {
						Long parentDomainId = parentAdminGroup.getLong("parent.domain.id");
						newAdminGroup.set("isdomain", true);
						newAdminGroup.set("domain", parentDomainId);
					}

					newAdminGroup.set("isleaf", true);
					newAdminGroup.set("level", parentLevel + 1L);
					newAdminGroup.set("status", "C");
					newAdminGroup.set("adminscheme", adminSchemeId);
					newAdminGroup.set("admintype", adminTypeId);
					newAdminGroup.set("enable", "1");

					Long newGroupId = DB.genLongId("t_perm_admingroup");
					newAdminGroup.set("id", newGroupId);
					newAdminGroup.set("masterid", newGroupId);
					SaveServiceHelper.save(new DynamicObject[] { newAdminGroup });

					boolean parentIsLeaf = parentAdminGroup.getBoolean("isleaf");
					if (parentIsLeaf) {
						parentAdminGroup.set("isleaf", false);
						SaveServiceHelper.update(parentAdminGroup);
					}

					return PermResult.ok(newGroupId);
				} else {
					// 新增管理员分组编码或名称缺失[number=%1$s, name=%2$s]。
					return PermResult.fail(String.format(ResManager.loadKDString("新增管理员分组编码或名称缺失[number=%1$s, name=%2$s]。",
							"AbstractPermissionServiceImpl_49", "bos-mservice-permission", new Object[0]), number,
							name));
				}
			} else if (OperationTypeEnum.UPDATE.getCode().equals(type)) {
				Long adminGroupId = adminGroupInfo.getId();
				PermResult checkRes = this.checkAdminCommonInfo(currUserId, adminGroupId, "adminGroup");

				if (checkRes.getCode() != 0) {
					return checkRes;
				}

				DynamicObject adminGroup = (DynamicObject) checkRes.getData();
				String name = adminGroupInfo.getName();
				if (StringUtils.isNotEmpty(name)) {
					adminGroup.set("name", name);
				}

				String description = adminGroupInfo.getDescription();
				if (description != null) {
					adminGroup.set("description", description);
				}

				boolean parentIsDomain = adminGroup.getBoolean("parent.isdomain");
				if (!parentIsDomain) {
					boolean isDomain = adminGroupInfo.domainGroup();
					if (isDomain) {
						adminGroup.set("isdomain", true);
						Long domainId = adminGroupInfo.getDomain();
						adminGroup.set("domain", domainId);
					}
				}

				SaveServiceHelper.update(adminGroup);

				return PermResult.ok(new StringBuilder(ResManager.loadKDString("保存成功。",
						"AbstractPermissionServiceImpl_50", "bos-mservice-permission", new Object[0])));
			} else if (OperationTypeEnum.DELETE.getCode().equals(type)) {//删除管理员组
				Long adminGroupId = adminGroupInfo.getId();
				PermResult checkRes = this.checkAdminCommonInfo(currUserId, adminGroupId, "adminGroup");

				if (checkRes.getCode() != 0) {
					return checkRes;
				}
				DynamicObject adminGroup = (DynamicObject) checkRes.getData();
				String name = adminGroup.getString("name");

				DynamicObject subAdminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup", "id",
						new QFilter[] { new QFilter("parent", "=", adminGroupId) });
				if (subAdminGroup != null) {
					return PermResult.fail(ResManager.loadKDString("管理员分组“%s”删除不成功，因为该组下还存在下级分组。",
							"AbstractPermissionServiceImpl_51", "bos-mservice-permission", new Object[] { name }));
				}

				DynamicObject user = BusinessDataServiceHelper.loadSingle("perm_useradmingroup", "id",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });
				if (user != null) {
					return PermResult.fail(ResManager.loadKDString("管理员分组“%s”删除不成功，因为该组下还存在用户。",
							"AbstractPermissionServiceImpl_52", "bos-mservice-permission", new Object[] { name }));
				}

				long parentId = adminGroup.getLong("parent.id");
				DeleteServiceHelper.delete("perm_admingroupfunperm",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });

				DeleteServiceHelper.delete("perm_admingroupbizunit",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });

				DeleteServiceHelper.delete("perm_admingrouporg",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });

				DeleteServiceHelper.delete("perm_admingroupapp",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });

				DeleteServiceHelper.delete("perm_admingroupadduser",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });

				DeleteServiceHelper.delete("perm_admingroup", new QFilter[] { new QFilter("id", "=", adminGroupId) });

				DynamicObject[] otherAdminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id",
						new QFilter[] { new QFilter("parent", "=", parentId) });
				if (otherAdminGroups.length == 0) {
					DynamicObject parentAdminGroup = BusinessDataServiceHelper
							.loadSingleFromCache(parentId, "perm_admingroup");
					parentAdminGroup.set("isleaf", true);
					SaveServiceHelper.update(parentAdminGroup);
				}

				return PermResult.ok(new StringBuilder(ResManager.loadKDString("删除成功。",
						"AbstractPermissionServiceImpl_47", "bos-mservice-permission", new Object[0])));
			} else {
				return PermResult.fail(ResManager.loadKDString("无当前操作类型type=%s",
						"AbstractPermissionServiceImpl_53", "bos-mservice-permission", new Object[] { type }));
			}
		} catch (Exception e) {
			logger.error("PermissionServiceImpl.addOrDelAdminGroup error", e);
			return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。",
					"AbstractPermissionServiceImpl_48", "bos-mservice-permission", new Object[0]));
		}
	}

	/**
	 *
	 * 验证管理员组公共信息
	 *
	 * @param userId 修改/查看/删除请求来源的用户ID
	 * @param adminGroupId 管理员组ID
	 * @param type 操作类型
	 * @return 校验结果，成功时携带管理员组
	 */
	private PermResult checkAdminCommonInfo(Long userId, Long adminGroupId, String type) {
		// 判断管理员组是否存在
		DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId,"perm_admingroup");
		if (adminGroup == null) {
			return PermResult.fail(ResManager.loadKDString("该管理员组不存在。",
					"AbstractPermissionServiceImpl_42", "bos-mservice-permission", new Object[0]));
		}
		long adminSchemeId = adminGroup.getLong("adminscheme.id");
		long currentAdminSchemeId = PermCommonUtil.cunrrentAdminStrategy();
		if(currentAdminSchemeId != adminSchemeId){
			return PermResult.fail(ResManager.loadKDString("该管理员组不属于当前虚拟管理员控制策略。", "AbstractPermissionServiceImpl_43",
					"bos-mservice-permission", new Object[0]));
		}
		boolean verifyAdminGroupRange = AdminGroupService.verifyAdminGroupRange(userId,currentAdminSchemeId,adminGroupId,type);
		if(!verifyAdminGroupRange){
			return PermResult.fail(ResManager.loadKDString("当前分组不在您的控制范围内，您无权进行新增删除等操作。", "AbstractPermissionServiceImpl_45", "bos-mservice-permission", new Object[0]));
		}
		return PermResult.ok(adminGroup);
	}

	/**
	 * 保存管理员组权限
	 *
	 * @param type  操作类型
	 * @param adminGroupId 管理员组ID
	 * @param addPerms 新增权限
	 * @param delPerms 删除权限
	 * @return 保存结果
	 */
	public PermResult saveAdminGroupPerm(String type, Long adminGroupId, Set<String> addPerms,
			Set<String> delPerms) {
		return AdminGroupService.saveAdminGroupPerm(type, adminGroupId, addPerms, delPerms);
	}

	/**
	 * 获取用户有权限的描述对象ID
	 *
	 * @param userId 用户ID
	 * @param appId 应用ID
	 * @param dimType 控制对象
	 * @return 有权限的描述对象ID
	 */
	public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String dimType) {
		try(TraceSpan span = Tracer.create("Permission", "getHasPermDimObjs");){
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("dimType", dimType);
			return UserHasPermDimObjCache.getUserHasPermDimObjs(userId, appId, dimType);
		}
	}

	/**
	 * 批量检查权限功能点是否有权限
	 *
	 * @param pUserId 	用户ID
	 * @param pAppId 	应用ID
	 * @param pFormNum 	标识
	 * @return 功能点集合<权限项(itemId)，是否有权限>
	 */
	public Map<String, Boolean> getMultiPermItemInfos(long pUserId, String pAppId, String pFormNum) {
		String[] entityAppArr = changeCheckPermEntity(pFormNum, pAppId);
		pFormNum = entityAppArr[0];

		return BatchCheckPermCache.getMultiPermItemInfos(pUserId, pAppId, pFormNum);
	}

	/**
	 * 批量检查权限功能点是否有权限
	 * @param userId 用户ID
	 * @param appId 应用ID
	 * @param formNumber 标识
	 * @param itemIds 要查询的功能权限集合
	 * @return map<权限功能点，是否有权限>
	 */
	@Override
	public Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String formNumber, Set<String> itemIds) {
		String[] entityAppArr = changeCheckPermEntity(formNumber, appId);
		formNumber = entityAppArr[0];
		return BatchCheckPermCache.checkMultiPermItemInfos(userId, appId, formNumber, itemIds);
	}

	/**
	 * 查询业务角色
	 */
	public BizRoleInfo[] queryBizRoles(QFilter q) {
		return BizRoleService.queryBizRoles(q);
	}

	/**
	 * 获取业务角色基本信息
	 * @param bizRoleId 业务角色ID
	 */
	public BizRoleInfo getBizRoleInfoById(Long bizRoleId) {
		return BizRoleService.getBizRoleInfoById(bizRoleId);
	}

	/**
	 * 获取业务角色指定功能授权信息
	 * @param bizRoleId 业务角色ID
	 */
	public List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {
		return BizRoleService.getBizRolePermByBizRoleId(bizRoleId);
	}

	/**
	 * 获取业务角色指定功能权限禁用信息
	 * @param bizRoleId 业务角色ID
	 */
	public List<BizRoleInfo.BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId) {
		return BizRoleService.getBizRoleDisPermByBizRoleId(bizRoleId);
	}

	/**
	 * 根据业务角色ID获取关联的用户
	 * @param bizRoleId 业务角色ID
	 * @return 用户ID列表
	 */
	public List<Long> getUsersByBizRoleID(Long bizRoleId) {
		return BizRoleService.getUsersByBizRoleID(bizRoleId);
	}

	/**
	 * 根据业务角色编码获取关联的用户
	 * @param bizRoleNum 业务角色编码
	 * @return 用户ID列表
	 */
	public List<Long> getUsersByBizRoleNum(String bizRoleNum) {
		return BizRoleService.getUsersByBizRoleNum(bizRoleNum);
	}

	/**
	 * 根据用户ID获取绑定的业务角色ID列表
	 * @param userID 用户ID
	 */
	public List<Long> getBizRolesByUserID(Long userID) {
		return BizRoleService.getBizRolesByUserID(userID);
	}

	/**
	 * 增加业务角色
	 * @param bizRoleInfo 业务角色信息
	 * @param processInfo 执行结果信息
	 */
	public boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
		return BizRoleService.newBizRole(bizRoleInfo, processInfo);
	}

	/**
	 * 修改业务角色表单头信息
	 * @param bizRoleInfo 业务角色信息
	 * @param processInfo 执行结果信息
	 */
	public boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
		return BizRoleService.modifyBizRole(bizRoleInfo, processInfo);
	}

	/**
	 * 修改业务角色清空重新载入业务角色包含的通用角色
	 * @param bizRoleId 业务角色ID
	 * @param commonRoleList 通用角色列表
	 * @param processInfo 执行结果信息
	 */
	public boolean modifyBizRoleCommRoles(Long bizRoleId, List<BizRoleInfo.CommonRole> commonRoleList, StringBuilder processInfo) {
		return BizRoleService.modifyBizRoleCommRoles(bizRoleId, commonRoleList, processInfo);
	}

	/**
	 * 修改业务角色清空重新载入业务角色包含的组织
	 * @param bizRoleId 业务角色ID
	 * @param bizRoleOrgList 组织列表
	 * @param processInfo 执行结果信息
	 */
	public boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleInfo.BizRoleOrg> bizRoleOrgList, StringBuilder processInfo) {
		return BizRoleService.modifyBizRoleOrgs(bizRoleId, bizRoleOrgList, processInfo);
	}

	/**
	 * 修改业务角色添加/移除指定的功能授权权限项，批量的权限项
	 * @param bizRoleId 业务角色ID
	 * @param bizRolePermList 功能授权权限项列表
	 * @param addOrRemove 添加或移除
	 * @param processInfo 执行结果信息
	 */
	public boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRolePerm> bizRolePermList, boolean addOrRemove, StringBuilder processInfo) {
		return BizRoleService.bizRoleAssignFuncPerm(bizRoleId, bizRolePermList, addOrRemove, processInfo);
	}

	/**
	 * 修改业务角色添加/移除指定的功能权限禁用项，批量的权限禁用项
	 * @param bizRoleId 业务角色ID
	 * @param bizRoleDisPermList 功能权限禁用项列表
	 * @param addOrRemove 添加或移除
	 * @param processInfo 执行结果信息
	 */
	public boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList, boolean addOrRemove, StringBuilder processInfo) {
		return BizRoleService.bizRoleDisFuncPerm(bizRoleId, bizRoleDisPermList, addOrRemove, processInfo);
	}

	/**
	 * 指派用户绑定业务角色
	 * @param userId 指派的用户
	 * @param assignInfo 指派给业务角色设置的失效时间参数 key为业务角色ID, value为Object数组 <元素1：指定结束日期>
	 * @param processInfo 执行结果信息
	 */
	public boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
		return BizRoleService.userBundleBizRole(userId, assignInfo, processInfo);
	}

	/**
	 * 指派用户解绑业务角色
	 * @param userId 指派的用户
	 * @param bizRoleIds 系统中业务角色ID集合项
	 * @param processInfo 执行结果信息
	 */
	public boolean userUnBundleBizRole(Long userId, Set<Long> bizRoleIds, StringBuilder processInfo) {
		return BizRoleService.userUnBundleBizRole(userId, bizRoleIds, processInfo);
	}

	/**
	 * 指派业务角色绑定用户
	 * @param bizRoleId 指派的业务角色
	 * @param assignInfo 指派给用户设置的失效时间参数 key为用户ID, value为Object数组 <元素1：指定结束日期>
	 * @param processInfo 执行结果信息
	 */
	public boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
		return BizRoleService.bizRoleBundleUser(bizRoleId, assignInfo, processInfo);
	}

	/**
	 * 指派业务角色绑定解绑用户
	 * @param bizRoleId 指派的业务角色
	 * @param userIds 系统中用户ID集合项
	 * @param processInfo 执行结果信息
	 */
	public boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds, StringBuilder processInfo) {
		return BizRoleService.bizRoleUnBundleUser(bizRoleId, userIds, processInfo);
	}

	/**
	 * 清除指定业务角色用户绑定信息
	 * @param bizRoleId 业务角色ID
	 * @param processInfo 执行结果信息
	 */
	public boolean clearBizRoleUserBundingByBizRoleId(Long bizRoleId, StringBuilder processInfo) {
		return BizRoleService.clearBizRoleUserBundingByBizRoleId(bizRoleId, processInfo);
	}

	/**
	 * 清除指定用户业务角色绑定信息
	 * @param userId 用户ID
	 * @param processInfo 执行结果信息
	 */
	public boolean clearBizRoleUserBundingByUserId(Long userId, StringBuilder processInfo) {
		return BizRoleService.clearBizRoleUserBundingByUserId(userId, processInfo);
	}

	/**
	 * 根据ID删除指定业务角色
	 * @param bizRoleId 业务角色ID
	 * @param processInfo 执行结果信息
	 */
	public boolean delBizRoleById(Long bizRoleId, StringBuilder processInfo) {
		return BizRoleService.delBizRoleById(bizRoleId, processInfo);
	}

	/**
	 * 根据编码删除指定业务角色
	 * @param number 业务角色编码
	 * @param processInfo 执行结果信息
	 */
	public boolean delBizRoleByNum(String number, StringBuilder processInfo) {
		return BizRoleService.delBizRoleByNum(number, processInfo);
	}

	/**
	 * 批量检查权限功能点是否有权限
	 *
	 * @param pUserId 	用户ID
	 * @param pFormNum 	标识
	 * @param pPermItems 要查询的功能权限集合
	 * @return map<权限功能点，是否有权限>
	 */
	@Override
	public Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems) {
		return BatchCheckPermCache.checkMultiPermItemInfos(pUserId, pFormNum, pPermItems);
	}

	/**
	 * 获取标识映射后的标识
	 *
	 * @param pSrcEntNum 标识
	 * @param pSrcAppId  应用ID
	 * @return 映射后的标识数组，第一个元素为标识
	 */
	public String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId) {
		return EntityMapHelper.changeCheckPermEntity(pSrcEntNum, pSrcAppId);
	}

	/**
	 * 查询检查权限对象映射关系
	 *
	 * @return 需要映射的集合
	 */
	public List<SaveEntityMapInfo> getAllCheckPermEntityMap() {
		return EntityMapHelper.getAllCheckPermEntityMap();
	}

	/**
	 * 保存检查权限对象映射信息
	 *
	 * @param pEntityMapList 需要保存的集合
	 * @param isAdd          是否是新增
	 * @return 保存结果
	 */
	public PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> pEntityMapList, boolean isAdd) {
		return EntityMapHelper.saveCheckPermEntMap(pEntityMapList, isAdd);
	}

	/**
	 * 追加权限项的授权迁移
	 *
	 * @param oldEntPerItem2NewMapList 原标识、原权限项与新标识、新权限项的映射列表
	 * @param pProcessInfo 执行结果信息
	 * @return 迁移结果
	 */
	public PermResult appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo) {
		return AppendPermItemAuthUpgradeUtil.upgrade(oldEntPerItem2NewMapList, pProcessInfo);
	}

	/**
	 * 基于应用追加权限项的授权迁移
	 *
	 * @param needAppendAppEntPermItemMapList 原应用、原标识、原权限项与新应用、新标识、新权限项的映射列表
	 * @param pProcessInfo 执行结果信息
	 * @return 迁移结果
	 */
	public PermResult appendPermItemAuthByAppUpgrade(final List<Object[]> needAppendAppEntPermItemMapList,
            StringBuilder pProcessInfo) {
		return AppendPermItemAuthByAppUpgradeUtil.upgrade(needAppendAppEntPermItemMapList, pProcessInfo);
	}

	/**
	 * 基于应用标识映射追加权限的授权迁移
	 *
	 * @param appIdEntNumMapObjList 原应用、原标识与新应用、新标识的映射列表
	 * @param pProcessInfo 执行结果信息
	 * @return 迁移结果
	 */
	public PermResult appendPermByAppEntNumMapUpgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder pProcessInfo) {
		return AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);
	}

	public List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType,
			String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {

		List<Object> result = DataRuleCache.getHasPermPkIdsForMulBdProp(userId, appId, dataEntityType,
				mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);

		return result;
	}

	public List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, String entityNum,
			String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {
		IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		List<Object> result = getHasPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey,
				selectedPkIds, dimObjIds, customParam);
		return result;
	}

	public List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType,
			String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {

		List<Object> result = DataRuleCache.getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType,
				mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);

		return result;
	}

	public List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, String entityNum,
			String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {
		IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		List<Object> result = getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey,
				selectedPkIds, dimObjIds, customParam);
		return result;
	}

	public Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType,
			String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {

		Map<String, Object> result = DataRuleCache.getAblePkIdsForMulBdProp(userId, appId, dataEntityType,
				mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);

		return result;
	}

	public Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, String entityNum,
			String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {

		// 表单标识转换为实体编码后查询数据规则
		entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();

		IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		Map<String, Object> result = getAblePkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey,
				selectedPkIds, dimObjIds, customParam);
		return result;
	}

	public Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum,
			Map<String, Object> customParam) {
		Set<String> result = DataRuleCache.getMulBdPropKeysByHasSetDataRule(userId, appId, entityNum, customParam);
		return result;
	}

	public boolean existsMulBdPropDataRule(long userId, String appId, String entityNum, String mulBdPropKey,
			Map<String, Object> customParam) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		boolean result = existsMulBdPropDataRule(userId, appId, dataEntityType, mulBdPropKey, customParam);
		return result;
	}

	public boolean existsMulBdPropDataRule(long userId, String appId, IDataEntityType dataEntityType,
			String mulBdPropKey, Map<String, Object> customParam) {
		boolean result = DataRuleCache.existsMulBdPropDataRule(userId, appId, dataEntityType, mulBdPropKey,
				customParam);
		return result;
	}

	/**
	 * 查询所有的应用
	 *
	 * @param returnNum          是否返回编码
	 * @param includeSpecificApp 是否包含特定应用
	 * @return 应用的集合
	 */
	public List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp) {
		return AdminSchemeHelper.queryAllSysApp(returnNum, includeSpecificApp);
	}

	/**
	 * 获取集成条件下新应用与宿主应用的映射关系
	 *
	 * @return 集成应用与宿主应用的映射关系
	 */
	public Map<String, String> getExtAppAndOrgnlAppRel(GetExtAppAndOrgnlAppRelReq getExtAppAndOrgnlAppRelReq) {
		return AppHelper.getExtAppAndOrgnlAppRel(getExtAppAndOrgnlAppRelReq.getAppIdSet());
	}

	/**
	 * 通过标识集合获取其所在应用的id 如果多个应用下存在这些实体，则都取出来
	 *
	 * @return 标识与应用id的映射关系
	 */
	public Map<String, String> getAppIdByFormNum(GetAppIdByFormNumReq getAppIdByFormNumReq) {
		Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
		extAppAndOrgnlAppRelParamMap.put("entityNumList", CollectionUtils.isEmpty(getAppIdByFormNumReq.getEntityNumSet()) ? new ArrayList<>(1) : new ArrayList<>(getAppIdByFormNumReq.getEntityNumSet()));
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", getAppIdByFormNumReq.getExtAppOrgnlAppMap());
		return FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
	}


	public Map<String, PermissionControlType> getPermControlType() {
		return PermCommonUtil.getPermControlType();
	}
}
