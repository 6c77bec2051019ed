package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/*
 * 用户直接分配权限插件
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

	// logger
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);
    public static final String PGCACHE_HASLOAD_ORGIDS = "pageCache_HasLoadOrgIds";

    // 组织F7样式缓存键
    private static final String PGCACHE_ORG_F7STYLE = "cache_org_f7style";

    public static final String PGCACHE_DATA_CHANGED = "pageCache_Data_Changed";

    // biz object id
    public static final String BIZOBJID = "perm_userperm";

    // biz system type
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    // 常量 'false'
    private static final String VALUE_FALSE = "false";
    // 常量 'true'
    private static final String VALUE_TRUE = "true";
    
    // 分配直接授权标识
 	private static final String DIRECT_ASSIGN = "directassign";
    
    // 当前控件类型
    private String curCtrlType = null;
    private String curCtrlTypeName = null;
    private String curCtrlTypeEntNum = null;
    private String curCtrlTypeFieldKey = null;
    // 是否是组织类型
    private boolean isOrgDimType = true;

    // 新建后客户端回调名称
    private static final String AFTERCREATENEW = "afterCreateNew";
    private static final String DIRECT_MAY_CHANGED_DIMID = "directMayChangedDimId";

    /**
     * Base info sets the user before the loading callback is sent, because the deferred
     * loadPermInfo reads the user from the model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 加载一些控件状态信息到缓存
        loadSomeInfoToPageCache();
        // 加载基础数据
        this.loadBaseInfo();
        // 出现加载界面
        sendActionReFresh(AFTERCREATENEW);
        // 设置维度可见
        this.setDimVisible();
        setFieldPermOrDataRuleVisible();
        // 提示分配的权限数量过多
        notifyTooMuchAssignPerm();
    }

    /**
     * 出现加载界面
     *
     * @param afterCreateNewOrLoad
     */
    private void sendActionReFresh(String afterCreateNewOrLoad) {
        // 获取客户端视图代理
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap();
        // This name comes back as the event name in clientCallBack, where it is compared with
        // AFTERCREATENEW.
        param.put("name", afterCreateNewOrLoad);
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        // 触发客户端回调表单事件
        proxy.addAction("addClientCallBack", param);
        // 显示加载提示
        getView().showLoading(new LocaleString("zh_CN", ResManager.loadKDString("权限信息加载中...", "UserDirectAssignPermPlugin_0", "bos-permission-formplugin", new Object[0])));
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Any RuntimeException from the callback is logged and swallowed rather than passed to the
        // caller.
        try {
            super.clientCallBack(e);
            String eName = e.getName();
            if (StringUtils.isEmpty(eName)) {
                return;
            }

            // loadPermInfo fills the object list and selects its first row, so it runs before the
            // selected dimension object id is read for the setup info.
            if (AFTERCREATENEW.equals(eName)) {
                loadPermInfo();
                loadSetupInfo(getCurSelDimObjId().toString());
            }

            // 关闭加载提示
            this.getView().hideLoading();

            // 重置数据变更标记
            this.getModel().setDataChanged(false);
        } catch (RuntimeException RunEx) {
            logger.error("Exception occurred in clientCallBack event,  may be caused by currenct FormView has been closed.", RunEx);
        }
    }

    /**
     * 提示分配的权限太多
     */
    private void notifyTooMuchAssignPerm() {
        // With no paramUserId, the current user is used, the same fallback as loadBaseInfo; a
        // non-numeric value makes Long.valueOf throw.
        String strUserId = (String) this.getView().getFormShowParameter().getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            strUserId = String.valueOf(RequestContext.get().getCurrUserId());
        }

        Long userId = Long.valueOf(strUserId);
        int assignPermCount = DirectAuthorizeHelper.queryDirectAssignPermSize(userId);

        // Warns only when the user's direct assignments exceed 4 * 10_0000 = 400,000; exactly
        // 400,000 shows no message.
        if (assignPermCount > 4 * 10_0000) {
            this.getView().showMessage(ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
                    "UserDirectAssignPermPlugin_1", "bos-permission-formplugin", new Object[0]));
        }
    }

    /**
     * 设置字段权限、数据权限及数据规则页签的可见性
     */
    private void setFieldPermOrDataRuleVisible() {
        // With the old data rule the data-permission tab shows, otherwise the data-rules tab; the
        // hide parameters below can still turn these off.
        if (this.hasEnableOldDataRule) {
            getView().setVisible(Boolean.TRUE, new String[]{"tabpage_dataperm"});
            getView().setVisible(Boolean.FALSE, new String[]{"tabpage_datarules"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpage_dataperm"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"tabpage_datarules"});
        }

        String fsp_hide_fieldpermTab = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_FieldPermTab");
        String fsp_hide_datapermTab = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_DataPermTab");

        // 不显示字段权限Tab页
        if (VALUE_TRUE.equals(fsp_hide_fieldpermTab)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpage_fieldperm"});
        }
        // 不显示数据权限Tab页
        if (VALUE_TRUE.equals(fsp_hide_datapermTab)) {
            // Hiding data permission removes both tabs, whichever data-rule mode is on.
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpage_dataperm"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpage_datarules"});
        }
    }

    /**
     * 加载设置信息
     *
     * @param dimObjId
     */
    private void loadSetupInfo(String dimObjId) {
        // The cache holds the entity keys as JSON per dimension object id; an empty result is
        // stored as "[]", which is non-empty, so the database is not queried again for that id.
        String fieldPermCacheHasSet = permPageCacheUtil.get(getPageCacheSetFieldPermKey(dimObjId));
        if (StringUtils.isEmpty(fieldPermCacheHasSet)) {
            // 直接从数据库中获取实体列表
            List<String> fieldEntityNums = getFieldPermInfoFromDataSetUp(dimObjId);
            Long orgId = null;
            // An empty dimObjId leaves orgId null, so the field permissions are read without an
            // org.
            if (StringUtils.isNotEmpty(dimObjId)) {
                orgId = Long.valueOf(dimObjId);
            }
            Map<String, Map<String, List<Map<String, String>>>> fieldPermInfoFromData = getFieldPermInfoFromData(null
                    , fieldEntityNums, orgId);
            // 设置字段权限信息到缓存
            setFieldPermInfoToCache(fieldPermInfoFromData);
            // 缓存下，下次不用再取了
            permPageCacheUtil.put(getPageCacheSetFieldPermKey(dimObjId), SerializationUtils.toJsonString(fieldEntityNums));
        }
        // 新数据规则不进行下面的逻辑
        if (this.hasEnableOldDataRule) {
            String dataPermCacheHasSet = permPageCacheUtil.get(getPageCacheSetDataPermKey(dimObjId));
            if (StringUtils.isEmpty(dataPermCacheHasSet)) {
                // 直接从数据库中取数
                List<String> dataEntityNums = getDataPermInfoFromDataSetUp(dimObjId);
                permPageCacheUtil.put(getPageCacheSetDataPermKey(dimObjId), SerializationUtils.toJsonString(dataEntityNums));
            }
        }
    }

    /**
     * 从数据库中获取字段权限信息 之前已设置了的 从数据库中维度 和实体初始化 (首次加载)
     *
     * @param dimObjId
     */
    private List<String> getFieldPermInfoFromDataSetUp(String dimObjId) {
        Long userId = ((DynamicObject) this.getModel().getValue("user"))
                .getLong("id");

        List<String> tempEntityKeys = new ArrayList<>();
        StringBuilder sbSelFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',')
                .append("fieldperm.fieldrule.bizapp");
        QFilter[] qFilter = null;
        // With an org id the query is limited to that org; otherwise it returns the user's rows
        // for the current control type across all orgs.
        if (StringUtils.isNotEmpty(dimObjId)) {
            // 筛选dimObjId的所有实体
            long dimObjeIdL = Long.parseLong(dimObjId);
            qFilter = new QFilter[]{new QFilter("user", "=", userId)
                    , new QFilter("org", "=", dimObjeIdL)
                    , new QFilter("dimtype", "=", this.curCtrlType)};
        } else {
            // 筛选全功能用户的所有实体
            qFilter = new QFilter[]{new QFilter("user", "=", userId)
                    , new QFilter("dimtype", "=", this.curCtrlType)};
        }

        DynamicObjectCollection fieldRule = QueryServiceHelper.query("perm_userfieldperm",
                "fieldperm.fieldrule.entitytype,fieldperm.fieldrule.bizapp", qFilter);
        if (fieldRule == null || fieldRule.isEmpty()) {
            return tempEntityKeys;
        }
        for (DynamicObject dynamicObject : fieldRule) {
            String tempEntityNum = dynamicObject.getString("fieldperm.fieldrule.entitytype");
            String tempAppId = dynamicObject.getString("fieldperm.fieldrule.bizapp");
            // Rows missing either the entity or the app are skipped; duplicates are kept.
            if (StringUtils.isEmpty(tempEntityNum) || StringUtils.isEmpty(tempAppId)) {
                continue;
            }
            // The key has the form "entity@app", joining the entity number and the app id with
            // '@'.
            String tempEntityKey = tempEntityNum + "@" + tempAppId;
            tempEntityKeys.add(tempEntityKey);
        }

        return tempEntityKeys;
    }

    /**
     * 从数据库中获取数据权限信息 之前已设置了的 从数据库中维度 和实体初始化 (首次加载)
     *
     * @param dimObjId
     */
    private List<String> getDataPermInfoFromDataSetUp(String dimObjId) {
        Long userId = ((DynamicObject) this.getModel().getValue("user"))
                .getLong("id");

        List<String> tempEntityKeys = new ArrayList<>();
        StringBuilder sbSelFields = new StringBuilder("dataperm");
        QFilter[] qFilter = null;
        if (StringUtils.isNotEmpty(dimObjId)) {
            long orgIdL = Long.parseLong(dimObjId);
            qFilter = new QFilter[]{new QFilter("user", "=", userId)
                    , new QFilter("org", "=", orgIdL)
                    , new QFilter("dimtype", "=", this.curCtrlType)};
        } else {
            qFilter = new QFilter[]{new QFilter("user", "=", userId)
                    , new QFilter("dimtype", "=", this.curCtrlType)};
        }
        DynamicObject[] arrUserDataPerm = BusinessDataServiceHelper.load("perm_userdataperm",
                sbSelFields.toString(),
                qFilter);

        // No assigned data permission returns null rather than an empty list.
        if (arrUserDataPerm == null || arrUserDataPerm.length == 0 || arrUserDataPerm[0] == null) {
            return null;
        }

        List<String> dataPermIds = new ArrayList<>(arrUserDataPerm.length);
        for (DynamicObject userDataPerm : arrUserDataPerm) {
            String dataPermId = userDataPerm.getString("dataperm");
            dataPermIds.add(dataPermId);
        }

        // 获取数据权限对应的实体列表
        StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(',')
                .append("entitytypelist.bizapp");
        DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
                sbSelDataPermFields.toString(),
                new QFilter[]{new QFilter("id", "in", dataPermIds)});

        if (arrDataPerm == null || arrDataPerm.length == 0
                || arrDataPerm[0] == null) {
            return null;
        }

        DynamicObject dataPerm = arrDataPerm[0];
        DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");
        if (dataPermEntry == null || dataPermEntry.isEmpty()) {
            return null;
        }

        for (DynamicObject dataPermEntryRow : dataPermEntry) {
            String tempEntityNum = dataPermEntryRow.getString("entitytype.id");
            String tempAppId = dataPermEntryRow.getString("bizapp.id");
            // Same "entity@app" key format as the field-permission keys.
            String tempEntityKey = tempEntityNum + "@" + tempAppId;
            tempEntityKeys.add(tempEntityKey);
        }

        return tempEntityKeys;
    }

    @Override
    public void afterBindData(EventObject e) {
        // 调用父类afterBindData
        super.afterBindData(e);
        // 设置分配列表选中
        EntryGrid eg = this.getControl("orglist");
        // The first row is selected only when the list has rows.
        int entryCount = this.getModel().getEntryRowCount("orglist");
        if (entryCount > 0) {
            // 设置分配列表 第一行选中
            eg.selectRows(0);
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // 增加页面缓存的表示脏数据的数据
        IDataModel model = this.getModel();
        // The form counts as dirty if the event asks for a change check and the model changed, or
        // if the custom page-cache flag is set at all; the flag applies even when no change check
        // is requested.
        boolean ifChanged = (e.isCheckDataChange() && model.getDataChanged()) || permPageCacheUtil.get("pgCache_custom_dataChanged") != null;
        if (ifChanged) {
            final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close",
                    this);
            this.getView().showConfirm(
                    ResManager.loadKDString("数据已经改变，是否继续退出？", "UserDirectAssignPermPlugin_2", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    confirmCallBacks);
            // The close is cancelled so the Yes/No box decides; the mutex release below runs
            // whether or not the close was cancelled here.
            e.setCancel(true);
        }

        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        if (user != null) {
            Long userId = user.getLong("id");
            // The lock is released only in EDIT status, under the "bos_usergroup_user" entity and
            // the direct-assign operation key, keyed by the user id as a string.
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                //释放互斥
                MutexHelper.release("bos_usergroup_user", DIRECT_ASSIGN, String.valueOf(userId));
            }
        }
    }

    @Override
    protected void loadBaseInfo() {
        // 从FormShowParam中获取参数paramUserId
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String strUserId = (String) fsp.getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            strUserId = RequestContext.get().getUserId();
        }

        // 更新用户信息
        this.getModel().setValue("user", Long.parseLong(strUserId));
    }

    @Override
    protected void loadPermInfo() {
        Long userId = ((DynamicObject) this.getModel().getValue("user"))
                .getLong("id");
        DynamicObject[] funcPermDimObjInfo = loadFuncPermDimObjInfo(userId);
        // 隐藏标签
        this.getView().setVisible(Boolean.FALSE, new String[]{"tabpage_bddatarule", "tabpage_datarule"});
        // For a single-org control type the object list is locked and the choose and delete
        // actions are hidden.
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(this.curCtrlType);
        if (isSingleOrg) {
            this.getView().setEnable(Boolean.FALSE, new String[]{getLeftEntryControlKey(), "choose_org", "delete_org"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"choose_org", "delete_org"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap8"});
        }
        // 填充分配对象列表
        if (funcPermDimObjInfo != null && funcPermDimObjInfo.length > 0) {
            // 填充列表
            fillDimObjList(funcPermDimObjInfo);
            // 选中第一行
            selectDimObjListRow(0);
        } else {
            // A single-org type with no stored rows gets one default row for the root org, without
            // sub-orgs, so there is always one row to select.
            if (isSingleOrg) {
                // 初始化一条默认数据
                Long orgId = OrgUnitServiceHelper.getRootOrgId();
                IDataModel model = this.getModel();
                int newRowIndex = model.createNewEntryRow("orglist");
                model.setValue("org_id", orgId, newRowIndex);
                model.setValue("dimentitynum", this.curCtrlTypeEntNum, newRowIndex);
                model.setValue(curCtrlTypeFieldKey, orgId, newRowIndex);
                // The name is read back from the reference field after setting it by id, so this
                // relies on the row holding the loaded object.
                DynamicObject dimObj = (DynamicObject) model.getValue(curCtrlTypeFieldKey, newRowIndex);
                model.setValue("dim_name", dimObj.getString("name"), newRowIndex);
                model.setValue("org_include_sub_org", Boolean.FALSE, newRowIndex);
            }
            // 选中第一行
            this.selectDimObjListRow(0);
        }

        // 如果是单组织，设置默认组织显示操作
        if (isSingleOrg) {
            setDefualtOrg();
        }

        // 不允许分配数据规则
        PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);

    }

    // 初始化树
    private void initialDataRuleTree() {
        // The data-rule tree is rebuilt only under the new data rule, then focused and clicked on
        // its root node.
        if (!this.hasEnableOldDataRule) {
            // 新数据规则 直接显示新规则设置
            dataRuleTreeView.deleteAllNodes();
            TreeNode rootNode = dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());

            dataRuleTreeView.focusNode(rootNode);
            dataRuleTreeView.treeNodeClick("", rootNode.getId());
        }
    }

    /**
     * 选中对象维度列表的某一行
     *
     * @param rowIndex
     */
    private void selectDimObjListRow(int rowIndex) {
        // 设置分配对象选中
        EntryGrid eg = this.getControl(getLeftEntryControlKey());
        int entryCount = this.getModel().getEntryRowCount(getLeftEntryControlKey());
        // Empty lists and indexes at or past the row count are ignored; for 3 rows, only 0 to 2
        // are selected.
        if (entryCount == 0) {
            return;
        } else if ((rowIndex + 1) > entryCount) {
            return;
        }
        // 选中指定行
        eg.selectRows(rowIndex);
        // Selection is set on the grid, the entry state and the focus row, then the row click
        // raises the row-click handling.
        eg.getEntryState().selectRow(rowIndex);
        eg.getEntryState().setFocusRow(rowIndex);
        eg.entryRowClick(rowIndex);
        return;
    }
}
