/*
 * Lets an administrator edit the functional permissions that are directly disabled for one user,
 * with one tab per permission-control dimension type and one entry row per dimension (for example
 * an organisation). Choosing a tab fills the dim_entry grid. Clicking a row fills the left tree
 * with assignable functions and the right tree with that row's disabled permission lines, first
 * queried from t_perm_disfunperm and then kept in the page cache as an "original" and a "current"
 * copy keyed "dimType|dimId". The add and remove buttons edit only the current copies, while
 * separate cached sets record changed, added, removed and still-empty dimensions, and each handler
 * that changes them writes them back as JSON. Saving starts a realtime background job that
 * receives the page id, and a successful result resets the change markers and trims the cached
 * copies.
 */
package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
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
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DirectDisFunHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.validator.CommonValidator;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Listens to the tab, grid, trees, search boxes, buttons and the user F7 itself; the listener
 * interfaces it implements are what registerListener relies on when it passes this to each
 * control.
 */
public class UserAssignDisFunMultiPlugin extends AbstractFormPlugin
		implements CommonValidator, IBillPlugin, TreeNodeQueryListener, TabSelectListener,
		RowClickEventListener, BeforeF7SelectListener, SearchEnterListener {

	private static final Log logger = LogFactory.getLog(UserAssignDisFunMultiPlugin.class);
	/**
	 * Helper over the page cache for the function permission trees, created in initialize from
	 * this page's cache, so its reads and writes go through the same store as the direct
	 * getPageCache calls below.
	 */
	private FuncPermTreeUtil funcPermTreeUtil;
	/**
	 * Helper over the cache entries this form edits: the ori and cur permission maps, dimInfoMap,
	 * emptyDimMap, addDimSet, removeDimSet and dimDataChangeSet. Handlers below write changed
	 * values back under the same keys with getPageCache().put or putBigObject.
	 */
	private AssignPermCacheUtil assignPermCacheUtil;

	private static final String VALUE_TRUE = "true";
	private static final String DIMNUM_ID = "dimnum_id";
	private static final String BATCH_ASSIGN = "batchAssign";
	/**
	 * Holds the dimension key of the clicked row, such as "bos_org|100", or for several selected
	 * rows a comma list such as "bos_org|100,bos_org|200"; add, remove, search and tree expansion
	 * all read it.
	 */
	private static final String PGCACHE_LASTENTRYROWCLICK = "lastEntryRowClick";
	private static final String PGCACHE_LASTCLICK_DIMTAB = "lastClickDimTab";
	/**
	 * Set to "true" while more than one grid row is selected; right-tree search and node expansion
	 * then use the batchAssign key instead of the row key.
	 */
	private static final String PGCACHE_BATCH_ASSIGN = "batchAssignFlag";
	/**
	 * JSON list of tab keys in "bizObjectNumber|ctrlTypeName" form, in the order the tabs were
	 * added; its first entry is the tab selected after a deletion.
	 */
	private static final String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";
	/**
	 * JSON map from dim type to a map of dimId to "dimId,includeSub,includeSubChanged", for
	 * example "100,1,0" for a row with sub-orgs included and no pending toggle of that flag.
	 */
	private static final String PGCACHE_USER_ASSIGN_DISPERM_INFO = "pgcache_user_assign_dimperm_info";

	/**
	 * Decides whether the form may open: a special-user show parameter of "true" skips every
	 * check, a non-empty unable-info parameter cancels the open and shows that text, and otherwise
	 * the current user must be an administrator or an administrator partner.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		FormShowParameter formShowParameter = e.getFormShowParameter();
		String showFormSpecial = (String) formShowParameter.getCustomParam("FormShowParam_ShowForSpecialUser");
		if ("true".equals(showFormSpecial)) {
			return;
		}
		String unableShowInfo = (String) formShowParameter.getCustomParam("formShowParm_show_unableInfo");
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}
		Long userId = RequestContext.get().getCurrUserId();
		if (!PermissionServiceHelper.isAdminUser(userId) && !PermFormCommonUtil.isAdminPartnerUser(userId)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("你不是管理员,无权限进行此操作",
					"UserAssignDisFunMultiPlugin_0", "bos-permission-formplugin", new Object[0]));
		}
	}

	/**
	 * Builds both cache helpers over this page's cache; the other handlers use funcPermTreeUtil
	 * and assignPermCacheUtil, which are null until this runs.
	 */
	@Override
	public void initialize() {
		super.initialize();
		this.funcPermTreeUtil = new FuncPermTreeUtil(this.getPageCache());
		this.assignPermCacheUtil = new AssignPermCacheUtil(this.getPageCache());
	}

	/**
	 * Passes PermCommonUtil a map naming the entry dim_entry and its field entitydimtype, and
	 * replaces the form's entity type with the one it returns.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		MainEntityType originalEntityType = e.getOriginalEntityType();
		Map<String, String> entryFieldMap = new HashMap<>(8);
		entryFieldMap.put("dim_entry", "entitydimtype");
		MainEntityType newEntityType = PermCommonUtil.getNewEntityType(originalEntityType, entryFieldMap);
		e.setNewEntityType(newEntityType);
	}

	/**
	 * Hooks up the controls this plugin reacts to; both trees share queryTreeNodeChildren and both
	 * search boxes share search, which tell them apart by control key.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab dimTab = this.getControl("dimtab");
		dimTab.addTabSelectListener(this);
		addClickListeners("btn_addnode", "btn_delnode", "adddimtab", "deldimtab");
		addItemClickListeners("tbmain", "toolbar_dim");
		// entryrow click
		EntryGrid entryGrid = this.getControl("dim_entry");
		entryGrid.addRowClickListener(this);

		// func perm left tree
		TreeView allFuncPermTv = this.getControl("tree_allfunctionperm");
		allFuncPermTv.addTreeNodeQueryListener(this);
		// func perm right tree
		TreeView disFuncPermTv = this.getControl("tree_disfunperm");
		disFuncPermTv.addTreeNodeQueryListener(this);

		// search-enter func perm left tree
		Search funcPermSearch = this.getControl("searchap");
		funcPermSearch.addEnterListener(this);

		// search-enter func perm right tree
		Search disFuncPermSearch = this.getControl("disfunpermsearchap");
		disFuncPermSearch.addEnterListener(this);

		// f7
		BasedataEdit userEdit = this.getControl("user");
		userEdit.addBeforeF7SelectListener(this);
	}

	/**
	 * Order matters here: loadUserInfo writes the user field first, because initDimTab reads
	 * user_id to fetch that user's directly disabled dimensions.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long userId = this.loadUserInfo();
		//添加编辑中用户
		FormShowParameter fsp = getView().getFormShowParameter();
		OperationStatus status = fsp.getStatus();
		// In edit status the user is recorded as being edited; release removes the same id when
		// the form closes.
		if(OperationStatus.EDIT.equals(status)){
			UserHelper.addEditingPermUserId(Lists.newArrayList(userId+""));
		} 
		this.loadAdminInfo();
		ItemClassTypeEdit selectDimTypeFields = this.getControl("dimtype");
		PermCommonUtil.buildDimTypeItemClassType(selectDimTypeFields);
		this.initDimTab();
		IFormView view = this.getView();
		// Both tree buttons stay off until a grid row is clicked, since add and remove read the
		// clicked-row key from the page cache.
		view.setEnable(Boolean.FALSE, "btn_addnode", "btn_delnode");
	}

	/**
	 * Builds one tab per dimension type the user already has disabled permissions in, drops types
	 * that are not among the currently valid control types, and caches the tab keys and the
	 * per-type assignment map. With nothing assigned it creates a single organisation tab instead.
	 */
	private void initDimTab() {
		Tab tab = this.getControl("dimtab");
		List<String> allTabKeys = new ArrayList<>(10);

		// 取管理员已被分配的权限
		Long userId = (Long) this.getModel().getValue("user_id");
		Map<String, Map<String, String>> userDirectAssignDisDimMap = DirectDisFunHelper
				.getUserDirectAssignDisPermDim(userId);

		// 取当前有效的权限维度 key：实体编码
		PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(Sets.newHashSet("1"), null, null, null, null);
		// Fetches the currently valid control types keyed by entity number; the user's assigned
		// types are kept below only if they appear among these keys.
		Map<String, PermCtrlType> curValidEntPermCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(permCtrlTypeReq);
		
		// 将原有被分配的维度数据进行一次过滤。保证被过滤掉的维度不展示、不可用
		Map<String, Map<String, String>> userDirectAssignDisDim = new HashMap<>(8);
		for (Map.Entry<String, Map<String, String>> ori : userDirectAssignDisDimMap.entrySet()) {
			String key = ori.getKey();
			Map<String, String> value = ori.getValue();
			if (curValidEntPermCtrlTypeMap.containsKey(key)) {
				userDirectAssignDisDim.put(key, value);
			}
		}
		
		// 单主体环境隐藏相关面板
		boolean isSingleOrg = PermCommonUtil.isSingleOrg();
		if (isSingleOrg) {
			this.getView().setVisible(Boolean.FALSE, "flexpanelap2", "flexpanelap");
		}

		Map<String, String> newDataMap = new HashMap<>(16);
		List<Map<String, Object>> items = new ArrayList<>(10);
		// With no assignments the tab key is built from the bos_org control type as "number|name",
		// the same shape dimTabSelected splits on "|".
		if (userDirectAssignDisDim.isEmpty()) {
			TabPageAp tabPageAp = new TabPageAp();
			DynamicObject orgDimType = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
					"id,name,bizobjectid", new QFilter[] { new QFilter("bizobjectid", "=", "bos_org") });
			String number = orgDimType.getString("bizobjectid.number");
			String name = orgDimType.getString("name");
			tabPageAp.setKey(number + "|" + name);
			tabPageAp.setName(new LocaleString(name));
			items.add(tabPageAp.createControl());
			allTabKeys.add(number + "|" + name);

			Map<String, String> dimInfo = new LinkedHashMap<>(16);
			if (isSingleOrg) { // 单主体将根组织作为新增维度填入并写入缓存
				long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
				DynamicObject rootOrg = BusinessDataServiceHelper.loadSingleFromCache(rootOrgId, "bos_org",
						"id,number,name");
				if (rootOrg != null) {
					String dimNumber = rootOrg.getString("number");
					String dimName = rootOrg.getString("name");
					// The root org gets info "rootId,0,0": sub-orgs not included and no pending
					// toggle of that flag.
					String dimPermInfo = String.join(",", String.valueOf(rootOrgId), "0", "0");
					dimInfo.put(String.valueOf(rootOrgId), dimPermInfo);

					Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
					Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
					Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();

					// Under a single org the root is treated as newly added and empty, so it
					// enters addDimSet, emptyDimMap ("typeName,orgName") and dimInfoMap
					// ("orgNumber,orgName") under the key "number|rootId"; save skips the
					// empty-dimension check in that mode.
					String sourceKey = number + "|" + rootOrgId;
					addDimSet.add(sourceKey);
					emptyDimMap.put(sourceKey, name + "," + dimName);
					dimInfoMap.put(sourceKey, dimNumber + "," + dimName);
					newDataMap.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
					newDataMap.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
					newDataMap.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
				}
			}
			// Registers the type even when its dimension map is empty, so loadDimEntryData finds
			// an entry for this tab.
			userDirectAssignDisDim.put(number, dimInfo);
		} else {
			Set<String> dimKeys = userDirectAssignDisDim.keySet();
			// 取权限控制类型数据
			permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, dimKeys);
			List<PermCtrlType> ctrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
			for (PermCtrlType permCtrlType : ctrlTypeList) {
				String number = permCtrlType.getBizobjectid();
				String name = permCtrlType.getName();
				TabPageAp tabPageAp = new TabPageAp();
				tabPageAp.setKey(number + "|" + name);
				tabPageAp.setName(new LocaleString(name));
				items.add(tabPageAp.createControl());
				allTabKeys.add(number + "|" + name);
			}
		}
		tab.addControls(items);

		// All cache writes go in one put; newDataMap may already carry the root-org entries added
		// above.
		newDataMap.put(PGCACHE_DIMTABKEYS, SerializationUtils.toJsonString(allTabKeys));
		newDataMap.put(PGCACHE_USER_ASSIGN_DISPERM_INFO, SerializationUtils.toJsonString(userDirectAssignDisDim));
		this.getPageCache().put(newDataMap);

		// Reselects the tab clicked before if the page cache still holds it, otherwise the first
		// tab.
		int size = allTabKeys.size();
		if (size > 0) {
			String lastClickTab = this.getPageCache().get(PGCACHE_LASTCLICK_DIMTAB);
			if (StringUtils.isEmpty(lastClickTab)) {
				lastClickTab = allTabKeys.get(0);
			}
			tab.selectTab(lastClickTab);
			tab.activeTab(lastClickTab);
		}
	}

	/**
	 * Only for ordinary opens without the special-user flag: caches the apps the current
	 * administrator is in charge of and, when system authority is enabled, the administrator's
	 * system permissions as a big object; each entry is written only when non-empty.
	 */
	private void loadAdminInfo() {
		IFormView view = this.getView();
		FormShowParameter fsp = view.getFormShowParameter();
		String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
		if (!"true".equals(showFormSpecial)) {
			Long adminUserId = RequestContext.get().getCurrUserId();
			List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
			if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
				this.getPageCache().put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
			}
			boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
			if (enableSysAuthority) {
				Map<String, Map<String, List<String>>> adminSysPerm = AdminPermCache.getAdminSysPerm(adminUserId);
				if (!CollectionUtils.isEmpty(adminSysPerm)) {
					this.getPageCache().putBigObject("pageCache_adminSysPerm",
							SerializationUtils.toJsonString(adminSysPerm));
				}
			}
		}
	}

	/**
	 * Reads the target user id from the paramUserId show parameter, keeps it in the page cache and
	 * writes it to the user field. A missing parameter shows a tip and sets the field to 0, which
	 * save later rejects as an absent user.
	 */
	private long loadUserInfo() {
		IFormView view = this.getView();
		FormShowParameter fsp = view.getFormShowParameter();

		long userId = 0L;
		String strUserId = (String) fsp.getCustomParam("paramUserId");
		if (StringUtils.isEmpty(strUserId)) {
			view.showTipNotification(ResManager.loadKDString("获取授权用户信息失败，请手动选择需要授权的用户。",
					"UserAssignDisFunMultiPlugin_1", "bos-permission-formplugin", new Object[0]));
		} else {
			this.getPageCache().put("paramUserId", strUserId);
			userId = Long.parseLong(strUserId);
		}
		this.getModel().setValue("user", userId);

		// Copies the special-user flag into the page cache as "true".
		String showForSpecialUser = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
		if ("true".equals(showForSpecialUser)) {
			this.getPageCache().put("FormShowParam_ShowForSpecialUser", VALUE_TRUE);
		}
		return userId;
	}

	@Override
	public void tabSelected(TabSelectEvent e) {
		String tabKey = e.getTabKey();
		this.dimTabSelected(tabKey);
	}

	/**
	 * Records the tab, switches the dimtype field and reloads the grid. The previous dimtype is
	 * read before it is overwritten so loadDimEntryData can drop that type's cached left-tree
	 * data. For key "bos_org|Organisation" the type is "bos_org", and only that type shows the
	 * includesuborg column.
	 */
	private void dimTabSelected(String tabKey) {
		this.getPageCache().put(PGCACHE_LASTCLICK_DIMTAB, tabKey);
		String[] tabInfo = tabKey.split("\\|");
		String curDimType = tabInfo[0];
		String oldDimType = (String) this.getModel().getValue("dimtype");
		this.getModel().setValue("dimtype", curDimType);

		if (!"bos_org".equals(curDimType)) {
			this.getView().setVisible(Boolean.FALSE, "includesuborg");
		} else {
			this.getView().setVisible(Boolean.TRUE, "includesuborg");
		}
		this.loadDimEntryData(oldDimType, curDimType);

		this.clickFirstRow();
	}

	/**
	 * Selects row 0 in the grid and in its entry state, then fires the row click so the trees are
	 * built as if the user had clicked it; an empty grid is left alone.
	 */
	private void clickFirstRow() {
		EntryGrid eg = this.getControl("dim_entry");
		int entryCount = getModel().getEntryRowCount("dim_entry");
		if (entryCount > 0) {
			eg.selectRows(0);
			eg.getEntryState().selectRow(0);
			eg.getEntryState().setFocusRow(0);
			eg.entryRowClick(0);
		}
	}

	/**
	 * Clears the previous type's caches, both trees, search state and grid rows, then rebuilds
	 * rows for curDimType from the cached assignment map. A type with no dimensions leaves the
	 * grid empty and the buttons unchanged.
	 */
	private void loadDimEntryData(String oldDimType, String curDimType) {
		this.clearCacheAfterChangeDimTab(oldDimType);
		this.clearTreeView();
		this.clearAllSearchMode();
		IDataModel dataModel = this.getModel();
		dataModel.deleteEntryData("dim_entry");
		Map<String, Map<String, String>> dimAssignInfo = SerializationUtils.fromJsonString(
				this.getPageCache().get(PGCACHE_USER_ASSIGN_DISPERM_INFO), Map.class);
		Map<String, String> curDimInfo = dimAssignInfo.get(curDimType);
		if (!CollectionUtils.isEmpty(curDimInfo)) {
			Set<String> dimIdStr = curDimInfo.keySet();
			List<Long> assignDims = dimIdStr.stream().map(Long::valueOf).collect(Collectors.toList());
			// When only administrator-charged data is to be shown and the current user is an
			// administrator without all-org permission, ids outside the organisations that
			// administrator is in charge of are removed before the lookup.
			if (curDimType.contains("bos_org")) {
				if (PermCommonUtil.isEnableJustShowAdminCharged()) {
					// 仅保留管理员管辖范围内的组织
					long currUserId = RequestContext.get().getCurrUserId();
					if (AdminUserCache.isAdminUser(currUserId + "")) {
						HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl()
								.getAdminChargeOrgAndBizUnit(currUserId);
						if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
							List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
							assignDims.removeIf(k -> !hasPermOrgs.contains(k));
						}
					}
				}
			}

			// Ids the lookup cannot resolve, including those filtered out above, are skipped in
			// the loop below, so the grid holds only dimensions that still exist.
			Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(assignDims, curDimType);

			Map<String, String> dimInfoMap = this.assignPermCacheUtil.getDimInfoMap();
			// Rows are filled in bulk between beginInit and endInit, and the dim_entry view is
			// refreshed afterwards with updateView.
			dataModel.beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField("dimnum", new Object[0]);
			vs.addField("dimname", new Object[0]);
			vs.addField("entitydimtype", new Object[0]);
			vs.addField("includesuborg", new Object[0]);
			for (Map.Entry<String, String> entry : curDimInfo.entrySet()) {
				Long dimId = Long.valueOf(entry.getKey());
				String[] dimInfo = entry.getValue().split(",");

				Dim dim = dimMap.get(dimId);
				if (null == dim) { // 维度数据已不存在或被过滤，跳过
					continue;
				}
				String dimName = dim.getDimName();
				String dimNumber = dim.getDimNumber();
				// Records number and name per key, for example "bos_org|100" to "ORG01,Head
				// office", and the map is written back to the cache after the loop.
				dimInfoMap.put(curDimType + "|" + dimId, dimNumber + "," + dimName);

				// The stored value is split on commas: for "100,1,0" index 1 is "1", so the row's
				// includesuborg box is ticked.
				String includeSubStr = dimInfo[1];
				boolean includeSub = "1".equals(includeSubStr);
				// dimname is later read as a DynamicObject, so both dimnum and dimname are given
				// the id rather than text.
				vs.addRow(dimId, dimId, curDimType, includeSub);
			}
			((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("dim_entry", vs);
			dataModel.endInit();

			this.getPageCache().put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
			this.getView().updateView("dim_entry");
			// The trees are empty after the reload, so both buttons wait for a row click.
			this.getView().setEnable(Boolean.FALSE, "btn_addnode", "btn_delnode");
		}
	}

	/**
	 * Handles three selection sizes. None clears the clicked key, batch flag and trees. One stores
	 * "dimType|dimId", loads the left tree and the row's right tree, and enables both buttons.
	 * Several set the batch flag, store the comma-joined keys and show a right tree under the
	 * batchAssign key that starts empty; only add is enabled, as removeNodeData treats the clicked
	 * key as one row key.
	 */
	@Override
	public void entryRowClick(RowClickEvent e) {
		Object source = e.getSource();
		if (source instanceof EntryGrid) {
			EntryGrid eg = (EntryGrid) source;

			String dimType = (String) this.getModel().getValue("dimtype");

			this.clearAllSearchMode();

			int[] rows = eg.getSelectRows();
			if (rows == null) {
				return;
			}

			boolean showNum = (Boolean) this.getModel().getValue("shownum");
			TreeView tv = this.getControl("tree_allfunctionperm");

			if (rows.length == 0) {
				this.getPageCache().remove(PGCACHE_LASTENTRYROWCLICK);
				this.getPageCache().remove(PGCACHE_BATCH_ASSIGN);
				this.clearTreeView();
				this.getView().setEnable(Boolean.FALSE, "btn_addnode", "btn_delnode");
			} else if (rows.length == 1) {
				this.getPageCache().remove(PGCACHE_BATCH_ASSIGN);

				// The id is read at the event's row, e.getRow(), not from the selected rows array.
				int curRowIndex = e.getRow();
				Long dimId = (Long) this.getModel().getValue(DIMNUM_ID, curRowIndex);

				this.getPageCache().put(PGCACHE_LASTENTRYROWCLICK, dimType + "|" + dimId);

				this.funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
				this.initFuncPermRightTree(dimType, dimId);

				this.getView().setEnable(Boolean.TRUE, "btn_addnode", "btn_delnode");
			} else if (rows.length > 1) {
				this.getPageCache().put(PGCACHE_BATCH_ASSIGN, VALUE_TRUE);
				// Drops the right-tree data left from an earlier batch selection before a fresh
				// batch starts.
				this.getPageCache().removeBigObject(BATCH_ASSIGN);

				this.clearTreeView();

				StringBuilder sourceKey = new StringBuilder();
				for (int row : rows) {
					Long dimId = (Long) this.getModel().getValue(DIMNUM_ID, row);
					sourceKey.append(dimType).append("|").append(dimId).append(",");
				}
				// Removes the trailing comma: rows 100 and 200 of bos_org give
				// "bos_org|100,bos_org|200".
				sourceKey.deleteCharAt(sourceKey.length() - 1);
				this.getPageCache().put(PGCACHE_LASTENTRYROWCLICK, sourceKey.toString());

				this.funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
				// Passing null builds an empty right tree; addNodeData fills the batchAssign entry
				// later.
				this.buildFuncPermRightTree(BATCH_ASSIGN, null);

				this.getView().setEnable(Boolean.TRUE, "btn_addnode");
				this.getView().setEnable(Boolean.FALSE, "btn_delnode");

			}
		}
	}

	/**
	 * Shows one row's disabled permissions. The current copy wins when present; otherwise the
	 * database is queried once and the result seeds both the original and current copies, so later
	 * clicks on the row reuse the edited data. An emptied row is stored as "[]", which is
	 * non-empty text, so it is not queried again.
	 */
	private void initFuncPermRightTree(String dimType, Long dimId) {
		String sourceKey = dimType + "|" + dimId;
		Map<String, Map<String, String>> assignPermOriInfoMap = this.assignPermCacheUtil.getAssignPermOriInfoMap();
		Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();

		Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
		Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");

		List<String> userPermDetailInfos;
		String data = curPermMap.get(sourceKey);

		if (StringUtils.isNotEmpty(data)) {
			userPermDetailInfos = SerializationUtils.fromJsonStringToList(data, String.class);
		} else {
			// queryData has no entry when the user has nothing disabled for this dimension; an
			// empty list is cached in that case.
			Map<String, List<String>> queryData = this.queryUserDimDisFuncPerm(dimType, Lists.newArrayList(dimId));
			userPermDetailInfos = queryData.get(sourceKey);
			if (userPermDetailInfos == null) {
				userPermDetailInfos = new ArrayList<>(10);
			}
			String serialInfo = SerializationUtils.toJsonString(userPermDetailInfos);
			oriPermMap.put(sourceKey, serialInfo);
			curPermMap.put(sourceKey, serialInfo);
			this.getPageCache().putBigObject("assignPermOriInfoMap",
					SerializationUtils.toJsonString(assignPermOriInfoMap));
			this.getPageCache().putBigObject("assignPermCurInfoMap",
					SerializationUtils.toJsonString(assignPermCurInfoMap));
		}

		this.buildFuncPermRightTree(sourceKey, userPermDetailInfos);
	}

	/**
	 * Rebuilds the right tree from permission lines. processData groups the lines into
	 * dataResource, which is drawn under a root node opened only when there are lines, and cached
	 * as a big object under sourceKey; queryTreeNodeChildren and removeNodeData read that cached
	 * copy back.
	 */
	private void buildFuncPermRightTree(String sourceKey, List<String> userPermDetailInfos) {
		TreeView tv = this.getControl("tree_disfunperm");
		tv.deleteAllNodes();
		TreeNode rootNode;
		Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
		if (!CollectionUtils.isEmpty(userPermDetailInfos)) {
			this.funcPermTreeUtil.processData(false, dataResource, userPermDetailInfos);
			rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getAllreadyAssignDesc());
			rootNode.setIsOpened(true);
		} else {
			rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
		}
		tv.addNode(rootNode);

		boolean showNum = (Boolean) this.getModel().getValue("shownum");
		this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
		this.getPageCache().putBigObject(sourceKey, SerializationUtils.toJsonString(dataResource));
	}

	/**
	 * @param dimType
	 * @param dimIds
	 * @return key:dimtype|dimid value:list
	 */
	private Map<String, List<String>> queryUserDimDisFuncPerm(String dimType, List<Long> dimIds) {
		// Loads the user's disabled permission lines for several dimensions of one type in one
		// query and groups them per dimension. Each line holds ten fields joined by four spaces:
		// cloudSeq, cloudNum, cloudId, appSeq, appNum, appId, entityNum, entityName, permItemNum,
		// permItemId. An empty id list returns an empty map without querying; an exception is
		// logged and whatever was collected so far is returned.
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
		// The query and the result keys use element 1 of what getSuitableDimType returns, not the
		// caller's type.
		dimType = suitableDimType[1];
		Map<String, List<String>> result = new HashMap<>(100);

		Long userId = (Long) this.getModel().getValue("user_id");
		DataSet assignPermInfo = null;
		DataSet appInfo = null;
		DataSet cloudInfo = null;
		DataSet finalDs = null;
		try {
			StringBuilder dimIdStr = new StringBuilder();
			// This return is inside try, so finally still runs; all data sets are still null at
			// that point.
			if (CollectionUtils.isEmpty(dimIds)) {
				return result;
			}
			for (Long dimId : dimIds) {
				dimIdStr.append(dimId).append(",");
			}
			// Ids 10 and 20 become "10,20" for the IN clause.
			dimIdStr.deleteCharAt(dimIdStr.length() - 1);

			StringBuilder sb = new StringBuilder();
			// The user id and dimension ids are written into the SQL text, and the dim type is
			// bound as the single ? parameter.
			sb.append(
					"select a.forgid, a.fbizappid, a.fentitytypeid entitynum, pt.fnumber permitemnum, a.fpermitemid from t_perm_disfunperm a ")
					.append("left join t_perm_permitem pt on pt.fid = a.fpermitemid ").append("WHERE a.fuserid = ")
					.append(userId).append(" AND a.fdimtype = ? ")
					.append(" AND a.forgid IN ( ").append(dimIdStr).append(") ");

			assignPermInfo = DB.queryDataSet("queryDimDisFuncPermInfo", DBRoute.permission, sb.toString(),
					new Object[] { dimType });

			sb.setLength(0);
			// Application rows of type '2' are left out; after the left join a permission without
			// a matching app keeps null app fields.
			sb.append("SELECT fid, fnumber appnum, fseq aseq, fbizcloudid FROM t_meta_bizapp WHERE ftype <> '2' ");
			appInfo = DB.queryDataSet("queryAppInfo", DBRoute.meta, sb.toString());

			assignPermInfo = assignPermInfo.leftJoin(appInfo).on("fbizappid", "fid")
					.select(new String[] { "forgid", "fbizappid", "entitynum", "fpermitemid", "permitemnum" },
							new String[] { "appnum", "aseq", "fbizcloudid" })
					.finish();

			sb.setLength(0);
			sb.append("SELECT fid, fnumber cloudnum, fseq cseq FROM t_meta_bizcloud ");
			cloudInfo = DB.queryDataSet("queryCoudInfo", DBRoute.meta, sb.toString());

			// Sorting by forgid puts each dimension's rows together, which the grouping loop below
			// depends on.
			finalDs = assignPermInfo.leftJoin(cloudInfo).on("fbizcloudid", "fid")
					.select(new String[] { "forgid", "fbizcloudid", "fbizappid", "entitynum", "fpermitemid",
							"permitemnum", "appnum", "aseq" }, new String[] { "cloudnum", "cseq" })
					.finish().orderBy(new String[] { "forgid" });

			// The set drops duplicate lines within a dimension before they are sorted.
			Set<String> assignPermDetail = new HashSet<>(100);
			long lastDimId = 0L;
			Map<String, String> entityNumNameMap = this.funcPermTreeUtil.getEntityNumNameMap();
			Map<String, String> allEntityInfoMap = this.funcPermTreeUtil.getAllEntityInfoMap();
			while (finalDs.hasNext()) {
				Row row = finalDs.next();
				Long dimId = row.getLong("forgid");
				// A new forgid flushes the lines collected for the previous one. With rows for ids
				// 10, 10, 20, the first 20 row stores the id-10 lines under "type|10", and the
				// id-20 line is stored after the loop.
				if (lastDimId != dimId && !CollectionUtils.isEmpty(assignPermDetail)) {
					List<String> permItems = assignPermDetail.stream().sorted().collect(Collectors.toList());
					result.put(dimType + "|" + lastDimId, permItems);
					assignPermDetail = new HashSet<>(100);
				}
				String cloudId = row.getString("fbizcloudid");
				String cloudSeq = row.getString("cseq");
				String cloudNum = row.getString("cloudnum");
				String bizAppId = row.getString("fbizappid");
				String bizAppNum = row.getString("appnum");
				String appSeq = row.getString("aseq");
				String entityNum = row.getString("entitynum");
				String entityName = entityNumNameMap.get(entityNum);
				String permItemId = row.getString("fpermitemid");
				String permItemNum = row.getString("permitemnum");

				// Keeps the eight entity-level fields per "appId|entityNum", first seen wins; the
				// map is cached as allEntityInfoMap, which removeNodeData and addNodeData pass to
				// getRealSelectedNode.
				String permInfo = String.join("    ", new String[] { cloudSeq, cloudNum, cloudId, appSeq, bizAppNum,
						bizAppId, entityNum, entityName });
				allEntityInfoMap.putIfAbsent(bizAppId + "|" + entityNum, permInfo);

				String data = String.join("    ", new String[] { cloudSeq, cloudNum, cloudId, appSeq, bizAppNum,
						bizAppId, entityNum, entityName, permItemNum, permItemId });
				lastDimId = dimId;
				assignPermDetail.add(data);
			}

			if (!CollectionUtils.isEmpty(assignPermDetail)) {
				// Stores the last dimension's lines, which the loop itself never flushes.
				List<String> permItems = assignPermDetail.stream().sorted().collect(Collectors.toList());
				result.put(dimType + "|" + lastDimId, permItems);
			}
			this.getPageCache().putBigObject("allEntityInfoMap", SerializationUtils.toJsonString(allEntityInfoMap));
		} catch (Exception e) {
			logger.error("queryUserDimDisFuncPerm error", e);
		} finally {
			PermCommonUtil.closeDataSet(assignPermInfo, appInfo, cloudInfo, finalDs);
		}
		return result;
	}

	/**
	 * The save item runs save; the dimension add item opens the dimension picker.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("baritem_save".equals(itemKey)) {
			this.save();
		} else if ("baritem_dim_add".equals(itemKey)) {
			this.showDimF7();
		}
	}

	/**
	 * Rejects a missing user and saving for oneself. Outside single-org mode any dimension left
	 * with no disabled permissions blocks saving and is named in a tip. The job starts only when
	 * datachangeflag is set or a dimension has pending changes; otherwise success is shown at
	 * once.
	 */
	private void save() {
		Long adminId = RequestContext.get().getCurrUserId();
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		if (user == null || (Long) user.getPkValue() == 0L) {
			this.getView().showErrorNotification(ResManager.loadKDString("当前用户不存在。",
					"UserAssignDisFunMultiPlugin_2", "bos-permission-formplugin", new Object[0]));
		} else {
			Long userId = user.getLong("id");
			if (adminId.equals(userId)) {
				this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。",
						"UserAssignDisFunMultiPlugin_3", "bos-permission-formplugin", new Object[0]));
				return;
			}

			Map<String, String> emptyDimMap = this.assignPermCacheUtil.getEmptyDimMap();
			if (!emptyDimMap.isEmpty()) {
				boolean singleOrg = PermCommonUtil.isSingleOrg();
				if (!singleOrg) {
					Collection<String> values = emptyDimMap.values();
					Iterator<String> iterator = values.iterator();
					if (iterator.hasNext()) {
						// emptyDimMap values are "typeName,dimName", so "Organisation,Sales" fills
						// the tip's first and second placeholders in that order.
						String dimInfo = iterator.next();
						String[] arr = dimInfo.split(",");
						String dimTypeName = arr[0];
						String dimName = arr[1];
						this.getView().showTipNotification(String.format(
								ResManager.loadKDString("%1$s：“%2$s”未分配禁用权限。",
										"UserAssignDisFunMultiPlugin_4", "bos-permission-formplugin", new Object[0]),
								dimTypeName, dimName), 3000);
						return;
					}
				}
			}

			Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
			final boolean dataChange = (Boolean) this.getModel().getValue("datachangeflag");
			if (dataChange || !dimDataChangeSet.isEmpty()) {
				this.dispatch();
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
						"UserAssignDisFunMultiPlugin_5", "bos-permission-formplugin", new Object[0]), 3000);
			}
		}
	}

	/**
	 * Starts the save as a realtime background job in the "bos" app, run as the current user and
	 * org, with a random UUID as its id. The task class gets the app, form, operator, client
	 * details and this page's id; when the progress form closes, closedCallBack receives the
	 * result under task_closeCallback. Any failure is logged and rethrown as a KDBizException.
	 */
	private void dispatch() {
		try {
			JobInfo jobInfo = new JobInfo();
			jobInfo.setRunByLang(Lang.get());
			jobInfo.setAppId("bos");
			jobInfo.setJobType(JobType.REALTIME);
			jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
			jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
			jobInfo.setName("perm-UserAssignDisFunMultiTask job");
			String jobId = UUID.randomUUID().toString();
			jobInfo.setId(jobId);
			logger.info("UserAssignDisFunMultiPlugin.dispatch JobId:{}", jobId);
			jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserAssignDisFunMultiTask");

			Map<String, Object> params = new HashMap<>();
			String formNum = this.getModel().getDataEntityType().getName();
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// The show parameter's app id wins; the app looked up from the form number is the
			// fallback.
			String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum
					: this.getView().getFormShowParameter().getAppId();
			params.put("appId", appId);
			params.put("formNum", formNum);
			params.put("oper_id", RequestContext.get().getCurrUserId());
			params.put("oper_org_id", RequestContext.get().getOrgId());
			params.put("client_type", RequestContext.get().getClient());
			params.put("client_ip", RequestContext.get().getLoginIP());
			params.put("client_name", RequestContext.get().getClient());
			params.put("pageId", this.getPageCache().getPageId());

			jobInfo.setParams(params);
			CloseCallBack closeCallBack = new CloseCallBack(this, "task_closeCallback");

			JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
			jobFormInfo.setCaption(String.format(ResManager.loadKDString("用户直接禁权异步任务的执行",
					"UserAssignDisFunMultiPlugin_6", "bos-permission-formplugin", new Object[0])));
			jobFormInfo.setCloseCallBack(closeCallBack);
			jobFormInfo.setCanBackground(true);
			jobFormInfo.setCanStop(true);
			jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
			JobForm.dispatch(jobFormInfo, this.getView());
		} catch (Exception e) {
			logger.error("UserAssignDisFunMultiPlugin.dispatch error", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
		}
	}

	/**
	 * add dim entry
	 */
	private void showDimF7() {
		// Opens a list of the current tab's dimension type, leaving out dimensions already in the
		// grid. For organisations it adds the filters from getCustomerFilter and, unless the
		// NoAdminChargeOrgFilter cache entry is set, asks the list for the administrator org view.
		// The selection returns through closeCallBack_addDim.
		String dimType = (String) this.getModel().getValue("dimtype");
		if (StringUtils.isEmpty(dimType)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先添加“权限控制类型”页签。",
					"UserAssignDisFunMultiPlugin_7", "bos-permission-formplugin", new Object[0]));
		} else {
			EntryGrid eg = this.getControl("dim_entry");
			DynamicObject[] col = (DynamicObject[]) eg.getEntryData().getDataEntitys();
			List<Long> existDimIds = new ArrayList<>(col.length);

			for (DynamicObject o : col) {
				existDimIds.add(o.getLong(DIMNUM_ID));
			}

			ListShowParameter listForm = ShowFormHelper.createShowListForm(dimType, true);
			ListFilterParameter listFilter = new ListFilterParameter();
			List<QFilter> filters = new ArrayList<>(10);
			if (!CollectionUtils.isEmpty(existDimIds)) {
				filters.add(new QFilter("id", "not in", existDimIds));
			}
			
			String noAdminChargeOrgFilterParam = this.getPageCache().get("NoAdminChargeOrgFilter");
			if ("bos_org".equals(dimType)) {
				listForm.setF7ClickByFilter(true);
				List<QFilter> customerFilter = this.getCustomerFilter();
				filters.addAll(customerFilter);

				if (StringUtils.isEmpty(noAdminChargeOrgFilterParam)) {
					listForm.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
					listForm.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
				}
			}
			listFilter.setQFilters(filters);
			listForm.setListFilterParameter(listFilter);
			listForm.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addDim"));

			this.getView().showForm(listForm);
		}

	}

	/**
	 * Picks one org filter, first match wins: a serialized QFilter cached under
	 * CustomQFilter_DimObjIds, then an id list from CustomFilter_OrgIds or, if that is absent,
	 * CustomFilter_DimObjIds, then the ids passed in the show parameter. An id list that turns out
	 * empty falls through to the next source; with no source the list is empty and no extra filter
	 * applies.
	 */
	private List<QFilter> getCustomerFilter() {
		// 缓存中指定的直接过滤条件
		String dimObjQFilterCache = this.getPageCache().get("CustomQFilter_DimObjIds");
		if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
			List<QFilter> filterList = new ArrayList<>();
			QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
			filterList.add(dimObjQFilter);
			return filterList;
		}
		String customDimObjIds = this.getPageCache().get("CustomFilter_OrgIds");
		if (StringUtils.isEmpty(customDimObjIds)) {
			customDimObjIds = this.getPageCache().get("CustomFilter_DimObjIds");
		}
		if (StringUtils.isNotEmpty(customDimObjIds)) {
			// Ids come from JSON text and may arrive as strings or numbers, so each is parsed
			// through toString.
			List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
			List<Long> dimObjIdList = new ArrayList<>(strDimObjIdList.size());
			for (Object strDimObjId : strDimObjIdList) {
				dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
			}
			List<QFilter> filterList = new ArrayList<>();
			if (dimObjIdList.size() > 0) {
				filterList.add(new QFilter("id", "in", dimObjIdList));
				return filterList;
			}
		}

		// 授权对象设置的过滤条件
		List<String> filterDimObjStrIds = this.getDimObjIdsFromFsp();
		List<QFilter> filterList = new ArrayList<>();
		if (!CollectionUtils.isEmpty(filterDimObjStrIds)) {
			List<Long> filterDimObjIds = filterDimObjStrIds.stream().map(Long::valueOf)
					.collect(Collectors.toList());
			filterList.add(new QFilter("id", "in", filterDimObjIds));
			return filterList;
		}
		return filterList;
	}

	/**
	 * 从formShow参数里拿到授权对象的默认过滤条件
	 */
	public List<String> getDimObjIdsFromFsp() {
		// Splits the comma-separated FormShowParam_dimensionObjIds parameter, skipping empty parts
		// and trimming the rest: "1, 2,,3" gives "1", "2", "3".
		List<String> resultList = new ArrayList<String>();
		String dimObjIds = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds");
		if (StringUtils.isNotEmpty(dimObjIds)) {
			String[] arrDimObjId = dimObjIds.split(",");
			for (String dimObjId : arrDimObjId) {
				if (StringUtils.isEmpty(dimObjId))
					continue;
				dimObjId = dimObjId.trim();
				resultList.add(dimObjId);
			}
		}
		return resultList;
	}

	/**
	 * Runs before the tree buttons act. checkAdminChargeOrg can cancel add or remove. For an
	 * administrator adding on an organisation tab, the clicked key is rebuilt from the grid's
	 * current selection, so addNodeData applies the nodes to every selected row.
	 */
	@Override
	public void beforeClick(BeforeClickEvent e) {
		super.beforeClick(e);
		Object source = e.getSource();
		if (source instanceof Button) {
			Button button = (Button) source;
			String key = button.getKey();
			if ("btn_addnode".equals(key) || "btn_delnode".equals(key)) {
				String opName;
				if ("btn_addnode".equals(key)) {
					opName = ResManager.loadKDString("添加", "UserAssignDisFunMultiPlugin_8",
							"bos-permission-formplugin", new Object[0]);
				} else {
					opName = ResManager.loadKDString("移除", "UserAssignDisFunMultiPlugin_9",
							"bos-permission-formplugin", new Object[0]);
				}

				boolean setCancel = this.checkAdminChargeOrg(this.getView(), opName);

				long currUserId = RequestContext.get().getCurrUserId();
				boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
				boolean isOrgDimType = "bos_org".equals(this.getModel().getValue("dimtype"));
				if (setCancel) {
					e.setCancel(true);
				} else if ("btn_addnode".equals(key)) {
					if (adminUser && isOrgDimType){
						EntryGrid eg = this.getControl("dim_entry");
						int[] selectRows = eg.getSelectRows();
						StringBuilder sourceKey = new StringBuilder();
						String dimType = (String) this.getModel().getValue("dimtype");
						for (int row : selectRows) {
							Long dimId = (Long) this.getModel().getValue(DIMNUM_ID, row);
							sourceKey.append(dimType).append("|").append(dimId).append(",");
						}
						sourceKey.deleteCharAt(sourceKey.length() - 1);
						this.getPageCache().put(PGCACHE_LASTENTRYROWCLICK, sourceKey.toString());
					}
				}
			}
		}
	}

	/**
	 * Vector icons add or delete a tab; buttons add or remove tree nodes. Adding a tab opens
	 * perm_add_auth_scope modally with the existing tab keys under
	 * showFormCustomParam_existCtrlTypes. Deleting a tab is refused while the tab still has grid
	 * rows.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Vector) {
			Vector vector = (Vector) evt.getSource();
			String key = vector.getKey();
			String pageCache_tabKeys = this.getPageCache().get(PGCACHE_DIMTABKEYS);
			if ("adddimtab".equals(key)) {
				FormShowParameter fsp = new FormShowParameter();
				fsp.setFormId("perm_add_auth_scope");
				List<String> tabKeys = new ArrayList<>(1);
				if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
					tabKeys = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
				}
				fsp.setCustomParam("showFormCustomParam_existCtrlTypes", tabKeys);
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				fsp.setHasRight(true);

				fsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addAuthScope"));
				this.getView().showForm(fsp);
			} else if ("deldimtab".equals(key)) {
				List<String> dimTabKeys = SerializationUtils
						.fromJsonString(this.getPageCache().get(PGCACHE_DIMTABKEYS), List.class);
				Tab tab = this.getControl("dimtab");
				String currentTab = tab.getCurrentTab();
				if (StringUtils.isEmpty(currentTab) || CollectionUtils.isEmpty(dimTabKeys)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选中页签。",
							"UserAssignDisFunMultiPlugin_10", "bos-permission-formplugin", new Object[0]));
				} else {
					EntryGrid entryGrid = this.getControl("dim_entry");
					EntryData entryData = entryGrid.getEntryData();
					// When getEntryData returns null nothing happens.
					if (entryData != null) {
						DynamicObject[] dataEntity = (DynamicObject[]) entryData.getDataEntitys();
						if (dataEntity.length != 0) {
							this.getView().showTipNotification(
									ResManager.loadKDString("当前页签下存在分配的权限数据，请先清除权限数据。",
											"UserAssignDisFunMultiPlugin_11", "bos-permission-formplugin",
											new Object[0]),
									2000);
							return;
						}
						this.delDimTab(tab, currentTab);
					}
				}
			}
		} else if (source instanceof Button) {
			Button button = (Button) source;
			String key = button.getKey();
			if ("btn_addnode".equals(key)) {
				// Adding takes the checked nodes of the left, all-functions tree and removing
				// those of the right, disabled tree; nothing checked shows a tip instead.
				TreeView tv = this.getControl("tree_allfunctionperm");
				List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
				if (CollectionUtils.isEmpty(checkedNodeIds)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择功能权限树。",
							"UserAssignDisFunMultiPlugin_12", "bos-permission-formplugin", new Object[0]));
				} else {
					this.addNodeData(tv, checkedNodeIds);
				}
			} else if ("btn_delnode".equals(key)) {
				TreeView tv = this.getControl("tree_disfunperm");
				List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
				if (CollectionUtils.isEmpty(checkedNodeIds)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择已分配权限树。",
							"UserAssignDisFunMultiPlugin_13", "bos-permission-formplugin", new Object[0]));
				} else {
					this.removeNodeData(checkedNodeIds);
				}
			}
		}
	}

	/**
	 * Removes checked nodes from the clicked row's current lines, marking the row changed first.
	 * Checking the root ("-1") removes everything, or only the search results while the right tree
	 * is filtered. Otherwise getRealSelectedNode turns the checked ids into lines using the search
	 * results or the tree data cached under the row key. The list is cached, search mode cleared,
	 * and an emptied row recorded in emptyDimMap so save asks for at least one permission.
	 */
	private void removeNodeData(List<String> checkedNodeIds) {
		Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
		Map<String, String> emptyDimMap = this.assignPermCacheUtil.getEmptyDimMap();

		String sourceKey = this.getPageCache().get(PGCACHE_LASTENTRYROWCLICK);
		dimDataChangeSet.add(sourceKey);
		this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

		Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
		Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");

		List<String> curPermDetail = SerializationUtils.fromJsonStringToList(curPermMap.get(sourceKey),
				String.class);

		// 判断当前树是否处于搜索状态
		List<String> searChPermDetail = new ArrayList<>(10);
		boolean isSearchMode = false;
		String searchModeStr = this.getPageCache().getBigObject("disFuncPermTreeSearchMode");
		if (StringUtils.isNotEmpty(searchModeStr)) {
			isSearchMode = true;
		}

		if (checkedNodeIds.contains("-1")) {
			if (isSearchMode) {
				searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);
				curPermDetail.removeAll(searChPermDetail);
			} else {
				curPermDetail.clear();
			}
		} else {
			Map<String, String> allEntityInfoMap = this.funcPermTreeUtil.getAllEntityInfoMap();

			Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
			if (isSearchMode) {
				searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);
				this.funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
			} else {
				dataResource = SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey),
						Map.class);
			}

			Set<String> selectedPermNode = this.funcPermTreeUtil.getRealSelectedNode(false, dataResource, checkedNodeIds,
					allEntityInfoMap);

			Iterator<String> curPermDetailIterator = curPermDetail.iterator();
			while (curPermDetailIterator.hasNext()) {
				String next = curPermDetailIterator.next();
				if (selectedPermNode.contains(next)) {
					curPermDetailIterator.remove();
				}
			}
			curPermDetail = curPermDetail.stream().sorted().collect(Collectors.toList());
		}

		curPermMap.put(sourceKey, SerializationUtils.toJsonString(curPermDetail));
		this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
		this.getPageCache().removeBigObject("disFuncPermTreeSearchMode");
		if (curPermDetail.size() == 0) {
			// getSelectedDimInfo returns [dimName, typeName] while emptyDimMap stores
			// "typeName,dimName", hence the reversed indexes.
			String[] selectedDimInfo = this.getSelectedDimInfo();
			emptyDimMap.put(sourceKey, selectedDimInfo[1] + "," + selectedDimInfo[0]);
			this.getPageCache().put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
		}

		this.getModel().setValue("datachangeflag", true);
		this.buildFuncPermRightTree(sourceKey, curPermDetail);
	}

	/**
	 * Adds the checked left-tree nodes to every row in the clicked key. Work is done on copies of
	 * the ori and cur maps, and the row-count limit is tested before and after each step; when it
	 * trips the method returns before anything is cached, so the page keeps its previous state. In
	 * batch mode rows not yet loaded are queried first, and a batchAssign entry collects the union
	 * shown in the right tree.
	 */
	private void addNodeData(TreeView tv, List<String> checkedNodeIds) {

		Set<String> sourceKeySet = null;

		Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
		Map<String, String> emptyDimMap = this.assignPermCacheUtil.getEmptyDimMap();

		String sourceKey = this.getPageCache().get(PGCACHE_LASTENTRYROWCLICK);

		// Splitting gives one key for a single row or several in batch mode.
		String[] clickRows = sourceKey.split(",");
		// 如果是批量添加的，需要把原有行的数据缓存到之前的cur和ori缓存中并需要加上标识符;

		List<String> sourceKeyList = Arrays.stream(clickRows).collect(Collectors.toList());
		Map<String, Map<String, String>> assignPermOriInfoMap = this.assignPermCacheUtil.getAssignPermOriInfoMap();
		Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();

		// <tree,</dimtype|id,<ori> </dimtype|id,<cur>>>
		Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
		Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");

		// 避免对原始数据的修改 这里新建temp对象去操作ori和cur
		Map<String, Map<String, String>> assignPermOriInfoMapReplace = new HashMap<>(8);
		assignPermOriInfoMapReplace.putAll(assignPermOriInfoMap);
		Map<String, String> oriPermMapReplace = new HashMap<>(8);
		oriPermMapReplace.putAll(oriPermMap);
		Map<String, String> curPermMapReplace = new HashMap<>(8);
		curPermMapReplace.putAll(curPermMap);

		// 判断添加的权限行是否超过可添加的最大值
		if (this.addTooMuch(curPermMapReplace)) {
			return;
		}

		String dimType = (String) this.getModel().getValue("dimtype");

		// 如果是批量添加的需要计算哪些是没拿过的权限行，拿出来
		if (clickRows.length > 1) {
			List<Long> dimIds = new ArrayList<>(clickRows.length);
			sourceKeySet = new HashSet<>(sourceKeyList);
			// Rows already in the original map were loaded by a click; only the rest are queried.
			// For "bos_org|1,bos_org|2" with row 1 loaded, only id 2 is queried and its lines seed
			// both copies.
			Set<String> hasLoadedPermDims = oriPermMapReplace.keySet();
			sourceKeySet.removeAll(hasLoadedPermDims);
			if (!sourceKeySet.isEmpty()) {
				for (String key : sourceKeySet) {
					dimIds.add(Long.valueOf(key.split("\\|")[1]));
				}
			}
			// 把缺少的权限行查询出来添加到原始数据和当前数据中，查出的key是“dimtype|dimid”
			if (!dimIds.isEmpty()) {
				Map<String, List<String>> queryData = this.queryUserDimDisFuncPerm(dimType, dimIds);
				for (String key : sourceKeySet) {
					List<String> userPermDetailInfos = queryData.get(key);
					if (userPermDetailInfos == null) {
						userPermDetailInfos = new ArrayList<>(10);
					}
					oriPermMapReplace.put(key, SerializationUtils.toJsonString(userPermDetailInfos));
					curPermMapReplace.put(key, SerializationUtils.toJsonString(userPermDetailInfos));
					if (this.addTooMuch(curPermMapReplace)) {
						return;
					}
				}
				// Only newly queried rows extend the original copy, so the extended map is swapped
				// in here.
				assignPermOriInfoMapReplace.put("tree_funcperm", oriPermMapReplace);
			}

			// batchAssign joins the key list so each add below also collects into it; it starts as
			// "[]" if absent and is dropped from the list again before rows are marked changed.
			sourceKeyList.add(BATCH_ASSIGN);
			// 标识符
			sourceKey = BATCH_ASSIGN;
			curPermMapReplace.putIfAbsent(sourceKey, SerializationUtils.toJsonString(new ArrayList<>(10)));

			if (this.addTooMuch(curPermMapReplace)) {
				return;
			}
		}

		List<String> assignPermNodeList = new ArrayList<>(10);
		Map<String, String> allEntityInfoMap = this.funcPermTreeUtil.getAllEntityInfoMap();
		Map<String, String> allPermNodeInfoMap = this.funcPermTreeUtil.getAllPermNodeInfoMap();
		// 左侧树处于搜索模式时，只将搜索结果作为需要授权的数据，直接从缓存中获取搜索结果JsonString-<List<String>datas>
		String searchMode = this.getPageCache().getBigObject("allFuncPermTreeSearchMode");
		// Checking the root ("-1") adds everything in view: the search results in search mode,
		// otherwise every assignable item of every entity.
		if (checkedNodeIds.contains("-1")) {
			// 选择根节点
			if (StringUtils.isNotEmpty(searchMode)) {
				List<String> searChPermDetail = SerializationUtils.fromJsonStringToList(searchMode, String.class);
				for (String dimTypeDimId : sourceKeyList) {
					List<String> curDimPermList = SerializationUtils.fromJsonStringToList(curPermMapReplace.get(dimTypeDimId), String.class);
					Set<String> curDimPermSet = new HashSet<>(curDimPermList);
					curDimPermSet.addAll(searChPermDetail);
					assignPermNodeList = curDimPermSet.stream().sorted().collect(Collectors.toList());
					curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
					if (this.addTooMuch(curPermMapReplace)) {
						return;
					}
				}
			} else {
				// 获取当前可授权的权限项map-<entitynumber,"id1,id2">
				Map<String, String> entityAssignablePermItemMap = this.funcPermTreeUtil.getEntityAssignablePermItemMap();
				// 获取当前系统的权限项map-<id,number>
				Map<String, String> permItemIdNumberMap = this.funcPermTreeUtil.getPermItemIdNumberMap();
				Collection<String> values = allPermNodeInfoMap.values();
				assignPermNodeList = new ArrayList<>(values.size() * 10);
				// cloudSeq cloudNum cloudId appSeq appNum appId entityNum entityName;
				for (String value : values) {
					// Each entity value has eight fields; its assignable item ids, for example
					// "11,12", turn one entity into two ten-field lines ending in each item's
					// number and id.
					String[] arr = value.split("    ");
					String entityNum = arr[6];
					String permItemStr = entityAssignablePermItemMap.get(entityNum);
					// 如果获取到值 那么是可授权的实体，再进行权限项加入操作
					if (StringUtils.isNotEmpty(permItemStr)) {
						String[] permItemIdArr = permItemStr.split(",");
						for (String permItemId : permItemIdArr) {
							String permItemNum = permItemIdNumberMap.get(permItemId);
							// 按照顺序元数据信息拼接上权限项编号+id
							assignPermNodeList.add(String.join("    ", value, permItemNum, permItemId));
						}
					}
				}

				List<String> assignablePermNodeList = assignPermNodeList;
				for (String dimTypeDimId : sourceKeyList) {
					String serialStr = curPermMapReplace.get(dimTypeDimId);
					if (StringUtils.isNotEmpty(serialStr)) {
						// 与已有权限行合并去重
						Set<String> curPermSet = new HashSet<>(SerializationUtils.fromJsonStringToList(serialStr, String.class));
						curPermSet.addAll(assignablePermNodeList);
						// Each row merges only with the assignable list, so in batch mode the rows
						// do not pick up each other's items.
						assignPermNodeList = curPermSet.stream().sorted().collect(Collectors.toList());
					} else {
						assignPermNodeList = assignablePermNodeList.stream().sorted().collect(Collectors.toList());
					}
					curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
					if (this.addTooMuch(curPermMapReplace)) {
						return;
					}
				}
			}
		} else {
			// For ordinary nodes the tree data comes from the search results or from the left
			// tree's data cached under the dim type key, the same entry queryTreeNodeChildren
			// expands; getRealSelectedNode turns the checked ids into permission lines.
			Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
			if (StringUtils.isNotEmpty(searchMode)) {
				// 如果处于搜索模式
				List<String> searChPermDetail = SerializationUtils.fromJsonStringToList(searchMode, String.class);
				this.funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
			} else {
				dataResource = SerializationUtils.fromJsonString(this.getPageCache().getBigObject(dimType), Map.class);
			}
			// 非选根节点 获取选中的权限行
			Set<String> selectedPermNode = this.funcPermTreeUtil.getRealSelectedNode(true, dataResource, checkedNodeIds,
					allEntityInfoMap);
			// 针对所有需要授权的dimType|dimId 都添加上对应选中的权限行
			for (String dimTypeDimId : sourceKeyList) {
				// 之前已授权的权限行
				String data = curPermMapReplace.get(dimTypeDimId);
				Set<String> dataSourceBeans;
				if (StringUtils.isEmpty(data)) {
					dataSourceBeans = new HashSet<>(16);
				} else {
					List<String> dataSource = SerializationUtils.fromJsonStringToList(data, String.class);
					dataSourceBeans = new HashSet<>(dataSource);
				}
				// The set union keeps a line once even if it was already disabled.
				dataSourceBeans.addAll(selectedPermNode);
				assignPermNodeList = dataSourceBeans.stream().sorted().collect(Collectors.toList());
				curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
				if (this.addTooMuch(curPermMapReplace)) {
					return;
				}
			}
		}
		// 确定需要授权的权限行；将ori和cur放入到缓存中
		this.getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMapReplace));
			// Originals are written first; batchAssign is then taken out so only real rows are
			// marked changed.
			sourceKeyList.removeIf(x -> x.equals(BATCH_ASSIGN));
			dimDataChangeSet.addAll(sourceKeyList);
			this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
			assignPermCurInfoMap.put("tree_funcperm", curPermMapReplace);
			this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
			// Rows just given permissions are no longer empty, so they leave emptyDimMap.
			sourceKeyList.forEach(emptyDimMap::remove);
			this.getPageCache().put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
			// After the loops assignPermNodeList holds the list of the last key processed: the
			// single row, or batchAssign in batch mode, which is the list the right tree shows.
			this.buildFuncPermRightTree(sourceKey, assignPermNodeList);

			Search disFuncPermSearch = this.getControl("disfunpermsearchap");
			disFuncPermSearch.setSearchKey("");
			this.getPageCache().removeBigObject("disFuncPermTreeSearchMode");

			// Unchecks the nodes just added in the left tree.
			tv.uncheckNodes(checkedNodeIds);

			this.getModel().setValue("datachangeflag", true);
	}

	/**
	 * Sums the lines of every key, batchAssign included, skipping blank or empty entries. Three
	 * rows of 150,000 lines give 450,000, above the 400,000 limit, so a tip is shown and true
	 * returned; exactly 400,000 is still allowed.
	 */
	private boolean addTooMuch(Map<String, String> dimTypeDimIdAssignPermNodeStrMap) {
		int count = 0;
		for (Map.Entry<String, String> dimTypeDimIdAssignPermNodeStr : dimTypeDimIdAssignPermNodeStrMap.entrySet()) {
			String nowAssignPermNode = dimTypeDimIdAssignPermNodeStr.getValue();
			if (StringUtils.isEmpty(nowAssignPermNode)) {
				continue;
			}
			List<String> nowAssignPermNodeList = SerializationUtils.fromJsonString(nowAssignPermNode, List.class);
			if (null == nowAssignPermNodeList || nowAssignPermNodeList.isEmpty()) {
				continue;
			}
			count += nowAssignPermNodeList.size();

		}
		if (400000 < count) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前用户禁用的权限过多(超过预设上限%s行)，考虑性能问题，不允许继续添加。建议在直接授权中减少授权或将该用户权限清除。",
							"UserAssignDisFunMultiPlugin_14", "bos-permission-formplugin", new Object[] { 400000 }),
					5000);
			return true;
		}
		return false;
	}

	/**
	 * delete dim tab page
	 *
	 * @param tab       tab control
	 * @param delTabKey del tab key
	 */
	private void delDimTab(Tab tab, String delTabKey) {
		// Removes a tab. Its caller here runs it only after checking the grid is empty, so the id
		// list is empty and clearCacheAfterDelDim returns at once. The type's assignment map and
		// tab key are dropped, and the first remaining tab is selected; with none left the grid is
		// cleared and dimtype set to null.
		String[] tabKeyInfoArr = delTabKey.split("\\|");

		Map<String, String> updateCacheMap = new HashMap<>(16);
		String dimType = tabKeyInfoArr[0];
		Map<String, Map<String, String>> userDirectAssignDim = SerializationUtils
				.fromJsonString(this.getPageCache().get(PGCACHE_USER_ASSIGN_DISPERM_INFO), Map.class);

		EntryGrid eg = this.getControl("dim_entry");
		DynamicObject[] col = (DynamicObject[]) eg.getEntryData().getDataEntitys();
		List<String> delDims = new ArrayList<>(col.length);

		for (DynamicObject o : col) {
			long dimId = o.getLong(DIMNUM_ID);
			delDims.add(String.valueOf(dimId));
		}
		this.clearCacheAfterDelDim(delDims);

		userDirectAssignDim.remove(dimType);

		updateCacheMap.put(PGCACHE_USER_ASSIGN_DISPERM_INFO, SerializationUtils.toJsonString(userDirectAssignDim));

		// 删除页签缓存key
		String pageCache_tabKeys = this.getPageCache().get(PGCACHE_DIMTABKEYS);
		List<String> tabKeyList = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
		tabKeyList.remove(delTabKey);
		updateCacheMap.put(PGCACHE_DIMTABKEYS, SerializationUtils.toJsonString(tabKeyList));
		this.getPageCache().put(updateCacheMap);

		// The remembered tab is dropped so initDimTab does not reselect a deleted key.
		this.getPageCache().remove(PGCACHE_LASTCLICK_DIMTAB);
		tab.deleteControls(new String[]{delTabKey});

		if (!tabKeyList.isEmpty()) {
			String firstTabKey = tabKeyList.get(0);
			tab.selectTab(firstTabKey);
			tab.activeTab(firstTabKey);
		} else {
			this.getModel().deleteEntryData("dim_entry");
			this.getModel().setValue("dimtype", null);
		}
	}

	/**
	 * Routes dialog results by action id; a null result, as when a dialog closes without returning
	 * data, is ignored.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		if (null == returnData) {
			return;
		}

		if ("task_closeCallback".equals(actionId)) {
			this.handleTaskCallBack(e.getReturnData());
		} else if ("closeCallBack_addAuthScope".equals(actionId)) {
			this.handleAddAuthScopeCallBack(returnData);
		} else if ("closeCallBack_addDim".equals(actionId)) {
			this.handleAddDimCallBack(returnData);
		}
	}

	/**
	 * Adds picked dimensions as grid rows on the current tab. Each one found gets includesuborg
	 * off, assignment info "id,0,0", entries in addDimSet, emptyDimMap, dimDataChangeSet and
	 * dimInfoMap, and "[]" as both original and current lines, so it counts as a change yet blocks
	 * saving outside single-org mode until given a permission. Ids no longer resolvable are
	 * skipped.
	 */
	private void handleAddDimCallBack(Object returnData) {
		if (returnData instanceof ListSelectedRowCollection) {
			Set<String> addDimSet = this.assignPermCacheUtil.getAddDimSet();
			Map<String, String> emptyDimMap = this.assignPermCacheUtil.getEmptyDimMap();
			Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();

			Map<String, Map<String, String>> assignPermOriInfoMap = this.assignPermCacheUtil.getAssignPermOriInfoMap();
			Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
			Map<String, String> oriFuncPermMap = assignPermOriInfoMap.get("tree_funcperm");
			Map<String, String> curFuncPermMap = assignPermCurInfoMap.get("tree_funcperm");

			Tab tab = this.getControl("dimtab");
			String currentTab = tab.getCurrentTab();
			// Tab key "bos_org|Organisation" gives the type and the display name used in
			// emptyDimMap.
			String[] tabInfoArr = currentTab.split("\\|");
			String dimType = tabInfoArr[0];
			String dimTypeName = tabInfoArr[1];
			Map<String, Map<String, String>> userDirectAssignDisDim = SerializationUtils
					.fromJsonString(this.getPageCache().get(PGCACHE_USER_ASSIGN_DISPERM_INFO), Map.class);
			Map<String, String> curDimTypeAssignInfo = userDirectAssignDisDim.get(dimType);
			ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
			Set<Long> dimIds = new HashSet<>(col.size());
			for (ListSelectedRow row : col) {
				Long dimId = (Long) row.getPrimaryKeyValue();
				dimIds.add(dimId);
			}
			Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIds), dimType);

			Map<String, String> dimInfoMap = this.assignPermCacheUtil.getDimInfoMap();
			this.getModel().beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField("dimnum", new Object[0]);
			vs.addField("dimname", new Object[0]);
			vs.addField("entitydimtype", new Object[0]);
			vs.addField("includesuborg", new Object[0]);
			String sourceKey;
			for (Long dimId : dimIds) {
				Dim dim = dimMap.get(dimId);
				if (null == dim) {
					// 维度数据可能已不存在，跳过
					continue;
				}
				String dimName = dim.getDimName();
				vs.addRow(dimId, dimId, dimType, false);
				curDimTypeAssignInfo.put(String.valueOf(dimId), String.join(",", String.valueOf(dimId), "0", "0"));
				sourceKey = dimType + "|" + dimId;
				addDimSet.add(sourceKey);
				emptyDimMap.put(sourceKey, dimTypeName + "," + dimName);

				dimDataChangeSet.add(sourceKey);
				String dimNumber = dim.getDimNumber();
				dimInfoMap.put(sourceKey, dimNumber + "," + dimName);

				String oriFuncPermStr = SerializationUtils.toJsonString(new ArrayList<>(10));
				oriFuncPermMap.put(sourceKey, oriFuncPermStr);
				curFuncPermMap.put(sourceKey, oriFuncPermStr);
			}
			((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("dim_entry", vs);
			this.getModel().endInit();
			this.getView().updateView("dim_entry");

			Map<String, String> newDataMap = new HashMap<>(16);
			newDataMap.put(PGCACHE_USER_ASSIGN_DISPERM_INFO, SerializationUtils.toJsonString(userDirectAssignDisDim));
			newDataMap.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
			newDataMap.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
			newDataMap.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
			newDataMap.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
			this.getPageCache().put(newDataMap);

			this.getPageCache().putBigObject("assignPermOriInfoMap",
					SerializationUtils.toJsonString(assignPermOriInfoMap));
			this.getPageCache().putBigObject("assignPermCurInfoMap",
					SerializationUtils.toJsonString(assignPermCurInfoMap));

			this.clearTreeView();
			this.clearAllSearchMode();

			this.getView().setEnable(Boolean.FALSE, "btn_addnode", "btn_delnode");
			this.getModel().setValue("datachangeflag", true);

			EntryGrid eg = this.getControl("dim_entry");
			eg.addRowClickListener(this);
			int entryCount = getModel().getEntryRowCount("dim_entry");
			if (entryCount > 0) {
				// 跳转到新增的维度中第一行
				int selRow = entryCount - dimMap.size();
				// New rows are appended, so with 3 existing and 2 added there are 5 rows and row 5
				// - 2 = 3 is the first new one.
				eg.selectRows(selRow);
				eg.getEntryState().selectRow(selRow);
				eg.getEntryState().setFocusRow(selRow);
				eg.entryRowClick(selRow);
			}

		}
	}

	/**
	 * Adds a tab for the "number|name" string returned by perm_add_auth_scope, appends the key to
	 * the tab list, registers an empty dimension map for the type, then selects and activates the
	 * new tab.
	 */
	private void handleAddAuthScopeCallBack(Object returnData) {
		if (returnData instanceof String) {
			String key = (String) returnData;
			String[] returnDataArr = key.split("\\|");
			String tabName = returnDataArr[1];

			TabPageAp tabPageAp = new TabPageAp();
			tabPageAp.setKey(key);
			tabPageAp.setName(new LocaleString(tabName));
			Tab tab = this.getControl("dimtab");
			tab.addTabSelectListener(this);

			List<Map<String, Object>> items = new ArrayList<>(10);
			items.add(tabPageAp.createControl());
			tab.addControls(items);

			String pageCache_tabKeys = this.getPageCache().get(PGCACHE_DIMTABKEYS);
			List<String> tabKeyList = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
			tabKeyList.add(tabPageAp.getKey());

			Map<String, String> newDataCache = new HashMap<>(16);
			newDataCache.put(PGCACHE_DIMTABKEYS, SerializationUtils.toJsonString(tabKeyList));

			Map<String, Map<String, String>> userDirectAssignDisDim = SerializationUtils
					.fromJsonString(this.getPageCache().get(PGCACHE_USER_ASSIGN_DISPERM_INFO), Map.class);
			userDirectAssignDisDim.put(returnDataArr[0], new LinkedHashMap<>(16));
			newDataCache.put(PGCACHE_USER_ASSIGN_DISPERM_INFO,
					SerializationUtils.toJsonString(userDirectAssignDisDim));
			this.getPageCache().put(newDataCache);

			tab.selectTab(key);
			tab.activeTab(key);
		}
	}

	/**
	 * Reads the job's task info when the progress form closes. Nothing happens until the task has
	 * ended; then msgType picks an error notice, a message, or on success a reset of change
	 * markers and caches before the success notice. Other types do nothing, and any exception is
	 * only logged.
	 */
	private void handleTaskCallBack(Object returnData) {
		try {
			if (returnData instanceof Map) {
				Map<String, Object> result = (Map<String, Object>) returnData;
				if (result.containsKey("taskinfo")) {
					String taskInfoStr = (String) result.get("taskinfo");
					if (!StringUtils.isBlank(taskInfoStr)) {
						TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
						if (taskInfo.isTaskEnd()) {
							String data = taskInfo.getData();
							Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
							IFormView view = this.getView();
							String msg = String.valueOf(dataMap.get("msg"));
							String msgType = String.valueOf(dataMap.get("msgType"));
							
							switch (msgType) {
								case "errorNotice" :
									view.showErrorNotification(msg);
									break;
								case "showMess"   :
									view.showMessage(msg);
									break ;
								case "successNotice" :
									//成功时需要将数据改变标识重置为false，否则关闭时仍会提示数据已改变
									this.updateUserDimInfo();
									this.clearCacheAfterSave();
									Integer showTime = (Integer) dataMap.get("showTime");
									view.showSuccessNotification(msg, showTime);
									break;
								default:
									break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("UserAssignDisFunMultiPlugin.handleTaskCallBack error", e);
		}
	}

	/**
	 * After a successful save, clears the third field of each changed dimension's info, so
	 * "100,1,1" becomes "100,1,0", and resets datachangeflag. Each key in dimDataChangeSet is
	 * expected to still have an entry in the assignment map.
	 */
	private void updateUserDimInfo() {
		Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
		Map<String, Map<String, String>> userDirectAssignDim = SerializationUtils
				.fromJsonString(this.getPageCache().get(PGCACHE_USER_ASSIGN_DISPERM_INFO), Map.class);

		for (String sourceKey : dimDataChangeSet) {
			String[] dimInfo = sourceKey.split("\\|");
			String dimType = dimInfo[0];
			String dimId = dimInfo[1];
			Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);
			String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
			permInfoArr[2] = "0";
			curDimTypeAssignInfo.put(dimId, String.join(",", permInfoArr));
		}

		this.getModel().setValue("datachangeflag", false);
		this.getPageCache().put(PGCACHE_USER_ASSIGN_DISPERM_INFO, SerializationUtils.toJsonString(userDirectAssignDim));
	}

	/**
	 * Loads a node's children on expand. The left tree reads data cached under the current dim
	 * type; the right tree reads data cached under the clicked row key, or under batchAssign while
	 * several rows are selected, matching where buildFuncPermRightTree stored it.
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		TreeView tv = (TreeView) e.getSource();
		String nodeId = (String) e.getNodeId();
		String dimType = (String) this.getModel().getValue("dimtype");
		boolean showNum = (Boolean) this.getModel().getValue("shownum");
		switch (tv.getKey()) {
			case "tree_allfunctionperm" :
				String sourceKey = dimType;
				Map<String, Map<String, List<String>>> dataResource = SerializationUtils
						.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
				this.funcPermTreeUtil.commonAddNode(tv,nodeId,dataResource,showNum);
				break;
			case "tree_disfunperm" :
				sourceKey = this.getPageCache().get(PGCACHE_LASTENTRYROWCLICK);
				String batchAssignFlag = this.getPageCache().get(PGCACHE_BATCH_ASSIGN);
				if (StringUtils.isNotEmpty(batchAssignFlag)) {
					sourceKey = BATCH_ASSIGN;
				}
				dataResource = SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey),
						Map.class);
				this.funcPermTreeUtil.commonAddNode(tv,nodeId,dataResource,showNum);
				break;
			default:
				break;
		}
	}

	/**
	 * 功能权限树搜索触发
	 *
	 * @param evt EnterEvent
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		// Filters a tree by entity once a row has been clicked. A line matches when the entity
		// name contains the text or, with numbers shown, the entity number equals it exactly.
		// Blank text leaves search mode and restores the full tree. Matches are cached as search
		// mode, which add and remove use when the root is checked.
		Search source = (Search) evt.getSource();
		String key = source.getKey();
		String text = evt.getText();
		String sourceKey = this.getPageCache().get(PGCACHE_LASTENTRYROWCLICK);
		if (sourceKey == null) {
			return;
		}

		String dimType = (String) this.getModel().getValue("dimtype");
		boolean showNum = (Boolean) this.getModel().getValue("shownum");
		if ("searchap".equals(key)) {
			TreeView tv = this.getControl("tree_allfunctionperm");

			if (StringUtils.isBlank(text)) {
				this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");
				this.funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
			} else {
				Map<String, String> allPermNodeInfoMap = this.funcPermTreeUtil.getAllPermNodeInfoMap();
				Map<String, String> entityAssignablePermItemMap = this.funcPermTreeUtil.getEntityAssignablePermItemMap();
				Map<String, String> permItemIdNumberMap = this.funcPermTreeUtil.getPermItemIdNumberMap();
				Collection<String> values = allPermNodeInfoMap.values();
				List<String> searchInfos = new ArrayList<>(100);
				for (String value : values) {
					String[] arr = value.split("    ");
					String entityName = arr[7];
					String entityNum = arr[6];
					// On the left, a matching entity is expanded into one line per assignable
					// item, the same form addNodeData builds.
					if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
						// 实体信息需要再拼接上对应的可授权权限项
						String permItemStr = entityAssignablePermItemMap.get(entityNum);
						if (StringUtils.isNotEmpty(permItemStr)) {
							String[] permItemIdArr = permItemStr.split(",");
							for (String permItemId : permItemIdArr) {
								String permItemNum = permItemIdNumberMap.get(permItemId);
								searchInfos.add(String.join("    ", value, permItemNum, permItemId));
							}
						}
					}
				}
				this.getPageCache().putBigObject("allFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
				this.funcPermTreeUtil.rebuildTree("tree_allfunctionperm", tv, searchInfos, true, showNum);
			}
		} else if ("disfunpermsearchap".equals(key)) {
			// The right tree searches the batchAssign lines while several rows are selected.
			String flagBatchAssign = this.getPageCache().get(PGCACHE_BATCH_ASSIGN);
			if (StringUtils.isNotEmpty(flagBatchAssign)) {
				sourceKey = BATCH_ASSIGN;
			}
			TreeView tv = this.getControl("tree_disfunperm");
			if (StringUtils.isBlank(text)) {
				this.getPageCache().removeBigObject("disFuncPermTreeSearchMode");
				tv.deleteAllNodes();
				Map<String, Map<String, List<String>>> dataResource = SerializationUtils
						.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);

				// 重建根
				TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
				rootNode.setIsOpened(true);
				tv.addNode(rootNode);
				this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
			} else {
				Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
				String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);

				List<String> curPermDetail;
				if (StringUtils.isNotEmpty(curPermDetailStr)) {
					curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
				} else {
					curPermDetail = new ArrayList<>(10);
				}

				List<String> searchInfos = new ArrayList<>(100);
				for (String value : curPermDetail) {
					String[] arr = value.split("    ");
					// cloudSeq cloudNum cloudId appSeq appNum appId entityNum entityName permItemNum
					// permItemId
					String entityName = arr[7];
					String entityNum = arr[6];
					if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
						searchInfos.add(value);
					}
				}
				this.getPageCache().putBigObject("disFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
				this.funcPermTreeUtil.rebuildTree("tree_disfunperm", tv, searchInfos, true, showNum);

			}
		}
	}

	/**
	 * In this callback only a Yes to continue_close releases the lock and closes the form.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if (callBackId.equals("continue_close")) {
			if (e.getResult() == MessageBoxResult.Yes) {
				this.release();
			}
		}

	}

	// 释放编辑锁和编辑中用户id
	private void release() {
		// Releases the edit lock on this user and the editing-user mark, both only in edit status,
		// then closes the client form.
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		if (user != null) {
			Long userId = user.getLong("id");
			if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
				MutexHelper.release("bos_usergroup_user", "directdisfunmulti", String.valueOf(userId));
				UserHelper.delEditingPermUserId(Lists.newArrayList(userId + ""));
			}
		}
		PermFormCommonUtil.closeClientForm(this.getView());
	}

	/**
	 * With unsaved changes the close is cancelled and a Yes/No prompt shown, and confirmCallBack
	 * finishes the close on Yes; without changes it releases at once.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
		final boolean dataChange = (Boolean) this.getModel().getValue("datachangeflag");
		if (dataChange || !dimDataChangeSet.isEmpty()) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			this.getView().showConfirm(
					ResManager.loadKDString("数据已经改变，是否继续退出？", "UserAssignDisFunMultiPlugin_15",
							"bos-permission-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBacks);
			e.setCancel(true);
		} else {
			this.release();
		}
	}

	/**
	 * Handles includesuborg and shownum changes; each reads the first entry of the change set.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// 回滚‘包含下级’的值时触发的事件直接跳过
		if (this.getPageCache().get("skip") != null) {
			// Reverting includesuborg below calls setValue, which comes back through this handler;
			// the skip flag makes that call return and is consumed by it.
			this.getPageCache().remove("skip");
			return;
		}
		String propName = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();

		// 获取最后一次点击的授权范围
		String sourceKey = this.getPageCache().get(PGCACHE_LASTENTRYROWCLICK);
		
		if ("includesuborg".equals(propName)) {
			boolean setCancel = this.checkAdminChargeOrg(this.getView(),
					ResManager.loadKDString("设置包含下级", "UserAssignDisFunMultiPlugin_16",
							"bos-permission-formplugin", new Object[0]));
			if (setCancel) {
				this.getPageCache().put("skip", VALUE_TRUE);
				this.getModel().setValue("includesuborg", oldValue, rowIndex);
			} else {
				Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
				boolean includeSub = (Boolean) newValue;
				Map<String, Map<String, String>> dimAssignInfo = SerializationUtils.fromJsonString(
						this.getPageCache().get(PGCACHE_USER_ASSIGN_DISPERM_INFO), Map.class);
				String dimType = (String) this.getModel().getValue("dimtype");
				Map<String, String> curDimTypeAssignInfo = dimAssignInfo.get(dimType);
				String dimId = String.valueOf(this.getModel().getValue(DIMNUM_ID, rowIndex));
				// The flag is at index 1, and index 2 flips on each change: "100,0,0" becomes
				// "100,1,1" when ticked and "100,0,0" again when unticked.
				String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");

				// 当前修改包含下级标识
				if (includeSub) {
					permInfoArr[1] = "1";
				} else {
					permInfoArr[1] = "0";
				}
				// 包含下级是否修改过标识，每次修改时翻转
				String includeSubChange = permInfoArr[2];
				if ("0".equals(includeSubChange)) {
					permInfoArr[2] = "1";
				} else {
					permInfoArr[2] = "0";
				}

				curDimTypeAssignInfo.put(dimId, String.join(",", permInfoArr));
				this.getPageCache().put(PGCACHE_USER_ASSIGN_DISPERM_INFO,
						SerializationUtils.toJsonString(dimAssignInfo));

				// The key is built from the edited row, not from the last clicked row.
				dimDataChangeSet.add(dimType + "|" + dimId);
				this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
				this.getModel().setValue("datachangeflag", true);
			}
		} else if ("shownum".equals(propName)) {
			// Changing shownum redraws the left tree from its cached data with the new setting,
			// caching the root under tree_allfunctionperm, and redraws the right tree for the
			// batch or single row key; nothing is redrawn before a row has been clicked.
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			// 如果选择了授权范围，那么需要重新渲染;
			String dimType = (String) this.getModel().getValue("dimtype");
			Map<String, Map<String, List<String>>> dataResource = SerializationUtils
					.fromJsonString(this.getPageCache().getBigObject(dimType), Map.class);

			TreeView tv = this.getControl("tree_allfunctionperm");
			tv.deleteAllNodes();

			TreeNode rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getFuncPerm());
			rootNode.setIsOpened(true);
			tv.addNode(rootNode);

			this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, (Boolean) newValue);
			this.getPageCache().putBigObject("tree_allfunctionperm", SerializationUtils.toJsonString(rootNode));

			String batchAssignFlag = this.getPageCache().get(PGCACHE_BATCH_ASSIGN);

			Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
			Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
			if (StringUtils.isNotEmpty(batchAssignFlag)) {
				String beanStr = curFuncPerm.get("batchAssign");
				List<String> infos = null;
				if (StringUtils.isNotEmpty(beanStr)) {
					infos = SerializationUtils.fromJsonStringToList(beanStr, String.class);
				}
				this.buildFuncPermRightTree(BATCH_ASSIGN, infos);
			} else {
				String[] arr = sourceKey.split("\\|");
				this.initFuncPermRightTree(arr[0], Long.valueOf(arr[1]));
			}
		}

	}

	/**
	 * Before deleting grid rows, checks admin charge and a non-empty selection, then passes the
	 * selected ids to afterDoOperation through the operation option.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		Object source = e.getSource();
		if (!(source instanceof FormOperate)) {
			return;
		}
		FormOperate op = (FormOperate) source;
		String opKey = op.getOperateKey();
		if ("deleteentry_dim".equals(opKey)) {
			String opName = ResManager.loadKDString("删行", "UserAssignDisFunMultiPlugin_17",
					"bos-permission-formplugin", new Object[0]);
			boolean setCancel = this.checkAdminChargeOrg(this.getView(), opName);
			if (setCancel) {
				e.setCancel(true);
			} else {
				List<String> delDimIds = this.getSelectedDimEntry();
				if (CollectionUtils.isEmpty(delDimIds)) {
					this.getView().showTipNotification(ResManager.loadKDString("请勾选需要删除的行。",
							"UserAssignDisFunMultiPlugin_18", "bos-permission-formplugin", new Object[0]));
					e.setCancel(true);
				} else {
					op.getOption().setVariableValue("delDimIds", SerializationUtils.toJsonString(delDimIds));
				}
			}
		}
	}

	/**
	 * After deletion, drops the cached data of the removed dimensions, disables the tree buttons
	 * and clicks the first remaining row if any.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		Object source = e.getSource();
		String operateKey = e.getOperateKey();
		if (source instanceof FormOperate) {
			FormOperate op = (FormOperate) source;
			OperateOption option = op.getOption();
			if ("deleteentry_dim".equals(operateKey) && option.containsVariable("delDimIds")) {
				String delDimIds = (String) option.getVariableValue("delDimIds");
				if (StringUtils.isNotEmpty(delDimIds)) {
					List<String> delDims = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
					this.clearCacheAfterDelDim(delDims);
				}
				this.getView().setEnable(Boolean.FALSE, "btn_addnode", "btn_delnode");
				EntryGrid eg = this.getControl("dim_entry");
				int endIndex = eg.getEntryData().getDataEntitys().length;
				if (endIndex > 0) {
					eg.addRowClickListener(this);
					this.clickFirstRow();
				}
			}
		}
	}

	/**
	 * Returns the dimension ids of the selected grid rows as strings; no selection gives an empty
	 * list.
	 */
	private List<String> getSelectedDimEntry() {
		EntryGrid eg = this.getControl("dim_entry");
		int[] selectRows = eg.getSelectRows();
		List<String> data = new ArrayList<>(selectRows.length);

		for (int selectRow : selectRows) {
			Long dimId = (Long) this.getModel().getValue(DIMNUM_ID, selectRow);
			data.add(String.valueOf(dimId));
		}

		return data;
	}

	/**
	 * Limits the user picker: user id 1 and the ids from getRobotIds are excluded. A serialized
	 * QFilter cached under CustomQFilter_UserIds is added and ends the method; otherwise an id
	 * list under CustomFilter_UserIds, if present, restricts the picker to those ids.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Object source = evt.getSource();
		if (source instanceof BasedataEdit) {
			BasedataEdit bd = (BasedataEdit) source;
			String fieldKey = bd.getFieldKey();
			if (!"user".equals(fieldKey)) {
				return;
			}

			List<QFilter> qList = new ArrayList<>(10);
			QFilter qFilter = new QFilter("id", "!=", 1L);
			qList.add(qFilter);
			qList.add(new QFilter("id", "not in", PermCommonUtil.getRobotIds()));
			((ListShowParameter) evt.getFormShowParameter())
					.setListFilterParameter(new ListFilterParameter(qList, null));
			evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
			if (evt.getFormShowParameter() instanceof ListShowParameter) {

				// 从缓存中获取过滤条件，直接进行过滤
				String userQFilterCache = this.getPageCache().get("CustomQFilter_UserIds");
				if (StringUtils.isNotEmpty(userQFilterCache)) {
					QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
					qList.add(userQFilter);
					((ListShowParameter) evt.getFormShowParameter())
							.setListFilterParameter(new ListFilterParameter(qList, null));
					return;
				}

				String customUserIds = this.getPageCache().get("CustomFilter_UserIds");
				if (StringUtils.isNotEmpty(customUserIds)) {
					List<String> strUserIdList = SerializationUtils.fromJsonString(customUserIds, List.class);
					List<Long> userIdList = new ArrayList<>(strUserIdList.size());
					for (Object strUserId : strUserIdList) {
						userIdList.add(Long.parseLong(strUserId.toString()));
					}
					qList.add(new QFilter("id", "in", userIdList));
					((ListShowParameter) evt.getFormShowParameter())
							.setListFilterParameter(new ListFilterParameter(qList, null));
				}
			}
		}
	}

	/**
	 * Drops the clicked key, the cached left tree, the previous type's tree data and
	 * allPermNodeInfoMap; a null previous type skips that type's entry.
	 */
	private void clearCacheAfterChangeDimTab(String oldDimType) {
		IPageCache pageCache = this.getPageCache();
		// clear last entry row click
		pageCache.remove(PGCACHE_LASTENTRYROWCLICK);

		pageCache.removeBigObject("tree_allfunctionperm");
		if (oldDimType != null) {
			pageCache.removeBigObject(oldDimType);
		}
		pageCache.removeBigObject("allPermNodeInfoMap");

	}

	/**
	 * Empties both trees.
	 */
	private void clearTreeView() {
		TreeView allFuncPermTree = this.getControl("tree_allfunctionperm");
		allFuncPermTree.deleteAllNodes();
		TreeView funcPermTree = this.getControl("tree_disfunperm");
		funcPermTree.deleteAllNodes();
	}

	/**
	 * Clears both search boxes and both search-mode cache entries, so adds and removes act on full
	 * trees again.
	 */
	private void clearAllSearchMode() {
		Search funcPermSearch = this.getControl("searchap");
		funcPermSearch.setSearchKey("");
		this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");

		Search disFuncPermSearch = this.getControl("disfunpermsearchap");
		disFuncPermSearch.setSearchKey("");
		// The right search mode is stored as disFuncPermTreeSearchMode and is what removeNodeData
		// reads.
		this.getPageCache().removeBigObject("disFuncPermTreeSearchMode");
	}

	/**
	 * After a successful save, empties dimDataChangeSet, addDimSet and removeDimSet, and keeps ori
	 * and cur lines only for the keys in the clicked row key, the current lines becoming the new
	 * original. For "bos_org|1,bos_org|2" both rows stay; other rows are queried again on their
	 * next click. datachangeflag is reset and CacheMrg clears its caches.
	 */
	private void clearCacheAfterSave() {
		// clear cache after save successfully
		Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
		Set<String> addDimSet = this.assignPermCacheUtil.getAddDimSet();
		Set<String> removeDimSet = this.assignPermCacheUtil.getRemoveDimSet();

		Map<String, String> newDataCache = new HashMap<>(16);

		Map<String, Map<String, String>> assignPermOriInfoMap = this.assignPermCacheUtil.getAssignPermOriInfoMap();
		Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();

		dimDataChangeSet.clear();
		newDataCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
		addDimSet.clear();
		newDataCache.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
		removeDimSet.clear();
		newDataCache.put("removeDimSet", SerializationUtils.toJsonString(removeDimSet));

		Map<String, String> temp = new HashMap<>(16);
		// 清除其余行的ori和cur信息，仅保留当前选中行
		// 获取当前选中行
		String sourceKey = this.getPageCache().get(PGCACHE_LASTENTRYROWCLICK);
		if (!StringUtils.isEmpty(sourceKey)) {
			Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");
			// 之前点击的可能多于一行
			String[] sourceKeyArr = sourceKey.split(",");
			temp = new HashMap<>(sourceKeyArr.length);
			for (String rowInfo : sourceKeyArr) {
				// temp存的是当前数据，作为新的ori和cur；
				temp.put(rowInfo, curPermMap.get(rowInfo));
			}
		}
		Map<String, String> oriPerm = assignPermOriInfoMap.get("tree_funcperm");
		oriPerm.clear();
		Map<String, String> curPerm = assignPermCurInfoMap.get("tree_funcperm");
		curPerm.clear();
		oriPerm.putAll(temp);
		curPerm.putAll(temp);

		this.getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
		this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));

		this.getPageCache().put(newDataCache);
		// reset datachangeflag
		this.getModel().setValue("datachangeflag", false);
		CacheMrg.clearAllCache();
	}

	/**
	 * Forgets deleted dimensions: each "dimType|dimId" leaves emptyDimMap, addDimSet and
	 * dimDataChangeSet, joins removeDimSet, and loses its lines in every ori and cur tree map and
	 * its assignment info. The form is marked changed and the clicked key, trees and search state
	 * are cleared. An empty list does nothing.
	 */
	private void clearCacheAfterDelDim(List<String> delDims) {
		if (CollectionUtils.isEmpty(delDims)) {
			return;
		}

		this.getModel().setValue("datachangeflag", true);
		String dimType = (String) this.getModel().getValue("dimtype");

		Map<String, Map<String, String>> userDirectAssignDim = SerializationUtils
				.fromJsonString(this.getPageCache().get(PGCACHE_USER_ASSIGN_DISPERM_INFO), Map.class);
		Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);

		Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
		Set<String> addDimSet = this.assignPermCacheUtil.getAddDimSet();
		Map<String, String> emptyDimMap = this.assignPermCacheUtil.getEmptyDimMap();
		Set<String> removeDimSet = this.assignPermCacheUtil.getRemoveDimSet();
		Map<String, Map<String, String>> assignPermOriInfoMap = this.assignPermCacheUtil.getAssignPermOriInfoMap();
		Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
		String sourceKey;
		for (String dimId : delDims) {
			sourceKey = dimType + "|" + dimId;
			emptyDimMap.remove(sourceKey);
			addDimSet.remove(sourceKey);
			dimDataChangeSet.remove(sourceKey);
			removeDimSet.add(sourceKey);

			assignPermOriInfoMap.values().forEach(x -> {
				String s = x.remove(dimType + "|" + dimId);
			});
			assignPermCurInfoMap.values().forEach(x -> {
				String s = x.remove(dimType + "|" + dimId);
			});
			// Drops the right-tree data buildFuncPermRightTree cached under this key.
			this.getPageCache().removeBigObject(dimType + "|" + dimId);
			curDimTypeAssignInfo.remove(dimId);
		}

		Map<String, String> newDataCache = new HashMap<>(16);
		newDataCache.put(PGCACHE_USER_ASSIGN_DISPERM_INFO, SerializationUtils.toJsonString(userDirectAssignDim));
		newDataCache.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
		newDataCache.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
		newDataCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
		newDataCache.put("removeDimSet", SerializationUtils.toJsonString(removeDimSet));
		this.getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
		this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
		this.getPageCache().put(newDataCache);
		this.getPageCache().remove(PGCACHE_LASTENTRYROWCLICK);
		this.clearTreeView();
		this.clearAllSearchMode();
	}

	/**
	 * 
	 * @return array[0]:dimName; array[1]:dimTypeName
	 */
	private String[] getSelectedDimInfo() {
		// Takes the name from the first selected row's dimname value and the type name from the
		// current tab key: "bos_org|Organisation" gives "Organisation".
		EntryGrid eg = this.getControl("dim_entry");
		int[] selectRows = eg.getSelectRows();
		// 默认都是选择一行的 不需要遍历
		String dimName = ((DynamicObject) this.getModel().getValue("dimname", selectRows[0])).getString("name");
		String dimTypeName = ((Tab) this.getControl("dimtab")).getCurrentTab().split("\\|")[1];
		return new String[] { dimName, dimTypeName };
	}
}
