package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.Comparator;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener,
        TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    private Map<String, String> bizUnitNodeMap;// 当前业务单元树-标识-信息的Map
    private Map<String, String> adminOrgNodeMap;// 当前行政组织树-标识-信息的Map

    @Override
    public void click(EventObject evt) {
        // 判断用户的管理员分组范围
        DynamicObject adminGroup = (DynamicObject) getModel().getValue("usergroup");
        Long adminGroupId = (Long) adminGroup.getLong("id");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String oriPageId = (String) customParams.get("oriPageId");
        // The permission check runs on every click, before the button key is read, so no action
        // below runs for a group the user may not manage.
        AdminGroupHelper.checkUserAdminGroupPerm(oriPageId, adminGroupId,
                ResManager.loadKDString("您无权访问该管理员组分组授权信息。", "AdminGroupPermPlugin_0", "bos-permission-formplugin", new Object[0]),
                OperationStatus.EDIT);
        // 获得分组级别
        Long level = (Long) adminGroup.getLong("level");

        Control c = (Control) evt.getSource();
        String ctrlKey = c.getKey();
        switch (ctrlKey) {
            // "15" selects business units and "01" selects administrative organizations. The same
            // pair is used by removeSelOrg, addOrg and the entry helpers.
            case "btn_addorg":// 增加业务单元
                addOrg(adminGroupId, level, "15");
                break;
            case "btn_deleteorg":// 删除业务单元
                removeSelOrg(adminGroupId, level, "15");
                break;
            case "btn_addadminorg":// 增加行政组织
                addOrg(adminGroupId, level, "01");
                break;
            case "btn_deleteadminorg":// 删除行政组织
                removeSelOrg(adminGroupId, level, "01");
                break;
            case "btn_addapp":// 增加应用
                addApp();
                break;
            case "btn_delapp":// 删除应用
                removeSelApp();
                break;
            case "btn_addsys":// 增加权限点
                addSys();
                break;
            case "btn_delsys":// 删除权限点
                removeSys();
                break;
            default:
                break;
        }
    }

    /**
     * 移除已选应用
     */
    private void removeSelApp() {
        TreeView tv = (TreeView) this.getControl("selectedapptree");
        // 获得选中节点
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“已选应用”节点。", "AdminGroupPermPlugin_17",
                    "bos-permission-formplugin", new Object[0]), Integer.valueOf(2000));
            return;
        }
        // 记录是否有修改
        IPageCache pageCache = this.getPageCache();
        // The dataChanged flag and the section flag are set before the caches change, so a later
        // save sees that this section was edited.
        this.getPageCache().put("dataChanged", "true");
        pageCache.put("app_change", "true");
        Set<String> removeIds = new HashSet<String>(16);
        int app;
        int cloud;
        String appSub;
        String cloudSub;
        for (String nodeId : checkedNodeIds) {
            // Only app leaves are taken. Cloud or other group nodes that are also checked are
            // skipped.
            if (!nodeId.startsWith("app#"))
                continue;
            // The id is expected as "app#<app>|<cloud>". The app part is cut between the last '#'
            // and the last '|', and the key is stored reversed as "<cloud>|<app>". For example,
            // "app#X|Y" becomes "Y|X". A '|' before the last '#' would make substring throw.
            app = nodeId.lastIndexOf('#');
            cloud = nodeId.lastIndexOf('|');
            appSub = nodeId.substring(app + 1, cloud);
            cloudSub = nodeId.substring(cloud + 1);
            removeIds.add(cloudSub + '|' + appSub);
        }

        // 维护缓存
        updateAddCache(removeIds, false, "app_add_ids");
        updateDelCache(removeIds, true, "app_del_ids");
        // 重新构造右侧应用树
        rebuildAppRightTree(false, removeIds);
        // 如果有下级组，给出提示
        this.hasNextGroupInfuenceTips();
    }

    /**
     * 添加待选应用
     */
    private void addApp() {
        TreeView tv = (TreeView) this.getControl("apptree");
        // 获得选中节点
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“待选应用”节点。", "AdminGroupPermPlugin_18",
                    "bos-permission-formplugin", new Object[0]), Integer.valueOf(2000));
            return;
        }
        IPageCache pageCache = this.getPageCache();
        getPageCache().put("dataChanged", "true");
        pageCache.put("app_change", "true");
        Set<String> addIds = new HashSet<String>(16);
        int app;
        int cloud;
        String appSub;
        String cloudSub;
        for (String nodeId : checkedNodeIds) {
            if (!nodeId.startsWith("app#"))
                continue;
            // The key is built the same way as in removeSelApp, "<cloud>|<app>", so adds and
            // removes refer to the same entries in Current_AppData and the id caches.
            app = nodeId.lastIndexOf('#');
            cloud = nodeId.lastIndexOf('|');
            appSub = nodeId.substring(app + 1, cloud);
            cloudSub = nodeId.substring(cloud + 1);
            addIds.add(cloudSub + '|' + appSub);
        }
        // 维护缓存
        updateAddCache(addIds, true, "app_add_ids");
        updateDelCache(addIds, false, "app_del_ids");
        // 重新构造右侧应用树
        rebuildAppRightTree(true, addIds);
        // 反选控制树
        tv.uncheckNodes(checkedNodeIds);
    }

    /**
     * 重新构造右侧应用树
     * 
     * @param isAdd
     *            是否为添加
     * @param apps
     *            变化的应用id
     */
    private void rebuildAppRightTree(boolean isAdd, Set<String> apps) {
        // 获得当前右侧的树应用树内容
        IPageCache pageCache = this.getPageCache();
        String appDataStr = pageCache.get("Current_AppData");
        Set<String> appData = new HashSet<String>(16);
        // A missing cache starts from an empty set, so the first add works without prior data.
        if (StringUtils.isNotEmpty(appDataStr))
            appData = SerializationUtils.fromJsonString(appDataStr, Set.class);
        if (isAdd)
            appData.addAll(apps);
        else
            appData.removeAll(apps);
        // 更新缓存信息
        pageCache.put("Current_AppData", SerializationUtils.toJsonString(appData));
        TreeView tv = (TreeView) this.getControl("selectedapptree");
        // The tree is cleared first. An empty selection then shows only the common placeholder
        // root instead of stale app nodes.
        tv.deleteAllNodes();
        if (appData.size() == 0) {
            TreeNode commonRightRootNode = this.getCommonRightRootNode();
            tv.addNode(commonRightRootNode);
        } else {
            //构造当前右侧应用树
            DynamicObject adminGroup = (DynamicObject) getModel().getValue("usergroup");
            Long adminGroupId = (Long) adminGroup.getLong("id");
            Long level = (Long) adminGroup.getLong("level");
            this.buildSelectedAppTree(adminGroupId, level);
        }
    }

    /**
     * 移除已选业务单元或者行政组织节点
     * 
     * @param adminGroupId
     *            管理员分组id
     * @param level
     *            管理员分组级别
     * @param viewType
     *            业务单元/行政组织标识
     */
    private void removeSelOrg(Long adminGroupId, Long level, String viewType) {
        String noticeMsg = null;
        String rightNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        String modelChangeKey = null;
        // Any viewType other than "15" is handled as administrative organization.
        if (viewType.equals("15")) {
            noticeMsg = ResManager.loadKDString("请先选择“已选业务单元”节点。", "AdminGroupPermPlugin_19",
                    "bos-permission-formplugin", new Object[0]);
            rightNodeIdCacheKey = "orgTreeRightNodeIds";
            toDelIdCacheKey = "biz_del_ids";
            toAddIdCacheKey = "biz_add_ids";
            modelChangeKey = "biz_change";
        } else {
            noticeMsg = ResManager.loadKDString("请先选择“已选行政组织”节点。", "AdminGroupPermPlugin_20",
                    "bos-permission-formplugin", new Object[0]);
            rightNodeIdCacheKey = "AdminOrgTreeRightNodeIds";
            toDelIdCacheKey = "admin_del_ids";
            toAddIdCacheKey = "admin_add_ids";
            modelChangeKey = "admin_change";
        }
        // Removal works on the right-tree node ids cached under this key, not on the tree's
        // checked state. An absent or empty cache means nothing is selected.
        String rightNodeIds = this.getPageCache().get(rightNodeIdCacheKey);
        if (StringUtils.isEmpty(rightNodeIds)) {
            getView().showTipNotification(noticeMsg);
            return;
        }
        Set<String> rightNodeIdSets = (Set<String>) SerializationUtils.fromJsonString(rightNodeIds, Set.class);
        if (rightNodeIdSets.size() == 0) {
            getView().showTipNotification(noticeMsg);
            return;
        }
        // 记录是否有修改
        this.getPageCache().put("dataChanged", "true");
        this.getPageCache().put(modelChangeKey, "true");
        // 刷新缓存
        updateAddCache(rightNodeIdSets, false, toAddIdCacheKey);
        updateDelCache(rightNodeIdSets, true, toDelIdCacheKey);

        // 移除条目
        this.deleteEntryByList(adminGroupId, rightNodeIdSets, viewType);
        // 构造树
        this.buildSelectedOrgTree(adminGroupId, viewType, level);
        // 清除缓存
        this.getPageCache().remove(rightNodeIdCacheKey);

        // 如果有下级组，给出提示
        this.hasNextGroupInfuenceTips();
    }

    /**
     * 是否有下级管理员分组提示
     */
    private void hasNextGroupInfuenceTips() {
        DynamicObject currentAdminGroup = (DynamicObject) this.getModel().getValue("usergroup");
        // With no group chosen, the method returns without a warning.
        if (null == currentAdminGroup)
            return;
        Long adminGroupId = (Long) currentAdminGroup.getLong("id");
        // The warning is shown when any admin group has this one as parent, because changes here
        // affect the groups under it.
        boolean exists = QueryServiceHelper.exists("perm_admingroup",
                new QFilter[] { new QFilter("parent", "=", adminGroupId) });
        if (exists) {
            getView().showTipNotification(
                    ResManager.loadKDString("存在下级管理员分组，授权内容调整会影响管辖的下级管理员分组。请谨慎操作。", "AdminGroupPermPlugin_21",
                            "bos-permission-formplugin", new Object[0]),

                    Integer.valueOf(5000));
        }
    }

    /**
     * 删除条目
     * 
     * @param adminGroupId
     *            管理员分组id
     * @param toDeleteIds
     *            要删除的id集合
     * @param viewType
     *            视图类型
     */
    private void deleteEntryByList(Long adminGroupId, Set<String> toDeleteIds, String viewType) {
        // 获取缓存；
        IPageCache pageCache = this.getPageCache();
        String currentOrgDataCacheKey = null;
        String orgSourceKey;
        if ("15".equals(viewType)) {
            // The key is prefixed with the group id so that cached org data of different admin
            // groups never mix.
            currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
            orgSourceKey = "bizRightSource";
        } else {
            currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            orgSourceKey = "adminRightSource";
        }

        List<AdminGroupOrgSearchBean> dataSource = (List<AdminGroupOrgSearchBean>) SerializationUtils
                .fromJsonStringToList(pageCache.get(orgSourceKey), AdminGroupOrgSearchBean.class);

        List<String> orgData = null;
        String orgDataStr = this.getPageCache().get(currentOrgDataCacheKey);
        // If this group has nothing cached yet, it falls back to querying its stored orgs, so the
        // removal works on the persisted state.
        if (StringUtils.isNotEmpty(orgDataStr))
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        else {
            // 查询当前管理员分组选中的组织（再查询一次）
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, viewType, false);
        }

        String[] split = null;
        String orgId;

        // 移除业务信息 
        for (Iterator<String> it = orgData.iterator(); it.hasNext();) {
            String data = it.next();
            // The first "_split_" part of each entry is the org id. That is the value matched
            // against the ids being removed.
            split = data.split("_split_");
            orgId = split[0];
            if (!StringUtils.isEmpty(orgId) && toDeleteIds.contains(orgId))
                it.remove();
        }

        dataSource.removeIf(bean -> toDeleteIds.contains(bean.getId()));

        // 更新缓存
        pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
    }

    /**
     * 添加业务单元或行政组织
     *
     * @param adminGroupId
     *            管理员分组id
     * @param level
     *            管理员分组级别
     * @param viewType
     *            业务单元或行政组织标识
     */
    private void addOrg(Long adminGroupId, Long level, String viewType) {
        String treeViewKey = null;
        String noticeMsg = null;
        String rootTreeNodeCacheKey = null;
        String leftNodeIdCacheKey = null;
        String rightNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        String modelChangeKey = null;
        if (viewType.equals("15")) {
            treeViewKey = "orgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选业务单元”节点。", "AdminGroupPermPlugin_22",
                    "bos-permission-formplugin", new Object[0]);
            rootTreeNodeCacheKey = "orgTreeLeftRoot";
            leftNodeIdCacheKey = "orgTreeLeftNodeIds";
            rightNodeIdCacheKey = "orgTreeRightNodeIds";
            toDelIdCacheKey = "biz_del_ids";
            toAddIdCacheKey = "biz_add_ids";
            modelChangeKey = "biz_change";
        } else {
            treeViewKey = "adminorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选行政组织”节点。", "AdminGroupPermPlugin_23",
                    "bos-permission-formplugin", new Object[0]);
            rootTreeNodeCacheKey = "AdminOrgTreeLeftRoot";
            leftNodeIdCacheKey = "AdminOrgTreeLeftNodeIds";
            rightNodeIdCacheKey = "AdminOrgTreeRightNodeIds";
            toDelIdCacheKey = "admin_del_ids";
            toAddIdCacheKey = "admin_add_ids";
            modelChangeKey = "admin_change";
        }
        // Candidates come from the left-tree node ids cached under this key. If the cache is
        // missing or holds an empty set, the method stops before marking any change.
        String leftNodeIdCacheJson = getPageCache().get(leftNodeIdCacheKey);
        if (StringUtils.isEmpty(leftNodeIdCacheJson)) {
            getView().showTipNotification(noticeMsg, Integer.valueOf(2000));
            return;
        }
        Set<String> leftNodeIds = (Set<String>) SerializationUtils.fromJsonString(leftNodeIdCacheJson, Set.class);
        if (leftNodeIds.size() == 0) {
            getView().showTipNotification(noticeMsg, Integer.valueOf(2000));
            return;
        }

        // 记录是否有修改
        this.getPageCache().put("dataChanged", "true");
        this.getPageCache().put(modelChangeKey, "true");
        // 刷新缓存
        updateAddCache(leftNodeIds, true, toAddIdCacheKey);
        updateDelCache(leftNodeIds, false, toDelIdCacheKey);
        // 清除缓存
        getPageCache().remove(leftNodeIdCacheKey);
        getPageCache().remove(rightNodeIdCacheKey);

        // 添加表格内容
        this.adjustEntry(adminGroupId, leftNodeIds, true, viewType);
        // 构造树
        buildSelectedOrgTree(adminGroupId, viewType, level);
        // 反选控制树
        TreeView tree = (TreeView) this.getControl(treeViewKey);
        List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
        tree.uncheckNodes(checkedNodeIdList);
        // 设置根节点为不可选

        TreeNode rootTreeNode = (TreeNode) SerializationUtils
                .fromJsonString(getPageCache().get(rootTreeNodeCacheKey), TreeNode.class);
        rootTreeNode.setCheckable(false);
        List<TreeNode> children = rootTreeNode.getChildren();
        this.uncheckChildNodes(children);
        getPageCache().put(rootTreeNodeCacheKey, SerializationUtils.toJsonString(rootTreeNode));
    }

    /**
     * 调整表单分录
     * 
     * @param adminGroupId
     *            管理员分组id
     * @param nodeIds
     *            树nodeid
     * @param isAdd
     *            true:表示添加，false:表示删除
     * @param viewType
     *            视图类型
     */
    private void adjustEntry(Long adminGroupId, Set<String> nodeIds, boolean isAdd, String viewType) {
        // 获取缓存
        IPageCache pageCache = this.getPageCache();
        RequestContext.get().getLang().name();

        // For the add path only. When isAdd is false, both caches are written back unchanged.
        String currentOrgDataCacheKey;
        Map<String, String> orgNodeMap;
        String orgSourceKey;
        if ("15".equals(viewType)) {
            currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
            orgNodeMap = bizUnitNodeMap;
            orgSourceKey = "bizRightSource";
        } else {
            currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            orgNodeMap = adminOrgNodeMap;
            orgSourceKey = "adminRightSource";
        }

        String orgDataStr = this.getPageCache().get(currentOrgDataCacheKey);
        List<String> orgData = null;
        if (StringUtils.isNotEmpty(orgDataStr))
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        else {
            // 查询当前管理员分组选中的组织（再查询一次）
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, viewType, false);
        }

        // 获取model
        List<AdminGroupOrgSearchBean> dataSource = (List<AdminGroupOrgSearchBean>) SerializationUtils
                .fromJsonStringToList(pageCache.get(orgSourceKey), AdminGroupOrgSearchBean.class);
        // 待添加
        if (isAdd) {
            // A set is used so that adding an org already present returns false and creates no
            // second bean. The set also loses the list order, which is why the list is sorted
            // again below.
            Set<String> orgDataSet = new HashSet<String>(orgData);
            String info;
            boolean success;
            String[] details;
            for (String nodeId : nodeIds) {
                info = orgNodeMap.get(nodeId);
                success = orgDataSet.add(info);
                // 加入成功，构造
                if (success) {
                    details = info.split("_split_");
                    // Entries are "id_split_..._split_longNumber_split_bool_split_..." with
                    // exactly five parts. Any other shape is still kept in orgData but gets no row
                    // in dataSource.
                    if (details.length == 5)
                        dataSource.add(new AdminGroupOrgSearchBean(details[0], details[1], details[2],
                                Boolean.parseBoolean(details[3]), info, details[4]));
                }
            }
            // 更新orgData
            orgData = new ArrayList<String>(orgDataSet);
            // 排序
            orgData.sort(new Comparator<String>() {

                @Override
                public int compare(String org1, String org2) {
                    // This orders by the long number (part 2) using plain string comparison. A
                    // parent's long number is a prefix of its children's, so a parent sorts before
                    // its children. Entries with fewer than five parts compare as equal to
                    // anything.
                    String[] orgFromArr = org1.split("_split_");
                    String[] orgToArr = org2.split("_split_");
                    if (orgFromArr.length < 5 || orgToArr.length < 5)
                        return 0;
                    String longNumber1 = orgFromArr[2];
                    String longNumber2 = orgToArr[2];
                    return longNumber1.compareTo(longNumber2);
                }
            });
        }
        // 插入完成更新缓存
        pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
    }

    /**
     * 移除已选权限点
     */
    private void removeSys() {
        // 获得已选权限点树
        TreeView tv = (TreeView) this.getControl("selectedsystree");
        // 获得选中节点
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“已分配权限”节点。", "AdminGroupPermPlugin_24",
                    "bos-permission-formplugin", new Object[0]), Integer.valueOf(2000));
        } else {// 刷新缓存
            IPageCache pageCache = this.getPageCache();
            getPageCache().put("dataChanged", "true");
            // The same flags as the other sections are set here, so a save knows the permission
            // items were edited.
            pageCache.put("sys_change", "true");
            Map<String, String> dataSource = (Map<String, String>) SerializationUtils
                    .fromJsonString(pageCache.get("sysRightSource"), Map.class);
            // 应用|实体 对应的权限项
            Map<String, List<String>> entityPermItems = new HashMap<>(16);
            Set<String> removeIds = new HashSet<String>(16);
            int permItem;
            int entity;
            int app;

            String permItemSub;
            String entitySub;
            String appSub;
            for (String nodeId : checkedNodeIds) {
                if (!nodeId.startsWith("permitem#"))
                    continue;
                // The id is expected as "permitem#<item>@<entity>|<app>". For example,
                // "permitem#P@E|A" gives the remove key "A|E|P" and the group key "A|E". The '@'
                // must sit between the last '#' and the last '|', or substring throws.
                permItem = nodeId.lastIndexOf('#');
                entity = nodeId.lastIndexOf('@');
                app = nodeId.lastIndexOf('|');
                permItemSub = nodeId.substring(permItem + 1, entity);
                entitySub = nodeId.substring(entity + 1, app);
                appSub = nodeId.substring(app + 1);

                removeIds.add(appSub + '|' + entitySub + '|' + permItemSub);

                // Checked items are grouped per "app|entity" so each sysRightSource entry is read
                // and rewritten once, not once per item.
                entityPermItems.computeIfAbsent(appSub + '|' + entitySub, k -> new ArrayList<>(10)).add(permItemSub);
            }
            AdminGroupSysSearchBean bean;
            String source;
            for (Map.Entry<String, List<String>> entry : entityPermItems.entrySet()) {
                String appEntity = entry.getKey();
                List<String> permItems = entry.getValue();
                // dataSource maps "app|entity" to a JSON-serialized AdminGroupSysSearchBean, so
                // each entry is decoded, edited and re-encoded.
                source = dataSource.get(appEntity);
                bean = SerializationUtils.fromJsonString(source, AdminGroupSysSearchBean.class);
                // Sizes are compared, not contents. The entry is dropped only when the count of
                // checked items equals the count it holds, which relies on every checked item
                // belonging to that entity.
                if (bean.getPermItems().size() == permItems.size()) {
                    // 全删除了
                    dataSource.remove(appEntity);
                } else {
                    // 部分删除，更新缓存信息
                    bean.getPermItems().removeAll(permItems);
                    dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
                }
            }
            // 更新缓存信息
            getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
            updateAddCache(removeIds, false, "sys_add_ids");
            updateDelCache(removeIds, true, "sys_del_ids");
            this.rebuildSysRightTree(false, removeIds);
            this.hasNextGroupInfuenceTips();
        }
    }
}
