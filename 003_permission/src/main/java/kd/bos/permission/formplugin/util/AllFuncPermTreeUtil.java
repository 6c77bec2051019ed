/*
 * Builds a multi-level function-permission tree on a TreeView and can rebuild it as a filtered
 * search result. The levels are root, business clouds, apps, entities and permission items, and
 * children load lazily. The constructor seeds the page cache with the entity-to-app map, the
 * entity design map and the system-cloud app list. initTree adds the cloud level.
 * queryTreeNodeChildren, once registered through initListener, parses the suffixed id of the
 * expanded node and loads the next level. The cloud, app and entity levels join in-memory DataSets
 * built from the cached maps with SQL over metadata tables. They then drop entities hidden by
 * form-control status and by run-mode, standard and configured black lists, and add gray-release
 * apps and entities for the user id held in page-cache key to_be_assigned_user_id.
 */
package kd.bos.permission.formplugin.util;

import java.sql.ResultSet;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormConfig;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IndustryHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds per-page tree state: caller filters, the lazily loaded black-list map and a page-cache
 * wrapper. It is its own TreeNodeQueryListener, so expanding a node calls queryTreeNodeChildren on
 * this instance.
 */
public class AllFuncPermTreeUtil implements TreeNodeQueryListener {

	private static final String SYSTEM_TYPE = "bos-permission-formplugin";

	private static final String ISSHOWNUM = "isShowNum";

	private static final String FIELD_PERMITEML_ID = "permiteml_id";

	private static Log logger = LogFactory.getLog(AllFuncPermTreeUtil.class);

	/**
	 * The root id contains '#', so queryTreeNodeChildren can split it. It carries none of the
	 * level suffixes, so expanding the root loads nothing through the listener.
	 */
	public static final String ID_ROOTNODE = "root#FIRST";
	public static final String NODESUFFIX_FIRST = "#" + PermTreeLevel.FIRST;
	/**
	 * Node ids end in these suffixes: "<cloudId>#cloud", "<appId>#app",
	 * "<entityId>|<entityNum>@<appId>#entity" and "<entityNum>|<permItemId>@<appId>#permItem".
	 * queryTreeNodeChildren and the id parsers depend on this layout.
	 */
	public static final String NODESUFFIX_CLOUD = "#cloud";
	public static final String NODESUFFIX_APP = "#app";
	public static final String NODESUFFIX_ENTITY = "#entity";
	public static final String NODESUFFIX_PERMITEM = "#permItem";
	private static final String FIELD_APP_MASTERID = "app_masterid";
	/**
	 * The methods below read a page-cache key with this same literal, holding a user id. That id
	 * drives user-type filtering and gray-release lookups.
	 */
	@Deprecated
	public static final String TO_BE_ASSIGNED_USER_ID = "to_be_assigned_user_id";

	/**
	 * Marker that getIfSkipMap puts into the map whenever the map was deserialized from the page
	 * cache rather than created empty.
	 */
	private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";

	/**
	 * Page-cache key for a JSON list of entity numbers. When present, addEntityNode limits its
	 * entity query to these numbers.
	 */
	private static final String CACHE_SHOW_FORMNUMS = "cache_show_formnums";

	/**
	 * Page-cache key for a JSON list of entity numbers that addEntityNode excludes.
	 * searchAllFuncPermTreeByText appends black-listed entities to it.
	 */
	private static final String CACHE_NOTSHOW_FORMNUMS = "cache_notshow_formnums";
	public final static String BASESERVICE_BIZAPPID = "83bfebc8000037ac";

	private static final String INDUSTRY = "bos_devp_industry";

	private static final String ENTAPPMAP = "entAppMap";

	private static final String ENTDESIGNMAP = "entDesignMap";

	private static final String CLOUD_BLACK = "cloudBlack";

	private static final String APP_BLACK = "appBlack";

	private static final String ENTITY_BLACK = "entityBlack";
	
	private static final String PERMISSION_BLACK = "permissionBlack";

	private TreeView treeView = null;

	private String appNum = null;

	/**
	 * Resolved once in the constructor: the first suitable dimension type, or "DIM_ORG" when none
	 * is given or found.
	 */
	private String dimension = null;

	/**
	 * Passed with the skip map to PermCommonUtil.getFormShowOnTreeStatusMap at every level. The
	 * constructor guarantees the "dimension" and "dimDiffHide" keys.
	 */
	Map<String, Object> myParaMap = null;

	private PermPageCacheUtil permPageCacheUtil = null;

	/**
	 * When non-empty, addCloudNode, addAppNode and addEntityNode keep only entity-app rows whose
	 * app id is in this set. The search path ignores it and takes its own list instead.
	 */
	private Set<String> filterAppIds = null;

	/**
	 * When non-empty, the same three methods keep only rows whose entity number is in this set.
	 */
	private Set<String> filterEntNums = null;

	/**
	 * Keys of the form "entityNum@appId". Only addEntityNode reads them, turning each into an
	 * app-and-entity pair condition.
	 */
	private Set<String> filterEntKeys = null;

	/**
	 * Per-instance memo of standard black-list form numbers keyed by app id. The search loop fills
	 * it so each app is fetched at most once per instance.
	 */
	private Map<String, List<String>> appAndEntNumsBlackMap = new HashMap<>(8);

	/**
	 * Loaded on first need by whichever method runs first, then reused. Its cloudBlack, appBlack,
	 * entityBlack and permissionBlack entries feed the cloud, app, entity and permission-item
	 * filters.
	 */
	private Map<String, Object> blackMap = null;

	/**
	 * Passed as the boolean flag of every entity TreeNode, so it decides how entity nodes are
	 * created. Cloud and app nodes get true, and permission-item nodes get false.
	 */
	private boolean ifShowPermItemNode = true;

	/**
	 * logDebugInfo returns immediately while this is false.
	 */
	private boolean needLogDebugInfo = true;

	/**
	 * Big-object page-cache key for the system-cloud app id list. addPermItemNode deserializes
	 * this list and expects it to be present.
	 */
	private static final String SYS_CLOUD_APP = "SYS_CLOUD_APP";

	/**
	 * Localized default text for the root node, used when no name is given and for the
	 * empty-result root after a search.
	 */
	public static String getNAME_FUNCPERM() {
		return ResManager.loadKDString("功能权限", "AllFuncPermTreeUtil_0", SYSTEM_TYPE, new Object[0]);
	}

	public static String getDataRuleRootNodeName() {
		return ResManager.loadKDString("全部", "AllFuncPermTreeUtil_1", SYSTEM_TYPE, new Object[0]);
	}

	/**
	 * Formats with String.format, so messages use %s placeholders. Messages are logged at info
	 * level, and the formatting cost is skipped when the flag is off.
	 */
	private void logDebugInfo(String debugInfo, Object... paramObjs) {
		if (!this.needLogDebugInfo) {
			return;
		}
		logger.info(String.format(debugInfo, paramObjs));
	}

	/**
	 * Passes a null parameter map, so the delegated constructor builds the default map.
	 */
	@Deprecated
	public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, boolean pIfShowPermItemNode) {
		this(pTreeView, pAppNum, pDimension, pIfShowPermItemNode, null);
	}

	/**
	 * Runs the four-argument constructor first, then overrides whether entity nodes are created
	 * with the permission-item flag.
	 */
	public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, boolean pIfShowPermItemNode,
			Map<String, Object> paraMap) {
		this(pTreeView, pAppNum, pDimension, paraMap);
		this.ifShowPermItemNode = pIfShowPermItemNode;
	}

	@Deprecated
	public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension) {
		this(pTreeView, pAppNum, pDimension, (Map) null);
	}

	/**
	 * Resolves the dimension, prepares the parameter map and caches the shared lookup maps in the
	 * page cache. Every later tree call on the same page reads those maps instead of recomputing
	 * them.
	 */
	public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Map<String, Object> paraMap) {
		this.treeView = pTreeView;
		this.appNum = pAppNum;
		// A null dimension, or one with no suitable type, falls back to DIM_ORG. Otherwise the
		// first suitable type wins.
		if (pDimension == null) {
			this.dimension = "DIM_ORG";
		} else {
			String[] suitableDimType = PermCommonUtil.getSuitableDimType(pDimension);
			if ((suitableDimType != null) && (suitableDimType.length > 0))
				this.dimension = suitableDimType[0];
			else {
				this.dimension = "DIM_ORG";
			}
		}

		// Without a caller map, defaults are built. curDimNullShow becomes "1" only when
		// IsoDimHelper treats the raw pDimension, not the resolved one, as an org dimension;
		// otherwise it is "0".
		if (null == paraMap) {
			this.myParaMap = new HashMap<String, Object>(8);
			this.myParaMap.put("dimension", this.dimension);

			this.myParaMap.put("dimDiffHide", "1");

			boolean isOrgDim = IsoDimHelper.checkOrgDim(pDimension);
			if (!isOrgDim) {
				this.myParaMap.put("curDimNullShow", "0");
			} else {
				this.myParaMap.put("curDimNullShow", "1");
			}
		} else {
			// A caller map is used as is and mutated in place. Missing dimension and dimDiffHide
			// entries are filled, but curDimNullShow is left to the caller.
			this.myParaMap = paraMap;
			if (null == this.myParaMap.get("dimension")) {
				this.myParaMap.put("dimension", this.dimension);
			}
			if (null == this.myParaMap.get("dimDiffHide")) {
				this.myParaMap.put("dimDiffHide", "1");
			}
		}

		// The page cache comes from the tree's view, so every instance built on the same view
		// shares the cached maps below.
		IPageCache pageCache = (IPageCache) pTreeView.getView().getService(IPageCache.class);
		this.permPageCacheUtil = new PermPageCacheUtil(pageCache);

		// Each of these three blocks computes its lookup only when both the flag and the stored
		// object are empty, then stores the JSON and sets the flag. For example, a second instance
		// on the same page finds hasGetEntAppMap "1" and skips FormHelper.getEntAppMap.
		String hasGetEntAppMap = this.permPageCacheUtil.get("hasGetEntAppMap");
		if (StringUtils.isEmpty(hasGetEntAppMap)) {
			String entAppMapStr = this.permPageCacheUtil.getBigObject("entAppMap");
			if (StringUtils.isEmpty(entAppMapStr)) {
				this.permPageCacheUtil.putBigObject("entAppMap",
						SerializationUtils.toJsonString(FormHelper.getEntAppMap()));
				this.permPageCacheUtil.put("hasGetEntAppMap", "1");
			}
		}

		String hasGetEntDesignMap = this.permPageCacheUtil.get("hasGetEntDesignMap");
		if (StringUtils.isEmpty(hasGetEntDesignMap)) {
			String entDesignMapStr = this.permPageCacheUtil.getBigObject("entDesignMap");
			if (StringUtils.isEmpty(entDesignMapStr)) {
				this.permPageCacheUtil.putBigObject("entDesignMap",
						SerializationUtils.toJsonString(FormHelper.getEntDesignInfo(null)));
				this.permPageCacheUtil.put("hasGetEntDesignMap", "1");
			}
		}
		// The system-cloud app list is cached the same way. addPermItemNode and the search read it
		// back as a List of app ids.
		String hasGetSysCloudApp = this.permPageCacheUtil.get("hasGetSysCloudApp");
		if (StringUtils.isEmpty(hasGetSysCloudApp)) {
			String sysCloudApps = this.permPageCacheUtil.getBigObject(SYS_CLOUD_APP);
			if (StringUtils.isEmpty(sysCloudApps)) {
				this.permPageCacheUtil.putBigObject(SYS_CLOUD_APP,
						SerializationUtils.toJsonString(AdminSchemeHelper.queryAllSysApp(false, true)));
				this.permPageCacheUtil.put("hasGetSysCloudApp", "1");
			}
		}
	}

	public Set<String> getFilterAppIds() {
		return this.filterAppIds;
	}

	public void setFilterAppIds(Set<String> filterAppIds) {
		this.filterAppIds = filterAppIds;
	}

	public Set<String> getFilterEntNums() {
		return this.filterEntNums;
	}

	public void setFilterEntNums(Set<String> filterEntNums) {
		this.filterEntNums = filterEntNums;
	}

	/**
	 * Each key has the form "entityNum@appId". See the filter built in addEntityNode.
	 */
	public void setFilterEntKey(Set<String> filterEntKeys) {
		this.filterEntKeys = filterEntKeys;
	}

	public Set<String> getFilterEntKeys() {
		return this.filterEntKeys;
	}

	/**
	 * Must be called for lazy loading to work. Without it, only the cloud level built by initTree
	 * ever appears.
	 */
	public void initListener() {
		this.treeView.addTreeNodeQueryListener(this);
	}

	public TreeNode createRootNode() {
		return createRootNode(null);
	}

	/**
	 * The root has an empty parent id and the flag true. A null name falls back to the localized
	 * function-permission text.
	 */
	public TreeNode createRootNode(String nodeName) {
		if (nodeName == null) {
			nodeName = getNAME_FUNCPERM();
		}
		TreeNode rootNode = new TreeNode("", ID_ROOTNODE, nodeName, true);

		return rootNode;
	}

	/**
	 * Maps an app number to the user-type codes appendUserType filters on: BASE gives "1,5", SCP
	 * gives "3", and anything else gives null, so only the assigned user's type can restrict apps.
	 */
	public static String getUserTypesByAppNum(String pAppNum) {
		if ("BASE".equals(pAppNum))
			return "1,5";
		if ("SCP".equals(pAppNum))
			return "3";
		return null;
	}

	/**
	 * The root is opened and the cloud level is built under it. It reaches the TreeView only when
	 * ifShow is true.
	 */
	public TreeNode initTree(boolean ifShow, String rootNodeName) {
		TreeNode rootNode = createRootNode(rootNodeName);
		// 新增根节点，默认展开一层
		rootNode.setIsOpened(true);

		addCloudNode(rootNode, null, ifShow);
		return rootNode;
	}

	/**
	 * When showing, and the given node's text differs from the wanted name, it is renamed and
	 * re-added with its existing children, with no queries. In every other case a fresh tree is
	 * built.
	 */
	public TreeNode initTree(boolean ifShow, String rootNodeName, TreeNode paramTreeNode) {
		if ((ifShow) && (null != paramTreeNode)
				&& (!paramTreeNode.getText().equals(rootNodeName))) {
			paramTreeNode.setText(rootNodeName);
			this.treeView.addNode(paramTreeNode);
			return paramTreeNode;
		}
		return initTree(ifShow, rootNodeName);
	}

	public TreeNode initTree(boolean ifShow) {
		return initTree(ifShow, null);
	}

	/**
	 * Returns the entity-number-to-status map that addCloudNode stores. Before that store it
	 * returns a new empty map. A "false" value hides that entity at every level.
	 */
	public Map<String, String> getIfSkipMap() {
		Map<String, String> ifSkipMap = null;

		String ifSkipMapCacheStr = this.permPageCacheUtil.get("pgcache_EntityCtrlDim");
		if (StringUtils.isEmpty(ifSkipMapCacheStr)) {
			ifSkipMap = new HashMap<String, String>(8);
		} else {
			ifSkipMap = (Map) SerializationUtils.fromJsonString(ifSkipMapCacheStr, Map.class);
			ifSkipMap.put(FLAG_HASLOADEDFROMCACHE, "1");
		}

		return ifSkipMap;
	}

	/**
	 * Appends " and ..." clauses over alias app, so the query must already have a WHERE and that
	 * alias. It adds no placeholders, so callers can bind their parameters without counting these
	 * clauses.
	 */
	private void appendAppFilter(StringBuilder sb, boolean showAll) {

		// Page-level app number filter: a comma list becomes an IN list of quoted numbers, and a
		// single value becomes an equality. A single BASE or SCP adds nothing here. showAll skips
		// only this part.
		String filterAppNum = this.permPageCacheUtil.get("FormShowParam_appNum");
		if (StringUtils.isNotEmpty(filterAppNum) && !showAll) {
			if (filterAppNum.contains(",")) {
				String[] filterAppNumArr = filterAppNum.split(",");
				sb.append(" and app.fnumber in(");
				for (int i = 0; i < filterAppNumArr.length; i++) {
					if (StringUtils.isEmpty(filterAppNumArr[i])) {
						continue;
					}
					sb.append('\'').append(escapeQuote(filterAppNumArr[i].trim())).append('\'');
					if (i != filterAppNumArr.length - 1) {
						sb.append(',');
					}
				}
				sb.append(") ");
			} else if (!"BASE".equals(filterAppNum) && !"SCP".equals(filterAppNum)) {
				sb.append(" and app.fnumber = '").append(escapeQuote(filterAppNum)).append("' ");
			}
		}

		// Restricts to the admin's charged apps. System apps are removed unless system authority
		// is enabled, then extension apps of the remaining ids are added. Example: ["A1"] whose
		// extension is "A1X" yields app.fid in ('A1','A1X').
		String filterAppIdRangeCache = this.permPageCacheUtil.get("pageCache_adminChargeApp");

		if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
			List<String> filterAppIds = (List) SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
			if ((filterAppIds != null) && (!filterAppIds.isEmpty())) {
				boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();

				if (!enableSysAuthority) {

					List<String> allSysAppIds = AdminSchemeHelper.queryAllSysApp(false, false, true);
					if ((allSysAppIds != null) && (!allSysAppIds.isEmpty())) {
						filterAppIds.removeAll(allSysAppIds);
					}
				}
				Map<String, List<String>> allExtAppIds = PermFormCommonUtil.getAllExtAppIds(filterAppIds);
				for (List<String> list : allExtAppIds.values()) {
					filterAppIds.addAll(list);
				}
				String filterAppIdsStr = String.join("','", filterAppIds);
				sb.append(" and app.fid in ('").append(filterAppIdsStr).append("') ");
			}
		}

		// The exclusions below apply whatever showAll is. The run-mode blacklist arrives as a
		// ready SQL list and is appended without added quotes, unlike the sets that follow.
		String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
		if (StringUtils.isNotEmpty(appIdBlackList)) {
			sb.append(" and app.fid not in (").append(appIdBlackList).append(')');
		}

		// Lazily loads the shared black-list map, which the cloud filter, entity and
		// permission-item levels reuse.
		if (this.blackMap == null) {
			this.blackMap = PermCommonUtil.getImpleConfigBlack();
		}

		if (!CollectionUtils.isEmpty(this.blackMap)) {
			Set<String> appBlack = (Set) this.blackMap.get("appBlack");
			if (!CollectionUtils.isEmpty(appBlack)) {
				String appBlackStr = String.join("','", appBlack);
				sb.append(" and app.fid not in ('").append(appBlackStr).append("') ");
			}
		}

		List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();

		if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
			String appIdsBlackListFromStdStr = String.join("','", appIdsBlackListFromStd);
			sb.append(" and app.fid not in ('").append(appIdsBlackListFromStdStr).append("')");
		}

		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		if ((null != disabledAppIds) && (!disabledAppIds.isEmpty())) {
			String disabledAppIdsStr = String.join("','", disabledAppIds);
			sb.append(" and app.fid not in ('").append(disabledAppIdsStr).append("')");
		}
	}

	private void appendAppFilter(StringBuilder sb) {
		appendAppFilter(sb, false);
	}

	/**
	 * Doubles single quotes so the value stays inside one SQL literal: "a'b" becomes "a''b". A
	 * null value stays null.
	 */
	private static String escapeQuote(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs once per page. The stored keys carry the "#cloud" suffix so they match cloud node ids.
	 * When no clouds exist, nothing is stored, so the next call queries again.
	 */
	private void generateCloudSeqCache() {
		String cloudSeqCache = this.permPageCacheUtil.get("pgcache_cloudseq");
		if (StringUtils.isNotEmpty(cloudSeqCache)) {
			return;
		}

		Map<String, Integer> cloudSeqMap = new HashMap<String, Integer>(8);

		DynamicObjectCollection bizClouds = BizCloudServiceHelp.getAllBizClouds();
		if ((bizClouds == null) || (bizClouds.isEmpty()))
			return;
		for (DynamicObject bizCloud : bizClouds) {
			Integer cloudSeq = bizCloud.getInt("sequence");
			String id = bizCloud.getString("id") + NODESUFFIX_CLOUD;
			cloudSeqMap.put(id, cloudSeq);
		}

		this.permPageCacheUtil.put("pgcache_cloudseq", SerializationUtils.toJsonString(cloudSeqMap));
	}

	/**
	 * Combines the app number's codes with the assigned user's usertype. Example: BASE plus user
	 * type "2" gives "1,5,2". With no user, "1,5," splits to ["1","5"] because split drops
	 * trailing empty strings. With no codes and no user, no clause is added.
	 */
	private void appendUserType(StringBuilder sb) {
		String userTypes = getUserTypesByAppNum(this.appNum);
		String userIdStr = this.permPageCacheUtil.get("to_be_assigned_user_id");
		String toBeAssignUser_Types = "";
		if (StringUtils.isNotEmpty(userIdStr)) {
			DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userIdStr), "bos_user",
					"usertype");
			if (user != null) {
				toBeAssignUser_Types = user.getString("usertype");
			}
		}
		if (StringUtils.isEmpty(userTypes)) {
			userTypes = toBeAssignUser_Types;
		} else {
			userTypes = userTypes + "," + toBeAssignUser_Types;
		}
		if ((userTypes != null) && (StringUtils.isNotEmpty(userTypes))) {
			// The parentheses keep the ORs inside one AND term of the caller's WHERE.
			sb.append(" and (");
			String[] arrUserType = userTypes.split(",");
			for (int i = 0; i < arrUserType.length; i++) {
				String userType = arrUserType[i];

				if (i != 0) {
					sb.append(" or ");
				}
				// Matches the code as a whole item of the comma-separated fusertype column: "3",
				// "3,…", "…,3" or "…,3,…". So "3" does not match "13" or "31,4".
				sb.append(" app.fusertype = '").append(userType).append("' ").append(" or app.fusertype like '")
						.append(userType).append(",%' ").append(" or app.fusertype like '%,").append(userType)
						.append("' ").append(" or app.fusertype like '%,").append(userType).append(",%' ");
			}

			sb.append(')');
		}
	}

	/**
	 * Dispatches on the expanded node's suffix, passing the text before the first '#' (char 35).
	 * "C1#cloud" gives addAppNode("C1", null), "A1#app" gives addEntityNode("A1"), and
	 * "E1|n@A1#entity" gives addPermItemNode("E1|n@A1"). Permission-item and root ids match no
	 * branch.
	 */
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		if (e.getNodeId() == null) {
			return;
		}

		String nodeId = e.getNodeId().toString();
		String parentId = nodeId.substring(0, nodeId.indexOf(35));
		if (nodeId.indexOf(NODESUFFIX_CLOUD) > 0)
			addAppNode(parentId, null);
		else if (nodeId.indexOf(NODESUFFIX_APP) > 0) {
			addEntityNode(parentId);
		} else if (nodeId.indexOf(NODESUFFIX_ENTITY) > 0)
			addPermItemNode(parentId);
	}

	/**
	 * Returns the text between the first '|' (char 124) and the first '@' (char 64). For example,
	 * "E1|bd_x@A1#entity" gives "bd_x". Returns null for empty input or when either mark is
	 * missing.
	 */
	public static String getEntityNumFromNodeId(String nodeId) {
		String result = null;

		if (StringUtils.isEmpty(nodeId)) {
			return null;
		}

		if ((nodeId.indexOf(124) == -1) || (nodeId.indexOf(64) == -1)) {
			return null;
		}
		result = nodeId.substring(nodeId.indexOf(124) + 1, nodeId.indexOf(64));
		return result;
	}

	/**
	 * Returns the text between the first '@' and the first '#'. Both "E1|bd_x@A1#entity" and
	 * "bd_x|P1@A1#permItem" give "A1". Returns null when either mark is missing.
	 */
	public static String getAppIdFromNodeId(String nodeId) {
		String result = null;

		if (StringUtils.isEmpty(nodeId)) {
			return null;
		}

		if ((nodeId.indexOf(64) == -1) || (nodeId.indexOf(35) == -1)) {
			return null;
		}
		result = nodeId.substring(nodeId.indexOf(64) + 1, nodeId.indexOf(35));
		return result;
	}

	/**
	 * Replaces the whole tree with the clouds, apps and entities whose localized name, or number
	 * when isShowNum is on, contains the text. Gray-release matches are included and all levels
	 * are expanded. Returns the new root, or null when the text fails SqlUtil.checkSearchText.
	 */
	public TreeNode searchAllFuncPermTreeByText(String searchText, List<String> filterAppIdList) {
		boolean isShowNum = (this.permPageCacheUtil.get("isShowNum") != null)
				&& (Boolean.parseBoolean(this.permPageCacheUtil.get("isShowNum")));

		if (!SqlUtil.checkSearchText(searchText)) {
			this.treeView.getView().showTipNotification(
					ResManager.loadKDString("搜索中存在非法字符（%，'）或全部为_。", "AllFuncPermTreeUtil_2", "bos-permission-formplugin", new Object[0]));

			// On rejected text the tree is left untouched, but the page's search-mode flag is
			// cleared.
			String isSearchMode = this.permPageCacheUtil.get("isSearchMode");
			if ((StringUtils.isNotEmpty(isSearchMode)) && (isSearchMode.equals("true"))) {
				this.permPageCacheUtil.remove("isSearchMode");
			}

			return null;
		}
		String langStr = RequestContext.get().getLang().name();

		String rootNodeName = null;
		String filterAppIds = null;

		StringBuilder filterAppIdsBuilder = new StringBuilder();
		List<Object> filterAppIdParams = new ArrayList<Object>(8);
		// A list containing "FIRST" only renames the root and applies no app restriction.
		// Otherwise the ids become placeholders: ["A1","A2"] gives "(?,?)" with params A1, A2.
		if (!CollectionUtils.isEmpty(filterAppIdList)) {
			if (filterAppIdList.contains("FIRST")) {
				rootNodeName = ResManager.loadKDString("全部", "AllFuncPermTreeUtil_1",
						"bos-permission-formplugin", new Object[0]);
			} else {
				filterAppIdsBuilder.append('(');
				for (int i = 0; i < filterAppIdList.size(); i++) {
					filterAppIdsBuilder.append('?');
					filterAppIdParams.add(filterAppIdList.get(i));
					if (i != filterAppIdList.size() - 1) {
						filterAppIdsBuilder.append(',');
					}
				}
				filterAppIdsBuilder.append(')');
				filterAppIds = filterAppIdsBuilder.toString();
			}
		}

		String curTreeViewKey = this.treeView.getKey();
		// The data-rule tree gets its own root text, overriding any name chosen above.
		if ("tree_datarule".equals(curTreeViewKey)) {
			rootNodeName = ConstantsHelper.getAssignObj();
		}

		String algoKeyPrefix = getClass().getName() + ".searchAllFuncPermTreeByText.";

		DataSet appEntPermItemDs = null;
		DataSet entDS = null;

		DataSet appEntPermItemDS2 = null;

		DataSet cloudAppDS = null;

		DataSet finalDS = null;
		try {
			// Parameter order follows the placeholders: language, then "%text%" for the name. With
			// isShowNum a second pattern matches the entity number, so the array is rebuilt with
			// three values.
			String searchStr = "%" + searchText + "%";
			Object[] params = { langStr, searchStr };
			StringBuilder sbEntDSSql = new StringBuilder()
					.append("select entd.FID entd_id, entd.fnumber entd_num, entdl.fname ")
					.append(" from t_meta_entitydesign entd ")
					.append(" INNER JOIN t_meta_mainentityinfo_l entdl ")
					.append(" ON (entdl.FID = entd.fnumber AND entdl.FLOCALEID = ?) ")
					.append(" where entd.FISTEMPLATE = '0' ").append(" and fmodeltype <> 'ReportQueryListModel' ")
					.append(" and (entdl.fname like ? ");
			if (isShowNum) {
				sbEntDSSql.append(" or entd.fnumber like ? ");
				params = new Object[] { langStr, searchStr, searchStr };
			}
			sbEntDSSql.append(")");
			entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sbEntDSSql.toString(), params);

			// Joins cached entity-app pairs with the matching entities, giving one row per app and
			// matching entity with its id and localized name.
			appEntPermItemDs = entAppMap2Ds();
			appEntPermItemDS2 = appEntPermItemDs
					.join(entDS)
					.on("funcperm_entid", "entd_id")
					.select(new String[] { "burf_appid" }, new String[] { "entd_num", "entd_id", "fname" })
					.finish();

			StringBuilder sbSql = new StringBuilder(1300)

					.append("select cloudl.fid cloud_id,cloud.fnumber cloud_num, cloudl.fname cloud_name, cloud.fseq cloud_seq, ")
					.append(" app.FID app_id, app.fnumber app_num, app.fmasterid AS app_masterid ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
					.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
					.append(" WHERE ").append(" app.fdeploystatus = '2' ");

			// The cloud, user-type and app filters add only literal SQL. So the bound values stay
			// as the language followed by the filtered app ids, matching their placeholders in
			// order.
			appendCloudFilter(sbSql);
			appendUserType(sbSql);

			List<Object> cloudAppParams = new ArrayList<Object>(filterAppIdParams.size() + 1);
			cloudAppParams.add(langStr);

			if (StringUtils.isNotEmpty(filterAppIds)) {
				sbSql.append(" AND app.fId IN ").append(filterAppIds);
				cloudAppParams.addAll(filterAppIdParams);
			}
			params = cloudAppParams.toArray();

			appendAppFilter(sbSql);

			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbSql.toString(), params);

			// The inner join keeps only entities whose app survived every cloud and app filter,
			// and attaches that app's cloud columns.
			finalDS = appEntPermItemDS2
					.join(cloudAppDS)
					.on("burf_appid", "app_id")
					.select(new String[] { "entd_num", "entd_id", "fname" },
							new String[] { "cloud_id", "cloud_name", "cloud_num", "app_masterid", "app_id", "app_num" })
					.finish();

			finalDS = addGrayInfoToDSForSearch(finalDS, searchText);

			// The tree is cleared and the new root shown before rows are read. Cloud, app and
			// entity nodes are then attached to the root object and expanded level by level.
			this.treeView.deleteAllNodes();
			TreeNode rootNode = createRootNode(rootNodeName);
			String rootNodeId = rootNode.getId();
			this.treeView.addNode(rootNode);

			Set<Object> cloudIds = new HashSet<Object>(8);
			Set<Object> appIds = new HashSet<Object>(8);

			Map<String, String> ifControlMap = getIfSkipMap();

			boolean isEnableProductSetting = PermCommonUtil.isEnableProductSetting();

			Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();

			// Fills the skip map in place with each entity's show status for the current parameter
			// map.
			PermCommonUtil.getFormShowOnTreeStatusMap(this.myParaMap, ifControlMap);

			Map<String, Set<String>> entityInfo = null;
			if (this.blackMap == null) {
				this.blackMap = PermCommonUtil.getImpleConfigBlack();
			}

			if (!CollectionUtils.isEmpty(this.blackMap)) {
				entityInfo = (Map) this.blackMap.get("entityBlack");
			}
			List<String> sysCloudApps = (List) SerializationUtils.fromJsonString(
					this.permPageCacheUtil.getBigObject("SYS_CLOUD_APP"), List.class);

			Map<String, Map<String, List<String>>> adminSysPerm = null;
			String adminSysPermStr = this.permPageCacheUtil.getBigObject("pageCache_adminSysPerm");
			if (StringUtils.isNotEmpty(adminSysPermStr)) {
				adminSysPerm = (Map) SerializationUtils.fromJsonString(adminSysPermStr, Map.class);
			}
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum = row.getString("entd_num");
				String tempAppId = row.getString("app_id");

				// Status "false" hides the entity. Only the log line runs, so the row is dropped.
				if ("false".equals(ifControlMap.get(entityNum))) {
					logger.info("表单控权原因，表单【{}】不出现在树上", entityNum);

				}
				else
				{
					// When product setting is on, each app's standard black list is fetched once
					// and memoized. The lookup uses the row's own app id, before the master-id
					// swap below.
					if (isEnableProductSetting) {
						List<String> formNumsFromStdBlackList = this.appAndEntNumsBlackMap.get(tempAppId);
						if (null == formNumsFromStdBlackList) {
							formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(tempAppId);
							this.appAndEntNumsBlackMap.put(tempAppId, formNumsFromStdBlackList);
						}

						if ((!CollectionUtils.isEmpty(formNumsFromStdBlackList))
								&& (formNumsFromStdBlackList.contains(entityNum))) {
							logger.info("苍穹标准版等版本的裁剪实体编码列表（按应用），表单【{}】不出现在树上", entityNum);
							continue;
						}
					}

					String cloudid = row.getString("cloud_id") + NODESUFFIX_CLOUD;
					String cloudName = row.getString("cloud_name");
					String cloudNum = row.getString("cloud_num");

					String appMasterId = row.getString("app_masterid");
					// A master id replaces the app id, so entities of an extension app appear
					// under their master app node. The black list, node ids and names below all
					// use that id.
					if (StringUtils.isNotEmpty(appMasterId)) {
						tempAppId = appMasterId;
					}

					// Entities in the configured black list for the app are skipped. They are
					// added once each to the not-show list in the page cache, so a later
					// addEntityNode call also leaves them out.
					if ((entityInfo != null) && (StringUtils.isNotEmpty(entityNum))) {
						Set<String> entities = entityInfo.get(tempAppId);

						if ((!CollectionUtils.isEmpty(entities)) && (entities.contains(entityNum))) {

							String strNotShowFormNums = this.permPageCacheUtil.get("cache_notshow_formnums");
							if (StringUtils.isNotEmpty(strNotShowFormNums)) {
								List<String> formnums = (List) SerializationUtils.fromJsonString(strNotShowFormNums,
										List.class);

								if (!formnums.contains(entityNum)) {
									formnums.add(entityNum);
								}
								this.permPageCacheUtil.put("cache_notshow_formnums",
										SerializationUtils.toJsonString(formnums));
							} else {
								List<String> formnums = new ArrayList<>();
								formnums.add(entityNum);
								this.permPageCacheUtil.put("cache_notshow_formnums",
										SerializationUtils.toJsonString(formnums));
							}
							logger.info("实施配置中心黑名单，表单【{}】不出现在树上", entityNum);
							continue;
						}
					}

					String appLongId = tempAppId + NODESUFFIX_APP;
					String appNum = row.getString("app_num");
					String appName = appIdNameMap.get(tempAppId);
					String entityName = row.getString("fname");
					String entityId = row.getString("entd_id");
					// Builds the entity id, for example "E1|bd_x@A1#entity". Its parts are read
					// back by getEntityNumFromNodeId and addPermItemNode.
					String entityLongID = entityId + '|' + entityNum + '@' + tempAppId + NODESUFFIX_ENTITY;

					if (isShowNum) {
						appName = appName + "(" + appNum + ")";
						entityName = entityName + "(" + entityNum + ")";
						cloudName = cloudName + "(" + cloudNum + ")";
					}
					// Three cases: cloud and app already exist, so only the entity is added; only
					// the cloud exists, so app and entity are added; neither exists, so all three
					// are created. getTreeNode searches depth 1 for clouds and 2 for apps.
					if (cloudIds.contains(cloudid)) {
						if (appIds.contains(appLongId)) {
							TreeNode appNode = rootNode.getTreeNode(appLongId, 2);
							// The same entity can arrive twice when its app and the app's master
							// both yield it with the same master id. Such rows build an identical
							// entity id, so only the first is kept.
							boolean duplicateFlag = false;
							for (TreeNode child : appNode.getChildren()) {
								if (child.getId().equals(entityLongID)) {
									duplicateFlag = true;
									break;
								}
							}
							if (duplicateFlag) {
								logger.info(
										"表单的权限发布应用 设置了表单所属应用的应用, 导致搜索到重复两条相同标识的表单，表单【{}】不出现在树上",
										entityNum);
								continue;
							}
							TreeNode entityNode = new TreeNode(appLongId, entityLongID, entityName, this.ifShowPermItemNode);
							appNode.addChild(entityNode);
							this.treeView.expand(appLongId);
						} else {
							TreeNode cloudNode = rootNode.getTreeNode(cloudid, 1);
							TreeNode appNode = new TreeNode(cloudid, appLongId, appName, true);
							appIds.add(appLongId);
							cloudNode.addChild(appNode);
							this.treeView.expand(cloudid);

							TreeNode entityNode = new TreeNode(appLongId, entityLongID, entityName, this.ifShowPermItemNode);
							appNode.addChild(entityNode);
							this.treeView.expand(appLongId);
						}
					} else {
						TreeNode cloudNode = new TreeNode(rootNodeId, cloudid, cloudName, true);

						cloudIds.add(cloudid);
						rootNode.addChild(cloudNode);
						this.treeView.expand(rootNodeId);

						TreeNode appNode = new TreeNode(cloudid, appLongId, appName, true);
						appIds.add(appLongId);
						cloudNode.addChild(appNode);
						this.treeView.expand(cloudid);

						TreeNode entityNode = new TreeNode(appLongId, entityLongID, entityName, this.ifShowPermItemNode);
						appNode.addChild(entityNode);
						this.treeView.expand(appLongId);
					}

				}
			}
			List<TreeNode> children = rootNode.getChildren();
			// With no matches the tree shows a fresh default-named root whose flag is false,
			// instead of an empty labelled root.
			if (CollectionUtils.isEmpty(children)) {
				this.treeView.deleteAllNodes();
				rootNode = new TreeNode("", ID_ROOTNODE, getNAME_FUNCPERM(), false);
				this.treeView.addNode(rootNode);
			}

			return rootNode;
		} finally {
			PermCommonUtil.closeDataSet(new DataSet[] { finalDS });
		}
	}

	/**
	 * Adds one node per cloud that has at least one visible entity, in cloud-sequence order, under
	 * rootNode. A non-empty nodeId limits the query to that cloud id. Also stores the skip map
	 * that later levels read.
	 */
	public void addCloudNode(TreeNode rootNode, String nodeId, boolean ifShow) {
		generateCloudSeqCache();
		String langStr = RequestContext.get().getLang().name();
		String isShowNum = this.permPageCacheUtil.get("isShowNum");

		DataSet entDS = null;

		DataSet appEntPermItemDs = null;
		DataSet appEntPermItemDS2 = null;

		DataSet cloudAppDS = null;
		DataSet cloudDS = null;

		DataSet appDS = null;

		DataSet finalDS = null;
		try {
			appEntPermItemDs = entAppMap2Ds();

			entDS = entDesignMap2Ds();

			// The entity-app pairs are restricted to entities present in the cached design map.
			// The caller's app and entity filters then apply as DataSet filter expressions, for
			// example burf_appid in ('A1','A2').
			appEntPermItemDS2 = appEntPermItemDs.join(entDS).on("funcperm_entid", "entd_id")
					.select(new String[] { "burf_appid" }, new String[] { "entd_num" }).finish();
			if (!CollectionUtils.isEmpty(this.filterAppIds)) {
				String filterAppIdStr = String.join("','", this.filterAppIds);
				appEntPermItemDS2 = appEntPermItemDS2
						.filter(new StringBuilder(" burf_appid in ('").append(filterAppIdStr).append("') ").toString());
			}
			if (!CollectionUtils.isEmpty(this.filterEntNums)) {
				String filterEntNumStr = String.join("','", this.filterEntNums);
				appEntPermItemDS2 = appEntPermItemDS2
						.filter(new StringBuilder(" entd_num in ('").append(filterEntNumStr).append("') ").toString());
			}

			cloudDS = getCloudDS(langStr, nodeId);

			appDS = getAppDS();

			// Joining clouds to apps, then apps to entity rows, keeps a cloud only when one of its
			// filtered apps owns an entity. Sorting by cloud_seq fixes the node order.
			cloudAppDS = cloudDS.join(appDS).on("cloud_id", "fbizcloudid")
					.select(new String[] { "cloud_id", "cloud_name", "cloud_num", "cloud_seq" },
							new String[] { "app_id" })
					.finish();

			finalDS = appEntPermItemDS2
					.join(cloudAppDS)
					.on("burf_appid", "app_id")
					.select(new String[] { "entd_num" }, new String[] { "cloud_id", "cloud_name", "cloud_num",
							"cloud_seq" }).finish().orderBy(new String[] { "cloud_seq asc" });

			List<TreeNode> list = new ArrayList<TreeNode>(50);
			Map<String, String> ifControlMap = getIfSkipMap();

			PermCommonUtil.getFormShowOnTreeStatusMap(this.myParaMap, ifControlMap);

			Set<String> cloudIdSet = new HashSet<String>(50);

			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum = row.getString("entd_num");

				// Hidden entities do not count, so a cloud whose only entities are hidden gets no
				// node.
				if ("false".equals(ifControlMap.get(entityNum))) {
					continue;
				}

				String id = row.getString("cloud_id") + NODESUFFIX_CLOUD;
				// Many entity rows share a cloud, so only the first visible row creates its node.
				if (cloudIdSet.contains(id)) {
					continue;
				}

				cloudIdSet.add(id);

				String name = row.getString("cloud_name");
				String cloudNum = row.getString("cloud_num");
				if ((isShowNum != null) && (Boolean.parseBoolean(isShowNum))) {

					name = name + "(" + cloudNum + ")";
				}
				TreeNode cloudNode = new TreeNode(ID_ROOTNODE, id, name, true);
				list.add(cloudNode);
			}
			// Saves the now-filled skip map. Later getIfSkipMap calls from the app, entity and
			// search paths reuse it instead of starting empty.
			this.permPageCacheUtil.put("pgcache_EntityCtrlDim", SerializationUtils.toJsonString(ifControlMap));

			// For isCosmicUser, cloud nodes start opened, and their ids plus the root id are
			// stored in the page cache under allFuncPermTree keys.
			boolean cosmicUser = PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId());
			Set<String> cloudNodeIdSet = new HashSet<String>();
			for (TreeNode cloudNode : list) {
				rootNode.addChild(cloudNode);
				if (cosmicUser) {
					cloudNode.setIsOpened(true);
					cloudNodeIdSet.add(cloudNode.getId());
				}
			}
			if (cosmicUser) {
				this.permPageCacheUtil.put("allFuncPermTree_rootNodeId", rootNode.getId());
				this.permPageCacheUtil.put("allFuncPermTree_sysCloudNodeId",
						SerializationUtils.toJsonString(cloudNodeIdSet));
			}
			// The root and its cloud children reach the TreeView only when ifShow is true.
			if (ifShow)
				this.treeView.addNode(rootNode);
		} finally {
			PermCommonUtil.closeDataSet(new DataSet[] { finalDS });
		}
	}

	/**
	 * Deployed apps (fdeploystatus '2') with their cloud ids, through the full app and user-type
	 * filters. A "true" pageCache_chkincludeall lifts only the app-number restriction. The query
	 * has no placeholders.
	 */
	private DataSet getAppDS() {
		StringBuilder sb = new StringBuilder();
		sb.append(" select app.FID app_id, app.fbizcloudid");
		sb.append(" from t_meta_bizapp app");
		sb.append(" WHERE ");
		sb.append(" app.fdeploystatus = '2' ");

		boolean chkincludeall = false;
		String includeall = this.permPageCacheUtil.get("pageCache_chkincludeall");
		if (StringUtils.isNotEmpty(includeall)) {
			chkincludeall = Boolean.parseBoolean(includeall);
		}

		appendAppFilter(sb, chkincludeall);

		appendUserType(sb);

		String algoKeyPrefix = getClass().getName() + ".getAppDS.";
		return DB.queryDataSet(algoKeyPrefix + "appDS", DBRoute.meta, sb.toString(), null);
	}

	/**
	 * Localized cloud rows, with the language as the first placeholder and an optional cloud id as
	 * the second. "WHERE 1=1" lets appendCloudFilter start every clause with "and".
	 */
	private DataSet getCloudDS(String langStr, String nodeId) {
		StringBuilder sb = new StringBuilder();
		sb.append("select cloudl.fid cloud_id, cloudl.fname cloud_name, cloud.fseq cloud_seq,cloud.fnumber cloud_num");
		sb.append(" from t_meta_bizcloud cloud");
		sb.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)");
		sb.append(" WHERE 1=1");
		Object[] params = { langStr };

		if (StringUtils.isNotEmpty(nodeId)) {
			sb.append(" and cloudl.fid = ? ");
			params = new Object[] { langStr, nodeId };
		}

		appendCloudFilter(sb);

		String algoKeyPrefix = getClass().getName() + ".getCloudDS.";
		return DB.queryDataSet(algoKeyPrefix + "cloudDS", DBRoute.meta, sb.toString(), params);
	}

	/**
	 * Expands the cached entity-id-to-app-ids map into one row per pair. For example,
	 * {"E1":["A1","A2"]} gives rows (E1,A1) and (E1,A2). A missing cache gives an empty DataSet.
	 */
	private DataSet entAppMap2Ds() {
		Map<String, Set<String>> entAppMap = new HashMap<String, Set<String>>(1);
		String entAppMapStr = this.permPageCacheUtil.getBigObject("entAppMap");
		if (StringUtils.isNotEmpty(entAppMapStr)) {
			entAppMap = (Map) SerializationUtils.fromJsonString(entAppMapStr, Map.class);
		}
		Algo algo = Algo.create("AllFuncPermTreeUtil.entAppMap2Ds");
		List<Field> permFields = new ArrayList<Field>(2);
		permFields.add(new Field("funcperm_entid", DataType.StringType));
		permFields.add(new Field("burf_appid", DataType.StringType));
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

		for (Map.Entry<String, Set<String>> entApp : entAppMap.entrySet()) {
			List<String> value = new LinkedList<>(entApp.getValue());
			if (CollectionUtils.isEmpty(value))
				continue;
			for (String str : value) {
				builder.append(new Object[] { entApp.getKey(), str });
			}
		}
		return builder.build();
	}

	/**
	 * One row per cached design entry, taking the "id" and "number" values. Entries with an empty
	 * value map are skipped, and a missing cache gives an empty DataSet.
	 */
	private DataSet entDesignMap2Ds() {
		Map<String, Map<String, Object>> entDesignMap = new HashMap<String, Map<String, Object>>(1);
		String entDesignMapStr = this.permPageCacheUtil.getBigObject("entDesignMap");
		if (StringUtils.isNotEmpty(entDesignMapStr)) {
			entDesignMap = (Map) SerializationUtils.fromJsonString(entDesignMapStr, Map.class);
		}
		Algo algo = Algo.create("AllFuncPermTreeUtil.entDesignMap2Ds");
		List<Field> permFields = new ArrayList<Field>(2);
		permFields.add(new Field("entd_id", DataType.StringType));
		permFields.add(new Field("entd_num", DataType.StringType));
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

		for (Map.Entry<String, Map<String, Object>> ent : entDesignMap.entrySet()) {
			Map<String, Object> value = ent.getValue();
			if (CollectionUtils.isEmpty(value))
				continue;
			builder.append(new Object[] { value.get("id"), value.get("number") });
		}
		return builder.build();
	}

	/**
	 * Loads the app nodes of one cloud: apps deployed in cloudId (or only nodeId when given) that
	 * own at least one visible entity, plus gray-release apps of that cloud. Nodes are added
	 * sorted by node id.
	 */
	public void addAppNode(String cloudId, String nodeId) {

		// Each queried app id is swapped for its original app id, so extension apps collapse into
		// their original app's node.
		Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();

		DataSet entDS = null;
		DataSet appEntPermItemDs = null;
		DataSet appEntPermItemDS2 = null;

		DataSet cloudAppDS = null;

		DataSet finalDS = null;

		String algoKeyPrefix = getClass().getName() + ".addAppNode.";
		try {
			// Non-template entities with FTYPE '0'. The query takes no parameters.
			entDS = DB
					.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta,
							"select entd.FID entd_id, entd.fnumber entd_num  from t_meta_entitydesign entd  where entd.FISTEMPLATE = '0' AND entd.FTYPE = '0' ");
			appEntPermItemDs = entAppMap2Ds();

			appEntPermItemDS2 = appEntPermItemDs.join(entDS).on("funcperm_entid", "entd_id")
					.select(new String[] { "burf_appid" }, new String[] { "entd_num" }).finish();
			if (!CollectionUtils.isEmpty(this.filterAppIds)) {
				// Builds a quoted list, for example 'A1','A2'. The trailing comma is removed
				// before wrapping it in the IN filter.
				StringBuilder sbFilterStr = new StringBuilder();
				for (String filterIds : this.filterAppIds) {
					sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
				}
				if (sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				appEntPermItemDS2 = appEntPermItemDS2
						.filter(new StringBuilder(" burf_appid in (").append(sbFilterStr).append(") ").toString());
			}
			if (!CollectionUtils.isEmpty(this.filterEntNums)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for (String filterId : this.filterEntNums) {
					sbFilterStr.append('\'').append(filterId).append('\'').append(',');
				}
				if (sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				appEntPermItemDS2 = appEntPermItemDS2
						.filter(new StringBuilder(" entd_num in (").append(sbFilterStr).append(") ").toString());
			}

			StringBuilder sb = new StringBuilder()
					.append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
					.append(" WHERE ").append(" app.fdeploystatus = '2' ").append(" AND cloud.FID = ? ");
			// The cloud id binds the first placeholder. The optional app id is appended as the
			// second, and the filters after it add no placeholders.
			Object[] params = { cloudId };

			if (StringUtils.isNotEmpty(nodeId)) {
				sb.append(" and app.fid = ? ");
				params = new Object[] { cloudId, nodeId };
			}

			boolean chkincludeall = false;
			String includeall = this.permPageCacheUtil.get("pageCache_chkincludeall");
			if (StringUtils.isNotEmpty(includeall)) {
				chkincludeall = Boolean.parseBoolean(includeall);
			}

			appendAppFilter(sb, chkincludeall);

			appendUserType(sb);

			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sb.toString(), params);

			finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
					.select(new String[] { "entd_num" },
							new String[] { "app_id", "app_num", "app_industry" })
					.finish();

			Map<Long, String> industryMap = IndustryHelper.getAllIndustryInfo();

			Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();

			Map<String, String> ifControlMap = getIfSkipMap();

			PermCommonUtil.getFormShowOnTreeStatusMap(this.myParaMap, ifControlMap);
			String isShowNum = this.permPageCacheUtil.get("isShowNum");

			List<TreeNode> listNode = new ArrayList<TreeNode>(20);
			Set<String> appIdSet = new HashSet<String>(20);

			while (finalDS.hasNext()) {
				Row row = finalDS.next();

				String entityNum = row.getString("entd_num");
				if ("false".equals(ifControlMap.get(entityNum))) {
					logger.info("表单控权原因，表单【{}】不出现在树上", entityNum);

				}
				else
				{
					String appId = row.getString("app_id");
					appId = extAppAndOrgnlAppRel.get(appId);
					String id = appId + NODESUFFIX_APP;

					String num = row.getString("app_num");

					// Several entities map to the same app id, so only the first visible one
					// creates the node.
					if (appIdSet.contains(id)) {
						continue;
					}

					appIdSet.add(id);

					String name = appIdNameMap.get(appId);

					Long appIndustryId = row.getLong("app_industry");
					// A non-zero industry id with a known name is appended before the number,
					// giving text like "Name(Industry)(num)" when isShowNum is on.
					if ((appIndustryId != null) && (appIndustryId.longValue() != 0L)) {
						String industryName = industryMap.get(appIndustryId);
						if (StringUtils.isNotEmpty(industryName)) {
							name = name + "(" + industryName + ")";
						}
					}

					if ((isShowNum != null) && (Boolean.parseBoolean(isShowNum))) {

						name = name + "(" + num + ")";
					}

					TreeNode appNode = new TreeNode(cloudId + NODESUFFIX_CLOUD, id, name, true);
					listNode.add(appNode);
				}
			}
			// Gray apps join the list before sorting, so the final order is by node id, not by
			// display text.
			addGrayAppNode(cloudId, listNode);
			if (listNode.size() > 0) {
				listNode.sort(Comparator.comparing(TreeNode::getId));
				this.treeView.addNodes(listNode);
			}
		} finally {
			PermCommonUtil.closeDataSet(new DataSet[] { finalDS });
		}
	}

	/**
	 * Adds a node for each gray-release app whose number appears in both the user's gray app map
	 * and the gray form configs of the user's app groups, and whose cloud equals cloudId. Returns
	 * early, adding nothing, when the user has no gray apps.
	 */
	private void addGrayAppNode(String cloudId, List<TreeNode> listNode) {
		String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
		String accountId = RequestContext.get().getAccountId();
		Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
		logDebugInfo("assignPermUserId:%s, accountId:%s, appNumAndGroupMap:%s", new Object[] { assignPermUserId,
				accountId, appNumAndGroupMap });
		if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
			logDebugInfo("CollectionUtils.isEmpty(appNumAndGroupMap)", new Object[0]);
			return;
		}
		Set<String> userGrayAppNums = appNumAndGroupMap.keySet();

		Set<String> appNums = new HashSet<String>(8);
		Set<String> appGroups = new HashSet<String>(8);
		// Duplicate group names collapse in the set, so each group's form configs load once.
		for (String appGroup : appNumAndGroupMap.values()) {
			appGroups.add(appGroup);
		}
		logDebugInfo("appGroups:%s", new Object[] { appGroups });

		for (String appGroup : appGroups) {
			List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
			for (FormConfig fc : formConfigs) {
				String tempAppNum = fc.getBizAppNumber();
				if ((StringUtils.isEmpty(tempAppNum)) || (!userGrayAppNums.contains(tempAppNum))) {

					logDebugInfo("StringUtils.isEmpty(tempAppNum[%s]) || !userGrayAppNums[%s].contains(tempAppNum))",
							new Object[] { tempAppNum, userGrayAppNums });
				} else {
					appNums.add(tempAppNum);
				}
			}
			logDebugInfo("appGroup:%s, appNums:%s", new Object[] { appGroup, appNums });
		}
		// Gray app infos are loaded once and searched per app number.
		List<AppInfo> loadGrayAppInfoList = PermGrayHelper.loadGrayAppInfoList();
		for (String tempAppNum : appNums) {
			if (StringUtils.isEmpty(tempAppNum)) {
				logDebugInfo("StringUtils.isEmpty(tempAppNum) %s", new Object[] { tempAppNum });
			} else {
				AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(tempAppNum, loadGrayAppInfoList);
				if (appInfo == null) {
					logDebugInfo("appInfo==null tempAppNum:%s", new Object[] { tempAppNum });
				} else {
					String appCloudId = appInfo.getCloudId();
					logDebugInfo("tempAppNum:%s, appCloudId:%s", new Object[] { tempAppNum, appCloudId });
					if (!cloudId.equals(appCloudId)) {
						logDebugInfo("!cloudId [%s] .equals(appCloudId [%s])", new Object[] { cloudId, appCloudId });
					} else {
						TreeNode tn = new TreeNode(cloudId + NODESUFFIX_CLOUD, appInfo.getId() + NODESUFFIX_APP,
								appInfo.getName().getLocaleValue(), true);
						listNode.add(tn);
					}
				}
			}
		}
	}

	public void addEntityNode(String appId) {
		addEntityNode(appId, null);
	}

	/**
	 * Loads the entity nodes of one app. Entities of the app and of its extension apps all appear
	 * under appId. Menu-referenced entities come first in menu order, then the rest sorted by
	 * display text. customParam[0], when given, is the entity-number-to-name map to use instead of
	 * loading one.
	 */
	public void addEntityNode(String appId, Object[] customParam) {

		// The query set is the extension apps plus the app itself. Rows from any of them are
		// placed under appId.
		List<String> forQueryAppIds = PermFormCommonUtil.getAllExtAppId(appId);
		forQueryAppIds.add(appId);

		Map<String, String> pAllEntNumAndNameMap = null;

		if ((customParam != null) && (customParam.length >= 1)) {
			pAllEntNumAndNameMap = (Map) customParam[0];
		}

		Map<String, Set<String>> entityInfo = null;
		if (this.blackMap == null) {
			this.blackMap = PermCommonUtil.getImpleConfigBlack();
		}

		if (!CollectionUtils.isEmpty(this.blackMap)) {
			entityInfo = (Map) this.blackMap.get("entityBlack");
		}

		String algoKeyPrefix = getClass().getName() + ".addEntityNode.";

		DataSet entDS = null;
		DataSet appEntPermItemDs = null;

		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;

		DataSet finalDS = null;
		try {
			StringBuilder sb = new StringBuilder()
					.append(" select entd.FID entd_id, entd.fnumber entd_num, entd.fmodeltype entd_modeltype ")
					.append(" from t_meta_entitydesign entd ").append(" where entd.FISTEMPLATE = '0' ")
					.append(" AND entd.FTYPE = '0' ").append(" and fmodeltype <> 'ReportQueryListModel' ");

			// A cached show list limits the SQL to those entity numbers.
			Set<String> entityFilter = new HashSet<String>(16);
			String strShowFormNums = this.permPageCacheUtil.get("cache_show_formnums");
			if (StringUtils.isNotEmpty(strShowFormNums)) {
				List<String> formNums = (List) SerializationUtils.fromJsonString(strShowFormNums, List.class);
				entityFilter.addAll(formNums);
			}
			if (!CollectionUtils.isEmpty(entityFilter)) {
				StringBuilder strFilter = new StringBuilder();
				for (String formNum : entityFilter) {
					strFilter.append('\'').append(formNum).append("',");
				}
				strFilter.deleteCharAt(strFilter.length() - 1);
				sb.append(" AND entd.fnumber in (").append(strFilter).append(") ");
			}

			String strNotShowFormNums = this.permPageCacheUtil.get("cache_notshow_formnums");
			List<String> formnums = null;
			// The cached not-show list wins. Only when it is absent does isCosmicUser pull
			// PermCommonUtil's admin-excluded entities instead.
			if (StringUtils.isNotEmpty(strNotShowFormNums)) {
				formnums = (List) SerializationUtils.fromJsonString(strNotShowFormNums, List.class);

			} else if (PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId())) {
				formnums = PermCommonUtil.getAdminPermExcludedEntities();
			}

			if ((formnums != null) && (!formnums.isEmpty())) {
				StringBuilder sbStrFornum = new StringBuilder();
				for (String formnum : formnums) {
					sbStrFornum.append('\'').append(formnum).append("',");
				}
				String strFornum = sbStrFornum.substring(0, sbStrFornum.length() - 1);
				sb.append(" AND entd.fnumber not in (").append(strFornum).append(") ");
			}

			String appNumber = AppMetadataCache.getAppNumberById(appId);
			// The run-mode entity blacklist for the app number arrives as a ready SQL list and is
			// appended as is.
			String formBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
			if (StringUtils.isNotEmpty(formBlacklist)) {
				sb.append(" AND entd.fnumber not in (").append(formBlacklist).append(") ");
			}

			entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sb.toString());

			appEntPermItemDs = entAppMap2Ds();

			appEntPermItemDS2 = appEntPermItemDs
					.join(entDS)
					.on("funcperm_entid", "entd_id")
					.select(new String[] { "burf_appid" }, new String[] { "entd_num", "entd_id", "entd_modeltype" })
					.finish();
			if (!CollectionUtils.isEmpty(this.filterAppIds)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for (String filterIds : this.filterAppIds) {
					sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
				}
				if (sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				appEntPermItemDS2 = appEntPermItemDS2
						.filter(new StringBuilder(" burf_appid in (").append(sbFilterStr).append(") ").toString());
			}
			if (!CollectionUtils.isEmpty(this.filterEntNums)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for (String filterIds : this.filterEntNums) {
					sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
				}
				if (sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				appEntPermItemDS2 = appEntPermItemDS2
						.filter(new StringBuilder(" entd_num in (").append(sbFilterStr).append(") ").toString());
			}
			// Each "entityNum@appId" key becomes one pair condition, OR-ed together. For example,
			// "bd_x@A1" gives (burf_appid = 'A1' and entd_num = 'bd_x').
			if (!CollectionUtils.isEmpty(this.filterEntKeys)) {
				StringBuilder finalFilterStr = new StringBuilder();
				for (String filterIds : this.filterEntKeys) {
					String[] entKeyArr = filterIds.split("@");
					if (ArrayUtils.isEmpty(entKeyArr)) {
						continue;
					}
					if (finalFilterStr.length() > 0) {
						finalFilterStr.append(" or ");
					}
					finalFilterStr = finalFilterStr.append(" (burf_appid = '").append(entKeyArr[1]).append("' ")
							.append(" and entd_num = '").append(entKeyArr[0]).append("') ");
				}
				appEntPermItemDS2 = appEntPermItemDS2.filter(finalFilterStr.toString());
			}

			StringBuilder sbCloudAppSql = new StringBuilder()
					.append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON cloud.FID = app.FBIZCLOUDID   ");

			// The IN list sits inside the inner join's ON clause, which limits rows just as a
			// WHERE would. The query has no WHERE.
			sbCloudAppSql.append(" AND app.FID in (");
			for (int i = 0; i < forQueryAppIds.size(); i++) {
				String forQueryAppId = forQueryAppIds.get(i);
				sbCloudAppSql.append('\'').append(forQueryAppId).append('\'');
				if (i != forQueryAppIds.size() - 1) {
					sbCloudAppSql.append(',');
				}
			}
			sbCloudAppSql.append(") ");

			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudAppSql.toString());

			// Only entity columns are kept. The app rows act purely as an existence filter on the
			// entity-app pairs.
			finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
					.select(new String[] { "entd_num", "entd_id" }, new String[0]).finish();

			List<TreeNode> listNodeInMenu = new ArrayList<TreeNode>();

			List<TreeNode> listNode = new ArrayList<TreeNode>(500);
			Map<String, String> ifControlMap = getIfSkipMap();

			// Here the standard black list is fetched directly for appId, not through the
			// per-instance memo.
			List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(appId);
			boolean notNullFlag_formNumsFromStdBlackList = (formNumsFromStdBlackList != null)
					&& (!formNumsFromStdBlackList.isEmpty());

			Set<String> entityNumSet = new HashSet<String>(500);

			if (pAllEntNumAndNameMap == null) {
				pAllEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
			}

			PermCommonUtil.getFormShowOnTreeStatusMap(this.myParaMap, ifControlMap);

			String isShowNum = this.permPageCacheUtil.get("isShowNum");
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum = row.getString("entd_num");

				// Configured entity black list, looked up by the expanded app id.
				if ((!CollectionUtils.isEmpty(entityInfo)) && (StringUtils.isNotEmpty(entityNum))) {
					Set<String> entityNums = entityInfo.get(appId);
					if ((!CollectionUtils.isEmpty(entityNums)) && (StringUtils.isNotEmpty(entityNum))
							&& (entityNums.contains(entityNum))) {
						logger.info("实施配置中心黑名单，表单【{}】不出现在树上", entityNum);
						continue;
					}
				}

				if ("false".equals(ifControlMap.get(entityNum))) {
					logger.info("表单控权原因，表单【{}】不出现在树上", entityNum);

				}
				else if ((notNullFlag_formNumsFromStdBlackList) && (formNumsFromStdBlackList.contains(entityNum))) {
					logger.info("苍穹标准版等版本的裁剪实体编码列表（按应用），表单【{}】不出现在树上", entityNum);
				} else {
					// An entity reachable through several extension apps yields several rows, but
					// only one node.
					if (entityNumSet.contains(entityNum)) {
						continue;
					}
					entityNumSet.add(entityNum);

					String id = row.getString("entd_id") + '|' + entityNum + '@' + appId + NODESUFFIX_ENTITY;
					String name = pAllEntNumAndNameMap.get(entityNum);
					// A blank name from the map falls back to
					// PermFormCommonUtil.getRuntimeFormName.
					if (StringUtils.isEmpty(name)) {
						name = PermFormCommonUtil.getRuntimeFormName(entityNum);
					}
					if ((isShowNum != null) && (Boolean.parseBoolean(isShowNum))) {

						name = name + "(" + entityNum + ")";
					}

					TreeNode entityNode = new TreeNode(appId + NODESUFFIX_APP, id, name, this.ifShowPermItemNode);
					listNode.add(entityNode);
				}
			}
			List<AppMenuElement> listMenuNode = null;

			try {
				listMenuNode = PermTreeUtil.getSortedMenuList(appId);
			} catch (Exception e) {
				listMenuNode = new ArrayList<>();
			}

			List<String> formNums = new ArrayList<String>(8);
			for (AppMenuElement menuNode : listMenuNode) {
				String formNum = menuNode.getFormNumber();
				if (StringUtils.isEmpty(formNum)) {
					continue;
				}
				formNums.add(formNum);
			}

			// Maps menu form numbers to entity numbers. A value of "empty" means the form number
			// itself is the entity number.
			Map<String, String> formNumAndEntNumsMap = PermCommonUtil.getEntityNumsByFormNums(formNums);
			for (AppMenuElement menuNode : listMenuNode) {
				String formNum = menuNode.getFormNumber();
				if (StringUtils.isEmpty(formNum)) {
					continue;
				}
				String entityNum = formNumAndEntNumsMap.get(formNum);
				if (StringUtils.isEmpty(entityNum)) {
					continue;
				}
				if ("empty".equals(entityNum)) {
					entityNum = menuNode.getFormNumber();
				}
				if (StringUtils.isEmpty(entityNum)) {
					logger.info("根据表单名获取实体名，表单【{}】不出现在树上", entityNum);
					continue;
				}

				// Moves matching nodes into the menu list in menu order. Each node can move only
				// once because it is removed from listNode.
				Iterator<TreeNode> iter = listNode.iterator();
				while (iter.hasNext()) {
					TreeNode treeNode = iter.next();

					String entityNumFromTreeNode = treeNode.getId();
					entityNumFromTreeNode = getEntityNumFromNodeId(entityNumFromTreeNode);

					if ((entityNumFromTreeNode != null) && (entityNumFromTreeNode.equals(entityNum))) {
						listNodeInMenu.add(treeNode);
						iter.remove();
					}
				}
			}

			if (listNodeInMenu.size() > 0) {
				this.treeView.addNodes(listNodeInMenu);
			}
			// Gray entities join only the text-sorted group. The collator follows the request
			// language.
			addGrayEntityNode(appId, listNode);
			if (listNode.size() > 0) {
				Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());

				listNode.sort(new Comparator<TreeNode>() {
					@Override
					public int compare(TreeNode o1, TreeNode o2) {
						return cltr.compare(o1.getText(), o2.getText());
					}
				});
				this.treeView.addNodes(listNode);
			}
		} finally {
			PermCommonUtil.closeDataSet(new DataSet[] { finalDS });
		}
	}

	/**
	 * Adds gray-release entity nodes for appId. These are the entities in the gray form configs of
	 * the app's group whose BizAppNumber equals the app's getAppId value and that have at least
	 * one function-permission row. Returns early when any lookup comes back empty.
	 */
	private void addGrayEntityNode(String appId, List<TreeNode> listNode) {
		String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
		String accountId = RequestContext.get().getAccountId();
		Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
		logDebugInfo("assignPermUserId:%s, accountId:%s, appNumAndGroupMap:%s", new Object[] { assignPermUserId,
				accountId, appNumAndGroupMap });
		if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
			logDebugInfo("CollectionUtils.isEmpty(appNumAndGroupMap)", new Object[0]);
			return;
		}
		AppInfo appInfo = PermGrayHelper.findGrayAppInfoById(appId);
		if (appInfo == null) {
			logDebugInfo("appInfo==null appId:%s", new Object[] { appId });
			return;
		}
		String curAppNum = appInfo.getAppId();
		if (StringUtils.isEmpty(curAppNum)) {
			logDebugInfo("StringUtils.isEmpty(curAppNum)", new Object[0]);
			return;
		}
		String appGroup = GrayStrategy.getAppGroup(curAppNum);
		if (StringUtils.isEmpty(appGroup)) {
			logDebugInfo("StringUtils.isEmpty(appGroup)", new Object[0]);
			return;
		}
		List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
		if (CollectionUtils.isEmpty(formConfigs)) {
			logDebugInfo("CollectionUtils.isEmpty(formConfigs)", new Object[0]);
			return;
		}
		Map<String, String> entityNumNameMap = new HashMap<String, String>(8);
		for (FormConfig fc : formConfigs) {
			String entityNum = fc.getEntityTypeId();
			String entityName = fc.getCaption().getLocaleValue();
			String tempAppNum = fc.getBizAppNumber();
			if (!curAppNum.equals(tempAppNum)) {
				logDebugInfo("!curAppNum[%s].equals(tempAppNum[%s])", new Object[] { curAppNum, tempAppNum });
			} else {
				entityNumNameMap.put(entityNum, entityName);
			}
		}

		StringBuilder sbEntNumSqlStr = new StringBuilder();
		for (String tempEntNum : entityNumNameMap.keySet()) {
			if (StringUtils.isEmpty(tempEntNum)) {
				logDebugInfo("StringUtils.isEmpty(tempEntNum)", new Object[] { tempEntNum });
			} else {
				sbEntNumSqlStr.append('\'').append(tempEntNum).append('\'').append(',');
			}
		}

		int lastCommaIndex = sbEntNumSqlStr.lastIndexOf(",");
		if (lastCommaIndex != -1) {
			sbEntNumSqlStr.deleteCharAt(lastCommaIndex);
		}
		// no gray entity of this app: an empty "in()" would be invalid SQL
		if (sbEntNumSqlStr.length() == 0) {
			return;
		}
		Map<String, String> entNumIdMap = new HashMap<String, String>(8);

		// The function-permission table supplies each gray entity's id. Entities without rows
		// there get no node.
		StringBuilder sbQueryFunPermSql = new StringBuilder(
				"select distinct fdentitytypeid, fentitytypeid from t_perm_functionperm ")
				.append(" where fentitytypeid in(").append(sbEntNumSqlStr).append(") ");
		DB.query(DBRoute.permission, sbQueryFunPermSql.toString(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String entId = rs.getString("fdentitytypeid");
					String entNum = rs.getString("fentitytypeid");

					entNumIdMap.put(entNum, entId);
				}
				return null;
			}
		});
		logDebugInfo("entPermItemMap:%s", new Object[] { entNumIdMap });
		for (Map.Entry<String, String> entry : entNumIdMap.entrySet()) {
			String entNum = entry.getKey();
			String entId = entry.getValue();
			String entName = entityNumNameMap.get(entNum);
			// Node ids follow the regular entity layout, so expansion and getEntityNumFromNodeId
			// treat gray entities like any other.
			String entNodeId = entId + '|' + entNum + '@' + appId + NODESUFFIX_ENTITY;

			TreeNode tn = new TreeNode(appId + NODESUFFIX_APP, entNodeId, entName, this.ifShowPermItemNode);

			listNode.add(tn);
		}
	}

	/**
	 * Loads permission-item nodes for an entity node. parentNodeId is the entity node id without
	 * its "#entity" suffix. Items come from function-permission rows for the entity id, are
	 * filtered by the permission black list, and are sorted by sequence or number.
	 */
	public void addPermItemNode(String parentNodeId) {

		String langStr = RequestContext.get().getLang().name();

		String isShowNum = this.permPageCacheUtil.get("isShowNum");

		// Parses the id by its marks. For example, "E1|bd_x@A1" gives entity id "E1", entity
		// number "bd_x" and app id "A1".
		String entityId = parentNodeId.substring(0, parentNodeId.indexOf(124));
		String entityNum = parentNodeId.substring(parentNodeId.indexOf(124) + 1, parentNodeId.indexOf(64));
		String appId = parentNodeId.substring(parentNodeId.indexOf(64) + 1);

		List<String> permItems = null;
		List<String> sysCloudApps = (List) SerializationUtils
				.fromJsonString(this.permPageCacheUtil.getBigObject("SYS_CLOUD_APP"), List.class);
		// For system-cloud apps, the admin's allowed item ids for this app and entity, held in
		// page cache, restrict the query. With no cached entry, every item of the entity is shown.
		if (sysCloudApps.contains(appId)) {
			String adminSysPermStr = this.permPageCacheUtil.getBigObject("pageCache_adminSysPerm");
			if (StringUtils.isNotEmpty(adminSysPermStr)) {
				Map<String, Map<String, List<String>>> adminSysPerm = (Map) SerializationUtils
						.fromJsonString(adminSysPermStr, Map.class);
				Map<String, List<String>> entityMap = adminSysPerm.get(appId);
				if (entityMap != null) {
					permItems = entityMap.get(entityNum);
				}
			}
		}

		// This DataSet key prefix reuses the addEntityNode name.
		String algoKeyPrefix = getClass().getName() + ".addEntityNode.";

		DataSet finalDS = null;
		try {
			StringBuilder sql = new StringBuilder(
					" SELECT funcperm.fentitytypeid funcperm_entnum, funcperm.FDENTITYTYPEID funcperm_entid, funcperm.FID funcperm_id, funcperm.fseq permitem_seq, ")
					.append(" permiteml.fid permiteml_id, permiteml.fname permiteml_name, permitem.fnumber permitem_num ")
					.append(" FROM t_perm_functionperm funcperm ")
					.append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ")
					.append(" INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ")

					.append(" WHERE funcperm.FDENTITYTYPEID = ? ");
			Object[] param;


			// Bound values are the language, the entity id, then one per allowed item. With two
			// items the array has length 4 and the SQL ends "IN (?,?)" after the trailing comma is
			// removed.
			if (!CollectionUtils.isEmpty(permItems)) {
				param = new Object[permItems.size() + 2];
				param[0] = langStr;
				param[1] = entityId;
				sql.append(" AND permitem.fid IN (");
				for (int i = 0; i < permItems.size(); i++) {
					param[(i + 2)] = permItems.get(i);
					sql.append('?').append(',');
				}
				sql.deleteCharAt(sql.length() - 1).append(") ");
			} else {
				param = new Object[] { langStr, entityId };
			}
			finalDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, sql.toString(), param)
					.distinct();

			Map<String, String> permItemMap = new HashMap<String, String>(20);

			List<TreeNode> listNode = new ArrayList<TreeNode>(20);

			Map<String, Map<String, List<String>>> appEnNumPermBlackMap = null;
			if (blackMap == null) {
				this.blackMap = PermCommonUtil.getImpleConfigBlack();
			}

			if (!CollectionUtils.isEmpty(blackMap)) {
				appEnNumPermBlackMap = (Map) this.blackMap.get("permissionBlack");
			}
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String permItemId = row.getString("permiteml_id");
				String permItemNum = row.getString("permitem_num");
				String name = row.getString("permiteml_name");
				String funcPermEntityNum = row.getString("funcperm_entnum");

				Integer permItemSeq = row.getInteger("permitem_seq");

				// The permission black list maps app id to entity number to item ids. It is looked
				// up with the parsed app id and entity number, not the row's values.
				if (appEnNumPermBlackMap != null) {
					Map<String, List<String>> entityNumPerms = appEnNumPermBlackMap.get(appId);

					List<String> permissions = CollectionUtils.isEmpty(entityNumPerms) ? null
							: entityNumPerms.get(entityNum);

					if ((permissions != null) && (!permissions.isEmpty()) && (permissions.contains(permItemId))) {
						continue;
					}
				}

				// Builds item ids like "bd_x|P1@A1#permItem". The item number is kept per id only
				// to break sequence ties.
				String id = new StringBuilder(funcPermEntityNum).append('|').append(permItemId).append('@')
						.append(appId).append(NODESUFFIX_PERMITEM).toString();

				permItemMap.put(id, permItemNum);

				if ((isShowNum != null) && (Boolean.parseBoolean(isShowNum))) {

					name = name + "(" + permItemNum + ")";
				}

				// The parent id re-adds "#entity", so it equals the expanded node's id. The
				// sequence is stored as node data for sorting.
				TreeNode permItemNode = new TreeNode(parentNodeId + NODESUFFIX_ENTITY, id, name, false, permItemSeq);

				listNode.add(permItemNode);
			}

			if (!listNode.isEmpty()) {

				// Sorts by fseq. When either sequence is null or both are 0, it compares item
				// numbers instead. For example, seqs 1 and 2 order by seq, while two zeros order
				// "add" before "delete".
				listNode.sort((o1, o2) -> {
					String id1 = o1.getId();
					String id2 = o2.getId();
					Integer seq1 = (Integer) o1.getData();
					Integer seq2 = (Integer) o2.getData();
					if ((seq1 == null) || (seq2 == null)
							|| ((Integer.valueOf(0).equals(seq1)) && (Integer.valueOf(0).equals(seq2)))) {
						String permItemNum1 = permItemMap.get(id1);
						String permItemNum2 = permItemMap.get(id2);

						return permItemNum1.compareTo(permItemNum2);
					}
					return seq1.compareTo(seq2);
				});
				this.treeView.addNodes(listNode);
			}
		} finally {
			PermCommonUtil.closeDataSet(new DataSet[] { finalDS });
		}
	}

	/**
	 * Appends cloud restrictions over aliases cloud and cloudl, using literals only. Callers'
	 * queries must contain both aliases and an open WHERE.
	 */
	private void appendCloudFilter(StringBuilder sb) {
		// One fixed cloud id is always excluded.
		sb.append(" and cloud.fid <> '2HGKCE94QELW' ");

		// For isCosmicUser the clouds are limited to two fixed ids and the method returns,
		// skipping every filter below.
		if (PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId())) {
			sb.append(" and cloudl.fid in('" + "83bfebc800000bac" + "', '" + "0QLCSO6KKZC9" + "') ");
			return;
		}

		String filterCloudNums = this.permPageCacheUtil.get("FormShowParam_cloudNums");
		if (StringUtils.isNotEmpty(filterCloudNums)) {
			// Only quotes are escaped. A comma-separated list is split so that each number
			// becomes its own literal.
			String filterCloudNumStr = String.join("','", escapeQuote(filterCloudNums).split(","));
			sb.append(" and cloud.fnumber in ('").append(filterCloudNumStr).append("') ");
		}

		// Without system authority, one more fixed cloud id is excluded.
		boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();

		if (!enableSysAuthority) {
			sb.append(" and cloudl.fid not in('" + "83bfebc800000bac" + "') ");
		}
		// The run-mode cloud blacklist arrives as a ready SQL list. The standard, configured and
		// disabled sets below are quoted here instead.
		String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
		if (StringUtils.isNotEmpty(cloudIdBlackList)) {
			sb.append(" and cloudl.fid not in (").append(cloudIdBlackList).append(')');
		}

		List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
			String cloudIdsBlackListFromStdStr = String.join("','", cloudIdsBlackListFromStd);
			sb.append(" and cloudl.fid not in ('").append(cloudIdsBlackListFromStdStr).append("') ");
		}

		if (this.blackMap == null) {
			this.blackMap = PermCommonUtil.getImpleConfigBlack();
		}

		if (!CollectionUtils.isEmpty(this.blackMap)) {
			Set<String> cloudBlack = (Set) this.blackMap.get("cloudBlack");
			if (!CollectionUtils.isEmpty(cloudBlack)) {
				String cloudBlackStr = String.join("','", cloudBlack);
				sb.append(" and cloudl.fid not in ('").append(cloudBlackStr).append("') ");
			}
		}

		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
		if ((null != disabledCloudIds) && (!disabledCloudIds.isEmpty())) {
			String disabledCloudIdsStr = String.join("','", disabledCloudIds);
			sb.append(" and cloudl.fid not in ('").append(disabledCloudIdsStr).append("') ");
		}
	}

	/**
	 * Builds search rows for gray-release entities whose caption contains searchText, with the
	 * same row layout as refDS so the caller can union them. Returns null when the user has no
	 * gray apps or no gray entity matches.
	 */
	private DataSet getGrayInfoDataSetForSearch(DataSet refDS, String searchText) {
		String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
		String accountId = RequestContext.get().getAccountId();
		Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
		if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
			return null;
		}
		Set<String> userGrayAppNums = appNumAndGroupMap.keySet();

		Map<String, Set<String>> appNumEntNumMap = new HashMap<>();
		Map<String, String> entNumNameMap = new HashMap<>();
		Set<String> appGroups = new HashSet<String>(8);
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

				String entityName = fc.getCaption().getLocaleValue();

				// A plain, case-sensitive substring test on the localized caption, unlike the SQL
				// LIKE used for regular entities.
				if (!entityName.contains(searchText)) {
					continue;
				}
				entNumNameMap.put(entityNum, entityName);
				// Names are recorded before the app check. Only entities of the user's gray apps
				// are grouped by app number.
				if ((!userGrayAppNums.contains(tempAppNum)) || (!StringUtils.isNotEmpty(tempAppNum)))
					continue;
				appNumEntNumMap.computeIfAbsent(tempAppNum, k -> new HashSet<String>()).add(entityNum);
			}
		}

		List<AppInfo> grayAppInfos = PermGrayHelper.loadGrayAppInfoList();
		Map<String, List<String[]>> cloudAppMap = new HashMap<>();
		// App numbers unknown to the gray app list are dropped. The rest are grouped by cloud id
		// as (appId, appNum) pairs.
		for (String tempAppNum : appNumEntNumMap.keySet()) {
			AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(tempAppNum, grayAppInfos);
			if (appInfo == null) {
				continue;
			}
			String cloudId = appInfo.getCloudId();
			String appId = appInfo.getId();
			cloudAppMap.computeIfAbsent(cloudId, k -> new ArrayList<>()).add(new String[] { appId, tempAppNum });
		}
		// Cloud names and numbers are loaded by id from cache. Apps whose cloud is not found add
		// no rows.
		Map<Object, DynamicObject> cloudObjMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud",
				"id,number,name", new QFilter("id", "in", cloudAppMap.keySet()).toArray());
		Collection<DynamicObject> values = cloudObjMap.values();
		Map<String, String> cloudIdNameMap = new HashMap<>(values.size());
		Map<String, String> cloudIdNumMap = new HashMap<>(values.size());
		for (DynamicObject cloudObj : values) {
			String cloudId = (String) cloudObj.getPkValue();
			String cloudName = cloudObj.getString("name");
			String cloudNum = cloudObj.getString("number");
			cloudIdNameMap.put(cloudId, cloudName);
			cloudIdNumMap.put(cloudId, cloudNum);
		}

		StringBuilder sbEntNumSqlStr = new StringBuilder();
		for (Set<String> tempEntNums : appNumEntNumMap.values()) {
			if (CollectionUtils.isEmpty(tempEntNums))
				continue;
			for (String tempEntNum : tempEntNums) {
				sbEntNumSqlStr.append('\'').append(tempEntNum).append('\'').append(',');
			}
		}
		int lastCommaIndex = sbEntNumSqlStr.lastIndexOf(",");
		if (lastCommaIndex != -1) {
			sbEntNumSqlStr.deleteCharAt(lastCommaIndex);
		}
		// With no entity numbers left there is nothing to query, and an empty IN list would be
		// invalid.
		if (StringUtils.isEmpty(sbEntNumSqlStr.toString())) {
			return null;
		}

		StringBuilder sbQueryFunPermSql = new StringBuilder(
				"select fid, fdentitytypeid, fentitytypeid, fpermitemid from t_perm_functionperm ")
				.append(" where fentitytypeid in(").append(sbEntNumSqlStr).append(") ");
		Map<String, List<String[]>> entPermItemMap = new HashMap<>(8);
		Map<String, String> entNumIdMap = new HashMap<>(8);
		Set<String> permItemIds = new HashSet<>();
		DB.query(DBRoute.permission, sbQueryFunPermSql.toString(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String funPermId = rs.getString("fid");
					String entId = rs.getString("fdentitytypeid");
					String entNum = rs.getString("fentitytypeid");
					String permItemId = rs.getString("fpermitemid");
					((List) entPermItemMap.computeIfAbsent(entNum, k -> new ArrayList<>()))
							.add(new String[] { permItemId, funPermId });
					entNumIdMap.put(entNum, entId);
					permItemIds.add(permItemId);
				}
				return null;
			}
		});

		Map<String, String[]> permItemInfoMap = new HashMap<>();
		Map<Object, DynamicObject> permItemObjMap = BusinessDataServiceHelper.loadFromCache("perm_permitem",
				"id,number,name", new QFilter("id", "in", permItemIds).toArray());
		for (DynamicObject permItemObj : permItemObjMap.values()) {
			String permItemId = permItemObj.getString("id");
			String permItemNum = permItemObj.getString("number");
			String permItemName = permItemObj.getString("name");
			permItemInfoMap.computeIfAbsent(permItemId,
					k -> new String[] { permItemNum, permItemName });
		}

		Algo algo = Algo.create("kd.bos.permission.formplugin.util.UserFuncPermTreeUtil.addGrayInfoToDS");
		RowMeta rowMeta = refDS.getRowMeta();
		// Rows follow refDS's field order by name. Fields missing from a row's map are null, and
		// app_masterid equals app_id so the caller's master-id swap keeps the gray app id.
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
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
				if (CollectionUtils.isEmpty(entNums))
					continue;
				// Only entities with at least one function-permission row produce a row, one per
				// cloud, app and entity combination.
				for (String entNum : entNums) {
					List<String[]> permItemInfos = entPermItemMap.get(entNum);
					if (CollectionUtils.isEmpty(permItemInfos))
						continue;
					String entId = entNumIdMap.get(entNum);
					Map<String, Object> grayDataInfo = new HashMap<>();
					grayDataInfo.put("entd_num", entNum);
					grayDataInfo.put("entd_id", entId);
					grayDataInfo.put("fname", entNumNameMap.get(entNum));
					grayDataInfo.put("cloud_id", cloudId);
					grayDataInfo.put("cloud_name", cloudName);
					grayDataInfo.put("cloud_num", cloudIdNumMap.get(cloudId));
					grayDataInfo.put("app_masterid", appId);
					grayDataInfo.put("app_id", appId);
					grayDataInfo.put("app_num", tempAppNum);
					grayDataList.add(grayDataInfo);
				}
			}
		}

		for (Map<String, Object> dataMap : grayDataList) {
			Object[] rowDataArr = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				rowDataArr[i] = dataMap.get(fields[i].getName());
			}
			builder.append(rowDataArr);
		}

		DataSet grayDataset = builder.build();

		return grayDataset;
	}

	/**
	 * Unions the gray rows onto the search DataSet when there are any. Otherwise it returns the
	 * input unchanged.
	 */
	private DataSet addGrayInfoToDSForSearch(DataSet finalDS, String searchText) {
		DataSet grayDataSet = getGrayInfoDataSetForSearch(finalDS, searchText);
		if (grayDataSet == null) {
			return finalDS;
		}
		finalDS = finalDS.union(grayDataSet);
		return finalDS;
	}

	/**
	 * Stores "true" or "false" under page-cache key treeNodeIsReportForm. It is "true" only for an
	 * entity node id whose part before the first '|' matches a main-entity row with model type
	 * ReportFormModel. Non-entity ids and missing rows give "false".
	 */
	public void recordIsReportFormOrNotByTreeNodeId(String treeNodeId) {
		Boolean isReportFormModel = false;

		if (treeNodeId.contains("#entity")) {
			String entId = treeNodeId.split("\\|")[0];
			String sql = "select fmodeltype from t_meta_mainentityinfo where fdentityid = ? ";
			isReportFormModel = (Boolean) DB.query(DBRoute.meta, sql, new Object[] { entId }, rs -> {
				if (rs.next()) {
					return "ReportFormModel".equals(rs.getString("fmodeltype"));
				}
				return false;
			});
		}
		this.permPageCacheUtil.put("treeNodeIsReportForm", isReportFormModel.toString());
	}
}
