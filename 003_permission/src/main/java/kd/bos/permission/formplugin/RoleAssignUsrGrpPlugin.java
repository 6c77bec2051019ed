/*
 * Drives a role-assignment form that pairs dimension objects (organizations, or another isolation
 * dimension) with user groups for one role, using two entry grids where one is the main list and
 * the other is nested under each main row. initialize resolves the dimension type, its entity
 * number and display name, decides which side is the main list, and wires toolbar, F7 and
 * row-click listeners. Existing grants are read from t_perm_usrgrprole and filled into nested rows
 * only when main rows are first selected. Add and delete actions record the touched main-row ids
 * in a shared cache keyed by page id, so closing or switching roles can ask for confirmation.
 * Saving dispatches a realtime background job whose close callback reports the outcome and writes
 * an operation log.
 */
package kd.bos.permission.formplugin;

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
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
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
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.OrgEdit;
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
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.permission.service.UserGroupService;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class RoleAssignUsrGrpPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(RoleAssignUsrGrpPlugin.class);
    /**
     * One pool shared by every instance of this plugin, with a single worker: the batches
     * submitted by the helpers below run one after another while the calling thread waits on a
     * CountDownLatch.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_RoleAssignUsrGrpPlugin_Pool", 1);

    /**
     * Page-cache key under which afterCreateNewData stores the role id received through the
     * "roleId" custom parameter.
     */
    private static final String PGCACHE_CURPKVALUE = "currPkValue";
    /**
     * Callback ids passed to ifDataChanged; they pick the confirmation message and the branch
     * taken in confirmCallBack.
     */
    private static final String CALLBCKID_CLOSE = "callBackId_close";
    private static final String CALLBCKID_ROLENUM = "callbckid_rolenum";
    private static final String DIMLIST = "dimlist";
    private static final String ORG_NUMBER = "org_number";
    private static final String USRGRPLIST = "usrgrplist";
    private static final String USRGRP_VISIABLE = "usrgrp_visiable";
    private static final String USRGRPLISTVISIABLE = "usrgrplist_visiable";
    private static final String DIMLISTVISIABLE = "dimlist_visiable";
    // 工具条
    private static final String TOOLBAR_DIM = "toolbar_dim";
    private static final String TOOLBAR_USRGRP = "toolbar_usrgrp";
    //维度或组织新增、删除
    private static final String BAR_ADDDIM = "dim_new";
    private static final String BAR_ADDUSRGRP = "usrgrp_new";
    private static final String BAR_DELDIM = "dim_del";
    private static final String BAR_DELUSRGRP = "usrgrp_del";
    private static final String DELETEENTRY_DIM = "deleteentry_dim";
    private static final String DELETEENTRY_USRGRP = "deleteentry_usrgrp";
    /**
     * Action ids given to the F7 list forms, routed back through closedCallBack to the dimension
     * or user-group handling.
     */
    private static final String ACTION_DIMOBJ_HELP = "closeCallBack_dimObj_Help";
    private static final String ACTION_USRGRPOBJ_HELP = "closeCallBack_usrGrpObj_Help";
    private static final String ROLENUMBER = "role_number";
    /**
     * Custom-parameter names whose values are compared with the current form name in initVariable
     * when the form is neither of the two built-in layouts.
     */
    private static final String FSP_ROLEASSIGNFORMNAME_LEFT = "formShowParm_RoleAssignFormName_left";
    private static final String FSP_ROLEASSIGNFORMNAME_RIGHT = "formShowParm_RoleAssignFormName_right";
    /**
     * Mutex operation key used with the "perm_role" entity; require in afterCreateNewData and
     * showForm and release in release and showForm must all use this same key and role id.
     */
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSER = "donothing_roleassignorguser";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    /**
     * Set by initVariable: the main list is DIMLIST when dimension objects are on the left,
     * otherwise USRGRPLIST; the sub list is the other one.
     */
    protected String mainListName = null;
    protected String subListName = null;
    protected String curFormName = null;
    /**
     * Dimension type code such as "DIM_ORG", resolved by getCtrlType; most layout decisions branch
     * on whether it equals "DIM_ORG".
     */
    protected String curCtrlType = null;
    protected String curCtrlTypeEntNum = null;
    protected String ctrlTypeName = null;
    /**
     * Field key of the dimension reference in DIMLIST rows; callers append "_id" to read the raw
     * id.
     */
    protected String dimFieldKey = null;
    protected String dimVisibleFieldKey = null;

    /**
     * True only when curCtrlType is "DIM_ORG"; org rows use org_number while other dimensions use
     * dimentitynum, dim_num and dim_name.
     */
    protected boolean isOrgDimType = true;
    protected boolean dimObjInLeft = true;
    //待新增/修改的用户组
    private static final String MAY_CHANGED_USRGRPID = "mayChangedUsrGrpId";
    //待新增/修改的组织
    private static final String MAY_CHANGED_DIMID = "mayChangedDimId";
    //已加载的用户组
    private static final String LOADED_USRGRPID = "loadedUsrGrpid";
    //已加载的组织
    private static final String LOADED_DIMID = "loadedDimid";

    // 全分配
    private static final String ALL_INCLUDE = "all_include";
    // 全不分配
    private static final String ALL_NOTINCLUDE = "all_notinclude";

    private static final String INCLUDESUB_VISIBLE = "includesub_visible";

    private static final String INCLUDESUB = "includesub";

    /**
     * Order matters: initVariable fills curCtrlType, curCtrlTypeEntNum, dimObjInLeft and the list
     * names that setDimTypeEdit and addListener read, so it has to run first.
     */
    @Override
    public void initialize() {
        initVariable();
        setDimTypeEdit();
        addListener();
        setOrgEditFilter();
    }

    /**
     * Routes returns from the two F7 lists and from the background job form; any other action id
     * is ignored here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (ACTION_DIMOBJ_HELP.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }
            // Keyed by primary key, so a row selected twice collapses into one entry; the name is
            // kept because non-org dimension rows store it in dim_name.
            Map<Object, String> dimObjInfos = new HashMap<>();
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                String dimObjName = listSelectedRow.getName();
                dimObjInfos.put(pkValue, dimObjName);
            }
            showDimObjList(dimObjInfos);
        } else if (ACTION_USRGRPOBJ_HELP.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            int size = lsrc.size();
            // Only the keys are used below, so the names are left empty.
            Map<Object, String> usrGrpInfos = new HashMap<>(size);
            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                usrGrpInfos.put(pkValue, "");
            }
            // 根据用户组去填充 主实体的用户组分类分录
            fillUsrGrpList(usrGrpInfos.keySet());
            // With dimensions on the left, the visible user-group list is rebuilt: for several
            // selected dimensions it shows just the groups picked now, for one it replays the row
            // click so showDataFromSubEntry reloads from nested data.
            if (dimObjInLeft) {
                EntryGrid orgList = this.getControl(DIMLIST);
                int focusRow = orgList.getEntryState().getFocusRow();
                int[] selectedRows = orgList.getEntryState().getSelectedRows();
                if (selectedRows.length > 1) {
                    showNewData(usrGrpInfos);
                } else {
                    orgList.entryRowClick(focusRow);
                }
            }
        }
        // 异步结果回调
        else if (StringUtils.equals(actionId, "taskcloseback")) {
            // Fired when the job progress form closes, carrying the job outcome map.
            taskCallBack(e.getReturnData());
        }
    }

    /**
     * Expects a map whose "taskinfo" entry is a JSON TaskInfo; only an ended job is handled, and
     * its data JSON carries "msg", "msgType" and, for success, "showTime".
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                        IFormView view = getView();
                        // String.valueOf turns a missing entry into "null", so an absent msgType
                        // matches neither case and nothing is shown.
                        String msg = String.valueOf(dataMap.get("msg"));
                        String msgType = String.valueOf(dataMap.get("msgType"));
                        switch (msgType) {
                            case "errorNotice":
                                view.showErrorNotification(msg);
                                break;
                            case "successNotice":
                                // On success both dirty markers are cleared: the model flag and
                                // the page-cache flag that ifDataChanged requires before it
                                // prompts.
                                this.getModel().setDataChanged(false);
                                this.getPageCache().remove("pgCache_custom_dataChanged");
                                String opName = "";
                                // The log wording depends on which side is the main list, with the
                                // dimension type name inserted into the template.
                                if (dimObjInLeft)
                                    opName = String.format(ResManager.loadKDString("通用角色分配%s用户组", "RoleAssignUsrGrpPlugin_0", SYSTEM_TYPE, new Object[0]), ctrlTypeName);
                                else {
                                    opName = String.format(ResManager.loadKDString("通用角色分配用户组%s", "RoleAssignUsrGrpPlugin_1", SYSTEM_TYPE, new Object[0]), ctrlTypeName);
                                }
                                IDataModel dataModel = this.getModel();
                                DynamicObject role = (DynamicObject) this.getModel().getValue(ROLENUMBER);
                                // Role primary keys are read as strings here and in dispatch.
                                String roleId = (String) role.getPkValue();
                                String roleName = role.getString("name");
                                String formNum = dataModel.getDataEntityType().getName();
                                PermFormCommonUtil.addLog(opName, ResManager.loadKDString("对通用角色：", "RoleAssignUsrGrpPlugin_2", SYSTEM_TYPE, new Object[0]) + roleName + "(id = " + roleId + ") "
                                        + opName + "，" + ResManager.loadKDString("操作成功。", "RoleAssignUsrGrpPlugin_3", SYSTEM_TYPE, new Object[0]), formNum);
                                // showTime must be present as an integer in the job data,
                                // otherwise the cast fails.
                                Integer showTime = (Integer) dataMap.get("showTime");
                                view.showSuccessNotification(msg, showTime);
                                break;
                        }
                    }
                }
            }
        }
    }

    // 高斯模式下所有界面隐藏分配标识布局
    private void hideFlexByGalaxyMode(String... flexs) {
        // Applies only when PermCommonUtil reports single-organization mode; then the named layout
        // panels are hidden.
        if (PermCommonUtil.isSingleOrg()) {
            this.getView().setVisible(false, flexs);
        }
    }

    /**
     * 变量初始化
     */
    protected void initVariable() {
        // curCtrlType must be resolved before getCtrlTypeEntityNum, which queries perm_ctrltype by
        // that number, and the entity number before getCtrlTypeName, which queries by bizobjectid.
        curFormName = this.getModel().getDataEntityType().getName();
        curCtrlType = getCtrlType();
        curCtrlTypeEntNum = getCtrlTypeEntityNum();
        ctrlTypeName = getCtrlTypeName();
        // 判断是否是组织维度
        isOrgDimType = "DIM_ORG".equals(curCtrlType);
        dimFieldKey = getDimFieldKey();
        dimVisibleFieldKey = this.getDimVisibleFieldKey();
        // The two built-in form names fix the side directly; otherwise the form name is matched
        // against the left and right parameters, and anything unmatched falls back to dimensions
        // on the left.
        String leftForm = (String) this.getView().getFormShowParameter().getCustomParam(FSP_ROLEASSIGNFORMNAME_LEFT);
        String rightForm = (String) this.getView().getFormShowParameter().getCustomParam(FSP_ROLEASSIGNFORMNAME_RIGHT);

        // 判断区域、组织在左侧
        if ("perm_roleorgusrgrp".equals(curFormName)) {
            dimObjInLeft = true;
            hideFlexByGalaxyMode("dimuser_dim");
        } else if ("perm_roleusrgrporg".equals(curFormName)) {
            dimObjInLeft = false;
            hideFlexByGalaxyMode("flexpanelap3", "dimuser_dim", "usrgrpdim_dim");
        } else if (curFormName.equals(leftForm))
            dimObjInLeft = true;
        else if (curFormName.equals(rightForm))
            dimObjInLeft = false;
        else {
            dimObjInLeft = true;
        }
        if (dimObjInLeft) {
            mainListName = DIMLIST;
            subListName = USRGRPLIST;
        } else {
            mainListName = USRGRPLIST;
            subListName = DIMLIST;
        }
    }

    /**
     * “区域或组织” 字段改成与维度类型一致
     */
    private void setDimTypeEdit() {
        // Restricts both dimension-type pickers, the optional visible copy and the required main
        // one, to a single combo item for the current dimension entity, so the user cannot choose
        // another type.
        ItemClassTypeEdit icte_vis = this.getControl("dimentitynum_visible");
        if (icte_vis != null) {
            List<ComboItem> cboList = new ArrayList<>();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(curCtrlTypeEntNum);
            LocaleString displayName = mainEntityType.getDisplayName();
            ComboItem cbi = new ComboItem(displayName, curCtrlTypeEntNum);
            cboList.add(cbi);
            icte_vis.setComboItems(cboList);
            icte_vis.selectedStore(cbi);

            ItemClassTypeProp ictp_vis = (ItemClassTypeProp) getModel().getProperty("dimentitynum_visible");
            ictp_vis.setItemType(mainEntityType);
            ItemClassEdit ice_vis = this.getControl("dim_num_visible");
            // For basedata entities the dimension field shows the entity's number property instead
            // of its default display.
            if (mainEntityType instanceof BasedataEntityType) {
                ice_vis.setDisplayProp(((BasedataEntityType) mainEntityType).getNumberProperty());
            }
        }

        ItemClassTypeEdit icte = this.getControl("dimentitynum");
        List<ComboItem> cboList = new ArrayList<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(curCtrlTypeEntNum);
        LocaleString displayName = mainEntityType.getDisplayName();
        ComboItem cbi = new ComboItem(displayName, curCtrlTypeEntNum);
        cboList.add(cbi);
        icte.setComboItems(cboList);
        icte.selectedStore(cbi);

        ItemClassTypeProp ictp = (ItemClassTypeProp) getModel().getProperty("dimentitynum");
        ictp.setItemType(mainEntityType);
        ItemClassEdit ice = this.getControl("dim_num");
        if (mainEntityType instanceof BasedataEntityType) {
            ice.setDisplayProp(((BasedataEntityType) mainEntityType).getNumberProperty());
        }
    }

    /**
     * If ifDataChanged opened a confirmation, the close is cancelled and confirmCallBack finishes
     * it on Yes; otherwise the role lock is released right away.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (ifDataChanged(CALLBCKID_CLOSE)) {
            e.setCancel(true);
        } else {
            release();
        }
    }

    private void release() {
        // Page ids are built with the role id as the first "-" separated segment (see showForm),
        // so that segment identifies the locked role.
        String roleId = this.getView().getPageId().split("-")[0];
        // The lock is only held in edit status, so a view-status page releases nothing.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            MutexHelper.release("perm_role", OPER_KEY_DONOTHING_ROLEASSIGNORGUSER, roleId);
        }
    }

    /**
     * Returns true when it showed a Yes/No confirmation, letting the caller cancel its action. A
     * prompt needs both a non-empty may-changed id set for the main side and the
     * "pgCache_custom_dataChanged" page flag, which in this class only compareRowCountForDel sets.
     */
    public boolean ifDataChanged(String callBackId) {
        String info = "";
        if (callBackId.equals(CALLBCKID_CLOSE)) {
            info = ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleAssignUsrGrpPlugin_4", SYSTEM_TYPE, new Object[0]);
        } else if (callBackId.equals(CALLBCKID_ROLENUM)) {
            info = ResManager.loadKDString("数据已经改变，是否继续切换角色？", "RoleAssignUsrGrpPlugin_5", SYSTEM_TYPE, new Object[0]);
        }
        // The mark methods always store ids of main-list rows, so the set checked follows
        // dimObjInLeft.
        Set<String> mayChangedDimOrUserId = null;
        String pageId = this.getPageCache().getPageId();
        if (dimObjInLeft) {
            mayChangedDimOrUserId = getMayChangedDimId(pageId);
        } else {
            mayChangedDimOrUserId = getMayChangedUsrGrpId(pageId);
        }
        boolean dataChanged = !CollectionUtils.isEmpty(mayChangedDimOrUserId);

        if (this.getPageCache().get("pgCache_custom_dataChanged") == null)
            dataChanged = false;
        if (dataChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
            this.getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
            return true;
        }
        return false;
    }

    /**
     * Yes on close releases the lock, closes the client form and drops the may-changed cache; Yes
     * on role switch clicks the role F7 again, because the first F7 open was cancelled when the
     * prompt appeared.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (callBackId.equals(CALLBCKID_CLOSE)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.release();
                PermFormCommonUtil.closeClientForm(this.getView());
                String pageId = this.getView().getPageId();
                clearMayChangedDimOrUserIdSetPageCache(pageId, dimObjInLeft);
            }
        } else if (callBackId.equals(CALLBCKID_ROLENUM)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                BasedataEdit roleF7 = this.getControl(ROLENUMBER);
                roleF7.click();
            }
        }
    }

    /**
     * Builds a realtime JobInfo that runs RoleAssignUsrGrpTask under the current user, org and
     * language, passing the role, layout and client details as parameters; JobForm shows progress
     * and its close callback "taskcloseback" brings the result to taskCallBack.
     */
    private void dispatch() {
        try {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("perm-roleassignusrgrptask job");
            // A fresh random id per dispatch, logged so a job can be matched with this call.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("RoleAssignUsrGrpTask.dispatch JobId:{}", jobId);

            // 执行任务业务插件
            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.RoleAssignUsrGrpTask");
            // Everything the background job needs is passed as plain values; the job does not
            // receive the form model.
            Map<String, Object> params = new HashMap<>();
            DynamicObject role = (DynamicObject) this.getModel().getValue(ROLENUMBER); // 获取角色对象
            String roleId = (String) role.getPkValue();
            String roleNumber = role.getString("number");
            String roleName = role.getString("name");
            params.put("roleId", roleId);
            params.put("roleNumber", roleNumber);
            params.put("roleName", roleName);
            params.put("dimObjInLeft", dimObjInLeft);
            params.put("curCtrlTypeEntNum", curCtrlTypeEntNum);
            params.put("ctrlTypeName", ctrlTypeName);
            params.put("curCtrlType", curCtrlType);
            params.put("dimFieldKey", dimFieldKey);
            String formNum = this.getModel().getDataEntityType().getName(); // 获取当前实体标识
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The show parameter's app id wins; when it is empty the app that owns the form number
            // is used.
            String appId = kd.bos.util.StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("oper_id", RequestContext.get().getCurrUserId());
            params.put("oper_org_id", RequestContext.get().getOrgId());
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());
            params.put("pageId", this.getPageCache().getPageId());
            jobInfo.setParams(params);
            //任务完成回调页面
            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            //任务进度条
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            //执行任务进度条名称
            jobFormInfo.setCaption(dimObjInLeft ?
                    String.format(ResManager.loadKDString("通用角色分配%s用户组异步任务的执行", "RoleAssignUsrGrpPlugin_6", SYSTEM_TYPE, new Object[0]), ctrlTypeName)
                    : String.format(ResManager.loadKDString("通用角色分配用户组%s异步任务的执行", "RoleAssignUsrGrpPlugin_7", SYSTEM_TYPE, new Object[0]), ctrlTypeName));
            // The progress form may be sent to the background or stopped; either way the close
            // callback still routes to taskCallBack.
            jobFormInfo.setCloseCallBack(closeCallBack);
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            //设置任务资源点击事件
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            logger.error("RoleAssignUsrGrpPlugin.dispatch error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Wires all interactive behavior; the row-click listener goes only on the main grid chosen by
     * dimObjInLeft, while both side toolbars branch on dimObjInLeft per item.
     */
    private void addListener() {
        addItemClickListeners(TOOLBAR_DIM, TOOLBAR_USRGRP);
        BasedataEdit roleF7 = this.getControl(ROLENUMBER);
        // Before the role F7 opens it inherits this form's custom parameters, and it is cancelled
        // if unsaved changes trigger a confirmation.
        roleF7.addBeforeF7SelectListener(evt -> {
            evt.getFormShowParameter().setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            boolean isChanged = ifDataChanged(CALLBCKID_ROLENUM);
            if (isChanged)
                evt.setCancel(true);

            //根据缓存限定selectRoleIds只能选择缓存里面的角色(setCustomQFilter的更高一些)
            List<QFilter> filterList = new ArrayList<>();
            // A serialized QFilter in the page cache takes precedence; only when absent is the
            // JSON list of role ids turned into an "id in" filter.
            String roleQFilterCache = getPageCache().get("CustomQFilter_RoleIds");
            if (kd.bos.util.StringUtils.isNotEmpty(roleQFilterCache)) {
                QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
                filterList.add(roleQFilter);
                ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
            } else {
                String customRoleIds = getPageCache().get("CustomFilter_RoleIds");
                if (kd.bos.util.StringUtils.isNotEmpty(customRoleIds)) {
                    List<String> strRoleIdList = SerializationUtils.fromJsonString(customRoleIds, List.class);
                    if (!CollectionUtils.isEmpty(strRoleIdList)) {
                        filterList.add(new QFilter("id", "in", strRoleIdList));
                        ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
                    }
                }
            }
        });

        // bar_save goes straight to save, which dispatches the background job instead of running a
        // standard save operation.
        Toolbar toolbarMain = this.getControl("toolbarap");
        toolbarMain.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if (itemKey.equals("bar_save"))
                    save();
            }
        });

        if (dimObjInLeft) {
            EntryGrid orgList = (EntryGrid) this.getControl(DIMLIST);
            orgList.addDataBindListener(new EntryGridBindDataListener() {
                @Override
                public void entryGridBindData(EntryGridBindDataEvent e) {
                    EntryGridBindDataListener.super.entryGridBindData(e);
                    //pgcache_skip 用于跳过新建数据后的首次分录绑定处理
                    String pgcache_skip = getPageCache().get("pgcache_skip");
                    if (pgcache_skip != null) {
                        getPageCache().remove("pgcache_skip");
                        return;
                    }

                    getModel().deleteEntryData("usrgrplist_visiable");
                    getView().setVisible(false, INCLUDESUB_VISIBLE, ALL_INCLUDE, ALL_NOTINCLUDE);
                }
            });
            orgList.addRowClickListener(new RowClickEventListener() {
                @Override
                public void entryRowClick(RowClickEvent evt) {
                    // Every exit path below calls hideLoading, so the loading mask never stays up.
                    getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "RoleAssignUsrGrpPlugin_8", SYSTEM_TYPE, new Object[0])));
                    Object source = evt.getSource(); // 获取事件源
                    EntryGrid eg = null;
                    if (!(source instanceof EntryGrid)) {
                        getView().hideLoading();
                        return;
                    } else {
                        eg = (EntryGrid) source;
                    }
                    if (null == getModel().getValue("role_number")) {
                        getView().hideLoading();
                        return;
                    }
                    getModel().deleteEntryData("usrgrplist_visiable");
                    // Zero selected rows hides the controls; one shows that row's nested user
                    // groups; several only load missing nested data and keep the visible list
                    // empty.
                    int[] rows = eg.getSelectRows();
                    int length = rows.length;
                    if (0 == length) {
                        logger.info("没选中组织，把展示用的用户列表清空");
                        getView().setVisible(false, INCLUDESUB_VISIBLE, ALL_INCLUDE, ALL_NOTINCLUDE);
                    } else if (1 == length) {
                        // The include-sub column is shown only for the organization dimension.
                        boolean showOrg = "DIM_ORG".equals(curCtrlType);
                        getView().setVisible(showOrg, INCLUDESUB_VISIBLE);
                        showDataFromSubEntry(rows[0]);
                        boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
                        DynamicObjectCollection usrGrpList = getModel().getEntryEntity(USRGRPLIST);
                        // The all-include buttons appear only when the selected row has nested
                        // rows and IsoDimHelper accepts the dimension type.
                        if (!CollectionUtils.isEmpty(usrGrpList) && checkOrgDim) {
                            getView().setVisible(true, ALL_INCLUDE, ALL_NOTINCLUDE);
                        } else {
                            getView().setVisible(false, ALL_INCLUDE, ALL_NOTINCLUDE);
                        }
                    } else if (length > 1) {
                        //加载选中组织已分配的用户组
                        loadRoleDimUsrGrp();
                        getView().setVisible(false, INCLUDESUB_VISIBLE, ALL_INCLUDE, ALL_NOTINCLUDE);
                    }
                    getView().hideLoading();
                }
            });
        } else {
            EntryGrid usrGrpList = (EntryGrid) this.getControl(USRGRPLIST);
            // Mirror of the listener above for the layout where user groups are the main list and
            // dimensions are nested.
            usrGrpList.addRowClickListener(new RowClickEventListener() {
                @Override
                public void entryRowClick(RowClickEvent evt) {
                    getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "RoleAssignUsrGrpPlugin_8", SYSTEM_TYPE, new Object[0])));
                    Object source = evt.getSource(); // 获取事件源
                    if (!(source instanceof EntryGrid)) {
                        getView().hideLoading();
                        return;
                    }
                    EntryGrid eg = (EntryGrid) source;
                    if (null == getModel().getValue("role_number")) {
                        getView().hideLoading();
                        return;
                    }
                    getModel().deleteEntryData("dimlist_visiable");
                    int[] rows = eg.getSelectRows();
                    int length = rows.length;
                    // Unlike the other branch, clearing the selection here does not log anything;
                    // it only hides the controls.
                    if (0 == length) {
                        getView().setVisible(false, INCLUDESUB_VISIBLE, ALL_INCLUDE, ALL_NOTINCLUDE);
                    } else if (1 == length) {
                        boolean showOrg = "DIM_ORG".equals(curCtrlType);
                        getView().setVisible(showOrg, INCLUDESUB_VISIBLE);
                        showDataFromSubEntry(rows[0]);
                        boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
                        DynamicObjectCollection dimList = getModel().getEntryEntity(DIMLIST);
                        if (!CollectionUtils.isEmpty(dimList) && checkOrgDim) {
                            getView().setVisible(true, ALL_INCLUDE, ALL_NOTINCLUDE);
                        } else {
                            getView().setVisible(false, ALL_INCLUDE, ALL_NOTINCLUDE);
                        }
                    } else if (length > 1) {
                        loadRoleUsrGrpDim();
                        getView().setVisible(false, INCLUDESUB_VISIBLE, ALL_INCLUDE, ALL_NOTINCLUDE);
                    }
                    getView().hideLoading();
                }
            });
        }

        // 维度
        Toolbar dimToolBar = (Toolbar) this.getControl(TOOLBAR_DIM);
        // Adding dimensions works in both layouts; deleting dimensions and the all-include buttons
        // act here only when dimensions are the nested list.
        dimToolBar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if (itemKey.equals(BAR_ADDDIM)) {
                    // Ids already present in DIMLIST, converted to Long, are excluded from the F7
                    // so they cannot be picked twice.
                    Set<String> rowIdSetStr = PermFormCommonUtil.getAllListIdSet(getModel(), DIMLIST, ORG_NUMBER);
                    Set<Long> rowIdSet = rowIdSetStr.stream().map(Long::valueOf).collect(Collectors.toSet());
                    if (!dimObjInLeft) {
                        EntryGrid eg = (EntryGrid) getControl("usrgrplist");
                        int[] selIndexs = eg.getEntryState().getSelectedRows();
                        // With user groups as the main list a group row must be selected before
                        // dimensions can be added under it.
                        if (selIndexs == null || (selIndexs != null && selIndexs.length == 0)) {
                            getView().showErrorNotification(ResManager.loadKDString("当前未选择“用户组”。", "RoleAssignUsrGrpPlugin_9", SYSTEM_TYPE, new Object[0]));
                            return;
                        }
                        // With several groups selected the exclusion uses the visible list
                        // instead, which then holds only the dimensions picked in this session.
                        if (selIndexs.length > 1) {
                            Set<String> rowIdSetTemp = PermFormCommonUtil.getAllListIdSet(getModel(), DIMLISTVISIABLE, ORG_NUMBER);
                            rowIdSet = rowIdSetTemp.stream().map(Long::valueOf).collect(Collectors.toSet());
                        }
                    }
                    // A multi-select list of the current dimension entity, returning through
                    // ACTION_DIMOBJ_HELP to closedCallBack.
                    ListShowParameter lsp = ShowFormHelper.createShowListForm(curCtrlTypeEntNum, true, 0);
                    lsp.setCaption(ctrlTypeName);
                    lsp.setCloseCallBack(new CloseCallBack(RoleAssignUsrGrpPlugin.this, ACTION_DIMOBJ_HELP));

                    //获取缓存里面的组织（setCustomQFilter的更高）
                    String dimObjQFilterCache = getPageCache().get("CustomQFilter_DimObjIds");
                    // Same precedence as the role filter: a cached serialized QFilter first,
                    // otherwise a cached JSON list of ids.
                    List<QFilter> qList = new ArrayList<>();
                    if (kd.bos.util.StringUtils.isNotEmpty(dimObjQFilterCache)) {
                        QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
                        qList.add(dimObjQFilter);
                        lsp.setListFilterParameter(new ListFilterParameter(qList, null));
                    } else {
                        //获取缓存里面的组织
                        String customDimObjIds = getPageCache().get("CustomFilter_DimObjIds");
                        if (kd.bos.util.StringUtils.isNotEmpty(customDimObjIds)) {
                            List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
                            // The cached ids are JSON strings and are converted to Long for the
                            // "id in" filter.
                            List<Long> dimObjIdList = new ArrayList<>(strDimObjIdList.size());
                            for (Object strDimObjId : strDimObjIdList) {
                                dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
                            }
                            qList.add(new QFilter("id", "in", dimObjIdList));
                            lsp.setListFilterParameter(new ListFilterParameter(qList, null));
                        }
                    }

                    // The exclusion filter is appended to whatever filters were set above, so both
                    // restrictions apply together.
                    List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                    // For organizations the list receives custom parameters for administrator org
                    // restrictions and the admin org view type.
                    if (isOrgDimType) {
                        lsp.setCustomParam("isOrgBaseAdmin", true);
                        lsp.setCustomParam("isAddChargeOrgFilter", true);
                        lsp.setCustomParam("showAdminOrgViewType", true);
                    }
                    qFilters.add(new QFilter("id", "not in", rowIdSet));
                    lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
                    lsp.setF7ClickByFilter(true);
                    getView().showForm(lsp);
                } else if (!dimObjInLeft
                        && BAR_DELDIM.equals(itemKey)) {
                    // Deletes the picked visible rows from the nested lists of every selected
                    // group through deleteSubEntry, then from the visible list itself.
                    EntryGrid eg = (EntryGrid) getControl(DIMLISTVISIABLE);
                    int[] selectRows = eg.getSelectRows();
                    if (selectRows == null || selectRows.length == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "RoleAssignUsrGrpPlugin_10", SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                    deleteSubEntry(DIMLIST, selectRows);
                    getModel().deleteEntryRows(DIMLISTVISIABLE, selectRows);
                    // When the visible list becomes empty the all-include buttons have nothing to
                    // act on and are hidden.
                    DynamicObjectCollection orgVisibleList = getModel().getEntryEntity(DIMLISTVISIABLE);
                    if (CollectionUtils.isEmpty(orgVisibleList))
                        getView().setVisible(false, ALL_INCLUDE, ALL_NOTINCLUDE);

                    //将左侧选中的用户组ID标记为待新增/修改的用户组ID，在离开页面时询问是否保存
                    List<String> leftSelUserIds = getLeftSelUsrGrpIds();
                    // Marking makes ifDataChanged consider these groups when the page closes or
                    // the role changes.
                    signMayChangedUsrGrpId(leftSelUserIds, getPageCache().getPageId());
                } else if (!dimObjInLeft
                        && ALL_INCLUDE.equals(itemKey)) {
                    setAllInclude(true);
                } else if (!dimObjInLeft
                        && ALL_NOTINCLUDE.equals(itemKey)) {
                    setAllInclude(false);
                }
            }
        });

        // 用户组
        Toolbar usrGrpToolBar = (Toolbar) this.getControl(TOOLBAR_USRGRP);
        // Mirror toolbar for user groups: adding works in both layouts, while delete and
        // all-include act here only when user groups are the nested list.
        usrGrpToolBar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if (itemKey.equals(BAR_ADDUSRGRP)) {
                    // Ids of user groups already in USRGRPLIST, excluded from the F7 below.
                    Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(getModel(), USRGRPLIST, "usrgrp");
                    Set<Long> rowLongIdSet = new HashSet<>(rowIdSet.size());
                    for (String rowId : rowIdSet) {
                        rowLongIdSet.add(Long.parseLong(rowId));
                    }
                    // In single-organization mode the org-first form gets a root-organization row
                    // before groups are added, so the selection check below can pass.
                    setDefualtOrgByGalaxyMode();
                    if (dimObjInLeft) {
                        EntryGrid eg = (EntryGrid) getControl(DIMLIST);
                        int[] selIndexs = eg.getEntryState().getSelectedRows();
                        // A dimension row must be selected when dimensions are the main list; the
                        // message names the dimension type.
                        if (selIndexs.length == 0) {
                            getView().showErrorNotification(ResManager.loadKDString("当前未选择“%s”。", "RoleAssignUsrGrpPlugin_11", SYSTEM_TYPE,
                                    new Object[]{ctrlTypeName}));
                            return;
                        }
                        if (selIndexs.length > 1) {
                            rowIdSet = PermFormCommonUtil.getAllListIdSet(getModel(), USRGRPLISTVISIABLE, USRGRP_VISIABLE);
                            rowLongIdSet = new HashSet<>(rowIdSet.size());
                            for (String rowId : rowIdSet) {
                                rowLongIdSet.add(Long.parseLong(rowId));
                            }
                        }
                    }
                    // Uses the bos_usrgrp entity shown through the tree list form, returning
                    // through ACTION_USRGRPOBJ_HELP.
                    ListShowParameter lsp = ShowFormHelper
                            .createShowListForm("bos_usrgrp", true, 0);
                    lsp.setCloseCallBack(new CloseCallBack(RoleAssignUsrGrpPlugin.this, ACTION_USRGRPOBJ_HELP));
                    lsp.setFormId("bos_usrgrptreelistf7");
                    lsp.setCaption(ResManager.loadKDString("用户组", "RoleAssignUsrGrpPlugin_12", SYSTEM_TYPE, new Object[0]));
                    List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                    qFilters.add(new QFilter("id", "not in", rowLongIdSet));
                    lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
                    getView().showForm(lsp);
                } else if (dimObjInLeft && itemKey.equals(BAR_DELUSRGRP)) {
                    // Same sequence as the dimension delete: remove from every selected
                    // dimension's nested list, then from the visible list, then mark the
                    // dimensions as changed.
                    EntryGrid eg = (EntryGrid) getControl(USRGRPLISTVISIABLE);
                    int[] selectRows = eg.getSelectRows();
                    if (selectRows == null || selectRows.length == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "RoleAssignUsrGrpPlugin_10", SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                    deleteSubEntry(USRGRPLIST, selectRows);
                    getModel().deleteEntryRows(USRGRPLISTVISIABLE, selectRows);
                    DynamicObjectCollection usrGrpVisibleList = getModel().getEntryEntity(USRGRPLISTVISIABLE);
                    if (CollectionUtils.isEmpty(usrGrpVisibleList))
                        getView().setVisible(false, ALL_INCLUDE, ALL_NOTINCLUDE);

                    //将左侧选中的组织ID标记为待新增/修改的组织ID，在离开页面时询问是否保存
                    List<String> leftSelDimIds = getLeftSelDimIds();
                    signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
                } else if (dimObjInLeft && ALL_INCLUDE.equals(itemKey)) {
                    setAllInclude(true);
                } else if (dimObjInLeft && ALL_NOTINCLUDE.equals(itemKey)) {
                    setAllInclude(false);
                }
            }
        });

    }

    /**
     * Drops only the may-changed key for the side given, so both the page id and dimObjInLeft must
     * match what the mark methods used.
     */
    public static void clearMayChangedDimOrUserIdSetPageCache(String pageId, boolean dimObjInLeft) {
        String key = dimObjInLeft ? (MAY_CHANGED_DIMID + '_' + pageId)
                : (MAY_CHANGED_USRGRPID + '_' + pageId);
        CacheMrg.clearCache(CacheMrg.getType4UsrGrpRoleDim(), key);
    }

    // 全分配或全不分配
    private void setAllInclude(boolean allInclude) {
        // Acts only when exactly one main row is selected. It sets every nested row's includesub
        // to the target value while counting the old values; if all rows already held that value
        // it shows a two-second tip and returns without refreshing or marking.
        IDataModel dataModel = getModel();
        String all_include_tips = ResManager.loadKDString("当前已设置为“全分配”。", "RoleAssignUsrGrpPlugin_13", SYSTEM_TYPE, new Object[0]);
        String all_notinclude_tips = ResManager.loadKDString("当前已设置为“全不分配”。", "RoleAssignUsrGrpPlugin_14", SYSTEM_TYPE, new Object[0]);
        IFormView view = getView();
        if (dimObjInLeft) {
            EntryGrid eg = (EntryGrid) getControl(DIMLIST);
            int[] rowIndexs = eg.getSelectRows();
            if (1 == rowIndexs.length) {
                // The counters are only touched on this thread; for three nested rows all already
                // true and allInclude true, allIncludeSubCount reaches 3 and the tip is shown.
                AtomicLong allIncludeSubCount = new AtomicLong(0);
                AtomicLong notIncludeSubCount = new AtomicLong(0);

                DynamicObjectCollection usrGrpRows = dataModel.getEntryEntity(USRGRPLIST);
                int usrGrpRowSize = usrGrpRows.size();
                for (DynamicObject userRow : usrGrpRows) {
                    boolean includesub = userRow.getBoolean(INCLUDESUB);
                    if (includesub) {
                        allIncludeSubCount.getAndIncrement();
                    } else {
                        notIncludeSubCount.getAndIncrement();
                    }
                    userRow.set(INCLUDESUB, allInclude);
                }
                if (allInclude && allIncludeSubCount.longValue() == usrGrpRowSize) {
                    view.showTipNotification(all_include_tips, 2000);
                    return;
                } else if ((!allInclude) && notIncludeSubCount.longValue() == usrGrpRowSize) {
                    view.showTipNotification(all_notinclude_tips, 2000);
                    return;
                }
                // The model cache is updated first so showDataFromSubEntry rebuilds the visible
                // list from the changed nested rows.
                dataModel.updateCache();
                int focusRow = eg.getEntryState().getFocusRow();
                showDataFromSubEntry(focusRow);

                //将左侧选中的组织ID标记为待新增/修改的组织ID，在离开页面时询问是否保存
                List<String> leftSelDimIds = getLeftSelDimIds();
                signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
            }
        } else {
            EntryGrid eg = (EntryGrid) getControl(USRGRPLIST);
            int[] rowIndexs = eg.getSelectRows();
            if (1 == rowIndexs.length) {
                AtomicLong allIncludeSubCount = new AtomicLong(0);
                AtomicLong notIncludeSubCount = new AtomicLong(0);

                DynamicObjectCollection dimRows = dataModel.getEntryEntity(DIMLIST);
                int dimRowSize = dimRows.size();
                for (DynamicObject dimRow : dimRows) {
                    boolean includesub = dimRow.getBoolean(INCLUDESUB);
                    if (includesub) {
                        allIncludeSubCount.getAndIncrement();
                    } else {
                        notIncludeSubCount.getAndIncrement();
                    }
                    dimRow.set(INCLUDESUB, allInclude);
                }
                if (allInclude && allIncludeSubCount.longValue() == dimRowSize) {
                    view.showTipNotification(all_include_tips, 2000);
                    return;
                } else if ((!allInclude) && notIncludeSubCount.longValue() == dimRowSize) {
                    view.showTipNotification(all_notinclude_tips, 2000);
                    return;
                }
                dataModel.updateCache();
                int focusRow = eg.getEntryState().getFocusRow();
                showDataFromSubEntry(focusRow);

                //将左侧选中的用户组ID标记为待新增/修改的用户组ID，在离开页面时询问是否保存
                List<String> leftSelUsrGrpIds = getLeftSelUsrGrpIds();
                signMayChangedUsrGrpId(leftSelUsrGrpIds, getPageCache().getPageId());
            }
        }
    }

    /**
     * Saving is entirely asynchronous: the form stays open and taskCallBack clears the dirty
     * markers when the job reports success.
     */
    private void save() {
        dispatch();
    }

    /**
     * Runs before the first binding: sets the skip flag, applies single-org and dimension-type
     * visibility, and loads the role passed in "roleId"; without that parameter the lists stay
     * empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getPageCache().put("pgcache_skip", "true");//跳过首次分录绑定处理
        if (PermFormCommonUtil.isSingleOrg(curCtrlType)) {// 组织授权界面选中单组织授权，且是非平台操作下适配
            // In single-organization mode the main list and the dimension add and delete buttons
            // are disabled.
            getView().setEnable(Boolean.FALSE, mainListName, BAR_ADDDIM, BAR_DELDIM);
            getView().setVisible(false, "imageap", "dimusrgrp_dim");
        }
        setDimFieldVisible(); // 根据维度布局显示隐藏
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        if (kd.bos.util.StringUtils.isNotEmpty(roleId)) {
            // The role id is cached and written to the role field before the lists load;
            // propertyChanged ignores this first set because the old value is null.
            this.getPageCache().put(PGCACHE_CURPKVALUE, roleId);
            this.getModel().setValue(ROLENUMBER, roleId);
            String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
            if (kd.bos.util.StringUtils.isNotEmpty(status)) {
                StringBuilder sbErrorInfo = new StringBuilder();
                //指定角色加锁
                if ("edit".equalsIgnoreCase(status)) {
                    // In edit status the role is locked under the mutex key; the form's status
                    // then follows the "status" parameter.
                    MutexHelper.require(this.getView(), "perm_role", roleId, OPER_KEY_DONOTHING_ROLEASSIGNORGUSER, true,
                            sbErrorInfo);
                }
                this.getView().setStatus("edit".equalsIgnoreCase(status) ? OperationStatus.EDIT : OperationStatus.VIEW);
            }
            refreshThisForm(roleId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Selecting and clicking row 0 makes the nested list of the first main row visible right
        // after binding.
        int mainListSize = getModel().getEntryRowCount(mainListName);
        if (mainListSize > 0) {
            EntryGrid mainList = (EntryGrid) this.getControl(mainListName);
            //选中第一行
            mainList.selectRows(0);
            mainList.entryRowClick(0);

            // flag must be set to false.
            // or when other field is changed
            // a dialog will appear and ask you if you want to leave this form
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Restricts the organization picker to orgs the current user administers.
     */
    private void setOrgEditFilter() {
        OrgEdit orgEdit = this.getControl(ORG_NUMBER);
        orgEdit.setIsOrgBaseAdmin(true);
    }

    /**
     * Reloads everything for a role: clears the nested, nested-visible and main lists, then reads
     * all grants of the role for the current dimension entity grouped by the main side; with no
     * grants only handleSingleOrg may add a row.
     */
    private void refreshThisForm(String pRoleId) {
        IDataModel dataModel = this.getModel();
        if (kd.bos.util.StringUtils.isEmpty(pRoleId))
            return;
        int listRowCount = dataModel.getEntryRowCount(mainListName);
        int listSubRowCount = dataModel.getEntryRowCount(subListName);
        //清除分录
        if (listSubRowCount != 0) {
            dataModel.deleteEntryData(subListName);
            // The visible list key is the sub list name plus "_visiable", matching DIMLISTVISIABLE
            // or USRGRPLISTVISIABLE.
            dataModel.deleteEntryData(subListName + "_visiable");
        }
        if (listRowCount != 0) {
            dataModel.deleteEntryData(mainListName);
        }

        if (dimObjInLeft) {
            // 获取用户组分配的组织
            Map<Long, Map<Long, Boolean>> dim_usrGrpIncludeSubMap = getDimUsrGrpMapByRoleAndDim(pRoleId, null, curCtrlTypeEntNum);
            if (CollectionUtils.isEmpty(dim_usrGrpIncludeSubMap)) {
                handleSingleOrg();
                return;
            }

            // 对于查看自己管理组织的权限来说，角色分配的组织要加过滤，确保不能看到下级组织之外的其他组织
            if (isOrgDimType && PermCommonUtil.isEnableJustShowAdminCharged()) {
                // When only administered organizations may be shown, a non-super administrator
                // sees just the orgs in getHasPermOrgs; removing from the key set also removes the
                // grants from the map.
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                    if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                        dim_usrGrpIncludeSubMap.keySet().removeIf(k -> !hasPermOrgs.contains(k));
                    }
                }
            }

            handleOrgUsrGrp(dim_usrGrpIncludeSubMap);
        } else {
            // 获取组织分配的用户组
            Map<Long,/*用户组*/Map<Long,/*组织*/Boolean>> usrGrp_dimIncludeSubMap = getUsrGrpDimMapByRoleAndDim(pRoleId, null, curCtrlTypeEntNum);
            if (CollectionUtils.isEmpty(usrGrp_dimIncludeSubMap)) {
                handleSingleOrg();
                return;
            }

            handleUsrGrpOrg(usrGrp_dimIncludeSubMap);
        }
    }

    /**
     * Reads grants for a role and dimension entity, optionally limited to some dimension ids, as
     * dimension id to user-group id to include-sub. The ids are added as quoted literals and zero
     * ids are skipped: [5, 0, 7] gives " and fdimid in ('5','7')".
     */
    public static Map<Long,/*组织或区域*/Map<Long,/*用户组*/Boolean/*是否包含下级*/>> getDimUsrGrpMapByRoleAndDim(String roleId, List<Long> dimIdList, String dimType) {
        StringBuilder sql = new StringBuilder("select fdimid,fusrgrpid,fincludesub from t_perm_usrgrprole ")
                .append("where froleid = ? and fdimtype = ? ");
        Object[] params = new Object[]{roleId, dimType};

        if (!CollectionUtils.isEmpty(dimIdList)) {
            StringBuilder whereBuilder = new StringBuilder("(");
            for (Long dimId : dimIdList) {
                if (dimId != 0) whereBuilder.append('\'').append(dimId).append("',");
            }
            whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
            sql.append(" and fdimid in ").append(whereBuilder);
        }

        // Role id and dimension type go through bound parameters on the permission route; the loop
        // groups rows by dimension id.
        return DB.query(DBRoute.permission, sql.toString(), params, resultSet -> {
            Map<Long,/*组织或区域*/Map<Long,/*用户组*/Boolean/*是否包含下级*/>> result = new HashMap<>(16);
            while (resultSet.next()) {
                Long dimId = resultSet.getLong("fdimid");
                Long usrGrpId = resultSet.getLong("fusrgrpid");
                Boolean includeSub = resultSet.getBoolean("fincludesub");

                // A second row for the same dimension and group pair overwrites the first
                // include-sub value.
                Map<Long, Boolean> usrGrpIncludeSubMap = result.computeIfAbsent(dimId, k -> new HashMap<>(16));
                usrGrpIncludeSubMap.put(usrGrpId, includeSub);
            }
            return result;
        });
    }

    /**
     * Same query grouped the other way, user-group id to dimension id to include-sub, with the
     * optional filter applied to fusrgrpid.
     */
    public static Map<Long,/*用户组*/Map<Long,/*组织维度*/Boolean/*是否包含子节点*/>> getUsrGrpDimMapByRoleAndDim(String roleId, List<Long> usrGrpIdList, String dimType) {
        StringBuilder sql = new StringBuilder("select fdimid,fusrgrpid,fincludesub from t_perm_usrgrprole ")
                .append("where froleid = ? and fdimtype = ? ");
        Object[] params = new Object[]{roleId, dimType};

        if (!CollectionUtils.isEmpty(usrGrpIdList)) {
            StringBuilder whereBuilder = new StringBuilder("(");
            for (Long dimId : usrGrpIdList) {
                if (dimId != 0) whereBuilder.append('\'').append(dimId).append("',");
            }
            whereBuilder.deleteCharAt(whereBuilder.length() - 1).append(')');
            sql.append(" and fusrgrpid in ").append(whereBuilder);
        }

        return DB.query(DBRoute.permission, sql.toString(), params, resultSet -> {
            Map<Long,/*用户组*/Map<Long,/*组织维度*/Boolean/*是否包含子节点*/>> result = new HashMap<>(16);
            while (resultSet.next()) {
                Long dimId = resultSet.getLong("fdimid");
                Long usrGrpId = resultSet.getLong("fusrgrpid");
                Boolean includeSub = resultSet.getBoolean("fincludesub");

                Map<Long, Boolean> dimIncludeSubMap = result.computeIfAbsent(usrGrpId, k -> new HashMap<>(16));
                dimIncludeSubMap.put(dimId, includeSub);
            }
            return result;
        });
    }

    /**
     * Adds one main row per user group holding the group object loaded in one batch; the nested
     * dimensions are left empty and filled later by loadRoleUsrGrpDim when the row is selected.
     * Row order follows HashMap iteration.
     */
    private void handleUsrGrpOrg(Map<Long, Map<Long, Boolean>> usrGrp_dimIncludeSubMap) {
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        //填充用户组分录
        DynamicObjectCollection usrGrpRows = dataEntity.getDynamicObjectCollection(USRGRPLIST);
        Map<Object, DynamicObject> usrGrpObjMap = UserGroupService.getUsrGrpObjById(new ArrayList<>(usrGrp_dimIncludeSubMap.keySet()));
        for (Map.Entry<Long, Map<Long, Boolean>> entry : usrGrp_dimIncludeSubMap.entrySet()) {
            DynamicObject usrGrpRow = new DynamicObject(usrGrpRows.getDynamicObjectType());
            usrGrpRow.set("usrgrp", usrGrpObjMap.get(entry.getKey()));
            usrGrpRows.add(usrGrpRow);
        }
        dataModel.updateCache();
    }

    /**
     * Adds one main row per granted dimension object; ids that IsoDimHelper returns no object for
     * are skipped, so such grants produce no row.
     */
    private void handleOrgUsrGrp(Map<Long, Map<Long, Boolean>> dim_usrGrpIncludeSubMap) {
        Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(new LinkedList<>(dim_usrGrpIncludeSubMap.keySet()), curCtrlTypeEntNum, null);
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObjectCollection dimRows = dataEntity.getDynamicObjectCollection(DIMLIST);
        for (Map.Entry<Long, Map<Long, Boolean>> entry : dim_usrGrpIncludeSubMap.entrySet()) {
            Long dimId = entry.getKey();
            DynamicObject dimRow = new DynamicObject(dimRows.getDynamicObjectType());
            DynamicObject dimObj = dimMap.get(dimId);
            if (null == dimObj) {
                continue;
            }
            // Organizations fill only org_number, other dimensions fill the entity number, the
            // object and its localized name.
            if (isOrgDimType) {
                dimRow.set(ORG_NUMBER, dimObj);
            } else {
                dimRow.set("dimentitynum", curCtrlTypeEntNum);
                dimRow.set("dim_num", dimObj);
                dimRow.set("dim_name", dimObj.getLocaleString("name").getLocaleValue());
            }
            dimRows.add(dimRow);
        }
        dataModel.updateCache();
    }

    /**
     * With no grants, single-organization mode and dimensions on the left, one main row for the
     * root organization is created and made current so the user can start assigning under it.
     */
    private void handleSingleOrg() {
        IDataModel dataModel = this.getModel();
        if (PermFormCommonUtil.isSingleOrg(curCtrlType) && this.dimObjInLeft) {
            int newRowIndex = dataModel.createNewEntryRow(mainListName);
            Long rootOrgId = OrgUnitServiceHelper.getRootOrgId(); //获取组织表里的根
            dataModel.setValue(ORG_NUMBER, rootOrgId, newRowIndex);
            dataModel.setEntryCurrentRowIndex(mainListName, newRowIndex);
        }
    }

    /**
     * Before an entry-delete operation, the main-list row count is cached and the selected main
     * ids are stored as JSON in the operation option, so afterDoOperation can compare counts and
     * mark those ids.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = null;
        if (e.getSource() instanceof FormOperate) {
            opKey = ((FormOperate) e.getSource()).getOperateKey();
            if (DELETEENTRY_DIM.equals(opKey)) {
                cacheRowCountBeforeDel(DIMLIST, "pgCache_orgRowCount_beforeDel");
                List<String> leftSelDimIds = getLeftSelDimIds();
                ((FormOperate) e.getSource()).getOption().setVariableValue("leftSelDimIds",
                        SerializationUtils.toJsonString(leftSelDimIds));
            } else if (DELETEENTRY_USRGRP.equals(opKey)) {
                cacheRowCountBeforeDel(USRGRPLIST, "pgCache_usrGrpRowCount_beforeDel");
                List<String> leftSelUsrGrpIds = getLeftSelUsrGrpIds();
                ((FormOperate) e.getSource()).getOption().setVariableValue("leftSelUsrGrpIds",
                        SerializationUtils.toJsonString(leftSelUsrGrpIds));
            }
        }
    }

    /**
     * A count is cached only for a non-empty list, so deleting from an empty list never raises the
     * dirty flag.
     */
    private void cacheRowCountBeforeDel(String listName, String cacheName) {
        int rowCount = getModel().getEntryRowCount(listName);
        if (rowCount > 0)
            getPageCache().put(cacheName, String.valueOf(rowCount));
    }

    /**
     * After an entry delete on the main list, the visible nested list is cleared, row 0 is
     * clicked, the ids recorded before the delete are marked, and the row counts are compared to
     * set the dirty flag.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        if (opKey.equals(DELETEENTRY_USRGRP)) {
            if (!dimObjInLeft) {
                getModel().deleteEntryData(DIMLISTVISIABLE);
                EntryGrid eg = (EntryGrid) getControl(this.mainListName);
                eg.entryRowClick(0); //默认选中第一行用户组
                Object source = e.getSource();
                if (source instanceof FormOperate) {
                    String leftSelUsrGrpIds = (String) ((FormOperate) source).getOption().getVariableValue("leftSelUsrGrpIds");
                    if (kd.bos.util.StringUtils.isNotEmpty(leftSelUsrGrpIds)) {
                        signMayChangedUsrGrpId(SerializationUtils.fromJsonString(leftSelUsrGrpIds, List.class), getPageCache().getPageId());
                    }
                }
            }
            compareRowCountForDel("pgCache_usrGrpRowCount_beforeDel", USRGRPLIST);
        } else if (opKey.equals(DELETEENTRY_DIM)) {
            if (dimObjInLeft) {
                getModel().deleteEntryData(USRGRPLISTVISIABLE);
                EntryGrid eg = (EntryGrid) getControl(this.mainListName);
                eg.entryRowClick(0); //默认选中第一行组织
                Object source = e.getSource();
                if (source instanceof FormOperate) {
                    String leftSelDimIds = (String) ((FormOperate) source).getOption().getVariableValue("leftSelDimIds");
                    if (kd.bos.util.StringUtils.isNotEmpty(leftSelDimIds)) {
                        signMayChangedDimId(SerializationUtils.fromJsonString(leftSelDimIds, List.class), getPageCache().getPageId());
                    }
                }
            }
            compareRowCountForDel("pgCache_orgRowCount_beforeDel", DIMLIST);
        }
    }

    //标记用户组右侧待保存ID集（在关闭页面时询问是否保存）
    private void signMayChangedUsrGrpId(List<String> usrGrpIds, String pageId) {
        // Merges the given ids with those already stored and writes the union back as JSON: stored
        // {"1"} plus ["2","1"] becomes {"1","2"}. An empty input leaves the cache untouched.
        if (CollectionUtils.isEmpty(usrGrpIds))
            return;
        Set<String> collect = new HashSet<>(usrGrpIds);
        Set<String> mayChangedUsrGrpId = getMayChangedUsrGrpId(pageId);
        collect.addAll(mayChangedUsrGrpId);

        String type = CacheMrg.getType4UsrGrpRoleDim();
        String key = MAY_CHANGED_USRGRPID + '_' + pageId;
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(collect));
    }

    /**
     * Reads the user-group ids marked for a page; a missing or empty entry yields an empty set.
     */
    public static Set<String> getMayChangedUsrGrpId(String pageId) {
        String type = CacheMrg.getType4UsrGrpRoleDim();
        String key = MAY_CHANGED_USRGRPID + '_' + pageId;
        String removeLeftUsrGrpIdStr = CacheMrg.getCache(type, key);
        if (kd.bos.util.StringUtils.isNotEmpty(removeLeftUsrGrpIdStr)) {
            return SerializationUtils.fromJsonString(removeLeftUsrGrpIdStr, Set.class);
        }
        return new HashSet<>(1);
    }

    // 标记左侧组织右侧待保存ID集
    private static void signMayChangedDimId(List<String> dimIds, String pageId) {
        // Same merge as signMayChangedUsrGrpId, under the dimension key for the page.
        if (CollectionUtils.isEmpty(dimIds))
            return;
        Set<String> collect = new HashSet<>(dimIds);
        Set<String> mayChangedDimId = getMayChangedDimId(pageId);
        collect.addAll(mayChangedDimId);

        String type = CacheMrg.getType4UsrGrpRoleDim();
        String key = MAY_CHANGED_DIMID + '_' + pageId;
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(collect));
    }

    /**
     * Reads the dimension ids marked for a page; a missing or empty entry yields an empty set.
     */
    public static Set<String> getMayChangedDimId(String pageId) {
        String type = CacheMrg.getType4UsrGrpRoleDim();
        String key = MAY_CHANGED_DIMID + '_' + pageId;
        String removeLeftDimIdStr = CacheMrg.getCache(type, key);
        if (kd.bos.util.StringUtils.isNotEmpty(removeLeftDimIdStr)) {
            return SerializationUtils.fromJsonString(removeLeftDimIdStr, Set.class);
        }
        return new HashSet<>(1);
    }

    /**
     * Sets the dirty flag only when the row count changed (5 before and 3 after sets it) and
     * removes the cached count either way, so each delete is compared once.
     */
    private void compareRowCountForDel(String cacheName, String listName) {
        String rowCountBeforeDel = getPageCache().get(cacheName);
        if (kd.bos.util.StringUtils.isNotEmpty(rowCountBeforeDel)) {
            int listCount = getModel().getEntryRowCount(listName);
            if (listCount != Integer.parseInt(rowCountBeforeDel))
                getPageCache().put("pgCache_custom_dataChanged", "true");
            getPageCache().remove(cacheName);
        }
    }

    /**
     * Makes the row current in the model and selects it in the grid, so later reads and the user's
     * view agree.
     */
    private void selectSubList(String subListName, int subListRowIndex) {
        this.getModel().setEntryCurrentRowIndex(subListName, subListRowIndex);
        EntryGrid eg = (EntryGrid) this.getControl(subListName);
        eg.selectRows(subListRowIndex);
    }

    /**
     * Switches the form to another role. The new page id replaces the first segment, so "100-x"
     * becomes "200-x"; if that page is open the user is redirected and false is returned.
     * Otherwise the old lock is released in edit status, the new lock decides edit or view, the
     * form reopens in place, and the old page's may-changed cache is cleared.
     */
    public boolean showForm(String roleId) {
        FormShowParameter param = (FormShowParameter) this.getView().getFormShowParameter();
        String pageId = this.getView().getPageId();
        String[] pageIdSplit = pageId.split("-");
        String oldRoleId = pageIdSplit[0];
        //修改为新的PageId
        pageIdSplit[0] = roleId;
        String newPageId = String.join("-", pageIdSplit);
        IFormView newFv = this.getView().getView(newPageId);
        if (newFv != null) {
            //如果已打开相同角色的界面，则跳转
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            return false;
        }

        param.getOpenStyle().setShowType(ShowType.InCurrentForm);
        param.setCustomParam("roleId", roleId);
        param.setPageId(newPageId);
        StringBuilder sbErrorInfo = new StringBuilder();
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            MutexHelper.release("perm_role", OPER_KEY_DONOTHING_ROLEASSIGNORGUSER, oldRoleId);
        }
        boolean require = MutexHelper.require(this.getView(), "perm_role", roleId,
                OPER_KEY_DONOTHING_ROLEASSIGNORGUSER, true, sbErrorInfo);
        if (require) {
            this.getView().setStatus(OperationStatus.EDIT);
            param.setCustomParam("status", "edit");
        } else {
            this.getView().setStatus(OperationStatus.VIEW);
            param.setCustomParam("status", "view");
        }
        this.getView().showForm(param);
        clearMayChangedDimOrUserIdSetPageCache(pageId, dimObjInLeft);

        return true;
    }

    /**
     * The role branch ignores the initial set (old value null), restores the old role when
     * cleared, and closes this page when showForm redirected to an existing one. The include-sub
     * branch applies only when dimensions are on the left.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        curFormName = getModel().getDataEntityType().getName();
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (propName.equals(ROLENUMBER)) {
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (oldValue == null) {
                return;
            }
            if (newValue == null || (newValue instanceof String && kd.bos.util.StringUtils.isEmpty((String) newValue))) {
                getModel().setValue(propName, oldValue);
                getModel().setDataChanged(false);
                return;
            }
            String roleId = ((DynamicObject) newValue).getString("id");
            if (!showForm(roleId)) {
                getModel().setDataChanged(false);
                this.getView().close();
            }
        } else if (dimObjInLeft && "includesub_visible".equals(propName)) {
            EntryGrid eg = this.getControl(DIMLIST);
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {
                DynamicObjectCollection usrGrpRows = this.getModel().getEntryEntity(USRGRPLIST);
                // With one selected dimension the visible rows mirror the nested rows in order, so
                // the changed row index addresses the nested row directly.
                DynamicObject userRow = (DynamicObject) usrGrpRows.get(rowIndex);
                userRow.set(INCLUDESUB, newValue);
                this.getModel().updateCache();
                int focusRow = eg.getEntryState().getFocusRow();
                showDataFromSubEntry(focusRow);
            } else {
                // With several dimensions selected, the value from the focused visible row is
                // copied to the matching user group under each selected dimension.
                EntryGrid userEg = this.getControl(USRGRPLISTVISIABLE);
                int focusRow = userEg.getEntryState().getFocusRow();
                Boolean includesub = (Boolean) getModel().getValue(INCLUDESUB_VISIBLE, focusRow);
                DynamicObject usrGrpObj = (DynamicObject) getModel().getValue(USRGRP_VISIABLE, focusRow);
                Long usrGrpId = (Long) usrGrpObj.getPkValue();

                for (int curRow : rowIndexs) {
                    // Making each dimension current is what lets getEntryEntity return that
                    // dimension's nested user groups.
                    getModel().setEntryCurrentRowIndex(DIMLIST, curRow);
                    DynamicObjectCollection usrGrpCol = getModel().getEntryEntity(USRGRPLIST);
                    int focusUsrGrpRow = 0;
                    for (DynamicObject usrGrpRow : usrGrpCol) {
                        DynamicObject usrgrp = usrGrpRow.getDynamicObject("usrgrp");
                        if (usrgrp.getPkValue().equals(usrGrpId)) {
                            getModel().setValue(INCLUDESUB, includesub, focusUsrGrpRow);
                            break;
                        } else {
                            focusUsrGrpRow++;
                        }
                    }
                }
            }

            //将左侧选中的组织ID标记为待新增/修改的组织ID，在离开页面时询问是否保存
            List<String> leftSelDimIds = getLeftSelDimIds();
            signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
        }
    }

    // 获取xml左侧用户组列表双击，中的被勾选的用户组ID
    private List<String> getLeftSelUsrGrpIds() {
        // Returns the ids of the selected user-group rows, or an empty list when none are
        // selected. Rows are split into batches sized through SqlUtil.getBatchCount, read on the
        // pool, and joined in submission order; empty group cells are skipped and any failure
        // becomes a KDBizException.
        EntryGrid eg = this.getControl(USRGRPLIST);
        IDataModel dataModel = this.getModel();
        int[] rowIndexs = eg.getSelectRows();
        int length = rowIndexs.length;
        if (0 == length) {
            return new ArrayList<>(1);
        }
        try {
            // 批量处理时的分割数
            List<Integer> lineNumList = Arrays.stream(rowIndexs).boxed().collect(Collectors.toList());
            int m = SqlUtil.getBatchCount(32, length);
            List<List<Integer>> listAvg = ListUtil.averageAssign(lineNumList, m);
            int size = listAvg.size();
            List<Future<List<String>>> futureList = new ArrayList<>(size);
            CountDownLatch countDownLatch = new CountDownLatch(size);
            for (int i = 0; i < size; i++) {
                List<Integer> scheme = listAvg.get(i);
                //多线程处理
                futureList.add(pool.submit(new Callable<List<String>>() {
                    @Override
                    public List<String> call() throws Exception {
                        try {
                            // Each batch reads group values through the shared model by row
                            // number.
                            List<String> uIds = new ArrayList<>(scheme.size());
                            for (Integer lineNum : scheme) {
                                DynamicObject u = (DynamicObject) dataModel.getValue("usrgrp", lineNum);
                                if (null != u)
                                    uIds.add(u.getString("id"));
                            }
                            return uIds;
                        } catch (Exception e) {
                            logger.error("RoleAssignUsrGrpPlugin.getLeftSelUsrGrpIds.call error.", e);
                            throw new Exception(e);
                        } finally {
                            if (null != countDownLatch)
                                countDownLatch.countDown();
                        }
                    }
                }));
            }
            // future.get below rethrows a batch failure wrapped in an ExecutionException, which
            // the outer catch turns into the business exception.
            countDownLatch.await();
            List<String> usrGrpIds = new LinkedList<>();
            for (Future<List<String>> future : futureList) {
                usrGrpIds.addAll(future.get());
            }
            return usrGrpIds;
        } catch (Exception e) {
            logger.error("RoleAssignUsrGrpPlugin.getLeftSelUsrGrpIds error", e);
            throw new KDBizException(ResManager.loadKDString("获取左侧勾选的用户组发生异常。", "RoleAssignUsrGrpPlugin_15", SYSTEM_TYPE, new Object[0]));
        }
    }

    // 获取xml左侧组织列表双击，中的被勾选的组织ID
    private List<String> getLeftSelDimIds() {
        // Reads org_number_id or dim_num_id for each selected DIMLIST row; an empty cell becomes
        // the string "null" through String.valueOf.
        EntryGrid eg = this.getControl(DIMLIST);
        int[] rowIndexs = eg.getSelectRows();
        int length = rowIndexs.length;
        List<String> dimIds = new ArrayList<>(length);
        for (int index = 0; index < length; index++) {
            Long dimId;
            if (isOrgDimType) {
                dimId = (Long) getModel().getValue("org_number_id", rowIndexs[index]);
            } else {
                dimId = (Long) getModel().getValue("dim_num_id", rowIndexs[index]);
            }
            dimIds.add(String.valueOf(dimId));
        }
        return dimIds;
    }

    /**
     * Handles dimensions picked in the F7. With user groups on the left they are added under every
     * selected group; with dimensions on the left they are appended as new main rows. The touched
     * main ids are marked either way and checkSupport rejects oversized combinations first.
     */
    private void fillDimObjList(Map<Object, String> dimObjInfos) {
        EntryGrid eg = this.getControl("usrgrplist");
        int[] rowIndexs = eg.getSelectRows();
        IDataModel dataModel = this.getModel();
        curFormName = dataModel.getDataEntityType().getName();
        if (!dimObjInLeft) {
            // 获取用户组右侧勾选的所有用户组
            int length = rowIndexs.length;
            checkSupport(dimObjInfos.size(), length);

            List<String> leftSelUsrGrpIds = getLeftSelUsrGrpIds();

            fillUsrGrpDimMutiTh(dimObjInfos.keySet(), leftSelUsrGrpIds);

            //将左侧选中的用户组ID标记为待新增/修改的用户组ID，在离开页面时询问是否保存
            signMayChangedUsrGrpId(leftSelUsrGrpIds, getPageCache().getPageId());
        } else {
            // 获取组织左侧勾选的组织
            int length = rowIndexs.length;
            checkSupport(dimObjInfos.size(), length);
            List<String> dimIds = new ArrayList<>(length);

            DynamicObjectCollection dimObjs = dataModel.getEntryEntity(DIMLIST);
            Set<String> uiDimIdSet = dimObjs.stream().map(row -> row.getLong("org_number_id") + "").collect(Collectors.toSet());

            // 补充组织
            Set<Map.Entry<Object, String>> collect = dimObjInfos.entrySet().
                    stream().
                    filter(entry -> !uiDimIdSet.contains(entry.getKey())).
                    collect(Collectors.toSet());
            this.getModel().beginInit();
            // Fields are added in order and each row array must follow it: entity number,
            // dimension id, and dim_name only for non-org dimensions.
            TableValueSetter vs = new TableValueSetter();
            vs.addField("dimentitynum");
            vs.addField(dimFieldKey);
            if (!isOrgDimType) {
                vs.addField("dim_name");
            }
            Object selDimObjId;
            for (Map.Entry<Object, String> entry : collect) {
                selDimObjId = entry.getKey();
                if (isOrgDimType) {
                    vs.addRow(new Object[] { curCtrlTypeEntNum, selDimObjId });
                } else {
                    vs.addRow(new Object[] { curCtrlTypeEntNum, selDimObjId, entry.getValue() });
                }
                dimIds.add(String.valueOf(selDimObjId));
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(DIMLIST, vs);
            // Batch creation is bracketed by beginInit and endInit and followed by updateView, so
            // the grid is refreshed once after all rows exist.
            this.getModel().endInit();
            this.getView().updateView(DIMLIST);

            //将左侧选中的组织ID标记为待新增/修改的组织ID，在离开页面时询问是否保存
            signMayChangedDimId(dimIds, getPageCache().getPageId());

            //选中新增组织最后一行
            EntryGrid mainList = (EntryGrid) this.getControl(mainListName);
            // New rows are appended at the end, so the last index is the last added dimension,
            // which is then selected and clicked to show its nested rows.
            int orgCount = dataModel.getEntryRowCount(DIMLIST);
            int curIndex = orgCount - 1;
            mainList.selectRows(curIndex);
            mainList.entryRowClick(curIndex);
        }
    }

    /**
     * For each selected user-group row, adds the picked dimension ids not already nested: picked
     * {1,2,3} with {2} present adds rows for 1 and 3. Failures are logged and swallowed, leaving
     * any rows already added.
     */
    private void fillUsrGrpDimMutiTh(Set<Object> selDimIds, List<String> leftSelUsrGrpIds) {
        try {
            IDataModel dataModel = this.getModel();
            DynamicObjectCollection usrGrpRows = dataModel.getEntryEntity(USRGRPLIST);
            // F7 primary keys are cast to Long, so picked dimension keys must be Long values.
            Set<Long> selDimIdSet = selDimIds.parallelStream().map(x -> (Long) x).collect(Collectors.toSet());
            Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(new LinkedList<>(selDimIdSet), curCtrlTypeEntNum, null);
            // 批量处理时的分割数
            int size = usrGrpRows.size();
            int m = SqlUtil.getBatchCount(10, size);
            // The latch starts at m and each submitted batch counts down once in finally, so await
            // returns only when averageAssign produced m batches.
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<DynamicObject> dimRowList = usrGrpRows.parallelStream().collect(Collectors.toList());
            List<List<DynamicObject>> listAvg = ListUtil.averageAssign(dimRowList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<DynamicObject> usrGrpRowSchemes = listAvg.get(i);
                //多线程处理
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            for (DynamicObject usrGrpRow : usrGrpRowSchemes) {
                                Long usrGrpId = usrGrpRow.getDynamicObject("usrgrp").getLong("id");
                                if (!leftSelUsrGrpIds.contains(String.valueOf(usrGrpId))) {
                                    continue;
                                }
                                DynamicObjectCollection dimRows = usrGrpRow.getDynamicObjectCollection(DIMLIST);
                                Set<Long> alreadyDimIdSet = dimRows.parallelStream().map(x -> x.getLong(dimFieldKey + "_id")).collect(Collectors.toSet());
                                List<Long> realAddDimIdList = ListUtil.removeAll(new LinkedList<>(selDimIdSet), new LinkedList<>(alreadyDimIdSet));
                                if (CollectionUtils.isEmpty(realAddDimIdList)) {
                                    continue;
                                }

                                for (Long realAddDimId : realAddDimIdList) {
                                    DynamicObject dimRowNew = new DynamicObject(dimRows.getDynamicObjectType());
                                    DynamicObject dimObj = dimMap.get(realAddDimId);
                                    if (isOrgDimType){
                                        dimRowNew.set(ORG_NUMBER, dimObj);
                                    } else {
                                        dimRowNew.set("dimentitynum", curCtrlTypeEntNum);
                                        dimRowNew.set("dim_num", dimObj);
                                    }
                                    dimRows.add(dimRowNew);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("RoleAssignUsrGrpPlugin.fillUsrGrpDimMutiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUsrGrpPlugin.fillUsrGrpDimMutiTh.call error."));
                        } finally {
                            if (null != countDownLatch)
                                countDownLatch.countDown();
                        }
                        return null;
                    }
                });
            }
            countDownLatch.await();
            // The cache is updated only after every batch has finished adding rows.
            dataModel.updateCache();
        } catch (Exception e) {
            logger.error("RoleAssignUsrGrpPlugin.fillUsrGrpDimMutiTh error", e);
        }
    }

    // 根据用户组去填充用户组分类分录
    private void fillUsrGrpList(Set<Object> selUsrGrpIds) {
        // Handles user groups picked in the F7; an empty pick does nothing. With dimensions on the
        // left the groups are added under every selected dimension; with groups on the left only
        // groups not yet listed become new main rows.
        if (CollectionUtils.isEmpty(selUsrGrpIds))
            return;
        EntryGrid eg = this.getControl(DIMLIST);
        int[] rowIndexs = eg.getSelectRows();
        curFormName = this.getModel().getDataEntityType().getName();
        IDataModel dataModel = this.getModel();
        if (dimObjInLeft) {
            // 左侧勾选的组织
            checkSupport(rowIndexs.length, selUsrGrpIds.size());
            List<String> leftSelDimIds = getLeftSelDimIds();
            fillDimUsrGrpMutiTh(selUsrGrpIds, leftSelDimIds);
            //将左侧选中的组织ID标记为待新增/修改的组织ID，在离开页面时询问是否保存
            signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
        } else {
            DynamicObjectCollection usrGrpCol = this.getModel().getEntryEntity(USRGRPLIST);
            EntryGrid mainList = (EntryGrid) this.getControl(mainListName);
            Set<String> uiUsrGrpIdSet = usrGrpCol.stream().map(row -> row.getString("usrgrp_id")).collect(Collectors.toSet());
            // 补充用户组
            List<String> selUsrGrpIdList = selUsrGrpIds.stream().map(String::valueOf).collect(Collectors.toList());
            // String ids are compared on both sides: UI {"10","11"} and picked [11,12] leave
            // ["12"] to add.
            List<String> collect = ListUtil.removeAll(selUsrGrpIdList, new LinkedList<>(uiUsrGrpIdSet));

            // New rows start after the existing ones, so curIndex tracks the index of each row
            // being filled.
            int curIndex = usrGrpCol.size();
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            //选中用户组，右侧新增行，并选中该组织行
            if (isSingleOrg) {
                Long rootOrgId = OrgUnitServiceHelper.getRootOrgId(); //获取组织表里的根
                // In single-organization mode each new group also gets one nested
                // root-organization row with include-sub false, in both the visible and the nested
                // dimension lists.
                getModel().batchCreateNewEntryRow(USRGRPLIST, collect.size());
                for (Object selUsrGrpId : collect) {
                    dataModel.setValue("usrgrp", selUsrGrpId, curIndex);
                    // The new group is made current so the dimension lists below address its
                    // nested rows.
                    dataModel.setEntryCurrentRowIndex("usrgrplist", curIndex);
                    getModel().deleteEntryData("dimlist_visiable");
                    //维度entry_visiable表数据补充
                    this.getModel().beginInit();
                    TableValueSetter orgvisiblevs = new TableValueSetter(new String[] { INCLUDESUB_VISIBLE, dimVisibleFieldKey });
                    orgvisiblevs.addRow(new Object[] { Boolean.FALSE, rootOrgId });  //构建一行数据
                    ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(DIMLISTVISIABLE, orgvisiblevs);
                    this.getModel().endInit();

                    // 填充组织原始分录
                    this.getModel().beginInit();
                    TableValueSetter orgvs = new TableValueSetter(new String[] { INCLUDESUB_VISIBLE });
                    orgvs.addRow(new Object[] { Boolean.FALSE });  //构建一行数据
                    ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(DIMLIST, orgvs);
                    this.getModel().endInit();
                    curIndex++;
                }
                getView().updateView(DIMLISTVISIABLE);
                getView().updateView(DIMLIST);
            }else {
                this.getModel().beginInit();
                TableValueSetter vs = new TableValueSetter(new String[] { "usrgrp" }); // 构造单据体模型,指定分录名
                for (Object selUsrGrpId : collect) {
                    vs.addRow(new Object[] { selUsrGrpId });  //构建一行数据
                    curIndex++;
                }
                ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(USRGRPLIST, vs);
                this.getModel().endInit();
                this.getView().updateView(USRGRPLIST);
            }
            //将左侧选中的用户组ID标记为待新增/修改的用户组ID，在离开页面时询问是否保存
            signMayChangedUsrGrpId(selUsrGrpIdList, getPageCache().getPageId());

            //选中新增用户组最后一行
            int lastIndex = curIndex - 1;
            // When nothing new was added curIndex is unchanged and the last existing row is
            // selected.
            mainList.selectRows(lastIndex);
            mainList.entryRowClick(lastIndex);
        }

    }

    /**
     * Mirror of fillUsrGrpDimMutiTh: for each selected dimension row, the picked group ids not
     * already nested are loaded through UserGroupService and added as nested rows; failures are
     * logged and swallowed.
     */
    private void fillDimUsrGrpMutiTh(Set<Object> selUsrGrpIds, List<String> leftSelDimIds) {
        try {
            HashSet<String> leftSelDimIdSet = new HashSet<>(leftSelDimIds);
            IDataModel dataModel = this.getModel();
            DynamicObjectCollection dimRows = dataModel.getEntryEntity(DIMLIST);
            Set<Long> selUsrGrpIdSet = selUsrGrpIds.parallelStream().map(x -> (Long) x).collect(Collectors.toSet());
            // 批量处理时的分割数
            int size = dimRows.size();
            int m = SqlUtil.getBatchCount(10, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<DynamicObject> dimRowList = dimRows.parallelStream().collect(Collectors.toList());
            List<List<DynamicObject>> listAvg = ListUtil.averageAssign(dimRowList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<DynamicObject> dimRowSchemes = listAvg.get(i);
                //多线程处理
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            for (DynamicObject dimRow : dimRowSchemes) {
                                Long dimId = dimRow.getLong(dimFieldKey + "_id");
                                if (!leftSelDimIdSet.contains(String.valueOf(dimId))) {
                                    continue;
                                }
                                DynamicObjectCollection usrGrpRows = dimRow.getDynamicObjectCollection(USRGRPLIST);
                                Set<Long> alreadyUsrGrpIdSet = usrGrpRows.parallelStream().map(x -> x.getLong("usrgrp_id")).collect(Collectors.toSet());
                                List<Long> realAddUsrGrpIdList = ListUtil.removeAll(new LinkedList<>(selUsrGrpIdSet), new LinkedList<>(alreadyUsrGrpIdSet));
                                if (CollectionUtils.isEmpty(realAddUsrGrpIdList)) {
                                    continue;
                                }

                                Map<Object, DynamicObject> usrGrpObjMap = UserGroupService.getUsrGrpObjById(realAddUsrGrpIdList);
                                for (Long realAddUsrGrpId : realAddUsrGrpIdList) {
                                    DynamicObject usrGrpRowNew = new DynamicObject(usrGrpRows.getDynamicObjectType());
                                    usrGrpRowNew.set("usrgrp", usrGrpObjMap.get(realAddUsrGrpId));
                                    usrGrpRows.add(usrGrpRowNew);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("RoleAssignUsrGrpPlugin.fillDimUsrGrpMutiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUsrGrpPlugin.fillDimUsrGrpMutiTh.call error."));
                        } finally {
                            if (null != countDownLatch)
                                countDownLatch.countDown();
                        }
                        return null;
                    }
                });
            }
            countDownLatch.await();
            dataModel.updateCache();
        } catch (Exception e) {
            logger.error("RoleAssignUsrGrpPlugin.fillDimUsrGrpMutiTh error", e);
        }
    }

    /**
     * Rejects a combination whose dimension count times user-group count exceeds 1,000,000: 1200 ×
     * 900 = 1,080,000 throws, while 1000 × 1000 passes. BigDecimal keeps the product from
     * overflowing; a zero on either side skips the check.
     */
    private void checkSupport(int orgCount, int usrGrpCount) {
        if (0 == orgCount || 0 == usrGrpCount)
            return;
        BigDecimal count = new BigDecimal(String.valueOf(orgCount))
                .multiply(new BigDecimal(String.valueOf(usrGrpCount)));
        if (count.compareTo(new BigDecimal(1000000)) > 0)
            throw new KDBizException(String.format(ResManager.loadKDString("当前角色分配的组织用户组将产生的较大数据量(%1$s行数据，超过预设上限%2$s行)，考虑性能问题，不允许继续添加。建议只分配根组织并勾选包含下级以减少分配量。",
                    "RoleAssignUsrGrpPlugin_16", SYSTEM_TYPE, new Object[0]), count, 1000000));
    }

    /**
     * A "true" special-user flag opens the form unconditionally; otherwise a non-empty unable-info
     * parameter cancels opening and shows that text.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial))
            return;

        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (kd.bos.util.StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
    }

    /**
     * Rebuilds the visible nested list for one main row. Missing nested data for the selected main
     * rows is loaded first, then the row is made current so getEntryEntity returns its nested
     * rows.
     */
    public void showDataFromSubEntry(int curEntryRow) {
        curFormName = this.getModel().getDataEntityType().getName();
        if (dimObjInLeft) {
            // 加载角色分配的用户组
            loadRoleDimUsrGrp();
            this.getModel().setEntryCurrentRowIndex(DIMLIST, curEntryRow);    // 当前行
            DynamicObjectCollection usrGrpList = this.getModel().getEntryEntity(USRGRPLIST);
            if (CollectionUtils.isEmpty(usrGrpList)) {
                return;
            }
            this.getModel().deleteEntryData(USRGRPLISTVISIABLE); // 数据清除
            // 缓存起来，加速取值
            List<Long> usrGrpIds = new ArrayList<>(usrGrpList.size());
            // Group objects are loaded in one batch for all nested rows instead of one call per
            // row.
            for (DynamicObject usrGrp : usrGrpList) {
                usrGrpIds.add(usrGrp.getLong("usrgrp_id"));
            }
            Map<Object, DynamicObject> usrGrpObjMap = UserGroupService.getUsrGrpObjById(usrGrpIds);
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(USRGRP_VISIABLE);
            vs.addField(INCLUDESUB_VISIBLE);
            // Fill the data
            for (DynamicObject usrGrp : usrGrpList) {
                // Visible rows are created in nested-row order; the loop after creation writes the
                // same values by index, which relies on that order being kept.
                vs.addRow(new Object[] { usrGrpObjMap.get(usrGrp.get("usrgrp_id")), usrGrp.get(INCLUDESUB) });
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(USRGRPLISTVISIABLE, vs);
            int entryRowCount = this.getModel().getEntryRowCount(USRGRPLISTVISIABLE);
            for (int row = 0; row < entryRowCount; row++) {
                DynamicObject usrGrp = (DynamicObject) usrGrpList.get(row);
                this.getModel().setValue(USRGRP_VISIABLE, usrGrpObjMap.get(usrGrp.get("usrgrp_id")), row);
                this.getModel().setValue(INCLUDESUB_VISIBLE, usrGrp.get(INCLUDESUB), row);
            }
            this.getModel().endInit();
            getView().updateView(USRGRPLISTVISIABLE);
        } else {
            // 加载用户组分配的组织
            loadRoleUsrGrpDim();
            this.getModel().setEntryCurrentRowIndex(USRGRPLIST, curEntryRow);    // 当前行
            DynamicObjectCollection orgList = this.getModel().getEntryEntity(DIMLIST);
            int orgListRowCount = orgList.size();
            // With no nested dimensions and single-organization mode, one root-organization row
            // with include-sub false is created in both lists; with no nested dimensions the
            // method returns either way.
            if (orgListRowCount <= 0) {
                // 界面只勾选了一行用户组时，支持没有已分配的组织
                if (PermFormCommonUtil.isSingleOrg(curCtrlType)) {
                    Long rootOrgId = OrgUnitServiceHelper.getRootOrgId(); //获取组织表里的根
                    //维度entry_visiable表数据补充
                    this.getModel().deleteEntryData(DIMLISTVISIABLE);
                    int newRowIndexVis = this.getModel().createNewEntryRow(DIMLISTVISIABLE);
                    int newRowIndex = this.getModel().createNewEntryRow(DIMLIST);
                    this.getModel().setValue("org_id_temp", rootOrgId, newRowIndex);
                    this.getModel().setValue(INCLUDESUB, false, newRowIndex); //包括下级默认为false
                    this.getModel().setValue(INCLUDESUB_VISIBLE, false, newRowIndexVis); //包括下级默认为false
                    this.getModel().setValue(dimVisibleFieldKey, rootOrgId, newRowIndexVis);
                }
                return;
            }
            if (CollectionUtils.isEmpty(orgList)) {
                // 界面只勾选了一行用户组时，支持没有已分配的组织
                return;
            }
            this.getModel().deleteEntryData(DIMLISTVISIABLE); // 数据清除
            // Dimension ids are collected once so their names can be fetched in one IsoDimHelper
            // call.
            Set<Long> collect = orgList.stream().map(x -> x.getLong(dimFieldKey + "_id")).collect(Collectors.toSet());
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(collect), curCtrlTypeEntNum);
            // 对于查看自己管理组织的权限来说，角色分配的组织要加过滤，确保不能看到下级组织之外的其他组织
            if (isOrgDimType && PermCommonUtil.isEnableJustShowAdminCharged()) {
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                    if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                        // For a restricted administrator, nested organizations outside the
                        // administered set are removed from the model collection, not only from
                        // the display.
                        orgList.removeIf(k -> !hasPermOrgs.contains(k.getLong("org_number_id")));
                    }
                }
            }
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();
            DynamicObject dynamicObject;
            Dim dim;
            for (int index = 0; index < orgList.size(); index++) {
                dynamicObject = (DynamicObject) orgList.get(index);
                Long innerKey = dynamicObject.getLong(dimFieldKey + "_id");
                if (!isOrgDimType) {
                    vs.addField("dimentitynum_visible", new Object[] { curCtrlTypeEntNum });
                }
                vs.addField(dimVisibleFieldKey, new Object[] { innerKey });
                dim = dimMap.get(innerKey);
                if (null != dim) {
                    vs.addField("dim_name_visible", new Object[] { dim.getDimName() });
                }
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(DIMLISTVISIABLE, vs);
            this.getModel().endInit();
            getView().updateView(DIMLISTVISIABLE);
        }
    }

    // 加载勾选左侧组织列表中的“用户组”信息
    private void loadRoleDimUsrGrp() {
        //获取勾选的组织
        List<String> leftSelDimIdList = getLeftSelDimIds();
        //已加载的组织
        Set<String> loadedDimId = getLoadedDimId();
        // Only selected ids not yet loaded are fetched: selected ["1","2","3"] with {"2"} loaded
        // leaves ["1","3"]. Marking them afterwards stops a later click from appending the same
        // groups again.
        List<String> need2SignLoaded = ListUtil.removeAll(leftSelDimIdList, new LinkedList<>(loadedDimId));
        if (CollectionUtils.isEmpty(need2SignLoaded)) {
            return;
        }
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection dimRows = dataModel.getEntryEntity(DIMLIST);
        // 多线程将用户组信息添加到组织分录上
        wrapDimRowsMutiTh(dimRows, need2SignLoaded);
        dataModel.updateCache();
        //标签，告诉已加载过的组织Id
        signLoadedDimId(need2SignLoaded);
    }

    /**
     * Queries grants for the unloaded ids, then appends group rows to each selected dimension row.
     * Already-loaded dimensions are absent from the query result, so they are skipped; failures
     * are logged and swallowed.
     */
    private void wrapDimRowsMutiTh(DynamicObjectCollection dimRows, List<String> need2SignLoaded) {
        try {
            List<String> leftSelDimIds = getLeftSelDimIds();
            Set<Long> collect = need2SignLoaded.parallelStream().map(Long::valueOf).collect(Collectors.toSet());
            Map<Long, Map<Long, Boolean>> orgUsrGrpMap = getOrgUsrGrpMapMultiTh(collect);
            // 批量处理时的分割数
            int size = dimRows.size();
            int m = SqlUtil.getBatchCount(10, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<DynamicObject> dimRowList = dimRows.parallelStream().collect(Collectors.toList());
            List<List<DynamicObject>> listAvg = ListUtil.averageAssign(dimRowList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<DynamicObject> dimRowSchemes = listAvg.get(i);
                //多线程处理
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            for (DynamicObject dimRow : dimRowSchemes) {
                                Long dimId = dimRow.getLong(dimFieldKey + "_id");
                                if (!leftSelDimIds.contains(String.valueOf(dimId))) {
                                    continue;
                                }
                                Map<Long, Boolean> usrGrpMap = orgUsrGrpMap.get(dimId);
                                if (CollectionUtils.isEmpty(usrGrpMap)) {
                                    continue;
                                }

                                DynamicObjectCollection usrGrpRows = dimRow.getDynamicObjectCollection(USRGRPLIST);
                                for (Map.Entry<Long, Boolean> entry : usrGrpMap.entrySet()) {
                                    Long usrGrpId = entry.getKey();
                                    Boolean isIncludeSub = entry.getValue();
                                    DynamicObject usrGrpRow = new DynamicObject(usrGrpRows.getDynamicObjectType());
                                    // Each user group is loaded individually and stored with its
                                    // include-sub flag.
                                    usrGrpRow.set("usrgrp", BusinessDataServiceHelper.loadSingle(usrGrpId, "bos_usrgrp"));
                                    usrGrpRow.set(INCLUDESUB, isIncludeSub);
                                    usrGrpRows.add(usrGrpRow);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("RoleAssignUsrGrpPlugin.wrapDimRowsMutiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUsrGrpPlugin.wrapDimRowsMutiTh.call error."));
                        } finally {
                            if (null != countDownLatch)
                                countDownLatch.countDown();
                        }
                        return null;
                    }
                });
            }
            countDownLatch.await();
        } catch (Exception e) {
            logger.error("RoleAssignUsrGrpPlugin.wrapDimRowsMutiTh error", e);
        }
    }

    //获取组织与用户组的对应关系
    private Map<Long,/*组织或区域*/Map<Long,/*用户组*/Boolean/*是否包含下级*/>> getOrgUsrGrpMapMultiTh(Set<Long> dimIdSet) {
        // Splits the dimension ids into batches sized through SqlUtil.getBatchCount with
        // PermHelperConst.CONST_200, queries each batch on the pool and merges the maps. Batches
        // hold disjoint ids, so putAll never overwrites; any failure yields an empty map.
        try {
            DynamicObject role = (DynamicObject) this.getModel().getValue(ROLENUMBER); // 获取角色对象
            String roleId = (String) role.getPkValue();
            // 批量查询时的分割数
            int size = dimIdSet.size();
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Long,/*组织或区域*/Map<Long,/*用户组*/Boolean/*是否包含下级*/>>>> futureList = new LinkedList<>();
            List<Long> idList = new ArrayList<>(dimIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> dimIds = listAvg.get(i);
                //多线程处理
                Future<Map<Long,/*组织或区域*/Map<Long,/*用户组*/Boolean/*是否包含下级*/>>> oneList = pool.submit(new Callable<Map<Long,/*组织或区域*/Map<Long,/*用户组*/Boolean/*是否包含下级*/>>>() {
                    @Override
                    public Map<Long,/*组织或区域*/Map<Long,/*用户组*/Boolean/*是否包含下级*/>> call() throws Exception {
                        try {
                            return getDimUsrGrpMapByRoleAndDim(roleId, dimIds, curCtrlTypeEntNum);
                        } catch (Exception e) {
                            logger.error("RoleAssignUsrGrpPlugin.getOrgUsrGrpMapMultiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUsrGrpPlugin.getOrgUsrGrpMapMultiTh.call error."));
                        } finally {
                            if (null != countDownLatch)
                                countDownLatch.countDown();
                        }
                    }
                });
                futureList.add(oneList);
            }
            countDownLatch.await();
            Map<Long, Map<Long, Boolean>> map = new HashMap<>(size);
            for (Future<Map<Long,/*组织或区域*/Map<Long,/*用户组*/Boolean/*是否包含下级*/>>> listFuture : futureList) {
                Map<Long,/*组织或区域*/Map<Long,/*用户组*/Boolean/*是否包含下级*/>> orgUsrGrpMap = listFuture.get();
                map.putAll(orgUsrGrpMap);
            }
            return map;
        } catch (Exception e) {
            logger.error("RoleAssignUsrGrpPlugin.getOrgUsrGrpMapMultiTh error", e);
            return new HashMap<>(1);
        }
    }

    // 加载勾选左侧用户组列表中的“组织”信息
    private void loadRoleUsrGrpDim() {
        // 加载勾选左侧列表中的“组织”基本信息
        List<String> leftSelUsrGrpIdList = getLeftSelUsrGrpIds();
        // 已加载的用户组
        Set<String> loadedUsrGrpId = getLoadedUsrGrpId();
        // Same rule as loadRoleDimUsrGrp: only selected user groups not yet loaded are fetched and
        // then marked as loaded.
        List<String> need2SignLoaded = ListUtil.removeAll(leftSelUsrGrpIdList, new LinkedList<>(loadedUsrGrpId));
        if (CollectionUtils.isEmpty(need2SignLoaded)) {
            return;
        }
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection usrGrpRows = dataModel.getEntryEntity(USRGRPLIST);
        wrapUsrGrpRowsMutiTh(usrGrpRows, need2SignLoaded);
        dataModel.updateCache();
        //标签，告诉已加载过的用户组Id
        signLoadedUsrGrpId(need2SignLoaded);
    }

    /**
     * Mirror of wrapDimRowsMutiTh for user groups on the left: nested dimension rows are added by
     * id, and include-sub is set only for organizations.
     */
    private void wrapUsrGrpRowsMutiTh(DynamicObjectCollection usrGrpRows, List<String> need2SignLoaded) {
        try {
            List<String> leftSelUsrGrpIds = getLeftSelUsrGrpIds();
            Set<String> leftSelUsrGrpIdSet = new HashSet<>(leftSelUsrGrpIds);
            Set<Long> collect = need2SignLoaded.parallelStream().map(Long::valueOf).collect(Collectors.toSet());
            Map<Long, Map<Long, Boolean>> usrGrpOrgMap = getUsrGrpOrgMapMultiTh(collect);
            // 批量处理时的分割数
            int size = usrGrpRows.size();
            int m = SqlUtil.getBatchCount(10, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<DynamicObject> usrGrpRowList = usrGrpRows.parallelStream().collect(Collectors.toList());
            List<List<DynamicObject>> listAvg = ListUtil.averageAssign(usrGrpRowList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<DynamicObject> usrGrpRowSchemes = listAvg.get(i);
                //多线程处理
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            for (DynamicObject usrGrpRow : usrGrpRowSchemes) {
                                Long usrGrpId = usrGrpRow.getDynamicObject("usrgrp").getLong("id");
                                if (!leftSelUsrGrpIdSet.contains(String.valueOf(usrGrpId))) {
                                    continue;
                                }
                                Map<Long, Boolean> dimIdMap = usrGrpOrgMap.get(usrGrpId);
                                if (CollectionUtils.isEmpty(dimIdMap)) {
                                    continue;
                                }

                                DynamicObjectCollection dimRows = usrGrpRow.getDynamicObjectCollection(DIMLIST);
                                for (Map.Entry<Long, Boolean> entry : dimIdMap.entrySet()) {
                                    Long dimId = entry.getKey();
                                    Boolean includeSub = entry.getValue();
                                    DynamicObject dimRow = new DynamicObject(dimRows.getDynamicObjectType());
                                    if (isOrgDimType) {
                                        dimRow.set(ORG_NUMBER, dimId);
                                        dimRow.set(INCLUDESUB, includeSub);
                                    } else {
                                        dimRow.set("dimentitynum", curCtrlTypeEntNum);
                                        dimRow.set("dim_num", dimId);
                                    }
                                    dimRows.add(dimRow);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("RoleAssignUsrGrpPlugin.wrapUsrGrpRowsMutiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUsrGrpPlugin.wrapUsrGrpRowsMutiTh.call error."));
                        } finally {
                            if (null != countDownLatch)
                                countDownLatch.countDown();
                        }
                        return null;
                    }
                });
            }
            countDownLatch.await();
        } catch (Exception e) {
            logger.error("RoleAssignUsrGrpPlugin.wrapUsrGrpRowsMutiTh error", e);
        }
    }

    /**
     * Mirror of getOrgUsrGrpMapMultiTh keyed by user group; any failure yields an empty map.
     */
    private Map<Long,/*用户组*/Map<Long,/*组织维度*/Boolean/*是否包含子节点*/>> getUsrGrpOrgMapMultiTh(Set<Long> usrGrpIdSet) {
        try {
            DynamicObject role = (DynamicObject) this.getModel().getValue(ROLENUMBER); // 获取角色对象
            String roleId = (String) role.getPkValue();
            // 批量查询时的分割数
            int size = usrGrpIdSet.size();
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Long,/*用户组*/Map<Long,/*组织维度*/Boolean/*是否包含子节点*/>>>> futureList = new LinkedList<>();
            List<Long> idList = new ArrayList<>(usrGrpIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> userIds = listAvg.get(i);
                //多线程处理
                Future<Map<Long,/*用户组*/Map<Long,/*组织维度*/Boolean/*是否包含子节点*/>>> oneList = pool.submit(new Callable<Map<Long,/*用户组*/Map<Long,/*组织维度*/Boolean/*是否包含子节点*/>>>() {
                    @Override
                    public Map<Long,/*用户组*/Map<Long,/*组织维度*/Boolean/*是否包含子节点*/>> call() throws Exception {
                        try {
                            return getUsrGrpDimMapByRoleAndDim(roleId, userIds, curCtrlTypeEntNum);
                        } catch (Exception e) {
                            logger.error("RoleAssignUsrGrpPlugin.getUsrGrpOrgMapMultiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUsrGrpPlugin.getUsrGrpOrgMapMultiTh.call error."));
                        } finally {
                            if (null != countDownLatch)
                                countDownLatch.countDown();
                        }
                    }
                });
                futureList.add(oneList);
            }
            countDownLatch.await();
            Map<Long,/*用户组*/Map<Long,/*组织维度*/Boolean/*是否包含子节点*/>> map = new HashMap<>(size);
            for (Future<Map<Long,/*用户组*/Map<Long,/*组织维度*/Boolean/*是否包含子节点*/>>> listFuture : futureList) {
                Map<Long,/*用户组*/Map<Long,/*组织维度*/Boolean/*是否包含子节点*/>> orgUsrGrpMap = listFuture.get();
                map.putAll(orgUsrGrpMap);
            }
            return map;
        } catch (Exception e) {
            logger.error("RoleAssignUsrGrpPlugin.getUsrGrpOrgMapMultiTh error", e);
            return new HashMap<>(1);
        }
    }

    //标记用户组分类分录是已经加载过一次了
    private void signLoadedUsrGrpId(List<String> usrGrpIds) {
        // Stores the union of new and loaded ids in the page cache as JSON; an empty input changes
        // nothing.
        if (CollectionUtils.isEmpty(usrGrpIds))
            return;
        Set<String> collect = new HashSet<>(usrGrpIds);
        Set<String> loadedUsrGrpId = getLoadedUsrGrpId();
        collect.addAll(loadedUsrGrpId);
        this.getPageCache().put(LOADED_USRGRPID, SerializationUtils.toJsonString(collect));
    }

    /**
     * Reads the loaded user-group ids for this page; a missing or empty entry yields an empty set.
     */
    public Set<String> getLoadedUsrGrpId() {
        String loadedStr = this.getPageCache().get(LOADED_USRGRPID);
        if (kd.bos.util.StringUtils.isNotEmpty(loadedStr)) {
            return SerializationUtils.fromJsonString(loadedStr, Set.class);
        }
        return new HashSet<>(1);
    }

    // 标记维度列表是已经加载过一次了
    private void signLoadedDimId(List<String> dimIds) {
        // Stores the union of new and loaded dimension ids in the page cache as JSON; an empty
        // input changes nothing.
        if (CollectionUtils.isEmpty(dimIds))
            return;
        Set<String> collect = new HashSet<>(dimIds);
        Set<String> loadedDimId = getLoadedDimId();
        collect.addAll(loadedDimId);
        this.getPageCache().put(LOADED_DIMID, SerializationUtils.toJsonString(collect));
    }

    /**
     * Reads the loaded dimension ids for this page; a missing or empty entry yields an empty set.
     */
    public Set<String> getLoadedDimId() {
        String loadedStr = this.getPageCache().get(LOADED_DIMID);
        if (kd.bos.util.StringUtils.isNotEmpty(loadedStr)) {
            return SerializationUtils.fromJsonString(loadedStr, Set.class);
        }
        return new HashSet<>(1);
    }

    /**
     * Replaces the visible nested list with only the objects just picked, used when several main
     * rows are selected; an empty map does nothing. Dimensions on the left show user groups loaded
     * one by one, otherwise dimension rows with names.
     */
    private void showNewData(Map<Object, String> dimObjInfos) {
        if (CollectionUtils.isEmpty(dimObjInfos))
            return;
        IDataModel dataModel = this.getModel();
        if (dimObjInLeft) {
            dataModel.beginInit();
            dataModel.deleteEntryData(USRGRPLISTVISIABLE);
            int[] rows = this.getModel().batchCreateNewEntryRow(USRGRPLISTVISIABLE, dimObjInfos.size());
            int index = 0;
            for (Object selUsrGrpId : dimObjInfos.keySet()) {
                this.getModel().setValue(USRGRP_VISIABLE, BusinessDataServiceHelper.loadSingle(selUsrGrpId, "bos_usrgrp"), rows[index++]);
            }
            dataModel.endInit();
            this.getView().updateView(USRGRPLISTVISIABLE);
        } else {
            dataModel.beginInit();
            dataModel.deleteEntryData(DIMLISTVISIABLE);
            TableValueSetter vs = new TableValueSetter();
            if (!isOrgDimType) {
                vs.addField("dimentitynum_visible");
                vs.addField("dim_name_visible");
            }
            vs.addField(dimVisibleFieldKey);
            for (Map.Entry<Object, String> entry : dimObjInfos.entrySet()) {
                if (isOrgDimType) {
                    vs.addRow(new Object[] { entry.getKey() });
                } else {
                    // Row arrays follow the field order set above: entity number, name, then the
                    // dimension id.
                    vs.addRow(new Object[] { curCtrlTypeEntNum, entry.getValue(), entry.getKey() });
                }
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(DIMLISTVISIABLE, vs);
            dataModel.endInit();
            this.getView().updateView(DIMLISTVISIABLE);
        }
    }

    /**
     * forDelArray indexes the visible list; the ids found there are removed from the nested list
     * of every selected main row. Deleting group 7 while dimensions A and B are selected removes
     * group 7 under both.
     */
    public void deleteSubEntry(String subEntryName, int[] forDelArray) {
        EntryGrid eg = (EntryGrid) this.getControl(mainListName);
        int[] selectRows = eg.getSelectRows();
        List<Long> forDelId = new ArrayList<Long>();
        if (subEntryName.equals(USRGRPLIST)) {
            for (int index = 0; index < forDelArray.length; index++) {
                DynamicObject usrGrp = (DynamicObject) this.getModel().getValue(USRGRP_VISIABLE, forDelArray[index]);
                forDelId.add(usrGrp.getLong("id"));
            }
            for (int curIndex = 0; curIndex < selectRows.length; curIndex++) {
                this.getModel().setEntryCurrentRowIndex(mainListName, selectRows[curIndex]);
                DynamicObjectCollection usrGrpCol = this.getModel().getEntryEntity(USRGRPLIST);
                List<Integer> delIndexList = new ArrayList<>();
                for (DynamicObject row : usrGrpCol) {
                    Long curUsrGrpId = row.getLong("usrgrp_id");
                    if (forDelId.contains(curUsrGrpId)) {
                        // indexOf finds the row's position in the current nested collection, which
                        // becomes the delete index.
                        delIndexList.add(usrGrpCol.indexOf(row));
                    }
                }
                int[] delIndexArr = null;
                if (delIndexList != null && delIndexList.size() > 0) {
                    delIndexArr = new int[delIndexList.size()];
                    for (int i = 0; i < delIndexList.size(); i++) {
                        delIndexArr[i] = delIndexList.get(i);
                    }
                    this.getModel().deleteEntryRows(USRGRPLIST, delIndexArr);
                }
            }
        } else if (subEntryName.equals(DIMLIST)) {
            for (int index = 0; index < forDelArray.length; index++) {
                DynamicObject dimObj = (DynamicObject) this.getModel().getValue(dimVisibleFieldKey, forDelArray[index]);
                forDelId.add(dimObj.getLong("id"));
            }
            for (int curIndex = 0; curIndex < selectRows.length; curIndex++) {
                this.getModel().setEntryCurrentRowIndex(mainListName, selectRows[curIndex]);
                DynamicObjectCollection orgCol = this.getModel().getEntryEntity(DIMLIST);
                List<Integer> delIndexList = new ArrayList<>();
                for (DynamicObject row : orgCol) {
                    Long curOrgId = row.getLong(dimFieldKey + "_id");
                    if (forDelId.contains(curOrgId)) {
                        delIndexList.add(orgCol.indexOf(row));
                    }
                }
                int[] delIndexArr = null;
                if (delIndexList != null && delIndexList.size() > 0) {
                    delIndexArr = new int[delIndexList.size()];
                    for (int i = 0; i < delIndexList.size(); i++) {
                        delIndexArr[i] = delIndexList.get(i);
                    }
                    this.getModel().deleteEntryRows(DIMLIST, delIndexArr);
                }
            }
        }
    }

    /**
     * Resolves the dimension type once per page: page cache, then the edit parameter, then the
     * normal parameter, defaulting to "DIM_ORG". For a comma list only the first type is kept and
     * mapped through getSuitableDimType; the result is cached.
     */
    private String getCtrlType() {
        String ctrlType = (String) this.getPageCache().get("FormShowParam_dimension");
        if (kd.bos.util.StringUtils.isNotEmpty(ctrlType)) {
            return ctrlType;
        }
        // 编辑模式下的维度传参
        ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
        if (kd.bos.util.StringUtils.isEmpty(ctrlType))
            ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (kd.bos.util.StringUtils.isEmpty(ctrlType)) {
            ctrlType = "DIM_ORG";
        } else {
            // 角色分配认定为一次只会分配一个维度类型
            String[] ctrlTyps = ctrlType.split(",");
            if (ctrlTyps.length > 1) {
                logger.error("其他体系传参不合约定，没有编辑状态，且隔离维度为多个");
            }
            ctrlType = ctrlTyps[0];
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlType);
            ctrlType = suitableDimType[0];
        }
        this.getPageCache().put("FormShowParam_dimension", ctrlType);
        return ctrlType;
    }

    /**
     * Resolves the dimension entity number from the page cache, then the show parameter, then the
     * perm_ctrltype record whose number equals curCtrlType, caching the result.
     */
    private String getCtrlTypeEntityNum() {
        String ctrlTypeEntNum = this.getPageCache().get("FormShowParam_CtrlType_EntityNum");
        if (kd.bos.util.StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        }
        // 编辑模式下的维度传参
        ctrlTypeEntNum = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
        if (kd.bos.util.StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
            return ctrlTypeEntNum;
        }

        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id",
                new QFilter[] { new QFilter("number", "=", curCtrlType) });
        ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
        this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
        return ctrlTypeEntNum;
    }

    /**
     * Resolves the dimension type's display name from the page cache, then the show parameter,
     * then the perm_ctrltype record for the entity number, caching the localized value.
     */
    private String getCtrlTypeName() {
        String ctrlTypeName = this.getPageCache().get("FormShowParam_CtrlType_Name");
        if (kd.bos.util.StringUtils.isNotEmpty(ctrlTypeName)) {
            return ctrlTypeName;
        }
        // 编辑模式下的维度传参
        ctrlTypeName = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");
        if (kd.bos.util.StringUtils.isNotEmpty(ctrlTypeName)) {
            this.getPageCache().put("FormShowParam_CtrlType_Name", ctrlTypeName);
            return ctrlTypeName;
        }

        DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "name",
                new QFilter[] { new QFilter("bizobjectid", "=", curCtrlTypeEntNum) });
        ctrlTypeName = curCtryTypeObj.getLocaleString("name").getLocaleValue();
        this.getPageCache().put("FormShowParam_CtrlType_Name", ctrlTypeName);
        return ctrlTypeName;
    }

    // 因为存在区域维度，所以分配的组织字段 ORG_NUMBER 改成了用 getDimFieldKey 方法获取，避免直接使用常量ORG_NUMBER
    private String getDimFieldKey() {
        // org_number for the organization dimension, dim_num otherwise; readers append "_id" to
        // get the raw id.
        String dimObjFieldKey = null;
        if ("DIM_ORG".equals(curCtrlType)) {
            dimObjFieldKey = ORG_NUMBER;
        } else {
            dimObjFieldKey = "dim_num";
        }
        return dimObjFieldKey;
    }

    /**
     * Visible-list counterpart of getDimFieldKey.
     */
    private String getDimVisibleFieldKey() {
        String dimObjFieldKey = null;
        if ("DIM_ORG".equals(curCtrlType)) {
            dimObjFieldKey = "org_number_visiable";
        } else {
            dimObjFieldKey = "dim_num_visible";
        }
        return dimObjFieldKey;
    }

    /*
     * 根据维度类型（组织或维度）设置维度组件的显示
     */
    private void setDimFieldVisible() {
        // Shows organization columns or generic dimension columns according to the type, and the
        // all-include buttons only for organizations when the main list has rows.
        boolean showOrg = "DIM_ORG".equals(curCtrlType);
        if (dimObjInLeft) {
            this.getView().setVisible(showOrg, new String[] { ORG_NUMBER });
            this.getView().setVisible(showOrg, new String[] { "org_name" });
            this.getView().setVisible(showOrg, new String[] { INCLUDESUB_VISIBLE });
            DynamicObjectCollection orgList = this.getModel().getEntryEntity(DIMLIST);
            boolean orgListEmpty = CollectionUtils.isEmpty(orgList);
            this.getView().setVisible(showOrg && !orgListEmpty, new String[] { ALL_INCLUDE });
            this.getView().setVisible(showOrg && !orgListEmpty, new String[] { ALL_NOTINCLUDE });
            this.getView().setVisible(!showOrg, new String[] { "dim_name" });
            this.getView().setVisible(!showOrg, new String[] { "dim_num" });
        } else {
            this.getView().setVisible(showOrg, new String[] { "org_number_visiable" });
            this.getView().setVisible(showOrg, new String[] { "org_name_visiable" });
            DynamicObjectCollection userList = this.getModel().getEntryEntity(USRGRPLIST);
            boolean userListEmpty = CollectionUtils.isEmpty(userList);
            this.getView().setVisible(showOrg && !userListEmpty, new String[] { ALL_INCLUDE });
            this.getView().setVisible(showOrg && !userListEmpty, new String[] { ALL_NOTINCLUDE });
            this.getView().setVisible(!showOrg, new String[] { "dim_num_visible" });
            this.getView().setVisible(!showOrg, new String[] { "dim_name_visible" });
        }
    }

    /**
     * Fills the new dimensions first; with user groups on the left it then shows either the picked
     * dimensions (several groups selected) or the focused group's full nested list.
     */
    private void showDimObjList(Map<Object, String> dimObjInfos) {
        // 填充列表header区域组织名称对应字段主体
        fillDimObjList(dimObjInfos);
        // 填充列表mainEntry区域数据对应字段主体
        if (!dimObjInLeft) {
            EntryGrid usrGrpList = (EntryGrid) this.getControl(USRGRPLIST);
            int focusRow = usrGrpList.getEntryState().getFocusRow();
            int[] selectedRows = usrGrpList.getEntryState().getSelectedRows();
            if (selectedRows.length > 1) {
                showNewData(dimObjInfos);
            } else {
                usrGrpList.selectRows(focusRow);
                usrGrpList.entryRowClick(focusRow);
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "RoleAssignUsrGrpPlugin_8", SYSTEM_TYPE, new Object[0])));
                this.showDataFromSubEntry(focusRow);
                this.getView().hideLoading();
            }
        }
    }

    // 高斯模式下授权默认根组织
    private void setDefualtOrgByGalaxyMode() {
        // Only in single-organization mode, on the org-first form, and only when DIMLIST has no
        // rows is a root-organization row created and selected.
        if (PermCommonUtil.isSingleOrg()) {
            if (!("perm_roleorgusrgrp".equals(curFormName)))
                return;
            int orgs = this.getModel().getEntryRowCount(DIMLIST);
            if (orgs < 1) {
                int newIndex = this.getModel().createNewEntryRow(DIMLIST);
                this.getModel().setValue(ORG_NUMBER, OrgUnitServiceHelper.getRootOrgId(), newIndex);
                selectSubList(DIMLIST, newIndex);
            }
        }
    }

    /**
     * Joins names for user-group objects and numbers for other objects, comma separated; two
     * entries give "A,B" and a null map gives an empty string.
     */
    private String getChangeInfo(Map<Object, DynamicObject> map) {
        if (map == null)
            return "";
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (DynamicObject obj : map.values()) {
            if (obj.getDataEntityType().getName().equals("bos_usrgrp"))
                sb.append(obj.getString("name"));
            else
                sb.append(obj.getString("number"));
            if (i < map.size() - 1)
                sb.append(',');
            i++;
        }
        return sb.toString();
    }

}
