package kd.bos.permission.formplugin.util;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IndustryHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Builds the function-permission tree as four levels, cloud, app, entity and permission item, from
 * ordered dataset rows. Every edge goes into the full maps (nodeMap, parentMap) and also into the
 * delta maps (addNodeMap, addParentMap), so only the new relations can be merged elsewhere.
 */
@SuppressWarnings("unchecked")
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
	
	/**
	 * Static, so all instances share these 4 threads. The batches from every caller of
	 * batchAddOrgsPermCache queue here together.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UserFuncPermTreeUtil_Pool", 4);
	
	private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);
	
	/**
	 * 直接访问的权限树，用来查找是否已经构建过数据。
	 */
	private TreeView[] userTreeViews = null;

	/**
	 * 所有功能权限树。
	 */
	private TreeView allFuncPermTreeView = null;
	
	/**
	 * 从数据库查询的树的数据，key:id，value:其下的所有子节点。
	 */
	private Map<String, List<String>> nodeMap = null;
	
	/*
	 * 新增的父子关系：key:id，value:其下的所有子节点。
	 */
	private Map<String, List<String>> addNodeMap = new HashMap<>(8);
	
	/**
	 * 从数据库查询 的树的上下级关系：key:id,value:父节点。
	 */
	private Map<String, String> parentMap = null;
	
	/**
	 * 新增的上下级关系：key:id,value:父节点。
	 */
	private Map<String, String> addParentMap = new HashMap<>(8);
	
	/**
	 * 权限项ID集合。
	 */
	private Set<String> funcPermSet = new HashSet<>(8);
	
	/**
	 * 元数据ID与名称映射：key:ID,value:名称。
	 */
	private Map<String, String> nodeIdAndNameMap = null;
	
	/**
	 * 应用与实体集合的黑名单。key:分组应用，值为实体集合。
	 */
	private Map<String, List<String>> appAndEntNumsBlackMap = new HashMap<>(8);
	
	/**
	 * 应用id到名称映射
	 */
	private Map<String, String> appNodeNameMap = new HashMap<>(8);
	
	/**
	 * 权限黑名单，键：实体黑名单、权限项黑名单、应用黑名单和云黑名单
	 */
	private Map<String, Object> blackMap = null;
	
	/**
	 * 当前树维度。
	 */
	private String dimension = "";
	
	private PermPageCacheUtil permPageCacheUtil = null;
	
	/**
	 * 直接访问待构建登陆缓存的组织id集合。
	 */
	private List<String> orgIds = null;
	
	/**
	 * 直接访问待构建登陆缓存的当前组织
	 */
	private String orgId = "";
	
	private String appNum = null;
	
	/**
	 * Returns false without querying when appIds is null or empty. Otherwise the rows of each
	 * app's extension apps are included, so they can be folded under the original app node later.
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
			// Ids are quoted verbatim into the filter. For example, ["A1","A2"] gives " app_id IN
			// ('A1','A2')".
			sbWhereExpr.append('\'').append(id).append('\'');
			if (i != finalFilterAppIds.size() - 1) {
				sbWhereExpr.append(',');
			}
		}

		sbWhereExpr.append(')');

		ds = ds.where(sbWhereExpr.toString());
		// queryDataBySQL creates a new node only when an id differs from the previous row's. This
		// ordering keeps rows of one cloud, app and entity next to each other.
		ds = ds.orderBy(new String[] { "cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num" });
		queryDataBySQL(ds, true, false);

		return true;
	}
	
	/**
	 * With one org or none there is nothing to batch, so it returns at once. Otherwise the orgs
	 * are split into batches, and each batch is loaded and merged on the shared pool.
	 */
	public void batchAddOrgsPermCache(Long userId, Set<String> hasLoadedOrgIds, String pageId) {
		if(orgIds.size() <= 1) return;
		Map<String, List<String>> batchAddNodeMap = getAddNodeMap();
		Map<String, String> batchAddParentMap = getAddParentMap();
		Map<String, String> ifControlMap = getIfSkipMap();
		
		try {
			int n = SqlUtil.getBatchCount(2, orgIds.size());
			// The latch is counted down in finally, so await returns even when a batch throws.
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
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
					}
				}));
			}
			// Await first so every batch has finished. Then get() rethrows the first batch
			// failure, wrapped in ExecutionException.
			countDownLatch.await();
			for (Future<Integer> future : futureList) {
				future.get();
			}
		} catch (Exception e) {
			logger.error("wrapDirectPerTreeAfterFirst countDownLatch error.", e);
			// Any batch failure or interruption surfaces as a single KDBizException with the text
			// from ConstantsHelper.getPartOk().
			throw new KDBizException(ConstantsHelper.getPartOk());
		}
	}
	
	/**
	 * Runs on a pool thread. For each org not yet in hasLoadedOrgIds, a fresh instance loads that
	 * org's permissions. The batch's added nodes and parents are then merged into that org's
	 * page-cache maps.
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
		// The key is per user and page, so concurrent pages of the same user do not block each
		// other.
		String lockKey = "bas/permissinon/UserFuncPermTreeUtil/wrapDirectPerTreeAfterFirst" + '/' + userId + '/' + pageId;
		Map<String, Set<String>> curNodeSetMap;
		Map<String, List<String>> curNodeMap;
		Map<String, String> curParentMap;
		for (int i = 0; i < orgIds.size(); i++) {
			String strCurOrgId = orgIds.get(i);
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
				new UserFuncPermTreeUtil(treeParaMap).loadUserPermFromDB(loadUPFromDBMap);
				DLock lock = DLock.create(lockKey);
				// hasLoadedOrgIds is shared by all batches, so additions to it are serialized.
				lock.lock();
				try {
					hasLoadedOrgIds.add(strCurOrgId);
				} finally {
					lock.unlock();
				}
			}
			
			// 合并各个组织的节点。
			DLock lockOfOrg = DLock.create(lockKey + '/' + strCurOrgId);
			// The per-org lock covers the whole read-merge-write. Without it, two batches merging
			// the same org could overwrite each other's cache entry.
			lockOfOrg.lock();
			try {
				String curNodeMapPgKey = "nodeMap$" + strCurOrgId;
				String curParentMapPgKey = "parentMap$" + strCurOrgId;
				curNodeMap = getTreeCacheNodeMap(permPageCacheUtil, curNodeMapPgKey, null);
				curParentMap = getTreeCacheParentMap(permPageCacheUtil, curParentMapPgKey, null);
				
				// Sets drop child ids that appear both in the batch deltas and in the cached map.
				curNodeSetMap = new HashMap<>(8);
				for (Map.Entry<String, List<String>> entry : batchAddNodeMap.entrySet()) {
					String key = entry.getKey();
					curNodeSetMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(entry.getValue());
				}
				for (Map.Entry<String, List<String>> entry : curNodeMap.entrySet()) {
					String key = entry.getKey();
					curNodeSetMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(entry.getValue());
				}
				// For a node present in both, the batch parent replaces the cached one.
				curParentMap.putAll(batchAddParentMap);
				
				permPageCacheUtil.putBigObject(curNodeMapPgKey, SerializationUtils.toJsonString(curNodeSetMap));
				permPageCacheUtil.putBigObject(curParentMapPgKey, SerializationUtils.toJsonString(curParentMap));
			} finally {
				lockOfOrg.unlock();
			}
		}
	}
	
	/**
	 * Each key must look like "entityId|entityNum@appId" with '|' before '@'. For example,
	 * "E1|bos_user@A1" gives id E1, number bos_user and app A1. Returns false without querying
	 * when the list is null or empty.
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
		int index = 0;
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
			// Each appId is a distinct map key, so this adds it to its own filter list exactly
			// once.
			extAppIds.add(appId);
			// The list grows across apps, so an entity is also checked against the run-mode lists
			// of apps handled earlier.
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
			int subIndex = 0;
			// One clause per app, such as " ( app_id in ('A1','X1') AND entd_id in( 'E1','E2' ))
			// ", joined by OR.
			for (String entityId : entityIds) {
				if (subIndex == 0) {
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
			if (index != appEntMap.size() - 1) {
				sbWhereExpr.append(" OR ");
			}
			index++;
		}
		
		String sbWhereExprStr = sbWhereExpr.toString();
		// An empty expression leaves the dataset unfiltered.
		if(StringUtils.isNotEmpty(sbWhereExprStr)) {
			ds = ds.where(sbWhereExpr.toString());
		}
		ds = ds.orderBy(new String[] { "cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num" });
		queryDataBySQL(ds, true, false);

		return true;
	}
	
	/**
	 * Returns an empty map when the page cache has nothing. A map read from the cache is marked
	 * with flag_hasLoadedFromCache so later steps can tell the two cases apart.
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
	
	private void queryDataBySQL(DataSet ds, boolean filterProductSetting, boolean isLoadRightTreeOp) {
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("ds", ds);
		paraMap.put("filterProductSetting", filterProductSetting);
		paraMap.put("isLoadRightTreeOp", isLoadRightTreeOp);
		queryDataBySQL(paraMap);
	}
	
	private void queryDataBySQL(Map<String, Object> paraMap) {
		
		DataSet ds = (DataSet) paraMap.get("ds");
		boolean isLoadRightTreeOp = (Boolean) paraMap.get("isLoadRightTreeOp");
		boolean filterProductSetting = (Boolean) paraMap.get("filterProductSetting");
		// Batch callers pass their own map. Otherwise it is read from the page cache.
		Map<String, String> ifControlMap = null == paraMap.get("ifControlMap") ? getIfSkipMap() : (Map<String, String>) paraMap.get("ifControlMap");
		
		Map<String, Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
		formShowOnTreeStatusParaMap.put("dimension", dimension);
		PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, ifControlMap);
		
		Map<Long, String> industryMap = IndustryHelper.getAllIndustryInfo();
		Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
		String newCloudId, preCloudId = "", newAppNodeId, preAppNodeId = "", newEntityName, newEntityId, preEntityId = "",
				permItemId, newPermItemId, prePermItemId = "";
		
		Map<String, String> permItemInfoMap = this.getPermItemInfoMap();
		
		//应用ID和分组的映射
		Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
		supplyGrayAppName(appIdNameMap);//补充灰度应用的名称
		
		
		// The blacklists are read once per instance and reused by later queries.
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
		
		boolean isEnableProductSetting = PermCommonUtil.isEnableProductSetting();
		// Rows are skipped in this order: entities marked "false" in ifControlMap,
		// standard-product blacklist entries when product setting applies, blacklisted clouds or
		// apps, blacklisted entities, and blacklisted permission items.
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
				
				// Each app's standard blacklist is cached for the rest of this instance's queries.
				List<String> entNumsBlackList = this.appAndEntNumsBlackMap.get(newAppId);
				if (null == entNumsBlackList) {
					entNumsBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(newAppId);
					this.appAndEntNumsBlackMap.put(newAppId, entNumsBlackList);
				}
				
				if (!CollectionUtils.isEmpty(entNumsBlackList) && entNumsBlackList.contains(newEntityNum)) {
					continue;
				}
			}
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
			if(!CollectionUtils.isEmpty(permissions) && permissions.contains(row.getString("permiteml_id"))) {
				continue;
			}
			
			// The "#cloud", "#app", "#entity" and "#permItem" suffixes keep ids of different
			// levels from colliding in the shared maps.
			newCloudId = realCloudId + "#cloud";
			if (!preCloudId.equals(newCloudId)) {
				
				List<String> cloudNodeIds = nodeMap.get("root#FIRST");
				if (cloudNodeIds == null) {
					cloudNodeIds = new ArrayList<String>();
				}
				String cloudName = row.getString("cloudl_name");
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
			
			// Extension-app rows are mapped to their original app. Rows are ordered by the raw
			// app_id, so the same app node can come back after another app. The contains checks
			// below stop it from being added twice.
			String tempNewAppId = extAppAndOrgnlAppRel.get(newAppId);
			if (StringUtils.isNotEmpty(tempNewAppId)) {
				newAppId = tempNewAppId;
			}
			newAppNodeId = newAppId + "#app";
			if (!preAppNodeId.equals(newAppNodeId)) {
				List<String> appNodeIds = nodeMap.get(preCloudId);
				if (appNodeIds == null) {
					appNodeIds = new ArrayList<String>();
				}
				String newAppName = appIdNameMap.get(newAppId);
				Long appIndustryId = row.getLong("app_industry");
				if (appIndustryId != null && appIndustryId != 0) {
					String industryName = industryMap.get(appIndustryId);
					if (StringUtils.isNotEmpty(industryName)) {
						newAppName += '（' + industryName + '）';
					}
				}
				if (!appNodeIds.contains(newAppNodeId)) {
					appNodeIds.add(newAppNodeId);
				}
				// The label looks like "name(appnum)", with an industry suffix in full-width
				// brackets when the app has a nonzero industry.
				appNodeNameMap.put(newAppNodeId, newAppName + '(' + row.getString("app_num") + ')');
				nodeMap.put(preCloudId, appNodeIds);

				addNodeMap.put(preCloudId, appNodeIds);

				nodeIdAndNameMap.put(newAppNodeId, newAppName);

				parentMap.put(newAppNodeId, preCloudId);

				addParentMap.put(newAppNodeId, preCloudId);

				preAppNodeId = newAppNodeId;
			}

			newEntityName = newEntityNum;
			StringBuilder newEntityIdSb = new StringBuilder();
			// For example, entd_id E1, number bos_user and app A1 give "E1|bos_user@A1#entity".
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

			permItemId = row.getString("permiteml_id");// 权限Id
			
			String permItemNum = row.getString("permitem_num");
			permItemInfoMap.put(permItemId, permItemNum);
			
			StringBuilder sbNewPermItemId = new StringBuilder();
			// Keyed by entity number, not entity id. For example, "bos_user|P1@A1#permItem".
			sbNewPermItemId
				.append(newEntityNum)
				.append('|')
				.append(permItemId)
				.append('@')
				.append(newAppId)
				.append("#permItem");
			newPermItemId = sbNewPermItemId.toString();
			
			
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
				
				// The display name is stored under the raw permission item id, not under the node
				// id built above.
				nodeIdAndNameMap.put(permItemId, newPermItemName);

				updateParent(newPermItemId, preEntityId);

				addNodeMap.put(preEntityId, permItemIds);

				addParentMap.put(newPermItemId, preEntityId);
				prePermItemId = newPermItemId;
				
				// Only the direct-assignment scene with a current org and a non-empty org list
				// collects app, entity and permission item keys into funcPermSet.
				if(isDirectAssignPermScene() && null != this.orgId && !this.orgIds.isEmpty()){
					StringBuilder sb = jointAppIdEntNumPermItemId(newEntityNum, newAppId, permItemId);
					this.funcPermSet.add(sb.toString());
				}
			}
		}
		
		//设置权限项编码
		this.updatePermItemInfoMap(permItemInfoMap);
	}
}
