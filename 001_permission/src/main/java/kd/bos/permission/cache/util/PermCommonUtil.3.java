package kd.bos.permission.cache.util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.util.StringUtils;

public class PermCommonUtil {
	private static Log logger = LogFactory.getLog(PermCommonUtil.class); // 日志记录
	
	/**
	 * Builds the user's org-independent function permissions as app id -> entity number ->
	 * permission item ids: direct grants plus grants from enabled roles, minus the user's disabled
	 * permissions. A null or empty formNumEntityNumMap means no entity filter.
	 */
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId,
			Map<String, String> formNumEntityNumMap) {
		Map<String, Map<String, Set<String>>> appEntityPermMap = new HashMap<>(16);
		
		Algo algo = Algo.create(PermCommonUtil.class.getName() + ".getUserPermWithNoOrg_entityNumHs");
		RowMeta rowMeta = new RowMeta(new String[] { "ht_entNum" }, new DataType[] { DataType.StringType });
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		DataSet entityNumDs = null;
		String sqlIn_EntNum = null;
		// Only the map's values (entity numbers) are used; they feed both the SQL IN list and the
		// in-memory filter set below.
		if (formNumEntityNumMap != null && !formNumEntityNumMap.isEmpty()) {
			StringBuilder sb = new StringBuilder("(");
			for (String entityNum : formNumEntityNumMap.values()) {
				// 转义单引号，防止拼接到 SQL 中造成注入
				sb.append(" '").append(String.valueOf(entityNum).replace("'", "''")).append("',");
				builder.append(new Object[] { entityNum });
			}
			// Replaces the trailing comma, so values a and b give "( 'a', 'b')". A comma always
			// exists here because the map is non-empty.
			sb.setCharAt(sb.lastIndexOf(","), ')');
			
			sqlIn_EntNum = sb.toString();
		}
		// The filter data set exists only when there is an entity list; every later use is guarded
		// by the same check, so it is never touched while null.
		if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
			entityNumDs = builder.build();
		}

		// The single-biz-role path returns early and receives only the SQL IN list, not the filter
		// data set.
		if (isEnableSingleBizRole()) {
			return getUserPermWithNoOrgBySingleBizRole(userId, pAppId, sqlIn_EntNum);
		} else {
			String algoKeyPrefix = PermCommonUtil.class.getName() + ".getUserPermWithNoOrg";
			DataSet userPermDS = null;
			DataSet appEntRelDS1 = null;
			DataSet appEntRelDS2 = null;
			DataSet appEntRelDS3 = null;
			DataSet userRolePermDS = null;
			DataSet disfuncPermDS = null;
			// In the direct-grant query, "> ' '" rejects null and blank ids, because a comparison
			// with null is never true. Rows with fdimid <= 0 are dropped as well.
			try {
				// 1、查用户已分配的直接功能权限
				StringBuilder sbUserPermSql = new StringBuilder()
						.append(" SELECT DISTINCT fbizappid upd_appid, fentitytypeid upd_entnum, fpermitemid upd_permitemid")
						.append(" FROM t_perm_userpermdetail WHERE fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
				
				// 2.用户已分配的直接功能权限,来源于用户自己,没有查orgId的 ,在这里不做filter
				
				// --SQL语句结束
				userPermDS = DB.queryDataSet(algoKeyPrefix + ".userPermDS", DBRoute.permission, sbUserPermSql.toString(),
						new Object[] { userId });
				// The direct-grant SQL has no IN clause, so the entity filter is applied here as a
				// hash join against the entity-number set.
				if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
					userPermDS = userPermDS
							.hashJoin(entityNumDs.toHashTable("ht_entNum"), "upd_entnum", new String[0])
							.selectLeftFields(new String[] { "upd_appid", "upd_entnum", "upd_permitemid" }).finish();
				}

				if (StringUtils.isNotEmpty(pAppId)) {// 说明只需要查询特定的应用的
					appEntRelDS1 = queryAppEntNums(pAppId);
					// Each of the three queries below joins its own copy of the app's entity set.
					appEntRelDS2 = appEntRelDS1.copy();
					appEntRelDS3 = appEntRelDS1.copy();

					// 数据集关联过滤实体
					userPermDS = userPermDS.join(appEntRelDS1, JoinType.LEFT).on("upd_entnum", "ent_num") // 关联查询
							.select(new String[] { "upd_appid", "upd_entnum", "upd_permitemid" }, // 要查询的字段
									new String[] { "ent_id", "ent_num" } // 关联查询字段
					).finish();
				}

				// 遍历第1步查询出来的结果集，组合成用户权限结构
				while (userPermDS.hasNext()) {
					Row row = userPermDS.next();
					String appId = row.getString("upd_appid");
					String entityNum = row.getString("upd_entnum");
					String permItemId = row.getString("upd_permitemid");
					// Rows with a blank app, entity or item are skipped so the map never gets
					// empty keys.
					if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)
							|| StringUtils.isEmpty(permItemId)) {
						continue;
					}
					appEntityPermMap.computeIfAbsent(appId, k1 -> new HashMap<String, Set<String>>(16))
							.computeIfAbsent(entityNum, k1 -> new HashSet<String>()).add(permItemId);
				}

				// 查用户角色关联的功能权限
				String sqlPart = "";
				boolean enableValidateTime = isEnableValidateTime();
				if (enableValidateTime) {// 如果启用了角色生效时机
					// With validity time enabled, a role assignment counts while now lies inside
					// its start and end. A null start or a null end leaves that side open, and
					// both null means always valid.
					sqlPart = " and (now() between ur.fstarttime and ur.fendtime "
							+ "or (ur.fstarttime is null and  ur.fendtime is null) "
							+ "or  (now() >= ur.fstarttime and ur.fendtime is null) "
							+ "or (ur.fstarttime is null " + "and now() <=  ur.fendtime ))";
				}
				// Both the inner and the outer join require fenable = '1', so assignments to
				// disabled roles add nothing.
				StringBuilder sbUserRoleSql = new StringBuilder()
						.append("SELECT distinct rpd.fbizappid rpd_appid, rpd.fentitytypeid rpd_entnum, rpd.fpermitemid rpd_permitemid")
						.append(" FROM t_perm_rolepermdetial rpd ").append(" INNER JOIN (")
						.append("   SELECT DISTINCT ur.froleid FROM T_PERM_USERROLE ur ")
						.append("     INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID ")
						.append("   WHERE ur.fuserid = ? AND r.fenable = '1' ").append(sqlPart)
						.append(" ) urr on (urr.froleid = rpd.froleid) ")
						.append(" INNER JOIN t_perm_role r ON r.fid = urr.froleid ")
						.append(" WHERE r.fenable = '1' ");
				if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
					sbUserRoleSql.append(" and rpd.fentitytypeid in ").append(sqlIn_EntNum);
				}
				// --SQL语句结束
				userRolePermDS = DB.queryDataSet(algoKeyPrefix + ".userRolePermDS", DBRoute.permission,
						sbUserRoleSql.toString(), new Object[] { userId });
				if (StringUtils.isNotEmpty(pAppId)) {// 说明只需要查询特定的应用的
					// 数据集关联过滤实体
					userRolePermDS = userRolePermDS.join(appEntRelDS2, JoinType.LEFT).on("rpd_entnum", "ent_num") // 关联查询
							.select(new String[] { "rpd_appid", "rpd_entnum", "rpd_permitemid" }, // 要查询的字段
									new String[] { "ent_id", "ent_num" } // 关联查询字段
					).finish();
				}
				// 组合成用户权限结构
				while (userRolePermDS.hasNext()) {
					while (userRolePermDS.hasNext()) {
						Row row = userRolePermDS.next();
						String appId = row.getString("rpd_appid");
						String entityNum = row.getString("rpd_entnum");
						String permItemId = row.getString("rpd_permitemid");
						if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)
								|| StringUtils.isEmpty(permItemId)) {
							continue;
						}
						appEntityPermMap.computeIfAbsent(appId, k1 -> new HashMap<String, Set<String>>(16))
								.computeIfAbsent(entityNum, k1 -> new HashSet<String>()).add(permItemId);
					}
				}

				// 查用户直接分配的禁用权限
				StringBuilder sbDisfuncPermSql = new StringBuilder()
						.append("SELECT distinct dfp.fbizappid dfp_appid, dfp.fentitytypeid dfp_entnum, dfp.fpermitemid dfp_permitemid")
						.append(" FROM t_perm_disfunperm dfp ").append(" WHERE dfp.fuserid = ? ");
				if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
					sbDisfuncPermSql.append(" and dfp.fentitytypeid in ").append(sqlIn_EntNum);
				}
				disfuncPermDS = DB.queryDataSet(algoKeyPrefix + ".disfuncPermDS", DBRoute.permission,
						sbDisfuncPermSql.toString(), new Object[] { userId });
				if (StringUtils.isNotEmpty(pAppId)) {// 说明只需要查询特定的应用的
					// 数据集关联过滤实体
					disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT).on("dfp_entnum", "ent_num") // 关联查询
							.select(new String[] { "dfp_appid", "dfp_entnum", "dfp_permitemid" }, // 要查询的字段
									new String[] { "ent_id", "ent_num" } // 关联查询字段
					).finish();
				}
				// 遍历禁用权限结果集，并从已查出的权限中过滤掉
				while (disfuncPermDS.hasNext()) {
					Row row = disfuncPermDS.next();
					String appId = row.getString("dfp_appid");
					String entityNum = row.getString("dfp_entnum");
					String permItemId = row.getString("dfp_permitemid");
					// A disabled item for an app or entity with no grants is ignored.
					Map<String, Set<String>> formPermMap = appEntityPermMap.get(appId);
					if (formPermMap == null) {
						continue;
					}

					Set<String> valueSet = formPermMap.get(entityNum);
					if (valueSet != null) {
						valueSet.remove(permItemId);
						if (valueSet.size() == 0) {
							formPermMap.remove(entityNum);
						}
					}
					// Apps and entities left with no items are pruned, so callers never see empty
					// inner maps or sets.
					if (formPermMap.size() == 0) {
						appEntityPermMap.remove(appId);
					}
				}

				// The finally block still runs after this return, so the data sets are passed to
				// closeDataSet.
				return appEntityPermMap;
			} finally {
				if (entityNumDs != null) {
					entityNumDs.close();
				}
				closeDataSet(userPermDS, appEntRelDS1, appEntRelDS2, appEntRelDS3, userRolePermDS, disfuncPermDS);
			}
		}
	}

	/**
	 * Computes the same structure from the user's selected biz role: the biz role's own items,
	 * plus items of the enabled roles linked to it, minus the biz role's disabled items. It
	 * returns an empty map when no biz role is selected.
	 */
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrgBySingleBizRole(Long userId, String pAppId,
			String sqlIn_EntNum) {
		Map<String, Map<String, Set<String>>> resultMap = new HashMap<>(16);

		String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
		if (StringUtils.isEmpty(bizRoleId)) {
			return resultMap;
		}

		String algoKeyPrefix = PermCommonUtil.class.getName() + ".getUserPermWithNoOrgBySingleBizRole";
		DataSet bizRolePermDS = null;
		DataSet appEntRelDS1 = null;
		DataSet appEntRelDS2 = null;
		DataSet appEntRelDS3 = null;
		DataSet bizRoleComRolePermDS = null;
		DataSet disfuncPermDS = null;
		try {
			StringBuilder sql = new StringBuilder();

			sql.append(
					"SELECT a.fbizappid brp_appid, a.fentitytypeid brp_entnum, a.fpermitemid brp_permitemid FROM t_perm_bizroleperm a ")
					.append(" WHERE a.fid = ? ");
			if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
				sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
			}

			bizRolePermDS = DB.queryDataSet(algoKeyPrefix + ".bizRolePermDS", DBRoute.permission, sql.toString(),
					new Object[] { Long.valueOf(bizRoleId) });
			if (StringUtils.isNotEmpty(pAppId)) {
				appEntRelDS1 = queryAppEntNums(pAppId);
				appEntRelDS2 = appEntRelDS1.copy();
				appEntRelDS3 = appEntRelDS1.copy();
				bizRolePermDS = bizRolePermDS.join(appEntRelDS1, JoinType.LEFT).on("brp_entnum", "ent_num").select(
						new String[] { "brp_appid", "brp_entnum", "brp_permitemid" }, new String[] { "ent_id", "ent_num" })
						.finish();
			}

			// Unlike the multi-role path, this path does not skip blank app, entity or item
			// values.
			while (bizRolePermDS.hasNext()) {
				Row row = bizRolePermDS.next();
				String appId = row.getString("brp_appid");
				String entNum = row.getString("brp_entnum");
				String permItemId = row.getString("brp_permitemid");
				resultMap.computeIfAbsent(appId, k1 -> new HashMap<>(16))
						.computeIfAbsent(entNum, k1 -> new HashSet<>()).add(permItemId);
			}

			// The builder is reused for each query, so it must be cleared before appending.
			sql.setLength(0);
			sql.append(
					"select distinct d.fbizappid brcr_appid, d.fentitytypeid brcr_entnum, d.fpermitemid brcr_permitemid ")
					.append("from t_perm_bizrolecomrole a ").append("join t_perm_role b on a.froleid=b.fid ")
					.append("join t_perm_rolepermdetial d on b.fid=d.froleid ").append("where a.fid = ? ")
					.append("and b.fenable = '1' ");
			if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
				sql.append(" AND d.fentitytypeid in ").append(sqlIn_EntNum);
			}
			// --SQL语句结束
			bizRoleComRolePermDS = DB.queryDataSet(algoKeyPrefix + ".bizRoleCommonPermDS", DBRoute.permission,
					sql.toString(), new Object[] { Long.valueOf(bizRoleId) });
			if (StringUtils.isNotEmpty(pAppId)) {// 说明只需要查询特定的应用的
				// 数据集关联过滤实体
				bizRoleComRolePermDS = bizRoleComRolePermDS.join(appEntRelDS2, JoinType.LEFT).on("brcr_entnum",
						"ent_num") // 关联查询
						.select(new String[] { "brcr_appid", "brcr_entnum", "brcr_permitemid" }, // 要查询的字段
								new String[] { "ent_id", "ent_num" } // 关联查询字段
				).finish();
			}
			// 组合成用户权限结构
			while (bizRoleComRolePermDS.hasNext()) {
				Row row = bizRoleComRolePermDS.next();
				String appId = row.getString("brcr_appid");
				String entNum = row.getString("brcr_entnum");
				String permItemId = row.getString("brcr_permitemid");
				resultMap.computeIfAbsent(appId, k1 -> new HashMap<>(16))
						.computeIfAbsent(entNum, k1 -> new HashSet<>()).add(permItemId);
			}

			sql.setLength(0);
			sql.append(
					"SELECT a.fbizappid dfp_appid, a.fentitytypeid dfp_entnum, a.fpermitemid dfp_permitemid ")
					.append(" FROM t_perm_bizroledisperm a ").append(" WHERE a.fid = ? ");
			if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
				sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
			}
			// --SQL语句结束
			disfuncPermDS = DB.queryDataSet(algoKeyPrefix + ".disfuncPermDS", DBRoute.permission, sql.toString(),
					new Object[] { Long.valueOf(bizRoleId) });
			if (StringUtils.isNotEmpty(pAppId)) {// 说明只需要查询特定的应用的
				// 数据集关联过滤实体
				disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT).on("dfp_entnum", "ent_num") // 关联查询
						.select(new String[] { "dfp_appid", "dfp_entnum", "dfp_permitemid" }, // 要查询的字段
								new String[] { "ent_id", "ent_num" } // 关联查询字段
				).finish();
			}
			// 遍历禁用权限结果集，并从已查出的权限中过滤掉
			while (disfuncPermDS.hasNext()) {
				Row row = disfuncPermDS.next();
				String appId = row.getString("dfp_appid");
				String entNum = row.getString("dfp_entnum");
				String permItemId = row.getString("dfp_permitemid");
				Map<String, Set<String>> formPermMap = resultMap.get(appId);
				if (formPermMap == null) {
					continue;
				}
				Set<String> valueSet = formPermMap.get(entNum);
				if (valueSet != null) {
					valueSet.remove(permItemId);
					if (valueSet.size() == 0) {
						formPermMap.remove(entNum);
					}
				}
				if (formPermMap.size() == 0) {
					resultMap.remove(appId);
				}
			}
		} finally {
			closeDataSet(bizRolePermDS, appEntRelDS1, appEntRelDS2, appEntRelDS3, bizRoleComRolePermDS, disfuncPermDS);
		}
		return resultMap;
	}

	/**
	 * Reads from the meta route, not the permission route. The app id is bound as a parameter.
	 */
	private static DataSet queryAppEntNums(String pAppId) {
		StringBuilder sbAppEntRelSql = new StringBuilder()
				.append("SELECT ent.fid ent_id, ent.fnumber ent_num from t_meta_entitydesign ent ")
				.append(" INNER JOIN t_meta_bizunitrelform burf ON burf.fformid = ent.fid ")
				.append(" WHERE burf.fbizappid = ? ");
		DataSet appEntRelDS = DB.queryDataSet(PermCommonUtil.class.getName() + ".queryAppEntNums", DBRoute.meta,
				sbAppEntRelSql.toString(), new Object[] { pAppId });
		return appEntRelDS;
	}
	
	public static String getDimTypeByEntityNum(String entityNum) {
		return getDimTypeByEntityNum(entityNum, false);
	}
	
	/**
	 * When multiDim is false, a blank dimension defaults to "bos_org". When it is true, a blank
	 * dimension is passed on unchanged.
	 */
	public static String getDimTypeByEntityNum(String entityNum, boolean multiDim) {
		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
		String dimType = permControl.getDimension();
		if (!multiDim && StringUtils.isEmpty(dimType)) {
			dimType = "bos_org";// 默认的类型
		}
		return getSuitableDimType(dimType, multiDim)[1];
	}
	
	/**
	 * The default here is "DIM_ORG", which differs from the "bos_org" default used above.
	 */
	public static String getDimTypeNumByEntityNum(String entityNum) {
		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
		String dimType = permControl.getDimension();
		if (StringUtils.isEmpty(dimType)) {
			dimType = "DIM_ORG";// 默认的类型
		}
		return dimType;
	}
	
	/**
	 * True only if the form's entity controls function permissions and declares at least one
	 * permission item.
	 */
	public static boolean hasBindingFunctionPerm(String formNum) {
		if (StringUtils.isEmpty(formNum)) {
			return false;
		}
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
		// 控制实体的功能权限
		if (!permControl.isControlFunction()) {
			return false;
		}
		Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
		if (CollectionUtils.isEmpty(permItemIDs)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same checks as above, but also requires the given item to be among the entity's items.
	 */
	public static boolean hasBindingFunctionPerm(String formNum, String permItemID) {
		if (StringUtils.isEmpty(formNum) || StringUtils.isEmpty(permItemID)) {
			return false;
		}
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
		// 控制实体的功能权限
		if (!permControl.isControlFunction()) {
			return false;
		}
		Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
		if (CollectionUtils.isEmpty(permItemIDs)) {
			return false;
		}
		return permItemIDs.contains(permItemID);
	}
	
	/**
	 * A lookup failure is logged and treated as not in the cloud, the same as a missing app.
	 */
	public static boolean isInSysCloud(String appId) {
		if (StringUtils.isEmpty(appId)) {
			return false;
		}
		AppInfo appInfo = null;
		try {
			appInfo = AppMetadataCache.getAppInfo(appId);
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
		if (appInfo == null) {
			return false;
		}
		String cloudId = appInfo.getCloudId();
		// True only for these two cloud ids.
		if("83bfebc800000bac".equals(cloudId) || "0QLCSO6KKZC9".equals(cloudId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * A lookup failure is logged and reported as false.
	 */
	public static boolean inHrCloud(String appId) {
		if (StringUtils.isEmpty(appId)) {
			return false;
		}
		AppInfo appInfo = null;
		try {
			appInfo = AppMetadataCache.getAppInfo(appId);
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
		if (appInfo == null) {
			return false;
		}
		String cloudId = appInfo.getCloudId();
		List<String> cloudIds = new ArrayList<>(10);
        
        cloudIds.add("0PEIU203SX4Y");
		
		return cloudIds.contains(cloudId);
	}
	
	/**
	 * 获取系统管理员全选权限时，需要排除的实体。
	 * 
	 * return 返回实体的number
	 */
	public static List<String> getAdminPermExcludedEntities() {
		// Always returns a new, empty, modifiable list.
		List<String> excludedEntities = new ArrayList<>(10);
		return excludedEntities;
	}
	
	
	/**
	 * Builds the parameter map expected by the three-argument overload, starting from an empty app
	 * set and an empty entity list.
	 */
	public static String getCheckPermAppId_old(String curAppId, String entityNum) {
		Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
		Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
		extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<String>(1));
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

		return getCheckPermAppId_old(curAppId, entityNum, paramMap);
	}
	
	public static String getCheckPermAppId_old(String curAppId, String entityNum, Map<String, Object> paramMap) {
		List<String> entityNums = new ArrayList<>(10);
		entityNums.add(entityNum);
		Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMapNew(curAppId, entityNums, paramMap);
		// Returns null when the lookup map has no entry for the entity.
		String checkPermAppId = checkPermEntityAppMap.get(entityNum);

		return checkPermAppId;
	}
	
}
