package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Fills the user permission trees and remembers node and parent mappings in the page cache. Keys
 * are derived from the dimension ids, so each id set has its own entry.
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
    /**
     * One fixed pool of four threads, shared by every instance of this class.
     */
    private static ThreadPool pool =ThreadPools.newFixedThreadPool("Permission_UserFuncPermTreeUtil_Pool",4);
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";
    private static final String BIZ_OBJ_APP_DS = "bizObjAppDS";
    
    private static final String ALLUSERAPP_ENT_DS = "allUserAppEntDS";
   
    private static final String ENTITY_DESIGN_DS = "entityDesignDS";
    private static final String FIELD_ENTAPP_ENTNUM = "entapp_entnum";
    private static final String FIELD_ENT_NUM = "ent_num";
    private static final String FIELD_ENTAPP_APPID = "entapp_appid";
    private static final String FIELD_ENT_ID = "ent_id";
    private static final String FIELD_BURF_FORMID = "burf_formid";
    private static final String CLOUD_APP_DS = "cloudAppDS";
  
    private static final String STR_ADD_NODES = "_addNodes_";
    private static final String STR_EXPAND = "_expand_";
   
    private static final String FIELD_PARENTID = "parentid";
    private static final String FIELD_FUNCPERM_ENTID = "funcperm_entid";
    private static final String FIELD_FUNCPERM_ENTNUM = "funcperm_entnum";
    private static final String FIELD_BURF_APPID = "burf_appid";
    private static final String FIELD_FUNCPERM_ID = "funcperm_id";
    private static final String FIELD_PERMITEML_NAME = "permiteml_name";
    private static final String FIELD_PERMITEM_NUM = "permitem_num";
    private static final String FIELD_PERMITEML_ID = "permiteml_id";
    private static final String FIELD_ENTD_ID = "entd_id";
    private static final String FIELD_ENTD_NUM = "entd_num";
    private static final String FIELD_APP_ID = "app_id";
    private static final String FIELD_APP_NUM = "app_num";
    private static final String FIELD_CLOUDL_ID = "cloudl_id";
    private static final String FIELD_CLOUDL_NAME = "cloudl_name";
    private static final String FIELD_APP_INDUSTRY = "app_industry";
    private static final String FIELD_APP_DEPLOY = "app_deploy";
    private static final String ENTITY_DS = "entityDS";
    private static final String PERM_ITEM_DS = "permItemDS";
    
    private static final String FIELD_ROLEPD_PERMITEMID = "rolepd_permitemid";
    private static final String FIELD_ROLEPD_ENTNUM = "rolepd_entnum";
    private static final String ORDER_BY_PERMITEML_ID_ASC = "permiteml_id asc";
    private static final String ORDER_BY_CLOUDL_ID_ASC = "cloudl_id asc";
    private static final String ORDER_BY_ENTD_NUM_ASC = "entd_num asc";
    private static final String ORDER_BY_APP_ID_ASC = "app_id asc";
    private static final String FIELD_DFP_PERMITEMID = "dfp_permitemid";
    private static final String FIELD_USERPD_PERMITEMID = "userpd_permitemid";
    private static final String FIELD_USERPD_ENTNUM = "userpd_entnum";
    private static final String FIELD_USERPD_APPID = "userpd_appid";
   
    //表单元数据中的字段
    private static final String ISSHOWNUM = "isShowNum";//是否显示编码字段
 
    private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);
   

    private TreeView[] userTreeViews = null;

    private TreeView funcPermTreeView = null;
    private TreeView fieldPermTreeView = null;
    private TreeView dataPermTreeView = null;
   
    private TreeView allFuncPermTreeView = null;

    private Map<String, List<String>> nodeMap = null;
    private Map<String, List<String>> addNodeMap = new HashMap<>(8);

    private Map<String, String> parentMap = null;
    private Map<String, String> addParentMap = new HashMap<>(8);

    private String scene = "";

    private Set<String> funcPermSet = new HashSet<>(8);

    private String mainObjId = "";

    public static final String SCENE_USERDIRECTASSIGNPERM = "userDirectAssignPerm";
    private Map<String, String> nodeIdAndNameMap = null;

    private Map<String, String> cloudIdAndNumMap = null;
    private Map<String, String> permIdAndNum = null;//功能点ID-功能点编码

    private Map<String, List<String>> appAndEntNumsBlackMap = new HashMap<>(8);
  
    private Map<String, String> appNodeNameMap = new HashMap<>(8);
   
    private Map<String, Object> blackMap = null;
  

    //构造函数标记，为true代表加载所有树，false代表加载禁用树
	private boolean enable = true;
    public final static String PGCACHE_NODEMAP = "nodeMap";
    public final static String PGCACHE_PARENTMAP = "parentMap";
    public final static String PGCACHE_NODEIDANDNAMEMAP = "nodeIdAndNameMap";
    public final static String PGCACHE_NODEIDANDNAMEMAP_FORBID = "nodeIdAndNameMapForbid";
    public final static String PGCACHE_APPNODENAMEMAP = "appNodeNameMap";
    /**
     * Separates a cache key from an org id; the map key prefixes already contain it.
     */
    public final static String DELIMITER = "$";

    public final static String BASESERVICE_BIZAPPID = "83bfebc8000037ac";

    public final static String NODESUFFIX_CLOUD = "#cloud";
    public final static String NODESUFFIX_APP = "#app";
    public final static String NODESUFFIX_ENTITY = "#entity";
    public final static String NODESUFFIX_PERMITEM = "#permItem";
    
    //黑名单
    private static final String CLOUD_BLACK = "cloudBlack";
    private static final String APP_BLACK = "appBlack";
    private static final String ENTITY_BLACK = "entityBlack";
    private static final String PERMISSION_BLACK = "permissionBlack";

    
  
   
    public static String getNAME_ASSIGNED() {
        return ResManager.loadKDString("已分配", "UserFuncPermTreeUtil_0", SYSTEM_TYPE, new Object[0]);
    }
  
    public final static String PGCACHE_NODEMAP_PREFIX = "nodeMap$";
    public final static String PGCACHE_PARENTMAP_PREFIX = "parentMap$";

    //用户在对应缓存key
    public final static String PGCACHE_USERFUNCPERM_INITIALED = "PageCache_UserFuncPerm_Initialed";
    //用户在对应禁用缓存Key
    public final static String PGCACHE_USERDISPERM_INITIALED = "PageCache_UserDisablePerm_Initialed";
    //角色在对应缓存Key
    public final static String PGCACHE_ROLEPERM_INITIALED = "PageCache_RolePerm_Initialed";
    //自定义在对应缓存Key
    public final static String PGCACHE_CUSTOMPERM_INITIALED = "PageCache_CustomPerm_Initialed";
    public static final String PGCACHE_PERMITEMIDNUMMAP = "pgCache_PermItemIdNumMap";
    
    

    private String nodeMapPgKey = "";
    private String parentMapPgKey = "";
    private String dimension = "";
  
    private PermPageCacheUtil permPageCacheUtil = null;
   
    private List<String> orgIds = null;

    private String orgId = "";
    
    // 应用编码
    private String appNum = null;
    private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
    private final static String SYS_CLOUD_APP = "SYS_CLOUD_APP";


    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds,String pAppNum,String pDimension, Long curorgId) {
		this(allFuncPermTreeView,userTreeViews,pOrgIds,pAppNum,pDimension,curorgId,true);
    }


    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds,String pAppNum,String pDimension, Long curorgId , boolean pEnable) {
        // The Long ids become a set of strings, so duplicate ids collapse. A null list throws
        // here.
        this(allFuncPermTreeView,userTreeViews,pOrgIds.stream().map(k->String.valueOf(k)).collect(Collectors.toSet()),pAppNum,pDimension,curorgId,pEnable);
    }



    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews,Set<String> pIds,String pAppNum,String pDimension, Long curorgId , boolean pEnable) {
    	this(allFuncPermTreeView,userTreeViews,pIds,pAppNum,pDimension,curorgId,pEnable,null);
    }

    /**
     * The arguments are packed into a map so this constructor and the map constructor share
     * constructByMap. The map keys must match the names read there.
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews,Set<String> pIds,String pAppNum,String pDimension, Long curorgId , boolean pEnable,Object[] customParam) {
    	Map<String, Object> paraMap=new HashMap<String,Object>(16);
    	paraMap.put("allFuncPermTreeView",allFuncPermTreeView);
    	paraMap.put("userTreeViews",userTreeViews);
    	paraMap.put("pIds",pIds);
    	paraMap.put("pAppNum",pAppNum);
    	paraMap.put("pDimension",pDimension);
    	paraMap.put("curorgId",curorgId);
    	paraMap.put("pEnable",pEnable);
    	paraMap.put("customParam",customParam);
    	constructByMap(paraMap);
    }
    
    
    public UserFuncPermTreeUtil(Map<String, Object> paraMap) {
    	constructByMap(paraMap);
    }
    
    
    @SuppressWarnings("unchecked")
	private void constructByMap(Map<String, Object> paraMap) {
    	TreeView allFuncPermTreeView = (TreeView) paraMap.get("allFuncPermTreeView");
    	TreeView[] userTreeViews = (TreeView[]) (TreeView[])paraMap.get("userTreeViews");
    	Set<String> pIds = (Set<String>)paraMap.get("pIds");
    	String pAppNum = (String) paraMap.get("pAppNum");
    	String pDimension = (String) paraMap.get("pDimension");
    	Long curorgId = (Long) paraMap.get("curorgId");
    	// "pEnable" must be present; unboxing a missing value throws.
    	boolean pEnable = (Boolean) paraMap.get("pEnable");
    	Object[] customParam = (Object[]) (Object[])paraMap.get("customParam");
    		
    	enable = pEnable;
        this.allFuncPermTreeView = allFuncPermTreeView;
        this.userTreeViews = userTreeViews;
        // Long.toString is never empty, so orgId is set whenever curorgId is non-null and stays ""
        // otherwise.
        if (null != curorgId && StringUtils.isNotEmpty(curorgId.toString())) {
            this.orgId = curorgId.toString();
        }
        // userTreeViews[0] is always the function tree. The field and data trees are set only when
        // exactly three views are passed, otherwise they stay null.
        this.funcPermTreeView = userTreeViews[0];
        if (userTreeViews.length == 3) {
            this.fieldPermTreeView = userTreeViews[1];
            this.dataPermTreeView = userTreeViews[2];
        }

        // pIds must not be null, because its size is read here before the check below; an empty
        // set makes the cache keys fall back to the function tree's key.
        orgIds = new ArrayList<>(pIds.size());
        orgIds.addAll(pIds);

		PermPageCacheUtil pPermPageCacheUtil = null;
		// customParam[0], when given, supplies a shared PermPageCacheUtil so several instances use
		// one cache. Otherwise a new one wraps the view's page cache.
		if (ArrayUtils.isNotEmpty(customParam)) {
			pPermPageCacheUtil = (PermPageCacheUtil) customParam[0];
		}
        if (pPermPageCacheUtil == null) {
        	IPageCache pageCache = (IPageCache)allFuncPermTreeView.getView().getService(IPageCache.class);
            permPageCacheUtil = new PermPageCacheUtil(pageCache);
		}else {
			permPageCacheUtil=pPermPageCacheUtil;
		}
        
        if (pIds != null && !pIds.isEmpty()) {
        	Set<Object> pIdsSet = pIds.stream().map(k->String.valueOf(k)).collect(Collectors.toSet());
            // The ids are sorted before joining, so the same set in any order maps to the same
            // cache entry. For example {"3","20"} gives "20_3" (string order), so the key becomes
            // "nodeMap$20_3".
            String strOrg = this.getStrDim(pIdsSet);
            nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + strOrg;
            parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + strOrg;
        }else{
            nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + userTreeViews[0].getKey();
            parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + userTreeViews[0].getKey();
        }

        nodeMap = getTreeCacheNodeMap(permPageCacheUtil, nodeMapPgKey, null);
        parentMap = getTreeCacheParentMap(permPageCacheUtil, parentMapPgKey, null);

		// 从缓存返回该字段映射关系
		String appNodeNameMapStr = permPageCacheUtil.get(PGCACHE_APPNODENAMEMAP);

		if (StringUtils.isNotEmpty(appNodeNameMapStr)) {
			appNodeNameMap = SerializationUtils.fromJsonString(appNodeNameMapStr, Map.class);
		}
        Map<String, String> pNodeIdAndNameMap = null;
		// customParam[1], when given, replaces the cached node id and name map; otherwise enable
		// picks the normal or the forbidden map.
		if (ArrayUtils.isNotEmpty(customParam) && customParam.length >= 2) {
			pNodeIdAndNameMap = (Map<String, String>) customParam[1];	
		}
		if (pNodeIdAndNameMap == null) {
			if (pEnable){
				nodeIdAndNameMap = this.getNodeIdAndNameMap(); 
			}else {
				nodeIdAndNameMap = this.getNodeIdAndNameMapForbid();
			}
		}else {
			nodeIdAndNameMap = pNodeIdAndNameMap;
		}

        this.appNum =  pAppNum;
        // A null dimension or one with no suitable type falls back to "DIM_ORG"; otherwise the
        // first suitable type is used.
        if (pDimension == null) {
			this.dimension = "DIM_ORG";
		}else {
			String[] suitableDimType =  PermCommonUtil.getSuitableDimType(pDimension);
			if(suitableDimType!=null && suitableDimType.length>0) {
				dimension = suitableDimType[0];
			}else {
				dimension = "DIM_ORG";
			}
        }

		String hasGetSysCloudApp = permPageCacheUtil.get("hasGetSysCloudApp");
		// The flag is set only when the system app list was actually queried. If the big object
		// already exists, the flag stays unset and this check repeats on later constructions
		// without querying again.
		if (StringUtils.isEmpty(hasGetSysCloudApp)) {
			String sysCloudApps = permPageCacheUtil.getBigObject(SYS_CLOUD_APP);
			if (StringUtils.isEmpty(sysCloudApps)) {
				permPageCacheUtil.putBigObject(SYS_CLOUD_APP, SerializationUtils.toJsonString(AdminSchemeHelper.queryAllSysApp(false, true)));
				permPageCacheUtil.put("hasGetSysCloudApp", "1");
			}
		}
    }
    
    /**
     * Only keys of the form "nodeMap$<id>" and "parentMap$<id>" are removed. A key built from
     * several ids, such as "nodeMap$20_3", is not matched by removing 20 and 3 separately.
     */
    public void removeDimFuncPageCache(Set<Object> dimIds) {
    	if(CollectionUtils.isEmpty(dimIds)) {
    		return;
    	}
    	List<String> keys = new ArrayList<>(dimIds.size());
    	String nodeMapPgKey = null;
        String parentMapPgKey = null;
    	for(Object dimId : dimIds) {
    		nodeMapPgKey = PGCACHE_NODEMAP_PREFIX  + dimId;
    		keys.add(nodeMapPgKey);
    		parentMapPgKey = PGCACHE_PARENTMAP_PREFIX  + dimId;
    		keys.add(parentMapPgKey);
    	}
    	permPageCacheUtil.removeBig(keys);
    }

    /* 获取当前维度key */
    private String getStrDim(Set<Object> dimIds) {
    	List<String> pIdsList = dimIds.stream().map(k->String.valueOf(k)).collect(Collectors.toList());
        Collections.sort(pIdsList);
        StringBuilder sbOrgId = new StringBuilder();

        for (int i = 0; i < pIdsList.size(); i++) {
            sbOrgId.append(pIdsList.get(i));
            if (i != pIdsList.size() - 1) {
                sbOrgId.append('_');
            }
        }
        return sbOrgId.toString();
    }

    public Map<String, List<String>> getNodeMap() {
        return this.nodeMap;
    }

    public Map<String, String> getParentMap() {
        return this.parentMap;
    }

    public Map<String, List<String>> getAddNodeMap() {
        return this.addNodeMap;
    }

    public void setAddNodeMap(Map<String, List<String>> addNodeMap) {
        this.addNodeMap = addNodeMap;
    }

    public Map<String, String> getAddParentMap() {
        return addParentMap;
    }

    public void setAddParentMap(Map<String, String> addParentMap) {
        this.addParentMap = addParentMap;
    }

    public int getParentMapSize() {
        if (this.parentMap == null) {
            return 0;
        }
        return this.parentMap.size();
    }

    public int getAddParentMapSize() {
        if (this.addParentMap == null) {
            return 0;
        }
        return this.addParentMap.size();
    }


    public static Map<String, String> getTreeCacheParentMap(PermPageCacheUtil pPermPageCacheUtil, String cacheKey,
        Long orgId) {
        Map<String, String> map = null;
        String mapPgKey = "";
        if (orgId == null || orgId == -1) {
            mapPgKey = cacheKey;
        }
        else {
            // A key that already contains "$" is used unchanged. Keys built from
            // PGCACHE_NODEMAP_PREFIX or PGCACHE_PARENTMAP_PREFIX therefore never get the org
            // suffix. A bare key "tree1" with orgId 5 becomes "tree1$5".
            if (!cacheKey.contains(DELIMITER))
                mapPgKey = cacheKey + DELIMITER + String.valueOf(orgId);
            else
                mapPgKey = cacheKey;
        }
        // A missing entry yields a new empty map that is not written back, so callers must store
        // it themselves for changes to persist.
        if (pPermPageCacheUtil.getBigObject(mapPgKey) == null) {
            map = new HashMap<>();
        } else {
            map = SerializationUtils.fromJsonString(pPermPageCacheUtil.getBigObject(mapPgKey), Map.class);
        }

        return map;
    }


    public static Map<String, List<String>> getTreeCacheNodeMap(PermPageCacheUtil pPermPageCacheUtil, String cacheKey,
        Long orgId) {
        Map<String, List<String>> map = null;
        String mapPgKey = "";
        if (orgId == null || orgId == -1) {
            mapPgKey = cacheKey;
        }
        else {
            if (!cacheKey.contains(DELIMITER))
                mapPgKey = cacheKey + DELIMITER + String.valueOf(orgId);
            else
                mapPgKey = cacheKey;
        }
        if (pPermPageCacheUtil.getBigObject(mapPgKey) == null) {
            map = new HashMap<>();
        } else {
            map = SerializationUtils.fromJsonString(pPermPageCacheUtil.getBigObject(mapPgKey), Map.class);
        }

        return map;
    }
    
    /**
     * enable chooses between the normal and the forbidden cache key, in the same way the
     * constructor chooses between the two private getters.
     */
    public Map<String, String> getNodeIdAndNameMap(PermPageCacheUtil pPermPageCacheUtil) {
    	String key = null;
    	if(enable){
    		key = PGCACHE_NODEIDANDNAMEMAP;
    	}else{
    		key = PGCACHE_NODEIDANDNAMEMAP_FORBID;
    	}
        Map<String, String> map = null;
        String nodeIdAndNameMap = pPermPageCacheUtil.get(key);
        // On a miss an empty map is written to the cache at once, so later reads find an entry
        // instead of an empty string.
        if (StringUtils.isEmpty(nodeIdAndNameMap)) {
            map = new HashMap<>();
            pPermPageCacheUtil.put(key,SerializationUtils.toJsonString(map));
        }
        else {
            map = SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
        }

        return map;
    }

    private final Map<String, String> getNodeIdAndNameMap() {
    	Map<String, String> map = null;
        String nodeIdAndNameMap = permPageCacheUtil.get(PGCACHE_NODEIDANDNAMEMAP);
        if (StringUtils.isEmpty(nodeIdAndNameMap)) {
            map = new HashMap<>();
            permPageCacheUtil.put(PGCACHE_NODEIDANDNAMEMAP,SerializationUtils.toJsonString(map));
        }
        else {
            map = SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
        }

        return map;
    }
    
    private final Map<String, String> getNodeIdAndNameMapForbid() {
    	Map<String, String> map = null;
        String nodeIdAndNameMap = permPageCacheUtil.get(PGCACHE_NODEIDANDNAMEMAP_FORBID);
        if (StringUtils.isEmpty(nodeIdAndNameMap)) {
            map = new HashMap<>();
            permPageCacheUtil.put(PGCACHE_NODEIDANDNAMEMAP_FORBID,SerializationUtils.toJsonString(map));
        }
        else {
            map = SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
        }

        return map;
    }
    
    /**
     * The id "root#FIRST" matches the node that findAllNeedExpandNode always expands.
     */
    public static TreeNode createRootNode() {
        TreeNode rootNode = new TreeNode("", "root#FIRST", getNAME_ASSIGNED(), false);
        return rootNode;
    }


    /**
     * Registers this instance on every non-null user tree so node query events reach it.
     */
    public void initListener() {
        for (TreeView userTreeView : userTreeViews) {
            if (userTreeView != null) {
                userTreeView.addTreeNodeQueryListener(this);
            }
        }
    }

    /**
     * 递归收集需要展开的树节点ID：叶子节点的父节点需要展开，最多递归5层
     * 
     * @param treeNode
     * @param needExpandNodeIds
     * @param recursiveLevel
     */
    private void recursiveCollectExpandNode(TreeNode treeNode, Set<String> needExpandNodeIds, int recursiveLevel) {
        final int maxLevel = 5;

        // The level is incremented before the check, so at most five levels below each added node
        // are visited and anything deeper is ignored.
        if (++recursiveLevel > maxLevel) {
            return;
        }
        if (treeNode == null || StringUtils.isEmpty(treeNode.getId())) {
            return;
        }
        List<TreeNode> childrenNodes = treeNode.getChildren();
        if (null != childrenNodes && !childrenNodes.isEmpty()) {
            for (TreeNode childNode : childrenNodes) {
                recursiveCollectExpandNode(childNode, needExpandNodeIds, recursiveLevel);
            }
        }
        else {
            // A leaf contributes its parent's id, not its own, so the branch holding it gets
            // expanded. A top-level leaf adds its own parent id.
            needExpandNodeIds.add(treeNode.getParentid());
        }
    }

    private List<String> findAllNeedExpandNode(List<TreeNode> addNodeList) {
        Set<String> needExpandNodeIds = new HashSet<>(8);
        for (TreeNode treeNode : addNodeList) {
            int recursiveLevel = 0;
            recursiveCollectExpandNode(treeNode, needExpandNodeIds, recursiveLevel);
        }
        // The root is always expanded, even when no node was added.
        needExpandNodeIds.add("root#FIRST");
        List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
        // 按节点层级由浅到深排序
        needExpandNodeIdList.sort(new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                int l1 = PermTreeUtil.getTreeNodeLevel(s1);
                int l2 = PermTreeUtil.getTreeNodeLevel(s2);
                return l1 - l2;
            }
        });

        return needExpandNodeIdList;
    }

    private void addNodeToFuncTree(TreeView tvForSingleShow, List<TreeNode> addNodeList,
        Set<String> hasDoneTreeViewEvents) {
        // Only the function tree is handled here; any other target tree returns at once, with no
        // add and no expand.
        if (tvForSingleShow == null || tvForSingleShow == funcPermTreeView) {
            int addNodeListSize = addNodeList.size();

            if (addNodeListSize > 0) {
                List<String> nodeIds = new ArrayList<>(addNodeListSize);
                for (TreeNode treeNode : addNodeList) {
                    nodeIds.add(treeNode.getId());
                }
                // 避免出现tree节点重复的客户端错误要先删除
                String delNodesEventStr = funcPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
                // hasDoneTreeViewEvents records each delete, add and expand by tree key plus list
                // contents, so a repeated identical call within one event pass is not sent to the
                // client twice.
                if (hasDoneTreeViewEvents.add(delNodesEventStr)) {
                    funcPermTreeView.deleteNodes(nodeIds);
                }

                // 添加功能权限树节点
                String addNodesEventStr = funcPermTreeView.getKey() + STR_ADD_NODES + addNodeList;
                if (hasDoneTreeViewEvents.add(addNodesEventStr)) {
                    funcPermTreeView.addNodes(addNodeList);
                }
            }
        }else {
        	return;
        }

        // Expansion still runs when addNodeList is empty; then only the root is expanded.
        List<String> needExpandNodeIdList = findAllNeedExpandNode(addNodeList);
        String expandEventStr = funcPermTreeView.getKey() + STR_EXPAND + needExpandNodeIdList;
        if (!hasDoneTreeViewEvents.contains(expandEventStr)) {
            for (String nodeId : needExpandNodeIdList) {
                funcPermTreeView.expand(nodeId);
            }
            hasDoneTreeViewEvents.add(expandEventStr);
        }
    }


    
}
