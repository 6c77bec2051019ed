package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormConfig;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.model.UserPermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * 权限相关公用工具类
 */
public class PermCommonUtil {
	private static Log logger = LogFactory.getLog(PermCommonUtil.class);
	
	/**
	 * 获取灰度客户的appId信息
	 * @param pEntityNum
	 * @return
	 */
	private static String getAppIdFromGrayInfo(String pEntityNum) {
		// This returns null when gray upgrade is off, the user has no app groups, no group's form
		// config names pEntityNum with an app number, or that app number has no gray app info.
		boolean isGrayUpgrade = PermGrayHelper.isGrayUpgrade();
		if(!isGrayUpgrade) {
			return null;
		}
		
		String curUserId = String.valueOf(RequestContext.get().getCurrUserId());
		String accountId = RequestContext.get().getAccountId();
		
		// 获取用户与分组关系
		Map<String,String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(curUserId, accountId);
		
		if(CollectionUtils.isEmpty(appNumAndGroupMap)) {
			return null;
		}
		
		// Group values are de-duplicated, so each group's form configs load once even when several
		// apps share a group.
		Set<String> appGroups = new HashSet<>(8);
		for(String appGroup : appNumAndGroupMap.values()) {
			appGroups.add(appGroup);
		}
		
		// 通过分组与实体关系获取应用
		String grayAppNum = null;
		// The first group with a matching form config wins. HashSet order is unspecified, so if
		// several groups match, which one is chosen is not fixed.
		for(String appGroup : appGroups) {
			List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
			if(CollectionUtils.isEmpty(formConfigs)) {
				continue;
			}
			for(FormConfig fc : formConfigs) {
				String entityNum = fc.getEntityTypeId();
				String tempAppNum = fc.getBizAppNumber();
				if(pEntityNum.equals(entityNum) && StringUtils.isNotEmpty(tempAppNum)) {
					grayAppNum = tempAppNum;
					break;
				}
			}
			
			if(StringUtils.isNotEmpty(grayAppNum)) {
				break;
			}
		}
		
		if(StringUtils.isEmpty(grayAppNum)) {
			return null;
		}
		
		List<AppInfo> loadGrayAppInfoList = PermGrayHelper.loadGrayAppInfoList();
		AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(grayAppNum, loadGrayAppInfoList);
		if(appInfo == null) {
			return null;
		}
		
		return appInfo.getId();
	}
	
	/**
	 * 获批量取逐行校验的实体和应用ID的关系
	 * @param curAppId
	 * @return
	 */
	@Deprecated
	public static Map<String, String> getCheckPermEntityAppMap(String curAppId, List<String> entityNums) {
		// entOriAppIdMap is built with an empty entity list, then passed on as the precomputed
		// map.
		Map<String,String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
		Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
		extAppAndOrgnlAppRelParamMap.put("entityNumList",new ArrayList<>(1));
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap",extAppOrgnlAppMap);
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		return getCheckPermEntityAppMap(curAppId, entityNums, entOriAppIdMap);
	}

	/**
	 * 获批量取逐行校验的实体和应用ID的关系
	 * @param curAppId
	 * @return
	 * 
	 * @deprecated
	 * 被getCheckPermEntityAppMapNew替代
	 */
	@Deprecated
	public static Map<String, String> getCheckPermEntityAppMap(String curAppId, List<String> entityNums, Map<String, String> entOriAppIdMap) {
		Map<String,Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		Map<String,String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		return getCheckPermEntityAppMapNew(curAppId,entityNums,paramMap);
	}
	
	/**
	 * 获批量取逐行校验的实体和应用ID的关系
	 * @param curAppId
	 * @return
	 */
	public static Map<String, String> getCheckPermEntityAppMapNew(String curAppId, List<String> entityNums, Map<String, Object> paramMap) {
		Map<String, String> entOriAppIdMap = null;
		Map<String,String> extAppOrgnlAppMap = null;
		// paramMap为空时自行获取所需参数
		if(null == paramMap) {
			extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
			Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
			extAppAndOrgnlAppRelParamMap.put("entityNumList",new ArrayList<>(1));
			extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap",extAppOrgnlAppMap);
			entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		} else {
			// 若缺少关键参数，则先获取
			if(null == paramMap.get("extAppOrgnlAppMap")) {
				extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
			} else {
				extAppOrgnlAppMap = (Map<String, String>)paramMap.get("extAppOrgnlAppMap");
			}
			if(null == paramMap.get("entOriAppIdMap")) {
				Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
				extAppAndOrgnlAppRelParamMap.put("entityNumList",new ArrayList<>(1));
				extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap",extAppOrgnlAppMap);
				entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
			} else {
				entOriAppIdMap = (Map<String, String>)paramMap.get("entOriAppIdMap");
			}
		}
		
		String appId;
		// With no current app, or "bos", each entity is resolved on its own. A null or empty
		// entityNums gives an empty map. In the other branch entityNums must not be null.
		if(StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {
			Map<String, String> result = new HashMap<>(entityNums == null ? 16 : entityNums.size());
			if(null != entityNums && !entityNums.isEmpty()) {
				for(String entityNum:entityNums) {
					String tempAppId;
					// Entities with no cached app id are looked up and written back into
					// entOriAppIdMap. A map passed in through paramMap therefore gains these
					// entries for later calls.
					if(StringUtils.isEmpty(entOriAppIdMap.get(entityNum))) {
						try {
							tempAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
						} catch(Exception e) {
							logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);
							// An entity whose lookup throws is left out of the result, not mapped
							// to null.
							continue;
						}
						tempAppId = getAppId(extAppOrgnlAppMap, tempAppId);
						entOriAppIdMap.put(entityNum,tempAppId);
						appId = tempAppId;
					} else {
						appId = entOriAppIdMap.get(entityNum);
					}
					result.put(entityNum, appId);
				}
			}
			
			return result;
		}
		
		List<String> noPublishEntityNums = new ArrayList<>(10);
		Map<String, String> result = getMapInfoFromPublishApp(curAppId, entityNums);
		AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);
		
		// For an unknown app or an all-user app, an entity not published to it still maps to
		// curAppId if one of the app's menus opens a form whose entity is that entity.
		if(appInfo == null || appInfo.isAllUserApp()) {
			// 判断应用菜单中是否存在指定实体的菜单，若存在则该实体的应用id即为当前应用id
			List<AppMenuInfo> appMenus = AppMetadataCache.getAppMenusInfoByAppId(curAppId);
			
			List<String> formNumsFromMenu = new ArrayList<>(8);
			for(AppMenuInfo appMenu:appMenus) {
				String formNumFromMenu = appMenu.getFormId();
				if(StringUtils.isEmpty(formNumFromMenu)) {
					continue;
				}
				formNumsFromMenu.add(formNumFromMenu);
			}
			// Form numbers are resolved to entity numbers once here, so the per-entity loop below
			// only does map lookups.
			Map<String, String> formNumAndEntNumMap = getEntityNumsByFormNums(formNumsFromMenu);
			
			for(String tempEntityNum:entityNums) {
				if(!result.containsKey(tempEntityNum)) {
					boolean ifFound = false;
					for(AppMenuInfo appMenu:appMenus) {
						String formNumFromMenu = appMenu.getFormId();
						if(StringUtils.isEmpty(formNumFromMenu)) {
							continue;
						}
						String entityNumFromFormId = formNumAndEntNumMap.get(formNumFromMenu);
						if(!StringUtils.isEmpty(entityNumFromFormId) && tempEntityNum.equals(entityNumFromFormId)) {
							ifFound = true;
							break;
						}
					}
					if(!ifFound) {
						noPublishEntityNums.add(tempEntityNum);
					} else {
						result.put(tempEntityNum, curAppId);
					}
				}
			}
		} else {
			// For other apps, publishing is the only way to map to curAppId. Everything else falls
			// back to its own app id below.
			for(String tempEntityNum:entityNums) {
				if(!result.containsKey(tempEntityNum)) {
					noPublishEntityNums.add(tempEntityNum);
				}
			}
		}
		
		String tempAppId;
		if(!noPublishEntityNums.isEmpty()) {
			for(String entityNum:noPublishEntityNums) {
				if(StringUtils.isEmpty(entOriAppIdMap.get(entityNum))) {
					try {
						tempAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					} catch(Exception e) {
						logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);
						continue;
					}
					tempAppId = getAppId(extAppOrgnlAppMap, tempAppId);
					entOriAppIdMap.put(entityNum,tempAppId);
					appId = tempAppId;
				} else {
					appId = entOriAppIdMap.get(entityNum);
				}
				result.put(entityNum, appId);
			}
		}
		
		return result;
	}

	/**
	 * 获批量取逐行校验的实体和应用ID的关系
	 * @param curAppId
	 * @return
	 */
	public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums) {
		return getCheckPermEntityAppMap2(curAppId, entityNums,null);
	}
	
	/**
	 * 获批量取逐行校验的实体和应用ID的关系
	 * @param curAppId
	 * @return
	 * 
	 * @deprecated
	 * 被getCheckPermEntityAppMap2New替代
	 */
	@Deprecated
	public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums, Map<String, String> entOriAppIdMap) {
		Map<String,Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		Map<String,String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		return getCheckPermEntityAppMap2New(curAppId,entityNums,paramMap);
	}
	
	/**
	 * 获批量取逐行校验的实体和应用ID的关系
	 * @param curAppId
	 * @return
	 */
	public static Map<String, String> getCheckPermEntityAppMap2New(String curAppId, List<String> entityNums, Map<String, Object> paramMap) {
		Map<String, String> entOriAppIdMap = null;
		Map<String,String> extAppOrgnlAppMap = null;
		// paramMap为空时自行获取所需参数
		if(null == paramMap) {
			extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
			Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
			extAppAndOrgnlAppRelParamMap.put("entityNumList",new ArrayList<>(1));
			extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap",extAppOrgnlAppMap);
			entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		} else {
			// 若缺少关键参数，则先获取
			if(null == paramMap.get("extAppOrgnlAppMap")) {
				extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
			} else {
				extAppOrgnlAppMap = (Map<String, String>)paramMap.get("extAppOrgnlAppMap");
			}
			if(null == paramMap.get("entOriAppIdMap")) {
				Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
				extAppAndOrgnlAppRelParamMap.put("entityNumList",new ArrayList<>(1));
				extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap",extAppOrgnlAppMap);
				entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
			} else {
				entOriAppIdMap = (Map<String, String>)paramMap.get("entOriAppIdMap");
			}
		}
		
		String appId;
		if(StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {
			Map<String, String> result = new HashMap<>(entityNums == null ? 16 : entityNums.size());
			if(null != entityNums && !entityNums.isEmpty()) {
				for(String entityNum:entityNums) {
					String tempAppId;
					if(StringUtils.isEmpty(entOriAppIdMap.get(entityNum))) {
						try {
							tempAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
						} catch(Exception e) {
							logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);
							continue;
						}
						tempAppId = getAppId(extAppOrgnlAppMap, tempAppId);
						entOriAppIdMap.put(entityNum,tempAppId);
						appId = tempAppId;
					} else {
						appId = entOriAppIdMap.get(entityNum);
					}
					result.put(entityNum, appId);
				}
			}
			
			return result;
		}
		
		List<String> noPublishEntityNums = new ArrayList<>();
		Map<String, String> result = getMapInfoFromPublishApp(curAppId, entityNums);
		AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);
		
		// Unlike getCheckPermEntityAppMapNew, there is no menu matching here. When appInfo is
		// null, unpublished entities are not resolved and are absent from the result.
		if(appInfo != null) {
			for(String tempEntityNum:entityNums) {
				if(!result.containsKey(tempEntityNum)) {
					noPublishEntityNums.add(tempEntityNum);
				}
			}
		}
		
		String tempAppId;
		if(!noPublishEntityNums.isEmpty()) {
			for(String entityNum:noPublishEntityNums) {
				if(StringUtils.isEmpty(entOriAppIdMap.get(entityNum))) {
					try {
						tempAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					} catch(Exception e) {
						logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);
						continue;
					}
					tempAppId = getAppId(extAppOrgnlAppMap, tempAppId);
					entOriAppIdMap.put(entityNum,tempAppId);
					appId = tempAppId;
				} else {
					appId = entOriAppIdMap.get(entityNum);
				}
				result.put(entityNum, appId);
			}
		}
		
		return result;
	}

	/**
	 * This maps an app id to its original app through the shared relation map. If that map has no
	 * entry, only this one id is looked up through the private relation. The result may be empty
	 * when neither knows the id.
	 */
	private static String getAppId(Map<String, String> extAppOrgnlAppMap, String appId) {
		final String preAppId = appId;
		appId = extAppOrgnlAppMap.get(appId);
		if(StringUtils.isEmpty(appId)) {
			Map<String, String> extAppAndOrgnlAppRelPrivate = AppHelper.getExtAppAndOrgnlAppRelPrivate(Sets.newHashSet(preAppId));
			appId = extAppAndOrgnlAppRelPrivate.get(preAppId);
		}
		return appId;
	}

	/**
	 * 获取所有“子应用ID<->主应用ID”的应用关系列表
	 * 
	 * @return
	 * 
	 * @deprecated
	 * 被 AppHelper.getExtAppAndOrgnlAppRel 替代
	 */
	@Deprecated
	public static Map<String,String> getExtAppAndOrgnlAppRel(){
		return AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
	}
	
	/**
	 * 获取指定应用的“子应用ID<->主应用ID”的应用关系列表
	 * 
	 * @return
	 * 
	 * @deprecated
	 * 被 AppHelper.getExtAppAndOrgnlAppRel 替代
	 */
	@Deprecated
	public static Map<String,String> getExtAppAndOrgnlAppRel(String appId){
		return AppHelper.getExtAppAndOrgnlAppRel(appId);
	}
	
	/**
	 * 根据指定的应用ID列表，获取这些应用ID的扩展应用信息
	 * @return
	 */
	public static List<String> getExtAppByAppId(List<String> appIds) {
		List<String> result = new ArrayList<>(10);
		QFilter[] qFilters = null;
		// With a null or empty appIds list, no filter is passed. Otherwise, both the given apps
		// and the apps whose masterid is one of them are returned.
		if(!CollectionUtils.isEmpty(appIds)) {
			qFilters = new QFilter[] {new QFilter("id", "in", appIds).or("masterid", "in", appIds)};
		}
		Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, masterid",qFilters);

		for(DynamicObject dObj:appInfoMap.values()) {
			String id = dObj.getString("id");
			result.add(id);
		}
		return result;
	}
	
	/**
	 * 从已发布数据中获取信息
	 * @param appId
	 * @return
	 */
	public static Map<String, String> getMapInfoFromPublishApp(String appId, List<String> entityNums){
		Map<String, String> result = new HashMap<>(16);
		
		// Entities with no permission control type or no publish apps are skipped. Only entities
		// published to appId appear, each mapped to appId itself.
		for(String entityNum : entityNums) {
			PermissionControlType pct = EntityMetadataCache.getPermissionControlType(entityNum);
			if(pct == null) {
				continue;
			}
			
			List<String> publishApps = pct.getPublishApps();
			if(publishApps == null || publishApps.size() == 0) {
				continue;
			}
			
			if(publishApps.contains(appId)) {
				result.put(entityNum, appId);
			}
		}
		
		return result;
	}

	/**
	 * Both overloads delegate with null for the missing app id and form-number map.
	 */
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId) {
		return getUserPermWithNoOrg(userId, null);
	}

	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId) {
		return getUserPermWithNoOrg(userId, pAppId, null);
	}

	/**
	 * Both overloads delegate with null for the missing app id and form-number map.
	 */
	public static UserPermResult getUserPermInfo(Long userId) {
		return getUserPermInfo(userId, null);
	}

	public static UserPermResult getUserPermInfo(Long userId, String pAppId) {
		return getUserPermInfo(userId, pAppId, null);
	}

	/**
	 * 获取用户对应的所有权限信息（包括有效的没有组织关联的权限数据、还有权限快过期时间相关信息）
	 * @param userId
	 * @param pAppId
	 * @return
	 */
	public static UserPermResult getUserPermInfo(Long userId, String pAppId, Map<String, String> formNumEntityNumMap) {
		UserPermResult upr = new UserPermResult();
		Map<String, Map<String, Set<String>>> userPermInfoMap = getUserPermWithNoOrg(userId,pAppId,formNumEntityNumMap);
		upr.setUserPermInfoMap(userPermInfoMap);

		// 获取权限分配最近过期的时间
		// 1.计算常规角色分配的最近过期时间
		StringBuilder sbQueryCommonRoleClosestTimeSql = new StringBuilder()
				.append(" select ur.fstarttime, ur.fendtime ")
				.append(" from t_perm_userrole ur ")
				.append(" inner join t_perm_role r on (ur.froleid = r.fid and r.fenable = '1') ")
				.append(" where ur.fuserid = ? ");
		DataSet queryComRoleClosestTimeDS = DB.queryDataSet("queryComRoleClosestTimeDS", DBRoute.permission,
				sbQueryCommonRoleClosestTimeSql.toString(), new Object[]{userId});
		// closestTime starts at the default end time and only moves earlier, to the nearest future
		// start or end time across both role tables. If nothing qualifies, it keeps the default,
		// which the year check below relies on.
		Date closestTime = PermCommonUtil.getDefaultEndTime();// 默认保留原始默认值，后续进行判断如果没变的话就不用下发了
		Date now = new Date();
		while(queryComRoleClosestTimeDS.hasNext()) {
			Row row = queryComRoleClosestTimeDS.next();
			Date startTime = row.getDate("fstarttime");
			Date endTime = row.getDate("fendtime");
			// Only times after now count. An end time in the past is ignored, as is a start time
			// that has already passed, so an expired assignment does not hold closestTime at a
			// past moment.
			if(endTime != null && endTime.before(closestTime) && endTime.after(now)) {
				// 如果有效截止时间早于当前记录的最近过期时间，且大于当前时间（防止未使用线程逻辑，一直保留该过期时间信息）
				closestTime = endTime;
			}
			// A future start time also counts, because the user's permissions change when that
			// assignment becomes effective.
			if(startTime != null && startTime.before(closestTime) && startTime.after(now)) {
				// 如果有效开始时间早于当前记录的最近过期时间，且大于当前时间（防止未使用线程逻辑，一直保留该过期时间信息）
				closestTime = startTime;
			}
		}
		// 2.计算业务角色分配的最近过期时间
		StringBuilder sbQueryBizRoleClosestTimeSql = new StringBuilder()
				.append(" select ubr.fstarttime, ubr.fendtime ")
				.append(" from t_perm_userbizrole ubr ")
				.append(" inner join t_perm_bizrole br on (ubr.fbizroleid = br.fid and br.fenable = '1') ")
				.append(" where ubr.fuserid = ? ");
		DataSet queryBizRoleClosestTimeDS = DB.queryDataSet("queryBizRoleClosestTimeDS", DBRoute.permission,
				sbQueryBizRoleClosestTimeSql.toString(), new Object[]{userId});
		// This shares closestTime and now with the loop above, so the result is the earliest
		// qualifying time over both ordinary and business role assignments.
		while(queryBizRoleClosestTimeDS.hasNext()) {
			Row row = queryBizRoleClosestTimeDS.next();
			Date startTime = row.getDate("fstarttime");
			Date endTime = row.getDate("fendtime");
			if(endTime != null && endTime.before(closestTime) && endTime.after(now)) {
				// 如果有效截止时间早于当前记录的最近过期时间，且大于当前时间（防止未使用线程逻辑，一直保留该过期时间信息）
				closestTime = endTime;
			}
			if(startTime != null && startTime.before(closestTime) && startTime.after(now)) {
				// 如果有效开始时间早于当前记录的最近过期时间，且大于当前时间（防止未使用线程逻辑，一直保留该过期时间信息）
				closestTime = startTime;
			}
		}

		// getYear() counts from 1900. A value of 1099 is taken to mean no row moved closestTime
		// off the default, so no remaining expiry time is set.
		if(closestTime.getYear() == 1099) {
			// 默认值，不记录
		} else {
			// 计算实际有效权限过期的秒数
			int remainExpireTime = PermCommonUtil.calcRemainExpireTime(new Date(), closestTime);
			upr.setRemainExpireTime(remainExpireTime);
		}

		return upr;
	}
	
}
