package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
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
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin for an admin group's ranges of apps, business units, administrative orgs and extra
 * users. Working state is kept as JSON in the page cache between requests.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener,
        TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    /**
     * Display names keyed by both cloud id and app id.
     */
    private Map<String, String> appNodeNameMap;
    private Map<String, String> appIdNameMap;
    private Map<String, String> appIdNumberMap;

    private TreeNode buildOrgTreeForSearch(String rootCache, TreeView tv, String rootNodeName, List<String> orgData, boolean isBizTree) {
        // Root id is "-1" with an empty parent id, the root convention shared by every tree here.
        TreeNode root = new TreeNode("", "-1", rootNodeName, false);
        root.setIsOpened(true);
        tv.addNode(root);
        if (!CollectionUtils.isEmpty(orgData)) {
            root.setChildren(new ArrayList<>(10));
            Map<String, TreeNode> nodeMap = new HashMap<>(orgData.size());

            for (String data : orgData) {
                // Each entry has the form "id_split_name_split_longNumber", with a fourth part
                // when isBizTree is set. Levels of the long number are separated by spaces.
                String[] infos = data.split("_split_");
                String id = infos[0];
                String orgName = infos[1];
                String longNumber = infos[2];
                String parentLongNumber = infos[2];
                TreeNode node = new TreeNode("-1", id, orgName);
                node.setIsOpened(true);
                // The fourth part is read only for business-unit trees, where true marks the node
                // with the legal-entity icon.
                if (isBizTree && Boolean.parseBoolean(infos[3])) {
                    node.setIcon("kdfont kdfont-faren");
                }

                if (!longNumber.contains(" ")) {
                    root.addChild(node);
                } else {
                    // walk up the long number until an already built ancestor is found
                    TreeNode parentNode;
                    // Strips one space-separated segment per pass. For "01 0102 010203" it tries
                    // "01 0102" and then "01". This finds a parent only if that ancestor appeared
                    // earlier in orgData, because nodeMap holds only entries already processed. If
                    // no ancestor is found, the node hangs from the root.
                    do {
                        parentLongNumber = parentLongNumber.substring(0, parentLongNumber.lastIndexOf(" "));
                        parentNode = nodeMap.get(parentLongNumber);
                    } while (parentNode == null && parentLongNumber.contains(" "));

                    if (parentNode != null) {
                        node.setParentid(parentNode.getId());
                        parentNode.addChild(node);
                    } else {
                        root.addChild(node);
                    }
                }

                nodeMap.put(longNumber, node);
            }
        }

        // The built tree is cached as JSON under rootCache so later requests can read it back.
        this.getPageCache().put(rootCache, SerializationUtils.toJsonString(root));
        return root;
    }

    private TreeNode getAppTreeRootNodeForSearch(TreeView tv, Set<String> selectData, String rootNodeText) {
        TreeNode rootNode = new TreeNode("", "-1", rootNodeText, true);
        rootNode.setIsOpened(true);
        Map<String, TreeNode> cloudNodes = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(selectData)) {
            for (String data : selectData) {
                // Entries have the form "cloudId|appId". Display names come from appNodeNameMap,
                // which initAppTree fills.
                String[] dataInfo = data.split("\\|");
                String cloudId = dataInfo[0];
                String appId = dataInfo[1];
                TreeNode treeNode = cloudNodes.get(cloudId);
                if (treeNode == null) {
                    treeNode = new TreeNode("-1", "cloud#" + cloudId, this.appNodeNameMap.get(cloudId), true);
                    treeNode.setIsOpened(true);
                    cloudNodes.put(cloudId, treeNode);
                    rootNode.addChild(treeNode);
                }

                // Node ids follow the "cloud#<cloudId>" and "app#<appId>|<cloudId>" scheme used by
                // all app trees.
                TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + "|" + cloudId, this.appNodeNameMap.get(appId), false);
                treeNode.addChild(children);
            }
        }

        tv.addNode(rootNode);
        return rootNode;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupStr = (String) customParams.get("adminGroupId");
        String adminGroupParentIdStr = (String) customParams.get("adminGroupParentId");
        String levelStr = (String) customParams.get("level");
        // A missing or non-numeric id throws NumberFormatException before any data is loaded.
        Long adminGroupId = Long.parseLong(adminGroupStr);
        String oriPageId = (String) customParams.get("oriPageId");
        // Access is checked before the group id is written into the model or any tree is built.
        AdminGroupHelper.checkUserAdminGroupPerm(oriPageId, adminGroupId, ResManager.loadKDString("您无权访问该管理员组分组授权信息。",
                "AdminGroupPermPlugin_0", "bos-permission-formplugin", new Object[0]), OperationStatus.VIEW);
        this.getModel().setValue("usergroup", adminGroupId);
        Long level = Long.parseLong(levelStr);
        // A top-level group is stored with parent id "0" whatever was passed.
        if (level == 1L) {
            adminGroupParentIdStr = "0";
        }

        // Cached as "id_parent_level", for example "123_45_3".
        this.getPageCache().put("current_group_info", adminGroupStr + '_' + adminGroupParentIdStr + '_' + level);
        this.initSysLeftTree(adminGroupId, level);
        this.initSysRightTree(adminGroupId, level);
    }

    private void loadExtraUser(Long adminGroupId) {
        Set<String> currentExtraUser = new HashSet<>(16);
        DynamicObject[] extraUsers = BusinessDataServiceHelper.load("perm_admingroupadduser", "user", new QFilter[]{new QFilter("usergroup", "=", adminGroupId)});
        this.getModel().deleteEntryData("entryentity");
        // Rows are created between beginInit and endInit, and updateView then refreshes the grid.
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("admin_exception_user", new Object[0]);

        for (DynamicObject extraUser : extraUsers) {
            long userId = extraUser.getLong("user.id");
            vs.addRow(new Object[]{userId});
            currentExtraUser.add(String.valueOf(userId));
        }

        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        // Two copies of the same id set are cached: an original snapshot and a working copy.
        this.getPageCache().put("Origin_ExtraUser", SerializationUtils.toJsonString(currentExtraUser));
        this.getPageCache().put("Current_ExtraUser", SerializationUtils.toJsonString(currentExtraUser));
    }

    private void buildSelectedAppTree(Long adminGroupId, Long level) {
        TreeView tv = (TreeView) this.getControl("selectedapptree");
        tv.deleteAllNodes();
        TreeNode rootNode = new TreeNode();
        rootNode.setId("-1");
        rootNode.setParentid("");
        rootNode.setText(this.getSelectAppRootNodeText());
        rootNode.setIsOpened(true);
        Set<String> appRanges = null;
        Map<String, String> dataSource = new HashMap<>(16);
        // Level 1 groups get no app children, only the root text. Deeper groups prefer the working
        // copy in the page cache. They query the assigned range only when that copy is absent, and
        // then seed both the working and the original cache.
        if (level >= 2L) {
            String appRangeStr = this.getPageCache().get("Current_AppData");
            if (StringUtils.isNotEmpty(appRangeStr)) {
                appRanges = (Set) SerializationUtils.fromJsonString(appRangeStr, Set.class);
            } else {
                appRanges = this.loadAssignedAppRange(adminGroupId);
                this.getPageCache().put("Current_AppData", SerializationUtils.toJsonString(appRanges));
                this.getPageCache().put("Origin_AppData", SerializationUtils.toJsonString(appRanges));
            }

            // An empty range shows the root as inheriting the superior admin's range.
            if (CollectionUtils.isEmpty(appRanges)) {
                rootNode.setText(this.getCommonRootText());
            } else {
                boolean isShowNum = Boolean.parseBoolean(this.getPageCache().get("appshownum"));
                String cloudId = null;
                String cloudName = null;
                String appId = null;
                String appName = null;
                Set<String> appIdSet = new HashSet<>(8);

                for (String appRange : appRanges) {
                    String[] appInfo = appRange.split("\\|");
                    appId = appInfo[1];
                    appIdSet.add(appId);
                }

                Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appIdSet);
                Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap(null);
                Map<String, TreeNode> cloudNodes = new HashMap<>(16);

                for (String appRange : appRanges) {
                    String[] appInfo = appRange.split("\\|");
                    cloudId = appInfo[0];
                    cloudName = this.appNodeNameMap.get(cloudId);
                    appId = appInfo[1];
                    Cloud cloud = cloudMap.get(appId);
                    // A cloud id may arrive empty or as the literal text "null". In that case it
                    // is taken from the cloud that CloudHelper maps for this app id, if there is
                    // one.
                    if (StringUtils.isEmpty(cloudId) || Objects.equals("null", cloudId)) {
                        cloudId = null != cloud ? cloud.getCloudId() : cloudId;
                    }

                    if (StringUtils.isEmpty(cloudName) || Objects.equals("null", cloudName)) {
                        cloudName = null != cloud ? cloud.getCloudName() : cloudName;
                    }

                    appName = allAppIdNameMap.get(appId);
                    if (isShowNum) {
                        appName = appName + "(" + this.appIdNumberMap.get(appId) + ")";
                        if (StringUtils.isEmpty(cloudName)) {
                            continue;
                        }

                        // The number is appended only when the name has no parentheses. This keeps
                        // an already-suffixed "<name>(<number>)" from being suffixed twice. The
                        // cloud id is used when no cloud is known.
                        if (!cloudName.contains("(") && !cloudName.contains(")")) {
                            cloudName = cloudName + "(" + (null != cloud ? cloud.getCloudNumber() : cloudId) + ")";
                        }
                    }

                    TreeNode treeNode = cloudNodes.get(cloudId);
                    if (treeNode == null) {
                        treeNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
                        cloudNodes.put(cloudId, treeNode);
                        rootNode.addChild(treeNode);
                    }

                    TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + "|" + cloudId, appName, false);
                    treeNode.addChild(children);
                    // The key is "cloudId|appId", matching the key format of appLeftSource.
                    dataSource.put(cloudId + '|' + appId, appName);
                }
            }
        } else {
            rootNode.setText(this.getVirtualRightRootText());
        }

        tv.addNode(rootNode);
        this.getPageCache().put("appRightSource", SerializationUtils.toJsonString(dataSource));
    }

    private void initAppTree(Long adminGroupId, Long level) {
        TreeView tv = (TreeView) this.getControl("apptree");
        tv.deleteAllNodes();
        TreeNode rootNode = new TreeNode("", "-1", this.getAppRootNodeText(), true);
        rootNode.setIsOpened(true);
        boolean isShownCloudNum = Boolean.parseBoolean(this.getPageCache().get("appshownum"));
        Set<String> appRanges = null;
        Long currentGroupId = adminGroupId;

        // climb the admin group hierarchy until a group with an assignable app range is found
        while (level > 2L) {
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup", "id, parent ,level", new QFilter[]{new QFilter("id", "=", currentGroupId)});
            appRanges = this.queryAssignableAppRange("apptree", currentGroupId, false);
            if (!CollectionUtils.isEmpty(appRanges)) {
                break;
            }

            currentGroupId = adminGroup.getLong("parent.id");
            level = level - 1L;
        }

        // The fallback query with the true flag runs only once the climb has reached level 2 or
        // below with nothing found. If the loop broke early on a non-empty range, this is skipped.
        if (level <= 2L && CollectionUtils.isEmpty(appRanges)) {
            appRanges = this.queryAssignableAppRange("apptree", currentGroupId, true);
        }

        String cloudId = null;
        String cloudName = null;
        String appId = null;
        String appName = null;
        Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
        if (disabledCloudIds == null) {
            disabledCloudIds = new HashSet<>(10);
        }

        // One fixed cloud id is always added, so this set is never empty and cloudSetNotEmpty is
        // always true. The same holds for the app set below.
        disabledCloudIds.add("2HGKCE94QELW");
        boolean cloudSetNotEmpty = !disabledCloudIds.isEmpty();
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if (disabledAppIds == null) {
            disabledAppIds = new HashSet<>(10);
        }

        disabledAppIds.add("2HGKTA7HH43C");
        boolean appSetNotEmpty = !disabledAppIds.isEmpty();
        // Sized from appRanges, so appRanges must be non-null by this point.
        Map<String, String> dataSource = new HashMap<>(appRanges.size());
        Map<String, TreeNode> cloudNodes = new HashMap<>(16);
        Set<String> appIdSet = new HashSet<>(8);

        for (String appRange : appRanges) {
            String[] appInfo = appRange.split("\\|");
            appId = appInfo[2];
            appIdSet.add(appId);
        }

        Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appIdSet);
        Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap(null);

        for (String appRange : appRanges) {
            // Entries have the form "cloudId|cloudName|appId|appName". An empty cloud name falls
            // back to the cloud id.
            String[] appInfo = appRange.split("\\|");
            cloudId = appInfo[0];
            cloudName = StringUtils.isEmpty(appInfo[1]) ? cloudId : appInfo[1];
            appId = appInfo[2];
            Cloud cloud = cloudMap.get(appId);
            if (StringUtils.isEmpty(cloudId) || Objects.equals("null", cloudId)) {
                cloudId = null != cloud ? cloud.getCloudId() : cloudId;
            }

            if (StringUtils.isEmpty(cloudName) || Objects.equals("null", cloudName)) {
                cloudName = null != cloud ? cloud.getCloudName() : cloudName;
            }

            // Names are recorded for every range entry, including disabled clouds and apps, before
            // filtering. The map is keyed by both cloud ids and app ids.
            this.appNodeNameMap.put(cloudId, cloudName);
            // An empty app name falls back to the app id. The two lookups below therefore run only
            // when the id is empty as well.
            appName = StringUtils.isEmpty(appInfo[3]) ? appId : appInfo[3];
            if (StringUtils.isEmpty(appName)) {
                appName = this.appIdNameMap.get(appId);
            }

            if (StringUtils.isEmpty(appName)) {
                appName = allAppIdNameMap.get(appId);
            }

            this.appNodeNameMap.put(appId, appName);
            // A node is added only when neither its cloud nor its app is disabled. Its cloud node
            // is created on first use.
            if ((!cloudSetNotEmpty || !disabledCloudIds.contains(cloudId)) && (!appSetNotEmpty || !disabledAppIds.contains(appId))) {
                TreeNode treeNode = cloudNodes.get(cloudId);
                if (treeNode == null) {
                    treeNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
                    cloudNodes.put(cloudId, treeNode);
                    rootNode.addChild(treeNode);
                }

                TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + "|" + cloudId, appName, false);
                treeNode.addChild(children);
                dataSource.put(cloudId + '|' + appId, appName);
            }
        }

        tv.addNode(rootNode);
        this.getPageCache().put("appLeftSource", SerializationUtils.toJsonString(dataSource));
        this.getPageCache().put("appNodeNameMap", SerializationUtils.toJsonString(this.appNodeNameMap));
    }

    private void buildSelectedOrgTree(Long adminGroupId, String orgViewType, long level) {
        String rootNodeText;
        String currentOrgDataCacheKey;
        String originOrgDataCacheKey;
        String treeNodeRootCache;
        boolean isBizTree = false;
        String selTreeKey;
        // View type "15" selects the business-unit trees and caches; every other value selects the
        // administrative-org ones. Cache keys are prefixed with the group id so groups do not
        // share data.
        if (orgViewType.equals("15")) {
            selTreeKey = "selectedorgtree";
            rootNodeText = this.getSelBizUnitRootText();
            currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
            originOrgDataCacheKey = adminGroupId + "_BizDatas";
            treeNodeRootCache = "orgTreeRightRoot";
            isBizTree = true;
        } else {
            selTreeKey = "selectedadminorgtree";
            rootNodeText = this.getSelAdminOrgRootNodeText();
            currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            originOrgDataCacheKey = adminGroupId + "_AdminOrgDatas";
            treeNodeRootCache = "AdminOrgTreeRightRoot";
        }

        TreeView tree = (TreeView) this.getControl(selTreeKey);
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);
        // Level 1 groups show only a fixed root text with no org nodes. That root is still cached.
        if (level == 1L) {
            root.setText(this.getVirtualRightRootText());
            tree.addNode(root);
            this.getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
            return;
        }

        root.setText(rootNodeText);
        String orgDataStr = this.getPageCache().get(currentOrgDataCacheKey);
        List<String> orgData;
        // The cached working copy wins. Otherwise the query result seeds both the original and the
        // working cache.
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgData = this.queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, false);
            this.getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
            this.getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        }

        int size = orgData.size();
        int i = 0;
        // The sentinel makes the first entry top-level unless its long number is "_" or begins
        // with "_ ".
        String lastLongNumber = "_";
        String firstOrgNodeId = null;

        // only top-level orgs of the selection become direct children; descendants are loaded lazily
        for (String data : orgData) {
            String[] orgDataArr = data.split("_split_");
            // Entries with fewer than five parts are skipped but still counted in i and size.
            if (orgDataArr.length < 5) {
                ++i;
                continue;
            }

            String orgId = orgDataArr[0];
            String orgName = orgDataArr[1];
            String orgLongNumber = orgDataArr[2];
            // Entries are assumed sorted by long number, so descendants directly follow their
            // ancestor. An entry equal to or under the last top-level long number is skipped here;
            // for example, "01 0102" is skipped after "01". Only the top level of the selection is
            // added.
            if (null != orgId && !orgLongNumber.startsWith(lastLongNumber + " ") && !orgLongNumber.equals(lastLongNumber)) {
                TreeNode newNode = new TreeNode();
                newNode.setParentid("-1");
                newNode.setId(orgId);
                if (isBizTree && Boolean.parseBoolean(orgDataArr[3])) {
                    newNode.setIcon("kdfont kdfont-faren");
                }

                newNode.setText(orgName);
                if (firstOrgNodeId == null) {
                    firstOrgNodeId = orgId;
                }

                if (i + 1 < size) {
                    String nextOrgData = orgData.get(i + 1);
                    String[] orgDataArrNext = nextOrgData.split("_split_");
                    if (orgDataArrNext.length < 5) {
                        continue;
                    }

                    String nextLongNumber = orgDataArrNext[2];
                    if (nextLongNumber.startsWith(orgLongNumber + " ")) {
                        // An empty child list marks the node as expandable only when the very next
                        // entry is its descendant. The children themselves are not built here.
                        newNode.addChildren(new ArrayList<>(10));
                    }
                }

                lastLongNumber = orgLongNumber;
                root.addChild(newNode);
                ++i;
                continue;
            }

            ++i;
        }

        // size counts skipped malformed entries too, so the inherited-range text appears only for
        // a truly empty list.
        if (size == 0) {
            root.setText(this.getCommonRootText());
        }

        tree.addNode(root);
        this.getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
        if (StringUtils.isNotEmpty(firstOrgNodeId)) {
            // Loads the children of the first top-level org and opens it, so the tree does not
            // start fully collapsed.
            tree.queryTreeNodeChildren("-1", firstOrgNodeId);
            tree.expand(firstOrgNodeId);
        }
    }

    private String getSelectAppRootNodeText() {
        return ResManager.loadKDString("已选应用", "AdminGroupPermPlugin_1", "bos-permission-formplugin", new Object[0]);
    }

    private String getAppRootNodeText() {
        return ResManager.loadKDString("待选应用", "AdminGroupPermPlugin_2", "bos-permission-formplugin", new Object[0]);
    }

    private String getSelAdminOrgRootNodeText() {
        return ResManager.loadKDString("已选行政组织", "AdminGroupPermPlugin_3", "bos-permission-formplugin", new Object[0]);
    }

    private String getSelBizUnitRootText() {
        return ResManager.loadKDString("已选业务单元", "AdminGroupPermPlugin_4", "bos-permission-formplugin", new Object[0]);
    }

    private String getCommonRootText() {
        return ResManager.loadKDString("同上级管理员范围", "AdminGroupPermPlugin_5", "bos-permission-formplugin", new Object[0]);
    }

    private String getVirtualRightRootText() {
        return ResManager.loadKDString("顶级管理员范围与左侧一致", "AdminGroupPermPlugin_6", "bos-permission-formplugin", new Object[0]);
    }

    private String getSelectSysRootNodeText() {
        return ResManager.loadKDString("已分配权限", "AdminGroupPermPlugin_7", "bos-permission-formplugin", new Object[0]);
    }

    private String getSysRootNodeText() {
        return ResManager.loadKDString("可分配权限", "AdminGroupPermPlugin_8", "bos-permission-formplugin", new Object[0]);
    }

    private String getBizUnitRootNodeText() {
        return ResManager.loadKDString("待选业务单元", "AdminGroupPermPlugin_9", "bos-permission-formplugin", new Object[0]);
    }

    private String getAdminOrgRootNodeText() {
        return ResManager.loadKDString("待选行政组织", "AdminGroupPermPlugin_10", "bos-permission-formplugin", new Object[0]);
    }

    private String getSearchTips() {
        return ResManager.loadKDString("查询数据大于1000条，请完善搜索关键字。", "AdminGroupPermPlugin_11", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * Groups at level 2 or above the tree use the top-level org tree. Deeper groups are limited by
     * their parent group, which sits one level up.
     */
    private void initUnitTree(String viewType, Long adminGroupParentId, Long level) {
        if (level <= 2L) {
            this.initUnitTreeSuper(viewType);
        } else {
            this.initUnitTreeNormal(viewType, adminGroupParentId, level - 1L);
        }

    }

}
