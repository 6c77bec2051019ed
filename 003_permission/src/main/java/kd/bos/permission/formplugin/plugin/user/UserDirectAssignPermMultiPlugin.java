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

public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
        TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
        BeforeQuickAddNewListener, SearchEnterListener {
    private static ThreadPool pool =
            ThreadPools.newFixedThreadPool("Perm_UserDirectAssignPermMultiPlugin_Pool", 1);
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);
    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;
    private static final String VALUE_TRUE = "true";
    private static final String BATCH_ASSIGN = "batchAssign";

    private static final String CLOSECALLBACK_ADDDIM = "closeCallBack_addDim";
    private static final String DIMNUM_ID = "dimnum_id";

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

    private boolean hasEnableOldDataRule;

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
            if (!PermissionServiceHelper.isAdminUser(userId)) {
                if (!PermFormCommonUtil.isAdminPartnerUser(userId)) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u4e0d\u662f\u7ba1\u7406\u5458\uff0c\u4e0d\u80fd\u4f7f\u7528\u7ba1\u7406\u5458\u529f\u80fd\u3002",
                        "UserDirectAssignPermMultiPlugin_0", "bos-permission-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        this.funcPermTreeUtil = new FuncPermTreeUtil(this.getPageCache());
        this.assignPermCacheUtil = new AssignPermCacheUtil(this.getPageCache());
        // 是否启用旧的数据规则
        this.hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        Map<String, String> entryFieldMap = new HashMap<String, String>(8);
        entryFieldMap.put("dim_entry", "entitydimtype");
        MainEntityType newEntityType = PermCommonUtil.getNewEntityType(originalEntityType, entryFieldMap);
        e.setNewEntityType(newEntityType);
    }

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

        this.getView().setEnable(false, new String[] {"btn_addnode", "btn_delnode"});

        this.getView().setVisible(false, new String[] {"filtergrid_dataperm", "tab_datarule", "tab_fieldperm"});
    }

    /**
     * 加载当前管理员可管理的应用及系统访问权限
     */
    private void loadAdminInfo() {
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
            this.getView().setVisible(false, new String[] {"flexpanelap2"});
        }

        // 要写入pageCache的数据，最后统一放入
        Map<String, String> newDataMap = new HashMap<String, String>(16);

        // 维护tab页签
        List<Map<String, Object>> items = new ArrayList<>(10);
        if (userDirectAssignDim.isEmpty()) {
            TabPageAp tabPageAp = new TabPageAp();

            DynamicObject orgDimType = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                "id,name,bizobjectid", new QFilter[] {new QFilter("bizobjectid", "=", "bos_org")});
            String number = orgDimType.getString("bizobjectid.number");
            String name = orgDimType.getString("name");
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

}
