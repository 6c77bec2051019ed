/*
 * Drives an admin-scheme edit form: an entry grid of admin types, a tree of all functional
 * entities, and a tree of the entities assigned to the selected admin type. The per-type
 * assignments live in the page cache as JSON sets of entity node ids, keyed by the admin type id,
 * so they survive between requests. Row clicks and the add/remove buttons update those sets
 * through the tree view helpers. save validates the cached sets and rebuilds the perm_adminscheme
 * record in one transaction. It also prunes admin-group permission rows for entities and admin
 * types that were removed since loading.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.UpgradeAdminUtil;
import kd.bos.permission.formplugin.util.AdminSchemeAssignedTreeView;
import kd.bos.permission.formplugin.util.AdminSchemePermTreeView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin whose fields are rebuilt in initialize; anything that must persist between requests
 * is written to the page cache and read back before use.
 */
public class AdminSchemeEditPlugin extends AbstractFormPlugin implements preOpenPermFormCheck {

    /**
     * Control references and the system tree view must exist before addListener, because the
     * row-click listener reads them.
     */
    public void initialize() {
        super.initialize();
        initialVariable();
        addListener();
    }

    /**
     * Registers the entry-grid row-click handler, which is the single place where both trees are
     * rebuilt for the newly selected admin type.
     */
    private void addListener() {
        EntryGrid eg = this.getControl("entryentity");
        eg.addRowClickListener(new RowClickEventListener() {
            public void entryRowClick(RowClickEvent evt) {
                // Tree work happens only when exactly one row is selected; with zero or several
                // rows the handler only unchecks the two roots.
                int[] selectRows = eg.getSelectRows();
                if (selectRows != null && selectRows.length == 1) {
                    // A selected index of -1 means no real row, so the assigned tree is emptied
                    // and the handler returns before the root-uncheck calls.
                    if (selectRows[0] == -1) {
                        AdminSchemeEditPlugin.this.assignedTree.deleteAllNodes();
                        return;
                    }

                    // A row may still have no admin type, so adminTypeId can stay null;
                    // refreshAssignedPermTree then returns without adding nodes.
                    DynamicObject adminType = (DynamicObject)AdminSchemeEditPlugin.this.getModel().getValue("admintype", selectRows[0]);
                    Long adminTypeId = null;
                    if (adminType != null) {
                        adminTypeId = adminType.getLong("id");
                    }

                    // The assigned tree view is bound to one admin type, so a fresh one is made
                    // for each click rather than reusing the previous type's view.
                    AdminSchemeEditPlugin.this.adminSchemeAssignedTreeView = new AdminSchemeAssignedTreeView(AdminSchemeEditPlugin.this.assignedTree, adminTypeId);
                    String cache_PreviousAdminType = (String)AdminSchemeEditPlugin.this.getPageCache().get("pgCache_previousAdminType");
                    // The assigned tree is rebuilt only when the type differs from the last one
                    // shown. With no cached value, or a null adminTypeId (equals returns false),
                    // it is always rebuilt; clicking the same row twice skips the rebuild.
                    if (StringUtils.isEmpty(cache_PreviousAdminType) || !Long.valueOf(cache_PreviousAdminType).equals(adminTypeId)) {
                        AdminSchemeEditPlugin.this.adminSchemeAssignedTreeView.refreshTreeView();
                    }

                    // The system tree is refreshed first, and refreshAssignedPermTree then adds
                    // the cached nodes into the assigned tree view made just above.
                    AdminSchemeEditPlugin.this.refreshSysFuncPermTree();
                    AdminSchemeEditPlugin.this.refreshAssignedPermTree(adminTypeId);
                    // Only a real id (non-null, non-zero) is remembered, so an empty row never
                    // suppresses the next rebuild.
                    if (adminTypeId != null && adminTypeId != 0L) {
                        AdminSchemeEditPlugin.this.getPageCache().put("pgCache_previousAdminType", String.valueOf(adminTypeId));
                    }
                }

                // Unchecks the synthetic root node in both trees so a later add or delete never
                // acts on the whole tree by accident.
                AdminSchemeEditPlugin.this.sysFuncPermTree.uncheckNode("root#FIRST");
                AdminSchemeEditPlugin.this.assignedTree.uncheckNode("root#FIRST");
            }
        });
    }

    /**
     * Only the system tree gets a long-lived view; the assigned tree view depends on the selected
     * admin type and is created per action.
     */
    private void initialVariable() {
        this.sysFuncPermTree = this.getControl("sysfuncpermtree");
        this.assignedTree = this.getControl("funcpermtree");
        this.adminSchemePermTreeView = new AdminSchemePermTreeView(this.sysFuncPermTree);
    }

    /**
     * Selects the first row once data is bound so the grid shows a selection; afterCreateNewData
     * fires the click that fills the trees.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid eg = this.getControl("entryentity");
        int entryCount = this.getModel().getEntryRowCount("entryentity");
        if (entryCount > 0) {
            eg.selectRows(0);
        }

    }

    /**
     * Loads the scheme in edit or view mode, or starts an empty admin-type baseline for a new one.
     * It then builds the system tree and clicks row 0 to fill the assigned tree. Each log line
     * prints the time elapsed since start, so the three values are cumulative.
     */
    public void afterCreateNewData(EventObject e) {
        long start = System.currentTimeMillis();
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
            // The scheme id comes from the opener's custom parameter "id" and is copied into the
            // adminschemeid field, which save and saveValidator use to tell a new scheme from an
            // existing one.
            Long adminSchemeId = (Long)this.getView().getFormShowParameter().getCustomParams().get("id");
            this.getModel().setValue("adminschemeid", adminSchemeId);
            this.loadAdminScheme(adminSchemeId);
            logger.info("{}，\n loadAdminScheme-耗时，{}ms", "aaa", System.currentTimeMillis() - start);
        } else {
            // save compares the current rows against "adminTypes" to find removed types, so a new
            // scheme gets an empty list as its baseline.
            List<Long> adminTypes = new ArrayList(10);
            this.getPageCache().put("adminTypes", SerializationUtils.toJsonString(adminTypes));
        }

        this.refreshSysFuncPermTree();
        logger.info("{}，\n refreshSysFuncPermTree-耗时，{}ms", "aaa", System.currentTimeMillis() - start);
        EntryGrid eg = this.getControl("entryentity");
        int entryCount = this.getModel().getEntryRowCount("entryentity");
        // Calls the row-click handler directly so the assigned tree matches row 0 without a user
        // click.
        if (entryCount > 0) {
            eg.entryRowClick(0);
        }

        logger.info("{}，\n entryRowClick-耗时，{}ms", "aaa", System.currentTimeMillis() - start);
    }

    /**
     * Toolbar items go through itemClick; the addnode and delnode buttons go through click.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarmain", "advcontoolbar"});
        this.addClickListeners(new String[]{"addnode", "delnode"});
    }

    /**
     * Moves nodes between the two trees for every selected admin-type row; the first selected
     * row's type is the one the assigned tree view is bound to.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String itemKey = source.getKey();
        EntryGrid eg = this.getControl("entryentity");
        int[] selectRows = eg.getSelectRows();
        Long curAdminTypeId = null;
        // Without a selected row there is no admin type to assign to, so only a tip is shown.
        if (selectRows != null && selectRows.length != 0) {
            List<Long> adminTypeIds = new ArrayList(selectRows.length);

            for(int i = 0; i < selectRows.length; ++i) {
                // Assumes every selected row has an admin type; the id list is passed whole so the
                // tree view can apply the change to each selected type.
                Long adminTypeId = ((DynamicObject)this.getModel().getValue("admintype", selectRows[i])).getLong("id");
                if (i == 0) {
                    curAdminTypeId = adminTypeId;
                }

                adminTypeIds.add(adminTypeId);
            }

            this.adminSchemeAssignedTreeView = new AdminSchemeAssignedTreeView(this.assignedTree, curAdminTypeId);
            List<Map<String, Object>> selectedNodes;
            Map<String, Object> map;
            Iterator<Map<String, Object>> iterator;
            // addnode copies the nodes checked in the system tree into the assigned set of each
            // selected admin type.
            if ("addnode".equals(itemKey)) {
                selectedNodes = this.sysFuncPermTree.getTreeState().getSelectedNodes();
                this.adminSchemeAssignedTreeView.addNode(adminTypeIds, selectedNodes);
            }

            // delnode removes the nodes checked in the assigned tree; the synthetic root is
            // filtered out first.
            if ("delnode".equals(itemKey)) {
                selectedNodes = this.assignedTree.getTreeState().getSelectedNodes();
                iterator = selectedNodes.iterator();

                // the root node itself is never removed
                while(iterator.hasNext()) {
                    map = iterator.next();
                    if (map.get("id").equals("root#FIRST")) {
                        iterator.remove();
                    }
                }

                this.adminSchemeAssignedTreeView.removeNode(adminTypeIds, selectedNodes);
            }

            // Clears the root check on both views after the change so the next action starts from
            // an unchecked root.
            this.adminSchemePermTreeView.uncheckNode("root#FIRST");
            this.adminSchemeAssignedTreeView.uncheckNode("root#FIRST");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一个虚拟管理员。", "AdminSchemeEditPlugin_0", "bos-permission-formplugin", new Object[0]));
        }

    }

    /**
     * advconbaritemadd opens the multi-select admin-type picker; baritem_save runs save; other
     * items are left to the base class.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey) {
        case "advconbaritemadd":
            this.mulAdminTypeF7Click();
            break;
        case "baritem_save":
            this.save();
            break;
        default:
            break;
        }

    }

    /**
     * Before a row deletion, drops the cached entity set and cached assigned-tree nodes of every
     * selected admin type, so a type added again later starts empty.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            String operateKey = ((FormOperate)args.getSource()).getOperateKey();
            if ("deleteentry".equals(operateKey)) {
                EntryGrid eg = this.getControl("entryentity");
                int[] selectedRows = eg.getEntryState().getSelectedRows();
                if (selectedRows != null && selectedRows.length > 0) {
                    for(int i = 0; i < selectedRows.length; ++i) {
                        Long adminTypeId = ((DynamicObject)this.getModel().getValue("admintype", selectedRows[i])).getLong("id");
                        // The bare admin type id is the page-cache key holding that type's
                        // assigned entity ids as a JSON set.
                        this.getPageCache().remove(adminTypeId.toString());
                        this.getPageCache().remove("pagecache_treenode_assigned_" + adminTypeId);
                    }
                }

                // Forgets the last shown type so the next row click always rebuilds the assigned
                // tree.
                this.getPageCache().remove("pgCache_previousAdminType");
            }
        }

    }

    /**
     * After rows are deleted, re-clicks the first row still selected so both trees reflect the
     * remaining selection.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            EntryGrid eg = this.getControl("entryentity");
            int[] selectedRows = eg.getEntryState().getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0) {
                eg.entryRowClick(selectedRows[0]);
            }
        }

    }

    /**
     * Writes the scheme in one required transaction: it rebuilds the scheme object, writes one
     * entry row per admin type, and writes one sub-entry row per assigned entity. Admin-group
     * permission rows for entities and admin types removed since the last load or save are
     * deleted. Any exception marks the transaction for rollback and shows an error instead of
     * rethrowing.
     */
    private void save() {
        // The lookup maps and the set of entities needing assignment are reloaded from the page
        // cache, because saveValidator and the loop below read these fields.
        this.nameMap = (Map)SerializationUtils.fromJsonString(this.getPageCache().get("nameMap"), Map.class);
        this.nodeMap = (Map)SerializationUtils.fromJsonString(this.getPageCache().get("nodeMap"), Map.class);
        this.entityIdSet = (Set)SerializationUtils.fromJsonString(this.getPageCache().get("entityIdSet"), Set.class);
        if (!this.saveValidator()) {
            return;
        }

        try (TXHandle h = TX.required()) {
            try {
                // A fresh object is always built; for an existing scheme it takes over the old id
                // and audit fields, and the old record is deleted before saving.
                DynamicObject adminScheme = BusinessDataServiceHelper.newDynamicObject("perm_adminscheme");
                String admischemeId = this.getModel().getValue("adminschemeid").toString();
                // A non-empty adminschemeid means edit: id, creator, createtime, status, enable
                // and ispreset are kept from the stored record.
                if (StringUtils.isNotEmpty(admischemeId)) {
                    DynamicObject oldAdminScheme = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("adminschemeid"), adminScheme.getDynamicObjectType());
                    adminScheme.set("id", oldAdminScheme.getPkValue());
                    adminScheme.set("creator", oldAdminScheme.get("creator"));
                    adminScheme.set("createtime", oldAdminScheme.get("createtime"));
                    adminScheme.set("status", oldAdminScheme.get("status"));
                    adminScheme.set("enable", oldAdminScheme.get("enable"));
                    adminScheme.set("ispreset", oldAdminScheme.get("ispreset"));
                    // The old record is deleted inside the same transaction, so a failure later
                    // restores it on rollback.
                    DeleteServiceHelper.delete(adminScheme.getDataEntityType(), new Object[]{this.getModel().getValue("adminschemeid")});
                } else {
                    // A new scheme starts with status "C", enable "0", the current user as creator
                    // and the current time as createtime.
                    adminScheme.set("status", "C");
                    adminScheme.set("enable", "0");
                    adminScheme.set("creator", RequestContext.get().getUserId());
                    adminScheme.set("createtime", TimeServiceHelper.now());
                }

                adminScheme.set("number", this.getModel().getValue("number"));
                adminScheme.set("name", this.getModel().getValue("name"));
                adminScheme.set("description", this.getModel().getValue("description"));
                adminScheme.set("isallowbizoperate", this.getModel().getValue("isallowbizoperate"));
                // schemeEnable decides whether newly added admin types trigger the upgrade step
                // after saving; for a new scheme it comes from the "0" set above.
                boolean schemeEnable = adminScheme.getBoolean("enable");
                Long adminSchemeId = adminScheme.getLong("id");
                // originAdminTypes starts as the types present at load or at the previous save.
                // Each current row is removed from it, so after the loop it holds only types
                // dropped from the scheme.
                List<Long> originAdminTypes = SerializationUtils.fromJsonStringToList(this.getPageCache().get("adminTypes"), Long.class);
                List<Long> newAdminTypes = new ArrayList(10);
                boolean needInitScheme = false;
                DynamicObjectCollection entryCol = adminScheme.getDynamicObjectCollection("entryentity");
                DynamicObjectType entryType = entryCol.getDynamicObjectType();
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                if (rowCount > 0) {
                    for(int i = 0; i < rowCount; ++i) {
                        DynamicObject newRow = new DynamicObject(entryType);
                        Long adminTypeId = ((DynamicObject)this.getModel().getValue("admintype", i)).getLong("id");
                        newRow.set("admintype", this.getModel().getValue("admintype", i));
                        entryCol.add(newRow);
                        newAdminTypes.add(adminTypeId);
                        // List.remove(Object) returns false when the type was not in the baseline.
                        // Example: baseline [1,2] and rows [2,3] give true for 2 and false for 3,
                        // so type 3 counts as new, and the baseline ends as [1].
                        boolean notNewAdminType = originAdminTypes.remove(adminTypeId);
                        if (!notNewAdminType && schemeEnable) {
                            needInitScheme = true;
                        }

                        // Loads the admin groups above level 1 of this scheme and admin type;
                        // their ids scope the permission deletions below.
                        DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id", new QFilter[]{(new QFilter("level", ">", 1L)).and("adminscheme", "=", (Long)adminScheme.getPkValue()).and("admintype", "=", adminTypeId)});
                        List<Long> adminGroupIds = new ArrayList(10);
                        if (adminGroups != null && adminGroups.length > 0) {
                            for (DynamicObject adminGroup : adminGroups) {
                                adminGroupIds.add(adminGroup.getLong("id"));
                            }
                        }

                        DynamicObjectCollection subEntryCol = newRow.getDynamicObjectCollection("subentryentity");
                        DynamicObjectType subEntryType = subEntryCol.getDynamicObjectType();
                        // The type's assigned entity set from the page cache; an empty value means
                        // nothing is assigned, so all function permissions of its groups are
                        // deleted.
                        String jsonStr = this.getPageCache().get(adminTypeId.toString());
                        Set<String> entityIds;
                        if (StringUtils.isEmpty(jsonStr)) {
                            DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{new QFilter("perm_admingroup", "in", adminGroupIds)});
                        } else {
                            entityIds = (Set)SerializationUtils.fromJsonString(jsonStr, Set.class);
                            if (entityIds != null && !entityIds.isEmpty()) {
                                Set<String> originSysRange = null;
                                // The "_origin" set is the assignment as loaded. Entities still
                                // assigned are removed from it, so what remains afterwards is the
                                // set of entities taken away in this edit.
                                String originSysRangeStr = this.getPageCache().get(adminTypeId + "_origin");
                                if (StringUtils.isNotEmpty(originSysRangeStr)) {
                                    originSysRange = (Set)SerializationUtils.fromJsonString(originSysRangeStr, Set.class);
                                } else {
                                    originSysRange = new HashSet(16);
                                }

                                Iterator<String> entityIdIterator = entityIds.iterator();

                                // entity ids have the form "entity#<entityNumber>@<appId>"; 64 is '@'
                                while(entityIdIterator.hasNext()) {
                                    String entityId = entityIdIterator.next();
                                    DynamicObject subEntryRow = new DynamicObject(subEntryType);
                                    // nodeMap maps an entity node id to its parent app node id;
                                    // entities without a known app are not written as sub-entry
                                    // rows and stay in the origin set.
                                    String appLongId = (String)this.nodeMap.get(entityId);
                                    if (!StringUtils.isEmpty(appLongId)) {
                                        originSysRange.remove(entityId);
                                        // The app node id has the form "app#<appId>", so the
                                        // prefix is cut off to get the stored bizapp value.
                                        String appId = appLongId.substring("app#".length());
                                        subEntryRow.set("bizapp", appId);
                                        // Example: "entity#E1@A1" gives the entity value "E1", and
                                        // its nodeMap value "app#A1" gives bizapp "A1".
                                        subEntryRow.set("entity", entityId.substring("entity#".length(), entityId.indexOf(64)));
                                        subEntryCol.add(subEntryRow);
                                    }
                                }

                                // entities that were assigned before but are no longer in the range
                                if (!CollectionUtils.isEmpty(originSysRange)) {
                                    // Builds one OR chain of (app AND entitynum) pairs, one per
                                    // removed entity, so a single delete covers all of them.
                                    QFilter pairFilter = null;
                                    Iterator<String> originIterator = originSysRange.iterator();

                                    while(originIterator.hasNext()) {
                                        String entity = originIterator.next();
                                        // Splits at '@': the part after it is the app id, and the
                                        // part between the prefix and '@' is the entity number.
                                        // For example, "entity#E2@A2" gives app "A2" and entity
                                        // "E2".
                                        String appId = entity.substring(entity.indexOf(64) + 1);
                                        String entityId = entity.substring("entity#".length(), entity.indexOf(64));
                                        QFilter pair = (new QFilter("app", "=", appId)).and("entitynum", "=", entityId);
                                        pairFilter = pairFilter == null ? pair : pairFilter.or(pair);
                                    }

                                    // A permission row matches only when its app and entity
                                    // together form one of the removed ids.
                                    DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{(new QFilter("usergroup", "in", adminGroupIds)).and(pairFilter)});
                                }
                            } else {
                                // A cached but empty set is treated like a missing one: all
                                // function permissions of the type's groups are deleted.
                                DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{new QFilter("perm_admingroup", "in", adminGroupIds)});
                            }
                        }
                    }
                }

                // admin types removed from the scheme: drop their admin groups and related data
                if (!CollectionUtils.isEmpty(originAdminTypes)) {
                    // For each admin type dropped from the scheme, every admin group of this
                    // scheme with that type is collected, whatever its level.
                    List<Long> deleteAdminGroupIds = new ArrayList(10);
                    DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id", new QFilter[]{(new QFilter("adminscheme", "=", adminSchemeId)).and("admintype", "in", originAdminTypes)});
                    if (adminGroups != null && adminGroups.length > 0) {
                        for (DynamicObject adminGroup : adminGroups) {
                            deleteAdminGroupIds.add(adminGroup.getLong("id"));
                        }

                        // Rows that reference the groups are deleted first, in six tables, and the
                        // groups themselves last.
                        DeleteServiceHelper.delete("perm_useradmingroup", new QFilter[]{new QFilter("usergroup", "in", deleteAdminGroupIds)});
                        DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{new QFilter("usergroup", "in", deleteAdminGroupIds)});
                        DeleteServiceHelper.delete("perm_admingroupbizunit", new QFilter[]{new QFilter("usergroup", "in", deleteAdminGroupIds)});
                        DeleteServiceHelper.delete("perm_admingrouporg", new QFilter[]{new QFilter("usergroup", "in", deleteAdminGroupIds)});
                        DeleteServiceHelper.delete("perm_admingroupapp", new QFilter[]{new QFilter("usergroup", "in", deleteAdminGroupIds)});
                        DeleteServiceHelper.delete("perm_admingroupadduser", new QFilter[]{new QFilter("usergroup", "in", deleteAdminGroupIds)});
                        DeleteServiceHelper.delete("perm_admingroup", new QFilter[]{new QFilter("id", "in", deleteAdminGroupIds)});
                    }
                }

                // Saving happens after the deletions, so the rebuilt entries replace the deleted
                // record within the same transaction.
                SaveServiceHelper.save(new DynamicObject[]{adminScheme});
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdminSchemeEditPlugin_1", "bos-permission-formplugin", new Object[0]));
                // Switching to EDIT, storing the saved id and resetting "adminTypes" make the next
                // save treat this state as the baseline. A second save therefore updates this
                // scheme instead of creating a new one.
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                this.getModel().setValue("adminschemeid", adminScheme.getPkValue());
                this.getPageCache().put("adminTypes", SerializationUtils.toJsonString(newAdminTypes));
                // Runs UpgradeAdminUtil.upgrade only when an enabled scheme gained an admin type
                // that was not in the baseline.
                if (needInitScheme) {
                    UpgradeAdminUtil.upgrade(1, new StringBuilder(), 2);
                }

                // Permission caches are cleared after a successful save so later permission checks
                // read the new data.
                this.clearAllAdminCache();
            } catch (Exception saveException) {
                // Marks the transaction for rollback; the handle is closed by try-with-resources,
                // so nothing from this save stays committed.
                h.markRollback();
                logger.error("保存管理员方案失败，数据已回滚。", saveException);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。数据已回滚。", "AdminSchemeEditPlugin_2", "bos-permission-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Returns false and shows a message at the first failed rule. The rules are checked in this
     * order: number present, name present, number unique, name unique, scheme not preset, each row
     * has at least one assigned entity, and every entity in entityIdSet is covered.
     */
    private boolean saveValidator() {
        String number = (String)this.getModel().getValue("number");
        if (StringUtils.isEmpty(number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入编码。", "AdminSchemeEditPlugin_3", "bos-permission-formplugin", new Object[0]));
            return false;
        } else {
            Object name = this.getModel().getValue("name");
            // A name that is null or has empty text fails with the message in the final else
            // branch.
            if (name != null && !StringUtils.isEmpty(name.toString())) {
                String adminSchemeId = (String)this.getModel().getValue("adminschemeid");
                // Uniqueness is checked against other schemes; keeping the current scheme's own
                // number or name is allowed.
                if (!this.checkAdminSchemeInfoIfValid(adminSchemeId, "number", number, ResManager.loadKDString("管理员方案编码重复。", "AdminSchemeEditPlugin_5", "bos-permission-formplugin", new Object[0]))) {
                    return false;
                } else if (!this.checkAdminSchemeInfoIfValid(adminSchemeId, "name", name.toString(), ResManager.loadKDString("管理员方案名称重复。", "AdminSchemeEditPlugin_6", "bos-permission-formplugin", new Object[0]))) {
                    return false;
                } else {
                    // Only an existing scheme can be preset; a preset one can never be saved from
                    // this form.
                    if (StringUtils.isNotEmpty(adminSchemeId)) {
                        QFilter preSetFilter = new QFilter("ispreset", "=", "1");
                        QFilter pkIdFilter = new QFilter("id", "=", Long.valueOf(adminSchemeId));
                        boolean exist = QueryServiceHelper.exists("perm_adminscheme", new QFilter[]{preSetFilter, pkIdFilter});
                        if (exist) {
                            this.getView().showErrorNotification(ResManager.loadKDString("系统预置的管理员方案不允许修改。", "AdminSchemeEditPlugin_7", "bos-permission-formplugin", new Object[0]));
                            return false;
                        }
                    }

                    // Collects the entity numbers assigned across all rows, so an entity counts as
                    // covered if any admin type has it.
                    Set<String> entityNumSet = new HashSet();
                    int rowCount = this.getModel().getEntryRowCount("entryentity");
                    if (rowCount > 0) {
                        for(int i = 0; i < rowCount; ++i) {
                            Long adminTypeId = ((DynamicObject)this.getModel().getValue("admintype", i)).getLong("id");
                            DynamicObject adminTypeObj = (DynamicObject)this.getModel().getValue("admintype", i);
                            String adminName = "";
                            if (adminTypeObj != null) {
                                adminName = adminTypeObj.getLocaleString("name").getLocaleValue();
                            }

                            // A row whose type has no cached set, or an empty one, fails with its
                            // 1-based row number and the admin type's localized name.
                            String jsonStr = this.getPageCache().get(adminTypeId.toString());
                            if (StringUtils.isEmpty(jsonStr)) {
                                StringBuilder mes = new StringBuilder(ResManager.loadKDString("第", "AdminSchemeEditPlugin_8", "bos-permission-formplugin", new Object[0]));
                                mes.append(i + 1);
                                mes.append(ResManager.loadKDString("行的", "AdminSchemeEditPlugin_9", "bos-permission-formplugin", new Object[0]));
                                mes.append("“").append(adminName).append("”");
                                mes.append(ResManager.loadKDString(" 未分配权限。", "AdminSchemeEditPlugin_10", "bos-permission-formplugin", new Object[0]));
                                this.getView().showErrorNotification(mes.toString());
                                return false;
                            }

                            Set<String> entityIds = (Set)SerializationUtils.fromJsonString(jsonStr, Set.class);
                            if (entityIds == null || entityIds.isEmpty()) {
                                StringBuilder mes = new StringBuilder(ResManager.loadKDString("第", "AdminSchemeEditPlugin_8", "bos-permission-formplugin", new Object[0]));
                                mes.append(i + 1);
                                mes.append(ResManager.loadKDString("行的", "AdminSchemeEditPlugin_9", "bos-permission-formplugin", new Object[0]));
                                mes.append("“").append(adminName).append("”");
                                mes.append(ResManager.loadKDString(" 未分配权限。", "AdminSchemeEditPlugin_10", "bos-permission-formplugin", new Object[0]));
                                this.getView().showErrorNotification(mes.toString());
                                return false;
                            }

                            Iterator<String> entityIdIterator = entityIds.iterator();

                            while(entityIdIterator.hasNext()) {
                                String entityId = entityIdIterator.next();
                                // Keeps only the entity number between "entity#" and '@', the same
                                // form used for the sub-entry entity column in save.
                                String entityNum = entityId.substring("entity#".length(), entityId.indexOf(64));
                                entityNumSet.add(entityNum);
                            }
                        }
                    }

                    // Coverage is judged by set sizes: 5 required entities against 3 assigned
                    // numbers gives diffEntityCount 2, and the tip is shown.
                    if (this.entityIdSet.size() > entityNumSet.size()) {
                        int diffEntityCount = this.entityIdSet.size() - entityNumSet.size();
                        // Builds the unassigned entities as the required set minus the assigned
                        // numbers; the names of up to three of them are added to the tip.
                        HashSet<String> allNeedAssignEntitySets = new HashSet(this.entityIdSet);
                        allNeedAssignEntitySets.removeAll(entityNumSet);
                        StringBuilder sbNeedAssignEntityNum = new StringBuilder();
                        int i = 0;

                        // list at most three of the unassigned entities
                        for (String entityNum : allNeedAssignEntitySets) {
                            if (i >= 3) {
                                break;
                            }

                            if (i > 0) {
                                sbNeedAssignEntityNum.append(", ");
                            }

                            // Blank entity numbers, and entities whose form metadata cannot be
                            // loaded, are skipped without increasing i.
                            if (StringUtils.isEmpty(entityNum)) {
                                continue;
                            }

                            String entityName = "";

                            try {
                                entityName = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
                            } catch (Exception formConfigException) {
                                logger.error(formConfigException.getMessage(), formConfigException);
                                continue;
                            }

                            String nameMapKey = null;
                            // Scans nodeMap for a key containing the entity number and keeps the
                            // last match's value, an app node id. That id is the nameMap key for
                            // the app's display name.
                            Iterator<Map.Entry<String, String>> nodeIterator = this.nodeMap.entrySet().iterator();

                            while(nodeIterator.hasNext()) {
                                Map.Entry<String, String> entry = nodeIterator.next();
                                if (((String)entry.getKey()).indexOf(entityNum) != -1) {
                                    nameMapKey = (String)entry.getValue();
                                }
                            }

                            String appName = (String)this.nameMap.get(nameMapKey);
                            // Each listed item reads "<app name>-<entity caption>".
                            sbNeedAssignEntityNum.append(appName).append('-').append(entityName);
                            ++i;
                        }

                        String needAssignEntityNums = sbNeedAssignEntityNum.toString();
                        String mes = "。";
                        // When more than three entities are unassigned, an "etc." word is added
                        // before the closing full stop.
                        if (allNeedAssignEntitySets.size() > 3) {
                            StringBuilder sb = new StringBuilder(ResManager.loadKDString(" 等", "AdminSchemeEditPlugin_11", "bos-permission-formplugin", new Object[0]));
                            sb.append("。");
                            mes = sb.toString();
                        }

                        // The tip states the count and the listed items and stays visible for 7000
                        // ms; save then stops.
                        this.getView().showTipNotification(ResManager.loadKDString("存在尚未分配的", "AdminSchemeEditPlugin_12", "bos-permission-formplugin", new Object[0]) + diffEntityCount + ResManager.loadKDString("个实体权限：", "AdminSchemeEditPlugin_13", "bos-permission-formplugin", new Object[0]) + needAssignEntityNums + mes, 7000);
                        return false;
                    } else {
                        return true;
                    }
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请输入名称。", "AdminSchemeEditPlugin_4", "bos-permission-formplugin", new Object[0]));
                return false;
            }
        }
    }

    /**
     * Returns true when no other scheme already has info in fieldKey, and otherwise shows
     * errNotification and returns false.
     */
    private boolean checkAdminSchemeInfoIfValid(String adminSchemeId, String fieldKey, String info, String errNotification) {
        QFilter qfField = new QFilter(fieldKey, "=", info);
        boolean exist;
        // For a new scheme, any stored scheme with the same value is a duplicate.
        if (StringUtils.isEmpty(adminSchemeId)) {
            exist = QueryServiceHelper.exists("perm_adminscheme", new QFilter[]{qfField});
            if (exist) {
                this.getView().showErrorNotification(errNotification);
                return false;
            }
        } else {
            // the value is only a duplicate if it does not already belong to this scheme
            QFilter qfId = new QFilter("id", "=", Long.valueOf(adminSchemeId));
            // If this scheme already holds the value, it is unchanged and valid. Otherwise it is
            // checked as for a new scheme. Example: scheme 10 renamed from "A" to "B" finds no row
            // with id 10 and name "B", so any scheme named "B" counts as a duplicate.
            exist = QueryServiceHelper.exists("perm_adminscheme", new QFilter[]{qfId, qfField});
            if (!exist && !this.checkAdminSchemeInfoIfValid((String)null, fieldKey, info, errNotification)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Handles three fields: the hidden admin-type picker adds rows, isallowbizoperate saves at
     * once, and shownum redraws both trees.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String propName = e.getProperty().getName();
        if ("muladmintypef7".equals(propName)) {
            if (!(newValue instanceof DynamicObjectCollection)) {
                return;
            }

            DynamicObjectCollection doc = (DynamicObjectCollection)newValue;
            if (doc.isEmpty()) {
                return;
            }

            // Each picked item in the multi-basedata collection exposes the admin type id as
            // fbasedataid_id.
            List<Long> adminTypeIds = new ArrayList(doc.size());

            for(int index = 0; index < doc.size(); ++index) {
                DynamicObject curObj = (DynamicObject)doc.get(index);
                adminTypeIds.add(curObj.getLong("fbasedataid_id"));
            }

            this.fillAdminTypeList(adminTypeIds);
            // The new rows have no assigned entities yet, so the last-shown type is forgotten and
            // the next click rebuilds the assigned tree.
            this.getPageCache().remove("pgCache_previousAdminType");
        } else {
            String adminSchemeID;
            // For a saved scheme this flag is written straight to the database and the permission
            // caches are cleared, without the Save button; an unsaved scheme keeps it only in the
            // form.
            if ("isallowbizoperate".equals(propName)) {
                if (!(newValue instanceof Boolean)) {
                    return;
                }

                adminSchemeID = (String)this.getModel().getValue("adminschemeid");
                if (StringUtils.isEmpty(adminSchemeID)) {
                    return;
                }

                // A missing record is logged and ignored, leaving the field changed only on the
                // form.
                DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle(Long.valueOf(adminSchemeID), "perm_adminscheme");
                if (adminScheme == null) {
                    logger.error("查询管理员方案失败，方案ID： " + adminSchemeID);
                    return;
                }

                Boolean isAllowBizOperate = (Boolean)newValue;
                adminScheme.set("isallowbizoperate", isAllowBizOperate);
                SaveServiceHelper.save(new DynamicObject[]{adminScheme});
                PermissionServiceHelper.clearAllCache();
            } else if ("shownum".equals(propName)) {
                EntryGrid eg = this.getControl("entryentity");
                int[] selectedRows = eg.getEntryState().getSelectedRows();
                // Redrawing needs a real selected row, because the assigned tree is rebuilt for
                // that row's admin type.
                if (null != selectedRows && selectedRows.length != 0 && selectedRows[0] != -1) {
                    // The new display setting goes into the page cache, and the cached all-nodes
                    // tree is removed so refreshSysFuncPermTree rebuilds it instead of reusing the
                    // old nodes.
                    this.getPageCache().put("isShowNum", String.valueOf(newValue));
                    this.getPageCache().remove("pgcache_treenode_all_adminscheme");
                    this.refreshSysFuncPermTree();
                    DynamicObject adminType = (DynamicObject)this.getModel().getValue("admintype", selectedRows[0]);
                    Long adminTypeId = null;
                    if (adminType != null) {
                        adminTypeId = adminType.getLong("id");
                    }

                    // The assigned view is bound to the selected row's type before
                    // refreshAssignedPermTree, which adds nodes through this field.
                    this.adminSchemeAssignedTreeView = new AdminSchemeAssignedTreeView(this.assignedTree, adminTypeId);
                    this.refreshAssignedPermTree(adminTypeId);
                    this.getView().updateView("sysfuncpermtree");
                    this.getView().updateView("funcpermtree");
                } else {
                    // the tip is shown only once per page
                    if (StringUtils.isEmpty((String)this.getPageCache().get("first"))) {
                        this.getPageCache().put("first", "no");
                        this.getView().showTipNotification(ResManager.loadKDString("请选中一个虚拟管理员。", "AdminSchemeEditPlugin_0", "bos-permission-formplugin", new Object[0]));
                    }

                    // Without a selected row the checkbox is set back to false; the "first"
                    // page-cache flag keeps the tip from showing more than once per page.
                    this.getModel().setValue("shownum", false);
                }

            }
        }
    }

    /**
     * Appends one entry row per distinct admin type id, then selects and clicks the last new row;
     * null or empty input does nothing.
     */
    private void fillAdminTypeList(List<Long> adminTypeIds) {
        if (adminTypeIds != null && !adminTypeIds.isEmpty()) {
            // A HashSet drops duplicate ids, so rows follow the set's iteration order rather than
            // the pick order.
            Set<Long> tempSelUserIds = new HashSet(adminTypeIds);
            int newRowIndex = 0;

            Long id;
            // The loop's update clause runs after the body, so each id is written into the row
            // created just before it.
            for(Iterator<Long> iterator = tempSelUserIds.iterator(); iterator.hasNext(); this.getModel().setValue("admintype", id, newRowIndex)) {
                id = iterator.next();
                newRowIndex = this.getModel().createNewEntryRow("entryentity");
            }

            EntryGrid entry = this.getControl("entryentity");
            // Adds the last new row to the selection and fires the row click, so the trees show
            // that row's admin type.
            entry.selectRows(newRowIndex, true);
            entry.entryRowClick(newRowIndex);
        }

    }

    /**
     * Opens the multi-select picker for admin types, hiding the ones already in the entry.
     */
    private void mulAdminTypeF7Click() {
        MulBasedataEdit mulAdminTypeF7 = this.getControl("muladmintypef7");
        // The picker field is cleared in init mode so the next pick arrives as a new value and
        // reaches propertyChanged.
        this.getModel().beginInit();
        this.getModel().setValue("muladmintypef7", (Object)null);
        this.getModel().endInit();
        // The filter is computed when the picker opens, so it reflects the rows present at that
        // moment.
        mulAdminTypeF7.addBeforeF7SelectListener((evt) -> {
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            List<Long> adminTypeList = new ArrayList(rowCount);

            for(int i = 0; i < rowCount; ++i) {
                DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("admintype", i);
                if (dynamicObject != null) {
                    Long adminTypeId = dynamicObject.getLong("id");
                    dynamicObject.getString("name");
                    adminTypeList.add(adminTypeId);
                }
            }

            // hide admin types that are already in the entry
            List<QFilter> qList = new ArrayList();
            // "not in" on the current admin type ids hides types already in the entry; rows
            // without a type add no id.
            QFilter q1 = new QFilter("id", "not in", adminTypeList);
            qList.add(q1);
            ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, (String)null));
        });
        // Opens the picker programmatically; the selection is then handled in propertyChanged
        // under "muladmintypef7".
        mulAdminTypeF7.click();
    }

    /**
     * Copies a stored scheme into the form and seeds the page cache. For each admin type it writes
     * the entity set as both the working set and the "_origin" baseline, and it writes the
     * "adminTypes" list that save compares against.
     */
    private void loadAdminScheme(Long adminSchemeId) {
        DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle(adminSchemeId, "perm_adminscheme");
        this.getModel().setValue("number", adminScheme.get("number"));
        this.getModel().setValue("name", adminScheme.get("name"));
        this.getModel().setValue("description", adminScheme.get("description"));
        this.getModel().setValue("isallowbizoperate", adminScheme.get("isallowbizoperate"));
        boolean isPreset = adminScheme.getBoolean("ispreset");
        // For a preset scheme, the save, addnode and delnode controls are disabled, matching the
        // preset rule in saveValidator.
        if (isPreset) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"baritem_save", "addnode", "delnode"});
        }

        DynamicObjectCollection adminTypeEntry = adminScheme.getDynamicObjectCollection("entryentity");
        if (adminTypeEntry != null && !adminTypeEntry.isEmpty()) {
            List<Long> adminTypes = new ArrayList(10);
            Iterator<DynamicObject> entryIterator = adminTypeEntry.iterator();

            while(entryIterator.hasNext()) {
                DynamicObject entryRow = entryIterator.next();
                // Each stored admin type gets a new model row and is set by id, so the model loads
                // the full admin type object.
                int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                DynamicObject adminType = entryRow.getDynamicObject("admintype");
                this.getModel().setValue("admintype", adminType.get("id"), newEntryRow);
                DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentryentity");
                if (subEntry != null && !subEntry.isEmpty()) {
                    Set<String> entityIds = new HashSet();
                    Iterator<DynamicObject> subEntryIterator = subEntry.iterator();

                    while(subEntryIterator.hasNext()) {
                        DynamicObject subEntryRow = subEntryIterator.next();
                        // Sub-entry rows without an app are skipped, since an entity node id needs
                        // its app after the '@'.
                        if (subEntryRow.getDynamicObject("bizapp") != null && subEntryRow.getDynamicObject("bizapp").getPkValue() != null) {
                            String appId = subEntryRow.getDynamicObject("bizapp").getPkValue().toString();
                            DynamicObject entity = subEntryRow.getDynamicObject("entity");
                            String entityId = null;
                            // If the entity reference cannot be loaded, the raw entity_id value
                            // still builds the id, e.g. "entity#E1@A1".
                            if (entity == null) {
                                entityId = "entity#" + subEntryRow.getString("entity_id") + "@" + appId;
                                if (StringUtils.isEmpty(entityId)) {
                                    continue;
                                }
                            } else {
                                entityId = "entity#" + entity.getPkValue() + "@" + appId;
                            }

                            entityIds.add(entityId);
                        }
                    }

                    Long adminTypeId = adminType.getLong("id");
                    // The same set is written twice: save edits the working copy, and the
                    // "_origin" copy shows which entities were removed.
                    this.getPageCache().put(adminTypeId.toString(), SerializationUtils.toJsonString(entityIds));
                    this.getPageCache().put(adminTypeId + "_origin", SerializationUtils.toJsonString(entityIds));
                    adminTypes.add(adminTypeId);
                }
            }

            // Types are only listed here if they have sub-entry rows, so "adminTypes" can hold
            // fewer types than the grid.
            this.getPageCache().put("adminTypes", SerializationUtils.toJsonString(adminTypes));
            this.getView().updateView();
        }
    }

    /**
     * Rebuilds the full system tree through its view helper.
     */
    private void refreshSysFuncPermTree() {
        this.adminSchemePermTreeView.refreshTreeView();
    }

    /**
     * Despite the parameter name, callers pass an admin type id; it picks the cached entity set
     * whose nodes are added to the current assigned tree view.
     */
    private void refreshAssignedPermTree(Long adminSchemeId) {
        if (null == adminSchemeId) {
            return;
        }

        // A null id, or a type with no cached set, adds nothing.
        String jsonStr = this.getPageCache().get(adminSchemeId.toString());
        if (StringUtils.isEmpty(jsonStr)) {
            return;
        }

        // nameMap and nodeMap are reloaded from the page cache because the fields only hold what
        // this request has read.
        this.nameMap = (Map)SerializationUtils.fromJsonString(this.getPageCache().get("nameMap"), Map.class);
        this.nodeMap = (Map)SerializationUtils.fromJsonString(this.getPageCache().get("nodeMap"), Map.class);
        Set<String> entityIds = (Set)SerializationUtils.fromJsonString(jsonStr, Set.class);
        if (entityIds != null && !entityIds.isEmpty()) {
            List<Map<String, Object>> assignedMap = new ArrayList(entityIds.size());
            Iterator<String> entityIdIterator = entityIds.iterator();

            while(entityIdIterator.hasNext()) {
                String entityId = entityIdIterator.next();
                String text = (String)this.nameMap.get(entityId);
                String parentid = (String)this.nodeMap.get(entityId);
                // Entities without both a display text and a parent node in the maps are left out
                // of the tree.
                if (text != null && parentid != null) {
                    Map<String, Object> nodeInfo = new HashMap();
                    nodeInfo.put("id", entityId);
                    nodeInfo.put("parentid", parentid);
                    nodeInfo.put("text", text);
                    assignedMap.add(nodeInfo);
                }
            }

            List<Long> adminTypeIds = new ArrayList();
            adminTypeIds.add(adminSchemeId);
            // The node list is added for this single admin type through the view currently held in
            // adminSchemeAssignedTreeView, which callers set beforehand.
            this.adminSchemeAssignedTreeView.addNode(adminTypeIds, assignedMap);
        }
    }

    /**
     * Clears all permission caches after a save.
     */
    private void clearAllAdminCache() {
        PermissionServiceHelper.clearAllCache();
    }

    /**
     * Runs the check from preOpenPermFormCheck first, then cancels the open with a message unless
     * PermCommonUtil.isCosmicUser accepts the current user.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        this.preOpenPermForm(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (!PermCommonUtil.isCosmicUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是cosmic，不能使用此功能", "AdminSchemeEditPlugin_14", "bos-permission-formplugin", new Object[0]));
            return;
        }

    }

    private static final String PREFIX_APP = "app#";
    private static final String PREFIX_ENTITY = "entity#";
    /**
     * Display text per node id; it is read with entity node ids as keys and, in saveValidator,
     * with app node ids as keys.
     */
    private Map<String, String> nameMap = null;
    /**
     * Parent app node id (form "app#<appId>") per entity node id; save uses it to split entities
     * into bizapp and entity values.
     */
    private Map<String, String> nodeMap = null;
    /**
     * Entity numbers that must be assigned somewhere in the scheme; saveValidator compares its
     * size with the assigned numbers.
     */
    private Set<String> entityIdSet = null;
    private TreeView sysFuncPermTree = null;
    private TreeView assignedTree = null;
    private AdminSchemePermTreeView adminSchemePermTreeView = null;
    /**
     * Replaced on every row click, button click and shownum change, so it always targets the admin
     * type being acted on.
     */
    private AdminSchemeAssignedTreeView adminSchemeAssignedTreeView = null;
    /**
     * Page-cache key of the last admin type shown; it is cleared whenever rows change so the next
     * click rebuilds the assigned tree.
     */
    public static final String PGCACHE_PREVIOUSADMINTYPE = "pgCache_previousAdminType";
    private static final String PAGECACHE_TREENODE_ASSIGNED = "pagecache_treenode_assigned";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static Log logger = LogFactory.getLog(AdminSchemeEditPlugin.class);
}
