/*
 * Shows data rules in a list with a left tree of clouds, applications and entities, and narrows
 * the list to the entities under the clicked node. initTree builds the root and its cloud nodes.
 * queryTreeNodeChildren then loads applications and entities lazily on expand, and records each
 * expanded node id in the page cache so each node is loaded only once. A non-blank search rebuilds
 * the whole tree at once through searchByText and switches lazy loading off until the next blank
 * search or tree rebuild. treeNodeClick turns the clicked node into a serialized entity QFilter in
 * the page cache, and setFilter adds it to the list query. For disable, enable and delete,
 * beforeDoOperation snapshots the selected rules into parallel lists, and afterDoOperation clears
 * the rule cache and writes one permission log entry per snapshotted rule.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.log.helper.DrLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Listens to the left tree for expand and click events, and is also registered as the enter
 * listener of the search box, which reaches search().
 */
public class DataRuleTreeListPlugin extends AbstractTreeListPlugin implements TreeNodeQueryListener,
		TreeNodeClickListener {
	/**
	 * Tree node ids are built as level + this separator + real id, for example "2_split_A1" for
	 * application A1; entity ids append a further separator and an application part, so split()[0]
	 * is always the level and split()[1] the real id.
	 */
	private static final String ID_SPLIT = "_split_";
	private static final Log logger = LogFactory.getLog(DataRuleTreeListPlugin.class);
	private static final String TREEVIEW_LEFTTREE = "treeview";

	// The entity number of the data rules list
	public static final String FSP_CUSTPARAM_ENTITYNUM = "formShowCustomParam_entityNum";
	/**
	 * Custom parameter key under which beforeShowBill passes the application id of the focused
	 * entity node to a new rule form.
	 */
	public static final String FSP_CUSTPARAM_APPID = "formShowCustomParam_appId";

	// The cache QFilter in the left tree is used to filter the right list
	public static final String PGCACHE_LEFTTREE_QLIFTER_JSON = "pageCache_LeftTree_QFilter_Json";

	// The current search box is used to record the content
	public static final String PGCACHE_CURRENTSEARCHTEXT = "pageCache_CurrentSearchText";

	// Cache all node ids that have loaded the next level
	public static final String PGCACHE_HASQUERYCHILDREN = "pageCache_LeftTree_hasQueryChildren";
	private static final String PROP_NUMBER = "number";
	private static final String PROP_ENTITY = "entity";

	 // Whether numbers are shown in the tree
	private static final String PROP_SHOWNUM = "shownum" ;

	// Search control
	private static final String CTRL_SEARCH = "searchap";
	/**
	 * Set by beforeDoOperation only when a disable, enable or delete runs with permission logging
	 * on, and read by afterDoOperation for the log entries of that operation.
	 */
	PermLogBusiType permLogBusiType = null;

	// The three fields of data rule operation logs are temporarily saved here and used in the afterDoOperation method
	private List<Long> dataRuleIdList = null;
	/**
	 * Filled in the same loop as dataRuleIdList, so index i in the id, number, name, entity number
	 * and before-image lists all describe the same rule.
	 */
	private List<String> dataRuleNumberList = null;
	private List<String> dataRuleNameList = null;
	// The entity numbers of operation logs are temporarily saved here and applied in the afterDoOperation method
	private List<String> dataRuleEntityNumList = null;

	// The data rules to be operated that are previously saved here have not been operated yet
	private List<String> preDataList = null;

	/**
	 * The null checks let the plugin run on a form layout that lacks the tree or the search
	 * control.
	 */
	@Override
	public void registerListener(EventObject e) {
		TreeView tv = getControl(TREEVIEW_LEFTTREE);
		if (tv != null) {
			tv.addTreeNodeQueryListener(this);
			tv.addTreeNodeClickListener(this);
		}

		Search search = getControl(CTRL_SEARCH);
		if (search != null) {
			search.addEnterListener(this);
		}
	}

	/**
	 * Node texts carry numbers only while shownum is set, so toggling it needs a full rebuild
	 * rather than a text update on existing nodes.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String propName = e.getProperty().getName();

		// Reload the left tree
		if (PROP_SHOWNUM.equals(propName)){
			// initTree also drops the cached search text, and the search box is emptied so it
			// matches the unfiltered tree that is rebuilt.
			initTree();
			Search search = getControl("searchap");
			search.setSearchKey("");
		}
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * Builds the initial tree once the list model has its data, because getBizCloud reads the
	 * shownum value from the model.
	 */
	public void afterCreateNewData(EventObject e) {
		initTree();
	}

	/**
	 * Returns early when the opener sets the special-user parameter to "true"; otherwise only a
	 * non-lookup list open is passed to PermCommonUtil.showMesIfUserIsNotAdmin, and lookup opens
	 * skip that check.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter fsp = e.getFormShowParameter();

		String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
		if ("true".equals(showFormSpecial)) {
			return;
		}

		// 判断当前用户是否是管理员
		Object source = e.getSource();
		if (source instanceof ListShowParameter && !((ListShowParameter) source).isLookUp()) {
			PermCommonUtil.showMesIfUserIsNotAdmin(e);
		}
	}

	/**
	 * Clears the nodes and both page-cache keys before loading, so the fresh cloud nodes are not
	 * taken as already expanded and any earlier search no longer blocks lazy loading.
	 */
	private void initTree() {
		TreeView tree = getView().getControl(TREEVIEW_LEFTTREE);
		if (tree != null) {
			tree.deleteAllNodes();
			// Without this removal, queryTreeNodeChildren would find the cloud ids from the
			// previous tree in the cache and leave the new cloud nodes empty.
			this.getPageCache().remove(PGCACHE_HASQUERYCHILDREN);
			getPageCache().remove(PGCACHE_CURRENTSEARCHTEXT);

			// Only the root and cloud level are loaded here; applications and entities arrive
			// later through queryTreeNodeChildren.
			List<Map<String, String>> bizCloudNodeList = getBizCloud();
			loadTreeRootData(bizCloudNodeList);
		}
	}

	/**
	 * When a new rule is created while an entity node has focus, pre-fills the new form with that
	 * entity's number and its application id.
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		TreeView tv = (TreeView)this.getControl("treeview");
		Map<String, Object> map = tv.getTreeState().getFocusNode();
		BillShowParameter bsp = (BillShowParameter)e.getParameter();
		// Only level-3 (entity) nodes qualify; for a focused cloud or application node, or no
		// focus at all, the form opens without the extra parameters.
		if (bsp.getStatus() == OperationStatus.ADDNEW && map != null && map.get("id") != null
				&& "3".equals(String.valueOf(map.get("id")).split("_split_")[0])) {
			// new
			String entityId = String.valueOf(map.get("id")).split("_split_")[1];
			// The application id comes from the parent node id, so parentid "2_split_A1" gives A1.
			String appId = String.valueOf(map.get("parentid")).split("_split_")[1];
			if (bsp.getCustomParams() == null) {
				bsp.setCustomParams(new HashMap<>());
			}
			// getBizObjectById returns an empty map when the entity has no matching row, and in
			// that case the entity-number parameter is null.
			Map<String, String> entityInfoMap = this.getBizObjectById(entityId);
			bsp.setCustomParam(FSP_CUSTPARAM_APPID, appId);
			bsp.setCustomParam(FSP_CUSTPARAM_ENTITYNUM, entityInfoMap.get("number"));
		}
	}

	/**
	 * Builds the cloud entries for the tree root from two sources: entity forms linked to deployed
	 * apps at design time (the SQL below), and entities published to apps (getPubAppEntDS). Both
	 * pass through the same cloud and app exclusions. An entity whose permission control forbids
	 * data permission adds no cloud, and the cloudIds set keeps each cloud once. Clouds found by
	 * the SQL come first in fseq order; clouds found only through publishing are appended after
	 * them.
	 */
	private List<Map<String, String>> getBizCloud() {
		String localeid = RequestContext.get().getLang().name();
		String cloudBlacklist = RunModeServiceHelper.getCloudIdsFromBlackList();
		String appIdFromBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
		StringBuilder sql = new StringBuilder();
		// Returns one row per cloud and entity pair, with the cloud name in the current request
		// language; column 3 is the entity number and column 4 the cloud number.
		sql.append("select a.fid, al.fname, e.fnumber entnum, a.fnumber ").append(" from t_meta_bizcloud a ")
				.append(" inner join t_meta_bizcloud_l al on (a.fid = al.fid and al.flocaleid = '").append(localeid)
				.append("') ")
				.append(" inner join t_meta_bizapp c on (c.fbizcloudid = a.fid) ")
				.append(" inner join t_meta_bizunitrelform b on (b.fbizappid = c.fid) ")
				.append(" inner join t_meta_entitydesign e on(e.fid = b.fformid) ").append(" where a.fvisible = '1' ")
				.append("AND a.fid <> '2HGKCE94QELW' ");
		// The blacklist strings are appended verbatim inside "in (...)", so they must already be a
		// quoted, comma-separated list; sets are quoted here instead, for example {A, B} becomes
		// ('A','B').
		if (StringUtils.isNotEmpty(cloudBlacklist)) {
			sql.append(" and a.fid not in (").append(cloudBlacklist).append(") ");
		}
		//The cloud group that has been disabled will not be returned
		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
		if (disabledCloudIds != null && !disabledCloudIds.isEmpty()) {
			String disabledCloudIdsStr = String.join("','", disabledCloudIds);
			sql.append(" and a.fid not in ('").append(disabledCloudIdsStr).append("') ");
		}

		sql.append(" and e.fmodeltype IN ('BillFormModel', 'BaseFormModel','LogBillFormModel') ")
				.append(" and e.fistemplate = '0'  ").append(" and c.fdeploystatus = '2' ");
		// Blacklist application id
		if (StringUtils.isNotEmpty(appIdFromBlacklist)) {
			sql.append(" and  c.fid not in(").append(appIdFromBlacklist).append(") ");
		}
		// Disabled application
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		if (disabledAppIds != null && !disabledAppIds.isEmpty()) {
			String disabledAppIdsStr = String.join("','", disabledAppIds);
			sql.append(" and  c.fid not in('").append(disabledAppIdsStr).append("') ");
		}
		// Applied to everyone
		List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
		if (allUserAppIds != null && !allUserAppIds.isEmpty()) {
			String allUserAppIdsStr = String.join("','", allUserAppIds);
			sql.append(" and  c.fid not in('").append(allUserAppIdsStr).append("') ");
		}

		// Judging whether the current user is an administrator, only the list of applications corresponding to the responsible
		// person of the management unit data will be returned.
		List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()));
		// A non-empty list limits the tree to the applications this user is in charge of; a null
		// or empty list adds no restriction.
		if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
			String admiChargeAppIdStr = String.join("','", adminChargeApps);
			sql.append(" and  c.fid in('").append(admiChargeAppIdStr).append("') ");
		}
		sql.append(" order by a.fseq asc");
		
		// Permission control types are looked up by entity number, both in the SQL handler below
		// and in the published-entity loop.
		Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlType();
		boolean isShowNum = (boolean)this.getModel().getValue(PROP_SHOWNUM);
		
		
		// Shared by the result-set handler and the DataSet loop below, so a cloud found by both
		// sources is added only once.
		Set<String> cloudIds = new HashSet<>(8);
		List<Map<String, String>> bizCloudList = DB.query(DBRoute.meta, sql.toString(), null,
				new ResultSetHandler<List<Map<String, String>>>() {
					public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
						List<Map<String, String>> result = new ArrayList<>(50);
						while (rs.next()) {
							String entityNum = rs.getString(3);
							PermissionControlType permissionControlType = permControlType.get(entityNum);
							// Skipping is per row: a cloud still appears if any other of its
							// entities allows data permission.
							if (permissionControlType != null && permissionControlType.isForbidDataPerm()) {
								continue;
							}
							
							// For example, cloud fid C1 yields the id "1_split_C1", which
							// queryTreeNodeChildren and treeNodeClick later parse as level 1.
							String id = "1" + ID_SPLIT + rs.getString(1);
							if (cloudIds.add(id)) {
								Map<String, String> bizCloudMap = new HashMap<>();
								bizCloudMap.put("id", id);
								String cloudName = rs.getString(2);
								// With shownum set, the text becomes name(number), for example
								// "Finance(FI)".
								if(isShowNum){
									String cloudNum = rs.getString(4);
									cloudName = cloudName + "(" + cloudNum + ")";
								}
								bizCloudMap.put("name", cloudName);
								result.add(bizCloudMap);
							}
						}
						return result;
					}
				});

		// 使用平台账套
		DataSet finishDS = getPubAppEntDS(cloudBlacklist, appIdFromBlacklist, disabledCloudIds, disabledAppIds,
				allUserAppIds, adminChargeApps, null, null);
		// Rows from the published-entity data set are added after the SQL results, so a cloud
		// known only through publishing is listed last.
		while (finishDS.hasNext()) {
			Row row = finishDS.next();
			String entNum = row.getString("entnum");
			String cloudId = row.getString("cloudid");
			String cloudNum = row.getString("cloudnum");
			String cloudName = row.getString("cloudname");
			
			PermissionControlType permissionControlType = permControlType.get(entNum);
			if (permissionControlType != null && permissionControlType.isForbidDataPerm()) {
				continue;
			}
			
			String id = "1" + ID_SPLIT + cloudId;
			if (cloudIds.add(id)) {
				Map<String, String> bizCloudMap = new HashMap<>();
				bizCloudMap.put("id", id);
				if(isShowNum){
					cloudName = cloudName + "(" + cloudNum + ")";
				}
				bizCloudMap.put("name", cloudName);
				bizCloudList.add(bizCloudMap);
			}
		}

		return bizCloudList;
	}

	/**
	 * Returns rows of cloudid, cloudnum, cloudname and entnum for entities published to deployed
	 * apps through t_perm_bizobjapp, keeping only entities that are non-template bill, base or
	 * log-bill models. filterCloudIds and filterAppIds narrow the result to the given clouds or
	 * apps, and null or empty means no narrowing. The other parameters apply the same exclusions
	 * as the callers' own SQL. The caller iterates the returned data set, and nothing here closes
	 * it.
	 */
	private DataSet getPubAppEntDS(String cloudBlacklist, String appIdFromBlacklist, Set<String> disabledCloudIds,
			Set<String> disabledAppIds, List<String> allUserAppIds, List<String> adminChargeApps,
			List<String> filterCloudIds, List<String> filterAppIds) {
		// use platform appId
		String localeid = RequestContext.get().getLang().name();
		// Cloud names are joined in the request language, bound as the only SQL parameter.
		StringBuilder appCloudSql = new StringBuilder("select a.fid appid, a.fmasterid appmasterid, ")
				.append(" a.fbizcloudid cloudid, c.fnumber cloudnum, cl.fname cloudname ")
				.append(" from t_meta_bizapp a ")
				.append(" inner join t_meta_bizcloud c on (a.fbizcloudid = c.fid) ")
				.append(" inner join t_meta_bizcloud_l cl on (c.fid = cl.fid and cl.flocaleid = ? ) ")
				.append(" where a.fdeploystatus = '2' ");
		if(filterCloudIds != null && !filterCloudIds.isEmpty()) {
			String filterCloudIdsStr  = String.join("','", filterCloudIds);
			appCloudSql.append(" and c.fid in ('").append(filterCloudIdsStr).append("')");
			
		}
		if(filterAppIds != null && !filterAppIds.isEmpty()) {
			String filterAppIdsStr  = String.join("','", filterAppIds);
			appCloudSql.append(" and a.fid in ('").append(filterAppIdsStr).append("')");
			
		}
		
		if (StringUtils.isNotEmpty(cloudBlacklist)) {
			appCloudSql.append(" and c.fid not in (").append(cloudBlacklist).append(") ");
		}
		// The cloud group that has been disabled is not returned
		if (disabledCloudIds != null && !disabledCloudIds.isEmpty()) {
			String disabledCloudIdsStr = String.join("','", disabledCloudIds);
			appCloudSql.append(" and c.fid not in ('").append(disabledCloudIdsStr).append("') ");
		}
		
		// Disabled application
		if (disabledAppIds != null && !disabledAppIds.isEmpty()) {
			String disabledAppIdsStr = String.join("','", disabledAppIds);
			appCloudSql.append(" and a.fid not in('").append(disabledAppIdsStr).append("') ");
		}
		// Blacklist application id
		if (StringUtils.isNotEmpty(appIdFromBlacklist)) {
			appCloudSql.append(" and a.fid not in(").append(appIdFromBlacklist).append(") ");
		}
		// Applied to everyone
		if (allUserAppIds != null && !allUserAppIds.isEmpty()) {
			String allUserAppIdsStr = String.join("','", allUserAppIds);
			appCloudSql.append(" and  a.fid not in('").append(allUserAppIdsStr).append("') ");
		}

		// Judging whether the current user is an administrator, only the list of applications corresponding to the responsible
		// person of the management unit data will be returned.
		if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
			String admiChargeAppIdStr = String.join("','", adminChargeApps);
			appCloudSql.append(" and  a.fid in('").append(admiChargeAppIdStr).append("') ");
		}

		// Prefix of the names under which these data sets are queried; findBizappExistsEntity uses
		// the same prefix.
		String algoKeyPrefix = "DataRuleTreeListPlugin_";
		DataSet appDS = DB.queryDataSet(algoKeyPrefix + "appDS", DBRoute.meta, appCloudSql.toString(),
				new Object[] { localeid });

		DataSet entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta,
				new StringBuilder("select  e.fnumber entnum ").append(" from t_meta_entitydesign e ")
						.append(" where e.fmodeltype in ('BillFormModel', 'BaseFormModel','LogBillFormModel') ")
						.append(" and e.fistemplate = '0' ").toString());

		DataSet entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix + "entNumPublishAppIdDS", DBRoute.permission,
				"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

		// The first join keeps each published entity number with its app's cloud columns; the
		// second join drops every row whose entity is not in entDS, that is, not a non-template
		// form of the three model types.
		DataSet finishDS = entNumPublishAppIdDS.join(appDS).on("entapp_appid", "appid")
				.select(new String[] { "entapp_entnum" }, new String[] { "cloudid", "cloudnum", "cloudname" }).finish()
				.join(entDS).on("entapp_entnum", "entnum")
				.select(new String[] { "cloudid", "cloudnum", "cloudname" }, new String[] { "entnum" }).finish();

		return finishDS;
	}

	/**
	 * Puts every cloud entry under a fixed root with id "0". Each cloud node gets an empty child
	 * list, which makes it expandable, and data 1 marks the cloud level.
	 */
	private void loadTreeRootData(List<Map<String, String>> treeData) {
		TreeView tree = getView().getControl(TREEVIEW_LEFTTREE);
		// Set data loading root node,"全部"
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setText(ResManager.loadKDString("全部", "DataRuleTreeListPlugin_0", "bos-permission-formplugin"));
		root.setId("0");
		root.setIsOpened(true);
		for (Map<String, String> subData : treeData) {
			TreeNode newNode = new TreeNode();
			String id = subData.get("id");
			String name = subData.get("name");
			newNode.setParentid("");
			newNode.setId(id);
			newNode.setText(name);
			// Empty child list so that the node can be expanded
			newNode.addChildren(new ArrayList<>());
			// Set the node type id value 1 = cloud, 2 = application, 3 = entity
			newNode.setData(1);
			root.addChild(newNode);
		}
		// The root is added with all its children in one call, then focused so that a later
		// treeNodeClick on the focus (as in search) has a node to act on.
		tree.addNode(root);
		tree.focusNode(root);
	}

	/**
	 * @param treeNodeEvent This event is used when clicking the tree control to load the next level of the tree control for
	 *            the selected node
	 */
	@SuppressWarnings("unchecked")
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		// Searching will not trigger the following logic
		if (StringUtils.isNotEmpty(getPageCache().get(PGCACHE_CURRENTSEARCHTEXT))) {
			// During an active search, searchByText has already built every level, so lazy loading
			// would only add duplicate nodes.
			return;
		}

		TreeView treeView = (TreeView)treeNodeEvent.getSource();
		String parentId = String.valueOf(treeNodeEvent.getNodeId());

		// Click on a node that has already loaded the next level, not displaying the logic
		if(ifLeftTreeNodeHasLoadChildren(parentId)) {
			return;
		}
		// This click event has not loaded the information of the next level and recorded in the cache
		recordLeftTreeNodeHasLoad(parentId);
		
		// For a node id "1_split_C1", level is 1 and parentTrueId is C1; only level 1 and level 2
		// nodes load children here, and entity nodes have none.
		int level = Integer.parseInt(parentId.split(ID_SPLIT)[0]);
		String parentTrueId = parentId.split(ID_SPLIT)[1];
		QFilter[] qfArr = null;
		DynamicObject[] load = null;
		Map<String, String> entityIdAndNumMap = new HashMap<>();
		Set<String> entityIdSet = new HashSet<>(8);
		// Application level: loads the apps of the cloud that findBizappExistsEntity returns
		// (master ids preferred), minus disabled apps and one fixed app id, limited to the user's
		// apps when there are any, plus RunModeServiceHelper's blacklist filters, ordered by
		// sequence.
		if (level == 1) {
			qfArr = new QFilter[3];
			List<String> ids = findBizappExistsEntity(parentTrueId);
			qfArr[0] = new QFilter("id", "in", ids);
			Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
			if(disabledAppIds == null) {
				disabledAppIds = new HashSet<>(10);
			}
			// One fixed application id is always added to the excluded set, so it never appears as
			// a child of any cloud.
			disabledAppIds.add("2HGKTA7HH43C");
			// Disabled application
			qfArr[1] = new QFilter("id", "not in", disabledAppIds);
			
			// Judging whether the current user is an administrator, only the list of applications corresponding to the responsible
			// person of the management unit data will be returned.
			List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()));
			if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
				// Slot 2 is set only when the user is in charge of apps; otherwise it stays null.
				qfArr[2] = new QFilter("id", "in", adminChargeApps);
			}
			// Add all blacklist applications
			qfArr = RunModeServiceHelper.getAppIdBlacklistFilters(qfArr, "id");
			load = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number", qfArr, "sequence");
		} else if (level == 2) {
			qfArr = new QFilter[2];
			List<String> allExtAppId = getAllExtAppId(parentTrueId);
			// Extension apps are the apps whose fmasterid is this app, so the original app is
			// added to include its own forms too.
			allExtAppId.add(parentTrueId);
			qfArr[0] = new QFilter("bizapp", "in", allExtAppId);
			// Add all blacklist entities
			qfArr = RunModeServiceHelper.getEntityIdBlacklistFilters(qfArr, "form");
			load = BusinessDataServiceHelper.load("bos_devportal_unitrelform", "form", qfArr);
			int loadSize = load.length;
			
			for(DynamicObject dynamicObject: load) {
				entityIdSet.add(dynamicObject.getString("form"));
			}
			
			// 使用平台账套
			DataSet entNumPublishAppIdDS = DB.queryDataSet("entNumPublishAppIdDS", DBRoute.permission,
					new StringBuilder("SELECT fbizobjid entapp_entnum, fbizappid entapp_appid FROM t_perm_bizobjapp")
							.append(" where fbizappid in(").append(ListUtil.getSqlList(allExtAppId)).append(")")
							.toString());

			DataSet allEntInfoDS = DB.queryDataSet("entNumPublishAppIdDS", DBRoute.meta,
					"SELECT fid entnum, fdentityid entityId FROM t_meta_mainentityinfo");

			DataSet pubDS = entNumPublishAppIdDS.join(allEntInfoDS).on("entapp_entnum", "entnum")
					.select(new String[] { "entapp_entnum", "entityId", "entapp_appid" }).finish();

			while (pubDS.hasNext()) {
				Row row = pubDS.next();
				String entityId = row.getString("entityId");
				// A published number with no design entity id is skipped so that no null goes into
				// the set.
				if (StringUtils.isEmpty(entityId)) {
					continue;
				}
				entityIdSet.add(entityId);
			}

			// Load the entities and drop those that forbid data permissions
			QFilter[] qFilters = new QFilter[] { new QFilter("dentityid", "in", entityIdSet) };
			DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_entityinfo", "id,modeltype,dentityid",
					qFilters);
			// The set is rebuilt from the loaded entity info, so ids with no bos_entityinfo row or
			// with data permission forbidden are dropped; entityIdAndNumMap keeps the number used
			// for node text.
			entityIdSet = new HashSet<>();
			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlType();
			for(DynamicObject dynamicObject: entitys) {
				String entNum = dynamicObject.getString("id");
				String entId = dynamicObject.getString("dentityid");
				PermissionControlType permissionControlType = permControlType.get(entNum);
				if (permissionControlType != null && permissionControlType.isForbidDataPerm()) {
					continue;
				}
				
				entityIdAndNumMap.put(entId, entNum);
				entityIdSet.add(dynamicObject.getString("dentityid"));
			}
		}

		TreeNode childrenDataTree;
		boolean isShowNum = (boolean)this.getModel().getValue(PROP_SHOWNUM);
		
		// Each app becomes a node with id "2_split_<appId>" and an empty child list so it can be
		// expanded, and its localized name comes from AppMetadataCache.
		if (level == 1) {
			// 应用
			for (DynamicObject obj : load) {
				childrenDataTree = new TreeNode();
				childrenDataTree.setParentid(String.valueOf(parentId));
				childrenDataTree.addChildren(new ArrayList<TreeNode>());
				String id = (String)obj.get("id");
				childrenDataTree.setId("2" + ID_SPLIT + id);
				String name = AppMetadataCache.getAppInfo(id).getName().getLocaleValue();
				if(isShowNum){
					String appNum = obj.getString("number") ;
					name = name + "(" + appNum + ")";
				}
				childrenDataTree.setText(name);
				if (childrenDataTree != null) {
					treeView.addNode(childrenDataTree);
				}
			}
		}
		// Entity nodes get ids such as "3_split_E1_split_2_split_A1", which carries the full
		// parent node id, and no child list, so they are leaves; the order follows the HashSet,
		// not a sort.
		if (level == 2) {
			for(String entityId : entityIdSet) {
				childrenDataTree = new TreeNode();
				childrenDataTree.setParentid(String.valueOf(parentId));
				
				Map<String, String> map = this.getBizObjectById(entityId);
				// An empty map means no localized non-template row exists for this entity id, and
				// such entities get no node.
				if (!map.isEmpty()) {
					childrenDataTree.setId("3" + ID_SPLIT + entityId + ID_SPLIT + parentId);
					String entityName = map.get("name");
					if(isShowNum){
						String entityNum = entityIdAndNumMap.get(entityId);
						entityName = entityName + "(" + entityNum + ")";
					}
					childrenDataTree.setText(entityName);
				} else {
					childrenDataTree = null;
				}
				if (childrenDataTree != null) {
					treeView.addNode(childrenDataTree);
				}
			}
		}
	}

	/**
	 * Rebuilds the whole tree for a search text. It finds entity numbers whose localized name, or
	 * number when shownum is set, contains the text. It resolves them to apps through design
	 * relations and through publishing, then joins those apps to visible, deployed apps that pass
	 * the exclusions. The rows are sorted by cloud, app and entity and turned into nodes in one
	 * pass. Any exception is logged, and an early return leaves the tree with no nodes because
	 * deleteAllNodes has already run.
	 */
	private void searchByText(String searchText) {
		DataSet entityInfoDS = null, unitRelFormDS = null, appRelDS = null, finalDS = null;
		try {
			String langStr = RequestContext.get().getLang().name();
			TreeView tree = getView().getControl(TREEVIEW_LEFTTREE);
			tree.deleteAllNodes();

			// Set data loading root node,"全部"
			TreeNode root = new TreeNode();
			root.setParentid("");
			root.setText(ResManager.loadKDString("全部", "DataRuleTreeListPlugin_0", "bos-permission-formplugin"));
			root.setId("0");
			root.setIsOpened(true);

			boolean isShowNum = (boolean)this.getModel().getValue(PROP_SHOWNUM);
			String entityIdsFromBlacklist = RunModeServiceHelper.getEntityIdFromBlacklist();

			String sql = null;
			// 1. Query the business entity that meets the criteria
			List<Object> params = new ArrayList<>(3);
			StringBuilder sbSql = new StringBuilder("SELECT FID, FNAME FROM T_META_MAINENTITYINFO_L ");
			sbSql.append(" WHERE (FNAME LIKE ? ");
			// Wrapped as a contains match, for example "sale" becomes "%sale%"; search() has
			// already passed the text through SqlUtil.checkSearchText.
			params.add("%" + searchText + "%");
			if(isShowNum){
				sbSql.append(" OR FID LIKE ? ");
				params.add("%" + searchText + "%");
			}
			sql = sbSql.append(") ").append(" AND FLOCALEID = ? ").toString();
			params.add(langStr);

			entityInfoDS = DB.queryDataSet("searchByText_entityInfo", DBRoute.meta, sql, params.toArray());
			List<String> formNums = new ArrayList<>(8);
			// With no matching entity, the method returns with the tree emptied, and the root is
			// never added.
			if (entityInfoDS == null || !entityInfoDS.hasNext()) {
				logger.info("entityInfoDS is null or empty!");
				return;
			}

			while (entityInfoDS.hasNext()) {
				Row row = entityInfoDS.next();
				formNums.add(row.getString("fid"));
			}
			// Closed here because the variable is reassigned below; the finally block can only
			// close the data set the variable holds last.
			entityInfoDS.close();
			
			// 2. Query all entity names, application names, and cloud names and format them as map objects
			Map<String, String> allEntityName = FormHelper.getAllEntNumAndNameRuntimeMap();
			Map<String, String> allAppName = AppHelper.getAllAppIdNameMap();
			Map<String, String> extAppIdAndOrgnlAppIdMap = AppHelper.getExtAppAndOrgnlAppRel();
			Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();
			Map<String, String> allCloudName = CloudHelper.getAllCloudIdNameMap();
			Map<String, String> cloudIdAndNum = CloudHelper.getCloudIdAndNum();

			// An empty name map for entities, apps or clouds stops the search, because node texts
			// could not be built.
			if (CollectionUtils.isEmpty(allEntityName) || CollectionUtils.isEmpty(allAppName)
					|| CollectionUtils.isEmpty(allCloudName)) {
				logger.info("allEntityName,allAppName,allCloudName is null or empty!");
				return;
			}
			// 3. Query the blacklisted application ids and cloud ids
			String appIdFromBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
			logger.info("appIdFromBlacklist: " + appIdFromBlacklist);
			String cloudIdsFromBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
			logger.info("cloudIdsFromBlackList: " + cloudIdsFromBlackList);

			// 4. Query the matching entities with their applications, including the published ones
			StringBuilder queryEntityDesignSql = new StringBuilder();
			// Matches the found entity numbers to design entities, taking the app id from
			// t_meta_mainentityinfo through the form relation, and drops entities whose id is in
			// the entity blacklist.
			queryEntityDesignSql.append("SELECT e.fid entityId,e.fnumber entityNum,f.fbizappid appId ")
					.append(" FROM T_META_ENTITYDESIGN E ")
					.append(" LEFT JOIN T_META_BIZUNITRELFORM B ON E.FID = B.FFORMID ")
					.append(" LEFT JOIN t_meta_mainentityinfo f on f.fdentityid = b.fformid ")
					.append(" WHERE E.FMODELTYPE IN ('BillFormModel', 'BaseFormModel','LogBillFormModel') ")
					.append(" AND e.FISTEMPLATE = '0' ").append(" AND E.fnumber in (")
					.append(ListUtil.getSqlList(formNums)).append(')').append(" and e.fid not in (")
					.append(entityIdsFromBlacklist).append(')');

			entityInfoDS = DB.queryDataSet("searchByText_entityInfo_formNums", DBRoute.meta,
					queryEntityDesignSql.toString());
			unitRelFormDS = DB.queryDataSet("searchByText_unitRelForm", DBRoute.meta,
					"select fbizappid appId,fformid formId from T_meta_bizunitrelform");

			// Joined with the app and form relation rows on the entity id; only the left columns
			// entityNum, entityId and appId are kept.
			entityInfoDS = entityInfoDS.join(unitRelFormDS).on("entityId", "formId")
					.select(new String[] { "entityNum", "entityId", "appId" }, new String[] {}).finish();

			DataSet entNumPublishAppIdDS = DB.queryDataSet("entNumPublishAppIdDS", DBRoute.permission,
					new StringBuilder("SELECT fbizobjid entapp_entnum, fbizappid entapp_appid FROM t_perm_bizobjapp")
							.append(" where fbizobjid in(").append(ListUtil.getSqlList(formNums)).append(")")
							.toString());

			DataSet allEntInfoDS = DB.queryDataSet("entNumPublishAppIdDS", DBRoute.meta,
					"SELECT fid entnum, fdentityid entityId FROM t_meta_mainentityinfo");

			// The published entities of the found numbers, with their design entity id, in the
			// same three-column shape so the union below lines up.
			DataSet pubDS = entNumPublishAppIdDS.join(allEntInfoDS).on("entapp_entnum", "entnum")
					.select(new String[] { "entapp_entnum", "entityId", "entapp_appid" }).finish();

			// distinct removes rows found by both the design and the publish path for the same
			// entity and app.
			DataSet finalEntityDS = entityInfoDS.union(pubDS);
			finalEntityDS = finalEntityDS.distinct();

			StringBuilder queryBizAppSql = new StringBuilder();
			queryBizAppSql.append("select fbizcloudid cloudId,fid appId from t_meta_bizapp where fid not in ( ");
			// A null blacklist is replaced by '' so the clause stays "not in ('')".
			queryBizAppSql.append(appIdFromBlacklist == null ? "''" : appIdFromBlacklist);
			queryBizAppSql.append(')');

			//Disabled application
			Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
			if(disabledAppIds == null) {
				disabledAppIds = new HashSet<>(10);
			}
			// The same fixed application id that queryTreeNodeChildren excludes is excluded from
			// the search tree too.
			disabledAppIds.add("2HGKTA7HH43C");
			String disabledAppIdsStr = String.join("','", disabledAppIds);
			queryBizAppSql.append(" and fid not in ('").append(disabledAppIdsStr).append("') ");
			
			// Applied to everyone
			List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
			if (allUserAppIds != null && !allUserAppIds.isEmpty()) {
				String allUserAppIdsStr = String.join("','", allUserAppIds);
				queryBizAppSql.append(" and fid not in('").append(allUserAppIdsStr).append("') ");
			}
			
			// Judging whether the current user is an administrator, only the list of applications corresponding to the responsible
			// person of the management unit data will be returned.
			List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()));
			if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
				String adminChargeAppIdsStr = String.join("','", adminChargeApps);
				queryBizAppSql.append(" and fid in ('").append(adminChargeAppIdsStr).append("') ");
			}
			
			// A blacklist that is just '' adds no clause.
			if (StringUtils.isNotEmpty(cloudIdsFromBlackList) && !"''".equals(cloudIdsFromBlackList)) {
				queryBizAppSql.append(" and fbizcloudid not in (").append(cloudIdsFromBlackList).append(')');
			}
			
			// The cloud group that has been disabled is not returned
			Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
			if (disabledCloudIds != null && !disabledCloudIds.isEmpty()) {
				String disabledCloudIdsStr = String.join("','", disabledCloudIds);
				queryBizAppSql.append("AND fbizcloudid not in ('").append(disabledCloudIdsStr).append("') ");
			}
			
			queryBizAppSql.append(" and fvisible = '1' and fdeploystatus = '2'");

			// 7. Query business applications and their cloud ids, then sort by cloud, application and entity
			appRelDS = DB.queryDataSet("searchByText_appRel", DBRoute.meta, queryBizAppSql.toString());

			// The join attaches each row's cloud id and drops rows whose app failed the app
			// query's filters.
			finalDS = finalEntityDS.join(appRelDS).on("appId", "appId")
					.select(new String[] { "entityNum", "appId", "entityId" }, new String[] { "cloudId" }).finish();
			// Sorting keeps all rows of one cloud together, so comparing with lastCloudId creates
			// each cloud node exactly once.
			finalDS = finalDS.orderBy(new String[] { "cloudId", "appId", "entityId" });

			// The last cloud and application seen while traversing the sorted rows
			String lastCloudId = null, lastAppId = null;
			TreeNode treeNodeCloud = null, treeNodeApp = null;

			// 8. Build the tree nodes
			if (finalDS != null) {
				Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
				
				Map<String, TreeNode> appNodeMap = new HashMap<>();
				while (finalDS.hasNext()) {
					Row row = finalDS.next();
					String cloudId = row.getString("cloudId"), appId = row.getString("appId");
					String entityNum = row.getString("entityNum");
					PermissionControlType permissionControlType = permControlTypeMap.get(entityNum);
					if (permissionControlType != null && permissionControlType.isForbidDataPerm()) {
						continue;
					}
					
					String entityId = row.getString("entityId"), entityName = allEntityName.get(entityNum);
					
					String cloudNodeId = "1" + ID_SPLIT + cloudId;
					// A new cloud id starts a new cloud node, opened and appended under the root.
					if (!cloudId.equals(lastCloudId)) {
						String cloudName = allCloudName.get(cloudId);

						lastCloudId = cloudId;
						treeNodeCloud = new TreeNode();
						treeNodeCloud.setParentid("0");
						treeNodeCloud.setId(cloudNodeId);
						if (isShowNum) {
							cloudName += "(" + cloudIdAndNum.get(cloudId) + ")";
						}
						treeNodeCloud.setText(cloudName);
						treeNodeCloud.setIsOpened(true);
						// Splicing cloud categories
						root.addChild(treeNodeCloud);
					}
					// Modify the ID of the application to the ID of the original application
					appId = extAppIdAndOrgnlAppIdMap.get(appId);
					String appNodeId = "2" + ID_SPLIT + appId;
					if (!appId.equals(lastAppId)) {
						String appName = allAppName.get(appId);

						lastAppId = appId;
						// Reusing the node from appNodeMap keeps one node per original app under
						// its cloud.
						treeNodeApp = appNodeMap.get(appNodeId);
						if (treeNodeApp == null) {
							treeNodeApp = new TreeNode();
							treeNodeApp.setParentid(cloudNodeId);
							treeNodeApp.setId(appNodeId);
							if (isShowNum) {
								appName += "(" + allAppIdNumberMap.get(appId) + ")";
							}
							treeNodeApp.setText(appName);
							treeNodeApp.addChildren(new ArrayList<TreeNode>());
							treeNodeApp.setIsOpened(true);
							appNodeMap.put(appNodeId, treeNodeApp);
							// Splice applications under cloud categories
							treeNodeCloud.addChild(treeNodeApp);
						}
					}

					// Search-built entity ids end in the app id, for example
					// "3_split_E1_split_A1", unlike the lazily built form; treeNodeClick reads
					// only element 1 and beforeShowBill reads the parent id, so both forms work
					// there.
					TreeNode treeNodeEntity = new TreeNode();
					treeNodeEntity.setParentid(appNodeId);
					treeNodeEntity.setId("3" + ID_SPLIT + entityId + ID_SPLIT + appId);
					if (isShowNum) {
						entityName += "(" + entityNum + ")";
					}
					treeNodeEntity.setText(entityName);

					// Splice the business entity under the application
					treeNodeApp.addChild(treeNodeEntity);
				}
			}
			// The root is added only after every row is processed, so the tree appears fully
			// built.
			tree.addNode(root);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			// entityInfoDS here refers to the joined data set, the first query having been closed
			// above.
			PermCommonUtil.closeDataSet(unitRelFormDS, appRelDS, finalDS, entityInfoDS);
		}
	}

	/**
	 * Returns the apps in the given deployed cloud that hold at least one non-template bill, base
	 * or log-bill entity allowing data permission, from both design relations and publishing. An
	 * extension app is reported by its master id, so extension apps collapse onto their original.
	 * Apps in the all-user list are skipped.
	 */
	private List<String> findBizappExistsEntity(String bizCloudId) {
		List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
		final boolean allUserAppIdsNotEmpty = (allUserAppIds != null && !allUserAppIds.isEmpty());
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT A.FID, A.FMASTERID, E.FNUMBER entnum ")
		.append(" FROM T_META_BIZAPP A")
		.append(" INNER JOIN T_META_BIZUNITRELFORM B ON (B.FBIZAPPID = A.FID)  ")
		.append(" INNER JOIN T_META_ENTITYDESIGN E ON (E.FID = B.FFORMID) ")
		.append(" WHERE A.FBIZCLOUDID = ?")
		.append(" AND A.fdeploystatus = '2' ")
		.append(" AND E.FMODELTYPE IN ('BillFormModel', 'BaseFormModel','LogBillFormModel') ")
		.append(" AND E.FISTEMPLATE = '0' ");
		
		Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlType();
		
		final Object[] filters = new Object[] { bizCloudId };
		Set<String> idSet = DB.query(DBRoute.meta, sql.toString(), filters, new ResultSetHandler<Set<String>>() {
			public Set<String> handle(ResultSet rs) throws SQLException {
				Set<String> ids = new HashSet<>();
				while (rs.next()) {

					String id = rs.getString(1);
					// The apps applied to everyone are skipped by the raw app id before the master
					// id is substituted.
					if (allUserAppIdsNotEmpty && allUserAppIds.contains(id)) {
						continue;
					}
					String masterid = rs.getString(2);
					String entNum = rs.getString(3);
					
					PermissionControlType permissionControlType = permControlType.get(entNum);
					if (permissionControlType != null && permissionControlType.isForbidDataPerm()) {
						continue;
					}
					
					
					// For example, extension app X with master A adds A, while an app with no
					// master adds its own id.
					if (StringUtils.isNotEmpty(masterid)) {
						ids.add(masterid);
						
					} else {
						ids.add(id);
					}
				}

				return ids;
			}
		});

		
		String algoKeyPrefix = "DataRuleTreeListPlugin_";
		// Second source: the cloud's deployed apps joined with the entities published to them and
		// filtered to non-template forms of the three model types.
		DataSet appDS = DB.queryDataSet(algoKeyPrefix + "appDS", DBRoute.meta,
				new StringBuilder("select a.fid appid, a.fmasterid appmasterid from t_meta_bizapp a ")
						.append(" where a.fbizcloudid = ? ").append(" and a.fdeploystatus = '2' ").toString(),
				new Object[] { bizCloudId });

		DataSet entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta,
				new StringBuilder("select  e.fnumber entnum ").append(" from t_meta_entitydesign e ")
						.append(" where e.fmodeltype in ('BillFormModel', 'BaseFormModel','LogBillFormModel') ")
						.append(" and e.fistemplate = '0' ").toString());

		DataSet entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix + "entNumPublishAppIdDS", DBRoute.permission,
					"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

		DataSet finishDS = entNumPublishAppIdDS.join(appDS).on("entapp_appid", "appid")
				.select(new String[] { "entapp_entnum" }, new String[] { "appid", "appmasterid" }).finish()
				.join(entDS).on("entapp_entnum", "entnum")
				.select(new String[] { "appid", "appmasterid" }, new String[] { "entnum" }).finish();

		// The same exclusions and master-id substitution as the SQL handler apply, and the set
		// merges duplicates across both sources.
		while (finishDS.hasNext()) {
			Row row = finishDS.next();
			
			String appId = row.getString("appid"), appMasterId = row.getString("appmasterid");
			String entNum = row.getString("entnum");
			
			if (allUserAppIdsNotEmpty && allUserAppIds.contains(appId)) {
				continue;
			}
			
			PermissionControlType permissionControlType = permControlType.get(entNum);
			if (permissionControlType != null && permissionControlType.isForbidDataPerm()) {
				continue;
			}
			
			if (StringUtils.isNotEmpty(appMasterId)) {
				idSet.add(appMasterId);
				
			} else {
				idSet.add(appId);
			}
		}
		
		finishDS.close();
		
		// Returned as a new list because the caller uses it as the value of an "in" QFilter.
		return new ArrayList<>(idSet);
	}

	/**
	 * Returns the ids of apps whose fmasterid is the given app, excluding the app itself, as a
	 * mutable list, empty when there are none; callers append the original id to it.
	 */
	private static List<String> getAllExtAppId(String originalAppId) {
		StringBuilder sb = new StringBuilder("select fid from t_meta_bizapp where fmasterid = ? ")
				.append(" and fid <> ? ");

		final List<String> result = new ArrayList<>();
		final Object[] params = new Object[] { originalAppId, originalAppId };
		DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Void>() {
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					result.add(rs.getString("fid"));
				}

				return null;
			}
		});

		return result;
	}

	/**
	 * Maps a design entity id to its entity number ("number") and localized name ("name") for
	 * non-template models of the three types; the map is empty when no row matches, and if several
	 * rows match, the last one wins.
	 */
	private Map<String, String> getBizObjectById(String id) {
		Map<String, String> map = null;
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT a.fid, b.fname ").append(" from t_meta_mainentityinfo a ")
				.append(" INNER JOIN t_meta_mainentityinfo_l b on (a.fid = b.fid and b.flocaleid = ?) ")
				.append(" where a.fdentityid = ? ").append(" and a.fistemplate = '0'  ")
				.append(" and a.fmodeltype in ('BaseFormModel', 'BillFormModel','LogBillFormModel') ");
		final Object[] filters = new Object[] { RequestContext.get().getLang().name(), id };
		map = DB.query(DBRoute.meta, sql.toString(), filters, new ResultSetHandler<Map<String, String>>() {
			public Map<String, String> handle(ResultSet rs) throws SQLException {
				Map<String, String> result = new HashMap<String, String>(10000);
				while (rs.next()) {
					result.put("number", rs.getString("fid"));
					result.put("name", rs.getString("fname"));
				}
				return result;
			}
		});
		return map;
	}

	/**
	 * @Description: Click on the actions of a node in the tree
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
		// Turns the clicked node into an entity QFilter stored in the page cache for setFilter,
		// and for cloud and app nodes also triggers loading of their children.
		QFilter q = null;
		String nodeId = (String) treeNodeEvent.getNodeId(), parentNodeId = (String) treeNodeEvent.getParentNodeId();
		TreeView leftTree = (TreeView)treeNodeEvent.getSource();

		// Get node id
		String id = String.valueOf(nodeId);
		// The root id "0" and one fixed node id clear the tree filter instead of being parsed as
		// level ids.
		if (!"0".equals(id) && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(id)) {
			int level = Integer.parseInt(id.split("_split_")[0]);
			String trueId = id.split(ID_SPLIT)[1];
			if (level == 1) {
				// Cloud level: the filter covers every non-template entity of the cloud's visible,
				// deployed apps after the same exclusions as the tree, plus the entities published
				// to the cloud's apps.
				StringBuilder sbSql = new StringBuilder("select a.fnumber from t_meta_entitydesign a ")
						.append(" left join t_meta_bizunitrelform b on a.fid = b.fformid  ")
						.append(" left join t_meta_bizapp c on b.fbizappid = c.fid ")
						.append(" where c.fbizcloudid = ? and c.fvisible = '1' and a.fistemplate = '0' ")
						.append(" and c.fdeploystatus = '2' ");
				// Blacklist application id
				String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
				if (StringUtils.isNotEmpty(appBlacklist)) {
					sbSql.append(" and c.fid not in (").append(appBlacklist).append(")");
				}
				// Judging whether the current user is an administrator, only the list of applications corresponding to the responsible
				// person of the management unit data will be returned.
				List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()));
				if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
					String admiChargeAppIdStr = String.join("','", adminChargeApps);
					sbSql.append(" and c.fid in('").append(admiChargeAppIdStr).append("') ");
				}
				// Applied to everyone
				List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
				if (allUserAppIds != null && !allUserAppIds.isEmpty()) {
					String allUserAppIdsStr = String.join("','", allUserAppIds);
					sbSql.append(" and c.fid not in('").append(allUserAppIdsStr).append("') ");
				}
				Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
				if (disabledAppIds != null && !disabledAppIds.isEmpty()) {
					String disabledAppIdsStr = String.join("','", disabledAppIds);
					sbSql.append(" and c.fid not in('").append(disabledAppIdsStr).append("') ");
				}
				
				final Object[] filters = new Object[] { trueId };
				List<String> entityNumList = DB.query(DBRoute.meta, sbSql.toString(), filters,
						new ResultSetHandler<List<String>>() {
							public List<String> handle(ResultSet rs) throws SQLException {
								List<String> result = new ArrayList<>(8000);
								while (rs.next()) {
									result.add(rs.getString("fnumber"));
								}
								return result;
							}
						});

				// use platform cloud
				String cloudBlacklist = RunModeServiceHelper.getCloudIdsFromBlackList();
				// The cloud group that has been disabled is not returned
				Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
				List<String> filterCloudIds = new ArrayList<>();
				filterCloudIds.add(trueId);
				// 使用平台账套
				DataSet finishDS = getPubAppEntDS(cloudBlacklist, appBlacklist, disabledCloudIds, disabledAppIds,
						allUserAppIds, adminChargeApps, filterCloudIds, null);
				while (finishDS.hasNext()) {
					Row row = finishDS.next();
					String entNum = row.getString("entnum");
					entityNumList.add(entNum);
				}

				// Only the serialized filter is kept, and setFilter reads it back with
				// QFilter.fromSerializedString.
				q = new QFilter(PROP_ENTITY, "in", entityNumList);
				getPageCache().put(PGCACHE_LEFTTREE_QLIFTER_JSON, q.toSerializedString());
				// Asks the tree for this node's children; queryTreeNodeChildren skips the load
				// when the node was already expanded or a search is active.
				leftTree.queryTreeNodeChildren(parentNodeId, nodeId);
			} else if (level == 2) {
				// App level: the placeholders are built to match the app and its extension apps,
				// for example A1 with X1 and X2 gives filters [A1, X1, X2] and "in (? ,? ,? )".
				StringBuilder sql = new StringBuilder("select a.fnumber from t_meta_entitydesign a ")
						.append(" left join t_meta_bizunitrelform b on a.fid = b.fformid ")
						.append(" where a.fistemplate = '0' and b.fbizappid in (? ");
				List<String> allExtAppId = getAllExtAppId(trueId);
				final Object[] filters = new Object[allExtAppId.size() + 1];
				for (int i = 0; i < allExtAppId.size() + 1; i++) {
					if (i == 0) {
						filters[0] = trueId;
					} else {
						sql.append(" ,? ");
						filters[i] = allExtAppId.get(i - 1);
					}
				}
				sql.append(" ) ");
				// The entity blacklist is looked up by the number of the clicked app, so it is
				// built for that app.
				String appNumber = AppMetadataCache.getAppNumberById(trueId);
				String entityNumBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
				if (StringUtils.isNotEmpty(entityNumBlacklist)) {
					sql.append(" and a.fnumber not in (").append(entityNumBlacklist).append(')');
				}
				// Blacklist application id
				String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
				if (StringUtils.isNotEmpty(appBlacklist)) {
					sql.append(" and b.fbizappid not in (").append(appBlacklist).append(")");
				}
				// Judging whether the current user is an administrator, only the list of applications corresponding to the responsible
				// person of the management unit data will be returned.
				List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()));
				if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
					String admiChargeAppIdStr = String.join("','", adminChargeApps);
					sql.append(" and b.fbizappid in('").append(admiChargeAppIdStr).append("') ");
				}
				// Applied to everyone
				List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
				if (allUserAppIds != null && !allUserAppIds.isEmpty()) {
					String allUserAppIdsStr = String.join("','", allUserAppIds);
					sql.append(" and b.fbizappid not in('").append(allUserAppIdsStr).append("') ");
				}
				
				// Disabled application
				Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
				if (disabledAppIds != null && !disabledAppIds.isEmpty()) {
					String disabledAppIdsStr = String.join("','", disabledAppIds);
					sql.append(" and b.fbizappid not in('").append(disabledAppIdsStr).append("') ");
				}
				
				List<String> entNumList = DB.query(DBRoute.meta, sql.toString(), filters,
						new ResultSetHandler<List<String>>() {
							public List<String> handle(ResultSet rs) throws SQLException {
								List<String> result = new ArrayList<>(200);
								while (rs.next()) {
									result.add(rs.getString("fnumber"));
								}
								return result;
							}
						});

				// use platform cloud
				String cloudBlacklist = RunModeServiceHelper.getCloudIdsFromBlackList();
				// The cloud group that has been disabled is not returned
				Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
				List<String> filterAppIds = new ArrayList<>();
				filterAppIds.add(trueId);
				// 使用平台账套
				DataSet finishDS = getPubAppEntDS(cloudBlacklist, appBlacklist, disabledCloudIds, disabledAppIds,
						allUserAppIds, adminChargeApps, null, filterAppIds);
				while (finishDS.hasNext()) {
					Row row = finishDS.next();
					String entNum = row.getString("entnum");
					entNumList.add(entNum);
				}

				q = new QFilter(PROP_ENTITY, "in", entNumList);
				getPageCache().put(PGCACHE_LEFTTREE_QLIFTER_JSON, q.toSerializedString());
				leftTree.queryTreeNodeChildren(parentNodeId, nodeId);
			} else if (level == 3) {
				// trueId is the design entity id, and a missing row leaves the number, and so the
				// filter value, null.
				Map<String, String> map = this.getBizObjectById(trueId);
				q = new QFilter(PROP_ENTITY, "=", map.get("number"));
				getPageCache().put(PGCACHE_LEFTTREE_QLIFTER_JSON, q.toSerializedString());
			}
		} else {
			// Without a stored filter, setFilter falls back to its administrator-based rules.
			getPageCache().remove(PGCACHE_LEFTTREE_QLIFTER_JSON);
		}
	}

	/**
	 * Runs only for disable, enable and delete with permission logging on. It picks the log
	 * business type for the operation key, then records the id, number, name, entity number and a
	 * before image for each selected rule. An empty selection returns before the lists are
	 * allocated.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate op = (AbstractOperate)e.getSource();
		String operateKey = op.getOperateKey();

		if (("disable".equals(operateKey) || "enable".equals(operateKey) || "delete".equals(operateKey))
				&& PermCommonUtil.isEnablePermLog()) {
			String langStr = RequestContext.get().getLang().name();
			permLogBusiType = "disable".equals(operateKey) ? PermLogService.getPermLogBusiType("dr_disable")
					: "enable".equals(operateKey) ? PermLogService.getPermLogBusiType("dr_enable")
							: PermLogService.getPermLogBusiType("dr_del");
			Object[] dataRuleIdArr = e.getListSelectedData().getPrimaryKeyValues();
			if (null == dataRuleIdArr || 0 == dataRuleIdArr.length) {
				return;
			}

			int size = dataRuleIdArr.length;
			dataRuleIdList = new ArrayList<>(size);
			dataRuleNumberList = new ArrayList<>(size);
			dataRuleNameList = new ArrayList<>(size);
			dataRuleEntityNumList = new ArrayList<>(size);
			preDataList = new ArrayList<>(size);


			// The selected primary keys are cast to Long, so the list's keys must be Long values.
			List<Long> drIdList = Stream.of(dataRuleIdArr).map(x -> (Long) x).collect(Collectors.toList());
			// The lists follow the iteration order of this map, not the selection order, and any
			// id missing from the map gets no entry.
			Map<Long, Map<String, Object>> dataRuleMap = DrHelper.getDataRuleMap(drIdList);

			for (Map.Entry<Long, Map<String, Object>> map : dataRuleMap.entrySet()) {
				Long key = map.getKey();
				Map<String, Object> value = map.getValue();

				dataRuleIdList.add(key);
				dataRuleNumberList.add((String)value.get("fnumber"));
				dataRuleNameList.add((String)value.get("fname"));

				String fentitynum = (String)value.get("fentitynum");
				dataRuleEntityNumList.add(fentitynum);
				// The false flag takes the before image; afterDoOperation calls the same helper
				// with true for the after image.
				preDataList.add(DrLogHelper.drEventImage(key, langStr, false, fentitynum));
			}
		}
	}

	/**
	 * After "refresh", the focused node is clicked again so its filter is rebuilt from current
	 * data. After disable, enable or delete, the data rule cache is cleared whether or not logging
	 * is on, and log entries are written only when some rows succeeded and logging is on.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		if ("refresh".equals(opKey)) {
			TreeView tv = getControl(TREEVIEW_LEFTTREE);
			Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
			String nodeId = (String)focusNode.get("id");
			String parentId = (String)focusNode.get("parentid");
			tv.treeNodeClick(parentId, nodeId);
		} else if ("disable".equals(opKey) || "enable".equals(opKey) || "delete".equals(opKey)) {
			DataRuleCache.removeAllCache();
			OperationResult operationResult = e.getOperationResult();
			if (null == operationResult) {
				return;
			}

			List<Object> successPkIds = operationResult.getSuccessPkIds();
			if (null == successPkIds || successPkIds.isEmpty() || !PermCommonUtil.isEnablePermLog()) {
				return;
			}

			String langStr = RequestContext.get().getLang().name();
			// After images are taken for every rule snapshotted before the operation, not only for
			// the ids in successPkIds.
			int size = dataRuleIdList.size();
			List<String> afterDataList = new ArrayList<>(size);

			for (int i = 0; i < size; i++) {
				afterDataList.add(DrLogHelper.drEventImage(dataRuleIdList.get(i), langStr, true,
						dataRuleEntityNumList.get(i)));
			}

			// The button label follows the same key mapping as the business type chosen in
			// beforeDoOperation.
			String opbtn = "disable".equals(opKey) ? ConstantsHelper.getDisable()
					: "enable".equals(opKey) ? ConstantsHelper.getEnable() : ConstantsHelper.getDel();
			drEvent2PermLogList(opKey, opbtn, dataRuleIdList, dataRuleNumberList, dataRuleNameList, preDataList,
					afterDataList, permLogBusiType);
		}
	}

	/**
	 * Writes one permission log entry per rule by pairing index i across the id, number, name,
	 * before and after lists, so all of them must have the same order and length. The cloud id
	 * comes from the form's app, or from the app of "perm_datarule" when the form has none, while
	 * app_id always holds the latter. Exceptions are logged and not rethrown, so a logging failure
	 * does not fail the finished operation.
	 */
	private void drEvent2PermLogList(String op, String opbtn, List<Long> opItemIdList, List<String> opItemNumberList,
			List<String> opItemNameList, List<String> preDataList, List<String> afterDataList,
			PermLogBusiType permLogBusiType) {

		try {
			String formNum = "perm_datarule";
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			String appId = StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? appIdByFormNum
					: getView().getFormShowParameter().getAppId();
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

			int size = opItemIdList.size();
			List<Map<String, Object>> list = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				String opItemId = String.valueOf(opItemIdList.get(i));
				String opItemNumber = opItemNumberList.get(i);
				String opItemName = opItemNameList.get(i);
				String preData = preDataList.get(i);
				String afterData = afterDataList.get(i);

				Map<String, Object> map = new HashMap<>();
				// Each entry gets its own log number from PermLogUtil.
				map.put("number", PermLogUtil.getPermLogFnumber());
				map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
				map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
				map.put("cloud_id", cloudId);
				map.put("app_id", appIdByFormNum);
				map.put("form_identity", formNum);
				map.put("op", op);
				map.put("opbtn", opbtn);
				map.put("interface_method", DataRuleTreeListPlugin.class.getName() + ".drEvent2PermLogList");
				map.put("op_item_id", opItemId);
				map.put("op_item_number", opItemNumber);
				map.put("op_item_name", opItemName);
				map.put("pre_data", preData);
				map.put("after_data", afterData);
				list.add(map);
			}
			// All entries go in a single BDLogInfo of the permission log type.
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);

			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			logger.error(
					"DataRuleTreeListPlugin.drEvent2PermLogList error, opItemIdList:{}, opItemNameList:{}",
					opItemIdList, opItemNameList, e);
		}
		
	}

	/**
	 * Read, add and write back the JSON set of expanded node ids; adding an id that is already
	 * present leaves the set unchanged.
	 */
	private void recordLeftTreeNodeHasLoad(String parentNodeId) {
		Set<String> hasOpenNodeIdsSet = null;
		String hasOpenNodeIdsStr = getPageCache().get(PGCACHE_HASQUERYCHILDREN);
		if(StringUtils.isEmpty(hasOpenNodeIdsStr)) {
			hasOpenNodeIdsSet = new HashSet<>(8);
		} else {
			// Deserialized as a raw Set, so the elements are whatever the JSON round trip yields
			// for the stored strings.
			hasOpenNodeIdsSet = (Set<String>) SerializationUtils.fromJsonString(hasOpenNodeIdsStr, Set.class);
		}
		hasOpenNodeIdsSet.add(parentNodeId);
		getPageCache().put(PGCACHE_HASQUERYCHILDREN, SerializationUtils.toJsonString(hasOpenNodeIdsSet));
	}
	
	/**
	 * Returns true only when the cached set exists and holds the id; a missing or empty cache
	 * value means nothing is loaded yet.
	 */
	private boolean ifLeftTreeNodeHasLoadChildren(String parentNodeId) {
		Set<String> hasOpenNodeIdsSet = null;
		String hasOpenNodeIdsStr = getPageCache().get(PGCACHE_HASQUERYCHILDREN);
		if (StringUtils.isEmpty(hasOpenNodeIdsStr)) {
			return false;
		}

		hasOpenNodeIdsSet = (Set<String>)SerializationUtils.fromJsonString(hasOpenNodeIdsStr, Set.class);
		if (hasOpenNodeIdsSet.contains(parentNodeId)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Always lists only detail rules and excludes id -1. Outside lookup mode, a stored tree filter
	 * takes precedence. Otherwise a user passing the isAdminUser check with "10" sees everything,
	 * and a user without charge apps gets no extra filter. Anyone else sees only entities of their
	 * charge apps that have detail rules.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		List<QFilter> qList = e.getQFilters();
		// Only detail data rules are listed
		qList.add(new QFilter("isdetail", "=", "1"));
		// Some pseudo rules are filtered
		qList.add(new QFilter("id", "!=", -1L));

		// Outside lookup mode, filter by the left tree or by the administrator's applications
		FormShowParameter fsp = getView().getFormShowParameter();
		ListShowParameter lsp = (ListShowParameter)fsp;
		if (!lsp.isLookUp()) {
			// First, judge from the left tree which entity to filter. If there is no, proceed to the following logic
			String leftTreeQFilterJson = (String)getPageCache().get(PGCACHE_LEFTTREE_QLIFTER_JSON);
			// Returning here means the tree filter replaces the administrator-based filtering
			// below, not combined with it.
			if (StringUtils.isNotEmpty(leftTreeQFilterJson)) {
				qList.add(QFilter.fromSerializedString(leftTreeQFilterJson));
				return;
			}

			long userId = RequestContext.get().getCurrUserId();
			// Determine whether it is system administrator
			boolean isTopAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
			if (isTopAdmin) {
				return;
			}

			// Judge whether there are other administrators according to the application
			List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(userId);
			if (adminChargeApps == null || adminChargeApps.isEmpty()) {
				return;
			}
			Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();

			DataSet entNumOrgnlAppIdDS = DB.queryDataSet("entNumOrgnlAppIdDS", DBRoute.meta,
					new StringBuilder("select fbizappid appid, fformid formid from t_meta_bizunitrelform ")
							.toString());
			DataSet allEntInfoDS = DB.queryDataSet("allEntInfoDS", DBRoute.meta,
					"SELECT fid entnum, fdentityid entityId FROM t_meta_mainentityinfo");
			// A copy is taken so that the second join reads its own entity info rows instead of
			// sharing the data set already used by the first join.
			DataSet allEntInfoDS2 = allEntInfoDS.copy();

			DataSet orgnlAppEntDS = entNumOrgnlAppIdDS.join(allEntInfoDS).on("formid", "entityId")
					.select(new String[] { "appid" }, new String[] { "entnum" }).finish();

			// 使用平台账套
			DataSet entNumPubAppIdDS = DB.queryDataSet("entNumPubAppIdDS", DBRoute.permission,
					new StringBuilder("SELECT fbizobjid pubapp_entnum, fbizappid pubapp_appid FROM t_perm_bizobjapp")
							.toString());

			DataSet pubDS = entNumPubAppIdDS.join(allEntInfoDS2).on("pubapp_entnum", "entnum")
					.select(new String[] { "pubapp_appid", "pubapp_entnum" }).finish();

			// The union keeps the left-hand column names, so published rows are read as appid and
			// entnum in the loop below.
			DataSet finalDS = orgnlAppEntDS.union(pubDS);
			Set<String> entityNumSet = new HashSet<>(8);

			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String appId = row.getString("appid");

				String orgnlAppId = extAppAndOrgnlAppRel.get(appId);
				// Only entities of apps mapped to an original outside the charge list are skipped;
				// for example, app X mapped to A is skipped when the user is in charge of B, while
				// apps with no mapping are kept.
				if (StringUtils.isNotEmpty(orgnlAppId) && !adminChargeApps.contains(orgnlAppId)) {
					continue;
				}

				String entityNum = row.getString("entnum");
				if (StringUtils.isEmpty(entityNum)) {
					continue;
				}
				entityNumSet.add(entityNum);
			}
			finalDS.close();

			// Keep only the entities of this administrator that have data rules
			DataSet hasSetDataRuleEntDS = DB.queryDataSet("hasSetDataRuleEntDS", DBRoute.permission,
					new StringBuilder("select distinct fentitynum entNum from t_perm_datarule ")
							.append(" where fisdetail = '1' and fid <> -1 ").toString());

			Set<String> hasSetDataRuleEntNumSet = new HashSet<>(8);

			while (hasSetDataRuleEntDS.hasNext()) {
				Row row = hasSetDataRuleEntDS.next();
				String entityNum = row.getString("entNum");
				hasSetDataRuleEntNumSet.add(entityNum);
			}

			// The intersection keeps entities that both belong to the charge apps and have at
			// least one detail rule.
			hasSetDataRuleEntNumSet.retainAll(entityNumSet);
			hasSetDataRuleEntDS.close();

			QFilter q = new QFilter(PROP_ENTITY, "in", hasSetDataRuleEntNumSet);
			qList.add(q);
		}
	}

	/**
	 * Handles enter in the search box. Repeating the current non-blank text does nothing, and
	 * invalid text only shows a tip. A blank text rebuilds the lazily loaded tree, and any other
	 * text rebuilds the tree from searchByText.
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		super.search(evt);
		String searchText = evt.getText();
		String currentSearchText = getPageCache().get(PGCACHE_CURRENTSEARCHTEXT);

		boolean isBlank = ("".equals(searchText));
		// Searching for blank searches is an exception
		if (!isBlank && searchText.equals(currentSearchText)) {
			return;
		}

		// The check runs before the text is cached, so rejected text never blocks lazy loading.
		if (!SqlUtil.checkSearchText(searchText)) {
			getView().showTipNotification(
					ResManager.loadKDString("搜索中存在非法字符（%，'）或全部为_。", "DataRuleTreeListPlugin_1", "bos-permission-formplugin"));
			return;
		}

		// Remember the search text; queryTreeNodeChildren() skips loading while a search is active
		getPageCache().put(PGCACHE_CURRENTSEARCHTEXT, searchText);
		// Clearing the expanded set makes nodes load again once lazy loading resumes.
		getPageCache().remove(PGCACHE_HASQUERYCHILDREN);

		if (isBlank) { // When searching is blank, load data with the default click method
			// initTree also removes the blank text just stored, so lazy loading is active again on
			// the new tree.
			initTree();

			// Select an initial node
			TreeView tv = getControl(TREEVIEW_LEFTTREE);
			Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
			String nodeId = (String)focusNode.get("id");
			String parentId = (String)focusNode.get("parentid");
			// After initTree the focus is the root "0", so this click removes the stored tree
			// filter and the list shows all rules again.
			tv.treeNodeClick(parentId, nodeId);
		} else { // Trigger the querying of data based on search content
			searchByText(searchText);
		}
	}
}
