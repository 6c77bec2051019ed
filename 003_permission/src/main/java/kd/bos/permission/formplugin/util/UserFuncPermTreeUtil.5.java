package kd.bos.permission.formplugin.util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormConfig;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 该类用于辅助处理当前界面加载的树结构
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener{
	private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);
	
	
	// 界面的树
	private TreeView allFuncPermTreeView = null;	// 界面左侧树控件
	
	private Map<String, List<String>> nodeMap = null;	// key:parentid---value:所有childtreenodeids
	private Map<String, String> parentMap = null;	// 记录所有添加过的node，key:nodeid---value:parentid
	private String scene = "";	// 记录当前树数据加载的场景
	
	
	private Map<String, String> nodeIdAndNameMap = null;	// 记录所有node的ID和名称的映射
	private Map<String, String> cloudIdAndNumMap = null;	// 存储所有云的ID和云编码的映射
	private Map<String, String> permIdAndNum = null;	// 记录所有功能权限项id和numberid的映射
	
	private Map<String, String> appNodeNameMap = new HashMap<>(8);	// 记录应用节点的名称，显示编码时使用
	private PermPageCacheUtil permPageCacheUtil = null;
	
	/**
	 * 判断当前树是不是被用于用户直接分配功能权限项
	 * @return
	 */
	private boolean isDirectAssignPermScene() {
		return Objects.equals("userDirectAssignPerm", this.scene);
	}
	
	/**
	 * Parts are joined as appId|entityNum|permItemId, which differs from the parameter order. For
	 * example ("e1", "a1", "p1") gives "a1|e1|p1".
	 */
	private static StringBuilder jointAppIdEntNumPermItemId(String newEntityNum, String newAppId, String permItemId) {
		StringBuilder sb = new StringBuilder();
		sb.append(newAppId).append("|");
		sb.append(newEntityNum).append("|");	
		sb.append(permItemId);
		return sb;
	}
	
	/**
	 * 灰度下，补充灰度应用的名称
	 * @param appIdNameMap 应用id和名称的映射，只补充其中没有的应用
	 */
	private void supplyGrayAppName(Map<String, String> appIdNameMap) {
		// An empty map is returned unchanged and never filled from gray data.
		if (CollectionUtils.isEmpty(appIdNameMap)) {
			return;
		}
		// 加载灰度应用信息
		List<AppInfo> appInfos = PermGrayHelper.loadGrayAppInfoList();
        if (CollectionUtils.isEmpty(appInfos)) {
        	return;
        }
        for(AppInfo appInfo : appInfos) {
        	// 已有的应用不再补充
        	if (appIdNameMap.containsKey(appInfo.getId())) {
        		continue;
        	}
        	appIdNameMap.put(appInfo.getId(), appInfo.getName().getLocaleValue());
        }
	}
	
	/**
	 * 灰度下，补充灰度表单的实体名称
	 * @param entNumNameMap 现有的业务实体的编码和名称映射
	 */
	private void supplyGrayEntityName(Map<String, String> entNumNameMap) {
		if (CollectionUtils.isEmpty(entNumNameMap)) {
			return;
		}
		// Gray groups are looked up for the user receiving permissions, not for the current user.
		String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
		String accountId = RequestContext.get().getAccountId();
		Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
		if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
			return;
		}
		// 转一下，防止重复
		Set<String> appGroups = new HashSet<>(8);
		for (String appGroup : appNumAndGroupMap.values()) {
			if (StringUtils.isEmpty(appGroup)) {
				continue;
			}
			appGroups.add(appGroup);
		}
		// 用户灰度应用的编码
		Set<String> userGrayAppNums = appNumAndGroupMap.keySet();
		for (String appGroup : appGroups) {
			List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
			for (FormConfig fc : formConfigs) {
				String tempAppNum = fc.getBizAppNumber();
				String entityNum = fc.getEntityTypeId();
				String entityName = fc.getCaption().getLocaleValue();
				// 若不属于用户灰度控制的应用或者以前就有，不记录
				if (!userGrayAppNums.contains(tempAppNum) 
						|| entNumNameMap.containsKey(entityNum)) {
					continue;
				}
				entNumNameMap.put(entityNum, entityName);
			}
		}
	}
	
	private Map<String, String> getPermItemInfoMap() {
		Map<String, String> permItemInfoMap = null;
		String cache = permPageCacheUtil.get("pgCache_PermItemIdNumMap");
		// A missing entry is seeded with an empty map, so later reads deserialize an empty map.
		if (StringUtils.isEmpty(cache)) {
			permItemInfoMap = new HashMap<>(8);
			this.permPageCacheUtil.put("pgCache_PermItemIdNumMap", SerializationUtils.toJsonString(permItemInfoMap));
		} else {
			permItemInfoMap = SerializationUtils.fromJsonString(cache, Map.class);
		}
		return permItemInfoMap;
	}
	
	private void updatePermItemInfoMap(Map<String, String> permItemInfoMap) {
		// A null map is stored as an empty map.
		if (permItemInfoMap == null) {
			permItemInfoMap = new HashMap<>(8);
		}
		this.permPageCacheUtil.put("pgCache_PermItemIdNumMap", SerializationUtils.toJsonString(permItemInfoMap));
	}
	
	private void addNodeToList(List<TreeNode> addNodeList, TreeNode newNode) {
		int index = findExistNode(addNodeList, newNode);
		if (index == -1) {
			addNodeList.add(newNode);
		} else {
			// A node whose id is already listed is inserted at the earlier entry's position, ahead
			// of it, instead of replacing it. Both stay in the list, and the earlier one moves
			// down by one place.
			addNodeList.add(index, newNode);
		}
	}
	
	private int findExistNode(List<TreeNode> addNodeList, TreeNode findNode) {
		for (int i = 0; i < addNodeList.size(); i++) {
			if(addNodeList.get(i).getId().equals(findNode.getId())) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 根据左侧树选中的节点，补全其上级及同级节点后添加到树中
	 */
	private void addRightTreeNode() {
		String nodeType = null;
		List<Map<String, Object>> selectedNodes = this.allFuncPermTreeView.getTreeState().getSelectedNodes();	// 记录所有选中的节点
		// This is true only when the cached value parses as "true", ignoring case. A missing value
		// counts as false.
		boolean isShowNum = this.permPageCacheUtil.get("isShowNum") != null &&
				Boolean.parseBoolean(this.permPageCacheUtil.get("isShowNum"));
		// The id-to-number map is loaded lazily and reloaded only while it is empty.
		if (isShowNum && CollectionUtils.isEmpty(this.cloudIdAndNumMap)) {
			this.cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
		}
		// key记录已经处理过的treeviewEven
		Set<String> hasDoneEvents = new HashSet<>(8);
		// 记录所有实体编码和实体名称的映射
		Map<String, String> allEntNumAndNameMap = null;
		// 判断当前用户是不是云管理员，只有云管理员才需要将安全云节点ID存入缓存中
		boolean isCosmicUser = PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId());
		// 1、当前用户是云管理员；
		// 2、缓存中还没有安全云节点ID
		boolean cosmicNeedToPutCache = isCosmicUser && 
				StringUtils.isEmpty(this.permPageCacheUtil.get("userFuncPermTree_sysCloudNodeId"));
		
		// 记录所有需要添加的节点
		List<TreeNode> addNodeList = new ArrayList<>(8);
		// 用于记录有哪些安全云节点
		Set<String> sysCloudNodeIdSet = new HashSet<>();
		for (Map<String, Object> selectNode : selectedNodes) {
			// Each selected node map must carry id, parentid and text. If one is missing, toString
			// on null throws NullPointerException.
			String id = selectNode.get("id").toString();
			if (id.equals("root#FIRST")) {
				// 是虚拟根节点，无需处理
				continue;
			}
			// 取节点后缀
			nodeType = id.substring((id.indexOf('#')));
			String parentId = selectNode.get("parentid").toString();
			String name = selectNode.get("text").toString();
		
			if (nodeType.equals("#cloud")) {	// 安全云
				TreeNode cloudNode = new TreeNode(parentId, id, name, true);
				addNodeToList(addNodeList, cloudNode);
			} else if (nodeType.equals("#app")) {	// 应用
				String cloudNodeId = parentId;	// 安全云节点
				String appNodeId = id;	// 应用节点
				String cloudNodeName = null;
				// 安全云标识名称
				try {
					cloudNodeName = this.nodeIdAndNameMap.get(cloudNodeId);
					if (isShowNum) {
						// With numbers shown, the label becomes "name(num)", and the number is
						// keyed by the id part before '#'.
						cloudNodeName = cloudNodeName + "(" + cloudIdAndNumMap.get(cloudNodeId.substring(0, cloudNodeId.indexOf("#"))) + ")";
					} 
				} catch (Exception e) {
					logger.info(ResManager.loadKDString("parentMap中没有包含ID为%1的节点数据", "UserFuncPermTreeUtil_3", "bos-permission-formplugin", 
							new Object[] { cloudNodeId }));
					DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name", 
							new QFilter[] { new QFilter("id", "=", cloudNodeId.subSequence(0, cloudNodeId.indexOf("#cloud"))) });
					cloudNodeName = bizcloud.getString("name");
				}
				// Cloud nodes always hang under the virtual root and are shown expanded.
				TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudNodeName, true);
				cloudNode.setIsOpened(true);
				
				TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, name, true);
				// 添加安全云下其他应用
				supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);
				// 云管理员需要将根节点和安全云节点id记录到缓存中
				if (cosmicNeedToPutCache) {
					this.permPageCacheUtil.put("userFuncPermTree_rootNodeId", "root#FIRST");
					cosmicNeedToPutCache = false;
				}
				if (isCosmicUser) {
					// The set is re-read from the cache for each app node, and it is written back
					// only when a new cloud id was added.
					String sysCloudNodeIdSetJson = this.permPageCacheUtil.get("userFuncPermTree_sysCloudNodeId");
					if (StringUtils.isNotEmpty(sysCloudNodeIdSetJson)) {
						sysCloudNodeIdSet = SerializationUtils.fromJsonString(sysCloudNodeIdSetJson, Set.class); 
					}
					if (sysCloudNodeIdSet.add(cloudNodeId)) {
						this.permPageCacheUtil.put("userFuncPermTree_sysCloudNodeId", SerializationUtils.toJsonString(sysCloudNodeIdSet));
					}
				}
			} else if (nodeType.equals("#entity")) {	// 业务实体
				String appNodeId = parentId;
				String entityNodeId = id;
				String cloudNodeId = null;
				String cloudName = null;
				// If the app's parent cannot be read, the app's bizcloud is queried and "#cloud"
				// is appended to form the cloud node id.
				try {
					cloudNodeId = this.parentMap.get(appNodeId);
				} catch (Exception e) {
					logger.info(ResManager.loadKDString("parentMap中没有包含ID为%1的节点数据", "UserFuncPermTreeUtil_3", "bos-permission-formplugin", 
							new Object[] { appNodeId }));
					DynamicObject bizapp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud", new QFilter[] { new QFilter("id", "=", appNodeId.subSequence(0, appNodeId.indexOf("#app"))) });
					cloudNodeId = bizapp.getString("bizcloud") + "#cloud";
				}
				try {
					cloudName = this.nodeIdAndNameMap.get(cloudNodeId);
					if (isShowNum) {
						cloudName = cloudName + "(" + cloudIdAndNumMap.get(cloudNodeId.substring(0, cloudNodeId.indexOf("#"))) + ")";
					}
				} catch (Exception e) {
					logger.info(ResManager.loadKDString("parentMap中没有包含ID为%1的节点数据", "UserFuncPermTreeUtil_3", "bos-permission-formplugin", 
							new Object[] { cloudNodeId }));
					DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name", 
							new QFilter[] { new QFilter("id", "=", cloudNodeId.subSequence(0, cloudNodeId.indexOf("#cloud"))) });
					cloudName = bizcloud.getString("name");
				}
				TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudName, true);
				cloudNode.setIsOpened(true);

				// With numbers shown, the app label comes from appNodeNameMap rather than the
				// plain name map.
				String appName = isShowNum ? this.appNodeNameMap.get(appNodeId) : this.nodeIdAndNameMap.get(appNodeId);
				TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
				appNode.setIsOpened(true);
				supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, 
						cloudNode, appNode);
				
				TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, name, true);
				// The map is loaded at most once per call. Whichever branch fills it first, that
				// map is reused for every later selected node.
				if (allEntNumAndNameMap == null) {
					allEntNumAndNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
				}
				// 补充其余实体节点
				supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode,
						allEntNumAndNameMap);
			} else if (nodeType.equals("#permItem")) {	// 实体权限项
				// Unlike the other branches, this one has no query fallback. parentMap must
				// already hold both the entity and its app.
				String entityNodeId = parentId;
				String permItemNodeId = id;
				String appNodeId = this.parentMap.get(entityNodeId);
				String cloudNodeId = this.parentMap.get(appNodeId);
				String cloudName = this.nodeIdAndNameMap.get(cloudNodeId);
				if (isShowNum) {
					cloudName = cloudName + "(" + cloudIdAndNumMap.get(cloudNodeId.substring(0, cloudNodeId.indexOf("#"))) + ")";
				}
				TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudName, true);
				cloudNode.setIsOpened(true);
				
				String appName = isShowNum ? this.appNodeNameMap.get(appNodeId) : this.nodeIdAndNameMap.get(appNodeId);
				TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
				appNode.setIsOpened(true);
				// 补充安全云下其他应用
				supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, 
								cloudNode, appNode);

				
				
				// For entity nodes this map holds the entity number, which is then used as the key
				// for the display name.
				String entityNum = this.nodeIdAndNameMap.get(entityNodeId);
				if (allEntNumAndNameMap == null) {
					allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
				}
				
				// If the name map has no entry, the runtime form name is used instead. With
				// numbers shown, the label is "name(num)".
				String entityName = isShowNum ?  allEntNumAndNameMap.get(entityNum) + "(" + entityNum + ")" : allEntNumAndNameMap.get(entityNum);
				if (StringUtils.isEmpty(entityName)) {
					entityName = isShowNum ? PermFormCommonUtil.getRuntimeFormName(entityNum) + "(" + entityNum + ")" : PermFormCommonUtil.getRuntimeFormName(entityNum);
				}
				
				TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, entityName, true);
				entityNode.setIsOpened(true);
				// 补充其他实体节点
				supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode,
						allEntNumAndNameMap);
				
				TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, name, false);
				supplyOtherPermItemByEntity(hasDoneEvents, addNodeList, entityNodeId, permItemNodeId, permItemNode);
			}
		}
		// 处理好树节点顺序之后可以添加
		userTreeAddNode(addNodeList, null, true, false, hasDoneEvents);
	}
	
	/**
	 * 根据业务实体，展示出权限项实体节点
	 */
	private void supplyOtherPermItemByEntity(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String entityNodeId,
			String permItemNodeId, TreeNode permItemNode) {
		boolean isShowNum = this.permPageCacheUtil.get("isShowNum") != null &&
				Boolean.parseBoolean(this.permPageCacheUtil.get("isShowNum"));
		if (isShowNum && CollectionUtils.isEmpty(this.permIdAndNum)) {
			this.permIdAndNum = getPermItemInfoMap();
		}
		// The key is per entity, so sibling perm items are added once per call. A second selected
		// item under the same entity was already added as a sibling by the first pass.
		String hasSupplyOtherPermItemStr = "hasSupplyOtherPermItem_" + entityNodeId;
		if (!hasDoneEvents.contains(hasSupplyOtherPermItemStr)) {
			List<String> permItemNodeIdSet = this.nodeMap.get(entityNodeId);
			// With no recorded children, this returns before the selected node is added and before
			// the key is marked done.
			if(permItemNodeIdSet == null || permItemNodeIdSet.isEmpty()) {
				return;
			}
			// 复制为新列表
			List<String> permItemNodeIdList = new ArrayList<>(permItemNodeIdSet);
			// 对集合进行排序
			permItemNodeIdList = sortForAddNodes(permItemNodeIdList);
			for (String tempPermItemNodeId : permItemNodeIdList) {
				if (tempPermItemNodeId.equals(permItemNodeId)) {
					addNodeToList(addNodeList, permItemNode);
				} else {
					// 权限项id位于 '|' 与 '@' 之间
					String permItemId = tempPermItemNodeId.substring(tempPermItemNodeId.indexOf('|') + 1, tempPermItemNodeId.indexOf('@'));
					String permItemNodeName = isShowNum ? this.nodeIdAndNameMap.get(permItemId) + "(" + this.permIdAndNum.get(permItemId) + ")"
				    													: this.nodeIdAndNameMap.get(permItemId);
					TreeNode otherPermItemNode = new TreeNode(entityNodeId, tempPermItemNodeId, permItemNodeName, false);
					addNodeToList(addNodeList, otherPermItemNode);
				}
			}
			hasDoneEvents.add(hasSupplyOtherPermItemStr);
		}
	}
	
	/**
	 * 根据应用节点展开，展开该应用节点对应的其他实体列表
	 */
	private void supplyOtherEntityByApp(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String appNodeId,
			String entityNodeId, TreeNode entityNode, Map<String, String> allEntNumAndNameMap) {
		boolean isShowNum = this.permPageCacheUtil.get("isShowNum") != null &&
				Boolean.parseBoolean(this.permPageCacheUtil.get("isShowNum"));
		String hasSupplyOtherEntityStr = "hasSupplyOtherEntity_" + appNodeId;
		if (!hasDoneEvents.contains(hasSupplyOtherEntityStr)) {
			List<String> entityNodeIds = this.nodeMap.get(appNodeId);
			if(entityNodeIds == null || entityNodeIds.isEmpty()) {
				return;
			}
			// 处理好列表顺序之后可以添加
			List<String> entityIdList = new ArrayList<>(entityNodeIds);
			// 对集合进行排序
			entityIdList = sortForAddNodes(entityIdList);
			for (String tempEntityNodeId : entityIdList) {
				if (tempEntityNodeId.equals(entityNodeId)) {
					addNodeToList(addNodeList, entityNode);
				} else {
					String entityNum = this.nodeIdAndNameMap.get(tempEntityNodeId);
					// 防止重复获取
					if (allEntNumAndNameMap == null) {
						allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
					}
					
					String entityName = isShowNum ?  allEntNumAndNameMap.get(entityNum) + "(" + entityNum + ")" : allEntNumAndNameMap.get(entityNum);
					if (StringUtils.isEmpty(entityName)) {
						entityName = isShowNum ? PermFormCommonUtil.getRuntimeFormName(entityNum) + "(" + entityNum + ")" : PermFormCommonUtil.getRuntimeFormName(entityNum);
					}
					TreeNode otherEntityNode = new TreeNode(appNodeId, tempEntityNodeId, entityName, true);
					addNodeToList(addNodeList, otherEntityNode);
				}
			}
			hasDoneEvents.add(hasSupplyOtherEntityStr);
		}
	}
	
	/**
	 * 根据安全云节点展开，填充安全云其他应用
	 */
	private void supplyOtherAppByCloud(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String cloudNodeId,
			String appNodeId, TreeNode cloudNode, TreeNode appNode) {
		String hasSupplyOtherAppStr = "hasSupplyOtherApp_" + cloudNodeId;	// 第一次加载会加载其所有节点，之后就无需再加
		
		boolean isShowNum = this.permPageCacheUtil.get("isShowNum") != null &&
				Boolean.parseBoolean(this.permPageCacheUtil.get("isShowNum"));
		if (!hasDoneEvents.contains(hasSupplyOtherAppStr)) {
			List<String> appIds = this.nodeMap.get(cloudNodeId);
			// This returns before the cloud node is added. With no recorded apps, neither the
			// cloud node nor the selected app node is collected.
			if(appIds == null || appIds.isEmpty()) {
				return;
			}
			// 处理好列表添加顺序之后再添加
			List<String> appIdList = new ArrayList<>(appIds);
			appIdList = sortForAddNodes(appIdList);
			// The cloud node is collected only on the first pass for that cloud, and before its
			// apps, so it precedes them in the list.
			addNodeToList(addNodeList, cloudNode);
			for(String tempAppNodeId : appIdList) {
				if (tempAppNodeId.equals(appNodeId)) {
					addNodeToList(addNodeList, appNode);
				} else {
					String appNodeName = null;
					if (isShowNum) {
						appNodeName = this.appNodeNameMap.get(tempAppNodeId);
					} else {
						appNodeName = this.nodeIdAndNameMap.get(tempAppNodeId);
					}
					TreeNode otherAppNode = new TreeNode(cloudNodeId, tempAppNodeId, appNodeName, true);
					addNodeToList(addNodeList, otherAppNode);
				}
			}
			hasDoneEvents.add(hasSupplyOtherAppStr);
		}
	}
	
	private void updateParent(String id, String parentId) {
		this.parentMap.put(id, parentId);
	}
	
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// Events without a node id are ignored.
		if(e.getNodeId() == null) return;
		String nodeId = e.getNodeId().toString();
		TreeView tv = (TreeView) e.getSource();
		queryNode(nodeId, tv);
	}
	
}
