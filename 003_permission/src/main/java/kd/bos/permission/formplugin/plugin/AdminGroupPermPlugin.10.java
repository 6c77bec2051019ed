package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin for an administrator group's permissions: system, business unit, administrative
 * organization and app tabs. Trees are loaded per tab, pending changes and tree state are kept in
 * the page cache, and everything is written in one save.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener,
        TabSelectListener {

    private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);

    /**
     * Lazily loads the children of one tree node from the cached org list. View type "15" is the
     * business unit tree and "01" the administrative organization tree. For any other type the
     * cache key is null, so the list comes from the query.
     */
    private void commonQueryTreeNodeChildren(TreeView tv, String nodeId, String orgViewType, Long adminGroupId,
                                             String treeRootCache, boolean isLeftTree, String treeNodeIdCheckedCache) {
        // A node id of "-1" loads nothing.
        if ("-1".equals(nodeId)) {
            return;
        }
        String orgDataCacheKey = null;
        String errorMsgNotInView = null;
        String errorMsgNotInView2 = null;
        boolean isBizTree = false;
        if (orgViewType.equals("15")) {
            orgDataCacheKey = adminGroupId + "_current_BizDatas";
            errorMsgNotInView = ResManager.loadKDString("该业务单元不在视图中。",
                    "AdminGroupPermPlugin_30", "bos-permission-formplugin");
            errorMsgNotInView2 = ResManager.loadKDString("部分业务单元不在视图中。",
                    "AdminGroupPermPlugin_12", "bos-permission-formplugin");
            isBizTree = true;
        } else if (orgViewType.equals("01")) {
            orgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            errorMsgNotInView = ResManager.loadKDString("该行政组织不在视图中。",
                    "AdminGroupPermPlugin_31", "bos-permission-formplugin");
            errorMsgNotInView2 = ResManager.loadKDString("部分行政组织不在视图中。",
                    "AdminGroupPermPlugin_13", "bos-permission-formplugin");
        }

        String orgDataStr = getPageCache().get(orgDataCacheKey);
        List<String> orgData;
        // An empty JSON list counts as uncached, so the org data is queried again on every
        // expansion until it is non-empty.
        if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgData = this.queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, isLeftTree);
        }
        // 查询组织数据
        Map<String, Object> checkedNodeLongInfo = OrgServiceHelper.getOrgLongProperty(orgViewType,
                Long.parseLong(nodeId));
        /* longnumber */
        String checkedNodeLongNumber = (String) checkedNodeLongInfo.get("number");
        // Without a long number no child can be matched, so a tip naming the org id is shown and
        // nothing is added to the tree.
        if (checkedNodeLongNumber == null) {
            StringBuilder mes = new StringBuilder(errorMsgNotInView).append(
                    ResManager.loadKDString("请修复组织数据[orgId:%s]。", "AdminGroupPermPlugin_32", "bos-permission-formplugin",
                            nodeId));
            getView().showTipNotification(mes.toString(), 7000);
            return;
        }
        checkedNodeLongNumber = checkedNodeLongNumber.replace('!', ' ');
        TreeNode treeRootNodeCache =
                SerializationUtils.fromJsonString(getPageCache().get(treeRootCache), TreeNode.class);
        TreeNode parentTreeNode = treeRootNodeCache.getTreeNode(nodeId, 100);
        int size = orgData.size();
        int i = 0;
        List<TreeNode> nodes = new ArrayList<>(10);
        String lastLongNumber = "_";
        for (String data : orgData) {
            String[] orgDataArr = data.split("_split_");
            String orgName = orgDataArr[1];
            // An entry is expected as at least five "_split_" parts: id, name, long number and a
            // flag, which marks a legal-entity icon on the business unit tree. Shorter entries are
            // skipped.
            if (orgDataArr.length < 5) {
                i++;
                continue;
            }
            String orgLongNumber = orgDataArr[2];
            if (null == orgLongNumber || orgName == null) {
                this.getView().showTipNotification(errorMsgNotInView2, 7000);
                i++;
                continue;
            }
            // Only descendants of the expanded node pass this check, never the node itself. The
            // expanded node's long number had '!' replaced by a space above, so prefixes are
            // compared segment by segment with a space separator.
            if (orgLongNumber.equals(checkedNodeLongNumber) || !orgLongNumber.startsWith(checkedNodeLongNumber + " ")) {
                i++;
                continue;
            }
            // Skips entries that lie under the child added last, so only direct children are
            // added. This works only if orgData is sorted by long number, so that descendants
            // follow their ancestor. Example: expanding "A!B" (compared as "A B") over "A B C", "A
            // B C D", "A B E" adds "A B C" and "A B E" and skips "A B C D".
            if (orgLongNumber.startsWith(lastLongNumber + " ") || orgLongNumber.equals(lastLongNumber)) {
                i++;
                continue;
            }
            TreeNode node = new TreeNode();
            node.setParentid(nodeId);
            // A node gets an empty child list, and so shows as expandable, only when the next
            // entry in the sorted list lies under it. The last entry never gets one.
            if (i + 1 < size) {
                String nextOrg = orgData.get(i + 1);
                String[] orgDataArrNext = nextOrg.split("_split_");
                if (orgDataArrNext.length < 5) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (nextLongNumber.startsWith(orgLongNumber + " ")) {
                    node.setChildren(new ArrayList<>());
                }
            }

            node.setId(orgDataArr[0]);
            node.setText(orgDataArr[1]);
            node.setLongNumber(orgDataArr[2]);
            if (isBizTree) {
                if (Boolean.parseBoolean(orgDataArr[3])) {
                    node.setIcon("kdfont kdfont-faren");
                }
            }

            nodes.add(node);
            lastLongNumber = orgLongNumber;
            i++;
        }
        tv.addNodes(nodes);
        String treeNodeIdCheckedJson = getPageCache().get(treeNodeIdCheckedCache);
        Set<String> ids = new HashSet<>(1000);
        if (StringUtils.isNotEmpty(treeNodeIdCheckedJson)) {
            ids = SerializationUtils.fromJsonString(treeNodeIdCheckedJson, Set.class);
        }
        List<TreeNode> needCheckChildren = new ArrayList<>(10);
        for (TreeNode node : nodes) {
            // Children whose ids are in the cached checked set are shown checked as soon as they
            // are loaded.
            if (ids.contains(node.getId())) {
                node.setCheckable(true);
                needCheckChildren.add(node);
            }
        }
        tv.checkNodes(needCheckChildren);
        // New children are appended to the cached tree as well, so a later expansion of one of
        // them can find it through getTreeNode on the cached root.
        if (!CollectionUtils.isEmpty(nodes)) { /* 非空的，插入树节点缓存 */
            if (parentTreeNode.getChildren() == null) {
                parentTreeNode.setChildren(new ArrayList<>(10));
            }
            parentTreeNode.getChildren().addAll(nodes);
            getPageCache().put(treeRootCache, SerializationUtils.toJsonString(treeRootNodeCache));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {

        // Each tab's trees are built once per page. The loaded flag stops a rebuild on reselection
        // and is not cleared by save.
        String tabKey = evt.getTabKey();
        if ("tabpage_sys".equals(tabKey)) {
            return;
        }
        String currentGroupInfo = this.getPageCache().get("current_group_info");
        // current_group_info holds "groupId_parentId_level". The system tab returns before it is
        // parsed.
        String[] info = currentGroupInfo.split("_");
        Long adminGroupId = Long.parseLong(info[0]);
        Long adminGroupParentId = Long.parseLong(info[1]);
        Long level = Long.parseLong(info[2]);

        if ("tabpage_bizunit".equals(tabKey)) {
            String treeLoaded = this.getPageCache().get("tree_bizunit_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            this.initUnitTree("15", adminGroupParentId, level);
            this.buildSelectedOrgTree(adminGroupId, "15", level);
            this.getPageCache().put("tree_bizunit_loaded", "true");
        } else if ("tabpage_adminorg".equals(tabKey)) {
            String treeLoaded = this.getPageCache().get("tree_adminorg_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            this.initUnitTree("01", adminGroupParentId, level);
            this.buildSelectedOrgTree(adminGroupId, "01", level);
            // Extra users are loaded together with the administrative organization tab.
            this.loadExtraUser(adminGroupId);
            this.getPageCache().put("tree_adminorg_loaded", "true");
        } else if ("tabpage_app".equals(tabKey)) {
            String treeLoaded = this.getPageCache().get("tree_app_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            this.initAppTree(adminGroupParentId, level);
            this.buildSelectedAppTree(adminGroupId, level);
            this.getPageCache().put("tree_app_loaded", "true");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 用的是哪个开关
        if ("shownum".equals(propName)) {
            this.getView().showLoading(
                    new LocaleString(ResManager.loadKDString("正在加载...", "AdminGroupPermPlugin_33", "bos-permission-formplugin")));

            IPageCache pageCache = this.getPageCache();
            pageCache.put("shownum", newValue + "");
            /* 弹出页面参数 */
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // This branch takes group id and level from the form's custom parameters, while the
            // app switch below uses current_group_info.
            String adminGroupStr = (String) customParams.get("adminGroupId");
            String levelStr = (String) customParams.get("level");
            long adminGroupId = Long.parseLong(adminGroupStr);
            long level = Long.parseLong(levelStr);
            // Only when the switch is turned off are the cached system tree roots dropped before
            // rebuilding. When it is turned on, the cached roots are passed to the rebuild.
            if ("false".equals(newValue.toString())) {
                pageCache.remove("sysTreeLeftRoot");
            }
            this.initSysLeftTree(adminGroupId, level);
            if ("false".equals(newValue.toString())) {
                pageCache.remove("sysTreeRightRoot");
            }
            this.initSysRightTree(adminGroupId, level);
            this.getView().hideLoading();
        } else if ("appshownum".equals(propName)) {
            IPageCache pageCache = this.getPageCache();
            pageCache.put("appshownum", newValue + "");
            String currentGroupInfo = this.getPageCache().get("current_group_info");
            String[] info = currentGroupInfo.split("_");
            Long adminGroupId = Long.parseLong(info[0]);
            Long adminGroupParentId = Long.parseLong(info[1]);
            Long level = Long.parseLong(info[2]);
            this.initAppTree(adminGroupParentId, level);
            this.buildSelectedAppTree(adminGroupId, level);
        }
    }

    private void save() {
        // Everything runs in a new transaction. Any exception, including one thrown while
        // rebuilding a tree, rolls back every section saved before it.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DynamicObject currentAdminGroup = (DynamicObject) this.getModel().getValue("usergroup");
                Long adminGroupId = currentAdminGroup.getLong("id");
                long level = currentAdminGroup.getLong("level");
                String longNumber = currentAdminGroup.getString("longnumber");
                // Loads the current group and its descendants, whose long numbers start with this
                // one's. The list therefore always has at least one element.
                DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id",
                        new QFilter[]{new QFilter("longNumber", "like", longNumber + "%")});
                List<Long> adminGroupIds = new ArrayList<>(10);
                for (DynamicObject adminGroup : adminGroups) {
                    adminGroupIds.add(adminGroup.getLong("id"));
                }
                IPageCache pageCache = this.getPageCache();

                // Each section saves only when its change flag is set. Its tree cache is dropped
                // before the rebuild, so the rebuild reads the saved data instead of the cached
                // data.
                String sys_change = pageCache.get("sys_change");
                if (StringUtils.isNotEmpty(sys_change)) {
                    this.saveSysPerm(adminGroupId, adminGroupIds);
                    pageCache.remove("sysTreeRightRoot");
                    this.initSysRightTree(adminGroupId, level);
                }

                String biz_change = pageCache.get("biz_change");
                if (StringUtils.isNotEmpty(biz_change)) {
                    this.saveUnit("15", adminGroupId, adminGroupIds);
                    pageCache.remove("orgTreeRightRoot");
                    pageCache.remove(adminGroupId + "_current_BizDatas");
                    this.buildSelectedOrgTree(adminGroupId, "15", level);
                }

                String admin_change = pageCache.get("admin_change");
                if (StringUtils.isNotEmpty(admin_change)) {
                    this.saveUnit("01", adminGroupId, adminGroupIds);
                    pageCache.remove("AdminOrgTreeRightRoot");
                    pageCache.remove(adminGroupId + "_current_AdminOrgDatas");
                    this.buildSelectedOrgTree(adminGroupId, "01", level);
                }

                String app_change = pageCache.get("app_change");
                if (StringUtils.isNotEmpty(app_change)) {
                    this.saveApp(adminGroupId, adminGroupIds);
                    pageCache.remove("Current_AppData");
                    this.buildSelectedAppTree(adminGroupId, level);
                }

                String extraUser_change = pageCache.get("extraUser_change");
                if (StringUtils.isNotEmpty(extraUser_change)) {
                    this.saveExtraUser(adminGroupId);
                    this.loadExtraUser(adminGroupId);
                }

                // Cache entries are cleared only after every section has saved and reloaded.
                this.removeCache();

                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "AdminGroupPermPlugin_34", "bos-permission-formplugin"),
                        2000);
            } catch (Exception e) {
                logger.error("管理员权限配置保存失败," + e.getMessage(), e);
                txHandle.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "AdminGroupPermPlugin_35", "bos-permission-formplugin"));
            }
        }
    }

    private void saveExtraUser(Long adminGroupId) {
        IPageCache pageCache = this.getPageCache();
        String user_add_set = pageCache.get("user_add_ids");
        String user_del_set = pageCache.get("user_del_ids");
        Set<String> originUser = SerializationUtils.fromJsonString(pageCache.get("Origin_ExtraUser"), Set.class);
        // 批量删除
        if (StringUtils.isNotEmpty(user_del_set)) {
            Set<String> delUsersStr = SerializationUtils.fromJsonString(user_del_set, Set.class);
            // Only users both in the original set and marked for deletion are deleted. Deletion
            // affects only the current group, not its subgroups.
            Set<String> delUsers = new HashSet<>(originUser);
            delUsers.retainAll(delUsersStr);
            Set<Long> delUserIds = delUsers.stream().map(Long::parseLong).collect(Collectors.toSet());
            if (delUserIds.size() > 0) {
                DeleteServiceHelper.delete("perm_admingroupadduser",
                        new QFilter[]{new QFilter("usergroup", "in", adminGroupId).and("user", "in", delUserIds)});
            }
        }

        // 批量新增
        if (StringUtils.isNotEmpty(user_add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupadduser");
            Set<String> addUsers = SerializationUtils.fromJsonString(user_add_set, Set.class);
            // 过滤掉已存在的数据
            addUsers.removeAll(originUser);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String userId : addUsers) {
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", adminGroupId);
                dynamicObject.set("user", Long.parseLong(userId));
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }

    }

    private void saveApp(Long adminGroupId, List<Long> adminGroupIds) {
        IPageCache pageCache = this.getPageCache();
        String app_add_set = pageCache.get("app_add_ids");
        String app_del_set = pageCache.get("app_del_ids");
        Set<String> originApp = SerializationUtils.fromJsonString(pageCache.get("Origin_AppData"), Set.class);
        // 批量删除
        if (StringUtils.isNotEmpty(app_del_set)) {
            Set<String> appFilter = new HashSet<>(16);
            Set<String> delApps = SerializationUtils.fromJsonString(app_del_set, Set.class);
            for (String app : delApps) {
                // Each entry is "x|appId", and only the part after '|' is used as the app id.
                String[] info = app.split("\\|");
                appFilter.add(info[1]);
            }
            if (appFilter.size() > 0) {
                // Deletes reach the current group and every subgroup. Adds below go only to the
                // current group.
                DeleteServiceHelper.delete("perm_admingroupapp",
                        new QFilter[]{new QFilter("usergroup", "in", adminGroupIds).and("app", "in", appFilter)});
            }
        }

        // 批量新增
        if (StringUtils.isNotEmpty(app_add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupapp");
            Set<String> addApps = SerializationUtils.fromJsonString(app_add_set, Set.class);
            // 过滤掉已存在的数据
            addApps.removeAll(originApp);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String app : addApps) {
                String[] info = app.split("\\|");
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", adminGroupId);
                dynamicObject.set("app", info[1]);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }
        // Excess cleanup runs only when the group has subgroups. When any group is reported, the
        // returned apps are deleted across the whole subtree.
        if (adminGroupIds.size() > 1) {
            /* 清理超出的 */
            Map<String, Object> excessData = AdminGroupService.getExcessData(4, adminGroupId, adminGroupIds);
            Set<Long> groupFilter = (Set<Long>) excessData.get("key_group");
            if (!CollectionUtils.isEmpty(groupFilter)) {
                Set<String> appFilter = (Set<String>) excessData.get("key_bizapp");
                DeleteServiceHelper.delete("perm_admingroupapp",
                        new QFilter[]{new QFilter("usergroup", "in", adminGroupIds).and("app", "in", appFilter)});
            }
        }
    }

    private void saveUnit(String viewType, Long adminGroupId, List<Long> subAdminGroups) {
        int excessType = 0;
        String meta;
        String originDataKey;
        String addKey;
        String delKey;
        // Any view type other than "15" is saved as administrative organizations.
        if ("15".equals(viewType)) {
            meta = "perm_admingroupbizunit";
            originDataKey = "_BizDatas";
            addKey = "biz_add_ids";
            delKey = "biz_del_ids";
            excessType = 2;
        } else {
            meta = "perm_admingrouporg";
            originDataKey = "_AdminOrgDatas";
            addKey = "admin_add_ids";
            delKey = "admin_del_ids";
            excessType = 3;
        }

        IPageCache pageCache = this.getPageCache();
        String add_set = pageCache.get(addKey);
        String del_set = pageCache.get(delKey);
        Set<String> originData =
                SerializationUtils.fromJsonString(pageCache.get(adminGroupId + originDataKey), Set.class);
        // Org ids already granted are the first "_split_" part of each cached origin entry. Adds
        // are filtered against them.
        Set<String> originOrg = originData.stream().map(x -> x.split("_split_")[0]).collect(Collectors.toSet());
        // 批量删除
        if (StringUtils.isNotEmpty(del_set)) {
            Set<Long> orgFilter = new HashSet<>(16);
            Set<String> delOrgs = SerializationUtils.fromJsonString(del_set, Set.class);
            for (String orgId : delOrgs) {
                orgFilter.add(Long.parseLong(orgId));
            }
            // Deletes apply to the current group and all its subgroups, while adds below go only
            // to the current group.
            if (orgFilter.size() > 0) {
                DeleteServiceHelper.delete(meta,
                        new QFilter[]{new QFilter("usergroup", "in", subAdminGroups).and("org", "in", orgFilter)});
            }
        }
        // 批量新增
        if (StringUtils.isNotEmpty(add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(meta);
            Set<String> addOrgs = SerializationUtils.fromJsonString(add_set, Set.class);
            // 过滤掉已存在的数据
            addOrgs.removeAll(originOrg);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String orgId : addOrgs) {
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", adminGroupId);
                dynamicObject.set("org", orgId);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }
        // Excess cleanup runs only when the group has subgroups. It deletes the reported orgs only
        // from the reported groups.
        if (subAdminGroups.size() > 1) {
            /* 清理超出的 */
            Map<String, Object> excessData = AdminGroupService.getExcessData(excessType, adminGroupId, subAdminGroups);
            Set<Long> groupFilter = (Set<Long>) excessData.get("key_group");
            if (!CollectionUtils.isEmpty(groupFilter)) {
                Set<Long> orgFilter = (Set<Long>) excessData.get("key_org");
                DeleteServiceHelper.delete(meta,
                        new QFilter[]{new QFilter("usergroup", "in", groupFilter).and("org", "in", orgFilter)});
            }
        }
    }
}
