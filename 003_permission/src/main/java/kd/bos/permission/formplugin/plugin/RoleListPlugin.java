/*
 * Drives the role list page. It renames, shows or hides toolbar buttons based on custom parameters
 * the page was opened with. It sends new and opened roles to a configurable edit form, and opens a
 * per-role assignment tab after each placeholder operation completes. Each assignment tab takes a
 * mutex lock on the role and records it in a shared cache keyed by this page id; pageRelease later
 * releases every recorded lock. Opened child page ids are kept as a JSON set in the page cache, so
 * beforeClosed can refuse to close while any of them is still open. For enable, disable and
 * delete, beforeDoOperation snapshots the selected roles into instance fields, and
 * afterDoOperation uses those fields to write permission log rows for the keys that succeeded.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * Also acts as the node click listener of the role group tree. initialize registers it there, and
 * the tree's focused node is later passed to the edit form as the selected role group.
 */
public class RoleListPlugin extends AbstractListPlugin implements RowClickEventListener, TreeNodeClickListener {

	/**
	 * 通用角色分配用户（组织维度用户）
	 */
	public static final String FORM_ROLE_ORG2USER = "perm_roleorguser";
	/**
	 * 通用角色分配用户（数据维度用户）
	 */
	public static final String FORM_ROLE_DIM2USER = "perm_roleassignuser_multi";
	/**
	 * 通用角色分配用户组（数据维度用户组）
	 */
	public static final String FORM_ROLE_DIM2USRGRP = "perm_roleassignusrgrp_mul";
	/**
	 * 用户分配组织
	 */
	public static final String FORM_ROLE_USER2ORG = "perm_roleuserorg";
	/**
	 * 批量分配用户组
	 */
	public static final String FORM_ROLE_ORG2USRGRP = "perm_roleorgusrgrp";
	/**
	 * 批量追加授权
	 */
	public static final String FORM_ROLE_BATCHASSIGNPERM = "perm_rolebatchassignperm";
	/**
	 * 角色编辑页面
	 */
	public static final String FORM_ROLE_EDIT = "perm_role_edit";
	
	/**
	 * Custom parameter naming an alternative role edit form. When it is non-empty, both the New
	 * button and opening a row use that form instead of the list's default bill form.
	 */
	public static final String FSP_ROLE_EDIT_FORMNUM = "formShowParm_RoleEditFormNum";
	/**
	 * 选定的角色所属角色组
	 */
	public static final String CUSTOMPARAM_SELROLEGROUP = "selRoleGroup";
	/**
	 * 角色组树
	 */
	public static final String TREEVIEW_ROLEGROUP = "treeview";
	/**
	 * 单据列表控件
	 */
	public static final String BILLLIST = "billlistap";
	/**
	 * 新建按钮
	 */
	public static final String BARITEM_NEW = "tblnew";
	/**
	 * 批量导入功能权限
	 */
	public static final String BARITEM_IMPROLEFUNPERM = "improlefunperm";
	/**
	 * 分配用户(组织维度)
	 */
	public static final String BARITEM_ORG2USER = "bar_org_user";
	/**
	 * 分配用户(数据维度 授权)
	 */
	public static final String BAR_ASSIGN_USER = "bar_assign_user";
	/**
	 * 数据维度用户组
	 */
	public static final String BAR_ASSIGN_USRGRP = "bar_assign_usrgrp";
	/**
	 * 分配用户组
	 */
	public static final String BARITEM_ORG2USRGRP = "bar_org_usrgrp";
	/**
	 * 分配组织
	 */
	public static final String BARITEM_USER2ORG = "bar_user_org";
	/**
	 * 关闭编辑页面
	 */
	public static final String CLSCALLBCK_CLOSEEDITFORM = "closeEditForm";
	
	/**
	 * Page cache key for the comma-joined primary keys of the last clicked rows. listRowClick
	 * writes it, and showRoleRelatedForm reads it when the list reports no selected rows.
	 */
	public static final String PGCACHE_SELROW_INDEX = "pgCacheKey_selRowIndex";
	
	//表格设置中的隐藏列(非列表显示列)
	public static final String FIELD_ISSYS = "issystem";
	
	public static final String ALTER_ROLE_PERM = "tb_altroleperm";
	
	public static final String FORM_ALTPERM_TEMPLATE = "altperm_template";
	
	private static final Log logger = LogFactory.getLog(RoleListPlugin.class);
	
	/**
	 * Resource project key passed to every ResManager.loadKDString call in this class.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	/**
	 * do nothing, just as a flag
	 */
	private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSER = "donothing_roleassignorguser";
	/**
	 * Each of these operation keys is mapped in afterDoOperation to one assignment form. All
	 * except the batch-authorization key are also checked in beforeDoOperation, which switches to
	 * the tab when it is already open.
	 */
	private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSER = "donothing_roleassignuser";
	private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP = "donothing_roleassignusrgrp";
	private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSERORG = "donothing_roleassignuserorg";
	private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP = "donothing_roleassignorgusrgrp";
	private static final String OPER_KEY_DONOTHING_BATCHASSIGNPERM = "donothing_batchassignperm";
	
	/**
	 * Display name of the control dimension. It defaults to the localized word for organization
	 * and is set in initialize. It is passed to child forms as FormShowParam_CtrlType_Name and
	 * fills the three placeholders of the close warning.
	 */
	protected String ctrlTypeName = null;
	/**
	 * Chosen in beforeDoOperation for enable, disable or delete, then read when the log rows are
	 * built after the operation.
	 */
	private PermLogBusiType permLogBusiType = null;
	//启用、禁用、删除时记录权限日志所需的缓存
	private List<String> logRoleIdList = new ArrayList<>(1);
	/**
	 * Role id to number and role id to name. They are rebuilt together with logRoleIdList in
	 * beforeDoOperation, and only while permission logging is switched on.
	 */
	private Map<String, String> logRoleIdNumberMap = null;
	private Map<String, String> logRoleIdNameMap = null;
	/**
	 * Per-role before-image taken in beforeDoOperation. getDiff compares it with the after-image
	 * taken once the operation has succeeded.
	 */
	private Map<String, Object> preDataMap = null;
	
	/**
	 * 角色分配相关的互斥缓存的key，互斥标识Map<mutex_oper_key, mutex_entity_key|mutex_obj_id>
	 */
	private static final String ROLE_MUTEXT_TYPE = "ROLE_MUTEXT_TYPE";
	/**
	 * 互斥单据标识，参考MutexLockInfo对应属性
	 */
	private static final String MUTEX_ENTITY_KEY = "MUTEX_ENTITY_KEY";
	/**
	 * 互斥操作标识
	 */
	private static final String MUTEX_OPER_KEY = "MUTEX_OPER_KEY";
	/**
	 * 互斥对象的标识
	 */
	private static final String MUTEX_OBJ_ID = "MUTEX_OBJ_ID";
	
	
	/**
	 * Registers the import button so that its clicks reach itemClick.
	 */
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{BARITEM_IMPROLEFUNPERM});
    }
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Opens the generic import start form modally. It passes this page's service and
		// permission-check app ids, and names the role function permission form as the import
		// target.
		if(evt.getItemKey().equals(BARITEM_IMPROLEFUNPERM)) {
			FormShowParameter showParameter = new FormShowParameter(); 
	        showParameter.setFormId("bos_importstart");
	        IFormView view = getView();
	        FormShowParameter formShowParameter = view.getFormShowParameter();
	        showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
	        showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
			showParameter.setCustomParam("BillFormId", "perm_roleperm");// 单据标识
			showParameter.setCustomParam("ListName", ResManager.loadKDString("角色功能权限", "RoleListPlugin_0", SYSTEM_TYPE));
	        showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}
		
	}
	
	/**
	 * Replaces each row's application name with the name looked up by application id before the
	 * page data is sent. Rows without an application, or whose lookup yields an empty name, keep
	 * the name they had.
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        // An empty page needs no lookups at all.
        if (null == pageData || pageData.isEmpty()){
            return;
        }
        // Distinct application ids of the page rows. The set collapses duplicates, so each id is
        // looked up once.
        Set<String> collect = pageData.stream().map(x -> x.getString("bizdomain_id")).collect(Collectors.toSet());
        //获得有效的应用id
        Set<String> appIds = AppHelper.getAppId(Sets.newHashSet(collect));
        // An id missing from this map leaves that row's name untouched.
        Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap(appIds);
        for (DynamicObject dd : pageData){
            Object appObj = dd.get("bizdomain");
            if (null != appObj){
            	DynamicObject app = (DynamicObject) appObj;
                String preName = app.getString("name");
                String appName = allAppIdNameMap.get(app.getString("id"));
                // Writes only a non-empty name that differs from the stored one. For example, a
                // stored A and a looked-up B sets B, while equal names cause no write.
                if (StringUtils.isNotEmpty(appName) && !Objects.equals(preName,appName)){
                    app.set("name", new LocaleString(appName).getLocaleValue());
                }
            }
        }
    }
	
	/**
	 * Adjusts toolbar captions from custom parameters. In single-org mode, the assign-user and
	 * assign-user-group buttons fall back to localized default captions and get a fixed 85px
	 * width, and the assign-organization button is hidden. Otherwise, each caption is replaced
	 * only when its own parameter is non-empty.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg();
		// The three caption parameters may be absent. Each one is tested with isEmpty or
		// isNotEmpty before use.
		String fsp_dim2user = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_dim2user");
		String fsp_user2dim = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_user2dim");
		String fsp_dim2usrgrp = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_dim2usrgrp");
		if (isSingleOrg) {
			if(StringUtils.isEmpty(fsp_dim2user)) {
				fsp_dim2user = ResManager.loadKDString("分配用户", "RoleListPlugin_1", SYSTEM_TYPE);
			}
			if(StringUtils.isEmpty(fsp_dim2usrgrp)) {
				fsp_dim2usrgrp = ResManager.loadKDString("分配用户组", "RoleListPlugin_2", SYSTEM_TYPE);
			}
			Map<String, Object> captionInfo1 = new HashMap<>();
			captionInfo1.put("text", new LocaleString(fsp_dim2user));
			captionInfo1.put("w", new LocaleString("85px"));
			getView().updateControlMetadata(BARITEM_ORG2USER, captionInfo1);
			
			captionInfo1 = new HashMap<>();
			// The user group button takes its caption under the key title, while the user button
			// above uses text.
			captionInfo1.put("title", new LocaleString(fsp_dim2usrgrp));
			captionInfo1.put("w", new LocaleString("85px"));
			getView().updateControlMetadata(BARITEM_ORG2USRGRP, captionInfo1);
			// 按钮控制
			getView().updateView(BARITEM_ORG2USRGRP);
			getView().updateView("toolbarap");
			// 不显示用户分配组织
			getView().setVisible(Boolean.FALSE, BARITEM_USER2ORG);
			
		}else{
			if (StringUtils.isNotEmpty(fsp_dim2user)) {
				Map<String, Object> captionInfo1 = new HashMap<>();
				captionInfo1.put("text", new LocaleString(fsp_dim2user));
				getView().updateControlMetadata(BARITEM_ORG2USER, captionInfo1);
			}
			
			// 使用传入的名称显示分配组织按钮
			if (StringUtils.isNotEmpty(fsp_user2dim)) {
				Map<String, Object> captionInfo2 = new HashMap<>();
				captionInfo2.put("text", new LocaleString(fsp_user2dim));
				getView().updateControlMetadata(BARITEM_USER2ORG, captionInfo2);
			}
			
			if (StringUtils.isNotEmpty(fsp_dim2usrgrp)) {
				Map<String, Object> captionInfo3 = new HashMap<>();
				captionInfo3.put("text", new LocaleString(fsp_dim2usrgrp));
				getView().updateControlMetadata(BARITEM_ORG2USRGRP, captionInfo3);
			}
		}
		
	}
	
	/**
	 * Runs before the page opens and can cancel it. The checks run in order: the special-user flag
	 * skips everything, then a non-empty unable-to-show message cancels with that message, and
	 * only after that is the administrator notice considered.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		
		FormShowParameter fsp = e.getFormShowParameter();
		String showFormSpecial = (String)fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
		if("true".equals(showFormSpecial)) {
			return;
		}
		//传入了不可显示的提示信息时，取消打开并提示
		String unableShowInfo = (String) fsp.getCustomParam("formShowParm_show_unableInfo");
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
	        e.setCancelMessage(unableShowInfo);
	        return; 
		}
		//弹窗管理员提示
		ListShowParameter lsp = (ListShowParameter) fsp;
		// Lookup mode skips the administrator notice. The parameter is cast to a list parameter to
		// read that mode.
		if(!lsp.isLookUp()) {
			PermCommonUtil.showMesIfUserIsNotAdmin(e);
		}
	}
	
	/**
	 * Sets visibility and the dimension display name before data is bound. ctrlTypeName must be
	 * set here, because later handlers pass it to child forms.
	 */
	@Override
	public void initialize(){
		super.initialize();
		//隐藏（递）已分配的标签
		getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow","iscontainlower"});
		
		ListShowParameter lsp = (ListShowParameter)getView().getFormShowParameter();
		boolean lookUp = lsp.isLookUp();
		//非查找模式时隐藏flexpanelap1面板
		if(!lookUp)
		{
			getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
		}
		// Registers this plugin for node clicks on the role group tree. The tree's focused node id
		// is read again when a role edit form is opened.
		TreeView tv = (TreeView)this.getControl(TREEVIEW_ROLEGROUP);
		tv.addTreeNodeClickListener(this);
		
		// Starts from the localized organization name and replaces it with the name of the
		// dimension passed as FormShowParam_dimension. An empty result, or the literal string
		// null, falls back to organization.
		ctrlTypeName = ResManager.loadKDString("组织", "RoleListPlugin_3", SYSTEM_TYPE);
		String dimType = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
		if(StringUtils.isNotEmpty(dimType)){
			ctrlTypeName = PermCommonUtil.getDimTypeName(dimType);
			if(StringUtils.isEmpty(ctrlTypeName) || "null".equals(ctrlTypeName)) {
				ctrlTypeName = ResManager.loadKDString("组织", "RoleListPlugin_3", SYSTEM_TYPE);
			}
		}
		
		// Exactly one of the two assign-user buttons stays visible. The data-dimension one shows
		// when IsoDimHelper.checkAuthInSysTree accepts the dimension type; otherwise the
		// organization one shows.
		if (IsoDimHelper.checkAuthInSysTree(dimType)) {
			getView().setVisible(true, new String[] { BAR_ASSIGN_USER });// 显示分配用户(数据维度)
			getView().setVisible(false, new String[] { BARITEM_ORG2USER });// 隐藏分配用户(组织维度)
		} else {
			getView().setVisible(false, new String[] { BAR_ASSIGN_USER });// 隐藏分配用户(数据维度)
			getView().setVisible(true, new String[] { BARITEM_ORG2USER });// 显示分配用户(组织维度)
		}
		
	}
	
	/**
	 * Refuses to close the list while any child tab recorded by recordOpenedChildPage still
	 * exists. A recorded id whose view lookup returns null counts as closed. The first open tab
	 * found stops the loop, so the message is shown once.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String childPageSetJson = getPageCache().get("childPageSet");

		if (StringUtils.isNotEmpty(childPageSetJson)) {
			// fastjson parses the JSON array that recordOpenedChildPage wrote under childPageSet.
			Set<String> childPageSet = JSON.parseObject(childPageSetJson, Set.class);
			for (String childPageId : childPageSet) {
				IFormView view = getView().getView(childPageId);
				if (view != null) {// 认为界面没有关闭
					getView().showMessage(
							String.format(ResManager.loadKDString(
									"当前存在未关闭的“通用角色”编辑页签、“分配%1$s用户”页签、“分配用户%2$s”页签、“分配%3$s用户组”页签或“批量追加授权”页签，请先关闭。",
									"RoleListPlugin_4", SYSTEM_TYPE), new Object[] {ctrlTypeName,ctrlTypeName,ctrlTypeName}));
					e.setCancel(true);
					break;
				}
			}
		}
		
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt){
		super.beforeItemClick(evt);
		
		// The New button is intercepted only when a custom edit form number is configured. The
		// default action is cancelled, and the custom form opens in a new main tab in add-new
		// state.
		if(evt.getItemKey().equals(BARITEM_NEW)){
			String customRoleEditFormNum = getRoleEditFormNum();
			if(StringUtils.isNotEmpty(customRoleEditFormNum)){
				evt.setCancel(true);
				
				Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
				// A new map receives this page's parameters plus the additions. The two additions
				// therefore go only to the child form.
				Map<String, Object> customParam = new HashMap<String, Object>();
				customParam.putAll(originalCustParams);
				customParam.put("FormShowParam_CtrlType_Name", ctrlTypeName);
				TreeView tv = (TreeView)this.getControl(TREEVIEW_ROLEGROUP);
				// The focused role group node, when there is one, preselects the group in the new
				// role.
				String focusNodeId = tv.getTreeState().getFocusNodeId();
				if(StringUtils.isNotEmpty(focusNodeId)){
					customParam.put(CUSTOMPARAM_SELROLEGROUP, focusNodeId);
				}
				// When that form closes, closedCallBack receives closeEditForm and refreshes the
				// list.
				showForm(customRoleEditFormNum, customParam, new CloseCallBack(this, RoleListPlugin.CLSCALLBCK_CLOSEEDITFORM), ShowType.MainNewTabPage, OperationStatus.ADDNEW);
			}
		}
	}
	
	/**
	 * Prepares the form opened for a row. It merges this page's custom parameters into the bill's
	 * and swaps in the custom edit form when one is set. It records the tab so closing is blocked
	 * while the tab is open. For an existing role, it decides between edit and view by asking
	 * AdminGroupService whether the current user may modify the role.
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		Map<String, Object> customParams = e.getParameter().getCustomParams();
		Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
		// Entries from the list page replace entries with the same key already in the bill's
		// parameters.
		customParams.putAll(originalCustParams);
		customParams.put("FormShowParam_CtrlType_Name", ctrlTypeName);
		String customRoleEditFormNum = getRoleEditFormNum();
		if(StringUtils.isNotEmpty(customRoleEditFormNum)){
			e.getParameter().setFormId(customRoleEditFormNum);
		}
		
		TreeView tv = (TreeView)this.getControl(TREEVIEW_ROLEGROUP);
		String focusNodeId = tv.getTreeState().getFocusNodeId();
		if(StringUtils.isNotEmpty(focusNodeId)){
			customParams.put(CUSTOMPARAM_SELROLEGROUP, focusNodeId);
		}
		String roleId = String.valueOf(e.getParameter().getPkId());
		ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
		String billFormId = listShowParameter.getBillFormId();
		// The child page id is the list page id, bill form id and role id joined by underscores,
		// for example P1_F_100. It is recorded only while no view with that id exists yet.
		String pageId = getView().getPageId() + "_" + billFormId + "_" + roleId;
		IFormView iFormView = getView().getView(pageId);
		if (iFormView == null)
		{
			recordOpenedChildPage(pageId);
		}
		// String.valueOf of a null key yields null as text, hence that check. New bills keep their
		// status, and a requested view status returns unchanged just below.
		if(StringUtils.isNotEmpty(roleId) && !"null".equals(roleId) && !BillOperationStatus.ADDNEW.equals(e.getParameter().getBillStatus())){
			OperationStatus status = e.getParameter().getStatus();
			if (Objects.equals(OperationStatus.VIEW,status)){
				return;
			}
			// The current user id is parsed to a Long. A true answer forces EDIT and false forces
			// VIEW, overriding the status the bill asked for.
			boolean canModifyRole = AdminGroupService.canModifyRole(Long.valueOf(RequestContext.get().getCurrUserId()), roleId);
			if (canModifyRole) {
				e.getParameter().setStatus(OperationStatus.EDIT);
			} else {
				e.getParameter().setStatus(OperationStatus.VIEW);
			}
		}
	}
	
	/**
	 * Adds one page id to the JSON set stored under childPageSet in the page cache, reading and
	 * rewriting the whole set each time. An id already present leaves the set unchanged. Ids are
	 * not removed here, which is why beforeClosed checks that each view still exists.
	 */
	private void recordOpenedChildPage(String childPageId) {
		String childPageSetJson = getPageCache().get("childPageSet");
		Set<String> childPageSet = null;
		if (StringUtils.isNotEmpty(childPageSetJson)) {

			childPageSet = JSON.parseObject(childPageSetJson, HashSet.class);
		} else {
			childPageSet = new HashSet<String>(8);
		}
		childPageSet.add(childPageId);

		getPageCache().put("childPageSet", JSON.toJSONString(childPageSet));
	}
	
	/**
	 * Returns the configured edit form number, or null when the parameter is missing or empty.
	 * Callers test the result with isNotEmpty.
	 */
	private String getRoleEditFormNum(){
		String roleEditFormNum = (String)getView().getFormShowParameter().getCustomParam(FSP_ROLE_EDIT_FORMNUM);
		if(StringUtils.isNotEmpty(roleEditFormNum)){
			return roleEditFormNum;
		}else{
			return null;
		}
	}
	
	/**
	 * After binding, hides the assign-organization button when PermCommonUtil reports single-org
	 * mode.
	 */
	@Override
	public void afterBindData(EventObject e){
		super.afterBindData(e);
		if(PermCommonUtil.isSingleOrg()){
			getView().setVisible(Boolean.FALSE, BARITEM_USER2ORG);
		}
	}
	
	/**
	 * Releases the mutex locks that showRoleRelatedForm recorded for this page. The shared cache
	 * key is the fixed prefix plus this page id, for example ROLE_MUTEXT_TYPE|P1, so each list
	 * page releases only its own entries. The cache entry is cleared whether or not it held any
	 * locks.
	 */
	@Override
	public void pageRelease(EventObject e) {
		// 释放互斥数据
		super.pageRelease(e);
		
		IPageCache pageCache = getPageCache();
		String type = ROLE_MUTEXT_TYPE +"|"+ pageCache.getPageId();
		Map<String, String> roleMutexTypeMap = (Map<String, String>) CacheMrg.getCache(type);
		if(CollectionUtils.isEmpty(roleMutexTypeMap)) {
			CacheMrg.clearCache(type);
			return;
		}
		// Each value has the form "entity|objId", as written in showRoleRelatedForm. The key starts
		// with the operation key that was used when the lock was requested.
		for(Map.Entry<String, String> entry: roleMutexTypeMap.entrySet()) {
			String mutex_oper_key = entry.getKey().split("\\|")[0];
			String value = entry.getValue();
			String[] split = value.split("\\|");
			String mutex_entity_key = split[0];
			String mutex_obj_id = split[1];
			// Entity, operation key and object id are passed back in the same three parts that
			// were stored when the lock was recorded.
			MutexHelper.release(mutex_entity_key,mutex_oper_key,mutex_obj_id);
		}
		CacheMrg.clearCache(type);
	}
	
	/**
	 * Opens one assignment or batch-authorization tab for a single role. For user and organization
	 * assignments, a failed lock still opens the tab in view state. For user group assignment and
	 * batch authorization, a failed lock ends with a notice. The lock is recorded for pageRelease
	 * and the tab for beforeClosed.
	 */
	private void showRoleRelatedForm(String formName, Map<String, Object> customParam,String opKey, AfterDoOperationEventArgs e) {
		IFormView formView = getView();
		// Only a list view can supply selected rows, so any other view returns silently.
		if (!(formView instanceof IListView)){
			return;
		}
		IListView listView = (IListView) formView;
		ListSelectedRowCollection roleList = listView.getSelectedRows();
		// Fallback selection from listRowClick, used when getSelectedRows is empty.
		String selRowIndexs = (String)this.getPageCache().get(PGCACHE_SELROW_INDEX);
        
		// No selected rows and no cached keys produce the select-data error. More than one
		// selected row produces the one-role error.
		if(roleList==null || roleList.isEmpty())
		{
			if(selRowIndexs == null)
			{
				getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "RoleListPlugin_5", SYSTEM_TYPE));
				return;
			}
		}
		else
		{
			if(roleList.size()>1)
			{
				getView().showErrorNotification(ResManager.loadKDString("只能选择一个“通用角色”。", "RoleListPlugin_6", SYSTEM_TYPE));
				return;
			}
		}

		// Cached keys such as 10,11 mean several rows, which gives the same one-role error.
		if(selRowIndexs != null && selRowIndexs.contains(","))
		{
			getView().showErrorNotification(ResManager.loadKDString("只能选择一个“通用角色”。", "RoleListPlugin_6", SYSTEM_TYPE));
			return;
		}
		
		RequestContext.get().getUserId();
		Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
		
		// A missing special-user parameter becomes null rather than failing the cast.
		String isShowForSpecial = (originalCustParams.get("FormShowParam_ShowForSpecialUser")==null)?null:(String)originalCustParams.get("FormShowParam_ShowForSpecialUser");
		String roleId = null;
		String roleNumber = null;
		// With one selected row, both id and number come from it. Otherwise the cached string,
		// which now holds one key, becomes the id and roleNumber stays null.
		if(roleList!=null && roleList.size()==1)
		{
			ListSelectedRow row = roleList.get(0);
			roleId = (String)row.getPrimaryKeyValue();
			roleNumber = row.getNumber();
		}
		else
		{
			roleId = selRowIndexs;
		}

		// Batch authorization is checked before anything opens. A fissystem value of TRUE marks a
		// preset role, and a null flag counts as not preset.
		if(OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(opKey)){
			Map<String, Map<String, Object>> roleMap = PermRoleHelper.getRoleMap(Collections.singletonList(roleId), RequestContext.get().getLang().name());
			Map<String, Object> map = roleMap.get(roleId);
			Boolean fissystem = (Boolean) map.get("fissystem");
			if(Boolean.TRUE.equals(fissystem)){
				getView().showTipNotification(ResManager.loadKDString("预置角色不可修改，不支持批量追加授权。", "RoleListPlugin_7", SYSTEM_TYPE), 3000);
				return;
			}
			// Any entry whose value is not TRUE stops the tab from opening.
			Map<String, Boolean> canModifyMap = AdminGroupService.canModifyRole(Long.valueOf(RequestContext.get().getCurrUserId()), Collections.singletonList(roleId));
			for (Map.Entry<String, Boolean> entry : canModifyMap.entrySet()) {
                Boolean canModify = entry.getValue();
                if (!Boolean.TRUE.equals(canModify)) {
                    getView().showTipNotification(ResManager.loadKDString("当前管理员不允许修改该通用角色。", "RoleListPlugin_8", SYSTEM_TYPE),5000);
                    return;
                }
            }
		}
		
		FormShowParameter param = new FormShowParameter();
		IFormView fv = null;
		
		// In single-org mode, the tab caption is the plain assign-user or assign-user-group text.
		// The other operations get an empty caption.
		if(PermCommonUtil.isSingleOrg()){
			String isSingleOrgCaption = "";
			if(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER.equals(opKey) || OPER_KEY_DONOTHING_ROLEASSIGNUSER.equals(opKey)){
				isSingleOrgCaption = ResManager.loadKDString("分配用户", "RoleListPlugin_1", SYSTEM_TYPE);
			}
			else if(OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(opKey) || OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP.equals(opKey)){
				isSingleOrgCaption = ResManager.loadKDString("分配用户组", "RoleListPlugin_2", SYSTEM_TYPE);
			}
			param.setCaption(isSingleOrgCaption);
		}
		
		//one role just can only be assigned for one time for different business
		String newPageId;
		// The page id is the role id, an operation tag and this list page id, for example
		// 100-assignOrgUser-P1, so one role and one operation map to one tab per list. Any other
		// key, which from afterDoOperation means batch authorization, gets the batchAssignPerm
		// tag.
		if(opKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER)) {
			newPageId = roleId+"-assignOrgUser-"+getView().getPageId();
		}else if(OPER_KEY_DONOTHING_ROLEASSIGNUSER.equals(opKey)) {
			newPageId = roleId+"-assignDimUser-"+getView().getPageId();
		}else if(OPER_KEY_DONOTHING_ROLEASSIGNUSERORG.equals(opKey)) {
			newPageId = roleId+"-assignUserOrg-"+getView().getPageId();
		}else if(OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(opKey)) {
			newPageId = roleId+"-assignUsrGrpOrg-"+getView().getPageId();
		}else if(OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP.equals(opKey)) {
			newPageId = roleId+"-assignDimUsrGrp-"+getView().getPageId();
		}else {
			newPageId = roleId+"-batchAssignPerm-"+getView().getPageId();
		}
		param.setPageId(newPageId);
		// Locking and the edit or view status are decided only when no tab with this id is open
		// yet.
		fv = getView().getView(newPageId);
		if(fv == null) {
			//每次关闭授权页面后，重新获取互斥状态
			BillList billlistap = this.getControl(BILLLIST);
			// The lock record uses the focused row's key. A missing or empty key stops with a
			// ten-second notice rather than opening the tab.
			Object focusRowPkId = billlistap.getFocusRowPkId();
			String notFoundErrorInfo = ResManager.loadKDString("未能获取到当前行数据，请尝试重新选择，或退出然后重新进入当前界面。",
					"RoleListPlugin_9", SYSTEM_TYPE);
			if(null == focusRowPkId) {
		        getView().showTipNotification(notFoundErrorInfo, 10000);
		        return;
			}
			String id = focusRowPkId.toString();
			if(StringUtils.isEmpty(id)) {
				getView().showTipNotification(notFoundErrorInfo, 10000);
				return;
			}
			
			StringBuilder updateErrorInfo = new StringBuilder();
			boolean require = false;
			// Defaults to the org-user key, so the data-dimension user and user-organization
			// operations also lock and record under it.
			String operKey = OPER_KEY_DONOTHING_ROLEASSIGNORGUSER;
			StringBuilder failInfo = new StringBuilder();
			// Batch authorization locks the role under modify with a null third argument. User
			// group operations lock under the org-user-group key with 1. The rest lock under the
			// org-user key with 2.
			if (OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(opKey)) {
				operKey = "modify";
				MutexLockInfo lockInfo = new MutexLockInfo(roleId, roleNumber, null, "perm_role", operKey, true, "default");
				require = MutexHelper.require(this.getView(), lockInfo, failInfo);
				if (!require) {
					getView().showTipNotification(failInfo.toString(), 3000);
					return;
				}
			}else {
				if(OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(opKey) || OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP.equals(opKey)) {
					operKey = OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP;
					MutexLockInfo lockInfo = new MutexLockInfo(roleId, roleNumber, "1", "perm_role", operKey, true,
							"default");
					require = MutexHelper.require(this.getView(), lockInfo, failInfo);
					if(!require) {
						getView().showTipNotification(failInfo.toString(), 3000);
						return;
					}
				}else {
					MutexLockInfo lockInfo = new MutexLockInfo(roleId, roleNumber, "2", "perm_role", operKey, true,
							"default");
					require = MutexHelper.require(this.getView(), lockInfo, failInfo);
				}
			}
			//加入互斥队列
			IPageCache pageCache = getPageCache();
			// The entry is added even when require failed, so pageRelease also calls release for
			// it.
			String type = ROLE_MUTEXT_TYPE +"|"+ pageCache.getPageId();
			Map<String, String> roleMutexTypeMap = (Map<String, String>) CacheMrg.getCache(type);
			if(CollectionUtils.isEmpty(roleMutexTypeMap)) {
				roleMutexTypeMap = new HashMap<>(8);
			}
			// One entry per operation key and role, so page release releases every lock taken. The
			// stored id is the focused row's primary key, not roleId.
			roleMutexTypeMap.put(operKey + "|" + id, "perm_role" + "|" + id);
			CacheMrg.putCache(type, roleMutexTypeMap);
			
			OperationResult operationResult = e.getOperationResult();
			// The result is changed only when both the operation and the lock failed. A failed
			// lock on a successful result is left alone.
			if (!operationResult.isSuccess() && !require) {
				operationResult.setSuccess(true);
				List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
				// 加锁失败时去掉数据互斥错误，页面以查看状态打开
				if (!CollectionUtils.isEmpty(allErrorInfos)) {
					allErrorInfos.removeIf(allErrorInfo->"datamutex".equals(allErrorInfo.getErrorCode()));
				}
			}
			// failInfo holds the text that MutexHelper.require filled, so the user sees why the
			// tab is read-only.
			if(!require) {
				//failInfo已经由上面的方法赋值，此处直接展示 
				getView().showMessage(failInfo.toString());
				param.setStatus(OperationStatus.VIEW);
			}else {
				param.setStatus(OperationStatus.EDIT);
			}
		}

		param.setCustomParam("roleId", roleId);
		param.setCustomParam("FromList", "true");
		// The dimension defaults to bos_org when the list was opened without one.
		String dimType = (String)originalCustParams.get("FormShowParam_dimension");
		if(StringUtils.isNotEmpty(dimType)){
			param.setCustomParam("FormShowParam_dimension", dimType);
		}else {
			param.setCustomParam("FormShowParam_dimension", "bos_org");
		}
		// 合并传入的自定义参数，不覆盖已设置的参数集合
		param.getCustomParams().putAll(customParam);
		param.setFormId(formName);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Closing this tab sends newformcallback, which closedCallBack does not act on, so the
		// list is not refreshed.
		CloseCallBack callBack = new CloseCallBack(this, "newformcallback");

		param.setCloseCallBack(callBack);
		
		getView().showForm(param);
		
		// Recorded after showForm, so beforeClosed blocks closing the list while this tab stays
		// open.
		recordOpenedChildPage(newPageId);
	}
	
	/**
	 * Opens a form with the given show type. A null params, callback or status leaves that setting
	 * at the parameter's default.
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, OperationStatus opStatus){
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		
		param.setFormId(formId);

		if(params!=null){
			param.setCustomParams(params);
		}
		if(closeCallBack!=null){
			param.setCloseCallBack(closeCallBack);
		}
		if(opStatus!=null){
			param.setStatus(opStatus);
		}
		
		getView().showForm(param);
	}
	
	/**
	 * Stores the keys of the clicked selection as a comma-joined string; for example, keys 10 and
	 * 11 give 10,11. An empty selection removes the entry, so showRoleRelatedForm then finds
	 * nothing selected.
	 */
	public void listRowClick(ListRowClickEvent evt) {
		ListSelectedRowCollection lsrc = evt.getListSelectedRowCollection();
		if(lsrc==null || lsrc.size()==0)
		{
			this.getPageCache().remove(PGCACHE_SELROW_INDEX);
			return;
		}
		StringBuilder sb = new StringBuilder();
		int rowSize = lsrc.size();
		for(int i=0;i<rowSize;i++){
			sb.append(lsrc.get(i).getPrimaryKeyValue());
			if(i!=rowSize-1){
				sb.append(',');
			}
		}
		this.getPageCache().put(PGCACHE_SELROW_INDEX,sb.toString());
	}
	
	/**
	 * Only the custom edit form's close refreshes the list. Every other action id does nothing,
	 * and the base implementation is not called.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e){
		if(e.getActionId().equals(CLSCALLBCK_CLOSEEDITFORM)){
			BillList billList = (BillList)this.getControl(BILLLIST);
			billList.refresh();
		}
	}
	
	// 操作前处理：复制、启用/禁用/删除的日志准备、分配页面已打开时跳转
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
		// Only form operations are handled. Their key selects copy, logging preparation, or the
		// open-tab check.
		if (args.getSource() instanceof FormOperate) {
			FormOperate formOperate=(FormOperate) args.getSource();
			String operationKey = formOperate.getOperateKey();
			if("copy".equalsIgnoreCase(operationKey)){
				ListSelectedRowCollection listSelectedData = args.getListSelectedData();
				// Copy stores the first selected row's key under copy_role_id in this page's
				// custom parameters.
				getView().getFormShowParameter().setCustomParam("copy_role_id", listSelectedData.get(0).getPrimaryKeyValue());
			}else if("disable".equals(operationKey) || "enable".equals(operationKey)
					|| "delete".equals(operationKey)) {
				// The snapshot is taken only while permission logging is on. ready2PermLog checks
				// the same switch before reading the fields.
				if(PermCommonUtil.isEnablePermLog()) {
					String langStr = RequestContext.get().getLang().name();
					permLogBusiType = "disable".equals(operationKey) ? PermLogService.getPermLogBusiType("common_role_disable") 
							: "enable".equals(operationKey) ? PermLogService.getPermLogBusiType("common_role_enable") : PermLogService.getPermLogBusiType("common_role_del");
					
					Object[] selectedIdArr = args.getListSelectedData().getPrimaryKeyValues();
					// An empty selection returns before the fields below are reset.
					if (null == selectedIdArr || 0 == selectedIdArr.length) {
						return;
					}
					
					int size = selectedIdArr.length;
					logRoleIdList = new ArrayList<>(size);
					logRoleIdNumberMap = new HashMap<>(8);
					logRoleIdNameMap = new HashMap<>(8);
					
					// Keys are cast to String, matching how role ids are used everywhere else
					// here.
					List<String> selectedIdList = Stream.of(selectedIdArr).map(x -> (String) x).collect(Collectors.toList());
					// The fields are rebuilt from getRoleMap. Ids it does not return are left out
					// of logRoleIdList and so are never logged.
					Map<String, Map<String, Object>> roleMap = PermRoleHelper.getRoleMap(selectedIdList, langStr);
					for (Map.Entry<String, Map<String, Object>> map : roleMap.entrySet()) {
						String key = map.getKey();
						Map<String, Object> value = map.getValue();
						
						logRoleIdList.add(key);
						logRoleIdNumberMap.put(key, (String) value.get("fnumber"));
						logRoleIdNameMap.put(key, (String) value.get("fname"));
					}
					
					// Before-image of the selected roles. afterDoOperation takes the matching
					// after-image for the roles that succeeded, and getDiff compares the two.
					preDataMap = PermRoleLogHelper.commRoleEventImage(new HashSet<String>(logRoleIdList), false, false);
				}
			}else if(operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER) || operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSER)
					|| operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP) || operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSERORG) || operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP)){
				IFormView fv = null;
				String newPageId = null;
        		ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        		// For the five assignment operations, exactly one row must be selected. Otherwise
        		// the operation is cancelled with an error.
        		if(null == listSelectedData || listSelectedData.isEmpty()){
        			getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "RoleListPlugin_5", SYSTEM_TYPE));
        			args.setCancel(true);
        			return;
        		}
        		if(listSelectedData.size() > 1){
        			getView().showErrorNotification(ResManager.loadKDString("只能选择一个“通用角色”。", "RoleListPlugin_6", SYSTEM_TYPE));
        			args.setCancel(true);
        			return;
        		}
        		String roleId = (String)listSelectedData.get(0).getPrimaryKeyValue();
        		// These page id patterns must match those in showRoleRelatedForm; otherwise an
        		// already open tab would not be found.
        		if(operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER)) {
        			newPageId = roleId+"-assignOrgUser-"+getView().getPageId();
        			fv = getView().getView(newPageId);
        		}else if(operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSER)) {
        			newPageId = roleId+"-assignDimUser-"+getView().getPageId();
        			fv = getView().getView(newPageId);
        		}else if(operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSERORG)) {
        			newPageId = roleId+"-assignUserOrg-"+getView().getPageId();
        			fv = getView().getView(newPageId);
        		}else if(operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP)) {
        			newPageId = roleId+"-assignUsrGrpOrg-"+getView().getPageId();
        			fv = getView().getView(newPageId);
        		}else if(operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP)) {
        			newPageId = roleId+"-assignDimUsrGrp-"+getView().getPageId();
        			fv = getView().getView(newPageId);
        		}
        		// An open tab is brought forward, and the operation is cancelled.
        		if(fv != null) {
        			PermCommonUtil.redirectToExistedPage(newPageId, getView());
        			args.setCancel(true);
        		}
			}
		}
	}
	
	/**
	 * Handles results without calling the base method. Delete, disable and enable act only on the
	 * successfully processed keys and then return. Every other key opens its form through
	 * showRoleRelatedForm with a copy of this page's parameters plus the dimension name.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e){
		// 重写父类方法，取消自动刷新操作
		String objectId = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		if("delete".equals(objectId)){
			 // Delete removes each succeeded role through RoleEditNewPlugin.deleteRoleById,
			 // refreshes user app caches, then logs.
			 List<Object> pkIds = operationResult.getSuccessPkIds();
			if (pkIds != null && !pkIds.isEmpty()) {
				for (Object id : pkIds) {
					RoleEditNewPlugin.deleteRoleById((String) id);
				}
				PermFormCommonUtil.refreshUserAppCache(pkIds);
				//记录角色删除权限日志
				ready2PermLog(objectId,pkIds);
			}
			return;
		} else if ("disable".equals(objectId)){
			if(null != operationResult){
    			List<Object> pkIds = operationResult.getSuccessPkIds();
    			if (pkIds != null && pkIds.size() > 0){
					PermFormCommonUtil.refreshUserAppCache(pkIds);
					disBizRoleCommonRole(pkIds);
					// Disable clears the has-permission-dimension cache plus five data permission
					// and rule caches. Enable below clears the same five but not the first.
					CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
					CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
					CacheMrg.clearCache(CacheMrg.getType4DataPerm());
					CacheMrg.clearCache(CacheMrg.getType4DataRule());
					CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
					CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
					//角色禁用日志
					ready2PermLog(objectId, pkIds);
    			}
			}
			return;
		} else if ("enable".equals(objectId)){
			if(null != operationResult){
				List<Object> pkIds = operationResult.getSuccessPkIds();
    			if (pkIds != null && pkIds.size() > 0){
					PermFormCommonUtil.refreshUserAppCache(pkIds);
					CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
					CacheMrg.clearCache(CacheMrg.getType4DataPerm());
					CacheMrg.clearCache(CacheMrg.getType4DataRule());
					CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
					CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
					//角色启用日志
					ready2PermLog(objectId, pkIds);
				}
			}
			return;
		}
		
		// The copy keeps the additions out of this page's own parameter map.
		Map<String, Object> customParam = new HashMap<>();
		Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
		customParam.putAll(originalCustParams);
		customParam.put("FormShowParam_CtrlType_Name", ctrlTypeName);
		if(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER.equals(objectId)){//分配组织用户
			String formName = FORM_ROLE_ORG2USER;
			// A non-empty formShowParm_RoleAssignFormName_left replaces the default form for
			// assigning users. formShowParm_RoleAssignFormName_right does the same for assigning
			// organizations below.
			String dimInLeftFormName = (String)this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_left");
			if(StringUtils.isNotEmpty(dimInLeftFormName)){
				formName = dimInLeftFormName;
			}
			showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNORGUSER, e);
		}else if(OPER_KEY_DONOTHING_ROLEASSIGNUSER.equals(objectId)){//分配其他维度用户
			String formName = FORM_ROLE_DIM2USER;
			showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNUSER, e);
		}else if(OPER_KEY_DONOTHING_ROLEASSIGNUSERORG.equals(objectId)){
			String formName = FORM_ROLE_USER2ORG;
			String dimInRightFormName = (String)this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_right");
			if(StringUtils.isNotEmpty(dimInRightFormName)){
				formName = dimInRightFormName;
			}
			showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNUSERORG, e);
		}else if(OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(objectId)){
			showRoleRelatedForm(FORM_ROLE_ORG2USRGRP, customParam, OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP, e);
		}else if(OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(objectId)){
			showRoleRelatedForm(FORM_ROLE_BATCHASSIGNPERM, customParam, OPER_KEY_DONOTHING_BATCHASSIGNPERM, e);
		}else if (OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP.equals(objectId)){
			showRoleRelatedForm(FORM_ROLE_DIM2USRGRP, customParam, OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP, e);
		}
	}
	
	/**
	 * Logs only roles that were both snapshotted in beforeDoOperation and succeeded. It walks
	 * logRoleIdList in order and keeps ids found in successPkIds; for example, snapshot 1,2,3 with
	 * successes 3,1 logs 1 and then 3. It then takes an after-image of those roles and hands both
	 * images to commRoleEvent2PermLogList.
	 */
	private void ready2PermLog(String objectId, List<Object> successPkIds) {
		if (CollectionUtils.isEmpty(successPkIds)) {
			return;
		}
		
		if(!PermCommonUtil.isEnablePermLog()) {
			return;
		}
		
		// Other operation keys write no log.
		if("disable".equals(objectId) || "enable".equals(objectId) || "delete".equals(objectId)) {
			List<Integer> indexList = new ArrayList<>(successPkIds.size());
			for(int i = 0; i < logRoleIdList.size(); i++) {
				if(successPkIds.contains(logRoleIdList.get(i))) indexList.add(i);
			}
			
			if (CollectionUtils.isEmpty(indexList)) {
				return;
			}
			
			int size = indexList.size();
			List<String> sucLogRoleIdList = new ArrayList<>(size);
			Map<String, String> sucLogRoleIdNameMap = new HashMap<>(size);
			Map<String, String> sucLogRoleIdNumberMap = new HashMap<>(size);
			for(Integer index : indexList) {
				String id = logRoleIdList.get(index);
				sucLogRoleIdList.add(id);
				sucLogRoleIdNameMap.put(id, logRoleIdNameMap.get(id));
				sucLogRoleIdNumberMap.put(id, logRoleIdNumberMap.get(id));
			}
			
			Map<String, Object> sucAfterDataMap = PermRoleLogHelper.commRoleEventImage(new HashSet<>(sucLogRoleIdList), true, false);
			// The button text follows the key: disable, enable, and otherwise delete, which is the
			// only remaining key here.
			String opbtn = "disable".equals(objectId) ? ConstantsHelper.getDisable() 
					: "enable".equals(objectId) ? ConstantsHelper.getEnable() : ConstantsHelper.getDel();
			commRoleEvent2PermLogList(objectId, opbtn, sucLogRoleIdList, sucLogRoleIdNameMap, sucLogRoleIdNumberMap, preDataMap, sucAfterDataMap, permLogBusiType);
		}
	}
	
	/**
	 * 通用角色启用、禁用、删除的权限日志记录
	 * @param op
	 * @param opbtn
	 * @param opItemIdList
	 * @param sucLogRoleIdNameMap
	 * @param sucLogRoleIdNumberMap
	 * @param preDataMap
	 * @param sucAfterDataMap
	 * @param permLogBusiType
	 */
	private void commRoleEvent2PermLogList(String op, String opbtn, List<String> opItemIdList, Map<String, String> sucLogRoleIdNameMap, Map<String, String> sucLogRoleIdNumberMap, Map<String, Object> preDataMap, Map<String, Object> sucAfterDataMap,PermLogBusiType permLogBusiType) {
		// Builds one log row per role and submits them together as a single BDLogInfo. Any
		// exception, including one raised by getDiff, is logged with the role ids and not
		// rethrown.
		try {
			String formNum ="perm_role";
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// cloud_id comes from the page's app id when one is set, otherwise from the role
			// form's app. app_id always records the role form's app.
			String appId = StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? appIdByFormNum : getView().getFormShowParameter().getAppId();
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			int size = opItemIdList.size();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(size);
			for (int i = 0; i < size; i++) {
				String opItemId = opItemIdList.get(i);
				String opItemName = sucLogRoleIdNameMap.get(opItemId);
				String opItemNumber = sucLogRoleIdNumberMap.get(opItemId);
				String diffContent = getDiff(opItemId, preDataMap, sucAfterDataMap);
				
				Map<String, Object> map = new HashMap<>();
				// Each row gets its own log number from PermLogUtil.
				map.put("number", PermLogUtil.getPermLogFnumber());
				// A missing business type gives empty strings in both fields rather than nulls.
				map.put("busi_from", null == permLogBusiType ? "" :permLogBusiType.getBusiTypeDesc());
				map.put("busi_type",  null == permLogBusiType ? "" :permLogBusiType.getBusiType());
				map.put("cloud_id", cloudId);
				map.put("app_id", appIdByFormNum); //角色表单所属应用id
				map.put("form_identity", formNum);
				map.put("op", op);// 操作标识
				map.put("opbtn", opbtn);// 操作按钮
				map.put("interface_method","kd.bos.permission.formplugin.plugin.RoleListPlugin.commRoleEvent2PermLogList");
	    		map.put("op_item_id", opItemId);//角色id
				map.put("op_item_number", opItemNumber);//角色编码
				map.put("op_item_name", opItemName);//角色名称
				map.put("diff_content", diffContent);
				list.add(map);
            }
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(),list,true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
		    logger.error("commRoleEvent2PermLogList error, opItemIdList:{}",opItemIdList, e);
		}
	}
	
	/**
	 * Builds the compressed change record for one role. A missing image, or a missing or empty
	 * set, is replaced by an empty set. Function, field and admin group entries are compared with
	 * ListUtil.removeAll, and the two data rule sets through DrHelper. Any failure is rethrown
	 * unchecked.
	 */
	private String getDiff(String opItemId, Map<String, Object> preDataMap, Map<String, Object> sucAfterDataMap) {
		try {
			// preDataMap may hold no entry for this role. In that case every before set stays
			// empty and the before base info stays a new ComRole.
			Map<String, Object> preData = (Map<String, Object>)preDataMap.get(opItemId);
			ComRole baseInfoDB_pre = new ComRole();
			Set<PermItem> funcPermSetDB_pre = new HashSet<>(1);
			Set<FieldPerm> fieldPermSetDB_pre = new HashSet<>(1);
			Set<NewDrPerm> newDrPermSetDB_pre = new HashSet<>(1);
			Set<NewDrPrPerm> newDrPrPermSetDB_pre = new HashSet<>(1);
			Set<ComRoleAdminGrp> comRoleAdminGrpSetDB_pre = new HashSet<>(1);
			
			if (null != preData && !preData.isEmpty()) {
				// Unlike the sets below, baseInfoDB is taken as stored and is not replaced when
				// null.
				baseInfoDB_pre = (ComRole) preData.get("baseInfoDB");
				funcPermSetDB_pre = (Set<PermItem>) preData.get("funcPermSetDB");
				funcPermSetDB_pre = null != funcPermSetDB_pre && !funcPermSetDB_pre.isEmpty() ? funcPermSetDB_pre : new HashSet<>(1);
				fieldPermSetDB_pre = (Set<FieldPerm>) preData.get("fieldPermSetDB");
				fieldPermSetDB_pre = null != fieldPermSetDB_pre && !fieldPermSetDB_pre.isEmpty() ? fieldPermSetDB_pre : new HashSet<>(1);
				newDrPermSetDB_pre = (Set<NewDrPerm>) preData.get("newDrPermSetDB");
				newDrPermSetDB_pre = null != newDrPermSetDB_pre && !newDrPermSetDB_pre.isEmpty() ? newDrPermSetDB_pre : new HashSet<>(1);
				newDrPrPermSetDB_pre = (Set<NewDrPrPerm>) preData.get("newDrPrPermSetDB");
				newDrPrPermSetDB_pre = null != newDrPrPermSetDB_pre && !newDrPrPermSetDB_pre.isEmpty() ? newDrPrPermSetDB_pre : new HashSet<>(1);
				comRoleAdminGrpSetDB_pre = (Set<ComRoleAdminGrp>) preData.get("comRoleAdminGrpSetDB");
				comRoleAdminGrpSetDB_pre = null != comRoleAdminGrpSetDB_pre && !comRoleAdminGrpSetDB_pre.isEmpty() ? comRoleAdminGrpSetDB_pre : new HashSet<>(1);
			}
			
			Map<String, Object> sucAfterData = (Map<String, Object>)sucAfterDataMap.get(opItemId);
			ComRole baseInfoDB_after = new ComRole();
			Set<PermItem> funcPermSetDB_after = new HashSet<>(1);
			Set<FieldPerm> fieldPermSetDB_after = new HashSet<>(1);
			Set<NewDrPerm> newDrPermSetDB_after = new HashSet<>(1);
			Set<NewDrPrPerm> newDrPrPermSetDB_after = new HashSet<>(1);
			Set<ComRoleAdminGrp> comRoleAdminGrpSetDB_after = new HashSet<>(1);
			// Only the after-image supplies user ids. They go into the record as influenUserIdSet.
			Set<String> roleUserIdSet_after = new HashSet<>(1);
			if (null != sucAfterData && !sucAfterData.isEmpty()) {
				baseInfoDB_after = (ComRole) sucAfterData.get("baseInfoDB");
				funcPermSetDB_after = (Set<PermItem>) sucAfterData.get("funcPermSetDB");
				funcPermSetDB_after = null != funcPermSetDB_after && !funcPermSetDB_after.isEmpty() ? funcPermSetDB_after : new HashSet<>(1);
				fieldPermSetDB_after = (Set<FieldPerm>) sucAfterData.get("fieldPermSetDB");
				fieldPermSetDB_after = null != fieldPermSetDB_after && !fieldPermSetDB_after.isEmpty() ? fieldPermSetDB_after : new HashSet<>(1);
				newDrPermSetDB_after = (Set<NewDrPerm>) sucAfterData.get("newDrPermSetDB");
				newDrPermSetDB_after = null != newDrPermSetDB_after && !newDrPermSetDB_after.isEmpty() ? newDrPermSetDB_after : new HashSet<>(1);
				newDrPrPermSetDB_after = (Set<NewDrPrPerm>) sucAfterData.get("newDrPrPermSetDB");
				newDrPrPermSetDB_after = null != newDrPrPermSetDB_after && !newDrPrPermSetDB_after.isEmpty() ? newDrPrPermSetDB_after : new HashSet<>(1);
				comRoleAdminGrpSetDB_after = (Set<ComRoleAdminGrp>) sucAfterData.get("comRoleAdminGrpSetDB");
				comRoleAdminGrpSetDB_after = null != comRoleAdminGrpSetDB_after && !comRoleAdminGrpSetDB_after.isEmpty() ? comRoleAdminGrpSetDB_after : new HashSet<>(1);
				roleUserIdSet_after = (Set<String>) sucAfterData.get("roleUserIdSet");
				roleUserIdSet_after = null != roleUserIdSet_after && !roleUserIdSet_after.isEmpty() ? roleUserIdSet_after : new HashSet<>(1);
			}
			
			// Each pair calls removeAll twice with the argument order swapped. The before-after
			// order fills the del list and the after-before order fills the add list.
			List<PermItem> delPermItem = ListUtil.removeAll(new ArrayList<>(funcPermSetDB_pre), new ArrayList<>(funcPermSetDB_after));
			List<PermItem> addPermItem = ListUtil.removeAll(new ArrayList<>(funcPermSetDB_after), new ArrayList<>(funcPermSetDB_pre));
			List<FieldPerm> delFieldPerm = ListUtil.removeAll(new ArrayList<>(fieldPermSetDB_pre), new ArrayList<>(fieldPermSetDB_after));
			List<FieldPerm> addFieldPerm = ListUtil.removeAll(new ArrayList<>(fieldPermSetDB_after), new ArrayList<>(fieldPermSetDB_pre));
			// DrHelper returns a map whose delList, addList and updateList entries are copied into
			// the record below.
			Map<String, List<NewDrPerm>> newDrPermCompareMap = DrHelper.compareNewDrPerm(newDrPermSetDB_pre, newDrPermSetDB_after);
			Map<String, List<NewDrPrPerm>> newDrPrPermCompareMap = DrHelper.compareNewDrPrPerm(newDrPrPermSetDB_pre, newDrPrPermSetDB_after);
			List<ComRoleAdminGrp> delComRoleAdminGrp = ListUtil.removeAll(new ArrayList<>(comRoleAdminGrpSetDB_pre), new ArrayList<>(comRoleAdminGrpSetDB_after));
			List<ComRoleAdminGrp> addComRoleAdminGrp = ListUtil.removeAll(new ArrayList<>(comRoleAdminGrpSetDB_after), new ArrayList<>(comRoleAdminGrpSetDB_pre));
			
			Map<String, Object> diffMap = new HashMap<>(8);
			diffMap.put("baseInfoDB_pre", baseInfoDB_pre);
			diffMap.put("baseInfoDB_after", baseInfoDB_after);
			diffMap.put("delPermItem", delPermItem);
			diffMap.put("addPermItem", addPermItem);
			diffMap.put("delFieldPerm", delFieldPerm);
			diffMap.put("addFieldPerm", addFieldPerm);
			diffMap.put("delNewDrPerm", newDrPermCompareMap.get("delList"));
			diffMap.put("addNewDrPerm", newDrPermCompareMap.get("addList"));
			diffMap.put("updateNewDrPerm", newDrPermCompareMap.get("updateList"));
			diffMap.put("delNewDrPrPerm", newDrPrPermCompareMap.get("delList"));
			diffMap.put("addNewDrPrPerm", newDrPrPermCompareMap.get("addList"));
			diffMap.put("updateNewDrPrPerm", newDrPrPermCompareMap.get("updateList"));
			diffMap.put("delComRoleAdminGrp", delComRoleAdminGrp);
			diffMap.put("addComRoleAdminGrp", addComRoleAdminGrp);
			diffMap.put("influenUserIdSet", roleUserIdSet_after);
			diffMap.put("langStr", RequestContext.get().getLang().name());
			
			// Jackson serializes the whole map, model objects included. StrUtil then compresses
			// the JSON, and the result is stored as diff_content.
			return StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap));
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 角色禁用时拼接角色id串，目前拼接后不做其他处理
	 * @param pkIds
	 */
	private void disBizRoleCommonRole(List<Object> pkIds) {
		if(pkIds != null && pkIds.size()>0) {
			StringBuilder idStr = new StringBuilder("(");
			for(Object id : pkIds) {
				idStr.append('\'').append(id).append("',");
			}
			idStr.setCharAt(idStr.length()-1,')');
			return;
		}
	}
	
}
