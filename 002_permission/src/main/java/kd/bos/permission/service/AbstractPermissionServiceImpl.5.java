package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public abstract class AbstractPermissionServiceImpl implements PermissionService {

	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

	@Deprecated
	public boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
									 Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		// source and bizRoleId are ignored.
		return roleAssignOrgUser(roleId,dimType,assignInfo,dimObjInfo,ifAdd);
	}

	/**
	 * 角色分配与取消（与roleAssignOrgUser相反）
	 * @param roleId 角色id
	 * @param assignInfo 分配信息，结构 userId[orgId...]
	 * @param ifAdd true:分配, false:取消
	 */
	public boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd)
	{
		if(ifAdd) {
			return roleBundleUserOrg(roleId,dimType,assignInfo,dimObjInfo);
		} else {
			return roleUnbundleUserOrg(roleId,dimType,assignInfo);
		}
	}

	public boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		if(ifAdd) {
			return roleBundleUserOrg(roleId,assignInfo,dimType,dimObjInfo);
		} else {
			// Only element 0 of each entry is used, read as the org id. Dates are dropped because
			// unbinding matches on org and user only.
			Map<Long, List<Long>> newAssignInfo=new HashMap<>(assignInfo.size());
			for(Map.Entry<Long, List<Object[]>> entry1:assignInfo.entrySet()) {
				Long userId = entry1.getKey();
				List<Object[]> orgInfos = entry1.getValue();
				ArrayList<Long> list = new ArrayList<>(8);
				for(Object[] orgInfo1:orgInfos) {
					// The element must be a Long or the cast throws.
					list.add((Long)orgInfo1[0]);
				}
				newAssignInfo.put(userId, list);
			}
			return roleUnbundleUserOrg(roleId,dimType,newAssignInfo);
		}
	}

	public boolean roleAssignUserOrg(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd) {
		// The dimension defaults to "bos_org".
		return roleAssignUserOrg(roleId,"bos_org",assignInfo,orgInfo,ifAdd);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		return roleAssignUserOrg(roleId,assignInfo,dimType,dimObjInfo,ifAdd);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
			Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
		return roleAssignUserOrg(roleId,dimType,assignInfo,dimObjInfo,ifAdd);
	}

	/**
	 * 用户与角色分配或取消
	 * @param assignInfo 分配信息， 结构：orgId: roleId...
	 * @param ifAdd true:分配, false:取消
	 */
	public boolean userAssignRole(Long userId, Map<Long, List<String>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd) {
		if(ifAdd) {
			// This overload always uses the "bos_org" dimension.
			return userBundleRole(userId,"bos_org",assignInfo,orgInfo);
		}else {
			return userUnbundleRole(userId,"bos_org",assignInfo);
		}
	}

	public boolean userAssignRole(Long userId, String dimType,Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		if(ifAdd) {
			return userBundleRole(userId,dimType,assignInfo,dimObjInfo);
		}else {
			return userUnbundleRole(userId,dimType,assignInfo);
		}
	}

	public boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
		if(ifAdd) {
			return userBundleRole(userId,assignInfo,dimType,dimObjInfo);
		}else {
			// Only element 0 of each entry is used, read as the role id. Any dates are ignored
			// when unbinding.
			Map<Long, List<String>> newAssignInfo=new HashMap<>();
			for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet()) {
				Long orgId = entry.getKey();
				List<Object[]> roleInfos = entry.getValue();

				ArrayList<String> list = new ArrayList<>();
				for(Object[] roleInfo:roleInfos) {
					list.add((String)roleInfo[0]);
				}
				newAssignInfo.put(orgId, list);
			}
			return userUnbundleRole(userId,dimType,newAssignInfo);
		}
	}

	/**
	 * 用户\角色绑定
	 * @param userId 用户id
	 * @param assignInfo 分配信息, 结构 orgId: roleId...
	 * @param dimType 分配主体的维度
	 */
	@Deprecated
	public boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId) {
		return userAssignRole(userId, assignInfo,dimType,orgInfo,ifAdd);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public boolean userAssignRole(Long userId, String dimType,Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId){
		return userAssignRole(userId, dimType,assignInfo,dimObjInfo,ifAdd);
	}

	/**
	 * 角色绑定取消 (主体为用户组)
	 * @param roleId 角色id
	 * @param unbundleInfo  取消信息  结构 orgId[userId...]
	 */
	private boolean roleUnbundleOrgUser(String roleId,String dimType, Map<Long, List<Long>> unbundleInfo) {
		try {
			QFilter newFilter = null;
			// Each (role, org, user) triple becomes one AND clause, and the clauses are joined
			// with OR so a single delete removes them all.
			for(Map.Entry<Long,List<Long>> entry:unbundleInfo.entrySet()) {
				Long orgId = entry.getKey();
				List<Long> valueList = entry.getValue();
				for(Long userId:valueList) {
					QFilter qfilter=new QFilter("role","=",roleId).and(new QFilter("org","=",orgId)).and(new QFilter("user","=",userId));
					if(null==newFilter) {
						newFilter = qfilter;
					}else {
						newFilter = newFilter.or(qfilter);
					}
				}
			}

			// Empty input, or input whose lists are all empty, deletes nothing and returns false.
			if (null == newFilter) {
				return false;
			}
			DeleteServiceHelper.delete("perm_userrole", new QFilter[] { newFilter });
			Set<Long> forClearCacheUserIds =new HashSet<>();
			for (Map.Entry<Long, List<Long>> entry : unbundleInfo.entrySet()) {
				List<Long> userIds = entry.getValue();
				for (Long userId : userIds) {
					forClearCacheUserIds.add(userId);
				}
			}
			// The whole permission cache is cleared. The form-rights notice goes only to the
			// affected users, and a failure there is logged without changing the result.
			PermissionServiceHelper.clearAllCache();
			if (PermCommonUtil.isEnableAuthorityChangeNotice()){
				try {
					// 清除领域缓存信息
					FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
				}catch (Exception ex){
					logger.error("[clearDynamicCache]清除领域缓存异常",ex);
				}
			}
			return true;
		}catch(Exception e) {
			// Any failure is logged and reported as false instead of being thrown.
			logger.error(e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * 角色绑定取消 (主体为用户)
	 * @param roleId 角色id
	 * @param unbundleInfo  取消信息  结构 userId[orgId...]
	 */
	private boolean roleUnbundleUserOrg(String roleId,String dimType, Map<Long, List<Long>> unbundleInfo) {
		boolean result=false;
		try {
			//结构 userId[orgId...] -> orgId[userId...]
			Map<Long, List<Long>> unbundleInfoForOrg=new HashMap<>();
			for(Map.Entry<Long, List<Long>> entry:unbundleInfo.entrySet()) {
				Long userId = entry.getKey();
				List<Long> orgIds = entry.getValue();
				for(Long orgId:orgIds) {
					unbundleInfoForOrg.computeIfAbsent(orgId, k->new ArrayList<Long>()).add(userId);
				}
			}
			result=roleUnbundleOrgUser(roleId,dimType,unbundleInfoForOrg);
			return result;
		}catch(Exception e) {
			logger.error(e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * 用户角色解绑。
	 */
	private boolean userUnbundleRole(Long userId,String dimType, Map<Long, List<String>> unbundleInfo) {
		boolean result=true;
		Map<String,Map<Long,List<Long>>> roleUnbundleOrgUserMap=new HashMap<>();
		// Every per-role delete joins this required transaction. An exception marks it for
		// rollback, so the deletes already done for other roles are undone too.
		try(TXHandle h = TX.required()) {
			try {
				// 结构 orgId:roleId -> roleId:org[userId...]
				for(Map.Entry<Long, List<String>> entry:unbundleInfo.entrySet()) {
					Long dimObjId = entry.getKey();
					List<String> roleIds = entry.getValue();
					for(String roleId:roleIds) {
						roleUnbundleOrgUserMap.computeIfAbsent(roleId, k1->new HashMap<Long,List<Long>>())
								.computeIfAbsent(dimObjId, k2->new ArrayList<Long>()).add(userId)
						;
					}
				}

				for(Map.Entry<String,Map<Long,List<Long>>> entry:roleUnbundleOrgUserMap.entrySet()) {
					String roleId = entry.getKey();
					Map<Long,List<Long>> orgUserMap = entry.getValue();
					// The && short-circuits: once one role returns false, the remaining roles are
					// not unbundled, and the result stays false.
					result = result&&roleUnbundleOrgUser(roleId,dimType,orgUserMap);
				}
			} catch (Exception e) {
				h.markRollback();
				logger.error(e.getLocalizedMessage());
				result = false;
			}
		}finally {
			if(!result) {
				Set<Long> forClearCacheUserIds =new HashSet<>();
				for(Map.Entry<String,Map<Long,List<Long>>> entry:roleUnbundleOrgUserMap.entrySet()) {
					Map<Long,List<Long>>  orgUserMap= entry.getValue();
					for(Map.Entry<Long, List<Long>> tempEntry:orgUserMap.entrySet()) {
						List<Long> userIds=tempEntry.getValue();
						for(Long tempUserId:userIds) {
							forClearCacheUserIds.add(tempUserId);
						}
					}
				}
				UserAppCache.removeUserAppCache();
				UserMenuCache.removeUserMenuAllCache();
				UserHasPermOrgCache.clearUserLoginOrgs(forClearCacheUserIds);
				UserHasPermDimObjCache.removeAllCache();
				FieldPermissionCache.removeAllCache();
				DataPermissionCache.removeAllCache();
				DataRuleCache.removeAllCache();
				CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
				if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
					try {
						// 清除领域缓存信息
						FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
					} catch (Exception e1) {
						logger.error("[clearDynamicCache]清除领域缓存异常",e1);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 角色绑定用户(主体是用户组有效期+includeSubOrg)
	 * @param roleId 角色id
	 * @param assignInfo 分配信息  结构：orgId[userId,[startDate, endDate]...]
	 * @param dimType 维度ID
	 * 如果存在已有角色权限，则更新。
	 * 如果不存在角色权限，则新建。
	 */

	private boolean roleBundleOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo) {
		if (dimType.equals("DIM_ORG")) {
			dimType = "bos_org";
		} else if (dimType.equals("DIM_BCM_MODEL")) {
			dimType = "bcm_model";
		}

		// If the role cannot be loaded, the method returns false before anything is written.
		DynamicObject roleObj= BusinessDataServiceHelper.loadSingle(roleId,"perm_role");
		if(null==roleObj) {
			return false;
		}
		// A null map is treated as empty, so every org then defaults to not including sub-orgs.
		if(null==dimObjInfo) {
			dimObjInfo=new HashMap<>();
		}
		try {
			StringBuilder selectFieldsBuilder=new StringBuilder()
					.append("id").append(",")
					.append("org").append(",")
					.append("user").append(",")
					.append("dimtype").append(",")
					.append("source").append(",")
					.append("bizroleid").append(",")
					.append("includesuborg").append(",")
					.append("starttime").append(",")  //包含有效期
					.append("endtime")
			;
			String selectedField=selectFieldsBuilder.toString();
			String tableName="perm_userrole";
			QFilter[] arrQf= {
					new QFilter("role","=",roleId),
					new QFilter("dimtype","=",dimType)
			};
			// Only rows for this role and dimension are loaded. Each requested entry is matched
			// against all of them by a linear scan.
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load(tableName,selectedField,arrQf);

			List<DynamicObject> forInsertObjs=new ArrayList<>();
			List<DynamicObject> forUpdateObjs=new ArrayList<>();
			if(null==arrDObj || arrDObj.length==0) {
				for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet()) {
					Long orgId = entry.getKey();

					Boolean includeSubOrg = dimObjInfo.get(orgId);
					if(null==includeSubOrg) {
						includeSubOrg =Boolean.FALSE;
					}

					List<Object[]> userInfos = entry.getValue();
					for(Object[] userInfo:userInfos) {
						DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject(tableName);
						newDObj.set("org", orgId);
						newDObj.set("user", userInfo[0]);
						newDObj.set("role", roleId);
						newDObj.set("includesuborg", includeSubOrg);
						newDObj.set("dimtype", dimType);
						// New rows always get source "2" and bizroleid 0. The source and bizRoleId
						// passed to the deprecated overloads never reach this point.
						newDObj.set("source", "2");
						newDObj.set("bizroleid",0L);
						// With no existing rows, dates are copied only for entries of three or
						// more elements; a two-element entry gets no start time either.
						if(userInfo.length>2) {  //新增开始日期和结束日期
							newDObj.set("starttime", userInfo[1]);
							newDObj.set("endtime", userInfo[2]);
						}

						forInsertObjs.add(newDObj);
					}

				}
			}else {

				for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet()) {
					Long orgId = entry.getKey();
					Boolean includeSubOrg = dimObjInfo.get(orgId);
					if(null==includeSubOrg) {
						includeSubOrg =Boolean.FALSE;
					}

					List<Object[]> userInfos = entry.getValue();
					for(Object[] userInfo:userInfos) {
						boolean ifFound=false;
						for(DynamicObject dObj: arrDObj) {
							Long tempOrgId = dObj.getLong("org.id");
							Long tempUserId = dObj.getLong("user.id");
							Date startTime = dObj.getDate ("starttime");
							Date endTime = dObj.getDate ("endtime");

							// A row matches only on the same org and user, and then only if the
							// request carries no dates or carries both dates equal to the stored
							// ones (null equals null). A two-element entry never matches, so it
							// always adds a new row. The first matching row wins. The user id is
							// compared with Long.equals, so an Integer id never matches.
							if(tempOrgId.equals(orgId) && tempUserId.equals(userInfo[0]) ){
								//权限项已存在且有效期相同，更新是否包含下级
								if( (userInfo.length == 1) ||
										(userInfo.length > 2 && Objects.equals(startTime, userInfo[1])
												&& Objects.equals(endTime, userInfo[2]))
								){
									dObj.set("includesuborg", includeSubOrg);
									forUpdateObjs.add(dObj);
									ifFound=true;
									break;
								}
							}
						}
						//新建
						if(!ifFound) {
							DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject(tableName);
							newDObj.set("org", orgId);
							newDObj.set("user", userInfo[0]);
							newDObj.set("role", roleId);
							newDObj.set("includesuborg", includeSubOrg);
							newDObj.set("dimtype", dimType);
							newDObj.set("source", "2");
							newDObj.set("bizroleid",0L);
							//新增开始日期和结束日期
							if(userInfo.length>1 && userInfo[1]!=null) {
								newDObj.set("starttime", userInfo[1]);
							}
							if(userInfo.length>2 && userInfo[2]!=null) {
								newDObj.set("endtime", userInfo[2]);
							}
							forInsertObjs.add(newDObj);
						}
					}
				}
			}
			// Inserts and updates are saved in two separate calls. Either list may be empty.
			SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[0]));
			SaveServiceHelper.save(forUpdateObjs.toArray(new DynamicObject[0]));
			Set<Long> forClearCacheUserIds =new HashSet<>();
			for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet()) {
				List<Object[]> userInfos = entry.getValue();
				for(Object[] userInfo:userInfos) {
					// Cache clearing covers every requested user, whether their row was inserted
					// or updated.
					forClearCacheUserIds.add((Long)userInfo[0]);
				}
			}
			PermissionServiceHelper.clearAllCache();
			if (PermCommonUtil.isEnableAuthorityChangeNotice()){
				try {
					// 清除领域缓存信息
					FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
				}catch (Exception ex){
					logger.error("[clearDynamicCache]清除领域缓存异常",ex);
				}
			}
			return true;
		}catch(Exception e) {
			logger.error(e.getLocalizedMessage());
		}
		return false;
	}

	private boolean roleBundleOrgUser(String roleId,String dimType, Map<Long, List<Long>> assignInfo,Map<Long, Boolean> dimObjInfo) {
		Map<Long, List<Object[]>> newAssignInfo =new HashMap<>();
		// An empty map returns false without touching the role or the table.
		if(assignInfo.isEmpty()) {
			return false;
		}
		for(Map.Entry<Long, List<Long>> entry:assignInfo.entrySet()) {
			List<Object[]> newUserInfos=new ArrayList<Object[]>(8);
			Long orgId = entry.getKey();
			List<Long> userInfos = entry.getValue();
			for(Long userId:userInfos) {
				newUserInfos.add(new Object[] {userId});
			}

			newAssignInfo.put(orgId, newUserInfos);
		}
		return roleBundleOrgUser(roleId,newAssignInfo,dimType,dimObjInfo);
	}

	/**
	 * 角色绑定用户(主体为用户组)
	 * @param roleId 角色id
	 * @param assignInfo 分配信息  结构：userId[orgId...]
	 * @param orgInfo 组织信息
	 */
	private boolean roleBundleUserOrg(String roleId,String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo) {
		Map<Long, List<Object[]>> newAssignInfo =new HashMap<>();
		if(assignInfo.isEmpty()) {
			return false;
		}
		//结构 userId[orgId...] -> userId[[orgId]...]
		for(Map.Entry<Long, List<Long>> entry:assignInfo.entrySet()) {
			List<Object[]> newUserInfos=new ArrayList<Object[]>(8);
			Long orgId = entry.getKey();
			List<Long> userInfos = entry.getValue();
			for(Long userId:userInfos) {
				newUserInfos.add(new Object[] {userId});
			}

			newAssignInfo.put(orgId, newUserInfos);
		}
		return roleBundleUserOrg(roleId,newAssignInfo,dimType,orgInfo);
	}

	/**
	 * 角色绑定用户(主体为用户组)
	 * @param roleId 角色id
	 * @param assignInfo 分配信息  结构：userId[org,[dateFrom,dateTo]...]
	 * @param orgInfo 组织信息
	 */
	private boolean roleBundleUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
			Map<Long, Boolean> orgInfo) {
		boolean result=false;
		try {
			//结构 userId[orgId,[dateFrom,dateTo]...] -> orgId[userId,[dateFrom,dateTo]...]
			Map<Long, List<Object[]>> assignInfoForOrg=new HashMap<>();
			for(Map.Entry<Long, List<Object[]>> entry:assignInfo.entrySet()) {
				Long userId = entry.getKey();
				List<Object[]> orgInfos = entry.getValue();
				for(Object[] orgObj:orgInfos) {
					// A one-element entry carries only the org. Any other entry is read as org,
					// start date and end date, so it needs at least three elements. A shorter one
					// throws here and the method logs it and returns false.
					if(orgObj.length==1) {
						assignInfoForOrg.computeIfAbsent((Long)orgObj[0], k->new ArrayList<Object[]>())
						.add(new Object[]{userId});
					}else {
						assignInfoForOrg.computeIfAbsent((Long)orgObj[0], k->new ArrayList<Object[]>())
						.add(new Object[]{userId,orgObj[1],orgObj[2]});
					}
				}
			}
			result=roleBundleOrgUser(roleId,assignInfoForOrg,dimType,orgInfo);
			return result;
		}catch(Exception e) {
			logger.error(e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * 用户\角色绑定
	 * @param userId 用户id
	 * @param assignInfo 分配信息, 结构 orgId: roleIds集合
	 * @param dimType 分配主体的维度
	 */
	private boolean userBundleRole(Long userId, String dimType, Map<Long, List<String>> assignInfo,Map<Long, Boolean> dimObjInfo) {
		Map<Long, List<Object[]>> newAssignInfo =new HashMap<>();
		if(assignInfo.isEmpty()) {
			return false;
		}
		for(Map.Entry<Long, List<String>> entry:assignInfo.entrySet()) {
			List<Object[]> newRoleInfos=new ArrayList<Object[]>(10);
			Long orgId = entry.getKey();
			List<String> roleInfos = entry.getValue();
			for(String roleInfo:roleInfos) {
				newRoleInfos.add(new Object[] {roleInfo});
			}

			newAssignInfo.put(orgId, newRoleInfos);
		}
		return userBundleRole(userId,newAssignInfo,dimType,dimObjInfo);
	}

}
