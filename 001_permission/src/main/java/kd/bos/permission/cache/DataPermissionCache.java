/*
 * Resolves which data-permission rules apply to a user for a business entity and app. The rules
 * come from the user directly, from roles, from user groups and from business roles, and
 * intermediate results are cached through CacheMrg under string keys built by the key helpers.
 * getDataRule reads a two-level cache: an object key maps to data-permission ids, and each id plus
 * app and entity maps to a rule JSON string; a miss at either level is loaded from the database.
 * getDataPermWithOrg and getDataPermWithoutOrg delegate to DataRuleCache unless
 * PermCommonUtil.hasEnableOldDataRule is true, in which case they gather rules with the private
 * loaders, cache them and turn them into a QFilter. The remove methods clear cache entries so that
 * later reads query the permission tables again.
 */
package kd.bos.permission.cache;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.model.PermBizRoleOrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * All members are static and the class holds no state of its own; cached values live in CacheMrg
 * and are reused until a remove method clears them.
 */
public class DataPermissionCache {

	private static Log logger = LogFactory.getLog(DataPermissionCache.class);
	/**
	 * Used both as the field name read back and as the select alias, so a projection like
	 * "entitytypelist.rule rule" can be read with getString(PROP_RULE).
	 */
	private static final String PROP_RULE = "rule";
	/**
	 * Passed to ResManager.loadKDString as the resource system type for the localized log-message
	 * prefixes.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-cache";

	/**
	 * 构建数据权限对象的缓存键
	 *
	 * @param objectId
	 * @param objectType
	 * @param orgId
	 * @return "${objectId}_${objectType}_${orgId}"
	 */
	private static String buildKey(String objectId, String objectType, Long orgId) {
		// Example: objectId "1001", objectType "0", orgId 5 gives "1001_0_5"; a null orgId is
		// formatted as the text "null".
		String key = String.format("%s_%s_%s", objectId, objectType, orgId);
		return key;
	}

	/**
	 * 带有权限组织范围的数据规则缓存
	 * 
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @return "dataPermWithOrg_${userId}_${appId}_${entityNum}"
	 */
	private static String buildKeyWithOrg(Long userId, String appId, String entityNum) {
		// Example: user 7, app "fi", entity "bd_x" gives "dataPermWithOrg_7_fi_bd_x"; a null appId
		// is formatted as "null".
		String key = String.format("dataPermWithOrg_%s_%s_%s", userId, appId, entityNum);
		return key;
	}

	/**
	 * 不带权限组织范围的数据规则缓存
	 * 
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @param orgIds
	 * @return "dataPermWithoutOrg_${userId}_${appId}_${entityNum}_${orgIds}"
	 */
	private static String buildKeyWithoutOrg(Long userId, String appId, String entityNum, List<Long> orgIds) {
		// A null or empty org list falls back to the three-part key, so both cases share one cache
		// entry.
		if (orgIds == null || orgIds.size() == 0) {
			return buildKeyWithoutOrg(userId, appId, entityNum);
		}
		// Arrays.toString yields text like "[1, 2]", so the key depends on list order: [1, 2] and
		// [2, 1] are cached as separate entries.
		String key = String.format("dataPermWithoutOrg_%s_%s_%s_%s", userId, appId, entityNum,
				Arrays.toString(orgIds.toArray()));
		return key;
	}

	/**
	 * 不带权限组织范围的数据规则缓存
	 *
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @return "dataPermWithoutOrg_${userId}_${appId}_${entityNum}"
	 */
	private static String buildKeyWithoutOrg(Long userId, String appId, String entityNum) {
		// The list overload appends a fourth segment after this same prefix.
		String key = String.format("dataPermWithoutOrg_%s_%s_%s", userId, appId, entityNum);
		return key;
	}

	/**
	 * Never returns null: a missing id list, no matching rules, or rules with empty JSON all end
	 * in a fresh empty list.
	 */
	public static List<DataRule> getDataRule(String objectId, String objectType, Long orgId, String appId,
			String entityNum) {
		String type = CacheMrg.getType4DataPermObj();
		String key = buildKey(objectId, objectType, orgId);
		List<String> dataPermIdList = null;
		String value;

		// A cached value reported as loaded but not data leaves dataPermIdList null, which means
		// "known to have no ids", so the database is not queried again.
		value = CacheMrg.getCache(type, key);
		if (CacheMrg.isLoaded(value)) {
			if (CacheMrg.isData(value)) {
				dataPermIdList = PermCommonUtil.str2List(value);
			}
		} else {
			// On a miss, loadCache queries the database and writes the cache before returning.
			dataPermIdList = loadCache(type, key, objectId, objectType, orgId);
		}

		List<DataRule> ruleList = null;
		if (dataPermIdList != null) {
			ruleList = loadDataPermCache(dataPermIdList, appId, entityNum);
		}

		if (ruleList == null || ruleList.size() == 0) {
			return new ArrayList<>();
		}

		return ruleList;
	}

	/**
	 * objectType "0" selects the user path, which also filters by orgId; any other value is
	 * treated as a role id and orgId is ignored. objectType must not be null, since equals is
	 * called on it.
	 */
	private static List<String> loadCache(String type, String key, String objectId, String objectType, Long orgId) {
		String sql = null;
		SqlParameter[] params = null;

		if (objectType.equals("0")) {
			sql = "select distinct t1.FDATAPERMID from T_PERM_USERDATAPERM t1 "
					+ "inner join T_PERM_DATAPERM t2 on t1.FDATAPERMID = t2.FID " + "where t1.FUSERID = ? and t1.FORGID = ? ";

			params = new SqlParameter[2];
			// A user id is parsed as a long, so a non-numeric objectId throws
			// NumberFormatException; role ids are bound as VARCHAR below.
			params[0] = new SqlParameter(":FUSERID", Types.BIGINT, Long.parseLong(objectId));
			params[1] = new SqlParameter(":FORGID", Types.BIGINT, orgId);
		} else {
			sql = "select distinct t1.FDATAPERMID from T_PERM_ROLEDATAPERM t1 "
					+ "inner join T_PERM_DATAPERM t2 on t1.FDATAPERMID = t2.FID " + "where t1.FROLEID = ?  ";
			params = new SqlParameter[1];
			params[0] = new SqlParameter(":FROLEID", Types.VARCHAR, objectId);
		}

		// distinct collapses repeated assignments of one data permission, and the inner join drops
		// ids with no row in T_PERM_DATAPERM.
		List<String> dataPermIdList = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> retList = new ArrayList<String>();
				while (rs.next()) {
					retList.add(rs.getString("FDATAPERMID"));
				}
				return retList;
			}
		});

		// A non-empty list is stored as one string via list2Str; an empty result is only marked
		// loaded, so the next getDataRule returns an empty list without a query.
		if (dataPermIdList != null && dataPermIdList.size() > 0) {
			CacheMrg.putCache(type, key, PermCommonUtil.list2Str(dataPermIdList));
		} else {
			CacheMrg.loaded(type, key);
		}

		return dataPermIdList;
	}

	/**
	 * Output order follows dataPermIdList; ids that have no rule for this app and entity are
	 * dropped instead of being added as null.
	 */
	private static List<DataRule> loadDataPermCache(List<String> dataPermIdList, String appId, String entityNum) {
		List<DataRule> ruleList = new ArrayList<>();
		for (String dataPermId : dataPermIdList) {
			DataRule dataRule = null;

			String type = CacheMrg.getType4DataPerm();
			// The "id_app_entity" layout must match reLoadDataPermCache and the "id_" prefix used
			// by removeDataPermCache.
			String key = dataPermId + "_" + appId + "_" + entityNum;
			String value = CacheMrg.getCache(type, key);

			if (CacheMrg.isLoaded(value)) {
				if (CacheMrg.isData(value)) {
					dataRule = new DataRule();
					dataRule.setId(dataPermId);
					dataRule.setFilterConditionJson(value);
				}
			} else {
				dataRule = reLoadDataPermCache(dataPermId, appId, entityNum);
			}

			if (dataRule != null) {
				ruleList.add(dataRule);
			}
		}
		return ruleList;
	}

	/**
	 * Reads only the first matching FRULE row; if several entry rows match the same id, entity and
	 * app, the rest are ignored.
	 */
	private static DataRule reLoadDataPermCache(String dataPermId, String appId, String entityNum) {

		String type = CacheMrg.getType4DataPerm();

		StringBuilder sbSql = new StringBuilder(); // 拼sql
		sbSql.append("select t1.FRULE from T_PERM_DATAPERMENTRY t1 ")
				.append(" where t1.FID = ? and t1.FENTITYTYPEID = ? ")
				.append(" and t1.FBIZAPPID = ? ");
		String sql = sbSql.toString();
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(":FID", Types.VARCHAR, dataPermId);
		params[1] = new SqlParameter(":FENTITYTYPEID", Types.VARCHAR, entityNum);
		params[2] = new SqlParameter(":FBIZAPPID", Types.VARCHAR, appId);

		String ruleJson = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				String result = null;
				if (rs.next()) {
					result = rs.getString("FRULE");
				}
				return result;
			}
		});

		DataRule dataRule = null;
		String key = dataPermId + "_" + appId + "_" + entityNum;
		// A null or empty rule is recorded with CacheMrg.loaded, so an absent rule is also cached
		// and not re-queried on each call.
		if (StringUtils.isNotEmpty(ruleJson)) {
			dataRule = new DataRule();
			dataRule.setId(dataPermId);
			dataRule.setFilterConditionJson(ruleJson);

			CacheMrg.putCache(type, key, ruleJson);
		} else {
			CacheMrg.loaded(type, key);
		}

		return dataRule;
	}

	/**
	 * The arguments must equal those given to getDataRule, because the same buildKey format is
	 * used to find the entry.
	 */
	public static void removeUserRoleCache(String objectId, String objectType, Long orgId) {
		String type = CacheMrg.getType4DataPermObj();
		String key = buildKey(objectId, objectType, orgId);
		CacheMrg.clearCache(type, key);
	}

	/**
	 * The trailing underscore limits the prefix match: clearing id "12" removes "12_fi_x" and
	 * every other app/entity entry for 12, but not "123_fi_x".
	 */
	public static void removeDataPermCache(String dataPermId) {
		String type = CacheMrg.getType4DataPerm();
		CacheMrg.clearCacheByPrekey(type, dataPermId + "_");
	}

	/**
	 * Clears whole cache types, including the object type that also holds the dataPermWithOrg and
	 * dataPermWithoutOrg entries used by the old-rule path.
	 */
	public static void removeAllCache() {
		CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
		CacheMrg.clearCache(CacheMrg.getType4DataPerm());

		CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
		CacheMrg.clearCache(CacheMrg.getType4DataRule());
		CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
	}

	/**
	 * 加载某个用户某个业务实体的数据权限，带有维度控制
	 *
	 * @param pUserId
	 * @param pAppId
	 * @param pEntityNum
	 * @return
	 */
	private static DataRuleResult loadDataPermWithOrgs(long pUserId, String pAppId, String pEntityNum) {

		// Collects one single result per matching direct user data permission (added inside
		// loadUserDataPermWithDimObj) and one per role that has a rule for the entity.
		DataRuleResult drr = new DataRuleResult(); // 保存查询到的数据权限及组织

		// 根据实体编码，获取需要从业务组织表上取和从行政组织上面取的维度类型
		String dimTypeNum = PermCommonUtil.getDimTypeNumByEntityNum(pEntityNum);
		// Only indexes 0 and 1 are read, so getSuitableDimType must return at least two dimension
		// types.
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypeNum);
		List<String> dimTypes = new ArrayList<>();
		dimTypes.add(suitableDimType[0]);
		dimTypes.add(suitableDimType[1]);

		// 获取检查权限的组织属性
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(pEntityNum);
		// An empty check-permission org key turns dimension control off; otherwise the flag keeps
		// whatever default DataRuleResult has.
		String checkPermOrgKey = PermCommonUtil.getCheckPermOrg(dataEntityType);
		if (StringUtils.isEmpty(checkPermOrgKey)) {
			// 表示不需要进行维度控制
			drr.setNeedDimCtrl(false);
		}

		// 角色 --> 所在组织的 map
		Map<String, Set<Long>> roleOrgMap = new HashMap<>();
		// 待查询的角色ID，不为null。
		Set<String> forQueryRoleIds = new HashSet<>();
		// 组织 --> 是否包含子组织
		Map<Long, Boolean> userRoleInculueSubMap = new HashMap<>();

		// 从通用角色部分获取组织
		getCurUserRoleByCommRole(pUserId, dimTypes, roleOrgMap, forQueryRoleIds, userRoleInculueSubMap);
		// 从业务角色部分获取
		getCurUserRoleByBizRole(pUserId, suitableDimType, roleOrgMap, forQueryRoleIds, userRoleInculueSubMap);

		// ---------------------------数据权限部分--------------------------
		// 用户-数据-组织
		DynamicObjectCollection userDataPermDoc = loadUserDataPermWithDimObj(pUserId, pAppId, pEntityNum, drr);

		// 用户数据权限表为空，且登录用户没有角色的情况下，直接返回
		if (CollectionUtils.isEmpty(userDataPermDoc) && CollectionUtils.isEmpty(forQueryRoleIds)) {
			// null is returned only when the user has neither direct data-permission rows nor any
			// role; getDataPermWithOrg then caches a loaded marker and returns no filter.
			return null;
		}
		// 登录用户没有角色的情况下，直接返回
		if (CollectionUtils.isEmpty(forQueryRoleIds)) {
			// No roles but direct rows: drr already holds the user-level results added by
			// loadUserDataPermWithDimObj.
			return drr;
		}

		// 查询角色的数据权限信息；角色的数据权限为空，则认为该角色没有配置数据权限
		DynamicObjectCollection roleDataPermDoc = getCurUserRoleDataPerm(pAppId, pEntityNum, forQueryRoleIds);
		// Roles exist but none has a rule for this entity, so only user-level results are
		// returned.
		if (null == roleDataPermDoc || roleDataPermDoc.isEmpty()) {
			return drr;
		}

		// 角色的数据权限，角色 --> 数据权限
		Map<String, String> roleRuleMap = new HashMap<>();
		// Keyed by role id, so if one role has several matching rule rows, the last row read
		// overwrites the earlier ones.
		for (DynamicObject dObj : roleDataPermDoc) {
			String roleId = dObj.getString("role");
			String ruleJson = dObj.getString(PROP_RULE);

			roleRuleMap.put(roleId, ruleJson);
		}

		// 遍历每一个角色对应的数据权限规则，按照组织分解到具体的每个组织
		for (Map.Entry<String, Set<Long>> entry : roleOrgMap.entrySet()) {
			// Every role in forQueryRoleIds was also put into roleOrgMap, so iterating roleOrgMap
			// covers all queried roles.
			String roleId = entry.getKey();

			String ruleJson = roleRuleMap.get(roleId);
			// Roles without a rule for this entity contribute nothing, even though their orgs were
			// collected.
			if (StringUtils.isEmpty(ruleJson)) {
				continue;
			}

			DataRuleSingleResult drsr = new DataRuleSingleResult();
			drsr.setFilterJson(ruleJson);

			// 维度对象包含子组织Map
			Map<Long, Boolean> dimObjIncludeSubInfo = new HashMap<>();
			Set<Long> dimObjIdsSet = entry.getValue();
			// The include-sub flag is looked up per org, not per role. Example: role A at org 5
			// without sub and role B at org 5 with sub both get org 5 mapped to true, because the
			// merged flag for org 5 is true.
			for (Long dimObjId : dimObjIdsSet) {
				// 子组织标识
				Boolean includeSub = userRoleInculueSubMap.get(dimObjId);
				// An org with no merged flag defaults to false, meaning the rule applies to that
				// org only and not to its children.
				if (null == includeSub) {
					// 当前组织不包含子组织
					dimObjIncludeSubInfo.put(dimObjId, false);
				} else {
					dimObjIncludeSubInfo.put(dimObjId, includeSub);
				}
			}
			drsr.setDimObjIncludeSubInfo(dimObjIncludeSubInfo);

			drr.getSingleResultList().add(drsr);
		}

		return drr;
	}

	/**
	 * 获取当前用户通过角色获取的数据权限信息
	 *
	 * @param pAppId
	 * @param pEntityNum
	 * @param forQueryRoleIds
	 * @return
	 */
	private static DynamicObjectCollection getCurUserRoleDataPerm(String pAppId, String pEntityNum,
			Set<String> forQueryRoleIds) {
		// 查询角色对应的数据权限规则，角色 --> 数据权限
		StringBuilder selectedFields = new StringBuilder("id").append(",").append("role").append(",")
				.append("datapermid.entitytypelist." + PROP_RULE).append(" ")
				.append(PROP_RULE);

		// The rule is selected through the role's data permission and aliased as PROP_RULE, so the
		// caller reads it with getString(PROP_RULE).
		List<QFilter> filterList = new ArrayList<>();
		filterList.add(new QFilter("datapermid.entitytypelist.entitytype", "=", pEntityNum));
		filterList.add(new QFilter("role", "in", forQueryRoleIds));

		// With an empty appId no app condition is added, so rules from any app for this entity are
		// returned.
		if (StringUtils.isNotEmpty(pAppId)) {
			filterList.add(new QFilter("datapermid.entitytypelist.bizapp", "=", pAppId));
		}

		DynamicObjectCollection roleDataPermDoc = QueryServiceHelper.query("perm_roledataperm",
				selectedFields.toString(), filterList.toArray(new QFilter[0]));
		return roleDataPermDoc;
	}

	/**
	 * 获取用户（含所在用户组）的通用角色及其组织
	 * 
	 * @param pUserId
	 * @param dimTypes
	 * @param roleOrgMap
	 * @param forQueryRoleIds
	 * @param userRoleInculueSubMap 登录用户的 组织--> 是否包含子组织
	 */
	private static void getCurUserRoleByCommRole(long pUserId, List<String> dimTypes, Map<String, Set<Long>> roleOrgMap,
			Set<String> forQueryRoleIds, Map<Long, Boolean> userRoleInculueSubMap) {
		// ---------------------------通用角色部分--------------------------
		StringBuilder selectedFields = new StringBuilder("id").append(",").append("org").append(",")
				.append("role").append(",").append("includesuborg");
		// 查询 用户-角色
		DynamicObjectCollection roleDoc = QueryServiceHelper.query("perm_userrole", selectedFields.toString(),
				new QFilter[] { new QFilter("user", "=", pUserId),
						new QFilter("dimtype", "in", dimTypes),
						new QFilter("role.enable", "=", "1") });
		// 获取用户组的ID信息
		DynamicObject[] col = BusinessDataServiceHelper.load("bos_usergroupstaff", "usergroup",
				new QFilter[] { new QFilter("user", "=", pUserId) });
		// The enabled common roles assigned directly to the user for the suitable dimension types
		// were queried above; group memberships are loaded here so the groups' roles can be
		// appended.
		List<Long> usrGrpList = new ArrayList<>(col.length);
		for (DynamicObject dynamicObject : col) {
			DynamicObject userGroup = dynamicObject.getDynamicObject("usergroup");
			if (null != userGroup) {
				// Membership rows whose usergroup reference is null are skipped.
				usrGrpList.add(userGroup.getLong("id"));
			}
		}

		// Skipping the group query when there are no groups avoids an "in" filter over an empty
		// list.
		if (!usrGrpList.isEmpty()) {
			// The aliases "dimid org" and "includesub includesuborg" give group rows the same
			// field names as direct user-role rows, so the merged collection is read in one loop.
			DynamicObjectCollection usrGrpRoleDoc = QueryServiceHelper.query("perm_usrgrprole",
					"dimid org,role,includesub includesuborg",
					new QFilter[] { new QFilter("usrgrpid", "in", usrGrpList),
							new QFilter("dimtype", "in", dimTypes),
							new QFilter("role.enable", "=", "1") });
			// 合并到角色集合中
			roleDoc.addAll(usrGrpRoleDoc);
		}

		for (DynamicObject roleDObj : roleDoc) {
			Long orgId = roleDObj.getLong("org");
			String roleId = roleDObj.getString("role");
			boolean includeSub = roleDObj.getBoolean("includesuborg");

			// 合并子组织
			Boolean preIncludeSub = userRoleInculueSubMap.get(orgId);
			// Merge rule: true is never replaced, while an absent or false flag takes the new
			// value. Example: rows for org 5 with false, true, false leave org 5 mapped to true.
			if (null == preIncludeSub) {
				userRoleInculueSubMap.put(orgId, includeSub);
			} else if (Boolean.FALSE.equals(preIncludeSub)) {
				userRoleInculueSubMap.put(orgId, includeSub);
			}

			forQueryRoleIds.add(roleId);
			// A role assigned at several orgs keeps all of them in its set.
			roleOrgMap.computeIfAbsent(roleId, k -> new HashSet<>()).add(orgId);
		}
	}

	/**
	 * 通过用户（含所在用户组）的业务角色获取通用角色及其组织
	 *
	 * @param pUserId
	 * @param suitableDimType
	 * @param roleOrgMap
	 * @param forQueryRoleIds
	 * @param userRoleInculueSubMap 登录用户的 组织--> 是否包含子组织
	 */
	private static void getCurUserRoleByBizRole(long pUserId, String[] suitableDimType,
			Map<String, Set<Long>> roleOrgMap, Set<String> forQueryRoleIds, Map<Long, Boolean> userRoleInculueSubMap) {
		// 获取登录用户对应的业务角色列表
		Map<Long, List<PermBizRoleOrg>> busiRoleMap = new HashMap<>(640);
		// Business role id to its org rows, and the set of ids later joined into the common-role
		// query.
		Set<Long> busiRoleIdSet = new HashSet<>(640);

		// 查询用户-业务角色-组织-下属组织
		final StringBuilder sql_1 = new StringBuilder()
				.append("select a.fid, a.forgid, a.fisincludesuborg, a.fdimtype from t_perm_bizroleorg a ")
				.append(" inner join t_perm_userbizrole b on a.fid = b.fbizroleid ")
				.append(" where b.fuserid = ? ");
		// When validity time is enabled, only assignments whose start/end window contains the
		// current time are kept; a null start or end counts as open on that side. The group query
		// below applies no such window.
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		if (enableValidateTime) {
			sql_1.append(" AND ( NOW() BETWEEN b.fstarttime AND b.fendtime OR (b.fstarttime IS NULL AND b.fendtime IS NULL)")
					.append(" OR ( now() >= b.fstarttime AND b.fendtime IS NULL) OR (b.fstarttime IS NULL AND now() <=  b.fendtime )").append(')');
		}
		final Object[] params_1 = new Object[] { pUserId };
		DB.query(DBRoute.permission, sql_1.toString(), params_1, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String dimtype = rs.getString("fdimtype");
					// Rows with an empty dimension type or one that is neither of the two suitable
					// types are skipped.
					if (StringUtils.isEmpty(dimtype) ||
							(!suitableDimType[0].equals(dimtype) && !suitableDimType[1].equals(dimtype))) {
						continue;
					}

					Long busiRoleId = rs.getLong("fid");
					Long orgId = rs.getLong("forgid");
					boolean includeSub = rs.getBoolean("fisincludesuborg");

					PermBizRoleOrg permBizRoleOrg = new PermBizRoleOrg(busiRoleId, orgId, includeSub, dimtype);
					// A business role may have several org rows, so each id maps to a list.
					busiRoleMap.computeIfAbsent(busiRoleId, k -> new LinkedList<>()).add(permBizRoleOrg);

					busiRoleIdSet.add(busiRoleId);
				}
				return null;
			}
		});

		// 用户-用户组-业务角色
		final StringBuilder sql = new StringBuilder(
				"select ugb.fbizroleid,bo.forgid,bo.fisincludesuborg,bo.fdimtype ")
						.append(" from t_sec_usergroupstaff ugs ")
						.append(" join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid=ugb.fusrgrpid) ")
						.append(" join t_perm_bizroleorg bo on (bo.fid = ugb.fbizroleid) ")
						.append(" where ugs.fuserid =? ");
		final Object[] params = new Object[] { pUserId };
		DB.query(DBRoute.permission, sql.toString(), params, rs -> {
			while (rs.next()) {
				String dimtype = rs.getString("fdimtype");
				if (StringUtils.isEmpty(dimtype) ||
						(!suitableDimType[0].equals(dimtype) && !suitableDimType[1].equals(dimtype))) {
					continue;
				}

				// Group-derived rows are merged into the same map and set as direct ones, so a
				// business role reached both ways holds duplicate org rows.
				Long busiRoleId = rs.getLong("fbizroleid");
				Long orgId = rs.getLong("forgid");
				boolean includeSub = rs.getBoolean("fisincludesuborg");

				PermBizRoleOrg permBizRoleOrg = new PermBizRoleOrg(busiRoleId, orgId, includeSub, dimtype);
				busiRoleMap.computeIfAbsent(busiRoleId, k -> new LinkedList<>()).add(permBizRoleOrg);

				busiRoleIdSet.add(busiRoleId);
			}
			return null;
		});

		// Returning early avoids building an empty "in()" clause for the common-role query.
		if (CollectionUtils.isEmpty(busiRoleMap)) {
			return;
		}

		// 查询业务角色-通用角色
		String busiRoleIds = busiRoleIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
		// The ids come from getLong, so the joined text holds only digits and commas, e.g. "9,12";
		// only enabled common roles are joined.
		StringBuilder sql_2 = new StringBuilder()
				.append("select pbc.fid, pbc.froleid from  t_perm_bizrolecomrole  pbc ")
				.append(" INNER JOIN t_perm_role r ON r.fid=pbc.froleid ")
				.append(" where pbc.fid in(").append(busiRoleIds).append(") AND r.fenable='1' ");
		DB.query(DBRoute.permission, sql_2.toString(), null, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					Long busiRoleId = rs.getLong("fid");
					// Rows whose business role has no org list are skipped.
					List<PermBizRoleOrg> permBizRoleOrgs = busiRoleMap.get(busiRoleId);
					if (null == permBizRoleOrgs || 0 == permBizRoleOrgs.size()) {
						// 业务角色无对应组织
						continue;
					}

					// Every common role linked to a business role receives all of that business
					// role's orgs. Example: business role 9 with orgs 1 and 2 linked to roles A
					// and B gives A to {1, 2} and B to {1, 2}.
					for (PermBizRoleOrg bizRoleOrg : permBizRoleOrgs) {
						Long orgId = bizRoleOrg.getOrgId();
						Boolean includeSub = bizRoleOrg.getIncludeSub();
						// 合并子组织
						Boolean preIncludeSub = userRoleInculueSubMap.get(orgId);
						// Same merge rule as for common roles: once an org is flagged true it
						// stays true.
						if (null == preIncludeSub) {
							userRoleInculueSubMap.put(orgId, includeSub);
						} else if (Boolean.FALSE.equals(preIncludeSub)) {
							userRoleInculueSubMap.put(orgId, includeSub);
						}

						String roleId = rs.getString("froleid");
						forQueryRoleIds.add(roleId);
						roleOrgMap.computeIfAbsent(roleId, k -> new HashSet<>()).add(orgId);
					}
				}
				return null;
			}

		});
	}

	/**
	 * 加载某个用户 某个维度对象(比如组织)下面的某个业务实体的数据权限
	 * 
	 * @param pUserId
	 * @param pAppId
	 * @param pEntityNum
	 * @param drr        保存查询到的数据规则结果
	 * @return
	 */
	private static DynamicObjectCollection loadUserDataPermWithDimObj(long pUserId, String pAppId, String pEntityNum,
			DataRuleResult drr) {

		// 根据实体编码，获取需要从业务组织表上取和从行政组织上面取的维度类型
		String dimTypeNum = PermCommonUtil.getDimTypeNumByEntityNum(pEntityNum);
		// The dimension types are recomputed from the entity, so callers need not pass them.
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypeNum);
		List<String> dimTypes = new ArrayList<>();
		dimTypes.add(suitableDimType[0]);
		dimTypes.add(suitableDimType[1]);

		// 用户 -->数据权限 --> 组织
		Map<String, Set<Long>> userDataPermOrgMap = new HashMap<>(16);
		// 查询当前实体对应的数据权限的相关信息
		StringBuilder selectedFields = new StringBuilder("id").append(",").append("org").append(",").append("dataperm");
		// Not filtered by entity here; the entity and app conditions are applied later on
		// perm_dataperm.
		DynamicObjectCollection userDataPermDoc = QueryServiceHelper.query("perm_userdataperm",
				selectedFields.toString(),
				new QFilter[] { new QFilter("user", "=", pUserId),
						new QFilter("dimtype", "in", dimTypes) });

		Set<String> userDataPermIds = new HashSet<>();
		// 用户的数据权限中包含的子组织信息
		Map<Object, Boolean> userDataPermIncludeSubInfo = new HashMap<>();

		// With no direct rows, drr is left unchanged and the empty collection is returned.
		if (!CollectionUtils.isEmpty(userDataPermDoc)) {

			// 查询用户权限中各组织是否包含子组织
			DynamicObjectCollection userPermDoc = QueryServiceHelper.query("perm_userperm",
					new StringBuilder("org").append(",").append("includesuborg").toString(),
					new QFilter[] { new QFilter("user", "=", pUserId),
							new QFilter("dimtype", "in", dimTypes) });
			// Include-sub flags come from perm_userperm by org; if several rows share an org, the
			// last one read wins.
			if (!CollectionUtils.isEmpty(userPermDoc)) {
				for (DynamicObject dObj : userPermDoc) {
					Long orgId = dObj.getLong("org");
					boolean isIncludeSub = dObj.getBoolean("includesuborg");

					userDataPermIncludeSubInfo.put(orgId, isIncludeSub);
				}
			}

			for (DynamicObject dObj : userDataPermDoc) {
				String dataPermId = dObj.getString("dataperm");
				Long orgId = dObj.getLong("org");

				userDataPermIds.add(dataPermId);
				// If one data permission is assigned at several orgs, every org is kept for it,
				// so the result carries all orgs of the permission.
				userDataPermOrgMap.computeIfAbsent(dataPermId, k -> new HashSet<>()).add(orgId);
			}

			// Skipped if no direct row had a data permission id.
			if (!userDataPermIds.isEmpty()) {
				// 根据策略信息的ID以及实体去查询规则信息
				selectedFields = new StringBuilder("id").append(",")
						.append("entitytypelist.id").append(",")
						.append("entitytypelist." + PROP_RULE).append(" ")
						.append(PROP_RULE);

				List<QFilter> filterList = new ArrayList<>();
				filterList.add(new QFilter("entitytypelist.entitytype", "=", pEntityNum));
				filterList.add(new QFilter("id", "in", userDataPermIds));
				// As in the role query, an empty appId matches any app.
				if (StringUtils.isNotEmpty(pAppId)) {
					filterList.add(new QFilter("entitytypelist.bizapp", "=", pAppId));
				}
				DynamicObjectCollection dataPermDoc = QueryServiceHelper.query("perm_dataperm",
						selectedFields.toString(), filterList.toArray(new QFilter[0]));

				if (dataPermDoc != null && !dataPermDoc.isEmpty()) {
					// One single result per returned row; a data permission with several matching
					// entity entries yields several results with the same org map.
					for (int i = 0, size = dataPermDoc.size(); i < size; i++) {
						DynamicObject dObj = (DynamicObject) dataPermDoc.get(i);
						String ruleJson = dObj.getString(PROP_RULE);
						String dataPermId = dObj.getString("id");
						DataRuleSingleResult drsr = new DataRuleSingleResult();
						drsr.setFilterJson(ruleJson);

						Map<Long, Boolean> dimObjIncludeSubInfo = new HashMap<>();
						// The result query filtered on ids taken from userDataPermIds, each of
						// which has an org set in userDataPermOrgMap.
						for (Long dimObjId : userDataPermOrgMap.get(dataPermId)) {
							Boolean includeSub = userDataPermIncludeSubInfo.get(dimObjId);
							// Orgs missing from perm_userperm default to false (no sub-orgs).
							if (includeSub == null) { // 当前组织不包含子组织
								dimObjIncludeSubInfo.put(dimObjId, false);
							} else {
								dimObjIncludeSubInfo.put(dimObjId, includeSub);
							}
						}
						drsr.setDimObjIncludeSubInfo(dimObjIncludeSubInfo);

						drr.getSingleResultList().add(drsr);
					}
				}
			}
		}
		// The raw user rows are returned whether or not any rule matched; callers only test them
		// for emptiness to tell whether the user has direct permissions.
		return userDataPermDoc;
	}

	/**
	 * 根据用户、应用ID、实体编码获取数据权限的过滤条件
	 *
	 * @param pUserId
	 * @param pAppId
	 * @param pEntityNum
	 * @return
	 */
	public static QFilter getDataPermWithOrg(long pUserId, String pAppId, String pEntityNum) {
		// A fresh empty map is passed, and only the DataRuleCache branch takes it.
		Map<String, Object> customParam = new HashMap<>();
		return getDataPermWithOrg(pUserId, pAppId, pEntityNum, customParam);
	}

	public static QFilter getDataPermWithOrg(long pUserId, String pAppId, String pEntityNum, Map<String, Object> customParam) {
		// Chooses between the local loaders with their cache and delegation to DataRuleCache.
		boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
		if (hasEnableOldDataRule) {
			String errMsg;
			String type = CacheMrg.getType4DataPermObj();
			String buildKeyWithOrg = buildKeyWithOrg(pUserId, pAppId, pEntityNum);

			QFilter result = null;
			DataRuleResult drr = null;

			String value = CacheMrg.getCache(type, buildKeyWithOrg);
			// Any empty value counts as a miss and triggers a full load.
			if (StringUtils.isEmpty(value)) {
				// 缓存未命中，加载数据权限并缓存
				drr = loadDataPermWithOrgs(pUserId, pAppId, pEntityNum);
				// A null result is cached as loaded, so the next call takes the else branch and
				// returns null without loading.
				if (drr == null) {
					CacheMrg.loaded(type, buildKeyWithOrg);

					return null;
				}
				// The whole DataRuleResult is cached as JSON and rebuilt with fromJsonString on
				// later hits.
				CacheMrg.putCache(type, buildKeyWithOrg, SerializationUtils.toJsonString(drr));
			} else {
				// Either string stands for a cached empty result, so no filter is built.
				if ("PERM_DATA_LOADED".equals(value) || "{}".equals(value)) {
					// 过滤条件为空
					return null;
				}
				drr = SerializationUtils.fromJsonString(value, DataRuleResult.class);
			}

			// Dimension control is recomputed from the current entity setup on each call; if it
			// differs from the cached flag, the entry is reloaded and rewritten, so a setup change
			// takes effect without clearing the cache.
			boolean isNeedDimCtrlNow = StringUtils.isNotEmpty(PermCommonUtil.getCheckPermOrg(pEntityNum));
			if (drr != null && drr.isNeedDimCtrl() != isNeedDimCtrlNow) {
				// 数据规则结果中的权限控制标识与开发配置的标识不一致，那么标识重新加载
				drr = loadDataPermWithOrgs(pUserId, pAppId, pEntityNum);
				if (drr == null) {
					CacheMrg.loaded(type, buildKeyWithOrg);
					return null;
				}
				CacheMrg.putCache(type, buildKeyWithOrg, SerializationUtils.toJsonString(drr));
			}
			// The QFilter is rebuilt from drr on every call; only drr is cached, not the filter.
			result = PermCommonUtil.convertDataRuleResultToQFilter(drr, pUserId, pAppId, pEntityNum);

			if (result != null) {
				// The filter is logged before and after convertQFilter so the effect of the
				// formula conversion can be compared.
				errMsg = String
						.format(ResManager.loadKDString("原始的数据规则（旧）:", "DataPermissionCache_0", SYSTEM_TYPE, new Object[0])
								+ " %s [userId:%s, appId:%s, entityNum:%s]", result.toCurrentString(), pUserId,
								pAppId, pEntityNum);
				logger.info(errMsg);

				// 转换QFilter中计算字段的过滤项中的公式
				Map<String, QFilter> convertRuleRowMap = new HashMap<>();
				// convertRuleRowMap is a new map that is discarded after the call.
				result = PermCommonUtil.convertQFilter(pEntityNum, result, convertRuleRowMap);

				errMsg = String
						.format(ResManager.loadKDString("转换后的数据规则（旧）:", "DataPermissionCache_1", SYSTEM_TYPE, new Object[0])
								+ " %s [userId:%s, appId:%s, entityNum:%s]", result.toCurrentString(), pUserId,
								pAppId, pEntityNum);
				logger.info(errMsg);

			}
			return result;
		} else {
			// The new rule engine is given the fixed identifier string and the caller's custom
			// parameters.
			return DataRuleCache.getDataRule(pUserId, pAppId, pEntityNum, "47150e89000000ac", customParam);
		}
	}

	/**
	 * 用户直接定义的数据权限的过滤条件信息
	 *
	 * @param pUserId
	 * @param pAppId
	 * @param pEntityNum
	 * @param pOrgIds
	 * @return
	 */
	private static String loadDataPermWithoutOrg(long pUserId, String pAppId, String pEntityNum, List<Long> pOrgIds) {
		// 根据实体编码，获取需要从业务组织表上取和从行政组织上面取的维度类型
		String dimTypeNum = PermCommonUtil.getDimTypeNumByEntityNum(pEntityNum);
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypeNum);
		List<String> dimTypes = new ArrayList<>();
		dimTypes.add(suitableDimType[0]);
		dimTypes.add(suitableDimType[1]);
		// Orgs whose direct user rules apply to the requested orgs, either by direct match or as
		// an include-sub ancestor.
		Set<Long> checkRuleOrgIdsInUserPerm = new HashSet<>();
		// Shared between the user part and the role part; hasLoadAllSuperOrg stops the role part
		// from loading ancestors a second time.
		Set<Long> allSuperiorOrgs = new HashSet<>();
		String permOrgFuncId = "";
		// 用于控制是否需要重新查询上级组织了
		boolean hasLoadAllSuperOrg = false;

		// 针对当前方法调用者传入的组织ID集合pOrgIds，求解用户数据权限中涉及的组织信息
		if (!CollectionUtils.isEmpty(pOrgIds)) {

			// 包含子组织的组织ID集合
			Set<Long> orgIncludeSubSet = new HashSet<>();
			// Only orgs are read here, to find which of the user's data-permission orgs carry
			// include-sub in perm_userperm.
			DynamicObjectCollection userDataPermDoc = QueryServiceHelper.query("perm_userdataperm",
					new StringBuilder("org").toString(),
					new QFilter[] { new QFilter("user", "=", pUserId),
							new QFilter("dimtype", "in", dimTypes) });
			if (!CollectionUtils.isEmpty(userDataPermDoc)) {
				List<Long> orgIdsInUserDataPerm = new ArrayList<>();
				for (DynamicObject userDataPermRow : userDataPermDoc) {
					long orgId = userDataPermRow.getLong("org");
					orgIdsInUserDataPerm.add(orgId);
				}
				// 查询用户权限中这些组织是否包含子组织
				DynamicObjectCollection userPermDoc = QueryServiceHelper.query("perm_userperm",
						new StringBuilder("org").append(",").append("includesuborg").toString(),
						new QFilter[] { new QFilter("user", "=", pUserId),
								new QFilter("dimtype", "in", dimTypes),
								new QFilter("org", "in", orgIdsInUserDataPerm) });
				if (!CollectionUtils.isEmpty(userPermDoc)) {
					// 检查数据权限组织
					boolean ifFoundOrgIdInUserPerm = false;
					for (DynamicObject dObj : userPermDoc) {
						Long orgId = dObj.getLong("org");
						boolean isIncludeSub = dObj.getBoolean("includesuborg");
						// Matching requested orgs is done over perm_userperm rows, so a
						// data-permission org without a perm_userperm row is never selected.
						if (pOrgIds.contains(orgId)) {
							ifFoundOrgIdInUserPerm = true;
							checkRuleOrgIdsInUserPerm.add(orgId);
						}
						// Include-sub orgs are gathered from all returned rows, not only from
						// those matching pOrgIds, because a non-matching org may still be an
						// ancestor of one.
						if (isIncludeSub) {
							orgIncludeSubSet.add(orgId);
						}
					}
					// 如果没有找到包含子节点的组织，那么，没有必要去查询传入的组织的上级组织是否包含在当前登录用户的数据权限中
					if (!CollectionUtils.isEmpty(orgIncludeSubSet)) {
						// 获取组织管理功能节点ID
						permOrgFuncId = PermCommonUtil.getPermOrgFuncId(pEntityNum);

						// 查询待检查组织的所有上级组织
						for (Long orgId : pOrgIds) {
							// Ancestors are fetched through the org function node tied to the
							// entity.
							List<Long> tempSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(permOrgFuncId,
									orgId);
							allSuperiorOrgs.addAll(tempSuperiorOrgs);
						}
						hasLoadAllSuperOrg = true;
						// 求解上级组织与orgIncludeSubSet的交集，这样筛选后的集合里有
						// 1、该上级组织在包含子集的数据权限组织集合中 2、该上级组织在待检查业务表组织的上级组织集合中
						Set<Long> includeSubSuperiorOrgs = new HashSet<>(allSuperiorOrgs);
						// Example: requested org 30 with ancestors {10, 20} and include-sub orgs
						// {10, 40} leaves {10}, so rules at org 10 also apply to org 30.
						includeSubSuperiorOrgs.retainAll(orgIncludeSubSet);
						checkRuleOrgIdsInUserPerm.addAll(includeSubSuperiorOrgs);
					}
				}
			}
		}

		// 当前登录用户需要添加ID，以及维度类型的过滤条件规则
		QFilter[] qArr = null;
		// With no requested orgs, all of the user's rules apply. With requested orgs but no match,
		// qArr stays null and direct user rules are skipped entirely.
		if (CollectionUtils.isEmpty(pOrgIds)) { // 如果传入的组织集合为空，那么，组织集合条件无需设置
			qArr = new QFilter[] {
					new QFilter("user", "=", pUserId),
					new QFilter("dimtype", "in", dimTypes)
			};
		} else if (!CollectionUtils.isEmpty(checkRuleOrgIdsInUserPerm)) {
			qArr = new QFilter[] {
					new QFilter("user", "=", pUserId),
					new QFilter("dimtype", "in", dimTypes),
					new QFilter("org", "in", checkRuleOrgIdsInUserPerm)
			};
		}
		// 数据权限的ID与规则信息
		StringBuilder sbSelectedFields = new StringBuilder("id").append(",")
				.append("dataperm");
		String selectedFields = sbSelectedFields.toString();

		List<String> dataRuleStrList = new ArrayList<>();

		// Only the role rules below can still contribute when qArr is null.
		if (qArr != null) {
			// 从用户上面获取数据权限过滤条件的时候，不需要刻意去对关联实体进行查询
			DynamicObjectCollection userDataPermDoc = QueryServiceHelper.query("perm_userdataperm",
					selectedFields, qArr);

			// 数据权限（不包含子实体）
			Set<String> dataPermIds = new HashSet<>();
			if (!CollectionUtils.isEmpty(userDataPermDoc)) {
				for (DynamicObject dObj : userDataPermDoc) {
					String dataPermId = dObj.getString("dataperm");
					dataPermIds.add(dataPermId);
				}
			}
			if (!CollectionUtils.isEmpty(dataPermIds)) {
				sbSelectedFields = new StringBuilder("id").append(",")
						.append("entitytypelist.id")
						.append(",")
						.append("entitytypelist." + PROP_RULE).append(" ")
						.append(PROP_RULE);
				selectedFields = sbSelectedFields.toString();
				// Here the app condition is always applied, so an empty pAppId is compared as a
				// value instead of being dropped.
				DynamicObjectCollection dataPermDoc = QueryServiceHelper.query("perm_dataperm",
						selectedFields,
						new QFilter[] { new QFilter(
								"entitytypelist.bizapp",
								"=",
								pAppId),
								new QFilter(
										"entitytypelist.entitytype",
										"=", pEntityNum),
								new QFilter("id", "in", dataPermIds) });
				if (!CollectionUtils.isEmpty(dataPermDoc)) {
					for (int i = 0, size = dataPermDoc.size(); i < size; i++) {
						DynamicObject dObj = (DynamicObject) dataPermDoc.get(i);
						String ruleJson = dObj.getString(PROP_RULE);

						dataRuleStrList.add(ruleJson);
					}
				}
			}
		}

		DynamicObjectCollection userRoleDoc;

		// 获取角色维度数据权限规则时，需要对关联实体进行查询（没有角色维度的权限的时候，不必拼接条件查询关联实体信息）
		Set<String> roleIds = new HashSet<>();
		// In single-business-role mode only the user's selected business role supplies roles, kept
		// where its orgs meet the requested orgs.
		if (PermCommonUtil.isEnableSingleBizRole()) { // 有单业务角色的情况下，需要单独查询业务角色中的组织与角色的关系，然后，求交后得到最终的角色
			String selBizRoleId = UserBizRoleCache.getSelBizRole(pUserId);
			// With no selected business role, roleIds stays empty and no role rules are added.
			if (StringUtils.isNotEmpty(selBizRoleId)) {
				userRoleDoc = QueryServiceHelper.query("perm_bizrole",
						"bizrolecomrole.role role,bizroleorg.org org, bizroleorg.isincludesuborg includesuborg",
						new QFilter[]{new QFilter("id","=",Long.valueOf(selBizRoleId)),
								new QFilter("bizroleorg.dimtype","in",dimTypes),
								new QFilter("bizrolecomrole.ISENABLE", "=", "1")
						});
				if(!CollectionUtils.isEmpty(userRoleDoc)){
					// 获取组织管理功能节点ID
					if (!CollectionUtils.isEmpty(pOrgIds) && !hasLoadAllSuperOrg) {
						permOrgFuncId = PermCommonUtil.getPermOrgFuncId(pEntityNum);
						// 查询待检查组织的所有上级组织
						for (Long orgId : pOrgIds) {
							List<Long> tempSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(permOrgFuncId,
									orgId);
							// An empty ancestor list, as for a root org, adds nothing.
							if(!CollectionUtils.isEmpty(tempSuperiorOrgs)){                  // 如果orgId根节点，不处理...
								allSuperiorOrgs.addAll(tempSuperiorOrgs);
							}
						}
					}
					for(DynamicObject dObj : userRoleDoc){
						Long curOrgId = dObj.getLong("org");
						String roleId = dObj.getString("role");
						boolean includeSubOrg = dObj.getBoolean("includesuborg");
						// 当前登录用户组织与当前查询的组织进行求交，即可得到最终的角色ID
						// 如果未传入组织集合，默认取所有角色
						if(!CollectionUtils.isEmpty(pOrgIds)){
							// Example: requested org 30 with ancestors {10, 20}; a role row at org
							// 30 is kept, a row at org 10 is kept only if it includes sub-orgs,
							// and a row at org 40 is dropped.
							if(pOrgIds.contains(curOrgId)){
								roleIds.add(roleId);
							}else if(allSuperiorOrgs.contains(curOrgId) && includeSubOrg){
								roleIds.add(roleId);
							}
						}else {
							roleIds.add(roleId);
						}
					}
				}
			}
		} else {
			// Outside single-business-role mode the roles come from UserRoleCache, using only the
			// second suitable dimension type.
			roleIds = UserRoleCache.getRolesByUserId(pUserId, pOrgIds, dimTypes.get(1));
		}
		if (!CollectionUtils.isEmpty(roleIds)) {
			// 数据权限的ID与规则信息
			sbSelectedFields = new StringBuilder("id").append(",")
					.append("datapermid.entitytypelist." + PROP_RULE)
					.append(" ")
					.append(PROP_RULE);
			selectedFields = sbSelectedFields.toString();
			DynamicObjectCollection roleDataPermDoc = QueryServiceHelper.query("perm_roledataperm",
					selectedFields,
					new QFilter[] {
							new QFilter("datapermid.entitytypelist.bizapp", "=", pAppId),
							new QFilter("datapermid.entitytypelist.entitytype", "=", pEntityNum),
							new QFilter("role", "in", roleIds) });
			// Role rules are appended after the user rules, so in the JSON the user rules come
			// first.
			if (!CollectionUtils.isEmpty(roleDataPermDoc)) {
				for (DynamicObject dObj : roleDataPermDoc) {
					String ruleJson = dObj.getString(PROP_RULE);
					dataRuleStrList.add(ruleJson);
				}
			}
		}

		// null, not an empty array, tells the caller that no rule exists.
		if (dataRuleStrList.isEmpty()) {
			// 数据规则为空
			return null;
		}

		// Rules are stored as a JSON array of rule strings, e.g. ["{...}","{...}"]; entries may be
		// null and are skipped by the reader.
		return JSONObject.toJSONString(dataRuleStrList);
	}

	/**
	 * 用户直接定义的数据权限的过滤条件信息
	 *
	 * @param pUserId
	 * @param pAppId
	 * @param pEntityNum
	 * @return
	 */
	public static QFilter getDataPermWithoutOrg(long pUserId, String pAppId, String pEntityNum) {
		// A null org list uses the three-part cache key and applies all of the user's rules
		// regardless of org.
		return getDataPermWithoutOrg(pUserId, pAppId, pEntityNum, null);
	}

	/**
	 * 获取登录用户通过角色、用户直接配置的数据权限的过滤条件信息，并且根据给定的组织ID集合，进行过滤
	 *
	 * @param pUserId
	 * @param pAppId
	 * @param pEntityNum
	 * @param pDimObjIds 组织ID集合
	 * @return
	 */
	public static QFilter getDataPermWithoutOrg(long pUserId, String pAppId, String pEntityNum, List<Long> pDimObjIds) {
		boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
		if (hasEnableOldDataRule) {
			String errMsg;
			String type = CacheMrg.getType4DataPermObj();
			// The key includes the org list, so each distinct requested list is cached separately.
			String buildKeyWithoutOrg = buildKeyWithoutOrg(pUserId, pAppId, pEntityNum, pDimObjIds);

			QFilter result = null;
			String value = CacheMrg.getCache(type, buildKeyWithoutOrg);
			if (StringUtils.isEmpty(value)) {
				// 缓存未命中，加载数据规则并缓存
				value = loadDataPermWithoutOrg(pUserId, pAppId, pEntityNum, pDimObjIds);
				// Empty results are marked loaded instead of stored, so later hits see a loaded
				// marker and return null.
				if (StringUtils.isEmpty(value) || "[]".equals(value)) {
					CacheMrg.loaded(type, buildKeyWithoutOrg);
				} else {
					CacheMrg.putCache(type, buildKeyWithoutOrg, value);
				}
			}

			// Covers a fresh empty load, an empty array, and the cached loaded marker.
			if (StringUtils.isEmpty(value) || "[]".equals(value) || "PERM_DATA_LOADED".equals(value)) {
				logger.info("DataPermission.getDataPermWithoutOrg 查无规则");
				// 过滤条件为空
				return null;
			}

			// The unchecked cast relies on the cached value being the JSON array written by
			// loadDataPermWithoutOrg.
			List<String> dataRuleStrList = (List<String>) JSONObject.parseObject(value, List.class);
			int allDataRuleCount = dataRuleStrList.size();
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);

			// All rules are combined with OR. Example: [null, A, B] skips the first, starts the
			// result as a copy of A, then ORs in B.
			for (int i = 0; i < allDataRuleCount; i++) {
				String ruleStr = dataRuleStrList.get(i);
				if (StringUtils.isEmpty(ruleStr)) {
					continue;
				}

				QFilter curFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, ruleStr);
				// 将所有的角色过滤规则与用户的数据权限规则使用或运算合并进来
				if (i == 0) {
					if (curFilter != null) {
						result = curFilter.copy();
					}
				} else {
					// 对于结果予以合并
					if (result != null) {
						result = result.or(curFilter);
					} else {
						if (curFilter != null) {
							result = curFilter.copy();
						}
					}
				}
			}

			// Logging and conversion run only when at least one rule produced a filter.
			if (result != null) {
				// 打印
				String orgIdsArrayInfo = "";
				// The org list text appears only in the log messages.
				if (pDimObjIds != null && !pDimObjIds.isEmpty()) {
					orgIdsArrayInfo = Arrays.toString(pDimObjIds.toArray());
				}

				errMsg = String
						.format(ResManager.loadKDString("原始的数据规则（旧）:", "DataPermissionCache_0", SYSTEM_TYPE, new Object[0])
								+ " %s [userId:%s, appId:%s, entityNum:%s, orgIds:%s]", result.toCurrentString(),
								pUserId, pAppId, pEntityNum, orgIdsArrayInfo);
				logger.info(errMsg);

				// 转换QFilter中计算字段的过滤项中的公式
				Map<String, QFilter> convertRuleRowMap = new HashMap<String, QFilter>();
				// As in getDataPermWithOrg, calculated-field formulas are converted and the
				// temporary map is discarded.
				result = PermCommonUtil.convertQFilter(pEntityNum, result, convertRuleRowMap);

				errMsg = String
						.format(ResManager.loadKDString("转换后的数据规则（旧）:", "DataPermissionCache_1", SYSTEM_TYPE, new Object[0])
								+ " %s [userId:%s, appId:%s, entityNum:%s, orgIds:%s]", result.toCurrentString(),
								pUserId, pAppId, pEntityNum, orgIdsArrayInfo);
				logger.info(errMsg);

			}

			return result;
		} else {
			// The new rule engine is given the same fixed identifier string plus the requested org
			// list.
			return DataRuleCache.getDataRuleWithoutDim(pUserId, pAppId, pEntityNum, "47150e89000000ac", pDimObjIds);
		}
	}

	/**
	 * 加载某个用户某个业务实体的数据权限，不带维度控制
	 * 
	 * @param pUserId
	 * @param pAppId
	 * @param pEntityNum
	 * @param dimObjIds  组织ID集合
	 * @return
	 */
	public static DataRuleResult loadUserDataPermWithoutDimObj(long pUserId, String pAppId, String pEntityNum,
			List<Long> dimObjIds) {
		// Uses the fixed org view number as the view for ancestor lookups.
		String orgViewNum = "15";
		return loadUserDataPermWithoutDimObj(pUserId, pAppId, pEntityNum, dimObjIds, orgViewNum);
	}

	/**
	 * 加载某个用户某个业务实体的数据权限，不带维度控制
	 * 
	 * @param pUserId
	 * @param pAppId
	 * @param pEntityNum
	 * @param dimObjIds  组织ID集合
	 * @param orgViewNum 查询上级组织所用的组织视图
	 * @return
	 */
	public static DataRuleResult loadUserDataPermWithoutDimObj(long pUserId, String pAppId, String pEntityNum,
			List<Long> dimObjIds, String orgViewNum) {

		// Single results built here carry filter JSON only, with no org include-sub map, and
		// dimension control is always turned off at the end.
		DataRuleResult drr = new DataRuleResult(); // 保存查询到的数据权限及组织

		// 查询当前实体对应的数据权限的相关信息、用户配置包含子组织的组织的数据权限
		StringBuilder sbSelectedFields = new StringBuilder("id").append(",").append("dataperm").append(",")
				.append("org").append(",").append("includesuborg");
		String selectedFields = sbSelectedFields.toString();

		String dimTypeNum = PermCommonUtil.getDimTypeNumByEntityNum(pEntityNum);
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypeNum);
		QFilter[] noOrgQFilters = new QFilter[] {
				// 过滤条件
				new QFilter("user", "=", pUserId),
				new QFilter("dimtype", "in",
						Arrays.asList(suitableDimType[0], suitableDimType[1])) };
		DynamicObjectCollection userDataPermDoc = null;
		// All of the user's rows for the suitable dimension types, used directly when no orgs are
		// given and otherwise only to check for any include-sub row.
		DynamicObjectCollection userDataPermDocNoOrg = QueryServiceHelper.query("perm_userdataperm",
				selectedFields, noOrgQFilters);

		// 如果组织集合为空，则直接使用用户直接配置的数据权限
		// 如果组织集合不为空，且用户配置了包含子组织的数据权限，则查询传入组织的所有上级组织上包含子组织的数据权限，
		// 并与传入组织上的数据权限合并
		if (dimObjIds == null || dimObjIds.isEmpty()) {
			userDataPermDoc = userDataPermDocNoOrg;
		} else {

			// 用户配置的有包含子组织的组织
			boolean hasIncludeSub = false;
			// Ancestor lookup happens only if at least one of the user's rows includes sub-orgs.
			if (!CollectionUtils.isEmpty(userDataPermDocNoOrg)) {
				for (DynamicObject dObj : userDataPermDocNoOrg) {
					boolean includeSub = dObj.getBoolean("includesuborg");
					if (includeSub) {
						hasIncludeSub = true;
						break;
					}
				}
			}

			DynamicObjectCollection userDataPermDocSupOrg = null;
			if (hasIncludeSub) {
				// Maps each requested org to its ancestors in the given view; the lists are
				// flattened into one ancestor list, which may hold duplicates.
				Map<Long, List<Long>> allSupOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs(orgViewNum, dimObjIds);
				if (allSupOrgMap != null && !allSupOrgMap.isEmpty()) {
					Collection<List<Long>> allSupOrgMapValues = allSupOrgMap.values();
					List<Long> allSupOrgIds = new ArrayList<>();
					for (List<Long> list : allSupOrgMapValues) {
						allSupOrgIds.addAll(list);
					}
					if (allSupOrgIds != null && !allSupOrgIds.isEmpty()) {
						// Only rows at an ancestor org that include sub-orgs are kept, so rules at
						// ancestors without sub-org coverage do not apply.
						QFilter[] supOrgQFilters = new QFilter[] {
								// 过滤条件
								new QFilter("user", "=", pUserId),
								new QFilter("dimtype", "in",
										Arrays.asList(suitableDimType[0], suitableDimType[1])),
								new QFilter("org", "in", allSupOrgIds),
								new QFilter("includesuborg", "=", '1')
						};
						userDataPermDocSupOrg = QueryServiceHelper.query("perm_userdataperm",
								selectedFields, supOrgQFilters);
					}
				}
			}

			QFilter[] orgQFilters = new QFilter[] {
					// 过滤条件
					new QFilter("user", "=", pUserId),
					new QFilter("dimtype", "in",
							Arrays.asList(suitableDimType[0], suitableDimType[1])),
					new QFilter("org", "in", dimObjIds) };
			DynamicObjectCollection userDataPermDocWithOrg = QueryServiceHelper.query("perm_userdataperm",
					selectedFields, orgQFilters);
			// Direct rows get ancestor rows appended; if there are no direct rows, the ancestor
			// rows are used alone and may be null.
			if (userDataPermDocWithOrg != null && !userDataPermDocWithOrg.isEmpty()) {
				if (userDataPermDocSupOrg != null && !userDataPermDocSupOrg.isEmpty()) {
					userDataPermDocWithOrg.addAll(userDataPermDocSupOrg);
				}
				userDataPermDoc = userDataPermDocWithOrg;
			} else {
				userDataPermDoc = userDataPermDocSupOrg;
			}
		}

		// May contain duplicate ids when the same permission is assigned at several orgs; the "in"
		// filter tolerates them.
		List<String> dataPermIds = new ArrayList<>();
		if (null != userDataPermDoc && !userDataPermDoc.isEmpty()) {

			for (DynamicObject dObj : userDataPermDoc) {
				String dataPermId = dObj.getString("dataperm");

				dataPermIds.add(dataPermId);
			}

			if (!CollectionUtils.isEmpty(dataPermIds)) {
				// 根据策略信息的ID以及实体去查询规则信息
				sbSelectedFields = new StringBuilder("id").append(",")
						.append("entitytypelist.id").append(",")
						.append("entitytypelist." + PROP_RULE).append(" ")
						.append(PROP_RULE);
				selectedFields = sbSelectedFields.toString();
				// The app condition is always applied here, as in loadDataPermWithoutOrg.
				DynamicObjectCollection dataPermDoc = QueryServiceHelper.query("perm_dataperm",
						selectedFields,
						new QFilter[] {
								new QFilter("entitytypelist.bizapp", "=", pAppId),
								new QFilter("entitytypelist.entitytype", "=", pEntityNum),
								new QFilter("id", "in", dataPermIds) });
				if (!CollectionUtils.isEmpty(dataPermDoc)) {
					for (int i = 0, size = dataPermDoc.size(); i < size; i++) {
						DynamicObject dObj = (DynamicObject) dataPermDoc.get(i);
						String ruleJson = dObj.getString(PROP_RULE);
						DataRuleSingleResult sr = new DataRuleSingleResult();
						sr.setFilterJson(ruleJson);

						drr.getSingleResultList().add(sr);
					}
				}
			}
		}
		drr.setNeedDimCtrl(false);
		return drr;
	}

	/**
	 * 加载某个用户某个业务实体的数据权限，带有维度控制
	 *
	 * @param pUserId
	 * @param pAppId
	 * @param pEntityNum
	 * @return
	 */
	public static DataRuleResult loadUserDataPermWithDimObj(long pUserId, String pAppId, String pEntityNum) {
		// Unlike loadDataPermWithOrgs, only direct user rules are loaded, with no roles.
		DataRuleResult drr = new DataRuleResult();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(pEntityNum);
		String checkPermOrgKey = PermCommonUtil.getCheckPermOrg(dataEntityType);
		if (StringUtils.isEmpty(checkPermOrgKey)) {
			// 表示不需要进行维度控制
			drr.setNeedDimCtrl(false);
		}

		DynamicObjectCollection userDataPermDoc = null;
		userDataPermDoc = loadUserDataPermWithDimObj(pUserId, pAppId, pEntityNum, drr);
		// Returns null when the user has no direct rows for the suitable dimension types, even if
		// drr was otherwise prepared.
		if (CollectionUtils.isEmpty(userDataPermDoc)) {
			return null;
		}
		return drr;
	}
}
