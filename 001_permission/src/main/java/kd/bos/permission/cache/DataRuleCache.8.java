package kd.bos.permission.cache;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.helper.EntityMapHelper;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class DataRuleCache {
	private static Log logger = LogFactory.getLog(DataRuleCache.class);
	/**
	 * 增加基础资料属性级别数据权限
	 * 
	 * @param userId
	 * @param appId
	 * @param dataEntityType
	 * @param propKey
	 * @param dimObjIds
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static DataRuleResult loadDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType,
			String propKey, List<Long> dimObjIds) {
		if (dataEntityType == null || StringUtils.isEmpty(dataEntityType.getName()) || StringUtils.isEmpty(propKey)) {
			return null;
		}
		// Only a key that starts or ends with the two characters backslash and dot is rejected
		// here; a plain leading or trailing dot passes.
		if (propKey.startsWith("\\.") || propKey.endsWith("\\.")) {
			return null;
		}
		// The cast assumes every caller passes a MainEntityType; any other IDataEntityType fails
		// here with ClassCastException.
		MainEntityType met = (MainEntityType) dataEntityType;
		String entityNum = met.getName();
		// From here on, entityNum is the mapped check-permission entity, so rule matching and log
		// messages use the mapped number, not met.getName().
		String[] entityAppArr = EntityMapHelper.changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];
		// split takes a regex, so "\\." splits on a literal dot: "org.number" gives firstKey "org"
		// and secKey "number". Segments after the second are ignored.
		String[] arrPropKeys = propKey.split("\\.");
		String firstKey = arrPropKeys[0];
		String secKey = "";
		if (arrPropKeys.length > 1) {
			secKey = arrPropKeys[1];
		}
		IDataEntityProperty idep = null;
		if (met instanceof QueryEntityType) {
			if(propKey.contains(".")) {
				// For a joined field, the second segment is resolved on the joined entity whose
				// name equals firstKey. If none matches, idep stays the JoinProperty and is
				// rejected by the type check below.
				idep = (IDataEntityProperty) met.getAllFields().get(firstKey);
				if (idep instanceof JoinProperty) {
					QueryEntityType qet = (QueryEntityType) met;
					List<MainEntityType> allSubEntTypes = qet.getAllJoinEntityType();
					for (MainEntityType subEntType : allSubEntTypes) {
						if (firstKey.equals(subEntType.getName())) {
							idep = subEntType.getProperty(secKey);
							if (idep != null) {
								break;
							}
						}
					}
				}
				else {
					idep = (IDataEntityProperty) met.getAllFields().get(firstKey);
				}
			}
			else {
				idep = (IDataEntityProperty) met.getAllFields().get(propKey);
			}
		}
		else {
			// On a plain entity only the first segment counts, and propKey itself is cut down
			// ("org.number" becomes "org"). The user-rule query and the rule matching below
			// therefore use the shortened key.
			if (propKey.contains(".")) {
                 propKey = propKey.substring(0, propKey.indexOf('.'));
            }
			idep = (IDataEntityProperty) met.getAllFields().get(propKey);
		}
		if (idep == null) {
			logger.error("DataRuleCache: entityNum:" + entityNum + ", propKey:" + propKey + ", 找不到对应的业务对象。");
			return null;
		}
		// Only single basedata, multi basedata and referenced-bill properties can carry
		// property-level rules.
		if (!(idep instanceof BasedataProp) && !(idep instanceof MulBasedataProp) && !(idep instanceof RefBillProp)) {
			logger.error("DataRuleCache: entityNum:" + entityNum + ", propKey:" + propKey + " 不是基础资料属性或单据属性，可能数据有问题，请注意检查。");
			return null;
		}
		List<String> filterJsons = new ArrayList<>(8);
		DataRuleResult drr = new DataRuleResult();
		// 从属性权限查询得出的结果不要维度控制
		drr.setNeedDimCtrl(Boolean.FALSE);
		List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
		
		String dimTypeEntNum = PermCommonUtil.getDimTypeByEntityNum(entityNum);
		List<String> userBdPropRoleJsons = queryUserDataRuleForBdProp(userId, dimObjIds, dimTypeEntNum, appId, entityNum, propKey);
		if (userBdPropRoleJsons != null && !userBdPropRoleJsons.isEmpty()) {
			filterJsons.addAll(userBdPropRoleJsons);
		}
		Set<String> roleIds = UserRoleCache.getRolesByUserId(userId, dimObjIds, dimTypeEntNum);
		if (!CollectionUtils.isEmpty(roleIds)) {
			Map<String, DataRulesInfo>roleDataRulesInfoMap = queryCommonRoleDataRules(roleIds);
			for (String roleId : roleIds) {
				DataRulesInfo queryCommonRoleDataRules = roleDataRulesInfoMap.get(roleId);
				if (queryCommonRoleDataRules == null) {
					continue;
				}
				List<DataRulesInfo.DataRulesEntryInfo> entryInfos = queryCommonRoleDataRules.getEntryInfos();
				if (CollectionUtils.isEmpty(entryInfos)) {
					continue;
				}
				for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
					if ( drei == null || !appId.equals(drei.getAppId()) || !entityNum.equals(drei.getEntityNum())) {
						continue;
					}
					DataRuleInfo dataRule = drei.getDataRule();
					if (dataRule == null) {
						continue;
					}
					List<DataRuleInfo.BdPropsDataRule> bpdrList = dataRule.getBdPropsDataRule();
					if (CollectionUtils.isEmpty(bpdrList)) {
						continue;
					}
					for (DataRuleInfo.BdPropsDataRule bpdr : bpdrList) {
						// A rule's prop key matches the first segment, the first two segments
						// joined by a dot, or propKey. When there is no second segment, the middle
						// form is "org.".
						if (bpdr == null || (!firstKey.equals(bpdr.getPropKey())
								&& !(firstKey + "." + secKey).equals(bpdr.getPropKey()) && !propKey.equals(bpdr.getPropKey()))) {
							continue;
						}
						FilterCondition fc = bpdr.getDataRule().getRule();
						if (fc != null) {
							String filterJson = fc.getFilter();
							if (StringUtils.isEmpty(filterJson)) {
								filterJson = SerializationUtils.toJsonString(fc);
								if (StringUtils.isEmpty(filterJson)) {
									continue;
								}
								filterJsons.add(filterJson);
							}
						}
						// Only the first matching property rule of each entry is considered; later
						// rules for the same key in that entry are skipped.
						break;
					}
				}
			}
		}

		for (String filterJson : filterJsons) {
			DataRuleSingleResult drsr = new DataRuleSingleResult();
			if (StringUtils.isEmpty(filterJson)) {
				continue;
			}
			drsr.setFilterJson(filterJson);
			singleResultList.add(drsr);
		}
		// Returns null rather than an empty result when no non-empty filter JSON was gathered.
		if (singleResultList.isEmpty()) {
			return null;
		}
		return drr;
	}

	/**
	 * 查询用户数据规则明细中基础资料和单据类型属性级别的数据规则
	 */
	private static List<String> queryUserDataRuleForBdProp(long userId, List<Long> dimObjIds, final String dimTypeEntNum, final String appId, final String entityNum, final String propKey) {		
		final List<String> result = new ArrayList<>();
		StringBuilder sbQueryUserDataRuleSql = new StringBuilder().append("select fdimid, fisincludesub, fdataruleid ").append(" from t_perm_userdatarule_prop ").append(" where fuserid = ? and fappid = ? and fentitynum = ? and fpropkey = ? ");
		List<Object> queryParams = new ArrayList<>(Arrays.asList(userId, appId, entityNum, propKey));
		if (StringUtils.isNotEmpty(dimTypeEntNum)) {
			sbQueryUserDataRuleSql.append(" and fdimtype = ? ");
			queryParams.add(dimTypeEntNum);
		}
		final Map<Long, Long> includeSubDimInfo = new HashMap<Long, Long>();
		final Map<Long, Long> notIncludeSubDimInfo = new HashMap<Long, Long>();
		final Set<String> matchDataRuleIds = new HashSet<String>();
		DB.query(DBRoute.permission, sbQueryUserDataRuleSql.toString(), queryParams.toArray(), rs -> {
			while (rs.next()) {
				Long dimId = rs.getLong("fdimid");
				Boolean isIncludeSub = rs.getBoolean("fisincludesub");
				Long dataRuleId = rs.getLong("fdataruleid");
				if (Boolean.TRUE.equals(isIncludeSub)) {
					// Rows are keyed by dimension. If two rows share a dimension and the same
					// include-sub flag, the later row's rule id replaces the earlier one.
					includeSubDimInfo.put(dimId, dataRuleId);
				}
				else {
					notIncludeSubDimInfo.put(dimId, dataRuleId);
				}
				// Every rule id is recorded here. The set is kept as-is only when no dimension ids
				// are given, so rules then apply whatever their dimension.
				matchDataRuleIds.add(dataRuleId.toString());
			}
			return null;
			});
		// With no matching rows, the method returns before dimObjIds is touched.
		if (includeSubDimInfo.isEmpty() && notIncludeSubDimInfo.isEmpty()) {
			return result;
		}
		if (dimObjIds != null && !dimObjIds.isEmpty()) {
			// 维度ID为0的不参与匹配
			dimObjIds.remove(Long.valueOf(0));
		}
		if (dimObjIds != null && !dimObjIds.isEmpty()) {
			matchDataRuleIds.clear();
			// 1.对比不含下级的维度，如果有任意一个在维度内，则说明匹配
			if (!notIncludeSubDimInfo.isEmpty()) {
				Set<Long> notIncludeSubDimIds = notIncludeSubDimInfo.keySet();
				// retainAll on keySet() also drops the map entries, so values() below holds only
				// rules whose dimension was requested.
				notIncludeSubDimIds.retainAll(dimObjIds);
				for (Long dataRuleId : notIncludeSubDimInfo.values()) {
					if (dataRuleId != null && !dataRuleId.equals(0L)) {
						matchDataRuleIds.add(dataRuleId.toString());
					}
				}
			}
			// 2.对比含下级的维度，如果维度本身或其任意上级在范围内，则说明匹配
			String orgViewNum = PermCommonUtil.getUseOrgViewNum(entityNum, propKey);
			if (!includeSubDimInfo.isEmpty()) {
				// 查询维度的所有上级
				Map<Long, List<Long>> allSupOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs(orgViewNum, dimObjIds);
				// If the superior lookup returns null or empty, no include-sub rule matches, not
				// even one on a requested dimension itself, because the requested ids are only
				// added inside this branch.
				if (allSupOrgMap != null && !allSupOrgMap.isEmpty()) {
					Collection<List<Long>> allSupOrgMapValues = allSupOrgMap.values();
					Set<Long> allSupOrgIds = new HashSet<Long>();
					for (List<Long> list : allSupOrgMapValues) {
						allSupOrgIds.addAll(list);
					}
					// The requested dimensions are added next to their superiors, so a rule set on
					// the dimension itself also matches.
					allSupOrgIds.addAll(dimObjIds);
					if (allSupOrgIds != null && !allSupOrgIds.isEmpty()) {
						Set<Long> includeSubDimIds = includeSubDimInfo.keySet();
						includeSubDimIds.retainAll(allSupOrgIds);
						for (Long dataRuleId : includeSubDimInfo.values()) {
							if (dataRuleId != null && !dataRuleId.equals(0L)) {
								matchDataRuleIds.add(dataRuleId.toString());
							}
						}
					}
				}
			}
		}
		if (matchDataRuleIds != null && !matchDataRuleIds.isEmpty()) {
			String matchDataRuleIdStr = String.join(",", matchDataRuleIds);
			// The ids come from Long.toString, so the IN list holds only numeric literals.
			// Disabled rules (fenable not '1') are filtered out by the query.
			String  queryDataRuleSql = new StringBuilder("select fid, frule from t_perm_datarule where fenable='1' and fid in(").append(matchDataRuleIdStr).append(")").toString();
			DB.query(DBRoute.permission, queryDataRuleSql, (Object[]) null, rs -> {
				while (rs.next()) {
					String jsonRule = rs.getString("frule");
					if (StringUtils.isNotEmpty(jsonRule)) {
						result.add(jsonRule);
					}
				}
				return null;
				});
		}
		return result;
	}

	private static Set<String> queryMulBdPropKeysFromUserDataRule(long userId, String appId, String entityNum,
			Set<String> allMulBdPropKeys, Map<String, Set<String>> allMulBdPropTypeMap) {
		final Set<String> bdPropKeys = new HashSet<String>(8);
		if (allMulBdPropKeys == null || allMulBdPropKeys.isEmpty()) {
			return bdPropKeys;
		}
		StringBuilder sbQueryUserDataRulePropSql = new StringBuilder().append("select fpropkey ").append(" from t_perm_userdatarule_prop ").append(" where fuserid = ? and fappid = ? and fentitynum = ? ");
		DB.query(DBRoute.permission, sbQueryUserDataRulePropSql.toString(), new Object[] { userId, appId, entityNum }, rs -> {
			while (rs.next()) {
				String propKey = rs.getString("fpropkey");
				bdPropKeys.add(propKey);
			}
			return null;
			});
		// Only keys of multi-basedata properties are kept from the user's property rules.
		bdPropKeys.retainAll(allMulBdPropKeys);
		if (allMulBdPropTypeMap != null && !allMulBdPropTypeMap.isEmpty()) {
			// Adds every multi-basedata key whose referenced entity appears in the user's data
			// rules for this fixed permission item id.
			StringBuilder sbQueryUserDataRuleSql = new StringBuilder().append("select distinct fentitynum ").append(" from t_perm_userdatarule ").append(" where fuserid = ? and fpermitemid = '").append("47150e89000000ac").append("' ");
			DB.query(DBRoute.permission, sbQueryUserDataRuleSql.toString(), new Object[] { userId }, rs -> {
				while (rs.next()) {
					String propEntityNum = rs.getString("fentitynum");
					if (StringUtils.isEmpty(propEntityNum)) {
						continue;
					}
					Set<String> tempPropKeys = allMulBdPropTypeMap.get(propEntityNum);
					if (tempPropKeys == null || tempPropKeys.isEmpty()) {
						continue;
					}
					bdPropKeys.addAll(tempPropKeys);
				}
				return null;
				});
		}

		return bdPropKeys;
	}

	/**
	 * 获取用面向拦截器的数据规则中的条件 userId 用户Id appId 应用Id，需要能够定位相关实体entityNum entityNum
	 * 实体编码 permItemId 权限项编码
	 * 
	 * @return 返回查询用的过滤条件，如果没有配置相关内容，返回null
	 */
	public static QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
			List<Long> dimObjIds) {
		return getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds, "15");
	}

	/**
	 * 获取用面向拦截器的数据规则中的条件 userId 用户Id appId 应用Id，需要能够定位相关实体entityNum entityNum
	 * 实体编码 permItemId 权限项编码
	 * 
	 * @param orgViewNum 组织视图编码
	 * @return 返回查询用的过滤条件，如果没有配置相关内容，返回null
	 */
	public static QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
			List<Long> dimObjIds, String orgViewNum) {
		// A zero user or empty entity returns null before any cache read or write.
		if (userId == 0 || StringUtils.isEmpty(entityNum)) {
			return null;
		}
		if (StringUtils.isEmpty(permItemId)) { // 权限项为空时使用占位值参与缓存键
			permItemId = "empty";
		}
		String type = CacheMrg.getType4DataRuleObj();
		appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
		// The key is built from the check-permission app id and dimObjIds, so different dimension
		// lists are cached separately.
		String key = buildCacheKey("getDataRuleWithoutDim", userId, checkPermAppId, entityNum, permItemId, dimObjIds);
		QFilter resultFilter = null;
		DataRuleResult drr = null;
		String value = CacheMrg.getCache(type, key);
		boolean needLoad = false;
		// There are three cache states: not loaded (load now), loaded with no data (drr stays
		// null), and loaded with data (deserialize it).
		if (CacheMrg.isLoaded(value)) {
			if (CacheMrg.isData(value)) {
				drr = (DataRuleResult) SerializationUtils.fromJsonString(value, DataRuleResult.class);
			}
		} else {
			needLoad = true;
		}
		if (needLoad) {
			drr = loadDataRuleWithoutDim(userId, checkPermAppId, entityNum, permItemId, dimObjIds, orgViewNum);
			if (drr == null) {
				// A loaded marker without data is stored, so a user with no rules is not reloaded
				// on every call.
				CacheMrg.loaded(type, key);
				return null;
			}
			// 填充到缓存中
			CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
		}

		resultFilter = PermCommonUtil.convertDataRuleResultToQFilter(drr, userId, appId, entityNum);
		// 目前不支持查看权限之外的数据权限使用了基础资料（多选）过滤
		boolean existMulBdPropAtNotViewPerm = existMulBdPropInQFilterAtNotViewPerm(resultFilter, entityNum, permItemId);
		if (existMulBdPropAtNotViewPerm) {
			String notSupportMsg = getMulDataRuleNotSupportMsg(permItemId);
			// This check runs on cached results too, so a stored rule set can still make this call
			// throw.
			throw new KDException(new ErrorCode("ERR_DATARULE_NOT_SUPPORTED_NOTVIEW_MULBD", notSupportMsg));
		}
		if (resultFilter != null) {
			String filterInfo = String.format(ResManager.loadKDString("原始的数据规则（新）", "DataRuleCache_45", "bos-permission-cache", new Object[0]) + "：" + " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]" , resultFilter.toCurrentString(), userId, appId, entityNum, permItemId);
			logger.info(filterInfo);
			// 转换数据规则查询条件(数据规则中选择了多选基础资料属性时，需要转换)
			resultFilter = PermCommonUtil.convertQFilter(entityNum, resultFilter);
			String filterInfoAfter = String.format(getMessage2() + " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]" , resultFilter.toCurrentString(), userId, appId, entityNum, permItemId);
			logger.info(filterInfoAfter);
		}
		
		return resultFilter;
	}
	
	/**
	 * 获取用户自定义扩展实现的面向拦截器的数据规则中的条件
	 * 
	 * @param userId
	 * @return
	 */
	public static QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
			List<Long> dimObjIds, Map<String, Object> customParam) {
		CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
		if (customServInfo == null || StringUtils.isEmpty(customServInfo.getAppId())) {
			// With no registered custom service, only the platform rules are used.
			return getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
		} else {
			String servFactory = customServInfo.getServiceFactory();
			String servName = customServInfo.getServiceName();
			String appNum = customServInfo.getAppNum();
			boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
			boolean isAnd = customServInfo.isAnd();
			String servAppNum = customServInfo.getServAppNum();
			Object customResult = null;
			DispatchService service = (DispatchService) ServiceLookup.lookup(DispatchService.class, servAppNum);
			// This changes the caller's map; the entry is removed before the custom service sees
			// it.
			customParam.remove("DataRule_CustParam_ExtendDataEntitySet");// 不再传给自定义服务
			try {
				customResult = service.invoke(servFactory, servName, "getDataRuleWithoutDim",
						new Object[] { userId, appId, entityNum, permItemId, dimObjIds, customParam });
				QFilter customQFilter = (QFilter) customResult;
				if (skipPlatformImp) { // 跳过平台的实现
					return customQFilter;
				} else {
					// When the platform result is null, the custom filter is returned as-is, and
					// that may also be null.
					QFilter standardResult = getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
					if (standardResult == null) {
						return customQFilter;
					}
					if (customQFilter == null) {
						return standardResult;
					}
					QFilter finalQFilter = null;
					if (isAnd) {
						// isAnd picks whether the custom filter narrows (and) or widens (or) the
						// platform filter.
						finalQFilter = standardResult.and(customQFilter);
					} else {
						finalQFilter = standardResult.or(customQFilter);
					}
					return finalQFilter;
				}
			} catch (Exception e) {
				String errorMsg = getMessage1() + appNum + "）" + ResManager.loadKDString("自定义扩展数据规则(getDataRule)失败，请检查注册的服务是否正确。", "DataRuleCache_44", "bos-permission-cache", new Object[0]) + e.getMessage();
				logger.error(errorMsg);
			}
			return getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
		}
	}

	/**
	 * 查询主键ID是否能通过给定用户的数据权限过滤,pkIds是主键数组
	 * 
	 * @return map<ID，Boolean>
	 */
	public static Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId,
			Object[] pkIds, Map<String, Object> customParam) {
		// Null or empty ids give null, not an empty map.
		if (pkIds == null || pkIds.length == 0) {
			return null;
		}
		QFilter[] idsFilter = new QFilter[] { new QFilter("id", "in", Arrays.asList(pkIds)) };
		return matchDataRule(userId, appId, entityNum, permItemId, idsFilter, customParam);
	}

	/**
	 * 判断给定的主键ID是否能通过给定用户的数据权限过滤，无结果时返回true
	 * 
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @param pkId
	 */
	public static Boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, Object pkId,
			Map<String, Object> customParam) {
		Map<Object, Boolean> matchDataRuleMap = matchDataRule(userId, appId, entityNum, permItemId, new Object[] { pkId }, customParam);
		// A null or empty map counts as passing, so the single-id form returns TRUE.
		if (matchDataRuleMap == null || matchDataRuleMap.size() == 0) {
			return Boolean.TRUE;
		}
		Boolean matchResult = matchDataRuleMap.values().iterator().next();
		return matchResult;
	}
	
	
}
