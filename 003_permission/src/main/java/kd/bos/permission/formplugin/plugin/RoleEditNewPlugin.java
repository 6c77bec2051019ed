/*
 * Edits one role in a form and holds the edits in the page cache until save writes them to the
 * database. Field permissions are cached as JSON keyed "entityNum@appId", each key holding a list
 * of field rows. Data permissions follow the old data-rule model and are cached under the entity
 * tree node id, each as a two-element array of filter JSON and status. Deleting a role takes three
 * steps: delete(roleId) checks the role and asks for confirmation, confirmCallBack dispatches on
 * the callback id, and deleteRole runs deleteRoleById inside one transaction. Hooks of
 * AssignPermPlugin are overridden to read and write these caches.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.formplugin.constant.form.RoleEditNewConst;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 通用角色编辑插件：一个角色的基本信息、功能权限、字段权限与数据权限（页面缓存中编辑，保存时写库），
 * 以及新增、删除角色。
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements RoleEditNewConst {

    /** 角色删除后清理它的全部授权数据：功能、字段、数据权限、数据规则、用户与用户组的分配，最后删除角色。 */
    public static boolean deleteRoleById(String roleId) {
        // All deletes share one required transaction. Any exception marks it for rollback, so no
        // rows are removed and the method returns false.
        try (TXHandle h = TX.required()) {
            try {
                // The linked field-permission and data-permission ids are read before the link
                // rows are deleted below, because those rows are the only path from the role to
                // them.
                List<Object> fieldPermIds = linkedIds("perm_rolefieldperm", "fieldperm", roleId);
                List<Object> dataPermIds = linkedIds("perm_roledataperm", "datapermid", roleId);
                // Each delete runs only when there are ids, so no "in" filter is built from an
                // empty list.
                if (!fieldPermIds.isEmpty()) {
                    DeleteServiceHelper.delete("perm_fieldperm", new QFilter[] {new QFilter("id", "in", fieldPermIds)});
                }
                if (!dataPermIds.isEmpty()) {
                    DeleteServiceHelper.delete("perm_dataperm", new QFilter[] {new QFilter("id", "in", dataPermIds)});
                }
                // perm_roleperm refers to the role through "roleid", while the five link entities
                // in the loop use "role".
                DeleteServiceHelper.delete("perm_roleperm", new QFilter[] {new QFilter("roleid", "=", roleId)});
                for (String entity : new String[] {"perm_rolefieldperm", "perm_roledataperm", "perm_roledatarules", "perm_userrole", "perm_usrgrprole"}) {
                    DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("role", "=", roleId)});
                }
                // The role row goes last, after every row that points to it.
                DeleteServiceHelper.delete("perm_role", new QFilter[] {new QFilter("id", "=", roleId)});
            } catch (Exception e) {
                h.markRollback();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the refField values of the role's rows in linkEntity. Empty values are skipped and
     * duplicates are kept; the values are typed as Object so they can feed an "in" QFilter
     * directly.
     */
    private static List<Object> linkedIds(String linkEntity, String refField, String roleId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(linkEntity, refField, new QFilter[] {new QFilter("role", "=", roleId)})) {
            if (StringUtils.isNotEmpty(row.getString(refField))) {
                ids.add(row.getString(refField));
            }
        }
        return ids;
    }

    /** 扩展应用返回其原应用id，原应用返回自身。 */
    protected String getOriginalAppId(String appId) {
        // A null or empty id is returned unchanged, with no lookup.
        if (StringUtils.isEmpty(appId)) {
            return appId;
        }
        // The relation map is read with the given id. If extension app "A1" maps to " O1 ", the
        // result is "O1" after trimming; if there is no entry or the entry is blank, "A1" itself
        // is returned.
        String originalAppId = AppHelper.getExtAppAndOrgnlAppRel(appId).get(appId);
        return StringUtils.isBlank(originalAppId) ? appId : originalAppId.trim();
    }

    /** 外部以页面参数指定了所属应用（SCP 除外）。 */
    protected boolean ifSetCustomAppNumFilter() {
        // The app number comes from the form's show parameter; the value "SCP" counts the same as
        // no value.
        String appNum = permPageCacheUtil.get("FormShowParam_appNum");
        return StringUtils.isNotEmpty(appNum) && !"SCP".equals(appNum);
    }

    /** 应用管理员只能选择其管辖的应用；超级用户或未缓存管辖应用时不限制。 */
    protected QFilter getAdminChargeAppQFilter() {
        String adminChargeApps = permPageCacheUtil.get("pageCache_adminChargeApp");
        // Returns null, meaning no restriction, for a super user or when no charge list is cached.
        // Otherwise the cached JSON list of app ids, such as ["a","b"], becomes the filter id in
        // (a, b).
        if (StringUtils.isEmpty(adminChargeApps) || PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            return null;
        }
        return new QFilter("id", "in", SerializationUtils.fromJsonString(adminChargeApps, List.class));
    }

    /** 适用用户类型下拉：已启用的用户类型，预置的在前。 */
    protected void initUserTypeMulCombo() {
        List<ComboItem> items = new ArrayList<>();
        // Sorting by "ispreset desc" puts preset types first, then orders by number. The type id
        // serves as both the item id and the item value.
        for (DynamicObject userType : QueryServiceHelper.query("bos_usertype", "id,name",
                new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)}, "ispreset desc,number")) {
            ComboItem item = new ComboItem();
            item.setId(userType.getString("id"));
            item.setValue(userType.getString("id"));
            item.setCaption(new LocaleString(userType.getString("name")));
            items.add(item);
        }
        ((ComboEdit) this.getControl("type")).setComboItems(items);
    }

    /** 从角色的功能权限中移除实体节点时，清掉这些实体在页面缓存中的字段权限与数据权限。 */
    protected void clearCache(List<Map<String, Object>> checkedNodes) {
        // The two caches use different keys: field permissions are keyed entityNum@appId built
        // from the node id, while data permissions use the node id itself. Only nodes whose id
        // contains "#entity" are removed.
        Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
        Map<String, Object> dataPermCache = loadAllEntityDataPermFromPageCache();
        for (Map<String, Object> node : checkedNodes) {
            String nodeId = String.valueOf(node.get("id"));
            if (!nodeId.contains("#entity")) {
                continue;
            }
            fieldPermCache.remove(AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId) + "@" + AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId));
            // The data-permission cache is null when it was never initialised. In that case it is
            // neither edited nor written back.
            if (dataPermCache != null) {
                dataPermCache.remove(nodeId);
            }
        }
        permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(fieldPermCache));
        if (dataPermCache != null) {
            permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(dataPermCache));
        }
    }

    protected void newRole() {
        // Resets the model, drops the custom page cache, reloads the function tree with no role id
        // and empties the field-permission list. The new role therefore starts with none of the
        // previous role's edits.
        getModel().createNewData();
        permPageCacheUtil.removeAllCustomCache();
        userFuncPermTreeUtil.loadRolePermFromDB(null);
        clearAllEntryRow("list_fieldperm");
    }

    protected void delete() {
        delete((String) getModel().getValue(FIELD_ROLEID));
    }

    /** 已禁用的角色不能删除；其余的经确认后删除。 */
    protected void delete(String roleId) {
        // A null result means the role id has no row in perm_role, so the cannot-delete message is
        // shown. An enable value of "0" stops the delete before any confirmation is asked.
        DynamicObject role = QueryServiceHelper.queryOne("perm_role", "enable", new QFilter[] {new QFilter("id", "=", roleId)});
        if (role == null) {
            getView().showErrorNotification(RoleEditNewConst.getINFO_CANT_DEL());
            return;
        }
        if ("0".equals(role.getString("enable"))) {
            getView().showErrorNotification(RoleEditNewConst.getINFO_DEL_DISABLE());
            return;
        }
        // Nothing is deleted here. The delete happens only when confirmCallBack receives Yes with
        // CALLBACKID_DEL.
        getView().showConfirm(ResManager.loadKDString("删除后将无法恢复，确认要删除当前角色吗？", "RoleEditNewPlugin_0", SYSTEM_TYPE),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DEL, this));
    }

    protected void deleteRole() {
        // When deleteRoleById returns false, its transaction has been rolled back; the error is
        // shown and the view stays open. On success the view closes.
        if (!deleteRoleById((String) getModel().getValue(FIELD_ROLEID))) {
            getView().showErrorNotification(ResManager.loadKDString("删除失败！", "RoleEditNewPlugin_1", SYSTEM_TYPE));
            return;
        }
        getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The base handler runs first. Any answer other than Yes ends handling for all three
        // callback ids.
        super.confirmCallBack(e);
        if (e.getResult() != MessageBoxResult.Yes) {
            return;
        }
        if (CALLBACKID_DEL.equals(e.getCallBackId())) {
            deleteRole();
        } else if (CALLBACKID_ISNEWROLE.equals(e.getCallBackId())) {
            newRole();
        } else if (CALLBACKID_UPDATE_CHECK.equals(e.getCallBackId())) {
            // The data is marked unchanged before closing, which discards the unsaved edits.
            getModel().setDataChanged(false);
            getView().close();
        }
    }

    /** 角色的功能权限：右侧功能权限树上的权限项，整体替换。 */
    protected void saveFuncPerm(String roleId, StringBuilder msg) {
        // This is a full replacement: every stored row for the role is deleted, then one new
        // header is saved with one entry per item from getCurPermData. An empty tree saves a
        // header with no entries.
        DeleteServiceHelper.delete("perm_roleperm", new QFilter[] {new QFilter("roleid", "=", roleId)});
        DynamicObject rolePerm = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
        rolePerm.set("roleid", roleId);
        DynamicObjectCollection rows = rolePerm.getDynamicObjectCollection("roleperm");
        for (Map<String, String> data : userFuncPermTreeUtil.getCurPermData()) {
            DynamicObject row = rows.addNew();
            row.set("bizapp", data.get("appId"));
            row.set("entity", data.get("entityNumber"));
            row.set("permitem", data.get("permItemId"));
        }
        SaveServiceHelper.save(new DynamicObject[] {rolePerm});
    }

    @Override
    protected void reloadCache(String id) {
        // The id argument is ignored; every permission cache is cleared.
        PermissionServiceHelper.clearAllCache();
    }

    // ----------------字段权限--------------------

    /** 字段权限树选中实体后，按缓存（没有时读库）刷新字段权限列表。 */
    protected void refreshFieldPermList(String cacheKey) {
        // The key is built as entityInfo[1] + "@" + entityInfo[0], so index 1 holds the entity
        // number and index 0 the app id. Null means no entity is in focus, and the list is left as
        // it is.
        String[] entityInfo = getFocusEntityInfo(cacheKey);
        if (entityInfo == null) {
            return;
        }
        String entityKey = entityInfo[1] + "@" + entityInfo[0];
        // The changed flag is captured before the rows are cleared and refilled, and reset
        // afterwards only if it was false. Loading the list therefore never counts as an edit.
        boolean dataChanged = getModel().getDataChanged();
        clearAllEntryRow("list_fieldperm");
        Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
        // The database is read only the first time an entity is visited. Later visits use the
        // cache, so unsaved edits survive switching between entities.
        if (fieldPermCache.get(entityKey) == null) {
            fieldPermCache = getFieldPermInfoFromData(fieldPermCache, entityKey);
            setFieldPermInfoToCache(fieldPermCache);
        }
        fillFieldPermListByInfo(entityKey, fieldPermCache);
        if (!dataChanged) {
            setDataChanged(false);
        }
    }

    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap,
            String entityKey) {
        return getFieldPermInfoFromData(fieldPermInfoMap, entityKey, (String) getModel().getValue(FIELD_ROLEID));
    }

    /** 从库中读取角色在一个实体（entityNum@appId）上的字段权限。 */
    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap,
            String entityKey, String roleId) {
        // If either value is empty, the map is returned unchanged.
        if (StringUtils.isEmpty(roleId) || StringUtils.isEmpty(entityKey)) {
            return fieldPermInfoMap;
        }
        // The key is split at its first '@', so "bd_material@app1" gives "bd_material" and "app1".
        // The key must contain '@'.
        String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
        String appId = entityKey.substring(entityKey.indexOf('@') + 1);
        List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(EntityMetadataCache.getDataEntityType(entityNum));
        // Rows are appended to any list already cached under the key.
        List<Map<String, String>> rows = fieldPermInfoMap.computeIfAbsent(entityKey, k -> new ArrayList<>());
        // All of the role's field rules are queried, then filtered in memory to this entity and
        // app.
        for (DynamicObject fieldRow : QueryServiceHelper.query("perm_rolefieldperm",
                "fieldperm.fieldrule.fieldname,fieldperm.fieldrule.entitytype,fieldperm.fieldrule.bizapp,fieldperm.fieldrule.rowcondition",
                new QFilter[] {new QFilter("role", "=", roleId)})) {
            if (!entityNum.equals(fieldRow.getString("fieldperm.fieldrule.entitytype"))
                    || !appId.equals(fieldRow.getString("fieldperm.fieldrule.bizapp"))) {
                continue;
            }
            String fieldNum = fieldRow.getString("fieldperm.fieldrule.fieldname");
            String rowCondition = fieldRow.getString("fieldperm.fieldrule.rowcondition");
            Map<String, String> fieldInfo = new HashMap<>();
            fieldInfo.put("fieldperm_fieldnum", fieldNum);
            fieldInfo.put("fieldperm_fieldname", findFieldName(fieldInfoList, fieldNum));
            fieldInfo.put("fieldperm_rowcondition", rowCondition);
            // rowCondition "10" sets not-allow-query and not-allow-edit both to "true". "20" sets
            // them to "false" and "true". Any other value sets both to "false".
            fieldInfo.put("fieldperm_not_allow_query", String.valueOf("10".equals(rowCondition)));
            fieldInfo.put("fieldperm_not_allow_edit", String.valueOf("10".equals(rowCondition) || "20".equals(rowCondition)));
            rows.add(fieldInfo);
        }
        return fieldPermInfoMap;
    }

    /** 角色已配置字段权限的实体（entityNum@appId）。 */
    protected List<String> getFieldPermInfoFromDataSetUp(String roleId) {
        List<String> entityKeys = new ArrayList<>();
        if (StringUtils.isEmpty(roleId)) {
            return entityKeys;
        }
        for (DynamicObject row : QueryServiceHelper.query("perm_rolefieldperm", "fieldperm.fieldrule.entitytype,fieldperm.fieldrule.bizapp",
                new QFilter[] {new QFilter("role", "=", roleId)})) {
            String entityKey = row.getString("fieldperm.fieldrule.entitytype") + "@" + row.getString("fieldperm.fieldrule.bizapp");
            // Duplicate keys are dropped and the first-seen order is kept.
            if (!entityKeys.contains(entityKey)) {
                entityKeys.add(entityKey);
            }
        }
        return entityKeys;
    }

    @Override
    protected void fillFieldPermListBySelField(Map<String, Object> map) {
        Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
        // The changed flag is recorded here, after the cache is written back.
        fillFieldPermListByEntityCache(map, "tree_fieldperm", fieldPermCache);
        setFieldPermInfoToCache(fieldPermCache);
        recordDataChangeFlag();
    }

    protected void delFieldPermListBySelField(List<String> forDelFields) {
        Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
        delFieldPermListByEntityCache(forDelFields, null, "tree_fieldperm", fieldPermCache);
        setFieldPermInfoToCache(fieldPermCache);
    }

    @Override
    protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey, Object value) {
        Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
        modifyFieldPermCacheByEntity(fieldPermCache, entityNum + "@" + appId, fieldNum, entryFieldKey, value);
        setFieldPermInfoToCache(fieldPermCache);
    }

    /** 把页面缓存中的字段权限写入角色的字段权限（功能权限树上已没有的实体不保存）。 */
    @Override
    protected void saveFieldPerm(String roleId) {
        Map<String, List<Map<String, String>>> cacheMap = getFieldPermInfoFromCache();
        // Cache entries whose entity key is no longer returned by getAllEntityKey for the
        // field-permission tree are removed before saving.
        cacheMap.keySet().retainAll(getAllEntityKey("tree_fieldperm"));
        DynamicObject[] roleFieldPerms = BusinessDataServiceHelper.load("perm_rolefieldperm", "role,fieldperm",
                new QFilter[] {new QFilter("role", "=", roleId)});
        // When nothing is cached and nothing is stored, there is nothing to write.
        if (cacheMap.isEmpty() && roleFieldPerms.length == 0) {
            return;
        }
        // The first stored link row is reused; a new one is created only when the role has none.
        DynamicObject roleFieldPerm = roleFieldPerms.length > 0 ? roleFieldPerms[0] : BusinessDataServiceHelper.newDynamicObject("perm_rolefieldperm");
        roleFieldPerm.set("role", roleId);
        List<String> forDelFieldPerm = new ArrayList<>();
        List<String> forDelRoleFieldPerm = new ArrayList<>();
        DynamicObject fieldPerm = saveFieldPermObj(roleFieldPerm, cacheMap, forDelFieldPerm, forDelRoleFieldPerm, "fieldperm", "fieldperm.id");
        // When no field rules remain, the field permission and its link row are both queued for
        // deletion.
        if (fieldPerm.getDynamicObjectCollection("fieldrule").isEmpty()) {
            forDelFieldPerm.add(fieldPerm.getString("id"));
            forDelRoleFieldPerm.add(roleFieldPerm.getString("id"));
        }
        // Empty ids are dropped. If any ids remain, the rows are deleted and the method returns
        // without saving.
        forDelRoleFieldPerm.removeIf(StringUtils::isEmpty);
        if (!forDelRoleFieldPerm.isEmpty()) {
            DeleteServiceHelper.delete("perm_rolefieldperm", new QFilter[] {new QFilter("id", "in", forDelRoleFieldPerm)});
            DeleteServiceHelper.delete("perm_fieldperm", new QFilter[] {new QFilter("id", "in", forDelFieldPerm)});
            return;
        }
        // The field permission is saved first so the link row can refer to the saved object.
        SaveServiceHelper.save(new DynamicObject[] {fieldPerm});
        roleFieldPerm.set("fieldperm", fieldPerm);
        SaveServiceHelper.save(new DynamicObject[] {roleFieldPerm});
    }

    // ----------------数据权限（老数据权限）--------------------

    @Override
    protected void initializeDataPermCache() {
        // The cache is seeded with an empty map only when old data rules are enabled and no cache
        // exists yet. From then on, loadAllEntityDataPermFromPageCache returns a map instead of
        // null.
        if (hasEnableOldDataRule && StringUtils.isEmpty(permPageCacheUtil.get("dataPermCache"))) {
            permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(new HashMap<>()));
        }
    }

    /** 数据权限树点击节点：先记下上一个实体的过滤条件，再显示当前实体的。 */
    protected void refreshFilterGridByTreeNodeClick(String previousFocusNodeId) {
        String focusNodeId = dataPermTreeView.getTreeState().getFocusNodeId();
        // The add button shows only when the focused node is an entity node.
        PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm",
                focusNodeId != null && focusNodeId.contains("#entity"));
        if (focusNodeId == null || focusNodeId.equals(previousFocusNodeId)) {
            refreshFilterGrid();
            return;
        }
        // The order matters. recordPreviousDataPerm reads the stored previous node before the new
        // focus overwrites it, so the filter being left is saved under the node it belongs to.
        recordPreviousDataPerm();
        refreshFilterGrid();
        permPageCacheUtil.put("pagecache_dataperm_previous_focusNode", focusNodeId);
    }

    @Override
    protected void recordPreviousDataPerm() {
        String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
        // Nothing is recorded unless old data rules are enabled and the previous focus was an
        // entity node.
        if (!hasEnableOldDataRule || previousFocusNodeId == null || !previousFocusNodeId.contains("#entity")) {
            return;
        }
        Map<String, Object> ruleMap = loadAllEntityDataPermFromPageCache();
        if (ruleMap == null) {
            ruleMap = new HashMap<>();
        }
        // The map gets an "orgId" entry holding a one-element array with null before it is passed
        // on.
        ruleMap.put("orgId", new String[] {null});
        checkAndUpdateDataPermStatus(previousFocusNodeId, ruleMap);
    }

    @Override
    protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String orgId) {
        Map<String, Object> ruleMap = loadAllEntityDataPermFromPageCache();
        if (ruleMap == null) {
            ruleMap = new HashMap<>();
        }
        // The entry is stored as {filter JSON, status} under the node id returned by
        // getRealPreviousFoucusNodeId.
        ruleMap.put(getRealPreviousFoucusNodeId(focusNodeId), new String[] {dataPermJson, dataStatus});
        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
    }

    /** 页面缓存中各实体节点的数据权限：节点id -> {过滤条件, 状态}。 */
    @Override
    protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
        String json = permPageCacheUtil.get("dataPermCache");
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        // A JSON round trip turns each String[] into a List, so this loop converts Lists back. For
        // example, ["{...}", "UPDATE"] becomes a String[] with those two elements; null elements
        // stay null. The method returns null when the cache is absent or empty.
        Map<String, Object> ruleMap = (Map<String, Object>) SerializationUtils.fromJsonString(json, Map.class);
        for (Iterator<Map.Entry<String, Object>> it = ruleMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Object> entry = it.next();
            if (entry.getValue() instanceof List) {
                entry.setValue(((List<?>) entry.getValue()).stream().map(v -> v == null ? null : v.toString()).toArray(String[]::new));
            }
        }
        return ruleMap;
    }

    protected String loadDataPermFromDb(String focusNodeId, String roleId) {
        // Returns null when the node or role is empty or the role has no data permissions.
        // Otherwise the lookup passes every one of the role's data-permission ids together with
        // the entity key taken from the node.
        if (StringUtils.isEmpty(focusNodeId) || StringUtils.isEmpty(roleId)) {
            return null;
        }
        List<String> dataPermIds = new ArrayList<>();
        for (Object id : linkedIds("perm_roledataperm", "datapermid", roleId)) {
            // The cast holds because linkedIds stores the results of getString.
            dataPermIds.add((String) id);
        }
        if (dataPermIds.isEmpty()) {
            return null;
        }
        return queryDataPermDetailById(dataPermIds,
                AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId) + "@" + AllFuncPermTreeUtil.getAppIdFromNodeId(focusNodeId));
    }

    /** 新建的数据权限与角色的关联。 */
    protected void insertObjDataPerm(DynamicObject dataPermDObj, java.util.Set<DynamicObject> forInsertObjDataPermObj, String roleId) {
        DynamicObject roleDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_roledataperm");
        roleDataPerm.set("role", roleId);
        roleDataPerm.set("datapermid", dataPermDObj.getString("id"));
        // The link row is only added to the caller's set; saving it is left to the caller.
        forInsertObjDataPermObj.add(roleDataPerm);
    }

    /** 角色已配置数据权限的实体（entityNum@appId）。 */
    protected List<String> getDataPermInfoFromDataSetUp(String roleId) {
        List<String> entityKeys = new ArrayList<>();
        // An empty role id yields an empty list. Each data-permission row adds its key, and
        // duplicates are not removed.
        List<Object> dataPermIds = StringUtils.isEmpty(roleId) ? new ArrayList<>() : linkedIds("perm_roledataperm", "datapermid", roleId);
        if (CollectionUtils.isEmpty(dataPermIds)) {
            return entityKeys;
        }
        for (DynamicObject row : QueryServiceHelper.query("perm_dataperm", "entitytypelist.entitytype,entitytypelist.bizapp",
                new QFilter[] {new QFilter("id", "in", dataPermIds)})) {
            entityKeys.add(row.getString("entitytypelist.entitytype") + "@" + row.getString("entitytypelist.bizapp"));
        }
        return entityKeys;
    }
}
