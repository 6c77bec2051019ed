package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminParam;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * Base implementation of PermissionService covering org-admin assignment, direct
 * function-permission grants and field-rule lookups.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

    /**
     * Groups the user's assignments as roleId -> dimObjId -> rows, then binds each role once.
     * Every row carries the same userId.
     */
    private boolean userBundleRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,
        Map<Long, Boolean> dimObjInfo) {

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
                        // A row of length 1 is a bare role id. Any other length is read as role
                        // id, start time and end time, so a row of length 2 throws and ends up in
                        // the catch below.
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
                    // The && short-circuits, so once one role returns false the remaining roles
                    // are not bound at all.
                    result = result && roleBundleOrgUser(roleId, dimUserMap, dimType, dimObjInfo);
                }

            } catch (Exception e) {
                // Any exception rolls back every role bound so far in this transaction, and the
                // method reports false.
                txHandle.markRollback();
                logger.error(e.getLocalizedMessage());
                result = false;
            }
        } finally {
            // This runs after the transaction handle has closed. The role cache is cleared only on
            // failure.
            if (!result) {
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
        // Null or empty input returns silently. Each param reports its own outcome through its
        // success flag and message.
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
            if (userId == 0L) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("人员ID不能为空", "AbstractPermissionServiceImpl_9", "bos-mservice-permission"));
                continue;
            }
            // The user id is collected before the org check, so a user whose org id is 0 is still
            // loaded in saveUserAsOrgAdmin.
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
            if (orgMap == null) {
                orgMap = new HashMap<>();
            }
            // A repeated (user, org) pair replaces the earlier param. The replaced param gets no
            // further message from this call.
            orgMap.put(orgId, param);
            adminMap.put(userId, orgMap);
        }

        // 入参中userid或orgid都为空
        if (adminMap.isEmpty()) {
            return;
        }

        Map<Long, String> userMap = new HashMap<>();
        List<AdminParam> editUserList = new ArrayList<>();

        // 修改人员组织数据，修改成功的，计入editUserList，记录人员open id
        saveUserAsOrgAdmin(editUserList, adminMap, userMap, userIds);

        modifyYzjUserAsOrgAdmin(editUserList, orgIds, userMap);
    }

    /**
     * Sets entryentity.isincharge on each of the user's positions whose dpt matches a requested
     * org. Params whose flag actually changes go into editUserList. Opens of enabled users go into
     * userMap.
     */
    private void saveUserAsOrgAdmin(List<AdminParam> editUserList, Map<Long, Map<Long, AdminParam>> adminMap,
        Map<Long, String> userMap, List<Long> userIds) {
        String selectProperties = "id,name,useropenid,enable,entryentity.isincharge,entryentity.dpt";
        QFilter idFilter = new QFilter("id", "in", userIds);
        QFilter[] filters = {idFilter};
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectProperties, filters);
        // With no user found, this returns before the not-found pass below, so no param gets the
        // missing-user message.
        if (userArr == null || userArr.length == 0) {
            return;
        }
        // 记录人员属于param中组织的任职记录
        List<Long> changeUserList = new ArrayList<>();
        Map<Long, Map<Long, AdminParam>> existsMap = new HashMap<>();
        for (DynamicObject user : userArr) {
            long userId = user.getLong("id");
            Map<Long, AdminParam> orgMap = adminMap.get(userId);
            // A disabled user fails every requested org and is left out of existsMap and userMap.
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
                // Every position under the same org is checked. If several of them change, the
                // param is added to editUserList once per changed position.
                if (orgMap != null && orgMap.containsKey(orgId)) {
                    AdminParam param = orgMap.get(orgId);
                    Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
                    if (existsOrgMap == null) {
                        existsOrgMap = new HashMap<>();
                    }
                    existsOrgMap.put(orgId, param);
                    existsMap.put(userId, existsOrgMap);
                    // A param that already matches the stored flag counts as found but is not
                    // added to editUserList, so it is not synced to Yzj.
                    if (param.isAdmin() != pos.getBoolean("isincharge")) {
                        pos.set("isincharge", param.isAdmin());
                        changeUserList.add(userId);
                        editUserList.add(param);
                    }
                }
            }
        }
        if (!changeUserList.isEmpty()) {
            // The whole loaded array is saved, including users with no change. History is written
            // only for changed ids, which may repeat.
            SaveServiceHelper.save(userArr);
            UserHistoryUtils.saveUserHistory(changeUserList);
        }

        // Users missing from existsMap get the not-found message. Orgs with no matching position
        // get the not-in-org message.
        for (Map.Entry<Long, Map<Long, AdminParam>> entry : adminMap.entrySet()) {
            long userId = entry.getKey();
            Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
            // 人员id不存在
            if (existsOrgMap == null) {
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
        // Only params whose flag changed reach here. Nothing is synced unless the Yzj sync mode
        // equals 3.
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
            // Params already marked failed are skipped. A blank full org name fails the param and
            // is not sent.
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
        // Removals are sent before additions.
        yzjService.deleteOrgAdmin(deleteList);
        yzjService.addOrgAdmin(addList);
        return;
    }

    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub,
        String source, Long bizRoleId) {

        // source and bizRoleId are ignored. Only isIncludeSub is forwarded.
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, isIncludeSub);
    }

    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source,
        Long bizRoleId) {
        // source and bizRoleId are ignored, and sub-orgs are always excluded.
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
    }

    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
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

        // Any missing key argument, or an empty permission map, returns false with no write and no
        // cache clearing.
        if (userId == null || StringUtils.isEmpty(dimType) || dimObjId == null || appEntityPermItemMap == null
            || appEntityPermItemMap.size() == 0) {
            return false;
        }

        // Both dim types returned here are matched on the header. The first is stored on a new
        // header and the second on each row.
        String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
        List<String> dimTypes = new ArrayList<>();
        dimTypes.add(dimTypeInfo[0]);
        dimTypes.add(dimTypeInfo[1]);
        String detailDimType = dimTypeInfo[1];

        if (addOrRemove) {
            // 存在，则更新，不存在，则新增
            DynamicObject[] old = BusinessDataServiceHelper.load("perm_userperm", "id",
                new QFilter[] {new QFilter("dimtype", "in", dimTypes), new QFilter("org", "=", dimObjId),
                    new QFilter("user", "=", userId),});

            DynamicObject userPermObj = null;
            Long dUserId = 0L;
            Long dDimId = 0L;
            Boolean dInclude = Boolean.FALSE;

            // Only the first matching header is updated. New rows take user, org and include-sub
            // from that header, not from the arguments.
            if (old != null && old.length > 0) {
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

                    // Working on a copy leaves the caller's list unchanged. Each matching stored
                    // row removes one occurrence, so an id listed twice with one stored row is
                    // still added once.
                    List<String> pitems = new ArrayList<>(permitemIds);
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

                    // Direct grants always use control mode 10, source 1 and bizroleid 0. Removal
                    // relies on that source value.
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
                        // Gives "1" only for a true flag. Null or false gives "0".
                        newRow.set("includesub", (null != dInclude && !Boolean.FALSE.equals(dInclude) ? "1" : "0"));
                        userPermEntry.add(newRow);
                    }
                }
            }

            SaveServiceHelper.save(new DynamicObject[] {userPermObj});

        } else {
            // Removal ignores the contents of appEntityPermItemMap. It drops every source-1 row on
            // the matching headers, and the map only has to be non-empty.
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
                        // A row with no source is treated as a direct grant and removed.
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
                // Headers are saved first. Any header left with no rows is then deleted using the
                // first header's entity type.
                SaveServiceHelper.save(dynamicObjects);

                if (!CollectionUtils.isEmpty(idListForDel)) {
                    DeleteServiceHelper.delete(dynamicObjects[0].getDataEntityType(), idListForDel.toArray());
                }
            }
        }

        // Both branches clear the user's app, menu and dim-object caches and the global
        // direct-permission cache. After validation the method always returns true.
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
            // This overload passes an empty app id.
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
            // pAppId may be an app number. It is turned into an id, then into the app used for the
            // permission check, before the lookup.
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
            FieldControlRule fieldControlRule = FieldPermission.getFieldRulesSum(pUserId, checkPermAppId, pEntityNum);
            return fieldControlRule;
    }
}

}
