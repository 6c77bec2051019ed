/*
 * Edits one data rule for a chosen business object. The entity field picks an object, and that
 * object's metadata builds the filter grid's columns and custom compare types. The grid's
 * condition is written into the rule field as JSON on save, and parsed back into the grid when
 * data is bound. beforeDoOperation checks save, enable and disable, and records a pre-operation
 * image in permLogBusiType and preData. afterDoOperation reads those after a successful operation
 * to clear caches, notify affected users and write the permission log. The page cache key
 * preRuleStrPgCache holds the last saved rule text, and enable or disable is refused while the
 * rule differs from it.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.DrLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.util.PermFilterConditionUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class DataRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(DataRuleEditPlugin.class);

    private static final String FILTERGRID_KEY = "filtergridap";

    private static final String PROP_ENTITY = "entity";

    private static final String PROP_RULE = "rule";

    private static final String BAR_SAVE = "bar_save";

    /**
     * Log business type chosen in beforeDoOperation from the operation and, for save, whether the
     * record has a key. It stays null when the permission log is off, and drEvent2PermLog then
     * writes empty busi_from and busi_type.
     */
    private PermLogBusiType permLogBusiType = null;

    /**
     * Rule image taken before the operation runs; it is written as pre_data only after the
     * operation succeeds. It keeps its earlier value, or "", when logging was off at that point.
     */
    private String preData = "";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks the entity field's F7 picker so beforeF7Select can set its caption.
        BasedataEdit entBdEdit = getControl(PROP_ENTITY);
        entBdEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Sets the picker dialog caption for the entity field to the localized "business object"
        // label.
        PermFormCommonUtil.entF7ChangeF7Caption(PROP_ENTITY, ResManager.loadKDString("业务对象", "DataRuleEditPlugin_0", "bos-permission-formplugin", new Object[0]),
                evt);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // A loaded rule keeps its business object, because its saved condition only makes sense
        // against that object's fields.
        this.getView().setEnable(Boolean.FALSE, new String[]{PROP_ENTITY});
        
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // View mode hides the grid's add-row button; edit and add-new modes show it.
        if (status.equals(OperationStatus.VIEW)) {
            PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), FILTERGRID_KEY, false);
        } else if (status.equals(OperationStatus.EDIT)) {
            // 将规则记录在pgcache里, 启用/禁用时用于判断规则是否已修改
            PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), FILTERGRID_KEY, true);
            // Baseline for the enable and disable check in beforeDoOperation. String.valueOf turns
            // a null rule into the text "null", so that text is what gets compared.
            getPageCache().put("preRuleStrPgCache", String.valueOf(getModel().getValue(PROP_RULE)));
        } else if (status.equals(OperationStatus.ADDNEW)) {
            PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), FILTERGRID_KEY, true);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Columns must exist before binding, so that afterBindData's refreshFilterGrid can place
        // the saved condition into a grid that knows the entity's fields.
        initFilterGridData();
    }

    private void initFilterGridData() {
        DynamicObject entityObj = (DynamicObject) getModel().getValue(PROP_ENTITY);
        // With no entity chosen the grid gets no columns; propertyChanged rebuilds it once an
        // entity is picked.
        if (entityObj == null) {
            return;
        }
        String entityNum = (String) ((DynamicObject) this.getModel().getValue(PROP_ENTITY)).getPkValue();
        MainEntityType entityType;
        try {
            // If the metadata lookup fails, the save button and grid are hidden, so no rule can be
            // built or saved against an object whose fields cannot be read.
            entityType = EntityMetadataCache.getDataEntityType(entityNum);
        } catch (Exception ex) {
            logger.error(ex);
            String errorInfo = ResManager.loadKDString("当前表单(%s)元数据信息不完整，可能已被不当删除，无法加载。", "DataRuleEditPlugin_1", "bos-permission-formplugin",
                    new Object[]{entityNum});
            this.getView().showErrorNotification(errorInfo);
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVE, FILTERGRID_KEY});
            return;
        }
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
        // Multi-value basedata fields are offered as filter columns too.
        getFilterFieldsParameter.setNeedMulBasedataField(true);
        Map<String, Set<CompareType>> filterGridObjectMap = new HashMap<>(8);
        // DrHelper fills filterGridObjectMap with extra compare types keyed by field. They are
        // applied at the end of this method, after the columns are set.
        DrHelper.addCustomCompareType(filterGridObjectMap, getFilterFieldsParameter);
        List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
        // Prunes columns from the generated list using the entity type before they reach the grid.
        PermCommonUtil.removeExtraColumn(filterColumns, entityType);
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityNum);
        // Each field key in the map gets its extra compare types added to the grid.
        for (Map.Entry<String, Set<CompareType>> filterGridObject : filterGridObjectMap.entrySet()) {
            filterGrid.addCustomCompareTypes(filterGridObject.getKey(), new ArrayList<>(filterGridObject.getValue()));
        }      
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshFilterGrid();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The entity is preset from the first parameter present. formShowCustomParam_entityNum is
        // tried first and also sets bizapp, then DataRule_entityNum, then DataRule_treeSelected.
        // In each preset case the field is locked.
        String prevFocusEntNum = (String) getView().getFormShowParameter().getCustomParam("formShowCustomParam_entityNum");
        String prevFocusEntAppId = (String) getView().getFormShowParameter().getCustomParam("formShowCustomParam_appId");
        if (StringUtils.isNotEmpty(prevFocusEntNum)) {
            getModel().setValue(PROP_ENTITY, prevFocusEntNum);
            getModel().setValue("bizapp", prevFocusEntAppId);
            getView().setEnable(Boolean.FALSE, new String[]{PROP_ENTITY});
        } else {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // A missing parameter becomes the text "null" through String.valueOf, which is why the
            // checks below compare against "null".
            String entityNum = String.valueOf(customParams.get("DataRule_entityNum"));
            String treeSelected = String.valueOf(customParams.get("DataRule_treeSelected"));
            if (entityNum == null || entityNum.equals("null")) {
                if (treeSelected == null || treeSelected.equals("null")) {
                    // With no preset, the user must pick the entity. The add-row button stays
                    // hidden until propertyChanged sees a non-null entity.
                    this.getView().setEnable(Boolean.TRUE, new String[]{PROP_ENTITY});
                    PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), FILTERGRID_KEY, false);
                } else {
                    getModel().setValue(PROP_ENTITY, treeSelected);
                    this.getView().setEnable(Boolean.FALSE, new String[]{PROP_ENTITY});
                }
            } else {
                getModel().setValue(PROP_ENTITY, entityNum);
                this.getView().setEnable(Boolean.FALSE, new String[]{PROP_ENTITY});
            }
        }
    }

    protected void clearDataPermFilterGrid() {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        FilterCondition filterCondition = new FilterCondition();
        // Sets an empty condition and then null, then refreshes the control, which leaves the grid
        // with no condition.
        filterGrid.SetValue(filterCondition);
        filterCondition = null;
        filterGrid.SetValue(filterCondition);
        this.getView().updateView("filtergridap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change-set entry is read; for the entity field it tells whether an object
        // is now chosen.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String propName = e.getProperty().getName();
        if (PROP_ENTITY.equals(propName)) {
            // On an entity change the old condition is cleared, columns are rebuilt for the new
            // object, and the rule field's text is reapplied.
            clearDataPermFilterGrid();
            initFilterGridData();
            refreshFilterGrid();
            if (newValue != null) {
                PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), FILTERGRID_KEY, true);
            } else {
                PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), FILTERGRID_KEY, false);
            }
        }
    }

    private void refreshFilterGrid() {
        DynamicObject entityObj = (DynamicObject) getModel().getValue(PROP_ENTITY);
        if (entityObj == null) {
            return;
        }
        String entityNum = (String) ((DynamicObject) this.getModel().getValue(PROP_ENTITY)).getPkValue();
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRID_KEY);
        filterGrid.setEntityNumber(entityNum);
        // The rule field holds a FilterCondition as JSON. If it is empty, the grid is not given a
        // value and only the entity number and view are updated.
        String ruleStr = (String) getModel().getValue(PROP_RULE);
        if (StringUtils.isNotEmpty(ruleStr)) {
            FilterCondition fc = SerializationUtils.fromJsonString(ruleStr, FilterCondition.class);
            filterGrid.SetValue(fc);
        }
        getView().updateView(FILTERGRID_KEY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only form operations are checked; other sources pass through.
        if (!(e.getSource() instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate op = (AbstractOperate) e.getSource();
        String operateKey = op.getOperateKey();
        if ("save".equals(operateKey)) {
            // Save expects an entity to be set; its number drives the metadata lookup below.
            String entityNum = (String) ((DynamicObject) this.getModel().getValue(PROP_ENTITY)).getPkValue();
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRID_KEY);
            FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
            boolean canSave = false;
            // Save needs at least one filter row. The grid's condition is written into the rule
            // field before the save runs, so the stored rule matches what the grid shows.
            if (fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
                String ruleStr = SerializationUtils.toJsonString(fc);
                // 设置规则逻辑控件值
                if (StringUtils.isNotEmpty(ruleStr)) {
                    getModel().setValue(PROP_RULE, ruleStr);
                    canSave = true;
                }
            }
            if (!canSave) {
                e.setCancel(true);
                String errorInfo = ResManager.loadKDString("请配置规则。", "DataRuleEditPlugin_2", "bos-permission-formplugin", new Object[0]);
                e.setCancelMessage(errorInfo);
                this.getView().showErrorNotification(errorInfo);
            }
            MainEntityType entityType;
            try {
                // The metadata lookup is repeated here so that a save against an object whose
                // metadata was removed is cancelled.
                entityType = EntityMetadataCache.getDataEntityType(entityNum);
            } catch (Exception ex) {
                logger.error(ex);
                String errorInfo = ResManager.loadKDString("当前表单(%s)元数据信息不完整，可能已被不当删除，无法加载。", "DataRuleEditPlugin_1", "bos-permission-formplugin",
                        new Object[]{entityNum});
                e.setCancel(true);
                e.setCancelMessage(errorInfo);
                this.getView().showErrorNotification(errorInfo);
                return;
            }
            // Checks the grid condition against the entity's metadata before the save continues.
            PermCommonUtil.validateFilterCondition(entityType, fc);
            // 权限日志
            if (PermCommonUtil.isEnablePermLog()) {
                Long dataRuleId = (Long) getModel().getDataEntity().getPkValue();
                String langStr = RequestContext.get().getLang().name();
                // A new rule has a null or 0 key, so a first save logs as dr_add_save. A rule with
                // key 12345 logs as dr_modify_save.
                permLogBusiType = (null == dataRuleId || 0 == dataRuleId) ? PermLogService.getPermLogBusiType("dr_add_save") : PermLogService.getPermLogBusiType("dr_modify_save");
                // The false flag takes the image before the save; ready2PermLog takes the after
                // image with true.
                preData = DrLogHelper.drEventImage(dataRuleId, langStr, false, entityNum);
            }
        } else if ("disable".equals(operateKey) || "enable".equals(operateKey)) {
            // Enable and disable work on the stored record. Current text comes from the grid when
            // it has rows, otherwise from the rule field. It is compared with the last saved text.
            String preRuleStrPgCache = (String) this.getPageCache().get("preRuleStrPgCache");
            String curRuleStr = String.valueOf(getModel().getValue(PROP_RULE));
            FilterGrid filterGrid = this.getView().getControl(FILTERGRID_KEY);
            FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
            if (fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
                curRuleStr = SerializationUtils.toJsonString(fc);
            }
            boolean dataChanged = (boolean) getModel().getDataChanged();
            // A rule whose condition differs from the saved one, or any other unsaved model
            // change, cancels the operation with a "save first" tip.
            if (!PermFilterConditionUtil.compareFilterCondition(preRuleStrPgCache, curRuleStr) || dataChanged) {
                String please_save_first = ResManager.loadKDString("请先保存单据。", "DataRuleEditPlugin_3", "bos-permission-formplugin", new Object[0]);
                e.setCancel(true);
                e.setCancelMessage(please_save_first);
                this.getView().showTipNotification(please_save_first);
                return;
            }
            // 权限日志
            if (PermCommonUtil.isEnablePermLog()) {
                Long dataRuleId = (Long) getModel().getDataEntity().getPkValue();
                String langStr = RequestContext.get().getLang().name();
                // The log type follows the operation key; as with save, the pre image is taken
                // here and logged after success.
                permLogBusiType = "disable".equals(operateKey) ? PermLogService.getPermLogBusiType("dr_disable") : PermLogService.getPermLogBusiType("dr_enable");
                String entityNum = (String) ((DynamicObject) this.getModel().getValue(PROP_ENTITY)).getPkValue();
                preData = DrLogHelper.drEventImage(dataRuleId, langStr, false, entityNum);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (!(e.getSource() instanceof  AbstractOperate)) {
            return;
        }
        AbstractOperate op = (AbstractOperate) e.getSource();
        String operateKey = op.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Failed or result-less operations do no cache clearing or logging; the captured preData
        // is simply overwritten next time.
        if (null == operationResult || !operationResult.isSuccess()) {
            return;
        }
        if ("save".equals(operateKey)) {
            // The first successful key is taken as this rule's id.
            long dataRuleId = (long) operationResult.getSuccessPkIds().get(0);
            this.getView().setEnable(Boolean.FALSE, new String[]{PROP_ENTITY});
            // 保存时在afterop清缓存
            PermissionServiceHelper.clearAllCache();
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    // The true flag limits the role lookup to an enabled rule. A lookup or
                    // notification failure is only logged, so the completed save is unaffected.
                    List<Long> influencedUser = getInfluencedUser(dataRuleId, true);
                    FormConfigFactory.cancelShowFormDataRights(influencedUser);
                } catch (Exception exception) {
                    logger.error("[clearDynamicCache]清除领域缓存异常", exception);
                }
            }
            DynamicObject entityObj = (DynamicObject) getModel().getValue(PROP_ENTITY);
            // Without an entity this returns before logging and before the page-cache baseline is
            // refreshed.
            if (entityObj == null) {
                return;
            }
            String opbtn = ConstantsHelper.getSave();
            ready2PermLog(operateKey, dataRuleId, opbtn);
            // The new baseline lets a following enable or disable proceed without another save.
            this.getPageCache().put("preRuleStrPgCache", String.valueOf(getModel().getValue(PROP_RULE)));
        } else if ("disable".equals(operateKey) || "enable".equals(operateKey)) {
            // Enable and disable clear only DataRuleCache, while save clears all permission
            // caches.
            DataRuleCache.removeAllCache();
            long dataRuleId = (long) operationResult.getSuccessPkIds().get(0);
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    // The false flag drops the enabled filter. After a disable the rule is no
                    // longer enabled, and the filter would find no roles.
                    List<Long> influencedUser = getInfluencedUser(dataRuleId, false);
                    FormConfigFactory.cancelShowFormDataRights(influencedUser);
                } catch (Exception exception) {
                    logger.error("[clearDynamicCache]清除领域缓存异常", exception);
                }
            }
            String opbtn = "disable".equals(operateKey) ? ConstantsHelper.getDisable() : ConstantsHelper.getEnable();
            ready2PermLog(operateKey, dataRuleId, opbtn);
        }
    }

    /**
     * Runs only when the permission log is enabled at this moment. It pairs the after image with
     * the preData and permLogBusiType captured in beforeDoOperation.
     */
    private void ready2PermLog(String operateKey, long dataRuleId, String opbtn) {
        if (PermCommonUtil.isEnablePermLog()) {
            String drNumber = getModel().getValue("number").toString();
            String drName = ((ILocaleString) getModel().getValue("name")).getLocaleValue();
            String langStr = RequestContext.get().getLang().name();
            String entityNum = (String) ((DynamicObject) getModel().getValue(PROP_ENTITY)).getPkValue();
            String afterData = DrLogHelper.drEventImage(dataRuleId, langStr, true, entityNum);
            drEvent2PermLog(operateKey, opbtn, String.valueOf(dataRuleId), drNumber, drName, preData, afterData, permLogBusiType);
        }
    }

    /**
     * Builds a single permission log row and submits it through BDLogHelper; any exception is
     * caught and logged, so logging never fails the operation.
     */
    private void drEvent2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData, PermLogBusiType permLogBusiType) {
        try {
            String formNum = getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The show parameter's app id, when set, decides the cloud id. app_id in the row is
            // always the id derived from the form number.
            String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appIdByFormNum);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.DataRuleEditPlugin.drEvent2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            // The exception goes in the argument array after the two placeholder values.
            logger.error("DataRuleEditPlugin.drEvent2PermLog error, opItemId:{}, opItemName:{}", new Object[]{opItemId, opItemName, e});
        }
    }

    /**
     * Finds users whose access depends on this rule. Two subqueries collect distinct role ids
     * linked to the rule through rule-set entries, one via t_perm_datarule_entry and one via
     * t_perm_datarule_prop. UNION merges them without duplicates.
     */
    private List<Long> getInfluencedUser(Long dataRuleId, boolean userEnableProperty) {
        StringBuilder sql = new StringBuilder();
        sql.append("(select distinct a.froleid from t_perm_roledatarules a ")
                .append("inner join t_perm_datarules_entry b on a.fdatarulesid = b.fid ")
                .append("inner join t_perm_datarule_entry c on b.fdataruleid = c.fid ")
                .append("inner join t_perm_datarule d on c.fdataruleid = d.fid ")
                .append("where d.fid = ? ");
        // Each branch closes its subquery's parenthesis. With true the text reads "where d.fid = ?
        // and d.fenable = '1') union (select ...".
        if (userEnableProperty) {
            sql.append("and d.fenable = '1') union ");
        } else {
            sql.append(") union ");
        }
        sql.append("(select distinct a.froleid from t_perm_roledatarules a ")
                .append("inner join t_perm_datarules_entry b on a.fdatarulesid = b.fid ")
                .append("inner join t_perm_datarule_prop c on b.fdataruleid = c.fid ")
                .append("inner join t_perm_datarule d on c.fdataruleid = d.fid ")
                .append("where d.fid = ? ");
        if (userEnableProperty) {
            sql.append("and d.fenable = '1')");
        } else {
            sql.append(") ");
        }

        // The same rule id is bound to both placeholders, one per subquery; role ids are read as
        // strings from the first column.
        List<String> roleIds = DB.query(
                DBRoute.permission,
                sql.toString(),
                new Object[]{dataRuleId, dataRuleId},
                new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws Exception {
                        List<String> result = new ArrayList<>(10);
                        while (rs.next()) {
                            String roleId = rs.getString(1);
                            result.add(roleId);
                        }
                        return result;
                    }
                }
        );
        List<Long> userIds;
        // With no linked roles an empty list is returned without asking for users.
        if (CollectionUtils.isEmpty(roleIds)) {
            userIds = new ArrayList<>(10);
        } else {
            userIds = PermCommonUtil.getInfluencedUserByRole(roleIds);
        }
        return userIds;
    }
}
