/*
 * Runs a permission form on which an administrator assigns general roles to one user per dimension
 * object (an org or another isolation dimension) and maintains that user's disabled function
 * permissions. Loading flows from afterCreateNewData through refreshForm, which fills the left
 * list_org entry from the user's stored assignments. A row click then lazily fills that row's
 * list_role sub-entry on a shared two-thread pool and copies it into the editable list_role_batch
 * grid. Batch edits are written back into list_role, and the affected dimension ids are recorded
 * in CacheMrg under keys built from the page id. Plugin fields are rebuilt from the page cache in
 * initialize on every request, and saving hands the whole job to an asynchronous task whose result
 * returns through closedCallBack.
 */
package kd.bos.permission.formplugin.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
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
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.MulBasedataEdit;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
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
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

// 综合授权-b)用户-a)分配通用角色
public class UserAssignRolePlugin extends AbstractFormPlugin {

	/**
	 * Static, so every instance of this plugin shares these two threads. Both the role query
	 * batches in getOrgRoleMapMultiTh and the sub-entry fill batches in wrapDimRowsMutiTh run on
	 * it, one after the other, from the calling thread.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UserAssignRolePlugin_Pool", 2);

	/**
	 * Role type column name that the role F7 filter matches with LIKE patterns, so that one role
	 * can carry a comma-separated list of types.
	 */
	private static final String PROP_ROLETYPE = "roletype";
	/**
	 * Resource project passed to every ResManager.loadKDString call in this class.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";

	private static Log logger = LogFactory.getLog(UserAssignRolePlugin.class);

	// 全部功能权限树
	private TreeView allFuncPermTreeView = null;
	// 用户禁用权限设置树
	private TreeView disablePermTreeView = null;

	/**
	 * Drives tree_allperm. initialize rebuilds it on every request, and addListener calls it
	 * straight away, so it must be set before addListener runs.
	 */
	private AllFuncPermTreeUtil allFuncPermTreeUtil = null;
	/**
	 * Drives the disabled-permission tree. It stays null when no left row is selected at
	 * initialize, which is why the remove button listener checks for null. Row clicks and searches
	 * replace it with one bound to the clicked dimension.
	 */
	private UserFuncPermTreeUtil disFuncPermTreeUtil = null;

	/**
	 * Holds the all-function tree as JSON, so it is built only once per page. The shownum change
	 * removes this key to force a rebuild.
	 */
	private static final String PGCACHE_HASINIT_ALLFUNCTREE = "PGCache_hasInitialAllFuncPermTree";

	// 本次打开页面过程中，曾经点击过的组织信息, value为orgId的集合
	public static final String PGCACHE_HASLOAD_ORGIDS = "pageCache_HasLoadOrgIds";
	public static final String BIZOBJID = "perm_userrole";

	/**
	 * Per-dimension tree cache keys are these prefixes plus DELIMITER plus the dimension id, for
	 * example "nodeMap$100". beforeDoOperation removes both entries when a dimension row is
	 * deleted.
	 */
	public static final String PGCACHE_NODEMAP = "nodeMap";
	public static final String PGCACHE_PARENTMAP = "parentMap";
	public static final String DELIMITER = "$";
	public static final String PGCACHE_NODEMAP_PREFIX = "nodeMap" + DELIMITER;
	public static final String PGCACHE_PARENTMAP_PREFIX = "parentMap" + DELIMITER;

	// 默认 org 组织维度
	private String curCtrlType = "";
	/**
	 * Entity number of the current dimension type, resolved by getCtrlTypeEntityNum. It feeds
	 * every dimension query, the F7 list and the close-callback action id.
	 */
	private String curCtrlTypeEntityNum = "";
	/**
	 * Display name of the dimension type, used in captions and in the "not selected" message.
	 */
	private String curCtrlTypeName = null;
	/**
	 * True only when the dimension entity number is bos_org. Org-only columns, the enable filter
	 * and the admin-charge checks all depend on it.
	 */
	private boolean isOrgDimType = true;

	/**
	 * Wraps the page cache. It is created first in initialVariable, because every later step reads
	 * its cached show parameters through it.
	 */
	protected PermPageCacheUtil permPageCacheUtil = null;

	/**
	 * When this key holds a form id, that form replaces the default list form in the add-dimension
	 * F7.
	 */
	private static final String PGCACHE_ORG_F7STYLE = "cache_org_f7style";

	private static final String TABPAGE_DISABLE = "tabpage_disable";

	/**
	 * Field names on perm_userrole_multype read by loadUserRoleInfo: the dimension object, its
	 * type, and the type column used as a filter.
	 */
	private static final String ITEMCLASS = "itemclass";
	private static final String ITEMCLASS_ID = "itemclass_id";
	private static final String ITEMCLASSTYPEFIELD = "itemclasstypefield";

	// 本页面迭代期间(未翻页、刷新)，哪些维度有被更改。 d_pageId格式, d为 mayChangedDimId or
	// disfunMayChangedDimId
	private static final String MAY_CHANGED_DIMID = "mayChangedDimId";
	/**
	 * Together with MAY_CHANGED_DIMID, this forms a key with "_" and the page id. The sets live in
	 * CacheMrg, not the page cache, so static code can read them given only a page id.
	 */
	private static final String DISFUN_MAY_CHANGED_DIMID = "disfunMayChangedDimId";
	// 本页面迭代期间，哪些维度已被加载过,用于避免反复加载相同的数据。
	private static final String LOADED_DIMID = "loadedDimid";

	/**
	 * Keys of the "assign all" and "assign none" controls for include-sub. They are shown only for
	 * a single selected row that has roles, on an org-checked dimension.
	 */
	private static final String ALL_INCLUDE = "all_include";
	private static final String ALL_NOTINCLUDE = "all_notinclude";

	/**
	 * Key of the batch grid's include-sub column. propertyChanged copies its edits into the
	 * includesub field of list_role.
	 */
	private static final String INCLUDESUB_VISIBLE = "includesub_visible";

	/**
	 * initialVariable must come before addListener: the listeners use the tree utilities and the
	 * resolved dimension fields that initialVariable sets up.
	 */
	@Override
	public void initialize() {
		super.initialize();
		initialVariable();
		addListener();
		// 去掉权限有效期
		if (!PermCommonUtil.isEnableValidateTime()) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "starttime_batch", "endtime_batch" });
		}
	}

	/**
	 * Only marks the first dimension row as selected. It does not fire a row click, so the right
	 * side is loaded by selectOrgListRow in reloadAllInfo.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 默认选中第一个维度
		EntryGrid orgList = this.getControl("list_org");
		int orgCount = this.getModel().getEntryRowCount("list_org");
		if (orgCount > 0) {
			orgList.selectRows(0);
		}
	}

	/**
	 * Second half of dimension-row deletion. beforeDoOperation stored the row count and the
	 * selected ids before the rows disappeared, and this method uses them to mark changes.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String opKey = e.getOperateKey();
		if (opKey.equals("deleteentry_org")) {
			// 清空右侧通用角色
			this.getModel().deleteEntryData("list_role_batch");

			// 删除后默认点击第一行
			EntryGrid eg = this.getControl("list_org");
			// Simulates a click on the first remaining row so the batch grid and trees show that
			// row instead of the deleted one.
			eg.entryRowClick(0);

			Object source = e.getSource();
			if (source instanceof FormOperate) {
				FormOperate formOperate = (FormOperate) source;
				// The deleted rows' ids must come from the operation option: once the delete has
				// run, the selection no longer points at them.
				String leftSelDimIds = formOperate.getOption().getVariableValue("leftSelDimIds");
				if (StringUtils.isNotEmpty(leftSelDimIds)) {
					// Deleting a dimension changes both its role assignments (type 1) and its
					// disabled permissions (type 2), so both change sets are marked.
					signMayChangedDimId(SerializationUtils.fromJsonString(leftSelDimIds, List.class), 1,
							this.getPageCache().getPageId());
					signMayChangedDimId(SerializationUtils.fromJsonString(leftSelDimIds, List.class), 2,
							this.getPageCache().getPageId());

				}
			}
			// 如果删除前的行数与删除后行数不一致，则说明发生修改
			String rowCountBeforeDel = permPageCacheUtil.get("pgCache_orgRowCount_beforeDel");
			// The key is present only if at least one row existed before the delete. A differing
			// count, for example 3 before and 2 after, sets the custom changed flag that
			// beforeClosed checks.
			if (StringUtils.isNotEmpty(rowCountBeforeDel)) {
				int listCount = this.getModel().getEntryRowCount("list_org");
				if (listCount != Integer.parseInt(rowCountBeforeDel)) {
					permPageCacheUtil.put("pgCache_custom_datachanged", "true");
				}
				// Removed so the next delete compares against a fresh count instead of this stale
				// one.
				permPageCacheUtil.remove("pgCache_orgRowCount_beforeDel");
			}
		}
	}

	/**
	 * Resolves the dimension context and tree utilities on every request from the page cache. The
	 * first call also seeds the cache from the show parameters.
	 */
	protected void initialVariable() {
		permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());

		// The app number is copied from the show parameter only once. Later requests read the
		// cached copy.
		String filterAppNumCache = permPageCacheUtil.get("FormShowParam_appNum");
		if (StringUtils.isEmpty(filterAppNumCache)) {
			permPageCacheUtil.put("FormShowParam_appNum",
					(String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_appNum"));
		}
		allFuncPermTreeView = (TreeView) this.getControl("tree_allperm");
		disablePermTreeView = (TreeView) this.getControl("tree_disfunperm");

		String appNum = permPageCacheUtil.get("FormShowParam_appNum");
		// The order matters here: getCtrlTypeEntityNum needs curCtrlType, and getCtrlTypeName
		// reads the curCtrlTypeEntityNum field set on the next line, so these three calls cannot
		// be reordered.
		curCtrlType = getCtrlType();
		curCtrlTypeEntityNum = getCtrlTypeEntityNum(curCtrlType);
		curCtrlTypeName = getCtrlTypeName();
		isOrgDimType = "bos_org".equals(curCtrlTypeEntityNum);

		allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, appNum, curCtrlType, null);
		disFuncPermTreeUtil = initialUserFuncPermTreeUtil(appNum, curCtrlType);

		// Seeds an empty JSON set only when the key is missing, so recordLoadedOrgId can always
		// read and extend it.
		Set<String> strOrgIds = null;
		String cacheStr = permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS);
		if (StringUtils.isEmpty(cacheStr)) {
			strOrgIds = new HashSet<String>();
			permPageCacheUtil.put(PGCACHE_HASLOAD_ORGIDS, SerializationUtils.toJsonString(strOrgIds));
		}

		// The dimension type combo gets a single item for the current entity, and the item class
		// property is bound to the same metadata. dim_num then resolves ids against that entity.
		ItemClassTypeEdit icte = this.getControl("dimentitynum");
		List<ComboItem> cboList = new ArrayList<ComboItem>();
		MainEntityType me = EntityMetadataCache.getDataEntityType(curCtrlTypeEntityNum);
		LocaleString displayName = me.getDisplayName();

		ComboItem cbi = new ComboItem(displayName, curCtrlTypeEntityNum);
		cboList.add(cbi);
		icte.setComboItems(cboList);
		icte.selectedStore(cbi);
		ItemClassTypeProp ictp = (ItemClassTypeProp) this.getModel().getProperty("dimentitynum");
		ictp.setItemType(me);

		ItemClassEdit ice = this.getControl("dim_num");
		// For basedata entities, the dim_num field shows the entity's number property instead of
		// its default display.
		if (me instanceof BasedataEntityType) {
			ice.setDisplayProp(((BasedataEntityType) me).getNumberProperty());
		}
	}

	/**
	 * Builds a disabled-permission utility for the currently selected rows, with -1 as the current
	 * org id. It returns null when nothing is selected.
	 */
	private UserFuncPermTreeUtil initialUserFuncPermTreeUtil(String appNum, String permDimType) {
		UserFuncPermTreeUtil userFuncPermTreeUtil = null;
		List<Long> orgIds = getCurSelOrgIds();
		if (orgIds != null && orgIds.size() > 0) {
			userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[] { disablePermTreeView },
					orgIds, appNum, permDimType, -1L);
			userFuncPermTreeUtil.initListener();
		}
		return userFuncPermTreeUtil;
	}

	/**
	 * Reads dim_identity for each selected row in selection order. An empty id becomes -1, and a
	 * failure reading the entry is logged and gives an empty list. Example: rows {0,2} with ids
	 * "100" and "" give [100, -1].
	 */
	private List<Long> getCurSelOrgIds() {
		EntryGrid eg = this.getControl("list_org");
		int[] rows = eg.getSelectRows();
		if (rows == null || rows.length == 0) {
			return new ArrayList<Long>();
		}
		int rowsLength = rows.length;
		List<Long> orgIds = new ArrayList<Long>(rowsLength);
		DynamicObjectCollection dimEntry = null;
		try {
			dimEntry = this.getModel().getEntryEntity("list_org");
		} catch (Exception e) {
			logger.error(e);
			return new ArrayList<Long>();
		}

		for (int i = 0; i < rowsLength; i++) {
			String strOrgId = dimEntry.get(rows[i]).getString("dim_identity");
			Long orgId = null;
			if (StringUtils.isNotEmpty(strOrgId)) {
				orgId = Long.parseLong(strOrgId);
			} else {
				orgId = -1L;
			}
			orgIds.add(orgId);
		}
		return orgIds;
	}

	/**
	 * Builds the filter for the add-dimension F7, taking the first source that is set. First comes
	 * a serialized QFilter in the page cache, then a cached id list, then the dimensionObjIds show
	 * parameter. Otherwise it falls back to getOrgRangeByAdmin for bos_org, or no filter at all.
	 */
	protected List<QFilter> getLeftEntryFilter() {
		QFilter enableFilter = null;
		// 只有组织维度需要过滤禁用状态的数据
		if (isOrgDimType) {
			enableFilter = new QFilter("enable", "=", true);
		}

		String dimObjQFilterCache = permPageCacheUtil.get("CustomQFilter_DimObjIds");
		if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
			List<QFilter> filterList = new ArrayList<QFilter>();
			QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
			if (enableFilter != null) {
				filterList.add(enableFilter);
			}
			filterList.add(dimObjQFilter);
			return filterList;
		}

		// The org id list wins over the generic dimension id list. An id list that parses to no
		// ids falls through to the show-parameter ids below.
		String customDimObjIds = permPageCacheUtil.get("CustomFilter_OrgIds");
		if (StringUtils.isEmpty(customDimObjIds)) {
			customDimObjIds = permPageCacheUtil.get("CustomFilter_DimObjIds");
		}
		// Example: the cached value ["100","200"] on an org dimension gives [enable = true, id in
		// (100, 200)].
		if (StringUtils.isNotEmpty(customDimObjIds)) {
			@SuppressWarnings("unchecked")
			List<String> strDimObjIdList = (List<String>) SerializationUtils.fromJsonString(customDimObjIds,
					List.class);
			int strDimObjIdListSize = strDimObjIdList.size();
			List<Long> dimObjIdList = new ArrayList<Long>(strDimObjIdListSize);
			for (Object strDimObjId : strDimObjIdList) {
				dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
			}
			List<QFilter> filterList = new ArrayList<QFilter>();
			if (enableFilter != null) {
				filterList.add(enableFilter);
			}
			if (dimObjIdList != null && dimObjIdList.size() > 0) {
				filterList.add(new QFilter("id", "in", dimObjIdList));
				return filterList;
			}
		}

		List<String> filterDimObjIds = getDimObjIdsFromFsp();
		List<QFilter> filterList = new ArrayList<QFilter>();
		// With no ids from the show parameter, org dimensions use the admin range hook and all
		// other dimensions are left unfiltered.
		if (filterDimObjIds == null || filterDimObjIds.isEmpty()) {
			if (curCtrlTypeEntityNum.equals("bos_org")) {
				return getOrgRangeByAdmin();
			} else {
				return new ArrayList<QFilter>();
			}
		}
		if (enableFilter != null) {
			filterList.add(enableFilter);
		}
		filterList.add(new QFilter("id", "in", filterDimObjIds));
		return filterList;
	}

	/**
	 * Handles two callbacks. The add-dimension F7 uses the dimension entity number as its action
	 * id, and the async save job uses "taskcloseback".
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (curCtrlTypeEntityNum.equals(actionId)) {
			if (e.getReturnData() instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
				// Keyed by id, so a dimension returned twice produces only one row.
				Map<Long, String> dimObjIds = new HashMap<Long, String>();
				col.stream().forEach(row -> {
					Long dimObjId = null;
					Object primaryKeyValue = row.getPrimaryKeyValue();
					// The list can return the primary key as a Long or in another form. Anything
					// other than a Long is parsed from its string value.
					if (primaryKeyValue instanceof Long) {
						dimObjId = (Long) row.getPrimaryKeyValue();
					} else {
						dimObjId = Long.parseLong(primaryKeyValue.toString());
					}
					String name = row.getName();
					dimObjIds.put(dimObjId, name);
				});
				fillLeftEntry(dimObjIds);
				// 初始化右侧通用角色分配
				int orgCount = this.getModel().getEntryRowCount("list_org");
				// The new rows are appended, so the last index is the last added dimension.
				// Selecting it loads its roles into the batch grid.
				int curIndex = orgCount - 1;
				selectOrgListRow(curIndex);
			}
		} else if (kd.bos.dataentity.utils.StringUtils.equals(actionId, "taskcloseback")) {
			taskCallBack(e.getReturnData());
		}
	}

	/**
	 * Processes the async save result. The return data must be a Map holding a "taskinfo" JSON
	 * string; anything else is ignored, and nothing happens until the task reports that it has
	 * ended.
	 */
	private void taskCallBack(Object returnData) {
		if (returnData == null) {
			return;
		}
		if (returnData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) returnData;
			if (!result.containsKey("taskinfo")) {
				return;
			}
			String taskInfoStr = (String) result.get("taskinfo");
			if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
				TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
				if (taskInfo.isTaskEnd()) {
					String data = (String) taskInfo.getData();
					// The task's data is JSON with msg, msgType and, for success, showTime. An
					// unrecognised msgType shows nothing.
					Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
					IFormView view = this.getView();

					String msg = String.valueOf(dataMap.get("msg"));
					String msgType = String.valueOf(dataMap.get("msgType"));
					switch (msgType) {
					case "errorNotice":
						view.showErrorNotification(msg);
						break;
					case "successNotice":
						// On success both change markers are cleared, the model dirty flag and the
						// custom page-cache flag, so closing no longer asks for confirmation.
						this.getModel().setDataChanged(false);
						// 清除数据已修改的标识
						permPageCacheUtil.remove("pgCache_custom_datachanged");
						// 记录操作日志
						IDataModel dataModel = this.getModel();
						// The operation log names the edited user by name and id and records which
						// form did the change.
						DynamicObject u = (DynamicObject) dataModel.getValue("user");
						Long uId = (Long) u.getPkValue();
						String userName = u.getString("name");
						String formNum = dataModel.getDataEntityType().getName();
						PermFormCommonUtil.addLog(ResManager.loadKDString("用户分配通用角色", "UserAssignRolePlugin_0", SYSTEM_TYPE),
								ResManager.loadKDString("对用户：", "UserAssignRolePlugin_1", SYSTEM_TYPE) + userName + "(id = "
										+ uId + ") " + ResManager.loadKDString("用户分配通用角色", "UserAssignRolePlugin_0", SYSTEM_TYPE)
										+ "，" + ResManager.loadKDString("操作成功。", "UserAssignRolePlugin_2", SYSTEM_TYPE),
								formNum);
						Integer showTime = (Integer) dataMap.get("showTime");
						view.showSuccessNotification(msg, showTime);
						break;
					case "confirmRobotUser":
						// The confirm uses callback id "robotUser" and OK/Cancel buttons. Its
						// answer arrives in confirmCallBack.
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("robotUser", this);
						view.showConfirm(
								ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权，是否删除？",
										"UserAssignRolePlugin_3", SYSTEM_TYPE),
								MessageBoxOptions.OKCancel, confirmCallBacks);
						break;
					}
				}
			}
		}
	}

	/**
	 * Sorts in place ascending, then returns a reversed copy, so the result is descending and the
	 * argument is left sorted ascending. Example: [2,0,5] gives [5,2,0]. Deleting rows from the
	 * highest index down keeps the lower indexes valid.
	 */
	public int[] sortInt(int[] arrays) {
		Arrays.sort(arrays);
		int[] arr = new int[arrays.length];
		for (int i = arrays.length - 1; i >= 0; i--) {
			arr[arrays.length - 1 - i] = arrays[i];
		}
		return arr;
	}

	/**
	 * Overridable hook that puts newly chosen dimensions into the left entry.
	 */
	protected void fillLeftEntry(Map<Long, String> selDimObjInfos) {
		fillDimEntryList(selDimObjInfos);
	}

	/**
	 * Overridable key of the left entry. refreshForm disables this control for single-org
	 * dimension systems.
	 */
	protected String getLeftEntryControlKey() {
		return "list_org";
	}

	/**
	 * Wires every control event. The click and item-click registrations make these buttons and
	 * toolbars also reach beforeClick and beforeItemClick, where the admin-charge checks run.
	 */
	public void addListener() {
		allFuncPermTreeUtil.initListener();
		addClickListeners("btn_add_disable", "btn_remove_disable");
		addItemClickListeners("toolbar_org", "tab_assign_roleperm");

		BasedataEdit userEdit = this.getControl("user");
		// Limits the user picker. A cached serialized filter wins, then a cached id list; each
		// replaces the list filter and returns. Only when neither is set are robot users excluded.
		userEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				// 如果有机构范围过滤，这里不用添加
				evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", true);
				if (evt.getFormShowParameter() instanceof ListShowParameter) {
					List<QFilter> qList = new ArrayList<QFilter>();
					String userQFilterCache = permPageCacheUtil.get("CustomQFilter_UserIds");
					if (StringUtils.isNotEmpty(userQFilterCache)) {
						QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
						qList.add(userQFilter);
						((ListShowParameter) evt.getFormShowParameter())
								.setListFilterParameter(new ListFilterParameter(qList, null));
						return;
					}
					String customUserIds = getPageCache().get("CustomFilter_UserIds");
					// 如果业务开放页面层的接口传值，则过滤参数包含此用户id
					if (StringUtils.isNotEmpty(customUserIds)) {
						@SuppressWarnings("unchecked")
						List<String> strUserIdList = (List<String>) SerializationUtils.fromJsonString(customUserIds,
								List.class);
						int strUserIdListSize = strUserIdList.size();
						List<Long> userIdList = new ArrayList<Long>(strUserIdListSize);
						for (Object strUserId : strUserIdList) {
							userIdList.add(Long.parseLong(strUserId.toString()));
						}
						qList.add(new QFilter("id", "in", userIdList));
						((ListShowParameter) evt.getFormShowParameter())
								.setListFilterParameter(new ListFilterParameter(qList, null));
						return;
					}

					List<Long> robotIds = PermCommonUtil.getRobotIds();
					evt.getCustomQFilters().add(new QFilter("id", "not in", robotIds));
				}
			}
		});

		Search search = this.getControl("searchap");
		search.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent se) {
				// An empty search rebuilds the full tree and leaves search mode. Any other text
				// switches the tree to filtered results and flags search mode in the page cache.
				String searchText = se.getText();
				// 如果搜索内容为空，则恢复最初状态。
				if (StringUtils.isEmpty(searchText)) {
					initialAllFuncPermTree(true);
					permPageCacheUtil.remove("isSearchMode");
					return;
				}
				permPageCacheUtil.put("isSearchMode", "true");
				allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, null);
			}
		});

		Toolbar toolbarMain = this.getControl("toolbarap");
		toolbarMain.addItemClickListener(new ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				// Saving runs only from this toolbar item, and it goes through the async job in
				// dispatch.
				if (itemKey.equals("baritem_save")) {
					save2();
				}
			}
		});

		Toolbar orgToolBar = this.getControl("toolbar_org");
		orgToolBar.addItemClickListener(new ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				if (itemKey.equals("baritem_org_add")) {
					// Collects the ids already on the left so the F7 hides them. Rows with an
					// empty id leave a null slot in the array.
					int entryListCount = getModel().getEntryRowCount("list_org");
					Long[] arrDimObjId = new Long[entryListCount];
					DynamicObjectCollection entryEntity = getModel().getEntryEntity("list_org");
					for (int i = 0; i < arrDimObjId.length; i++) {
						String strDimObjId = entryEntity.get(i).getString("dim_identity");
						if (StringUtils.isNotEmpty(strDimObjId)) {
							Long dimObjId = Long.parseLong(strDimObjId);
							arrDimObjId[i] = dimObjId;
						}
					}
					ListShowParameter lsp = ShowFormHelper.createShowListForm(curCtrlTypeEntityNum, true);

					List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
					List<QFilter> rangeFilterList = getLeftEntryFilter();

					// Org dimensions ask the list for admin-scoped orgs and the admin org view
					// type.
					if (isOrgDimType) {
						// 组织维度需要标识反写
						lsp.setCustomParam("isOrgBaseAdmin", true);
						lsp.setCustomParam("isAddChargeOrgFilter", true);
						lsp.setCustomParam("showAdminOrgViewType", true);
					}
					qFilters.addAll(rangeFilterList);

					// The action id is the entity number, which closedCallBack matches to
					// recognise this F7.
					lsp.setCloseCallBack(new CloseCallBack(UserAssignRolePlugin.this, curCtrlTypeEntityNum));
					lsp.setCaption(curCtrlTypeName);
					lsp.setHasRight(true);
					qFilters.add(new QFilter("id", "not in", arrDimObjId));
					lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
					// When cached, a custom form id replaces the list form for the dimension F7.
					String orgF7Style = permPageCacheUtil.get(PGCACHE_ORG_F7STYLE);
					if (StringUtils.isNotEmpty(orgF7Style)) {
						lsp.setFormId(orgF7Style);
					}
					lsp.setF7ClickByFilter(true);
					getView().showForm(lsp);
				}
			}
		});

		Tab tab = this.getControl("tab_assign_roleperm");
		tab.addItemClickListener(new ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				String operationKey = evt.getOperationKey();
				// Handles the role tab's toolbar: add roles through the hidden F7 field, delete
				// selected batch rows, or set include-sub for all roles.
				if ("tabpage_assign_role_batch".equals(itemKey)) {
					if ("baritem_role_add_batch".equals(operationKey)) {
						roleHelp("list_role_batch", "role_identity_batch", "help_role_batch");
					} else if ("baritem_role_delete_batch".equals(operationKey)) {
						EntryGrid eg = getControl("list_role_batch");
						int[] selectCounts = eg.getEntryState().getSelectedRows();
						if (selectCounts == null || selectCounts.length == 0) {
							getView().showTipNotification(ResManager.loadKDString("请选中一行后再进行操作。",
									"UserAssignRolePlugin_4", SYSTEM_TYPE));
							return;
						}
						// Deleting from the highest index down keeps the indexes still to be
						// deleted valid.
						selectCounts = sortInt(selectCounts);
						for (int selectCount : selectCounts) {
							// The role id is read before its row is deleted, so the matching row
							// in list_role can still be found.
							String roleBatId = (String) getModel().getValue("role_identity_batch", selectCount);
							int roleCount = getModel().getEntryRowCount("list_role_batch");
							if (roleCount != 0) {
								getModel().deleteEntryRow("list_role_batch", selectCount);
								EntryGrid orgs = getControl("list_org");
								int[] selectOrgs = orgs.getEntryState().getSelectedRows();
								// Removes the same role from list_role only when exactly one
								// dimension row is selected.
								if (selectOrgs.length > 0 && selectOrgs.length <= 1) {
									DynamicObjectCollection orgDcs = getModel().getDataEntity()
											.getDynamicObjectCollection("list_org");
									DynamicObjectCollection roles = orgDcs.get(selectOrgs[0])
											.getDynamicObjectCollection("list_role");
									// Makes that dimension row current, so role_identity and
									// list_role below refer to its sub-entry.
									getModel().setEntryCurrentRowIndex("list_org", selectOrgs[0]);

									// Walks backwards, so deleting a row does not shift the rows
									// not yet checked.
									for (int j = roles.size() - 1; j >= 0; j--) {
										String roleId = (String) getModel().getValue("role_identity", j);
										if (roleBatId.equals(roleId)) {
											getModel().deleteEntryRow("list_role", j);
										}
									}
									DynamicObjectCollection roleVisibleList = getModel()
											.getEntryEntity("list_role_batch");
									// Once the batch grid is empty there is nothing left to apply
									// "all" or "none" to, so both controls are hidden.
									if (CollectionUtils.isEmpty(roleVisibleList)) {
										UserAssignRolePlugin.this.getView()
												.setVisible(false, new String[] { UserAssignRolePlugin.ALL_INCLUDE });
										UserAssignRolePlugin.this.getView().setVisible(false,
												new String[] { UserAssignRolePlugin.ALL_NOTINCLUDE });
									}
								}
							}
						}

						// 标识该维度id有改变,删除记录
						List<String> leftSelDimIds = getLeftSelDimIds();
						signMayChangedDimId(leftSelDimIds, 1, getPageCache().getPageId());
					} else if ("all_include".equals(operationKey)) {
						setAllInclude(true);
					} else if ("all_notinclude".equals(operationKey)) {
						setAllInclude(false);
					}
				}
			}

			// The roles already in the batch list, read again on each roleHelp. The F7 listener is
			// added on the first roleHelp only and reads them when the list opens.
			private Set<String> rowIdSet;
			private boolean roleF7Listening;

			// Opens a multi-select role F7 through the hidden help field. The result arrives in
			// propertyChanged as help_role_batch. A left row must be selected first.
			private void roleHelp(String listId, String fieldRoleKey, String helpFieldKey) {

				EntryGrid eg = getControl("list_org");
				int[] selIndexs = eg.getEntryState().getSelectedRows();
				if (selIndexs == null || (null != selIndexs && selIndexs.length == 0)) {
					getView().showErrorNotification(
							ResManager.loadKDString("当前未选择“%s”。", "UserAssignRolePlugin_5", SYSTEM_TYPE, curCtrlTypeName));
					return;
				}
				// 获取已分配的角色id，以便在批量授权中进行过滤，已有的角色不会出现在F7的选择中
				rowIdSet = PermFormCommonUtil.getAllListIdSet(getModel(), listId, fieldRoleKey);

				// Clearing the help field inside beginInit and endInit avoids a propertyChanged
				// event, so stale roles are not added again.
				getModel().beginInit();
				getModel().setValue(helpFieldKey, null);
				getModel().endInit();

				MulBasedataEdit f7 = (MulBasedataEdit) getView().getControl(helpFieldKey);
				// After the first call the listener is already attached. It reads rowIdSet when
				// the F7 opens, so later calls only need to click.
				if (roleF7Listening) {
					f7.click();
					return;
				}
				roleF7Listening = true;
				f7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
					@Override
					public void beforeF7Select(BeforeF7SelectEvent e) {
						// Copies this form's custom parameters onto the F7. This is how
						// FormShowParam_FilterRoleType, read below, reaches it.
						e.getFormShowParameter().setCustomParams(getView().getFormShowParameter().getCustomParams());
						e.getCustomQFilters().add(new QFilter("id", "not in", rowIdSet));
						// 仅增加基本的角色状态过滤
						List<QFilter> filterList = new ArrayList<QFilter>();
						QFilter enableFilter = new QFilter("enable", "=", true);
						filterList.add(enableFilter);
						((ListShowParameter) e.getFormShowParameter())
								.setListFilterParameter(new ListFilterParameter(filterList, null));

						// A cached serialized role filter wins over the id list and the role type
						// filter.
						String roleQFilterCache = permPageCacheUtil.get("CustomQFilter_RoleIds");
						if (StringUtils.isNotEmpty(roleQFilterCache)) {
							QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
							filterList.add(roleQFilter);
							((ListShowParameter) e.getFormShowParameter())
									.setListFilterParameter(new ListFilterParameter(filterList, null));
							return;
						}

						String customRoleIds = permPageCacheUtil.get("CustomFilter_RoleIds");

						if (StringUtils.isNotEmpty(customRoleIds)) {
							List<String> strRoleIdList = (List<String>) SerializationUtils.fromJsonString(customRoleIds,
									List.class);
							if (!CollectionUtils.isEmpty(strRoleIdList)) {
								filterList.add(new QFilter("id", "in", strRoleIdList));
								((ListShowParameter) e.getFormShowParameter())
										.setListFilterParameter(new ListFilterParameter(filterList, null));
								return;
							}
						}

						// Each role type t matches as the whole value or as one item of a comma
						// list, through the patterns t, t,%, %,t and %,t,%. Example: "1,3" gives
						// an OR of both pattern sets. Empty items are skipped.
						String filterRoleTypes = (String) e.getFormShowParameter()
								.getCustomParam("FormShowParam_FilterRoleType");
						List<QFilter> roleTypeQFilters = new ArrayList<>();
						roleTypeQFilters.add(enableFilter);
						if (StringUtils.isNotEmpty(filterRoleTypes)) {
							String[] arrFilterRoleType = filterRoleTypes.split(",");
							QFilter roleTypeQFilter = null;
							for (int i = 0; i < arrFilterRoleType.length; i++) {
								if (StringUtils.isEmpty(arrFilterRoleType[i])) {

									continue;
								}
								QFilter temp = new QFilter(PROP_ROLETYPE, "like", arrFilterRoleType[i])
										.or(new QFilter(PROP_ROLETYPE, "like", arrFilterRoleType[i] + ",%"))
										.or(new QFilter(PROP_ROLETYPE, "like", "%," + arrFilterRoleType[i]))
										.or(new QFilter(PROP_ROLETYPE, "like", "%," + arrFilterRoleType[i] + ",%"));
								if (roleTypeQFilter == null) {
									roleTypeQFilter = temp;
								} else {
									roleTypeQFilter = roleTypeQFilter.or(temp);
								}
							}
							roleTypeQFilters.add(roleTypeQFilter);
							((ListShowParameter) e.getFormShowParameter())
									.setListFilterParameter(new ListFilterParameter(roleTypeQFilters, null));
						}

					}
				});

				f7.click();
			}
		});

		EntryGrid orgList = this.getControl("list_org");
		// Any rebinding of the left grid clears the right side and disables its buttons. The first
		// bind after afterCreateNewData is skipped once through pgcache_skip, so that initial
		// selection survives.
		orgList.addDataBindListener(new EntryGridBindDataListener() {
			@Override
			public void entryGridBindData(EntryGridBindDataEvent e) {
				EntryGridBindDataListener.super.entryGridBindData(e);
				String pgcache_skip = getPageCache().get("pgcache_skip");
				if (pgcache_skip != null) {
					getPageCache().remove("pgcache_skip");
					return;
				}
				clearBatchEntryGrid();
				clearTwoTree();
				IFormView view = getView();
				view.setEnable(false, new String[] { "btn_add_disable" });
				view.setEnable(false, new String[] { "btn_remove_disable" });

				view.setVisible(false, new String[] { INCLUDESUB_VISIBLE });
				view.setVisible(false, new String[] { ALL_INCLUDE });
				view.setVisible(false, new String[] { ALL_NOTINCLUDE });
			}
		});

		orgList.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				// The loading mask stays up while the roles and trees for the clicked row load.
				getView().showLoading(
						new LocaleString(ResManager.loadKDString("正在加载...", "UserAssignRolePlugin_6", SYSTEM_TYPE)));
				wrapEntryRowClickFunc(evt);
				getView().hideLoading();
			}
		});

		Button btnRemoveDisable = (Button) this.getControl("btn_remove_disable");
		btnRemoveDisable.addClickListener(new ClickListener() {
			@Override
			public void click(EventObject event) {
				// Requires a disabled-permission utility bound to at least one org. It removes the
				// checked nodes and marks the selected dimensions' disabled permissions as
				// changed.
				if (disFuncPermTreeUtil != null) {
					List<String> orgIds = disFuncPermTreeUtil.getOrgIds();
					if (orgIds == null || orgIds.isEmpty()) {
						return;
					}
					List<Map<String, Object>> checkedList = disablePermTreeView.getTreeState().getCheckedNodes();
					disFuncPermTreeUtil.removeFuncPermNode(checkedList);
					// 标识该维度id有改变,删除记录
					List<String> leftSelDimIds = getLeftSelDimIds();
					signMayChangedDimId(leftSelDimIds, 2, getPageCache().getPageId());
				}
			}
		});

		Tab assignTab = (Tab) this.getControl("tab_assign_roleperm");
		assignTab.addTabSelectListener(new TabSelectListener() {
			@Override
			public void tabSelected(TabSelectEvent tabSelectEvent) {
				// Opening the disabled-permission tab loads the tree for the selected dimensions,
				// skipping rows with an empty id. doWithDisPermTab decides what to show based on
				// how many ids there are.
				if (TABPAGE_DISABLE.equals(tabSelectEvent.getTabKey())) {
					Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
					List<Long> orgIds = new ArrayList<>(8);
					int[] rows = orgList.getSelectRows();
					if (null != rows && rows.length > 0) {
						// 可能选中多个行
						int[] indexs = orgList.getSelectRows();
						for (int curRowIndex : indexs) {
							String strOrgId = (String) getModel().getValue("dim_identity", curRowIndex);
							if (!StringUtils.isEmpty(strOrgId)) {
								orgIds.add(Long.valueOf(strOrgId));
							}
						}
					}
					doWithDisPermTab(userId, orgIds);
				}
			}
		});

		// 禁用权限树搜索框添加监听
		Search disFunPermSearch = (Search) this.getControl("disfunpermsearchap");
		// Searching the disabled-permission tree needs exactly one selected row; otherwise the
		// tree is reset to a bare root. Empty text reloads that row's disabled permissions from
		// the database with a new utility, and any other text filters the existing tree.
		disFunPermSearch.addEnterListener(k -> {
			String text = k.getText();
			int[] selectRows = orgList.getSelectRows();
			// 未选中或选中多个时，重置禁用权限树
			int selectLength = selectRows.length;
			if (selectLength != 1) {
				disablePermTreeView.deleteAllNodes();
				disablePermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
				return;
			}

			if (StringUtils.isEmpty(text)) {
				Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
				String appNum = permPageCacheUtil.get("FormShowParam_appNum");
				// 选中单个，右侧查询框无数据输入，默认全部加载
				int index = selectRows[0];
				Long curorgId = Long.valueOf((String) this.getModel().getValue("dim_identity", index));
				List<Long> org = new ArrayList<>(1);
				org.add(curorgId);
				disFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView,
						new TreeView[] { disablePermTreeView }, org, appNum, curCtrlTypeEntityNum, curorgId);
				disFuncPermTreeUtil.loadUserDisPermFromDB(userId, curorgId);
				return;
			}
			if (disFuncPermTreeUtil != null) {
				disFuncPermTreeUtil.searchPermTreeWithTreeView(text, disablePermTreeView);
			}
		});

	}

	/**
	 * 全包含、全不包含
	 * 
	 * @param allInclude true:全包含 或 false:全不包含
	 */
	private void setAllInclude(boolean allInclude) {
		// Sets includesub to the same value on every role of the single selected dimension, then
		// re-copies the roles into the batch grid. With any other number of selected rows it does
		// nothing.
		IDataModel dataModel = this.getModel();
		String all_include_tips = ResManager.loadKDString("当前已设置为“全分配”。", "UserAssignRolePlugin_7", SYSTEM_TYPE);
		String all_notinclude_tips = ResManager.loadKDString("当前已设置为“全不分配”。", "UserAssignRolePlugin_8", SYSTEM_TYPE);

		IFormView view = this.getView();

		EntryGrid eg = this.getControl("list_org");
		int[] rowIndexs = eg.getSelectRows();
		if (1 != rowIndexs.length) {
			return;
		}
		// Counts how many roles were already included or excluded before the overwrite, so a no-op
		// request can be reported.
		AtomicLong allIncludeSubCount = new AtomicLong(0L);
		AtomicLong notIncludeSubCount = new AtomicLong(0L);
		DynamicObjectCollection roleRows = dataModel.getEntryEntity("list_role");
		int roleRowSize = roleRows.size();
		for (DynamicObject roleRow : roleRows) {
			boolean includesub = roleRow.getBoolean("includesub");
			if (includesub) {
				allIncludeSubCount.getAndIncrement();
			} else {
				notIncludeSubCount.getAndIncrement();
			}
			roleRow.set("includesub", allInclude);
		}
		// 全包含的时候，包含下级数量等于角色行数当前全分配
		if (allInclude && allIncludeSubCount.longValue() == roleRowSize) {
			view.showTipNotification(all_include_tips, 2000);
			return;
		}
		// 全不包含的时候，包含下级数量等于角色行数表示当前全不分配，所以不能进行相关操作
		if (!allInclude && notIncludeSubCount.longValue() == roleRowSize) {
			view.showTipNotification(all_notinclude_tips, 2000);
			return;
		}

		// Pushes the rewritten sub-entry values into the model cache before the batch grid reads
		// them.
		dataModel.updateCache();
		// 同步到batch
		int focusRow = eg.getEntryState().getFocusRow();
		this.copyToBatFromSubEntry(focusRow);
		// 标识该维度id有改变,删除记录
		List<String> leftSelDimIds = getLeftSelDimIds();
		signMayChangedDimId(leftSelDimIds, 1, getPageCache().getPageId());
	}

	/**
	 * Rejects disabled-permission sets larger than 400000 rows, counted as orgs times nodes.
	 * BigDecimal keeps the product from overflowing int. Example: 500 orgs times 1000 nodes is
	 * 500000, which throws. Zero for either count passes.
	 */
	private void checkRoleDisFuncSupport(int orgCount, int nodeCount) {
		if (0 == orgCount || 0 == nodeCount) {
			return;
		}
		BigDecimal cur = new BigDecimal(orgCount).multiply(new BigDecimal(nodeCount));
		if (cur.compareTo(new BigDecimal(400000)) > 0) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("当前用户禁用的权限过多(超过预设上限%s行)，考虑性能问题，不允许继续添加。建议在直接授权中减少授权或将该用户权限清除。",
							"UserAssignRolePlugin_9", SYSTEM_TYPE),
					400000));
		}
	}

	/**
	 * Acts only while the disabled-permission tab is shown. No orgs shows nothing. One org shows
	 * the full tree and loads that org's disabled permissions from the database. Several orgs show
	 * only the full tree.
	 */
	private void doWithDisPermTab(Long userId, List<Long> orgList) {
		Tab assignTab = (Tab) this.getControl("tab_assign_roleperm");
		String currentTab = assignTab.getCurrentTab();
		if (TABPAGE_DISABLE.equals(currentTab)) {
			int rowCount = CollectionUtils.isEmpty(orgList) ? 0 : orgList.size();
			if (0 == rowCount) {
				initialAllFuncPermTree(false);
			} else if (1 == rowCount) {
				// 初始化全部功能权限树
				Long curorgId = orgList.get(0);
				initialAllFuncPermTree(true);
				String appNum = permPageCacheUtil.get("FormShowParam_appNum");
				disFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView,
						new TreeView[] { disablePermTreeView }, orgList, appNum, curCtrlTypeEntityNum, curorgId);
				disFuncPermTreeUtil.loadUserDisPermFromDB(userId, curorgId);
			} else if (rowCount > 1) {
				initialAllFuncPermTree(true);
			}
		}
	}

	/**
	 * Reloads the right side for the current selection, and needs an EntryGrid source and a chosen
	 * user. Zero rows reset everything. One row loads its roles and trees and enables both
	 * buttons. Several rows load all their roles but allow only adding disabled permissions.
	 */
	protected void wrapEntryRowClickFunc(RowClickEvent evt) {
		EntryGrid eg = null;
		Object source = evt.getSource();
		if (!(source instanceof EntryGrid)) {
			return;
		}
		eg = (EntryGrid) source;
		IDataModel dataModel = this.getModel();
		if (null == dataModel.getValue("user")) {
			return;
		}
		Long userId = ((DynamicObject) dataModel.getValue("user")).getLong("id");
		int rows[] = eg.getSelectRows();
		if (rows == null) {
			return;
		}

		// The batch grid is cleared first, so whatever the branch, it never shows the previous
		// row's roles.
		clearBatchEntryGrid();
		int rowLen = rows.length;
		IFormView view = this.getView();
		if (0 == rowLen) {
			clearTwoTree();
			view.setEnable(false, new String[] { "btn_add_disable" });
			view.setEnable(false, new String[] { "btn_remove_disable" });

			view.setVisible(false, new String[] { INCLUDESUB_VISIBLE });
			view.setVisible(false, new String[] { ALL_INCLUDE });
			view.setVisible(false, new String[] { ALL_NOTINCLUDE });
		} else if (1 == rowLen) {
			// The clicked row comes from the event. An empty id hides the loading mask itself and
			// stops.
			int curRowIndex = evt.getRow();
			String strOrgId = (String) dataModel.getValue("dim_identity", curRowIndex);
			if (StringUtils.isEmpty(strOrgId)) {
				view.hideLoading();
				return;
			}
			List<Long> orgIds = new ArrayList<>();
			Long orgId = Long.parseLong(strOrgId);
			orgIds.add(orgId);

			// 初始化禁用权限维护树
			doWithDisPermTab(userId, orgIds);
			// 记录下本次点击了某组织的信息（未翻页）
			recordLoadedOrgId(orgIds.get(0));
			// 复制数据到批量分配
			this.copyToBatFromSubEntry(rows[0]);
			view.setEnable(true, new String[] { "btn_add_disable" });
			view.setEnable(true, new String[] { "btn_remove_disable" });
			view.setVisible(isOrgDimType, new String[] { INCLUDESUB_VISIBLE });

			// All/none controls appear only when the row has roles and the dimension passes the
			// org check.
			boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
			DynamicObjectCollection roleRows = dataModel.getEntryEntity("list_role");
			if (!CollectionUtils.isEmpty(roleRows) && checkOrgDim) {
				view.setVisible(true, new String[] { ALL_INCLUDE });
				view.setVisible(true, new String[] { ALL_NOTINCLUDE });
			} else {
				view.setVisible(false, new String[] { ALL_INCLUDE });
				view.setVisible(false, new String[] { ALL_NOTINCLUDE });
			}
		} else if (rowLen > 1) {
			// 多选时只允许添加禁用权限
			view.setEnable(true, new String[] { "btn_add_disable" });
			view.setEnable(false, new String[] { "btn_remove_disable" });
			clearTwoTree();
			// With several rows the disabled tree holds only an empty root, since removing is
			// disabled there.
			disablePermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
			// 初始化全部功能权限树
			initialAllFuncPermTree(true);
			// 多选时,复制右侧公共角色分配
			loadUserDimRole();

			view.setVisible(false, new String[] { INCLUDESUB_VISIBLE });
			view.setVisible(false, new String[] { ALL_INCLUDE });
			view.setVisible(false, new String[] { ALL_NOTINCLUDE });
		}
	}

	protected void clearBatchEntryGrid() {
		getModel().deleteEntryData("list_role_batch");
	}

	/**
	 * Overridable range for org F7s when no other filter applies. Here it imposes no restriction.
	 */
	protected List<QFilter> getOrgRangeByAdmin() {
		List<QFilter> filterList = new ArrayList<QFilter>();
		return filterList;
	}

	// show 为 true 时才初始化并显示此树，树数据缓存在页面缓存中
	private void initialAllFuncPermTree(boolean show) {
		// With show false nothing is drawn and the tree stays as it was. With true, the cached
		// JSON is used when present; otherwise the tree is built and cached.
		if (show) {
			String allFuncTreeCache = permPageCacheUtil.get(PGCACHE_HASINIT_ALLFUNCTREE);
			TreeNode allFuncTree = null;
			if (allFuncTreeCache == null) {
				allFuncTree = allFuncPermTreeUtil.initTree(false);
				String json = SerializationUtils.toJsonString(allFuncTree);
				permPageCacheUtil.put(PGCACHE_HASINIT_ALLFUNCTREE, json);
			} else {
				allFuncTree = (TreeNode) SerializationUtils.fromJsonString(allFuncTreeCache, TreeNode.class);
			}
			showTreeView("tree_allperm", allFuncTree);
		}
	}

	/**
	 * Replaces all nodes with the given root and expands it.
	 */
	private TreeView showTreeView(String treeKey, TreeNode tn) {
		TreeView tv = this.getControl(treeKey);
		tv.deleteAllNodes();
		tv.addNode(tn);
		tv.expand(tn.getId());
		return tv;
	}

	private void clearTwoTree() {
		allFuncPermTreeView.deleteAllNodes();
		disablePermTreeView.deleteAllNodes();
	}

	// 记录下本次点击了某组织的信息
	protected void recordLoadedOrgId(Long orgId) {
		Set<String> strOrgIds = null;
		String cacheStr = permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS);
		if (StringUtils.isEmpty(cacheStr)) {
			strOrgIds = new HashSet<String>();
		} else {
			strOrgIds = SerializationUtils.fromJsonString(cacheStr, Set.class);
		}
		strOrgIds.add(String.valueOf(orgId));
		permPageCacheUtil.put(PGCACHE_HASLOAD_ORGIDS, SerializationUtils.toJsonString(strOrgIds));
	}

	/**
	 * Returns dim_identity strings for the selected rows in selection order. A row with an empty
	 * id contributes that value unchanged.
	 */
	private List<String> getLeftSelDimIds() {
		EntryGrid eg = this.getControl("list_org");
		int[] rowIndexs = eg.getSelectRows();
		int length = rowIndexs.length;
		List<String> dimIds = new ArrayList<>(length);

		for (int index = 0; index < length; index++) {
			String dimId = (String) this.getModel().getValue("dim_identity", rowIndexs[index]);
			dimIds.add(dimId);
		}

		return dimIds;
	}

	/**
	 * Type 1 gives "mayChangedDimId_" plus the page id, and type 2 gives "disfunMayChangedDimId_"
	 * plus the page id. Any other type throws.
	 */
	private static String getMayChangedDimIdPageCacheKey(int type, String pageId) {
		switch (type) {
		case 1:
			return MAY_CHANGED_DIMID + "_" + pageId;
		case 2:
			return DISFUN_MAY_CHANGED_DIMID + "_" + pageId;
		default:
			throw new KDBizException(new ErrorCode("0", ""));
		}
	}

	/**
	 * 记录本页面迭代期间，哪些维度被修改
	 * 
	 * @param dimIds  维度
	 * @param type    1：维度信息被更改; 2:禁用权限被更改
	 * @param pageId  pageId
	 */
	private void signMayChangedDimId(List<String> dimIds, int type, String pageId) {
		if (CollectionUtils.isEmpty(dimIds)) {
			return;
		}
		Set<String> collect = new HashSet<String>(dimIds);
		Set<String> mayChangedDimId = getMayChangedDimId(type,pageId);
		collect.addAll(mayChangedDimId);
		String mayChangedDimIdPageCacheKey = getMayChangedDimIdPageCacheKey(type, pageId);
		CacheMrg.putCache(CacheMrg.getType4UserRoleDim(), mayChangedDimIdPageCacheKey,
				SerializationUtils.toJsonString(collect));
	}

	/**
	 * Static, so code holding only the page id can read which dimensions changed. Missing or empty
	 * data gives an empty set.
	 */
	public static Set<String> getMayChangedDimId(int type,String pageId) {
		String mayChangedDimIdPageCacheKey = getMayChangedDimIdPageCacheKey(type, pageId);
		String removeLeftDimIdStr = CacheMrg.getCache(CacheMrg.getType4UserRoleDim(), mayChangedDimIdPageCacheKey);
		if (StringUtils.isNotEmpty(removeLeftDimIdStr)) {
			return SerializationUtils.fromJsonString(removeLeftDimIdStr, Set.class);
		}
		return new HashSet<>(1);
	}

	/**
	 * 保存：通过异步任务执行
	 */
	private void save2() {
		// 任务调用
		dispatch();
	}

	/**
	 * 任务调用
	 */
	private void dispatch() {
		// Builds a real-time job that runs UserAssignRoleTask as the current user and org. The job
		// gets the dimension context, operator details and this page id, the same id that keys the
		// change sets in CacheMrg.
		try {
			JobInfo jobInfo = new JobInfo();
			jobInfo.setRunByLang(Lang.get());
			jobInfo.setAppId("bos");
			jobInfo.setJobType(JobType.REALTIME);
			jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
			jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
			jobInfo.setName("perm-userassignroletask job");

			// A random id per save, logged so a job can be matched to this dispatch.
			String jobId = UUID.randomUUID().toString();
			jobInfo.setId(jobId);
			logger.info("UserAssignRolePlugin.dispatch JobId:{}", jobId);

			// 任务实现类的全名称
			jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserAssignRoleTask");
			// 设置监听参数
			Map<String, Object> params = new HashMap<>();
			// 组织维度，其他维度
			params.put("isOrgDimType", isOrgDimType);
			// 维度的业务对象id
			params.put("curCtrlTypeEntityNum", curCtrlTypeEntityNum);
			// 当前维度name
			params.put("curCtrlTypeName", curCtrlTypeName);
			params.put("curCtrlType", curCtrlType);

			String formNum = getModel().getDataEntityType().getName();
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// The app id comes from the show parameter when present, otherwise from the app that
			// owns this form.
			String appId = StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? appIdByFormNum
					: getView().getFormShowParameter().getAppId();
			params.put("appId", appId);
			params.put("formNum", formNum);
			params.put("oper_id", RequestContext.get().getCurrUserId());
			params.put("oper_org_id", RequestContext.get().getOrgId());
			params.put("client_type", RequestContext.get().getClient());
			params.put("client_ip", RequestContext.get().getLoginIP());
			params.put("client_name", RequestContext.get().getClient());
			params.put("pageId", getPageCache().getPageId());

			jobInfo.setParams(params);

			// When the job form closes, its result reaches closedCallBack with action id
			// "taskcloseback".
			CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
			JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
			jobFormInfo
					.setCaption(String.format(ResManager.loadKDString("用户分配%s角色异步任务的执行", "UserAssignRolePlugin_10",
							 SYSTEM_TYPE), curCtrlTypeName));
			jobFormInfo.setCloseCallBack(closeCallBack);
			// The job can move to the background and can be stopped by the user.
			jobFormInfo.setCanBackground(true);
			jobFormInfo.setCanStop(true);
			jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
			JobForm.dispatch(jobFormInfo, this.getView());
		} catch (Exception e) {
			// Any setup failure is logged and raised as a business exception carrying the original
			// message.
			logger.error("UserAssignRolePlugin.dispatch error", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

	private void clearAllPageCache() {
		permPageCacheUtil.removeAllCustomCache();
	}

	private void clearEntry(String entryKey) {
		this.getModel().deleteEntryData(entryKey);
	}

	/**
	 * Empties the left list and the batch grid, clears the all-function tree and drops the custom
	 * page-cache entries. It runs before reloadAllInfo when switching to another user.
	 */
	protected void clearAll() {
		clearEntry("list_org");
		clearEntry("list_role_batch");
		this.getView().updateView("list_role_batch");
		allFuncPermTreeView.deleteAllNodes();
		clearAllPageCache();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// Reads only the first change in the set, along with its row index where the branch needs
		// one.
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		String propName = e.getProperty().getName();

		if (propName.equals("user")) {
			// Clearing the user is not allowed: the old user is put back and the form is marked
			// clean.
			if (newValue == null && oldValue != null) {
				this.getModel().setValue(e.getProperty().getName(), oldValue);
				this.getModel().setDataChanged(false);
				return;
			}
			// A null old value means the first assignment in afterCreateNewData, which must not
			// switch pages.
			if (oldValue == null) {
				return;
			}
			changeUserByValue(newValue, oldValue);
		} else if (propName.equals("help_role_batch")) {
			// Applies roles picked in the F7 to every selected dimension row, then to the batch
			// grid. With one row no duplicate check is needed, since the F7 already hid assigned
			// roles. With several rows each row skips roles it already has.
			if (newValue instanceof DynamicObjectCollection) {
				DynamicObjectCollection doc = (DynamicObjectCollection) newValue;
				int docSize = doc.size();
				List<String> roleIds = new ArrayList<>(docSize);
				for (int i = 0; i < docSize; i++) {
					roleIds.add(doc.get(i).getString("fbasedataid_Id"));
				}
				EntryGrid eg = this.getControl("list_org");
				int[] rowIndexs = eg.getSelectRows();
				for (int curRow : rowIndexs) {
					List<Object> tempSelRoleIds = new LinkedList<>(roleIds);
					this.getModel().setEntryCurrentRowIndex("list_org", curRow);
					if (rowIndexs.length > 1) {
						DynamicObjectCollection roleCol = this.getModel().getEntryEntity("list_role");
						for (DynamicObject row : roleCol) {
							Object roleId = row.get("role_identity");
							tempSelRoleIds.remove(roleId);
						}
					}
					this.getModel().beginInit();
					TableValueSetter vs = new TableValueSetter("role_identity", "role_number");
					for (Object selRoleId : tempSelRoleIds) {
						// The role id fills both the id column and the role basedata column, which
						// resolves it as a key.
						vs.addRow(selRoleId, selRoleId);
					}
					((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("list_role", vs);
					this.getModel().endInit();
				}
				this.getView().updateView("list_role");

				this.getModel().beginInit();
				TableValueSetter vs = new TableValueSetter("role_identity_batch", "role_number_batch");
				for (Object selRoleId : roleIds) {
					vs.addRow(selRoleId, selRoleId);
				}
				((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("list_role_batch", vs);
				this.getModel().endInit();
				this.getView().updateView("list_role_batch");

				boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
				DynamicObjectCollection roleVisibleList = getModel().getEntryEntity("list_role_batch");
				if (!CollectionUtils.isEmpty(roleVisibleList) && checkOrgDim && rowIndexs.length == 1) {
					this.getView().setVisible(true, new String[] { ALL_INCLUDE });
					this.getView().setVisible(true, new String[] { ALL_NOTINCLUDE });
				} else {
					this.getView().setVisible(false, new String[] { ALL_INCLUDE });
					this.getView().setVisible(false, new String[] { ALL_NOTINCLUDE });
				}
			}

			// Marks the selection as changed even when the new value was not a role collection.
			List<String> leftSelDimIds = getLeftSelDimIds();
			signMayChangedDimId(leftSelDimIds, 1, this.getPageCache().getPageId());
		} else if (propName.equals("starttime_batch")) {

			EntryGrid eg = this.getControl("list_org");
			int[] rowIndexs = eg.getSelectRows();
			// With one dimension row, batch row i mirrors list_role row i, because
			// copyToBatFromSubEntry built it in order, so the same index is written.
			if (rowIndexs.length == 1) {
				eg = this.getControl("list_role_batch");
				int focusRow = eg.getEntryState().getFocusRow();
				Date startTime = (Date) this.getModel().getValue("starttime_batch", focusRow);
				this.getModel().setValue("starttime", startTime, focusRow);
			} else {
				// With several rows, each selected dimension row is made current in turn, and the
				// first list_role row with the same role id gets the date.
				EntryGrid roleEg = this.getControl("list_role_batch");
				int focusRow = roleEg.getEntryState().getFocusRow();
				Date startTime = (Date) this.getModel().getValue("starttime_batch", focusRow);
				Object roleId = this.getModel().getValue("role_identity_batch", focusRow);
				for (int curRow : rowIndexs) {
					eg.selectRows(rowIndexs, curRow);
					DynamicObjectCollection roleCol = this.getModel().getEntryEntity("list_role");
					int focusRoleRow = 0;
					for (DynamicObject role : roleCol) {
						if (role.get("role_identity").equals(roleId)) {
							this.getModel().setValue("starttime", startTime, focusRoleRow);
							break;
						}
						focusRoleRow++;
					}

				}
			}

			List<String> leftSelDimIds = getLeftSelDimIds();
			signMayChangedDimId(leftSelDimIds, 1, this.getPageCache().getPageId());
		} else if (propName.equals("endtime_batch")) {
			EntryGrid eg = this.getControl("list_org");
			int[] rowIndexs = eg.getSelectRows();
			if (rowIndexs.length == 1) {
				eg = this.getControl("list_role_batch");
				int focusRow = eg.getEntryState().getFocusRow();
				Date endTime = (Date) this.getModel().getValue("endtime_batch", focusRow);
				this.getModel().setValue("endtime", endTime, focusRow);
			} else {
				EntryGrid roleEg = this.getControl("list_role_batch");
				int focusRow = roleEg.getEntryState().getFocusRow();
				Date endTime = (Date) this.getModel().getValue("endtime_batch", focusRow);
				Object roleId = this.getModel().getValue("role_identity_batch", focusRow);
				for (int curRow : rowIndexs) {
					eg.selectRows(rowIndexs, curRow);
					DynamicObjectCollection roleCol = this.getModel().getEntryEntity("list_role");
					int focusRoleRow = 0;
					for (DynamicObject role : roleCol) {
						if (role.get("role_identity").equals(roleId)) {
							this.getModel().setValue("endtime", endTime, focusRoleRow);
							break;
						}
						focusRoleRow++;
					}

				}
			}

			List<String> leftSelDimIds = getLeftSelDimIds();
			signMayChangedDimId(leftSelDimIds, 1, this.getPageCache().getPageId());
		} else if ("org_include_sub".equals(propName)) {
			// setOldValue marks the change that this handler makes itself when restoring the old
			// value. That nested event must not be checked or marked again.
			IPageCache pageCache = this.getView().getPageCache();
			String pageCacheValue = pageCache.get("setOldValue");
			if (StringUtils.isNotEmpty(pageCacheValue)) {
				pageCache.remove("setOldValue");
				getModel().setDataChanged(false);
				return;
			}
			// The charge check applies only to org dimensions when the current operator is an
			// admin. Others mark both change types directly.
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
			if (isOrgDimType && adminUser) {
				EntryGrid eg = this.getControl("list_org");
				int[] selectRows = eg.getSelectRows();

				String opName = ResManager.loadKDString("修改“包含下级”", "UserAssignRolePlugin_11", SYSTEM_TYPE);
				int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(getModel(), this.getView(),
						"dim_identity", "org_number", selectRows, currUserId, opName);

				// A non-null second array means some selected orgs are outside the admin's charge.
				// The old value is then restored on the changed row.
				if (rows[1] != null) {
					// The flag is set before restoring, because setValue re-enters this method at
					// once.
					pageCache.put("setOldValue", "true");
					getModel().setValue(propName, oldValue, e.getChangeSet()[0].getRowIndex());
				} else {
					List<String> leftSelDimIds = getLeftSelDimIds();
					signMayChangedDimId(leftSelDimIds, 1, this.getPageCache().getPageId());
					signMayChangedDimId(leftSelDimIds, 2, this.getPageCache().getPageId());
				}
			} else {
				// 标识该维度id有改变,删除记录
				List<String> leftSelDimIds = getLeftSelDimIds();
				signMayChangedDimId(leftSelDimIds, 1, this.getPageCache().getPageId());
				signMayChangedDimId(leftSelDimIds, 2, this.getPageCache().getPageId());
			}
		} else if ("shownum".equals(propName)) {
			// Toggling number display changes node text, so the cached tree is dropped and
			// rebuilt, and the disabled tree is reloaded for the selected rows.
			permPageCacheUtil.put("isShowNum", String.valueOf(newValue));
			clearTwoTree();
			permPageCacheUtil.remove(PGCACHE_HASINIT_ALLFUNCTREE);
			initialAllFuncPermTree(true);
			Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
			EntryGrid orgList = this.getControl("list_org");
			List<Long> orgIds = new ArrayList<>(8);
			int[] rows = orgList.getSelectRows();
			if (null != rows && rows.length > 0) {
				// 可能选中多个行
				int[] indexs = orgList.getSelectRows();
				for (int curRowIndex : indexs) {
					String strOrgId = (String) getModel().getValue("dim_identity", curRowIndex);
					if (!StringUtils.isEmpty(strOrgId)) {
						orgIds.add(Long.valueOf(strOrgId));
					}
				}
			}
			doWithDisPermTab(userId, orgIds);
		} else if (INCLUDESUB_VISIBLE.equals(propName)) {
			EntryGrid eg = this.getControl("list_org");
			int[] rowIndexs = eg.getSelectRows();
			// Same write-back as the date columns: the same index for one row, a match by role id
			// for several.
			if (rowIndexs.length == 1) {

				eg = this.getControl("list_role_batch");
				int focusRow = eg.getEntryState().getFocusRow();
				Boolean includesub = (Boolean) this.getModel().getValue("includesub_visible", focusRow);
				this.getModel().setValue("includesub", includesub, focusRow);
			} else {
				EntryGrid userEg = this.getControl("list_role_batch");
				int focusRow = userEg.getEntryState().getFocusRow();
				Boolean includesub = (Boolean) this.getModel().getValue("includesub_visible", focusRow);
				Object roleId = this.getModel().getValue("role_identity_batch", focusRow);
				for (int curRow : rowIndexs) {
					this.getModel().setEntryCurrentRowIndex("list_org", curRow);
					DynamicObjectCollection roleCol = this.getModel().getEntryEntity("list_role");
					int focusUserRow = 0;
					for (DynamicObject role : roleCol) {
						if (role.get("role_identity").equals(roleId)) {
							this.getModel().setValue("includesub", includesub, focusUserRow);
							break;
						}
						focusUserRow++;
					}

				}

			}
			List<String> leftSelDimIds = getLeftSelDimIds();
			signMayChangedDimId(leftSelDimIds, 1, this.getPageCache().getPageId());
		}
	}

	/**
	 * Switches the form to another user. User id 1 is refused and the field reverted. Otherwise
	 * the target page id is derived, and either an open page for that user is activated or this
	 * page is reloaded for the new user.
	 */
	protected void changeUserByValue(Object newValue, Object oldValue) {
		if (newValue != null) {
			// 如果新值指向管理员，则不应该进入该页面。
			boolean canSwitchToAnotherUser = false;
			Long newUserId = ((DynamicObject) newValue).getLong("id");
			if (newUserId.equals(1L)) {
				if (oldValue != null) {
					// 如果旧用户是管理员，则不应该进入该页面。此时旧的和新的都是管理员。
					Long oldUserId = ((DynamicObject) oldValue).getLong("id");
					if (oldUserId.equals(1L)) {
						return;
					}
				}
				this.getModel().setValue("user", oldValue);
			} else {
				canSwitchToAnotherUser = true;
			}
			if (canSwitchToAnotherUser) {
				FormShowParameter param = getView().getFormShowParameter();

				String pageId = this.getView().getPageId();
				// The third "|" segment of the page id is the user id. Example: "a|b|100|c" for
				// new user 200 becomes "a|b|200|c".
				String[] pageIdSplit = pageId.split("\\|");
				String oldUserId = pageIdSplit[2];
				pageIdSplit[2] = String.valueOf(newUserId);
				String newPageId = String.join("|", pageIdSplit);

				IFormView newFv = this.getView().getView(newPageId);
				if (newFv != null) {
					// An existing page for that user lives in a tab of the grandparent view. This
					// page reverts its user, closes, and activates that tab.
					Tab tab = (Tab) this.getView().getParentView().getParentView().getControl("_submaintab_");
					if (tab != null) {
						this.getModel().setValue("user", oldUserId);
						this.getModel().setDataChanged(false);
						this.getView().close();
						tab.activeTab(newPageId);
						this.getView().sendFormAction(this.getView().getParentView().getParentView());
					}
				} else {
					// Otherwise the same show parameters reopen in place under the new page id.
					param.getOpenStyle().setShowType(ShowType.InCurrentForm);
					param.setPageId(newPageId);

					StringBuilder sbErrorInfo = new StringBuilder();
					// The edit lock moves from the old user to the new one. If the lock cannot be
					// taken, the form opens read-only.
					if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
						MutexHelper.release("bos_usergroup_user", "assignrole", oldUserId);
					}
					// 如果请求锁定成功则进入编辑态，否则查看态
					if (MutexHelper.require("bos_usergroup_user", newUserId, "assignrole", true, sbErrorInfo)) {
						this.getView().setStatus(OperationStatus.EDIT);
					} else {
						this.getView().setStatus(OperationStatus.VIEW);
					}
					param.setCustomParam("paramUserId", String.valueOf(newUserId));
					getView().showForm(param);

					// 刷新整个表单的维度信息
					clearAll();
					reloadAllInfo();
					getModel().setDataChanged(false);
				}
			}
		} else {
			if (oldValue != null) {
				this.getModel().setValue("user", oldValue);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String pageId = getPageCache().getPageId();
		// Only role changes (type 1) count here, and only when the close asks for a data check.
		// The custom flag from a dimension delete counts always.
		Set<String> mayChangedDimIdForRole = getMayChangedDimId(1, pageId);
		boolean dataChangedForRole = !CollectionUtils.isEmpty(mayChangedDimIdForRole);
		boolean dataChanged = dataChangedForRole;
		boolean ifChanged = (e.isCheckDataChange() && dataChanged)
				|| permPageCacheUtil.get("pgCache_custom_datachanged") != null;
		if (ifChanged) {

			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "UserAssignRolePlugin_12", SYSTEM_TYPE),
					MessageBoxOptions.YesNo, confirmCallBacks);
			// The close is cancelled while the user decides. A Yes in confirmCallBack closes the
			// form and releases the lock.
			e.setCancel(true);
		}
		// The edit lock is released only when the close is not cancelled above.
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		// Released only when the form really closes now, so a cancelled close keeps the edit lock.
		if (null != user && !ifChanged) {
			Long userId = user.getLong("id");
			// 释放当前用户配置锁
			if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
				MutexHelper.release("bos_usergroup_user", "assignrole", String.valueOf(userId));
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String opKey = null;
		if (e.getSource() instanceof FormOperate) {
			opKey = ((FormOperate) e.getSource()).getOperateKey();
			// Prepares a dimension-row delete: it stores the row count, drops the selected
			// dimensions' tree caches, and hands the selected ids to afterDoOperation through the
			// operation option.
			if (opKey.equals("deleteentry_org")) {
				// 记录删除前的行数
				int rowCount = getModel().getEntryRowCount("list_org");
				if (rowCount > 0) {
					permPageCacheUtil.put("pgCache_orgRowCount_beforeDel", String.valueOf(rowCount));
				}
				// 在移除左侧维度时删除该维度的权限树信息(预设的和禁用的)
				List<Long> curSelOrgIds = getCurSelOrgIds();
				for (Long selOrgId : curSelOrgIds) {
					permPageCacheUtil.remove(PGCACHE_NODEMAP_PREFIX + selOrgId);
					permPageCacheUtil.remove(PGCACHE_PARENTMAP_PREFIX + selOrgId);
				}
				List<String> leftSelDimIds = getLeftSelDimIds();
				((FormOperate) e.getSource()).getOption().setVariableValue("leftSelDimIds",
						SerializationUtils.toJsonString(leftSelDimIds));
			}
		}
	}

	// 填充左侧list_org
	private void fillDimEntryList(Map<Long, String> selDimObjInfos) {
		// Appends one left row per chosen dimension. beginInit and endInit keep propertyChanged
		// from firing for each cell. Example: {300:"East"} on bos_org adds [300, bos_org, East,
		// 300, false].
		List<String> dimIds = new ArrayList<>(selDimObjInfos.size());
		String dimFieldKey = getDimFieldKey(curCtrlTypeEntityNum);
		this.getModel().beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("dim_identity");
		vs.addField("dimentitynum");
		vs.addField("dim_name");
		// The id also goes into the basedata field, org_number or dim_num, so the number and name
		// resolve from it.
		vs.addField(dimFieldKey);
		if ("org_number".equals(dimFieldKey)) {
			vs.addField("org_include_sub");
		}
		for (Map.Entry<Long, String> entry : selDimObjInfos.entrySet()) {
			Long selDimObjId = entry.getKey();
			if ("org_number".equals(dimFieldKey)) {
				vs.addRow(new Object[] { selDimObjId, curCtrlTypeEntityNum, entry.getValue(), selDimObjId, false });
			} else {
				vs.addRow(new Object[] { selDimObjId, curCtrlTypeEntityNum, entry.getValue(), selDimObjId });
			}
			dimIds.add(String.valueOf(selDimObjId));
		}

		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("list_org", vs);
		this.getModel().endInit();
		this.getView().updateView("list_org");
		// New rows are unsaved, so their ids are marked as changed.
		signMayChangedDimId(dimIds, 1, this.getPageCache().getPageId());
	}

	// 加载右侧list_role_batch
	public void copyToBatFromSubEntry(int curEntryRow) {
		// 先加载当前维度下的用户角色列表
		loadUserDimRole();

		IDataModel dataModel = this.getModel();
		dataModel.setEntryCurrentRowIndex("list_org", curEntryRow);
		DynamicObjectCollection roleRows = dataModel.getEntryEntity("list_role");
		// A row without roles returns early and leaves the batch grid as it is. Callers clear it
		// beforehand.
		if (CollectionUtils.isEmpty(roleRows)) {
			return;
		}
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		// 清空数据,避免重复数据存在
		dataModel.deleteEntryData("list_role_batch");
		dataModel.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("role_identity_batch");
		vs.addField("role_number_batch");
		vs.addField("starttime_batch");
		vs.addField("endtime_batch");
		vs.addField(INCLUDESUB_VISIBLE);
		for (DynamicObject role : roleRows) {
			if (null == role) {
				continue;
			}
			// Dates are copied only while validity time is enabled. Otherwise the batch columns
			// stay empty.
			Date startTime = enableValidateTime ? role.getDate("starttime") : null;
			Date endTime = enableValidateTime ? role.getDate("endtime") : null;
			vs.addRow(new Object[] { role.get("role_identity"), role.get("role_number_id"), startTime, endTime,
					role.get("includesub") });
		}
		((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("list_role_batch", vs);
		dataModel.endInit();
		this.getView().updateView("list_role_batch");
	}

	/**
	 * Loads roles only for selected dimensions not loaded before. Example: selected [10,20] with
	 * {10} loaded fetches only 20. The ids are marked loaded only after a successful fill.
	 */
	private void loadUserDimRole() {
		// 如过当前维度已被加过，则不再重复加载。
		List<String> leftSelDimIdList = getLeftSelDimIds();
		Set<String> loadedDimId = getLoadedDimId();
		// 需要添加的
		List<String> need2SignLoaded = ListUtil.removeAll(leftSelDimIdList, new LinkedList<>(loadedDimId));
		if (CollectionUtils.isEmpty(need2SignLoaded)) {
			return;
		}
		IDataModel dataModel = this.getModel();
		DynamicObjectCollection dimRows = dataModel.getEntryEntity("list_org");

		wrapDimRowsMutiTh(dimRows, need2SignLoaded);
		dataModel.updateCache();
		this.signLoadedDimId(need2SignLoaded);

	}

	/**
	 * Fills each selected dimension row's list_role sub-entry in parallel on the shared two-thread
	 * pool. The caller blocks on a latch until every batch has counted down. Any failure is logged
	 * and rethrown, so the caller does not mark those rows loaded.
	 */
	private void wrapDimRowsMutiTh(DynamicObjectCollection dimRows, List<String> need2SignLoaded) {
		try {
			boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

			List<String> leftSelDimIds = getLeftSelDimIds();

			// Only ids not yet loaded are queried, so rows loaded earlier find no map entry below
			// and get no duplicate roles.
			Set<Long> collect = need2SignLoaded.parallelStream().map(Long::valueOf).collect(Collectors.toSet());

			final Map<Long, List<PermUserRole>> orgRoleMap = getOrgRoleMapMultiTh(collect);

			Set<String> roleIdSet = orgRoleMap.values().parallelStream().flatMap(Collection::stream)
					.map(PermUserRole::getFroleid).collect(Collectors.toSet());
			// The role objects are fetched once for all dimensions and shared read-only by the
			// tasks.
			Map<Object, DynamicObject> roleDynMap = PermRoleHelper.getRoleDynMap(roleIdSet);

			int size = dimRows.size();
			// The number of batches comes from SqlUtil for a batch size of 10, and the latch
			// counts one per batch.
			int m = SqlUtil.getBatchCount(10, size);
			final CountDownLatch countDownLatch = new CountDownLatch(m);
			List<DynamicObject> dimRowList = dimRows.parallelStream().collect(Collectors.toList());
			List<List<DynamicObject>> listAvg = ListUtil.averageAssign(dimRowList, m);

			List<Future<Void>> futures = new ArrayList<>();
			for (int i = 0; i < listAvg.size(); i++) {
				final List<DynamicObject> dimRowSchemes = listAvg.get(i);
				futures.add(pool.submit(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							for (DynamicObject dimRow : dimRowSchemes) {
								Long dimId = dimRow.getLong("dim_identity");
								// Every left row is spread over the batches, but only selected
								// rows are filled.
								if (!leftSelDimIds.contains(String.valueOf(dimId))) {
									continue;
								}
								List<PermUserRole> userRoleList = orgRoleMap.get(dimId);
								if (CollectionUtils.isEmpty(userRoleList)) {
									continue;
								}
								DynamicObjectCollection roleRows = dimRow.getDynamicObjectCollection("list_role");
								for (PermUserRole permUserRole : userRoleList) {
									String roleId = permUserRole.getFroleid();
									DynamicObject roleRow = new DynamicObject(roleRows.getDynamicObjectType());
									DynamicObject roleObj = roleDynMap.get(roleId);
									// A role id with no loaded role object is skipped.
									if (null == roleObj) {
										continue;
									}
									roleRow.set("role_identity", roleId);
									roleRow.set("role_number", roleObj);
									// An empty flag counts as "0". Only "0" means false, so any
									// other value includes sub-orgs.
									String includeSub = StringUtils.isEmpty(permUserRole.getFisincludesuborg()) ? "0"
											: permUserRole.getFisincludesuborg();
									boolean includeBool = !"0".equals(includeSub);
									roleRow.set("includesub", includeBool);
									if (enableValidateTime) {
										roleRow.set("starttime", permUserRole.getFstarttime());
										roleRow.set("endtime", permUserRole.getFendtime());
									}
									roleRows.add(roleRow);
								}
							}
						} catch (Exception e) {
							logger.error("RoleAssignUserPlugin.wrapDimRowsMutiTh.call error.", e);
							throw new KDBizException(
									new ErrorCode("0", "RoleAssignUserPlugin.wrapDimRowsMutiTh.call error."));
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
						return null;
					}
				}));
			}
			// Waits until every batch has counted down. Each get then rethrows a batch's failure.
			countDownLatch.await();
			for (Future<Void> future : futures) {
				future.get();
			}
		} catch (Exception e) {
			logger.error("RoleAssignUserPlugin.wrapDimRowsMutiTh error", e);
			throw new KDBizException(new ErrorCode("0", "RoleAssignUserPlugin.wrapDimRowsMutiTh error."));
		}
	}

	/**
	 * Queries the user's role assignments for the given dimension ids in parallel batches of
	 * CONST_200 ids and merges the results. Any failure is logged and rethrown.
	 */
	private Map<Long, List<PermUserRole>> getOrgRoleMapMultiTh(Set<Long> dimIdSet) {
		try {
			DynamicObject u = (DynamicObject) this.getModel().getValue("user");
			Long uId = (Long) u.getPkValue();
			int size = dimIdSet.size();
			// Batches of CONST_200 ids, each queried on the pool for this user and dimension
			// entity.
			int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
			final CountDownLatch countDownLatch = new CountDownLatch(m);
			final List<Future<Map<Long, List<PermUserRole>>>> futureList = new LinkedList<>();
			List<Long> idList = new ArrayList<>(dimIdSet);
			List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
			for (int i = 0; i < listAvg.size(); i++) {
				final List<Long> dimIds = listAvg.get(i);

				Future<Map<Long, List<PermUserRole>>> oneList = pool.submit(new Callable<Map<Long, List<PermUserRole>>>() {
					@Override
					public Map<Long, List<PermUserRole>> call() throws Exception {
						try {
							return OrgUserHelper.getOrgRoleMapByRoleAndDim(uId, dimIds, curCtrlTypeEntityNum);
						} catch (Exception e) {
							logger.error("RoleAssignUserPlugin.getOrgRoleMapMultiTh.call error.", e);
							throw new KDBizException(
									new ErrorCode("0", "RoleAssignUserPlugin.getOrgRoleMapMultiTh.call error."));
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
					}
				});
				futureList.add(oneList);
			}
			// Every task counts down in finally, so await returns even if a task failed. The get
			// below then rethrows that failure, and the outer catch logs and rethrows it.
			countDownLatch.await();
			// 合并查询结果
			Map<Long, List<PermUserRole>> map = new HashMap<>(size);
			for (Future<Map<Long, List<PermUserRole>>> listFuture : futureList) {
				Map<Long, List<PermUserRole>> orgUserMap = listFuture.get();
				map.putAll(orgUserMap);
			}
			return map;
		} catch (Exception e) {
			logger.error("RoleAssignUserPlugin.getOrgRoleMapMultiTh error", e);
		}
		// Reached only after the catch above, so every failure ends in this exception and a
		// partial map is never returned.
		throw new KDBizException(new ErrorCode("0", "RoleAssignUserPlugin.getOrgRoleMapMultiTh error."));
	}

	/**
	 * 记录本页面迭代期间，哪些维度已被加载
	 * 
	 * @param dimIds
	 */
	private void signLoadedDimId(List<String> dimIds) {
		if (CollectionUtils.isEmpty(dimIds)) {
			return;
		}

		Set<String> collect = new HashSet<String>(dimIds);
		Set<String> loadedDimId = getLoadedDimId();
		collect.addAll(loadedDimId);
		getPageCache().put(LOADED_DIMID, SerializationUtils.toJsonString(collect));
	}

	public Set<String> getLoadedDimId() {
		String loadedStr = getPageCache().get(LOADED_DIMID);
		if (StringUtils.isNotEmpty(loadedStr)) {
			return SerializationUtils.fromJsonString(loadedStr, Set.class);
		}
		return new HashSet<>(1);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Lets the first left-grid binding after new data keep its state. The bind listener
		// removes the flag.
		getPageCache().put("pgcache_skip", "true");
		loadSomeInfoToPageCache();

		FormShowParameter fsp = this.getView().getFormShowParameter();
		// The user comes from paramUserId when another page opened this one for a user, otherwise
		// from the current session user.
		String strUserId = (String) fsp.getCustomParam("paramUserId");
		if (StringUtils.isEmpty(strUserId)) {
			strUserId = RequestContext.get().getUserId();
		}

		this.getModel().setValue("user", Long.parseLong(strUserId));
		this.setDimVisible();

		reloadAllInfo();
	}

	/**
	 * 将当前管理员负责的应用缓存到pageCache中
	 */
	protected void loadSomeInfoToPageCache() {
		Long adminUserId = Long.valueOf(RequestContext.get().getUserId());
		List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
		if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
			permPageCacheUtil.put("pageCache_adminChargeApp",
					SerializationUtils.toJsonString(adminChargeApps));
		}
	}

	/**
	 * Dimension type lookup order: page cache, then the edit parameter, then the dimension
	 * parameter, then DIM_ORG. Of a comma list only the first is used, mapped through
	 * getSuitableDimType. The result is cached.
	 */
	private String getCtrlType() {
		String dimType = permPageCacheUtil.get("FormShowParam_dimension");
		if (StringUtils.isNotEmpty(dimType)) {
			return dimType;
		}
		dimType = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_dimension_edit");

		if (StringUtils.isEmpty(dimType)) {
			dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
		}
		if (StringUtils.isEmpty(dimType)) {
			dimType = "DIM_ORG";
		} else {
			String[] dimTypes = dimType.split(",");
			// 传入多个维度时只取第一个
			if (dimTypes.length > 1) {
				logger.error("其他体系传参不合约定，没有编辑状态，且隔离维度为多个");
			}
			dimType = dimTypes[0];
			String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
			dimType = suitableDimType[0];
		}
		permPageCacheUtil.put("FormShowParam_dimension", dimType);
		return dimType;
	}

	/**
	 * Name lookup order: page cache, then the show parameter, then the perm_ctrltype record for
	 * the current entity number. The result is cached.
	 */
	private String getCtrlTypeName() {
		String ctrlTypeName = permPageCacheUtil.get("FormShowParam_CtrlType_Name");
		if (StringUtils.isNotEmpty(ctrlTypeName)) {
			return ctrlTypeName;
		}

		ctrlTypeName = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_CtrlType_Name");
		if (StringUtils.isNotEmpty(ctrlTypeName)) {
			permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
			return ctrlTypeName;
		}

		DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "name",
				new QFilter[] { new QFilter("bizobjectid", "=", curCtrlTypeEntityNum) });
		ctrlTypeName = curCtryTypeObj.getLocaleString("name").getLocaleValue();
		permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
		return ctrlTypeName;
	}

	/**
	 * Org dimensions show the org columns, and other dimensions show dim_num and dim_name. The
	 * all/none controls need an org dimension and a non-empty left list.
	 */
	private void setDimVisible() {
		this.getView().setVisible(isOrgDimType,
				new String[] { "org_number", "org_name", "org_include_sub", INCLUDESUB_VISIBLE });

		DynamicObjectCollection orgList = this.getModel().getEntryEntity("list_org");
		boolean orgListEmpty = CollectionUtils.isEmpty(orgList);
		this.getView().setVisible(isOrgDimType && !orgListEmpty, new String[] { ALL_INCLUDE });
		this.getView().setVisible(isOrgDimType && !orgListEmpty, new String[] { ALL_NOTINCLUDE });

		this.getView().setVisible(!isOrgDimType, new String[] { "dim_num", "dim_name" });
	}

	/**
	 * Selects, focuses and clicks one left row, so its roles and trees load. An out-of-range index
	 * is ignored. Example: three rows with index 3 returns.
	 */
	private void selectOrgListRow(int rowIndex) {
		EntryGrid eg = this.getControl("list_org");
		int entryCount = this.getModel().getEntryRowCount("list_org");
		if (entryCount == 0 || rowIndex + 1 > entryCount) {
			return;
		}
		eg.selectRows(rowIndex);
		eg.getEntryState().selectRow(rowIndex);
		eg.getEntryState().setFocusRow(rowIndex);
		eg.entryRowClick(rowIndex);
	}

	/**
	 * 重新加载维度信息，并默认选中左侧列表第一行
	 */
	protected void reloadAllInfo() {
		IFormView view = this.getView();

		view.setVisible(false, new String[] { ALL_INCLUDE });
		view.setVisible(false, new String[] { ALL_NOTINCLUDE });
		refreshForm();
		// 默认选中左侧列表第一行
		selectOrgListRow(0);
	}

	/**
	 * 重新加载维度信息
	 */
	protected final void refreshForm() {
		// Without a loaded user it logs and returns, leaving the left list untouched.
		long userId = 0;
		try {
			DynamicObject userObj = (DynamicObject) this.getModel().getValue("user");
			userId = (Long) userObj.getPkValue();
		} catch (Exception e) {
			logger.error("UserAssignRolePlugin.refreshForm", e);
			return;
		}

		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
		// 此处主要针对单机构维度体系，它仅有一个维度信息。
		if (isSingleOrg) {
			this.getView().setEnable(Boolean.FALSE, new String[] { getLeftEntryControlKey(), "baritem_org_add", "baritem_org_delete"});
			this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap", "flexpanelap2" });
		}

		// A null id list asks for the user's assignments in every dimension of this type.
		Map<Long, List<PermUserRole>> orgRoleMap = OrgUserHelper.getOrgRoleMapByRoleAndDim(userId, null, curCtrlTypeEntityNum);
		if (CollectionUtils.isEmpty(orgRoleMap)) {
			// With no assignments, a single-org system still gets one row for the root org, so
			// roles can be added to it.
			if (isSingleOrg) {
				int rowIndex = getModel().createNewEntryRow("list_org");
				Long orgId = OrgUnitServiceHelper.getRootOrgId();
				getModel().setValue("dim_identity", orgId, rowIndex);
				if (isOrgDimType) {
					getModel().setValue("org_number", orgId, rowIndex);
					getModel().setValue("org_include_sub", false, rowIndex);
				}
				getModel().setEntryCurrentRowIndex("list_org", rowIndex);
			}
			return;
		}
		// When enabled, an admin without all-org rights sees only the orgs in their charge.
		if (isOrgDimType && PermCommonUtil.isEnableJustShowAdminCharged()) {
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = AdminUserCache.isAdminUser(currUserId + "");
			if (adminUser) {
				HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl()
						.getAdminChargeOrgAndBizUnit(currUserId);
				if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
					List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
					orgRoleMap.keySet().removeIf(k -> !hasPermOrgs.contains(k));
				}
			}
		}
		handleOrgRole(orgRoleMap);
	}

	/**
	 * Rebuilds the left list from the map's dimension ids. Ids whose dimension object cannot be
	 * loaded are skipped. Role sub-entries stay empty until a row is clicked.
	 */
	private void handleOrgRole(Map<Long, List<PermUserRole>> orgRoleMap) {
		IDataModel dataModel = this.getModel();
		dataModel.deleteEntryData("list_org");

		Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(new LinkedList<>(orgRoleMap.keySet()),
				curCtrlTypeEntityNum, null);
		DynamicObject dataEntity = dataModel.getDataEntity();
		DynamicObjectCollection dimRows = dataEntity.getDynamicObjectCollection("list_org");
		for (Map.Entry<Long, List<PermUserRole>> map : orgRoleMap.entrySet()) {
			Long orgId = map.getKey();

			DynamicObject dimRow = new DynamicObject(dimRows.getDynamicObjectType());
			dimRow.set("dim_identity", orgId);
			DynamicObject dimObj = dimMap.get(orgId);
			if (null == dimObj) {
				continue;
			}
			if (isOrgDimType) {
				// 组织维度体系
				dimRow.set("org_number", dimObj);
			} else {
				dimRow.set("dimentitynum", curCtrlTypeEntityNum);
				dimRow.set("dim_num", dimObj);
				dimRow.set("dim_name", dimObj.getLocaleString("name").getLocaleValue());
			}
			dimRows.add(dimRow);
		}
		dataModel.updateCache();

	}

	// 加载当前选择用户下所分配的角色信息
	private DynamicObject[] loadUserRoleInfo(Long userId) {
		QFilter[] arrQf = new QFilter[] { new QFilter("user", "=", userId),
				new QFilter(ITEMCLASSTYPEFIELD, "=", curCtrlTypeEntityNum) };
		StringBuilder sbSelectedField = new StringBuilder("id").append(',').append(ITEMCLASS).append(',')
				.append(ITEMCLASSTYPEFIELD).append(',').append("role.id").append(',').append("includesuborg");
		if (PermCommonUtil.isEnableValidateTime()) {
			sbSelectedField.append(',').append("starttime").append(',').append("endtime");
		}
		String selectedField = sbSelectedField.toString();

		DynamicObject[] userRoleCollection = BusinessDataServiceHelper.load("perm_userrole_multype", selectedField, arrQf);
		// 过滤掉组织维度下维度数据不存在的记录
		return Arrays.stream(userRoleCollection).filter(tempDObj -> {
			DynamicObject itemclass = tempDObj.getDynamicObject(ITEMCLASS);
			String dimType = tempDObj.getString(ITEMCLASSTYPEFIELD);
			if (null == itemclass && "bos_org".endsWith(dimType)) {
				return false;
			}
			return true;
		}).toArray(DynamicObject[]::new);
	}

	/**
	 * 确认框回调事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Only continue_close is handled here. On Yes the lock is released, the form is closed,
		// and both change sets are cleared.
		String callBackId = e.getCallBackId();
		if (callBackId.equals("continue_close")) {
			if (e.getResult() == MessageBoxResult.Yes) {
				DynamicObject user = (DynamicObject) this.getModel().getValue("user");
				if (null != user && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
					MutexHelper.release("bos_usergroup_user", "assignrole", String.valueOf(user.getLong("id")));
				}
				PermFormCommonUtil.closeClientForm(this.getView());
				String pageId = getView().getPageId();
				// 清除 clearMayChangedDimIdSetPageCache
				clearMayChangedDimIdSetPageCache(pageId);
			}
		}
	}

	/**
	 * Removes both change sets for the page from CacheMrg. Nothing else deletes them here.
	 */
	private void clearMayChangedDimIdSetPageCache(String pageId) {
		String type4UserRoleDim = CacheMrg.getType4UserRoleDim();
		String mayChangedDimIdPageCacheKeyForRole = getMayChangedDimIdPageCacheKey(1, pageId);
		CacheMrg.clearCache(type4UserRoleDim, mayChangedDimIdPageCacheKeyForRole);

		String mayChangedDimIdPageCacheKeyForDisfun = getMayChangedDimIdPageCacheKey(2, pageId);
		CacheMrg.clearCache(type4UserRoleDim, mayChangedDimIdPageCacheKeyForDisfun);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Decides whether the form may open. A special-user flag skips every check. A supplied
		// reason cancels with that message. Otherwise the session user must be an admin or an
		// admin partner.
		String showFormSpecial = (String) e.getFormShowParameter()
				.getCustomParam("FormShowParam_ShowForSpecialUser");
		if ("true".equals(showFormSpecial)) {
			return;
		}
		String unableShowInfo = (String) e.getFormShowParameter()
				.getCustomParam("formShowParm_show_unableInfo");
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if (!PermissionServiceHelper.isAdminUser(userId.longValue())
				&& !PermFormCommonUtil.isAdminPartnerUser(userId)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("你不是管理员,无权限进行此操作", "UserAssignRolePlugin_13", SYSTEM_TYPE));
			return;
		}
	}

	/**
	 * Org dimensions use org_number; every other dimension uses dim_num.
	 */
	private String getDimFieldKey(String dimType) {
		String dimObjFieldKey = null;
		if ("bos_org".equals(dimType)) {
			dimObjFieldKey = "org_number";
		} else {
			dimObjFieldKey = "dim_num";
		}
		return dimObjFieldKey;
	}

	/**
	 * Splits the dimensionObjIds parameter on commas, skipping empty items and trimming the rest.
	 * Example: "1,,2" gives ["1","2"].
	 */
	public List<String> getDimObjIdsFromFsp() {
		List<String> resultList = new ArrayList<>();
		String dimObjIds = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_dimensionObjIds");
		if (StringUtils.isNotEmpty(dimObjIds)) {
			String[] arrDimObjId = dimObjIds.split(",");
			for (String dimObjId : arrDimObjId) {
				if (StringUtils.isEmpty(dimObjId)) {
					continue;
				}
				dimObjId = dimObjId.trim();
				resultList.add(dimObjId);
			}
		}
		return resultList;
	}

	/**
	 * Entity number lookup order: page cache, then the show parameter, then the perm_ctrltype
	 * record whose number is the dimension type. The result is cached.
	 */
	private String getCtrlTypeEntityNum(String curCtrlType) {
		String ctrlTypeEntNum = permPageCacheUtil.get("FormShowParam_CtrlType_EntityNum");
		if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
			return ctrlTypeEntNum;
		}
		ctrlTypeEntNum = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_CtrlType_EntityNum");
		if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
			permPageCacheUtil.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
			return ctrlTypeEntNum;
		}
		DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id",
				new QFilter[] { new QFilter("number", "=", curCtrlType) });
		ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
		permPageCacheUtil.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
		return ctrlTypeEntNum;
	}
	/**
	 * For the add and remove disabled-permission buttons, an admin on an org dimension is checked
	 * against the orgs in their charge. Rejected rows are deselected or the click is cancelled,
	 * and the disabled-permission utility's org list is reset to match.
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
			if (isOrgDimType && adminUser) {
				Button button = (Button) source;
				EntryGrid eg = this.getControl("list_org");
				int[] selectRows = eg.getSelectRows();

				String key = button.getKey();
				String opName;
				if ("btn_add_disable".equals(key)) {
					opName = ResManager.loadKDString("添加禁用权限", "UserAssignRolePlugin_14", SYSTEM_TYPE);
				} else if ("btn_remove_disable".equals(key)) {
					opName = ResManager.loadKDString("移除禁用权限", "UserAssignRolePlugin_15", SYSTEM_TYPE);
				} else {
					return;
				}
				int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(getModel(), this.getView(),
						"dim_identity", "org_number", selectRows, currUserId, opName);

				if (rows[1] != null) {
					// 勾选的过滤部分组织
					List<String> curSelDimObjIds;
					List<Long> curSelIds;
					// With several rows, only the rows listed in the first array stay selected,
					// with the first of them focused. If that array is null the click is cancelled
					// and the role grid and disabled tree are cleared.
					if (selectRows.length > 1) {
						// 如果存在勾选的第一行是正常的其他行不能的情况下，需要(根据勾选行顺序，取第一个为索引不能勾选的)
						eg.clearEntryState();
						if (rows[0] != null) {
							eg.selectRows(rows[0], rows[0][0]);
						} else {
							evt.setCancel(true);
							// 重置选中组织分配下的角色
							getModel().deleteEntryData("list_role_batch");
							// 取消该组织分项下的勾选权限
							disablePermTreeView.deleteAllNodes();
						}

						curSelIds = getCurSelOrgIds();
						curSelDimObjIds = curSelIds.stream().map(String::valueOf).collect(Collectors.toList());
					} else {
						// With one rejected row, the utility is left with no orgs.
						curSelDimObjIds = new ArrayList<>(1);
					}
					// 重置本次选中的维度
					disFuncPermTreeUtil.setOrgIds(curSelDimObjIds);
				}
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		String operationKey = evt.getOperationKey();
		long currUserId = RequestContext.get().getCurrUserId();
		boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
		if (isOrgDimType && adminUser) {
			EntryGrid eg = this.getControl("list_org");
			int[] selectRows = eg.getSelectRows();

			String opName;
			if ("baritem_org_delete".equals(itemKey)) {
				opName = ResManager.loadKDString("删除", "UserAssignRolePlugin_16", SYSTEM_TYPE);

			} else if ("baritem_role_add_batch".equals(operationKey)) {
				opName = ResManager.loadKDString("添加角色", "UserAssignRolePlugin_17", SYSTEM_TYPE);

			} else if ("baritem_role_delete_batch".equals(operationKey)) {
				opName = ResManager.loadKDString("删除角色", "UserAssignRolePlugin_18", SYSTEM_TYPE);

			} else {
				return;
			}
			int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(getModel(), this.getView(),
					"dim_identity", "org_number", selectRows, currUserId, opName);
			if (rows[1] != null) {
				// 勾选的过滤部分组织
				if (selectRows.length != 1) {
					// 如果存在勾选的第一行是正常的其他行不能的情况下，需要(根据勾选行顺序，取第一个为索引不能勾选的)
					eg.clearEntryState();

					if (rows[0] != null) {
						eg.selectRows(rows[0], rows[0][0]);
					} else {
						evt.setCancel(true);
						// 重置选中组织分配下的角色
						getModel().deleteEntryData("list_role_batch");
						getModel().deleteEntryData("list_role");
					}
				} else {
					evt.setCancel(true);
				}
			}
		}
	}
}
