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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.Arrays;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import com.alibaba.fastjson.JSON;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import kd.bos.algo.Row;
import kd.bos.dlock.DLock;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IndustryHelper;
import kd.bos.permission.cache.util.SqlUtil;
import java.util.Objects;
import kd.bos.entity.AppInfo;
import kd.bos.form.FormConfig;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import java.text.Collator;
import java.util.Collection;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import java.sql.ResultSet;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.model.perm.req.UserDirectPermReq;

/**
 * Listens for lazy child queries from every tree registered in initListener and answers them from
 * nodeMap. An instance holds page-level state read in the constructor and written back by
 * updateCache. batchAddOrgsPermCache builds a separate instance per organization inside its worker
 * threads instead of sharing this one's maps.
 */
@SuppressWarnings("unchecked")
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
	
	/**
	 * Fixed pool of four threads shared by all instances. Only batchAddOrgsPermCache submits to
	 * it, one task per organization batch, so at most four batches load at once across the JVM.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UserFuncPermTreeUtil_Pool", 4);
    /**
     * Resource project passed to ResManager.loadKDString for the localized strings used here.
     */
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
	
	/**
	 * 直接访问的权限树，用来查找是否已经构建过数据。
	 */
	private TreeView[] userTreeViews = null;

    /**
     * Always the first entry of userTreeViews. The field and data views are assigned only when
     * exactly three views are passed, so with one or two views both stay null; initialTreeView and
     * loadRolePermFromDB use the field view without a null test and need the three-view form.
     */
    private TreeView funcPermTreeView = null;
    private TreeView fieldPermTreeView = null;
    private TreeView dataPermTreeView = null;
	
	
	// 界面的树
	private TreeView allFuncPermTreeView = null;	// 界面左侧树控件
	/**
	 * Maps a parent node id to the ids of its children on the user tree, e.g. "root#FIRST" to
	 * ["c1#cloud"] and "c1#cloud" to ["A1#app"]; queryDataBySQL never makes item ids keys because
	 * items have no children. The constructor restores it from the page cache under nodeMapPgKey,
	 * and updateCache writes it back, so a change not followed by updateCache is gone on the next
	 * request.
	 */
	private Map<String, List<String>> nodeMap = null;
	
	/*
	 * 新增的父子关系：key:id，value:其下的所有子节点。
	 */
	private Map<String, List<String>> addNodeMap = new HashMap<>(8);
	/**
	 * Maps each child to its parent for every node loaded into the tree. Entries whose value is
	 * "root#FIRST" are the cloud nodes from which refreshTreeByParentMap and the load methods
	 * rebuild the views, and the search methods scan its "#entity" keys to find matches.
	 */
	private Map<String, String> parentMap = null;	// 记录所有添加过的node，key:nodeid---value:parentid
	
	/**
	 * 新增的上下级关系：key:id,value:父节点。
	 */
	private Map<String, String> addParentMap = new HashMap<>(8);
	/**
	 * Compared with SCENE_USERDIRECTASSIGNPERM by isDirectAssignPermScene. It stays empty unless
	 * setScene is called, and while empty the org-prefixed function permission bookkeeping is
	 * skipped.
	 */
	private String scene = "";	// 记录当前树数据加载的场景

     /**
      * In the direct-assignment scene, queryDataBySQL fills this with "appId|entNum|permItemId"
      * strings. addFuncPermNode prefixes each one with every org id before merging them into the
      * cached set.
      */
     private Set<String> funcPermSet = new HashSet<String>(8);

    /**
     * Id of the user being assigned, parsed with Long.parseLong when the cached set has to be
     * reloaded. While it is empty, getTreeCachedFuncPermSet returns an empty set and
     * setTreeCachedFuncPermSet writes nothing.
     */
    private String mainObjId = "";

    public static final String SCENE_USERDIRECTASSIGNPERM = "userDirectAssignPerm";

    /**
     * node节点 与 界面显示值的对应关系：云/用户组/标准功能/插件/权限项 的id或者num与name
     */
    private Map<String, String> nodeIdAndNameMap = null;

    /**
     * node节点 与 界面显示值的对应关系：云Id与编码
     */
    private Map<String, String> cloudIdAndNumMap = null;

    /**
     * node节点 与 界面显示值的对应关系：权限项id与编码
     */
    private Map<String, String> permIdAndNum = null;
	
	/**
	 * 应用与实体集合的黑名单。key:分组应用，值为实体集合。
	 */
	private Map<String, List<String>> appAndEntNumsBlackMap = new HashMap<>(8);
	/**
	 * Maps an app node id to the label used when codes are shown: "name(number)", with an industry
	 * suffix after the name when one applies. queryDataBySQL fills it, the constructor restores it
	 * from PGCACHE_APPNODENAMEMAP, and updateCache saves it.
	 */
	private Map<String, String> appNodeNameMap = new HashMap<>(8);
	
	/**
	 * 权限黑名单，键：实体黑名单、权限项黑名单、应用黑名单和云黑名单
	 */
	private Map<String, Object> blackMap = null;
  

    //构造函数标记，为true代表加载所有树，false代表加载禁用树
	private boolean enable = true;
    public final static String PGCACHE_NODEMAP = "nodeMap";
    public final static String PGCACHE_PARENTMAP = "parentMap";
    /**
     * Keys for the name map. updateCache writes to the first when enable is true and to the
     * forbidden key otherwise, so trees of enabled and disabled permissions keep their names
     * apart.
     */
    public final static String PGCACHE_NODEIDANDNAMEMAP = "nodeIdAndNameMap";
    public final static String PGCACHE_NODEIDANDNAMEMAP_FORBID = "nodeIdAndNameMapForbid";
    public final static String PGCACHE_APPNODENAMEMAP = "appNodeNameMap";
    /**
     * Separator that getTreeCacheNodeMap and getTreeCacheParentMap insert between a cache key and
     * an org id, as in "nodeMap$100". A key that already contains it is taken as already carrying
     * an id.
     */
    public final static String DELIMITER = "$";

    public final static String BASESERVICE_BIZAPPID = "83bfebc8000037ac";

    /**
     * Type suffixes that end every node id. Code finds a node's level with endsWith or by slicing
     * from the first '#', so ids must hold no other '#'.
     */
    public final static String NODESUFFIX_CLOUD = "#cloud";
    public final static String NODESUFFIX_APP = "#app";
    public final static String NODESUFFIX_ENTITY = "#entity";
    public final static String NODESUFFIX_PERMITEM = "#permItem";
    
    //黑名单
    private static final String CLOUD_BLACK = "cloudBlack";
    /**
     * Keys into blackMap as returned by PermCommonUtil.getImpleConfigBlack. As cast in
     * queryDataBySQL, the cloud and app blacklists are sets of ids, the entity blacklist maps an
     * app id to entity numbers, and the permission blacklist maps an app id to an entity number to
     * item ids.
     */
    private static final String APP_BLACK = "appBlack";
    private static final String ENTITY_BLACK = "entityBlack";
    private static final String PERMISSION_BLACK = "permissionBlack";

    
  
   
    /**
     * Returns the localized "assigned" label used as the root node's text. It is looked up on
     * every call, so it follows the current request's language.
     */
    public static String getNAME_ASSIGNED() {
        return ResManager.loadKDString("已分配", "UserFuncPermTreeUtil_0", SYSTEM_TYPE, new Object[0]);
    }
  
    /**
     * Prefixes joined with the dimension key from getStrDim, as in "nodeMap$100_200".
     * removeDimFuncPageCache and wrapDirectPerTreeAfterFirst build the same form for single ids.
     */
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
    /**
     * Key of the JSON map from permission item id to item number. getPermItemInfoMap reads it, and
     * it is rewritten after each queryDataBySQL pass.
     */
    public static final String PGCACHE_PERMITEMIDNUMMAP = "pgCache_PermItemIdNumMap";
    
    

    /**
     * Set once in the constructor from the dimension ids, so every instance built for the same id
     * set reads and writes the same tree maps.
     */
    private String nodeMapPgKey = "";
    private String parentMapPgKey = "";
	
	/**
	 * 当前树维度。
	 */
	private String dimension = "";

    /**
     * 具体缓存数据工具类
     */
    private PermPageCacheUtil permPageCacheUtil = null;
	
	/**
	 * 直接访问待构建登陆缓存的组织id集合。
	 */
	private List<String> orgIds = null;
	
	/**
	 * 直接访问待构建登陆缓存的当前组织
	 */
	private String orgId = "";
    
    // 应用编码
    private String appNum = null;
    /**
     * Name of the entry that getIfSkipMap adds to a map restored from the cache, marking where the
     * map came from.
     */
    private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
    /**
     * Big-object key under which the constructor stores the system app list once per page.
     */
    private final static String SYS_CLOUD_APP = "SYS_CLOUD_APP";


    /**
     * Short form that sets enable to true.
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds,String pAppNum,String pDimension, Long curorgId) {
		this(allFuncPermTreeView,userTreeViews,pOrgIds,pAppNum,pDimension,curorgId,true);
    }


    /**
     * Converts the Long org ids to strings; pOrgIds must not be null.
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds,String pAppNum,String pDimension, Long curorgId , boolean pEnable) {
        this(allFuncPermTreeView,userTreeViews,pOrgIds.stream().map(k->String.valueOf(k)).collect(Collectors.toSet()),pAppNum,pDimension,curorgId,pEnable);
    }



    /**
     * Passes no custom parameters, so the page-cache helper and the name map come from the view's
     * page.
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews,Set<String> pIds,String pAppNum,String pDimension, Long curorgId , boolean pEnable) {
    	this(allFuncPermTreeView,userTreeViews,pIds,pAppNum,pDimension,curorgId,pEnable,null);
    }

    /**
     * Packs the arguments into a map so that constructByMap is the single initialization path,
     * shared with the map constructor that the batch workers use.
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
    
    
    /**
     * Expects the keys allFuncPermTreeView, userTreeViews, pIds, pAppNum, pDimension, curorgId,
     * pEnable and customParam. pEnable is unboxed and userTreeViews and pIds are dereferenced, so
     * those three must be present.
     */
    public UserFuncPermTreeUtil(Map<String, Object> paraMap) {
    	constructByMap(paraMap);
    }
    
    
    /**
     * Reads the arguments and picks the page-cache helper, then derives the cache keys from the
     * dimension ids. It restores nodeMap, parentMap, appNodeNameMap and the name map from the
     * cache, normalizes the dimension, and caches the system app list once per page. Every later
     * method relies on nodeMapPgKey and parentMapPgKey being set here.
     */
    @SuppressWarnings("unchecked")
	private void constructByMap(Map<String, Object> paraMap) {
    	TreeView allFuncPermTreeView = (TreeView) paraMap.get("allFuncPermTreeView");
    	TreeView[] userTreeViews = (TreeView[]) (TreeView[])paraMap.get("userTreeViews");
    	Set<String> pIds = (Set<String>)paraMap.get("pIds");
    	String pAppNum = (String) paraMap.get("pAppNum");
    	String pDimension = (String) paraMap.get("pDimension");
    	Long curorgId = (Long) paraMap.get("curorgId");
    	boolean pEnable = (Boolean) paraMap.get("pEnable");
    	Object[] customParam = (Object[]) (Object[])paraMap.get("customParam");
    		
    	enable = pEnable;
        this.allFuncPermTreeView = allFuncPermTreeView;
        this.userTreeViews = userTreeViews;
        // A curorgId of -1 becomes the string "-1". queryNode treats that value like having no org
        // when it picks the cache key for configured entities.
        if (null != curorgId && StringUtils.isNotEmpty(curorgId.toString())) {
            this.orgId = curorgId.toString();
        }
        this.funcPermTreeView = userTreeViews[0];
        // Any other array length leaves the field and data views null.
        if (userTreeViews.length == 3) {
            this.fieldPermTreeView = userTreeViews[1];
            this.dataPermTreeView = userTreeViews[2];
        }

        // orgIds keeps every dimension id as a string; addFuncPermNode, removeFuncPermNode and
        // batchAddOrgsPermCache iterate over it.
        orgIds = new ArrayList<>(pIds.size());
        orgIds.addAll(pIds);

		PermPageCacheUtil pPermPageCacheUtil = null;
		// customParam[0] lets a caller pass its own PermPageCacheUtil. Without it, one is built
		// over the page cache of the left-hand view.
		if (ArrayUtils.isNotEmpty(customParam)) {
			pPermPageCacheUtil = (PermPageCacheUtil) customParam[0];
		}
        if (pPermPageCacheUtil == null) {
        	IPageCache pageCache = (IPageCache)allFuncPermTreeView.getView().getService(IPageCache.class);
            permPageCacheUtil = new PermPageCacheUtil(pageCache);
		}else {
			permPageCacheUtil=pPermPageCacheUtil;
		}
        
        // The ids sort as strings before joining. For example, {"300","100","200"} gives
        // "100_200_300", hence the keys "nodeMap$100_200_300" and "parentMap$100_200_300"; string
        // order puts "1000" before "200". With no ids, the first view's key names the maps
        // instead.
        if (pIds != null && !pIds.isEmpty()) {
        	Set<Object> pIdsSet = pIds.stream().map(k->String.valueOf(k)).collect(Collectors.toSet());
            String strOrg = this.getStrDim(pIdsSet);
            nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + strOrg;
            parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + strOrg;
        }else{
            nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + userTreeViews[0].getKey();
            parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + userTreeViews[0].getKey();
        }

        // A null orgId means the key is used unchanged, and an absent cache entry yields a new
        // empty map.
        nodeMap = getTreeCacheNodeMap(permPageCacheUtil, nodeMapPgKey, null);
        parentMap = getTreeCacheParentMap(permPageCacheUtil, parentMapPgKey, null);

		// 从缓存返回该字段映射关系
		String appNodeNameMapStr = permPageCacheUtil.get(PGCACHE_APPNODENAMEMAP);

		if (StringUtils.isNotEmpty(appNodeNameMapStr)) {
			appNodeNameMap = SerializationUtils.fromJsonString(appNodeNameMapStr, Map.class);
		}
        Map<String, String> pNodeIdAndNameMap = null;
		// When given, customParam[1] supplies a name map shared with the caller, used in place of
		// the cached one.
		if (ArrayUtils.isNotEmpty(customParam) && customParam.length >= 2) {
			pNodeIdAndNameMap = (Map<String, String>) customParam[1];	
		}
		if (pNodeIdAndNameMap == null) {
			// enable picks the cache entry, so disabled-permission trees keep their names apart
			// from enabled ones.
			if (pEnable){
				nodeIdAndNameMap = this.getNodeIdAndNameMap(); 
			}else {
				nodeIdAndNameMap = this.getNodeIdAndNameMapForbid();
			}
		}else {
			nodeIdAndNameMap = pNodeIdAndNameMap;
		}

        this.appNum =  pAppNum;
        // A null dimension falls back to "DIM_ORG". Otherwise the first element of
        // PermCommonUtil.getSuitableDimType is kept, and loadUserPermFromDB later uses the second
        // element of the same call as its database filter.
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

		// The "1" flag avoids re-reading the big object on later constructions. It is written only
		// together with the list, so it stays unset when the list was already cached.
		String hasGetSysCloudApp = permPageCacheUtil.get("hasGetSysCloudApp");
		if (StringUtils.isEmpty(hasGetSysCloudApp)) {
			String sysCloudApps = permPageCacheUtil.getBigObject(SYS_CLOUD_APP);
			if (StringUtils.isEmpty(sysCloudApps)) {
				permPageCacheUtil.putBigObject(SYS_CLOUD_APP, SerializationUtils.toJsonString(AdminSchemeHelper.queryAllSysApp(false, true)));
				permPageCacheUtil.put("hasGetSysCloudApp", "1");
			}
		}
    }
    
    /**
     * Removes both big-object entries for each id; for example, id 100 removes "nodeMap$100" and
     * "parentMap$100". Keys built from several ids, such as "nodeMap$100_200", are not matched,
     * and null or empty input does nothing.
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
    	// Joins the ids in ascending string order with '_', so the same set always gives the same
    	// key whatever its iteration order; for example, {"2","1"} gives "1_2".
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

    /**
     * Returns the live map, so a caller's changes become part of this tree and are saved by the
     * next updateCache.
     */
    public Map<String, List<String>> getNodeMap() {
        return this.nodeMap;
    }

    public Map<String, String> getParentMap() {
        return this.parentMap;
    }

    public Map<String, List<String>> getAddNodeMap() {
        return this.addNodeMap;
    }

    /**
     * Replaces the map that queryDataBySQL writes into. batchAddOrgsPermCache later merges
     * whatever it holds into each org's cached maps.
     */
    public void setAddNodeMap(Map<String, List<String>> addNodeMap) {
        this.addNodeMap = addNodeMap;
    }

    public Map<String, String> getAddParentMap() {
        return addParentMap;
    }

    public void setAddParentMap(Map<String, String> addParentMap) {
        this.addParentMap = addParentMap;
    }

    /**
     * Returns zero when the map is null.
     */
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


    /**
     * Resolves the key, then parses the JSON map. For example, key "parentMap" with orgId 5 reads
     * "parentMap$5"; "parentMap$5" with orgId 7 stays "parentMap$5" because it already holds the
     * delimiter; with orgId null or -1 the key is read as given. An absent entry yields an empty
     * HashMap, not null.
     */
    public static Map<String, String> getTreeCacheParentMap(PermPageCacheUtil pPermPageCacheUtil, String cacheKey,
        Long orgId) {
        Map<String, String> map = null;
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
     * Uses the same key rules as getTreeCacheParentMap. The child lists come back as whatever list
     * type the JSON reader builds, and an absent entry yields an empty HashMap.
     */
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
     * Unlike the private readers, this one takes the helper from the caller and picks the key from
     * enable. When nothing is cached it writes "{}" first, so later reads find an entry.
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
        if (StringUtils.isEmpty(nodeIdAndNameMap)) {
            map = new HashMap<>();
            pPermPageCacheUtil.put(key,SerializationUtils.toJsonString(map));
        }
        else {
            map = SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
        }

        return map;
    }

    /**
     * Fixed to the enabled-tree key; when no map exists, an empty one is written to the cache at
     * once.
     */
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
    
    /**
     * Same as the enabled-tree reader, but under the forbidden-tree key.
     */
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
     * Every cloud node is added under the id "root#FIRST", and removeFuncPermNode and the expand
     * calls refer to it by that literal. Each call returns a new node, so each view holds its own.
     */
    public static TreeNode createRootNode() {
        TreeNode rootNode = new TreeNode("", "root#FIRST", getNAME_ASSIGNED(), false);
        return rootNode;
    }


    /**
     * Must run once after construction, or lazy expansion in the user trees never reaches
     * queryNode. Null entries of userTreeViews are skipped.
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
        // The counter is raised before the check, so depths 1 to 5 are visited, and each leaf
        // reached adds its parent id. For example, a cloud with an app, entity and item below
        // yields the entity id from the item at depth 4, while a leaf at depth 6 adds nothing.
        final int maxLevel = 5;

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
            needExpandNodeIds.add(treeNode.getParentid());
        }
    }

    /**
     * Each top-level node starts at depth 0 and "root#FIRST" is always added. The list is sorted
     * shallow-first by PermTreeUtil.getTreeNodeLevel, so parents are expanded before their
     * children.
     */
    private List<String> findAllNeedExpandNode(List<TreeNode> addNodeList) {
        Set<String> needExpandNodeIds = new HashSet<>(8);
        for (TreeNode treeNode : addNodeList) {
            int recursiveLevel = 0;
            recursiveCollectExpandNode(treeNode, needExpandNodeIds, recursiveLevel);
        }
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

    /**
     * Acts only when no single tree is targeted or the target is the function tree. Nodes are
     * deleted before being added, so re-adding ids already on the client does not duplicate them.
     * Every client call is recorded in hasDoneTreeViewEvents, so an identical call within one
     * request is sent once.
     */
    private void addNodeToFuncTree(TreeView tvForSingleShow, List<TreeNode> addNodeList,
        Set<String> hasDoneTreeViewEvents) {
        if (tvForSingleShow == null || tvForSingleShow == funcPermTreeView) {
            int addNodeListSize = addNodeList.size();

            if (addNodeListSize > 0) {
                List<String> nodeIds = new ArrayList<>(addNodeListSize);
                for (TreeNode treeNode : addNodeList) {
                    nodeIds.add(treeNode.getId());
                }
                // 避免出现tree节点重复的客户端错误要先删除
                String delNodesEventStr = funcPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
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

        // Expansion runs even for an empty list; in that case only the root is expanded.
        List<String> needExpandNodeIdList = findAllNeedExpandNode(addNodeList);
        String expandEventStr = funcPermTreeView.getKey() + STR_EXPAND + needExpandNodeIdList;
        if (!hasDoneTreeViewEvents.contains(expandEventStr)) {
            for (String nodeId : needExpandNodeIdList) {
                funcPermTreeView.expand(nodeId);
            }
            hasDoneTreeViewEvents.add(expandEventStr);
        }
    }


    

    /**
     * 递归去除子节点中的权限节点
     *
     * @param tn 树节点对象
     * @param recursiveLevel 递归层级，防止溢出
     */
    private void recursiveDelPermItemNode(TreeNode tn, int recursiveLevel) {
        // Field and data trees stop at entities, so item children are stripped from the copies
        // sent to them. An entity left without children gets null rather than an empty list, and
        // recursion stops at depth 5.
        int maxRecursiveLevel = 5;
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
        // The iterator's remove allows items to be deleted while the list is being walked.
        Iterator<TreeNode> iterator = childrenNodes.iterator();
        while (iterator.hasNext()) {
            TreeNode childNode = iterator.next();
            if (childNode == null || StringUtils.isEmpty(childNode.getId())) {
                continue;
            }
            if (childNode.getId().endsWith("#permItem")) {
                iterator.remove();
            } else {
                recursiveDelPermItemNode(childNode, recursiveLevel);
            }
        }
        // Checked again after removal, since the loop may have emptied the list.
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
        // Returns when another tree is targeted. Each node is copied with
        // PermTreeUtil.copyNewTreeNode before pruning, so the node objects sent to the function
        // tree are not trimmed; top-level item nodes are dropped and top-level entity nodes lose
        // their children.
        if (null != tvForSingleShow && tvForSingleShow != fieldPermTreeView) {
            return;
        }
        int addNodeListSize = addNodeList.size();
        // 将添加的节点中的权限项去除
        List<TreeNode> newAddNodeList = new ArrayList<>(addNodeListSize);
        for (TreeNode addNode : addNodeList) {
            TreeNode newAddNode =  PermTreeUtil.copyNewTreeNode(addNode);
            String addNodeId = addNode.getId();
            if (addNodeId.contains("#permItem")) {
                //把权限项过滤出来
                continue;
            }
            if (addNodeId.contains("#entity")) {
                newAddNode.setChildren(null);
            }
            recursiveDelPermItemNode(newAddNode, 0);
            newAddNodeList.add(newAddNode);
        }
        // The whole delete-and-add step is skipped once the same add event is recorded.
        String addNodesEvtInfo = fieldPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
        if (!hasDoneTreeViewEvents.contains(addNodesEvtInfo)) {
            int newAddNodeListCount = newAddNodeList.size();
            if (newAddNodeListCount > 0) {
                List<String> nodeIds = new ArrayList<>(newAddNodeListCount);
                for (TreeNode treeNode : newAddNodeList) {
                    nodeIds.add(treeNode.getId());
                }
                String delNodesEventStr = fieldPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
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
        // The expand ids come from the unpruned list, so they include the entity ids reached
        // through item leaves.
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
        // Returns when the data view was not supplied or another tree is targeted, then prunes
        // copies exactly as for the field tree.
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
                if (ifListLikeTree) {
                    // List-like mode sends the nodes one at a time and deletes only the last id
                    // before re-adding it; otherwise one batched add is sent with no delete.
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
            // Marked done even when nothing was sent, so an empty add is not attempted again.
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
            // Part of userTreeAddNode: the merged list goes to all three trees in turn. Each tree
            // method returns early unless tvForSingleShow is null or equals its view, so a lazy
            // query from one tree updates only that tree; only the field and data views are tested
            // for null here.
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
        // Buckets nodes by suffix, then nests them bottom-up: items into entities, entities into
        // apps, apps into clouds. A node whose parent is not in the same batch stays top-level,
        // and ids with no known suffix are dropped. For example, [cloud C, app A under C, entity E
        // under A, item P under E] returns [C] holding the chain, while [E, P] alone returns [E]
        // holding P.
        List<TreeNode> resultList = new ArrayList<>();
        Map<String, TreeNode> cloudNodeMap = new LinkedHashMap<>(8);
        Map<String, TreeNode> appNodeMap = new LinkedHashMap<>(8);
        Map<String, TreeNode> entityNodeMap = new LinkedHashMap<>(8);
        Map<String, TreeNode> permItemNodeMap = new LinkedHashMap<>(8);
        // A later node with the same id replaces the earlier one in its bucket but keeps the
        // earlier one's position.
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
        // Moved children are removed from curNodeMap, so they are not returned a second time at
        // top level. They are appended after any children the parent already holds.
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
        // The function view gets the given node, and the field and data views each get their own
        // copy, chosen by view key. A view whose key matches none of the four names receives
        // whichever node the previous iteration selected, starting with the given one. Each view
        // then expands its root.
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
        // A null or empty selection does nothing. Otherwise the selected subtrees are cut out of
        // nodeMap and parentMap and removed from every view, or every view is reset to a bare root
        // if the root was selected. The cache is then saved, and in the direct-assignment scene
        // the removed org-prefixed function permissions are subtracted from the cached set.
        if (selectedNodes == null || selectedNodes.size() == 0) {
            return;
        }
        String isSearchMode = permPageCacheUtil.get("isUserFuncPermTreeSearchMode");
        List<String> nodeIds = new ArrayList<>(selectedNodes.size());
        List<String> entityNodeIds = new ArrayList<>();
        boolean isContainRoot = false;
        // In search mode, checked cloud and app nodes are not removed from the maps. An entity is
        // also not removed when one of its items is checked too, so only those items go; for
        // example, checking entity E with its item P removes P and keeps E and its other items in
        // the maps.
        boolean isInSearch = "true".equals(isSearchMode);
        // 处理搜索的节点信息
        if (isInSearch) {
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
        // Collects the org-prefixed strings of every removed permission; they are subtracted from
        // the cached set at the end.
        Set<String> treeNeedDelFunPermSet = new HashSet<>(8);
        for (Map<String, Object> selectNode : selectedNodes) {
            String id = selectNode.get("id").toString();
            ids.add(id);
            if (id.equals("root#FIRST")) {
                isContainRoot = true;
            }
            // 处理搜索模式下,选中的节点id(不包含节点,或者为实体节点)
            if (isInSearch && (!nodeIds.contains(id) || entityNodeIds.contains(id))) {
                continue;
            }
            String parentId = selectNode.get("parentid").toString();
            // Nodes with children are removed with their whole subtree. A leaf item in the
            // direct-assignment scene is not a key, so its string is built here.
            // PermItemHelper.getAEPFromPermItemNode takes app, entity number and item id from the
            // node id, giving "org|app|entNum|item" for each org, such as "100|app|entNum|item"
            // and "200|app|entNum|item" for orgs 100 and 200.
            if (nodeMap.containsKey(id)) {
                recursionDel(id, nodeMap, parentMap, treeNeedDelFunPermSet);
            } else if (isDirectAssignPermScene() && id.contains("permItem")) {
                Map<String, String> aepMap = PermItemHelper.getAEPFromPermItemNode(id);
                StringBuilder funcPerm = jointAppIdEntNumPermItemId(aepMap.get("entNum"), aepMap.get("appId"), aepMap.get("permItemId"));
                for (String dimId : this.getOrgIds()) {
                    treeNeedDelFunPermSet.add(dimId + "|" + funcPerm);
                }
            }
            // Also detaches the node from its parent's child list, so lazy expansion no longer
            // returns it.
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
                // When the root is among the selected nodes, each view is cleared and a fresh root
                // is put back.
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
            // The cached set minus the removed strings, written back under the scene and user key.
            Set<String> treeCachedFuncPermSet = getTreeCachedFuncPermSet(permPageCacheUtil);
            List<String> afterDelFuncPermSet = ListUtil.removeAll(new LinkedList<>(treeCachedFuncPermSet), new LinkedList<>(treeNeedDelFunPermSet));
            setTreeCachedFuncPermSet(permPageCacheUtil, new HashSet<>(afterDelFuncPermSet));
        }
    }

    /**
     * 清空树
     */
    public void clearAllTreeNode(TreeView... tvs) {
        // Null or empty varargs do nothing. Each listed view loses all its nodes, root included.
        if (ArrayUtils.isEmpty(tvs)) {
            return;
        }
        for (TreeView tv : tvs) {
            tv.deleteAllNodes();
        }
    }

    /**
     * Works depth-first: each child's subtree is removed before the child itself, and the node's
     * own entries go last. Ids without a child list end the recursion, which covers items, since
     * they never own one. In the direct-assignment scene, each item reached adds one org-prefixed
     * string per org to treeNeedDelFunPermSet.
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
                        treeNeedDelFunPermSet.add(dimId + "|" + funcPerm);
                    }
                }
            }
        }
        pNodeMap.remove(id);
        pParentMap.remove(id);
    }

    private void appendUserType(StringBuilder sb) {
        // Adds a user-type condition that combines the types configured for appNum with the type
        // of the user being assigned. For example, app types "1" and user type "2" give "1,2", and
        // the clause matches fusertype equal to "1" or starting "1,", ending ",1" or containing
        // ",1,", then the same for "2". An app-type list with an empty user type leaves a trailing
        // comma, which split drops. With no types at all, nothing is appended.
        String userTypes = AllFuncPermTreeUtil.getUserTypesByAppNum(appNum);
        String userIdStr = permPageCacheUtil.get("to_be_assigned_user_id");
        String toBeAssignUser_Types = "";
        if(StringUtils.isNotEmpty(userIdStr)){
            // The user id is read from the page cache and the user type loaded by id; an unknown
            // user adds no type.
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
                sb.append(" app.fusertype = '").append(userType).append("' ")
                        .append(" or app.fusertype like '").append(userType).append(",%' ")
                        .append(" or app.fusertype like '%,").append(userType).append("' ")
                        .append(" or app.fusertype like '%,").append(userType).append(",%' ");

            }
            sb.append(')');
        }
    }
     
    
 	
 	/**
 	 * Copies the nodes checked in the left-hand tree into the user trees. It narrows the app
 	 * range, reduces the selection so each subtree is loaded once, and queries every deployed
 	 * app's entities and items into one DataSet sorted by cloud, app, entity and item. Copies of
 	 * that set, filtered by the selected clouds, apps, entities and items, fill the maps; then the
 	 * direct-assignment cache is updated, addRightTreeNode shows the selection and the maps are
 	 * saved. filterAppId narrows the range only when an admin range is cached.
 	 */
 	public void addFuncPermNode(String filterAppId) {		
 		//选中的当前应用的Id
 		List<String> filterAppIds = new ArrayList<String>(8);
 		List<String> customFilterAppNums=new ArrayList<String>();
         // Comma list of app numbers from the form's show parameters, resolved to ids. "BASE" and
         // "SCP" mean no narrowing, and numbers that fail to resolve are logged and skipped.
         String customFilterAppNumCache= permPageCacheUtil.get("FormShowParam_appNum");
         if(StringUtils.isNotEmpty(customFilterAppNumCache) && !"BASE".equals(customFilterAppNumCache) && !"SCP".equals(customFilterAppNumCache)){
         	//包含多个应用
         	if(customFilterAppNumCache.contains(",")){
         		customFilterAppNums=Arrays.asList(customFilterAppNumCache.split(","));
         		if(!CollectionUtils.isEmpty(customFilterAppNums)){
         			for(String customFilterAppNum:customFilterAppNums){
         				if(StringUtils.isEmpty(customFilterAppNum)){
         					continue;
         				}
         				customFilterAppNum=customFilterAppNum.trim();
         				try {
         					filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNum).getId());
         				}catch(Exception e) {
         					logger.error(e);
         				}
         			}
         		}
         	}else{
         		try {
     				filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNumCache).getId());
     			}catch(Exception e) {
     				logger.error(e);
     			}
         	}
         }
 		
	 		// SQL IN list of the all-user apps; it routes each app-entity source through the
	 		// all-user entity list.
	 		List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
			String allUserAppIdSqlStr = PermCommonUtil.getInSqlExprByStrParam(allUserAppIds);
	 		
			//查询子应用管配列表
 	        List<String> adminChargeAppIds = null;
 	        
 	        // When an admin range is cached, system apps leave it if system authority is off. The
 	        // requested ids are then intersected with the range, or replaced by it when none were
 	        // requested, and an empty result forces the cloud-app query to return nothing.
 	        String filterAppIdRangeCache = this.permPageCacheUtil.get("pageCache_adminChargeApp");
 	        boolean noAppInChargeRange = false;
 	        if (!StringUtils.isEmpty(filterAppIdRangeCache)) {
 			  adminChargeAppIds = SerializationUtils.fromJsonString(filterAppIdRangeCache,List.class);
 			  
 			  /*
 			   *  系统级权限开关未开启时，需移除管配应用范围中的系统级应用
 			   */
 			  boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
 			  if(!enableSysAuthority && adminChargeAppIds != null && !adminChargeAppIds.isEmpty()){
 				  // 移除缓存中的所有系统应用
 				  adminChargeAppIds.removeAll(AdminSchemeHelper.queryAllSysApp(false, false, true));
 			  }
 			  
 			  if (StringUtils.isNotEmpty(filterAppId)) {
 			      filterAppIds.add(filterAppId);
 			  }

 			  if (!CollectionUtils.isEmpty(filterAppIds)) {
 			      filterAppIds.retainAll(adminChargeAppIds);
 			  } else {
 			      filterAppIds.addAll(adminChargeAppIds);
 			  }
 			  noAppInChargeRange = filterAppIds.isEmpty();
 			} 
 			
 			// Selected nodes of the left-hand tree. Each id's suffix decides its bucket, keyed by
 			// id with the parent id as value.
 			List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
 			
 			Map<String, String> appInfos = new HashMap<String, String>();	
 			Map<String, String> entityInfos = new HashMap<String, String>();
 			Map<String, String> permItemInfos = new HashMap<String, String>();
 			
 			List<String> cloudIds = new ArrayList<String>();
 			List<String> appIds = new ArrayList<String>();
 			List<String> entityKeys = new ArrayList<String>();
 			List<String> funcPermIds = new ArrayList<String>();
 			
 			//解析选中的节点数据
 			for(Map<String, Object> selectNode : selectedNodes) {
 				
 				//节点Id、上级Id
 				String id = selectNode.get("id").toString();
 				String parentId = selectNode.get("parentid").toString();
 				
 				//跳过顶级节点
 				if(id.equals("root#FIRST")) {
 					continue;
 				}
 				
 				//解析节点类型，cloud/app/entity/permItem
 				String nodeType = null;
 				// Every selected id other than the root must contain '#', since its type is the
 				// text from the first '#'.
 				nodeType = id.substring(id.indexOf('#'));
 				
 				//第一种情况：云节点
 				if(nodeType.equals("#cloud")) {
 					String cloudId = id.substring(0, id.indexOf('#'));
 					cloudIds.add(cloudId);
 				}
 				//第二种情况：应用节点
 				else if(nodeType.equals("#app")) {
 					appInfos.put(id, parentId);
 				}
 				//第三种情况：业务对象节点
 				else if(nodeType.equals("#entity")) {
 					entityInfos.put(id, parentId);
 				}
 				//第四种情况：权限点节点
 				else if(nodeType.equals("#permItem")) {
 					permItemInfos.put(id, parentId);
 				}
 			}
 			
 			//是否处于查找模式
 			String isSearchMode = permPageCacheUtil.get("isSearchMode");
 			// Outside search mode the left tree is complete, so a checked parent already brings
 			// its whole subtree. Items under a checked entity, entities under a checked app and
 			// apps under a checked cloud are therefore dropped; for example, checking app A and
 			// its entity E loads only A.
 			if(StringUtils.isEmpty(isSearchMode)) {
 				
 				//降低权限数据量逻辑：
 				//第一步：上级业务对象未被勾选时才挂权限点
 				Iterator<Map.Entry<String, String>> iter = permItemInfos.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String nodeId   = entry.getKey();
                    String parentId = entry.getValue();
                    
                    nodeId.substring(nodeId.indexOf('@')+1, nodeId.indexOf('#'));
                    // Keeps "entNum|permItemId@appId", the form that addPermItemNodeDataToCache
                    // parses.
                    String funcPermId = nodeId.substring(0, nodeId.indexOf('#'));
                    
                    if(entityInfos.containsKey(parentId)) {
                    	iter.remove();
                    }
                    else {
                    	funcPermIds.add(funcPermId);
                    }
                            
                }
                
                //第二步：上级应用未被勾选时才挂业务对象
                Iterator<Map.Entry<String, String>> iter1 = entityInfos.entrySet().iterator();
                while (iter1.hasNext()) {
                    Map.Entry<String, String> entry = iter1.next();
                    String nodeId   = entry.getKey();
                    String parentId = entry.getValue();
                            
                    // Keeps "entId|entNum@appId", the form that addEntNodeDataToCache parses.
                    String entityKey = nodeId.substring(0, nodeId.indexOf('#'));
                    
                    if(appInfos.containsKey(parentId)) {    
                    	iter1.remove();
                    	
                    }
                    else {
                    	entityKeys.add(entityKey);
                    }
                }
                
              //第三步：上级云未被勾选时才挂应用
                Iterator<Map.Entry<String, String>> iter2 = appInfos.entrySet().iterator();
                // The app's cloud id is the text before '#' in the app's parent id.
                while (iter2.hasNext()) {
                    Map.Entry<String, String> entry = iter2.next();
                    String nodeId   = entry.getKey();
                    String parentId = entry.getValue();
                    
                    //应用节点，上级节点为云
                    String cloudId =parentId.substring(0,parentId.indexOf('#'));                    		
                    //取出应用Id
                    String appId = nodeId.substring(0, nodeId.indexOf('#'));
                    
                    //如果云节点被勾选，则不挂应用
                    if(cloudIds.contains(cloudId)) {
                    	iter2.remove();
                    	
                    }
                    else {
                    	appIds.add(appId);
                    }                             
                }
 			}
 			
 			//当前树处于查找模式
 			else {
 				 //第一步：应用存在则不挂云
                Iterator<Map.Entry<String, String>> iter = appInfos.entrySet().iterator();
                // In search mode the left tree shows only matches, so the deepest checked level
                // wins: a checked app removes its cloud, a checked entity its app, and a checked
                // item its entity. For example, checking cloud C and app A under C loads only A.
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String nodeId   = entry.getKey();
                    String parentId = entry.getValue();
                    
                    //应用节点，上级节点为云
                    String cloudId =parentId.substring(0,parentId.indexOf('#'));                    		
                    //取出应用Id
                    String appId = nodeId.substring(0, nodeId.indexOf('#'));
                    
                    //不管云节点在不在，均挂载应用
                    appIds.add(appId);       
                    
                    //如果云节点被勾选，则不挂云
                    if(cloudIds.contains(cloudId)) {
                    	cloudIds.remove(cloudId);
                    }
                    
                } 
                
                //第二步：业务对象存在则不挂应用
                Iterator<Map.Entry<String, String>> iter1 = entityInfos.entrySet().iterator();
                // An entity's parent is an app node id, so the text before '#' is the app id
                // compared with appIds.
                while (iter1.hasNext()) {
                    Map.Entry<String, String> entry = iter1.next();
                    String nodeId   = entry.getKey();
                    String parentId = entry.getValue();
                    
                    //取出应用Id
                    String appId = parentId.substring(0, parentId.indexOf('#'));
                    String entityKey = nodeId.substring(0, nodeId.indexOf('#'));
                    
                  //不管应用节点在不在，均挂载业务对象                 
                    entityKeys.add(entityKey);  
                    
                  //如果应用已经存在，则不挂应用
                    if(appIds.contains(appId)) {
                    	appIds.remove(appId);
                    }
                }
                
                //第三步：权限点存在则不挂业务对象
                Iterator<Map.Entry<String, String>> iter2 = permItemInfos.entrySet().iterator();
                // An item's parent is an entity node, so the text before '#' matches the
                // "entId|entNum@appId" keys collected above.
                while (iter2.hasNext()) {
                    Map.Entry<String, String> entry = iter2.next();
                    String nodeId   = entry.getKey();
                    String parentId = entry.getValue();
                    
                    //取出业务对象Id
                    String entityKey = parentId.substring(0, parentId.indexOf('#'));
                    
                    parentId.substring(parentId.indexOf('@')+1,parentId.indexOf('#'));
                    
                    String funcPermId = nodeId.substring(0, nodeId.indexOf('#'));
                    funcPermIds.add(funcPermId);
                    
                  //如果业务对象已经存在，则不挂业务对象
                    if(entityKeys.contains(entityKey)) {
                    	entityKeys.remove(entityKey);
                    }
                }
                
 			}
      
        // Locale name passed to every localized join below.
        String langStr        = RequestContext.get().getLang().name();
        
        // Each query is tagged with this prefix plus its own name.
        String algoKeyPrefix  = this.getClass().getName() + ".addFuncPermNode.";
        
        // Declared outside the try so the finally block can close the ones it lists.
        DataSet appIdEntIdDS             = null;
        DataSet appIdEntIdOnlyAllUserAppDS = null;
        DataSet appIdEntIdNoAllUserAppDS = null;
        DataSet entNumPublishAppIdDS     = null;
        DataSet entNumPubAppIdOnlyAllUserAppDS = null;
        DataSet entNumPubAppIdNoAllUserAppDS = null;
        DataSet entityDesignDS           = null;
        DataSet entIdPubAppIdOnlyAllUserAppDS = null;
        DataSet entIdPubAppIdNoAllUserAppDS = null;
        DataSet allUserAppIdEntIdDS      = null;
        DataSet allUserAppIdEntNumDS     = null;
        DataSet appEntDS                 = null;
        DataSet funcPermDS               = null;
        DataSet appEntPermItemDS         = null;
        DataSet entDS                    = null;
        DataSet appEntPermItemDS2        = null;
        DataSet cloudAppDS               = null;
        DataSet finalDS                  = null;
    
        DataSet copyDS                   = null;
	 		 		
 		try {
 			
 			 	  //只有数据库条件（适配应用授权）
 	 		 	  //业务对象与应用映射，应用对应的业务对象
 	 	    	  appIdEntIdDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta,"SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
 	 	    	  appIdEntIdOnlyAllUserAppDS = appIdEntIdDS.copy().filter("burf_appid in (" +allUserAppIdSqlStr+ ")");
 	 	    	  appIdEntIdNoAllUserAppDS = appIdEntIdDS.filter("burf_appid not in ( " +allUserAppIdSqlStr+ ")");
 	 	    	  // App id to entity number pairs, split into all-user and other apps the same
 	 	    	  // way.
 	 	    	  entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission,"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
 	 	    	  entNumPubAppIdOnlyAllUserAppDS = entNumPublishAppIdDS.copy().filter("entapp_appid in (" +allUserAppIdSqlStr+ ")");
 	 	    	  entNumPubAppIdNoAllUserAppDS = entNumPublishAppIdDS.filter("entapp_appid not in ("+ allUserAppIdSqlStr + ")");
 	 	    	  // For all-user apps, only the entities listed for that app in this table count;
 	 	    	  // the join turns their numbers into entity ids.
 	 	    	  allUserAppIdEntNumDS = DB.queryDataSet(algoKeyPrefix + "allUserAppEntDS", DBRoute.permission, "SELECT fappid entapp_appid, fentitynum entapp_entnum " + "FROM t_perm_alluserappent");
 	 	    	  entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,"select fid ent_id, fnumber ent_num from t_meta_entitydesign ");
 	 	    	  allUserAppIdEntIdDS = allUserAppIdEntNumDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num").select(new String[] {"entapp_appid", "ent_id"}).finish();
 	 	    	  // All-user form relations are kept only for entities in the all-user list.
 	 	    	  appIdEntIdOnlyAllUserAppDS = appIdEntIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS.copy()).on("burf_formid", "ent_id").select(new String[] {"burf_appid", "ent_id"}).finish();
 	 	    	  entIdPubAppIdOnlyAllUserAppDS = entNumPubAppIdOnlyAllUserAppDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num").select(new String[] {"entapp_appid", "ent_id"}).finish();
 	 	    	  // For other apps, entity numbers become entity ids with no further filtering.
 	 	    	  entIdPubAppIdNoAllUserAppDS = entNumPubAppIdNoAllUserAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num").select(new String[] {"entapp_appid", "ent_id"}).finish();
 	 	    	  // Published entities of all-user apps must match both the entity id and the app
 	 	    	  // in the all-user list. The four sources are then unioned into appEntDS, and its
 	 	    	  // later join uses the first source's column names, burf_appid and burf_formid.
 	 	    	  entIdPubAppIdOnlyAllUserAppDS = entIdPubAppIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS).on("ent_id", "ent_id").on("entapp_appid", "entapp_appid").select(new String[] {"entapp_appid", "ent_id"}).finish();
 	 	    	  
 	 	    	  //合并各来源的应用与业务对象映射
 	 	    	  appEntDS = appIdEntIdNoAllUserAppDS
 	 	    	           .union(entIdPubAppIdNoAllUserAppDS)
 	 	    	           .union(appIdEntIdOnlyAllUserAppDS) 
 	 	    	           .union(entIdPubAppIdOnlyAllUserAppDS);
 	 	    	  
 	 	  
 	 	  		  // Every function permission with its item number and the item name in the
 	 	  		  // current locale, made distinct before the join.
 	 	  		  StringBuilder funcPermSql = new StringBuilder()
 	 	  		  .append("select funcperm.FDENTITYTYPEID funcperm_entid, funcperm.fid funcperm_id, ")
 	 	  		  .append(" permitem.fnumber permitem_num, permiteml.fid permiteml_id, permiteml.FNAME permiteml_name ")
 	              .append(" from t_perm_functionperm funcperm ")
 	              .append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ")
 	              .append(" INNER JOIN t_perm_permitem_l permiteml on (permiteml.FID = permitem.FID and permiteml.FLOCALEID = ?) ");
 	           		
 			  funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, funcPermSql.toString(),new Object[] {langStr}).distinct();
 	
 			  // Keeps, for each app, the entities that have function permissions, together with
 			  // their items.
 			  appEntPermItemDS = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid")
 	 			                             .select(new String[] {"burf_appid"}, 
 	 			                          		   new String[] {"funcperm_entid","permitem_num","permiteml_id","permiteml_name"})
 	 			                             .finish();  
 
 
 			  // Entity designs that are neither templates nor report query list models. When
 			  // PermCommonUtil.isCosmicUser holds for the current user, the entities from
 			  // getAdminPermExcludedEntities are left out as well.
 			  StringBuilder sbEntSql = new StringBuilder()
 			  .append("select entd.FID entd_id, entd.fnumber entd_num ")
              .append(" from t_meta_entitydesign entd ")
              .append(" where entd.FISTEMPLATE = '0' ")
              .append(" and fmodeltype <> 'ReportQueryListModel' ");
 			  //超级管理员过滤权限缺失元数据
 			  if(PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId())){
 	 			  List<String> formnums = PermCommonUtil.getAdminPermExcludedEntities();
 	 			  if(!formnums.isEmpty()){
 	 				  StringBuilder sbStrFornum = new StringBuilder();
 	 				 for(String formnum : formnums){
 	 					 sbStrFornum.append('\'').append(formnum).append("',");
 	 				 }
 	 				 // Drops the trailing comma, so "'a','b'," becomes "'a','b'".
 	 				 String strFornum = sbStrFornum.substring(0, sbStrFornum.length()-1);
 	 				 sbEntSql.append(" and entd.fnumber not in (")
 	 				 .append(strFornum)
 	 				 .append(") ");
 	 			  }
 			  }
 			  
 			  entDS = DB.queryDataSet(algoKeyPrefix + "entDS",  DBRoute.meta, sbEntSql.toString(),null);  
 					  
 			  
 	 	  	  //将对应应用下拥有权限的实体过滤出来
 			  appEntPermItemDS2 = appEntPermItemDS.join(entDS).on("funcperm_entid", "entd_id")
 			  .select(new String[] {"burf_appid","permitem_num","permiteml_id","permiteml_name"},
             		  new String[] {"entd_num","entd_id"}).finish(); 
 			 
 		  
 			  //查询已部署的应用及其所属云
 			  StringBuilder sbCloudAppSql = new StringBuilder()
 	          .append("select cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fnumber cloudnum, ")
 	          .append(" app.FID app_id, app.fnumber app_num, app.findustry app_industry, app.FDEPLOYSTATUS app_deploy ")
 	          .append(" from t_meta_bizapp app ")
 	          .append(" INNER JOIN t_meta_bizcloud cloud ON (app.fbizcloudid = cloud.fid)                        ")
 	          .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloud.fid = cloudl.fid and cloudl.FLOCALEID = ?) ")
 	          .append(" WHERE ") 
 	          .append("app.fdeploystatus = '2' ");  
 	  			  
              // Deployed apps (status '2') with their cloud's localized name. The cloud filter,
              // the app filter, the empty-range guard and the user-type clause are appended in
              // that order.
              appendCloudFilter(sbCloudAppSql);
              appendAppFilter(sbCloudAppSql, filterAppIds);
              if (noAppInChargeRange) {
                  sbCloudAppSql.append(" and 1 = 0 ");
              }
              appendUserType(sbCloudAppSql);
              
              
 	  		  cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS",  DBRoute.meta, sbCloudAppSql.toString(),new Object[] {langStr});  
      
 	  		  // The order by cloud, app, entity and item is what queryDataBySQL depends on: it
 	  		  // opens a new cloud, app, entity or item node only when the value differs from the
 	  		  // previous row's.
 	  		  finalDS
 	  		  = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
 	  		                     .select(new String[] {"permitem_num","permiteml_id","permiteml_name","entd_num","entd_id"},
              		                   new String[] {"cloudl_id","cloudl_name","app_id", "app_num","app_industry","app_deploy"})
 	  		                     .finish()
 	  		                     .orderBy(new String[] {"cloudl_id", "app_id", "entd_id","entd_num", "permitem_num"});
 	  		   	    		   
 	 
 	  	  	  // Gray rows are unioned in and the whole set is sorted again, so the grouping still
 	  	  	  // holds.
 	  	  	  finalDS = addGrayInfoToDS(finalDS);
 	  		  	    		   
         	  // An add*NodeDataToCache call that returns true has read the data set it was given,
         	  // so a fresh copy of finalDS is taken before the next step. When a call returns
         	  // false, the current copy goes to the next step unread. The item step reads finalDS
         	  // itself.
         	  copyDS = finalDS.copy();
              boolean addCloudFlag = addCloudNodeDataToCache(cloudIds,copyDS);
              if(addCloudFlag){
                 copyDS = finalDS.copy();
              }
              
              boolean addAppFlag = addAppNodeDataToCache(appIds,copyDS);
              if(addAppFlag) {
                 copyDS = finalDS.copy();
              }

              boolean addEntFlag = addEntNodeDataToCache(entityKeys,copyDS);
              if(!addEntFlag) {
                 copyDS.close();
              }
              
              boolean addPermItemFlag = addPermItemNodeDataToCache(funcPermIds,finalDS);
              if(!addPermItemFlag) {
            	  finalDS.close();
              }
              
	          // In the direct-assignment scene, each collected "appId|entNum|permItemId" is
	          // prefixed with every org id and added to the cached set; for example, 3 orgs and
	          // 1,000 permissions add 3,000 strings. Going over 400,000 entries aborts with a
	          // business error before anything is saved.
	          if(null!=funcPermSet && !funcPermSet.isEmpty()){
	          	Set<String> treeCachedFuncPermSet = getTreeCachedFuncPermSet(permPageCacheUtil);
	          	StringBuilder sb =null;
	              for (String funcPerm : funcPermSet) {
	              	for(String orgId:orgIds){
	              		sb=new StringBuilder().append(orgId).append("|").append(funcPerm);
	              		if(treeCachedFuncPermSet.contains(sb.toString())){
	              			continue;
	              		}else {
	              			treeCachedFuncPermSet.add(sb.toString());
	              			if(200000*2 < treeCachedFuncPermSet.size()) {
	              				throw new KDBizException(ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。", "UserFuncPermTreeUtil_1", "bos-permission-formplugin"));
	              			}
	              		}
	              	}              	
	              }
	              setTreeCachedFuncPermSet(permPageCacheUtil,treeCachedFuncPermSet);
	          }

              // Shows the selection in the user trees, unchecks the roots of both the left tree
              // and the function tree, and saves the maps.
              addRightTreeNode();
              
              allFuncPermTreeView.uncheckNode("root#FIRST");
              funcPermTreeView.uncheckNode("root#FIRST");
			  updateCache();
 	 		
 		} finally {
 		   // Closes the listed data sets whether or not loading succeeded.
 		   PermCommonUtil.closeDataSet(new DataSet[]{entityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, 
 		   entDS, appEntPermItemDS2, cloudAppDS, finalDS, copyDS});
 		}
 	}
 
 	
 	//追加灰度信息
	private DataSet addGrayInfoToDS(DataSet finalDS) {
		
		// When getGrayInfoDataSet returns null, no gray apps apply and the set is returned
		// unchanged. Otherwise the union is sorted by the same columns as finalDS.
		DataSet grayDataSet = getGrayInfoDataSet(finalDS);
		if(grayDataSet == null) {
			return finalDS;
		}
		finalDS = finalDS.union(grayDataSet).orderBy(new String[] {"cloudl_id", "app_id", "entd_id","entd_num", "permitem_num"});
		return finalDS;
	}

	/**
	 * Keeps the rows of the selected clouds and loads them; for example, ["c1","c2"] gives "
	 * cloudl_id IN ('c1','c2')". Returns false without touching ds when the list is empty, and
	 * true once ds has been read.
	 */
	private boolean addCloudNodeDataToCache(List<String> cloudIds,DataSet ds){

        if(CollectionUtils.isEmpty(cloudIds)) {
            return false;
        }

        StringBuilder sbWhereExpr = new StringBuilder();
        sbWhereExpr.append(" cloudl_id IN (");

        for(int i=0;i<cloudIds.size();i++){
            String id = cloudIds.get(i);

            sbWhereExpr.append('\'').append(id).append('\'');

            if(i != cloudIds.size() -1) {
                sbWhereExpr.append(',');
            }
        }

        sbWhereExpr.append(')');
        ds = ds.where(sbWhereExpr.toString());
        // Sorted again by the columns that queryDataBySQL groups on.
        ds = ds.orderBy(new String[] {"cloudl_id", "app_id", "entd_id","entd_num", "permitem_num"});
        queryDataBySQL(ds,true,false);

        return true;
    }


    /**
     * Builds one clause per selected item from "entNum|permItemId@appId" and joins the clauses
     * with OR. For example, "bos_user|P1@A1" with extension app X1 gives " (entd_num = 'bos_user'
     * AND permiteml_id = 'P1' AND ((app_id = 'A1' AND app_deploy = '2' ) OR app_id in ('X1'))) ".
     * Extension apps are looked up once per app through tempMap, and the method returns false only
     * for an empty list.
     */
    private boolean addPermItemNodeDataToCache(List<String> funcPermIds,DataSet ds){

        if(CollectionUtils.isEmpty(funcPermIds)) {
            return false;
        }

        StringBuilder sbWhereExpr = new StringBuilder();

        Map<String, List<String>> tempMap = new HashMap<String, List<String>>(8);

        for(int i=0;i<funcPermIds.size();i++){
            String id         = funcPermIds.get(i);
            String entityNum  = id.substring(0,id.indexOf('|'));
            String permitemId = id.substring(id.indexOf('|')+1,id.indexOf('@'));
            String appId      = id.substring(id.indexOf('@')+1);

            List<String> extAppIds = tempMap.get(appId);
            if(extAppIds == null) {
                extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
                tempMap.put(appId, extAppIds);
            }

            sbWhereExpr.append(" (entd_num = '").append(entityNum).append("' AND permiteml_id = '").append(permitemId).append('\'')
                       .append(" AND ((app_id = '").append(appId).append('\'').append(" AND app_deploy = '2' ")
                       .append(") ");

            if(extAppIds.size() > 0){
            	sbWhereExpr.append(" OR app_id in (");
            	for(int j=0;j<extAppIds.size();j++){
            		String extAppId = extAppIds.get(j);
            		sbWhereExpr.append('\'').append(extAppId).append('\'');
            		if(j != extAppIds.size() -1) {
            			sbWhereExpr.append(',');
            		}
            	}
            	sbWhereExpr.append(')');
            }

            sbWhereExpr.append(")) ");
            if(i != funcPermIds.size() -1) {
                sbWhereExpr.append(" OR ");
            }
        }

        String sbWhereExprStr = sbWhereExpr.toString();
        if(StringUtils.isNotEmpty(sbWhereExprStr)) {
        	ds
        	= ds.where(sbWhereExpr.toString());
        }

        ds = ds.orderBy(new String[] {"cloudl_id", "app_id", "entd_id","entd_num", "permitem_num"});
        queryDataBySQL(ds,true,false);

        return true;
    }
	
	/**
	 * Keeps the rows whose app is selected or is an extension of a selected app; for example, A1
	 * with extension X1 gives " app_id IN ('A1','X1')". Returns false only for an empty list.
	 */
	private boolean addAppNodeDataToCache(List<String> appIds, DataSet ds) {
		if (CollectionUtils.isEmpty(appIds)) {
			return false;
		}
		StringBuilder sbWhereExpr = new StringBuilder();
		// 获取所有的扩展应用ID
		Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(appIds);
		sbWhereExpr.append(" app_id IN (");
		List<String> finalFilterAppIds = new ArrayList<>();
		finalFilterAppIds.addAll(appIds);
		if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
			for (int i = 0; i < appIds.size(); i++) {
				List<String> extAppIds = allExtAppIdMap.get(appIds.get(i));
				if (extAppIds != null && !extAppIds.isEmpty()) {
					finalFilterAppIds.addAll(extAppIds);
				}
			}
		}
		for (int i = 0; i < finalFilterAppIds.size(); i++) {
			String id = finalFilterAppIds.get(i);
			sbWhereExpr.append('\'').append(id).append('\'');
			if (i != finalFilterAppIds.size() - 1) {
				sbWhereExpr.append(',');
			}
		}

		sbWhereExpr.append(')');

		ds = ds.where(sbWhereExpr.toString());
		ds = ds.orderBy(new String[] { "cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num" });
		queryDataBySQL(ds, true, false);

		return true;
	}
	
	/**
	 * Fills the page cache for every org of a multi-org assignment in parallel; with one org or
	 * none it returns at once. The orgs are split into batches and each batch runs
	 * wrapDirectPerTreeAfterFirst on the shared pool, then the latch waits for all batches and
	 * future.get rethrows any worker failure, which surfaces as one business error. The workers
	 * only read the add maps and ifControlMap, while hasLoadedOrgIds is changed under a
	 * distributed lock.
	 */
	public void batchAddOrgsPermCache(Long userId, Set<String> hasLoadedOrgIds, String pageId) {
		if(orgIds.size() <= 1) return;
		Map<String, List<String>> batchAddNodeMap = getAddNodeMap();
		Map<String, String> batchAddParentMap = getAddParentMap();
		Map<String, String> ifControlMap = getIfSkipMap();
		
		try {
			// SqlUtil.getBatchCount gives the batch count, and ListUtil.averageAssign spreads the
			// orgs across that many lists.
			int n = SqlUtil.getBatchCount(2, orgIds.size());
			final CountDownLatch countDownLatch = new CountDownLatch(n);
			List<List<String>> listAvg = ListUtil.averageAssign(orgIds, n);
			List<Future<Integer>> futureList = new LinkedList<>();
			for (int i = 0; i < listAvg.size(); i++) {
				final int finalI = i;
				futureList.add(pool.submit(new Callable<Integer>() {
					public Integer call() throws Exception {
						List<String> orgIdBat = listAvg.get(finalI);
						try {
							Map<String, Object> paraMap = new HashMap<>(16);
							paraMap.put("orgIdBat", orgIdBat);
							paraMap.put("batchAddNodeMap", batchAddNodeMap);
							paraMap.put("batchAddParentMap", batchAddParentMap);
							paraMap.put("hasLoadedOrgIds", hasLoadedOrgIds);
							paraMap.put("appNum", appNum);
							paraMap.put("userId", userId);
							paraMap.put("pageId", pageId);
							paraMap.put("ifControlMap", ifControlMap);
							paraMap.put("isLoadRightTreeOp", true); // 表示加载权限树操作，构建执行方式的区分缓存
							wrapDirectPerTreeAfterFirst(paraMap);
							return 1;
						} catch (Exception e) {
							String orgIdBatStr = JSON.toJSONString(orgIdBat);
							logger.error("wrapDirectPerTreeAfterFirst error, orgIdBat:{}", orgIdBatStr, e);
							throw new KDBizException("[" + orgIdBatStr + "] business deal faild.");
						} finally {
							// Counted down in finally, so await returns even when a batch fails.
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
					}
				}));
			}
			countDownLatch.await();
			// Each get rethrows a worker's exception wrapped by the executor, so one failed batch
			// fails the whole call.
			for (Future<Integer> future : futureList) {
				future.get();
			}
		} catch (Exception e) {
			logger.error("wrapDirectPerTreeAfterFirst countDownLatch error.", e);
			throw new KDBizException(ConstantsHelper.getPartOk());
		}
	}
	
	/**
	 * For each org in the batch, loads that org's permissions into the page cache once, then
	 * merges the caller's add maps into the org's cached nodeMap and parentMap. For example, if
	 * the batch holds "root#FIRST" to ["c1#cloud"] and the org cache holds "root#FIRST" to
	 * ["c2#cloud"], the saved entry becomes a set of both, without order.
	 */
	private void wrapDirectPerTreeAfterFirst(Map<String, Object> paraMap) {
		List<String> orgIds = (List<String>) paraMap.get("orgIdBat");
		Map<String, List<String>> batchAddNodeMap = (Map<String, List<String>>) paraMap.get("batchAddNodeMap");
		Map<String, String> batchAddParentMap = (Map<String, String>) paraMap.get("batchAddParentMap");
		Set<String> hasLoadedOrgIds = (Set<String>) paraMap.get("hasLoadedOrgIds");
		String appNum = (String) paraMap.get("appNum");
		Long userId = (Long) paraMap.get("userId");
		String pageId = (String) paraMap.get("pageId");
		Map<String, String> ifControlMap = (Map<String, String>) paraMap.get("ifControlMap");
		boolean isLoadRightTreeOp = (Boolean) paraMap.get("isLoadRightTreeOp"); // 表示加载权限树操作，构建执行方式的区分缓存
		// Lock names are scoped to the user and the page, so separate pages do not block one
		// another.
		String lockKey = "bas/permissinon/UserFuncPermTreeUtil/wrapDirectPerTreeAfterFirst" + '/' + userId + '/' + pageId;
		Map<String, Set<String>> curNodeSetMap;
		Map<String, List<String>> curNodeMap;
		Map<String, String> curParentMap;
		for (int i = 0; i < orgIds.size(); i++) {
			String strCurOrgId = orgIds.get(i);
			// A single-id instance keys its maps as "nodeMap$<org>", the same keys merged below. A
			// curorgId of -1 gives it the org string "-1", and batch mode makes loadUserPermFromDB
			// return before refreshing any view.
			if (!hasLoadedOrgIds.contains(strCurOrgId)) {
				Map<String, Object> treeParaMap = new HashMap<>(16);
				treeParaMap.put("allFuncPermTreeView", allFuncPermTreeView);
				treeParaMap.put("userTreeViews", userTreeViews);
				treeParaMap.put("pIds", Collections.singleton(strCurOrgId));
				treeParaMap.put("pAppNum", appNum);
				treeParaMap.put("pDimension", dimension);
				treeParaMap.put("curorgId", -1L);
				treeParaMap.put("pEnable", true);
				treeParaMap.put("customParam", null);
				
				Map<String, Object> loadUPFromDBMap = new HashMap<>(8);
				loadUPFromDBMap.put("userId", userId);
				loadUPFromDBMap.put("orgId", Long.valueOf(strCurOrgId));
				loadUPFromDBMap.put("ifBatchMode", true);
				loadUPFromDBMap.put("ifControlMap", ifControlMap);
				loadUPFromDBMap.put("isLoadRightTreeOp", isLoadRightTreeOp); // 表示加载权限树操作，构建执行方式的区分缓存
				// A separate instance per org keeps this object's tree maps from being mutated by
				// several threads.
				// The name maps in the page cache are shared by all batches, so each read, fill and
				// write of them is serialized.
				DLock lockOfNames = DLock.create(lockKey + "/nameMap");
				lockOfNames.lock();
				try {
					new UserFuncPermTreeUtil(treeParaMap).loadUserPermFromDB(loadUPFromDBMap);
				} finally {
					lockOfNames.unlock();
				}
				// Marks the org as loaded under the shared lock, since hasLoadedOrgIds is one set
				// for all batches.
				DLock lock = DLock.create(lockKey);
				lock.lock();
				try {
					hasLoadedOrgIds.add(strCurOrgId);
				} finally {
					lock.unlock();
				}
			}
			
			// 合并各个组织的节点。
			DLock lockOfOrg = DLock.create(lockKey + '/' + strCurOrgId);
			lockOfOrg.lock();
			try {
				// These keys match those of the single-org instance above. The merge runs under a
				// per-org lock, so two batches cannot interleave their reads and writes of one
				// org's entry.
				String curNodeMapPgKey = "nodeMap$" + strCurOrgId;
				String curParentMapPgKey = "parentMap$" + strCurOrgId;
				curNodeMap = getTreeCacheNodeMap(permPageCacheUtil, curNodeMapPgKey, null);
				curParentMap = getTreeCacheParentMap(permPageCacheUtil, curParentMapPgKey, null);
				
				// Sets drop ids present in both maps.
				curNodeSetMap = new HashMap<>(8);
				for (Map.Entry<String, List<String>> entry : batchAddNodeMap.entrySet()) {
					String key = entry.getKey();
					curNodeSetMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(entry.getValue());
				}
				for (Map.Entry<String, List<String>> entry : curNodeMap.entrySet()) {
					String key = entry.getKey();
					curNodeSetMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(entry.getValue());
				}
				// Batch parents overwrite the org's entries for the same child.
				curParentMap.putAll(batchAddParentMap);
				
				permPageCacheUtil.putBigObject(curNodeMapPgKey, SerializationUtils.toJsonString(curNodeSetMap));
				permPageCacheUtil.putBigObject(curParentMapPgKey, SerializationUtils.toJsonString(curParentMap));
			} finally {
				lockOfOrg.unlock();
			}
		}
	}
	
	/**
	 * Loads the selected entities. Each key "entId|entNum@appId", e.g. "E1|bos_user@A1", is
	 * grouped by app, and entities with no number or on the run-mode or standard blacklist are
	 * dropped. Each app with entities left becomes " ( app_id in ('X1','A1') AND entd_id in(
	 * 'E1','E2' )) ", joined by OR. Returns false when the list is empty or no entity is left, and
	 * true once ds has been read.
	 */
	private boolean addEntNodeDataToCache(List<String> entityKeys, DataSet ds) {
		if (CollectionUtils.isEmpty(entityKeys)) {
			return false;
		}
		//appId:extAppIds的映射，用来生成过滤条件
		Map<String, List<String>> orgnlAppExtAppMap = new HashMap<>();
		//key：应用ID，值：属于该应用的实体集合ID
		Map<String, List<String>> appEntMap = new HashMap<String, List<String>>();
		//key：实体ID，值：实体编码
		Map<String, String> entIdAndEntNumMap = new HashMap<String, String>(entityKeys.size());
		// 实体键格式：实体ID|实体编码@应用ID
		for (String entityKey : entityKeys) {
			String entityId = entityKey.substring(0, entityKey.indexOf('|'));
			String entityNum = entityKey.substring(entityKey.indexOf('|') + 1, entityKey.indexOf('@'));
			String appId = entityKey.substring(entityKey.indexOf('@') + 1);
			entIdAndEntNumMap.put(entityId, entityNum);
			if (appEntMap.containsKey(appId)) {
				appEntMap.get(appId).add(entityId);
			} else {
				List<String> val = new ArrayList<>();
				val.add(entityId);
				appEntMap.put(appId, val);
			}
		}

		StringBuilder sbWhereExpr = new StringBuilder();
		List<String> runtimeEntBlackList = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : appEntMap.entrySet()) {
			String appId = entry.getKey();
			//获取当前分组应用对应标准应用下的黑名单
			List<String> stdEntBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(appId);
			//获取当前应用的分组应用集合
			List<String> extAppIds = orgnlAppExtAppMap.get(appId);
			if (extAppIds == null) {
				extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
				orgnlAppExtAppMap.put(appId, extAppIds);
			}
			// The app itself is appended after its extension apps, so rows of either one match.
			extAppIds.add(appId);
			// Run-mode blacklist entries accumulate across the apps visited so far.
			runtimeEntBlackList.addAll(PermFormCommonUtil.getEntNumByAppFromRunModeBlackList(appId));
			List<String> entityIds = entry.getValue();
			Iterator<String> iterator = entityIds.iterator();
			while (iterator.hasNext()) {
				String entityId = iterator.next();
			    String entNum = entIdAndEntNumMap.get(entityId);
				//如果实体编码为空，直接删除
			    if (StringUtils.isEmpty(entNum)) {
					iterator.remove();
				}
				//去除实体运行模式下的黑名单
			    else if (runtimeEntBlackList.contains(entNum)) {
					iterator.remove();
				}
				//去除标准产品黑名单
			    else if (stdEntBlackList.contains(entNum)) {
					iterator.remove();
				}
			}
			// subIndex 0 opens the clause and the last entity closes it; an app with no entity
			// left writes nothing.
			int subIndex = 0;
			for (String entityId : entityIds) {
				if (subIndex == 0) {
					if (sbWhereExpr.length() > 0) {
						sbWhereExpr.append(" OR ");
					}
					if (extAppIds.size() > 0) {
						sbWhereExpr.append(" ( app_id in (");
						for (int j = 0; j < extAppIds.size(); j++) {
							String extAppId = extAppIds.get(j);
							sbWhereExpr.append('\'').append(extAppId).append('\'');
							if (j != extAppIds.size() - 1) {
								sbWhereExpr.append(',');
							}
						}
						sbWhereExpr.append(')');
					}
					sbWhereExpr.append(" AND entd_id in( ");
				}
				sbWhereExpr.append('\'').append(entityId).append('\'');
				if (subIndex != entityIds.size() - 1) {
					sbWhereExpr.append(',');
				} else {
					sbWhereExpr.append(" )) ");
				}
				subIndex++;
			}
		}
		
		String sbWhereExprStr = sbWhereExpr.toString();
		// An empty expression means no entity is left, so nothing is loaded.
		if (StringUtils.isEmpty(sbWhereExprStr)) {
			return false;
		}
		if(StringUtils.isNotEmpty(sbWhereExprStr)) {
			ds = ds.where(sbWhereExpr.toString());
		}
		ds = ds.orderBy(new String[] { "cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num" });
		queryDataBySQL(ds, true, false);

		return true;
	}
	
	/**
	 * Maps an entity number to a visibility flag, read from "pgcache_EntityCtrlDim";
	 * queryDataBySQL skips an entity whose value is "false". A map restored from the cache also
	 * gets the flag_hasLoadedFromCache entry, set to "1".
	 */
	private Map<String, String> getIfSkipMap() {
		Map<String, String> ifSkipMap = null;
		String ifSkipMapCacheStr = permPageCacheUtil.get("pgcache_EntityCtrlDim");
		if (StringUtils.isEmpty(ifSkipMapCacheStr)) {
			ifSkipMap = new HashMap<>();
		} else {
			ifSkipMap = SerializationUtils.fromJsonString(ifSkipMapCacheStr, Map.class);
			// 标识当前对象中的业务实体是从缓存中加载进来的。
			ifSkipMap.put("flag_hasLoadedFromCache", "1");
		}
		return ifSkipMap;
	}
	
	/**
	 * Convenience form that passes no ifControlMap, so the map is read from the page cache.
	 */
	private void queryDataBySQL(DataSet ds, boolean filterProductSetting, boolean isLoadRightTreeOp) {
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("ds", ds);
		paraMap.put("filterProductSetting", filterProductSetting);
		paraMap.put("isLoadRightTreeOp", isLoadRightTreeOp);
		queryDataBySQL(paraMap);
	}
	
	/**
	 * Walks rows sorted by cloud, app, entity and item and grows the tree maps. A node is opened
	 * only when its id differs from the previous row's: its id goes into the parent's child list
	 * once, its parent into parentMap, its name into the name maps, and the same entries into
	 * addNodeMap and addParentMap for batch merging. Rows are first dropped by the entity
	 * visibility map, the product-setting blacklist, the cloud and app blacklists, the entity
	 * blacklist and the permission blacklist, in that order.
	 */
	private void queryDataBySQL(Map<String, Object> paraMap) {
		
		DataSet ds = (DataSet) paraMap.get("ds");
		boolean isLoadRightTreeOp = (Boolean) paraMap.get("isLoadRightTreeOp");
		boolean filterProductSetting = (Boolean) paraMap.get("filterProductSetting");
		Map<String, String> ifControlMap = null == paraMap.get("ifControlMap") ? getIfSkipMap() : (Map<String, String>) paraMap.get("ifControlMap");
		
		Map<String, Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
		formShowOnTreeStatusParaMap.put("dimension", dimension);
		// The visibility map and the tree dimension go to
		// PermCommonUtil.getFormShowOnTreeStatusMap before any row is filtered with the map.
		PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, ifControlMap);
		
		Map<Long, String> industryMap = IndustryHelper.getAllIndustryInfo();
		// Maps an extension app id to the app it belongs to; rows of an extension app are shown
		// under that app's node.
		Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
		String newCloudId, preCloudId = "", newAppNodeId, preAppNodeId = "", newEntityName, newEntityId, preEntityId = "",
				permItemId, newPermItemId, prePermItemId = "";
		
		// Item id to item number, loaded from the cache, extended for each row and saved after the
		// loop.
		Map<String, String> permItemInfoMap = this.getPermItemInfoMap();
		
		//应用ID和分组的映射
		Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
		supplyGrayAppName(appIdNameMap);//补充灰度应用的名称
		
		
		// Loaded once per instance and reused by later passes and searches.
		if(this.blackMap == null) {
			this.blackMap = PermCommonUtil.getImpleConfigBlack();
		}
		//实体黑名单
		Map<String, Set<String>> appAndEntityBlackMap = null;
		Map<String, Map<String, List<String>>> appEnNumPermBlackMap = null;
		Set<String> cloudBlackSet = null;
		Set<String> appBlackSet = null;
		if(!CollectionUtils.isEmpty(this.blackMap)) {
			appAndEntityBlackMap = (Map<String, Set<String>>) this.blackMap.get("entityBlack");
			//权限项黑名单
			appEnNumPermBlackMap = (Map<String, Map<String, List<String>>>) this.blackMap.get("permissionBlack");
			
			//应用黑名单
			appBlackSet = (Set<String>) this.blackMap.get("appBlack");
			//云黑名单
			cloudBlackSet = (Set<String>) this.blackMap.get("cloudBlack");
		}
		
		// The product-setting check applies only when the switch is on and the caller asked for
		// it. The load methods for users, roles, disabled permissions and schemes pass false.
		boolean isEnableProductSetting = PermCommonUtil.isEnableProductSetting();
		while (ds.hasNext()) {
			Row row = ds.next();
			//去除如下黑名单业务实体
			String newEntityNum = row.getString("entd_num");
			//屏蔽当前业务对象不在功能权限树中进行展示的情况。
            if ("false".equals(ifControlMap.get(newEntityNum)))
                continue;
			String newAppId = row.getString("app_id");
			//产品设置过滤逻辑:判断功能项中是否包含某个表单如('bos_banktype')
			if (isEnableProductSetting && filterProductSetting) {
				
				// Keyed by the row's app id before extension mapping, and cached per app in
				// appAndEntNumsBlackMap.
				List<String> entNumsBlackList = this.appAndEntNumsBlackMap.get(newAppId);
				if (null == entNumsBlackList) {
					entNumsBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(newAppId);
					this.appAndEntNumsBlackMap.put(newAppId, entNumsBlackList);
				}
				
				if (!CollectionUtils.isEmpty(entNumsBlackList) && entNumsBlackList.contains(newEntityNum)) {
					continue;
				}
			}
			// Cloud and app blacklists are checked against the row's own ids, before extension
			// mapping.
			String realCloudId = row.getString("cloudl_id");
			if((!CollectionUtils.isEmpty(cloudBlackSet) && cloudBlackSet.contains(realCloudId))
					|| (!CollectionUtils.isEmpty(appBlackSet) && appBlackSet.contains(newAppId))) {
				continue;
			}
			//去除实体黑名单
			if(!CollectionUtils.isEmpty(appAndEntityBlackMap)) {
				Set<String> entityNums = appAndEntityBlackMap.get(newAppId);
				if(!CollectionUtils.isEmpty(entityNums) && entityNums.contains(newEntityNum)) {
					continue;
				}
			}
			//去除权限项黑中的权限
			List<String> permissions = null;
			if(!CollectionUtils.isEmpty(appEnNumPermBlackMap)) {
				Map<String, List<String>> permissionBlack = appEnNumPermBlackMap.get(newAppId);
				if(!CollectionUtils.isEmpty(permissionBlack)) {
					permissions = permissionBlack.get(newEntityNum);
				}
				
			}
			// The permission blacklist is looked up by app, then entity number, then item id.
			if(!CollectionUtils.isEmpty(permissions) && permissions.contains(row.getString("permiteml_id"))) {
				continue;
			}
			
			// A new cloud is added under "root#FIRST" and becomes preCloudId, the parent of the
			// apps that follow.
			newCloudId = realCloudId + "#cloud";
			if (!preCloudId.equals(newCloudId)) {
				
				List<String> cloudNodeIds = nodeMap.get("root#FIRST");
				if (cloudNodeIds == null) {
					cloudNodeIds = new ArrayList<String>();
				}
				String cloudName = row.getString("cloudl_name");
				// The contains check keeps the list free of duplicates when a cloud shows up again
				// after rows of another cloud.
				if (!cloudNodeIds.contains(newCloudId)) {
					cloudNodeIds.add(newCloudId);
				}
				nodeIdAndNameMap.put(newCloudId, cloudName);
				nodeMap.put("root#FIRST", cloudNodeIds);
				updateParent(newCloudId, "root#FIRST");

				addNodeMap.put("root#FIRST", cloudNodeIds);
				addParentMap.put(newCloudId, "root#FIRST");

				preCloudId = newCloudId;
			}
			
			// From here on newAppId is the app the extension belongs to, so the node id, the label
			// and the entity and item ids all use it.
			String tempNewAppId = extAppAndOrgnlAppRel.get(newAppId);
			if (StringUtils.isNotEmpty(tempNewAppId)) {
				newAppId = tempNewAppId;
			}
			newAppNodeId = newAppId + "#app";
			if (!preAppNodeId.equals(newAppNodeId)) {
				// preCloudId already holds the current row's cloud.
				List<String> appNodeIds = nodeMap.get(preCloudId);
				if (appNodeIds == null) {
					appNodeIds = new ArrayList<String>();
				}
				String newAppName = appIdNameMap.get(newAppId);
				Long appIndustryId = row.getLong("app_industry");
				// A non-zero industry with a known name adds a suffix; for example, app "Sales" in
				// industry "Retail" becomes "Sales（Retail）", and its code label
				// "Sales（Retail）(number)". Gray rows carry industry 0 and get no suffix.
				if (appIndustryId != null && appIndustryId != 0) {
					String industryName = industryMap.get(appIndustryId);
					if (StringUtils.isNotEmpty(industryName)) {
						newAppName += '（' + industryName + '）';
					}
				}
				if (!appNodeIds.contains(newAppNodeId)) {
					appNodeIds.add(newAppNodeId);
				}
				appNodeNameMap.put(newAppNodeId, newAppName + '(' + row.getString("app_num") + ')');
				nodeMap.put(preCloudId, appNodeIds);

				addNodeMap.put(preCloudId, appNodeIds);

				nodeIdAndNameMap.put(newAppNodeId, newAppName);

				parentMap.put(newAppNodeId, preCloudId);

				addParentMap.put(newAppNodeId, preCloudId);

				preAppNodeId = newAppNodeId;
			}

			// The entity's name map entry holds its number; display names are resolved from the
			// number when nodes are shown.
			newEntityName = newEntityNum;
			StringBuilder newEntityIdSb = new StringBuilder();
			// For example, entd_id "E1", entd_num "bos_user" and app "A1" give
			// "E1|bos_user@A1#entity".
			newEntityIdSb
				.append(row.getString("entd_id"))
				.append('|')
				.append(newEntityNum)
				.append('@')
				.append(newAppId)
				.append("#entity");
			newEntityId = newEntityIdSb.toString();
			//当前实体id发生变化
			if (!preEntityId.equals(newEntityId)) {
				List<String> entityNodeIds = nodeMap.get(preAppNodeId);
				if (entityNodeIds == null) {
					entityNodeIds = new ArrayList<String>();
				}
				if (!entityNodeIds.contains(newEntityId)) {
					entityNodeIds.add(newEntityId);
				}
				
				nodeMap.put(preAppNodeId, entityNodeIds);

				addNodeMap.put(preAppNodeId, entityNodeIds);

				addParentMap.put(newEntityId, preAppNodeId);
				nodeIdAndNameMap.put(newEntityId, newEntityName);

				updateParent(newEntityId, preAppNodeId);
				preEntityId = newEntityId;
			}

			// Item names are stored under the bare item id, so one item shares a single name
			// across entities.
			permItemId = row.getString("permiteml_id");// 权限Id
			
			String permItemNum = row.getString("permitem_num");
			permItemInfoMap.put(permItemId, permItemNum);
			
			StringBuilder sbNewPermItemId = new StringBuilder();
			// For example, "bos_user|P1@A1#permItem"; the item id sits between '|' and '@'.
			sbNewPermItemId
				.append(newEntityNum)
				.append('|')
				.append(permItemId)
				.append('@')
				.append(newAppId)
				.append("#permItem");
			newPermItemId = sbNewPermItemId.toString();
			
			
			// Consecutive duplicate rows add nothing here, and an id met again later is still
			// listed once because of contains.
			if (!prePermItemId.equals(newPermItemId)) {
				List<String> permItemIds = nodeMap.get(preEntityId);
				if (permItemIds == null) {
					permItemIds = new ArrayList<String>();
				}
				String newPermItemName = row.getString("permiteml_name");

				if (!permItemIds.contains(newPermItemId)) {
					permItemIds.add(newPermItemId);
				}
				nodeMap.put(preEntityId, permItemIds);
				
				nodeIdAndNameMap.put(permItemId, newPermItemName);

				updateParent(newPermItemId, preEntityId);

				addNodeMap.put(preEntityId, permItemIds);

				addParentMap.put(newPermItemId, preEntityId);
				prePermItemId = newPermItemId;
				
				// In the direct-assignment scene, each new item adds "appId|entNum|permItemId",
				// e.g. "A1|bos_user|P1", which addFuncPermNode later prefixes with org ids.
				if(isDirectAssignPermScene() && null != this.orgId && !this.orgIds.isEmpty()){
					StringBuilder sb = jointAppIdEntNumPermItemId(newEntityNum, newAppId, permItemId);
					this.funcPermSet.add(sb.toString());
				}
			}
		}
		
		//设置权限项编码
		this.updatePermItemInfoMap(permItemInfoMap);
	}
	
	/**
	 * 判断当前树是不是被用于用户直接分配功能权限项
	 * @return
	 */
	private boolean isDirectAssignPermScene() {
		// True only after setScene("userDirectAssignPerm").
		return Objects.equals("userDirectAssignPerm", this.scene);
	}
	
	/**
	 * The output order is app, entity, item, although the arguments come as entity, app, item; for
	 * example, ("bos_user", "A1", "P1") gives "A1|bos_user|P1".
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
		// Only ids absent from the map are added. An empty or null map is left alone, so no gray
		// names are added to it.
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
		// Adds captions of gray forms that belong to apps visible to the user being assigned, and
		// only for entity numbers not already in the map. The user comes from
		// "to_be_assigned_user_id" and the account from the request; empty input returns at once.
		if (CollectionUtils.isEmpty(entNumNameMap)) {
			return;
		}
		String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
		String accountId = RequestContext.get().getAccountId();
		Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
		if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
			return;
		}
		// 转一下，防止重复
		Set<String> appGroups = new HashSet<>(8);
		// Collected into a set so each gray group's forms load once, even when several apps share
		// the group.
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
		// When nothing is stored, an empty map is written to the cache at once.
		String cache = permPageCacheUtil.get("pgCache_PermItemIdNumMap");
		if (StringUtils.isEmpty(cache)) {
			permItemInfoMap = new HashMap<>(8);
			this.permPageCacheUtil.put("pgCache_PermItemIdNumMap", SerializationUtils.toJsonString(permItemInfoMap));
		} else {
			permItemInfoMap = SerializationUtils.fromJsonString(cache, Map.class);
		}
		return permItemInfoMap;
	}
	
	/**
	 * A null map is saved as an empty one.
	 */
	private void updatePermItemInfoMap(Map<String, String> permItemInfoMap) {
		if (permItemInfoMap == null) {
			permItemInfoMap = new HashMap<>(8);
		}
		this.permPageCacheUtil.put("pgCache_PermItemIdNumMap", SerializationUtils.toJsonString(permItemInfoMap));
	}
	
	private void addNodeToList(List<TreeNode> addNodeList, TreeNode newNode) {
		// When the id is already in the list, the new node is inserted before the existing one and
		// both stay; for example, [a, b] plus b2 gives [a, b2, b]. mergeAddNode later keeps one
		// node per id: the later node in the list, at the earlier one's position.
		int index = findExistNode(addNodeList, newNode);
		if (index == -1) {
			addNodeList.add(newNode);
		} else {
			addNodeList.add(index, newNode);
		}
	}
	
	/**
	 * Linear search by id; returns -1 when the id is absent.
	 */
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
		// For each node checked in the left tree, rebuilds the path from its cloud down to it,
		// together with the siblings at each level taken from nodeMap and sorted by
		// sortForAddNodes, then sends everything to the user trees in one merged batch.
		// hasDoneEvents makes sure each parent's siblings are listed once per call. When the
		// current user passes PermCommonUtil.isCosmicUser, the root id and the cloud ids involved
		// are recorded in the page cache.
		String nodeType = null;
		List<Map<String, Object>> selectedNodes = this.allFuncPermTreeView.getTreeState().getSelectedNodes();	// 记录所有选中的节点
		// Code display is on only when the cached flag parses as true.
		boolean isShowNum = this.permPageCacheUtil.get("isShowNum") != null &&
				Boolean.parseBoolean(this.permPageCacheUtil.get("isShowNum"));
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
		// A checked cloud is added alone; its children are served later through
		// queryTreeNodeChildren.
		for (Map<String, Object> selectNode : selectedNodes) {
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
						cloudNodeName = cloudNodeName + "(" + cloudIdAndNumMap.get(cloudNodeId.substring(0, cloudNodeId.indexOf("#"))) + ")";
					} 
				} catch (Exception e) {
					logger.info(ResManager.loadKDString("parentMap中没有包含ID为%1的节点数据", "UserFuncPermTreeUtil_3", "bos-permission-formplugin", 
							new Object[] { cloudNodeId }));
					DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name", 
							new QFilter[] { new QFilter("id", "=", cloudNodeId.subSequence(0, cloudNodeId.indexOf("#cloud"))) });
					cloudNodeName = bizcloud.getString("name");
				}
				TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudNodeName, true);
				cloudNode.setIsOpened(true);
				
				TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, name, true);
				// 添加安全云下其他应用
				supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);
				// 云管理员需要将根节点和安全云节点id记录到缓存中
				if (cosmicNeedToPutCache) {
					// The root id is written at most once per call.
					this.permPageCacheUtil.put("userFuncPermTree_rootNodeId", "root#FIRST");
					cosmicNeedToPutCache = false;
				}
				if (isCosmicUser) {
					String sysCloudNodeIdSetJson = this.permPageCacheUtil.get("userFuncPermTree_sysCloudNodeId");
					if (StringUtils.isNotEmpty(sysCloudNodeIdSetJson)) {
						// The stored set is read again before adding, so ids from earlier calls
						// are kept.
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
				try {
					// If this lookup throws, the app's cloud is read from the database.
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

				// With codes the app label comes from appNodeNameMap; otherwise the plain name is
				// used.
				String appName = isShowNum ? this.appNodeNameMap.get(appNodeId) : this.nodeIdAndNameMap.get(appNodeId);
				TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
				appNode.setIsOpened(true);
				supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, 
						cloudNode, appNode);
				
				TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, name, true);
				// Entity names for the current language, fetched at most once per call.
				if (allEntNumAndNameMap == null) {
					allEntNumAndNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
				}
				// 补充其余实体节点
				supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode,
						allEntNumAndNameMap);
			} else if (nodeType.equals("#permItem")) {	// 实体权限项
				String entityNodeId = parentId;
				String permItemNodeId = id;
				// An item's ancestors come from parentMap, so its entity and app must already be
				// loaded.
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

				
				
				// The entity's name map entry holds its number.
				String entityNum = this.nodeIdAndNameMap.get(entityNodeId);
				if (allEntNumAndNameMap == null) {
					allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
				}
				
				// Shows "name(number)" with codes; when no name is found, the runtime form name is
				// used.
				String entityName = isShowNum ?  allEntNumAndNameMap.get(entityNum) + "(" + entityNum + ")" : allEntNumAndNameMap.get(entityNum);
				if (StringUtils.isEmpty(entityName)) {
					entityName = isShowNum ? PermFormCommonUtil.getRuntimeFormName(entityNum) + "(" + entityNum + ")" : PermFormCommonUtil.getRuntimeFormName(entityNum);
				}
				
				TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, entityName, true);
				entityNode.setIsOpened(true);
				// 补充其他实体节点
				supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode,
						allEntNumAndNameMap);
				
				// Items are created as leaves.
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
		// Adds every item under the entity in sorted order, using the given node for the checked
		// item and new nodes for the others. When the entity has no recorded items, nothing is
		// added; the done marker is set only after the loop.
		boolean isShowNum = this.permPageCacheUtil.get("isShowNum") != null &&
				Boolean.parseBoolean(this.permPageCacheUtil.get("isShowNum"));
		if (isShowNum && CollectionUtils.isEmpty(this.permIdAndNum)) {
			this.permIdAndNum = getPermItemInfoMap();
		}
		String hasSupplyOtherPermItemStr = "hasSupplyOtherPermItem_" + entityNodeId;
		if (!hasDoneEvents.contains(hasSupplyOtherPermItemStr)) {
			List<String> permItemNodeIdSet = this.nodeMap.get(entityNodeId);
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
					// Label "name(number)" with codes, taken from the item id between '|' and '@'.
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
		// Same pattern for the entities of an app. Names come from the entity number stored in
		// nodeIdAndNameMap, shown as "name(number)" with codes, with the runtime form name as
		// fallback.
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
		// Adds the cloud node first, then all its apps in sorted order; a cloud with no recorded
		// apps is not added at all.
		String hasSupplyOtherAppStr = "hasSupplyOtherApp_" + cloudNodeId;	// 第一次加载会加载其所有节点，之后就无需再加
		
		boolean isShowNum = this.permPageCacheUtil.get("isShowNum") != null &&
				Boolean.parseBoolean(this.permPageCacheUtil.get("isShowNum"));
		if (!hasDoneEvents.contains(hasSupplyOtherAppStr)) {
			List<String> appIds = this.nodeMap.get(cloudNodeId);
			if(appIds == null || appIds.isEmpty()) {
				return;
			}
			// 处理好列表添加顺序之后再添加
			List<String> appIdList = new ArrayList<>(appIds);
			appIdList = sortForAddNodes(appIdList);
			// The cloud goes first so that mergeAddNode finds it as the apps' parent.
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
	
	/**
	 * Writes only parentMap; the caller updates the add maps.
	 */
	private void updateParent(String id, String parentId) {
		this.parentMap.put(id, parentId);
	}
	
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// Events without a node id are ignored. The source view is passed on so that only that
		// view receives the children.
		if(e.getNodeId() == null) return;
		String nodeId = e.getNodeId().toString();
		TreeView tv = (TreeView) e.getSource();
		queryNode(nodeId, tv);
	}

    /**
     * 按名称或编码搜索树节点数据，树结构只到实体的应用层
     *
     * @param text
     */
    public void searchUserFuncPermTreeByText(String text) {

        // 检查搜索内容是否合法
        if (!SqlUtil.checkSearchText(text)) {
            // 中存在非法字符（%，'）或全部为_
            funcPermTreeView.getView().showTipNotification(ResManager
                .loadKDString("搜索中存在非法字符（%，'）或全部为_。", "UserFuncPermTreeUtil_2",
                    "bos-permission-formplugin", new Object[0]));
            // Invalid text also clears the search-mode flag, so removal returns to normal
            // handling.
            String isUserFuncPermTreeSearchMode =
                permPageCacheUtil.get("isUserFuncPermTreeSearchMode");
            if ("true".equals(isUserFuncPermTreeSearchMode)) {
                permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");
            }
            return;
        }

        // 'true'=增加显示编码
        boolean isShowNum = permPageCacheUtil.get("isShowNum") != null
            && Boolean.parseBoolean(permPageCacheUtil.get("isShowNum"));

        if (isShowNum && CollectionUtils.isEmpty(cloudIdAndNumMap)) {
            cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
        }

        // 查询实体元数据,这里没有从权限服务获取，而是直接从元数据表中获取的
        String langStr = RequestContext.get().getLang().name();
        // Searches entity names, and entity numbers when codes are shown, with a bound LIKE
        // pattern in the current language. It then rebuilds the function tree with the cloud, app
        // and entity nodes of each hit found among parentMap's entity keys, so only entities
        // already loaded into the tree can appear.
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>(3);
        String likeText = "%" + text + "%";

        // 按名称和编号搜索
        sql.append("SELECT FID, FNAME FROM T_META_MAINENTITYINFO_L ")
            .append(" WHERE (FNAME LIKE ? ");
        params.add(likeText);
        if (isShowNum) { // 显示含编码的情况，一并查出
            sql.append(" OR FID LIKE ? ");
            params.add(likeText);
        }
        sql.append(") AND FLOCALEID = ? ");
        params.add(langStr);

        // 以应用树的层级进行树型一层一层的展开
        DataSet dataSet = null;
        try {
            // 查询数据
            try {
                // A query failure is logged; the tree is still cleared and given a root before the
                // method returns.
                dataSet = DB.queryDataSet(this.getClass().getName() + ".searchUserFuncPermTree" + '.' + text,
                    DBRoute.meta, sql.toString(), params.toArray());
            } catch (Exception e) {
                logger.error("搜索" + text + "查询失败", e);
            }
            funcPermTreeView.deleteAllNodes();
            // 添加根节点
            TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();
            funcPermTreeView.addNode(rootNode);
            String rootNodeId = rootNode.getId();

            Set<String> cloudIds = new HashSet<>();
            Set<String> appIds = new HashSet<>();

            // 获取黑名单（粒度到应用实体级别的黑名单）
            if (null == blackMap) {
                blackMap = PermCommonUtil.getImpleConfigBlack();
            }
            Map<String, Set<String>> appAndEntityBlackMap = null;
            if (!CollectionUtils.isEmpty(blackMap)) {
                appAndEntityBlackMap = (Map<String, Set<String>>)blackMap.get("entityBlack");
            }

            if (null == dataSet) {
                return;
            }
            // 给实体名称添加标识
            dataSet = addGrayInfoToDSForSearch(dataSet, text);
            // Gray entities matching the text are appended as extra rows.
            if (null == dataSet) {
                return;
            }
            // 遍历查询到的实体元数据
            while (dataSet.hasNext()) {
                // 获取实体编码和名称
                Row row = dataSet.next();
                String entityNum = row.getString("FID");
                String entityName = row.getString("FNAME");
                if (isShowNum) {
                    entityName = entityName + "(" + entityNum + ")";
                }
                // Every parentMap entry is checked for every row, and one entity may appear under
                // several apps.
                for (Map.Entry<String, String> entry : parentMap.entrySet()) {
                    // 实体节点key格式为“前缀|实体编码@应用Id#entity”，value为应用节点Id
                    String nodeKey = entry.getKey();
                    // key必须以 #entity结尾
                    if (!nodeKey.endsWith("#entity")) {
                        continue;
                    }
                    // For example, "E1|bos_user@A1#entity" gives "bos_user".
                    String tempEntityNum = nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@'));
                    if (!tempEntityNum.equals(entityNum)) {
                        continue;
                    }
                    // 取应用和云节点Id
                    String appId = entry.getValue();
                    String cloudId = parentMap.get(appId);
                    // 是否显示编码分别获取应用、云的名称
                    String appName = isShowNum ? appNodeNameMap.get(appId) : nodeIdAndNameMap.get(appId);
                    // With codes the label is "name(code)", looked up by the cloud id without
                    // "#cloud".
                    String cloudName = isShowNum
                        ? nodeIdAndNameMap.get(cloudId) + "("
                            + cloudIdAndNumMap.get(cloudId.substring(0, cloudId.indexOf("#"))) + ")"
                        : nodeIdAndNameMap.get(cloudId);
                    // 判断根节点下是否存在这个云的节点
                    if (cloudIds.contains(cloudId)) {
                        // 判断树节点中是否存在这个应用的节点
                        if (appIds.contains(appId)) {
                            // When the cloud and app are already on the tree, the entity is added
                            // under the app unless the entity blacklist for that app lists it.
                            Set<String> entities = null;
                            if (!CollectionUtils.isEmpty(appAndEntityBlackMap)) {
                                entities = appAndEntityBlackMap.get(appId);
                            }
                            if (CollectionUtils.isEmpty(entities) || !entities.contains(entityNum)) {
                                // 应用下添加当前实体的子节点
                                TreeNode appNode = rootNode.getTreeNode(appId, 2);
                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                                appNode.addChild(entityNode);
                                // 展开应用节点
                                funcPermTreeView.expand(appId);
                            }
                        } else {
                            // When the cloud is present but the app is new, the app is created
                            // under the cloud and the entity under the app.
                            TreeNode cloudNode = rootNode.getTreeNode(cloudId, 1);
                            TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                            appIds.add(appId);
                            cloudNode.addChild(appNode);
                            funcPermTreeView.expand(cloudId);
                            // 再添加实体子节点
                            TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                            appNode.addChild(entityNode);
                            funcPermTreeView.expand(appId);
                        }
                    } else { // 树节点中，不存在这个实体的云号码
                        // When neither is present, the cloud, app and entity are all created and
                        // each level is expanded.
                        TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
                        cloudIds.add(cloudId);
                        rootNode.addChild(cloudNode);
                        funcPermTreeView.expand(rootNodeId);
                        TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                        appIds.add(appId);
                        cloudNode.addChild(appNode);
                        funcPermTreeView.expand(cloudId);
                        TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                        appNode.addChild(entityNode);

                        funcPermTreeView.expand(appId);
                    }
                }
            }
        } finally {
            PermCommonUtil.closeDataSet(dataSet);
        }
    }

    /**
     * Orders sibling ids according to the type of the first id. Entities follow the app's menu
     * order, then the rest sort by locale-aware name; items follow their database sequence when
     * any is non-zero, otherwise their numbers; all other ids sort as strings. The input list may
     * be changed or reordered, and empty input gives a new empty list.
     */
    private List<String> sortForAddNodes(List<String> childNodeIdList) {
        // 当前数据的业务实体有序数组
        List<String> newChildNodeIdList;
        // 为空不需要排序
        if (CollectionUtils.isEmpty(childNodeIdList)) {
            newChildNodeIdList = new ArrayList<>();
            return newChildNodeIdList;
        }
        String childNodeId = childNodeIdList.get(0);
        if (childNodeId.contains("#entity")) {
            // The app id is read from the first entity, between '@' and '#'; all entities are
            // assumed to belong to that app.
            String appId = childNodeId.substring(childNodeId.indexOf('@') + 1, childNodeId.indexOf('#'));
            List<AppMenuElement> listMenuNode = null;
            try {
                // 获取按菜单排好序的实体列表
                listMenuNode = PermTreeUtil.getSortedMenuList(appId);
            } catch (Exception e) {
                // 若排序失败，那么不需要排序了
                return childNodeIdList;
            }

            newChildNodeIdList = new ArrayList<>(8);

            List<String> formNumsFromMenu = new ArrayList<>(8);
            for (AppMenuElement menuNode : listMenuNode) {
                String formNum = menuNode.getFormNumber();
                if (!StringUtils.isEmpty(formNum)) {// 收集菜单树中form的编码
                    formNumsFromMenu.add(formNum);
                }
            }
            // 给定form的编码找到实体ID
            Map<String, String> formNumAndEntNumMap = PermCommonUtil.getEntityNumsByFormNums(formNumsFromMenu);

            // 按照菜单树的节点ID过滤出数据中的实体ID
            for (AppMenuElement menuNode : listMenuNode) {
                String formNum = menuNode.getFormNumber();
                if (StringUtils.isEmpty(formNum)) {
                    continue;
                }
                String entityNum = formNumAndEntNumMap.get(formNum);
                if (StringUtils.isEmpty(entityNum)) {
                    continue;
                }
                // 若获取上来是empty的话，则用formNumber去匹配
                if ("empty".equals(entityNum)) {
                    // A mapping of "empty" means the form number itself is used as the entity
                    // number.
                    entityNum = formNum;
                }

                Iterator<String> iter = childNodeIdList.iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // A substring test: the first remaining id that contains the number is taken
                    // and removed; for example, "bos_user" matches "E1|bos_user@A1#entity".
                    if (key.contains(entityNum)) {
                        newChildNodeIdList.add(key);
                        iter.remove();
                        break;
                    }
                }
            }

            // 按名称排序未配置在菜单中的实体列表
            if (!childNodeIdList.isEmpty()) {
                // The remaining entities are sorted by their value in nodeIdAndNameMap, which
                // holds the entity number, using a collator for the request locale.
                Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
                childNodeIdList.sort(new Comparator<String>() {
                    @Override
                    public int compare(String e1, String e2) {
                        String value1 = nodeIdAndNameMap.get(e1);
                        String value2 = nodeIdAndNameMap.get(e2);
                        return cltr.compare(value1, value2);
                    }

                });
            }

            // 将未配置在菜单中的实体放在后面
            newChildNodeIdList.addAll(childNodeIdList);

            return newChildNodeIdList;
        } else if (childNodeId.contains("#permItem")) {
            // Sequence keys have the form "entNum|permItemId", as does the text of an item id
            // before '@'; for example, "bos_user|P1@A1#permItem" gives "bos_user|P1". When any
            // sequence is non-zero, pairs lacking a sequence compare as equal; otherwise items
            // compare by number, falling back to their ids.
            final Map<String, Integer> permItemSeqInfo = getPermItemSeqInfo(childNodeIdList);// 构建列表
            final boolean existNotZeroSeq = existNotZeroSeq(permItemSeqInfo);// 判断是否存在不为0的序号
            final Map<String, String> permItemInfoMap = getPermItemInfoMap();
            childNodeIdList.sort(new Comparator<String>() {

                @Override
                public int compare(String key1, String key2) {
                    if (existNotZeroSeq) {// 有不为0的序号时，按照序号列表进行排序
                        Integer seq1 = permItemSeqInfo.get(key1.substring(0, key1.indexOf('@')));
                        Integer seq2 = permItemSeqInfo.get(key2.substring(0, key2.indexOf('@')));
                        if (seq1 == null || seq2 == null) {
                            return 0;
                        }

                        return seq1.compareTo(seq2);
                    } else {// 否则按照名称来排序
                        String permItem1 = key1.substring(key1.indexOf('|') + 1, key1.indexOf('@'));
                        String permItem2 = key2.substring(key2.indexOf('|') + 1, key2.indexOf('@'));

                        if (null == permItemInfoMap || permItemInfoMap.get(permItem1) == null
                            || permItemInfoMap.get(permItem2) == null) {
                            return permItem1.compareTo(permItem2);
                        } else {
                            return permItemInfoMap.get(permItem1).compareTo(permItemInfoMap.get(permItem2));
                        }
                    }
                }

            });
        } else {// 其他节点按key排序
            // Clouds and apps sort by the text of their ids.
            childNodeIdList.sort(new Comparator<String>() {
                @Override
                public int compare(String key1, String key2) {
                    return key1.compareTo(key2);
                }

            });
        }

        newChildNodeIdList = childNodeIdList;
        return newChildNodeIdList;
    }

    private boolean existNotZeroSeq(Map<String, Integer> seqInfo) {
        // Returns true as soon as one non-null value other than 0 is found.
        Collection<Integer> values = seqInfo.values();
        Iterator<Integer> iter = values.iterator();
        while (iter.hasNext()) {
            Integer integer = iter.next();
            if (integer != null && (!integer.equals(0))) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Integer> getPermItemSeqInfo(List<String> permItemIdList) {
        // Reads the entity number from the first id only, so the list must hold items of a single
        // entity. Each row becomes "entNum|permItemId" mapped to its sequence, and
        // try-with-resources closes the data set.
        Map<String, Integer> result = new HashMap<>(8);
        if (permItemIdList != null && !permItemIdList.isEmpty()) {
            String firstPermItemId = permItemIdList.get(0);
            String entityNum = firstPermItemId.substring(0, firstPermItemId.indexOf('|'));

            StringBuilder sql = new StringBuilder(" SELECT funcperm.fentitytypeid funcperm_entnum, ")
                .append(" funcperm.fpermitemid permiteml_id, funcperm.fseq permitem_seq ")
                .append(" FROM t_perm_functionperm funcperm ")
                .append(" WHERE funcperm.fentitytypeid = ? ");

            try (DataSet finalDS =
                DB.queryDataSet("UserFuncPermTreeUtil.getPermItemSeqInfo", DBRoute.permission,
                    sql.toString(), new Object[] {entityNum})) {

                while (finalDS.hasNext()) {
                    Row row = finalDS.next();

                    String funPermEntNum = row.getString("funcperm_entnum");
                    String permItemId = row.getString("permiteml_id");

                    Integer permItemSeq = row.getInteger("permitem_seq");

                    result.put(funPermEntNum + '|' + permItemId, permItemSeq);
                }
            }

            return result;
        }
        return new HashMap<>(0);
    }

    /**
     * 查询节点数据
     *
     * @param nodeId
     * @param tv
     */
    private void queryNode(String nodeId, TreeView tv) {
        // Answers a lazy expansion. It takes the node's children from nodeMap, filters them for
        // field and data trees when the configured-only option is on, sorts and labels them, and
        // sends them to the requesting view only. A node without recorded children gets nothing.
        List<String> childNodeIds = nodeMap.get(nodeId);

        if (CollectionUtils.isEmpty(childNodeIds)) {
            return;
        }

        // 获取树视图的key
        String curTreeViewKey = tv.getKey();

        TreeNode newChildNode = null;

        List<String> childNodeIdList = new ArrayList<>(childNodeIds);

        boolean hasSetPerm = false;

        List<String> hasSetEntityKeys = null;

        boolean flag = false;

        // 客户化展现，只在数据权限和字段权限有
        if (curTreeViewKey.equals("tree_fieldperm")) {
            // For the field tree, the checkbox value decides the filter. The configured entity
            // keys are read per org, or from the general key when orgId is empty or "-1".
            hasSetPerm = (Boolean) tv.getModel().getValue("fieldshowsetup");
            if (StringUtils.isNotEmpty(orgId) && !"-1".equals(orgId)) {
                hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetFieldPerm_" + orgId);
            } else {
                hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetFieldPerm");
            }
            flag = true;
        } else if (curTreeViewKey.equals("tree_dataperm")) {
            hasSetPerm = (Boolean) tv.getModel().getValue("datashowsetup");
            if (StringUtils.isNotEmpty(orgId) && !"-1".equals(orgId)) {
                hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetDataPerm_" + orgId);
            } else {
                hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetDataPerm");
            }
            flag = true;
        }

        // 若启用客户化展现并且符合条件，则只展现客户化部分实体数据
        if (hasSetPerm && flag) {
            childNodeIdList.clear();
            for (String newChildNodeId : childNodeIds) {
                String entityNum = null;
                String entityKey = "";
                // Entities are matched on "entNum@appId", since the same entity differs per app.
                if (newChildNodeId != null && newChildNodeId.contains("#entity")) {
                    entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(newChildNodeId);
                    // 同一实体在不同应用下数据不一样，所以需要区分下
                    String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newChildNodeId);
                    entityKey = entityNum + "@" + appId;
                } else {
                    entityNum = null;
                }
                if (StringUtils.isNotEmpty(entityNum)) {
                    for (String hasSetEntityKey : hasSetEntityKeys) {
                        if (entityKey.equals(hasSetEntityKey)) { // 已设置数据中有与当前实体相等的节点
                            childNodeIdList.add(newChildNodeId);
                        }
                    }
                } else { // 非实体节点，需遍历其子节点
                    // Cloud and app children are kept when an entity below them is configured.
                    getPermSetupList(newChildNodeId, newChildNodeId, hasSetEntityKeys, childNodeIdList);
                }
            }
        }
        childNodeIdList = sortForAddNodes(childNodeIdList);

        // 'true'=增加显示编码
        boolean isShowNum = permPageCacheUtil.get("isShowNum") != null
            && Boolean.parseBoolean(permPageCacheUtil.get("isShowNum"));
        Map<String, String> allEntityNameMap = null;

        List<TreeNode> addNodeList = new ArrayList<>(childNodeIdList.size());

        // 若显示编码，则获取权限项编码
        if (isShowNum) {
            permIdAndNum = getPermItemInfoMap();
        }

        for (String newChildNodeId : childNodeIdList) {
            // default true表示有子节点。如果是权限项节点，那么hasChild=false
            boolean hasChild = true;
            // Items are always leaves, and entities are leaves in the field and data trees, which
            // stop there.
            if ((flag && newChildNodeId.contains("#entity")) || newChildNodeId.contains("#permItem")) {
                hasChild = false;
            }
            // 初始化名称
            String nodeName = "";

            // 若为权限项节点
            if (newChildNodeId.endsWith("#permItem")) {

                // 获取权限项Id
                String permItemId = newChildNodeId.substring(newChildNodeId.indexOf('|') + 1, newChildNodeId.indexOf(
                    '@'));
                // 若需要显示编码，则显示名称(编码)
                nodeName = isShowNum ? nodeIdAndNameMap.get(permItemId) + "(" + permIdAndNum.get(permItemId) + ")"
                    : nodeIdAndNameMap.get(permItemId);
            } else if (newChildNodeId.endsWith("#entity")) {
                // 实体节点
                String entityNum = newChildNodeId.substring(newChildNodeId.indexOf('|') + 1, newChildNodeId.indexOf(
                    '@'));
                // 第一次获取所有实体，避免每次都获取所有实体
                if (CollectionUtils.isEmpty(allEntityNameMap)) {
                    // 从缓存中获取所有实体，尽量降低查询次数
                    allEntityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
                    if (!CollectionUtils.isEmpty(allEntityNameMap)) {
                        // 补充灰度实体名称
                        supplyGrayEntityName(allEntityNameMap);
                        nodeName = allEntityNameMap.get(entityNum);
                    }
                } else {
                    nodeName = allEntityNameMap.get(entityNum);
                }

                // 若需要显示编码，则显示名称(编码)
                if (isShowNum) {
                    nodeName = nodeName + "(" + entityNum + ")";
                }

            } else {
                // 非权限项节点，通过缓存获取，即云、用户组、标准功能、插件注册的名称，若需要显示编码，则显示名称(编码)
                if (isShowNum) {
                    // For cloud and app ids with codes, the label comes from appNodeNameMap; an
                    // absent label is built from app metadata using the text before '#'.
                    nodeName = appNodeNameMap.get(newChildNodeId);
                    if (StringUtils.isEmpty(nodeName)) {
                        String appId = newChildNodeId.split("#")[0];
                        String appNumber = AppMetadataCache.getAppNumberById(appId);
                        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                        String appName = appInfo.getName().getLocaleValue();
                        nodeName = appName + "(" + appNumber + ")";
                    }
                } else {
                    nodeName = nodeIdAndNameMap.get(newChildNodeId);
                }
            }
            // Each node is created with the expanded node as its parent.
            newChildNode = new TreeNode(nodeId, newChildNodeId, nodeName, hasChild);

            // 添加到树节点中
            addNodeList.add(newChildNode);
        }

        // 树节点的添加，默认不展开
        userTreeAddNode(addNodeList, tv, false, false, new HashSet<>(8));
    }

    /**
     * Adds childEntry to the result once for each entity beneath newChildNodeId whose
     * "entNum@appId" is in the configured list.
     */
    private void getPermSetupList(String newChildNodeId, String childEntry, List<String> hasSetEntityKeys,
        List<String> childNodeIdList) {
        List<String> tempChildNodeSet;
        tempChildNodeSet = nodeMap.get(newChildNodeId);// 取到应用的节点
        // Copies the child list before walking it; the node must have a child list in nodeMap.
        List<String> tempNodeIdList = new ArrayList<>(tempChildNodeSet);
        for (String newChildChildNodeId : tempNodeIdList) {// 遍历应用节点下的实体子节点
            String entityNum = "";
            String appId = "";
            String entityKey = "";
            if (newChildChildNodeId != null && newChildChildNodeId.contains("#entity")) {
                entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(newChildChildNodeId);
                // 同一实体在不同应用下数据不一样，所以需要区分下
                appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newChildChildNodeId);
                entityKey = entityNum + "@" + appId;
            } else {
                entityNum = null;
            }
            if (StringUtils.isNotEmpty(entityNum)) {
                for (String tempEntityKey : hasSetEntityKeys) {
                    if (entityKey.equals(tempEntityKey)) {
                        childNodeIdList.add(childEntry);

                    }
                }
            }
        }
    }

    /**
     * 获取当前权限数据
     *
     * @return
     */
    public List<Map<String, String>> getCurPermData() {
        // Lists every item currently under an entity as {entityNumber, permItemId, appId}. The
        // entity number and app id come from the entity node id through AllFuncPermTreeUtil, and
        // the item id from between '|' and '@' of the item node id.
        List<Map<String, String>> dataLists = new ArrayList<>(8);
        // 拼装参数
        Map<String, String> data = null;
        for (Map.Entry<String, List<String>> entry : nodeMap.entrySet()) {

            String nodeId = entry.getKey();
            List<String> permItemSet = entry.getValue();

            if (CollectionUtils.isEmpty(permItemSet)) {
                continue;
            }

            if (nodeId.contains("#entity")) {
                for (String permItemNodeId : permItemSet) {
                    data = new HashMap<>(8);
                    // 获取实体编码
                    String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
                    // 获取应用Id
                    String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
                    // 获取权限项编码
                    String permItemId = permItemNodeId.substring(permItemNodeId.indexOf('|') + 1, permItemNodeId.indexOf(
                        '@'));
                    data.put("entityNumber", entityNum);
                    data.put("permItemId", permItemId);
                    data.put("appId", appId);
                    // 添加到列表中
                    dataLists.add(data);
                }
            }
        }
        return dataLists;
    }

    public Set<String> getCurPermDataEntNumAppIdSet() {
        // Collects, for every child id in nodeMap, the text between '|' and '#'. For example,
        // "bos_user|P1@A1#permItem" gives "P1@A1", "E1|bos_user@A1#entity" gives "bos_user@A1",
        // and "A1#app", which has no '|', gives "A1".
        Set<String> set = new HashSet<>(8);
        for (Map.Entry<String, List<String>> entry : nodeMap.entrySet()) {
            String nodeId = entry.getKey();
            if (StringUtils.isEmpty(nodeId)) {
                continue;
            }
            List<String> childIds = nodeMap.get(nodeId);
            if (CollectionUtils.isEmpty(childIds)) {
                continue;
            }
            for (String key : childIds) {
                set.add(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
            }
        }

        return set;
    }

    /**
     * Shows the permissions of a business role, read from the given detail table. The function
     * view is reset to a bare root first, and an empty role id stops there. Unless the
     * "fromShowNum" flag is set, the role's rows are joined to deployed apps, entities and
     * localized items and fed to queryDataBySQL; the cloud nodes are then rebuilt from parentMap
     * and the maps saved.
     */
    public void loadBizRolePermFromDB(String bizRoleId, String table) {

        TreeNode funcPermTree = createRootNode();
        funcPermTreeView.deleteAllNodes();
        funcPermTreeView.addNode(funcPermTree);
        if (StringUtils.isEmpty(bizRoleId)) {
            return;
        }
        // 表名直接拼入SQL，只允许字母、数字和下划线
        if (table == null || !table.matches("[A-Za-z0-9_]+")) {
            // The name must be one or more letters, digits or underscores, because it is
            // concatenated into the SQL; for example, "t_perm_roledetail" passes and "t perm" is
            // rejected.
            throw new IllegalArgumentException("Invalid table name: " + table);
        }

        boolean isShowNum = permPageCacheUtil.get("isShowNum") != null && Boolean
            .parseBoolean(permPageCacheUtil.get("isShowNum"));
        // The flag marks a refresh for code display only, so the database is not queried again.
        boolean isFromShowNum = permPageCacheUtil.get("fromShowNum") != null;

        if (isShowNum && CollectionUtils.isEmpty(cloudIdAndNumMap)) {
            cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
        }

        String langStr = RequestContext.get().getLang().name();

        String algoKeyPrefix = this.getClass().getName() + ".loadBizRolePermFromDB.";
        DataSet bizRolePermDS = null, entityDS = null, permItemDS = null, appEntPermItemDS2 = null, cloudAppDS = null, finalDS = null, tempDS1 = null, tempDS2 = null;
        try {
            if (!isFromShowNum) {
                bizRolePermDS = DB.queryDataSet(algoKeyPrefix + "bizRolePermDS", DBRoute.permission,
                    " SELECT rolepd.fentitytypeid rolepd_entnum,  rolepd.FBIZAPPID rolepd_appid, rolepd.FPERMITEMID rolepd_permitemid "
                        + " FROM " + table + " rolepd  INNER JOIN t_perm_bizrole bizrole on rolepd.FID = bizrole.FID"
                        + " WHERE bizrole.FID = ?", new Object[] {Long.valueOf(bizRoleId)});

                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry "
                        + " FROM t_meta_bizapp app "
                        + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                        + " WHERE app.FDEPLOYSTATUS = '2' ", new Object[] {langStr});

                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                    " SELECT entd.FID entd_id, entd.FNumber entd_num  FROM t_meta_entitydesign entd "
                        + " WHERE entd.FTYPE = '0' ");

                permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
                    " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
                        + " FROM t_perm_permitem permitem "
                        + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ",
                    new Object[] {langStr});

                // Role rows are kept only for deployed apps, then matched to entities by number,
                // then to items by id.
                tempDS1 = bizRolePermDS.join(cloudAppDS).on("rolepd_appid", "app_id")
                    .select(new String[]{"rolepd_entnum", "rolepd_permitemid"}, new String[] {"cloudl_id", "cloudl_name",
                        "app_id", "app_num", "app_industry"})
                    .finish();

                tempDS2 = tempDS1.join(entityDS).on("rolepd_entnum", "entd_num")
                    .select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry",
                        "rolepd_permitemid"}, new String[] {"entd_num", "entd_id"})
                    .finish();

                finalDS = tempDS2.join(permItemDS).on("rolepd_permitemid", "permiteml_id")
                    .select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num",
                        "entd_id"}, new String[] {"permiteml_id", "permitem_num", "permiteml_name"})
                    .finish().orderBy(new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});

                queryDataBySQL(finalDS, false, true);
            }

            TreeNode rootNode = createRootNode();
            rootNode.setIsOpened(true);
            // Clouds are the parentMap entries whose parent is the root; their children load
            // lazily.
            Set<Map.Entry<String, String>> elementSet = parentMap.entrySet();
            List<String> cloudIds = new ArrayList<String>(8);
            for (Map.Entry<String, String> entry : elementSet) {
                String nodeId = entry.getKey();
                String parentNodeId = entry.getValue();
                if (StringUtils.isEmpty(parentNodeId)) {
                    continue;
                }
                if (!"root#FIRST".equals(parentNodeId)) {
                    continue;
                }
                // 创建云
                cloudIds.add(nodeId);
            }
            sortCloudIdBySeq(cloudIds);
            for (String tempCloudId : cloudIds) {
                String cloudName = nodeIdAndNameMap.get(tempCloudId);
                if (isShowNum) {
                    String num = cloudIdAndNumMap.get(tempCloudId.substring(0, tempCloudId.indexOf("#")));
                    cloudName = cloudName + "(" + num + ")";
                }

                TreeNode cloudNode =
                    new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
            }
            // Only cloud nodes are sent, and the function tree's root is expanded afterwards.
            List<TreeNode> addNodeList = rootNode.getChildren();
            if (addNodeList != null && addNodeList.size() > 0) {
                userTreeAddNode(addNodeList, null, false, false, new HashSet<String>(8));
                funcPermTreeView.expand("root#FIRST");
            }

            updateCache();

        } finally {
            PermCommonUtil.closeDataSet(bizRolePermDS, entityDS, permItemDS, appEntPermItemDS2, cloudAppDS, finalDS,
                tempDS1, tempDS2);
        }

    }

    /**
     * Same flow as loadBizRolePermFromDB, for a role from t_perm_rolepermdetial. All three views
     * are reset and expanded, so the three-view form is needed, and the "fromShowNum" flag is
     * cleared after use.
     */
    public void loadRolePermFromDB(String roleId) {
        initialTreeView();
        if (StringUtils.isEmpty(roleId)) {
            return;
        }

        boolean isShowNum = permPageCacheUtil.get("isShowNum") != null && Boolean
            .parseBoolean(permPageCacheUtil.get("isShowNum"));
        boolean isFromShowNum = permPageCacheUtil.get("fromShowNum") != null;
        // A local map, separate from the cloudIdAndNumMap field.
        Map<String, String> cloudIdAndNumMap = null;
        if (isShowNum && CollectionUtils.isEmpty(cloudIdAndNumMap)) {
            cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
        }

        String langStr = RequestContext.get().getLang().name();

        String algoKeyPrefix = this.getClass().getName() + ".loadRolePermFromDB.";
        DataSet rolePermDS = null, entityDS = null, permItemDS = null, cloudAppDS = null, finalDS = null, tempDS1 =
            null, tempDS2 = null;
        try {
            if (!isFromShowNum) {
                rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission,
                    " select rolepd.fentitytypeid rolepd_entnum, rolepd.fbizappid rolepd_appid, rolepd.fpermitemid rolepd_permitemid "
                        + " from t_perm_rolepermdetial rolepd " + " where rolepd.froleid = ?",
                    new Object[] {roleId});

                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry "
                        + " FROM t_meta_bizapp app "
                        + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                        + " WHERE app.FDEPLOYSTATUS = '2' ", new Object[] {langStr});

                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                    " SELECT entd.FID entd_id, entd.FNumber entd_num  FROM t_meta_entitydesign entd "
                        + " WHERE entd.FTYPE = '0' ");

                permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
                    " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
                        + " FROM t_perm_permitem permitem "
                        + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ",
                    new Object[] {langStr});

                tempDS1 = rolePermDS.join(cloudAppDS).on("rolepd_appid", "app_id")
                    .select(new String[] {"rolepd_entnum", "rolepd_permitemid"}, new String[] {"cloudl_id", "cloudl_name",
                        "app_id", "app_num", "app_industry"})
                    .finish();
                tempDS2 = tempDS1.join(entityDS).on("rolepd_entnum", "entd_num")
                    .select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry",
                        "rolepd_permitemid"}, new String[] {"entd_num", "entd_id"})
                    .finish();

                finalDS = tempDS2.join(permItemDS).on("rolepd_permitemid", "permiteml_id")
                    .select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num",
                        "entd_id"}, new String[] {"permiteml_id", "permitem_num", "permiteml_name"})
                    .finish().orderBy(new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});

                queryDataBySQL(finalDS, false, true);
            }
            // Cleared so that the next call queries the database again.
            permPageCacheUtil.remove("fromShowNum");

            TreeNode rootNode = createRootNode();
            rootNode.setIsOpened(true);
            Set<Map.Entry<String, String>> elementSet = parentMap.entrySet();
            List<String> cloudIds = new ArrayList<String>(8);
            for (Map.Entry<String, String> entry : elementSet) {
                String nodeId = entry.getKey();
                String parentNodeId = entry.getValue();
                if (StringUtils.isEmpty(parentNodeId)) {
                    continue;
                }
                if (!parentNodeId.equals("root#FIRST")) {
                    continue;
                }
                // 创建云
                cloudIds.add(nodeId);
            }
            sortCloudIdBySeq(cloudIds);
            for (String tempCloudId : cloudIds) {
                String cloudName = nodeIdAndNameMap.get(tempCloudId);

                if (isShowNum && StringUtils.isNotEmpty(tempCloudId) && !tempCloudId.equals("root#FIRST")) {
                    cloudName = cloudName + "(" + cloudIdAndNumMap.get(tempCloudId.substring(0, tempCloudId.indexOf("#")))
                        + ")";
                }

                TreeNode cloudNode =
                    new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
            }
            List<TreeNode> addNodeList = rootNode.getChildren();
            if (addNodeList != null && addNodeList.size() > 0) {
                userTreeAddNode(addNodeList, null, false, false, new HashSet<String>(8));
                funcPermTreeView.expand("root#FIRST");
                fieldPermTreeView.expand("root#FIRST");
                if (dataPermTreeView != null)
                    dataPermTreeView.expand("root#FIRST");
            }

            updateCache();

        } finally {
            PermCommonUtil.closeDataSet(rolePermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2);
        }

    }

    public void initialTreeView() {
        // Each view gets its own root node. The field view must exist; the data view is optional.
        TreeNode funcPermTree = createRootNode();
        TreeNode fieldPermTree = createRootNode();
        TreeNode dataPermTree = createRootNode();
        funcPermTreeView.deleteAllNodes();
        fieldPermTreeView.deleteAllNodes();
        // 注意，此三个权限树视图，必须都add一个根节点
        funcPermTreeView.addNode(funcPermTree);
        fieldPermTreeView.addNode(fieldPermTree);
        if (dataPermTreeView != null) {
            dataPermTreeView.deleteAllNodes();
            dataPermTreeView.addNode(dataPermTree);
        }
    }

    /**
     * 加载人员被禁用的功能权限
     */
    public void loadUserDisPermFromDB(Long userId, Long orgId) {
        // Defaults to rebuilding the assigned tree after loading.
        loadUserDisPermFromDB(userId, orgId, true);
    }

    /**
     * Loads a user's disabled permissions for one org once per page, guarded by a flag keyed by
     * user and org, then optionally rebuilds the function view from parentMap. The rebuild adds
     * each cloud to every view through userTreeAddCloudNode, then adds the root holding the clouds
     * to every view. The maps are saved in either case.
     */
    public void loadUserDisPermFromDB(Long userId, Long orgId, boolean ifChangeAssignedTree) {
        // 禁用权限尚未初始化时才从数据库加载
        String userDisPermHasInitial =
                permPageCacheUtil.get("PageCache_UserDisablePerm_Initialed_" + userId + "_" + orgId);
        if (userDisPermHasInitial == null) {
            String langStr = RequestContext.get().getLang().name();

            String algoKeyPrefix = this.getClass().getName() + ".loadUserDisPermFromDB.";

            DataSet disfuncPermDS = null, entityDS = null, permItemDS = null, cloudAppDS = null, finalDS = null, tempDS1 =
                    null, tempDS2 = null;
            try {
                disfuncPermDS = DB.queryDataSet(algoKeyPrefix + "disfuncPermDS", DBRoute.permission,
                        " select fentitytypeid dfp_entnum, fbizappid dfp_appid, fpermitemid dfp_permitemid from t_perm_disfunperm "
                                + "where fuserid = ? and forgid = ?", new Object[]{userId, orgId});

                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                        " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry "
                                + " FROM t_meta_bizapp app "
                                + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                                + " WHERE app.FDEPLOYSTATUS = '2' ", new Object[]{langStr});

                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                        " SELECT entd.FID entd_id, entd.FNumber entd_num  FROM t_meta_entitydesign entd "
                                + " WHERE entd.FTYPE = '0' ");

                permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
                        " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
                                + " FROM t_perm_permitem permitem "
                                + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ",
                        new Object[]{langStr});

                tempDS1 = disfuncPermDS.join(cloudAppDS).on("dfp_appid", "app_id")
                        .select(new String[]{"dfp_entnum", "dfp_permitemid"}, new String[]{"cloudl_id", "cloudl_name",
                                "app_id", "app_num", "app_industry"})
                        .finish();

                tempDS2 = tempDS1.join(entityDS).on("dfp_entnum", "entd_num")
                        .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry",
                                "dfp_permitemid"}, new String[]{"entd_num", "entd_id"})
                        .finish();

                finalDS = tempDS2.join(permItemDS).on("dfp_permitemid", "permiteml_id")
                        .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num",
                                "entd_id"}, new String[]{"permiteml_id", "permitem_num", "permiteml_name"})
                        .finish().orderBy(new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});
                queryDataBySQL(finalDS, false, true);

                // The flag is written after the load, so a failed load is tried again next time.
                permPageCacheUtil.put("PageCache_UserDisablePerm_Initialed_" + userId + "_" + orgId, "1");
            } finally {
                PermCommonUtil.closeDataSet(disfuncPermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2);
            }


        }


        if (ifChangeAssignedTree) {
            boolean isShowNum = permPageCacheUtil.get("isShowNum") != null
                    && Boolean.parseBoolean(permPageCacheUtil.get("isShowNum"));
            if (isShowNum && CollectionUtils.isEmpty(cloudIdAndNumMap)) {
                cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
            }
            // Only the function view is cleared before the rebuild.
            funcPermTreeView.deleteAllNodes();

            TreeNode rootNode = createRootNode();
            rootNode.setIsOpened(true);
            Set<Map.Entry<String, String>> elementSet = parentMap.entrySet();
            List<String> cloudIds = new ArrayList<String>(8);
            for (Map.Entry<String, String> entry : elementSet) {
                String nodeId = entry.getKey();
                String parentId = entry.getValue();
                if (StringUtils.isEmpty(parentId)) {
                    continue;
                }
                if (!parentId.equals("root#FIRST")) {
                    continue;
                }
                // 创建云
                cloudIds.add(nodeId);
            }
            sortCloudIdBySeq(cloudIds);
            for (String tempCloudId : cloudIds) {
                // With codes, the label is "name(code)", with the code looked up by the cloud id
                // without its suffix.
                String cloudName = isShowNum ? nodeIdAndNameMap.get(tempCloudId) + "(" + cloudIdAndNumMap
                        .get(tempCloudId.substring(0, tempCloudId.indexOf("#"))) + ")" : nodeIdAndNameMap.get(tempCloudId);
                TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
                userTreeAddCloudNode(cloudNode);
            }
            for(int i = 0; i< userTreeViews.length; i ++){
                if(userTreeViews[i] != null) {
                    userTreeViews[i].addNode(rootNode);
                }
            }
        }

        updateCache();

    }


    /**
     * Kept for older callers. It always marks the call as a load operation and reads the
     * visibility map from the cache.
     */
    @Deprecated
    public void loadUserPermFromDB(Long userId, Long orgId, boolean ifBatchMode) {
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("userId", userId);
        paraMap.put("orgId", orgId);
        paraMap.put("ifBatchMode", ifBatchMode);
        paraMap.put("isLoadRightTreeOp", Boolean.TRUE);

        loadUserPermFromDB(paraMap);
    }

	/**
	 * a加载 - 用户拥有的功能权限
	 */
	public void loadUserPermFromDB(Map<String, Object> paraMap) {
		// Loads a user's permissions for one dimension id. Data comes from the database only when
		// nodeMap is empty and the flag for this user and org is absent; otherwise the existing
		// maps are reused. The maps are always saved, and in batch mode the method returns before
		// touching the views.
		Long userId = (Long) paraMap.get("userId"), orgId = (Long) paraMap.get("orgId");
		// 批量授权标识
		boolean isLoadRightTreeOp = (Boolean) paraMap.get("isLoadRightTreeOp"), ifBatchMode = (Boolean) paraMap
				.get("ifBatchMode");
		// 用于过滤无效节点
		Map<String, String> ifControlMap = null == paraMap.get("ifControlMap") ? getIfSkipMap()
				: (Map<String, String>) paraMap.get("ifControlMap");

		/**
		 * 如果缓存 和memory中都有对应的数据 则直接用memory数据
		 */
		String userPermHasInitial = (String) permPageCacheUtil.get("PageCache_UserFuncPerm_Initialed_" + userId + "_" + orgId);
		if ((nodeMap.size() == 0) && (userPermHasInitial == null)) {
			/**
			 * 细节1 - 统一语言环境
			 */
			final String langStr = RequestContext.get().getLang().name();

			/**
			 * 细节2 - 为代码添加标签，便于问题的定位
			 */
			final String algoKeyPrefix = this.getClass().getName() + ".loadUserPermFromDB."; // 前缀

			/**
			 * 细节3 - 统一执行环境
			 */
			DataSet userPermDS = null, entityDS = null, permItemDS = null, cloudAppDS = null, finalDS = null,
					tempDS1 = null, tempDS2 = null;
			try {
				// The second element of getSuitableDimType for the current dimension is the
				// dimension-type filter. The "> ' '" comparisons exclude rows with a blank app,
				// entity or item.
				String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimension);
				// 用户的功能权限
				userPermDS = DB.queryDataSet(algoKeyPrefix + "userPermDS", DBRoute.permission,
						" select fbizappid userpd_appid, fentitytypeid userpd_entnum, fpermitemid userpd_permitemid from t_perm_userpermdetail where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' '  and fdimid = ?  and fdimtype = ? ",
						new Object[] { userId, orgId, suitableDimType[1] });
				// 业务云、数据包
				cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
						" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry  FROM t_meta_bizapp app  INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?)  WHERE app.FDEPLOYSTATUS = '2' ",
						new Object[] { langStr });

				// 实体
				entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
						" SELECT entd.FID entd_id, entd.FNumber entd_num  FROM t_meta_entitydesign entd  WHERE entd.FTYPE = '0' ");
				// 权限项
				permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
						" SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num  FROM t_perm_permitem permitem  INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ",
						new Object[] { langStr });

				// （数据包 - 实体）
				tempDS1 = userPermDS.copy().join(cloudAppDS).on("userpd_appid", "app_id")
						.select(new String[] { "userpd_entnum", "userpd_permitemid" },
								new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry" })
						.finish();
				// （数据包 - 实体 - 实体ID）
				tempDS2 = tempDS1.join(entityDS).on("userpd_entnum", "entd_num")
						.select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry",
								"userpd_permitemid" }, new String[] { "entd_num", "entd_id" })
						.finish();
				// （数据包 - 实体 - 实体ID - 权限项）
				finalDS = tempDS2.join(permItemDS).on("userpd_permitemid", "permiteml_id")
						.select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry",
								"entd_num", "entd_id" },
								new String[] { "permiteml_id", "permitem_num", "permiteml_name" })
						.finish()
						.orderBy(new String[] { "cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc" });

				Map<String, Object> queryDataBySqlParaMap = new HashMap<>(8);
				queryDataBySqlParaMap.put("ds", finalDS);
				queryDataBySqlParaMap.put("filterProductSetting", false);
				queryDataBySqlParaMap.put("ifControlMap", ifControlMap);
				queryDataBySqlParaMap.put("isLoadRightTreeOp", isLoadRightTreeOp);
				// userPermDS was joined through a copy, so it can still be read by
				// loadGrayPermInfo, which then adds the gray rows the user actually holds.
				queryDataBySQL(queryDataBySqlParaMap);
				// 载入授权信息
				loadGrayPermInfo(userPermDS, finalDS);

				// 已加载状态
				permPageCacheUtil.put("PageCache_UserFuncPerm_Initialed_" + userId + "_" + orgId, "1");
			} finally {
				PermCommonUtil.closeDataSet(userPermDS, entityDS, permItemDS, cloudAppDS, finalDS,
						tempDS1, tempDS2);
			}
		}
		updateCache();
		if (ifBatchMode) {
			return;
		}
		// Calls that are not in batch mode redraw every view from parentMap.
		refreshTreeByParentMap();
	}

	/**
	 * b-加载用户拥有的 权限方案信息
	 */
	public void loadAdminSchemeFromDB(Long adminSchemeId, Long adminTypeId) {
		// A scheme id of 0 skips the load but still saves and redraws. The flag key combines the
		// scheme id and the admin type id.
		if (adminSchemeId != 0) {
			String userPermHasInitial = (String) permPageCacheUtil
					.get("PageCache_UserFuncPerm_Initialed_" + adminSchemeId + "_" + adminTypeId);
			if ((nodeMap.size() == 0) && (userPermHasInitial == null)) {
				final String langStr = RequestContext.get().getLang().name();
				StringBuilder sql = new StringBuilder();
				// 方案拥有的权限项（实体、数据包）
				sql.append(
						"select permiteml.fid permiteml_id, permiteml.fname permiteml_name, permitem.fnumber permitem_num, ")
						.append("asd.fbizappid asd_appid,asd.fentitynum asd_entnum ")
						.append("from t_perm_adminscheme ads ")
						.append("join t_perm_adminschemeentry ase on (ads.fid = ase.fid) ")
						.append("join t_perm_adminschemedetail asd on (ase.fentryid = asd.fentryid) ")
						.append("join t_perm_permitem permitem on (asd.fpermitemid = permitem.fid) ")
						.append("join t_perm_permitem_l permiteml on (permiteml.fid = permitem.fid and permiteml.flocaleid = ?) ")
						.append("where ads.fid = ? and ase.fadmintype = ? ");

				DataSet permDS = null, appDS = null, entDS = null, permCloudAppDS = null, finalDS = null;
				try {
				permDS = DB.queryDataSet("UserFuncPermTreeUtil_loadAdminSchemeFromDB_permDS",
						DBRoute.permission, sql.toString(), new Object[] { langStr, adminSchemeId, adminTypeId });

				sql.setLength(0);
				// 高级对象
				sql.append("select cloud.fid cloudl_id, cloudl.fname as cloudl_name,")
						.append("app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
						.append("from t_meta_bizapp app ")
						.append("inner join t_meta_bizcloud cloud on(app.fbizcloudid = cloud.fid)")
						.append("inner join t_meta_bizcloud_l cloudl on(cloud.fid = cloudl.fid and cloudl.flocaleid = '")
						.append(langStr).append("') ").append("where app.FDEPLOYSTATUS = '2'  ")
						.append("and cloud.fid in('83bfebc800000bac', '0QLCSO6KKZC9') ");

				appDS = DB.queryDataSet("UserFuncPermTreeUtil_loadAdminSchemeFromDB_cloudAppDS", DBRoute.meta,
						sql.toString(), null);

				sql.setLength(0);
				sql.append("select entd.fid entd_id, entd.fnumber entd_num ").append("from t_meta_entitydesign entd ")
						.append("where entd.FTYPE = '0'");

				entDS = DB.queryDataSet("UserFuncPermTreeUtil_loadAdminSchemeFromDB_entDS", DBRoute.meta,
						sql.toString(), null);

				// Scheme items are kept for deployed apps in the listed clouds, then joined to
				// entities by number.
				permCloudAppDS = permDS.join(appDS).on("asd_appid", "app_id")
						.select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", 
								"asd_entnum", "permiteml_id", "permitem_num", "permiteml_name" }).finish();
				// Sorted by app rather than by cloud. A cloud met again after another cloud adds
				// no duplicate, because child lists are checked with contains.
				finalDS = permCloudAppDS.join(entDS).on("asd_entnum", "entd_num")
						.select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry",
								"entd_num", "entd_id", "permiteml_id", "permitem_num", "permiteml_name" })
						.finish().orderBy(new String[] {"app_id asc", "entd_num asc", "permiteml_id asc" });

				queryDataBySQL(finalDS, false, true);

				permPageCacheUtil.put("PageCache_UserFuncPerm_Initialed_" + adminSchemeId + "_" + adminTypeId, "1");
				} finally {
					PermCommonUtil.closeDataSet(permDS, appDS, entDS, permCloudAppDS, finalDS);
				}
			}
		}
		updateCache();
		refreshTreeByParentMap();
	}

	/**
	 * (c)根据主要的功能权限DataSet 计算出 用户授权权限信息表。
	 */
	private void loadGrayPermInfo(DataSet hasPermDS, DataSet refDS) {
		// Joins the user's own permission rows with the gray rows on app, entity number and item,
		// so only gray permissions the user holds are loaded. Nothing happens when there are no
		// gray rows.
		DataSet finalDS = null;
		try {
			DataSet grayDataSet = getGrayInfoDataSet(refDS);
			if (grayDataSet == null) {
				return;
			}
			finalDS = hasPermDS.join(grayDataSet).on("userpd_appid", "app_id").on("userpd_entnum", "entd_num")
					.on("userpd_permitemid", "permiteml_id")
					.select(new String[] {},
							new String[] { "permitem_num", "permiteml_id", "permiteml_name", "entd_num", "entd_id",
									"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry" })
					.finish()
					.orderBy(new String[] { "cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc" });
			// 加载权限数据
			queryDataBySQL(finalDS, false, true);
		} finally {
			PermCommonUtil.closeDataSet(finalDS);
		}

	}

	/**
	 * d-加载或切换授权方式之后用现有的缓存数据操作 功能权限树
	 */
	public void refreshTreeByParentMap() {

		// Redraws every view from the maps; an absent code flag parses as false. Clouds are the
		// parentMap entries under the root, sorted by cloud sequence and labelled by name or
		// "name(code)". Each cloud is added to the views through userTreeAddCloudNode, then each
		// view is cleared and given the root holding all clouds, so the views end up with the root
		// and its clouds while deeper levels load lazily. When the current user passes
		// PermCommonUtil.isCosmicUser, the root id and the cloud ids are stored in the page cache.
		boolean isShowNum = Boolean
				.parseBoolean((String) permPageCacheUtil.get("isShowNum"));
		if (isShowNum && CollectionUtils.isEmpty(cloudIdAndNumMap)) {
			cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
		}

		TreeNode rootNode = createRootNode(); // 第一层（“功能权限”节点）
		rootNode.setIsOpened(true);

		List<String> cloudIds = new ArrayList<>(8);
		for (Map.Entry<String, String> entry : parentMap.entrySet()) {
			String nodeId = entry.getKey();
			String parentId = entry.getValue();
			if (StringUtils.isEmpty(parentId)) {
				continue;
			} else if (parentId.equals("root#FIRST")) {
				cloudIds.add(nodeId);
			} else {
				continue;
			}
		}
		// 按照业务云的排列显示
		sortCloudIdBySeq(cloudIds);
		boolean isCosmicUser = PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId());
		// 缓存公有云节点的id
		boolean bcosmicNeedToPutCache = isCosmicUser
				&& StringUtils.isEmpty(permPageCacheUtil.get("userFuncPermTree_sysCloudNodeId"));
		Set<String> sysCloudIds = new HashSet<>();
		for (String tempCloudId : cloudIds) {
			String cloudName = isShowNum
					? nodeIdAndNameMap.get(tempCloudId) + "("
							+ cloudIdAndNumMap.get(tempCloudId.substring(0, tempCloudId.indexOf("#"))) + ")"
					: nodeIdAndNameMap.get(tempCloudId);
			TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
			if (isCosmicUser) {
				sysCloudIds.add(cloudNode.getId());
			}
			// 缓存表格的根节点id
			if (bcosmicNeedToPutCache) {
				permPageCacheUtil.put("userFuncPermTree_rootNodeId", "root#FIRST");
				bcosmicNeedToPutCache = false;
			}
			rootNode.addChild(cloudNode);  //业务云节点添加到根节点（1级）
			userTreeAddCloudNode(cloudNode); // 将bizAppNode、entityNode、permItemNode添加到业务云节点（2级、3级、4级）

		}
		// 缓存公有云节点的id
		if (isCosmicUser) {
			permPageCacheUtil.put("userFuncPermTree_sysCloudNodeId",
					SerializationUtils.toJsonString(sysCloudIds));
		}
		for (int i = 0; i < userTreeViews.length; i++) {
			if (userTreeViews[i] != null) {
				userTreeViews[i].deleteAllNodes();
				userTreeViews[i].addNode(rootNode);
			}
		}
	}

	/**
	 * 将云根据设置的顺序排列显示
	 */
	private void sortCloudIdBySeq(List<String> cloudIds) {
		// Orders clouds by the sequence map in "pgcache_cloudseq". Clouds without a sequence come
		// first and, since the sort is stable, keep their relative order; for example, {c1:2,
		// c2:1} sorts [c1, c3, c2] into [c3, c2, c1].
		String cloudSeq = (String) permPageCacheUtil.get("pgcache_cloudseq");
		if (StringUtils.isNotEmpty(cloudSeq)) {
			@SuppressWarnings("unchecked")
			Map<String, Integer> cloudSeqMap = SerializationUtils.fromJsonString(cloudSeq, Map.class);
			if (!CollectionUtils.isEmpty(cloudSeqMap)) {
				Collections.sort(cloudIds, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						Integer integer1 = cloudSeqMap.get(o1);
						Integer integer2 = cloudSeqMap.get(o2);
						if (integer1 == null && integer2 == null) {
							return 0;
						} else if (integer1 == null) {
							return -1;
						} else if (integer2 == null) {
							return 1;
						}
						return integer1.compareTo(integer2);
					}
				});
			}
		}
	}

	/**
	 * 检查 用户授权 是否存在对应的perm_userperm记录
	 */
	public boolean existUserPerm(Long userId, Long orgId) {
		// Returns true when a perm_userperm record exists for the user and org.
		return QueryServiceHelper.exists("perm_userperm",
				new QFilter[] { new QFilter("user", "=", userId), new QFilter("org", "=", orgId) });
	}

	/**
	 * 更新缓存
	 */
	private void updateCache() {
		// Saves the tree maps under this instance's per-dimension keys and the name maps under
		// fixed keys, with the name map under the enabled or forbidden key according to enable.
		// Every change to the maps needs this call before the request ends, since the next request
		// rebuilds the instance from the cache.
		permPageCacheUtil.putBigObject(nodeMapPgKey, SerializationUtils.toJsonString(nodeMap));
		permPageCacheUtil.putBigObject(parentMapPgKey, SerializationUtils.toJsonString(parentMap));
		permPageCacheUtil.put("appNodeNameMap", SerializationUtils.toJsonString(appNodeNameMap));

		if (enable) {
			permPageCacheUtil.put("nodeIdAndNameMap", SerializationUtils.toJsonString(nodeIdAndNameMap));
		} else {
			permPageCacheUtil.put("nodeIdAndNameMapForbid", SerializationUtils.toJsonString(nodeIdAndNameMap));
		}
	}

	public List<String> getHasSetPermEntityKeys(String hasSetCacheKey) {
		// Never returns null: an absent entry or a null parse gives an empty list.
		List<String> hasSetEntityKeys = new ArrayList<String>();
		String hasSetPermCache = (String) permPageCacheUtil.get(hasSetCacheKey);
		if (StringUtils.isNotEmpty(hasSetPermCache)) {
			hasSetEntityKeys = SerializationUtils.fromJsonStringToList(hasSetPermCache, String.class);
		}
		if (null == hasSetEntityKeys) {
			hasSetEntityKeys = new ArrayList<String>();
		}
		return hasSetEntityKeys;
	}

	/**
	 * 从缓存中得到 功能-权限项目 Form Lang String info
	 */
	public Map<String, List<String>> getFpsFromCache(String pgCacheKey) {
		// An absent entry gives an empty LinkedHashMap; a stored one is parsed into whatever map
		// the JSON reader builds.
		Map<String, List<String>> resultMap = null;
		String jsonStr = permPageCacheUtil.getBigObject(pgCacheKey);
		if (StringUtils.isEmpty(jsonStr)) {
			resultMap = new LinkedHashMap<String, List<String>>(8);
		} else {
			resultMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
		}
		return resultMap;
	}

	/**
	 * Same reading rules as getFpsFromCache.
	 */
	public Map<String, List<String>> getMayChangeFpsMap(String pgCacheKey) {
		Map<String, List<String>> resultMap = null;
		String jsonStr = permPageCacheUtil.getBigObject(pgCacheKey);
		if (StringUtils.isEmpty(jsonStr)) {
			resultMap = new LinkedHashMap<String, List<String>>(8);
		} else {
			resultMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
		}
		return resultMap;
	}

	/**
	 * 附加集成类 appFilter 到 sb中
	 * 
	 * @param sb
	 *            String buffer
	 * @param filterAppIds
	 *            需要过滤的应用id
	 */
	private void appendAppFilter(StringBuilder sb, List<String> filterAppIds) {
		// 应用黑名单过滤
		String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
		// Appends the app conditions: the run-mode blacklist as returned, and the standard
		// blacklist after quoting each element of the returned list. When apps are selected and
		// "include all" is not set, it adds an IN list of those apps and their extension apps with
		// quotes doubled, followed by the disabled-app exclusion. For example, [A1] with extension
		// X1 gives " AND app.FID IN ('A1','X1')".
		if (StringUtils.isNotEmpty(appIdBlackList)) {
			sb.append(" and app.fid not in (").append(appIdBlackList).append(')');
		}
		// 标准黑名单过滤 appId
		List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
			for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
				appIdsBlackListFromStd.set(i, '\'' + (String) appIdsBlackListFromStd.get(i) + '\'');
			}
			String appIds = String.join(",", appIdsBlackListFromStd);
			if (StringUtils.isNotEmpty(appIds)) {
				sb.append(" and app.fid not in (").append(appIds).append(')');
			}
		}

		// 获取是否全选签订的标识的缓存
		boolean chkincludeall = false;

		String includeall = (String) permPageCacheUtil.get("pageCache_chkincludeall");
		if (StringUtils.isNotEmpty(includeall)) {
			chkincludeall = Boolean.parseBoolean(includeall);
		}

		if (filterAppIds != null && !filterAppIds.isEmpty() && !chkincludeall) {
			Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(filterAppIds);

			sb.append(" AND app.FID IN (");
			List<String> finalFilterAppIds = new ArrayList<>(8);
			finalFilterAppIds.addAll(filterAppIds);

			if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
				for (int i = 0; i < filterAppIds.size(); i++) {
					List<String> extAppIds = allExtAppIdMap.get(filterAppIds.get(i));
					if (extAppIds != null && !extAppIds.isEmpty()) {
						finalFilterAppIds.addAll(extAppIds);
					}
				}
			}

			for (int i = 0; i < finalFilterAppIds.size(); i++) {
				String id = finalFilterAppIds.get(i);
				sb.append('\'').append(escapeSqlLiteral(id)).append('\'');
				if (i != finalFilterAppIds.size() - 1) {
					sb.append(',');
				}
			}
			sb.append(')');

			// 排除已禁用的应用
			Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
			if (null != disabledAppIds && !disabledAppIds.isEmpty()) {
				String disabledAppIdsStr = String.join("','", disabledAppIds);
				sb.append(" and app.FID not in ('").append(disabledAppIdsStr).append("')");
			}
		}
	}

	/**
	 * 添加云过滤条件, 过滤云编码与黑名单集成
	 * 
	 * @param sb
	 *            String buffer
	 * 
	 */
	private void appendCloudFilter(StringBuilder sb) {

		// 按缓存中的业务云编码过滤"FormShowParam_cloudNums"
		String filterCloudNums = (String) permPageCacheUtil.get("FormShowParam_cloudNums");
		// Limits clouds to the numbers in "FormShowParam_cloudNums"; for example, "c1, c2" gives "
		// and cloud.fnumber in('c1','c2') ". It then excludes the run-mode and standard
		// blacklisted clouds and the disabled clouds.
		if (StringUtils.isNotEmpty(filterCloudNums)) {
			String[] filterCloudNumArr = filterCloudNums.split(",");
			sb.append(" and cloud.fnumber in(");
			for (int i = 0; i < filterCloudNumArr.length; i++) {
				if (StringUtils.isEmpty(filterCloudNumArr[i])) {
					continue;
				}
				sb.append('\'').append(escapeSqlLiteral(filterCloudNumArr[i].trim())).append('\'');
				if (i != filterCloudNumArr.length - 1) {
					sb.append(',');
				}
			}
			sb.append(") ");
		}

		// 云黑名单
		String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
		if (StringUtils.isNotEmpty(cloudIdBlackList)) {
			sb.append(" and cloudl.fid not in (").append(cloudIdBlackList).append(')');
		}
		// 标准黑名单过滤 云端过滤

		List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {

			for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
				cloudIdsBlackListFromStd.set(i, '\'' + (String) cloudIdsBlackListFromStd.get(i) + '\'');
			}
			String cloudIds = String.join(",", cloudIdsBlackListFromStd);

			if (StringUtils.isNotEmpty(cloudIds)) {
				sb.append(" and cloudl.fid not in (").append(cloudIds).append(')');
			}
		}

		// 排除已禁用的业务云
		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
		if (null != disabledCloudIds && !disabledCloudIds.isEmpty()) {
			String disabledCloudIdsStr = String.join("','", disabledCloudIds);
			sb.append(" and cloudl.fid not in ('").append(disabledCloudIdsStr).append("') ");
		}
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeSqlLiteral(String value) {
		// Doubles single quotes, so "O'Brien" becomes "O''Brien"; null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

    /**
     * Runs the same search as searchUserFuncPermTreeByText but draws into the given view. In views
     * whose tree-state key contains "fieldperm" or "data", entities are leaves because those trees
     * end at entities. With codes, the cloud code map is fetched again on every call.
     */
    public void searchPermTreeWithTreeView(String text, TreeView treeView) {
        // Unlike searchUserFuncPermTreeByText, invalid text only shows the tip and leaves the
        // search-mode flag alone.
        if (!SqlUtil.checkSearchText(text)) {
            treeView.getView().showTipNotification(ResManager.loadKDString(
                "搜索中存在非法字符（%，'）或全部为_。", "UserFuncPermTreeUtil_2",
                "bos-permission-formplugin", new Object[0]));
            return;
        } else {
            boolean isShowNum = permPageCacheUtil.get("isShowNum") != null && Boolean.parseBoolean(permPageCacheUtil.get("isShowNum"));
            String langStr = RequestContext.get().getLang().name();
            DataSet dataSet = null;
            try {
                String likeText = "%" + text + "%";
                List<Object> params = new ArrayList<>(3);
                StringBuilder sql = new StringBuilder("SELECT FID, FNAME FROM T_META_MAINENTITYINFO_L ")
                    .append(" WHERE (FNAME LIKE ?");
                params.add(likeText);
                if (isShowNum) {
                    sql.append(" OR FID LIKE ? ");
                    params.add(likeText);
                }
                sql.append(") AND FLOCALEID = ? ");
                params.add(langStr);

                try {
                    dataSet = DB.queryDataSet(this.getClass().getName() + ".searchUserFuncPermTree." + text, DBRoute.meta,
                        sql.toString(), params.toArray());
                } catch (Exception e) {
                    logger.error("搜索" + text + "查询失败", e);
                }

                // The view is cleared and given a new root even when the query failed.
                treeView.deleteAllNodes();
                TreeNode rootNode = createRootNode();
                treeView.addNode(rootNode);
                String rootNodeId = rootNode.getId();

                Set<String> cloudIds = new HashSet<>();
                Set<String> appIds = new HashSet<>();

                if (isShowNum) {
                    cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
                }
                //模块实体黑名单
                if (blackMap == null) {
                    blackMap = PermCommonUtil.getImpleConfigBlack();
                }
                Map<String, Set<String>> appAndEntityBlackMap = null;
                if (!CollectionUtils.isEmpty(blackMap)) {
                    appAndEntityBlackMap = (Map<String, Set<String>>) blackMap.get("entityBlack");
                }

                if (dataSet == null) {
                    return;
                }
                dataSet = addGrayInfoToDSForSearch(dataSet, text);
                if (dataSet == null) {
                    return;
                }

                while (dataSet.hasNext()) {
                    Row row = dataSet.next();

                    String entityNum = row.getString("FID");
                    String entityName = row.getString("FNAME");
                    if (isShowNum) {
                        entityName = entityName + "(" + entityNum + ")";
                    }

                    for (Map.Entry<String, String> entry : parentMap.entrySet()) {

                        String nodeKey = entry.getKey();
                        if (!nodeKey.endsWith("#entity")) {
                            continue;
                        }

                        String tempEntityNum = nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@'));
                        if (!tempEntityNum.equals(entityNum)) {
                            continue;
                        }

                        String appId = entry.getValue();
                        String cloudId = parentMap.get(appId);

                        String appName = isShowNum ? appNodeNameMap.get(appId) : nodeIdAndNameMap.get(appId);

                        String cloudName = isShowNum ? nodeIdAndNameMap.get(cloudId) + "(" +
                            cloudIdAndNumMap.get(cloudId.substring(0, cloudId.indexOf("#"))) + ")" :
                                nodeIdAndNameMap.get(cloudId);

                        if (cloudIds.contains(cloudId)) {
                            if (appIds.contains(appId)) {
                                // Blacklisted entities are skipped in the branch where the cloud
                                // and app are already present.
                                Set<String> entities = null;
                                if (!CollectionUtils.isEmpty(appAndEntityBlackMap)) {
                                    entities = appAndEntityBlackMap.get(appId);
                                }
                                if (!CollectionUtils.isEmpty(entities) && entities.contains(entityNum)) {
                                    continue;
                                }

                                TreeNode appNode = rootNode.getTreeNode(appId, 2);
                                boolean isParent = true;
                                String treeKey = treeView.getTreeState().getKey();
                                if (treeKey.contains("fieldperm") || treeKey.contains("data")) {
                                    //字段授权和数据授权点示的树,由于层数是0,1,2. 因此appId为key是2的时候,aid是appid
                                    isParent = false;
                                }
                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, isParent);
                                appNode.addChild(entityNode);
                                treeView.expand(appId);
                            } else {
                                TreeNode cloudNode = rootNode.getTreeNode(cloudId, 1);
                                TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                                appIds.add(appId);
                                cloudNode.addChild(appNode);
                                treeView.expand(cloudId);

                                boolean isParent = true;
                                String treeKey = treeView.getTreeState().getKey();
                                if (treeKey.contains("fieldperm") || treeKey.contains("data")) {
                                    isParent = false;
                                }
                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, isParent);
                                appNode.addChild(entityNode);
                                treeView.expand(appId);
                            }
                        } else {
                            TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
                            cloudIds.add(cloudId);
                            rootNode.addChild(cloudNode);
                            treeView.expand(rootNodeId);

                            TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                            appIds.add(appId);
                            cloudNode.addChild(appNode);
                            treeView.expand(cloudId);

                            boolean isParent = true;
                            String treeKey = treeView.getTreeState().getKey();
                            if (treeKey.contains("fieldperm") || treeKey.contains("data")) {
                                isParent = false;
                            }
                            TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, isParent);
                            appNode.addChild(entityNode);
                            treeView.expand(appId);
                        }
                    }
                }
            } finally {
                PermCommonUtil.closeDataSet(dataSet);
            }
        }
    }

    /**
     * Replaces the ids used for org prefixes and batching; the cache keys chosen in the
     * constructor stay the same.
     */
    public void setOrgIds(List<String> orgIds) {
        this.orgIds = orgIds;
    }

    public List<String> getOrgIds() {
        return orgIds;
    }

    /**
     * 返回包含灰度信息的数据集
     * 灰度的功能权限需要特殊处理
     * @param refDS 过滤后的数据集（不含灰度信息）
     */
    private DataSet getGrayInfoDataSet(DataSet refDS) {

        // Builds extra rows, shaped like refDS, for gray apps visible to the user being assigned.
        // App groups lead to gray form configs, which give app-to-entity sets, and the gray app
        // info gives each app's cloud; cloud names, the entities' function permissions and the
        // item details are then read, and one row is made per cloud, app, entity and item. Returns
        // null when the user has no gray apps or no gray entities.
        String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
        String accountId = RequestContext.get().getAccountId();

        //灰度可见应用
        Map<String, String>  appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);

        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            return null;
        }
        Set<String> userGrayAppNums = appNumAndGroupMap.keySet();

        //key：应用编码 value：实体编码
        Map<String, Set<String>> appNumEntNumMap = new HashMap<>();

        //灰度功能点
        //应用灰度组
        Set<String> appGroups = new HashSet<>(8);
        for (String appGroup : appNumAndGroupMap.values()) {
            if (StringUtils.isEmpty(appGroup)) {
                continue;
            }
            appGroups.add(appGroup);
        }
        for (String appGroup : appGroups) {
            List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);

            for (FormConfig fc : formConfigs) {
                String tempAppNum = fc.getBizAppNumber();
                String entityNum = fc.getEntityTypeId();
                // Only forms of apps in the user's gray app set, with a non-empty app number,
                // count.
                if (userGrayAppNums.contains(tempAppNum) && StringUtils.isNotEmpty(tempAppNum)) {
                    appNumEntNumMap.computeIfAbsent(tempAppNum, k -> new HashSet<>()).add(entityNum);
                }
            }
        }

        //灰度应用
        List<AppInfo> grayAppInfos = PermGrayHelper.loadGrayAppInfoList();

        //云id -> 云下所有灰度应用id
        Map<String, List<String[]>> cloudAppMap = new HashMap<>();
        for (String tempAppNum : appNumEntNumMap.keySet()) {
            //应用在灰度配置表里是配置了灰度的
            AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(tempAppNum, grayAppInfos);

            // Apps not found in the gray app list are skipped.
            if (appInfo == null) {
                continue;
            }
            String cloudId = appInfo.getCloudId();
            String appId = appInfo.getId();

            cloudAppMap.computeIfAbsent(cloudId, k -> new ArrayList<>()).add(new String[]{appId, tempAppNum});
        }
        //仅包含应用灰度的所在的根云
        Map<Object, DynamicObject> cloudObjMap = BusinessDataServiceHelper
            .loadFromCache("bos_devportal_bizcloud", "id,name", new QFilter("id","in", cloudAppMap.keySet()).toArray());
        Collection<DynamicObject> values = cloudObjMap.values();

        Map<String, String> cloudIdNameMap = new HashMap<>(values.size());
        for (DynamicObject cloudObj : values) {
            String cloudId = (String) cloudObj.getPkValue();
            String cloudName = cloudObj.getString("name");
            cloudIdNameMap.put(cloudId, cloudName);
        }
        StringBuilder sbEntNumSqlStr = new StringBuilder();
        for (Set<String> tempEntNums : appNumEntNumMap.values()) {

            if (CollectionUtils.isEmpty(tempEntNums)) {
                continue;
            }
            for (String tempEntNum : tempEntNums) {
                // Builds a quoted IN list; for example, {bos_a, bos_b} gives "'bos_a','bos_b'"
                // once the trailing comma is removed.
                sbEntNumSqlStr.append('\'').append(tempEntNum).append('\'').append(',');
            }
        }
        int lastCommaIndex = sbEntNumSqlStr.lastIndexOf(",");
        if (lastCommaIndex != -1) {
            sbEntNumSqlStr.deleteCharAt(lastCommaIndex);
        }
        if (StringUtils.isEmpty(sbEntNumSqlStr.toString())) {
            return null;
        }

        //查询出所有实体下的功能权限（后续在每个应用云中检查，看是否存在）
        StringBuilder sbQueryFunPermSql = new StringBuilder("select fid, fdentitytypeid, fentitytypeid, fpermitemid from t_perm_functionperm ")
            .append(" where fentitytypeid").append(" in(").append(sbEntNumSqlStr).append(") ");

        //key：实体编码(父节点) value：权限项id 功能权限id
        Map<String, List<String[]>> entPermItemMap = new HashMap<>(8);

        //key：实体编码 相当于实体的父节点id
        Map<String, String> entNumIdMap = new HashMap<String, String>(8);

        //data structure：缓存权限项id
        Set<String> permItemIds = new HashSet<>();
        //查询功能权限
        DB.query(DBRoute.permission, sbQueryFunPermSql.toString(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String funPermId = rs.getString("fid");
                    String entId = rs.getString("fdentitytypeid");
                    String entNum = rs.getString("fentitytypeid");
                    String permItemId = rs.getString("fpermitemid");

                    // Maps an entity number to [item id, function permission id] pairs;
                    // entNumIdMap keeps the last entity id seen for each number.
                    entPermItemMap.computeIfAbsent(entNum, k -> new ArrayList<>()).add(new String[]{permItemId, funPermId});

                    entNumIdMap.put(entNum, entId);
                    //灰度功能权限
                    permItemIds.add(permItemId);
                }

                return null;
            }
        });

        Map<String, String[]> permItemInfoMap = new HashMap<>();
        //权限项信息
        Map<Object, DynamicObject> permItemObjMap = BusinessDataServiceHelper
            .loadFromCache("perm_permitem", "id,number,name", new QFilter("id", "in", permItemIds).toArray());
        for (DynamicObject permItemObj : permItemObjMap.values()) {
            String permItemId = permItemObj.getString("id");
            String permItemNum = permItemObj.getString("number");
            String permItemName = permItemObj.getString("name");
            // For each item id, the first details loaded win.
            permItemInfoMap.computeIfAbsent(permItemId, k -> new String[]{permItemNum, permItemName});
        }
        Algo algo = Algo.create("kd.bos.permission.formplugin.util.UserFuncPermTreeUtil.addGrayInfoToDS");
        //获取元数据对象
        RowMeta rowMeta = refDS.getRowMeta();
        //构建DataSet的Builder
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        //返回dataset的所有列
        Field[] fields = rowMeta.getFields();

        List<Map<String, Object>> grayDataList = new ArrayList<>();
        for (Map.Entry<String, String> cloudEntry : cloudIdNameMap.entrySet()) {
            String cloudId = cloudEntry.getKey();
            String cloudName = cloudEntry.getValue();

            List<String[]> appInfos = cloudAppMap.get(cloudId);
            if (CollectionUtils.isEmpty(appInfos)) {
                continue;
            }
            for (String[] appInfoArr : appInfos) {
                String appId = appInfoArr[0];
                String tempAppNum = appInfoArr[1];

                Set<String> entNums = appNumEntNumMap.get(tempAppNum);
                if (CollectionUtils.isEmpty(entNums)) {
                    continue;
                }
                for (String entNum : entNums) {
                    List<String[]> permItemInfos = entPermItemMap.get(entNum);
                    if (CollectionUtils.isEmpty(permItemInfos)) {
                        continue;
                    }
                    String entId = entNumIdMap.get(entNum);

                    for (String[] permItemArr : permItemInfos) {
                        String permItemId = permItemArr[0];
                        //功能权限项
                        String[] permItemInfoArr = permItemInfoMap.get(permItemId);

                        String permItemNum = permItemInfoArr[0];
                        String permItemName = permItemInfoArr[1];

                        Map<String, Object> grayDataInfo = new HashMap<>();
                        grayDataInfo.put("permitem_num", permItemNum);
                        grayDataInfo.put("permiteml_id", permItemId);
                        grayDataInfo.put("permiteml_name", permItemName);

                        grayDataInfo.put("entd_num", entNum);
                        grayDataInfo.put("entd_id", entId);
                        //云id
                        grayDataInfo.put("cloudl_id", cloudId);
                        grayDataInfo.put("cloudl_name", cloudName);
                        //应用id
                        grayDataInfo.put("app_id", appId);
                        grayDataInfo.put("app_num", tempAppNum);
                        //行业
                        grayDataInfo.put("app_industry", 0L);
                        // Industry 0 adds no suffix in queryDataBySQL, and deploy "2" passes the
                        // app_deploy test of the item filter.
                        grayDataInfo.put("app_deploy", "2");

                        grayDataList.add(grayDataInfo);
                    }
                }
            }
        }
        //需要先把Map里的数据放进Object数组
        for (Map<String, Object> dataMap : grayDataList) {
            // Values are placed in refDS column order by name; columns of refDS not filled here
            // stay null.
            Object[] rowDataArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                rowDataArr[i] = dataMap.get(fields[i].getName());
            }
            //一行一行添加数据
            builder.append(rowDataArr);
        }
        //构建DataSet
        DataSet grayDataset = builder.build();
        return grayDataset;
    }

    /**
     * 返回包含灰度信息的数据集
     * 灰度的功能权限需要特殊处理
     * @param refDS 过滤后的数据集（不含灰度信息）
     */
    private DataSet getGrayInfoDataSetForSearch(DataSet refDS, String searchText) {

        //数据集列信息为 fid（实体编码-功能权限的父节点）fname（实体名称-功能权限的父节点）

        if (refDS == null) {
            // Adds FID and FNAME rows for gray forms whose caption contains the text, or whose
            // number does when codes are shown; the test is Java's case-sensitive contains. A null
            // refDS or no gray apps returns null, and a number found in several groups appears
            // once.
            return null;
        }
        String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
        String accountId = RequestContext.get().getAccountId();

        //灰度可见应用
        Map<String, String>  appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            return null;
        }

        //key：实体编码 value：实体名称
        Map<String, String> entNumNameMap = new HashMap<>();

        //灰度功能点
        //应用灰度组
        Set<String> appGroups = new HashSet<>(8);
        for (String appGroup : appNumAndGroupMap.values()) {
            if (StringUtils.isEmpty(appGroup)) {
                continue;
            }
            appGroups.add(appGroup);
        }
        boolean isShowNum = permPageCacheUtil.get("isShowNum") != null && Boolean.parseBoolean(permPageCacheUtil.get("isShowNum"));

        //灰度实体
        for (String appGroup : appGroups) {
            List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);

            for (FormConfig fc : formConfigs) {
                String entityNum = fc.getEntityTypeId();
                String entityName = fc.getCaption().getLocaleValue();
                if (entityName.contains(searchText)
                    || (isShowNum && entityNum.contains(searchText))) {
                    entNumNameMap.put(entityNum, entityName);
                }
            }
        }

        Algo algo = Algo.create("kd.bos.permission.formplugin.util.UserFuncPermTreeUtil.addGrayInfoToDS");
        //获取元数据对象
        RowMeta rowMeta = refDS.getRowMeta();
        //构建DataSet的Builder
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        //返回dataset的所有列
        Field[] fields = rowMeta.getFields();

        List<Map<String, Object>> grayDataList = new ArrayList<>(entNumNameMap.size());
        for (Map.Entry<String, String> entry : entNumNameMap.entrySet()) {
            Map<String, Object> grayDataInfo = new HashMap<>(2);
            grayDataInfo.put("FID", entry.getKey());
            grayDataInfo.put("FNAME", entry.getValue());

            grayDataList.add(grayDataInfo);
        }
        //需要先把Map里的数据放进Object数组
        for (Map<String, Object> dataMap : grayDataList) {
            Object[] rowDataArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                rowDataArr[i] = dataMap.get(fields[i].getName());
            }
            //一行一行添加数据
            builder.append(rowDataArr);
        }
        //构建DataSet
        DataSet grayDataset = builder.build();
        return grayDataset;
    }

    private DataSet addGrayInfoToDSForSearch(DataSet finalDS, String searchText) {
        // Unlike addGrayInfoToDS, the union is not sorted again; the search loop does not rely on
        // grouping.
        DataSet grayDataSet = getGrayInfoDataSetForSearch(finalDS, searchText);
        if (grayDataSet == null) {
            return finalDS;
        }
        finalDS = finalDS.union(grayDataSet);
        return finalDS;
    }

    /**
     * Returns the cached set of "org|app|entNum|item" strings for the user being assigned, stored
     * under "scene$mainObjId", e.g. "userDirectAssignPerm$10001". When it is not cached, it is
     * loaded through DirectAuthorizeHelper for the current dimension and stored. Outside the scene
     * or without mainObjId, an empty set comes back and nothing is read; more than 400,000 entries
     * raise a business error.
     */
    private Set<String> getTreeCachedFuncPermSet(PermPageCacheUtil pPermPageCacheUtil) {
        if (!isDirectAssignPermScene() || StringUtils.isEmpty(mainObjId) ) {
            return new HashSet<>(0);
        }

        Set<String> set = null;
        String mapPgKey = scene + "$" + mainObjId;
        String cachedValue = pPermPageCacheUtil.getBigObject(mapPgKey);

        if (StringUtils.isEmpty(cachedValue)) {
            //用户直接分配的功能权限
            UserDirectPermReq req = new UserDirectPermReq();
            req.setUserId(Long.parseLong(mainObjId));
            req.setDimType(this.dimension);

            Set<String> reloadedSet = DirectAuthorizeHelper.getUserFuncPermSet(req);

            pPermPageCacheUtil.putBigObject(mapPgKey, SerializationUtils.toJsonString(reloadedSet));
            set = reloadedSet;
        } else {
            set = (Set<String>) SerializationUtils.fromJsonString(cachedValue,Set.class);
        }
        if (set.size() > 400000) {
            throw new KDBizException(ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
                "UserFuncPermTreeUtil_1", "bos-permission-formplugin", new Object[0]));
        }
        return set;
    }

    /**
     * 缓存树
     */
    private void setTreeCachedFuncPermSet(PermPageCacheUtil pPermPageCacheUtil, Set<String> treeCachedFuncPermSet) {
        // Writes only in the direct-assignment scene with a user id set; null is saved as an empty
        // set.
        if (!isDirectAssignPermScene() || StringUtils.isEmpty(mainObjId)) {
            return;
        }
        if (null == treeCachedFuncPermSet) {
            treeCachedFuncPermSet = new HashSet<>(8);
        }

        String mapPgKey = scene + "$" + mainObjId;
        pPermPageCacheUtil.putBigObject(mapPgKey, SerializationUtils.toJsonString(treeCachedFuncPermSet));
    }

    /**
     * 删除维度的权限树的缓存
     */
    public void delTreeCachedFuncPermSetByDim(Set<Object> dimIdsSet) {
        // Removes entries for the given dimension ids by the prefix "id|", so id 100 removes
        // "100|A1|bos_user|P1" but not "1000|A1|bos_user|P1".
        if (!isDirectAssignPermScene()) {
            return;
        }
        Set<String> treeCachedFuncPermSet = getTreeCachedFuncPermSet(permPageCacheUtil);
        if (null == treeCachedFuncPermSet || treeCachedFuncPermSet.isEmpty() || null == dimIdsSet || dimIdsSet.isEmpty()) {
            return;
        }

        Set<String> need2Del = new HashSet<>(8);
        for (Object dimId : dimIdsSet) {
            for (String treeCachedFuncPerm : treeCachedFuncPermSet) {
                if (treeCachedFuncPerm.startsWith(dimId + "|")) {
                    need2Del.add(treeCachedFuncPerm);
                }
            }
        }

        if (null == need2Del || need2Del.isEmpty()) {
            return;
        }
        List<String> afterDelFuncPermSet = ListUtil.removeAll(new LinkedList<>(treeCachedFuncPermSet), new LinkedList<>(need2Del));
        setTreeCachedFuncPermSet(permPageCacheUtil, new HashSet<>(afterDelFuncPermSet));
    }

    public void setScene(String scene) {
        // Must be set before loading or removing, so that isDirectAssignPermScene sees it.
        this.scene = scene;
    }

    public void setMainObjId(String mainObjId) {
        // The user id string used in the cached-set key and for reloading that set.
        this.mainObjId = mainObjId;
    }
}
