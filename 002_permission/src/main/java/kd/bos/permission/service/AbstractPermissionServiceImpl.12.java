package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.BatchCheckPermCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminInfo;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.permission.util.PermDataMigrationUtils;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public abstract class AbstractPermissionServiceImpl implements PermissionService {

	@Override
	public List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId,
			List<CheckDimObjParam> checkDimObjParam) {
		// The result lists only the params that fail the check. An empty list means every param
		// passes. Null means the item id is invalid or the user holds no org at all under the
		// scheme. Params with a null main org are never returned.
		List<CheckDimObjParam> result = new ArrayList<>(10);
		boolean superUser = isSuperUser(userId);
		if (superUser) {
			return result;
		}
		// 1、判断权限功能点Id是否正确
		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			return null;
		}
		// Only the mapped entity number is used. appId is still passed on unchanged.
		String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];

		// 2、判断实体是否绑定了该权限功能点
		boolean isBind = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
		if (!isBind) {
			return result;
		}
		// 3、根据业务对象内主辅组织进行权限校验
		if (CollectionUtils.isEmpty(checkDimObjParam)) {
			return result;
		}
		// "1" selects the main org dimension and "2" the assist dimension.
		String dimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
		String assistDimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");
		String assistDimensionFieldKey = PermCommonUtil.getCheckPermOrg(entityNum, "2");
		HasPermOrgResult dimensionResult = this.getAllPermOrgs(userId, dimensionFieldView, appId, entityNum,
				permItemId);
		if (dimensionResult.hasAllOrgPerm()) {
			result = new ArrayList<>(10);
		} else {
			List<Long> dimensioinHasPermOrgs = dimensionResult.getHasPermOrgs();
			// With no assist org field, only the main org is checked.
			if (StringUtils.isEmpty(assistDimensionFieldKey)) {
				if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)) {
					result = null;
				} else {
					result = checkDimObjParam.stream()
							.filter(x -> (x.getDimensionOrg() != null && !dimensioinHasPermOrgs.contains(x.getDimensionOrg())))
							.collect(Collectors.toList());
				}
			} else {
				if (dimensionFieldView.equals(assistDimensionFieldView)) {
					if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)) {
						result = null;
					} else {
						// Same view for both dimensions: a row passes when either its main or its
						// assist org is in the one permitted list. It is returned only when both
						// are outside it.
						result = checkDimObjParam.stream()
								.filter(x -> (x.getDimensionOrg() != null && (!dimensioinHasPermOrgs.contains(x.getDimensionOrg()) && !dimensioinHasPermOrgs.contains(x.getAssistDimensionOrg()))))
								.collect(Collectors.toList());
					}
				} else {
					HasPermOrgResult assistDimensionResult = this.getAllPermOrgs(userId, assistDimensionFieldView, appId, entityNum,
							permItemId);
					// Full permission on the assist view passes every param, whatever the main
					// view result is.
					if (assistDimensionResult.hasAllOrgPerm()) {
						result = new ArrayList<>(10);
					} else {
						List<Long> assistDimensionHasPermOrgs = assistDimensionResult.getHasPermOrgs();
						if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)
								&& CollectionUtils.isEmpty(assistDimensionHasPermOrgs)) {
							result = null;
						} else {
							// Different views: a row is returned only when its main org is outside
							// the main list and it has an assist org that is outside the assist
							// list. A row with no assist org is never returned here.
							result = checkDimObjParam.stream().filter(x -> (x.getDimensionOrg() != null
									&& (!dimensioinHasPermOrgs.contains(x.getDimensionOrg()) && null != x.getAssistDimensionOrg() && !assistDimensionHasPermOrgs.contains(x.getAssistDimensionOrg()))))
									.collect(Collectors.toList());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 分配用户的总体数据规则
	 * 
	 * @param userId
	 *            用户ID
	 * @param ovrallDataRuleList
	 *            总体数据规则列表
	 * @param assignMode
	 *            分配模式
	 * @param processInfo
	 *            返回相关处理信息
	 * 
	 * @return 分配用户总体数据规则是否成功
	 */
	@Deprecated
	public boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList, String assignMode, StringBuilder processInfo) {

		return DataRuleCache.userAssignOverAllDataRules(userId, ovrallDataRuleList, assignMode, processInfo);
	}

	@Deprecated
	public QFilter getUserOverAllDataRule(Long userId, String entityNum) {

		return DataRuleCache.getUserOverAllDataRules(userId, entityNum);
	}

	@Deprecated
	public Map<String, QFilter> getUserOverAllDataRule(Long userId) {

		return DataRuleCache.getUserOverAllDataRules(userId);
	}

	@Deprecated
	public QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {

		return DataRuleCache.getUserOverAllDataRulesFilter(userId, billEntityNum);
	}

	/**
	 * 是否开启了老管理员体系。true表示开启了老管理员体系；false表示没有开启老管理员体系
	 */
	public boolean hasEnableOldAdmin() {

		return PermCommonUtil.hasEnableOldAdmin();
	}

	public StringBuilder generateOpRulesSql(Set<String> rulesId, boolean containEnabledStatus, boolean containExUser, boolean containExUserGrp, boolean containExRole) {

		return PermDataMigrationUtils.generateOpRulesSql(rulesId, containEnabledStatus, containExUser, containExUserGrp, containExRole);
	}

	public List<String> exportDataBySqlFile(StringBuilder sbSql, String exportPath, int threshold) {

		return PermDataMigrationUtils.exportDataBySqlFile(sbSql, exportPath, threshold);
	}

	public boolean importDataBySqlFile(List<String> fileUrlList) {

		return PermDataMigrationUtils.importDataBySqlFile(fileUrlList);
	}

	/**
	 * 生成通用角色Sql<br>
	 * 包括字段控制、数据规则、维度用户、维度用户组
	 */
	public StringBuilder generateComRolesSql(Set<String> roleIds) {

		Map<String, Object> paraMap = new HashMap<>(3);
		paraMap.put("roleIds", roleIds);
		paraMap.put("include_field", true);
		paraMap.put("include_dr", true);
		paraMap.put("include_dimuser", true);
		paraMap.put("include_dimug", true);
		// This covers field control, data rules, dimension users and dimension user groups for
		// every control type. isPreset "0" is passed as a string.
		paraMap.put("controltype", "ALL");
		paraMap.put("isPreset", "0");

		return PermDataMigrationUtils.generateComRolesSql(paraMap);
	}

	/**
	 * 生成业务角色Sql
	 */
	public StringBuilder generateBizRolesSql(Set<Long> bizRoleIds) {

		return PermDataMigrationUtils.generateBizRolesSql(bizRoleIds);
	}

	public Map<String, Boolean> getListViewHasPermBtnList(long userId, String appId, String formNum) {
		String[] entityAppArr = changeCheckPermEntity(formNum, appId);
		formNum = entityAppArr[0];
		// The list view passes true and zero dimension ids, so buttons are checked without a
		// specific org.
		return BatchCheckPermCache.getCache4UserHasPermBtns(true, userId, 0L, 0L, appId, formNum);
	}

	public Map<String, Boolean> getBillViewHasPermBtnList(long userId, long dimObjId, long assistDimObjId, String appId, String formNum) {
		String[] entityAppArr = changeCheckPermEntity(formNum, appId);
		formNum = entityAppArr[0];
		return BatchCheckPermCache.getCache4UserHasPermBtns(false, userId, dimObjId, assistDimObjId, appId, formNum);
	}
	
	@Deprecated
	public Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum) {
		
		// The relation maps are built from empty inputs before the call is delegated to the
		// overload that takes them.
		Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
		Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
		extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);

		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

		return getHasPermItems(userId, appId, formNum, paramMap);
	}

	/**
	 * 获取用户在表单上有权的功能点，paramMap 传入应用与实体的对应关系
	 */
	public Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum, Map<String, Object> paramMap) {
		String[] entityAppArr = changeCheckPermEntity(formNum, appId);
		formNum = entityAppArr[0];
		Map<String, Boolean> result = BatchCheckPermCache.getCache4UserHasPermItems(true, userId, 0L, 0L, appId, formNum,paramMap);
		return result;
	}

	public Map<String, Boolean> getHasPermItems(Long userId, long dimId, long assistDimId, String appId, String formNum) {
		String[] entityAppArr = changeCheckPermEntity(formNum, appId);
		formNum = entityAppArr[0];
		return BatchCheckPermCache.getCache4UserHasPermItems(false, userId, dimId, assistDimId, appId, formNum);
	}

	public Map<String, List<String>> getCheckPermAllUserAppEntMap() {

		return PermCommonUtil.getCheckPermAllUserAppEntMap();
	}

	/**
	 * 取出管理员管理范围内的组织和业务单元
	 */
	public HasPermOrgResult getAdminChargeOrgAndBizUnit(Long adminUserId) {
		boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
		HasPermOrgResult result = null;
		List<Long> hasPermOrgs = new ArrayList<>();
		// Type "10" grants every org. A user who is not type "20" gets no org. Only type "20" goes
		// on to compute a range.
		if(isAdminUser(adminUserId, "10")){
			result = new HasPermOrgResultImpl(true,hasPermOrgs);
		}else if(!isAdminUser(adminUserId, "20")){
			result = new HasPermOrgResultImpl(false,hasPermOrgs);
		}else if(!enableOldAdmin){//未开启老管理员体系
			HasPermOrgResult chargeOrgResult = AdminPermCache.getAdminChargeOrgRange(adminUserId,"01");
			HasPermOrgResult chargeBizUnitResult = AdminPermCache.getAdminChargeOrgRange(adminUserId,"15");
			boolean chargeAllOrg = chargeOrgResult.hasAllOrgPerm();
			boolean chargeAllBizUnit = chargeBizUnitResult.hasAllOrgPerm();
			if(chargeAllOrg && chargeAllBizUnit){
				result = new HasPermOrgResultImpl(true,new ArrayList<>());
			}else{
				// If one view is fully in charge, its flag is expanded into an explicit list of
				// every org in that view. Both lists are merged, so an id held in both views
				// appears twice.
				List<Long> chargeOrgList = chargeAllOrg? getAllOrg("01") : chargeOrgResult.getHasPermOrgs();
				List<Long> chargeBizUnitList = chargeAllBizUnit? getAllOrg("15") : chargeBizUnitResult.getHasPermOrgs();
				chargeOrgList.addAll(chargeBizUnitList);
				result = new HasPermOrgResultImpl(false,chargeOrgList);
			}
		}else{
			// The old admin system never reports the all-org flag. A full range is expanded into
			// the list of every org in view "01" instead.
			HasPermOrgResult chargeOrgResult = getUserChargeAdminOrgs(adminUserId);
			List<Long> bizUnits = new ArrayList<>();
			// 兼容老业务单元
			DynamicObjectCollection doc = QueryServiceHelper.query(PermissionServiceHelper.class.getName(), "perm_admin",
	                "id, bizlist.biznumber orgid", new QFilter[] { new QFilter("user", "=", adminUserId) }, null);
			if (doc != null && doc.size() > 0) {
				for (int i = 0; i < doc.size(); i++) {
					DynamicObject dObj = (DynamicObject) doc.get(i);
					Long orgId = dObj.getLong("orgid");
					// Zero ids are skipped, so admins with no business unit add nothing.
					if(orgId != 0l){
						bizUnits.add(orgId);
					}
				}
			}
			boolean chargeAllOrg = chargeOrgResult.hasAllOrgPerm();
			List<Long> chargeOrgList = chargeAllOrg? getAllOrg("01") : chargeOrgResult.getHasPermOrgs();
			bizUnits.addAll(chargeOrgList);

            result = new HasPermOrgResultImpl(false, bizUnits);
        }
        return result;
    }
			
	/**
	 * Returns the ids of orgs in the given view, read through the business data cache. Structures
	 * without an org are skipped, and an empty view yields an empty list.
	 */
	private List<Long> getAllOrg(String orgViewType){
		QFilter viewFilter = new QFilter("view.number", "=", orgViewType);//按组织视图类型过滤
		QFilter[] filters = new QFilter[] { viewFilter };
		Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org",
				filters);
		if(CollectionUtils.isEmpty(structureMap)){
			return new ArrayList<>();
		}
		List<Long> allOrgIds = new ArrayList<>(structureMap.size());
		for (DynamicObject structureObj : structureMap.values()) {
			DynamicObject orgObj = structureObj.getDynamicObject("org");
			if (orgObj != null) {
				allOrgIds.add(orgObj.getLong("id"));
			}
		}
		return allOrgIds;
	}
	
	public int[][] checkAdminChargeOrgsAndHint(IDataModel model, IFormView view, String orgIdProperty,
			String orgDymProperty, int[] selectRows, long currUserId, String opName) {
		
        // Slot 0 holds the rows in scope and slot 1 the rows outside it. Either slot stays null
        // when it has no rows.
        int[][] result = new int[2][];
        
		String cacheType = CacheMrg.getType4AdminChargeOrgs();
		// The key carries the type prefix plus the user id. The user-scope check keys on the bare
		// user id.
		String cacheKey = cacheType + "_" + currUserId;
		String cache = CacheMrg.getCache(cacheType, cacheKey);

		List<Long> adminChargeOrgs;
		if (StringUtils.isNotEmpty(cache)) {
			// This sentinel marks a full org and business unit scope. Any other cached value is a
			// JSON array of org ids.
			if ("chargeAllOrgAndBizUnit".equals(cache)) {
				result[0] = selectRows;
				return result;
			} else {
				adminChargeOrgs = JSON.parseArray(cache, Long.class);
			}
		} else {
			//1、获取该用户的管理员管理范围
			HasPermOrgResult orgResult = getAdminChargeOrgAndBizUnit(currUserId);
			// 有全部组织管理范围
			if (orgResult.hasAllOrgPerm()) {
				result[0] = selectRows;
				CacheMrg.putCache(cacheType, cacheKey, "chargeAllOrgAndBizUnit");
				return result;
			}
			adminChargeOrgs = orgResult.getHasPermOrgs();

			cache = JSON.toJSONString(adminChargeOrgs);
			CacheMrg.putCache(cacheType, cacheKey, cache);
		}

		// An empty scope rejects every selected row, and this return skips the error notification.
		// The cached "[]" is a non-empty string, so a later call also lands here without
		// recomputing.
		if (adminChargeOrgs.isEmpty()) {
			result[1] = selectRows;
			return result;
		}

		List<Integer> chargeRows = new ArrayList<>(8);
		List<Integer> dontChargeRows = new ArrayList<>(8);
		for (int row : selectRows) {
			
			Long orgId;
			if (StringUtils.isNotEmpty(orgIdProperty)) {
				String value = (String) model.getValue(orgIdProperty, row);
				// A row whose org value is null is counted as in charge, so it is never blocked.
				if (value == null) {
					chargeRows.add(row);
					continue;
				}

				orgId = Long.parseLong(value);
			} else {
				DynamicObject value = (DynamicObject) model.getValue(orgDymProperty, row);
				if (value == null) {
					chargeRows.add(row);
					continue;
				}

				orgId = (Long) value.getPkValue();
			}

			if (adminChargeOrgs.contains(orgId)) {
				chargeRows.add(row);
			} else {
				dontChargeRows.add(row);
			}
		}

		if (!chargeRows.isEmpty()) {
			result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
		}

		if (!dontChargeRows.isEmpty()) {
			result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
		}

		if (result[1] != null) {
			int dontChargeOrgsCount = result[1].length;

			StringBuilder builder = new StringBuilder();
			int threshold = Math.min(dontChargeOrgsCount, 3);
			// The "组织：" label is prepended only when every rejected row is named (3 or fewer).
			if (dontChargeOrgsCount <= 3) {
				builder.append(ResManager.loadKDString("组织", "AbstractPermissionServiceImpl_35",
						"bos-mservice-permission", new Object[0])).append("：");
			}

			for (int index = 0; index < threshold; index++) {
				// Names are always read from orgDymProperty, even when the ids came from
				// orgIdProperty. Rows with a null org add no name.
				DynamicObject org = (DynamicObject) model.getValue(orgDymProperty, result[1][index]);
				if (org != null) {
					String orgName = org.getString("name");
					builder.append("“").append(orgName).append("”，");
				}
			}

			// This drops the trailing "，" after the last name. For example, with 5 rejected rows
			// the message lists the first 3 names, then "等5个组织", then the operation text.
			builder.deleteCharAt(builder.length() - 1);
			if (dontChargeOrgsCount > 3) {
				builder.append(String.format(ResManager.loadKDString("等%1$s个组织",
						"AbstractPermissionServiceImpl_36", "bos-mservice-permission", new Object[0]),
						dontChargeOrgsCount));
				
			}
			builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。",
					"AbstractPermissionServiceImpl_38", "bos-mservice-permission", new Object[] { opName }));
			
			view.showErrorNotification(builder.toString());
		}

		return result;
	}
	
	public int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view, String userIdProperty,
			String userDymProperty, int[] selectRows, long currUserId, String opName) {
		int[][] result = new int[2][];
		
		String cacheType = CacheMrg.getTypeAdminChargeUsers();
		String cacheKey = String.valueOf(currUserId);
		String cachedStr = CacheMrg.getCache(cacheType, cacheKey);

		List<Long> adminChargeUsersList = new ArrayList<>(1);
		// The scope is computed and cached only when nothing is cached yet. An empty scope is
		// cached as "[]" and reused afterwards.
		if (StringUtils.isEmpty(cachedStr)) {
			UserScopeResult adminChargeUser = getAdminChargeUser(currUserId, true);
			adminChargeUsersList.addAll(adminChargeUser.getUserIDs());
			CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(adminChargeUsersList));
		} else {
			// The cached JSON is read back as a raw List.
			adminChargeUsersList.addAll(SerializationUtils.fromJsonString(cachedStr, List.class));
		}

		if (adminChargeUsersList.isEmpty()) {
			result[1] = selectRows;
			return result;
		}
		
		List<Integer> chargeRows = new ArrayList<>(8);
		List<Integer> dontChargeRows = new ArrayList<>(8);
		for(int row : selectRows) {
			Long userId ;
			if(StringUtils.isNotEmpty(userIdProperty)) {
				String value = (String) model.getValue(userIdProperty, row);
				if (value == null) {
					// As with orgs, a row whose user value is null is treated as in charge.
					chargeRows.add(row);
					continue;
				}

				userId = Long.parseLong(value);
			}else {
				DynamicObject value = (DynamicObject)model.getValue(userDymProperty, row);
				
				if (value == null) {
					chargeRows.add(row);
					continue;
				}

				userId = (Long) value.getPkValue();
			}
			if(adminChargeUsersList.contains(userId)) {
				chargeRows.add(row);
			}else {
				dontChargeRows.add(row);
			}
		}
		
		if (!chargeRows.isEmpty()) {
			result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
		}

		if (!dontChargeRows.isEmpty()) {
			result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
		}
		
		if(result[1] != null) {
			int dontChargeUsersCount = result[1].length;

			StringBuilder builder = new StringBuilder();
			int threshold = Math.min(dontChargeUsersCount, 3);
			if (dontChargeUsersCount <= 3) {
				builder.append(ResManager.loadKDString("用户", "AbstractPermissionServiceImpl_39",
						"bos-mservice-permission", new Object[0])).append("：");
			}

			for (int index = 0; index < threshold; index++) {
				// Names come from userDymProperty even when ids came from userIdProperty.
				DynamicObject user = (DynamicObject) model.getValue(userDymProperty, result[1][index]);
				if (user != null) {
					String userName = user.getString("name");
					builder.append("“").append(userName).append("”，");
				}
			}

			builder.deleteCharAt(builder.length() - 1);
			if (dontChargeUsersCount > 3) {
				builder.append(String.format(ResManager.loadKDString("等%1$s个用户",
						"AbstractPermissionServiceImpl_37", "bos-mservice-permission", new Object[0]),
						dontChargeUsersCount));
			}
			builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。",
					"AbstractPermissionServiceImpl_38", "bos-mservice-permission", new Object[] { opName }));
			
			view.showErrorNotification(builder.toString());
		}
		
		return result;
	}

	public boolean hasEnableOldDataRule() {
		return PermCommonUtil.hasEnableOldDataRule();
	}
	
	public List<AdminInfo> getTopAdminInfo(){
		return AdminGroupService.getTopAdminInfo();
	}
	
	public QFilter getViewPermFilter(Long userId, String appId, String entityNum){
		String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];
		return PermFilterUtil.getViewPermFilter(userId, appId, entityNum);
	}

}
