/*
 * Answers questions about admin schemes for the permission layer: which scheme is enabled, which
 * admin types it lists, and which user names hold given admin tags. It also checks whether a
 * virtual admin type is granted permission items for an app and entity, and whether every user
 * tagged by a scheme has a phone or an email. Most lookups run as SQL on the basedata or
 * permission routes through DB, while the enabled scheme comes from BusinessDataServiceHelper. The
 * rest builds the list of built-in apps from a cached app query plus a fixed list, optionally
 * widened with extension apps from AppHelper, and can join it into a plain or quoted comma string.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限方案Helper
 * 
 *
 */
public class AdminSchemeHelper {

	/**
	 * 日志
	 */
	private static Log logger = LogFactory.getLog(AdminSchemeHelper.class);

	/**
	 * 获取当前权限方案
	 * 
	 * @return
	 */
	public static DynamicObject getCurEnableScheme() {
		// Loads the one scheme whose enable flag is true, with only id and name filled in;
		// getCurEnableSchemeAdminTypeSet treats a null result as no enabled scheme.
		DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle("perm_adminscheme", "id, name",
				new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
		return enableScheme;
	}

	/**
	 * 获取权限方案下的管理员类型
	 * 
	 * @param schemeId
	 * @return
	 */
	public static Set<String> getCurEnableSchemeAdminTypeSet(Long schemeId) {
		Set<String> set = new HashSet<>(8);
		// A null or zero id means the enabled scheme is used instead; if none is enabled, or its
		// id reads as zero, the empty set is returned without a query.
		if (null == schemeId || Objects.equals(0L, schemeId)) {
			DynamicObject curEnableScheme = getCurEnableScheme();
			if (null == curEnableScheme) {
				return set;
			}
			schemeId = curEnableScheme.getLong("id");
			if (null == schemeId || Objects.equals(0L, schemeId)) {
				return set;
			}
		}
		// Each entry row of the scheme adds its admin type, and the set drops duplicates; the
		// DataSet is closed in finally so it is released even if reading a row throws.
		DataSet dataSet = DB.queryDataSet("AdminSchemeHelper.getCurEnableSchemeAdminTypeSet", DBRoute.basedata,
				"select fadmintype from t_perm_adminschemeentry where fid = ? ", new Object[] { schemeId });
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				set.add(row.getString("fadmintype"));
			}
		} finally {
			dataSet.close();
		}
		return set;
	}

	/**
	 * 根据管理员标签获取管理员名称 <br/>
	 * 
	 * @param adminTagSet
	 * @return
	 */
	public static Map<String, String> getAdminTypeUserNameMap(Set<String> adminTagSet) {
		// A null or empty tag set returns an empty map before any SQL is built, so an empty IN ()
		// is never produced.
		if (adminTagSet == null || adminTagSet.isEmpty()) {
			return new HashMap<>(8);
		}
		StringBuilder sql = new StringBuilder("select uat.fadmintag,uu.fusername ").append("from t_perm_useradmintag uat ")
				.append("join t_sec_user_u uu on uat.fuserid = uu.fid ").append("where uat.fadmintag in ");
		StringBuilder whereStr = new StringBuilder("(");
		// 标签可能带一个尾随空格，两种形式都作为参数匹配
		List<Object> params = new ArrayList<>(adminTagSet.size() * 2);
		for (String adminTag : adminTagSet) {
			// Two placeholders per tag match the two parameters added next; e.g. tags {A, B} give
			// "(?,?,?,?)" bound to A, "A ", B, "B " once the last comma is cut.
			whereStr.append("?,?,");
			params.add(adminTag);
			params.add(adminTag + ' ');
		}
		// The set is non-empty here, so there is always a trailing comma to delete.
		whereStr.deleteCharAt(whereStr.length() - 1).append(")");
		sql.append(whereStr);
		return DB.query(DBRoute.basedata, sql.toString(), params.toArray(), resultSet -> {
			Map<String, String> result = new HashMap<>(8);
			while (resultSet.next()) {
				// Trimming maps both stored forms of a tag to one key; if several users hold the
				// same tag, the last row read wins, so each tag keeps one user name.
				result.put(resultSet.getString("fadmintag").trim(), resultSet.getString("fusername"));
			}
			return result;
		});
	}

	/**
	 * 校验指定虚拟管理员是否有特定的权限项的权限<br/>
	 * 
	 * <pre>
	 * 1、使用该api需自行判断虚拟管理员分配的角色是否赋予了对应的权限项，切勿直接与标准标准管理员角色等价，否则会有一定的安全隐患
	 * 2、权限项必须属于指定的业务实体和应用
	 * </pre>
	 * 
	 * @param adminType
	 * @param appId
	 * @param entityNum
	 * @param permItemSet
	 * @return
	 */
	public static boolean checkVirtualAdminPerm(AdminType adminType, String appId, String entityNum, Set<String> permItemSet) {
		// Under the super admin strategy no query runs and every call returns true, whatever the
		// arguments.
		boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
		// 超级管理员策略下直接视为有权限
		if (superAdminStrategy) {
			return true;
		}
		StringBuilder sql = new StringBuilder();
		// Counts detail rows of the enabled scheme that match the admin type, app and entity,
		// joining scheme to entry by fid and entry to detail by fentryid.
		sql.append(" select count(1) cnt from t_perm_adminscheme ads");
		sql.append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid)");
		sql.append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid)");
		sql.append(" where ads.fenable = '1'");
		sql.append(" and ent.fadmintype = ? ");
		sql.append(" and dtl.fbizappid = ? ");
		sql.append(" and dtl.fentitynum = ? ");
		List<Object> params = new ArrayList<>(8);
		// Parameters bind by position, so they must follow the placeholder order: admin type, app,
		// entity, then items; the admin type's string form must parse as a long, or Long.valueOf
		// throws NumberFormatException.
		params.add(new SqlParameter(":fadmintype", Types.BIGINT, Long.valueOf(adminType.toString())));
		params.add(new SqlParameter(":fbizappid", Types.VARCHAR, appId));
		params.add(new SqlParameter(":fentitynum", Types.VARCHAR, entityNum));
		// With no items the IN filter is left off, so the check becomes whether any item is
		// granted for the app and entity.
		if (!CollectionUtils.isEmpty(permItemSet)) {
			String permItemsStr = String.join(",", Collections.nCopies(permItemSet.size(), "?"));
			sql.append(" and dtl.fpermitemid in (").append(permItemsStr).append(")");
			for (String permItem : permItemSet) {
				params.add(new SqlParameter(":fpermitemid", Types.VARCHAR, permItem));
			}
		}
		Boolean exists = DB.query(DBRoute.permission, sql.toString(), params.toArray(),
				new ResultSetHandler<Boolean>() {

					@Override
					public Boolean handle(ResultSet rs) throws SQLException {
						// Any count of one or more means true; e.g. two requested items with only
						// one granted gives cnt 1 and true, so true does not mean every item is
						// granted.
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
	 * 批量校验虚拟管理员是否拥有指定的权限项的权限<br/>
	 * 
	 * <pre>
	 * 1、使用该api需自行判断虚拟管理员分配的角色是否赋予了对应的权限项，切勿直接与标准标准管理员角色等价，否则会有一定的安全隐患
	 * 2、权限项必须属于指定的业务实体和应用
	 * </pre>
	 * 
	 * @param adminType
	 * @param appId
	 * @param entityNum
	 * @param permItemSet
	 * @return
	 */
	public static Set<String> batchCheckVirtualAdminPerm(AdminType adminType, String appId, String entityNum,
			Set<String> permItemSet) {
		// A null or empty item set returns an empty set before the strategy is checked.
		if (CollectionUtils.isEmpty(permItemSet)) {
			return new HashSet<String>(0);
		}
		boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
		// 超级管理员策略下直接视为拥有全部权限项
		if (superAdminStrategy) {
			// The caller's own set instance is returned as the granted set.
			return permItemSet;
		}
		StringBuilder sql = new StringBuilder();
		sql.append(" select dtl.fpermitemid permitemid from t_perm_adminscheme ads");
		sql.append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid)");
		sql.append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid)");
		sql.append(" where ads.fenable = '1'");
		sql.append(" and ent.fadmintype = ? ");
		sql.append(" and dtl.fbizappid = ? ");
		sql.append(" and dtl.fentitynum = ? ");
		// Unlike checkVirtualAdminPerm, the IN filter is always added because the set is known to
		// be non-empty here.
		String permItemsStr = String.join(",", Collections.nCopies(permItemSet.size(), "?"));
		sql.append(" and dtl.fpermitemid in (").append(permItemsStr).append(")");
		List<Object> params = new ArrayList<>(permItemSet.size() + 3);
		params.add(new SqlParameter(":fadmintype", Types.BIGINT, Long.valueOf(adminType.toString())));
		params.add(new SqlParameter(":fbizappid", Types.VARCHAR, appId));
		params.add(new SqlParameter(":fentitynum", Types.VARCHAR, entityNum));
		for (String permItem : permItemSet) {
			params.add(new SqlParameter(":fpermitemid", Types.VARCHAR, permItem));
		}

		Set<String> exists = DB.query(DBRoute.permission, sql.toString(), params.toArray(),
				new ResultSetHandler<Set<String>>() {

					@Override
					public Set<String> handle(ResultSet rs) throws SQLException {
						// Holds only requested items with a detail row under the enabled scheme;
						// items not granted are absent, and repeats across rows collapse.
						Set<String> result = new HashSet<String>(16);
						while (rs.next()) {
							String permItemId = rs.getString("permitemid");
							result.add(permItemId);
						}
						return result;
					}
				});
		return exists;
	}

	/**
	 * 所有管理员都已经绑定联系人
	 * 
	 * @param adminSchemeId
	 *            当前生效的管理员方案id
	 * @return
	 */
	public static boolean isAllVirAdminBindedContact(Long adminSchemeId) {
		// A null or zero id returns false, as does a scheme whose admin types match no tagged
		// user.
		if (null == adminSchemeId || 0 == adminSchemeId) {
			return false;
		}
		Set<Long> userIdSet = new HashSet<>(8);
		StringBuilder sql = new StringBuilder();
		sql.append("select a.fuserid from t_perm_useradmintag a ");
		// A user's tag matches an entry's admin type with or without one trailing space, the same
		// two forms getAdminTypeUserNameMap binds.
		sql.append(
				" inner join t_perm_adminschemeentry b on (a.fadmintag = b.fadmintype || '' or a.fadmintag = b.fadmintype || ' ') ");
		sql.append(" where b.fid = ? ");
		DB.query(DBRoute.permission, sql.toString(), new Object[] { adminSchemeId }, new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					userIdSet.add(rs.getLong("fuserid"));
				}
				return null;
			}
		});
		logger.info("AdminSchemeHelper_isAllVirAdminBindedContact:adminScheme_userId:" + userIdSet);
		if (CollectionUtils.isEmpty(userIdSet)) {
			return false;
		}
		// User details are read in the request language; if none come back the result is false.
		List<User> userInfoByIds = UserHelper.getUserInfoByIds(userIdSet, RequestContext.get().getLang().toString());
		logger.info("AdminSchemeHelper_isAllVirAdminBindedContact:userInfoByIds:" + userInfoByIds);
		if (CollectionUtils.isEmpty(userInfoByIds)) {
			return false;
		}
		// A user counts as unbound when phone and email are both empty after trimming, and one
		// such user makes the result false; only users returned by getUserInfoByIds are checked.
		Optional<User> first = userInfoByIds.stream().filter(
				x -> StringUtils.isEmpty(x.getFphone().trim()) && StringUtils.isEmpty(x.getFemail().trim())
            ).findFirst();
		if (first.isPresent()) {
			return false;
		}
		return true;
	}

	/**
	 * 查询所有系统默认应用Sql字符串
	 * @param returnNum 是否返回应用标识
	 * @param includeSpecificApp 是否包含特殊应用（0efa1992000000ac、15=QTSHP67U2）
	 * @return
	 */
	public static String queryAllSysAppSqlStr(boolean returnNum, boolean includeSpecificApp) {
		// Delegates with includeExt false, so extension apps are not added.
		return queryAllSysAppSqlStr(returnNum, includeSpecificApp, false);
	}

	/**
	 * 查询所有系统默认应用Sql字符串
	 * @param returnNum 是否返回应用标识
	 * @param includeSpecificApp 是否包含特殊应用（0efa1992000000ac、15=QTSHP67U2）
	 * @param includeExt 是否包含应用扩展的本体应用, returnNum为true时，includeExt无效
	 * @return
	 */
	public static String queryAllSysAppSqlStr(boolean returnNum, boolean includeSpecificApp, boolean includeExt) {
		// A null or empty app list yields the empty string.
		List<String> allSysAppList = queryAllSysApp(returnNum, includeSpecificApp, includeExt);
		if (allSysAppList == null || allSysAppList.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String appUniqueId : allSysAppList) {
			// Blank entries are skipped and each kept value is wrapped in single quotes with
			// commas between; e.g. ["a", "", "b"] gives 'a','b'.
			if (StringUtils.isEmpty(appUniqueId)) {
				continue;
			}
			if (sb.length() != 0) {
				sb.append(",");
			}
			sb.append("'").append(appUniqueId).append("'");
		}
		return sb.toString();
	}
	
	/**
	 * 查询所有系统默认应用逗号分隔的字符串
	 * @param returnNum 是否返回应用标识
	 * @param includeSpecificApp 是否包含特殊应用（0efa1992000000ac、15=QTSHP67U2）
	 * @return
	 */
	public static String queryAllSysAppStr(boolean returnNum, boolean includeSpecificApp) {
		// A plain join with no quotes and no blank filtering; the list is never null here, and an
		// empty list gives "".
		List<String> queryAllSysApp = queryAllSysApp(returnNum, includeSpecificApp);
		String finalAppStr = String.join(",", queryAllSysApp);
		return finalAppStr;
	}
	

	/**
	 * 查询所有系统默认应用 <br/>
	 * @param returnNum 是否返回应用标识
	 * @param includeSpecificApp 是否包含特殊应用（0efa1992000000ac、15=QTSHP67U2）
	 * @return
	 */
	public static List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp) {
		// 最终结果集
		List<String> finalList = new ArrayList<String>(8);
		// 系统云下面所有应用
		List<String> appInSysServCloud = new ArrayList<String>(8);
		try {
			// Loads cached apps of one fixed cloud id whose type is "0", collecting number or id
			// depending on returnNum.
			Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
					"id, number", 
					new QFilter[] {
							new QFilter("bizcloud", "=", "83bfebc800000bac"),
							new QFilter("type", "=", "0") });
			if (appMap != null && !appMap.isEmpty()) {
				for (DynamicObject appObj : appMap.values()) {
					if (returnNum) {
						appInSysServCloud.add(appObj.getString("number"));
					} else {
						appInSysServCloud.add(appObj.getString("id"));
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged and the empty list is returned, so in that case the fixed
			// base-cloud apps are left out too.
			logger.error(e);
			return finalList;
		}
		
		finalList.addAll(appInSysServCloud);
		// The fixed list is appended after the cached apps, and duplicates between the two are
		// kept.
		List<String> appInBaseServCloud = getSysAppInBaseServCloud(returnNum, includeSpecificApp);
		finalList.addAll(appInBaseServCloud);
		return finalList;
	}

	/**
	 * 查询所有系统默认应用 <br/>
	 * @param returnNum 是否返回应用标识
	 * @param includeSpecificApp 是否包含特殊应用（0efa1992000000ac、15=QTSHP67U2）
	 * @param includeExt  是否包含应用扩展的本体应用, returnNum为true时，includeExt无效
	 * @return
	 */
	public static List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp, boolean includeExt) {
		List<String> finalList = queryAllSysApp(returnNum, includeSpecificApp);
		// 如果是返回应用标识，则全部返回
		if (returnNum || !includeExt) {
			return finalList;
		}
		if (finalList == null || finalList.isEmpty()) {
			return finalList;
		}
		// 获取原应用对应的扩展应用
		Map<String, Set<String>> ori2ExtAppIdMap = AppHelper.getOri2ExtAppIdMap(new HashSet<String>(finalList));
		// The set gathers originals plus their extension ids, so an id reached twice appears once;
		// the rebuilt list does not keep the original order, e.g. [a, b] with a mapped to {x}
		// gives a, b and x in set order.
		Set<String> finalSet = new HashSet<String>(finalList);
		if (ori2ExtAppIdMap == null || ori2ExtAppIdMap.isEmpty()) {
			return finalList;
		}
		for (String appId : finalList) {
			if (StringUtils.isEmpty(appId)) {
				continue;
			}
			Set<String> extAppIds = ori2ExtAppIdMap.get(appId);
			if (extAppIds == null || extAppIds.isEmpty()) {
				continue;
			}
			finalSet.addAll(extAppIds);
		}
		finalList = new ArrayList<>(finalSet);
		return finalList;
	}

	/**
	 * 查询基础平台云系统默认应用 <br/>
	 * @param returnNum 是否返回应用标识
	 * @param includeSpecificApp 是否包含特殊应用（0efa1992000000ac、15=QTSHP67U2）
	 * @return
	 */
	public static List<String> getSysAppInBaseServCloud(boolean returnNum, boolean includeSpecificApp) {
        List<String> list = new ArrayList<>();
        // A fixed list: four entries, or six when includeSpecificApp is true, in number or id
        // form.
        if (returnNum) {
            list.add("base");
            list.add("secm");
            list.add("cts");
            list.add("customize");
            if (includeSpecificApp) {
                list.add("basedata");
                list.add("ladder");
            }
        } else {
            list.add("83bfebc8000037ac");
            list.add("0XWTKVOQW+ML");
            list.add("18XR3MJ0W0ET");
            list.add("3CB4=UTSOT52");
            if (includeSpecificApp) {
                list.add("0efa1992000000ac");
                list.add("15=QTSHP67U2");
            }
        }
        return list;
    }
}
