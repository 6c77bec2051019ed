/*
 * Edits the directly disabled function permissions of one user for each object of an isolation
 * dimension, which is organizations unless the show parameters name another dimension. The
 * list_org entry holds the dimension objects. Clicking one row loads that object's disabled
 * permissions from the database into tree_disfunperm, beside the all-function tree tree_allperm.
 * Selecting several rows switches to batch adding, which applies the same new nodes to every
 * selected object. Unsaved node maps live in the page cache, one pair per object under
 * "nodeMap$<id>" and "parentMap$<id>". Every touched object id is also recorded in a CacheMrg
 * entry keyed by page id, which beforeClosed reads to warn about unsaved work. Saving dispatches a
 * realtime background job that gets the page id, and its outcome returns through closedCallBack
 * under "taskcloseback".
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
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
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DirectDisFunHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.UserDisFuncPerm;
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

/**
 * The instance fields are set again on each request by initialize, from the page cache and the
 * show parameters. Any state that has to outlive a request, such as the loaded ids, the cached
 * tree JSON and the per-object node maps, is kept as JSON strings in the page cache or in
 * CacheMrg.
 */
public class UserAssignDisFunPlugin extends AbstractFormPlugin {

	/**
	 * The pool is static, so every instance shares it, and it has a single thread. The callables
	 * submitted by a batch add therefore run one after another while the request thread waits on
	 * them.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UserAssignDisFunPlugin_Pool", 1);

    /**
     * Resource project key passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private static Log logger = LogFactory.getLog(UserAssignDisFunPlugin.class);

    /**
     * Filled in initialVariable from control "tree_allperm". Its nodes are the source for adding
     * disabled permissions.
     */
    private TreeView allFuncPermTreeView = null; // 所有功能树

    /**
     * Filled from control "tree_disfunperm". It shows the disabled permissions of the single
     * selected dimension object, or only a root node when several rows are selected.
     */
    private TreeView disablePermTreeView = null; // 禁用权限

    private AllFuncPermTreeUtil allFuncPermTreeUtil = null; // 所有功能权限树的操作类

    /**
     * Stays null when no list_org row is selected at initialize time, so the button handlers check
     * for null before using it. It is rebuilt for one object on every single-row load.
     */
    private UserFuncPermTreeUtil disFuncPermTreeUtil = null; // 禁用权限树的操作类

    /**
     * Page-cache key holding the JSON of the all-function TreeNode. Absence (null) means the tree
     * has not been built for this page yet; the shownum change removes the key to force a rebuild.
     */
    private static final String PGCACHE_HASINIT_ALLFUNCTREE = "PGCache_hasInitialAllFuncPermTree";
    // 已经加载过权限的组织id (已经加载过禁用权限的dimObjId)
    public static final String PGCACHE_HASLOAD_ORGIDS = "pageCache_HasLoadOrgIds";

    public static final String BIZOBJID = "perm_userrole";

    public static final String PGCACHE_NODEMAP = "nodeMap"; // {父功能中心ID:[功能节点id,...], ...}

    public static final String PGCACHE_PARENTMAP = "parentMap"; // {功能节点ID:[父功能中心ID], ...}

    /**
     * The per-object cache keys are prefix plus id, e.g. object id 100 gives "nodeMap$100" and
     * "parentMap$100". Both the batch add and the row delete build keys this way.
     */
    public static final String DELIMITER = "$";
    public static final String PGCACHE_NODEMAP_PREFIX = PGCACHE_NODEMAP + DELIMITER;
    public static final String PGCACHE_PARENTMAP_PREFIX = PGCACHE_PARENTMAP + DELIMITER;

    /**
     * Dimension code such as the default "DIM_ORG", resolved by getCtrlType.
     */
    private String curCtrlType = "";

    /**
     * Entity number of the dimension, e.g. "bos_org". It drives isOrgDimType, the picker entity
     * and the CloseCallBack action id.
     */
    private String curCtrlTypeEntityNum = "";

    private String curCtrlTypeName = null;

    private boolean isOrgDimType = true; // 控制维度是否为组织维度

    /**
     * Must be created before anything else in initialVariable, because every getCtrl* lookup reads
     * and writes through it.
     */
    protected PermPageCacheUtil permPageCacheUtil = null;

    /**
     * When this page-cache value is non-empty, it replaces the form id of the list opened by
     * "baritem_org_add".
     */
    private static final String PGCACHE_ORG_F7STYLE = "cache_org_f7style";
    
    /**
     * Key of the tab page whose selection triggers loading of disabled permissions.
     */
    private static final String TABPAGE_DISABLE = "tabpage_disable";

    /**
     * 需要变动的维度,保存到CacheMrg缓存中
     */
    private static final String DISFUN_MAY_CHANGED_DIMID = "disfunMayChangedDimId";

    /**
     * initialVariable has to run before addListener. The listeners call
     * allFuncPermTreeUtil.initListener and read the tree views and the dimension fields that
     * initialVariable fills.
     */
    @Override
    public void initialize() {
        super.initialize();
        initialVariable();
        addListener();
    }

    /**
     * Selects the first list_org row after binding when the entry has at least one row. An empty
     * list is left without a selection.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        EntryGrid orgList = this.getControl("list_org");
        int orgCount = this.getModel().getEntryRowCount("list_org");
        if (orgCount > 0) {
            orgList.selectRows(0);
        }
    }

    /**
     * Rows are gone by now, so the ids removed by "deleteentry_org" come from the option variable
     * that beforeDoOperation stored. Clicking row 0 reloads the trees for whatever row is now
     * first.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        if (opKey.equals("deleteentry_org")) {
            EntryGrid eg = this.getControl("list_org");
            eg.entryRowClick(0);

            Object source = e.getSource();
            if (source instanceof FormOperate) {
                String leftSelDimIds = ((FormOperate) source).getOption().getVariableValue("leftSelDimIds");
                if (StringUtils.isNotEmpty(leftSelDimIds)) {
                    this.signMayChangedDimId(
                            (List) SerializationUtils.fromJsonString(leftSelDimIds, List.class),
                            getPageCache().getPageId());
                }
            }

        }
    }

    /**
     * The app number is copied from the show parameter into the page cache only once. Later
     * requests, and the background job flow, read it from the cache.
     */
    protected void initialVariable() {
        this.permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
        String filterAppNumCache = this.permPageCacheUtil.get("FormShowParam_appNum");
        if (StringUtils.isEmpty(filterAppNumCache)) {
            this.permPageCacheUtil.put("FormShowParam_appNum",
                    (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_appNum"));
        }

        this.allFuncPermTreeView = this.getControl("tree_allperm");
        this.disablePermTreeView = this.getControl("tree_disfunperm");

        //----取参数
        String appNum = this.permPageCacheUtil.get("FormShowParam_appNum");
        // Order matters here: the entity number lookup takes the control type code, and both
        // getCtrlTypeName and isOrgDimType depend on the entity number.
        this.curCtrlType = this.getCtrlType();
        this.curCtrlTypeEntityNum = this.getCtrlTypeEntityNum(curCtrlType);
        this.curCtrlTypeName = this.getCtrlTypeName();
        this.isOrgDimType = "bos_org".equals(curCtrlTypeEntityNum);

        this.allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, appNum, curCtrlType, null);

        // 禁用的权限树操作类
        this.disFuncPermTreeUtil = this.initialUserFuncPermTreeUtil(appNum, curCtrlType);

        // 加载过权限的orgid
        Set<String> strOrgIds = null;
        // Seeds an empty JSON set the first time, so later readers such as wrapDisFunPerTree can
        // deserialize the key without meeting a null string.
        String cacheStr = this.permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS);
        if (StringUtils.isEmpty(cacheStr)) {
            strOrgIds = new HashSet<>();
            this.permPageCacheUtil.put(PGCACHE_HASLOAD_ORGIDS, SerializationUtils.toJsonString(strOrgIds));
        }

        // 初始化控制维度
        ItemClassTypeEdit icte = this.getControl("dimentitynum");
        // The dimension combo gets exactly one item, the current dimension entity, and that item
        // is preselected, so the user cannot pick another dimension type.
        List<ComboItem> cboList = new ArrayList<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntityNum);
        LocaleString displayName = mainEntityType.getDisplayName();
        ComboItem cbi = new ComboItem(displayName, this.curCtrlTypeEntityNum);
        cboList.add(cbi);
        icte.setComboItems(cboList);
        icte.selectedStore(cbi);

        ItemClassTypeProp ictp = (ItemClassTypeProp) this.getModel().getProperty("dimentitynum");
        ictp.setItemType(mainEntityType);

        ItemClassEdit ice = this.getControl("dim_num");
        // For basedata dimensions, the item-class field shows the entity's number property instead
        // of its default display field.
        if (mainEntityType instanceof BasedataEntityType) {
            ice.setDisplayProp(((BasedataEntityType) mainEntityType).getNumberProperty());
        }
    }

    /**
     * Returns null when no list_org row is selected. Otherwise the util covers all selected ids
     * and gets -1L as its last argument, unlike the single-row loads, which pass the object id
     * itself.
     */
    private UserFuncPermTreeUtil initialUserFuncPermTreeUtil(String appNum, String permDimType) {
        UserFuncPermTreeUtil userFuncPermTreeUtil = null;

        List<Long> orgIds = this.getCurSelOrgIds();
        if (orgIds != null && orgIds.size() > 0) {
            userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[]{disablePermTreeView},
                    orgIds, appNum, permDimType, -1L);
            userFuncPermTreeUtil.initListener();
        }

        return userFuncPermTreeUtil;
    }

    /**
     * Maps the selected grid indexes to ids in selection order, turning a blank dim_identity into
     * -1. For example, rows [2,0] holding "101" and "" give [101,-1]. A failure while reading the
     * entry is logged and yields an empty list.
     */
    private List<Long> getCurSelOrgIds() {
        EntryGrid eg = this.getControl("list_org");
        int[] rows = eg.getSelectRows();
        if (rows == null || rows.length == 0) {
            return new ArrayList<>();
        }

        int rowsLength = rows.length;
        List<Long> orgIds = new ArrayList<>(rowsLength);
        DynamicObjectCollection dimEntry = null;
        try {
            dimEntry = this.getModel().getEntryEntity("list_org");
        } catch (Exception e) {
            logger.error(e);
            return new ArrayList<>();
        }
        for (int i = 0; i < rowsLength; i++) {
            String strOrgId = ((DynamicObject) dimEntry.get(rows[i])).getString("dim_identity");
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
     * Builds the filter for the dimension picker, taking the first source that has data. The order
     * is: a serialized QFilter in the cache, then cached id lists (org ids before generic
     * dimension ids), then ids from the show parameter, then, for bos_org only,
     * getOrgRangeByAdmin. For organizations each non-empty result also requires enable = true.
     */
    protected List<QFilter> getLeftEntryFilter() {
    	// 管控组织必须为启用
		QFilter enableFilter = null;
		// Only organization dimensions get the enabled-only condition; other dimension entities
		// are not filtered on "enable".
		if (this.isOrgDimType == true) {
			enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		}
		
    	// 优先从缓存中取
		String dimObjQFilterCache = this.permPageCacheUtil.get("CustomQFilter_DimObjIds");
		// A cached serialized filter wins outright, and the id-list sources below are not
		// consulted.
		if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
			List<QFilter> filterList = new ArrayList<>();
			QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
			if (enableFilter != null) {
				filterList.add(enableFilter);
			}
			
			filterList.add(dimObjQFilter);
			return filterList;
		}
    	
    	// 缓存中没取到组织id时，取查询分配条件中的维度对象id
		String customDimObjIds = this.permPageCacheUtil.get("CustomFilter_OrgIds");
		// Org ids take precedence over generic dimension object ids when both are cached.
		if (StringUtils.isEmpty(customDimObjIds)) {
			customDimObjIds = this.permPageCacheUtil.get("CustomFilter_DimObjIds");
		}
		if (StringUtils.isNotEmpty(customDimObjIds)) {
			List<String> strDimObjIdList = (List<String>)SerializationUtils.fromJsonString(customDimObjIds, List.class);
			int strDimObjIdListSize = strDimObjIdList.size();
			List<Long> dimObjIdList = new ArrayList<>(strDimObjIdListSize);
			for (Object strDimObjId : strDimObjIdList) {
				dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
			}

			List<QFilter> filterList = new ArrayList<>();
			if (enableFilter != null) {
				filterList.add(enableFilter);
			}
			// An empty cached id list falls through to the show-parameter path instead of
			// returning a filter with no id condition.
			if ( dimObjIdList != null && dimObjIdList.size() > 0 ) {
				filterList.add(new QFilter("id", "in", dimObjIdList));
				return filterList;
			}
			
		}

        List<String> filterDimObjIds = this.getDimObjIdsFromFsp();
        List<QFilter> filterList = new ArrayList<>();
        if (filterDimObjIds != null && !filterDimObjIds.isEmpty()) {
			if (enableFilter != null) {
				filterList.add(enableFilter);
			}
        	filterList.add(new QFilter("id", "in", filterDimObjIds));
        	return filterList;
        } else {
            // With no ids from any source, organizations fall back to the admin range hook, and
            // other dimensions get no filter at all.
            if (this.curCtrlTypeEntityNum.equals("bos_org")) {
                return this.getOrgRangeByAdmin();
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * The action id equals the dimension entity number only for the picker opened by
     * "baritem_org_add". The picker's primary keys may arrive as Long or as another type, so
     * non-Long values are parsed from their text. Duplicate keys collapse in the map, keeping the
     * last name.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (this.curCtrlTypeEntityNum.equals(actionId)) {
            if (e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                Map<Long, String> dimObjIds = new HashMap<>();
                col.stream().forEach(row -> {
                    Long dimObjId = null;
                    Object primaryKeyValue = row.getPrimaryKeyValue();
                    if (primaryKeyValue instanceof Long) {
                        dimObjId = (Long) row.getPrimaryKeyValue();
                    } else {
                        dimObjId = Long.parseLong(primaryKeyValue.toString());
                    }
                    String name = row.getName();
                    dimObjIds.put(dimObjId, name);
                });

                // After the new rows are added, the last row is selected and clicked through
                // selectOrgListRow, which loads its permissions.
                this.fillLeftEntry(dimObjIds);
                int orgCount = this.getModel().getEntryRowCount("list_org");
                int curIndex = orgCount - 1;
                selectOrgListRow(curIndex);
            }

        }else if (kd.bos.dataentity.utils.StringUtils.equals(actionId, "taskcloseback")) {
            this.taskCallBack(e.getReturnData());
        }
    }

    /**
     * Acts only on a Map carrying a non-blank "taskinfo" whose task has ended. The job's data JSON
     * supplies "msg", "msgType" and, for success, "showTime". A msgType outside the three cases is
     * ignored.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map)returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                        IFormView view = this.getView();
                        String msg = String.valueOf(dataMap.get("msg"));
                        String msgType = String.valueOf(dataMap.get("msgType"));
                        switch (msgType) {
                            case "errorNotice":
                                view.showErrorNotification(msg);
                                break;
                            case "confirmRobotUser":
                                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("robotUser", this);
                                view.showConfirm(ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权，是否删除？","UserAssignDisFunPlugin_3",SYSTEM_TYPE,new Object[0]),
                                        MessageBoxOptions.OKCancel, confirmCallBacks);
                                break;
                            // On success the model is marked clean and an operation log entry is
                            // written naming the user and the user's id, before the notification
                            // is shown.
                            case "successNotice":
                                this.getModel().setDataChanged(false);
                                IDataModel dataModel = this.getModel();
                                DynamicObject u = (DynamicObject)dataModel.getValue("user");
                                Long uId = (Long)u.getPkValue();
                                String userName = u.getString("name");
                                String formNum = dataModel.getDataEntityType().getName();
                                StringBuilder mes = new StringBuilder(ResManager.loadKDString("对用户：","UserAssignDisFunPlugin_0",SYSTEM_TYPE,new Object[0]));
                                mes.append(userName).append("(id = ").append(uId).append(") ")
                                        .append(ResManager.loadKDString("直接禁权","UserAssignDisFunPlugin_1",SYSTEM_TYPE,new Object[0]))
                                        .append("，").append(ResManager.loadKDString("操作成功。","UserAssignDisFunPlugin_2",SYSTEM_TYPE,new Object[0]));
                                PermFormCommonUtil.addLog(ResManager.loadKDString("直接禁权","UserAssignDisFunPlugin_1",SYSTEM_TYPE,new Object[0]),
                                        mes.toString(),formNum);
                                Integer showTime = (Integer)dataMap.get("showTime");
                                view.showSuccessNotification(msg, showTime);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sorts the given array ascending in place, then returns a new array in descending order. For
     * example, [3,1,2] returns [3,2,1] and leaves the argument as [1,2,3].
     */
    public int[] sortInt(int[] arrays) {
        Arrays.sort(arrays);
        int[] arr = new int[arrays.length];
        // 反向输出
        for (int i = arrays.length - 1; i >= 0; i--) {
            arr[arrays.length - 1 - i] = arrays[i];
        }
        return arr;
    }

    /**
     * Overridable hook; the default appends one list_org row per map entry through
     * fillDimEntryList.
     */
    protected void fillLeftEntry(Map<Long, String> selDimObjInfos) {
        this.fillDimEntryList(selDimObjInfos);
    }

    /**
     * Overridable key of the left dimension entry, used when refreshForm disables the list for
     * single-org systems.
     */
    protected String getLeftEntryControlKey() {
        return "list_org";
    }

    /**
     * Registers every control listener. Most handlers are anonymous classes that reach plugin
     * state through UserAssignDisFunPlugin.this, so they see the fields that initialVariable set
     * for the current request.
     */
    public void addListener() {
        this.allFuncPermTreeUtil.initListener();

        // 功能面板事件
        this.addClickListeners(new String[]{"btn_add_disable", "btn_remove_disable"});

        this.addItemClickListeners("toolbar_org", "tab_assign_roleperm");

        // 用户F7
        BasedataEdit userEdit = (BasedataEdit) this.getControl("user");
        // The user picker always gets isOrgBaseAdmin. Its list filter comes from the first source
        // with data: a serialized QFilter in the cache, then a cached user id list, and otherwise
        // a condition that excludes robot user ids.
        userEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", true);

                if (evt.getFormShowParameter() instanceof ListShowParameter) {
                    List<QFilter> qList = new ArrayList<>();
                    String userQFilterCache = UserAssignDisFunPlugin.this.permPageCacheUtil
                            .get("CustomQFilter_UserIds");
                    if (StringUtils.isNotEmpty(userQFilterCache)) {
                        QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
                        qList.add(userQFilter);
                        ((ListShowParameter) evt.getFormShowParameter())
                                .setListFilterParameter(new ListFilterParameter(qList, null));
                        return;
                    }
                    
                	// Cached user ids are JSON strings and are parsed to Long before going into
                	// the "in" filter. Returning here skips the robot exclusion.
                	String customUserIds = getPageCache().get("CustomFilter_UserIds");
                	if (StringUtils.isNotEmpty(customUserIds)) {
						List<String> strUserIdList = (List<String>)SerializationUtils.fromJsonString(customUserIds, List.class);
						int strUserIdListSize = strUserIdList.size();
						List<Long> userIdList = new ArrayList<>(strUserIdListSize);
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
			public void search(SearchEnterEvent see) {
				String searchText = see.getText();
				// An empty search restores the full cached all-function tree and leaves search
				// mode; any other text filters that tree and sets "isSearchMode".
				if (StringUtils.isEmpty(searchText)) {
					UserAssignDisFunPlugin.this.initialAllFuncPermTree(true);
					UserAssignDisFunPlugin.this.permPageCacheUtil.remove("isSearchMode");
					return;
				}
				UserAssignDisFunPlugin.this.permPageCacheUtil.put("isSearchMode", "true");
				UserAssignDisFunPlugin.this.allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText,null);
			}
        });

        Toolbar toolbarMain = this.getControl("toolbarap");
        toolbarMain.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                // The save toolbar item does not save in this request; it only starts the
                // background job through dispatch.
                if (itemKey.equals("baritem_save")) {
                    UserAssignDisFunPlugin.this.dispatch();
                }
            }
        });

        Toolbar orgToolBar = this.getControl("toolbar_org");
        orgToolBar.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                // Collects the ids already in list_org so the picker excludes them through the
                // "not in" filter. Slots for rows with a blank id stay null.
                if (itemKey.equals("baritem_org_add")) {
                    int entryListCount = UserAssignDisFunPlugin.this.getModel().getEntryRowCount("list_org");
                    Long[] arrDimObjId = new Long[entryListCount];
                    DynamicObjectCollection entryEntity = UserAssignDisFunPlugin.this.getModel().getEntryEntity("list_org");
                    for (int i = 0; i < arrDimObjId.length; i++) {
                        String strDimObjId = ((DynamicObject) entryEntity.get(i)).getString("dim_identity");
                        if (StringUtils.isNotEmpty(strDimObjId)) {
                            Long dimObjId = Long.parseLong(strDimObjId);
                            arrDimObjId[i] = dimObjId;
                        }
                    }

                    ListShowParameter lsp = ShowFormHelper.createShowListForm(UserAssignDisFunPlugin.this.curCtrlTypeEntityNum,
                            true);
                    List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                    List<QFilter> rangeFilterList = UserAssignDisFunPlugin.this.getLeftEntryFilter();
                    
                    // Organization pickers get the admin-scope custom parameters and filter-driven
                    // F7 clicking; other dimensions open a plain list.
                    if (UserAssignDisFunPlugin.this.isOrgDimType) {
                        lsp.setCustomParam("isOrgBaseAdmin", true);
                        lsp.setCustomParam("isAddChargeOrgFilter", true);

                        // 控制管理组织面板
                        lsp.setCustomParam("showAdminOrgViewType", true);
                        lsp.setF7ClickByFilter(true);
                    }
                    
                    // The range filters are appended to the list's existing filters, and the full
                    // list is set back with the exclusion of current ids added.
                    qFilters.addAll(rangeFilterList);

                    lsp.setCloseCallBack(new CloseCallBack(UserAssignDisFunPlugin.this, UserAssignDisFunPlugin.this.curCtrlTypeEntityNum));
                    lsp.setCaption(UserAssignDisFunPlugin.this.curCtrlTypeName);
                    lsp.setHasRight(true);

                    qFilters.add(new QFilter("id", "not in", arrDimObjId));
                    lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));

                    // An org F7 style cached for this page replaces the list form id before the
                    // picker opens.
                    String orgF7Style = UserAssignDisFunPlugin.this.permPageCacheUtil.get(PGCACHE_ORG_F7STYLE);
                    if (StringUtils.isNotEmpty(orgF7Style)) {
                        lsp.setFormId(orgF7Style);
                    }
                    UserAssignDisFunPlugin.this.getView().showForm(lsp);
                }
            }
        });

        EntryGrid orgList = this.getControl("list_org");
        orgList.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent evt) {
                // The loading mask brackets the whole row-click load. wrapEntryRowClickFunc can
                // also hide it early when the clicked row has no id.
                UserAssignDisFunPlugin.this.getView().showLoading(
                        new LocaleString(ResManager.loadKDString("正在加载...",
                                "UserAssignDisFunPlugin_4",SYSTEM_TYPE, new Object[0])));
                UserAssignDisFunPlugin.this.wrapEntryRowClickFunc(evt);
                UserAssignDisFunPlugin.this.getView().hideLoading();
            }
        });

        Button btnAddDisable = this.getControl("btn_add_disable");
        btnAddDisable.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject arg0) {
                // For a single row, beforeClick may have set the util's org ids to an empty list
                // after the admin check. In that case the click does nothing beyond the change
                // marking below.
                if (UserAssignDisFunPlugin.this.disFuncPermTreeUtil != null) {
                    List<String> orgIdsList = UserAssignDisFunPlugin.this.disFuncPermTreeUtil.getOrgIds();
                    if (orgIdsList == null || orgIdsList.isEmpty()) {
                        return;
                    }

                    // With more than one selected row, addFuncPermNode first records the chosen
                    // nodes in the util's add maps. The code then copies those maps into the
                    // cached node maps of every selected object.
                    int[] rows = orgList.getSelectRows();
                    if (rows != null && rows.length > 1) {
                        UserAssignDisFunPlugin.this.disFuncPermTreeUtil.addFuncPermNode(null);
                        int[] indexs = orgList.getSelectRows();

                        // 当前选中行的组织id
                        List<String> orgIds = new ArrayList<>(8);
                        // Rows without an id are skipped, so the batch covers only rows that have
                        // a dimension object.
                        for (int curRowIndex : indexs) {
                            String strOrgId = (String) UserAssignDisFunPlugin.this.getModel().getValue("dim_identity", curRowIndex);
                            if (StringUtils.isEmpty(strOrgId)) {
                                continue;
                            }
                            orgIds.add(strOrgId);
                        }

                        // 已选组织数 * 新增的实体节点数 不能超过上限
                        int nodeCount = 0;
                        // Only keys ending in "#entity" count toward the limit. For example, keys
                        // "a#entity" with 3 nodes and "b#entity" with 2 give nodeCount 5.
                        Map<String, List<String>> batchAddNodeMap = disFuncPermTreeUtil.getAddNodeMap();
                        Map<String, String> batchAddParentMap = disFuncPermTreeUtil.getAddParentMap();
                        for (Map.Entry<String, List<String>> entry : batchAddNodeMap.entrySet()) {
                            String key = entry.getKey();
                            List<String> value = entry.getValue();

                            if (key.endsWith("#entity")) {
                                nodeCount += value.size();
                            }
                        }

                        // Throws before any cache is touched when selected objects multiplied by
                        // new entity nodes exceed 400000.
                        checkRoleDisFuncSupport(orgIds.size(), nodeCount);

                        String appNum = permPageCacheUtil.get("FormShowParam_appNum");
                        String pageId = permPageCacheUtil.getPageCache().getPageId();
                        Long userId = ((DynamicObject) UserAssignDisFunPlugin.this.getModel().getValue("user")).getLong("id");

                        try {
                            // The ids are split evenly into the batch count that SqlUtil returns,
                            // and each part is submitted to the shared pool as one callable.
                            int n = SqlUtil.getBatchCount(2, orgIds.size());
                            // 均分orgid到n个批次
                            CountDownLatch countDownLatch = new CountDownLatch(n);
                            // 拆分orgIds
                            List<List<String>> listAvg = ListUtil.averageAssign(orgIds, n);
                            List<Future<Integer>> futureList = new LinkedList<>();
                            for (int i = 0; i < listAvg.size(); i++) {
                                int finalI = i;
                                // Each callable counts the latch down in finally, so await returns
                                // even when a batch throws. Its failure is logged with the batch's
                                // ids and rethrown.
                                futureList.add(pool.submit(new Callable<Integer>() {
                                    @Override
                                    public Integer call() throws Exception {
                                        List<String> orgIdBat = listAvg.get(finalI);
                                        try {
                                            wrapDisFunPerTree(orgIdBat,batchAddNodeMap,batchAddParentMap,appNum,userId,pageId);
                                            return 1;
                                        }catch (Exception e){
                                            String orgIdBatStr = JSON.toJSONString(orgIdBat);
                                            logger.error("wrapDisFunPerTree error, orgIdBat:{}", orgIdBatStr, e);
                                            throw new KDBizException("[" + orgIdBatStr + "] business deal faild.");
                                        } finally {
                                            if (null != countDownLatch) {
                                                countDownLatch.countDown();
                                            }
                                        }
                                    }
                                }));
                            }
                            // After all batches finish, future.get rethrows the first failure it
                            // meets, and the catch below turns it into the partial-success
                            // business exception.
                            countDownLatch.await();
                            for (Future<Integer> future : futureList) {
                                future.get();
                            }
                        }catch (Exception e){
                            logger.error("wrapDisFunPerTree countDownLatch error.", e);
                            throw new KDBizException(ConstantsHelper.getPartOk());
                        }

                    } else {
                        // With one row (or none after the admin check) the node is added only to
                        // the current object's tree util.
                        UserAssignDisFunPlugin.this.disFuncPermTreeUtil.addFuncPermNode(null);
                    }

                }
                // Whatever happened above, the currently selected ids are marked as changed for
                // the unsaved-change check on close.
                List<String> leftSelDimIds = getLeftSelDimIds();
                signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
            }

            // For each object id, a single-object tree util is built and its saved disabled
            // permissions are loaded. The batch additions are then merged into that object's
            // cached maps. Node lists are combined as sets, so duplicates drop out: batch
            // {"a#entity":["x"]} plus cached {"a#entity":["x","y"]} gives {"a#entity":["x","y"]}.
            private void wrapDisFunPerTree(List<String> orgIds,Map<String, List<String>> batchAddNodeMap,
                                           Map<String, String> batchAddParentMap,String appNum, Long userId, String pageId) {
                for (int i = 0; i < orgIds.size(); i++) {
                    String strCurOrgId = orgIds.get(i);
                    List<String> oneOrgIds = new ArrayList<>(8);
                    oneOrgIds.add(strCurOrgId);
                    List<Long> orgIdList = oneOrgIds.stream().map(k -> Long.valueOf(k)).collect(Collectors.toList());
                    disFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[]{disablePermTreeView}, orgIdList, appNum,
                            curCtrlTypeEntityNum, -1L);

                    // 读取用户已有的禁用权限
                    disFuncPermTreeUtil.loadUserDisPermFromDB(userId, Long.valueOf(strCurOrgId), false);
                    // 加入新增数据
                    String curNodeMapPgKey = PGCACHE_NODEMAP_PREFIX + orgIds.get(i);
                    // Keys follow the same prefix plus id pattern that beforeDoOperation removes
                    // when rows are deleted.
                    String curParentMapPgKey = PGCACHE_PARENTMAP_PREFIX + orgIds.get(i);
                    Map<String, List<String>> curNodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil, curNodeMapPgKey, null);
                    Map<String, String> curParentMap = UserFuncPermTreeUtil.getTreeCacheParentMap(permPageCacheUtil, curParentMapPgKey, null);
                    // 将已有数据和新增数据合并
                    Map<String, Set<String>> curNodeSetMap = new HashMap<>(8);
                    for (Map.Entry<String, List<String>> entry : batchAddNodeMap.entrySet()) {
                        String key = entry.getKey();
                        curNodeSetMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(entry.getValue());
                    }
                    for (Map.Entry<String, List<String>> entry : curNodeMap.entrySet()) {
                        String key = entry.getKey();
                        curNodeSetMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(entry.getValue());
                    }
                    // On a key clash in the parent map, the batch entry overwrites the cached one.
                    curParentMap.putAll(batchAddParentMap);

                    // insert into pagecache
                    permPageCacheUtil.putBigObject(curNodeMapPgKey, SerializationUtils.toJsonString(curNodeSetMap));
                    permPageCacheUtil.putBigObject(curParentMapPgKey, SerializationUtils.toJsonString(curParentMap));

                    // The lock name includes user and page, so updates to this page's loaded-id
                    // set are serialized and no id is lost between the read and the write.
                    try (DLock lock = DLock.create("bas/permissinon/UserAssignDisFunPlugin/wrapDisFunPerTree/" + userId + "/" + pageId);){
                        lock.lock();
                        Set<String> hasLoadedOrgIds = SerializationUtils.fromJsonString(permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS), Set.class);
                        hasLoadedOrgIds.add(strCurOrgId);
                        permPageCacheUtil.put(PGCACHE_HASLOAD_ORGIDS, SerializationUtils.toJsonString(hasLoadedOrgIds));
                    }
                }

            }
        });

        Button btnRemoveDisable = this.getControl("btn_remove_disable");
        btnRemoveDisable.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject arg0) {
                if (UserAssignDisFunPlugin.this.disFuncPermTreeUtil != null) {
                    List<String> orgIds = UserAssignDisFunPlugin.this.disFuncPermTreeUtil.getOrgIds();
                    if (orgIds == null || orgIds.isEmpty()) {
                        return;
                    }

                    // Removes the nodes checked in the disabled tree. Only the single-row case
                    // reaches here with a non-empty id list, because the remove button is disabled
                    // for multi-row selections.
                    List<Map<String, Object>> checkedList = UserAssignDisFunPlugin.this.disablePermTreeView.getTreeState().getCheckedNodes();
                    UserAssignDisFunPlugin.this.disFuncPermTreeUtil.removeFuncPermNode(checkedList);

                    List<String> leftSelDimIds = getLeftSelDimIds();
                    signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
                }
            }
        });

        Tab assignTab = this.getControl("tab_assign_roleperm");
        assignTab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent tabSelectEvent) {
                // On switching to the disable tab, loads with the ids of the selected rows,
                // skipping rows without an id. doWithDisPermTab then decides by the count of ids.
                if (TABPAGE_DISABLE.equals(tabSelectEvent.getTabKey())) {
                    Long userId = ((DynamicObject) UserAssignDisFunPlugin.this.getModel().getValue("user")).getLong("id");
                    List<Long> orgIds = new ArrayList<>(8);

                    int[] rows = orgList.getSelectRows();
                    if (null != rows && rows.length > 0) {
                        int[] indexs = orgList.getSelectRows();
                        for (int curRowIndex : indexs) {
                            String strOrgId = (String) UserAssignDisFunPlugin.this.getModel().getValue("dim_identity", curRowIndex);
                            if (StringUtils.isEmpty(strOrgId)) {
                                continue;
                            }
                            orgIds.add(Long.valueOf(strOrgId));
                        }
                    }

                    UserAssignDisFunPlugin.this.doWithDisPermTab(userId, orgIds);
                }

            }
        });

        Search disFunPermSearch = this.getControl("disfunpermsearchap");
        disFunPermSearch.addEnterListener(k->{
            String text = k.getText();

            // Searching the disabled tree needs exactly one selected row; otherwise the tree is
            // reset to a bare root node.
            int[] selectRows = orgList.getSelectRows();

            // 未选中单行时只显示root节点
            if (selectRows.length != 1){
                disablePermTreeView.deleteAllNodes();
                disablePermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
                return;
            }

            // Empty search text reloads the object's permissions from the database into a fresh
            // util, which also undoes any earlier filter.
            if(StringUtils.isEmpty(text)){
                Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");

                String appNum = permPageCacheUtil.get("FormShowParam_appNum");
                int index = selectRows[0];
                Long curorgId = Long.valueOf((String) getModel().getValue("dim_identity", index));
                List<Long> org = new ArrayList<>(1);
                org.add(curorgId);
                disFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[]{disablePermTreeView}, org, appNum,
                        curCtrlTypeEntityNum, curorgId);
                disFuncPermTreeUtil.loadUserDisPermFromDB(userId, curorgId);
                return;
            }
            if (disFuncPermTreeUtil != null){
                disFuncPermTreeUtil.searchPermTreeWithTreeView(text,disablePermTreeView);
            }
        
        });
    }

    /**
     * Zero on either side returns at once. The product is computed in BigDecimal, so large counts
     * cannot overflow int. For example, 2 objects × 250000 nodes = 500000 > 400000, which throws;
     * exactly 400000 passes.
     */
    private void checkRoleDisFuncSupport(int orgCount,int nodeCount){
        if(0 == orgCount || 0 == nodeCount){
            return;
        }
        BigDecimal cur = new BigDecimal(orgCount).multiply(new BigDecimal(nodeCount));
        if (cur.compareTo(new BigDecimal(400000)) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前用户禁用的权限过多(超过预设上限%s行)，考虑性能问题，不允许继续添加。建议在直接授权中减少授权或将该用户权限清除。","UserAssignDisFunPlugin_5",SYSTEM_TYPE,new Object[0]),400000));
        }
    }

    /**
     * Does nothing unless the disable tab is current. With no ids it leaves the trees as they are,
     * because initialAllFuncPermTree(false) shows nothing. With one id it shows the all-function
     * tree and loads that object's disabled permissions. With several it shows only the
     * all-function tree.
     */
    private void doWithDisPermTab(Long userId, List<Long> orgList) {
        Tab assignTab = this.getControl("tab_assign_roleperm");
        String currentTab = assignTab.getCurrentTab();

        if (TABPAGE_DISABLE.equals(currentTab)) {
            int rowCount = CollectionUtils.isEmpty(orgList) ? 0 : orgList.size();
            
            if (0 == rowCount) {
                this.initialAllFuncPermTree(false);
            } else if (1 == rowCount) {
                Long curorgId = orgList.get(0);
                this.initialAllFuncPermTree(true);

                String appNum = permPageCacheUtil.get("FormShowParam_appNum");
                disFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[]{disablePermTreeView}, orgList, appNum,
                        curCtrlTypeEntityNum, curorgId);
                disFuncPermTreeUtil.loadUserDisPermFromDB(userId, curorgId);
            } else if (rowCount > 1) {
            	this.initialAllFuncPermTree(true);
            }
        }
    }

    /**
     * Handles list_org clicks by selection size, returning early when the source is not the grid,
     * no user is set or the selection is null. With no rows, both trees are cleared and both
     * buttons are disabled. With one row, the clicked row is loaded and recorded as loaded. With
     * several, remove is disabled, the disabled tree holds only a root node and add stays enabled
     * for batch work.
     */
    protected void wrapEntryRowClickFunc(RowClickEvent evt) {
        Object source = evt.getSource();
        EntryGrid eg = null;
        if (!(source instanceof EntryGrid)) {
            return;
        }

        eg = (EntryGrid) source;
        IDataModel dataModel = this.getModel();
        if (null == dataModel.getValue("user")) {
            return;
        }
        Long userId = ((DynamicObject) dataModel.getValue("user")).getLong("id");
        int[] rows = eg.getSelectRows();
        if (rows == null) {
            return;
        }
        int rowLen = rows.length;

        IFormView view = this.getView();
        if (0 == rowLen) {
            this.clearTwoTree();
            view.setEnable(Boolean.FALSE, "btn_add_disable");
            view.setEnable(Boolean.FALSE, "btn_remove_disable");
        } else if (1 == rowLen) {
            // Uses the clicked row index from the event rather than the selection array; a row
            // without an id stops here and hides the loading mask itself.
            int curRowIndex = evt.getRow();
            String strOrgId = (String) dataModel.getValue("dim_identity", curRowIndex);
            if (StringUtils.isEmpty(strOrgId)) {
                view.hideLoading();
                return;
            }

            List<Long> orgIds = new ArrayList<>();
            Long orgId = Long.parseLong(strOrgId);
            orgIds.add(orgId);
            this.doWithDisPermTab(userId, orgIds);

            this.recordLoadedOrgId(orgIds.get(0));
            view.setEnable(Boolean.TRUE, "btn_add_disable");
            view.setEnable(Boolean.TRUE, "btn_remove_disable");
        } else if (rowLen > 1) { // 禁用权限，批量分配
            view.setEnable(Boolean.TRUE, "btn_add_disable");
            view.setEnable(Boolean.FALSE, "btn_remove_disable");

            this.clearTwoTree();
            this.disablePermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
            this.initialAllFuncPermTree(true);
        }
    }

    /**
     * Empties the "list_role_batch" entry of the model.
     */
    protected void clearBatchEntryGrid() {
        this.getModel().deleteEntryData("list_role_batch");
    }

    /**
     * 管理员可选的组织范围，默认不加限制
     *
     * @return
     */
    protected List<QFilter> getOrgRangeByAdmin() {
        // The default empty list adds no condition, so every organization passes unless a subclass
        // narrows the range.
        List<QFilter> filterList = new ArrayList<>();
        return filterList;
    }

    /**
     * 加载并显示所有功能权限树
     */
    private void initialAllFuncPermTree(boolean show) {
        // The tree is built once per page and stored as JSON; later calls deserialize it instead
        // of rebuilding. With show false the method does nothing.
        if (show) {
            String allFuncTreeCache = this.permPageCacheUtil.get(PGCACHE_HASINIT_ALLFUNCTREE);
            TreeNode allFuncTree = null;
            if (allFuncTreeCache == null) {
                allFuncTree = this.allFuncPermTreeUtil.initTree(false);
                String json = SerializationUtils.toJsonString(allFuncTree);
                this.permPageCacheUtil.put(PGCACHE_HASINIT_ALLFUNCTREE, json);
            } else {
                allFuncTree = SerializationUtils.fromJsonString(allFuncTreeCache, TreeNode.class);
            }
            this.showTreeView("tree_allperm", allFuncTree);
        }
    }

    /**
     * Replaces all nodes of the named tree with the given root and expands that root.
     */
    private TreeView showTreeView(String treeKey, TreeNode tn) {
        TreeView tv = this.getControl(treeKey);
        tv.deleteAllNodes();
        tv.addNode(tn);
        tv.expand(tn.getId());
        return tv;
    }

    /**
     * Clears both tree controls on the client; the cached all-function tree JSON is kept.
     */
    private void clearTwoTree() {
        this.allFuncPermTreeView.deleteAllNodes();
        this.disablePermTreeView.deleteAllNodes();
    }

    /**
     * Adds one id to the JSON set of loaded ids, stored as text, so 100 becomes "100" and a
     * repeated id changes nothing. A missing cache value starts a new set.
     */
    protected void recordLoadedOrgId(Long orgId) {
        // 放入已经加载过权限的orgid
        Set<String> strOrgIds = null;
        String cacheStr = this.permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS);
        if (StringUtils.isEmpty(cacheStr)) {
            strOrgIds = new HashSet<>();
        } else {
            strOrgIds = SerializationUtils.fromJsonString(cacheStr, Set.class);
        }
        strOrgIds.add(String.valueOf(orgId));
        this.permPageCacheUtil.put(PGCACHE_HASLOAD_ORGIDS, SerializationUtils.toJsonString(strOrgIds));
    }

    /**
     * Returns dim_identity values of the selected rows as stored, in selection order; empty ids
     * are kept as they are.
     */
    private List<String> getLeftSelDimIds() {
        EntryGrid eg = this.getControl("list_org");
        int[] rowIndexs = eg.getSelectRows();
        int length = rowIndexs.length;
        List<String> dimIds = new ArrayList<>(length);
        // 保存的实体表中dim_identity字段中存储主键信息
        for (int index = 0; index < length; index++) {
            String dimId = (String) getModel().getValue("dim_identity", rowIndexs[index]);
            dimIds.add(dimId);
        }
        return dimIds;
    }

    /**
     * Unions the given ids with those already recorded for this page and writes the result back to
     * the user-direct-disable CacheMrg type. For example, stored {"1"} plus ["2","1"] becomes
     * {"1","2"}. An empty or null list leaves the entry untouched.
     */
    private void signMayChangedDimId(List<String> dimIds, String pageId) {

        if (CollectionUtils.isEmpty(dimIds)) {
            return;
        }
        Set<String> collect = new HashSet<String>(dimIds);

        // 上一次缓存中的纬度id
        Set<String> mayChangedDimId = getMayChangedDimId(pageId);
        collect.addAll(mayChangedDimId);
        String mayChangedDimIdPageCacheKey = DISFUN_MAY_CHANGED_DIMID + "_" + pageId;
        CacheMrg.putCache(CacheMrg.getType4UserDirectDisFunPerm(), mayChangedDimIdPageCacheKey, SerializationUtils.toJsonString(collect));
    }

    /**
     * 获取nodeIdAndNameMap的取值
     *
     * @param permPageCacheUtil
     * @return
     */
    private final Map<String, String> getNodeIdAndNameMap(PermPageCacheUtil permPageCacheUtil) {
        Map<String, String> map = null;
        String nodeIdAndNameMap = permPageCacheUtil.get("nodeIdAndNameMap");
        if (StringUtils.isEmpty(nodeIdAndNameMap)) {
            map = new HashMap<>();
            permPageCacheUtil.put("nodeIdAndNameMap", SerializationUtils.toJsonString(map));
        } else {
            map = SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
        }
        return map;
    }

    /**
     * 获取该页面需要变动的dimid
     * 
     * @param pageId
     * @return
     */
    public static Set<String> getMayChangedDimId(String pageId) {
        // Returns a new empty set when nothing is recorded, so callers can test emptiness without
        // a null check.
        String mayChangedDimIdPageCacheKey = DISFUN_MAY_CHANGED_DIMID + "_" + pageId;
        String removeLeftDimIdStr = CacheMrg.getCache(CacheMrg.getType4UserDirectDisFunPerm(), mayChangedDimIdPageCacheKey);
        if (StringUtils.isNotEmpty(removeLeftDimIdStr)) {
            return SerializationUtils.fromJsonString(removeLeftDimIdStr, Set.class);
        }
        return new HashSet<>(1);
    }

    // 提交异步保存任务
    private void dispatch() {
        // Builds a realtime job run as the current user and organization, with the dimension
        // settings, client details and page id as parameters. The show parameter's app id is used
        // when present, otherwise the app that owns this form. The close callback "taskcloseback"
        // routes the job result to taskCallBack. Any exception is logged and rethrown as a
        // business exception carrying its message.
        try {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);//这里一定要设置成realtime类型的任务
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("perm-UserAssignDisFunTask job");
            // A random UUID serves as the job id and is logged so the run can be matched in the
            // logs.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("UserAssignDisFunPlugin.dispatch JobId:{}", jobId);
            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserAssignDisFunTask");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("isOrgDimType", isOrgDimType);//控制维度是否为组织维度
            params.put("curCtrlTypeEntityNum", curCtrlTypeEntityNum);//控制维度的实体标识
            params.put("curCtrlTypeName", curCtrlTypeName);//控制维度名称
            params.put("curCtrlType", curCtrlType);//控制维度编码

            String formNum = this.getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("oper_id", RequestContext.get().getCurrUserId());
            params.put("oper_org_id", RequestContext.get().getOrgId());
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());

            // 传入页面id，任务从页面缓存中读取未保存的数据
            params.put("pageId", this.getPageCache().getPageId());

            jobInfo.setParams(params);

            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(String.format(ResManager.loadKDString("用户直接禁权异步任务的执行","UserAssignDisFunPlugin_6",SYSTEM_TYPE,new Object[0]), curCtrlTypeName));
            jobFormInfo.setCloseCallBack(closeCallBack);
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");

            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            logger.error("UserAssignDisFunPlugin.dispatch error", e);
            throw new KDBizException(new ErrorCode("0",e.getMessage()),new Object[0]);
        }
    }

    /**
     * Drops this page's change set; it is called only after the user confirms closing.
     */
    private void clearDisFunMayChangedDimId(String pageId) {
        String type = CacheMrg.getType4UserDirectDisFunPerm();
        String key = DISFUN_MAY_CHANGED_DIMID + "_" + pageId;
        CacheMrg.clearCache(type, key);
    }

    private void clearAllPageCache() {
        this.permPageCacheUtil.removeAllCustomCache();
    }

    private void clearEntry(String entryKey) {
        this.getModel().deleteEntryData(entryKey);
    }

    /**
     * Empties list_org, clears the all-function tree and removes the custom page-cache entries;
     * used before reloading for a switched user.
     */
    protected void clearAll() {
        clearEntry("list_org");
        this.allFuncPermTreeView.deleteAllNodes();
        clearAllPageCache();
    }

    // ----------editor 属性改变 start
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change set is read. For "user", clearing the field puts the old value
        // back, and a change from null is ignored because afterCreateNewData sets the first value.
        // "org_include_sub" runs the admin check unless the "setOldValue" flag marks this event as
        // the revert itself. "shownum" rebuilds the cached tree and reloads the disable tab.
        super.propertyChanged(e);

        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        String propName = e.getProperty().getName();

        if (propName.equals("user")) {
            if (newValue == null && oldValue != null) {
                this.getModel().setValue(e.getProperty().getName(), oldValue);
                this.getModel().setDataChanged(false);
                return;
            } else if (oldValue == null) {
                return;
            }
          changeUserByValue(newValue, oldValue);// 用户改变
        }else if ("org_include_sub".equals(propName)) {
            IPageCache pageCache = this.getView().getPageCache();
            String pageCacheValue = pageCache.get("setOldValue");
            if (StringUtils.isNotEmpty(pageCacheValue)) {
                pageCache.remove("setOldValue");
                this.getModel().setDataChanged(false);
                return;
            }
            long currUserId = RequestContext.get().getCurrUserId();
            boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
            
            // An org admin may change include-sub only on orgs they manage. If the check returns
            // rejected rows (rows[1]), the value is reverted on the changed row.
            if (this.isOrgDimType && adminUser) {
            	// The reverting setValue fires propertyChanged again, so "setOldValue" is stored
            	// first to make that second event only clear the flag.
            	EntryGrid eg = this.getControl("list_org");
            	int[] selectRows = eg.getSelectRows();
				String opName = ResManager.loadKDString("修改“包含下级”", "UserAssignDisFunPlugin_7", SYSTEM_TYPE, new Object[0]);
				int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(this.getModel(), this.getView(), "dim_identity", "org_number",
                        selectRows, currUserId, opName);
                if (rows[1] != null) {
                	pageCache.put("setOldValue", "true");
                	this.getModel().setValue(propName, oldValue, e.getChangeSet()[0].getRowIndex());
                } else {
                	List<String> leftSelDimIds = getLeftSelDimIds();
                    signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
                }
            } else {
            	List<String> leftSelDimIds = getLeftSelDimIds();
                signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
			}
        } else if ("shownum".equals(propName)) {
            // The display flag is cached, and the cached tree is removed so the rebuild reflects
            // the new setting.
            this.permPageCacheUtil.put("isShowNum", String.valueOf(newValue));
            this.clearTwoTree();
            this.permPageCacheUtil.remove(PGCACHE_HASINIT_ALLFUNCTREE);
            this.initialAllFuncPermTree(true);
            Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
            EntryGrid orgList = this.getControl("list_org");
            List<Long> orgIds = new ArrayList<>(8);
            int[] rows = orgList.getSelectRows();
            if (null != rows && rows.length > 0) {
                int[] indexs = orgList.getSelectRows();

                for (int curRowIndex : indexs) {
                    String strOrgId = (String) this.getModel().getValue("dim_identity", curRowIndex);
                    if (StringUtils.isEmpty(strOrgId)) {
                        continue;
                    }
                    orgIds.add(Long.valueOf(strOrgId));
                }
            }
            this.doWithDisPermTab(userId, orgIds);
        }

    }

    /**
     * 执行切换用户逻辑
     */
    protected void changeUserByValue(Object newValue, Object oldValue) {
        // User id 1 cannot be chosen: the field goes back to the old value, and if the old user
        // was also id 1 nothing happens. For any other user, the third "|"-separated part of the
        // page id is replaced. For example, "a|b|42|c" with new user 57 gives "a|b|57|c". If a
        // view with that id exists, its tab is activated and this one closes; otherwise the form
        // reopens under the new page id.
        if (newValue != null) {
            boolean canSwitchToAnotherUser = false; // 是否可切换用户
            Long newUserId = ((DynamicObject) newValue).getLong("id");
            if (newUserId.equals(1L)) {
                if (oldValue != null) {
                    Long oldUserId = ((DynamicObject) oldValue).getLong("id");
                    if (oldUserId.equals(1L)) {
                        return;
                    } else {
                        canSwitchToAnotherUser = false;
                    }
                }
                this.getModel().setValue("user", oldValue);
            } else {
                canSwitchToAnotherUser = true;
            }

            if (canSwitchToAnotherUser) {
                FormShowParameter param = this.getView().getFormShowParameter();
                String pageId = this.getView().getPageId();
                // pageId以"|"分隔，第3段为用户id
                String[] pageIdSplit = pageId.split("\\|");
                String oldUserId = pageIdSplit[2];
                pageIdSplit[2] = String.valueOf(newUserId); // 替换用户id
                String newPageId = String.join("|", pageIdSplit);
                IFormView newFv = this.getView().getView(newPageId);
                if (newFv != null) {
                    Tab tab = this.getView().getParentView().getParentView().getControl("_submaintab_");
                    if (tab != null) {
                        this.getModel().setValue("user", oldUserId);
                        this.getModel().setDataChanged(false);
                        this.getView().close();
                        tab.activeTab(newPageId);
                        this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    }
                } else {
                    param.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    param.setPageId(newPageId);
                    StringBuilder sbErrorInfo = new StringBuilder();

                    // 释放当前用户锁，申请新用户锁
                    if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                        // The edit lock moves with the user: the old user's lock is released only
                        // if this form was editing. The new user's form opens in edit status when
                        // its lock is acquired and in view status otherwise.
                        MutexHelper.release("bos_usergroup_user", "assignrole", oldUserId);
                    }
                    if (MutexHelper.require("bos_usergroup_user", newUserId, "assignrole", true,
                            sbErrorInfo)) {
                        this.getView().setStatus(OperationStatus.EDIT);
                    } else {
                        this.getView().setStatus(OperationStatus.VIEW);
                    }

                    param.setCustomParam("paramUserId", String.valueOf(newUserId));
                    this.getView().showForm(param);
                    this.clearAll();
                    this.reloadAllInfo();
                    this.getModel().setDataChanged(false);
                }

            }
        } else if (oldValue != null) {
            this.getModel().setValue("user", oldValue);
        }
    }

    // ----------editor 属性改变 end

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Unsaved work is detected from the CacheMrg set of changed ids, not from the model's
        // dirty flag. When there is some and the event asks for a check, the close is cancelled
        // and a confirm dialog takes over.
        super.beforeClosed(e);

        String pageId = this.getPageCache().getPageId();
        Set<String> mayChangedDimIdForDisFun = getMayChangedDimId(pageId);
        boolean dataChangedForDisFun = !CollectionUtils.isEmpty(mayChangedDimIdForDisFun);
        boolean dataChanged = dataChangedForDisFun;
        boolean ifChanged = e.isCheckDataChange() && dataChanged;
        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？","UserAssignDisFunPlugin_8",SYSTEM_TYPE,new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBacks);
            e.setCancel(true);
            return;
        }

        // The edit mutex is released only when the close goes ahead; after the prompt,
        // confirmCallBack releases it on Yes. This read also assumes the user field is set.
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        Long userId = user.getLong("id");
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            MutexHelper.release("bos_usergroup_user", "assignrole", String.valueOf(userId));
        }
    }

    /**
     * Before "deleteentry_org" removes rows, drops the cached node and parent maps of each
     * selected object. It also stores the selected ids in an option variable, because
     * afterDoOperation can no longer read them from the grid.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = null;
        if (e.getSource() instanceof FormOperate) {
            opKey = ((FormOperate) e.getSource()).getOperateKey();
            if (opKey.equals("deleteentry_org")) {
                // 删除所选组织在页面缓存中的禁用权限节点
                List<Long> curSelOrgIds = this.getCurSelOrgIds();
                for (Long selOrgId : curSelOrgIds) {
                    permPageCacheUtil.remove(UserAssignDisFunPlugin.PGCACHE_NODEMAP_PREFIX + selOrgId);
                    permPageCacheUtil.remove(UserAssignDisFunPlugin.PGCACHE_PARENTMAP_PREFIX + selOrgId);
                }

                List<String> leftSelDimIds = this.getLeftSelDimIds();
                ((FormOperate) e.getSource()).getOption().setVariableValue("leftSelDimIds", SerializationUtils.toJsonString(leftSelDimIds));
            }
        }
    }

    /**
     * Each row array must match the field order added above. For bos_org, the entry {100:"HQ"}
     * becomes [100,"bos_org","HQ",100,false], with include-sub off; other dimensions have no
     * include-sub column. After the batch is created, list_org is pushed to the client and the new
     * ids are marked as changed.
     */
    private void fillDimEntryList(Map<Long, String> selDimObjInfos) {
        List<String> dimIds = new ArrayList<>(selDimObjInfos.size());
        String dimFieldKey = this.getDimFieldKey(this.curCtrlTypeEntityNum); // 组织维度为org_number，其他维度为dim_num

        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("dim_identity");
        vs.addField("dimentitynum");
        vs.addField("dim_name");

        vs.addField(dimFieldKey);
        if ("org_number".equals(dimFieldKey)) { // 包含下级
            vs.addField("org_include_sub");
        }

        Long selDimObjId = null;
        for (Map.Entry<Long, String> entry : selDimObjInfos.entrySet()) {
            selDimObjId = entry.getKey();
            if ("org_number".equals(dimFieldKey)) {
                vs.addRow(new Object[]{selDimObjId, this.curCtrlTypeEntityNum, entry.getValue(), selDimObjId, false});
            } else {
                vs.addRow(new Object[]{selDimObjId, this.curCtrlTypeEntityNum, entry.getValue(), selDimObjId});
            }
            dimIds.add(String.valueOf(selDimObjId));
        }

        // 批量创建分录行
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("list_org", vs);
        this.getModel().endInit();
        this.getView().updateView("list_org");

        this.signMayChangedDimId(dimIds, this.getPageCache().getPageId());
    }

    /**
     * The user comes from "paramUserId" or else the current user, and is set before reloadAllInfo
     * because refreshForm reads it. propertyChanged ignores this first value since the old value
     * is null.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.loadSomeInfoToPageCache();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String strUserId = (String) fsp.getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            strUserId = String.valueOf(RequestContext.get().getCurrUserId());
        }
        this.getModel().setValue("user", Long.parseLong(strUserId));
        this.setDimVisible();

        this.reloadAllInfo();
    }

    /**
     * Stores the admin's charged apps only when the list is non-empty, so absence of the key means
     * none were found.
     */
    protected void loadSomeInfoToPageCache() {
        Long adminUserId = Long.valueOf(RequestContext.get().getUserId());
        List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
        if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
            this.permPageCacheUtil.put("pageCache_adminChargeApp",
                    SerializationUtils.toJsonString(adminChargeApps));
        }
    }

    /**
     * 取控制维度
     */
    private String getCtrlType() {
        // Resolution order is the page cache, then the edit-mode parameter, then the plain
        // parameter, then "DIM_ORG". A comma list such as "A,B" logs an error and keeps "A". The
        // first element from getSuitableDimType replaces the code, and the result is cached for
        // later requests.
        String dimType = this.permPageCacheUtil.get("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(dimType)) {
            return dimType;
        }

        dimType = (String) this.getView().getFormShowParameter()
                .getCustomParam("FormShowParam_dimension_edit");
        if (StringUtils.isEmpty(dimType)) {
            dimType = (String) this.getView().getFormShowParameter()
                    .getCustomParam("FormShowParam_dimension");
        }

        if (StringUtils.isEmpty(dimType)) { // 默认值
            dimType = "DIM_ORG";
        } else {
            String[] dimTypes = dimType.split(",");
            if (dimTypes.length > 1) {
                logger.error("其他体系传参不合约定，没有编辑状态，且隔离维度为多个");
            }
            // 获取重新适配的ctrltype
            dimType = dimTypes[0];
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
            dimType = suitableDimType[0];
        }

        this.permPageCacheUtil.put("FormShowParam_dimension", dimType);
        return dimType;
    }

    /**
     * Looks up the name in the page cache, then the show parameter, and finally the perm_ctrltype
     * record whose bizobjectid matches the entity number, caching whichever it finds.
     */
    private String getCtrlTypeName() {
        String ctrlTypeName = this.permPageCacheUtil.get("FormShowParam_CtrlType_Name");
        if (StringUtils.isNotEmpty(ctrlTypeName)) {
            return ctrlTypeName;
        }
        ctrlTypeName = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");

        if (StringUtils.isNotEmpty(ctrlTypeName)) {
            this.permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
            return ctrlTypeName;
        }
        DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "name",
                new QFilter[]{new QFilter("bizobjectid", "=", this.curCtrlTypeEntityNum)});
        ctrlTypeName = curCtryTypeObj.getLocaleString("name").getLocaleValue();
        this.permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
        return ctrlTypeName;
    }

    /**
     * Organization dimensions show the org columns including include-sub; others show the generic
     * number and name columns.
     */
    private void setDimVisible() {
        this.getView().setVisible(this.isOrgDimType,
                new String[]{"org_number", "org_name", "org_include_sub"});
        this.getView().setVisible(!this.isOrgDimType, new String[]{"dim_num", "dim_name"});
    }

    /**
     * Ignores out-of-range indexes, e.g. index 3 when the list has 3 rows. Otherwise it selects,
     * focuses and clicks the row, which runs the row-click listener that loads the trees.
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
     * 重新加载已分配用户信息
     */
    protected void reloadAllInfo() {
        // Reads the user's saved assignments into list_org, then selects and clicks the first row.
        this.refreshForm();

        // 默认选择第一行
        this.selectOrgListRow(0);
    }

    /**
     * 加载用户已分配信息
     */
    protected final void refreshForm() {
        // The saved data is a map keyed "dimId_includeSub". For single-org systems the list and
        // its buttons are locked, and with no saved data one row for the root organization is
        // created. For organizations, when showing only admin-charged data is enabled and the
        // viewer lacks all-org rights, keys outside the viewer's orgs are dropped before the rows
        // are built.
        long userId = (Long) ((DynamicObject) this.getModel().getValue("user")).getPkValue();

        // 单组织体系：禁用分配列表及增删按钮，隐藏下面的面板；若没有禁用数据，则自动填入根组织
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(this.curCtrlType);

        if (isSingleOrg) {
            this.getView().setEnable(Boolean.FALSE, this.getLeftEntryControlKey(), "baritem_org_add", "baritem_org_delete");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap", "flexpanelap2"); // 隐藏下面面板
        }

        Map<String, List<UserDisFuncPerm>> dimDisFunMap =
                DirectDisFunHelper.getDimDisFunMap(userId, null, this.curCtrlTypeEntityNum);
        if (CollectionUtils.isEmpty(dimDisFunMap)) {
            if (isSingleOrg) {
                int rowIndex = this.getModel().createNewEntryRow("list_org");
                Long orgId = OrgUnitServiceHelper.getRootOrgId();

                this.getModel().setValue("dim_identity", orgId, rowIndex);
                if (this.isOrgDimType) {
                    this.getModel().setValue("org_number", orgId, rowIndex);
                    this.getModel().setValue("org_include_sub", Boolean.FALSE, rowIndex);
                }

                this.getModel().setEntryCurrentRowIndex("list_org", rowIndex);
            }
            return;
        } else {
        	if (this.isOrgDimType && PermCommonUtil.isEnableJustShowAdminCharged()) {
				// 用户是当前管理员或系统管理员，设置仅显示管理范围内的分配
				long currUserId = RequestContext.get().getCurrUserId();
				if (AdminUserCache.isAdminUser(currUserId + "")) {
					HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl()
							.getAdminChargeOrgAndBizUnit(currUserId);
					if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
						List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
						// Only the part before "_" is compared, e.g. key "100_1" stays only if 100
						// is among the viewer's orgs.
						dimDisFunMap.keySet().removeIf(k -> !hasPermOrgs.contains(Long.valueOf(k.split("_")[0])));// 清除掉自己能管控的以外的组织ID
					}
				}
        	}
        	
            this.handleDimDisFun(dimDisFunMap);
        }
    }


    /**
     * 处理隔离维度+禁用权限
     *
     * @param dimDisFunMap
     */
    private void handleDimDisFun(Map<String, List<UserDisFuncPerm>> dimDisFunMap) {
        // Rebuilds list_org from the map keys. The ids are collected first so all dimension
        // objects load in one lookup, and each key then adds one row straight to the data entity
        // before the cache update.
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData("list_org");
        Set<Long> collect = dimDisFunMap.keySet().stream().filter(x->{
            String[] sp = x.split("_",2);
            if (null != sp && sp.length > 0){
                return true;
            }
            return false;
        }).map(y -> {
            String[] sp = y.split("_",2);
            if (null != sp && sp.length > 0){
            	return Long.valueOf(sp[0]);
			}
            return 0L;
        }).collect(Collectors.toSet());
        Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(new LinkedList<>(collect), this.curCtrlTypeEntityNum, null);
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObjectCollection dimRows = dataEntity.getDynamicObjectCollection("list_org");
        for (Map.Entry<String, List<UserDisFuncPerm>> map : dimDisFunMap.entrySet()) {
            String key = map.getKey();
            String[] split = key.split("_",2);
            Long dimId = Long.valueOf(split[0]);
            // 包含org+'_0'
            String includeSub = StringUtils.isEmpty(split[1]) ? "0" : split[1];
            // The key part after the first "_" sets include-sub. "100_1" gives true, while "100_0"
            // or "100_" gives false.
            boolean includeBool = !"0".equals(includeSub);
            DynamicObject dimRow = new DynamicObject(dimRows.getDynamicObjectType());
            dimRow.set("dim_identity",dimId);
            DynamicObject dimObj = dimMap.get(dimId);
            if (this.isOrgDimType){
                dimRow.set("org_number",dimObj);
                dimRow.set("org_include_sub",includeBool);
            }else {
                dimRow.set("dimentitynum",this.curCtrlTypeEntityNum);
                dimRow.set("dim_num",dimObj);
                dimRow.set("dim_name",dimObj.getLocaleString("name").getLocaleValue());
            }
            dimRows.add(dimRow);
        }
        dataModel.updateCache();
    }

    /**
     * Only a Yes on "continue_close" acts: it releases the edit lock when the form was editing,
     * closes the client form and drops this page's change set.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();

        if (callBackId.equals("continue_close") && e.getResult() == MessageBoxResult.Yes) {
            DynamicObject user = (DynamicObject) this.getModel().getValue("user");
            if (user != null && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("bos_usergroup_user", "assignrole", String.valueOf(user.getLong("id")));
            }
            PermFormCommonUtil.closeClientForm(this.getView());

            String pageId = getView().getPageId();
            clearDisFunMayChangedDimId(pageId);
        }
    }

    /**
     * Special-user opening skips every check. A non-empty "formShowParm_show_unableInfo" cancels
     * with that text. Otherwise the caller must be an admin or an admin partner.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) { // 不校验是否系统管理员，用于系统管理员——组织统一安全数据隔离
            return;
        }

        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 判断是否管理员
        if (!PermissionServiceHelper.isAdminUser(userId) && !PermFormCommonUtil.isAdminPartnerUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("你不是管理员,无权限进行此操作","UserAssignDisFunPlugin_9",SYSTEM_TYPE,new Object[0]));
            return;
        }
    }

    // 取维度对象字段标识: org_number或dim_num
    private String getDimFieldKey(String dimType) {
        // Only "bos_org" maps to "org_number"; every other entity number maps to "dim_num".
        String dimObjFieldKey = null;
        if ("bos_org".equals(dimType)) {
            dimObjFieldKey = "org_number";
        } else {
            dimObjFieldKey = "dim_num";
        }
        return dimObjFieldKey;
    }
    
    // 从fsp中取维度对象的id
    public List<String> getDimObjIdsFromFsp() {
        // Splits the comma list and trims each part, skipping empty pieces. For example, "1, 2,,3"
        // gives ["1","2","3"].
        List<String> resultList = new ArrayList<>();
        String dimObjIds =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds");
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
     * Resolves through the page cache, then the show parameter, then the perm_ctrltype record
     * whose number equals the control type code, caching the result.
     */
    private String getCtrlTypeEntityNum(String curCtrlType) {
        String ctrlTypeEntNum = this.permPageCacheUtil.get("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        }
        ctrlTypeEntNum = (String) this.getView().getFormShowParameter()
                .getCustomParam("FormShowParam_CtrlType_EntityNum");

        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            this.permPageCacheUtil.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
            return ctrlTypeEntNum;
        }

        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id",
                new QFilter[]{new QFilter("number", "=", curCtrlType)});
        ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
        this.permPageCacheUtil.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
        return ctrlTypeEntNum;
    }
    
    /**
     * For organization dimensions and an admin user, checks the selected rows against the orgs the
     * admin controls before the add or remove buttons act. rows[0] holds allowed indexes and
     * rows[1] rejected ones. With several rows, only allowed rows stay selected, or the click is
     * cancelled when none are allowed. A single rejected row gets an empty id list, which makes
     * the click handler return early.
     */
    @Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
			if (this.isOrgDimType && adminUser) {
				List<String> curSelDimObjIds;
				Button button = (Button) source;
				EntryGrid eg = this.getControl("list_org");
				int[] selectRows = eg.getSelectRows();
				
				String key = button.getKey();
				String opName;
				if ("btn_add_disable".equals(key)) {
					opName = ResManager.loadKDString("添加禁用权限", "UserAssignDisFunPlugin_10", SYSTEM_TYPE, new Object[0]);
				} else if ("btn_remove_disable".equals(key)) {
					opName = ResManager.loadKDString("移除禁用权限", "UserAssignDisFunPlugin_11", SYSTEM_TYPE, new Object[0]);
				} else {
					return;
				}
				
				int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(this.getModel(), this.getView(), "dim_identity", "org_number",
                        selectRows, currUserId, opName);
	            if (rows[1] != null) {
	            	if (selectRows.length > 1) {
	            		eg.clearEntryState();
	            		if (rows[0] != null) {
	            			eg.selectRows(rows[0], rows[0][0]);
						} else {
							evt.setCancel(true);
							this.getModel().deleteEntryData("list_role_batch");
							this.disablePermTreeView.deleteAllNodes();
						}
	            		
		            	List<Long> curSelIds = this.getCurSelOrgIds();
		                curSelDimObjIds =curSelIds.stream().map(String::valueOf).collect(Collectors.toList());
	            	} else {
	            		curSelDimObjIds = new ArrayList<>(1);
	            	}
	            	
	            	this.disFuncPermTreeUtil.setOrgIds(curSelDimObjIds);
	            }
			}
		}
	}
    
    /**
     * Applies the same admin-charge check to org deletion and the batch role operations. A
     * rejected single row cancels the item click. With several rows, only the allowed rows stay
     * selected, or the click is cancelled and both role entries are emptied when none are allowed.
     */
    @Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		String operationKey = evt.getOperationKey();
		long currUserId = RequestContext.get().getCurrUserId();
		boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
		if (this.isOrgDimType && adminUser) {
			EntryGrid eg = this.getControl("list_org");
			int[] selectRows = eg.getSelectRows();
			String opName;
			if ("baritem_org_delete".equals(itemKey)) {
				opName = ResManager.loadKDString("删除", "UserAssignDisFunPlugin_12", SYSTEM_TYPE, new Object[0]);
			} else if ("baritem_role_add_batch".equals(operationKey)) {
				opName = ResManager.loadKDString("添加角色", "UserAssignDisFunPlugin_13", SYSTEM_TYPE, new Object[0]);
			} else if ("baritem_role_delete_batch".equals(operationKey)) {
				opName = ResManager.loadKDString("删除角色", "UserAssignDisFunPlugin_14", SYSTEM_TYPE, new Object[0]);
			} else {
				return;
			}
			
			int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(this.getModel(), this.getView(), "dim_identity", "org_number",
                    selectRows, currUserId, opName);
            if (rows[1] != null) {
            	if (selectRows.length != 1) {
            		eg.clearEntryState();
            		if (rows[0] != null) {
            			eg.selectRows(rows[0], rows[0][0]);
					} else {
						evt.setCancel(true);
						this.getModel().deleteEntryData("list_role_batch");
						this.getModel().deleteEntryData("list_role");
					}
	            } else {
	            	evt.setCancel(true);
	            }
            }
		}
	}

}
