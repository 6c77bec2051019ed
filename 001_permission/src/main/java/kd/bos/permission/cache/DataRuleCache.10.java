package kd.bos.permission.cache;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据规则缓存
 */
public class DataRuleCache {

	private static Log logger = LogFactory.getLog(DataRuleCache.class);

	/**
	 * 对比值，返回是否能访问该值
	 * 
	 * @param dimObjIds
	 *            维度ids
	 * @param customParam
	 *            自定义参数
	 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum,
			String permItemId, QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> customParam) {
		// 如果配置了自定义适配插件服务，则优先使用自定义服务
		CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
		if (customServInfo != null) {
			String servFactory = customServInfo.getServiceFactory();
			String servName = customServInfo.getServiceName();
			String appNum = customServInfo.getAppNum();
			boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
			boolean isAnd = customServInfo.isAnd();
			String servAppNum = customServInfo.getServAppNum();

			Object customResult = null;
			// The lookup sits outside the try, so a failure here propagates and is not turned into
			// the platform fallback.
			DispatchService service = (DispatchService) ServiceLookup.lookup(DispatchService.class, servAppNum);
			try {
				// This entry is removed from the caller's map itself, before invoking, so the
				// custom service never receives it.
				customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
				customResult = service.invoke(servFactory, servName, "matchDataRuleWithoutDim",
						new Object[] { userId, appId, entityNum, permItemId, qFilters, customParam });

				Map<Object, Boolean> customResultMap = (Map<Object, Boolean>) customResult;
				// The custom result is returned as is, even when it is null or empty.
				if (skipPlatformImp) {
					return customResultMap;
				}

				// 未跳过平台适配实现时，再取平台数据权限判断结果
				Map<Object, Boolean> standardResult = matchDataRuleInBatch(Long.valueOf(userId), appId, entityNum,
						permItemId, qFilters, dimObjIds);
				// 如果平台数据权限判断无结果，则直接使用自定义判断结果
				if (CollectionUtils.isEmpty(standardResult)) {
					// An empty or null platform result returns the custom map unchanged, possibly
					// null.
					return customResultMap;
				}

				// 如果自定义维度判断结果为空，则直接使用平台数据权限判断结果
				if (CollectionUtils.isEmpty(customResultMap)) {
					return standardResult;
				}

				// 如果平台数据权限判断结果、自定义维度判断结果都存在，则按与/或方式合并两者结果
				for (Map.Entry<Object, Boolean> entry : standardResult.entrySet()) {
					Object key = entry.getKey();
					Boolean value = entry.getValue();
					// A null platform value counts as false only for merging. If the custom map
					// lacks the key, the entry keeps its original value, null included.
					if (value == null) {
						value = Boolean.FALSE;
					}
					Boolean customResultValue = customResultMap.get(key);

					// 如果自定义结果中没有该项，就直接继续
					if (customResultValue == null) {
						continue;
					}

					Boolean newValue = null;
					if (isAnd) {
						newValue = value && customResultValue;
					} else {
						newValue = value || customResultValue;
					}

					// The merged value goes into the custom map too, so the putAll below cannot
					// overwrite it with the raw custom value.
					customResultMap.put(key, newValue);
					
					// 再将对应的本项放回标准结果集中
					standardResult.put(key, newValue);
				}

				// 存在而不在列表中的数据项，需要放入列表；这里可以复用已经存在的standardResult
				standardResult.putAll(customResultMap);
				return standardResult;

			} catch (Exception e) {
				String errorMsg = getMessage1() + appNum
						+ "）" + ResManager.loadKDString("自定义扩展数据规则(matchDataRule)失败，请检查注册服务信息是否正确。",
								"DataRuleCache_50", "bos-permission-cache")
						+ e.getMessage();
				logger.error(errorMsg);
			}
		}
		return matchDataRuleInBatch(userId, appId, entityNum, permItemId, qFilters, dimObjIds);
	}
	
	
	
	/**
	 * 用户越权数据规则转历史
	 */
	@Deprecated
	public static boolean userOverAllDataRulesMoveToHis() {
		return userOverAllDataRulesMoveToHis(null);
	}
	
	/**
	 * 用户越权数据规则转历史
	 */
	@Deprecated
	public static boolean userOverAllDataRulesMoveToHis(Long userId) {
		return userOverAllDataRulesMoveToHis(userId, null);
	}
	
	/**
	 * 用户越权数据规则转历史
	 */
	@Deprecated
	public static boolean userOverAllDataRulesMoveToHis(Long userId, List<DynamicObject> forMoveToHisList) {
		// Deprecated: it always returns false and does nothing with its arguments.
		return false;
	}

	/**
	 * 批量插入数据规则
	 * 
	 * @param assignMode
	 *            分配方式（追加或覆盖）
	 * @param processInfo
	 *            已存在的规则信息
	 */
	@Deprecated
	public static boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList,
			String assignMode, StringBuilder processInfo) {
		// Deprecated: it always returns false and inserts nothing.
		return false;
	}
	
	@Deprecated
	public static String getUserOverAllDataRulesJson(Long userId, String pDimensiontype) {
		return "";
	}
	
	/**
	 * 获得用户的越权数据规则(销售组、负责人等)
	 */
	@Deprecated
	public static Map<String, QFilter> getUserOverAllDataRules(Long userId) {
		// Deprecated: it always returns a new empty map.
		return new HashMap<String, QFilter>();
	}

	/**
	 * 获得用户的越权数据范围属性<br>
	 * Object[0]:as配置的所有越权单据<br>
	 * Object[1]:as配置的越权表单下的所有越权字段<br>
	 * Object[2]:as配置的越权字段属性
	 */
	@Deprecated
	public static Object[] getUserOverAllDataRulesInfo(Long userId) {
		// Deprecated: it always returns null.
		return null;
	}
	
	/**
	 * 判断指定单据是否存在越权数据规则(销售组、负责人等)
	 * 
	 * @param entityNum
	 *            单据标识
	 */
	@Deprecated
	public static boolean hasConfigSomeOverAllDataRule(Long userId, String entityNum) {
		return false;
	}

	@Deprecated
	public static boolean isOvrAllDataRuleMandatoryConfig(Long userId, String entityNum) {
		return false;
	}
	
	@Deprecated
	public static QFilter getUserOverAllDataRules(Long userId, String dimensionId) {
		return null;
	}

	/**
	 * 业务实体用户角色网格，获取用户的扩展数据范围<br>
	 * 即在主表、子表配置的负责人、创建人等字段的过滤条件
	 * 
	 * @param billEntityNum
	 *            单据编码
	 * @param dimensionId
	 *            维度标识
	 */
	@Deprecated
	public static QFilter getUserOverAllDataRules(Long userId, String billEntityNum, String dimensionId,
			String pPropKey) {
		return null;
	}
	
	/**
	 * 业务实体用户角色网格，获取用户的扩展数据范围<br>
	 * 即在主表、子表配置的负责人、创建人等字段的过滤条件
	 * 
	 * @param userId
	 *            用户标识
	 * @param billEntityNum
	 *            单据编码
	 * @param dimensionId
	 *            维度标识
	 * @param userOverAllDataRules
	 *            下层传递过来的过滤条件
	 */
	@Deprecated
	public static QFilter getUserOverAllDataRules(Long userId, String billEntityNum, String dimensionId,
			String pPropKey, QFilter userOverAllDataRules) {
		return null;
	}
	
	/**
	 * 获得用户的越权数据范围过滤条件
	 */
	@Deprecated
	public static QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {
		return null;
	}
	
	/**
	 * 复制用户维度数据规则，不包含越权部分
	 * @param sourceUserId 源头用户Id
	 * @param targetUserId 要复制到该用户中
	 */
	public static void copyUserDataRule(long sourceUserId, long targetUserId) {
		// Permission-item rules are copied first, then base-data property rules, each inside its
		// own TX.required block.
		copyUserPermItemDataRule(sourceUserId, targetUserId);
		copyUserBdPropDataRule(sourceUserId, targetUserId);
	}

	/**
	 * 复制用户中权限项维度
	 * @param sourceUserId 源头用户Id
	 * @param targetUserId 要复制到该用户中
	 */
	private static void copyUserPermItemDataRule(long sourceUserId, long targetUserId) {
		String queryUserDataRuleSql = new StringBuilder()
				.append("select fid, fdimtype, fdimid, fappid, fentitynum, fpermitemid, fdataruleid, fisincludesub ")
				.append("from t_perm_userdatarule ")
				.append("where fuserid = ? ")
				.toString();
		
		// 存储各项参数使用的列表
		List<Object[]> srcParamList = new ArrayList<>();
		
		// 1 查出源头用户数据规则，构造成为参数
		DB.query(DBRoute.permission, queryUserDataRuleSql, new Object[] {sourceUserId}, (ResultSet rs) -> {
			while (rs.next()) {
				String dimType = rs.getString("fdimtype");
				// getLong reads SQL NULL as 0, so a missing dimension shows up as 0L, not null.
				Long dimId = rs.getLong("fdimid");
				String appid = rs.getString("fappid");
				String entityNum = rs.getString("fentitynum");
				String permItemId = rs.getString("fpermitemid");
				Long dataRuleId = rs.getLong("fdataruleid");
				String includeSub = rs.getString("fisincludesub");
				srcParamList.add(new Object[] {dimType, dimId, appid, entityNum, permItemId, dataRuleId, includeSub});
			}
			return null;
		});
		// When the source has no rules, the target is left untouched and no ids are consumed.
		if (srcParamList.isEmpty()) {
			return;
		}
		
		// 查出目标用户已经存在的权限项维度
		Map<Long, Object[]> tarUserInfos = new HashMap<>();
		DB.query(DBRoute.permission, queryUserDataRuleSql, new Object[] {targetUserId}, (ResultSet rs) -> {
			while (rs.next()) {
				Long pkId = rs.getLong("fid");
				String dimType = rs.getString("fdimtype");
				Long dimId = rs.getLong("fdimid");
				String appid = rs.getString("fappid");
				String entityNum = rs.getString("fentitynum");
				String permItemId = rs.getString("fpermitemid");
				tarUserInfos.put(pkId, new Object[] {dimType, dimId, appid, entityNum, permItemId});
			}
			return null;
		});
		
		// 2 比对，存在公共项的，需要删除目标数据； 将删除id暂存 - forDeletePkIdTar
		Set<Long> forDeletePkIdTar = new HashSet<>();
		Iterator<Map.Entry<Long, Object[]>> iterator = tarUserInfos.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Long, Object[]> tarEntry = iterator.next();
			Long pkTarId = tarEntry.getKey();
			Object[] tarArr = tarEntry.getValue();
			String tarDimType = (String) tarArr[0];
			Long tarDimId = (Long) tarArr[1];
			String tarAppid = (String) tarArr[2];
			String tarEntityNum = (String) tarArr[3];
			String tarPermItemId = (String) tarArr[4];
			
			// 有为空或0的脏数据不做处理
			if (StringUtils.isEmpty(tarDimType) || StringUtils.isEmpty(tarAppid) || StringUtils.isEmpty(tarEntityNum) || StringUtils.isEmpty(tarPermItemId)
					|| tarDimId == null || tarDimId.equals(0L)) {
				continue;
			}
			
			for (Object[] srcArr : srcParamList) {
				String srcDimType = (String) srcArr[0];
				Long srcDimId = (Long) srcArr[1];
				String srcAppid = (String) srcArr[2];
				String srcEntityNum = (String) srcArr[3];
				String srcPermItemId = (String) srcArr[4];
				
				// 五个关键查重字段都相同的，说明是同一条数据
				if (tarDimType.equals(srcDimType)
						&& tarDimId.equals(srcDimId)
						&& tarAppid.equals(srcAppid)
						&& tarEntityNum.equals(srcEntityNum)
						&& tarPermItemId.equals(srcPermItemId)) {
					forDeletePkIdTar.add(pkTarId);
					break;
				}
			}
		}
		
		// 还需要提前拿到ids
		int newInsertCount = srcParamList.size();
		// Ids are generated before the transaction, one per source row, and are matched by index
		// i. Every source row is inserted, whether or not it replaced a target row.
		long[] newTarPkIds = DB.genLongIds("t_perm_userdatarule", newInsertCount);
		
		// The creator recorded is the current request user, not the source user.
		long curUserId = RequestContext.get().getCurrUserId();
		// Delete and insert share one transaction. On any error it is marked for rollback, logged
		// and rethrown as KDBizException with error code "0".
		try(TXHandle h = TX.required()){
			try {
				// 3 有删除数量的前提下，将删除id转成字符串来把它们删掉
				if (!forDeletePkIdTar.isEmpty()) {
					// The ids are longs, so the joined text is digits and commas only, e.g.
					// "delete from t_perm_userdatarule where fid in(101,102)".
					Set<String> forDelPkStrIdTar = forDeletePkIdTar.stream().map(String::valueOf).collect(Collectors.toSet());
					String delPkIdStrs = String.join(",", forDelPkStrIdTar);
					String deleteSql = new StringBuilder("delete from t_perm_userdatarule where fid in(")
							.append(delPkIdStrs)
							.append(")")
							.toString();
					DB.execute(DBRoute.permission, deleteSql);
				}
				
				// 4 插入数据
				String insertCopyDataRuleSql = new StringBuilder("INSERT INTO t_perm_userdatarule (")
						.append(" fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, ")
						.append(" fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid) ")
						.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
						.toString();
				List<Object[]> newSrcParamList = new ArrayList<>(8);

				for (int i = 0, len = srcParamList.size(); i < len; i++) {
					Object[] srcArr = srcParamList.get(i);
					String srcDimType = (String) srcArr[0];
					Long srcDimId = (Long) srcArr[1];
					String srcAppid = (String) srcArr[2];
					String srcEntityNum = (String) srcArr[3];
					String srcPermItemId = (String) srcArr[4];
					Long srcDataRuleId = (Long) srcArr[5];
					String srcIncludeSub = (String) srcArr[6];
					
					long newPkId = newTarPkIds[i];
					
					// Values follow the INSERT column order, not the source array order. There are
					// eleven values for eleven placeholders.
					newSrcParamList.add(new Object[] {newPkId, targetUserId, srcAppid, srcEntityNum, srcPermItemId, srcDataRuleId, srcDimId, srcIncludeSub, srcDimType, new Date(), curUserId});
				}
				
				DB.executeBatch(DBRoute.permission, insertCopyDataRuleSql, newSrcParamList);
			}catch(Exception e) {
				h.markRollback();
				logger.error("DataRuleCache.copyUserDataRule error", e);
				throw new KDBizException( new ErrorCode("0", e.getMessage()));
			}
		}
	}
	
	/**
	 * 复制用户中基础资料属性
	 * @param sourceUserId 源头用户Id
	 * @param targetUserId 要复制到该用户中
	 */
	private static void copyUserBdPropDataRule(long sourceUserId, long targetUserId) {
		String queryUserDataRuleSql = new StringBuilder()
				.append("select fid, fdimtype, fdimid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fisincludesub ")
				.append(" from t_perm_userdatarule_prop ")
				.append(" where fuserid = ? ")
				.toString();
		
		// 存储各项参数使用的列表
		List<Object[]> srcParamList = new ArrayList<>();
		
		// 1 查出源头用户数据规则，构造成为参数
		DB.query(DBRoute.permission, queryUserDataRuleSql, new Object[] {sourceUserId}, (ResultSet rs) -> {
			while (rs.next()) {
				String dimType = rs.getString("fdimtype");
				Long dimId = rs.getLong("fdimid");
				String appid = rs.getString("fappid");
				String entityNum = rs.getString("fentitynum");
				String propKey = rs.getString("fpropkey");
				String propEntNum = rs.getString("fpropentnum");
				Long dataRuleId = rs.getLong("fdataruleid");
				String includeSub = rs.getString("fisincludesub");
				srcParamList.add(new Object[] {dimType, dimId, appid, entityNum, propKey, propEntNum, dataRuleId, includeSub});
			}
			return null;
		});
		// When the source has no property rules, the target's property rules are left untouched.
		if (srcParamList.isEmpty()) {
			return;
		}
		
		// 查出目标用户已经存在的基础资料属性数据规则
		Map<Long, Object[]> tarUserInfos = new HashMap<>();
		DB.query(DBRoute.permission, queryUserDataRuleSql, new Object[] {targetUserId}, (ResultSet rs) -> {
			while (rs.next()) {
				Long pkId = rs.getLong("fid");
				String dimType = rs.getString("fdimtype");
				Long dimId = rs.getLong("fdimid");
				String appid = rs.getString("fappid");
				String entityNum = rs.getString("fentitynum");
				String propKey = rs.getString("fpropkey");
				tarUserInfos.put(pkId, new Object[] {dimType, dimId, appid, entityNum, propKey});
			}
			return null;
		});
		
		// 2 比对，存在公共项的，需要删除目标数据； 将删除id暂存 - forDeletePkIdTar
		Set<Long> forDeletePkIdTar = new HashSet<>();
		Iterator<Map.Entry<Long, Object[]>> iterator = tarUserInfos.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Long, Object[]> tarEntry = iterator.next();
			Long pkTarId = tarEntry.getKey();
			Object[] tarArr = tarEntry.getValue();
			String tarDimType = (String) tarArr[0];
			Long tarDimId = (Long) tarArr[1];
			String tarAppid = (String) tarArr[2];
			String tarEntityNum = (String) tarArr[3];
			String tarPropKey = (String) tarArr[4];
			
			// 有为空或0的脏数据不做处理
			if (StringUtils.isEmpty(tarDimType) || StringUtils.isEmpty(tarAppid) || StringUtils.isEmpty(tarEntityNum) || StringUtils.isEmpty(tarPropKey)
					|| tarDimId == null || tarDimId.equals(0L)) {
				continue;
			}
			
			for (Object[] srcArr : srcParamList) {
				String srcDimType = (String) srcArr[0];
				Long srcDimId = (Long) srcArr[1];
				String srcAppid = (String) srcArr[2];
				String srcEntityNum = (String) srcArr[3];
				String srcPropKey = (String) srcArr[4];
				
				// 五个关键查重字段都相同的，说明是同一条数据
				if (tarDimType.equals(srcDimType)
						&& tarDimId.equals(srcDimId)
						&& tarAppid.equals(srcAppid)
						&& tarEntityNum.equals(srcEntityNum)
						&& tarPropKey.equals(srcPropKey)) {
					forDeletePkIdTar.add(pkTarId);
					break;
				}
			}
		}
		
		// 还需要提前拿到ids
		int newInsertCount = srcParamList.size();
		// One id per source row, consumed by index i in the insert loop below.
		long[] newTarPkIds = DB.genLongIds("t_perm_userdatarule_prop", newInsertCount);
		
		long curUserId = RequestContext.get().getCurrUserId();
		try(TXHandle h = TX.required()){
			try {
				// 3 有删除数量的前提下，将删除id转成字符串来把它们删掉
				if (!forDeletePkIdTar.isEmpty()) {
					Set<String> forDelPkStrIdTar = forDeletePkIdTar.stream().map(String::valueOf).collect(Collectors.toSet());
					String delPkIdStrs = String.join(",", forDelPkStrIdTar);
					String deleteSql = new StringBuilder("delete from t_perm_userdatarule_prop where fid in(")
							.append(delPkIdStrs)
							.append(")")
							.toString();
					DB.execute(DBRoute.permission, deleteSql);
				}
				
				// 4 插入数据
				String insertCopyDataRuleSql = new StringBuilder("INSERT INTO t_perm_userdatarule_prop (")
						.append(" fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, ")
						.append(" fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid) ")
						.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
						.toString();
				List<Object[]> newSrcParamList = new ArrayList<>(8);

				for (int i = 0, len = srcParamList.size(); i < len; i++) {
					Object[] srcArr = srcParamList.get(i);
					String srcDimType = (String) srcArr[0];
					Long srcDimId = (Long) srcArr[1];
					String srcAppid = (String) srcArr[2];
					String srcEntityNum = (String) srcArr[3];
					String srcPropKey = (String) srcArr[4];
					String srcPropEntNum = (String) srcArr[5];
					Long srcDataRuleId = (Long) srcArr[6];
					String srcIncludeSub = (String) srcArr[7];
					
					long newPkId = newTarPkIds[i];
					
					// Twelve values in INSERT column order. fpropentnum comes right after
					// fpropkey.
					newSrcParamList.add(new Object[] {newPkId, targetUserId, srcAppid, srcEntityNum, srcPropKey, srcPropEntNum, srcDataRuleId, srcDimId, srcIncludeSub, srcDimType, new Date(), curUserId});
				}
				
				DB.executeBatch(DBRoute.permission, insertCopyDataRuleSql, newSrcParamList);
			}catch(Exception e) {
				h.markRollback();
				logger.error("DataRuleCache.copyUserBdPropDataRule error", e);
				throw new KDBizException( new ErrorCode("0", e.getMessage()));
			}
		}
	}

	/**
	 * 获取多对基础资料类型的基础资料属性的所有可用的基础资料id
	 * @param userId 用户Id
	 * @param appId 分配时的应用标识
	 * @param dataEntityType 实体类型
	 * @param mulBaseDataPropKey 多对基础属性的标识
	 * @param selectedPkIds 准备选择的基础资料id，可以为null（不限制可选的范围）或为需要判断的ids
	 * @param dimObjIds 页面自定义的维度ids,用于需要读取组织级再判断的配置方式
	 * @param customParam 用户自定义参数
	 * @return Map<String, Object> key:disabled, items 不可用的ids
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId,
			IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {
		// The copy keeps the caller's list unchanged by the type conversion and removeAll below.
		List<Object> newSelectedPkIds = null;
		if (selectedPkIds != null) {
			newSelectedPkIds = new ArrayList<>(selectedPkIds);
		}
		
		// 返回结果
		Map<String, Object> resultMap = new HashMap<>(8);
		List<Object> ablePkIds = new ArrayList<>();
		
		String entityNum = dataEntityType.getName();

		// 1. 构建权限校验应用标识
		String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		// appId may be an app number. It is normalized first, then mapped to the app used for
		// permission checks on this entity.
		String checkPermAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum);
		
		// 2. 获取具体的组合判断之后的主数据规则过滤
		QFilter dataRuleQFilter = getDataRuleForBdProp(userId, checkPermAppId, dataEntityType, mulBaseDataPropKey,
				"47150e89000000ac", dimObjIds, true, customParam);
		// With no data-rule filter, the result is "disabled" with an empty item list.
		if (dataRuleQFilter == null) {
			resultMap.put("key", "disabled");
			resultMap.put("items", ablePkIds);
			return resultMap;
		}
		
		// 3. 根据实体标识获取对应的基础资料类型
		IDataEntityProperty mulBaseDataProp = ((MainEntityType) dataEntityType).findProperty(mulBaseDataPropKey);
		if (mulBaseDataProp == null) {
			logger.error("mulBaseDataPropKey:" + mulBaseDataPropKey + " can't find!");
			
			resultMap.put("key", "disabled");
			resultMap.put("items", ablePkIds);
			return resultMap;
		}
		
		String mulBdType = ((MulBasedataProp) mulBaseDataProp).getBaseEntityId();
		
		// 4. 和控件已选的值合并
		QFilter idFilter = null;
		QFilter matchFilter = dataRuleQFilter;
		
		boolean selectPkIdsIsEmpty = newSelectedPkIds == null || newSelectedPkIds.isEmpty();
		if (!selectPkIdsIsEmpty) {
			// 确定pk值的类型
			Object firstPkId = newSelectedPkIds.get(0);
			// 如果id是long型，但是firstPkId不是long
			if (dataEntityType.getPrimaryKey() instanceof LongProp) {
				if(!(firstPkId instanceof Long)) {
					newSelectedPkIds = newSelectedPkIds.stream().map(p->Long.valueOf((String)p)).collect(Collectors.toList());
				}
			}else {
				// 如果id是非long型，但是firstPkId不是String
				if (!(firstPkId instanceof String)) {
					newSelectedPkIds = newSelectedPkIds.stream().map(p->String.valueOf(p)).collect(Collectors.toList());
				}
			}
			
			// Limits the query to the selected ids, so matchIds can only contain selected values.
			idFilter = new QFilter("id", "in", newSelectedPkIds);

			matchFilter = matchFilter.and(idFilter);
		}
		
		// 5. 把具体的id都查出来
		DynamicObjectCollection idDoc = QueryServiceHelper.query(mulBdType, "id", new QFilter[] {matchFilter});

		List<Object> matchIds = new ArrayList<>(10);
		if (idDoc != null && !idDoc.isEmpty()) {
			for (DynamicObject dObj : idDoc) {
				Object idObj = dObj.get("id");
				if (idObj == null) {
					continue;
				}
				matchIds.add(idObj);
			}
		}
		
		// 6. 从传入的ids中去掉符合的，剩下的即为不可用的
		if (!selectPkIdsIsEmpty) {
			if (!matchIds.isEmpty()) {
				newSelectedPkIds.removeAll(matchIds);
			}
			resultMap.put("key", "disabled");
			resultMap.put("items", newSelectedPkIds);
			return resultMap;
		}
		
		// 7. 只是获取完整的数据权限集内的ids的case下
		// 8. resultMap 表示 禁用的值
		
		DynamicObjectCollection notMatchIdDoc = QueryServiceHelper.query(mulBdType, "id", new QFilter[] { new QFilter("id", "not in", matchIds)});
		List<Object> notMatchIds = new ArrayList<>(10);
		if (notMatchIdDoc != null && !notMatchIdDoc.isEmpty()) {
			for (DynamicObject dObj : notMatchIdDoc) {
				Object idObj = dObj.get("id");
				if (idObj == null) {
					continue;
				}
				notMatchIds.add(idObj);
			}
		}
		resultMap.put("key", "disabled");
		resultMap.put("items", notMatchIds);
		return resultMap;
	}
}
