package kd.bos.permission.formplugin.util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

    private TreeView[] userTreeViews = null;
    private TreeView fieldPermTreeView = null;
    private TreeView dataPermTreeView = null;
    private Map<String, List<String>> nodeMap = null;
    private Map<String, String> parentMap = null;
    private PermPageCacheUtil permPageCacheUtil = null;
    private String appNum = null;

    /**
     * 递归去除子节点中的权限节点
     *
     * @param tn 树节点对象
     * @param recursiveLevel 递归层级，防止溢出
     */
    private void recursiveDelPermItemNode(TreeNode tn, int recursiveLevel) {
        int maxRecursiveLevel = 5;
        // Depth limit. The top node counts as level 1, so only five levels are cleaned. Permission
        // items deeper than that stay in the tree.
        if (++recursiveLevel > maxRecursiveLevel) {
            return;
        }
        if (tn == null || StringUtils.isEmpty(tn.getId())) {
            return;
        }
        List<TreeNode> childrenNodes = tn.getChildren();
        if (null == childrenNodes || childrenNodes.isEmpty()) {
            // 没有子节点的实体节点, 子节点置为null
            if (tn.getId().endsWith("#entity")) {
                tn.setChildren(null);
            }
            return;
        }
        Iterator<TreeNode> iterator = childrenNodes.iterator();
        while (iterator.hasNext()) {
            TreeNode childNode = iterator.next();
            if (childNode == null || StringUtils.isEmpty(childNode.getId())) {
                continue;
            }
            if (childNode.getId().endsWith("#permItem")) {
                // Removing through the iterator is what allows deletion during the loop.
                iterator.remove();
            } else {
                recursiveDelPermItemNode(childNode, recursiveLevel);
            }
        }
        if (tn.getId().endsWith("#entity") && (null == childrenNodes || childrenNodes.isEmpty())) {
            // 实体节点的子节点是空的时, 将子节点设置为null
            tn.setChildren(null);
        }
    }

    /**
     * 添加节点到字段权限树中
     *
     * @param tvForSingleShow 仅生效指定树
     */
    private void addNodeToFieldTree(TreeView tvForSingleShow, List<TreeNode> addNodeList,
        Set<String> hasDoneTreeViewEvents) {
        if (null != tvForSingleShow && tvForSingleShow != fieldPermTreeView) {
            return;
        }
        int addNodeListSize = addNodeList.size();
        // 将添加的节点中的权限项去除
        List<TreeNode> newAddNodeList = new ArrayList<>(addNodeListSize);
        for (TreeNode addNode : addNodeList) {
            // Later changes go to the node returned by copyNewTreeNode, not to addNode.
            TreeNode newAddNode =  PermTreeUtil.copyNewTreeNode(addNode);
            String addNodeId = addNode.getId();
            if (addNodeId.contains("#permItem")) {
                //把权限项过滤出来
                continue;
            }
            // Entity nodes go into this tree without children, so none of their permission items
            // show here.
            if (addNodeId.contains("#entity")) {
                newAddNode.setChildren(null);
            }
            recursiveDelPermItemNode(newAddNode, 0);
            newAddNodeList.add(newAddNode);
        }
        // Event keys join the tree key, the action and the list text. A key already in
        // hasDoneTreeViewEvents means this action was already sent in this round, so it is
        // skipped.
        String addNodesEvtInfo = fieldPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
        if (!hasDoneTreeViewEvents.contains(addNodesEvtInfo)) {
            int newAddNodeListCount = newAddNodeList.size();
            if (newAddNodeListCount > 0) {
                List<String> nodeIds = new ArrayList<>(newAddNodeListCount);
                for (TreeNode treeNode : newAddNodeList) {
                    nodeIds.add(treeNode.getId());
                }
                String delNodesEventStr = fieldPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
                // The same ids are deleted before the add, so nodes already shown are replaced
                // instead of added again.
                if (hasDoneTreeViewEvents.add(delNodesEventStr)) {
                    fieldPermTreeView.deleteNodes(nodeIds);
                };
                // 添加子节点
                String addNodesEventStr = fieldPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
                if (hasDoneTreeViewEvents.add(addNodesEventStr)) {
                    fieldPermTreeView.addNodes(newAddNodeList);
                };
            }
        }
        // 展开树
        List<String> needExpandNodeIdList = findAllNeedExpandNode(addNodeList);
        // Shallower levels first, so a parent is expanded before its descendants.
        Collections.sort(needExpandNodeIdList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                int l1 = PermTreeUtil.getTreeNodeLevel(s1);
                int l2 = PermTreeUtil.getTreeNodeLevel(s2);
                return l1 - l2;
            }
        });
        String expandEvtStr = fieldPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
        if (!hasDoneTreeViewEvents.contains(expandEvtStr)) {
            for (String nodeId : needExpandNodeIdList) {
                fieldPermTreeView.expand(nodeId);
            }
            hasDoneTreeViewEvents.add(expandEvtStr);
        }
    }

    private void addNodeToDataTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree,
        Set<String> hasDoneTreeViewEvents) {
        // Unlike the field tree, this method checks for a missing data tree itself.
        if (dataPermTreeView == null) {
            return;
        }
        if (null != tvForSingleShow && tvForSingleShow != dataPermTreeView) {
            return;
        }
        int addNodeListSize = addNodeList.size();
        // 将添加的节点中的权限项去除
        List<TreeNode> newAddNodeList = new ArrayList<>(addNodeListSize);
        for (TreeNode addNode : addNodeList) {
            TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
            String addNodeId = newAddNode.getId();
            if (addNodeId.contains("#permItem")) {
                // 过滤权限项
                continue;
            }
            if (addNodeId.contains("#entity")) {
                newAddNode.setChildren(null);
            }
            recursiveDelPermItemNode(newAddNode, 0);
            newAddNodeList.add(newAddNode);
        }
        // 添加子节点
        String addNodesStr = dataPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
        if (!hasDoneTreeViewEvents.contains(addNodesStr)) {
            int newAddNodeListCount = newAddNodeList.size();
            if (newAddNodeListCount > 0) {
                // In list-like mode, nodes are added one at a time. Only the last node's id is
                // deleted before it is added.
                if (ifListLikeTree) {
                    for (int i=0; i<newAddNodeListCount; i++) {
                        TreeNode newAddNode = newAddNodeList.get(i);
                        String nodeId = newAddNode.getId();
                        if (i == newAddNodeListCount - 1) {
                            dataPermTreeView.deleteNode(nodeId);
                            dataPermTreeView.addNode(newAddNode);
                        } else {
                            dataPermTreeView.addNode(newAddNode);
                        }
                    }
                } else {
                    dataPermTreeView.addNodes(newAddNodeList);
                }
            }
            // The add key is recorded even when nothing was added, so an empty add is not repeated
            // in this round.
            hasDoneTreeViewEvents.add(addNodesStr);
        }
        // 展开树
        List<String> needExpandNodeIdList = findAllNeedExpandNode(addNodeList);
        Collections.sort(needExpandNodeIdList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                int l1 = PermTreeUtil.getTreeNodeLevel(s1);
                int l2 = PermTreeUtil.getTreeNodeLevel(s2);
                return l1 - l2;
            }
        });
        String expandEvtStr = dataPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
        if (!hasDoneTreeViewEvents.contains(expandEvtStr)) {
            for (String nodeId : needExpandNodeIdList) {
                dataPermTreeView.expand(nodeId);
            }
            hasDoneTreeViewEvents.add(expandEvtStr);
        }
    }

    /**
     * 添加节点
     *
     * @param addNodeList
     *            子节点列表
     * @param tvForSingleShow 仅生效指定树
     * @param ifNeedExpand
     *            是否需要展开节点
     */
    private void userTreeAddNode(List<TreeNode> addNodeList, TreeView tvForSingleShow, boolean ifNeedExpand,
        boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {
        // 合并节点(云节点=>应用节点=>实体节点=>权限项节点)
        List<TreeNode> newAddNodeList = mergeAddNode(addNodeList);
        // 添加到功能权限树
        addNodeToFuncTree(tvForSingleShow, newAddNodeList, hasDoneTreeViewEvents);
        // 添加节点到字段权限树中
        if (null != fieldPermTreeView) {
            // The function tree gets the merged list as is. The field and data trees get filtered
            // copies.
            addNodeToFieldTree(tvForSingleShow, newAddNodeList, hasDoneTreeViewEvents);
        }
        // 添加节点到数据权限树中
        if (null != dataPermTreeView) {
            addNodeToDataTree(tvForSingleShow, newAddNodeList, ifListLikeTree, hasDoneTreeViewEvents);
        }
    }

    /**
     * 合并节点列表
     */
    private List<TreeNode> mergeAddNode(List<TreeNode> addNodeList) {
        // Buckets nodes by id suffix. Empty ids and other suffixes are dropped. A repeated id
        // keeps the later node, and insertion order is kept. Example: X#cloud, Y#app (parent
        // X#cloud), Z#entity (parent Y#app) gives [X#cloud] with Y under it and Z under Y.
        List<TreeNode> resultList = new ArrayList<>();
        Map<String, TreeNode> cloudNodeMap = new LinkedHashMap<>(8);
        Map<String, TreeNode> appNodeMap = new LinkedHashMap<>(8);
        Map<String, TreeNode> entityNodeMap = new LinkedHashMap<>(8);
        Map<String, TreeNode> permItemNodeMap = new LinkedHashMap<>(8);
        for (TreeNode tn : addNodeList) {
            String tnId = tn.getId();
            if (StringUtils.isEmpty(tnId)) {
                continue;
            }
            if (tnId.endsWith("#cloud")) {
                cloudNodeMap.put(tnId, tn);
            } else if (tnId.endsWith("#app")) {
                appNodeMap.put(tnId, tn);
            } else if (tnId.endsWith("#entity")) {
                entityNodeMap.put(tnId, tn);
            } else if (tnId.endsWith("#permItem")) {
                permItemNodeMap.put(tnId, tn);
            }
        }
        // 合并权限项节点
        mergeNodeToParentNode(entityNodeMap, permItemNodeMap);
        // 合并实体节点
        mergeNodeToParentNode(appNodeMap, entityNodeMap);
        // 合并应用节点
        mergeNodeToParentNode(cloudNodeMap, appNodeMap);
        if (null != cloudNodeMap && !cloudNodeMap.isEmpty()) {
            resultList.addAll(cloudNodeMap.values());
        }
        if (null != appNodeMap && !appNodeMap.isEmpty()) {
            resultList.addAll(appNodeMap.values());
        }
        if (null != entityNodeMap && !entityNodeMap.isEmpty()) {
            resultList.addAll(entityNodeMap.values());
        }
        if (null != permItemNodeMap && !permItemNodeMap.isEmpty()) {
            resultList.addAll(permItemNodeMap.values());
        }
        return resultList;
    }

    /**
     * 合并节点到父节点
     */
    private void mergeNodeToParentNode(Map<String, TreeNode> parentNodeMap, Map<String, TreeNode> curNodeMap) {
        Iterator<Map.Entry<String, TreeNode>> iterator = curNodeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TreeNode> entry = iterator.next();
            TreeNode tn = entry.getValue();
            String parentId = tn.getParentid();
            if (StringUtils.isEmpty(parentId)) {
                continue;
            }
            TreeNode parentNode = parentNodeMap.get(parentId);
            if (null != parentNode) {
                List<TreeNode> childrenNodes = parentNode.getChildren();
                if (null == childrenNodes) {
                    childrenNodes = new ArrayList<>(8);
                    parentNode.setChildren(childrenNodes);
                }
                childrenNodes.add(tn);
                // Drop the merged node from its own bucket so it is not also returned as a
                // top-level node. The parent's children list is changed in place.
                iterator.remove();
            }
        }
    }


    /**
     * 添加云节点
     *
     * @param forAddCloudNode 添加功能权限树的云节点
     *
     */
    private void userTreeAddCloudNode(TreeNode forAddCloudNode) {
        TreeNode treeNodeForFuncPermTree = forAddCloudNode;
        TreeNode newNodeForFieldPermTree = PermTreeUtil.copyNewTreeNode(forAddCloudNode);
        TreeNode newNodeForDataPermTree = PermTreeUtil.copyNewTreeNode(forAddCloudNode);
        for(TreeView userTreeView : userTreeViews){
            if (null == userTreeView){
                continue;
            }
            String treeViewKey = userTreeView.getKey();
            if("tree_funcperm".equals(treeViewKey) || "funcpermtree".equals(treeViewKey))
            {
                forAddCloudNode = treeNodeForFuncPermTree;
            }
            else if("tree_fieldperm".equals(treeViewKey))
            {
                forAddCloudNode = newNodeForFieldPermTree;
            }
            else if("tree_dataperm".equals(treeViewKey))
            {
                forAddCloudNode = newNodeForDataPermTree;
            }
            userTreeView.addNode(forAddCloudNode);
            userTreeView.expand("root#FIRST");
        }
    }

    /**
     * 删除功能权限节点
     */
    public void removeFuncPermNode(List<Map<String, Object>> selectedNodes) {
        if (selectedNodes == null || selectedNodes.size() == 0) {
            return;
        }
        // The search flag is stored in the page cache as the string "true".
        String isSearchMode = permPageCacheUtil.get("isUserFuncPermTreeSearchMode");
        List<String> nodeIds = new ArrayList<>(selectedNodes.size());
        List<String> entityNodeIds = new ArrayList<>();
        boolean isContainRoot = false;
        boolean isInSearch = "true".equals(isSearchMode);
        // 处理搜索的节点信息
        if (isInSearch) {
            // First pass, search mode only. Collect the ids to process, skipping root, cloud and
            // app nodes. For each permission item, remember its parent entity id.
            for (Map<String, Object> selectNode : selectedNodes) {
                String id = selectNode.get("id").toString();
                if (id.equals("root#FIRST")) {
                    isContainRoot = true;
                    continue;
                } else if (id.endsWith("#cloud") || id.endsWith("#app")) {
                    // 不处理云和应用数据
                    continue;
                }
                if (id.contains("#permItem")) {
                    // 处理实体Id
                    String parentId = selectNode.get("parentid").toString();
                    entityNodeIds.add(parentId);
                }
                nodeIds.add(id);
            }
        }
        // 处理选中节点信息
        List<String> ids = new ArrayList<>(selectedNodes.size());
        Set<String> treeNeedDelFunPermSet = new HashSet<>(8);
        for (Map<String, Object> selectNode : selectedNodes) {
            String id = selectNode.get("id").toString();
            // ids holds every selected id, including ones skipped below, so the views delete all
            // of them.
            ids.add(id);
            if (id.equals("root#FIRST")) {
                isContainRoot = true;
            }
            // 处理搜索模式下,选中的节点id(不包含节点,或者为实体节点)
            if (isInSearch && (!nodeIds.contains(id) || entityNodeIds.contains(id))) {
                continue;
            }
            String parentId = selectNode.get("parentid").toString();
            // Removes the whole subtree of id from nodeMap and parentMap before id is unlinked
            // from its parent's child list.
            if (nodeMap.containsKey(id)) {
                recursionDel(id, nodeMap, parentMap, treeNeedDelFunPermSet);
            }
            List<String> childSet = nodeMap.get(parentId);
            if (childSet != null) {
                childSet.remove(id);
            }
        }
        if (!ids.isEmpty()) {
            // 删除节点
            for (TreeView userTreeView : userTreeViews){
                if (null == userTreeView){
                    continue;
                }
                // If root is selected, each view is reset to a fresh root node instead of deleting
                // single ids.
                if (!isContainRoot) {
                    userTreeView.deleteNodes(ids);
                } else {
                    TreeNode userTree = createRootNode();
                    userTreeView.deleteAllNodes();
                    userTreeView.addNode(userTree);
                }
                userTreeView.uncheckNode("root#FIRST");
            }
        }
        // 更新缓存
        updateCache();
        // 直接给用户分配权限场景下, 更新下<机构Id|功能权限集> 的缓存信息
        if (isDirectAssignPermScene()) {
            // Cached entries have the form orgId|funcPerm. Entries collected during recursionDel
            // are removed.
            Set<String> treeCachedFuncPermSet = getTreeCachedFuncPermSet(permPageCacheUtil);
            List<String> afterDelFuncPermSet = ListUtil.removeAll(new LinkedList<>(treeCachedFuncPermSet), new LinkedList<>(treeNeedDelFunPermSet));
            setTreeCachedFuncPermSet(permPageCacheUtil, new HashSet<>(afterDelFuncPermSet));
        }
    }

    /**
     * 清空树
     */
    public void clearAllTreeNode(TreeView... tvs) {
        // A null or empty argument list does nothing.
        if (ArrayUtils.isEmpty(tvs)) {
            return;
        }
        for (TreeView tv : tvs) {
            tv.deleteAllNodes();
        }
    }

    /**
     * Depth first: descendants are removed from both maps before id itself. Only descendant keys
     * are checked for permission items, never id.
     */
    private void recursionDel(String id, Map<String, List<String>> pNodeMap, Map<String, String> pParentMap,
                              Set<String> treeNeedDelFunPermSet) {
        List<String> childs = pNodeMap.get(id);
        if (childs == null) {
            return;
        }
        for (String key : childs) {
            recursionDel(key, pNodeMap, pParentMap, treeNeedDelFunPermSet);
            pNodeMap.remove(key);
            pParentMap.remove(key);

            // 如果是直接给用户分配权限场景, 需要判断下选中的是否是权限项节点, 是权限项节点需要删除分配的权限项的权限
            if (isDirectAssignPermScene()) {
                if (key.contains("permItem")) {
                    List<String> dimIdList = this.getOrgIds();
                    Map<String, String> aepMap = PermItemHelper.getAEPFromPermItemNode(key);
                    String appId = aepMap.get("appId");
                    String entNum = aepMap.get("entNum");
                    String permItemId = aepMap.get("permItemId");
                    StringBuilder funcPerm = jointAppIdEntNumPermItemId(entNum, appId, permItemId);
                    // 拼接 权限组织Id|功能权限
                    for(String dimId : dimIdList){
                        // One entry per org id. Example: org ids [1, 2] and funcPerm p give "1|p"
                        // and "2|p".
                        treeNeedDelFunPermSet.add(dimId + "|" + funcPerm);
                    }
                }
            }
        }
        pNodeMap.remove(id);
        pParentMap.remove(id);
    }

    /**
     * Appends " and (...)" on app.fusertype. The types combine the app's user types with the
     * to-be-assigned user's usertype. Nothing is appended when both are empty.
     */
    private void appendUserType(StringBuilder sb) {
        String userTypes = AllFuncPermTreeUtil.getUserTypesByAppNum(appNum);
        String userIdStr = permPageCacheUtil.get("to_be_assigned_user_id");
        String toBeAssignUser_Types = "";
        if(StringUtils.isNotEmpty(userIdStr)){
            // Long.valueOf throws NumberFormatException if the cached id is not numeric.
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userIdStr),"bos_user", "usertype" );
            if (user != null) {
                toBeAssignUser_Types = user.getString("usertype");
            }
        }
        if(StringUtils.isEmpty(userTypes)){
            userTypes = toBeAssignUser_Types;
        }else{
            userTypes += "," + toBeAssignUser_Types;
        }
        if (StringUtils.isNotEmpty(userTypes)) {
            sb.append(" and (");
            String[] arrUserType = userTypes.split(",");
            for (int i = 0; i < arrUserType.length; i++) {
                String userType = arrUserType[i];
                if (i != 0) {
                    sb.append(" or ");
                }
                // Matches userType as a whole item in a comma-separated column: the only item,
                // first, last or middle. Example: "a,b,c" matches b through '%,b,%'.
                sb.append(" app.fusertype = '").append(userType).append("' ")
                        .append(" or app.fusertype like '").append(userType).append(",%' ")
                        .append(" or app.fusertype like '%,").append(userType).append("' ")
                        .append(" or app.fusertype like '%,").append(userType).append(",%' ");

            }
            sb.append(')');
        }
    }
}
