/*
 * Serves as the shared base for a form that assigns function, field and data permissions, built
 * from tree views, entry grids and a page cache. initialVariable, run from initialize, binds the
 * tree controls and creates permPageCacheUtil, and every other method depends on both. Field
 * permissions go from the focused entity node to a modal field picker, then through closedCallBack
 * into list_fieldperm rows and a per-entity cache keyed "entityNum@appId", which saveFieldPermObj
 * later reconciles with stored perm_fieldperm rules. Data permission rules pass between the filter
 * grid, a page-cache map of rule arrays and perm_dataperm entry rows. The many empty protected
 * methods are extension points that the shared logic calls.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.PermTreeUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限分配插件
 */
public class AssignPermPlugin extends AbstractFormPlugin{
	
	private static final String VALUE_FALSE = "false";
	/**
	 * Page-cache key whose "true"/"false" value decides whether refreshPermTreeView appends each
	 * cloud's number to its name; when the key is missing the numbers are hidden.
	 */
	private static final String ISSHOWNUM = "isShowNum";
	
	// 分配权限相关
	protected AllFuncPermTreeUtil allFuncPermTreeUtil = null;
	/**
	 * Source of the lists of entity keys that already have permissions set; refreshPermTreeView
	 * returns without touching the view while it is null, and fillFieldPermListByEntityCache and
	 * delFieldPermListByEntityCache call it without a null check.
	 */
	protected UserFuncPermTreeUtil userFuncPermTreeUtil = null;
	protected AllFuncPermTreeUtil dataRuleTreeUtil = null;
	protected TreeNode allFuncPermTree = null;
	
	//创建树
	protected TreeView allFuncPermTreeView = null;
	/**
	 * Bound by control key in initialVariable on every initialize; refreshFilterGrid reads the
	 * focused node of dataPermTreeView, and getAllEntityKey uses the key of funcPermTreeView to
	 * name its node-map cache entry.
	 */
	protected TreeView funcPermTreeView = null;
	protected TreeView fieldPermTreeView = null;
	protected TreeView dataPermTreeView = null;
	protected TreeView dataRuleTreeView = null;
	
	/**
	 * While false, refreshFilterGrid and clearDataPermFilterGrid return at once, so the data
	 * permission filter grid is neither rebuilt nor cleared by them.
	 */
	protected boolean hasEnableOldDataRule = false;
	
	protected String entityIdKey = null;
	protected String permItemIdKey = null;
	
	//当前语言
	protected String langStr = null;
	
	/**
	 * Wraps the form's page cache and is created in initialVariable. Field-permission JSON, node
	 * and parent maps, lists of entities already set, the app number and the control-type entity
	 * number are all read and written through it, so it must exist before any other method runs.
	 */
	protected PermPageCacheUtil permPageCacheUtil = null;
	
	// 记录云id/num的映射关系
	protected Map<String, String> cloudIdAndNum = null;
	
	protected String pageCacheSetFieldPermKey = null;
	
	protected String pageCacheSetDataPermKey = null;
	
	/**
	 * Builds the page-cache key for the JSON list of entity keys that have field permissions set.
	 * A real org id gets its own key, for example "1001" gives "pageCache_hasSetFieldPerm_1001".
	 * An empty value, "-1" or the text "null" falls back to the shared base key; the "null" case
	 * matters because callers pass String.valueOf of a Long that may be null.
	 */
	public String getPageCacheSetFieldPermKey(String orgId) {
		if (StringUtils.isNotEmpty(orgId) && !"-1".equals(orgId) && !"null".equals(orgId)) {
			return "pageCache_hasSetFieldPerm_" + orgId;
		}
		return "pageCache_hasSetFieldPerm";
	}
	
	/**
	 * Caches per-admin data for later menu and button filtering, unless the form was opened for
	 * the special user. The list of apps the current admin manages is stored as JSON only when it
	 * is non-empty.
	 */
	protected void loadSomeInfoToPageCache() {
		String showFormSpecial = (String)this.getView().getFormShowParameter().
				getCustomParam("FormShowParam_ShowForSpecialUser");
		if (!"true".equals(showFormSpecial)) {
			Long adminUserId = RequestContext.get().getCurrUserId();
			//将管理员当前可管理应用加入页面缓存，供菜单按钮过滤时使用
			List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
			if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
				permPageCacheUtil.put("pageCache_adminChargeApp", 
						SerializationUtils.toJsonString(adminChargeApps));
			}
			
			//将当前管理员的系统、应用菜单、表单操作权限缓存
			boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
			// The admin's system, app menu and form operation permissions are cached only when
			// system authority is enabled and the map is non-empty; putBigObject is used for this
			// entry, unlike the plain put used for the app list.
			if (enableSysAuthority) {
			    Map<String, Map<String, List<String>>> adminSysPerm = AdminPermCache.getAdminSysPerm(adminUserId);
			    if (!CollectionUtils.isEmpty(adminSysPerm)) {
			        permPageCacheUtil.putBigObject("pageCache_adminSysPerm", 
			        		SerializationUtils.toJsonString(adminSysPerm));
			    }
			}
		}
	}
	
	/**
	 * Same key scheme as getPageCacheSetFieldPermKey, but for the list of entity keys with data
	 * permissions set; for example "1001" gives "pageCache_hasSetDataPerm_1001", and empty, "-1"
	 * or "null" give the base key.
	 */
	public String getPageCacheSetDataPermKey(String orgId) {
		if (StringUtils.isNotEmpty(orgId) && !"-1".equals(orgId) && !"null".equals(orgId)) {
			return "pageCache_hasSetDataPerm_" + orgId;
		}
		return "pageCache_hasSetDataPerm";
	}

	@Override
	public void initialize() {
		super.initialize();
		
		// initialVariable runs before the two hooks so that the tree views and permPageCacheUtil
		// already exist when overrides of addListener and initializeDataPermCache use them.
		initialVariable();
		
		addListener();
		
		initializeDataPermCache();
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		String showFormSpecial = (String)e.getFormShowParameter().getCustomParam(
				"FormShowParam_ShowForSpecialUser");
    	//使用特殊超管登录，无需进行以下数据检查
    	if ("true".equals(showFormSpecial)) {
    		return;
    	}
		
    	// 存在不可显示提示信息时取消打开页面
		String unableShowInfo = (String)e.getFormShowParameter().getCustomParam(
				"formShowParm_show_unableInfo");
		// A non-empty unable-info parameter cancels the open and becomes the cancel message shown
		// instead of the form; the special-user path above returns before this check.
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
	 		e.setCancelMessage(unableShowInfo);
			return;
		}
	}
	
	protected void initialVariable() {
		// The language is captured only once per plugin instance; later calls keep the first
		// value.
		if (StringUtils.isEmpty(langStr)) {
			langStr = RequestContext.get().getLang().toString();
		}
		
		//创建树
		this.allFuncPermTreeView = (TreeView) this.getControl("tree_allfunctionperm");
		this.funcPermTreeView = (TreeView) this.getControl("tree_funcperm");
		this.fieldPermTreeView = (TreeView) this.getControl("tree_fieldperm");
		this.dataPermTreeView = (TreeView) this.getControl("tree_dataperm");
		this.dataRuleTreeView = (TreeView) this.getControl("tree_datarule");
		
		permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
		
		//外部指定将所属应用key传入
		String filterAppNumCache = permPageCacheUtil.get("FormShowParam_appNum");
		String filterAppNumFromFsp = (String)this.getView().getFormShowParameter().
					getCustomParam("FormShowParam_appNum");
		// The app number passed in the show parameter is copied into the page cache only when the
		// cache has none yet, so a value cached earlier is never overwritten and stays readable
		// even when the show parameter is not consulted again.
		if (StringUtils.isEmpty(filterAppNumCache) && StringUtils.isNotEmpty(filterAppNumFromFsp)) {
			permPageCacheUtil.put("FormShowParam_appNum", filterAppNumFromFsp);
		}
	}
	
	protected DynamicObject[] loadFuncPermInfo(String objId) {
		return new DynamicObject[0];
	}
	
	protected void loadPermInfo() {}
	
	/**
	 * The tree returned by PermTreeUtil.copyNewTreeNode is trimmed so that every node whose id
	 * contains "#entity" loses its children, leaving a tree that stops at entity level, and that
	 * tree is returned.
	 */
	protected TreeNode createLeftPermTree(TreeNode rightTree) {
		
		rightTree = PermTreeUtil.copyNewTreeNode(rightTree);

		rightTree.iterate(PermTreeUtil.RECURSIVE_MAXLEVEL, n -> {
			String nodeId = n.getId();
			if (nodeId.contains("#entity")) {
				n.setChildren(null);
			}
		});
		
		return rightTree;
	}
	
	/**
	 * Rebuilds nodes from a flat, shared iterator of maps holding id, parentid, text and isParent.
	 * A node whose parentid equals the current previousNode's id becomes its child; any other node
	 * is added to checkedNodeList and becomes previousNode for a recursive call that consumes the
	 * rest of the iterator. Example: with previous P, maps A(parent root), B(parent A), C(parent
	 * A), D(parent B) give list [A, D] with B and C under A, because D's parent is not the current
	 * previousNode A.
	 */
	private void iterCheckedNodeList(TreeNode previousNode, Iterator<Map<String, Object>> iter, List<TreeNode> checkedNodeList) {
		while (iter.hasNext()) {
			Map<String, Object> mapInfo = iter.next();
			String id = (String) mapInfo.get("id");
			String parentid = (String) mapInfo.get("parentid");
			String text = (String) mapInfo.get("text");
			boolean isParent = (Boolean) mapInfo.get("isParent");

			TreeNode curNode = new TreeNode(parentid, id, text, isParent);
			
			if (previousNode.getId().equals(parentid)) {
				previousNode.getChildren().add(curNode);
			} else {
				checkedNodeList.add(curNode);
				iterCheckedNodeList(curNode, iter, checkedNodeList);
			}
		}
	}
	
	/**
	 * 展开.
	 *
	 * @param tv the tv
	 * @param nodes the nodes
	 */
	protected void expandSpecNodes(TreeView tv, List<TreeNode> nodes){
		
		// Each node's parent is expanded, not the node itself, which is what makes the listed
		// nodes visible in the tree.
		for(TreeNode node : nodes){
			tv.expand(node.getParentid());
		}
	}
	
	/**
	 * 准备待添加的列表，去除一些不参与展开的节点
	 * @param forAddNodelist
	 * @return
	 */
	protected List<TreeNode> trimAddNodeListForExpand(List<TreeNode> forAddNodelist) {
		// Null or empty input yields a new empty list. Otherwise a copy is filtered so the
		// caller's list is left intact, and any node whose id contains the text of
		// PermTreeLevel.FIFTH is dropped because such nodes do not take part in expansion.
		if(forAddNodelist == null || forAddNodelist.size() == 0){
			return new ArrayList<TreeNode>();
		}
		
		List<TreeNode> copyList1 = new ArrayList<TreeNode>(forAddNodelist.size());
		for (TreeNode treeNode : forAddNodelist) {
			copyList1.add(treeNode);
		}
		
		for (Iterator<TreeNode> iterator = copyList1.iterator(); iterator.hasNext();) {
			TreeNode treeNode = iterator.next();
			if (treeNode.getId().contains(PermTreeLevel.FIFTH.toString())) {
				iterator.remove();
			}
        }
		
		return copyList1;
	}
	
	/**
	 * 剪裁添加的节点列表，对于有上下级关系的节点只保留上级节点
	 * @param forAddNodelist
	 * @return
	 */
	protected List<TreeNode> trimAddNodeListForShow(List<TreeNode> forAddNodelist) {
		if (forAddNodelist == null || forAddNodelist.size() == 0) {
			return new ArrayList<TreeNode>();
		}
		
		// Each pair (i, j) with j after i is checked both ways, searching subtrees down to one
		// level below FIFTH. If j lies under i, j is marked; otherwise, if i lies under j, i is
		// marked and the inner loop stops because i is dropped anyway. Example: [A, A1, B] with A1
		// under A marks index 1 and returns [A, B]. The pairwise check costs about n²/2 subtree
		// searches.
		int forAddNodeListSize = forAddNodelist.size();
		//需要去除的节点，在list列表中的下标
		Set<Integer> forDelIndex = new HashSet<Integer>(forAddNodeListSize);
		for (int i = 0; i <= forAddNodeListSize - 1; i++) {
			for(int j = i+1;j < forAddNodelist.size();j++){
				//判断节点forAddNodelist(j)是不是节点forAddNodelist(i)的子孙节点	(判断范围为：1级节点到FIFTH节点)
				TreeNode result = forAddNodelist.get(i).getTreeNode(forAddNodelist.get(j).getId(),
						PermTreeLevel.FIFTH.getIntLevel() + 1);
				if(result != null){
					forDelIndex.add(j);
				}
				else{
					result = forAddNodelist.get(j).getTreeNode(forAddNodelist.get(i).getId(),
							PermTreeLevel.FIFTH.getIntLevel() + 1);
					if(result != null){
						forDelIndex.add(i);
						break;
					}
				}
			}
		}
		
		List<TreeNode> copyList = new ArrayList<TreeNode>(forAddNodeListSize);
		for (TreeNode treeNode : forAddNodelist) {
			copyList.add(treeNode);
		}
		
		// The index counter follows original positions, which works because the copy keeps the
		// input order; removal goes through the iterator so the walk over the list stays valid.
		int i = 0;
		for (Iterator<TreeNode> iterator = copyList.iterator(); iterator.hasNext();) {
			iterator.next();
			if (forDelIndex.contains(i)) {
				iterator.remove();
			}
			i++;
        }
	
		return copyList;
	}
	
	/**
	 * 排序树结点
	 * @param forAddNodelist
	 */
	protected void sortAddNodeList(List<TreeNode> forAddNodelist) {
		// Sorts in place by tree level. The text after the first '#' is resolved by
		// PermTreeLevel.findPermTreeLevel, so "root#FIRST" gives "FIRST", and an id with no '#'
		// uses the whole id because indexOf returns -1 and the substring starts at 0. Nodes with a
		// smaller getIntLevel come first, and Collections.sort is stable, so nodes on the same
		// level keep their order.
		Collections.sort(forAddNodelist, new Comparator<TreeNode>() {
			@Override
			public int compare(TreeNode node1, TreeNode node2) {
				String node1Id = node1.getId();
				String node2Id = node2.getId();
				String strLevel1 = node1Id.substring(node1Id.indexOf('#') + 1, node1Id.length());
				String strLevel2 = node2Id.substring(node2Id.indexOf('#') + 1, node2Id.length());
				PermTreeLevel level1 = PermTreeLevel.findPermTreeLevel(strLevel1);
				PermTreeLevel level2 = PermTreeLevel.findPermTreeLevel(strLevel2);
				
				return level1.getIntLevel() - level2.getIntLevel();
			}
		});
	}
	
	protected void addListener(){
		
	}
	
	/**
	 * 根据FocusNodeId重置数据过滤器的过滤方案
	 * @param previousFocusNodeId
	 */
	protected void refreshFilterGridByTreeNodeClick(String previousFocusNodeId, Long orgId) {
		
	}
	
	/**
	 * 根据实体的字段权限信息填充字段权限列表
	 * @param entityKey
	 * @param info
	 */
	protected void fillFieldPermListByInfo(String entityKey, Map<String, List<Map<String, String>>> info) {
		// For each cached row of the entity, a list_fieldperm row is created. The flags follow
		// rowcondition: "10" sets both fieldperm_not_allow_query and fieldperm_not_allow_edit
		// true, "20" sets only the edit flag, and any other value sets both false. Rows with an
		// empty or "0" rule have their field names collected for a warning; for example, rules F1
		// "10", F2 "0", F3 null produce "F2,F3" once the trailing comma is removed.
		if (StringUtils.isEmpty(entityKey)) {
			return;
		}
		
		if (info != null && info.size() > 0) {
			List<Map<String, String>> fieldPermList = info.get(entityKey);
			
			if (fieldPermList != null) {
				boolean showMessage = false;
				//未设置规则或规则为0的字段
				StringBuilder message = new StringBuilder();
				// All rows are written between beginInit and endInit, and the grid is redrawn once
				// by updateView after the loop instead of once per value.
				getModel().beginInit();
				for (Map<String, String> rowMap : fieldPermList) {
					String rowCondition = rowMap.get("fieldperm_rowcondition");
					boolean allowQuery = "10".equals(rowCondition);
					boolean allowEdit =  "10".equals(rowCondition) || 
							"20".equals(rowCondition);
					
					/*
					 * 禁止编辑为否时未明确设置规则过滤
					 */
					if (StringUtils.isEmpty(rowCondition) || "0".equals(rowCondition)) {
						showMessage = true;
						message.append(rowMap.get("fieldperm_fieldname")).append(",");
					}
					
					int curIndex = getModel().createNewEntryRow("list_fieldperm");
					getModel().setValue("fieldperm_entryid", 
							rowMap.get("fieldperm_entryid"), curIndex);
					getModel().setValue("fieldperm_fieldnum", 
							rowMap.get("fieldperm_fieldnum"), curIndex);
					getModel().setValue("fieldperm_fieldname", 
							rowMap.get("fieldperm_fieldname"), curIndex);
					getModel().setValue("fieldperm_not_allow_query", allowQuery, curIndex);
					getModel().setValue("fieldperm_not_allow_edit", allowEdit, curIndex);
					getModel().setValue("fieldperm_rowcondition", rowCondition, curIndex);
					/*
					 * 约定禁止编辑字段永不可设置
					 */
					getView().setEnable(Boolean.FALSE, curIndex, new String[]{"fieldperm_not_allow_edit"});
				}

				getModel().endInit();
				getView().updateView("list_fieldperm");
				
				if (showMessage) {
					message.deleteCharAt(message.length() - 1);
					getView().showTipNotification(ResManager.loadKDString("字段“%s”存在“禁止编辑”为否的配置，请及时修改或移除异常数据。",
							"AssignPermPlugin_0", "bos-permission-formplugin", new Object[]{message.toString()}), 
							3000);
				}
			}
		}
	}

	/**
	 * 将字段权限信息更新至缓存
	 * @param info
	 */
	protected void setFieldPermInfoToCache(Map info) {
		// Merges into the JSON map stored under "fieldPermCache", creating it when absent. putAll
		// replaces a whole entity entry that has the same key rather than merging its field lists,
		// and null or empty input leaves the cache untouched.
		if (info != null && info.size() > 0) {
			Map resultMap = null;
			
			String jsonStr = permPageCacheUtil.get("fieldPermCache");
			if (StringUtils.isEmpty(jsonStr)) {
				resultMap = new HashMap();
			}
			else {
				resultMap = (Map)SerializationUtils.fromJsonString(jsonStr, Map.class);
			}
			resultMap.putAll(info);
			permPageCacheUtil.put("fieldPermCache", 
					SerializationUtils.toJsonString(resultMap));
		}
	}
	
	protected TreeNode initialAssignedFuncPermTree() {
		
		return null;
	}
	
	protected void recordDataChangeFlag() {
		// Flipping the flag instead of setting it true makes every call a real value change, even
		// when several changes are recorded in a row.
		Boolean ifDataChanged = (Boolean)this.getModel().getValue("datachangeflag");
		this.getModel().setValue("datachangeflag", !ifDataChanged.booleanValue());
	}
	
	protected TreeView showTreeView(String treeKey, TreeNode tn) {
		TreeView tv = (TreeView)this.getControl(treeKey);
		
		// Existing nodes are removed before the new root is added, so the view shows only tn,
		// opened one level at its root.
		tv.deleteAllNodes();
		tv.addNode(tn);
		tv.expand(tn.getId());
		
		return tv;
	}
	
	protected void loadBaseInfo() {
		
	}
	
	/**
	 * cacheKey may be "treeKey" or "treeKey$orgId", and only the part before '$' names the tree
	 * control, for example "tree_fieldperm$1001" gives "tree_fieldperm". The result is {appId,
	 * entityNum}, in that order, and only when the focused node is an entity node; otherwise, or
	 * when the key or control is missing, it is null.
	 */
	protected String[] getFocusEntityInfo(String cacheKey){
		String treeKey = null;
		if (cacheKey.indexOf('$') != -1) {
			treeKey = cacheKey.substring(0, cacheKey.indexOf('$'));
		}
		else {
			treeKey = cacheKey;
		}
		if (StringUtils.isEmpty(treeKey)) {
			return null;
		}
		TreeView tv = (TreeView)this.getControl(treeKey);
		if (null == tv) {
			return null;
		}
		String nodeId = tv.getTreeState().getFocusNodeId();
		if(StringUtils.isNotEmpty(nodeId) && nodeId.contains("#entity")){
			String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
			String appId =  AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
			return new String[]{appId, 	entityNum};
		}
		return null;
	}
	
	protected List<String> getAllEntityKey(String cacheKey) {
		String strOrgId = null;
		if (cacheKey.contains("$")) {
			strOrgId = cacheKey.substring(cacheKey.indexOf('$') + 1);
		}
		
		// Text after '$' must be numeric or Long.parseLong throws. Without an org, the node map is
		// read from "nodeMap$" plus the key of funcPermTreeView; with an org, for example
		// "tree_dataperm$1001", the plain key "nodeMap" is used and 1001 is passed as the org id.
		Long orgId = (strOrgId != null) ? Long.parseLong(strOrgId) : null;
		if (orgId == null) {
			cacheKey = "nodeMap" + '$' + this.funcPermTreeView.getKey();
		}
		else {
			cacheKey = "nodeMap";
		}
		
		Map<String, List<String>> nodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(
				permPageCacheUtil, cacheKey, orgId);
		
		List<String> entityKeyList = new ArrayList<String>();
		// Every "#entity" node in the map yields one "entityNum@appId" key, in the order of the
		// map's key set.
		for (String nodeId : nodeMap.keySet()) {
			if (nodeId.contains("#entity")) {
				String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
				String appId =  AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
				String entityKey = entityNum + "@" + appId;
				entityKeyList.add(entityKey);
			}
		}
		
		return entityKeyList;
	}
	
	protected boolean validateBeforeSave(){
		return true;
	}
	
	/**
	 * 保存基本信息
	 * @return
	 */
	protected String saveBaseInfo(){
		return  null;
	}
	
	protected void save(){
		
	}
	
	protected void save(String relationId){
		
	}

	protected void reloadCache(String id){
		
	}
	
	/**
	 * rightTree is changed in place and returned. Walking down to the FIFTH level, each node that
	 * is not a first-level node and has an empty, non-null children list is replaced, at its
	 * position in its parent's children, by a copy of the node with the same id in
	 * allFuncPermTree, together with whatever children that node has there. Nodes whose children
	 * are null are left as they are.
	 */
	protected TreeNode getAllLeafNode(TreeNode allFuncPermTree, TreeNode rightTree) {
		
		rightTree.iterate(PermTreeLevel.FIFTH.getIntLevel(), n -> {

			String nodeId = n.getId();
			
			String parentNodeId = n.getParentid();
			
			List<TreeNode> list = n.getChildren();
			
			if(nodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST)){
				return;
			}
			if(list != null && list.size() == 0){
				// 左树中对应真实节点
				TreeNode curNodeFromLeft = allFuncPermTree.getTreeNode(nodeId, PermTreeLevel.FIFTH.getIntLevel());
				// 构造一个新节点，内容和左树中一样
				TreeNode newCurNodeFromLeft = PermTreeUtil.copyNewTreeNode(curNodeFromLeft);
				// 右树中父节点
				TreeNode parentNodeFromRight = rightTree.getTreeNode(parentNodeId, PermTreeLevel.FIFTH.getIntLevel());
				// 右树中，当前节点位置
				int nodeIndexInList = parentNodeFromRight.getChildren().indexOf(n);
				// 右树中，当前节点被左树中构造的新节点替代
				parentNodeFromRight.getChildren().set(nodeIndexInList, newCurNodeFromLeft);
			}
			
		});
		
		return rightTree;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		//显示选择字段页面
		if ("perm_choosefieldpage".equals(actionId)) {
			Object retData = e.getReturnData();
			if (retData == null) {
				return;
			}
			//返回Map形式的选择结果
			if (retData instanceof Map) {
				Map<String, Object> map = (Map)retData;
				if (map != null && map.size() > 0) {
					fillFieldPermListBySelField(map);
				}
			}
			//返回列表选中行
			else if (retData instanceof ListSelectedRowCollection) {
				Map<String, Object> map = new HashMap<String, Object>();
				ListSelectedRowCollection returnData = (ListSelectedRowCollection) retData;
				Set<String> ids = new HashSet<String>();
				Map<String, String> propInfo = new HashMap<String, String>();
				
				for (ListSelectedRow listSelectedRow : returnData) {
					String primaryKeyValue = listSelectedRow.getPrimaryKeyValue().toString();
					// Each selected key has the form "fieldNum||fieldName", the same form
					// showFieldForm builds, and is split at the first "||"; for example
					// "amount||Amount" gives number "amount" and name "Amount". A key without "||"
					// makes substring throw. Because ids is a set, a repeated field number counts
					// once and its last name wins.
					int index = primaryKeyValue.indexOf("||", 0);
					String fieldNum = primaryKeyValue.substring(0, index);
					String fieldName = primaryKeyValue.substring(index + 2);
					ids.add(fieldNum);
					propInfo.put(fieldNum, fieldName);
				}
				// The map built here takes the same shape as a Map result, so both paths reach
				// fillFieldPermListBySelField alike. It carries no "orgId", so in
				// fillFieldPermListByEntityCache the org becomes "null" and the shared page-cache
				// key is used.
				map.put("returnDataResult",	"returnDataSave");
				map.put("returnDataSelectedFieldIdArray", ids);
				map.put("returnDataSelectedFieldInfo", propInfo);
				fillFieldPermListBySelField(map);
			}
		}
	}
	
	/**
	 * 通过选择字段页面返回的数据创建字段权限分录行
	 * @param map
	 */
	protected void fillFieldPermListBySelField(Map<String, Object> map) {
		
	}
	
	protected void fillFieldPermListByEntityCache(Map<String, Object> map, String cacheKey, 
			Map<String, List<Map<String, String>>> fieldPermCache) {
		// Only "returnDataSave" applies the selection; "returnDataCancel" and any other value,
		// including a missing one, leave rows and cache unchanged.
		String returnDataResult = (String)map.get("returnDataResult");
		
		//用户取消操作
		if ("returnDataCancel".equals(returnDataResult)) {
			return; 
		}
		else if ("returnDataSave".equals(returnDataResult)) {
			// The focused node of the tree named by cacheKey must be an entity node; otherwise
			// nothing changes. Its entity key, for example "bill@app1", selects the cache list
			// that is edited below.
			String[] entityInfo = getFocusEntityInfo(cacheKey);
			if (entityInfo == null || entityInfo.length == 0) {
				return; 
			}
			
			String appId = entityInfo[0];
			String entityNum = entityInfo[1];
			String entityKey = entityNum + "@" + appId;
			
			List<Map<String, String>> entityFieldPermList = fieldPermCache.get(entityKey);
			
			Set<String> selFieldIdSet = (Set)map.get("returnDataSelectedFieldIdArray");
			Map<String, String> selFieldInfo = (Map)map.get("returnDataSelectedFieldInfo");
			
			DynamicObjectCollection entry = this.getModel().getEntryEntity("list_fieldperm");
			
			String orgId = String.valueOf((Long)map.get("orgId"));
			
			// A non-empty selection adds the entity key to the list of entities that have field
			// permissions set, passing through a set so the key appears only once, and an empty
			// selection removes it. The list is written back as JSON under the org's key in both
			// cases.
			List<String> hasSetEntityKeys = userFuncPermTreeUtil.getHasSetPermEntityKeys(this.getPageCacheSetFieldPermKey(orgId));
			if (!selFieldIdSet.isEmpty() && selFieldIdSet.size() > 0) {
				Set<String> setTempEntityKeys = new HashSet<String>(hasSetEntityKeys);
				setTempEntityKeys.add(entityKey);
				hasSetEntityKeys = new ArrayList<String>(setTempEntityKeys);
			}
			else {
				hasSetEntityKeys.remove(entityKey);
			}
			permPageCacheUtil.put(this.getPageCacheSetFieldPermKey(orgId), SerializationUtils.toJsonString(hasSetEntityKeys));
			
			//删除不在本次选择结果中的字段分录行
			List<Integer> delIndexList = new ArrayList<Integer>();
			for (int i = 0; i < entry.size(); i++) {
				//原始行
				DynamicObject row = (DynamicObject)entry.get(i);
				String fieldNum = row.getString("fieldperm_fieldnum");
				
				//判断分录行已选中字段列表中是否存在
				boolean ifFound = false;
				for (String selFieldNum : selFieldIdSet) {
					if (fieldNum.equals(selFieldNum)) {
						ifFound = true;
						break;
					}
				}
				if (!ifFound) {
					delIndexList.add(i);
					
					if (entityFieldPermList == null) {
						continue;
					}
					
					//删除cache中已移掉的行
					for (Iterator<Map<String, String>> iterator = entityFieldPermList.iterator(); iterator.hasNext();) {
						Map<String, String> cacheRowMap = iterator.next();
						String cacheFieldNum = cacheRowMap.get("fieldperm_fieldnum");
						if (cacheFieldNum != null && cacheFieldNum.equals(fieldNum)) {
							iterator.remove();
						}
					}
				}
			}
			int[] delIndexArr = null;
			if (delIndexList != null && delIndexList.size() > 0) {
				delIndexArr = new int[delIndexList.size()];
				for (int i = 0; i < delIndexList.size(); i++) {
					delIndexArr[i] = delIndexList.get(i);
				}
				getModel().deleteEntryRows("list_fieldperm", delIndexArr);
			}
			
			//禁止编辑列在所有行上均不可设置
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("list_fieldperm");
			if (entryEntity != null && entryEntity.size() > 0){
				for (int i = 0; i < entryEntity.size(); i++){
					DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
					dynamicObject.getBoolean("fieldperm_not_allow_query");
					
					getView().setEnable(Boolean.FALSE, i, new String[]{"fieldperm_not_allow_edit"});
				}
			}
			
			//显示选中字段信息至页面分录
			for (String selFieldId : selFieldIdSet) {
				String selFieldName = selFieldInfo.get(selFieldId);
				//判断分录行已选中字段列表中是否存在
				boolean ifFound = false;
				for (int j = 0; j < entry.size(); j++) {
					//分录行
					DynamicObject row = (DynamicObject)entry.get(j);
					
					String fieldNum = row.getString("fieldperm_fieldnum");
					if (fieldNum.equals(selFieldId)) {
						ifFound = true;
						break;
					}
				}
				if (!ifFound) {
					if (entityFieldPermList == null) {
						entityFieldPermList = new ArrayList<Map<String, String>>();
					}
					
					Map<String, String> entityFieldPermMap = new HashMap<String, String>();
					
					getModel().beginInit();
					int curIndex = this.getModel().createNewEntryRow("list_fieldperm");
					
					this.getModel().setValue("fieldperm_fieldnum", selFieldId, curIndex);
					this.getModel().setValue("fieldperm_fieldname", selFieldName, curIndex);
					this.getModel().setValue("fieldperm_not_allow_query", true, curIndex);
					this.getModel().setValue("fieldperm_not_allow_edit", true, curIndex);
					this.getModel().setValue("fieldperm_rowcondition", "10", curIndex);
					
					/*
					 * 约定禁止编辑字段永不可设置
					 */
					getView().setEnable(Boolean.FALSE, curIndex, new String[]{"fieldperm_not_allow_edit"});
					getModel().endInit();
					
					entityFieldPermMap.put("fieldperm_entryid", "");
					entityFieldPermMap.put("fieldperm_fieldnum", selFieldId);
					entityFieldPermMap.put("fieldperm_fieldname", selFieldName);
					entityFieldPermMap.put("fieldperm_not_allow_query", "true");
					entityFieldPermMap.put("fieldperm_not_allow_edit", "true");
					entityFieldPermMap.put("fieldperm_rowcondition", "10");
					entityFieldPermList.add(entityFieldPermMap);
					
					fieldPermCache.put(entityKey, entityFieldPermList);
				}
			}
			this.getView().updateView("list_fieldperm");
		}
	}
	
	/**
	 * Linear search on "field_id"; the first match's "field_name" is returned, or null when no
	 * entry matches.
	 */
	protected String findFieldName(List<Map<String, String>> fieldInfoList, String fieldId) {
		for (Map<String,String> map : fieldInfoList) {
			if (fieldId.equals(map.get("field_id"))) {
				return map.get("field_name");
			}
		}
		return null;
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 获取属性发生变化的字段名称
		String propName = e.getProperty().getName();
		// 获取字段的新值
		Object newValue = e.getChangeSet()[0].getNewValue();
		// 获取字段的旧值
		Object oldValue = e.getChangeSet()[0].getOldValue();
		// 获取字段的 值所在的行数
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		
		//字段权限列变化时联动设置行规则
		if ("fieldperm_not_allow_query".equals(propName) 
				|| "fieldperm_not_allow_edit".equals(propName)
				|| "fieldperm_rowcondition".equals(propName)) {
			setFieldPermRowRule(propName, newValue, oldValue, rowIndex);
		}
	}
	
	/**
	 * 刷新权限树控件
	 * @param orgId
	 * @param permTreeView
	 * @param ifShowHasSet
	 */
	@SuppressWarnings("unchecked")
	protected void refreshPermTreeView(String orgId, TreeView permTreeView, boolean ifShowHasSet) {
		TreeNode rootNode = UserFuncPermTreeUtil.createRootNode(); 
		
		String permTreeViewKey = permTreeView.getKey();
		boolean isShowNum = permPageCacheUtil.get(ISSHOWNUM) == null ? false : Boolean.parseBoolean(permPageCacheUtil.get(ISSHOWNUM));
		
		// The cloud id-to-number map is loaded only when numbers are shown and the field is still
		// empty, then reused for the life of this plugin instance.
		if (isShowNum && CollectionUtils.isEmpty(cloudIdAndNum)) {
			cloudIdAndNum = CloudHelper.getCloudIdAndNum();
		}
		Set<String> hasSetEntityKeys = null;
			
		if (null == userFuncPermTreeUtil) {
			return;
		}
		else if(permTreeViewKey.equals("tree_dataperm")){
			recordPreviousDataPerm();
			
			//已选中的实体节点列表
			hasSetEntityKeys = new HashSet<String>(userFuncPermTreeUtil.getHasSetPermEntityKeys(this.getPageCacheSetDataPermKey(orgId)));
		}
		else if (permTreeViewKey.equals("tree_fieldperm")) {
			hasSetEntityKeys = new HashSet<String>(userFuncPermTreeUtil.getHasSetPermEntityKeys(this.getPageCacheSetFieldPermKey(orgId)));
		}
		
		//初始化第一级树（云级别）
		Map<String, String> nodeIdAndNameMap = userFuncPermTreeUtil.getNodeIdAndNameMap(permPageCacheUtil);
		
		// With ifShowHasSet, only clouds that hold at least one entity whose key is in the set
		// list are shown; if no entity is set, or the tree is neither the field nor the data tree,
		// the root gets no children and stays closed. Otherwise every cloud whose parent is
		// "root#FIRST" is shown.
		if (ifShowHasSet) {
			if (null != hasSetEntityKeys && hasSetEntityKeys.size() > 0) {
				rootNode.setIsOpened(true);
				//获取节点Id列表
				StringBuilder nodeMapKeyS = new StringBuilder("nodeMap");
				StringBuilder parentMapKeyS = new StringBuilder("parentMap");
				if (StringUtils.isNotEmpty(orgId)) {
					nodeMapKeyS.append('$').append(orgId);
					parentMapKeyS.append('$').append(orgId);
				}
				else {
					nodeMapKeyS.append('$').append("tree_funcperm");
					parentMapKeyS.append('$').append("tree_funcperm");
				}
				String nodeMapKey = nodeMapKeyS.toString();
				String parentMapKey = parentMapKeyS.toString();
					
				Map<String, List<String>> nodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(
						permPageCacheUtil, nodeMapKey, null);
				Map<String, String> parentMap = UserFuncPermTreeUtil.getTreeCacheParentMap(
						permPageCacheUtil, parentMapKey, null);
				
				//已选节点所在云Id列表
				Set<String> cloudIds = new HashSet<String>();
				for (Map.Entry<String, List<String>> entry : nodeMap.entrySet()) {
					String nodeId = entry.getKey();
					String entityNum = "";
					String appId = "";
					if (nodeId != null && nodeId.contains("#entity")) {
						entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
						appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
						
						String entityKey = entityNum + "@" + appId;
						
						if (StringUtils.isNotEmpty(entityNum)) {
							for (String hasSetEntityKey : hasSetEntityKeys) {
								if (entityKey.equals(hasSetEntityKey)) {
									String parentId = parentMap.get(nodeId);
									
									int i = 0;
									//查找节点所在云
									while (parentId.indexOf("#cloud") <= 0) {
										parentId = parentMap.get(parentId);
										i++;
										if (i > 5) {
											break;
										}
									}
									cloudIds.add(parentId);
								}
							}
						}
					}
				}
				List<String> cloudIdslist = new ArrayList<String>();
				cloudIdslist.addAll(cloudIds);
				// Cloud ids are sorted as strings so that the clouds always appear in the same
				// order.
				Collections.sort(cloudIdslist);
				for(String cloudId : cloudIdslist) {
					String cloudName = nodeIdAndNameMap.get(cloudId);
					// The lookup key is the cloud id up to its first '#', for example "c1#cloud"
					// gives "c1", and the name becomes "Name(num)". A missing number is
					// concatenated as the text "null".
					if (isShowNum) {
						String id = null;
						if (StringUtils.isNotEmpty(cloudId)) {
							id = cloudId.substring(0, cloudId.indexOf("#"));
						}
						String cloudNum = cloudIdAndNum.get(id);
						cloudName += ("(" + cloudNum + ")");
					}
					TreeNode cloudNode = new TreeNode("root#FIRST", cloudId, cloudName, true);
					rootNode.addChild(cloudNode);
				}
			}
		}
		else {
			//获取节点Id列表
			StringBuilder parentMapKeyS = new StringBuilder("parentMap");
			if (StringUtils.isNotEmpty(orgId)) {
				parentMapKeyS.append('$').append(orgId);
			}
			else {
				parentMapKeyS.append('$').append("tree_funcperm");
			}
			String parentMapKey = parentMapKeyS.toString();
				
			Map<String, String> parentMap = UserFuncPermTreeUtil.getTreeCacheParentMap(
					permPageCacheUtil, parentMapKey, null);
			
			rootNode.setIsOpened(true);
			List<String> cloudIds = new ArrayList<String>();
			for (Map.Entry<String, String> entry : parentMap.entrySet()) {
				String nodeId = entry.getKey();
				String parentNodeId = entry.getValue();
				
				if (StringUtils.isNotEmpty(parentNodeId) && parentNodeId.equals("root#FIRST")) {
					cloudIds.add(nodeId);
				}
			}
			Collections.sort(cloudIds);
			for(String cloudId : cloudIds) {
				String cloudName = nodeIdAndNameMap.get(cloudId);
				if (isShowNum) {
					String id = null;
					if (StringUtils.isNotEmpty(cloudId)) {
						id = cloudId.substring(0, cloudId.indexOf("#"));
					}
					String cloudNum = cloudIdAndNum.get(id);
					cloudName += ("(" + cloudNum + ")");
				}
				TreeNode cloudNode = new TreeNode("root#FIRST", cloudId, cloudName, true);
				rootNode.addChild(cloudNode);
			}
		}
		
		// The view is fully replaced. The field tree then clears list_fieldperm, whose rows
		// belonged to an entity that is no longer focused; the data tree hides the filter grid's
		// add button, refreshes the grid and forgets the previously focused node.
		permTreeView.deleteAllNodes();	
		permTreeView.addNode(rootNode);
		
		if(permTreeViewKey.equals("tree_fieldperm")){
			clearAllEntryRow("list_fieldperm");
		}
		else if (permTreeViewKey.equals("tree_dataperm")) {
			PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", false);
			refreshFilterGrid();
			
			// 清除记录的数据权限先前选中节点
			permPageCacheUtil.put("pagecache_dataperm_previous_focusNode", null);
		}
	}
	
	/**
	 * 设置字段行过滤规则
	 * @param entryFieldKey
	 * @param newValue
	 * @param oldValue
	 * @param rowIndex
	 */
	protected void setFieldPermRowRule(String entryFieldKey, Object newValue, Object oldValue, int rowIndex) {
		// Only a change of fieldperm_not_allow_query sets a rule: true gives "10" and also forces
		// fieldperm_not_allow_edit true, false gives "20" and leaves the edit flag untouched. A
		// non-null newValue is required here. The rule is then passed to modifyFieldPermCache for
		// the entity focused in tree_fieldperm, and nothing is cached when no entity node is
		// focused.
		String rowCondition = "";
		
		//选中不允许查看，则强制选中不允许修改
		if("fieldperm_not_allow_query".equals(entryFieldKey)) {
			boolean value = (boolean)(Boolean)newValue;
			if(value) {
				rowCondition = "10";
			}
			else {
				rowCondition = "20";
			}
			//更改规则
			this.getModel().setValue("fieldperm_rowcondition", rowCondition, rowIndex);
			//选中不允许查看，则强制选中不允许修改
			if(value) {
				this.getModel().setValue("fieldperm_not_allow_edit", true, rowIndex);
			}
			
			this.getModel().setValue("fieldperm_rowcondition", rowCondition, rowIndex);
			
			// 修改字段权限缓存
			String[] entityInfo = this.getFocusEntityInfo("tree_fieldperm");
			if (entityInfo == null || entityInfo.length == 0) {
				return; 
			}
			
			String appId = entityInfo[0];
			String entityNum = entityInfo[1];
			String fieldNum = (String)this.getModel().getValue("fieldperm_fieldnum", rowIndex);
			
			modifyFieldPermCache(appId, entityNum, fieldNum, "fieldperm_rowcondition", rowCondition);
		}
	}
	
	protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, 
			String entryFieldKey, Object value) {
		
	}
	
	/**
	 * Updates only the first cached row whose field number matches, and only for the rowcondition
	 * key; any other key stops at that row without changes. The flags come from the rule: "10"
	 * stores query "true" and edit "true", "20" stores "false" and "true", "0" or null stores
	 * "false" and "false", and any other value stores both as null.
	 */
	protected void modifyFieldPermCacheByEntity(Map<String, List<Map<String, String>>> entityCache, String entityKey, 
			String fieldNum, String entryFieldKey, Object value) {
		List<Map<String, String>> fieldPermInfoList = entityCache.get(entityKey);
		
		if (fieldPermInfoList != null) {
			for (Map<String, String> row : fieldPermInfoList) {
				String entryFieldNum = row.get("fieldperm_fieldnum");
				
				if (entryFieldNum.equals(fieldNum)) {
					if ("fieldperm_rowcondition".equals(entryFieldKey)) {
						String strValue = (String)value;
						String notAllowQuery = null;
						String notAllowEdit = null;
						
						if ("10".equals(strValue)) {
							notAllowQuery = "true";
							notAllowEdit = "true";
						}
						else if ("20".equals(strValue)) {
							notAllowQuery = "false";
							notAllowEdit = "true";
						}
						else if ("0".equals(strValue)) {
							notAllowQuery = "false";
							notAllowEdit = "false";
						}
						else if (strValue == null) {
							notAllowQuery = "false";
							notAllowEdit = "false";
						}
						row.put("fieldperm_rowcondition", strValue);
						row.put("fieldperm_not_allow_query", notAllowQuery);
						row.put("fieldperm_not_allow_edit", notAllowEdit);
					}
					break;
				}
			}
		}
	}
	
	protected void saveDataPerm(){
		
	}
	
    /**
     * 从页面缓存中获取数据权限
     */
    protected String[] loadDataPermFromPageCache(String focusNodeId) {
    	
    	// While loadAllEntityDataPermFromPageCache returns null, an empty array is always
    	// returned. Otherwise the org prefix is stripped from the node id, for example
    	// "1001$n1#entity" becomes "n1#entity", and the stored pair is returned only when it has
    	// exactly two entries; entry 0 is the filter JSON used by loadDataPerm.
    	Map<String, Object> ruleMap = loadAllEntityDataPermFromPageCache();
    	
    	if (ruleMap == null) {
    		return new String[0];
    	}
    	
    	String realFocusNodeId = getRealPreviousFoucusNodeId(focusNodeId);
    	
    	String[] arrRule = getStrArrFromDataPermissionMap(ruleMap, realFocusNodeId);
    	
    	if (arrRule != null && arrRule.length == 2) {
    		return arrRule;
    	}
    	
    	return new String[0];
    }
    
    /**
     * 从页面缓存中读取所有实体的数据权限（key-value（nodeId-数据规则数组））
     * @return
     */
    protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
        return null;
    }
    
    /**
     * A node counts as present only when its entry in the cached node map is non-null, so a key
     * mapped to null is treated as absent.
     */
    protected boolean checkIfExistInDataPermTree(String cacheKey, String focusNodeId) {
    	Map<String, List<String>> dataTreeNodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(
    			this.permPageCacheUtil, cacheKey, null);
    	
    	if (dataTreeNodeMap.get(focusNodeId) == null) {
    		return false;
    	}
    	return true;
    }
    
    protected void insertDataPermEntryRow(String appId, String entityNum, String dataPermRule,
    		DynamicObject dataPermDObj, Set<DynamicObject> forInsertDataPermObj) {
    	
    	PermCommonUtil.getQFilterFromEntNumRuleJson(entityNum, dataPermRule);
		// A new entitytypelist row of the collection's own row type is appended, holding entity,
		// app and rule, and the header is added to the caller's set for later insertion.
		DynamicObjectCollection doc = dataPermDObj.getDynamicObjectCollection("entitytypelist");
		IDataEntityType entryRowType = doc.getDynamicObjectType();
		DynamicObject newEntryRow = new DynamicObject((DynamicObjectType) entryRowType);
		newEntryRow.set("entitytype", entityNum);
		newEntryRow.set("bizapp", appId);
		newEntryRow.set("rule", dataPermRule);
		doc.add(newEntryRow);
		forInsertDataPermObj.add(dataPermDObj);
    }
    
    /**
     * 通过从页面缓存中读取的数据权限插入到数据库
     */
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj) {
    	
    }
    
    protected void deleteDataPermEntryRow(String pAppId, String entityNum, DynamicObject dataPermDObj,
    		Set<DynamicObject> forUpdateDataPermObj, Set<String> forDelObjDataPermId) {
    	
    	if (dataPermDObj != null) {
	    	String dataPermId = dataPermDObj.getString("id");
			DynamicObjectCollection doc = dataPermDObj.getDynamicObjectCollection("entitytypelist");
			
			// entitytype and bizapp may be held as plain id strings or as loaded objects, and both
			// forms are reduced to an id before comparing. Every row that matches both entity and
			// app is removed, and a row whose entitytype is null never matches.
			for (Iterator<DynamicObject> iterator = doc.iterator(); iterator.hasNext();) {
				DynamicObject row = iterator.next();
				
				Object entityTypeDobj = row.get("entitytype");
				String curEntityTypeId = "";
				if (entityTypeDobj instanceof String) {
					curEntityTypeId = (String)entityTypeDobj;
				}
				else if (entityTypeDobj instanceof DynamicObject) {
					curEntityTypeId = ((DynamicObject)entityTypeDobj).getString("id");
				}
				
				Object bizAppDObj = row.get("bizapp");
				String bizAppId = "";
				if (bizAppDObj instanceof String) {
					bizAppId = (String)bizAppDObj;
				}
				else if (bizAppDObj instanceof DynamicObject) {
					bizAppId = ((DynamicObject)bizAppDObj).getString("id");
				}
				
				if (entityTypeDobj != null && entityNum.equals(curEntityTypeId) && pAppId.equals(bizAppId)) {
					iterator.remove();
				}
			}
			
			// When no rows remain, the header id is queued for deletion; the header is also always
			// queued for update, so callers get it in both sets.
			if (doc.size() == 0) {
				forDelObjDataPermId.add(dataPermId);
			}
			
			forUpdateDataPermObj.add(dataPermDObj);
    	}
    }
    
    protected void updateDataPermEntryRow(String pAppId, String pEntityNum, String pDataPermRule,
    		DynamicObject pDataPermDObj, Set<DynamicObject> pForUpdateDataPermObj) {
    	
    	// Only the first row matching both entity and app gets the new rule, and rows whose
    	// entitytype is null are skipped; the header is queued for update even when no row
    	// matched. A null header does nothing.
    	if (pDataPermDObj != null) {
    		PermCommonUtil.getQFilterFromEntNumRuleJson(pEntityNum, pDataPermRule);
			DynamicObjectCollection doc = pDataPermDObj.getDynamicObjectCollection("entitytypelist");
			for (DynamicObject row : doc) {
				Object entityTypeDObj = row.get("entitytype");
				Object bizAppDObj = row.get("bizapp");
				
				if (entityTypeDObj == null) {
					continue;
				}
				
				String curEntityTypeId = "";
				if (entityTypeDObj instanceof String) {
					curEntityTypeId = (String)entityTypeDObj;
				}
				else if (entityTypeDObj instanceof DynamicObject) {
					curEntityTypeId = ((DynamicObject)entityTypeDObj).getString("id");
				}
				
				String bizAppId = "";
				if (bizAppDObj instanceof String) {
					bizAppId = (String)bizAppDObj;
				}
				else if (bizAppDObj instanceof DynamicObject) {
					bizAppId = ((DynamicObject)bizAppDObj).getString("id");
				}

				if (pEntityNum.equals(curEntityTypeId) && pAppId.equals(bizAppId)) {
					row.set("rule", pDataPermRule);
					break;
				}
			}
			pForUpdateDataPermObj.add(pDataPermDObj);
    	}
    }

    protected void refreshFilterGrid() {
		if (!hasEnableOldDataRule) {
			return;
		}
		String focusNodeId = this.dataPermTreeView.getTreeState().getFocusNodeId();
		// Only an entity node rebuilds the grid: the entity number and metadata filter columns are
		// set, columns are trimmed by PermCommonUtil.removeExtraColumn, and only after that does
		// loadDataPerm fill the condition. Any other focus clears the grid.
		if (!StringUtils.isEmpty(focusNodeId) && focusNodeId.contains("#entity")) {
			String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId);
			FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid_dataperm");
			filterGrid.setEntityNumber(entityNum);
			
			EntityTypeUtil entityTypeUtil = new EntityTypeUtil(); 
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
			List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
			PermCommonUtil.removeExtraColumn(filterColumns, entityType);
			filterGrid.setFilterColumns(filterColumns);
			
			this.loadDataPerm(focusNodeId);
			
			this.getView().updateView("filtergrid_dataperm");
		}
		else {
			this.clearDataPermFilterGrid();
		}
    }
    
    /**
     * 去除层级超过两级的过滤字段
     * @param filterColumns
     * @param entityType
     */
    private void removeExtraColumn(List<Map<String, Object>> filterColumns, MainEntityType entityType) {
		// Drops columns whose fieldName has more than two dot-separated parts, for example
		// "org.name" is kept while "org.parent.name" is removed.
		Iterator<Map<String, Object>> iter = filterColumns.iterator();
		while (iter.hasNext()) {
			Map<String, Object> map = iter.next();
			String fieldName = (String)map.get("fieldName");
			
			String[] arrFieldParts = fieldName.split("\\.");
			if (arrFieldParts != null && arrFieldParts.length > 2) {
				iter.remove();
			}
		}
	}
    
	/**
     * 清除数据权限过滤内容
     */
    protected void clearDataPermFilterGrid() {
		if (!hasEnableOldDataRule) {
			return;
		}
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid_dataperm");
		FilterCondition filterCondition = new FilterCondition();
    	filterGrid.SetValue(filterCondition);
    	
    	filterCondition = null;
    	filterGrid.SetValue(filterCondition);
    }
	
    /**
     * 加载数据权限
     * @param focusNodeId 节点Id
     */
    protected void loadDataPerm(String focusNodeId) {
		String[] dataPermArr = this.loadDataPermFromPageCache(focusNodeId);
		
		// 判断缓存中是否有数据，有：填充显示；无：从数据库中读取
		if (dataPermArr == null || dataPermArr.length == 0 || (StringUtils.isEmpty(dataPermArr[0]) && StringUtils.isEmpty(dataPermArr[1]))) {
			refreshDataPerm(focusNodeId);
		}
		else {
			fillDataPermFilterGrid(dataPermArr[0]);
		}
	}
    
    /**
     * 刷新数据权限（仅从数据库中读取）
     * @param focusNodeId 节点Id
     */
	protected void refreshDataPerm(String focusNodeId) {
		// A rule found in the database is shown and cached with status "0".
		// checkAndUpdateDataPermStatus writes "1" for a new rule, "2" for a cleared one and "3"
		// for a changed one. With the default loadDataPermFromDb returning null, the grid is
		// always cleared.
		String dataPermJson = loadDataPermFromDb(focusNodeId);
		
		if (StringUtils.isNotEmpty(dataPermJson)) {
			fillDataPermFilterGrid(dataPermJson);
			recordDataPermToCache(focusNodeId, dataPermJson, "0", null);  // 状态不变
		}
		else {
			clearDataPermFilterGrid();
		}
	}
	
	/**
	 * 从数据库中加载数据
	 * @param focusNodeId
	 * @return
	 */
	protected String loadDataPermFromDb(String focusNodeId) {
		return null;
	}

	/**
	 * 将数据权限信息更新至缓存
	 * @param focusNodeId
	 * @param dataPermJson
	 * @param dataStatus
	 * @param orgId
	 */
	protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String orgId) {
		
    }
	
	/**
	 * 刷新过滤条件过滤内容
	 */
	protected void fillDataPermFilterGrid(String datapermJson) {
		// The grid is cleared first, which itself does nothing unless hasEnableOldDataRule is set;
		// then a non-null JSON is deserialized into a FilterCondition and shown. Only the clearing
		// step depends on that flag.
		clearDataPermFilterGrid();
		if (datapermJson != null) {
			FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid_dataperm");
			
			FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(datapermJson, FilterCondition.class);
			filterGrid.SetValue(filterCondition);
		}
	}
	
	/**
	 * 获取真实上次选中节点Id
	 * @param previousFocusNodeId
	 * @return
	 */
	protected String getRealPreviousFoucusNodeId(String previousFocusNodeId) {
		String realPreviousFocusNodeId = null;
		// Returns the text after the first '$', so "1001$n1#entity" gives "n1#entity"; an id
		// without '$' and null are returned unchanged.
		if (previousFocusNodeId != null && previousFocusNodeId.contains("$")) {
			realPreviousFocusNodeId = previousFocusNodeId.substring(previousFocusNodeId.indexOf('$') + 1, previousFocusNodeId.length());
		}
		else {
			realPreviousFocusNodeId = previousFocusNodeId;
		}
		
		return realPreviousFocusNodeId;
	}
	
	/**
	 * 记录上次选中的数据权限（过滤条件、规则状态）至缓存
	 */
	protected void recordPreviousDataPerm(){
		
	}
	
    /**
     * 从Map中读取数据权限
     * @param orgRuleMap 所有实体的数据权限（过滤条件、规则状态）
     * @param nodeId 节点Id
     * @return
     */
    protected String[] getStrArrFromDataPermissionMap(Map<String, Object> orgRuleMap, String nodeId) {
    	// Accepts the two storage forms a rule pair may take. A List must have at least two
    	// entries, and only the first two are used. A String[] is returned as it stands, whatever
    	// its length. Any other value, or a missing node, gives null.
    	Object orgRuleMapValue = orgRuleMap.get(nodeId);
    	
    	String[] arrDataPerm = null;
    	
    	if (orgRuleMapValue instanceof List) {
    		List<String> valueList = (List<String>)orgRuleMapValue;
    		if (valueList == null || valueList.size() < 2) {
    			return null;
    		}
    		arrDataPerm = new String[] {valueList.get(0), valueList.get(1)};
    	}
    	else if (orgRuleMapValue instanceof String[]) {
    		arrDataPerm = (String[])orgRuleMapValue;
    	}
    	
    	return arrDataPerm;
    }
	
	/**
	 * 检查数据权限是否有变化，如有改变设置新状态
	 * @param previousFocusNodeId 上一次选中的节点Id
	 */
    protected void checkAndUpdateDataPermStatus(String previousFocusNodeId, Map<String, Object> orgRuleMap){
    	String realPreviousFocusNodeId = getRealPreviousFoucusNodeId(previousFocusNodeId);
    	
    	String[] arrDataPerm = getStrArrFromDataPermissionMap(orgRuleMap, realPreviousFocusNodeId);
    	
    	//查看过滤条件变化
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid_dataperm");
		// The grid's current condition counts as set only when it has at least one filter row;
		// only then is it serialized for comparison with the cached rule.
		FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
		
		List<SimpleFilterRow> filterRowList = fc.getFilterRow();
		boolean validFilterCondition = false;
		String newDataPermJson = null;
		if (filterRowList == null || filterRowList.isEmpty()) {
			validFilterCondition = false;
		}
		else {
			validFilterCondition = true;
			newDataPermJson = SerializationUtils.toJsonString(fc);
		}
    	
    	// orgRuleMap must hold "orgId" as a String[], whose first entry selects the page-cache key
    	// of the set-entity list.
    	String orgId = ((String[])orgRuleMap.get("orgId"))[0];
    	
    	List<String> hasSetEntityKeysList = new ArrayList<String>();
    	if (userFuncPermTreeUtil != null) {
    		hasSetEntityKeysList = userFuncPermTreeUtil.getHasSetPermEntityKeys(this.getPageCacheSetDataPermKey(orgId));
    	}
    	
    	Set<String> hasSetEntityKeysSet = new HashSet<String>();
    	if (null != hasSetEntityKeysList && hasSetEntityKeysList.size() > 0) {
    		hasSetEntityKeysSet = new HashSet<String>(hasSetEntityKeysList);
    	}
    	
    	String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(previousFocusNodeId);
		String appId =  AllFuncPermTreeUtil.getAppIdFromNodeId(previousFocusNodeId);
		String entityKey = entityNum + "@" + appId;
		
    	hasSetEntityKeysList = new ArrayList<String>(hasSetEntityKeysSet);
		
    	// Outcomes: a previous rule replaced by different JSON records "3"; a previous rule with
    	// an empty grid records "2" and removes the entity from the set list; no previous rule but
    	// a non-empty grid records "1" and adds the entity. Identical JSON records nothing. Each
    	// recorded case also toggles the data-change flag.
    	if (arrDataPerm != null && !StringUtils.isEmpty(arrDataPerm[0])) { //过去设置过规则
			if (StringUtils.isNotEmpty(newDataPermJson)) {
				if (!arrDataPerm[0].equals(newDataPermJson)) { //改变了
			        recordDataPermToCache(previousFocusNodeId, newDataPermJson, "3", orgId);
			        recordDataChangeFlag();
				}
			}
			else {  //改为空
				hasSetEntityKeysSet.remove(entityKey);
				recordDataPermToCache(previousFocusNodeId, newDataPermJson, "2", orgId);
				recordDataChangeFlag();
			}
		}
		else if (validFilterCondition) {   //新
			hasSetEntityKeysSet.add(entityKey);
			recordDataPermToCache(previousFocusNodeId, newDataPermJson, "1", orgId);
			recordDataChangeFlag();
		}
		
    	hasSetEntityKeysList = new ArrayList<String>(hasSetEntityKeysSet);
    	
		// The set-entity list is written back in every case, including when no status was
		// recorded.
		permPageCacheUtil.put(this.getPageCacheSetDataPermKey(orgId), 
				SerializationUtils.toJsonString(hasSetEntityKeysList));
    }

    protected void initializeDataPermCache() {
    	
    }
	
    /**清除分录行数据
	 * 
	 * @param entryKey
	 */
	protected void clearAllEntryRow(String entryKey) {
		int entryRowCount = this.getModel().getEntryRowCount(entryKey);
		// deleteEntryData is called only when the entry actually has rows.
		if (0 == entryRowCount) {
			return;
		}
		this.getModel().deleteEntryData(entryKey);
	}
	
	/**
	 * 获取缓存中的字段权限信息，包括实体下未设置的
	 * @return
	 */
	protected Map getFieldPermInfoFromCache() {
		// A missing entry yields a new empty map. The cache holds a JSON string, so changes to the
		// returned map reach the cache only when written back, for example through
		// setFieldPermInfoToCache.
		Map resultMap = null;
		String jsonStr = permPageCacheUtil.get("fieldPermCache");
		if (StringUtils.isEmpty(jsonStr)) {
			resultMap = new HashMap();
		}
		else {
			resultMap = (Map)SerializationUtils.fromJsonString(jsonStr, Map.class);
		}
		return resultMap;
	}
	
	protected void showFieldForm(String cacheKey) {
		String[] entityInfo = this.getFocusEntityInfo(cacheKey);
		// The field picker needs an entity node focused in the tree named by cacheKey; otherwise
		// an error tip is shown and no form opens.
		if (entityInfo == null || entityInfo.length == 0	|| entityInfo[1] == null) {
			getView().showErrorNotification(ResManager.loadKDString(
					"请先选择业务对象节点。", "AssignPermPlugin_1",
					"bos-permission-formplugin", new Object[0]));
			return;
		}
		String entityNum = entityInfo[1];

		// 已选中字段列表
		Set<String> idSet = new HashSet<String>();
		
		// 获取字段分录行数
		int listRowCount = this.getModel().getEntryRowCount("list_fieldperm");
	
		String id = null;
		String name = null;
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		// Each current row becomes a preselected list row keyed "fieldNum||fieldName", which
		// closedCallBack splits again. Only non-empty field numbers go into the set passed as
		// paramAllReadySelectedPropertyNameSet.
		for (int index = 0; index < listRowCount; index++){
		    // 获取字段分录行信息
			id = (String)this.getModel().getValue("fieldperm_fieldnum", index);
			name = (String)this.getModel().getValue("fieldperm_fieldname", index);
			ListSelectedRow listSelectedRow = new ListSelectedRow(
					id + "||" + name, false);
			listSelectedRow.setName(name);
			listSelectedRow.setNumber(id);
			listSelectedRowCollection.add(listSelectedRow);
			
			//添加已选中字段Id
			if(StringUtils.isNotEmpty(id)){
				idSet.add(id);
			}
		}

		ListShowParameter fsp = ShowFormHelper.createShowListForm(
				"perm_choosefieldpage", true, 0, true);
		// The callback id "perm_choosefieldpage" routes the picker's result back to
		// closedCallBack, which feeds fillFieldPermListBySelField.
		fsp.setCloseCallBack(new CloseCallBack(this, "perm_choosefieldpage"));
		fsp.getOpenStyle().setShowType(ShowType.Modal);

		fsp.setCustomParam("paramEntityName", entityNum);

		fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
		fsp.setListSelectedRowCollection(listSelectedRowCollection);
		fsp.setShowTitle(true);
		fsp.setHasRight(true);

		// showForm方法执行后，弹出选择字段对话框
		this.getView().showForm(fsp);
	}
	
	protected DynamicObject saveFieldPermObj(DynamicObject objFieldPermObj, Map<String, List<Map<String, String>>> cacheMap, 
			List<String> forDelFieldPermObj, List<String> forDelObjFieldPermObj, String fieldPermKey, 
			String fieldPermIdKey) {
		ORM orm = ORM.create();

		// With no linked field-permission object, a new perm_fieldperm gets generated id and
		// number values and is stored under fieldPermKey. Otherwise the object is reloaded by the
		// id read from fieldPermIdKey; if that load finds nothing, the linked object is used as it
		// is.
		DynamicObject fieldPermObj = objFieldPermObj.getDynamicObject("fieldperm");
		if (fieldPermObj == null) {
			fieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_fieldperm");
			String newId = orm.genStringId("perm_fieldperm");
			String newNum = orm.genStringId("perm_fieldperm");
			fieldPermObj.set("number", newNum);
			fieldPermObj.set("id", newId);
			objFieldPermObj.set(fieldPermKey, fieldPermObj);
		}
		else {
			String fieldPermId = objFieldPermObj.getString(fieldPermIdKey);
			
			QFilter[] arrFieldPermQFilter = new QFilter[] {new QFilter("id", "=", fieldPermId)};
			StringBuilder sbFieldPermField = new StringBuilder("number")
					.append(", ").append("entitytype")
					.append(", ").append("bizapp")
					.append(", ").append("fieldname")
					.append(", ").append("rowcondition");
			DynamicObject[] arrFieldPermObj = BusinessDataServiceHelper.load("perm_fieldperm", sbFieldPermField.toString(), arrFieldPermQFilter);
			if (arrFieldPermObj != null && arrFieldPermObj.length > 0) {
				fieldPermObj = arrFieldPermObj[0];
				objFieldPermObj.set("fieldperm", fieldPermObj);
			}
		}
		
		//删除缓存中已不存在的字段规则行
		DynamicObjectCollection fieldPermRule = fieldPermObj.getDynamicObjectCollection("fieldrule");
		if (fieldPermRule != null) {
			for (Iterator<DynamicObject> iterator = fieldPermRule.iterator(); iterator.hasNext();) {
				DynamicObject row = iterator.next();
				String entityNumFromDB = row.getString("entitytype.id");
				String appIdFromDB = row.getString("bizapp.id");
				String fieldNumFromDB = row.getString("fieldname");
				String entityKeyFromDB = entityNumFromDB + "@" + appIdFromDB;
				
				boolean ifFound = false;
				for (Map.Entry<String, List<Map<String, String>>> entry : 
					cacheMap.entrySet()) {
					String entityKeyFromCache = entry.getKey();
					List<Map<String, String>> fieldPermRuleFromCache = entry.getValue();
					
					for (Map<String, String> rowMap : fieldPermRuleFromCache) {
						String fieldNumFromCache = rowMap.get("fieldperm_fieldnum");
						if (entityKeyFromCache.equals(entityKeyFromDB) 
								&& fieldNumFromCache.equals(fieldNumFromDB)) {
							ifFound = true;
							break;
						}
					}
					
					if (ifFound) {
						break;
					}
				}
				
				if (!ifFound) {
					iterator.remove();
				}
			}
		}
		
		//处理修改和新增
		List<DynamicObject> forAddEntryRows = new ArrayList<DynamicObject>();
		for (Map.Entry<String, List<Map<String, String>>> entry : 
			cacheMap.entrySet()) {
			String entityKeyFromCache = entry.getKey();
			// The cache key is split at its first '@', so "bill@app1" gives entity "bill" and app
			// "app1".
			String entityNumFromCache = entityKeyFromCache.substring(0, entityKeyFromCache.indexOf('@'));
			String appIdFromCache = entityKeyFromCache.substring(entityKeyFromCache.indexOf('@') + 1);

			List<Map<String, String>> fieldPermRuleFromCache = entry.getValue();
			// An entity with an empty or null list loses all its stored rows. If no rows remain at
			// all, the field-permission id and the owner id are queued for deletion, each only
			// once and the owner id only when non-empty.
			if (fieldPermRuleFromCache == null || fieldPermRuleFromCache.size() == 0) {
				if (fieldPermRule != null) {
					for (Iterator<DynamicObject> iterator = fieldPermRule.iterator(); iterator.hasNext();) {
						DynamicObject row = iterator.next();
						String appIdFromDB = row.getString("bizapp.id");
						String entityNumFromDB = row.getString("entitytype.id");
						if (entityKeyFromCache.equals(entityNumFromDB + "@" + appIdFromDB)) {
							iterator.remove();
						}
					}
					if (fieldPermRule.size() == 0) {
						if (!forDelFieldPermObj.contains(fieldPermObj.getString("id"))) {
							forDelFieldPermObj.add(fieldPermObj.getString("id"));
						}
						
						String objFieldPermId = objFieldPermObj.getString("id");
						if (StringUtils.isNotEmpty(objFieldPermId) && !forDelObjFieldPermObj.contains(objFieldPermObj.getString("id"))) {
							forDelObjFieldPermObj.add(objFieldPermObj.getString("id"));
						}
					}
				}
				continue;
			}
			
			// For a non-empty list, matching stored rows take the cached rule, while unmatched
			// fields become new rows. These are collected first and appended after the scan, so
			// they are not compared against themselves.
			forAddEntryRows.clear();
			for (Map<String, String> rowMap : fieldPermRuleFromCache) {
				String fieldNumFromCache = rowMap.get("fieldperm_fieldnum");
				String rowConditionFromCache = rowMap.get("fieldperm_rowcondition");

				boolean ifFound = false;
				if (fieldPermRule != null) {
					for (DynamicObject row : fieldPermRule) {
						String entityNumFromDB = row.getString("entitytype.id");
						String appIdFromDB = row.getString("bizapp.id");
						String fieldNumFromDB = row.getString("fieldname");
						if (entityKeyFromCache.equals(entityNumFromDB + "@" + appIdFromDB) 
								&& fieldNumFromCache.equals(fieldNumFromDB)) {
							ifFound = true;
							
							row.set("rowcondition", rowConditionFromCache);
							
							break;
						}
					}
				}
				if (!ifFound) {
					IDataEntityType fieldPermRuleRowType = ((EntryProp)fieldPermObj.getDynamicObjectType().getProperty("fieldrule")).getItemType();
					DynamicObject entryRow = new DynamicObject((DynamicObjectType)fieldPermRuleRowType);
					entryRow.set("bizapp", appIdFromCache);
					entryRow.set("entitytype", entityNumFromCache);
					entryRow.set("fieldname", fieldNumFromCache);
					entryRow.set("rowcondition", rowConditionFromCache);
					forAddEntryRows.add(entryRow);
				}
			}
			
			for (DynamicObject forAddEntryRow : forAddEntryRows) {
				fieldPermRule.add(forAddEntryRow);
				
				//若字段对象有新增则将待删除中删除
				if (forDelFieldPermObj.contains(fieldPermObj.getString("id"))) {
					forDelFieldPermObj.remove(fieldPermObj.getString("id"));
				}
				if (forDelObjFieldPermObj.contains(objFieldPermObj.getString("id"))) {
					forDelObjFieldPermObj.remove(objFieldPermObj.getString("id"));
				}
			}
		}
		
		fieldPermObj.set("fieldrule", fieldPermRule);
		
		return fieldPermObj;
	}
	
	protected void saveFieldPerm(String userId){
		
	}
	
	protected String queryDataPermDetailById(List<String> dataPermIds, String entityKey) {
		// The key is split at its first '@'. Only the first header returned by the query is
		// examined, and its entries are checked again for an exact "entityNum@appId" match, whose
		// rule JSON is returned. null is returned when there is no header, no entry or no match.
		String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
		String appId = entityKey.substring(entityKey.indexOf('@') + 1);
		
		StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype")
	    			.append(", ").append("entitytypelist.bizapp")
	    			.append(", ").append("entitytypelist.rule");
		DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(),
				     new QFilter[] {new QFilter("id", "in", dataPermIds)
					     ,new QFilter("entitytypelist.entitytype", "=", entityNum)
					     ,new QFilter("entitytypelist.bizapp", "=", appId)
					     });
	    if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
	    	return null;
	    }
	    
	    DynamicObject dataPerm = arrDataPerm[0];
	    DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");
	    
	    if (dataPermEntry == null || dataPermEntry.size() == 0) {
	    	return null;
	    }
	    
	    for (DynamicObject dataPermEntryRow : dataPermEntry) {
	    	String entityNumFromDB = dataPermEntryRow.getString("entitytype.id");
	    	String appIdFromDB = dataPermEntryRow.getString("bizapp.id");
			String entityKeyFromDB = entityNumFromDB + "@" + appIdFromDB;
			
			if (entityKeyFromDB.equals(entityKey)) {
				String filterConditionJson = (String)dataPermEntryRow.get("rule");
				return filterConditionJson;
			}
	    }
	    
	    return null;
	}
	
	public List<TreeNode> getChildNodes(TreeNode cacheTree, String curNodeId, String langStr){
		
		List<TreeNode> childNodes = null;
		
		// The lookup runs on the tree returned by PermTreeUtil.copyNewTreeNode, searching down to
		// RECURSIVE_MAXLEVEL, and null comes back when the id is not found. For nodes that are
		// neither entity nor permItem nodes, each child's children are replaced by an empty list,
		// so only one level is returned.
		TreeNode newCacheTree = PermTreeUtil.copyNewTreeNode(cacheTree);
		
		TreeNode curNode = newCacheTree.getTreeNode(curNodeId, PermTreeUtil.RECURSIVE_MAXLEVEL);

		if(curNode != null) {
			childNodes = curNode.getChildren();
			// 非实体、权限项节点只返回下一级子节点
			if (!curNodeId.contains("#entity") && !curNodeId.contains("#permItem")) {
				for (TreeNode childNode : childNodes) {
					childNode.setChildren(new ArrayList<TreeNode>());
				}
			}
		}
		
		return childNodes;
	}
	
	public void setDataChanged(boolean changed) {
		// The model's changed flag and the entity state's removed-items flag are set to the same
		// value.
		this.getModel().setDataChanged(changed);
		this.getModel().getDataEntity().getDataEntityState().setRemovedItems(changed);
    }
	
	/**
	 * 从上个页面获取维度对象Id列表
	 * @return
	 */
	public List<String> getDimObjIdsFromFsp() {
		List<String> resultList = new ArrayList<String>();
		
		String dimObjIds = (String)this.getView().getFormShowParameter().
				getCustomParam("FormShowParam_dimensionObjIds");
		
		// The parameter is split on commas; empty pieces are skipped and the rest are trimmed, so
		// "a, b,,c" gives ["a", "b", "c"], and a missing parameter gives an empty list.
		if(StringUtils.isNotEmpty(dimObjIds)) {
			String[] arrDimObjId = dimObjIds.split(",");
			for (String dimObjId : arrDimObjId) {
				if (StringUtils.isEmpty(dimObjId)) {
					continue;
				}
				dimObjId = dimObjId.trim();
				resultList.add(dimObjId);
			}
		}
		
		return resultList;
	}
	
	protected void delFieldPermListByEntityCache(List<String> forDelFields, Long pOrgId, String cacheKey, 
			Map<String, List<Map<String, String>>> fieldPermCache) {
		
		String[] entityInfo = this.getFocusEntityInfo(cacheKey);
		if (entityInfo == null || entityInfo.length == 0) {
			return; 
		}
		
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		String entityKey = entityNum + "@" + appId;
		String orgId = String.valueOf(pOrgId);
		
		List<String> hasSetEntityKeys = userFuncPermTreeUtil.getHasSetPermEntityKeys(this.getPageCacheSetFieldPermKey(orgId));
		// The set-entity list follows the current row count of list_fieldperm: any rows keep the
		// entity listed, none remove it. A null pOrgId becomes "null" and so selects the shared
		// key.
		if (getModel().getEntryRowCount("list_fieldperm") != 0) {   //原来有需要保存状态
			Set<String> setTempEntityKeys = new HashSet<String>(hasSetEntityKeys);
			setTempEntityKeys.add(entityKey);
			hasSetEntityKeys = new ArrayList<String>(setTempEntityKeys);
		}
		else {    //如果原来就没有字段被选，则不保存状态
			hasSetEntityKeys.remove(entityKey);
		}
		permPageCacheUtil.put(this.getPageCacheSetFieldPermKey(orgId), SerializationUtils.toJsonString(hasSetEntityKeys));
		
		List<Map<String, String>> entityFieldPermList = fieldPermCache.get(entityKey);
		if (CollectionUtils.isEmpty(entityFieldPermList)) {
			return;
		}
		List<Map<String, String>> forRemoveMaps = new ArrayList<Map<String, String>>();
		// Cache maps whose field number is in forDelFields are collected first and removed
		// together, so the list is not changed while it is being iterated. A missing or empty
		// entity list stops the method after the set-list update.
		for (Map<String, String> map : entityFieldPermList) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (entry.getKey().equals("fieldperm_fieldnum")) {
					if (forDelFields.contains(entry.getValue())) {
						forRemoveMaps.add(map);
					}
					break;
				}
			}
		}
		entityFieldPermList.removeAll(forRemoveMaps);
		fieldPermCache.put(entityKey, entityFieldPermList);
	}
	
	protected String getCtrlTypeEntityNum(String curCtrlType) {
		// Lookup order: the page cache, then the show parameter, and only then the perm_ctrltype
		// record whose number equals curCtrlType. Any value found outside the page cache is stored
		// there, so later calls skip the parameter check and the query.
		String ctrlTypeEntNum = permPageCacheUtil.get("FormShowParam_CtrlType_EntityNum");
		
		if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
			return ctrlTypeEntNum;
		}

		ctrlTypeEntNum = (String)this.getView().getFormShowParameter().
				getCustomParam("FormShowParam_CtrlType_EntityNum");

		if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
			permPageCacheUtil.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
			return ctrlTypeEntNum;
		}
		
		//页面缓存和页面参数均无时从控制类型中读取
		DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
				"bizobjectid.id", new QFilter[]{new QFilter("number", 
				"=", curCtrlType)});
		ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
		
		permPageCacheUtil.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
		
		return ctrlTypeEntNum;
	}
}
