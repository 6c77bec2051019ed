/*
 * Works out what an administrator user may manage (apps, menus, entity function permissions, org
 * ranges and extra users) from the admin groups recorded for that user. Most methods read the
 * user's group ids from a JSON entry in CacheMrg under the admin-group-user type.
 * getAdminHasPermAppIds fills that entry from the database on a miss, and every reader treats an
 * empty or "{}" entry as having no groups. For each group the code walks up the parent chain until
 * a group below level 1 has its own rows. When none is found it falls back to the admin-scheme
 * grants for the user's AdminType, or to all apps. An enableOldAdmin flag, taken from a caller's
 * paramMap when present, chooses between this group-based path and the scheme-only path, and a
 * super-admin strategy flag can replace lookups with the published system-cloud apps.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员权限缓存数据管理
 */
public class AdminPermCache {

	/**
	 * Used only by the perm_admin lookups in getAdminChargeApps, which record a failed load here
	 * and then return an empty list.
	 */
	private static final Log logger = LogFactory.getLog(AdminPermCache.class);

	/**
	 * App id for which getAdminNoPermMenuIds starts with three fixed menu ids already denied,
	 * unless the admin id is 10.
	 */
	public static final String APPID_BASE = "83bfebc8000037ac";

	/**
	 * With HRCLOUDID and one literal cloud id, these are the only clouds under admin permission
	 * control. Apps in any other cloud make getAdminNoPermMenuIds return null and checkAdminPerm
	 * return false.
	 */
	public static final String SYSCLOUDID = "83bfebc800000bac";
	public static final String HRCLOUDID = "0PEIU203SX4Y";
	//超管用户类型
	public static final String ADMINTYPE_SUPERADMIN = "10";
	//管理员增强-实体
	public final static String ENTITY_ADMIN = "perm_admin_edit";


	/**
	 * 获取管理员有权应用
	 * 
	 * @return List<String> 有权应用ID
	 */
	@Deprecated
	public static List<String> getHasPermAppIds(Long pUserID) {
		// Passes a null paramMap, so every flag and type is looked up through the services.
		return getHasPermAppIds(pUserID, null);
	}
	/**
	 * Returns an empty list when the service check fails or the cached AdminType is missing or
	 * NotAdmin. In group mode (enableOldAdmin false) a super admin gets the scheme apps and any
	 * other admin gets the group apps; the old mode always uses the scheme apps. Fixed app ids are
	 * then appended.
	 */
	public static List<String> getHasPermAppIds(Long pUserID,Map<String, Object> paramMap) {
		// Only user id 1 gets the extra fixed app id appended below.
		Long administratorUserId = 1L;
		PermissionService permService = (PermissionService) ServiceFactory.getService(PermissionService.class);
		if (!permService.isAdminUserWithParaMap(pUserID, "", paramMap)) {
			return new ArrayList<String>();
		}
		AdminType adminType = AdminUserCache.getAdminTypeWithParaMap(String.valueOf(pUserID),paramMap);
		if (adminType == null || adminType == AdminType.NotAdmin) {
			return new ArrayList<String>();
		}
		List<String> hasPermAppIds = new ArrayList<>(100);
		// A boolean stored under enableOldAdmin in paramMap takes precedence over the lookup, so a
		// caller can pin the mode.
		boolean enableOldAdmin = (null!=paramMap && null!= paramMap.get("enableOldAdmin")) ?
				(boolean)paramMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin(paramMap);
		if (!enableOldAdmin) {
			if (permService.isAdminUserWithParaMap(pUserID, ADMINTYPE_SUPERADMIN, paramMap)) {
				// 超管按虚拟管理员方式获取应用
				hasPermAppIds = getVirtualAdminHasPermAppIds(adminType);
			} else {
				hasPermAppIds = getAdminHasPermAppIds(pUserID, adminType);
			}
		}else {
			hasPermAppIds = getVirtualAdminHasPermAppIds(adminType);
		}
		// 管理员ID为1，默认具备权限管理系统应用权限
		if (pUserID.equals(administratorUserId)) {
			hasPermAppIds.add("3CW96DYJ=WK3");
		}
		// 默认都具备以下应用
		if (!hasPermAppIds.contains("0XWTKVOQW+ML")) {
			hasPermAppIds.add("0XWTKVOQW+ML");
		}
		if (!hasPermAppIds.contains("L+YYPU4WNDE")) {
			hasPermAppIds.add("L+YYPU4WNDE");
		}
		
		return hasPermAppIds;
	}

	/**
	 * 获取具体管理员可见的直接有权应用
	 * 
	 * @param userId
	 * @param adminType
	 * @return
	 */
	public static List<String> getAdminHasPermAppIds(Long userId, AdminType adminType) {
		// hasPermAppIds stays empty until the end, so apps gathered from every group are copied in
		// once. A group whose whole chain has no grants instead makes the call return the scheme
		// apps.
		String type = CacheMrg.getType4AdminGroupUser();
		List<String> hasPermAppIds = new ArrayList<>(100);
		// The cached value is JSON of a string map whose "group" entry is itself a JSON array of
		// admin group ids; "{}" counts as a miss.
		String adminInfoStr = CacheMrg.getCache(type, userId + "");
		Set<Long> userAdminGroupIds;
		if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
			Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr,
					Map.class);
			userAdminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
		} else {
			// On a miss, loads the user's groups under enabled schemes, ordered by level so the
			// first row is the shallowest group.
			String newSql = " SELECT uap.fuserid, uap.fadmingroupid, ug.flevel, ug.fadmintype FROM t_perm_useradmingroup uap "
					+ " INNER JOIN t_perm_admingroup ug ON uap.fadmingroupid = ug.fid "
					+ " INNER JOIN t_perm_adminscheme sch ON sch.fid = ug.fadminscheme "
					+ " WHERE uap.fuserid = ? AND sch.fenable = '1' ORDER BY ug.flevel ";
			userAdminGroupIds = DB.query(DBRoute.permission, newSql, new Object[] { userId },
					new ResultSetHandler<Set<Long>>() {
						@Override
						public Set<Long> handle(ResultSet rs) throws SQLException {

							// Only the first row sets adminRootType and adminType, since the query
							// binds one user id: level 1 gives "10" and deeper levels give "20".
							// Every row adds its group id. For example, rows at levels 2 and 3
							// give "20" and both group ids.
							Map<String, String> adminInfo = new HashMap<>(16);
							Set<String> userIds = new HashSet<>(16);
							Set<Long> adminGroupIds = new HashSet<>(16);
							String userID = "";
							while (rs.next()) {
								userID = rs.getString("FUSERID");
								Long adminGroupId = rs.getLong("FADMINGROUPID");
								adminGroupIds.add(adminGroupId);
								if (userIds.contains(userID)) {
									continue;
								}
								userIds.add(userID);
								String adminRootType;
								if (rs.getLong("FLEVEL") == 1) {
									adminRootType = "10";
								} else {
									adminRootType = "20";
								}
								String adminType = rs.getString("FADMINTYPE");
								adminInfo.put("adminRootType", adminRootType);
								adminInfo.put("adminType", adminType);
							}
							// With no rows the map stays empty and "{}" is cached, which every
							// reader in this class treats as no groups.
							if (adminGroupIds.size() > 0) {
								adminInfo.put("group", SerializationUtils.toJsonString(adminGroupIds));
							}
							// Writing the cache here lets the menu, check and range methods below
							// read the same group set without querying.
							CacheMrg.putCache(type, userId + "", SerializationUtils.toJsonString(adminInfo));
							return adminGroupIds;
						}
					});
		}

		// 逐级向上查找管理组实体管理权限所属的应用
		Set<String> appIds = new HashSet<>(100);
		// Walk-up example: a level-3 group with no function rows loads its level-2 parent, and if
		// the parent has app rows those are used. A level-1 group is never queried, so reaching
		// level 1 with nothing found leads to the scheme apps.
		for (Long adminGroupId : userAdminGroupIds) {
			Set<String> adminGroupIdBizAppIds = null;
			DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup",
					"id,parent,level");
			// A group id that cannot be loaded from perm_admingroup is skipped rather than failing
			// the call.
			if (adminGroup == null) {
				continue;
			}
			long level = adminGroup.getLong("level");
			long parentId = adminGroup.getLong("parent.id");
			while (level > 1 && CollectionUtils.isEmpty(adminGroupIdBizAppIds)) {
				adminGroupIdBizAppIds = getEntityAdminHasPermAppIds(adminGroup.getLong("id"));
				if (CollectionUtils.isEmpty(adminGroupIdBizAppIds)) {
					adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parentId, "perm_admingroup",
							"id,parent,level");
					level = adminGroup.getLong("level");
					parentId = adminGroup.getLong("parent.id");
				}
			}
			if (!CollectionUtils.isEmpty(adminGroupIdBizAppIds)) {
				appIds.addAll(adminGroupIdBizAppIds);
			} else {
				// One group without grants anywhere in its chain discards the apps already found
				// for other groups.
				return getVirtualAdminHasPermAppIds(adminType);
			}
		}
		if (CollectionUtils.isEmpty(hasPermAppIds)) {
			hasPermAppIds.addAll(appIds);
		}
		return hasPermAppIds;
	}

	/**
	 * Resolves AdminType itself with no paramMap; non-admins get an empty list.
	 */
	public static List<String> getAdminHasPermAppIds(Long userId) {
		AdminType adminType = AdminUserCache.getAdminType(userId.toString());
		if (adminType == null || adminType == AdminType.NotAdmin) {
			return new ArrayList<String>();
		}
		return getAdminHasPermAppIds(userId, adminType);
	}

	/**
	 * 获取具体管理员可见的不同实体管理的功能权限所属应用
	 * 
	 * @param adminGroupId
	 * @return
	 */
	private static Set<String> getEntityAdminHasPermAppIds(Long adminGroupId) {
		// Distinct app ids among one group's function rows. An empty set means the group has no
		// grants of its own, which is what drives the parent walk.
		StringBuilder sql = new StringBuilder();
		sql.append(" select distinct fappid from t_perm_admingroupfunperm where fusergroupid = ? ");
		return DB.query(DBRoute.basedata, sql.toString(), new Object[] { adminGroupId }, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				Set<String> set = new HashSet<>(100);
				while (rs.next()) {
					String appId = rs.getString("fappid");
					set.add(appId);
				}
				return set;
			}
		});
	}

	/**
	 * 获取虚拟管理员所管理的在用应用
	 * 
	 * @param adminType
	 * @return
	 */
	private static List<String> getVirtualAdminHasPermAppIds(AdminType adminType) {
		// With the super-admin strategy on, every admin type gets the same list from
		// AdminSchemeHelper.queryAllSysApp, and adminType is not used.
		boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
		//超管走新逻辑时，所负责的业务应用等同于系统云已发布的所有应用
		if (superAdminStrategy) {
			return AdminSchemeHelper.queryAllSysApp(false, true);
		}

		// Otherwise returns the distinct biz app ids listed in details of enabled schemes for this
		// admin type. adminType.toString() must parse as a long for the bind value.
		StringBuilder sql = new StringBuilder("select distinct dtl.fbizappid from t_perm_adminscheme ads ")
									.append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid) ")
									.append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid) ")
									.append(" where ads.fenable = '1' and ent.fadmintype = ? ");

		return DB.query(DBRoute.basedata, sql.toString(), new Object[] { new SqlParameter(":fadmintype", java.sql.Types.BIGINT, Long.parseLong(adminType.toString())) }, new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> list = new ArrayList<>(200);
				while (rs.next()) {
					String appId = rs.getString("fbizappid");
					list.add(appId);
				}
				return list;
			}
		});


	}

	/**
	 * 获取管理员无权菜单
	 */
	@Deprecated
	public static List<String> getAdminNoPermMenuIds(Long adminId, String appId) {
		// Passes a null paramMap, so the strategy flag, admin type and mode are all looked up
		// through the services.
		return getAdminNoPermMenuIds(adminId,appId,null);
	}
	/**
	 * Returns the menu ids of an app this admin may not open. It returns null when the user is not
	 * an admin or when the app's cloud is outside the controlled set, so callers must handle null
	 * apart from an empty list.
	 */
	public static List<String> getAdminNoPermMenuIds(Long adminId, String appId, Map<String, Object> paramMap) {
		boolean isSuperAdminStrategy = false;
		// A boolean stored under isSuperAdminStrategy in paramMap takes precedence over the
		// lookup.
		if (null != paramMap && null != paramMap.get("isSuperAdminStrategy")) {
			isSuperAdminStrategy = (boolean) paramMap.get("isSuperAdminStrategy");
		} else {
			isSuperAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
		}
		List<String> noPermMenuIds = new ArrayList<>(100);
		// For any admin except id 10, the base app and app 0XWTKVOQW+ML start with three fixed
		// menu ids denied. They stay in the final result and in the unpublished-menu shortcuts,
		// but not in the empty list returned for an app with no menus.
		if(!adminId.equals(10L)) { // 用户ID为10时不过滤以下菜单
			if (APPID_BASE.equals(appId)) {
				List<String> cosmicMenus = new ArrayList<>(10);
				cosmicMenus.add("/SLXJ2Z=GE0J");
				cosmicMenus.add("/SLXK+KV6J9S");
				cosmicMenus.add("/SLXLT9=3VCC");
				noPermMenuIds.addAll(cosmicMenus);
			} else if ("0XWTKVOQW+ML".equals(appId)) {
				List<String> cosmicMenus = new ArrayList<>(10);
				cosmicMenus.add("0Z=XT1146SQH");
				cosmicMenus.add("0Z=YK8U6WG1=");
				cosmicMenus.add("0Z=YKU9=29GP");
				noPermMenuIds.addAll(cosmicMenus);
			}
		}
		
        // A preset AdminType in paramMap avoids the service lookup.
        AdminType adminType = null;
		if(null!=paramMap && null!=paramMap.get("adminType")) {
			adminType = (AdminType)paramMap.get("adminType");
		}else {
			adminType = PermissionServiceHelper.getAdminType(adminId);
		}
		if (adminType == null || adminType == AdminType.NotAdmin) {
			return null;
		}
		// App info is fetched by app number, so the id is first mapped to a number; the number is
		// also reused for the menu and unpublished-menu lookups.
		String appNum = AppMetadataCache.getAppNumberById(appId);
		AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
		String cloudId = appInfo.getCloudId();
		// 只有指定云下的应用才会走虚拟管理员权限控制
		if (!cloudId.equals(SYSCLOUDID) && !cloudId.equals("0QLCSO6KKZC9") && !cloudId.equals(HRCLOUDID)) {
			return null;
		}
		
		// Holds granted keys in the form app id + entity number + permission item id with no
		// separator, matching checkPermKey built below.
		List<String> hasPermEntityNums = new ArrayList<String>(10);
		boolean enableOldAdmin = (null!=paramMap && null!= paramMap.get("enableOldAdmin")) ? 
			    (boolean)paramMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin(paramMap);
		if (!enableOldAdmin) {
			//有权实体
			Set<String> hasPermEntity = new HashSet<>(100);
			// Group mode: gathers the union of each group's own grants, or the grants of its
			// nearest ancestor that has any.
			String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
			if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
				Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
				Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
				
				for (Long adminGroupId : adminGroupIds) {
					Set<String> adminGroupHasPermEntity = new HashSet<>(100);
					DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
					long currentGroupId = adminGroupId;
					long level = adminGroup.getLong("level");
					long parent = adminGroup.getLong("parent.id");
					while(level > 1 && CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
						adminGroupHasPermEntity = getEntityAdminHasPermEntity(currentGroupId);
						if(!CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
							break;
						}
						adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
						currentGroupId = parent;
						level = adminGroup.getLong("level");
						parent = adminGroup.getLong("parent.id");
					}
					
					// If a group's chain has no grants, the super-admin strategy returns the
					// preset menus plus the app's unpublished menus. Otherwise the scheme keys for
					// adminType replace the grants and the loop stops, so later groups are not
					// read.
					if(!CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
						hasPermEntity.addAll(adminGroupHasPermEntity);
					} else if (isSuperAdminStrategy) {
						//超管权限策略开启后，获取不到权限信息时，走超管策略方法
						List<String> notPublishedMenuId = PermCommonUtil.getNotPublishedMenuIdByAppNum(appNum);
						noPermMenuIds.addAll(notPublishedMenuId);
						return noPermMenuIds;
					} else {
						hasPermEntityNums = getVirtualAdminHasPermEntity(adminType.toString());
						break;
					}
				}
				// The union is used only when no scheme fallback happened. With no group cache at
				// all the list stays empty, and every bound menu below is denied.
				if (CollectionUtils.isEmpty(hasPermEntityNums)){
					hasPermEntityNums = new ArrayList<>(hasPermEntity);
				}
			}
		} else {
			//enableOldAdmin==true 时：策略开启，返回未发布菜单；反之，通过虚拟管理员方法获取
			if (isSuperAdminStrategy) {
				List<String> notPublishedMenuId = PermCommonUtil.getNotPublishedMenuIdByAppNum(appNum);
				noPermMenuIds.addAll(notPublishedMenuId);
				return noPermMenuIds;
			} else {
				hasPermEntityNums = getVirtualAdminHasPermEntity(adminType.toString());
			}
		}
		
		// An app with no menus returns a new empty list, which drops the preset denied menus.
		List<AppMenuInfo> menuList = AppMetadataCache.getAppMenusInfoByAppId(appNum);
		if (menuList == null || menuList.size() == 0) {
			return new ArrayList<>();
		}
		List<String> allMenuFormNums = PermCommonUtil.getFormNumFromMenuMeta(menuList);
		// 返回菜单对应的绑定了功能权限的标识列表
		Map<String, Set<String>> entityPermItemMap = new HashMap<>();
		// Fills entityPermItemMap with entity number to bound permission item ids. The returned
		// list is matched against entity numbers below to skip menus with no bound permission.
		List<String> hasBindingPermForms = PermCommonUtil.getHasBindPermFormNums(allMenuFormNums, entityPermItemMap);
		
		// 各实体校验权限时所用的应用ID
		boolean paramMapIsEmpty = CollectionUtils.isEmpty(paramMap);
		// Maps each entity to the app id its permission is checked under, which may differ from
		// appId; this is the app part of the key.
		Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMapNew(appId, hasBindingPermForms, paramMap);

		// The first pass collects distinct form ids so that entity numbers resolve in one batch
		// call. PermCommonUtil.getEntityNumByFormNum is the per-menu fallback for forms the batch
		// misses.
		Set<String> formNumSet = new HashSet<>(8);
		for (AppMenuInfo appMenuInfo : menuList) {
			String formNum = appMenuInfo.getFormId();
			if (StringUtils.isEmpty(formNum)){
				continue;
			}
			formNumSet.add(formNum);
		}
		//批量获取实体编号
		Map<String, String> entNumAndFormNumMap = FormHelper.getEntityNumByFormNum(new ArrayList<>(formNumSet));

		for (AppMenuInfo appMenuInfo : menuList) {
			String formNum = appMenuInfo.getFormId();
			String menuId = appMenuInfo.getId();
			if (StringUtils.isEmpty(formNum)){
				continue;
			}
			String entityNum = (!CollectionUtils.isEmpty(entNumAndFormNumMap) && !StringUtils.isEmpty(entNumAndFormNumMap.get(formNum)))
							? entNumAndFormNumMap.get(formNum) : PermCommonUtil.getEntityNumByFormNum(formNum);
			if (entityNum == null) {
				continue;
			}

			// Menu params are JSON. An empty string leaves an empty map, so both flags read as
			// null.
			Map<String, Object> paramInfo = new HashMap<>(16);
			String paramName = appMenuInfo.getParams();
			if (StringUtils.isNotEmpty(paramName)) {
				paramInfo = SerializationUtils.fromJsonString(paramName, Map.class);
			}
			
			String superAdminOnlyUse = (String)paramInfo.get("superAdminOnlyUse");
			String superAdminOnlyUseExcSuperUser = (String)paramInfo.get("superAdminOnlyUseExcSuperUser");
			// With a non-empty paramMap, the booleans isAdmintype and isSuperAdmin must be
			// present, since they are cast and unboxed directly.
			boolean isadmintype = paramMapIsEmpty ? PermissionServiceHelper.isAdminUser(adminId, AdminType.Administrator) : (boolean)paramMap.get("isAdmintype");
			boolean issuperadmintype = paramMapIsEmpty ? PermissionServiceHelper.isAdminUser(adminId, ADMINTYPE_SUPERADMIN) : (boolean)paramMap.get("isSuperAdmin");
			//如果是只允许超管使用
			if ("true".equals(superAdminOnlyUse) || "true".equals(superAdminOnlyUseExcSuperUser)) {
				//排除超管
				if(!issuperadmintype || !isadmintype) {
					noPermMenuIds.add(menuId);
				}
			}
			//只有对应的业务表单才会有实际权限
			if (!hasBindingPermForms.contains(entityNum)) {
				continue;
			}
			// 菜单的功能权限项
			String permItemId = appMenuInfo.getPermission();
			String parameterType = appMenuInfo.getParamType();
			// 未设置功能权限项时，按参数类型取默认权限项
			if (StringUtils.isEmpty(permItemId)) {
				// List, report and form parameter types, and any unrecognised type, default to one
				// item id; bill and base types use the other.
				if ("ListShowParameter".equalsIgnoreCase(parameterType)
						|| "ReportShowParameter".equalsIgnoreCase(parameterType)
						|| "FormShowParameter".equalsIgnoreCase(parameterType)) {
					permItemId = "47150e89000000ac";
				} else if ("BillShowParameter".equalsIgnoreCase(parameterType)
						|| "BaseShowParameter".equalsIgnoreCase(parameterType)) {
					permItemId = "47156aff000000ac";
				} else {
					permItemId = "47150e89000000ac";
				}
			}
			Set<String> bindingPermItemIds = entityPermItemMap.get(entityNum);
			// A menu whose permission item is not bound to its entity is never denied by this
			// check.
			if (CollectionUtils.isEmpty(bindingPermItemIds) || !bindingPermItemIds.contains(permItemId)) {
				continue;
			}
			String checkPermAppId = checkPermEntityAppMap.get(entityNum);
			// 组装：应用ID + entityNum + permItemId
			String checkPermKey = checkPermAppId + entityNum + permItemId;
			if (!hasPermEntityNums.contains(checkPermKey)) {
				noPermMenuIds.add(menuId);
			}
		}
		//以下菜单始终不作为无权菜单
		noPermMenuIds.remove("18XQ/L5XWABD");
		noPermMenuIds.remove("1707867508263933952");
		return noPermMenuIds;
	}
	/**
	 * 管理组具有的权限实体编号
	 */
	private static Set<String> getEntityAdminHasPermEntity(Long adminGroupId) {
		String sql =" SELECT DISTINCT fappid||fentitynum||fpermitemid as res FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
		Set<String> hasPermEntityNums = DB.query(DBRoute.permission, sql,
				new ResultSetHandler<Set<String>>() {
					@Override
					public Set<String> handle(ResultSet rs) throws SQLException {
						Set<String> entity = new HashSet<>(200);
						while (rs.next()) {
							String entityNum = rs.getString("res");
							entity.add(entityNum);
						}
						return entity;
					}
				});
		return hasPermEntityNums;
	}
	/**
	 * 虚拟管理员具备的实体权限编号
	 */
	private static List<String> getVirtualAdminHasPermEntity(String adminType) {
		// Scheme keys for an admin type in the same concatenated form, distinct across all enabled
		// schemes that list the type.
		String sql =  new StringBuffer("select distinct dtl.fbizappid||dtl.fentitynum||dtl.fpermitemid as res from t_perm_adminscheme ads ")
						.append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid) ")
						.append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid) ")
						.append(" where ads.fenable = '1' ")
						.append(" and ent.fadmintype = ? ").toString();
		List<String> hasPermEntityNums = DB.query(DBRoute.basedata, sql,
				new Object[] {new SqlParameter(":fadmintype", java.sql.Types.BIGINT, Long.valueOf(adminType)) },
				new ResultSetHandler<List<String>>() {
					@Override
					public List<String> handle(ResultSet rs) throws SQLException {
						List<String> list = new ArrayList<>(200);
						while (rs.next()) {
							String res = rs.getString("res");
							list.add(res);
						}
						return list;
					}
				});
		return hasPermEntityNums;
	}

	/**
	 * 校验管理员指定业务单据的权限
	 * 
	 * @param adminId
	 * @param appId
	 * @param entityNum
	 * @return
	 */
	@Deprecated
	public static boolean checkAdminPerm(Long adminId, String appId, String entityNum) {
		// A null permItemId checks the entity without naming a specific item.
		return checkAdminPerm(adminId,appId,entityNum,null);
	}
	/**
	 * 校验管理员指定业务单据及功能权限项的权限
	 * @param adminId
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	public static boolean checkAdminPerm(Long adminId, String appId, String entityNum, String permItemId) {
		//取校验权限所用的应用ID
		appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
		// 是否是管理员
		if (!PermissionServiceHelper.isAdminUser(adminId)) {
			// Non-admins fail before any binding check. appId has already been replaced by the
			// check-permission app id, and that id drives the cloud lookup and the grant queries
			// below.
			return false;
		}
		// 不需要管理权限的单据，不进行校验
		boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		// An entity with no bound function permission passes for any admin, before the cloud
		// filter is applied.
		if (!isBinding) {
			return true;
		}
        // 如果传了功能权限项，且不需要管理权限的功能权限项，不进行校验
		if (StringUtils.isNotEmpty(permItemId)) {
			// Likewise, a named item that is not bound to the entity passes without further
			// checks.
			boolean isBindingPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
			if(!isBindingPerm) {
				return true;
			}
		}
		String appNum = AppMetadataCache.getAppNumberById(appId);
		AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
		String cloudId = appInfo.getCloudId();

		// 只有指定云下的应用才会走虚拟管理员权限控制
		if (!cloudId.equals(SYSCLOUDID) && !cloudId.equals("0QLCSO6KKZC9") && !cloudId.equals(HRCLOUDID)) {
			return false;
		}

		//管理员权限编辑实体直接有权
		if (ENTITY_ADMIN.equals(entityNum)) {
			// For controlled clouds, the admin edit entity passes without consulting grants.
			return true;
		}
		
		AdminType adminType = PermissionServiceHelper.getAdminType(adminId);
		
		// Group mode walks each group up by grant count. A chain with grants is checked against
		// the exact app, entity and item: a hit returns true and a miss moves on to the next
		// group. A chain with no grants returns the scheme check result at once and skips later
		// groups.
		if (!PermCommonUtil.hasEnableOldAdmin()) {
			String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
			if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
				//取出用户所属管理组
				Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr,Map.class);
				Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"),Set.class);
				//用户可能被分配了多个管理组，每一个都要判断
				for (Long adminGroupId : adminGroupIds) {
					int entityAdminGroupPermNum = 0;
					DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
					long currentGroupId = adminGroupId;
					long level = adminGroup.getLong("level");
					long parent = adminGroup.getLong("parent.id");
					// A group that starts at level 1 never enters the loop, keeps count 0, and
					// goes to the scheme check.
					while(level > 1) {
						entityAdminGroupPermNum = countEntityAdminGroupPerm(currentGroupId);
						if (entityAdminGroupPermNum != 0) {
							break;
						}
						adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
						currentGroupId = parent;
						level = adminGroup.getLong("level");
						parent = adminGroup.getLong("parent.id");
					}
					if (entityAdminGroupPermNum != 0) {
						boolean entityAdminPerm = checkEntityAdminPerm(currentGroupId, appId, entityNum, permItemId);
						// 找到精细化权限，就直接不再校验虚拟管理员权限
						if (entityAdminPerm) {
							return entityAdminPerm;
						}
					} else {
						//管理组的实体管理权限数等于0，则查虚拟管理员权限；大于0，则查实体管理权限
						Set<String> permItemSet = StringUtils.isEmpty(permItemId) ? new HashSet<>(1) : new HashSet<>(Collections.singletonList(permItemId));
						return AdminSchemeHelper.checkVirtualAdminPerm(adminType, appId, entityNum, permItemSet);
					}
				}
			}
			// Returns false when there is no group cache or when every granting chain missed.
			return false;
		} else {
			// Old mode uses the scheme check only; an empty item set means no specific item is
			// required.
			Set<String> permItemSet = StringUtils.isEmpty(permItemId) ? new HashSet<>(1) : new HashSet<>(Collections.singletonList(permItemId));
			return AdminSchemeHelper.checkVirtualAdminPerm(adminType, appId, entityNum, permItemSet);
		}
	}

	/**
	 * True when at least one function row matches the group, app and entity, and also the item
	 * when one is given; the values are bound as typed parameters.
	 */
	private static boolean checkEntityAdminPerm(Long adminGroupId, String appId, String entityNum, String permItemId) {
		String sql =" SELECT count(0) cnt FROM t_perm_admingroupfunperm WHERE fusergroupid = ?" +
				" AND fappid = ?" +
				" AND fentitynum = ?";
		List<Object> params = new ArrayList<>(4);
		params.add(new SqlParameter(":fusergroupid", java.sql.Types.BIGINT, adminGroupId));
		params.add(new SqlParameter(":fappid", java.sql.Types.VARCHAR, appId));
		params.add(new SqlParameter(":fentitynum", java.sql.Types.VARCHAR, entityNum));
		if (StringUtils.isNotEmpty(permItemId)) {
			sql += " AND fpermitemid = ? ";
			params.add(new SqlParameter(":fpermitemid", java.sql.Types.VARCHAR, permItemId));
		}
		Boolean exists = DB.query(DBRoute.permission, sql,
				params.toArray(),
				new ResultSetHandler<Boolean>() {
					@Override
					public Boolean handle(ResultSet rs) throws SQLException {
						if (rs.next()) {
							int count = rs.getInt("cnt");
							if (count >= 1) {
								return Boolean.TRUE;
							}
						}
						return Boolean.FALSE;
					}
				});
		return exists;
	}

	/**
	 * Counts a group's function rows, and the walk treats 0 as no grants of its own. The group id
	 * is appended into the SQL text, and an empty result reads as 0.
	 */
	public static int countEntityAdminGroupPerm(Long adminGroupId) {
		String sql =" SELECT count(0) cnt FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
		int count = DB.query(DBRoute.permission, sql,
				new ResultSetHandler<Integer>() {
					@Override
					public Integer handle(ResultSet rs) throws SQLException {
						int count = 0;
						if (rs.next()) {
							count = rs.getInt("cnt");
						}
						return count;
					}
				});
		return count;
	}

	@Deprecated
	public static boolean checkVirtualAdminPerm(AdminType adminType, String appId, String entityNum) {
		// Delegates with a null item set, so the entity is checked without naming an item.
		return AdminSchemeHelper.checkVirtualAdminPerm(adminType,appId,entityNum, null);
	}

	/**
	 * 管理组附加用户
	 */
	public static List<Long> getAdminExtraUser(Long userId) {
		// Returns the union of users attached to any of the user's own groups, with no parent
		// walk. The list is empty when there is no group cache.
		Set<Long> adminGroupExtraUsers = new HashSet<>(100);
		String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
		if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
			Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
			Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
			StringBuilder sql = new StringBuilder()
					.append(" SELECT fuserid FROM t_perm_admingroupadduser WHERE fusergroupid IN (");
			for (Long adminGroupId : adminGroupIds) {
				sql.append(adminGroupId).append(',');
			}
			// Drops the trailing comma: groups 5 and 7 give "IN (5,7)".
			sql.deleteCharAt(sql.length()-1);
			sql.append(')');
			Set<Long> adminGroupExtraUser = DB.query(DBRoute.permission, sql.toString(),
					new ResultSetHandler<Set<Long>>() {
						@Override
						public Set<Long> handle(ResultSet rs) throws Exception {
							Set<Long> userIds = new HashSet<>(100);
							while (rs.next()) {
								Long userId = rs.getLong("fuserid");
								userIds.add(userId);
							}
							return userIds;
						}
					});
			adminGroupExtraUsers.addAll(adminGroupExtraUser);
		}
		return new ArrayList<>(adminGroupExtraUsers);
	}

	/**
	 * 获取用户负责的组织范围（业务单元及管理员管理的组织）
	 * @param userId 用户ID
	 * @param viewType 组织范围类型
	 * @return 权限组织结果
	 */
	public static HasPermOrgResult getAdminChargeOrgRange(Long userId, String viewType){
		// Pins enableOldAdmin in a fresh map so the super-admin check reads the mode from it.
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
		return getAdminChargeOrgRangeWithParaMap(userId, viewType, paraMap );
	}

	/**
	 * A true flag with an empty list means all orgs. A false flag with a list means only those
	 * orgs, and a false flag with an empty list means no group cache or no groups.
	 */
	public static HasPermOrgResult getAdminChargeOrgRangeWithParaMap(Long userId, String viewType, Map<String, Object> paraMap) {
		if(AdminUserCache.isAdminUserWithParaMap(userId.toString(), ADMINTYPE_SUPERADMIN, paraMap)){
			//超级管理员包含了所有业务单元与组织
			return new HasPermOrgResultImpl(true, new ArrayList<>(1));

		}
		//获取用户管理组缓存
		String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
		//管理员配置的管理组
		if(StringUtils.isEmpty(adminInfoStr) || "{}".equals(adminInfoStr)){
			return new HasPermOrgResultImpl(false, new ArrayList<>(1));
		}

		Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
		if (null == adminInfo || adminInfo.isEmpty()){
			return new HasPermOrgResultImpl(false, new ArrayList<>(1));
		}
		String group = adminInfo.get("group");
		if(StringUtils.isEmpty(group)){
			return new HasPermOrgResultImpl(false, new ArrayList<>(1));
		}
		Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(group, Set.class);
		if(null == adminGroupIds || adminGroupIds.isEmpty()){
			return new HasPermOrgResultImpl(false, new ArrayList<>(1));
		}
		//存放用户所有的组Set 需要排除可能重复的组织
		Set<Long> admGroupSetOfUser = new HashSet<>(adminGroupIds.size());
		// Adds the user's own groups plus all their ancestors, so a single batch range query
		// covers every group the walk can read.
		admGroupSetOfUser.addAll(adminGroupIds);

		//获取所有管理组的父级
		Map<Long, AdmGroup> DBAdmGroupMap = AdminGroupHelper.getAdmGroupMap();
		for(Long groupId : adminGroupIds){
			appendAdmGroupSetOfUser(admGroupSetOfUser, groupId, DBAdmGroupMap);
		}

		//只要有一个管理组的范围为空，即为全组织权限
		//存放最终的权限组织ID
		Set<Long> finalOrgRangeSet = new HashSet<>(128);

		//管理组对应的所有权限组织范围
		Map<Long, Set<Long>> bizunitOrOrgRangeMap = AdminGroupHelper.getBizunitOrOrgRangeMap(viewType, admGroupSetOfUser);
		// Example: group A at level 3 has no range and its parent B at level 2 has orgs {100,200},
		// so A contributes {100,200}. If any walk reaches level 1 without a range, the whole
		// result is all orgs.
		for (Long adminGroupId : adminGroupIds){
			Set<Long> adminOrgRange = new HashSet<>(100);
			AdmGroup adminGroup = DBAdmGroupMap.get(adminGroupId);
			if (null == adminGroup){
				throw new KDBizException("admingroup：["+adminGroupId + "] not exists，please check data correctness。");
			}
			long currentGroupId = adminGroupId;
			Integer level = adminGroup.getLevel();
			long parent = adminGroup.getParent();

			while(level > 1  && CollectionUtils.isEmpty(adminOrgRange)){
				adminOrgRange = bizunitOrOrgRangeMap.get(currentGroupId);
				if (!CollectionUtils.isEmpty(adminOrgRange)){
					break;
				}
				adminGroup = DBAdmGroupMap.get(parent);
				if (null == adminGroup){
					throw new KDBizException("admingroup：["+adminGroupId + "] not exists，please check data correctness。");
				}
				currentGroupId = parent;
				level = adminGroup.getLevel();
				parent = adminGroup.getParent();
			}
			if (CollectionUtils.isEmpty(adminOrgRange)){
				//其中一个管理组范围为空，所以直接是全组织权限
				return new HasPermOrgResultImpl(true, new ArrayList<>(1));
			}else {
				finalOrgRangeSet.addAll(adminOrgRange);
			}
		}
		return new HasPermOrgResultImpl(false, new ArrayList<>(finalOrgRangeSet));
	}

	/**
	 * 将所有父级管理组ID添加到组的ID Set 中
	 * @param admGroupSetOfUser 组织组Set原始数据
	 * @param groupId 当前管理组ID
	 * @param DBAdmGroupMap 所有管理组集合
	 */
	private static void appendAdmGroupSetOfUser(Set<Long> admGroupSetOfUser, Long groupId, Map<Long, AdmGroup> DBAdmGroupMap) {
		// Adds ancestors recursively until it reaches a parent id of 0. A missing group or a null
		// level throws, and the chain must end at parent 0 for the recursion to stop.
		AdmGroup admGroup = DBAdmGroupMap.get(groupId);
		if (null == admGroup){
			throw new KDBizException("admingroup：["+groupId + "] not exists，please check data correctness。");
		}
		Integer level = admGroup.getLevel();
		if (null == level){
			throw new KDBizException("admingroup：["+groupId + "] level is null，please check data correctness。");
		}
		Long parentId = admGroup.getParent();
		if (Objects.equals(parentId, 0L)){
			return;
		}
		admGroupSetOfUser.add(parentId);
		appendAdmGroupSetOfUser(admGroupSetOfUser, parentId, DBAdmGroupMap);
	}

	/**
	 * 具体业务单元范围
	 */
	private static Set<Long> getEntityAdminGroupOrgRange(Long adminGroupId, String viewType) {
		// Returns a group's org ids. viewType "01" reads the org table, and any other value, null
		// included, reads the business unit table; the group id is appended into the SQL.
		String table = null;
		if ("01".equals(viewType)) {
			// 行政视图控制
			table = "t_perm_admingrouporg";

		} else {
			// 业务视图时,控制的是业务单元
			table = "t_perm_admingroupbizunit";
		}

		String adminOrgRange =" SELECT forgid FROM " + table
				+ " WHERE fusergroupid = " + adminGroupId;
		return DB.query(DBRoute.permission, adminOrgRange,
				new ResultSetHandler<Set<Long>>() {
					@Override
					public Set<Long> handle(ResultSet rs) throws Exception {
						Set<Long> appRange = new HashSet<>(100);
						while (rs.next()) {
							Long orgId = rs.getLong("forgid");
							appRange.add(orgId);
						}
						return appRange;
					}
				});
	}

	/**
	 * 获取管理员有在用应用
	 *
	 * @return List<String> 有权应用ID
	 */
	public static List<String> getAdminChargeAppRange(Long userId) {
		return getAdminChargeAppRange(userId,null);
	}

	/**
	 * Walks each group up over its perm_admingroupapp rows. If any chain has none, all biz apps
	 * are added and the collected group apps are cleared, so the result is just the biz app list.
	 * Otherwise it is the union across groups, and empty when there is no group cache.
	 */
	public static List<String> getAdminChargeAppRange(Long userId, Map<String, Object> paraMap) {
		Set<String> appRange = new HashSet<>(1000);
		String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
		if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
			//取出用户所属管理组
			Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr,Map.class);
			Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"),Set.class);

			Set<String> adminGroupAppRanges = new HashSet<>(100);
			//用户可能被分配了多个管理组，每一个都要判断
			for (Long adminGroupId : adminGroupIds) {
				Set<String> adminGroupAppRange = new HashSet<>(100);
				DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
				long currentGroupId = adminGroupId;
				long level = adminGroup.getLong("level");
				long parent = adminGroup.getLong("parent.id");
				while(level > 1 && CollectionUtils.isEmpty(adminGroupAppRange)) {
					adminGroupAppRange = getEntityAdminGroupAppRange(currentGroupId);
					if(!CollectionUtils.isEmpty(adminGroupAppRange)) {
						break;
					}
					adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
					currentGroupId = parent;
					level = adminGroup.getLong("level");
					parent = adminGroup.getLong("parent.id");
				}
				if (CollectionUtils.isEmpty(adminGroupAppRange)) {
					List<String> getVirtualAdminGroupAppRange = getVirtualAdminGroupAppRange();
					appRange.addAll(getVirtualAdminGroupAppRange);
					adminGroupAppRanges.clear();
					break;
				} else {
					adminGroupAppRanges.addAll(adminGroupAppRange);
				}
			}
			appRange.addAll(adminGroupAppRanges);
		}
		return new ArrayList<>(appRange);
	}

	/**
	 * 获取虚拟管理员所管理的在用应用
	 *
	 * @return
	 */
	private static List<String> getVirtualAdminGroupAppRange() {

		// Returns the ids of every business app from BizAppServiceHelp, or an empty list when
		// there are none.
		List<String> appRange = new ArrayList<>(100);
		
		DynamicObjectCollection allBizApps = BizAppServiceHelp
				.getAllBizApps();
		if (allBizApps == null || allBizApps.isEmpty()) {
			return appRange;
		}
		for (DynamicObject dynamicObject : allBizApps) {
			String appId = dynamicObject.getString("id");
			appRange.add(appId);
		}
		return appRange;
	}


	/**
	 * 管理组中指定实体管理的应用
	 *
	 * @param adminGroupId
	 * @return
	 */
	private static Set<String> getEntityAdminGroupAppRange(
			Long adminGroupId) {
		// The app field may come back as a referenced object, whose primary key is taken as a
		// String, or as a plain string id. Null rows and null apps are skipped.
		Set<String> appRange = new HashSet<>(100);
		String entityName = "perm_admingroupapp";
		String selectProperties = "app";
		QFilter[] filters = { new QFilter("usergroup.id", "=",adminGroupId)};
		Map<Object, DynamicObject> adminGroupApps = BusinessDataServiceHelper
				.loadFromCache(entityName, selectProperties, filters);
		
		if(adminGroupApps == null || adminGroupApps.size() == 0) {
			return appRange;
		}
		
		for(DynamicObject adminGroupApp : adminGroupApps.values()) {
			if(adminGroupApp == null) {
				continue;
			}
			if(adminGroupApp.get("app") == null) {
				continue;
			}
			if(adminGroupApp.get("app") instanceof DynamicObject) {
				appRange.add((String)adminGroupApp.getDynamicObject("app").getPkValue());
			}else if(adminGroupApp.get("app") instanceof String) {
				appRange.add(adminGroupApp.getString("app"));
			}
		}
		return appRange;
	}

	/**
	 * 实体管理的系统应用
	 *
	 * @param adminGroupId
	 * @return
	 */
	private static Set<String> getEntityAdminGroupSysRange(Long adminGroupId) {
		// Returns the distinct app ids of a group's function rows, read on the permission route
		// with the id appended into the SQL.
		String appRange =" SELECT DISTINCT fappid FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
		return DB.query(DBRoute.permission, appRange,
				new ResultSetHandler<Set<String>>() {
					@Override
					public Set<String> handle(ResultSet rs) throws Exception {
						Set<String> appRange = new HashSet<>(100);
						while (rs.next()) {
							String appId = rs.getString("fappid");
							appRange.add(appId);
						}
						return appRange;
					}
				});
	}

	/**
	 * 实体管理的功能权限项
	 *
	 * @param adminGroupId
	 * @param appId 应用ID
	 * @param entityNum 实体编码
	 * @return
	 */
	public static Set<String> getEntityAdminPerm(Long adminGroupId, String appId, String entityNum) {
		
		// Returns the permission item ids a group holds for one app and entity, bound as typed
		// parameters; the set is empty when there are none.
		String sql=" SELECT fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = ? "
			+" AND fappid = ? "
			+" AND fentitynum = ? ";
		
		Set<String> adminGroupPerm = DB.query(DBRoute.permission, sql,
				new Object[]{ new SqlParameter(":fusergroupid", java.sql.Types.BIGINT, adminGroupId),
						new SqlParameter(":fappid", java.sql.Types.VARCHAR,appId),
						new SqlParameter(":fentitynum", java.sql.Types.VARCHAR,entityNum)},
				new ResultSetHandler<Set>() {
					@Override
					public Set handle(ResultSet rs) throws SQLException {
						Set<String> set = new HashSet<>(8);
						while (rs.next()) {
							set.add(rs.getString("fpermitemid"));
						}
						return set;
					}
				});
		return adminGroupPerm;
	}

	/**
	 * 管理员负责范围
	 * key1：应用ID
	 * key2：实体
	 * value：功能权限项ID
	 *
	 * @param userId 用户ID
	 * @return 无管理组缓存时返回null
	 */
	public static Map<String, Map<String, List<String>>> getAdminSysPerm(Long userId) {
		// Splits each "app|entity|item" string into app, then entity, then a list of items. For
		// example, "A|E|I1" and "A|E|I2" give {A:{E:[I1,I2]}}. A null set passes through as null
		// (no group cache), and an empty set gives an empty map.
		Set<String> adminSysPermSet = getAdminSysPermSet(userId);
		if(null == adminSysPermSet){
			return null;
		}
		if (CollectionUtils.isEmpty(adminSysPermSet)){
			return new HashMap<>(1);
		}
		Map<String, Map<String, List<String>>> result = new HashMap<>(adminSysPermSet.size());
		for (String perm : adminSysPermSet) {
			String[] split = perm.split("\\|");
			String appId = split[0];
			String entityNum = split[1];
			String permItemId = split[2];
			result.computeIfAbsent(appId, k -> new HashMap<>(16))
					.computeIfAbsent(entityNum, l -> new ArrayList<>(10)).add(permItemId);
		}
		return result;
	}


	/**
	 * 管理员有的应用实体列表adminSysAppEntSetMap、管理员有的各实体的功能权限项列表adminSysEntPermItemSetMap
	 * @param userId 用户ID
	 * @return Map<String, Object> 管理员有权管理的应用、实体
	 */
	public static Map<String, Object> getAdminSysPermTwoMap(Long userId){
		// Both maps are created up front, so an empty permission result still returns them, while
		// a null permission result returns null instead.
		Map<String, Object> resultMap = new HashMap<>(2);
		resultMap.put("adminSysAppEntSetMap", new HashMap<String, Set<String>>(8));
		resultMap.put("adminSysEntPermItemSetMap", new HashMap<String, Set<String>>(8));
		Map<String, Map<String, List<String>>> adminSysPerm = getAdminSysPerm(userId);
		if (null == adminSysPerm){
			return null;
		}
		if (adminSysPerm.isEmpty()){
			return resultMap;
		}
		Map<String, Set<String>> adminSysAppEntSetMap = (Map<String, Set<String>>)resultMap.get("adminSysAppEntSetMap");
		Map<String, Set<String>> adminSysEntPermItemSetMap = (Map<String, Set<String>>)resultMap.get("adminSysEntPermItemSetMap");
		// Keeps only apps in the published system-cloud list. Items are merged per entity across
		// apps, so the same entity under two apps shares one set.
		List<String> sysCloudApp = AdminSchemeHelper.queryAllSysApp(false, true);
		for (Map.Entry<String, Map<String, List<String>>> appEntMap : adminSysPerm.entrySet()) {
			String appId = appEntMap.getKey();
			if (StringUtils.isEmpty(appId) || !sysCloudApp.contains(appId)){
				continue;
			}
			Map<String, List<String>> entPermItemMap = appEntMap.getValue();
			for (Map.Entry<String, List<String>> entPermItem : entPermItemMap.entrySet()){
				String entNum = entPermItem.getKey();
				if (StringUtils.isEmpty(entNum)){
					continue;
				}
				adminSysAppEntSetMap.computeIfAbsent(appId, k -> new HashSet<>(16)).add(entNum);
				List<String> permItemIdList = entPermItem.getValue();
				adminSysEntPermItemSetMap.computeIfAbsent(entNum, k -> new HashSet<>(16)).addAll(permItemIdList);
			}
		}
		return resultMap;
	}

	/**
	 * 管理员所属管理组具备的实体权限，元素格式："应用id|实体num|功能权限项id"
	 * 任一管理组取不到权限时返回空集合，无管理组缓存时返回null
	 */
	private static Set<String> getAdminSysPermSet(Long userId) {
		// Any group whose chain has no rows makes the whole result an empty set, even when earlier
		// groups had rows; no group cache gives null.
		Set<String> adminSysPermSet = new HashSet<>(16);
		String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
		if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
			Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
			Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
			for (Long adminGroupId : adminGroupIds) {
				Set<String> adminGroupSysPerm = new HashSet<>(100);
				DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
				long currentGroupId = adminGroupId;
				long level = adminGroup.getLong("level");
				long parent = adminGroup.getLong("parent.id");
				while(level > 1 && CollectionUtils.isEmpty(adminGroupSysPerm)) {
					adminGroupSysPerm = getEntityAdminGroupSysPerm(currentGroupId);
					if(!CollectionUtils.isEmpty(adminGroupSysPerm)) {
						break;
					}
					adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
					currentGroupId = parent;
					level = adminGroup.getLong("level");
					parent = adminGroup.getLong("parent.id");
				}
				if (CollectionUtils.isEmpty(adminGroupSysPerm)) {
					return new HashSet<>(1);
				}
				adminSysPermSet.addAll(adminGroupSysPerm);
			}
			return adminSysPermSet;
		}
		return null;
	}

	/**
	 * 管理组具备的实体权限，元素格式："应用id|实体num|功能权限项id"
	 */
	private static Set<String> getEntityAdminGroupSysPerm(long adminGroupId) {
		// Joins the three columns with '|' in Java, unlike the unseparated SQL keys used for
		// menus; getAdminSysPerm splits on that character.
		String appRange =" SELECT fappid,fentitynum,fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
		return DB.query(DBRoute.permission, appRange,
				new ResultSetHandler<Set<String>>() {
					@Override
					public Set<String> handle(ResultSet rs) throws Exception {
						Set<String> perms = new HashSet<>(100);
						while (rs.next()) {
							String appId = rs.getString(1);
							String entityNum = rs.getString(2);
							String permItemId = rs.getString(3);
							perms.add(appId + '|' + entityNum + '|' + permItemId);
						}
						return perms;
					}
				});
	}

    /**
	 * 查询管理员用户具备的功能权限信息，不包含维度
	 * @param adminUserId 管理员ID
	 * @param paramMap 管理员缓存信息 adminType
	 * @return Set<String> :apps|entities|permItemIds
     */
    public static Set<String> getAdminFunPermInfoWithoutDim(Long adminUserId, Map<String, Object> paramMap) {
    	// Uses the same walk as the menu path. The first group with no grants in its chain
    	// replaces everything with the scheme keys for adminType and stops the loop. No group
    	// cache gives an empty set.
    	Set<String> hasPermFucPermStrs = new HashSet<>(8);
    	AdminType adminType = null;
    	if(null != paramMap && null!= paramMap.get("adminType")) {
    		adminType = (AdminType)paramMap.get("adminType");
    	}else {
    		adminType = PermissionServiceHelper.getAdminType(adminUserId);
    	}
    	
    	String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminUserId + "");
		if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
			Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
			Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
			for (Long adminGroupId : adminGroupIds) {
				//有权实体
				Set<String> adminGroupHasPermEntity = new HashSet<>(100);
				DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
				long currentGroupId = adminGroupId;
				long level = adminGroup.getLong("level");
				long parent = adminGroup.getLong("parent.id");
				while(level > 1 && CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
					adminGroupHasPermEntity = getEntityAdminHasPermEntity(currentGroupId);
					if(!CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
						break;
					}
					adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
					currentGroupId = parent;
					level = adminGroup.getLong("level");
					parent = adminGroup.getLong("parent.id");
				}
				
				if (CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
					List<String> virtualAdminGroupHasPermEntity = getVirtualAdminHasPermEntity(adminType.toString());
					hasPermFucPermStrs = new HashSet<>(virtualAdminGroupHasPermEntity);
					break;
				} else {
					hasPermFucPermStrs.addAll(adminGroupHasPermEntity);
				}
			}
		}
    	return hasPermFucPermStrs;
    }

	/**
	 * 
	 * 获取应用管理员负责的应用范围，在管理员没有设置管理范围的情况下，将返回该管理员对应的所有可用应用
	 *
	 * 事实上，这个接口没有在缓存中获取
	 * 
	 */
	public static List<String> getAdminChargeApps(Long userId, Map<String, Object> paraMap) {
		// Group mode uses getAdminChargeAppRange, while old mode reads the perm_admin record of
		// this user.
		boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
		List<String> appIDs = new ArrayList<>();
		DynamicObject admin = null;
		String parentID = null;
		
		// 判断是否是管理员
		if (!PermissionServiceHelper.isAdminUser(userId)) {
			return appIDs;
		}
		
		if (!enableOldAdmin) {
			appIDs = getAdminChargeAppRange(userId,paraMap);
		} else {
			if (PermissionServiceHelper.isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
				DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
				if (allBizApps == null || allBizApps.isEmpty()) {
					return appIDs;
				}
				for (DynamicObject dynamicObject : allBizApps) {
					String appID = dynamicObject.getString("id");
					appIDs.add(appID);
				}
				return appIDs;
			}
			try {
				// A load failure is logged and yields an empty list rather than propagating.
				admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", new QFilter[] { new QFilter("user", "=", userId) });
				if (admin == null) {
					return appIDs;
				}
			} catch (Exception e) {
				logger.error("查询用户ID为" + userId + "的管理员失败", e);
				return appIDs;
			}
			DynamicObjectCollection appCollection = admin.getDynamicObjectCollection("entry_app");
			// When this admin has no apps, it inherits the parent admin's range through the
			// id-based overload.
			if (appCollection == null || appCollection.isEmpty()) {
				parentID = admin.getString("parent_id");
				return getAdminChargeApps(parentID);
			}
			for (DynamicObject appRow : appCollection) {
				String appID = appRow.getString("app_id");
				appIDs.add(appID);
			}
		}	
		return appIDs;
	}

	/**
	 * 按管理员ID获取负责的应用范围，未设置时取上级管理员的范围
	 */
	private static List<String> getAdminChargeApps(String adminID) {
		// Climbs parent_id until it finds an admin that has apps, is a super admin (all biz apps),
		// or cannot be loaded (empty list). The chain must end in one of these cases, as nothing
		// else bounds the recursion.
		List<String> appIDs = new ArrayList<>();
		DynamicObject admin = null;
		try {
			admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", new QFilter[] { new QFilter("id", "=", adminID) });
			if (admin == null) {
				return appIDs;
			}
		} catch (Exception e) {
			logger.error("查询ID为" + adminID + "的管理员失败", e);
			return appIDs;
		}
		Long adminUserId = admin.getLong("user_id");
		if (PermissionServiceHelper.isAdminUser(adminUserId, ADMINTYPE_SUPERADMIN)) {
			DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
			if (allBizApps == null || allBizApps.isEmpty()) {
				return appIDs;
			}
			for (DynamicObject dynamicObject : allBizApps) {
				String appID = dynamicObject.getString("id");
				appIDs.add(appID);
			}
			return appIDs;
		}
		DynamicObjectCollection appCollection = admin.getDynamicObjectCollection("entry_app");
		if (appCollection != null && !appCollection.isEmpty()) {
			for (DynamicObject appRow : appCollection) {
				String appID = appRow.getString("app_id");
				appIDs.add(appID);
			}
			return appIDs;
		}
		String parentID = admin.getString("parent_id");
		return getAdminChargeApps(parentID);
	}

	/**
	 * Calls getAdminChargeApps with a null map, and the flag is false only when that list is null
	 * or empty. Disabled apps and empty ids are then removed, and the flag stays true even if
	 * nothing remains.
	 */
	public static AdminAppResult getAdminApps(Long userId) {
		List<String> appIds = AdminPermCache.getAdminChargeApps(userId, null);
		if (appIds == null || appIds.isEmpty()) {
			return new AdminAppResult(false, appIds);
		}
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		if (null != disabledAppIds && !disabledAppIds.isEmpty()) {
			appIds.removeAll(disabledAppIds);
		}
		// 移除空值
		appIds.removeIf(k -> StringUtils.isEmpty(k));
		return new AdminAppResult(true, appIds);
	}
}
