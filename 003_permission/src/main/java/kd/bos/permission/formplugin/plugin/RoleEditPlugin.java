/*
 * Drives the editor for a general role: it loads the role's basic data and its function, field and
 * data permissions into trees and grids, reacts to toolbar, tree, tab and search events, and
 * writes everything back inside one transaction. Two tree helpers share the work:
 * allFuncPermTreeUtil builds the left tree of grantable permissions, and userFuncPermTreeUtil
 * holds what the role currently grants in the function, field and data trees. Both are built in
 * initialVariable and are used by every listener bound in addListener. State that must survive
 * between requests is kept in the page cache through permPageCacheUtil, such as the app number
 * filter, the search mode flag, serialized data permissions and entry rows pending deletion.
 * Saving runs validateBeforeSave, saveBaseInfo, saveFuncPerm, saveFieldPerm, saveDataPerm and the
 * cache reloads in that order. Static helpers enable, disable and delete a role by id outside the
 * form.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;
import kd.bos.permission.formplugin.constant.form.RoleEditConst;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.permission.constant.entity.NormalConst;
import kd.bos.util.StringUtils;

/**
 * Form plugin for the general role edit page; it overrides the loading, validation and saving
 * hooks of RoleEditNewPlugin and adds static role maintenance helpers that other code can call
 * with just a view and a role id.
 */
@Deprecated
public class RoleEditPlugin extends RoleEditNewPlugin implements preOpenPermFormCheck{

    /**
     * Model key of the "include all" checkbox. When it is false, the left function tree is limited
     * to the selected business app; it is hidden while a search is active or when the
     * FormShowParam_Hide_checkIncludeAll custom parameter is set.
     */
    private final static String CHK_INCLUDEALL = "chkincludeall";

    /**
     * Shared logger, used when a save fails and when a configured app number cannot be resolved to
     * an app.
     */
    private static Log logger = LogFactory.getLog(RoleEditPlugin.class);

    /**
     * The super call runs first so base listeners are in place. The two tree helpers dereferenced
     * next must already exist; initialVariable in this class is what creates them.
     */
    @Override
    protected void addListener() {
        super.addListener();
        allFuncPermTreeUtil.initListener();
        userFuncPermTreeUtil.initListener();

//		获取添加菜单按钮，绑定点击事件
        Button btnAddNode = this.getControl("btn_addnode");
        btnAddNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject event) {

                // The left tree selection is read before addFuncPermNode runs, so the change flag
                // below reflects whether anything was selected at click time.
                List<String> selNodeIds = allFuncPermTreeView.getTreeState().getSelectedNodeId();
                String filterAppId = null;
                // With "include all" unchecked and an app chosen, new nodes are limited to that
                // app's original id; otherwise filterAppId stays null and no app filter is passed.
                Boolean includeAll = (Boolean) getModel().getValue(CHK_INCLUDEALL);
                if(!includeAll) {
                    DynamicObject app = (DynamicObject) getModel().getValue("bizapp");
                    if(app != null) {
                        filterAppId = app.getString("id");
                        //bos元数据支持多语，需要返回应用原始id
                        filterAppId = getOriginalAppId(filterAppId);
                    }
                }
                userFuncPermTreeUtil.addFuncPermNode(filterAppId);

                // The form is only marked dirty when at least one left node was selected, so
                // clicking with nothing selected leaves the data-changed state alone.
                if(selNodeIds != null&&selNodeIds.size()>0){
                    recordDataChangeFlag();
                }
            }
        });

//		获取删除菜单按钮，绑定点击事件
        Button btnDelNode = this.getControl("btn_delnode");
        btnDelNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject event){
                // Removal works on the checked nodes of the role's function tree, not on selected
                // nodes; with none checked the click does nothing at all.
                List<Map<String, Object>> ids = funcPermTreeView.getTreeState().getCheckedNodes();
                if(ids == null || ids.isEmpty()){
                    return;
                }

                // 清理权限实体的缓存
                clearCache(ids);

                // The node cache is cleared first, while the id list still describes the nodes
                // being removed, and only then are the nodes taken out of the role's tree.
                userFuncPermTreeUtil.removeFuncPermNode(ids);

                recordDataChangeFlag();
            }
        });

//		获取主工具栏
        Toolbar mainToolBar = this.getControl("tbmain");
        mainToolBar.addItemClickListener(new ItemClickListener() {
            //		绑定主工具栏点击事件
            @Override
            public void itemClick(ItemClickEvent evt) {
                // Dispatches on the toolbar item key; keys not listed here fall through without
                // any action.
                String itemKey = evt.getItemKey();
                // The role id is read once for the enable and disable branches; it is empty for a
                // role that has not been saved yet, which those helpers report as "save first".
                String roleId = (String) getModel().getValue("roleid");
                IFormView iFormView = getView();
                if("baritem_new".equals(itemKey)) {
                    // Unsaved edits trigger a Yes/No confirm instead of discarding them; the
                    // answer comes back through the confirm callback keyed confirm_isNewRole,
                    // otherwise newRole runs at once.
                    if(getModel().getDataChanged()){
                        getView().showConfirm(ResManager.loadKDString("数据已改变，是否继续新增角色？", "RoleEditPlugin_0", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_isNewRole"));
                    }else{
                        newRole();
                    }
                }else if("baritem_org2user".equals(itemKey)) {
                    // The default assignment form can be replaced by the custom parameter
                    // formShowParm_RoleAssignFormName_left; an empty value keeps perm_roleorguser.
                    String formName = "perm_roleorguser";
                    String dimInLeftFormName = (String) getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_left");
                    if(StringUtils.isNotEmpty(dimInLeftFormName)){
                        formName = dimInLeftFormName;
                    }
                    showRoleAssignUser(formName);

                }else if("baritem_user2org".equals(itemKey)) {
                    // Same override scheme for the other assignment direction, using
                    // formShowParm_RoleAssignFormName_right with perm_roleuserorg as the default.
                    String formName = "perm_roleuserorg";
                    String dimInRightFormName = (String) getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_right");
                    if(StringUtils.isNotEmpty(dimInRightFormName)){
                        formName = dimInRightFormName;
                    }
                    showRoleAssignUser(formName);

                }else if("bar_save".equals(itemKey)) {
                    save();
                }else if("baritem_delete".equals(itemKey)) {
                    delete();
                }else if("baritem_enable".equals(itemKey)) {
                    // 启用
                    RoleEditPlugin.enableRole(iFormView, roleId);
                }else if("baritem_disable".equals(itemKey)) {
                    // 禁用
                    RoleEditPlugin.disableRole(iFormView, roleId);
                }
            }
        });

        //字段权限树
        fieldPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {

                // Clicking a field permission node reloads the field list grid for the newly
                // focused entity.
                refreshFieldPermList("tree_fieldperm");
            }

        });

        //数据权限树
        dataPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {

                // The node focused before this click is kept in the page cache under
                // pagecache_dataperm_previous_focusNode and is handed to the grid refresh together
                // with the click.
                String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
                refreshFilterGridByTreeNodeClick(previousFocusNodeId);
            }
        });
        //字段权限页签中选择字段
        final Tab tab = this.getControl("tabap");
        tab.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {

                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();

                // Only the choose-field operation on the field permission tab page opens the field
                // picker; other tab items and operations are ignored here.
                if("tabpage_fieldperm".equals(itemKey)){
                    if("baritem_choosefield".equals(operationKey)) {
                        showFieldForm("tree_fieldperm");
                    }
                }
            }
        });
        //搜索左侧功能权限列表
        final Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent see) {
                // An empty search text leaves search mode: the left tree is rebuilt from the
                // current app, the isSearchMode cache flag is dropped, and "include all" is reset
                // to false and shown again.
                String searchText = see.getText();//搜索内容
                boolean includeAll = (boolean) getModel().getValue(CHK_INCLUDEALL);
                if(StringUtils.isEmpty(searchText)){
                    refreshLeftTree();
                    permPageCacheUtil.remove("isSearchMode");
                    getModel().setValue(CHK_INCLUDEALL, Boolean.FALSE);
                    getView().setVisible(Boolean.TRUE, new String[]{CHK_INCLUDEALL});
                    getView().updateView("tree_allfunctionperm");
                    return;
                }

                // Entering search mode sets the cache flag and hides "include all", since the
                // checkbox value read above already decides the search scope.
                permPageCacheUtil.put("isSearchMode", "true");
                getView().setVisible(Boolean.FALSE, new String[]{CHK_INCLUDEALL});

                List<String> filterAppIds = new ArrayList<>(10);
                DynamicObject bizapp = (DynamicObject) getModel().getValue("bizapp");
                // Stays empty when no app is chosen, in which case the filter list passed below is
                // empty rather than null.
                String bizappId = "";
                if(bizapp != null){
                    bizappId = (String) bizapp.get("id");
                    //bos元数据支持多语，需要返回应用原始id
                    bizappId = getOriginalAppId(bizappId);
                    filterAppIds.add(bizappId);
                }

                // With "include all" checked the search gets a null app list and covers every app;
                // otherwise it gets the list built above, holding at most the selected app's
                // original id.
                if(includeAll){
                    allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, null);
                }else{
                    allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, filterAppIds);
                }
            }
        });
    }

    /**
     * Resets the form to a blank role. Values are set between beginInit and endInit and then
     * pushed to the client with updateView, after which permission trees, grids and custom page
     * cache entries are cleared for the new role.
     */
    @Override
    protected void newRole() {
        //创建新条目
        getModel().createNewData();
        getModel().beginInit();
        getModel().setValue("number",null);
        getModel().setValue("name",null);
        getModel().setValue("bizapp", null);

        //获取应用实体
        Object bizAppObj = getModel().getValue("bizapp");
        String filterAppNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
        // When no app is set and a custom app number filter is configured, the first number of a
        // comma list is used; for example "appA,appB" becomes "appA", whose app id is then put
        // into bizapp.
        if (bizAppObj == null && ifSetCustomAppNumFilter()) {
            if(filterAppNumsStr.contains(",")){
                List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
                if (!CollectionUtils.isEmpty(filterAppNums)) {
                    filterAppNumsStr = filterAppNums.get(0);
                }
            }
            getModel().setValue("bizapp", AppMetadataCache.getAppInfo(filterAppNumsStr).getId());
        }
        // A new role defaults its applicable user type to "1", the same default loadBaseInfo uses
        // for the add-new status.
        getModel().setValue("type","1");
        getModel().setValue("group",null);
        getModel().setValue("remark",null);
        getModel().setValue("roleid",null);
        getModel().setValue("datachangeflag",null);
        getModel().endInit();
        getView().updateView();
        //加载权限树
        userFuncPermTreeUtil.loadRolePermFromDB(null);
        //清空分录
        clearAllEntryRow("list_fieldperm");
        clearDataPermFilterGrid();
        //清除缓存文件
        permPageCacheUtil.removeAllCustomCache();

        PermFormCommonUtil.setDataChanged(this.getModel(),true, false);

    }

    /**
     * Clears all permission caches through PermissionServiceHelper; save calls this after every
     * attempt that reaches it, whether or not an id was produced.
     */
    private static void removeRoleRelatedCache(String roleId) {

        PermissionServiceHelper.clearAllCache();
    }

    /**
     * 禁用角色
     *
     * @param iFormView
     * @param roleId 角色id
     */
    public static void disableRole(IFormView iFormView, String roleId) {

        if (StringUtils.isNotEmpty(roleId)) {
            DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_role",
                    "enable",
                    new QFilter[] {new QFilter("id",
                            "=",
                            roleId)});
            if (arrDObj != null && arrDObj.length > 0) {
                DynamicObject dObj = arrDObj[0];
                String able = dObj.getString("enable");
                // Only the stored value "0" counts as already disabled; any other value goes on to
                // disable.
                if (able.equals("0")) {
                    iFormView.showErrorNotification(NormalConst.getINFO_ALREADY_DISABLE());
                } else {
                    // start事务管理
                    try (TXHandle h = TX.required()) {
                        try {
                            // 禁用
                            dObj.set("enable", "0");
                            SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[]{dObj});
                            // 禁用角色并联禁用业务角色-通用角色式样的关系，状态为禁用
                            String sql = "Update T_Perm_BizRoleComRole set FEnable = '0' where FRoleID = ?";
                            SqlParameter[] updateParam = new SqlParameter[]{new SqlParameter(":FRoleID", Types.VARCHAR, roleId)};
                            DB.update(DBRoute.basedata, sql, updateParam);
                            iFormView.showSuccessNotification(NormalConst.getINFO_DISABLE(), Integer.valueOf(2000));
                        } catch (Exception e1) {
                            h.markRollback();
                        }
                    }
                }
            }
        } else {
            iFormView.showErrorNotification(RoleEditConst.getINFO_SAVEFIRST());
        }
    }

    /**
     * 启用角色
     * 
     * @param iFormView
     * @param roleId 角色id
     */
    public static void enableRole(IFormView iFormView, String roleId) {
        if (StringUtils.isNotEmpty(roleId)) {
            DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_role",
                    "enable",
                    new QFilter[] {new QFilter("id",
                            "=",
                            roleId)});
            if (arrDObj != null && arrDObj.length > 0) {
                DynamicObject dObj = arrDObj[0];
                String able = dObj.getString("enable");
                if (able.equals("1")) {
                    iFormView.showErrorNotification(NormalConst.getINFO_ALREADY_ENABLE());
                } else {
                    // start事务管理
                    try (TXHandle h = TX.required()) {
                        try {
                            // 启用
                            dObj.set("enable", "1");
                            SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[]{dObj});
                            iFormView.showSuccessNotification(NormalConst.getINFO_ENABLE(), Integer.valueOf(2000));
                        } catch (Exception e1) {
                            h.markRollback();
                        }
                    }
                }
            }
        } else {
            iFormView.showErrorNotification(RoleEditConst.getINFO_SAVEFIRST());
        }
    }

    @Override
    protected void delete() {
        //获取角色id
		String roleId = (String)getModel().getValue("roleid");
		if (StringUtils.isEmpty(roleId)) {
			getView().showErrorNotification(RoleEditConst.getINFO_CANT_DEL());
			return;
		}
		super.delete(roleId);
    }

    /**
     * 打开角色分配用户的页面
     */
    private void showRoleAssignUser(String formName) {
        String roleid = (String) getModel().getValue("roleid");
        if (StringUtils.isEmpty(roleid)) {
            getView().showTipNotification(ResManager.loadKDString("请先保存，再将“通用角色”分配给用户。", "RoleEditPlugin_1", "bos-permission-formplugin", new Object[0]));
        } else {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setCustomParam("roleId", roleid);
            fsp.setFormId(formName);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setParentFormId(getView().getParentView().getFormShowParameter()
                    .getParentFormId());
            fsp
                    .setParentPageId(getView().getParentView().getFormShowParameter()
                            .getParentPageId());
            CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
            fsp.setCloseCallBack(callBack);
            Map<String, Object> customParams = fsp.getCustomParams();
            Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
            // Copies this form's custom parameters into the new form's map; when the new form has
            // no map yet, this form's own map is used as is.
            if (customParams != null) {
                customParams.putAll(originalCustParams);
            } else {
                customParams = originalCustParams;
            }
            fsp.setCustomParams(customParams);

            // This form's own parent page id is also set to the parent view's parent page id,
            // keeping both tabs under the same parent page.
            getView().getFormShowParameter()
                    .setParentPageId(getView().getParentView().getFormShowParameter()
                            .getParentPageId());
            fsp.setHasRight(true);
            getView().showForm(fsp);
        }

    }

    /**
     * Returns false and shows errNotification when the value would duplicate another role. With no
     * role id, any role already holding the value is a duplicate. With an id, a role that already
     * holds the value is unchanged and passes; otherwise the method calls itself with a null id to
     * look for other roles. Example: role R renamed from "A" to "B" finds no row with id R and
     * name "B", so it fails only if some role is already named "B".
     */
    private boolean checkRoleInfoIfValid(String roleId, String fieldKey, String info, String errNotification) {
        QFilter qfField = new QFilter(fieldKey, "=", info);
        if(StringUtils.isEmpty(roleId)) {
            boolean exist = QueryServiceHelper.exists("perm_role", new QFilter[]{qfField});
            if(exist){
                getView().showErrorNotification(errNotification);
                return false;
            }
        }else {
            QFilter qfId = new QFilter("id", "=", roleId);
            boolean exist = QueryServiceHelper.exists("perm_role", new QFilter[]{qfId, qfField});
            if(!exist){
                //值已变更时，需校验不与其他角色重复
                if(!checkRoleInfoIfValid(null, fieldKey, info, errNotification)) {
                    return false;
                }
            }
        }
        return true;

    }

    @Override
    protected boolean validateBeforeSave() {

        //校验角色名称 name
		Object objRoleName = getModel().getValue("name");
		String roleName = null;
		if (objRoleName == null
				|| StringUtils.isEmpty(roleName = ((ILocaleString)objRoleName).getLocaleValue())) {
			getView().showErrorNotification(ResManager.loadKDString("请输入名称！", "RoleEditPlugin_2", "bos-permission-formplugin", new Object[0]));
			return false;
		}

        //校验适用用户类型 type
        String roleType = (String)getModel().getValue("type");
        boolean isRoleTypeEmpty = false;
        if(StringUtils.isNotEmpty(roleType)){
            // The type value is a comma-joined multi-select. For example ",1" splits into "" and
            // "1" and passes, while ",," splits into an empty array, because Java drops trailing
            // empty strings, and fails.
            String[] typeArr = roleType.split(",");
            if(typeArr == null || typeArr.length == 0){
                isRoleTypeEmpty = true;
            }else {
                boolean ifFoundNotEmpty = false;
                for (int i = 0; i < typeArr.length; i++) {
                    if (StringUtils.isNotEmpty(typeArr[i])) {
                        ifFoundNotEmpty = true;
                    }
                }
                if (!ifFoundNotEmpty) {
                    isRoleTypeEmpty = true;
                }
            }
        }

        if(StringUtils.isEmpty(roleType) || isRoleTypeEmpty ){
            getView().showErrorNotification(ResManager.loadKDString("请选择“适用用户类型”。", "RoleEditPlugin_3", "bos-permission-formplugin", new Object[0]));
            return false;
        }

        //判断角色名称是否合格，不能跟已有的角色名称重复
        String roleId = (String) getModel().getValue("roleid");
        if(!checkRoleInfoIfValid(roleId, "name", roleName, ResManager.loadKDString("角色名称重复！", "RoleEditPlugin_4", "bos-permission-formplugin", new Object[0]))) {
            return false;
        }

        return true;
    }

    @Override
    protected String saveBaseInfo() {
        String roleId = (String)getModel().getValue("roleid");
		DynamicObject dObj = null;

		if (StringUtils.isEmpty(roleId)) {
			dObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
			dObj.set("status", "C");//新建
            dObj.set("enable", "1");// 已启用
            dObj.set("creator", RequestContext.get().getUserId());
            dObj.set("createtime", TimeServiceHelper.now());
		} else {
			// Only these properties are loaded for an existing role; all of them except id are
			// written further down or by the stamps above.
			StringBuilder sbSelField = new StringBuilder("id").append(',')
					.append("number").append(',')
					.append("name").append(',')
					.append("bizdomain").append(',')
					.append("roletype").append(',')
					.append("group").append(',')
					.append("remark").append(',')
					.append("modifier").append(',')
					.append("modifytime").append(',')
					.append("status");
			dObj = BusinessDataServiceHelper.loadSingle(roleId, "perm_role", sbSelField.toString());
			dObj.set("modifier", RequestContext.get().getUserId());
			dObj.set("modifytime", TimeServiceHelper.now());
		}

		String bizAppId = null;
		DynamicObject bizApp = (DynamicObject)getModel().getValue("bizapp");
		if (bizApp != null) {
			bizAppId = bizApp.getString("id");
			//bos元数据支持多语，需要返回应用原始id
            bizAppId = getOriginalAppId(bizAppId);
		}
        dObj.set("number", getModel().getValue("number"));
        dObj.set("name", getModel().getValue("name"));
        dObj.set("bizdomain", bizAppId);//所属业务组件/应用
        dObj.set("roletype",getModel().getValue("type"));//适用用户类型
        dObj.set("group", getModel().getValue("group"));//所属角色组
        dObj.set("remark", getModel().getValue("remark"));
        SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });

		// For a new role the generated primary key is written back to the roleid field, so the
		// later permission saves in the same call and any later save treat the role as existing.
		if (StringUtils.isEmpty(roleId)) {
			roleId = (String)dObj.getPkValue();
			getModel().setValue("roleid", roleId);
		}

		return roleId;
    }

    @Override
    protected void initialVariable() {
        super.initialVariable();

        initUserTypeMulCombo();

        hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        entityIdKey = "entity.id";
        permItemIdKey = "permitem.id";
        String appNum = permPageCacheUtil.get("FormShowParam_appNum");
        String permDimType = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");

        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView,
                appNum,
                permDimType, null);
        // The role helper gets the three right-hand trees (function, field, data), an empty list
        // of Long values and -1 as its last argument, alongside the same app number and dimension
        // type as the left helper.
        userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView,
                new TreeView[] {funcPermTreeView, fieldPermTreeView, dataPermTreeView},
                new ArrayList<Long>(1), appNum, permDimType, Long.valueOf(-1));
    }

    /**
     * 保存功能权限
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void saveFuncPerm(String roleId, StringBuilder msg) {

		if (StringUtils.isEmpty(roleId)) {
			return;
		}

        // 先前保存的id
        DynamicObjectCollection rolePermDoc = QueryServiceHelper
                .query("perm_roleperm", "id", new QFilter[] {new QFilter("roleid", "=", roleId)});
        DynamicObject oldRolePermObj = null;
        // Only the first old row is remembered; its id is reused below when it is not empty.
        if(rolePermDoc != null&&rolePermDoc.size()>0) {
            oldRolePermObj = rolePermDoc.get(0);
        }

        // 删除以前保存的
        DeleteServiceHelper.delete("perm_roleperm", new QFilter[] {new QFilter("roleid", "=", roleId)});

        DynamicObject rolePermObj = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
        rolePermObj.set("roleid", roleId);
        DynamicObjectCollection permItemColl = rolePermObj.getDynamicObjectCollection("roleperm");
        DynamicObject permItemObj = null;
        IDataEntityType entryType = permItemColl.getDynamicObjectType();

        // Each map in the list supplies appId, entityNumber and permItemId for one entry row.
        List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermData();
        // 记录每个应用下的实体
        Map<String, List<String>> appEntity = new HashMap<>();

        for (Map<String, String> data : dataLists) {

            permItemObj = new DynamicObject((DynamicObjectType)entryType);
            // 记录实体 appEntity
            String appId = data.get("appId");
            String entityNum = data.get("entityNumber");
            permItemObj.set("bizapp", appId);
            permItemObj.set("entity", entityNum);
            permItemObj.set("permitem", data.get("permItemId"));
            permItemColl.add(permItemObj);

            // Groups entity numbers by app. For example, two items on entity E of app A and one on
            // F of app A give {A: [E, E, F]}; duplicates are kept because the values are lists.
            appEntity.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
        }

        if(oldRolePermObj != null){
            String rolePermId = oldRolePermObj.getString("id");
            if(StringUtils.isNotEmpty(rolePermId)){
                rolePermObj.set("id", rolePermId);
            }
        }

        SaveServiceHelper.save(rolePermObj.getDataEntityType(), new DynamicObject[] {rolePermObj});

        // 给角色下的用户自动分发许可组
        List<Long> userIDs = PermCommonUtil.getUserByRole(roleId);
        // License groups are only assigned when the role has users and at least one permission
        // entry was saved; an empty tree assigns nothing.
        boolean addUsersLicGroupByBizAppAndBizObj = (userIDs != null && userIDs.size() > 0 && appEntity != null && appEntity.size() > 0);
        if (addUsersLicGroupByBizAppAndBizObj) {
            LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIDs, appEntity);
        }

    }

    @Override
    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromData(
            final Map<String, List<Map<String, String>>> fieldPermInfoMap
            , final String entityKey) {

        String roleId = (String) getModel().getValue("roleid");

        return super.getFieldPermInfoFromData(fieldPermInfoMap, entityKey, roleId);
    }


    @Override
    protected String loadDataPermFromDb(String focusNodeId) {

        String roleId = (String) getModel().getValue("roleid");
        return super.loadDataPermFromDb(focusNodeId, roleId);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void saveDataPerm() {

        ORM orm = ORM.create();
        // Runs before the cache map is read so that the cached map includes the previously
        // recorded data permission state.
        recordPreviousDataPerm();

        Map<String, Object> allEntityMap = loadAllEntityDataPermFromPageCache();

		// With no cached entries nothing is saved and the cache is not rewritten.
		if(allEntityMap == null||allEntityMap.size() ==0){
			return;
		}
        //清除不存在的缓存数据
        List<String> forDelCache = new ArrayList<>();
        String roleId = (String) getModel().getValue("roleid");
        StringBuilder sbSelFields = new StringBuilder("datapermid").append(", ")
                .append("inheritmode").append(", ")
                .append("role").append(", ")
                .append("datapermid.entitytypelist.bizapp").append(", ")
                .append("datapermid.entitytypelist.entitytype").append(", ")
                .append("datapermid.entitytypelist.rule");

        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm",
                sbSelFields.toString(),
                new QFilter[] {new QFilter("role.id",
                        "=",
                        roleId)});
        DynamicObject roleDataPerm = null;
        DynamicObject dataPermDObj = null;
        // Only the first link row of the role is used; its perm_dataperm is loaded with the entity
        // type, app and rule entries.
        if (arrRoleDataPerm != null && arrRoleDataPerm.length > 0) {
            roleDataPerm = arrRoleDataPerm[0];
            if (roleDataPerm != null) {
                String dataPermId = roleDataPerm.getString("datapermid_id");
                if (StringUtils.isNotEmpty(dataPermId)) {

                    sbSelFields = new StringBuilder("entitytypelist.entitytype").append(", ")
                            .append("entitytypelist.bizapp").append(", ")
                            .append("entitytypelist.rule");
                    DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
                            sbSelFields.toString(),
                            new QFilter[] {new QFilter("id", "=", dataPermId)});
                    if (arrDataPerm != null && arrDataPerm.length > 0) {
                        dataPermDObj = arrDataPerm[0];
                    }
                }
            }
        }
        boolean dataPermDObjIfNull = false;
        // No existing perm_dataperm: a new one is built with a generated id that also serves as
        // its number, enabled and in status C. The flag makes sure a role link is inserted for it
        // after the loop.
        if (dataPermDObj == null) {
            dataPermDObjIfNull = true;
            dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
            String dataPermId = orm.genStringId("perm_dataperm");
            dataPermDObj.set("id", dataPermId);
            dataPermDObj.set("number", dataPermId);
            dataPermDObj.set("status", "C");// 新建
            dataPermDObj.set("enable", "1");// 已启用
            dataPermDObj.set("creator", RequestContext.get().getUserId());
            dataPermDObj.set("createtime", new Date());
        }

        Set<String> forDeleteObjDataPermDObj = new HashSet<>();// 需要删除的perm_roledataperm
        Set<String> forDelObjDataPermId = new HashSet<>();// 需要删除的perm_dataperm
        Set<DynamicObject> forInsertObjDataPermDObj = new HashSet<>();
        Set<DynamicObject> forInsertDataPermDObj = new HashSet<>();
        Set<DynamicObject> forUpdateDataPermDObj = new HashSet<>();
        for (Map.Entry<String, Object> entry : allEntityMap.entrySet()) {
            String curNodeId = entry.getKey();
            String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
            String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);
            // A node no longer present in the node map cached under "nodeMap$" plus the function
            // tree key is dropped from the cache at the end and is not saved.
            boolean ifExistInTree = checkIfExistInDataPermTree(new StringBuilder("nodeMap$").append(funcPermTreeView.getKey())
                    .toString(), curNodeId);

            if (!ifExistInTree) {
                forDelCache.add(curNodeId);
                continue;
            }

            String[] dataPermArr = (String[])entry.getValue();
            // Values that are not two-element arrays are skipped and stay in the cache unchanged.
            if (dataPermArr == null || dataPermArr.length != 2) {
                continue;
            }

            if ("0".equals(dataPermArr[1])) {
                // 当前节点没有数据权限的修改
                continue;
            }
            if ("1".equals(dataPermArr[1])) {
                insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forInsertDataPermDObj);
            } else if ("2".equals(dataPermArr[1])) {
                deleteDataPermEntryRow(appId, entityNum, dataPermDObj, forUpdateDataPermDObj, forDelObjDataPermId);
            } else if ("3".equals(dataPermArr[1])) {
                updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forUpdateDataPermDObj);
            }
            // 重置当前标识为不需要下发分录数据，所有perm_dataperm的数据在后面一次性保存
            allEntityMap.put(curNodeId, new String[] {dataPermArr[0], "0"});
        }

        if (dataPermDObjIfNull) {
            insertObjDataPerm(dataPermDObj, forInsertObjDataPermDObj);
        }

        if (!forDelObjDataPermId.isEmpty()) {
            // Only the first link whose perm_dataperm id is marked for deletion is queued, because
            // the loop breaks on the first match.
            for (DynamicObject curRoleDataPerm : arrRoleDataPerm) {
                String dataPermId = curRoleDataPerm.getDynamicObject("datapermid").getString("id");
                String roleDataPermId = curRoleDataPerm.getString("id");
                if (forDelObjDataPermId.contains(dataPermId)) {
                    forDeleteObjDataPermDObj.add(roleDataPermId);
                    break;
                }
            }
        }

        // Order of the batches: inserted perm_dataperm objects, deleted role links, updated
        // perm_dataperm objects, then new role links.
        if (forInsertDataPermDObj != null && forInsertDataPermDObj.size() > 0) {
            SaveServiceHelper.save((forInsertDataPermDObj.toArray(new DynamicObject[0])));
        }
        if (forDeleteObjDataPermDObj != null && forDeleteObjDataPermDObj.size() > 0) {
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_roledataperm");
            DeleteServiceHelper.delete(idet, forDeleteObjDataPermDObj.toArray(new String[0]));
        }
        if (forUpdateDataPermDObj != null && forUpdateDataPermDObj.size() > 0) {
            SaveServiceHelper.save((forUpdateDataPermDObj.toArray(new DynamicObject[0])));
        }
        if (forInsertObjDataPermDObj != null && forInsertObjDataPermDObj.size() > 0) {
            SaveServiceHelper.save((forInsertObjDataPermDObj.toArray(new DynamicObject[0])));
        }


        // Stale nodes are removed only after the loop so that the map is not changed while it is
        // being iterated.
        for (String forDelNodeKey : forDelCache) {
            allEntityMap.remove(forDelNodeKey);
        }
        // The updated map is serialized back under dataPermCache, where the next save or refresh
        // reads it.
        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allEntityMap));
    }

    @Override
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj) {
        String roleId = (String) getModel().getValue("roleid");
        insertObjDataPerm(dataPermDObj, forInsertObjDataPermObj, roleId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();

        // 改变了业务组件或是否显示全部
        if("bizapp".equals(propName)){
            if(newValue != null){//业务应用

                String bizAppId = ((DynamicObject)newValue).getString("id");
                //bos元数据支持多语，需要返回应用原始id
                bizAppId = getOriginalAppId(bizAppId);
                boolean includeAll = (boolean)getModel().getValue(CHK_INCLUDEALL);
                permPageCacheUtil.put("FormShowParam_appNum", ((DynamicObject) newValue).getString("number"));
                refreshAllFuncTreeView(bizAppId, includeAll);
            }else{//空
                permPageCacheUtil.remove("FormShowParam_appNum");
                refreshAllFuncTreeView(null, true);
            }
        }else if(CHK_INCLUDEALL.equals(propName)){
            DynamicObject bizApp = (DynamicObject) getModel().getValue("bizapp");
            if(bizApp != null) {
                String bizAppId = bizApp.getString("id");
                //bos元数据支持多语，需要返回应用原始id
                bizAppId = getOriginalAppId(bizAppId);
                refreshAllFuncTreeView(bizAppId, (Boolean)newValue);
            }
        }

        // 改变字段权限显示 / 隐藏未配置字段
        if (null != fieldPermTreeView && "fieldshowsetup".equals(propName)) {// 显示全部字段
            // The new value of the show-setup field decides whether the tree shows all fields or
            // only configured ones.
            refreshPermTreeView(null, fieldPermTreeView, (Boolean)newValue);
        } else if (null != dataPermTreeView && "datashowsetup".equals(propName)) {// 显示全部数据实体
            refreshPermTreeView(null, dataPermTreeView, (Boolean)newValue);
        }

    }

    /**
     * 根据业务应用Id，查询所属的云Id
     */
    private String queryCloudIdByAppId(String bizAppId){

        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("bos_devportal_bizapp"
                ,"bizcloud.id"
                ,new QFilter[] {new QFilter("id","=",bizAppId)
                });
        String bizCloudId = null;
        if(arrDObj!= null &&arrDObj.length > 0){
            bizCloudId = arrDObj[0].getString("bizcloud.id");
        }
        return bizCloudId;
    }

    @Override
    protected void save() {

        if(!validateBeforeSave()){
            return ;
        }

        try (TXHandle txHandle = TX.required()) {
            try {

                // 保存基础信息 id
                String id = saveBaseInfo(); // 保存角色基本信息

                StringBuilder msg = new StringBuilder();
                // The permission saves and reloadCache only run for a non-empty id;
                // removeRoleRelatedCache runs in either case.
                if (StringUtils.isNotEmpty(id)) { // 保存功能权限
                    saveFuncPerm(id, msg);// 保存功能权限

                    saveFieldPerm(id);// 保存字段权限

                    // The data permission save reads the role id from the model, which
                    // saveBaseInfo has already filled for a new role.
                    saveDataPerm(); // 保存数据权限

                    reloadCache(id);
                }
                removeRoleRelatedCache(id);

                PermFormCommonUtil.addLog(ResManager.loadKDString("保存通用角色", "RoleEditPlugin_5", "bos-permission-formplugin", new Object[0]),  ResManager.loadKDString("通用角色(id = ", "RoleEditPlugin_6", "bos-permission-formplugin", new Object[0]) + id + ")" + ResManager.loadKDString("相关权限配置保存成功", "RoleEditPlugin_7", "bos-permission-formplugin", new Object[0]), "perm_roleperm");
                PermFormCommonUtil.setDataChanged(getModel(),true, false);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "RoleEditPlugin_8", "bos-permission-formplugin", new Object[0]), Integer.valueOf(3000));
                // The delete button hidden for unsaved roles is shown once the role exists.
                getView().setVisible(Boolean.TRUE, new String[] { "baritem_delete"});
            }catch (Exception e) {
                logger.error(e);
                txHandle.markRollback();
                PermFormCommonUtil.addLog(ResManager.loadKDString("保存", "RoleEditPlugin_9", "bos-permission-formplugin", new Object[0]), ResManager.loadKDString("通用角色保存失败", "RoleEditPlugin_10", "bos-permission-formplugin", new Object[0]), "perm_roleperm");
                getView().showErrorNotification(ResManager.loadKDString("保存失败！", "RoleEditPlugin_11", "bos-permission-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        IDataModel model = getModel();
        if(e.isCheckDataChange() && model.getDataChanged()){
            //数据有改动时，提示确认是否退出
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            getView().showConfirm(
                    ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleEditPlugin_12", "bos-permission-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBacks);
            e.setCancel(true);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        loadSomeInfoToPageCache();// 先在页面缓存里放一些数据
        // 加载基本信息
        loadBaseInfo();

        // 刷新左侧功能权限树
        refreshLeftTree();
        loadPermInfo();// 加载权限信息 id

        // 记录配置的字段权限和数据权限
        loadSetupInfo();
    }

    /**
     * Stores the entity keys that already have field and data permission settings as JSON lists,
     * under the page cache keys built with an empty suffix.
     */
    private void loadSetupInfo() {

        List<String> fieldEntityKeys = getFieldPermInfoFromDataSetUp();
        List<String> dataEntityKeys = getDataPermInfoFromDataSetUp();

        permPageCacheUtil.put(getPageCacheSetFieldPermKey(""), SerializationUtils.toJsonString(fieldEntityKeys));
        permPageCacheUtil.put(getPageCacheSetDataPermKey(""), SerializationUtils.toJsonString(dataEntityKeys));
    }

    /**
     * 刷新功能权限列表
     */
    private void refreshAllFuncTreeView(String bizAppId, boolean includeAll) {

        allFuncPermTreeView.deleteAllNodes();
        if (includeAll) {
            allFuncPermTreeUtil.initTree(true);
        } else {
            //bizAppId可能为空（清空应用选择）
            String filterAppNumsStr = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_appNum");
            List<String> filterAppIds = new ArrayList<>();
            // An empty custom app number or the value "SCP" adds no apps from the parameter, so
            // only bizAppId remains, and with no bizAppId the tree has a root node only.
            if (StringUtils.isNotEmpty(filterAppNumsStr) && !filterAppNumsStr.equals("SCP")) {
                //如果包含多个”,“分割的应用number,则转化为应用id
                if(filterAppNumsStr.contains(",")){
                    List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
                    for (String filterAppNum : filterAppNums) {
                        if(StringUtils.isEmpty(filterAppNum)){
                            continue;
                        }
                        filterAppNum = filterAppNum.trim();
                        String filterAppId = "";
                        // A number that cannot be resolved is logged and skipped. For example
                        // "appA, bad" keeps only appA's id; each number is trimmed before lookup.
                        try{
                            filterAppId = AppMetadataCache.getAppInfo(filterAppNum).getId();
                        }catch (Exception e){
                            logger.error("自定义的过滤应用编码有误：", e);
                            continue;
                        }
                        filterAppIds.add(filterAppId);
                    }
                }else{
                    String filterAppId = "";
                    try{
                        filterAppId = AppMetadataCache.getAppInfo(filterAppNumsStr).getId();
                    }catch (Exception e){
                        logger.error("自定义的过滤应用编码有误：", e);
                    }
                    // In the single-number branch a failed lookup still adds the empty string,
                    // which the loop below skips.
                    filterAppIds.add(filterAppId);
                }
            }

            if(StringUtils.isNotEmpty(bizAppId)){
                filterAppIds.add(bizAppId);
            }

            //多个过滤的应用可能隶属于同一个云
            Set<String> hasAddBizCloudId = new HashSet<>(filterAppIds.size());
            TreeNode rootNode = allFuncPermTreeUtil.createRootNode();// 创建根节点
            for (String filterAppId : filterAppIds) {
                if(StringUtils.isEmpty(filterAppId)){
                    continue;
                }
                filterAppId = filterAppId.trim();
                String bizCloudId = queryCloudIdByAppId(filterAppId);

                //将用户选择的所属业务组件/应用对应的云添加到上层
                if(hasAddBizCloudId.add(bizCloudId )){
                    allFuncPermTreeUtil.addCloudNode(rootNode, bizCloudId, true);
                }
                allFuncPermTreeUtil.addAppNode(bizCloudId, filterAppId);
                allFuncPermTreeUtil.addEntityNode(filterAppId);

                // Tree node ids use the suffixes "#cloud" and "#app" after the cloud and app ids.
                allFuncPermTreeView.expand(bizCloudId + "#cloud");// 展开
                allFuncPermTreeView.expand(filterAppId + "#app");// 展开
            }

            allFuncPermTreeView.expand(rootNode.getId());// 展开
        }
    }

    /**
     * 重新刷新左侧功能权限树形节点
     */
    private void refreshLeftTree() {

        DynamicObject bizApp = (DynamicObject) getModel().getValue("bizapp");
        if (bizApp != null) {

            String bizAppId = bizApp.getString("id");
            //bos元数据支持多语，需要返回应用原始id
            bizAppId = getOriginalAppId(bizAppId);

            refreshAllFuncTreeView(bizAppId, false);
        } else {
            refreshAllFuncTreeView(null, true);
        }
    }

    @Override
    protected void loadPermInfo() {
        String roleId = (String)getModel().getValue("roleid");
        userFuncPermTreeUtil.loadRolePermFromDB(roleId);

        PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(),"filtergrid_dataperm",false);
    }

    /**
     * 获取基本信息
     */
    @Override
    protected void loadBaseInfo() {

        //角色信息
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String selRoleGroup = (String) fsp.getCustomParam("selRoleGroup");
		// Only in add-new status: the group comes from the selRoleGroup custom parameter and the
		// type defaults to "1".
		if(fsp.getStatus() == OperationStatus.ADDNEW) {
			getModel().setValue("group", selRoleGroup);
            getModel().setValue("type", "1");// 适用用户类型新增时默认设置为通用用户
		}

        final BasedataEdit bde = (BasedataEdit)this.getControl("bizapp");
        // The app picker only offers apps with deploystatus "2" that are also visible, narrowed
        // further below.
        QFilter qf = new QFilter("deploystatus", "=", "2");// 正式 2,1 ： 开发
        //应用管控中加上“可见”过滤条件
        QFilter qf2 = new QFilter("visible", "=", "1");// 可见
        qf = qf.and(qf2);
        //获取应用实体

        boolean ifSetCustomAppNumFilter = false;
        String filterAppNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
        // A configured comma list is cut to its first app number, for example "appA,appB" becomes
        // "appA"; the filter text is expected to be present whenever ifSetCustomAppNumFilter
        // returns true.
        if (ifSetCustomAppNumFilter()) {
            if(filterAppNumsStr.contains(",")) {
                List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
                if (!CollectionUtils.isEmpty(filterAppNums)) {
                    filterAppNumsStr = filterAppNums.get(0);
                }
            }
        }
        // With a custom filter the picker is pinned to that one app number, and the local flag
        // records it for the defaulting below; otherwise the picker is limited to the apps the
        // current admin is in charge of, when that filter exists.
        if (ifSetCustomAppNumFilter()) {
            ifSetCustomAppNumFilter = true;
            QFilter qf3 = new QFilter("number", "=", filterAppNumsStr);
            qf = qf.and(qf3);
        } else {// 获取应用管理员的应用

            QFilter adminChargeAppQFilter = getAdminChargeAppQFilter();
            if(adminChargeAppQFilter!= null){
                qf = qf.and(adminChargeAppQFilter);
            }
        }

        bde.setQFilter(qf);

        Object bizAppObj = getModel().getValue("bizapp");
        // For a role without an app under a custom filter, the filtered app is preset and the
        // field is locked so it cannot be changed.
        if (bizAppObj == null && ifSetCustomAppNumFilter) {
            getModel().setValue("bizapp", AppMetadataCache.getAppInfo(filterAppNumsStr).getId());
            getView().setEnable(Boolean.FALSE, new String[] {"bizapp"});
        }

        String fsp_dim2user = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_dim2user");
        String fsp_user2dim = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_user2dim");
        // 传入了自定义菜单名称时，修改菜单名称
        if (StringUtils.isNotEmpty(fsp_dim2user)) {
            Map<String, Object> captionInfo1 = new HashMap<>();
            captionInfo1.put("text", new LocaleString(fsp_dim2user));
            getView().updateControlMetadata("baritem_org2user", captionInfo1);
        }
        if (StringUtils.isNotEmpty(fsp_user2dim)) {
            Map<String, Object> captionInfo2 = new HashMap<>();
            captionInfo2.put("text", new LocaleString(fsp_user2dim));
            getView().updateControlMetadata("baritem_user2org", captionInfo2);
        }

        //适用用户类型是否必录
        String fsp_roleType_mustInput = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_roleType_mustInput");
        // Any non-empty value of this parameter makes the type field required; the value itself is
        // not inspected.
        if (StringUtils.isNotEmpty(fsp_roleType_mustInput)){
            ((FieldEdit)this.getView().getControl("type")).setMustInput(true);

        }
        //字段权限、记录权限是否可见
        String fsp_hide_fieldpermTab = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_FieldPermTab");
        String fsp_hide_datapermTab = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_DataPermTab");
        // The tab and checkbox hiding parameters work the same way: any non-empty value hides the
        // control.
        if(StringUtils.isNotEmpty(fsp_hide_fieldpermTab)){
            getView().setVisible(Boolean.FALSE, new String[] { "tabpage_fieldperm"});
        }
        if(StringUtils.isNotEmpty(fsp_hide_datapermTab)){
            getView().setVisible(Boolean.FALSE, new String[] { "tabpage_dataperm"});
        }
        //是否隐藏“显示全部”
        String fsp_hide_chkIncludeAll = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_checkIncludeAll");
        if(StringUtils.isNotEmpty(fsp_hide_chkIncludeAll)){
            getView().setVisible(Boolean.FALSE, new String[] { CHK_INCLUDEALL});
        }

        String id = (String) getView().getFormShowParameter().getCustomParams().get("id");
        if(StringUtils.isEmpty(id)){// 隐藏删除操作
            getView().setVisible(Boolean.FALSE, new String[] { "baritem_delete"});
            return;
        }
		StringBuilder sbSelFields = new StringBuilder().append("id").append(',')
				.append("number").append(',')
				.append("name").append(',')// 名称
				.append("bizdomain").append(',')// 所属业务组件/应用
				.append("roletype").append(',')// 适用用户类型
				.append("group").append(',')// 所属角色组
				.append("remark");// 备注
		String selFields = sbSelFields.toString();
		// The stored role is copied into the model; the bizdomain.id and group.id references fill
		// the app and group fields.
		DynamicObject dObj = BusinessDataServiceHelper.loadSingle(id, "perm_role", selFields);
		getModel().setValue("roleid", dObj.get("id"));
		getModel().setValue("number", dObj.get("number"));
		getModel().setValue("name", dObj.get("name"));
		getModel().setValue("bizapp", dObj.get("bizdomain.id"));
		getModel().setValue("type", dObj.get("roletype"));
		getModel().setValue("group", dObj.get("group.id"));
		getModel().setValue("remark", dObj.get("remark"));

        // A loaded role without an app gets the filtered app and a locked field. A role with an
        // app caches its number under FormShowParam_appNum unless a number is already cached, so
        // an explicit filter is kept.
        bizAppObj = getModel().getValue("bizapp");
        if (bizAppObj == null) {
            if (ifSetCustomAppNumFilter) {
                getModel().setValue("bizapp", AppMetadataCache.getAppInfo(filterAppNumsStr).getId());
                getView().setEnable(Boolean.FALSE, new String[] {"bizapp"});
            }
        } else {
            if(StringUtils.isEmpty(permPageCacheUtil.get("FormShowParam_appNum"))) {
                permPageCacheUtil.put("FormShowParam_appNum", ((DynamicObject) bizAppObj).getString("number"));
            }
        }
    }

    @Override
    protected void deleteRole() {
        String roleId = (String) getModel().getValue("roleid");
        if (!deleteRoleById(roleId)) {
            getView().showErrorNotification(ResManager.loadKDString("删除失败！", "RoleEditPlugin_14", "bos-permission-formplugin", new Object[0]));
            return;
        }

        if (null != this.getView().getParentView()) {// 显示父页面的提示信息
            this.getView().getParentView()
                    .showSuccessNotification(AssignPermConst.getINFO_DEL_SUCCESS(), Integer.valueOf(3000));
        }
        this.getView().close();
    }

    /**
     * 根据角色id删除角色
     *
     * @param roleId
     * @return
     */
    public static boolean deleteRoleById(String roleId) {

        try (TXHandle h = TX.required()) {
            try {
                // 删除功能权限
                DeleteServiceHelper.delete("perm_roleperm", // 角色与权限项关联
                        new QFilter[] {new QFilter("roleid", "=", roleId)});

                /* ***************************字段权限******************************************* */
                DynamicObject[] arrRoleFieldPerm = BusinessDataServiceHelper.load("perm_rolefieldperm", "fieldperm.id",
                        new QFilter[] {new QFilter("role", "=", roleId)});
                List<String> forDelFieldPermId = new ArrayList<>();
                // The field permission ids are collected from the links first, because the links
                // are deleted right after and the ids could no longer be found.
                if (arrRoleFieldPerm != null) {
                    for (DynamicObject dObj : arrRoleFieldPerm) {
                        String fieldPermId = dObj.getString("fieldperm.id");
                        forDelFieldPermId.add(fieldPermId);
                    }
                }
                if (forDelFieldPermId != null && forDelFieldPermId.size() > 0) {
                    DeleteServiceHelper.delete("perm_fieldperm",
                            new QFilter[] {new QFilter("id", "in", forDelFieldPermId)});
                }
                DeleteServiceHelper.delete("perm_rolefieldperm", // 角色与字段权限项关联
                        new QFilter[] {new QFilter("role", "=", roleId)});

                /* ***************************数据权限******************************************* */
                DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", "datapermid.id",
                        new QFilter[] {new QFilter("role", "=", roleId)});
                // The same pattern is used for data permissions: collect the perm_dataperm ids
                // through the links, delete those records, then delete the links.
                List<String> forDelDataPermId = new ArrayList<>();
                if (arrRoleDataPerm != null) {
                    for (DynamicObject dObj : arrRoleDataPerm) {
                        String dataPermId = dObj.getString("datapermid.id");
                        forDelDataPermId.add(dataPermId);
                    }
                }

                if (forDelDataPermId != null && forDelDataPermId.size() > 0) {
                    DeleteServiceHelper.delete("perm_dataperm",
                            new QFilter[] {new QFilter("id", "in", forDelDataPermId)});
                }
                DeleteServiceHelper.delete("perm_roledataperm", // 角色与数据权限项关联
                        new QFilter[] {new QFilter("role", "=", roleId)});

                /* ***************************角色删除最后再删除******************************************* */
                DeleteServiceHelper.delete("perm_userrole", // 用户与角色关联
                        new QFilter[] {new QFilter("role", "=", roleId)});
                DeleteServiceHelper.delete("perm_role",
                        new QFilter[] {new QFilter("id", "=",
                                roleId)});

            } catch (Exception e1) {
                h.markRollback();
                return false;
            }
        }
        return true;
    }

    /**
     * Passes the model's role id to the base class to list entity keys with configured field
     * permissions.
     */
    private List<String> getFieldPermInfoFromDataSetUp() {
        String roleId = (String) getModel().getValue("roleid");
        return super.getFieldPermInfoFromDataSetUp(roleId);
    }

    /**
     * Passes the model's role id to the base class to list entity keys with configured data
     * permissions.
     */
    private List<String> getDataPermInfoFromDataSetUp() {
        String roleId = (String) getModel().getValue("roleid");
        return super.getDataPermInfoFromDataSetUp(roleId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = null;
        if (e.getSource() instanceof FormOperate) {
            opKey = ((FormOperate)e.getSource()).getOperateKey();
            if ("deleteentry".equals(opKey)) {
                EntryGrid eg = this.getControl("list_fieldperm");
                //获取选中要删除分录的行号
                int[] selRows = eg.getSelectRows();
                if (selRows == null || selRows.length == 0) {
                    e.setCancel(true);
                    return;
                }
                int selRowsLength = selRows.length;
                //保存要删除字段的标识
                List<String> forDelFields = new ArrayList<>(selRowsLength);
                for (int i = 0; i < selRowsLength; i++) {
                    forDelFields.add((String) getModel().getValue("fieldperm_fieldnum", selRows[i]));
                }
                permPageCacheUtil.put("pageCache_temp_delField", SerializationUtils.toJsonString(forDelFields));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        if ("deleteentry".equals(opKey)) {

            String delFieldsCache = permPageCacheUtil.get("pageCache_temp_delField");
            if (StringUtils.isEmpty(delFieldsCache)) {
                return;
            }
            List<String> forDelFeilds = (List<String>)SerializationUtils.fromJsonString(delFieldsCache, List.class);
            // 遍历删除分录
            delFieldPermListBySelField(forDelFeilds);
            permPageCacheUtil.remove("pageCache_temp_delField");
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        preOpenPermForm(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(userId);
        if(!isSuperUser && !PermissionServiceHelper.isAdminUser(userId.longValue())){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能", "RoleEditPlugin_13", "bos-permission-formplugin", new Object[0]));
            return;
        }
    }

}
