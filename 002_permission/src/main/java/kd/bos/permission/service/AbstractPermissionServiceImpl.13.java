package kd.bos.permission.service;
import com.alibaba.fastjson.JSONObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.model.perm.req.AdminGroupReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Base implementation of PermissionService. User-group, role, log and scheme calls are handed to
 * helper services and utilities, while the admin and admin-group methods run their own checks and
 * writes.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

	// 新增关系
	@Override
	public PermResult userAssignUserGroup(UserAssignUserGroupReq req) {
		PermResult permResult = UserGroupService.userAssignUserGroup(req);
		if (-1 == permResult.getCode()) {
			return permResult;
		}
		// Any result whose code is not -1 must carry a map holding a Boolean "dataChange"; a
		// missing key would fail when it is unboxed.
		Map<String, Object> dataMap = (Map<String, Object>) permResult.getData();
		boolean dataChange = (Boolean) dataMap.get("dataChange");
		// The full cache is cleared only when the relation actually changed, so repeated identical
		// requests keep the cache.
		if (dataChange) {
			// 清除全量缓存
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
		}
		return permResult;
	}

	// 新增关系-支持权限日志
	@Override
	public PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqList, PermLogReq permLogReq) {
		// Unlike the single-request variant, no cache is cleared here.
		return UserGroupService.userAssignUserGroupWithPermLog(reqList, permLogReq);
	}

	// 手动删除与给用户增加用户组
	@Override
	public PermResult userGroupsAssignUser(UserGroupAssignUserReq req) {
		PermResult permResult = UserGroupService.userGroupsAssignUser(req);
		if (-1 == permResult.getCode()) {
			return permResult;
		}
		Map<String, Object> dataMap = (Map<String, Object>) permResult.getData();
		boolean dataChange = (Boolean) dataMap.get("dataChange");
		// Same rule as userAssignUserGroup: caches are cleared only when "dataChange" is true.
		if (dataChange) {
			// 清除全量缓存
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
		}
		return permResult;
	}

	// 手动删除与给用户增加用户组-支持权限日志
	@Override
	public PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq) {
		return UserGroupService.userGroupsAssignUserWithPermLog(reqList, permLogReq);
	}

	// 获取用户组-用户的映射关系
	@Override
	public Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet) {
		return UserGroupService.getGrpIdUIdSetMap(usrGrpIdSet);
	}

	// 获取用户-用户组的映射关系
	@Override
	public Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet) {
		return UserGroupService.getUIdGrpIdSetMap(userIdSet);
	}

	@Override
	public JSONObject decryptData(long schemeId, String bizData) {
		// The service is looked up by name on every call.
		EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		return service.decrypt(schemeId, bizData);
	}

	@Override
	public SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData) {
		EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		// The false flag selects decryption; encryptData passes true to the same method.
		return service.dataProcessing(bizData, false);
	}

	@Override
	public JSONObject encryptData(long schemeId, String bizData) {
		EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		return service.encrypt(schemeId, bizData);
	}

	@Override
	public SchemeDataProcessingResult encryptData(Map<String, List<PrivacyDataModel>> bizData) {
		EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		return service.dataProcessing(bizData, true);
	}

	@Override
	public List<DynamicObject> getSchemes() {
		return SchemeUtil.getSchemes();
	}

	@Override
	public boolean checkSchemeEnable(long schemeId) {
		return SchemeUtil.checkSchemeEnable(schemeId);
	}

	@Override
	public JSONObject generateSignature(String data, long schemeId) {
		return SchemeUtil.generateSignature(data, schemeId);
	}

	@Override
	public JSONObject generateSignature(String data, String schemeNumber) {
		return SchemeUtil.generateSignature(data, schemeNumber);
	}

	@Override
	public JSONObject generateSignature(String data, String tenantId, String accountId) {
		return SchemeUtil.generateSignature(data, tenantId, accountId);
	}

	@Override
	public JSONObject generateSignature(Map<String, String> data, long schemeId) {
		return SchemeUtil.generateSignature(data, schemeId);
	}

	@Override
	public JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
		return SchemeUtil.generateSignature(data, schemeNumber);
	}

	@Override
	public JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId) {
		return SchemeUtil.generateSignature(data, tenantId, accountId);
	}

	@Override
	public long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length) {
		return SchemeUtil.addNewScheme(schemeNumber, schemeName, algorithm, length);
	}

	@Override
	public Map<String, List<Integer>> getSupportAlgorithms() {
		return SchemeUtil.getSupportAlgorithms();
	}

	@Override
	public String getSpecialDataPermScript(String appId, String entityNum, String operationKey,
			StringBuilder sbNotMatchTips) {
		// 取转换后的校验权限实体编码
		String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
		// Only the first element of the converted pair is used; appId is passed on unchanged.
		entityNum = entityAppArr[0];
		return OperationRuleObjCache.getSpecialDataPermScript(appId, entityNum, operationKey, sbNotMatchTips);
	}

	// 设置数据权限
	@Override
	public PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq) {
		return UserRoleService.roleAssignUserDim(reqList, permLogReq);
	}

	@Override
	public PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq) {
		return UserRoleService.userAssignDimRole(reqList, permLogReq);
	}

	// 只记录权限日志
	@Override
	public PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq) {
		return DrService.justDrPermLog(pre, after, userIdSet, permLogReq);
	}

	@Override
	public PermResult addOrDelAdmin(Set<Long> userIds, Long adminGroupId, boolean add) {
		try {
			// Checks run in order and each returns a failure before anything is written: caller is
			// admin, group exists, group belongs to the current admin scheme, group is not level
			// 1, and group is within the caller's range.
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = this.isAdminUser(currUserId);
			if (!adminUser) {
				return PermResult.fail(ResManager.loadKDString("当前用户不是管理员。",
						"AbstractPermissionServiceImpl_41", "bos-mservice-permission", new Object[0]));
			}

			DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup");

			if (adminGroup == null) {
				return PermResult.fail(ResManager.loadKDString("该管理员组不存在。",
						"AbstractPermissionServiceImpl_42", "bos-mservice-permission", new Object[0]));
			}

			long adminSchemeId = adminGroup.getLong("adminscheme.id");
			long currentAdminSchemeId = PermCommonUtil.cunrrentAdminStrategy();
			if (currentAdminSchemeId != adminSchemeId) {
				return PermResult.fail(ResManager.loadKDString("该管理员组不属于当前虚拟管理员控制策略。",
						"AbstractPermissionServiceImpl_43", "bos-mservice-permission", new Object[0]));
			}

			long level = adminGroup.getLong("level");
			// Level 1 is the virtual admin group, which takes no direct members.
			if (level == 1) {
				return PermResult.fail(ResManager.loadKDString("虚拟管理员组不允许添加或删除用户。",
						"AbstractPermissionServiceImpl_44", "bos-mservice-permission", new Object[0]));
			}

			boolean verifyAdminGroupRange = AdminGroupService.verifyAdminGroupRange(currUserId, currentAdminSchemeId,
					adminGroupId, "admin");
			if (!verifyAdminGroupRange) {
				return PermResult.fail(ResManager.loadKDString("当前分组不在您的控制范围内，您无权进行新增删除等操作。",
						"AbstractPermissionServiceImpl_45", "bos-mservice-permission", new Object[0]));
			}

			if (add) {
				// Collects users to skip: those already in this group and those who are admins of
				// another admin type under the same scheme.
				Set<Long> filterIds = new HashSet<Long>(16);
				// 校验用户是否已经是管理员
				DynamicObjectCollection existsAdmin = QueryServiceHelper.query("perm_useradmingroup", "id,user",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId),
								new QFilter("user", "in", userIds) });
				for (DynamicObject admin : existsAdmin) {
					long userId = admin.getLong("user.id");
					filterIds.add(userId);
				}

				// 校验是否已经是其他权限类型的管理员
				long adminTypeId = adminGroup.getLong("admintype.id");
				existsAdmin = QueryServiceHelper.query("perm_useradmingroup", "id,user",
						new QFilter[] { new QFilter("usergroup.adminscheme", "=", adminSchemeId),
								new QFilter("usergroup.admintype", "!=", adminTypeId),
								new QFilter("user", "in", userIds) });
				for (DynamicObject admin : existsAdmin) {
					long userId = admin.getLong("user.id");
					filterIds.add(userId);
				}

				// This removes entries from the caller's set, so the caller sees only the users
				// actually added.
				userIds.removeAll(filterIds);
				if (!CollectionUtils.isEmpty(userIds)) {
					return AdminGroupService.saveUserAdminGroup(adminGroupId, userIds);
				} else {
					// With nothing left to add the call still succeeds, and the cache is cleared
					// anyway.
					CacheMrg.clearAllCache();
					return PermResult.ok(new StringBuilder(ResManager.loadKDString("没有需要添加的管理员。",
							"AbstractPermissionServiceImpl_46", "bos-mservice-permission", new Object[0])));
				}
			} else {    //删除管理员
				// Users not in the group are ignored, and success is reported whatever the row
				// count.
				DeleteServiceHelper.delete("perm_useradmingroup", new QFilter[] {
						new QFilter("usergroup", "=", adminGroupId), new QFilter("user", "in", userIds) });
				CacheMrg.clearAllCache();
				return PermResult.ok(new StringBuilder(ResManager.loadKDString("删除成功。",
						"AbstractPermissionServiceImpl_47", "bos-mservice-permission", new Object[0])));
			}
		} catch (Exception e) {
			// Every exception becomes a failed result, so callers see a code rather than a thrown
			// error.
			logger.error("PermissionServiceImpl.addOrDelAdmin error", e);
			// 保存异常，请在monitor平台查看详细错误信息
			return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。",
					"AbstractPermissionServiceImpl_48", "bos-mservice-permission", new Object[0]));
		}
	}

	@Override
	public PermResult addOrDelAdminGroup(String type, AdminGroupReq adminGroupInfo) {
		try {
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = this.isAdminUser(currUserId);
			if (!adminUser) {
				return PermResult.fail(ResManager.loadKDString("当前用户不是管理员。",
						"AbstractPermissionServiceImpl_41", "bos-mservice-permission", new Object[0]));
			}

			// type must match an OperationTypeEnum code; any other value fails at the last branch.
			if (OperationTypeEnum.ADD.getCode().equals(type)) {

				Long parentGroupId = adminGroupInfo.getParent();
				// For ADD the check runs against the parent group, and on code 0 the result data
				// is that parent object.
				PermResult checkRes = this.checkAdminCommonInfo(currUserId, parentGroupId, "adminGroup");

				if (checkRes.getCode() != 0) {
					return checkRes;
				}

				DynamicObject parentAdminGroup = (DynamicObject) checkRes.getData();
				String parentLongNumber = parentAdminGroup.getString("longnumber");
				Long parentLevel = parentAdminGroup.getLong("level");
				Long adminSchemeId = parentAdminGroup.getLong("adminscheme.id");
				Long adminTypeId = parentAdminGroup.getLong("admintype.id");

				DynamicObject newAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_admingroup");
				String name = adminGroupInfo.getName();
				String number = adminGroupInfo.getNumber();
				// Both name and number are required; the group is not saved if either is empty.
				if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(number)) {
					newAdminGroup.set("name", name);
					newAdminGroup.set("number", number);
					// The long number chains the parent path, e.g. parent "01.02" with number "05"
					// gives "01.02.05".
					newAdminGroup.set("longnumber", parentLongNumber + "." + number);
					newAdminGroup.set("parent", parentGroupId);

					String description = adminGroupInfo.getDescription();
					if (description != null) {
						newAdminGroup.set("description", description);
					}

					// This reads the parent's own parent. If that group is a domain, the new group
					// inherits its domain; otherwise it becomes a domain group only when the
					// request asks.
					boolean parentIsDomain = parentAdminGroup.getBoolean("parent.isdomain");
					if (!parentIsDomain) {
						boolean isDomain = adminGroupInfo.domainGroup();
						if (isDomain) {
							newAdminGroup.set("isdomain", true);
							Long domainId = adminGroupInfo.getDomain();
							newAdminGroup.set("domain", domainId);
						}
					} else {
						Long parentDomainId = parentAdminGroup.getLong("parent.domain.id");
						newAdminGroup.set("isdomain", true);
						newAdminGroup.set("domain", parentDomainId);
					}

					newAdminGroup.set("isleaf", true);
					// Depth grows by one per level, e.g. under a level 2 parent the new group is
					// level 3.
					newAdminGroup.set("level", parentLevel + 1L);
					newAdminGroup.set("status", "C");
					newAdminGroup.set("adminscheme", adminSchemeId);
					newAdminGroup.set("admintype", adminTypeId);
					newAdminGroup.set("enable", "1");

					// The id is generated before saving so masterid can carry the same value.
					Long newGroupId = DB.genLongId("t_perm_admingroup");
					newAdminGroup.set("id", newGroupId);
					newAdminGroup.set("masterid", newGroupId);
					SaveServiceHelper.save(new DynamicObject[] { newAdminGroup });

					// The parent loses its leaf flag only after the child has been saved.
					boolean parentIsLeaf = parentAdminGroup.getBoolean("isleaf");
					if (parentIsLeaf) {
						parentAdminGroup.set("isleaf", false);
						SaveServiceHelper.update(parentAdminGroup);
					}

					return PermResult.ok(newGroupId);
				} else {
					// 新增管理员分组编码或名称缺失[number=%1$s, name=%2$s]。
					return PermResult.fail(String.format(ResManager.loadKDString("新增管理员分组编码或名称缺失[number=%1$s, name=%2$s]。",
							"AbstractPermissionServiceImpl_49", "bos-mservice-permission", new Object[0]), number,
							name));
				}
			} else if (OperationTypeEnum.UPDATE.getCode().equals(type)) {
				Long adminGroupId = adminGroupInfo.getId();
				PermResult checkRes = this.checkAdminCommonInfo(currUserId, adminGroupId, "adminGroup");

				if (checkRes.getCode() != 0) {
					return checkRes;
				}

				DynamicObject adminGroup = (DynamicObject) checkRes.getData();
				String name = adminGroupInfo.getName();
				// An empty name leaves the current name; a non-null description, even an empty
				// one, replaces the old one.
				if (StringUtils.isNotEmpty(name)) {
					adminGroup.set("name", name);
				}

				String description = adminGroupInfo.getDescription();
				if (description != null) {
					adminGroup.set("description", description);
				}

				boolean parentIsDomain = adminGroup.getBoolean("parent.isdomain");
				// The domain can only be switched on here, never off. When the parent's parent is
				// a domain, the request's domain settings are ignored.
				if (!parentIsDomain) {
					boolean isDomain = adminGroupInfo.domainGroup();
					if (isDomain) {
						adminGroup.set("isdomain", true);
						Long domainId = adminGroupInfo.getDomain();
						adminGroup.set("domain", domainId);
					}
				}

				SaveServiceHelper.update(adminGroup);

				return PermResult.ok(new StringBuilder(ResManager.loadKDString("保存成功。",
						"AbstractPermissionServiceImpl_50", "bos-mservice-permission", new Object[0])));
			} else if (OperationTypeEnum.DELETE.getCode().equals(type)) {//删除管理员组
				Long adminGroupId = adminGroupInfo.getId();
				PermResult checkRes = this.checkAdminCommonInfo(currUserId, adminGroupId, "adminGroup");

				if (checkRes.getCode() != 0) {
					return checkRes;
				}
				DynamicObject adminGroup = (DynamicObject) checkRes.getData();
				String name = adminGroup.getString("name");

				// Deletion is refused while child groups or member users remain, so no subtree or
				// membership is left orphaned.
				DynamicObject subAdminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup", "id",
						new QFilter[] { new QFilter("parent", "=", adminGroupId) });
				if (subAdminGroup != null) {
					return PermResult.fail(ResManager.loadKDString("管理员分组“%s”删除不成功，因为该组下还存在下级分组。",
							"AbstractPermissionServiceImpl_51", "bos-mservice-permission", new Object[] { name }));
				}

				DynamicObject user = BusinessDataServiceHelper.loadSingle("perm_useradmingroup", "id",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });
				if (user != null) {
					return PermResult.fail(ResManager.loadKDString("管理员分组“%s”删除不成功，因为该组下还存在用户。",
							"AbstractPermissionServiceImpl_52", "bos-mservice-permission", new Object[] { name }));
				}

				// The parent id is read before the row is deleted, because it is needed afterwards
				// to reset the leaf flag.
				long parentId = adminGroup.getLong("parent.id");
				// Dependent function, business unit, org, app and add-user rows are removed before
				// the group row itself.
				DeleteServiceHelper.delete("perm_admingroupfunperm",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });

				DeleteServiceHelper.delete("perm_admingroupbizunit",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });

				DeleteServiceHelper.delete("perm_admingrouporg",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });

				DeleteServiceHelper.delete("perm_admingroupapp",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });

				DeleteServiceHelper.delete("perm_admingroupadduser",
						new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });

				DeleteServiceHelper.delete("perm_admingroup", new QFilter[] { new QFilter("id", "=", adminGroupId) });

				// When no sibling remains, the parent becomes a leaf again.
				DynamicObject[] otherAdminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id",
						new QFilter[] { new QFilter("parent", "=", parentId) });
				if (otherAdminGroups.length == 0) {
					DynamicObject parentAdminGroup = BusinessDataServiceHelper
							.loadSingleFromCache(parentId, "perm_admingroup");
					parentAdminGroup.set("isleaf", true);
					SaveServiceHelper.update(parentAdminGroup);
				}

				return PermResult.ok(new StringBuilder(ResManager.loadKDString("删除成功。",
						"AbstractPermissionServiceImpl_47", "bos-mservice-permission", new Object[0])));
			} else {
				return PermResult.fail(ResManager.loadKDString("无当前操作类型type=%s",
						"AbstractPermissionServiceImpl_53", "bos-mservice-permission", new Object[] { type }));
			}
		} catch (Exception e) {
			logger.error("PermissionServiceImpl.addOrDelAdminGroup error", e);
			return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。",
					"AbstractPermissionServiceImpl_48", "bos-mservice-permission", new Object[0]));
		}
	}
}
