/*
 * Drives the user-group list page: a strip of category tabs, a tree grid of groups, a grid of the
 * selected group's users, and a fast-filter search box. Tab selection and search fill the tree
 * grid. A row click, real or simulated after a tab loads, fills the user grid and remembers the
 * clicked group in the page cache so later refreshes can repeat it. Toolbar operations act on the
 * first selected tree row; they open child forms under per-group page ids and mutex locks, or ask
 * for a confirmation whose callback deletes a group or syncs users. Page-cache keys such as
 * pageCache_isSearchMode, pageCache_clickUsrGrp and pageCache_selectedTab carry state between
 * these event handlers.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UgstdSyncUserParam;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>
 * <strong>Module:</strong>用户组列表
 * </p>
 */
public class UserGroupListNewPlugin extends AbstractTreeListPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener {

    /**
     * Callback id that routes a Yes from the delete confirmation into the transactional delete in
     * confirmCallBack.
     */
    private static final String CONFIRMCALLBACK_DELUSERGROUP = "confirmCallBack_deleteUserGroup";
    /**
     * 根据同步规则同步用户
     */
    private static final String CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE = "confirmCallBack_WILL_SYNCUSER_BYRULE";

    /**
     * Resource project passed to every ResManager.loadKDString call here, so each localized text
     * key is resolved under it.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    // 工具条
    private static final String BTN_NEW = "tblnew";
    private static final String BTN_DEL = "tbldel";
    private static final String BTN_ASSIGNUSER = "usrgrpassignuser";
    private static final String BTN_ASSIGNBIZROLE = "tblassignbizrole";
    private static final String BTN_ASSIGNROLE = "tblassignrole";
    private static final String BTN_REFRESH = "tblrefresh";
    private static final String BTN_SYNCUSERRULE = "tblsyncuserrule";
    /** 根据用户组同步 */
    private static final String BTN_SYNCBYGROUP = "syncbygroup";

    /**
     * 关闭回调：用于刷新树
     */
    public static final String CLOSECALLBACK_REFRESH = "closecallback_refresh";
    /**
     * 关闭回调：用于刷新右侧人员列表
     */
    public static final String CLOSECALLBACK_REFRESHENTRY = "closecallback_refreshEntry";
    /**
     * 关闭回调：用于编辑刷新树
     */
    public static final String CLOSECALLBACK_EDIT = "closecallback_edit";

    private static final Log logger = LogFactory.getLog(UserGroupListPlugin.class);

    /**
     * Hands the open event to PermCommonUtil.showMesIfUserIsNotAdmin after the base handling, so
     * that check runs before the list is shown.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    /**
     * 确认框回调：删除用户组、按规则同步用户
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Both branches act only on a Yes result; any other button leaves the page unchanged.
        IFormView view = this.getView();
        String callBackId = event.getCallBackId();
        if (CONFIRMCALLBACK_DELUSERGROUP.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // The group to delete is read from the first selected tree row at the moment the
                // dialog closes, not stored when the dialog was opened.
                TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
                int[] rows = treeEntryGrid.getEntryState().getSelectedRows();
                DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
                Long usrGrpId = (Long) dataEntitys[rows[0]].getPkValue();
                // Reloading by id gives null if the group was removed meanwhile; in that case
                // nothing is deleted and no message is shown.
                DynamicObject usergroup = BusinessDataServiceHelper.loadSingle(usrGrpId, "bos_usrgrp");
                if (null == usergroup) {
                    return;
                }
                // The delete runs inside a required transaction; if deleteUsrGrpRelatedData
                // throws, markRollback makes the handle roll back its partial writes on close, and
                // the user sees only the error notification.
                try (TXHandle h = TX.required()) {
                    try {
                        UserGroupService.deleteUsrGrpRelatedData(usrGrpId);
                        view.showSuccessNotification(
                            ResManager.loadKDString("删除成功。", "UserGroupListNewPlugin_0", SYSTEM_TYPE));
                        // Refresh reloads the current tab so the deleted node disappears and the
                        // user grid is cleared.
                        this.refresh();
                    } catch (Exception ex) {
                        logger.error("删除用户组失败", ex);
                        h.markRollback();
                        view.showErrorNotification(
                            ResManager.loadKDString("删除失败。", "UserGroupListNewPlugin_1", SYSTEM_TYPE));
                    }
                }
            }
        } else if (CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                Tab tab = this.getControl("tabap");
                // The current tab key is the category id, parsed with Long.valueOf and sent as a
                // one-element set, so only that category's groups are synced; afterDoOperation
                // refuses the searchresult tab before this dialog is shown.
                String usrGrpStd = tab.getCurrentTab();
                // The sync call runs synchronously between showLoading and hideLoading, so the
                // overlay covers its whole duration.
                view.showLoading(new LocaleString(ResManager.loadKDString("同步中，请稍后...", "UserGroupListNewPlugin_2", SYSTEM_TYPE)));
                PermResult permResult =
                    UserGroupService.syncUserByUgstd(new UgstdSyncUserParam(Collections.singleton(Long.valueOf(usrGrpStd)),
                        GrpUsrFromTypeEnum.UG_HAND_SYNC, getPermLogReq()));
                view.hideLoading();
                // Code 0 means success; both the tree and the user grid of the remembered group
                // are reloaded because sync can change group membership.
                if (0 == permResult.getCode()) {
                    view.showSuccessNotification(
                        ResManager.loadKDString("同步成功。", "UserGroupListNewPlugin_3", SYSTEM_TYPE), 2000);
                    this.refresh();
                    this.refreshUserEntry();
                } else {
                    // On failure the service's message is inserted into the localized template and
                    // kept on screen for 5000 ms.
                    view.showTipNotification(String.format(
                        ResManager.loadKDString("同步失败，失败原因：%s", "UserGroupListNewPlugin_4", SYSTEM_TYPE), permResult.getMsg()),
                        5000);
                }
            }
        }
    }

    /**
     * 获取权限操作日志参数
     */
    private PermLogReq getPermLogReq() {
        // Builds the log request for the group-sync operation; when permission logging is off it
        // returns early with only the flag set to false and every other field left unset.
        PermLogReq permLogReq = new PermLogReq();
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        if (!enablePermLog) {
            permLogReq.setSignPermLog(Boolean.FALSE);
            return permLogReq;
        } else {
            permLogReq.setSignPermLog(Boolean.TRUE);
        }
        // The business type is looked up under the key "usergroup_syncbygroup"; if none is
        // registered, busiFrom and busiType both become empty strings instead of null.
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_" + BTN_SYNCBYGROUP);
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        permLogReq.setFormIdentity("bos_usrgrplist");
        permLogReq.setOp(BTN_SYNCBYGROUP);
        permLogReq.setOpbtn(ConstantsHelper.getSyncByGroup());
        // Records confirmCallBack as the interface method because the sync is invoked there, after
        // the user confirms.
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.plugin.UserGroupListNewPlugin.confirmCallBack");
        permLogReq.setOperTime(TimeServiceHelper.now());
        // Client type and login IP come from the current RequestContext, so this must run on the
        // request of the user who confirmed.
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires this plugin to toolbar item clicks, tree-grid hyperlink and row clicks, tab
        // switches, and the filter container's search button.
        super.registerListener(e);
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        treeEntryGrid.addHyperClickListener(this);
        treeEntryGrid.addRowClickListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        // addItemClickListeners registers the toolbar on the right-hand user list header, so its
        // items also reach itemClick.
        addItemClickListeners("advcontoolbarap");// 注册右侧列表头菜单栏事件

        FilterContainer fc = this.getControl("filtercontainerap");
        // Search handler: builds one QFilter per fast-filter entry, loads the matching groups
        // across all categories, shows them flat in the tree, and switches to a search-result tab.
        fc.addSearchClickListener(searchClickEvent -> {
            // 用户组分类被选中的筛选项参数
            List<Map<String, List<Object>>> fastFilterValues = searchClickEvent.getFastFilterValues();
            // With no filter chosen, the search acts as a reset: the current tab is reloaded and
            // search mode is left.
            if (CollectionUtils.isEmpty(fastFilterValues)) {
                // 没选中筛选项
                this.refresh();
                UserGroupService.exitSearchMode(tab, this.getView());
                return;
            }
            // 组装下用户组和用户组用户过滤参数
            QFilter[] qFilters = new QFilter[fastFilterValues.size()];
            for (int index = 0; index < fastFilterValues.size(); index++) {
                Map<String, List<Object>> fastFilterValue = fastFilterValues.get(index);

                List<Object> fieldNameList = fastFilterValue.get("FieldName");
                List<Object> valueList = fastFilterValue.get("Value");

                // An entry that lacks field names or values leaves its array slot null.
                if (!CollectionUtils.isEmpty(fieldNameList) && !CollectionUtils.isEmpty(valueList)) {
                    // The seed condition 1 = 0 is never true, so the filter matches only through
                    // the ORed like clauses; e.g. FieldName [name, number] with Value [abc] gives
                    // 1=0 OR name like %abc% OR number like %abc%.
                    QFilter qFilter = new QFilter("1", "=", 0);
                    for (Object fieldName : fieldNameList) {
                        for (Object value : valueList) {
                            qFilter.or(String.valueOf(fieldName), "like", "%" + value + "%");
                        }
                    }
                    qFilters[index] = qFilter;
                }
            }

            if (qFilters.length == 0) {
                this.refresh();
                UserGroupService.exitSearchMode(tab, this.getView());
                return;
            }

            // beginInit/endInit bracket the bulk rewrite so the model does not raise change events
            // for each deleted or inserted row.
            IDataModel model = this.getModel();
            model.beginInit();
            // Both grids are cleared: old tree nodes would mix with the results, and the user grid
            // belonged to a group that may no longer be shown.
            model.deleteEntryData("treeentryentity");
            model.deleteEntryData("entryentity");
            // 用户组分类所有用户组树形写入
            TableValueSetter vs = new TableValueSetter("id", "pid", "usrgrp");

            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("bos_usrgrp", "id", qFilters);

            List<Long> searchIdsList = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                long id = dynamicObject.getLong("id");
                searchIdsList.add(id);
                // Each hit is added with pid "0", so all results appear as root nodes without
                // hierarchy; the id fills both the row id and the usrgrp reference.
                vs.addRow(id, "0", id);
            }
            ((AbstractFormDataModel)model).batchCreateNewEntryRow("treeentryentity", vs);
            model.endInit();
            // updateView pushes the changes made during init to the client for both grids.
            this.getView().updateView("treeentryentity");
            this.getView().updateView("entryentity");

            // The hit ids are cached as a JSON array under pageCache_searchResultIds before
            // UserGroupService.addSearchTab adds the search tab.
            this.getView().getPageCache().put("pageCache_searchResultIds", JSON.toJSONString(searchIdsList));
            UserGroupService.addSearchTab(this.getControl("tabap"), this.getView());
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after each list operation; failed operations are ignored, and all others resolve
        // the first selected tree row into id, name and number before dispatching on the operation
        // key.
        super.afterDoOperation(afterDoOperationEventArgs);
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        // 不成功什么都不做
        if (!success) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // 高级工具栏上权限操作
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] rows = treeEntryGrid.getEntryState().getSelectedRows();
        DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
        // Defaults used when no row is selected: id 0 and an empty name and number, which
        // donothing_new, syncuserrule and syncbygroup go on with.
        Long usrGrpId = 0L;
        String usrGrpName = "";
        String usrGrpNum = "";
        if (rows.length != 0) {
            DynamicObject selectedData = dataEntitys[rows[0]];
            usrGrpId = (Long)selectedData.getPkValue();
            DynamicObject usrgrp = selectedData.getDynamicObject("usrgrp");
            // 1.获取存于用户组上的数据
            if (usrgrp == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("数据不存在，请刷新页面。", "UserGroupListNewPlugin_5", SYSTEM_TYPE));
                return;
            }
            usrGrpName = usrgrp.getString("name");
            usrGrpNum = usrgrp.getString("number");
        } else if ("donothing_del".equals(operateKey) || "assignrole".equals(operateKey)
            || "assignbizrole".equals(operateKey) || "assignrolemulti".equals(operateKey)) {
            // Delete and the role-assignment operations need a concrete group, so with no
            // selection they stop here.
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选中“用户组”节点。", "UserGroupListNewPlugin_6", SYSTEM_TYPE));
            return;
        }

        Tab tab = this.getControl("tabap");
        // The tab key is either a category id or "searchresult" for the search tab; several cases
        // below depend on which.
        String usrGrpStd = tab.getCurrentTab();

        IFormView view = this.getView();

        switch (operateKey) {
            // 更多-新增
            case "donothing_new":
                // The search tab has no category to create the group in, so a row must be selected
                // to supply one.
                if ("searchresult".equals(usrGrpStd) && rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中“用户组分类”页签或“用户组”节点。",
                        "UserGroupListNewPlugin_7", SYSTEM_TYPE));
                    return;
                }
                BaseShowParameter bsp = new BaseShowParameter();
                bsp.setFormId("bos_usrgrp");
                bsp.setStatus(OperationStatus.ADDNEW);
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // With no row selected, the new group goes into the current category tab;
                // otherwise it takes the selected group's category (when set), and the selected
                // group becomes its parent.
                if (rows.length == 0) {
                    bsp.setCustomParam("FormShowParameter_usrGrpStd", usrGrpStd);
                } else {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(usrGrpId, "bos_usrgrp");
                    DynamicObject selectedGrpStd = dynamicObject.getDynamicObject("usrgrpstd");
                    if (selectedGrpStd != null) {
                        bsp.setCustomParam("FormShowParameter_usrGrpStd",
                            String.valueOf(selectedGrpStd.getPkValue()));
                    }
                    bsp.setCustomParam("FormShowParameter_parentGroup", usrGrpId);
                }
                // Closing the new-group form fires CLOSECALLBACK_REFRESH, which reloads the tree.
                bsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESH));
                bsp.setStatus(OperationStatus.ADDNEW);
                view.showForm(bsp);
                break;
            // 更多-删除
            case "donothing_del":
                // Deletion is refused while any enabled user is still linked to the group in
                // bos_usergroupstaff; disabled users do not block it. Only the id is loaded
                // because existence is all that matters.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_usergroupstaff", "id",
                    new QFilter[] {new QFilter("usergroup", "=", usrGrpId)
                        .and(new QFilter("user.enable", "=", Boolean.TRUE))});
                if (dynamicObject != null) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("用户组“%s”删除不成功，因为该用户组下还存在用户。", "UserGroupListNewPlugin_8", SYSTEM_TYPE, usrGrpName));
                    return;
                }
                // The actual delete happens in confirmCallBack under CONFIRMCALLBACK_DELUSERGROUP
                // after OK.
                this.getView().showConfirm(
                    ResManager.loadKDString(
                        "您确认删除用户分组 “%s”？\r\n删除用户组代表删除该用户组对应的组与组继承关系、组和人员的关系。",
                        "UserGroupListNewPlugin_9", SYSTEM_TYPE, usrGrpName),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_DELUSERGROUP));
                break;
            case "assignrole":
                FormShowParameter assignRoleFsp = new FormShowParameter();
                // The page id combines this list's page id, the form id and the group id, so each
                // group gets at most one assignment tab per list page; an open tab is brought to
                // the front instead of opening a second.
                String assignRolePageId = this.getView().getPageId() + "|perm_usrgrpassignrole|" + usrGrpId;
                IFormView assignRoleExistingView = this.getView().getView(assignRolePageId);
                if (assignRoleExistingView != null) {
                    PermCommonUtil.redirectToExistedPage(assignRolePageId, getView());
                    return;
                }
                assignRoleFsp.setCaption(ResManager.loadKDString("分配通用角色", "UserGroupListNewPlugin_10", SYSTEM_TYPE));
                assignRoleFsp.setPageId(assignRolePageId);
                assignRoleFsp.setCustomParam("usrgrpid", usrGrpId);
                assignRoleFsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                assignRoleFsp.setFormId("perm_usrgrpassignrole");
                StringBuilder failInfo = new StringBuilder();
                // A mutex on the group with op key "assignrole" decides the mode: holding it opens
                // the form editable; otherwise the form opens read-only and failInfo explains why.
                MutexLockInfo mutexLockInfo =
                    new MutexLockInfo(usrGrpId + "", usrGrpNum, "1", "bos_usrgrp", "assignrole", false, "default");
                boolean require = MutexHelper.require(mutexLockInfo, failInfo);
                // The mutex details are written to the page cache before the form opens, whether
                // or not the lock was obtained.
                browserCloseAndListTipsMutexDeal(afterDoOperationEventArgs, usrGrpId + "", "assignrole");
                if (require) {
                    assignRoleFsp.setStatus(OperationStatus.EDIT);
                } else {
                    assignRoleFsp.setStatus(OperationStatus.VIEW);
                    getView().showMessage(failInfo.toString());
                }
                this.getView().showForm(assignRoleFsp);
                break;
            case "assignrolemulti":
                FormShowParameter assignRoleMulFsp = new FormShowParameter();
                // Same flow as assignrole but for the multi-role form; it requests the lock under
                // the same "assignrole" op key, so the two forms exclude each other for one group.
                String assignRoleMulPageId = this.getView().getPageId() + "|perm_usrgrpassignrole_mul|" + usrGrpId;
                IFormView assignRoleMulExistingView = this.getView().getView(assignRoleMulPageId);
                if (assignRoleMulExistingView != null) {
                    PermCommonUtil.redirectToExistedPage(assignRoleMulPageId, getView());
                    return;
                }
                assignRoleMulFsp.setCaption(ResManager.loadKDString("分配通用角色", "UserGroupListNewPlugin_10", SYSTEM_TYPE));
                assignRoleMulFsp.setPageId(assignRoleMulPageId);
                assignRoleMulFsp.setCustomParam("usrgrpid", usrGrpId);
                assignRoleMulFsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                assignRoleMulFsp.setFormId("perm_usrgrpassignrole_mul");
                StringBuilder failInfoMul = new StringBuilder();
                MutexLockInfo mutexLockInfoMul =
                    new MutexLockInfo(usrGrpId + "", usrGrpNum, "1", "bos_usrgrp", "assignrole", false, "default");
                boolean requireMul = MutexHelper.require(mutexLockInfoMul, failInfoMul);
                browserCloseAndListTipsMutexDeal(afterDoOperationEventArgs, usrGrpId + "", "assignrole");
                if (requireMul) {
                    assignRoleMulFsp.setStatus(OperationStatus.EDIT);
                } else {
                    assignRoleMulFsp.setStatus(OperationStatus.VIEW);
                    getView().showMessage(failInfoMul.toString());
                }
                this.getView().showForm(assignRoleMulFsp);
                break;
            case "assignbizrole":
                FormShowParameter assignBizRoleFsp = new FormShowParameter();
                // This page id puts the group id first and appends "_assignbizrole", keeping one
                // business-role tab per group and list page.
                String assignBizRolePageId = usrGrpId + this.getView().getPageId() + "_assignbizrole";
                IFormView assignBizRoleExistingView = this.getView().getView(assignBizRolePageId);
                if (assignBizRoleExistingView != null) {
                    PermCommonUtil.redirectToExistedPage(assignBizRolePageId, getView());
                    return;
                }
                assignBizRoleFsp.setPageId(assignBizRolePageId);
                assignBizRoleFsp.setCaption(ResManager.loadKDString("分配业务角色", "UserGroupListNewPlugin_11", SYSTEM_TYPE));
                assignBizRoleFsp.setCustomParam("usrgrpid", usrGrpId);
                assignBizRoleFsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                assignBizRoleFsp.setFormId("perm_usrgrpassignbizrole");
                StringBuilder bizfailInfo = new StringBuilder();
                // Business-role assignment uses its own op key "assignbizrole", so it can be
                // edited at the same time as general-role assignment on the same group.
                MutexLockInfo bizmutexLockInfo =
                    new MutexLockInfo(usrGrpId + "", usrGrpNum, "2", "bos_usrgrp", "assignbizrole", false, "default");
                boolean bizrequire = MutexHelper.require(bizmutexLockInfo, bizfailInfo);
                browserCloseAndListTipsMutexDeal(afterDoOperationEventArgs, usrGrpId + "", "assignbizrole");
                if (bizrequire) {
                    assignBizRoleFsp.setStatus(OperationStatus.EDIT);
                } else {
                    assignBizRoleFsp.setStatus(OperationStatus.VIEW);
                    getView().showMessage(bizfailInfo.toString());
                }
                view.showForm(assignBizRoleFsp);
                break;
            case "syncuserrule":
                FormShowParameter syncUserRuleFsp = new FormShowParameter();
                // The sync-rule page id depends only on this list page, so there is one rule tab
                // whichever group is selected; usrgrpid is 0 when no row is selected.
                String pageId = this.getView().getPageId() + "_syncuserrule";
                IFormView existingView = this.getView().getView(pageId);
                if (existingView != null) {
                    PermCommonUtil.redirectToExistedPage(pageId, getView());
                    return;
                }

                syncUserRuleFsp.setPageId(pageId);
                syncUserRuleFsp.setCustomParam("usrgrpid", usrGrpId);
                syncUserRuleFsp.setCustomParam("usrGrpStdId", usrGrpStd);
                syncUserRuleFsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                syncUserRuleFsp.setFormId("perm_usrgrpsyncrule_new");
                syncUserRuleFsp.setStatus(OperationStatus.EDIT);
                view.showForm(syncUserRuleFsp);
                break;
            // Sync is refused for one fixed category key and for the search tab, which has no
            // category id; break leaves the switch without opening anything.
            case "syncbygroup":
                // 默认分类
                if ("1404221671421785088".equals(usrGrpStd)) {
                    view.showTipNotification(
                        ResManager.loadKDString("用户组分类中“默认分类”不支持同步组下用户。",
                        "UserGroupListNewPlugin_12", SYSTEM_TYPE), 5000);
                    break;
                }
                if ("searchresult".equals(usrGrpStd)) {
                    view.showTipNotification(
                        ResManager.loadKDString("请先选中“用户组分类”页签。",
                        "UserGroupListNewPlugin_13", SYSTEM_TYPE), 5000);
                    break;
                }
                // The category name is loaded only for the confirm text, falling back to "" when
                // the category record is missing; the sync itself runs in confirmCallBack after
                // Yes.
                DynamicObject stdDyn = BusinessDataServiceHelper.loadSingle(usrGrpStd, "perm_usergroupstandard", "name");
                String usrGrpStdName = null == stdDyn ? "" : stdDyn.getString("name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE, this);
                view.showConfirm(
                    ResManager.loadKDString("将根据用户组分类中“%s”下各个用户组配置的用户同步规则同步组下用户。",
                    "UserGroupListNewPlugin_14", SYSTEM_TYPE, usrGrpStdName), MessageBoxOptions.YesNo,
                    confirmCallBacks);
                break;
            default:
                break;
        }
    }

    /**
     * 同一浏览器打开同一单据两个页面同时操作处理
     */
    private void browserCloseAndListTipsMutexDeal(AfterDoOperationEventArgs e, String userGrpId, String opKey) {
        // Stores the entity, operation key and group id under the MUTEX_* page-cache keys for the
        // lock just requested.
        IPageCache pageCache = getPageCache();
        pageCache.put("MUTEX_ENTITY_KEY", "bos_usrgrp");
        pageCache.put("MUTEX_OPER_KEY", opKey);
        pageCache.put("MUTEX_OBJ_ID", userGrpId);

        // When an event is supplied and its result failed, the result is turned into a success and
        // only errors with code "datamutex" are stripped; any other errors stay in the list.
        if (null != e) {
            // 1. 获取操作结果
            OperationResult operationResult = e.getOperationResult();
            // 2. 判断是否是失败操作
            if (!operationResult.isSuccess()) {
                // 3. 将operationResult设置为成功
                operationResult.setSuccess(true);
                List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
                if (!kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(allErrorInfos)) {
                    // 4. 移除错误信息中errorcode为datamutex的错误
                    allErrorInfos.removeIf(allErrorInfo -> "datamutex".equals(allErrorInfo.getErrorCode()));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Refresh reloads the current tab; assigning users opens a modal for the first selected
        // group, and its close callback reloads only the user grid.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_REFRESH.equals(itemKey)) {
            this.refresh();
        } else if (BTN_ASSIGNUSER.equals(itemKey)) {
            TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
            int[] rows = treeEntryGrid.getEntryState().getSelectedRows();
            if (rows.length == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选中“用户组”节点。", "UserGroupListNewPlugin_6", SYSTEM_TYPE));
                return;
            }
            DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
            DynamicObject selectedData = dataEntitys[rows[0]];
            DynamicObject usrgrp = selectedData.getDynamicObject("usrgrp");
            FormShowParameter fsp = new FormShowParameter();
            fsp.setCustomParam("usrgrpid", selectedData.getPkValue() + "");
            // Number and name fall back to "" when the row's usrgrp reference is missing, while
            // the id is still passed as a string.
            fsp.setCustomParam("usrgrpnumber", null == usrgrp ? "" : usrgrp.getString("number"));
            fsp.setCustomParam("usrgrpname", null == usrgrp ? "" : usrgrp.getString("name"));
            fsp.setCustomParam("formIdentity", "bos_usrgrplist");
            // The log business type for "usergroup_manageuser" is passed only when permission
            // logging is on; otherwise, or if none is registered, an empty string is sent.
            boolean enablePermLog = PermCommonUtil.isEnablePermLog();
            if (enablePermLog) {
                PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_manageuser");
                fsp.setCustomParam("permLogBusiType", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            } else {
                fsp.setCustomParam("permLogBusiType", "");
            }
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("perm_usrgrpassignuser");
            fsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESHENTRY));
            this.getView().showForm(fsp);
        }
    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Forms that change the tree (new group, edit) reload the whole tab, while the
        // user-assignment modal reloads only the user grid.
        String actionId = e.getActionId();
        if (actionId.equals(CLOSECALLBACK_REFRESH)) {
            this.refresh();
        } else if (actionId.equals(CLOSECALLBACK_REFRESHENTRY)) {
            this.refreshUserEntry();
        } else if (CLOSECALLBACK_EDIT.equals(actionId)) {
            this.refresh();
        }
    }

    /**
     * 刷新右侧组人员
     */
    private void refreshUserEntry() {
        // Rebuilds the user grid for the group last clicked, read from pageCache_clickUsrGrp; if
        // no group has been clicked yet, nothing happens and the grid is left as it is.
        String usrGrpId = this.getView().getPageCache().get("pageCache_clickUsrGrp");
        if (StringUtils.isNotEmpty(usrGrpId)) {
            IDataModel m = this.getModel();
            m.deleteEntryData("entryentity");
            Set<Long> userIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(usrGrpId), null);
            IDataModel dataModel = this.getModel();
            // Same admin-scope filter as entryRowClick: users outside the admin's charged list are
            // dropped only when the option is on, the current user is an admin and the scope is
            // not all users; e.g. group users {1,2,3} with charged [2,3] leaves {2,3}.
            if (PermCommonUtil.isEnableJustShowAdminCharged()) {
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    // 对于开启管理员只能看到他所管理的节点，刷新管理员所管理的人员
                    UserScopeResult adminChargeUser = new PermissionServiceImpl().getAdminChargeUser(currUserId, false);
                    if (!adminChargeUser.isAllUser()) {
                        List<Long> chargeUserList = adminChargeUser.getUserIDs();
                        userIds.removeIf(k -> {
                            return !chargeUserList.contains(k);
                        });
                    }
                }
            }
            // The filtered ids are inserted in one batch, each row setting only the user field.
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("user");
            for (Long userId : userIds) {
                vs.addRow(new Object[] {userId});
            }
            ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow("entryentity", vs);
            dataModel.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Reloads the current tab from scratch: loads its tree, clears the fast filters and the
     * search-mode flag, rebuilds the tabs and empties the user grid.
     */
    public void refresh() {
        Tab tab = this.getControl("tabap");
        String tabKey = tab.getCurrentTab();
        UserGroupService.tabSelected(tabKey, this.getView(), this.getModel());
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.clearFast();
        this.getView().getPageCache().remove("pageCache_isSearchMode");
        UserGroupService.initTab(tab, this.getView());

        // 清空右侧人员
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");

        // initTab rebuilds the tab strip, so the tab recorded under pageCache_selectedTab is
        // selected and activated again afterwards.
        String selectedTab = this.getView().getPageCache().get("pageCache_selectedTab");
        tab.selectTab(selectedTab);
        tab.activeTab(selectedTab);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Binding the filter to bos_usrgrp makes the fast-filter field names refer to user-group
        // fields, which the search turns into like conditions.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.setBillFormId("bos_usrgrp");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 页面支撑处加载树结构
        UserGroupService.initTab(this.getControl("tabap"), this.getView());
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // In search mode, switching to a category tab reruns the cached fast filters restricted to
        // that category; switching to any other tab, or outside search mode, loads the tab
        // normally.
        String tabKey = tabSelectEvent.getTabKey();
        String isSearchMode = this.getView().getPageCache().get("pageCache_isSearchMode");
        if (StringUtils.isNotEmpty(isSearchMode) && !"searchresult".equals(tabKey)) {
            FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
            FilterContainerFilterValues filterContainerAp = filterContainer.getCachedFilterValues();
            FilterKeyValueCollections fastFilterKeyValues = filterContainerAp.getFastFilterValues();
            // Without cached fast-filter values the tree is not reloaded, but the first root is
            // still selected below.
            if (fastFilterKeyValues != null) {
                // 用户组分类被选中的筛选项参数
                List<Map<String, List<Object>>> fastFilterValues = fastFilterKeyValues.createFilterValuesList();
                if (CollectionUtils.isEmpty(fastFilterValues)) {
                    // 没选中筛选项
                    return;
                }
                // 组装下用户组和用户组用户过滤参数
                // 第一个是筛选用户组分类
                QFilter[] qFilters = new QFilter[fastFilterValues.size() + 1];
                // Slot 0 limits the search to the selected category; the filter entries follow
                // from slot 1.
                qFilters[0] = new QFilter("usrgrpstd", "=", Long.valueOf(tabKey));
                for (int index = 0; index < fastFilterValues.size(); index++) {
                    Map<String, List<Object>> fastFilterValue = fastFilterValues.get(index);

                    List<Object> fieldNameList = fastFilterValue.get("FieldName");
                    List<Object> valueList = fastFilterValue.get("Value");

                    if (!CollectionUtils.isEmpty(fieldNameList) && !CollectionUtils.isEmpty(valueList)) {
                        QFilter qFilter = new QFilter("1", "=", 0);
                        for (Object fieldName : fieldNameList) {
                            for (Object value : valueList) {
                                qFilter.or(String.valueOf(fieldName), "like", "%" + value + "%");
                            }
                        }
                        qFilters[index + 1] = qFilter;
                    }
                }

                if (qFilters.length == 1) {
                    return;
                }

                IDataModel model = this.getModel();
                model.beginInit();
                model.deleteEntryData("treeentryentity");
                model.deleteEntryData("entryentity");
                // 用户组分类所有用户组树形写入
                TableValueSetter vs = new TableValueSetter("id", "pid", "usrgrp");

                DynamicObject[] dynamicObjects =
                    BusinessDataServiceHelper.load("bos_usrgrp", "id", qFilters);

                for (DynamicObject dynamicObject : dynamicObjects) {
                    long id = dynamicObject.getLong("id");
                    // As in the global search, hits are added as flat roots with pid "0".
                    vs.addRow(id, "0", id);
                }
                ((AbstractFormDataModel)model).batchCreateNewEntryRow("treeentryentity", vs);
                model.endInit();
                this.getView().updateView("treeentryentity");
                this.getView().updateView("entryentity");
            }
        } else {
            UserGroupService.tabSelected(tabKey, this.getView(), this.getModel());
        }
        // 加载完树，选中第一个节点，刷新人员
        TreeEntryGrid treeEntryEntity = this.getControl("treeentryentity");
        EntryData entryData = treeEntryEntity.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        int length = dataEntitys.length;
        // 默认选中第一个根节点
        if (length > 0) {
            // The first row with pid 0 is chosen, or row 0 if none has pid 0; selectRows and
            // entryRowClick then simulate a click so the user grid shows that group's users.
            int clickIndex = 0;
            for (int i = 0; i < length; i++) {
                DynamicObject dataEntity = dataEntitys[i];
                if (dataEntity.getLong("pid") == 0L) {
                    clickIndex = i;
                    break;
                }
            }
            // 选中行
            treeEntryEntity.selectRows(clickIndex);
            // 刷新人员
            treeEntryEntity.entryRowClick(clickIndex);
            return;
        }
        // 左侧树没节点需要清空右侧人员分录
        this.getModel().deleteEntryData("entryentity");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Delegates the link click to UserGroupService with CLOSECALLBACK_EDIT, so closing
        // whatever form it opens reloads the tree through closedCallBack.
        UserGroupService.hyperLinkClick(hyperLinkClickEvent.getRowIndex(), this.getView(),
            this.getControl("treeentryentity"), new CloseCallBack(this, CLOSECALLBACK_EDIT));
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The user grid is cleared first, so a missing row or absent data still leaves it empty.
        int row = evt.getRow();
        IDataModel m = this.getModel();
        m.deleteEntryData("entryentity");
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
        if (dataEntitys == null || row == -1) {
            return;
        }
        DynamicObject dataEntity = dataEntitys[row];
        Long usrGrpId = dataEntity.getLong("id");
        // The clicked group id is cached so refreshUserEntry can rebuild the same grid after the
        // assign-user modal closes or after a sync.
        this.getView().getPageCache().put("pageCache_clickUsrGrp", usrGrpId + "");
        Set<Long> userIds = UserGroupService.getUsersIdByUsrGrpId(usrGrpId, null);
        // Users outside the admin's charge are removed only when the option is on, the current
        // user is an admin and the charge scope is not all users.
        if (PermCommonUtil.isEnableJustShowAdminCharged()) {
            long currUserId = RequestContext.get().getCurrUserId();
            if (AdminUserCache.isAdminUser(currUserId + "")) {
                // 对于开启管理员只能看到他所管理的节点，刷新管理员所管理的人员
                UserScopeResult adminChargeUser = new PermissionServiceImpl().getAdminChargeUser(currUserId, false);
                if (!adminChargeUser.isAllUser()) {
                    List<Long> chargeUserList = adminChargeUser.getUserIDs();
                    userIds.removeIf(k -> {
                        return !chargeUserList.contains(k);
                    });
                }
            }
        }
        IDataModel dataModel = this.getModel();
        // Rows are batch-inserted inside beginInit/endInit, then updateView sends the grid to the
        // client.
        dataModel.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("user");
        for (Long userId : userIds) {
            vs.addRow(new Object[] {userId});
        }
        ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow("entryentity", vs);
        dataModel.endInit();
        this.getView().updateView("entryentity");
    }
}
