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

public class PermRoleHelper {

	
	private static Log logger = LogFactory.getLog(PermRoleHelper.class);
	
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermRoleHelper_Pool", 1);
	
	private static ThreadPool fieldPermPool = ThreadPools.newFixedThreadPool("Perm_PermRoleHelper_FieldPermPool",4);

	
	/**
	 * 通过通用角色id，获取业务角色下的用户ids
	 */
	public static Set<Long> getBusiRoleUserIdsByCommRoleIds(Set<String> roleIdSet) {
		// Empty or null input returns a new empty set without querying.
		if (CollectionUtils.isEmpty(roleIdSet)) {
			return new HashSet<>(1);
		}
		Object[] roleIdParams = roleIdSet.toArray();
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fuserid");
		sb.append(" from t_perm_userbizrole a");
		sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
		sb.append(" where b.froleid in (").append(inPlaceholders(roleIdParams.length)).append(")");
		// A user holding several business roles linked to these roles is collected once by the
		// set.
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
		sb.append(" inner join t_sec_user c on c.fid = a.fuserid");
		sb.append(" where b.froleid in (").append(inPlaceholders(roleIdParams.length)).append(")");
		// Only users whose t_sec_user row has fenable = '1' are returned.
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
		if (CollectionUtils.isEmpty(roleIdSet)) {
			return new HashSet<>(1);
		}
		Map<String, Object> commParam = new HashMap<>(8);
		commParam.put("queryType", "getUserIdSet");
		commParam.put("roleIdList", new ArrayList<>(roleIdSet));
		commParam.put("selectTSecUserGroupStaff", "1");
		commParam.put("selectTPermRole", "1");
		// The returned map is expected to hold the ids as a Set<Long> under "userIdSet". The cast
		// below is unchecked.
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
	 * 根据通用角色id获取拥有该角色的启用用户id集合
	 */
	public static Set<Long> getEnableUserIds(Set<String> roleIdSet) {
		if (CollectionUtils.isEmpty(roleIdSet)) {
			return new HashSet<>(1);
		}
		Map<String, Object> commParam = new HashMap<>(8);
		commParam.put("queryType", "getUserIdSet");
		commParam.put("roleIdList", new ArrayList<>(roleIdSet));
		commParam.put("userEnable", "1");
		commParam.put("selectTSecUserGroupStaff", "1");
		commParam.put("selectTPermRole", "1");
		commParam.put("selectTSecUser", "1");
		// Same query as getUserIds, with userEnable and selectTSecUser added so that only enabled
		// users are kept.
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
		if(StringUtils.isEmpty(roleId)) {
			return new ArrayList<>(1);
		}
		try {
			Map<String, Set<Long>> roleUserIdSetMap = getRoleUserIdSetMap(Collections.singleton(roleId));
			// userIdSet is null when the role has no members through any of the four sources.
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
		if(null == roleIdSet || roleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// Four sources (direct user role, user group role, personal business role, group business
		// role) are merged into one set per role, so a user reached by several paths appears once.
		// A role with no members gets no key.
		final Map<String, Set<Long>> map = new HashMap<>(roleIdSet.size());
		final Object[] roleIdParams = roleIdSet.toArray();
		String roleIdsStr = inPlaceholders(roleIdParams.length);
		StringBuilder sb = new StringBuilder();
		// 用户角色
		sb.append("select distinct froleid, fuserid");
		sb.append(" from t_perm_userrole where froleid in (").append(roleIdsStr).append(")");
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
		if(CollectionUtils.isEmpty(roleIdList)) {
			return new HashMap<>(1);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid, a.fnumber, a.fname aName, b.fname bName, a.fissystem ");
		sb.append(" from t_perm_role a");
		sb.append(" left join t_perm_role_l b on a.fid = b.fid and b.flocaleid=?");
		sb.append(" where a.fid in (").append(inPlaceholders(roleIdList.size())).append(")");
		// langStr must be the first parameter because its "?" in the join comes before the IN
		// placeholders.
		Object[] params = new Object[roleIdList.size() + 1];
		params[0] = langStr;
		for (int i = 0; i < roleIdList.size(); i++) {
			params[i + 1] = roleIdList.get(i);
		}
		return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<String, Map<String, Object>>>() {
			@Override
			public Map<String, Map<String, Object>> handle(ResultSet rs) throws Exception {
				// Ids with no t_perm_role row get no entry in the result.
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
					// Falls back to the base-table name when no localized name exists for langStr.
					map.put("fname", StringUtils.isEmpty(bName)?aName:bName);
					// Any fissystem value other than "1", including null, becomes false.
					map.put("fissystem", "1".equals(fissystem)?true:false);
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
		// Counts only direct rows in t_perm_userrole, not members reached through user groups or
		// business roles, and without distinct.
		String sql = "select count(*) num from t_perm_userrole where froleid = ? ";
		Object[] params = new Object[] {roleId};
		return DB.query(DBRoute.base, sql, params, new ResultSetHandler<Long>() {
			@Override
			public Long handle(ResultSet rs) throws Exception {
				if(rs.next()) {
					return rs.getLong("num");
				}
				return 0L;
			}
		});
	}
	
	//获取角色适用范围
    public static Map<String, Set<String>> getCommRoleAppEntSetMap(Set<String> roleIdSet) {
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashMap<>(1);
        }
        Object[] roleIdParams = roleIdSet.toArray();
        StringBuilder rolepermdetailSb = new StringBuilder();
        // The result is keyed by app, so entities from all the given roles are merged under each
        // app id.
        rolepermdetailSb.append("select distinct fbizappid, fentitytypeid from t_perm_rolepermdetial where froleid in (").append(inPlaceholders(roleIdParams.length)).append(") ");
        return DB.query(DBRoute.base, rolepermdetailSb.toString(), roleIdParams, new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                final Map<String, Set<String>> appEntity = new HashMap<>();
                while (rs.next()) {
                   String appId = rs.getString("fbizappid");
                   String entityNum = rs.getString("fentitytypeid");
                   appEntity.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
                }
                return appEntity;
            }
        });
    }

	public static Map<Object, DynamicObject> getRoleDynMap(Set<String> roleIdSet) {
		// 根据角色id从缓存或数据库中获取角色实体map
		try {
			// A null roleIdSet throws here; the catch below logs it and returns an empty map, as
			// it does for any batch failure.
			final int size = roleIdSet.size();
			final int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
			final CountDownLatch countDownLatch = new CountDownLatch(m);
			final List<Future<Map<Object, DynamicObject>>> futureList = new LinkedList<>();
			final List<String> idList = new ArrayList<>(roleIdSet);
			// Splits the ids into m lists so each task loads one batch; the pool has a single
			// thread, so the batches run one after another.
			final List<List<String>> listAvg = ListUtil.averageAssign(idList, m);
			for(int i=0;i<listAvg.size();i++) {
				final List<String> idSchemes = listAvg.get(i);
				final Future<Map<Object, DynamicObject>> oneList = pool.submit(new Callable<Map<Object, DynamicObject>>() {
					@Override
					public Map<Object, DynamicObject> call() throws Exception {
						try {
							QFilter uFilter = new QFilter("id", "in", idSchemes);
							return BusinessDataServiceHelper.loadFromCache("perm_role","name, number",new QFilter[] {uFilter});
						} catch (Exception e) {
							logger.error("UserHelper.getUserDynMap.call error.", e);
							throw new KDBizException(new ErrorCode("0","UserHelper.getUserDynMap.call error."));
						} finally {
							// Counting down in finally lets await() return even when a batch
							// throws. The failure then surfaces from get() below and the whole
							// call falls back to an empty map.
							if(null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
					}
				});
				futureList.add(oneList);
			}
			countDownLatch.await();
			// Entries from all batches are merged into one map; a failed batch never yields a
			// partial result.
			final Map<Object, DynamicObject> map = new HashMap<>(size);
			for(Future<Map<Object, DynamicObject>> listFuture:futureList) {
				final Map<Object, DynamicObject> part = listFuture.get();
				map.putAll(part);
			}
			return map;
		} catch (Exception e) {
			logger.error("UserHelper.getUserDynMap error", e);
		}
		return new HashMap<>(1);
	}

	/**
	 * Builds the comma-separated "?" list for an IN clause, e.g. 3 gives "?,?,?". A count of 0
	 * gives "in ()", so callers return early on empty input.
	 */
	private static String inPlaceholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}
	
}
