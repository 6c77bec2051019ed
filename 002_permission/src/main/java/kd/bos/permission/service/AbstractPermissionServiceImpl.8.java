package kd.bos.permission.service;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 提供权限服务的实现
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

    @Override
    public boolean modifyBizpartner(Bizpartner bizpartner, StringBuilder errorInfo) {
        // Without a buffer there is nowhere to write the reason, so the call fails silently.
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
        // entityAppMap and errorInfo must not be null. An empty map is rejected with a message and
        // nothing is deleted or saved.
        if (entityAppMap.size() == 0) {
            errorInfo.append(
                ResManager.loadKDString("entityAppMap不能为空", "AbstractPermissionServiceImpl_31", "bos-mservice-permission", new Object[0]));
            return false;
        }
        DynamicObjectCollection dynamicCollection = new DynamicObjectCollection();
        // 记录要删除关联的实体
        ArrayList<String> deleteArray = new ArrayList<String>();
        // Only keys whose app list is null or empty go into the delete filter. Keys that list apps
        // get new perm_bizobjapp rows, and their existing rows are not removed here. A repeated
        // appId in one list yields a repeated row.
        for (Map.Entry<String, List<String>> entry : entityAppMap.entrySet()) {
            // 关联为空，则只删除数据
            if (entry.getValue() == null || entry.getValue().size() == 0) {
                deleteArray.add(entry.getKey());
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

        // When every key only asked for deletion, the deletes have already run and nothing is
        // saved, yet the call still reports success.
        if (dynamicCollection.size() == 0) {
            return true;
        }
        // 保存数据
        SaveServiceHelper.save(dynamicCollection.getDynamicObjectType(), dynamicCollection.toArray());

        return true;
    }

    /**
     * Any exception from the delete is turned into a message appended to errorInfo, logged and
     * reported as false. errorInfo is appended to, never cleared.
     */
    private boolean deleteObj(String entityNum, List<Long> ids, StringBuilder errorInfo) {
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
        // Nothing is deleted; the call always reports success.
        return true;
    }

    /**
     * Copies properties of the loaded entity into obj by name. Each field the class itself
     * declares, not an inherited one, is looked up in the entity, e.g. field "phone" is written
     * through a public method named "setPhone". Fields the entity lacks raise ORMDesignException
     * and are skipped. Null values leave the field as constructed.
     */
    private boolean queryObject(Object obj, String entityNum, Long id, StringBuilder errorInfo) {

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
                if (value != null) {
                    // Multilingual values are reduced to the value for the current locale before
                    // being passed to the setter.
                    if (value instanceof ILocaleString) {
                        value = ((ILocaleString)value).getLocaleValue();
                    }
                    String curMethodName = "set" + upperFirstLetterCase(fields[i].getName());// 调用该值的set方法
                    for (Method method : mthArr) {
                        if (method.getName().equals(curMethodName)) {
                            // A referenced entity is passed as its id, as String or Long depending
                            // on the setter's first parameter type. Any other parameter type
                            // receives the DynamicObject itself.
                            if (value instanceof DynamicObject) {
                                if (method.getParameterTypes()[0] == String.class) {
                                    value = ((DynamicObject)value).getString("id");
                                } else if (method.getParameterTypes()[0] == Long.class) {
                                    value = ((DynamicObject)value).getLong("id");
                                }
                            }
                            method.invoke(obj, value);
                            // Only the first public method with the matching name is invoked.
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
        return userDisFuncPerm(userId, dimType, dimObjIds, appEntityPermItemMap, addOrRemove);
    }

    @Override
    @Deprecated
    public boolean userDisFuncPerm(Long userId, List<Long> orgIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove,
        String source, Long bizRoleId) {
        return userDisFuncPerm(userId, "bos_org", orgIds, appEntityPermItemMap, addOrRemove);
    }

    @Override
    public boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
        // No rows are read, written or deleted for a null user or an empty dimension list, and
        // caches are not cleared.
        if (userId == null || dimObjIds == null || dimObjIds.size() == 0) {
            return false;
        }
        // The whole returned array filters existing rows. Element [1] is the dimtype written on
        // new rows.
        String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);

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

                // The key format app#entity|permItem must match the one built below. Otherwise
                // already-disabled items are not recognised and are inserted again.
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
                        // One row is created per permission item per dimension object, e.g. 2
                        // items over 3 org ids give 6 rows.
                        for (Long dimObjId : dimObjIds) {
                            DynamicObject disFuncPerm = BusinessDataServiceHelper.newDynamicObject("perm_disfunperm");
                            disFuncPerm.set("user", userId);
                            disFuncPerm.set("org", dimObjId);
                            disFuncPerm.set("dimtype", dimTypeInfo[1]);
                            disFuncPerm.set("bizapp", appId);
                            disFuncPerm.set("entitytype", entityId);
                            disFuncPerm.set("permitem", permItemId);
                            disFuncPerm.set("from", 0);
                            objList.add(disFuncPerm);
                        }
                    }

                }
            }

            // The entity type is taken from the first row, so an empty list must not reach the
            // save. That happens when every requested item was already disabled.
            if (objList != null && objList.size() > 0) {
                SaveServiceHelper.save(objList.get(0).getDataEntityType(), objList.toArray());
            }

        } else {
            // Removal ignores appEntityPermItemMap. Every disabled item of this user in these
            // dimension objects is deleted.
            QFilter[] qFilters = null;
            qFilters = new QFilter[]{new QFilter("org", "in", dimObjIds), new QFilter("dimtype", "in", Arrays.asList(dimTypeInfo)),
                new QFilter("user", "=", userId)};

            // 删除用户组织禁用的功能权限项
            DeleteServiceHelper.delete("perm_disfunperm", qFilters);
        }
        // 清除用户直接功能权限缓存
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
        // 清除用户业务角色功能权限缓存
        CacheMrg.clearCache(CacheMrg.getType4BizRoleFunPermService());
        return true;
    }

    @Override
    public Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIdSet) {
        Map<String, Set<String>> commRoleAppEntSetMap = PermRoleHelper.getCommRoleAppEntSetMap(roleIdSet);
        Map<String, List<String>> appEntityMap = new HashMap<String, List<String>>();
        // Each app's entity set is copied into a list. Entity order follows the set's iteration
        // order.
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

        // try-with-resources closes the span on every return path below.
        try (TraceSpan span = Tracer.create("Permission", "getHasPermDimObjs");) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);

            // The entity is normalised first, and only then is the app id resolved. All checks and
            // cache lookups use the resulting checkPermAppId and entityNum.
            String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
            entityNum = entityAppArr[0];
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

            boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
            // An all-permission result carries an empty list; the flag, not the list, means every
            // dimension object.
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
            // Admin scope is only considered when the app and entity require an admin check.
            // Otherwise the result comes from role permissions alone.
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
                boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
                List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();

                // 判断管理员是否配置了该实体指定权限
                boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);

                // 类型为 "10" 的管理员直接按管理员权限返回
                if (isAdminUser(userId, "10")) {
                    // When the admin has not been granted this permission item, the result is no
                    // permission and an empty list.
                    if (!adminPermResult) {
                        hasAllOrgPerm = false;
                        adminChargeOrgs = new ArrayList<>();
                    }
                    return new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
                }
                // For other admin types the charged orgs count only when the admin permission is
                // configured. impl stays null otherwise and the role result is returned unchanged.
                if (adminPermResult) {
                    impl = new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
                }
            }

            // 获取有权限的组织数据id集合
            HasPermDimObjResult result =
                    UserHasPermDimObjCache.getAllHasPermDimObjs(Long.valueOf(userId), checkPermAppId, entityNum, permItemId);
            // If the role result already grants everything, the admin scope is ignored.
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
        // mustQueryAll is true here, unlike getHasPermDimObjs, which passes false.
        HasPermOrgResult adminChargeOrg = getAdminChargeOrg(adminUserId, "15", true);
        return adminChargeOrg.getHasPermOrgs();
    }

    @Deprecated
    @Override
    public HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll) {
        Map<String, Object> paraMap = new HashMap<>(8);
        // The flag is read on every call and handed to getAdminChargeOrgWithParaMap together with
        // the other arguments.
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return getAdminChargeOrgWithParaMap(adminUserId, orgViewType, mustQueryAll, paraMap);
    }
}
