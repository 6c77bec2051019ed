/*
 * Runs a page that pairs a user-group tree with a list of user groups: the focused tree node
 * limits the list, and toolbar buttons act on the selected list rows. itemClick checks how many
 * rows are selected, then opens a form or asks for confirmation. confirmCallBack does the
 * confirmed delete, and closedCallBack and the refresh button both rebuild the standard combo and
 * the tree through refresh. State carried between calls lives in the page cache (focusNodeId,
 * focusNodeParentId) and in the model field usrgrpstd. preOpenForm hands the open event to
 * PermCommonUtil.showMesIfUserIsNotAdmin before the page shows.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组
 */
public class UserGroupListPlugin extends AbstractTreeListPlugin {

    /**
     * TreeRoot节点的id
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Control key of the group tree, which nodeClickFilter and refresh both look up.
     */
    private static final String TREE_USERGROUP = "treeview";

    /**
     * Callback id shared by the showConfirm call in the delete branch and the check in
     * confirmCallBack, so both must use this same constant.
     */
    private static final String CONFIRMCALLBACK_DELUSERGROUP = "confirmCallBack_deleteUserGroup";

    /**
     * Resource group passed to ResManager.loadKDString for every localized message in this class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * Entity holding parent/children inheritance rows, which nodeClickFilter loads in full to
     * widen the filter past the focused group.
     */
    private static final String USERGROUP_INH_MAIN_ENTITY_TYPE = "perm_usrgrp_inh";

    private static final String USERGROUP_INH_PROP_PARENT = "parent";
    private static final String USERGROUP_INH_PROP_CHILDREN = "children";

    /**
     * Toolbar item keys matched by the switch in itemClick; SHOWUSER is matched the same way.
     */
    private static final String BTN_NEW = "tblnew";
    private static final String BTN_DEL = "tbldel";
    private static final String BTN_ASSIGNUSER = "tblassignuser";
    private static final String SHOWUSER = "showuser";
    /**
     * Custom parameter set to "true" on the "view users" list; initTreeToolbar reads it and hides
     * the new, edit and delete buttons on a page opened with it.
     */
    private static final String FORMSHOWPARAMETER_NOTPERMPAGE = "FormShowParameter_notPermPage";
    private static final String BTN_ASSIGNBIZROLE = "tblassignbizrole";
    private static final String BTN_REFRESH = "tblrefresh";
    private static final String BTN_SYNCUSERRULE = "tblsyncuserrule";

    /**
     * Action id of the close callback on the new-group form; closedCallBack refreshes only when
     * this id comes back.
     */
    public static final String CLOSECALLBACK_REFRESH = "closecallback_refresh";

    private static final Log logger = LogFactory.getLog(UserGroupListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    /**
     * Acts only on the delete confirmation with a Yes answer. It reads the selected rows again at
     * confirm time and takes row 0, so it relies on the delete branch of itemClick having let
     * through exactly one row.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if (CONFIRMCALLBACK_DELUSERGROUP.equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            Long usrGrpId = (Long) rows.get(0).getPrimaryKeyValue();
            // The delete and the success message share one transaction handle; on any exception,
            // markRollback flags it so the related-data deletion is not kept.
            try (TXHandle h = TX.required()) {
                try {
                    UserGroupService.deleteUsrGrpRelatedData(usrGrpId);
                    getView().showSuccessNotification(ResManager
                        .loadKDString("删除成功。", "UserGroupListPlugin_0", SYSTEM_TYPE, new Object[0]));
                    // refresh runs inside the try, so an exception thrown while reloading also
                    // rolls back the delete and shows the failure message.
                    this.refresh();
                } catch (Exception e1) {
                    logger.error("删除用户组失败", e1);
                    h.markRollback();
                    getView().showErrorNotification(ResManager
                        .loadKDString("删除失败。", "UserGroupListPlugin_1", SYSTEM_TYPE, new Object[0]));
                }
            }
        }
    }

    /**
     * Builds an "id in" filter from the focused tree node. The node id comes from the page cache
     * first and then from the tree state; when both are empty it returns null and no node filter
     * is applied.
     */
    protected QFilter nodeClickFilter() {
        QFilter resultFilter = null;
        String focusNodeId = this.getView().getPageCache().get("focusNodeId");
        if (StringUtils.isEmpty(focusNodeId)) {
            TreeView userGroupTree = this.getControl(TREE_USERGROUP);
            focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
            if (StringUtils.isEmpty(focusNodeId)) {
                return null;
            }
        }

        Set<Long> userGroupIds = new HashSet<>();
        // The standard id is held as a string in the model and parsed here before the branch,
        // although only the root branch uses it.
        Long usrGrpStdId = Long.valueOf((String) getModel().getValue("usrgrpstd"));
        if (!ID_ROOTNODE.equals(focusNodeId)) {
            // Only the part before the first '-' is kept as the group id, so "123-7" gives 123.
            // The root id also contains dashes but never reaches this split, because it takes the
            // else branch.
            focusNodeId = focusNodeId.split("-")[0];
            userGroupIds.add(Long.valueOf(focusNodeId));
            if (isIncludeNextLevel()) {
                // Loads every inheritance row (null filter).
                // UserGroupService.getAllParentOrChildrenGroup resolves them against the focused
                // id with mode 1, and the returned ids join the set.
                DynamicObject[] objects = BusinessDataServiceHelper
                    .load(USERGROUP_INH_MAIN_ENTITY_TYPE, USERGROUP_INH_PROP_PARENT + "," + USERGROUP_INH_PROP_CHILDREN,
                        null);
                Set<Long> allChildrenGroup = UserGroupService.getAllParentOrChildrenGroup(objects,
                    Long.valueOf(focusNodeId), 1);
                userGroupIds.addAll(allChildrenGroup);
            }
        } else {
            // With the root focused, the filter covers every group of the current standard; if
            // none exist, the set is empty and the "in" filter matches no row.
            DynamicObject[] objects = BusinessDataServiceHelper.load("bos_usrgrp", "id",
                new QFilter[] {new QFilter("usrgrpstd", "=", usrGrpStdId)});
            for (DynamicObject object : objects) {
                userGroupIds.add(object.getLong("id"));
            }
        }
        resultFilter = new QFilter("id", "in", userGroupIds);

        return resultFilter;
    }

    /**
     * Defaults to true when the checkbox value is null. Otherwise the value's text is parsed, so
     * only "true" (in any case) gives true.
     */
    private boolean isIncludeNextLevel() {
        boolean isIncludeNextLevel = true;
        Object includeChild = getModel().getValue("chkincludechild");
        if (includeChild != null) {
            isIncludeNextLevel = Boolean.parseBoolean(includeChild.toString());
        }
        return isIncludeNextLevel;
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering on toolbarap is what routes toolbar clicks to itemClick.
        super.registerListener(e);
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billList = this.getView().getControl("billlistap");
        // The selection is read once for all branches; each branch applies its own row-count rule
        // before using rows.get(0).
        ListSelectedRowCollection rows = billList.getSelectedRows();
        String itemKey = evt.getItemKey();
        String mustChooseTips = ResManager
            .loadKDString("请先选中“用户组”节点。", "UserGroupListPlugin_2", "bos-permission-formplugin", new Object[0]);
        String mostOneTips = ResManager
            .loadKDString("最多只能选择一条“用户组”数据。", "UserGroupListPlugin_3", "bos-permission-formplugin", new Object[0]);
        switch (itemKey) {
            case BTN_SYNCUSERRULE:
                if (rows.isEmpty()) {
                    this.getView().showTipNotification(mustChooseTips);
                    return;
                }
                if (rows.size() > 1) {
                    this.getView().showTipNotification(mostOneTips);
                    return;
                }
                FormShowParameter fsp_syncuserrule = new FormShowParameter();
                Long ugId = (Long) rows.get(0).getPrimaryKeyValue();
                // One page id per group and parent page: group 42 on page P gives
                // "42P_syncuserrule". A second click for the same group finds that view and
                // redirects to it instead of opening another tab.
                String pageId = ugId + getView().getPageId() + "_syncuserrule";
                IFormView newFv = getView().getView(pageId);
                if (newFv != null) {
                    PermCommonUtil.redirectToExistedPage(pageId, this.getView());
                    break;
                }
                fsp_syncuserrule.setPageId(pageId);
                fsp_syncuserrule.setCustomParam("usrgrpid", ugId);
                fsp_syncuserrule.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp_syncuserrule.setFormId("perm_usrgrpsyncrule_new");
                fsp_syncuserrule.setStatus(OperationStatus.EDIT);
                this.getView().showForm(fsp_syncuserrule);
                break;
            // New allows zero or one selected row; only more than one row is rejected.
            case BTN_NEW:
                if (rows.size() > 1) {
                    this.getView().showTipNotification(mostOneTips);
                    return;
                }
                BaseShowParameter bsp = new BaseShowParameter();
                bsp.setFormId("bos_usrgrp");
                bsp.setStatus(OperationStatus.ADDNEW);
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // With no row selected, the combo's current standard is passed on. With one row,
                // the selected group's own standard is loaded instead and is passed as a string of
                // its primary key.
                if (rows.isEmpty()) {
                    // 传入当前的用户组标准
                    bsp.setCustomParam("FormShowParameter_usrGrpStd", getModel().getValue("usrgrpstd"));
                } else {
                    // 传入选中用户组对应的用户组标准
                    Long usrGrpId = (Long) rows.get(0).getPrimaryKeyValue();
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(usrGrpId, "bos_usrgrp");
                    DynamicObject usrGrpStd = dynamicObject.getDynamicObject("usrgrpstd");
                    // A group without a standard sends no standard parameter at all.
                    if (usrGrpStd != null) {
                        bsp.setCustomParam("FormShowParameter_usrGrpStd", String.valueOf(usrGrpStd.getPkValue()));
                    }
                }
                // A single selected row also becomes the parent group of the new one.
                if (rows.size() == 1) {
                    // 有选父节点，则传入选中的父节点
                    bsp.setCustomParam("FormShowParameter_parentGroup", rows.get(0).getPrimaryKeyValue());
                }
                // Closing the new-group form comes back to closedCallBack with
                // CLOSECALLBACK_REFRESH, so the list and tree reload.
                bsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESH));
                bsp.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(bsp);
                break;
            case BTN_DEL:
                if (rows.isEmpty()) {
                    this.getView().showTipNotification(mustChooseTips);
                    return;
                }
                if (rows.size() > 1) {
                    this.getView().showTipNotification(mostOneTips);
                    return;
                }
                Long usrGrpId = (Long) rows.get(0).getPrimaryKeyValue();
                String usrGrpName = rows.get(0).getName();
                // Finding any staff link from this group to an enabled user blocks the delete
                // before any confirmation; links to disabled users do not block it.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_usergroupstaff", "id",
                    new QFilter[] {new QFilter("usergroup", "=", usrGrpId)
                        .and(new QFilter("user.enable", "=", Boolean.TRUE))});
                if (dynamicObject != null) {
                    getView().showTipNotification(ResManager.loadKDString("用户组“%s”删除不成功，因为该用户组下还存在用户。", "UserGroupListPlugin_4",
                        SYSTEM_TYPE, new Object[] {usrGrpName}));
                    return;
                }

                // Nothing is deleted here: the Yes answer is handled in confirmCallBack through
                // CONFIRMCALLBACK_DELUSERGROUP.
                this.getView().showConfirm(ResManager.loadKDString(
                    "您确认删除用户分组 “%s”？\r\n删除用户组代表删除该用户组对应的组与组继承关系、组和人员的关系。",
                    "UserGroupListPlugin_5", SYSTEM_TYPE, new Object[] {usrGrpName}), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CONFIRMCALLBACK_DELUSERGROUP));

                break;
            case BTN_ASSIGNUSER:
                if (rows.isEmpty()) {
                    this.getView().showTipNotification(mustChooseTips);
                    return;
                }
                if (rows.size() > 1) {
                    this.getView().showTipNotification(mostOneTips);
                    return;
                }
                FormShowParameter fsp = new FormShowParameter();
                String usrGrp = String.valueOf(rows.get(0).getPrimaryKeyValue());
                fsp.setCustomParam("usrgrpid", usrGrp);
                fsp.setCustomParam("formIdentity", "bos_usrgrp");
                // permLogBusiType is always set: it is an empty string when permission logging is
                // off or no business type is found for "usergroup_manageuser".
                boolean enablePermLog = PermCommonUtil.isEnablePermLog();
                if (enablePermLog) {
                    PermLogBusiType permLogBusiType =
                        PermLogService.getPermLogBusiType("usergroup_manageuser");
                    fsp.setCustomParam("permLogBusiType",
                        null == permLogBusiType ? "" : permLogBusiType.getBusiType());
                } else {
                    fsp.setCustomParam("permLogBusiType", "");
                }
                // Unlike the sync and business-role forms, user assignment opens as a modal
                // without a fixed page id, so no existing view is reused.
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setFormId("perm_usrgrpassignuser");
                this.getView().showForm(fsp);
                break;
            case SHOWUSER:
                // 当前页面的标识
                String parentPageId = getView().getPageId();
                // The id depends only on the current page, not on any row, so each list page has
                // at most one "view users" tab, and no selection is needed.
                String prePageId = (new StringBuilder()).append(parentPageId).append("_showForm_")
                    .append("bos_usergroup_user").toString();

                // 如果页面ID已经存在，则直接重定向到该页面
                IFormView iformView = this.getView().getView(prePageId);
                if (iformView != null) {
                    PermCommonUtil.redirectToExistedPage(prePageId, this.getView());
                    return;
                }
                ListShowParameter lsp = new ListShowParameter();
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                lsp.setBillFormId("bos_usergroup_user");
                lsp.setCaption(ResManager.loadKDString("查看用户", "UserGroupListPlugin_6", SYSTEM_TYPE, new Object[0]));
                // Marks the opened list so its initTreeToolbar hides the edit buttons.
                lsp.setCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE, "true");
                lsp.setHasRight(true);
                lsp.setPageId(prePageId);
                this.getView().showForm(lsp);
                break;
            case BTN_ASSIGNBIZROLE:
                if (rows.isEmpty()) {
                    this.getView().showTipNotification(mustChooseTips);
                    return;
                }
                if (rows.size() > 1) {
                    this.getView().showTipNotification(mostOneTips);
                    return;
                }
                FormShowParameter fsp2 = new FormShowParameter();
                Long usrGrp2 = (Long) rows.get(0).getPrimaryKeyValue();
                // Same reuse rule as the sync form: group id plus page id plus "_assignbizrole",
                // with redirection when that view already exists.
                String newPageId = usrGrp2 + getView().getPageId() + "_assignbizrole";
                IFormView newFv2 = getView().getView(newPageId);
                if (newFv2 != null) {
                    PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
                    break;
                }
                fsp2.setPageId(newPageId);
                fsp2.setCustomParam("usrgrpid", usrGrp2);
                fsp2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp2.setFormId("perm_usrgrpassignbizrole");
                this.getView().showForm(fsp2);
                break;
            case BTN_REFRESH:
                refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getActionId().equals(CLOSECALLBACK_REFRESH)) {
            refresh();
        }
    }

    /**
     * Rebuilds the standard combo and the tree, then restores the previous focus. The standard and
     * the cached node ids are read first, because resetting the combo and the tree can change
     * them.
     */
    private void refresh() {
        // 记录当前选中的用户组标准和树节点
        String curUsrGrpStd = (String) getModel().getValue("usrgrpstd");
        String focusNodeId = this.getView().getPageCache().get("focusNodeId");
        String parentId = this.getView().getPageCache().get("focusNodeParentId");

        // 重新加载用户组标准下拉框
        ComboEdit comboEdit = this.getControl("usrgrpstd");
        comboEdit.setMustInput(true);
        List<ComboItem> usrGrpStds = UserGroupService.getAllUsrGrpStd();
        comboEdit.setComboItems(usrGrpStds);
        TreeView tree = this.getControl(TREE_USERGROUP);

        // 重新加载树,如果刷新之前的用户组标准还存在,则刷新后显示该用户组标准的树结构
        boolean curUsrGrpStdStillExists = false;
        // Keeps the previous standard only if it is still among the reloaded combo items;
        // otherwise it falls back to a fixed standard value and builds the tree without a standard
        // id.
        for (ComboItem item : usrGrpStds) {
            if (curUsrGrpStd.equals(item.getValue())) {
                curUsrGrpStdStillExists = true;
                break;
            }
        }
        if (curUsrGrpStdStillExists) {
            getModel().setValue("usrgrpstd", curUsrGrpStd);
            UserGroupService.initTree(tree, ID_ROOTNODE, Long.valueOf(curUsrGrpStd));
        } else {
            getModel().setValue("usrgrpstd", "1404221671421785088");
            UserGroupService.initTree(tree, ID_ROOTNODE);
        }

        // 重新选中刷新之前选中的树节点
        if (StringUtils.isNotEmpty(focusNodeId) && StringUtils.isNotEmpty(parentId)) {
            tree.treeNodeClick(parentId, focusNodeId);
        } else {
            tree.treeNodeClick("", ID_ROOTNODE);
        }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // A missing parameter makes parseBoolean return false, so the buttons stay visible on a
        // normally opened page.
        boolean notPermPage = Boolean.parseBoolean((String) getView().getFormShowParameter().getCustomParam(
            FORMSHOWPARAMETER_NOTPERMPAGE));
        if (notPermPage) {
            getView().setVisible(Boolean.FALSE, new String[] {"btnnew", "btnedit", "btndel"});
        }
    }
}
