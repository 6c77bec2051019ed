/*
 * Drives a form on which an administrator directly assigns permissions to one user, split by
 * dimension objects (organizations or other base data) listed in the left "orglist" entry.
 * Creating the form sets the user and queues a client callback; that callback loads the stored
 * assignments from perm_userperm into orglist and selects the first row. Each row click then
 * rebuilds the function, field and data-rule trees for the chosen dimension object. Edits build up
 * in page caches ("fieldPermCache", "dataPermCache", the "dataRuleCache" bean) and in a per-page
 * set of dimension ids that may have changed. Saving dispatches a background job whose close
 * callback clears caches and refreshes the list. The control-type fields filled in initialVariable
 * must be set before any loading, and organization-type actions pass an admin-charge check first.
 */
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.Collectors;
import kd.bos.form.control.TreeView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import java.util.Objects;
import java.util.Set;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import java.util.HashSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import com.alibaba.fastjson.JSON;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.permission.formplugin.bean.UserDataRuleBean;
import kd.bos.permission.formplugin.bean.UserDataRuleDimBean;
import kd.bos.permission.formplugin.enumeration.DataStatus;
import java.util.Collections;
import java.util.LinkedList;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.ErrorCode;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.util.Date;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import java.util.UUID;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.QueryEntityType;
import kd.bos.permission.formplugin.bean.UserBdPropRuleBean;
import kd.bos.permission.formplugin.bean.UserPermItemRuleBean;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;

/*
 * 用户直接分配权限插件
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

	// logger
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);
    /**
     * Page-cache key for a JSON set of dimension-object id strings whose permissions were already
     * loaded. Most reads and writes in this class spell out the same literal rather than using
     * this constant; initialVariable seeds it with an empty set, and recordLoadedDimObjId adds to
     * it.
     */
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

	// 当前正在设置的维度类型 ctrl type
	private String curCtrlType = null;

	// 当前正在设置的维度类型中文名
	private String curCtrlTypeName = null;
    /**
     * Entity number of the current control type, from getCtrlTypeEntityNum in initialVariable. It
     * is the list entity for the choose_org F7, the entity checked for existing ids in
     * filterDimObjId, and the dimension type key for every UserDataRuleDimBean lookup.
     */
    private String curCtrlTypeEntNum = null;
    /**
     * Key of the orglist column that holds the dimension base data. getCtrlTypeFieldKey sets it to
     * "org_number" for DIM_ORG and DIM_BCM_MODEL, and to "dim_num" for every other type. The fill
     * methods set the id into this column and then read the loaded object's name back.
     */
    private String curCtrlTypeFieldKey = null;

	// 当前维度是否基础数据组织维度
	private boolean isOrgDimType = true;

    // 新建后客户端回调名称
    private static final String AFTERCREATENEW = "afterCreateNew";
    /**
     * Names the cross-page cache entry of possibly changed dimension ids. The code builds the same
     * key as "directMayChangedDimId_" plus the page id, inline in getMayChangedDimId,
     * signMayChangedDimId and clearUsrDireFunMayChangedDimId.
     */
    private static final String DIRECT_MAY_CHANGED_DIMID = "directMayChangedDimId";

    /**
     * Order matters here: page-cache state and the user value are set first, because the callback
     * queued by sendActionReFresh later reads the user. The heavier loading (loadPermInfo,
     * loadSetupInfo) does not run here but in clientCallBack, once the client answers the
     * AFTERCREATENEW callback.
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
        // Picks the old or new data-permission tab by hasEnableOldDataRule, which initialVariable
        // sets, and then applies the hide flags from the form's show parameters.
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
        // The callback parameters sent to the client. "name" returns as the ClientCallBackEvent
        // name that clientCallBack compares against AFTERCREATENEW, so the two strings must match.
        Map<String, Object> param = new HashMap();
        param.put("name", afterCreateNewOrLoad);
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        // 触发客户端回调表单事件
        proxy.addAction("addClientCallBack", param);
        // 显示加载提示
        getView().showLoading(new LocaleString("zh_CN", ResManager.loadKDString("权限信息加载中...", "UserDirectAssignPermPlugin_0", "bos-permission-formplugin", new Object[0])));
    }

    /**
     * Handles every client callback: the parent runs first, then this class loads data only for
     * AFTERCREATENEW. Any non-empty name hides the loading mask and resets the dirty flag. A
     * RuntimeException is logged and not rethrown, so a failed load leaves the form as it is with
     * no error shown.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        try {
            super.clientCallBack(e);
            String eName = e.getName();
            if (StringUtils.isEmpty(eName)) {
                // An empty callback name returns before hideLoading, so the loading mask raised by
                // sendActionReFresh stays up in that case.
                return;
            }

            if (AFTERCREATENEW.equals(eName)) {
                // loadPermInfo fills orglist and selects a row before loadSetupInfo reads the
                // focus row. getCurSelDimObjId never returns null: with no focused row it returns
                // -1, so loadSetupInfo then receives "-1" and uses -1 as the org id in its
                // queries.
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
        // The user under edit comes from the "paramUserId" custom parameter; without it, the
        // current login user is counted instead.
        String strUserId = (String) this.getView().getFormShowParameter().getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            strUserId = String.valueOf(RequestContext.get().getCurrUserId());
        }

        Long userId = Long.valueOf(strUserId);
        int assignPermCount = DirectAuthorizeHelper.queryDirectAssignPermSize(userId);

        // 4 * 10_0000 is 400,000. The warning appears only when the count is strictly greater, so
        // exactly 400,000 assigned records shows nothing.
        if (assignPermCount > 4 * 10_0000) {
            this.getView().showMessage(ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
                    "UserDirectAssignPermPlugin_1", "bos-permission-formplugin", new Object[0]));
        }
    }

    /**
     * 设置字段权限、数据权限及数据规则页签的可见性
     */
    private void setFieldPermOrDataRuleVisible() {
        // Exactly one of the two data-permission tabs is visible: "tabpage_dataperm" when the old
        // data-rule mode is on, "tabpage_datarules" otherwise.
        if (this.hasEnableOldDataRule) {
            getView().setVisible(Boolean.TRUE, new String[]{"tabpage_dataperm"});
            getView().setVisible(Boolean.FALSE, new String[]{"tabpage_datarules"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpage_dataperm"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"tabpage_datarules"});
        }

        // Both hide flags take effect only when the custom parameter is exactly the string "true".
        // The data-permission flag hides both tab variants, whichever mode is active.
        String fsp_hide_fieldpermTab = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_FieldPermTab");
        String fsp_hide_datapermTab = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_DataPermTab");

        // 不显示字段权限Tab页
        if (VALUE_TRUE.equals(fsp_hide_fieldpermTab)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpage_fieldperm"});
        }
        // 不显示数据权限Tab页
        if (VALUE_TRUE.equals(fsp_hide_datapermTab)) {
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
        // Loads setup information once per dimension object. A non-empty marker under the
        // field-permission key stops any further database reads for that dimension during the
        // page's life. The data-permission marker is handled the same way, but only in the old
        // data-rule mode.
        String fieldPermCacheHasSet = permPageCacheUtil.get(getPageCacheSetFieldPermKey(dimObjId));
        if (StringUtils.isEmpty(fieldPermCacheHasSet)) {
            // 直接从数据库中获取实体列表
            List<String> fieldEntityNums = getFieldPermInfoFromDataSetUp(dimObjId);
            // An empty dimension id leaves orgId null, and getFieldPermInfoFromDataSetUp then
            // drops the org condition, so permissions for all dimension objects of this control
            // type are collected.
            Long orgId = null;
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
                // getDataPermInfoFromDataSetUp can return null when the user has no data
                // permission for the dimension; the marker is still written, so the lookup is not
                // repeated.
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
        // Needs the "user" field to hold a value; loadBaseInfo sets it during afterCreateNewData,
        // before clientCallBack runs this path.
        Long userId = ((DynamicObject) this.getModel().getValue("user"))
                .getLong("id");

        List<String> tempEntityKeys = new ArrayList<>();
        StringBuilder sbSelFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',')
                .append("fieldperm.fieldrule.bizapp");
        QFilter[] qFilter = null;
        // With a dimension id, the field rules are narrowed to that one dimension object; without
        // one, every field rule of the user for the current control type is read.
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

        // Only the entity type and biz app of each field rule are read here; the field names and
        // conditions are read later, in getFieldPermInfoFromData.
        DynamicObjectCollection fieldRule = QueryServiceHelper.query("perm_userfieldperm",
                "fieldperm.fieldrule.entitytype,fieldperm.fieldrule.bizapp", qFilter);
        if (fieldRule == null || fieldRule.isEmpty()) {
            return tempEntityKeys;
        }
        for (DynamicObject dynamicObject : fieldRule) {
            String tempEntityNum = dynamicObject.getString("fieldperm.fieldrule.entitytype");
            String tempAppId = dynamicObject.getString("fieldperm.fieldrule.bizapp");
            // Rows that lack an entity type or an app id are skipped, so they never reach the key
            // list.
            if (StringUtils.isEmpty(tempEntityNum) || StringUtils.isEmpty(tempAppId)) {
                continue;
            }
            // Keys take the form "entity@app"; for example, entity "ent1" in app "app1" gives
            // "ent1@app1". The same format is parsed in getFieldPermInfoFromData. Duplicate keys
            // stay in the list.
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
        // Two-step lookup: the user's perm_userdataperm rows give data-permission ids, and the
        // perm_dataperm records for those ids give entity entries. It returns null, not an empty
        // list, whenever either step finds nothing.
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

        // A null first element is treated the same as an empty result.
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

        // The key list is built from the entitytypelist entries of the first loaded
        // data-permission record.
        DynamicObject dataPerm = arrDataPerm[0];
        DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");
        if (dataPermEntry == null || dataPermEntry.isEmpty()) {
            return null;
        }

        for (DynamicObject dataPermEntryRow : dataPermEntry) {
            // The keys use the same "entity@app" format as the field-permission setup, so the
            // page-cache markers can be compared across the two lists.
            String tempEntityNum = dataPermEntryRow.getString("entitytype.id");
            String tempAppId = dataPermEntryRow.getString("bizapp.id");
            String tempEntityKey = tempEntityNum + "@" + tempAppId;
            tempEntityKeys.add(tempEntityKey);
        }

        return tempEntityKeys;
    }

    /**
     * Runs after the parent binds data. When orglist has rows it selects row 0 so the grid shows a
     * selection; the full per-row loading comes from the row-click handling.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 调用父类afterBindData
        super.afterBindData(e);
        // 设置分配列表选中
        EntryGrid eg = this.getControl("orglist");
        int entryCount = this.getModel().getEntryRowCount("orglist");
        if (entryCount > 0) {
            // 设置分配列表 第一行选中
            eg.selectRows(0);
        }
    }

    /**
     * A close counts as dirty in two cases: when the close checks data changes and the model is
     * dirty, or when the custom flag "pgCache_custom_dataChanged" is set. afterDoOperation sets
     * that flag when a delete changes the orglist row count, and the success branch of
     * taskCallBack clears it.
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // 增加页面缓存的表示脏数据的数据
        IDataModel model = this.getModel();
        boolean ifChanged = (e.isCheckDataChange() && model.getDataChanged()) || permPageCacheUtil.get("pgCache_custom_dataChanged") != null;
        if (ifChanged) {
            final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close",
                    this);
            this.getView().showConfirm(
                    ResManager.loadKDString("数据已经改变，是否继续退出？", "UserDirectAssignPermPlugin_2", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    confirmCallBacks);
            // The close is cancelled so the Yes/No box decides; the mutex is kept until the
            // user confirms the close.
            e.setCancel(true);
            return;
        }

        // The mutex on the user is released only in EDIT status; the user-switch path gets the
        // lock and sets EDIT only when the lock is granted, and otherwise uses VIEW.
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        if (user != null) {
            Long userId = user.getLong("id");
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                //释放互斥
                MutexHelper.release("bos_usergroup_user", DIRECT_ASSIGN, String.valueOf(userId));
            }
        }
    }

    /**
     * The user under edit is "paramUserId" if given, else the current session user id. The string
     * must parse as a long. Setting "user" raises propertyChanged, but its user branch returns at
     * once when the old value is null, so this first assignment opens no other page.
     */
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

    /**
     * Loads the dimension objects the user already has for the current control type into orglist
     * and selects the first row, which loads that row's trees. For a single-org control type the
     * left list is locked and its buttons and panels are hidden.
     */
    @Override
    protected void loadPermInfo() {
        Long userId = ((DynamicObject) this.getModel().getValue("user"))
                .getLong("id");
        DynamicObject[] funcPermDimObjInfo = loadFuncPermDimObjInfo(userId);
        // 隐藏标签
        this.getView().setVisible(Boolean.FALSE, new String[]{"tabpage_bddatarule", "tabpage_datarule"});
        // For a single-org type, the left list and its choose and delete buttons are disabled and
        // hidden, so the user works with just one dimension row.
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
            // With no stored assignments in single-org mode, one row for the root organization is
            // created so the form always has a dimension to work on. Setting the field key first
            // loads the base data, whose name is then copied into dim_name.
            if (isSingleOrg) {
                // 初始化一条默认数据
                Long orgId = OrgUnitServiceHelper.getRootOrgId();
                IDataModel model = this.getModel();
                int newRowIndex = model.createNewEntryRow("orglist");
                model.setValue("org_id", orgId, newRowIndex);
                model.setValue("dimentitynum", this.curCtrlTypeEntNum, newRowIndex);
                model.setValue(curCtrlTypeFieldKey, orgId, newRowIndex);
                DynamicObject dimObj = (DynamicObject) model.getValue(curCtrlTypeFieldKey, newRowIndex);
                model.setValue("dim_name", dimObj.getString("name"), newRowIndex);
                model.setValue("org_include_sub_org", Boolean.FALSE, newRowIndex);
            }
            // 选中第一行
            this.selectDimObjListRow(0);
        }

        // 如果是单组织，设置默认组织显示操作
        if (isSingleOrg) {
            // setDefualtOrg adds the root organization only while orglist is still empty.
            setDefualtOrg();
        }

        // 不允许分配数据规则
        PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);

    }

    // 初始化树
    private void initialDataRuleTree() {
        // Used only in the new data-rule mode: the data-rule tree is rebuilt with a fresh root,
        // which is then focused and clicked. In the old mode the method leaves the tree alone.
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
        if (entryCount == 0) {
            return;
        } else if ((rowIndex + 1) > entryCount) {
            return;
        }
        // 选中指定行
        eg.selectRows(rowIndex);
        eg.getEntryState().selectRow(rowIndex);
        eg.getEntryState().setFocusRow(rowIndex);
        // entryRowClick raises the row click for this row, which the orglist listener in
        // addListener handles, so the trees load exactly as if the user had clicked the row.
        eg.entryRowClick(rowIndex);
        return;
    }

    /**
     * Fills orglist with one row per stored user-permission record, sorted by org_id in ascending
     * order. For example, records for ids 300, 100 and 200 become rows 100, 200 and 300. The batch
     * of new rows is created first and then filled in by index.
     */
    private void fillDimObjList(DynamicObject[] funcPermInfo)
    {
        IDataModel model = getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("orglist", funcPermInfo.length);
        List<DynamicObject> list = Arrays.stream(funcPermInfo).sorted(Comparator.comparing(x -> x.getLong("org_id"))).collect(Collectors.toList());
        for (int i = 0; i < list.size(); i++)
        {
            DynamicObject curDimObjInfo = list.get(i);
            // The same id goes into org_id and into the control-type field column. The column's
            // base data then gives the name copied into dim_name.
            model.setValue("org_id", curDimObjInfo.get("org_id"), i);
            model.setValue("dimentitynum", curCtrlTypeEntNum, i);
            model.setValue(curCtrlTypeFieldKey, curDimObjInfo.get("org_id"), i);
            DynamicObject dimObj = (DynamicObject) model.getValue(curCtrlTypeFieldKey, i);
            model.setValue("dim_name", dimObj.getString("name"), i);
            model.setValue("org_include_sub_org", curDimObjInfo.get("includesuborg"), i);
        }
        // endInit closes the batch started by beginInit, and updateView sends the whole orglist to
        // the client in one step.
        model.endInit();
        getView().updateView("orglist");
    }

    /**
     * Stores the user id under "to_be_assigned_user_id" before showing the tree. The user id is
     * read from the "user" field, so that field must be set.
     */
    protected void initialAllFuncPermTree()
    {
        //设置权限到被分配树
        Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
        if (userId != null)
        {
            permPageCacheUtil.put("to_be_assigned_user_id", String.valueOf(userId));
        }
        showAllFuncPermTreeView();
    }

    /**
     * Reads the user's perm_userperm records for the current control type, limited to the ids
     * passed in the show parameters when there are any. It drops records whose dimension object no
     * longer exists, and for organization types it can further limit the result to organizations
     * the current admin is in charge of. The result is never null.
     */
    private DynamicObject[] loadFuncPermDimObjInfo(Long userId)
    {
        StringBuilder sbSeletedField = new StringBuilder();
        sbSeletedField.append("id").append(", ").append("org").append(", ").append("includesuborg");

        List<String> dimObjStrIds = getDimObjIdsFromFsp();
        // Each id from the show parameters is parsed with Long.valueOf, so a non-numeric id throws
        // a NumberFormatException.
        List<Long> dimObjIds = dimObjStrIds.stream().map(Long::valueOf).collect(Collectors.toList());

        QFilter[] arrQFilter = null;
        if (dimObjIds != null && dimObjIds.size() > 0)
        {
            arrQFilter = new QFilter[] { new QFilter("user", "=", userId), new QFilter("dimtype", "=", curCtrlType),
                    new QFilter("org", "in", dimObjIds) };
        }
        else
        {
            arrQFilter = new QFilter[] { new QFilter("user", "=", userId), new QFilter("dimtype", "=", curCtrlType) };
        }
        // The perm_userperm records are loaded with their id, org and includesuborg fields; the
        // rest of the class reads the org as "org_id" and the flag as "includesuborg".
        DynamicObject[] arrUserPermObj = BusinessDataServiceHelper.load("perm_userperm", sbSeletedField.toString(), arrQFilter);
        arrUserPermObj = filterDimObjId(arrUserPermObj);
        //如果是组织的维度类型
        if (isOrgDimType && PermCommonUtil.isEnableJustShowAdminCharged())
        {
            long currUserId = RequestContext.get().getCurrUserId();
            if (AdminUserCache.isAdminUser(currUserId + ""))
            {
                HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                if (!adminChargeOrgAndBizUnit.hasAllOrgPerm())
                {
                    List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                    List<DynamicObject> list = Arrays.stream(arrUserPermObj).collect(Collectors.toList());
                    list.removeIf(k -> !hasPermOrgs.contains(k.getLong("org_id")));
                    arrUserPermObj = list.toArray(new DynamicObject[0]);
                }
            }
        }
        return arrUserPermObj;
    }

    /**
     * 根据权限维度对象实体类型，去除掉不存在的权限维度对象（校验组织或者基础资料是否存在）
     */
    private DynamicObject[] filterDimObjId(DynamicObject[] arrUserPermObj)
    {
        if (arrUserPermObj == null || arrUserPermObj.length == 0)
        {
            return new DynamicObject[0];
        }
        int arrUserPermObjLength = arrUserPermObj.length;
        List<DynamicObject> newList = new ArrayList<DynamicObject>(arrUserPermObjLength);
        List<Long> tempIdList = new ArrayList<Long>(arrUserPermObjLength);
        for (int i = 0; i < arrUserPermObjLength; i++)
        {
            DynamicObject tempDObj = arrUserPermObj[i];
            newList.add(tempDObj);
            String dimObjId = tempDObj.getString("org_id");
            tempIdList.add(Long.parseLong(dimObjId));
        }
        // One query checks existence for all ids at once; the nested loops below then match the
        // records by id string in memory.
        DynamicObject[] existArray = BusinessDataServiceHelper.load(this.curCtrlTypeEntNum, "id", new QFilter[] { new QFilter("id", "in", tempIdList) });
        List<DynamicObject> existList = new ArrayList<DynamicObject>(existArray.length);
        for (DynamicObject existObj: existArray)
        {
            existList.add(existObj);
        }
        Iterator<DynamicObject> iterator = newList.iterator();
        while (iterator.hasNext())
        {
            DynamicObject curObj = iterator.next();
            String curId = curObj.getString("org_id");
            boolean ifFound = false;
            Iterator<DynamicObject> iterator2 = existList.iterator();
            while (iterator2.hasNext())
            {
                DynamicObject existObj = iterator2.next();
                String existId = existObj.getString("id");
                if (curId.equals(existId))
                {
                    // Removing the matched existing record means each existing id can justify only
                    // one input record.
                    iterator2.remove();
                    ifFound = true;
                    break;
                }
            }
            if (!ifFound)
            {
                iterator.remove();
            }
        }
        //将过滤后的权限维度对象列表重新赋值给待返回的数组
        DynamicObject[] result = newList.toArray(new DynamicObject[0]);
        return result;
    }

    /**
     * Empties the all-function, function and field trees, plus whichever data tree the mode uses.
     * The "PGCache_TempRemove_AllFuncPermTree" flag it sets tells the multi-row branch of the row
     * click to rebuild the all-function tree later.
     */
    private void clearFourTree()
    {
        allFuncPermTreeView.deleteAllNodes();
        funcPermTreeView.deleteAllNodes();
        fieldPermTreeView.deleteAllNodes();
        if (hasEnableOldDataRule)
        {
            dataPermTreeView.deleteAllNodes();
        }
        else
        {
            dataRuleTreeView.deleteAllNodes();
        }
        permPageCacheUtil.put("PGCache_TempRemove_AllFuncPermTree", "true");
    }

    /**
     * Unlike clearFourTree, the all-function tree is kept. Each tree on the right is emptied and
     * given a new root node, so the user sees empty trees rather than none. The old
     * data-permission tree is reset only in old-rule mode.
     */
    private void clearThreePermTree()
    {
        funcPermTreeView.deleteAllNodes();
        funcPermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
        fieldPermTreeView.deleteAllNodes();
        fieldPermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
        //此处为旧数据权限key:dataPermTreeView
        if (hasEnableOldDataRule)
        {
            dataPermTreeView.deleteAllNodes();
            dataPermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
        }
    }

    /**
     * Returns null during requests whose query string is a release, close, loadData or selectTab
     * action, and also when no orglist row is selected. Handlers that use userFuncPermTreeUtil
     * therefore check it for null first, and a single row click later replaces it.
     */
    private UserFuncPermTreeUtil initialUserFuncPermTreeUtil(String appNum, String permDimType)
    {
        if (reqReturn())
        {
            return null;
        }
        UserFuncPermTreeUtil userFuncPermTreeUtil = null;
        List<Long> dimObjIds = getCurSelDimObjIds();
        Long curDimObjId = getCurSelDimObjId();
        if (dimObjIds != null && dimObjIds.size() > 0)
        {
            userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[] { funcPermTreeView,
                    fieldPermTreeView, dataPermTreeView }, dimObjIds, appNum, permDimType, curDimObjId);
            userFuncPermTreeUtil.initListener();
        }
        return userFuncPermTreeUtil;
    }

    /**
     * Wires every control listener of the form: tree buttons, toolbars, entry grid, search boxes
     * and tabs. Some listeners are added only in one data-rule mode: the data-permission tree and
     * search in the old mode, the lazy child query on the data-rule tree in the new mode.
     */
    @Override
    protected void addListener() {
        super.addListener();

        // (操作方案树)增加授权组织按钮
        addClickListeners("btn_addnode", "btn_delnode");

        addItemClickListeners("toolbar_org", "tabap");

        // 用户f7过滤
        BasedataEdit userF7 = this.getControl("user");
        // Before the user F7 opens, user id 1 is excluded. The list filter then comes, in order of
        // precedence, from a serialized QFilter in "CustomQFilter_UserIds" or from a JSON id list
        // in "CustomFilter_UserIds"; if neither cache entry is set, only the id-1 exclusion
        // applies.
        userF7.addBeforeF7SelectListener(evt -> {

            // 排除id为1的用户
            QFilter qFilter = new QFilter("id", "!=", 1L);
            userF7.setQFilter(qFilter);

            // 是否组织管理员
            evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);

            if (evt.getFormShowParameter() instanceof ListShowParameter) {

                // 优先取自定义用户过滤条件缓存
                List<QFilter> qList = new ArrayList<>();
                String userQFilterCache = permPageCacheUtil.get("CustomQFilter_UserIds");
                if (StringUtils.isNotEmpty(userQFilterCache)) {
                    QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
                    qList.add(userQFilter);
                    ((ListShowParameter)evt.getFormShowParameter())
                            .setListFilterParameter(new ListFilterParameter(qList, null));
                    return;
                }

                // 其次取自定义用户id缓存
                String customUserIds = permPageCacheUtil.get("CustomFilter_UserIds");
                if (StringUtils.isNotEmpty(customUserIds)) {
                    // Each cached id goes through toString before parsing, so the JSON list works
                    // whether the ids were stored as strings or as numbers.
                    List<String> strUserIdList = (List<String>)SerializationUtils.fromJsonString(customUserIds, List.class);
                    List<Long> userIdList = new ArrayList<>(strUserIdList.size());
                    for (Object strUserId : strUserIdList) {
                        userIdList.add(Long.parseLong(strUserId.toString()));
                    }
                    qList.add(new QFilter("id", "in", userIdList));
                    ((ListShowParameter)evt.getFormShowParameter())
                            .setListFilterParameter(new ListFilterParameter(qList, null));
                    return;
                }
            }
        });

        // The all-function tree helper gets its own listeners here; it was built in
        // initialVariable, which runs before this method.
        allFuncPermTreeUtil.initListener();

        // 授权组织按钮监听
        Button btnAddNode = this.getControl("btn_addnode");
        // Adding permissions requires a selected node in the all-function tree and a built
        // userFuncPermTreeUtil. The helper's scene and main object id must be set before
        // addFuncPermNode. A KDBizException from the add is shown as an error and stops the
        // handler before the caches are touched.
        btnAddNode.addClickListener(new ClickListener() {

            @Override
            public void click(final EventObject arg0) {

                // 未选择要授权的功能权限树
                List<String> selNodeIds = allFuncPermTreeView.getTreeState().getSelectedNodeId();
                if (CollectionUtils.isEmpty(selNodeIds)) {
                    getView()
                        .showTipNotification(ResManager.loadKDString("请先选择功能权限树。", "UserDirectAssignPermPlugin_3",
                            "bos-permission-formplugin", new Object[] {}));
                    return;
                }

                // 已构造用户功能权限树工具时才处理
                if (userFuncPermTreeUtil != null) {

                    Long userId = ((DynamicObject)getModel().getValue("user")).getLong("id");
                    // 取当前的授权组织
                    List<String> orgIds = userFuncPermTreeUtil.getOrgIds();
                    if (orgIds == null || orgIds.isEmpty()) {
                        return;
                    }

                    try {
                        userFuncPermTreeUtil.setScene("userDirectAssignPerm");
                        userFuncPermTreeUtil.setMainObjId(String.valueOf(userId));
                        // 用户功能权限树新增节点
                        userFuncPermTreeUtil.addFuncPermNode(null);
                    } catch (KDBizException e) {
                        getView().showErrorNotification(e.getMessage());
                        return;
                    }
                    recordDataChangeFlag();

                    // 批量新增组织权限方案授权的cache
                    if (ifBatchAddPermMode()) {
                        String hasLoadOrgIdsJsonStr = permPageCacheUtil.get("pageCache_HasLoadOrgIds");
                        Set<String> hasLoadedOrgIds = (Set<String>)SerializationUtils.fromJsonString(hasLoadOrgIdsJsonStr, Set.class);
                        try {
                            userFuncPermTreeUtil.batchAddOrgsPermCache(userId, hasLoadedOrgIds,
                                    permPageCacheUtil.getPageCache().getPageId());
                        } catch (KDBizException e) {
                            // 显示错误信息
                            userFuncPermTreeUtil.clearAllTreeNode(
                                    funcPermTreeView, fieldPermTreeView, dataPermTreeView);
                            getView().showMessage(e.getMessage());
                        }
                        permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(hasLoadedOrgIds));
                    }
                    // 清空右边字段权限分录
                    clearAllEntryRow("list_fieldperm");
                    // 聚焦字段分配树时，要刷新一下，进入对应的字段权限列表界面
                    TreeNode treeNode = new TreeNode();
                    fieldPermTreeView.focusNode(treeNode);

                    recordDataChangeFlag();
                }
            }
        });

        // 取消授权组织按钮监听
        Button btnDelNode = this.getControl("btn_delnode");
        // Removing permissions requires checked nodes in the function tree. After the removal, the
        // field and data caches of the focused dimension are pruned so they only keep entities
        // still present in the trees, then the right-hand rule tabs and the field list are
        // cleared.
        btnDelNode.addClickListener(new ClickListener() {

            @Override
            public void click(final EventObject arg0) {

                // 未勾选已分配权限树节点
                List<Map<String, Object>> checkedList = funcPermTreeView.getTreeState().getCheckedNodes();
                if (CollectionUtils.isEmpty(checkedList)) {
                    getView()
                        .showTipNotification(ResManager.loadKDString("请先选择已分配权限树。", "UserDirectAssignPermPlugin_4",
                            "bos-permission-formplugin", new Object[] {}));
                    return;
                }

                // 已构造用户功能权限树工具时才处理
                if (userFuncPermTreeUtil != null) {
                    // 取当前的授权组织
                    List<String> orgIds = userFuncPermTreeUtil.getOrgIds();
                    if (orgIds == null || orgIds.isEmpty()) {
                        return;
                    }

                    userFuncPermTreeUtil.setScene("userDirectAssignPerm");
                    Long userId = ((DynamicObject)getModel().getValue("user")).getLong("id");
                    userFuncPermTreeUtil.setMainObjId(String.valueOf(userId));
                    // 用户功能权限树 删除节点
                    userFuncPermTreeUtil.removeFuncPermNode(checkedList);

                    Long dimObjId = getCurSelDimObjId();
                    String strDimObjId = null;
                    // getCurSelDimObjId returns -1, not null, when nothing is focused, so in that
                    // case strDimObjId becomes "-1". It stays null only for the id 0.
                    if ((dimObjId != null) && (dimObjId != 0)) {
                        strDimObjId = String.valueOf(dimObjId);
                    }

                    // 字段权限处理，把已不在字段权限树中的实体从fieldPermCache中删除
                    Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
                    if (fieldPermCache != null && fieldPermCache.size() > 0) {
                        String fieldCacheKey = "tree_fieldperm" + '$' + strDimObjId;
                        Map<String,  List<Map<String, String>>> fieldCacheMap = fieldPermCache.get(strDimObjId);
                        if ((fieldCacheMap != null) && (fieldCacheMap.size() > 0)) {
                            Set<String> entityKeyCacheSet = fieldCacheMap.keySet();
                            List<String> allEntityKeyList = getAllEntityKey(fieldCacheKey);
                            if (!entityKeyCacheSet.isEmpty()) {
                                // 删除多余的需要保存到PageCache里的数据
                                Iterator<String> iterator = entityKeyCacheSet.iterator();
                                while (iterator.hasNext()) {
                                    String entityKey = iterator.next();
                                    if (!(allEntityKeyList.contains(entityKey))) {
                                        iterator.remove();
                                    }
                                }
                            }
                            permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(fieldPermCache));
                        }
                    }

                    // 数据权限处理，把已不在数据权限树中的节点从dataPermCache中删除
                    Map<String, Map<String, Object>> allDimObjDataPermCache = loadAllDimObjDataPermFromPageCache();
                    if (allDimObjDataPermCache != null && allDimObjDataPermCache.size() > 0) {
                        Map<String, Object> entityCacheMap = allDimObjDataPermCache.get(strDimObjId);
                        if ((entityCacheMap != null) && (entityCacheMap.size() > 0)) {
                            Iterator<String> treeNodeKeySetIter = entityCacheMap.keySet().iterator();
                            List<String> forDelEntityCache = new ArrayList<>();
                            while (treeNodeKeySetIter.hasNext()) {
                                String curNodeId = treeNodeKeySetIter.next();
                                String DataRuleCacheKey = "nodeMap" + '$' + strDimObjId;
                                if (checkIfExistInDataPermTree(DataRuleCacheKey, curNodeId) == false) {
                                    forDelEntityCache.add(curNodeId);
                                }
                            }

                            for (String forDelNodeKey : forDelEntityCache) {
                                entityCacheMap.remove(forDelNodeKey);
                            }
                            permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allDimObjDataPermCache));
                        }
                    }
                    recordDataChangeFlag();		//记录数据变化情况
                    // 清空右边规则Tab页
                    clearAllEntryRow("entryentity_datarule");
                    clearAllEntryRow("entryentity_bddatarule");
                    clearDataPermFilterGrid();	//清空过滤条件表格
                    PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
                    // 清空右边字段权限分录
                    clearAllEntryRow("list_fieldperm");
                    // 聚焦字段分配树时，要刷新一下，进入对应的字段权限列表界面
                    TreeNode treeNode = new TreeNode();
                    fieldPermTreeView.focusNode(treeNode);
                }
            }
        });

        // 授权组织分录监听
        EntryGrid orgList = this.getControl("orglist");
        // Main per-row handler: it reloads the trees and lists whenever the orglist selection
        // changes. A single selected row loads that dimension's stored permissions from the
        // database, several rows switch to batch mode with empty right-hand trees, and no rows
        // clear everything.
        orgList.addRowClickListener(new RowClickEventListener() {
            /**
             * <p>
             * 行单击事件,按选中的授权组织加载权限树
             * </p>
             *
             * @param evt
             *            行单击事件
             */
            @Override
            public void entryRowClick(final RowClickEvent evt) {

                Object source = evt.getSource();
                if (!(source instanceof EntryGrid)) {
                    return;
                }

                // When the "shownum" checkbox differs from the value last cached, the cached
                // all-function tree JSON is dropped, so the tree is rebuilt with or without
                // numbers on the next initialAllFuncPermTree.
                String preIsShowNum = permPageCacheUtil.get("isShowNum");
                boolean nowShowNum = (Boolean)(getModel().getValue("shownum"));
                if (!Objects.equals(preIsShowNum, String.valueOf(nowShowNum))) {
                    permPageCacheUtil.put("isShowNum", String.valueOf(nowShowNum));
                    permPageCacheUtil.remove("PGCache_hasInitialAllFuncPermTree");
                }

                // 当前选择的行
                EntryGrid eg = (EntryGrid)source;

                // 重置字段显示设置，且不改变数据变化标志
                boolean flagOld =  getModel().getDataChanged();
                getModel().beginInit();
                getModel().setValue("fieldshowsetup", Boolean.FALSE);
                getModel().endInit();
                getView().updateView("fieldshowsetup");
                if (flagOld == false) {
                    boolean flagNew = getModel().getDataChanged();
                    if (flagNew != flagOld) {
                        setDataChanged(false);
                    }
                }
                // 旧的数据权限
                if (hasEnableOldDataRule) {
                    getModel().setValue("datashowsetup", Boolean.FALSE);
                    getView().updateView("datashowsetup");
                    recordPreviousDataPerm();
                    permPageCacheUtil.remove("pagecache_dataperm_previous_focusNode");
                    PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
                    clearDataPermFilterGrid();	//清空过滤条件表格
                } else {
                    // 新的数据规则：收起设置
                    getModel().setValue("show_datarulesetup", Boolean.FALSE);
                }

                Long userId = ((DynamicObject)getModel().getValue("user")).getLong("id");
                // 获得所有选择的行
                int[] rows = eg.getSelectRows();
                // A null selection returns at once, without the tail work at the end of the
                // handler.
                if (rows == null) {
                    return;
                } else if (rows.length == 0) {
                    // 清空权限树并禁用对应的授权收回按钮
                    clearFourTree();
                    getView().setEnable(Boolean.FALSE, "btn_addnode");
                    getView().setEnable(Boolean.FALSE, "btn_delnode");
                } else if (rows.length == 1) {
                    // Single row: the all-function tree is shown and both buttons are enabled
                    // before the row's org id is read. An empty org id returns before any
                    // permission is loaded.
                    initialAllFuncPermTree();

                    // 使能收回和授权按钮
                    getView().setEnable(Boolean.TRUE, "btn_delnode");
                    getView().setEnable(Boolean.TRUE, "btn_addnode");

                    // 取选中行的组织ID，转换授权组织
                    int curRowIndex = evt.getRow();
                    String strDimObjId = (String)(getModel().getValue("org_id", curRowIndex));
                    // 根据选中的entryRow加载对应的功能权限树
                    List<Long> dimObjIds = new ArrayList<>();
                    if (StringUtils.isEmpty(strDimObjId)) {
                        return;
                    }

                    // 初始化数据规则树
                    initialDataRuleTree();

                    Long dimObjId = Long.parseLong(strDimObjId);
                    dimObjIds.add(dimObjId);

                    // 构造用户功能权限树工具
                    String appNum = permPageCacheUtil.get("FormShowParam_appNum");
                    // A new helper is built on every single-row click, bound to just this
                    // dimension object, and it replaces the field that the button and search
                    // handlers use.
                    userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView,
                            new TreeView[] {funcPermTreeView, fieldPermTreeView, dataPermTreeView}, dimObjIds, appNum, curCtrlType, dimObjId);

                    // 加载前，三个树要删除所有节点
                    funcPermTreeView.deleteAllNodes();
                    if (fieldPermTreeView != null) {
                        fieldPermTreeView.deleteAllNodes();
                    }
                    if (hasEnableOldDataRule) {
                        if (dataPermTreeView != null) {
                            dataPermTreeView.deleteAllNodes();
                        }
                    }
                    // Load parameters: the user, the dimension object, non-batch mode, the
                    // skip-control map from the all-function tree, and a flag to load the
                    // right-hand trees.
                    Map<String, Object> loadUPFromDBMap = new HashMap<>(8);
                    loadUPFromDBMap.put("userId", userId);
                    loadUPFromDBMap.put("orgId", dimObjId);
                    loadUPFromDBMap.put("ifBatchMode", false);
                    // 将已分配权限树控制操作对应的勾选状态信息传递到用户维度
                    Map<String, String>	ifControlMap = allFuncPermTreeUtil.getIfSkipMap();
                    loadUPFromDBMap.put("ifControlMap", ifControlMap);

                    loadUPFromDBMap.put("isLoadRightTreeOp", true);
                    userFuncPermTreeUtil.loadUserPermFromDB(loadUPFromDBMap);
                    // Records the dimension as loaded, so the batch-add path later knows which
                    // ones already have cached permissions.
                    recordLoadedDimObjId(dimObjIds.get(0));
                } else if (rows.length > 1) {
                    // 使能授权按钮
                    getView().setEnable(Boolean.TRUE, "btn_addnode");

                    // 禁用收回按钮
                    getView().setEnable(Boolean.FALSE, "btn_delnode");

                    // 重新加载之前临时删除的功能权限树
                    if (permPageCacheUtil.get("PGCache_TempRemove_AllFuncPermTree") != null) {
                        initialAllFuncPermTree();
                        // 操作完成后，最后要清零
                        permPageCacheUtil.remove("PGCache_TempRemove_AllFuncPermTree");
                    }
                    // 清空三棵树
                    clearThreePermTree();
                }
                // Clearing the field list can set the dirty flag; it is cleared again only if the
                // model was clean before.
                boolean dataChanged = getModel().getDataChanged();
                clearAllEntryRow("list_fieldperm");		// 清空右边字段权限分录
                if (!dataChanged) {
                    getModel().setDataChanged(false);
                }

                // 专门用于设置规则方案树对应的规则分录
                refreshDataRuleList();

                // Setup is loaded for the focus row, even in batch mode; with no focus row the id
                // passed is "-1".
                loadSetupInfo(getCurSelDimObjId().toString());
            }
        });

        // 主工具栏单击事件
        Toolbar mainToolBar = getControl("tbmain");
        // The save item is handled here, outside the operation pipeline; save ignores the item key
        // and dispatches the background job.
        mainToolBar.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(final ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if ("baritem_save".equals(itemKey)) {
                    save(itemKey);
                }
            }
        });


        // 授权组织工具栏事件
        Toolbar orgToolBar = this.getControl("toolbar_org");
        // choose_org opens a multi-select F7 on the dimension entity. The F7 excludes ids already
        // in orglist and adds range filters, the admin view parameters for organization types, and
        // a cached list form id when one is set. Its close callback uses the entity number as
        // action id, which closedCallBack matches.
        orgToolBar.addItemClickListener(new ItemClickListener() {
            /**
             * <p>
             * 工具栏单击事件,选择授权组织
             * </p>
             *
             * @param evt
             *            工具栏单击事件
             */
            @Override
            public void itemClick(final ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                int dimObjListCount = getModel().getEntryRowCount("orglist");
                if ("choose_org".equals(itemKey)) {

                    // 取所有已有组织的id，做一下排除
                    Long[] arrDimObjId = new Long[dimObjListCount];
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("orglist");
                    for (int i = 0; i < arrDimObjId.length; i++) {
                        String strDimObjId = ((DynamicObject)(entryEntity.get(i))).getString("org_id");
                        if (StringUtils.isNotEmpty(strDimObjId)) {
                            Long dimObjId = Long.parseLong(strDimObjId);
                            arrDimObjId[i] = dimObjId;
                        }
                    }

                    String leftEntryEntityNum = getLeftEntryEntityNum();

                    // 弹出公共维度f7列表，点击确定后，再赋值
                    ListShowParameter lsp = ShowFormHelper.createShowListForm(leftEntryEntityNum, true);

                    // 新增左侧维度实体的过滤
                    List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                    if (isOrgDimType) {
                        // 未设置非管理员负责组织过滤时，按组织管理员范围过滤
                        String noAdminChargeOrgFilterParam = permPageCacheUtil.get("NoAdminChargeOrgFilter");
                        // The organization-admin view parameters are set only when
                        // "NoAdminChargeOrgFilter" is absent from page cache.
                        if (StringUtils.isEmpty(noAdminChargeOrgFilterParam)) {
                            lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                            lsp.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
                        }
                    }

                    CloseCallBack callBack = new CloseCallBack(UserDirectAssignPermPlugin.this, leftEntryEntityNum);
                    lsp.setCloseCallBack(callBack);

                    List<QFilter> rangeFilterList = getLeftEntryFilter();
                    if (!CollectionUtils.isEmpty(rangeFilterList)) {
                        qFilters.addAll(rangeFilterList);
                    }
                    // 设置为有权限模式
                    lsp.setHasRight(true);
                    lsp.setCaption(curCtrlTypeName);

                    // A cached F7 style replaces the list form id, so a different list page can be
                    // shown for picking organizations.
                    String orgF7Style = permPageCacheUtil.get("cache_org_f7style");
                    if (StringUtils.isNotEmpty(orgF7Style)) {
                        lsp.setFormId(orgF7Style);
                    }
                    qFilters.add(new QFilter("id", "not in", arrDimObjId));
                    lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
                    // 设置页面：左右列表点选的方式
                    lsp.setF7ClickByFilter(true);
                    getView().showForm(lsp);
                }
            }
        });

        // 添加字段树节点单击事件
        fieldPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(final TreeNodeEvent treeNodeEvent) {
                Long dimObjId = getCurSelDimObjId();
                // 构造字段权限树缓存KEY
                String keyTreeNodePrefix = "tree_fieldperm" + '$';
                String cacheKeyFieldTree = keyTreeNodePrefix + dimObjId;
                refreshFieldPermList(dimObjId, cacheKeyFieldTree);
            }
        });

        // The listeners depend on the mode: the old mode gets the data-permission tree click and
        // its search, and the new mode gets lazy child queries on the data-rule tree, answered by
        // queryTreeNodeChildren.
        if (hasEnableOldDataRule) {
            // 添加数据权限树节点单击事件
            dataPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(final TreeNodeEvent treeNodeEvent) {
                    refreshFilterGridByTreeNodeClick();
                }
            });
            // 给数据权限查询框添加监听
            Search dataPermSearch = this.getControl("datapermsearchap");
            dataPermSearch.addEnterListener(k -> {
                String text = k.getText();
                Boolean hasBeenSet =  (Boolean)getModel().getValue("fieldshowsetup");
                // Empty search text restores the full tree through refreshPermTreeView, passing
                // the "fieldshowsetup" value; any other text searches through the current helper,
                // and nothing happens if that helper is null.
                if (StringUtils.isEmpty(text)) {
                    refreshPermTreeView(getCurSelDimObjId().toString(), dataPermTreeView, hasBeenSet);
                    return;
                }
                if (userFuncPermTreeUtil != null) {
                    userFuncPermTreeUtil.searchPermTreeWithTreeView(text, dataPermTreeView);
                }
            });
        } else {
            dataRuleTreeView.addTreeNodeQueryListener(this);
        }

        // 给字段权限查询框添加监听
        Search fieldPermSearch = this.getControl("fieldpermsearchap");
        fieldPermSearch.addEnterListener(k -> {
            String text = k.getText();
            Boolean hasBeenSet = (Boolean)getModel().getValue("fieldshowsetup");
            if (StringUtils.isEmpty(text)) {
                refreshPermTreeView(getCurSelDimObjId().toString(), fieldPermTreeView, hasBeenSet);
                return;
            }
            if (userFuncPermTreeUtil != null) {
                userFuncPermTreeUtil.searchPermTreeWithTreeView(text, fieldPermTreeView);
            }
        });


        // 给字段权限和数据权限添加标签监听事件_start
        // 点击加号，弹出界面选择新增字段
        Tab tab = this.getControl("tabap");
        // Only the choose-field bar item on the field-permission tab opens the field picker, keyed
        // by the focused dimension's field tree cache key.
        tab.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(final ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();
                if ("tabpage_fieldperm".equals(itemKey)
                    && "baritem_choosefield".equals(operationKey)) {
                    Long dimObjId = getCurSelDimObjId();
                    // 构造字段权限树缓存KEY
                    String keyTreeNodePrefix = "tree_fieldperm" + '$';
                    String cacheKey = keyTreeNodePrefix + dimObjId;
                    showFieldForm(cacheKey);
                }
            }
        });

        // 数据规则标签页：新增基础资料数据规则
        Tab dataRuleTab = this.getControl("tab_datarule");
        // The add button on the base-data rule tab opens the base-data property F7 for the focused
        // entity.
        dataRuleTab.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(final ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();
                if ("tabpage_bddatarule".equals(itemKey)
                        && "add_bddatarule".equals(operationKey)) {
                    showDataRuleBdFieldF7();
                    return;
                }
            }
        });

        // 给字段权限和数据权限添加标签监听事件_end

        Search search = this.getControl("searchap");
        // Search in the all-function tree needs at least one selected dimension object. Blank text
        // rebuilds the tree and clears "isSearchMode", and any other text sets that flag and
        // filters the tree.
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(final SearchEnterEvent see) {

                List<Long> curSelDimObjIds = getCurSelDimObjIds();
                if (CollectionUtils.isEmpty(curSelDimObjIds)) {
                    return;
                }

                String searchText = see.getText();
                if (StringUtils.isBlank(searchText)) {
                    initialAllFuncPermTree();

                    permPageCacheUtil.remove("isSearchMode");
                    return;
                }

                permPageCacheUtil.put("isSearchMode", "true");
                allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, null);
            }
        });

        // 增加用户已授权树的查询事件
        Search userFuncPermSearch = this.getControl("userfuncpermsearchap");
        // Searching the assigned tree requires a helper built by a single row click; empty text
        // restores the tree from its parent map and clears the search-mode flag.
        userFuncPermSearch.addEnterListener(new SearchEnterListener() {
			@Override
            public void search(final SearchEnterEvent see) {

                if (userFuncPermTreeUtil == null) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("当前已分配树没有内容。", "UserDirectAssignPermPlugin_5", "bos-permission-formplugin", new Object[] {}));
                    return;
                }

                String searchText = see.getText();
                if (StringUtils.isEmpty(searchText)) {
                    userFuncPermTreeUtil.refreshTreeByParentMap();
                    permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");
                    getView().updateView("tree_funcperm");
                    return;
                }

                permPageCacheUtil.put("isUserFuncPermTreeSearchMode", "true");

                // 根据要搜索的字段，获得搜索后的功能权限树
                userFuncPermTreeUtil.searchUserFuncPermTreeByText(searchText);
            }
        });

        // 增加数据规则树的查询事件
        Search dataruleSearch = this.getControl("datarulesearchap");
        // An empty search rebuilds the data-rule tree. Otherwise the matching tree is focused, the
        // rule lists are refreshed, and show_datarulesetup is reset inside beginInit/endInit and
        // then pushed to the client.
        dataruleSearch.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(final SearchEnterEvent see) {
                String searchText = see.getText();
                if (StringUtils.isEmpty(searchText)) {
                    // 重新初始化数据规则树
                    initialDataRuleTree();
                    return;
                }

                // 1.搜索树节点
                List<String> filterAppIds = new ArrayList<>(10);
                TreeNode rootNode = dataRuleTreeUtil.searchAllFuncPermTreeByText(searchText, filterAppIds);
                dataRuleTreeView.focusNode(rootNode);

                // 专门用于设置规则方案树对应的规则分录
                refreshDataRuleList();

                getModel().beginInit();
                getModel().setValue("show_datarulesetup", Boolean.FALSE);
                getModel().endInit();
                getView().updateView("show_datarulesetup");
            }
        });

        // 数据规则树节点单击事件：按是否报表切换规则标签页
        dataRuleTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(final TreeNodeEvent treeNodeEvent) {
                String nodeId = (String)treeNodeEvent.getNodeId();
                allFuncPermTreeUtil.recordIsReportFormOrNotByTreeNodeId(nodeId);
                refreshDataRuleList();
                Tab tab = getControl("tab_datarule");
                String treeNodeIsReportForm = permPageCacheUtil.get("treeNodeIsReportForm");
                if ("true".equals(treeNodeIsReportForm)) {
                    tab.selectTab("tabpage_bddatarule");
                    tab.activeTab("tabpage_bddatarule");
                } else {
                    tab.selectTab("tabpage_datarule");
                    tab.activeTab("tabpage_datarule");
                }
            }
        });
    }

	/**
	 * Adds F7 filters and quick-add parameters for the data-rule entry fields. Each filter depends
	 * on the entity focused in "tree_datarule"; with no focused entity, the F7 opens with no
	 * filter added.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        BasedataEdit permItemBdEdit = this.getControl("permitem");
        permItemBdEdit.addBeforeF7SelectListener(evt -> {
            // getFocusEntityInfo gives [appId, entityNum] for the focused node; index 1 is the
            // entity number used for the metadata lookups.
            String[] entityInfo = getFocusEntityInfo("tree_datarule");
            if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                return;
            }
            // The permission items are copied into a new HashSet, so removing the items already
            // used in the entry does not change the set held by the metadata cache.
            Set<String> clonePermItems = new HashSet<String>(EntityMetadataCache.getPermissionItems(entityInfo[1]));
            int entryCount = this.getModel().getEntryRowCount("entryentity_datarule");
            for (int i = 0; i < entryCount; i++) {
                DynamicObject permItemObj = (DynamicObject) this.getModel().getValue("permitem", i);
                if (permItemObj != null) {
                    clonePermItems.remove(permItemObj.getPkValue().toString());
                }
            }
            // When every permission item is already used, the set is empty and no list filter is
            // applied to the F7.
            if (!CollectionUtils.isEmpty(clonePermItems)) {
                List<QFilter> qList = new ArrayList<QFilter>();
                QFilter q = new QFilter("id", "in", clonePermItems);
                qList.add(q);
                ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
            }
        });
        // The data-rule F7 lists only detail rules ("isdetail" = "1") defined for the focused
        // entity.
        BasedataEdit dataRuleBdEdit = (BasedataEdit) this.getControl("datarule");
        dataRuleBdEdit.addBeforeF7SelectListener(evt -> {
            String[] entityInfo = getFocusEntityInfo("tree_datarule");
            if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                return;
            }
            List<QFilter> qList = new ArrayList<QFilter>();
            QFilter q1 = new QFilter("isdetail", "=", "1");
            qList.add(q1);
            QFilter q3 = new QFilter("entity", "=", entityInfo[1]);
            qList.add(q3);
            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
        });
        //设置控制规则是否能进行快速新增的参数
        dataRuleBdEdit.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
            String[] entityInfo = getFocusEntityInfo("tree_datarule");
            if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                return;
            }
            String entityNum = entityInfo[1];
            beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_treeSelected", entityNum);
        });

        // The bdentity F7 lists only base-data entities that the focused entity refers to through
        // BasedataProp fields. The cast to MainEntityType expects the metadata to be that type.
        BasedataEdit bdEntEdit = (BasedataEdit) this.getControl("bdentity");
        bdEntEdit.addBeforeF7SelectListener(evt -> {
            String[] entityInfo = getFocusEntityInfo("tree_datarule");
            if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                return;
            }
            Set<String> bdPropKeys = new HashSet<>();

            MainEntityType entityTypeInfo = (MainEntityType) EntityMetadataCache.getDataEntityType(entityInfo[1]);
            Map<String, IDataEntityProperty> allFields = entityTypeInfo.getAllFields();
            for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                IDataEntityProperty idep = entry.getValue();
                if (idep instanceof BasedataProp) {
                    String bdPropEntNum = ((BasedataProp) idep).getBaseEntityId();
                    bdPropKeys.add(bdPropEntNum);
                }
            }

            List<QFilter> qList = new ArrayList<QFilter>();
            QFilter q1 = new QFilter("number", "in", bdPropKeys);
            qList.add(q1);
            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
        });

        // The base-data rule F7 and its quick-add both follow the bdentity of the current row;
        // with no bdentity set, no filter or parameter is applied.
        BasedataEdit bdDataRuleEdit = (BasedataEdit) this.getControl("bddatarule");
        bdDataRuleEdit.addBeforeF7SelectListener(evt -> {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
            DynamicObject bdObj = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
            if (bdObj == null) {
                return;
            }
            String bdPropEntNum = bdObj.getPkValue().toString();
            List<QFilter> qList = new ArrayList<QFilter>();
            QFilter q1 = new QFilter("entity", "=", bdPropEntNum);
            QFilter q2 = new QFilter("isdetail", "=", "1");
            qList.add(q1);
            qList.add(q2);
            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
        });
        bdDataRuleEdit.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
            DynamicObject bdObj = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
            if (bdObj == null) {
                return;
            }
            String bdPropEntNum = bdObj.getPkValue().toString();
            //设置数据规则是否能进行快速新增记录的参数值
            beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_treeSelected", bdPropEntNum);
        });
	}

    /**
     * Builds the range filters for the dimension F7, taking the first source found: a serialized
     * QFilter in "CustomQFilter_DimObjIds", then a JSON id list from "CustomFilter_OrgIds" or
     * "CustomFilter_DimObjIds", then ids from the show parameters, then an enable filter for
     * "bos_org". It returns null when no source applies. The "enable" condition is added only for
     * organization types.
     */
    protected List<QFilter> getLeftEntryFilter() {
	    QFilter enableFilter = null;
	    if(isOrgDimType){
            enableFilter= new QFilter("enable", "=", Boolean.TRUE);
        }
        String dimObjQFilterCache = permPageCacheUtil.get("CustomQFilter_DimObjIds");
        if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
            List<QFilter> filterList = new ArrayList<QFilter>();
            QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
            if(enableFilter != null) {
                filterList.add(enableFilter);
            }
            filterList.add(dimObjQFilter);
            return filterList;
        }
	    String customDimObjIds = permPageCacheUtil.get("CustomFilter_OrgIds");
	    if(StringUtils.isEmpty(customDimObjIds)){
            customDimObjIds = permPageCacheUtil.get("CustomFilter_DimObjIds");
        }
	    if (StringUtils.isNotEmpty(customDimObjIds)) {
            List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
            List<Long> dimObjIdList = new ArrayList<Long>(strDimObjIdList.size());
            for (Object strDimObjId : strDimObjIdList) {
                dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
            }

            List<QFilter> filterList = new ArrayList<QFilter>();
            if(enableFilter != null) {
                filterList.add(enableFilter);
            }
            // An id list that parses to empty falls through to the show-parameter ids rather than
            // producing an "in" filter with no values.
            if (dimObjIdList != null && dimObjIdList.size() > 0) {
                filterList.add(new QFilter("id", "in", dimObjIdList));
                return filterList;
            }
        }

        List<String> filterDimObjStrIds = getDimObjIdsFromFsp();
        List<QFilter> filterList = new ArrayList<QFilter>();
        if(!CollectionUtils.isEmpty(filterDimObjStrIds)) {
            if(enableFilter != null) {
                filterList.add(enableFilter);
            }
            List<Long> filterDimObjIds = filterDimObjStrIds.stream().map(Long::valueOf).collect(Collectors.toList());
            filterList.add(new QFilter("id", "in", filterDimObjIds));
            return filterList;
        }
        if (curCtrlTypeEntNum.equals("bos_org")) {
            return getOrgRangeByAdmin();
        }
        return null;
    }
    
    /**
     * The default organization range keeps only enabled organizations; it is protected, so a
     * subclass can narrow it.
     */
    protected List<QFilter> getOrgRangeByAdmin() {
        List<QFilter> filterList = new ArrayList<QFilter>();
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        filterList.add(enableFilter);
        return filterList;
    }

    /**
     * Adds one id to the loaded-id set in page cache. A missing entry starts a new set, and
     * because it is a set, loading the same dimension twice stores one entry.
     */
    private void recordLoadedDimObjId(Long dimObjId) {
        Set<String> strDimObjIds = null;
        String cacheStr = this.permPageCacheUtil.get("pageCache_HasLoadOrgIds");
        if (StringUtils.isEmpty(cacheStr)) {
            strDimObjIds = new HashSet<>();
        } else {
            strDimObjIds = SerializationUtils.fromJsonString(cacheStr, Set.class);
        }
        strDimObjIds.add(String.valueOf(dimObjId));
        this.permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(strDimObjIds));
    }

    /**
     * Old-mode data-permission node click. The filter add button is shown only for business-object
     * nodes, and cloud, app and first-level nodes get a tip instead. Before the grid loads the new
     * node, the edits of the previously focused node are recorded. The focused node id must not be
     * null.
     */
    protected void refreshFilterGridByTreeNodeClick() {
        String focusNodeId = dataPermTreeView.getTreeState().getFocusNodeId();
        if (!focusNodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST) && !focusNodeId.contains("#cloud") && !focusNodeId.contains("#app")) {
            PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", true);
        }
        else {
            PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", false);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象节点。", "UserDirectAssignPermPlugin_6", "bos-permission-formplugin", new Object[0]), 2000);
        }

        Long dimObjId = getCurSelDimObjId();
        String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
        // The focus marker joins dimension id and node id, for example dimension 100 and node "n1"
        // give "100$n1". Clicking the same node again just refreshes the grid, without recording
        // anything.
        String newFocusNodeId = new StringBuilder(String.valueOf(dimObjId)).append('$').append(focusNodeId).toString();
        if ((newFocusNodeId != null) && (newFocusNodeId.equals(previousFocusNodeId))) {
            refreshFilterGrid();
            return;
        }
        recordPreviousDataPerm();
        refreshFilterGrid();

        String realFocusNodeId = null;
        if (dimObjId != null) {
            realFocusNodeId = new StringBuilder(String.valueOf(dimObjId)).append('$').append(focusNodeId).toString();
        } else {
            realFocusNodeId = focusNodeId;
        }
        this.permPageCacheUtil.put("pagecache_dataperm_previous_focusNode", realFocusNodeId);
        recorePreviousDimObjId();
        
        // For organization types with an admin user, the selected rows go through the charge
        // check; a non-null second result disables the rule panel for this focus.
        long currUserId = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        if(this.isOrgDimType && adminUser){
        	EntryGrid eg = this.getControl("orglist");
        	int[] selectRows = eg.getSelectRows();
        	
        	String opName = ResManager.loadKDString("修改数据规则", "UserDirectAssignPermPlugin_7", "bos-permission-formplugin", new Object[0]);
        	int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(this.getModel(), this.getView(), "org_id", "org_number", selectRows, currUserId, opName);
        	if(rows[1] != null){
        		this.getView().setEnable(Boolean.valueOf(false), new String[]{"flexpanelap121"});
        	}else{
        		this.getView().setEnable(Boolean.valueOf(true), new String[]{"flexpanelap121"});
        	}
        }
        
    }

   
    /**
     * Records the focused dimension id, or "-1" when none is focused, as the previous one, so
     * recordPreviousDataPerm knows which dimension the cached node belongs to.
     */
    private void recorePreviousDimObjId() {
        Long dimObjId = getCurSelDimObjId();
        String strDimObjId = String.valueOf(dimObjId);
        this.permPageCacheUtil.put("pagecache_dataperm_previous_orgId", strDimObjId);
    }

    /**
     * Returns the org id of the orglist focus row and never null: -1 means there is no focus row
     * or its org id is empty. Callers that check for null or 0 therefore never see the "none" case
     * as null.
     */
    private Long getCurSelDimObjId() {
        Long dimObjId = null;
        int focusRow = this.getModel().getEntryCurrentRowIndex("orglist");
        if (focusRow == -1) {
            return -1L;
        }
        String strDimObjId = (String) this.getModel().getValue("org_id", focusRow);
        if (StringUtils.isNotEmpty(strDimObjId)) {
            dimObjId = Long.parseLong(strDimObjId);
            return dimObjId;
        }
        return -1L;
    }

    /**
     * Maps the selected orglist rows to ids. A selection of just [-1] counts as empty, indexes
     * beyond the entry size are skipped, and rows with an empty org id yield -1. For example,
     * selected rows [0, 5] over 3 rows return only row 0's id.
     */
    private List<Long> getCurSelDimObjIds() {
        EntryGrid eg = this.getControl("orglist");
        int[] rows = eg.getSelectRows();
        if ((rows == null) || (rows.length == 0)) {
            return new ArrayList<Long>();
        }

        int rowsLength = rows.length;
        if ((1 == rowsLength) && (-1 == rows[0])) {
            return new ArrayList<Long>();
        }

        List<Long> dimObjIds = new ArrayList<Long>(rowsLength);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("orglist");
        int entrySize = entryEntity.size();
        for (int i = 0; i < rowsLength; i++) {
            if (rows[i] <= entrySize - 1) {
                String strDimObjId = ((DynamicObject) entryEntity.get(rows[i])).getString("org_id");
                Long dimObjId = null;
                if (StringUtils.isNotEmpty(strDimObjId)) {
                    dimObjId = Long.parseLong(strDimObjId);
                } else {
                    dimObjId = -1L;
                }
                dimObjIds.add(dimObjId);
            }
        }
        return dimObjIds;
    }

    /**
     * Decides whether the form opens. The "show for special user" parameter skips every check, and
     * a non-empty "unable" message cancels the open with that message. Otherwise only admin users
     * and admin-partner users may open it.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if ((!PermissionServiceHelper.isAdminUser(userId)) && (!PermFormCommonUtil.isAdminPartnerUser(userId))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "UserDirectAssignPermPlugin_8", "bos-permission-formplugin", new Object[0]));
            return;
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
    }

	/**
	 * Only the first entry of the change set is read, so a change that touches several rows is
	 * handled for its first row only.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		if ("fieldshowsetup".equals(propName)) {
			Long curSelDimObjId = getCurSelDimObjId();
			if (null != this.fieldPermTreeView) {
				refreshPermTreeView(curSelDimObjId.toString(), this.fieldPermTreeView, (Boolean) newValue);
			}
		} else if ("datashowsetup".equals(propName)) {

			Long curDimObjId = getCurSelDimObjId();

			if (null != this.dataPermTreeView) {
				refreshPermTreeView(curDimObjId.toString(), this.dataPermTreeView, (Boolean) newValue);
			}

		} else if ("shownum".equals(propName)) {
			List<Long> curSelDimObjIds = getCurSelDimObjIds();
			if (CollectionUtils.isEmpty(curSelDimObjIds)) {
				permPageCacheUtil.remove("isShowNum");
				permPageCacheUtil.remove("PGCache_hasInitialAllFuncPermTree");
				return;
			}
			boolean isShowNum = (Boolean) getModel().getValue("shownum");
			permPageCacheUtil.put("isShowNum", String.valueOf(isShowNum));

			// 重新加载功能授权树
			this.allFuncPermTreeView.deleteAllNodes();
			this.funcPermTreeView.deleteAllNodes();
			this.dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());
			this.permPageCacheUtil.remove("PGCache_hasInitialAllFuncPermTree");

			initialAllFuncPermTree();
			Long userId = (Long) getModel().getValue("user_id");
			EntryGrid eg = (EntryGrid) getControl("orglist");
			int[] selectRows = eg.getSelectRows();
			if (selectRows.length != 0) {
				String strDimObjId = (String) getModel().getValue("org_id", selectRows[0]);
				this.userFuncPermTreeUtil.loadUserPermFromDB(userId, Long.valueOf(Long.parseLong(strDimObjId)), false);
			}

		} else if ("user".equals(propName)) {// 用户变化
			if (oldValue == null)
				return;
			if (newValue == null || ((newValue instanceof String) && StringUtils.isEmpty((String) newValue))) {
				// 用户被清空之后，恢复至旧值
				getModel().setValue(propName, oldValue);
				getModel().setDataChanged(false);
			} else {
				boolean canSwitchToAnotherUser = false;
				Long newUserId = ((DynamicObject) newValue).getLong("id");
				if (newUserId.equals(1L)) {
					if (oldValue != null) {
						Long oldUserId = ((DynamicObject) oldValue).getLong("id");
						if (oldUserId.equals(1L)) {
							// 如果是管理员，直接返回。
							return;
						}
					}
					// 如果不是管理员，恢复至原值
					getModel().setValue(propName, oldValue);
				} else {
					canSwitchToAnotherUser = true;
				}

				if (canSwitchToAnotherUser) {
					FormShowParameter param = getView().getFormShowParameter();
					String pageId = getView().getPageId();
					String[] pageIdSplit = pageId.split("\\|");
					// Needs a page id with at least three "|"-separated parts; the third part is
					// taken as the current user id and replaced by the new one.
					String oldUserId = pageIdSplit[2];
					pageIdSplit[2] = String.valueOf(newUserId);
					String newPageId = String.join("|", pageIdSplit);
					IFormView newFv = getView().getViewNoPlugin(newPageId);
					// If a page for the new user is already open, this form restores its old
					// value, closes, and activates that page's tab in the grandparent view.
					if (newFv != null) {
						Tab tab = (Tab) getView().getParentView().getParentView().getControl("_submaintab_");
						if (tab != null) {
							// 恢复成旧值
							getModel().setValue("user", oldUserId);
							getModel().setDataChanged(false);
							getView().close();
							tab.activeTab(newPageId);
							getView().sendFormAction(getView().getParentView().getParentView());
						}
					} else {
						// 在卡片中打开
						param.getOpenStyle().setShowType(ShowType.InCurrentForm);
						param.setPageId(newPageId);
						StringBuilder sbErrorInfo = new StringBuilder();
						// Before the form is reused for the new user, the old user's lock is
						// released if this form held it; getting the new lock decides between EDIT
						// and read-only VIEW status.
						if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
							// 释放原来用户的锁
							MutexHelper.release("bos_usergroup_user", "directassign", oldUserId);
						}
						if (MutexHelper.require("bos_usergroup_user", newUserId, "directassign", true, sbErrorInfo)) {
							getView().setStatus(OperationStatus.EDIT);
						} else {
							getView().setStatus(OperationStatus.VIEW);
						}
						param.setCustomParam("paramUserId", String.valueOf(newUserId));
						getView().showForm(param);

						// The form is reused in place: the list, trees and custom page caches are
						// cleared, the cache info is reloaded, and the new user's permissions are
						// loaded.
						this.clearAll();
						this.loadSomeInfoToPageCache();
						loadPermInfo();
						setDataChanged(false);
					}
				}
			}
		} else if ("show_datarulesetup".equals(propName)) {
			EntryGrid orgList = (EntryGrid) getControl("orglist");
			DynamicObject[] dataEntitys = orgList.getEntryData().getDataEntitys();
			// Turning on "show only set-up" with an empty orglist is refused with a tip and the
			// flag is set back to false; turning it off on an empty list does nothing.
			if (dataEntitys.length == 0) {
				if ((Boolean) newValue) {
					getView().showTipNotification(ResManager.loadKDString("“%s”为空，无法开启。", "UserDirectAssignPermPlugin_9", "bos-permission-formplugin", new Object[] { this.curCtrlTypeName }));
					getModel().setValue("show_datarulesetup", Boolean.FALSE);
					return;
				}
				return;
			}

			if (this.dataRuleTreeView != null) {
				refreshDataRuleTreeView(null, (Boolean) newValue);
			}

			Search dataruleSearch = (Search) getControl("datarulesearchap");
			dataruleSearch.setSearchKey("");
		} else if ("permitem".equals(propName)) {
			Object otherValue = getModel().getValue("datarule", rowIndex);
			if (otherValue == null) {
				return;
			}
			setDataRulePageCacheByView("entryentity_datarule");
		} else if ("datarule".equals(propName)) {
			Object otherValue = getModel().getValue("permitem", rowIndex);
			if (otherValue == null) {
				return;
			}
			setDataRulePageCacheByView("entryentity_datarule");
		} else if ("bdpropkey".equals(propName) || "bdpropname".equals(propName)) {
			Object otherValue = getModel().getValue("bddatarule", rowIndex);

			if (otherValue == null) {
				return;
			}
			setDataRulePageCacheByView("entryentity_bddatarule");
		} else if ("bddatarule".equals(propName)) {
			Object otherValue = getModel().getValue("bdentity", rowIndex);
			if (otherValue == null) {
				return;
			}
			setDataRulePageCacheByView("entryentity_bddatarule");
		} else if ("org_include_sub_org".equals(propName)) {
			/* 校验当前操作用户是否具有 所有被选组织的管辖权 */
			IPageCache pageCache = getView().getPageCache();
			String pageCacheValue = (String) pageCache.get("setOldValue");
			if (StringUtils.isNotEmpty(pageCacheValue)) {
				pageCache.remove("setOldValue");
				getModel().setDataChanged(false);
				return;
			}

			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
			if (isOrgDimType && adminUser) {
				EntryGrid eg = (EntryGrid) getControl("orglist");
				int[] selectRows = eg.getSelectRows();
				// 管理员用户
				String opName = ResManager.loadKDString("修改“包含下级”", "UserDirectAssignPermPlugin_10", "bos-permission-formplugin");
				int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(this.getModel(),
						this.getView(), "org_id", "org_number", selectRows, currUserId, opName);

				// A non-null second result means the check rejected the change. The changed row is
				// put back, and the rejected value is not kept.
				if (rows[1] != null) {
					pageCache.put("setOldValue", "true");
					getModel().setValue(propName, oldValue, rowIndex);
					return;
				}
			}

			/* 未开关启用 过滤策略下级组织的情况下才保存 */
			if (!this.hasEnableOldDataRule) {
				Long curSelDimObjId = getCurSelDimObjId();
				UserDataRuleBean userDrBeanFromCache = getUserDataRuleBeanFromCache();

				UserDataRuleDimBean dimBean = userDrBeanFromCache.getDimBean(this.curCtrlTypeEntNum, curSelDimObjId);
				if (dimBean != null) {
					if (newValue == null) {
						newValue = Boolean.FALSE;
					}

					dimBean.setIsIncludeSub((Boolean) newValue);

					DataStatus dimDataStatus = dimBean.getDataStatus();
					if (DataStatus.NONE == dimDataStatus) {
						dimBean.setDataStatus(DataStatus.UPDATE);
					}

					setUserDataRuleBeanToCache(userDrBeanFromCache);
				}
			}

			// Every include-sub change marks the selected dimensions as possibly changed for this
			// page, whatever the mode.
			List<Object> leftSelDimIds = getLeftSelDimIds();
			signMayChangedDimId(leftSelDimIds, this.getPageCache().getPageId());

		} else if ("fieldperm_not_allow_query".equals(propName)
				|| "fieldperm_not_allow_edit".equals(propName)
				|| "fieldperm_rowcondition".equals(propName)) {
			List<Object> leftSelDimIds = getLeftSelDimIds();
			signMayChangedDimId(leftSelDimIds, this.getPageCache().getPageId());

		}
	}

	// 最终会显示到前端
	private String showAllFuncPermTreeView() {
		String allFuncTreeCache = permPageCacheUtil.get("PGCache_hasInitialAllFuncPermTree");
		TreeNode allFuncTree;
		if (StringUtils.isEmpty(allFuncTreeCache)) {
			allFuncTree = this.allFuncPermTreeUtil.initTree(false);
			String json = SerializationUtils.toJsonString(allFuncTree);
			permPageCacheUtil.put("PGCache_hasInitialAllFuncPermTree", json);
		} else {
			allFuncTree = (TreeNode) SerializationUtils.fromJsonString(allFuncTreeCache, TreeNode.class);
		}
		showTreeView("tree_allfunctionperm", allFuncTree);
		return allFuncTreeCache;
	}

	/**
	 * Resets the form to empty for a new user: left list, field entries, filter grid and every
	 * tree, then every custom page-cache entry.
	 */
	private void clearAll() {
		clearDimObjList();
		getModel().deleteEntryData("list_fieldperm");

		clearDataPermFilterGrid();

		allFuncPermTreeView.deleteAllNodes();
		funcPermTreeView.deleteAllNodes();
		fieldPermTreeView.deleteAllNodes();
		dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());

		clearDataPermFilterGrid();
		clearAllPageCache();
	}

	private void clearAllPageCache() {
		this.permPageCacheUtil.removeAllCustomCache();
	}

	/**
	 * Resolves the control type and everything derived from it, then builds the tree helpers.
	 * curCtrlType must be set first, because the name, entity number, field key and helpers all
	 * read it. hasEnableOldDataRule is set last; nothing earlier in this method reads it.
	 */
	@Override
	protected void initialVariable() {
		super.initialVariable();

		entityIdKey = "entitytype.id";
		permItemIdKey = "permitem.id";

		String appNum = permPageCacheUtil.get("FormShowParam_appNum");// 应用

		this.curCtrlType = getCtrlType();
		this.curCtrlTypeName = getCtrlTypeName();
		this.curCtrlTypeEntNum = getCtrlTypeEntityNum(this.curCtrlType);
		this.curCtrlTypeFieldKey = getCtrlTypeFieldKey(this.curCtrlType);

		// Counts as an organization type for both the dimension code "DIM_ORG" and the entity
		// number "bos_org"; this flag gates the admin-charge checks and the enable filter.
		this.isOrgDimType = ("DIM_ORG".equals(this.curCtrlType) || "bos_org".equals(this.curCtrlType));

		String curDimNullShow = (String) getView().getFormShowParameter()
				.getCustomParam("FormShowParam_curDimNullShow");
		Map<String, Object> paraMap = new HashMap<String, Object>(8);
		paraMap.put("curDimNullShow", curDimNullShow);

		this.allFuncPermTreeUtil = new AllFuncPermTreeUtil(this.allFuncPermTreeView, appNum, this.curCtrlType, paraMap);

		this.userFuncPermTreeUtil = initialUserFuncPermTreeUtil(appNum, this.curCtrlType);
		this.dataRuleTreeUtil = new AllFuncPermTreeUtil(this.dataRuleTreeView, appNum, this.curCtrlType, false,
				paraMap);

		// Seeds the loaded-id set with an empty set only when the entry is missing, so loaded ids
		// kept across requests of the same page are not lost.
		Set<String> strDimObjIds = null;

		String cacheStr = (String) this.permPageCacheUtil.get("pageCache_HasLoadOrgIds");
		if (StringUtils.isEmpty(cacheStr)) {
			strDimObjIds = new HashSet<String>();
			this.permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(strDimObjIds));
		}

		// The dimension-type combo gets one item, the current control type's entity, which is also
		// selected, and the item-class property is bound to that entity type.
		ItemClassTypeEdit icte = (ItemClassTypeEdit) getControl("dimentitynum");
		List<ComboItem> cboList = new ArrayList<ComboItem>();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntNum);
		LocaleString displayName = mainEntityType.getDisplayName();
		ComboItem cbi = new ComboItem(displayName, this.curCtrlTypeEntNum);
		cboList.add(cbi);
		icte.setComboItems(cboList);
		icte.selectedStore(cbi);

		ItemClassTypeProp ictp = (ItemClassTypeProp) this.getModel().getProperty("dimentitynum");
		ictp.setItemType(mainEntityType);

		// For base-data entities, dim_num shows the entity's number property.
		ItemClassEdit ice = (ItemClassEdit) this.getControl("dim_num");
		if (mainEntityType instanceof BasedataEntityType) {
			ice.setDisplayProp(((BasedataEntityType) mainEntityType).getNumberProperty());
		}

		hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();

	}

	/**
	 * Returns true when any "&"-separated part of the request query string is exactly
	 * "ac=release", "ac=close", "ac=loadData" or "ac=selectTab". For example, "ac=close&pageId=p1"
	 * returns true, while an empty query string returns false.
	 */
	private boolean reqReturn() {
		String queryString = RequestContext.get().getQueryString();
		logger.info("\n reqReturn, queryString:{}", queryString);
		if (StringUtils.isNotEmpty(queryString)) {
			String[] split = queryString.split("&");
			logger.info("\n reqReturn, queryString:{}, split:{}", queryString, JSON.toJSONString(split));
			boolean present = Arrays.stream(split).filter(x -> "ac=release".equals(x) || "ac=close".equals(x) || "ac=loadData".equals(x) || "ac=selectTab".equals(x)).findFirst().isPresent();
			logger.info("\n reqReturn, queryString:{}, split:{}, present:{}", queryString, JSON.toJSONString(split), present);
			if (present) {
				return true;
			}
		}
		logger.info("\n reqReturn, queryString:{}, after", queryString);
		return false;
	}

	/**
	 * Only the "continue_close" confirmation is handled. Yes releases the user mutex in EDIT
	 * status and closes the client form; No leaves the form open, since beforeClosed already
	 * cancelled the close.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		if (callBackId.equals("continue_close")) {
			if (e.getResult() == MessageBoxResult.Yes) {
                DynamicObject user = (DynamicObject) this.getModel().getValue("user");
                if (user != null && OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
                    MutexHelper.release("bos_usergroup_user", DIRECT_ASSIGN, String.valueOf(user.getLong("id")));
                }
                PermFormCommonUtil.closeClientForm(this.getView());
			}
		}
	}

    /**
     * Routes close callbacks by action id: the dimension F7 (whose action id is the entity
     * number), the base-data property picker, and the background save job.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (getLeftEntryEntityNum().equals(actionId)) {
            if (e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
                Map<Long, String> dimObjInfos = new HashMap<>();
                // Selections are keyed by id, so duplicates collapse; the HashMap gives the new
                // rows no set order.
                for (ListSelectedRow row : col) {
                    Long dimObjId = (Long)row.getPrimaryKeyValue();
                    String name = row.getName();
                    dimObjInfos.put(dimObjId, name);
                }
                fillLeftEntry(dimObjInfos);
                EntryGrid eg = (EntryGrid)this.getControl(getLeftEntryControlKey());
                // After new rows are appended, the current focus row is clicked again, or row 0
                // when there is no focus, so the trees match the selection.
                int focusRow = eg.getEntryState().getFocusRow();
                if (focusRow == -1) {
                    selectDimObjListRow(0);
                } else {
                    selectDimObjListRow(focusRow);
                }
            }
        } else if ("CallBackId_bdPropKey".equals(actionId)) {// 基础资料属性F7控件的回调处理
            this.refreshDataRulePropKeyByF7(e);
        } else if (StringUtils.equals(actionId,"taskcloseback")){
            taskCallBack(e.getReturnData());
        }
    }

    /**
     * Acts only once the job reports it has ended. The JSON task data holds "msg" and "msgType":
     * error and message types are shown, and any other type is ignored. On success the caches are
     * cleared, the user's form cache is cancelled, the list is refreshed, a log entry is written,
     * the dirty and may-changed markers are cleared, and a success tip is shown.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")){
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)){
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()){
                        // 异步任务返回结果
                        String data = taskInfo.getData();
                        Map dataMap = (Map) SerializationUtils.fromJsonString(data, Map.class);
                        IFormView view = this.getView();
                        String msg = String.valueOf(dataMap.get("msg"));
                        String msgType = String.valueOf(dataMap.get("msgType"));
                        switch (msgType){
                            case "errorNotice":
                                view.showErrorNotification(msg);
                                break;
                            case "showMess":
                                view.showMessage(msg);
                                break;
                            case "successNotice":
                                IDataModel dataModel = this.getModel();
                                DynamicObject user = (DynamicObject) dataModel.getValue("user");
                                Long uId = user.getLong("id");
                                reloadCache(uId);
                                PermCommonUtil.cancelShowForm(Collections.singletonList(uId),null,false);
                                // 刷新维度对象列表
                                refreshDimObjList();
                                PermFormCommonUtil.addLog(ResManager.loadKDString("直接授权", "UserDirectAssignPermPlugin_11",
                                    "bos-permission-formplugin",
                                    new Object[0]), ResManager.loadKDString("对用户：", "UserDirectAssignPermPlugin_12",
                                    "bos-permission-formplugin",
                                    new Object[0]) + user.getString("name") + "(id = "+uId+") " + ResManager.loadKDString("直接授权", "UserDirectAssignPermPlugin_11",
                                    "bos-permission-formplugin",
                                    new Object[0]) + "，" + ResManager.loadKDString("操作成功。", "UserDirectAssignPermPlugin_13",
                                    "bos-permission-formplugin",
                                    new Object[0]), dataModel.getDataEntityType().getName());
                                permPageCacheUtil.remove("pgCache_custom_dataChanged");
                                this.setDataChanged(false);
                                this.clearUsrDireFunMayChangedDimId();
                                // 显示成功提示
                                Integer showTime = (Integer) dataMap.get("showTime");
                                view.showSuccessNotification(msg, showTime);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 通过F7选择基础资料属性后的回调，将新选中的属性添加到数据规则分录
     */
    private void refreshDataRulePropKeyByF7(ClosedCallBackEvent e)
    {
        Object retData = e.getReturnData();
        if (retData == null) {
            return;
        }
        Map<String, Object> map = null;
        if (retData instanceof Map) {
            map = (Map)retData;
            
            if (CollectionUtils.isEmpty(map)) {
                return;
            }
        }
        else {
            if (!(retData instanceof ListSelectedRowCollection)) {
                return;
            }
            map = new HashMap<String, Object>();
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)retData;
            Set<String> ids = new HashSet<String>();
            Map<String, String> fieldKeyEntNumMap = new HashMap<String, String>();
            Map<String, String> propInfo = new HashMap<String, String>();
            for (ListSelectedRow listSelectedRow : returnData) {
                String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
                
                int index = id2Name.indexOf("||");
                String fieldNum = id2Name.substring(0, index);
                String fieldName = id2Name.substring(index + 2);
                
                int index2 = fieldName.indexOf("||");
                // Without a third part, no entity is recorded for the field, so its new row gets a
                // null bdentity.
                if (index2 != -1) {
                    String fieldEntNum = fieldName.substring(index2 + 2);
                    fieldName = fieldName.substring(0, index2);
                    fieldKeyEntNumMap.put(fieldNum, fieldEntNum);
                }
                ids.add(fieldNum);
                propInfo.put(fieldNum, fieldName);
            }
            
            map.put("returnDataResult", "returnDataSave");
            map.put("returnDataSelectedFieldIdArray", ids);
            map.put("returnDataSelectedFieldInfo", propInfo);
            map.put("returnData_SelectedFieldEntInfo", fieldKeyEntNumMap);
        }
        
        // A cancel result adds nothing; only "returnDataSave" with a non-empty name map adds rows.
        String returnDataResult = (String)map.get("returnDataResult");
        if ("returnDataCancel".equals(returnDataResult)) {
            return;
        }
        
        if ("returnDataSave".equals(returnDataResult)) {
            Set<String> selBdPropKeys = (Set)map.get("returnDataSelectedFieldIdArray");
            Map<String, String> propInfo = (Map)map.get("returnDataSelectedFieldInfo");
            Map<String, String> fieldKeyEntNumMap = (Map<String, String>)map.get("returnData_SelectedFieldEntInfo");
            if (CollectionUtils.isEmpty(propInfo)) {
                return;
            }
            
            DynamicObjectCollection bdRuleEntry = this.getModel().getEntryEntity("entryentity_bddatarule");
            for (String selBdPropKey : selBdPropKeys) {
                String selBdPropName = propInfo.get(selBdPropKey);
                String propEntNum = (String)fieldKeyEntNumMap.get(selBdPropKey);
                // 判断新添加的字段是否已经在分录中存在
                boolean ifFound = false;
                bdRuleEntry = this.getModel().getEntryEntity("entryentity_bddatarule");
                for (int i = 0; i < bdRuleEntry.size(); ++i) {
                    DynamicObject row = (DynamicObject)bdRuleEntry.get(i);
                    String oldBdPropKey = row.getString("bdpropkey");
                    if (oldBdPropKey.equals(selBdPropKey)) {
                        ifFound = true;
                        break;
                    }
                }
                if (!ifFound) {
                    this.getModel().beginInit();
                    int curIndex = this.getModel().createNewEntryRow("entryentity_bddatarule");
                    this.getModel().setValue("bdpropkey", selBdPropKey, curIndex);
                    this.getModel().setValue("bdpropname", (Object)selBdPropName, curIndex);
                    this.getModel().setValue("bdentity", propEntNum, curIndex);
                    this.getModel().setValue("bddatarule", (Object)null, curIndex);
                    this.getModel().endInit();
                }
            }
            getView().updateView("entryentity_bddatarule");
        }
        List<Object> leftSelDimIds = getLeftSelDimIds();
        signMayChangedDimId(leftSelDimIds,this.getPageCache().getPageId());
    }
    
    protected String getLeftEntryControlKey() {
        return "orglist";
    }
    
    protected String getLeftEntryEntityNum() {
        return curCtrlTypeEntNum;
    }
    
    /**
     * Overridable hook that fills the left list; here it delegates to the map-based fill.
     */
    protected void fillLeftEntry(Map<Long, String> selDimObjInfos) {
        this.fillDimObjList(selDimObjInfos);
    }
    
    /**
     * 填充维度对象分录
     *
     * @param selDimObjInfos 新选择的维度对象
     */
    private void fillDimObjList(Map<Long, String> selDimObjInfos) {
        List<Object> dimIds = new ArrayList<>(selDimObjInfos.size());
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("org_id", new Object[0]);
        vs.addField("dimentitynum", new Object[0]);
        vs.addField(curCtrlTypeFieldKey, new Object[0]);
        vs.addField("dim_name", new Object[0]);
        vs.addField("org_include_sub_org", new Object[0]);
        for (Map.Entry<Long, String> entry : selDimObjInfos.entrySet()) {
            Long selDimObjId = entry.getKey();
            // The row values follow the addField order: org id, entity number, the control-type
            // field (same id), name, include-sub flag.
            vs.addRow(new Object[] {selDimObjId, curCtrlTypeEntNum, selDimObjId, entry.getValue(), Boolean.FALSE});
            dimIds.add(selDimObjId);
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("orglist", vs);
        this.getModel().endInit();
        this.getView().updateView("orglist");
        
        // 标记可能变更的维度Id
        signMayChangedDimId(dimIds, this.getPageCache().getPageId());
    }
    
    /**
     * 判断是否存在满足条件的用户权限记录
     *
     * @param arrQf 过滤条件
     * @return 是否已授权
     */
    private boolean queryUserPerm(QFilter[] arrQf) {
        boolean exist = QueryServiceHelper.exists("perm_userperm", arrQf);
        return exist;
    }
    
    /**
     * 判断该用户的该维度对象，是否已授权
     *
     * @param userId 用户Id
     * @param dimObjId 维度对象Id
     * @return 是否已授权
     */
    private boolean queryUserPermByUserAndDimObj(Long userId, Long dimObjId) {
        QFilter[] arrQf = {new QFilter("user", "=", userId), new QFilter("org", "=", dimObjId),
            new QFilter("dimtype", "=", curCtrlType)};
        return queryUserPerm(arrQf);
    }
    
    /**
     * 根据缓存的 字段权限，保存字段权限对象
     *
     * @param dimObjId dimObjId
     * @param includeSubOrg includeSubOrg
     * @param userId userId
     * @param cacheMap cacheMap_entityKey_Row_structList
     * @param cacheKey pagecachekey
     * @return 字段权限对象及待删除信息
     */
    protected Map<String, Object> saveFieldPermByEntityCache(Long dimObjId, Object includeSubOrg, Long userId,
        Map<String, List<Map<String, String>>> cacheMap, String cacheKey) {
        HashMap<String, Object> returnMap = new HashMap<>(1);
        if (CollectionUtils.isEmpty(cacheMap)) {
            return returnMap;
        }
        Set<String> entityKeyCacheSet = cacheMap.keySet();
        if (!CollectionUtils.isEmpty(entityKeyCacheSet)) {
            List<String> allEntityKeyList = this.getAllEntityKey(cacheKey);
            Iterator<String> iterator = entityKeyCacheSet.iterator();
            while (iterator.hasNext()) {
                String entityKey = iterator.next();
                if (!allEntityKeyList.contains(entityKey)) {
                    iterator.remove();
                }
            }
        }
        if (CollectionUtils.isEmpty(cacheMap)) {
            return returnMap;
        }
        DynamicObject userFieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userfieldperm");
        userFieldPermObj.set("user", userId);
        userFieldPermObj.set("org", dimObjId);
        userFieldPermObj.set("dimtype", curCtrlType);
        userFieldPermObj.set("includesuborg", includeSubOrg);
        List<String> forDelFieldPermObj = new ArrayList<>();
        List<String> forDelUserFieldPermObj = new ArrayList<>();
        DynamicObject fieldPermObj = saveFieldPermObj(userFieldPermObj, cacheMap, forDelFieldPermObj,
                forDelUserFieldPermObj, "fieldperm",
            "fieldperm.id");
        returnMap.put("forDelFieldPermObj", forDelFieldPermObj);
        returnMap.put("forDelUserFieldPermObj", forDelUserFieldPermObj);
        returnMap.put("fieldPermObj", fieldPermObj);
        returnMap.put("userFieldPermObj", userFieldPermObj);
        return returnMap;
    }
    
    /**
     * Rebuilds stored field permissions for the given dimension ids only. For example, with
     * orglist ids 10 and 20 and forDelDimObjIds [10], only dimension 10's cache becomes new
     * objects. Existing perm_fieldperm and perm_userfieldperm rows for those ids are deleted
     * before the new objects are saved, all in one transaction.
     */
    protected void saveFieldPerm(Long userId, List<Long> forDelDimObjIds) {
        Map<String, LinkedList<DynamicObject>> map = new HashMap<>(2);
        Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
        Map<String, Object> allDimObjIds = this.getAllDimObjIds();
        Map<String, Object> returnMap = null;
        for (Map.Entry<String, Object> dimObjInfo : allDimObjIds.entrySet()) {
            String key = dimObjInfo.getKey();
            Long keyLong = Long.parseLong(key);
            if (!forDelDimObjIds.contains(keyLong)) {
                continue;
            }
            Map<String, List<Map<String, String>>> entityCache = fieldPermCache.get(key);
            if (CollectionUtils.isEmpty(entityCache)) {
                continue;
            }
            String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(key).toString();
            returnMap = saveFieldPermByEntityCache(keyLong, dimObjInfo.getValue(), userId, entityCache, cacheKey);
            if (CollectionUtils.isEmpty(returnMap)) {
                continue;
            }
            Object fieldPermObj = returnMap.get("fieldPermObj");
            if (null != fieldPermObj) {
                map.computeIfAbsent("fieldPermObj", k -> new LinkedList<>()).add((DynamicObject)fieldPermObj);
            }
            Object userFieldPermObj = returnMap.get("userFieldPermObj");
            if (null != userFieldPermObj) {
                map.computeIfAbsent("userFieldPermObj", k -> new LinkedList<>()).add((DynamicObject)userFieldPermObj);
            }
        }
        DynamicObjectCollection userFieldPermDoc = QueryServiceHelper.query("perm_userfieldperm", "fieldperm.id",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("org", "in", forDelDimObjIds),
                new QFilter("dimtype", "=", curCtrlType)});
        // The field-permission ids are collected into a set, so shared ids are deleted once.
        Set<String> fieldPermIdSet = userFieldPermDoc.stream()
            .map(x -> x.getString("fieldperm.id")).collect(Collectors.toSet());
        // Deletes run before saves inside the transaction, so the new rows replace the old ones.
        // Any exception marks the transaction for rollback and is rethrown as a KDBizException
        // with error code "0".
        try (TXHandle h = TX.required()) {
            try {
                if (!CollectionUtils.isEmpty(fieldPermIdSet)) {
                    DeleteServiceHelper.delete("perm_fieldperm", new QFilter[] {new QFilter("id", "in", fieldPermIdSet)});
                }
                DeleteServiceHelper.delete("perm_userfieldperm",
                        new QFilter[] {new QFilter("user", "=", userId), new QFilter("org", "in", forDelDimObjIds),
                        new QFilter("dimtype", "=", curCtrlType)});
                LinkedList<DynamicObject> fieldPermObjList = map.get("fieldPermObj");
                if (!CollectionUtils.isEmpty(fieldPermObjList)) {
                    SaveServiceHelper.save(fieldPermObjList.toArray(new DynamicObject[fieldPermObjList.size()]));
                }
                LinkedList<DynamicObject> userFieldPermObjList = map.get("userFieldPermObj");
                if (!CollectionUtils.isEmpty(userFieldPermObjList)) {
                    SaveServiceHelper.save(userFieldPermObjList.toArray(new DynamicObject[userFieldPermObjList.size()]));
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("UserDirectAssignPermPlugin.saveFieldPerm tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
            }
        }
    }

    /**
     * 获取维度对象和其包含子数据的对应关系
     *
     * @return 维度对象id--包含下级标记
     */
    private Map<String, Object> getAllDimObjIds() {
        final int count = getModel().getEntryRowCount("orglist");
        Map<String, Object> result = new HashMap<>(count);
        for (int i = 0; i < count; i++) {
            String dimObjId = (String) getModel().getValue("org_id", i);
            Object includeSubOrg = getModel().getValue("org_include_sub_org", i);
            result.put(dimObjId, includeSubOrg);
        }
        return result;
    }

    /**
     * 获取已经选择的维度对象
     *
     * @return List<String> 维度对象列表
     */
    private List<String> getAllDimObjIdsList() {
        final int count = getModel().getEntryRowCount("orglist");
        List<String> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String dimObjId = (String) getModel().getValue("org_id", i);
            result.add(dimObjId);
        }
        return result;
    }

    /**
     * 保存数据权限分配结果
     *
     * @param forDelDimObjIds 需要删除其数据权限的维度对象id
     */
    protected void saveDataPerm(List<Long> forDelDimObjIds) {
        //获取用户id
        Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
        //业务实体信息
        Set<String> influenceForm = new HashSet<>(16);

        if (!CollectionUtils.isEmpty(forDelDimObjIds)) {
            //2.删除此维度下的所有数据
            //搜出需要删除的数据
            DynamicObjectCollection userDataPermDoc = QueryServiceHelper.query("perm_userdataperm", "dataperm",
                    new QFilter[]{
                            new QFilter("user", "=", userId),
                            new QFilter("org", "in", forDelDimObjIds),
                            new QFilter("dimtype", "=", curCtrlType)});
            //数据权限的id
            List<String> dataPermIds = new ArrayList<>();

            if (userDataPermDoc != null && !userDataPermDoc.isEmpty()) {
                for(DynamicObject userUserPermDObj: userDataPermDoc){
                    String dataPermId = userUserPermDObj.getString("dataperm");
                    dataPermIds.add(dataPermId);
                }
            }
            //删除数据权限
            if (dataPermIds != null && !dataPermIds.isEmpty()) {
                DynamicObject[] deleteDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
                        "entitytypelist.entitytype, entitytypelist.bizapp",
                        new QFilter[]{new QFilter("id", "in", dataPermIds)});

                for (DynamicObject dataPerm : deleteDataPerm) {
                    // 获取要删除的数据权限中的应用和业务对象
                    String entityNum = dataPerm.getString("entitytypelist.entitytype");
                    String bizAppId = dataPerm.getString("entitytypelist.bizapp");
                    // Affected forms are kept as "appId|entityNum" strings, which the notice step
                    // later splits on "|".
                    influenceForm.add(bizAppId + "|" + entityNum);
                }
                DeleteServiceHelper.delete("perm_dataperm",
                        new QFilter[]{new QFilter("id", "in", dataPermIds)});
            }
            //删除数据权限分配
            DeleteServiceHelper.delete("perm_userdataperm",
                    new QFilter[]{
                            new QFilter("user", "=", userId),
                            new QFilter("org", "in", forDelDimObjIds),
                            new QFilter("dimtype", "=", curCtrlType)});
        }

        //获取当前页面的缓存中所有维度对象分配的权限
        Map<String, Map<String, Object>> allDimObjDataPermCache = loadAllDimObjDataPermFromPageCache();
        StringBuilder sbSelFields = new StringBuilder("dataperm").append(", ")
                .append("org").append(", ").append("dimtype").append(", ")
                .append("includesuborg").append(", ").append("id");
        DynamicObject[] arrUserDataPerm = BusinessDataServiceHelper.load("perm_userdataperm", sbSelFields.toString(),
                new QFilter[]{new QFilter("user", "=", userId),
                        new QFilter("dimtype", "=", curCtrlType)});
        //用于存储需要更新的用户对象的数据列表
        Set<DynamicObject> forUpdateUserDataPermDObjs = new HashSet<>();

        //维度对象id--用户数据权限(数据库中维度对象对应的用户数据权限-)
        Map<String, String> dimObjMapFromDB = new HashMap<>();
        //维度对象id--包含下级标记
        Map<Long, Boolean> includeSubInfoFromDB = new HashMap<>();
        //维度对象id--用户数据分配dobj
        Map<Long, DynamicObject> dimObjAndUserDataPermObjMap = new HashMap<>();

        if (arrUserDataPerm != null && arrUserDataPerm.length > 0) {
            for (int i = 0; i < arrUserDataPerm.length; i++) {
                DynamicObject userDataPerm = arrUserDataPerm[i];
                if (userDataPerm == null) {
                    continue;
                }
                Long dimObjId = userDataPerm.getLong("org");
                boolean includeSub = userDataPerm.getBoolean("includesuborg");
                String dataPermId = userDataPerm.getString("dataperm");
                String strDimObjId = String.valueOf(dimObjId);
                //维度对象id--用户数据权限
                dimObjMapFromDB.put(strDimObjId, dataPermId);
                //维度对象id-包含下级标记
                includeSubInfoFromDB.put(dimObjId, includeSub);
                //维度对象id--用户数据分配dobj
                dimObjAndUserDataPermObjMap.put(dimObjId, userDataPerm);
            }

            //维度对象--包含下级标记
            Map<Long, Boolean> dimObjIncludeSubFromView = this.getDimObjIncludeSubInfo();
            // includeSubInfoFromDB中每一个值，都和dimObjIncludeSubFromView的值相比
            for (Map.Entry<Long, Boolean> entry : includeSubInfoFromDB.entrySet()) {
                Long dimObjIdFromDB = entry.getKey();
                Boolean includeSubFromDB = entry.getValue();
                // Records with a null or zero dimension id are skipped when the include-sub flags
                // are compared.
                if (dimObjIdFromDB == null || dimObjIdFromDB.equals(0L)) {
                    continue;
                }
                if (includeSubFromDB == null) {
                    includeSubFromDB = Boolean.FALSE;
                }
                //从视图上取内存值
                Boolean includeSubFromView = dimObjIncludeSubFromView.get(dimObjIdFromDB);
                if (includeSubFromView == null) {
                    includeSubFromView = Boolean.FALSE;
                }
                // A record is updated only when the stored flag differs from the flag shown in
                // orglist, with null counted as false on both sides.
                if (includeSubFromDB.equals(includeSubFromView)) {
                    continue;
                }
                DynamicObject userDataPermObj = dimObjAndUserDataPermObjMap.get(dimObjIdFromDB);
                //更新用户数据权限的包含下级标记
                userDataPermObj.set("includesuborg", includeSubFromView);
                forUpdateUserDataPermDObjs.add(userDataPermObj);
            }
        }

        //2. 加载所有数据权限
        StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(", ")
                .append("entitytypelist.bizapp").append(", ").append("entitytypelist.rule")
                .append(", ").append("id");
        DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(),
                new QFilter[]{
                        new QFilter("id", "in", dimObjMapFromDB.values())});

        //数据权限id--数据权限
        Map<String, DynamicObject> dataPermFromDB = new HashMap<>(arrDataPerm.length);
        for (DynamicObject curDataPerm : arrDataPerm) {
            String dataPermId = curDataPerm.getString("id");
            dataPermFromDB.put(dataPermId, curDataPerm);
        }

        //存储所有新插入的用户数据权限数据
        Set<DynamicObject> forInsertUserDataPermDObjs = new HashSet<>();
        //存储所有需要删除的用户数据权限的Id
        Set<String> forDelUserDataPermDObjs = new HashSet<>();
        //存储所有需要删除的data_permId
        Set<String> forDelDataPermIds = new HashSet<>();
        //存储所有新插入的数据权限数据
        Set<DynamicObject> forInsertDataPermDObjs = new HashSet<>();
        //存储所有需要更新的数据权限对象(Entry)
        Set<DynamicObject> forUpdateDataPermDObjs = new HashSet<>();

        //需要从缓存中删除的维度对象的数据
        List<String> forDelDimObjCache = new ArrayList<>();
        //需要从缓存中删除的实体信息
        List<String> forDelEntityCache = new ArrayList<>();

        ORM orm = ORM.create();
        // 统计需要新建数据权限的维度对象个数，用于预先生成id
        int emptyDataPermDObjCount = 0;
        // The first pass counts the dimensions that need a new perm_dataperm, so genStringIds is
        // called once with the exact count. The second loop uses the same map, order and
        // conditions and takes ids in that order. For example, cache dims 10 (has a record) and 20
        // (none) need one id, used for 20. Both loops must keep identical conditions, or the index
        // overruns the id array.
        for (Map.Entry<String, Map<String, Object>> entry : allDimObjDataPermCache.entrySet()) {
            String strDimObjId = entry.getKey();
            if (!checkIfExistInDimObjEntryGrid(strDimObjId)) {
                continue;
            }
            DynamicObject dataPermDObj = null;
            if (dimObjMapFromDB.get(strDimObjId) != null) {
                dataPermDObj = dataPermFromDB.get(dimObjMapFromDB.get(strDimObjId));
            }
            if (dataPermDObj == null) {
                emptyDataPermDObjCount++;
            }
        }
        String[] emptyDataPermIds = orm.genStringIds("perm_dataperm", emptyDataPermDObjCount);
        int emptyDataPermIdsIndex = 0;

        for (Map.Entry<String, Map<String, Object>> entry : allDimObjDataPermCache.entrySet()) {
            //1.获取用户数据权限(数据权限-业务实体)
            String strDimObjId = entry.getKey();
            if (!checkIfExistInDimObjEntryGrid(strDimObjId)) {
                //从缓存map中删除此维度对象的数据
                forDelDimObjCache.add(strDimObjId);
                continue;
            }
            //不管在哪页，都能取出同一维度对象的所有业务实体的信息,取出缓存中此维度对应的所有树节点
            Map<String, Object> entityCacheMap = entry.getValue();
            //获取数据库中此维度对象对应的用户数据权限-数据权限
            DynamicObject dataPermDObj = null;
            if (dimObjMapFromDB.get(strDimObjId) != null) {
                //如果不为空，取出其已经保存的数据权限
                dataPermDObj = dataPermFromDB.get(dimObjMapFromDB.get(strDimObjId));
            }
            boolean dataPermDObjIfNull = false;
            if (dataPermDObj == null) {
                dataPermDObjIfNull = true;
                dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
                String dataPermId = emptyDataPermIds[emptyDataPermIdsIndex++];
                dataPermDObj.set("id", dataPermId);
                //编码取数据权限id
                dataPermDObj.set("number", dataPermId);
                dataPermDObj.set("status", "C");
                dataPermDObj.set("enable", "1");
                dataPermDObj.set("creator", RequestContext.get().getUserId());
                dataPermDObj.set("createtime", new Date());
            }
            //2.遍历所有业务实体dobj
            Iterator<String> treeNodeKeySetIter = entityCacheMap.keySet().iterator();
            while (treeNodeKeySetIter.hasNext()) {
                String curNodeId = treeNodeKeySetIter.next();
                String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
                String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);
                //节点缓存里找不到的则不需要操作(也有可能被已经选择的维度id中剔除了)
                //如果缓存中找不到对应关系。则移除
                String cacheKey = new StringBuilder("nodeMap").append('$').append(strDimObjId).toString();
                // Nodes no longer under "nodeMap$<dim>" are skipped and later removed from the
                // cache.
                if (!checkIfExistInDataPermTree(cacheKey, curNodeId)) {
                    forDelEntityCache.add(curNodeId);
                    continue;
                }
                //从实体map中取出对应算法
                String[] dataPermArr = getStrArrFromDataPermissionMap(entityCacheMap, curNodeId);
                //如果没有变化，则跳过
                if ((dataPermArr == null) || dataPermArr.length != 2 || "0".equals(dataPermArr[1])) {
                    continue;
                }
                if ("1".equals(dataPermArr[1])) {
                    insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forInsertDataPermDObjs);
                } else if ("2".equals(dataPermArr[1])) {
                    deleteDataPermEntryRow(appId, entityNum, dataPermDObj, forUpdateDataPermDObjs, forDelDataPermIds);
                } else if ("3".equals(dataPermArr[1])) {
                    updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forUpdateDataPermDObjs);
                }
                //记录影响的业务实体，用于清除动态控件缓存
                influenceForm.add(appId + "|" + entityNum);
                //处理后将操作状态置为0
                entityCacheMap.put(curNodeId, new String[]{dataPermArr[0], "0"});
            }
            //新建了数据权限时，插入维度对象和数据权限的对应关系
            if (dataPermDObjIfNull) {
                insertObjDataPerm(dataPermDObj, forInsertUserDataPermDObjs, strDimObjId);
            }
            // User data-permission records pointing at a data permission marked for deletion are
            // queued for deletion as well.
            if (!forDelDataPermIds.isEmpty()) {
                for (DynamicObject userDataPerm : arrUserDataPerm) {
                    //要删除的data_permId
                    String dataPermId = userDataPerm.getString("dataperm");
                    //要删除的userDataPermId
                    String userDataPermId = userDataPerm.getString("id");
                    if (forDelDataPermIds.contains(dataPermId)) {
                        forDelUserDataPermDObjs.add(userDataPermId);
                    }
                }
            }
            //从缓存中删除
            for (String forDelNodeKey : forDelEntityCache) {
                entityCacheMap.remove(forDelNodeKey);
            }
            allDimObjDataPermCache.put(strDimObjId, entityCacheMap);
        }

        for (String forDelDimObjId : forDelDimObjCache) {
            allDimObjDataPermCache.remove(forDelDimObjId);
        }

        if (!CollectionUtils.isEmpty(forDelDataPermIds)) {
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_dataperm");
            DeleteServiceHelper.delete(idet,
                    forDelDataPermIds.toArray(new String[0]));
        }

        // 是否调用cancelShowFormDataRights
        boolean needClearDynamicCache = false;

        //3.触发数据权限和用户数据权限的插入 更新 删除
        if (!CollectionUtils.isEmpty(forInsertDataPermDObjs)) {
            SaveServiceHelper.save(forInsertDataPermDObjs.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forUpdateDataPermDObjs)) {
            SaveServiceHelper.save(forUpdateDataPermDObjs.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forDelUserDataPermDObjs)) {
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_userdataperm");
            DeleteServiceHelper.delete(idet,
                    forDelUserDataPermDObjs.toArray(new String[0]));
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forInsertUserDataPermDObjs)) {
            SaveServiceHelper.save(forInsertUserDataPermDObjs.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forUpdateUserDataPermDObjs)) {
            SaveServiceHelper.save(forUpdateUserDataPermDObjs.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }
        // Affected forms are notified only when the change-notice switch is on. A failure there is
        // logged and not rethrown, so the saved data stays in place.
        if (PermCommonUtil.isEnableAuthorityChangeNotice() && (needClearDynamicCache || !CollectionUtils.isEmpty(influenceForm))) {
            try {
                List<Map<String, String>> influenceBizEntityInfo = new ArrayList<>(influenceForm.size());
                for (String info : influenceForm) {
                    // Each "app|entity" string becomes a one-entry map; for example "app1|ent1"
                    // gives {app1: ent1}.
                    String[] infoArr = info.split("\\|");
                    Map<String, String> infoMap = new HashMap<>(1);
                    infoMap.put(infoArr[0], infoArr[1]);
                    influenceBizEntityInfo.add(infoMap);
                }
                List<Long> userIds = new ArrayList<>(10);
                userIds.add(userId);
                // 清除指定用户动态表单缓存
                FormConfigFactory.cancelShowFormDataRights(userIds, influenceBizEntityInfo);
                logger.info("[clearDynamicCache]用户直接授权旧数据规则变动清除领域缓存");
            } catch (Exception e) {
                logger.error("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
            }
        }
        //4.将当前缓存重新刷进去
        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allDimObjDataPermCache));

    }

    /**
     * 插入数据权限维度对象和数据权限的对应关系
     *
     * @param dataPermDObj 数据权限
     * @param forInsertObjDataPermObj 待插入的用户数据权限集合
     * @param strDimObjId 维度对象id
     */
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj, String strDimObjId) {
        Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
        String dataPermId = dataPermDObj.getString("id");
        DynamicObject userDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_userdataperm");
        Long dimObjCollId = Long.parseLong(strDimObjId);
        Boolean isIncludeSub = this.getIsIncludeSub(dimObjCollId);
        userDataPerm.set("dataperm", dataPermId);
        userDataPerm.set("user", userId);
        userDataPerm.set("org", Long.parseLong(strDimObjId));
        userDataPerm.set("dimtype", curCtrlType);
        userDataPerm.set("includesuborg", isIncludeSub);
        forInsertObjDataPermObj.add(userDataPerm);
    }

    /**
     * 检测当前维度对象是否包含下级数据,不包含是false
     *
     * @param dimObjId 维度对象id
     * @return 是否包含下级
     */
    private Boolean getIsIncludeSub(Long dimObjId) {
        if (dimObjId == null) {
            return Boolean.FALSE;
        }
        DynamicObjectCollection dimObjColFromUI = getModel().getEntryEntity("orglist");
        for (int i = 0; i < dimObjColFromUI.size(); i++) {
            DynamicObject row = dimObjColFromUI.get(i);
            Long dimObjIdFromView = Long.parseLong(row.getString("org_id"));
            if (dimObjIdFromView != null && dimObjId.equals(dimObjIdFromView)) {
                return row.getBoolean("org_include_sub_org");
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 获取UI上当前维度对象的包含下级标记
     *
     * @return Map<Long, Boolean>
     */
    private Map<Long, Boolean> getDimObjIncludeSubInfo() {
        //维度ID-包含下级
        Map<Long, Boolean> result = new HashMap<>();
        DynamicObjectCollection dimObjColFromUI = getModel().getEntryEntity("orglist");
        for (DynamicObject row : dimObjColFromUI) {
            Long dimObjIdFromView = Long.parseLong(row.getString("org_id"));
            if (dimObjIdFromView == null) {
                continue;
            }
            Boolean includeSub = row.getBoolean("org_include_sub_org");
            result.put(dimObjIdFromView, includeSub);
        }
        return result;
    }

	/**
	 * 直接授权下不额外保存数据规则，直接返回成功
	 *
	 * @param userId
	 *            操作用户
	 * @return 始终为 true
	 */
	protected boolean saveDataRule(Long userId) {
		return true;
	}

	/**
	 * 清除所有权限缓存
	 *
	 * @param userId
	 *            操作用户
	 */
	protected void reloadCache(Long userId) {
		CacheMrg.clearAllCache();
	}

	/**
	 * 根据组织id按需判断是否已经存在于当前的分录中的一种通用方式
	 *
	 * @param strDimObjId
	 *            组织id
	 * @return 是否存在
	 */
	protected boolean checkIfExistInDimObjEntryGrid(String strDimObjId) {
		String[] allDimObjIds = getAllDimObjIdsList().toArray(new String[0]);
		for (String temp : allDimObjIds) {
			if (temp.equals(strDimObjId)) {
				return true;
			}
		}
		return false;
	}

	// ----------------字段权限begin--------------------

	/**
	 * 单选左侧列表后刷新字段权限列表
	 *
	 * @param dimObjId
	 *            组织id
	 * @param cacheKey
	 *            当前焦点实体的缓存标识
	 */
	private void refreshFieldPermList(Long dimObjId, String cacheKey) {
		String[] entityInfo = getFocusEntityInfo(cacheKey);
		if (entityInfo == null || entityInfo.length == 0) {
			return;
		}
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		String entityKey = entityNum + '@' + appId;

		// 记录是否有更改
		boolean dataChanged = this.getModel().getDataChanged();
		this.clearAllEntryRow("list_fieldperm");
		if (entityKey != null) {

			// 用户策略-直接创建策略增加缓存
			Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
			if (CollectionUtils.isEmpty(fieldPermCache) || fieldPermCache.get(String.valueOf(dimObjId)) == null
					|| fieldPermCache.get(String.valueOf(dimObjId)).get(entityKey) == null) {
				fieldPermCache = getFieldPermInfoFromData(fieldPermCache, entityKey, dimObjId);
				// 将从数据库里读出的字段策略放到缓存中
				setFieldPermInfoToCache(fieldPermCache);
			}

			Map<String, List<Map<String, String>>> entityCache = fieldPermCache.get(String.valueOf(dimObjId));

			fillFieldPermListByInfo(entityKey, entityCache);

		}
		// 原本没有更改时，恢复未更改的标记
		if (!dataChanged) {
			this.setDataChanged(false);
		}
	}

	/**
	 * @Description 从数据库获取当前用户+当前组织+某个实体的字段权限
	 * @param fieldPermCache
	 *            缓存-用户策略分录数据
	 * @param entityKey
	 *            实体标识
	 * @param dimObjId
	 *            组织
	 **/
	private Map<String, Map<String, List<Map<String, String>>>> getFieldPermInfoFromData(
			Map<String, Map<String, List<Map<String, String>>>> fieldPermCache, String entityKey, Long dimObjId) {
		if (StringUtils.isNotEmpty(entityKey)) {
			List<String> entityKeys = new ArrayList<>(1);
			entityKeys.add(entityKey);
			return getFieldPermInfoFromData(fieldPermCache, entityKeys, dimObjId);
		}
		return fieldPermCache;
	}

	/**
	 * @Description 从数据库获取当前用户+当前组织+某些实体的字段权限
	 * @param fieldPermCache
	 *            缓存-用户策略分录数据
	 * @param entityKeys
	 *            实体标识列表
	 * @param dimObjId
	 *            组织
	 **/
	private Map<String, Map<String, List<Map<String, String>>>> getFieldPermInfoFromData(
			Map<String, Map<String, List<Map<String, String>>>> fieldPermCache, List<String> entityKeys, Long dimObjId) {
		if (CollectionUtils.isEmpty(entityKeys)) {
			return fieldPermCache;
		}

		if (fieldPermCache == null) {
			fieldPermCache = new HashMap<>();
		}
		DynamicObject userObj = (DynamicObject) this.getModel().getValue("user");
		Long userId = userObj.getLong("id");
		String selFields = new StringBuilder("fieldperm.fieldrule.fieldname").append(',')
				.append("fieldperm.fieldrule.entitytype").append(',').append("fieldperm.fieldrule.bizapp")
				.append(',').append("fieldperm.fieldrule.rowcondition").toString();
		QFilter[] qFilter = new QFilter[] {
				// 用户
				new QFilter("user", "=", userId),
				// 组织
				new QFilter("org", "=", dimObjId),
				// 组织形态
				new QFilter("dimtype", "=", curCtrlType) };

		DynamicObjectCollection fieldRule = QueryServiceHelper
				.query("perm_userfieldperm", selFields, qFilter);
		if (fieldRule == null || fieldRule.size() == 0) {
			return fieldPermCache;
		}
		for (String entityKey : entityKeys) {
			// 获取该实体所有字段信息
			String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
			String appId = entityKey.substring(entityKey.indexOf('@') + 1);
			// A key built from a null entity reads "null@...", and such keys are skipped.
			if (StringUtils.isEmpty(entityNum) || "null".equals(entityNum)) {
				continue;
			}

			MainEntityType met;
			// Entities whose metadata cannot be loaded are logged and skipped, so one broken
			// entity does not block the others.
			try {
				met = EntityMetadataCache.getDataEntityType(entityNum);
			} catch (Exception e) {
				// 元数据查询失败时写入日志并跳过该实体
				logger.info(ResManager.loadKDString("请注意：%s 的元数据信息可能有问题，此处暂且跳过不处理", "UserDirectAssignPermPlugin_23",
						"bos-permission-formplugin", new Object[] { entityNum }));
				continue;
			}

			List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);
			Map<String, List<Map<String, String>>> entityMap = fieldPermCache.get(String.valueOf(dimObjId));
			if (entityMap == null) {
				entityMap = new HashMap<>();
				fieldPermCache.put(String.valueOf(dimObjId), entityMap);
			}

			// The entity entry is created even when no stored rule matches, so
			// refreshFieldPermList finds a non-null entry and does not query again.
			List<Map<String, String>> fieldPermInfoList = entityMap.computeIfAbsent(entityKey, k -> new ArrayList<>());

			Iterator<DynamicObject> fieldRowIterator = fieldRule.iterator();
			while (fieldRowIterator.hasNext()) {
				DynamicObject fieldRow = fieldRowIterator.next();
				String tempEntityNum = fieldRow.getString("fieldperm.fieldrule.entitytype");
				String tempAppId = fieldRow.getString("fieldperm.fieldrule.bizapp");
				if (entityNum.equals(tempEntityNum) && appId.equals(tempAppId)) {

					String fieldNum = fieldRow.getString("fieldperm.fieldrule.fieldname");
					// 增加以循环方式获取字段实际的名称
					String fieldName = findFieldName(fieldInfoList, fieldNum);

					// 是否行过滤的策略
					String rowCondition = fieldRow.getString("fieldperm.fieldrule.rowcondition");
					String notAllowQuery = null;
					String notAllowEdit = null;

					// 10不允许此字段的查询和编辑，20允许此字段的查询但不允许编辑，0允许此字段的查询与编辑
					if ("10".equals(rowCondition)) {
						notAllowQuery = "true";
						notAllowEdit = "true";
					} else if ("20".equals(rowCondition)) {
						notAllowQuery = "false";
						notAllowEdit = "true";
					} else if ("0".equals(rowCondition)) {
						notAllowQuery = "false";
						notAllowEdit = "false";
					} else if (rowCondition == null) {
						// 默认查询和查看按钮全部勾选上
						notAllowQuery = "false";
						notAllowEdit = "false";
					}

					Map<String, String> fieldInfoMap = new HashMap<>();
					fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
					fieldInfoMap.put("fieldperm_fieldname", fieldName);
					fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
					fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
					fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);
					fieldPermInfoList.add(fieldInfoMap);

					fieldRowIterator.remove();
				}
			}
		}

		return fieldPermCache;
	}

	/**
	 * Adds the picked fields to the focused dimension's cache entry. The helper receives the
	 * dimension under "orgId" in the map. The updated entry is written back and the selected
	 * dimensions are marked as possibly changed.
	 */
	@Override
	protected void fillFieldPermListBySelField(Map<String, Object> map) {
		Long dimObjId = getCurSelDimObjId();
		// 用户策略-直接创建策略增加缓存
		Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();

		Map<String, List<Map<String, String>>> dimObjMap = fieldPermCache.get(String.valueOf(dimObjId));
		if (dimObjMap == null) {
			dimObjMap = new HashMap<>();
		}

		String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(dimObjId)
				.toString();
		map.put("orgId", dimObjId);
		fillFieldPermListByEntityCache(map, cacheKey, dimObjMap);

		fieldPermCache.put(String.valueOf(dimObjId), dimObjMap);
		// 将字段策略写回缓存
		setFieldPermInfoToCache(fieldPermCache);

		// 记录有可能改变的左侧列表的组织id
		List<Object> leftSelDimIds = getLeftSelDimIds();

		signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());

	}

	/**
	 * 直接策略的菜单的字段列表删除字段策略数据
	 *
	 * @param forDelFields
	 *            待删除的字段
	 */
	protected void delFieldPermListBySelField(List<String> forDelFields) {

		Long dimObjId = getCurSelDimObjId();
		// 用户策略-直接创建策略增加缓存
		Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();

		Map<String, List<Map<String, String>>> dimObjMap = fieldPermCache.get(String.valueOf(dimObjId));
		if (dimObjMap == null) {
			dimObjMap = new HashMap<>();
		}

		String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(dimObjId)
				.toString();
		delFieldPermListByEntityCache(forDelFields, dimObjId, cacheKey, dimObjMap);

		fieldPermCache.put(String.valueOf(dimObjId), dimObjMap);
		// 将字段策略写回缓存
		setFieldPermInfoToCache(fieldPermCache);

	}

	/**
	 * Changes one field setting of the "entity@app" entry for the focused dimension and writes the
	 * whole field cache back.
	 */
	@Override
	protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey,
			Object value) {

		Long dimObjId = getCurSelDimObjId();
		// 用户策略-直接创建策略增加缓存
		Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
		Map<String, List<Map<String, String>>> dimObjMap = fieldPermCache.get(String.valueOf(dimObjId));

		if (dimObjMap == null) {
			dimObjMap = new HashMap<>();
		}

		String entityKey = entityNum + '@' + appId;
		modifyFieldPermCacheByEntity(dimObjMap, entityKey, fieldNum, entryFieldKey, value);

		fieldPermCache.put(String.valueOf(dimObjId), dimObjMap);
		// 将字段策略写回缓存
		setFieldPermInfoToCache(fieldPermCache);

	}

	// ---------------字段权限end---------------

	// ----------------数据权限begin---------------------

	/**
	 * 记录之前的数据权限
	 */
	@Override
	protected void recordPreviousDataPerm() {
		// 如果租户不启用老数据权限，则不进行此处理
		if (!hasEnableOldDataRule) {
			return;
		}

		String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
		String previousSelDimObjId = permPageCacheUtil.get("pagecache_dataperm_previous_orgId");

		if (previousFocusNodeId != null && previousFocusNodeId.contains("#entity")) {
			// 取出工作区的规则以及规则状态
			String dataPermCache = permPageCacheUtil.get("dataPermCache");
			if (StringUtils.isEmpty(dataPermCache)) {
				return;
			}

			Map<String, Map<String, Object>> ruleMap = (Map<String, Map<String, Object>>) SerializationUtils
					.fromJsonString(dataPermCache, Map.class);

			Long dimObjId = getCurSelDimObjId();
			String strDimObjId = String.valueOf(dimObjId);
			// 缓存中没有之前的组织id时，用当前选择的组织补上
			if (StringUtils.isEmpty(previousSelDimObjId)) {
				previousSelDimObjId = strDimObjId;
			}

			Map<String, Object> dimObjRuleMap = ruleMap.get(previousSelDimObjId);
			if (dimObjRuleMap == null) {
				dimObjRuleMap = new HashMap<>();
			}

			dimObjRuleMap.put("orgId", new String[] { previousSelDimObjId });

			// 检查并更新数据权限状态标识
			checkAndUpdateDataPermStatus(previousFocusNodeId, dimObjRuleMap);
		}
	}

	/**
	 * Stores [ruleJson, status] for a node under a dimension: the given dimId, or the focused
	 * dimension when dimId is empty. "dataPermCache" must already hold a map, as
	 * initializeDataPermCache makes sure; otherwise ruleMap is null here.
	 */
	@Override
	protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String dimObjId) {
		String jsonRuleMap = permPageCacheUtil.get("dataPermCache");

		// (公共参数)保存之前，数据权限的规则缓存
		Map<String, Map<String, String[]>> ruleMap = (Map<String, Map<String, String[]>>) SerializationUtils
				.fromJsonString(jsonRuleMap, Map.class);

		String strDimObjId = String.valueOf(getCurSelDimObjId());
		Map<String, String[]> dimObjRuleMap = null;
		if (StringUtils.isNotEmpty(dimObjId)) {
			dimObjRuleMap = ruleMap.get(dimObjId);
		} else {
			dimObjRuleMap = ruleMap.get(strDimObjId);
		}

		// 按照组织单独存储各个组织的缓存
		if (dimObjRuleMap == null) {
			dimObjRuleMap = new HashMap<>();
		}

		// 修改当前实体的规则并且写到缓存中
		String realFocusNodeId = getRealPreviousFoucusNodeId(focusNodeId);

		dimObjRuleMap.put(realFocusNodeId, new String[] { dataPermJson, dataStatus });
		if (StringUtils.isNotEmpty(dimObjId)) {
			ruleMap.put(dimObjId, dimObjRuleMap);
		} else {
			ruleMap.put(strDimObjId, dimObjRuleMap);
		}

		permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
	}

	// 现在公共参数的缓存，每个组织有一项
	@Override
	protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
		Map<String, Map<String, Object>> ruleMap = loadAllDimObjDataPermFromPageCache();
		Long dimObjId = getCurSelDimObjId();
		String strDimObjId = String.valueOf(dimObjId);
		Map<String, Object> dimObjRuleMap = null;
		if (ruleMap != null) {
			dimObjRuleMap = ruleMap.get(strDimObjId);
		}
		return dimObjRuleMap;
	}

	protected Map<String, Map<String, Object>> loadAllDimObjDataPermFromPageCache() {
		String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
		Map<String, Map<String, Object>> ruleMap = null;
		if (StringUtils.isNotEmpty(jsonRuleMap)) {
			ruleMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
		}
		return ruleMap;
	}

	/**
	 * Reads the stored filter JSON for one entity node: it loads the user's data-permission ids
	 * for the focused dimension and picks the entity by its "entity@app" key. It returns null for
	 * an empty node id or when nothing is stored.
	 */
	@Override
	protected String loadDataPermFromDb(String focusNodeId) {
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		Long dimObjId = getCurSelDimObjId();
		if (StringUtils.isEmpty(focusNodeId)) {
			return null;
		}
		String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId);
		String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(focusNodeId);

		String entityKey = entityNum + '@' + appId;
		StringBuilder sbSelFields = new StringBuilder("dataperm");
		DynamicObject[] arrUserDataPerm = BusinessDataServiceHelper.load(
				"perm_userdataperm", sbSelFields.toString(),
				new QFilter[] { new QFilter("user", "=", userId),
						new QFilter("org", "=", dimObjId) });
		if (arrUserDataPerm == null || arrUserDataPerm.length == 0 || arrUserDataPerm[0] == null) {
			return null;
		}
		List<String> dataPermIds = new ArrayList<String>(arrUserDataPerm.length);
		for (DynamicObject userDataPerm : arrUserDataPerm) {
			String dataPermId = userDataPerm.getString("dataperm");

			dataPermIds.add(dataPermId);
		}

		String filterConditionJson = queryDataPermDetailById(dataPermIds, entityKey);
		return filterConditionJson;
	}

	/**
	 * Old mode only: makes sure "dataPermCache" holds a JSON map, and writes an empty one when it
	 * is missing or does not parse.
	 */
	@Override
	protected void initializeDataPermCache() {
		// 如果租户不启用老数据权限，则不进行此处理
		if (!hasEnableOldDataRule) {
			return;
		}

		String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
		Map<String, Map<String, String[]>> ruleMap = null;
		// 不存在，则新建一个
		if (StringUtils.isEmpty(jsonRuleMap)) {
			ruleMap = new HashMap<>();
			permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
			return;
		}
		ruleMap = (Map<String, Map<String, String[]>>) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
		if (ruleMap == null) {
			ruleMap = new HashMap<>();
			permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
			return;
		}
	}

	// ---------------------数据权限end-------------------------

	// ----------------------公共动态方法 start--------------------------

	/**
	 * 是否已经选择多个的左侧菜单
	 *
	 * @return 左侧列表选中多于一行时为 true
	 */
	private boolean ifBatchAddPermMode() {
		EntryGrid eg = this.getControl("orglist");
		int[] rows = eg.getSelectRows();
		if (rows != null && rows.length > 1) {
			return true;
		}
		return false;
	}

	/**
	 * 直接策略下，获取左侧列表选择的组织id
	 *
	 * @return 选中行的组织id
	 */
	private List<Object> getLeftSelDimIds() {
		EntryGrid eg = this.getControl("orglist");
		int[] rowIndexs = eg.getSelectRows();
		int length = rowIndexs.length;
		List<Object> dimIds = new ArrayList<>(length);
		for (int index = 0; index < length; index++) {
			Object dimId = this.getModel().getValue("org_id", rowIndexs[index]);
			dimIds.add(dimId);
		}
		return dimIds;
	}

	/**
	 * 获取当前有可能改变的组织id
	 *
	 * @return 按 pageId 记录的组织id集合，没有时为空集合
	 */
	public static Set<String> getMayChangedDimId(String pageId) {
		String mayChangedDimIdPageCacheKey = "directMayChangedDimId_" + pageId;
		String removeLeftDimIdStr = CacheMrg.getCache(CacheMrg.getType4UserDirectFunPerm(),
				mayChangedDimIdPageCacheKey);
		if (StringUtils.isNotEmpty(removeLeftDimIdStr)) {
			return (Set<String>) SerializationUtils.fromJsonString(removeLeftDimIdStr, Set.class);
		}
		return new HashSet<String>(1);
	}


	// ----------------------公共动态方法 end--------------------------


    /**
     * 用户直接授权中，标记可能变化的用户直接授权数据，缓存的key只到 pageId
     *
     * @param dimIds 维度ID集合
     * @param pageId 当前页面ID
     */
    private void signMayChangedDimId(List<Object> dimIds, String pageId) {
        if (CollectionUtils.isEmpty(dimIds)) {
            return;
        }
        Set<String> collect = dimIds.stream().map(x -> String.valueOf(x)).collect(Collectors.toSet());
        Set<String> mayChangedDimId = getMayChangedDimId(pageId);
        collect.addAll(mayChangedDimId);
        // 缓存处理
        String mayChangedDimIdPageCacheKey = "directMayChangedDimId_" + pageId;
        CacheMrg.putCache(CacheMrg.getType4UserDirectFunPerm(), mayChangedDimIdPageCacheKey,
                SerializationUtils.toJsonString(collect));
    }

    /**
     * 清除用户直接授权中可能变化的用户直接授权数据标记记录
     */
    private void clearUsrDireFunMayChangedDimId() {
        String pageId = this.getPageCache().getPageId();
        String type = CacheMrg.getType4UserDirectFunPerm();
        String key = "directMayChangedDimId_" + pageId;
        CacheMrg.clearCache(type, key);
    }

    /**
     * The item key is ignored; every save goes to the background job.
     */
    @Override
    protected void save(String itemKey) {
        dispatch();
    }

    /**
     * Submits a realtime background job of the named task class, run as the current user and org.
     * Its parameters carry the control type fields, the data-rule mode, the app and form, client
     * details and the page id. The close callback "taskcloseback" brings the result to
     * taskCallBack. Any failure is logged and rethrown as a KDBizException.
     */
    private void dispatch() {
        try {
            JobInfo jobInfo = new JobInfo();
            // 设置执行语言
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            // 设置任务类型
            jobInfo.setJobType(JobType.REALTIME);
            // 设置操作用户ID
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            // 设置执行用户所属组织ID
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            // 设置任务名称
            jobInfo.setName("perm-userdirectassignpermtask job");
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("UserDirectAssignPermTask.dispatch JobId:{}", jobId);
            // 设置任务执行类名
            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserDirectAssignPermTask");
            Map<String, Object> params = new HashMap<>();
            params.put("curCtrlType", curCtrlType);
            params.put("curCtrlTypeEntNum", curCtrlTypeEntNum);
            params.put("curCtrlTypeName", curCtrlTypeName);
            params.put("curCtrlTypeFieldKey", curCtrlTypeFieldKey);
            params.put("hasEnableOldDataRule", hasEnableOldDataRule);
            String formNum = this.getModel().getDataEntityType().getName();
            // The app id comes from the show parameters and falls back to the app looked up by the
            // form number.
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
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

            // 设置回调callback
            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            // 创建JobForm参数信息
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);

            jobFormInfo.setCaption(ResManager.loadKDString("用户直接授权异步任务的执行", "UserDirectAssignPermPlugin_14",
                    "bos-permission-formplugin", new Object[0]));
            // 设置回调参数，返回的时候拿到本plugin
            jobFormInfo.setCloseCallBack(closeCallBack);
            // 是否支持后台执行任务
            jobFormInfo.setCanBackground(true);
            // 是否支持停止后台执行任务
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            logger.error("UserDirectAssignPermPlugin.dispatch error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Reloads orglist from the database only when the focused dimension is no longer among the
     * stored records. For example, with focus 20 and stored ids 10 and 30, the list is cleared,
     * refilled and row 0 selected. A focus of -1 never matches, so it always refills.
     */
    private void refreshDimObjList() {
        Long selId = getCurSelDimObjId();
        Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
        DynamicObject[] funcPermDimObjInfo = loadFuncPermDimObjInfo(userId);
        Set<Long> dimObjIdsFromDB = new HashSet<>(8);
        boolean funPermDimObjInfoNotEmpty = funcPermDimObjInfo != null && funcPermDimObjInfo.length > 0;
        if (funPermDimObjInfoNotEmpty) {
            for (DynamicObject dObj : funcPermDimObjInfo) {
                Long dimObjId = dObj.getLong("org_id");
                dimObjIdsFromDB.add(dimObjId);
            }
        }
        // 判断怎么刷新组织列表
        if (!dimObjIdsFromDB.contains(selId)) {
            clearDimObjList();
            if (funPermDimObjInfoNotEmpty) {
                fillDimObjList(funcPermDimObjInfo);
            }
            selectDimObjListRow(0);
        }
    }

    /**
     * 显示空列表（清空授权记录数据）
     */
    private void clearDimObjList() {
        this.getModel().deleteEntryData("orglist");
    }

    /**
     * Prepares deletes before they run. deleteentry records the orglist row count and, in new-rule
     * mode, drops or marks the data-rule beans of the selected dimensions. It then removes their
     * tree caches and passes the selected ids to afterDoOperation in an operate option variable.
     * deletefieldentry stores the selected field numbers in page cache, and a new data-rule row is
     * refused on report forms.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = null;
        if (!(e.getSource() instanceof FormOperate)) {
            return;
        }
        opKey = ((FormOperate) e.getSource()).getOperateKey();
        if ("deleteentry".equals(opKey)) {
            int rowCount = this.getModel().getEntryRowCount("orglist");
            if (rowCount <= 0) {
                e.setCancel(false);
                return;
            }
            permPageCacheUtil.put("pgCache_orgRowCount_beforeDel", String.valueOf(rowCount));
            List<Long> curSelIds = getCurSelDimObjIds();
            if (curSelIds == null || curSelIds.isEmpty()) {
                return;
            }

            // 删除所选维度的数据规则
            if (!hasEnableOldDataRule) {
                UserDataRuleBean userDataRuleBeanFromCache = getUserDataRuleBeanFromCache();
                boolean dataRuleChanged = false;
                for (Long curSelId : curSelIds) {
                    UserDataRuleDimBean dimBean = userDataRuleBeanFromCache.getDimBean(curCtrlTypeEntNum, curSelId);
                    if (dimBean != null) {
                        DataStatus dimDataStatus = dimBean.getDataStatus();
                        // A bean still in INSERT status was never saved, so it is removed from the
                        // list; any other bean is marked DELETE and its rules are cleared so the
                        // save removes them.
                        if (DataStatus.INSERT == dimDataStatus) {
                            // 新增的不标记删除，直接从缓存中移除
                            userDataRuleBeanFromCache.getDimList().remove(dimBean);
                            dataRuleChanged = true;
                        } else {
                            // 设置为删除状态
                            dimBean.setDataStatus(DataStatus.DELETE);
                            // 清空该维度下的规则
                            dimBean.getPermItemRules().clear();
                            dimBean.getBdPropRules().clear();
                            dataRuleChanged = true;
                        }
                    }
                }
                if (dataRuleChanged) {
                    // 将实体缓存写到缓存
                    setUserDataRuleBeanToCache(userDataRuleBeanFromCache);
                }
            }
            // 清除树缓存信息
            for (Long selId : curSelIds) {
                // Each deleted dimension's "nodeMap$" and "parentMap$" tree caches are dropped, so
                // a re-added dimension starts fresh.
                permPageCacheUtil.remove("nodeMap$" + selId);
                permPageCacheUtil.remove("parentMap$" + selId);
            }
            List<Object> leftSelDimIds = getLeftSelDimIds();
            ((FormOperate) e.getSource()).getOption().setVariableValue("leftSelDimIds",
                    SerializationUtils.toJsonString(leftSelDimIds));
        } else if ("deletefieldentry".equals(opKey)) {
            EntryGrid eg = (EntryGrid) this.getControl("list_fieldperm");
            int[] selRows = eg.getSelectRows();
            if (selRows == null || selRows.length == 0) {
                e.setCancel(false);
                return;
            }
            int selRowsLength = selRows.length;
            List<String> forDelFields = new ArrayList<>(selRowsLength);
            for (int i = 0; i < selRowsLength; i++) {
                forDelFields.add((String) this.getModel().getValue("fieldperm_fieldnum", selRows[i]));
            }
            // The delete runs between the two events, so the selected field numbers are read now
            // and kept for afterDoOperation.
            permPageCacheUtil.put("pageCache_temp_delField", SerializationUtils.toJsonString(forDelFields));
        } else if ("newentry_datarule".equals(opKey)) {
            String treeNodeIsReportForm = permPageCacheUtil.get("treeNodeIsReportForm");
            if ("true".equals(treeNodeIsReportForm)) {
                getView().showMessage(ResManager.loadKDString("选中的业务对象属于“报表”类型，不支持配置“数据规则”。",
                        "UserDirectAssignPermPlugin_15", "bos-permission-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object source = e.getSource();
        String opKey = e.getOperateKey();
        // The row-delete follow-up: a changed orglist row count sets the custom dirty flag that
        // beforeClosed checks, and selects row 0 again if rows remain. The trees and right-hand
        // lists are cleared, and the removed dimensions' function caches are dropped through the
        // helper.
        if ("deleteentry".equals(opKey)) {
            boolean ifSelectRow = false;
            String rowCountBeforeDel = permPageCacheUtil.get("pgCache_orgRowCount_beforeDel");
            if (StringUtils.isNotEmpty(rowCountBeforeDel)) {
                int listCount = this.getModel().getEntryRowCount("orglist");
                if (listCount != Integer.parseInt(rowCountBeforeDel)) {
                    permPageCacheUtil.put("pgCache_custom_dataChanged", "true");
                    if (listCount > 0) {
                        ifSelectRow = true;
                    }
                }
                permPageCacheUtil.remove("pgCache_orgRowCount_beforeDel");
            }

            // 清空功能规则树及其相关数据
            allFuncPermTreeView.deleteAllNodes();
            funcPermTreeView.deleteAllNodes();
            fieldPermTreeView.deleteAllNodes();
            dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());
            this.getModel().deleteEntryData("list_fieldperm");
            clearDataPermFilterGrid();
            // 设置需要选择左侧组织列表行
            if (ifSelectRow) {
                EntryGrid eg = (EntryGrid) this.getControl("orglist");
                eg.selectRows(0);
                eg.entryRowClick(0);
            }
            // The ids come from the option variable set in beforeDoOperation. userFuncPermTreeUtil
            // must be non-null here, since it is used without a null check.
            if (source instanceof FormOperate) {
                OperateOption option = ((FormOperate) source).getOption();
                if (option.containsVariable("leftSelDimIds")) {
                    String leftSelDimIds = option.getVariableValue("leftSelDimIds");
                    if (StringUtils.isNotEmpty(leftSelDimIds)) {
                        List<Object> dimIds = (List<Object>) SerializationUtils.fromJsonString(leftSelDimIds,
                                List.class);
                        // 标记可能变化的用户直接授权数据
                        signMayChangedDimId(dimIds, this.getPageCache().getPageId());
                        HashSet<Object> dimIdsSet = new HashSet<>(dimIds);
                        userFuncPermTreeUtil.removeDimFuncPageCache(dimIdsSet);
                        userFuncPermTreeUtil.setScene("userDirectAssignPerm");
                        Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
                        userFuncPermTreeUtil.setMainObjId(String.valueOf(userId));
                        userFuncPermTreeUtil.delTreeCachedFuncPermSetByDim(dimIdsSet);
                    }
                }
            }
        } else if ("deletefieldentry".equals(opKey)) {
            // Completes a field delete by removing the stored field numbers from cache, then marks
            // the selected dimensions as possibly changed.
            String delFieldsCache = permPageCacheUtil.get("pageCache_temp_delField");
            if (StringUtils.isEmpty(delFieldsCache)) {
                return;
            }
            List<String> forDelFields = (List<String>) SerializationUtils.fromJsonString(delFieldsCache, List.class);
            delFieldPermListBySelField(forDelFields);
            permPageCacheUtil.remove("pageCache_temp_delField");
            List<Object> leftSelDimIds = getLeftSelDimIds();
            // 标记可能变化的用户直接授权数据
            signMayChangedDimId(leftSelDimIds, this.getPageCache().getPageId());
        } else if ("deleteentry_datarule".equals(opKey)) {
            setDataRulePageCacheByView("entryentity_datarule");
        } else if ("deleteentry_bddatarule".equals(opKey)) {
            setDataRulePageCacheByView("entryentity_bddatarule");
        }
    }

    /**
     * Opens the base-data property picker for the focused data-rule entity. It passes the property
     * keys already in the entry so they are marked as selected. The result comes back through the
     * "CallBackId_bdPropKey" close callback.
     */
    private void showDataRuleBdFieldF7() {
        String[] entityInfo = getFocusEntityInfo("tree_datarule");
        // 当前没有选择的数据对象节点
        if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择业务对象节点。",
                    "UserDirectAssignPermPlugin_6", "bos-permission-formplugin", new Object[0]));
            return;
        }
        String entityNum = entityInfo[1];

        // 添加需要过滤的字段
        Set<String> idSet = new HashSet<>();
        int listRowCount = this.getModel().getEntryRowCount("entryentity_bddatarule");
        String id = null;
        String name = null;
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for (int index = 0; index < listRowCount; index++) {
            id = (String) this.getModel().getValue("bdpropkey", index);
            name = (String) this.getModel().getValue("bdpropname", index);
            ListSelectedRow listSelectedRow = new ListSelectedRow(id + "||" + name, Boolean.FALSE);
            listSelectedRow.setNumber(id);
            listSelectedRow.setName(name);
            listSelectedRowCollection.add(listSelectedRow);
            if (StringUtils.isNotEmpty(id)) {
                idSet.add(id);
            }
        }

        ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("param_ifShowBaseDataProp", "true");
        fsp.setCustomParam("paramEntityName", entityNum);
        fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
        fsp.setShowTitle(true);
        fsp.setHasRight(true);
        this.getView().showForm(fsp);
    }

    /**
     * 获取当前授权维度类型，首次取得后写入页面缓存
     */
    private String getCtrlType() {
        String dimType = permPageCacheUtil.get("FormShowParam_dimension");
        // 有缓存
        if (StringUtils.isNotEmpty(dimType)) {
            return dimType;
        } else {
            // 第一次加载
            // 获取授权维度
            dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
            if (StringUtils.isEmpty(dimType)) {
                dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
            }

            // 未传参时默认组织维度
            if (StringUtils.isEmpty(dimType)) {
                dimType = "DIM_ORG";
            } else {
                // 传入多个维度时只取第一个
                String[] dimTypes = dimType.split(",");
                if (dimTypes.length > 1) {
                    logger.error("其他体系传参不合约定，没有编辑状态，且隔离维度为多个");
                }
                dimType = dimTypes[0];
                String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
                // 取多选第一个
                dimType = suitableDimType[0];
            }

            permPageCacheUtil.put("FormShowParam_dimension", dimType);
            return dimType;
        }
    }

	/**
	 * Resolves the control-type display name: page cache, then the show parameter, then the
	 * perm_ctrltype record whose number is curCtrlType. A matching record must exist. The name
	 * found is cached for later calls.
	 */
	private String getCtrlTypeName() {
		String ctrlTypeName = permPageCacheUtil.get("FormShowParam_CtrlType_Name");
		if(StringUtils.isNotEmpty(ctrlTypeName)) {
			return ctrlTypeName;
		}
		ctrlTypeName = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");

		if(StringUtils.isNotEmpty(ctrlTypeName)) {
			permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
			return ctrlTypeName;
		}
		DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "name", new QFilter[] { new QFilter("number", "=", curCtrlType) });
		ctrlTypeName = curCtrlTypeObj.getLocaleString("name").getLocaleValue();
		permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
		return ctrlTypeName;
	}

	/**
	 * Organization and BCM model types show the org number, name and include-sub columns; all
	 * other types show the generic number and name columns instead.
	 */
	private void setDimVisible() {
		boolean ifNeedSetVisible = isOrgDimType || "DIM_BCM_MODEL".equals(curCtrlType) || "bcm_model".equals(curCtrlType);
		// 如果是组织维度,则替换成组织的字段控件显示
		this.getView().setVisible(Boolean.valueOf(ifNeedSetVisible), new String[] { "org_number", "org_name", "org_include_sub_org" });
		this.getView().setVisible(Boolean.valueOf(!ifNeedSetVisible), new String[] { "dim_num", "dim_name" });
	}

	/**
	 * Adds the root organization with an empty name when orglist is empty, then selects it; with
	 * rows present it does nothing.
	 */
	private void setDefualtOrg() {
		int orgSize = this.getModel().getEntryRowCount("orglist");
		if (orgSize < 1) {
			Long orgId = OrgUnitServiceHelper.getRootOrgId();
			Map<Long, String> orgInfo = new HashMap<>();
			orgInfo.put(orgId, "");
			this.fillDimObjList(orgInfo);

			selectDimObjListRow(0);
		}
	}


	/**
	 * "DIM_ORG" and "DIM_BCM_MODEL" use the org number column; every other type uses the generic
	 * dim_num column.
	 */
	private String getCtrlTypeFieldKey(String ctrlType) {
		String dimObjFieldKey = null;
		if ("DIM_ORG".equals(ctrlType) || "DIM_BCM_MODEL".equals(ctrlType)) {
			dimObjFieldKey = "org_number";
		} else {
			dimObjFieldKey = "dim_num";
		}
		return dimObjFieldKey;
	}
	
	/**
	 * Before each lazy child load, the tree filter is reset from the current show_datarulesetup
	 * value, so the children follow the "show only set-up" choice.
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		this.setDataRuleTreeUtilFilterInfo(null);
		dataRuleTreeUtil.queryTreeNodeChildren(e);
	}

	private TreeNode initialDataRuleTreeUtil() {
		return dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());
	}
	
	/*
	 * 根据是否只显示已设置项，设置数据规则树的过滤信息
	 */
	private void setDataRuleTreeUtilFilterInfo(Boolean hasSetUp) {
		// 获取是否显示已有数据规则案例
		boolean ifShowHasSetDataRule = false;
		if (hasSetUp == null) {
			ifShowHasSetDataRule = (boolean) this.getModel().getValue("show_datarulesetup");
		} else {
			ifShowHasSetDataRule = hasSetUp;
		}
		Set<String> filterAppIds = new HashSet<String>(16);
		Set<String> filterEntityNums = new HashSet<String>(16);
		Set<String> filterEntityKeys = new HashSet<String>(16);
		if (ifShowHasSetDataRule) {
			Set<String> hasSetDataRuleEntKeys = this.getHasSetDataRuleEntKeys();
			for (String entKey : hasSetDataRuleEntKeys) {
				if (StringUtils.isEmpty(entKey)) {
					continue;
				}
				String entKeyArr[] = entKey.split("@");
				if (ArrayUtils.isEmpty(entKeyArr)) {
					continue;
				}
				filterEntityNums.add(entKeyArr[0]);
				filterAppIds.add(entKeyArr[1]);
				filterEntityKeys.add(entKey);
			}
		}
		dataRuleTreeUtil.setFilterAppIds(filterAppIds);
		dataRuleTreeUtil.setFilterEntNums(filterEntityNums);
		dataRuleTreeUtil.setFilterEntKey(filterEntityKeys);
	}
	
	/*
	 * 拿到已设置的dimid 的所有实体数据
	 */
	private Set<String> getHasSetDataRuleEntKeys(){
		Set<String> hasSetDataRuleEntKeys = new HashSet<>();
		
		Long curSelDimObjId = getCurSelDimObjId();
		UserDataRuleBean userDataRuleBeanFromCache = this.getUserDataRuleBeanFromCache();
		
		UserDataRuleDimBean dimBean = userDataRuleBeanFromCache.getDimBean(curCtrlTypeEntNum, curSelDimObjId);
		if(dimBean != null) {
			List<UserPermItemRuleBean> permItemRules = dimBean.getPermItemRules();
			if(!CollectionUtils.isEmpty(permItemRules)) {
				for (UserPermItemRuleBean userPermItemRule : permItemRules) {
					String entityNum = userPermItemRule.getEntityNum();
					String appId = userPermItemRule.getAppId();
					hasSetDataRuleEntKeys.add(entityNum+"@"+appId);
				}
			}
			
			List<UserBdPropRuleBean> bdPropRules = dimBean.getBdPropRules();
			if(!CollectionUtils.isEmpty(bdPropRules)) {
				for (UserBdPropRuleBean bdPropRule : bdPropRules) {
					String entityNum = bdPropRule.getEntityNum();
					String appId = bdPropRule.getAppId();
					hasSetDataRuleEntKeys.add(entityNum+"@"+appId);
				}
			}
		}
		
		return hasSetDataRuleEntKeys;
	}

	/* 刷新右侧数据规则的树形视图 */
	private void refreshDataRuleTreeView(String orgId, boolean showHasSet) {
		clearAllEntryRow("entryentity_datarule");
		clearAllEntryRow("entryentity_bddatarule");
		dataRuleTreeView.deleteAllNodes();
		if (showHasSet) {
			TreeNode rootNode = allFuncPermTreeUtil.createRootNode(AllFuncPermTreeUtil.getDataRuleRootNodeName());
			// 以下重新获取过滤信息，解决是否去掉已设置的过滤项
			this.setDataRuleTreeUtilFilterInfo(showHasSet);
			Set<String> filterEntNums = dataRuleTreeUtil.getFilterEntNums();
			if (filterEntNums != null && filterEntNums.isEmpty()) {
				// 没有已设置的实体时，只显示空的根节点
				rootNode.setChildren(null);
				dataRuleTreeView.addNode(rootNode);
				return;
			} else {
				dataRuleTreeUtil.addCloudNode(rootNode, null, true);
				dataRuleTreeView.expand(rootNode.getId());
			}
		} else {
			this.initialDataRuleTreeUtil();
		}
	}

	/* 按数据规则树当前选中的实体刷新数据规则列表 */
	private void refreshDataRuleList() {
		if(hasEnableOldDataRule) {
			return;
		}
		boolean dataChanged = this.getModel().getDataChanged();
		clearAllEntryRow("entryentity_datarule");
		clearAllEntryRow("entryentity_bddatarule");
		String entityInfo[] = getFocusEntityInfo("tree_datarule");
		Long curSelDimObjId = getCurSelDimObjId();
		
		if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
			getView().setVisible(Boolean.FALSE, new String[] { "tabpage_bddatarule", "tabpage_datarule" });
			return;
		}
		
		getView().setVisible(Boolean.TRUE, new String[] { "tabpage_bddatarule", "tabpage_datarule" });
		
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];

		UserDataRuleBean userDataRuleBeanFromCache = this.getUserDataRuleBeanFromCache();
		UserDataRuleDimBean dimBeanFromCache = userDataRuleBeanFromCache.getDimBean(curCtrlTypeEntNum, curSelDimObjId);
		if(dimBeanFromCache == null) {
			return;
		}
		List<UserPermItemRuleBean> permItemRulesFromCache = dimBeanFromCache.getPermItemRulesByAppEnt(appId, entityNum);
		// 过滤出实际需要的数据
		List<UserBdPropRuleBean> bdRulesFromCache = dimBeanFromCache.getBdPropRulesByAppEnt(appId, entityNum);
		fillDataRuleListByInfo(permItemRulesFromCache, bdRulesFromCache);
		this.getView().updateView("entryentity_datarule");
		this.getView().updateView("entryentity_bddatarule");
		if (!dataChanged) {
			this.setDataChanged(false);
		}
	}
	
	/*
	 * 从数据库里查询该用户下当前控制类型的数据权限
	 */
	private UserDataRuleBean getUserDataRuleBeanFromData() {
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		UserDataRuleBean userDataRuleBean = new UserDataRuleBean();
		userDataRuleBean.setUserId(userId);
		List<UserDataRuleDimBean> dimList = userDataRuleBean.getDimList();
		String permItemSql = "select fid, fdimid, fisincludesub, fappid, fentitynum, fpermitemid, fdataruleid "
				+ "from t_perm_userdatarule "
				+ "where fuserid = ? and fdimtype = ? order by fdimid asc ";
		DB.query(DBRoute.permission, permItemSql, new Object[] { userId, curCtrlTypeEntNum }, rs -> {
			while (rs.next()) {
				Long curDimId = rs.getLong("fdimid");
				UserDataRuleDimBean curDimBean = userDataRuleBean.getDimBean(curCtrlTypeEntNum, curDimId);
				if(curDimBean == null) {
					curDimBean = new UserDataRuleDimBean();
					dimList.add(curDimBean);
					curDimBean.setDimId(rs.getLong("fdimid"));
					curDimBean.setIsIncludeSub(rs.getBoolean("fisincludesub"));
					curDimBean.setDimType(curCtrlTypeEntNum);
					curDimBean.setDataStatus(DataStatus.NONE);
				}
				List<UserPermItemRuleBean> permItemRules = curDimBean.getPermItemRules();
				UserPermItemRuleBean upir = new UserPermItemRuleBean();
				upir.setId(rs.getLong("fid"));
				upir.setAppId(rs.getString("fappid"));
				upir.setEntityNum(rs.getString("fentitynum"));
				upir.setPermItemId(rs.getString("fpermitemid"));
				upir.setDataRuleId(rs.getLong("fdataruleid"));
				permItemRules.add(upir);
			}
			return userDataRuleBean;
		});
		
		String bdPropSql = "select fid, fdimid, fisincludesub, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid "
				+ "from t_perm_userdatarule_prop "
				+ "where fuserid = ? and fdimtype = ? order by fdimid asc ";
		DB.query(DBRoute.permission, bdPropSql, new Object[] { userId, curCtrlTypeEntNum }, rs -> {
			while (rs.next()) {
				Long curDimId = rs.getLong("fdimid");
				UserDataRuleDimBean curDimBean = userDataRuleBean.getDimBean(curCtrlTypeEntNum, curDimId);
				if(curDimBean == null) {
					curDimBean = new UserDataRuleDimBean();
					dimList.add(curDimBean);
					curDimBean.setDimId(rs.getLong("fdimid"));
					curDimBean.setIsIncludeSub(rs.getBoolean("fisincludesub"));
					curDimBean.setDimType(curCtrlTypeEntNum);
					curDimBean.setDataStatus(DataStatus.NONE);
				}
				List<UserBdPropRuleBean> bdPropRules = curDimBean.getBdPropRules();
				UserBdPropRuleBean ubpr = new UserBdPropRuleBean();
				ubpr.setId(rs.getLong("fid"));
				ubpr.setAppId(rs.getString("fappid"));
				ubpr.setEntityNum(rs.getString("fentitynum"));
				ubpr.setPropKey(rs.getString("fpropkey"));
				ubpr.setPropEntNum(rs.getString("fpropentnum"));
				ubpr.setDataRuleId(rs.getLong("fdataruleid"));
				bdPropRules.add(ubpr);
			}
			return userDataRuleBean;
		});
		return userDataRuleBean;
	}
	
	/**
	 * Loads the rule bean from the big-object page cache, or from the database when the cache is
	 * empty or holds "null", and caches it. Every call returns a fresh deserialized copy, so
	 * changes must be written back through setUserDataRuleBeanToCache to last.
	 */
	private UserDataRuleBean getUserDataRuleBeanFromCache() {
		String jsonStr = permPageCacheUtil.getBigObject("dataRuleCache");
		if(StringUtils.isEmpty(jsonStr) || "null".equals(jsonStr)) {
			UserDataRuleBean udrb = getUserDataRuleBeanFromData();
			permPageCacheUtil.putBigObject("dataRuleCache", SerializationUtils.toJsonString(udrb));
			return udrb;
		}
		return (UserDataRuleBean) SerializationUtils.fromJsonString(jsonStr, UserDataRuleBean.class);
	}
	
	private void setUserDataRuleBeanToCache(UserDataRuleBean userDataRuleBean) {
		permPageCacheUtil.putBigObject("dataRuleCache", SerializationUtils.toJsonString(userDataRuleBean));
	}
	
	/*
	 * 填充权限点权限规则表以及业务主体表
	 */
	private void fillDataRuleListByInfo(List<UserPermItemRuleBean> permItemRulesFromCache
			, List<UserBdPropRuleBean> bdRulesFromCache) {
		if(CollectionUtils.isEmpty(permItemRulesFromCache) && CollectionUtils.isEmpty(bdRulesFromCache)) {
			return;
		}
		this.getModel().beginInit();

		if(!CollectionUtils.isEmpty(permItemRulesFromCache)) {
			for (UserPermItemRuleBean upir : permItemRulesFromCache) {
				String permItemId = upir.getPermItemId();
				if(StringUtils.isEmpty(permItemId)) {
					continue;
				}
				Long dataRuleId = upir.getDataRuleId();
				if(dataRuleId == null || dataRuleId.equals(0L)) {
					continue;
				}
				int newIndex = this.getModel().createNewEntryRow("entryentity_datarule");
				this.getModel().setValue("permitem", permItemId, newIndex);
				this.getModel().setValue("datarule", dataRuleId, newIndex);
			}
		}
		
		if(!CollectionUtils.isEmpty(bdRulesFromCache)) {
			String entityNum = bdRulesFromCache.get(0).getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			Map<String, IDataEntityProperty> allFields = met.getAllFields();
			Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<>();
			if(met instanceof QueryEntityType) {
				QueryEntityType qet = (QueryEntityType) met;
	        	List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
	        	for (MainEntityType subMet : subEntTypeList) {
					String subEntNum = subMet.getName();
					Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
				}
			}
			for (UserBdPropRuleBean ubpr : bdRulesFromCache) {
				String propEntNum = ubpr.getPropEntNum();
				if(StringUtils.isEmpty(propEntNum)) {
					continue;
				}
				String propKey = ubpr.getPropKey();
				if(StringUtils.isEmpty(propKey)) {
					continue;
				}
				Long dataRuleId = ubpr.getDataRuleId();
				if(dataRuleId == null || dataRuleId.equals(0L)) {
					continue;
				}
				int newIndex = this.getModel().createNewEntryRow("entryentity_bddatarule");
				this.getModel().setValue("bdpropkey", propKey, newIndex);
				
				String bdPropName = "";
				IDataEntityProperty idep = allFields.get(propKey);
				if(idep != null) {
					bdPropName = idep.getDisplayName().getLocaleValue();
				} else {
					// 关联实体的字段，属性键形如 "子实体.字段"
					String[] propKeys = propKey.split("\\.");
					if(propKeys == null || propKeys.length < 2) {
						continue;
					}
					Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if(subEntFieldInfo == null) {
						continue;
					}
					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if(subFieldIdep == null) {
						continue;
					}
					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				}
				this.getModel().setValue("bdpropname", bdPropName, newIndex);
				this.getModel().setValue("bdentity", propEntNum, newIndex);
				this.getModel().setValue("bddatarule", dataRuleId, newIndex);
			}
		}
		
		this.getModel().endInit();
	}

    /**
     * 将当前选中数据规则行的值设置到页面缓存中
     * 获取权限点与具体型基础资料过滤数据规则（编辑或新增）的值设置到页面缓存（编辑或新增）
     *
     * @param entryEntityKey 分录标识
     */
    private void setDataRulePageCacheByView(String entryEntityKey) {
        String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
        if(entityInfo == null || entityInfo.length == 0) {
            // 没有焦点实体
            return;
        }
        String appId = entityInfo[0];
        String entityNum = entityInfo[1];

        Long curSelDimObjId = this.getCurSelDimObjId();
        UserDataRuleBean userDataRuleBean = this.getUserDataRuleBeanFromCache();
        UserDataRuleDimBean dimBean = userDataRuleBean.getDimBean(curCtrlTypeEntNum, curSelDimObjId);
        // A dimension with no bean gets a new one in INSERT status, with the include-sub flag from
        // orglist; a bean marked DELETE goes back to INSERT because rules are being added again.
        if(dimBean == null) {
            // 没有缓存数据，则新增一个
            dimBean = new UserDataRuleDimBean();
            userDataRuleBean.getDimList().add(dimBean);
            dimBean.setDimId(curSelDimObjId);
            dimBean.setDimType(curCtrlTypeEntNum);
            dimBean.setDataStatus(DataStatus.INSERT);
            dimBean.setIsIncludeSub(this.getIsIncludeSub(curSelDimObjId));
        } else {
            DataStatus dimDataStatus = dimBean.getDataStatus();
            if(DataStatus.DELETE == dimDataStatus) {
                // 记录将被废弃, 更新数据状态为新增
                dimBean.setDataStatus(DataStatus.INSERT);
            }
        }

        // 缓存所有权限点过滤数据规则
        List<UserPermItemRuleBean> permItemRulesFromCache = dimBean.getPermItemRules();
        // 缓存所有具体型基础资料过滤数据规则
        List<UserBdPropRuleBean> bdPropRulesFromCache = dimBean.getBdPropRules();

        // 缓存当前应用号和实体编号下的权限点过滤数据规则
        List<UserPermItemRuleBean> qryPermItemRulesFromCache = dimBean.getPermItemRulesByAppEnt(appId, entityNum);
        // 缓存当前应用号和实体编号下的具体型基础资料过滤数据规则
        List<UserBdPropRuleBean> qryBdPropRulesFromCache = dimBean.getBdPropRulesByAppEnt(appId, entityNum);

        if(entryEntityKey.equals("entryentity_datarule")) {
            int permItemDataRuleCount = this.getModel().getEntryRowCount("entryentity_datarule");
            // 遍历缓存中获取到的当前应用号和实体编号下的权限点与数据规则关系
            for(Iterator<UserPermItemRuleBean> iterator = qryPermItemRulesFromCache.iterator(); iterator.hasNext();) {
                // 可能为null
                UserPermItemRuleBean userPermItemRule = iterator.next();
                if(userPermItemRule == null) {
                    continue;
                }
                Long userPermItemRulePkId = userPermItemRule.getId();
                // 是否存在记录id
                boolean usrPermItemRulePkIdNotEmpty = (userPermItemRulePkId != null && !userPermItemRulePkId.equals(0L));
                boolean foundFlag = false;
                for(int i = 0; i < permItemDataRuleCount; i++) {
                    DynamicObject permItemDObj = (DynamicObject)this.getModel().getValue("permitem", i);
                    if(permItemDObj == null || StringUtils.isEmpty((String)permItemDObj.getPkValue())) {
                        continue;
                    }
                    DynamicObject dataRuleDObj = (DynamicObject)this.getModel().getValue("datarule", i);
                    if(dataRuleDObj == null || ((Long)dataRuleDObj.getPkValue()).equals(0L)) {
                        continue;
                    }
                    String permItemIdFromView = (String)permItemDObj.getPkValue();
                    Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
                    if(permItemIdFromView.equals(userPermItemRule.getPermItemId())) {
                        if(dataRuleIdFromView.equals(userPermItemRule.getDataRuleId())) {
                            // 找到此关系
                            foundFlag = true;
                            // 已经找到(不在缓存中清除移除)(不修改数据状态)
                            break;
                        } else {
                            // 找到此权限点过滤，但数据规则不同，修改缓存中数据规则（且，存在已保存记录），如果不存在（新增的），不作处理
                            if(usrPermItemRulePkIdNotEmpty) {
                                userPermItemRule.setDataStatus(DataStatus.UPDATE);
                            }
                        }
                    }
                }
                if(!foundFlag) {
                    // 未找到数据
                    if(usrPermItemRulePkIdNotEmpty) {
                        // 缓存中此记录存在数据库中，设置数据状态为已删除
                        userPermItemRule.setDataStatus(DataStatus.DELETE);
                    } else {
                        // 缓存中此记录没有保存到数据库中，直接从内存中移除数据
                        permItemRulesFromCache.remove(userPermItemRule);
                        // 移除后，使用迭代器继续
                        iterator.remove();
                    }
                }
            }

            // 遍历页面值，将视图上有但缓存中没有的记录补充到缓存中
            for(int i = 0; i < permItemDataRuleCount; i++) {
                DynamicObject permItemDObj = (DynamicObject)this.getModel().getValue("permitem", i);
                if(permItemDObj == null || StringUtils.isEmpty((String)permItemDObj.getPkValue())) {
                    continue;
                }
                DynamicObject dataRuleDObj = (DynamicObject)this.getModel().getValue("datarule", i);
                if(dataRuleDObj == null || ((Long)dataRuleDObj.getPkValue()).equals(0L)) {
                    continue;
                }
                String permItemIdFromView = (String)permItemDObj.getPkValue();
                Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
                boolean foundFlag = false;
                for(Iterator<UserPermItemRuleBean> iterator = qryPermItemRulesFromCache.iterator(); iterator.hasNext();) {
                    UserPermItemRuleBean userPermItemRule = iterator.next();
                    if(userPermItemRule == null) {
                        continue;
                    }
                    if(permItemIdFromView.equals(userPermItemRule.getPermItemId())) {
                        if(dataRuleIdFromView.equals(userPermItemRule.getDataRuleId())) {
                            // 找到此关系
                            foundFlag = true;
                            // 已经找到(不在缓存中添加)
                            break;
                        }
                    }
                }
                if(!foundFlag) {
                    // 未找到数据，将视图上记录补充到缓存中
                    UserPermItemRuleBean newBean = new UserPermItemRuleBean();
                    newBean.setAppId(appId);
                    newBean.setEntityNum(entityNum);
                    newBean.setPermItemId(permItemIdFromView);
                    newBean.setDataRuleId(dataRuleIdFromView);
                    // 设置数据状态为新增
                    newBean.setDataStatus(DataStatus.INSERT);
                    dimBean.getPermItemRules().add(newBean);
                }
            }
        } else if(entryEntityKey.equals("entryentity_bddatarule")) {
            int bdpdrCount = this.getModel().getEntryRowCount("entryentity_bddatarule");
            for(Iterator<UserBdPropRuleBean> iterator = qryBdPropRulesFromCache.iterator(); iterator.hasNext();) {
                UserBdPropRuleBean userBdPropRule = iterator.next();
                // 可能为null
                if(userBdPropRule == null) {
                    continue;
                }
                Long userBdPropRulePkId = userBdPropRule.getId();
                // 是否存在记录id
                boolean usrBdPropRulePkIdNotEmpty = (userBdPropRulePkId != null && !userBdPropRulePkId.equals(0L));
                boolean foundFlag = false;
                for(int i = 0; i < bdpdrCount; i++) {
                    DynamicObject bdEntDObj = (DynamicObject)this.getModel().getValue("bdentity", i);
                    if(bdEntDObj == null || StringUtils.isEmpty((String)bdEntDObj.getPkValue())) {
                        continue;
                    }
                    String bdPropKey = (String)this.getModel().getValue("bdpropkey", i);
                    if(StringUtils.isEmpty(bdPropKey)) {
                        continue;
                    }
                    DynamicObject dataRuleDObj = (DynamicObject)this.getModel().getValue("bddatarule", i);
                    if(dataRuleDObj == null || ((Long)dataRuleDObj.getPkValue()).equals(0L)) {
                        continue;
                    }
                    Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
                    if(bdPropKey.equals(userBdPropRule.getPropKey())) {
                        if(dataRuleIdFromView.equals(userBdPropRule.getDataRuleId())) {
                            // 找到此关系
                            foundFlag = true;
                            // 已经找到(不在缓存中清除移除)
                            break;
                        } else {
                            // 找到此具体型基础资料字段过滤，但数据规则不同，修改缓存中数据规则（且，存在已保存记录），如果不存在（新增的），不作处理
                            if(usrBdPropRulePkIdNotEmpty) {
                                userBdPropRule.setDataStatus(DataStatus.UPDATE);
                            }
                        }
                    }
                }
                if(!foundFlag) {
                    // 未找到数据
                    if(usrBdPropRulePkIdNotEmpty) {
                        // 缓存中此记录存在数据库中，设置数据状态为已删除
                        userBdPropRule.setDataStatus(DataStatus.DELETE);
                    } else {
                        // 缓存中此记录没有保存到数据库中，直接从内存中移除数据
                        bdPropRulesFromCache.remove(userBdPropRule);
                        // 移除后，使用迭代器继续
                        iterator.remove();
                    }
                }
            }
            for(int i = 0; i < bdpdrCount; i++) {
                DynamicObject bdEntDObj = (DynamicObject)this.getModel().getValue("bdentity", i);
                if(bdEntDObj == null || StringUtils.isEmpty((String)bdEntDObj.getPkValue())) {
                    continue;
                }
                String bdPropKey = (String)this.getModel().getValue("bdpropkey", i);
                if(StringUtils.isEmpty(bdPropKey)) {
                    continue;
                }
                DynamicObject dataRuleDObj = (DynamicObject)this.getModel().getValue("bddatarule", i);
                if(dataRuleDObj == null || ((Long)dataRuleDObj.getPkValue()).equals(0L)) {
                    continue;
                }
                String bdEntNumFromView = (String)bdEntDObj.getPkValue();
                Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
                boolean foundFlag = false;
                for(Iterator<UserBdPropRuleBean> iterator = qryBdPropRulesFromCache.iterator(); iterator.hasNext();) {
                    UserBdPropRuleBean userBdPropRule = iterator.next();
                    if(userBdPropRule == null) {
                        continue;
                    }
                    if(bdPropKey.equals(userBdPropRule.getPropKey())) {
                        if(dataRuleIdFromView.equals(userBdPropRule.getDataRuleId())) {
                            // 找到此关系
                            foundFlag = true;
                            // 已经找到(不在缓存中添加)
                            break;
                        }
                    }
                }
                if(!foundFlag) {
                    // 未找到数据，将视图上记录补充到缓存中
                    UserBdPropRuleBean newBean = new UserBdPropRuleBean();
                    newBean.setAppId(appId);
                    newBean.setEntityNum(entityNum);
                    newBean.setPropEntNum(bdEntNumFromView);
                    newBean.setPropKey(bdPropKey);
                    newBean.setDataRuleId(dataRuleIdFromView);
                    newBean.setDataStatus(DataStatus.INSERT);
                    dimBean.getBdPropRules().add(newBean);
                }
            }
        }

        // Writes the updated bean back, since it is a deserialized copy, and marks the selected
        // dimensions as possibly changed.
        this.setUserDataRuleBeanToCache(userDataRuleBean);
        List<Object> leftSelDimIds = this.getLeftSelDimIds();
        this.signMayChangedDimId(leftSelDimIds, this.getPageCache().getPageId());
    }


    /**
     * Before the add or remove permission buttons run, organization-type admins have the selected
     * rows checked for charge. When some rows fail, the passing rows stay selected, or with none
     * passing the click is cancelled and the trees and lists are cleared. The helper's org range
     * is then set to the remaining ids, or to none for a single selection.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();

        if(source instanceof Button) {
            long currUserId = RequestContext.get().getCurrUserId();
            boolean isAdminUser = PermissionServiceHelper.isAdminUser(currUserId);
            if(isOrgDimType && isAdminUser) {
                Button button = (Button)source;
                EntryGrid eg = this.getControl("orglist");
                int[] selectRows = eg.getSelectRows();
                String key = button.getKey();
                String opName = null;
                if("btn_addnode".equals(key)) {
                    opName = ResManager.loadKDString("添加权限", "UserDirectAssignPermPlugin_16", "bos-permission-formplugin", new Object[0]);
                } else if("btn_delnode".equals(key)) {
                    opName = ResManager.loadKDString("移除权限", "UserDirectAssignPermPlugin_17", "bos-permission-formplugin", new Object[0]);
                } else {
                    return;
                }
                //校验层级结构负责人选中，成功的选中行
                PermissionServiceImpl permissionService = new PermissionServiceImpl();
                int[][] rows = permissionService.checkAdminChargeOrgsAndHint(
                    this.getModel(), this.getView(),
                    "org_id", "org_number", selectRows, currUserId, opName);
                // rows[0] holds the rows that stay selected, and selectRows puts the focus on its
                // first entry.
                if(rows[1] != null) {
                    List<String> curSelDimObjIds;
                    if(selectRows.length > 1) {
                        eg.clearEntryState();
                        if(rows[0] != null) {
                            eg.selectRows(rows[0], rows[0][0]);
                        }
                        else {
                            //取消后续事件
                            evt.setCancel(true);
                            //清空四棵树的值和授权的信息
                            this.clearFourTree();
                            this.getModel().deleteEntryData("list_fieldperm");

                            if(this.hasEnableOldDataRule) {
                                this.clearDataPermFilterGrid();
                            } else {
                                this.clearAllEntryRow("entryentity_datarule");
                                this.clearAllEntryRow("entryentity_bddatarule");
                            }
                        }
                        //多选时取当前选中的维度对象id
                        List<Long> curSelIds = this.getCurSelDimObjIds();
                        curSelDimObjIds = curSelIds.stream().map(String::valueOf).collect(Collectors.toList());
                    }
                    else {
                        //单选时为空
                        curSelDimObjIds = new ArrayList<>(1);
                    }
                    //设置功能权限树的组织范围
                    this.userFuncPermTreeUtil.setOrgIds(curSelDimObjIds);
                }
            }
            // Every Button click marks the selected dimensions as possibly changed, including when
            // no charge check ran.
            List<Object> leftSelDimIds = this.getLeftSelDimIds();
            this.signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
        }
    }

    /**
     * Runs the same admin-charge check for organization types on the field choose and delete items
     * (single selection only), the org delete item, and the data-rule add and delete items. When
     * some rows fail, the passing rows stay selected; with none passing, the item click is
     * cancelled and the trees and lists are cleared.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        String operationKey = evt.getOperationKey();
        long currUserId = RequestContext.get().getCurrUserId();
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(currUserId);
        if(isOrgDimType && isAdminUser) {
            EntryGrid eg = this.getControl("orglist");
            int[] selectRows = eg.getSelectRows();
            String opName = null;
            if("baritem_choosefield".equals(operationKey) && selectRows.length == 1) {
                opName = ResManager.loadKDString("选择字段", "UserDirectAssignPermPlugin_18", "bos-permission-formplugin", new Object[0]);
            }
            else if("baritem_deletefield".equals(operationKey) && selectRows.length == 1) {
                opName = ResManager.loadKDString("删除字段", "UserDirectAssignPermPlugin_19", "bos-permission-formplugin", new Object[0]);
            }
            else if("delete_org".equals(itemKey)) {
                opName = ResManager.loadKDString("删除", "UserDirectAssignPermPlugin_20", "bos-permission-formplugin", new Object[0]);
            }
            else if("add_datarule".equals(itemKey) || "add_bddatarule".equals(itemKey)) {
                opName = ResManager.loadKDString("增行", "UserDirectAssignPermPlugin_21", "bos-permission-formplugin", new Object[0]);
            }
            else if("del_datarule".equals(itemKey) || "del_bddatarule".equals(itemKey)) {
                opName = ResManager.loadKDString("删行", "UserDirectAssignPermPlugin_22", "bos-permission-formplugin", new Object[0]);
            }
            else {
                return;
            }
            //校验层级结构负责人选中，成功的选中行
            PermissionServiceImpl permissionService = new PermissionServiceImpl();
            int[][] rows = permissionService.checkAdminChargeOrgsAndHint(
                this.getModel(), this.getView(),
                "org_id", "org_number", selectRows, currUserId, opName);
            if(rows[1] != null) {
                eg.clearEntryState();
                if(rows[0] != null) {
                    eg.selectRows(rows[0], rows[0][0]);
                }
                else {
                    //取消后续事件
                    evt.setCancel(true);
                    //清空四棵树的值和授权的信息
                    this.clearFourTree();
                    this.getModel().deleteEntryData("list_fieldperm");

                    if(this.hasEnableOldDataRule) {
                        this.clearDataPermFilterGrid();
                    } else {
                        this.clearAllEntryRow("entryentity_datarule");
                        this.clearAllEntryRow("entryentity_bddatarule");
                    }
                }
            }
        }
    }
}
