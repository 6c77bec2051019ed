package kd.bos.permission.formplugin.util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 功能权限分配 - 树结构 工具类
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

	/**
	 * 树结构
	 */
	private TreeView[] userTreeViews = null;
	/**
	 * These maps stay null until assigned. The loaders call nodeMap.size() and
	 * parentMap.entrySet(), so both must be set first.
	 */
	private Map<String, List<String>> nodeMap = null;
	private Map<String, String> parentMap = null;
	private Map<String, String> nodeIdAndNameMap = null;
	private Map<String, String> cloudIdAndNumMap = null;
	/**
	 * This map is created here, so updateCache can always serialize it.
	 */
	private Map<String, String> appNodeNameMap = new HashMap<>(8);
	private boolean enable = true;

	private String nodeMapPgKey = "";
	private String parentMapPgKey = "";

	private String dimension = "";

	private PermPageCacheUtil permPageCacheUtil = null;

	/**
	 * a加载 - 用户拥有的功能权限
	 */
	public void loadUserPermFromDB(Map<String, Object> paraMap) {
		// Both Boolean entries are unboxed, so paraMap must hold non-null values for
		// isLoadRightTreeOp and ifBatchMode. userId and orgId go into the loaded-flag key, so a
		// missing one becomes "null" in that key.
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
		// The database is read only when the in-memory nodeMap is empty and the page cache has no
		// loaded flag for this user and org pair. Otherwise the existing maps are reused and only
		// re-cached and redrawn.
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
				// Element 1 of the dimension types is the value matched against fdimtype, and
				// orgId is the fdimid.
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

				// The map overload is used so that the control map reaches the node builder.
				// Product setting filtering is turned off for user permissions.
				Map<String, Object> queryDataBySqlParaMap = new HashMap<>(8);
				queryDataBySqlParaMap.put("ds", finalDS);
				queryDataBySqlParaMap.put("filterProductSetting", false);
				queryDataBySqlParaMap.put("ifControlMap", ifControlMap);
				queryDataBySqlParaMap.put("isLoadRightTreeOp", isLoadRightTreeOp);
				queryDataBySQL(queryDataBySqlParaMap);
				// 载入授权信息
				loadGrayPermInfo(userPermDS, finalDS);

				// 已加载状态
				permPageCacheUtil.put("PageCache_UserFuncPerm_Initialed_" + userId + "_" + orgId, "1");
			} finally {
				// All seven data sets are closed here, including the intermediate join results,
				// whether or not the load succeeded.
				PermCommonUtil.closeDataSet(userPermDS, entityDS, permItemDS, cloudAppDS, finalDS,
						tempDS1, tempDS2);
			}
		}
		// This runs even when loading was skipped, so the page cache always matches the current
		// maps.
		updateCache();
		// Batch mode fills the maps and the cache but leaves the tree views untouched.
		if (ifBatchMode) {
			return;
		}
		refreshTreeByParentMap();
	}

	/**
	 * b-加载用户拥有的 权限方案信息
	 */
	public void loadAdminSchemeFromDB(Long adminSchemeId, Long adminTypeId) {
		// A scheme id of 0 skips loading but still re-caches and rebuilds the tree. A null id
		// throws here when it is unboxed for the comparison.
		if (adminSchemeId != 0) {
			String userPermHasInitial = (String) permPageCacheUtil
					.get("PageCache_UserFuncPerm_Initialed_" + adminSchemeId + "_" + adminTypeId);
			// The scheme load shares the loaded-flag key prefix with the user load and uses the
			// scheme id and admin type in place of user and org.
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

				DataSet permDS = DB.queryDataSet("UserFuncPermTreeUtil_loadAdminSchemeFromDB_permDS",
						DBRoute.permission, sql.toString(), new Object[] { langStr, adminSchemeId, adminTypeId });

				// The builder is emptied and reused for each following query.
				sql.setLength(0);
				// 高级对象
				sql.append("select cloud.fid cloudl_id, cloudl.fname as cloudl_name,")
						.append("app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
						.append("from t_meta_bizapp app ")
						.append("inner join t_meta_bizcloud cloud on(app.fbizcloudid = cloud.fid)")
						.append("inner join t_meta_bizcloud_l cloudl on(cloud.fid = cloudl.fid and cloudl.flocaleid = '")
						.append(langStr).append("') ").append("where app.FDEPLOYSTATUS = '2'  ")
						.append("and cloud.fid in('83bfebc800000bac', '0QLCSO6KKZC9') ");

				DataSet appDS = DB.queryDataSet("UserFuncPermTreeUtil_loadAdminSchemeFromDB_cloudAppDS", DBRoute.meta,
						sql.toString(), null);

				sql.setLength(0);
				sql.append("select entd.fid entd_id, entd.fnumber entd_num ").append("from t_meta_entitydesign entd ")
						.append("where entd.FTYPE = '0'");

				DataSet entDS = DB.queryDataSet("UserFuncPermTreeUtil_loadAdminSchemeFromDB_entDS", DBRoute.meta,
						sql.toString(), null);

				DataSet permCloudAppDS = permDS.join(appDS).on("asd_appid", "app_id")
						.select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", 
								"asd_entnum", "permiteml_id", "permitem_num", "permiteml_name" }).finish();
				DataSet finalDS = permCloudAppDS.join(entDS).on("asd_entnum", "entd_num")
						.select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry",
								"entd_num", "entd_id", "permiteml_id", "permitem_num", "permiteml_name" })
						.finish().orderBy(new String[] {"app_id asc", "entd_num asc", "permiteml_id asc" });

				queryDataBySQL(finalDS, false, true);

				permPageCacheUtil.put("PageCache_UserFuncPerm_Initialed_" + adminSchemeId + "_" + adminTypeId, "1");
			}
		}
		updateCache();
		refreshTreeByParentMap();
	}

	/**
	 * (c)根据主要的功能权限DataSet 计算出 用户授权权限信息表。
	 */
	private void loadGrayPermInfo(DataSet hasPermDS, DataSet refDS) {
		DataSet finalDS = null;
		try {
			DataSet grayDataSet = getGrayInfoDataSet(refDS);
			// No reference data means nothing to mark, so the join and the second load are
			// skipped.
			if (grayDataSet == null) {
				return;
			}
			// Three keys must match (app, entity and permission item), so only items the user
			// holds directly are marked.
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

		boolean isShowNum = Boolean
				.parseBoolean((String) permPageCacheUtil.get("isShowNum"));
		// Cloud numbers are fetched once and only when numbers are shown. A missing "isShowNum"
		// entry parses to false.
		if (isShowNum && CollectionUtils.isEmpty(cloudIdAndNumMap)) {
			cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
		}

		TreeNode rootNode = createRootNode(); // 第一层（“功能权限”节点）
		rootNode.setIsOpened(true);

		List<String> cloudIds = new ArrayList<>(8);
		// Only nodes whose parent is "root#FIRST" become cloud nodes here. Deeper levels are
		// attached by userTreeAddCloudNode.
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
			// Cloud node ids carry the cloud id before the first '#', and that prefix is the key
			// into cloudIdAndNumMap, so "abc#x" looks up "abc". An id without '#' makes indexOf
			// return -1 and substring throw.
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
			// This is rewritten on every refresh by a cosmic user, replacing the earlier set.
			permPageCacheUtil.put("userFuncPermTree_sysCloudNodeId",
					SerializationUtils.toJsonString(sysCloudIds));
		}
		// Every non-null view is cleared and then given the same root node, so all views show one
		// tree.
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
		String cloudSeq = (String) permPageCacheUtil.get("pgcache_cloudseq");
		if (StringUtils.isNotEmpty(cloudSeq)) {
			@SuppressWarnings("unchecked")
			Map<String, Integer> cloudSeqMap = SerializationUtils.fromJsonString(cloudSeq, Map.class);
			if (!CollectionUtils.isEmpty(cloudSeqMap)) {
				// Clouds with no sequence entry sort before every sequenced cloud. Two unsequenced
				// clouds compare equal, and Collections.sort is stable, so they keep their order
				// from parentMap.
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
		return QueryServiceHelper.exists("perm_userperm",
				new QFilter[] { new QFilter("user", "=", userId), new QFilter("org", "=", orgId) });
	}

	/**
	 * 更新缓存
	 */
	private void updateCache() {
		// Node and parent maps can be large, so they go to big-object storage under keys set per
		// instance.
		permPageCacheUtil.putBigObject(nodeMapPgKey, SerializationUtils.toJsonString(nodeMap));
		permPageCacheUtil.putBigObject(parentMapPgKey, SerializationUtils.toJsonString(parentMap));
		permPageCacheUtil.put("appNodeNameMap", SerializationUtils.toJsonString(appNodeNameMap));

		// The enable flag picks the cache key, so enabled and forbidden trees keep separate name
		// maps.
		if (enable) {
			permPageCacheUtil.put("nodeIdAndNameMap", SerializationUtils.toJsonString(nodeIdAndNameMap));
		} else {
			permPageCacheUtil.put("nodeIdAndNameMapForbid", SerializationUtils.toJsonString(nodeIdAndNameMap));
		}
	}

	/**
	 * This never returns null. A missing or empty cache entry gives an empty list.
	 */
	public List<String> getHasSetPermEntityKeys(String hasSetCacheKey) {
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
		// A missing entry gives an empty insertion-ordered map instead of null.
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
	 * This follows the same rule as getFpsFromCache: an empty entry gives an empty map.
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
		if (StringUtils.isNotEmpty(appIdBlackList)) {
			// The blacklist string is placed inside the IN list as it is, so it must already be a
			// quoted, comma-separated list.
			sb.append(" and app.fid not in (").append(appIdBlackList).append(')');
		}
		// 标准黑名单过滤 appId
		List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
			for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
				// Quotes are added in place on the list that was returned, so "x" becomes "'x'"
				// before the join.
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

		// The app id filter applies only when ids are given and the include-all flag is not true.
		// Disabled apps are excluded only inside this branch.
		if (filterAppIds != null && !filterAppIds.isEmpty() && !chkincludeall) {
			Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(filterAppIds);

			sb.append(" AND app.FID IN (");
			List<String> finalFilterAppIds = new ArrayList<>(8);
			finalFilterAppIds.addAll(filterAppIds);

			// Each filtered app also brings in its extension apps from the map.
			if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
				for (int i = 0; i < filterAppIds.size(); i++) {
					List<String> extAppIds = allExtAppIdMap.get(filterAppIds.get(i));
					if (extAppIds != null && !extAppIds.isEmpty()) {
						finalFilterAppIds.addAll(extAppIds);
					}
				}
			}

			// A comma follows every id except the last one, for example ('a','b').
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
				// Joining with "','" and then wrapping in "('" and "')" turns {a, b} into
				// ('a','b').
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
		if (StringUtils.isNotEmpty(filterCloudNums)) {
			// Java split drops trailing empty strings, and inner empty entries are skipped, so
			// "a,,b" yields 'a','b'.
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
		// Single quotes are doubled, so O'Brien becomes O''Brien. A null value stays null.
		return value == null ? null : value.replace("'", "''");
	}

}
