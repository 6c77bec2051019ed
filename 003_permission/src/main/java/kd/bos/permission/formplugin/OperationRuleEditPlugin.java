/*
 * Backs the edit form for an operation rule, which pairs an operation (type and key) of a business
 * object with a filter condition stored as JSON. The show parameter's custom params (rule id,
 * business-object node id, node type, and the public and preset flags) decide which fields and
 * buttons are shown once new data is created. After binding, the stored rule is loaded into the
 * "rule" filter grid and buttons are hidden according to the user's permissions. Toolbar clicks go
 * to save, save-and-new, a confirmed delete, or an apply-to-org dialog, and the operation
 * chooser's close callback fills the operation fields. Save and delete both clear the
 * operation-rule caches and, when permission logging is on, send before and after images to
 * oprEvent2PermLog.
 */
package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.OprLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @desc 操作规则编辑页面插件
 */
public class OperationRuleEditPlugin extends AbstractFormPlugin {
    private final static Log logger = LogFactory.getLog(OperationRuleEditPlugin.class);
    private final static String PROP_OPERATION_KEY = "operation_key";
    /**
     * Resource project key passed to every ResManager.loadKDString call in this class, so each
     * message text is resolved from this one project.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    /**
     * Entity number whose permission items are checked in validatePerm and after a save to decide
     * which toolbar buttons the current user may see.
     */
    private final static String PERM_OPERATIONRULEASSIGN_ENTITY = "perm_operationruleassign";
    /**
     * Field of perm_operationruleobj loaded and read in the non-public branch of validateForDel;
     * if it is true, deletion is blocked.
     */
    private final static String ENABLE = "objenabled";
    /**
     * Field of perm_operationruleobj that validateForDel filters on, matched against the current
     * rule id.
     */
    private final static String RULE_ID = "operationrule";
    /**
     * Column label read from each row of validateForDel's raw SQL query; it must match the column
     * name selected there.
     */
    private final static String PROP_ENTITYTYPEID = "fentitytypeid";

    /**
     * Registers the control listeners during initialization; the form must contain the "operation"
     * text edit and the "toolbarap" toolbar, or the casts and listener calls in addListener fail.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addListener();
    }

    /**
     * 获取操作规则的主键id。当为新增操作在操作规则时，为空。此id在显示参数中通过paramOperationRuleId传递
     */
    private String getOperationRuleId() {
        // Returns null when the caller passed no id. addNew fills this param with a freshly
        // generated id, so a non-empty value does not by itself mean the rule is already stored;
        // save uses it as the primary key of the new row.
        String operationRuleId = (String) this.getView().getFormShowParameter().getCustomParam("paramOperationRuleId");
        return operationRuleId;
    }

    /**
     * 获取business_object的值
     */
    private String getBizObject() {
        // The node id is passed on unchanged to the operation chooser, and its "#entity" suffix
        // decides whether initializeData derives an entity and app from it.
        String bizObjectId = (String) this.getView().getFormShowParameter().getCustomParam("paramBizObjectId");
        return bizObjectId;
    }

    /**
     * 获取业务对象结点类型
     */
    private String getNodeType() {
        // Compared against "#entity" in initializeData and against
        // AllFuncPermTreeUtil.NODESUFFIX_FIRST in showChoiceOperationPage.
        String nodeType = (String) this.getView().getFormShowParameter().getCustomParam("nodeType");
        return nodeType;
    }

    /**
     * 从业务对象id中，获取实体名。 业务对象id的格式为`实体名+app_id + "#incl"`，或者`实体名+app_id + "#entity"`
     */
    private String getEntityNumFromNodeId(String pNodeId) {
        // The helper strips the node id down to a form number, which the next step maps to the
        // entity type id through the form configuration.
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(pNodeId);
        // 转换为对应的实体类型ID
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        return entityNum;
    }

    /**
     * 从业务对象id中，获取实体对应的应用id。 业务对象id的格式为`实体名+app_id + "#incl"`，或者`实体名+app_id + "#entity"`
     */
    private String getAppIdFromNodeId(String pNodeId) {
        // Takes the text between the first '@' and the first '#'; for example "bill@app1#entity"
        // yields "app1". With no '@', indexOf gives -1 and the substring starts at index 0.
        String appId = pNodeId.substring(pNodeId.indexOf('@') + 1, pNodeId.indexOf('#'));
        return appId;
    }

    /**
     * @return 是否公共单据 param paramIspulic = "1"
     */
    private boolean getIsPublic() {
        String ispublic = (String) this.getView().getFormShowParameter().getCustomParam("paramIspulic");
        // Only "1" or "true" count as public; null, "0", "false" or any other text give false.
        return "1".equals(ispublic) || "true".equals(ispublic);
    }

    /**
     * @return 是否是预置数据
     */
    private String getPreset() {
        // A missing or empty param defaults to "false", so initializeData can call equals on the
        // result without a null check.
        String isPreset = (String) this.getView().getFormShowParameter().getCustomParam("paramIspreset");
        if (StringUtils.isEmpty(isPreset)) {
            isPreset = "false";
        }
        return isPreset;
    }

    /**
     * 当为新增操作规则时，返回null。否则返回已存在的操作规则的值。
     */
    private DynamicObject getOperationRuleData() {
        // An empty id means new data, and callers treat null as "new rule", for example by hiding
        // the delete button.
        String operationRuleId = this.getOperationRuleId();
        if (StringUtils.isEmpty(operationRuleId)) {
            return null;
        }
        DynamicObject operationRule = BusinessDataServiceHelper.loadSingleFromCache("perm_operationrule", new QFilter[]{new QFilter("id", "=", operationRuleId)});
        return operationRule;
    }

    /**
     * 如果数据库中已存在操作规则，则将其数据填充到FilterGrid控件。
     */
    private void initializeFilterCondition() {
        // Runs after data binding; a new rule has no stored data, so the grid is left as created
        // by setFilterColumn.
        DynamicObject operationRule = this.getOperationRuleData();
        if (operationRule == null) {
            return;
        }
        // 获取过滤条件json字符串
        String ruleJson = operationRule.getString("rule");
        ruleJson = PermCommonUtil.replaceBackSlach(ruleJson);

        // 设置到FilterGrid
        FilterCondition filterCondition = SerializationUtils.fromJsonString(ruleJson, FilterCondition.class);
        FilterGrid filterGrid = this.getControl("rule");
        filterGrid.SetValue(filterCondition);
        // SetValue only changes the server-side control; updateView pushes the new condition to
        // the client.
        this.getView().updateView("rule");
    }

    /**
     * 初始化数据
     */
    private void initializeData() {
        // Applies the show-parameter flags to visibility and enablement in a fixed order, then
        // fills the model. Later blocks override earlier ones, so their order decides the final
        // state of each button.
        String strIsPreset = getPreset();
        boolean isPublic = getIsPublic();
        String bizObjectId = getBizObject();
        String nodeType = getNodeType();
        // getPreset never returns null, so this equals call is safe; only the exact text "true"
        // makes the rule preset.
        boolean isPreset = strIsPreset.equals("true") ? true : false;
        if (isPublic) { // 通用业务对象，隐藏业务对象控件
            this.getView().setVisible(false, "bizobject");
            this.getView().setVisible(false, "bizapp");
            this.getModel().setValue("ispublic", isPublic);
        }
        // Preset rules become read-only: the save and delete buttons are hidden, name, operation
        // and rule are disabled, and the grid's add button is hidden.
        if (isPreset) {
            this.getView().setVisible(false, "bizobject");
            this.getView().setVisible(false, "bizapp");
            this.getView().setVisible(false, "btn_delete");
            this.getView().setVisible(false, "btn_save");
            this.getView().setVisible(false, "btn_saveandnew");
            this.getView().setVisible(false, "btn_applyorg");
            PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "rule", false); // 隐藏过滤条件的新增按钮
            // 禁用掉字段
            this.getView().setEnable(false, "name");
            this.getView().setEnable(false, "operation");
            this.getView().setEnable(false, "rule");
            this.getModel().setValue("ispreset", isPreset);
        }
        // Because this runs after the preset block, it has the final say on btn_applyorg; for
        // example, a preset rule under an "#entity" node ends up with the apply button visible
        // again.
        if ("#entity".equals(nodeType)) { // 单据维度的业务对象才展示应用到功能
            this.getView().setVisible(true, "btn_applyorg");
        } else { // 通用业务对象不展示应用到功能
            this.getView().setVisible(false, "btn_applyorg");
        }
        // Public rules under an entity node get the same read-only treatment as preset ones, but
        // btn_applyorg stays visible.
        if (isPublic && "#entity".equals(nodeType)) { // 通用业务对象，隐藏部分按钮
            this.getView().setVisible(false, "btn_delete");
            this.getView().setVisible(false, "btn_save");
            this.getView().setVisible(false, "btn_saveandnew");
            PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "rule", false);
            // 禁用掉字段
            this.getView().setEnable(false, "name");
            this.getView().setEnable(false, "operation");
            this.getView().setEnable(false, "rule");
        }
        String entityNum = null;
        String appId = null;
        // Only "#entity" node ids carry an entity and app; for any other node both model fields
        // are set to null below.
        if (bizObjectId != null && bizObjectId.endsWith("#entity")) {
            entityNum = getEntityNumFromNodeId(bizObjectId);
            appId = getAppIdFromNodeId(bizObjectId);
        }
        this.getModel().setValue("bizobject", entityNum);
        this.getModel().setValue("bizapp", appId);
        // For a new rule only the delete button is hidden and the method returns before the
        // operation fields are filled, so they start empty.
        DynamicObject operationRule = this.getOperationRuleData();
        if (operationRule == null) { // 当前为新建操作规则
            this.getView().setVisible(false, "btn_delete");
            return;
        }
        String operationRuleId = this.getOperationRuleId();
        ILocaleString operationRuleName = operationRule.getLocaleString("name");
        String operationType = operationRule.getString("operation_type");
        String operationKey = operationRule.getString("operation_key");
        // 获取操作名称
        Map<String, String> operationInfoMap = OperationHelper.getOperationTypeInfoMap(entityNum);
        Map<String, String> operationKeyMap = OperationHelper.getOperationInfoMap(entityNum);
        String operationName = operationInfoMap.get(operationType);
        if (StringUtils.isNotEmpty(operationKey) && operationKeyMap != null) {
            operationName = operationKeyMap.get(operationKey);
        }
        // 设置到模型
        IDataModel iDataModel = this.getModel();
        // The rule id is kept in the model field operationrule_id; save and delete read it from
        // there, not from the show parameter.
        iDataModel.setValue("operationrule_id", operationRuleId);
        iDataModel.setValue("name", operationRuleName);
        iDataModel.setValue("operation_type", operationType);
        iDataModel.setValue("operation", operationName);
        iDataModel.setValue("operation_key", operationKey);
    }

    /**
     * 添加监听器。主要是选择了“操作”之后，输入框中展示操作名称，而实际存储在数据库中的是操作类型。
     */
    private void addListener() {
        //“选择”按钮的点击监听器
        TextEdit operation = this.getControl("operation");
        // The edit's button opens the operation chooser; the selection comes back through
        // closedCallBack.
        operation.addButtonClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                OperationRuleEditPlugin.this.showChoiceOperationPage();
            }
        });
        // 工具栏按钮的点击监听器
        Toolbar toolbar = this.getControl("toolbarap");
        // All toolbar buttons share this listener and are told apart by item key.
        toolbar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String langStr = RequestContext.get().getLang().name();
                String preData = "";
                String busiFrom = "";
                // The id is read before any save. An empty id means the rule is being added, which
                // selects the "opr_add_save" log type instead of "opr_modify_save".
                String preOprId = (String) getModel().getValue("operationrule_id");
                PermLogBusiType permLogBusiType = null;
                boolean saveOk = false;
                boolean enablePermLog = PermCommonUtil.isEnablePermLog();
                if (enablePermLog) {
                    permLogBusiType = StringUtils.isEmpty(preOprId)? PermLogService.getPermLogBusiType("opr_add_save") : PermLogService.getPermLogBusiType("opr_modify_save");
                }
                switch (itemKey) {
                    case "btn_saveandnew":
                        if (enablePermLog) {
                            // The before-image has to be taken before save(), which writes the new
                            // id into the model and stores the new values.
                            preData = OprLogHelper.oprEventImage(preOprId, langStr, false, permLogBusiType, null, null, null);
                        }
                        saveOk = save();
                        if (enablePermLog && saveOk) {
                            // After a successful save the model holds the stored id, so a rule
                            // that was new when the button was pressed is logged under its new id.
                            String afterOpRuleId = (String) getModel().getValue("operationrule_id");
                            String opRuleName = ((ILocaleString)getModel().getValue("name")).getLocaleValue();
                            String afterData = OprLogHelper.oprEventImage(afterOpRuleId, langStr, true, permLogBusiType, null, null, preData);
                            String opbtn = ConstantsHelper.getSaveAndAdd();
                            oprEvent2PermLog(itemKey, opbtn, afterOpRuleId, opRuleName, preData, afterData ,permLogBusiType);
                        }
                        // A new blank form is opened only when the save passed validation; on
                        // failure the user stays on the current data.
                        if (saveOk) {
                            addNew();
                        }
                        break;
                    case "btn_save":
                        if (enablePermLog) {
                            preData = OprLogHelper.oprEventImage(preOprId, langStr, false, permLogBusiType, null, null, null);
                        }
                        saveOk = save();
                        if (enablePermLog && saveOk) {
                            String afterOpRuleId = (String) getModel().getValue("operationrule_id");
                            String opRuleName = ((ILocaleString)getModel().getValue("name")).getLocaleValue();
                            String afterData = OprLogHelper.oprEventImage(afterOpRuleId, langStr, true, permLogBusiType, null, null, preData);
                            String opbtn = ConstantsHelper.getSave();
                            oprEvent2PermLog(itemKey, opbtn, afterOpRuleId, opRuleName, preData, afterData ,permLogBusiType);
                        }
                        break;
                    // Only asks for confirmation; the actual delete runs in confirmCallBack under
                    // the "del" callback id.
                    case "btn_delete":
                        ifDel();
                        break;
                    case "btn_applyorg": //应用到功能
                        // The apply-to-org dialog opens only when the caller passed paramIsEnable
                        // as true.
                        showApplyOrg();
                        break;
                    default:
                        break;
                }
            }
        });
    }
    /**
     * Writes one permission log entry describing the button action and its before/after images.
     * Any exception is caught and logged, so a logging failure never undoes or fails the save or
     * delete that came before it.
     */
    private void oprEvent2PermLog(String op, String opbtn, String opItemId, String opItemName, String preData, String afterData, PermLogBusiType permLogBusiType) {
        try {
            String formNum = this.getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The cloud id comes from the show parameter's app id when one is set and otherwise
            // from the form's own app, while the "app_id" entry always records the form's own app.
            String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo((appId)).getCloudId();
            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from",null == permLogBusiType?"" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type",null == permLogBusiType?"" : permLogBusiType.getBusiType());
            map.put("cloud_id",cloudId);
            map.put("app_id",appIdByFormNum);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.OperationRuleEditPlugin.oprEvent2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            String bizAppId = "";
            // The business app id is read only when a business object is set; public rules have
            // none, so an empty string is passed when building the description.
            DynamicObject entityType = (DynamicObject) this.getModel().getValue("bizobject");
            DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
            if (entityType != null) {
                bizAppId = bizApp.getString("id");
            }
            map.put("op_desc", kd.bos.permission.log.helper.ConstantsHelper.getOprAffectUserDesc(bizAppId, permLogBusiType));
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // The list holds this single map; BDLogInfo wraps it under the PERM log type.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("OperationRuleEditPlugin.oprEvent2PermLog error, opItemId:{}, opItemName:{}", opItemId, opItemName, e);
        }
    }

    /**
     * 应用到功能，弹出页面
     */
    private void showApplyOrg() {
        // paramIsEnable must be a Boolean true; null or false shows a tip for 2000 ms and opens
        // nothing.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("paramIsEnable");
        if (customParam == null || !(boolean) customParam) {
            this.getView().showTipNotification(ResManager.loadKDString("请先启用当前参数。", "OperationRuleEditPlugin_0", SYSTEM_TYPE, new Object[0]), 2000);
            return;
        }
        String operationRuleObjId = (String) this.getView().getFormShowParameter().getCustomParam("paramOpRuleObjId");   // 操作规则对象id
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("perm_opruleobjorg_edit");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // This action id does not match the one closedCallBack handles, so any data the dialog
        // returns is not processed by this plugin.
        fsp.setCloseCallBack(new CloseCallBack(this, "perm_opruleobjorg_edit"));
        fsp.setCustomParam("CustParam_OperationRuleObjId", operationRuleObjId);
        this.getView().showForm(fsp);
    }

    /**
     * The callback id "del" ties the confirmation box to the delete branch in confirmCallBack.
     */
    private void ifDel() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("del", this);
        this.getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "OperationRuleEditPlugin_1", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    /**
     * Only a Yes result whose callback id is "del" deletes; every other confirmation is left to
     * the superclass.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) { // 用户选择是
            if (e.getCallBackId().equals("del")) { // 是否删除当前记录
                this.delete();
            }
        }
    }

    /**
     * Validates, captures the before-image, deletes the rule objects and then the rule in one
     * transaction, clears caches, closes the view and finally writes the log. It returns false
     * when validation fails or the transaction is rolled back.
     */
    private boolean delete() {
        if (!this.validateForDel()) {
            return false;
        }
        String opRuleId = (String) this.getModel().getValue("operationrule_id");
        String langStr = RequestContext.get().getLang().name();
        String preData = "";
        PermLogBusiType oprDelBusiType = null;
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        // The log type is looked up only when permission logging is on; otherwise it stays null
        // and no images are built.
        if (enablePermLog) {
            oprDelBusiType = PermLogService.getPermLogBusiType("opr_del");
        }
        if (enablePermLog) {
            preData = OprLogHelper.oprEventImage(opRuleId, langStr, false, oprDelBusiType, null, null, null);
        }
        // 删除操作规则对象和操作规则
        try(TXHandle h = TX.required()) {
            // Both deletes share the required transaction. Any exception marks it for rollback,
            // logs the error and returns false before the view is closed, so the form stays open.
            try {
                DeleteServiceHelper.delete("perm_operationruleobj", new QFilter[]{new QFilter("operationrule", "=", opRuleId)});
                DeleteServiceHelper.delete("perm_operationrule", new QFilter[]{new QFilter("id", "=", opRuleId)});
                // 作废本地缓存和远程缓存
                CacheMrg.clearCache(CacheMrg.getType4OperationRule());
                // Both caches are cleared because the rule rows and the rows that reference them
                // were just removed.
                CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
            } catch (Exception e) {
                h.markRollback();
                logger.error("OperationRuleEditPlugin.delete error, opRuleId:{}", opRuleId, e);
                return false;
            }
        }
        // 关闭操作规则修改窗口
        this.getView().close();
        // Logging runs after the view is closed, using the id captured earlier and the name read
        // from the model.
        if (enablePermLog) {
            String opRuleName = ((ILocaleString)this.getModel().getValue("name")).getLocaleValue();
            String afterData = OprLogHelper.oprEventImage(opRuleId, langStr, true, oprDelBusiType, null, null, preData);
            String opbtn = ConstantsHelper.getDel();
            oprEvent2PermLog("btn_delete", opbtn, opRuleId, opRuleName, preData, afterData, oprDelBusiType);
        }
        return true;
    }

    /**
     * 保存当前页面的数据到数据库
     */
    private boolean save() {
        // Validates, reads the model, checks the grid's condition, creates or loads the
        // perm_operationrule row, writes every field, saves, and puts the stored id back in the
        // model. Returns false only when validateForSave rejects the data.
        if (!this.validateForSave()) {
            return false;
        }
        String opRuleId = (String) this.getModel().getValue("operationrule_id");
        ILocaleString opRuleName = (ILocaleString) this.getModel().getValue("name");
        String opType = (String) this.getModel().getValue("operation_type");
        String operationKey = (String) this.getModel().getValue("operation_key");
        Boolean isPreset = (Boolean) this.getModel().getValue("ispreset");
        DynamicObject entityType = (DynamicObject) this.getModel().getValue("bizobject");
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
        // The public flag is stored as the text "1" or "0", not as a boolean.
        String isPublic = this.getIsPublic() ? "1" : "0";
        String entityTypeNumber = null;
        String bizAppId = null;
        // Entity number and app id are taken only when a business object is set, so public rules
        // are saved with both as null.
        if (entityType != null) {
            entityTypeNumber = entityType.getString("number");
            bizAppId = bizApp.getString("id");
        }

        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("rule");
        FilterGrid.FilterGridState filterGridState = (FilterGrid.FilterGridState) filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // The grid's condition is serialized to the same JSON that initializeFilterCondition
        // deserializes when the rule is reopened.
        String filterConditionJson = SerializationUtils.toJsonString(filterCondition);

        DynamicObject dynamicObject = null;
        // The condition is checked against the rule's entity, or against bos_billorgtpl when there
        // is none, which is the same entity setFilterColumn builds the columns from.
        if (StringUtils.isNotEmpty(entityTypeNumber)) {
            PermCommonUtil.validateFilterCondition(entityTypeNumber, filterCondition);
        } else {
            PermCommonUtil.validateFilterCondition("bos_billorgtpl", filterCondition);
        }
        // A new rule uses the id that addNew put in the show parameter, when present, as its
        // primary key; otherwise the id is read back from the object after saving.
        if (StringUtils.isEmpty(opRuleId)) { // 当前为新建操作规则，使用显示参数中传入的id
            String ruleId = this.getOperationRuleId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("perm_operationrule");
            if (ruleId != null && ruleId.length() != 0) {
                dynamicObject.set("id", ruleId);
            }
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(opRuleId, "perm_operationrule");
        }
        dynamicObject.set("name", opRuleName);
        dynamicObject.set("operation_type", opType);
        dynamicObject.set("operation_key", operationKey);
        dynamicObject.set("rule", filterConditionJson);
        // Every save marks the rule enabled, whatever its earlier state.
        dynamicObject.set("enabled", Boolean.TRUE);
        dynamicObject.set("entitytype", entityTypeNumber);
        dynamicObject.set("bizapp", bizAppId);
        dynamicObject.set("ispublic", isPublic);
        dynamicObject.set("ispreset", isPreset);
        SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
        opRuleId = dynamicObject.getString("id");    //获取操作规则主键
        // Writing the id back means a second save on the same page takes the load-and-update
        // branch and is logged as a modification.
        this.getModel().setValue("operationrule_id", opRuleId);
        CacheMrg.clearCache(CacheMrg.getType4OperationRule());
        CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OperationRuleEditPlugin_2", SYSTEM_TYPE, new Object[0]), 2000);
        // A new rule starts with delete hidden; once it is stored, delete is shown only if the
        // user passes this permission check on perm_operationruleassign.
        boolean hasDeletePerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), PERM_OPERATIONRULEASSIGN_ENTITY, "4715e1f1000000ac");  //删除权限
        if (hasDeletePerm) {
            this.getView().setVisible(true, "btn_delete");
        }
        return true;
    }

    /**
     * 新增一张操作规则单据，参照getOperationRuleId方法，通过“paramOperationRuleId”传递操作规则id
     */
    private void addNew() {
        // Reuses the current show parameter, so flags such as public, preset and the
        // business-object node carry over to the new form.
        FormShowParameter param = this.getView().getFormShowParameter();
        String ruleId = ORM.create().genStringId("perm_operationrule");
        // The page id joins the new rule id with the parent page id, for example "R1-op-P9", so
        // each new form opened from the same parent gets its own page.
        String newPageId = ruleId + "-op-" + this.getView().getParentView().getPageId();
        param.getOpenStyle().setShowType(ShowType.InCurrentForm); // 在当前页面显示
        param.setCustomParam("paramOperationRuleId", ruleId);
        param.setPageId(newPageId);
        // ADDNEW status makes validatePerm treat the new page as not editing, so the
        // new-permission check applies to its save buttons.
        param.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(param);
    }

    /**
     * Resets the id, name, operation type and display fields, then empties the filter grid.
     */
    private void clearEditData() {
        IDataModel iDataModel = this.getModel();
        iDataModel.setValue("operationrule_id", StringUtils.getEmpty());
        iDataModel.setValue("name", StringUtils.getEmpty());
        iDataModel.setValue("operation_type", StringUtils.getEmpty());
        iDataModel.setValue("operation", StringUtils.getEmpty());
        this.clearFilterGridData("rule");
    }

    private void clearFilterGridData(String widgetId) {
        // Does nothing when no control has that key; otherwise it sets an empty FilterCondition
        // and then null on the grid.
        FilterGrid filterGrid = this.getView().<FilterGrid>getControl(widgetId);
        if (filterGrid != null) {
            FilterCondition fc = new FilterCondition();
            filterGrid.SetValue(fc);   // clear
            fc = null;
            filterGrid.SetValue(fc);    // clear
        }
    }

    /**
     * 创建新数据后
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The filter columns must be in place before initializeData runs.
        this.setFilterColumn();
        this.initializeData();
    }

    /**
     * 设置改变过滤条件中的过滤属性
     */
    private void setFilterColumn() {
        // Public rules and rules with no business object both use bos_billorgtpl as the filter
        // entity; otherwise a node id containing '#' is reduced to its entity. The result is then
        // mapped through the form configuration to the entity type whose fields become the grid's
        // columns.
        String bizObjectId = this.getBizObject();
        boolean isPublic = this.getIsPublic();
        FilterGrid filterGrid = this.getControl("rule");
        if (isPublic) {
            bizObjectId = "bos_billorgtpl";
        } else if (StringUtils.isEmpty(bizObjectId)) {
            bizObjectId = "bos_billorgtpl";
        }
        if (bizObjectId != null && bizObjectId.contains("#")) {
            bizObjectId = getEntityNumFromNodeId(bizObjectId);
        }
        bizObjectId = FormMetadataCache.getFormConfig(bizObjectId).getEntityTypeId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(bizObjectId);  // 从缓存中获取实体元数据
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
        // Multi-select base-data fields are included so the condition can filter on them; columns
        // the entity model lacks are removed before they are given to the grid.
        getFilterFieldsParameter.setNeedMulBasedataField(true); // 需要返回MulBaseData类型字段
        List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);   // 获取Entity的filterCoulmns数据
        filterGrid.setEntityNumber(entityType.getName());
        PermCommonUtil.removeExtraColumn(filterColumns, entityType);  // 移除model中没有的字段属性
        filterGrid.setFilterColumns(filterColumns);
    }

    /**
     * 实体绑定后，更新显示数据
     */
    @Override
    public void afterBindData(EventObject e) {
        // Loads any stored condition into the grid, then hides buttons the user lacks permission
        // for. validatePerm only hides buttons and never shows them.
        super.afterBindData(e);
        this.initializeFilterCondition();
        this.validatePerm();
    }

    /**
     * 校验权限，如果所选的不符合权限，则不显示相应的按钮
     */
    private void validatePerm() {
        // Each permission item is checked against perm_operationruleassign for the current user in
        // the form's app. The save buttons need the modify item in EDIT status and the new item in
        // any other status; delete needs its own item.
        boolean isEdit = OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());
        boolean hasNewPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), PERM_OPERATIONRULEASSIGN_ENTITY, "47156aff000000ac");
        boolean hasModifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), PERM_OPERATIONRULEASSIGN_ENTITY, "4715a0df000000ac");
        boolean hasDeletePerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), PERM_OPERATIONRULEASSIGN_ENTITY, "4715e1f1000000ac");
        if (isEdit && !hasModifyPerm) {
            this.getView().setVisible(false, "btn_save");
            this.getView().setVisible(false, "btn_saveandnew");
        }
        if (!isEdit && !hasNewPerm) {
            this.getView().setVisible(false, "btn_save");
            this.getView().setVisible(false, "btn_saveandnew");
        }
        if (!hasDeletePerm) {
            this.getView().setVisible(false, "btn_delete");
        }
    }

    /**
     * 页面关闭后出触发该函数，接收返回数据，也就是选择的操作名称和ID
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the operation chooser's result is handled here; results from other dialogs,
        // including apply-to-org, return at once.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (!("perm_choiceoperationpage".equals(actionId))) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        String result = (String) returnData.get("returnDataResult");
        if (("returnDataCancel".equals(result))) { // 如果用户选择“取消”，则不修改页面显示的值
            return;
        }
        // The chooser's name is only displayed in "operation", while the type and key are what
        // save writes to the rule.
        Map<String, String> operationInfo = (Map<String, String>) returnData.get("returnDataSelectedOperationInfo");
        String operationKey = operationInfo.get("infoOperationKey");
        String operationType = operationInfo.get("infoOperationType");
        String operationName = operationInfo.get("infoOperationName");
        IDataModel iDataModel = this.getModel();
        iDataModel.setValue("operation", operationName);
        iDataModel.setValue("operation_type", operationType);
        iDataModel.setValue("operation_key", operationKey);
    }

    /**
     * 打开选择操作页面
     */
    private void showChoiceOperationPage() {
        // For a public rule the chooser opens only on the node type
        // AllFuncPermTreeUtil.NODESUFFIX_FIRST; any other node type ignores the click.
        boolean isPublic = this.getIsPublic();
        String nodeType = this.getNodeType();
        if (isPublic && !AllFuncPermTreeUtil.NODESUFFIX_FIRST.equals(nodeType)) { // 通用单据非该类节点时不弹出选择操作页面
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("formId", "perm_choiceoperationpage");
        FormShowParameter fsp = FormShowParameter.createFormShowParameter(param);
        fsp.setCloseCallBack(new CloseCallBack(this, "perm_choiceoperationpage"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The chooser receives the same business-object node id this form was opened with.
        fsp.setCustomParam("paramBizObjectId", this.getBizObject());
        this.getView().showForm(fsp);
    }

    /**
     * 校验数据是否能删除
     */
    private boolean validateForDel() {
        // Checks in order: a new rule (empty id), then a preset rule, then whether it is still
        // referenced. The first failure shows a tip and returns false.
        String opRuleId = (String) this.getModel().getValue("operationrule_id");
        // Unboxing casts; ispreset and ispublic must hold Boolean values in the model.
        boolean isPreset = (boolean) this.getModel().getValue("ispreset");

        if (StringUtils.isEmpty(opRuleId)) {
            this.getView().showTipNotification(ResManager.loadKDString("删除失败，新建数据不允许删除。", "OperationRuleEditPlugin_3", SYSTEM_TYPE, new Object[0]));
            return false;
        }

        if (isPreset) {
            this.getView().showTipNotification(ResManager.loadKDString("删除失败，系统预置数据不允许删除。", "OperationRuleEditPlugin_4", SYSTEM_TYPE, new Object[0]));
            return false;
        }

        // For a public rule the references are read with raw SQL from enabled rows. Those entities
        // are then narrowed to the ones still present in metadata, and that step also deletes rows
        // pointing at entities that no longer exist, so this check can change data.
        boolean isPublic = (boolean) this.getModel().getValue("ispublic");
        if (isPublic) { // 是通用单据：不能被启用的单据引用
            // 查询已启用且引用该操作规则的表单
            StringBuilder sql = new StringBuilder()
                    .append("select  fentitytypeid from t_perm_operationruleobj where fobjenabled = '1' and foperationruleid = ?");
            List<String> entities = DB.query(DBRoute.permission, sql.toString(), new Object[]{opRuleId}, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> result = new ArrayList<>(8);
                    while (rs.next()) {
                        String fentitytypeid = rs.getString(PROP_ENTITYTYPEID);
                        result.add(fentitytypeid);
                    }
                    return result;
                }
            });
            List<String> existEntities = getExistEntities(entities);
            if (null != existEntities && !existEntities.isEmpty()) {
                int count = existEntities.size();
                // More than three references show only the first three names plus the full count;
                // for example, five existing entities list three names and "5".
                if (count > 3) {
                    List<String> idArray = existEntities.subList(0, 3);
                    // 获取实体名称和标识
                    String entityTypeAndName = this.getEntityTypeAndName(idArray);
                    this.getView().showTipNotification(ResManager.loadKDString("删除失败，该数据被“%1$s”等%2$s个表单引用。", "OperationRuleEditPlugin_5", SYSTEM_TYPE, new Object[]{entityTypeAndName, count}));
                    return false;
                } else {
                    String entityTypeAndName = this.getEntityTypeAndName(existEntities);
                    this.getView().showTipNotification(ResManager.loadKDString("删除失败，该数据被表单“%s”引用。", "OperationRuleEditPlugin_6", SYSTEM_TYPE, new Object[]{entityTypeAndName}));
                    return false;
                }
            }
        } else { //是业务单据：不能被启用的数据引用
            // For a business rule a single perm_operationruleobj row is loaded by rule id. No row
            // counts as not enabled, so deletion is allowed.
            boolean enabled = false;
            QFilter qFilter = new QFilter(RULE_ID, "=", opRuleId);
            DynamicObject operationRuleData = BusinessDataServiceHelper.loadSingle("perm_operationruleobj", ENABLE, new QFilter[]{qFilter});
            if (operationRuleData != null) {
                enabled = (boolean) operationRuleData.get(ENABLE);
            }
            if (enabled) {
                this.getView().showTipNotification(ResManager.loadKDString("删除失败，“启用”状态的数据不允许删除。", "OperationRuleEditPlugin_7", SYSTEM_TYPE, new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 获取实体id和实体标识
     *
     * @param entityTypeIds 功能标识
     * @return 返回格式为 单据名称(实体标识)
     */
    private String getEntityTypeAndName(List<String> entityTypeIds) {
        // Builds "name（id）" entries joined with a full-width comma; for example, ids a and b with
        // names A and B give "A（a），B（b）". An empty list gives "".
        if (CollectionUtils.isEmpty(entityTypeIds)) {
            return "";
        }
        StringBuilder entityInfo = new StringBuilder();
        int size = entityTypeIds.size();
        boolean isFirstTime = true;
        for (int j = 0; j < size; j++) {
            String entityTypeId = entityTypeIds.get(j);
            String localEntityName = "";
            try {
                // An id whose metadata lookup throws is logged and skipped. isFirstTime changes
                // only after an entry is written, so a skipped first id leaves no leading
                // separator.
                localEntityName = EntityMetadataCache.getDataEntityType(entityTypeId).getDisplayName().getLocaleValue();
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
                // 代码走到这里，说明该实体标识对应的实体已经不存在
                // 为避免影响业务，不抛出异常，让程序接着往下执行
                continue;
            }
            if (!isFirstTime) {
                entityInfo.append('，');
            } else {
                isFirstTime = false;
            }
            entityInfo.append(localEntityName).append('（').append(entityTypeId).append('）');
        }
        return entityInfo.toString();
    }


    /**
     * 返回仍存在的实体标识，并清除引用已不存在实体的操作规则对象
     */
    private List<String> getExistEntities(List<String> entityNums) {
        // Returns null for an empty input. Otherwise it returns the numbers found in entity design
        // metadata, and when some are missing it removes the found ones from the caller's list and
        // deletes rule-object rows for the rest.
        if (CollectionUtils.isEmpty(entityNums)) {
            return null;
        }
        StringBuilder sql = new StringBuilder();

        //根据标识，查询表单
        sql.append("select fnumber from t_meta_entitydesign where fnumber in ")
                .append(arrayToSql(entityNums));
        // The IN list is built as text by arrayToSql, not with placeholders.
        List<String> existEntities = DB.query(DBRoute.meta, sql.toString(), new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> result = new ArrayList<>(8);
                while (rs.next()) {
                    String entityNum = rs.getString("fnumber");
                    result.add(entityNum);
                }
                return result;
            }
        });

        // Duplicate numbers in the input make it longer than the result even when every entity
        // exists; removeAll then empties the list and nothing is deleted.
        if (entityNums.size() > existEntities.size()) {
            //去除存在数组里的,则不存在的数组剩下不存在的数据
            if (!CollectionUtils.isEmpty(existEntities)) {
                // When nothing was found, removeAll is skipped and every input number is deleted
                // below.
                entityNums.removeAll(existEntities);
            }
            if (!entityNums.isEmpty()) { //清空失效数据
                StringBuilder operationDelSql = new StringBuilder();
                operationDelSql.append("DELETE FROM t_perm_operationruleobj WHERE fentitytypeid in ")
                        .append(arrayToSql(entityNums));
                DB.execute(DBRoute.permission, operationDelSql.toString());
            }
            return existEntities;
        }
        return existEntities;
    }

    /**
     * 数组转sql形式
     */
    private String arrayToSql(List<String> array) {
        // Returns null for an empty list; otherwise quotes each value, for example ["x","y"]
        // becomes "( 'x','y' )".
        if (CollectionUtils.isEmpty(array)) {
            return null;
        }
        StringBuilder sqlArray = new StringBuilder();
        boolean isFiest = true;
        for (String entityNum : array) {
            if (isFiest) {
                sqlArray.append("( ").append('\'').append(entityNum).append('\'');
                isFiest = false;
            } else {
                sqlArray.append(',').append('\'').append(entityNum).append('\'');
            }
        }
        sqlArray.append(" )");
        return sqlArray.toString();
    }

    /**
     * 校验数据有效性
     */
    private boolean validateForSave() {
        // Checks name, operation type and filter rows in that order and then name uniqueness; only
        // the first error found is shown, and the method then returns false.
        String operationRuleId = (String) this.getModel().getValue("operationrule_id");
        boolean ifNewOpRule = StringUtils.isEmpty(operationRuleId);     // 是否新增操作规则
        ILocaleString operationRuleName = (ILocaleString) this.getModel().getValue("name");
        String operationRuleOperationType = (String) this.getModel().getValue("operation_type");
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("rule");
        FilterGrid.FilterGridState filterGridState = (FilterGrid.FilterGridState) filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // A null condition and a condition with no rows are both reported as a missing filter.
        List<SimpleFilterRow> simpleFilterRows = filterCondition == null ? null : filterCondition.getFilterRow();
        String errorMsg = null;
        if (operationRuleName == null || operationRuleName.isEmpty()) {
            errorMsg = ResManager.loadKDString("请输入名称。", "OperationRuleEditPlugin_8", SYSTEM_TYPE, new Object[0]);
        } else if (StringUtils.isEmpty(operationRuleOperationType)) {
            errorMsg = ResManager.loadKDString("请选择一个操作。", "OperationRuleEditPlugin_9", SYSTEM_TYPE, new Object[0]);
        } else if (simpleFilterRows == null || simpleFilterRows.isEmpty()) {
            errorMsg = ResManager.loadKDString("请选择一个过滤条件。", "OperationRuleEditPlugin_10", SYSTEM_TYPE, new Object[0]);
        } else {    // 校验名称是否重复
            // One placeholder per locale value of the name; an existing rule gets one extra
            // trailing parameter for its own id. For example, two locale names A and B on rule 7
            // give "fname IN (?,?) and fid != ?" with parameters [A, B, 7].
            int size = operationRuleName.values().size();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT fname FROM t_perm_operationrule_l WHERE fname IN (");
            Object[] param;
            if (ifNewOpRule) {
                param = new Object[size];
            } else {
                param = new Object[size + 1];
            }
            int i = 0;
            for (String name : operationRuleName.values()) {
                sql.append('?');
                if (i != size - 1) {
                    sql.append(',');
                }
                param[i] = name;
                i++;
            }
            sql.append(") ");
            // Excluding the rule's own id lets an existing rule be saved again under its current
            // names.
            if (!ifNewOpRule) {
                sql.append(" and fid != ? ");
                param[size] = operationRuleId;
            }
            final Set<String> existsNames = DB.query(DBRoute.permission, sql.toString(), param, new ResultSetHandler<Set<String>>() {
                @Override
                public Set<String> handle(ResultSet rs) throws Exception {
                    Set<String> resultList = new HashSet<>(16);
                    while (rs.next()) {
                        String name = rs.getString(1);
                        resultList.add(name);
                    }
                    return resultList;
                }
            });
            if (!CollectionUtils.isEmpty(existsNames)) {
                // The set's toString is stripped of its brackets, so {A, B} is shown as "A, B".
                errorMsg = ResManager.loadKDString("名称“%s”已存在。", "OperationRuleEditPlugin_11", SYSTEM_TYPE, new Object[]{existsNames.toString().replaceAll("\\[", "").replaceAll("\\]", "")});
            }
        }
        if (StringUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        return true;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {  // 当前端关闭界面，会触发该函数，释放操作规则的更新锁
        // The modify mutex on perm_operationrule is released only when a rule id was passed and
        // the form is in EDIT status; new-data forms release nothing here.
        String operationRuleId = this.getOperationRuleId();
        if (operationRuleId != null) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.EDIT.equals(status)) { // 当前为编辑状态
                MutexHelper.release("perm_operationrule", "modify", operationRuleId);
            }
        }
    }
}
