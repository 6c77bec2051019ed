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

public abstract class AbstractPermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_Pool", 2);
    private static ThreadPool copyPool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_copyPool", 2);

    private static final String SYSTERM_TYPE = "bos-mservice-permission";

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
    public static final String ADMINTYPE_SUPERADMIN = "10";
    public static final String ADMINTYPE_ORGADMIN = "20";

    public static final Long DEFAULT_VIEWID = Long.valueOf("15");
    public static final String GET_OPERATION_RULE = "getOperationRule";
    public static final String OPERATIONKEY = "operationKey";
    public static final String SYS_CLOUD_ID = "83bfebc800000bac";
    private static final String CHARGE_ALL_ORGANDBIZUNIT = "chargeAllOrgAndBizUnit";
    private static final String ENTITY_ADMINGROUP = "perm_admingroup";
    private static final String PROP_ADMIN_GROUP = "usergroup";

    private String getErrorMessage() {
        return ResManager.loadKDString("反射获得的字段名在当前DynamicObject中找不到。",
                "AbstractPermissionServiceImpl_0", SYSTERM_TYPE);
    }

    @Override
    @Deprecated
    public boolean hasSpecificPerm(long userId, String entityNum, String permItemId) {
        // With no app id, the app is left for the five-argument overload to resolve.
        return this.hasSpecificPerm(userId, null, entityNum, permItemId);
    }

    @Override
    public boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        PermResult permResult = checkPermission(
                new CheckPermissionReq(userId, orgViewType, appId, entityNum, permItemId));
        // Only code 0 counts as granted. A null result is a denial.
        if (null != permResult && Objects.equals(0, permResult.getCode())) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in a fixed order and the first one that decides returns. Super user, entity with
     * no bound function permission, invalid item, admin grant, no dimension field, item not bound
     * to the dimension, then org scope, then business-object scope. Moving a step changes who is
     * let through.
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
            // This runs before the entity conversion, so super users pass even for unknown or
            // invalid permission items.
            if (isSuperUser) {
                return PermResult.ok();
            }

            //1.打开单据/列表单据、保存、提交等操作，校验vid/vgid为转换为实体代码/应用ID，再继续执行下面的逻辑。
            String[] entityAppArr = this.changeCheckPermEntity(entityNum, appId);
            // Only the entity part of the converted pair is used. The app id keeps the value
            // passed in.
            entityNum = entityAppArr[0];

            //2.未绑定功能权限的单据默认有权限
            boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
            if (!hasBindingFunPerm) {
                return PermResult.ok();
            }
            // The name is looked up before the validity check so the failure message can still
            // show it.
            String permItemName = PermItemHelper.getPermItemNameById(permItemId);

            //3.验证权限id是否再权限项中存在
            boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
            if (!validPermItemId) {
                return PermResult.fail(String.format(
                        ResManager.loadKDString("非法的权限项：%s。", "AbstractPermissionServiceImpl_1", SYSTERM_TYPE),
                        permItemName));
            }

            String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

            // View "15" is the same value as DEFAULT_VIEWID. It is cleared to null so the default
            // view takes the null path in later checks.
            if ("15".equals(orgViewType)) {
                orgViewType = null;
            }

            // From here on entityNum holds the form's entity type id, and every later lookup is
            // keyed by it.
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum);
            //业务应用名称
            String appName = null;
            AppInfo appInfo = AppMetadataCache.getAppInfo(checkPermAppId);
            // If the app has no metadata, its id is shown in messages instead of a name.
            appName = null == appInfo ? checkPermAppId : appInfo.getName().getLocaleValue();
            String entityName = FormHelper.getFormName(entityNum);

            //4.管理员权限校验
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                //管理员是否有此权限
                boolean checkAdminPerm = false;
                // This is computed before the admin type is known, because both branches below
                // need it.
                checkAdminPerm = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);
                // A super admin's answer is final, whether granted or denied. Other admin types
                // return only when granted. On denial they fall through to the ordinary checks
                // below.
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

            String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
            String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
            // 5.没有设置权限控制维度字段
            if (StringUtils.isEmpty(checkPermDimObjFieldKey)) {
                //非权限控制粒度的单据/列表/对象权限统一调用的接口
                boolean b = checkPermission(userId, orgViewType, "DIM_NULL", 0l, realAppId,
                        entityNum, permItemId) == 1;
                // The dimension-less check reports a grant as 1. Any other value is a denial.
                return b ? PermResult.ok()
                        : PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。",
                        "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName));
            }

            //6.此单据没有设置此权限控制粒度的时候，则不用判断
            boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
            if (!isBinding) {
                logger.info("entity(" + entityNum + ") has not bind the permItem(" + permItemId + "), always has Perm!");
                return PermResult.ok();
            }

            // 7.按组织类型
            if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
                // A set is used so that main and assist dimensions sharing one view are queried
                // once. It holds at most two views.
                Set<String> orgViewSet = new HashSet<>(2);

                //主权限维度
                String mainPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
                orgViewSet.add(mainPermCtrlOrgView);

                //辅助权限维度
                String assistPermCtrlField = PermCommonUtil.getCheckPermOrg(entityNum, "2");
                // The literal text "null" is treated like an empty field. The assist view is added
                // only for a real field.
                if (StringUtils.isNotEmpty(assistPermCtrlField) && !"null".equalsIgnoreCase(assistPermCtrlField)) {
                    //取得辅助权限维度的视图
                    String assistPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");
                    orgViewSet.add(assistPermCtrlOrgView);
                }

                HasPermOrgResult result = getAllPermOrgs(userId, orgViewSet, realAppId, entityNum, permItemId);
                // All-org permission is checked first. In that case the org list is not read.
                if (result.hasAllOrgPerm()) return PermResult.ok();
                List<Long> hasPermOrgs = result.getHasPermOrgs();
                Map<String, String> permOrgFuncNameMap = PermCommonUtil.getPermOrgFuncNameMap(orgViewSet);
                String permOrgFuncNameStr = getPermOrgFuncNameStr(permOrgFuncNameMap);
                // A null or empty org list is a denial.
                return null != hasPermOrgs && !hasPermOrgs.isEmpty() ? PermResult.ok() :
                        PermResult.fail(ResManager.loadKDString(
                                "您没有授权组织范围或您拥有组织的职能类型与当前菜单（%s）不匹配，不能打开。请联系管理员。",
                                "AbstractPermissionServiceImpl_3", SYSTERM_TYPE, permOrgFuncNameStr));
            }

            // 8.按业务对象
            HasPermDimObjResult result = getHasPermDimObjs(userId, realAppId, entityNum, permItemId);
            // All-object permission wins before the object list is read.
            if (result.hasAllDimObjPerm()) {
                logger.info("HasPermDimObjResult: hasAllDimObjPerm is true!");
                return PermResult.ok();
            }

            List<Long> hasPermDimObjs = result.getHasPermDimObjs();
            // A null or empty object list is a denial.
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
        // An empty or null map yields a single space, so the message placeholder is never empty.
        if (null == permOrgFuncNameMap || permOrgFuncNameMap.isEmpty())
            return " ";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> permOrgFuncName : permOrgFuncNameMap.entrySet()) {
            sb.append(permOrgFuncName.getValue()).append(ResManager.loadKDString("、", "AbstractPermissionServiceImpl_5", SYSTERM_TYPE));
        }
        // This drops the final character, which is the separator appended after the last name.
        return sb.substring(0, sb.length() - 1);
    }

    @Override
    public boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return this.hasSpecificPerm(userId, null, appId, entityNum, permItemId);
    }

    @Deprecated
    public boolean hasNewPermission(long userId, String entityNum) {
        return this.hasSpecificPerm(userId, entityNum, "47156aff000000ac");
    }

    public boolean hasNewPermission(long userId, String appId, String entityNum) {
        return this.hasSpecificPerm(userId, appId, entityNum, "47156aff000000ac");
    }

    @Deprecated
    public boolean hasViewPermission(long userId, String entityNum) {
        return this.hasSpecificPerm(userId, entityNum, "47150e89000000ac");
    }

    public boolean hasViewPermission(long userId, String appId, String entityNum) {
        return this.hasSpecificPerm(userId, appId, entityNum, "47150e89000000ac");
    }

    /**
     * Builds the main and assist dimension results for one user, entity and permission item.
     * Returns "all permitted" when no dimension control applies.
     */
    public DimensionPermOrgResult getAllPermDimObj(Long userId, String appId, String entityNum, String permItemId) {
        //打开单据/列表单据、保存、提交等操作，校验vid为转换为实体代码，再继续执行下面的逻辑。
        String[] entityAppArr = this.changeCheckPermEntity(entityNum, appId);
        entityNum = entityAppArr[0];

        DimensionPermOrgResult result = new DimensionPermOrgResult();
        // Being a super user does not bypass the item check below. An invalid item id fails for
        // everyone.
        boolean superUser = SuperUserCache.isSuperUser(userId);
        //此单据是否按权限控制
        boolean needDimControl = PermCommonUtil.needDimControl(entityNum);
        //此单据是否有设置此权限控制粒度
        boolean isBind = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);

        //验证权限id是否再权限项中存在
        boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
        if (!validPermItemId) {
            // An invalid item gives both dimensions the same instance, with no all-permission and
            // an empty list.
            HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(false, new ArrayList<>(8));
            result.setMainDimension(hasPermOrgResult);
            result.setAssistDimension(hasPermOrgResult);
            return result;
        }

        /*
         * 没有设置权限控制，或 不用分配此权限项，统一认成有此权限
         */
        List<Long> hasPermOrgs = new ArrayList<>(10);
        // This default is one shared instance meaning all permitted. It is returned as is on the
        // early exits below.
        HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(true, hasPermOrgs);
        result.setMainDimension(hasPermOrgResult);
        result.setAssistDimension(hasPermOrgResult);
        // These three cases return before any entity metadata is read.
        if (superUser || !needDimControl || !isBind) {
            return result;
        }

        //校验是否组织
        boolean isOrgDim = false;
        PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
        String dimType = permControl.getDimension();
        if ("DIM_ORG".equals(dimType)) {
            isOrgDim = true;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);

        //获得主授权的字段
        String dimensionField = PermCommonUtil.getCheckPermDimObjFieldKey(dataEntityType, "1");
        // If no main dimension field is configured, the entity's main org field is used. If both
        // are missing, the all-permitted default stands.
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

        HasPermOrgResult dimensionResult = this.getAllPermOrgs(userId, dimType, dimensionFieldView, appId, entityNum
                , permItemId);
        result.setMainDimension(dimensionResult);

        //获得辅助授权的字段
        String assistDimensionField = PermCommonUtil.getCheckPermOrg(dataEntityType, "2");
        if (StringUtils.isNotEmpty(assistDimensionField) && !"null".equalsIgnoreCase(assistDimensionField)) {
            //组织类型的基础资料，此字段上的id代表组织ID，此处取它的视图才能用。
            String assistDimensionFieldView = DEFAULT_VIEWID.toString();
            if (isOrgDim) {
                assistDimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, assistDimensionField);
            }

            HasPermOrgResult assistDimensionResult;
            //如果2个维度的视图方案相同，则不需要再一次查询数据
            if (dimensionFieldView.equals(assistDimensionFieldView)) {
                assistDimensionResult = dimensionResult;
            } else {
                assistDimensionResult = this.getAllPermOrgs(userId, dimType, assistDimensionFieldView, appId, entityNum
                        , permItemId);
            }
            result.setAssistDimension(assistDimensionResult);
        } else {
            // With no assist field, the assist dimension reports no all-permission and an empty
            // list.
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
        // fieldKey must not be null. It is dereferenced with equals below.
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

        // For org dimensions the main org field also counts as controlled. For other dimensions
        // only the two data dimension fields do.
        if ("DIM_ORG".equals(dimType)) {
            if (!fieldKey.equals(mainOrg) && !fieldKey.equals(dataDimensionField) && !fieldKey.equals(dataAssistDimensionField)) {
                // A field outside permission control is unrestricted, so this returns
                // all-permitted with an empty list.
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

        // An empty app id is passed, so the lookup is not narrowed to an app.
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
        try (TraceSpan span = Tracer.create(TRACESPAN_TYPE, "getAllPermOrgs_deprecated");) {
            span.addTag(USER_ID, String.valueOf(userId));
            span.addTag(ENTITY_NUM, entityNum);
            span.addTag(PERM_ITEM_ID, permItemId);

            //打开单据/列表单据、保存、提交等操作，校验vid为转换为实体代码，再继续执行下面的逻辑。
            String[] entityAppArr = this.changeCheckPermEntity(entityNum, null);
            // Only the converted entity is used. No app id is given for the conversion.
            entityNum = entityAppArr[0];

            // An empty app id is passed here, the same as in getAllPermissionOrgs.
            return FunctionPermission.getAllPermOrgs(userId, "", entityNum, permItemId);
        }
    }
}
