/*
 * Drives the edit form of a business role: header fields, common roles (role_entry), mapped
 * dimension objects (org_entry), and two function-permission trees, one for granted and one for
 * forbidden items. initialize resolves the control type and builds the four tree views and their
 * helpers before wiring listeners. org_entry holds objects of every dimension type, while
 * dim_entry is a per-tab view rebuilt from it on each dimension tab switch, and edits there are
 * mirrored back. Saving runs validate, then the standard save, then saveBizRole, which writes the
 * tree contents as permission entries in a transaction and refreshes licenses and caches.
 * Page-cache keys carry the tab list, per-tab change flags and first-load markers.
 */
package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogDimRange;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Implements TabSelectListener itself so the dimension tab control (dimtab) can register this
 * instance and have its selections handled by tabSelected; the main tab control gets its own
 * anonymous listener in addListener instead.
 */
public class BusiRoleEditPlugin extends AbstractBillPlugIn implements TabSelectListener {
	
	protected static final boolean isNewBizRoleForm = true;
	
	/**
	 * Key of the tree listing every assignable function permission on the grant tab; nodes
	 * selected here are copied into the role's granted tree by the addfuncperm button.
	 */
	public static final String ALLFUNCPERM_TREE = "allfuncpermtree";
	/**
	 * Counterpart of allfuncpermtree on the disable tab; its selected nodes feed the role's
	 * forbidden tree through addfuncpermforbid.
	 */
	public static final String ALLFUNCPERMTREEFORDIS = "allfuncpermtreeforbiden";
	/**
	 * Tree holding the role's granted permissions; setBizRolePerm turns the helper's current data
	 * for this tree into bizroleperm entries on save.
	 */
	public static final String ROLEFUNCPERMTREEFORADD = "userfuncpermtree";
	/**
	 * Tree holding the role's forbidden permissions; setBizRoleDisPerm turns the helper's current
	 * data for this tree into bizroledisperm entries on save.
	 */
	public static final String ROLDFUNCPERMTREEFORDIS = "userfuncpermtreeforbiden";
	public static final String MAINTOOLBAR = "tbmain";
	public static final String SAVE = "baritem_save";
	public static final String ASSIGNUSER = "baritem_assignuser";
	public static final String ASSIGNUSRGRP = "baritem_assignusrgrp";
	public static final String BARITEM_ROLERIGHTOVERVIEW = "baritem_rolerightoverview";
	public static final String TAB = "tabcontrol";
	public static final String TAB_COMMONROLE = "tabpage_commonrole";
	public static final String TAB_PERMIMPL = "tabpage_permimpl";
	/**
	 * Page-cache marker set to "no" the first time the grant tab loads its trees. While it is
	 * absent the trees hold nothing loaded from the database, so setBizRolePerm leaves the stored
	 * entries untouched.
	 */
	public static final String PGKEY_PERMIMPL_FIRST = "PGKEY_tabpage_permimpl_first";
	public static final String TAB_PERMDISABLE = "tabpage_permdisable";
	/**
	 * Same first-load marker for the disable tab, checked by setBizRoleDisPerm before it rewrites
	 * bizroledisperm.
	 */
	public static final String PGKEY_PERMDISABLE_FIRST = "PGKEY_tabpage_permdisable_first";
	/**
	 * Table names handed to loadBizRolePermFromDB to choose which stored set, granted or
	 * forbidden, is reloaded into a role tree.
	 */
	public static final String T_PERM_BIZROLEPERM = "T_PERM_BizRolePerm";
	public static final String T_PERM_BIZROLEDISPERM = "T_PERM_BizRoleDisPerm";

	/**
	 * Name of the client callback queued by sendActionReFresh after an existing role loads;
	 * clientCallBack matches the same text to start the deferred loading of dimension names, trees
	 * and tabs.
	 */
	private static final String AFTERLOAD = "afterLoad";

	public static final String TOOLBAR_ROLE = "toolbar_role";
	public static final String ADDROLE = "add_role";
	public static final String DELROLE = "del_role";
	public static final String TOOLBAR_ORG = "toolbar_org";
	public static final String TOOLBAR_DIM = "toolbar_dim";
	public static final String ADDORG = "add_org";
	public static final String BARITEM_DIM_ADD = "baritem_dim_add";
	public static final String DELORG = "del_org";
	public static final String BARITEM_DIM_DELETE = "baritem_dim_delete";
	public static final String ADDFUNCPERM = "addfuncperm";
	public static final String DELFUNCPERM = "delfuncperm";
	public static final String ADDFUNCPERMFORBID = "addfuncpermforbid";
	public static final String DELFUNCPERMFORBID = "delfuncpermforbid";
	public static final String ROLEF7 = "rolef7";
	public static final String ORGF7 = "orgf7";
	/**
	 * Boolean model field written whenever tree or dimension edits happen; recordDataChangeFlag
	 * flips it and several dimension paths set it to true, so the model registers a change, and
	 * saveBizRole resets it to false.
	 */
	public static final String ISDATACHANGE = "datachangeflag";

	/**
	 * Prefix of per-tab page-cache flags: this prefix plus a dimension tab key holds "true" or
	 * "false" for that tab, written by the dimension edit paths and read back in tabSelected.
	 */
	private static final String TAB_ISDATACHANGE = "tab_datachangeflag";
	public static final String DIM_ID = "org_id";
	protected static final String ADVPNL_ORG = "advconap4";
	protected static final String ADVPNL_MULTI = "multiflexpanelap";
	protected static final String PROP_ROLE_VISIBLE = "role_visible";
	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class.
	 */
	protected static final String SYSTEM_TYPE = "bos-permission-formplugin";
	protected static final String SUFFIX_VISIBLE = "_visible";
	/**
	 * Page-cache key holding the parent view's page id; showAssignUserForm and beforeClosed build
	 * child page ids from it so an open child form can be found again.
	 */
	protected static final String PARENT_VIEW_PAGEID = "parentViewPageId";

	/**
	 * Assigned in initialVariable from the form's controls; the "all" trees are the source lists
	 * and the role trees are the targets.
	 */
	protected TreeView allFuncPermTree;
	protected TreeView roleFuncPermTree;

	protected TreeView allFuncPermTreeForbid;
	protected TreeView roldFuncPermTreeForbid;

	/**
	 * Helpers bound to the trees above. initialVariable creates them and addListener then calls
	 * initListener on each, which is why initialize calls those two methods in that order.
	 */
	protected AllFuncPermTreeUtil allFuncPermTreeUtil = null;
	protected UserFuncPermTreeUtil funcPermTreeUtil = null;

	protected AllFuncPermTreeUtil disAllFuncPermTreeUtil = null;
	protected UserFuncPermTreeUtil disFuncPermTreeUtil = null;

	public static final String BIZROLEASSIGNUSER = "perm_bizroleassignuser";
	public static final String BIZROLEASSIGNUSRGRP = "perm_bizroleassignusrgrp";
	private static Log logger = LogFactory.getLog(BusiRoleEditPlugin.class);

	public static final String ACTION_DIMOBJ_HELP = "closeCallBack_dimObj_Help";
	public static final String PROP_DIMOBJ_NAME = "dim_name";
	public static final String PROP_DIM_ENTITYNUM = "dimentitynum";
	public static final String PROP_DIM_NUM_ID = "dim_num_id";
	public static final String BIZOBJID = "perm_busirole";

	/**
	 * Control-type values resolved once in initialVariable, each read from the page cache before
	 * the show parameter or a query; isOrgCtrlType is true only when curCtrlType equals "DIM_ORG".
	 */
	protected String curCtrlType = null;
	protected String curCtrlTypeEntNum = null;
	protected String ctrlTypeName = null;
	protected String dimFieldKey = null;
	protected boolean isOrgCtrlType = true;
	
	/**
	 * Snapshots taken in beforeDoOperation for a save. The log business type and preData feed the
	 * permission log, while preOrgList and preCommonRoleList are compared with the post-save lists
	 * in saveBizRole to decide which users' form data rights to cancel.
	 */
	private PermLogBusiType permLogBusiType = null;
	private String preData = "";
	private List<LogDimRange> preOrgList = null;
	private List<LogCommonRole> preCommonRoleList = null;

	private static final String DIMTYPE = "dimtype";
	private static final String DIMTAB = "dimtab";
	/**
	 * Holds the same text as DIMTAB, so getCurControl(DIMTAB) lands on this case label.
	 */
	private static final String DIMTAB_CONTROL = "dimtab";
	private static final String ADDDIMTAB = "adddimtab";
	private static final String DELDIMTAB = "deldimtab";
	private static final String DIM_ENTRY_CONTROL = "dim_entrygrid";
	/**
	 * Keys understood by getCurControl: DIMTAB_CONTROL and DIM_ENTRY_CONTROL return controls,
	 * while DIM_ENTRY_KEY and DIMINFO_KEY return the plain entry or container key string.
	 */
	private static final String DIM_ENTRY_KEY = "dim_entrygrid_key";
	private static final String DIMINFO_KEY = "diminfo_advcontainer";
	private static final String DIMINFO = "diminfo";
	private static final String DIM_ENTRY = "dim_entry";
	private static final String DIMNUM = "dimnum";
	private static final String DIMNUM_ID = "dimnum_id";
	private static final String DIMNAME = "dimname";
	private static final String VIEWINCLUDESUB = "viewincludesub";

	/**
	 * Runs initialVariable before addListener because addListener calls initListener on the tree
	 * helpers and builds filters from the control-type fields that initialVariable sets.
	 */
	@Override
	public void initialize() {
		super.initialize();
		initialVariable();
		addListener();
		
		// When the show parameter carries fromSwitchBizRole as Boolean.TRUE, the title panel is
		// hidden.
		if (Boolean.TRUE == getView().getFormShowParameter().getCustomParam("fromSwitchBizRole")) {
			getView().setVisible(Boolean.FALSE, "titleapanel");
		}
	}

	/**
	 * Both role pickers, the multi-select rolef7 and the role_visible cell, share
	 * beforRoleF7Select, and both dimension pickers, orgf7 and the dim_num cell, share
	 * beforeOrgF7Select. Records already in the entries are therefore filtered out whichever
	 * picker is used.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		MulBasedataEdit roleHelp = (MulBasedataEdit) getView().getControl("rolef7");
		roleHelp.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				beforRoleF7Select(evt);
			}
		});
		BasedataEdit commonRoleF7 = (BasedataEdit) getView().getControl("role_visible");
		commonRoleF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				beforRoleF7Select(evt);
			}
		});
		
		MulBasedataEdit orgHelp = (MulBasedataEdit) getView().getControl("orgf7");
		orgHelp.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeOrgF7Select(beforeF7SelectEvent));
		BasedataEdit dimNumHelp = (BasedataEdit) getView().getControl("dim_num");
		dimNumHelp.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeOrgF7Select(beforeF7SelectEvent));

		// Search on the full grant tree: empty text removes the isSearchMode flag and rebuilds the
		// whole tree with initTree, while other text sets the flag and searches the tree by that
		// text.
		Search allFuncPermSearch = (Search)getControl("allfuncsearchap");
		allFuncPermSearch.addEnterListener(k -> {
			String text = k.getText();
			if (StringUtils.isEmpty(text)) {	//取消搜索
				getView().getPageCache().remove("isSearchMode");
				allFuncPermTree.deleteAllNodes();
				allFuncPermTreeUtil.initTree(true);
			} else {
				getView().getPageCache().put("isSearchMode", "true");
				allFuncPermTreeUtil.searchAllFuncPermTreeByText(text, new ArrayList<>(1));
			}
		});
		
		// Same search behaviour for the full tree on the disable tab, sharing the single
		// isSearchMode page-cache key with the grant tab.
		Search disAllFuncPermSearch = (Search)getControl("disallfuncsearchap");
		disAllFuncPermSearch.addEnterListener(k -> {
			String text = k.getText();
			if (StringUtils.isEmpty(text)) {	//取消搜索
				getView().getPageCache().remove("isSearchMode");
				allFuncPermTreeForbid.deleteAllNodes();
				disAllFuncPermTreeUtil.initTree(true);
			} else {
				getView().getPageCache().put("isSearchMode", "true");
				disAllFuncPermTreeUtil.searchAllFuncPermTreeByText(text, new ArrayList<>(1));
			}
		});

		// Search on the granted tree: empty text clears the tree and reloads the current role's
		// stored T_PERM_BizRolePerm rows, otherwise the helper searches within this tree view.
		// Neither role-tree search touches isSearchMode.
		Search userFuncPermSearch = (Search)getControl("userfuncsearchap");
		userFuncPermSearch.addEnterListener(k -> {
			String text = k.getText();
			if (StringUtils.isEmpty(text)) { // 取消搜索
				roleFuncPermTree.deleteAllNodes();
				String bizRoleId = ((Long) getModel().getDataEntity().getPkValue()).toString();
				funcPermTreeUtil.loadBizRolePermFromDB(bizRoleId, T_PERM_BIZROLEPERM);
			} else {
				funcPermTreeUtil.searchPermTreeWithTreeView(text, roleFuncPermTree);
			}
		});
		
		// Same as the granted-tree search but against the forbidden tree and the
		// T_PERM_BizRoleDisPerm rows.
		Search disFuncPermSearch = (Search)getControl("disuserfuncsearchap");
		disFuncPermSearch.addEnterListener(k -> {
			String text = k.getText();
			if (StringUtils.isEmpty(text)) {
				roldFuncPermTreeForbid.deleteAllNodes();
				String bizRoleId = ((Long) getModel().getDataEntity().getPkValue()).toString();
				disFuncPermTreeUtil.loadBizRolePermFromDB(bizRoleId, T_PERM_BIZROLEDISPERM);
			} else {
				disFuncPermTreeUtil.searchPermTreeWithTreeView(text, roldFuncPermTreeForbid);
			}
		});

	}
	
	/**
	 * Collects dim_num_id from every org_entry row, whatever its dimension type, and adds an "id
	 * not in" filter to the picker. For example, rows holding 101 and 205 hide records 101 and 205
	 * from the list.
	 */
	private void beforeOrgF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		List<Long> orgIdList = new ArrayList<>(10);
		EntryGrid eg = (EntryGrid)getView().getControl("org_entry");
		EntryData ed = eg.getEntryData();
		DynamicObject[] orgs = ed.getDataEntitys();
		for (DynamicObject org : orgs) {
			orgIdList.add(org.getLong(PROP_DIM_NUM_ID));
		}
		beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", orgIdList));
	}

	/**
	 * Excludes roles already in role_entry, then may restrict the list further. A serialized
	 * QFilter cached under CustomQFilter_RoleIds wins and ends the method; otherwise a non-empty
	 * JSON id list under CustomFilter_RoleIds becomes an "id in" list filter. With neither key
	 * only the exclusion applies.
	 */
	private void beforRoleF7Select(BeforeF7SelectEvent evt) {
		List<Object> roleIdList = new ArrayList<>(10);
		EntryGrid entryGrid = (EntryGrid) getView().getControl("role_entry");
		EntryData entryData = entryGrid.getEntryData();
		DynamicObject[] roles = entryData.getDataEntitys();
		for (DynamicObject role : roles) {
			roleIdList.add(role.get("role_visible_id"));
		}
		// Passes this form's custom params on to the role picker before its filters are set.
		evt.getFormShowParameter().setCustomParams(getView().getFormShowParameter().getCustomParams());
		evt.getCustomQFilters().add(new QFilter("id", "not in", roleIdList));

		List<QFilter> filterList = new ArrayList<>();

		String roleQFilterCache = getPageCache().get("CustomQFilter_RoleIds");
		if (StringUtils.isNotEmpty(roleQFilterCache)) {
			QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
			filterList.add(roleQFilter);
			((ListShowParameter) evt.getFormShowParameter())
					.setListFilterParameter(new ListFilterParameter(filterList, null));
			return;
		}
		String customRoleIds = getPageCache().get("CustomFilter_RoleIds");
		if (StringUtils.isNotEmpty(customRoleIds)) {
			@SuppressWarnings("unchecked")
			List<String> strRoleIdList = (List<String>) SerializationUtils.fromJsonString(customRoleIds, List.class);
			if (!CollectionUtils.isEmpty(strRoleIdList)) {
				filterList.add(new QFilter("id", "in", strRoleIdList));
				((ListShowParameter) evt.getFormShowParameter())
						.setListFilterParameter(new ListFilterParameter(filterList, null));
				return;
			}
		}
	}

	/**
	 * Wires the tree buttons, main toolbar, main tab, dimension toolbars, orgf7 picker and
	 * dimension tab; every listener here relies on the trees, helpers and control-type fields set
	 * in initialVariable.
	 */
	private void addListener() {

		this.allFuncPermTreeUtil.initListener();
		this.funcPermTreeUtil.initListener();

		this.disAllFuncPermTreeUtil.initListener();
		this.disFuncPermTreeUtil.initListener();

		// Registers this plugin for item clicks on both dimension toolbars, which lets
		// beforeItemClick in this class handle their delete items.
		addItemClickListeners(TOOLBAR_ORG);
		addItemClickListeners(TOOLBAR_DIM);

		// The add button checks only that the full tree has a selected node; the helper is then
		// called with null rather than that list. recordDataChangeFlag runs first so the model
		// records a change even though the tree itself is not a model field.
		Button addFuncPerm = (Button) getControl(ADDFUNCPERM);
		addFuncPerm.addClickListener(new ClickListener() {
			public void click(EventObject evt) {
				List<Map<String, Object>> selectedNodes = allFuncPermTree.getTreeState().getSelectedNodes();
				if (selectedNodes.isEmpty()) {
					getView().showTipNotification(
							ResManager.loadKDString("请先选中节点。", "BusiRoleEditPlugin_0", SYSTEM_TYPE, new Object[0]));
					return;
				}
				recordDataChangeFlag();
				funcPermTreeUtil.addFuncPermNode(null);
			}
		});

		// Delete works on checked nodes of the granted tree, not on selected ones, and hands that
		// checked list to the helper.
		Button delFuncPerm = (Button) getControl(DELFUNCPERM);
		delFuncPerm.addClickListener(new ClickListener() {
			public void click(EventObject evt) {
				List<Map<String, Object>> checkedNodes = roleFuncPermTree.getTreeState().getCheckedNodes();
				if (checkedNodes.isEmpty()) {
					getView().showTipNotification(
							ResManager.loadKDString("请先选中节点。", "BusiRoleEditPlugin_0", SYSTEM_TYPE, new Object[0]));
					return;
				}
				recordDataChangeFlag();
				funcPermTreeUtil.removeFuncPermNode(checkedNodes);
			}
		});

		// Add and delete buttons for the forbidden tree, mirroring the grant-tab pair above with
		// the disable-tab trees and helper.
		Button addFuncPermForbid = (Button) getControl(ADDFUNCPERMFORBID);
		addFuncPermForbid.addClickListener(new ClickListener() {
			public void click(EventObject evt) {
				List<Map<String, Object>> selectedNodes = allFuncPermTreeForbid.getTreeState().getSelectedNodes();
				if (selectedNodes.isEmpty()) {
					getView().showTipNotification(
							ResManager.loadKDString("请先选中节点。", "BusiRoleEditPlugin_0", SYSTEM_TYPE, new Object[0]));
					return;
				}
				recordDataChangeFlag();
				disFuncPermTreeUtil.addFuncPermNode(null);
			}
		});

		Button delFuncPermForbid = (Button) getControl(DELFUNCPERMFORBID);
		delFuncPermForbid.addClickListener(new ClickListener() {
			public void click(EventObject evt) {
				List<Map<String, Object>> checkedNodes = roldFuncPermTreeForbid.getTreeState().getCheckedNodes();
				if (checkedNodes.isEmpty()) {
					getView().showTipNotification(
							ResManager.loadKDString("请先选中节点。", "BusiRoleEditPlugin_0", SYSTEM_TYPE, new Object[0]));
					return;
				}
				recordDataChangeFlag();
				disFuncPermTreeUtil.removeFuncPermNode(checkedNodes);
			}
		});

		// 功能权限分配，批量分配编辑
		Toolbar mainToolBar = (Toolbar) this.getControl(MAINTOOLBAR);
		mainToolBar.addItemClickListener(new ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent evt) {
				// Each item opens a child form through showAssignUserForm; the role overview form
				// is opened modal there, the two assign forms as new main tabs.
				String itemKey = evt.getItemKey();

				if (ASSIGNUSER.equals(itemKey)) {
					showAssignUserForm(BIZROLEASSIGNUSER);
				} else if (ASSIGNUSRGRP.equals(itemKey)) {
					showAssignUserForm(BIZROLEASSIGNUSRGRP);
				} else if (BARITEM_ROLERIGHTOVERVIEW.equals(itemKey)) {
					showAssignUserForm("perm_rolerightoverview");
				}
			}
		});

		Tab tab = (Tab) this.getControl(TAB);
		// Guards deleting common roles on the role tab: before the delete runs, the selected
		// role_entry rows are compared with the common roles the current admin may view.
		tab.addItemClickListener(new ItemClickListener() {
			@Override
			public void beforeItemClick(BeforeItemClickEvent evt) {
				ItemClickListener.super.beforeItemClick(evt);

				long currUserId = RequestContext.get().getCurrUserId();
				boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);

				String itemKey = evt.getItemKey();
				String opKey = evt.getOperationKey();
				// 通用角色页签的删除按钮
				if (TAB_COMMONROLE.equals(itemKey) && DELROLE.equals(opKey)) {
					// Only admin users are checked here; for other users the delete goes ahead
					// without this guard.
					if (!adminUser) {
						return;
					}
					List<String> hasViewPermComRoleIds = AdminGroupService.getHasViewPermComRoleIds(currUserId);
					String cantDelAllSelRoleErrInfo = ResManager.loadKDString("您无权删除选定的通用角色。", "BusiRoleEditPlugin_1", SYSTEM_TYPE,
							new Object[0]);
					String cantDelSomeSelRoleErrInfo = ResManager.loadKDString("您无权删除选定的某些通用角色。", "BusiRoleEditPlugin_2",
							SYSTEM_TYPE, new Object[0]);
					// A null list from getHasViewPermComRoleIds lets the delete proceed, an empty
					// list cancels it with the "all roles" message, and a non-empty list is
					// compared row by row below.
					if (hasViewPermComRoleIds == null) {
						return;
					} else if (hasViewPermComRoleIds.isEmpty()) {
						evt.setCancel(true);
						getView().showErrorNotification(cantDelAllSelRoleErrInfo);
					} else {
						EntryGrid eg = (EntryGrid) getControl("role_entry");
						int[] selectRows = eg.getSelectRows();
						if (selectRows == null || selectRows.length <= 0) {
							return;
						}
						List<Integer> cantDelRowIndex = new ArrayList<Integer>();
						// Rows with an empty role id are allowed. Example: three selected rows
						// with role ids A, B and C and a permitted list [A] put two rows into
						// cantDelRowIndex; 2 is neither 0 nor 3, so the delete is cancelled with
						// the "some roles" message.
						for (int i = 0; i < selectRows.length; i++) {
							int curIndex = selectRows[i];
							String comRoleId = (String) getModel().getValue("role_visible_id", curIndex);
							if (!StringUtils.isEmpty(comRoleId) && !hasViewPermComRoleIds.contains(comRoleId)) {
								cantDelRowIndex.add(curIndex);
							}
						}
						int cantDelRowIndexSize = cantDelRowIndex.size();
						if (cantDelRowIndexSize == 0) {
							return;
						} else if (cantDelRowIndexSize == selectRows.length) {
							evt.setCancel(true);
							getView().showErrorNotification(cantDelAllSelRoleErrInfo);
						} else {
							evt.setCancel(true);
							getView().showErrorNotification(cantDelSomeSelRoleErrInfo);
						}
					}
				}
			}

			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				String operationKey = evt.getOperationKey();
				// Adding a role clears rolef7 inside beginInit/endInit so the reset does not reach
				// propertyChanged, then opens the picker; chosen roles come back through
				// propertyChanged on rolef7 and fillRoleList.
				if (TAB_COMMONROLE.equals(itemKey) && ADDROLE.equals(operationKey)) {
					getModel().beginInit();
					getModel().setValue("rolef7", null);
					getModel().endInit();
					MulBasedataEdit roleF7 = (MulBasedataEdit) getView().getControl("rolef7");
					roleF7.click();
				}
			}
		});
		
		// Permission trees load lazily: each permission tab fills its trees from the database only
		// on its first selection in this page.
		tab.addTabSelectListener(new TabSelectListener() {
			@Override
			public void tabSelected(TabSelectEvent tabSelectEvent) {
				String tabKey = tabSelectEvent.getTabKey();
				String bizRoleId = ((Long) getModel().getDataEntity().getPkValue()).toString();
				// After the first load the marker stays set, so later visits keep unsaved edits in
				// the trees and setBizRolePerm knows the granted tree holds the full list.
				if (TAB_PERMIMPL.equals(tabKey)) {
					String tab_permimpl_first = getPageCache().get(PGKEY_PERMIMPL_FIRST);
					if (StringUtils.isEmpty(tab_permimpl_first)) {
						allFuncPermTreeUtil.initTree(true);
						funcPermTreeUtil.loadBizRolePermFromDB(bizRoleId, T_PERM_BIZROLEPERM);
						getPageCache().put(PGKEY_PERMIMPL_FIRST, "no");
					}
				} else if (TAB_PERMDISABLE.equals(tabKey)) {
					String tab_permdisable_first = getPageCache().get(PGKEY_PERMDISABLE_FIRST);
					if (StringUtils.isEmpty(tab_permdisable_first)) {
						disAllFuncPermTreeUtil.initTree(true);
						disFuncPermTreeUtil.loadBizRolePermFromDB(bizRoleId, T_PERM_BIZROLEDISPERM);
						getPageCache().put(PGKEY_PERMDISABLE_FIRST, "no");
					}
				}
			}
			
		});

		Toolbar orgToolbar = (Toolbar) this.getControl(TOOLBAR_ORG);
		orgToolbar.addItemClickListener(new ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				// add_org opens a multi-select list of the control-type entity with callback
				// ACTION_DIMOBJ_HELP; closedCallBack turns the picked rows into org_entry and
				// dim_entry rows.
				if (ADDORG.equals(itemKey)) {
					ListShowParameter lsp = ShowFormHelper
							.createShowListForm(BusiRoleEditPlugin.this.curCtrlTypeEntNum, true, 0);
					lsp.setCloseCallBack(new CloseCallBack(BusiRoleEditPlugin.this, ACTION_DIMOBJ_HELP));
					// Extends the list's own filter list with the control-type range filter and an
					// exclusion of ids already in org_entry, then sets that list back as the list
					// filter parameter.
					List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
					List<QFilter> rangeFilterList = getCtrlTypeFilter();
					if (!CollectionUtils.isEmpty(rangeFilterList)) {
						qFilters.addAll(rangeFilterList);
					}
					EntryGrid eg = (EntryGrid) getView().getControl("org_entry");
					EntryData ed = eg.getEntryData();
					DynamicObject[] dims = ed.getDataEntitys();
					List<Object> dimIdList = new ArrayList<Object>(8);
					for (DynamicObject dim : dims) {
						dimIdList.add(dim.get(PROP_DIM_NUM_ID));
					}
					// For the org control type the list receives isAddChargeOrgFilter, plus
					// isOrgBaseAdmin when the current user is an admin.
					if (isOrgCtrlType) {
						lsp.setCustomParam("isAddChargeOrgFilter", Boolean.TRUE);
						if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
							lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
						}
					}
					qFilters.add(new QFilter("id", "not in", dimIdList));
					lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
					lsp.setCaption(ctrlTypeName);
					lsp.setF7ClickByFilter(true);
					getView().showForm(lsp);
				}
			}
		});
		
		Toolbar dimToolbar = (Toolbar) this.getControl(TOOLBAR_DIM);
		dimToolbar.addItemClickListener(new ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				// Same as add_org but for the selected dimension tab, whose key is the entity
				// number of its type; with no tab selected a tip is shown and nothing opens.
				if (BARITEM_DIM_ADD.equals(itemKey)) {
					String curDimTabCtrlType = getCurDimTabCtrlType();
					if (StringUtils.isEmpty(curDimTabCtrlType)) {
						getView().showTipNotification(ResManager.loadKDString("请先选中页签，无页签请添加。", "BusiRoleEditPlugin_3",
								SYSTEM_TYPE, new Object[0]));
						return ;
					}
					ListShowParameter lsp = ShowFormHelper
							.createShowListForm(curDimTabCtrlType, true, 0);
					lsp.setCloseCallBack(new CloseCallBack(BusiRoleEditPlugin.this, ACTION_DIMOBJ_HELP));
					List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
					List<QFilter> rangeFilterList = getCtrlTypeFilter();
					if (!CollectionUtils.isEmpty(rangeFilterList)) {
						qFilters.addAll(rangeFilterList);
					}
					EntryGrid eg = (EntryGrid) getView().getControl("org_entry");
					EntryData ed = eg.getEntryData();
					DynamicObject[] dims = ed.getDataEntitys();
					List<Object> dimIdList = new ArrayList<Object>(8);
					for (DynamicObject dim : dims) {
						dimIdList.add(dim.get(PROP_DIM_NUM_ID));
					}
					// Dimensions that IsoDimHelper.checkOrgDim reports as org-like get the same
					// charge-org flags as add_org.
					if (IsoDimHelper.checkOrgDim(curDimTabCtrlType)) {
						lsp.setCustomParam("isAddChargeOrgFilter", Boolean.TRUE);
						if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
							lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
						}
					}
					qFilters.add(new QFilter("id", "not in", dimIdList));
					lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
					lsp.setCaption(IsoDimHelper.getCtrlTypeName(curDimTabCtrlType));
					lsp.setF7ClickByFilter(true);
					getView().showForm(lsp);
				}
			}
		});

		MulBasedataEdit orgF7 = (MulBasedataEdit) getView().getControl(ORGF7);
		// The orgf7 picker is captioned with the control-type name and, when getCtrlTypeFilter
		// returns filters, gets them as its list filter.
		orgF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent e) {
				e.getFormShowParameter().setCaption(ctrlTypeName);
				List<QFilter> rangeFilterList = getCtrlTypeFilter();
				if (!CollectionUtils.isEmpty(rangeFilterList)) {
					((ListShowParameter) e.getFormShowParameter())
							.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
				}
			}
		});
		
		// The dimension tab reports selections to tabSelected in this class; the vector buttons
		// adddimtab and deldimtab report to click.
		Tab dimTab = (Tab)getCurControl(DIMTAB);
		dimTab.addTabSelectListener(this);
		addClickListeners(ADDDIMTAB,DELDIMTAB);
	}

	/**
	 * Validates before a save and captures the pre-save snapshots used afterwards for the
	 * permission log and user cache invalidation.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOp = (FormOperate) args.getSource();
		String operateKey = formOp.getOperateKey();
		// A failed validate cancels the save; validate may open a confirm dialog whose Yes answer
		// saves through confirmCallBack instead.
		if (operateKey.equals("save")) {
			if (!validate()) {
				args.setCancel(true);
			}
		}
		// This block runs even when validate cancelled the save, so a later save through
		// confirmCallBack finds preData, permLogBusiType and the pre lists already filled.
		if (operateKey.equals("save")) {	
			Long bizRoleId = (Long)getModel().getDataEntity().getPkValue();
			String langStr = RequestContext.get().getLang().name();
			if (PermCommonUtil.isEnablePermLog()) {
				// A non-null, non-zero primary key marks an existing role and selects the modify
				// log type; otherwise the add type is used.
				this.permLogBusiType = (null != bizRoleId && 0 != bizRoleId)
						? PermLogService.getPermLogBusiType("busirole_role_modify_save")
						: PermLogService.getPermLogBusiType("busirole_role_add_save");
				this.preData = PermBusiRoleLogHelper.busiRoleEventImage(bizRoleId, langStr, false);
			}
			// Taken whether or not the permission log is enabled, because saveBizRole compares
			// these lists with post-save ones to invalidate user caches.
			this.preOrgList = PermBusiRoleLogHelper.getOrgDiffList(bizRoleId, langStr);
			this.preCommonRoleList = PermBusiRoleLogHelper.getCommonRoleList(bizRoleId, langStr);
		}
	}

	/**
	 * On deleterole re-evaluates tree visibility; on a successful save writes permission entries,
	 * logs and clears the dirty flag.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		switch (operateKey) {
		case "deleterole":
			setFuncPermTreeVisiable();
			break;
		case "save":
			// The first success pk is the saved role's id. If saveBizRole fails, the log is
			// skipped and the dirty flag is left as it was.
			if (evt.getOperationResult().isSuccess()) {
				String bizRoleId = evt.getOperationResult().getSuccessPkIds().get(0).toString();
				if (!saveBizRole(bizRoleId)) {
					break;
				}
				String opbtn = ConstantsHelper.getSave();
				ready2PermLog(operateKey, bizRoleId, opbtn);
				getModel().setDataChanged(false);
			}
			break;
		}
	}
	
	private void ready2PermLog(String opKey, String bizRoleId, String opbtn) {
		if (PermCommonUtil.isEnablePermLog()) {
			String langStr = RequestContext.get().getLang().name();
			// afterData is taken after saveBizRole finished, so preData and afterData bracket the
			// whole save including the permission entries.
			String afterData = PermBusiRoleLogHelper.busiRoleEventImage(Long.valueOf(bizRoleId), langStr, true);
			String roleNumber = getModel().getDataEntity().getString("number");
			String roleName = getModel().getDataEntity().getString("name");
			busiRoleEvent2PermLog(opKey, opbtn, bizRoleId, roleNumber, roleName, preData, afterData, permLogBusiType);
		}
	}
	
	/**
	 * Builds one log record as a map and sends it through BDLogHelper. The whole body is caught,
	 * so a failure while logging only reaches the error log and never changes the save result.
	 */
	private void busiRoleEvent2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName,
			String preData, String afterData, PermLogBusiType permLogBusiType) {
		try {
			String formNum = this.getModel().getDataEntityType().getName();
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// The cloud id comes from the show parameter's app id when set, else from the form's
			// app, while the app_id field always records the form-derived id.
			String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum: this.getView().getFormShowParameter().getAppId();
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			map.put("busi_from", null == permLogBusiType? "":permLogBusiType.getBusiTypeDesc());
			map.put("busi_type", null == permLogBusiType? "":permLogBusiType.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", appIdByFormNum);
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.BusiRoleEditPlugin.busiRoleEvent2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_number", opItemNumber);
			map.put("op_item_name", opItemName);
			map.put("pre_data", preData);
			map.put("after_data", afterData);
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			list.add(map);
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(),list,true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			logger.error("BusiRoleEditPlugin.busiRoleEvent2PermLog error, opItemNumber:{}",opItemNumber, e);
		}
	}

	/**
	 * Stores admin-related lookups in the page cache: charge apps as JSON when non-empty, the
	 * app-number filter from the show parameter, and, with system authority enabled, the admin's
	 * system permissions through putBigObject.
	 */
	protected void loadSomeInfoToPageCache() {
		// adminChargeApp
		Long adminUserId = Long.valueOf(RequestContext.get().getUserId());
		List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
		if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
			getPageCache().put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
		}
		// 应用过滤条件
		String filterAppNumCache = getPageCache().get("FormShowParam_appNum");
		// Copied only when the key is still empty, so the first value cached for this page
		// persists.
		if (StringUtils.isEmpty(filterAppNumCache)) {
			getPageCache().put("FormShowParam_appNum", (String) getView().getFormShowParameter().getCustomParam("FormShowParam_appNum"));
		}
		// 系统权限
		boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
		if (enableSysAuthority) {
			Map<String, Map<String, List<String>>> adminSysPerm = AdminPermCache.getAdminSysPerm(adminUserId);
			if (!CollectionUtils.isEmpty(adminSysPerm)) {
				getPageCache().putBigObject("pageCache_adminSysPerm", SerializationUtils.toJsonString(adminSysPerm));
			}
		}
	}
	
	/**
	 * For loaded roles: single-org types lock dimension editing, EDIT and VIEW defer the heavy
	 * loading to clientCallBack, and the dirty flag is cleared last.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);

		this.loadSomeInfoToPageCache();

		// With a single-org control type the dimension rows and their buttons are disabled and
		// hidden, and adding or deleting dimension tabs is disabled.
		if (PermFormCommonUtil.isSingleOrg(curCtrlType)) {
			getView().setEnable(Boolean.FALSE, "org_entry", ADDORG,BARITEM_DIM_ADD, DELORG, BARITEM_DIM_DELETE);
			getView().setVisible(Boolean.FALSE, ADVPNL_ORG, ADVPNL_MULTI, ADDORG, BARITEM_DIM_ADD,DELORG, BARITEM_DIM_DELETE);
			getView().setEnable(Boolean.FALSE, ADDDIMTAB,DELDIMTAB);
		}
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// EDIT and VIEW status queue the async afterLoad action, so dimension names, trees and
		// dimension tabs are loaded in clientCallBack rather than here.
		if (OperationStatus.EDIT.equals(status) | OperationStatus.VIEW.equals(status)) {
			sendActionReFresh(BusiRoleEditPlugin.AFTERLOAD);
		}

		this.setParentViewIdToCache();

		changeOrgTableTitle();

		// Cleared last because the setup above writes to the model.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Bills created by import skip every UI step below.
		if (((IBillModel) this.getView().getModel()).isFromImport()) {
			return;
		}

		this.loadSomeInfoToPageCache();

		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
		if (isSingleOrg) {
			getView().setEnable(Boolean.FALSE, "org_entry", ADDORG,BARITEM_DIM_ADD, DELORG, BARITEM_DIM_DELETE);
			getView().setVisible(Boolean.FALSE, ADVPNL_ORG, ADVPNL_MULTI, ADDORG, BARITEM_DIM_ADD,DELORG, BARITEM_DIM_DELETE);
			getView().setEnable(Boolean.FALSE, ADDDIMTAB,DELDIMTAB);
		}
				
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// ADDNEW defaults: usertype "1"; single-org types get one org_entry row for the root org
		// with include-subordinates off; the group is copied from the parent list's selection.
		if (OperationStatus.ADDNEW.equals(status)) {
			// 适用用户类型给一个默认值
			getModel().setValue("usertype", "1");
			getView().updateView("usertype");
			
			// 映射组织，默认根组织
			if (isSingleOrg) {
				int rowIndex = getModel().createNewEntryRow("org_entry");
				Long orgId = OrgUnitServiceHelper.getRootOrgId();
				getModel().setValue("dimentitynum", this.curCtrlTypeEntNum, rowIndex);
				getModel().setValue(dimFieldKey, orgId, rowIndex);
				// 不包含下级
				getModel().setValue("isincludesuborg_visible", Boolean.FALSE, rowIndex);
			}
			// A new role then gets one dimension tab, for the current control-type entity, and its
			// role trees get only root nodes since nothing is stored yet; the trees stay hidden
			// until role_entry has rows.
			callBackToTreeOfBizRoles();
		}

		// 初始化页签
		this.initDimTab(Sets.newHashSet(this.curCtrlTypeEntNum));

		// 初始化权限树
		iniBizRoleFuncPermTree();
		setFuncPermTreeVisiable();

		this.setParentViewIdToCache();

		changeOrgTableTitle();
	}

	/**
	 * 按父页面选中的分组设置所属分组
	 */
	private void callBackToTreeOfBizRoles() {
		IFormView parentView = getView().getParentView();
		if (parentView != null) {
			// The parent's selBusiRoleGroup text is parsed with Long.valueOf, so a non-numeric
			// value throws NumberFormatException.
			String selBusiRoleGroupStr = parentView.getPageCache().get("selBusiRoleGroup");
			if (StringUtils.isNotEmpty(selBusiRoleGroupStr)) {
				getModel().setValue("group", Long.valueOf(selBusiRoleGroupStr));
			}
		}
	}

	/**
	 * Resets the code and name headers of org_entry and the caption of the org panel. bos_org gets
	 * a fixed localized label; other types use their entity's display name.
	 */
	private void changeOrgTableTitle() {
		EntryGrid entryGrid = (EntryGrid) getView().getControl("org_entry");
		entryGrid.setColumnProperty("dim_num", "header",
				new LocaleString(ResManager.loadKDString("编码", "BusiRoleEditPlugin_4", SYSTEM_TYPE, new Object[0])));
		entryGrid.setColumnProperty("dim_name", "header",
				new LocaleString(ResManager.loadKDString("名称", "BusiRoleEditPlugin_5", SYSTEM_TYPE, new Object[0])));

		String curCtrlTypeName = EntityMetadataCache.getDataEntityType(curCtrlTypeEntNum).getDisplayName().getLocaleValue();
		Map<String, Object> captionInfo = new HashMap<String, Object>(1);
		if ("bos_org".equals(curCtrlTypeEntNum)) {
			curCtrlTypeName = ResManager.loadKDString("组织", "BusiRoleEditPlugin_6", SYSTEM_TYPE, new Object[0]);
		}
		captionInfo.put("text", new LocaleString(curCtrlTypeName));
		getView().updateControlMetadata(ADVPNL_ORG, captionInfo);
	}

	/*
	 * 发送客户端回调事件，异步加载数据
	 */
	private void sendActionReFresh(String afterCreateNewOrLoad) {
		// The name is sent to the client and returned in clientCallBack; duration 0 with async
		// true requests an immediate asynchronous callback.
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("name", afterCreateNewOrLoad);
		param.put("duration", 0);
		param.put("async", true);
		proxy.addAction("addClientCallBack", param);
	}

	/**
	 * Hands PermCommonUtil the original type and a map from entry key to the field holding each
	 * row's dimension entity number: dimtype for dim_entry, dimentitynum for org_entry. The
	 * returned type replaces the form's entity type.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		MainEntityType originalEntityType = e.getOriginalEntityType();
		Map<String, String> entryFieldMap = new HashMap<String, String>(8);
		entryFieldMap.put(DIM_ENTRY, DIMTYPE);
		entryFieldMap.put("org_entry", PROP_DIM_ENTITYNUM);
		MainEntityType newEntityType = PermCommonUtil.getNewEntityType(originalEntityType, entryFieldMap);
		e.setNewEntityType(newEntityType);
	}

	/**
	 * Deferred loading for existing roles: org names, tree roots, tree visibility and the
	 * dimension tabs built from the role's stored dimension types.
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);

		String eName = e.getName();
		if (StringUtils.isEmpty(eName)) {
			return;
		}
		
		if ("afterLoad".equals(eName)) {
			String bizRoleId = ((Long) getModel().getDataEntity().getPkValue()).toString();
			loadBizRoleOrg(bizRoleId);
			iniBizRoleFuncPermTree();
			setFuncPermTreeVisiable();
			IDataModel iDataModel = getModel();
			Object number = iDataModel.getValue("number");
			// The role id used for the dimension-type lookup comes from the role number, not from
			// the primary key; its string form is the key into the returned map.
			Map<String, Long> numIdMap = PermBusiRoleHelper.getNumIdMap(Sets.newHashSet(String.valueOf(number)));
			Long busiRoleId = numIdMap.get(number);
			String currentBusiRoleIdStr = String.valueOf(busiRoleId);
			// A role without stored dimension types yields null from the map, which initDimTab
			// treats as empty and caches an empty tab list.
			Map<String, Set<String>> roleDimTypeSetMap = PermBusiRoleHelper.getRoleDimTypeSetMap(Sets.newHashSet(currentBusiRoleIdStr), true, false);
			Set<String> roleDimTypeSet = roleDimTypeSetMap.get(currentBusiRoleIdStr);
			initDimTab(roleDimTypeSet);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// setDimVisible runs before super.afterBindData; the include-subordinates column is shown
		// only for the org control type.
		setDimVisible();
		super.afterBindData(e);
	}

	/**
	 * Opens one of the role's child forms; an unsaved role, with a null or 0 primary key, gets a
	 * tip instead.
	 */
	protected void showAssignUserForm(String formId) {
		Object bizroleId = getModel().getDataEntity().getPkValue();
		boolean isNEW = (null == bizroleId || 0 == ((Long) bizroleId).longValue());
		if (isNEW) {
			getView().showTipNotification(ResManager.loadKDString("请先保存当前编辑的“业务角色”。", "BusiRoleEditPlugin_7",
					SYSTEM_TYPE, new Object[0]));
			return;
		}
		// param is the map returned by this form's getCustomParams; it receives id, and for the
		// overview also rId, roleDimTypeList and roleType, before being handed to the child.
		Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
		param.put("id", bizroleId);
		FormShowParameter fsp = new FormShowParameter();
		IFormView fv = null;
		String parentViewPageId = this.getPageCache().get(PARENT_VIEW_PAGEID);
		// Example: role 42, form perm_bizroleassignuser and cached parent page id P give
		// "42-perm_bizroleassignuser-P"; with no cached parent id the text "null" takes its place.
		// An existing view with that id is brought forward instead of opening a second one.
		String newPageId = bizroleId + "-" + formId + "-" + parentViewPageId;
		fsp.setPageId(newPageId);
		fv = this.getView().getView(newPageId);
		if (fv != null) {
			PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
			return;
		}
		fsp.setFormId(formId);
		ShowType mainNewTabPage = ShowType.MainNewTabPage;
		if (BIZROLEASSIGNUSRGRP.equals(formId)) {
			fsp.setCaption(
					ResManager.loadKDString("分配用户组", "BusiRoleEditPlugin_8", SYSTEM_TYPE, new Object[0]));
		} else if (Objects.equals("perm_rolerightoverview", formId)) {
			String bizRoleIdStr = String.valueOf(bizroleId);
			param.put("rId", bizRoleIdStr);
			Map<String, Set<String>> roleDimTypeSetMap = PermBusiRoleHelper.getRoleDimTypeSetMap(
					Sets.newHashSet(bizRoleIdStr), false, true);
			Set<String> roleDimTypeSet = roleDimTypeSetMap.get(bizRoleIdStr);
			// An empty or missing type set is sent as an empty HashSet, otherwise as an ArrayList
			// of the types.
			param.put("roleDimTypeList", (null == roleDimTypeSet || roleDimTypeSet.isEmpty())
					? new HashSet<String>(1) : new ArrayList<>(roleDimTypeSet));
			param.put("roleType", "busirole");
			// Only the overview opens modal; the two assign forms open as new main tabs. The child
			// always gets this form's status.
			mainNewTabPage = ShowType.Modal;
		}
		fsp.getOpenStyle().setShowType(mainNewTabPage);
		fsp.setCustomParams(param);
		fsp.setStatus(this.getView().getFormShowParameter().getStatus());
		
		this.getView().showForm(fsp);
	}

	/**
	 * Order matters: getCtrlTypeEntityNum may query by curCtrlType, getCtrlTypeName by
	 * curCtrlTypeEntNum, and getDimFieldKey takes the entity number, so each must follow the one
	 * before.
	 */
	protected void initialVariable() {
		// 应用过滤条件
		String filterAppNumCache = getPageCache().get("FormShowParam_appNum");
		if (StringUtils.isEmpty(filterAppNumCache)) {
			getPageCache().put("FormShowParam_appNum", (String) getView().getFormShowParameter().getCustomParam("FormShowParam_appNum"));
		}

		// 功能权限树
		allFuncPermTree = (TreeView) this.getControl(ALLFUNCPERM_TREE);
		roleFuncPermTree = (TreeView) this.getControl(ROLEFUNCPERMTREEFORADD);

		allFuncPermTreeForbid = (TreeView) this.getControl(ALLFUNCPERMTREEFORDIS);
		roldFuncPermTreeForbid = (TreeView) this.getControl(ROLDFUNCPERMTREEFORDIS);

		// 当前控制类型
		curCtrlType = getCtrlType();
		curCtrlTypeEntNum = getCtrlTypeEntityNum();
		ctrlTypeName = getCtrlTypeName();
		isOrgCtrlType = "DIM_ORG".equals(curCtrlType);
		dimFieldKey = getDimFieldKey(curCtrlTypeEntNum);

		// 初始化适用的用户类型下拉
		this.initUserTypeMulCombo();

		// 当前组织为空时是否显示顶级节点
		String curDimNullShow = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_curDimNullShow");
		// curDimNullShow from the show parameter is passed in this map to both full-tree helpers.
		Map<String, Object> paraMap = new HashMap<String, Object>(8);
		paraMap.put("curDimNullShow", curDimNullShow);

		allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTree, null, curCtrlType, paraMap);
		disAllFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeForbid, null, curCtrlType, paraMap);

		// Each role-tree helper is tied to its full tree as source and to one target tree; the
		// forbidden helper gets no control type and an extra false flag.
		funcPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTree, new TreeView[] { roleFuncPermTree },
				new ArrayList<>(1), null, curCtrlType, null);
		disFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeForbid, new TreeView[] { roldFuncPermTreeForbid },
				new ArrayList<>(1), null, null, null, false);

	}

	/**
	 * Fills the usertype options once per page, ordered preset first and then by number; the
	 * marker is written only after items were set.
	 */
	protected void initUserTypeMulCombo() {
		String initUserTypeMulCombo = getPageCache().get("initUserTypeMulCombo");
		if (StringUtils.isEmpty(initUserTypeMulCombo)) {
			// 只取已启用的用户类型，并排除id为7的类型
			QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE).and("id", "<>", 7L);
			QFilter[] filters = { enableFilter };
			DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name", filters,
					"ispreset desc,number");
			// An empty result returns before the marker is written, so the next call queries
			// again.
			if (typeList == null || typeList.size() == 0) {
				return;
			}

			ComboEdit userTypeField = (ComboEdit) this.getControl("usertype");
			List<ComboItem> propertyItems = new ArrayList<ComboItem>(typeList.size());
			for (DynamicObject obj : typeList) {
				ComboItem comboItem = new ComboItem();
				// Both id and value are the type id, so the field stores type ids, which validate
				// splits on commas.
				comboItem.setId(obj.getString("id"));
				comboItem.setValue(obj.getString("id"));
				comboItem.setCaption(new LocaleString(obj.getString("name")));
				propertyItems.add(comboItem);
			}

			userTypeField.setComboItems(propertyItems);
			getPageCache().put("initUserTypeMulCombo", "done");
		}
	}

	/**
	 * Adds one fresh root node to each role tree; the full trees are built by initTree in the tab
	 * and search paths.
	 */
	protected void iniBizRoleFuncPermTree() {
		TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();
		roleFuncPermTree.addNode(rootNode);

		TreeNode forBidRootNode = UserFuncPermTreeUtil.createRootNode();
		roldFuncPermTreeForbid.addNode(forBidRootNode);
	}

	/**
	 * Copies each row's dim_num into dim_name so the name column refers to the same record, pushes
	 * the rows to the entry cache and view, and clears the dirty flag those writes would set.
	 */
	private void loadBizRoleOrg(String bizRoleId) {
		DynamicObjectCollection orgEntry = getModel().getEntryEntity("org_entry");
		for (DynamicObject orgRowObj : orgEntry) {
			orgRowObj.set("dim_name", orgRowObj.get("dim_num"));
		}
		getModel().updateEntryCache(orgEntry);
		getView().updateView("org_entry");
		getModel().setDataChanged(false);
	}

	/**
	 * Checks in order, stopping at the first failure with a tip: usertype holds one to five
	 * non-empty ids, role_entry and org_entry have rows, and the current dimension tab has rows.
	 */
	protected boolean validate() {
		Object value = getModel().getValue("usertype");
		if (value == null) {
			getView().showTipNotification(ResManager.loadKDString("“适用用户类型”字段请至少选中一种。", "BusiRoleEditPlugin_9",
					SYSTEM_TYPE, new Object[0]));
			return false;
		}
		// Example: "1,2,,3" counts 3 ids and passes; a sixth non-empty id stops the loop with the
		// "too long" tip.
		String[] types = value.toString().split(",");
		if (types != null) {
			int count = 0;
			for (String type : types) {
				if (!StringUtils.isEmpty(type)) {
					++count;
					if (count > 5) {
						getView().showTipNotification(
								ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。", "BusiRoleEditPlugin_10", SYSTEM_TYPE, new Object[0]));
						return false;
					}
				}
			}
			if (count <= 0) {
				getView().showTipNotification(ResManager.loadKDString("“适用用户类型”请至少选中一种。", "BusiRoleEditPlugin_11",
						SYSTEM_TYPE, new Object[0]));
				return false;
			}
		}

		// 通用角色必填
		int roleCount = getModel().getEntryRowCount("role_entry");
		if (roleCount == 0) {
			getView().showTipNotification(ResManager.loadKDString("请配置“通用角色”。", "BusiRoleEditPlugin_12", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		// 映射组织必填
		DynamicObjectCollection orgEntry = getModel().getEntryEntity("org_entry");
		if (null == orgEntry || orgEntry.isEmpty()) {
			getView().showTipNotification(ConstantsHelper.getConfigureAuthDataRange());
			return false;
		} 
		// 按维度类型分组
		Map<String, Set<Long>> dimTypeDimIdMap = new HashMap<String, Set<Long>>(orgEntry.size());
		// Groups dimension ids by type into dimTypeDimIdMap; here the map is only tested for
		// emptiness.
		for (DynamicObject orgRowObj : orgEntry) {
			String dimType = orgRowObj.getString(PROP_DIM_ENTITYNUM);
			long dimId = orgRowObj.getLong(PROP_DIM_NUM_ID);
			dimTypeDimIdMap.computeIfAbsent(dimType, k -> new HashSet<Long>(8)).add(dimId);
		}
		if (null == dimTypeDimIdMap || dimTypeDimIdMap.isEmpty()) {
			getView().showTipNotification(ConstantsHelper.getConfigureAuthDataRange());
			return false;
		}
		
		// dim_entry holds only the current tab's rows, so an empty current tab triggers the
		// confirm even if other tabs hold objects. Returning false cancels this attempt; Yes
		// continues through confirmCallBack with "save_callback".
		int dimInfoCount = getModel().getEntryRowCount(DIM_ENTRY);
		if (dimInfoCount <= 0) {
			String curDimTabCtrlType = getCurDimTabCtrlType();
			Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("取消", "BusiRoleEditPlugin_13", SYSTEM_TYPE, new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ConstantsHelper.getKeepSave());
			this.getView().showConfirm(ConstantsHelper.getPleaseConfigDim(IsoDimHelper.getCtrlTypeName(curDimTabCtrlType)),
					getModel().getChangeDesc(), MessageBoxOptions.OKCancel, ConfirmTypes.Save,
					new ConfirmCallBackListener("save_callback"), btnNameMaps);
			return false;
		}
		return true;
	}

	/**
	 * Writes the role header and permission entries inside TX.required() and syncs licenses of
	 * already assigned users. On an exception the transaction is marked for rollback, an error is
	 * shown and logged, and false is returned. After commit, user cache invalidation runs outside
	 * the transaction and its errors are only logged.
	 */
	protected boolean saveBizRole(String bizRoleId) {
		List<Long> assignedUserIdList = new ArrayList<Long>(10);
		try (TXHandle txHandle = TX.required()) {
			try {
				DynamicObject bizRole = null;
				List<Object[]> assignedUserList = new ArrayList<Object[]>();
				// An empty id creates a role with status "C", enable "1", creator and create time;
				// otherwise the stored role and its user assignments are loaded and modifier and
				// modify time are set.
				if (StringUtils.isEmpty(bizRoleId)) {
					bizRole = BusinessDataServiceHelper.newDynamicObject(BIZOBJID);
					bizRole.set("status", "C");
					bizRole.set("enable", "1");
					bizRole.set("creator", RequestContext.get().getCurrUserId());
					bizRole.set("createtime", TimeServiceHelper.now());
				} else {
					bizRole = BusinessDataServiceHelper.loadSingle(bizRoleId, BIZOBJID);
					assignedUserList = getAssignedUserList(Long.parseLong(bizRoleId));
					bizRole.set("modifier", RequestContext.get().getCurrUserId());
					bizRole.set("modifytime", TimeServiceHelper.now());
				}
				// Header values are copied from the form model onto the loaded object, so fields
				// not set here keep the values loaded from the database.
				bizRole.set("number", getModel().getValue("number"));
				bizRole.set("name", getModel().getValue("name"));
				bizRole.set("usertype", getModel().getValue("usertype"));
				bizRole.set("description", getModel().getValue("description"));

				// 功能权限
				setBizRolePerm(bizRole);
				// Each permission setter returns early unless its tab was opened, leaving that
				// entry collection exactly as loaded.
				setBizRoleDisPerm(bizRole);

				SaveServiceHelper.save(bizRole.getDataEntityType(), new DynamicObject[] { bizRole });

				// 如果是修改，对已经有的用户，要同步更新一下用户的应用授权和实体授权
				if (assignedUserList != null && !assignedUserList.isEmpty()) {
					// Users already holding the role get license groups added for the role's
					// app/entity map; nothing is added when that map is empty.
					for (Object[] user : assignedUserList) {
						assignedUserIdList.add((Long) user[0]);
					}
					Map<String, List<String>> appEntityMap = PermCommonUtil.getAppEntityByBizRole((Long) bizRole.getPkValue());
					if (appEntityMap != null && appEntityMap.size() > 0) {
						LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(assignedUserIdList, appEntityMap);
					}
				}

				clearRelatedCache();

				StringBuilder mes = new StringBuilder(ResManager.loadKDString("业务角色：", "BusiRoleEditPlugin_14", SYSTEM_TYPE, new Object[0])).append(bizRole.getString("name"))
						.append("(id = ").append(bizRole.getString("id")).append(", number = ")
						.append(bizRole.getString("number")).append(")")
						.append(ResManager.loadKDString("相关权限配置保存成功", "BusiRoleEditPlugin_15", SYSTEM_TYPE, new Object[0]));
				PermFormCommonUtil.addLog(
						ResManager.loadKDString("业务角色保存", "BusiRoleEditPlugin_16", SYSTEM_TYPE, new Object[0]),
						mes.toString(), BIZOBJID);
				
				// Resets the change field and every cached per-tab flag to "false" so a later tab
				// switch does not mark the form dirty for edits already saved.
				this.getModel().setValue(ISDATACHANGE, false);

				String pageCache_tabKeys = this.getView().getPageCache().get("pgcache_dimtabkeys");
				if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
					@SuppressWarnings("unchecked")
					List<String> tabKeyList = JSON.parseObject(pageCache_tabKeys, List.class);
					if (null != tabKeyList && !tabKeyList.isEmpty()) {
						IPageCache pageCache = this.getPageCache();
						for (String str : tabKeyList) {
							pageCache.put(TAB_ISDATACHANGE + str, "false");
						}
					}
				}
				
			} catch (Exception e) {
				txHandle.markRollback();
				logger.error(e.getMessage(), e);
				getView().showErrorNotification(ResManager.loadKDString("保存失败。", "BusiRoleEditPlugin_17", SYSTEM_TYPE, new Object[0]));
				String mes = ResManager.loadKDString("业务角色保存失败", "BusiRoleEditPlugin_18", SYSTEM_TYPE, new Object[0]);
				PermFormCommonUtil.addLog(ResManager.loadKDString("保存", "BusiRoleEditPlugin_19", SYSTEM_TYPE, new Object[0]),
						mes, BIZOBJID);
				return false;
			}
		}

		/*
		 * 使已有用户的缓存无效
		 */
		if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
			// Runs only with authority change notice enabled and at least one assigned user; their
			// login orgs and form rights are cleared first.
			try {
				if (!CollectionUtils.isEmpty(assignedUserIdList)) {
					UserHasPermOrgCache.clearUserLoginOrgs(assignedUserIdList);
					FormConfigFactory.cancelShowFormRights(assignedUserIdList);

					// 获取user对应的snd使用到的newDataRuleAppEntity
					String langStr = RequestContext.get().getLang().name();
					Long bizRoleIdL = Long.parseLong(bizRoleId);
					List<LogDimRange> afterOrgList = PermBusiRoleLogHelper.getOrgDiffList(bizRoleIdL, langStr);
					List<LogCommonRole> afterCommonRoleList = PermBusiRoleLogHelper.getCommonRoleList(bizRoleIdL,langStr);
					// Compares the pre-save snapshots with the current lists; data-rule app
					// entities are gathered only when orgs or common roles differ.
					List<LogDimRange> diffOrg = LogDimRange.logCompare(this.preOrgList, afterOrgList);
					List<LogCommonRole> diffCommonRole = LogCommonRole.logCompare(this.preCommonRoleList, afterCommonRoleList);
					if (!CollectionUtils.isEmpty(diffOrg) || !CollectionUtils.isEmpty(diffCommonRole)) {
						Set<String> newDRAppEntityAllSet = new HashSet<>(16);
						// When common roles differ, each differing role counts unless it is
						// disabled ("0") and its change type is not UPDATE. When only orgs differ,
						// every enabled current common role counts.
						if (!CollectionUtils.isEmpty(diffCommonRole)) {
							for (LogCommonRole logCommonRole : diffCommonRole) {
								// 跳过非修改且已禁用的角色
								if (EnumsDataChangeType.UPDATE != logCommonRole.getDataChangeType() && "0".equals(logCommonRole.getEnable())) {
									continue;
								}
								LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(logCommonRole.getRoleId(), langStr);
								Set<String> newDRAppEntitySet = newDataRule.getNewDRAppEntitySet();
								newDRAppEntityAllSet.addAll(newDRAppEntitySet);
							}
						} else {
							for (LogCommonRole logCommonRole : afterCommonRoleList) {
								if ("0".equals(logCommonRole.getEnable())) {
									continue;
								}
								LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(logCommonRole.getRoleId(), langStr);
								Set<String> newDRAppEntitySet = newDataRule.getNewDRAppEntitySet();
								newDRAppEntityAllSet.addAll(newDRAppEntitySet);
							}
						}

						if (!CollectionUtils.isEmpty(newDRAppEntityAllSet)) {

							// Each entry is split at its first "|" into a one-key map: "a|b|c"
							// gives {a: "b|c"}. An entry without "|" makes split[1] throw, which
							// the catch below logs.
							List<Map<String, String>> newDRAppEntityList = newDRAppEntityAllSet.stream().map(x -> {
								String[] split = x.split("\\|", 2);
								Map<String, String> map = new HashMap<>(2);
								map.put(split[0], split[1]);
								return map;
							}).collect(Collectors.toList());

							FormConfigFactory.cancelShowFormDataRights(assignedUserIdList, newDRAppEntityList);
						}
					}
				}
			} catch (Exception e) {
				logger.error("[cancelShowFormRights]", e);
			}
		}
		return true;
	}

	/**
	 * 获取业务角色已分配的用户列表，同时获取用户业务角色的开始时间、结束时间
	 */
	protected List<Object[]> getAssignedUserList(Long bizRoleId) {
		// Reads perm_userbizrole rows for the role and returns {user id, starttime, endtime} per
		// row, skipping rows without a user. Returns null for a null id or when no rows exist;
		// saveBizRole checks for null and reads only element 0.
		if (bizRoleId == null)
			return null;

		List<Object[]> userIdList = new ArrayList<Object[]>();
		DynamicObject[] userBizRoles = BusinessDataServiceHelper.load("perm_userbizrole",
				"user,starttime,endtime", new QFilter[] { new QFilter("bizrole", "=", bizRoleId) });
		if (userBizRoles == null || userBizRoles.length == 0)
			return null;

		for (int i = 0; i < userBizRoles.length; i++) {
			DynamicObject user = ((DynamicObject) userBizRoles[i].getDynamicObject("user"));
			if (user != null) {
				Date startTime = userBizRoles[i].getDate("starttime");
				Date endTime = userBizRoles[i].getDate("endtime");
				userIdList.add(new Object[] { user.getLong("id"), startTime, endTime });
			}
		}
		return userIdList;
	}

	/**
	 * 设置被禁用权限
	 */
	protected void setBizRoleDisPerm(DynamicObject bizRole) {
		// Skips until the disable tab was opened; then the entry collection is cleared and rebuilt
		// from the helper's maps, one row per map with permItemId, entityNumber and appId.
		// Example: two maps give two bizroledisperm rows.
		String pgkey_permdisable_first = getPageCache().get(PGKEY_PERMDISABLE_FIRST);
		if (StringUtils.isEmpty(pgkey_permdisable_first)) {
			return;
		}
		DynamicObjectCollection bizRoleDisPerm = bizRole.getDynamicObjectCollection("bizroledisperm");
		bizRoleDisPerm.clear();

		List<Map<String, String>> disPermData = disFuncPermTreeUtil.getCurPermData();
		if (disPermData != null && disPermData.size() > 0) {
			DynamicObjectType entryType = bizRoleDisPerm.getDynamicObjectType();
			for (int index = 0; index < disPermData.size(); index++) {
				DynamicObject disPerm = new DynamicObject(entryType);
				disPerm.set("permitemforbid", disPermData.get(index).get("permItemId"));
				disPerm.set("entitytypeforbid", disPermData.get(index).get("entityNumber"));
				disPerm.set("bizappforbid", disPermData.get(index).get("appId"));
				bizRoleDisPerm.add(disPerm);
			}
		}
		return;
	}

	protected void setBizRolePerm(DynamicObject bizRole) {
		// Same rebuild for bizroleperm on the grant tab, filling permitem, entitytype and bizapp
		// from each map.
		String pgkey_permimpl_first = getPageCache().get(PGKEY_PERMIMPL_FIRST);
		if (StringUtils.isEmpty(pgkey_permimpl_first)) {
			return;
		}

		DynamicObjectCollection bizRolePerm = bizRole.getDynamicObjectCollection("bizroleperm");
		bizRolePerm.clear();

		List<Map<String, String>> permData = funcPermTreeUtil.getCurPermData();
		if (permData != null && permData.size() > 0) {
			DynamicObjectType entryType = bizRolePerm.getDynamicObjectType();
			for (int index = 0; index < permData.size(); index++) {
				DynamicObject perm = new DynamicObject(entryType);
				perm.set("permitem", permData.get(index).get("permItemId"));
				perm.set("entitytype", permData.get(index).get("entityNumber"));
				perm.set("bizapp", permData.get(index).get("appId"));
				bizRolePerm.add(perm);
			}
		}

		return;
	}

	/**
	 * Only the first entry of the change set is read, for every property handled below.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		String propName = e.getProperty().getName();

		// The rolef7 value is the collection of picked records; their fbasedataid_id ids become
		// new role_entry rows through fillRoleList.
		if (ROLEF7.equals(propName)) {
			if (!(newValue instanceof DynamicObjectCollection)) {
				return;
			}
			DynamicObjectCollection doc = (DynamicObjectCollection) newValue;
			if (doc.isEmpty()) {
				return;
			}

			int docSize = doc.size();
			List<String> roleIds = new ArrayList<String>(docSize);
			for (int index = 0; index < docSize; index++) {
				DynamicObject curObj = doc.get(index);
				roleIds.add(curObj.get("fbasedataid_id").toString());
			}
			fillRoleList(roleIds);
		}

		// Builds an id-to-name map from the orgf7 selection; fillDimObjList writes only the keys
		// into the entries.
		if (ORGF7.equals(propName)) {
			if (!(newValue instanceof DynamicObjectCollection)) {
				return;
			}
			DynamicObjectCollection doc = (DynamicObjectCollection) newValue;
			if (doc.isEmpty()) {
				return;
			}

			int docSize = doc.size();
			Map<Object, String> dimObjInfos = new HashMap<Object, String>(docSize);
			for (int index = 0; index < docSize; index++) {
				DynamicObject curObj = doc.get(index);
				String pkValue = curObj.get("fbasedataid_id").toString();
				String dimObjName = ((DynamicObject) curObj.getDynamicObject("fbasedataid")).getString("name");
				dimObjInfos.put(pkValue, dimObjName);
			}
			this.fillDimObjList2(dimObjInfos);
		}

		// Editing dim_num copies the chosen record's id into dim_name of the current org_entry
		// row, so both columns point at the same record.
		if ("dim_num".equals(propName)) {
			DynamicObject curObj = (DynamicObject) newValue;
			if (curObj == null) {
				return;
			}

			int curRowIndex = getModel().getEntryCurrentRowIndex("org_entry");
			getModel().setValue(PROP_DIMOBJ_NAME, curObj.getString("id"), curRowIndex);
		}
		
		if ("isincludesuborg_visible".equals(propName) || VIEWINCLUDESUB.equals(propName)) {
			IPageCache pageCache = getView().getPageCache();
			String pageCacheValue = pageCache.get("setOldValue");
			// The setOldValue marker signals a revert in progress; the event is dropped and the
			// dirty flag cleared.
			if (StringUtils.isNotEmpty(pageCacheValue)) {	//回退值
				pageCache.remove("setOldValue");
				getModel().setDataChanged(false);
				return;
			}
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
			// On the bos_org tab for admin users, checkAdminChargeOrgsAndHint checks the selected
			// dim_entry rows; a non-null rows[1] reverts the first selected row's value under the
			// marker and stops.
			if ("bos_org".equals(getCurDimTabCtrlType()) && adminUser) {
				EntryGrid eg = (EntryGrid) getControl("dim_entry");
				int[] selectRows = eg.getSelectRows();
				String opName = ResManager.loadKDString("修改“包含下级”", "BusiRoleEditPlugin_20", SYSTEM_TYPE, new Object[0]);
				int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(getModel(), getView(), null, "dim_num", selectRows, currUserId, opName);
				if (rows[1] != null) { // 不能进行权限分配
					pageCache.put("setOldValue", "true");
					getModel().beginInit();
					getModel().setValue(propName, oldValue, selectRows[0]);
					getModel().endInit();
					pageCache.remove("setOldValue");
					return;
				}
			}
			// Copies the new value into org_entry; if that write raises this event again for
			// isincludesuborg_visible, changeIncludeSubDimEntry2HideEntry acts only for
			// viewincludesub, so there is no loop.
			this.changeIncludeSubDimEntry2HideEntry(newValue, oldValue, propName);
		}

		// 同步两个“显示编码”字段并刷新权限树
		if ("shownumforbid".equals(propName) || "shownum".equals(propName)) {
			// Keeps shownum and shownumforbid equal, caches isShowNum and fromShowNum, then
			// rebuilds every tree so node labels follow the setting.
			getModel().setValue("shownum", newValue);
			getModel().setValue("shownumforbid", newValue);
			getPageCache().put("isShowNum",String.valueOf(newValue));
			getPageCache().put("fromShowNum", "true");
			refreshAllTree();
		}
	}

	/**
	 * Clears and rebuilds all four trees: role trees from the current role's stored rows, full
	 * trees through initTree.
	 */
	private void refreshAllTree() {
		String bizRoleId = ((Long) getModel().getDataEntity().getPkValue()).toString();
		roleFuncPermTree.deleteAllNodes();
		roldFuncPermTreeForbid.deleteAllNodes();
		disFuncPermTreeUtil.loadBizRolePermFromDB(bizRoleId, T_PERM_BIZROLEDISPERM);
		funcPermTreeUtil.loadBizRolePermFromDB(bizRoleId, T_PERM_BIZROLEPERM);
		allFuncPermTree.deleteAllNodes();
		allFuncPermTreeUtil.initTree(true);
		allFuncPermTreeForbid.deleteAllNodes();
		disAllFuncPermTreeUtil.initTree(true);
	}
	
	/**
	 * The four trees are visible only while role_entry has at least one row.
	 */
	protected void setFuncPermTreeVisiable() {
		if (getModel().getEntryRowCount("role_entry") > 0) {
			getView().setVisible(Boolean.TRUE, ALLFUNCPERM_TREE, ROLEFUNCPERMTREEFORADD, ALLFUNCPERMTREEFORDIS, ROLDFUNCPERMTREEFORDIS);
		} else {
			getView().setVisible(Boolean.FALSE, ALLFUNCPERM_TREE, ROLEFUNCPERMTREEFORADD, ALLFUNCPERMTREEFORDIS, ROLDFUNCPERMTREEFORDIS);
		}
	}

	/**
	 * Appends one role_entry row per id with role_visible set, as a batch in init mode, then
	 * refreshes the view and tree visibility. Duplicates are not checked here; the pickers already
	 * exclude ids present in role_entry.
	 */
	protected void fillRoleList(List<String> selRoleIds) {
		if (selRoleIds != null && selRoleIds.size() > 0) {
			getModel().beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField(PROP_ROLE_VISIBLE, new Object[0]);
			for (String selRoleId : selRoleIds) {
				vs.addRow(new Object[] { selRoleId });
			}
			((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("role_entry", vs);
			getModel().endInit();
			getView().updateView("role_entry");
			setFuncPermTreeVisiable();
		}
	}

	/**
	 * Takes Object and casts it unchecked; callers pass a Map from record id to name.
	 */
	@SuppressWarnings("unchecked")
	protected void fillDimObjList2(Object dimObjInfos) {
		this.fillDimObjList((Map<Object, String>) dimObjInfos);
	}

	/**
	 * Example: {101: "A", 102: "B"} on tab bos_org adds org_entry rows (bos_org, 101, 101) and
	 * (bos_org, 102, 102), then mirrors them into dim_entry; the names are not written.
	 */
	private void fillDimObjList(Map<Object, String> dimObjInfos) {
		if (CollectionUtils.isEmpty(dimObjInfos)) {
			return;
		}

		String curDimTabCtrlType = getCurDimTabCtrlType();

		getModel().beginInit();
		// 映射组织
		TableValueSetter vs = new TableValueSetter();
		vs.addField(PROP_DIM_ENTITYNUM, new Object[0]);
		vs.addField("dim_num", new Object[0]);
		vs.addField(PROP_DIMOBJ_NAME, new Object[0]);
		for (Map.Entry<Object, String> entry : dimObjInfos.entrySet()) {
			vs.addRow(new Object[] { curDimTabCtrlType, entry.getKey(), entry.getKey() });
		}
		// 批量添加子分录行
		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("org_entry", vs);
		getModel().endInit();
		getView().updateView("org_entry");
		
		this.fillDimEntry2HideEntry(dimObjInfos);
	}

	protected void recordDataChangeFlag() {
		Boolean ifDataChanged = (Boolean) getModel().getValue(ISDATACHANGE);
		// Flipping makes each call a real change; the field must hold a non-null Boolean or the
		// unboxing fails.
		getModel().setValue(ISDATACHANGE, !ifDataChanged);
	}

	/**
	 * 清理缓存
	 */
	protected void clearRelatedCache() {
		// Delegates to PermissionServiceHelper.clearAllCache; saveBizRole calls it after saving
		// and before writing its success log.
		PermissionServiceHelper.clearAllCache();
	}

	protected void setDimVisible() {
		// The include-subordinates column on org_entry is shown only for the org control type.
		getView().setVisible(isOrgCtrlType, "isincludesuborg_visible");
	}

	/**
	 * Returns "dim_num" for any dimension type; afterCreateNewData writes the root org id into the
	 * field named here.
	 */
	protected String getDimFieldKey(String dimType) {
		return "dim_num";
	}

	/**
	 * Handles two callbacks: dimension picks from the list forms and new tabs from
	 * perm_add_auth_scope.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// 维度对象F7帮助
		if (ACTION_DIMOBJ_HELP.equals(actionId)) {
			// ACTION_DIMOBJ_HELP comes from add_org and baritem_dim_add; each selected row's
			// primary key and name go into the map, and a result that is not a row collection is
			// ignored.
			if (!(returnData instanceof ListSelectedRowCollection)) {
				return;
			}
			Map<Object, String> dimObjInfos = new HashMap<Object, String>();
			ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
			for (Object l : lsrc) {
				ListSelectedRow listSelectedRow = (ListSelectedRow) l;
				Object pkValue = listSelectedRow.getPrimaryKeyValue();
				String dimObjName = listSelectedRow.getName();
				dimObjInfos.put(pkValue, dimObjName);
			}
			this.fillDimObjList2(dimObjInfos);
		} else if ("closeCallBack_addAuthScope".equals(actionId)) {
			if (!(returnData instanceof String)) {
				return;
			}
			// The returned text is "tabKey|tabName"; the key must be the type's entity number
			// because loadLeftEntryData compares tab keys with dimentitynum.
			String[] returnDataArr = ((String) returnData).split("\\|");
			String tabKey = returnDataArr[0]; 
			String tabName = returnDataArr[1];
			// 创建新页签
			TabPageAp tabPageAp = new TabPageAp();
			tabPageAp.setKey(tabKey);
			tabPageAp.setName(new LocaleString(tabName));
			Tab tab = (Tab) getCurControl(DIMTAB);
			List<Map<String,Object>> items = new ArrayList<Map<String,Object>>(1);
			items.add(tabPageAp.createControl());
			tab.addControls(items);
			
			// initDimTab writes pgcache_dimtabkeys on every path, so the list exists here; the new
			// key is appended and the tab selected.
			String pageCache_tabKeys = this.getView().getPageCache().get("pgcache_dimtabkeys");
			@SuppressWarnings("unchecked")
			List<String> tabKeyList = JSON.parseObject(pageCache_tabKeys, List.class);
			tabKeyList.add(tabKey);
			getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(tabKeyList));
			
			tab.selectTab(tabKey);
			tab.activeTab(tabKey);
		}
	}

	/**
	 * 设置维度类型字段的可选类型
	 */
	protected void setDimTypeEdit() {
		// The dimentitynum field's selectable types are built by
		// PermCommonUtil.buildDimTypeItemClassType.
		ItemClassTypeEdit selectDimTypeFields = (ItemClassTypeEdit) this.getControl(PROP_DIM_ENTITYNUM);
		PermCommonUtil.buildDimTypeItemClassType(selectDimTypeFields);
	}

	/**
	 * In EDIT status closing is refused while a view with either assign page id is open. Those ids
	 * are built as role id, toolbar item key and cached parent page id joined by "-".
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String bizroleId = getModel().getDataEntity().getPkValue().toString();

		String parentViewPageId = this.getPageCache().get(PARENT_VIEW_PAGEID);
		String assignUserPageId = new StringBuilder().append(bizroleId).append("-").append(BusiRoleEditPlugin.ASSIGNUSER)
				.append("-").append(parentViewPageId).toString();
		String assignUsrGrpPageId = new StringBuilder().append(bizroleId).append("-")
				.append(BusiRoleEditPlugin.ASSIGNUSRGRP).append("-").append(parentViewPageId).toString();

		IFormView view = this.getView();
		IFormView assignUserFv = view.getView(assignUserPageId);
		IFormView assignUsrGrpFv = view.getView(assignUsrGrpPageId);

		boolean isEdit = getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT);
		if (isEdit && assignUserFv != null) {
			this.getView().showMessage(ResManager.loadKDString("已打开“分配用户”页签，请先关闭后再进行操作", "BusiRoleEditPlugin_21",
					SYSTEM_TYPE, new Object[0]));
			e.setCancel(true);
			return;
		}

		if (isEdit && assignUsrGrpFv != null) {
			this.getView().showMessage(ResManager.loadKDString("已打开“分配用户组”页签，请先关闭后再进行操作", "BusiRoleEditPlugin_22",
					SYSTEM_TYPE, new Object[0]));
			e.setCancel(true);
			return;
		}

		IFormView parentView = view.getParentView();
		if (null == parentView) {
			return;
		}
		IPageCache pageCache = parentView.getPageCache();
		if (null == pageCache) {
			return;
		}
	}

	/**
	 * 获取控制类型编码number
	 */
	protected String getCtrlType() {
		// Resolves the control-type number: cached value first; otherwise the show parameter is
		// treated as a bizobjectid and mapped to its perm_ctrltype number, keeping the parameter
		// when no row matches. No parameter gives "DIM_ORG". The result is cached.
		String ctrlType = this.getPageCache().get("FormShowParam_dimension");
		if (StringUtils.isNotEmpty(ctrlType)) {
			return ctrlType;
		}

		ctrlType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
		if (StringUtils.isEmpty(ctrlType)) {
			ctrlType = "DIM_ORG";
		} else {
			DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "number",
					new QFilter[] { new QFilter("bizobjectid", "=", ctrlType) });
			if (curCtryTypeObj != null) {
				ctrlType = curCtryTypeObj.getString("number");
			}
		}

		this.getPageCache().put("FormShowParam_dimension", ctrlType);
		return ctrlType;
	}

	/**
	 * 获取控制类型对应的实体编码
	 */
	protected String getCtrlTypeEntityNum() {
		// Cached value, then the show parameter, then a perm_ctrltype lookup by number equal to
		// curCtrlType, which must already be set.
		String ctrlTypeEntNum = this.getPageCache().get("FormShowParam_CtrlType_EntityNum");
		if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
			return ctrlTypeEntNum;
		}

		ctrlTypeEntNum = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
		if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
			getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
			return ctrlTypeEntNum;
		}

		DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id",
				new QFilter[] { new QFilter("number", "=", curCtrlType) });
		ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
		this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);

		return ctrlTypeEntNum;
	}

	protected List<QFilter> getCtrlTypeFilter() {
		// 若控制类型对象过滤条件为维度对象的ids，保存在PageCache,可传filter对象
		String dimObjQFilterCache = getPageCache().get("CustomQFilter_DimObjIds");
		if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
			List<QFilter> filterList = new ArrayList<QFilter>();
			QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
			// A cached QFilter that deserializes to null falls through to the next source.
			if (dimObjQFilter != null) {
				filterList.add(dimObjQFilter);
				return filterList;
			}
		}
		String customDimObjIds = getPageCache().get("CustomFilter_DimObjIds");
		if (StringUtils.isNotEmpty(customDimObjIds)) {
			@SuppressWarnings("unchecked")
			List<String> strDimObjIdList = (List<String>) SerializationUtils.fromJsonString(customDimObjIds,
					List.class);
			// Example: ["5","7"] cached under CustomFilter_DimObjIds becomes "id in [5, 7]".
			int strDimObjIdListSize = strDimObjIdList.size();
			List<Long> dimObjIdList = new ArrayList<Long>(strDimObjIdListSize);
			for (Object strDimObjId : strDimObjIdList) {
				dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
			}

			List<QFilter> filterList = new ArrayList<QFilter>();
			filterList.add(new QFilter("id", "in", dimObjIdList));
			return filterList;
		}
		List<Long> filterDimObjIds = getDimObjIdsFromFsp();
		List<QFilter> filterList = new ArrayList<QFilter>();
		if (filterDimObjIds != null && !filterDimObjIds.isEmpty()) {
			filterList.add(new QFilter("id", "in", filterDimObjIds));
			return filterList;
		}
		return null;
	}

	protected void setParentViewIdToCache() {
		IFormView parentView = getView().getParentView();
		// Stored only when a parent view exists; readers of PARENT_VIEW_PAGEID then get null.
		if (parentView != null) {
			String parentViewPageId = parentView.getPageId();
			this.getPageCache().put(PARENT_VIEW_PAGEID, parentViewPageId);
		}
	}

	/**
	 * 从formshowparameter里获取过滤的维度对象id
	 */
	protected List<Long> getDimObjIdsFromFsp() {
		// Example: "5,,7, 8" gives [5, 7, 8]; empty parts are skipped, parts are trimmed, and a
		// non-numeric part throws NumberFormatException.
		List<Long> resultList = new ArrayList<Long>();
		String dimObjIds = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds");
		if (StringUtils.isNotEmpty(dimObjIds)) {
			String[] arrDimObjId = dimObjIds.split(",");
			for (String dimObjId : arrDimObjId) {
				if (StringUtils.isEmpty(dimObjId))
					continue;
				dimObjId = dimObjId.trim();
				resultList.add(Long.valueOf(dimObjId));
			}
		}
		return resultList;
	}

	
	/**
	 * Handles del_org and baritem_dim_delete from the two dimension toolbars registered in
	 * addListener.
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		long currUserId = RequestContext.get().getCurrUserId();
		boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
		if (DELORG.equals(itemKey) || Objects.equals(BARITEM_DIM_DELETE, itemKey)) {
			// On the bos_org tab for admin users the selected rows are checked. Going by how the
			// result is used here, rows[0] may proceed and rows[1] may not: blocked rows clear the
			// selection, which is reduced to rows[0], or the click is cancelled when none may
			// proceed.
			if ("bos_org".equals(getCurDimTabCtrlType()) && adminUser) {
				EntryGrid eg = (EntryGrid) getControl(DIM_ENTRY);
				int[] selectRows = eg.getSelectRows();
				String opName = ResManager.loadKDString("删除", "BusiRoleEditPlugin_23", SYSTEM_TYPE, new Object[0]);
				int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(getModel(), getView(), null, "dim_num", selectRows, currUserId, opName);
				if (rows[1] != null) { // 不能进行权限分配
					eg.clearEntryState();
					if (rows[0] == null) {
						evt.setCancel(true);
						return;
					}
					eg.selectRows(rows[0], rows[0][0]);
				}
			}
			delDimEntry2HideEntry(itemKey);
		}
	}

	/**
	 * 获取控制类型名称
	 */
	protected String getCtrlTypeName() {
		// Cached value, then the show parameter, then the localized name of the perm_ctrltype
		// whose bizobjectid is curCtrlTypeEntNum, so it must run after the entity number is set.
		String ctrlTypeName = this.getPageCache().get("FormShowParam_CtrlType_Name");
		if (StringUtils.isNotEmpty(ctrlTypeName)) {
			return ctrlTypeName;
		}

		ctrlTypeName = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");
		if (StringUtils.isNotEmpty(ctrlTypeName)) {
			getPageCache().put("FormShowParam_CtrlType_Name", ctrlTypeName);
			return ctrlTypeName;
		}
		DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "name",
				new QFilter[] { new QFilter("bizobjectid", "=", curCtrlTypeEntNum) });
		ctrlTypeName = curCtryTypeObj.getLocaleString("name").getLocaleValue();
		getPageCache().put("FormShowParam_CtrlType_Name", ctrlTypeName);
		return ctrlTypeName;
	}
	
	/**
	 * 初始化页签信息
	 */
	private void initDimTab(Set<String> dimTypes) {
		// Adds one tab per known control type whose bizobjectid is in dimTypes, in the order
		// getPermCtrlTypeList returns; keys are cached as JSON and the first tab is selected.
		// Empty input caches "[]" and adds no tab.
		if(dimTypes ==null || dimTypes.isEmpty()){
			this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(new ArrayList<String>(10)));
			return;
		}
		Tab tab = (Tab) getCurControl(DIMTAB);
		List<String> allTabKeys = new ArrayList<String>(10);// 所有页签编码
		List<Map<String,Object>> items = new ArrayList<Map<String,Object>>(10);
		PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, null);
		List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
		for (PermCtrlType permCtrlType : permCtrlTypeList) {
			String number = permCtrlType.getBizobjectid();
			// 排除 bos_objecttype，只保留已有维度类型的页签
			if (!Objects.equals("bos_objecttype", number) && dimTypes.contains(number)) {
				// bos_objecttype never becomes a tab, even when present in dimTypes.
				String name = permCtrlType.getName();
				TabPageAp tabPageAp = new TabPageAp();
				tabPageAp.setKey(number);
				tabPageAp.setName(new LocaleString(name));
				items.add(tabPageAp.createControl());
				allTabKeys.add(number);
			}
		}
		tab.addControls(items);
		this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));
		int size = allTabKeys.size();
		if (size > 0) {
			String firstTabKey = allTabKeys.get(0);
			tab.selectTab(firstTabKey);
			tab.activeTab(firstTabKey);
		}
	}

	/**
	 * Runs when a dimension tab is switched. It shows the include-subordinates column only for
	 * org-like dimensions, reloads dim_entry for the tab, and keeps the form's dirty flag set when
	 * it already was or when any per-tab change flag is set.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		IPageCache pageCache = getPageCache();
		
		// Read before loadLeftEntryData rewrites dim_entry; the value is reapplied, possibly
		// raised, at the end.
		boolean formDataChanged = getModel().getDataChanged();
		// 修改左侧统一显示包含下级列
		String curDimTabCtrlType = getCurDimTabCtrlType();
		
		// The include-subordinates column of dim_entry shows only for dimensions
		// IsoDimHelper.checkOrgDim reports as org-like.
		this.getView().setVisible(IsoDimHelper.checkOrgDim(curDimTabCtrlType), VIEWINCLUDESUB);
		
		// 改变advcontainer文本
		changeDiminfoAdvcontainerText(curDimTabCtrlType);
		
		loadLeftEntryData();
		
		// 缓存页签值
		pageCache.put("pgcache_currenttabkey", curDimTabCtrlType);
		
		// 任一页签数据有变更则标记数据已变更
		boolean tabDataChanged = formDataChanged;
		String pageCache_tabKeys = this.getView().getPageCache().get("pgcache_dimtabkeys");
		if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
			@SuppressWarnings("unchecked")
			List<String> tabKeyList = JSON.parseObject(pageCache_tabKeys, List.class);
			if (null != tabKeyList && !tabKeyList.isEmpty()) {
				for (String str:tabKeyList) {
					String tabIfDataChanged = pageCache.get(TAB_ISDATACHANGE + str);
					if (StringUtils.isNotEmpty(tabIfDataChanged) && Objects.equals("true", tabIfDataChanged)) {
						tabDataChanged = true;
						break;
					}
				}
			}
		}
		getModel().setDataChanged(tabDataChanged);
	}

	private void changeDiminfoAdvcontainerText(String curDimTabCtrlType) {
		IsoDimHelper.getCtrlTypeName(curDimTabCtrlType);
		String advContainer = (String) getCurControl(DIMINFO_KEY);
		Map<String, Object> captionInfo = new HashMap<String, Object>(1);
		// Sets the diminfo caption to empty text; delDimTab restores a default caption when the
		// last tab goes.
		captionInfo.put("text", "");
		getView().updateControlMetadata(advContainer, captionInfo);
	}

	private void loadLeftEntryData() {
		Tab tab = (Tab) getCurControl(DIMTAB);
		String curCtrlType = tab.getCurrentTab();
		IDataModel dataModel = getModel();
		// Rebuilds dim_entry from org_entry rows of the current tab's type. Example: rows
		// (bos_org, 101) and (X, 200) on tab bos_org yield one row for 101.
		dataModel.deleteEntryData(DIM_ENTRY);
		DynamicObjectCollection orgEntry = getModel().getEntryEntity("org_entry");
		if (null != orgEntry && !orgEntry.isEmpty()) {
			dataModel.beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField(DIMNUM, new Object[0]);
			vs.addField(DIMNAME, new Object[0]);
			vs.addField(VIEWINCLUDESUB, new Object[0]);
			vs.addField(DIMTYPE, new Object[0]);
			for (DynamicObject orgRowObj : orgEntry) {
				String dimType = orgRowObj.getString(PROP_DIM_ENTITYNUM);
				if (!Objects.equals(curCtrlType, dimType)) {
					continue;
				}
				// dimnum and dimname both get the dimension id, two views of the same record.
				vs.addRow(new Object[] { orgRowObj.getLong(PROP_DIM_NUM_ID), orgRowObj.getLong(PROP_DIM_NUM_ID),
						orgRowObj.getString("isincludesuborg_visible"), dimType });
			}
			((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(DIM_ENTRY, vs);
			dataModel.endInit();
			getView().updateView(DIM_ENTRY);
			dataModel.updateCache();
		}
	}

	private Object getCurControl(String control) {
		switch (control) {
		case DIMTAB_CONTROL:
			return getControl(DIMTAB);
		case DIM_ENTRY_CONTROL:
			return getControl(DIM_ENTRY);
		case DIM_ENTRY_KEY:
			return DIM_ENTRY;
		case DIMINFO_KEY:
			return DIMINFO;
		default:
			break;
		}
		// Unknown keys yield "", which callers casting to a control cannot use.
		return "";
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
	}

	/**
	 * Handles the vector buttons that add and delete dimension tabs.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if(source instanceof Vector) {
			String key = ((Vector) source).getKey();
			Tab tab = (Tab)getCurControl(DIMTAB);	
			String pageCache_tabKeys = this.getView().getPageCache().get("pgcache_dimtabkeys");
			if(ADDDIMTAB.equals(key)) {
				// A new tab needs some content first: a common role or a granted or forbidden
				// permission, as busiRolePermContentIsNull tests.
				if (busiRolePermContentIsNull()) {
					getView().showTipNotification(ResManager.loadKDString("请先补充通用角色、权限补充或权限禁用的内容。", "BusiRoleEditPlugin_24", SYSTEM_TYPE, new Object[0]));
					return ;
				}
				FormShowParameter fsp = new FormShowParameter();
				fsp.setFormId("perm_add_auth_scope");
				List<String> tabKeys = new ArrayList<String>(1);
				if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
					tabKeys = JSON.parseObject(pageCache_tabKeys, List.class);
				}
				// The modal picker gets the existing tab keys; its "key|name" answer arrives in
				// closedCallBack as closeCallBack_addAuthScope.
				fsp.setCustomParam("showFormCustomParam_existCtrlTypes", tabKeys);
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				fsp.setHasRight(true);
				fsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addAuthScope"));
				getView().showForm(fsp);
			} else if(DELDIMTAB.equals(key)){
				String json = getPageCache().get("pgcache_dimtabkeys");
				// "[]" is how initDimTab and delDimTab store an empty tab list.
				if ("[]".equals(json)) {
					getView().showTipNotification(ResManager.loadKDString("没有“权限控制类型”页签可删除。", "BusiRoleEditPlugin_25", SYSTEM_TYPE, new Object[0]));
					return ;
				}
				EntryGrid entryGrid = (EntryGrid) getCurControl(DIM_ENTRY_CONTROL);
				EntryData entryData = entryGrid.getEntryData();
				if (entryData != null) {
					DynamicObject[] dataEntitys = entryData.getDataEntitys();
					// A tab is deleted only when its dim_entry view is empty, so its rows must be
					// removed first.
					if (dataEntitys.length != 0) {
						getView().showTipNotification(ResManager.loadKDString("当前页签下存在分配的权限数据，请先清除权限数据。", "BusiRoleEditPlugin_26", SYSTEM_TYPE, new Object[0]));
					} else {
						delDimTab(tab,tab.getCurrentTab());
					}
				}
			}
		}
	}
	
	/**
	 * Removes a tab with its mapping rows, updates the cached key list, then selects the first
	 * remaining tab or, when none remain, clears dim_entry, restores the default caption and
	 * selects "". The change field is set to true either way.
	 */
	private void delDimTab(Tab tab,String delTabKey) {
		// 映射数据一起删除
		delByDimTypeTab(delTabKey);
		tab.deleteControls(new String[] { delTabKey });
		// 更新缓存
		String pageCache_tabKeys = this.getView().getPageCache().get("pgcache_dimtabkeys");
		@SuppressWarnings("unchecked")
		List<String> tabKeyList = JSON.parseObject(pageCache_tabKeys, List.class);
		tabKeyList.remove(delTabKey);
		getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(tabKeyList));
		// 选中下一个页签，若下一个页签为空，则清除左侧当前选中的数据，并改变advContainer文本
		if (!tabKeyList.isEmpty()) {
			String firstTabKey = tabKeyList.get(0);
			tab.selectTab(firstTabKey);
			tab.activeTab(firstTabKey);
			// 加上该缓存pgcache_currenttabkey,用于判断页签切换时，右侧列数据是否进行更新
			getPageCache().put("pgcache_currenttabkey", "");
		} else {
			String dimEntry = (String) getCurControl(DIM_ENTRY_KEY);
			getModel().deleteEntryData(dimEntry);
			
			String advContainer = (String) getCurControl(DIMINFO_KEY);
			Map<String, Object> captionInfo = new HashMap<String, Object>(1);
			captionInfo.put("text", new LocaleString(ResManager.loadKDString("维度信息", "BusiRoleEditPlugin_27", SYSTEM_TYPE, new Object[0])));
			getView().updateControlMetadata(advContainer, captionInfo);
			
			// 选中为空的页签
			tab.selectTab("");
			tab.activeTab("");
		}
		getModel().setValue(ISDATACHANGE, true);
	}

	private void delByDimTypeTab(String delTabKey) {
		// 映射数据删除
		DynamicObjectCollection dimEntry = getModel().getEntryEntity(DIM_ENTRY);
		// Deletes org_entry rows whose id appears in dim_entry and whose type equals the tab key.
		// Example: dim_entry {101} with key bos_org deletes (bos_org, 101) but keeps (X, 101) and
		// (bos_org, 202).
		if (null == dimEntry || dimEntry.isEmpty()) {
			return;
		}
		Set<Long> delDimIdSet = new HashSet<Long>(dimEntry.size());
		for (DynamicObject dim : dimEntry) {
			delDimIdSet.add(dim.getLong(DIMNUM_ID));
		}
		
		Set<Integer> delIdxSet = new HashSet<Integer>(delDimIdSet.size());
		DynamicObjectCollection orgEntry = getModel().getEntryEntity("org_entry");
		for (int i = 0; i < orgEntry.size(); i++) {
			DynamicObject orgDyn = orgEntry.get(i);
			if(delDimIdSet.contains(orgDyn.getLong(PROP_DIM_NUM_ID)) && 
					Objects.equals(delTabKey, orgDyn.getString(PROP_DIM_ENTITYNUM))) {
				delIdxSet.add(i);
			}
		}
		// The index set is copied into an int array in HashSet order, which has no guaranteed
		// sequence.
		Integer[] temp = delIdxSet.toArray(new Integer[0]); 
		int[] intarray = new int[temp.length]; 
		for(int i=0;i<temp.length;i++) {  
			intarray[i] = temp[i];  
		}
		getModel().deleteEntryRows("org_entry", intarray);	
	}
	
	/**
	 * Tab keys are control-type entity numbers, as initDimTab and closedCallBack create them, so
	 * the current tab key doubles as the dimension type.
	 */
	private String getCurDimTabCtrlType() {
		Tab tab = (Tab)getCurControl(DIMTAB);
		String currentTab = tab.getCurrentTab();
		return currentTab;
	}
	
	/**
	 * Mirrors new org_entry objects into dim_entry with dimnum and dimname both the id and dimtype
	 * the current tab, then sets the change field and this tab's flag.
	 */
	private void fillDimEntry2HideEntry(Map<Object, String> dimObjInfos) {
		if (null == dimObjInfos || dimObjInfos.isEmpty()) {
			return;
		}
		String curDimTabCtrlType = getCurDimTabCtrlType();
		
		getModel().beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField(DIMNUM, new Object[0]);
		vs.addField(DIMNAME, new Object[0]);
		vs.addField(DIMTYPE, new Object[0]);
		for (Map.Entry<Object, String> entry : dimObjInfos.entrySet()) {
			vs.addRow(new Object[] { entry.getKey(), entry.getKey(), curDimTabCtrlType });
		}
		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(DIM_ENTRY, vs);
		getModel().endInit();
		getView().updateView(DIM_ENTRY);

		getModel().setValue(ISDATACHANGE, true);
		getPageCache().put(TAB_ISDATACHANGE + curDimTabCtrlType, "true");
	}
	
	private void delDimEntry2HideEntry(String itemKey) {
		// Only baritem_dim_delete deletes here; del_org reaches this method but does nothing in
		// it.
		if (Objects.equals(BARITEM_DIM_DELETE, itemKey)) {
			EntryGrid dimEntry = (EntryGrid) getControl(DIM_ENTRY);
			int[] selectRows = dimEntry.getSelectRows();
			if (null == selectRows || Objects.equals(0, selectRows.length)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BusiRoleEditPlugin_28", SYSTEM_TYPE, new Object[0]));
				return;
			}
			// Example: selected dim_entry rows with ids 101 and 303 on bos_org remove org_entry
			// rows with those ids and type bos_org, then both selected rows.
			Set<Long> delDimIdSet = new HashSet<Long>(selectRows.length);
			String curDimTabCtrlType = getCurDimTabCtrlType();
			for (int m = 0; m < selectRows.length; m++) {
				DynamicObject curSelect = (DynamicObject) getModel().getValue("dimnum",selectRows[m]);
				if (null == curSelect) {
					continue;
				}
				delDimIdSet.add(curSelect.getLong("id"));
			}
			Set<Integer> delIdxSet = new HashSet<Integer>(delDimIdSet.size());
			DynamicObjectCollection orgEntry = getModel().getEntryEntity("org_entry");
			for (int i = 0; i < orgEntry.size(); i++) {
				DynamicObject orgDyn = orgEntry.get(i);
				if(orgDyn != null && delDimIdSet.contains(orgDyn.getLong(PROP_DIM_NUM_ID)) && 
						Objects.equals(curDimTabCtrlType, orgDyn.getString(PROP_DIM_ENTITYNUM))) {
					delIdxSet.add(i);
				}
			}
			Integer[] temp = delIdxSet.toArray(new Integer[0]); 
			int[] intarray = new int[temp.length]; 
			for(int i=0;i<temp.length;i++) {  
				intarray[i] = temp[i];  
			}
			// org_entry rows go first because the ids are read from the dim_entry rows deleted
			// just after.
			getModel().deleteEntryRows("org_entry", intarray);	
			
			// 选中多少删除多少
			getModel().deleteEntryRows(DIM_ENTRY, selectRows);
			getModel().setValue(ISDATACHANGE, true);
			getPageCache().put(TAB_ISDATACHANGE + curDimTabCtrlType, "true");
		}
	}
	
	private void changeIncludeSubDimEntry2HideEntry(Object newValue, Object oldValue, String propName) {
		// Uses the first selected dim_entry row, copies the value to the matching org_entry row
		// with the same id and current type, and stops at the first match.
		if (VIEWINCLUDESUB.equals(propName)) {
			EntryGrid dimEntry = (EntryGrid) getControl(DIM_ENTRY);
			int[] selectRows = dimEntry.getSelectRows();
			DynamicObject curSelect = (DynamicObject) getModel().getValue("dimnum",selectRows[0]);
			long curSelectId = curSelect.getLong("id");
			String curDimTabCtrlType = getCurDimTabCtrlType();
			DynamicObjectCollection orgEntry = getModel().getEntryEntity("org_entry");
			for (int i = 0; i < orgEntry.size(); i++) {
				DynamicObject orgDyn = orgEntry.get(i);
				if(Objects.equals(curSelectId, orgDyn.getLong(PROP_DIM_NUM_ID)) && 
						Objects.equals(curDimTabCtrlType, orgDyn.getString(PROP_DIM_ENTITYNUM))) {
					getModel().setValue("isincludesuborg_visible", newValue, i);
					
					Boolean newV = (Boolean) newValue;
					Boolean oldV = (Boolean) oldValue;
					// The change field and this tab's flag become true only when old and new
					// values differ.
					boolean changeOrNot = !Objects.equals(newV, oldV);
					getModel().setValue(ISDATACHANGE, changeOrNot);
					getPageCache().put(TAB_ISDATACHANGE + curDimTabCtrlType, String.valueOf(changeOrNot));
					break;
				}
			}
		}
	}
	
	private boolean busiRolePermContentIsNull() {
		int roleCount = getModel().getEntryRowCount("role_entry");
		List<Map<String, String>> permData = funcPermTreeUtil.getCurPermData();
		List<Map<String, String>> disPermData = disFuncPermTreeUtil.getCurPermData();
		// True only when role_entry is empty and both permission helpers report no current data.
		if (Objects.equals(0, roleCount) && (null == permData || permData.isEmpty()) 
				&& (null == disPermData || disPermData.isEmpty())) {
			return true;
		}
		return false;
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// A Yes answer to "save_callback" saves through OperationServiceHelper, then repeats
		// afterDoOperation's post-save steps: saveBizRole, log as "save_callback", dirty flag
		// cleared and a success notice for 3000 ms. A failed operation shows an error and stops.
		if (Objects.equals("save_callback", callBackId) && result.equals(MessageBoxResult.Yes)) {
			DynamicObject dataEntity = getModel().getDataEntity(true);
			if (!OperationServiceHelper.executeOperate("save", "perm_busirole", new DynamicObject[] { dataEntity }, OperateOption.create()).isSuccess()) {
				getView().showErrorNotification(ResManager.loadKDString("保存失败。", "BusiRoleEditPlugin_17", SYSTEM_TYPE, new Object[0]));
				return;
			}

			IDataModel iDataModel = getModel();
			Object number = iDataModel.getValue("number");
			// The id is looked up by number rather than from executeOperate's result. The role
			// number must be unique.
			Map<String, Long> numIdMap = PermBusiRoleHelper.getNumIdMap(Sets.newHashSet(String.valueOf(number)));
			Long busiRoleId = numIdMap.get(number);
			String bizRoleIdStr = String.valueOf(busiRoleId);
			if (!this.saveBizRole(bizRoleIdStr)) {
				return;
			}
			String opbtn = ConstantsHelper.getSave();
			ready2PermLog("save_callback", bizRoleIdStr, opbtn);
			getModel().setDataChanged(false);
			
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BusiRoleEditPlugin_29", SYSTEM_TYPE, new Object[0]), 3000);
		}
	}
}
