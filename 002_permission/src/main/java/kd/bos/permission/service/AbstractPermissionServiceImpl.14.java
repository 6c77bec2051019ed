package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.BatchCheckPermCache;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.EntityMapHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.permission.model.perm.req.app.GetExtAppAndOrgnlAppRelReq;
import kd.bos.permission.model.perm.req.form.GetAppIdByFormNumReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * Base implementation of PermissionService. Almost every method delegates straight to a static
 * helper, cache or service, and the class keeps no fields of its own.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

	/**
	 *
	 * 验证管理员组公共信息
	 *
	 * @param userId 修改/查看/删除请求来源的用户ID
	 * @param adminGroupId 管理员组ID
	 * @param type 操作类型
	 * @return 校验结果，成功时携带管理员组
	 */
	private PermResult checkAdminCommonInfo(Long userId, Long adminGroupId, String type) {
		// 判断管理员组是否存在
		DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId,"perm_admingroup");
		// loadSingleFromCache yields null for an id with no record. That case ends here with a
		// failure and never reaches the scheme check.
		if (adminGroup == null) {
			return PermResult.fail(ResManager.loadKDString("该管理员组不存在。",
					"AbstractPermissionServiceImpl_42", "bos-mservice-permission", new Object[0]));
		}
		// A group from another admin scheme is rejected even if the user could otherwise manage
		// it. Both ids are primitive longs, so this compares values and not references.
		long adminSchemeId = adminGroup.getLong("adminscheme.id");
		long currentAdminSchemeId = PermCommonUtil.cunrrentAdminStrategy();
		if(currentAdminSchemeId != adminSchemeId){
			return PermResult.fail(ResManager.loadKDString("该管理员组不属于当前虚拟管理员控制策略。", "AbstractPermissionServiceImpl_43",
					"bos-mservice-permission", new Object[0]));
		}
		// This range check runs last, so it only runs for a group that exists and belongs to the
		// current scheme. At this point currentAdminSchemeId equals the group's own scheme id.
		boolean verifyAdminGroupRange = AdminGroupService.verifyAdminGroupRange(userId,currentAdminSchemeId,adminGroupId,type);
		if(!verifyAdminGroupRange){
			return PermResult.fail(ResManager.loadKDString("当前分组不在您的控制范围内，您无权进行新增删除等操作。", "AbstractPermissionServiceImpl_45", "bos-mservice-permission", new Object[0]));
		}
		// On success the loaded group travels inside the result, so a caller can use it without
		// loading perm_admingroup again.
		return PermResult.ok(adminGroup);
	}

	/**
	 * 保存管理员组权限
	 *
	 * @param type  操作类型
	 * @param adminGroupId 管理员组ID
	 * @param addPerms 新增权限
	 * @param delPerms 删除权限
	 * @return 保存结果
	 */
	public PermResult saveAdminGroupPerm(String type, Long adminGroupId, Set<String> addPerms,
			Set<String> delPerms) {
		// Type, group id and both permission sets go through unchanged, and the result is returned
		// as is.
		return AdminGroupService.saveAdminGroupPerm(type, adminGroupId, addPerms, delPerms);
	}

	/**
	 * 获取用户有权限的描述对象ID
	 *
	 * @param userId 用户ID
	 * @param appId 应用ID
	 * @param dimType 控制对象
	 * @return 有权限的描述对象ID
	 */
	public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String dimType) {
		// The try-with-resources closes the span even when the cache lookup throws. The tags are
		// set before the lookup, so a failed call still carries userId, appId and dimType.
		try(TraceSpan span = Tracer.create("Permission", "getHasPermDimObjs");){
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("dimType", dimType);
			// The result comes from UserHasPermDimObjCache, so it reflects whatever that cache
			// holds for the user, app and dimension.
			return UserHasPermDimObjCache.getUserHasPermDimObjs(userId, appId, dimType);
		}
	}

	/**
	 * 批量检查权限功能点是否有权限
	 *
	 * @param pUserId 	用户ID
	 * @param pAppId 	应用ID
	 * @param pFormNum 	标识
	 * @return 功能点集合<权限项(itemId)，是否有权限>
	 */
	public Map<String, Boolean> getMultiPermItemInfos(long pUserId, String pAppId, String pFormNum) {
		// Only element 0 (the mapped form number) is used. The app id passed on stays the caller's
		// original pAppId, even if the mapping carries another one.
		String[] entityAppArr = changeCheckPermEntity(pFormNum, pAppId);
		pFormNum = entityAppArr[0];

		// The returned map is keyed by permission item id, as built by BatchCheckPermCache for the
		// mapped form number.
		return BatchCheckPermCache.getMultiPermItemInfos(pUserId, pAppId, pFormNum);
	}

	/**
	 * 批量检查权限功能点是否有权限
	 * @param userId 用户ID
	 * @param appId 应用ID
	 * @param formNumber 标识
	 * @param itemIds 要查询的功能权限集合
	 * @return map<权限功能点，是否有权限>
	 */
	@Override
	public Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String formNumber, Set<String> itemIds) {
		// Same mapping as getMultiPermItemInfos. The form number is replaced by its mapped value,
		// while appId goes through unchanged.
		String[] entityAppArr = changeCheckPermEntity(formNumber, appId);
		formNumber = entityAppArr[0];
		return BatchCheckPermCache.checkMultiPermItemInfos(userId, appId, formNumber, itemIds);
	}

	/**
	 * 查询业务角色
	 */
	public BizRoleInfo[] queryBizRoles(QFilter q) {
		return BizRoleService.queryBizRoles(q);
	}

	/**
	 * 获取业务角色基本信息
	 * @param bizRoleId 业务角色ID
	 */
	public BizRoleInfo getBizRoleInfoById(Long bizRoleId) {
		return BizRoleService.getBizRoleInfoById(bizRoleId);
	}

	/**
	 * 获取业务角色指定功能授权信息
	 * @param bizRoleId 业务角色ID
	 */
	public List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {
		return BizRoleService.getBizRolePermByBizRoleId(bizRoleId);
	}

	/**
	 * 获取业务角色指定功能权限禁用信息
	 * @param bizRoleId 业务角色ID
	 */
	public List<BizRoleInfo.BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId) {
		return BizRoleService.getBizRoleDisPermByBizRoleId(bizRoleId);
	}

	/**
	 * 根据业务角色ID获取关联的用户
	 * @param bizRoleId 业务角色ID
	 * @return 用户ID列表
	 */
	public List<Long> getUsersByBizRoleID(Long bizRoleId) {
		return BizRoleService.getUsersByBizRoleID(bizRoleId);
	}

	/**
	 * 根据业务角色编码获取关联的用户
	 * @param bizRoleNum 业务角色编码
	 * @return 用户ID列表
	 */
	public List<Long> getUsersByBizRoleNum(String bizRoleNum) {
		return BizRoleService.getUsersByBizRoleNum(bizRoleNum);
	}

	/**
	 * 根据用户ID获取绑定的业务角色ID列表
	 * @param userID 用户ID
	 */
	public List<Long> getBizRolesByUserID(Long userID) {
		return BizRoleService.getBizRolesByUserID(userID);
	}

	/**
	 * 增加业务角色
	 * @param bizRoleInfo 业务角色信息
	 * @param processInfo 执行结果信息
	 */
	public boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
		return BizRoleService.newBizRole(bizRoleInfo, processInfo);
	}

	/**
	 * 修改业务角色表单头信息
	 * @param bizRoleInfo 业务角色信息
	 * @param processInfo 执行结果信息
	 */
	public boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
		return BizRoleService.modifyBizRole(bizRoleInfo, processInfo);
	}

	/**
	 * 修改业务角色清空重新载入业务角色包含的通用角色
	 * @param bizRoleId 业务角色ID
	 * @param commonRoleList 通用角色列表
	 * @param processInfo 执行结果信息
	 */
	public boolean modifyBizRoleCommRoles(Long bizRoleId, List<BizRoleInfo.CommonRole> commonRoleList, StringBuilder processInfo) {
		return BizRoleService.modifyBizRoleCommRoles(bizRoleId, commonRoleList, processInfo);
	}

	/**
	 * 修改业务角色清空重新载入业务角色包含的组织
	 * @param bizRoleId 业务角色ID
	 * @param bizRoleOrgList 组织列表
	 * @param processInfo 执行结果信息
	 */
	public boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleInfo.BizRoleOrg> bizRoleOrgList, StringBuilder processInfo) {
		return BizRoleService.modifyBizRoleOrgs(bizRoleId, bizRoleOrgList, processInfo);
	}

	/**
	 * 修改业务角色添加/移除指定的功能授权权限项，批量的权限项
	 * @param bizRoleId 业务角色ID
	 * @param bizRolePermList 功能授权权限项列表
	 * @param addOrRemove 添加或移除
	 * @param processInfo 执行结果信息
	 */
	public boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRolePerm> bizRolePermList, boolean addOrRemove, StringBuilder processInfo) {
		return BizRoleService.bizRoleAssignFuncPerm(bizRoleId, bizRolePermList, addOrRemove, processInfo);
	}

	/**
	 * 修改业务角色添加/移除指定的功能权限禁用项，批量的权限禁用项
	 * @param bizRoleId 业务角色ID
	 * @param bizRoleDisPermList 功能权限禁用项列表
	 * @param addOrRemove 添加或移除
	 * @param processInfo 执行结果信息
	 */
	public boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList, boolean addOrRemove, StringBuilder processInfo) {
		return BizRoleService.bizRoleDisFuncPerm(bizRoleId, bizRoleDisPermList, addOrRemove, processInfo);
	}

	/**
	 * 指派用户绑定业务角色
	 * @param userId 指派的用户
	 * @param assignInfo 指派给业务角色设置的失效时间参数 key为业务角色ID, value为Object数组 <元素1：指定结束日期>
	 * @param processInfo 执行结果信息
	 */
	public boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
		return BizRoleService.userBundleBizRole(userId, assignInfo, processInfo);
	}

	/**
	 * 指派用户解绑业务角色
	 * @param userId 指派的用户
	 * @param bizRoleIds 系统中业务角色ID集合项
	 * @param processInfo 执行结果信息
	 */
	public boolean userUnBundleBizRole(Long userId, Set<Long> bizRoleIds, StringBuilder processInfo) {
		return BizRoleService.userUnBundleBizRole(userId, bizRoleIds, processInfo);
	}

	/**
	 * 指派业务角色绑定用户
	 * @param bizRoleId 指派的业务角色
	 * @param assignInfo 指派给用户设置的失效时间参数 key为用户ID, value为Object数组 <元素1：指定结束日期>
	 * @param processInfo 执行结果信息
	 */
	public boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
		return BizRoleService.bizRoleBundleUser(bizRoleId, assignInfo, processInfo);
	}

	/**
	 * 指派业务角色绑定解绑用户
	 * @param bizRoleId 指派的业务角色
	 * @param userIds 系统中用户ID集合项
	 * @param processInfo 执行结果信息
	 */
	public boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds, StringBuilder processInfo) {
		return BizRoleService.bizRoleUnBundleUser(bizRoleId, userIds, processInfo);
	}

	/**
	 * 清除指定业务角色用户绑定信息
	 * @param bizRoleId 业务角色ID
	 * @param processInfo 执行结果信息
	 */
	public boolean clearBizRoleUserBundingByBizRoleId(Long bizRoleId, StringBuilder processInfo) {
		return BizRoleService.clearBizRoleUserBundingByBizRoleId(bizRoleId, processInfo);
	}

	/**
	 * 清除指定用户业务角色绑定信息
	 * @param userId 用户ID
	 * @param processInfo 执行结果信息
	 */
	public boolean clearBizRoleUserBundingByUserId(Long userId, StringBuilder processInfo) {
		return BizRoleService.clearBizRoleUserBundingByUserId(userId, processInfo);
	}

	/**
	 * 根据ID删除指定业务角色
	 * @param bizRoleId 业务角色ID
	 * @param processInfo 执行结果信息
	 */
	public boolean delBizRoleById(Long bizRoleId, StringBuilder processInfo) {
		return BizRoleService.delBizRoleById(bizRoleId, processInfo);
	}

	/**
	 * 根据编码删除指定业务角色
	 * @param number 业务角色编码
	 * @param processInfo 执行结果信息
	 */
	public boolean delBizRoleByNum(String number, StringBuilder processInfo) {
		return BizRoleService.delBizRoleByNum(number, processInfo);
	}

	/**
	 * 批量检查权限功能点是否有权限
	 *
	 * @param pUserId 	用户ID
	 * @param pFormNum 	标识
	 * @param pPermItems 要查询的功能权限集合
	 * @return map<权限功能点，是否有权限>
	 */
	@Override
	public Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems) {
		// Unlike the overload that takes an app id, this one passes pFormNum on as given and does
		// not apply changeCheckPermEntity.
		return BatchCheckPermCache.checkMultiPermItemInfos(pUserId, pFormNum, pPermItems);
	}

	/**
	 * 获取标识映射后的标识
	 *
	 * @param pSrcEntNum 标识
	 * @param pSrcAppId  应用ID
	 * @return 映射后的标识数组，第一个元素为标识
	 */
	public String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId) {
		// The returned array has the mapped form number at index 0. Callers in this class read
		// only that element.
		return EntityMapHelper.changeCheckPermEntity(pSrcEntNum, pSrcAppId);
	}

	/**
	 * 查询检查权限对象映射关系
	 *
	 * @return 需要映射的集合
	 */
	public List<SaveEntityMapInfo> getAllCheckPermEntityMap() {
		return EntityMapHelper.getAllCheckPermEntityMap();
	}

	/**
	 * 保存检查权限对象映射信息
	 *
	 * @param pEntityMapList 需要保存的集合
	 * @param isAdd          是否是新增
	 * @return 保存结果
	 */
	public PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> pEntityMapList, boolean isAdd) {
		// isAdd is passed through to EntityMapHelper, which decides how it affects the save.
		return EntityMapHelper.saveCheckPermEntMap(pEntityMapList, isAdd);
	}

	/**
	 * 追加权限项的授权迁移
	 *
	 * @param oldEntPerItem2NewMapList 原标识、原权限项与新标识、新权限项的映射列表
	 * @param pProcessInfo 执行结果信息
	 * @return 迁移结果
	 */
	public PermResult appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo) {
		// Each Object[] in the list pairs an old form number and permission item with their new
		// ones, as the parameter describes. The array layout is set by
		// AppendPermItemAuthUpgradeUtil.
		return AppendPermItemAuthUpgradeUtil.upgrade(oldEntPerItem2NewMapList, pProcessInfo);
	}

	/**
	 * 基于应用追加权限项的授权迁移
	 *
	 * @param needAppendAppEntPermItemMapList 原应用、原标识、原权限项与新应用、新标识、新权限项的映射列表
	 * @param pProcessInfo 执行结果信息
	 * @return 迁移结果
	 */
	public PermResult appendPermItemAuthByAppUpgrade(final List<Object[]> needAppendAppEntPermItemMapList,
            StringBuilder pProcessInfo) {
		// Like appendPermItemAuthUpgrade, but each Object[] also carries the old and new app ids.
		return AppendPermItemAuthByAppUpgradeUtil.upgrade(needAppendAppEntPermItemMapList, pProcessInfo);
	}

	/**
	 * 基于应用标识映射追加权限的授权迁移
	 *
	 * @param appIdEntNumMapObjList 原应用、原标识与新应用、新标识的映射列表
	 * @param pProcessInfo 执行结果信息
	 * @return 迁移结果
	 */
	public PermResult appendPermByAppEntNumMapUpgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder pProcessInfo) {
		// Each Object[] maps an old app and form number to a new app and form number. No
		// permission item is involved.
		return AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);
	}

	public List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType,
			String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {

		// The rule result is returned without change. The String overload funnels into this
		// method.
		List<Object> result = DataRuleCache.getHasPermPkIdsForMulBdProp(userId, appId, dataEntityType,
				mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);

		return result;
	}

	/**
	 * Resolves the entity number to its metadata, then delegates to the IDataEntityType overload,
	 * so both forms share one rule evaluation.
	 */
	public List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, String entityNum,
			String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {
		IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		List<Object> result = getHasPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey,
				selectedPkIds, dimObjIds, customParam);
		return result;
	}

	public List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType,
			String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {

		List<Object> result = DataRuleCache.getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType,
				mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);

		return result;
	}

	/**
	 * Resolves the entity number to metadata and delegates, the same way as
	 * getHasPermPkIdsForMulBdProp.
	 */
	public List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, String entityNum,
			String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {
		IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		List<Object> result = getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey,
				selectedPkIds, dimObjIds, customParam);
		return result;
	}

	public Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType,
			String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {

		// The returned map is whatever DataRuleCache builds. This class adds no keys.
		Map<String, Object> result = DataRuleCache.getAblePkIdsForMulBdProp(userId, appId, dataEntityType,
				mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);

		return result;
	}

	/**
	 * Unlike the other String overloads here, entityNum is read as a form number and resolved to
	 * its entity type id before the metadata lookup.
	 */
	public Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, String entityNum,
			String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds,
			Map<String, Object> customParam) {

		// 表单标识转换为实体编码后查询数据规则
		entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();

		IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		Map<String, Object> result = getAblePkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey,
				selectedPkIds, dimObjIds, customParam);
		return result;
	}

	/**
	 * The entity number goes to DataRuleCache as given, with no metadata lookup or form-to-entity
	 * conversion.
	 */
	public Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum,
			Map<String, Object> customParam) {
		Set<String> result = DataRuleCache.getMulBdPropKeysByHasSetDataRule(userId, appId, entityNum, customParam);
		return result;
	}

	public boolean existsMulBdPropDataRule(long userId, String appId, String entityNum, String mulBdPropKey,
			Map<String, Object> customParam) {
		// Resolved as MainEntityType, then widened to IDataEntityType for the overload below.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		boolean result = existsMulBdPropDataRule(userId, appId, dataEntityType, mulBdPropKey, customParam);
		return result;
	}

	public boolean existsMulBdPropDataRule(long userId, String appId, IDataEntityType dataEntityType,
			String mulBdPropKey, Map<String, Object> customParam) {
		boolean result = DataRuleCache.existsMulBdPropDataRule(userId, appId, dataEntityType, mulBdPropKey,
				customParam);
		return result;
	}

	/**
	 * 查询所有的应用
	 *
	 * @param returnNum          是否返回编码
	 * @param includeSpecificApp 是否包含特定应用
	 * @return 应用的集合
	 */
	public List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp) {
		return AdminSchemeHelper.queryAllSysApp(returnNum, includeSpecificApp);
	}

	/**
	 * 获取集成条件下新应用与宿主应用的映射关系
	 *
	 * @return 集成应用与宿主应用的映射关系
	 */
	public Map<String, String> getExtAppAndOrgnlAppRel(GetExtAppAndOrgnlAppRelReq getExtAppAndOrgnlAppRelReq) {
		// Only the request's app id set is read. Any other request fields have no effect here.
		return AppHelper.getExtAppAndOrgnlAppRel(getExtAppAndOrgnlAppRelReq.getAppIdSet());
	}

	/**
	 * 通过标识集合获取其所在应用的id 如果多个应用下存在这些实体，则都取出来
	 *
	 * @return 标识与应用id的映射关系
	 */
	public Map<String, String> getAppIdByFormNum(GetAppIdByFormNumReq getAppIdByFormNumReq) {
		// Holds only the two parameters put below.
		Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
		// An empty entity set becomes an empty list, so the helper always receives a list. A
		// non-empty set is copied into a new ArrayList, which leaves the caller's set untouched by
		// anything the helper does to the list.
		extAppAndOrgnlAppRelParamMap.put("entityNumList", CollectionUtils.isEmpty(getAppIdByFormNumReq.getEntityNumSet()) ? new ArrayList<>(1) : new ArrayList<>(getAppIdByFormNumReq.getEntityNumSet()));
		// The map is passed as taken from the request. The two key names here are the parameter
		// contract with FormHelper.getAppIdByFormNum, and renaming either one changes what the
		// helper receives.
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", getAppIdByFormNumReq.getExtAppOrgnlAppMap());
		return FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
	}


	public Map<String, PermissionControlType> getPermControlType() {
		return PermCommonUtil.getPermControlType();
	}

}
