package kd.bos.permission.service;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Base implementation of PermissionService. The permission queries first map the entity through
 * changeCheckPermEntity and resolve the app to check against before delegating. The create and
 * modify methods copy bean properties by reflection into a DynamicObject and save it.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

    /**
     * Data-permission filter for an entity without an org list. Only element 0 of the mapped
     * entity/app pair is used. Here the entity mapping receives the appId exactly as the caller
     * passed it, because the app number is resolved to an id only afterwards.
     */
    public QFilter getDataPermission(long pUserId, String pAppId, String pEntityNum) {
        TraceSpan span = Tracer.create("Permission", "getDataPermission_noorg");
        Throwable throwable = null;

        try {
            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("appId", String.valueOf(pAppId));
            span.addTag("entityNum", pEntityNum);

            //务实现映射
            String[] entityAppArr = this.changeCheckPermEntity(pEntityNum, pAppId);
            pEntityNum = entityAppArr[0];
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);

            String checkPermAppId = PermCommonUtil.getCheckPermAppId2(pAppId, pEntityNum);
            return DataPermission.getDataPerm(pUserId, checkPermAppId, pEntityNum);
        } catch (Throwable thrown) {
            throwable = thrown;
            throw thrown;
        } finally {
            // Closes the span on every exit. If the body threw, a failure while closing is
            // attached as a suppressed exception so the original error is the one that propagates.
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
        entityNum = entityAppArr[0];

        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        return DataPermission.getDataPerm(userId, checkPermAppId, entityNum, orgIds);
    }

    /**
     * Org-aware data-permission filter. Returns null when the entity is not confirmed to be
     * outside base-data control. customParam must be mutable because the two app-relation maps are
     * written into it.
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

            // Both lookups are called with an empty set and an empty list. The results are
            // forwarded both to getCheckPermAppId2 and, through customParam, to DataPermission.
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
            // Only an explicit FALSE continues. Both TRUE and a null result return null, meaning
            // no filter is produced.
            if (!Boolean.FALSE.equals(checkBaseDataCtrl)) {
                return null;
            }

            // Entries under the keys entOriAppIdMap and extAppOrgnlAppMap overwrite any the caller
            // supplied, and they stay in the caller's map after the call.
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
        // clearHasEnableOldAdmin runs only if clearAllCache succeeds. Failures are reported as
        // false and logged with the message only, without the stack trace.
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

    /**
     * Cache types are cleared in this order. The first exception stops the sequence, so later
     * types keep their entries and false is returned.
     */
    private boolean clearUserRoleCache() {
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
        try {
            UserAppCache.removeUserAppCache();
            UserMenuCache.removeUserMenuAllCache();
            return true;
        } catch (Exception e) {
            AbstractPermissionServiceImpl.logger.error("PermissionServiceImpl-clearAllUserAppCache-清理权限缓存出错 ", e);
            return false;
        }
    }

    /**
     * Uppercases the first character, e.g. "phone" becomes "Phone". An empty string would throw,
     * but Java field names are never empty.
     */
    private String upperFirstLetterCase(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Copies each field declared directly on the object's runtime class (superclass fields are not
     * included) through its public "get" + capitalized-name getter into dynamicObject. Fields with
     * no such getter, including boolean "is" getters, are skipped. Null values are not written, so
     * the entity's defaults remain. An ORMDesignException from set is logged and the loop
     * continues. Any other exception appends a message to errorInfo and returns FALSE, leaving the
     * fields already copied in place.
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

    /**
     * Same copy rules as createObject, but a null errorInfo returns FALSE before anything is
     * copied. Because null values are skipped, a null property never clears a stored value.
     */
    private Boolean modifyObject(Object obj, String entityNum, StringBuilder errorInfo, DynamicObject dynamicObject) {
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

                    // Bean properties are copied first, so the fixed values set below take
                    // precedence over any same-named property on the user.
                    boolean createResult = this.createObject(user, "bos_user", errorInfo, dynamicObject);
                    if (!createResult) {
                        return false;
                    }

                    try {
                        // Simple and full pinyin are derived from the user's name. On failure the
                        // message is appended and the rethrown exception ends in the outer catch,
                        // before anything is saved.
                        String simple = HZPinyin.getFirstSpell(username);
                        dynamicObject.set("simplepinyin", simple);
                        String full = HZPinyin.getFullSpell(username);
                        dynamicObject.set("fullpinyin", full);
                    } catch (Exception pinyinError) {
                        errorInfo.append(ResManager.loadKDString("user 简拼或全拼生成出错", "AbstractPermissionServiceImpl_20", "bos-mservice-permission", new Object[0]));
                        throw pinyinError;
                    }

                    dynamicObject.set("enable", "1");
                    dynamicObject.set("creator", RequestContext.get().getUserId());
                    dynamicObject.set("createtime", TimeServiceHelper.now());
                    dynamicObject.set("startdate", Utils.getDate(0));
                    dynamicObject.set("enddate", Utils.getEndDate());
                    dynamicObject.set("picturefield", "/SYS/BASE/user_default_icon_0_4U7tp7yPyw8U05Anh3.jpg");
                    dynamicObject.set("password", UserServiceHelper.getUserDefaultPsw());
                    dynamicObject.set("status", "C");
                    // The same generated id is used as both id and masterid.
                    long newId = DB.genLongId("bos_user");
                    dynamicObject.set("id", newId);
                    dynamicObject.set("masterid", newId);
                    // The id is written back to the caller's object before saving, so it is
                    // present even if the save then fails.
                    user.setId(newId);
                    SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
                    if (dynamicObject.getPkValue() != null) {
                        Long userId = Long.parseLong(dynamicObject.getPkValue().toString());

                        try {
                            // This runs after the save. If it throws NumberFormatException, the
                            // user row already exists but the method still returns false through
                            // the outer catch.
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
                // The number is requested after all other fields are set so the code rule can read
                // them. When the rule yields an empty number, the caller's own number is used,
                // which may itself be empty.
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

}
