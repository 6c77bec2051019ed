package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Shared base for permission services. View scheme lookup, privacy statement checks, app
 * blacklists, clearing a user's direct grants and director checks live here. The calls to
 * isSuperUser, hasSpecificPerm, changeCheckPermEntity and clearAllCache are not defined here.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);
	public static final Long DEFAULT_VIEWID = Long.valueOf("15");


	/**
	 * Resolves the view scheme for an entity. The first match wins: the scheme on the entity's
	 * main org property, then the app+entity config, then any app config, then the org property's
	 * org function, then DEFAULT_VIEWID.
	 */
	@Override
	public Long queryViewSchemeCfg(String appId, String entityNum) {
		if (StringUtils.isEmpty(entityNum)) {
			// 实体编码字段不能为空
			logger.error("实体编码字段不能为空");
			return DEFAULT_VIEWID;
		}

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		String mainOrg = dataEntityType.getMainOrg();
		if (mainOrg == null) {
			return DEFAULT_VIEWID;
		}

		// The main org property is assumed to be an OrgProp; any other type fails the cast.
		OrgProp orgProp = (OrgProp) dataEntityType.getProperty(mainOrg);
		OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
		if (orgViewScheme != null) {
			return Long.valueOf(orgViewScheme.getId());
		}

		// 先查询实体数据的业务实体+应用的视图方案配置
		QFilter[] filters = new QFilter[] {
				new QFilter("bizapp", "=", appId),
				new QFilter("bizobject", "=", entityNum)
		};
		DynamicObjectCollection query = QueryServiceHelper.query(
				"perm_custviewscheme",
				"viewscheme",
				filters
		);
		if (!query.isEmpty()) {
			return query.get(0).getLong("viewscheme");
		}

		//查询应用的视图方案配置
		filters = new QFilter[] { new QFilter("bizapp", "=", appId) };
		// This filters on the app alone, so any config row of the app can match, and the first row
		// returned is used.
		query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", filters);
		if (!query.isEmpty()) {
			return query.get(0).getLong("viewscheme");
		}

		String orgFunc = orgProp.getOrgFunc();
		if (StringUtils.isNotEmpty(orgFunc)) {
			// orgFunc must be numeric text, or Long.valueOf throws NumberFormatException.
			return Long.valueOf(orgFunc);
		}
		return DEFAULT_VIEWID;
	}

	@Override
	public Long queryViewSchemeCfg(String appId) {
		if (StringUtils.isEmpty(appId)) {
			// 应用id字段不能为空
			logger.error("应用id字段不能为空");
			return DEFAULT_VIEWID;
		}
		//查询应用的视图方案配置
		QFilter[] filters = new QFilter[] { new QFilter("bizapp", "=", appId),new QFilter("bizobject", "=", " ") };
		DynamicObjectCollection query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", filters);
		if (!query.isEmpty()) {
			return query.get(0).getLong("viewscheme");
		}
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		if(appInfo == null) {
			return DEFAULT_VIEWID;
		}
		String orgFunc = appInfo.getOrgFunc();
		if (StringUtils.isNotEmpty(orgFunc)) {
			return Long.valueOf(orgFunc);
		}
		return DEFAULT_VIEWID;
	}

	/**
	 * Returns false both when nothing matched and when the delete threw, so callers can't tell the
	 * two apart.
	 */
	@Override
	public boolean deleteViewSchemeCfg(String appId, String entityNum) {
		try {
			// 删除应用+业务对象的视图方案配置
			QFilter[] filters = new QFilter[] {
					new QFilter("bizapp", "=", appId),
					new QFilter("bizobject", "=", entityNum)
			};
			if (DeleteServiceHelper.delete("perm_custviewscheme", filters) > 0) {
				return true;
			}
			logger.error("没有符合查询条件的数据");
			return false;
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return false;
		}
	}

	@Override
	public boolean deleteViewSchemeCfg(String appId) {
		if (deleteViewSchemeCfg(appId, " ")) {
			return true;
		}
		return false;
	}

	@Override
	public Map<String, String> getUserPrivacyStmt(String formid, String locale, Long userId) {

		Map<String, String> userPrivacyStmt = new HashMap<>();
		QFilter formFilter = new QFilter("form", "=", formid);
		QFilter localeFilter = new QFilter("locale.number", "=", locale);
		QFilter[] filter = {formFilter, localeFilter, new QFilter("status", "=", "C"), new QFilter("enable", "=", Boolean.TRUE)};
		DynamicObjectCollection privacystmts = QueryServiceHelper.query("privacystatement", "id, number, name, version, locale, form, content_tag", filter);
		if(CollectionUtils.isEmpty(privacystmts)){
			return userPrivacyStmt;
		}

		// 存在补充协议并且多个版本匹配的情况则取新版本的协议
		DynamicObject privacystmt;
		if (privacystmts.size() == 1) {
			privacystmt = privacystmts.get(0);
		} else {
			// Versions are compared as numbers after dropping the first character, e.g. "V2.1"
			// gives 2.1. A version without a numeric tail throws here.
			privacystmt = privacystmts.stream().max(Comparator.comparing(dynamicObject -> {
				double version = Double.valueOf(dynamicObject.getString("version").substring(1));
				return version;
			})).get();
		}
		Object pkid = privacystmt.get("id");
		String version = privacystmt.getString("version");

		// 判断用户是否签署
		QFilter userFilter = new QFilter("user", "=", userId);
		QFilter privacystmtFilter = new QFilter("privacystmt", "=", pkid);
		QFilter[] filters = {userFilter, privacystmtFilter};

		DynamicObject[] privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmt", "id, privacystmt, isagree, modifytime", filters);
		boolean isNeedSign = false;
		// The history table is only read when the current table has no sign for this statement.
		if (privacystmtSigns.length == 0) {
			privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmthistory", "id, privacystmt, isagree, modifytime", filters);
			// Signing is needed unless the latest matching sign is exactly "1"; no sign at all
			// also counts as needing one.
			if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version))) {
				isNeedSign = true;
			}
		} else if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version))) {
			isNeedSign = true;
		}

		// 需要签署
		if (isNeedSign) {
			String content = privacystmt.getString("content_tag");
			userPrivacyStmt.put("pkid", pkid.toString());
			userPrivacyStmt.put("content", content);
			userPrivacyStmt.put("formid", formid);
		}

		return userPrivacyStmt;
	}

	private String getLatestPrivacystmtSign(List<DynamicObject> privacystmtSigns, String version) {
		// Only signs whose statement version equals the chosen version count, and the latest is
		// picked by comparing modifytime as a string.
		Optional<DynamicObject> optional = privacystmtSigns.stream().filter(ps -> ps.getDynamicObject("privacystmt").getString("version").equals(version)).max(Comparator.comparing(p -> p.getString("modifytime")));
		if (optional.isPresent()) {
			DynamicObject privacystmtSign = optional.get();
			return privacystmtSign.getString("isagree");
		}
		return null;
	}

	/**
	 * 根据配置所有用户的应用黑名单功能，叠加当前用户的岗位信息，计算出当前用户的应用黑名单
	 *
	 * @param userId 当前用户
	 * @return 当前用户的所有应用黑名单
	 */
	@Override
	public Set<String> getAppBlackSet(Long userId) {
		// An app ends up blacklisted only if every position of the user falls in a department that
		// blacklists it. If any position yields nothing, the result is empty.
		Set<String> appBlackSet = new HashSet<>();
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter alluserApp = new QFilter("app.alluserapp", "=", Boolean.TRUE);
		DynamicObject[] appBlackList = BusinessDataServiceHelper.load("alluserappblacklist", "id, org, app, isincludesuborg", new QFilter[]{enableFilter, alluserApp});
		if (appBlackList == null || appBlackList.length == 0) {
			return appBlackSet;
		}

		List<Map<String, Object>> userInfos = UserServiceHelper.getPosition(Collections.singletonList(userId));
		if (CollectionUtils.isEmpty(userInfos)) {
			return appBlackSet;
		}

		List<Map<String, DynamicObject>> orgInfos = (List<Map<String, DynamicObject>>) userInfos.get(0).get("entryentity");
		if (CollectionUtils.isEmpty(orgInfos)) {
			return appBlackSet;
		}

		// 收集部门id
		List<Long> orgIds = new ArrayList<>();
		orgInfos.forEach(orgInfoMap -> {
			DynamicObject dpt1 = orgInfoMap.get("dpt");
			if (null != dpt1) {
				orgIds.add(dpt1.getLong("masterid"));
			}
		});

		//根据部门集合取出 所有上级部门,给上级部门代应用授权以及包含下级部门的情况做准备
		Map<Long, List<Long>> superiorOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgIds);

		// 判断每个部门是否配置了应用黑名单
		Map<Long, List<String>> map = new HashMap<>();
		int num = 0;
		for (Map<String, DynamicObject> orgInfo : orgInfos) {
			DynamicObject dpt = orgInfo.get("dpt");
			// A position without a department is not counted in num, so it too leads to the empty
			// result below.
			if (null == dpt) {
				// 跳过没有配置部门的岗位
				continue;
			}
			Long orgId = dpt.getLong("masterid");
			List<String> orgAppBlackList = new ArrayList<>();
			// 此部门的所有上级部门
			List<Long> superiorOrgs = superiorOrgMap.get(orgId);
			// 循环所有配置的应用黑名单
			for (DynamicObject appBlack : appBlackList) {
				boolean isincludesuborg = appBlack.getBoolean("isincludesuborg");
				DynamicObject org = appBlack.getDynamicObject("org");
				if (org == null) {
					continue;
				}
				DynamicObject app = appBlack.getDynamicObject("app");
				if (app == null) {
					continue;
				}
				// 应用配置黑名单部门的id
				Long appOrgId = org.getLong("id");
				// 应用黑名单id
				String appId = app.getString("id");
				// With sub-orgs included, the rule hits its own department or any department
				// beneath it. If the superior lookup returned null, even its own department is
				// missed.
				if (isincludesuborg) {
					// 包括下级部门的应用范围要判断是否包含本部门的上级部门
					if (superiorOrgs != null && (superiorOrgs.contains(appOrgId) || orgId.equals(appOrgId))) {
						orgAppBlackList.add(appId);
					}
				} else {
					if (orgId.equals(appOrgId)) {
						orgAppBlackList.add(appId);
					}
				}
			}
			if (CollectionUtils.isEmpty(orgAppBlackList)) {
				// One department with no blacklisted app settles it; the rest need not be checked.
				break;
			}
			num = num + 1;
			map.put(orgId, orgAppBlackList);
		}
		// Two positions in the same department count twice in num but share one map entry, which
		// leaves the intersection unchanged.
		if (num != orgInfos.size()) {
			return appBlackSet;
		}

		// retainAll changes the first list in place. This is harmless because each list was built
		// fresh for one department.
		List<String> result = map.values().stream().reduce((a, b) -> {
			a.retainAll(b);
			return a;
		}).orElseGet(ArrayList::new);
		appBlackSet.addAll(result);
		return appBlackSet;
	}

	/**
	 * 删除直接赋权的相关表
	 *
	 * @param userIds userId
	 * @param errorInfo     错误信息存放地
	 * @return 是否成功
	 */
	@Override
	public boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo) {
		// An empty or null id list is a no-op that reports success.
		if (userIds == null || userIds.isEmpty()) {
			return true;
		}
		if (errorInfo == null) {
			// A local buffer is used when the caller passes none, so the caller then never sees
			// the error text.
			errorInfo = new StringBuilder();
		}
		logger.info("deleteUserPermission -- userID : " + userIds);
		boolean result = true;
		QFilter userFilter = new QFilter("user", "in", userIds);
		// All deletes share one required transaction. Any failure marks it for rollback, so either
		// every grant is removed or none is.
		try (TXHandle h = TX.required()) {
			try {
				List<String> collect = userIds.stream().map(String::valueOf).collect(Collectors.toList());
				// Ids are joined into the SQL IN clause, e.g. [1, 2] becomes "1,2"; they are
				// Longs, so only digits and commas appear.
				String userIdStr = String.join(",", collect);

				// 删除职能可用赋权表中用户的赋权
				String directSql = "delete from t_perm_userperm where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, directSql, null);

				// 删除职能可用明细表中用户的赋权
				String directDetailSql = "delete from t_perm_userpermdetail where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, directDetailSql, null);

				// 删除用户的角色信息
				String userroleSql = "delete from t_perm_userrole where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, userroleSql, null);
				// 删除用户的业务角色
				DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{userFilter});

				// 删除用户角职能不可用赋权
				String userDisPermSql = "delete from t_perm_disfunperm where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, userDisPermSql, null);

				// 删除用户字段赋权数据
				DeleteServiceHelper.delete("perm_userfieldperm", new QFilter[]{userFilter});
				// 删除用户字段赋权方案数据
				DeleteServiceHelper.delete("perm_userfieldscheme", new QFilter[]{userFilter});

				// 删除用户数据规则赋权
				DeleteServiceHelper.delete("perm_userdataperm", new QFilter[]{userFilter});
				String userPermDataRuleSql = "delete from t_perm_userdatarule where fuserid in(" + userIdStr + ")";
				String userBdPropDataRuleSql = "delete from t_perm_userdatarule_prop where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, userPermDataRuleSql, null);
				DB.execute(DBRoute.permission, userBdPropDataRuleSql, null);

				// 删除超级管理员记录
				DeleteServiceHelper.delete("perm_superuser", new QFilter[]{userFilter});

				// 查找用户所在的、关联了业务角色的用户组
				StringBuilder usrGrpSql = new StringBuilder("select ugs.fuserid as userid,ugs.fusergroupid as usergroupid from t_sec_usergroupstaff ugs ")
						.append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ").append("where ugs.fuserid in (").append(userIdStr).append(")");

				// Group lookups use the base route while the grant deletes above use the
				// permission route. Memberships are removed only for groups that carry business
				// roles.
				Map<Long, Set<Long>> resultMap = DB.query(DBRoute.base, usrGrpSql.toString(), resultSet -> {
					Map<Long, Set<Long>> map = new HashMap<>();
					while (resultSet.next()) {
						Long userId = resultSet.getLong("userid");
						Long userGroupId = resultSet.getLong("usergroupid");

						// 使用 computeIfAbsent 方法，确保 map 已初始化并避免重复初始化
						map.computeIfAbsent(userId, k -> new HashSet<>()).add(userGroupId);
					}
					return map;
				});
				for (Map.Entry<Long, Set<Long>> entry : resultMap.entrySet()) {
					// 根据用户id和用户组id删除用户组用户
					DeleteServiceHelper.delete("bos_usergroupstaff",
							new QFilter[] { new QFilter("user", "=", entry.getKey()).and("usergroup", "in", entry.getValue()) });
				}

				// 查找用户组关联的普通角色
				StringBuilder usrgrpCommRoleSql = new StringBuilder();
				usrgrpCommRoleSql.append("select b.fuserid, b.fusergroupid from t_perm_usrgrprole a ")
						.append("inner join t_sec_usergroupstaff b on b.fusergroupid  = a.fusrgrpid ")
						.append("where b.fuserid in (").append(userIdStr).append(')');

				// A second pass covers groups that carry common roles. A group carrying both kinds
				// is simply deleted again and matches nothing.
				Map<Long, Set<Long>> usrgrpCommRoleMap = DB.query(DBRoute.base, usrgrpCommRoleSql.toString(), resultSet -> {
					Map<Long, Set<Long>> map = new HashMap<>();
					while (resultSet.next()) {
						Long userId = resultSet.getLong("fuserid");
						Long userGroupId = resultSet.getLong("fusergroupid");

						// 使用 computeIfAbsent 方法，确保 map 已初始化并避免重复初始化
						map.computeIfAbsent(userId, k -> new HashSet<>()).add(userGroupId);
					}
					return map;
				});
				// 删除用户组用户
				for (Map.Entry<Long, Set<Long>> entry : usrgrpCommRoleMap.entrySet()) {
					DeleteServiceHelper.delete("bos_usergroupstaff",
							new QFilter[]{new QFilter("user", "=", entry.getKey()).and("usergroup", "in", entry.getValue())});
				}
			} catch (Exception e) {
				h.markRollback();
				logger.error("删除指定用户权限异常", e);
				result = false;
				errorInfo.append(e.getMessage());
			}
		}
		// The cache is cleared after the transaction closes, even on rollback or when nothing was
		// deleted.
		clearAllCache();
		return result;
	}
	/**
	 * 获取用户业务角色缓存
	 *
	 * @param pUserID 用户id
	 * @return 用户的业务角色id集合
	 */
	@Override
	public List<Long> getUserBizRoles(Long pUserID)
	{
		return UserBizRoleCache.getUserBizRoles(pUserID);
	}
	/**
	 * 针对某张表进行某个操作，判断是否该操作对应的操作审批人
	 *
	 * @param userID          当前操作人员id
	 * @param orgID           实体属组织
	 * @param appID           应用Id
	 * @param entityNum       实体编码
	 * @param operateKey      操作key
	 *
	 * @return true/false
	 */
	@Override
	public boolean isOpRuleDirector(Long userID, Long orgID, String appID, String entityNum, String operateKey) {
		// Only the mapped entity number is used; appID stays as passed.
		String [] entityAppArr = changeCheckPermEntity(entityNum, appID);
		// 处理对应的新旧单据转换
		entityNum = entityAppArr[0];
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appID);
		QFilter entityFilter = new QFilter("operationruleobj.entitytype", "=", entityNum);
		QFilter opKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		QFilter userFilter = new QFilter("director", "=", userID);
		QFilter[] qFilters = null;
		// Without an org, a director entry for any org counts.
		if(orgID == null){
			qFilters = new QFilter[]{appFilter, entityFilter, opKeyFilter, userFilter};
		}else {
			QFilter orgFilter = new QFilter("org", "=", orgID);
			qFilters = new QFilter[]{appFilter, entityFilter, opKeyFilter, userFilter, orgFilter};
		}
		boolean isDirector = QueryServiceHelper.exists("perm_director", qFilters);
		return isDirector;
	}

	/**
	 * 查找操作审批人对于那些组织具有审批权
	 * @param userId 用户id
	 * @param appId 应用id
	 * @param entityNum 实体编码
	 * @param operateKey 操作编码
	 * @return 返回所有具有审批权限的组织集合
	 */
	@Override
	public List<Long> getOpRuleDirectorChargeOrgs(Long userId, String appId, String entityNum, String operateKey)
	{
		List<Long> inchargeOrgs = new ArrayList<>(8);
		String [] entityAppArr = changeCheckPermEntity(entityNum, appId);
		// 处理对应的新旧单据转换
		entityNum = entityAppArr[0];
		ORM orm = ORM.create();
		String selectFields = "id, org.id";
		QFilter entityFilter = new QFilter("operationruleobj.entitytype.id", "=", entityNum);
		QFilter operateKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		// Only enabled rule objects count. Disabled ones give no orgs even if a director entry
		// exists.
		QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
		QFilter directorFilter = new QFilter("director.id", "=", userId);
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appId);
		QFilter [ ] filters = {entityFilter, operateKeyFilter, objenabledFilter, directorFilter,appFilter};

		List<DynamicObject> list = orm.query("perm_director", selectFields, filters);
		if(list == null || list.size() == 0){
			return inchargeOrgs;
		}
		DynamicObject org = null;
		for(DynamicObject director : list)
		{
			org = director.getDynamicObject("org");
			inchargeOrgs.add((Long)org.getPkValue());
		}
		return inchargeOrgs;
	}

	@Override
	public boolean isEnableValidateTime() {
		return PermCommonUtil.isEnableValidateTime();
	}

	/**
	 * @see PermCommonUtil#isEnableSingleBizRole
	 */
	@Override
	public boolean isEnableSingleBizRole(){
		return PermCommonUtil.isEnableSingleBizRole();
	}

	/**
	 * Returns 1 for permitted and 0 for denied. An empty org map with appointOrg set is denied
	 * before the super-user check.
	 */
	@Override
	public int checkPermission(Long userId, String dimType, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, String permItemId, boolean appointOrg) {
		if (CollectionUtils.isEmpty(orgIdViewTypeMap) && appointOrg) {
			return 0;
		} else {
			boolean superUser = this.isSuperUser(userId);
			if (superUser) {
				return 1;
			} else {
				String[] entityAppArr = this.changeCheckPermEntity(entityNum, appId);
				entityNum = entityAppArr[0];
				boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
				// Entities not bound to function permissions are open to everyone.
				if (!hasBindingFunPerm) {
					return 1;
				} else {
					boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
					if (!validPermItemId) {
						return 0;
					} else {
						dimType = PermCommonUtil.getSuitableDimType(dimType)[0];
						// With appointOrg, the given orgs are tried in turn and the first hit
						// grants access. Without it, the map is ignored and the check runs with no
						// org.
						if (appointOrg) {
							// 任一指定组织有权即返回有权
							for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
								Long orgId = entry.getKey();
								String orgViewType = entry.getValue();
								int tempCheckResult = this.checkPermission(userId, orgViewType, dimType, orgId, appId, entityNum, permItemId);
								if (tempCheckResult == 1) {
									return 1;
								}
							}
						} else {
							boolean result = this.hasSpecificPerm(userId.longValue(), null, appId, entityNum, permItemId);
							if (result) {
								return 1;
							}
						}

						return 0;
					}
				}
			}
		}
	}


}
