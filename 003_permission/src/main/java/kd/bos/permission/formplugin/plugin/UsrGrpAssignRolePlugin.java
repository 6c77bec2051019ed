/*
 * Runs a form where an administrator assigns roles to one user group for each object of a single
 * isolation dimension, such as an organization. The left entry list_org holds the dimension
 * objects. Each row carries a nested list_role of role rows, which are loaded from the database
 * the first time the row is selected. With one row selected, its roles are copied into
 * list_role_batch for editing. Every edit adds the selected dimension ids to a per-page "may
 * changed" set in CacheMrg, and beforeClosed uses that set to warn about unsaved work. Saving does
 * not write here: it dispatches a realtime job, and the job's result comes back through the
 * "taskcloseback" close callback.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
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
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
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
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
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

public class UsrGrpAssignRolePlugin extends AbstractFormPlugin {
	/**
	 * Static, so one single-thread pool serves every instance of this plugin. Batches submitted by
	 * getOrgRoleMapMultiTh and wrapDimRowsMutiTh therefore run one after another, while the
	 * submitting request thread waits on a latch.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool(
			"Permission_UsrGrpAssignRolePlugin_Pool", 1);
	private static final String PROP_ROLETYPE = "roletype";
	private static final String USRGRP = "usrgrp";
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	private static Log logger = LogFactory.getLog(UsrGrpAssignRolePlugin.class);

    /**
     * Page-cache key for a JSON set of the dimension ids recorded by recordLoadedOrgId.
     * initialVariable seeds it with an empty set.
     */
    public static final String PGCACHE_HASLOAD_ORGIDS = "pageCache_HasLoadOrgIds";
    /**
     * Holds the list_org row count saved by beforeDoOperation just before the delete operation.
     * afterDoOperation compares it with the count after the delete and then removes it.
     */
    public static final String PGCACHE_ORG_ROWCOUNT_BEFORE_DEL="pgCache_orgRowCount_beforeDel";
    public static final String BIZOBJID = "perm_usrgrprole";
	/**
	 * These four fields are filled in initialVariable from the page cache or the form's custom
	 * parameters. Every request rebuilds them because plugin instance fields are set again on each
	 * initialize.
	 */
	private String curCtrlType = "";
	private String curCtrlTypeEntityNum="";
	private String curCtrlTypeName = null;
	/**
	 * True only when the dimension's entity number is "bos_org". It switches on the org-only
	 * columns, the include-sub controls and the admin-charge checks.
	 */
	private boolean isOrgDimType = true;
	// 保存自定义业务组织f7界面id的缓存key
	private static final String PGCACHE_ORG_F7STYLE = "cache_org_f7style";
	/**
	 * Created in initialize, so any method that reads custom page-cache values needs initialize to
	 * have run first.
	 */
	protected PermPageCacheUtil permPageCacheUtil=null;

	private static final String DIMID = "dimid";
	private static final String DIMTYPE = "dimtype";
	/**
	 * Prefix of the CacheMrg key. The full key is this prefix + "_" + pageId, so each open page
	 * keeps its own set of changed dimension ids.
	 */
	private static final String MAY_CHANGED_DIMID = "mayChangedDimId";
	// 已加载的数据隔离维度id列表
	private static final String LOADED_DIMID = "loadedDimid";
	// 定义全分配标识控件key
	private static final String ALL_INCLUDE = "all_include";
	// 定义全不分配标识控件key
    private static final String ALL_NOTINCLUDE = "all_notinclude";
	// 定义隔离维度，授权下级中控件key
	private static final String INCLUDESUB_VISIBLE = "includesub_visible";
	private static final String LIST_ORG = "list_org";
	// 定义删除隔离维度中的"删除"控件key
	private static final String OP_DELORG = "deleteentry_org";
	private static final String LIST_ROLE_BAT = "list_role_batch";
	/**
	 * Text field holding the dimension object id as a string. Readers parse it with
	 * Long.parseLong, and an empty value means no object.
	 */
	private static final String ENTRYFIELD_DIMOBJ_ID = "dim_identity";
	private static final String BARITEM_SAVE = "baritem_save";
	private static final String ENTRYFIELD_ROLE_ID = "role_identity";
	private static final String LIST_ROLE = "list_role";
	private static final String ENTRYFIELD_ROLE_NUMBER = "role_number";
	private static final String ENTRYFIELD_ROLE_ID_BAT = "role_identity_batch";
	private static final String ENTRYFIELD_ROLE_NUMBER_BAT = "role_number_batch";
	private static final String PARAM_USRGRP_ID = "usrgrpid";

	/**
	 * initialVariable must come before addListener. The listeners and every later handler read
	 * curCtrlTypeEntityNum, curCtrlTypeName and permPageCacheUtil, and initialVariable is what
	 * sets them.
	 */
	public void initialize() {
		super.initialize();
		initialVariable();
		addListener();
	}

	/**
	 * Selects the first dimension row after binding, but only when at least one row exists.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		EntryGrid orgList = (EntryGrid) getControl(LIST_ORG);
		int orgCount = getModel().getEntryRowCount(LIST_ORG);
		if (orgCount > 0) {
			orgList.selectRows(0);
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();

		// After the "delete" entry operation the batch list is cleared, because its rows showed
		// roles of a selection that may no longer exist.
		if (opKey.equals(OP_DELORG)) {
			getModel().deleteEntryData(LIST_ROLE_BAT);
			// 删除隔离维度中的"删除"控件操作后，把第一行设置焦点并选中本行
			EntryGrid eg = (EntryGrid) getControl(LIST_ORG);
			// Firing a row click on row 0 reruns wrapEntryRowClickFunc, which reloads roles and
			// the visibility of the include controls for the new first row.
			eg.entryRowClick(0);
			Object source = e.getSource();
			if (source instanceof FormOperate) {
				// The ids were captured in beforeDoOperation, before the delete took the rows
				// away. This is the only way to know which deleted dimensions changed. The set
				// union in signMayChangedDimId means repeating the same ids adds nothing.
				String leftSelDimIds = ((FormOperate) source).getOption()
						.getVariableValue("leftSelDimIds");
				if (StringUtils.isNotEmpty(leftSelDimIds)) {
					signMayChangedDimId(
							(List<Object>) SerializationUtils.fromJsonString(
									leftSelDimIds, List.class), getPageCache()
									.getPageId());
					signMayChangedDimId(
							(List<Object>) SerializationUtils.fromJsonString(
									leftSelDimIds, List.class), getPageCache()
									.getPageId());
				}
			}
            // If the row count changed, for example from 5 before to 4 after, a custom changed
            // flag is set so that beforeClosed prompts. Equal counts set nothing. The saved count
            // is removed either way, so the next delete starts fresh.
            String rowCountBeforeDel=permPageCacheUtil.get(PGCACHE_ORG_ROWCOUNT_BEFORE_DEL);
            if(StringUtils.isNotEmpty(rowCountBeforeDel)){
                int listCount = getModel().getEntryRowCount(LIST_ORG);
                if(listCount!=Integer.parseInt(rowCountBeforeDel)){
                	permPageCacheUtil.put("pgCache_custom_datachanged", "true");
                }
                permPageCacheUtil.remove(PGCACHE_ORG_ROWCOUNT_BEFORE_DEL);
            }
		}
	}

	protected void initialVariable() {
		permPageCacheUtil = new PermPageCacheUtil(getPageCache());
		// The app number custom parameter is copied into the page cache only on the first request.
		// Later requests keep the cached value even though their form show parameter is read
		// again.
		String filterAppNumCache=permPageCacheUtil.get("FormShowParam_appNum");
		if(StringUtils.isEmpty(filterAppNumCache)){
			permPageCacheUtil.put("FormShowParam_appNum",(String) getView().getFormShowParameter().getCustomParam("FormShowParam_appNum"));
		}
		filterAppNumCache=permPageCacheUtil.get("FormShowParam_appNum");
		// The order of these calls matters. getCtrlTypeEntityNum uses the control type, and
		// getCtrlTypeName falls back to a lookup by curCtrlTypeEntityNum, so that field must
		// already be set.
		this.curCtrlType = getCtrlType();
		this.curCtrlTypeEntityNum=getCtrlTypeEntityNum(curCtrlType);
		this.curCtrlTypeName = getCtrlTypeName();
		this.isOrgDimType = "bos_org".equals(curCtrlTypeEntityNum);
		Set<String> strOrgIds=null;
		String cacheStr=permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS);
        // Seeds the loaded-org set as an empty JSON set on the first request, so recordLoadedOrgId
        // always finds a value after initialization.
        if(StringUtils.isEmpty(cacheStr)){
            strOrgIds=new HashSet<String>();
            permPageCacheUtil.put(PGCACHE_HASLOAD_ORGIDS, SerializationUtils.toJsonString(strOrgIds));
        }
		// The dimension entity combo gets exactly one item, the current entity, and it is
		// preselected. The item class type property is also pointed at that entity, so dim_num
		// values resolve against it.
		ItemClassTypeEdit icte = (ItemClassTypeEdit) getControl("dimentitynum");
		List<ComboItem> cboList = new ArrayList<ComboItem>();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntityNum);
		LocaleString displayName = mainEntityType.getDisplayName();
		ComboItem cbi = new ComboItem(displayName, this.curCtrlTypeEntityNum);
		cboList.add(cbi);
		icte.setComboItems(cboList);
		icte.selectedStore(cbi);
		ItemClassTypeProp ictp = (ItemClassTypeProp) getModel().getProperty("dimentitynum");
		ictp.setItemType(mainEntityType);
		ItemClassEdit ice = (ItemClassEdit) getControl("dim_num");
		// For basedata entities the dim_num edit shows the entity's number property instead of its
		// default display field.
		if (mainEntityType instanceof BasedataEntityType) {
			ice.setDisplayProp(((BasedataEntityType) mainEntityType).getNumberProperty());
		}
	}

	/**
	 * Returns the selected list_org dimension ids in selection order. A row with an empty id gives
	 * -1. No selection, or a failure reading the entry, gives an empty list.
	 */
	private List<Long> getCurSelOrgIds() {
		EntryGrid eg = (EntryGrid) getControl(LIST_ORG);
		int[] rows = eg.getSelectRows();
		if ((rows == null) || (rows.length == 0)) {
			return new ArrayList<Long>();
		}
		int rowsLength = rows.length;
		List<Long> orgIds = new ArrayList<Long>(rowsLength);
		DynamicObjectCollection dimEntry = null;
		try {
			dimEntry = getModel().getEntryEntity(LIST_ORG);
		} catch (Exception e) {
			logger.error(e);
			return new ArrayList<Long>(); 
		} 
		for (int i = 0; i < rowsLength; i++) {
			String strOrgId = ((DynamicObject) dimEntry.get(rows[i])).getString(ENTRYFIELD_DIMOBJ_ID);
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
	 * Builds the range filters for the add-dimension list in this order of priority: a serialized
	 * QFilter cached under CustomQFilter_DimObjIds, then an id list under CustomFilter_OrgIds or
	 * CustomFilter_DimObjIds, then ids from the form parameter, and finally getOrgRangeByAdmin for
	 * orgs. For org dimensions an enable=true filter is placed in front. For example, a cached
	 * ["100","200"] gives [enable=true, id in (100,200)].
	 */
	protected List<QFilter> getLeftEntryFilter() {
		QFilter enableFilter = null;
		if (this.isOrgDimType) {
			enableFilter = new QFilter("enable", "=", Boolean.valueOf(true));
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
		String customDimObjIds = permPageCacheUtil.get("CustomFilter_OrgIds");
		if (StringUtils.isEmpty(customDimObjIds)) {
			customDimObjIds = permPageCacheUtil.get("CustomFilter_DimObjIds");
		}
		if (StringUtils.isNotEmpty(customDimObjIds)) {
			List<String> strDimObjIdList = (List<String>) SerializationUtils.fromJsonString(customDimObjIds,
					List.class);
			int strDimObjIdListSize = strDimObjIdList.size();
			List<Long> dimObjIdList = new ArrayList<Long>(strDimObjIdListSize);

			for (Object strDimObjId : strDimObjIdList) {
				dimObjIdList.add(Long.valueOf(Long.parseLong(strDimObjId.toString())));
			}

			List<QFilter> filterList = new ArrayList<QFilter>();

			if (enableFilter != null) {
				filterList.add(enableFilter);
			}

			// An id list that is empty after parsing does not return here. Control falls through
			// to the ids from the form parameter.
			if ((dimObjIdList != null) && (dimObjIdList.size() > 0)) {
				filterList.add(new QFilter("id", "in", dimObjIdList));
				return filterList;
			}
		}
		List<String> filterDimObjIds = getDimObjIdsFromFsp();
		List<QFilter> filterList = new ArrayList<QFilter>();
		// With no ids from any source, orgs get whatever getOrgRangeByAdmin returns (an empty list
		// in this class, without the enable filter). Other dimensions get an empty list, meaning
		// no range restriction.
		if ((filterDimObjIds == null) || (filterDimObjIds.isEmpty())) {
			if(curCtrlTypeEntityNum.equals("bos_org")){
				return getOrgRangeByAdmin(); 
			}
			return new ArrayList<QFilter>();
		} 
		if (enableFilter != null) {
			filterList.add(enableFilter);
		}
		filterList.add(new QFilter("id", "in", filterDimObjIds));
		return filterList;
	}

	
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// The action id matches the CloseCallBack created by the "add" toolbar item, which uses
		// the entity number as its id. A selected key that is not a Long is parsed from its string
		// form. Duplicate keys collapse in the map, so the last name wins.
		if (curCtrlTypeEntityNum.equals(actionId)) {
			if ((e.getReturnData() instanceof ListSelectedRowCollection)) {
				ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
				Map<Long, String> dimObjIds = new HashMap<Long, String>();
				col.stream().forEach((row) -> {
					Long dimObjId = null;
					Object primaryKeyValue = row.getPrimaryKeyValue();
					if ((primaryKeyValue instanceof Long)) {
						dimObjId = (Long) row.getPrimaryKeyValue();
					} else {
						dimObjId = Long.parseLong(primaryKeyValue.toString());
					}
					String name = row.getName();
					dimObjIds.put(dimObjId, name);
				});
				fillLeftEntry(dimObjIds);

				int orgCount = getModel().getEntryRowCount(LIST_ORG);

				// fillDimEntryList appends the new rows at the end of the list, so the last row is
				// selected. Its row click then loads that row's roles. With zero rows, the index
				// is -1 and selectOrgListRow ignores it.
				int curIndex = orgCount - 1;
				selectOrgListRow(curIndex);
			}
		} else if (kd.bos.dataentity.utils.StringUtils.equals(actionId,
				"taskcloseback")) {
			taskCallBack(e.getReturnData());
		}
	}

	/**
	 * Unpacks the job form's return map. Only a TaskInfo whose task has ended is handled. Its data
	 * is a JSON map with msg, msgType and, for success, showTime.
	 */
	private void taskCallBack(Object returnData) {
		if (returnData == null) {
			return;
		}
		if (returnData instanceof Map) {
			Map<String, Object> result = (Map<String, Object>) returnData;
			if (result.containsKey("taskinfo")) {
				String taskInfoStr = (String) result.get("taskinfo");
				if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
					TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					if (taskInfo.isTaskEnd()) {
						String data = taskInfo.getData(); 
						Map dataMap = (Map)SerializationUtils.fromJsonString(data,Map.class);
						IFormView view = this.getView();
		    			String msg = String.valueOf(dataMap.get("msg"));
		    			// A missing msgType becomes the text "null" through String.valueOf, so it
		    			// falls to the default branch and shows nothing.
		    			String msgType = String.valueOf(dataMap.get("msgType"));
		    			switch(msgType) {
		    			case "successNotice":
		    				// On success the model dirty flag and the custom changed flag are both
		    				// cleared, so closing no longer prompts because of them.
		    				this.getModel().setDataChanged(false);
		    				permPageCacheUtil.remove("pgCache_custom_datachanged");
		    				Integer showTime = (Integer)dataMap.get("showTime");
		    				view.showSuccessNotification(msg,showTime);
		    				break;
		    			case "errorNotice":
		    				view.showErrorNotification(msg);
		    				break;
		    			default:
		    				break;
		    			}
					}
				}
			}
		}
	}

	/**
	 * Sorts the given array ascending in place, then returns a reversed copy. For example, [2,0,5]
	 * leaves the input as [0,2,5] and returns [5,2,0]. Deleting entry rows from the highest index
	 * down keeps the lower indexes still to be deleted valid.
	 */
	public int[] sortInt(int[] arrays) {
		Arrays.sort(arrays);
		int[] arr = new int[arrays.length];
		for (int i = arrays.length - 1; i >= 0; i--) {
			arr[arrays.length - 1 - i] = arrays[i];
		}
		return arr;
	}

	protected void fillLeftEntry(Map<Long, String> selDimObjInfos) {
		fillDimEntryList(selDimObjInfos);
	}

	protected String getLeftEntryControlKey() {
		return LIST_ORG;
	}

	public void addListener() {
		// Registers the plugin itself for item clicks on the org toolbar and the tab, so
		// beforeItemClick can check admin charge before these clicks go ahead.
		addItemClickListeners("toolbar_org", "tab_assign_roleperm");
		Toolbar toolbarMain = (Toolbar) getControl("toolbarap");
		toolbarMain.addItemClickListener(new ItemClickListener() {
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				if (itemKey.equals(BARITEM_SAVE)) {
					save2();
				}
			}
		});
		Toolbar orgToolBar = (Toolbar) getControl("toolbar_org");
		orgToolBar.addItemClickListener(new ItemClickListener() {
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				if (itemKey.equals("baritem_org_add")) {
					// Collects the ids already in the left list so the multi-select list can
					// exclude them with "not in". A row with an empty id leaves a null slot in the
					// array.
					int entryListCount = getModel().getEntryRowCount(LIST_ORG);

					Long[] arrDimObjId = new Long[entryListCount];
					DynamicObjectCollection entryEntity = getModel().getEntryEntity(LIST_ORG);
					for (int i = 0; i < arrDimObjId.length; i++) {
						String strDimObjId = ((DynamicObject) entryEntity.get(i)).getString(ENTRYFIELD_DIMOBJ_ID);
						if (StringUtils.isNotEmpty(strDimObjId)) {
							Long dimObjId = Long.parseLong(strDimObjId);

							arrDimObjId[i] = dimObjId;
						}
					}
					ListShowParameter lsp = ShowFormHelper.createShowListForm(curCtrlTypeEntityNum, true);
					List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();

					// 获得缺省的过滤条件
					List<QFilter> rangeFilterList = getLeftEntryFilter();
					// The org-only custom parameters go to the list form so it can apply its own
					// admin and charge handling.
					if (isOrgDimType) {
						lsp.setCustomParam("isOrgBaseAdmin", Boolean.valueOf(true));
						lsp.setCustomParam("isAddChargeOrgFilter", Boolean.valueOf(true));
						lsp.setCustomParam("showAdminOrgViewType", Boolean.valueOf(true));
					}
					// The range filters are added first and the exclusion of existing ids after
					// them, so the list applies both. The callback id is the entity number, which
					// closedCallBack matches.
					qFilters.addAll(rangeFilterList);
					lsp.setCloseCallBack(new CloseCallBack(UsrGrpAssignRolePlugin.this, curCtrlTypeEntityNum));
					lsp.setCaption(curCtrlTypeName);
					lsp.setHasRight(true);
					qFilters.add(new QFilter("id", "not in", arrDimObjId));
					lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
					
					// When a custom F7 form id is cached, the list opens in that form instead of
					// the default one.
					String orgF7Style=permPageCacheUtil.get(PGCACHE_ORG_F7STYLE);
					if(StringUtils.isNotEmpty(orgF7Style)){
		  				  lsp.setFormId(orgF7Style);
		  			}
					lsp.setF7ClickByFilter(true);
					getView().showForm(lsp);
				}
			}
		});
		final Tab tab = (Tab) getControl("tab_assign_roleperm");
		tab.addItemClickListener(new ItemClickListener() {
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				String operationKey = evt.getOperationKey();
				// 监听"批量分配"页签下的操作
				if ("tabpage_assign_role_batch".equals(itemKey)) {

					if ("baritem_role_add_batch".equals(operationKey)) {
						roleHelp("list_role_batch", "role_identity_batch","help_role_batch");
					} else if ("baritem_role_delete_batch".equals(operationKey)) {
						EntryGrid eg = (EntryGrid) getControl("list_role_batch");
						int[] selectCounts = eg.getEntryState()
								.getSelectedRows();
						if ((selectCounts == null)
								|| (selectCounts.length == 0)) {
							getView().showTipNotification(
									ResManager.loadKDString(
											"请选中一行后再进行操作。",
											"UsrGrpAssignRolePlugin_0",
											SYSTEM_TYPE, new Object[0]));
							return;
						}
						// Descending order matters: deleting row 1 before row 3 would shift the
						// old row 3 to index 2.
						selectCounts = sortInt(selectCounts);
						for (int selectCount : selectCounts) {
							String roleBatId = (String) getModel().getValue(
									"role_identity_batch", selectCount);
							int roleCount = getModel().getEntryRowCount(
									"list_role_batch");
							if (roleCount == 0) {
								continue;
							}
							getModel().deleteEntryRow("list_role_batch",
									selectCount);
							EntryGrid orgs = (EntryGrid) getControl(LIST_ORG);
							int[] selectOrgs = orgs.getEntryState()
									.getSelectedRows();
							// Together these two conditions mean exactly one selected dimension
							// row.
							if ((selectOrgs.length > 0)
									&& (selectOrgs.length <= 1)) {
								DynamicObjectCollection orgDcs = getModel()
										.getDataEntity()
										.getDynamicObjectCollection(LIST_ORG);
								DynamicObjectCollection roles = ((DynamicObject) orgDcs
										.get(selectOrgs[0]))
										.getDynamicObjectCollection(LIST_ROLE);
								// Setting the current parent row makes the getValue and
								// deleteEntryRow calls on LIST_ROLE work on this dimension's
								// nested rows. The loop runs backwards so deletions do not shift
								// rows it has not yet visited.
								getModel().setEntryCurrentRowIndex(LIST_ORG,
										selectOrgs[0]);
								for (int j = roles.size() - 1; j >= 0; j--) {
									String roleId = (String) getModel()
											.getValue(ENTRYFIELD_ROLE_ID, j);
									if (roleBatId.equals(roleId)) {
										getModel().deleteEntryRow(LIST_ROLE, j);
									}
								}
                                		// When the batch list becomes empty, the all-include and
                                		// all-not-include controls are hidden, because there is
                                		// nothing left to apply them to.
                                		DynamicObjectCollection roleVisibleList = getModel().getEntryEntity(LIST_ROLE_BAT);
								if (CollectionUtils.isEmpty(roleVisibleList)) {
									getView().setVisible(Boolean.valueOf(false), new String[] { "all_include" });
                                	getView().setVisible(Boolean.valueOf(false), new String[]{ALL_NOTINCLUDE});
								}
							}

						}
						List<Object> leftSelDimIds = getLeftSelDimIds();
						signMayChangedDimId(leftSelDimIds, getPageCache()
								.getPageId());
					} else if (ALL_INCLUDE.equals(operationKey)) {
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

			// Needs a selected dimension row. rowIdSet is refreshed from the batch list on every
			// call so the F7 excludes roles that are already listed. The help field is cleared
			// first so the F7 starts with no selection.
			private void roleHelp(final String listId,final String fieldRoleKey,final String helpFieldKey) {
				EntryGrid eg = (EntryGrid) getControl(LIST_ORG);
				int[] selIndexs = eg.getEntryState().getSelectedRows();
				if ((selIndexs == null)
						|| ((selIndexs != null) && (selIndexs.length == 0))) {
					getView()
							.showErrorNotification(
									ResManager
											.loadKDString(
													"当前未选择“%s”。",
													"UsrGrpAssignRolePlugin_1",
													SYSTEM_TYPE,new Object[] {curCtrlTypeName}));
					return;
				}
				rowIdSet=PermFormCommonUtil.getAllListIdSet(getModel(), listId,fieldRoleKey);
				getModel().beginInit();
				getModel().setValue(helpFieldKey, null);
				getModel().endInit();
				final MulBasedataEdit f7 = (MulBasedataEdit) getView().getControl(helpFieldKey);
				// The before-F7 listener is added only once per plugin instance. Later calls just
				// open the F7 again, and the listener reads the refreshed rowIdSet.
				if (roleF7Listening) {
					f7.click();
					return;
				}
				roleF7Listening = true;
				f7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
							public void beforeF7Select(BeforeF7SelectEvent e) {
								// The form's custom parameters are copied into the F7 parameter.
								// This is how FormShowParam_FilterRoleType, read below, reaches
								// the F7 parameter.
								e.getFormShowParameter().setCustomParams(getView().getFormShowParameter().getCustomParams());
								e.getCustomQFilters().add(new QFilter("id","not in",rowIdSet));
								List<QFilter> filterList = new ArrayList<QFilter>();
								// The list filter is replaced with enable=true. After that, one of
								// three extra filters is applied: a serialized cached role
								// QFilter, then a cached role id list, then role-type filters. The
								// first one found wins.
								QFilter enableFilter = new QFilter("enable","=", Boolean.valueOf(true));
								filterList.add(enableFilter);
								((ListShowParameter)e.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));							
								String roleQFilterCache=permPageCacheUtil.get("CustomQFilter_RoleIds");
								if(StringUtils.isNotEmpty(roleQFilterCache)){
									QFilter roleQFilter=QFilter.fromSerializedString(roleQFilterCache);
									filterList.add(roleQFilter);
									((ListShowParameter)e.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
									return;
								}
								String customRoleIds = permPageCacheUtil.get("CustomFilter_RoleIds");
								if (StringUtils.isNotEmpty(customRoleIds)) {
									List<String> strRoleIdList = (List<String>) SerializationUtils.fromJsonString(customRoleIds, List.class);
									if (!CollectionUtils.isEmpty(strRoleIdList)) {
										filterList.add(new QFilter("id", "in", strRoleIdList));
										((ListShowParameter) e.getFormShowParameter())
												.setListFilterParameter(new ListFilterParameter(filterList, null));
										return;
									}
								}
								String filterRoleTypes = (String) e.getFormShowParameter()
										.getCustomParam("FormShowParam_FilterRoleType");
								List<QFilter> roleTypeQFilters = new ArrayList<QFilter>();
								roleTypeQFilters.add(enableFilter);
								// roletype holds comma-separated codes, so each requested code is
								// matched four ways: as the whole value, at the start, at the end,
								// or in the middle. For example, with the parameter "1,2", a role
								// whose roletype is "2,5" matches "2,%". With no parameter, only
								// the enable filter set above applies.
								if ((filterRoleTypes != null) && (!StringUtils.isEmpty(filterRoleTypes))) {
									String[] arrFilterRoleType = filterRoleTypes.split(",");
									QFilter roleTypeQFilter = null;
									for (int i = 0; i < arrFilterRoleType.length; i++) {
										if ((arrFilterRoleType[i] != null)
												&& (!StringUtils.isEmpty(arrFilterRoleType[i]))) {
											QFilter temp = new QFilter(
													"roletype",
													"like",
													arrFilterRoleType[i])
													.or(new QFilter(
															"roletype",
															"like",
															new StringBuilder()
																	.append(arrFilterRoleType[i])
																	.append(
																			",%")
																	.toString())
													.or(new QFilter("roletype",
															"like",
															new StringBuilder()
																	.append("%,")
																	.append(
																			arrFilterRoleType[i])
																	.toString()))
													.or(new QFilter(
															"roletype",
															"like",
															new StringBuilder()
																	.append("%,")
																	.append(
																			arrFilterRoleType[i])
																	.append(
																			",%")
																	.toString())));
											if (roleTypeQFilter == null) {
												roleTypeQFilter = temp;
											} else {
												roleTypeQFilter = roleTypeQFilter
														.or(temp);
											}
										}
									}
									roleTypeQFilters.add(roleTypeQFilter);
									((ListShowParameter) e.getFormShowParameter())
											.setListFilterParameter(new ListFilterParameter(
													roleTypeQFilters, null));
								}
							}
						});
				f7.click();
			}
		});
		EntryGrid orgList = (EntryGrid) getControl(LIST_ORG);
		orgList.addRowClickListener(new RowClickEventListener(){
			public void entryRowClick(RowClickEvent evt) {
				// The loading mask wraps the whole row-click handling, which can query the
				// database for roles.
				UsrGrpAssignRolePlugin.this.getView().showLoading(new LocaleString(
						ResManager.loadKDString(
								"正在加载...",
								"UsrGrpAssignRolePlugin_2",
								SYSTEM_TYPE, new Object[0])));
				wrapEntryRowClickFunc(evt);
				UsrGrpAssignRolePlugin.this.getView().hideLoading();
			}
		});
	}
	/**
	 * Runs on every dimension row click. A click with no user group, or with no selection array,
	 * does nothing. Otherwise the batch list is emptied and rebuilt according to how many rows are
	 * selected.
	 */
	protected void wrapEntryRowClickFunc(RowClickEvent evt) {
		Object source = evt.getSource();
		EntryGrid eg = null;
		if (!(source instanceof EntryGrid)) {
			return;
		}
		eg = (EntryGrid) source;
		IDataModel dataModel = getModel();
		// 获取用户组ID
		if (null == (dataModel.getValue(USRGRP))) {
			return;
		}
		Long usrGrpId = ((DynamicObject) dataModel.getValue(USRGRP))
				.getLong("id");
		int[] rows = eg.getSelectRows();
		if (rows == null) {
			return;
		}
		// 每次点击维度的明细时，都要删除已有的列表
		getModel().deleteEntryData(LIST_ROLE_BAT);
		int rowLen = rows.length;
		IFormView view = getView();
		// With zero rows selected, all three include controls are hidden.
		if (0 == rowLen) {
			// 没有明细时，设置为不可见
			view.setVisible(Boolean.valueOf(false), new String[] { INCLUDESUB_VISIBLE });
			view.setVisible(Boolean.valueOf(false), new String[] { ALL_INCLUDE });
			// 设置全不分配标识控件不可见
			view.setVisible(Boolean.valueOf(false), new String[] { ALL_NOTINCLUDE });
		} else if (1 == rowLen) {
			// 包含下级控件可见
			int curRowIndex = evt.getRow();
			// The id comes from the clicked row. An empty id means there is no object to load, so
			// the mask is hidden here and handling stops.
			String strOrgId = (String) dataModel.getValue("dim_identity", curRowIndex);
			if (StringUtils.isEmpty(strOrgId)) {
				view.hideLoading();
				return;
			}
			List<Long> orgIds = new ArrayList<Long>();
			Long orgId = Long.parseLong(strOrgId);
			orgIds.add(orgId);
			recordLoadedOrgId(orgIds.get(0));
			// 把当前行的角色填充到批量分配列表
			copyToBatFromSubEntry(rows[0]);
			view.setVisible(Boolean.valueOf(this.isOrgDimType), new String[] { INCLUDESUB_VISIBLE });
			boolean checkOrgDim = IsoDimHelper.checkOrgDim(this.curCtrlType);
			// 如果第一行中有分配的角色，设置为全分配标识控件可见
			DynamicObjectCollection roleRows = (DynamicObjectCollection) dataModel.getEntryEntity(LIST_ROLE);
			// The all-include controls appear only when this dimension has roles and
			// IsoDimHelper.checkOrgDim is true for the control type.
			if (!CollectionUtils.isEmpty(roleRows) && checkOrgDim) {
				view.setVisible(Boolean.valueOf(true), new String[] { ALL_INCLUDE });
				view.setVisible(Boolean.valueOf(true), new String[] { ALL_NOTINCLUDE });
			} else {
				view.setVisible(Boolean.valueOf(false), new String[] {ALL_INCLUDE });
				view.setVisible(Boolean.valueOf(false), new String[] { ALL_NOTINCLUDE });
			}
		} else if (rowLen > 1) {
			// With several rows selected, their roles are loaded into the nested rows but nothing
			// is copied to the batch list. New picks in propertyChanged then go to every selected
			// row.
			loadUsrGrpDimRole();
			// 隐藏全分配标识控件
			view.setVisible(Boolean.valueOf(false), new String[] {
					INCLUDESUB_VISIBLE, ALL_INCLUDE, ALL_NOTINCLUDE });
		}
	}

	/**
	 * Works only with exactly one dimension row selected. Every role row's includesub is set to
	 * the flag. It counts rows that were already true and rows that were already false, so when
	 * nothing actually changes it shows a tip and stops. For example, 3 rows all true with
	 * allInclude true gives 3 == 3, so a tip is shown. With zero role rows, both counts equal 0
	 * and the tip also appears.
	 */
	private void setAllInclude(boolean allInclude) {
		IDataModel dataModel = getModel();
		String all_include_tips = ResManager.loadKDString("当前已设置为“全分配”。",
				"UsrGrpAssignRolePlugin_3", SYSTEM_TYPE, new Object[0]);
		String all_notinclude_tips = ResManager.loadKDString("当前已设置为“全不分配”。",
				"UsrGrpAssignRolePlugin_4", SYSTEM_TYPE, new Object[0]);
		IFormView view = getView();
		EntryGrid eg = (EntryGrid) getControl(LIST_ORG);
		int[] rowIndexs = eg.getSelectRows();
		if (1 == rowIndexs.length) {
			AtomicLong l1=new AtomicLong(0L);
			AtomicLong l2=new AtomicLong(0L);
			DynamicObjectCollection roleRows = (DynamicObjectCollection) dataModel.getEntryEntity(LIST_ROLE);
			int roleRowSize = roleRows.size();
			for (DynamicObject roleRow : roleRows) {
				boolean includesub = roleRow.getBoolean("includesub");
				if(includesub){
					l1.getAndIncrement();
				}else{
					l2.getAndIncrement();
				}
				roleRow.set("includesub", Boolean.valueOf(allInclude));
			}
			if ((allInclude) && (l1.longValue() == roleRowSize)) {
				view.showTipNotification(all_include_tips, Integer.valueOf(2000));
				return;
			}
			if ((!allInclude) && (l2.longValue() == roleRowSize)) {
				view.showTipNotification(all_notinclude_tips, Integer.valueOf(2000));
				return;
			}
			// After a real change, the model cache is updated and the batch list is rebuilt from
			// the focused row, so its includesub_visible column shows the new values. Then the
			// selected dimensions are marked as changed.
			dataModel.updateCache();
			int focusRow = eg.getEntryState().getFocusRow();
			copyToBatFromSubEntry(focusRow);
			List<Object> leftSelDimIds = getLeftSelDimIds();
			signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
		}
	}

	/**
	 * Returns an empty list in this class. In getLeftEntryFilter, that means no org range
	 * restriction.
	 */
	protected List<QFilter> getOrgRangeByAdmin() {
		List<QFilter> filterList = new ArrayList<QFilter>();
		return filterList;
	}

    /**
     * Reads, adds to and writes back the JSON set in the page cache. Adding an id that is already
     * present leaves the set unchanged.
     */
    protected void recordLoadedOrgId(Long orgId) {
        Set<String> strOrgIds=null;
        String cacheStr=permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS);
        if(StringUtils.isEmpty(cacheStr)){
            strOrgIds=new HashSet<String>();
        }else{
            strOrgIds=(Set<String>)SerializationUtils.fromJsonString(cacheStr,Set.class);
        }
        strOrgIds.add(String.valueOf(orgId));
        permPageCacheUtil.put(PGCACHE_HASLOAD_ORGIDS, SerializationUtils.toJsonString(strOrgIds));
       
    }

	/**
	 * Returns the dim_identity values of the selected rows in selection order. These are strings,
	 * which signMayChangedDimId and wrapDimRowsMutiTh compare as strings.
	 */
	private List<Object> getLeftSelDimIds() {
		EntryGrid eg = (EntryGrid) getControl(LIST_ORG);
		int[] rowIndexs = eg.getSelectRows();
		int length = rowIndexs.length;
		List<Object> dimIds = new ArrayList<Object>(length);
		for (int index = 0; index < length; index++) {
			String dimId = (String) getModel().getValue("dim_identity", rowIndexs[index]);

			dimIds.add(dimId);
		}
		return dimIds;
	}

	
	/**
	 * Converts the ids to strings and merges them with the stored set under this page's key, then
	 * writes the result back. An empty or null list changes nothing. Because values are
	 * stringified, 100L and "100" count as the same id.
	 */
	private void signMayChangedDimId(List<Object> dimIds, String pageId) {
		if (CollectionUtils.isEmpty(dimIds)) {
			return;
		}
		Set<String> collect = dimIds.stream()
				.map(x -> String.valueOf(x))
				.collect(Collectors.toSet());
		Set<String> mayChangedDimId = getMayChangedDimId(pageId);
		collect.addAll(mayChangedDimId);
		String mayChangedDimIdPageCacheKey = MAY_CHANGED_DIMID + "_" + pageId;
		CacheMrg.putCache(CacheMrg.getType4UserRoleDim(), mayChangedDimIdPageCacheKey, SerializationUtils.toJsonString(collect));
	}

	/**
	 * Returns an empty set when nothing is stored for the page. It is static so it can be called
	 * with only a page id.
	 */
	public static Set<String> getMayChangedDimId(String pageId) {
		String mayChangedDimIdPageCacheKey = MAY_CHANGED_DIMID + "_" + pageId;
		String removeLeftDimIdStr = CacheMrg.getCache(CacheMrg.getType4UserRoleDim(),
				mayChangedDimIdPageCacheKey);
		if (StringUtils.isNotEmpty(removeLeftDimIdStr)) {
			return (Set<String>) SerializationUtils.fromJsonString(removeLeftDimIdStr, Set.class);
		}
		return new HashSet<String>(1);
	}

	private void save2() {
		dispatch();
	}
	
	/**
	 * Builds a realtime job that runs UsrGrpAssignRoleTask as the current user, org and language.
	 * The random job id is logged for tracing. The parameters carry the dimension context, the app
	 * and form numbers, the operator and client details, and the pageId. The job form can run in
	 * the background and be stopped, and its close returns through "taskcloseback". Any failure
	 * while building the job is logged and rethrown as a KDBizException with the original message.
	 */
	private void dispatch() {
		try {
			JobInfo jobInfo = new JobInfo();
			jobInfo.setRunByLang(Lang.get());
			jobInfo.setAppId("bos");
			jobInfo.setJobType(JobType.REALTIME);
			jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
			jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
			jobInfo.setName("perm-UsrGrpAssignRoleTask job");
			String jobId = UUID.randomUUID().toString();
			jobInfo.setId(jobId);
			logger.info("UsrGrpAssignRolePlugin.dispatch JobId:{}", jobId);
			jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UsrGrpAssignRoleTask");
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("isOrgDimType", Boolean.valueOf(isOrgDimType));
			params.put("curCtrlTypeEntityNum", curCtrlTypeEntityNum);
			params.put("curCtrlTypeName", curCtrlTypeName);
			params.put("curCtrlType", curCtrlType);
			String formNum = getModel().getDataEntityType().getName();
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);	
			// Uses the app id from the form show parameter when it has one. Otherwise it uses the
			// app found by form number.
			String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())?appIdByFormNum:this.getView().getFormShowParameter().getAppId();
			params.put("appId", appId);
			params.put("formNum", formNum);
			params.put("oper_id", RequestContext.get().getCurrUserId());
    		params.put("oper_org_id", RequestContext.get().getOrgId());
			params.put("client_type", RequestContext.get().getClient());
			params.put("client_ip", RequestContext.get().getLoginIP());
		    params.put("client_name",RequestContext.get().getClient());
		    params.put("pageId", getPageCache().getPageId());
			jobInfo.setParams(params);
			CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
			JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
			jobFormInfo.setCaption(String.format(ResManager.loadKDString("用户组分配%s角色异步任务的执行", "UsrGrpAssignRolePlugin_5", SYSTEM_TYPE, new Object[0]), curCtrlTypeName));
			jobFormInfo.setCloseCallBack(closeCallBack);
			jobFormInfo.setCanBackground(true);
			jobFormInfo.setCanStop(true);
			jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
			JobForm.dispatch(jobFormInfo, getView());
		} catch (Exception e) {
			logger.error("UsrGrpAssignRolePlugin.dispatch error" , e);
	        throw new KDBizException(new ErrorCode("0", e.getMessage()),new Object[0]);
		}
	}

    private void clearAllPageCache() {
    	permPageCacheUtil.removeAllCustomCache();
    }

	private void clearEntry(String entryKey) { 
		getModel().deleteEntryData(entryKey);
	}

	/**
	 * Empties the dimension list and the batch list, refreshes the batch grid, and removes the
	 * custom page-cache entries through permPageCacheUtil.
	 */
	protected void clearAll() {
		clearEntry(LIST_ORG);
		clearEntry(LIST_ROLE_BAT);
		getView().updateView(LIST_ROLE_BAT);
		clearAllPageCache();
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue=e.getChangeSet()[0].getOldValue();
		String propName = e.getProperty().getName();
		// Picked roles arrive as a multi-basedata collection, and each element's fbasedataid_Id is
		// a role id. The picks are added to each selected dimension's nested list and then to the
		// batch list. The selected dimensions are marked as changed even when newValue is not a
		// collection.
		if (propName.equals("help_role_batch")) {
			if ((newValue instanceof DynamicObjectCollection)) {
				DynamicObjectCollection doc = (DynamicObjectCollection) newValue;
				int docSize = doc.size();
				List<String> roleIds = new ArrayList<String>(docSize);
				for (int i = 0; i < docSize; i++) {
					roleIds.add(((DynamicObject) doc.get(i)).getString("fbasedataid_Id"));
				}
				EntryGrid eg = (EntryGrid) getControl(LIST_ORG);
				int[] rowIndexs = eg.getSelectRows();
				for (int curRow : rowIndexs) {
					List<Object> tempSelRoleIds = new LinkedList<Object>(roleIds);
					getModel().setEntryCurrentRowIndex(LIST_ORG, curRow);
					// With several rows selected, the batch list did not mirror any one row, so
					// roles a row already has are removed from its copy of the picks. For example,
					// picks [r1,r2] and a row holding r1 add only r2. With one row, the F7 already
					// excluded that row's roles through rowIdSet.
					if (rowIndexs.length > 1) {
						DynamicObjectCollection roleCol = (DynamicObjectCollection) getModel().getEntryEntity(LIST_ROLE);
						Iterator<DynamicObject> iterator =  roleCol.iterator();
						while (iterator.hasNext()) {
							DynamicObject row = iterator.next();
							Object roleId = row.get(ENTRYFIELD_ROLE_ID);
							tempSelRoleIds.remove(roleId);
						}
					}
					 
					getModel().beginInit();
					// The same role id fills both the id field and the number field of each new
					// row.
					TableValueSetter vs = new TableValueSetter(new String[] {
							ENTRYFIELD_ROLE_ID, ENTRYFIELD_ROLE_NUMBER });
					for (Object selRoleId : tempSelRoleIds) {
						vs.addRow(new Object[] { selRoleId, selRoleId });
					}
					((AbstractFormDataModel) getModel())
							.batchCreateNewEntryRow(LIST_ROLE, vs);
					getModel().endInit();
				}
				getView().updateView(LIST_ROLE);

				getModel().beginInit();
				TableValueSetter vs = new TableValueSetter(new String[] {
						ENTRYFIELD_ROLE_ID_BAT, ENTRYFIELD_ROLE_NUMBER_BAT });
				for (Object selRoleId : roleIds) {
					vs.addRow(new Object[] { selRoleId, selRoleId });
				}
				((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(
						LIST_ROLE_BAT, vs);
				getModel().endInit();
				getView().updateView(LIST_ROLE_BAT);
				
				boolean checkOrgDim = IsoDimHelper
						.checkOrgDim(this.curCtrlType);
				DynamicObjectCollection roleVisibleList = (DynamicObjectCollection) getModel()
						.getEntryEntity(LIST_ROLE_BAT);
				// The all-include controls are shown only for one selected row, an org-type
				// control check, and a non-empty batch list.
				if (!CollectionUtils.isEmpty(roleVisibleList) && checkOrgDim
						&& (1 == rowIndexs.length)) {
					getView().setVisible(true, new String[] { ALL_INCLUDE });
					getView().setVisible(true,
							new String[] { ALL_NOTINCLUDE });
				} else {
					getView()
							.setVisible(false, new String[] { ALL_INCLUDE });
					getView().setVisible(false,
							new String[] { ALL_NOTINCLUDE });
				}
			}
			List<Object> leftSelDimIds = getLeftSelDimIds();
			signMayChangedDimId(leftSelDimIds, getPageCache()
					.getPageId());
		}else if("org_include_sub".equals(propName)){
            IPageCache pageCache = getView().getPageCache();
            //如果是由校验触发的，就不触发该监听逻辑
            String pageCacheValue = pageCache.get("setOldValue");
            if (StringUtils.isNotEmpty(pageCacheValue)) {
                pageCache.remove("setOldValue");
                getModel().setDataChanged(false);
                return;
            }
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
			// The admin-charge check applies only to org dimensions when the user is an admin. In
			// every other case the change is simply marked.
			if (!isOrgDimType || !adminUser) {
				List<Object> leftSelDimIds = getLeftSelDimIds();
				signMayChangedDimId(leftSelDimIds, getPageCache()
						.getPageId());
				return;
			}
			EntryGrid eg = (EntryGrid) getControl(LIST_ORG);
			int[] selectRows = eg.getSelectRows();
			String opName=ResManager.loadKDString(
                     "修改“包含下级”",
                     "UsrGrpAssignRolePlugin_6",
                     SYSTEM_TYPE, new Object[0]);
            // When some selected orgs are outside the admin's charge, the old value is restored on
            // the changed row.
            int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(getModel(), getView(),"dim_identity","org_number", selectRows, currUserId,opName);
			// A non-null rows[1] means the check rejected some rows. The flag is set before the
			// old value is written back, so the restoring event stops in the branch above.
			if (rows[1] != null){
			    pageCache.put("setOldValue","true");
				getModel().setValue(propName,oldValue,e.getChangeSet()[0].getRowIndex());
            }else {
                List<Object> leftSelDimIds = getLeftSelDimIds();
	            signMayChangedDimId(leftSelDimIds, getPageCache()
	                    .getPageId());
            }
		}else if(INCLUDESUB_VISIBLE.equals(propName)){
			EntryGrid eg = (EntryGrid) getControl(LIST_ORG);
			int[] rowIndexs = eg.getSelectRows();
			if(rowIndexs.length == 1){
				eg = (EntryGrid) getControl(LIST_ROLE_BAT);
				int focusRow = eg.getEntryState().getFocusRow();
				Boolean includesub = (Boolean) getModel().getValue(INCLUDESUB_VISIBLE, focusRow);
				getModel().setValue("includesub", includesub, focusRow);
			}else{
				// With several dimension rows selected, the row order may differ, so each selected
				// dimension's list_role is searched for the role id. Only the first match is
				// updated.
				EntryGrid userEg = (EntryGrid) getControl(LIST_ROLE_BAT);
				int focusRow = userEg.getEntryState().getFocusRow(); 
				Boolean includesub = (Boolean) getModel().getValue(INCLUDESUB_VISIBLE, focusRow);
				Object roleId = getModel().getValue(ENTRYFIELD_ROLE_ID_BAT, focusRow);
				for (int curRow: rowIndexs) {
					getModel().setEntryCurrentRowIndex(LIST_ORG, curRow);
					int focusUserRow = 0;
					DynamicObjectCollection  roleCol = getModel().getEntryEntity(LIST_ROLE);
					for (DynamicObject role: roleCol) {
						if (role.get(ENTRYFIELD_ROLE_ID).equals(roleId)) {
							getModel().setValue("includesub", includesub, focusUserRow);
							break;
						}
						focusUserRow++;
					}
				}
			}
			List<Object> leftSelDimIds = getLeftSelDimIds();
			signMayChangedDimId(leftSelDimIds, getPageCache()
					.getPageId());
		}
	}

	/**
	 * Warns before closing when the may-changed set is non-empty and the platform is checking data
	 * changes, or when the custom changed flag is set in the page cache. The close is cancelled
	 * here and finished in confirmCallBack. The user group's edit mutex is released only when the
	 * form was opened in EDIT status and the close goes ahead; after the prompt, confirmCallBack
	 * releases it when the user answers Yes.
	 */
	public void beforeClosed(BeforeClosedEvent e) { 
		super.beforeClosed(e);
		String pageId = getPageCache().getPageId();
		Set<String> mayChangedDimIdForRole = getMayChangedDimId(pageId);
		boolean dataChangedForRole = !CollectionUtils.isEmpty(mayChangedDimIdForRole);
		boolean dataChanged = dataChangedForRole;
		// && binds tighter than ||. So the custom changed flag prompts even when the platform is
		// not checking for data changes, while the may-changed set counts only when it is.
		boolean ifChanged = (e.isCheckDataChange()) && (dataChanged)
				|| (permPageCacheUtil.get("pgCache_custom_datachanged") != null);
		if (ifChanged) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			getView().showConfirm(
					ResManager.loadKDString("数据已经改变，是否继续退出？",
							"UsrGrpAssignRolePlugin_7", SYSTEM_TYPE,
							new Object[0]), MessageBoxOptions.YesNo,
					confirmCallBacks);
			// Cancelling keeps the form open until confirmCallBack gets the user's answer.
			e.setCancel(true);
			return;
		}
		DynamicObject usrGrp = (DynamicObject) getModel().getValue("usrgrp");
		if (usrGrp == null) {
			return;
		}
		Long usrGrpId = usrGrp.getLong("id");
		if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT))
			MutexHelper.release("bos_usrgrp", "assignrole", String.valueOf(usrGrpId));
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String opKey = null;
		if ((e.getSource() instanceof FormOperate)) {
			opKey = ((FormOperate) e.getSource()).getOperateKey();
			// Before the delete, the row count (only when above 0) and the selected dimension ids
			// are saved. afterDoOperation needs both, and after the delete the rows and the
			// selection are gone. For example, a cached "3" with 2 rows afterwards sets the
			// changed flag.
			if (opKey.equals("deleteentry_org")) {
                int rowCount=getModel().getEntryRowCount(LIST_ORG);
                if(rowCount>0){
                    permPageCacheUtil.put(PGCACHE_ORG_ROWCOUNT_BEFORE_DEL,String.valueOf(rowCount));
                }
				List<Object> leftSelDimIds = getLeftSelDimIds();

				((FormOperate) e.getSource()).getOption().setVariableValue("leftSelDimIds",
						SerializationUtils.toJsonString(leftSelDimIds));
			}
		}
	}

	/**
	 * Appends one row per selected object in a single batch. The id goes to dim_identity and to
	 * the number field (org_number or dim_num), and the name goes to dim_name. Org rows also get
	 * org_include_sub=false. For example, {100:"A"} for bos_org gives [100, bos_org, "A", 100,
	 * false]. The new ids are then marked as changed.
	 */
	private void fillDimEntryList(Map<Long, String> selDimObjInfos) {
		List<Object> dimIds = new ArrayList<Object>(selDimObjInfos.size()); 
		String dimFieldKey = getDimFieldKey(curCtrlTypeEntityNum);
		getModel().beginInit();
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField(ENTRYFIELD_DIMOBJ_ID, new Object[0]);
		vs.addField("dimentitynum", new Object[0]);
		vs.addField("dim_name", new Object[0]);
		vs.addField(dimFieldKey, new Object[0]);
		if ("org_number".equals(dimFieldKey)) {
			vs.addField("org_include_sub", new Object[0]);
		}
		for (Map.Entry<Long, String> entry : selDimObjInfos.entrySet()) {
			Long selDimObjId = (Long) entry.getKey();
			if ("org_number".equals(dimFieldKey)) {
				vs.addRow(new Object[]{selDimObjId, curCtrlTypeEntityNum, entry.getValue(), selDimObjId,Boolean.valueOf(false)});
			} else {
				vs.addRow(new Object[]{selDimObjId, curCtrlTypeEntityNum, entry.getValue(), selDimObjId});
			}
			dimIds.add(selDimObjId);
		}
		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(LIST_ORG,
				vs);
		getModel().endInit();
		getView().updateView(LIST_ORG);
		
		signMayChangedDimId(dimIds, getPageCache().getPageId());
	} 
	
	/**
	 * Loads roles first so the nested list is filled, then makes the given row current and
	 * rebuilds the batch list from its list_role. If that list is empty, it returns early and
	 * leaves the batch list as the caller left it. Null role rows are skipped.
	 */
	public void copyToBatFromSubEntry(int curEntryRow) {
		loadUsrGrpDimRole();
		IDataModel dataModel = getModel();
		dataModel.setEntryCurrentRowIndex(LIST_ORG, curEntryRow);

		DynamicObjectCollection roleRows = (DynamicObjectCollection) dataModel
				.getEntryEntity(LIST_ROLE);
		if (CollectionUtils.isEmpty(roleRows)) {
			return;
		}
		dataModel.deleteEntryData(LIST_ROLE_BAT);
		dataModel.beginInit();
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField(ENTRYFIELD_ROLE_ID_BAT, new Object[0]);
		vs.addField(ENTRYFIELD_ROLE_NUMBER_BAT, new Object[0]);
		vs.addField("includesub_visible", new Object[0]);
		Iterator<DynamicObject> it = roleRows.iterator();
		while (it.hasNext()) {
			DynamicObject role = (DynamicObject) it.next();
			if (null == role) {
				continue;
			}
			// role_number_id is the id behind the number field. It fills role_number_batch, and
			// includesub is copied into the includesub_visible column.
			vs.addRow(new Object[]{role.get(ENTRYFIELD_ROLE_ID),
					role.get("role_number_id"), role.get("includesub")});
		}
		((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(LIST_ROLE_BAT, vs);
		dataModel.endInit();
		getView().updateView(LIST_ROLE_BAT);
	}

	/**
	 * Loads role rows only for the selected dimension ids returned by ListUtil.removeAll together
	 * with the ids in the loaded set. When it returns none, nothing is queried. Because those ids
	 * are then added to the loaded set, the same rows are not filled a second time on the next
	 * click.
	 */
	private void loadUsrGrpDimRole() {
		List<Object> leftSelDimIds = getLeftSelDimIds();
		List<String> leftSelDimIdList = leftSelDimIds.parallelStream().map(String::valueOf).collect(Collectors.toList());
		Set<String> loadedDimId = getLoadedDimId();
		List<String> need2SignLoaded = ListUtil.removeAll(leftSelDimIdList, new LinkedList<>(loadedDimId));
		if(CollectionUtils.isEmpty(need2SignLoaded)) {
			return;
		}
		IDataModel dataModel = getModel();
		DynamicObjectCollection dimRows = (DynamicObjectCollection) dataModel.getEntryEntity(LIST_ORG);
		wrapDimRowsMutiTh(dimRows,need2SignLoaded);
		// Tasks on the pool thread added rows to the nested collections, so the model cache is
		// updated once they have all finished.
		dataModel.updateCache();

		signLoadedDimId(need2SignLoaded);
	}

	/**
	 * Fetches the role map for the ids still to load, then splits all dimension rows into chunks
	 * that run on the pool. A row gets new role rows only if it is selected and its id has an
	 * entry in the map. Already-loaded selected rows have no entry, so they are skipped.
	 */
	private void wrapDimRowsMutiTh(DynamicObjectCollection dimRows,List<String> need2SignLoaded) {
		try {
			List<Object> leftSelDimIds = getLeftSelDimIds();
			Set<Long> collect = need2SignLoaded.parallelStream().map(Long::valueOf).collect(Collectors.toSet());
	 		Map<Long, Map<String, Boolean>> orgRoleMap = getOrgRoleMapMultiTh(collect);
	 		int size = dimRows.size();
			// The number of chunks comes from SqlUtil.getBatchCount and is also the latch count
			// that the caller waits on.
			int m = SqlUtil.getBatchCount(10,size);
			CountDownLatch countDownLatch =new CountDownLatch(m);
		 	List<DynamicObject> dimRowList = (List<DynamicObject>)dimRows.parallelStream().collect(Collectors.toList());
			List<List<DynamicObject>> listAvg = ListUtil.averageAssign(dimRowList, m);
			for (int i = 0; i < listAvg.size(); i++) {
				List<DynamicObject> dimRowSchemes = listAvg.get(i);
				pool.submit(new Callable<Void>(){
					public Void call() throws Exception {		
						try{
							for (DynamicObject dimRow : dimRowSchemes) {
								Long dimId = dimRow.getLong(ENTRYFIELD_DIMOBJ_ID);
								if(!leftSelDimIds.contains(String.valueOf(dimId)))
									continue;
								Map<String, Boolean> roleInfoMap = orgRoleMap.get(dimId);
								if(CollectionUtils.isEmpty(roleInfoMap))
									continue;
								DynamicObjectCollection roleRows = (DynamicObjectCollection) dimRow
										.getDynamicObjectCollection(LIST_ROLE);
								for (Map.Entry<String, Boolean> entry: roleInfoMap.entrySet()) {
									String roleId = entry.getKey();
									Boolean includeSub = entry.getValue();
									DynamicObject roleRow = new DynamicObject(roleRows.getDynamicObjectType());
									roleRow.set(ENTRYFIELD_ROLE_ID, roleId);
									// The role number field gets the perm_role object loaded by
									// id, one load per role row added.
									roleRow.set(ENTRYFIELD_ROLE_NUMBER,
											BusinessDataServiceHelper.loadSingle(roleId,
													"perm_role"));
									roleRow.set("includesub", includeSub);
									roleRows.add(roleRow);
								}
							}
							return null;
						}catch(Exception e){
							logger.error("UsrGrpAssignRolePlugin.wrapDimRowsMutiTh.call error.", e);
							throw new KDBizException(new ErrorCode("0", "UsrGrpAssignRolePlugin.wrapDimRowsMutiTh.call error."),new Object[0]);
						}finally{
							// The count-down runs in finally, so a task that throws still releases
							// the waiting thread. The outer catch only logs, so loadUsrGrpDimRole
							// goes on to mark the ids as loaded even after a failure.
							if(null!= countDownLatch){
								countDownLatch.countDown();
							}
						}
					}
				});
			}
			countDownLatch.await();
		} catch (Exception e) {
			logger.error("UsrGrpAssignRolePlugin.wrapDimRowsMutiTh error", e); 
		}
	}


	/**
	 * Queries the group's role assignments for one dimension type, optionally limited to some
	 * dimension ids. It returns dimId → (roleId → includesub). For example, the rows (100,r1,1)
	 * and (100,r2,0) give {100:{r1:true, r2:false}}. A null or empty list means every dimension of
	 * the group. If a role appears twice for the same dimension, the later row wins.
	 */
	public static Map<Long, Map<String, Boolean>> getOrgRoleMapByUsrGrpAndDim(Long usrGrpId, List<Long> dimIdList,
			String dimType) {
		StringBuilder sql = new StringBuilder(
				"select fdimid,froleid,fincludesub from t_perm_usrgrprole ").append(
						"where fusrgrpid = ? and fdimtype = ? ");
		Object[] params = { usrGrpId, dimType };
		if (!CollectionUtils.isEmpty(dimIdList)) {
			// Ids are written as quoted literals into an IN list, and the id 0 is skipped. The
			// trailing comma is removed before the closing parenthesis.
			StringBuilder whereBuilder = new StringBuilder("(");
			for (Long dimId : dimIdList) {
				if (dimId != 0L) {
					whereBuilder.append('\'').append(dimId).append("',");
				}
			}
			whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
			sql.append(" and fdimid in ").append(whereBuilder.toString());
		}
		return DB.query(DBRoute.permission, sql.toString(), params,
				resultSet -> {
					Map<Long, Map<String, Boolean>> result = new HashMap<Long, Map<String, Boolean>>(16);
					while (resultSet.next()) {
						Long dimId1 = Long.valueOf(resultSet.getLong("fdimid"));
						String roleId = resultSet.getString("froleid");
						Boolean includeSub = Boolean.valueOf(resultSet
								.getBoolean("fincludesub"));
						((Map<String,Boolean>) result.computeIfAbsent(dimId1, k -> new HashMap<String, Boolean>(16)))
								.put(roleId, includeSub);
					}
					return result;
				});
	}

	/**
	 * Splits the ids into batches by PermHelperConst.CONST_200 and runs one query per batch on the
	 * pool. After the latch releases, the results are merged. Any exception, including a missing
	 * user group, is logged and gives an empty map.
	 */
	private Map<Long, Map<String, Boolean>> getOrgRoleMapMultiTh(
			Set<Long> dimIdSet) {
		try {
			DynamicObject u = (DynamicObject) getModel().getValue("usrgrp");
			final Long uId = (Long) u.getPkValue();

			int size = dimIdSet.size();
			int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
			CountDownLatch countDownLatch =new CountDownLatch(m);
			List<Future<Map<Long, Map<String, Boolean>>>> futureList = new LinkedList<>();
		 	List<Long> idList = new ArrayList<Long>(dimIdSet);
			List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
			for (int i = 0; i < listAvg.size(); i++) {
				final List<Long> dimIds = listAvg.get(i);
				Future<Map<Long, Map<String, Boolean>>> oneList = pool.submit(new Callable<Map<Long, Map<String, Boolean>>>(){
						public Map<Long, Map<String, Boolean>> call() throws Exception {		
							try{
								return getOrgRoleMapByUsrGrpAndDim(uId, dimIds, curCtrlTypeEntityNum);
							}catch(Exception e){
								logger.error("UsrGrpAssignRolePlugin.getOrgRoleMapMultiTh.call error.", e);
								throw new KDBizException(new ErrorCode("0", "UsrGrpAssignRolePlugin.getOrgRoleMapMultiTh.call error."),new Object[0]);
							}finally{
								if(null!= countDownLatch){
									countDownLatch.countDown();
								}
							}
						}
				});
				futureList.add(oneList);
			}
			countDownLatch.await();
			Map<Long, Map<String, Boolean>> map = new HashMap<Long, Map<String, Boolean>>(size);
			for (Future<Map<Long, Map<String, Boolean>>> listFuture: futureList) {
				// Futures are read only after the latch, so each get returns a finished result or
				// rethrows the task's exception into the catch below.
				Map<Long, Map<String, Boolean>> orgRoleMap = listFuture.get();
				map.putAll(orgRoleMap); 
			} 
			return map;   
		} catch (Exception e) {
			logger.error("UsrGrpAssignRolePlugin.getOrgRoleMapMultiTh error", e); 
		}  
		return new HashMap<Long, Map<String, Boolean>>(1);
	}

	/**
	 * Unions the ids into the page-cache set, unlike the may-changed set, which lives in CacheMrg.
	 * An empty list is ignored.
	 */
	private void signLoadedDimId(List<String> dimIds) {
		if(CollectionUtils.isEmpty(dimIds))
			return;
		Set<String> collect = new HashSet<>(dimIds);
		Set<String> loadedDimId = getLoadedDimId();
		collect.addAll(loadedDimId);
		getPageCache().put(LOADED_DIMID, SerializationUtils.toJsonString(collect));
	}

	/**
	 * 已加载的数据隔离维度id列表
	 */
	public Set<String> getLoadedDimId() {
		// Returns an empty set when nothing has been loaded yet on this page.
		String loadedStr = getPageCache().get(LOADED_DIMID);
		if (StringUtils.isNotEmpty(loadedStr)) {
			return (Set<String>) SerializationUtils.fromJsonString(loadedStr, Set.class);
		}
		return new HashSet<String>(1);
	}

	/**
	 * The user group must be set before reloadAllInfo, because refreshForm reads it to query the
	 * assignments. A missing or 0 usrgrpid parameter leaves the field empty, and refreshForm then
	 * queries with group 0.
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		loadSomeInfoToPageCache();
		FormShowParameter fsp = getView().getFormShowParameter();
		Long usrGrpId = (Long) fsp.getCustomParam(PARAM_USRGRP_ID);
		if ((usrGrpId != null) && (!usrGrpId.equals(Long.valueOf(0L)))){
			getModel().setValue(USRGRP, usrGrpId);
		}
		setDimVisible();
		reloadAllInfo();
	}
	
	protected void loadSomeInfoToPageCache(){
		// The admin's charged apps are cached only when there are any.
		Long adminUserId=Long.valueOf(RequestContext.get().getUserId());
		List<String> adminChargeApps=PermissionServiceHelper.getAdminChargeApps(adminUserId);
	    if(adminChargeApps!=null && !adminChargeApps.isEmpty()){
	    	permPageCacheUtil.put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
	    }
	}
 
	/**
	 * Takes the dimension type from the page cache, then the edit parameter, then the normal
	 * parameter, and defaults to "DIM_ORG". For a comma list, only the first entry is used after
	 * an error is logged, for example "DIM_ORG,X" uses "DIM_ORG". That entry is then replaced by
	 * the first value of PermCommonUtil.getSuitableDimType. The result is cached.
	 */
	private String getCtrlType() {
		String dimType = permPageCacheUtil.get("FormShowParam_dimension");
		if (StringUtils.isNotEmpty(dimType)) {
			return dimType;
		}
		dimType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
		if (StringUtils.isEmpty(dimType)) {
			dimType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
		}
		if (StringUtils.isEmpty(dimType)) {
			dimType = "DIM_ORG";
		} else { 
			String[] dimTypes = dimType.split(",");
			if (dimTypes.length > 1) {
				logger.error("其他体系传参不合约定，没有编辑状态，且隔离维度为多个");
			}
			dimType = dimTypes[0];
			String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
	        dimType=suitableDimType[0];
		}
		permPageCacheUtil.put("FormShowParam_dimension", dimType);
		return dimType;
	}

	/**
	 * Uses the cached name, then the form parameter, then the perm_ctrltype name whose bizobjectid
	 * is curCtrlTypeEntityNum, so that field must already be set. Whichever source supplies the
	 * value, it is cached.
	 */
	private String getCtrlTypeName() {
		String ctrlTypeName = permPageCacheUtil.get("FormShowParam_CtrlType_Name");
		if (StringUtils.isNotEmpty(ctrlTypeName)) {
			return ctrlTypeName;
		}
		ctrlTypeName = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");
		if (StringUtils.isNotEmpty(ctrlTypeName)) {
			permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
			return ctrlTypeName;
		}
		DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "name", new QFilter[]{new QFilter("bizobjectid", "=", curCtrlTypeEntityNum)});
		ctrlTypeName = curCtryTypeObj.getLocaleString("name").getLocaleValue();
		permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
		return ctrlTypeName;
	}

	/**
	 * The org columns and the generic dim columns are toggled in opposite ways. The all-include
	 * controls also need at least one dimension row.
	 */
	private void setDimVisible() {
		getView().setVisible(Boolean.valueOf(this.isOrgDimType), 
				new String[] { "org_number", "org_name", "org_include_sub", INCLUDESUB_VISIBLE });

		DynamicObjectCollection orgList = (DynamicObjectCollection) getModel().getEntryEntity(LIST_ORG);
		boolean orgListEmpty = CollectionUtils.isEmpty(orgList);

		getView().setVisible(Boolean.valueOf((this.isOrgDimType) && (!orgListEmpty)), new String[]{ALL_INCLUDE});
		getView().setVisible(Boolean.valueOf((this.isOrgDimType) && (!orgListEmpty)),
				new String[]{ALL_NOTINCLUDE});
		getView().setVisible(Boolean.valueOf(!this.isOrgDimType), new String[] { "dim_num", "dim_name" });
	}

	private void selectOrgListRow(int rowIndex) {
		EntryGrid eg = (EntryGrid) getControl(LIST_ORG);
		int entryCount = getModel().getEntryRowCount(LIST_ORG);

		// Ignores an empty list or an index past the end, for example index 3 with 3 rows. The
		// closing entryRowClick runs wrapEntryRowClickFunc, which loads that row's roles.
		if ((entryCount == 0) || (rowIndex + 1 > entryCount)) {
			return;
		}
		eg.selectRows(rowIndex);
		eg.getEntryState().selectRow(rowIndex);
		eg.getEntryState().setFocusRow(rowIndex);
		eg.entryRowClick(rowIndex);
	}

	protected void reloadAllInfo() {
		IFormView view = getView();
		view.setVisible(Boolean.valueOf(false), new String[] { ALL_INCLUDE });
		view.setVisible(Boolean.valueOf(false), new String[] { ALL_NOTINCLUDE });
		refreshForm();
		selectOrgListRow(0);
	}
	
	/**
	 * Rebuilds the left list from the group's stored assignments for this dimension entity. A
	 * missing user group queries with id 0. For single-org control types, the list and its buttons
	 * are disabled and the detail panels hidden.
	 */
	protected final void refreshForm() {
		Object usrgrObj = getModel().getValue(USRGRP);
		long usrGrpId = null == usrgrObj ? 0L
				: ((Long) ((DynamicObject) usrgrObj).getPkValue()).longValue();
		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(this.curCtrlType);
		if (isSingleOrg) {
			getView().setEnable(Boolean.valueOf(false),
					new String[] { getLeftEntryControlKey(), "baritem_org_add",
							"baritem_org_delete" });
			// 根组织时，在根组织中点击数据时,要同时隐藏明细和按钮
			getView().setVisible(Boolean.valueOf(false),
					new String[] { "flexpanelap", "flexpanelap2" });
		}
		Map<Long, Map<String, Boolean>> orgRoleMap = getOrgRoleMapByUsrGrpAndDim(usrGrpId, null, curCtrlTypeEntityNum);
		// With no stored assignments, a single-org type gets one row for the root org with
		// include-sub off. Any other type keeps an empty list.
		if (CollectionUtils.isEmpty(orgRoleMap)) {
			if (isSingleOrg) {
				int rowIndex = getModel().createNewEntryRow(LIST_ORG);
				Long orgId = OrgUnitServiceHelper.getRootOrgId();
				getModel().setValue(ENTRYFIELD_DIMOBJ_ID, orgId, rowIndex);
				if (isOrgDimType) {
					getModel().setValue("org_number", orgId, rowIndex);
					getModel().setValue("org_include_sub", Boolean.valueOf(false), rowIndex);
				}
				getModel().setEntryCurrentRowIndex(LIST_ORG, rowIndex);
			}
			return;
		}
		 // When showing only admin-charged orgs is enabled and the admin lacks all-org permission,
		 // dimensions outside the admin's orgs are dropped. Only the keys are used below, and the
		 // role rows themselves are loaded later by loadUsrGrpDimRole.
		 if(isOrgDimType && PermCommonUtil.isEnableJustShowAdminCharged()){
			long currUserId = RequestContext.get().getCurrUserId();
			if (AdminUserCache.isAdminUser(currUserId + "")) {
				PermissionServiceImpl permissionServiceImpl=new PermissionServiceImpl();
				HasPermOrgResult adminChargeOrgAndBizUnit = permissionServiceImpl.getAdminChargeOrgAndBizUnit(currUserId);
				if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
					List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
					orgRoleMap.keySet().removeIf(k -> !hasPermOrgs.contains(k));
				} 
			}
		}
		 handleOrgRole(orgRoleMap);
	}

	/**
	 * Clears the left list and adds one row per dimension id whose object IsoDimHelper returns. An
	 * id with no object is skipped, so its row is never added. Rows follow the map's iteration
	 * order.
	 */
	private void handleOrgRole(Map<Long, Map<String, Boolean>> orgRoleMap) {
		IDataModel dataModel = getModel();
		dataModel.deleteEntryData(LIST_ORG);
		Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(new LinkedList<>(orgRoleMap.keySet()),
				curCtrlTypeEntityNum, null);
		DynamicObject dataEntity = dataModel.getDataEntity();
		DynamicObjectCollection dimRows = (DynamicObjectCollection) dataEntity.getDynamicObjectCollection(LIST_ORG);
		for (Map.Entry<Long, Map<String, Boolean>> map : orgRoleMap.entrySet()) {
			Long orgId = (Long) map.getKey();
			DynamicObject dimRow = new DynamicObject(dimRows.getDynamicObjectType());
			dimRow.set(ENTRYFIELD_DIMOBJ_ID, orgId);
			DynamicObject dimObj = (DynamicObject) dimMap.get(orgId);
			if (null == dimObj) {
				continue;
			}
			if (isOrgDimType) {
				dimRow.set("org_number", dimObj);
			} else {
				dimRow.set("dimentitynum", curCtrlTypeEntityNum);
				dimRow.set("dim_num", dimObj);
				dimRow.set("dim_name", dimObj.getLocaleString("name")
						.getLocaleValue());
			}
			dimRows.add(dimRow);
		}
		dataModel.updateCache();
	}

	/**
	 * Acts only on a Yes. It releases the edit mutex in EDIT status, closes the client form, and
	 * clears this page's may-changed set. A No leaves the form open and changes nothing.
	 */
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		if (callBackId.equals("continue_close")
				&& (e.getResult() == MessageBoxResult.Yes)) {
			DynamicObject usrGrp = (DynamicObject) getModel().getValue("usrgrp");
			if (usrGrp != null && getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT))
				MutexHelper.release("bos_usrgrp", "assignrole", String.valueOf(usrGrp.getLong("id")));
			PermFormCommonUtil.closeClientForm(getView());
			String pageId = getView().getPageId();
			clearMayChangedDimIdSetPageCache(pageId);
		}
	}

	private void clearMayChangedDimIdSetPageCache(String pageId) {
		String type4UsrGrpRoleDim = CacheMrg.getType4UsrGrpRoleDim();
		String mayChangedDimIdPageCacheKeyForRole = MAY_CHANGED_DIMID
				+ "_" + pageId;
		CacheMrg.clearCache(type4UsrGrpRoleDim,
				mayChangedDimIdPageCacheKeyForRole);
	}

	/**
	 * A "true" special-user parameter skips every check. A non-empty unable-info parameter cancels
	 * the open with that text. Otherwise only admins or admin-partner users may open the form.
	 */
	public void preOpenForm(PreOpenFormEventArgs e) {
		String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
		if("true".equals(showFormSpecial)){
			return;
		}
		String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}
		// 如果当前用户不是管理员身份
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if ((PermissionServiceHelper.isAdminUser(userId.longValue()))
				|| (PermFormCommonUtil.isAdminPartnerUser(userId))) {
			return;
		}
		e.setCancel(true);
		e.setCancelMessage(ResManager.loadKDString("你不是管理员,无权限进行此操作",
				"UsrGrpAssignRolePlugin_8", SYSTEM_TYPE,
				new Object[0]));
	}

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
	 * Splits the custom parameter on commas, trims each part and skips empty parts. For example,
	 * "1, 2,,3" gives ["1","2","3"]. A missing parameter gives an empty list.
	 */
	public List<String> getDimObjIdsFromFsp() {
		List<String> resultList = new ArrayList<String>();
		String dimObjIds = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds");
		if (StringUtils.isNotEmpty(dimObjIds)) {
			String[] arrDimObjId = dimObjIds.split(",");
			for (String dimObjId : arrDimObjId) {
				if ((dimObjId != null) && (!StringUtils.isEmpty(dimObjId))) {
					dimObjId = dimObjId.trim();

					resultList.add(dimObjId);
				}
			}
		}
		return resultList;
	}

	/**
	 * Uses the cached entity number, then the form parameter, then the bizobjectid.id of the
	 * perm_ctrltype whose number is the control type. The result is cached either way.
	 */
	private String getCtrlTypeEntityNum(String curCtrlType) {
		String ctrlTypeEntNum = permPageCacheUtil.get("FormShowParam_CtrlType_EntityNum");
		if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
			return ctrlTypeEntNum;
		}
		ctrlTypeEntNum = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
		if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
			permPageCacheUtil.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
			return ctrlTypeEntNum;
		}
		DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
				"bizobjectid.id", new QFilter[]{new QFilter("number", "=", curCtrlType)});
		ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
		permPageCacheUtil.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
		return ctrlTypeEntNum;
	}

	/**
	 * Before a delete or a batch role add/delete, org-type admins have the selected rows checked
	 * against their charge. Other items, non-admins and non-org dimensions pass unchecked.
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		String operationKey = evt.getOperationKey();
		long currUserId = RequestContext.get().getCurrUserId();
		boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
		if (!isOrgDimType || !adminUser) {
			return;
		}
		EntryGrid eg = (EntryGrid) getControl(LIST_ORG);
		int[] selectRows = eg.getSelectRows();
		String opName;
		if ("baritem_org_delete".equals(itemKey)) {
			opName=ResManager.loadKDString(
                     "删除",
                     "UsrGrpAssignRolePlugin_9",
                     SYSTEM_TYPE, new Object[0]);
        }else if("baritem_role_add_batch".equals(operationKey)){
			opName=ResManager.loadKDString(
                     "添加角色",
                     "UsrGrpAssignRolePlugin_10",
                     SYSTEM_TYPE, new Object[0]);
        }else if("baritem_role_delete_batch".equals(operationKey)){
			opName=ResManager.loadKDString(
                     "删除角色",
                     "UsrGrpAssignRolePlugin_11",
                     SYSTEM_TYPE, new Object[0]);
        }else{
        	return;
        }
		int[][] rows = new PermissionServiceImpl()
		.checkAdminChargeOrgsAndHint(getModel(), getView(),"dim_identity","org_number", selectRows, currUserId,opName);

		// A null rows[1] lets the click go ahead. For a multi-row selection the grid is cleared,
		// and it is reselected to rows[0] with focus on its first index when rows[0] is non-null.
		// Otherwise the click is cancelled and both role lists are emptied. A single row that
		// fails the check just cancels the click.
		if (rows[1] == null) {
			return;
		} if (selectRows.length != 1) {
			eg.clearEntryState();
			if (rows[0] != null) {
				eg.selectRows(rows[0], rows[0][0]);
			} else {
				evt.setCancel(true);
				getModel().deleteEntryData(LIST_ROLE_BAT);
				getModel().deleteEntryData(LIST_ROLE);
			} 
		} else {
			evt.setCancel(true);
		}
	}
}
