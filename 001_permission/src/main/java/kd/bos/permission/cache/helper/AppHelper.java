/*
 * Reads business app metadata from the meta database (the t_meta_bizapp table, its per-language
 * names, runtime names and cloud links) and reshapes the rows into maps, sets, App objects or algo
 * DataSets. Most queries start with "where 1=1" and append an optional IN clause with one "?" per
 * element, adding the parameters in the same order as the placeholders; a null or empty filter
 * means every row is read. An app row whose fmasterid is empty is its own original app, and
 * otherwise fmasterid names the original. The id-to-original mapping is also kept in a
 * process-local cache, filled once under a shared lock.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.util.NumberUtil;
import kd.bos.permission.cache.util.PermLocalCacheUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class AppHelper {

	private static Log log = LogFactory.getLog(AppHelper.class);

	/**
	 * Lock for the double-checked load in getExtAppAndOrgnlAppRel(Set), so only one thread queries
	 * the database when the local cache is empty.
	 */
	private static Object getExtAppAndOrgnlAppRel_objectLock = new Object();

	// 获取app number id 对应关系
	public static Map<String/* number */, String/* id */> getAppNumIdMap(Set<String> appNumSet) {
		// "where 1=1" lets the optional filter below be appended with a plain "and".
		StringBuilder sql = new StringBuilder("select fid, fnumber" + " from t_meta_bizapp" + " where 1=1 ");

		List<Object> paramList = new ArrayList<>(10);
		// With a null or empty set no IN clause is added and every app is returned; if two rows
		// share a number, the later row's id wins.
		if (null != appNumSet && !appNumSet.isEmpty()) {
			sql.append(" and fnumber in (").append(String.join(",", Collections.nCopies(appNumSet.size(), "?")))
					.append(")");
			paramList.addAll(appNumSet);
		}

		return DB.query(DBRoute.meta, sql.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
			Map<String, String> result = new HashMap<>(100);
			while (rs.next()) {
				String id = rs.getString("fid");
				String fnumber = rs.getString("fnumber");
				result.put(fnumber, id);
			}
			return result;
		});
	}

	/**
	 * 获取应用信息
	 */
	public static Map<String, Map<String, Object>> getAppInfoMap(Map<String, Object> paraMap) {
		// queryAppInfo keys its result by app id; each key is cast to String below, and entries
		// with a null key or value are skipped.
		Map<Object, DynamicObject> loadMap = queryAppInfo(paraMap);
		if (CollectionUtils.isEmpty(loadMap)) {
			return new HashMap<>(1);
		}
		Map<String, Map<String, Object>> map = new HashMap<>(loadMap.size());
		Map<String, Object> infoMap = null;
		for (Map.Entry<Object, DynamicObject> dd : loadMap.entrySet()) {
			Object key = dd.getKey();
			DynamicObject value = dd.getValue();
			if (null != key && null != value) {
				infoMap = new HashMap<>();
				infoMap.put("id", value.getString("id"));
				infoMap.put("name", value.getString("name"));
				infoMap.put("number", value.getString("number"));
				// Each entry gets its own info map with id, name and number, keyed by app id.
				map.put((String) key, infoMap);
			}

		}
		return map;

	}

	/**
	 * Reads an optional "appIdSet" entry from paraMap; if it is missing or empty, no filter is
	 * added and every app is loaded from the cache.
	 */
	private static Map<Object, DynamicObject> queryAppInfo(Map<String, Object> paraMap) {
		List<QFilter> qfilterList = new ArrayList<>(10);
		if (null != paraMap && !paraMap.isEmpty()) {
			Object appIdSetObj = paraMap.get("appIdSet");
			if (null != appIdSetObj) {
				@SuppressWarnings("unchecked")
				Set<String> appIdSet = (Set<String>) appIdSetObj;
				if (!appIdSet.isEmpty()) {
					qfilterList.add(new QFilter("id", "in", appIdSet));
				}
			}
		}
		return BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id,name,number",
				qfilterList.toArray(new QFilter[0]));
	}

	// 查询出原应用ID对应的当前语言的应用名称
	public static Map<String, String> getAllAppIdNameMap() {
		return getAllAppIdNameMap(null);
	}

	// 查询出原应用ID对应的当前语言的应用名称
	public static Map<String, String> getAllAppIdNameMap(Set<String> appIdSet) {
		Map<String, String> oriAppIdNumMap = new HashMap<>(100);
		Map<String, String> oriAppIdNameMap = new HashMap<>(100);

		// A null set is replaced by an empty one so the stream below works; when wrapInParam then
		// yields an empty string, no IN clause is added and every app is read.
		if (null == appIdSet) {
			appIdSet = new HashSet<>(1);
		}

		List<Object> paramList = new ArrayList<>(10);
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT a.fid, a.fmasterid, a.fnumber, b.fname ");
		sb.append(" FROM t_meta_bizapp a ");
		// Left join, so apps with no name in the current language still appear; their name falls
		// back to the number below.
		sb.append(" LEFT JOIN t_meta_bizapp_l b on a.fid = b.fid and b.flocaleid = ? ");
		String langStr = RequestContext.get().getLang().name();
		// The language must be the first parameter because its "?" comes before any IN
		// placeholders.
		paramList.add(langStr);
		sb.append(" where 1=1 ");

		String inStr = SqlUtil.wrapInParam(appIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
		if (StringUtils.isNotEmpty(inStr)) {
			sb.append(" and a.fid in (").append(inStr).append(") ");
		}
		// Row order matters: for each original app, the first row sets the number it is stored
		// under, and the last row sets the design-time name.
		sb.append("  order by a.finheritpath, a.fcreatedate ");

		DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
			while (rs.next()) {
				String id = rs.getString("fid");
				String masterId = rs.getString("fmasterid");
				String number = rs.getString("fnumber");
				String name = rs.getString("fname");

				// Rows of an original app and of all its extensions collapse onto the same
				// original id; for example, original A and extension E with master A both go under
				// A.
				String oriAppId = StringUtils.isEmpty(masterId) ? id : masterId;
				String appName = StringUtils.isEmpty(name) ? number : name;

				String oriNum = oriAppIdNumMap.get(oriAppId);
				if (StringUtils.isEmpty(oriNum)) {
					oriAppIdNumMap.put(oriAppId, number);
				}
				oriAppIdNameMap.put(oriAppId, appName);
			}
			return null;
		});

		sb.setLength(0);
		Map<String, String> oriAppNumRuntimeNameMap = new HashMap<>(100);
		sb.append("SELECT a.fappid, b.fname ");
		sb.append(" from t_meta_appruntime a ");
		// Inner join, so only runtime entries that have a name in the current language are kept;
		// the map is keyed by fappid and looked up below by app number.
		sb.append(" INNER JOIN t_meta_appruntime_l b on (a.fappid = b.fappid and b.flocaleid = ?) ");

		// This query is not narrowed by appIdSet; it reads every runtime name in the current
		// language.
		DB.query(DBRoute.meta, sb.toString(), new Object[] { langStr }, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String appNum = rs.getString("fappid");
					String runtimeAppName = rs.getString("fname");
					oriAppNumRuntimeNameMap.put(appNum, runtimeAppName);
				}
				return null;
			}
		});

		Map<String, String> map = new HashMap<>(100);
		for (Map.Entry<String, String> oriAppIdNum : oriAppIdNumMap.entrySet()) {
			String oriAppId = oriAppIdNum.getKey();
			String appNum = oriAppIdNum.getValue();

			// 优先使用【运行态】里维护的应用名称
			String runtimeName = oriAppNumRuntimeNameMap.get(appNum);
			String designName = oriAppIdNameMap.get(oriAppId);
			// The runtime name is used when present, otherwise the design-time name; so if A has a
			// runtime name, it replaces whatever the design-time rows gave.
			map.put(oriAppId, StringUtils.isEmpty(runtimeName) ? designName : runtimeName);
		}

		return map;
	}

	// 获取所有的应用ID，应用编码对应关系
	public static Map<String, String> getAllAppIdNumberMap() {
		// Returns id to number for every app whose ftype is not '2'; columns are read by position,
		// 1 for fid and 2 for fnumber.
		String sql = "select fid, fnumber" + " from t_meta_bizapp" + " where ftype <> '2' ";
		return DB.query(DBRoute.meta, sql, rs -> {
			Map<String, String> result = new HashMap<>(100);
			while (rs.next()) {
				String id = rs.getString(1);
				String number = rs.getString(2);
				result.put(id, number);
			}
			return result;
		});
	}

	@Deprecated
	// 获取所有的应用编码，应用ID对应关系
	public static Map<String, String> getAllAppNumberIdMap(Map<String, String> appIdNumMap) {
		// With no map given, the same ftype filter is queried and number to id is returned;
		// otherwise the given id-to-number map is inverted, and a number that appears twice keeps
		// whichever id is put last.
		if (appIdNumMap == null || appIdNumMap.isEmpty()) {
			String sql = "select fid, fnumber" + " from t_meta_bizapp" + " where ftype <> '2' ";
			return DB.query(DBRoute.meta, sql, rs -> {
				Map<String, String> result = new HashMap<>(100);
				while (rs.next()) {
					String id = rs.getString(1);
					String number = rs.getString(2);
					result.put(number, id);
				}
				return result;
			});
		}

		Map<String, String> result = new HashMap<>(8);
		for (Map.Entry<String, String> entry : appIdNumMap.entrySet()) {
			result.put(entry.getValue(), entry.getKey());
		}
		return result;
	}

	// 获取所有的应用ID，原应用ID对应关系
	public static Map<String, String> getExtAppAndOrgnlAppRel() {
		// An empty set is passed, which the Set overload treats the same as any other set.
		return getExtAppAndOrgnlAppRel(new HashSet<>(1));
	}

	// 获取应用ID，原应用ID对应关系
	public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
		// A null or empty id gives the same result as the no-argument call.
		if (StringUtils.isEmpty(appId)) {
			return getExtAppAndOrgnlAppRel(new HashSet<>(1));
		}
		return getExtAppAndOrgnlAppRel(Sets.newHashSet(appId));
	}

	// 获取应用ID，原应用ID对应关系
	@SuppressWarnings("unchecked")
	public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIdSet) {
		// Returns the cached mapping for every app; appIdSet does not narrow the result, since the
		// load always passes null to the private query.
		try {
			String cacheId_getExtAppAndOrgnlAppRel = "BS_PERM_LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL";
			// First check without the lock, so cache hits do not wait on other threads.
			Object localCacheV = PermLocalCacheUtil.getLocalCacheByKey(cacheId_getExtAppAndOrgnlAppRel);
			if (null != localCacheV) {
				return (Map<String, String>) localCacheV;
			}

			synchronized (getExtAppAndOrgnlAppRel_objectLock) {
				// Checked again inside the lock because another thread may have filled the cache
				// while this one waited.
				localCacheV = PermLocalCacheUtil.getLocalCacheByKey(cacheId_getExtAppAndOrgnlAppRel);
				if (null == localCacheV) {
					Map<String, String> resultMap = getExtAppAndOrgnlAppRelPrivate(null);
					// The expiry is drawn at random between 3600 and 86400, so entries loaded at
					// the same moment do not all run out together.
					PermLocalCacheUtil.putLocalCache(cacheId_getExtAppAndOrgnlAppRel,
							NumberUtil.getRandomNum(3600, 86400), 100000, resultMap);
					return resultMap;
				}
				return (Map<String, String>) localCacheV;
			}

		} catch (Exception e) {
			// Any failure, in the cache or in the query, is logged and the mapping is re-read from
			// the database and stored again; an error from this second attempt reaches the caller.
			log.error("AppHelper.getExtAppAndOrgnlAppRel error.", e);
			// 本地缓存出错时直接从数据库查询，并重新放入本地缓存
			Map<String, String> resultMap = getExtAppAndOrgnlAppRelPrivate(null);
			PermLocalCacheUtil.putLocalCache("BS_PERM_LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL",
					NumberUtil.getRandomNum(3600, 86400), 100000, resultMap);
			return resultMap;

		}

	}

	// 获取应用ID，原应用ID对应关系
	public static Map<String, String> getExtAppAndOrgnlAppRelPrivate(Set<String> appIdSet) {
		// Maps each app id to its original app id; with a non-empty set, only the listed ids are
		// read.
		StringBuilder sql = new StringBuilder(
				"select fid, fmasterid" + " from t_meta_bizapp" + " where 1=1 ");

		List<Object> paramList = new ArrayList<>(10);
		if (null != appIdSet && !appIdSet.isEmpty()) {
			sql.append(" and fid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?")))
					.append(")");
			paramList.addAll(appIdSet);
		}

		return DB.query(DBRoute.meta, sql.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
			Map<String, String> result = new HashMap<>(100);
			while (rs.next()) {
				String id = rs.getString("fid");
				String masterid = rs.getString("fmasterid");
				// An empty master means the app is original and maps to itself: A gives A, while
				// extension E with master A gives A.
				if (StringUtils.isEmpty(masterid)) {
					result.put(id, id);
				} else {
					result.put(id, masterid);
				}
			}
			return result;
		});
	}

	// 获取原应用ID，应用ID对应关系-->获取原应用ID所有子应用【包括原应用 ID】
	public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> appIdSet) {
		// Groups app ids under their original id, with the original included in its own group.
		StringBuilder sql = new StringBuilder(
				"select fid, fmasterid" + " from t_meta_bizapp" + " where 1=1 ");

		List<Object> paramList = new ArrayList<>(10);
		// The same placeholders are used for both IN lists, so the set is added to the parameters
		// twice, once for each list.
		if (null != appIdSet && !appIdSet.isEmpty()) {
			String placeholders = String.join(",", Collections.nCopies(appIdSet.size(), "?"));
			sql.append(" and (fid in (").append(placeholders).append(")");
			// Matching on fmasterid pulls in the extensions of listed originals; listing {A} with
			// extension E gives {A=[A, E]}, while listing only {E} gives {A=[E]}, because A's own
			// row is not matched.
			sql.append(" or fmasterid in (").append(placeholders).append("))");
			paramList.addAll(appIdSet);
			paramList.addAll(appIdSet);
		}
		return DB.query(DBRoute.meta, sql.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
			Map<String, Set<String>> result = new HashMap<>(100);
			while (rs.next()) {
				String id = rs.getString("fid");
				String masterid = rs.getString("fmasterid");
				String key = StringUtils.isEmpty(masterid) ? id : masterid;
				result.computeIfAbsent(key, k -> new HashSet<>(8)).add(id);
			}
			return result;
		});
	}

	// 获取所有的应用与云的关系
	public static Map<String, DynamicObject> getAllCloudMap() {
		return getAppIdCloudMap(null);
	}

	/**
	 * Builds in-memory bizapp objects that hold only the id and a bizcloud object with id, number
	 * and name; null filters read every app.
	 */
	private static Map<String, DynamicObject> getAppIdCloudMap(QFilter[] filters) {
		Map<String, DynamicObject> appInfoMap = new HashMap<>(8);

		DataSet ds = QueryServiceHelper.queryDataSet("AppHelper.getAllCloudMap",
				"bos_devportal_bizapp", "id, bizcloud.id, bizcloud.name, bizcloud.number", filters,
				null);
		DynamicObject dyn = null;
		DynamicObject bizcloud = null;
		try {
		while (ds.hasNext()) {
			Row row = ds.next();
			String appId = row.getString("id");
			String cloudId = row.getString("bizcloud.id");
			String cloudNum = row.getString("bizcloud.number");
			String cloudName = row.getString("bizcloud.name");

			dyn = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
			bizcloud = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
			bizcloud.set("id", cloudId);
			bizcloud.set("number", cloudNum);
			bizcloud.set("name", cloudName);
			dyn.set("id", appId);
			dyn.set("bizcloud", bizcloud);
			appInfoMap.put(appId, dyn);
		}
		} finally {
			ds.close();
		}
		return appInfoMap;
	}

	/**
	 * 获取应用所属云信息，值格式为 云ID|云编码|云名称
	 */
	public static Map<String, String> getAppCloudInfo(QFilter[] qFilters) {
		// A value is built from three parts joined with '|'; a null part becomes the text "null",
		// for example "c1|null|Cloud".
		Map<String, DynamicObject> appIdCloudMap = getAppIdCloudMap(qFilters);
		if (CollectionUtils.isEmpty(appIdCloudMap)) {
			return new HashMap<>(1);
		}
		Map<String, String> map = new HashMap<>(appIdCloudMap.size());
		for (Map.Entry<String, DynamicObject> m : appIdCloudMap.entrySet()) {

			String appId = m.getKey();

			DynamicObject appObject = m.getValue();

			String cloudId = appObject.getString("bizcloud.id");

			String cloudNumber = appObject.getString("bizcloud.number");

			String cloudName = appObject.getString("bizcloud.name");

			map.put(appId, cloudId + '|' + cloudNumber + '|' + cloudName);

		}
		return map;

	}

	// 获取指定应用与云的关系
	public static Map<String, DynamicObject> getCloudMap(List<String> appList) {
		QFilter filter = null;
		if (null != appList && !appList.isEmpty()) {
			// A null or empty list gives an empty filter array, so the cloud of every app is
			// returned.
			filter = new QFilter("id", "in", appList);
		}

		return getAppIdCloudMap(null == filter ? new QFilter[0] : new QFilter[] { filter });
	}

	// 获取应用和原应用Id的映射
	public static DataSet getAppIdOriMapDataSet(Map<String, Object> paraMap) {
		StringBuilder sb = new StringBuilder();
		sb.append("select fid, fmasterid");
		sb.append(" from t_meta_bizapp");
		sb.append(" where 1=1");
		// Every app row is read; paraMap does not change the query.
		DataSet ds = DB.queryDataSet(AppHelper.class.getName() + ".getAppIdOriMapDataSet", DBRoute.meta,
				sb.toString(), null);

		Algo algo = Algo.create("AppHelper.getAppIdOriMapDataSet");
		List<Field> permFields = new ArrayList<>(2);
		permFields.add(new Field("appId", DataType.StringType));
		permFields.add(new Field("oriAppId", DataType.StringType));
		RowMeta rowMeta = new RowMeta(permFields.stream().toArray(Field[]::new));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

		try {
		while (ds.hasNext()) {
			Row row = ds.next();
			String appId = row.getString("fid");

			String fmasterid = row.getString("fmasterid");
			// A master of null, empty or a single space counts as none, so the app maps to its own
			// id.
			builder.append(
					new Object[] { appId, (StringUtils.isEmpty(fmasterid) || " ".equals(fmasterid)) ? appId : fmasterid });
		}
		} finally {
			ds.close();
		}

		// The built DataSet has two string columns, appId and oriAppId, with one row per app.
		return builder.build();
	}

	// 查询出原应用ID对应的当前语言的应用名称
	public static DataSet getAppDataSet(Map<String, Object> paraMap) {
		// Collapses apps and their extensions into one entry per original id, reading rows in
		// creation order.
		Map<String, String> oriAppIdNumMap = new HashMap<>(100);
		Map<String, String> oriAppIdNameMap = new HashMap<>(100);
		Map<String, String> oriAppIdCloudIdMap = new HashMap<>(100);
		Map<String, String> oriAppIdAllUserMap = new HashMap<>(100);
		Map<String, String> oriAppIdDeployStatusMap = new HashMap<>(100);
		Map<String, Long> oriAppSeqMap = new HashMap<>(100);
		String langStr = RequestContext.get().getLang().name();

		StringBuilder sb = new StringBuilder();
		sb.append(
				"select a.fid, a.fmasterid, a.fnumber, b.fname, a.fbizcloudid, a.falluserapp, a.fdeploystatus, a.fseq aseq ");
		sb.append(" from t_meta_bizapp a ");
		sb.append(" left join t_meta_bizapp_l"
				+ " b on a.fid = b.fid and b.flocaleid = ? ");
		sb.append(" order by a.fcreatedate ");

		DB.query(DBRoute.meta, sb.toString(), new Object[] { langStr }, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String id = rs.getString(1);
					String masterId = rs.getString(2);
					String number = rs.getString(3);
					String name = rs.getString(4);
					String fbizcloudid = rs.getString(5);
					String falluserapp = rs.getString(6);
					String fdeploystatus = rs.getString(7);
					name = StringUtils.isEmpty(name) ? number : name;
					// getLong returns 0 when fseq is null.
					Long seq = rs.getLong(8);
					String oriAppId = "";
					// As in getAppIdOriMapDataSet, a single-space master counts as none.
					if (!StringUtils.isEmpty(masterId) && !" ".equals(masterId)) {
						oriAppId = masterId;
					} else {
						oriAppId = id;
					}

					// Number, cloud id and deploy status keep the first non-empty value in
					// creation order, while the all-user flag, name and seq keep the last row's
					// value; so an extension created after its original overwrites the name but
					// not the number.
					String oriNum = oriAppIdNumMap.get(oriAppId);
					if (StringUtils.isEmpty(oriNum)) {
						oriAppIdNumMap.put(oriAppId, number);
					}

					String oriCloudId = oriAppIdCloudIdMap.get(oriAppId);
					if (StringUtils.isEmpty(oriCloudId)) {
						oriAppIdCloudIdMap.put(oriAppId, fbizcloudid);
					}

					oriAppIdAllUserMap.put(oriAppId, falluserapp);

					String oriDeploystatus = oriAppIdDeployStatusMap.get(oriAppId);
					if (StringUtils.isEmpty(oriDeploystatus)) {
						oriAppIdDeployStatusMap.put(oriAppId, fdeploystatus);
					}

					oriAppIdNameMap.put(oriAppId, name);
					oriAppSeqMap.put(oriAppId, seq);
				}
				return null;
			}
		});

		Algo algo = Algo.create("AppHelper.getAppDataSet.algo");
		List<Field> permFields = new ArrayList<>(16);
		permFields.add(new Field("oriAppId", DataType.StringType));
		permFields.add(new Field("oriAppNum", DataType.StringType));
		permFields.add(new Field("appName", DataType.StringType));
		permFields.add(new Field("fbizcloudid", DataType.StringType));
		permFields.add(new Field("falluserapp", DataType.StringType));
		permFields.add(new Field("fdeploystatus", DataType.StringType));
		permFields.add(new Field("aseq", DataType.LongType));
		RowMeta rowMeta = new RowMeta(permFields.stream().toArray(Field[]::new));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

		// One row per original app; it iterates the number map because every original id is put
		// there on its first row.
		for (Map.Entry<String, String> oriAppIdNum : oriAppIdNumMap.entrySet()) {
			String oriAppId = oriAppIdNum.getKey();
			String num = oriAppIdNum.getValue();
			builder.append(new Object[] { oriAppId, num, oriAppIdNameMap.get(oriAppId),
					oriAppIdCloudIdMap.get(oriAppId), oriAppIdAllUserMap.get(oriAppId),
					oriAppIdDeployStatusMap.get(oriAppId), oriAppSeqMap.get(oriAppId) });
		}

		return builder.build();
	}

	// 获取所有应用维度授权分录
	public static Map<String, Set<String>> getAllUserAppEntMap() {
		// Reads from the basedata route, not meta, and groups entity numbers by app id; duplicate
		// pairs collapse in the set.
		return DB.query(DBRoute.basedata, "SELECT fappid, fentitynum FROM t_perm_alluserappent",
				new ResultSetHandler<Map<String, Set<String>>>() {
					@Override
					public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
						Map<String, Set<String>> map = new HashMap<>(8);
						while (rs.next()) {
							String fappid = rs.getString(1);
							String fentitynum = rs.getString(2);
							map.computeIfAbsent(fappid, k -> new HashSet<>()).add(fentitynum);
						}
						return map;
					}
				});
	}

	// 获取所有的应用与云的关系
	public static Map<String/* appid */, String/* cloudid */> getCloudAppIdMap(Set<String> appIdSet) {
		StringBuilder sql = new StringBuilder();
		// Returns app id to cloud id, limited to the given ids when the set is non-empty; a null
		// cloud id is stored as null.
		sql.append("select fid, fbizcloudid from t_meta_bizapp" + " where 1=1");
		List<Object> paramList = new ArrayList<>(10);
		if (null != appIdSet && !appIdSet.isEmpty()) {
			sql.append(" and fid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?")))
					.append(")");
			paramList.addAll(appIdSet);
		}

		return DB.query(DBRoute.meta, sql.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
			Map<String, String> result = new HashMap<>(100);
			while (rs.next()) {
				String appId = rs.getString("fid");
				String cloudId = rs.getString("fbizcloudid");
				result.put(appId, cloudId);
			}
			return result;
		});
	}

	/**
	 * Builds one App, with id and number only, for each app whose ftype is not '2', limited to the
	 * given clouds when cloudIdSet is non-empty.
	 */
	public static Set<App> getOriAppSet(Set<String> cloudIdSet) {
		StringBuilder sql = new StringBuilder();
		sql.append("select fid, fnumber from t_meta_bizapp ");
		sql.append(" where ftype <> '2' ");
		List<Object> paramList = new ArrayList<>(10);
		if (null != cloudIdSet && !cloudIdSet.isEmpty()) {
			sql.append(" and fbizcloudid in (").append(String.join(",", Collections.nCopies(cloudIdSet.size(), "?")))
					.append(")");
			paramList.addAll(cloudIdSet);
		}
		return DB.query(DBRoute.meta, sql.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
			Set<App> result = new HashSet<>(8);
			App app = null;
			while (rs.next()) {
				String fid = rs.getString("fid");
				String fnumber = rs.getString("fnumber");
				app = new App();
				app.setAppId(fid);
				app.setAppNumber(fnumber);
				result.add(app);
			}
			return result;
		});
	}
	
	/**
	 * Inner join on the current language, so apps with no name in that language are left out of
	 * the map entirely.
	 */
	public static Map<String, App> getAppMap(Set<String> appIdSet) {
		StringBuilder sb = new StringBuilder()
				.append("select a.fid, a.fnumber, a.fseq, b.fname")
				.append(" from t_meta_bizapp a ")
				.append(" inner join t_meta_bizapp_l b on a.fid = b.fid and b.flocaleid = ? ")
				.append(" where 1=1 ");
		List<Object> paramList = new ArrayList<>(10);
		// The language goes first so it binds to the "?" in the join, before the IN placeholders.
		paramList.add(RequestContext.get().getLang().name());
		if(!CollectionUtils.isEmpty(appIdSet)) {
			sb.append(" and a.fid in(").append(String.join(",", Collections.nCopies(appIdSet.size(), "?")))
					.append(")");
			paramList.addAll(appIdSet);
		}
		return  DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<String, App>>() {
			
			@Override
			public Map<String, App> handle(ResultSet rs) throws Exception {
				Map<String, App> resultMap = new HashMap<String, App>(8);
				App app = null;
				while(rs.next()) {
					String fid = rs.getString("fid");
					String fnumber = rs.getString("fnumber");
					// getInt returns 0 when fseq is null.
					int fseq = rs.getInt("fseq");
					String fname = rs.getString("fname");
					app = new App();
					app.setAppId(fid);
					app.setAppNumber(fnumber);
					app.setAppSeq(fseq);
					app.setAppName(fname);
					resultMap.put(fid, app);
				}
				return resultMap;
			}
		});
	}
	
	/**
	 * Returns the given ids together with their extensions and the masters of any given
	 * extensions; for example, {E} with E's master A gives {E, A}.
	 */
	public static Set<String> getAppId(Set<String> appIdSet) {
		List<Object> paramList = new ArrayList<Object>(10);
		StringBuilder sb = new StringBuilder().append("select a.fid, a.fmasterid")
				.append(" from t_meta_bizapp a ").append(" where 1=1 ");
		// With a null or empty set there is no filter, and every app id and every non-empty master
		// id is returned.
		if (null != appIdSet && !appIdSet.isEmpty()) {
			sb.append(" and (a.fid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?")))
					.append(") ");
			for (Object one : appIdSet) {
				paramList.add(one);
			}

			sb.append(" or a.fmasterid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?")))
					.append(")) ");
			for (Object one : appIdSet) {
				paramList.add(one);
			}
		}
		return DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]),
				new ResultSetHandler<Set<String>>() {

					@Override
					public Set<String> handle(ResultSet rs) throws Exception {
						Set<String> resultSet = new HashSet<String>(8);
						while (rs.next()) {
							String fid = rs.getString("fid");
							String fmasterid = rs.getString("fmasterid");
							if (StringUtils.isNotEmpty(fid)) {
								resultSet.add(fid);
							}
							// Adding fmasterid is what brings originals into the result when only
							// their extensions were listed.
							if (StringUtils.isNotEmpty(fmasterid)) {
								resultSet.add(fmasterid);
							}
						}
						return resultSet;
					}
				});
	}
}
