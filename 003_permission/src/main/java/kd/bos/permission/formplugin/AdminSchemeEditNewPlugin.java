/*
 * Edits an admin scheme (perm_adminscheme). The user adds admin types as rows in the entry grid.
 * For the selected row, checked function permissions move from the system tree (sysfuncpermtree)
 * into the assigned tree (funcpermtree), and everything is saved in one transaction. Shared state
 * lives in the page cache: the selected admin type id under pageCache_CurSelAdminTypeId, a changed
 * flag under pgcache_PermDataChanged, and the loaded timestamp under LastModifyTime for a
 * concurrency check at save. Handlers re-read the tree controls and build new tree helpers when
 * they need them, rather than relying on fields set by an earlier handler. Saving validates the
 * header, rebuilds entry and subentry rows from the grid and the tree helper, optionally updates
 * fenable in t_sec_user, clears permission caches and reloads the form.
 */
package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.UpgradeAdminUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Registers itself as the tree-node query listener on both trees, so lazy child loading for either
 * tree comes through queryTreeNodeChildren.
 */
public class AdminSchemeEditNewPlugin extends AbstractFormPlugin
        implements preOpenPermFormCheck, TreeNodeQueryListener {
    /**
     * sysFuncPermTree is set in initialize. The helpers and assignedTree are set by whichever
     * handler needs them, usually right before use.
     */
    private AllFuncPermTreeUtil sysFuncPermTreeUtil;
    private TreeView sysFuncPermTree;
    private UserFuncPermTreeUtil assignedTreeUtil;
    private TreeView assignedTree;
    private static final String ADMINTYPE_ID = "admintype_id";
    private static final String PGKEY_LASTMODIFYTIME = "LastModifyTime";
    private Log logger = LogFactory.getLog(AdminSchemeEditNewPlugin.class);

    /**
     * Runs the shared permission-form check first. It then cancels opening, with a message, when
     * PermCommonUtil does not report the current user as a cosmic user.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        this.preOpenPermForm(e);

        Long userId = RequestContext.get().getCurrUserId();
        boolean isCosmicUser = PermCommonUtil.isCosmicUser(userId);

        if (!isCosmicUser) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是cosmic，不能使用此功能",
                    "AdminSchemeEditNewPlugin_0", "bos-permission-formplugin", new Object[0]));
        }
    }

    /**
     * Clears every node of the system tree and rebuilds it through a new AllFuncPermTreeUtil.
     * Callers follow it with expandSysFuncPermTree, which reads node ids cached under the
     * allFuncPermTree_ keys.
     */
    private void initSysFuncPermTree() {
        this.sysFuncPermTree.deleteAllNodes();
        this.sysFuncPermTreeUtil = new AllFuncPermTreeUtil(this.sysFuncPermTree, null, null, true, null);
        this.sysFuncPermTreeUtil.initListener();
        this.sysFuncPermTreeUtil.initTree(true);
    }

    /**
     * Lazy-load callback shared by both trees, dispatched by the control key. A new helper is
     * built on each call from the current controls. For the assigned tree it is scoped to the
     * selected admin type, so children load for that row only. Keys other than the two tree keys
     * are ignored.
     */
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

        TreeView source = (TreeView) treeNodeEvent.getSource();
        String key = source.getKey();

        if ("sysfuncpermtree".equals(key)) {
            this.sysFuncPermTreeUtil = new AllFuncPermTreeUtil(
                    (TreeView) getControl("sysfuncpermtree"), null, null,
                    true, null);
            this.sysFuncPermTreeUtil.queryTreeNodeChildren(treeNodeEvent);
        } else

            if ("funcpermtree".equals(key)) {
                this.assignedTree = ((TreeView) getControl("funcpermtree"));
                // Gives 0 when no single row is selected; the helper is then built with a list
                // holding 0.
                long adminTypeId = getCurSelAdminTypeId();

                this.sysFuncPermTree = ((TreeView) getControl("sysfuncpermtree"));

                List adminTypeIdList = new ArrayList(1);
                adminTypeIdList.add(Long.valueOf(adminTypeId));
                this.assignedTreeUtil = new UserFuncPermTreeUtil(
                        this.sysFuncPermTree,
                        new TreeView[]{this.assignedTree},
                        adminTypeIdList, null, null,
                        null);
                this.assignedTreeUtil.queryTreeNodeChildren(treeNodeEvent);
            }
    }

    /**
     * Stores the string returned by AdminSchemeHelper.queryAllSysAppStr(true, true) in the page
     * cache under FormShowParam_appNum.
     */
    private void loadIntoPageCache() {
        String filterAppNum = AdminSchemeHelper.queryAllSysAppStr(true, true);
        getPageCache().put("FormShowParam_appNum", filterAppNum);
    }

    /**
     * On a fresh model, fills the page cache and then loads the scheme named by the custom
     * parameter id, if there is one.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        loadIntoPageCache();

        refreshForm();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Selecting and clicking the first row triggers the row-click listener, which builds both
        // trees for that admin type. Without it the trees stay empty until the user clicks a row.
        EntryGrid eg = (EntryGrid) getControl("entryentity");
        int entryCount = getModel().getEntryRowCount("entryentity");
        if (entryCount > 0) {
            eg.selectRows(0);
            eg.entryRowClick(0);
        }
    }


    /**
     * Copies the scheme named by the custom parameter id into the model. An id that is null or 0
     * means a new scheme, and nothing is loaded.
     */
    public void refreshForm() {

        Long adminSchemeId = (Long) getView().getFormShowParameter().getCustomParams().get("id");
        if ((adminSchemeId == null) || (adminSchemeId.longValue() == 0L)) {
            return;
        }

        getModel().setValue("adminschemeid", adminSchemeId);

        DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle(adminSchemeId, "perm_adminscheme");
        Date modifyTime = adminScheme.getDate("modifytime");
        Date createTime = adminScheme.getDate("createtime");
        // Caches the modify time, or the create time when modify time is null, as a string. save
        // compares this string with the current database value to detect edits made in between.
        getPageCache().put("LastModifyTime", null == modifyTime ? createTime.toString() : modifyTime.toString());

        getModel().setValue("number", adminScheme.get("number"));
        getModel().setValue("name", adminScheme.get("name"));
        getModel().setValue("description", adminScheme.get("description"));

        boolean isPreset = adminScheme.getBoolean("ispreset");

        // A preset scheme becomes read-only: save, node add and remove, the admin type toolbar
        // items and the header fields are disabled.
        if (isPreset) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"baritem_save", "addnode", "delnode",
                    "advconbaritemadd", "advconbaritemdel", "number", "name", "description"});
        }

        DynamicObjectCollection adminTypeEntry = adminScheme.getDynamicObjectCollection("entryentity");
        // With no stored admin type rows, the grid is left as it is.
        if ((adminTypeEntry == null) || (adminTypeEntry.isEmpty())) {
            return;
        }

        // The grid is cleared before rows are re-added, so repeated refreshes (for example after
        // save) do not duplicate rows.
        getModel().deleteEntryData("entryentity");

        for (DynamicObject entryRow : adminTypeEntry) {
            int newEntryRow = getModel().createNewEntryRow("entryentity");
            DynamicObject adminType = entryRow.getDynamicObject("admintype");
            Long adminTypeId = adminType.getLong("id");
            getModel().setValue("admintype", adminTypeId, newEntryRow);
            // entrypk keeps the stored entry row id, so save writes the row back under the same
            // id.
            getModel().setValue("entrypk", entryRow.get("id"), newEntryRow);

            List adminTypeIdList = Collections.singletonList(adminTypeId);

            // Each row gets a helper scoped to its single admin type, and loadAdminSchemeFromDB is
            // called with the scheme and that type. The field keeps only the last row's helper.
            this.assignedTreeUtil = new UserFuncPermTreeUtil(
                    this.sysFuncPermTree, new TreeView[]{this.assignedTree},
                    adminTypeIdList, null, null, null);
            this.assignedTreeUtil.loadAdminSchemeFromDB(adminSchemeId, adminTypeId);
        }
    }

    /**
     * Reads the JSON set of cloud node ids and the root id cached under the userFuncPermTree_
     * keys. It loads the children of each cloud node under the root and expands it. A missing or
     * empty set leaves the tree unexpanded.
     */
    private void expandAssignedTree(TreeView assignedTree) {

        String sysCloudNodeIdJson = (String) getPageCache().get("userFuncPermTree_sysCloudNodeId");
        // Starts as an empty set, so a missing cache entry falls through to the empty check below.
        Set<String> cloudNodeIdSet = new HashSet(8);
        if (StringUtils.isNotEmpty(sysCloudNodeIdJson)) {
            cloudNodeIdSet = (Set) SerializationUtils.fromJsonString(sysCloudNodeIdJson, Set.class);
        }

        String rootNodeId = (String) getPageCache().get("userFuncPermTree_rootNodeId");
        if ((cloudNodeIdSet == null) || (cloudNodeIdSet.isEmpty())) {
            return;
        }

        for (String cloudNodeId : cloudNodeIdSet) {
            assignedTree.queryTreeNodeChildren(rootNodeId, cloudNodeId);
            assignedTree.expand(cloudNodeId);
        }
    }

    /**
     * Same steps as expandAssignedTree, but it uses the allFuncPermTree_ cache keys and re-fetches
     * the system tree control before expanding.
     */
    private void expandSysFuncPermTree() {
        String sysCloudNodeIdJson = (String) getPageCache().get("allFuncPermTree_sysCloudNodeId");
        Set<String> cloudNodeIdSet = new HashSet(8);

        if (StringUtils.isNotEmpty(sysCloudNodeIdJson)) {
            cloudNodeIdSet = (Set) SerializationUtils.fromJsonString(sysCloudNodeIdJson, Set.class);
        }

        String rootNodeId = (String) getPageCache().get("allFuncPermTree_rootNodeId");

        this.sysFuncPermTree = ((TreeView) getControl("sysfuncpermtree"));

        if ((cloudNodeIdSet == null) || (cloudNodeIdSet.isEmpty())) {
            return;
        }

        for (String cloudNodeId : cloudNodeIdSet) {
            this.sysFuncPermTree.queryTreeNodeChildren(rootNodeId, cloudNodeId);
            this.sysFuncPermTree.expand(cloudNodeId);
        }
    }


    /**
     * Caches the system tree control and registers every listener; the row-click and button
     * handlers depend on these registrations.
     */
    public void initialize() {
        super.initialize();

        this.sysFuncPermTree = ((TreeView) getControl("sysfuncpermtree"));

        addListener();
    }


    private void addListener() {
        ((TreeView) getControl("sysfuncpermtree")).addTreeNodeQueryListener(this);

        ((TreeView) getControl("funcpermtree")).addTreeNodeQueryListener(this);

        EntryGrid eg = (EntryGrid) getControl("entryentity");
        // On row click it rebuilds and expands the system tree and blanks the cached admin type
        // id, then loads the assigned tree. The blanking must come before loadAssignedTree,
        // because getCurSelAdminTypeId prefers the cache and would otherwise return the previously
        // selected row's type.
        eg.addRowClickListener(new RowClickEventListener() {
            public void entryRowClick(RowClickEvent evt) {
                AdminSchemeEditNewPlugin.this.initSysFuncPermTree();

                AdminSchemeEditNewPlugin.this.expandSysFuncPermTree();

                AdminSchemeEditNewPlugin.this.getPageCache().put("pageCache_CurSelAdminTypeId", "");

                AdminSchemeEditNewPlugin.this.loadAssignedTree();
            }
        });

        // Adding requires a selected admin type and at least one checked node in the system tree.
        // The helper then copies the checked nodes into the assigned tree, the cloud nodes are
        // expanded, and the changed flag is set so that save asks for confirmation.
        Button btnAddNode = (Button) getControl("addnode");
        btnAddNode.addClickListener(new ClickListener() {
            public void click(EventObject event) {
                long curSelAdminTypeId = AdminSchemeEditNewPlugin.this.getCurSelAdminTypeId();

                if (curSelAdminTypeId == 0L) {
                    AdminSchemeEditNewPlugin.this.getView().showTipNotification(ResManager
                            .loadKDString("请选择“虚拟管理员”再进行操作。",
                                    "AdminSchemeEditNewPlugin_1", "bos-permission-formplugin", new Object[0]));

                    return;
                }

                AdminSchemeEditNewPlugin.this.sysFuncPermTree = ((TreeView) AdminSchemeEditNewPlugin.this.getControl(
                        "sysfuncpermtree"));
                AdminSchemeEditNewPlugin.this.assignedTree = ((TreeView) AdminSchemeEditNewPlugin.this.getControl(
                        "funcpermtree"));

                List<String> checkedNodeIds = AdminSchemeEditNewPlugin.this.sysFuncPermTree.getTreeState()
                        .getCheckedNodeIds();
                if (checkedNodeIds.isEmpty()) {
                    AdminSchemeEditNewPlugin.this.getView().showTipNotification(
                            ResManager.loadKDString("请选择功能权限再进行操作。",
                                    "AdminSchemeEditNewPlugin_2", "bos-permission-formplugin", new Object[0]));

                    return;
                }

                // initFuncPermTree must run first, because it builds the assignedTreeUtil for the
                // current admin type that addFuncPermNode is called on.
                AdminSchemeEditNewPlugin.this.initFuncPermTree();
                AdminSchemeEditNewPlugin.this.assignedTreeUtil.addFuncPermNode(null);
                AdminSchemeEditNewPlugin.this.expandAssignedTree(AdminSchemeEditNewPlugin.this.assignedTree);
                AdminSchemeEditNewPlugin.this.getPageCache().put("pgcache_PermDataChanged", "true");
            }
        });
        // Removing reads the checked nodes from the assigned tree after initFuncPermTree has
        // prepared the helper. The helper removes them, and the changed flag is set.
        Button btnDelNode = (Button) getControl("delnode");
        btnDelNode.addClickListener(new ClickListener() {
            public void click(EventObject event) {
                long curSelAdminTypeId = AdminSchemeEditNewPlugin.this.getCurSelAdminTypeId();

                if (curSelAdminTypeId == 0L) {
                    AdminSchemeEditNewPlugin.this.getView().showTipNotification(ResManager.loadKDString("请选择“虚拟管理员”再进行操作。",
                            "AdminSchemeEditNewPlugin_1", "bos-permission-formplugin", new Object[0]));

                    return;
                }

                AdminSchemeEditNewPlugin.this.initFuncPermTree();

                List<Map<String, Object>> checkedList = AdminSchemeEditNewPlugin.this.assignedTree.getTreeState()
                        .getCheckedNodes();
                if (checkedList.isEmpty()) {
                    AdminSchemeEditNewPlugin.this.getView().showTipNotification(
                            ResManager.loadKDString("请选择功能权限再进行操作。",
                                    "AdminSchemeEditNewPlugin_2", "bos-permission-formplugin", new Object[0]));

                    return;
                }

                AdminSchemeEditNewPlugin.this.assignedTreeUtil.removeFuncPermNode(checkedList);
                AdminSchemeEditNewPlugin.this.getPageCache().put("pgcache_PermDataChanged", "true");
            }
        });
        // Only the advconbaritemadd item is handled by this listener; it opens the admin type
        // picker.
        Toolbar adminTypeToolBar = (Toolbar) getControl("advcontoolbar");
        adminTypeToolBar.addItemClickListener(new ItemClickListener() {
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if ("advconbaritemadd".equals(itemKey)) {
                    AdminSchemeEditNewPlugin.this.mulAdminTypeF7Click();
                }
            }
        });
        Toolbar toolbar = (Toolbar) getControl("toolbarmain");
        toolbar.addItemClickListener(new ItemClickListener() {
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if ("baritem_save".equals(itemKey)) {
                    String permDataChanged = AdminSchemeEditNewPlugin.this.getPageCache().get(
                            "pgcache_PermDataChanged");
                    String adminSchemeIdStr = (String) AdminSchemeEditNewPlugin.this.getModel()
                            .getValue("adminschemeid");

                    // Asks for confirmation only when permission data changed and adminschemeid is
                    // set, meaning an existing scheme; otherwise it saves directly. For example,
                    // using delnode on an existing scheme sets the flag, so a Yes/No box appears
                    // and its answer is handled in confirmCallBack.
                    if ((!StringUtils.isNotEmpty(permDataChanged)) || (!StringUtils.isNotEmpty(adminSchemeIdStr))) {
                        AdminSchemeEditNewPlugin.this.save();
                    } else {
                        String message = ResManager.loadKDString(
                                "修改“权限控制策略”，将对下级管理员的权限数据产生影响，是否确认继续操作？",
                                "AdminSchemeEditNewPlugin_3", "bos-permission-formplugin", new Object[0]);

                        AdminSchemeEditNewPlugin.this.getView().showConfirm(message, MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("confirmCallBack_save"));
                    }
                }
            }
        });
    }

    /**
     * Saves only for the confirmCallBack_save callback and a Yes answer. Any other answer leaves
     * the form unchanged.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if ((callBackId.equals("confirmCallBack_save"))
                && (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes))) {
            save();
        }
    }

    /**
     * Rebinds both tree controls, builds assignedTreeUtil scoped to the current admin type (0 when
     * none is selected) and registers its listeners. Callers use assignedTreeUtil right after this
     * call.
     */
    private void initFuncPermTree() {
        this.assignedTree = ((TreeView) getControl("funcpermtree"));
        long adminTypeId = getCurSelAdminTypeId();
        this.sysFuncPermTree = ((TreeView) getControl("sysfuncpermtree"));
        List adminTypeIdList = new ArrayList(1);
        adminTypeIdList.add(Long.valueOf(adminTypeId));
        this.assignedTreeUtil = new UserFuncPermTreeUtil(
                this.sysFuncPermTree, new TreeView[]{this.assignedTree},
                adminTypeIdList, null, null, null);
        this.assignedTreeUtil.initListener();
    }

    /**
     * Rebuilds the assigned tree from stored data for the current scheme and admin type. An empty
     * adminschemeid is parsed as 0, the id of an unsaved scheme.
     */
    private void loadAssignedTree() {
        this.assignedTree = ((TreeView) getControl("funcpermtree"));

        String adminSchemeStrId = (String) getModel().getValue("adminschemeid");
        if (StringUtils.isEmpty(adminSchemeStrId)) {
            adminSchemeStrId = "0";
        }
        long adminSchemeId = Long.parseLong(adminSchemeStrId);

        this.assignedTree.deleteAllNodes();
        // this scheme covers the whole authorization tree, so only a placeholder root is shown
        if (adminSchemeId == 586817719983145984L) {

            // The placeholder root has id all and an empty parent id. Returning here skips both
            // loading and expansion.
            TreeNode rootNode = new TreeNode("", "all",
                    ResManager.loadKDString("同左边授权树内容",
                            "AdminSchemeEditNewPlugin_4", "bos-permission-formplugin", new Object[0]));
            this.assignedTree.addNode(rootNode);
            return;
        }

        // Normal case: an opened root with id root#FIRST and an empty parent id, added before the
        // helper loads stored data.
        TreeNode rootNode = new TreeNode("", "root#FIRST",
                ResManager.loadKDString("已分配", "AdminSchemeEditNewPlugin_5", "bos-permission-formplugin",
                        new Object[0]));
        this.assignedTree.addNode(rootNode);
        rootNode.setIsOpened(true);

        // The admin type is read before initFuncPermTree, which reads it again. Both reads come
        // from the page cache or the grid selection and return the same id.
        long adminTypeId = getCurSelAdminTypeId();
        initFuncPermTree();
        this.assignedTreeUtil.loadAdminSchemeFromDB(adminSchemeId, adminTypeId);

        expandAssignedTree(this.assignedTree);
    }

    /**
     * Opens the multi-select admin type picker. The field is cleared inside beginInit/endInit, so
     * the clearing is not handled as a user change. A before-select listener limits the list to
     * admin types not already in the grid.
     */
    private void mulAdminTypeF7Click() {
        MulBasedataEdit mulAdminTypeF7 = (MulBasedataEdit) getControl("muladmintypef7");

        getModel().beginInit();
        getModel().setValue("muladmintypef7", null);
        getModel().endInit();

        mulAdminTypeF7.addBeforeF7SelectListener(evt -> {
            // Runs when the picker opens. It collects the admin type id of every grid row,
            // skipping rows where admintype is null.
            int rowCount = AdminSchemeEditNewPlugin.this.getModel().getEntryRowCount("entryentity");
            List<Long> adminTypeList = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                DynamicObject dynamicObject = (DynamicObject) AdminSchemeEditNewPlugin.this.getModel()
                        .getValue("admintype", i);
                if (dynamicObject != null) {
                    long adminTypeId = dynamicObject.getLong("id");
                    adminTypeList.add(Long.valueOf(adminTypeId));
                }
            }

            // exclude admin types already present in the entry
            List<QFilter> qList = new ArrayList<>();
            QFilter q1 = new QFilter("id", "not in", adminTypeList);
            qList.add(q1);

            ((ListShowParameter) evt.getFormShowParameter())
                    .setListFilterParameter(new ListFilterParameter(qList, null));
        });

        mulAdminTypeF7.click();
    }


    /**
     * Handles two fields. For muladmintypef7, each picked admin type becomes a new grid row. Ids
     * are read from fbasedataid_id and deduplicated through a HashSet, so a type that appears
     * twice adds one row.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        String propName = e.getProperty().getName();
        if ("muladmintypef7".equals(propName)) {
            // A cleared field or a non-collection value stops here, as does an empty pick below.
            if (!(newValue instanceof DynamicObjectCollection)) {
                return;
            }

            DynamicObjectCollection doc = (DynamicObjectCollection) newValue;
            if (doc.isEmpty()) {
                return;
            }
            List<Long> adminTypeIds = new ArrayList<>(doc.size());
            for (int index = 0; index < doc.size(); index++) {
                DynamicObject curObj = (DynamicObject) doc.get(index);
                adminTypeIds.add(Long.valueOf(curObj.getLong("fbasedataid_id")));
            }

            Set<Long> tempSelUserIds = new HashSet(adminTypeIds);

            // For example, picking types A and B adds two rows. newRowIndex ends at the row
            // created on the last iteration, which follows HashSet order rather than pick order,
            // and that row is selected and clicked.
            int newRowIndex = 0;
            for (Long id : tempSelUserIds) {
                newRowIndex = getModel().createNewEntryRow("entryentity");
                getModel().setValue("admintype", id, newRowIndex);
            }

            EntryGrid entry = (EntryGrid) getControl("entryentity");
            entry.selectRows(newRowIndex, true);
            entry.entryRowClick(newRowIndex);
        } else if ("shownum".equals(propName)) {
            getPageCache().put("isShowNum", String.valueOf(newValue));
            initSysFuncPermTree();
            expandSysFuncPermTree();
            initFuncPermTree();
            // A missing custom id is treated as 0.
            Long adminSchemeId = (Long) getView().getFormShowParameter().getCustomParams().get("id");
            if (adminSchemeId == null) {
                adminSchemeId = 0L;
            }
            if (adminSchemeId.longValue() == 586817719983145984L) {
                return;
            }
            this.assignedTreeUtil.loadAdminSchemeFromDB(adminSchemeId,
                    getCurSelAdminTypeId());
            expandAssignedTree(this.assignedTree);
        }
    }

    /**
     * Returns the cached id when one is set. Otherwise it reads admintype_id from the single
     * selected grid row, caches it as text and returns it. It returns 0 when no row, more than one
     * row or row -1 is selected, or when the grid has no data. Because the cache wins, callers
     * blank pageCache_CurSelAdminTypeId whenever the selection changes.
     */
    private long getCurSelAdminTypeId() {
        String curSelAdminTypeId = (String) getPageCache().get("pageCache_CurSelAdminTypeId");
        if (StringUtils.isNotEmpty(curSelAdminTypeId)) {
            return Long.parseLong(curSelAdminTypeId);
        }

        EntryGrid eg = (EntryGrid) getControl("entryentity");
        int[] selectRows = eg.getSelectRows();

        if ((selectRows == null) || (selectRows.length != 1) || (selectRows[0] == -1)) {
            return 0L;
        }

        EntryData entryData = eg.getEntryData();
        if (entryData == null) {
            return 0L;
        }
        DynamicObject[] dataEntitys = entryData.getDataEntitys();

        if ((dataEntitys == null) || (dataEntitys.length == 0)) {
            return 0L;
        }

        // The selected row index is used directly as an index into the view's data entities, so it
        // must match their order.
        DynamicObject adminType = dataEntitys[selectRows[0]];
        long adminTypeId = adminType.getLong("admintype_id");
        getPageCache().put("pageCache_CurSelAdminTypeId", adminTypeId + "");
        return adminTypeId;
    }

    /**
     * Before deleteentry removes the selected row, its admin type id is still readable. The code
     * drops that type's cached nodeMap$ and parentMap$ entries and adds the id to the JSON set
     * pgCache_delAdminTypeIds. For example, deleting type 7 and then type 9 leaves a set holding
     * "7" and "9".
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if ("deleteentry".equals(operateKey)) {
            long adminTypeId = getCurSelAdminTypeId();
            getPageCache().remove("nodeMap$" + adminTypeId);
            getPageCache().remove("parentMap$" + adminTypeId);

            String delAdminTypeIds = (String) getPageCache().get("pgCache_delAdminTypeIds");
            Set<String> delAdminTypeIdsSet;
            if (StringUtils.isNotEmpty(delAdminTypeIds)) {
                delAdminTypeIdsSet = (Set) JSON.parseObject(delAdminTypeIds, Set.class);
            } else {
                delAdminTypeIdsSet = new HashSet(8);
            }
            delAdminTypeIdsSet.add(adminTypeId + "");
            getPageCache().put("pgCache_delAdminTypeIds", JSON.toJSONString(delAdminTypeIdsSet));
        }
    }


    /**
     * After a row is deleted, marks the data changed. If rows remain, it selects the first one and
     * blanks the cached id so the next read picks that row; if none remain, the cache is left as
     * it was. It then reloads the assigned tree.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            getPageCache().put("pgcache_PermDataChanged", "true");

            EntryGrid eg = (EntryGrid) getControl("entryentity");

            EntryData entryData = eg.getEntryData();
            if (entryData != null) {
                DynamicObject[] dataEntitys = entryData.getDataEntitys();
                if ((dataEntitys != null) && (dataEntitys.length != 0)) {
                    eg.selectRows(0);
                    getPageCache().put("pageCache_CurSelAdminTypeId", "");
                }
            }
            loadAssignedTree();
        }
    }

    /**
     * Validates and persists the scheme. The checks run in this order: number not empty, name not
     * empty, no other scheme with the same number, no other scheme with the same name, stored
     * timestamp unchanged, at least one grid row. Each failed check shows a message and returns
     * before anything is written.
     */
    private void save() {

        String adminSchemeIdStr = (String) getModel().getValue("adminschemeid");
        // An empty id means a new scheme; 0 leads to creation inside the transaction below.
        Long adminSchemeId = StringUtils.isEmpty(adminSchemeIdStr) ? 0L : Long.parseLong(adminSchemeIdStr);

        String number = (String) getModel().getValue("number");
        if (StringUtils.isEmpty(number)) {
            getView().showErrorNotification(ResManager.loadKDString("”编码“不能为空。",
                    "AdminSchemeEditNewPlugin_6", "bos-permission-formplugin", new Object[0]));
            return;
        }

        String name = ((OrmLocaleValue) getModel().getValue("name")).getLocaleValue();
        if (StringUtils.isEmpty(name)) {
            getView().showErrorNotification(ResManager.loadKDString("”名称“不能为空。",
                    "AdminSchemeEditNewPlugin_7", "bos-permission-formplugin", new Object[0]));
            return;
        }

        String lastModifyTime = (String) getPageCache().get("LastModifyTime");

        this.assignedTree = ((TreeView) getControl("funcpermtree"));

        // Both filters exclude the scheme's own id, so saving an existing scheme with its current
        // number or name is not a conflict. For a new scheme the excluded id is 0.
        QFilter numberFilter = new QFilter("number", "=", number).and("id", "<>", adminSchemeId);
        QFilter nameFilter = new QFilter("name", "=", name).and("id", "<>", adminSchemeId);
        DynamicObject entry = QueryServiceHelper.queryOne("perm_adminscheme", "id", new QFilter[]{numberFilter});
        if (entry != null) {
            getView().showErrorNotification(ResManager.loadKDString("“编码”已存在，保存失败。",
                    "AdminSchemeEditNewPlugin_8", "bos-permission-formplugin", new Object[0]));
            return;
        }
        entry = QueryServiceHelper.queryOne("perm_adminscheme", "id", new QFilter[]{nameFilter});
        if (entry != null) {
            getView().showErrorNotification(ResManager.loadKDString("“名称”已存在，保存失败。",
                    "AdminSchemeEditNewPlugin_9", "bos-permission-formplugin", new Object[0]));
            return;
        }

        DynamicObject adminSchemeObj = null;
        try {
            // Concurrency check: the timestamp string cached by refreshForm must equal the current
            // database value. A null cached value skips the comparison. Any exception while
            // loading or reading the scheme is logged and reported with the same message.
            if (adminSchemeId.longValue() != 0L) {
                adminSchemeObj = BusinessDataServiceHelper.loadSingle(adminSchemeId, "perm_adminscheme");
                Date modifyTime = adminSchemeObj.getDate("modifytime");
                Date createTime = adminSchemeObj.getDate("createtime");
                String modTime = null == modifyTime ? createTime.toString() : modifyTime.toString();
                if ((lastModifyTime != null) && (!lastModifyTime.equals(modTime))) {
                    getView().showErrorNotification(ResManager.loadKDString("当前数据已被更改或删除，请退出重新编辑。",
                            "AdminSchemeEditNewPlugin_10", "bos-permission-formplugin", new Object[0]));
                    return;
                }
            }

        } catch (Exception e) {
            logger.error(e);
            getView().showErrorNotification(ResManager.loadKDString("当前数据已被更改或删除，请退出重新编辑。",
                    "AdminSchemeEditNewPlugin_10", "bos-permission-formplugin", new Object[0]));
            return;
        }

        EntryGrid eg = (EntryGrid) getControl("entryentity");

        EntryData entryData = eg.getEntryData();
        // The rows written come from the grid's data entities, not from the stored scheme.
        DynamicObject[] entryRowObjsFromView = null;
        if (entryData != null) {
            entryRowObjsFromView = entryData.getDataEntitys();
            if ((entryRowObjsFromView == null) || (entryRowObjsFromView.length == 0)) {
                getView().showErrorNotification(ResManager.loadKDString("未选择“虚拟管理员”，保存失败。",
                        "AdminSchemeEditNewPlugin_11", "bos-permission-formplugin", new Object[0]));
                return;
            }

        } else {
            getView().showErrorNotification(ResManager.loadKDString("未选择“虚拟管理员”，保存失败。",
                    "AdminSchemeEditNewPlugin_11", "bos-permission-formplugin", new Object[0]));
            return;
        }

        // All writes run in a required transaction. Every failure path inside calls markRollback,
        // so nothing partial is committed.
        try (TXHandle h = TX.required()) {
            try {
                // A new scheme gets a generated id and defaults: enable 0, not preset,
                // isallowbizoperate false, status C, creator the current user.
                if (adminSchemeId.longValue() == 0L) {
                    adminSchemeObj = BusinessDataServiceHelper.newDynamicObject("perm_adminscheme");

                    adminSchemeId = Long.valueOf(DB.genLongId("perm_adminscheme"));
                    adminSchemeObj.set("id", adminSchemeId);
                    adminSchemeObj.set("creator", RequestContext.get().getCurrUserId());
                    adminSchemeObj.set("enable", "0");
                    adminSchemeObj.set("isallowbizoperate", Boolean.FALSE);
                    adminSchemeObj.set("ispreset", Boolean.FALSE);
                    adminSchemeObj.set("status", "C");
                }

                adminSchemeObj.set("number", number);
                adminSchemeObj.set("name", name);
                adminSchemeObj.set("description", getModel().getValue("description"));

                // The stored entry rows are cleared and rebuilt from the grid, so rows deleted in
                // the grid disappear from the scheme. Each rebuilt row reuses its entrypk as its
                // id.
                DynamicObjectCollection adminTypeColFromDB = adminSchemeObj.getDynamicObjectCollection("entryentity");
                DynamicObjectType adminTypeObjType = adminTypeColFromDB.getDynamicObjectType();
                adminTypeColFromDB.clear();
                for (int i = 0; i < entryRowObjsFromView.length; i++) {
                    long adminTypeIdFromView = entryRowObjsFromView[i].getLong("admintype_id");
                    long entryId = entryRowObjsFromView[i].getLong("entrypk");

                    DynamicObject newAdminTypeObj = new DynamicObject(adminTypeObjType);
                    newAdminTypeObj.set("admintype", Long.valueOf(adminTypeIdFromView));
                    newAdminTypeObj.set("id", Long.valueOf(entryId));

                    DynamicObjectCollection newPermDataCol = newAdminTypeObj.getDynamicObjectCollection(
                            "subentryentity");
                    DynamicObjectType permDataObjType = newPermDataCol.getDynamicObjectType();

                    List adminTypeIdList = new ArrayList(1);
                    adminTypeIdList.add(Long.valueOf(adminTypeIdFromView));
                    // A helper scoped to this row's admin type supplies the current permission
                    // list. Each map gives the appId, entityNumber and permItemId for one subentry
                    // row.
                    this.assignedTreeUtil = new UserFuncPermTreeUtil(this.sysFuncPermTree,
                            new TreeView[]{this.assignedTree},
                            adminTypeIdList, null, null, null);
                    List<Map<String, String>> curPermData = this.assignedTreeUtil.getCurPermData();
                    // An admin type with no permissions aborts the whole save. The message shows
                    // its 1-based row number and name, and the transaction is rolled back.
                    if (curPermData.isEmpty()) {
                        DynamicObject admin = BusinessDataServiceHelper.loadSingle(Long.valueOf(adminTypeIdFromView),
                                "perm_admintype");
                        getView().showErrorNotification(String.format(ResManager
                                .loadKDString("虚拟管理员列表第%1$s行的“%2$s”未分配权限。",
                                        "AdminSchemeEditNewPlugin_12", "bos-permission-formplugin", new Object[0]),
                                Integer.valueOf(i + 1), admin.getString("name")));
                        h.markRollback();
                        return;
                    }
                    for (Map<String, String> permData : curPermData) {
                        String appId = permData.get("appId");
                        String entityNumber = permData.get("entityNumber");
                        String permItemId = permData.get("permItemId");
                        DynamicObject permDataObj = new DynamicObject(permDataObjType);
                        permDataObj.set("bizapp", appId);
                        permDataObj.set("entity", entityNumber);
                        permDataObj.set("permitem", permItemId);
                        newPermDataCol.add(permDataObj);
                    }
                    adminTypeColFromDB.add(newAdminTypeObj);
                }
                SaveServiceHelper.save(new DynamicObject[]{adminSchemeObj});

                // Only an enabled scheme (enable "1") changes user flags. A new scheme has enable
                // "0" set above, so it skips this block.
                String enable = adminSchemeObj.getString("enable");
                if (enable.equals("1")) {

                    UpgradeAdminUtil.upgrade(1, new StringBuilder(), 2);

                    // enable the admin types of this scheme, disable the remaining built-in ones
                    List adminTypeList = new ArrayList(3);
                    adminTypeList.add(Long.valueOf(1L));
                    adminTypeList.add(Long.valueOf(2L));
                    adminTypeList.add(Long.valueOf(3L));
                    StringBuilder curAdminTypeIdStr = new StringBuilder();
                    // Each scheme admin type id is removed from the list of 1, 2 and 3 and added
                    // to a quoted, comma-separated list. For example, types 1 and 3 give '1','3',
                    // whose rows get fenable 1, and 2 remains to get fenable 0.
                    for (DynamicObject adminType : adminTypeColFromDB) {
                        Long adminTypeId = Long.valueOf(adminType.getLong("admintype_id"));
                        adminTypeList.remove(adminTypeId);
                        curAdminTypeIdStr.append("'").append(adminTypeId).append("',");
                    }
                    // A length above 1 means at least one id was appended. The trailing comma is
                    // dropped before it becomes the IN list.
                    if (curAdminTypeIdStr.length() > 1) {
                        curAdminTypeIdStr.deleteCharAt(curAdminTypeIdStr.length() - 1);
                        String sql = "update t_sec_user set fenable = '1' where fid in (" + curAdminTypeIdStr + ")";
                        DB.execute(DBRoute.basedata, sql);
                    }

                    // Runs only when some of ids 1 to 3 are not in the scheme. The list is
                    // non-empty here, so the trailing comma always exists.
                    if (!adminTypeList.isEmpty()) {
                        StringBuilder delAdminTypeIdStr = new StringBuilder();
                        for (Long adminTypeId : (List<Long>) adminTypeList) {
                            delAdminTypeIdStr.append("'").append(adminTypeId).append("',");
                        }
                        delAdminTypeIdStr.deleteCharAt(delAdminTypeIdStr.length() - 1);
                        String sql = "update t_sec_user set fenable = '0' where fid in (" + delAdminTypeIdStr + ")";
                        DB.execute(DBRoute.basedata, sql);
                    }
                }

                getView().showSuccessNotification(ResManager
                        .loadKDString("保存成功。", "AdminSchemeEditNewPlugin_13", "bos-permission-formplugin",
                                new Object[0]));

                // Permission caches are cleared after the write and before the form reloads.
                PermissionServiceHelper.clearAllCache();

                // Storing the id in both the model and the custom parameters makes refreshForm
                // reload the saved scheme, and makes later saves update the scheme instead of
                // creating a new one.
                getModel().setValue("adminschemeid", adminSchemeId);
                getView().getFormShowParameter().setCustomParam("id", adminSchemeId);

                refreshForm();

                // Clicking the first row again rebuilds both trees for the freshly loaded rows.
                int entryCount = getModel().getEntryRowCount("entryentity");
                if (entryCount > 0) {
                    eg.selectRows(0);
                    eg.entryRowClick(0);
                }

                // When the form has a parent view, its tblrefresh toolbar item is clicked and the
                // action is sent to it, so the parent reflects the saved scheme.
                IFormView parentView = getView().getParentView();
                if (parentView != null) {
                    Toolbar toolbar = (Toolbar) parentView.getControl("toolbarap");
                    toolbar.itemClick("tblrefresh", "refresh");
                    getView().sendFormAction(parentView);
                }

            } catch (Exception e1) {
                this.logger.info("AdminSchemeEditNewPlugin: " + e1.getMessage());
                h.markRollback();
                getView().showErrorNotification(ResManager.loadKDString("保存失败。"
                        + e1.getMessage(), "AdminSchemeEditNewPlugin_14", "bos-permission-formplugin", new Object[0]));
            }

        }
    }
}
