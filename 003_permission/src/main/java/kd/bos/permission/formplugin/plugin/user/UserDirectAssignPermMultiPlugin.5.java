package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;

public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);
    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;

    /**
     * 给当前维度添加选中的权限节点
     *
     * @param tv             树
     * @param checkedNodeIds 已经选择的节点id
     * @implNote 兼容批量操作
     */
    private void addNodeData(TreeView tv, List<String> checkedNodeIds) {
        // 1.获得当前缓存，再src上添加权限点，再写入缓存
        Set<String> sourceKeySet = null;
        Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
        Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
        String sourceKey = getPageCache().get("lastEntryRowClick");
        // lastEntryRowClick holds one or more "dimType|dimId" keys joined by commas, as written by
        // entryRowClick. For example "org|100,org|200" gives two keys and takes the batch path
        // below.
        String[] clickRows = sourceKey.split(",");
        List<String> sourceKeyList = Arrays.stream(clickRows).collect(Collectors.toList());
        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");

        // 2.复制当前的原始权限和现有权限，在副本上操作
        Map<String, Map<String, String>> assignPermOriInfoMapReplace = new HashMap<>(8);
        // Every change is made on these copies. The caches are only rewritten after all addTooMuch
        // checks pass, so an early return leaves the cached maps untouched.
        assignPermOriInfoMapReplace.putAll(assignPermOriInfoMap);

        Map<String, String> oriPermMapReplace = new HashMap<>(8);
        oriPermMapReplace.putAll(oriPermMap);
        Map<String, String> curPermMapReplace = new HashMap<>(8);
        curPermMapReplace.putAll(curPermMap);
        // 添加太多了，就报错，直接不进行计算
        if (addTooMuch(curPermMapReplace)) {
            return;
        }
        String dimType = (String) getModel().getValue("dimtype");
        // With one selected row the key is a single "dimType|dimId" whose permissions are already
        // in the original map. Several rows need their stored permissions loaded first.
        if (clickRows.length > 1) {
            // 2.2  从数据库加载已经认证的权限
            List<Long> dimIds = new ArrayList<>(clickRows.length);
            sourceKeySet = new HashSet<>(sourceKeyList);
            Set<String> hasLoadedPermDims = oriPermMapReplace.keySet();
            // Only dimensions not yet in the original map are queried. Those already loaded keep
            // their cached, possibly edited, lists.
            sourceKeySet.removeAll(hasLoadedPermDims);
            if (!sourceKeySet.isEmpty()) {
                for (String key : sourceKeySet) {
                    // The key "org|100" yields dimId 100 for the query.
                    dimIds.add(Long.valueOf(key.split("\\|")[1]));
                }
            }
            if (!dimIds.isEmpty()) {
                // 2.3 将已经认证的权限写入原始权限里面
                Map<String, List<String>> queryData = queryUserAssignDimPerm(dimType, dimIds);
                for (String key : sourceKeySet) {
                    List<String> userPermDetailInfos = queryData.get(key);
                    if (userPermDetailInfos == null) {
                        userPermDetailInfos = new ArrayList<>(10);
                    }
                    // A dimension with no stored permissions gets an empty list. This puts its key
                    // in the original map, so it is not queried again.
                    oriPermMapReplace.put(key, SerializationUtils.toJsonString(userPermDetailInfos));
                    curPermMapReplace.put(key, SerializationUtils.toJsonString(userPermDetailInfos));
                    // 添加太多了，就报错，直接不进行计算
                    if (addTooMuch(curPermMapReplace)) {
                        return;
                    }
                }
                // The original map is only replaced when something was actually loaded.
                assignPermOriInfoMapReplace.put("tree_funcperm", oriPermMapReplace);
            }
            // 批量分配也要写进去
            sourceKeyList.add("batchAssign");
            sourceKey = "batchAssign";
            // putIfAbsent keeps earlier additions made while the same rows stay selected. A new
            // multi-row click resets this entry.
            curPermMapReplace.putIfAbsent(sourceKey, SerializationUtils.toJsonString(new ArrayList<>(10)));
            // 添加太多了，就报错，直接不进行计算
            if (addTooMuch(curPermMapReplace)) {
                return;
            }
        }
        List<String> assignPermNodeList = new ArrayList<>(10);
        Map<String, String> allEntityInfoMap = funcPermTreeUtil.getAllEntityInfoMap();
        Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();
        // 查看一下有没有搜索过的
        String searchMode = getPageCache().getBigObject("allFuncPermTreeSearchMode");
        // The id "-1" in the checked nodes means "select all".
        if (checkedNodeIds.contains("-1")) {
            // 全选
            if (StringUtils.isNotEmpty(searchMode)) {
                // 如果是搜索之后点击全部的话，就应该是结果（结果里面有全部的）
                List<String> searChPermDetail = SerializationUtils.fromJsonStringToList(searchMode, String.class);
                for (String dimTypeDimId : sourceKeyList) {
                    List<String> curDimPermList = SerializationUtils.fromJsonStringToList(curPermMapReplace.get(dimTypeDimId), String.class);
                    Set<String> curDimPermSet = new HashSet<>(curDimPermList);
                    curDimPermSet.addAll(searChPermDetail);
                    // assignPermNodeList is reassigned per dimension. After the loop it holds the
                    // list of the last key, which is batchAssign in the batch case.
                    assignPermNodeList = curDimPermSet.stream().sorted().collect(Collectors.toList());
                    curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
                    // 添加太多了，就报错，直接不进行计算
                    if (addTooMuch(curPermMapReplace)) {
                        return;
                    }
                }
            } else {
                // 不是搜索后点击全部的，那么直接处理所有的
                Map<String, String> entityAssignablePermItemMap = funcPermTreeUtil.getEntityAssignablePermItemMap();
                Map<String, String> permItemIdNumberMap = funcPermTreeUtil.getPermItemIdNumberMap();
                Collection<String> values = allPermNodeInfoMap.values();
                assignPermNodeList = new ArrayList<>(values.size() * 10);
                for (String value : values) {
                    // Node info fields are separated by four spaces, and field 6 is the entity
                    // number. The stored entry appends the permission item number and id with the
                    // same separator.
                    String[] arr = value.split("    ");
                    String entityNum = arr[6];
                    String permItemStr = entityAssignablePermItemMap.get(entityNum);
                    // Entities without assignable permission items contribute no entries.
                    if (StringUtils.isNotEmpty(permItemStr)) {
                        String[] permItemIdArr = permItemStr.split(",");
                        // 这个for循环就是所有视图以及权限点权限
                        for (String permItemId : permItemIdArr) {
                            String permItemNum = permItemIdNumberMap.get(permItemId);
                            assignPermNodeList.add(String.join("    ", value, permItemNum, permItemId));
                        }
                    }
                }
                // 获得当前维度缓存数据
                for (String dimTypeDimId : sourceKeyList) {
                    // 当前维度已分配的权限
                    String serialStr = curPermMapReplace.get(dimTypeDimId);
                    // A dimension with no cached string just receives the full list, sorted.
                    if (StringUtils.isNotEmpty(serialStr)) {
                        Set<String> curPermSet = new HashSet<>(SerializationUtils.fromJsonStringToList(serialStr, String.class));
                        curPermSet.addAll(assignPermNodeList);
                        assignPermNodeList = curPermSet.stream().sorted().collect(Collectors.toList());
                    } else {
                        assignPermNodeList = assignPermNodeList.stream().sorted().collect(Collectors.toList());
                    }
                    curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
                    // 添加太多了，就报错，直接不进行计算
                    if (addTooMuch(curPermMapReplace)) {
                        return;
                    }
                }
            }
        } else {
            Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
            // Checked nodes are resolved against the search results if a search is active,
            // otherwise against the full tree cached under dimType.
            if (StringUtils.isNotEmpty(searchMode)) {
                List<String> searChPermDetail = SerializationUtils.fromJsonStringToList(searchMode, String.class);
                funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
            } else {
                dataResource = (Map) SerializationUtils.fromJsonString(getPageCache()
                        .getBigObject(dimType), Map.class);
            }
            Set<String> selectedPermNode = funcPermTreeUtil.getRealSelectedNode(true, dataResource, checkedNodeIds, allEntityInfoMap);
            for (String dimTypeDimId : sourceKeyList) {
                String data = curPermMapReplace.get(dimTypeDimId);
                Set<String> dataSourceBeans;
                if (StringUtils.isEmpty(data)) {
                    dataSourceBeans = new HashSet<>(16);
                } else {
                    List<String> dataSource = SerializationUtils.fromJsonStringToList(data, String.class);
                    dataSourceBeans = new HashSet<>(dataSource);
                }
                // Adding is a set union, so nodes already assigned are not duplicated, and lists
                // are kept sorted.
                dataSourceBeans.addAll(selectedPermNode);
                assignPermNodeList = dataSourceBeans.stream().sorted().collect(Collectors.toList());
                curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
                // 添加太多了，就报错，直接不进行计算
                if (addTooMuch(curPermMapReplace)) {
                    return;
                }
            }
        }
        // 这个是更新已经操作过的权限
        getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMapReplace));
        // batchAssign is not a real dimension, so it is dropped before marking changed and
        // non-empty dimensions. It stays in curPermMapReplace.
        sourceKeyList.removeIf(x -> x.equals("batchAssign"));
        dimDataChangeSet.addAll(sourceKeyList);
        getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        assignPermCurInfoMap.put("tree_funcperm", curPermMapReplace);
        getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));

        // 添加过权限的维度不再为空，从空维度中去掉
        sourceKeyList.forEach(emptyDimMap::remove);
        getPageCache().put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        // sourceKey is "batchAssign" when several rows are selected, so the right tree shows only
        // the batch additions.
        buildFuncPermRightTree(sourceKey, assignPermNodeList);
        // 搜索的内容，还有搜索完之后的数据，也要清除
        Search userFuncPermSearch = getControl("userfuncpermsearchap");
        userFuncPermSearch.setSearchKey("");
        getPageCache().removeBigObject("userFuncPermTreeSearchMode");
        // Checked nodes in the left tree are cleared after a successful add.
        tv.uncheckNodes(checkedNodeIds);
        // 标记数据已修改
        getModel().setValue("datachangeflag", Boolean.TRUE);
    }

    /**
     * 添加太多，超过阈值不处理
     *
     * @param dimTypeDimIdAssignPermNodeStrMap 修改了的权限，要被缓存起来
     * @return true-不处理，false-处理
     */
    private boolean addTooMuch(Map<String, String> dimTypeDimIdAssignPermNodeStrMap) {
        // The count covers every key in the map, batchAssign included. Blank strings and empty or
        // null lists add nothing.
        int count = 0;
        for (Map.Entry<String, String> dimTypeDimIdAssignPermNodeStr : dimTypeDimIdAssignPermNodeStrMap.entrySet()) {
            String nowAssignPermNode = dimTypeDimIdAssignPermNodeStr.getValue();
            if (StringUtils.isEmpty(nowAssignPermNode)) {
                // 空，继续执行
                continue;
            }
            List<String> nowAssignPermNodeList = (List) SerializationUtils.fromJsonString(nowAssignPermNode, List.class);
            if (null == nowAssignPermNodeList || nowAssignPermNodeList.isEmpty()) {
                continue;
            }
            count += nowAssignPermNodeList.size();
        }
        // The check is strictly greater, so a total of exactly 400000 entries is still accepted.
        if (400000 < count) {
            getView().showTipNotification(ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
                    "UserDirectAssignPermMultiPlugin_2", "bos-permission-formplugin"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除维度页签
     *
     * @param tab       维页签
     * @param delTabKey 删除的页签key
     */
    private void delDimTab(Tab tab, String delTabKey) {
        // 先删除缓存中的内容，再刷新
        String[] tabKeyInfoArr = delTabKey.split("\\|");
        Map<String, String> updateCacheMap = new HashMap<>(16);
        String dimType = tabKeyInfoArr[0];
        Map<String, Map<String, String>> userDirectAssignDim = (Map)
                SerializationUtils.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
        EntryGrid eg = this.getControl("dim_entry");
        // Every row of dim_entry is treated as belonging to the tab being deleted, and its cached
        // permission data is cleared.
        DynamicObject[] col = eg.getEntryData().getDataEntitys();
        List<String> delDims = new ArrayList<>(col.length);
        for (DynamicObject o : col) {
            long dimId = o.getLong("dimnum_id");
            delDims.add(String.valueOf(dimId));
        }
        clearCacheAfterDelDim(delDims);
        userDirectAssignDim.remove(dimType);
        updateCacheMap.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
        String pageCache_tabKeys = getPageCache().get("pgcache_dimtabkeys");
        List<String> tabKeyList = (List<String>) SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
        tabKeyList.remove(delTabKey);
        updateCacheMap.put("pgcache_dimtabkeys", SerializationUtils.toJsonString(tabKeyList));
        // Both cache keys are written in one put.
        getPageCache().put(updateCacheMap);
        getPageCache().remove("lastClickDimTab");
        tab.deleteControls(new String[]{delTabKey});
        // Another tab is selected and activated if one remains. Otherwise the entry and dimension
        // type are cleared so no stale dimension stays selected.
        if (!tabKeyList.isEmpty()) {
            String firstTabKey = tabKeyList.get(0);
            tab.selectTab(firstTabKey);
            tab.activeTab(firstTabKey);
        } else {
            // 没有页签了，清空维度分录和维度类型
            getModel().deleteEntryData("dim_entry");
            getModel().setValue("dimtype", null);
        }
    }

    // 分别在单选和多选的情况下切换缓存中和entry中被选择的数据
    @Override
    public void entryRowClick(RowClickEvent e) {
        Object source = e.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid eg = (EntryGrid) source;
            String key = eg.getKey();
            if ("dim_entry".equals(key)) {
                String dimType = (String) getModel().getValue("dimtype");
                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                // 如果当前数据权限有修改，则进行数据权限缓存更新
                needUpdateDataPermPageCache(null, assignPermCurInfoMap);
                resetEntryInfo();
                // 点击维度时重置搜索模式
                clearAllSearchMode();
                String lastPermTabKey = getPageCache().get("lastClickPermTab");
                if (lastPermTabKey == null) {
                    lastPermTabKey = "tab_perm_funcperm";
                }
                int[] rows = eg.getSelectRows();
                // A null selection leaves everything as it was.
                if (rows == null) {
                    return;
                }
                // With no row selected there is no target dimension. Adding and deleting are
                // disabled and the other permission tabs are enabled again.
                if (rows.length == 0) {
                    getPageCache().remove("lastEntryRowClick");
                    getPageCache().remove("batchAssignFlag");
                    clearTreeViewAndEntry();
                    getView().setEnable(Boolean.FALSE, new String[]{"btn_addnode", "btn_delnode"});
                    getView().setEnable(Boolean.TRUE, new String[]{"tab_perm_fieldperm", "tab_perm_dataperm", "tab_perm_datarule"});
                } else if (rows.length == 1) {
                    // 单选
                    getPageCache().remove("batchAssignFlag");
                    int curRowIndex = e.getRow();
                    Long dimId = (Long) getModel().getValue("dimnum_id", curRowIndex);
                    getPageCache().put("lastEntryRowClick", dimType + "|" + dimId);
                    switch (lastPermTabKey) {
                        case "tab_perm_funcperm":
                            // 当页签停留在功能权限页签时，切换维度后需要把左侧功能菜单的树重新初始化
                            TreeView tv = this.getControl("tree_allfunctionperm");
                            boolean showNum = (Boolean) getModel().getValue("shownum");
                            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
                            initFuncPermRightTree(null, null, dimType, dimId);
                            getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode", "btn_delnode"});
                            break;
                        case "tab_perm_fieldperm":
                            // The setup flag makes the first click after the tab loads only reset
                            // the flag instead of building the tree.
                            boolean setup = (boolean) getModel().getValue("fieldpermsetup");
                            if (setup) {
                                // 初次加载时只重置标记，不加载树
                                getModel().setValue("fieldpermsetup", Boolean.FALSE);
                            } else {
                                initFieldPermTree(dimType, dimId);
                            }
                            break;
                        case "tab_perm_dataperm":
                            setup = (boolean) getModel().getValue("datapermsetup");
                            if (setup) {
                                getModel().setValue("datapermsetup", Boolean.FALSE);
                            } else {
                                // 点选不同的维度时的数据权限处理
                                initDataPermTree(dimType, dimId);
                            }
                            break;
                        case "tab_perm_datarule":
                            setup = (boolean) getModel().getValue("datarulesetup");
                            if (setup) {
                                getModel().setValue("datarulesetup", Boolean.FALSE);
                            }else {
                                initDataRuleTree(dimType, dimId);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (rows.length > 1) {
                    // Each new multi-row selection starts the batch list empty, both in the
                    // big-object cache and in the current permission map.
                    getPageCache().put("batchAssignFlag", "true");
                    // 先清除批量分配的缓存数据
                    getPageCache().removeBigObject("batchAssign");
                    assignPermCurInfoMap.get("tree_funcperm").remove("batchAssign");
                    getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
                    // 多选，只处理功能权限
                    clearTreeViewAndEntry();
                    StringBuilder sourceKey = new StringBuilder();
                    for (int row : rows) {
                        Long dimId = (Long) getModel().getValue("dimnum_id", row);
                        sourceKey.append(dimType).append("|").append(dimId).append(",");
                    }
                    // rows.length is greater than 1 here, so a trailing comma always exists to
                    // remove.
                    sourceKey.deleteCharAt(sourceKey.length() - 1);
                    getPageCache().put("lastEntryRowClick", sourceKey.toString());
                    switch (lastPermTabKey) {
                        case "tab_perm_funcperm":
                            TreeView tv = this.getControl("tree_allfunctionperm");
                            boolean showNum = (Boolean) getModel().getValue("shownum");
                            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
                            buildFuncPermRightTree("batchAssign", null);
                            getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode"});
                            getView().setEnable(Boolean.FALSE, new String[]{"btn_delnode"});
                            break;
                        case "tab_perm_fieldperm":
                        case "tab_perm_dataperm":
                        case "tab_perm_datarule":
                        default:
                            break;
                    }
                }
            }else if (Objects.equals("entryentity_fps_sensitive", key)) {
                // 字段敏感权限字段查看详情时需要动态变更实体和应用
                String nodeId = getPageCache().get("lastClickFieldPermNode");
                if (StringUtils.isEmpty(nodeId)) {
                    return;
                }
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                // The node id must resolve to exactly an application id and an entity number;
                // anything else leaves the detail parameters unchanged.
                if (null == nodeInfoArr || !Objects.equals(2, nodeInfoArr.length)) {
                    return;
                }
                String appId = nodeInfoArr[0];
                String entityNum = nodeInfoArr[1];
                getPageCache().put("formShowCustomParam_entityNumviewdetail", entityNum);
                getPageCache().put("formShowCustomParam_appIdviewdetail", appId);
            }else if (Objects.equals("entryentity_fps", key)) {
                // 清空查看详情用的应用和实体
                getPageCache().put("formShowCustomParam_entityNumviewdetail", "");
                getPageCache().put("formShowCustomParam_appIdviewdetail", "");
            }
        }
    }

    /**
     * 初始化数据规则页签的树
     */
    private void initDataRuleTree(String dimType, Long dimId) {
        String sourceKey = dimType + "|" + dimId;
        boolean showNum = (Boolean) getModel().getValue("shownum");
        String dataSource = getPageCache().getBigObject(dimType);
        // The data rule tree is built from the tree data cached under dimType. The left tree is
        // initialised first when that cache is missing, so it exists before it is read.
        if (dataSource == null) {
            TreeView tv = this.getControl("tree_allfunctionperm");
            // 加载树的原始数据并缓存
            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
        }
        Map<String, Map<String, List<String>>> dataResource = (Map) SerializationUtils.fromJsonString(getPageCache()
                .getBigObject(dimType), Map.class);
        TreeView tv = this.getControl("tree_datarule");
        tv.deleteAllNodes();
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
        // 默认展开第一级
        rootNode.setIsOpened(true);
        try {
            // A fixed 500 ms pause comes before the root node is added. An interruption is only
            // logged and loading continues.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            logger.error("UserDirectAssignPermMultiPlugin.initDataRuleTree sleep err.", e);
        }
        tv.addNode(rootNode);
        funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
        getModel().deleteEntryData("datarule_entry");
        getModel().deleteEntryData("bddatarule_entry");
        getView().setVisible(Boolean.FALSE, new String[]{"tab_datarule"});
        // 加载下缓存到界面
        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, String> oriDataRuleMap = assignPermOriInfoMap.get("tree_datarule");
        Set<String> hasLoadedDataRuleDim = oriDataRuleMap.keySet();
        // The tree and entries are reset either way. Stored rules are loaded only once per
        // dimension, and a dimension already in the original map keeps its cached rules.
        if (hasLoadedDataRuleDim.contains(sourceKey)) {
            return;
        }
        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        loadDataRule(assignPermOriInfoMap, null, dimType, dimIds);
    }
}
