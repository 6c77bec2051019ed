/*
 * Backs a form where one user's business roles are edited, with optional start and end validity
 * times per role. On creation it reads the user id from a custom show parameter, marks that user
 * as being edited when the form is in edit status, and loads the user's stored role rows into the
 * entry grid; both role pickers are filtered to enabled roles not already in the grid. Save runs
 * in one transaction: it clears all of the user's role bindings, binds the grid's roles, writes
 * operation and permission logs, clears permission caches and queues a license-group assignment on
 * a thread pool. Switching the user field reopens the form under a page id whose third segment is
 * the new user id and moves the edit mutex; closing releases that mutex and the editing mark.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogBusiRole;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Implementing preOpenPermFormCheck supplies preOpenPermForm, which preOpenForm runs before its
 * own super-user or admin check.
 */
public class UserAssignBizRolePlugin extends AbstractFormPlugin implements preOpenPermFormCheck {

    /**
     * Business key of the mutex taken on the user record in "bos_usergroup_user"; require and
     * every release must use the same key.
     */
    private static final String ASSIGN_BIZROLE = "assignbizrole";
    private static final String CLASS_NAME = "UserAssignBizRolePlugin";

    private static Log logger = LogFactory.getLog(UserAssignBizRolePlugin.class);

    /**
     * Entity that stores one row per user and business role; afterCreateNewData and
     * loadUserBizRoleInfo query it by user.
     */
    public static final String ENTITYNAME = "perm_userbizrole";

    public static final String TOOLBARMAIN = "maintoolbar";

    public static final String BARITEM_SAVE = "baritem_save";

    public static final String SELECTED_USER = "user";

    public static final String BIZROLETOOLBAR = "bizroletoolbar";

    public static final String BIZROLE_ENTRY = "bizrole_entry";

    public static final String ADD_BIZROLE = "add_bizrole";

    public static final String BIZROLE = "bizrole";

    public static final String STARTTIME = "starttime";

    public static final String ENDTIME = "endtime";

    /**
     * Callback id of the unsaved-changes confirmation; beforeClosed raises it and confirmCallBack
     * matches on it.
     */
    public static final String CALLBACKID_UPDATE_CHECK = "continue_close";

    /**
     * Links the multi-select role list opened by the add button to closedCallBack.
     */
    private static final String CLSCALLBCKID_ADDBIZROLE = "CloseCallBackId_addBizRole";

    /**
     * Role list captured just before save and compared with the list read after save, so that only
     * changed roles have their form data rights cancelled.
     */
    private List<LogBusiRole> preBizRole = null;

    /**
     * Hides the validity columns when time validation is off; the same flag decides whether times
     * are loaded, filled into the grid and saved, so the hidden columns also stay empty.
     */
    @Override
    public void initialize() {
        super.initialize();

        if (!PermCommonUtil.isEnableValidateTime()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{STARTTIME, ENDTIME});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final IFormView currentView = this.getView();
        // Main toolbar clicks reach this plugin's itemClick, which handles only the save button.
        this.addItemClickListeners(new String[]{TOOLBARMAIN});

        Toolbar bizroletoolbar = (Toolbar) this.getControl(BIZROLETOOLBAR);
        bizroletoolbar.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if (ADD_BIZROLE.equals(itemKey)) {
                    // The add button opens a multi-select list of business roles whose selection
                    // comes back to closedCallBack through the callback id.
                    ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_busirole", true);
                    lsp.setCloseCallBack(new CloseCallBack(UserAssignBizRolePlugin.this, CLSCALLBCKID_ADDBIZROLE));
                    // Limits the list to enabled roles not already in the grid.
                    remainBizRoleId(lsp);
                    currentView.showForm(lsp);
                }
            }
        });

        // The row picker gets the same filters as the add button, so neither path can add a role
        // that is already listed.
        BasedataEdit bde = (BasedataEdit) this.getControl(BIZROLE);
        bde.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
                remainBizRoleId(lsp);
            }
        });
        BasedataEdit user = (BasedataEdit) this.getControl(SELECTED_USER);
        user.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
                // 排除机器人用户
                List<Long> robotIds = PermCommonUtil.getRobotIds();
                e.getCustomQFilters().add(new QFilter("id", "not in", robotIds));
                // remainBizRoleId adds its enable and id filters to the user list as well.
                remainBizRoleId(lsp);
            }
        });
    }

    /**
     * Reacts only to the user field. Clearing it puts the old user back. Picking user id 1 is
     * undone unless the old user was also id 1. Any other user either activates a tab already open
     * for that user or reopens this form for them.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change-set entry is read; the user field is a header field and changes as
        // a single value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        String propName = e.getProperty().getName();
        if (propName.equals(UserAssignBizRolePlugin.SELECTED_USER)) {
            if (newValue == null) {
                if (oldValue != null) {
                    // 不允许清空用户，恢复原值
                    this.getModel().setValue(e.getProperty().getName(), oldValue);
                    // Clearing the changed flag after the restore keeps beforeClosed from asking
                    // about unsaved data that the user never entered.
                    this.getModel().setDataChanged(false);
                }
            } else {
                boolean canSwitchToAnotherUser = false;
                Long newUserId = ((DynamicObject) newValue).getLong("id");
                // User id 1 cannot become the target; when the old user was also id 1 the method
                // returns, otherwise the old value is written back and no switch happens.
                if (newUserId.equals(1L))
                {
                    if (oldValue != null) {
                        Long oldUserId = ((DynamicObject) oldValue).getLong("id");
                        if (oldUserId.equals(1L))
                        {
                            return;
                        }
                    }
                    this.getModel().setValue(SELECTED_USER, oldValue);
                } else {
                    canSwitchToAnotherUser = true;
                }
                if (canSwitchToAnotherUser) {
                    FormShowParameter param = this.getView().getFormShowParameter();
                    String pageId = this.getView().getPageId();
                    // The third "|" segment of the page id is taken as the current user id; for
                    // example, "a|b|1001|c" switching to user 2002 becomes "a|b|2002|c". The page
                    // id must have at least three segments.
                    String[] pageIdSplit = pageId.split("\\|");
                    String oldUserId = pageIdSplit[2];
                    pageIdSplit[2] = String.valueOf(newUserId);
                    String newPageId = String.join("|", pageIdSplit);
                    // A view already open under the new page id means the user is being edited in
                    // another tab, so that tab is activated instead of a second copy being opened.
                    IFormView newFv = this.getView().getView(newPageId);
                    if (newFv != null) {
                        // The tab is looked up on the grandparent view; if it is missing, nothing
                        // further happens and the field keeps the new user.
                        Tab tab = (Tab) this.getView().getParentView().getParentView().getControl("_submaintab_");
                        if (tab != null) {
                            // Setting the field back to the old user before closing makes
                            // beforeClosed release the old user's mutex. Clearing the changed flag
                            // lets the close go through without the confirmation.
                            this.getModel().setValue(SELECTED_USER, oldUserId);
                            this.getModel().setDataChanged(false);
                            this.getView().close();
                            tab.activeTab(newPageId);
                            // Sends the tab activation to the client through the grandparent view,
                            // which owns the tab control.
                            this.getView().sendFormAction(this.getView().getParentView().getParentView());
                        }
                    } else {
                        // Reopens this form in place under the new page id; the old user's mutex
                        // and editing mark are released only when this view held them in edit
                        // status.
                        param.getOpenStyle().setShowType(ShowType.InCurrentForm);
                        param.setPageId(newPageId);
                        StringBuilder sbErrorInfo = new StringBuilder();
                        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                            MutexHelper.release("bos_usergroup_user", ASSIGN_BIZROLE, oldUserId);
                            UserHelper.delEditingPermUserId(Lists.newArrayList(oldUserId));
                        }
                        // Taking the mutex for the new user decides the status: if it succeeds the
                        // reopened form is editable, otherwise it opens in view status.
                        if (MutexHelper.require("bos_usergroup_user", newUserId, ASSIGN_BIZROLE, true, sbErrorInfo)) {
                            this.getView().setStatus(OperationStatus.EDIT);
                        } else {
                            this.getView().setStatus(OperationStatus.VIEW);
                        }
                        // afterCreateNewData of the reopened form reads the new user id from this
                        // parameter.
                        param.setCustomParam("paramUserId", String.valueOf(newUserId));
                        this.getView().showForm(param);
                        this.getModel().setDataChanged(false);
                    }
                }
            }
        }
    }

    /**
     * Each selected row's primary key becomes a one-element array, so fillBizRoleList appends rows
     * that have a role but no validity times. The key is cast to Long.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (CLSCALLBCKID_ADDBIZROLE.equals(actionId) && e.getReturnData() instanceof ListSelectedRowCollection) {
            List<Object[]> selectedRowIds = new ArrayList<Object[]>(10);
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) e.getReturnData();
            for (ListSelectedRow row : selectRows) {
                Long bizRoleID = (Long) row.getPrimaryKeyValue();
                selectedRowIds.add(new Object[]{bizRoleID});
            }
            fillBizRoleList(selectedRowIds);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The user id comes in as a string custom parameter; Long.valueOf in the query filter
        // throws if it is missing or not numeric.
        String userID = (String) this.getView().getFormShowParameter().getCustomParam("paramUserId");
        getModel().setValue(SELECTED_USER, userID);

        FormShowParameter fsp = getView().getFormShowParameter();
        OperationStatus status = fsp.getStatus();

        // The editing mark set here is removed in beforeClosed, in confirmCallBack and when the
        // user is switched, and only while the status is edit.
        if (OperationStatus.EDIT.equals(status)) {
            // 分配用户业务角色屏蔽组织机构管理员
            UserHelper.addEditingPermUserId(Lists.newArrayList(userID));
        }
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        List<Object[]> bizRoleList = new ArrayList<>(100);

        // The selected fields follow the validity flag, so each array is either [roleId] or
        // [roleId, start, end], the layout fillBizRoleList reads.
        String selectFields = "bizrole.id";
        if (enableValidateTime) {
            selectFields += ",starttime,endtime";
        }

        // Rows come back ordered by role id, highest first, and keep that order in the grid;
        // try-with-resources closes the DataSet.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("UserAssignBizRolePlugin.afterCreateNewData", ENTITYNAME, selectFields, new QFilter[]{new QFilter("user", "=", Long.valueOf(userID))}, "bizrole.id desc")) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();

                Long roleID = row.getLong("bizrole.id");

                if (enableValidateTime) {
                    Date startTime = row.getDate(STARTTIME);
                    Date endTime = row.getDate(ENDTIME);
                    bizRoleList.add(new Object[]{roleID, startTime, endTime});
                } else {
                    bizRoleList.add(new Object[]{roleID});
                }
            }
        }

        this.fillBizRoleList(bizRoleList);
    }

    /**
     * Appends one grid row per array and never removes existing rows, which lets both the initial
     * load and the add button use it. A null or empty list returns before the model is touched.
     */
    private void fillBizRoleList(List<Object[]> bizRoleList) {
        if (bizRoleList == null || bizRoleList.isEmpty()) {
            return;
        }
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        // Values are set between beginInit and endInit, and the grid is refreshed once by
        // updateView at the end instead of once per cell.
        getModel().beginInit();
        // 每个元素依次为：业务角色ID、开始时间、结束时间
        for (int i = 0; i < bizRoleList.size(); i++) {
            int newEntryRow = this.getModel().createNewEntryRow(BIZROLE_ENTRY);
            this.getModel().setEntryCurrentRowIndex(BIZROLE_ENTRY, newEntryRow);
            this.getModel().setValue(BIZROLE, bizRoleList.get(i)[0], newEntryRow);

            if (enableValidateTime) {
                // The length and null checks let the one-element arrays from closedCallBack pass
                // with the time cells left empty.
                if (bizRoleList.get(i).length > 1 && bizRoleList.get(i)[1] != null) {
                    this.getModel().setValue(STARTTIME, bizRoleList.get(i)[1], newEntryRow);
                }
                if (bizRoleList.get(i).length > 2 && bizRoleList.get(i)[2] != null) {
                    this.getModel().setValue(ENDTIME, bizRoleList.get(i)[2], newEntryRow);
                }
            }
        }

        getModel().endInit();
        this.getView().updateView(BIZROLE_ENTRY);
    }

    /**
     * Save replaces the user's bindings with the roles in the grid. Robot users with any rows and
     * rows whose start is after their end stop the save before anything is written.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        List<Long> robotIds = PermCommonUtil.getRobotIds();
        if (BARITEM_SAVE.equals(itemKey)) {
            IDataModel dataModel = this.getModel();
            DynamicObject userObj = (DynamicObject) dataModel.getValue(SELECTED_USER);
            Long userID = userObj.getLong("id");
            String userName = userObj.getString("name");
            String formNum = dataModel.getDataEntityType().getName();

            Set<Long> bizRoleIds = new HashSet<>(16);
            Map<Long, Object[]> assignInfo = new HashMap<>();

            DynamicObjectCollection bizroleCol = dataModel.getEntryEntity(BIZROLE_ENTRY);
            // A robot user with an empty grid still gets through, and the save then only clears
            // their bindings.
            if (robotIds.contains(userID) && bizroleCol.size() > 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("“机器人用户”不可通过“业务角色”进行授权。",
                                "UserAssignBizRolePlugin_0", "bos-permission-formplugin", new Object[0]));
                return;
            }

            // Rows with no role are skipped. A role that appears twice ends up once in the set and
            // the map, and the later row's times win.
            for (DynamicObject object : bizroleCol) {
                DynamicObject dynamicObject = object.getDynamicObject("bizrole");
                if (dynamicObject == null) {
                    continue;
                }
                Long objId = dynamicObject.getLong("id");
                bizRoleIds.add(objId);

                if (enableValidateTime) {
                    Date startTime = object.getDate(STARTTIME);
                    Date endTime = object.getDate(ENDTIME);
                    // Only start strictly after end is rejected, and it rejects the whole save.
                    // Equal times pass, and so does a row missing either time; for example, start
                    // on the 5th and end on the 3rd fails.
                    if (startTime != null && endTime != null && startTime.after(endTime)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("存在不合法的权限分配有效期。",
                                "UserAssignBizRolePlugin_1", "bos-permission-formplugin", new Object[0]));
                        return;
                    }
                    assignInfo.put(objId, new Object[]{startTime, endTime});
                } else {
                    // An empty array stands for a binding with no validity times.
                    assignInfo.put(objId, new Object[]{});
                }

            }
            // 保存前的业务角色，用于比较变化
            String langStr = RequestContext.get().getLang().name();
            // The snapshot is read before the transaction and before the bindings are cleared, so
            // it holds the state before the save.
            preBizRole = PermDirectLogHelper.getBusiRoleList(userID, langStr);
            // The clear, the bind and every later step run under one transaction handle; any
            // exception in the try block marks it for rollback.
            try (TXHandle txHandle = TX.required()) {
                try {
                    // The pre-image for the permission log is taken before the clear, so it
                    // records the old bindings.
                    String preData = "";
                    if (PermCommonUtil.isEnablePermLog()) {
                        preData = PermDirectLogHelper.userAssignBusiRoleSaveImage(userID,
                                langStr, false);
                    }

                    // The save is a full replace: all bindings are cleared and then the grid's
                    // roles are bound. A false result is turned into a KDException so that it
                    // reaches the catch and rolls back.
                    boolean clearResult = BizRoleService.clearBizRoleUserBundingByUserId(userID, new StringBuilder());
                    String errorInfo = ResManager.loadKDString("用户分配业务角色失败", "UserAssignBizRolePlugin_2", "bos-permission-formplugin", new Object[0]);
                    if (!clearResult) {
                        throw new KDException(new ErrorCode(CLASS_NAME, errorInfo), new Object[]{errorInfo});
                    }

                    // An empty grid skips the bind and leaves the user with no business roles.
                    if (!assignInfo.isEmpty()) {
                        boolean saveResult = BizRoleService.userBundleBizRole(userID, assignInfo, new StringBuilder());
                        if (!saveResult) {
                            throw new KDException(new ErrorCode(CLASS_NAME, errorInfo), new Object[]{errorInfo});
                        }
                    }
                    if (PermCommonUtil.isEnablePermLog()) {
                        String afterData = PermDirectLogHelper.userAssignBusiRoleSaveImage(userID,
                                langStr, true);
                        String userNumber = userObj.getString("number");
                        String opbtn = ConstantsHelper.getSave();
                        userAssignBusiRoleSave2PermLog(itemKey, opbtn, String.valueOf(userID), userNumber,
                                userName, preData, afterData);
                    }
                    // The operation log text is built from localized pieces around the user's name
                    // and id, for example "<name>(id = 1001)".
                    String mes = ResManager.loadKDString("对用户：",
                            "UserAssignBizRolePlugin_3", "bos-permission-formplugin", new Object[0]) + userName + "(id = " + userID
                            + ") " + ResManager.loadKDString("用户分配业务角色",
                            "UserAssignBizRolePlugin_4", "bos-permission-formplugin", new Object[0]) + "，"
                            + ResManager.loadKDString("操作成功。",
                            "UserAssignBizRolePlugin_5", "bos-permission-formplugin", new Object[0]);
                    PermFormCommonUtil.addLog(ResManager.loadKDString("用户分配业务角色",
                            "UserAssignBizRolePlugin_4", "bos-permission-formplugin", new Object[0]), mes, formNum);

                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "UserAssignBizRolePlugin_6", "bos-permission-formplugin", new Object[0]));
                    this.getModel().setDataChanged(false);

                    // The permission caches are cleared only after the bind succeeds, and this
                    // still happens inside the open transaction.
                    UserHasPermOrgCache.clearUserLoginOrgs(userID);
                    UserHasPermDimObjCache.removeCache(userID);

                    // The license-group assignment runs once on a pool thread with the request
                    // context, so the save does not wait for it; it uses the role ids collected
                    // from the grid.
                    ThreadPools.executeOnceIncludeRequestContext("UserAssignBizRolePlugin",
                            () -> asyncLicGroupByBizAppAndBizObj(userID, bizRoleIds));
                    CacheMrg.clearAllCache();
                    // When change notices are on, the user's cached form rights are cancelled.
                    // Then the data rights of forms reached through the data rules of enabled
                    // common roles under changed business roles are cancelled.
                    if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                        List<Long> userIds = new ArrayList<>(10);
                        userIds.add(userID);
                        FormConfigFactory.cancelShowFormRights(userIds);
                        // 找出变化的业务角色，取消其通用角色数据规则涉及的表单数据权限
                        List<LogBusiRole> afterBizRole = PermDirectLogHelper.getBusiRoleList(userID, langStr);
                        List<LogBusiRole> diffBizRole = LogBusiRole.logCompare(preBizRole, afterBizRole);
                        if (!CollectionUtils.isEmpty(diffBizRole)) {
                            Set<String> appEntityAllSet = new HashSet<>(16);
                            Set<LogCommonRole> commonRoles = new HashSet<>(16);
                            Set<String> roleIds = new HashSet<>(16);
                            for (LogBusiRole bizRole : diffBizRole) {
                                List<LogCommonRole> commonRoleList = PermBusiRoleLogHelper.getCommonRoleList(Long.parseLong(bizRole.getBizRoleId()), langStr);
                                // Only common roles whose enable value is "1" count toward the
                                // data rights cancelled.
                                Set<LogCommonRole> collect = commonRoleList.stream().filter(x -> "1".equals(x.getEnable())).collect(Collectors.toSet());
                                commonRoles.addAll(collect);
                            }

                            for (LogCommonRole commonRole : commonRoles) {
                                roleIds.add(commonRole.getRoleId());
                            }

                            for (String roleId : roleIds) {
                                appEntityAllSet.addAll(PermRoleLogHelper.getNewDataRule(roleId, langStr).getNewDRAppEntitySet());
                            }

                            if (!CollectionUtils.isEmpty(appEntityAllSet)) {
                                // 元素格式为 应用|实体
                                List<Map<String, String>> appEntityAllList = appEntityAllSet.stream().map(x -> {
                                    // Each entry is "app|entity" and is split at the first "|"
                                    // only, so "app1|ent|x" maps app1 to "ent|x". An entry with no
                                    // "|" throws here.
                                    String[] split = x.split("\\|", 2);
                                    Map<String, String> map = new HashMap<>(2);
                                    map.put(split[0], split[1]);
                                    return map;
                                }).collect(Collectors.toList());
                                FormConfigFactory.cancelShowFormDataRights(userIds, appEntityAllList);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception from the steps above, including the logging and cache steps,
                    // lands here: a failure entry is logged, the transaction is marked for
                    // rollback and an error is shown.
                    StringBuilder mes = new StringBuilder(ResManager.loadKDString("对用户：",
                            "UserAssignBizRolePlugin_3", "bos-permission-formplugin", new Object[0])).append(userName)
                            .append("(id = ").append(userID).append(") ")
                            .append(ResManager.loadKDString("分配业务角色失败",
                                    "UserAssignBizRolePlugin_7", "bos-permission-formplugin", new Object[0]));
                    PermFormCommonUtil.addLog(ResManager.loadKDString("分配业务角色",
                            "UserAssignBizRolePlugin_8", "bos-permission-formplugin", new Object[0]), mes.toString(),
                            "perm_userbizrole");
                    txHandle.markRollback();
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败。",
                            "UserAssignBizRolePlugin_9", "bos-permission-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Builds a single permission-log record holding the before and after images and hands it to
     * BDLogHelper. Exceptions are logged and not rethrown, so a logging failure does not fail the
     * save.
     */
    private void userAssignBusiRoleSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName,
                                                String preData, String afterData) {
        // 记录用户分配业务角色的权限日志
        try {
            String formNum = this.getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The cloud id comes from the app id on the show parameter when one is set, falling
            // back to the form's own app; app_id below always uses the form's app.
            String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userassignbusirole_save");
            // A missing business-type entry leaves both source and type as empty strings.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appIdByFormNum);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.UserAssignBizRolePlugin.userAssignBusiRoleSave2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("UserAssignBizRolePlugin.userAssignBusiRoleSave2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * 按业务角色涉及的应用和实体为用户分配许可分组
     *
     * @param userid     用户ID
     * @param bizRoleIds 业务角色ID集合
     */
    private static void asyncLicGroupByBizAppAndBizObj(Long userid, Set<Long> bizRoleIds) {
        // Nothing is loaded when no role ids are given, and in that case no license call is made.
        if (bizRoleIds == null || bizRoleIds.isEmpty()) {
            return;
        }

        Set<String> commonRoleIds = new HashSet<>(16);

        // 应用 -> 实体列表
        Map<String, List<String>> allowAppEntityMap = new HashMap<>(16);

        // Each business role contributes its common roles and its own app-to-entity permissions.
        // Entity ids are kept unique per app through a list contains check.
        for (Long bizRoleId : bizRoleIds) {
            DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId,
                    "perm_bizrole");
            DynamicObjectCollection bizRoleCommRoleDoc = bizRoleObj.getDynamicObjectCollection("bizrolecomrole");
            bizRoleCommRoleDoc.stream()
                    .forEach((DynamicObject bizRoleCommRole) -> commonRoleIds.add(bizRoleCommRole.getDynamicObject("role")
                            .getString("id")));

            List<BizRoleInfo.BizRolePerm> bizRolePermList = BizRoleService.getBizRolePermByBizRoleId(bizRoleId);
            bizRolePermList.stream().forEach(bizRolePerm -> {
                List<String> entityTypeIdlist = allowAppEntityMap.computeIfAbsent(bizRolePerm.getBizappid(),
                        k -> new ArrayList<>(16));
                if (!entityTypeIdlist.contains(bizRolePerm.getEntitytypeid())) {
                    entityTypeIdlist.add(bizRolePerm.getEntitytypeid());
                }
            });
        }

        List<String> commonRoleIdList = new ArrayList<>();
        commonRoleIdList.addAll(commonRoleIds);
        // 通用角色授权的应用和实体
        if (!commonRoleIdList.isEmpty()) {
            // The permission details of all collected common roles are read in one query and
            // merged into the same app-to-entity map.
            StringBuilder roleFunSB = new StringBuilder("select distinct rpd.fbizappid,rpd.fentitytypeid ");
            roleFunSB.append(" from t_perm_rolepermdetial rpd ");
            // The ids are quoted and comma-joined, so ids 11 and 12 become '11','12'.
            String commonRoleIdStr = "'" + String.join("','", commonRoleIdList) + "'";
            roleFunSB.append(" where rpd.froleid in(").append(commonRoleIdStr).append(")");

            DB.query(DBRoute.permission, roleFunSB.toString(), (ResultSet rs) -> {
                while (rs.next()) {
                    String appid = rs.getString("fbizappid");
                    String entityTypeID = rs.getString("fentitytypeid");
                    List<String> entityTypeIdlist = allowAppEntityMap.computeIfAbsent(appid,
                            k -> new ArrayList<>(16));
                    if (!entityTypeIdlist.contains(entityTypeID)) {
                        entityTypeIdlist.add(entityTypeID);
                    }
                }
                // The result handler returns null because the rows are only used to fill
                // allowAppEntityMap.
                return null;
            });
        }

        // The license service is called only when at least one app was found.
        if (!allowAppEntityMap.isEmpty()) {
            LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userid, allowAppEntityMap);
        }
    }

    /**
     * With unsaved changes and change checking on, the close is cancelled and a confirmation is
     * shown, and confirmCallBack finishes the close. Otherwise the user's mutex and editing mark
     * are released if the form was in edit status.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        IDataModel model = this.getModel();
        // The prompt needs both the event's check flag and the model's changed flag; either one
        // false skips it.
        boolean ifChanged = (e.isCheckDataChange() && model.getDataChanged()) ? true : false;
        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(UserAssignBizRolePlugin.CALLBACKID_UPDATE_CHECK, this);
            this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？",
                    "UserAssignBizRolePlugin_10", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
            e.setCancel(true);
            return;
        }
        DynamicObject user = (DynamicObject) getModel().getValue("user");
        if (null != user) {
            Long userId = user.getLong("id");
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("bos_usergroup_user", ASSIGN_BIZROLE, String.valueOf(userId));
                // 释放编辑中锁的人员
                UserHelper.delEditingPermUserId(Lists.newArrayList(userId + ""));
            }
        }
    }

    /**
     * Yes releases the mutex and editing mark (only in edit status) and then closes the client
     * form; any other answer leaves the form open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        String callBackId = e.getCallBackId();
        if (callBackId.equals(CALLBACKID_UPDATE_CHECK)) {
            if (e.getResult() == MessageBoxResult.Yes) {

                DynamicObject user = (DynamicObject) getModel().getValue("user");
                if (null != user && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                    MutexHelper.release("bos_usergroup_user", ASSIGN_BIZROLE, String.valueOf(user.getLong("id")));
                    UserHelper.delEditingPermUserId(Lists.newArrayList(user.getLong("id") + ""));
                }
                PermFormCommonUtil.closeClientForm(this.getView());
            } else {
                return;
            }
        }
    }

    /**
     * Loads the user's stored role rows with only the bizrole field selected.
     */
    private DynamicObject[] loadUserBizRoleInfo(Long userId) {

        QFilter[] arrQf = new QFilter[1];
        arrQf[0] = new QFilter(SELECTED_USER, "=", userId);

        StringBuilder sbSelectedField = new StringBuilder(BIZROLE);
        String selectedField = sbSelectedField.toString();

        DynamicObject[] userBizRoleCollection = BusinessDataServiceHelper.load(ENTITYNAME, selectedField, arrQf);

        return userBizRoleCollection;
    }

    /**
     * Compares the stored rows from before with those loaded now, using nested loops over the
     * "bizrole_id" values and skipping null or 0. For example, old {1,2} and new {2,3} give
     * deleted {1} and added {3}. It then formats both counts and both lists of role numbers into
     * one localized string.
     */
    private String calcDiff(Long userId, DynamicObject[] oldUserBizRoleData) {
        DynamicObject[] newUserBizRoleData = loadUserBizRoleInfo(userId);

        int delRoleCount = 0;
        int newRoleCount = 0;
        String delRoleInfo = "";
        String newRoleInfo = "";

        Set<Long> delRoleIds = new HashSet<Long>();
        Set<Long> newRoleIds = new HashSet<Long>();

        for (DynamicObject oldObj : oldUserBizRoleData) {
            Long oldRoleId = oldObj.getLong("bizrole_id");
            if (oldRoleId == null || oldRoleId.equals(0L)) {
                continue;
            }
            boolean ifFound = false;
            for (DynamicObject newObj : newUserBizRoleData) {
                Long newRoleId = newObj.getLong("bizrole_id");
                if (newRoleId == null || newRoleId.equals(0L)) {
                    continue;
                }
                if (oldRoleId.equals(newRoleId)) {
                    ifFound = true;
                    break;
                }
            }

            if (!ifFound) {
                delRoleIds.add(oldRoleId);
            }
        }
        for (DynamicObject newObj : newUserBizRoleData) {
            Long newRoleId = newObj.getLong("bizrole_id");
            if (newRoleId == null || newRoleId.equals(0L)) {
                continue;
            }
            boolean ifFound = false;
            for (DynamicObject oldObj : oldUserBizRoleData) {
                Long oldRoleId = oldObj.getLong("bizrole_id");
                if (oldRoleId == null || oldRoleId.equals(0L)) {
                    continue;
                }
                if (oldRoleId.equals(newRoleId)) {
                    ifFound = true;
                    break;
                }
            }

            if (!ifFound) {
                newRoleIds.add(newRoleId);
            }
        }

        delRoleCount = delRoleIds.size();
        newRoleCount = newRoleIds.size();

        Map<Object, DynamicObject> delRoleMap = null;
        Map<Object, DynamicObject> newRoleMap = null;

        if (delRoleCount > 0) {
            // The changed ids are looked up in the "perm_role" cache to get the numbers that
            // getChangeInfo lists.
            delRoleMap = BusinessDataServiceHelper.loadFromCache(delRoleIds.toArray(new String[delRoleCount]),
                    "perm_role");
        }
        if (newRoleCount > 0) {
            newRoleMap = BusinessDataServiceHelper.loadFromCache(newRoleIds.toArray(new String[newRoleCount]),
                    "perm_role");
        }

        delRoleInfo = getChangeInfo(delRoleMap);
        newRoleInfo = getChangeInfo(newRoleMap);

        String resultInfo = String.format(ResManager.loadKDString("删除业务角色：%1$s个；新增业务角色：%2$s个；删除业务角色：[%3$s]；新增业务角色：[%4$s]",
                "UserAssignBizRolePlugin_11", "bos-permission-formplugin", new Object[0]), delRoleCount, newRoleCount, delRoleInfo, newRoleInfo);

        return resultInfo;
    }

    /**
     * A null map yields an empty string; otherwise the role numbers are joined with commas and no
     * trailing comma, so three roles give "a,b,c".
     */
    private String getChangeInfo(Map<Object, DynamicObject> map) {
        if (map == null)
            return "";

        StringBuilder sb = new StringBuilder();

        int i = 0;
        for (DynamicObject obj : map.values()) {
            sb.append(obj.getString("number"));
            if (i < map.size() - 1) {
                sb.append(',');
            }
            i++;
        }

        return sb.toString();
    }

    /**
     * 只显示已启用且未在分录中选择的业务角色
     *
     * @param lsp 列表显示参数
     */
    private void remainBizRoleId(ListShowParameter lsp) {
        List<Long> bizRoleList = new ArrayList<Long>(50);

        // Collects the role ids already in the grid, skipping rows with no role, so the picker can
        // exclude them.
        int rowCount = this.getModel().getEntryRowCount(BIZROLE_ENTRY);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject bizRoleObj = (DynamicObject) this.getModel().getValue(BIZROLE, i);
            if (bizRoleObj == null) {
                continue;
            }
            Long bizRoleId = bizRoleObj.getLong("id");
            bizRoleList.add(bizRoleId);
        }
        QFilter bizrolef7QFilter = new QFilter("enable", "=", Boolean.TRUE);
        // Both filters are appended to the list's existing filters rather than replacing them.
        lsp.getListFilterParameter().getQFilters().add(bizrolef7QFilter);
        lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", bizRoleList));
    }

    /**
     * 仅全功能用户或管理员可打开此功能
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The shared permission-form check runs first. The super-user and admin check runs
        // afterwards in every case and cancels opening with a message when the current user is
        // neither.
        preOpenPermForm(e);

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId.longValue())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
                    "UserAssignBizRolePlugin_12", "bos-permission-formplugin", new Object[0]));
            return;
        }
    }
}
