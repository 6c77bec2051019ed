package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.permission.query.UserDirectAssignPermQuery;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Base implementation of PermissionService. Nearly every method hands off to a cache or helper
 * class. Before doing so, the data rule and operation rule methods replace the entity number with
 * element 0 of the array returned by changeCheckPermEntity, and most of them also resolve the app
 * to check permissions under.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

	/* 摘要说明： 获取指定临时用户的其它人作为管理员身份时所管理的用户。 参数：临时用户ID */
	public List<Long> getUserBeyondChargeOrg(long userid) {
		// When the old admin mode is off, the answer comes from AdminPermCache and the perm_admin
		// query below is skipped.
		if (!PermCommonUtil.hasEnableOldAdmin()) {
			// hasEnableOldAdmin() 为 false 代表启用新版算法，从缓存获取管理员例外用户
			List<Long> adminExtraUserIdList = AdminPermCache.getAdminExtraUser(userid);
			return adminExtraUserIdList;
		}

		// 以下是旧版逻辑
		DynamicObject perm_admin = BusinessDataServiceHelper.loadSingle("perm_admin",
				"entryentity,entryentity.admin_exception_user", new QFilter[] { new QFilter("user", "=", userid) });

		// No admin record, or a record with no entries, yields a new empty list rather than null.
		if (perm_admin == null) {
			return new ArrayList<>(0);
		}

		DynamicObjectCollection entityentityObj = perm_admin.getDynamicObjectCollection("entryentity");

		if (Utils.isListEmpty(entityentityObj)) {
			return new ArrayList<>(0);
		}

		// Sized to the entry count, one id per entry.
		List<Long> exUserIds = new ArrayList<>(entityentityObj.size());

		for (DynamicObject otherManagerUser : entityentityObj) {
			// Each entry's exception user primary key is read through its string form, so it must
			// be a numeric string or parseLong throws.
			exUserIds.add(Long.parseLong(otherManagerUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
		}

		return exUserIds;

	}

	/* 摘要说明： 取得具有指定角色的用户标识. 参数：角色标识 */
	public List<Long> getUsersByRoleID(String roleId) {
		return UserRoleCache.getUsersByRoleId(roleId);
	}

	/* 摘要说明： 取得具有指定角色编码的用户标识. 参数：角色编码 */
	public List<Long> getUsersByRoleNum(String roleNum) {
		return UserRoleCache.getUsersByRoleNum(roleNum);
	}

	@Deprecated
	public DataRule getOperationRule(String appNumOrId, String pSrcEntNum, String operationNumber, Long orgId) {

		// try-with-resources closes the span on both return and exception. orgId is tagged via
		// String.valueOf, so a null orgId is recorded as "null".
		try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
			span.addTag("appId", appNumOrId);
			span.addTag("entityNum", pSrcEntNum);
			span.addTag("operationKey", operationNumber);
			span.addTag("orgId", String.valueOf(orgId));

			appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
			String[] entityAppArr = this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
			pSrcEntNum = entityAppArr[0];
			String checkPermAppId = PermCommonUtil.getCheckPermAppId_old(appNumOrId,pSrcEntNum);
			// This runs after getCheckPermAppId_old, which still receives the form number. From
			// here on pSrcEntNum holds the entity type id from the form configuration, and that id
			// is what goes to the rule cache.
			pSrcEntNum = FormMetadataCache.getFormConfig(pSrcEntNum).getEntityTypeId();

			// The last argument goes with the cast on the result. Here it is Boolean.FALSE with a
			// DataRule cast, while the filter methods pass true and cast to QFilter. Changing one
			// without the other fails with ClassCastException. The user id is null, and the tips
			// builder is created here and then dropped.
			DataRule dataRule = (DataRule) OperationRuleObjCache.queryOperationRule(null, checkPermAppId, pSrcEntNum, operationNumber, new StringBuilder(), Boolean.FALSE);

			return dataRule;

		}
	}

	@Deprecated
	@Override
	public QFilter getOperationRuleFilter(String appNumOrId, String entityNum, String operationNumber, Long orgId) {
		// Delegates with null for the tips builder.
		return getOperationRuleFilter(appNumOrId, entityNum, operationNumber, orgId, null);
	}

	@Deprecated
	@Override
	public QFilter getOperationRuleFilter(String appNumOrId, String pSrcEntNum, String operationNumber, Long orgId, StringBuilder sbNotMatchTips) {

		// Uses the same span name as the other operation rule methods; only the tags tell the
		// calls apart.
		try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
			span.addTag("appId", appNumOrId);
			span.addTag("entityNum", pSrcEntNum);
			span.addTag("operationKey", operationNumber);
			span.addTag("orgId", String.valueOf(orgId));

			// Gets appNumOrId exactly as the caller passed it, whether number or id. It is
			// converted to an app id only after this step.
			String[] entityAppArr = AbstractPermissionServiceImpl.this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
			pSrcEntNum = entityAppArr[0];

			// The user comes from the current request context, not from a parameter. parseLong
			// throws NumberFormatException if that id is not numeric.
			Long userId_short = Long.parseLong(RequestContext.get().getUserId());
			appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);

			// This set is passed empty, so the extension-app map is requested without any specific
			// app ids.
			Set<String> appIdList = new HashSet<>(1);
			// 获取扩展应用id和原始应用id的映射关系表
			Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(appIdList);
			Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
			extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
			extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
			// The entity-to-app map and the extension-app map reach getCheckPermAppId_old only
			// through paramMap, under these string keys.
			Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
			Map<String, Object> paramMap = new HashMap<>(8);
			paramMap.put("entOriAppIdMap", entOriAppIdMap);
			paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId_old(appNumOrId, pSrcEntNum, paramMap);
			pSrcEntNum = FormMetadataCache.getFormConfig(pSrcEntNum).getEntityTypeId();

			QFilter qf = (QFilter) OperationRuleObjCache.queryOperationRule(userId_short, checkPermAppId, pSrcEntNum, operationNumber, sbNotMatchTips, true);

			return qf;

		}
	}

	/**
	 * 检查指定主键ID是否满足指定用户的操作规则
	 *
	 * @param userId
	 *            用户id
	 * @param programId
	 *            操作的业务对象标识
	 * @param operationNumber
	 *            操作编码
	 * @param pkIds
	 *            指定的数据id集合
	 * @param sbNotMatchTips
	 *            批量检查无权限数据的信息
	 */
	@Override
	public Map<Object, Boolean> checkOperationRule(Long userId, String programId, String operationNumber, List<Object> pkIds, StringBuilder sbNotMatchTips) {
		return OperationRuleObjCache.checkOperationRule(userId, programId, operationNumber, pkIds, sbNotMatchTips);
	}

	@Override
	public QFilter getOperationRuleFilter(Long userId, String appNumOrId, String pSrcEntNum, String operationNumber, StringBuilder sbNotMatchTips) {

		try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appNumOrId);
			span.addTag("entityNum", pSrcEntNum);
			span.addTag("operationKey", operationNumber);

			String[] entityAppArr = this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
			pSrcEntNum = entityAppArr[0];
			appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId_old(appNumOrId,pSrcEntNum);
			pSrcEntNum = FormMetadataCache.getFormConfig(pSrcEntNum).getEntityTypeId();

			QFilter qf = (QFilter) OperationRuleObjCache.queryOperationRule(userId, checkPermAppId, pSrcEntNum, operationNumber, sbNotMatchTips, true);

			return qf;

		}
	}

	@Override
	public QFilter getOperationRuleFilter(String appNumOrId, String pSrcEntNum, String operationNumber, StringBuilder sbNotMatchTips) {
		// Delegates with a null user id.
		return getOperationRuleFilter(null, appNumOrId, pSrcEntNum, operationNumber, sbNotMatchTips);
	}

	public UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId) {
		return UserDirectAssignPermQuery.getUserDirectAssignedMenuInfo(userId);
	}

	public AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId) {
		return UserDirectAssignPermQuery.getUserDirectAssignableMenuInfo(userId);
	}

	// ****************************提供系统其他角色维护角色的数据接口*********************************************///////////////////////
	/* 摘要说明： 创建一个新的角色记录。 参数： RoleInfo对象 */
	public boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
		return RoleCache.newRole(roleInfo, processInfo);
	}

	/* 摘要说明： 修改角色。 参数：roleInfo对象 */
	public boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo) {
		return RoleCache.modifyRole(roleInfo, processInfo);
	}

	/* 摘要说明： 删除角色。 参数：roleInfo对象 */
	public boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
		return RoleCache.deleteRole(roleInfo, processInfo);
	}

	/* 摘要说明： 查询角色 参数：过滤条件 */
	public RoleInfo[] queryRoles(QFilter qfilter) {
		return RoleCache.queryRoles(qfilter);
	}

	/* 摘要说明： 为角色分配权限功能, Map<必须，应用标识，Map<必须，业务实体标识，权限项集合>> */
	public boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove,
			StringBuilder processInfo) {
		return RoleCache.roleAssignFuncPerm(roleId, appEntityPermItemMap, addOrRemove, processInfo);
	}

	/* 摘要说明： 创建一个新的数据规则。 参数：DataRuleInfo对象 */
	public boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
		return DataRuleCache.newDataRule(dataRuleInfo, processInfo);
	}

	/* 摘要说明： 删除数据规则。 参数：过滤条件 */
	public boolean delDataRule(QFilter[] qfilter, StringBuilder processInfo) {
		return DataRuleCache.delDataRule(qfilter, processInfo);
	}

	/* 摘要说明： 修改数据规则。 参数：原数据规则id，DataRuleInfo对象 */
	public boolean modifyDataRule(Long dataRuleId, DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
		return DataRuleCache.modifyDataRule(dataRuleId, dataRuleInfo, processInfo);
	}

	/* 摘要说明： 查询数据规则 */
	public DataRuleInfo[] queryDataRule(QFilter[] qfilter, StringBuilder processInfo) {
		return DataRuleCache.queryDataRule(qfilter, processInfo);
	}

	/* 摘要说明： 已弃用。查询用户拥有的数据规则 */
	@Deprecated
	public DataRulesInfo queryUserDatatRules(Long userId) {
		return DataRuleCache.queryUserDatatRules(userId);
	}

	public AssignDataRulesInfo queryUserDataRules(Long userId) {
		return DataRuleCache.queryUserDataRules(userId);
	}

	public DataRulesInfo queryUserDataRules(Long userId, Long dimObjId, String dimType) {
		return DataRuleCache.queryUserDataRules(userId, dimObjId, dimType);
	}

	/* 摘要说明： 查询角色拥有的数据规则 */
	public DataRulesInfo queryRoleDatatRules(String roleId) {
		return DataRuleCache.queryRoleDatatRules(roleId);
	}

	/* 摘要说明： 给用户直接分配数据规则 */
	@Deprecated
	public boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String businessKey, StringBuilder sb) {
		return DataRuleCache.userAssignDataRules(userId, dataRulesInfo, businessKey, sb);
	}

	/* 摘要说明： 给用户分配数据规则,支持按维度 */
	public boolean userAssignDataRules(Long userId, AssignDataRulesInfo dataRulesInfo, String businessKey, StringBuilder sb) {
		return DataRuleCache.userAssignDataRules(userId, dataRulesInfo, businessKey, sb);
	}

	/* 摘要说明： 给角色直接分配数据规则 */
	public boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String businessKey, StringBuilder sb) {
		return DataRuleCache.roleAssignDataRules(roleId, dataRulesInfo, businessKey, sb);
	}

	/**
	 * 获取用户的数据规则条件，可根据用户id、业务应用id、业务实体标识和权限项标识进行进行获取数据。
	 *
	 * @param userId
	 *            用户id
	 * @param appNumOrId
	 * 			  业务应用编码或id，建议传业务应用id
	 * @param entityNum
	 * 			  业务实体标识
	 * @param permItemId
	 * 			  权限项标识
	 */
	@Override
	public QFilter getDataRule(long userId, String appNumOrId, String entityNum, String permItemId) {
		appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appNumOrId, entityNum);

		// A fresh empty custom map is created for each call.
		Map<String, Object> customMap = new HashMap<>(16);
		return DataRuleCache.getDataRule(userId, checkPermAppId, entityNum, permItemId, customMap);
	}

	/**
	 * 获取用户的基础资料过滤条件
	 *
	 * @param userId
	 *            用户id 必须
	 * @param appNumOrId
	 * 			  业务应用id, 支持传入应用编码,或应用主键
	 * @param dataEntityType
	 * 			  基础资料的业务实体类型;必须
	 * @param propKey
	 *            基础资料属性标识;必须
	 * @param permItemId
	 *            权限控制项标识;必须
	 * @param dimObjIds
	 *            维度对象ID集合
	 * @param needLoadBdEntTypeDataRule
	 *            是否加载基础资料类型的数据规则
	 * @param customParam
	 *            自定义参数
	 */
	@Override
	public QFilter getDataRuleForBdProp(long userId, String appNumOrId, IDataEntityType dataEntityType, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
		String entityNum = dataEntityType.getName();
		String[] entityAppArr = this.changeCheckPermEntity(entityNum, appNumOrId);
		entityNum = entityAppArr[0];
		appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appNumOrId, entityNum);

		return DataRuleCache.getDataRuleForBdProp(userId, checkPermAppId, dataEntityType, propKey, permItemId, dimObjIds, needLoadBdEntTypeDataRule, customParam);
	}

	/**
	 * 获取用户的基础资料过滤条件
	 *
	 * @param userId
	 *            用户id 必须
	 * @param appNumOrId
	 * 			  业务应用id, 支持传入应用编码,或应用主键
	 * @param entityNum
	 *            实体类型标识;必须
	 * @param propKey
	 *            基础资料属性标识;必须
	 * @param permItemId
	 *            权限控制项标识;必须
	 * @param dimObjIds
	 *            维度对象ID集合
	 * @param needLoadBdEntTypeDataRule
	 *            是否加载基础资料类型的数据规则
	 * @param customParam
	 *            自定义参数
	 */
	@Override
	public QFilter getDataRuleForBdProp(long userId, String appNumOrId, String entityNum, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
		appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
		String[] entityAppArr = this.changeCheckPermEntity(entityNum, appNumOrId);
		entityNum = entityAppArr[0];

		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appNumOrId, entityNum);

		return DataRuleCache.getDataRuleForBdProp(userId, checkPermAppId, entityNum, propKey, permItemId, dimObjIds, needLoadBdEntTypeDataRule, customParam);
	}

	/**
	 * 不区分维度查询用户的数据规则条件。请通过QFilter与列表取数的QFilter进行and拼接
	 *
	 * @param userId
	 *            用户id
	 * @param appId
	 *            应用id 必须
	 * @param entityNum
	 *            实体标识 必须
	 * @param permItemId
	 *            权限项标识 必须
	 * @param dimension
	 *            数据维度, 允许为空
	 * @param cusParam
	 *            自定义参数
	 * @return 根据参数查询到的QFilter
	 */
	@Override
	public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimension, Map<String, Object> cusParam) {
		appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		String[] entityAppArr = this.changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];

		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);

		return DataRuleCache.getDataRuleWithoutDim(userId, checkPermAppId, entityNum, permItemId, dimension, cusParam);
	}

	@Override
	public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimension) {
		// Supplies a fresh empty map on every call.
		return getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimension, new HashMap<>());
	}

	/**
	 * @param userId
	 *            必须
	 * */
	@Override
	public boolean matchDataRule(long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters) {

		appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
		String[] entityAppArr = this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
		pSrcEntNum = entityAppArr[0];

		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appNumOrId, pSrcEntNum);
		Map<String, Object> customParam = new HashMap<>();
		Map<Object, Boolean> matchDataRule = DataRuleCache.matchDataRule(userId, checkPermAppId, pSrcEntNum, permItemId, qFilters, customParam);

		if (CollectionUtils.isEmpty(matchDataRule)) {
			return true;
		}

		// The result is true only when every row matched. A null row result counts as a match, and
		// an empty or null map already returned true above. Example: {1: true, 2: null, 3: false}
		// gives false, while {1: true, 2: null} gives true.
		boolean finalResult = true;
		for (Boolean oneRowMatchResult : matchDataRule.values()) {

			// Replacing null before the && keeps auto-unboxing from throwing NullPointerException
			// on a row that has no result.
			if (oneRowMatchResult == null) {
				oneRowMatchResult = Boolean.TRUE;
			}

			finalResult = finalResult && oneRowMatchResult;
		}

		return finalResult;
	}

	/**
	 * 获取用户的数据规则脚本
	 *
	 * @param userId
	 * @param appNumOrId
	 *            业务应用id
	 * @param pSrcEntNum
	 *            实体标识
	 * @param permItemId
	 *            权限项id
	 * @param apiParam
	 *            自定义参数
	 */
	@Override
	public String getDataRuleScript(Long userId, String appNumOrId, String pSrcEntNum, String permItemId, Map<String, Object> apiParam) {
		String[] entityAppArr = this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
		pSrcEntNum = entityAppArr[0];

		// appNumOrId goes to the cache as given. Unlike the other data rule methods, it gets no
		// getAppIdFromSuspectedAppNum or getCheckPermAppId2 resolution; only the entity number is
		// swapped.
		String dataRuleStr = DataRuleCache.getDataRuleScript(userId, appNumOrId, pSrcEntNum, permItemId, apiParam);

		return dataRuleStr;
	}

	@Override
	public Map<Object, Boolean> matchDataRule(long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters, Map<String, Object> apiParam) {

		appNumOrId = PermCommonUtil.getAppIdFromSuspectedAppNum(appNumOrId);
		String[] entityAppArr = this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
		pSrcEntNum = entityAppArr[0];

		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appNumOrId, pSrcEntNum);

		return DataRuleCache.matchDataRule(userId, checkPermAppId, pSrcEntNum, permItemId, qFilters, apiParam);
	}

	@Override
	public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters, List<Long> dimension) {
		// Supplies a fresh empty map on every call.
		Map<String, Object> custParam = new HashMap<>(16);
		return matchDataRuleWithoutDim(userId, appNumOrId, pSrcEntNum, permItemId, qFilters, dimension, custParam);
	}

	@Override
	public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters, List<Long> dimension, Map<String, Object> custParam) {

		// 获取数据规则前换取实体标识
		String[] entityAppArr = this.changeCheckPermEntity(pSrcEntNum, appNumOrId);
		pSrcEntNum = entityAppArr[0];

		// Here too, appNumOrId reaches the cache unresolved; only the entity number is swapped.
		Map<Object, Boolean> matchDataRule = DataRuleCache.matchDataRuleWithoutDim(userId, appNumOrId, pSrcEntNum, permItemId, qFilters, dimension, custParam);

		return matchDataRule;

	}

	/**
	 * 根据权限控制类型编码获得对应名称
	 *
	 * @param number
	 */
	public String getPermCtrlTypeNameByNumber(String number) {

		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("perm_ctrltype", "name", QFilter.of("number = ?", number).toArray());

		if (CollectionUtils.isEmpty(dynamicObjectMap)) {
			return null;
		}

		// The map is non-empty here, so get() cannot fail. When several records match, whichever
		// comes first in the map's iteration order supplies the name; when none match, null was
		// returned above.
		Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
		return entry.get().getValue().getString("name");
	}

	/**
	 * 据权限项id获得对应权限名称
	 *
	 * @param id
	 */
	public String getPermItemNameById(String id) {

		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "name", QFilter.of("id = ?", id).toArray());

		if (CollectionUtils.isEmpty(dynamicObjectMap)) {
			return null;
		}

		// Same rule as above: the first entry in iteration order wins, and no match returns null.
		Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
		return entry.get().getValue().getString("name");
	}

	/**
	 * 根据权限项编码获得对应权限名称
	 *
	 * @param number
	 */
	public String getPermItemNameByNumber(String number) {

		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "name", QFilter.of("number = ?", number).toArray());

		if (CollectionUtils.isEmpty(dynamicObjectMap)) {
			return null;
		}

		// Same rule as above: the first entry in iteration order wins, and no match returns null.
		Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
		return entry.get().getValue().getString("name");
	}

	public boolean setOrgFuncAndViewScheme(String bizAppId, String bizobject, Long viewschemeId) {
		// A null orgFuncId makes the four-argument overload take the org function from the view
		// scheme.
		return setOrgFuncAndViewScheme(bizAppId, bizobject, null, viewschemeId);
	}

	public boolean setOrgFuncAndViewScheme(String bizAppId, Long viewschemeId) {

		// A single space is stored as bizobject. The lookup below compares bizobject by equality,
		// so a record saved through this overload is found again only when the same single space
		// is passed.
		return setOrgFuncAndViewScheme(bizAppId, " ", null, viewschemeId);
	}

	public boolean setOrgFuncAndViewScheme(String bizAppId, String bizobject, Long orgFuncId, Long viewschemeId) {

		// A missing app id or view scheme id is logged and reported as false, and nothing is
		// written.
		if (StringUtils.isEmpty(bizAppId) || viewschemeId == null) {
			logger.error("应用id，视图方案id字段不能为空");
			return false;
		}

		// 未指定组织职能时，取视图方案对应的组织职能
		if (orgFuncId == null) {
			// This lookup sits outside the try below, so its exceptions reach the caller instead
			// of producing false. If the view scheme has no row, orgFuncId stays null and is saved
			// as null.
			DynamicObjectCollection query = QueryServiceHelper.query("bos_org_viewschema", "treetypeid", new QFilter[] { new QFilter("id", "=", viewschemeId) });

			if (!query.isEmpty()) {
				orgFuncId = ((DynamicObject) query.get(0)).getLong("treetypeid");
			}
		}

		try {
			QFilter[] filters = new QFilter[2];
			filters[0] = new QFilter("bizapp", "=", bizAppId);
			filters[1] = new QFilter("bizobject", "=", bizobject);

			DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_custviewscheme", "orgfunc, viewscheme", filters);
			// Works as an upsert keyed by bizapp plus bizobject. A new record is created when none
			// matches; otherwise only the first loaded record is updated, even if several match.
			if ((arrDObj == null) || (arrDObj.length == 0)) {
				DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("perm_custviewscheme");
				dObj.set("bizapp", bizAppId);
				dObj.set("bizobject", bizobject);
				dObj.set("orgfunc", orgFuncId);
				dObj.set("viewscheme", viewschemeId);

				SaveServiceHelper.save(new DynamicObject[] { dObj });
			} else {
				DynamicObject queryObject = arrDObj[0];
				queryObject.set("orgfunc", orgFuncId);
				queryObject.set("viewscheme", viewschemeId);
				SaveServiceHelper.save(new DynamicObject[] { queryObject });
			}

			return true;
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return false;
		}

	}

	public boolean setOrgFuncAndViewScheme(String bizAppId, Long orgFuncId, Long viewschemeId) {
		return setOrgFuncAndViewScheme(bizAppId, " ", orgFuncId, viewschemeId);
	}
}
