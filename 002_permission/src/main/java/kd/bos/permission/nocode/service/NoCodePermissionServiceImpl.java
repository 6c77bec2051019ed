/*
 * Stores and evaluates no-code role permissions on top of the perm_* business entities. These are
 * roles (perm_role), their org and user assignments (perm_userrole), function rows
 * (perm_roleperm), hidden fields (perm_rolefieldperm and perm_fieldperm), data rules
 * (perm_roledatarules, perm_datarules and perm_datarule), and entity-to-app grants
 * (perm_bizobjapp). Writes run saveRolePerm, then saveRole, saveRoleScope and saveEntityPerm, and
 * each later step is skipped once errors are recorded on the Role or RolePerm object. Reads find a
 * user's enabled roles through perm_userrole and merge them with NoCodeRolePermMerger. From the
 * merged roles they derive permission items, data-rule QFilters and hidden properties. Role
 * lookups are narrowed to one fixed role group id, and caches are cleared through
 * NoCodePermImplUtils after writes.
 */
package kd.bos.permission.nocode.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.api.INoCodePermissionService;
import kd.bos.permission.nocode.api.IPermResult;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.permission.nocode.utils.NoCodePermImplUtils;
import kd.bos.permission.nocode.utils.NoCodePermUtils;
import kd.bos.permission.nocode.utils.NoCodeRolePermMerger;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * <p>无代码权限接口实现，包含角色、授权范围、功能权限、数据规则和字段权限。</p>
 */
public class NoCodePermissionServiceImpl implements INoCodePermissionService {

    /**
     * Shared logger; most entry points log their parameters and the elapsed milliseconds through
     * it.
     */
    private static final Log log = LogFactory.getLog(NoCodePermissionServiceImpl.class);


    /**
     * The public save clears permission caches for this one role. saveRolePerm instead calls the
     * private overload with false and clears caches itself once scope and entity permissions are
     * written.
     */
    @Override
    public void saveRole(Role role) {
        this.saveRole(role, true);
    }

    /**
     * Creates or updates a perm_role record from the Role and reports the outcome back into the
     * same Role object. A blank id means a new role: an id is generated and written back to the
     * caller's Role, so copyRolePerm and saveRolePerm see it afterwards. A non-blank id that the
     * cache cannot load also produces a fresh object, which then carries that id.
     */
    private void saveRole(Role role, boolean clearPermCache) {
        if (role == null) {
            log.error("NoCodePermissionServiceImpl.saveRole角色保存操作的参数对象为空。");
            return;
        }

        // The start time is paired with the end time at the bottom for the duration log.
        long startTime = System.currentTimeMillis();

        // 新建时，先生成主键，因为id是角色单据的number编码
        DynamicObject roleObj = null;
        // The id must exist before the number is built below, because the number is "NOCODE-"
        // followed by this id.
        if (StringUtils.isBlank(role.getId())) {
            role.setId(ORM.create().genStringId("perm_role"));
        } else {
            roleObj = BusinessDataServiceHelper.loadSingleFromCache(role.getId(), "perm_role");
        }
        if (roleObj == null) {
            roleObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
            // Only new objects get the common properties here; an existing record keeps whatever
            // those properties already hold.
            NoCodePermUtils.setDynamicObjectCommonProperty(roleObj);
        }

        log.info("NoCodePermissionServiceImpl.saveRole开始保存角色：{}", role);
        // 设置应用
        DynamicObject appObj = this.setAppObj(role, roleObj);
        // setAppObj returns null both for a blank app id and for an app id the cache cannot load.
        // Either way the error is recorded and nothing is saved.
        if (appObj == null) {
            NoCodePermImplUtils.addErrorPermResult(role, ResManager.loadKDString("“应用”不能为空，请输入。", "NoCodePermissionServiceImpl_0",
                    "bos-mservice-permission", new Object[0]));
            return;
        }

        // The group is overwritten on every save, so even an existing role ends up in the fixed
        // group that getRoles and getUserRoleIds filter on.
        this.setRoleGroup(roleObj);
        roleObj.set("id", role.getId());
        // 保存时自动生成编码
        roleObj.set("number", "NOCODE-" + role.getId());
        // A blank name leaves the object's current name in place instead of clearing it.
        if (StringUtils.isNotBlank(role.getName())) {
            roleObj.set("name", role.getName());
        }
        roleObj.set("issystem", role.isSystem());
        roleObj.set("sortcode", role.getSortCode());
        roleObj.set("remark", role.getDescription());
        roleObj.set("appmanagetype", role.getAppManageType().getValue());
        roleObj.set("appusetype", role.getAppUseType().getValue());
        // roletype and usescope are the same constants for every role saved here; the other fields
        // come straight from the Role.
        roleObj.set("roletype", "1");
        roleObj.set("usescope", "2");

        // 保存角色
        if (role.isSuccess()) {
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    "save", "perm_role", new DynamicObject[] {roleObj},
                    NoCodePermImplUtils.getOperateOption());

            // convertPermResult matches operation results back by pk, so the role is registered
            // under its id.
            Map<Object, IPermResult> roleMap = new HashMap<>(1);
            roleMap.put(role.getId(), role);
            NoCodePermImplUtils.convertPermResult(operationResult, roleMap);

            // clearPermCache is passed through, which lets saveRolePerm defer the cache clearing
            // until all of its steps are done.
            NoCodePermImplUtils.afterOperation("perm_role",
                    "save", clearPermCache, NoCodePermImplUtils.toRoleIds(role));
        }

        long endTime = System.currentTimeMillis();
        log.info("NoCodePermissionServiceImpl.saveRole完成保存角色：【耗时】{}ms", endTime - startTime);
    }

    /**
     * Loads the role's app as the type that the bizdomain property references and stores it on the
     * record. The type is taken from the property so the loaded object matches what the field
     * expects.
     */
    private DynamicObject setAppObj(Role role, DynamicObject roleObj) {
        if (StringUtils.isBlank(role.getAppId())) {
            return null;
        }

        DynamicObjectType roleDynamicObjectType = roleObj.getDynamicObjectType();
        BasedataProp appProperty = (BasedataProp) roleDynamicObjectType.getProperty("bizdomain");
        DynamicObjectType appType = appProperty.getComplexType();
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(role.getAppId(), appType);
        roleObj.set("bizdomain", appObj);
        return appObj;
    }

    /**
     * Loads the group with the fixed id, through the type the group property references, and sets
     * it on the role.
     */
    private DynamicObject setRoleGroup(DynamicObject roleObj) {
        DynamicObjectType roleDynamicObjectType = roleObj.getDynamicObjectType();
        BasedataProp groupProperty = (BasedataProp) roleDynamicObjectType.getProperty("group");
        DynamicObjectType groupType = groupProperty.getComplexType();
        DynamicObject rootGroupObj = BusinessDataServiceHelper.loadSingleFromCache(
                "3G8DIP1FPT8X", groupType);
        roleObj.set("group", rootGroupObj);
        return rootGroupObj;
    }

    /**
     * Rewrites sortcode so each role takes its 1-based position in roleIds; for example
     * ["r7","r2","r9"] gives r7=1, r2=2 and r9=3. If an id appears twice, the later position wins.
     * Ids without a record are skipped, and every path returns an empty string.
     */
    @Override
    public String updateRoleSort(List<String> roleIds) {
        log.info("NoCodePermissionServiceImpl.updateRoleSort更新角色排序：{}", roleIds);

        if (CollectionUtils.isEmpty(roleIds)) {
            return "";
        }

        QFilter idFilter = new QFilter("id", "in", roleIds);
        QFilter[] filters = new QFilter[] {idFilter};
        String selectFields = "sortcode,modifier,modifytime";
        DynamicObject[] roleObjArr = BusinessDataServiceHelper.load(
                "perm_role", selectFields, filters);

        if (roleObjArr == null || roleObjArr.length == 0) {
            return "";
        }

        // Counting from 1 makes the first listed role come first under the ascending TreeMap in
        // getRoles.
        int sortCode = 1;
        Map<String, Integer> roleSortMap = new HashMap<>(roleIds.size());
        for (String roleId : roleIds) {
            roleSortMap.put(roleId, sortCode++);
        }
        for (DynamicObject roleObj : roleObjArr) {
            // Every loaded role was matched by the id filter, so its id is always a key of
            // roleSortMap.
            roleObj.set("sortcode", roleSortMap.get(roleObj.getString("id")));
            NoCodePermUtils.setDynamicObjectModify(roleObj);
        }
        SaveServiceHelper.save(roleObjArr);
        return "";
    }

    /**
     * A blank or unknown id does not produce null; the error is recorded on the returned Role.
     */
    @Override
    public Role getRole(String roleId) {
        Role role = new Role();
        this.getRole(roleId, role);
        return role;
    }

    /**
     * User id 0 makes getRoles select roles by app instead of by assignment.
     */
    @Override
    public List<Role> getRoleByAppId(String appId) {
        return this.getRoles(0L, Collections.singletonList(appId));
    }

    /**
     * An empty app list means the user's assigned roles are not limited to any app.
     */
    @Override
    public List<Role> getRoleByUserId(long userId) {
        return this.getRoles(userId, new ArrayList<>(0));
    }

    /**
     * Returns the user's roles that can act on the entity, limited to the apps from getAppIds. An
     * app that neither owns the entity nor has it applied yields an empty list.
     */
    private List<Role> getRoles(long userId, String appId, String entityNumber) {
        List<String> appIds = this.getAppIds(appId, entityNumber);
        if (appIds.isEmpty()) {
            return new ArrayList<>(0);
        }

        return this.getRoles(userId, appIds);
    }

    /**
     * Lists the apps whose roles may grant rights on entityNumber. A blank appId gives the
     * entity's own app plus every app it was applied to through perm_bizobjapp. A given appId is
     * kept only if it owns the entity or has it applied; e.g. for an entity owned by A and applied
     * to B, "B" gives [B] and "C" gives []. Without AppInfo, appId itself counts as the owning
     * app.
     */
    private List<String> getAppIds(String appId, String entityNumber) {
        List<String> appIds = new ArrayList<>();
        AppInfo appInfo = EntityMetadataCache.getAppInfo(
                EntityMetadataCache.getBizAppNumber(entityNumber));
        String originalAppId = appInfo == null ? appId : appInfo.getId();
        if (StringUtils.isBlank(appId)) {
            appIds.add(originalAppId);
            appIds.addAll(this.getAppliedApIds(entityNumber));
        } else if (Objects.equals(originalAppId, appId)
                // 只能授权应用或被授权应用
                || this.getAppliedApIds(entityNumber).contains(appId)) {
            appIds.add(appId);
        }
        return appIds;
    }

    /**
     * User id 0 selects roles by app; any other id selects the roles assigned to that user,
     * optionally limited to appIds. A null filter means nothing matched, so an empty list is
     * returned rather than falling into the group-wide default of getRoles(QFilter).
     */
    private List<Role> getRoles(long userId, List<String> appIds) {

        QFilter filter = null;
        if (userId == 0) {
            if (!CollectionUtils.isEmpty(appIds)) {
                filter = this.getRoleByAppIdFilter(appIds);
            }
        } else {
            Set<String> userRoleIds = this.getUserRoleIds(userId, appIds);

            if (!CollectionUtils.isEmpty(userRoleIds)) {
                filter = new QFilter("id", "in", userRoleIds);
            }
        }
        if (filter == null) {
            return new ArrayList<>(0);
        }

        return this.getRoles(filter);
    }

    /**
     * Loads enabled roles matching the filter and returns them by ascending sortcode; roles with
     * equal codes keep the loader's map order. Sort codes 3, 1, 3 give the code-1 role followed by
     * both code-3 roles. A null filter falls back to every role in the fixed group.
     */
    private List<Role> getRoles(QFilter filter) {
        if (filter == null) {
            filter = new QFilter("group", "=", "3G8DIP1FPT8X");
        }

        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[] {filter, enableFilter};

        String selectFields = "id,number,name,group,bizdomain,issystem,sortcode,remark,appmanagetype,appusetype,enable";
        Map<Object, DynamicObject> roleObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_role", selectFields, filters);

        if (roleObjMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        // TreeMap keys give the ascending order, and a list per key keeps roles that share a sort
        // code.
        TreeMap<Integer, List<Role>> orderRoleMap = new TreeMap<>();

        Role role;
        for (Map.Entry<Object, DynamicObject> entry : roleObjMap.entrySet()) {
            role = new Role();
            this.convertRoleObj(entry.getValue(), role);
            orderRoleMap.computeIfAbsent(role.getSortCode(),
                    v -> new ArrayList<>(roleObjMap.size())).add(role);
        }

        List<Role> roleList = new ArrayList<>(roleObjMap.size());
        for (Map.Entry<Integer, List<Role>> entry : orderRoleMap.entrySet()) {
            roleList.addAll(entry.getValue());
        }
        return roleList;
    }

    /**
     * Matches roles in the fixed group whose bizdomain is one of the given apps.
     */
    private QFilter getRoleByAppIdFilter(List<String> appIds) {
        QFilter groupFilter = new QFilter("group", "=", "3G8DIP1FPT8X");
        QFilter appFilter = new QFilter("bizdomain", "in", appIds);
        groupFilter = groupFilter.and(appFilter);
        return groupFilter;
    }

    /**
     * Fills role from the stored record; for a blank or unknown id, role only receives the error
     * that getRoleObj adds.
     */
    private void getRole(String roleId, Role role) {
        DynamicObject roleObj = this.getRoleObj(roleId, role);
        if (roleObj != null) {
            this.convertRoleObj(roleObj, role);
        }
    }

    /**
     * Copies a perm_role record into a Role. bizdomain_id reads the referenced app's id, and the
     * two enum fields are parsed back from their stored values with of().
     */
    private void convertRoleObj(DynamicObject roleObj, Role role) {
        role.setId(roleObj.getString("id"));
        role.setName(roleObj.getString("name"));
        role.setAppId(roleObj.getString("bizdomain_id"));
        role.setSystem(roleObj.getBoolean("issystem"));
        role.setDescription(roleObj.getString("remark"));
        role.setSortCode(roleObj.getInt("sortcode"));
        role.setAppManageType(AppManageTypeEnum.of(roleObj.getString("appmanagetype")));
        role.setAppUseType(AppUseTypeEnum.of(roleObj.getString("appusetype")));
        role.setEnable(roleObj.getBoolean("enable"));
    }

    /**
     * Saves the role first, then its assignment scope, then its entity permissions (function rows,
     * hidden fields and data rules). It stops after the role step if that step recorded errors.
     * Permission caches are cleared once at the end, with no role filter.
     */
    @Override
    public void saveRolePerm(RolePerm rolePerm) {
        if (rolePerm == null) {
            log.error("NoCodePermissionServiceImpl.saveRolePerm更新角色的参数对象为空。");
            return;
        }

        long startTime = System.currentTimeMillis();
        log.info("NoCodePermissionServiceImpl.saveRolePerm开始保存角色权限：{}", rolePerm);
        // 角色基本信息
        this.saveRole(rolePerm, false);
        if (rolePerm.isSuccess()) {
            // 保存授权范围
            this.saveRoleScope(rolePerm);

            // 保存实体权限
            this.saveEntityPerm(rolePerm);

            // 清理权限缓存
            NoCodePermImplUtils.afterOperation("perm_role", "save", true, null);
        }
        long endTime = System.currentTimeMillis();
        log.info("NoCodePermissionServiceImpl.saveRolePerm完成保存角色权限：【耗时】{}ms",
                endTime - startTime);
    }

    /**
     * Returns the cached perm_role record. When the id is blank or the record no longer exists, it
     * adds a localized error to permResult and returns null.
     */
    private DynamicObject getRoleObj(String roleId, IPermResult permResult) {
        if (StringUtils.isBlank(roleId)) {

            NoCodePermImplUtils.addErrorPermResult(permResult,
                    ResManager.loadKDString("角色的主键不能为空。", "NoCodePermissionServiceImpl_1",
                            "bos-mservice-permission", new Object[0]));
            return null;
        }

        DynamicObject roleObj = BusinessDataServiceHelper.loadSingleFromCache(roleId, "perm_role");
        if (roleObj == null) {
            NoCodePermImplUtils.addErrorPermResult(permResult,
                    ResManager.loadKDString("角色已不存在，请刷新后重试。","NoCodePermissionServiceImpl_2",
                            "bos-mservice-permission", new Object[0]));
            return null;
        }

        return roleObj;
    }

    /**
     * Loads the source role's full permissions and blanks the id so saveRole generates a new one.
     * It marks the copy non-system, places it after the app's last role and saves it. On success
     * the returned RolePerm carries the new id; otherwise it carries the load or save errors.
     */
    @Override
    public RolePerm copyRolePerm(String roleId, String name) {
        long startTime = System.currentTimeMillis();
        log.info("NoCodePermissionServiceImpl.copyRolePerm开始复制角色权限：【源角色ID】{}【新角色名称】{}", roleId, name);
        RolePerm rolePerm = this.getRolePerm(roleId);
        if (rolePerm.isSuccess()) {
            rolePerm.setId("");
            rolePerm.setName(name);
            rolePerm.setSystem(false);
            // With a current maximum sortcode of 5 in the app, the copy gets 6.
            rolePerm.setSortCode(this.getMaxSortCodeByAppId(rolePerm.getAppId()) + 1);
            this.saveRolePerm(rolePerm);
        }
        long endTime = System.currentTimeMillis();
        log.info("NoCodePermissionServiceImpl.copyRolePerm完成复制角色权限：【耗时】{}ms", endTime - startTime);
        return rolePerm;
    }

    /**
     * Reads max(fsortcode) for the app directly from t_perm_role on the base route. The callback
     * returns the first row's value, or 0 if the result set has no row.
     */
    private int getMaxSortCodeByAppId(String appId) {
        return DB.query(DBRoute.base, "select max(fsortcode) sortcode from t_perm_role where fbizdomainid = ?",
                new Object[] {appId}, resultSet -> {
            while (resultSet.next()) {
                return resultSet.getInt("sortcode");
            }
            return 0;
        });
    }

    /**
     * Builds a RolePerm in three stages: base role fields, then assigned orgs and users, then
     * per-entity permissions. If the role cannot be loaded, the errors are logged and the object
     * is returned without scope or entity data.
     */
    @Override
    public RolePerm getRolePerm(String roleId) {
        log.info("NoCodePermissionServiceImpl.getRolePerm开始获取角色权限信息：【角色ID】{}", roleId);

        RolePerm rolePerm = new RolePerm();
        this.getRole(roleId, rolePerm);
        if (!rolePerm.isSuccess()) {
            log.info("NoCodePermissionServiceImpl.getRolePerm获取角色失败：{}", rolePerm.getErrors());
            return rolePerm;
        }

        this.loadRoleScope(rolePerm);
        this.loadEntityPerm(rolePerm);
        log.info("NoCodePermissionServiceImpl.getRolePerm完成获取角色权限信息：{}", rolePerm);
        for (Map.Entry<String, EntityPerm> entry
                : rolePerm.getEntityNumberPermMap().entrySet()) {
            log.info("NoCodePermissionServiceImpl.getRolePerm角色的单据权限信息：{}", entry.getValue());
        }
        return rolePerm;
    }

    /**
     * A perm_userrole row with user_id 0 is an org assignment and any other row is a user
     * assignment. This mirrors doSaveRoleScope, which sets only org on org rows, and user plus the
     * root org on user rows.
     */
    private void loadRoleScope(RolePerm rolePerm) {

        QFilter[] filters = NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm));

        String selectProperties = "org,user";
        Map<Object, DynamicObject> userRoleObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_userrole", selectProperties, filters);

        userRoleObjMap.entrySet().forEach(entry -> {
            DynamicObject obj = entry.getValue();
            Long userId = obj.getLong("user_id");
            if (Objects.equals(userId, Long.valueOf(0L))) {
                // 组织
                rolePerm.getAssignOrgIds().add(obj.getLong("org_id"));
            } else {
                // 用户
                rolePerm.getAssignUserIds().add(userId);
            }
        });
    }

    /**
     * Order matters: loadFieldPerm only attaches hidden fields to PermItems that loadFunctionPerm
     * has already placed on each EntityPerm. loadDataRule can run first because it only creates
     * EntityPerm entries and fills their DataRule.
     */
    private void loadEntityPerm(RolePerm rolePerm) {
        this.loadDataRule(rolePerm);
        this.loadFunctionPerm(rolePerm);
        this.loadFieldPerm(rolePerm);
    }

    /**
     * Follows the chain from role to perm_roledatarules, then perm_datarules and its entry rows,
     * then perm_datarule, returning quietly at any missing link. Each entry row creates the
     * EntityPerm for its entity if needed. The rule records loaded afterwards are matched back to
     * an EntityPerm by their entity_id and parsed into its DataRule.
     */
    private void loadDataRule(RolePerm rolePerm) {

        // 角色与数据规则关系
        DynamicObject roleDataRuleObj = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_roledatarules",
                NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        if (roleDataRuleObj == null) {
            return;
        }

        // 数据规则
        long dataRulesId = roleDataRuleObj.getLong("datarules_id");
        if (dataRulesId == 0) {
            return;
        }
        DynamicObject dataRulesObj = BusinessDataServiceHelper.loadSingleFromCache(
                dataRulesId, "perm_datarules");
        if (dataRulesObj == null) {
            return;
        }

        DynamicObjectCollection entryEntityCol = dataRulesObj.getDynamicObjectCollection(
                "entryentity");
        // Maps rule id to entity number; only its keys are used, to query the rule records below.
        Map<Long, String> dataRuleEntityMap = new HashMap<>(entryEntityCol.size());
        EntityPerm entityPerm;
        long dataRuleId;
        for (DynamicObject entryObj : entryEntityCol) {
            entityPerm = this.getEntityPerm(rolePerm, entryObj);
            if (entityPerm == null) {
                continue;
            }

            dataRuleId = entryObj.getLong("datarule_id");
            dataRuleEntityMap.put(dataRuleId, entityPerm.getEntityNumber());
        }
        if (dataRuleEntityMap.isEmpty()) {
            return;
        }

        // 数据规则
        QFilter idFilter = new QFilter("id", "in", dataRuleEntityMap.keySet());
        QFilter[] filters = new QFilter[] {idFilter};
        String selectProperties = "id,entity,nocoderule";
        Map<Object, DynamicObject> dataRuleObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_datarule", selectProperties, filters);

        // A rule whose entity has no EntityPerm is only logged. If several rules point to one
        // entity, the id of the last one processed is kept.
        dataRuleObjMap.entrySet().forEach(entry -> {
            DynamicObject dataRuleObj = entry.getValue();
            String entityNumber = dataRuleObj.getString("entity_id");
            EntityPerm entityPermOfEntity
                    = rolePerm.getEntityNumberPermMap().get(entityNumber);
            if (entityPermOfEntity != null) {
                DataRule dataRule = entityPermOfEntity.getDataRule();
                dataRule.setId(dataRuleObj.getLong("id"));
                dataRule.parseNoCodeRule(dataRuleObj.getString("nocoderule"));
            }
            log.info(entityNumber + "：数据规则：" + (entityPermOfEntity == null
                    ? null : entityPermOfEntity.getDataRule()));
        });
    }

    /**
     * Turns each perm_roleperm detail row into a PermItem on its entity's EntityPerm. It uses
     * getRoleIdFilters, as saveEntityPerm does for the same entity, while the other role relations
     * here use getRoleFilters. A repeated perm item id replaces the earlier PermItem with a fresh
     * one.
     */
    private void loadFunctionPerm(RolePerm rolePerm) {

        // roleperm
        DynamicObject rolePermObj = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_roleperm",
                NoCodePermImplUtils.getRoleIdFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        if (rolePermObj == null) {
            return;
        }

        // roleperm detail
        DynamicObjectCollection rolePermCol = rolePermObj.getDynamicObjectCollection(
                "roleperm");
        EntityPerm entityPerm;
        for (DynamicObject entryObj : rolePermCol) {
            entityPerm = this.getEntityPerm(rolePerm, entryObj);
            if (entityPerm == null) {
                continue;
            }

            Map<String, PermItem> permItemMap = entityPerm.getPermItemMap();
            String permItemId = entryObj.getString("permitem_id");
            permItemMap.put(permItemId, new PermItem(permItemId));
        }
    }

    /**
     * Reads the role's field-permission record and adds each fieldrule property to the
     * noPermProperties of the matching PermItem. Rows without a field name or entity are skipped.
     * A row for an entity not yet known still creates an empty EntityPerm, but the property is
     * dropped because that entity has no perm items.
     */
    private void loadFieldPerm(RolePerm rolePerm) {
        // 权限字段：perm_rolefieldperm
        DynamicObject roleFieldPermObj = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_rolefieldperm",
                NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        if (roleFieldPermObj == null) {
            return;
        }

        String fieldPermId = roleFieldPermObj.getString("fieldperm_id");
        if (StringUtils.isBlank(fieldPermId)) {
            return;
        }

        // perm_fieldperm
        DynamicObject fieldPermObj = BusinessDataServiceHelper.loadSingleFromCache(
                fieldPermId, "perm_fieldperm");
        if (fieldPermObj == null) {
            return;
        }

        // 字段权限单据的【字段权限】实体，该字段存的如果是多张单据的，需要循环，且要按单据存储
        DynamicObjectCollection fieldRuleCol = fieldPermObj.getDynamicObjectCollection(
                "fieldrule");
        EntityPerm entityPerm;
        for (DynamicObject entryObj : fieldRuleCol) {
            String property = entryObj.getString("fieldname");
            if (StringUtils.isBlank(property)) {
                continue;
            }

            DynamicObject entityObj = entryObj.getDynamicObject("entitytype");
            if (entityObj == null) {
                continue;
            }

            String entityNumber = entityObj.getString("number");
            entityPerm = rolePerm.getEntityNumberPermMap().computeIfAbsent(entityNumber,
                    v -> new EntityPerm(entityObj.getString("id"), entityNumber));
            Map<String, PermItem> permItemMap = entityPerm.getPermItemMap();
            if (CollectionUtils.isEmpty(permItemMap)) {
                continue;
            }

            PermItem permItem = permItemMap.get(entryObj.getString("permitem_id"));
            if (permItem != null) {
                permItem.getNoPermProperties().add(property);
            }
        }
    }

    /**
     * Returns the EntityPerm for the row's entity, creating and registering it the first time that
     * entity is seen. It returns null only when the row has no entity reference.
     */
    private EntityPerm getEntityPerm(RolePerm rolePerm, DynamicObject entryObj) {
        DynamicObject entityObj = entryObj.getDynamicObject("entity");
        if (entityObj == null) {
            return null;
        }

        String entityNumber = entityObj.getString("number");
        EntityPerm entityPerm = rolePerm.getEntityNumberPermMap().computeIfAbsent(
                entityNumber, v -> new EntityPerm(entityObj.getString("id"), entityNumber));
        return entityPerm;
    }
    /**
     * Replaces the role's org and user assignments through transHandle, then clears the
     * perm_userrole cache. It does nothing when the role already carries errors.
     */
    private void saveRoleScope(RolePerm rolePerm) {
        if (!rolePerm.isSuccess()) {
            return;
        }

        long startTime = System.currentTimeMillis();
        log.info("NoCodePermissionServiceImpl.saveRoleScope开始保存角色权限范围：【组织】{}【用户】{}",
                rolePerm.getAssignOrgIds(), rolePerm.getAssignUserIds());
        NoCodePermImplUtils.transHandle(rolePerm,
                objects -> this.doSaveRoleScope(rolePerm));

        // 清理授权缓存
        NoCodePermImplUtils.removeCache("perm_userrole");
        long endTime = System.currentTimeMillis();
        log.info("NoCodePermissionServiceImpl.saveRoleScope完成保存角色权限范围：【耗时】{}ms",
                endTime - startTime);
    }

    /**
     * Deletes all existing assignments of the role first, so empty org and user sets simply remove
     * them all. Ids for the new rows are generated in one batch sized to the total; e.g. 2 orgs
     * and 3 users give 5 ids and 5 rows. The rows are saved only if the role still has no errors.
     */
    private Object doSaveRoleScope(RolePerm rolePerm) {
        this.deleteRoleScope(NoCodePermImplUtils.toRoleIds(rolePerm));
        int count = rolePerm.getAssignOrgIds().size() + rolePerm.getAssignUserIds().size();
        if (count == 0) {
            return null;
        }

        DynamicObjectType userRoleType = EntityMetadataCache.getDataEntityType("perm_userrole");
        String[] ids = ORM.create().genStringIds("perm_userrole", count);
        // A mutable list is needed because setRoleScopeCommonProperty takes ids off its front.
        List<String> newIds = Arrays.stream(ids).collect(Collectors.toList());
        List<DynamicObject> roleScopeObjList = new ArrayList<>(count);
        if (!CollectionUtils.isEmpty(rolePerm.getAssignOrgIds())) {
            DynamicObject roleScopeObj;
            for (Long orgId : rolePerm.getAssignOrgIds()) {
                roleScopeObj = (DynamicObject) userRoleType.createInstance();
                roleScopeObjList.add(roleScopeObj);
                roleScopeObj.set("org", orgId);
                this.setRoleScopeCommonProperty(rolePerm, roleScopeObj, newIds);
            }
        }

        if (!CollectionUtils.isEmpty(rolePerm.getAssignUserIds())) {
            DynamicObject roleScopeObj;
            // User assignments are stored against the root org; loadRoleScope tells them apart
            // from org rows by their non-zero user.
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            for (Long userId : rolePerm.getAssignUserIds()) {
                roleScopeObj = (DynamicObject) userRoleType.createInstance();
                roleScopeObjList.add(roleScopeObj);

                roleScopeObj.set("org", rootOrgId);
                roleScopeObj.set("user", userId);
                this.setRoleScopeCommonProperty(rolePerm, roleScopeObj, newIds);
            }
        }

        if (rolePerm.isSuccess() && !roleScopeObjList.isEmpty()) {
            SaveServiceHelper.save(roleScopeObjList.toArray(new DynamicObject[0]));
        }
        return null;
    }

    /**
     * Takes the next pre-generated id, or generates one when the list is exhausted. It then stamps
     * the role and the fixed includesuborg, source and dimtype values shared by org and user rows.
     */
    private void setRoleScopeCommonProperty(
            RolePerm rolePerm, DynamicObject roleScopeObj, List<String> newIds) {
        String id;
        if (newIds.isEmpty()) {
            id = ORM.create().genStringId("perm_userrole");
        } else {
            id = newIds.remove(0);
        }
        roleScopeObj.set("id", id);
        roleScopeObj.set("role", rolePerm.getId());
        roleScopeObj.set("includesuborg", "1");
        roleScopeObj.set("source", "2");
        roleScopeObj.set("dimtype", "bos_org");
    }

    /**
     * Rewrites the role's function rows, then its hidden fields, then its data rules, all derived
     * from getEntityNumberPermMap. Function rows are rebuilt on the existing perm_roleperm record,
     * or on a new one bound to the role. If no rows result, the record is deleted instead. Field
     * and data-rule input is collected during the same loop and saved afterwards.
     */
    private void saveEntityPerm(RolePerm rolePerm) {
        long startTime = System.currentTimeMillis();
        if (!this.validateEntityPerm(rolePerm)) {
            return;
        }

        Map<String, EntityPerm> entityPermMap = rolePerm.getEntityNumberPermMap();
        log.info("NoCodePermissionServiceImpl.saveEntityPerm开始保存实体权限信息：{}",
                entityPermMap.keySet());
        int count = entityPermMap.size();
        // entityDataRuleMap collects each entity's DataRule for saveDataRule; entityPermFieldMap
        // collects perm items that carry hidden fields, for saveRoleFieldPerm.
        Map<String, DataRule> entityDataRuleMap = new HashMap<>(count);
        Map<EntityPerm, Map<String, PermItem>> entityPermFieldMap = new HashMap<>(count);

        // 角色权限
        DynamicObject rolePermObj = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_roleperm",
                NoCodePermImplUtils.getRoleIdFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        // A new record only gets roleid here; its common properties are set just before saving.
        if (rolePermObj == null) {
            rolePermObj = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
            rolePermObj.set("roleid", rolePerm.getId());
        }
        DynamicObject finalRolePermObj = rolePermObj;
        NoCodePermImplUtils.transHandle(rolePerm, objects -> {
            // The detail rows are cleared before being regenerated, so the save is a full
            // replacement and perm items missing from the map disappear.
            DynamicObjectCollection rolePermCol = finalRolePermObj.getDynamicObjectCollection("roleperm");
            // 清空已有的权限明细行
            NoCodePermImplUtils.clearEntryEntity(rolePermCol, null);

            for (Map.Entry<String, EntityPerm> entry : entityPermMap.entrySet()) {
                EntityPerm entityPerm = entry.getValue();
                DataRule dataRule = entityPerm.getDataRule();

                // 收集数据权限，保存到角色权限时再保存数据权限
                entityDataRuleMap.put(entry.getKey(), dataRule);
                this.genRolePermEntry(rolePerm, entityPerm, rolePermCol, entityPermFieldMap);
            }
            // An empty map, or entities without perm items, leave no rows, and the stored record
            // is deleted rather than saved empty.
            if (rolePermCol.isEmpty()) {
                this.deleteRoleFunctionPerm(NoCodePermImplUtils.toRoleIds(rolePerm));
            } else {
                NoCodePermUtils.setDynamicObjectCommonProperty(finalRolePermObj);
                SaveServiceHelper.save(new DynamicObject[] {finalRolePermObj});
            }

            return null;
        });
        // The cache is cleared after transHandle has written or deleted the rows.
        NoCodePermImplUtils.removeCache("perm_roleperm");

        // Hidden fields are saved only now because they were gathered while the function rows were
        // generated.
        this.saveRoleFieldPerm(rolePerm, entityPermFieldMap);

        this.saveDataRule(rolePerm, entityDataRuleMap);
        long endTime = System.currentTimeMillis();
        log.info("NoCodePermissionServiceImpl.saveEntityPerm完成保存实体权限信息：【耗时】{}ms",
                endTime - startTime);
    }

    /**
     * Returns whether saving may proceed. An empty permission map deletes all the role's entity
     * permissions and still returns true, so the later steps run on empty input. For the VIEW_ALL
     * and OWN use types, the map must be exactly {perm_nocode_publicentity}. For example, OWN with
     * that entity plus any other adds an error and returns false.
     */
    private boolean validateEntityPerm(RolePerm rolePerm) {
        if (!rolePerm.isSuccess()) {
            return false;
        }

        Map<String, EntityPerm> entityPermMap = rolePerm.getEntityNumberPermMap();
        if (CollectionUtils.isEmpty(entityPermMap)) {
            this.deleteEntityPerm(NoCodePermImplUtils.toRoleIds(rolePerm));
            return true;
        }

        // 使用范围是全部或者自己录入的表单
        if (rolePerm.getAppUseType() == AppUseTypeEnum.VIEW_ALL
                || rolePerm.getAppUseType() == AppUseTypeEnum.OWN) {
            if (entityPermMap.size() == 1
                    && entityPermMap.containsKey("perm_nocode_publicentity")) {
                return true;
            } else {
                NoCodePermImplUtils.addErrorPermResult(rolePerm,
                        ResManager.loadKDString(
                                "应用使用权是“可以使用自己录入的表单记录”时，请设置公共基础资料的权限项。",
                                "NoCodePermissionServiceImpl_3",
                                "bos-mservice-permission", new Object[0]));
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Adds one perm_roleperm row per perm item of the entity, carrying the role's app, the role id
     * and a fixed control mode. Items with non-empty noPermProperties are also recorded under
     * their EntityPerm for saveRoleFieldPerm.
     */
    private void genRolePermEntry(RolePerm rolePerm, EntityPerm entityPerm,
                                  DynamicObjectCollection rolePermCol,
                                  Map<EntityPerm, Map<String, PermItem>> entityPermFieldMap) {
        Map<String, PermItem> permItemMap = entityPerm.getPermItemMap();
        DynamicObject permItemObj;
        PermItem permItem;
        for (Map.Entry<String, PermItem> permEntry : permItemMap.entrySet()) {
            permItem = permEntry.getValue();
            permItemObj = rolePermCol.addNew();
            permItemObj.set("entity", entityPerm.getEntityNumber());
            permItemObj.set("permitem", permEntry.getKey());
            permItemObj.set("bizapp", rolePerm.getAppId());
            permItemObj.set("droleid", rolePerm.getId());
            permItemObj.set("controlmode", "10");
            if (!CollectionUtils.isEmpty(permItem.getNoPermProperties())) {
                entityPermFieldMap.computeIfAbsent(entityPerm, v -> new HashMap<>()).put(
                        permEntry.getKey(), permItem);
            }
        }
    }

    /**
     * Stores the hidden fields as one perm_fieldperm record linked to the role through
     * perm_rolefieldperm; empty input deletes both instead. An existing perm_fieldperm is reused
     * when the link points to one. Otherwise a new record is made whose number equals its
     * generated id and whose name is the role name.
     */
    private void saveRoleFieldPerm(RolePerm rolePerm,
            Map<EntityPerm, Map<String, PermItem>> entityPermFieldMap) {
        long startTime = System.currentTimeMillis();
        log.info("NoCodePermissionServiceImpl.saveRoleFieldPerm开始保存角色字段权限。");
        if (CollectionUtils.isEmpty(entityPermFieldMap)) {
            this.deleteRoleFieldPerm(NoCodePermImplUtils.toRoleIds(rolePerm));
            long endTime = System.currentTimeMillis();
            log.info("NoCodePermissionServiceImpl.saveRoleFieldPerm完成角色字段权限清除："
                    + "【耗时】{}ms", endTime - startTime);
            return;
        }

        DynamicObject fieldPermObj = null;
        // 权限字段：perm_rolefieldperm
        DynamicObject roleFieldPermObj = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_rolefieldperm",
                NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        if (roleFieldPermObj == null) {
            roleFieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_rolefieldperm");
            roleFieldPermObj.set("role", rolePerm.getId());
        } else {
            String fieldPermId = roleFieldPermObj.getString("fieldperm_id");
            if (StringUtils.isNotBlank(fieldPermId)) {
                // perm_fieldperm
                fieldPermObj = BusinessDataServiceHelper.loadSingleFromCache(
                        fieldPermId, "perm_fieldperm");
            }
        }
        if (fieldPermObj == null) {
            fieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_fieldperm");
            // 单据id和编号一样
            String fieldPermId = ORM.create().genStringId("perm_fieldperm");
            fieldPermObj.set("id", fieldPermId);
            fieldPermObj.set("number", fieldPermId);
            fieldPermObj.set("name", rolePerm.getName());
        }
        DynamicObject finalFieldPermObj = fieldPermObj;
        DynamicObject finalRoleFieldPermObj = roleFieldPermObj;
        NoCodePermImplUtils.transHandle(rolePerm, objects -> {
            // 字段权限单据的【字段权限】实体，该字段存的如果是多张单据的，需要循环，且要按单据存储
            DynamicObjectCollection fieldRuleCol = finalFieldPermObj.getDynamicObjectCollection(
                    "fieldrule");
            // The fieldrule rows are rebuilt completely. Each entity, perm item and property
            // combination becomes one row with a fixed row condition, which getNoPermProperties
            // filters on.
            NoCodePermImplUtils.clearEntryEntity(fieldRuleCol, null);
            DynamicObject filedRuleObj;
            for (Map.Entry<EntityPerm, Map<String, PermItem>> entry
                    : entityPermFieldMap.entrySet()) {
                EntityPerm entityPerm = entry.getKey();
                Map<String, PermItem> permItemMap = entry.getValue();
                for (Map.Entry<String, PermItem> permEntry : permItemMap.entrySet()) {
                    PermItem permItem = permEntry.getValue();
                    for (String property : permItem.getNoPermProperties()) {
                        filedRuleObj = fieldRuleCol.addNew();
                        filedRuleObj.set("bizapp", rolePerm.getAppId());
                        filedRuleObj.set("entitytype", entityPerm.getEntityNumber());
                        filedRuleObj.set("permitem", permEntry.getKey());
                        filedRuleObj.set("fieldname", property);
                        filedRuleObj.set("rowcondition", "10");
                    }
                }
            }

            // The field-permission record is saved first so its pk is available for the role link
            // saved next.
            SaveServiceHelper.save(new DynamicObject[] {finalFieldPermObj});

            finalRoleFieldPermObj.set("fieldperm", finalFieldPermObj.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {finalRoleFieldPermObj});

            return null;
        });

        NoCodePermImplUtils.removeCache("perm_rolefieldperm");
        NoCodePermImplUtils.removeCache("perm_fieldperm");
        long endTime = System.currentTimeMillis();
        log.info("NoCodePermissionServiceImpl.saveRoleFieldPerm完成保存角色字段权限："
                + "【耗时】{}ms", endTime - startTime);
    }

    /**
     * Stores the collected data rules under the role's perm_roledatarules and perm_datarules
     * records, creating either one when missing. An empty map returns at once and leaves the
     * stored rules as they were. Inside transHandle the rules are written. The role link is saved
     * only when it is new, because an existing link already references the same perm_datarules pk.
     */
    private void saveDataRule(RolePerm rolePerm, Map<String, DataRule> entityDataRuleMap) {
        long startTime = System.currentTimeMillis();
        log.info("NoCodePermissionServiceImpl.saveDataRule开始保存数据规则：{}",
                entityDataRuleMap.keySet());
        if (CollectionUtils.isEmpty(entityDataRuleMap)) {
            return;
        }

        DynamicObject roleDataRuleObj = this.getRoleDataRules(rolePerm);
        DynamicObject dataRulesObj = this.getDataRules(rolePerm, roleDataRuleObj);

        // 数据规则
        NoCodePermImplUtils.transHandle(rolePerm, object -> {
            this.saveDataRule(rolePerm, entityDataRuleMap, dataRulesObj);

            if (!roleDataRuleObj.getDataEntityState().getFromDatabase()) {
                roleDataRuleObj.set("datarules", dataRulesObj.getPkValue());
                SaveServiceHelper.save(new DynamicObject[] {roleDataRuleObj});
            }
            return null;
        });

        // 清除数据缓存
        NoCodePermImplUtils.removeCache("perm_datarule");
        NoCodePermImplUtils.removeCache("perm_datarules");
        NoCodePermImplUtils.removeCache("perm_roledatarules");
        long endTime = System.currentTimeMillis();
        log.info("NoCodePermissionServiceImpl.saveDataRule完成保存数据规则：【耗时】{}ms",
                endTime - startTime);
    }

    /**
     * Returns the role's link record, or a new one with a generated long id bound to the role; a
     * new record is not saved here.
     */
    private DynamicObject getRoleDataRules(RolePerm rolePerm) {
        // 角色与数据规则关系
        DynamicObject roleDataRuleObj = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_roledatarules",
                NoCodePermImplUtils.getRoleFilters(NoCodePermImplUtils.toRoleIds(rolePerm)));
        if (roleDataRuleObj == null) {
            roleDataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_roledatarules");
            long roleDataRuleId = ORM.create().genLongId("perm_roledatarules");
            roleDataRuleObj.set("id", roleDataRuleId);
            roleDataRuleObj.set("role", rolePerm.getId());
            NoCodePermUtils.setDynamicObjectMaintenance(roleDataRuleObj);
        }
        return roleDataRuleObj;
    }

    /**
     * A new perm_datarules record takes the role id as its number. An existing reference is
     * reloaded by pk so that its entry rows can be edited.
     */
    private DynamicObject getDataRules(RolePerm rolePerm, DynamicObject roleDataRuleObj) {
        DynamicObject dataRulesObj = roleDataRuleObj.getDynamicObject("datarules");
        if (dataRulesObj == null) {
            dataRulesObj = BusinessDataServiceHelper.newDynamicObject("perm_datarules");
            long dataRulesId = ORM.create().genLongId("perm_datarules");
            dataRulesObj.set("id", dataRulesId);
            dataRulesObj.set("number", rolePerm.getId());
            dataRulesObj.set("name", rolePerm.getName());
            NoCodePermUtils.setDynamicObjectCommonProperty(dataRulesObj);
        } else {
            dataRulesObj = BusinessDataServiceHelper.loadSingleFromCache(
                    dataRulesObj.getPkValue(), "perm_datarules");
        }

        return dataRulesObj;
    }

    /**
     * Rebuilds the entry rows of dataRulesObj, one per entity in entityDataRuleMap. Non-custom
     * rules of the same type and entity are reused when one exists; otherwise a new perm_datarule
     * is created. Each DataRule ends up with the id of the rule it was stored under.
     */
    private void saveDataRule(RolePerm rolePerm, Map<String, DataRule> entityDataRuleMap,
                              DynamicObject dataRulesObj) {
        DynamicObjectCollection dataRulesEntity = dataRulesObj.getDynamicObjectCollection(
                "entryentity");

        List<Long> roleDataRuleIds = new ArrayList<>(dataRulesEntity.size());
        // The callback receives each removed entry row and records its datarule id, so the custom
        // rules those rows pointed to can be found.
        NoCodePermImplUtils.clearEntryEntity(dataRulesEntity,
                params -> {
                    DynamicObject entryObj = (DynamicObject) params[0];
                    roleDataRuleIds.add(entryObj.getLong("datarule_id"));
                    return roleDataRuleIds;
                });

        // count is the number of entities. The lookup that follows must run after the clearing
        // above, because it deletes this role's custom rules by the collected ids before they are
        // recreated.
        int count = entityDataRuleMap.size();

        // 实体公共数据规则，同一个实体的同一个数据规则类型做复用处理
        Map<DataRuleTypeEnum, Map<String, DynamicObject>> typeEntityDataRuleObjMap
                = this.getEntityCommonDataRuleObjMap(rolePerm.getEntityNumberPermMap().keySet(), roleDataRuleIds);

        int index = 0;
        // One id per entity is generated up front, and index advances only for new rules, so when
        // k rules are reused the last k ids are never assigned.
        long[] ids = ORM.create().genLongIds("perm_datarule", count);
        List<DynamicObject> dataRuleObjList = new ArrayList<>(count);
        long dataRuleId;
        DynamicObject dataRuleObj;
        String entityNumber;
        String emptyRule = this.getEmptyRule();
        DataRule dataRule;
        DynamicObject dataRuleAppObj = null;
        Map<Object, DynamicObject> dataRuleEntityObjMap = null;
        DynamicObject dataRulesAppObj = null;
        Map<Object, DynamicObject> dataRulesEntityObjMap = null;
        for (Map.Entry<String, DataRule> dataRuleEntry : entityDataRuleMap.entrySet()) {
            entityNumber = dataRuleEntry.getKey();
            dataRule = dataRuleEntry.getValue();
            dataRuleObj = null;
            Map<String, DynamicObject> entityDataRuleObjMap
                    = typeEntityDataRuleObjMap.get(dataRule.getType());
            if (entityDataRuleObjMap != null) {
                dataRuleObj = entityDataRuleObjMap.get(entityNumber);
            }
            if (dataRuleObj == null) {
                dataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_datarule");
                dataRuleObjList.add(dataRuleObj);

                dataRuleId = ids[index++];
                // id是通过genLongIds生成的，需要手动设置
                dataRuleObj.set("id", dataRuleId);
                // The app and entity reference objects are loaded once, using the first new rule's
                // property types, and shared by every later new rule.
                if (dataRuleAppObj == null) {
                    dataRuleAppObj = this.getDataRuleRefAppObj(rolePerm, dataRuleObj);
                }
                if (dataRuleEntityObjMap == null) {
                    dataRuleEntityObjMap = this.getDataRuleRefEntityObj(
                            entityDataRuleMap.keySet(), dataRuleObj);
                }
                this.convertDataRuleObj(dataRuleAppObj, dataRuleObj,
                        dataRuleEntityObjMap, dataRuleEntry, emptyRule);
            } else {
                dataRuleId = dataRuleObj.getLong("id");
            }

            dataRule.setId(dataRuleId);

            // 新增的数据规则
            DynamicObject dataRulesEntry = dataRulesEntity.addNew();
            // Entry rows get references of their own property types, loaded separately from the
            // rule's and again only once.
            if (dataRulesAppObj == null) {
                dataRulesAppObj = this.getDataRuleRefAppObj(rolePerm, dataRulesEntry);
            }
            if (dataRulesEntityObjMap == null) {
                dataRulesEntityObjMap = this.getDataRuleRefEntityObj(
                        entityDataRuleMap.keySet(), dataRulesEntry);
            }

            dataRulesEntry.set("bizapp", dataRulesAppObj);
            dataRulesEntry.set("entity", dataRulesEntityObjMap.get(entityNumber));
            dataRulesEntry.set("datarule", dataRuleObj);
        }
        // New rules are saved before the perm_datarules record that references them.
        if (!dataRuleObjList.isEmpty()) {
            SaveServiceHelper.save(dataRuleObjList.toArray(new DynamicObject[0]));
        }

        SaveServiceHelper.save(new DynamicObject[] {dataRulesObj});
    }

    /**
     * Fills a new perm_datarule from the DataRule: app and entity references, and the no-code rule
     * text. Number and name are "NOCODE-" plus the type value followed directly by the id. The
     * coded rule is a serialized empty condition, and isdetail is "1". It also adds one entry row
     * granting the rule to the VIEW perm item.
     */
    private void convertDataRuleObj(DynamicObject dataRuleAppObj,
                                    DynamicObject dataRuleObj,
                                    Map<Object, DynamicObject> dataRuleEntityObjMap,
                                    Map.Entry<String, DataRule> dataRuleEntry,
                                    String emptyRule) {

        long dataRuleId = dataRuleObj.getLong("id");
        dataRuleObj.set("bizapp", dataRuleAppObj);
        dataRuleObj.set("entity", dataRuleEntityObjMap.get(dataRuleEntry.getKey()));
        final DataRule dataRule = dataRuleEntry.getValue();
        String number = "NOCODE-" + dataRule.getType().getValue() + dataRuleId;
        dataRuleObj.set("number", number);
        dataRuleObj.set("name", number);
        // 存储无代码规则
        dataRuleObj.set("nocoderule", dataRule.toNoCodeRuleField());

        // 有代码规则置为空规则
        dataRuleObj.set("rule", emptyRule);
        dataRuleObj.set("isdetail", "1");

        NoCodePermUtils.setDynamicObjectCommonProperty(dataRuleObj);

        // 查询
        DynamicObjectCollection dataRuleEntryCol = dataRuleObj.getDynamicObjectCollection(
                "entryentity");
        DynamicObject dataRuleEntryObj = dataRuleEntryCol.addNew();
        dataRuleEntryObj.set("permitem", PermItemEnum.VIEW.getId());
        dataRuleEntryObj.set("datarule", dataRuleId);
    }

    /**
     * Loads entity reference objects keyed by pk, using the given entity numbers as pks and the
     * type that the object's entity property references.
     */
    private Map<Object, DynamicObject> getDataRuleRefEntityObj(
            Collection<String> entityIds, DynamicObject object) {
        DynamicObjectType refType = ((BasedataProp) object.getDynamicObjectType()
                .getProperty("entity")).getComplexType();
        return BusinessDataServiceHelper.loadFromCache(entityIds.toArray(new String[0]), refType);
    }

    /**
     * Loads the role's app as the type that the object's bizapp property references.
     */
    private DynamicObject getDataRuleRefAppObj(Role role, DynamicObject object) {
        DynamicObjectType refType = ((BasedataProp) object.getDynamicObjectType()
                .getProperty("bizapp")).getComplexType();
        return BusinessDataServiceHelper.loadSingleFromCache(role.getAppId(), refType);
    }

    /**
     * The coded rule field gets a JSON-serialized empty FilterCondition; saveDataRule builds it
     * once per call.
     */
    private String getEmptyRule() {
        FilterCondition emptyFilterCondition = new FilterCondition();
        return SerializationUtils.toJsonString(emptyFilterCondition);
    }

    /**
     * Scans every perm_datarule for the given entities. Custom rules are never indexed: those
     * referenced by this role's old entries are deleted so they can be recreated, and other custom
     * rules are skipped. Every other rule with a no-code rule is indexed by type, then by entity
     * id, for reuse. When one type and entity have several rules, the last one scanned wins.
     */
    private Map<DataRuleTypeEnum, Map<String, DynamicObject>> getEntityCommonDataRuleObjMap(
            Collection entityIds, List<Long> roleDataRuleIds) {
        Map<DataRuleTypeEnum, Map<String, DynamicObject>> typeEntityDataRuleObjMap
                = new HashMap<>(entityIds.size());
        QFilter entityFilter = new QFilter("entity", "in", entityIds);
        QFilter[] filters = new QFilter[] {entityFilter};
        Map<Object, DynamicObject> dataRuleMap = BusinessDataServiceHelper.loadFromCache(
                "perm_datarule", filters);
        long id;
        String noCodeRule;
        DataRule dataRule;
        DynamicObject entityObj;
        List<Long> deleteDataRuleIds = new ArrayList<>(roleDataRuleIds.size());
        for (Map.Entry<Object, DynamicObject> entry : dataRuleMap.entrySet()) {
            DynamicObject dataRuleObj = entry.getValue();
            entityObj = dataRuleObj.getDynamicObject("entity");
            if (entityObj == null) {
                continue;
            }
            noCodeRule = dataRuleObj.getString("nocoderule");
            if (StringUtils.isBlank(noCodeRule)) {
                continue;
            }

            dataRule = DataRule.toDataRule(noCodeRule);
            if (dataRule.getType() == DataRuleTypeEnum.CUSTOM) {
                // 自定义数据规则并且已被使用时先删除，后面会重新保存
                id = dataRuleObj.getLong("id");
                if (roleDataRuleIds.contains(id)) {
                    deleteDataRuleIds.add(id);
                }
                continue;
            }

            typeEntityDataRuleObjMap.computeIfAbsent(dataRule.getType(),
                    v -> new HashMap<>(4))
                    .put(entityObj.getString("id"), dataRuleObj);
        }

        if (!deleteDataRuleIds.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", deleteDataRuleIds);
            NoCodePermImplUtils.delete("perm_datarule", idFilter);
        }

        return typeEntityDataRuleObjMap;
    }

    /**
     * Deletes a single role with its scope and entity permissions. A null role is ignored, and a
     * blank id is recorded as an error on the role.
     */
    @Override
    public void deleteRole(Role role) {
        if (role == null) {
            return;
        }

        log.info("NoCodePermissionServiceImpl.deleteRole删除角色权限：【角色】{}", role.getId());
        if (StringUtils.isBlank(role.getId())) {
            NoCodePermImplUtils.addErrorPermResult(role, ResManager.loadKDString("角色不能为空。",
                    "NoCodePermissionServiceImpl_4",
                    "bos-mservice-permission", new Object[0]));
            return;
        }

        this.deleteRole(role, NoCodePermImplUtils.toRoleIds(role));
    }

    /**
     * Deletes every role in the fixed group that belongs to the app, together with scope and
     * entity permissions. A blank app id is recorded as an error; an app without roles deletes
     * nothing.
     */
    @Override
    public void deleteRoleByAppId(Role role) {
        if (role == null) {
            return;
        }

        log.info("NoCodePermissionServiceImpl.deleteRoleByAppId根据应用删除角色权限：【应用】{}", role.getAppId());
        if (StringUtils.isBlank(role.getAppId())) {
            NoCodePermImplUtils.addErrorPermResult(role, ResManager.loadKDString("应用不能为空。",
                    "NoCodePermissionServiceImpl_5",
                    "bos-mservice-permission", new Object[0]));
            return;
        }

        QFilter[] filters = new QFilter[] {
                this.getRoleByAppIdFilter(Collections.singletonList(role.getAppId()))};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "NoCodePermissionServiceImpl.deleteRoleByAppId.perm_role", "perm_role",
                "id", filters, "");) {
            List<String> roleIds = new ArrayList<>();
            // Collects all matching role ids before any deletion starts.
            for (Row row : dataSet) {
                roleIds.add(row.getString("id"));
            }

            this.deleteRole(role, roleIds);
        }
    }

    /**
     * Each role id maps to the same Role, so any failed delete is recorded on that one object.
     * Scope and entity permissions are removed inside transHandle before the perm_role delete
     * operation. That operation runs only if the first step left the role without errors, and
     * caches for the deleted ids are cleared afterwards.
     */
    private void deleteRole(Role role, List<String> roleIds) {
        if (CollectionUtils.isEmpty(roleIds)) {
            return;
        }

        Map<Object, IPermResult> roleMap = new HashMap<>(roleIds.size());
        for (String roleId : roleIds) {
            roleMap.put(roleId, role);
        }

        log.info("NoCodePermissionServiceImpl.deleteRole要执行删除的角色ID：{}", roleIds);
        NoCodePermImplUtils.transHandle(role, result -> {
            this.deleteRoleScope(roleIds);
            this.deleteEntityPerm(roleIds);
            return null;
        });
        if (role.isSuccess()) {
            String[] roleIdArr = roleIds.toArray(new String[0]);
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    "delete", "perm_role", roleIdArr,
                    NoCodePermImplUtils.getOperateOption());
            NoCodePermImplUtils.convertPermResult(operationResult, roleMap);

            NoCodePermImplUtils.afterOperation(
                    "perm_role", "delete", true, roleIds);
        }
    }

    /**
     * Removes every perm_userrole row of the given roles.
     */
    private void deleteRoleScope(List<String> roleIds) {
        log.info("NoCodePermissionServiceImpl.deleteRoleScope删除角色授权范围：{}", roleIds);
        NoCodePermImplUtils.delete("perm_userrole", NoCodePermImplUtils.getRoleFilter(roleIds));
    }

    /**
     * Removes function rows, data rules and hidden fields of the given roles.
     */
    private void deleteEntityPerm(List<String> roleIds) {
        // 角色权限
        this.deleteRoleFunctionPerm(roleIds);

        // 数据规则
        this.deleteRoleDataRule(roleIds);

        // 字段权限
        this.deleteRoleFieldPerm(roleIds);
    }

    private void deleteRoleFunctionPerm(List<String> roleIds) {

        log.info("NoCodePermissionServiceImpl.deleteRoleFunctionPerm删除角色功能权限：{}", roleIds);
        NoCodePermImplUtils.delete("perm_roleperm",
                NoCodePermImplUtils.getRoleIdFilter(roleIds));
    }

    /**
     * Deletes the role's link record, then the custom perm_datarule records its entries
     * referenced, then the perm_datarules record. Non-custom rules are kept because saveDataRule
     * shares them across roles by type and entity. Only the single link record returned for the
     * filter is processed.
     */
    private void deleteRoleDataRule(List<String> roleIds) {
        log.info("NoCodePermissionServiceImpl.deleteRoleDataRule删除角色数据规则：{}", roleIds);

        // 角色与数据规则关系
        DynamicObject roleDataRuleObj = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_roledatarules", NoCodePermImplUtils.getRoleFilters(roleIds));
        if (roleDataRuleObj == null) {
            return;
        }

        // The link is deleted by its loaded pk, and the chain is then followed from the same
        // in-memory object.
        NoCodePermImplUtils.delete(roleDataRuleObj.getDynamicObjectType(),
                new Object[] {roleDataRuleObj.getPkValue()});

        // 数据规则
        DynamicObject dataRulesObj = roleDataRuleObj.getDynamicObject(
                "datarules");
        if (dataRulesObj == null) {
            return;
        }

        Object dataRulesId = dataRulesObj.getPkValue();
        // Reloaded by pk so that its entry rows are available.
        dataRulesObj = BusinessDataServiceHelper.loadSingleFromCache(dataRulesId, "perm_datarules");
        if (dataRulesObj == null) {
            return;
        }

        DynamicObjectCollection dataRulesEntity = dataRulesObj.getDynamicObjectCollection(
                "entryentity");
        List<Long> dataRuleIds = new ArrayList<>(dataRulesEntity.size());
        for (DynamicObject entryObj : dataRulesEntity) {
            dataRuleIds.add(entryObj.getLong("datarule_id"));
        }
        this.deleteCustomDataRule(dataRuleIds);

        NoCodePermImplUtils.delete(dataRulesObj.getDynamicObjectType(), new Object[] {dataRulesId});
    }

    /**
     * Deletes those of the given perm_datarule ids whose no-code rule parses to the CUSTOM type;
     * blank rules and other types are kept. An empty id list returns without querying.
     */
    private void deleteCustomDataRule(List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }

        List<Long> dataRuleIds = new ArrayList<>(ids.size());

        // 数据规则
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] filters = new QFilter[] {idFilter};
        String selectProperties = "id,nocoderule";

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "NoCodePermissionServiceImpl.deleteCustomDataRule.perm_datarule",
                "perm_datarule", selectProperties, filters, "");) {
            String noCodeRule;
            DataRule dataRule;
            for (Row row : dataSet) {
                noCodeRule = row.getString("nocoderule");
                if (StringUtils.isBlank(noCodeRule)) {
                    continue;
                }

                dataRule = DataRule.toDataRule(noCodeRule);
                if (dataRule.getType() == DataRuleTypeEnum.CUSTOM) {
                    dataRuleIds.add(row.getLong("id"));
                }
            }
        }

        if (!dataRuleIds.isEmpty()) {
            idFilter = new QFilter("id", "in", dataRuleIds);
            NoCodePermImplUtils.delete("perm_datarule", idFilter);
        }
    }

    /**
     * Deletes the perm_fieldperm that the role's link points to, then the link record itself.
     */
    private void deleteRoleFieldPerm(List<String> roleIds) {
        log.info("NoCodePermissionServiceImpl.deleteRoleFieldPerm删除角色字段权限：{}", roleIds);

        DynamicObject roleFieldPermObj;
        roleFieldPermObj = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_rolefieldperm", NoCodePermImplUtils.getRoleFilters(roleIds));
        if (roleFieldPermObj == null) {
            return;
        }

        String fieldPermId = roleFieldPermObj.getString("fieldperm_id");
        NoCodePermImplUtils.delete("perm_fieldperm", new QFilter("id", "=", fieldPermId));
        NoCodePermImplUtils.delete("perm_rolefieldperm",
                new QFilter("id", "=", roleFieldPermObj.getPkValue()));
    }

    /**
     * Returns the apps where the user holds an enabled role whose manage type is ALL.
     */
    @Override
    public Set<String> getManageAppIds(long userId) {
        Set<String> userRoleIds = this.getUserRoleIds(userId);
        QFilter userManageFilter = new QFilter("appmanagetype", "=",
                AppManageTypeEnum.ALL.getValue());
        Set<String> appIds = this.getAppIdsOfRole(userRoleIds, userManageFilter);
        log.info("NoCodePermissionServiceImpl.getManageAppIds用户（{}）管理的应用有：{}",
                userId, appIds);
        return appIds;
    }

    /**
     * Collects the apps the user can use. These are the apps of roles that manage ALL or use ALL
     * or VIEW_ALL, plus every app named on the perm_roleperm detail rows of any of the user's
     * roles. A user without assigned roles gets an empty set.
     */
    @Override
    public Set<String> getUsableAppIds(long userId) {
        Set<String> usableAppIds = new HashSet<>();

        // 用户拥有的角色
        Set<String> userRoleIds = this.getUserRoleIds(userId);
        if (userRoleIds.isEmpty()) {
            return usableAppIds;
        }

        // 管理的应用有
        QFilter userManageFilter = new QFilter("appmanagetype", "=",
                AppManageTypeEnum.ALL.getValue());
        userManageFilter = userManageFilter.or(new QFilter("appusetype", "in",
                new String[] {AppUseTypeEnum.ALL.getValue(), AppUseTypeEnum.VIEW_ALL.getValue()}));
        // This pass only adds apps of enabled roles; the roleperm pass below relies on
        // getUserRoleIds having already kept enabled roles only.
        usableAppIds.addAll(this.getAppIdsOfRole(userRoleIds, userManageFilter));

        // 根据角色权限，找有权限的单据所对应的应用
        QFilter roleFilter = new QFilter("roleid", "in", userRoleIds);
        QFilter[] filters = new QFilter[] {roleFilter};
        String selectProperties = "roleperm.bizapp";
        Map<Object, DynamicObject> rolePermObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_roleperm", selectProperties, filters);

        for (Map.Entry<Object, DynamicObject> entry : rolePermObjMap.entrySet()) {
            DynamicObjectCollection rolePermDetailCol = entry.getValue()
                    .getDynamicObjectCollection("roleperm");
            for (DynamicObject rolePermDetailObj : rolePermDetailCol) {
                usableAppIds.add(rolePermDetailObj.getString(
                        "bizapp_id"));
            }
        }

        log.info("NoCodePermissionServiceImpl.getUsableAppIds用户（{}）可用的应用有：{}",
                userId, usableAppIds);
        return usableAppIds;
    }

    private Set<String> getUserRoleIds(long userId) {
        return this.getUserRoleIds(userId, new ArrayList<>(0));
    }

    /**
     * Finds ids of enabled roles in the fixed group that are assigned to the user. An assignment
     * counts either directly, with user equal to userId, or through a row whose user is 0 on one
     * of the user's departments. A non-empty appIds also restricts the role's app, and user id 0
     * returns an empty set without querying.
     */
    private Set<String> getUserRoleIds(long userId, List<String> appIds) {
        if (userId == 0) {
            return new HashSet<>(0);
        }
        // The departments include their superior ones, so an assignment on a parent org reaches
        // users of its child departments.
        Set<Long> userOrgIds = UserServiceHelper.getDepartmentIncludeSuperior(userId);
        Set<String> roleIds = new HashSet<>();

        // 自定义角色组
        QFilter groupFilter = new QFilter("role.group", "=",
                "3G8DIP1FPT8X");
        if (!CollectionUtils.isEmpty(appIds)) {
            groupFilter = groupFilter.and(new QFilter("role.bizdomain", "in", appIds));
        }
        // 是否启用
        groupFilter = groupFilter.and(new QFilter("role.enable", "=", Boolean.TRUE));

        QFilter userFilter = new QFilter("user", "=", userId);
        QFilter orgFilter = new QFilter("org", "in", userOrgIds);
        // user = 0 keeps only org rows, so another user's direct assignment in the same org is not
        // picked up.
        orgFilter = orgFilter.and(new QFilter("user", "=", 0L));
        userFilter = userFilter.or(orgFilter);
        QFilter[] filters = new QFilter[] {groupFilter, userFilter};
        String selectProperties = "role";
        Map<Object, DynamicObject> userRoleObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_userrole", selectProperties, filters);
        userRoleObjMap.entrySet().forEach(entry -> roleIds.add(
                entry.getValue().getString("role_id")));

        log.info("NoCodePermissionServiceImpl.getUserRoleIds用户（{}）在应用（{}）下拥有的角色ID：{}", userId,
                appIds, roleIds);
        return roleIds;
    }

    /**
     * Returns the app ids of enabled roles among userRoleIds that also match otherFilter; an empty
     * id set returns at once.
     */
    private Set<String> getAppIdsOfRole(Set<String> userRoleIds, QFilter otherFilter) {
        if (userRoleIds.isEmpty()) {
            return new HashSet<>(0);
        }

        Set<String> appIds = new HashSet<>();
        QFilter idFilter = new QFilter("id", "in", userRoleIds);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[] {idFilter, enableFilter, otherFilter};
        Map<Object, DynamicObject> roleObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_role", "bizdomain", filters);
        roleObjMap.entrySet().forEach(entry -> appIds.add(
                entry.getValue().getString("bizdomain_id")));
        return appIds;
    }

    /**
     * Adds a perm_bizobjapp row for each entity and app pair in the input that is not already
     * stored, then clears the cache. Stored pairs are skipped, so repeating a call adds nothing;
     * with e1/A stored, input e1 to {A, B} adds only e1/B. The returned PermResult is always the
     * empty one created here.
     */
    @Override
    public PermResult applyPerm(Map<String, Set<String>> entityAppMap) {
        PermResult permResult = new PermResult();
        log.info("NoCodePermissionServiceImpl.applyPerm申请实体权限：{}", entityAppMap);
        if (CollectionUtils.isEmpty(entityAppMap)) {
            return permResult;
        }

        Map<String, Set<String>> appliedEntityPerm = this.getAppliedEntityPerm(
                new ArrayList<>(entityAppMap.keySet()));
        DynamicObject instance;
        // 单据内码
        String entity;
        Set<String> appIds;
        Set<String> appliedAppIds;
        List<DynamicObject> addNewObjList = new ArrayList<>(entityAppMap.size());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_bizobjapp");
        for (Map.Entry<String, Set<String>> entry : entityAppMap.entrySet()) {
            entity = entry.getKey();
            appIds = entry.getValue();
            appliedAppIds = appliedEntityPerm.get(entity);
            for (String appId : appIds) {
                if (appliedAppIds != null && appliedAppIds.contains(appId)) {
                    continue;
                }

                instance = (DynamicObject) dataEntityType.createInstance();
                addNewObjList.add(instance);
                instance.set("bizobj", entity);
                instance.set("bizapp", appId);
            }
        }

        if (addNewObjList.isEmpty()) {
            return permResult;
        }
        SaveServiceHelper.save(addNewObjList.toArray(new DynamicObject[0]));

        NoCodePermImplUtils.afterOperation("perm_bizobjapp",
                "save", true, null);
        return permResult;
    }

    /**
     * Deletes perm_bizobjapp rows for the given entities. An empty or null app set deletes all
     * rows of that entity; otherwise only rows whose app is listed are deleted. For example, {e1:
     * {}} removes every e1 row and {e1: {A}} removes only e1/A. The cache is cleared only when
     * something was deleted.
     */
    @Override
    public PermResult deleteAppliedPerm(Map<String, Set<String>> entityAppMap) {
        log.info("NoCodePermissionServiceImpl.deleteAppliedPerm删除实体权限：{}", entityAppMap);
        PermResult permResult = new PermResult();
        if (CollectionUtils.isEmpty(entityAppMap)) {
            return permResult;
        }

        QFilter entityFilter = new QFilter("bizobj", "in", entityAppMap.keySet());
        QFilter[] filters = new QFilter[] {entityFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "NoCodePermissionServiceImpl.deleteAppliedPerm.perm_bizobjapp", "perm_bizobjapp",
                "id,bizobj,bizapp", filters, "")) {
            Set<String> appIds;
            List<Object> ids = new ArrayList<>(entityAppMap.size());
            for (Row row : dataSet) {
                appIds = entityAppMap.get(row.getString("bizobj"));
                // 空表示全部
                if (!CollectionUtils.isEmpty(appIds) && !appIds.contains(row.getString("bizapp"))) {
                    continue;
                }

                ids.add(row.get("id"));
            }
            if (!ids.isEmpty()) {
                QFilter idFilter = new QFilter("id", "in", ids);
                NoCodePermImplUtils.delete("perm_bizobjapp", idFilter);
                NoCodePermImplUtils.afterOperation("perm_bizobjapp",
                        "delete", true, null);
            }
        }

        return permResult;
    }

    /**
     * Maps each entity number to the ids of the apps it was applied to; entities without rows are
     * absent from the result.
     */
    @Override
    public Map<String, Set<String>> getAppliedEntityPerm(List<String> entityNumberList) {
        if (CollectionUtils.isEmpty(entityNumberList)) {
            return new HashMap<>();
        }

        Map<String, Set<String>> entityAppMap = new HashMap<>(entityNumberList.size());
        QFilter entityFilter = new QFilter("bizobj", "in", entityNumberList);
        QFilter[] filters = new QFilter[] {entityFilter};
        Map<Object, DynamicObject> objAppMap = BusinessDataServiceHelper.loadFromCache(
                "perm_bizobjapp",
                // 是对应的id，而非name
                "bizobj,bizapp", filters);
        DynamicObject obj;
        for (Map.Entry<Object, DynamicObject> entry : objAppMap.entrySet()) {
            obj = entry.getValue();
            entityAppMap.computeIfAbsent(obj.getString("bizobj_id"),
                    k -> new HashSet<>()).add(obj.getString("bizapp_id"));
        }

        return entityAppMap;
    }

    /**
     * Inverse of getAppliedEntityPerm: maps each app id to the entity numbers applied to it.
     */
    @Override
    public Map<String, Set<String>> getAppliedAppPerm(List<String> appIds) {
        if (CollectionUtils.isEmpty(appIds)) {
            return new HashMap<>();
        }

        Map<String, Set<String>> appEntityMap = new HashMap<>(appIds.size());
        QFilter entityFilter = new QFilter("bizapp", "in", appIds);
        QFilter[] filters = new QFilter[] {entityFilter};
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(
                "perm_bizobjapp",
                // 是对应的id，而非name
                "bizobj,bizapp", filters);
        objMap.entrySet().forEach(entry -> {
            appEntityMap.computeIfAbsent(entry.getValue().getString("bizapp_id"),
                    k -> new HashSet<>()).add(entry.getValue().getString("bizobj_id"));
        });
        return appEntityMap;
    }

    /**
     * Returns the applied apps of a single entity, or an empty set instead of null.
     */
    private Set<String> getAppliedApIds(String entityNumber) {
        Map<String, Set<String>> appliedEntityPerm = this.getAppliedEntityPerm(
                Collections.singletonList(entityNumber));
        Set<String> appliedApIds = appliedEntityPerm.get(entityNumber);
        return appliedApIds == null ? new HashSet<>(0) : appliedApIds;
    }

    /**
     * Returns the permission item ids the user holds on the entity. The user's roles from the
     * allowed apps are merged, and if the merger reports full rights every PermItemEnum id is
     * returned. Otherwise the items come from the custom roles' perm_roleperm rows for the forms
     * that mergeForms relates to entityNumber. User id 0 or a blank entity gives an empty set.
     */
    @Override
    public Set<String> getPermItems(long userId, String appId, String entityNumber) {
        log.info("NoCodePermissionServiceImpl.getPermItems参数：【userId】{}【appId】{}【entityNumber】{}",
                userId, appId, entityNumber);
        if (userId == 0 || StringUtils.isBlank(entityNumber)) {
            return new HashSet<>(0);
        }

        NoCodeRolePermMerger merger = new NoCodeRolePermMerger(
                this.getRoles(userId, appId, entityNumber));
        merger.merge();
        Map<String, Role> customRoleMap = merger.getCustomRoleMap();
        if (merger.isAll()) {
            log.info("NoCodePermissionServiceImpl.getPermItems拥有全部权限项：【appId】{}【entityNumber】{}",
                    appId, entityNumber);
            return PermItemEnum.getIds();
        }

        if (customRoleMap.isEmpty()) {
            log.info("NoCodePermissionServiceImpl.getPermItems没有任何权限项：【appId】{}【entityNumber】{}",
                    appId, entityNumber);
            return new HashSet<>(0);
        }
        Set<String> permItems = new HashSet<>(PermItemEnum.values().length);
        this.getPermItems(appId, merger.mergeForms(entityNumber), customRoleMap, null, permItems);
        return permItems;
    }

    /**
     * Scans the custom roles' perm_roleperm rows, keeping those whose entity is in entityNumbers
     * and, when appId is set, whose app equals it. Matching items go into permItems and, grouped
     * by the row's role id, into rolePermItemMap. Either output may be null to skip it.
     */
    private void getPermItems(String appId, Set<String> entityNumbers,
                              Map<String, Role> customRoleMap,
                              Map<String, List<String>> rolePermItemMap,
                              Set<String> permItems) {
        QFilter roleFilter = new QFilter("roleid", "in", customRoleMap.keySet());
        QFilter[] filters = new QFilter[] {roleFilter};
        String selectProperties = "roleperm.permitem,roleperm.bizapp,roleperm.entity,roleperm.droleid";
        Map<Object, DynamicObject> rolePermObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_roleperm", selectProperties, filters);

        for (Map.Entry<Object, DynamicObject> entry
                : rolePermObjMap.entrySet()) {
            DynamicObjectCollection rolePermDetailCol = entry.getValue().getDynamicObjectCollection("roleperm");
            for (DynamicObject rolePermDetailObj : rolePermDetailCol) {
                if (!entityNumbers.contains(rolePermDetailObj.getString("entity_id"))) {
                    continue;
                }

                if (StringUtils.isNotBlank(appId) && !Objects.equals(appId,
                        rolePermDetailObj.getString("bizapp_id"))) {
                    continue;
                }
                String permItem = rolePermDetailObj.getString("permitem_id");
                if (rolePermItemMap != null) {
                    rolePermItemMap.computeIfAbsent(
                            rolePermDetailObj.getString("droleid"), v -> new ArrayList<>()).add(permItem);
                }

                if (permItems != null) {
                    permItems.add(permItem);
                }
            }
        }
        log.info("NoCodePermissionServiceImpl.getPermItems权限项：【appId】{}【entityNumber】{}【"
                        + "角色权限项】{}", appId, entityNumbers, rolePermItemMap == null ? permItems
                : rolePermItemMap);
    }

    /**
     * Returns the data-rule filter for the VIEW item.
     */
    @Override
    public QFilter getDataRuleFilter(long userId, String appId, String entityNumber) {
        return this.getDataRuleFilter(userId, appId, entityNumber, null);
    }

    /**
     * A blank appId searches the entity's own app and every applied app.
     */
    @Override
    public QFilter getDataRuleFilter(long userId, String entityNumber, PermItemEnum permItem) {
        return this.getDataRuleFilter(userId, "", entityNumber, permItem);
    }

    /**
     * A null permItem defaults to VIEW. The result is that item's entry from getDataRuleFilters,
     * so null means no restriction.
     */
    private QFilter getDataRuleFilter(long userId, String appId,
                                      String entityNumber, PermItemEnum permItem) {
        if (permItem == null) {
            permItem = PermItemEnum.VIEW;
        }
        Map<String, QFilter> dataRuleFilters = this.getDataRuleFilters(userId, appId,
                entityNumber, Collections.singletonList(permItem.getId()));
        return dataRuleFilters.get(permItem.getId());
    }

    /**
     * A blank app id admits every app allowed for the entity.
     */
    @Override
    public Map<String, QFilter> getDataRuleFilters(long userId, String entityNumber,
                                                   List<String> permItemIds) {
        return this.getDataRuleFilters(userId, "", entityNumber, permItemIds);
    }

    /**
     * Builds one QFilter per requested perm item: null means no row restriction, and
     * getNoPermissionFilter means no access. Any other value is the OR of the no-code rules of the
     * roles holding that item. Full rights give null for all items and no custom roles give no
     * access for all. Items no custom role holds get no access; the rest are unrestricted when no
     * role has data rules for the forms.
     */
    private Map<String, QFilter> getDataRuleFilters(
            long userId, String appId, String entityNumber, List<String> permItemIds) {
        log.info("NoCodePermissionServiceImpl.getDataRuleFilter参数：【userId】{}【appId】{}【"
                        + "entityNumber】{}【permItem】{}", userId, appId,
                entityNumber, permItemIds);
        // Missing input gives an empty map, which differs from both null and no-access entries.
        if (userId == 0 || StringUtils.isBlank(entityNumber) || CollectionUtils.isEmpty(permItemIds)) {
            return new HashMap<>();
        }

        Map<String, QFilter> permItemFilterMap = new HashMap<>(permItemIds.size());
        NoCodeRolePermMerger merger = new NoCodeRolePermMerger(this.getRoles(userId, appId, entityNumber));
        merger.merge();
        Map<String, Role> customRoleMap = merger.getCustomRoleMap();
        // Null values are stored explicitly so callers can tell "unrestricted" from "not
        // computed".
        if (merger.isAll()) {
            log.info("NoCodePermissionServiceImpl.getDataRuleFilter拥有全部数据权限。");
            permItemIds.forEach(permItemIdValue -> {
                permItemFilterMap.put(permItemIdValue, null);
            });
            return permItemFilterMap;
        }

        if (customRoleMap.isEmpty()) {
            permItemIds.forEach(permItemIdValue -> {
                permItemFilterMap.put(permItemIdValue, NoCodePermImplUtils.getNoPermissionFilter());
            });

            // 全部无权限
            log.info("NoCodePermissionServiceImpl.getDataRuleFilter没有任何数据权限。");
            return permItemFilterMap;
        }

        // key：角色，value：权限项
        Set<String> entityNumbers = merger.mergeForms(entityNumber);
        Map<String, List<String>> rolePermItemMap = new HashMap<>(customRoleMap.size());
        Set<String> hasPermItemIds = new HashSet<>(PermItemEnum.values().length);
        // Fills rolePermItemMap per role and hasPermItemIds with all held items; these are then
        // narrowed to the requested ones. For example, held {view, edit} with requested [view,
        // print] leave {view}, and print gets no access.
        this.getPermItems(appId, entityNumbers, customRoleMap, rolePermItemMap, hasPermItemIds);

        // 没有的权限项设置为无权限过滤条件
        hasPermItemIds.retainAll(permItemIds);
        permItemIds.forEach(permItemIdValue -> {
            if (!hasPermItemIds.contains(permItemIdValue)) {
                permItemFilterMap.put(permItemIdValue, NoCodePermImplUtils.getNoPermissionFilter());
            }
        });
        if (hasPermItemIds.isEmpty()) {
            return permItemFilterMap;
        }

        // Only custom roles with a perm_datarules link take part in the rule lookup below.
        Map<Long, String> dataRulesRoleMap = this.getDataRulesRoleMap(customRoleMap);

        Map<String, List<DataRule>> roleDataRuleMap = null;
        if (!dataRulesRoleMap.isEmpty()) {
            roleDataRuleMap = this.getRoleDataRuleMap(appId, entityNumbers, dataRulesRoleMap);
        }
        if (CollectionUtils.isEmpty(roleDataRuleMap)) {
            hasPermItemIds.forEach(permItemIdValue -> {
                permItemFilterMap.put(permItemIdValue, null);
            });

            log.info("NoCodePermissionServiceImpl.getDataRuleFilter自定义角色没有配置数据规则："
                    + permItemFilterMap);
            return permItemFilterMap;
        }

        List<String> hasRolePermItemIds;
        Set<String> rules;
        // Per item, roles without that item are ignored. An ALL rule, or a VIEW_ALL rule on VIEW
        // or one of its sub items, makes the item unrestricted. Otherwise the non-blank rules of
        // all qualifying roles are collected and joined with OR, so each extra role widens access.
        for (String permItemId : hasPermItemIds) {
            rules = new HashSet<>();

            // 一个用户下的角色的数据权限，取其中的最大值
            for (Map.Entry<String, List<DataRule>> roleEntry : roleDataRuleMap.entrySet()) {
                hasRolePermItemIds = rolePermItemMap.get(roleEntry.getKey());
                // 当前角色没有该权限项，就跳过
                if (hasRolePermItemIds == null || !hasRolePermItemIds.contains(permItemId)) {
                    continue;
                }

                List<DataRule> dataRuleList = roleEntry.getValue();
                for (DataRule dataRule : dataRuleList) {
                    if (dataRule.getType() == DataRuleTypeEnum.ALL) {
                        permItemFilterMap.put(permItemId, null);
                        // break only leaves this role's rule list; later roles are still scanned
                        // but cannot replace the null set here.
                        break;
                    }

                    if (this.isViewAllFilter(dataRule, permItemId)) {
                        permItemFilterMap.put(permItemId, null);
                        break;
                    }

                    if (StringUtils.isNotBlank(dataRule.getNoCodeRule())) {
                        rules.add(dataRule.getNoCodeRule());
                    }
                }
            }

            // containsKey, rather than a null check, keeps the explicit null set by ALL or
            // VIEW_ALL. With no collected rules, convertDataRuleFilter also yields null.
            if (!permItemFilterMap.containsKey(permItemId)) {
                permItemFilterMap.put(permItemId, this.convertDataRuleFilter(entityNumber, rules));
            }
        }

        log.info("NoCodePermissionServiceImpl.getDataRuleFilter权限项数据规则过滤条件： " + permItemFilterMap);
        return permItemFilterMap;
    }

    /**
     * Maps each perm_datarules id to its role id; if two roles reference the same record, the last
     * one read is kept.
     */
    private Map<Long, String> getDataRulesRoleMap(Map<String, Role> customRoleMap) {
        Map<Long, String> dataRulesRoleMap = new HashMap<>(customRoleMap.size());

        // 数据规则与角色的关联
        QFilter roleFilter = new QFilter("role", "in", customRoleMap.keySet());
        QFilter[] filters = new QFilter[] {roleFilter};
        Map<Object, DynamicObject> permDataRulesObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_roledatarules",
                "role,datarules", filters);
        DynamicObject permDataRulesObj;
        for (Map.Entry<Object, DynamicObject> entry
                : permDataRulesObjMap.entrySet()) {
            permDataRulesObj = entry.getValue();
            dataRulesRoleMap.put(permDataRulesObj.getLong("datarules_id"),
                    permDataRulesObj.getString("role_id"));
        }
        return dataRulesRoleMap;
    }

    /**
     * Parses, per role, the rules referenced by its perm_datarules entries whose entity is in
     * entityNumbers and whose app equals appId when one is given. Entries without a rule reference
     * are skipped, and roles with no matching entry are left out of the map.
     */
    private Map<String, List<DataRule>> getRoleDataRuleMap(
            String appId, Set<String> entityNumbers, Map<Long, String> dataRuleRoleMap) {
        Map<String, List<DataRule>> roleDataRuleMap = new HashMap<>(dataRuleRoleMap.size());
        QFilter idFilter = new QFilter("id", "in", dataRuleRoleMap.keySet());
        QFilter[] filters = new QFilter[] {idFilter};
        String selectProperties = "entryentity.datarule,entryentity.bizapp,entryentity.entity";
        Map<Object, DynamicObject> dataRulesObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_datarules", selectProperties, filters);
        String roleId;
        DataRule dataRule;
        DynamicObjectCollection entryEntityObjCol;
        DynamicObject dataRuleObj;
        for (Map.Entry<Object, DynamicObject> entry
                : dataRulesObjMap.entrySet()) {
            DynamicObject dataRulesObj = entry.getValue();
            roleId = dataRuleRoleMap.get(dataRulesObj.getPkValue());

            entryEntityObjCol = dataRulesObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryEntityObj : entryEntityObjCol) {
                if (!entityNumbers.contains(entryEntityObj.getString("entity_id"))) {
                    continue;
                }
                if (StringUtils.isNotBlank(appId) && !Objects.equals(appId,
                        entryEntityObj.getString("bizapp_id"))) {
                    continue;
                }

                dataRuleObj = entryEntityObj.getDynamicObject("datarule");
                if (dataRuleObj == null) {
                    continue;
                }

                dataRule = DataRule.toDataRule(dataRuleObj.getString("nocoderule"));
                roleDataRuleMap.computeIfAbsent(roleId, v -> new ArrayList<>()).add(dataRule);
            }
        }
        return roleDataRuleMap;
    }

    /**
     * A VIEW_ALL rule counts as unrestricted only for VIEW itself or the items PermItemEnum lists
     * as VIEW's sub items.
     */
    private boolean isViewAllFilter(DataRule dataRule, String permItemId) {
        if (dataRule.getType() != DataRuleTypeEnum.VIEW_ALL) {
            return false;
        }

        if (!Objects.equals(permItemId, PermItemEnum.VIEW.getId())
                && !PermItemEnum.getSubPermItemMap().get(PermItemEnum.VIEW.getId())
                .contains(permItemId)) {
            return false;
        }

        return true;
    }
    /**
     * Joins with OR the QFilters that NoCodeRuntimeService builds from each rule for the entity.
     * Rules that yield null are skipped, and null is returned for an empty set or when no rule
     * yields a filter.
     */
    private QFilter convertDataRuleFilter(String entityNumber, Set<String> rules) {
        if (CollectionUtils.isEmpty(rules)) {
            return null;
        }

        QFilter noCodeFilter;
        QFilter dataRuleFilter = null;
        final NoCodeRuntimeService noCodeRuntimeService
                = ServiceFactory.getService(NoCodeRuntimeService.class);
        for (String rule : rules) {
            noCodeFilter = noCodeRuntimeService.getQFilter(entityNumber, rule);
            if (noCodeFilter == null) {
                continue;
            }

            if (dataRuleFilter == null) {
                dataRuleFilter = noCodeFilter;
            } else {
                dataRuleFilter = dataRuleFilter.or(noCodeFilter);
            }
        }
        return dataRuleFilter;
    }

    /**
     * Returns, per perm item, the properties the user may not see on the entity. A property is
     * hidden only when every role with field permissions hides it for that item. A custom role
     * without field permissions that still has function rows for the entity lifts all
     * restrictions. Full rights, no custom roles, no field-permission records or no matching rule
     * rows all give an empty map.
     */
    @Override
    public Map<String, Set<String>> getNoPermProperties(long userId, String appId, String entityNumber) {
        log.info("NoCodePermissionServiceImpl.getNoPermProperties参数：【userId】{}【appId】{}【entityNumber】{}",
                userId, appId, entityNumber);
        if (userId == 0 || StringUtils.isBlank(entityNumber)) {
            return new HashMap<>(0);
        }

        List<Role> roleList = this.getRoles(userId, appId, entityNumber);
        NoCodeRolePermMerger merger = new NoCodeRolePermMerger(roleList, true, true);
        merger.merge();
        Map<String, Role> customRoleMap = merger.getCustomRoleMap();
        if (merger.isAll() || customRoleMap.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, Map<String, Set<String>>> permItemRolePropertiesMap
                = new HashMap<>(customRoleMap.size());
        // getFieldPermIds removes the roles that have field permissions from customRoleMap, so the
        // existence check that follows only sees roles without any.
        Map<String, Set<String>> fieldPermRoleMap = this.getFieldPermIds(customRoleMap,
                permItemRolePropertiesMap);
        if (fieldPermRoleMap.isEmpty() ||
                this.isEntityCustomRoleExists(entityNumber, customRoleMap)) {
            return new HashMap<>(0);
        }

        boolean notExistsFieldPermRecord = true;
        QFilter idFilter = new QFilter("id", "in", fieldPermRoleMap.keySet());
        QFilter[] filters = new QFilter[] {idFilter};
        String selectFields = "id,fieldrule.permitem,fieldrule.fieldname,fieldrule.entitytype,fieldrule.bizapp,fieldrule.rowcondition";
        Map<Object, DynamicObject> fieldPermObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_fieldperm", selectFields, filters);
        for (Map.Entry<Object, DynamicObject> entry : fieldPermObjMap.entrySet()) {
            DynamicObject fieldPermObj = entry.getValue();
            String id = fieldPermObj.getString("id");
            Set<String> roleIds = fieldPermRoleMap.get(id);
            if (roleIds == null) {
                continue;
            }

            DynamicObjectCollection detailObjCol = fieldPermObj.getDynamicObjectCollection("fieldrule");
            for (DynamicObject detailObj : detailObjCol) {
                // Only rows carrying the row condition written by saveRoleFieldPerm, for this
                // entity and for appId when one is given, are counted.
                if (!Objects.equals(detailObj.getString("rowcondition"), "10")
                        || !Objects.equals(detailObj.getString("entitytype_id"), entityNumber)
                        || (StringUtils.isNotBlank(appId)
                        && !Objects.equals(detailObj.getString("bizapp_id"), appId))) {
                    continue;
                }

                String permItemId = detailObj.getString("permitem_id");
                Map<String, Set<String>> rolePropertiesMap = permItemRolePropertiesMap.get(permItemId);
                if (rolePropertiesMap == null) {
                    // 可能为空
                    continue;
                }

                String property = detailObj.getString("fieldname");
                for (String roleId : roleIds) {
                    Set<String> properties = rolePropertiesMap.get(roleId);
                    if (properties != null) {
                        properties.add(property);
                        notExistsFieldPermRecord = false;
                    }
                }
            }
        }

        // If no row added a property, an empty map is returned even though empty per-role sets
        // were seeded.
        return notExistsFieldPermRecord
                ? new HashMap<>(0) : this.getNoPermProperties(permItemRolePropertiesMap);
    }

    /**
     * Returns true when any of the given roles has a perm_roleperm row for the entity.
     */
    private boolean isEntityCustomRoleExists(String entityNumber, Map<String, Role> customRoleMap) {
        if (customRoleMap.isEmpty()) {
            return false;
        }

        QFilter entityFilter = new QFilter("roleperm.entity", "=", entityNumber);
        QFilter roleFilter = new QFilter("roleperm.droleid", "in", customRoleMap.keySet());
        QFilter[] filters = new QFilter[] {entityFilter, roleFilter};
        return QueryServiceHelper.exists("perm_roleperm", filters);
    }

    /**
     * Maps each perm_fieldperm id to the roles linked to it, and removes those roles from
     * customRoleMap. For each such role it also seeds an empty property set under every
     * PermItemEnum id. This way a role that hides nothing for an item still takes part in the
     * intersection and clears it.
     */
    private Map<String, Set<String>> getFieldPermIds(
            Map<String, Role> customRoleMap, Map<String, Map<String, Set<String>>> rolePermItemPropertiesMap) {
        Map<String, Set<String>> fieldPermRoleMap = new HashMap<>();
        QFilter roleFilter = new QFilter("role", "in", customRoleMap.keySet());
        QFilter[] filters = new QFilter[] {roleFilter};
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(
                "perm_rolefieldperm",
                "role,fieldperm", filters);
        for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
            DynamicObject obj = entry.getValue();
            String roleId = obj.getString("role_id");
            String fieldPermId = obj.getString("fieldperm_id");
            fieldPermRoleMap.computeIfAbsent(fieldPermId, v -> new HashSet<>()).add(roleId);
            customRoleMap.remove(roleId);

            // 权限字段权限项没有要自己构造空值
            for (PermItemEnum permItemEnum : PermItemEnum.values()) {
                Map<String, Set<String>> rolePropertiesMap = rolePermItemPropertiesMap.computeIfAbsent(
                        permItemEnum.getId(), v -> new HashMap<>(customRoleMap.size()));
                rolePropertiesMap.put(roleId, new HashSet<>());
            }
        }
        return fieldPermRoleMap;
    }

    /**
     * Intersects the hidden-property sets of all roles for each perm item; role A hiding {p,q} and
     * role B hiding {q} gives {q}. Items with an empty result are left out. A non-empty result is
     * also copied to the item's sub items from PermItemEnum, and retainAll narrows the first
     * role's set in place.
     */
    private Map<String, Set<String>> getNoPermProperties(
            Map<String, Map<String, Set<String>>> permItemRolePropertiesMap) {
        Map<String, Set<String>> noPermPropertyMap = new HashMap<>(PermItemEnum.values().length);

        // 下级权限
        Map<String, List<String>> subPermItemMap = PermItemEnum.getSubPermItemMap();
        for (Map.Entry<String, Map<String, Set<String>>> permItemEntry
                : permItemRolePropertiesMap.entrySet()) {
            Set<String> properties = null;
            Map<String, Set<String>> rolePropertiesMap = permItemEntry.getValue();
            for (Map.Entry<String, Set<String>> ruleEntry : rolePropertiesMap.entrySet()) {
                if (properties == null) {
                    properties = ruleEntry.getValue();
                } else {
                    // 都没权限的才是没权限的
                    properties.retainAll(ruleEntry.getValue());

                    // 减少循环
                    if (properties.isEmpty()) {
                        break;
                    }
                }
            }

            if (CollectionUtils.isEmpty(properties)) {
                continue;
            }

            String permItemId = permItemEntry.getKey();
            noPermPropertyMap.put(permItemId, properties);

            // 把下级权限也加上
            List<String> subPermItemIds = subPermItemMap.get(permItemId);
            if (!CollectionUtils.isEmpty(subPermItemIds)) {
                for (String subPermItemId : subPermItemIds) {
                    noPermPropertyMap.put(subPermItemId, properties);
                }
            }
        }

        if (!noPermPropertyMap.isEmpty()) {
            log.info("NoCodePermissionServiceImpl.getNoPermProperties操作下无权限的属性："
                    + noPermPropertyMap);
        }
        return noPermPropertyMap;
    }
    /**
     * Maps app id, then entity number, to the perm items the user's roles hold. An empty inner map
     * means every entity of the app, which roles that manage ALL or use ALL produce. Other roles
     * contribute their perm_roleperm rows, limited to permItemIds when that list is non-empty.
     */
    @Override
    public Map<String, Map<String, Set<String>>> getAuthorizedAppEntityNumbers(
            long userId, List<String> permItemIds) {

        List<Role> roleList = this.getRoleByUserId(userId);
        if (CollectionUtils.isEmpty(roleList)) {
            return new HashMap<>(0);
        }
        int roleCount = roleList.size();
        Map<String, Map<String, Set<String>>> appEntityPermItemMap = new HashMap<>(roleCount);

        // key：应用，value：该应用下有权限的所有角色
        Map<String, List<String>> appRoleMap = new HashMap<>(roleCount);
        for (Role role : roleList) {
            // This check comes before hasAllEntityPerm, so any role with full rights marks its app
            // even if partial roles of the app came earlier.
            if (AppManageTypeEnum.ALL == role.getAppManageType()
                    || AppUseTypeEnum.ALL == role.getAppUseType()) {
                // 空值表示拥有应用下全部单据权限
                appEntityPermItemMap.put(role.getAppId(), new HashMap<>(0));
                continue;
            }

            // A later role in an app already marked full is skipped, and the role ids collected
            // for that app so far are dropped.
            if (this.hasAllEntityPerm(role.getAppId(), appEntityPermItemMap)) {
                // 应用已有全部权限时，不再按单据授权
                appRoleMap.remove(role.getAppId());
                continue;
            }

            appRoleMap.computeIfAbsent(role.getAppId(),
                    v -> new ArrayList<>(roleCount)).add(role.getId());
        }
        if (appRoleMap.isEmpty()) {
            return appEntityPermItemMap;
        }

        List<String> authorizedRoleIds = new ArrayList<>(roleCount);
        for (Map.Entry<String, List<String>> entry : appRoleMap.entrySet()) {
            authorizedRoleIds.addAll(entry.getValue());
        }

        if (authorizedRoleIds.isEmpty()) {
            return appEntityPermItemMap;
        }

        QFilter roleFilter = new QFilter("roleid", "in", authorizedRoleIds);
        QFilter[] filters = new QFilter[] {roleFilter};
        String selectFields = "roleperm.bizapp,roleperm.entity,roleperm.permitem";
        Map<Object, DynamicObject> rolePermObjMap = BusinessDataServiceHelper.loadFromCache(
                "perm_roleperm", selectFields, filters);
        rolePermObjMap.entrySet().forEach(entry -> {
            DynamicObjectCollection rolePermDetailCol = entry.getValue()
                    .getDynamicObjectCollection("roleperm");
            for (DynamicObject rolePermDetailObj : rolePermDetailCol) {
                String appId = rolePermDetailObj.getString("bizapp_id");
                // return ends this lambda call, so once one row's app is marked full, the
                // remaining detail rows of this perm_roleperm record are not read.
                if (this.hasAllEntityPerm(appId, appEntityPermItemMap)) {
                    return;
                }

                String permItemId = rolePermDetailObj.getString("permitem_id");

                // 空则表示全部权限项
                if (!CollectionUtils.isEmpty(permItemIds) && !permItemIds.contains(permItemId)) {
                    continue;
                }

                String entityNumber = rolePermDetailObj.getString("entity_id");
                Map<String, Set<String>> entityPermItemMap = appEntityPermItemMap.computeIfAbsent(
                        appId, v -> new HashMap<>());
                entityPermItemMap.computeIfAbsent(entityNumber, v -> new HashSet<>()).add(permItemId);
            }
        });

        return appEntityPermItemMap;
    }

    /**
     * Returns true only when the app is present with an empty entity map, the marker for full
     * rights.
     */
    private boolean hasAllEntityPerm(
            String appId, Map<String, Map<String, Set<String>>> appEntityNumberMap) {
        Map<String, Set<String>> entityPermItemMap = appEntityNumberMap.get(appId);
        if (entityPermItemMap != null && entityPermItemMap.isEmpty()) {

            // 拥有所有实体权限
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the items against every app the entity may be used in: its own app and every app it
     * was applied to. An item that is true for any app stays true. The loop stops at the first app
     * after which every item is true; e.g. for {view, edit}, app A grants view and app B then
     * grants edit, so it ends after B. App order follows the HashSet.
     */
    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNumber, Set<String> pPermItems) {
        log.info("NoCodePermissionServiceImpl.checkMultiPermItemInfos参数：【userId】{}【entityNumber】{}【permItems】{}",
                userId, entityNumber, pPermItems);
        if (userId == 0 || StringUtils.isBlank(entityNumber) || CollectionUtils.isEmpty(pPermItems)) {
            return new HashMap<>(0);
        }

        // 任一应用有权限即为有权限
        Set<String> allCheckPermAppIds = new HashSet<>(8);
        // The owning app is resolved from the form number, independently of the applied apps read
        // next.
        String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
        allCheckPermAppIds.add(originalAppId);
        List<String> entityNumbers = new ArrayList<>(1);
        entityNumbers.add(entityNumber);
        Map<String, Set<String>> appliedEntityPerm = this.getAppliedEntityPerm(entityNumbers);
        for (Map.Entry<String, Set<String>> entry : appliedEntityPerm.entrySet()) {
            allCheckPermAppIds.addAll(entry.getValue());
        }

        Map<String, Boolean> permItemMap = new HashMap<>(pPermItems.size());
        for (String appId : allCheckPermAppIds) {
            Map<String, Boolean> appPermItemMap = this.checkMultiPermItemInfos(userId, appId, entityNumber, pPermItems);
            boolean isAllPermItemAuthorized = true;
            Boolean hasPermission;
            for (Map.Entry<String, Boolean> entry : appPermItemMap.entrySet()) {
                hasPermission = permItemMap.get(entry.getKey());
                if (hasPermission != null && hasPermission) {
                    continue;
                }

                hasPermission = entry.getValue();
                permItemMap.put(entry.getKey(), hasPermission);
                if (!hasPermission) {
                    isAllPermItemAuthorized = false;
                }
            }

            if (isAllPermItemAuthorized) {
                break;
            }
        }
        return permItemMap;
    }

    /**
     * Items that are not PermItemEnum ids are always true. No-code items start false and become
     * true only if getPermItems returns them for this user, app and entity.
     */
    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(
            long userId, String appId, String entityNumber, Set<String> pPermItems) {
        log.info("NoCodePermissionServiceImpl.checkMultiPermItemInfos参数：【userId】{}【appId】{}【"
                        + "entityNumber】{}【permItems】{}", userId, appId,
                entityNumber, pPermItems);
        if (userId == 0 || StringUtils.isBlank(entityNumber) || CollectionUtils.isEmpty(pPermItems)) {
            return new HashMap<>(0);
        }

        Map<String, Boolean> permItemMap = new HashMap<>(pPermItems.size());
        Set<String> ids = PermItemEnum.getIds();
        boolean hasNoCodePermItem = false;
        for (String permItem : pPermItems) {
            if (ids.contains(permItem)) {
                // 有无代码权限项
                hasNoCodePermItem = true;

                // 无代码设置时先设置为无权限，有权限时再设置为有权限
                permItemMap.put(permItem, Boolean.FALSE);
            } else {
                permItemMap.put(permItem, Boolean.TRUE);
            }
        }
        // A blank appId returns here, so no-code items stay false in this overload.
        if (!hasNoCodePermItem || StringUtils.isBlank(appId)) {
            // 只有应用非空才校验无代码权限
            return permItemMap;
        }

        // 传了应用，只校验当前单据对应的应用的权限项
        Set<String> permItemSet = this.getPermItems(userId, appId, entityNumber);
        if (CollectionUtils.isEmpty(permItemSet)) {
            return permItemMap;
        }

        Boolean hasPermission;
        String permItem;
        for (Map.Entry<String,Boolean> entry : permItemMap.entrySet()) {
            permItem = entry.getKey();
            // remove both tests membership and reports whether the item was present.
            hasPermission = permItemSet.remove(permItem);
            if (!hasPermission) {
                continue;
            }

            // 自己有的权限项才返回有权限
            permItemMap.put(permItem, Boolean.TRUE);
        }

        return permItemMap;
    }

    /**
     * Maps every pk to true; the other parameters are not read and sbNotMatchTips is left
     * untouched. An empty pk list gives an empty map.
     */
    @Override
    public Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object>
            pkIds, StringBuilder sbNotMatchTips) {
        if (CollectionUtils.isEmpty(pkIds)) {
            return new HashMap<>(0);
        }

        // 暂不校验操作规则，全部返回有权限
        Map<Object, Boolean> pkPermissionMap = new HashMap<>(pkIds.size());
        for (Object pk : pkIds) {
            pkPermissionMap.put(pk, Boolean.TRUE);
        }

        return pkPermissionMap;
    }
}
