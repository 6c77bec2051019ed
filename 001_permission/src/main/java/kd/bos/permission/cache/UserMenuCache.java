/*
 * Works out, for each user and app, which menu ids the user may not see, and caches the result as
 * JSON under the key "userId_appId" in the user-menu cache type. getCache and
 * getUserNoPermMenuByBatchApp read the cache first. On a miss, the batch method gathers facts
 * about the user and admin setup once into a shared paramMap, then calls loadIntoCacheBatch for
 * each app still missing. That method layers admin, cosmic, super-user and entity-permission rules
 * over the app's menu list, ending with computeSeniorMenu. getUserAppEntPermItemStrSet supplies
 * the granted permission strings, and the remove methods clear this cache and related types for
 * one user or for all users.
 */
package kd.bos.permission.cache;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.MenuHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 菜单缓存
 */
public class UserMenuCache {
	private static Log logger = LogFactory.getLog(UserMenuCache.class);

	/**
	 * Shared by every caller for the parallel permission lookups in getUserAppEntPermItemStrSet
	 * and the four-argument getFinalHasPermMenuSet; its fixed size of 10 threads caps how many of
	 * those lookups run at once across all requests.
	 */
	public static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UserMenuCache", 10);
	public static ThreadPool loadIntoCacheBatchPool = ThreadPools.newFixedThreadPool("Permission_UserMenuCache_loadIntoCacheBatchPool", 10);
	/**
	 * 超级管理员
	 */
	public static final String ADMINTYPE_SUPERADMIN = "10";

	/**
	 * 数据已经加载到缓存中了
	 */
	public static final String DATA_HASLOADED = "DATA_LOADED";
	/**
	 * Same value as the app id that loadIntoCacheBatch compares as a literal when it hides or
	 * restores the workflow-extension base-data menu and the old cosmic menus.
	 */
	public static final String BASE_ID = "83bfebc8000037ac";

	/**
	 * Delegates with CacheMrg's default expiry instead of a remaining time derived from the user's
	 * app cache.
	 */
	public static void putCache(Long userId, String appId, List<String> menuIds) {
		putCache(userId, appId, menuIds, CacheMrg.getExpireTime());
	}

	public static void putCache(Long userId, String appId, List<String> menuIds, int remainExpireTime) {
		// A null or empty list is stored as the DATA_HASLOADED sentinel, so a later read can tell
		// "computed, nothing hidden" from a miss, which comes back empty. For example,
		// putCache(5L, "a", []) stores "DATA_LOADED" under key "5_a".
		CacheMrg.putCache(CacheMrg.getType4UserMenu(), userId + "_" + appId, CollectionUtils.isEmpty(menuIds) ? DATA_HASLOADED : SerializationUtils.toJsonString(menuIds), remainExpireTime);
	}

	/**
	 * 功能描述：获取缓存，若没有，则加载缓存（消重）
	 *
	 * @param pUserID
	 * @param pAppId
	 * @return List<String>
	 */
	public static List<String> getCache(Long pUserID, String pAppId) {
		// The key format must match the one used by putCache and the batch method, or reads and
		// writes will miss each other.
		String userMenuJson = CacheMrg.getCache(CacheMrg.getType4UserMenu(), pUserID + "_" + pAppId);
		// A fresh list is returned so callers can change it without touching anything shared.
		if (DATA_HASLOADED.equals(userMenuJson)) {
			return new ArrayList<>(1);
		}

		// 缓存数据为空
		if (StringUtils.isEmpty(userMenuJson)) {
			List<String> resultList = new ArrayList<>(8);
			// A result of 0 means no remaining expiry was found, so the default expiry is used
			// instead; any other value makes this entry expire along with the user's app cache.
			int queryRemainExpireTime = UserAppPermService.getAppCacheExp(pUserID);
			int remainExpireTime = 0 == queryRemainExpireTime ? CacheMrg.getExpireTime() : queryRemainExpireTime;
			// Sets.newHashSet yields a mutable set, which the batch method needs because it
			// removes blank ids from its argument in place. The batch call already writes this key
			// on a miss, so the putCache calls below overwrite it with the same content, and an
			// empty result is stored as the sentinel.
			Map<String, Set<String>> userNoPermMenuByBatchApp = getUserNoPermMenuByBatchApp(pUserID, Sets.newHashSet(pAppId));

			if (null != userNoPermMenuByBatchApp && !userNoPermMenuByBatchApp.isEmpty()) {
				Set<String> menuIdSet = userNoPermMenuByBatchApp.get(pAppId);

				if (null != menuIdSet && !menuIdSet.isEmpty()) {
					resultList = new ArrayList<>(menuIdSet);
					putCache(pUserID, pAppId, resultList, remainExpireTime);
					return resultList;
				}

				putCache(pUserID, pAppId, resultList, remainExpireTime);
				return resultList;
			}

			putCache(pUserID, pAppId, resultList, remainExpireTime);
			return resultList;
		}

		// Reached only when the cache held a JSON array, either from putCache or from the batch
		// method, which stores an empty result as "[]" rather than the sentinel.
		return SerializationUtils.fromJsonString(userMenuJson, List.class);
	}

	/**
	 * 批量计算某个用户在各应用下没有权限的菜单
	 *
	 * @param userId
	 * @param appIdSet
	 * @return 用户没有的菜单id集合
	 */
	public static Map<String, Set<String>> getUserNoPermMenuByBatchApp(Long userId, Set<String> appIdSet) {
		long start = System.currentTimeMillis();
		Map<String, Set<String>> map = new HashMap<>(8);
		try {
			// A null user, a null set or an empty set yields an empty map without touching the
			// cache.
			if (null == userId || null == appIdSet || appIdSet.isEmpty()) {
				return map;
			}

			// This changes the caller's set itself, so the caller also loses its blank app ids.
			appIdSet.removeIf(appId -> StringUtils.isEmpty(appId));

			if (null == appIdSet || appIdSet.isEmpty()) {
				return map;
			}

			//从缓存中获取，将应用下不存在缓存的封装到待查询数据，存在的直接加入结果集
			Set<String> needQueryAppIdSet = new HashSet<>(8);
			String type4UserMenu = CacheMrg.getType4UserMenu();
			for (String appId : appIdSet) {
				String cacheKey = userId + "_" + appId;
				String userMenuJson = CacheMrg.getCache(type4UserMenu, cacheKey);
				if (DATA_HASLOADED.equals(userMenuJson)) {
					map.put(appId, new HashSet<>(1));
				} else if (StringUtils.isNotEmpty(userMenuJson)) {
					// The cached JSON is read back as a Set here, while getCache reads the same
					// value as a List.
					Set<String> userMenuSet = SerializationUtils.fromJsonString(userMenuJson, Set.class);
					map.put(appId, userMenuSet);
				} else {
					needQueryAppIdSet.add(appId);
				}
			}

			// If every app was served from the cache, the user and admin lookups below are skipped
			// entirely.
			if (CollectionUtils.isEmpty(needQueryAppIdSet)) {
				logger.info("\n{}-耗时，{}ms", "getUserNoPermMenuByBatchApp_needQueryAppIdSet_isEmpty", System.currentTimeMillis() - start);
				return map;
			}

			// paramMap is a context shared by all apps queued for query; it is handed to several
			// helpers below and to loadIntoCacheBatch. Each entry is put before the next call that
			// receives the map, so that call can see the earlier entries.
			Map<String, Object> paramMap = new HashMap<>(8);

			boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
			paramMap.put("enableOldAdmin", enableOldAdmin);

			String type4Admin = enableOldAdmin ? CacheMrg.getType4AdminUserOld() : CacheMrg.getType4AdminGroupUser();
			paramMap.put("type4Admin", type4Admin);

			String strAdminInfo = CacheMrg.getCache(type4Admin, String.valueOf(userId));
			paramMap.put("strAdminInfo", strAdminInfo);

			String type4HasEnableOldAdmin = CacheMrg.getType4HasEnableOldAdmin();
			paramMap.put("type4HasEnableOldAdmin", type4HasEnableOldAdmin);

			AdminType adminType = AdminUserCache.getAdminTypeWithParaMap(Long.toString(userId), paramMap);
			paramMap.put("adminType", adminType);

			PermissionService permService = ServiceFactory.getService(PermissionService.class);

			// Asks three times with different admin-type arguments: an empty string,
			// AdminType.Administrator and ADMINTYPE_SUPERADMIN. The three flags drive different
			// branches in loadIntoCacheBatch and in adminDisMenuList.
			boolean isAdminUser = permService.isAdminUserWithParaMap(userId, "", paramMap);
			paramMap.put("isAdminUser", isAdminUser);

			boolean isAdmintype = permService.isAdminUserWithParaMap(userId, AdminType.Administrator, paramMap);
			paramMap.put("isAdmintype", isAdmintype);

			boolean isSuperAdmin = permService.isAdminUserWithParaMap(userId, ADMINTYPE_SUPERADMIN, paramMap);

			paramMap.put("isSuperAdmin", isSuperAdmin);

			boolean isCosmic = PermCommonUtil.isCosmicUser(userId);
			paramMap.put("isCosmic", isCosmic);

			boolean isSuperUser = PermCommonUtil.isSuperUser(userId);
			paramMap.put("isSuperUser", isSuperUser);

			List<String> checkPermAllUserAppIdList = PermCommonUtil.getCheckPermAllUserAppIdList();
			paramMap.put("checkPermAllUserAppIdList", checkPermAllUserAppIdList);

			// The enabled admin scheme decides two flags. Its id matching SUPERADMIN_STRATEGY_ID
			// sets isSuperAdminStrategy, and a single admin-type entry sets onlyOneAdmin. Both
			// flags control whether the special base and data-management menus are hidden or
			// restored.
			DynamicObject adminScheme = BusinessDataServiceHelper.loadSingleFromCache("perm_adminscheme", "id,entryentity.admintype", new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});

			long adminSchemeId = adminScheme.getLong("id");
			boolean isSuperAdminStrategy = (adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID.longValue());

			paramMap.put("isSuperAdminStrategy", isSuperAdminStrategy);

			DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");
			boolean onlyOneAdmin = (adminTypes.size() == 1);

			paramMap.put("onlyOneAdmin", onlyOneAdmin);

			//审计管理员是否能访问业务菜单
			boolean allowAdminBizOperate = AdminUtil.isAllowAdminBizOperate();
			paramMap.put("allowAdminBizOperate", allowAdminBizOperate);

			List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
			paramMap.put("allUserAppIds", allUserAppIds);

			boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
			paramMap.put("isSingleBizRole", isSingleBizRole);

			// Menu lists are fetched only for the apps that missed the cache, and
			// loadIntoCacheBatch later reads them from this map by app id.
			Map<String, List<AppMenuInfo>> appIdMenuRuntimeListMap = MenuHelper.getAppIdMenuRuntimeListMap(needQueryAppIdSet);
			paramMap.put("appIdMenuRuntimeListMap", appIdMenuRuntimeListMap);

			Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
			paramMap.put("permControlTypeMap", permControlTypeMap);

			logger.info("\n{}-耗时，{}ms", "getUserNoPermMenuByBatchApp_before_getUserAppEntPermItemStrSet", System.currentTimeMillis() - start);

			// Only the set matching the single-business-role flag is filled by
			// getUserAppEntPermItemStrSet, so the other key would give an empty set.
			Map<String, Set<String>> userAppEntPermItemStrSetMap = getUserAppEntPermItemStrSet(userId, isSingleBizRole);
			Set<String> userAppEntPermItemStrSet = isSingleBizRole ? userAppEntPermItemStrSetMap.get("singleBizRoleUserAppntPermItemStrSet") :
					userAppEntPermItemStrSetMap.get("notSingleBizRoleUserAppntPermItemStrSet");
			paramMap.put("userAppEntPermItemStrSet", userAppEntPermItemStrSet);

			logger.info("\n{}-耗时，{}ms", "getUserNoPermMenuByBatchApp_after_getUserAppEntPermItemStrSet", System.currentTimeMillis() - start);

			Map<String, List<String>> allUserAppIdEntNumMap = PermCommonUtil.getCheckPermAllUserAppEntMap();
			paramMap.put("allUserAppIdEntNumMap", allUserAppIdEntNumMap);

			paramMap.put("userId", userId);

			// An empty set is passed in, and the relation map comes back from AppHelper. Both it
			// and the form-to-app map are shared through paramMap.
			Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
			Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
			extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
			extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
			Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
			paramMap.put("entOriAppIdMap", entOriAppIdMap);
			paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

			// Uses the same expiry rule as getCache: 0 falls back to CacheMrg's default expiry.
			int queryRemainExpireTime = UserAppPermService.getAppCacheExp(userId);
			int minTime = 0 == queryRemainExpireTime ? CacheMrg.getExpireTime() : queryRemainExpireTime;

			logger.info("\n{}-耗时，{}ms", "getUserNoPermMenuByBatchApp_before_second_needQueryAppIdSet", System.currentTimeMillis() - start);

			// Second pass: each key is read again, so an entry written since the first pass is
			// used as is rather than computed again.
			for (String appId : needQueryAppIdSet) {
				String cacheKey = userId + "_" + appId;
				String userMenuJson = CacheMrg.getCache(type4UserMenu, cacheKey);
				if (DATA_HASLOADED.equals(userMenuJson)) {
					map.put(appId, new HashSet<>(1));
				} else if (StringUtils.isNotEmpty(userMenuJson)) {
					Set<String> userMenuSet = SerializationUtils.fromJsonString(userMenuJson, Set.class);
					map.put(appId, userMenuSet);
				} else {
					// The shared map is reused, and only "appId" changes for each iteration of
					// this sequential loop.
					paramMap.put("appId", appId);
					//查询需要计算权限的菜单
					Object[] results = loadIntoCacheBatch(paramMap);
					// Index 0 holds the hidden menu id list; every return path of
					// loadIntoCacheBatch puts null at index 1.
					List<String> menuIds = (List<String>) results[0];

					Set<String> menuIdSet = new HashSet<>(menuIds);

					// The set is always stored as JSON, so an empty result becomes "[]" here, not
					// the DATA_HASLOADED sentinel.
					CacheMrg.putCache(type4UserMenu, cacheKey, SerializationUtils.toJsonString(menuIdSet), minTime);
					map.put(appId, menuIdSet);
				}
			}
			logger.info("\n{}-耗时，{}ms", "getUserNoPermMenuByBatchApp_after_second_needQueryAppIdSet", System.currentTimeMillis() - start);
		} catch (Exception e) {
			// Any failure is logged with the user id and app ids, then rethrown wrapped, so
			// callers never get a partly filled map.
			logger.error("UserMenuCache.getUserNoPermMenuByBatchApp error, userId:{}, appIdSet:{}", userId, JSON.toJSONString(appIdSet), e);
			throw new RuntimeException(e);
		}
		return map;
	}

	/**
	 * 移除用户在当前租户下的权限相关的所有FuncPermCache的所有缓存
	 *
	 * @param userId
	 */
	public static void removeCache(Long userId) {
		// Each call clears, in one cache type, the keys that begin with the user's id; the
		// user-menu keys have the form "userId_appId".
		CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserMenu(), String.valueOf(userId));
		CacheMrg.clearCacheByPrekey(CacheMrg.getType4UsableEntities(), String.valueOf(userId));
		CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserOwnBusiRoleIds(), String.valueOf(userId));
		CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserOwnCommRoleIds(), String.valueOf(userId));
		CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserOwnJustCommRoleIds(), String.valueOf(userId));
		CacheMrg.clearCacheByPrekey(CacheMrg.getTypeAdminChargeUsers(), String.valueOf(userId));
	}

	/**
	 * 功能描述：移除用户菜單缓存
	 *
	 */
	public static void removeUserMenuAllCache() {
		// Unlike removeCache, this clears these six cache types for every user.
		CacheMrg.clearCache(CacheMrg.getType4UserMenu());
		CacheMrg.clearCache(CacheMrg.getType4UsableEntities());
		CacheMrg.clearCache(CacheMrg.getType4UserOwnBusiRoleIds());
		CacheMrg.clearCache(CacheMrg.getType4UserOwnCommRoleIds());
		CacheMrg.clearCache(CacheMrg.getType4UserOwnJustCommRoleIds());
		CacheMrg.clearCache(CacheMrg.getTypeAdminChargeUsers());
	}

	/**
	 * 不再计算，始终返回空的无权限菜单列表
	 */
	public static Object[] loadIntoCache(Long userId, String appId) {
		return new Object[]{new ArrayList<>(0), null};
	}

	/**
	 * Gets userId, appId and the rest of the shared context from paramMap, and returns the hidden
	 * menu ids at index 0. Rules run in a fixed order, and several of them return early, so the
	 * order decides which later rules apply. Example: a cosmic user returns before the super-user
	 * and entity checks.
	 */
	private static Object[] loadIntoCacheBatch(Map<String, Object> paramMap) {
		Long userId = (Long) paramMap.get("userId");
		String appId = (String) paramMap.get("appId");

		AppInfo appInfo = null;
		String cloudId = null;
		List<AppMenuInfo> menuList = null;
		try {
			// A failure while reading app metadata, or a null app info, is logged, and the app is
			// treated as having nothing hidden.
			appInfo = AppMetadataCache.getAppInfo(appId);
			cloudId = appInfo.getCloudId();

			Map<String, List<AppMenuInfo>> appIdMenuRuntimeListMap = (Map<String, List<AppMenuInfo>>) paramMap.get("appIdMenuRuntimeListMap");
			menuList = appIdMenuRuntimeListMap.get(appId);
		} catch (Exception e) {
			logger.error("获取应用及其菜单缓存信息异常", e);

			return new Object[]{new ArrayList<>(0), null};
		}

		if (menuList == null || menuList.isEmpty()) {
			return new Object[]{new ArrayList<>(0), null};
		}

		int menuListSize = menuList.size();
		List<String> noPermMenuIds = new ArrayList<>(menuListSize);

		boolean isSuperAdminStrategy = (boolean) paramMap.get("isSuperAdminStrategy");
		boolean onlyOneAdmin = (boolean) paramMap.get("onlyOneAdmin");
		boolean isSuperAdmin = (boolean) paramMap.get("isSuperAdmin");
		// 基础菜单只允许超级管理员及其管理员方案存在时候访问
		if ("83bfebc8000037ac".equals(appId) && (!isSuperAdmin || isSuperAdminStrategy || onlyOneAdmin)) {
			noPermMenuIds.add("1376969428704443392");//基础开发-系统服务-基础资料（工作流扩展）
		}

		if ("0XWTKVOQW+ML".equals(appId) && (!isSuperAdmin || isSuperAdminStrategy || onlyOneAdmin)) {
			noPermMenuIds.add("1707868004299057152");//数据管理
		}

		//审计管理员是否能访问业务菜单
		boolean allowAdminBizOperate = (boolean) paramMap.get("allowAdminBizOperate");
		// For a super admin without business-operation rights, every menu of an app is hidden
		// unless the app's cloud id is one of the two listed. The one exception is a single menu
		// that stays visible for user id 1 in the cloud checked below. Any id added above is kept
		// in the list, and the method returns before the later rules run.
		if (isSuperAdmin && !allowAdminBizOperate) {
			//不允许访问业务菜单时，屏蔽系统云以外应用的全部菜单
			if (!cloudId.equals("83bfebc800000bac") && !cloudId.equals("0QLCSO6KKZC9")) {
				for (AppMenuInfo menuInfo : menuList) {
					noPermMenuIds.add(menuInfo.getId());
				}
				Long administratorUserId = 1L;
				// Compares a Long with Long.equals, so the literal must stay 1L. An int literal
				// would box to Integer and never match.
				if (userId.equals(administratorUserId) && cloudId.equals("83bfebc8000008ac")) {
					//超级管理员默认有权限
					noPermMenuIds.remove("1716859565947162624");
				}
				return new Object[]{noPermMenuIds, null};
			}
		}

		// For an all-user app not listed in checkPermAllUserAppIdList, only the special menus
		// already added above are hidden, and all later checks are skipped.
		boolean isAllUserApp = appInfo.isAllUserApp();
		if (isAllUserApp) {
			//如果是全员应用，是否计算浏览量
			List<String> checkPermAllUserAppIdList = (List<String>) paramMap.get("checkPermAllUserAppIdList");
			if (CollectionUtils.isEmpty(checkPermAllUserAppIdList) || !checkPermAllUserAppIdList.contains(appId)) {
				return new Object[]{noPermMenuIds, null};
			}
		}

		List<String> adminNoPermMenuIds = null;
		// 管理员权限
		boolean isAdminUser = (boolean) paramMap.get("isAdminUser");
		// Only admin users in the three listed clouds get admin-specific hidden menus from
		// AdminPermCache. adminNoPermMenuIds stays null for everyone else, and that null later
		// picks the else branch of the merge step.
		if (isAdminUser && (cloudId.equals("83bfebc800000bac") || cloudId.equals("0QLCSO6KKZC9") || cloudId.equals("0PEIU203SX4Y"))) {
			adminNoPermMenuIds = AdminPermCache.getAdminNoPermMenuIds(userId, appId, paramMap);
			if (adminNoPermMenuIds != null && !adminNoPermMenuIds.isEmpty()) {
				noPermMenuIds.addAll(adminNoPermMenuIds);
			}

			// A super admin without business-operation rights stops here with the admin result,
			// after hiding parent menus whose children are all hidden.
			if (isSuperAdmin && !allowAdminBizOperate) {
				// 针对左侧导航菜单也做父子级关系的权限处理
				computeSeniorMenu(appId, menuList, noPermMenuIds);
				return new Object[]{noPermMenuIds, null};
			}

			// These ids are taken out again so the rules below start without them. The list itself
			// is kept and used later, in the step that intersects it with the menus the user lacks
			// rights for.
			noPermMenuIds.removeAll(adminNoPermMenuIds);
		}

		//以下是宇宙访问的访问权限控制逻辑
		List<String> cosmicMenus = new ArrayList<>(8);
		cosmicMenus.add("0Z=XT1146SQH");//看板
		cosmicMenus.add("0Z=YK8U6WG1=");//工单处理
		cosmicMenus.add("0Z=YKU9=29GP");//升级记录

		// 未启用超级管理员策略且存在多个管理员类型时，用户认证审批也归入宇宙菜单
		if (!isSuperAdminStrategy && !onlyOneAdmin) {
			cosmicMenus.add("1723414273201329152");//用户认证审批
		}

		//老版本菜单
		List<String> oldCosmicMenus = new ArrayList<>(8);
		oldCosmicMenus.add("/SLXJ2Z=GE0J");
		oldCosmicMenus.add("/SLXK+KV6J9S");
		oldCosmicMenus.add("/SLXLT9=3VCC");

		if (!isSuperAdminStrategy && !onlyOneAdmin) {
			oldCosmicMenus.add("1376833233034946560");// 用户认证审批
		}

		boolean isCosmic = (boolean) paramMap.get("isCosmic");
		// A cosmic user sees only the cosmic menus, with every other menu of the app hidden. This
		// path returns without computeSeniorMenu.
		if (isCosmic) {
			for (AppMenuInfo appMenuInfo : menuList) {
				String menuId = appMenuInfo.getId();
				if (!cosmicMenus.contains(menuId)) {
					noPermMenuIds.add(menuId);
				}
			}
			return new Object[]{noPermMenuIds, null};
		}

		//老宇宙菜单屏蔽
		if ("0XWTKVOQW+ML".equals(appId)) {
			noPermMenuIds.addAll(cosmicMenus);
		} else if ("83bfebc8000037ac".equals(appId)) {
			noPermMenuIds.addAll(oldCosmicMenus);
		}

		//超级用户id，屏蔽导航和默认屏蔽菜单
		List<String> superUserDisMenuList = superUserDisMenuList(userId, menuList, paramMap);

		if ("0XWTKVOQW+ML".equals(appId)) {
			//不需要往下走判断权限，只要屏蔽了就没有权限
			superUserDisMenuList.addAll(cosmicMenus);
			superUserDisMenuList.add("1707868004299057152");//数据管理
		} else if ("83bfebc8000037ac".equals(appId)) {
			//老宇宙基础菜单
			superUserDisMenuList.addAll(oldCosmicMenus);
			superUserDisMenuList.add("1376969428704443392");//基础开发-系统服务-基础资料（工作流扩展）
		}

		boolean isSuperUser = (boolean) paramMap.get("isSuperUser");
		// 超级用户默认为所有菜单有权限，导航与审计管理员相关菜单除外
		if (isSuperUser) {
			return new Object[]{superUserDisMenuList, null};
		}

		//单据控制类屏蔽菜单
		List<String> adminDisMenuList = adminDisMenuList(userId, menuList, paramMap);

		//所有要校验是否有实体绑定的单据
		List<String> allMenuFormNums = PermCommonUtil.getFormNumFromMenuMeta(menuList);

		// 菜单所关联实体已绑定的权限项
		Map<String, Set<String>> entityPermItemMap = new HashMap<>();

		// 获取菜单所关联的有权限控制的实体集合，同时entityPermItemMap中存放有权限控制的实体与权限项
		List<String> hasBindingPermEntNums = PermCommonUtil.getHasBindPermFormNums(allMenuFormNums, entityPermItemMap, paramMap);

		Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMap3New(appId, hasBindingPermEntNums, paramMap);
		Map<String, String> formNumEntityNumMap = PermCommonUtil.getEntityNumsByFormNums(allMenuFormNums);

		//拥有权限控制策略的菜单集合
		List<Object[]> menuAppEntityPermList = new ArrayList<>(64);
		// 需要校验菜单权限的菜单id集合
		Set<String> needCheckPermMenuId = new HashSet<>(8);
		// Builds one tuple per menu whose form maps to an entity with bound permissions. Menus
		// with no form, no entity or no binding are never hidden by the permission step.
		for (AppMenuInfo appMenuInfo : menuList) {
			String menuId = appMenuInfo.getId();
			String formNum = appMenuInfo.getFormId();

			// 非标单据
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}

			String entityNum = formNumEntityNumMap.get(formNum);
			if (entityNum == null || StringUtils.isEmpty(entityNum)) {
				//非标单据
				logger.info(String.format("表单%s找不到对应实体", formNum));
				continue;
			}

			//排除没有绑定权限的菜单，同时过滤了非单据型菜单
			if (!hasBindingPermEntNums.contains(entityNum)) {
				continue;
			}

			String permItemId = appMenuInfo.getPermission();
			String parameterType = appMenuInfo.getParamType();
			// A menu with no permission item falls back to a default item chosen by its
			// show-parameter type. Example: "BillShowParameter" takes the second id below, and any
			// unlisted type takes the same id as lists.
			if (StringUtils.isEmpty(permItemId)) {
				if ("ListShowParameter".equalsIgnoreCase(parameterType) ||
						"ReportShowParameter".equalsIgnoreCase(parameterType) ||
						"FormShowParameter".equalsIgnoreCase(parameterType)) {
					// 列表类、报表类、表单类全清空时使用浏览权限
					permItemId = "47150e89000000ac";
				} else if ("BillShowParameter".equalsIgnoreCase(parameterType) ||
						"BaseShowParameter".equalsIgnoreCase(parameterType)) {
					// 单据类全清空时使用提交权限
					permItemId = "47156aff000000ac";
				} else {
					permItemId = "47150e89000000ac";
				}
			}

			//当前单据不绑定权限选项直接查询有无权会有问题
			Set<String> bindingPermItemIds = entityPermItemMap.get(entityNum);
			if (bindingPermItemIds != null && !bindingPermItemIds.isEmpty()) {
				if (bindingPermItemIds.contains(permItemId)) {
					//存储需要计算权限的菜单
					needCheckPermMenuId.add(menuId);
				}
			}

			// Tuple layout: [menuId, checkPermAppId (may be null), entityNum, permItemId], read by
			// index in the loop below and in getFinalHasPermMenuSet.
			Object[] menuAppEntityPermObj = new Object[]{menuId, checkPermEntityAppMap.get(entityNum), entityNum, permItemId};
			menuAppEntityPermList.add(menuAppEntityPermObj);
		}

		Set<String> hasPermMenuIdsInCheckPermAllUserApp = new HashSet<>(16);

		List<String> allUserAppIds = (List<String>) paramMap.get("allUserAppIds");
		Map<String, List<String>> allUserAppIdEntNumMap = (Map<String, List<String>>) paramMap.get("allUserAppIdEntNumMap");

		// 将全员应用、体验版应用且关联了不参与计算浏览量实体的菜单直接作为拥有权限的菜单
		Iterator<Object[]> iterator = menuAppEntityPermList.iterator();
		while (iterator.hasNext()) {
			Object[] menuAppEntityPermObj = (Object[]) iterator.next();
			String menuId = (String) menuAppEntityPermObj[0];
			String checkPermAppId = (String) menuAppEntityPermObj[1];
			String menuEntityNum = (String) menuAppEntityPermObj[2];

			if (StringUtils.isEmpty(checkPermAppId) || !allUserAppIds.contains(checkPermAppId)) {
				continue;
			}

			List<String> checkPermEntityNums = allUserAppIdEntNumMap.get(checkPermAppId);
			if (!CollectionUtils.isEmpty(checkPermEntityNums) && !checkPermEntityNums.contains(menuEntityNum)) {
				hasPermMenuIdsInCheckPermAllUserApp.add(menuId);

				iterator.remove();
			}
		}

		Set<String> userAppEntPermItemStrSet = (Set<String>) paramMap.get("userAppEntPermItemStrSet");

		// Granted menus are those whose tuple matches a granted permission string, plus the
		// all-user menus found above.
		Set<String> finalHasPermMenuSet = getFinalHasPermMenuSet(menuAppEntityPermList, hasPermMenuIdsInCheckPermAllUserApp, userAppEntPermItemStrSet);

		//不存在没有权限策略隐藏菜单却有单据权限的菜单集合中
		needCheckPermMenuId.removeAll(finalHasPermMenuSet);

		// When the admin path ran and returned ids, the result is replaced by their intersection
		// with the ungranted menus, so ids added earlier, such as the special menus, are dropped.
		// Example: admin {A,B} and ungranted {B,C} give [B]. A non-null empty admin list adds
		// nothing here, and a null list adds all ungranted menus.
		if (adminNoPermMenuIds != null) {
			int adminNoPermMenuIdsSize = adminNoPermMenuIds.size();
			if (adminNoPermMenuIdsSize > 0) {
				List<String> interSectResult = new ArrayList<>(adminNoPermMenuIdsSize);
				for (String adminNoPermMenuId : adminNoPermMenuIds) {
					if (needCheckPermMenuId.contains(adminNoPermMenuId)) {
						interSectResult.add(adminNoPermMenuId);
					}
				}
				noPermMenuIds = interSectResult;
			}
		} else {
			noPermMenuIds.addAll(needCheckPermMenuId);
		}

		//增加各类管理员禁用菜单，包括审计管理员,超级管理员
		noPermMenuIds.addAll(adminDisMenuList);

		//超级用户id，屏蔽导航和默认屏蔽菜单
		noPermMenuIds.addAll(superUserDisMenuList);

		// Restores the data-management menu for a super admin when the scheme is not the
		// super-admin strategy and has several admin types, even if an earlier step hid it.
		if ("0XWTKVOQW+ML".equals(appId) && isSuperAdmin && !isSuperAdminStrategy && !onlyOneAdmin) {
			noPermMenuIds.remove("1707868004299057152");//数据管理
		}

		if ("83bfebc8000037ac".equals(appId) && isSuperAdmin && !isSuperAdminStrategy && !onlyOneAdmin) {
			noPermMenuIds.remove("1376969428704443392");//基础开发-系统服务-基础资料（工作流扩展）
		}

		// 针对左侧导航菜单也做父子级关系的权限处理
		computeSeniorMenu(appId, menuList, noPermMenuIds);

		return new Object[]{noPermMenuIds, null};
	}

	/**
	 * A tuple matches when its app, entity and item, joined with no separator, form a granted
	 * string. Example: "x", "bill", "p" must appear as "xbillp". A null app becomes the text
	 * "null" through String.valueOf.
	 */
	private static Set<String> getFinalHasPermMenuSet(List<Object[]> menuAppEntityPermList,
													  Set<String> hasPermMenuIdsInCheckPermAllUserApp,
													  Set<String> userAppEntPermItemStrSet) {
		Set<String> menuSet = new HashSet<>(8);
		for(int i = 0;i < menuAppEntityPermList.size(); i++){
			Object[] objects = menuAppEntityPermList.get(i);

			String app = String.valueOf(objects[1]);
			String ent = String.valueOf(objects[2]);
			String perm = String.valueOf(objects[3]);
			if(userAppEntPermItemStrSet.contains(app + ent + perm)) {
				menuSet.add(String.valueOf(objects[0]));
			}
		}
		menuSet.addAll(hasPermMenuIdsInCheckPermAllUserApp);
		return menuSet;
	}

	/**
	 * Reads the single-business-role flag itself; the caller must pick the key that matches that
	 * flag from the returned map.
	 */
	public static Map<String, Set<String>> getUserFunPermInfoWithoutDim(Long userId) {
		boolean enableSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
		return getUserAppEntPermItemStrSet(userId, enableSingleBizRole);
	}

	/**
	 * Always returns both keys, with only the set for the given flag filled and the other left
	 * empty. Any exception is logged and not rethrown. Because the map keeps the original set
	 * object until the end, a failure can leave it partly filled and not yet reduced by the
	 * disabled sets.
	 */
	private static Map<String, Set<String>> getUserAppEntPermItemStrSet(Long userId, boolean isSingleBizRole) {
		Map<String, Set<String>> map = new HashMap<>(8);
		Set<String> singleBizRoleUserAppntPermItemStrSet = new HashSet<>(8);
		Set<String> notSingleBizRoleUserAppntPermItemStrSet = new HashSet<>(8);
		map.put("singleBizRoleUserAppntPermItemStrSet", singleBizRoleUserAppntPermItemStrSet);
		map.put("notSingleBizRoleUserAppntPermItemStrSet", notSingleBizRoleUserAppntPermItemStrSet);
		try {
			if (!isSingleBizRole) {
				long start = System.currentTimeMillis();
				// Business-role grants are fetched on the calling thread before the four pool
				// tasks are submitted. The futures are then awaited one at a time, so the total
				// wait is set by the slowest task.
				Set<String> bizRolePermMenuSet = BizRoleFunPermService.getUserAppEntPermItemStrSet(userId);
				logger.info("\n{}-耗时，{}ms", "bizRolePermMenuSet", System.currentTimeMillis() - start);

				Callable<Map<String, Set<String>>> userDirectFunPermMenuSetCallable = new Callable<Map<String, Set<String>>>() {
					@Override
					public Map<String, Set<String>> call() throws Exception {
						return DirectAuthorizeHelper.getUserAppEntPermItemStrMap(Sets.newHashSet(userId));
					}
				};
				// The caller's RequestContext is passed along so that the task runs under the same
				// request context.
				Future<Map<String, Set<String>>> userDirectFunPermMenuSetFuture = pool.submit(userDirectFunPermMenuSetCallable, RequestContext.get());

				Callable<Set<String>> comRoleFunPermMenuSetCallable = new Callable<Set<String>>() {
					@Override
					public Set<String> call() throws Exception {
						return CommRoleFunPermService.getUserAppEntPermItemStrSet(userId);
					}
				};
				Future<Set<String>> comRoleFunPermMenuSetFuture = pool.submit(comRoleFunPermMenuSetCallable, RequestContext.get());

				Callable<Set<String>> userDirectDisPermMenuSetCallable = new Callable<Set<String>>() {
					@Override
					public Set<String> call() throws Exception {
						return UserDirectFunPermService.getUserDisAppEntPermItemStrSet(userId);
					}
				};
				Future<Set<String>> userDirectDisPermMenuSetFuture = pool.submit(userDirectDisPermMenuSetCallable, RequestContext.get());

				Callable<Set<String>> bizRoleDisPermMenuSetCallable = new Callable<Set<String>>() {
					@Override
					public Set<String> call() throws Exception {
						return BizRoleFunPermService.getDisUserAppEntPermItemStrSet(userId);
					}
				};
				Future<Set<String>> bizRoleDisPermMenuSetFuture = pool.submit(bizRoleDisPermMenuSetCallable, RequestContext.get());

				logger.info("\n{}-耗时，{}ms", "before userDirectFunPermMenuSetMap", System.currentTimeMillis() - start);

				Map<String, Set<String>> userDirectFunPermMenuSetMap = userDirectFunPermMenuSetFuture.get();
				logger.info("\n{}-耗时，{}ms", "userDirectFunPermMenuSetMap", System.currentTimeMillis() - start);
				// Direct grants come back keyed by the user id as a string; a missing or empty
				// entry is treated as no grants.
				Set<String> userDirectFunPermMenuSet = userDirectFunPermMenuSetMap.get(String.valueOf(userId));
				userDirectFunPermMenuSet = (null != userDirectFunPermMenuSet && !userDirectFunPermMenuSet.isEmpty()) ? userDirectFunPermMenuSet : Collections.emptySet();
				notSingleBizRoleUserAppntPermItemStrSet.addAll(userDirectFunPermMenuSet);

				Set<String> comRoleFunPermMenuSet = comRoleFunPermMenuSetFuture.get();
				logger.info("\n{}-耗时，{}ms", "comRoleFunPermMenuSet", System.currentTimeMillis() - start);

				notSingleBizRoleUserAppntPermItemStrSet.addAll(comRoleFunPermMenuSet);

				Set<String> userDirectDisPermMenuSet = userDirectDisPermMenuSetFuture.get();
				logger.info("\n{}-耗时，{}ms", "userDirectDisPermMenuSet", System.currentTimeMillis() - start);

				Set<String> bizRoleDisPermMenuSet = bizRoleDisPermMenuSetFuture.get();
				logger.info("\n{}-耗时，{}ms", "bizRoleDisPermMenuSet", System.currentTimeMillis() - start);

				notSingleBizRoleUserAppntPermItemStrSet.addAll(bizRolePermMenuSet);

				// A granted string is dropped if it appears in either disabled set, so a disable
				// always wins over a grant from any source.
				notSingleBizRoleUserAppntPermItemStrSet = notSingleBizRoleUserAppntPermItemStrSet.stream().filter(x -> !userDirectDisPermMenuSet.contains(x) && !bizRoleDisPermMenuSet.contains(x)).collect(Collectors.toSet());
				logger.info("\n{}-耗时，{}ms", "notSingleBizRoleUserAppntPermItemStrSet", System.currentTimeMillis() - start);
				map.put("notSingleBizRoleUserAppntPermItemStrSet", notSingleBizRoleUserAppntPermItemStrSet);
			} else {
				// In single-business-role mode, only business-role grants minus business-role
				// disables count; direct and common-role grants are ignored.
				Set<String> bizRolePermMenuSet = BizRoleFunPermService.getUserAppEntPermItemStrSet(userId);
				Callable<Set<String>> bizRoleDisPermMenuSetCallable = new Callable<Set<String>>() {
					@Override
					public Set<String> call() throws Exception {
						return BizRoleFunPermService.getDisUserAppEntPermItemStrSet(userId);
					}
				};
				Future<Set<String>> bizRoleDisPermMenuSetFuture = pool.submit(bizRoleDisPermMenuSetCallable, RequestContext.get());
				Set<String> bizRoleDisPermMenuSet = bizRoleDisPermMenuSetFuture.get();

				singleBizRoleUserAppntPermItemStrSet.addAll(bizRolePermMenuSet);

				singleBizRoleUserAppntPermItemStrSet = singleBizRoleUserAppntPermItemStrSet.stream().filter(x -> !bizRoleDisPermMenuSet.contains(x)).collect(Collectors.toSet());
				map.put("singleBizRoleUserAppntPermItemStrSet", singleBizRoleUserAppntPermItemStrSet);
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return map;
	}

	/**
	 * 获取菜单权限点最终集（加禁用配置）
	 * @param userId
	 * @param menuAppEntityPermList
	 * @param hasPermMenuIdsInCheckPermAllUserApp
	 * @param paraMap 仅仅是一个map对象，不做筛选key
	 * @return
	 */
	private static Set<String> getFinalHasPermMenuSet(Long userId, List<Object[]> menuAppEntityPermList, Set<String> hasPermMenuIdsInCheckPermAllUserApp, Map<String, Object> paraMap) {
		// Takes the flag from paraMap when present, otherwise from the global setting. In single
		// mode the direct, common-role and direct-disable futures are never awaited. A failure
		// while waiting is logged and leaves the result empty, so every checked menu then counts
		// as ungranted.
		final boolean isSingleBizRole = (null != paraMap && null != paraMap.get("isSingleBizRole")) ? (boolean) paraMap.get("isSingleBizRole") : PermCommonUtil.isEnableSingleBizRole();
		Callable<Set<String>> userDirectFunPermMenuSetCallable = new Callable<Set<String>>() {
			@Override
			public Set<String> call() throws Exception {
				return DirectAuthorizeHelper.hasPermMenuList(userId, menuAppEntityPermList);
			}
		};
		Future<Set<String>> userDirectFunPermMenuSetFuture = pool.submit(userDirectFunPermMenuSetCallable, RequestContext.get());

		Callable<Set<String>> comRoleFunPermMenuSetCallable = new Callable<Set<String>>() {
			@Override
			public Set<String> call() throws Exception {
				return CommRoleFunPermService.hasPermMenuList(userId, menuAppEntityPermList);
			}
		};
		Future<Set<String>> comRoleFunPermMenuSetFuture = pool.submit(comRoleFunPermMenuSetCallable, RequestContext.get());

		Callable<Set<String>> userDirectDisPermMenuSetCallable = new Callable<Set<String>>() {
			@Override
			public Set<String> call() throws Exception {
				return UserDirectFunPermService.hasDisPermMenuList(userId, menuAppEntityPermList);
			}
		};
		Future<Set<String>> userDirectDisPermMenuSetFuture = pool.submit(userDirectDisPermMenuSetCallable, RequestContext.get());

		Callable<Set<String>> bizRoleDisPermMenuSetCallable = new Callable<Set<String>>() {
			@Override
			public Set<String> call() throws Exception {
				return BizRoleFunPermService.hasDisPermMenuList(userId, menuAppEntityPermList);
			}
		};
		Future<Set<String>> bizRoleDisPermMenuSetFuture = pool.submit(bizRoleDisPermMenuSetCallable, RequestContext.get());

		Set<String> bizRolePermMenuSet = BizRoleFunPermService.hasPermMenuList(userId, menuAppEntityPermList);

		Set<String> finalHasPermMenuSet = new HashSet<>(64);
		try {
			Set<String> allHasPermMenuSet = new HashSet<>(64);

			Set<String> bizRoleDisPermMenuSet = bizRoleDisPermMenuSetFuture.get();

			allHasPermMenuSet.addAll(bizRolePermMenuSet);
			allHasPermMenuSet.addAll(hasPermMenuIdsInCheckPermAllUserApp);
			if (!isSingleBizRole) {
				Set<String> userDirectFunPermMenuSet = userDirectFunPermMenuSetFuture.get();
				Set<String> comRoleFunPermMenuSet = comRoleFunPermMenuSetFuture.get();
				Set<String> userDirectDisPermMenuSet = userDirectDisPermMenuSetFuture.get();

				allHasPermMenuSet.addAll(userDirectFunPermMenuSet);
				allHasPermMenuSet.addAll(comRoleFunPermMenuSet);

				finalHasPermMenuSet = allHasPermMenuSet.stream().filter(x -> !userDirectDisPermMenuSet.contains(x) && !bizRoleDisPermMenuSet.contains(x)).collect(Collectors.toSet());
			} else {
				finalHasPermMenuSet = allHasPermMenuSet.stream().filter(x -> !bizRoleDisPermMenuSet.contains(x)).collect(Collectors.toSet());
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return finalHasPermMenuSet;
	}

	/**
	 * Hides a parent menu when all of its children are hidden. Menus whose parent is empty or the
	 * app id itself are top level and never become children here. After hiding a parent, only its
	 * immediate parent is rechecked. Example: P with children C1 and C2 both hidden adds P, and if
	 * P is G's only child, G is added too.
	 */
	private static void computeSeniorMenu(String appId, List<AppMenuInfo> menuList, List<String> noPermMenuIds) {
		Map<String, List<String>> menuMap = new HashMap<>(menuList.size());
		Map<String, String> menuNodeMap = new HashMap<>(menuList.size());
		for (AppMenuInfo menuInfo : menuList) {
			String id = menuInfo.getId();
			String parentId = menuInfo.getParentId();
			if (!StringUtils.isEmpty(parentId) && !parentId.equals(appId)) {
				menuMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(id);
				menuNodeMap.put(id, parentId);
			}
		}

		if (menuMap.size() > 0) {
			for (Map.Entry<String, List<String>> entry : menuMap.entrySet()) {
				String menuId = entry.getKey();
				List<String> menuIdList = entry.getValue();
				Iterator<String> iterator = menuIdList.iterator();
				while (iterator.hasNext()) {
					String childMenuId = iterator.next();
					// This removes entries from the lists in menuMap itself, so a later recheck of
					// the same parent sees only the children still visible.
					if (noPermMenuIds.contains(childMenuId)) {
						iterator.remove();
					}
				}

				if (menuIdList.isEmpty()) {
					noPermMenuIds.add(menuId);
					String parentId = menuNodeMap.get(menuId);
					if (StringUtils.isEmpty(parentId)) {
						continue;
					} else {
						menuIdList = menuMap.get(parentId);
						if (menuIdList != null && !menuIdList.isEmpty()) {
							Iterator<String> iterator1 = menuIdList.iterator();
							while (iterator1.hasNext()) {
								String childMenuId = iterator1.next();
								if (noPermMenuIds.contains(childMenuId)) {
									iterator1.remove();
								}
							}

							if (menuIdList.isEmpty()) {
								noPermMenuIds.add(parentId);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 管理员对部分菜单的屏蔽：如实体操作日志只允许审计管理员使用，ksql脚本分析记录只允许超级管理员或有该菜单视图权限的管理员
	 *
	 * @param userId
	 * @param menuList
	 * @param paramMap
	 * @return
	 */
	private static List<String> adminDisMenuList(Long userId,
												 List<AppMenuInfo> menuList, Map<String, Object> paramMap) {
		List<String> noPermMenuIds = new ArrayList<>();
		PermissionService permService = ServiceFactory.getService(PermissionService.class);

		// Uses the flags already in paramMap when present, so the permission service is queried
		// only when the map lacks them.
		boolean isAdminType = (null != paramMap && null != paramMap.get("isAdmintype")) ? (boolean) paramMap.get("isAdmintype") : permService.isAdminUserWithParaMap(userId, AdminType.Administrator, paramMap);
		boolean isSuperAdminType = (null != paramMap && null != paramMap.get("isSuperAdmin")) ? (boolean) paramMap.get("isSuperAdmin") : permService.isAdminUserWithParaMap(userId, ADMINTYPE_SUPERADMIN, paramMap);

		for (AppMenuInfo appMenuInfo : menuList) {
			String formNum = appMenuInfo.getFormId();
			// 非标单据
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}
			String menuId = appMenuInfo.getId();
			String parmName = appMenuInfo.getParams();
			String formId = appMenuInfo.getFormId();
			if (StringUtils.isNotEmpty(parmName)) {
				// A menu's params are parsed as a JSON object, and its flags must be the string
				// "true" to take effect.
				Map parmInfo = SerializationUtils.fromJsonString(parmName, Map.class);
				//只允许审计管理员访问
				String isAdminApp = (String) parmInfo.get("administratorOnlyUse");
				if ("true".equals(isAdminApp) && !isAdminType) {
					String adminAppId = appMenuInfo.getId();
					noPermMenuIds.add(adminAppId);
				}

				if ("bd_ksql_query_function".equals(formId)) {
					String tenantId = RequestContext.get().getTenantId();
					// The system property "<tenantId>_queryAnalyzer" controls this menu. When
					// unset, it has no effect. Any value other than "true" (case-insensitive)
					// hides the menu from everyone except super admins.
					String isVisible = System.getProperty(tenantId + "_queryAnalyzer");
					if (isVisible != null && !"true".equalsIgnoreCase(isVisible) && !isSuperAdminType) {
						noPermMenuIds.add(menuId);
					}
				}

				//只允许超级管理员、审计管理员访问
				String isSuperAdminApp = (String) parmInfo.get("superAdminOnlyUse");
				// Hidden unless the user is both a super admin and an admin type; failing either
				// check hides it.
				if ("true".equals(isSuperAdminApp) && (!isSuperAdminType || !isAdminType)) {
					noPermMenuIds.add(menuId);
				}
			}
		}
		return noPermMenuIds;
	}

	/**
	 * Falls back to PermissionServiceHelper when paramMap is null, empty or has no "isAdmintype"
	 * entry.
	 */
	private static List<String> superUserDisMenuList(Long userId, List<AppMenuInfo> menuList, Map<String, Object> paramMap) {
		boolean isadmintype = false;
		if (null == paramMap || paramMap.isEmpty() || null == paramMap.get("isAdmintype")) {//paramMap对象依然存在但内部元素为空
			isadmintype = PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator);
		} else {
			isadmintype = (boolean) paramMap.get("isAdmintype");
		}

		List<String> noPermMenuIds = new ArrayList<>();
		for (AppMenuInfo appMenuInfo : menuList) {
			String formNum = appMenuInfo.getFormId();
			// 非标单据
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}
			String menuId = appMenuInfo.getId();
			String parmName = appMenuInfo.getParams();
			String formId = appMenuInfo.getFormId();
			if (StringUtils.isNotEmpty(parmName)) {
				Map parmInfo = SerializationUtils.fromJsonString(parmName, Map.class);
				//只有审计管理员可以操作
				String isAdminMenu = (String) parmInfo.get("administratorOnlyUseExcSuperUser");
				// Menus flagged this way are hidden from anyone who is not an admin type,
				// including super users.
				if ("true".equals(isAdminMenu) && !isadmintype) {
					noPermMenuIds.add(menuId);
				}
				//查询分析器菜单按租户系统属性控制可见
				if ("bd_ksql_query_function".equals(formId)) {
					String tenantId = RequestContext.get().getTenantId();
					String isVisible = System.getProperty(tenantId + "_queryAnalyzer");
					// Unlike adminDisMenuList, there is no super-admin exemption here: a value
					// other than "true" hides this menu from super users too.
					if (isVisible != null && !"true".equalsIgnoreCase(isVisible)) {//已配置且不等于true时不允许访问
						noPermMenuIds.add(menuId);
					}
				}
			}
		}
		return noPermMenuIds;
	}
}
