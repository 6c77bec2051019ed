package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin for an admin group's permissions. It builds the org trees and the system permission
 * trees and keeps their state in the page cache.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin
    implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    /**
     * Entity number to display name for the right tree. Missing or empty names fall back to the
     * entity number.
     */
    private Map<String, String> sysNodeNameMap;

    private void initUnitTreeNormal(String viewType, Long adminGroupParentId, Long level) {
        String currentOrgDataCacheKey;
        // View type "15" selects the business-unit tree and its cache keys. Every other value uses
        // the admin-org tree.
        if ("15".equals(viewType)) {
            // The cache key keeps the starting group id even when the data found belongs to an
            // ancestor.
            currentOrgDataCacheKey = adminGroupParentId + "_current_BizDatas";
        } else {
            currentOrgDataCacheKey = adminGroupParentId + "_current_AdminOrgDatas";
        }

        List<String> orgData = null;
        Long currentGroupId = adminGroupParentId;

        // Walks up the admin group parents until one has org data or the root level 1 is reached.
        // The level-1 group itself is never queried here, so reaching it without data falls back
        // to the super view.
        while (level > 1) {
            orgData = queryOrgLongNumberByAdminGroupId(currentGroupId, viewType, true);
            if (!CollectionUtils.isEmpty(orgData)) {
                break;
            }
            // 取父节点的级次，为1时，且没有查询到组织时，才加载超级管理的组织树。
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup",
                "id, parent ,level",
                new QFilter[] { new QFilter("id", "=", currentGroupId) });
            // Uses the level stored on the loaded group rather than the passed-in level, so after
            // this step level and currentGroupId both refer to the parent.
            level = adminGroup.getLong("level") - 1; // 修改级次
            currentGroupId = adminGroup.getLong("parent.id"); // 修改父节点ID
        }

        // orgData is still null when level was 1 from the start, so this branch also covers a root
        // group with no search at all.
        if (level == 1 && CollectionUtils.isEmpty(orgData)) { // 当数据中心当前登陆的用户组且为根节点，且该组没有组织权限时，直接使用超级管理员的视角
            initUnitTreeSuper(viewType);
        }
        else {
            getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
            loadUnitTree(viewType, orgData);
        }
    }

    // *****************公共方法start******************

    /**
     * 加载组织树
     *
     * @param viewType
     *            组织视图类型
     * @param orgData
     *            组织数据
     */
    private void loadUnitTree(String viewType, List<String> orgData) {
        boolean isBizTree = false;
        String treeViewKey;
        String rootNodeText;
        String errorMsg;
        String rootNodeCacheKey;
        if ("15".equals(viewType)) {
            treeViewKey = "orgtree";
            rootNodeText = getBizUnitRootNodeText();
            errorMsg = ResManager.loadKDString("部分业务单元不在视图中。",
                "AdminGroupPermPlugin_12", "bos-permission-formplugin", new Object[0]);
            rootNodeCacheKey = "orgTreeLeftRoot";
            isBizTree = true;
        } else {
            treeViewKey = "adminorgtree";
            rootNodeText = getAdminOrgRootNodeText();
            errorMsg = ResManager.loadKDString("部分行政组织不在视图中。",
                "AdminGroupPermPlugin_13", "bos-permission-formplugin", new Object[0]);
            rootNodeCacheKey = "AdminOrgTreeLeftRoot";
        }
        TreeView tv = this.getControl(treeViewKey);
        tv.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setText(rootNodeText);
        root.setIsOpened(true);

        int size = orgData.size();
        int i = 0;
        String lastLongNumber = "";
        String longNumber = "";
        for (String data : orgData) {
            String[] orgDataArr = data.split("_split_");
            // Entries need at least five "_split_" parts. Index 0 is the node id, 1 the text, 2
            // the long number and 3 a boolean that picks the icon on the business-unit tree.
            if (orgDataArr.length < 5) {
                i++;
                continue;
            }
            longNumber = orgDataArr[2];
            if (StringUtils.isEmpty(longNumber)) {
                i++;
                continue;
            }
            // Keeps only the top-most org of each branch, so this relies on orgData being sorted
            // with descendants right after their ancestor. For example, with "A" kept, "A" and "A
            // B" are skipped, but "AB" is kept because it does not start with "A ".
            if (!longNumber.equals(lastLongNumber) && !longNumber.startsWith(lastLongNumber + " ")) {
                lastLongNumber = longNumber;
            } else {
                i++;
                continue;
            }

            TreeNode childNode = new TreeNode();
            childNode.setText(orgDataArr[1]);
            childNode.setParentid("-1");
            childNode.setId(orgDataArr[0]);
            if (isBizTree && Boolean.parseBoolean(orgDataArr[3])) {
                childNode.setIcon("kdfont kdfont-faren");
            }
            // Looks one entry ahead. If the next long number sits under this one, an empty child
            // list is set so the node shows as expandable and its children can be loaded on
            // demand.
            if (i + 1 < size) {
                String[] orgDataArrNext = orgData.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 5) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (StringUtils.isEmpty(nextLongNumber)) {
                    // An entry without a long number after this one stops the whole load before
                    // anything is cached or added to the view.
                    this.getView().showTipNotification(errorMsg, 2000);
                    return;
                }
                if (nextLongNumber.startsWith(longNumber + " ")) {
                    childNode.setChildren(new ArrayList<>(10));
                }
            }

            root.addChild(childNode);
            i++;
        }
        // 缓存左树
        getPageCache().put(rootNodeCacheKey, SerializationUtils.toJsonString(root));
        tv.addNode(root);
        // 初始加载组织树
        String firstNodeId = null;
        List<TreeNode> childNodes = root.getChildren();
        if (!CollectionUtils.isEmpty(childNodes)) {
            // Preloads and expands only the first top-level org.
            firstNodeId = childNodes.get(0).getId();
        }
        if (StringUtils.isNotEmpty(firstNodeId)) {
            // 如果组织权限中管理员的组织不为空
            tv.queryTreeNodeChildren("-1", firstNodeId);
            tv.expand(firstNodeId);
        }

    }

    /**
     * 当前数据中心没有设置组织权限时，获取当前数据中心对应的超级管理员的组织视角
     */
    private void initUnitTreeSuper(String viewType) {
        String currentOrgDataCacheKey;
        if ("15".equals(viewType)) {
            currentOrgDataCacheKey = "0_current_BizDatas";
        } else {
            currentOrgDataCacheKey = "0_current_AdminOrgDatas";
        }
        OrgTreeParam param = new OrgTreeParam();
        // viewType must be numeric, otherwise parseLong throws.
        param.setOrgViewId(Long.parseLong(viewType));
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        // The root node is only used to confirm the view has a root. Without one, an error is
        // shown and nothing is loaded or cached.
        if (firstOrgNode == null) { // 获取数据中心根节点
            if ("15".equals(viewType)) {
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("获取业务单元根组织失败，请确认业务单元视图是否正确。",
                            "AdminGroupPermPlugin_14", "bos-permission-formplugin", new Object[0]));
            }
            else {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("获取行政组织根节点失败，请联系技术人员修复数据。",
                        "AdminGroupPermPlugin_15", "bos-permission-formplugin", new Object[0]));
            }
            return;
        }
        // Group id 0 and the "0_" cache key are used for the super view. The "_super" flag records
        // which view type fell back to it.
        List<String> orgData = queryOrgLongNumberByAdminGroupId(0L, viewType, true);
        getPageCache().put(viewType + "_super", "true");
        getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        loadUnitTree(viewType, orgData);
    }

    /*
     * 初始化已选系统权限右树
     */
    private void initSysRightTree(Long adminGroupId, Long level) {
        DataSet beforeFinalDS = null;
        DataSet permDS = null;
        DataSet appDS = null;
        try {
            TreeView sysTvRight = this.getControl("selectedsystree");
            sysTvRight.deleteAllNodes();
            TreeNode rootNode = null;

            //缓存中有直接返回
            IPageCache pageCache = this.getPageCache();
            boolean isShowNum = Boolean.parseBoolean(getPageCache().get("shownum"));
            String rootNodeStr = pageCache.get("sysTreeRightRoot");
            // A cached right tree is reused unless "shownum" is set, in which case the tree is
            // rebuilt.
            if (StringUtils.isNotEmpty(rootNodeStr) && !isShowNum) {
                rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
                sysTvRight.addNode(rootNode);
                return;
            }

            //加载到当前选择的实体支持的权限项
            Map<String, String> dataSource = null;
            String sysRightSourceStr = pageCache.get("sysRightSource");
            if (StringUtils.isNotEmpty(sysRightSourceStr)) {
                dataSource = SerializationUtils.fromJsonString(sysRightSourceStr, Map.class);
            }

            // When selections are already held in "sysRightSource", keyed by app|entity, the tree
            // is rebuilt from them as app|entity|permItem entries. This path returns without
            // caching the root or opening its children.
            if (null != dataSource && !dataSource.isEmpty()) {
                TreeView tv = this.getControl("selectedsystree");
                Set<String> rightTreeData = new LinkedHashSet<>(16);
                for (Map.Entry<String,String> entry : dataSource.entrySet()) {
                    AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(entry.getValue(), AdminGroupSysSearchBean.class);
                    for (String permItem : bean.getPermItems()) {
                        rightTreeData.add(entry.getKey() + "|" + permItem);
                    }
                }

                tv.deleteAllNodes();
                getSelectPermRootNode(tv, rightTreeData, getSelectSysRootNodeText(), false);
                return;
            }

            // Groups at level 1 or below get the virtual root and no database lookup.
            if (level <= 1) {
                rootNode = getVirtualRightRootNode();
            }
            else {// 已有数据，则需要查询起初数据
                String entityNum = "";
                String lastAppEnt = "";
                String lastEntityNum = "";
                List<String> entityPermItems = new ArrayList<>(10);
                Set<String> groupPerm = new LinkedHashSet<>(16);
                dataSource = new HashMap<>(100);
                String permSql =" SELECT fappid app_id, fentitynum entity_num, fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = ? ";
                permDS = DB.queryDataSet("initSysRightTree.querySeletedPerm", DBRoute.permission, permSql, new Object[] { adminGroupId});
                String appSql = " SELECT fid app_id, fnumber app_num, fseq app_seq, fbizcloudid cloudId FROM t_meta_bizapp ";
                appDS = DB.queryDataSet("initSysRightTree.queryAppInfo", DBRoute.meta, appSql, null);
                permDS = permDS.leftJoin(appDS).on("app_id", "app_id").select(new String[] {"app_id", "entity_num", "fpermitemid"}, new String[] { "app_num", "app_seq", "cloudId"}).finish();
                permDS = permDS.orderBy(new String[] { "app_seq", "app_num", "entity_num"});
                String beforeFinalSql = "SELECT fseq cloudSeq, fid cloudId FROM  t_meta_bizcloud ";
                beforeFinalDS = DB.queryDataSet("initSysRightTree.beforeFinalDS", DBRoute.meta, beforeFinalSql);
                // Sorts by cloud sequence, then app sequence, app number and entity number, so the
                // right tree follows cloud and app order.
                permDS = permDS.leftJoin(beforeFinalDS).on("cloudId", "cloudId").select(new String[] { "app_id", "entity_num", "fpermitemid", "app_num", "app_seq"}, new String[] { "cloudSeq"}).finish();
                permDS = permDS.orderBy(new String[] { "cloudSeq", "app_seq", "app_num", "entity_num"});

                // 收集管理员组已分配的权限项
                Set<String> adminGroupPerm = new LinkedHashSet<>(100);
                while (permDS.hasNext()) {
                    Row row = permDS.next();
                    String appId = row.getString("app_id");
                    // Permission rows without an app id are dropped. The LinkedHashSet also drops
                    // duplicate rows and keeps the sorted order.
                    if (StringUtils.isEmpty(appId)) {
                        continue;
                    }
                    adminGroupPerm.add(appId + "|" + row.getString("entity_num") + "|" + row.getString("fpermitemid"));
                }
                if (adminGroupPerm.size() > 0) {

                    String entityName;
                    for (String perm : adminGroupPerm) {
                        String[] info = perm.split("\\|");
                        String appId = info[0];
                        entityNum = info[1];
                        String permitemId = info[2];
                        // Groups consecutive rows with the same app|entity into one bean. This
                        // works because permDS is sorted by app and then entity number.
                        if (!lastAppEnt.equals(appId + "|" + entityNum)) {
                            if (!CollectionUtils.isEmpty(entityPermItems)) {
                                entityName = sysNodeNameMap.get(lastEntityNum);
                                if (StringUtils.isEmpty(entityName)) {
                                    entityName = lastEntityNum;
                                }
                                AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(lastAppEnt, entityName,
                                    entityPermItems);
                                // The bean is serialized here, before entityPermItems is cleared
                                // below, so the stored JSON keeps its items. putIfAbsent keeps the
                                // first group if the same app|entity key appears again later.
                                dataSource.putIfAbsent(lastAppEnt, SerializationUtils.toJsonString(bean));
                                entityPermItems.clear();
                            }
                            lastAppEnt = appId + "|" + entityNum;
                            lastEntityNum = entityNum;
                        }
                        entityPermItems.add(permitemId);
                        // 系统权限项
                        String permKey = appId + "|" + entityNum + "|" + permitemId;
                        groupPerm.add(permKey);
                    }
                    // Flushes the last app|entity group, which the loop above never writes.
                    if (!CollectionUtils.isEmpty(entityPermItems)) {
                        entityName = sysNodeNameMap.get(entityNum);
                        if (StringUtils.isEmpty(entityName)) {
                            entityName = entityNum;
                        }
                        AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(lastAppEnt,
                            entityName, entityPermItems);
                        dataSource.putIfAbsent(lastAppEnt, SerializationUtils.toJsonString(bean));
                    }
                    rootNode = getSelectPermRootNode(sysTvRight, groupPerm, getSelectSysRootNodeText(), false);
                } else {
                    rootNode = getCommonRightRootNode();
                }
                getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
                // Current and original selections start out equal here.
                getPageCache().put("Current_SysData", SerializationUtils.toJsonString(groupPerm));
                getPageCache().put("Origin_SysData", SerializationUtils.toJsonString(groupPerm));
            }
            rootNode.setIsOpened(true);
            List<TreeNode> childrenNodes = rootNode.getChildren();
            if (childrenNodes != null && !childrenNodes.isEmpty()) {
                for (TreeNode tn : childrenNodes) {
                    if (tn == null) {
                        continue;
                    }
                    tn.setIsOpened(true);
                }
            }
            sysTvRight.addNode(rootNode);
            this.getView().getPageCache().put("sysTreeRightRoot", SerializationUtils.toJsonString(rootNode));
        } finally {
            // Closes whichever DataSets were assigned, including on early return. Null entries
            // remain for paths that never queried.
            PermCommonUtil.closeDataSet(new DataSet[] { beforeFinalDS, permDS, appDS });
        }
    }

    /*
    * 查询当前权限集可分配的应用
    * */
    private List<String> getDomainPermAppIds() {
        // Returns the distinct app ids in the range of the current group's domain. The list may
        // hold duplicates only if the query returns them.
        DynamicObject adminGroup = (DynamicObject)this.getModel().getValue("usergroup");
        long domainId = adminGroup.getLong("domain.id");
        String domainPermSql = " SELECT distinct fappid app_id FROM t_perm_admindomainrange WHERE fid = ? ";
        DataSet domainPermAppDS = DB.queryDataSet("domainPermAppDS", DBRoute.permission, domainPermSql,new Object[] { domainId });
        List<String> domainPermAppIds = new ArrayList<>(10);
        try {
            while (domainPermAppDS.hasNext()) {
                Row row = domainPermAppDS.next();
                domainPermAppIds.add(row.getString("app_id"));
            }
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] { domainPermAppDS });
        }
        return domainPermAppIds;
    }

    private TreeNode getCommonRightRootNode() {
        return new TreeNode("", "-1", getCommonRootText(), false);
    }

    private TreeNode getVirtualRightRootNode() {
        return new TreeNode("", "-1", getVirtualRightRootText(), false);
    }

    private void initSysLeftTree(Long adminGroupId, Long level) {
        TreeView tv = this.getControl("systree");
        boolean showNum = "true".equals(this.getPageCache().get("shownum"));

        tv.deleteAllNodes(); // 先清空权限树

        IPageCache pageCache = this.getPageCache();
        String rootNodeStr = pageCache.get("sysTreeLeftRoot");
        // Same cache rule as the right tree: the cached root is reused unless "shownum" is set.
        if (StringUtils.isNotEmpty(rootNodeStr) && !showNum) {
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            tv.addNode(rootNode);
            return;
        }

        String langStr = RequestContext.get().getLang().name();

        DynamicObject adminGroup = (DynamicObject)this.getModel().getValue("usergroup");
        long adminScheme = adminGroup.getLong("adminscheme.id");
        long adminType = adminGroup.getLong("admintype.id");
        long domainId = adminGroup.getLong("domain.id");

        // Groups at level 2 or above that see the super-level system tree. Deeper groups are built
        // from their own group id.
        if (level <= 2) {
            initSysLeftTreeSuper(tv, adminScheme, adminType, langStr, domainId);
        }
        else {
            initSysLeftTreeNormal(tv, adminScheme, adminType, langStr, adminGroupId);
        }
    }
}
