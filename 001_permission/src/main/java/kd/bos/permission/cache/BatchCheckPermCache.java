/*
 * Works out, for each permission item of a form's entity, whether a user holds it, and caches the
 * answers as JSON maps keyed by user, app, form and optionally two dimension ids. Callers come in
 * through getCache4UserHasPermItems, getMultiPermItemInfos or the checkMultiPermItemInfos
 * overloads. On a cache miss the work goes to getHasPermItems. That method can return early
 * through preCheckPerm or through the administrator handling in preCheckAdminPerm. Otherwise it
 * runs forbidden-permission queries first and grant queries second, on one shared fixed pool of
 * eight threads. Worker tasks write into concurrent sets, which the calling thread reads after
 * waiting on the futures it submitted.
 */
package kd.bos.permission.cache;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class BatchCheckPermCache {
	private static Log logger = LogFactory.getLog(BatchCheckPermCache.class);
	
	/**
	 * Shared by every call of getHasPermItems. Each call submits up to two forbidden-permission
	 * tasks and then up to four grant tasks, so concurrent callers queue for the same eight
	 * threads.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("BatchCheckPermCache_CachedThreadPool", 8);

	/**
	 * Admin-type code passed to isAdminUser so getHasPermItems can recognize the super
	 * administrator.
	 */
	private static final String ADMINTYPE_SUPERADMIN = "10";

	private static final String SPLIT = "_";

	public static final String BILLFORMVIEW = "1";
	
	public static final String LISTFORMVIEW = "2";
	
	/**
	 * 合并dimOrgId和assistOrgId作为dimOrgId去做缓存
	 * @param isList
	 * @param userId
	 * @param dimId
	 * @param assistDimId
	 * @param appId
	 * @param formNum
	 * @return
	 */
	public static String buildCacheKey(boolean isList, long userId, long dimId, long assistDimId, String appId,
			String formNum) {
		// The entity's permission control type decides whether the dimension ids become part of
		// the key.
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
		PermissionControlType permissionControlType = EntityMetadataCache.getPermissionControlType(entityNum);
		String dimension = permissionControlType.getDimension();
		// The short key is returned for list views, when both dimension ids are zero, or when the
		// entity has no dimension (DIM_NULL or empty).
		if (isList || ((dimId == 0) && (assistDimId == 0)) || ("DIM_NULL".equals(dimension))
				|| (StringUtils.isEmpty(dimension))) {
			return userId + "_" + appId + "_" + formNum;
		}

		// 增加判断dimId/assistOrgId是否有相应的orgViewType，避免管理单元
		if ("DIM_ORG".equals(dimension)) {
			// For org dimensions, a dimension id is set to zero when that org lacks the function
			// the entity needs for the main ("1") or assist ("2") org.
			String dimOrgViewType = PermCommonUtil.getPermOrgFuncId(entityNum, "1");
			String assistDimOrgViewType = PermCommonUtil.getPermOrgFuncId(entityNum, "2");
			if (!OrgUnitServiceHelper.checkOrgFunction(dimId, dimOrgViewType)) {
				dimId = 0L;
			}
			if (!OrgUnitServiceHelper.checkOrgFunction(assistDimId, assistDimOrgViewType)) {
				assistDimId = 0L;
			}
		}

		// Example: user 100, app a, form f, dims 5 and 7, where only 5 passes the function check,
		// gives 100_a_f_5_0. If neither passes, the key ends in _0_0, which callers treat as no
		// permission at all.
		return userId + "_" + appId + "_" + formNum + "_" + dimId + "_" + assistDimId;
	}
	
	public static Map<String, Boolean> getMultiPermItemInfos(final long pUserId, final String pAppId, final String pFormNum) {
		
		String entityNum = ""; // entityNum(formNum)
		String realAppId = "";
		// A failure to resolve either the entity or the real app id is logged and answered with an
		// empty map instead of an exception.
		try {
		    entityNum = FormMetadataCache.getFormConfig(pFormNum).getEntityTypeId();
		} catch (Exception e) {
			logger.error(e);
			return new HashMap<>(8);
		}
		try {
		    realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
		} catch (Exception e) {
			logger.error(e);
			return new HashMap<>(8);
		}
		
		// The derived check app, not the caller's app id, goes into the cache key and into the
		// database lookup.
		String checkPermAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum);
		
		Map<String, Boolean> result = new HashMap<>(8);
		
		String cacheType = CacheMrg.getType4UserHasPermItems();
		// 动态权限不支持viewIdentityId，userHasPermItems传0
		long dimId = 0L;
		long assistDimId = 0L;
		// checkMultiPermItemInfos走这个方法，只需要考虑多实体管控的权限点校验
		boolean isList = true;
		// Because isList is true, this is the short user_app_form key, built here from the entity
		// number.
		String cacheKey = buildCacheKey(isList, pUserId, dimId, assistDimId, checkPermAppId, entityNum);
		// A key containing _0_0 is answered with every permission item of the entity set to FALSE,
		// and nothing is read from or written to the cache.
		if (cacheKey.contains("_0_0")) {
			Set<String> permItemIds = new HashSet<String>(EntityMetadataCache.getPermissionItems(entityNum));
			for (String permItemId : permItemIds) {
				result.put(permItemId, Boolean.FALSE);
			}
			logger.info("neither dim nor assistDim own the correct orgViewType. So it doesn't have perm :" + result.keySet());
		    return result;
		}
		
		// On a cache hit the JSON map is parsed back. On a miss the map is computed by
		// loadFromDB4UserHasPermItems and stored, so later calls with the same key skip the
		// queries.
		String cache = CacheMrg.getCache(cacheType, cacheKey);
		if (StringUtils.isNotEmpty(cache)) {
			result = SerializationUtils.fromJsonString(cache, Map.class);
		}else {
			result = loadFromDB4UserHasPermItems(isList, pUserId, dimId, assistDimId, checkPermAppId, pFormNum);
			CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(result));
		}
		return result;
	}

	/**
	 * 汇总原应用、发布应用及菜单所在应用，逐个校验权限点
	 * @param pUserId
	 * @param pFormNum
	 * @param pPermItems
	 * @return
	 */
	public static Map<String, Boolean> checkMultiPermItemInfos(final long pUserId, final String pFormNum, final Set<String> pPermItems) {
		Map<String, Boolean> result = new HashMap<String, Boolean>(8);
		if (null == pPermItems || (pPermItems.isEmpty())) {
			return result;
		}
		
		// Candidate apps are collected in a set, so an app reached by several routes is checked
		// only once.
		Set<String> allCheckPermAppIds = new HashSet<>(8); // allCheckPermAppIds带有发布应用
		String entityNum = ""; // entityNum(formNum)
	    try {
	    	// If the form's entity cannot be resolved, every requested item is answered FALSE.
	    	entityNum = FormMetadataCache.getFormConfig(pFormNum).getEntityTypeId();
		} catch (Exception e) {
			logger.error(e);
			for (String permItemId : pPermItems) {
				 result.put(permItemId, Boolean.FALSE);
			}
			return result;
		}
		
		// originalAppId
	    Map<String,String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();
	    // The form's own app id is translated through the extension-to-original app relation
	    // before it is checked.
	    String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
	    originalAppId = extAppOrgnlAppMap.get(originalAppId);
		allCheckPermAppIds.add(originalAppId);
		
		// publishAppId
		PermissionControlType permissionControlType = EntityMetadataCache.getPermissionControlType(entityNum);
		// Every app the entity is published to is also a candidate.
		List<String> publishAppIds = permissionControlType.getPublishApps();
		if (null != publishAppIds && (!publishAppIds.isEmpty())) {
			allCheckPermAppIds.addAll(publishAppIds);
		}
		
		// menuRuntimeAppId
		StringBuilder queryMenuSql = new StringBuilder("select app.fid appid ").append(" from t_meta_menuruntime mr ")
				.append(" inner join t_meta_bizapp app on(app.fnumber = mr.fappid) ").append(" where fformid = ? ");
		// Each app whose runtime menu contains this form id adds a candidate, joining the menu's
		// app number to the app's id.
		Set<String> menuAppIds = DB.query(DBRoute.meta, queryMenuSql.toString(), new Object[] { pFormNum },
				new ResultSetHandler<Set<String>>() {

					@Override
					public Set<String> handle(ResultSet rs) throws SQLException {
						Set<String> set = new HashSet<>(8);
						while (rs.next()) {
							String appId = rs.getString("appid");
							set.add(appId);
						}
						return set;
					}
		});
		allCheckPermAppIds.addAll(menuAppIds);
		
		// hasSetPermItemFlag records whether any app has answered an item yet. Meanwhile result
		// starts at TRUE for every requested item.
		Map<String, Boolean> hasSetPermItemFlag = new HashMap<>(32);
		
		for (String permItemId : pPermItems) {
			result.put(permItemId, Boolean.TRUE);
			hasSetPermItemFlag.put(permItemId, Boolean.FALSE);
		}
		for (String checkPermAppId : allCheckPermAppIds) {
			// The entity number is passed where getMultiPermItemInfos expects a form number.
			Map<String, Boolean> multiResult = BatchCheckPermCache.getMultiPermItemInfos(pUserId, checkPermAppId, entityNum);
			// A null answer from one app is logged and that app is skipped, and the remaining apps
			// still decide.
			if (null == multiResult) {
				try {
					logger.info(new StringBuilder("BatchCheckPermCache.checkMultiPermItemInfos return null:")
					.append("pUserId:").append(pUserId).append(", checkPermAppId:").append(checkPermAppId)
					.append(", entityNum: ").append(entityNum).toString());
				} catch (Exception e) {
					logger.error(e);
				}
			    continue;
			}
			Iterator<Map.Entry<String, Boolean>> iterator = multiResult.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Boolean> entry = iterator.next();
				String tempPermItemId = entry.getKey();
				Boolean hasPermFlag = entry.getValue();
				if (!pPermItems.contains(tempPermItemId)) {
					// 返回的有权限点不在需要判断的权限点集合内，直接不处理
					continue;
				}
				// 若hasSetFlag为Boolean.FALSE,则说明该权限点尚未被任何应用的结果赋值
				// 若hasSetFlag为Boolean.TRUE,则说明该权限点已被前面的应用赋值，仅有权限时才覆盖
				Boolean hasSetFlag = hasSetPermItemFlag.get(tempPermItemId);
				// Merge rule: a TRUE from any app wins, and a FALSE is written only by the first
				// app that answers the item. Example: for items {X,Y}, app1 gives X FALSE and app2
				// gives X TRUE, so X ends TRUE. Y, answered by no app, keeps its starting TRUE.
				if (Boolean.TRUE.equals(hasPermFlag)) {
					result.put(tempPermItemId, Boolean.TRUE);
					hasSetPermItemFlag.put(tempPermItemId, Boolean.TRUE);
				} else if (Boolean.FALSE.equals(hasSetFlag)) {
					// 第一次判断且返回值为FALSE.执行赋值put
				    result.put(tempPermItemId, hasPermFlag);
					hasSetPermItemFlag.put(tempPermItemId, Boolean.TRUE);
				}
			}
		}
		return result;
	}
	
	/**
	 * Checks the requested items against one app. A null or empty answer makes every requested
	 * item FALSE. Otherwise each item starts TRUE and is overwritten by the app's answer. Example:
	 * request {X,Y} with answer {X:FALSE, Z:TRUE} drops Z and gives X FALSE and Y TRUE.
	 */
	public static Map<String, Boolean> checkMultiPermItemInfos(final long pUserId, final String pAppId, final String pFormNum, Set<String> pPermItems) {
		Map<String, Boolean> result = new HashMap<String, Boolean>(8);
		if (null == pPermItems || (pPermItems.isEmpty())) {
			return result;
		}
		
		// 设置初始值为TRUE
		Map<String, Boolean> multiResult = BatchCheckPermCache.getMultiPermItemInfos(pUserId, pAppId, pFormNum);
		boolean emptyCheckPermResult = (null == multiResult || (multiResult.isEmpty()));
		if (emptyCheckPermResult) {
			multiResult = new HashMap<>(8);
		}
		for (String permItemId : pPermItems) {
			if (emptyCheckPermResult) {
				result.put(permItemId, Boolean.FALSE);
			} else {
				result.put(permItemId, Boolean.TRUE);
			}
		}
		
		// Entries for items that were not requested are removed from the answer map itself before
		// putAll, so only requested items reach the result.
		Iterator<Map.Entry<String, Boolean>> iterator = multiResult.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Boolean> entry = iterator.next();
			String tempPermItemId = entry.getKey();
			if (!pPermItems.contains(tempPermItemId)) {
				// 返回的有权限点不在需要判断的权限点集合内，直接不处理
				iterator.remove();
			}
		}
		
		result.putAll(multiResult);
		return result;
	}

	/**
	 * Builds the paramMap the seven-argument overload expects: the extension/original app relation
	 * and an app-id-by-form map, both computed from empty entity collections. It then delegates.
	 */
	@Deprecated
	public static Map<String, Boolean> getCache4UserHasPermItems(final boolean isList, final long userId, final long dimId, final long assistDimId, final String appId, final String formNum) {
		// 获取AppId-EntityNum映射关系
    	Set<String> entityNumSet = new HashSet<>(1);
    	Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(entityNumSet);
    	// 返回入参map
    	Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
    	List<String> entityNumList = new ArrayList<>(1);
    	extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNumList);
    	extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		// 缓存MAP，key：formNum，value：appId
    	Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		// 构造paramMap
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		return getCache4UserHasPermItems(isList, userId, dimId, assistDimId, appId, formNum, paramMap);
	}
	
	/**
	 * Returns an empty map, without touching the cache, when hiding buttons without permission is
	 * switched off. Otherwise it follows the same key, _0_0 and cache-or-load steps as
	 * getMultiPermItemInfos, but with the caller's isList and dimension ids, and with paramMap
	 * passed to getCheckPermAppId.
	 */
	public static Map<String, Boolean> getCache4UserHasPermItems(final boolean isList, final long userId, final long dimId, final long assistDimId, final String appId, final String formNum, final Map<String, Object> paramMap) {
		Map<String, Boolean> result;
		
		// 仅在开启隐藏无权限按钮设置项情况下走批量接口获取有权限的权限点缓存
	    boolean enableNoPermBtnHide = PermCommonUtil.isEnableNoPermBtnHide();
	    if(!enableNoPermBtnHide){
	    	return new HashMap<>(8);
	    }
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
		String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		String checkPermAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum, paramMap);
		result = new HashMap<>(8);
		String cacheType = CacheMrg.getType4UserHasPermItems();
		String cacheKey = buildCacheKey(isList, userId, dimId, assistDimId, checkPermAppId, entityNum);
		// A long key ends in _0_0 when the entity uses org dimensions and neither org passed the
		// function check in buildCacheKey.
		if (cacheKey.contains("_0_0")) {
			Set<String> permItemIds = new HashSet<String>(EntityMetadataCache.getPermissionItems(entityNum));
			for (String permItemId : permItemIds) {
				result.put(permItemId, Boolean.FALSE);
			}
			logger.info("neither dim nor assistDim own the correct orgViewType. So it doesn't have perm :" + result.keySet());
		    return result;
		}
		String cache = CacheMrg.getCache(cacheType, cacheKey);
		if (StringUtils.isNotEmpty(cache)) {
			result = SerializationUtils.fromJsonString(cache, Map.class);
		}else {
			result = loadFromDB4UserHasPermItems(isList, userId, dimId, assistDimId, checkPermAppId, formNum);
			CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(result));
		}
		return result;
	}
	
	// 暂不支持
	public static Map<String, Boolean> getCache4UserHasPermBtns(final boolean isList,final long userId, final long dimId, final long assistDimId, final String appId, final String formNum) {
		// Returns a new empty map whatever the arguments.
		Map<String, Boolean> result = new HashMap<>(8);
		return result;
	}
	
	/**
	 * Only the user, app and form reach getHasPermItems. isList and the dimension ids shape the
	 * cache key alone, so keys that differ only by dimension hold the same computed map.
	 */
	private static Map<String, Boolean> loadFromDB4UserHasPermItems(final boolean isList, final long userId, final long dimId, final long assistDimId, final String appId, final String formNum) {
		Map<String, Boolean> result = null;
		result = getHasPermItems(userId, appId, formNum);
		return result;
	}
	
	/**
	 * Stores a map as JSON under the given type and key, the same encoding the readers in this
	 * class parse with fromJsonString.
	 */
	public static void putCache(String cacheType, String cacheKey, Map<String, Boolean> value) {
		String jsonString = SerializationUtils.toJsonString(value);
		CacheMrg.putCache(cacheType, cacheKey, jsonString);
	}
	
	/**
	 * 预检查
	 * 
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @param permItemIds
	 * @return
	 */
	private static Map<String, Boolean> preCheckPerm(final long userId, final String appId, final String entityNum,
			Set<String> permItemIds) {
		// Returns a map only when no per-item check is needed. A null return tells getHasPermItems
		// to continue with the admin and role checks.
		Map<String, Boolean> result = new HashMap<String, Boolean>(8);
		
		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
		// Entities without function control, or with no bound items, grant every item.
		if (!permControl.isControlFunction() || CollectionUtils.isEmpty(permItemIds)) {
			logger.info("entity: " + entityNum + " needn't check permission or it doesn't bind any permission item.");
			for (String permItemId : permItemIds) {
				result.put(permItemId, Boolean.TRUE);
			}
			return result;
		}

		// 超级管理员 或 实体适用于所有用户
		if (SuperUserCache.isSuperUser(userId) || PermCommonUtil.checkPermInAllUserApp(appId, entityNum)) {
			for (String permItemId : permItemIds) {
				result.put(permItemId, Boolean.TRUE);
			}
			logger.info("user: " + userId + " is superUser or current entity: " + entityNum + " is in allUserApp.");
			return result;
		}

		// 内置用户拥有【管理员类型】和【管理范围】的全部权限
		if(PermCommonUtil.isCosmicUser(userId) && (entityNum.equals("perm_admintype") 
				|| entityNum.equals("perm_adminscheme"))) {
			for (String permItemId : permItemIds) {
				result.put(permItemId, Boolean.TRUE);
			}
			return result;
		}
		
		return null;
	}
	
	/**
	 * Fills result for an administrator. Items the admin holds become TRUE and are removed from
	 * permItems, and every item still in permItems afterwards becomes FALSE. Both permItems and
	 * result are changed for the caller, and infoMessage collects log lines.
	 */
	private static void preCheckAdminPerm(final long adminId, final String appId, final String entityNum,
			Set<String> permItems, Map<String, Boolean> result, StringBuilder infoMessage) {
		AdminType adminType = PermissionServiceHelper.getAdminType(adminId);
		boolean hasAllCurEntPerm = false;
		// 未启用旧版管理员
		if (!PermCommonUtil.hasEnableOldAdmin()) {
			// 获取用户的所有管理组
			String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
			if (StringUtils.isNotEmpty(adminInfoStr) && (!"{}".equals(adminInfoStr))) {
				Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
				Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
				// Each group climbs its parent chain while level is above 1 until an ancestor has
				// entity admin permissions, and the permissions are then read for the ancestor
				// that was found.
				for (Long adminGroupId : adminGroupIds) {
					int entityAdminGroupPermNum = 0;
					DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId,
							"perm_admingroup", "id, parent, level");
					long currentGroupId = adminGroupId;
					long level = adminGroup.getLong("level");
					long parent = adminGroup.getLong("parent.id");
					// Example: a group at level 3 with no entity permissions, whose level 2 parent
					// has some, stops the loop at the parent, and the parent's permissions are
					// used. A group at level 1 never enters the loop, so its count stays 0.
					while (level > 1) {
						entityAdminGroupPermNum = AdminPermCache.countEntityAdminGroupPerm(currentGroupId);
						if (entityAdminGroupPermNum != 0) {
							// 跳出循环
							break;
						}
						adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup",
								"id, parent, level");
						currentGroupId = parent;
						level = adminGroup.getLong("level");
						parent = adminGroup.getLong("parent.id");
					}
					// A group with no such ancestor falls back to the admin-scheme check, on the
					// items that are still unresolved.
					if (entityAdminGroupPermNum != 0) {
						Set<String> adminGroupPerm = AdminPermCache.getEntityAdminPerm(currentGroupId, appId, entityNum);
						for (String permItemId : adminGroupPerm) {
							result.put(permItemId, Boolean.TRUE);
							permItems.remove(permItemId);
						}
						String info = "user: " + adminId + " has admin perm from adminGroup: " + adminGroupPerm;
						infoMessage.append(info).append("\r\n");
					} else {
						Set<String> hasPermItemIds = AdminSchemeHelper.batchCheckVirtualAdminPerm(adminType, appId,
								entityNum, permItems);
						for (String permItemId : hasPermItemIds) {
							result.put(permItemId, Boolean.TRUE);
						}
						permItems.removeAll(hasPermItemIds);
					}
				}
			}
		} else {
			// 虚拟管理员 （从管理员方案中获取到对应的应用和实体）
			Set<String> hasPermItemIds = AdminSchemeHelper.batchCheckVirtualAdminPerm(adminType, appId, entityNum,
					permItems);
			for (String permItemId : hasPermItemIds) {
				result.put(permItemId, Boolean.TRUE);
			}
			permItems.removeAll(hasPermItemIds);
		}
		// Whatever neither groups nor schemes granted is denied here. Later steps in
		// getHasPermItems may still overwrite these FALSE values with TRUE from role or direct
		// grants.
		for (String permItemId : permItems) {
			result.put(permItemId, Boolean.FALSE);
		}
		String info = "user: " + adminId + " is admin and has current entity's all permission.";
		infoMessage.append(info).append("\r\n");
	}

	/**
	 * Computes the full item-to-flag map for one user, app and form. It checks the arguments,
	 * takes the preCheckPerm shortcut, handles admins, then collects forbidden and granted items
	 * from parallel queries. Returns null for a blank form number or app id, or for a zero user
	 * id.
	 */
	private static Map<String, Boolean> getHasPermItems(final long userId, final String appId, final String formNum) {
		// 处理错误参数
		if (StringUtils.isEmpty(formNum)) {
			logger.info("formNum is null.");
			return null;
		}
		if (userId == 0L) {
			logger.info("userId is null or userId is 0.");
			return null;
		}
		if (StringUtils.isEmpty(appId)) {
			logger.info("appId is null.");
			return null;
		}

		Map<String, Boolean> result = new HashMap<String, Boolean>(8);

		// 获取实体
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
		// 权限点集合
		Set<String> permItems = new HashSet<String>(EntityMetadataCache.getPermissionItems(entityNum));
		// 提前做是否需要鉴权判断
		Map<String, Boolean> preCheckMap = preCheckPerm(userId, appId, entityNum, permItems);
		if (preCheckMap != null) {
			return preCheckMap;
		}

		// All later queries use the check app derived from appId for this entity.
		String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

		StringBuilder infoMessage = new StringBuilder();
		// 管理员
		if (PermissionServiceHelper.isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
			preCheckAdminPerm(userId, checkPermAppId, entityNum, permItems, result, infoMessage);
			// 超级管理员且不允许操作业务数据
			if (PermissionServiceHelper.isAdminUser(userId, ADMINTYPE_SUPERADMIN) && !AdminUtil.isAllowAdminBizOperate()) {
				int size = permItems.size();
				Set<String> hasAdminPermIds = new HashSet<>(8);
				Set<String> hasNotAdminPermIds = new HashSet<>(size);
				// Items already TRUE in result are removed from permItems. Those left are denied,
				// and the method returns without running any role query.
				permItems.removeIf(permItemId -> {
					for (Map.Entry<String, Boolean> entry : result.entrySet()) {
						String curPermItemId = entry.getKey();
						if (StringUtils.isEmpty(curPermItemId)) {
							continue;
						}
						Boolean hasPerm = entry.getValue();
						if (Boolean.TRUE.equals(hasPerm)&&(curPermItemId.equals(permItemId))){
							hasAdminPermIds.add(permItemId);
							return true;
						}
					}
					return false;
				});

				for (String permItemId : permItems) {
					result.put(permItemId, Boolean.FALSE);
					hasNotAdminPermIds.add(permItemId);
				}
				String info = "user: " + userId + "is superAdmin and doesn't allow to operate biz. hasAdminPerm: "
						+ hasAdminPermIds.toString() + " doesn't have adminPerm: " + hasNotAdminPermIds.toString();
				infoMessage.append(info).append("\r\n");
				logger.info(infoMessage.toString());
				return result;
			}
		}

		// 没有权限点或已经都设置好为ADMIN权限，返回结果集
		if (permItems.isEmpty()) {
			logger.info(infoMessage.toString());
			return result;
		}

		// 如果开启单业务角色
		boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
		String bizRoleId = null;
		if (isSingleBizRole) {
			// An empty selected role with single business role mode on denies every remaining
			// item.
			bizRoleId = UserBizRoleCache.getSelBizRole(userId);
			if ("".equals(bizRoleId)) {
				for (String permItemId : permItems) {
					result.put(permItemId, Boolean.FALSE);
				}
				String info = "single bizrole is enable and user: " + userId + " doesn't have any default bizrole.";
				infoMessage.append(info).append("\r\n");
				logger.info(infoMessage.toString());
				return result;
			}
		}

		// Copied to a final local so the anonymous tasks can read it.
		final String finalBizRoleId = bizRoleId;

		// 是否开启校验生效时间
		final boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

		// 这是禁止的权限集合
		Set<String> forbidPermItemIdSet = new ConcurrentHashSet<String>(8);
		// 这是已经设置了的权限集合
		Set<String> assignedPermItemIdSet = new ConcurrentHashSet<String>(8);
		// params fills the three placeholders of a single-table query. params2 repeats them for
		// the two halves of each union query.
		Object[] params = new Object[] { userId, checkPermAppId, entityNum }; // 直接
		Object[] params2 = new Object[] { userId, checkPermAppId, entityNum, userId, checkPermAppId, entityNum }; // 业务角色

		// 查询直接禁止
		Future<Void> directDisPerm = null;
		// The direct forbidden query runs only when single business role mode is off. In that mode
		// only the selected role's forbidden items are queried.
		if (!isSingleBizRole) {
			Callable<Void> queryDirectDisPerm = new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					StringBuilder sql = new StringBuilder();
					sql.append("select dp.fpermitemid as permitem ").append("from t_perm_disfunperm dp ")
							.append("where dp.fuserid = ? and dp.fbizappid = ? and dp.fentitytypeid = ? ");
					DB.query(DBRoute.basedata, sql.toString(), params, r -> {
						Set<String> list = new HashSet<String>(8);
						while (r.next()) {
							list.add(r.getString("permitem"));
						}
						forbidPermItemIdSet.addAll(list);
						String info = "user: " + userId + " has disPerm in directDisPerm: " + list;
						infoMessage.append(info).append("\r\n");
						return Boolean.TRUE;
					});

					return null;
				}

			};
			directDisPerm = pool.submit(queryDirectDisPerm);
		}
		// 查询角色中设置禁止的功能
		Callable<Void> queryBizRoleDisPerm = new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				StringBuilder sql = new StringBuilder();

				sql.append("select bdp.fpermitemid as permitem ").append("from t_perm_bizroledisperm bdp ")
						.append("join t_perm_userbizrole ub on bdp.fid = ub.fbizroleid ")
						.append("where ub.fuserid = ? and bdp.fbizappid = ? and bdp.fentitytypeid = ? ");
				if (isSingleBizRole) {
					// The role id is appended to the SQL text rather than bound as a parameter, so
					// params2 keeps six values in both modes.
					sql.append(" and ub.fbizroleid = ").append(finalBizRoleId);
				}
				// The validity window applies only to the user-role half of the union. The
				// user-group half has no time filter.
				if (enableValidateTime) {
					sql.append(
							" and (now() between ub.fstarttime and ub.fendtime or (ub.fstarttime is null and  ub.fendtime is null) or ")
							.append(" (now() >= ub.fstarttime and ub.fendtime is null) or (ub.fstarttime is null and now() <=  ub.fendtime )) ");
				}
				sql.append(" union select bdp.fpermitemid as permitem ").append("from t_perm_bizroledisperm bdp ")
						.append("join t_perm_usrgrpbizrole ugb on (bdp.fid = ugb.fbizroleid) ")
						.append("join t_sec_usergroupstaff ugs on (ugs.fusergroupid=ugb.fusrgrpid) ")
						.append("where ugs.fuserid = ? and bdp.fbizappid = ? and bdp.fentitytypeid = ? ");
				if (isSingleBizRole) {
					sql.append(" and ugb.fbizroleid = ").append(finalBizRoleId);
				}
				DB.query(DBRoute.basedata, sql.toString(), params2, r -> {
					Set<String> list = new HashSet<String>(8);
					while (r.next()) {
						list.add(r.getString("permitem"));
					}
					forbidPermItemIdSet.addAll(list);
					String info = "user: " + userId + " has disPerm in bizroleDisPerm: " + list;
					infoMessage.append(info).append("\r\n");
					return Boolean.TRUE;
				});

				return null;
			}
		};

		// 提交任务
		Future<Void> bizRoleDisPerm = pool.submit(queryBizRoleDisPerm);

		// The forbidden sets must be complete before the difference below. A failure here is
		// rethrown as IllegalStateException rather than producing a partial answer.
		try {
			if (!isSingleBizRole) {
				directDisPerm.get();// 阻塞
			}
			bizRoleDisPerm.get();// 阻塞
		} catch (Exception e) {
			logger.info("PreOpenPagePermission: " + e.getMessage());
			throw new IllegalStateException("PreOpenPagePermission: query of forbidden permissions failed.", e);
		}

		// permItems中排除掉forbidPermItemIdSet中有的权限点，得到真正的剩下需要判断的权限点集合
		Sets.SetView<String> excludeForbidSet = Sets.difference(permItems, forbidPermItemIdSet);
		// When every remaining item is forbidden, the result is returned as built so far, so
		// forbidden items have entries only if the admin step wrote them.
		if (CollectionUtils.isEmpty(excludeForbidSet)) {
			logger.info(infoMessage.toString());
			return result;
		}

		// 查询直接
		Future<Void> directPerm = null;
		Future<Void> rolePerm = null;
		if (!isSingleBizRole) {
			Callable<Void> queryDirectPerm = new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					StringBuilder sql = new StringBuilder();
					sql.append("select fpermitemid as permitem");
					sql.append(" from t_perm_userpermdetail");
					// Only rows with a positive dimension id count as direct grants.
					sql.append(" where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fdimid > 0 ");
					DB.query(DBRoute.basedata, sql.toString(), params, r -> {
						Set<String> list = new HashSet<String>(8);
						while (r.next()) {
							list.add(r.getString("permitem"));
						}
						assignedPermItemIdSet.addAll(list);
						String info = "user: " + userId + " has perm in directPerm: " + list;
						infoMessage.append(info).append("\r\n");
						return Boolean.TRUE;
					});

					return null;
				}

			};

			// 假如开启单业务角色，不需要查直接和通过角色配置的
			directPerm = pool.submit(queryDirectPerm);
			
			// 通过角色配置的直接权限集合
			Callable<Void> queryRolePerm = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The role lookup is delegated to PermRoleHelper, with flags selecting which
					// tables it consults. A missing or empty permItemIdSet adds nothing.
					Map<String, Object> commParam = new HashMap<>(8);
					commParam.put("queryType", "getPermItemIdSet");
					commParam.put("userId", userId);
					commParam.put("appId", checkPermAppId);
					commParam.put("entityNum", entityNum);
					commParam.put("enable", "1"); // 角色启用禁用
					commParam.put("selectTSecUserGroupStaff", "1");
					commParam.put("selectTPermRolePermDetail", "1");
					commParam.put("selectTPermRole", "1");
					Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
					if (CollectionUtils.isEmpty(commRoleInfoMap)) {
						return null;
					} else {
						Set<String> comPermItemIdSet = (Set<String>) commRoleInfoMap.get("permItemIdSet");
						if (CollectionUtils.isEmpty(comPermItemIdSet)) {
							return null;
						}
						assignedPermItemIdSet.addAll(comPermItemIdSet);
						String info = "user: " + userId + " has perm in rolePerm: " + comPermItemIdSet;
						infoMessage.append(info).append("\r\n");
					}
					return null;
				}
			};
			rolePerm = pool.submit(queryRolePerm);
		}

		// 查询角色的权限点
		Callable<Void> queryBizroleFuncPerm = new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				StringBuilder sql = new StringBuilder();

				sql.append("select bp.fpermitemid as permitem ").append("from t_perm_userbizrole ub ")
						.append("join t_perm_bizroleperm bp on bp.fid = ub.fbizroleid ")
						.append("where ub.fuserid = ? and bp.fbizappid = ? and bp.fentitytypeid = ? ");

				// 单业务角色
				if (isSingleBizRole) {
					sql.append(" and ub.fbizroleid = ").append(finalBizRoleId);
				}
				// 校验生效时间
				if (enableValidateTime) {
					sql.append(
							" and (now() between ub.fstarttime and ub.fendtime or (ub.fstarttime is null and  ub.fendtime is null) or ")
							.append(" (now() >= ub.fstarttime and ub.fendtime is null) or (ub.fstarttime is null and now() <=  ub.fendtime )) ");
				}

				sql.append(" union select bp.fpermitemid as permitem ").append("from t_perm_bizroleperm bp ")
						.append("join t_perm_usrgrpbizrole ugb on (bp.fid = ugb.fbizroleid) ")
						.append("join t_sec_usergroupstaff ugs on (ugs.fusergroupid=ugb.fusrgrpid) ")
						.append("where ugs.fuserid = ? and bp.fbizappid = ? and bp.fentitytypeid = ? ");
				if (isSingleBizRole) {
					sql.append(" and ugb.fbizroleid = ").append(finalBizRoleId);
				}
				DB.query(DBRoute.basedata, sql.toString(), params2, r -> {
					Set<String> list = new HashSet<String>(8);
					while (r.next()) {
						list.add(r.getString("permitem"));
					}
					assignedPermItemIdSet.addAll(list);
					String info = "user: " + userId + " has perm in bizroleFuncPerm: " + list;
					infoMessage.append(info).append("\r\n");
					return Boolean.TRUE;
				});
				return null;
			}

		};
		// 提交任务
		Future<Void> bizRoleFuncPerm = pool.submit(queryBizroleFuncPerm);
		
		// 查询角色主子角色里面的权限点
		Callable<Void> queryBizroleHasRolePerm = new Callable<Void>() {
	
					@Override
					public Void call() throws Exception {
						// Collects grants through roles composed into the user's business roles,
						// limited to enabled roles.
						StringBuilder sql = new StringBuilder("select rpd.fpermitemid as permitem ")
								.append("from t_perm_userbizrole ub ")
								.append("join t_perm_bizrolecomrole bc on bc.fid = ub.fbizroleid ")
								.append("join t_perm_role r on bc.froleid = r.fid ")
								.append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
								.append("where r.fenable = '1' ")
								.append("and ub.fuserid = ? and rpd.fbizappid = ? and rpd.fentitytypeid = ? ");
						// 单业务角色
						if (isSingleBizRole) {
							sql.append(" and ub.fbizroleid = ").append(finalBizRoleId);
						}
						// 校验生效时间
						if (enableValidateTime) {
							sql.append(
									" and (now() between ub.fstarttime and ub.fendtime or (ub.fstarttime is null and  ub.fendtime is null) or ")
									.append(" (now() >= ub.fstarttime and ub.fendtime is null) or (ub.fstarttime is null and now() <=  ub.fendtime )) ");
						}

						sql.append(" union select rpd.fpermitemid as permitem ").append("from t_perm_bizrolecomrole bc ")
								.append("join t_perm_usrgrpbizrole ugb on bc.fid = ugb.fbizroleid ")
								.append("join t_sec_usergroupstaff ugs on (ugs.fusergroupid=ugb.fusrgrpid) ")
								.append("join t_perm_role r on bc.froleid = r.fid ")
								.append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
								.append("where r.fenable = '1' ")
								.append("and ugs.fuserid = ? and rpd.fbizappid = ? and rpd.fentitytypeid = ? ");
						if (isSingleBizRole) {
							sql.append(" and ugb.fbizroleid = ").append(finalBizRoleId);
						}
						DB.query(DBRoute.basedata, sql.toString(), params2, r -> {
							Set<String> list = new HashSet<String>(8);
							while (r.next()) {
								list.add(r.getString("permitem"));
							}
							assignedPermItemIdSet.addAll(list);
							String info = "user: " + userId + " has perm in bizRoleHasRolePerm: " + list;
							infoMessage.append(info).append("\r\n");
							return Boolean.TRUE;
						});
	
						return null;
					}
	
				};
				
		// 提交任务
		Future<Void> bizRoleHasRolePerm = pool.submit(queryBizroleHasRolePerm);

		// Unlike the forbidden phase, a failure here is only logged, and the result is then built
		// from whatever the grant sets hold.
		try {
			if (!isSingleBizRole) {
				rolePerm.get(); // 阻塞
				directPerm.get();// 阻塞
			}
			bizRoleFuncPerm.get();// 阻塞
			bizRoleHasRolePerm.get();
		} catch (Exception e) {
			logger.info("PreOpenPagePermission: " + e.getMessage());
		}

		// 既未被禁止、也未被分配的权限点集合
		Sets.SetView<String> excludeForbidAndAssignedSet = Sets.difference(excludeForbidSet, assignedPermItemIdSet);

		// 在assignedPermItemIdSet里的权限点会被缓存成【有权限】
		// 在forbidPermItemIdSet里的权限点会被缓存成【无权限】
		for (String permItemId : assignedPermItemIdSet) {
			result.put(permItemId, Boolean.TRUE);
		}
		for (String permItemId : forbidPermItemIdSet) {
			result.put(permItemId, Boolean.FALSE);
		}

		// 未被分配的权限点视为无权限
		for (String permItemId : excludeForbidAndAssignedSet) {
			result.put(permItemId, Boolean.FALSE);
		}

		if (null != excludeForbidAndAssignedSet && (!excludeForbidAndAssignedSet.isEmpty())) {
			String info = "these permitems which have not been assigned are now seen to be NOperm: "
					+ excludeForbidAndAssignedSet;
			infoMessage.append(info).append("\r\n");
		}
		// The collected trace is written at debug level here, while the earlier returns log it at
		// info level.
		logger.debug(infoMessage.toString());
		return result;
	}
	
}
