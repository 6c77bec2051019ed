/*
 * Shows one operation-role change record stored in t_perm_log_diff_oprinfo. initialize filters
 * five user and role lists by the log id. afterCreateNewData fills the header fields from show
 * parameters and the attribute columns from that row. afterBindData loads the before and after
 * filter rules into filter grids built on the record's entity. Each step reads the eventId show
 * parameter the same way, and a missing eventId gives log id 0.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.formplugin.utils.PermLogCommUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.util.StringUtils;

/**
 * 功能概述：
 * 界面或操作角色formPlugin
 */
public class PermLogOperationRolePlugin extends AbstractFormPlugin {

    /**
     * Keys of the list controls that get the perm_logid filter in addSetFilterListeners.
     */
    private static final String SUPERVISOR = "supervisor";

    private static final String USERS = "users";

    private static final String EXC_USER = "exc_user";

    private static final String USER_GROUP = "user_group";

    private static final String EXT_ROLE = "role";

    /**
     * Column of each list that is matched against the log id.
     */
    private static final String PERM_LOGID = "perm_logid";

    private static final String EVENT_ID = "eventid";

    private static final String EVENT_TYPE = "eventtype";

    private static final String OPERATION_TIME = "operationtime";

    private static final String ENTITY_NAME = "entityname";

    private static final String APP_NAME = "appname";

    private static final String ISPUBLIC = "ispublic";

    private static final String ISPRESET = "ispreset";

    private static final String ISPUBLIC_AFTER = "ispublic_after";

    private static final String ISPRESET_AFTER = "ispreset_after";

    private static final String DESC = "desc";

    /**
     * The old_ and new_ keys name model fields. fillBasicInformation writes each query result
     * straight to the model field with the same key.
     */
    private static final String OLD_ROLENAME = "old_rulename";

    private static final String OLD_OPERATION = "old_operation";

    private static final String OLD_OPERATIONCODE = "old_operationcode";

    private static final String OLD_ENABLE = "old_enable";

    private static final String NEW_ROLENAME = "new_rulename";

    private static final String NEW_OPERATION = "new_operation";

    private static final String NEW_OPERATIONCODE = "new_operationcode";

    private static final String NEW_ENABLE = "new_enable";

    /**
     * This key is removed from the rule query result, so only the rule entries are left to match
     * grid controls.
     */
    private static final String ENTITY_ID = "entityId";

    /**
     * OLD_RULE and NEW_RULE double as FilterGrid control keys, because fillFilterGrid looks up
     * controls by result key.
     */
    private static final String OLD_RULE = "old_rule";

    private static final String NEW_RULE = "new_rule";

    @Override
    public void initialize() {
        super.initialize();
        // The filters are set during initialize, so the lists load only rows for this log record.
        addSetFilterListeners();
    }

    /**
     * 数据绑定完成后，事件触发
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 变更日志单据变更后的ID，用于对日志表的查询
        String eventId = (String)this.getView().getFormShowParameter().getCustomParam("eventId");
        // 将单据变更id转换为Long类型，后续用于对日志表的查询
        Long logId = 0L;
        // Long.valueOf throws NumberFormatException for a non-numeric eventId, and nothing here
        // catches it.
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }

        Map selectField = new HashMap(8);
        selectField.put(OLD_RULE, "frule");
        selectField.put(NEW_RULE, "frule_after");
        selectField.put(ENTITY_ID, "fentity_id");

        Map<String, String> results = PermLogUtil.selectSingleFromInfo(selectField, logId, "t_perm_log_diff_oprinfo");

        if (results != null) {
            // After removal only old_rule and new_rule remain, and each one fills the grid with
            // the same key.
            String entityId = results.remove(ENTITY_ID);
            fillFilterGrid(results,entityId);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Header and attribute fields are filled here. The rule grids are filled later, in
        // afterBindData.
        fillBasicInformation();
    }

    /**
     * 动态设置过滤条件
     */
    private void addSetFilterListeners() {
        String eventId = (String)this.getView().getFormShowParameter().getCustomParam("eventId");
        // 将单据变更id转换为Long类型
        Long logId = 0L;
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }
        QFilter qFilter = new QFilter(PERM_LOGID, "=", logId);
        List<BillList> billLists = new ArrayList<>(8);
        billLists.add(this.getControl(SUPERVISOR));
        billLists.add(this.getControl(USERS));
        billLists.add(this.getControl(EXC_USER));
        billLists.add(this.getControl(USER_GROUP));
        billLists.add(this.getControl(EXT_ROLE));
        PermLogCommUtil.setFilter(billLists,qFilter);
    }

    /**
     * 填充单据基础字段：变更单据号、变更类型、变更时间等
     */
    private void fillBasicInformation() {
        // 填充变更单据号
        this.getModel().setValue(EVENT_ID, this.getView().getFormShowParameter().getCustomParam("number"));
        // 填充变更类型
        this.getModel().setValue(EVENT_TYPE, this.getView().getFormShowParameter().getCustomParam("type"));
        // 填充操作时间
        this.getModel().setValue(OPERATION_TIME, this.getView().getFormShowParameter().getCustomParam("operTime"));


        // 变更日志单据变更后的ID，用于对日志表的查询
        String eventId = (String)this.getView().getFormShowParameter().getCustomParam("eventId");
        // 将单据变更id转换为Long类型，后续用于对日志表的查询
        Long logId = 0L;
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }

        Map selectField = new HashMap(8);
        selectField.put(ENTITY_NAME, "fentity_name");
        selectField.put(APP_NAME, "fapp_name");
        selectField.put(ISPUBLIC, "fispublic");
        selectField.put(ISPRESET, "fispreset");
        selectField.put(ISPUBLIC_AFTER, "fispublic_after");
        selectField.put(ISPRESET_AFTER, "fispreset_after");
        selectField.put(OLD_ENABLE, "fobjenabled");
        selectField.put(OLD_OPERATION, "foperation");
        selectField.put(OLD_OPERATIONCODE, "foperation_key");
        selectField.put(OLD_ROLENAME, "fname");

        selectField.put(NEW_ENABLE, "fobjenabled_after");
        selectField.put(NEW_OPERATION, "foperation_after");
        selectField.put(NEW_OPERATIONCODE, "foperation_key_after");
        selectField.put(NEW_ROLENAME, "fname_after");

        Map<String, String> results = PermLogUtil.selectSingleFromInfo(selectField, logId, "t_perm_log_diff_oprinfo");

        // With no row, the attribute fields stay blank, but the description handling below still
        // runs.
        if (results != null && results.size() > 0) {
            // 如果当前值为空显示变更后的值
            String isPublic = results.get(ISPUBLIC);
            // Only the before ispublic value is checked. If it is empty, as for a role that did
            // not exist before, both flags are shown from the after columns. A value of "0" maps
            // to 否 and anything else to 是; for example, ispublic "" with ispublic_after "1" shows
            // 是.
            if (StringUtils.isEmpty(isPublic)) {
                String isPublicField = results.get(ISPUBLIC_AFTER).equals("0") ? ResManager.loadKDString("否", "PermLogOperationRolePlugin_0", "bos-permission-log-formplugin", new Object[0]) : ResManager.loadKDString("是", "PermLogOperationRolePlugin_1", "bos-permission-log-formplugin", new Object[0]);
                String isPresetField = results.get(ISPRESET_AFTER).equals("0") ? ResManager.loadKDString("否", "PermLogOperationRolePlugin_0", "bos-permission-log-formplugin", new Object[0]) : ResManager.loadKDString("是", "PermLogOperationRolePlugin_1", "bos-permission-log-formplugin", new Object[0]);
                this.getModel().setValue(ISPUBLIC, isPublicField);
                this.getModel().setValue(ISPRESET, isPresetField);
            } else {
                String isPublicField = results.get(ISPUBLIC).equals("0") ? ResManager.loadKDString("否", "PermLogOperationRolePlugin_0", "bos-permission-log-formplugin", new Object[0]) : ResManager.loadKDString("是", "PermLogOperationRolePlugin_1", "bos-permission-log-formplugin", new Object[0]);
                String isPresetField = results.get(ISPRESET).equals("0") ? ResManager.loadKDString("否", "PermLogOperationRolePlugin_0", "bos-permission-log-formplugin", new Object[0]) : ResManager.loadKDString("是", "PermLogOperationRolePlugin_1", "bos-permission-log-formplugin", new Object[0]);
                this.getModel().setValue(ISPUBLIC, isPublicField);
                this.getModel().setValue(ISPRESET, isPresetField);
            }

            for (Map.Entry<String, String> result : results.entrySet()) {
                String key = result.getKey();
                // The four flag keys are skipped because they were set above; the _after keys have
                // no model field written here.
                if (key.equals(ISPUBLIC) || key.equals(ISPRESET) || key.equals(ISPUBLIC_AFTER) || key.equals(ISPRESET_AFTER)) {
                    continue;
                }
                String value = result.getValue();
                // The enable flags are turned into text: "1" becomes 启用 and any other non-empty
                // value, such as "0", becomes 禁用. An empty value is written as it is.
                if ((key.equals(OLD_ENABLE) || key.equals(NEW_ENABLE)) && StringUtils.isNotEmpty(value)) {
                    value = value.equals("1") ? ResManager.loadKDString("启用", "PermLogOperationRolePlugin_2", "bos-permission-log-formplugin", new Object[0]) : ResManager.loadKDString("禁用", "PermLogOperationRolePlugin_3", "bos-permission-log-formplugin", new Object[0]);
                }

                this.getModel().setValue(key, value);
            }
        }

        String desc = (String) this.getView().getFormShowParameter().getCustomParam("op_desc");
        // With no op_desc parameter the desc field is hidden and the view refreshed instead of
        // showing an empty value.
        if (StringUtils.isEmpty(desc)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{DESC});
            this.getView().updateView();
            return;
        }

        this.getModel().setValue(DESC, desc);
    }

    /**
     * 从json中填充过滤规则
     *
     * @param jsonMap
     */
    private void fillFilterGrid(Map<String, String> jsonMap,String entityId) {
        if (jsonMap == null) {
            return;
        }
        if (StringUtils.isEmpty(entityId)){
            // A record without an entity id falls back to bos_billorgtpl for the grid's entity and
            // columns.
            entityId = "bos_billorgtpl";
        }
        for (Map.Entry<String, String> map : jsonMap.entrySet()) {
            String value = map.getValue();
            String key = map.getKey();

            // An empty rule leaves its grid unconfigured, but the grid is still refreshed below.
            if (StringUtils.isNotEmpty(value)) {
                // The result key is used as the control key, so only the grid keys may remain in
                // jsonMap.
                FilterGrid filterGrid = (FilterGrid) this.getView().getControl(key);
                filterGrid.setEntityNumber(entityId);

                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                // The filter columns come from the entity metadata, trimmed by removeExtraColumn,
                // and are set before the condition value.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
                List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
                PermCommonUtil.removeExtraColumn(filterColumns,entityType);
                filterGrid.setFilterColumns(filterColumns);

                // The stored rule JSON is turned back into a FilterCondition and shown as the
                // grid's value.
                FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(value, FilterCondition.class);
                filterGrid.SetValue(filterCondition);
            }

            this.getView().updateView(key);
        }
    }
}
