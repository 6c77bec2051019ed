/*
 * Maintains the tree of scheme items assigned to an admin type, built from nodes chosen in
 * AdminSchemePermTreeView. addNode and removeNode are the entry points. They sort selected ids by
 * their cloud#, app# or entity# prefix and keep a set of entity ids per admin type in the page
 * cache, keyed by the admin type id. updateTree then rebuilds or extends a three-tier tree under
 * root#FIRST. Missing parent nodes are rebuilt from the nameMap and nodeMap JSON that
 * AdminSchemePermTreeView.refreshTreeView stores in the same page cache. The drawn tree is saved
 * as JSON per admin type, so later calls can restore it instead of starting from a bare root.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;

/**
 * 所授授权方案视图
 * 
 */
public class AdminSchemeAssignedTreeView {
    /**
     * Id prefixes that mark the tier of a node; addNode sorts selected nodes by them, matching the
     * ids AdminSchemePermTreeView builds.
     */
    private static final String        PREFIX_CLOUD            = "cloud#";
    private static final String        PREFIX_APP              = "app#";
    private static final String        PREFIX_ENTITY           = "entity#";
    /**
     * Base page-cache key for the saved assigned tree; an underscore and the admin type id are
     * appended, e.g. pagecache_treenode_assigned_42.
     */
    private static final String        PAGECACHE_TREENODE_ASSIGNED          = "pagecache_treenode_assigned";
    private static final String        PROP_PARENTID           = "parentid";
    private TreeView                   treeview;
    private IPageCache                 pageCache               = null;
    /**
     * Node id to caption and node id to parent id, loaded from the page cache by addNode;
     * updateTree uses them to make parent nodes that are not yet in the tree.
     */
    private Map<String, String>        nameMap                 = null;
    private Map<String, String>        nodeMap                 = null;
    /**
     * Admin type given to the constructor; updateTree reads and writes the saved tree under this
     * id, not under the first id passed to addNode.
     */
    private Long                   curAdminType = null;

    /**
     * 构造函数
     * @param treeview
     */
    public AdminSchemeAssignedTreeView(TreeView treeview, Long pAdminTypeId) {
        this.treeview = treeview;
        // The page cache comes from the tree's own view, so the keys read here are the ones
        // AdminSchemePermTreeView writes on the same page.
        this.pageCache = (IPageCache)treeview.getView().getService(IPageCache.class);
        curAdminType = pAdminTypeId;
    }

    /**
     * Localized caption of the root node.
     */
    private String getNAME_FUNCPERM() {
        return ResManager.loadKDString("已分配", "AdminSchemeAssignedTreeView_0", "bos-permission-formplugin", new Object[0]);
    }
    
    /**
     * 树节点选中时，增加节点
     */
    
	public void addNode(List<Long> adminTypeIds, List<Map<String, Object>> selectedNodes) {
        // Nothing changes when either list is null or empty.
        if ((adminTypeIds == null) || (adminTypeIds.isEmpty()) || (selectedNodes == null) || (selectedNodes.isEmpty())) return;
        // nameMap and nodeMap are read again on every call, so they match what
        // AdminSchemePermTreeView last recorded.
        nameMap = (Map)SerializationUtils.fromJsonString(this.pageCache.get("nameMap"), Map.class);
        nodeMap = (Map)SerializationUtils.fromJsonString(this.pageCache.get("nodeMap"), Map.class);
       
    	List<Map<String, Object>> cloudMap = new ArrayList();
        List<Map<String, Object>> appMap = new ArrayList();
        List<Map<String, Object>> entityMap = new ArrayList();
        // Ids with none of the three prefixes, such as root#FIRST itself, fall into no list and
        // are dropped.
        for (Map<String, Object> nodeInfo : selectedNodes) {
          String id = nodeInfo.get("id").toString();
          if (id.startsWith(PREFIX_CLOUD)) {
            cloudMap.add(nodeInfo);
          } else if (id.startsWith(PREFIX_APP)) {
            appMap.add(nodeInfo);
          } else if (id.startsWith(PREFIX_ENTITY)) {
            entityMap.add(nodeInfo);
          }
        }
        
        // This local string shadows the curAdminType field; it only picks the cache keys used for
        // the isNewTree check below.
        String curAdminType = adminTypeIds.get(0).toString();
        // With exactly one admin type, the entity ids already stored for it are merged back in, so
        // a tree drawn from scratch still shows them; with several types only the current
        // selection is drawn.
        if (adminTypeIds.size() == 1) {
          String JsonStr = this.pageCache.get(curAdminType);
          Set<String> entityIds = null;
          if (StringUtils.isNotEmpty(JsonStr)) {
              entityIds = (Set<String>)SerializationUtils.fromJsonString(JsonStr, Set.class);
              for(String entityId:entityIds) {
            	  Map<String, Object> entityNode = new HashMap();
            	  entityNode.put("id", entityId);
            	  
                  // Parent and caption come from the perm tree's maps; an id missing there gives
                  // an empty value, and the node is skipped.
                  String parentId = nodeMap.get(entityId);
                  entityNode.put("parentid", parentId);
                  
                  String text = nameMap.get(entityId);
                  entityNode.put("text", text);
                  if((!StringUtils.isEmpty(parentId))&&(!StringUtils.isEmpty(text))) {
                	  entityMap.add(entityNode);
                  }
              }
          }
          
        }
        
        // The selected and merged entity ids are stored under every admin type in the list before
        // anything is drawn.
        this.recordCache(adminTypeIds, entityMap);
        
        String assignTreeNodeCache = pageCache.get(PAGECACHE_TREENODE_ASSIGNED+"_"+curAdminType);
        
        // The tree is drawn from scratch when nothing is saved for this admin type, when no
        // previous admin type is stored, or when it differs. Only a matching previous type lets
        // updateTree restore the saved tree. Example: a saved tree for 42 with
        // pgCache_previousAdminType 7 still gives a new tree.
        boolean isNewTree = StringUtils.isEmpty(assignTreeNodeCache);
        if(!isNewTree) {
        	String cache_PreviousAdminType = pageCache.get("pgCache_previousAdminType");
        	if(StringUtils.isNotEmpty(cache_PreviousAdminType)) {
        		if(!curAdminType.equals(cache_PreviousAdminType)) {
        			isNewTree = true;
        		}
        	}else {
        		isNewTree = true;
        	}
        }
        
        updateTree(cloudMap, appMap, entityMap, isNewTree);
    }

    /**
     * 树节点取消选中时，移除节点
     */
    public void removeNode(List<Long> adminTypeIds, List<Map<String, Object>> selectedNodes) {
        // Same null and empty guard as addNode.
        if ((adminTypeIds == null) || (adminTypeIds.isEmpty()) || (selectedNodes == null) || (selectedNodes.isEmpty())) return;
        List<String> idsForRemove = new ArrayList(selectedNodes.size());
        for (Map<String, Object> nodeInfo : selectedNodes) {
          String id = nodeInfo.get("id").toString();
          idsForRemove.add(id);
        }
        // An admin type with no stored entity set is skipped, and its saved tree is left
        // untouched.
        for (Long adminTypeId : adminTypeIds) {
          String jsonStr = this.pageCache.get(adminTypeId.toString());
          if (StringUtils.isEmpty(jsonStr)) continue;
          
          String adminTypeAssignedCache = pageCache.get(PAGECACHE_TREENODE_ASSIGNED +"_"+ adminTypeId);
          // rootNode is checked for null below, so the id set is still updated when no tree can be
          // restored.
          TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(adminTypeAssignedCache, TreeNode.class);
          
          Set<String> entityIds = (Set<String>)SerializationUtils.fromJsonString(jsonStr, Set.class);
          for (String id : idsForRemove) {
            // Each id is removed from both the stored set and the saved tree; removing an id the
            // set lacks leaves it unchanged.
            entityIds.remove(id);
            if (rootNode != null) rootNode.deleteChildNode(id);
          }
          // The reduced set is written back even when it ends up empty.
          this.pageCache.put(adminTypeId.toString(), SerializationUtils.toJsonString(entityIds));
          
          if (rootNode != null)
            this.pageCache.put(PAGECACHE_TREENODE_ASSIGNED + "_" + adminTypeId, SerializationUtils.toJsonString(rootNode));
        }
        // The view is updated once, after every admin type has been handled.
        this.treeview.deleteNodes(idsForRemove);
    }
    
    
    
    
   
    /**
     * 记录方案分配信息
     * @param adminTypeIds
     * @param entityMap
     */
    private void recordCache(List<Long> adminTypeIds, List<Map<String, Object>> entityMap) {
        // Nothing is stored when there are no entities to add.
        if ((adminTypeIds == null) || (adminTypeIds.isEmpty()) || (entityMap == null) || (entityMap.isEmpty())) return;
        Set<String> entityIdForAdd = new HashSet(entityMap.size());
        for (Map<String, Object> entityInfo : entityMap) {
          String id = entityInfo.get("id").toString();
          entityIdForAdd.add(id);
        }
        
        // Each admin type's set becomes the union of its stored ids and the new ones. For example,
        // {a} plus {a, b} is stored as {a, b}, since the set keeps no duplicates.
        for (Long adminTypeId : adminTypeIds) {
          String JsonStr = this.pageCache.get(adminTypeId.toString());
          Set<String> entityIds = null;
          if (StringUtils.isNotEmpty(JsonStr)) {
            entityIds = (Set)SerializationUtils.fromJsonString(JsonStr, Set.class);
          } else {
            entityIds = new HashSet();
          }
          entityIds.addAll(entityIdForAdd);
          
          this.pageCache.put(adminTypeId.toString(), SerializationUtils.toJsonString(entityIds));
        }
    }

    /**
     * 更新树视图
     * @param cloudMap
     * @param appMap
     * @param entityMap
     * @param isNewTree
     */
    private void updateTree(List<Map<String, Object>> cloudMap, List<Map<String, Object>> appMap, List<Map<String, Object>> entityMap, boolean isNewTree) {
        TreeNode rootNode;
        // The flag is stored as text and counts only when Boolean.parseBoolean reads it as true.
        boolean isShowNum = (pageCache.get("isShowNum") != null) && (Boolean.parseBoolean(pageCache.get("isShowNum")));
        // For a new tree, or when numbers are shown, the saved tree is ignored and only a bare
        // root is drawn.
        if ((isNewTree) || (isShowNum)) {
        	rootNode = refreshTreeView();
        } else {
          // Restores the tree saved for the constructor's admin type and shows it before new nodes
          // are added on top.
          treeview.deleteAllNodes();
          rootNode = (TreeNode) SerializationUtils.fromJsonString(pageCache.get(PAGECACHE_TREENODE_ASSIGNED +"_"+ curAdminType), TreeNode.class);
          treeview.addNode(rootNode);
        }
        List<TreeNode> forAddNodes = new ArrayList();
        // Clouds hang directly under the root; a cloud already in the tree is skipped.
        if ((cloudMap != null) && (!cloudMap.isEmpty())) {
          for (Map<String, Object> cloudNode : cloudMap) {
            String id = cloudNode.get("id").toString();
            String parentId = rootNode.getId();
            String text = cloudNode.get("text").toString();
            // The second getTreeNode argument is 1 for clouds, 2 for apps and 3 for entities,
            // matching the tier each kind sits at under root#FIRST.
            if (rootNode.getTreeNode(id, 1) != null) continue;
            TreeNode forAddNode = new TreeNode(parentId,id, text);
            rootNode.addChild(forAddNode);
            forAddNodes.add(forAddNode);
          }
        }
        if ((appMap != null) && (!appMap.isEmpty())) {
          for (Map<String, Object> appNode : appMap) {
            String id = appNode.get("id").toString();
            String parentId = appNode.get("parentid").toString();
            String text = appNode.get("text").toString();
            if (rootNode.getTreeNode(id, 2) != null) continue;
            TreeNode parentNode = rootNode.getTreeNode(parentId, 1);
            // A missing cloud is made from the maps, and its parent falls back to root#FIRST when
            // nodeMap has none. This is the case for the perm tree's root, which that view records
            // in nameMap only.
            if (parentNode == null) {
              String parentName = (String)this.nameMap.get(parentId);
              String grantId = (String)this.nodeMap.get(parentId);
              if (StringUtils.isEmpty(grantId)) {
                grantId = rootNode.getId();
              }
              parentNode = new TreeNode(grantId, parentId, parentName);
              rootNode.addChild(parentNode);
              forAddNodes.add(parentNode);
            }
            // The new app keeps the parentid from the selection, even when its cloud node was only
            // just made.
            TreeNode forAddNode = new TreeNode(parentId, id, text);
            parentNode.addChild(forAddNode);
            forAddNodes.add(forAddNode);
          }
        }
        if ((entityMap != null) && (!entityMap.isEmpty())) {
          List<String> entityIds = new ArrayList(entityMap.size());
          for (Map<String, Object> entityNode : entityMap) {
            String id = entityNode.get("id").toString();
            // Duplicate entity ids, such as a selected entity that was also merged from the cache,
            // are handled once.
            if (entityIds.contains(id)) continue;
            entityIds.add(id);
            // An entity already under its app is skipped, so selecting it again adds nothing.
            if (rootNode.getTreeNode(id, 3) != null) continue;
            String parentId = entityNode.get("parentid").toString();
            String text = entityNode.get("text").toString();
            TreeNode parentNode = rootNode.getTreeNode(parentId, 2);
            // A missing app is made with its parent from nodeMap, and that parent is made under
            // the root if absent. Example: entity#abc@42 has parent app#42, whose nodeMap parent
            // is the perm tree's ROOT_NODE, so root#FIRST > ROOT_NODE > app#42 > entity#abc@42
            // results.
            if (parentNode == null) {
              String parentName = (String)this.nameMap.get(parentId);
              String grantId = (String)this.nodeMap.get(parentId);
              parentNode = new TreeNode(grantId, parentId, parentName);
              TreeNode grantNode = rootNode.getTreeNode(grantId, 1);
              if (grantNode == null) {
                String grantName = (String)this.nameMap.get(grantId);
                grantNode = new TreeNode(rootNode.getId(), grantId, grantName);
                rootNode.addChild(grantNode);
                forAddNodes.add(grantNode);
              }
              grantNode.addChild(parentNode);
              forAddNodes.add(parentNode);
            }
            TreeNode forAddNode = new TreeNode(parentId, id, text);
            parentNode.addChild(forAddNode);
            forAddNodes.add(forAddNode);
          }
        }
        // Only nodes made in this call are sent to the view; the root and any restored tree were
        // added earlier.
        this.treeview.addNodes(forAddNodes);
        
        // A tree drawn with numbers shown is not saved, so it never replaces the saved tree.
        if (!isShowNum)
          this.pageCache.put(PAGECACHE_TREENODE_ASSIGNED +"_"+ curAdminType, SerializationUtils.toJsonString(rootNode));
        // Expands the root and the system cloud node, whose id is shared with
        // AdminSchemePermTreeView.
        this.treeview.expand("root#FIRST");
        this.treeview.expand(AdminSchemePermTreeView.ROOT_NODE);
    }

    /**
     * 创建根节点
     * @return 返回根节点
     */
    private TreeNode createRootNode() {
        // The root has an empty parent id and the fixed id root#FIRST, which updateTree expands.
        TreeNode rootNode = new TreeNode("", "root#FIRST",
                new LocaleString(getNAME_FUNCPERM()).toString());
        return rootNode;
    }
    
    /**
     * Clears the view and shows only a fresh root, returning it so nodes can be attached; the
     * saved tree in the page cache is left as it is.
     */
    public  TreeNode refreshTreeView() {
        TreeNode rootNode = createRootNode();
        this.treeview.deleteAllNodes();
        this.treeview.addNode(rootNode);
        return rootNode;
    }
    
    /**
     * Only the check mark in the view changes; the stored sets and saved trees are not touched.
     */
    public void uncheckNode(String rootNodeId) {
        treeview.uncheckNode(rootNodeId);
    }
}
