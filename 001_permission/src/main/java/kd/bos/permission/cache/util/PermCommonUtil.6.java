package kd.bos.permission.cache.util;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class PermCommonUtil {
	private static Log logger = LogFactory.getLog(PermCommonUtil.class);

	// 将多级属性的过滤条件逐级折叠为对当前属性的id过滤
	private static QFilter propCollapse(String baseEntityNum, Map<String, QFilter> convertRuleRowMap, QFilter q,
			String[] propPartArr, DynamicProperty dyProp) {

		QFilter resultFilter;
		if (propPartArr.length > 2) {
			resultFilter = null;
			String propKey0 = propPartArr[0];

			String propKey1 = propPartArr[1];
			String propKey2 = propPartArr[2];
			String propKey3 = "";
			if (propPartArr.length > 3) {
				propKey3 = propPartArr[3];
			}

			if ((dyProp instanceof BasedataProp) || (dyProp instanceof RefBillProp)) {
				baseEntityNum = getBaseOrBillEntityNum(dyProp);

				DynamicProperty subProp = EntityMetadataCache.getDataEntityType(baseEntityNum).getProperty(propKey1);

				if ((subProp instanceof BasedataProp) || (subProp instanceof RefBillProp)) {
					String subBaseDataEntityNum = getBaseOrBillEntityNum(subProp);

					DynamicProperty thirdProp = EntityMetadataCache.getDataEntityType(subBaseDataEntityNum)
							.getProperty(propKey2);

					// For a chain like a.b.c = v, collapse b.c inside b's entity first, giving "b
					// in ids". The result is then rebuilt as a.b and collapsed again below, ending
					// as "a in ids".
					resultFilter = new QFilter(propKey1 + "." + propKey2, q.getCP(), q.getValue());
					// The recursive two-part call caches its own result in convertRuleRowMap.
					resultFilter = propCollapse(subBaseDataEntityNum, convertRuleRowMap, resultFilter,
							new String[] { propKey1, propKey2 }, thirdProp);
					// 最后再来一次
					resultFilter = new QFilter(propKey0 + "." + propKey1, resultFilter.getCP(), resultFilter.getValue());
					resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter,
							new String[] { propKey0, propKey1 }, subProp);
				} else if (subProp instanceof EntryProp) {

					DynamicProperty thirdProp = ((EntryProp) subProp).getDynamicCollectionItemPropertyType()
							.getProperty(propKey2);

					if (thirdProp instanceof ItemClassTypeProp) {
						// Item-class props inside an entry are kept as the full three-part path
						// and are not collapsed.
						resultFilter = new QFilter(propKey0 + "." + propKey1 + "." + propKey2, q.getCP(), q.getValue());
					} else if ((thirdProp instanceof BasedataProp) || (thirdProp instanceof RefBillProp)) {

						String thirdBaseDataEntityNum = getBaseOrBillEntityNum(thirdProp);

						// With only three parts, the last base data is matched on its id.
						if (StringUtils.isEmpty(propKey3)) {
							propKey3 = "id";
						}

						DynamicProperty lastProp = EntityMetadataCache.getDataEntityType(thirdBaseDataEntityNum)
								.getProperty(propKey3);

						resultFilter = new QFilter(propKey2 + "." + propKey3, q.getCP(), q.getValue());
						resultFilter = propCollapse(thirdBaseDataEntityNum, convertRuleRowMap, resultFilter,
								new String[] { propKey2, propKey3 }, lastProp);
						// The entry key propKey1 is dropped here and added back in the key pair
						// passed to the next call.
						resultFilter = new QFilter(propKey0 + "." + propKey2, resultFilter.getCP(),
								resultFilter.getValue());
						resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter,
								new String[] { propKey0, propKey1 + "." + propKey2 }, dyProp);
					} else {
						resultFilter = new QFilter(propKey1 + "." + propKey2, q.getCP(), q.getValue());
						resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter,
								new String[] { propKey1, propKey2 }, dyProp);
						// Entry props that are not base data keep only propKey0 as the field.
						resultFilter = new QFilter(propKey0, resultFilter.getCP(), resultFilter.getValue());
					}

				} else {
					// A second part that is neither base data nor an entry leaves the filter
					// unchanged.
					return q;
				}
			} else if (dyProp instanceof MulBasedataProp) {
				return collapseMulBasedataProp(q, dyProp, propKey0, propKey2);
			}

			// Null when dyProp is none of the handled kinds.
			return resultFilter;
		} else {

			// Callers may pass an empty entity number; it is then taken from dyProp.
			if (StringUtils.isEmpty(baseEntityNum)) {
				baseEntityNum = getBaseOrBillEntityNum(dyProp);
			}

			String propKey0 = propPartArr[0];
			String propKey1 = propPartArr[1];
			String compareType = q.getCP();
			Object value = q.getValue();
			if (value instanceof MultiBaseDataFilterValue) {
				MultiBaseDataFilterValue mulBdFilterValue = ((MultiBaseDataFilterValue) value);
				value = mulBdFilterValue.getValue();
				// Only the first list element is used for like, wrapped as "%abc%" for "abc".
				if ("like".equalsIgnoreCase(compareType) || "not like".equalsIgnoreCase(compareType)) {
					if (value instanceof List) {
						List tempValueList = (List) value;
						if (!tempValueList.isEmpty()) {
							Object tempValue = tempValueList.get(0);
							value = new StringBuilder("%").append(tempValue).append("%").toString();
						}
					} else if (value instanceof String) {
						value = new StringBuilder("%").append(value).append("%").toString();
					}
				}
				// The base data named in the filter value replaces the entity found from dyProp.
				baseEntityNum = mulBdFilterValue.getBaseDataName();
			}

			QFilter returnQFilter;

			// "<>" becomes "not in" over the ids that equal the value, so rows pointing at a
			// matching record are excluded.
			if (q.getCP().equals("<>") || q.getCP().equals("!=")) {
				// !=基础资料
				QFilter newQ = new QFilter(propKey1, "=", value);
				DynamicObjectCollection doc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });
				List<Object> ids = new ArrayList<>(10);
				for (DynamicObject dObj : doc) {
					ids.add(dObj.get("id"));
				}

				returnQFilter = new QFilter(propKey0, "not in", ids);
			} else if ((q.getCP().equals("=") && q.getValue() instanceof QEmptyValue) || q.getCP().equals("is null")) {
				IDataEntityType parent = dyProp.getParent();

				if (dyProp instanceof MulBasedataProp) {

					returnQFilter = collapseMulBasedataProp(q, dyProp, propKey0, "id");
				} else {

					returnQFilter = new QFilter(propKey0, "=", QEmptyValue.value);
				}

			} else if (q.getCP().equalsIgnoreCase("not in")) {
				// 1.根据值找到对应的ids
				// 2.根据ids进行转换
				QFilter newQ = new QFilter(propKey1, "in", value);
				DynamicObjectCollection doc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });
				List<Object> ids = new ArrayList<>(10);
				for (DynamicObject dObj : doc) {
					ids.add(dObj.get("id"));
				}

				returnQFilter = new QFilter(propKey0, "not in", ids);
			} else {
				QFilter newQ = new QFilter(propKey1, q.getCP(), value);
				DynamicObjectCollection doc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });
				List<Object> ids = new ArrayList<>(10);
				for (DynamicObject dObj : doc) {
					ids.add(dObj.get("id"));
				}
				returnQFilter = new QFilter(propKey0, "in", ids);
			}

			// Cached under the serialized original filter so the same condition is not queried
			// again.
			convertRuleRowMap.put(q.toSerializedString(), returnQFilter);
			return returnQFilter;

		}

	}

	/**
	 * Finds matching base data ids, then the parent rows whose multi base data sub-table holds any
	 * of them, and returns "id in" those parent keys.
	 */
	private static QFilter collapseMulBasedataProp(QFilter q, DynamicProperty dyProp, String propKey0, String propKey2) {
		boolean emptyValue = q.getValue() instanceof QEmptyValue;

		List<Object> ids = new ArrayList<>(10);

		if (!emptyValue) {
			String baseEntityNum = getBaseOrBillEntityNum(dyProp);

			QFilter bdFilter = new QFilter(propKey2, q.getCP(), q.getValue());

			DynamicObjectCollection bdDoc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { bdFilter });
			for (DynamicObject dObj : bdDoc) {
				ids.add(dObj.get("id"));
			}
		}

		IDataEntityType parent = dyProp.getParent();
		String topParentEntNum = "";
		String curFilterKey = "";
		String selFields = "";
		if (parent instanceof EntryType) {
			String entryEntityKey = parent.getName();

			// An entry's parent is the main entity, which owns the multi base data rows.
			topParentEntNum = parent.getParent().getName();

			curFilterKey = entryEntityKey + "." + propKey0 + ".fbasedataid";

			selFields = entryEntityKey;

		} else {
			topParentEntNum = parent.getName();
			curFilterKey = propKey0 + ".fbasedataid";
			selFields = "id";
		}

		QFilter mulBdFilter = null;

		if (emptyValue) {
			// 判空根据原qfilter的cp和值就可以进行判断，不需要走传值的情况
			mulBdFilter = new QFilter(curFilterKey, q.getCP(), q.getValue());
		} else {
			// An empty ids list still builds an "in" filter.
			mulBdFilter = new QFilter(curFilterKey, "in", ids);
		}

		DynamicObjectCollection mulBdDoc = QueryServiceHelper.query(topParentEntNum, selFields,
				new QFilter[] { mulBdFilter });

		List<Object> parentPkIds = new ArrayList<>(10);
		for (DynamicObject dObj : mulBdDoc) {
			parentPkIds.add(dObj.get(selFields));
		}

		return new QFilter("id", "in", parentPkIds);
	}

	public static QFilter convertRule(MainEntityType entityType, String ruleJson, Map<String, QFilter> convertRuleMap,
			Map<String, QFilter> convertRuleRowMap) {
		// Results are memoized per rule JSON in the caller's map.
		QFilter resultRuleQFilter = convertRuleMap.get(ruleJson);
		if (resultRuleQFilter != null) {
			return resultRuleQFilter;
		}

		QFilter q = getQFilterFromFilterGridJsonStr(entityType, ruleJson);

		q = convertQFilter(entityType.getName(), q, convertRuleRowMap);

		convertRuleMap.put(ruleJson, q);
		return q;
	}

	// 疑似的id或者number,能查到应用信息时返回应用id,否则原样返回
	public static String getAppIdFromSuspectedAppNum(String appIdOrNum) {
		// "bos" and empty input are returned without a metadata lookup.
		if (StringUtils.isEmpty(appIdOrNum) || "bos".equals(appIdOrNum)) {
			return appIdOrNum;
		}
		AppInfo appInfo = AppMetadataCache.getAppInfo(appIdOrNum);
		return null == appInfo ? appIdOrNum : appInfo.getId();
	}

	public static boolean hasEnableOldDataRule() {
		// The switch is a single record with primary key 1. If it is missing, old data rules count
		// as enabled.
		DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(1L), "perm_olddataruleenable");
		if (dObj == null) {
			return true;
		}

		return dObj.getBoolean("enable_olddatarule");
	}

	public static boolean hasEnableOldAdmin() {
		return hasEnableOldAdmin(null);
	}

	/**
	 * @param paraMap type4HasEnableOldAdmin等复合参数值
	 */
	public static boolean hasEnableOldAdmin(Map<String, Object> paraMap) {
		String type4HasEnableOldAdmin = (null != paraMap && null != paraMap.get("type4HasEnableOldAdmin"))
				? (String) paraMap.get("type4HasEnableOldAdmin")
				: CacheMrg.getType4HasEnableOldAdmin();

		String key = "hasEnableOldAdmin";
		// The cache is split by type and holds the flag as the string "true" or "false".
		String hasEnableOldAdmin = CacheMrg.getCache(type4HasEnableOldAdmin, key);
		if (StringUtils.isNotEmpty(hasEnableOldAdmin)) {
			return Boolean.parseBoolean(hasEnableOldAdmin);
		}

		DynamicObject dObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(1L), "perm_oldadminenable",
				"enable_admin");
		if (null == dObj) {
			// A missing record is cached and treated as enabled.
			CacheMrg.putCache(type4HasEnableOldAdmin, key, "true");
			return true;
		}

		boolean enable_admin = dObj.getBoolean("enable_admin");
		logger.info("bleOldAdmin-->{}", enable_admin);
		CacheMrg.putCache(type4HasEnableOldAdmin, key, enable_admin ? "true" : "false");
		return enable_admin;

	}

	/**
	 * 检查是否重置了初始密码
	 * 
	 * @return 默认为false
	 */
	public static boolean permResetInitPwd() {
		DataSet ds = DB.queryDataSet("PermCommonUtil.permResetInitPwd", DBRoute.basedata,
				"select freset from t_perm_resetinitpwd where fid=1");
		if (ds.hasNext()) {
			Row row = ds.next();
			String freset = row.getString("freset");
			// Only the exact string "1" counts as reset.
			return StringUtils.isNotEmpty(freset) && Objects.equals("1", freset);
		} else {
			return false;
		}
	}

	/**
	 * 获取某个用户分配了多少权限
	 */
	@Deprecated
	public static int queryDirectAssignPermSize(Long userId) {
		return DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
	}

	/**
	 * 处理字符串中的转义'\'
	 */
	public static String replaceBackSlach(String json) {
		// Repeats until no backslash-quote remains, so nested escapes fully collapse: \\" becomes
		// \" on the first pass and " on the second.
		while (json.contains("\\\"")) {
			json = json.replaceAll("\\\\\"", "\"");
		}
		return json;
	}

	public static MainEntityType getEntTypeFromTempCacheMap(Map<String, MainEntityType> entityTypeInfoCache,
			String entNum) {
		// The map is owned by the caller and filled lazily, one metadata lookup per entity number.
		MainEntityType tempEntType = entityTypeInfoCache.get(entNum);
		if (tempEntType == null) {
			tempEntType = EntityMetadataCache.getDataEntityType(entNum);
			entityTypeInfoCache.put(entNum, tempEntType);
		}
		return tempEntType;
	}

	/**
	 * @param drr         数据规则接口返回对象
	 * @param pUserId     校验用户id
	 * @param pAppId      校验应用id
	 * @param pEntityNum  校验单据标识
	 * @return QFilter
	 */
	public static QFilter convertDataRuleResultToQFilter(DataRuleResult drr, long pUserId, String pAppId,
			String pEntityNum) {
		// Delegates with a null final argument.
		return convertDataRuleResultToQFilter(drr, pUserId, pAppId, pEntityNum, null);
	}

}
