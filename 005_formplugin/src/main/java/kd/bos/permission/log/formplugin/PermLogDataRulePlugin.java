/*
 * Drives the data-rule operation log page. afterCreateNewData copies the event's number, type,
 * time and rule identifiers from the show parameters into the model, then adds the entity name and
 * id read from t_perm_log_diff_drinfo. afterBindData reads the rule JSON from before and after the
 * change out of the same table and shows each in its own filter grid, built against that entity's
 * fields. At initialize, the users list is filtered to rows of the current log id.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.formplugin.utils.PermLogCommUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.util.StringUtils;

/**
 * description: 数据规则操作日志内容层插件
 * @see:kd.bos.permission.log.formplugin
 */

public class PermLogDataRulePlugin extends AbstractFormPlugin {

    private static final String USERS = "users";

    private static final String PERM_LOGID = "perm_logid";

    private static final String ENTITY_ID = "fentity_id";

    private static final String BASIC_INFO = "basic_info";

    private static final String EVENT_ID = "eventid";

    private static final String OPERATION_TYPE = "operation_type";

    private static final String ITEM_NAME = "item_name";

    private static final String ITEM_NUMBER = "item_number";

    private static final String OPERATION_TIME = "operation_time";

    private static final String RULE_NUM = "rule_num";

    private static final String RULE_NAME = "rule_name";

    /**
     * OLD_RULE and NEW_RULE also serve as the keys of the two FilterGrid controls that
     * fillFilterGrid looks up.
     */
    private static final String OLD_RULE = "old_rule";

    private static final String NEW_RULE = "new_rule";

    @Override
    public void initialize() {
        super.initialize();
        addSetFilterListeners();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 数据规则过虑条件比较特殊，这里单独处理
        String eventId = (String) this.getView().getFormShowParameter().getCustomParam("eventId");
        Long logId = 0L;
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }
        // Keys are the names the results come back under, and values are table columns: frule for
        // the old rule, frule_after for the new one, plus the entity id.
        Map<String, String> selectField = new HashMap<>(8);
        selectField.put(OLD_RULE, "frule");
        selectField.put(NEW_RULE, "frule_after");
        selectField.put(ENTITY_ID, ENTITY_ID);
        // A null result leaves both grids untouched.
        Map<String, String> results = PermLogUtil.selectSingleFromInfo(selectField, logId, "t_perm_log_diff_drinfo");

        if (results != null) {
            // 将实体ID从map中移除，剩余的规则逐个填入过滤控件
            fillFilterGrid(results,results.remove(ENTITY_ID));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 填写数据规则日志的基本内容
        fillBasicInformation();
    }

    private void addSetFilterListeners() {
        String eventId = (String) this.getView().getFormShowParameter().getCustomParam("eventId");
        Long logId = 0L;
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }
        // Every users row must belong to this log id. Without an eventId the id is 0, and a
        // present eventId must be numeric.
        QFilter qFilter = new QFilter(PERM_LOGID, "=", logId);
        List<BillList> billLists = new ArrayList<>(1);
        billLists.add( this.getControl(USERS));

        PermLogCommUtil.setFilter(billLists, qFilter);
    }

    /**
     * 描述：填写日志基础信息
     */
    private void fillBasicInformation() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String eventId = (String)formShowParameter.getCustomParam("eventId");
        Long logId = 0L;
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }
        // Header fields come straight from custom parameters, e.g. rule_num from itemNumber and
        // rule_name from itemName.
        getModel().setValue(EVENT_ID, formShowParameter.getCustomParam("number"));
        getModel().setValue(OPERATION_TYPE, formShowParameter.getCustomParam("type"));
        getModel().setValue(OPERATION_TIME, formShowParameter.getCustomParam("operTime"));
        getModel().setValue(RULE_NUM, formShowParameter.getCustomParam("itemNumber"));
        getModel().setValue(RULE_NAME, formShowParameter.getCustomParam("itemName"));
        // 取出数据规则基础信息,只需要entityname和entityid
        Map<String, String> selectField = new HashMap<>(8);
        // Result keys are model field names, so each returned value can be set on the model
        // directly: item_name from fentity_name and item_number from fentity_id.
        selectField.put(ITEM_NAME, "fentity_name");
        selectField.put(ITEM_NUMBER, "fentity_id");
        Map<String, String> results = PermLogUtil.selectSingleFromInfo(selectField, logId, "t_perm_log_diff_drinfo");
        // No record leaves the two entity fields empty, while the header fields set above stay
        // filled.
        if (results == null || results.size() <= 0) {
            return;
        }
        for (Map.Entry<String, String> result : results.entrySet()) {
            String key = result.getKey();
            String value = result.getValue();
            getModel().setValue(key, value);
        }
    }

    private void fillFilterGrid(Map<String, String> jsonMap,String entityId) {
        if (jsonMap == null) {
            return;
        }
        // Without an entity id, the grids are built against bos_billorgtpl.
        if (StringUtils.isEmpty(entityId)) {
            entityId = "bos_billorgtpl";
        }
        for (Map.Entry<String, String> map : jsonMap.entrySet()) {
            String value = map.getValue();
            String key = map.getKey();
            // A rule with empty JSON skips grid setup, but its control is still refreshed below.
            if (StringUtils.isNotEmpty(value)) {
                // The map key doubles as the FilterGrid control key, so the entries here are
                // old_rule and new_rule.
                FilterGrid filterGrid = this.getView().getControl(key);
                filterGrid.setEntityNumber(entityId);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
                GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
                //标识作为查询过滤条件的字段
                Map<String, Set<CompareType>> filterGridObjectMap = new HashMap<>(8);
                // DrHelper fills filterGridObjectMap with field keys and extra compare types for
                // this entity; those are added to the grid only after its columns are set.
                DrHelper.addCustomCompareType(filterGridObjectMap, getFilterFieldsParameter);

                List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
                // Columns are generated from the entity metadata and trimmed by PermCommonUtil
                // before they are set on the grid.
                PermCommonUtil.removeExtraColumn(filterColumns, entityType);
                filterGrid.setFilterColumns(filterColumns);
                for (Map.Entry<String, Set<CompareType>> filterGridObject : filterGridObjectMap.entrySet()) {
                    filterGrid.addCustomCompareTypes(filterGridObject.getKey(), new ArrayList<>(filterGridObject.getValue()));
                }
                // The stored rule JSON is deserialized into a FilterCondition and shown as the
                // grid's value.
                FilterCondition filterCondition = SerializationUtils.fromJsonString(value, FilterCondition.class);
                filterGrid.SetValue(filterCondition);

            }
            this.getView().updateView(key);
        }
    }

}
