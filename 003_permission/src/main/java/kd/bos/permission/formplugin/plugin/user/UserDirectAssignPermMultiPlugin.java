/*
 * Drives a form in which an administrator directly grants one user permissions per dimension:
 * function permissions, field permissions and schemes, and either old data permissions or data
 * rules. Almost all state lives in the page cache as JSON keyed by a source key "dimType|dimId" (a
 * comma list for several rows, or the pseudo key "batchAssign"), with an original and a current
 * map per permission tree. Tab, row, node and property events load a dimension from the database
 * on first use, rebuild trees and grids, and record changed dimensions and setting errors. Saving
 * checks those records and dispatches a background job whose callback writes returned ids back and
 * resets the caches.
 */
package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import java.util.stream.Collectors;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.service.PermissionServiceImpl;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.Vector;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import java.util.HashSet;
import java.util.Objects;
import java.util.Arrays;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import java.util.Map.Entry;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import joptsimple.internal.Strings;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;

/**
 * One plugin instance receives every event the form raises: tab selection, row clicks, lazy tree
 * loading, node clicks, F7 list opening, quick-add and search, besides the usual form lifecycle.
 * Its instance fields are set again in initialize on each request, so nothing held in a field
 * survives between requests. Whatever must last, such as the clicked row, the clicked nodes, the
 * loaded permissions and the change marks, is serialized into the page cache and read back by the
 * next handler.
 */
@SuppressWarnings("all")
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
        TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
        BeforeQuickAddNewListener, SearchEnterListener {

    /**
     * Static and therefore shared by every open form that uses this plugin, with a single worker
     * thread. resetEntryInfo and clearTreeViewAndEntry submit their grid deletions to it and then
     * block on the returned future, so those deletions run one at a time across all forms, and
     * each caller waits until its own deletions are finished before it hides panels.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_UserDirectAssignPermMultiPlugin_Pool",1);
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

	/***************缓存对象工具***************/
	private FuncPermTreeUtil funcPermTreeUtil;

	/**
	 * Typed access to the page cache: the original and current permission maps, the change and
	 * remove sets, the error maps, dimension names and the empty-dimension map. Together with
	 * funcPermTreeUtil, which serves the cached tree data such as entity names, permission item
	 * maps and the field-name map, it is created in initialize around the current page cache.
	 * Values read through these helpers are changed here and then written back explicitly with put
	 * or putBigObject.
	 */
	private AssignPermCacheUtil assignPermCacheUtil;
    private static final String VALUE_TRUE = "true";
    private static final String BATCH_ASSIGN = "batchAssign";

    private static final String CLOSECALLBACK_ADDDIM = "closeCallBack_addDim";
    private static final String DIMNUM_ID = "dimnum_id";

    /**
     * Page-cache key names. Most methods below use the same string literals directly instead of
     * these constants, so renaming a key means finding every literal as well as the constant.
     */
    private static final String PGCACHE_LASTENTRYROWCLICK = "lastEntryRowClick";
    private static final String PGCACHE_LASTCLICK_DIMTAB = "lastClickDimTab";
    private static final String PGCACHE_LASTCLICK_PERMTAB = "lastClickPermTab";
    private static final String PGCACHE_LASTCLICK_DATARULETAB = "lastClickDataRuleTab";
    private static final String PGCACHE_LASTCLICK_FIELDTAB = "lastClickFieldTab";
    private static final String PGCACHE_LASTCLICK_DATAPERM_NODE = "lastClickDataPermNode";
    private static final String PGCACHE_LASTCLICK_DATARULE_NODE = "lastClickDataRuleNode";
    private static final String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";
    private static final String PGCACHE_USER_ASSIGN_INFO = "pgcache_user_assign_dim_info";
    private static final String PGCACHE_DATARULE = "pgcache_datarule";
    private static final String PGCACHE_BDDATARULE = "pgcache_bddatarule";
    private static final String PGCACHE_BATCH_ASSIGN = "batchAssignFlag";

    /**
     * Read in initialize on every request. When true the old data-permission tab with its filter
     * grid is shown; when false the data-rule tab is shown instead. needUpdateDataPermPageCache
     * and clearDataPermFilterGrid return at once when it is false, and
     * deleteRelateFieldPermAndDataPerm then skips old data permissions. dispatch also passes the
     * value to the save job.
     */
    private boolean hasEnableOldDataRule;

    /**
     * Gatekeeper that runs before the form opens. The special-user parameter skips every check.
     * Otherwise an unavailability message passed by the caller cancels the open and shows that
     * message, and a current user who is neither an admin user nor an admin partner user is
     * refused with a localized message.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String showFormSpecial =
                (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            // 特殊用户打开时不做管理员校验
        } else {
            // 传入了不可用提示时，取消打开
            String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
            if (StringUtils.isNotEmpty(unableShowInfo)) {
                e.setCancel(true);
                e.setCancelMessage(unableShowInfo);
                return;
            }
            long userId = RequestContext.get().getCurrUserId();
            // Both checks must fail before the open is cancelled: an admin partner user gets in
            // without being an admin user.
            if (!PermissionServiceHelper.isAdminUser(userId)) {
                if (!PermFormCommonUtil.isAdminPartnerUser(userId)) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u4e0d\u662f\u7ba1\u7406\u5458\uff0c\u4e0d\u80fd\u4f7f\u7528\u7ba1\u7406\u5458\u529f\u80fd\u3002",
                        "UserDirectAssignPermMultiPlugin_0", "bos-permission-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Runs on every request before the other events, so the two helpers always wrap this request's
     * page cache. Every method that uses funcPermTreeUtil, assignPermCacheUtil or
     * hasEnableOldDataRule relies on this having run first.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.funcPermTreeUtil = new FuncPermTreeUtil(this.getPageCache());
        this.assignPermCacheUtil = new AssignPermCacheUtil(this.getPageCache());
        // 是否启用旧的数据规则
        this.hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
    }

    /**
     * Replaces the form's runtime entity type with the one PermCommonUtil.getNewEntityType builds
     * from the original, passing a map that pairs the entry dim_entry with its field
     * entitydimtype.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        Map<String, String> entryFieldMap = new HashMap<String, String>(8);
        entryFieldMap.put("dim_entry", "entitydimtype");
        MainEntityType newEntityType = PermCommonUtil.getNewEntityType(originalEntityType, entryFieldMap);
        e.setNewEntityType(newEntityType);
    }

    /**
     * Wires every control this class reacts to: four tab containers go to tabSelected, the
     * dimension grid and the two scheme grids to entryRowClick, five trees to
     * queryTreeNodeChildren and three of them also to treeNodeClick, four basedata fields to
     * beforeF7Select and two of them also to beforeQuickAddNew, and five search boxes to search. A
     * control left out of this method gets no handling from this class.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 权限维度类型tab页选中事件
        Tab dimTab = this.getControl("dimtab");
        dimTab.addTabSelectListener(this);

        // 权限项分页
        Tab permTab = this.getControl("tabap");
        permTab.addTabSelectListener(this);

        // 数据规则分页
        Tab dataRuleTab = this.getControl("tab_datarule");
        dataRuleTab.addTabSelectListener(this);

        // 字段权限分页
        Tab fieldTab = this.getControl("tab_fieldperm");
        fieldTab.addTabSelectListener(this);

        // The vector icons adddimtab and deldimtab and the two node-move buttons arrive in click;
        // the items of both toolbars arrive in itemClick.
        this.addClickListeners(new String[] {"btn_addnode", "btn_delnode", "adddimtab", "deldimtab"});
        this.addItemClickListeners(new String[] {"tbmain", "toolbar_dim"});

        EntryGrid entryGrid = this.getControl("dim_entry");
        entryGrid.addRowClickListener(this);

        EntryGrid entryGridSensitiveFps = this.getControl("entryentity_fps_sensitive");
        entryGridSensitiveFps.addRowClickListener(this);
        EntryGrid entryGridFps = this.getControl("entryentity_fps");
        entryGridFps.addRowClickListener(this);

        TreeView allFuncPermTv = this.getControl("tree_allfunctionperm");
        allFuncPermTv.addTreeNodeQueryListener(this);
        TreeView funcPermTv = this.getControl("tree_funcperm");
        funcPermTv.addTreeNodeQueryListener(this);
        TreeView fieldPermTv = this.getControl("tree_fieldperm");
        fieldPermTv.addTreeNodeQueryListener(this);
        fieldPermTv.addTreeNodeClickListener(this);
        TreeView dataPermTv = this.getControl("tree_dataperm");
        dataPermTv.addTreeNodeQueryListener(this);
        dataPermTv.addTreeNodeClickListener(this);
        TreeView dataRuleTv = this.getControl("tree_datarule");
        dataRuleTv.addTreeNodeQueryListener(this);
        dataRuleTv.addTreeNodeClickListener(this);

        BasedataEdit userEdit = this.getControl("user");
        userEdit.addBeforeF7SelectListener(this);
        BasedataEdit permItemBdEdit = this.getControl("permitem");
        permItemBdEdit.addBeforeF7SelectListener(this);
        BasedataEdit dataRuleBdEdit = this.getControl("datarule");
        dataRuleBdEdit.addBeforeF7SelectListener(this);
        dataRuleBdEdit.addBeforeQuickAddNewListener(this);
        BasedataEdit bdDataRuleBdEdit = this.getControl("bddatarule");
        bdDataRuleBdEdit.addBeforeF7SelectListener(this);
        bdDataRuleBdEdit.addBeforeQuickAddNewListener(this);

        // 功能权限搜索框
        Search funcPermSearch = this.getControl("searchap");
        funcPermSearch.addEnterListener(this);
        Search userFuncPermSearch = this.getControl("userfuncpermsearchap");
        userFuncPermSearch.addEnterListener(this);

        Search fieldPermSearch = this.getControl("fieldpermsearchap");
        fieldPermSearch.addEnterListener(this);

        Search dataPermSearch = this.getControl("datapermsearchap");
        dataPermSearch.addEnterListener(this);

        Search dataRuleSearch = this.getControl("datarulesearchap");
        dataRuleSearch.addEnterListener(this);
    }

    /**
     * First load of the form. The target user is set first because notifyTooMuchAssignPerm uses
     * the returned id and initDimTab reads the user_id value. The admin scope is cached next, then
     * the data tab matching hasEnableOldDataRule is kept visible and the dimension-type dropdown
     * is filled. The tabs are built last, once everything they depend on is in place, and their
     * first tab is selected.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 确定要授权的用户
        Long userId = this.loadUserInfo();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 传入的应用编码放入页面缓存
        String filterAppNumCache = (String) fsp.getCustomParam("FormShowParam_appNum");
        if (!StringUtils.isEmpty(filterAppNumCache)) {
            this.getPageCache().put("FormShowParam_appNum", filterAppNumCache);
        }
        // 编辑状态时，记录正在编辑权限的用户
        OperationStatus status = fsp.getStatus();
        // In edit status the user is registered as one whose permissions are being edited; release
        // removes the same mark when the form closes in edit status.
        if (OperationStatus.EDIT.equals(status)) {
            UserHelper.addEditingPermUserId(Lists.newArrayList(new String[] {userId + ""}));
        }

        // 加载当前管理员可管理的应用及系统访问权限
        this.loadAdminInfo();

        // 若分配的权限数据过多，则提示
        this.notifyTooMuchAssignPerm(userId);

        // 是否启用旧的数据规则
        if (!hasEnableOldDataRule) {
            // 隐藏旧的数据权限
            this.getView().setVisible(false, "tab_perm_dataperm");
        } else {
            // 隐藏新的数据规则
            this.getView().setVisible(false, "tab_perm_datarule");
        }

        // 设置维度类型下拉值
        ItemClassTypeEdit selectDimTypeFields = this.getControl("dimtype");
        PermCommonUtil.buildDimTypeItemClassType(selectDimTypeFields);

        this.initDimTab();

        // The node-move buttons stay disabled until a single dimension row is clicked;
        // entryRowClick enables them, and in batch mode only the add button.
        this.getView().setEnable(false, new String[] {"btn_addnode", "btn_delnode"});

        // The filter grid and the two detail tab containers stay hidden until a node in the
        // matching tree is clicked.
        this.getView().setVisible(false, new String[] {"filtergrid_dataperm", "tab_datarule", "tab_fieldperm"});
    }

    /**
     * 加载当前管理员可管理的应用及系统访问权限
     */
    private void loadAdminInfo() {
        // Caches the applications the current admin is in charge of under pageCache_adminChargeApp
        // and, when system authority is enabled, the admin's system access permissions under
        // pageCache_adminSysPerm. Nothing is cached for the special-user entry, and nothing is
        // cached when either result is empty, so readers must treat a missing key as no data.
        String showFormSpecial =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");

        if ("true".equals(showFormSpecial)) {
            return;
        }

        Long adminUserId = RequestContext.get().getCurrUserId();
        // 设置管理员能管理的应用
        List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
        if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
            this.getPageCache().put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
        }

        boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
        if (enableSysAuthority) {
            // 记录管理员的系统访问权限
            Map<String, Map<String, List<String>>> adminSysPerm = AdminPermCache.getAdminSysPerm(adminUserId);
            if (!CollectionUtils.isEmpty(adminSysPerm)) {
                this.getPageCache().putBigObject("pageCache_adminSysPerm",
                    SerializationUtils.toJsonString(adminSysPerm));
            }
        }
    }

    /**
     * 获取待分配权限用户信息
     */
    private long loadUserInfo() {
        // Reads the target user from the paramUserId custom parameter and writes it to the user
        // field. When the parameter is absent a tip asks for manual selection, and 0 is set on the
        // field and returned. The parameter and the special-user flag are also copied into the
        // page cache. A value that is not a decimal number makes Long.parseLong throw.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        long userId = 0L;

        // 将paramUserId放入pageCache中
        String strUserId = (String) fsp.getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u83b7\u53d6\u6388\u6743\u7528\u6237\u4fe1\u606f\u5931\u8d25\uff0c\u8bf7\u624b\u52a8\u9009\u62e9\u9700\u8981\u6388\u6743\u7684\u7528\u6237\u3002",
                        "UserDirectAssignPermMultiPlugin_1", "bos-permission-formplugin", new Object[0]));
        } else {
            this.getPageCache().put("paramUserId", strUserId);
            userId = Long.parseLong(strUserId);
        }

        // 设置用户
        this.getModel().setValue("user", userId);

        String showForSpecialUser =
                (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        if (VALUE_TRUE.equals(showForSpecialUser)) {
            this.getPageCache().put("FormShowParam_ShowForSpecialUser", VALUE_TRUE);
        }
        return userId;
    }

    /**
     * 若分配的权限数据过多，则提示
     */
    private void notifyTooMuchAssignPerm(Long userId) {
        // Only warns: the form still opens when the user's directly assigned permission rows
        // exceed 400000. The same limit is applied while editing by addTooMuch, which blocks the
        // addition instead of only warning.
        int assignPermCount = DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
        if (assignPermCount > 400000) {
            this.getView()
                    .showMessage(
                        ResManager.loadKDString(
                            "\u5f53\u524d\u88ab\u6388\u6743\u7528\u6237\u5206\u914d\u4e86\u592a\u591a\u6743\u9650\u6570\u636e\uff0c\u4f1a\u6709\u8f83\u5dee\u6027\u80fd\u4f53\u9a8c\uff0c\u5efa\u8bae\u5220\u53bb\u6b64\u5904\u5206\u914d\uff0c\u6362\u7528\u89d2\u8272\u6388\u6743\u6216\u5168\u529f\u80fd\u7528\u6237\u3002",
                            "UserDirectAssignPermMultiPlugin_2", "bos-permission-formplugin", new Object[0]));
        }
    }

    /**
     * 初始化控制维度tab页
     */
    private void initDimTab() {
        // Builds one tab per dimension type the user already has direct grants on, keyed
        // "bizObjectNumber|ctrlTypeName", and caches the keys under pgcache_dimtabkeys and the
        // assignment map under pgcache_user_assign_dim_info. That map goes dimType to dimId to an
        // info string
        // "dimId,includeSub,includeSubChanged,userPermId,userFieldPermId,userDataPermId", the
        // layout that propertyChanged, clearCacheAfterDelDim and fillDimUserPermInfo index into by
        // position.
        Tab tab = this.getControl("dimtab");

        List<String> allTabKeys = new ArrayList<>(10);
        Long userId = (Long) this.getModel().getValue("user_id");

        Map<String, Map<String, String>> userDirectAssignDimOriMap =
                DirectAuthorizeHelper.getUserDirectAssignPermDim(userId);

        // 只保留当前生效的维度
        Map<String, PermCtrlType> curValidEntPermCtrlTypeMap =
                IsoDimHelper.getEntPermCtrlTypeMap(new PermCtrlTypeReq(Sets.newHashSet("1"),
                    null, null, null, null));

        Map<String, Map<String, String>> userDirectAssignDim = new HashMap<>(8);

        for (Map.Entry<String, Map<String, String>> userDirectAssignDimOri : userDirectAssignDimOriMap.entrySet()) {
            final String key = userDirectAssignDimOri.getKey();
            final Map<String, String> value = userDirectAssignDimOri.getValue();

            if (curValidEntPermCtrlTypeMap.containsKey(key)) {
                userDirectAssignDim.put(key, value);
            }
        }

        boolean isSingleOrg = PermCommonUtil.isSingleOrg();
        if (isSingleOrg) {
            // In single-organization mode the panel flexpanelap2 is hidden.
            this.getView().setVisible(false, new String[] {"flexpanelap2"});
        }

        // 要写入pageCache的数据，最后统一放入
        Map<String, String> newDataMap = new HashMap<String, String>(16);

        // 维护tab页签
        List<Map<String, Object>> items = new ArrayList<>(10);
        // With no current grants at all, one tab is created for the control type whose business
        // object is bos_org, so the form always opens with at least one tab to add dimensions to.
        if (userDirectAssignDim.isEmpty()) {
            TabPageAp tabPageAp = new TabPageAp();

            DynamicObject orgDimType = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                "id,name,bizobjectid", new QFilter[] {new QFilter("bizobjectid", "=", "bos_org")});
            String number = orgDimType.getString("bizobjectid.number");
            String name = orgDimType.getString("name");
            // Tab key layout "number|name"; dimTabSelected and handleAddDimCallBack split it on
            // "|" and take the type from the first part and the display name from the second.
            tabPageAp.setKey(number + "|" + name);
            tabPageAp.setName(new LocaleString(name));
            items.add(tabPageAp.createControl());
            allTabKeys.add(number + "|" + name);

            Map<String, String> dimInfo = new LinkedHashMap<String, String>(16);

            // 单组织时默认加入根组织
            if (isSingleOrg) {
                long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                DynamicObject rootOrg = BusinessDataServiceHelper.loadSingleFromCache(rootOrgId, "bos_org",
                    "id,number,name");
                if (rootOrg != null) {
                    String dimNumber = rootOrg.getString("number");
                    String dimName = rootOrg.getString("name");
                    // Info string of a new dimension: the id, include-sub 0, include-sub-changed
                    // 0, and single spaces in the three permission-id slots. Example: root id 100
                    // gives "100,0,0, , , ". split(",") drops trailing empty strings, so the
                    // spaces keep all six parts present for readers that index up to 5.
                    String dimPermInfo = String.join(",", String.valueOf(rootOrgId), "0", "0", " ", " ", " ");
                    dimInfo.put(String.valueOf(rootOrgId), dimPermInfo);

                    Set<String> addDimSet = this.assignPermCacheUtil.getAddDimSet();
                    Map<String, String> emptyDimMap = this.assignPermCacheUtil.getEmptyDimMap();
                    Map<String, String> dimInfoMap = this.assignPermCacheUtil.getDimInfoMap();
                    String sourceKey = number + "|" + rootOrgId;
                    addDimSet.add(sourceKey);
                    emptyDimMap.put(sourceKey, name + "," + dimName);
                    dimInfoMap.put(sourceKey, dimNumber + "," + dimName);
                    newDataMap.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
                    newDataMap.put("emptyDimMap",
                        SerializationUtils.toJsonString(emptyDimMap));
                    newDataMap.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
                }
            }
            userDirectAssignDim.put(number, dimInfo);
        } else {
            // With existing grants, the control types are fetched for the remaining dimension keys
            // and one tab is made per returned type, in the order the helper returns them.
            Set<String> dimKeys = userDirectAssignDim.keySet();
            PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, dimKeys);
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
        newDataMap.put(PGCACHE_DIMTABKEYS, SerializationUtils.toJsonString(allTabKeys));
        newDataMap.put(PGCACHE_USER_ASSIGN_INFO,
            SerializationUtils.toJsonString(userDirectAssignDim));

        // 放入缓存
        this.getPageCache().put(newDataMap);

        // Restores the dimension tab clicked last if the cache holds one, otherwise the first key;
        // on first load the cache has no entry, so the first tab is chosen.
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
     * One handler for all four tab containers, told apart by key prefix: "tab_perm_" for the
     * permission-kind tabs, "tabpage_" for data-rule sub-tabs, "tab_fp_" for field sub-tabs. Any
     * other key is a dimension tab "dimType|name". Selecting the dimension tab clicked last is
     * ignored, which is why delDimTab removes lastClickDimTab before selecting another tab.
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        if (tabKey.startsWith("tab_perm_")) {
            this.permTabSelected(tabKey);
        } else if (tabKey.startsWith("tabpage_")) {
            this.dataRuleTabSelected(tabKey);
        } else if (tabKey.startsWith("tab_fp_")) {
            this.fieldTabSelected(tabKey);
        } else {
            String lastTabKey = this.getPageCache().get(PGCACHE_LASTCLICK_DIMTAB);
            if (tabKey.equals(lastTabKey)) {
                return;
            }
            this.dimTabSelected(tabKey);
        }
    }


    /**
     * 数据规则tab选中事件
     */
    private void dataRuleTabSelected(String tabKey){
        // Shows the cached current data rules of the last clicked node for the last clicked
        // dimension. A dimension's cached value is JSON of nodeId to {"pgcache_datarule":
        // permItemId to ruleId, "pgcache_bddatarule": propKey to "propKey|propEntity|ruleId"}.
        // Only the grid of the selected sub-tab is filled and the other is emptied, so each
        // sub-tab shows only its own kind. It returns early when the dimension or the node has no
        // rules.
        getPageCache().put("lastClickDataRuleTab", tabKey);
        String sourceKey = getPageCache().get("lastEntryRowClick");
        String nodeId = getPageCache().get("lastClickDataRuleNode");

        Map<String, Map<String,String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");

        String dimCurDataRuleStr = curDataRule.get(sourceKey);

        if (StringUtils.isEmpty(dimCurDataRuleStr)) {
            return;
        }

        // The cached JSON is read with a raw Map type; the nested generic shape is only assumed by
        // the cast, and every access below follows it.
        Map<String, Map<String, Map<String,String>>> dimCurDataRuleMap = (Map<String, Map<String, Map<String, String>>>)SerializationUtils.fromJsonString(dimCurDataRuleStr, Map.class);

        Map<String, Map<String,String>> curNodeSetting = dimCurDataRuleMap.get(nodeId);
        if (CollectionUtils.isEmpty(curNodeSetting)){
            return;
        }

        // getPermInfoFromNodeId splits a node id "entity#E1@A1" into ["A1", "E1"], app id first,
        // so index 1 is the entity number.
        String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
        String entityNum = nodeInfoArr[1];

        if ("tabpage_datarule".equals(tabKey)){
            // The grid is emptied before refilling even when the node has no item rules, so no
            // rows of a previously clicked node remain.
            getModel().deleteEntryData("datarule_entry");
            Map<String,String> dataRuleSetting = curNodeSetting.get("pgcache_datarule");
            if (!CollectionUtils.isEmpty(dataRuleSetting)){
                IDataModel dataModel = this.getModel();
                dataModel.beginInit();
                TableValueSetter vs = new TableValueSetter(new String[0]);
                vs.addField("permitem", new Object[0]);
                vs.addField("datarule", new Object[0]);
                // One row per permission item; an empty cached value gives a row whose rule cell
                // stays null. Example: {"P1": "77", "P2": ""} gives rows (P1, 77) and (P2, null).
                for (Map.Entry<String, String> entry : dataRuleSetting.entrySet()) {
                    String value = entry.getValue();
                    if (StringUtils.isEmpty(value)) {
                        vs.addRow(new Object[]{entry.getKey(), null});
                        continue;
                    }
                    vs.addRow(new Object[]{entry.getKey(), Long.valueOf(entry.getValue())});
                }
                ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("datarule_entry", vs);
                dataModel.endInit();
                this.getView().updateView("datarule_entry");
            }
            //清bddatarule_entry
            getModel().deleteEntryData("bddatarule_entry");
            this.getView().updateView("bddatarule_entry");
        } else if ("tabpage_bddatarule".equals(tabKey)){
            // The property grid needs display names for property keys. When the entity is not yet
            // in the cached entity-to-field-name map, its names are read once with
            // getEntityFieldNameInfo and the whole map is written back under entityFieldNameMap.
            Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
            Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
            if (fieldNameMap == null){
                fieldNameMap = getEntityFieldNameInfo(entityNum);
                entityFieldNameMap.put(entityNum, fieldNameMap);
                getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
            }

            getModel().deleteEntryData("bddatarule_entry");
            Map<String,String> bdDataRuleSetting = curNodeSetting.get("pgcache_bddatarule");
            if (!CollectionUtils.isEmpty(bdDataRuleSetting)) {
                IDataModel dataModel = this.getModel();
                dataModel.beginInit();
                TableValueSetter vs = new TableValueSetter(new String[0]);
                vs.addField("bdpropkey", new Object[0]);
                vs.addField("bdpropname", new Object[0]);
                vs.addField("bdentity", new Object[0]);
                vs.addField("bddatarule", new Object[0]);
                for (Map.Entry<String, String> entry : bdDataRuleSetting.entrySet()) {
                    String value = entry.getValue();
                    // Each value splits into property key, property entity and rule id; a blank
                    // third part leaves the rule cell null. Example: "p1|E2|77" becomes the row
                    // (p1, name of p1, E2, 77).
                    String[] arr = value.split("\\|");
                    String propKey = arr[0];
                    String propEntity = arr[1];
                    Long dataRuleId = null;
                    String dataRuleIdStr = arr[2];
                    if (StringUtils.isNotEmpty(dataRuleIdStr)){
                        dataRuleId = Long.valueOf(dataRuleIdStr);
                    }
                    String bdPropName = fieldNameMap.get(propKey);

                    vs.addRow(new Object[]{propKey, bdPropName, propEntity, dataRuleId});
                }
                ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("bddatarule_entry", vs);
                dataModel.endInit();
                this.getView().updateView("bddatarule_entry");
            }
            //清datarule_entry
            getModel().deleteEntryData("datarule_entry");
            this.getView().updateView("datarule_entry");
        }
    }

    /**
     * 字段权限tab选中事件
     */
    private void fieldTabSelected(String tabKey){
        // Fills a field sub-tab for the last clicked entity node from the dimension's cached
        // current field permissions, laid out as nodeId to {"pgcache_fpssensitive" or
        // "pgcache_fps": schemeId to schemeId, "pgcache_fieldpermdetail": fieldName to
        // "fieldName|controlMode|fieldPermId"}. The two scheme sub-tabs go through
        // fieldTabSelectLoadFps, the detail sub-tab through fillFP_fieldpermdetailToPage. Nothing
        // happens when the dimension or node has no field settings.
        getPageCache().put("lastClickFieldTab", tabKey);
        String sourceKey = getPageCache().get("lastEntryRowClick");
        String nodeId = getPageCache().get("lastClickFieldPermNode");

        Map<String, Map<String,String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");

        String dimCurFpsStr = curFP.get(sourceKey);

        if (StringUtils.isEmpty(dimCurFpsStr)) {
            return;
        }

        Map<String, Map<String,Map<String,String>>> dimCurFpsMap = (Map<String, Map<String,Map<String,String>>>)SerializationUtils.fromJsonString(dimCurFpsStr, Map.class);

        Map<String, Map<String,String>> nodeFieldPerm = dimCurFpsMap.get(nodeId);
        if (CollectionUtils.isEmpty(nodeFieldPerm)){
            return;
        }

        if ("tab_fp_scheme".equals(tabKey)) {
            //方案
            fieldTabSelectLoadFps("entryentity_fps", nodeFieldPerm, "pgcache_fps","fps");
        } else if ("tab_fp_sensitive".equals(tabKey)) {
            //敏感
            fieldTabSelectLoadFps("entryentity_fps_sensitive", nodeFieldPerm, "pgcache_fpssensitive","fps_sensitive");
        }else if ("tab_fp_detail".equals(tabKey)) {
            //详细
            Map<String, String> fpTypeFieldPerm = nodeFieldPerm.computeIfAbsent("pgcache_fieldpermdetail", k -> new LinkedHashMap<>(16));
            if (CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                return;
            }

            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];

            //实体编码 -> 各字段名称
            Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
            Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
            //加载高级设置里的东西至页面
            fillFP_fieldpermdetailToPage(fpTypeFieldPerm, fieldNameMap);
        }
    }

    /**
     * Rebuilds one scheme grid: the entry named by entryentityFps is emptied, then refilled with
     * one row per non-empty scheme id found under pgcacheFps, each written as a Long into
     * entrypropFps. Example: {"5": "5", "8": "8"} gives two rows with scheme ids 5 and 8. An
     * absent or empty section leaves the grid empty.
     */
    private void fieldTabSelectLoadFps(String entryentityFps, Map<String, Map<String,String>> nodeFieldPerm, String pgcacheFps, String entrypropFps){
        getModel().deleteEntryData(entryentityFps);
        Map<String,String> fpsSetting = nodeFieldPerm.get(pgcacheFps);
        if (!CollectionUtils.isEmpty(fpsSetting)){
            IDataModel dataModel = this.getModel();
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField(entrypropFps, new Object[0]);
            for (Map.Entry<String, String> entry : fpsSetting.entrySet()) {
                String value = entry.getValue();
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                vs.addRow(new Object[]{Long.valueOf(value)});
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(entryentityFps, vs);
            dataModel.endInit();
            this.getView().updateView(entryentityFps);
        }
    }

    /**
     * 权限tab选中事件
     */
    private void permTabSelected(String tabKey){
        //清空所有树节点的搜索模式
        clearAllSearchMode();



        // Handles switching between the function, field, data-permission and data-rule tabs.
        // Search modes are cleared and the open data-permission filter is saved before the
        // same-tab check, so even re-selecting the current tab flushes the filter grid into the
        // cache. For one dimension the tab's tree is built; in batch mode only the function tab
        // works, and the other tabs show a tip while rows are selected.
        Map<String, Map<String,String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();

        //切换Tab页时需要更新数据授权缓存
        needUpdateDataPermPageCache(null, assignPermCurInfoMap);

        //同一个tab重复选中时直接返回
        String lastPermTabKey = getPageCache().get("lastClickPermTab");
        // Re-selecting the same tab stops here, after the filter flush above.
        if (tabKey.equals(lastPermTabKey)){
            return;
        }
        getPageCache().put("lastClickPermTab", tabKey);

        String sourceKey = getPageCache().get("lastEntryRowClick");
        // No clicked dimension means there is nothing to load into the trees yet.
        if (sourceKey == null){
            return;
        }

        // A non-empty flag means several dimension rows are selected and lastEntryRowClick holds a
        // comma list of keys.
        String batchAssignFlag = getPageCache().get("batchAssignFlag");

        switch (tabKey){
            case "tab_perm_funcperm":
                // Forgets node clicks made in the other trees, so later handlers do not act on a
                // node from a tree that is no longer shown.
                getPageCache().remove("lastClickFieldPermNode");
                getPageCache().remove("lastClickDataPermNode");
                getPageCache().remove("lastClickDataRuleNode");


                TreeView tv = getControl("tree_allfunctionperm");
                String dimType = (String) getModel().getValue("dimtype");
                boolean showNum = (boolean) getModel().getValue("shownum");
                //初始化左树--所有功能权限设定树
                funcPermTreeUtil.initFuncPermLeftTree(tv,dimType, showNum);

                // A single dimension's right tree comes from its own permissions and allows both
                // add and remove; in batch mode the right tree shows the accumulated "batchAssign"
                // list and only adding is enabled.
                if (StringUtils.isEmpty(batchAssignFlag)) {
                    String[] arr = sourceKey.split("\\|");
                    initFuncPermRightTree(null, null, arr[0], Long.valueOf(arr[1]));
                    this.getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode", "btn_delnode"});
                }else {
                    buildFuncPermRightTree("batchAssign", null);
                    this.getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode"});
                }
                break;
            case "tab_perm_fieldperm":
                getPageCache().remove("lastClickDataPermNode");
                getPageCache().remove("lastClickDataRuleNode");
                //点击字段权限tab渲染右树
                if(StringUtils.isEmpty(batchAssignFlag)) {
                    // While the setup-only checkbox is on, it is only switched off here. That
                    // value change reaches propertyChanged, which now sees lastClickPermTab equal
                    // to this tab and, with searches cleared, builds the full field tree by
                    // calling initFieldPermTree.
                    boolean setup = (boolean) getModel().getValue("fieldpermsetup");
                    if (setup) {
                        getModel().setValue("fieldpermsetup", false);
                        return;
                    }
                    String[] sourceKeyInfo = sourceKey.split("\\|");
                    initFieldPermTree(sourceKeyInfo[0], Long.valueOf(sourceKeyInfo[1]));
                }else {
                    //处理特殊提示
                    EntryGrid eg = (EntryGrid)this.getControl("dim_entry");
                    // In batch mode the tab is entered with a tip while rows are selected; with no
                    // selection nothing else happens.
                    if(null != eg && 0 != eg.getSelectRows().length) {
                        this.getView().showTipNotification(ResManager.loadKDString("“字段权限”页签暂不支持批量授权。", "UserDirectAssignPermMultiPlugin_3", "bos-permission-formplugin", new Object[0]), 2000);
                    }else {
                        return;
                    }
                }
                break;
            case "tab_perm_dataperm":
                getPageCache().remove("lastClickFieldPermNode");
                getPageCache().remove("lastClickDataRuleNode");
                //点击数据权限tab渲染右树
                if(StringUtils.isEmpty(batchAssignFlag)) {
                    // Same pattern as the field tab: switching datapermsetup off lets
                    // propertyChanged call initDataPermTree.
                    boolean setup = (boolean) getModel().getValue("datapermsetup");
                    if (setup) {
                        getModel().setValue("datapermsetup", false);
                        return;
                    }
                    String[] sourceKeyInfo = sourceKey.split("\\|");
                    initDataPermTree(sourceKeyInfo[0], Long.valueOf(sourceKeyInfo[1]));
                }else {
                    //处理特殊提示
                    EntryGrid eg = (EntryGrid)this.getControl("dim_entry");
                    if(null != eg && 0 != eg.getSelectRows().length) {
                        this.getView().showTipNotification(ResManager.loadKDString("“数据规则”页签暂不支持批量授权。", "UserDirectAssignPermMultiPlugin_4", "bos-permission-formplugin", new Object[0]), 2000);
                    }else {
                        return;
                    }
                }
                break;
            case "tab_perm_datarule":
                getPageCache().remove("lastClickFieldPermNode");
                getPageCache().remove("lastClickDataPermNode");
                //点击数据规则tab渲染右树
                if(StringUtils.isEmpty(batchAssignFlag)) {
                    // Same pattern for data rules: switching datarulesetup off lets
                    // propertyChanged call initDataRuleTree.
                    boolean setup = (boolean) getModel().getValue("datarulesetup");
                    if (setup) {
                        getModel().setValue("datarulesetup", false);
                        return;
                    }
                    String[] sourceKeyInfo = sourceKey.split("\\|");
                    initDataRuleTree(sourceKeyInfo[0], Long.valueOf(sourceKeyInfo[1]));
                }else {
                    //处理特殊提示
                    EntryGrid eg = (EntryGrid)this.getControl("dim_entry");
                    if(null != eg && 0 != eg.getSelectRows().length) {
                        this.getView().showTipNotification(ResManager.loadKDString("“数据规则”页签暂不支持批量授权。", "UserDirectAssignPermMultiPlugin_4", "bos-permission-formplugin", new Object[0]), 2000);
                    }else {
                        return;
                    }
                }
                break;
            default:
        }
    }

    /**
     * 切换维度tab后，重置一些缓存数据
     * @param oldDimType 切换前的dimType
     */
    private void clearCacheAfterChangeDimTab(String oldDimType){
        // Drops the per-dimension selection keys, the left-tree data cached under the previous
        // dimension type, the cached left root under tree_allfunctionperm and the node-info map,
        // so none of it is reused for the new type. The original and current permission maps are
        // kept, so dimensions already edited keep their unsaved changes.
        IPageCache pageCache = getPageCache();
        pageCache.remove("lastEntryRowClick");
        pageCache.remove("lastClickFieldPermNode");
        pageCache.remove("lastClickDataPermNode");
        pageCache.remove("lastClickDataRuleNode");
        pageCache.removeBigObject("tree_allfunctionperm");
        // The previous type is null on first load, when no dimension type has been set yet.
        if (oldDimType != null){
            pageCache.removeBigObject(oldDimType);
        }
        //清allPermNodeInfoMap
        pageCache.removeBigObject("allPermNodeInfoMap");
    }

    /**
     * 清除所有搜索节点的搜索模式
     */
    private void clearAllSearchMode(){
        // Resets the five search boxes and deletes their cached result lists. A present
        // *SearchMode big object makes later handlers work on the search result instead of the
        // full tree (addNodeData, removeNodeData, the setup checkboxes), so these entries must be
        // cleared whenever the tree underneath changes.
        Search funcPermSearch = getControl("searchap");
        funcPermSearch.setSearchKey("");
        getPageCache().removeBigObject("allFuncPermTreeSearchMode");
        Search userFuncPermSearch = getControl("userfuncpermsearchap");
        userFuncPermSearch.setSearchKey("");
        getPageCache().removeBigObject("userFuncPermTreeSearchMode");
        Search fieldPermSearch = getControl("fieldpermsearchap");
        fieldPermSearch.setSearchKey("");
        getPageCache().removeBigObject("fieldPermTreeSearchMode");
        Search dataPermSearch = getControl("datapermsearchap");
        dataPermSearch.setSearchKey("");
        getPageCache().removeBigObject("dataPermTreeSearchMode");
        Search dataRuleSearch = getControl("datarulesearchap");
        dataRuleSearch.setSearchKey("");
        getPageCache().removeBigObject("dataRuleTreeSearchMode");
    }

    /**
     * 维度类型tab选中事件
     */
    private void dimTabSelected(String tabKey) {
        // Remembers the tab, sets dimtype from the key's first part ("bos_org|name" gives
        // "bos_org"), shows the include-sub-org column only for organizations, reloads the rows
        // and clicks the first one. The old type is read before it is overwritten because
        // loadDimEntryData needs it to drop that type's cached left-tree data.
        getPageCache().put("lastClickDimTab", tabKey);
        String[] tabInfo = tabKey.split("\\|");
        String curDimType = tabInfo[0];
        String oldDimType = (String) getModel().getValue("dimtype");
        getModel().setValue("dimtype", curDimType);
        if (!"bos_org".equals(curDimType)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"includesuborg"});
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"includesuborg"});
        }
        loadDimEntryData(oldDimType, curDimType);
        clickFirstRow();
    }

    /**
     * 默认点击dim_entry第一行
     */
    private void clickFirstRow(){
        // Selects row 0 in the grid and its entry state and then fires entryRowClick, so the trees
        // of the first dimension load exactly as for a user click. Nothing happens for an empty
        // grid.
        EntryGrid eg = getControl("dim_entry");
        int entryCount = getModel().getEntryRowCount("dim_entry");
        if (entryCount>0){
            eg.selectRows(0);
            eg.getEntryState().selectRow(0);
            eg.getEntryState().setFocusRow(0);
            eg.entryRowClick(0);
        }
    }

    /**
     * 权限维度切换tab时，加载维度列表分录数据
     */
    private void loadDimEntryData(String oldDimType, String dimType) {
        //清除树和分录数据
        clearTreeViewAndEntry();
        //清除所有搜索节点的搜索模式
        clearAllSearchMode();
        //切换Tab页，清除缓存
        clearCacheAfterChangeDimTab(oldDimType);

        // Fills dim_entry with the user's dimensions of the given type from
        // pgcache_user_assign_dim_info, which initDimTab wrote. Before that, trees, grids,
        // searches and the old type's cache are cleared, so nothing of the previous type remains
        // visible. The buttons end up disabled until a row is clicked.
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData("dim_entry");

        //dimType -> dimId -> 维度分配信息
        Map<String, Map<String,String>> dimAssignInfo = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
        Map<String, String> curDimInfo = dimAssignInfo.get(dimType);

        if (!CollectionUtils.isEmpty(curDimInfo)) {
            //get Map<Long, Dim>
            Set<String> dimIdStr = curDimInfo.keySet();
            // Cache keys are the dimension ids as strings; they are parsed to Long for the lookup
            // below.
            List<Long> assignDims = dimIdStr.stream().map(Long::valueOf).collect(Collectors.toList());
            /*组织维度，且启用仅显示管理员管辖范围时*/
            if (dimType.contains("bos_org") && PermCommonUtil.isEnableJustShowAdminCharged()) {
                long currUserId = RequestContext.get().getCurrUserId();
                /*判断当前用户是否是管理员*/
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    /*获取管理员管辖的组织与业务单元*/
                    HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                    //过滤掉无权限的组织
                    if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                        assignDims.removeIf(k -> !hasPermOrgs.contains(k));
                    }
                }
            }
            // Dimensions missing from the returned map are skipped below, so a stale id in the
            // cached assignment simply gets no row.
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(assignDims, dimType);

            /*缓存维度信息*/
            Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("dimnum", new Object[0]);
            vs.addField("dimname", new Object[0]);
            vs.addField("entitydimtype", new Object[0]);
            vs.addField("includesuborg", new Object[0]);
            // Iterates the cached assignment rather than the filtered list, and relies on the
            // dimMap lookup to skip ids that the charged-scope filter removed.
            for (Map.Entry<String, String> entry : curDimInfo.entrySet()) {
                Long dimId = Long.valueOf(entry.getKey());
                String[] dimInfo = entry.getValue().split(",");
                Dim dim = dimMap.get(dimId);
                if (null == dim) {
                    continue;
                }

                //维度名称，维度编码
                String dimName = dim.getDimName();
                String dimNumber = dim.getDimNumber();

                //维度信息缓存起来: dimType|dimId -> 编码,名称
                dimInfoMap.put(dimType + "|" + dimId, dimNumber + "," + dimName);

                //是否包含下级
                String includeSubStr = dimInfo[1];
                // The second info part holds the include-sub flag; only "1" means true, and any
                // other value shows as false.
                boolean includeSub = "1".equals(includeSubStr);

                // The same id fills dimnum and dimname, both basedata fields resolved from it, so
                // the row shows number and name of one dimension.
                vs.addRow(new Object[]{dimId, dimId, dimType, includeSub});
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("dim_entry", vs);
            dataModel.endInit();
            //将维度信息缓存起来
            getPageCache().put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
            this.getView().updateView("dim_entry");
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_addnode", "btn_delnode"});
        }
    }

    /**
     * Save first copies the open filter grid into the cache, because an edited data-permission
     * rule is only captured from the grid by needUpdateDataPermPageCache; without that step the
     * last edit would not be part of the save.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("baritem_save".equals(itemKey)) {
            //保存之前，更新pageCache，防止数据行授权信息没有更新到缓存
            needUpdateDataPermPageCache(null,null);
            save();
        }else if("baritem_dim_add".equals(itemKey)){
            showDimF7();
        }
    }

	/**
	 * Opens a multi-select list of the current dimension type, excluding ids already in dim_entry;
	 * the choice returns through closedCallBack as closeCallBack_addDim. For organizations
	 * getCustomerFilter may narrow the list further, and unless the NoAdminChargeOrgFilter cache
	 * entry holds a value, custom parameters request the admin-organization view.
	 */
	@SuppressWarnings("unchecked")
	private void showDimF7() {
		String dimType = (String) this.getModel().getValue("dimtype");
		// Without a dimension type, which happens once every tab has been deleted, there is no
		// list to open.
		if (StringUtils.isEmpty(dimType)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先添加“权限控制类型”页签。", "UserDirectAssignPermMultiPlugin_5", "bos-permission-formplugin", new Object[0]));
			return;
		}

		// 添加已有维度，页面上展示的条件排除
		EntryGrid eg = this.getControl("dim_entry");
		DynamicObject[] col = eg.getEntryData().getDataEntitys();
		List<Long> existDimIds = new ArrayList<>(col.length);
		for (DynamicObject o : col) {
			existDimIds.add(o.getLong("dimnum_id"));
		}

		ListShowParameter listForm = ShowFormHelper.createShowListForm(dimType, true);
		ListFilterParameter listFilter = new ListFilterParameter();
		List<QFilter> filters = new ArrayList<>(10);
		if (!CollectionUtils.isEmpty(existDimIds)) {
			filters.add(new QFilter("id", "not in", existDimIds));
		}

		String noAdminChargeOrgFilterParam = (String)getPageCache().get("NoAdminChargeOrgFilter");
		if ("bos_org".equals(dimType)) {
			listForm.setF7ClickByFilter(true);
			List<QFilter> customerFilter = getCustomerFilter();
			filters.addAll(customerFilter);

			if (StringUtils.isEmpty(noAdminChargeOrgFilterParam)) {
				listForm.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
				listForm.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
			}
		}

		listFilter.setQFilters(filters);
		listForm.setListFilterParameter(listFilter);
		listForm.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addDim"));
		getView().showForm(listForm);
	}

	/**
	 * 获取维度对象过滤条件。
	 *
	 * @return List<QFilter>
	 */
	private List<QFilter> getCustomerFilter(){
		// Chooses the first restriction available, in this order: a serialized QFilter cached
		// under CustomQFilter_DimObjIds; an id list cached under CustomFilter_OrgIds, or under
		// CustomFilter_DimObjIds when that is empty; ids passed in the
		// FormShowParam_dimensionObjIds parameter. An empty result adds no restriction. A cached
		// id list with no ids falls through to the form parameter.
		String dimObjQFilterCache = getPageCache().get("CustomQFilter_DimObjIds");
		if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
			List<QFilter> filterList = new ArrayList<>();
			QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
			filterList.add(dimObjQFilter);
			return filterList;
		}

		String customDimObjIds = getPageCache().get("CustomFilter_OrgIds");
		if (StringUtils.isEmpty(customDimObjIds)) {
			customDimObjIds = getPageCache().get("CustomFilter_DimObjIds");
		}

		if (StringUtils.isNotEmpty(customDimObjIds)) {
			List<String> strDimObjIdList = (List<String>) SerializationUtils.fromJsonString(customDimObjIds,
					List.class);
			List<Long> dimObjIdList = new ArrayList<>(strDimObjIdList.size());
			for (Object strDimObjId : strDimObjIdList) {
				// Ids may have been serialized as numbers or as strings; toString before parseLong
				// accepts either.
				dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
			}
			List<QFilter> filterList = new ArrayList<>();
			if (dimObjIdList.size() > 0) {
				filterList.add(new QFilter("id", "in", dimObjIdList));
				return filterList;
			}
		}

		List<String> filterDimObjStrIds = getDimObjIdsFromFsp();
		List<QFilter> filterList = new ArrayList<>();

		if (!CollectionUtils.isEmpty(filterDimObjStrIds)) {
			List<Long> filterDimObjIds = filterDimObjStrIds.stream().map(Long::valueOf).collect(Collectors.toList());
			filterList.add(new QFilter("id", "in", filterDimObjIds));
			return filterList;
		}

		return filterList;
	}

	/**
	 * 获取传入的维度对象Id集合
	 *
	 * @return 维度对象Id集合
	 */
	public List<String> getDimObjIdsFromFsp(){
		// Splits the comma-separated parameter, skipping empty parts and trimming the rest.
		// Example: "11, 22,,33" gives ["11", "22", "33"]. A missing parameter gives an empty list.
		List<String> resultList = new ArrayList<>();
		String dimObjIds = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds");
		if (StringUtils.isNotEmpty(dimObjIds)) {
			String[] arrDimObjId = dimObjIds.split(",");
			for (String dimObjId : arrDimObjId) {
				if (!StringUtils.isEmpty(dimObjId)) {
					dimObjId = dimObjId.trim();
					resultList.add(dimObjId);
				}
			}
		}
		return resultList;
	}

	/**
	 * Validates in three steps and stops at the first problem with a single tip: a dimension
	 * without function permissions (not checked in single-org mode), an invalid old
	 * data-permission filter, then a rule row without a rule. Only when all pass is the background
	 * job dispatched, and only if datachangeflag is set or some dimension is in dimDataChangeSet;
	 * otherwise success is reported without a job.
	 */
	protected void save() {
		//校验功能权限、数据权限、数据规则
		boolean singleOrg = PermCommonUtil.isSingleOrg();//单组织不需要校验功能权限
		if(!singleOrg) {
			Map<String,String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
			if(!emptyDimMap.isEmpty()) {
				Collection<String> values = emptyDimMap.values();
				Iterator<String> iterator = values.iterator();
				if(iterator.hasNext()) {
					// Entries are "ctrlTypeName,dimName"; only the first one found is reported.
					String dimInfo = iterator.next();
					String[]  arr = dimInfo.split(",");
					String dimTypeName = arr[0];
					String dimName = arr[1];
					getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”未分配功能权限。", "UserDirectAssignPermMultiPlugin_6", "bos-permission-formplugin", new Object[0]), dimTypeName,dimName), 3000);
					return;
				}
			}
		}

		//数据权限
		Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();
		if(!dataPermSettingErrorMap.isEmpty()) {
			for (Map.Entry<String, Map<String, String>> entry : dataPermSettingErrorMap.entrySet()) {
				Map<String, String> errorSetting = entry.getValue();
				Collection<String> values = errorSetting.values();
				Iterator<String> iterator = values.iterator();
				if(iterator.hasNext()) {
					String errorInfo = iterator.next();
					// Entries come from needUpdateDataPermPageCache as
					// "dimTypeName|dimName|entityName|message"; only the first error found is
					// shown.
					String[] arr = errorInfo.split("\\|");
					String dimTypeName= arr[0];
					String dimName  =arr[1];
					String entityName = arr[2];
					String message = arr[3];
					getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，“数据规则”配置存在异常：%4$s", "UserDirectAssignPermMultiPlugin_7", "bos-permission-formplugin", new Object[0]), dimTypeName,dimName,entityName,message), 4000);
					return;
				}
			}
		}
		//数据规则
		Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();
		if(!dataRuleSettingErrorMap.isEmpty()){
			Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
			Map<String, String> permItemIdNameMap = funcPermTreeUtil.getPermItemIdNameMap();
			for (Map.Entry<String, Map<String, Map<String, String>>> entry : dataRuleSettingErrorMap.entrySet()) {
				Map<String, Map<String, String>> dimErrorSetting = entry.getValue();
				Map<String, String> dataRuleError = dimErrorSetting.get("pgcache_datarule");
				if(!CollectionUtils.isEmpty(dataRuleError)){
					Collection<String> values = dataRuleError.values();
					Iterator<String> iterator = values.iterator();
					if(iterator.hasNext()) {
						String errorInfo = iterator.next();
						// Item-rule errors hold "dimTypeName|dimName|entityNum|permItemId"; the
						// last two parts are turned into display names through the maps of
						// funcPermTreeUtil.
						String[] arr = errorInfo.split("\\|");
						String dimTypeName= arr[0];
						String dimName  = arr[1];
						String entityName = entityNumNameMap.get(arr[2]);
						String permItemName = permItemIdNameMap.get(arr[3]);
						getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，数据规则的“%4$s”权限项未配置数据规则方案。", "UserDirectAssignPermMultiPlugin_8", "bos-permission-formplugin", new Object[0]), dimTypeName,dimName,entityName,permItemName), 4000);
						return;
					}
				}

				Map<String, String> bdDataRuleError = dimErrorSetting.get("pgcache_bddatarule");
				if(!CollectionUtils.isEmpty(bdDataRuleError)){
					Collection<String> values = bdDataRuleError.values();
					Iterator<String> iterator = values.iterator();
					if(iterator.hasNext()) {
						String errorInfo = iterator.next();
						// Property-rule errors hold "dimTypeName|dimName|entityNum|propName"; the
						// property name is already readable and is shown as stored.
						String[] arr = errorInfo.split("\\|");
						String dimTypeName= arr[0];
						String dimName = arr[1];
						String entityName = entityNumNameMap.get(arr[2]);
						String propName = arr[3];
						getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，基础资料数据范围的“%4$s”属性未配置数据规则方案。", "UserDirectAssignPermMultiPlugin_9", "bos-permission-formplugin", new Object[0]), dimTypeName,dimName,entityName,propName), 4000);
						return;
					}
				}

			}
		}

		Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
		boolean dataChange = (boolean) getModel().getValue("datachangeflag");
		// Either the form-level flag or any recorded dimension counts as a change; a form with
		// neither just reports success.
		if (dataChange || !dimDataChangeSet.isEmpty()) {
			dispatch();
		} else {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "UserDirectAssignPermMultiPlugin_10", "bos-permission-formplugin", new Object[0]), 3000);
		}
	}

	/**
	 * Submits UserDirectAssignPermMultiTask as a realtime job that runs as the current user and
	 * organization, with a new UUID as its id. The parameters carry app, form, operator and client
	 * details, this page's id and the old-data-rule flag. The job form may run in the background
	 * and be stopped; its result returns as task_closeCallback to handleTaskCallBack. Any failure
	 * is logged and rethrown as a KDBizException carrying the original message.
	 */
	private void dispatch() {
		try {
			JobInfo jobInfo = new JobInfo();
			jobInfo.setRunByLang(Lang.get());
			jobInfo.setAppId("bos");
			jobInfo.setJobType(JobType.REALTIME);
			jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
			jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
			jobInfo.setName("perm-userDirectAssignPermMultiTask job");
			String jobId = UUID.randomUUID().toString();
			jobInfo.setId(jobId);
			logger.info("userDirectAssignPermMultiTask.dispatch JobId:{}",jobId);

			jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserDirectAssignPermMultiTask");

			Map<String, Object> params = new HashMap<>();

			String formNum = this.getModel().getDataEntityType().getName();
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// The app id from the form show parameter wins; the app looked up from the form number
			// is used only when that is empty.
			String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
			params.put("appId", appId);
			params.put("formNum", formNum);
			params.put("oper_id", RequestContext.get().getCurrUserId());
			params.put("oper_org_id", RequestContext.get().getOrgId());
			params.put("client_type", RequestContext.get().getClient());
			params.put("client_ip",RequestContext.get().getLoginIP());
			params.put("client_name",RequestContext.get().getClient());
			params.put("pageId",getPageCache().getPageId());
			params.put("hasEnableOldDataRule",hasEnableOldDataRule);

			jobInfo.setParams(params);

			CloseCallBack closeCallBack = new CloseCallBack(this, "task_closeCallback");

			JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
			jobFormInfo.setCaption(ResManager.loadKDString("用户直接授权异步任务的执行", "UserDirectAssignPermMultiPlugin_12", "bos-permission-formplugin", new Object[0]));
			jobFormInfo.setCloseCallBack(closeCallBack);
			jobFormInfo.setCanBackground(true);
			jobFormInfo.setCanStop(true);
			jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
			JobForm.dispatch(jobFormInfo, this.getView());
		} catch (Exception e) {
			logger.error("userDirectAssignPermMultiTask.dispatch error", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
		}
	}

	/**
	 * Handles the dimension-tab icons and the two node-move buttons. Adding a tab opens
	 * perm_add_auth_scope modally with the existing tab keys, so the dialog can tell which control
	 * types already have tabs. Deleting the current tab is refused while its grid still lists
	 * dimensions.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Vector) {
			Vector vector = (Vector) evt.getSource();
			String key = vector.getKey();
			String pageCache_tabKeys = (String) this.getPageCache().get("pgcache_dimtabkeys");
			if ("adddimtab".equals(key)) {
				FormShowParameter fsp = new FormShowParameter();
				fsp.setFormId("perm_add_auth_scope");
				List<String> tabKeys = new ArrayList<>(1);
				if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
					tabKeys = (List<String>) SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
				}
				fsp.setCustomParam("showFormCustomParam_existCtrlTypes", tabKeys);
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				fsp.setHasRight(true);
				fsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addAuthScope"));
				getView().showForm(fsp);
			} else if ("deldimtab".equals(key)) {
				@SuppressWarnings("unchecked")
				List<String> dimTabKeys = (List<String>) SerializationUtils
						.fromJsonString((String) this.getPageCache().get("pgcache_dimtabkeys"), List.class);
				Tab tab = this.getControl("dimtab");
				String currentTab = tab.getCurrentTab();
				if (StringUtils.isEmpty(currentTab) || CollectionUtils.isEmpty(dimTabKeys)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("没有“权限控制类型”页签可删除。", "UserDirectAssignPermMultiPlugin_13", "bos-permission-formplugin", new Object[0]));
					return;
				}

				EntryGrid ec = this.getControl("dim_entry");
				EntryData e = ec.getEntryData();
				if (e != null) {
					DynamicObject[] dataEntity = e.getDataEntitys();
					if (dataEntity.length != 0) {
						this.getView().showTipNotification(
								ResManager.loadKDString("当前页签下存在分配的权限数据，请先清除权限数据。", "UserDirectAssignPermMultiPlugin_14", "bos-permission-formplugin", new Object[0]), 2000);
						return;
					}
					// Reached only with an empty grid, so delDimTab collects no dimension ids and
					// clearCacheAfterDelDim returns at once; only the tab and its cache entries
					// are removed.
					delDimTab(tab, currentTab);
				}
			}
		} else if (source instanceof Button) {
			Button button = (Button) source;
			String key = button.getKey();
			// Add takes the checked nodes of the left tree of all permissions, remove those of the
			// right tree of assigned permissions; a checked root "-1" in either list means
			// everything.
			if ("btn_addnode".equals(key)) {
				TreeView tv = this.getControl("tree_allfunctionperm");
				List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
				if (CollectionUtils.isEmpty(checkedNodeIds)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择功能权限树。", "UserDirectAssignPermMultiPlugin_15", "bos-permission-formplugin", new Object[0]));
					return;
				}
				addNodeData(tv, checkedNodeIds);
			} else if ("btn_delnode".equals(key)) {
				TreeView tv = this.getControl("tree_funcperm");
				List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
				if (CollectionUtils.isEmpty(checkedNodeIds)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择已分配权限树。", "UserDirectAssignPermMultiPlugin_16", "bos-permission-formplugin", new Object[0]));
					return;
				}
				removeNodeData(checkedNodeIds);
			}
		}
	}

    /**
     * Removes checked permissions from the clicked dimension's current function permissions. With
     * the root checked it removes everything or, in search mode, only the search hits; otherwise
     * getRealSelectedNode expands the checked nodes into permission rows against the right tree's
     * data or the search hits. Afterwards the dimension may be recorded as empty, and its field
     * permissions, data permissions and data rules for entities that lost all permissions are
     * pruned before the right tree is rebuilt.
     */
    private void removeNodeData(List<String> checkedNodeIds) {
        Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
        Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();

        String sourceKey = this.getPageCache().get("lastEntryRowClick");
        // The dimension is marked changed first, even if nothing ends up removed.
        dimDataChangeSet.add(sourceKey);
        this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();

        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");
        List<String> curPermDetail = SerializationUtils.fromJsonStringToList(curPermMap.get(sourceKey), String.class);
        // 搜索模式下，选中的权限项
        List<String> searChPermDetail = new ArrayList<>(10);

        boolean isSearchMode = false;
        String searchModeStr = this.getPageCache().getBigObject("userFuncPermTreeSearchMode");
        if (StringUtils.isNotEmpty(searchModeStr)) {
            isSearchMode = true;
        }

        if (checkedNodeIds.contains("-1")) {
            if (isSearchMode) {
                searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);
                curPermDetail.removeAll(searChPermDetail);
            } else {
                // 移除所有权限项
                curPermDetail.clear();
            }
        }else{
            Map<String, String> allEntityInfoMap = this.funcPermTreeUtil.getAllEntityInfoMap();
            Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
            // 在搜索模式下，删除权限项
            if (isSearchMode) {
                searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);
                funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
            } else {
                // Without search, the right tree's grouped data is the big object that
                // buildFuncPermRightTree stored under this same source key.
                dataResource  = (Map) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
            }
            // getRealSelectedNode gets false here and true in addNodeData; it returns permission
            // rows in the same ten-field form as curPermDetail, so set membership decides removal.
            Set<String> selectedPermNode = funcPermTreeUtil.getRealSelectedNode(false, dataResource, checkedNodeIds, allEntityInfoMap);
            Iterator<String> curPermDetailIterator = curPermDetail.iterator();
            // 循环原有 权限项，去除所有被选中的
            while (curPermDetailIterator.hasNext()){
                String next = curPermDetailIterator.next();
                String permDetailInfoKey = next;
                if (selectedPermNode.contains(permDetailInfoKey)) {
                    curPermDetailIterator.remove();
                }
            }
            // 重新排序
            curPermDetail = curPermDetail.stream().sorted().collect(Collectors.toList());
        }

        curPermMap.put(sourceKey, SerializationUtils.toJsonString(curPermDetail));
        this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");


        // 将权限为空的维度记下
        if(curPermDetail.size() == 0){
            String[] selectedDimInfo = getSelectedDimInfo();
            emptyDimMap.put(sourceKey,selectedDimInfo[1]+","+selectedDimInfo[0]);
            this.getPageCache().put("emptyDimMap",SerializationUtils.toJsonString(emptyDimMap));
        }

        this.getModel().setValue("datachangeflag", true);
        // 将被删除权限的关联的字段权限  数据权限也移除
        deleteRelateFieldPermAndDataPerm(assignPermCurInfoMap, sourceKey, curPermDetail);
        // The pruning step above changed current maps in place, so the whole current map is saved
        // once here before the tree is rebuilt.
        this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));

        this.buildFuncPermRightTree(sourceKey, curPermDetail);
    }

    /**
     * Keeps field permissions, old data permissions and data rules consistent with the remaining
     * function permissions: each entity node "entity#entityNum@appId" not derived from
     * curPermDetail is deleted from all three current maps, and the matching change sets and error
     * maps are updated. A kind not yet loaded for this dimension is first read from the database,
     * so grants that were never shown on screen are pruned as well.
     */
    private void deleteRelateFieldPermAndDataPerm(Map<String, Map<String, String>> assignPermCurInfoMap, String sourceKey, List<String> curPermDetail) {
        Set<String> existEntry = new HashSet<>(curPermDetail.size());
        for (String perm : curPermDetail) {
            // Permission rows are ten fields joined by four spaces; index 5 is the app id and 6
            // the entity number. Example: a row for entity E1 in app A1 gives the node
            // "entity#E1@A1".
            String[] arr = perm.split("    ");
            String appId = arr[5];
            String entityNum = arr[6];
            String entityNode = "entity#" + entityNum + '@' + appId;
            existEntry.add(entityNode);
        }

        Map<String, String> newCacheData = new HashMap<>(16);
        String[] dimInfoArr = sourceKey.split("\\|");
        String dimType = dimInfoArr[0];
        String dimId = dimInfoArr[1];

        Map<String, String> curFieldPermMap = assignPermCurInfoMap.get("tree_fieldperm");
        Map<String, Map<String, String>> dimCurFieldPerm;
        String dimFieldPermStr = curFieldPermMap.get(sourceKey);
        if (StringUtils.isEmpty(dimFieldPermStr)) {
            // loadFieldPerm updates the same tree_fieldperm map that curFieldPermMap points to, so
            // the new entry can be read right after the call.
            loadFieldPerm(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
            dimCurFieldPerm = (Map) SerializationUtils.fromJsonString(curFieldPermMap.get(sourceKey), Map.class);
        } else {
            dimCurFieldPerm = (Map) SerializationUtils.fromJsonString(dimFieldPermStr, Map.class);
        }
        if (!CollectionUtils.isEmpty(dimCurFieldPerm)) {
            boolean permChange = false;
            // Iterates a copy of the keys so entries can be removed from the map during the loop.
            Set<String> dimCurEntry = Sets.newHashSet(dimCurFieldPerm.keySet());
            for (String entityNode : dimCurEntry) {
                if (!existEntry.contains(entityNode)) {
                    dimCurFieldPerm.remove(entityNode);
                    permChange = true;
                }
            }
            // Both field-detail and scheme change marks are set, since one entity entry holds both
            // kinds of settings.
            if (permChange) {
                Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
                changeFieldPermDimSet.add(sourceKey);
                newCacheData.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
                Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
                changeFpsDimSet.add(sourceKey);
                newCacheData.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
            }
            curFieldPermMap.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
        }

        // Old data permissions exist only while the old data rule is enabled, so this block is
        // skipped otherwise.
        if (hasEnableOldDataRule) {
            Map<String, String> curDataPermMap = assignPermCurInfoMap.get("tree_dataperm");
            Map<String, String> dimCurDataPerm;
            String dimDataPermStr = curDataPermMap.get(sourceKey);
            if (StringUtils.isEmpty(dimDataPermStr)) {
                loadDataPerm(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
                dimCurDataPerm = (Map) SerializationUtils.fromJsonString(curDataPermMap.get(sourceKey), Map.class);
            } else {
                dimCurDataPerm = (Map) SerializationUtils.fromJsonString(dimDataPermStr, Map.class);
            }
            if (!CollectionUtils.isEmpty(dimCurDataPerm)) {
                Set<String> removeEntityNode = new HashSet<>(16);
                boolean permChange = false;
                Set<String> dimCurEntry = Sets.newHashSet(dimCurDataPerm.keySet());
                for (String entityNode : dimCurEntry) {
                    if (!existEntry.contains(entityNode)) {
                        dimCurDataPerm.remove(entityNode);
                        removeEntityNode.add(entityNode);
                        permChange = true;
                    }
                }
                if (permChange) {
                    Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
                    changeDataPermDimSet.add(sourceKey);
                    newCacheData.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
                }
                curDataPermMap.put(sourceKey, SerializationUtils.toJsonString(dimCurDataPerm));
                // 移除已删除实体的数据权限设置错误
                Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();
                Map<String, String> entityDataPermSettingError = dataPermSettingErrorMap.get(sourceKey);
                // Error entries for this dimension are cleaned only when entities were really
                // removed; an emptied error map for the dimension is dropped entirely.
                if (permChange && !CollectionUtils.isEmpty(entityDataPermSettingError)) {
                    for (String entityNode : removeEntityNode) {
                        entityDataPermSettingError.remove(entityNode);
                    }
                    if (CollectionUtils.isEmpty(entityDataPermSettingError)) {
                        dataPermSettingErrorMap.remove(sourceKey);
                    }
                    newCacheData.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
                }

            }
        }

        Map<String, String> curDataRuleMap = assignPermCurInfoMap.get("tree_datarule");
        Map<String, Map<String, String>> dimCurDataRule;
        String dimDataRuleStr = curDataRuleMap.get(sourceKey);
        if (StringUtils.isEmpty(dimDataRuleStr)) {
            // Data rules are pruned whatever the old-data-rule flag says.
            loadDataRule(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
            dimCurDataRule = (Map) SerializationUtils.fromJsonString(curDataRuleMap.get(sourceKey), Map.class);
        } else {
            dimCurDataRule = (Map) SerializationUtils.fromJsonString(dimDataRuleStr, Map.class);
        }
        if (!CollectionUtils.isEmpty(dimCurDataRule)) {
            Set<String> removeEntityNode = new HashSet<>(16);
            boolean permChange = false;
            Set<String> dimCurEntry = Sets.newHashSet(dimCurDataRule.keySet());
            for (String entityNode : dimCurEntry) {
                if (!existEntry.contains(entityNode)) {
                    dimCurDataRule.remove(entityNode);
                    removeEntityNode.add(entityNode);
                    permChange = true;
                }
            }
            if (permChange) {
                Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
                changeDataRuleDimSet.add(sourceKey);
                newCacheData.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
            }
            curDataRuleMap.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
            // 移除已删除实体的数据规则设置错误
            Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();
            Map<String, Map<String, String>> entityDataRuleSettingError = dataRuleSettingErrorMap.get(sourceKey);
            if (permChange && !CollectionUtils.isEmpty(entityDataRuleSettingError)) {
                for (String entityNode : removeEntityNode) {
                    Map<String, String> dataRuleError = entityDataRuleSettingError.get("pgcache_datarule");
                    if (!CollectionUtils.isEmpty(dataRuleError)) {
                        Set<String> keySet = dataRuleError.keySet();
                        if (!CollectionUtils.isEmpty(keySet)) {
                            for (String key : new ArrayList<>(keySet)) {
                                if (StringUtils.isEmpty(key)) {
                                    continue;
                                }
                                // Rule error keys are "nodeId|permItemId" or "nodeId|propKey"; a
                                // split with limit 2 separates the node. Example:
                                // "entity#E1@A1|P7" gives ["entity#E1@A1", "P7"], and the key is
                                // removed when E1 in A1 has lost its permissions.
                                String[] split = key.split("\\|", 2);
                                if (null != split && Objects.equals(2, split.length) && Objects.equals(entityNode, split[0])) {
                                    dataRuleError.remove(key);
                                }
                            }
                        }
                    }
                    Map<String, String> bddataRuleError = entityDataRuleSettingError.get("pgcache_bddatarule");
                    if (!CollectionUtils.isEmpty(bddataRuleError)) {
                        Set<String> keySet = bddataRuleError.keySet();
                        if (!CollectionUtils.isEmpty(keySet)) {
                            for (String key : new ArrayList<>(keySet)) {
                                if (StringUtils.isEmpty(key)) {
                                    continue;
                                }
                                String[] split = key.split("\\|", 2);
                                if (null != split && Objects.equals(2, split.length) && Objects.equals(entityNode, split[0])) {
                                    bddataRuleError.remove(key);
                                }
                            }
                        }
                    }
                }
                if (CollectionUtils.isEmpty(entityDataRuleSettingError)) {
                    dataRuleSettingErrorMap.remove(sourceKey);
                }
                newCacheData.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));

            }
        }

        // All changed plain cache keys are written with one put; the current permission map itself
        // is saved by the caller after this returns.
        this.getPageCache().put(newCacheData);
    }

    /**
     * 给当前维度添加选中的权限节点
     *
     * @param tv             树
     * @param checkedNodeIds 已经选择的节点id
     * @implNote 兼容批量操作
     */
    private void addNodeData(TreeView tv, List<String> checkedNodeIds) {
        // 1.获得当前缓存，再src上添加权限点，再写入缓存
        Set<String> sourceKeySet = null;
        // Adds the left tree's checked permissions to every selected dimension. lastEntryRowClick
        // holds one key, or after a multi-row click a comma list such as
        // "bos_org|100,bos_org|300". Work happens on copies of the original and current function
        // maps, and each step calls addTooMuch: once the total passes 400000 the method returns
        // before anything is written, leaving the previous cached state intact.
        Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
        Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
        String sourceKey = getPageCache().get("lastEntryRowClick");
        String[] clickRows = sourceKey.split(",");
        List<String> sourceKeyList = Arrays.stream(clickRows).collect(Collectors.toList());
        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");

        // 2.复制当前的原始权限和现有权限，在副本上操作
        Map<String, Map<String, String>> assignPermOriInfoMapReplace = new HashMap<>(8);
        // The copies are shallow: only the function-permission level is copied, and the copied
        // original map is put back into the outer copy only in batch mode after new rows were
        // read.
        assignPermOriInfoMapReplace.putAll(assignPermOriInfoMap);

        Map<String, String> oriPermMapReplace = new HashMap<>(8);
        oriPermMapReplace.putAll(oriPermMap);
        Map<String, String> curPermMapReplace = new HashMap<>(8);
        curPermMapReplace.putAll(curPermMap);
        // 添加太多了，就报错，直接不进行计算
        if (addTooMuch(curPermMapReplace)) {
            return;
        }
        String dimType = (String) getModel().getValue("dimtype");
        // Batch mode: dimensions not yet loaded are read from the database into both copies first,
        // so adding never replaces grants that were never shown. The pseudo dimension
        // "batchAssign" is then appended and becomes the key the right tree shows.
        if (clickRows.length > 1) {
            // 2.2  从数据库加载已经认证的权限
            List<Long> dimIds = new ArrayList<>(clickRows.length);
            sourceKeySet = new HashSet<>(sourceKeyList);
            Set<String> hasLoadedPermDims = oriPermMapReplace.keySet();
            // Removes dimensions already present in the original map, so only unseen dimensions
            // are queried.
            sourceKeySet.removeAll(hasLoadedPermDims);
            if (!sourceKeySet.isEmpty()) {
                for (String key : sourceKeySet) {
                    dimIds.add(Long.valueOf(key.split("\\|")[1]));
                }
            }
            if (!dimIds.isEmpty()) {
                // 2.3 将已经认证的权限写入原始权限里面
                Map<String, List<String>> queryData = queryUserAssignDimPerm(dimType, dimIds);
                for (String key : sourceKeySet) {
                    List<String> userPermDetailInfos = queryData.get(key);
                    if (userPermDetailInfos == null) {
                        userPermDetailInfos = new ArrayList<>(10);
                    }
                    oriPermMapReplace.put(key, SerializationUtils.toJsonString(userPermDetailInfos));
                    curPermMapReplace.put(key, SerializationUtils.toJsonString(userPermDetailInfos));
                    // 添加太多了，就报错，直接不进行计算
                    if (addTooMuch(curPermMapReplace)) {
                        return;
                    }
                }
                assignPermOriInfoMapReplace.put("tree_funcperm", oriPermMapReplace);
            }
            // 批量分配也要写进去
            sourceKeyList.add("batchAssign");
            sourceKey = "batchAssign";
            // putIfAbsent keeps earlier additions of the same batch session; entryRowClick deletes
            // this entry when a new multi-row selection starts.
            curPermMapReplace.putIfAbsent(sourceKey, SerializationUtils.toJsonString(new ArrayList<>(10)));
            // 添加太多了，就报错，直接不进行计算
            if (addTooMuch(curPermMapReplace)) {
                return;
            }
        }
        List<String> assignPermNodeList = new ArrayList<>(10);
        Map<String, String> allEntityInfoMap = funcPermTreeUtil.getAllEntityInfoMap();
        Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();
        // 查看一下有没有搜索过的
        String searchMode = getPageCache().getBigObject("allFuncPermTreeSearchMode");
        // A checked root "-1" means select everything the left tree offers.
        if (checkedNodeIds.contains("-1")) {
            // 全选
            if (StringUtils.isNotEmpty(searchMode)) {
                // 如果是搜索之后点击全部的话，就应该是结果（结果里面有全部的）
                List<String> searChPermDetail = SerializationUtils.fromJsonStringToList(searchMode, String.class);
                // In search mode select-all adds every search hit; the cached search list already
                // holds full ten-field rows for each assignable item.
                for (String dimTypeDimId : sourceKeyList) {
                    List<String> curDimPermList = SerializationUtils.fromJsonStringToList(curPermMapReplace.get(dimTypeDimId), String.class);
                    Set<String> curDimPermSet = new HashSet<>(curDimPermList);
                    curDimPermSet.addAll(searChPermDetail);
                    assignPermNodeList = curDimPermSet.stream().sorted().collect(Collectors.toList());
                    curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
                    // 添加太多了，就报错，直接不进行计算
                    if (addTooMuch(curPermMapReplace)) {
                        return;
                    }
                }
            } else {
                // 不是搜索后点击全部的，那么直接处理所有的
                Map<String, String> entityAssignablePermItemMap = funcPermTreeUtil.getEntityAssignablePermItemMap();
                Map<String, String> permItemIdNumberMap = funcPermTreeUtil.getPermItemIdNumberMap();
                Collection<String> values = allPermNodeInfoMap.values();
                assignPermNodeList = new ArrayList<>(values.size() * 10);
                for (String value : values) {
                    String[] arr = value.split("    ");
                    String entityNum = arr[6];
                    String permItemStr = entityAssignablePermItemMap.get(entityNum);
                    if (StringUtils.isNotEmpty(permItemStr)) {
                        String[] permItemIdArr = permItemStr.split(",");
                        // 这个for循环就是所有视图以及权限点权限
                        for (String permItemId : permItemIdArr) {
                            String permItemNum = permItemIdNumberMap.get(permItemId);
                            assignPermNodeList.add(String.join("    ", value, permItemNum, permItemId));
                        }
                    }
                }
                // Kept aside because assignPermNodeList is reassigned for each dimension in the
                // loop below.
                List<String> assignablePermNodeList = assignPermNodeList;
                // 获得当前维度缓存数据
                for (String dimTypeDimId : sourceKeyList) {
                    // 当前维度已分配的权限
                    String serialStr = curPermMapReplace.get(dimTypeDimId);
                    if (StringUtils.isNotEmpty(serialStr)) {
                        Set<String> curPermSet = new HashSet<>(SerializationUtils.fromJsonStringToList(serialStr, String.class));
                        curPermSet.addAll(assignablePermNodeList);
                        assignPermNodeList = curPermSet.stream().sorted().collect(Collectors.toList());
                    } else {
                        assignPermNodeList = assignablePermNodeList.stream().sorted().collect(Collectors.toList());
                    }
                    curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
                    // 添加太多了，就报错，直接不进行计算
                    if (addTooMuch(curPermMapReplace)) {
                        return;
                    }
                }
            }
        } else {
            Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
            if (StringUtils.isNotEmpty(searchMode)) {
                List<String> searChPermDetail = SerializationUtils.fromJsonStringToList(searchMode, String.class);
                funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
            } else {
                // Without search the checked nodes are resolved against the left-tree data cached
                // under the dimension type.
                dataResource = (Map) SerializationUtils.fromJsonString(getPageCache()
                        .getBigObject(dimType), Map.class);
            }
            // A set per dimension makes re-adding a permission it already has a no-op before the
            // list is sorted again.
            Set<String> selectedPermNode = funcPermTreeUtil.getRealSelectedNode(true, dataResource, checkedNodeIds, allEntityInfoMap);
            for (String dimTypeDimId : sourceKeyList) {
                String data = curPermMapReplace.get(dimTypeDimId);
                Set<String> dataSourceBeans;
                if (StringUtils.isEmpty(data)) {
                    dataSourceBeans = new HashSet<>(16);
                } else {
                    List<String> dataSource = SerializationUtils.fromJsonStringToList(data, String.class);
                    dataSourceBeans = new HashSet<>(dataSource);
                }
                dataSourceBeans.addAll(selectedPermNode);
                assignPermNodeList = dataSourceBeans.stream().sorted().collect(Collectors.toList());
                curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
                // 添加太多了，就报错，直接不进行计算
                if (addTooMuch(curPermMapReplace)) {
                    return;
                }
            }
        }
        // 这个是更新已经操作过的权限
        getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMapReplace));
        sourceKeyList.removeIf(x -> x.equals("batchAssign"));
        dimDataChangeSet.addAll(sourceKeyList);
        getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        assignPermCurInfoMap.put("tree_funcperm", curPermMapReplace);
        getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));

        // 添加过权限的维度不再为空，从空维度中去掉
        sourceKeyList.forEach(emptyDimMap::remove);
        getPageCache().put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        // assignPermNodeList is the list of the last key processed, which in batch mode is
        // "batchAssign", so the right tree shows the batch list rather than one dimension's
        // permissions.
        buildFuncPermRightTree(sourceKey, assignPermNodeList);
        // 搜索的内容，还有搜索完之后的数据，也要清除
        Search userFuncPermSearch = getControl("userfuncpermsearchap");
        userFuncPermSearch.setSearchKey("");
        getPageCache().removeBigObject("userFuncPermTreeSearchMode");
        // Unchecks exactly the nodes that were checked, leaving the rest of the left tree as it
        // was.
        tv.uncheckNodes(checkedNodeIds);
        // 标记数据已修改
        getModel().setValue("datachangeflag", Boolean.TRUE);
    }

    /**
     * 添加太多，超过阈值不处理
     *
     * @param dimTypeDimIdAssignPermNodeStrMap 修改了的权限，要被缓存起来
     * @return true-不处理，false-处理
     */
    private boolean addTooMuch(Map<String, String> dimTypeDimIdAssignPermNodeStrMap) {
        // Sums the sizes of all JSON lists in the map, skipping empty values, and shows a tip and
        // returns true when the total exceeds 400000. Example: lists of 250000 and 160000 items
        // give 410000, so the caller stops; 200000 and 200000 give exactly 400000, which still
        // passes.
        int count = 0;
        for (Map.Entry<String, String> dimTypeDimIdAssignPermNodeStr : dimTypeDimIdAssignPermNodeStrMap.entrySet()) {
            String nowAssignPermNode = dimTypeDimIdAssignPermNodeStr.getValue();
            if (StringUtils.isEmpty(nowAssignPermNode)) {
                // 空，继续执行
                continue;
            }
            List<String> nowAssignPermNodeList = (List) SerializationUtils.fromJsonString(nowAssignPermNode, List.class);
            if (null == nowAssignPermNodeList || nowAssignPermNodeList.isEmpty()) {
                continue;
            }
            count += nowAssignPermNodeList.size();
        }
        if (400000 < count) {
            getView().showTipNotification(ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
                    "UserDirectAssignPermMultiPlugin_2", "bos-permission-formplugin"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除维度页签
     *
     * @param tab       维页签
     * @param delTabKey 删除的页签key
     */
    private void delDimTab(Tab tab, String delTabKey) {
        // 先删除缓存中的内容，再刷新
        String[] tabKeyInfoArr = delTabKey.split("\\|");
        // Removes the dimension type from the assignment map and the tab-key list, cleans the
        // cache for dimensions still in the grid, deletes the tab and selects the first remaining
        // one. lastClickDimTab is removed first so tabSelected does not ignore the next selection
        // as a repeat. When no tab is left, the grid and dimtype are cleared instead.
        Map<String, String> updateCacheMap = new HashMap<>(16);
        String dimType = tabKeyInfoArr[0];
        Map<String, Map<String, String>> userDirectAssignDim = (Map)
                SerializationUtils.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
        EntryGrid eg = this.getControl("dim_entry");
        DynamicObject[] col = eg.getEntryData().getDataEntitys();
        List<String> delDims = new ArrayList<>(col.length);
        for (DynamicObject o : col) {
            long dimId = o.getLong("dimnum_id");
            delDims.add(String.valueOf(dimId));
        }
        clearCacheAfterDelDim(delDims);
        userDirectAssignDim.remove(dimType);
        updateCacheMap.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
        String pageCache_tabKeys = getPageCache().get("pgcache_dimtabkeys");
        List<String> tabKeyList = (List<String>) SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
        tabKeyList.remove(delTabKey);
        updateCacheMap.put("pgcache_dimtabkeys", SerializationUtils.toJsonString(tabKeyList));
        getPageCache().put(updateCacheMap);
        getPageCache().remove("lastClickDimTab");
        tab.deleteControls(new String[]{delTabKey});
        if (!tabKeyList.isEmpty()) {
            String firstTabKey = tabKeyList.get(0);
            tab.selectTab(firstTabKey);
            tab.activeTab(firstTabKey);
        } else {
            // 没有页签了，清空维度分录和维度类型
            getModel().deleteEntryData("dim_entry");
            getModel().setValue("dimtype", null);
        }
    }

    // 分别在单选和多选的情况下切换缓存中和entry中被选择的数据
    @Override
    public void entryRowClick(RowClickEvent e) {
        // For dim_entry the pending data-permission filter is saved, detail grids and searches are
        // reset, and the selection size decides the rest: none clears the selection keys and
        // trees; one stores "dimType|dimId" and loads the tree of the last permission tab, the
        // function tab by default; several set batchAssignFlag, store the comma list and allow
        // only adding function permissions. The two scheme grids only set or clear the entity and
        // app for viewing details.
        Object source = e.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid eg = (EntryGrid) source;
            String key = eg.getKey();
            if ("dim_entry".equals(key)) {
                String dimType = (String) getModel().getValue("dimtype");
                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                // 如果当前数据权限有修改，则进行数据权限缓存更新
                needUpdateDataPermPageCache(null, assignPermCurInfoMap);
                resetEntryInfo();
                // 点击维度时重置搜索模式
                clearAllSearchMode();
                String lastPermTabKey = getPageCache().get("lastClickPermTab");
                if (lastPermTabKey == null) {
                    lastPermTabKey = "tab_perm_funcperm";
                }
                int[] rows = eg.getSelectRows();
                if (rows == null) {
                    return;
                }
                // With no selection the field, data and rule tabs are enabled again.
                if (rows.length == 0) {
                    getPageCache().remove("lastEntryRowClick");
                    getPageCache().remove("batchAssignFlag");
                    clearTreeViewAndEntry();
                    getView().setEnable(Boolean.FALSE, new String[]{"btn_addnode", "btn_delnode"});
                    getView().setEnable(Boolean.TRUE, new String[]{"tab_perm_fieldperm", "tab_perm_dataperm", "tab_perm_datarule"});
                } else if (rows.length == 1) {
                    // 单选
                    getPageCache().remove("batchAssignFlag");
                    int curRowIndex = e.getRow();
                    Long dimId = (Long) getModel().getValue("dimnum_id", curRowIndex);
                    getPageCache().put("lastEntryRowClick", dimType + "|" + dimId);
                    switch (lastPermTabKey) {
                        case "tab_perm_funcperm":
                            // 当页签停留在功能权限页签时，切换维度后需要把左侧功能菜单的树重新初始化
                            TreeView tv = this.getControl("tree_allfunctionperm");
                            boolean showNum = (Boolean) getModel().getValue("shownum");
                            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
                            initFuncPermRightTree(null, null, dimType, dimId);
                            getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode", "btn_delnode"});
                            break;
                        case "tab_perm_fieldperm":
                            // As in permTabSelected, switching a setup checkbox off lets
                            // propertyChanged build the tree, so the tree is built here directly
                            // only when the checkbox is already off.
                            boolean setup = (boolean) getModel().getValue("fieldpermsetup");
                            if (setup) {
                                // 初次加载时只重置标记，不加载树
                                getModel().setValue("fieldpermsetup", Boolean.FALSE);
                            } else {
                                initFieldPermTree(dimType, dimId);
                            }
                            break;
                        case "tab_perm_dataperm":
                            setup = (boolean) getModel().getValue("datapermsetup");
                            if (setup) {
                                getModel().setValue("datapermsetup", Boolean.FALSE);
                            } else {
                                // 点选不同的维度时的数据权限处理
                                initDataPermTree(dimType, dimId);
                            }
                            break;
                        case "tab_perm_datarule":
                            setup = (boolean) getModel().getValue("datarulesetup");
                            if (setup) {
                                getModel().setValue("datarulesetup", Boolean.FALSE);
                            }else {
                                initDataRuleTree(dimType, dimId);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (rows.length > 1) {
                    // Any previous batch session is discarded: the batchAssign tree data and its
                    // function list are removed before the new selection is recorded.
                    getPageCache().put("batchAssignFlag", "true");
                    // 先清除批量分配的缓存数据
                    getPageCache().removeBigObject("batchAssign");
                    assignPermCurInfoMap.get("tree_funcperm").remove("batchAssign");
                    getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
                    // 多选，只处理功能权限
                    clearTreeViewAndEntry();
                    StringBuilder sourceKey = new StringBuilder();
                    for (int row : rows) {
                        Long dimId = (Long) getModel().getValue("dimnum_id", row);
                        sourceKey.append(dimType).append("|").append(dimId).append(",");
                    }
                    // Drops the trailing comma. Example: rows with ids 100 and 300 under bos_org
                    // give "bos_org|100,bos_org|300".
                    sourceKey.deleteCharAt(sourceKey.length() - 1);
                    getPageCache().put("lastEntryRowClick", sourceKey.toString());
                    switch (lastPermTabKey) {
                        case "tab_perm_funcperm":
                            TreeView tv = this.getControl("tree_allfunctionperm");
                            boolean showNum = (Boolean) getModel().getValue("shownum");
                            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
                            buildFuncPermRightTree("batchAssign", null);
                            getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode"});
                            getView().setEnable(Boolean.FALSE, new String[]{"btn_delnode"});
                            break;
                        case "tab_perm_fieldperm":
                        case "tab_perm_dataperm":
                        case "tab_perm_datarule":
                        default:
                            break;
                    }
                }
            }else if (Objects.equals("entryentity_fps_sensitive", key)) {
                // 字段敏感权限字段查看详情时需要动态变更实体和应用
                String nodeId = getPageCache().get("lastClickFieldPermNode");
                if (StringUtils.isEmpty(nodeId)) {
                    return;
                }
                // The node must split into exactly [appId, entityNum]; anything else leaves the
                // earlier detail parameters unchanged.
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                if (null == nodeInfoArr || !Objects.equals(2, nodeInfoArr.length)) {
                    return;
                }
                String appId = nodeInfoArr[0];
                String entityNum = nodeInfoArr[1];
                getPageCache().put("formShowCustomParam_entityNumviewdetail", entityNum);
                getPageCache().put("formShowCustomParam_appIdviewdetail", appId);
            }else if (Objects.equals("entryentity_fps", key)) {
                // 清空查看详情用的应用和实体
                getPageCache().put("formShowCustomParam_entityNumviewdetail", "");
                getPageCache().put("formShowCustomParam_appIdviewdetail", "");
            }
        }
    }

    /**
     * 初始化数据规则页签的树
     */
    private void initDataRuleTree(String dimType, Long dimId) {
        // Builds the data-rule tree from the left-tree data of the whole dimension type, cached
        // under the type, rather than from the dimension's assigned permissions, so any entity of
        // the type can be chosen. Missing left-tree data is first built by initFuncPermLeftTree.
        // Rule grids are cleared and hidden, and the dimension's rules are read from the database
        // only the first time it appears in the original map.
        String sourceKey = dimType + "|" + dimId;
        boolean showNum = (Boolean) getModel().getValue("shownum");
        String dataSource = getPageCache().getBigObject(dimType);
        if (dataSource == null) {
            TreeView tv = this.getControl("tree_allfunctionperm");
            // 加载树的原始数据并缓存
            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
        }
        Map<String, Map<String, List<String>>> dataResource = (Map) SerializationUtils.fromJsonString(getPageCache()
                .getBigObject(dimType), Map.class);
        TreeView tv = this.getControl("tree_datarule");
        tv.deleteAllNodes();
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
        // 默认展开第一级
        rootNode.setIsOpened(true);
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            logger.error("UserDirectAssignPermMultiPlugin.initDataRuleTree sleep err.", e);
        }
        tv.addNode(rootNode);
        funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
        getModel().deleteEntryData("datarule_entry");
        getModel().deleteEntryData("bddatarule_entry");
        getView().setVisible(Boolean.FALSE, new String[]{"tab_datarule"});
        // 加载下缓存到界面
        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, String> oriDataRuleMap = assignPermOriInfoMap.get("tree_datarule");
        Set<String> hasLoadedDataRuleDim = oriDataRuleMap.keySet();
        if (hasLoadedDataRuleDim.contains(sourceKey)) {
            return;
        }
        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        // loadDataRule removes the ids it finds from this list, so a fresh list is passed.
        loadDataRule(assignPermOriInfoMap, null, dimType, dimIds);
    }

    /**
     * 加载数据规则原始信息及当前信息至页面缓存，
     * 以 sourceKey 为键，sourceKey 为 dimType + "|" + dimId
     *
     * @param assignPermOriInfoMap 原始（最初始化状态）权限信息集合
     * @param assignPermCurInfoMap 当前权限信息集合（包含原始权限信息）
     * @param dimType 维度编码
     * @param dimIds 维度 id list
     */
    private void loadDataRule(Map<String, Map<String, String>> assignPermOriInfoMap,
        Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, List<Long> dimIds) {
        // Reads data rules for the given dimensions and stores the same JSON as original and
        // current value for each source key; dimensions with no rows get "{}" in both. Null maps
        // are fetched from the cache helper. Both whole maps are saved afterwards, and a caller
        // passing its own map objects sees the new entries in them.
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }

        Map<String, String> oriDataRule = assignPermOriInfoMap.get("tree_datarule");
        Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");

        Map<String, Map<String, Map<String, Map<String, String>>>> dataPemData =
            queryUserAssignDimDataRule(dimType, dimIds);
        for (Map.Entry<String, Map<String, Map<String, Map<String, String>>>> entry : dataPemData.entrySet()) {
            String sourceKey = entry.getKey();
            String[] arr = sourceKey.split("\\|");
            // dimId is a boxed Long, so dimIds.remove(dimId) removes that id from the list rather
            // than treating it as an index.
            Long dimId = Long.valueOf(arr[1]);

            Map<String, Map<String, Map<String, String>>> dimCurDataRule = entry.getValue();
            String serialStr = SerializationUtils.toJsonString(dimCurDataRule);
            oriDataRule.put(sourceKey, serialStr);
            curDataRule.put(sourceKey, serialStr);

            dimIds.remove(dimId);
        }

        for (Long dimId : dimIds) {
            oriDataRule.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
            curDataRule.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }

        getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
        getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
    }

    /**
     * 查询用户分配维度的数据规则（含普通数据规则及基础资料属性数据规则）
     * 结构说明：sourceKey（dimType|dimId）,
     * Map<节点标识（entity#entityNum@appId）, Map<缓存类型, Map<权限项或属性标识, 数据规则信息>>>
     *
     * @param dimType 维度编码
     * @param dimIds 维度 id list
     * @return sourceKey - 业务实体数据规则集合
     */
    private Map<String, Map<String, Map<String, Map<String, String>>>> queryUserAssignDimDataRule(String dimType,
        List<Long> dimIds) {
        // Runs two ordered queries for the user and dimension type over the given ids, one for
        // permission-item rules and one for base-data property rules, and groups rows into
        // sourceKey, then nodeId, then kind. Item rules map permItemId to the rule id; property
        // rules map propKey to "propKey|propEntity|ruleId", for example "p1|E2|77". The id list
        // must hold at least one id, since the trailing comma is removed unconditionally. Failures
        // are rethrown as RuntimeException after both data sets are closed.
        Long userId = (Long)this.getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for(Long dimId : dimIds){
            dimIdStr.append(dimId).append(",");
        }
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        StringBuilder dataRuleSql = new StringBuilder().append("SELECT a.fid, a.fdimid, a.fappid, a.fentitynum, b.fnumber, a.fpermitemid, a.fdataruleid FROM t_perm_userdatarule a ")
                .append("LEFT JOIN t_perm_permitem b ON a.fpermitemid = b.fid ").append("WHERE a.fuserid = ").append(userId)
                .append(" AND a.fdimtype = ? ").append("AND a.fdimid IN (").append(dimIdStr).append(") ")
                .append("ORDER BY a.fdimid, a.fappid, a.fentitynum, b.fnumber ");

        StringBuilder bdDataRuleSql = new StringBuilder().append("SELECT fid, fdimid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid FROM t_perm_userdatarule_prop ")
                .append("WHERE fuserid = ").append(userId).append(" AND fdimtype = ? ")
                .append("AND fdimid IN (").append(dimIdStr).append(") ").append("ORDER BY fdimid, fappid, fentitynum, fpropkey ");

        DataSet dataRuleDs = null;
        DataSet bdDataRuleDs = null;
        Map<String, Map<String, Map<String, Map<String, String>>>> result = new HashMap<>(dimIds.size());
        try {
            String sourceKey = "";
            // 1）普通数据规则
            dataRuleDs = DB.queryDataSet("queryUserAssignDimDataRule", DBRoute.permission, dataRuleSql.toString(),
                new Object[] {dimType});
            while (dataRuleDs.hasNext()) {
                Row row = dataRuleDs.next();
                row.getLong(0);
                long dimId = row.getLong(1);
                String appId = row.getString(2);
                String entityNum = row.getString(3);
                String permItermId = row.getString(5);
                Long dataRuleId = row.getLong(6);

                sourceKey = dimType + "|" + dimId;
                // Node ids are built the same way as the tree nodes, "entity#" + entity number +
                // "@" + app id, so cached rules line up with tree clicks.
                String nodeId = "entity#" + entityNum + '@' + appId;
                Map<String, Map<String, Map<String, String>>> entitySettingMap =
                    result.computeIfAbsent(sourceKey, j -> new HashMap<>(16));
                Map<String, Map<String, String>> dataRuleSetting =
                    entitySettingMap.computeIfAbsent(nodeId, k -> new HashMap<>(16));
                Map<String, String> dataRuleSettingMap =
                    dataRuleSetting.computeIfAbsent("pgcache_datarule", l -> new HashMap<>(16));

                dataRuleSettingMap.put(permItermId, String.valueOf(dataRuleId));
            }

            // 2）基础资料属性数据规则
            Map<String, String> bdDataRuleSettingMap = new HashMap<>(16);
            bdDataRuleDs = DB.queryDataSet("queryUserAssignDimBdDataRule", DBRoute.permission, bdDataRuleSql.toString(),
                new Object[] {dimType});
            while (bdDataRuleDs.hasNext()) {
                Row row = bdDataRuleDs.next();
                row.getLong(0);
                long dimId = row.getLong(1);
                String appId = row.getString(2);
                String entityNum = row.getString(3);
                String propKey = row.getString(4);
                String propEntity = row.getString(5);
                long dataRuleId = row.getLong(6);

                sourceKey = dimType + "|" + dimId;
                String nodeId = "entity#" + entityNum + '@' + appId;
                Map<String, Map<String, Map<String, String>>> entitySettingMap =
                    result.computeIfAbsent(sourceKey, j -> new HashMap<>(16));
                Map<String, Map<String, String>> dataRuleSetting =
                    entitySettingMap.computeIfAbsent(nodeId, k -> new HashMap<>(16));
                bdDataRuleSettingMap =
                    dataRuleSetting.computeIfAbsent("pgcache_bddatarule", l -> new HashMap<>(16));

                bdDataRuleSettingMap.put(propKey, propKey + "|" + propEntity + "|" + dataRuleId);
            }
        } catch (final Exception e) {
            throw new RuntimeException(e);
        } finally {
            PermCommonUtil.closeDataSet(dataRuleDs, bdDataRuleDs);
        }

        return result;
    }

    /**
     * 加载页面数据权限树
     * @param dimType 维度编码
     * @param dimId 维度 id
     */
    private void initDataPermTree(String dimType, Long dimId) {
        // Builds the old data-permission tree from the right tree's data for this dimension, the
        // big object stored under the source key, so only entities the dimension has function
        // permissions for appear. When that object is missing, both function trees are built
        // first, which writes it. The filter grid is reset and hidden until a node is clicked, and
        // data permissions are loaded from the database on first use.
        String sourceKey = dimType + "|" + dimId;
        String dataSource = this.getPageCache().getBigObject(sourceKey);
        boolean showNum = (boolean)this.getModel().getValue("shownum");

        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();

        // 初始化左右功能权限树
        if (dataSource == null) {
            TreeView tv = this.getControl("tree_allfunctionperm");
            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);

            // 初始化右侧功能权限树
            initFuncPermRightTree(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimId);
        }
        Map<String, Map<String, List<String>>> dataResource =
                (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);

        TreeView tv = this.getControl("tree_dataperm");
        tv.deleteAllNodes();
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        rootNode.setIsOpened(true);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logger.error("UserDirectAssignPermMultiPlugin.initDataPermTree sleep err.", e);
        }
        tv.addNode(rootNode);

        funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        clearDataPermFilterGrid();
        this.getView().setVisible(Boolean.FALSE, "filtergrid_dataperm");

        // 加载原始数据权限信息到相应页面缓存
        Map<String, String> oriDataPermMap = assignPermOriInfoMap.get("tree_dataperm");
        Set<String> hasLoadedFieldPermDim = oriDataPermMap.keySet();
        if (hasLoadedFieldPermDim.contains(sourceKey)) {
            return;
        }
        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        loadDataPerm(assignPermOriInfoMap, null, dimType, dimIds);
    }

    /**
     * 加载数据权限原始信息及当前信息至页面缓存，
     * 以 sourceKey 为键，sourceKey 为 dimType + "|" + dimId
     *
     * @param assignPermOriInfoMap 原始（最初始化状态）权限信息集合
     * @param assignPermCurInfoMap 当前权限信息集合（包含原始权限信息）
     * @param dimType 维度编码
     * @param dimIds 维度 id list
     */
    private void loadDataPerm(Map<String, Map<String, String>> assignPermOriInfoMap,
        Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, List<Long> dimIds) {
        // Stores each dimension's data permissions twice, in different shapes: the original as a
        // set of "appId|entityNum|rule" strings, the current as the nodeId-to-rule map that
        // treeNodeClick shows and needUpdateDataPermPageCache edits. Dimensions without rows get
        // an empty set and an empty map.
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }

        Map<String, String> oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
        Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");

        Map<String, Map<String, String>> dataPemData = queryUserAssignDimDataPerm(dimType, dimIds);
        for (Map.Entry<String, Map<String, String>> entry : dataPemData.entrySet()) {
            String key = entry.getKey();
            String[] info = key.split("\\|");
            // Query keys are "dimId|dataPermId", so the first part is the dimension id.
            Long dimId = Long.valueOf(info[0]);

            Set<String> oriDataPermDetail = new HashSet<>(50);
            Map<String, String> value = entry.getValue();
            for (Map.Entry<String, String> detailEntry : value.entrySet()) {
                String nodeId = detailEntry.getKey();
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String appId = nodeInfoArr[0];
                String entityNum = nodeInfoArr[1];

                String rule = detailEntry.getValue();
                oriDataPermDetail.add(appId + "|" + entityNum + "|" + rule);
            }
            oriDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(oriDataPermDetail));
            curDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(value));

            dimIds.remove(dimId);
        }

        for (Long dimId : dimIds) { // 查询结果集不会返回全部结果集，故分两步填充
            oriDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashSet<>(16)));
            curDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }

        getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
        getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
    }

    /**
     * 查询用户分配维度的数据权限
     * 结构说明：键为 dimId|dataPermId,
     * 值为 Map<节点标识（entity#entityNum@appId）, 规则>
     *
     * @param dimType 维度编码
     * @param dimIds 维度 id list
     * @return 用户分配维度的数据权限集合
     */
    private Map<String, Map<String, String>> queryUserAssignDimDataPerm(String dimType, List<Long> dimIds) {

        // Loads the user's old data permissions for the given ids, with the type mapped through
        // getSuitableDimType. Rows come ordered by dimension, and consecutive rows of one
        // dimension are gathered into nodeId to rule under "dimId|dataPermId", using the
        // permission id of that dimension's first row. Example: rows (5,A,x), (5,A,y), (9,B,x)
        // give {"5|A": x and y, "9|B": x}. The id list must not be empty.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[0];

        Long userId = (Long) this.getModel().getValue("user_id");

        StringBuilder dimIdStr = new StringBuilder();
        for(Long dimId : dimIds){
            dimIdStr.append(dimId).append(",");
        }
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        StringBuilder sql = new StringBuilder().append("SELECT a.fdatapermid, a.forgid, b.fbizappid, b.fentitytypeid, b.frule FROM t_perm_userdataperm a ")
                .append("LEFT JOIN t_perm_datapermentry b ON a.fdatapermid = b.fid ").append("WHERE a.fuserid = ").append(userId)
                .append(" AND a.fdimtype = ? ").append("AND a.forgid IN (").append(dimIdStr).append(") ")
                .append("ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ");

        DataSet finalDs = null;
        long curDimId = -1;
        String curDataPermId = "";
        Map<String, Map<String, String>> result = new HashMap<>(dimIds.size());
        Map<String, String> curDimDataPerm = new HashMap<>(16);
        try {
            finalDs = DB.queryDataSet("queryUserAssignDimDataPerm", DBRoute.permission, sql.toString(),
                new Object[] {dimType});
            while (finalDs.hasNext()) {
                Row row = finalDs.next();
                String dataPermId = row.getString(0);
                long dimId = row.getLong(1);
                String appId = row.getString(2);
                String entityNum = row.getString(3);
                String rule = row.getString(4);

                // A new dimension id closes the group of the previous one; that group is stored
                // only if it has entries.
                if (curDimId != dimId) {
                    if (!CollectionUtils.isEmpty(curDimDataPerm)) {
                        result.put(curDimId + "|" + curDataPermId, curDimDataPerm);
                    }
                    curDimDataPerm = new HashMap<>(16);
                    curDataPermId = dataPermId;
                    curDimId = dimId;
                }

                String nodeId = "entity#" + entityNum + '@' + appId;
                curDimDataPerm.put(nodeId, rule);
            }
            // The last group is added after the loop, since no later row closes it.
            if (curDimId != -1 && !CollectionUtils.isEmpty(curDimDataPerm)) {
                result.put(curDimId + "|" + curDataPermId, curDimDataPerm);
            }
        } catch (final Exception e) {
            throw new RuntimeException(e);
        } finally {
            PermCommonUtil.closeDataSet(finalDs);
        }

        return result;
    }

    /**
     * 基于数据缓存-初始化右侧功能权限树
     * @param assignPermOriInfoMap 原始（最初始化状态）权限信息集合
     * @param assignPermCurInfoMap 当前权限信息集合（包含原始权限信息）
     * @param dimType 维度编码
     * @param dimId 维度 id
     */
    private void initFuncPermRightTree(Map<String, Map<String, String>> assignPermOriInfoMap,
        Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, Long dimId) {
        // Shows the dimension's assigned function permissions in the right tree, taken from the
        // current map or, the first time, from the database. Loaded rows become both the original
        // and the current entry, and both maps are saved. A dimension without rows gets "[]",
        // which is non-empty text, so later calls take it from the cache instead of querying
        // again.
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }
        Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");

        String sourceKey = dimType + "|" + dimId;
        List<String> userPermDetailInfos;
        String data = curPermMap.get(sourceKey);
        if (StringUtils.isNotEmpty(data)) {
            userPermDetailInfos = SerializationUtils.fromJsonStringToList(data,String.class);
        } else{ // 缓存中取不到时，重新查询初始化
            Map<String, List<String>> queryData = queryUserAssignDimPerm(dimType, Lists.newArrayList(dimId));
            userPermDetailInfos = queryData.get(sourceKey);
            if (userPermDetailInfos == null) {
                userPermDetailInfos = new ArrayList<>(10);
            }
            String serialInfo = SerializationUtils.toJsonString(userPermDetailInfos);
            oriPermMap.put(sourceKey, serialInfo);
            curPermMap.put(sourceKey, serialInfo);
            getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
            getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
        }

        buildFuncPermRightTree(sourceKey, userPermDetailInfos);
    }

    /**
     * 构建右侧功能权限树
     *
     * @param sourceKey 业务对象缓存标识
     * @param userPermDetailInfos 用户可用权限明细信息
     */
    private void buildFuncPermRightTree(String sourceKey, List<String> userPermDetailInfos) {
        // Rebuilds tree_funcperm from permission rows and stores the grouped tree data under
        // sourceKey as a big object. queryTreeNodeChildren, removeNodeData, initDataPermTree,
        // initFieldPermTree and the searches read that object, so it is written even for an empty
        // list, as an empty map. The root is opened only when there are rows.
        TreeView tv = this.getControl("tree_funcperm");
        tv.deleteAllNodes();

        TreeNode rootNode;
        Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(userPermDetailInfos)) {
            funcPermTreeUtil.processData(false, dataResource, userPermDetailInfos);

            rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getAllreadyAssignDesc());
            rootNode.setIsOpened(true);

        } else {
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        }
        tv.addNode(rootNode);
        boolean showNum = (boolean) this.getModel().getValue("shownum");
        funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
        getPageCache().putBigObject(sourceKey, SerializationUtils.toJsonString(dataResource));
    }

    /**
     * 加载字段权限
     * @param dimType 维度编码
     * @param dimId 维度 id
     */
    private void initFieldPermTree(String dimType, Long dimId) {
        // Always refreshes the right function tree first, which also writes the source-key tree
        // data this tree is built from, so the field tree lists exactly the assigned entities.
        // Field grids are emptied and the field tab hidden until a node is clicked; field
        // permissions are read from the database only the first time the dimension appears in the
        // original map.
        String sourceKey = dimType + "|" + dimId;
        String dataSource = this.getPageCache().getBigObject(sourceKey);
        boolean showNum = (boolean) this.getModel().getValue("shownum");

        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();

        // 初始化左右功能权限树
        if (dataSource == null) {
            TreeView allFuncTv = this.getControl("tree_allfunctionperm");
            funcPermTreeUtil.initFuncPermLeftTree(allFuncTv, dimType, showNum);
        }
        initFuncPermRightTree(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimId);

        Map<String, Map<String, List<String>>> dataResource =
                (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);

        // 初始化字段权限树
        TreeView tv = this.getControl("tree_fieldperm");
        tv.deleteAllNodes();
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        rootNode.setIsOpened(true);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logger.error("UserDirectAssignPermMultiPlugin.initFieldPermTree sleep err.", e);
        }
        tv.addNode(rootNode);

        funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        // 清空字段权限相关分录
        this.getModel().deleteEntryData("entryentity_fps_sensitive");
        this.getModel().deleteEntryData("entryentity_fps");
        this.getModel().deleteEntryData("fieldperm_entry");

        // 隐藏字段权限标签页
        this.getView().setVisible(Boolean.FALSE, "tab_fieldperm");

        // 加载原始字段权限信息到相应页面缓存
        Map<String, String> oriFieldPermMap = assignPermOriInfoMap.get("tree_fieldperm");
        Set<String> hasLoadedFieldPermDim = oriFieldPermMap.keySet();
        if (hasLoadedFieldPermDim.contains(sourceKey)) {
            return;
        }
        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        loadFieldPerm(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimIds);
    }

    /**
     * Same flow as loadDataRule for field permissions: each found dimension's nested map is stored
     * as both original and current JSON, the ids found are removed from the passed list, and the
     * remaining dimensions get empty values before both maps are saved.
     */
    private void loadFieldPerm(Map<String, Map<String, String>> assignPermOriInfoMap,
        Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, List<Long> dimIds) {
        if (null == assignPermOriInfoMap) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }
        if (null == assignPermCurInfoMap) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }
        Map<String, String> oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
        Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");

        //用户维度分配的字段权限
        Map<String, Map<String, Map<String, Map<String, String>>>> fieldPemData =
            this.queryUserAssignDimFieldPerm(dimType, dimIds);

        // 字段权限
        for (Entry<String, Map<String, Map<String, Map<String, String>>>> entry : fieldPemData.entrySet()) {
            String sourceKey = entry.getKey();
            String[] arr = sourceKey.split("\\|");
            Long dimId = Long.valueOf(arr[1]);
            Map<String, Map<String, Map<String, String>>> dimCurfp = entry.getValue();
            String serialStr = SerializationUtils.toJsonString(dimCurfp);
            oriFieldPerm.put(sourceKey, serialStr);
            curFieldPerm.put(sourceKey, serialStr);
            dimIds.remove(dimId);
        }

        //对于没有字段权限方案的维度id，新建一条空的字段权限。
        for (Long dimId : dimIds) {
            oriFieldPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashSet<>(16)));
            curFieldPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }

        this.getPageCache()
            .putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
        this.getPageCache()
            .putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
    }

    /**
     * 获取用户维度分配的字段权限，key=维度类型|维度id
     */
    private Map<String, Map<String, Map<String, Map<String, String>>>> queryUserAssignDimFieldPerm(String dimType,
        List<Long> dimIds) {
        // Runs three queries for the user and dimensions, sensitive schemes, normal schemes and
        // per-field settings, and merges them into sourceKey, then nodeId, then one of
        // "pgcache_fpssensitive", "pgcache_fps" and "pgcache_fieldpermdetail". LinkedHashMaps keep
        // the query order. Field settings are stored as "fieldName|controlMode|fieldPermId", and
        // the entity field-name cache is filled for every entity met and then saved. The id list
        // must not be empty.
        Long userId = (Long)this.getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        DataSet fpsSensitiveDs = null;
        DataSet fpsDs = null;
        DataSet detailDs = null;

        Map<String, Map<String, Map<String, Map<String, String>>>> result = new HashMap<>(dimIds.size());
        try {
            // 查询权限维度对应的方案
            //敏感方案
            String sourceKey = "";
            StringBuilder fpsSensitiveSql =
                new StringBuilder().append("SELECT a.fid, a.fdimid, a.fappid, a.fentnum, a.ffieldpermschemeid ")
                    .append(" FROM t_perm_userfieldscheme a")
                    .append(" INNER JOIN t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid and b.fsensitive = '1' ")
                    .append("WHERE a.fuserid = ").append(userId)
                    .append(" AND a.fdimtype = '").append(dimType).append("' ")
                    .append("AND a.fdimid IN (").append(dimIdStr).append(") ")
                    .append("ORDER BY a.fdimid, a.fappid, a.fentnum");
            fpsSensitiveDs = DB.queryDataSet("queryUserAssignDimFpsSensitive", DBRoute.permission, fpsSensitiveSql.toString());
            while (fpsSensitiveDs.hasNext()) {
                Row row = fpsSensitiveDs.next();
                long dimId = row.getLong("fdimid");
                String appId = row.getString("fappid");
                String entityNum = row.getString("fentnum");
                String ffieldpermschemeid = row.getString("ffieldpermschemeid");
                sourceKey = dimType + '|' + dimId;
                //entity#实体编码@业务应用id
                String nodeId = "entity#" + entityNum + '@' + appId;
                Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, j -> new LinkedHashMap<>(16));
                Map<String, Map<String, String>> fpsSensSetting = entitySettingMap.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
                Map<String, String> fpsSensitiveSettingMap = fpsSensSetting.computeIfAbsent("pgcache_fpssensitive", l -> new LinkedHashMap<>(16));
                // Scheme sections use the scheme id as both key and value; readers take the value.
                fpsSensitiveSettingMap.put(ffieldpermschemeid, ffieldpermschemeid);
            }

            //非敏感方案
            // 查询权限维度对应的方案
            StringBuilder fpsSql =
                new StringBuilder().append("SELECT a.fid, a.fdimid, a.fappid, a.fentnum, a.ffieldpermschemeid ")
                    .append(" FROM t_perm_userfieldscheme a")
                    .append(" INNER JOIN t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid and b.fsensitive = '0' ")
                    .append("WHERE a.fuserid = ").append(userId)
                    .append(" AND a.fdimtype = '").append(dimType).append("' ")
                    .append("AND a.fdimid IN (").append(dimIdStr).append(") ")
                    .append("ORDER BY a.fdimid, a.fappid, a.fentnum");
            fpsDs = DB.queryDataSet("queryUserAssignDimFps", DBRoute.permission, fpsSql.toString());
            while (fpsDs.hasNext()) {
                Row row = fpsDs.next();
                long dimId = row.getLong("fdimid");
                String appId = row.getString("fappid");
                String entityNum = row.getString("fentnum");
                String ffieldpermschemeid = row.getString("ffieldpermschemeid");
                sourceKey = dimType + '|' + dimId;
                //entity#实体编码@业务应用id
                String nodeId = "entity#" + entityNum + '@' + appId;
                Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, j -> new LinkedHashMap<>(16));
                Map<String, Map<String, String>> fpsSetting = entitySettingMap.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
                Map<String, String> fpsSettingMap = fpsSetting.computeIfAbsent("pgcache_fps", l -> new LinkedHashMap<>(16));
                fpsSettingMap.put(ffieldpermschemeid, ffieldpermschemeid);
            }

            //读缓存召回
            Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();

            StringBuilder sql = new StringBuilder()
                .append("SELECT a.ffieldpermid, a.forgid, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode")
                .append(" FROM t_perm_userfieldperm a ")
                .append(" inner join t_perm_fieldpermdetail b on a.ffieldpermid = b.fid ")
                .append(" where a.fuserid = ").append(userId)
                .append(" and a.fdimtype = '").append(PermCommonUtil.getSuitableDimType(dimType)[0]).append("' ")
                .append(" AND a.forgid IN (").append(dimIdStr).append(") ")
                .append(" ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ");

            detailDs = DB.queryDataSet("queryUserAssignDimFieldPerm", DBRoute.permission, sql.toString());
            String curEntityNum = "";
            Map<String, String> fieldInfoMap = null;
            while (detailDs.hasNext()) {
                Row row = detailDs.next();
                String fieldPermId = row.getString("ffieldpermid");
                long dimId = row.getLong("forgid");
                String appId = row.getString("fbizappid");
                String entityNum = row.getString("fentitytypeid");
                String fieldName = row.getString("ffieldname");
                String controlMode = row.getString("fcontrolmode");
                sourceKey = dimType + '|' + dimId;
                // entity#实体编码@业务应用id
                String nodeId = "entity#" + entityNum + '@' + appId;
                Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, j -> new LinkedHashMap<>(16));
                Map<String, Map<String, String>> detailSetting = entitySettingMap.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
                Map<String, String> detailSettingMap = detailSetting.computeIfAbsent("pgcache_fieldpermdetail", l -> new LinkedHashMap<>(16));
                //key=fieldName 字段名称; value=fieldName + '|' + fcontrolmode + '|' + ffieldpermid;
                detailSettingMap.put(fieldName, fieldName + "|" + controlMode + "|" + fieldPermId);

                //处理entityFieldNameMap缓存
                if (!curEntityNum.equals(entityNum)) {
                    fieldInfoMap = entityFieldNameMap.get(entityNum);
                    if (null == fieldInfoMap) {
                        fieldInfoMap = this.getEntityFieldNameInfo(entityNum);
                        entityFieldNameMap.put(entityNum, fieldInfoMap);
                    }
                    curEntityNum = entityNum;
                }
            }

            this.getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));

        } catch (Exception e) {
            logger.error("UserDirectAssignPermMultiPlugin.queryUserAssignDimFieldPerm error.", e);
            throw new RuntimeException(e);
        } finally {
            PermCommonUtil.closeDataSet(fpsSensitiveDs, fpsDs, detailDs);
        }
        return result;
    }

    /**
     * 根据用户id查找其拥有的直接分配权限项 key=维度类型|维度id value=排序后的权限项明细
     */
    @SuppressWarnings("null")
    private Map<String, List<String>> queryUserAssignDimPerm(String dimType, List<Long> dimIds) {

        // Reads the user's direct function permissions for the given ids and returns
        // "dimType|dimId" to a sorted list of ten-field rows joined by four spaces: cloud seq,
        // cloud number, cloud id, app seq, app number, app id, entity number, entity name, item
        // number, item id. Grants are joined in memory with app metadata, leaving out apps whose
        // type is "2", and with cloud metadata, then ordered by dimension. An empty id list
        // returns an empty map; on an error it logs and returns what was gathered so far.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        String dimTypeNum = suitableDimType[0];

        Map<String, List<String>> result = new HashMap<>(100);
        Long userId = (Long)this.getModel().getValue("user_id");

        DataSet assignPermInfo = null;
        DataSet appInfo = null;
        DataSet cloudInfo = null;
        DataSet finalDs = null;

        try {
            StringBuilder dimIdStr = new StringBuilder();
            if (CollectionUtils.isEmpty(dimIds)) {
                return result;
            }
            for (Long dimId : dimIds) {
                dimIdStr.append(dimId).append(",");
            }
            dimIdStr.deleteCharAt(dimIdStr.length() - 1);

            StringBuilder sb = new StringBuilder();
            sb.append(
                    "SELECT up.fid, up.forgid, up.fisincludesuborg, upd.fbizappid, upd.fentitytypeid, upd.fpermitemid, pit.fnumber permitemnum FROM t_perm_userperm up ")
                .append(" JOIN t_perm_userpermdetail upd ON up.fid = upd.fid ")
                .append("LEFT JOIN t_perm_permitem pit ON pit.fid = upd.fpermitemid ").append("WHERE up.fuserid = ")
                .append(userId).append(" AND up.fdimtype = '").append(dimTypeNum).append("' ")
                .append(" AND up.forgid IN ( ").append(dimIdStr).append(") ");
            assignPermInfo = DB.queryDataSet("queryAssignPermInfo", DBRoute.permission, sb.toString());

            sb.setLength(0);
            sb.append("SELECT fid, fnumber appnum, fseq aseq, fbizcloudid FROM t_meta_bizapp WHERE ftype <> '2' ");
            appInfo = DB.queryDataSet("queryAppInfo", DBRoute.meta, sb.toString());

            assignPermInfo = assignPermInfo.leftJoin(appInfo).on("fbizappid", "fid")
                .select(new String[] {"fid", "forgid", "fisincludesuborg", "fbizappid", "fentitytypeid", "fpermitemid",
                    "permitemnum"}, new String[] {"appnum", "aseq", "fbizcloudid"})
                .finish();

            sb.setLength(0);
            sb.append("SELECT fid, fnumber cloudnum, fseq cseq FROM t_meta_bizcloud ");
            cloudInfo = DB.queryDataSet("queryCoudInfo", DBRoute.meta, sb.toString());

            // assignPermInfo fid forgid fisincludesuborg fbizappid fentitytypeid fpermitemid permitemnum
            // appnum aseq fbizcloudid cloudnum cseq
            finalDs = assignPermInfo.leftJoin(cloudInfo).on("fbizcloudid", "fid")
                .select(
                    new String[] {"fid", "forgid", "fisincludesuborg", "fbizcloudid", "fbizappid", "fentitytypeid",
                        "fpermitemid", "permitemnum", "appnum", "aseq"},
                    new String[] {"cloudnum", "cseq"})
                .finish().orderBy(new String[] {"forgid"});
            Set<String> assignPermDetail = new HashSet<>(100);
            // 业务云序号 业务云编码 业务云id 业务应用序号 业务应用编码 业务应用 业务实体编码 业务实体名称 权限项编码 权限项id
            long lastDimId = 0;
            Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
            Map<String, String> allEntityInfoMap = funcPermTreeUtil.getAllEntityInfoMap();
            while (finalDs.hasNext()) {
                Row row = finalDs.next();
                row.getString("fid");
                Long dimId = row.getLong("forgid");
                // Grouping relies on the forgid order: when the id changes, the rows gathered so
                // far are sorted and stored under the previous id. Sorting the strings puts cloud
                // and app sequence first, the order the tree builders expect.
                if (lastDimId != dimId && !CollectionUtils.isEmpty(assignPermDetail)) {
                    List<String> permItems = assignPermDetail.stream().sorted().collect(Collectors.toList());
                    result.put(dimType + '|' + lastDimId, permItems);
                    assignPermDetail = new HashSet<>(100);
                }
                String cloudId = row.getString("fbizcloudid");
                String cloudSeq = row.getString("cseq");
                String cloudNum = row.getString("cloudnum");
                String bizAppId = row.getString("fbizappid");
                String bizAppNum = row.getString("appnum");
                String appSeq = row.getString("aseq");
                String entityNum = row.getString("fentitytypeid");
                String entityName = entityNumNameMap.get(entityNum);
                String permItemId = row.getString("fpermitemid");
                String permItemNum = row.getString("permitemnum");
                String permInfo =
                    String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, bizAppNum, bizAppId, entityNum, entityName);
                // The first eight fields describe the entity; they are cached per
                // "appId|entityNum" in allEntityInfoMap, which is saved as a big object after the
                // loop.
                allEntityInfoMap.putIfAbsent(bizAppId + '|' + entityNum, permInfo);
                String data = String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, bizAppNum, bizAppId, entityNum,
                    entityName, permItemNum, permItemId);
                lastDimId = dimId;
                assignPermDetail.add(data);
            }
            if (!CollectionUtils.isEmpty(assignPermDetail)) {
                List<String> permItems = assignPermDetail.stream().sorted().collect(Collectors.toList());
                result.put(dimType + '|' + lastDimId, permItems);
            }
            this.getPageCache().putBigObject("allEntityInfoMap", SerializationUtils.toJsonString(allEntityInfoMap));
            return result;

        } catch (Exception e) {
            logger.error("queryUserAssignDimPerm error", e);
            return result;
        } finally {
            PermCommonUtil.closeDataSet(assignPermInfo, appInfo, cloudInfo, finalDs);
        }
    }

    /**
     * Yes on deldimtab_callback deletes the current dimension tab; Yes on continue_close, asked by
     * beforeClosed when there are unsaved changes, releases the locks and closes the form.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        if ("deldimtab_callback".equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
            Tab tab = this.getControl("dimtab");
            String currentTab = tab.getCurrentTab();
            this.delDimTab(tab, currentTab);
        } else if (callBackId.equals("continue_close") && e.getResult() == MessageBoxResult.Yes) {
            this.release();
        }
    }

    /**
     * In edit status, frees the directassignmulti mutex on the user and removes the user from the
     * editing list that afterCreateNewData added it to; then the form is closed on the client.
     * With an empty user field only the close happens.
     */
    private void release() {
        DynamicObject user = (DynamicObject)this.getModel().getValue("user");
        if (user != null) {
            Long userId = user.getLong("id");
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("bos_usergroup_user", "directassignmulti", String.valueOf(userId));
                UserHelper.delEditingPermUserId(Lists.newArrayList(new String[] {userId + ""}));
            }
        }
        PermFormCommonUtil.closeClientForm(this.getView());
    }

    /**
     * 表单弹框回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Routes child-form results by action id; a null result, for example a cancelled dialog,
        // is ignored for every action. The three field choosers share handleAddFPCallBack and
        // differ by the sensitive flag: null for field details, TRUE for sensitive schemes, FALSE
        // for normal schemes.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("task_closeCallback".equals(actionId)) {
            this.handleTaskCallBack(e.getReturnData());
        } else if ("closeCallBack_addAuthScope".equals(actionId)) {
            this.handleAddAuthScopeCallBack(returnData);
        } else if ("closeCallBack_addDim".equals(actionId)) {
            this.handleAddDimCallBack(returnData);
        } else if ("perm_choosefieldpage".equals(actionId)) {
            this.handleAddFPCallBack(returnData, null);
        } else if ("CallBackId_bdPropKey".equals(actionId)) {
            this.handleAddBdDataRuleCallBack(returnData);
        } else if (Objects.equals("CLOSECALLBACK_ADDFPS_SENSITIVE", actionId)) {
            this.handleAddFPCallBack(returnData, Boolean.TRUE);
        } else if (Objects.equals("CLOSECALLBACK_ADDFPS", actionId)) {
            this.handleAddFPCallBack(returnData, Boolean.FALSE);
        }
    }

    /**
     * 处理弹窗选中类别或指定字段权限回调
     */
    private void handleAddFPCallBack(Object returnData, Boolean sensitive) {
        // Merges rows chosen in a field or scheme list into the clicked node's field permissions
        // for the clicked dimension. Schemes keep the existing entries and add the chosen ids;
        // field details are rebuilt from the selection, whose primary keys are
        // "fieldName||comment". The cache and change sets are written only if at least one chosen
        // entry is new, but the grid is refilled every time.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
            if (null == col || col.isEmpty()) {
                return;
            }
            String fpTypeKey = "pgcache_fpssensitive";
            if (null == sensitive) {
                fpTypeKey = "pgcache_fieldpermdetail";
            } else if (!sensitive) {
                fpTypeKey = "pgcache_fps";
            }
            String sourceKey = getPageCache().get("lastEntryRowClick");
            String nodeId = getPageCache().get("lastClickFieldPermNode");
            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            Set<String> changeFPDimSet = assignPermCacheUtil.getChangeFpsDimSet();
            // Field details are tracked in changeFieldPermDimSet, both scheme kinds in
            // changeFpsDimSet.
            if (null == sensitive) {
                changeFPDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
            }
            Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
            Map<String, Map<String, Map<String, String>>> dimCurFieldPerm = SerializationUtils.fromJsonString(curFieldPerm.get(sourceKey), Map.class);
            Map<String, Map<String, String>> nodeFieldPerm = dimCurFieldPerm.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
            Map<String, String> fpTypeFieldPerm = nodeFieldPerm.computeIfAbsent(fpTypeKey, k -> new LinkedHashMap<>(16));
            Map<String, String> curFPSetting = new LinkedHashMap<>(8);
            if (!Objects.equals("pgcache_fieldpermdetail", fpTypeKey)) {
                //非指定字段权限时，先保留已有的设置，再追加选中项
                for (Entry<String, String> fpTypeFieldPermOne : fpTypeFieldPerm.entrySet()) {
                    curFPSetting.put(fpTypeFieldPermOne.getKey(), fpTypeFieldPermOne.getValue());
                }
            }

            boolean dataChange = false;
            boolean updateFieldInfo = false;
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];
            Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
            Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
            // A missing entity in the field-name cache is loaded once here; updateFieldInfo marks
            // that the map must be saved.
            if (fieldNameMap == null) {
                //缓存中不存在，则重新查询
                fieldNameMap = getEntityFieldNameInfo(entityNum);
                entityFieldNameMap.put(entityNum, fieldNameMap);
                updateFieldInfo = true;
            }
            for (ListSelectedRow row : col) {
                Object primaryKeyObj = row.getPrimaryKeyValue();
                if (null == primaryKeyObj) {
                    continue;
                }
                if (Objects.equals("pgcache_fieldpermdetail", fpTypeKey)) {
                    // 处理指定字段权限
                    String primaryKeyValue = (String) primaryKeyObj;
                    if (StringUtils.isEmpty(primaryKeyValue)) {
                        continue;
                    }
                    // Example: "f1||Amount" gives field f1 with comment "Amount"; keys that do not
                    // split into exactly two parts are skipped.
                    String[] arr = primaryKeyValue.split("\\|\\|");
                    if (null != arr && Objects.equals(2, arr.length)) {
                        String fieldName = arr[0];
                        String fieldComment = arr[1];
                        if (!fieldNameMap.containsKey(fieldName)) {
                            //更新缓存
                            fieldNameMap.put(fieldName, fieldComment);
                            updateFieldInfo = true;
                        }
                        String value = fpTypeFieldPerm.get(fieldName);
                        //权限设置让【禁止查询】字段默认选中【禁止编辑】
                        if (StringUtils.isEmpty(value)) {
                            // Stored as "f1|10|". Readers split with limit 3, which keeps the
                            // trailing empty id: ["f1", "10", ""].
                            curFPSetting.put(fieldName, fieldName + "|10|");
                            dataChange = true;
                        } else {
                            curFPSetting.put(fieldName, value);
                        }
                    }
                    continue;
                }
                // Scheme rows carry a Long id, stored as its string under both key and value.
                Long primaryKey = (Long) primaryKeyObj;
                String fpsID = String.valueOf(primaryKey);
                curFPSetting.put(fpsID, fpsID);
                String value = fpTypeFieldPerm.get(fpsID);
                if (StringUtils.isEmpty(value)) {
                    dataChange = true;
                }
            }

            if (updateFieldInfo) {
                getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
            }

            if (dataChange) {
                changeFPDimSet.add(sourceKey);
                if (null == sensitive) {
                    getPageCache().put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFPDimSet));
                } else {
                    getPageCache().put("changeFpsDimSet", SerializationUtils.toJsonString(changeFPDimSet));
                }
                dimDataChangeSet.add(sourceKey);
                getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
                nodeFieldPerm.put(fpTypeKey, curFPSetting);
                curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
                getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
            }
            fillFPToPage(curFPSetting, fieldNameMap, sensitive);
            getModel().setValue("datachangeflag", true);
        }
    }

    /**
     * 填充权限设置Entry
     */
    private void fillFPToPage(Map<String, String> curFPSetting, Map<String, String> fieldNameMap, Boolean sensitive) {
        // A null sensitivity flag means field details, which need the field-name map for comments;
        // otherwise the sensitive or normal scheme grid is filled.
        if (null == sensitive) {
            fillFP_fieldpermdetailToPage(curFPSetting, fieldNameMap);
            return;
        }
        fillFP_FPSToPage(curFPSetting, sensitive);
    }

    /**
     * 填充权限设置Entry
     */
    private void fillFP_fieldpermdetailToPage(Map<String, String> curFPSetting, Map<String, String> fieldNameMap) {
        // Refills fieldperm_entry with one row per detail value
        // "fieldName|controlMode|fieldPermId". "f1|10|9" checks both boxes, "f1|20|9" checks only
        // not-allow-edit, and "f1|0|9" checks neither and lists the field's comment in a tip.
        // Values that do not split into three parts are skipped.
        getModel().deleteEntryData("fieldperm_entry");
        if (CollectionUtils.isEmpty(curFPSetting)) {
            return;
        }
        IDataModel dataModel = getModel();
        dataModel.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("fieldperm_fieldnum");
        vs.addField("fieldperm_fieldname");
        vs.addField("fieldperm_rowcondition");
        vs.addField("fieldperm_not_allow_query");
        vs.addField("fieldperm_not_allow_edit");
        StringBuilder message = new StringBuilder(); //错误消息cache
        String ctrlMode;
        String fieldName;
        String fieldComment;
        boolean showMessage = false;
        boolean notAllowQuery, notAllowEdit = true;
        for (Entry<String, String> curFP : curFPSetting.entrySet()) {
            String value = curFP.getValue();
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            String[] arr = value.split("\\|", 3);
            if (null != arr && Objects.equals(3, arr.length)) {
                fieldName = arr[0];
                fieldComment = fieldNameMap.get(fieldName);
                ctrlMode = arr[1];
                notAllowQuery = "10".equals(ctrlMode);
                notAllowEdit = true;
                if ("0".equals(ctrlMode)) {
                    notAllowEdit = false;
                    showMessage = true;
                    message.append(fieldComment).append(",");
                }
                vs.addRow(new Object[] {fieldName, fieldComment, ctrlMode, notAllowQuery, notAllowEdit});
            }
        }
        ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("fieldperm_entry", vs);
        dataModel.endInit();
        getView().updateView("fieldperm_entry");
        if (showMessage) {
            // Removes the trailing comma of the collected comments before the tip is shown.
            message.deleteCharAt(message.length() - 1);
            this.getView().showTipNotification(ResManager.loadKDString("字段“%s”存在“禁止编辑”为否的配置，请及时修改或移除异常数据。",
                    "UserDirectAssignPermMultiPlugin_17", "bos-permission-formplugin", new Object[]{message.toString()}),
                    3000);
        }
    }

    /**
     * 填充权限设置Entry
     */
    private void fillFP_FPSToPage(Map<String, String> curFPSetting, Boolean sensitive) {
        // Refills the sensitive or normal scheme grid with one row per scheme id; the flag must
        // not be null here, since unboxing it for the negation would fail.
        String entryProp = "fps_sensitive";
        String entryEntity = "entryentity_fps_sensitive";
        if (!sensitive) {
            entryProp = "fps";
            entryEntity = "entryentity_fps";
        }
        getModel().deleteEntryData(entryEntity);
        if (CollectionUtils.isEmpty(curFPSetting)) {
            return;
        }
        IDataModel dataModel = getModel();
        dataModel.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(entryProp);
        String fpsIdStr;
        for (Entry<String, String> curFP : curFPSetting.entrySet()) {
            fpsIdStr = curFP.getValue();
            if (StringUtils.isEmpty(fpsIdStr)) {
                continue;
            }
            if (StringUtils.isEmpty(fpsIdStr)) {
                continue;
            }
            vs.addRow(new Object[]{Long.parseLong(fpsIdStr)});
        }
        ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(entryEntity, vs);
        dataModel.endInit();
        getView().updateView(entryEntity);
    }

    /**
     * 处理F7选中基础资料字段回调
     */
    private void handleAddBdDataRuleCallBack(Object returnData) {
        // Adds base-data properties chosen in the field list to the clicked data-rule node;
        // primary keys are "propKey||propName||propEntity". A new property is stored with an empty
        // rule and an error entry keyed "nodeId|propKey", which makes save refuse until a rule is
        // chosen in the bddatarule cell. A property already present keeps its value. The grid is
        // then refilled from the node's property map.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
            String sourceKey = getPageCache().get("lastEntryRowClick");
            String nodeId = getPageCache().get("lastClickDataRuleNode");
            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
            Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();

            Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
            Map<String, Map<String, Map<String, String>>> dimCurDataRule = SerializationUtils.fromJsonString(curDataRule.get(sourceKey), Map.class);
            Map<String, String> curBdDataRuleSetting = dimCurDataRule.computeIfAbsent(nodeId, k -> new HashMap<>(16))
                    .computeIfAbsent("pgcache_bddatarule", k -> new HashMap<>(col.size()));
            boolean dataChange = false;
            boolean updateFieldInfo = false;
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];
            Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
            Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
            if (fieldNameMap == null) {
                //缓存中不存在，则重新查询
                fieldNameMap = getEntityFieldNameInfo(entityNum);
                entityFieldNameMap.put(entityNum, fieldNameMap);
                updateFieldInfo = true;
            }

            String[] selectedDimInfo = getSelectedDimInfo();
            String primaryKeyValue;
            String[] arr;
            String propKey, propName;
            for (ListSelectedRow row : col) {
                primaryKeyValue = (String) row.getPrimaryKeyValue();
                arr = primaryKeyValue.split("\\|\\|");
                // Keys with fewer than three parts are ignored.
                if (arr != null && arr.length > 2) {
                    propKey = arr[0];
                    propName = arr[1];
                    String propEntity = arr[2];
                    String value = curBdDataRuleSetting.get(propKey);
                    if (StringUtils.isEmpty(value)) { //不存在，默认pgcache_bddatarule为空
                        // The trailing space keeps split("\\|") from dropping the third part when
                        // the value is read back by fillBdDataRuleToPage.
                        curBdDataRuleSetting.put(propKey, propKey + "|" + propEntity + "| ");
                        //构造错误消息明细
                        String info = selectedDimInfo[1] + "|" + selectedDimInfo[0] + "|" + entityNum + "|" + propName;
                        dataRuleSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16))
                                .computeIfAbsent("pgcache_bddatarule", l -> new HashMap<>(16))
                                .put(nodeId + "|" + propKey, info);
                        getPageCache().put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
                        dataChange = true;
                    } else {
                        curBdDataRuleSetting.put(propKey, value);
                    }
                }
            }
            if (updateFieldInfo) {
                getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
            }
            if (dataChange) {
                changeDataRuleDimSet.add(sourceKey);
                getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
                dimDataChangeSet.add(sourceKey);
                getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
                curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
                getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
            }
            fillBdDataRuleToPage(curBdDataRuleSetting, fieldNameMap);
            getModel().setValue("datachangeflag", true);
        }
    }

    /**
     * 填充权限设置Entry
     */
    private void fillBdDataRuleToPage(Map<String, String> curBdDataRuleSetting, Map<String, String> fieldNameMap) {
        // Refills bddatarule_entry from "propKey|propEntity|ruleId" values, with display names
        // taken from the field-name map.
        getModel().deleteEntryData("bddatarule_entry");
        if (CollectionUtils.isEmpty(curBdDataRuleSetting)) {
            return;
        }
        IDataModel dataModel = getModel();
        dataModel.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("bdpropkey");
        vs.addField("bdpropname");
        vs.addField("bdentity");
        vs.addField("bddatarule");
        for (String info : curBdDataRuleSetting.values()) {
            String[] arr = info.split("\\|");
            String propKey = arr[0];
            String propName = fieldNameMap.get(propKey);
            String propEntity = arr[1];
            Long dataRuleId = null;
            String dataRuleIdStr = arr[2];
            if (StringUtils.isNotEmpty(dataRuleIdStr)) {
                dataRuleId = Long.parseLong(dataRuleIdStr);
            }
            vs.addRow(new Object[]{propKey, propName, propEntity, dataRuleId});
        }
        ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("bddatarule_entry", vs);
        dataModel.endInit();
        getView().updateView("bddatarule_entry");
    }

    /**
     * Adds dimensions chosen in the list to the current tab. Each that resolves through getDimMap
     * gets a row without sub-org inclusion, the info "id,0,0, , , ", and empty original and
     * current entries for all four kinds, so it is never queried from the database later. It is
     * also recorded as added, changed and empty, so save wants function permissions for it. Then
     * the first new row is clicked.
     */
    private void handleAddDimCallBack(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {

            // 维度操作相关缓存对象
            Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Map<String, String> oriFuncPermMap = assignPermOriInfoMap.get("tree_funcperm");
            Map<String, String> curFuncPermMap = assignPermCurInfoMap.get("tree_funcperm");
            Map<String, String> oriFieldPermMap = assignPermOriInfoMap.get("tree_fieldperm");
            Map<String, String> curFieldPermMap = assignPermCurInfoMap.get("tree_fieldperm");
            Map<String, String> oriDataPermMap = assignPermOriInfoMap.get("tree_dataperm");
            Map<String, String> curDataPermMap = assignPermCurInfoMap.get("tree_dataperm");
            Map<String, String> oriDataRuleMap = assignPermOriInfoMap.get("tree_datarule");
            Map<String, String> curDataRuleMap = assignPermCurInfoMap.get("tree_datarule");

            Tab tab = this.getControl("dimtab");
            String currentTab = tab.getCurrentTab();
            // Tab keys are "dimType|ctrlTypeName"; the name part feeds emptyDimMap and error
            // messages.
            String[] tabInfoArr = currentTab.split("\\|");
            String dimType = tabInfoArr[0];
            String dimTypeName = tabInfoArr[1];
            Map<String, Map<String, String>> userDirectAssignDim =
                    SerializationUtils.fromJsonString(this.getPageCache().get("pgcache_user_assign_dim_info"),
                            Map.class);
            Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);
            ListSelectedRowCollection col = (ListSelectedRowCollection)returnData;
            Set<Long> dimIds = new LinkedHashSet<>(col.size());
            for (ListSelectedRow row : col) {
                Long dimId = (Long)row.getPrimaryKeyValue();
                dimIds.add(dimId);
            }
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIds), dimType);

            //维度操作缓存对象
            Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
            Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();

            getModel().beginInit();

            TableValueSetter vs = new TableValueSetter();
            vs.addField("dimnum");
            vs.addField("dimname");
            vs.addField("entitydimtype");
            vs.addField("includesuborg");

            for (Long dimId : dimIds) {
                Dim dim = dimMap.get(dimId);
                if (null == dim) {
                    continue;
                }
                String dimName = dim.getDimName();
                vs.addRow(new Object[]{dimId, dimId, dimType, false});
                curDimTypeAssignInfo.put(String.valueOf(dimId),
                        String.join(",", String.valueOf(dimId), "0", "0", " ", " ", " "));
                String sourceKey = dimType + "|" + dimId;
                addDimSet.add(sourceKey);
                emptyDimMap.put(sourceKey, dimTypeName + "," + dimName);
                dimDataChangeSet.add(sourceKey);

                String dimNumber = dim.getDimNumber();
                dimInfoMap.put(sourceKey, dimNumber + "," + dimName);
                // 功能权限
                String oriFuncPermStr = SerializationUtils.toJsonString(new ArrayList<>(10));
                oriFuncPermMap.put(sourceKey, oriFuncPermStr);
                curFuncPermMap.put(sourceKey, oriFuncPermStr);
                // 字段权限
                String oriStr = SerializationUtils.toJsonString(new HashMap<>(16));
                oriFieldPermMap.put(sourceKey, oriStr);
                curFieldPermMap.put(sourceKey, oriStr);
                // 数据权限
                oriDataPermMap.put(sourceKey, oriStr);
                curDataPermMap.put(sourceKey, oriStr);
                // 数据规则
                oriDataRuleMap.put(sourceKey, oriStr);
                curDataRuleMap.put(sourceKey, oriStr);
            }

            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("dim_entry", vs);
            this.getModel().endInit();
            this.getView().updateView("dim_entry");

            Map<String, String> newDataMap = new HashMap<>(16);
            newDataMap.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
            newDataMap.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
            newDataMap.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
            newDataMap.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
            newDataMap.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));


            this.getPageCache().put(newDataMap);
            this.getPageCache().putBigObject("assignPermOriInfoMap",
                    SerializationUtils.toJsonString(assignPermOriInfoMap));
            this.getPageCache().putBigObject("assignPermCurInfoMap",
                    SerializationUtils.toJsonString(assignPermCurInfoMap));
            clearTreeViewAndEntry();
            this.getView().setEnable(Boolean.FALSE, "btn_addnode", "btn_delnode");

            this.getModel().setValue("datachangeflag", true);
            EntryGrid eg = this.getControl("dim_entry");
            eg.addRowClickListener(this);

            int entryCount = this.getModel().getEntryRowCount("dim_entry");
            if (entryCount > 0) {
                // Rows were appended, so the first new one sits at the row count minus the number
                // added. Example: 3 existing and 2 added give 5 rows and select index 3.
                int selRow = entryCount - dimMap.size(); // 选中第一个添加的权限维度
                eg.selectRows(selRow);
                eg.getEntryState().selectRow(selRow);
                eg.getEntryState().setFocusRow(selRow);
                eg.entryRowClick(selRow);
            }
        }
    }

    /**
     * Receives a tab key "dimType|name" from perm_add_auth_scope, adds the tab, appends the key to
     * pgcache_dimtabkeys and gives the type an empty dimension map in the assignment cache, then
     * selects and activates the new tab.
     */
    private void handleAddAuthScopeCallBack(Object returnData) {
        if (returnData instanceof String) {
            String key = (String)returnData;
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

            String pageCache_tabKeys = this.getPageCache().get("pgcache_dimtabkeys");
            List<String> tabKeyList = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
            tabKeyList.add(tabPageAp.getKey());

            Map<String, String> newDataCache = new HashMap<>(16);
            newDataCache.put("pgcache_dimtabkeys", SerializationUtils.toJsonString(tabKeyList));

            Map<String, Map<String, String>> userDirectAssignDim =
                    SerializationUtils.fromJsonString(this.getPageCache().get("pgcache_user_assign_dim_info"),
                            Map.class);
            userDirectAssignDim.put(returnDataArr[0], new LinkedHashMap<>(16));
            newDataCache.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
            this.getPageCache().put(newDataCache);

            // 选择并激活新增的tab页
            tab.selectTab(key);
            tab.activeTab(key);
        }
    }

    /**
     * Reads the finished task's data: "msg" is shown according to "msgType" as error notice,
     * message or success notice. On success the returned ids are merged into the assignment info
     * before clearCacheAfterSave empties the change sets, because fillDimUserPermInfo walks
     * dimDataChangeSet. An unfinished task or another type does nothing, and exceptions are only
     * logged.
     */
    @SuppressWarnings("rawtypes")
    private void handleTaskCallBack(Object returnData) {
        try {
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map)returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String)result.get("taskinfo");
                    if (!StringUtils.isBlank(taskInfoStr)) {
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
                                case "showMess":
                                    view.showMessage(msg);
                                    break;
                                case "successNotice":
                                    Map<String, Map<String, String>> updateDimUserPermMap =
                                            (Map<String, Map<String, String>>)dataMap.get("updateDimInfo");
                                    // 重新填充最新数据到分录
                                    fillDimUserPermInfo(updateDimUserPermMap);
                                    clearCacheAfterSave();
                                    Integer showTime = (Integer)dataMap.get("showTime");
                                    view.showSuccessNotification(msg, showTime);
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("UserDirectAssignPermMultiPlugin.handleTaskCallBack error", e);
        }
    }

    /**
     * Lazy loading of child nodes. The all-permissions tree and the data-rule tree read the tree
     * data cached under the dimension type; the assigned, field and data-permission trees read the
     * data cached under the clicked source key, or under "batchAssign" in batch mode.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView tv = (TreeView)e.getSource();
        String nodeId = (String)e.getNodeId();
        String dimType = (String)this.getModel().getValue("dimtype");
        boolean showNum = (boolean)this.getModel().getValue("shownum");
        String sourceKey;
        Map<String, Map<String, List<String>>> dataResource;
        switch (tv.getKey()) {
            case "tree_allfunctionperm":
            case "tree_datarule":
                sourceKey = dimType;
                dataResource =
                        SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            case "tree_funcperm":
            case "tree_fieldperm":
            case "tree_dataperm":
                sourceKey = this.getPageCache().get("lastEntryRowClick");
                String batchAssignFlag = this.getPageCache().get("batchAssignFlag");
                if (StringUtils.isNotEmpty(batchAssignFlag)) {
                    sourceKey = "batchAssign";
                }
                dataResource =
                        SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            default:
                break;
        }
    }

    /**
     * Only entity nodes "entity#..." open detail panels; any other node shows a tip and resets the
     * panels. A repeated click on the node already shown is ignored separately for each tree.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        TreeView tv = (TreeView)evt.getSource();
        String key = tv.getKey();
        String sourceKey =
                this.getPageCache().get("lastEntryRowClick");
        if (nodeId.startsWith("entity#")) {
            if ("tree_fieldperm".equals(key)) {
                //记录一下上一次点击的节点
                String lastFieldPermCheckNode = this.getPageCache().get("lastClickFieldPermNode");
                if (nodeId.equals(lastFieldPermCheckNode)) {
                    return;
                }
                // The grids are emptied before the field tab is shown, and the last used sub-tab
                // is selected, the sensitive-scheme tab when none has been used yet.
                this.getPageCache().put("lastClickFieldPermNode", nodeId);
                this.getView().setVisible(Boolean.TRUE, "tab_fieldperm");

                this.getModel().deleteEntryData("entryentity_fps_sensitive");
                this.getModel().deleteEntryData("entryentity_fps");
                this.getModel().deleteEntryData("fieldperm_entry");

                Tab fieldTab = this.getControl("tab_fieldperm");
                String lastClickFieldTab = this.getPageCache().get("lastClickFieldTab");
                if (StringUtils.isEmpty(lastClickFieldTab)) {
                    lastClickFieldTab = "tab_fp_sensitive";
                }
                fieldTab.selectTab(lastClickFieldTab);
                fieldTab.activeTab(lastClickFieldTab);
            } else if ("tree_dataperm".equals(key)) {
                Map<String, Map<String, String>> assignPermCurInfoMap =
                        this.assignPermCacheUtil.getAssignPermCurInfoMap();
                assert assignPermCurInfoMap != null;
                // Runs while lastClickDataPermNode still names the previous node, so the filter
                // grid's content is saved for that node before the grid is reloaded for the new
                // one.
                this.needUpdateDataPermPageCache(sourceKey, assignPermCurInfoMap);

                String lastDataPermCheckNode = this.getPageCache().get("lastClickDataPermNode");
                if (nodeId.equals(lastDataPermCheckNode)) {
                    return;
                }
                this.getPageCache().put("lastClickDataPermNode", nodeId);
                //curDataPerm里面的key值就是允许访问的数据实体的特定格式entity#entityNum，value是对应的规则。
                Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
                Map<String, String> dimCurDataPerm =
                        SerializationUtils.fromJsonString(curDataPerm.get(sourceKey), Map.class);
                // Rules are JSON of a FilterCondition; the grid first gets the entity's filter
                // columns, minus those PermCommonUtil removes, and then the saved condition if
                // there is one.
                String rule = dimCurDataPerm.get(nodeId);
                //entity#entityNum
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String entityNum = nodeInfoArr[1];
                clearDataPermFilterGrid();
                FilterGrid filterGrid = this.getControl("filtergrid_dataperm");
                filterGrid.setEntityNumber(entityNum);
                //用来得到制定实体的所有字段
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
                List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
                PermCommonUtil.removeExtraColumn(filterColumns, entityType);
                filterGrid.setFilterColumns(filterColumns);
                if (StringUtils.isNotEmpty(rule)) {
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(rule, FilterCondition.class);
                    filterGrid.SetValue(filterCondition);
                }
                String opName = ResManager.loadKDString("修改旧数据规则", "UserDirectAssignPermMultiPlugin_18",
                        "bos-permission-formplugin", new Object[0]);
                // When checkAdminChargeOrg would cancel, panel flexpanelap121 is disabled;
                // otherwise it is enabled again.
                boolean chargeOrg = this.checkAdminChargeOrg(opName);
                if (chargeOrg) {
                    this.getView().setEnable(false, "flexpanelap121");
                } else {
                    this.getView().setEnable(true, "flexpanelap121");
                }
                this.getView().setVisible(Boolean.TRUE, "filtergrid_dataperm");
                this.getView().updateView("filtergrid_dataperm");
            } else if ("tree_datarule".equals(key)) {
                String lastDataRuleCheckNode = this.getPageCache().get("lastClickDataRuleNode");
                if (nodeId.equals(lastDataRuleCheckNode)) {
                    return;
                }
                this.getPageCache().put("lastClickDataRuleNode", nodeId);
                String lastClickDataRuleTab = this.getPageCache().get("lastClickDataRuleTab");
                this.getView().setVisible(Boolean.TRUE, "tab_datarule");
                this.getModel().deleteEntryData("datarule_entry");
                this.getModel().deleteEntryData("bddatarule_entry");
                Tab dataRuleTab = this.getControl("tab_datarule");
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String entityNum = nodeInfoArr[1];
                // Report entities get only base-data property rules, so the property sub-tab is
                // forced; otherwise the last used sub-tab, defaulting to item rules, is selected.
                boolean isReportForm = this.recordIsReportFormOrNot(entityNum);
                if (isReportForm) {
                    dataRuleTab.selectTab("tabpage_bddatarule");
                    dataRuleTab.activeTab("tabpage_bddatarule");
                } else {
                    if (StringUtils.isEmpty(lastClickDataRuleTab)) {
                        lastClickDataRuleTab = "tabpage_datarule";
                    }
                    dataRuleTab.selectTab(lastClickDataRuleTab);
                    dataRuleTab.activeTab(lastClickDataRuleTab);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象节点。", "UserDirectAssignPermMultiPlugin_19", "bos-permission-formplugin", new Object[0]));
            this.resetEntryInfo();
        }
    }

    /**
     * 获取单据是否为报表
     * @param entityNum 实体编码
     */
    public boolean recordIsReportFormOrNot(String entityNum) {
        // Looks the entity up in the main-entity metadata table and answers whether its model type
        // is ReportFormModel; an unknown entity counts as false. The answer is also cached as
        // treeNodeIsReportForm, which beforeDoOperation checks before adding a data-rule row.
        Boolean isReportFormModel = false;
        String sql = "select fmodeltype from t_meta_mainentityinfo where fid = ? ";
        isReportFormModel = DB.query(DBRoute.meta, sql,  new Object[] {entityNum }, rs -> {
            if (rs.next()) {
                return "ReportFormModel".equals(rs.getString("fmodeltype"));
            } else {
                return false;
            }
        });
        this.getPageCache().put("treeNodeIsReportForm",isReportFormModel.toString());
        return isReportFormModel;
    }

    /**
     * Clears the filter grid and the five detail grids, hides the three detail panels and forgets
     * the clicked node of each tree. The grid deletions run on the shared single-thread pool and
     * get() waits for them, so hiding happens afterwards. An exception is logged and the remaining
     * steps are skipped.
     */
    private void resetEntryInfo() {
        //要先选择业务节点

        try {
            clearDataPermFilterGrid();
            Future<Void> submit = pool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("entryentity_fps_sensitive");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("entryentity_fps");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("fieldperm_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("datarule_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("bddatarule_entry");
                    return null;
                }
            });
            submit.get();
            this.getView().setVisible(Boolean.FALSE, "filtergrid_dataperm", "tab_datarule", "tab_fieldperm");
            this.getPageCache().remove("lastClickFieldPermNode");
            this.getPageCache().remove("lastClickDataPermNode");
            this.getPageCache().remove("lastClickDataRuleNode");
        } catch (Exception e) {
            logger.error("UserDirectAssignPermMultiPlugin.resetEntryInfo error", e);
        }
    }

    /**
     * Before add or remove, checkAdminChargeOrg may cancel the click or narrow the dim_entry
     * selection to permitted organization rows. For an add by an admin on the organization type,
     * lastEntryRowClick is then rebuilt from the selection as it stands, so addNodeData works only
     * on the rows left.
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
                    opName = ResManager.loadKDString("添加", "UserDirectAssignPermMultiPlugin_20", "bos-permission-formplugin", new Object[0]);
                } else {
                    opName = ResManager.loadKDString("移除", "UserDirectAssignPermMultiPlugin_21", "bos-permission-formplugin", new Object[0]);
                }
                boolean setCancel = checkAdminChargeOrg(opName);
                long currUserId = RequestContext.get().getCurrUserId();
                boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
                boolean isOrgDimType = "bos_org".equals(getModel().getValue("dimtype"));
                if (setCancel) {
                    e.setCancel(true);
                } else if ("btn_addnode".equals(key) && adminUser && isOrgDimType) {
                    EntryGrid eg = this.getControl("dim_entry");
                    int[] selectRows = eg.getSelectRows();
                    StringBuilder sourceKey = new StringBuilder();
                    String dimType = (String) getModel().getValue("dimtype");
                    for (int row : selectRows) {
                        Long dimId = (Long) getModel().getValue("dimnum_id", row);
                        sourceKey.append(dimType).append("|").append(dimId).append(",");
                    }
                    sourceKey.deleteCharAt(sourceKey.length() - 1);
                    this.getPageCache().put("lastEntryRowClick", sourceKey.toString());
                }
            }
        }
    }

    /**
     * Pre-checks grid operations. Deletions go through someBeforeDoOper, which checks organization
     * scope and stores the selected keys in the operation option for afterDoOperation; additions
     * and field choosing only get the scope check. A new data-rule row is refused for report
     * entities, using the flag recordIsReportFormOrNot cached.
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
        // 删除维度
        if ("deleteentry_dim".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
                    e, getSelectedDimEntry(), op, "delDimIds");
        }
        // 字段权限--删除
        else if ("deleteentry_fieldperm".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
                    e, getDelFieldPerm(), op, "delFieldPerm");
        }
        // 字段方案--删除
        else if (Objects.equals("deleteentry_fps", opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删除字段方案", "UserDirectAssignPermMultiPlugin_23", "bos-permission-formplugin", new Object[0]),
                    e, getDelFps("entryentity_fps", "fps"), op, "delFps");
        }
        // 字段方案--敏感字段功能授权--删除
        else if (Objects.equals("deleteentry_fps_sensitive", opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删除敏感字段方案", "UserDirectAssignPermMultiPlugin_24", "bos-permission-formplugin", new Object[0]),
                    e, getDelFps("entryentity_fps_sensitive", "fps_sensitive"), op, "delFpsSensitive");
        }
        // 字段权限--选择字段
        else if ("donothing_choosefield".equals(opKey)) {
            String opName = ResManager.loadKDString("选择字段", "UserDirectAssignPermMultiPlugin_25", "bos-permission-formplugin", new Object[0]);
            boolean setCancel = checkAdminChargeOrg(opName);
            if (setCancel) {
                e.setCancel(true);
            }
        }
        // 数据规则--删除
        else if ("deleteentry_datarule".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
                    e, getDelDataRule(), op, "delDataRule");
        }
        // 业务对象属性数据规则--删除
        else if ("deleteentry_bddatarule".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
                    e, getDelBdDataRule(), op, "delBdDataRule");
        }
        // 字段方案--敏感字段功能授权--新增
        // 字段方案--新增
        // 业务对象属性数据规则--新增
        else if ("newentry_fps_sensitive".equals(opKey) || "newentry_fps".equals(opKey) || "newentry_bddatarule".equals(opKey)) {
            String opName = ResManager.loadKDString("新增", "UserDirectAssignPermMultiPlugin_26", "bos-permission-formplugin", new Object[0]);
            boolean setCancel = checkAdminChargeOrg(opName);
            if (setCancel) {
                e.setCancel(true);
            }
        }
        // 数据规则--新增
        else if ("newentry_datarule".equals(opKey)) {
            String treeNodeIsReportForm = this.getPageCache().get("treeNodeIsReportForm");
            if ("true".equals(treeNodeIsReportForm)) {
                this.getView().showMessage(ResManager.loadKDString("选中的业务对象属于“报表”类型，不支持配置“数据规则”。", "UserDirectAssignPermMultiPlugin_27", "bos-permission-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            String opName = ResManager.loadKDString("新增", "UserDirectAssignPermMultiPlugin_26", "bos-permission-formplugin", new Object[0]);
            boolean setCancel = checkAdminChargeOrg(opName);
            if (setCancel) {
                e.setCancel(true);
            }
        }
    }

    /**
     * 校验分管组织后，将待删除的数据写入操作参数
     */
    private void someBeforeDoOper(String opName, BeforeDoOperationEventArgs e, List<String> delList, FormOperate op, String delVariableKey) {
        // Cancels when the scope check fails or nothing is selected; otherwise stores the list as
        // JSON under delVariableKey in the operate option. The list was built before the scope
        // check, so for dimension rows it is rebuilt from the selection left after the check, from
        // the primary keys of the dimnum values.
        boolean setCancel = checkAdminChargeOrg(opName);
        if (setCancel) {
            e.setCancel(true);
            return;
        }
        if (CollectionUtils.isEmpty(delList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选需要删除的行。", "UserDirectAssignPermMultiPlugin_28", "bos-permission-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            if ("delDimIds".equals(delVariableKey)) {
                delList.clear();
                EntryGrid eg = this.getControl("dim_entry");
                int[] selectRows = eg.getSelectRows();
                for (int row : selectRows) {
                    DynamicObject value = (DynamicObject) getModel().getValue("dimnum", row);
                    if (value != null) {
                        delList.add(value.getPkValue() + "");
                    }
                }
            }
            op.getOption().setVariableValue(delVariableKey, SerializationUtils.toJsonString(delList));
        }
    }

    /**
     * 管理员操作组织维度时校验分管组织：只选一行且无权限时取消；多选时只保留有权限的行，全部无权限时取消。
     */
    private boolean checkAdminChargeOrg(String opName) {
        // For anyone but an admin on bos_org it returns false at once. With several rows, the grid
        // selection is reset to the first returned array with focus on its first row, so callers
        // that read the selection afterwards see only those rows.
        boolean setCancel = false;
        long currUserId = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        boolean isOrgDimType = "bos_org".equals(getModel().getValue("dimtype"));
        if (isOrgDimType && adminUser) {
            EntryGrid eg = this.getControl("dim_entry");
            int[] selectRows = eg.getSelectRows();
            int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(getModel(), getView(), null, "dimnum", selectRows, currUserId, opName);

            if (rows[1] != null) {
                if (selectRows.length != 1) {
                    eg.clearEntryState();
                    if (rows[0] != null) {
                        eg.selectRows(rows[0], rows[0][0]);
                    } else {
                        setCancel = true;
                    }
                } else {
                    setCancel = true;
                }
            }
        }
        return setCancel;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object source = e.getSource();
        String operateKey = e.getOperateKey();
        if (source instanceof FormOperate) {
            FormOperate op = (FormOperate) source;
            OperateOption option = op.getOption();
            // 删除维度之后
            if ("deleteentry_dim".equals(operateKey)) {
                if (option.containsVariable("delDimIds")) {
                    String delDimIds = option.getVariableValue("delDimIds");
                    if (StringUtils.isNotEmpty(delDimIds)) {
                        List<String> delDims = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
                        clearCacheAfterDelDim(delDims);
                    }
                    getView().setEnable(Boolean.FALSE, "btn_addnode", "btn_delnode");
                    EntryGrid eg = this.getControl("dim_entry");
                    int endIndex = eg.getEntryData().getDataEntitys().length;
                    if (endIndex > 0) {
                        eg.addRowClickListener(this);
                        clickFirstRow();
                    }
                    // 维度已全部删除时，清除上次点击的维度行
                    if (Objects.equals(0, endIndex)) {
                        IPageCache pageCache = this.getPageCache();
                        pageCache.remove("lastEntryRowClick");
                    }
                }
            }
            // 字段权限--删除
            else if ("deleteentry_fieldperm".equals(operateKey)) {
                if (option.containsVariable("delFieldPerm")) {
                    String delFieldPerm = option.getVariableValue("delFieldPerm");
                    if (StringUtils.isEmpty(delFieldPerm)) {
                        return;
                    }
                    List<String> delFieldPermList = (List<String>) SerializationUtils.fromJsonString(delFieldPerm, List.class);
                    if (null == delFieldPermList || delFieldPermList.isEmpty()) {
                        return;
                    }
                    String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");
                    String fieldPermClickNode = (String) this.getPageCache().get("lastClickFieldPermNode");
                    Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
                    Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
                    Set<String> changeFieldPermDimSet = this.assignPermCacheUtil.getChangeFieldPermDimSet();
                    Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
                    Map<String, Map<String, Map<String, String>>> curDimFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curFieldPerm.get(sourceKey), Map.class);
                    Map<String, Map<String, String>> nodeFieldPerm = curDimFieldPerm.get(fieldPermClickNode);
                    if (null == nodeFieldPerm || nodeFieldPerm.isEmpty()) {
                        return;
                    }
                    Map<String, String> fpTypeFieldPerm = (Map<String, String>) nodeFieldPerm.get("pgcache_fieldpermdetail");
                    if (null == fpTypeFieldPerm || fpTypeFieldPerm.isEmpty()) {
                        return;
                    }
                    // Fields are removed from the node's detail section; an emptied section and
                    // then an emptied node are removed too, so an entity without field settings
                    // leaves no entry.
                    for (String fieldName : delFieldPermList) {
                        fpTypeFieldPerm.remove(fieldName);
                    }
                    if (CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                        nodeFieldPerm.remove("pgcache_fieldpermdetail");
                    }
                    if (CollectionUtils.isEmpty(nodeFieldPerm)) {
                        curDimFieldPerm.remove(fieldPermClickNode);
                    }
                    changeFieldPermDimSet.add(sourceKey);
                    dimDataChangeSet.add(sourceKey);
                    this.getPageCache().put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
                    this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
                    curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(curDimFieldPerm));
                    this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
                    getModel().setValue("datachangeflag", Boolean.valueOf(true));
                }
            }
            // 字段方案
            else if ("deleteentry_fps".equals(operateKey)) {
                fpsDelEntryAfterDoOper("delFps", "pgcache_fps", option);
            }
            // 字段方案--敏感字段功能授权
            else if ("deleteentry_fps_sensitive".equals(operateKey)) {
                fpsDelEntryAfterDoOper("delFpsSensitive", "pgcache_fpssensitive", option);
            }
            // 数据规则
            else if ("deleteentry_datarule".equals(operateKey)) {
                drDelEntryAfterDoOper("delDataRule", "pgcache_datarule", option);
            }
            // 业务对象属性数据规则
            else if ("deleteentry_bddatarule".equals(operateKey)) {
                drDelEntryAfterDoOper("delBdDataRule", "pgcache_bddatarule", option);
            }
            // 打开字段选择表单--新增--字段权限
            else if ("donothing_choosefield".equals(operateKey)) {
                showFieldForm("fieldperm_entry");
            }
            // 新增--业务对象属性数据规则
            else if ("newentry_bddatarule".equals(operateKey)) {
                showFieldForm("bddatarule_entry");
            }
            // 新增--数据规则
            else if ("newentry_datarule".equals(operateKey)) {
                EntryGrid eg = this.getControl("datarule_entry");
                int[] selectRows = eg.getSelectRows();
                // A new rule row starts with its rule cell disabled; propertyChanged enables it
                // once a permission item is chosen.
                this.getView().setEnable(Boolean.FALSE, selectRows[0], new String[]{"datarule"});
            }
            // 新增--字段方案--敏感字段功能授权
            else if ("newentry_fps_sensitive".equals(operateKey)) {
                showFieldForm("entryentity_fps_sensitive");
            }
            // 新增--字段方案
            else if ("newentry_fps".equals(operateKey)) {
                showFieldForm("entryentity_fps");
            }
        }
    }

    /**
     * 数据规则或者业务对象属性数据规则删除后
     */
    private void drDelEntryAfterDoOper(String delDrPgCacheKey, String pgcacheDrKey, OperateOption option) {
        // Removes deleted permission items or property keys from the clicked node's rules of the
        // given kind, together with their error entries keyed "nodeId|key". An "emptyRow" marker
        // matches no key and so removes nothing. The dimension is marked changed in every case
        // that gets past the empty check.
        if (!option.containsVariable(delDrPgCacheKey)) {
            return;
        }
        String delBdDataRule = option.getVariableValue(delDrPgCacheKey);
        if (StringUtils.isNotEmpty(delBdDataRule)) {
            List<String> delBdPropKeyList = (List<String>) SerializationUtils.fromJsonString(delBdDataRule, List.class);
            // 当前选中的维度
            String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");
            String dataRuleClickNode = (String) this.getPageCache().get("lastClickDataRuleNode");
            Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
            Set<String> changeDataRuleDimSet = this.assignPermCacheUtil.getChangeDataRuleDimSet();
            Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = this.assignPermCacheUtil.getDataRuleSettingErrorMap();

            Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
            // 当前维度的数据规则
            Map<String, Map<String, Map<String, String>>> dimCurDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curDataRule.get(sourceKey), Map.class);
            // 当前业务对象的权限
            Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(dataRuleClickNode, k -> new HashMap(16));
            // 当前节点下该类型的规则设置
            Map<String, String> dataRuleSetting = nodeDataRule.computeIfAbsent(pgcacheDrKey, k -> new HashMap(16));

            boolean hasDataRuleError = false;
            Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
            Map<String, String> curNodeError = null;
            if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
                curNodeError = curDimDataRuleError.get(pgcacheDrKey);
                if (!CollectionUtils.isEmpty(curNodeError)) {
                    hasDataRuleError = true;
                }
            }

            for (String propKey : delBdPropKeyList) {
                dataRuleSetting.remove(propKey);
                if (hasDataRuleError) {
                    // 错误信息的key为：节点|属性
                    curNodeError.remove(dataRuleClickNode + "|" + propKey);
                }
            }

            changeDataRuleDimSet.add(sourceKey);
            dimDataChangeSet.add(sourceKey);

            Map<String, String> newCacheData = new HashMap(16);
            newCacheData.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
            newCacheData.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
            newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
            this.getPageCache().put(newCacheData);

            curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
            this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
            getModel().setValue("datachangeflag", Boolean.valueOf(true));
        }
    }

    /*
     * 权限维度--字段权限，字段方案
     * 入参：
     * delFpsPgCacheKey：操作参数中存放删除数据的key，比如delFps，delFpsSensitive
     * pgcacheFpsKey：节点缓存中存放字段方案的key，比如pgcache_fps，pgcache_fpssensitive
     * */
    private void fpsDelEntryAfterDoOper(String delFpsPgCacheKey, String pgcacheFpsKey, OperateOption option) {
        // Removes deleted scheme ids from the clicked node's scheme list of the given kind. Since
        // the node is the error key, deleting any one scheme clears the node's whole error entry.
        // The dimension is marked changed and the current map saved.
        if (!option.containsVariable(delFpsPgCacheKey)) {
            return;
        }
        String delFps = option.getVariableValue(delFpsPgCacheKey);
        if (StringUtils.isNotEmpty(delFps)) {
            List<String> delFpsList = (List<String>) SerializationUtils.fromJsonString(delFps, List.class);
            String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");
            String fpsClickNode = (String) this.getPageCache().get("lastClickFieldPermNode");
            Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
            Set<String> changeFpsDimSet = this.assignPermCacheUtil.getChangeFpsDimSet();
            Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = this.assignPermCacheUtil.getFPSettingErrorMap();

            Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");
            // 当前维度的字段权限
            Map<String, Map<String, Map<String, String>>> dimCurFP = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curFP.get(sourceKey), Map.class);
            // 当前业务对象的权限
            Map<String, Map<String, String>> nodeFP = dimCurFP.computeIfAbsent(fpsClickNode, k -> new HashMap(16));
            // 当前类型的字段方案设置
            Map<String, String> fpsSetting = nodeFP.computeIfAbsent(pgcacheFpsKey, k -> new HashMap(16));

            boolean hasError = false;
            Map<String, Map<String, String>> curDimFpsError = fpSettingErrorMap.get(sourceKey);
            Map<String, String> curNodeError = null;
            if (!CollectionUtils.isEmpty(curDimFpsError)) {
                curNodeError = curDimFpsError.get(pgcacheFpsKey);
                if (!CollectionUtils.isEmpty(curNodeError)) {
                    hasError = true;
                }
            }

            for (String delFpsId : delFpsList) {
                fpsSetting.remove(delFpsId);
                if (hasError) {
                    // 字段方案的错误信息以点击的节点为key
                    curNodeError.remove(fpsClickNode);
                }
            }

            changeFpsDimSet.add(sourceKey);
            dimDataChangeSet.add(sourceKey);

            Map<String, String> newCacheData = new HashMap(16);
            newCacheData.put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));
            newCacheData.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
            newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
            this.getPageCache().put(newCacheData);

            curFP.put(sourceKey, SerializationUtils.toJsonString(dimCurFP));
            this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
            getModel().setValue("datachangeflag", Boolean.valueOf(true));
        }
    }

    /**
     * Forgets deleted dimensions of the current type everywhere in the page cache. Ids in the info
     * string (function at index 3, field at 4, data at 5) go into the matching remove set; without
     * an id, pending change marks are dropped instead. Rules and schemes are always queued by
     * source key. Entries in the original, current and error maps are removed, and trees and
     * searches cleared.
     */
    private void clearCacheAfterDelDim(List<String> delDims) {
        if (CollectionUtils.isEmpty(delDims)) {
            return;
        }
        getModel().setValue("datachangeflag", true);
        // 当前维度对象类型
        String dimType = (String) getModel().getValue("dimtype");
        Map<String, Map<String, String>> userDirectAssignDim =
            (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(
                "pgcache_user_assign_dim_info"), Map.class);
        // 当前维度对象类型已分配维度id信息
        Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);
        // 启用数据权限变更维度
        Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
        Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
        Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
        Set<String> removeDimSet = assignPermCacheUtil.getRemoveDimSet();
        Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
        Set<String> removeFieldPermDimSet = assignPermCacheUtil.getRemoveFieldPermDimSet();
        Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
        Set<String> removeDataPermDimSet = assignPermCacheUtil.getRemoveDataPermDimSet();
        Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
        Set<String> removeDataRuleDimSet = assignPermCacheUtil.getRemoveDataRuleDimSet();
        Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
        Set<String> removeFpsDimSet = assignPermCacheUtil.getRemoveFpsDimSet();
        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();
        Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil
            .getDataRuleSettingErrorMap();
        Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = assignPermCacheUtil.getFPSettingErrorMap();
        Set<String> removeDimTypeDimIdSet = new HashSet<>(8);
        for (String dimId : delDims) {
            String sourceKey = dimType + "|" + dimId;
            // 维度下各项权限信息
            String[] dimAssignInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
            emptyDimMap.remove(sourceKey);
            addDimSet.remove(sourceKey);
            dimDataChangeSet.remove(sourceKey);
            String userPermId = dimAssignInfoArr[3];
            if (StringUtils.isNotEmpty(userPermId)) {
                removeDimSet.add(sourceKey + "|" + userPermId);
            }
            String userFieldPermId = dimAssignInfoArr[4];
            if (StringUtils.isNotEmpty(userFieldPermId)) {
                removeFieldPermDimSet.add(userFieldPermId);
            } else {
                changeFieldPermDimSet.remove(sourceKey);
            }
            String userDataPermId = dimAssignInfoArr[5];
            if (StringUtils.isNotEmpty(userDataPermId)) {
                removeDataPermDimSet.add(userDataPermId);
            } else {
                changeDataPermDimSet.remove(sourceKey);
            }
            removeDataRuleDimSet.add(sourceKey);
            changeDataRuleDimSet.remove(sourceKey);
            removeFpsDimSet.add(sourceKey);
            changeFpsDimSet.remove(sourceKey);
            assignPermOriInfoMap.values().forEach(x -> x.remove(dimType + "|" + dimId));
            assignPermCurInfoMap.values().forEach(x -> x.remove(dimType + "|" + dimId));
            // 当前维度移除的维度对象类型ID
            removeDimTypeDimIdSet.add(dimType + "|" + dimId);
            // 当前维度对象类型已分配维度信息
            curDimTypeAssignInfo.remove(dimId);
            dataPermSettingErrorMap.remove(sourceKey);
            dataRuleSettingErrorMap.remove(sourceKey);
            fpSettingErrorMap.remove(sourceKey);
        }
        // Removes page-cache entries stored under the deleted source keys.
        getPageCache().batchRemove(new ArrayList<>(removeDimTypeDimIdSet));
        // 存储处理后的用户已分配数据
        Map<String, String> newDataCache = new HashMap<>(16);
        newDataCache.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
        newDataCache.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        newDataCache.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
        newDataCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        newDataCache.put("removeDimSet", SerializationUtils.toJsonString(removeDimSet));
        newDataCache.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
        newDataCache.put("removeFieldPermDimSet", SerializationUtils.toJsonString(removeFieldPermDimSet));
        newDataCache.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
        newDataCache.put("removeDataPermDimSet", SerializationUtils.toJsonString(removeDataPermDimSet));
        newDataCache.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
        newDataCache.put("removeDataRuleDimSet", SerializationUtils.toJsonString(removeDataRuleDimSet));
        newDataCache.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
        newDataCache.put("removeFpsDimSet", SerializationUtils.toJsonString(removeFpsDimSet));
        newDataCache.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
        newDataCache.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
        newDataCache.put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));
        getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
        getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
        getPageCache().put(newDataCache);
        getPageCache().remove("lastClickFieldPermNode");
        getPageCache().remove("lastClickDataPermNode");
        getPageCache().remove("lastClickDataRuleNode");
        clearTreeViewAndEntry();
        clearAllSearchMode();
    }

    /**
     * 按分录类型打开字段或方案的选择列表
     * @param pageType 分录标识
     */
    private void showFieldForm(String pageType) {
        // Opens the selection list for an entry grid. Scheme grids get an F7 of the entity's
        // schemes without those already listed. The field-detail and property grids open
        // perm_choosefieldpage with current rows preselected as "id||name", plus "||entity" for
        // properties, the key format the close callbacks split, with those field ids filtered out.
        // Without a clicked entity node a tip is shown instead.
        String nodeId = "";
        String idField = "";
        String nameField = "";
        int listRowCount = 0;
        ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
        if ("fieldperm_entry".equals(pageType)) {
            nodeId = getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                // 请先选择业务对象节点。
                getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务对象节点。", "UserDirectAssignPermMultiPlugin_19",
                        "bos-permission-formplugin", new Object[] {}), 2000);
                return;
            }
            idField = "fieldperm_fieldnum";
            nameField = "fieldperm_fieldname";
            listRowCount = getModel().getEntryRowCount("fieldperm_entry");
            fsp.setCloseCallBack(new CloseCallBack(this, "perm_choosefieldpage"));
        } else if ("entryentity_fps_sensitive".equals(pageType)) {
            nodeId = getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                // 请先选择业务对象节点。
                getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务对象节点。", "UserDirectAssignPermMultiPlugin_19",
                        "bos-permission-formplugin", new Object[] {}), 2000);
                return;
            }
            idField = "fps_sensitive";
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String currEntNum = nodeInfoArr[1];
            // 获取子查询已选择字段的值
            Set<String> excludeFpsIdSet = getExcludeFpsIdSet("entryentity_fps_sensitive", "fps_sensitive");
            List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, true, excludeFpsIdSet);
            fsp = PermFormCommonUtil.getFpsF7ListShowParameter(getPageCache(), qList);
            fsp.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_ADDFPS_SENSITIVE"));
        } else if ("entryentity_fps".equals(pageType)) {
            nodeId = getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                // 请先选择业务对象节点。
                getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务对象节点。", "UserDirectAssignPermMultiPlugin_19",
                        "bos-permission-formplugin", new Object[] {}), 2000);
                return;
            }
            idField = "fps";
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String currEntNum = nodeInfoArr[1];
            // 获取子查询已选择字段的值
            Set<String> excludeFpsIdSet = getExcludeFpsIdSet("entryentity_fps", "fps");
            List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, false, excludeFpsIdSet);
            fsp = PermFormCommonUtil.getFpsF7ListShowParameter(getPageCache(), qList);
            fsp.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_ADDFPS"));
        } else if ("bddatarule_entry".equals(pageType)) {
            nodeId = getPageCache().get("lastClickDataRuleNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                // 请先选择业务对象节点。
                getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务对象节点。", "UserDirectAssignPermMultiPlugin_19",
                        "bos-permission-formplugin", new Object[] {}), 2000);
                return;
            }
            idField = "bdpropkey";
            nameField = "bdpropname";
            listRowCount = getModel().getEntryRowCount("bddatarule_entry");
            fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
            fsp.setCustomParam("param_ifShowBaseDataProp", "true");
        } else {
            return;
        }
        if ("entryentity_fps_sensitive".equals(pageType) || "entryentity_fps".equals(pageType)) {
            getView().showForm(fsp);
        } else {
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];

            Set<String> idSet = new HashSet<>();
            // 获取现有字段！
            String id = null;
            String name = null;
            ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
            StringBuilder key = new StringBuilder();
            for (int index = 0; index < listRowCount; index++) {
                Object obj = getModel().getValue(idField, index);
                if (null != obj) {
                    id = (String) obj;
                    name = (String) getModel().getValue(nameField, index);
                    key.append(id).append("||").append(name);
                    if ("bddatarule_entry".equals(pageType)) {
                        DynamicObject value = (DynamicObject) getModel().getValue("bdentity", index);
                        String propEntity = value.getString("number");
                        key.append("||").append(propEntity);
                    }
                    ListSelectedRow listSelectedRow = new ListSelectedRow(key.toString(), false);
                    listSelectedRow.setName(name);
                    listSelectedRow.setNumber(id);
                    listSelectedRowCollection.add(listSelectedRow);
                    if (StringUtils.isNotEmpty(id)) {
                        idSet.add(id);
                    }
                    key.setLength(0);
                }
            }

            fsp.setCustomParam("paramEntityName", entityNum);
            fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
            fsp.setListSelectedRowCollection(listSelectedRowCollection);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            if (!CollectionUtils.isEmpty(idSet)) {
                fsp.getListFilterParameter().getQFilters()
                    .add(new QFilter("fieldid", "not in", idSet));
            }

            fsp.setShowTitle(true);
            fsp.setHasRight(true);
            getView().showForm(fsp);
        }
    }

    /**
     * Collects ids of schemes already in a scheme grid, skipping empty cells; an empty grid gives
     * an empty set.
     */
    private Set<String> getExcludeFpsIdSet(String entryentity_fps, String entryprop_fps) {
        int listRowCount = getModel().getEntryRowCount(entryentity_fps);
        if (0 == listRowCount) {
            return new HashSet<>(1);
        }
        Set<String> idSet = new HashSet<>(listRowCount);
        String id = null;
        for (int index = 0; index < listRowCount; index++) {
            Object obj = getModel().getValue(entryprop_fps, index);
            if (null != obj) {
                DynamicObject dyn = (DynamicObject) obj;
                if (null != dyn) {
                    id = dyn.getString("id");
                    if (StringUtils.isNotEmpty(id)) {
                        idSet.add(id);
                    }
                }
            }
        }
        return idSet;
    }

    /**
     * Empties the five trees and five detail grids, clears the filter grid and hides the detail
     * panels. As in resetEntryInfo, grid deletions run on the shared pool and are waited for; an
     * exception is logged.
     */
    private void clearTreeViewAndEntry() {
        try {
            TreeView allFuncPermTree = (TreeView)this.getControl("tree_allfunctionperm");
            allFuncPermTree.deleteAllNodes();
            TreeView funcPermTree = (TreeView)this.getControl("tree_funcperm");
            funcPermTree.deleteAllNodes();
            TreeView fieldPermTree = (TreeView)this.getControl("tree_fieldperm");
            fieldPermTree.deleteAllNodes();
            TreeView dataPermTree = (TreeView)this.getControl("tree_dataperm");
            dataPermTree.deleteAllNodes();
            TreeView dataRuleTree = (TreeView)this.getControl("tree_datarule");
            dataRuleTree.deleteAllNodes();
            Future<Void> submit = pool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    getModel().deleteEntryData("fieldperm_entry");
                    getModel().deleteEntryData("datarule_entry");
                    getModel().deleteEntryData("bddatarule_entry");
                    getModel().deleteEntryData("entryentity_fps_sensitive");
                    getModel().deleteEntryData("entryentity_fps");
                    return null;
                }
            });
            submit.get();
            clearDataPermFilterGrid();
            getView().setVisible(Boolean.FALSE, new String[] {"filtergrid_dataperm", "tab_datarule", "tab_fieldperm"});
        } catch (Exception e) {
            logger.error("UserDirectAssignPermMultiPlugin.clearTreeViewAndEntry error", e);
        }
    }

    /**
     * 业务属性数据规则 选中行的属性标识
     */
    private List<String> getDelBdDataRule() {
        // Property keys of the selected rows, one entry per row.
        EntryGrid eg = (EntryGrid) getControl("bddatarule_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            String bdPropKey = (String) getModel().getValue("bdpropkey", selectRow);
            data.add(bdPropKey);
        }
        return data;
    }

    /**
     * 数据规则 选中行的权限项ID，空行记为emptyRow
     */
    private List<String> getDelDataRule() {
        // The "emptyRow" marker keeps one entry per selected row, so a selection of only empty
        // rows still passes the non-empty check in someBeforeDoOper.
        EntryGrid eg = (EntryGrid) getControl("datarule_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject permItem = (DynamicObject) getModel().getValue("permitem", selectRow);
            if (permItem != null) {
                String permItemId = permItem.getString("id");
                data.add(permItemId);
            } else {
                data.add("emptyRow");
            }
        }
        return data;
    }

    /**
     * 字段权限方案 选中行的方案ID，空行记为emptyRow
     */
    private List<String> getDelFps(String fpsEntity, String fpsField) {
        EntryGrid eg = (EntryGrid) getControl(fpsEntity);
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject dyn = (DynamicObject) getModel().getValue(fpsField, selectRow);
            if (dyn != null) {
                String id = dyn.getString("id");
                data.add(id);
            } else {
                data.add("emptyRow");
            }
        }
        return data;
    }

    /**
     * 字段权限 选中行的字段编码
     */
    private List<String> getDelFieldPerm() {
        // Field numbers of the selected detail rows; afterDoOperation removes these keys from the
        // node's detail section.
        EntryGrid eg = (EntryGrid) getControl("fieldperm_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            String filedNum = (String) getModel().getValue("fieldperm_fieldnum", selectRow);
            data.add(filedNum);
        }
        return data;
    }

    /**
     * 维度分录 选中行的维度ID
     */
    private List<String> getSelectedDimEntry() {
        // Selected dimension ids as strings; for deletion someBeforeDoOper rebuilds the list after
        // the scope check.
        EntryGrid eg = (EntryGrid) getControl("dim_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            Long dimId = (Long) getModel().getValue("dimnum_id", selectRow);
            data.add(String.valueOf(dimId));
        }
        return data;
    }

    /**
     * Dispatches field edits. Reverting a refused edit writes the old value back, which fires this
     * handler again; the "skip" cache entry makes that second call return once. Each branch
     * updates the clicked dimension and node in the current map, the change sets and
     * datachangeflag.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (getPageCache().get("skip") != null) {
            getPageCache().remove("skip");
            return;
        }
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        String sourceKey = this.getPageCache().get("lastEntryRowClick");

        // Include-sub-org lives in the info string: part 1 is the value, part 2 flips on each
        // change. Example: "100,0,0, , , " checked becomes "100,1,1, , , "; unchecked again it is
        // "100,0,0, , , ".
        if ("includesuborg".equals(propName)) {
            boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("设置包含下级", "UserDirectAssignPermMultiPlugin_29", "bos-permission-formplugin"));
            if (setCancel) {
                getPageCache().put("skip", "true");
                getModel().setValue("includesuborg", oldValue, rowIndex);
                return;
            }

            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            boolean includeSub = (boolean) newValue;
            //维度授权信息的缓存
            Map<String, Map<String, String>> dimAssignInfo = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
            String dimType = (String) getModel().getValue("dimtype");
            Map<String, String> curDimTypeAssignInfo = dimAssignInfo.get(dimType);
            String dimId = String.valueOf(getModel().getValue(DIMNUM_ID, rowIndex));
            //某个维度的授权信息，逗号分隔，第二项为包含下级，第三项为包含下级是否有变更
            String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
            if (includeSub) {
                permInfoArr[1] = "1";
            } else {
                permInfoArr[1] = "0";
            }
            String includeSubChange = permInfoArr[2];
            if ("0".equals(includeSubChange)) {
                permInfoArr[2] = "1";
            } else {
                permInfoArr[2] = "0";
            }
            curDimTypeAssignInfo.put(dimId, String.join(",", permInfoArr));
            getPageCache().put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(dimAssignInfo));
            // The dimension stays in the change set even when a second toggle restores the
            // original value. The key is built from the edited row, not from the last clicked row.
            dimDataChangeSet.add(dimType + "|" + dimId);
            getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

            getModel().setValue("datachangeflag", true);
        } else if ("fieldperm_not_allow_query".equals(propName)) {
            boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
            if (setCancel) {
                getPageCache().put("skip", "true");
                getModel().setValue("fieldperm_not_allow_query", oldValue, rowIndex);
                return;
            }

            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();

            Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
            Map<String, Map<String, Map<String, String>>> dimCurFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curFieldPerm.get(sourceKey), Map.class);

            String nodeId = getPageCache().get("lastClickFieldPermNode");

            Map<String, Map<String, String>> nodeFieldPerm = dimCurFieldPerm.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
            Map<String, String> fpTypeFieldPerm = nodeFieldPerm.computeIfAbsent("pgcache_fieldpermdetail", k -> new LinkedHashMap<>(16));

            String fieldName = (String) getModel().getValue("fieldperm_fieldnum", rowIndex);
            boolean notAllowQuery = (Boolean) newValue;
            // Checked means control mode "10", unchecked "20"; not-allow-edit is set on in both
            // cases.
            String controlMode = notAllowQuery ? "10" : "20";
            String old = fpTypeFieldPerm.get(fieldName);
            if (StringUtils.isEmpty(old)) {
                // A field without an entry reuses a permission id found on another field of the
                // node. Example: with "f1|10|555" present, unchecking new field f2 stores
                // "f2|20|555".
                String fieldpermid = getFieldpermid(fpTypeFieldPerm);
                fpTypeFieldPerm.put(fieldName, fieldName + "|" + controlMode + "|" + fieldpermid);
            } else {
                String[] split = old.split("\\|", 3);
                if (null == split || !Objects.equals(3, split.length)) {
                    return;
                }
                split[1] = controlMode;
                fpTypeFieldPerm.put(fieldName, Strings.join(split, "|"));
            }
            getModel().setValue("fieldperm_not_allow_edit", true, rowIndex);

            changeFieldPermDimSet.add(sourceKey);
            getPageCache().put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
            dimDataChangeSet.add(sourceKey);
            getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
            curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
            getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
            getModel().setValue("datachangeflag", true);

        } else if ("fps".equals(propName)) {
            propertyChangeFP(newValue, oldValue, sourceKey, "pgcache_fps", "fps", rowIndex);
        } else if ("fps_sensitive".equals(propName)) {
            propertyChangeFP(newValue, oldValue, sourceKey, "pgcache_fpssensitive", "fps_sensitive", rowIndex);
        } else if ("permitem".equals(propName)) {
            // Moves a rule to the newly chosen item: the old item's entry is removed, and the new
            // item gets the row's rule id or, with no rule yet, a four-space placeholder and an
            // error entry "nodeId|itemId" that blocks save.
            DynamicObject newPermItem = (DynamicObject) newValue;
            DynamicObject oldPermItem = (DynamicObject) oldValue;
            EntryGrid eg = this.getControl("datarule_entry");
            int[] selectRows = eg.getSelectRows();

            boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
            if (setCancel) {
                getPageCache().put("skip", "true");
                getModel().setValue("permitem", oldValue, selectRows[0]);
                return;
            }

            if (newPermItem != null) {
                String nodeId = (String) getPageCache().get("lastClickDataRuleNode");
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String entityNum = nodeInfoArr[1];

                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
                Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
                Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();

                Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
                String dimSetting = curDataRule.get(sourceKey);

                Map<String, Map<String, Map<String, String>>> dimCurDataRule;
                if (StringUtils.isNotEmpty(dimSetting)) {
                    dimCurDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(dimSetting, Map.class);
                } else {
                    dimCurDataRule = new HashMap<>(16);
                }
                Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId, k -> new HashMap<>(16));
                Map<String, String> dataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_datarule", k -> new HashMap<>(16));

                boolean changeData = false;
                String newPermItemId = newPermItem.getString("id");
                String oldPermItemId = null;

                //先删掉原来的那个
                if (oldPermItem != null) {
                    oldPermItemId = oldPermItem.getString("id");
                    dataRuleDetail.remove(oldPermItemId);
                    changeData = true;
                }

                DynamicObject dataRule = (DynamicObject) getModel().getValue("datarule", rowIndex);
                if (dataRule != null) {
                    //更新缓存
                    Long dataRuleId = dataRule.getLong("id");
                    dataRuleDetail.put(newPermItemId, String.valueOf(dataRuleId));
                    changeData = true;
                } else {
                    dataRuleDetail.put(newPermItemId, "    ");
                    String[] selectedDimInfo = getSelectedDimInfo();
                    Map<String, Map<String, String>> oldSourceMap = dataRuleSettingErrorMap.get(sourceKey);
                    if (!CollectionUtils.isEmpty(oldSourceMap) && oldPermItemId != null) {
                        Map<String, String> oldDataMap = oldSourceMap.get("pgcache_datarule");
                        if (!CollectionUtils.isEmpty(oldDataMap)) {
                            oldDataMap.remove(nodeId + "|" + oldPermItemId);
                        }
                    }
                    String info = selectedDimInfo[1] + "|" + selectedDimInfo[0] + "|" + entityNum + "|" + newPermItemId;
                    dataRuleSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16))
                            .computeIfAbsent("pgcache_datarule", l -> new HashMap<>(16))
                            .put(nodeId + "|" + newPermItemId, info);
                    getPageCache().put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
                }

                if (changeData) {
                    changeDataRuleDimSet.add(sourceKey);
                    getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
                    dimDataChangeSet.add(sourceKey);
                    getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
                    getModel().setValue("datachangeflag", true);
                }

                curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
                getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));

                //更新视图
                getView().setEnable(Boolean.TRUE, selectRows[0], "datarule");
            } else if (oldPermItem != null) {
                String oldPermItemId = oldPermItem.getString("id");
                getModel().setValue("permitem", oldPermItemId, rowIndex);
            }
        } else if ("datarule".equals(propName)) {
            DynamicObject newDataRule = (DynamicObject) newValue;
            DynamicObject oldDataRule = (DynamicObject) oldValue;

            boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
            if (setCancel) {
                getPageCache().put("skip", "true");
                getModel().setValue("datarule", oldValue, rowIndex);
                return;
            }

            DynamicObject permItem = (DynamicObject) getModel().getValue("permitem", rowIndex);
            // A rule can be stored only when the row has a permission item; the rule id replaces
            // the item's previous value and clears its error entry.
            if (newDataRule != null && permItem != null) {
                String nodeId = (String) getPageCache().get("lastClickDataRuleNode");

                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
                Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
                Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();

                Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
                String dimSetting = curDataRule.get(sourceKey);

                Map<String, Map<String, Map<String, String>>> dimCurDataRule;
                if (StringUtils.isNotEmpty(dimSetting)) {
                    dimCurDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(dimSetting, Map.class);
                } else {
                    dimCurDataRule = new HashMap<>(16);
                }
                Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId, k -> new HashMap<>(16));
                Map<String, String> dataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_datarule", k -> new HashMap<>(16));

                Long dataRuleId = newDataRule.getLong("id");
                String permItemId = permItem.getString("id");
                //把原来的干掉
                dataRuleDetail.put(permItemId, String.valueOf(dataRuleId));
                //顺便把数据规则的错误缓存干掉
                Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
                if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
                    Map<String, String> curNodeError = curDimDataRuleError.get("pgcache_datarule");
                    if (!CollectionUtils.isEmpty(curNodeError)) {
                        curNodeError.remove(nodeId + "|" + permItemId);
                        getPageCache().put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
                    }
                }
                //改变的集合信息
                changeDataRuleDimSet.add(sourceKey);
                getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
                dimDataChangeSet.add(sourceKey);
                getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

                curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
                getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));

                getModel().setValue("datachangeflag", true);
            } else if (permItem != null && oldDataRule != null) {
                Long dataRuleId = oldDataRule.getLong("id");
                getModel().setValue("datarule", dataRuleId, rowIndex);
            }
        } else if ("bddatarule".equals(propName)) {
            DynamicObject newBdDataRule = (DynamicObject) newValue;
            DynamicObject oldBdDataRule = (DynamicObject) oldValue;

            boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
            if (setCancel) {
                getPageCache().put("skip", "true");
                getModel().setValue("bddatarule", oldValue, rowIndex);
                return;
            }

            if (newBdDataRule != null) {
                String nodeId = (String) getPageCache().get("lastClickDataRuleNode");

                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
                Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
                Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();

                Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
                String dimSetting = curDataRule.get(sourceKey);

                Map<String, Map<String, Map<String, String>>> dimCurDataRule;
                if (StringUtils.isNotEmpty(dimSetting)) {
                    dimCurDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(dimSetting, Map.class);
                } else {
                    dimCurDataRule = new HashMap<>(16);
                }
                Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId, k -> new HashMap<>(16));
                Map<String, String> bdDataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_bddatarule", k -> new HashMap<>(16));

                Long bdDataRuleId = newBdDataRule.getLong("id");
                String propKey = (String) getModel().getValue("bdpropkey", rowIndex);
                String entityNum = ((DynamicObject) getModel().getValue("bdentity", rowIndex)).getString("number");
                // Stored as "propKey|entityNumber|ruleId"; a zero rule id is not stored and the
                // dimension is not marked changed.
                if (propKey != null && bdDataRuleId != 0) {
                    bdDataRuleDetail.put(propKey, propKey + "|" + entityNum + "|" + bdDataRuleId);
                    Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
                    if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
                        Map<String, String> curNodeError = curDimDataRuleError.get("pgcache_bddatarule");
                        if (!CollectionUtils.isEmpty(curNodeError)) {
                            curNodeError.remove(nodeId + "|" + propKey);
                            getPageCache().put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
                        }
                    }

                    //改变的集合信息
                    changeDataRuleDimSet.add(sourceKey);
                    getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
                    dimDataChangeSet.add(sourceKey);
                    getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

                    curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
                    getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
                    getModel().setValue("datachangeflag", true);
                }
            } else if (oldBdDataRule != null) {
                String oldBdDataRuleId = oldBdDataRule.getString("id");
                getModel().setValue("bddatarule", oldBdDataRuleId, rowIndex);
            }
        } else if ("shownum".equals(propName)) {
            // Redraws the left tree from the type's cached data with or without numbers and caches
            // the new root under tree_allfunctionperm; the right tree is rebuilt for the batch
            // list or the single dimension.
            if (StringUtils.isEmpty(sourceKey)) {
                return;
            }
            // 重新构建功能权限树，并重建当前维度的功能权限右侧树
            String dimType = (String) getModel().getValue("dimtype");
            boolean showNum = (boolean) getModel().getValue("shownum");
            Map<String, Map<String, List<String>>> dataResource = (Map<String, Map<String, List<String>>>)
                    SerializationUtils.fromJsonString(getPageCache().getBigObject(dimType), Map.class);
            TreeView tv = this.getControl("tree_allfunctionperm");
            tv.deleteAllNodes();

            TreeNode rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getFuncPerm());
            rootNode.setIsOpened(true);
            tv.addNode(rootNode);

            funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

            getPageCache().putBigObject("tree_allfunctionperm", SerializationUtils.toJsonString(rootNode));

            String batchAssignFlag = getPageCache().get("batchAssignFlag");
            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
            if (StringUtils.isNotEmpty(batchAssignFlag)) {
                String beanStr = curFuncPerm.get("batchAssign");
                List<String> infos = null;
                if (StringUtils.isNotEmpty(beanStr)) {
                    infos = SerializationUtils.fromJsonStringToList(beanStr, String.class);
                }
                buildFuncPermRightTree("batchAssign", infos);
            } else {
                String[] arr = sourceKey.split("\\|");
                initFuncPermRightTree(null, assignPermCurInfoMap, arr[0], Long.valueOf(arr[1]));
            }

        } else if ("fieldpermsetup".equals(propName)) {

            //批量分配，不能查看右侧的配置信息，因此任何动作，都需要屏蔽掉
            String flagBatchAssign = getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                return;
            }

            getPageCache().remove("lastClickFieldPermNode");
            String lastClickPermTab = getPageCache().get("lastClickPermTab");
            if (!"tab_perm_fieldperm".equals(lastClickPermTab)) {
                return;
            }

            if (StringUtils.isEmpty(sourceKey)) {
                return;
            }

            boolean showSetup = (boolean) newValue;
            if (showSetup) {

                getModel().deleteEntryData("entryentity_fps_sensitive");
                getModel().deleteEntryData("entryentity_fps");
                getModel().deleteEntryData("fieldperm_entry");
                //先隐藏右侧界面
                getView().setVisible(false, "tab_fieldperm");

                List<String> nodes = new ArrayList<>(50);

                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
                String dimCurFuncPermStr = curFuncPerm.get(sourceKey);
                if (StringUtils.isEmpty(dimCurFuncPermStr)) {
                    rebuildTree("tree_fieldperm", nodes, false);
                    //如果没有功能权限，直接置空就好
                    return;
                }
                List<String> permDetailInfos = SerializationUtils.fromJsonStringToList(dimCurFuncPermStr, String.class);
                if (CollectionUtils.isEmpty(permDetailInfos)) {
                    rebuildTree("tree_fieldperm", nodes, false);
                    return;
                }

                Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
                String curDimFieldPermStr = curFieldPerm.get(sourceKey);
                if (StringUtils.isNotEmpty(curDimFieldPermStr)) {

                    Set<String> setupNodes = new HashSet<>(8);
                    Map<String, Map<String, Map<String, String>>> curDimFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curDimFieldPermStr, Map.class);
                    for (Map.Entry<String, Map<String, Map<String, String>>> fielPermDetail : curDimFieldPerm.entrySet()) {
                        Map<String, Map<String, String>> value = fielPermDetail.getValue();
                        if (CollectionUtils.isEmpty(value)) {
                            continue;
                        }
                        Map<String, String> pgcache_fpssensitive_map = value.get("pgcache_fpssensitive");
                        Map<String, String> pgcache_fps_map = value.get("pgcache_fps");
                        Map<String, String> pgcache_detail_map = value.get("pgcache_fieldpermdetail");

                        if (CollectionUtils.isEmpty(pgcache_fpssensitive_map)
                                && CollectionUtils.isEmpty(pgcache_fps_map)
                                && CollectionUtils.isEmpty(pgcache_detail_map)) {
                            continue;
                        }
                        setupNodes.add(fielPermDetail.getKey());
                    }
                    if (!CollectionUtils.isEmpty(setupNodes)) {
                        for (String setupNode : setupNodes) {
                            // One permission row per entity is enough, since rebuildTree without
                            // item leaves stops at entity nodes.
                            for (String permDetailInfo : permDetailInfos) {
                                String[] arr = permDetailInfo.split("    ");
                                String appId = arr[5];
                                String entityNum = arr[6];
                                String entityKey = "entity#" + entityNum + "@" + appId;
                                if (entityKey.equals(setupNode)) {
                                    nodes.add(permDetailInfo);
                                    break;
                                }
                            }
                        }
                    }
                }

                rebuildTree("tree_fieldperm", nodes, false);

                Search fieldPermSearch = this.getControl("fieldpermsearchap");
                fieldPermSearch.setSearchKey("");
                getPageCache().removeBigObject("fieldPermTreeSearchMode");

            } else {
                String fieldPermSearchMode = getPageCache().getBigObject("fieldPermTreeSearchMode");
                if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
                    //搜索状态的树，不进行初始化
                    return;
                }
                String[] arr = sourceKey.split("\\|");
                initFieldPermTree(arr[0], Long.valueOf(arr[1]));
            }

        } else if ("datapermsetup".equals(propName)) {

            //批量分配，不能查看右侧的配置信息，因此任何动作，都需要屏蔽掉
            String flagBatchAssign = getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                return;
            }

            String lastClickPermTab = getPageCache().get("lastClickPermTab");
            if (!"tab_perm_dataperm".equals(lastClickPermTab)) {
                return;
            }

            if (StringUtils.isEmpty(sourceKey)) {
                return;
            }

            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            assert assignPermCurInfoMap != null;
            needUpdateDataPermPageCache(sourceKey, assignPermCurInfoMap);

            getPageCache().remove("lastClickDataPermNode");

            boolean showSetup = (boolean) newValue;
            if (showSetup) {
                //把自己的右侧界面清理掉，别串了
                clearDataPermFilterGrid();
                //先隐藏右侧界面
                getView().setVisible(false, "filtergrid_dataperm");
                Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
                String dimCurFuncPermStr = curFuncPerm.get(sourceKey);

                List<String> nodes = new ArrayList<>(50);
                if (StringUtils.isEmpty(dimCurFuncPermStr)) {
                    rebuildTree("tree_dataperm", nodes, false);
                    //如果没有功能权限，直接置空就好
                    return;
                }
                List<String> permDetailInfos = SerializationUtils.fromJsonStringToList(dimCurFuncPermStr, String.class);
                if (CollectionUtils.isEmpty(permDetailInfos)) {
                    rebuildTree("tree_dataperm", nodes, false);
                    return;
                }

                Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
                String curDimDataPermStr = curDataPerm.get(sourceKey);

                if (StringUtils.isNotEmpty(curDimDataPermStr)) {
                    Map<String, String> dataPermDetail = (Map<String, String>) SerializationUtils.fromJsonString(curDimDataPermStr, Map.class);
                    Set<String> setupNodes = dataPermDetail.keySet();
                    if (!CollectionUtils.isEmpty(setupNodes)) {
                        for (String setupNode : setupNodes) {
                            for (String permDetailInfo : permDetailInfos) {
                                String[] arr = permDetailInfo.split("    ");
                                String appId = arr[5];
                                String entityNum = arr[6];
                                String entityKey = "entity#" + entityNum + "@" + appId;
                                if (entityKey.equals(setupNode)) {
                                    nodes.add(permDetailInfo);
                                    break;
                                }
                            }
                        }
                    }
                }

                rebuildTree("tree_dataperm", nodes, false);

                Search dataPermSearch = this.getControl("datapermsearchap");
                dataPermSearch.setSearchKey("");
                getPageCache().removeBigObject("dataPermTreeSearchMode");
            } else {
                String fieldPermSearchMode = getPageCache().getBigObject("dataPermTreeSearchMode");
                if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
                    //搜索状态的树，不进行初始化
                    return;
                }
                String[] arr = sourceKey.split("\\|");
                initDataPermTree(arr[0], Long.valueOf(arr[1]));
            }
        } else if ("datarulesetup".equals(propName)) {

            //批量分配，不能查看右侧的配置信息，因此任何动作，都需要屏蔽掉
            String flagBatchAssign = getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                return;
            }

            getPageCache().remove("lastClickDataRuleNode");

            String lastClickPermTab = getPageCache().get("lastClickPermTab");
            if (!"tab_perm_datarule".equals(lastClickPermTab)) {
                return;
            }

            if (StringUtils.isEmpty(sourceKey)) {
                return;
            }

            boolean showSetup = (boolean) newValue;
            if (showSetup) {

                getModel().deleteEntryData("datarule_entry");
                getModel().deleteEntryData("bddatarule_entry");
                //先隐藏右侧界面
                getView().setVisible(false, "tab_datarule");

                //需要把所有的权限树的节点信息取出来
                Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();

                List<String> nodes = new ArrayList<>(50);

                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
                String curDimDataPermStr = curDataRule.get(sourceKey);

                if (StringUtils.isNotEmpty(curDimDataPermStr)) {

                    Set<String> setupNodes = new HashSet<>(8);
                    Map<String, Map<String, Map<String, String>>> dataPermDetailMap = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curDimDataPermStr, Map.class);
                    for (Map.Entry<String, Map<String, Map<String, String>>> dataPermDetail : dataPermDetailMap.entrySet()) {
                        Map<String, Map<String, String>> value = dataPermDetail.getValue();
                        if (CollectionUtils.isEmpty(value)) {
                            continue;
                        }
                        Map<String, String> pgcache_datarule_map = value.get("pgcache_datarule");
                        Map<String, String> pgcache_bddatarule_map = value.get("pgcache_bddatarule");

                        if (CollectionUtils.isEmpty(pgcache_datarule_map)
                                && CollectionUtils.isEmpty(pgcache_bddatarule_map)) {
                            continue;
                        }
                        setupNodes.add(dataPermDetail.getKey());
                    }
                    if (!CollectionUtils.isEmpty(setupNodes)) {
                        Collection<String> values = allPermNodeInfoMap.values();
                        for (String value : values) {
                            String[] arr = value.split("    ");
                            String appId = arr[5];
                            String entityNum = arr[6];
                            String entityKey = "entity#" + entityNum + "@" + appId;
                            if (setupNodes.remove(entityKey)) {
                                nodes.add(value);
                                if (setupNodes.isEmpty()) {
                                    break;
                                }
                            }
                        }
                    }
                }

                rebuildTree("tree_datarule", nodes, false);
                Search dataRuleSearch = this.getControl("datarulesearchap");
                dataRuleSearch.setSearchKey("");
                getPageCache().removeBigObject("dataRuleTreeSearchMode");
            } else {
                String fieldPermSearchMode = getPageCache().getBigObject("dataRuleTreeSearchMode");
                if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
                    //搜索状态的树，不进行初始化
                    return;
                }

                String[] arr = sourceKey.split("\\|");
                initDataRuleTree(arr[0], Long.valueOf(arr[1]));
            }
        } else if ("user".equals(propName)) {
            if (oldValue == null) {
                return;
            }

            if (newValue == null) {
                getModel().setValue(propName, oldValue);
                getModel().setDataChanged(false);
            } else {
                Long newUserId = ((DynamicObject) newValue).getLong("id");

                FormShowParameter param = this.getView().getFormShowParameter();
                String pageId = this.getView().getPageId();
                String[] pageIdSplit = pageId.split("\\|");
                String oldUserId = pageIdSplit[2];
                pageIdSplit[2] = String.valueOf(newUserId);
                String newPageId = String.join("|", pageIdSplit);

                IFormView newFv = this.getView().getViewNoPlugin(newPageId);
                if (newFv != null) {
                    Tab tab = getView().getParentView().getParentView().getControl("_submaintab_");
                    if (tab != null) {
                        getModel().setValue("user", oldUserId);
                        getModel().setDataChanged(false);
                        this.getView().close();
                        tab.activeTab(newPageId);
                        getView().sendFormAction(getView().getParentView().getParentView());
                    }
                } else {
                    param.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    param.setPageId(newPageId);
                    StringBuilder sbErrorInfo = new StringBuilder();
                    //先释放老的锁
                    if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                        MutexHelper.release("bos_usergroup_user", "directassignmulti", oldUserId);
                        UserHelper.delEditingPermUserId(Lists.newArrayList(new String[] {oldUserId}));
                    }
                    //再申请新的锁
                    if (MutexHelper.require("bos_usergroup_user", newUserId, "directassignmulti", true, sbErrorInfo)) {
                        this.getView().setStatus(OperationStatus.EDIT);
                    } else {
                        this.getView().setStatus(OperationStatus.VIEW);
                    }

                    param.setCustomParam("paramUserId", String.valueOf(newUserId));
                    this.getView().showForm(param);
                }
            }
        }
    }

   // Returns the third "|"-separated segment of the first value that has exactly three segments.
   private static String getFieldpermid(Map<String,String> fpTypeFieldPerm) {
      String fieldpermid = "";
      for (Map.Entry<String, String> fpTypeFP : fpTypeFieldPerm.entrySet()) {
         String value = fpTypeFP.getValue();
         if (!StringUtils.isEmpty(value)) {
            String[] split = value.split("\\|");
            if (null != split && Objects.equals(3, split.length) && StringUtils.isNotEmpty(split[2])) {
               fieldpermid = split[2];
               break;
            }
         }
      }

      return fieldpermid;
   }

   /**
    * Adds the scheme chosen in a cell to the clicked node's list of the given kind, clears the
    * node's scheme error entry and marks the dimension changed; the current map is saved right
    * away.
    */
   private void propertyChangeFP(Object newValue, Object oldValue, String sourceKey, String pgcacheFpsKey, String entrypropFpsKey, int rowIndex) {
      DynamicObject newFps = (DynamicObject)newValue;
      DynamicObject oldFps = (DynamicObject)oldValue;
      if (null != newFps) {
         String nodeId = this.getPageCache().get("lastClickFieldPermNode");
         Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
         Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
         Set<String> changeFpsDimSet = this.assignPermCacheUtil.getChangeFpsDimSet();
         Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = this.assignPermCacheUtil.getFPSettingErrorMap();
         Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");
         String dimSetting = curFP.get(sourceKey);
         Map<String, Map<String, Map<String, String>>> dimCurFP;
         if (StringUtils.isNotEmpty(dimSetting)) {
            dimCurFP = (Map)SerializationUtils.fromJsonString(dimSetting, Map.class);
         } else {
            dimCurFP = new HashMap<>(16);
         }

         Map<String, Map<String, String>> nodeFP = dimCurFP.computeIfAbsent(nodeId, (k) -> {
            return new HashMap<>(16);
         });
         Map<String, String> fpDetail = nodeFP.computeIfAbsent(pgcacheFpsKey, (k) -> {
            return new HashMap<>(16);
         });
         String fpsIdStr = newFps.getString("id");
         fpDetail.put(fpsIdStr, fpsIdStr);
         Map<String, Map<String, String>> curDimFpsError = fpSettingErrorMap.get(sourceKey);
         if (!CollectionUtils.isEmpty(curDimFpsError)) {
            Map<String, String> curNodeError = curDimFpsError.get(pgcacheFpsKey);
            if (!CollectionUtils.isEmpty(curNodeError)) {
               curNodeError.remove(nodeId);
               this.getPageCache().put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));
            }
         }

         changeFpsDimSet.add(sourceKey);
         this.getPageCache().put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
         dimDataChangeSet.add(sourceKey);
         this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
         curFP.put(sourceKey, SerializationUtils.toJsonString(dimCurFP));
         this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
         this.getModel().setValue("datachangeflag", true);
      } else {
         if (null != oldFps) {
            // Clearing the value restores the previous field permission scheme.
            Long fpdId = oldFps.getLong("id");
            this.getModel().setValue(entrypropFpsKey, fpdId, rowIndex);
            return;
         }

         return;
      }
   }

   /**
    * Filters a tree by entity: a row matches when its name contains the text, or, with numbers
    * shown, its number equals the text, since && binds before ||. Results are cached as the tree's
    * search mode and the tree is rebuilt from them; blank text restores the normal tree. Searches
    * need a clicked row, and field, data and rule searches do nothing in batch mode.
    */
   @Override
   public void search(SearchEnterEvent evt) {
      Search source = (Search)evt.getSource();
      String key = source.getKey();
      String text = evt.getText();
      String sourceKey = this.getPageCache().get("lastEntryRowClick");
      if (sourceKey == null) {
         return;
      }

      boolean showNum = (Boolean)this.getModel().getValue("shownum");
      // The left-tree search expands each matching entity into all its assignable item rows, so
      // selecting the root afterwards adds exactly these rows.
      if ("searchap".equals(key)) {
         if (StringUtils.isBlank(text)) {
            this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");
            TreeView tv = (TreeView)this.getControl("tree_allfunctionperm");
            String dimType = (String)this.getModel().getValue("dimtype");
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
               if (entityName.contains(text) || showNum && entityNum.equals(text)) {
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
            this.rebuildTree("tree_allfunctionperm", searchInfos, true);
         }
      } else if ("userfuncpermsearchap".equals(key)) {
         // In batch mode the assigned-permission search works on the batch list.
         String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
         if (StringUtils.isNotEmpty(flagBatchAssign)) {
            sourceKey = "batchAssign";
         }

         if (StringUtils.isBlank(text)) {
            this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");
            TreeView tv = (TreeView)this.getControl("tree_funcperm");
            tv.deleteAllNodes();
            Map<String, Map<String, List<String>>> dataResource = (Map)SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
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
               String entityName = arr[7];
               String entityNum = arr[6];
               if (entityName.contains(text) || showNum && entityNum.equals(text)) {
                  searchInfos.add(value);
               }
            }

            this.getPageCache().putBigObject("userFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
            this.rebuildTree("tree_funcperm", searchInfos, true);
         }
      } else if ("fieldpermsearchap".equals(key)) {
         String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
         if (StringUtils.isNotEmpty(flagBatchAssign)) {
            return;
         }

         // Field and rule searches also drop the clicked node and empty and hide the detail grids
         // after rebuilding.
         this.getPageCache().remove("lastClickFieldPermNode");
         if (StringUtils.isBlank(text)) {
            this.getPageCache().removeBigObject("fieldPermTreeSearchMode");
            String[] arr = sourceKey.split("\\|");
            this.initFieldPermTree(arr[0], Long.valueOf(arr[1]));
            this.getModel().setValue("fieldpermsetup", false);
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
               String entityName = arr[7];
               String entityNum = arr[6];
               if (entityName.contains(text) || showNum && entityNum.equals(text)) {
                  searchInfos.add(value);
               }
            }

            this.getPageCache().putBigObject("fieldPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
            this.rebuildTree("tree_fieldperm", searchInfos, false);
            this.getModel().setValue("fieldpermsetup", false);
         }

         this.getModel().deleteEntryData("fieldperm_entry");
         this.getModel().deleteEntryData("entryentity_fps");
         this.getModel().deleteEntryData("entryentity_fps_sensitive");
         this.getView().setVisible(Boolean.FALSE, new String[]{"tab_fieldperm"});
      } else if ("datapermsearchap".equals(key)) {
         String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
         if (StringUtils.isNotEmpty(flagBatchAssign)) {
            return;
         }

         Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
         this.needUpdateDataPermPageCache(null, assignPermCurInfoMap);
         this.getPageCache().remove("lastClickDataPermNode");
         if (StringUtils.isBlank(text)) {
            this.getPageCache().removeBigObject("dataPermTreeSearchMode");
            // If setup was on, switching it off lets propertyChanged rebuild the tree; otherwise
            // the tree is rebuilt here from the source-key data.
            boolean setup = (Boolean)this.getModel().getValue("datapermsetup");
            if (setup) {
               this.getModel().setValue("datapermsetup", false);
            } else {
               TreeView tv = (TreeView)this.getControl("tree_dataperm");
               tv.deleteAllNodes();
               Map<String, Map<String, List<String>>> dataResource = (Map)SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
               TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
               rootNode.setIsOpened(true);
               tv.addNode(rootNode);
               this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
            }
         } else {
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
               String entityName = arr[7];
               String entityNum = arr[6];
               if (entityName.contains(text) || showNum && entityNum.equals(text)) {
                  searchInfos.add(value);
               }
            }

            this.getPageCache().putBigObject("dataPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
            this.rebuildTree("tree_dataperm", searchInfos, false);
            this.getModel().setValue("datapermsetup", false);
         }

         this.clearDataPermFilterGrid();
         this.getView().setVisible(Boolean.FALSE, new String[]{"filtergrid_dataperm"});
      } else if ("datarulesearchap".equals(key)) {
         String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
         if (StringUtils.isNotEmpty(flagBatchAssign)) {
            return;
         }

         this.getPageCache().remove("lastClickDataRuleNode");
         if (StringUtils.isBlank(text)) {
            this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");
            String[] arr = sourceKey.split("\\|");
            this.initDataRuleTree(arr[0], Long.valueOf(arr[1]));
            this.getModel().setValue("datarulesetup", false);
         } else {
            Map<String, String> allPermNodeInfoMap = this.funcPermTreeUtil.getAllPermNodeInfoMap();
            Collection<String> values = allPermNodeInfoMap.values();
            List<String> searchInfos = new ArrayList<>(100);

            for (String value : values) {
               String[] arr = value.split("    ");
               String entityName = arr[7];
               String entityNum = arr[6];
               if (entityName.contains(text) || showNum && entityNum.equals(text)) {
                  searchInfos.add(value);
               }
            }

            this.getPageCache().putBigObject("dataRuleTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
            this.rebuildTree("tree_datarule", searchInfos, false);
            this.getModel().setValue("datarulesetup", false);
         }

         this.getModel().deleteEntryData("datarule_entry");
         this.getModel().deleteEntryData("bddatarule_entry");
         this.getView().setVisible(Boolean.FALSE, new String[]{"tab_datarule"});
      }

   }

   /**
    * Builds cloud, app and entity nodes, plus item leaves when funcPermTree is true, from
    * ten-field rows; entity-level rows suffice without leaves. Names come from funcPermTreeUtil
    * maps, falling back to ids, with "(number)" appended when numbers are shown and "NotFound" for
    * a missing number. Cloud and app nodes are found again with getTreeNode, so rows of one cloud
    * or app need not be adjacent.
    */
   private void rebuildTree(String treeView, List<String> searchInfos, boolean funcPermTree) {
      TreeNode rootNode = null;
      TreeView tv = null;
      switch (treeView) {
         case "tree_allfunctionperm":
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getFuncPerm());
            rootNode.setIsOpened(true);
            tv = (TreeView)this.getControl("tree_allfunctionperm");
            break;
         case "tree_funcperm":
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
            rootNode.setIsOpened(true);
            tv = (TreeView)this.getControl("tree_funcperm");
            break;
         case "tree_fieldperm":
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
            rootNode.setIsOpened(true);
            tv = (TreeView)this.getControl("tree_fieldperm");
            break;
         case "tree_dataperm":
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
            rootNode.setIsOpened(true);
            tv = (TreeView)this.getControl("tree_dataperm");
            break;
         case "tree_datarule":
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
            rootNode.setIsOpened(true);
            tv = (TreeView)this.getControl("tree_datarule");
            break;
         default:
            return;
      }

      tv.deleteAllNodes();
      tv.addNode(rootNode);
      Map<String, String> cloudNameMap = this.funcPermTreeUtil.getCloudNameMap();
      Map<String, String> appNameMap = this.funcPermTreeUtil.getAppNameMap();
      Map<String, String> entityNumNameMap = this.funcPermTreeUtil.getEntityNumNameMap();
      Map<String, String> permItemIdNameMap = this.funcPermTreeUtil.getPermItemIdNameMap();
      boolean showNum = (Boolean)this.getModel().getValue("shownum");
      if (!CollectionUtils.isEmpty(searchInfos)) {
         String lastKey = "";
         String lastEntityNode = "";
         TreeNode cloudNode = null;
         TreeNode appNode = null;
         TreeNode entityNode = null;
         String entityNodeId = "";

         for (String searchInfo : searchInfos) {
            String[] arr = searchInfo.split("    ");
            String cloudId = arr[2];
            // Rows with this cloud id are left out of every rebuilt tree.
            if ("2HGKCE94QELW".equals(cloudId)) {
               continue;
            }

            String appId = arr[5];
            String entityNum = arr[6];
            String curKey = cloudId + '_' + appId + '_' + entityNum;
            if (!lastKey.equals(curKey)) {
               lastKey = curKey;
               String cloudNodeId = "cloud#" + cloudId;
               cloudNode = rootNode.getTreeNode(cloudNodeId);
               if (cloudNode == null) {
                  String cloudName = cloudNameMap.get(cloudId);
                  if (StringUtils.isEmpty(cloudName)) {
                     cloudName = cloudId;
                  }

                  if (showNum) {
                     String cloudNumber = StringUtils.isEmpty(arr[1]) ? "NotFound" : arr[1];
                     cloudName = cloudName + '(' + cloudNumber + ')';
                  }

                  cloudNode = new TreeNode("-1", cloudNodeId, cloudName);
                  cloudNode.setIsOpened(true);
                  rootNode.addChild(cloudNode);
               }

               String appNodeId = "app#" + appId;
               appNode = cloudNode.getTreeNode(appNodeId);
               if (appNode == null) {
                  String appName = appNameMap.get(appId);
                  if (StringUtils.isEmpty(appName)) {
                     appName = appId;
                  }

                  if (showNum) {
                     String appNumber = StringUtils.isEmpty(arr[4]) ? "NotFound" : arr[4];
                     appName = appName + '(' + appNumber + ')';
                  }

                  appNode = new TreeNode(cloudNodeId, appNodeId, appName);
                  appNode.setIsOpened(true);
                  cloudNode.addChild(appNode);
               }

               entityNodeId = "entity#" + entityNum + '@' + appId;
               if (!lastEntityNode.equals("") && lastEntityNode.equals(entityNodeId) && funcPermTree) {
                  continue;
               }

               lastEntityNode = entityNodeId;
               entityNode = appNode.getTreeNode(entityNodeId);
               if (entityNode == null) {
                  String entityName = entityNumNameMap.get(entityNum);
                  // Example: entity E9 without a cached name shows as "E9(NotFound)" when numbers
                  // are shown.
                  if (StringUtils.isEmpty(entityName)) {
                     entityName = entityNum;
                     entityNum = "NotFound";
                  }

                  if (showNum) {
                     entityName = entityName + '(' + entityNum + ')';
                  }

                  entityNode = new TreeNode(appNodeId, entityNodeId, entityName);
                  if (null != appNode) {
                     appNode.addChild(entityNode);
                  }
               }
            }

            if (funcPermTree) {
               String permItemId = arr[9];
               // Leaf ids look like "permitem#P1@E1|A1": item id, then entity number and app id.
               String permItemNodeId = "permitem#" + permItemId + '@' + arr[6] + '|' + appId;
               String permItemName = permItemIdNameMap.get(permItemId);
               String permItemNumber = arr[8];
               if (StringUtils.isEmpty(permItemName)) {
                  permItemName = permItemNumber;
                  permItemNumber = "NotFound";
               }

               if (showNum) {
                  permItemName = permItemName + '(' + permItemNumber + ')';
               }

               TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, permItemName);
               if (null != entityNode) {
                  entityNode.addChild(permItemNode);
               }
            }
         }
      }

   }
	
	/**
	 * Restricts lists opened from basedata fields. For the user field a cached QFilter, or else a
	 * cached id list, is added to the base filters and replaces the list filter. The item list
	 * offers only the clicked entity's items not used in another rule row; the two rule lists
	 * offer detail rules of the clicked entity or of the property's entity.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Object source = evt.getSource();
		if (source instanceof BasedataEdit) {
			BasedataEdit bd = (BasedataEdit) source;
			String fieldKey = bd.getFieldKey();
			String nodeId = (String) getPageCache().get("lastClickDataRuleNode");
			String entityNum = "";
			if (StringUtils.isNotEmpty(nodeId)) {
				String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
				entityNum = nodeInfoArr[1];
			}
			if ("user".equals(fieldKey)) {
				// 排除机器人和管理员
				List<QFilter> qList = new ArrayList(10);
				QFilter qFilter = new QFilter("id", "!=", Long.valueOf(1L));
				qList.add(qFilter);
				qList.add(new QFilter("id", "not in", PermCommonUtil.getRobotIds()));
				((ListShowParameter) evt.getFormShowParameter())
						.setListFilterParameter(new ListFilterParameter(qList, null));
				evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.valueOf(true));
				if ((evt.getFormShowParameter() instanceof ListShowParameter)) {
					// 使用缓存中自定义的人员过滤条件
					String userQFilterCache = (String) getPageCache().get("CustomQFilter_UserIds");
					if (StringUtils.isNotEmpty(userQFilterCache)) {
						QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
						qList.add(userQFilter);
						((ListShowParameter) evt.getFormShowParameter())
								.setListFilterParameter(new ListFilterParameter(qList, null));
						return;
					}
					// 使用缓存中自定义的人员id列表
					String customUserIds = (String) getPageCache().get("CustomFilter_UserIds");
					if (StringUtils.isNotEmpty(customUserIds)) {
						List<String> strUserIdList = SerializationUtils.fromJsonString(customUserIds, List.class);
						List<Long> userIdList = new ArrayList<Long>(strUserIdList.size());
						for (Object strUserId : strUserIdList) {
							userIdList.add(Long.parseLong(strUserId.toString()));
						}
						qList.add(new QFilter("id", "in", userIdList));
						((ListShowParameter) evt.getFormShowParameter())
								.setListFilterParameter(new ListFilterParameter(qList, null));
						return;
					}
				}
			} else if ("permitem".equals(fieldKey)) {
				Set<String> permItems = new HashSet(EntityMetadataCache.getPermissionItems(entityNum));

				EntryGrid eg = (EntryGrid) getControl("datarule_entry");
				DynamicObject[] col = eg.getEntryData().getDataEntitys();
				for (DynamicObject o : col) {
					if (o != null) {
						permItems.remove(o.getString("permitem_id"));
					}
				}

				List<QFilter> qList = new ArrayList();
				QFilter q = new QFilter("id", "in", permItems);
				qList.add(q);
				((ListShowParameter) evt.getFormShowParameter())
						.setListFilterParameter(new ListFilterParameter(qList, null));
			} else if ("datarule".equals(fieldKey)) {
				List<QFilter> qList = new ArrayList();
				QFilter q1 = new QFilter("isdetail", "=", "1");
				qList.add(q1);
				QFilter q3 = new QFilter("entity", "=", entityNum);
				qList.add(q3);
				((ListShowParameter) evt.getFormShowParameter())
						.setListFilterParameter(new ListFilterParameter(qList, null));
			} else if ("bddatarule".equals(fieldKey)) {
				List<QFilter> qList = new ArrayList();
				QFilter q1 = new QFilter("isdetail", "=", "1");
				qList.add(q1);
				int index = getModel().getEntryCurrentRowIndex("bddatarule_entry");
				DynamicObject bdObj = (DynamicObject) getModel().getValue("bdentity", index);
				if (bdObj == null) {
					return;
				}
				String bdPropEntNum = bdObj.getPkValue().toString();
				QFilter q3 = new QFilter("entity", "=", bdPropEntNum);
				qList.add(q3);
				((ListShowParameter) evt.getFormShowParameter())
						.setListFilterParameter(new ListFilterParameter(qList, null));
			}
		}
	}

	/**
	 * Quick-add of a rule passes the target entity as DataRule_treeSelected: the clicked node's
	 * entity for item rules, the property's entity for property rules. A clicked data-rule node is
	 * required.
	 */
	@Override
	public void beforeQuickAddNew(BeforeQuickAddNewEvent evt) {
		Object source = evt.getSource();
		if ((source instanceof BasedataEdit)) {
			BasedataEdit bd = (BasedataEdit) source;
			String fieldKey = bd.getFieldKey();
			String nodeId = (String) getPageCache().get("lastClickDataRuleNode");
			String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);

			String entityNum = nodeInfoArr[1];
			if ("datarule".equals(fieldKey)) {
				evt.getShowParameter().getCustomParams().put("DataRule_treeSelected", entityNum);
			} else if ("bddatarule".equals(fieldKey)) {
				int index = getModel().getEntryCurrentRowIndex("bddatarule_entry");
				DynamicObject bdObj = (DynamicObject) getModel().getValue("bdentity", index);
				if (bdObj == null) {
					return;
				}
				String bdPropEntNum = bdObj.getPkValue().toString();
				evt.getShowParameter().getCustomParams().put("DataRule_treeSelected", bdPropEntNum);
			}
		}
	}

	/**
	 * Unsaved changes, by flag or change set, cancel the close and ask for confirmation; Yes
	 * arrives in confirmCallBack as continue_close and releases the locks. Without changes the
	 * locks are released right away.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
		boolean dataChange = (Boolean) getModel().getValue("datachangeflag");
		if (dataChange || !dimDataChangeSet.isEmpty()) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？",
					"UserDirectAssignPermMultiPlugin_31", "bos-permission-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBacks);
			e.setCancel(true);
		} else {
			release();
		}
	}

	/**
	 * Copies the filter grid of the last clicked data-permission node into one dimension's current
	 * data permissions. Skips when the old data rule is off, no node is clicked, or the key is a
	 * batch list. Validation success clears an earlier error for the node; failure records
	 * "dimTypeName|dimName|entityName|message". An empty condition is stored as a single space,
	 * and the dimension is marked changed whenever the guards pass.
	 */
	private void needUpdateDataPermPageCache(String sourceKey,
			Map<String, Map<String, String>> assignPermCurInfoMap) {
		if (!hasEnableOldDataRule) {
			return;
		}
		String lastClickDataPermNode = (String) getPageCache().get("lastClickDataPermNode");
		// 权限项界面当前没有选中的列表项
		if (StringUtils.isEmpty(lastClickDataPermNode)) {
			return;
		}
		// 如果参数中的维度缓存key为空，则从页面缓存中获取上次点击的缓存key
		if (StringUtils.isEmpty(sourceKey)) {
			sourceKey = (String) getPageCache().get("lastEntryRowClick");
		}
		// 没有维度缓存key或不是单个维度时，页面不进行任何处理
        if (sourceKey == null || sourceKey.contains(",")) {
            return;
        }

		if (assignPermCurInfoMap == null) {
			assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
		}

		// 获取当前分配维度数据权限分配缓存
		Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
        Map<String, String> dimCurDataPerm = SerializationUtils.fromJsonString(curDataPerm.get(sourceKey), Map.class);

		// 分配维度变更权限集合缓存数据
		Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
		// 数据权限变更的维度
		Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();

		// 权限设置错误信息缓存
		Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();

		// 从控件模型中获取过滤控件
		FilterGrid filterGrid = (FilterGrid) getControl("filtergrid_dataperm");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
		
		String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", lastClickDataPermNode);
		String entityNumber = nodeInfoArr[1];
		boolean errorSettingChange = false;
		Map<String, String> entityDataPermSettingError = dataPermSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16));
		Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
		try {
			PermCommonUtil.validateFilterCondition(entityNumber, fc);
			// 校验成功，可能需要删除之前的数据权限设置错误数据
			if (entityDataPermSettingError.containsKey(lastClickDataPermNode)) {
				entityDataPermSettingError.remove(lastClickDataPermNode);
				if (CollectionUtils.isEmpty(entityDataPermSettingError)) {
					dataPermSettingErrorMap.remove(sourceKey);
				}
				errorSettingChange = true;
			}
		} catch (Exception e) {
			// 校验失败，记录到数据权限错误信息中
			Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
			String message = e.getMessage();
			String dimName = dimInfoMap.get(sourceKey).split(",")[1];
            String dimTypeName = ((Tab)getControl("dimtab")).getCurrentTab().split("\\|")[1];
			String entityName = entityNumNameMap.get(entityNumber);
			entityDataPermSettingError.put(lastClickDataPermNode, String.join("|", dimTypeName, dimName, entityName, message));
			errorSettingChange = true;
		}

		List<SimpleFilterRow> filterRowList = fc.getFilterRow();
		String newValue = " ";
		if (!CollectionUtils.isEmpty(filterRowList)) {
			newValue = SerializationUtils.toJsonString(fc);
		}

		dimCurDataPerm.put(lastClickDataPermNode, newValue);
		curDataPerm.put(sourceKey, SerializationUtils.toJsonString(dimCurDataPerm));

		// 更新分配维度当前数据权限
		getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));

		Map<String, String> newCacheData = new HashMap(16);
		changeDataPermDimSet.add(sourceKey);
		newCacheData.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));

		dimDataChangeSet.add(sourceKey);
		newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        if (errorSettingChange) {
        	newCacheData.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
        }
		getPageCache().put(newCacheData);
	}

	/**
	 * Nothing to clear when the old data rule is off, since the grid belongs to the hidden old
	 * data-permission tab.
	 */
	private void clearDataPermFilterGrid() {
		if (!hasEnableOldDataRule) {
			return;
		}
		FilterGrid filterGrid = (FilterGrid) getControl("filtergrid_dataperm");
        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);
		// 先设置空的过滤条件，再设置null以清空filtergrid上的过滤条件
		filterCondition = null;
		filterGrid.SetValue(filterCondition);
	}
	
	/**
	 * After a successful save, updates the info of each changed dimension with ids returned by the
	 * job: the include-sub change flag returns to 0, the function id is filled only into an empty
	 * slot, and field and data ids are replaced when returned. Example: "100,1,1,u1, , " with
	 * field id f2 returned becomes "100,1,0,u1,f2, ".
	 */
	private void fillDimUserPermInfo(Map<String, Map<String, String>> updateDimUserPermMap) {
		// 分配维度变更权限集合缓存数据
		Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
		
		Map<String, String> funcPermUpdateInfo = updateDimUserPermMap.get("tree_funcperm");
		Map<String, String> fieldPermUpdateInfo = updateDimUserPermMap.get("tree_fieldperm");
		Map<String, String> dataPermUpdateInfo = updateDimUserPermMap.get("tree_dataperm");
		
		// 从页面缓存中获取当前已经直接分配的维度信息：维度类型-》维度-》分配信息
		Map<String, Map<String, String>> userDirectAssignDim = SerializationUtils.fromJsonString(
				(String) this.getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
		for (String sourceKey : dimDataChangeSet) {
			// 维度信息
			String[] dimInfo = sourceKey.split("\\|");
			String dimType = dimInfo[0];
			String dimId = dimInfo[1];
			// 获取当前维度类型下的分配权限信息
			Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);
			// 获取之前分配信息
			String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
			// 直接分配标识为0
			permInfoArr[2] = "0";
			String userPermId = permInfoArr[3];
			// 如果为空，就把功能权限id填入
			if (StringUtils.isEmpty(userPermId)) {
				userPermId = funcPermUpdateInfo.get(sourceKey);
				permInfoArr[3] = userPermId;
			}
			// 字段权限
			String userFieldPermId = fieldPermUpdateInfo.get(sourceKey);
			if (StringUtils.isNotNull(userFieldPermId)) {
				permInfoArr[4] = userFieldPermId;
			}
			// 数据权限
			String userDataPermId = dataPermUpdateInfo.get(sourceKey);
			if (StringUtils.isNotNull(userDataPermId)) {
				permInfoArr[5] = userDataPermId;
			}
			curDimTypeAssignInfo.put(dimId, String.join(",", permInfoArr));
		}
		// 清空数据修改标识
		this.getModel().setValue("datachangeflag", false);
		// 更新页面缓存中分配的维度信息
		getPageCache().put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
	}

	/**
	 * 保存后清除缓存
	 */
	private void clearCacheAfterSave() {
		// 数据变更情况
		Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();

		// 被新分配的维度
		Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
		// 被取消分配的维度
		Set<String> removeDimSet = assignPermCacheUtil.getRemoveDimSet();
		// 变更字段权限的维度
		Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
		// 取消分配字段权限的维度
		Set<String> removeFieldPermDimSet = assignPermCacheUtil.getRemoveFieldPermDimSet();
		// 变更Fps的维度
		Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
		// 取消Fps的维度
		Set<String> removeFpsDimSet = assignPermCacheUtil.getRemoveFpsDimSet();
		// 变更数据权限的维度
		Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
		// 取消数据权限的维度
		Set<String> removeDataPermDimSet = assignPermCacheUtil.getRemoveDataPermDimSet();
		// 变更数据规则的维度
		Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
		// 取消数据规则的维度
		Set<String> removeDataRuleDimSet = assignPermCacheUtil.getRemoveDataRuleDimSet();
		// Every change and remove set is emptied and saved so the next save starts clean. Original
		// and current maps shrink to the selection: function entries keep each key of
		// lastEntryRowClick, while field, data and rule entries keep only a single clicked key and
		// are emptied in batch mode. Other dimensions are read from the database again when next
		// shown; CacheMrg.clearAllCache runs last.
		Map<String, String> newDataCache = new HashMap<>(16);

		// 原缓存Map,保存后清空
		Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
		// 当前缓存Map
		Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();

		// ==============================清除细粒度更新缓存,为下次保存做准备=============================
		// 数据变更,跟具体的维度有关
		dimDataChangeSet.clear();
		newDataCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
		// 新分配维度
		addDimSet.clear();
		newDataCache.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
		// 取消分配维度
		removeDimSet.clear();
		newDataCache.put("removeDimSet", SerializationUtils.toJsonString(removeDimSet));
		Map<String, String> temp = new HashMap<>(16);
		// Example: "bos_org|100,bos_org|300" keeps the function entries of both dimensions as new
		// originals.
		String sourceKey = this.getPageCache().get("lastEntryRowClick");
		if (!StringUtils.isEmpty(sourceKey)) {
			Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");
			String[] sourceKeyArr = sourceKey.split(",");
			temp = new HashMap<>(sourceKeyArr.length);
			for (String rowInfo : sourceKeyArr) {
				temp.put(rowInfo, curPermMap.get(rowInfo));
			}
		}
		Map<String, String> oriPerm = assignPermOriInfoMap.get("tree_funcperm");
		oriPerm.clear();
		Map<String, String> curPerm = assignPermCurInfoMap.get("tree_funcperm");
		curPerm.clear();
		// 只更新当前选中行的功能权限缓存信息
		oriPerm.putAll(temp);
		curPerm.putAll(temp);
		// ========================字段功能权限========================
		// 变更字段权限
		changeFieldPermDimSet.clear();
		newDataCache.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
		// 删除字段权限
		removeFieldPermDimSet.clear();
		newDataCache.put("removeFieldPermDimSet", SerializationUtils.toJsonString(removeFieldPermDimSet));
		// 变更条目权限
		changeFpsDimSet.clear();
		newDataCache.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
		// 删除条目权限
		removeFpsDimSet.clear();
		newDataCache.put("removeFpsDimSet", SerializationUtils.toJsonString(removeFpsDimSet));
		String flagBatchAssign = this.getPageCache().get("batchAssignFlag");

		Map<String, String> oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
		oriFieldPerm.clear();
		Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
		if (StringUtils.isEmpty(flagBatchAssign)) {
			String curDimCurFieldPermStr = curFieldPerm.get(sourceKey);
			// 只更新当前选中行的字段权限缓存信息
			curFieldPerm.clear();
			if (StringUtils.isNotEmpty(curDimCurFieldPermStr)) {
				curFieldPerm.put(sourceKey, curDimCurFieldPermStr);
				oriFieldPerm.put(sourceKey, curDimCurFieldPermStr);
			}
		} else {
			curFieldPerm.clear();
		}

		// ========================数据功能权限========================
		// 变更数据权限
		changeDataPermDimSet.clear();
		newDataCache.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
		// 删除数据权限
		removeDataPermDimSet.clear();
		newDataCache.put("removeDataPermDimSet", SerializationUtils.toJsonString(removeDataPermDimSet));

		Map<String, String> oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
		oriDataPerm.clear();
		Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
		if (StringUtils.isEmpty(flagBatchAssign)) {
			String curDimDataPermStr = curDataPerm.get(sourceKey);
			if (StringUtils.isNotEmpty(curDimDataPermStr)) {
				// key=nodeId
				// value=ruleId
				Map<String, String> nodeDataPermMap = (Map) SerializationUtils.fromJsonString(curDimDataPermStr, Map.class);
				// 只更新当前选中行的数据缓存信息
				// 当前
				curDataPerm.clear();
				curDataPerm.put(sourceKey, SerializationUtils.toJsonString(nodeDataPermMap));
				// 原始
				Set<String> curDataPermDetail = new HashSet<>(16);
				for (Map.Entry<String, String> dataPerm : nodeDataPermMap.entrySet()) {
					// nodeId=entity#appId#entityNum
					String nodeId = dataPerm.getKey();
					String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
					String appId = nodeInfoArr[0];
					String entityNum = nodeInfoArr[1];
					// ruleId
					String rule = dataPerm.getValue();
					curDataPermDetail.add(appId + "|" + entityNum + "|" + rule);
				}
				oriDataPerm.put(sourceKey, SerializationUtils.toJsonString(curDataPermDetail));
			}
		} else {
			curDataPerm.clear();
		}

		// ========================数据规则========================
		// 变更数据规则
		changeDataRuleDimSet.clear();
		newDataCache.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
		// 删除数据规则
		removeDataRuleDimSet.clear();
		newDataCache.put("removeDataRuleDimSet", SerializationUtils.toJsonString(removeDataRuleDimSet));

		Map<String, String> oriDataRule = assignPermOriInfoMap.get("tree_datarule");
		oriDataRule.clear();
		Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
		if (StringUtils.isEmpty(flagBatchAssign)) {
			String curDimDataRuleStr = curDataRule.get(sourceKey);
			// 只更新当前选中行的数据规则缓存信息
			curDataRule.clear();
			if (StringUtils.isNotEmpty(curDimDataRuleStr)) {
				curDataRule.put(sourceKey, curDimDataRuleStr);
				oriDataRule.put(sourceKey, curDimDataRuleStr);
			}
		} else {
			curDataRule.clear();
		}
		// 放入缓存
		this.getPageCache().putBigObject("assignPermOriInfoMap",
				SerializationUtils.toJsonString(assignPermOriInfoMap));
		this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
		this.getPageCache().put(newDataCache);
		this.getModel().setValue("datachangeflag", false);
		CacheMrg.clearAllCache();
	}

	/**
	 * 获取实体字段对应的字段名
	 */
	private Map<String, String> getEntityFieldNameInfo(String entityNum) {
		// Maps field ids to display names as ChoiceFieldPageCustomQuery parses them from the
		// entity metadata; used to label field-detail and property rows.
		MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
		List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);
		Map<String, String> fieldInfoMap = new HashMap<>(fieldInfoList.size());
		for (Map<String, String> fieldMap : fieldInfoList) {
			String field_id = fieldMap.get("field_id");
			String field_name = fieldMap.get("field_name");
			fieldInfoMap.put(field_id, field_name);
		}
		return fieldInfoMap;
	}

	/**
	 * 获取选中的维度信息
	 * 
	 * @return String[] 维度名称, 维度类型
	 */
	private String[] getSelectedDimInfo() {
		// Returns [dimension name, control type name] from the first selected dim_entry row and
		// the second part of the current tab key; at least one row must be selected. Message
		// builders put the type first, "typeName|dimName".
		EntryGrid eg = this.getControl("dim_entry");
		int[] selectRows = eg.getSelectRows();
		// 维度名称
		String dimName =
				((DynamicObject) getModel().getValue("dimname", selectRows[0])).getString("name");
		// 维度类型
		String dimTypeName = ((Tab) this.getControl("dimtab")).getCurrentTab().split("\\|")[1];

		return new String[] {dimName, dimTypeName};
	}
}
