/*
 * Reads and writes role permission data with direct SQL and business-data loads. It covers which
 * users hold a role (directly, through user groups, or through business roles), role details and
 * localized names, function, field and data-rule grants, admin-group links, dimension scopes with
 * their include-subordinate flags, and per-user field permissions. Query helpers collect rows into
 * maps keyed by role, user or composite strings joined with "|", "@" or "@@", and the get...SetMap
 * methods split those strings back into model objects. getCommRoleInfoMap dispatches on a
 * queryType string to a user-role query and a user-group-role query and merges the two results.
 * getUserDimFieldPermResp runs twelve field-permission queries on a four-thread pool and unions
 * their rows, and the ...2DB methods run batch inserts before deletes.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import java.util.Objects;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermLevelHash;
import com.google.common.collect.Sets;
import java.sql.SQLException;
import java.util.Date;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.context.RequestContext;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import java.util.LinkedHashMap;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import java.util.LinkedHashSet;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;

/**
 * Every member is static, so the class holds no per-call state apart from the logger and the two
 * thread pools, which are shared by all callers.
 */
public class PermRoleHelper {

	
	private static Log logger = LogFactory.getLog(PermRoleHelper.class);
	
	/**
	 * Single worker thread, so the batches that getRoleDynMap submits run one after another while
	 * the calling thread waits on a latch.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermRoleHelper_Pool", 1);

    /**
     * Four worker threads shared by every call of getUserDimFieldPermResp. Each call submits
     * twelve tasks, so at most four of them run at once and the rest wait in the pool's queue;
     * calls running at the same time compete for the same four threads.
     */
    private static ThreadPool fieldPermPool =
            ThreadPools.newFixedThreadPool("Perm_PermRoleHelper_FieldPermPool", 4);

	
	/**
	 * 通过通用角色id，获取业务角色下的用户ids
	 */
	public static Set<Long> getBusiRoleUserIdsByCommRoleIds(Set<String> roleIdSet) {
		// Null or empty input returns a new empty set at once, so the query below never runs with
		// an empty IN list.
		if (CollectionUtils.isEmpty(roleIdSet)) {
			return new HashSet<>(1);
		}
		// Role ids are bound as parameters in the array's iteration order, one '?' per id, and the
		// placeholder count is taken from the same array so the two always agree.
		Object[] roleIdParams = roleIdSet.toArray();
		StringBuilder sb = new StringBuilder();
		// Users come only from business roles: t_perm_userbizrole links a user to a business role,
		// and t_perm_bizrolecomrole maps that business role to the common role ids being asked
		// for. Direct user-role and user-group assignments are not included here.
		sb.append("select a.fuserid");
		sb.append(" from t_perm_userbizrole a");
		sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
		sb.append(" where b.froleid in (").append(inPlaceholders(roleIdParams.length)).append(")");
		// Collected into a set, so a user reached through several business roles, or through
		// several of the given common roles, appears only once.
		final Set<Long> userIdSet = new HashSet<>(8);
		DB.query(DBRoute.base, sb.toString(), roleIdParams, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while(rs.next()) {
					userIdSet.add(rs.getLong("fuserid"));
				}
				return null;
			}
		});
		return userIdSet;
	}
	
	/**
	 * 通过通用角色id，获取业务角色下的启用用户ids
	 */
	public static Set<Long> getBusiRoleEnableUserIdsByCommRoleIds(Set<String> roleIdSet) {
		if (CollectionUtils.isEmpty(roleIdSet)) {
			return new HashSet<>(1);
		}
		Object[] roleIdParams = roleIdSet.toArray();
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fuserid");
		sb.append(" from t_perm_userbizrole a");
		sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
		// The same query as getBusiRoleUserIdsByCommRoleIds with one extra inner join on
		// t_sec_user, which together with the fenable = '1' condition below keeps only enabled
		// users.
		sb.append(" inner join t_sec_user c on c.fid = a.fuserid");
		sb.append(" where b.froleid in (").append(inPlaceholders(roleIdParams.length)).append(")");
		sb.append(" and c.fenable = '1' ");
		final Set<Long> userIdSet = new HashSet<>(8);
		DB.query(DBRoute.base, sb.toString(), roleIdParams, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while(rs.next()) {
					userIdSet.add(rs.getLong("fuserid"));
				}
				return null;
			}
		});
		return userIdSet;
	}
	
	/**
	 * 根据通用角色id获取拥有该角色的用户id集合
	 */
	public static Set<Long> getUserIds(Set<String> roleIdSet) {
		// Null or empty input returns an empty set without building parameters or querying.
		if (CollectionUtils.isEmpty(roleIdSet)) {
			return new HashSet<>(1);
		}
		// Parameter map for getCommRoleInfoMap. queryType picks the user-id result, and each
		// select... key adds a join when it is present, whatever its value. With no "type" key
		// both the user-role and the user-group-role queries run and their user ids are unioned.
		Map<String, Object> commParam = new HashMap<>(8);
		commParam.put("queryType", "getUserIdSet");
		commParam.put("roleIdList", new ArrayList<>(roleIdSet));
		// The user-group query reads member ids from alias c, which exists only when the
		// t_sec_usergroupstaff join is added; the user-role query ignores this key.
		commParam.put("selectTSecUserGroupStaff", "1");
		// Adds the t_perm_role join as alias b in both queries; no role filter here reads b, so it
		// only requires each assignment to point at an existing role.
		commParam.put("selectTPermRole", "1");
		Map<String, Object> commRoleInfoMap = getCommRoleInfoMap(commParam);
		if (CollectionUtils.isEmpty(commRoleInfoMap)) {
			return new HashSet<>(1);
		}
		// Unchecked cast: for queryType getUserIdSet, getCommRoleInfoMap stores a Set<Long> under
		// "userIdSet".
		Set<Long> userIdSet = (Set<Long>) commRoleInfoMap.get("userIdSet");
		// An empty merged set is swapped for a fresh empty set, so the caller gets the same kind
		// of result as for empty input.
		if (CollectionUtils.isEmpty(userIdSet)) {
			return new HashSet<>(1);
		}
		return userIdSet;
	}

	/**
	 * 根据通用角色id获取拥有该角色的启用用户id集合
	 */
	public static Set<Long> getEnableUserIds(Set<String> roleIdSet) {
		if (CollectionUtils.isEmpty(roleIdSet)) {
			return new HashSet<>(1);
		}
		Map<String, Object> commParam = new HashMap<>(8);
		commParam.put("queryType", "getUserIdSet");
		commParam.put("roleIdList", new ArrayList<>(roleIdSet));
		// userEnable filters on sc.fenable, the t_sec_user alias, so selectTSecUser is set too. In
		// the user-group query that join reads c.fuserid, which in turn needs
		// selectTSecUserGroupStaff, also set here.
		commParam.put("userEnable", "1");
		commParam.put("selectTSecUserGroupStaff", "1");
		commParam.put("selectTPermRole", "1");
		commParam.put("selectTSecUser", "1");
		Map<String, Object> commRoleInfoMap = getCommRoleInfoMap(commParam);
		if (CollectionUtils.isEmpty(commRoleInfoMap)) {
			return new HashSet<>(1);
		}
		Set<Long> userIdSet = (Set<Long>) commRoleInfoMap.get("userIdSet");
		if (CollectionUtils.isEmpty(userIdSet)) {
			return new HashSet<>(1);
		}
		return userIdSet;
	}

	/**
	 * 获取拥有角色的用户集合
	 */
	public static List<User> getUserList(String roleId, String langStr) {
		// An empty or null role id returns an empty list without querying.
		if(StringUtils.isEmpty(roleId)) {
			return new ArrayList<>(1);
		}
		try {
			// Only one role is asked for, so the map has at most that key. A role with no users
			// has no key, and get then returns null, which is handed to UserHelper as it is.
			Map<String, Set<Long>> roleUserIdSetMap = getRoleUserIdSetMap(Collections.singleton(roleId));
			Set<Long> userIdSet = roleUserIdSetMap.get(roleId);
			return UserHelper.getUserListBySet(userIdSet, langStr);
		} catch (Exception e) {
			logger.error("PermRoleHelper.getUserList error", e);
		}
		return new ArrayList<>(1);
	}

	/**
	 * 查询roleid对应的用户id集合
	 */
	public static Map<String, Set<Long>> getRoleUserIdSetMap(Set<String> roleIdSet) {
		// Null or empty input returns an empty map without running any of the four queries.
		if(null == roleIdSet || roleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// Result map filled by four queries in turn. computeIfAbsent creates a role's set the
		// first time the role appears, so each key ends up with the union of users from all four
		// sources, and roles with no users get no key at all.
		final Map<String, Set<Long>> map = new HashMap<>(roleIdSet.size());
		// All four queries bind this same array, so each one has exactly one IN list of role ids
		// and no other parameter.
		final Object[] roleIdParams = roleIdSet.toArray();
		// One placeholder string, built from the array length, reused by all four queries.
		String roleIdsStr = inPlaceholders(roleIdParams.length);
		StringBuilder sb = new StringBuilder();
		// 用户角色
		sb.append("select distinct froleid, fuserid");
		sb.append(" from t_perm_userrole where froleid in (").append(roleIdsStr).append(")");
		// First source: direct user-role assignments in t_perm_userrole; distinct avoids repeated
		// pairs, and the set would absorb them anyway.
		DB.query(DBRoute.base, sb.toString(), roleIdParams, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while(rs.next()) {
					map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
				}
				return null;
			}
		});

		//用户组角色
		sb.setLength(0);
		// Second source: users who hold the role through a user group, where the group's rows in
		// t_sec_usergroupstaff give the member user ids.
		sb.append(" select a.froleid, b.fuserid ");
		sb.append(" from t_perm_usrgrprole a ");
		sb.append(" inner join t_sec_usergroupstaff b on  b.fusergroupid = a.fusrgrpid ");
		sb.append(" where a.froleid in (").append(roleIdsStr).append(")");

		DB.query(DBRoute.base, sb.toString(), roleIdParams, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
				}
				return null;
			}
		});

		// 个人业务角色
		sb.setLength(0);
		// Third source: users holding a business role that t_perm_bizrolecomrole maps to the
		// common role; froleid comes from that mapping table.
		sb.append("select b.froleid, a.fuserid");
		sb.append(" from t_perm_userbizrole a");
		sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
		sb.append(" where b.froleid in (").append(roleIdsStr).append(")");
		DB.query(DBRoute.base, sb.toString(), roleIdParams, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
				}
				return null;
			}
		});
		
		// 群组业务角色
		sb.setLength(0);
		// Fourth source: members of a user group that holds such a business role, joined through
		// the group's staff rows.
		sb.append("select b.froleid, d.fuserid");
		sb.append(" from t_perm_usrgrpbizrole a");
        sb.append(" inner join t_sec_usergroupstaff d on d.fusergroupid  = a.fusrgrpid ");
		sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
		sb.append(" where b.froleid in (").append(roleIdsStr).append(")");
		DB.query(DBRoute.base, sb.toString(), roleIdParams, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
				}
				return null;
			}
		});
		return map;
	}
	
	/**
	 * 批量查询角色详情
	 */
	public  static Map<String, Map<String, Object>> getRoleMap(final List<String> roleIdList, final String langStr) {
		// Null or empty list returns an empty map without querying.
		if(CollectionUtils.isEmpty(roleIdList)) {
			return new HashMap<>(1);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid, a.fnumber, a.fname aName, b.fname bName, a.fissystem ");
		sb.append(" from t_perm_role a");
		// Left join on the requested locale, so a role with no localized row still comes back,
		// with bName null.
		sb.append(" left join t_perm_role_l b on a.fid = b.fid and b.flocaleid=?");
		sb.append(" where a.fid in (").append(inPlaceholders(roleIdList.size())).append(")");
		// Parameter order follows the SQL text: the language for the join placeholder comes first,
		// then the role ids. Example: roleIdList [r1, r2] gives params [langStr, r1, r2].
		Object[] params = new Object[roleIdList.size() + 1];
		params[0] = langStr;
		for (int i = 0; i < roleIdList.size(); i++) {
			params[i + 1] = roleIdList.get(i);
		}
		return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<String, Map<String, Object>>>() {
			@Override
			public Map<String, Map<String, Object>> handle(ResultSet rs) throws Exception {
				// Sized from the request; roles that are not found are simply absent from the
				// result.
				final Map<String, Map<String, Object>> resultMap = new HashMap<>(roleIdList.size());
				Map<String, Object> map = null;
				while(rs.next()) {
					String fid = rs.getString("fid");
					String fnumber = rs.getString("fnumber");
					String aName = rs.getString("aName");
					String bName = rs.getString("bName");
					String fissystem = rs.getString("fissystem");
					map = new HashMap<>(2);
					map.put("fnumber", fnumber);
					// The localized name wins, and the base name is used only when the localized
					// one is null or empty.
					map.put("fname", StringUtils.isEmpty(bName)?aName:bName);
					// fissystem becomes a Boolean, where only the exact text "1" counts as true.
					map.put("fissystem", "1".equals(fissystem)?true:false);
					// Keyed by fid, so each role appears once.
					resultMap.put(fid, map);
				}
				return resultMap;
			}
		});
	}

	/**
	 * 通过角色ID获取角色的成员数目
	 * */
	public static Long getCountByRoleId(String roleId) {
		// Counts direct user assignments in t_perm_userrole only; holders through user groups or
		// business roles are not counted, and a user assigned the role on several rows is counted
		// once per row.
		String sql = "select count(*) num from t_perm_userrole where froleid = ? ";
		Object[] params = new Object[] {roleId};
		return DB.query(DBRoute.base, sql, params, new ResultSetHandler<Long>() {
			@Override
			public Long handle(ResultSet rs) throws Exception {
				if(rs.next()) {
					return rs.getLong("num");
				}
				// Fallback when the result set is empty.
				return 0L;
			}
		});
	}
	
	//获取角色适用范围
    public static Map<String, Set<String>> getCommRoleAppEntSetMap(Set<String> roleIdSet) {
        // Null or empty input returns an empty map without querying.
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashMap<>(1);
        }
        Object[] roleIdParams = roleIdSet.toArray();
        StringBuilder rolepermdetailSb = new StringBuilder();
        // distinct removes repeated app and entity pairs across the given roles. The role ids
        // themselves are not returned, so the result is the union of the scopes of all given
        // roles.
        rolepermdetailSb.append("select distinct fbizappid, fentitytypeid from t_perm_rolepermdetial where froleid in (").append(inPlaceholders(roleIdParams.length)).append(") ");
        return DB.query(DBRoute.base, rolepermdetailSb.toString(), roleIdParams, new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                final Map<String, Set<String>> appEntity = new HashMap<>();
                while (rs.next()) {
                   String appId = rs.getString("fbizappid");
                   String entityNum = rs.getString("fentitytypeid");
                   // Groups entity type ids by app id, giving app id to the set of entity type ids
                   // granted there.
                   appEntity.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
                }
                return appEntity;
            }
        });
    }

	/**
	 * Role ids are split into batches that are loaded from the business-data cache on the
	 * single-thread pool, and the caller waits on a latch until every submitted batch has
	 * finished. A null roleIdSet fails on size() and, like any other failure, ends in an empty
	 * map.
	 */
	public static Map<Object, DynamicObject> getRoleDynMap(Set<String> roleIdSet) {
		// 根据角色id从缓存或数据库中获取角色实体map
		try {
			// The batch count comes from SqlUtil.getBatchCount with the 200 constant and the id
			// count, and the latch is sized to that count.
			final int size = roleIdSet.size();
			final int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
			final CountDownLatch countDownLatch = new CountDownLatch(m);
			final List<Future<Map<Object, DynamicObject>>> futureList = new LinkedList<>();
			final List<String> idList = new ArrayList<>(roleIdSet);
			// ListUtil.averageAssign divides the id list into that many sublists, and each sublist
			// becomes one task.
			final List<List<String>> listAvg = ListUtil.averageAssign(idList, m);
			for(int i=0;i<listAvg.size();i++) {
				final List<String> idSchemes = listAvg.get(i);
				final Future<Map<Object, DynamicObject>> oneList = pool.submit(new Callable<Map<Object, DynamicObject>>() {
					@Override
					public Map<Object, DynamicObject> call() throws Exception {
						try {
							QFilter uFilter = new QFilter("id", "in", idSchemes);
							// Loads only name and number of the perm_role objects whose id is in
							// this batch.
							return BusinessDataServiceHelper.loadFromCache("perm_role","name, number",new QFilter[] {uFilter});
						} catch (Exception e) {
							// A failed batch is logged and rethrown as a KDBizException, which
							// fails that batch's future.
							logger.error("UserHelper.getUserDynMap.call error.", e);
							throw new KDBizException(new ErrorCode("0","UserHelper.getUserDynMap.call error."));
						} finally {
							// Counting down in finally releases the latch for failed batches too,
							// so await below is not left waiting on a batch that threw.
							if(null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
					}
				});
				futureList.add(oneList);
			}
			// Waits for every batch before reading any future, so each get below returns without
			// blocking.
			countDownLatch.await();
			final Map<Object, DynamicObject> map = new HashMap<>(size);
			for(Future<Map<Object, DynamicObject>> listFuture:futureList) {
				// get rethrows a failed batch's exception wrapped in an ExecutionException; the
				// outer catch then logs it and the whole call returns an empty map, even if other
				// batches succeeded.
				final Map<Object, DynamicObject> part = listFuture.get();
				// Batches hold disjoint id lists, so putAll merges them without overwriting.
				map.putAll(part);
			}
			return map;
		} catch (Exception e) {
			logger.error("UserHelper.getUserDynMap error", e);
		}
		return new HashMap<>(1);
	}

	/**
	 * Builds "?,?,?" for count 3; count 0 gives an empty string, which callers avoid by returning
	 * early on empty input.
	 */
	private static String inPlaceholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}
	

  /**
   * Builds the role info for the given query type and merges the user and user-group results.
   */
  public static Map<String, Object> getCommRoleInfoMap(Map<String, Object> param) {

    // Result container. The branch below first puts the empty collections for the requested
    // queryType into it and keeps typed references to them, so the merge step later fills the same
    // objects that are returned.
    Map<String, Object> resultMap = new HashMap<>(8);
    Set<String> roleIdSet = null;
    Set<Long> allDimIdSet = null;
    Set<Long> includesubDimIdSet = null;
    Map<Long, Boolean> dimIdIncludesubMap = null;
    Map<Long, String> dimIdIncludesubStrMap = null;
    Set<Long> userIdSet = null;
    Set<String> permItemIdSet = null;
    // Starts as a detached map; for getRoleDimIncludeSubMap it is replaced by the map stored in
    // resultMap, which the merge then fills.
    Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = new HashMap<>(1);
    PermLevelHash permLevelHash = null;

    // An unrecognized queryType puts nothing into resultMap, and the merge step below adds nothing
    // either.
    String queryType = (String)param.get("queryType");
    if("getRoleIdSet".equals(queryType)) {
      resultMap.put("roleIdSet", new HashSet<>(8));
      roleIdSet = (Set<String>) resultMap.get("roleIdSet");
    } else if("getDimIncludeSubInfo".equals(queryType)) {
      resultMap.put("allDimIdSet", new HashSet<>(8));
      resultMap.put("includesubDimIdSet", new HashSet<>(8));
      resultMap.put("dimIdIncludesubMap", new HashMap<>(8));
      resultMap.put("dimIdIncludesubStrMap", new HashMap<>(8));
      allDimIdSet = (Set<Long>) resultMap.get("allDimIdSet");
      includesubDimIdSet = (Set<Long>) resultMap.get("includesubDimIdSet");
      dimIdIncludesubMap = (Map<Long, Boolean>) resultMap.get("dimIdIncludesubMap");
      dimIdIncludesubStrMap = (Map<Long, String>) resultMap.get("dimIdIncludesubStrMap");
    } else if("getUserIdSet".equals(queryType)) {
      resultMap.put("userIdSet", new HashSet<>(8));
      userIdSet = (Set<Long>) resultMap.get("userIdSet");
    } else if("getPermItemIdSet".equals(queryType)) {
      resultMap.put("permItemIdSet", new HashSet<>(8));
      permItemIdSet = (Set<String>) resultMap.get("permItemIdSet");
    } else if ("getRoleDimIncludeSubMap".equals(queryType)) {
      resultMap.put("roleDimIncludeSubMap", new HashMap<>(8));
      roleDimIncludeSubMap = (Map<String, Map<Long, Boolean>>) resultMap.get("roleDimIncludeSubMap");
    } else if ("getPermLevelHash".equals(queryType)) {
      // For getPermLevelHash the hash object is kept local and is stored in resultMap only at the
      // end of the merge.
      permLevelHash = new PermLevelHash();
    }
    // Written into the caller's param map so both sub-queries read the same flag; the caller's map
    // is therefore changed by this call.
    boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
    param.put("enableValidateTime", enableValidateTime);
    Map<String, Object> userCommRoleInfoMap = new HashMap<>(8);
    Map<String, Object> usrGrpCommRoleInfoMap = new HashMap<>(8);
    // type picks the sources: absent runs both queries, Integer 1 only the user-role query,
    // Integer 2 only the user-group query. Any other value runs neither, and the merge sees two
    // empty maps.
    Object type = param.get("type");
    if(null == type) {
      userCommRoleInfoMap = getUserCommRoleInfoMap(param);
      usrGrpCommRoleInfoMap = getUsrGrpCommRoleInfoMap(param);
    } else if (Objects.equals(Integer.valueOf(1), type)) {
      userCommRoleInfoMap = getUserCommRoleInfoMap(param);
    } else if (Objects.equals(Integer.valueOf(2), type)) {
      usrGrpCommRoleInfoMap = getUsrGrpCommRoleInfoMap(param);
    }

    //汇总信息
    if("getRoleIdSet".equals(queryType)) {
      // A side that did not run has no entry; a missing value becomes an empty set so the unions
      // below need no null checks.
      Set<String> userRoleIdSet = null==userCommRoleInfoMap.get("roleIdSet") ? new HashSet<>(1) : (Set<String>) userCommRoleInfoMap.get("roleIdSet");
      Set<String> usrgrpRoleIdSet = null==usrGrpCommRoleInfoMap.get("roleIdSet") ? new HashSet<>(1) : (Set<String>) usrGrpCommRoleInfoMap.get("roleIdSet");
      roleIdSet.addAll(userRoleIdSet);
      roleIdSet.addAll(usrgrpRoleIdSet);
    }else if("getDimIncludeSubInfo".equals(queryType)) {
      Set<Long> userAllDimIdSet = null==userCommRoleInfoMap.get("allDimIdSet") ? new HashSet<>(1) : (Set<Long>) userCommRoleInfoMap.get("allDimIdSet");
      Set<Long> userIncludesubDimIdSet = null==userCommRoleInfoMap.get("includesubDimIdSet") ? new HashSet<>(1) : (Set<Long>) userCommRoleInfoMap.get("includesubDimIdSet");
      Map<Long, Boolean> userDimIdIncludesubMap = null==userCommRoleInfoMap.get("dimIdIncludesubMap") ? new HashMap<>(1) : (Map<Long, Boolean>) userCommRoleInfoMap.get("dimIdIncludesubMap");
      Set<Long> usrgrpAllDimIdSet = null==usrGrpCommRoleInfoMap.get("allDimIdSet") ? new HashSet<>(1) : (Set<Long>) usrGrpCommRoleInfoMap.get("allDimIdSet");
      Set<Long> usrgrpIncludesubDimIdSet = null==usrGrpCommRoleInfoMap.get("includesubDimIdSet") ? new HashSet<>(1) : (Set<Long>) usrGrpCommRoleInfoMap.get("includesubDimIdSet");
      Map<Long, Boolean> usrgrpDimIdIncludesubMap = null==usrGrpCommRoleInfoMap.get("dimIdIncludesubMap") ? new HashMap<>(1) : (Map<Long, Boolean>) usrGrpCommRoleInfoMap.get("dimIdIncludesubMap");

      // allDimIdSet and includesubDimIdSet are plain unions of both sides.
      allDimIdSet.addAll(userAllDimIdSet);
      allDimIdSet.addAll(usrgrpAllDimIdSet);
      includesubDimIdSet.addAll(userIncludesubDimIdSet);
      includesubDimIdSet.addAll(usrgrpIncludesubDimIdSet);
      for (Map.Entry<Long, Boolean> dimIdIncludesub : userDimIdIncludesubMap.entrySet()) {
        Long dimId = dimIdIncludesub.getKey();
        Boolean includeSub = dimIdIncludesub.getValue();

        // Include-subordinate wins: a dimension already marked true is never set back to false,
        // while a missing or false entry takes the new value. Example: user side {7:false} and
        // group side {7:true} give 7 to true; user side {7:true} and group side {7:false} keep
        // true.
        if (null == dimIdIncludesubMap.get(dimId) || !Boolean.TRUE.equals(dimIdIncludesubMap.get(dimId))) {
          dimIdIncludesubMap.put(dimId, includeSub);
          // The string map mirrors the boolean map as "1" or "0" and changes only when the boolean
          // map changes, so both always agree.
          dimIdIncludesubStrMap.put(dimId, includeSub ? "1" : "0");
        }
      }
      for (Map.Entry<Long, Boolean> dimIdIncludesub : usrgrpDimIdIncludesubMap.entrySet()) {
        Long dimId = dimIdIncludesub.getKey();
        Boolean includeSub = dimIdIncludesub.getValue();

        // Same rule for the group side, applied after the user side.
        if (null == dimIdIncludesubMap.get(dimId) || !Boolean.TRUE.equals(dimIdIncludesubMap.get(dimId))) {
          dimIdIncludesubMap.put(dimId, includeSub);
          dimIdIncludesubStrMap.put(dimId, includeSub ? "1" : "0");
        }
      }
    } else if ("getUserIdSet".equals(queryType)) {
      // Plain union of user ids from both sides.
      Set<Long> userUserIdSet = null==userCommRoleInfoMap.get("userIdSet") ? new HashSet<>(1) : (Set<Long>) userCommRoleInfoMap.get("userIdSet");
      Set<Long> usrgrpUserIdSet = null==usrGrpCommRoleInfoMap.get("userIdSet") ? new HashSet<>(1) : (Set<Long>) usrGrpCommRoleInfoMap.get("userIdSet");
      userIdSet.addAll(userUserIdSet);
      userIdSet.addAll(usrgrpUserIdSet);
    } else if("getPermItemIdSet".equals(queryType)) {
      // Plain union of permission item ids from both sides.
      Set<String> userPermItemIdSet = null==userCommRoleInfoMap.get("permItemIdSet") ? new HashSet<>(1) : (Set<String>) userCommRoleInfoMap.get("permItemIdSet");
      Set<String> usrgrpPermItemIdSet = null==usrGrpCommRoleInfoMap.get("permItemIdSet") ? new HashSet<>(1) : (Set<String>) usrGrpCommRoleInfoMap.get("permItemIdSet");
      permItemIdSet.addAll(userPermItemIdSet);
      permItemIdSet.addAll(usrgrpPermItemIdSet);
    } else if ("getRoleDimIncludeSubMap".equals(queryType)){
      Map<String, Map<Long, Boolean>> userRoleDimIncludeSubMap = null==userCommRoleInfoMap.get("roleDimIncludeSubMap") ? new HashMap<>(1) : (Map<String, Map<Long, Boolean>>)userCommRoleInfoMap.get("roleDimIncludeSubMap");
      Map<String, Map<Long, Boolean>> usrgrpRoleDimIncludeSubMap = null==usrGrpCommRoleInfoMap.get("roleDimIncludeSubMap") ? new HashMap<>(1) : (Map<String, Map<Long, Boolean>>)usrGrpCommRoleInfoMap.get("roleDimIncludeSubMap");
      // Effectively final copy so the lambdas below may write into the map stored in resultMap.
      final Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;
      for (Map.Entry<String, Map<Long, Boolean>> dimIdIncludesub : userRoleDimIncludeSubMap.entrySet()) {
        String roleId = dimIdIncludesub.getKey();
        Map<Long, Boolean> dimIncludeSubMap = dimIdIncludesub.getValue();

        dimIncludeSubMap.forEach((k, v) -> {
          // Same true-wins rule, per role: true overwrites any earlier value for that dimension,
          // while false is only inserted when the dimension is not yet present for that role.
          // Example: role R with {3:false} from users and {3:true} from groups ends as {3:true}.
          if (v) {
            finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>()).put(k, v);
          } else {
            finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>()).putIfAbsent(k, v);
          }
        });
      }
      // The group side goes through the same rule, so the merge order does not change the outcome.
      for (Map.Entry<String, Map<Long, Boolean>> dimIdIncludesub : usrgrpRoleDimIncludeSubMap.entrySet()) {
        String roleId = dimIdIncludesub.getKey();
        Map<Long, Boolean> dimIncludeSubMap = dimIdIncludesub.getValue();

        dimIncludeSubMap.forEach((k, v) -> {
          if (v) {
            finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>()).put(k, v);
          } else {
            finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>()).putIfAbsent(k, v);
          }
        });
      }
    } else if ("getPermLevelHash".equals(queryType)) {
      // A side that did not run contributes an empty PermLevelHash.
      PermLevelHash userRolePermLevelHash = null==userCommRoleInfoMap.get("permLevelHash") ? new PermLevelHash() : (PermLevelHash)userCommRoleInfoMap.get("permLevelHash");
      boolean userRoleHasIncludeSub = userRolePermLevelHash.isHasIncludeSub();
      Map<String, Set<String>> userRoleFuncDimMap = userRolePermLevelHash.getFuncDimMap();

      PermLevelHash usrgrpRolePermLevelHash = null==usrGrpCommRoleInfoMap.get("permLevelHash") ? new PermLevelHash() : (PermLevelHash)usrGrpCommRoleInfoMap.get("permLevelHash");
      boolean usrgrpRoleHasIncludeSub = usrgrpRolePermLevelHash.isHasIncludeSub();
      Map<String, Set<String>> usrgrpRoleFuncDimMap = usrgrpRolePermLevelHash.getFuncDimMap();

      Map<String, Set<String>> finalIncludeSubMap = new HashMap<>(8);
      // Function keys from both sides are unioned, and each key's dimension strings are merged
      // into one set.
      if (null != userRoleFuncDimMap && !userRoleFuncDimMap.isEmpty()) {
        for (Map.Entry<String, Set<String>> userRoleFuncDim : userRoleFuncDimMap.entrySet()) {
          String key = userRoleFuncDim.getKey();
          Set<String> value = userRoleFuncDim.getValue();

          finalIncludeSubMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(value);
        }
      }
      if (null != usrgrpRoleFuncDimMap && !usrgrpRoleFuncDimMap.isEmpty()) {
        for (Map.Entry<String, Set<String>> usrgrpRoleFuncDim : usrgrpRoleFuncDimMap.entrySet()) {
          String key = usrgrpRoleFuncDim.getKey();
          Set<String> value = usrgrpRoleFuncDim.getValue();

          finalIncludeSubMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(value);
        }
      }
      // Set here because only this queryType creates the hash object above.
      if (permLevelHash != null) {
        // hasIncludeSub is true when either side found an include-subordinate dimension.
        permLevelHash.setHasIncludeSub(userRoleHasIncludeSub || usrgrpRoleHasIncludeSub);
        permLevelHash.setFuncDimMap(finalIncludeSubMap);
      }
      // Only this queryType stores a permLevelHash entry in the result.
      resultMap.put("permLevelHash", permLevelHash);
    }
    return resultMap;
  }

    private static Map<String, Object> getUsrGrpCommRoleInfoMap(Map<String, Object> param) {
        String queryType = (String)param.get("queryType");
        // getPermLevelHash has its own two-step query through the user's groups and returns early.
        if ("getPermLevelHash".equals(queryType)) {
            return getUsrGrpPermLevelHashMap(param);
        }
        Map<String, Object> resultMap = new HashMap(8);
        if ("getRoleIdSet".equals(queryType)) {
            // Role ids come from a separate query that first resolves the user's groups; the SQL
            // built further down is not used for this queryType.
            Set<String> usrGrpRoleIdSet = getUsrGrpRoleIdSet(param);
            // When any function filter is given, only roles that also have a matching
            // t_perm_rolepermdetial row are kept.
            if (null != param.get("appId") || null != param.get("entityNum") || null != param.get("permItemId")) {
                //用户组角色与按应用、实体或权限项过滤出的角色取交集
                Set<String> roleIdByAppEntPermItem = getRoleIdByAppEntPermItem(param);
                // Sets.intersection returns a live view over both sets rather than a copy.
                usrGrpRoleIdSet = Sets.intersection(usrGrpRoleIdSet, roleIdByAppEntPermItem);
            }
            resultMap.put("roleIdSet", usrGrpRoleIdSet);
            return resultMap;
        }
        Set<Long> allDimIdSet = null;
        Set<Long> includesubDimIdSet = null;
        Map<Long, Boolean> dimIdIncludesubMap = null;
        Set<Long> userIdSet = null;
        Set<String> permItemIdSet = null;
        Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = null;
        // Only the collections for the requested queryType are created and stored; the others stay
        // null.
        if ("getDimIncludeSubInfo".equals(queryType)) {
            resultMap.put("allDimIdSet", new HashSet(8));
            resultMap.put("includesubDimIdSet", new HashSet(8));
            resultMap.put("dimIdIncludesubMap", new HashMap(8));
            allDimIdSet = (Set)resultMap.get("allDimIdSet");
            includesubDimIdSet = (Set)resultMap.get("includesubDimIdSet");
            dimIdIncludesubMap = (Map)resultMap.get("dimIdIncludesubMap");
        } else if ("getUserIdSet".equals(queryType)) {
            resultMap.put("userIdSet", new HashSet(8));
            userIdSet = (Set)resultMap.get("userIdSet");
        } else if ("getPermItemIdSet".equals(queryType)) {
            resultMap.put("permItemIdSet", new HashSet(8));
            permItemIdSet = (Set)resultMap.get("permItemIdSet");
        } else if ("getRoleDimIncludeSubMap".equals(queryType)) {
            resultMap.put("roleDimIncludeSubMap", new HashMap(8));
            roleDimIncludeSubMap = (Map)resultMap.get("roleDimIncludeSubMap");
        }

        // Final copies for the anonymous handler; only the collection for the active queryType is
        // non-null, and the handler only touches that one.
        final Map<Long, Boolean> finalDimIdIncludesubMap = dimIdIncludesubMap;
        final Set<Long> finalAllDimIdSet = allDimIdSet;
        final Set<Long> finalIncludesubDimIdSet = includesubDimIdSet;
        final Set<Long> finalUserIdSet = userIdSet;
        final Set<String> finalPermItemIdSet = permItemIdSet;
        final Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;
        List<Object> paramList = new ArrayList(8);
        StringBuilder sb = new StringBuilder();
        // The column list depends on queryType; the dimension columns of t_perm_usrgrprole are
        // fdimid and fincludesub.
        if ("getDimIncludeSubInfo".equals(queryType)) {
            sb.append("select distinct a.fdimid, a.fincludesub ");
        } else if ("getUserIdSet".equals(queryType)) {
            sb.append("select distinct c.fuserid ");
        } else if ("getPermItemIdSet".equals(queryType)) {
            sb.append("select distinct d.fpermitemid ");
        } else if ("getRoleDimIncludeSubMap".equals(queryType)) {
            sb.append("select distinct a.froleid, a.fdimid, a.fincludesub ");
        }

        // Unboxing: the caller must have put a Boolean enableValidateTime into param;
        // getCommRoleInfoMap does this before calling.
        final boolean enableValidateTime = (Boolean)param.get("enableValidateTime");
        if (enableValidateTime) {
            // Validity columns are read in the handler to drop rows outside their time window.
            sb.append(", a.fstarttime, a.fendtime ");
        }

        // Each join is added only when its key is present, whatever its value. The filters below
        // use the aliases b, c, d, os and sc, so each filter needs the matching join key as well.
        sb.append("from t_perm_usrgrprole a ");
        Object selectTPermRole = param.get("selectTPermRole");
        if (null != selectTPermRole) {
            sb.append("inner join t_perm_role b on b.fid = a.froleid  ");
        }

        Object selectTSecUserGroupStaff = param.get("selectTSecUserGroupStaff");
        if (null != selectTSecUserGroupStaff) {
            sb.append("inner join t_sec_usergroupstaff c on c.fusergroupid = a.fusrgrpid ");
        }

        Object selectTPermRolePermDetail = param.get("selectTPermRolePermDetail");
        if (null != selectTPermRolePermDetail) {
            sb.append("inner join t_perm_rolepermdetial d on d.froleid = a.froleid ");
        }

        Object selectTOrgStructure = param.get("selectTOrgStructure");
        if (null != selectTOrgStructure) {
            sb.append("inner join t_org_structure os on os.forgid = a.fdimid ");
        }

        Object selectTSecUser = param.get("selectTSecUser");
        if (null != selectTSecUser) {
            // Reads c.fuserid, so this join depends on selectTSecUserGroupStaff having added alias
            // c.
            sb.append("inner join t_sec_user sc on sc.fid = c.fuserid ");
        }

        // 1=1 lets every optional filter begin with " and".
        sb.append("where 1=1 ");
        Object userId = param.get("userId");
        if (null != userId) {
            // Matches the user through the group-staff alias c, so it needs
            // selectTSecUserGroupStaff.
            sb.append(" and c.fuserid = ? ");
            paramList.add(userId);
        }

        Object roleIdList = param.get("roleIdList");
        if (null != roleIdList) {
            // Ids are converted to strings and bound, one placeholder each.
            List<String> roleIds = (List)((List)roleIdList).stream().map(String::valueOf).collect(Collectors.toList());
            if (null != roleIds && !roleIds.isEmpty()) {
                sb.append(" and a.froleid in (").append(String.join(",", Collections.nCopies(roleIds.size(), "?"))).append(")");
                paramList.addAll(roleIds);
            }
        }

        // Filters on b.fnumber, so it needs selectTPermRole.
        Object roleNumberList = param.get("roleNumberList");
        if (null != roleNumberList) {
            List<String> roleNumbers = (List)((List)roleNumberList).stream().map(String::valueOf).collect(Collectors.toList());
            if (null != roleNumbers && !roleNumbers.isEmpty()) {
                sb.append(" and b.fnumber in (").append(String.join(",", Collections.nCopies(roleNumbers.size(), "?"))).append(")");
                paramList.addAll(roleNumbers);
            }
        }

        // Unchecked cast: dimIdList must be a List; its values are bound as strings.
        List<Long> dimIdList = (List)param.get("dimIdList");
        if (null != dimIdList && !dimIdList.isEmpty()) {
            List<String> dimIds = (List)dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            if (null != dimIds && !dimIds.isEmpty()) {
                sb.append(" and a.fdimid in (").append(String.join(",", Collections.nCopies(dimIds.size(), "?"))).append(")");
                paramList.addAll(dimIds);
            }
        }

        // Applied for any non-null value and bound as given, so the caller decides the stored form
        // of the flag.
        Object includeSub = param.get("includeSub");
        if (null != includeSub) {
            sb.append(" and a.fincludesub = ? ");
            paramList.add(includeSub);
        }

        // Dimension types are bound one placeholder each.
        List<String> dimTypeList = (List)param.get("dimTypeList");
        if (null != dimTypeList && !dimTypeList.isEmpty()) {
            sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeList.size(), "?"))).append(")");
            paramList.addAll(dimTypeList);
        }

        // The appId, entityNum and permItemId filters read alias d, so each needs
        // selectTPermRolePermDetail.
        Object appId = param.get("appId");
        if (null != appId) {
            sb.append(" and d.fbizappid = ? ");
            paramList.add(appId);
        }

        Object entityNum = param.get("entityNum");
        if (null != entityNum) {
            sb.append(" and d.fentitytypeid = ? ");
            paramList.add(entityNum);
        }

        Object permItemId = param.get("permItemId");
        if (null != permItemId) {
            sb.append(" and d.fpermitemid = ? ");
            paramList.add(permItemId);
        }

        // The view value is mapped by OrgHelper.getSuitableViewId, and the second element of the
        // returned array is bound as a Long; this filter reads alias os, so it needs
        // selectTOrgStructure.
        Object orgView = param.get("orgView");
        if (null != orgView) {
            sb.append(" and os.fviewid = ? ");
            String[] suitableViewId = OrgHelper.getSuitableViewId(String.valueOf(orgView));
            paramList.add(Long.valueOf(suitableViewId[1]));
        }

        // Filters on b.fenable, which needs selectTPermRole.
        Object enable = param.get("enable");
        if (null != enable) {
            sb.append(" and b.fenable = ? ");
            paramList.add(enable);
        }

        // Filters on sc.fenable, which needs selectTSecUser.
        Object userEnable = param.get("userEnable");
        if (null != userEnable) {
            sb.append(" and sc.fenable = ? ");
            paramList.add(userEnable);
        }

        // Unchecked cast: usrGrpIdSet must be a Set. The string copy only tests for emptiness, and
        // the original values are the ones bound.
        Object usrGrpIdSet = param.get("usrGrpIdSet");
        if (null != usrGrpIdSet) {
            Set<String> usrGrpIds = (Set)((Set)usrGrpIdSet).stream().map(String::valueOf).collect(Collectors.toSet());
            if (null != usrGrpIds && !usrGrpIds.isEmpty()) {
                Set<Object> usrGrpIdValues = (Set)usrGrpIdSet;
                sb.append(" and a.fusrgrpid in (").append(String.join(",", Collections.nCopies(usrGrpIdValues.size(), "?"))).append(")");
                paramList.addAll(usrGrpIdValues);
            }
        }

        // Runs on the permission route; paramList holds the values in the same order as their
        // placeholders were appended.
        DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while(rs.next()) {
                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        // Only the first 19 characters are parsed, the length of the pattern, so a
                        // longer text such as one with fractional seconds is cut first; the stored
                        // text must be at least 19 characters long.
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        // Rows outside their validity window are skipped before any collection is
                        // touched.
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }

                    if ("getDimIncludeSubInfo".equals(queryType)) {
                        Long dimId = rs.getLong("fdimid");
                        finalAllDimIdSet.add(dimId);
                        String includeSubStr = rs.getString("fincludesub");
                        // Normalizes the flag: null, empty or "0" become "0", anything else "1";
                        // the Boolean on the next line is derived from that normalized text.
                        includeSubStr = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? "1" : "0";
                        Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? Boolean.TRUE : Boolean.FALSE;
                        if (Boolean.TRUE.equals(includeSub)) {
                            finalIncludesubDimIdSet.add(dimId);
                        }

                        // A dimension already recorded as true is left alone; otherwise the latest
                        // row's value is stored.
                        if (null != finalDimIdIncludesubMap.get(dimId) && Boolean.TRUE.equals(finalDimIdIncludesubMap.get(dimId))) {
                            continue;
                        }

                        finalDimIdIncludesubMap.put(dimId, includeSub);
                    } else if ("getUserIdSet".equals(queryType)) {
                        // User ids from the group-staff alias c.
                        finalUserIdSet.add(rs.getLong("fuserid"));
                    } else if ("getPermItemIdSet".equals(queryType)) {
                        finalPermItemIdSet.add(rs.getString("fpermitemid"));
                    } else if ("getRoleDimIncludeSubMap".equals(queryType)) {
                        String froleid = rs.getString("froleid");
                        Long dimId = rs.getLong("fdimid");
                        String includeSubStr = rs.getString("fincludesub");
                        includeSubStr = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? "1" : "0";
                        Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? Boolean.TRUE : Boolean.FALSE;
                        // Per role, true overwrites and false is inserted only when the dimension
                        // is missing, so true wins whatever the row order.
                        if (Boolean.TRUE.equals(includeSub)) {
                            ((Map)finalRoleDimIncludeSubMap.computeIfAbsent(froleid, (k) -> {
                                return new HashMap(8);
                            })).put(dimId, includeSub);
                        } else {
                            ((Map)finalRoleDimIncludeSubMap.computeIfAbsent(froleid, (k) -> {
                                return new HashMap(8);
                            })).putIfAbsent(dimId, includeSub);
                        }
                    }
                }

                return null;
            }
        });
        return resultMap;
    }

    private static Set<String> getUsrGrpRoleIdSet(Map<String, Object> param) {
        Object userIdObj = param.get("userId");
        // Without a user id there are no groups to resolve, so the result is empty.
        if (null == userIdObj) {
            return new HashSet(1);
        } else {
            Long userId = (Long)userIdObj;
            // The user's group ids are resolved first; no groups means no group roles and an empty
            // result.
            Set<Long> usrGrpIdSet = UserHelper.getUsrGrpId(userId);
            if (null != usrGrpIdSet && !usrGrpIdSet.isEmpty()) {
                List<Object> paramList = new ArrayList(8);
                StringBuilder sb = new StringBuilder();
                sb.append("select distinct a.froleid ");
                // Unboxing: enableValidateTime must be set in param.
                final boolean enableValidateTime = (Boolean)param.get("enableValidateTime");
                if (enableValidateTime) {
                    sb.append(", a.fstarttime, a.fendtime ");
                }

                // Starts from t_perm_role so that only enabled roles (fenable '1') are returned,
                // whatever the enable parameter holds.
                sb.append(" from t_perm_role b");
                sb.append(" inner join t_perm_usrgrprole a on a.froleid = b.fid");
                Object selectTOrgStructure = param.get("selectTOrgStructure");
                if (null != selectTOrgStructure) {
                    sb.append(" inner join t_org_structure os on os.forgid = a.fdimid ");
                }

                // Placeholders are appended in the same order as their values go into paramList:
                // dimension types, dimension ids, include flag, group ids, view.
                sb.append(" where b.fenable ='1' ");
                List<String> dimTypeList = (List)param.get("dimTypeList");
                if (null != dimTypeList && !dimTypeList.isEmpty()) {
                    sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeList.size(), "?"))).append(")");
                    paramList.addAll(dimTypeList);
                }

                List<Long> dimIdList = (List)param.get("dimIdList");
                if (null != dimIdList && !dimIdList.isEmpty()) {
                    List<String> dimIds = (List)dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
                    if (null != dimIds && !dimIds.isEmpty()) {
                        // The placeholder count comes from dimIdList and the bound values are the
                        // original Long ids; the string copy only tests emptiness.
                        sb.append(" and a.fdimid in (").append(String.join(",", Collections.nCopies(dimIdList.size(), "?"))).append(")");
                        paramList.addAll(dimIdList);
                    }
                }

                Object includeSub = param.get("includeSub");
                if (null != includeSub) {
                    sb.append(" and a.fincludesub = ? ");
                    paramList.add(includeSub);
                }

                // Group ids are bound as Longs after the other filters.
                List<Long> usrGrpIdList = new ArrayList(usrGrpIdSet);
                sb.append(" and a.fusrgrpid in(").append(String.join(",", Collections.nCopies(usrGrpIdList.size(), "?"))).append(')');
                paramList.addAll(usrGrpIdList);
                // orgView comes last, matching its position in the SQL; it reads alias os, so it
                // needs selectTOrgStructure.
                Object orgView = param.get("orgView");
                if (null != orgView) {
                    sb.append(" and os.fviewid = ? ");
                    String[] suitableViewId = OrgHelper.getSuitableViewId(String.valueOf(orgView));
                    paramList.add(Long.valueOf(suitableViewId[1]));
                }

                // Returns the distinct role ids whose row lies inside its validity window when
                // time validation is on.
                return (Set)DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        Set<String> set = new HashSet(8);

                        while(rs.next()) {
                            // The same 19-character parse and window check as the other
                            // time-validated queries.
                            if (enableValidateTime) {
                                String startTimeStr = rs.getString("fstarttime");
                                String endTimeStr = rs.getString("fendtime");
                                Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                                Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                                if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                                    continue;
                                }
                            }

                            String froleid = rs.getString("froleid");
                            set.add(froleid);
                        }

                        return set;
                    }
                });
            } else {
                return new HashSet(1);
            }
        }
    }

	/**
     * 用于根据用户ID、角色ID、数据维度ID、是否包含下级、功能点、应用、业务实体、授权功能点 查详情表基础数据.
     * @param param 参数
     *              <ul>
     *              <li>queryType:String, 查询获取数据的类型,<br>可用值为["getRoleIdSet","getDimIncludeSubInfo","getUserIdSet","getPermLevelHash","getPermItemIdSet","getRoleDimIncludeSubMap"]。</li>
     *              <li>enableValidateTime:Boolean, 是否校验有效期，必填。</li>
     *              <li>roleIdList:List<String>, 角色ID集合，非必填,默认为null。</li>
     *              <li>roleNumberList:List<String>, 角色编码集合，非必填，默认为null。</li>
     *              <li>selectTPermRole:Boolean, 是否带有角色表的属性信息，非必填，默认为null(不关联)。</li>
     *              <li>selectTPermRolePermDetail:Boolean, 是否带有角色授权功能点信息，非必填，默认为null(不关联)。</li>
     *              <li>userEnable:String, 指定该查询所关联的用户是否启用，非必填,默认为null(不过滤)，可指定为"1"(启用)或"0"(停用)。</li>
     *              <li>userId:String, 用户ID，非必填,默认为null。</li>
     *              <li>selectTSecUser:Boolean, 是否带T_SEC_USER表关联。默认为null(不关联)。</li>
     *              <li>enable:String, 指定该查询所关联的角色是否启用，非必填,默认为null(不过滤)，可指定为"1"(启用)或"0"(停用)。</li>
     *              <li>orgView:String, 组织视图，非必填,默认为null。</li>
     *              <li>dimIdList:List<Long>, 数据维度ID集合，非必填,默认为null。</li>
     *              <li>dimTypeList:List<String>, 数据维度类型集合，非必填,默认为null。</li>
     *              <li>includeSub:String, 是否包含下级，非必填,默认为null。</li>
     *              <li>appId:String, 应用标识，非必填,默认为null。</li>
     *              <li>entityNum:String, 业务实体标识，非必填,默认为null。</li>
     *              <li>permItemId:String, 授权功能点标识，非必填,默认为null。</li>
     *              <li>selectTOrgStructure:Boolean, //是否带T_ORG_STRUCTURE表关联。默认为null(不关联)。</li>
     *              </ul>
     *              <br /> 示例:<br />
     *              queryType="getPermLevelHash", : <br /> userId="1000";orgView="STD";--->该示例代表获取用户1000在STD视图下所有的管理范围数据.<br />
     *              queryType="getPermLevelHash", : <br /> userId="1000";--->该示例代表获取用户1000所有的管理范围数据.<br />
     *              queryType="getDimIncludeSubInfo",: <br /> My_Rel_RoleIdSet;--->该示例代表获取角色集合为My_Rel_RoleIdSet的数据维度下级关系 .<br />
     * @return Map值：<br>
     * <ul>
     *                  <li>map.put("roleIdSet", roleIdSet);//角色ID集合.</li>
     *                  <li>map.put("allDimIdSet", allDimIdSet);//数据维度ID集合(无论是否包含子组织).</li>
     *                  <li>map.put("includesubDimIdSet", includesubDimIdSet);//数据维度ID集合(仅包含设置为包含子组织的).</li>
     *                  <li>map.put("dimIdIncludesubMap", dimIdIncludesubMap);//key为数据维度ID,value为该数据维度是否包含子组织.其中value为false(不包含子组织)的数据维度,其施加方式为明细级别,true(包含子组织)的数据维度,施加方式为汇总级.</li>
     *                  <li>map.put("systemId", systemId);//角色ID所对应的管理范围系统ID.</li>
     *                  <li>map.put("permLevelHashCodeSet", permLevelHashCodeSet);//所有管理范围对应的哈希集合.</li>
     *                  <li>map.put("userIdSet", userIdSet);//用户ID集合.</li>
     *                  <li>map.put("permItemIdSet", permItemIdSet);//授权功能点ID集合.</li>
     *                  <li>map.put("roleDimIncludeSubMap", roleDimIncludeSubMap);{key:角色ID, vlue:{key:数据维度ID, value:是否包含下级}}</li>
     *               </ul>
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getUserCommRoleInfoMap(final Map<String, Object> param) {
        // Same shape as the user-group query, but over t_perm_userrole, where the dimension
        // columns are forgid and fisincludesuborg and the user id sits directly on alias a.
        Map<String, Object> resultMap = new HashMap<>(8);
        Set<String> roleIdSet = null;
        Set<Long> allDimIdSet = null;
        Set<Long> includesubDimIdSet = null;
        Map<Long, Boolean> dimIdIncludesubMap = null;
        Set<Long> userIdSet = null;
        Set<String> permItemIdSet = null;
        Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = null;
        final String queryType = (String)param.get("queryType");
        // getPermLevelHash has its own two-step path and returns early.
        if("getPermLevelHash".equals(queryType)) {
            return getUsrPermLevelHashMap(param);
        }else if("getRoleIdSet".equals(queryType)) {
            resultMap.put("roleIdSet", new HashSet<>(8));
            roleIdSet = (Set<String>)resultMap.get("roleIdSet");
        }else if("getDimIncludeSubInfo".equals(queryType)) {
            resultMap.put("allDimIdSet", new HashSet<>(8));
            resultMap.put("includesubDimIdSet", new HashSet<>(8));
            resultMap.put("dimIdIncludesubMap", new HashMap<>(8));

            allDimIdSet = (Set<Long>)resultMap.get("allDimIdSet");
            includesubDimIdSet = (Set<Long>)resultMap.get("includesubDimIdSet");
            dimIdIncludesubMap = (Map<Long, Boolean>)resultMap.get("dimIdIncludesubMap");
        }else if("getUserIdSet".equals(queryType)){
            resultMap.put("userIdSet", new HashSet<>(8));
            userIdSet = (Set<Long>)resultMap.get("userIdSet");
        }else if("getPermItemIdSet".equals(queryType)) {
            resultMap.put("permItemIdSet", new HashSet<>(8));
            permItemIdSet = (Set<String>)resultMap.get("permItemIdSet");
        }else if("getRoleDimIncludeSubMap".equals(queryType)) {
            resultMap.put("roleDimIncludeSubMap", new HashMap<>(8));
            roleDimIncludeSubMap = (Map<String, Map<Long, Boolean>>) resultMap.get("roleDimIncludeSubMap");
        }
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        // 拼装查询字段
        if("getRoleIdSet".equals(queryType)) {
            // Unlike the user-group path, getRoleIdSet is answered by the SQL built here.
            sb.append("select distinct a.froleid ");
        }else if("getDimIncludeSubInfo".equals(queryType)) {
            sb.append("select distinct a.forgid, a.fisincludesuborg ");
        }else if("getUserIdSet".equals(queryType)) {
            sb.append("select distinct a.fuserid ");
        }else if("getPermItemIdSet".equals(queryType)) {
            sb.append("select distinct c.fpermitemid ");
        }else if("getRoleDimIncludeSubMap".equals(queryType)) {
            sb.append("select distinct a.froleid, a.forgid, a.fisincludesuborg ");
        }
        // Unboxing: param must carry a Boolean enableValidateTime.
        boolean enableValidateTime = (Boolean)param.get("enableValidateTime");
        if(enableValidateTime) {
            sb.append(", a.fstarttime, a.fendtime ");
        }
        // Joins follow; each is added only when its key is present, whatever its value.
        sb.append("from t_perm_userrole a ");
        // 拼装角色表关联
        Object selectTPermRole = param.get("selectTPermRole");
        if(null != selectTPermRole) {
            sb.append("inner join t_perm_role b on b.fid = a.froleid  ");
        }
        // 拼装授权详情表关联
        Object selectTPermRolePermDetail = param.get("selectTPermRolePermDetail");
        if(null != selectTPermRolePermDetail) {
            // Needed by the appId, entityNum and permItemId filters, which read alias c.
            sb.append("inner join t_perm_rolepermdetial c on c.froleid = a.froleid  ");
        }
        // 拼装组织结构表关联
        Object selectTOrgStructure = param.get("selectTOrgStructure");
        if(null != selectTOrgStructure) {
            // Needed by the orgView filter, which reads alias os.
            sb.append("inner join t_org_structure os on os.forgid = a.forgid ");
        }
        // 拼装用户表关联
        Object selectTSecUser = param.get("selectTSecUser");
        if(null != selectTSecUser) {
            // Needed by the userEnable filter, which reads alias sc.
            sb.append("inner join t_sec_user sc on sc.fid = a.fuserid ");
        }
        sb.append("where 1=1 ");
        // 拼装验证用户是否具有该角色的条件
        Object userId = param.get("userId");
        if(null != userId) {
            // The user id sits on t_perm_userrole itself, so no extra join is needed.
            sb.append(" and a.fuserid = ? ");
            paramList.add(userId);
        }
        // 拼装角色ID
        Object roleIdList = param.get("roleIdList");
        if(null != roleIdList) {
            // Role ids are inlined as quoted literals with each single quote doubled, so the
            // literal stays closed; example: ab'c becomes 'ab''c'. Nothing is bound here.
            List<String> roleIds = ((List<Object>) roleIdList).stream().map(String::valueOf).map(id -> id.replace("'", "''")).collect(Collectors.toList());
            if(null != roleIds && !roleIds.isEmpty()) {
                String roleIdsStr = String.join("','", roleIds);
                sb.append(" and a.froleid in ('").append(roleIdsStr).append("')");
            }
        }
        // 拼装角色编码编号
        Object roleNumberList = param.get("roleNumberList");
        if(null != roleNumberList) {
            // Role numbers are inlined the same way and filter on b.fnumber, which needs
            // selectTPermRole.
            List<String> roleNumbers = ((List<Object>) roleNumberList).stream().map(String::valueOf).map(num -> num.replace("'", "''")).collect(Collectors.toList());
            if(null != roleNumbers && !roleNumbers.isEmpty()) {
                String roleNumbersStr = String.join("','", roleNumbers);
                sb.append(" and b.fnumber in ('").append(roleNumbersStr).append("')");
            }
        }
        // 拼装数据规则的维度内容
        // 是否按维度集合查询
        List<Long> dimIdList = (List<Long>)param.get("dimIdList");
        if(null != dimIdList && !dimIdList.isEmpty()) {
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            if(null != dimIds && !dimIds.isEmpty()) {
                // Dimension ids are inlined as quoted text built from String.valueOf; example [1,
                // 2] gives forgid in ('1','2').
                String dimIdsStr = String.join("','", dimIds);
                sb.append(" and a.forgid in ('").append(dimIdsStr).append("')");
            }
        }
        // 是否按包含下级查询,无论true or false,进该判断
        Object includeSub = param.get("includeSub");
        if(null != includeSub) {
            // The only bound value among the dimension filters; applied for true and false alike.
            sb.append(" and a.fisincludesuborg = ? ");
            paramList.add(includeSub);
        }
        // 是否按维度类型集合查询
        List<String> dimTypeList = (List<String>)param.get("dimTypeList");
        if(null != dimTypeList && !dimTypeList.isEmpty()) {
            // Dimension types are quoted with single quotes doubled and joined; example [A, B]
            // gives ('A','B').
            String dimTypeStr = dimTypeList.stream().map(type -> String.valueOf(type).replace("'", "''")).collect(Collectors.joining("','"));
            sb.append(" and a.fdimtype in ('").append(dimTypeStr).append("')");
        }

        // 拼装应用标识
        Object appId = param.get("appId");
        if(null != appId) {
            // From here on values are bound again, in the order they appear in the SQL.
            sb.append(" and c.fbizappid = ? ");
            paramList.add(appId);
        }
        // 拼装业务实体标识
        Object entityNum = param.get("entityNum");
        if(null != entityNum) {
            sb.append(" and c.fentitytypeid = ? ");
            paramList.add(entityNum);
        }
        // 拼装授权功能点标识
        Object permItemId = param.get("permItemId");
        if(null != permItemId) {
            sb.append(" and c.fpermitemid = ? ");
            paramList.add(permItemId);
        }
        // 拼装组织视图
        // 需要关联t_org_structure表
        Object orgView = param.get("orgView");
        if(null != orgView) {
            sb.append(" and os.fviewid = ? ");
            // The view value goes through OrgHelper.getSuitableViewId, and the second element of
            // its result is bound as a Long.
            String[] suitableViewId = OrgHelper.getSuitableViewId(String.valueOf(orgView));
            paramList.add(Long.valueOf(suitableViewId[1]));
        }
        Object enable = param.get("enable");
        if(null != enable) {
            // Reads alias b, so it needs selectTPermRole.
            sb.append(" and b.fenable = ? ");
            paramList.add(enable);
        }
        Object userEnable = param.get("userEnable");
        if(null != userEnable) {
            // Reads alias sc, so it needs selectTSecUser.
            sb.append(" and sc.fenable = ? ");
            paramList.add(userEnable);
        }
        final Set<String> finalRoleIdSet = roleIdSet;
        final Set<Long> finalAllDimIdSet = allDimIdSet;
        final Set<Long> finalIncludesubDimIdSet = includesubDimIdSet;
        final Map<Long, Boolean> finalDimIdIncludesubMap = dimIdIncludesubMap;
        final Set<Long> finalUserIdSet = userIdSet;
        final Set<String> finalPermItemIdSet = permItemIdSet;
        final Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;
        // Runs on the permission route and fills only the collection for the active queryType.
        DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>(){
                    @Override
                    public Void handle(ResultSet rs) throws SQLException {
                        while(rs.next()) {
                            if(enableValidateTime) {
                                String startTimeStr = rs.getString("fstarttime");
                                String endTimeStr = rs.getString("fendtime");
                                // 开始时间
                                Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                                // 结束时间
                                Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                                // 验证当前时间是否处于有效期间
                                if(!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                                    continue;
                                }
                            }
                            // Rows are only reached here after the time-window check passed.
                            if("getRoleIdSet".equals(queryType)) {
                                finalRoleIdSet.add(rs.getString("froleid"));
                            }else if("getDimIncludeSubInfo".equals(queryType)){
                                Long dimId = rs.getLong("forgid");
                                finalAllDimIdSet.add(dimId);
                                String includeSubStr = rs.getString("fisincludesuborg");
                                // Normalizes the flag: null, empty or "0" become "0", anything
                                // else "1", and the Boolean follows from that text.
                                includeSubStr = (StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr)) ? "0" : "1";
                                Boolean includeSub = (StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr)) ? Boolean.FALSE : Boolean.TRUE;
                                if(Boolean.TRUE.equals(includeSub)) {
                                    finalIncludesubDimIdSet.add(dimId);
                                }
                                // A dimension already recorded as true is kept; a false or missing
                                // one takes this row's value.
                                if(null != finalDimIdIncludesubMap.get(dimId) && Boolean.TRUE.equals(finalDimIdIncludesubMap.get(dimId))) {
                                    continue;
                                }else {
                                    finalDimIdIncludesubMap.put(dimId, includeSub);
                                }
                            }else if("getUserIdSet".equals(queryType)) {
                                finalUserIdSet.add(rs.getLong("fuserid"));
                            }else if("getPermItemIdSet".equals(queryType)) {
                                finalPermItemIdSet.add(rs.getString("fpermitemid"));
                            }else if("getRoleDimIncludeSubMap".equals(queryType)) {
                                // Builds role to dimension to include flag, with true winning over
                                // false for the same role and dimension.
                                String froleid = rs.getString("froleid");
                                Long dimId = rs.getLong("forgid");
                                String includeSubStr = rs.getString("fisincludesuborg");
                                includeSubStr = (StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr)) ? "0" : "1";
                                Boolean includeSub = (StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr)) ? Boolean.FALSE : Boolean.TRUE;
                                // True,覆盖;false,仅在不存在时放入.
                                if(Boolean.TRUE.equals(includeSub)) {
                                    finalRoleDimIncludeSubMap.computeIfAbsent(froleid, k->new HashMap<>(8)).put(dimId, includeSub);
                                }else {
                                    finalRoleDimIncludeSubMap.computeIfAbsent(froleid, k->new HashMap<>(8)).putIfAbsent(dimId, includeSub);
                                }
                            }
                        }
                        return null;
                    }
        });
        return resultMap;
    }


    /**
	 * 获取某角色下所有的授权功能点信息
	 * @param roleId - 角色 ID
	 * @param pageId - 页面标识
	 * @return 授权功能点信息列表
	 */
	public static List<PermItem> getRolePlainPermItemList(final String roleId, final String pageId) {
	    // Pre-sized list, filled with one PermItem per grant detail row of the role.
	    List<PermItem> itemList = new ArrayList<>(1280);
	    // Prefix for the DataSet algorithm key.
	    String algoKeyPrefix = PermRoleHelper.class + ".getPlainPermItemList.";
        DataSet rolePermDS = null;
	    try {
	        // 1-获取角色授权明细
            String sql = "select fbizappid, fentitytypeid, fpermitemid, fentryid, fid from t_perm_rolepermdetial where froleid = ?";
		    // All grant detail rows of the role, read from the permission route with the role id
		    // bound.
		    rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, sql, new Object[]{roleId});

		    // 2-获取所有云
            Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();

		    // 3-获取所有应用
            Map<String, Map<String, Object>> appInfoMap = AppHelper.getAppInfoMap(new HashMap<>(1));

		    // 4-获取所有授权功能点
            Map<String, Map<String, String>> allPermItemInfoMap = PermItemHelper.getAllPermItemInfoMap();

		    // 5-获取所有实体设计
            Map<String, Map<String, Object>> entDesignInfoWithNumKey = FormHelper.getEntDesignInfoWithNumKey(null);

		    // 6-遍历构建授权功能点信息.
            PermItem item = null;
		    // Each row becomes one PermItem. The cloud, app, entity and permission item maps are
		    // loaded in full before the loop, so per-row work is map lookups; a lookup that misses
		    // leaves those name and number fields unset, while the ids from the row are always
		    // set.
		    while(rolePermDS.hasNext()) {
		        Row row = rolePermDS.next();
		        String appId = row.getString("fbizappid");
		        String entNum = row.getString("fentitytypeid");
		        String permItemId = row.getString("fpermitemid");
		        String rolepermId = row.getString("fid");
		        String rolepermDetailId = row.getString("fentryid");
		        item = new PermItem();

		        // 6.1-设置云
                DynamicObject cloudObj = allCloudMap.get(appId);
                // Cloud data is looked up by app id.
                if(null != cloudObj) {
                    item.setCloudId(cloudObj.getString("bizcloud.id"));
                    item.setCloudNumber(cloudObj.getString("bizcloud.number"));
                    item.setCloudName(cloudObj.getString("bizcloud.name"));
                }

		        // 6.2-应用
		        item.setAppId(appId);
		        // App number and name are set only when the app map has an entry for this id.
		        Map<String, Object> appMap = appInfoMap.get(appId);
		        if(null != appMap && !appMap.isEmpty()) {
		            item.setAppNumber((String)appMap.get("number"));
		            item.setAppName((String)appMap.get("name"));
		        }

		        // 6.3-实体
		        item.setEntityNumber(entNum);
		        // Entity design info is keyed by entity number.
		        Map<String, Object> entMap = entDesignInfoWithNumKey.get(entNum);
		        if(null != entMap && !entMap.isEmpty()) {
		            item.setEntityId((String)entMap.get("id"));
		            item.setEntityName((String)entMap.get("name"));
		        }

		        // 6.4-授权功能点
		        item.setPermItemId(permItemId);
		        // Permission item info is keyed by permission item id.
		        Map<String, String> permItemInfo = allPermItemInfoMap.get(permItemId);
		        if(null != permItemInfo && !permItemInfo.isEmpty()) {
		            item.setPermItemNumber(permItemInfo.get("number"));
		            item.setPermItemName(permItemInfo.get("name"));
		        }

		        // 6.5-角色授权头信息标识
		        item.setRolepermId(rolepermId);

		        // 6.6-角色授权明细标识
		        item.setRolepermDetailId(rolepermDetailId);
		        // Duplicate rows are not merged; each detail row adds an item.
		        itemList.add(item);
            }
        }finally {
            // Closed in finally, so the DataSet is released even when a lookup or a row read
            // throws.
            PermCommonUtil.closeDataSet(rolePermDS);
        }
        return itemList;
    }

    /**
     * 获取所有角色编号、名称与角色ID的映射.
     * @return Map<String, Object><br />
     * roleNumberIdSetMap:Map<String, Set<String>>，key:角色编号，value:该编号对应的角色ID集合.<br />
     * roleNameIdSetMap:Map<String, Set<String>>，key:角色名称，value:该名称对应的角色ID集合.<br />
     */
    public static Map<String, Object> getAllRoleNumOrNameIdSetMap(){
        Map<String, Object> resultMap = new HashMap<>(8);
        Map<String, Set<String>> roleNumberIdSetMap = new HashMap<>(8);
        Map<String, Set<String>> roleNameIdSetMap = new HashMap<>(8);
        resultMap.put("roleNumberIdSetMap", roleNumberIdSetMap);
        resultMap.put("roleNameIdSetMap", roleNameIdSetMap);
        // Loads every perm_role with no filter.
        DynamicObject[] perm_roles = BusinessDataServiceHelper.load("perm_role", "id, number, name", null);
        for (DynamicObject perm_role : perm_roles) {
            String id = perm_role.getString("id");
            String number = perm_role.getString("number");
            String name = perm_role.getString("name");
            // Numbers and names can repeat across roles, so each maps to a set of ids rather than
            // a single id.
            roleNumberIdSetMap.computeIfAbsent(number, k-> new HashSet<>()).add(id);
            roleNameIdSetMap.computeIfAbsent(name, k-> new HashSet<>()).add(id);
        }
        return resultMap;
    }

    /**
     * 查询角色对应的：1）授权头，2）授权功能点明细.
     * @param roleIdSet: 角色ID集合.
     * @return map<br>
     * 1）map.put("roleRolePermFidMap", roleRolePermFidMap);{key:角色ID, value:授权ID集合}<br>
     * 2）map.put("roleRolePermDetailFentryidMap", roleRolePermDetailFentryidMap);{key:角色ID|应用标识|实体标识|授权功能点标识,value:授功能点明细ID}<br>
     * 3）map.put("roleIdFuncPermMap", roleIdFuncPermMap);{key:角色ID,value:授功能点{应用标识|实体标识|授功能点}}<br>
     */
    public static Map<String, Object> queryRolePermMap(Set<String> roleIdSet){
        // All three maps are registered in the result before the empty check, so callers always
        // find the keys, empty or not.
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> roleRolePermFidMap = new HashMap<>(8);
        Map<String, Set<String>> roleRolePermDetailFentryidMap = new HashMap<>(8);
        Map<String, Set<String>> roleIdFuncPermMap = new HashMap<>(8);
        map.put("roleRolePermFidMap", roleRolePermFidMap);
        map.put("roleRolePermDetailFentryidMap", roleRolePermDetailFentryidMap);
        map.put("roleIdFuncPermMap", roleIdFuncPermMap);
        if(null == roleIdSet || roleIdSet.isEmpty()) {
            return map;
        }
        // Role ids are inlined as quoted literals with single quotes doubled; example {r1, r2}
        // gives ('r1','r2').
        String roleIdStr = roleIdSet.stream().map(id -> String.valueOf(id).replace("'", "''")).collect(Collectors.joining("','"));
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(" a.fid afid, a.froleid afroleid, ");
        sb.append(" b.fid bfid, b.fentryid bfentryid, b.fpermitemid bfpermitemid, b.fentitytypeid bfentitytypeid, b.fbizappid bfbizappid, b.froleid bfroleid ");
        sb.append(" from t_perm_roleperm a ");
        // Left join: a grant header with no detail rows still yields a row whose detail columns
        // are null, and those appear as the text "null" in the keys built below.
        sb.append(" left join t_perm_rolepermdetial b on a.fid = b.fid ");
        sb.append(" where a.froleid in ('").append(roleIdStr).append("') ");
        DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()) {
                    // a.froleid
                    String afroleid = rs.getString("afroleid");
                    // b.fbizappid
                    String bfbizappid = rs.getString("bfbizappid");
                    // b.fentitytypeid
                    String bfentitytypeid = rs.getString("bfentitytypeid");
                    // b.fpermitemid
                    String bfpermitemid = rs.getString("bfpermitemid");
                    // b.fentryid
                    String bfentryid = rs.getString("bfentryid");
                    // a.fid
                    String afid = rs.getString("afid");
                    // Role to grant header ids.
                    roleRolePermFidMap.computeIfAbsent(afroleid, k-> new HashSet<>()).add(afid);
                    // Key role|app|entity|permItem to detail entry ids. Example: role R, app A,
                    // entity E, item P and entry 9 give "R|A|E|P" to {9}.
                    roleRolePermDetailFentryidMap.computeIfAbsent(afroleid + "|" + bfbizappid + "|" + bfentitytypeid + "|" + bfpermitemid, k-> new HashSet<>()).add(bfentryid);
                    // Value app|entity|permItem, split again by getFuncPermSetMap; for a header
                    // without details it reads "null|null|null".
                    roleIdFuncPermMap.computeIfAbsent(afroleid, k-> new HashSet<>()).add(bfbizappid + "|" + bfentitytypeid + "|" + bfpermitemid);
                }
                return null;
            }});
        return map;
    }

    /**
     * 查询角色对应的：1）字段权限集头，2）字段权限集ID，3）字段权限集、字段权限明细ID，4）字段权限明细ID，5）角色字段权限集.
     * @param roleIdSet: 角色ID集合.
     * @return map<br>
     * 1）map.put("roleFieldPermFidMap", roleFieldPermFidMap);{key:角色ID, value:字段权限集头ID集合}<br>
     * 2）map.put("fieldPermFidMap", fieldPermFidMap);{key:角色ID, value:字段权限集ID集合}<br>
     * 3）map.put("roleIdFieldPermDetailEntryIdMap", roleIdFieldPermDetailEntryIdMap);{key：角色ID,value:字段权限明细ID<br>
     * 4）map.put("fieldPermDetailEntryIdMap", fieldPermDetailEntryIdMap);{key:角色ID|应用标识|业务实体标识|字段标识,value:字段权限集明细ID}<br>
     * 5）map.put("roleIdFieldPermMap", roleIdFieldPermMap);{key：角色ID,value:应用标识|实体标识|字段标识|字段权限动作}<br>
     */
    public static Map<String, Object> queryRoleFieldPermMap(Set<String> roleIdSet){
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> roleFieldPermFidMap = new HashMap<>(8);
        Map<String, Set<String>> fieldPermFidMap = new HashMap<>(8);
        Map<String, Set<String>> roleIdFieldPermDetailEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> fieldPermDetailEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> roleIdFieldPermMap = new HashMap<>(8);

        // All five maps are registered before the empty check, so the keys are always present.
        map.put("roleFieldPermFidMap", roleFieldPermFidMap);
        map.put("fieldPermFidMap", fieldPermFidMap);
        map.put("roleIdFieldPermDetailEntryIdMap", roleIdFieldPermDetailEntryIdMap);
        map.put("fieldPermDetailEntryIdMap", fieldPermDetailEntryIdMap);
        map.put("roleIdFieldPermMap", roleIdFieldPermMap);

        if(null == roleIdSet || roleIdSet.isEmpty()) {
            return map;
        }
        // Role ids are inlined as quoted literals with single quotes doubled.
        String roleIdStr = roleIdSet.stream().map(id -> String.valueOf(id).replace("'", "''")).collect(Collectors.joining("','"));
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(" a.fid afid, a.froleid afroleid, a.ffieldpermid affieldpermid, ");
        sb.append(" b.fid bfid, b.fnumber bfnumber, ");
        sb.append(" c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitytypeid cfentitytypeid, c.ffieldname cffieldname, c.fcontrolmode cfcontrolmode");
        sb.append(" from t_perm_rolefieldperm a  ");
        // Both joins are left joins, so missing field-permission sets or details give null columns
        // that appear as "null" in the composite strings below.
        sb.append(" left join t_perm_fieldperm b on a.ffieldpermid = b.fid ");
        sb.append(" left join t_perm_fieldpermdetail c on c.fid  = b.fid ");
        sb.append(" where a.froleid in ('").append(roleIdStr).append("') ");
        DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Void>(){
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()) {
                    // 角色ID
                    String afroleid = rs.getString("afroleid");
                    // 应用标识
                    String cfbizappid = rs.getString("cfbizappid");
                    // 实体标识
                    String cfentitytypeid = rs.getString("cfentitytypeid");
                    // 字段标识
                    String cffieldname = rs.getString("cffieldname");
                    // fieldpermdetail的分录ID
                    String cfentryid = rs.getString("cfentryid");
                    // 角色字段权限集ID
                    String afid = rs.getString("afid");
                    // 字段权限集ID
                    String bfid = rs.getString("bfid");
                    // 字段权限动作
                    String cfcontrolmode = rs.getString("cfcontrolmode");

                    // Role to role-field-permission row ids.
                    roleFieldPermFidMap.computeIfAbsent(afroleid, k-> new HashSet<>()).add(afid);
                    // Role to field-permission set ids.
                    fieldPermFidMap.computeIfAbsent(afroleid, k-> new HashSet<>()).add(bfid);
                    // Role to field-permission detail entry ids.
                    roleIdFieldPermDetailEntryIdMap.computeIfAbsent(afroleid, k-> new HashSet<>()).add(cfentryid);
                    // Key role|app|entity|field to detail entry ids.
                    fieldPermDetailEntryIdMap.computeIfAbsent(afroleid + "|" + cfbizappid + "|" + cfentitytypeid + "|" + cffieldname, k-> new HashSet<>()).add(cfentryid);
                    // Value app|entity|field|controlMode, split again by getFieldPermSetMap.
                    roleIdFieldPermMap.computeIfAbsent(afroleid, k-> new HashSet<>()).add(cfbizappid + "|" + cfentitytypeid + "|" + cffieldname + "|" + cfcontrolmode);
                }
                return null;
            }});
        return map;
    }

    /**
     * 查询角色数据规则
     * */
    public static Map<String, Object> queryRoleDrMap(Set<String> roleIdSet) {
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> dataRule0FidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRuleL0FpkidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRuleEntryFentryIdMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulesFidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulesLPkidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulesEntryEntryidMap = new HashMap<>(8);
        Map<String, Set<String>> roleDataRulesFidMap = new HashMap<>(8);
        Map<String, Set<String>> roleAppEntPermItemDrIdMap = new HashMap<>(8);
        map.put("dataRule0FidMap", dataRule0FidMap);
        map.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
        map.put("dataRuleEntryFentryIdMap", dataRuleEntryFentryIdMap);
        map.put("dataRulesFidMap", dataRulesFidMap);
        map.put("dataRulesLPkidMap", dataRulesLPkidMap);
        map.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
        map.put("roleDataRulesFidMap", roleDataRulesFidMap);
        map.put("roleAppEntPermItemDrIdMap", roleAppEntPermItemDrIdMap);

        // Empty input returns the eight registered but empty maps.
        if (null == roleIdSet || roleIdSet.isEmpty()) return map;
        // Language from the request context; it is bound twice, once for each _l join, and is also
        // appended to two of the keys.
        String langStr = RequestContext.get().getLang().name();
        // one bind parameter per role id
        String roleIdMarks = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder();

        sb.append( "select a.fid afid, a.fdatarulesid afdatarulesid, a.froleid afroleid, " );
        sb.append( " b.fid bfid, b.fnumber bfnumber, b.fstatus bfstatus, b.fenable bfenable, b.fname bfname, " );
        sb.append( " bL.fid bLfid, bL.flocaleid bLflocaleid, bL.fname bLfname, bL.fpkid bLfpkid, " );
        sb.append( " c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitynum cfentitynum, c.fdataruleid cfdataruleid, " );
        sb.append( " d.fid dfid, d.fnumber dfnumber, d.fbizappid dfbizappid, d.fentitynum dfentitynum, d.fisdetail dfisdetail, d.fstatus dfstatus, d.fenable dfenable, d.fname dfname, ");
        sb.append( " dL.fid dLfid, dL.flocaleid dLflocaleid, dL.fname dLfname, dL.fpkid dLfpkid, " );
        sb.append( " e.fentryid efentryid, e.fid efid, e.fpermitemid efpermitemid, e.fdataruleid efdataruleid, " );
        sb.append( " f.fid ffid " );

        sb.append( " from t_perm_roledatarules a " );
        sb.append( " left join t_perm_datarules b on a.fdatarulesid = b.fid " );
        sb.append( " left join t_perm_datarules_l bL on bL.fid = b.fid and bL.flocaleid = ? " );
        sb.append( " left join t_perm_datarules_entry c on c.fid = b.fid  " );

        // Only non-detail rules (fisdetail '0') join as d, and only detail rules (fisdetail '1')
        // join as f through e's rule id.
        sb.append( " left join t_perm_datarule d on d.fid = c.fdataruleid and d.fisdetail = '0' " );
        sb.append( " left join t_perm_datarule_l dL on dL.fid = d.fid and dL.flocaleid = ? " );
        sb.append( " left join t_perm_datarule_entry e on e.fid = d.fid " );
        sb.append( " left join t_perm_datarule f on f.fid =  e.fdataruleid and f.fisdetail ='1' " );

        sb.append( " where a.froleid in (" ).append( roleIdMarks ).append( ") " );
        // Order must match the placeholders: language for bL, language for dL, then the role ids.
        List<Object> params = new ArrayList<>(roleIdSet.size() + 2);
        params.add(langStr);
        params.add(langStr);
        params.addAll(roleIdSet);
        DB.query( DBRoute.base, sb.toString(), params.toArray(), new ResultSetHandler<Void>() {
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String afroleid = rs.getString("afroleid");

                    String dfbizappid = rs.getString("dfbizappid");
                    String dfentitynum = rs.getString("dfentitynum");
                    String efpermitemid = rs.getString("efpermitemid");

                    String dfid = rs.getString("dfid");
                    String dLfpkid = rs.getString("dLfpkid");

                    String efentryid = rs.getString("efentryid");
                    String bfid = rs.getString("bfid");
                    String bLfpkid = rs.getString("bLfpkid");

                    String cfdataruleid = rs.getString("cfdataruleid");
                    String cfentryid = rs.getString("cfentryid");

                    String afid = rs.getString("afid");
                    String efdataruleid = rs.getString("efdataruleid");
                    String ffid = rs.getString("ffid");

                    // Base key role|app|entity; any null column from the left joins shows up as
                    // "null".
                    String roleAppEntStr = afroleid + "|" + dfbizappid + "|" + dfentitynum;

                    // Keyed by role|app|entity, holding non-detail rule ids.
                    dataRule0FidMap.computeIfAbsent(roleAppEntStr, k -> new HashSet<>()).add(dfid);
                    dataRuleL0FpkidMap.computeIfAbsent(roleAppEntStr + "|" + langStr, k -> new HashSet<>()).add(dLfpkid);
                    // Keyed by role|app|entity|permItem|detailRuleId, holding rule entry ids.
                    dataRuleEntryFentryIdMap.computeIfAbsent(roleAppEntStr + "|" + efpermitemid + "|" + efdataruleid, k -> new HashSet<>()).add(efentryid);

                    // Role to rule-set ids.
                    dataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(bfid);
                    dataRulesLPkidMap.computeIfAbsent(afroleid + "|" + langStr, k -> new HashSet<>()).add(bLfpkid);
                    // Keyed by role|app|entity|ruleId, holding rule-set entry ids.
                    dataRulesEntryEntryidMap.computeIfAbsent(roleAppEntStr + "|" + cfdataruleid, k -> new HashSet<>()).add(cfentryid);
                    roleDataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(afid);
                    // Value app|entity|permItem|detailRuleId, split by getNewDrPermSetMap; rows
                    // without a detail rule end in "null" and are dropped there.
                    roleAppEntPermItemDrIdMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(dfbizappid + "|" + dfentitynum + "|" + efpermitemid + "|" + ffid);
                }
                return null;
            }
        } );
        return map;
    }

    /**
     * 查询角色数据规则
     * */
    public static Map<String, Object> queryRoleDrPrMap(Set<String> roleIdSet) {
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> dataRule0FidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRuleL0FpkidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulePropFentryIdMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulesFidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulesLPkidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulesEntryEntryidMap = new HashMap<>(8);
        Map<String, Set<String>> roleDataRulesFidMap = new HashMap<>(8);
        Map<String, Set<String>> roleAppEntPropDrIdMap = new HashMap<>(8);
        map.put("dataRule0FidMap", dataRule0FidMap);
        map.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
        map.put("dataRulePropFentryIdMap", dataRulePropFentryIdMap);
        map.put("dataRulesFidMap", dataRulesFidMap);
        map.put("dataRulesLPkidMap", dataRulesLPkidMap);
        map.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
        map.put("roleDataRulesFidMap", roleDataRulesFidMap);
        map.put("roleAppEntPropDrIdMap", roleAppEntPropDrIdMap);

        if (null == roleIdSet || roleIdSet.isEmpty()) return map;
        // Language bound for both _l joins and appended to the language-keyed maps.
        String langStr = RequestContext.get().getLang().name();
        // one bind parameter per role id
        String roleIdMarks = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder();

        sb.append( "select a.fid afid, a.fdatarulesid afdatarulesid, a.froleid afroleid, " );
        sb.append( " b.fid bfid, b.fnumber bfnumber, b.fstatus bfstatus, b.fenable bfenable, b.fname bfname, " );
        sb.append( " bL.fid bLfid, bL.flocaleid bLflocaleid, bL.fname bLfname, bL.fpkid bLfpkid, " );
        sb.append( " c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitynum cfentitynum, c.fdataruleid cfdataruleid, " );
        sb.append( " d.fid dfid, d.fnumber dfnumber, d.fbizappid dfbizappid, d.fentitynum dfentitynum, d.fisdetail dfisdetail, d.fstatus dfstatus, d.fenable dfenable, d.fname dfname, ");
        sb.append( " dL.fid dLfid, dL.flocaleid dLflocaleid, dL.fname dLfname, dL.fpkid dLfpkid, " );
        sb.append( " e.fentryid efentryid, e.fid efid, e.fpropkey efpropkey, e.fpropentnum efpropentnum, e.fdataruleid efdataruleid, " );
        sb.append( " f.fid ffid " );

        sb.append( " from t_perm_roledatarules a " );
        sb.append( " left join t_perm_datarules b on a.fdatarulesid = b.fid " );
        sb.append( " left join t_perm_datarules_l bL on bL.fid = b.fid and bL.flocaleid = ? " );
        sb.append( " left join t_perm_datarules_entry c on c.fid = b.fid  " );

        sb.append( " left join t_perm_datarule d on d.fid = c.fdataruleid and d.fisdetail = '0' " );
        sb.append( " left join t_perm_datarule_l dL on dL.fid = d.fid and dL.flocaleid = ? " );
        // Unlike queryRoleDrMap, the children of rule d come from t_perm_datarule_prop, so the
        // keys carry a property key and a property entity number instead of a permission item.
        sb.append( " left join t_perm_datarule_prop e on e.fid = d.fid " );
        sb.append( " left join t_perm_datarule f on f.fid =  e.fdataruleid and f.fisdetail ='1' " );

        sb.append( " where a.froleid in (" ).append( roleIdMarks ).append( ") " );
        // Order must match the placeholders: two language values, then the role ids.
        List<Object> params = new ArrayList<>(roleIdSet.size() + 2);
        params.add(langStr);
        params.add(langStr);
        params.addAll(roleIdSet);
        DB.query( DBRoute.base, sb.toString(), params.toArray(), new ResultSetHandler<Void>() {
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String afroleid = rs.getString("afroleid");

                    String dfbizappid = rs.getString("dfbizappid");
                    String dfentitynum = rs.getString("dfentitynum");
                    String efpropkey = rs.getString("efpropkey");
                    String efpropentnum = rs.getString("efpropentnum");
                    String dfid = rs.getString("dfid");
                    String dLfpkid = rs.getString("dLfpkid");

                    String efentryid = rs.getString("efentryid");
                    String bfid = rs.getString("bfid");
                    String bLfpkid = rs.getString("bLfpkid");

                    String cfdataruleid = rs.getString("cfdataruleid");
                    String cfentryid = rs.getString("cfentryid");

                    String afid = rs.getString("afid");
                    String efdataruleid = rs.getString("efdataruleid");
                    String ffid = rs.getString("ffid");

                    String roleAppEntStr = afroleid + "|" + dfbizappid + "|" + dfentitynum;

                    dataRule0FidMap.computeIfAbsent(roleAppEntStr, k -> new HashSet<>()).add(dfid);
                    dataRuleL0FpkidMap.computeIfAbsent(roleAppEntStr + "|" + langStr, k -> new HashSet<>()).add(dLfpkid);
                    // Keyed by role|app|entity|propKey|propEntity|detailRuleId, holding property
                    // row entry ids.
                    dataRulePropFentryIdMap.computeIfAbsent(roleAppEntStr + "|" + efpropkey + "|" + efpropentnum + "|" + efdataruleid, k -> new HashSet<>()).add(efentryid);

                    dataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(bfid);
                    dataRulesLPkidMap.computeIfAbsent(afroleid + "|" + langStr, k -> new HashSet<>()).add(bLfpkid);
                    dataRulesEntryEntryidMap.computeIfAbsent(roleAppEntStr + "|" + cfdataruleid, k -> new HashSet<>()).add(cfentryid);
                    roleDataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(afid);
                    // Value app|entity|propKey|propEntity|detailRuleId, split by
                    // getNewDrPrPermSetMap into five parts.
                    roleAppEntPropDrIdMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(dfbizappid + "|" + dfentitynum + "|" + efpropkey + "|" + efpropentnum + "|" + ffid);
                }
                return null;
            }
        } );
        return map;
    }

    /**
     * 查询角色对应的管理员组 (可传入roleId进行过滤)
     * */
    public static Map<String, Object> queryAdmGrpMap(Set<String> roleIdSet) {
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> roleIdAdminGrpMap = new HashMap<>( 8 );
        Map<String, Set<String>> roleAdminGrpFidMap = new HashMap<>( 8 );
        map.put("roleIdAdminGrpMap", roleIdAdminGrpMap);
        map.put("roleAdminGrpFidMap", roleAdminGrpFidMap);
        // Empty input returns the two registered but empty maps.
        if (null == roleIdSet || roleIdSet.isEmpty()) return map;
        // one bind parameter per role id
        String roleIdMarks = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder();
        sb.append( "select a.fid afid, a.fadmingroupid afadmingroupid, a.froleid afroleid, a.fismodifiable afismodifiable " );
        sb.append( " from t_perm_admingrouprole a " );
        sb.append( " where a.froleid in (" ).append( roleIdMarks ).append( ") " );
        // Role ids are the only bound values, in the set's iteration order.
        DB.query( DBRoute.base, sb.toString(), roleIdSet.toArray(), new ResultSetHandler<Void>() {
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String afid = rs.getString("afid");
                    String afadmingroupid = rs.getString("afadmingroupid");
                    String afroleid = rs.getString("afroleid");
                    String afismodifiable = rs.getString("afismodifiable");
                    // Value adminGroupId|isModifiable, split by getComRoleAdminGrpSetMap.
                    roleIdAdminGrpMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(afadmingroupid + "|" + afismodifiable);
                    // Key role|group|modifiable to link row ids; several rows with the same triple
                    // collect under one key.
                    roleAdminGrpFidMap.computeIfAbsent(afroleid + "|" + afadmingroupid + "|" + afismodifiable, k -> new HashSet<>()).add(afid);
                }
                return null;
            }
        } );
        return map;
    }

    /**
     * RoleId-FuncPerm
     * */
    public static Map<String, Set<kd.bos.permission.model.perm.PermItem>> getFuncPermSetMap(Set<String> roleIdSet, Map<String, Object> rolePermMap) {
        // Empty input returns an empty map; a null rolePermMap triggers a fresh query.
        if (null == roleIdSet || roleIdSet.isEmpty()) return new HashMap<>(1);
        if (null == rolePermMap) rolePermMap = queryRolePermMap(roleIdSet);
        Map<String, Set<kd.bos.permission.model.perm.PermItem>> map = new HashMap<>(rolePermMap.size());

        // Only roleIdFuncPermMap is read from the supplied map.
        Map<String, Set<String>> roleIdFuncPermMap = (Map<String, Set<String>>) rolePermMap.get("roleIdFuncPermMap");
        Set<Map.Entry<String, Set<String>>> entries = roleIdFuncPermMap.entrySet();
        for (Map.Entry<String, Set<String>> entry : entries) {
            String froleid = entry.getKey();
            Set<String> value = entry.getValue();
            // A role with no strings is skipped, so it gets no key in the result.
            if (null == value || value.isEmpty()) continue;

            kd.bos.permission.model.perm.PermItem item = null;
            for (String str : value) {
                String[] split = str.split("\\|");
                // Only strings that split into exactly three parts pass. split drops trailing
                // empty parts, so "A|E|" gives two parts and is skipped.
                if (null == split || 0 == split.length || 3 != split.length) continue;
                String dfbizappid = split[0];
                String dfentitynum = split[1];
                String bfpermitemid = split[2];

                // Strings from a header without details carry the text "null"; the check on the
                // item id drops them, for example "null|null|null".
                if (StringUtils.isNotEmpty(dfbizappid)
                        && StringUtils.isNotEmpty(dfentitynum)
                        && StringUtils.isNotEmpty(bfpermitemid)
                        && !"null".equals(bfpermitemid)) {
                    item = new kd.bos.permission.model.perm.PermItem();
                    item.setAppId(dfbizappid);
                    item.setEntityNumber(dfentitynum);
                    item.setPermItemId(bfpermitemid);
                    map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                }
            }

        }

        return map;
    }

    /**
     * RoleId-FieldPerm
     * */
    public static Map<String, Set<FieldPerm>> getFieldPermSetMap(Set<String> roleIdSet, Map<String, Object> roleFieldPermMap) {
        // Empty input returns an empty map; a null roleFieldPermMap triggers a fresh query.
        if (null == roleIdSet || roleIdSet.isEmpty()) return new HashMap<>(1);
        if (null == roleFieldPermMap) roleFieldPermMap = queryRoleFieldPermMap(roleIdSet);
        Map<String, Set<FieldPerm>> map = new HashMap<>(roleFieldPermMap.size());

        // Only roleIdFieldPermMap is read from the supplied map.
        Map<String, Set<String>> roleIdFieldPermMap = (Map<String, Set<String>>) roleFieldPermMap.get("roleIdFieldPermMap");
        Set<Map.Entry<String, Set<String>>> entries = roleIdFieldPermMap.entrySet();
        for (Map.Entry<String, Set<String>> entry : entries) {
            String froleid = entry.getKey();
            Set<String> value = entry.getValue();
            if (null == value || value.isEmpty()) continue;

            FieldPerm item = null;
            for (String str : value) {
                String[] split = str.split("\\|");
                // Exactly four parts are needed; an empty control mode at the end would be dropped
                // by split and the string skipped.
                if (null == split || 0 == split.length || 4 != split.length) continue;
                String dfbizappid = split[0];
                String dfentitynum = split[1];
                String fieldName = split[2];
                String fcontrolmode = split[3];

                // All four parts must be non-empty, and a field name of "null" marks a row from
                // the left joins with no detail.
                if (StringUtils.isNotEmpty(dfbizappid)
                        && StringUtils.isNotEmpty(dfentitynum)
                        && StringUtils.isNotEmpty(fieldName)
                        && StringUtils.isNotEmpty(fcontrolmode)
                        && !"null".equals(fieldName)) {
                    item = new FieldPerm();
                    item.setAppId(dfbizappid);
                    item.setEntityNumber(dfentitynum);
                    item.setFieldName(fieldName);
                    item.setControlMode(fcontrolmode);
                    map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                }
            }

        }

        return map;
    }

    public static Map<String, Set<FieldPermScheme>> getFpsSetMap(Set<String> roleIdSet) {
        if (null == roleIdSet || roleIdSet.isEmpty()) return new HashMap<>(1);
        // one bind parameter per role id
        String roleIdMarks = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder();
        sb.append( "select a.froleid, a.ffieldpermschemeid, a.fappid, a.fentnum, b.fsensitive" );
        // Left join, so an assignment whose scheme has no t_perm_fieldscheme row still yields an
        // item, with sensitive null.
        sb.append( " from t_perm_rolefieldscheme a" );
        sb.append( " left join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid" );
        sb.append( " where a.froleid in (" ).append( roleIdMarks ).append( ") " );

        return (Map<String, Set<FieldPermScheme>>) DB.query( DBRoute.base, sb.toString(), roleIdSet.toArray(), new ResultSetHandler<Map<String, Set<FieldPermScheme>>>() {
            @Override
            public Map<String, Set<FieldPermScheme>> handle(ResultSet rs) throws Exception {
                Map<String, Set<FieldPermScheme>> map = new HashMap<>(8);
                FieldPermScheme one = null;
                while (rs.next()) {
                    String froleid = rs.getString("froleid");
                    // getLong returns 0 when the column is SQL null.
                    Long ffieldpermschemeid = rs.getLong("ffieldpermschemeid");
                    String fappid = rs.getString("fappid");
                    String fentnum = rs.getString("fentnum");
                    String fsensitive = rs.getString("fsensitive");

                    one = new FieldPermScheme();
                    one.setId(ffieldpermschemeid);
                    one.setAppId(fappid);
                    one.setEntityNumber(fentnum);
                    one.setSensitive(fsensitive);

                    // Grouped by role; a role with no assignments gets no key.
                    map.computeIfAbsent(froleid, k -> new HashSet<>()).add(one);
                }
                return map;
            }
        } );
    }

	// -----QUERY-----

	/**
	 * 获取新视图单据全部角色行级dr权限
	 * 
	 * @param roleIdSet NULLABLE
	 * @param roleDrMap NULLABLE
	 * @return Map<String, Set<NewDrPerm>> drMap
	 */
	public static Map<String, Set<NewDrPerm>> getNewDrPermSetMap(Set<String> roleIdSet,
			Map<String, Object> roleDrMap) {
		// Null or empty input returns an empty map without querying.
		if (null == roleIdSet || roleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// Reuses a map from queryRoleDrMap when the caller already has one, saving the query.
		if (null == roleDrMap) {
			roleDrMap = queryRoleDrMap(roleIdSet);
		}

		// drMap
		Map<String, Set<NewDrPerm>> map = new HashMap<>(roleDrMap.size());
		{
			// roleAppEntPermItemDrIdMap：<String -> Set<dr>> key:roleId
			// dr结构：应用id|实体编码|权限项id|规则id
			Map<String, Set<String>> roleAppEntPermItemDrIdMap =
					(Map<String, Set<String>>)roleDrMap.get("roleAppEntPermItemDrIdMap");
			// Each entry is one role and its app|entity|permItem|ruleId strings.
			for (Map.Entry<String, Set<String>> entry : roleAppEntPermItemDrIdMap.entrySet()) {
				String froleid = entry.getKey();
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					NewDrPerm item = null;
					for (String str : value) {
						String[] split = str.split("\\|");
						// Exactly four parts are needed; anything else is skipped.
						if (null == split || 0 == split.length || 4 != split.length) {
							continue;
						}

						// 设计结构:应用id|实体编码|权限项id|规则id
						String dfbizappid = split[0];
						String dfentitynum = split[1];
						String efpermitemid = split[2];
						String ffid = split[3];
						// 创建drpermItem
						if (StringUtils.isNotEmpty(dfbizappid)
								&& StringUtils.isNotEmpty(dfentitynum)
								&& StringUtils.isNotEmpty(efpermitemid)
								&& StringUtils.isNotEmpty(ffid)
								&& !"null".equals(ffid)) {
							item = new NewDrPerm();
							item.setAppId(dfbizappid);
							item.setEntityNumber(dfentitynum);
							item.setPermItemId(efpermitemid);
							// Parsed as a Long; the checks above already exclude empty and "null".
							// Example: "A|E|P|55" gives one NewDrPerm with rule id 55.
							item.setDataRuleId(Long.valueOf(ffid));

							// 放入map
							map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * 获取新视图单据全部字段权限
	 * 
	 * @param roleIdSet NULLABLE
	 * @param roleDrPrMap NULLABLE
	 * @return Map<String, Set<NewDrPrPerm>> prMap
	 */
	public static Map<String, Set<NewDrPrPerm>> getNewDrPrPermSetMap(Set<String> roleIdSet,
			Map<String, Object> roleDrPrMap) {
		// Null or empty input returns an empty map without querying.
		if (null == roleIdSet || roleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// Reuses a map from queryRoleDrPrMap when one is supplied.
		if (null == roleDrPrMap) {
			roleDrPrMap = queryRoleDrPrMap(roleIdSet);
		}

		// prMap
		Map<String, Set<NewDrPrPerm>> map = new HashMap<>(roleDrPrMap.size());
		{
			// roleAppEntPropDrIdMap：<String -> Set<dr>> key:roleId
			Map<String, Set<String>> roleAppEntPropDrIdMap =
					(Map<String, Set<String>>)roleDrPrMap.get("roleAppEntPropDrIdMap");
			for (Map.Entry<String, Set<String>> entry : roleAppEntPropDrIdMap.entrySet()) {
				String froleid = entry.getKey();
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					NewDrPrPerm item = null;
					for (String str : value) {
						String[] split = str.split("\\|");
						// Exactly five parts are needed; anything else is skipped.
						if (null == split || 0 == split.length || 5 != split.length) {
							continue;
						}

						// 设计结构:应用id|实体编码|字段key|字段所属实体编码|规则id
						String dfbizappid = split[0];
						String dfentitynum = split[1];
						String efpropkey = split[2];
						String efpropentnum = split[3];
						String ffid = split[4];
						// 创建propItem
						if (StringUtils.isNotEmpty(dfbizappid)
								&& StringUtils.isNotEmpty(dfentitynum)
								&& StringUtils.isNotEmpty(efpropkey)
								&& StringUtils.isNotEmpty(efpropentnum)
								&& StringUtils.isNotEmpty(ffid)
								&& !"null".equals(ffid)) {
							item = new NewDrPrPerm();
							item.setAppId(dfbizappid);
							item.setEntityNumber(dfentitynum);
							item.setPropKey(efpropkey);
							item.setPropEntNum(efpropentnum);
							// Parsed as a Long. Example: "A|E|key|PE|55" gives one NewDrPrPerm
							// with property key "key", property entity "PE" and rule id 55.
							item.setDataRuleId(Long.valueOf(ffid));
							// 放入map
							map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * 获取管理员组角色
	 * 
	 * @param roleIdSet NULLABLE
	 * @param adminGrpMap NULLABLE
	 * @return Map<String, Set<ComRoleAdminGrp>> grpMap
	 */
	public static Map<String, Set<ComRoleAdminGrp>> getComRoleAdminGrpSetMap(Set<String> roleIdSet,
			Map<String, Object> adminGrpMap) {
		// Null or empty input returns an empty map without querying.
		if (null == roleIdSet || roleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// Reuses a map from queryAdmGrpMap when one is supplied.
		if (null == adminGrpMap) {
			adminGrpMap = queryAdmGrpMap(roleIdSet);
		}

		// map
		Map<String, Set<ComRoleAdminGrp>> map = new HashMap<>(adminGrpMap.size());
		{
			// roleIdAdminGrpMap：<String -> Set<adminGrpId&isModifiable>> key:roleId
			// adminGrpId&isModifiable 设计结构:dr格式为 adminGrpId|isModifiable
			Map<String, Set<String>> roleIdAdminGrpMap =
					(Map<String, Set<String>>)adminGrpMap.get("roleIdAdminGrpMap");
			for (Map.Entry<String, Set<String>> entry : roleIdAdminGrpMap.entrySet()) {
				String froleid = entry.getKey();// roleId
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					ComRoleAdminGrp item = null;
					for (String str : value) {
						// 判断adminGrp和isModifiable是否完整
						String[] split = str.split("\\|");
						// Exactly two parts are needed: group id and modifiable flag.
						if (null == split || 0 == split.length || 2 != split.length) {
							continue;
						}
						// 属性完整则转换
						String afadmingroupid = split[0];
						String afismodifiable = split[1];
						if (StringUtils.isNotEmpty(afadmingroupid)
								&& StringUtils.isNotEmpty(afismodifiable)) {
							item = new ComRoleAdminGrp();
							item.setAdminGroupId(afadmingroupid);
							item.setRoleId(froleid);
							// Modifiable unless the flag is empty or "0". Example: "G1|1" gives a
							// modifiable link and "G1|0" a fixed one.
							item.setModifiable(!StringUtils.isEmpty(afismodifiable)
									&& !"0".equals(afismodifiable));

							// 放入map
							map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
						}
					}
				}
			}
		}
		return map;
	}

	// -----SAVE-----

	/**
	 * adminGrp2DB
	 * 
	 * @param t_perm_admingrouprole_insertParamList
	 * @param t_perm_admingrouprole_delFIdSet
	 */
	public static void adminGrp2DB(List<Object[]> t_perm_admingrouprole_insertParamList,
			Set<String> t_perm_admingrouprole_delFIdSet) {

		// t_perm_admingrouprole_insert
		if (null != t_perm_admingrouprole_insertParamList
				&& !t_perm_admingrouprole_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			// Each parameter row supplies fid, admin group id, role id and the modifiable flag, in
			// that order.
			sb.append("insert into t_perm_admingrouprole");
			sb.append(" (fid, fadmingroupid, froleid, fismodifiable)");
			sb.append(" values");
			sb.append("(?,?,?,?)");
			// Inserts run before deletes, both on the basedata route.
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_admingrouprole_insertParamList);

		}

		// t_perm_admingrouprole_delete
		if (null != t_perm_admingrouprole_delFIdSet && !t_perm_admingrouprole_delFIdSet.isEmpty()) {

			// delete
			StringBuilder sb = new StringBuilder();
			// Deletes by fid with one placeholder per id.
			sb.append("delete from t_perm_admingrouprole where fid in (")
					.append(buildPlaceholders(t_perm_admingrouprole_delFIdSet.size())).append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_admingrouprole_delFIdSet.toArray());

		}
	}

	/**
	 * DR2DB
	 * 
	 * 涉及表： t_perm_datarule、t_perm_datarule_l、t_perm_datarule_entry、t_perm_datarule_prop、
	 * t_perm_datarules、t_perm_datarules_l、t_perm_datarules_entry、t_perm_roledatarules
	 * 
	 * @param t_perm_datarule_insertParamList
	 * @param t_perm_dataruleL_insertParamList
	 * @param t_perm_datarule_entry_insertParamList
	 * @param t_perm_datarule_prop_insertParamList
	 * @param t_perm_datarules_insertParamList
	 * @param t_perm_datarulesL_insertParamList
	 * @param t_perm_datarules_entry_insertParamList
	 * @param t_perm_roledatarules_insertParamList
	 * @param t_perm_datarule_entry_delEntryIdSet
	 * @param t_perm_datarule_prop_delEntryIdSet
	 */
	public static void DR2DB(List<Object[]> t_perm_datarule_insertParamList,
			List<Object[]> t_perm_dataruleL_insertParamList,
			List<Object[]> t_perm_datarule_entry_insertParamList,
			List<Object[]> t_perm_datarule_prop_insertParamList,
			List<Object[]> t_perm_datarules_insertParamList,
			List<Object[]> t_perm_datarulesL_insertParamList,
			List<Object[]> t_perm_datarules_entry_insertParamList,
			List<Object[]> t_perm_roledatarules_insertParamList,
			Set<String> t_perm_datarule_entry_delEntryIdSet,
			Set<String> t_perm_datarule_prop_delEntryIdSet) {

		// t_perm_datarule_insert
		if (null != t_perm_datarule_insertParamList && !t_perm_datarule_insertParamList.isEmpty()) {

			// insert
			StringBuilder sb = new StringBuilder();
			// Each parameter row must hold 18 values in the column order listed.
			sb.append("insert into t_perm_datarule (fid, fmasterid, fnumber, fbizappid, fentitynum, ")
					.append("frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, ")
					.append("fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid) values ");
			sb.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_insertParamList);

		}

		// t_perm_datarule_l_insert
		if (null != t_perm_dataruleL_insertParamList && !t_perm_dataruleL_insertParamList.isEmpty()) {

			// insert
			StringBuilder sb = new StringBuilder();
			// Rows hold 5 values: fid, locale, name, description, pkid.
			sb.append("insert into t_perm_datarule_l (fid, flocaleid, fname, fdescription, fpkid) values ");
			sb.append("(?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_dataruleL_insertParamList);

		}

		// t_perm_datarule_entry_insert
		if (null != t_perm_datarule_entry_insertParamList
				&& !t_perm_datarule_entry_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			// Rows hold 7 values in the listed column order.
			sb.append(
					"insert into t_perm_datarule_entry (fentryid, fid, fseq, fpermitemid, fopkey, foptype, fdataruleid)");
			sb.append(" values");
			sb.append("(?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_entry_insertParamList);

		}

		// t_perm_datarule_prop_insert
		if (null != t_perm_datarule_prop_insertParamList
				&& !t_perm_datarule_prop_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			// Rows hold 6 values in the listed column order.
			sb.append(
					"insert into t_perm_datarule_prop (fid, fentryid, fpropkey, fdataruleid, fpropentnum, fseq)");
			sb.append(" values");
			sb.append("(?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_prop_insertParamList);

		}

		// t_perm_datarules_insert
		if (null != t_perm_datarules_insertParamList
				&& !t_perm_datarules_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			// Rows hold 11 values in the listed column order.
			sb.append(
					"insert into t_perm_datarules (fid, fmasterid, fnumber, fstatus, fenable, fcreatetime, ")
					.append("fcreatorid, fmodifytime, fmodifierid, fname, fdataruleid)");
			sb.append(" values");
			sb.append("(?,?,?,?,?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarules_insertParamList);

		}

		// t_perm_datarules_l_insert
		if (null != t_perm_datarulesL_insertParamList
				&& !t_perm_datarulesL_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			// Rows hold 4 values: fid, locale, name, pkid.
			sb.append("insert into t_perm_datarules_l (fid, flocaleid, fname, fpkid)");
			sb.append(" values");
			sb.append("(?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarulesL_insertParamList);

		}

		// t_perm_datarules_entry_insert
		if (null != t_perm_datarules_entry_insertParamList
				&& !t_perm_datarules_entry_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			// Rows hold 6 values in the listed column order.
			sb.append(
					"insert into t_perm_datarules_entry (fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid)");
			sb.append(" values");
			sb.append("(?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarules_entry_insertParamList);

		}

		// t_perm_roledatarules_insert
		if (null != t_perm_roledatarules_insertParamList
				&& !t_perm_roledatarules_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			// Rows hold 7 values in the listed column order.
			sb.append(
					"insert into t_perm_roledatarules (fid, fdatarulesid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid)");
			sb.append(" values");
			sb.append("(?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_roledatarules_insertParamList);

		}

		// delete
		// t_perm_datarule_entry_delEntryIdSet
		if (null != t_perm_datarule_entry_delEntryIdSet
				&& !t_perm_datarule_entry_delEntryIdSet.isEmpty()) {

			// delete
			StringBuilder sb = new StringBuilder();
			// Deletes run after all inserts, so an entry id that is both inserted and listed here
			// ends up removed.
			sb.append("delete from t_perm_datarule_entry where fentryid in (")
					.append(buildPlaceholders(t_perm_datarule_entry_delEntryIdSet.size()))
					.append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_datarule_entry_delEntryIdSet.toArray());

		}

		// t_perm_datarule_prop_delEntryIdSet
		if (null != t_perm_datarule_prop_delEntryIdSet
				&& !t_perm_datarule_prop_delEntryIdSet.isEmpty()) {

			// delete
			StringBuilder sb = new StringBuilder();
			// Property rows are deleted by entry id, again after all inserts.
			sb.append("delete from t_perm_datarule_prop where fentryid in (")
					.append(buildPlaceholders(t_perm_datarule_prop_delEntryIdSet.size()))
					.append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_datarule_prop_delEntryIdSet.toArray());

		}

	}

	/**
	 * fieldPerm2DB
	 * 
	 * 涉及表：t_perm_fieldperm、t_perm_rolefieldperm、t_perm_fieldpermdetail
	 * 
	 * @param t_perm_fieldperm_insertParamList
	 * @param t_perm_rolefieldperm_insertParamList
	 * @param t_perm_fieldpermdetail_insertParamList
	 * @param t_perm_fieldperm_delFIdSet
	 * @param t_perm_rolefieldperm_delFIdSet
	 * @param t_perm_fieldpermdetail_delEntryIdSet
	 */
	public static void fieldPerm2DB(List<Object[]> t_perm_fieldperm_insertParamList,
			List<Object[]> t_perm_rolefieldperm_insertParamList,
			List<Object[]> t_perm_fieldpermdetail_insertParamList,
			Set<String> t_perm_fieldperm_delFIdSet,
			Set<String> t_perm_rolefieldperm_delFIdSet,
			Set<String> t_perm_fieldpermdetail_delEntryIdSet) {

		// t_perm_fieldperm_insert
		if (null != t_perm_fieldperm_insertParamList && !t_perm_fieldperm_insertParamList.isEmpty()) {
			// insert
			DB.executeBatch(DBRoute.basedata,
					"insert into t_perm_fieldperm(fid, fnumber)" + " values (?,?)",
					t_perm_fieldperm_insertParamList);
		}
		// t_perm_rolefieldperm_insert
		if (null != t_perm_rolefieldperm_insertParamList
				&& !t_perm_rolefieldperm_insertParamList.isEmpty()) {
			// insert
			DB.executeBatch(DBRoute.basedata,
					"insert into t_perm_rolefieldperm (fid, froleid, ffieldpermid, finheritmode)"
							+ " values(?,?,?, ' ')",
					t_perm_rolefieldperm_insertParamList);
		}
		// t_perm_fieldpermdetail_insert
		if (null != t_perm_fieldpermdetail_insertParamList
				&& !t_perm_fieldpermdetail_insertParamList.isEmpty()) {
			// insert
			DB.executeBatch(DBRoute.basedata,
					"INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid) VALUES(?, ?, ?, ?, ?, ?, ?)",
					t_perm_fieldpermdetail_insertParamList);
		}
		// t_perm_fieldpermdetail_delEntryIdSet
		if (null != t_perm_fieldpermdetail_delEntryIdSet
				&& !t_perm_fieldpermdetail_delEntryIdSet.isEmpty()) {
			// delete
			StringBuilder sb = new StringBuilder();
			// Deletes run after the three inserts: details first, then field-permission sets, then
			// role links. The insert rows above carry 2, 3 and 7 values; the role-link insert
			// fixes finheritmode to a single space, so its rows hold only fid, role id and
			// field-permission id.
			sb.append("delete from t_perm_fieldpermdetail where fentryid in (")
					.append(buildPlaceholders(t_perm_fieldpermdetail_delEntryIdSet.size()))
					.append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_fieldpermdetail_delEntryIdSet.toArray());
		}

		// t_perm_fieldperm_delete
		if (null != t_perm_fieldperm_delFIdSet && !t_perm_fieldperm_delFIdSet.isEmpty()) {
			// delete
			StringBuilder sb = new StringBuilder();
			// Field-permission sets are deleted by fid.
			sb.append("delete from t_perm_fieldperm where fid in (")
					.append(buildPlaceholders(t_perm_fieldperm_delFIdSet.size())).append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_fieldperm_delFIdSet.toArray());
		}
		// t_perm_rolefieldperm_delete
		if (null != t_perm_rolefieldperm_delFIdSet && !t_perm_rolefieldperm_delFIdSet.isEmpty()) {
			// delete
			StringBuilder sb = new StringBuilder();
			// Role links are deleted by fid, last.
			sb.append("delete from t_perm_rolefieldperm where fid in (")
					.append(buildPlaceholders(t_perm_rolefieldperm_delFIdSet.size())).append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_rolefieldperm_delFIdSet.toArray());
		}
	}

	/**
	 * funcPerm2DB
	 * 
	 * 涉及表: t_perm_roleperm、t_perm_rolepermdetial
	 * 
	 * @param t_perm_roleperm_insertParamList
	 * @param t_perm_rolepermdetial_insertParamList
	 * @param t_perm_rolepermdetial_delEntryIdSet
	 */
	public static void funcPerm2DB(List<Object[]> t_perm_roleperm_insertParamList,
			List<Object[]> t_perm_rolepermdetial_insertParamList,
			Set<String> t_perm_rolepermdetial_delEntryIdSet) {

		// t_perm_roleperm
		if (null != t_perm_roleperm_insertParamList && !t_perm_roleperm_insertParamList.isEmpty()) {
			// insert
			DB.executeBatch(DBRoute.basedata,
					"insert into t_perm_roleperm"
							+ "(fid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid)"
							+ " values (?,?,?,?,?,?)",
					t_perm_roleperm_insertParamList);
		}

		// t_perm_rolepermdetial_insert
		if (null != t_perm_rolepermdetial_insertParamList
				&& !t_perm_rolepermdetial_insertParamList.isEmpty()) {
			// insert
			DB.executeBatch(DBRoute.basedata,
					"insert into t_perm_rolepermdetial"
							+ "(fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid)"
							+ " values (?,?,?,?,?,?,?,?,?)",
					t_perm_rolepermdetial_insertParamList);
		}

		// t_perm_rolepermdetial_delete
		if (null != t_perm_rolepermdetial_delEntryIdSet
				&& !t_perm_rolepermdetial_delEntryIdSet.isEmpty()) {
			// delete
			StringBuilder sb = new StringBuilder();
			// Runs after both inserts. Header rows carry 6 values and detail rows 9, each in the
			// column order of its statement.
			sb.append("delete from t_perm_rolepermdetial where fentryid in (")
					.append(buildPlaceholders(t_perm_rolepermdetial_delEntryIdSet.size()))
					.append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_rolepermdetial_delEntryIdSet.toArray());
		}

	}

	// -----OTHERS-----

	/**
	 * 获取角色信息
	 * 
	 * @param roleIdSet NULLABLE
	 * @param req NULLABLE
	 * @return Map<String, ComRole>
	 */
	public static Map<String, ComRole> getComRoleBaseMap(Set<String> roleIdSet,
			GetComRoleListReq req) {

		// Parameters in SQL order: the language first, then role ids, then the request filters.
		List<Object> paramList = new ArrayList<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid afid,").append(" a.ftype aftype, a.fnumber afnumber, a.fbizdomainid afbizdomainid, ");
		sb.append(" a.fcreatetime afcreatetime, a.fcreatorid afcreatorid, a.fmodifytime afmodifytime, a.fmodifierid afmodifierid,");
		sb.append(" a.fstatus afstatus, a.fenable afenable,");
		sb.append(" a.fgroupid afgroupid, a.fissystem afissystem, a.fremark afremark, ");
		sb.append(" a.fname afname, a.fdimtypeid afdimtypeid, a.fcreateadmingrp afcreateadmingrp, a.fusescope afusescope, ");
		sb.append(" b.fname bfname ");
		sb.append(" from t_perm_role a ");
		// Left join on the request language; a role with no localized row keeps bfname null.
		sb.append(" left join t_perm_role_l b on a.fid = b.fid and b.flocaleid = ? ")
				.append(" where 1=1 ");
		// The language is the first parameter because its placeholder comes first in the SQL.
		paramList.add(RequestContext.get().getLang().name());
		
		// A null or empty roleIdSet adds no id filter, so every role matching the other filters is
		// returned.
		if (null != roleIdSet && !roleIdSet.isEmpty()) {
			sb.append(" and a.fid in (").append(buildPlaceholders(roleIdSet.size())).append(") ");
			paramList.addAll(roleIdSet);
		}

		if (null != req) {
			String name = req.getName();
			if (StringUtils.isNotEmpty(name)) {
				// The name filter reads the localized name only, so roles with no localized row
				// are excluded when a name is given; the value is wrapped as %name% for a contains
				// match.
				sb.append(" and b.fname like ?");
				paramList.add("%" + name + "%");
			}
			String dimTypeId = req.getDimTypeId();
			if (StringUtils.isNotEmpty(dimTypeId)) {
				// Exact match on the dimension type id.
				sb.append(" and a.fdimtypeid = ? ");
				paramList.add(dimTypeId);
			}
			String number = req.getNumber();
			if (StringUtils.isNotEmpty(number)) {
				// Contains match on the role number.
				sb.append(" and a.fnumber like ?");
				paramList.add("%" + number + "%");
			}
			// With a request present the enable filter is always applied: true matches "1" and
			// false matches "0".
			boolean enable = req.isEnable();
			sb.append(" and a.fenable = ?");
			paramList.add(enable ? "1" : "0");
		}
		// Newest modification first; the LinkedHashMap below keeps this order.
		sb.append(" order by a.fmodifytime desc ");

		Map<String, ComRole> map = DB.query(DBRoute.basedata, sb.toString(),
				paramList.toArray(new Object[paramList.size()]),
				new ResultSetHandler<Map<String, ComRole>>() {

					@Override
					public Map<String, ComRole> handle(ResultSet rs) throws Exception {
						// LinkedHashMap keeps the SQL row order for getList.
						Map<String, ComRole> map = new LinkedHashMap<>(8);
						ComRole comRole = null;
						while (rs.next()) {
							comRole = new ComRole();
							String afid = rs.getString("afid");
							comRole.setId(afid);
							comRole.setType(rs.getString("aftype"));
							comRole.setNumber(rs.getString("afnumber"));
							comRole.setBizDomainId(rs.getString("afbizdomainid"));
							String afcreatetime = rs.getString("afcreatetime");
							// Times are parsed from the first 19 characters of their text; an
							// empty value gives null.
							comRole.setCreateTime(StringUtils.isEmpty(afcreatetime) ? null : DateUtil
									.toDate(afcreatetime.substring(0, 19), "yyyy-MM-dd HH:mm:ss"));
							comRole.setCreatorId(rs.getString("afcreatorid"));
							String afmodifytime = rs.getString("afmodifytime");
							comRole.setModifyTime(StringUtils.isEmpty(afmodifytime) ? null : DateUtil
									.toDate(afmodifytime.substring(0, 19), "yyyy-MM-dd HH:mm:ss"));
							comRole.setModifierId(rs.getString("afmodifierid"));
							comRole.setStatus(rs.getString("afstatus"));
							String afenable = rs.getString("afenable");
							// Enabled unless empty, a single space or "0".
							comRole.setEnable(!StringUtils.isEmpty(afenable)
									&& !" ".equals(afenable) && !"0".equals(afenable));
							comRole.setGroupId(rs.getString("afgroupid"));
							String afissystem = rs.getString("afissystem");
							// System flag uses the same rule as enable.
							comRole.setSystem(!StringUtils.isEmpty(afissystem)
									&& !" ".equals(afissystem) && !"0".equals(afissystem));
							comRole.setRemark(rs.getString("afremark"));
							String afname = rs.getString("afname");
							String bfname = rs.getString("bfname");
							// Localized name first, base name as fallback.
							comRole.setName(StringUtils.isEmpty(bfname) ? afname : bfname);
							comRole.setDimTypeId(rs.getString("afdimtypeid"));
							comRole.setCreateAdminGrp(rs.getString("afcreateadmingrp"));
							comRole.setUseScope(rs.getString("afusescope"));

							map.put(afid, comRole);
						}
						return map;
					}

				});

		return map;
	}

	private static String buildPlaceholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

    /**
     * 根据角色id获取分配的用户的真实名称
     *
     * @param comRoleIdSet comRoleIdSet为空或者空集合，则查询所有有分配给用户的角色
     */
    public static Map<String/*comRoleId*/, Set<String>/*uTrueName*/> getComRoleIdAssignedUTrueNameMap(Set<String> comRoleIdSet) {
        // Request language, bound first for the localized name join.
        String langStr = RequestContext.get().getLang().toString();
        List<Object> params = new ArrayList<>(8);
        params.add(langStr);
        StringBuilder sb = new StringBuilder();
        sb.append("select t.froleid,u.ftruename,ul.ftruename name_l ");
        sb.append(" from t_perm_userrole t ");
        sb.append(" inner join t_sec_user u on t.fuserid = u.fid ");
        sb.append(" left join t_sec_user_l ul on u.fid = ul.fid and ul.flocaleid = ? ");
        sb.append(" where 1=1 ");
        // Null or empty input drops the role filter, so every role with user assignments is
        // covered.
        if (null != comRoleIdSet && !comRoleIdSet.isEmpty()) {
            String placeholders = String.join(",", Collections.nCopies(comRoleIdSet.size(), "?"));
            sb.append(" and t.froleid in (").append(placeholders).append(")");
            params.addAll(comRoleIdSet);
        }
        return DB.query(DBRoute.permission, sb.toString(), params.toArray(), new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    String roleId = rs.getString("froleid");
                    // Localized true name first, base true name otherwise. Names go into a set, so
                    // two users with the same name count once.
                    String ftruename = rs.getString("name_l");
                    if (StringUtils.isEmpty(ftruename)) {
                        ftruename = rs.getString("ftruename");
                    }
                    map.computeIfAbsent(roleId, k -> new HashSet<>()).add(ftruename);
                }
                return map;
            }
        });
    }

    /**
     * 根据角色id获取分配的用户组名称
     *
     * @param comRoleIdSet 为空或者空集合，则查询所有有分配给用户组的角色
     */
    public static Map<String/*comRoleId*/, Set<String>/*ugName*/> getComRoleIdAssignedUgNameMap(Set<String> comRoleIdSet) {
        // Request language, bound first for the localized group name join.
        String langStr = RequestContext.get().getLang().toString();
        List<Object> params = new ArrayList<>(8);
        params.add(langStr);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.froleid , b.fname , bL.fname bLName ");
        sb.append(" from t_perm_usrgrprole a ");
        sb.append(" inner join t_sec_usergroup b on a.fusrgrpid = b.fid ");
        sb.append(" left join t_sec_usergroup_l bL on bL.fid = b.fid  and bL.flocaleid = ? ");
        sb.append(" where 1=1 ");
        // Null or empty input drops the role filter, so every role with group assignments is
        // covered.
        if (null != comRoleIdSet && !comRoleIdSet.isEmpty()) {
            String placeholders = String.join(",", Collections.nCopies(comRoleIdSet.size(), "?"));
            sb.append(" and a.froleid in (").append(placeholders).append(")");
            params.addAll(comRoleIdSet);
        }
        return DB.query(DBRoute.permission, sb.toString(), params.toArray(), new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    String roleId = rs.getString("froleid");
                    // Localized group name first, base name otherwise; equal names collapse into
                    // one entry.
                    String bLName = rs.getString("bLName");
                    if (StringUtils.isEmpty(bLName)) {
                        bLName = rs.getString("fname");
                    }
                    map.computeIfAbsent(roleId, k -> new HashSet<>()).add(bLName);
                }
                return map;
            }
        });
    }

    /**
     * enableChange:(根据角色id修改角色的启用状态). <br/>
     *
     * @param enableChangeReq
     */
    public static void enableChange(ComRoleEnableChangeReq enableChangeReq) {
        // Nothing to update for a null or empty set.
        Set<String> roleIdSet = enableChangeReq.getRoleIdSet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }

        boolean enable = enableChangeReq.isEnable();
        String placeholders = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
        StringBuilder sb = new StringBuilder();
        sb.append("update t_perm_role set fenable = ?, fmodifytime = ?, fmodifierid = ? ").append(" where fid in (")
                .append(placeholders).append(") ");
        // Parameter order: enable flag, modify time, current user, then the role ids.
        List<Object> params = new ArrayList<>(roleIdSet.size() + 3);
        // Stored as "1" or "0".
        params.add(enable ? "1" : "0");
        params.add(new Date());
        params.add(RequestContext.get().getCurrUserId());
        params.addAll(roleIdSet);
        DB.execute(DBRoute.basedata, sb.toString(), params.toArray());
    }

    public static List<ComRole> getList(GetComRoleListReq getListReq) {
        // The request's id set and filters pick the roles; base data is always loaded because its
        // key set decides which roles the other parts are read for.
        Map<String, ComRole> comRoleBaseMap = getComRoleBaseMap(getListReq.getComRoleIdSet(), getListReq);
        Set<String> roleIdSet = comRoleBaseMap.keySet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            // No matching roles returns the shared immutable empty list.
            return Collections.EMPTY_LIST;
        }
        // queryRangeSet must not be null; each content type is loaded only when its type code is
        // present.
        Set<String> queryRangeSet = getListReq.getQueryRangeSet();
        boolean containsBase = queryRangeSet.contains(ComRoleContentEnum.BASE.getType());
        boolean containsFunc = queryRangeSet.contains(ComRoleContentEnum.FUNC.getType());
        boolean containsField = queryRangeSet.contains(ComRoleContentEnum.FIELD.getType());
        boolean containsNewDr = queryRangeSet.contains(ComRoleContentEnum.NEWDR.getType());
        boolean containsNewAdminGroup = queryRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType());

        // Each selected part is queried once for all roles; unselected parts use the immutable
        // empty map and are never read.
        Map<String, Set<kd.bos.permission.model.perm.PermItem>> funcPermSetMap = containsFunc ? getFuncPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;
        Map<String, Set<FieldPerm>> fieldPermSetMap = containsField ? getFieldPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;
        Map<String, Set<NewDrPerm>> newDrPermSetMap = containsNewDr ? getNewDrPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;
        // The NEWDR type loads both the permission-item rules and the property rules.
        Map<String, Set<NewDrPrPerm>> newDrPrPermSetMap = containsNewDr ? getNewDrPrPermSetMap(roleIdSet, null) : Collections.EMPTY_MAP;
        Map<String, Set<ComRoleAdminGrp>> comRoleAdminGrpSetMap = containsNewAdminGroup ? getComRoleAdminGrpSetMap(roleIdSet, null) : Collections.EMPTY_MAP;
        List<ComRole> list = new ArrayList<>(comRoleBaseMap.size());
        ComRole one = null;
        for (Map.Entry<String, ComRole> comRoleBase : comRoleBaseMap.entrySet()) {
            String roleId = comRoleBase.getKey();
            ComRole value = comRoleBase.getValue();
            one = new ComRole();
            // With BASE the loaded object itself is returned; otherwise a bare ComRole carrying
            // only the id.
            if (containsBase) {
                one = value;
            } else {
                one.setId(roleId);
            }

            // A selected part with no entries for this role sets null, the same as an unselected
            // part.
            one.setFuncPermSet(containsFunc ? funcPermSetMap.get(roleId) : null);
            one.setFieldPermSet(containsField ? fieldPermSetMap.get(roleId) : null);
            one.setNewDrPermSet(containsNewDr ? newDrPermSetMap.get(roleId) : null);
            one.setNewDrPrPermSet(containsNewDr ? newDrPrPermSetMap.get(roleId) : null);
            one.setComRoleAdminGrpSet(containsNewAdminGroup ? comRoleAdminGrpSetMap.get(roleId) : null);
            list.add(one);
        }
        return list;
    }

    /**
     * @param roleNumSet
     * @return Map<String, String>
     * <p>
     * key=角色编码   val=角色ID
     */
    public static Map<String, String> getRoleNumIdMap(Set<String> roleNumSet) {
        if (null == roleNumSet || roleNumSet.isEmpty()) {
            // Null or empty input returns the immutable empty map.
            return Collections.EMPTY_MAP;
        }

        String placeholders = String.join(",", Collections.nCopies(roleNumSet.size(), "?"));

        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fnumber from t_perm_role ");
        sb.append(" where fnumber in (").append(placeholders).append(") ");

        return DB.query(DBRoute.basedata, sb.toString(), roleNumSet.toArray(), new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> map = new HashMap<>(8);
                while (rs.next()) {
                    // A number found on several rows keeps the last row's id.
                    map.put(rs.getString("fnumber"), rs.getString("fid"));
                }
                return map;
            }
        });
    }

    /**
     * @param roleIdSet
     * @param includeAssignedDim 是否包含分配的维度类型
     * @param includeFormDim 是否包含权限表单（业务对象）的范围类型
     * @return key=roleId，value=dimTypeSet（维度类型编码）
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> roleIdSet, boolean includeAssignedDim, boolean includeFormDim) {
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<String, Set<String>> resultMap = new HashMap<>(roleIdSet.size());
        // Dimension types of the entities in the roles' grant details.
        if (includeFormDim) {
            //权限表单维度
            Map<String, Map<String/*dimTypeId*/, Set<Entity>>> roleDimTypeEntityMap = PermRoleHelper.getRoleDimTypeEntityMap(roleIdSet, null);
            for (Map.Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : roleDimTypeEntityMap.entrySet()) {
                Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();
                for (Map.Entry<String, Set<Entity>> dimTypeEntityMap : value.entrySet()) {
                    // Only the dimension-type keys are kept; the entities are dropped.
                    resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8)).add(dimTypeEntityMap.getKey());
                }
            }
        }
        

        // Types recorded on direct user assignments are added to the same sets, so the result is
        // the union of both sources.
        if (includeAssignedDim) {
            //分配的维度
            Map<String, Set<String>> roleDimTypeSetMapByAssinedDim = PermRoleHelper.getRoleDimTypeSetMapByAssinedDim(roleIdSet);
            for (Map.Entry<String, Set<String>> roleDimTypeEntity : roleDimTypeSetMapByAssinedDim.entrySet()) {
                resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8)).addAll(roleDimTypeEntity.getValue());
            }
        }
        
        return resultMap;
    }

    /**
     * 分配的角色的维度
     *
     * @param roleIdSet
     */
    private static Map<String, Set<String>> getRoleDimTypeSetMapByAssinedDim(Set<String> roleIdSet) {
        // Role filter only, with no user filter.
        return getRoleDimTypeSetMapByAssined(roleIdSet, null);
    }
    
    /**
     * 分配的角色的维度
     *
     * @param roleIdSet
     * @param userIdSet
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMapByAssined(Set<String> roleIdSet, Set<Long> userIdSet) {
        // Returns empty only when both filters are missing; either one alone is enough to query.
        if ((null == roleIdSet || roleIdSet.isEmpty()) && (null == userIdSet || userIdSet.isEmpty())) {
            return new HashMap<>(1);
        }
        
        
        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<>(8);
        sb.append("select distinct froleid, fdimtype from t_perm_userrole where 1=1 ");

        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            String placeholders = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
            // Role ids are bound one placeholder each.
            sb.append(" and froleid in (").append(placeholders).append(") ");
            params.addAll(roleIdSet);
        }
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // User ids are inlined as numbers from String.valueOf rather than bound, so params
            // holds only role ids.
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            sb.append(" and fuserid in (").append(userIdStr).append(")");
        }
        return DB.query(DBRoute.basedata, sb.toString(), params.toArray(), new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    // Distinct role and type pairs, grouped as role to dimension types.
                    map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>(8)).add(rs.getString("fdimtype"));
                }
                return map;
            }
        });
    }

    /**
     * @param roleIdSet
     * @param dimTypeSet 可为null或者空集合--则返回所有类型
     * @return key=角色ID，val=(key=维度类型编码，val=实体集合)
     * <p>
     * dimTypeSet有值，则返回指定的维度类型编码（即key仅有该指定的）
     */
    public static Map<String, Map<String/*dimTypeId*/, Set<Entity>>> getRoleDimTypeEntityMap(Set<String> roleIdSet,
                                                                                             Set<String> dimTypeSet) {
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }

        // A null or empty filter becomes an empty set, which means no type filtering below.
        dimTypeSet = (null != dimTypeSet && !dimTypeSet.isEmpty()) ? dimTypeSet : new HashSet<>(8);
        final boolean dimTypeSetEmpty = (null == dimTypeSet || dimTypeSet.isEmpty());
        //权限控制维度
        Map<String, String> permControlTypeStrMap = PermCommonUtil.getPermControlTypeStrMap(null);
        Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
        Map<String, Map<String, Object>> appInfoMap = AppHelper.getAppInfoMap(new HashMap<>(1));
        // Entity names in the request language.
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());

        String placeholders = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
        StringBuilder sb = new StringBuilder();
        sb.append("select froleid, fbizappid, fentitytypeid from t_perm_rolepermdetial ");
        sb.append(" where froleid in (").append(placeholders).append(") ");
        // Ordered by app and entity so the entity sets are filled in a stable order.
        sb.append(" order by fbizappid asc, fentitytypeid asc");

        Set<String> finalDimTypeSet = dimTypeSet;
        return DB.query(DBRoute.basedata, sb.toString(), roleIdSet.toArray(), new ResultSetHandler<Map<String, Map<String, Set<Entity>>>>() {
            @Override
            public Map<String, Map<String, Set<Entity>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Set<Entity>>> map = new HashMap<>(8);
                Entity one = null;

                String cloudId = "";
                String cloudNumber = "";
                String cloudName = "";

                while (rs.next()) {
                    String fbizappid = rs.getString("fbizappid");
                    String fentitytypeid = rs.getString("fentitytypeid");

                    one = new Entity();
                    DynamicObject cloudObj = allCloudMap.get(fbizappid);
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudNumber = cloudObj.getString("bizcloud.number");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }

                    one.setCloudId(cloudId);
                    one.setCloudNumber(cloudNumber);
                    one.setCloudName(cloudName);

                    one.setAppId(fbizappid);
                    // App number and name are set only when the app map has an entry.
                    Map<String, Object> appMap = appInfoMap.get(fbizappid);
                    if (null != appMap && !appMap.isEmpty()) {
                        one.setAppNumber((String) appMap.get("number"));
                        one.setAppName((String) appMap.get("name"));
                    }

                    one.setEntityNumber(fentitytypeid);
                    one.setEntityName(entityNameMap.get(fentitytypeid));
                    // Entities without a control dimension type are skipped, so a role may be
                    // missing from the result entirely.
                    String dimType = permControlTypeStrMap.get(fentitytypeid);
                    if (null == dimType) {
                        continue;
                    }

                    // An empty filter keeps every type; otherwise only the listed types.
                    if (dimTypeSetEmpty) {
                        map.computeIfAbsent(rs.getString("froleid"), k -> new HashMap<>(8))
                                .computeIfAbsent(dimType, k -> new HashSet<>(8))
                                .add(one);
                    } else {
                        if (finalDimTypeSet.contains(dimType)) {
                            map.computeIfAbsent(rs.getString("froleid"), k -> new HashMap<>(8))
                                    .computeIfAbsent(dimType, k -> new HashSet<>(8))
                                    .add(one);
                        }
                    }
                }
                return map;
            }
        });

    }

    /**
     * 查询具有某个权限点的维度数据<br>
     * appId 业务应用ID<br>
     * permItemId 权限点ID<br>
     * entityNum 实体编码<br>
     * 结果：<br>
     * Long:维度ID<br>
     * String:是否包含子项<br>
     */
    public static Map<Long, String> getGetHasPermDimObj(Map<String, Object> commParam) {
        if (commParam == null) {
            commParam = new HashMap<>(1);
        }
        // An empty map defaults needQueryRpd to true; a non-empty map must carry a Boolean
        // needQueryRpd for the unboxing to succeed.
        boolean needQueryRpd = (commParam.isEmpty()) ? true : (boolean) commParam.get("needQueryRpd");
        // putIfAbsent keeps values the caller set; both sub-queries read these keys.
        commParam.putIfAbsent("needQueryRpd", needQueryRpd);
        commParam.putIfAbsent("enableValidateTime", PermCommonUtil.isEnableValidateTime());
        Map<Long, String> userroleMap = null;
        Map<Long, String> usrgrpRoleMap = null;

        if (needQueryRpd) {
            // Role ids with a grant detail matching appId, entityNum and permItemId, computed once
            // and shared with both sub-queries through the map.
            Set<String> rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            commParam.put("rpdRoleIdSet", rpdRoleIdSet);
        }

        // Both sources read the same parameter map and return dimension id to "1" or "0".
        userroleMap = getGetHasPermDimObjByUserRole(commParam);
        usrgrpRoleMap = getGetHasPermDimObjByUsrGrpRole(commParam);

        //merge
        Map<Long, String> map = new HashMap<>(8);

        Long dimId;
        String includeSub;
        // Merge with "1" winning: a dimension already recorded as "1" is kept, otherwise the later
        // value replaces it. Example: user side {5:"0"} and group side {5:"1"} give 5 to "1".
        for (Map.Entry<Long, String> dimIdIncludesub : userroleMap.entrySet()) {
            dimId = dimIdIncludesub.getKey();
            includeSub = dimIdIncludesub.getValue();

            if (null != map.get(dimId) && Objects.equals("1", map.get(dimId))) {
                continue;
            }

            map.put(dimId, includeSub);
        }

        for (Map.Entry<Long, String> dimIdIncludesub : usrgrpRoleMap.entrySet()) {
            dimId = dimIdIncludesub.getKey();
            includeSub = dimIdIncludesub.getValue();

            //已存在dimId且其值为1，则不覆盖
            if (null != map.get(dimId) && Objects.equals("1", map.get(dimId))) {
                // Same rule for the group side.
                continue;
            }

            map.put(dimId, includeSub);
        }

        return map;
    }

    private static Set<String> getRoleIdByAppEntPermItem(Map<String, Object> commParam) {
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        // Only the filter keys that are present are applied; with none of them every role that has
        // any grant detail is returned.
        sb.append("select distinct froleid from t_perm_rolepermdetial where  1=1 ");
        if (null != commParam.get("appId")) {
            sb.append(" and fbizappid = ? ");
            paramList.add(commParam.get("appId"));
        }
        if (null != commParam.get("entityNum")) {
            sb.append(" and fentitytypeid = ? ");
            paramList.add(commParam.get("entityNum"));
        }
        if (null != commParam.get("permItemId")) {
            sb.append(" and fpermitemid = ? ");
            paramList.add(commParam.get("permItemId"));
        }

        Set<String> rpdRoleIdSet = DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        Set<String> set = new HashSet<>(8);
                        while (rs.next()) {
                            set.add(rs.getString("froleid"));
                        }
                        return set;
                    }
                });
        return rpdRoleIdSet;
    }


    //获取用户组授权的角色维度对象
    private static Map<Long, String> getGetHasPermDimObjByUsrGrpRole(Map<String, Object> commParam){
        Set<String> rpdRoleIdSet = null;

        // needQueryRpd and enableValidateTime must be set, as getGetHasPermDimObj does.
        boolean needQueryRpd = (Boolean) commParam.get("needQueryRpd");
        if(needQueryRpd){
            // Reuses the role ids the caller cached in the map and queries them only when absent.
            if(null == commParam.get("rpdRoleIdSet")){
                rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            }else{
                rpdRoleIdSet = (Set<String>) commParam.get("rpdRoleIdSet");
            }
            // 角色ID临时集合
            if(null == rpdRoleIdSet || rpdRoleIdSet.isEmpty()){
                // 没有满足条件的角色返回空记录
                return new HashMap<>(8);
            }
        }

        // 查询参数
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        // 用户组角色
        sb.append("select distinct a.fdimid, a.fincludesub ");
        // Validity columns are always selected, even when time validation is off.
        sb.append(", a.fstarttime, a.fendtime ");

        sb.append(" from t_perm_usrgrprole a  ");
        // User membership comes through the group's staff rows.
        sb.append(" inner join t_sec_usergroupstaff b on b.fusergroupid = a.fusrgrpid ");
        sb.append(" inner join t_perm_role c on c.fid = a.froleid ");

        sb.append(" where 1=1 ");

        // 用户ID
        Object userId = commParam.get("userId");
        if(null != userId){
            sb.append(" and b.fuserid = ? ");
            paramList.add(userId);
        }
        // 角色ID集合
        if(null != rpdRoleIdSet && !rpdRoleIdSet.isEmpty()){
            sb.append(" and a.froleid in (").append(String.join(",", Collections.nCopies(rpdRoleIdSet.size(), "?"))).append(")");
            paramList.addAll(rpdRoleIdSet);
        }
        // 维度类型
        Set<String> dimTypeSet = (Set<String>) commParam.get("dimTypeSet");
        if(null != dimTypeSet && !dimTypeSet.isEmpty()){
            sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
            paramList.addAll(dimTypeSet);
        }

        // 启用的角色
        String enable = "1";
        if(null != commParam.get("enable")){
            enable = (String) commParam.get("enable");
        }
        // Defaults to enabled roles ("1"); a caller may pass another value under "enable".
        sb.append(" and c.fenable = ? ");
        paramList.add(enable);

        Map<Long, String> map = new HashMap<>(8);
        // Unboxing: enableValidateTime must be present in the map.
        boolean enableValidateTime = (Boolean) commParam.get("enableValidateTime");
        DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()){

                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19),
                                "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19),
                                "yyyy-MM-dd HH:mm:ss");
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }

                    Long dimId = rs.getLong("fdimid");
                    String includeSubStr = rs.getString("fincludesub");
                    // Normalizes the flag: null, empty or "0" become "0", anything else "1".
                    includeSubStr = StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr) ? "0" : "1";

                    // 已记录为包含下级的维度不再覆盖
                    if(null != map.get(dimId) && Objects.equals("1", map.get(dimId))){
                        continue;
                    }

                    // Reached only when the dimension is not yet "1", so "1" wins across rows.
                    map.put(dimId, includeSubStr);
                }
                return null;
            }
        });

        return map;
    }


    //获取用户授权的角色维度对象
    private static Map<Long, String> getGetHasPermDimObjByUserRole(Map<String, Object> commParam){

        Set<String> rpdRoleIdSet = null;

        boolean needQueryRpd = (Boolean) commParam.get("needQueryRpd");
        if(needQueryRpd){
            if(null == commParam.get("rpdRoleIdSet")){
                rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            }else{
                rpdRoleIdSet = (Set<String>) commParam.get("rpdRoleIdSet");
            }
            // 角色ID临时集合
            if(null == rpdRoleIdSet || rpdRoleIdSet.isEmpty()){
                // 没有满足条件的角色返回空记录
                return new HashMap<>(8);
            }
        }

        // 查询参数
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();

        // 人员角色
        sb.append("select distinct a.forgid, a.fisincludesuborg ");
        sb.append(", a.fstarttime, a.fendtime ");

        // Direct user assignments, where the dimension columns are forgid and fisincludesuborg.
        sb.append(" from t_perm_userrole a ");
        sb.append(" inner join t_perm_role b on a.froleid = b.fid ");
        sb.append(" where 1=1 ");

        // 用户ID
        Object userId = commParam.get("userId");
        if(null != userId){
            sb.append(" and a.fuserid = ? ");
            paramList.add(userId);
        }
        // 角色ID集合
        if(null != rpdRoleIdSet && !rpdRoleIdSet.isEmpty()){
            sb.append(" and a.froleid in (").append(String.join(",", Collections.nCopies(rpdRoleIdSet.size(), "?"))).append(")");
            paramList.addAll(rpdRoleIdSet);
        }
        // 维度类型
        Set<String> dimTypeSet = (Set<String>) commParam.get("dimTypeSet");
        if(null != dimTypeSet && !dimTypeSet.isEmpty()){
            sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
            paramList.addAll(dimTypeSet);
        }

        // 启用的角色
        String enable = "1";
        if(null != commParam.get("enable")){
            enable = (String) commParam.get("enable");
        }
        // Enabled roles only by default, as in the group query.
        sb.append(" and b.fenable = ? ");
        paramList.add(enable);

        Map<Long, String> map = new HashMap<>(8);
        boolean enableValidateTime = (Boolean) commParam.get("enableValidateTime");
        DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()){

                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19),
                                "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19),
                                "yyyy-MM-dd HH:mm:ss");
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }

                    // The same normalization and "1"-wins rule as the group query.
                    Long dimId = rs.getLong("forgid");
                    String includeSubStr = rs.getString("fisincludesuborg");
                    includeSubStr = StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr) ? "0" : "1";

                    // 已记录为包含下级的维度不再覆盖
                    if(null != map.get(dimId) && Objects.equals("1", map.get(dimId))){
                        continue;
                    }

                    map.put(dimId, includeSubStr);
                }
                return null;
            }
        });

        return map;
    }



    /**
     *  @description 获取用户权限层级哈希
     *
     *  @param req
     *
     */
    public static PermLevelHash getPermLevelHash(GetPermLevelHashReq req){
        // Parameters for getCommRoleInfoMap; no "type" key, so both the user and the user-group
        // paths run.
        Long userId = req.getUserId();
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getPermLevelHash");
        commParam.put("userId", userId);
        // Both level-hash paths return an empty hash when appId is null.
        commParam.put("appId", req.getAppId());
        commParam.put("enable", "1");
        commParam.put("selectTPermRole", "1");

        commParam.put("selectTSecUserGroupStaff", "1");

        commParam.put("selectTPermRolePermDetail", "1");
        commParam.put("justPermItem", req.isJustPermItem());

        Map<String, Object> curOrgDimCommMap = getCommRoleInfoMap(commParam);
        // An empty result map means nothing was stored; an empty hash with hasIncludeSub false is
        // returned instead.
        if (CollectionUtils.isEmpty(curOrgDimCommMap)) {
            return new PermLevelHash(false, new HashMap(1));
        }

        PermLevelHash permLevelHash = (PermLevelHash) curOrgDimCommMap.get("permLevelHash");

        // The same empty hash is the fallback for a missing entry.
        return null == permLevelHash ? new PermLevelHash(false, new HashMap(1)) : permLevelHash;
    }

    // 通过应用获取功能维度授权
    // 获取功能维度授权数据
    private static Map<String, Object> getUsrPermLevelHashMap(Map<String, Object> param) {
        Map<String, Object> resultMap = new HashMap<>(8);

        Object userIdObj = param.get("userId");
        Object appIdObj = param.get("appId");
        // Both ids are required; otherwise an empty hash is returned without querying.
        if (null == userIdObj || null == appIdObj) {
            // 上级参数错误，用户和应用参数不能为空
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        StringBuilder sb = new StringBuilder();
        //先查询符合维度类型及维度标识的角色的ID
        sb.append("select distinct a.froleid , a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub ");
        // 是否开启时间
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            sb.append(", a.fstarttime, a.fendtime ");
        }
        sb.append(" from t_perm_role b");

        sb.append(" inner join t_perm_userrole a on a.froleid = b.fid");
        // Only enabled roles contribute dimensions.
        sb.append(" where b.fenable ='1' ");
        List<Object> paramList = new ArrayList<>(10);
        Object userId = param.get("userId");
        if (null != userId) {
            sb.append(" and a.fuserid = ? ");
            paramList.add(userId);
        }

        // One-element array so the anonymous handler can set the flag.
        boolean[] hasIncludeSubArr = {false};
        // 维度集合的HASH表
        Map<String, Set<String>> dimIncludeMap = new HashMap<>(8);
        DB.query(DBRoute.permission, sb.toString(),
            paramList.toArray(paramList.toArray(new Object[paramList.size()])),
            new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    String value = null;
                    while (rs.next()) {
                        // 记录数据
                        String froleid = rs.getString("froleid");
                        String fdimtype = rs.getString("fdimtype");
                        Long fdimid = rs.getLong("fdimid");
                        String fincludesub = rs.getString("fincludesub");

                        // Rows missing a type, a dimension id or the flag are skipped; getLong
                        // yields 0 for a SQL null, which the 0 check catches.
                        if (StringUtils.isEmpty(fdimtype) || null == fdimid
                            || Objects.equals(0L, fdimid) || StringUtils.isEmpty(fincludesub)) {
                            continue;
                        }

                        if (enableValidateTime) {
                            String startTimeStr = rs.getString("fstarttime");
                            String endTimeStr = rs.getString("fendtime");
                            Date startTime =
                                StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(
                                    startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                            Date endTime =
                                StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(
                                    endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                            if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                                continue;
                            }
                        }

                        // Any surviving row with flag "1" marks the whole hash as having
                        // include-subordinate dimensions.
                        if (Objects.equals("1", fincludesub)) {
                            hasIncludeSubArr[0] = true;
                        }

                        // 将维度类型、维度ID、标识 按角色ID加入到集合中
                        value = new StringBuilder(fdimtype).append("@@")
                            .append(fdimid).append("@@").append(fincludesub)
                            .toString();

                        // Per role, each dimension is kept as type@@id@@flag; example type T, id
                        // 100, flag 1 gives "T@@100@@1".
                        dimIncludeMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
                    }
                    return null;
                }
            });


        // 如果用户的维度角色为空
        Set<String> dimIncludeRoleIdSet = dimIncludeMap.keySet();
        // No dimensions for the user means nothing to pair with function grants.
        if (null == dimIncludeRoleIdSet || dimIncludeRoleIdSet.isEmpty()) {
            // 未找到角色信息
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }


        String appId;
        // 查找角色功能维度授权信息
        sb.setLength(0);
        // Second query: function grants of all roles, optionally limited to the app; it is not
        // limited to the user's roles, and the intersection below does that.
        sb.append("select distinct d.fbizappid, d.fentitytypeid, d.fpermitemid, d.froleid ");
        sb.append(" from t_perm_rolepermdetial d ");
        sb.append(" where 1=1");
        paramList.clear();
        appId = (String) appIdObj;
        // An empty appId string drops the app filter.
        if (StringUtils.isNotEmpty(appId)) {
            sb.append(" and d.fbizappid = ? ");
            paramList.add(appId);
        }

        Map<String, Set<String>> roleFunMap = new HashMap<>(8);
        DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]),
            new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    String value = null;
                    while (rs.next()) {
                        // 记录数据
                        String froleid = rs.getString("froleid");
                        String appId = rs.getString("fbizappid");
                        String entNum = rs.getString("fentitytypeid");
                        String permItemID = rs.getString("fpermitemid");
                        // Rows with an empty app, entity or item are skipped.
                        if(StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) ||
                            StringUtils.isEmpty(permItemID)){
                            continue;
                        }

                        // 将应用ID、功能实体编码、功能编码 按角色ID加入到集合中
                        value = appId+"@@"+entNum+"@@"+permItemID;

                        // Per role, function keys of the form app@@entity@@permItem.
                        roleFunMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);

                    }
                    return null;
                }
            });

        // 如果用户的功能角色为空
        Set<String> roleFunRoleIdSet = roleFunMap.keySet();
        if(null == roleFunRoleIdSet || roleFunRoleIdSet.isEmpty()){
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        // 将用户角色的角色, 角色维度权限handle和功能权限handle拼起来返回给调用者
        Set<String> roleIdSet = Sets.intersection(dimIncludeRoleIdSet, roleFunRoleIdSet);
        // Only roles that have both dimensions for this user and function grants contribute.
        if(null == roleIdSet || roleIdSet.isEmpty()){
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        Set<String> dimIncludeSet;
        Set<String> roleFunSet;

        // 功能 ====> 维度 关系表
        Map<String, Set<String>> funcDimMap = new HashMap<>(8);
        // Each function key collects the union of the dimensions of every role granting it.
        // Example: roles R1 {T@@1@@0} and R2 {T@@2@@1} both granting F give F to {T@@1@@0,
        // T@@2@@1}.
        for (String roleId : roleIdSet) {
            dimIncludeSet = dimIncludeMap.get(roleId);
            if(null == dimIncludeSet || dimIncludeSet.isEmpty()){
                continue ;
            }

            roleFunSet = roleFunMap.get(roleId);
            if(null == roleFunSet || roleFunSet.isEmpty()){
                continue ;
            }

            for(String roleFun : roleFunSet){
                // 多个角色的维度合并成一个集合
                funcDimMap.computeIfAbsent(roleFun, k -> new HashSet<>(8)).addAll(dimIncludeSet);
            }

        }

        // hasIncludeSub covers all of the user's valid dimension rows, including roles later left
        // out by the intersection.
        boolean hasIncludeSub = hasIncludeSubArr[0];
        resultMap.put("permLevelHash",
            new PermLevelHash(hasIncludeSub, funcDimMap));

        return resultMap;
    }



    // 通过应用获取用户组的功能维度授权
    private static Map<String, Object> getUsrGrpPermLevelHashMap(Map<String, Object> param) {
        Map<String, Object> resultMap = new HashMap<>(8);

        Object userIdObj = param.get("userId");
        Object appIdObj = param.get("appId");
        if (null == userIdObj || null == appIdObj) {
            // 上级参数错误，用户和应用参数不能为空
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        // Cast: userId must be a Long.
        Long userId = (Long) userIdObj;
        // 查询用户所属用户组ID
        Set<Long> usrGrpIdSet = UserHelper.getUsrGrpId(userId);
        // No groups for the user, so there is nothing to look up.
        if (null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {
            // 未找到用户组信息
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        // 通过用户组找到用户组和角色关系表中绑定关系
        // 用户组 ===> 维度
        StringBuilder sb = new StringBuilder();
        //先查询符合维度类型及维度标识的角色的ID
        sb.append("select distinct a.froleid , a.fdimtype, a.fdimid, a.fincludesub ");
        // 是否开启时间
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // Time validation is read from PermCommonUtil here as well.
        if (enableValidateTime) {
            sb.append(", a.fstarttime, a.fendtime ");
        }
        sb.append(" from t_perm_role b");
        sb.append(" inner join t_perm_usrgrprole a on a.froleid = b.fid");
        sb.append(" where b.fenable ='1' ");
        // 用户组集合
        List<String> usrGrpIdList =
            usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String usrGrpIdStr = String.join(",", usrGrpIdList);
        // Group ids are inlined as numbers, and the query runs with no parameters.
        sb.append(" and a.fusrgrpid in(").append(usrGrpIdStr).append(')');

        boolean[] hasIncludeSubArr = {false};
        // 维度集合的HASH表
        Map<String, Set<String>> dimIncludeMap = new HashMap<>(8);
        DB.query(DBRoute.permission, sb.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                String value = null;
                while (rs.next()) {
                    // 记录数据
                    String froleid = rs.getString("froleid");
                    String fdimtype = rs.getString("fdimtype");
                    Long fdimid = rs.getLong("fdimid");
                    String fincludesub = rs.getString("fincludesub");

                    // Same skip rules as the user path: empty type, zero dimension id or empty
                    // flag.
                    if (StringUtils.isEmpty(fdimtype) || null == fdimid
                        || Objects.equals(0L, fdimid) || StringUtils.isEmpty(fincludesub)) {
                        continue;
                    }

                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");
                        Date startTime =
                            StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(
                                startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime =
                            StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(
                                endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }

                    // Any valid row with flag "1" sets the include-subordinate marker.
                    if (Objects.equals("1", fincludesub)) {
                        hasIncludeSubArr[0] = true;
                    }

                    // 将维度类型、维度ID、标识 按角色ID加入到集合中
                    value = new StringBuilder(fdimtype).append("@@")
                        .append(fdimid).append("@@").append(fincludesub)
                        .toString();

                    // Per role, dimensions as type@@id@@flag.
                    dimIncludeMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
                }
                return null;
            }
        });

        // 如果用户的维度角色为空
        Set<String> dimIncludeRoleIdSet = dimIncludeMap.keySet();
        // No group dimensions means an empty hash.
        if (null == dimIncludeRoleIdSet || dimIncludeRoleIdSet.isEmpty()) {
            // 未找到角色信息
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }
        String appId;
        sb.setLength(0);
        List<Object> paramList = new ArrayList<>(6);

        // 查找角色功能维度授权信息
        sb.append("select distinct d.fbizappid, d.fentitytypeid, d.fpermitemid, d.froleid ");
        sb.append(" from t_perm_rolepermdetial d ");
        sb.append(" where 1=1");
        appId = (String) appIdObj;
        // An empty appId string drops the app filter.
        if (StringUtils.isNotEmpty(appId)) {
            sb.append(" and d.fbizappid = ? ");
            paramList.add(appId);
        }

        Map<String, Set<String>> roleFunMap = new HashMap<>(8);
        DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]),
            new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    String value = null;
                    while (rs.next()) {
                        // 记录数据
                        String froleid = rs.getString("froleid");
                        String appId = rs.getString("fbizappid");
                        String entNum = rs.getString("fentitytypeid");
                        String permItemID = rs.getString("fpermitemid");
                        if(StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) ||
                            StringUtils.isEmpty(permItemID)){
                            continue;
                        }

                        // 将应用ID、功能实体编码、功能编码 按角色ID加入到集合中
                        value = appId+"@@"+entNum+"@@"+permItemID;

                        roleFunMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);

                    }
                    return null;
                }
            });

        // 如果用户的功能角色为空
        Set<String> roleFunRoleIdSet = roleFunMap.keySet();
        if(null == roleFunRoleIdSet || roleFunRoleIdSet.isEmpty()){
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        // 将用户角色的角色, 角色维度权限handle和功能权限handle拼起来返回给调用者
        Set<String> roleIdSet = Sets.intersection(dimIncludeRoleIdSet, roleFunRoleIdSet);
        // Only roles with both group dimensions and function grants contribute.
        if(null == roleIdSet || roleIdSet.isEmpty()){
            resultMap.put("permLevelHash",
                new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        Set<String> dimIncludeSet;
        Set<String> roleFunSet;

        // 功能 ====> 维度 关系表
        Map<String, Set<String>> funcDimMap = new HashMap<>(8);
        // Each function key collects the union of dimensions of every role granting it.
        for (String roleId : roleIdSet) {
            dimIncludeSet = dimIncludeMap.get(roleId);
            if(null == dimIncludeSet || dimIncludeSet.isEmpty()){
                continue ;
            }

            roleFunSet = roleFunMap.get(roleId);
            if(null == roleFunSet || roleFunSet.isEmpty()){
                continue ;
            }

            for(String roleFun : roleFunSet){
                // 多个角色的维度合并成一个集合
                funcDimMap.computeIfAbsent(roleFun, k -> new HashSet<>(8)).addAll(dimIncludeSet);
            }

        }

        // The marker covers all valid group dimension rows.
        boolean hasIncludeSub = hasIncludeSubArr[0];
        resultMap.put("permLevelHash",
            new PermLevelHash(hasIncludeSub, funcDimMap));

        return resultMap;
    }

    private static DataSet getFieldPermSchemeDataSet(ComRoleFieldPermSchemeReq req) {

        Set<String> roleIdSet = req.getRoleIdSet();
        // Role ids are required; null tells callers there is nothing to read.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            // 必须的参数不存在，直接返回空
            return null;
        }

        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.froleid, a.fappid, a.fentnum, ");
        sb.append(" b.fid, b.fnumber, b.fname bName, b.ffieldfrom, b.fsensitive, b.fcontrolfieldtype, b.fcontrolmode, b.fenable, b.fdesc, ");
        sb.append(" b.fcreatorid, b.fcreatetime, b.fmodifierid, b.fmodifytime, ");
        sb.append(" c.fname cName ");
        sb.append(" from t_perm_rolefieldscheme a ");
        sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid  ");
        // Inner join on the language row: schemes without a row for the request language are left
        // out.
        sb.append(" inner join t_perm_fieldscheme_l c on c.fid = b.fid and c.flocaleid = ? ");
        // The language is bound first because its placeholder precedes the WHERE clause; each
        // later filter appends its values in SQL order.
        paramList.add(RequestContext.get().getLang().name());
        sb.append(" where a.froleid in (");
        appendInParams(sb, roleIdSet, paramList);
        sb.append(")");

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.append(" and a.fappid in (");
            appendInParams(sb, appIdSet, paramList);
            sb.append(")");
        }
        Set<String> entNumSet = req.getEntNumSet();
        if (null != entNumSet && !entNumSet.isEmpty()) {
            sb.append(" and a.fentnum in (");
            appendInParams(sb, entNumSet, paramList);
            sb.append(")");
        }

        Set<String> fieldFromSet = req.getFieldFromSet();
        if (null != fieldFromSet && !fieldFromSet.isEmpty()) {
            sb.append(" and b.ffieldfrom in (");
            appendInParams(sb, fieldFromSet, paramList);
            sb.append(")");
        }

        Set<String> enableSet = req.getEnableSet();
        if (null != enableSet && !enableSet.isEmpty()) {
            sb.append(" and b.fenable in (");
            appendInParams(sb, enableSet, paramList);
            sb.append(")");
        }

        Set<String> sensitiveSet = req.getSensitiveSet();
        if (null != sensitiveSet && !sensitiveSet.isEmpty()) {
            sb.append(" and b.fsensitive in (");
            appendInParams(sb, sensitiveSet, paramList);
            sb.append(")");
        }

        // The caller owns the returned DataSet and must close it.
        return DB.queryDataSet("PermRoleHelper.getFieldPermSchemeDataSet",
                DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]));
    }

    private static void appendInParams(StringBuilder sb, Set<String> values, List<Object> paramList) {
        // Placeholders and values come from the same set, so count and order agree. Example: {a,
        // b} appends "?,?" and binds a then b in iteration order.
        sb.append(String.join(",", Collections.nCopies(values.size(), "?")));
        paramList.addAll(values);
    }

    /**
     * 获取角色关联的字段权限方案ID，按 实体编码@应用ID 分组
     */
    public static Map<String, Set<String>> getEntAppIdFpsIdSetMap(ComRoleFieldPermSchemeReq req) {
        DataSet ds = getFieldPermSchemeDataSet(req);
        if (null == ds) {
            // No role ids, no DataSet, so an empty map.
            return new HashMap<>(1);
        }
        Map<String, Set<String>> map = new HashMap<>(8);
        try {
        while (ds.hasNext()) {
            Row row = ds.next();
            String fentnum = row.getString("fentnum");
            String fappid = row.getString("fappid");
            Long fpsId = row.getLong("fid");
            // Key entnum@appid; the LinkedHashSet keeps the row order of the scheme ids, each
            // stored as text.
            map.computeIfAbsent(fentnum + "@" + fappid, k -> new LinkedHashSet<>(8)).add(String.valueOf(fpsId));
        }
        } finally {
            // Closed in finally, so the DataSet is released even if a row read fails.
            PermCommonUtil.closeDataSet(ds);
        }
        return map;
    }

    public static Map<Long, Set<ComRoleFieldPermScheme>> getFpsComRoleMap(Set<Long> fpdIdSet) {
        // Null or empty input returns an empty map without querying.
        if (null == fpdIdSet || fpdIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<Long, Set<ComRoleFieldPermScheme>> map = new HashMap<>(8);

        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.froleid, a.ffieldpermschemeid, b.fnumber fpsNumber, c.fnumber roleNum, c.fname cName, cL.fname cLName ");
        sb.append(" from t_perm_rolefieldscheme a ");
        sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid ");
        sb.append(" inner join t_perm_role c on c.fid = a.froleid ");
        // Inner join on the localized role row, so roles without a row for the request language
        // are left out.
        sb.append(" inner join t_perm_role_l cL on cL.fid = c.fid and cL.flocaleid=? ");
        Set<String> collect = fpdIdSet.stream()
                .map(String::valueOf)
                .collect(Collectors.toSet());
        String fpdIdSetStr = String.join(",", collect);
        // Scheme ids are inlined as numbers; only the language is bound.
        sb.append(" where a.ffieldpermschemeid in (").append(fpdIdSetStr).append(")");

        paramList.add(RequestContext.get().getLang().name());

        DataSet dataSet = DB.queryDataSet("PermRoleHelper.getFpsComRoleIdSetMap",
                DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]));
        ComRoleFieldPermScheme one = null;
        try {
        while (dataSet.hasNext()) {
            Row row = dataSet.next();

            one = new ComRoleFieldPermScheme();
            one.setRoleId(row.getString("froleid"));
            one.setRoleNumber(row.getString("roleNum"));

            String cName = row.getString("cName");
            String cLName = row.getString("cLName");
            // Localized name first, base name when it is empty.
            one.setRoleName(StringUtils.isEmpty(cLName) ? cName : cLName);

            one.setNumber(row.getString("fpsNumber"));

            // Grouped by scheme id.
            map.computeIfAbsent(row.getLong("ffieldpermschemeid"), k -> new HashSet<>(8)).add(one);
        }
        } finally {
            PermCommonUtil.closeDataSet(dataSet);
        }
        return map;
    }

    public static GetUserDimFieldPermResp getUserDimFieldPermResp(GetUserDimFieldPermReq req,
                                                                  final Map<String, Map<String, Set<String>>> entItemClassFieldMap) {

        String classMethodStr = "PermRoleHelper.getUserDimFieldPermResp";
        try {
            Set<Long> userIdSet = req.getUserIdSet();
            // Single business role mode applies only with exactly one user. That user's selected
            // business role goes into the request, or 0 when none, and the queries treat 0 as no
            // business-role filter because they test for a value above 0.
            if (PermCommonUtil.isEnableSingleBizRole() && null != userIdSet && !userIdSet.isEmpty()
                    && Objects.equals(1, userIdSet.size())) {
                // 启用单业务角色，且只有一个用户
                String selBizRoleId = UserBizRoleCache.getSelBizRole(new ArrayList<>(userIdSet).get(0));
                req.setSingleBizRoleId(StringUtils.isEmpty(selBizRoleId) ? 0L : Long.parseLong(selBizRoleId));
            }
            // Twelve tasks, one per source: user business roles, user common roles, group business
            // roles and group common roles, crossed with three kinds of field grant: field-type
            // schemes, per-field schemes and role field-permission details.
            List<Future<GetUserDimFieldPermResp>> futureList = new ArrayList<>(12);
            // The latch count must equal the number of submitted tasks; callCounted makes each
            // task count down exactly once, on success or on failure.
            CountDownLatch countDownLatch = new CountDownLatch(12);
            // The four field-type tasks share entItemClassFieldMap and may add entries to it while
            // running.
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return callCounted(() -> userBizComRoleFieldTypeFps(req, entItemClassFieldMap),
                            classMethodStr + ".userBizComRoleFieldTypeFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return callCounted(() -> userComRoleFieldTypeFps(req, entItemClassFieldMap),
                            classMethodStr + ".userComRoleFieldTypeFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return callCounted(() -> usrGrpBizComRoleFieldTypeFps(req, entItemClassFieldMap),
                            classMethodStr + ".usrGrpBizComRoleFieldTypeFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return callCounted(() -> usrGrpComRoleFieldTypeFps(req, entItemClassFieldMap),
                            classMethodStr + ".usrGrpComRoleFieldTypeFps.call error.", countDownLatch);
                }
            }));

            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return callCounted(() -> userBizComRoleFieldFps(req),
                            classMethodStr + ".userBizComRoleFieldFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return callCounted(() -> userComRoleFieldFps(req),
                            classMethodStr + ".userComRoleFieldFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return callCounted(() -> usrGrpBizComRoleFieldFps(req),
                            classMethodStr + ".usrGrpBizComRoleFieldFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return callCounted(() -> usrGrpComRoleFieldFps(req),
                            classMethodStr + ".usrGrpComRoleFieldFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return callCounted(() -> userBizComRoleMx(req),
                            classMethodStr + ".userBizComRoleMx.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return callCounted(() -> userComRoleMx(req),
                            classMethodStr + ".userComRoleMx.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return callCounted(() -> usrGrpBizComRoleMx(req),
                            classMethodStr + ".usrGrpBizComRoleMx.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return callCounted(() -> usrGrpComRoleMx(req),
                            classMethodStr + ".usrGrpComRoleMx.call error.", countDownLatch);
                }
            }));

            // Blocks until all twelve have finished; their futures are complete afterwards.
            countDownLatch.await();

            Integer returnType = req.getReturnType();

            GetUserDimFieldPermResp resp = new GetUserDimFieldPermResp();

            Set<UserDimFieldPerm> finalUdfpSet = new HashSet<>(8);
            // A failed part is logged and skipped, so the response holds the union of the parts
            // that succeeded.
            for (int i = 0; i < futureList.size(); i++) {
                try {
                    Future<GetUserDimFieldPermResp> future = futureList.get(i);
                    GetUserDimFieldPermResp part = future.get();
                    if (null != part) {
                        Set<UserDimFieldPerm> partUdfpSet = part.getUdfpSet();
                        if (Objects.equals(1, returnType) && null != partUdfpSet && !partUdfpSet.isEmpty()) {
                            // returnType 为 1 时才汇总各部分结果
                            finalUdfpSet.addAll(partUdfpSet);
                        }
                    }
                } catch (Exception e) {
                    logger.error("{}.futureList.for error", classMethodStr, e);
                }
            }
            // For any returnType other than 1 the response carries an empty set.
            resp.setUdfpSet(finalUdfpSet);

            return resp;
        } catch (Exception e) {
            // Errors outside the per-part loop, such as an interrupted wait, give an empty
            // response.
            logger.error("{} error", classMethodStr, e);
            return new GetUserDimFieldPermResp();
        }
    }

    private static GetUserDimFieldPermResp getUserDimFieldPermRespCall(GetUserDimFieldPermResp req,
                                                                       String errorMsg, CountDownLatch countDownLatch) {
        // Passes the finished part through and counts down in finally; it is reached only after
        // the query succeeded, so this is the success-path count.
        try {
            return req;
        } catch (Exception e) {
            logger.error(errorMsg, e);
            throw e;
        } finally {
            if (null != countDownLatch) {
                countDownLatch.countDown();
            }
        }
    }

    /**
     * Runs one query and hands its result to getUserDimFieldPermRespCall. If the query itself
     * throws, the latch is counted down here, because the wrapper is never reached.
     */
    private static GetUserDimFieldPermResp callCounted(Callable<GetUserDimFieldPermResp> query, String errorMsg,
                                                       CountDownLatch countDownLatch) throws Exception {
        GetUserDimFieldPermResp part;
        try {
            // Runs the part's query on the pool thread.
            part = query.call();
        } catch (Exception e) {
            logger.error(errorMsg, e);
            // Counts down here because a failed query never reaches getUserDimFieldPermRespCall;
            // the rethrown exception then fails this task's future.
            countDownLatch.countDown();
            throw e;
        }
        return getUserDimFieldPermRespCall(part, errorMsg, countDownLatch);
    }

    private static GetUserDimFieldPermResp usrGrpComRoleMx(GetUserDimFieldPermReq req) {

        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        // Field-permission detail rows granted to roles held through user groups, paired with the
        // group assignment's dimension.
        sb.append("select ugs.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, ugr.fdimtype, ugr.fdimid, ");
        sb.append(" ugr.fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_usrgrprole ugr");
        sb.append(" inner join t_sec_usergroupstaff ugs on ugr.fusrgrpid = ugs.fusergroupid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = ugr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        // Only enabled roles contribute.
        sb.append(" inner join t_perm_role kk on kk.fid = ugr.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        Set<Long> userIdSet = req.getUserIdSet();
        // User ids are inlined as numbers.
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ugs.fuserid in (").append(userIdStr).append(")");
            }
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // The joined string only tests for non-emptiness; the values themselves are bound
            // through appendInParams.
            String appIdSetStr = String.join("','", appIdSet);
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in (");
                appendInParams(sb, appIdSet, paramList);
                sb.append(")");
            }
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = String.join("','", entityNumSet);
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in (");
                appendInParams(sb, entityNumSet, paramList);
                sb.append(")");
            }
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = String.join("','", dimTypeSet);
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and ugr.fdimtype in (");
                appendInParams(sb, dimTypeSet, paramList);
                sb.append(")");
            }
        }
        // Dimension ids are inlined as numbers.
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and ugr.fdimid in (").append(dimIdListStr).append(")");
            }
        }

        // Shared reader: distinct rows become UserDimFieldPerm objects.
        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpComRoleMx", sb, paramList);
    }

    private static GetUserDimFieldPermResp usrGrpBizComRoleMx(GetUserDimFieldPermReq req) {

        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        // Dimensions come from the business role's t_perm_bizroleorg rows, and field grants from
        // the common roles the business role maps to.
        sb.append("select ugs.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, bo.fdimtype, bo.forgid fdimid, ");
        sb.append("bo.fisincludesuborg fincludesub, fpd.ffieldname , fpd.fcontrolmode");
        sb.append(" from t_perm_usrgrpbizrole ugb");
        sb.append(" inner join t_sec_usergroupstaff ugs on ugb.fusrgrpid = ugs.fusergroupid");
        sb.append(" inner join t_perm_bizroleorg bo on ugb.fbizroleid = bo.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = ugb.fbizroleid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        Long singleBizRoleId = req.getSingleBizRoleId();
        // Only a positive id adds the filter; 0 or null keeps all business roles. It is bound
        // first, so it leads paramList.
        if (null != singleBizRoleId && singleBizRoleId > 0) {
            sb.append(" and ugb.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ugs.fuserid in (").append(userIdStr).append(")");
            }
        }
        // App ids are bound; the joined string only tests for non-emptiness.
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            String appIdSetStr = String.join("','", appIdSet);
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in (");
                appendInParams(sb, appIdSet, paramList);
                sb.append(")");
            }
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = String.join("','", entityNumSet);
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in (");
                appendInParams(sb, entityNumSet, paramList);
                sb.append(")");
            }
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = String.join("','", dimTypeSet);
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and bo.fdimtype in (");
                appendInParams(sb, dimTypeSet, paramList);
                sb.append(")");
            }
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and bo.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpBizComRoleMx", sb, paramList);
    }

    private static GetUserDimFieldPermResp userComRoleMx(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        // Direct user-role assignments joined to their roles' field-permission details.
        sb.append("select ur.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, ur.fdimtype, ur.forgid fdimid, ur.fisincludesuborg fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_userrole ur");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = ur.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        // Only enabled roles contribute.
        sb.append(" inner join t_perm_role kk on kk.fid = ur.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ur.fuserid in (").append(userIdStr).append(")");
            }
        }

        // string values are quoted into the SQL, so embedded quotes are doubled
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // paramList stays empty in this method because every filter is inlined. Example: {A,
            // B} gives in ('A','B').
            String appIdSetStr = appIdSet.stream().map(appId -> null == appId ? null : appId.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in ('").append(appIdSetStr).append("')");
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = entityNumSet.stream().map(entityNum -> null == entityNum ? null : entityNum.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in ('").append(entityNumSetStr).append("')");
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(dimType -> null == dimType ? null : dimType.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and ur.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }

        // Dimension ids are inlined as numbers.
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and ur.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.userComRoleMx", sb, paramList);
    }

    private static GetUserDimFieldPermResp userBizComRoleMx(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        // User business roles joined to the common roles they map to and those roles'
        // field-permission details.
        sb.append("select ubr.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, bo.fdimtype, bo.forgid fdimid, bo.fisincludesuborg fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_userbizrole ubr");
        sb.append(" inner join t_perm_bizroleorg bo on ubr.fbizroleid = bo.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = ubr.fbizroleid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        Long singleBizRoleId = req.getSingleBizRoleId();
        // The business-role id is the only bound value in this method.
        if (null != singleBizRoleId && singleBizRoleId > 0L) {
            sb.append(" and ubr.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }

        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ubr.fuserid in (").append(userIdStr).append(")");
            }
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // App ids are inlined as quoted literals with single quotes doubled.
            String appIdSetStr = appIdSet.stream().map(appId -> null == appId ? null : appId.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in ('").append(appIdSetStr).append("')");
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = entityNumSet.stream().map(entityNum -> null == entityNum ? null : entityNum.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in ('").append(entityNumSetStr).append("')");
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(dimType -> null == dimType ? null : dimType.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and bo.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and bo.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.userBizComRoleMx", sb, paramList);
    }

    private static GetUserDimFieldPermResp usrGrpComRoleFieldFps(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        // Per-field scheme rows from t_perm_fieldschemed for schemes assigned to roles held
        // through user groups.
        sb.append("select b.fuserid, d.fappid, d.fentnum, a.fdimtype, a.fdimid fdimid, a.fincludesub fincludesub, f.ffieldname, f.fcontrolmode ");
        sb.append(" from t_perm_usrgrprole a");
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
        // Bound first: scheme source "2" and enabled "1"; the field-type queries use source "1"
        // instead.
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("2");
        paramList.add("1");

        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and b.fuserid in (").append(userIdStr).append(")");
            }
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // Inlined as quoted literals with single quotes doubled.
            String appIdSetStr = appIdSet.stream().map(appId -> null == appId ? null : appId.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = entityNumSet.stream().map(entityNum -> null == entityNum ? null : entityNum.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(dimType -> null == dimType ? null : dimType.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and a.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and a.fdimid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpComRoleFieldFps", sb, paramList);
    }

    private static GetUserDimFieldPermResp usrGrpBizComRoleFieldFps(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        // Same as the group query above, but reached through group business roles and their
        // t_perm_bizroleorg dimensions.
        sb.append("select b.fuserid, d.fappid, d.fentnum, c.fdimtype, c.forgid fdimid, c.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_usrgrpbizrole a");
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
        sb.append(" inner join t_perm_bizroleorg c on a.fbizroleid = c.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = a.fbizroleid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("2");
        paramList.add("1");

        Long singleBizRoleId = req.getSingleBizRoleId();
        // Bound after the two scheme values.
        if (null != singleBizRoleId && singleBizRoleId > 0L) {
            sb.append(" and a.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }

        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and b.fuserid in (").append(userIdStr).append(")");
            }
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // Inlined as quoted literals with single quotes doubled.
            String appIdSetStr = appIdSet.stream().map(appId -> null == appId ? null : appId.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = entityNumSet.stream().map(entityNum -> null == entityNum ? null : entityNum.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(dimType -> null == dimType ? null : dimType.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and c.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and c.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpBizComRoleFieldFps", sb, paramList);
    }

    private static GetUserDimFieldPermResp userComRoleFieldFps(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        // Per-field scheme rows for roles assigned directly to users.
        sb.append("select a.fuserid, d.fappid, d.fentnum, a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_userrole a ");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
        // Scheme source "2" and enabled "1" are bound first.
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("2");
        paramList.add("1");

        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and a.fuserid in (").append(userIdStr).append(")");
            }
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // Inlined as quoted literals with single quotes doubled.
            String appIdSetStr = appIdSet.stream().map(appId -> null == appId ? null : appId.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = entityNumSet.stream().map(entityNum -> null == entityNum ? null : entityNum.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(dimType -> null == dimType ? null : dimType.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and a.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and a.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.userComRoleFieldFps", sb, paramList);
    }

    private static GetUserDimFieldPermResp userBizComRoleFieldFps(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        // Per-field scheme rows reached through user business roles and their dimensions.
        sb.append("select a.fuserid, d.fappid, d.fentnum, b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_userbizrole a");
        sb.append(" inner join t_perm_bizroleorg b on a.fbizroleid = b.fid");
        sb.append(" inner join t_perm_bizrolecomrole c on c.fid = a.fbizroleid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = c.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = c.froleid and kk.fenable='1' ");
        // Scheme source "2" and enabled "1" are bound first.
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("2");
        paramList.add("1");

        // Bound third, after the scheme values, when positive.
        Long singleBizRoleId = req.getSingleBizRoleId();
        if (null != singleBizRoleId && singleBizRoleId > 0L) {
            sb.append(" and a.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }

        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and a.fuserid in (").append(userIdStr).append(")");
            }
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // Inlined as quoted literals with single quotes doubled.
            String appIdSetStr = appIdSet.stream().map(appId -> null == appId ? null : appId.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = entityNumSet.stream().map(entityNum -> null == entityNum ? null : entityNum.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(dimType -> null == dimType ? null : dimType.replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and b.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and b.forgid in (").append(dimIdListStr).append(")");
            }
        }

        // Shared reader for rows that name fields directly.
        return wrapUserDimFieldPermResult(req, "PermRoleHelper.userBizComRoleFieldFps", sb, paramList);
    }
	
	/**
	 * 包装用户维度字段权限查询请求返回结果
	 */
	@SuppressWarnings("unchecked")
	private static GetUserDimFieldPermResp wrapUserDimFieldPermResult(GetUserDimFieldPermReq req,String algoKey,StringBuilder sb,List<Object> paramList) {
		// The source DataSet and its distinct view are both closed in finally.
		DataSet srcDs = null;
		DataSet ds = null;
		
		GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();
		try {
			Set<UserDimFieldPerm> udfpSet = null;
			UserDimFieldPerm one = null;
			
			Integer returnType = req.getReturnType();	//返回权限 1,全返
			// The set exists only for returnType 1; otherwise rows are read but nothing is kept.
			if ( Objects.equals(1,returnType)) udfpSet = new HashSet<UserDimFieldPerm>(8);
			// Runs on the permission route with the values in placeholder order.
			srcDs = DB.queryDataSet(algoKey,DBRoute.permission,sb.toString(),paramList.toArray((Object[])new Object[paramList.size()]));
			// distinct removes duplicate rows, for example the same field reached through two
			// roles with equal dimension and mode.
			ds = srcDs.distinct();
			while (ds.hasNext()) {
				Row row = ds.next();
				
				Long fuserid = row.getLong("fuserid");
				String fappid = row.getString("fappid");
				String fentnum = row.getString("fentnum");
				
				String fdimtype =  row.getString("fdimtype");
				Long fdimid = row.getLong("fdimid");
				String fincludesub = row.getString("fincludesub");
				// Include-subordinate only when the flag is exactly "1".
				Boolean includeSub = (StringUtils.isNotEmpty(fincludesub) && Objects.equals("1",fincludesub)) ? Boolean.TRUE:Boolean.FALSE;
				
				String ffieldname = row.getString("ffieldname");	// 字段
				String fcontrolmode = row.getString("fcontrolmode");	//操作权限
				// One object per distinct row.
				if ( Objects.equals(1,returnType)) {
					one = new UserDimFieldPerm();
					one.setUserId(fuserid);
					one.setAppId(fappid);
					one.setEntityNumber(fentnum);
					one.setDimType(fdimtype);
					one.setDimId(fdimid);
					one.setIncludeSub(includeSub);
					one.setFieldName(ffieldname);
					one.setControlMode(fcontrolmode);
					udfpSet.add(one);
				}
			}
			// Other returnTypes leave the response's set unset.
			if ( Objects.equals(1,returnType)) {
				response.setUdfpSet(udfpSet);
			}
		}
		catch ( Exception e) {
			// Errors are logged, and the response is returned without a set.
			logger.error("PermRoleHelper.wrapUserDimFieldPermResult error",e);
		}
		finally {
			// The distinct view is closed before its source.
			PermCommonUtil.closeDataSet(ds);
			PermCommonUtil.closeDataSet(srcDs);
		}
		return response;
	}


	/**
	 * 获取-用户组关联通用角色-对应的-字段权限方案
	 */
	private static GetUserDimFieldPermResp usrGrpComRoleFieldTypeFps(GetUserDimFieldPermReq req,Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
		
		List<Object> paramList = new ArrayList<Object>(4);
		StringBuilder sb = new StringBuilder();
		// Field-type schemes name a control field type rather than a field; the wrapper expands
		// each row to the entity's fields of that type.
		sb.append("select b.fuserid, d.fappid, d.fentnum, a.fdimtype, a.fdimid,  a.fincludesub, e.fcontrolfieldtype, e.fcontrolmode")
		  .append(" from t_perm_usrgrprole a")	// 用户组关联的角色
		  .append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid")
		  .append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid")	// 角色字段权限分配数据
		 .append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid")
		 .append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ")
		 .append(" where e.ffieldfrom = ? and e.fenable = ? ");
  		paramList.add("1"); // 字段权限
  		paramList.add("1");	// 字段权限方案启用状态
  		
  		Set<Long> userIdSet = req.getUserIdSet();
		if ( null != userIdSet && !userIdSet.isEmpty()) {
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if ( StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and b.fuserid in (").append(userIdStr).append(")");
			}
		}
		
		Set<String> appIdSet = req.getAppIdSet();
		if ( null != appIdSet && !appIdSet.isEmpty()) {
			String appIdSetStr = String.join("','", appIdSet);
			if ( StringUtils.isNotEmpty(appIdSetStr)) {
				// App ids are bound one placeholder each.
				sb.append(" and d.fappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
				paramList.addAll(appIdSet);
			}
		}
		
  		Set<String> entityNumSet = req.getEntityNumSet();
  		if ( null != entityNumSet && !entityNumSet.isEmpty()) {
  			String entityNumSetStr = String.join("','", entityNumSet);
	  		if ( StringUtils.isNotEmpty(entityNumSetStr)) {
	  			sb.append(" and d.fentnum in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
	  			paramList.addAll(entityNumSet);
	  		}
  		}

  		Set<String> dimTypeSet = req.getDimTypeSet();
		if ( null != dimTypeSet && !dimTypeSet.isEmpty()) {
			String dimTypeSetStr = String.join("','", dimTypeSet);
			if ( StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
				paramList.addAll(dimTypeSet);
			}
		}
		
		Set<Long> dimIdSet = req.getDimIdSet();
		if ( null != dimIdSet && !dimIdSet.isEmpty()) {
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if ( StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and a.fdimid in (").append(dimIdListStr).append(")");				
			}
		}
		
  		// A null map is replaced by a local one, so lookups made here are not visible to the
  		// caller.
  		if ( null == entItemClassFieldMap) entItemClassFieldMap = new HashMap<String,Map<String,Set<String>>>(8);
  		Set<String> queriedEntNumSet = entItemClassFieldMap.keySet();
  		// With no entity number filter nothing is looked up here; the wrapper looks up each entity
  		// of the rows once, when it is first met.
  		Sets.SetView<String> diff = null == entityNumSet ? null : Sets.difference(entityNumSet,queriedEntNumSet);
  		// With an entity filter, entities not yet in the map are looked up in one call and added.
  		if (null != diff && !diff.isEmpty()) {
  			Map<String, Map<String, Set<String>>> aapendEntItemClassFieldMap = FormHelper.getEntityItemClassFieldMap(diff);
  			entItemClassFieldMap.putAll(aapendEntItemClassFieldMap);
  		}
  		
  		// The map is passed on so the wrapper can expand field types.
  		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.usrGrpComRoleFieldTypeFps",req,paramList,sb,entItemClassFieldMap);
	}
	

	/**
	 * 获取-用户组关联业务角色(有维度)-对应的-字段权限方案
	 */
	private static GetUserDimFieldPermResp usrGrpBizComRoleFieldTypeFps(GetUserDimFieldPermReq req,Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
		
		List<Object> paramList = new ArrayList<Object>(4);
		StringBuilder sb = new StringBuilder();
		// Field-type schemes reached through group business roles and their dimensions.
		sb.append("select b.fuserid, d.fappid, d.fentnum, c.fdimtype, c.forgid fdimid, c.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode")
		  .append(" from t_perm_usrgrpbizrole a")	// 用户组关联的业务角色(有维度)
		  .append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid")	//用户组对应的人员
		  .append(" inner join t_perm_bizroleorg c on a.fbizroleid = c.fid")	//业务角色对应的维度
		  .append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = a.fbizroleid")	//取出业务角色对应的通用角色ID
		  .append(" inner join t_perm_rolefieldscheme d on d.froleid = bcr.froleid")	// 角色字段权限分配数据 
		 .append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid")
		 .append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ")
		 .append(" where e.ffieldfrom = ? and e.fenable = ? ");
  		paramList.add("1"); // 字段权限
  		paramList.add("1");	// 字段权限方案启用状态
  		
  		Long singleBizRoleId = req.getSingleBizRoleId();
  		// Bound after the two scheme values when positive.
  		if ( null != singleBizRoleId && singleBizRoleId > 0) {
  			sb.append(" and a.fbizroleid = ? ");
  			paramList.add(singleBizRoleId);
  		}
  		
  		Set<Long> userIdSet = req.getUserIdSet();
		if ( null != userIdSet && !userIdSet.isEmpty()) {
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if ( StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and b.fuserid in (").append(userIdStr).append(")");
			}
		}
		
		Set<String> appIdSet = req.getAppIdSet();
		if ( null != appIdSet && !appIdSet.isEmpty()) {
			String appIdSetStr = String.join("','", appIdSet);
			if ( StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
				paramList.addAll(appIdSet);
			}
		}
		
  		Set<String> entityNumSet = req.getEntityNumSet();
  		if ( null != entityNumSet && !entityNumSet.isEmpty()) {
  			String entityNumSetStr = String.join("','", entityNumSet);
	  		if ( StringUtils.isNotEmpty(entityNumSetStr)) {
	  			sb.append(" and d.fentnum in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
	  			paramList.addAll(entityNumSet);
	  		}
  		}

  		Set<String> dimTypeSet = req.getDimTypeSet();
		if ( null != dimTypeSet && !dimTypeSet.isEmpty()) {
			String dimTypeSetStr = String.join("','", dimTypeSet);
			if ( StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and c.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
				paramList.addAll(dimTypeSet);
			}
		}
		
		Set<Long> dimIdSet = req.getDimIdSet();
		if ( null != dimIdSet && !dimIdSet.isEmpty()) {
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if ( StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and c.forgid in (").append(dimIdListStr).append(")");				
			}
		}
		
  		// A null map is replaced by a local one.
  		if ( null == entItemClassFieldMap) entItemClassFieldMap = new HashMap<String,Map<String,Set<String>>>(8);
  		Set<String> queriedEntNumSet = entItemClassFieldMap.keySet();
  		// Only entity numbers from the filter that are not yet in the map are looked up.
  		Sets.SetView<String> diff = null == entityNumSet ? null : Sets.difference(entityNumSet,queriedEntNumSet);
  		if (null != diff && !diff.isEmpty()) {
  			Map<String, Map<String, Set<String>>> aapendEntItemClassFieldMap = FormHelper.getEntityItemClassFieldMap(diff);
  			entItemClassFieldMap.putAll(aapendEntItemClassFieldMap);
  		}
  		
  		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.usrGrpBizComRoleFieldTypeFps",req,paramList,sb,entItemClassFieldMap);
	}

	
	/**
	 * 获取-用户关联通用角色(有维度)-对应的-字段权限方案
	 */
	private static GetUserDimFieldPermResp  userComRoleFieldTypeFps(GetUserDimFieldPermReq req,Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
		
		List<Object> paramList = new ArrayList<Object>(4);
		StringBuilder sb = new StringBuilder();
		// Field-type schemes for roles assigned directly to users.
		sb.append("select a.fuserid, d.fappid, d.fentnum, a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode")
		  .append(" from t_perm_userrole a")	// 用户关联的-通用角色(有维度)
		 .append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid")	// 角色字段权限分配数据 
		 .append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid")
		 .append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ")
		 .append(" where e.ffieldfrom = ? and e.fenable = ? ");
  		paramList.add("1"); // 字段权限
  		paramList.add("1");	// 字段权限方案启用状态
  		
  		Set<Long> userIdSet = req.getUserIdSet();
		if ( null != userIdSet && !userIdSet.isEmpty()) {
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if ( StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and a.fuserid in (").append(userIdStr).append(")");
			}
		}
		
		Set<String> appIdSet = req.getAppIdSet();
		if ( null != appIdSet && !appIdSet.isEmpty()) {
			String appIdSetStr = String.join("','", appIdSet);
			if ( StringUtils.isNotEmpty(appIdSetStr)) {
				// App ids are bound.
				sb.append(" and d.fappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
				paramList.addAll(appIdSet);
			}
		}
		
  		Set<String> entityNumSet = req.getEntityNumSet();
  		if ( null != entityNumSet && !entityNumSet.isEmpty()) {
  			String entityNumSetStr = String.join("','", entityNumSet);
	  		if ( StringUtils.isNotEmpty(entityNumSetStr)) {
	  			sb.append(" and d.fentnum in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
	  			paramList.addAll(entityNumSet);
	  		}
  		}

  		Set<String> dimTypeSet = req.getDimTypeSet();
		if ( null != dimTypeSet && !dimTypeSet.isEmpty()) {
			String dimTypeSetStr = String.join("','", dimTypeSet);
			if ( StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
				paramList.addAll(dimTypeSet);
			}
		}
		
		Set<Long> dimIdSet = req.getDimIdSet();
		if ( null != dimIdSet && !dimIdSet.isEmpty()) {
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if ( StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and a.forgid in (").append(dimIdListStr).append(")");				
			}
		}
		
  		// A null map is replaced by a local one.
  		if ( null == entItemClassFieldMap) entItemClassFieldMap = new HashMap<String,Map<String,Set<String>>>(8);
  		Set<String> queriedEntNumSet = entItemClassFieldMap.keySet();
  		Sets.SetView<String> diff = null == entityNumSet ? null : Sets.difference(entityNumSet,queriedEntNumSet);
  		if (null != diff && !diff.isEmpty()) {
  			Map<String, Map<String, Set<String>>> aapendEntItemClassFieldMap = FormHelper.getEntityItemClassFieldMap(diff);
  			entItemClassFieldMap.putAll(aapendEntItemClassFieldMap);
  		}
  		
  		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.userComRoleFieldTypeFps",req,paramList,sb,entItemClassFieldMap);
	}
		
	/**
	 * 获取-用户关联业务角色(有维度)-对应的-字段权限方案
	 */
	private static GetUserDimFieldPermResp  userBizComRoleFieldTypeFps(GetUserDimFieldPermReq req,Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
		
		List<Object> paramList = new ArrayList<Object>(4);
		StringBuilder sb = new StringBuilder();
		// Field-type schemes reached through user business roles and their dimensions.
		sb.append("select a.fuserid, d.fappid, d.fentnum, b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode")
		  .append(" from t_perm_userbizrole a")	// 用户关联的-业务角色(有维度)
		  .append(" inner join t_perm_bizroleorg b on a.fbizroleid = b.fid")
		  .append(" inner join t_perm_bizrolecomrole c on c.fid = a.fbizroleid")
		 .append(" inner join t_perm_rolefieldscheme d on d.froleid = c.froleid")	// 角色字段权限分配数据 
		 .append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid")
		 .append(" inner join t_perm_role kk on kk.fid = c.froleid and kk.fenable='1' ")
		 .append(" where e.ffieldfrom = ? and e.fenable = ? ");
  		paramList.add("1"); // 字段权限
  		paramList.add("1");	// 字段权限方案启用状态
  		
  		Long singleBizRoleId = req.getSingleBizRoleId();
  		// Bound after the two scheme values when positive.
  		if ( null != singleBizRoleId && singleBizRoleId > 0) {
  			sb.append(" and a.fbizroleid = ? ");
  			paramList.add(singleBizRoleId);
  		}
  		
  		Set<Long> userIdSet = req.getUserIdSet();
		if ( null != userIdSet && !userIdSet.isEmpty()) {
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if ( StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and a.fuserid in (").append(userIdStr).append(")");
			}
		}
		
		Set<String> appIdSet = req.getAppIdSet();
		if ( null != appIdSet && !appIdSet.isEmpty()) {
			String appIdSetStr = String.join("','", appIdSet);
			if ( StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
				paramList.addAll(appIdSet);
			}
		}
		
  		Set<String> entityNumSet = req.getEntityNumSet();
  		if ( null != entityNumSet && !entityNumSet.isEmpty()) {
  			String entityNumSetStr = String.join("','", entityNumSet);
	  		if ( StringUtils.isNotEmpty(entityNumSetStr)) {
	  			sb.append(" and d.fentnum in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
	  			paramList.addAll(entityNumSet);
	  		}
  		}

  		Set<String> dimTypeSet = req.getDimTypeSet();
		if ( null != dimTypeSet && !dimTypeSet.isEmpty()) {
			String dimTypeSetStr = String.join("','", dimTypeSet);
			if ( StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and b.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
				paramList.addAll(dimTypeSet);
			}
		}
		
		Set<Long> dimIdSet = req.getDimIdSet();
		if ( null != dimIdSet && !dimIdSet.isEmpty()) {
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if ( StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and b.forgid in (").append(dimIdListStr).append(")");				
			}
		}
		
  		// A null map is replaced by a local one.
  		if ( null == entItemClassFieldMap) entItemClassFieldMap = new HashMap<String,Map<String,Set<String>>>(8);
  		Set<String> queriedEntNumSet = entItemClassFieldMap.keySet();
  		Sets.SetView<String> diff = null == entityNumSet ? null : Sets.difference(entityNumSet,queriedEntNumSet);
  		if (null != diff && !diff.isEmpty()) {
  			Map<String, Map<String, Set<String>>> aapendEntItemClassFieldMap = FormHelper.getEntityItemClassFieldMap(diff);
  			entItemClassFieldMap.putAll(aapendEntItemClassFieldMap);
  		}
  		
  		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.userBizComRoleFieldTypeFps",req,paramList,sb,entItemClassFieldMap);
	}


	@SuppressWarnings("unchecked")
	private static GetUserDimFieldPermResp wrapUserDimFieldPermResultWithFieldType(String algoKey,GetUserDimFieldPermReq req,List<Object> paramList,StringBuilder sb,  Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
		DataSet srcDs = null;
		DataSet ds = null;
		
		GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();
		try {
			Set<UserDimFieldPerm> udfpSet = null;
			UserDimFieldPerm one = null;
			
			Integer returnType = req.getReturnType();	//返回权限 1,全返
			if ( Objects.equals(1,returnType)) udfpSet = new HashSet<UserDimFieldPerm>(8);
			srcDs = DB.queryDataSet(algoKey,DBRoute.permission,sb.toString(),paramList.toArray((Object[])new Object[paramList.size()]));
			ds = srcDs.distinct();
			while (ds.hasNext()) {
				Row row = ds.next();
				
				String fappid = row.getString("fappid");
				String fentnum = row.getString("fentnum");
				String fcontrolfieldtype = row.getString("fcontrolfieldtype");	//字段类型
				// Rows without a field type, entity or app cannot be expanded and are skipped.
				if ( StringUtils.isEmpty(fcontrolfieldtype) || StringUtils.isEmpty(fentnum) || StringUtils.isEmpty(fappid)) continue;
				// Looks up the entity's field-type map the first time the entity appears; a null
				// lookup is not stored by computeIfAbsent, so that entity is looked up again on
				// its next row.
				Map<String, Set<String>> entityItemClassFieldMap = entItemClassFieldMap.computeIfAbsent(fentnum, k -> FormHelper.getEntityItemClassFieldMap(Collections.singleton(k)).get(k));
				// Skipped when the entity has no fields of the scheme's type.
				if ( null == entityItemClassFieldMap || entityItemClassFieldMap.isEmpty() || !entityItemClassFieldMap.containsKey(fcontrolfieldtype)) continue;
				
				Set<String> fieldNameSet = entityItemClassFieldMap.get(fcontrolfieldtype);
				// An empty field set yields nothing for this row.
				if ( CollectionUtils.isEmpty(fieldNameSet)) continue;
				
				Long fuserid = row.getLong("fuserid");
				String fdimtype =  row.getString("fdimtype");
				Long fdimid = row.getLong("fdimid");
				String fincludesub = row.getString("fincludesub");
				// Include-subordinate only when the flag is exactly "1".
				Boolean includeSub = (StringUtils.isNotEmpty(fincludesub) && Objects.equals("1",fincludesub)) ? Boolean.TRUE:Boolean.FALSE;
				String fcontrolmode = row.getString("fcontrolmode");	//操作权限
				
				// One permission per field of that type. Example: type T maps to {f1, f2}, so one
				// row yields two UserDimFieldPerm objects that differ only in field name.
				for (String fieldName : fieldNameSet) {
					
					if ( Objects.equals(1,returnType)) {
						one = new UserDimFieldPerm();
						one.setUserId(fuserid);
						one.setAppId(fappid);
						one.setEntityNumber(fentnum);
						one.setDimType(fdimtype);
						one.setDimId(fdimid);
						one.setIncludeSub(includeSub);
						one.setFieldName(fieldName);
						one.setControlMode(fcontrolmode);
						udfpSet.add(one);
					}
				}
			}
			// Other returnTypes leave the response's set unset.
			if ( Objects.equals(1,returnType)) {
				response.setUdfpSet(udfpSet);
			}
		}
		catch ( Exception e) {
			// Errors are logged, and the response is returned without a set.
			logger.error("PermRoleHelper.wrapUserDimFieldPermResultWithFieldType error",e);
		}
		finally {
			PermCommonUtil.closeDataSet(ds);
			PermCommonUtil.closeDataSet(srcDs);
		}
		return response;
	}
}
