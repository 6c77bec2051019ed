/*
 * Edits a user group and its inheritance links, shown in two grids: parent groups ("parententity")
 * and child groups ("childrenentity"). preOpenForm limits who may open the form.
 * afterCreateNewData fills the grids for a new group, and afterBindData fills them for an existing
 * one from "perm_usrgrp_inh". The toolbar add buttons open a multi-select group list, and
 * closedCallBack appends the chosen groups to the grid matching the button. On save,
 * beforeDoOperation validates number and name. After a successful save, afterDoOperation calls
 * save() to rewrite the relations in one transaction and then rebuilds the parent view's tree.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class UserGroupEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(UserGroupEditPlugin.class);

    // 主界面RootNode ID
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    public static final String FIELD_LONGNUMBER = "longnumber";

    /**
     * Entity key used for cache loads, the selection list form and the edit mutex.
     */
    public static final String ENTITY_USERGROUP = "bos_usrgrp";

    /**
     * Super users and admin users always pass. Any other user passes only when the parent form is
     * "bos_usergroup_treelist" or "ide_formdesigner". A null parent form id also cancels the open
     * with the no-access message.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if(isSuperUser){
            return;
        }
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if(isAdminUser){
            return;
        }
        String formId = e.getFormShowParameter().getParentFormId();
        if (formId == null || (!formId.equals("bos_usergroup_treelist") && !formId.equals("ide_formdesigner"))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。", "UserGroupEditPlugin_0", "bos-permission-formplugin", new Object[]{}));
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The cast assumes the primary key is a Long; it is read before the status check and used
        // only to build the mutex key.
        Long userGroupId = (Long) this.getModel().getDataEntity().getPkValue();
        // The mutex is released only in EDIT status, using the entity, the "modifyusrgrp"
        // operation and the group id as a string, so a new or view-mode form releases nothing.
        if(this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)){
            MutexHelper.release(ENTITY_USERGROUP, "modifyusrgrp", String.valueOf(userGroupId));
        }
    }


    /**
     * Runs for ADDNEW only. The caller can preset the group category and one parent group through
     * custom parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        if (fsp.getStatus() == OperationStatus.ADDNEW) {
            // 新增时通过自定义参数获取当前分组ID
            String usrGrpStdId = (String) fsp.getCustomParam("FormShowParameter_usrGrpStd");
            if (StringUtils.isNotEmpty(usrGrpStdId)) {
                this.getModel().setValue("usrgrpstd", usrGrpStdId);
            }
            // A missing parent id, or an id that no longer loads from cache, leaves the parent
            // grid empty instead of adding a dangling reference.
            Long parentId = (Long) fsp.getCustomParam("FormShowParameter_parentGroup");
            if (parentId == null) {
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(parentId, ENTITY_USERGROUP);
            if (dynamicObject == null) {
                return;
            }
            int mainRowIndex = this.getModel().createNewEntryRow("parententity");
            this.getModel().setValue("parentnum", parentId, mainRowIndex);
        }
    }

    /**
     * A null or zero primary key means the group is not saved yet, so there are no relations to
     * load and no mutex message to show.
     */
    @Override
    public void afterBindData(EventObject e) {
        Long userGroupId = (Long) this.getModel().getDataEntity().getPkValue();
        if (userGroupId == null || userGroupId == 0) {
            return;
        }
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object mutexMes = fsp.getCustomParam("mutexMes");
        if(mutexMes != null) {
            this.getView().showMessage(mutexMes.toString());
        }
        // Loads every inheritance row in which this group is on either side. Example for group G:
        // rows (parent G, child A) and (parent B, child G) put A in the children grid and B in the
        // parents grid.
        QFilter qFilter = new QFilter("parent", "=", userGroupId).or(new QFilter("children", "=", userGroupId));
        DynamicObject[] objects = BusinessDataServiceHelper.load("perm_usrgrp_inh", "parent,children", new QFilter[]{qFilter});
        for (DynamicObject object : objects) {
            DynamicObject parent = object.getDynamicObject("parent");
            DynamicObject children = object.getDynamicObject("children");
            // Rows whose referenced group no longer resolves are skipped.
            if (parent == null || children == null) {
                continue;
            }
            Long parentId = parent.getLong("id");
            if (userGroupId.equals(parentId)) {
                int mainRowIndex = this.getModel().createNewEntryRow("childrenentity");
                this.getModel().setValue("childnum", children, mainRowIndex);
            } else {
                int mainRowIndex = this.getModel().createNewEntryRow("parententity");
                this.getModel().setValue("parentnum", parent, mainRowIndex);
            }
        }
        // Adding the loaded rows changes the model, so the flag is cleared to keep a freshly
        // opened form from counting as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each toolbar gets its own listener bound to one item key, so the shared handler below
        // can tell parent-add from child-add.
        Toolbar parentTb = (Toolbar) this.getControl("parenttoolbar");
        addItemClickListener(parentTb, "parentadd");
        Toolbar childTb = (Toolbar) this.getControl("childtoolbar");
        addItemClickListener(childTb, "childadd");
        this.addClickListeners(new String[]{"btnsave"});
    }

    //工具栏新增按钮
    private void addItemClickListener(Toolbar tb, String key) {
        // The listener ignores every toolbar item except the one key it was registered for.
        tb.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if (key.equals(itemKey)) {
                    // objList collects ids to hide from the selection list. It starts with the
                    // current group so a group cannot be picked as its own parent or child.
                    List<Long> objList = new ArrayList<>(8);
                    List<Long> parentList = new ArrayList<>(8);
                    List<Long> childrenList = new ArrayList<>(8);
                    objList.add((Long) UserGroupEditPlugin.this.getModel().getDataEntity().getPkValue());

                    // Reads the ids already in both grids. Each row is assumed to hold a group
                    // reference; an empty reference would throw here.
                    int parentRowCount = UserGroupEditPlugin.this.getModel().getEntryRowCount("parententity");
                    if (parentRowCount != 0) {
                        for (int i = 0; i < parentRowCount; i++) {
                            DynamicObject obj = (DynamicObject) UserGroupEditPlugin.this.getModel().getValue("parentnum", i);
                            Long objId = obj.getLong("id");
                            parentList.add(objId);
                        }
                    }

                    int childrenRowCount = UserGroupEditPlugin.this.getModel().getEntryRowCount("childrenentity");
                    if (childrenRowCount != 0) {
                        for (int i = 0; i < childrenRowCount; i++) {
                            DynamicObject obj = (DynamicObject) UserGroupEditPlugin.this.getModel().getValue("childnum", i);
                            Long objId = obj.getLong("id");
                            childrenList.add(objId);
                        }
                    }

                    DynamicObject usrGrpStd = (DynamicObject) UserGroupEditPlugin.this.getModel().getValue("usrgrpstd");
                    // Without a category, the group falls back to the not-classified category id
                    // so the list still filters by one category.
                    Long usrGrpStdId = (usrGrpStd == null) ? PermHelperConst.NOTCLASSIFY_STDID : usrGrpStd.getLong("id");
                    // The last argument is 0 for parent-add and 1 for child-add. The returned ids
                    // are added to the excluded set, together with those in the grids.
                    if (key.equals("parentadd")) {
                        objList.addAll(UserGroupService.getAllRelativeGroup(parentList, childrenList, 0));
                    } else {
                        objList.addAll(UserGroupService.getAllRelativeGroup(parentList, childrenList, 1));
                    }

                    ListShowParameter lsp = ShowFormHelper.createShowListForm(ENTITY_USERGROUP, true);
                    lsp.setCaption(ResManager.loadKDString("用户组", "UserGroupEditPlugin_1", "bos-permission-formplugin", new Object[]{}));
                    if (!objList.isEmpty()) {
                        // The list shows only groups that are not excluded, belong to the normal
                        // user group type and share this group's category.
                        QFilter f7QFilter = new QFilter("id", "not in", objList).and("usergrouptypeid", "=", PermHelperConst.NORMAL_USERGROUPTYPE_ID)
                                .and("usrgrpstd", "=", usrGrpStdId);
                        lsp.getListFilterParameter().getQFilters().add(f7QFilter);
                    }
                    // The callback action id is the toolbar key, which closedCallBack uses to
                    // choose the target grid.
                    lsp.setCloseCallBack(new CloseCallBack(UserGroupEditPlugin.this, key));
                    UserGroupEditPlugin.this.getView().showForm(lsp);

                }
            }
        });
    }

    /**
     * Appends the groups chosen in the selection list to one grid.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // An empty action id means the close did not come from one of the add buttons.
        if (StringUtils.isEmpty(actionId)) {
            return;
        }
        // Null return data, for example a list closed without a selection, adds nothing.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnData != null) {
            // Any action id other than "parentadd" goes to the children grid.
            String entryName = actionId.equals("parentadd") ? "parententity" : "childrenentity";
            String numName = actionId.equals("parentadd") ? "parentnum" : "childnum";

            // Each selected row becomes a new grid row. Ids already in the grid are excluded by
            // the list filter, not checked again here.
            for (ListSelectedRow row : returnData) {
                Long usrGrpId = (Long) row.getPrimaryKeyValue();
                int mainRowIndex = UserGroupEditPlugin.this.getModel().createNewEntryRow(entryName);
                UserGroupEditPlugin.this.getModel().setValue(numName, usrGrpId, mainRowIndex);
            }
        }
    }

    /**
     * Blocks the save operation before it runs when number or name is empty or already used by
     * another group. Only the first failing check is reported.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operationKey = formOperate.getOperateKey();
            if ("save".equals(operationKey)) {
                Long usrGrpId = (Long) this.getModel().getDataEntity().getPkValue();
                String number = (String) this.getModel().getValue("number");
                // The name is compared using the value for the current locale only.
                String name = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
                if (StringUtils.isEmpty(number)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“编码”不能为空。", "UserGroupEditPlugin_2", "bos-permission-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }
                if (StringUtils.isEmpty(name)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“名称”不能为空。", "UserGroupEditPlugin_3", "bos-permission-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }
                // The "id != current" part lets a group keep its own number on edit. For a new
                // group, the current id is compared as it stands.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_USERGROUP, new QFilter[]{new QFilter("number", "=", number).and("id", "!=", usrGrpId)});
                if (dynamicObject != null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“编码”已存在。", "UserGroupEditPlugin_4", "bos-permission-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }
                dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_USERGROUP, new QFilter[]{new QFilter("name", "=", name).and("id", "!=", usrGrpId)});
                if (dynamicObject != null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“名称”已存在。", "UserGroupEditPlugin_5", "bos-permission-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }
            }

        }
    }

    /**
     * Saves the relations only after the main record saved successfully, so a failure here leaves
     * the group record saved and only the relation update rolled back.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IFormView parentView;
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        // Without a parent page there is no tree to refresh, so even the relation save is skipped.
        if (StringUtils.isEmpty(parentPageId)) {
            return;
        }
        parentView = this.getView().getViewNoPlugin(parentPageId);
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if (parentView != null) {
                String message = save();
                // Null means the relations were saved. The parent tree is rebuilt for this group's
                // category, using the same fallback as the add buttons.
                if (null == message) {
                    parentView.showSuccessNotification(ResManager.loadKDString("“用户组”保存成功。", "UserGroupEditPlugin_6", "bos-permission-formplugin", new Object[]{}));
                    DynamicObject usrGrpStd = (DynamicObject) this.getModel().getValue("usrgrpstd");
                    Long usrGrpStdId = (usrGrpStd == null) ? PermHelperConst.NOTCLASSIFY_STDID : usrGrpStd.getLong("id");
                    TreeView tree = (TreeView) parentView.getControl("treeview");
                    if (tree != null) {
                        UserGroupService.initTree(tree, ID_ROOTNODE, usrGrpStdId);
                    }
                } else {
                    // "notExist" means the group record could not be loaded, and it is dropped
                    // without a notification.
                    if ("notExist".equals(message)) {
                        return;
                    }
                    parentView.showErrorNotification(ResManager.loadKDString("“用户组”保存失败:", "UserGroupEditPlugin_7", "bos-permission-formplugin", new Object[]{}) + message + "。");
                }
                // 刷新父视图的数据
                this.getView().sendFormAction(parentView);
            }
            // Cleared whenever the save succeeded, even when no parent view was found, so closing
            // the form does not treat it as modified.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Returns null on success, "notExist" when the group is not in the database, or the error text
     * collected from the service calls.
     */
    private String save() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Long usrGrpId = (Long) this.getModel().getDataEntity().getPkValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(usrGrpId, ENTITY_USERGROUP);
        if (dynamicObject == null) {
            return "notExist";
        }
        // The ids come from the grid controls' entry data, so rows added through closedCallBack or
        // afterCreateNewData are included.
        EntryGrid parentEntity = (EntryGrid) this.getControl("parententity");
        DynamicObject[] parents = parentEntity.getEntryData().getDataEntitys();
        EntryGrid childrenEntity = (EntryGrid) this.getControl("childrenentity");
        DynamicObject[] children = childrenEntity.getEntryData().getDataEntitys();

        List<Long> childUserGroupIds = new ArrayList<>(8);
        List<Long> parentUserGroupIds = new ArrayList<>(8);
        //拿到当前页面所有的父子信息
        for (DynamicObject parent : parents) {
            // Each row is assumed to reference a group; an empty reference throws outside the
            // transaction below.
            parentUserGroupIds.add((Long) ((DynamicObject) parent.get("parentnum")).getPkValue());
        }
        for (DynamicObject child : children) {
            childUserGroupIds.add((Long) ((DynamicObject) child.get("childnum")).getPkValue());
        }
        StringBuilder wrongMessage = new StringBuilder();
        // All relation changes share one transaction. A thrown exception or a false result marks
        // it for rollback.
        try (TXHandle h = TX.required()) {
            try {
                // In EDIT mode, both directions are first cancelled with null lists, and any
                // failure stops with rollback. A new group has no existing relations to clear.
                if (status.equals(OperationStatus.EDIT)) {
                    if (!UserGroupService.userGroupBeInherited(usrGrpId, null, AssignModEnum.ASSIGNMODE_CANCEL, wrongMessage)) {
                        logger.error(wrongMessage.toString());
                        h.markRollback();
                        return wrongMessage.toString();
                    }
                    if (!UserGroupService.userGroupInherit(usrGrpId, null,  AssignModEnum.ASSIGNMODE_CANCEL, wrongMessage)){
                        logger.error(wrongMessage.toString());
                        h.markRollback();
                        return wrongMessage.toString();
                    }
                }

                // An empty grid skips the replace for that side, so after the cancel step an
                // edited group with no rows ends up with no relations on that side. The
                // non-short-circuit "|" runs both replaces even if the first fails, so both can
                // add text to wrongMessage before the single rollback.
                int parentCount = this.getModel().getEntryRowCount("parententity");
                int childrenCount = this.getModel().getEntryRowCount("childrenentity");
                // 更新用户组继承关系
                if ((parentCount != 0 && !UserGroupService.userGroupInherit(usrGrpId, parentUserGroupIds, AssignModEnum.ASSIGNMODE_REPLACE, wrongMessage)) |
                        (childrenCount != 0 && !UserGroupService.userGroupBeInherited(usrGrpId, childUserGroupIds,  AssignModEnum.ASSIGNMODE_REPLACE, wrongMessage))) {
                    logger.error(wrongMessage.toString());
                    h.markRollback();
                    return wrongMessage.toString();
                }
            } catch (Exception e) {
                // Any exception also rolls back. The returned text is whatever the services had
                // written so far, which may be empty.
                logger.error(wrongMessage.toString(), e);
                h.markRollback();
                return wrongMessage.toString();
            }
        }
        // Reached only when no check failed, so the transaction is not marked for rollback when
        // the handle closes.
        return null;

    }


}
