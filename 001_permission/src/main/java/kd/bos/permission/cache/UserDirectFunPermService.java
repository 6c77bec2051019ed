/*
 * Answers whether a user has a directly granted function permission, or has an exclusion row in
 * t_perm_disfunperm, scoped to an organization, to another dimension or to no scope, and lists a
 * user's excluded menus and exclusion entries. Grant checks go to DirectAuthorizeHelper, while
 * exclusion checks query the permission database here. Each cache-prefixed method builds an
 * underscore-joined key from its own name and arguments and reads the one cache type that CacheMrg
 * gives for this service. On a miss it computes the answer and stores it as a string, so repeated
 * calls with the same arguments skip the lookup. Exclusion checks return 1 when a matching row is
 * found and 0 otherwise.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * user直接赋权
 *
 */
public class UserDirectFunPermService {
	/**
	 * Only the two deprecated overloads without an org view write to this logger, each time they
	 * are called.
	 */
	private static Log log = LogFactory.getLog(UserDirectFunPermService.class);

	/**
	 * 计算当前用户是否有权限<br>
	 * 注意：这个方法可能会得到错误的验权结果，尽量使用带orgview参数的方法
	 *
	 * @deprecated
	 * @param userId
	 * @param orgId
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	@Deprecated
	public static int cacheCheckPermissionWithOrg(long userId, long orgId, String appId, String entityNum, String permItemId) {
		log.info("[UserDirectFunPermService][cacheCheckPermissionWithOrg][Deprecated]调用该废弃方法可能会获得错误验权结果");
		// Delegates with the fixed view value "15", so the answer shares its cache entry with an
		// explicit call that passes that same view.
		return cacheCheckPermissionWithOrg(userId, orgId, "15", appId, entityNum, permItemId);
	}

	/**
	 * 获取用户在指定组织视图下是否有权限
	 * 
	 * @param userId
	 * @param orgId
	 * @param orgView
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgView, String appId, String entityNum,
			String permItemId) {

		// The method name at the front keeps keys of different check kinds apart inside the shared
		// cache type; user 1001, org 200, view "15", app "a", entity "e", item "p" give
		// "cacheCheckPermissionWithOrg_1001_200_15_a_e_p".
		String[] keyArr = new String[] { "cacheCheckPermissionWithOrg", userId + "", orgId + "", orgView, appId, entityNum, permItemId };
		String key = String.join("_", keyArr);

		// A null value means a miss; a hit holds the decimal text written by the put below, which
		// parseInt turns back into the int.
		String cacheValue = CacheMrg.getCache(CacheMrg.getType4UserDirectFunPermService(), key);
		if (cacheValue != null) {
			return Integer.parseInt(cacheValue);
		}

		int hasPermission = DirectAuthorizeHelper.checkPermissionWithOrg(userId, orgId, orgView, appId, entityNum, permItemId);
		// Both zero and non-zero answers are stored, so a negative result is also served from
		// cache on later calls.
		CacheMrg.putCache(CacheMrg.getType4UserDirectFunPermService(), key, hasPermission + "");

		return hasPermission;
	}

	/**
	 * 计算当前用户是否有权限
	 *
	 * @deprecated
	 * @param userId
	 * @param orgId
	 * @param orgView
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	@Deprecated
	private static int checkPermissionWithOrg(long userId, long orgId, String orgView, String appId, String entityNum,
			String permItemId) {
		// Same helper call as the cached path, without reading or writing the cache.
		return DirectAuthorizeHelper.checkPermissionWithOrg(userId, orgId, orgView, appId, entityNum, permItemId);
	}

	public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {

		// The key has no org part, so it cannot collide with the org-scoped keys even for the same
		// user and item.
		String[] keyarr = new String[] { "cacheCheckPermissionWithOutOrg", userId + "", appId, entityNum, permItemId };
		String key = String.join("_", keyarr);

		String cacheValue = CacheMrg.getCache(CacheMrg.getType4UserDirectFunPermService(), key);
		if (cacheValue != null) {
			return Integer.parseInt(cacheValue);
		}

		int hasPermission = DirectAuthorizeHelper.checkPermissionWithOutOrg(userId, appId, entityNum, permItemId);
		CacheMrg.putCache(CacheMrg.getType4UserDirectFunPermService(), key, hasPermission + "");

		return hasPermission;
	}

	/**
	 * 计算当前用户是否有权限
	 * 
	 * @deprecated
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	@Deprecated
	private static int checkPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
		return DirectAuthorizeHelper.checkPermissionWithOutOrg(userId, appId, entityNum, permItemId);
	}

	/**
	 * The key holds dimType exactly as passed, and the helper receives it unchanged.
	 */
	public static int cacheCheckPermissionWithDim(long userId, long dimId, String dimType, String appId, String entityNum,
			String permItemId) {

		String[] keyArr = new String[] { "cacheCheckPermissionWithDim", userId + "", dimId + "", dimType, appId, entityNum, permItemId };
		String key = String.join("_", keyArr);

		String cacheValue = CacheMrg.getCache(CacheMrg.getType4UserDirectFunPermService(), key);
		if (cacheValue != null) {
			return Integer.parseInt(cacheValue);
		}

		int hasPermission = DirectAuthorizeHelper.checkPermissionWithDim(userId, dimId, dimType, appId, entityNum, permItemId);
		CacheMrg.putCache(CacheMrg.getType4UserDirectFunPermService(), key, hasPermission + "");

		return hasPermission;
	}

	/**
	 * 计算当前用户是否有权限
	 *
	 * @deprecated
	 * @param userId
	 * @param dimId
	 * @param dimType
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	@Deprecated
	private static int checkPermissionWithDim(long userId, long dimId, String dimType, String appId, String entityNum,
			String permItemId) {
		return DirectAuthorizeHelper.checkPermissionWithDim(userId, dimId, dimType, appId, entityNum, permItemId);
	}

	/**
	 * 计算当前用户主组织是否有对应权限
	 * 
	 * @deprecated
	 * @param userId
	 * @param orgId
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	@Deprecated
	public static int cacheCheckDisPermWithOrg(long userId, long orgId, String appId, String entityNum, String permItemId) {
		log.info("[UserDirectFunPermService][cacheCheckDisPermWithOrg][Deprecated]调用该废弃方法可能会获得错误验权结果");
		// Same fixed view value "15" as the grant overload above, applied to the exclusion check.
		return cacheCheckDisPermWithOrg(userId, orgId, "15", appId, entityNum, permItemId);
	}

	/**
	 * 计算当前用户在指定组织视图下的组织是否有对应权限
	 * 
	 * @param userId
	 * @param orgId
	 * @param orgView
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	public static int cacheCheckDisPermWithOrg(long userId, long orgId, String orgView, String appId, String entityNum,
			String permItemId) {

		String[] keyArr = new String[] { "cacheCheckDisPermWithOrg", userId + "", orgId + "", orgView, appId, entityNum, permItemId };
		String key = String.join("_", keyArr);

		String cacheValue = CacheMrg.getCache(CacheMrg.getType4UserDirectFunPermService(), key);
		if (cacheValue != null) {
			return Integer.parseInt(cacheValue);
		}

		// On a miss this calls the local database check below rather than DirectAuthorizeHelper.
		int hasPermission = checkDisPermWithOrg(userId, orgId, orgView, appId, entityNum, permItemId);
		CacheMrg.putCache(CacheMrg.getType4UserDirectFunPermService(), key, hasPermission + "");

		return hasPermission;
	}

	/**
	 * 计算当前用户的指定组织定义是否有对应权限
	 * 
	 * @param userId
	 * @param orgId
	 * @param orgView
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	private static int checkDisPermWithOrg(long userId, long orgId, String orgView, String appId, String entityNum,
			String permItemId) {
		// First step: exclusion rows of type bos_org on exactly the requested org, with every
		// value bound as a parameter.
		String sql = "select forgid from t_perm_disfunperm dp where fuserid=? and forgid= ? and fdimtype='bos_org' and fbizappid= ? and fentitytypeid= ? and fpermitemid=?";
		Object[] params = new Object[] {userId, orgId, appId, entityNum, permItemId};
		Integer permRecord = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Integer>() {
			@Override
			public Integer handle(ResultSet rs) throws Exception {
				List<Long> orgIds = new ArrayList<>(10);
				while (rs.next()) {
					orgIds.add(rs.getLong("forgid"));
				}
				// Found org ids only count if they survive filterOrgDuty for the given view; a row
				// on org 200 that the filter drops gives size 0, and the check moves on to the
				// superior orgs.
				List<Long> filterOrg = OrgUnitServiceHelper.filterOrgDuty(orgIds, orgView);
				return filterOrg.size();
			}
		});
		if (permRecord > 0) {
			return 1;
		}
		// Superior orgs of orgId in the same view; when there are none the answer is 0 and the
		// second query is not run.
		List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView, orgId);
		if (superOrgIds == null || superOrgIds.isEmpty()) {
			return 0;
		}
		// 上级组织的排除权限包含下级时，同样作用于当前组织
		StringBuilder supsqlSB = new StringBuilder()
				.append(" select count(dp.fid) record from t_perm_disfunperm dp ")
				.append(" where dp.fuserid=? and dp.fdimtype='bos_org' and dp.fbizappid= ? and dp.fentitytypeid= ? and dp.fpermitemid=? and dp.fisincludesuborg='1'");

		// Superior ids are written into the SQL as literal numbers joined by OR, for example ids
		// 10 and 20 give "and (dp.forgid=10 or dp.forgid=20)"; only rows flagged
		// fisincludesuborg='1' are counted.
		supsqlSB.append(" and (dp.forgid=").append(superOrgIds.get(0));
		for (int i = 1; i < superOrgIds.size(); i++) {
			supsqlSB.append(" or dp.forgid=").append(superOrgIds.get(i));
		}
		supsqlSB.append(')');

		Object[] supParams = new Object[] {userId, appId, entityNum, permItemId};
		permRecord = DB.query(DBRoute.permission, supsqlSB.toString(), supParams, new ResultSetHandler<Integer>() {
			@Override
			public Integer handle(ResultSet rs) throws Exception {
				// The count query yields one row; the loop keeps its value, and 0 stands if no row
				// comes back.
				int record = 0;
				while (rs.next()) {
					record = rs.getInt("record");
				}
				return record;
			}
		});
		if (permRecord > 0) {
			return 1;
		}
		return 0;
	}

	public static int cacheCheckDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId) {

		String[] keyarr = new String[] { "cacheCheckDisPermWithOutOrg", userId + "", appId, entityNum, permItemId };
		String key = String.join("_", keyarr);

		String cacheValue = CacheMrg.getCache(CacheMrg.getType4UserDirectFunPermService(), key);
		if (cacheValue != null) {
			return Integer.parseInt(cacheValue);
		}
		// Result of the local exclusion query, stored under a key that has no org or dimension
		// part.
		int hasPermission = checkDisPermWithOutOrg(userId, appId, entityNum, permItemId);
		CacheMrg.putCache(CacheMrg.getType4UserDirectFunPermService(), key, hasPermission + "");
		return hasPermission;
	}

	/**
	 * 计算当前用户是否有权限
	 * 
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	private static int checkDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
		// No org or dimension-type condition here, so an exclusion row of any scope for this user,
		// app, entity and item makes the answer 1.
		String sql = "select count(dp.fid) record from t_perm_disfunperm dp where dp.fuserid=? and dp.fbizappid= ? and dp.fentitytypeid= ? and dp.fpermitemid=?";
		Object[] params = new Object[] {userId, appId, entityNum, permItemId};
		Long permRecord = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Long>() {
			@Override
			public Long handle(ResultSet rs) throws Exception {
				// The boxed Long is unboxed by the comparison below; it starts at 0 so an empty
				// result gives 0.
				Long record = 0L;
				while (rs.next()) {
					record = rs.getLong("record");
				}
				return record;
			}
		});
		if (permRecord > 0) {
			return 1;
		}
		return 0;
	}

	public static int cacheCheckDisPermWithDim(long userId, long dimId, String dimType, String appId, String entityNum,
			String permItemId) {
		// The key is built from the raw dimType, while normalization happens inside
		// checkDisPermWithDim, so two raw types that map to the same stored type get separate
		// cache entries.
		String[] keyArr = new String[] { "cacheCheckDisPermWithDim", userId + "", dimId + "", dimType, appId, entityNum, permItemId };
		String key = String.join("_", keyArr);

		String cacheValue = CacheMrg.getCache(CacheMrg.getType4UserDirectFunPermService(), key);
		if (cacheValue != null) {
			return Integer.parseInt(cacheValue);
		}
		int hasPermission = checkDisPermWithDim(userId, dimId, dimType, appId, entityNum, permItemId);
		CacheMrg.putCache(CacheMrg.getType4UserDirectFunPermService(), key, hasPermission + "");
		return hasPermission;
	}

	/**
	 * 计算当前用户是否有权限
	 * 
	 * @param userId
	 * @param dimId
	 * @param dimType
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	private static int checkDisPermWithDim(long userId, long dimId, String dimType, String appId, String entityNum,
			String permItemId) {

		// The second element of the array from getSuitableDimType replaces dimType and is matched
		// against the FDIMTYPE column.
		dimType = PermCommonUtil.getSuitableDimType(dimType)[1];

		// The dimension id is matched against the FORGID column, the same column the org checks
		// use.
		String sql = "SELECT COUNT(DP.FID) RECORD FROM T_PERM_DISFUNPERM DP WHERE DP.FUSERID=? and DP.FORGID= ? and DP.FDIMTYPE=? and DP.FBIZAPPID= ? and DP.FENTITYTYPEID= ? and DP.FPERMITEMID=?";
		Object[] params = new Object[] {userId, dimId, dimType, appId, entityNum, permItemId};
		Long permRecord = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<Long>() {
			@Override
			public Long handle(ResultSet rs) throws Exception {
				Long record = 0L;
				while (rs.next()) {
					record = rs.getLong("RECORD");
				}
				return record;
			}
		});
		if (permRecord > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * 仅供权限管理使用，返回可用的菜单id列表
	 * @deprecated
	 * @param userID
	 * 用户id
	 * @param menuAppEntityPermList
	 * 批量的菜单id，appId，entityId，permId
	 * @return 有权限的菜单id
	 */
	@Deprecated
	public static Set<String> hasPermMenuList(Long userID, List<Object[]> menuAppEntityPermList) {
		// Passes straight to DirectAuthorizeHelper, with no caching at this level.
		return DirectAuthorizeHelper.hasPermMenuList(userID, menuAppEntityPermList);
	}

	/**
	 * 仅供权限管理使用，返回可用的菜单id列表
	 * 
	 * @param userID
	 *            用户id
	 * @param menuAppEntityPermList
	 *            批量的菜单id，appId，entityId，permId
	 * @return 有权限的菜单id
	 */
	public static Set<String> hasDisPermMenuList(Long userID, List<Object[]> menuAppEntityPermList) {
		// A null or empty list returns a new empty set without touching the database.
		if (menuAppEntityPermList == null || menuAppEntityPermList.isEmpty())
			return new HashSet<>(16);
		// Loads all of the user's exclusion rows as app, entity and item id joined with no
		// separator, so app "a", entity "e", item "p" become "aep"; the lookup below builds its
		// strings the same way.
		StringBuilder sqlSB = new StringBuilder()
				.append("SELECT CONCAT(CONCAT(DP.FBIZAPPID,DP.FENTITYTYPEID),DP.FPERMITEMID) as result ")
				.append(" FROM T_PERM_DISFUNPERM DP WHERE DP.FUSERID=").append(userID);

		Set<String> appEntityPermSet = DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws Exception {
				Set<String> appEntityPermSet = new HashSet<>(16);
				while (rs.next()) {
					String result = rs.getString("result");
					appEntityPermSet.add(result);
				}
				return appEntityPermSet;
			}
		});

		Set<String> menuIdSet = new HashSet<>();

		// When the user has no exclusion rows, no menu can match, so the loop is skipped and the
		// set stays empty.
		if (!appEntityPermSet.isEmpty()) {
			for (Object[] objects : menuAppEntityPermList) {
				// Each array is read as menu id at index 0, then app, entity and item at 1 to 3;
				// String.valueOf turns a null element into the text "null".
				String app = String.valueOf(objects[1]);
				String entity = String.valueOf(objects[2]);
				String permItem = String.valueOf(objects[3]);
				if (appEntityPermSet.contains(app + entity + permItem)) {
					// The returned set holds the menu ids whose app, entity and item triple
					// appears among the user's exclusion rows.
					menuIdSet.add(String.valueOf(objects[0]));
				}
			}
		}
		return menuIdSet;
	}
	
	/**
	 * 获取用户在业务应用+主业务对象+功能点上被排除的列表
	 * 
	 * @param userId
	 * @return
	 */
	public static Set<String> getUserDisAppEntPermItemStrSet(Long userId) {
		// A null or zero user id gets an immutable empty set; a real query returns a HashSet.
		if (null == userId || 0 == userId) {
			return Collections.emptySet();
		}
		StringBuilder sqlSB = new StringBuilder();
		// Uses the same separator-free concatenation as hasDisPermMenuList, so callers compare
		// against app+entity+item strings built the same way.
		sqlSB.append(
				"select CONCAT(CONCAT(dp.fbizappid,dp.fentitytypeid),dp.fpermitemid) as result from t_perm_disfunperm dp where dp.fuserid=")
				.append(userId);
		return DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws Exception {
				Set<String> appEntityPermSet = new HashSet<>(16);
				while (rs.next()) {
					String result = rs.getString("result");
					appEntityPermSet.add(result);
				}
				return appEntityPermSet;
			}
		});
	}

	/**
	 * 获取指定的用户、维度、业务应用、业务实体、功能点下 有权限的维度ID
	 *
	 * @deprecated
	 * @param userId
	 * @param dimType
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return 有权限的维度ID
	 */
	@Deprecated
	public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId, String entityNum,
			String permItemId) {
		return DirectAuthorizeHelper.cacheGetHasPermDimObj(userId, dimType, appId, entityNum, permItemId);
	}

	/**
	 * 获取指定的用户、维度、业务应用、业务实体、功能点下 排除权限的维度ID
	 * 
	 * @param userId
	 * @param dimType
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return 排除权限的维度ID
	 */
	public static Map<Long, String> cacheGetDisPermDimObj(long userId, String dimType, String appId, String entityNum,
			String permItemId) {
		// Maps each excluded dimension id to its fisincludesuborg flag.
		Map<Long, String> userDisPermOrgs = new HashMap<>(16);
		List<String> orgInfos = new ArrayList<>(10);

		String[] keyArr = new String[] { "cacheGetDisPermDimObj", userId + "", dimType, appId, entityNum, permItemId };
		String key = String.join("_", keyArr);

		String cacheValue = CacheMrg.getCache(CacheMrg.getType4UserDirectFunPermService(), key);
		if (cacheValue != null) {
			// The cached form is a JSON list of "id_flag" strings; splitting on "_" recovers both
			// parts, so "300_1" puts 300 mapped to "1".
			orgInfos = SerializationUtils.fromJsonString(cacheValue, List.class);
			if (orgInfos != null) {
				for (String orgInfo : orgInfos) {
					String[] arr = orgInfo.split("_");
					userDisPermOrgs.put(Long.valueOf(arr[0]), arr[1]);
				}
			}
			// A hit returns the rebuilt map even when the cached list was empty.
			return userDisPermOrgs;
		}

		String userDisPermSql = " SELECT DP.FORGID, DP.FISINCLUDESUBORG FROM T_PERM_DISFUNPERM DP "
				+ " WHERE DP.FUSERID = ? AND DP.FDIMTYPE = ? AND DP.FBIZAPPID = ? AND DP.FENTITYTYPEID = ? AND DP.FPERMITEMID = ? ";

		Object[] userDisPermParams = new Object[] {userId, dimType, appId, entityNum, permItemId};
		// dimType is used here as passed, not normalized as in checkDisPermWithDim; if one org has
		// several rows, the flag from the last row read wins.
		userDisPermOrgs = DB.query(DBRoute.permission, userDisPermSql, userDisPermParams,
				new ResultSetHandler<Map<Long, String>>() {
					@Override
					public Map<Long, String> handle(ResultSet rs) throws Exception {
						Map<Long, String> disPermOrg = new HashMap<>(16);
						while (rs.next()) {
							disPermOrg.put(rs.getLong("FORGID"), rs.getString("FISINCLUDESUBORG"));
						}
						return disPermOrg;
					}
				});
		// The map is flattened into "id_flag" strings so it can be stored as a JSON list.
		for (Map.Entry<Long, String> entry : userDisPermOrgs.entrySet()) {
			orgInfos.add(entry.getKey() + "_" + entry.getValue());
		}

		// The list is stored even when empty, so a user with no exclusions is also answered from
		// cache afterwards.
		CacheMrg.putCache(CacheMrg.getType4UserDirectFunPermService(), key,
				SerializationUtils.toJsonString(orgInfos));

		return userDisPermOrgs;
	}

}
