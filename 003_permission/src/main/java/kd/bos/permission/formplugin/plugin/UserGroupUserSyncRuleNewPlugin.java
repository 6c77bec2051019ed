/*
 * Drives the page where an administrator picks a user group from a tree grid and edits, saves or
 * deletes the single rule that syncs users into it. Tab selection (through UserGroupService) and
 * fast-filter search fill the tree. A row click stores the group id in the page cache under
 * pageCache_clickUsrGrp and loads the group's stored rule, or prefills one from the most recently
 * modified rule in the same standard. Modal picker lists write keys and names back to the model
 * through close callbacks, and save or delete run only after the donothing_save or donothing_del
 * operation succeeds. Page-cache keys carry state between these events, and refresh clears the
 * config, rebuilds the tabs and re-clicks the last group.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.EventCenterService;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Registers itself as listener for the tab control, the tree grid rows and the toolbars, so
 * tabSelected, entryRowClick and itemClick below are reached through those registrations in
 * registerListener.
 */
public class UserGroupUserSyncRuleNewPlugin extends AbstractFormPlugin implements TabSelectListener, RowClickEventListener, IBillPlugin {

    /**
     * Only showValuePage writes to this log, when opening a base-data list throws.
     */
    private static final Log logger = LogFactory.getLog(UserGroupUserSyncRuleNewPlugin.class);
    /**
     * itemClick ignores every toolbar item key except this one.
     */
    private static final String BTN_REFRESH = "tblrefresh";
    /**
     * Serves both as the model field key for the chosen base-data entity and as the rule property
     * name read back in autoCreateSyncRule.
     */
    private static final String SOURCE_ENTITY = "source_entity";

    //注释文案
    private static final String TIPS_FLEX_1 = "tipsflex1";
    /**
     * tipsflex1 and tipsflex2 are hint panels shown instead of the config panel: tipsflex1 for the
     * special tab key and the unclassified standard, tipsflex2 when no usable group is selected.
     */
    private static final String TIPS_FLEX_2 = "tipsflex2";

    //具体的配置
    private static final String SYNC_CONFIG = "syncruleconfig";
    /**
     * userconfig and customerconfig are the two alternative sub-panels inside syncruleconfig; the
     * code shows one and hides the other according to radiogroupfield.
     */
    private static final String USER_CONFIG = "userconfig";
    private static final String CUSTOMER_CONFIG = "customerconfig";

    //示例
    private static final String USER_CONFIG_EG = "userconfigeg";
    /**
     * Example panels that are shown and hidden together with their matching config sub-panel.
     */
    private static final String CUSTOMER_CONFIG_EG = "customerconfigeg";

    //同步规则配置类型：用户、自定义基础资料
    private static final String USER_CONFIG_TYPE = "1";
    /**
     * These are the values of radiogroupfield and also what is stored in the rule's ruleconftype,
     * so loading and saving compare against the same strings.
     */
    private static final String CUSTOMER_CONFIG_TYPE = "2";

    /**
     * The user-group entity: the filter container is bound to it, groups are loaded and flagged
     * through it, and checkDataExist tests ids against it.
     */
    private static final String ENTITY_NUM = "bos_usrgrp";

    /**
     * Hands the admin check to PermCommonUtil before the form opens, so every later handler runs
     * only on a page that passed it.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //判断是否为管理员
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    /**
     * Binds the filter container to the user-group entity and attaches click handlers that open
     * the pickers; each picker's result comes back later through closedCallBack with a distinct
     * action id.
     */
    @Override
    public void initialize() {
        super.initialize();

        //初始化过滤条件
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // Setting the bill form id makes the fast-filter fields come from the user-group entity,
        // which the search handler then queries with like conditions.
        filterContainer.setBillFormId(ENTITY_NUM);

        //事件监听
        this.addClickListeners("btnsave", "btndel", "btnclear");
        // The buttons btnsave and btndel are registered here too, but click below acts only on
        // btnclear; saving and deleting go through afterDoOperation.
        this.addItemClickListeners("toolbarap");

        //分组字段
        TextEdit userGrpRefFieldName = this.getControl("usergrpreffieldname");
        // A user-type rule always reads group fields from bos_user, so this picker needs no chosen
        // base-data entity first.
        userGrpRefFieldName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                showFieldPage("bos_user", "user_group_sync_rule");
            }
        });

        //分组字段（自定义基础资料）
        TextEdit grpRefFieldName = this.getControl("cusgrpreffieldname");
        // For a custom-type rule the group field list comes from the chosen source entity; without
        // one the user gets a tip and the picker stays closed.
        grpRefFieldName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                DynamicObject sourceEntity = (DynamicObject) getModel().getValue(SOURCE_ENTITY);
                //基础资料未选择
                if (sourceEntity == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“基础资料”。",
                            "UserGroupUserSyncRuleNewPlugin_0", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }
                // When the entity has an empty number, the click does nothing and shows no
                // message.
                String number = sourceEntity.getString("number");
                //弹出属性列表页面
                if (StringUtils.isNotEmpty(number)) {
                    showFieldPage(number, "user_group_sync_rule");
                }
            }
        });

        //关联分组字段的值
        TextEdit userGrpRefValueName = this.getControl("usergrprefvaluename");
        // Opens a list of records of the type held in usergrprefbdtype, which the
        // chooseGrpRefField callback fills from the third segment of the picked field key.
        userGrpRefValueName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                String grpRefFieldName = (String) getModel().getValue("usergrpreffieldname");
                // The base-data type is read without a check; only the group field name must be
                // filled before the value list opens.
                String grpRefBdType = (String) getModel().getValue("usergrprefbdtype");
                //判断是否选择了“分组字段”
                if (StringUtils.isEmpty(grpRefFieldName)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“分组字段”。",
                            "UserGroupUserSyncRuleNewPlugin_1", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }

                showValuePage(grpRefBdType);
            }
        });

        //关联分组字段的值（自定义基础资料）
        TextEdit grpRefValueName = this.getControl("cusgrprefvaluename");
        // Same flow as the user-type value picker, but reading the custom-type group field and its
        // base-data type.
        grpRefValueName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                String grpRefFieldName = (String) getModel().getValue("cusgrpreffieldname");
                String grpRefBdType = (String) getModel().getValue("cusgrprefbdtype");
                //判断是否选择了“分组字段”
                if (StringUtils.isEmpty(grpRefFieldName)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“基础资料”。",
                            "UserGroupUserSyncRuleNewPlugin_0", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }

                showValuePage(grpRefBdType);
            }
        });

        //操作
        TextEdit operationName = this.getControl("operationname");
        // Opens the field picker in event_listen mode, whose callback chooseOperation fills
        // operationkey and operationname with the selected operations.
        operationName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                DynamicObject sourceEntity = (DynamicObject) getModel().getValue(SOURCE_ENTITY);
                //基础资料未选择
                if (sourceEntity == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“基础资料”。",
                            "UserGroupUserSyncRuleNewPlugin_0", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }
                String number = sourceEntity.getString("number");
                //弹出属性列表页面
                if (StringUtils.isNotEmpty(number)) {
                    showFieldPage(number, "event_listen");
                }
            }
        });

        //人员字段
        TextEdit userFieldName = this.getControl("userfieldname");
        // Opens the field picker in user_group_source_field mode; its callback chooseUserField
        // stores the key and name of the source-entity field that points at users.
        userFieldName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                DynamicObject sourceEntity = (DynamicObject) getModel().getValue(SOURCE_ENTITY);
                //基础资料未选择
                if (sourceEntity == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“基础资料”。",
                            "UserGroupUserSyncRuleNewPlugin_0", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }
                String number = sourceEntity.getString("number");
                //弹出属性列表页面
                if (StringUtils.isNotEmpty(number)) {
                    showFieldPage(number, "user_group_source_field");
                }
            }
        });
    }

    /**
     * Runs once when the page's new data is created, before any tab or row event.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The standard id passed by the opener becomes the initially selected tab; when the
        // parameter is absent, String.valueOf stores the text "null".
        Object customParam_usrGrpStdId = this.getView().getFormShowParameter().getCustomParams().get("usrGrpStdId");
        this.getView().getPageCache().put("pageCache_selectedTab", String.valueOf(customParam_usrGrpStdId));
        // Hides the config panel until a group is clicked, and hides the key, type and value
        // holder fields so the user sees only the name fields; the keys are filled by picker
        // callbacks and by loadSyncRule.
        this.getView().setVisible(false, SYNC_CONFIG, "usergrpreffieldkey", "usergrprefbdtype", "usergrprefvalue", "cusgrpreffieldkey",
                "cusgrprefbdtype", "cusgrprefvalue", "userfieldkey", "operationkey", "cusgrpreffieldname");
    }

    /**
     * 数据加载完成之后
     * 初始化页签
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Tabs are built only after data binding, so initTab works on a bound model and tree grid.
        super.afterBindData(e);

        //初始化页签
        UserGroupService.initTab(this.getControl("tabap"), this.getView());
    }

    /**
     * 注册监听器，页签，树，工具栏，快速过滤
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Hooks the toolbar, tree and tab listeners, plus the quick-search handler that rebuilds
        // the tree from the typed filter values.
        super.registerListener(e);

        //工具栏
        Toolbar toolbar = (Toolbar) this.getControl("toolbarap");
        // Routes toolbar item clicks to itemClick, which reacts only to the refresh item.
        toolbar.addItemClickListener(this);

        //树
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
        // Row clicks on the tree reach entryRowClick, which loads the clicked group's sync rule.
        treeEntryGrid.addRowClickListener(this);

        //页签
        Tab tab = (Tab) this.getControl("tabap");
        // Tab switches reach tabSelected, which refills the tree for the chosen standard.
        tab.addTabSelectListener(this);

        // The advanced-container toolbar is also routed to itemClick.
        this.addItemClickListeners("advcontoolbarap");

        //快速过滤搜索
        FilterContainer fc = this.getControl("filtercontainerap");
        // Builds one QFilter per fast-filter row. Each row starts from the condition 1 = 0, which
        // matches nothing, so only the OR-ed like conditions decide; for example fields [name,
        // number] and value [a] give 1=0 OR name like %a% OR number like %a%.
        fc.addSearchClickListener(searchClickEvent -> {
            List<Map<String, List<Object>>> fastFilterValues = searchClickEvent.getFastFilterValues();
            // An empty search leaves search mode and refreshes the normal tab view.
            if (CollectionUtils.isEmpty(fastFilterValues)) {
                this.getPageCache().remove("pageCache_isSearchMode");
                this.refresh();
                return;
            }
            QFilter[] qFilters = new QFilter[fastFilterValues.size()];
            for (int index = 0; index < fastFilterValues.size(); index++) {
                Map<String, List<Object>> fastFilterValue = fastFilterValues.get(index);
                List<Object> fieldNameList = fastFilterValue.get("FieldName");
                List<Object> valueList = fastFilterValue.get("Value");
                if (CollectionUtils.isEmpty(fieldNameList) || CollectionUtils.isEmpty(valueList)) {
                    continue;
                }
                // Seeding with an always-false condition lets the loop add every field/value pair
                // with or without special handling for the first one.
                QFilter qFilter = new QFilter("1", "=", 0);
                for (Object fieldName : fieldNameList) {
                    for (Object value : valueList) {
                        qFilter.or(String.valueOf(fieldName), "like", "%" + value + "%");
                    }
                }
                qFilters[index] = qFilter;
            }
            if (qFilters.length == 0) {
                this.getPageCache().remove("pageCache_isSearchMode");
                this.refresh();
                return;
            }
            //初始化树形表格
            this.getModel().beginInit();
            //先删除原有数据
            this.getModel().deleteEntryData("treeentryentity");
            // Each tree row gets the group id as its own id, pid "0" and the usrgrp reference, so
            // search hits from all standards appear as one flat level.
            TableValueSetter vs = new TableValueSetter(new String[]{"id", "pid", "usrgrp"});
            // Only the id is loaded; the tree's usrgrp reference supplies the display data.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_usrgrp", "id", qFilters);
            List<Long> searchIdsList = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                long id = dynamicObject.getLong("id");
                searchIdsList.add(id);
                vs.addRow(new Object[]{id, "0", id});
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("treeentryentity", vs);
            this.getModel().endInit();
            // After a search no group is selected, so the config panel and the first hint are
            // hidden and the generic hint is shown.
            this.getView().setVisible(Boolean.FALSE, TIPS_FLEX_1, SYNC_CONFIG);
            this.getView().setVisible(Boolean.TRUE, TIPS_FLEX_2);
            this.getView().updateView("treeentryentity");
            //缓存搜索结果
            this.getPageCache().put("pageCache_searchResultIds", JSON.toJSONString(searchIdsList));
            // Adds the search-result tab; refresh later rebuilds this tab instead of the normal
            // ones only while search mode is cached and the selected tab is searchresult.
            UserGroupService.addSearchTab(this.getControl("tabap"), this.getView());
        });
    }

    /**
     * Handles only the refresh item: it clears the fast filter, leaves search mode, forgets the
     * selected tab and rebuilds the tabs. Unlike refresh(), it neither clears the config fields
     * nor re-clicks a row.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (!BTN_REFRESH.equals(itemKey)) {
            return;
        }
        // The tab control is fetched before the cache keys are removed, so initTab rebuilds it
        // with no selected tab remembered.
        Tab tab = this.getControl("tabap");
        //清空过滤条件，缓存快速过滤条件tag
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.clearFast();
        this.getView().getPageCache().remove("pageCache_isSearchMode");
        //移除缓存的选中tab
        this.getPageCache().remove("pageCache_selectedTab");
        //重新初始化页签
        UserGroupService.initTab(tab, this.getView());
    }

    /**
     * Only button clicks are handled, and among them only btnclear; other keys fall through with
     * no action.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (!(source instanceof Button)) {
            return;
        }
        Button btn = (Button) source;
        String key = btn.getKey();
        //清空配置（用户）
        if ("btnclear".equals(key)) {
            // With no group clicked yet there is nothing to clear, so the click is ignored.
            String clickUsrGrp = this.getPageCache().get("pageCache_clickUsrGrp");
            if (StringUtils.isEmpty(clickUsrGrp)) {
                return;
            }
            Long usrGrpId = Long.valueOf(clickUsrGrp);
            // When the group was deleted meanwhile, checkDataExist has already shown an error and
            // refreshed the page.
            if (!checkDataExist(usrGrpId)) {
                return;
            }
            // Clears only the form fields; the stored rule stays until the user saves or deletes.
            clearSyncConfig();
        }
    }

    /**
     * 单据操作后执行
     * 实际修改数据
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Acts only when the operation succeeded; both branches parse the clicked group id from
        // the page cache before checking that the group still exists.
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        String clickUsrGrp = this.getPageCache().get("pageCache_clickUsrGrp");
        // Save writes through save(); delete asks for confirmation first, and the real deletion
        // happens in confirmCallBack.
        if (e.getOperationResult().isSuccess()) {
            if ("donothing_save".equals(opKey)) {
                if (!checkDataExist(Long.valueOf(clickUsrGrp))) {
                    return;
                }

                this.save();
            } else if ("donothing_del".equals(opKey)) {
                if (!checkDataExist(Long.valueOf(clickUsrGrp))) {
                    return;
                }
                // empty_config is set by loadSyncRule when the group has no stored rule, so
                // deleting shows a tip instead of a confirm box.
                String emptyConfig = this.getPageCache().get("empty_config");
                if (StringUtils.isNotEmpty(emptyConfig)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户组未设置同步规则。",
                            "UserGroupUserSyncRuleNewPlugin_2", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }

                // The callback id del_sync_rule is what confirmCallBack matches before deleting.
                this.getView().showConfirm(ResManager.loadKDString("删除同步规则配置后将无法恢复，确定要删除吗？",
                        "UserGroupUserSyncRuleNewPlugin_3", "bos-permission-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del_sync_rule", this));
            }
        }
    }

    /**
     * 实际修改数据
     */
    private void save() {
        // Builds a fresh rule object for the clicked group from whichever field set
        // radiogroupfield selects, then replaces any stored rule of that group with it.
        DynamicObject syncRule = BusinessDataServiceHelper.newDynamicObject("perm_usrgrpsync_rule");
        Long usrGrpId = Long.parseLong(this.getPageCache().get("pageCache_clickUsrGrp"));
        syncRule.set("usergroup", usrGrpId);
        // Rules written from this page are always marked as not complex.
        syncRule.set("iscomplexrule", false);

        // radiogroupfield decides which of the two field sets is read; the other set is ignored.
        String ruleConfigType = (String) this.getModel().getValue("radiogroupfield");
        String grpRefValue;
        String grpRefValueName;
        String grpRefDdType;
        String grpRefFieldKey;
        String grpRefFieldName;
        // A user-type rule needs group field key, group field name, value and value name; its
        // source entity is fixed to bos_user, its operation to save and its user field to id.
        if (USER_CONFIG_TYPE.equals(ruleConfigType)) {
            //用户同步规则
            grpRefValue = (String) this.getModel().getValue("usergrprefvalue");
            grpRefValueName = (String) this.getModel().getValue("usergrprefvaluename");
            grpRefDdType = (String) this.getModel().getValue("usergrprefbdtype");
            grpRefFieldKey = (String) this.getModel().getValue("usergrpreffieldkey");
            grpRefFieldName = (String) this.getModel().getValue("usergrpreffieldname");
            // A missing part stops the save with a tip before anything is written.
            if (StringUtils.isEmpty(grpRefFieldKey) || StringUtils.isEmpty(grpRefFieldName) || StringUtils.isEmpty(grpRefValue) ||
                    StringUtils.isEmpty(grpRefValueName)) {
                this.getView().showTipNotification(ResManager.loadKDString("请完整配置“用户同步规则”。",
                        "UserGroupUserSyncRuleNewPlugin_4", "bos-permission-formplugin", new Object[0]), 2000);
                return;
            }
            // The stored type, source entity, operation and user field are constants for this rule
            // type; only the group field, base-data type and values come from the form.
            syncRule.set("ruleconftype", "1");
            syncRule.set("oper", "save");
            syncRule.set("source_entity", "bos_user");
            syncRule.set("userfieldkey", "id");
            syncRule.set("grpreffieldkey", grpRefFieldKey);
            syncRule.set("grprefbdtype", grpRefDdType);
            syncRule.set("grprefvalue", grpRefValue);
        } else if (CUSTOMER_CONFIG_TYPE.equals(ruleConfigType)) {
            //实体资料同步规则
            syncRule.set("ruleconftype", "2");
            // A custom-type rule cannot be saved without a chosen base-data entity.
            DynamicObject sourceEntity = (DynamicObject) this.getModel().getValue(SOURCE_ENTITY);
            if (sourceEntity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请完整配置“用户同步规则”。",
                        "UserGroupUserSyncRuleNewPlugin_4", "bos-permission-formplugin", new Object[0]), 2000);
                return;
            }
            String entityNum = sourceEntity.getString("number");
            // The user field and operation come from the picker callbacks; operationkey may hold
            // several keys joined by commas.
            String userFieldKey = (String) this.getModel().getValue("userfieldkey");
            String operationKey = (String) this.getModel().getValue("operationkey");
            grpRefFieldKey = (String) this.getModel().getValue("cusgrpreffieldkey");
            grpRefFieldName = (String) this.getModel().getValue("cusgrpreffieldname");
            grpRefDdType = (String) this.getModel().getValue("cusgrprefbdtype");
            grpRefValue = (String) this.getModel().getValue("cusgrprefvalue");
            grpRefValueName = (String) this.getModel().getValue("cusgrprefvaluename");
            // For custom rules the user field, value, value name and operation must all be set;
            // the group field key is not checked because the stored rule always uses id.
            if (StringUtils.isEmpty(userFieldKey) || StringUtils.isEmpty(grpRefValue) ||
                    StringUtils.isEmpty(grpRefValueName) || StringUtils.isEmpty(operationKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("请完整配置“用户同步规则”。",
                        "UserGroupUserSyncRuleNewPlugin_4", "bos-permission-formplugin", new Object[0]), 2000);
                return;
            }
            // The entity number, not the entity object, is stored as the rule's source entity.
            syncRule.set("source_entity", entityNum);
            syncRule.set("userfieldkey", userFieldKey);
            syncRule.set("oper", operationKey);
            // Custom rules always match on id, so grprefvalue holds record ids of the source
            // entity, for example "11,12".
            syncRule.set("grpreffieldkey", "id");
            syncRule.set("grprefbdtype", grpRefDdType);
            syncRule.set("grprefvalue", grpRefValue);
        }

        //标记用户组已设置同步规则
        DynamicObject userGroup = BusinessDataServiceHelper.loadSingleFromCache("bos_usrgrp", new QFilter[]
                {new QFilter("id", "=", usrGrpId)});
        // Flags the group as having a rule; autoCreateSyncRule selects only groups without this
        // flag, and confirmCallBack clears it again on delete.
        userGroup.set("seted_usrsycrule", true);

        // The flag is updated before the old rules are deleted and the new one is saved.
        SaveServiceHelper.update(new DynamicObject[]{userGroup});
        //先删再增
        DeleteServiceHelper.delete("perm_usrgrpsync_rule", new QFilter[]{new QFilter("usergroup", "=", usrGrpId)});
        // Deleting every rule of the group before saving keeps at most one rule per group from
        // this page.
        SaveServiceHelper.save(new DynamicObject[]{syncRule});

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                "UserGroupUserSyncRuleNewPlugin_5", "bos-permission-formplugin", new Object[0]), 2000);

        //清除本地标识
        this.getPageCache().remove("empty_config");

        //处理“自动生成其他组同步规则”
        Boolean autoCreate = (Boolean) this.getModel().getValue("autocreate");
        // When autocreate is ticked, the same rule is copied to matching groups of the same
        // standard; that method resets the checkbox on every path.
        if (autoCreate) {
            this.autoCreateSyncRule(userGroup, syncRule);
        }

        // oldOperationKey is cached by loadSyncRule (the stored rule's operation, or empty when
        // there was none), so the event center receives both the old and new operation of this
        // source entity.
        String oldOperation = this.getPageCache().get("oldOperationKey");
        String newOperation = syncRule.getString("oper");
        //保存完事件注册
        EventCenterService.createListenEvent(syncRule.getString("source_entity"), newOperation, oldOperation);

        // Refreshing clears the form and re-clicks the same group, which reloads the rule just
        // saved.
        refresh();
    }

    /**
     * 界面刷新
     */
    private void refresh() {
        // Clears the config fields, rebuilds either the search tab or the normal tabs, then
        // re-clicks the last group so its rule is loaded again.
        this.clearSyncConfig();
        String tabKey = this.getPageCache().get("pageCache_selectedTab");
        String pageCache_isSearchMode = this.getPageCache().get("pageCache_isSearchMode");
        // The search tab is rebuilt only when search mode is cached and the selected tab is
        // searchresult; any other tab falls back to initTab.
        if (StringUtils.isNotEmpty(pageCache_isSearchMode) && "searchresult".equals(tabKey)) {
            UserGroupService.addSearchTab(this.getControl("tabap"), this.getView());
        } else {
            UserGroupService.initTab(this.getControl("tabap"), this.getView());
        }
        // Runs last, after the tree has been refilled by the tab rebuild.
        clickRow();
    }

    /**
     * 选中行
     */
    private void clickRow() {
        // Finds the tree row whose id equals the cached clicked group and fires a row click and
        // selection on it, which reloads that group's rule.
        String lastClickUsrGrp = this.getPageCache().get("pageCache_clickUsrGrp");
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
        int length = dataEntitys.length;
        // Nothing happens when the tree is empty or no group was clicked yet.
        if (length > 0 && StringUtils.isNotEmpty(lastClickUsrGrp)) {
            Long userGroupId = Long.parseLong(lastClickUsrGrp);
            //重加树监听
            treeEntryGrid.addRowClickListener(this);
            for (int i = 0; i < length; i++) {
                DynamicObject dataEntity = dataEntitys[i];
                Long id = dataEntity.getLong("id");
                if (userGroupId.equals(id)) {
                    // Only the first row with the matching id is clicked; the loop stops there.
                    treeEntryGrid.entryRowClick(i);
                    treeEntryGrid.selectRows(i);
                    break;
                }
            }
        }
    }

    /**
     * 自动生成其他组的同步规则
     *
     * @param userGroup
     * @param syncRule
     */
    private void autoCreateSyncRule(DynamicObject userGroup, DynamicObject syncRule) {

        /**
         * 判断源实体是否存在name字段
         */
        String sourceEntity = syncRule.getString(SOURCE_ENTITY);
        // Checks the rule's source entity type for a name property; without one the tip is shown,
        // autocreate is reset and no rules are copied.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(sourceEntity);
        DynamicProperty nameProp = entityType.getProperty("name");
        if (nameProp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分组字段基础资料不存在“名称”字段，无法自动生成其他组的同步规则。",
                    "UserGroupUserSyncRuleNewPlugin_6", "bos-permission-formplugin", new Object[0]), 2000);
            this.getModel().setValue("autocreate", false);
            return;
        }

        /**
         * 条件1：同一个用户组标准下(usrgrpstd)未设置过同步规则的用户组
         */
        long userGroupStandardId = userGroup.getLong("usrgrpstd.id");
        // Candidate groups share the saved group's standard and are not yet flagged as having a
        // rule.
        Map<Object, DynamicObject> notSetRuleGroupMap = BusinessDataServiceHelper.loadFromCache("bos_usrgrp", new QFilter[]
                {new QFilter("seted_usrsycrule", "=", false), new QFilter("usrgrpstd", "=", userGroupStandardId)});
        // When no candidate group exists, the checkbox is simply reset without a message.
        if (CollectionUtils.isEmpty(notSetRuleGroupMap)) {
            this.getModel().setValue("autocreate", false);
            return;
        }

        /**
         * 条件2：在分组字段基础资料(grprefbdtype)中按名称查询到的记录
         */
        Set<String> names = notSetRuleGroupMap.values().stream()
                .map(x -> x.getString("name"))
                .collect(Collectors.toSet());
        // Records of the rule's base-data type are matched to groups by equal name. For example,
        // if groups Sales and HR lack rules and the base data has only a record named Sales with
        // id 9, only Sales gets a copy, with grprefvalue "9".
        String grpRefDdType = syncRule.getString("grprefbdtype");
        DynamicObject[] values = BusinessDataServiceHelper.load(grpRefDdType, "id,name", new QFilter[]
                {new QFilter("name", "in", names)});
        // When no name matches, a tip is shown and nothing is written.
        if (values.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有匹配的属性值自动生成其他组的同步规则。",
                    "UserGroupUserSyncRuleNewPlugin_7", "bos-permission-formplugin", new Object[0]), 2000);
            this.getModel().setValue("autocreate", false);
            return;
        }

        //批量操作
        Map<String, Object> valueMap = new HashMap<>(values.length);
        for (DynamicObject value : values) {
            Object id = value.get("id");
            String name = value.getString("name");
            valueMap.put(name, id);
        }
        // The rule's entity type is taken once and reused for every clone in the loop.
        IDataEntityType dataEntityType = syncRule.getDataEntityType();
        List<DynamicObject> updateGroups = new ArrayList<>(10);
        List<DynamicObject> addSyncRules = new ArrayList<>(10);
        // Groups whose name has no matching record are skipped and keep their unflagged state.
        for (Map.Entry<Object, DynamicObject> groupEntry : notSetRuleGroupMap.entrySet()) {
            Object groupId = groupEntry.getKey();
            DynamicObject group = groupEntry.getValue();
            String groupName = group.getString("name");
            Object id = valueMap.get(groupName);
            if (id != null) {
                group.set("seted_usrsycrule", true);
                updateGroups.add(group);

                //克隆同一份作为其他分组的同步规则
                DynamicObject currentSyncRule = (DynamicObject) OrmUtils.clone(syncRule, dataEntityType,
                        false, true);
                // Each copy gets its own group id and, below, the matched record id as its single
                // value.
                currentSyncRule.set("usergroup_id", groupId);
                //设置匹配的值
                currentSyncRule.set("grprefvalue", String.valueOf(id));
                // Rules and groups are collected first and written in two batches after the loop.
                addSyncRules.add(currentSyncRule);
            }
        }
        // Saves run only for non-empty batches; the new rules are saved before the groups are
        // flagged.
        if (!CollectionUtils.isEmpty(addSyncRules)) {
            SaveServiceHelper.save(addSyncRules.toArray(new DynamicObject[0]));
        }
        // Writes back the seted_usrsycrule flag of every group that received a copy.
        if (!CollectionUtils.isEmpty(updateGroups)) {
            SaveServiceHelper.update(updateGroups.toArray(new DynamicObject[0]));
        }
        //设为false
        this.getModel().setValue("autocreate", false);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        // In search mode on a normal tab, the cached fast filter is re-run inside that standard;
        // otherwise UserGroupService loads the tab's groups. Either way autocreate is reset, the
        // hint panels are set and the last group is re-clicked.
        String tabKey = tabSelectEvent.getTabKey();
        String pageCache_isSearchMode = this.getView().getPageCache().get("pageCache_isSearchMode");
        //搜索模式下，更新页签内容
        if (StringUtils.isNotEmpty(pageCache_isSearchMode) && !"searchresult".equals(tabKey)) {
            // The tab key is remembered so that refresh knows which tab is current.
            this.getPageCache().put("pageCache_selectedTab", tabKey);
            FilterContainer filterContainer = this.getControl("filtercontainerap");
            //获取快速过滤条件
            FilterContainerFilterValues filterValues = filterContainer.getCachedFilterValues();
            // When no fast filter was cached, the tree is left as it is.
            FilterKeyValueCollections fastFilterFilterKeyValueCollections = filterValues.getFastFilterValues();
            if (fastFilterFilterKeyValueCollections != null) {
                // An empty filter list returns early, before the checkbox reset, hint panels and
                // row click that follow the branch.
                List<Map<String, List<Object>>> fastFilterValues = fastFilterFilterKeyValueCollections.createFilterValuesList();
                if (CollectionUtils.isEmpty(fastFilterValues)) {
                    return;
                }
                // Slot 0 holds the standard restriction, so every row filter lands one index
                // later.
                QFilter[] qFilters = new QFilter[fastFilterValues.size() + 1];
                // The tab key is parsed as a Long here, so this path expects numeric standard ids
                // as tab keys.
                qFilters[0] = new QFilter("usrgrpstd", "=", Long.valueOf(tabKey));
                for (int index = 0; index < fastFilterValues.size(); index++) {
                    Map<String, List<Object>> fastFilterValue = fastFilterValues.get(index);
                    List<Object> fieldNameList = fastFilterValue.get("FieldName");
                    List<Object> valueList = fastFilterValue.get("Value");
                    if (CollectionUtils.isEmpty(fieldNameList) || CollectionUtils.isEmpty(valueList)) {
                        continue;
                    }
                    // Same always-false seed as the quick search; only the OR-ed like conditions
                    // select rows.
                    QFilter qFilter = new QFilter("1", "=", 0);
                    for (Object fieldName : fieldNameList) {
                        for (Object value : valueList) {
                            qFilter.or(String.valueOf(fieldName), "like", "%" + value + "%");
                        }
                    }
                    // Rows without field names or values leave their slot unfilled.
                    qFilters[index + 1] = qFilter;
                }
                if (qFilters.length == 1) {
                    return;
                }
                //初始化树形表格
                this.getModel().beginInit();
                //先删除原有数据
                this.getModel().deleteEntryData("treeentryentity");
                // Rebuilds the tree as a flat list of matching group ids, just as the quick search
                // does, but limited to this standard.
                TableValueSetter vs = new TableValueSetter(new String[]{"id", "pid", "usrgrp"});
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_usrgrp", "id", qFilters);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long id = dynamicObject.getLong("id");
                    vs.addRow(new Object[]{id, "0", id});
                }
                ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("treeentryentity", vs);
                // endInit closes the batch that started with beginInit before the view is told to
                // redraw the tree.
                this.getModel().endInit();
                this.getView().updateView("treeentryentity");
            }
        } else {
            //页签加载模式，无搜索数据
            UserGroupService.tabSelected(tabKey, this.getView(), this.getModel());
        }
        // Switching tabs always unticks autocreate so a copy run never carries over to another
        // standard.
        this.getModel().setValue("autocreate", false);
        //根据不同的页签，展示注释
        if ("1404221671421785088".equals(tabKey)) {
            // For this one tab key the first hint panel is shown; every other tab shows the second
            // hint, and the config panel stays hidden until a row is clicked.
            this.getView().setVisible(Boolean.FALSE, TIPS_FLEX_2, SYNC_CONFIG);
            this.getView().setVisible(Boolean.TRUE, TIPS_FLEX_1);
        } else {
            this.getView().setVisible(Boolean.FALSE, TIPS_FLEX_1, SYNC_CONFIG);
            this.getView().setVisible(Boolean.TRUE, TIPS_FLEX_2);
        }

        // Redraws the split panel so the visibility changes above take effect together.
        this.getView().updateView("splitpanelap1");
        // Drops the previous group's empty-rule flag and old operation so that save and delete
        // cannot act on stale state.
        this.getPageCache().remove("empty_config");
        this.getPageCache().remove("oldOperationKey");
        //点击树
        this.clickRow();
    }

    /**
     * 树形表格行点击，加载对应用户组的同步规则配置
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Loads the clicked group's rule into the form, unless the row is invalid, the group has
        // gone or it belongs to the unclassified standard.
        int row = evt.getRow();
        Object source = evt.getSource();
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
        int length = dataEntitys.length;
        // Row -1 means no row is selected, so the config is hidden and the generic hint is shown.
        if (row == -1) {
            this.getView().setVisible(Boolean.FALSE, TIPS_FLEX_1, SYNC_CONFIG);
            this.getView().setVisible(Boolean.TRUE, TIPS_FLEX_2);
            return;
        } else if (row > length - 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("列表数据已变更，请重新选择。",
                    "UserGroupUserSyncRuleNewPlugin_8", "bos-permission-formplugin", new Object[0]));
            this.refresh();
            return;
        }
        // The row's id is the group id, as set when the tree rows are built.
        DynamicObject dataEntity = dataEntitys[row];
        Long usrGrpId = dataEntity.getLong("id");

        // A group deleted elsewhere triggers an error and a refresh instead of loading.
        if (!checkDataExist(usrGrpId)) {
            return;
        }

        // Groups of the unclassified standard show the first hint and return before the click is
        // cached, so pageCache_clickUsrGrp keeps the previously clicked group.
        Long userGroupStandard = dataEntity.getDynamicObject("usrgrp").getLong("usrgrpstd.id");
        if (PermHelperConst.NOTCLASSIFY_STDID.equals(userGroupStandard)) {
            //展示不分类注释
            this.getView().setVisible(Boolean.FALSE, TIPS_FLEX_2, SYNC_CONFIG);
            this.getView().setVisible(Boolean.TRUE, TIPS_FLEX_1);
            return;
        }
        //清空界面数据
        clearSyncConfig();

        // From here on, save, delete, clear and clickRow all act on this cached id.
        this.getPageCache().put("pageCache_clickUsrGrp", usrGrpId + "");

        String usrGrpName = dataEntity.getDynamicObject("usrgrp").getString("name");
        // The config panel replaces both hints once a normal group is clicked.
        this.getView().setVisible(Boolean.TRUE, SYNC_CONFIG);
        this.getView().setVisible(Boolean.FALSE, TIPS_FLEX_1, TIPS_FLEX_2);

        //设置同步规则
        this.loadSyncRule(usrGrpId, usrGrpName, userGroupStandard);
        // afterDelete is set by confirmCallBack; the tree is redrawn once after a delete and the
        // flag is then removed.
        String afterDelete = this.getPageCache().get("afterDelete");
        if (StringUtils.isNotEmpty(afterDelete)) {
            this.getView().updateView("treeentryentity");
            this.getPageCache().remove("afterDelete");
        }
    }

    /**
     * 加载用户组同步规则配置界面
     *
     * @param usrGrpId
     * @param usrGrpName
     * @param userGroupStandard
     */
    private void loadSyncRule(Long usrGrpId, String usrGrpName, Long userGroupStandard) {
        // Shows a stored rule for the group when one exists; otherwise marks the group as empty
        // and prefills from the most recent rule in the same standard.
        DynamicObject syncRule = BusinessDataServiceHelper.loadSingleFromCache("perm_usrgrpsync_rule", new QFilter[]
                {new QFilter("usergroup", "=", usrGrpId)});
        Label userConfigGroup = this.getControl("usrcfgrp");
        // Both sub-panels show the group name, so whichever one is visible names the current
        // group.
        userConfigGroup.setText(usrGrpName);
        Label customerConfigGroup = this.getControl("cuscfgrp");
        customerConfigGroup.setText(usrGrpName);
        // A stored rule is shown as saved, with value ids turned back into names by querying the
        // value type.
        if (syncRule != null) {
            //回显数据
            //清除本地标识
            this.getPageCache().remove("empty_config");
            // Cached so that save can pass the previous operation to the event center together
            // with the new one.
            this.getPageCache().put("oldOperationKey", syncRule.getString("oper"));

            // The stored type switches the radio, which shows the matching sub-panel through
            // propertyChanged.
            String ruleConfType = syncRule.getString("ruleconftype");
            if (StringUtils.isNotEmpty(ruleConfType)) {
                this.getModel().setValue("radiogroupfield", ruleConfType);
            }

            List<String> entitySourceNumber = new ArrayList<>(10);
            // source_entity is a reference on the stored rule, so its number is read through the
            // dotted path.
            String entityNum = syncRule.getString("source_entity.number");
            entitySourceNumber.add(entityNum);
            String grpRefDdType = syncRule.getString("grprefbdtype");
            String grpRefValue = syncRule.getString("grprefvalue");
            String grpRefValueName = null;
            // When the stored base-data type is empty or id, the value ids are looked up in the
            // source entity itself, as custom rules store them.
            String valueType = grpRefDdType;
            if (StringUtils.isEmpty(valueType) || "id".equals(valueType)) {
                valueType = entityNum;
            }
            //对应值不为空
            if (StringUtils.isNotEmpty(grpRefValue)) {
                DynamicObjectCollection valueObjects;
                // Stored values are comma-separated ids, for example "11,12" becomes ["11","12"].
                List<String> ids = Arrays.asList(grpRefValue.split(","));
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(valueType);
                int dbType = dataEntityType.getPrimaryKey().getDbType();
                // When the primary key's db type is -5 the ids are parsed to Long before querying;
                // for any other type they are passed as strings.
                if (dbType == -5) {
                    List<Long> params = ids.stream().map(Long::parseLong).collect(Collectors.toList());
                    valueObjects = QueryServiceHelper.query(valueType, "id,name",
                            new QFilter[]{new QFilter("id", "in", params)});
                } else {
                    valueObjects = QueryServiceHelper.query(valueType, "id,name",
                            new QFilter[]{new QFilter("id", "in", ids)});
                }
                // Names come back in query order and are joined with a comma, whereas the value
                // picker joins names with a full-width semicolon.
                List<String> valueName = valueObjects.stream()
                        .map(x -> x.getString("name"))
                        .collect(Collectors.toList());
                grpRefValueName = String.join(",", valueName);
            }

            //获取实体字段
            Map<String, String> entityFieldMap = PermCommonUtil.getEntityBaseDataField(entityNum);
            String grpRefFieldKey = syncRule.getString("grpreffieldkey");
            String grpRefFieldName = entityFieldMap.get(grpRefFieldKey);
            // For a user-type rule the value type list is built from the source entity, then every
            // user field is set.
            if (USER_CONFIG_TYPE.equals(ruleConfType)) {
                setItemClassTypeEdit("usergrprefbdtype", entitySourceNumber);
                //字段回显
                this.getModel().setValue("usergrpreffieldkey", grpRefFieldKey);
                // The field name is set before the value, because the usergrpreffieldname change
                // handler clears the value fields.
                this.getModel().setValue("usergrpreffieldname", grpRefFieldName);
                this.getModel().setValue("usergrprefvalue", grpRefValue);
                this.getModel().setValue("usergrprefvaluename", grpRefValueName);
                this.getModel().setValue("usergrprefbdtype", grpRefDdType);

                // Shows the user sub-panel and its example while hiding the custom pair.
                this.getView().setVisible(Boolean.TRUE, USER_CONFIG, USER_CONFIG_EG);
                this.getView().setVisible(Boolean.FALSE, CUSTOMER_CONFIG, CUSTOMER_CONFIG_EG);
            } else if (CUSTOMER_CONFIG_TYPE.equals(ruleConfType)) {
                // Setting source_entity first matters: its change handler resets the type, group
                // field and clears value, operation and user field, so the later setValue calls
                // are not wiped.
                this.getModel().setValue(SOURCE_ENTITY, entityNum);
                // The stored user field key is shown by the name found in the same field map.
                String userFieldKey = syncRule.getString("userfieldkey");
                String userFieldName = entityFieldMap.get(userFieldKey);
                this.getModel().setValue("cusgrpreffieldkey", grpRefFieldKey);
                this.getModel().setValue("cusgrpreffieldname", grpRefFieldName);
                this.getModel().setValue("cusgrprefvalue", grpRefValue);
                this.getModel().setValue("cusgrprefvaluename", grpRefValueName);
                this.getModel().setValue("userfieldkey", userFieldKey);
                this.getModel().setValue("userfieldname", userFieldName);

                // The base-data type shown is the source entity number, matching how custom rules
                // store ids of that entity.
                this.getModel().setValue("cusgrprefbdtype", entityNum);
                String operationKey = syncRule.getString("oper");
                // The operation is shown only when the event center can name it for this entity;
                // otherwise both operation fields stay empty.
                String operationName = EventCenterService.getOperationName(entityNum, operationKey);
                if (StringUtils.isNotEmpty(operationName)) {
                    this.getModel().setValue("operationkey", operationKey);
                    this.getModel().setValue("operationname", operationName);
                }

                setItemClassTypeEdit("cusgrprefbdtype", entitySourceNumber);
                this.getView().setVisible(Boolean.TRUE, CUSTOMER_CONFIG, CUSTOMER_CONFIG_EG);
                this.getView().setVisible(Boolean.FALSE, USER_CONFIG, USER_CONFIG_EG);
            }
        } else {
            //本地标识未设置规则，按同一标准下最近修改的规则预填
            this.getPageCache().put("empty_config", "true");
            // An empty old operation tells the later save that no event was registered before for
            // this group.
            this.getPageCache().put("oldOperationKey", "");
            // Picks the most recently modified rule of any group in the same standard; its value
            // ids are not read, so only the structure is reused as a default.
            String sql = " SELECT TOP 1 a.fusrgrpid, a.fsrcentity, a.fuserfieldkey, a.fgrpreffieldkey, " +
                    "a.fgrprefbdtype, a.fruleconftype, a.foper " +
                    " FROM t_perm_usrgrprel_ruleent a" +
                    " INNER JOIN t_sec_usergroup b ON (a.fusrgrpid = b.fid AND b.fusrgrpstdid = ?) " +
                    " ORDER BY a.fmodifytime DESC ";
            // The only parameter is the standard id bound to the placeholder in the join.
            Object[] params = new Object[]{userGroupStandard};
            // The mapper returns a new rule object filled from the first row, or null when the
            // standard has no rule yet.
            DynamicObject lastModifySyncRule = DB.query(DBRoute.permission, sql, params, rs -> {
                DynamicObject userGroupSyncRule = BusinessDataServiceHelper
                        .newDynamicObject("perm_usrgrpsync_rule");
                // Columns are read by position in the order of the select list.
                if (rs.next()) {
                    userGroupSyncRule.set("usergroup", rs.getLong(1));
                    userGroupSyncRule.set("source_entity", rs.getString(2));
                    userGroupSyncRule.set("userfieldkey", rs.getString(3));
                    userGroupSyncRule.set("grpreffieldkey", rs.getString(4));
                    userGroupSyncRule.set("grprefbdtype", rs.getString(5));
                    userGroupSyncRule.set("ruleconftype", rs.getString(6));
                    userGroupSyncRule.set("oper", rs.getString(7));
                    return userGroupSyncRule;
                }
                // Null here makes the page keep the radio value the user currently has.
                return null;
            });
            //默认取当前选择的配置类型
            String ruleConfType = (String) this.getModel().getValue("radiogroupfield");
            // A found rule switches the radio to its type.
            if (lastModifySyncRule != null) {
                ruleConfType = lastModifySyncRule.getString("ruleconftype");
                this.getModel().setValue("radiogroupfield", ruleConfType);
            }
            // The list stays empty for custom rules without a prefill, so setItemClassTypeEdit
            // then leaves the combo unchanged.
            List<String> entitySourceNumber = new ArrayList<>(10);
            // A user-type prefill always lists base-data types of bos_user and copies only the
            // group field and its type, not values.
            if (USER_CONFIG_TYPE.equals(ruleConfType)) {
                // The user type has a fixed source entity, so the list is filled even without a
                // prefill rule.
                entitySourceNumber.add("bos_user");
                setItemClassTypeEdit("usergrprefbdtype", entitySourceNumber);

                // Field names are looked up in bos_user's field map, since user rules always use
                // that entity.
                if (lastModifySyncRule != null) {
                    Map<String, String> entityFieldMap = PermCommonUtil.getEntityBaseDataField("bos_user");
                    String grpRefFieldKey = lastModifySyncRule.getString("grpreffieldkey");
                    String grpRefFieldName = entityFieldMap.get(grpRefFieldKey);
                    this.getModel().setValue("usergrpreffieldkey", grpRefFieldKey);
                    this.getModel().setValue("usergrpreffieldname", grpRefFieldName);

                    String grpRefDdType = lastModifySyncRule.getString("grprefbdtype");
                    this.getModel().setValue("usergrprefbdtype", grpRefDdType);
                }
                this.getView().setVisible(Boolean.TRUE, USER_CONFIG, USER_CONFIG_EG);
                this.getView().setVisible(Boolean.FALSE, CUSTOMER_CONFIG, CUSTOMER_CONFIG_EG);
            } else if (CUSTOMER_CONFIG_TYPE.equals(ruleConfType)) {
                // Without a prefill rule, a custom-type page only shows the empty custom
                // sub-panel.
                if (lastModifySyncRule != null) {
                    String sourceEntity = lastModifySyncRule.getString("source_entity");
                    Map<String, String> entityFieldMap = PermCommonUtil.getEntityBaseDataField(sourceEntity);

                    // Set first because its change handler resets the dependent custom fields that
                    // the following lines fill.
                    this.getModel().setValue("source_entity", sourceEntity);
                    entitySourceNumber.add(sourceEntity);
                    setItemClassTypeEdit("cusgrprefbdtype", entitySourceNumber);

                    // User field and group field names both come from the source entity's field
                    // map.
                    String userFieldKey = lastModifySyncRule.getString("userfieldkey");
                    String userFieldName = entityFieldMap.get(userFieldKey);
                    this.getModel().setValue("userfieldkey", userFieldKey);
                    this.getModel().setValue("userfieldname", userFieldName);

                    String grpRefFieldKey = lastModifySyncRule.getString("grpreffieldkey");
                    String grpRefFieldName = entityFieldMap.get(grpRefFieldKey);
                    this.getModel().setValue("cusgrpreffieldkey", grpRefFieldKey);
                    this.getModel().setValue("cusgrpreffieldname", grpRefFieldName);

                    String grpRefDdType = lastModifySyncRule.getString("grprefbdtype");
                    // Like loaded rules, the displayed base-data type is the source entity number.
                    this.getModel().setValue("cusgrprefbdtype", sourceEntity);

                    // The operation is copied only when the event center resolves its name.
                    String operationKey = lastModifySyncRule.getString("oper");
                    String operationName = EventCenterService.getOperationName(sourceEntity, operationKey);
                    if (StringUtils.isNotEmpty(operationName)) {
                        this.getModel().setValue("operationkey", operationKey);
                        this.getModel().setValue("operationname", operationName);
                    }
                }

                // The custom sub-panel is shown even when nothing could be prefilled.
                this.getView().setVisible(Boolean.TRUE, CUSTOMER_CONFIG, CUSTOMER_CONFIG_EG);
                this.getView().setVisible(Boolean.FALSE, USER_CONFIG, USER_CONFIG_EG);
            }
        }
        // Redraws the config panel once after all fields and visibility changes.
        this.getView().updateView("syncruleconfig");
    }

    /**
     * 设置icte的可选项
     * 根据实体
     *
     * @param controlKey
     * @param entitySourceNumber
     */
    private void setItemClassTypeEdit(String controlKey, List<String> entitySourceNumber) {
        // Fills a base-data type combo from the types that PermCommonUtil resolves for the given
        // entities; an empty list leaves the combo as it is.
        if (!CollectionUtils.isEmpty(entitySourceNumber)) {
            //获取多种基础资料实体类型编号
            Set<String> entityBaseDataType = PermCommonUtil.getEntityBaseDataType(entitySourceNumber);
            //查询basedata的实体
            DynamicObject[] entityInfo = BusinessDataServiceHelper
                    .load("bos_entityobject", "number, name", new QFilter[]{new QFilter("number", "in", entityBaseDataType)});
            // The control key decides whether the user or the custom type combo receives the
            // items.
            ItemClassTypeEdit icte = this.getControl(controlKey);
            List<ComboItem> cboList = new ArrayList<>(10);
            for (DynamicObject entity : entityInfo) {
                // Each item shows the entity's localized name and carries its number as the value.
                ComboItem cbi = new ComboItem(new LocaleString(entity.getLocaleString("name").
                        getLocaleValue()), entity.getString("number"));
                cboList.add(cbi);
            }
            // The combo items are replaced as a whole, not appended to.
            icte.setComboItems(cboList);
        }
    }

    /**
     * 数据变更监听
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps dependent fields consistent when the radio, the source entity or a group field
        // changes.
        super.propertyChanged(e);
        // Only the first entry of the change set is read for the new value.
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Switching the rule type only swaps the visible sub-panels; neither field set is cleared.
        if ("radiogroupfield".equals(propName)) {
            String value = (String) newValue;
            if (USER_CONFIG_TYPE.equals(value)) {
                this.getView().setVisible(Boolean.TRUE, USER_CONFIG, USER_CONFIG_EG);
                this.getView().setVisible(Boolean.FALSE, CUSTOMER_CONFIG, CUSTOMER_CONFIG_EG);
            } else if (CUSTOMER_CONFIG_TYPE.equals(value)) {
                this.getView().setVisible(Boolean.TRUE, CUSTOMER_CONFIG, CUSTOMER_CONFIG_EG);
                this.getView().setVisible(Boolean.FALSE, USER_CONFIG, USER_CONFIG_EG);
            }
            this.getView().updateView("syncruleconfig");
        } else if (SOURCE_ENTITY.equals(propName)) {
            //基础资料改变后业务流程
            if (newValue != null) {
                // A new entity refills the type combo and defaults the group field to the entity
                // itself, matched by id with the entity's name as label.
                DynamicObject sourceEntity = (DynamicObject) newValue;
                String entityNum = sourceEntity.getString("number");
                String entityName = sourceEntity.getString("name");
                List<String> entitySourceNumber = new ArrayList<>(10);
                entitySourceNumber.add(entityNum);
                this.setItemClassTypeEdit("cusgrprefbdtype", entitySourceNumber);

                //set默认对应基础资料和关联字段为id
                this.getModel().setValue("cusgrprefbdtype", entityNum);
                // The key id matches what save writes as grpreffieldkey for custom rules.
                this.getModel().setValue("cusgrpreffieldkey", "id");
                this.getModel().setValue("cusgrpreffieldname", entityName);
            }

            //对应值清空
            this.getModel().setValue("cusgrprefvalue", null);
            // These clears run even when the entity is cleared to null, so no value, operation or
            // user field of the old entity survives.
            this.getModel().setValue("cusgrprefvaluename", null);
            // Operations and the user field belong to the old entity's fields, so they are dropped
            // too.
            this.getModel().setValue("operationkey", null);
            this.getModel().setValue("operationname", null);
            this.getModel().setValue("userfieldkey", null);
            this.getModel().setValue("userfieldname", null);
        } else if ("usergrpreffieldname".equals(propName)) {
            //人员字段，对应值清空
            this.getModel().setValue("usergrprefvalue", null);
            // A new user-type group field makes the old values meaningless, so the value and its
            // name are cleared.
            this.getModel().setValue("usergrprefvaluename", null);
        } else if ("cusgrpreffieldname".equals(propName)) {
            //源实体对应值清空
            this.getModel().setValue("cusgrprefvalue", null);
            // Same for the custom-type group field.
            this.getModel().setValue("cusgrprefvaluename", null);
        }
    }

    /**
     * 基础资料属性选择
     *
     * @param entityNum
     */
    private void showValuePage(String entityNum) {
        // Opens a modal list of the given base-data entity; selected rows come back through
        // closedCallBack as chooseValue.
        String lspPageId = "";
        try {
            //打开基础资料列表
            ListShowParameter lsp = ShowFormHelper.createShowListForm(entityNum, true, 0, true);
            // The action id chooseValue is what closedCallBack matches to store the selected ids
            // and names.
            lsp.setCloseCallBack(new CloseCallBack(this, "chooseValue"));
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            //设置有全局数据权限
            lsp.setHasRight(true);
            // For the org entity the list gets an extra flag, and when the group field is the
            // department entry it also gets the org function id "01".
            if ("bos_org".equals(entityNum)) {
                lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                String userGrpRefFieldKey = (String) this.getModel().getValue("usergrpreffieldkey");
                if ("entryentity.dpt".equals(userGrpRefFieldKey)) {
                    lsp.setCustomParam("orgFuncId", "01");
                }
            }
            // The page id is read only after the form is shown, so it stays empty when showing
            // fails.
            this.getView().showForm(lsp);
            lspPageId = lsp.getPageId();
        } catch (Exception e) {
            // The full exception is logged before a short message is shown to the user.
            logger.error("UserGroupUserSyncRuleNewPlugin.showValuePage error", e);
            String message = e.getMessage();
            // Messages containing "not find" get the missing-plugin text; any other message gets
            // the generic load-failure text.
            if (message.contains("not find")) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("加载基础资料列表失败，当前环境没有列表使用的插件：%s。",
                        "UserGroupUserSyncRuleNewPlugin_9", "bos-permission-formplugin", new Object[0]), message));
            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("加载基础资料列表失败，错误信息：%s。",
                        "UserGroupUserSyncRuleNewPlugin_10", "bos-permission-formplugin", new Object[0]), message));
                if (StringUtils.isNotEmpty(lspPageId)) {
                    IFormView viewNoPlugin = this.getView().getViewNoPlugin(lspPageId);
                    viewNoPlugin.close();
                    this.getView().sendFormAction(viewNoPlugin);
                }
            }
        }
    }

    /**
     * 弹出属性值选择页面
     * 根据basedataId和type判断
     *
     * @param entityNum
     * @param type
     */
    private void showFieldPage(String entityNum, String type) {
        //打开数据库属性列表，源实体属性
        ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_choosecustomfield", false, 0, true);
        // Opens the field picker as a modal list for the given entity; the type chooses the
        // callback action id and caption.
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        // The picker reads entityNum to know whose fields to list.
        lsp.setCustomParam("entityNum", entityNum);
        // Each known type maps to one callback id; an unknown type opens the list with no close
        // callback, so its selection is never returned here.
        switch (type) {
            case "user_group_sync_rule":
                lsp.setCloseCallBack(new CloseCallBack(this, "chooseGrpRefField"));
                lsp.setCaption(ResManager.loadKDString("分组属性", "UserGroupUserSyncRuleNewPlugin_11",
                        "bos-permission-formplugin", new Object[0]));
                break;
            case "user_group_source_field":
                lsp.setCloseCallBack(new CloseCallBack(this, "chooseUserField"));
                lsp.setCaption(ResManager.loadKDString("人员属性", "UserGroupUserSyncRuleNewPlugin_12",
                        "bos-permission-formplugin", new Object[0]));
                break;
            case "event_listen":
                lsp.setCloseCallBack(new CloseCallBack(this, "chooseOperation"));
                lsp.setCaption(ResManager.loadKDString("待监听操作", "UserGroupUserSyncRuleNewPlugin_13",
                        "bos-permission-formplugin", new Object[0]));
                break;
            default:
                break;
        }
        // The type is also passed on, so the picker can tell which kind of field to offer.
        lsp.setCustomParam("show_page", type);
        lsp.setShowTitle(true);
        lsp.setHasRight(true);
        // The result arrives later in closedCallBack, not as a return value here.
        this.getView().showForm(lsp);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Deletes the clicked group's rule only for the del_sync_rule callback answered with Yes;
        // any other answer does nothing.
        String callBackId = e.getCallBackId();
        // The message box offers OK and Cancel, and the answer is matched against the Yes result.
        if (callBackId.equals("del_sync_rule") && e.getResult().equals(MessageBoxResult.Yes)) {
            String clickUserGroupId = this.getPageCache().get("pageCache_clickUsrGrp");
            if (StringUtils.isEmpty(clickUserGroupId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中用户组。",
                        "UserGroupUserSyncRuleNewPlugin_14", "bos-permission-formplugin", new Object[0]), 2000);
                return;
            }
            // The group's events are removed first, then its rules, then its flag is reset so that
            // autoCreateSyncRule can select it again.
            Long userGroupId = Long.parseLong(clickUserGroupId);
            //注销事件
            EventCenterService.deleteUsrGrpEventData(userGroupId);

            // Every rule row of the group is deleted, not just one.
            DeleteServiceHelper.delete("perm_usrgrpsync_rule", new QFilter[]{new QFilter("usergroup",
                    "=", userGroupId)});
            DynamicObject userGroup = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NUM,
                    new QFilter[]{new QFilter("id", "=", userGroupId)});
            // Clearing the flag makes the group a candidate for later automatic rule copies.
            userGroup.set("seted_usrsycrule", false);
            SaveServiceHelper.update(new DynamicObject[]{userGroup});
            // afterDelete tells the next entryRowClick to redraw the tree once.
            this.getPageCache().put("afterDelete", "true");
            // refresh re-clicks the group, which now shows the empty-rule state.
            this.refresh();
        }
    }

    /**
     * 处理分组字段和对应值的修改
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Writes picker results back into the model; the action id says which picker closed.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Every picker here is a list, so the return data is cast to a selected-row collection.
        ListSelectedRowCollection retData = (ListSelectedRowCollection) e.getReturnData();
        // When no data is returned, nothing changes.
        if (retData != null) {
            //关联字段（人员）
            if ("chooseGrpRefField".equals(actionId)) {
                // Only the first selected row is used; its key has the form key|name|type, for
                // example "k|Name|t" fills the field key, field name and base-data type.
                String idStr = (String) retData.get(0).getPrimaryKeyValue();
                String[] info = idStr.split("\\|");
                // The radio decides whether the user or the custom field set receives the chosen
                // group field.
                String ruleConfigType = (String) this.getModel().getValue("radiogroupfield");
                if (USER_CONFIG_TYPE.equals(ruleConfigType)) {
                    this.getModel().setValue("usergrpreffieldkey", info[0]);
                    this.getModel().setValue("usergrpreffieldname", info[1]);
                    this.getModel().setValue("usergrprefbdtype", info[2]);
                    this.getModel().setValue("usergrprefvaluename", "");
                    this.getModel().setValue("usergrprefvalue", "");
                } else if (CUSTOMER_CONFIG_TYPE.equals(ruleConfigType)) {
                    this.getModel().setValue("cusgrpreffieldkey", info[0]);
                    this.getModel().setValue("cusgrpreffieldname", info[1]);
                    this.getModel().setValue("cusgrprefbdtype", info[2]);
                    this.getModel().setValue("cusgrprefvaluename", "");
                    this.getModel().setValue("cusgrprefvalue", "");
                }
            }
            //人员字段
            else if ("chooseUserField".equals(actionId)) {
                // The user field key has the form key|name; only the first row is used.
                String idStr = (String) retData.get(0).getPrimaryKeyValue();
                String[] info = idStr.split("\\|");
                this.getModel().setValue("userfieldname", info[1]);
                this.getModel().setValue("userfieldkey", info[0]);
            }
            //对应值
            else if ("chooseValue".equals(actionId)) {
                // Collects the ids and display names of up to ten selected records.
                List<String> realValue = new ArrayList<>(10);
                List<String> showName = new ArrayList<>(10);

                String ruleConfigType = (String) this.getModel().getValue("radiogroupfield");

                // More than ten selected records are rejected with a tip and nothing is stored.
                if (retData.size() > 10) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择返回值数量大于10，请精确范围。",
                            "UserGroupUserSyncRuleNewPlugin_15", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }
                // Row order is kept, so ids and names line up position by position.
                for (ListSelectedRow row : retData) {
                    // Any primary key type is turned into its text form.
                    String value = String.valueOf((Object) row.getPrimaryKeyValue());
                    String name = row.getName();
                    //基础资料名称为空
                    if (StringUtils.isEmpty(name)) {
                        // A record without a name is shown by its id instead.
                        name = value;
                    }
                    realValue.add(value);
                    showName.add(name);
                }
                // Ids are joined with commas and names with a full-width semicolon; ids 5 and 6
                // named A and B give "5,6" and "A；B".
                if (USER_CONFIG_TYPE.equals(ruleConfigType)) {
                    this.getModel().setValue("usergrprefvalue", String.join(",", realValue));
                    this.getModel().setValue("usergrprefvaluename", String.join("；", showName));
                } else if (CUSTOMER_CONFIG_TYPE.equals(ruleConfigType)) {
                    this.getModel().setValue("cusgrprefvalue", String.join(",", realValue));
                    this.getModel().setValue("cusgrprefvaluename", String.join("；", showName));
                }
            }
            //操作
            else if ("chooseOperation".equals(actionId)) {
                // Unlike the group field pickers, several operations can be kept here.
                List<String> realValue = new ArrayList<>(10);
                List<String> showName = new ArrayList<>(10);
                // Each row key has the form key|name, split into the stored operation key and its
                // label.
                for (ListSelectedRow row : retData) {
                    String idStr = (String) row.getPrimaryKeyValue();
                    String info[] = idStr.split("\\|");
                    realValue.add(info[0]);
                    showName.add(info[1]);
                }
                // Several operations are stored as one comma-joined key string, for example
                // "save,submit".
                this.getModel().setValue("operationkey", String.join(",", realValue));
                this.getModel().setValue("operationname", String.join("；", showName));
            }
        }
    }

    /**
     * 清空配置
     */
    private void clearSyncConfig() {
        // Empties both the user and custom field sets; the radio and autocreate values are left as
        // they are.
        this.getModel().setValue("usergrpreffieldkey", null);
        this.getModel().setValue("usergrpreffieldname", null);
        this.getModel().setValue("usergrprefbdtype", null);
        this.getModel().setValue("usergrprefvalue", null);
        this.getModel().setValue("usergrprefvaluename", null);

        // Clearing source_entity also runs its change handler, which clears the dependent custom
        // fields once more.
        this.getModel().setValue(SOURCE_ENTITY, null);
        this.getModel().setValue("cusgrpreffieldkey", null);
        this.getModel().setValue("cusgrpreffieldname", null);
        this.getModel().setValue("cusgrprefbdtype", null);
        this.getModel().setValue("cusgrprefvalue", null);
        this.getModel().setValue("cusgrprefvaluename", null);
        this.getModel().setValue("operationkey", null);
        this.getModel().setValue("operationname", null);
        this.getModel().setValue("userfieldkey", null);
        this.getModel().setValue("userfieldname", null);
    }

    /**
     * 判空 要操作的数据是否存在
     *
     * @param userGroupId
     * @return
     */
    private boolean checkDataExist(Long userGroupId) {
        // Checks the group's primary key against the user-group entity; when missing it shows an
        // error and refreshes before returning false.
        boolean exists = QueryServiceHelper.exists(ENTITY_NUM, userGroupId);
        if (!exists) {
            this.getView().showErrorNotification(ResManager.loadKDString("您要读取的用户组数据在系统中不存在，可能已经被删除。",
                    "UserGroupUserSyncRuleNewPlugin_16", "bos-permission-formplugin", new Object[0]));
            // refresh re-clicks the cached group, so a missing cached group sends the row click
            // back here.
            this.refresh();
        }
        return exists;
    }
}
