/*
 * Reads, creates, updates and deletes perm_role records, and adds or removes a role's function
 * permission items in perm_roleperm. Read paths load selected fields with a QFilter and copy each
 * row into a RoleInfo bean. Write paths check the RoleInfo, fill a DynamicObject and run the
 * "save" or "delete" operation, then return a boolean. They also append a localized outcome to the
 * caller's StringBuilder, followed by each error code, level and message. The deprecated user-role
 * lookups pass their arguments unchanged to UserRoleCache. The class keeps no state between calls,
 * and roleAssignFuncPerm calls PermissionServiceHelper.clearAllCache after it saves.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.RoleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class RoleCache {
	private static final String LOADED_KEY = "LOADED";
	/**
	 * Resource project key passed to every ResManager.loadKDString call here, so each localized
	 * message is looked up under it together with its RoleCache_n key.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-cache";

	/**
	 * 通过角色的id来获取角色信息
	 * 
	 * @param roleId
	 *            角色的id
	 * @return RoleInfo实体
	 */
	public static RoleInfo getRoleInfoById(String roleId) {

		// A null or empty id returns null without running any query.
		if (StringUtils.isEmpty(roleId))
			return null;

		// Wraps the single id in a list so the lookup reuses the batch query, then takes the first
		// match, or returns null when nothing matched.
		List<String> roleIds = new ArrayList<String>();
		roleIds.add(roleId);
		List<RoleInfo> roleInfos = getRoleInfoByIds(roleIds);

		if (roleInfos == null || roleInfos.isEmpty()) {
			return null;
		}

		return roleInfos.get(0);
	}

	/**
	 * 通过角色的id集合来获取角色信息集合
	 * 
	 * @param roleIds
	 *            roleId(String roleId)
	 * @return RoleInfo实体集合
	 */
	public static List<RoleInfo> getRoleInfoByIds(List<String> roleIds) {
		// Null or empty input returns null rather than the empty result list, so callers must test
		// for null.
		List<RoleInfo> result = new ArrayList<RoleInfo>();
		if (roleIds == null || roleIds.isEmpty()) {
			return null;
		}
		StringBuilder selFields = new StringBuilder();
		// Builds the comma-separated select list; the id is not listed because it comes from the
		// primary key of each loaded row.
		selFields.append("number").append(",").append("name").append(",").append("bizdomain").append(",")
				.append("enable").append(",").append("remark").append(",").append("roletype").append(",")
				.append("createadmingrp").append(",").append("usescope").append(",").append("issystem");
		DynamicObject[] roleArr = BusinessDataServiceHelper.load("perm_role", selFields.toString(),
				new QFilter[] { new QFilter("id", "in", roleIds) });
		// When no rows match, the method returns null. Ids with no stored record are dropped
		// silently, so the result can be shorter than the input; its order follows the array the
		// load returns.
		if (roleArr == null || roleArr.length == 0) {
			return null;
		}
		for (DynamicObject role : roleArr) {

			if (role == null)
				continue;
			// Left as an empty string when the role has no bizdomain reference, so RoleInfo never
			// gets a null app id from this method.
			String bizAppId = "";
			DynamicObject bizApp = role.getDynamicObject("bizdomain");
			if (bizApp != null)
				bizAppId = bizApp.getString("id");
			RoleInfo roleInfo = new RoleInfo();
			roleInfo.setId((String) role.getPkValue());
			roleInfo.setNum(role.getString("number"));
			// Name and remark are each copied twice, once as the multi-language value and once as
			// the plain string.
			roleInfo.setLocaleName(role.getLocaleString("name"));
			roleInfo.setName(role.getString("name"));
			roleInfo.setBizAppId(bizAppId);
			roleInfo.setEnable(role.getBoolean("enable"));
			roleInfo.setRemarkLocale(role.getLocaleString("remark"));
			roleInfo.setRemark(role.getString("remark"));
			roleInfo.setType(role.getString("roletype"));
			roleInfo.setCreateAdminGrp(role.getString("createadmingrp"));
			roleInfo.setUseScope(role.getString("usescope"));
			roleInfo.setSystem(role.getBoolean("issystem"));
			result.add(roleInfo);
		}
		return result;
	}

	/**
	 * 通过用户id获取用户的角色Number集合， 请使用UserRoleCache，标记为废弃api
	 * 
	 * @param userId
	 *            用户内码
	 * @return 角色number集合
	 */
	@Deprecated
	public static Set<String> getRolesByUserId(Long userId) {
		// Passes null for both the dimension ids and the dimension type, leaving the choice of
		// defaults to UserRoleCache.
		return UserRoleCache.getRolesByUserId(userId, null, null);
	}

	/**
	 * 通过用户id和维度对象id集合获取用户的角色Number集合， 请使用UserRoleCache取代
	 * 
	 * @param userId
	 *            用户内码
	 * @param dimObjIds
	 *            维度id集合
	 * @param dimType
	 *            维度类型
	 * @return 角色number集合
	 */
	@Deprecated
	public static Set<String> getRolesByUserId(Long userId, List<Long> dimObjIds, String dimType) {
		return UserRoleCache.getRolesByUserId(userId, dimObjIds, dimType);
	}

	/**
	 * 通过用户id和维度对象id集合获取用户的角色Number集合 请使用UserRoleCache取代
	 * 
	 * @param userId
	 *            用户内码
	 * @param dimObjIds
	 *            维度id集合
	 * @param dimType
	 *            维度类型
	 * @param containRole
	 *            是否包含角色
	 * @param containBizRole
	 *            是否包含业务角色
	 * @return 角色number集合
	 */
	@Deprecated
	public static Set<String> getRolesByUserId(Long userId, List<Long> dimObjIds, String dimType, boolean containRole,
			boolean containBizRole) {
		return UserRoleCache.getRolesByUserId(userId, dimObjIds, dimType, containRole, containBizRole);
	}

	/**
	 * 获取某用户的在某个组织下的所有角色assign信息.
	 * 
	 * 请使用UserRoleCache取代
	 * 
	 * @param userId
	 * @param orgId
	 */
	@Deprecated
	public static List<RoleInfo> getRoleInfos(long userId, long orgId) {
		return UserRoleCache.getRoleInfos(userId, orgId);

	}

	/**
	 * 获取某用户组织内分配的角色Number集合. 请使用UserRoleCache取代
	 */
	@Deprecated
	public static Set<String> getRoles(Long pUserId, Long pOrgId) {
		return UserRoleCache.getRoles(pUserId, pOrgId, null);
	}

	/**
	 * 获取某用户某结构下组织内分配的角色Number集合.
	 * 请使用UserRoleCache取代
	 */
	@Deprecated
	public static Set<String> getRoles(Long pUserId, Long pOrgId, String orgViewId) {
		return UserRoleCache.getRoles(pUserId, pOrgId, orgViewId);
	}

	/**
	 * 获取某用户某结构下组织内分配的角色Number集合.
	 * 请使用UserRoleCache取代
	 */
	@Deprecated
	public static Set<String> getRoles(Long pUserId, List<Long> pOrgIds, String pOrgViewId) {
		return UserRoleCache.getRoles(pUserId, pOrgIds, pOrgViewId);
	}

	/**
	 * 获取某用户所有的【组织&角色】assign信息. 请使用UserRoleCache取代
	 * 
	 * @param pUserId
	 */
	@Deprecated
	public static Map<Long, Set<String>> getOrgRoleAssignMap(Long pUserId) {
		return UserRoleCache.getOrgRoleAssignMap(pUserId);
	}

	

	/**
	 * 获取拥有roleId的所有用户ID
	 * 
	 * @param roleId
	 * @return userId
	 * 
	 */
	@Deprecated
	public static List<Long> getUsersByRoleId(String roleId) {
		return UserRoleCache.getUsersByRoleId(roleId);
	}

	/**
	 * 获取拥有roleNum的所有用户ID
	 * 
	 * @param roleNum
	 * @return userId
	 */
	@Deprecated
	public static List<Long> getUsersByRoleNum(String roleNum) {
		return UserRoleCache.getUsersByRoleNum(roleNum);
	}

	/**
	 * 获取用户的角色Assign Map 请使用UserRoleCache取代
	 */
	@Deprecated
	public static Map<String, Set<Long>> getRoleOrgAssignMap(Long pUserId) {
		return UserRoleCache.getRoleOrgAssignMap(pUserId);
	}

	/**
	 * 获取用户的角色Assign Map， 请使用UserRoleCache取代
	 */
	@Deprecated
	public static Map<String, Map<Long, Boolean>> getRoleDimObjAssignMapSimple(Long pUserId) {
		return UserRoleCache.getRoleDimObjAssignMapSimple(pUserId);
	}

	// 新建perm_role
	public static boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
		// Checks required values in a fixed order: the RoleInfo, the number, the name, then the
		// user type. The first one missing appends its message and returns false before anything
		// is saved.
		if (roleInfo == null) {
			processInfo.append(ResManager.loadKDString("roleInfo不能为空", "RoleCache_0", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		DynamicObject roleDObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
		String num = roleInfo.getNum();
		if (StringUtils.isNotEmpty(num))
			roleDObj.set("number", roleInfo.getNum());
		else {
			processInfo.append(ResManager.loadKDString("角色编码不能为空", "RoleCache_1", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		// A supplied locale name takes precedence. Otherwise the plain name is wrapped as a
		// LocaleString for the current language from Lang.get(), and a missing name fails the
		// create.
		ILocaleString localeName = roleInfo.getLocaleName();
		if (localeName == null) {
			String name = roleInfo.getName();
			if (StringUtils.isNotEmpty(name))
				localeName = new LocaleString(Lang.get().toString(), name);
			else {
				processInfo.append(ResManager.loadKDString("角色名称不能为空", "RoleCache_2", SYSTEM_TYPE, new Object[0]));
				return false;
			}
		}
		roleDObj.set("name", localeName);
		String type = roleInfo.getType();
		if (StringUtils.isNotEmpty(type))
			roleDObj.set("roletype", type);
		else {
			processInfo.append(ResManager.loadKDString("“适用用户类型”不能为空", "RoleCache_3", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		String newRoleId = roleInfo.getId();
		if (StringUtils.isNotEmpty(newRoleId))
			roleDObj.set("id", newRoleId);
		String createAdminGrp = roleInfo.getCreateAdminGrp();
		if (StringUtils.isNotEmpty(createAdminGrp))
			roleDObj.set("createadmingrp", createAdminGrp);
		String useScope = roleInfo.getUseScope();
		// useScope为空时默认为"2"
		if (StringUtils.isEmpty(useScope))
			useScope = "2";
		roleDObj.set("usescope", useScope);
		String bizAppId = roleInfo.getBizAppId();
		if (StringUtils.isNotEmpty(bizAppId))
			roleDObj.set("bizdomain", bizAppId);
		String groupId = roleInfo.getGroupId();
		if (StringUtils.isNotEmpty(groupId)) {
			// The group is loaded by id; an id that loads nothing is ignored, and the role is
			// saved without a group.
			DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "perm_rolegroup");
			if (group != null)
				roleDObj.set("group", group);
		}
		ILocaleString remarkLocale = roleInfo.getRemarkLocale();
		// A locale remark takes precedence over the plain remark, and an empty plain remark leaves
		// the field unset.
		if (remarkLocale == null) {
			String remark = roleInfo.getRemark();
			if (StringUtils.isNotEmpty(remark))
				roleDObj.set("remark", remark);
		} else {
			roleDObj.set("remark", remarkLocale);
		}
		boolean isSystem = roleInfo.isSystem();
		roleDObj.set("issystem", Boolean.valueOf(isSystem));
		// The creator is the current request's user id parsed as a long; an id that is not numeric
		// throws NumberFormatException before the save.
		Long creatorid = Long.valueOf(Long.parseLong(RequestContext.get().getUserId()));
		roleDObj.set("creator", creatorid);
		roleDObj.set("createtime", new Date());
		// Every new role is stored with status "C" and with enable written as the string "1" or
		// "0" from the boolean.
		roleDObj.set("status", "C");
		boolean enable = roleInfo.isEnable();
		if (enable) {
			roleDObj.set("enable", "1");
		} else {
			roleDObj.set("enable", "0");
		}
		// Runs the "save" operation on the single object; success and errors are read from the
		// returned OperationResult.
		OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "perm_role",
				new DynamicObject[] { roleDObj }, OperateOption.create());
		if (executeOperate.isSuccess()) {
			processInfo.append(ResManager.loadKDString("保存成功", "RoleCache_4", SYSTEM_TYPE, new Object[0]));
			// Takes the first success primary key, so the caller's RoleInfo holds the stored id
			// after a successful create.
			roleInfo.setId((String) executeOperate.getSuccessPkIds().get(0));
			return true;
		}
		// The failure text is the localized prefix, then the overall message and a space, then one
		// "code,level,message" line per operation error and per validation error. For example, one
		// validation error gives "prefix + message + space", then the line for that validation
		// error.
		processInfo.append(ResManager.loadKDString("保存失败: ", "RoleCache_5", SYSTEM_TYPE, new Object[0]));
		processInfo.append((String) executeOperate.getMessage()).append(' ');
		for (OperateErrorInfo opErrInfo : executeOperate.getAllErrorInfo()) {
			processInfo.append(opErrInfo.getErrorCode()).append(',').append(opErrInfo.getErrorLevel()).append(',')
					.append(opErrInfo.getMessage()).append('\n');
		}
		for (ValidateResult validateResults : executeOperate.getValidateResult().getValidateErrors())
			for (OperateErrorInfo opErrInfo : validateResults.getAllErrorInfo()) {
				processInfo.append(opErrInfo.getErrorCode()).append(',').append(opErrInfo.getErrorLevel()).append(',')
						.append(opErrInfo.getMessage()).append('\n');
			}
		return false;
	}

	// 修改perm_role
	public static boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo) {
		// Partial update: only values that are non-empty in roleInfo overwrite the stored record,
		// and the rest keep their saved values. Enable and issystem are not changed here.
		if (roleInfo == null) {
			processInfo.append(ResManager.loadKDString("roleInfo不能为空", "RoleCache_0", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		String roleId = roleInfo.getId();
		if (StringUtils.isEmpty(roleId)) {
			processInfo.append(ResManager.loadKDString("角色ID不能为空", "RoleCache_6", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		// Loads the full stored record by id, so fields the caller left empty keep their current
		// values when it is saved again.
		DynamicObject roleDObj = BusinessDataServiceHelper.loadSingle(roleId, "perm_role");
		String roleNum = roleInfo.getNum();
		if (StringUtils.isNotEmpty(roleNum)) {
			roleDObj.set("number", roleNum);
		}
		ILocaleString localeName = roleInfo.getLocaleName();
		// The name is resolved as in newRole, but a missing name is not an error here; the stored
		// name is kept.
		if (localeName == null) {
			String name = roleInfo.getName();
			if (StringUtils.isNotEmpty(name)) {
				localeName = new LocaleString(Lang.get().toString(), name);
			}
		}
		if (localeName != null) {
			roleDObj.set("name", localeName);
		}
		String type = roleInfo.getType();
		if (StringUtils.isNotEmpty(type)) {
			roleDObj.set("roletype", type);
		}
		String createAdminGrp = roleInfo.getCreateAdminGrp();
		if (StringUtils.isNotEmpty(createAdminGrp)) {
			roleDObj.set("createadmingrp", createAdminGrp);
		}
		String useScope = roleInfo.getUseScope();
		if (StringUtils.isNotEmpty(useScope)) {
			roleDObj.set("usescope", useScope);
		}
		String bizAppId = roleInfo.getBizAppId();
		if (StringUtils.isNotEmpty(bizAppId)) {
			roleDObj.set("bizdomain", bizAppId);
		}
		String groupId = roleInfo.getGroupId();
		if (StringUtils.isNotEmpty(groupId)) {
			DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "perm_rolegroup");
			if (group != null) {
				roleDObj.set("group", group);
			}
		}

		ILocaleString remarkLocale = roleInfo.getRemarkLocale();
		if (remarkLocale == null) {
			String remark = roleInfo.getRemark();
			if (StringUtils.isNotEmpty(remark)) {
				roleDObj.set("remark", remark);
			}
		} else {
			roleDObj.set("remark", remarkLocale);
		}
		// Stamps the modifier from the request's user id, parsed as a long, and the current time
		// before saving.
		Long userId = Long.valueOf(Long.parseLong(RequestContext.get().getUserId()));
		roleDObj.set("modifier", userId);
		roleDObj.set("modifytime", new Date());
		OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "perm_role", new DynamicObject[] { roleDObj },
				OperateOption.create());
		if (executeOperate.isSuccess()) {
			processInfo.append(ResManager.loadKDString("更新成功", "RoleCache_7", SYSTEM_TYPE, new Object[0]));
			return true;
		}
		// Unlike newRole, the failure text leaves out the overall operation message and lists only
		// the "code,level,message" lines.
		processInfo.append(ResManager.loadKDString("更新失败: ", "RoleCache_8", SYSTEM_TYPE, new Object[0]));
		for (OperateErrorInfo opErrInfo : executeOperate.getAllErrorInfo()) {
			processInfo.append(opErrInfo.getErrorCode()).append(',').append(opErrInfo.getErrorLevel()).append(',')
					.append(opErrInfo.getMessage()).append('\n');
		}
		for (ValidateResult validateResults : executeOperate.getValidateResult().getValidateErrors()) {
			for (OperateErrorInfo opErrInfo : validateResults.getAllErrorInfo()) {
				processInfo.append(opErrInfo.getErrorCode()).append(',').append(opErrInfo.getErrorLevel()).append(',')
						.append(opErrInfo.getMessage()).append('\n');
			}
		}
		return false;
	}

	// 删除perm_role
	public static boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
		if (roleInfo == null) {
			processInfo.append(ResManager.loadKDString("roleInfo不能为空", "RoleCache_0", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		String roleId = roleInfo.getId();
		String roleNum = roleInfo.getNum();
		// The role can be found by id or by number. When both are given, the id is used and the
		// number is ignored.
		if (StringUtils.isEmpty(roleId) && StringUtils.isEmpty(roleNum)) {
			processInfo.append(ResManager.loadKDString("角色ID或编码不能为空", "RoleCache_9", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		QFilter qFilter = null;
		if (StringUtils.isNotEmpty(roleId)) {
			qFilter = new QFilter("id", "=", roleId);
		} else if (StringUtils.isNotEmpty(roleNum)) {
			qFilter = new QFilter("number", "=", roleNum);
		}
		// Loads only a few fields to resolve the stored id; a lookup by number is turned into an
		// id before the delete operation runs.
		DynamicObject roleDObj = BusinessDataServiceHelper.loadSingle("perm_role", "id , number, enable, issystem ",
				new QFilter[] { qFilter });
		if (roleDObj == null) {
			processInfo.append(ResManager.loadKDString("未找到可以删除的角色", "RoleCache_10", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		String id = roleDObj.getString("id");
		// Runs the "delete" operation on the single resolved id, so any validations of that
		// operation apply.
		OperationResult executeOperate = OperationServiceHelper.executeOperate("delete", "perm_role",
				new Object[] { id }, OperateOption.create());
		if (executeOperate.isSuccess()) {
			processInfo.append(ResManager.loadKDString("删除成功", "RoleCache_11", SYSTEM_TYPE, new Object[0]));
			return true;
		}
		processInfo.append(ResManager.loadKDString("删除失败: ", "RoleCache_12", SYSTEM_TYPE, new Object[0]));
		processInfo.append((String) executeOperate.getMessage()).append(' ');
		for (OperateErrorInfo opErrInfo : executeOperate.getAllErrorInfo()) {
			processInfo.append(opErrInfo.getErrorCode()).append(',').append(opErrInfo.getErrorLevel()).append(',')
					.append(opErrInfo.getMessage()).append('\n');
		}
		for (ValidateResult validateResults : executeOperate.getValidateResult().getValidateErrors())
			for (OperateErrorInfo opErrInfo : validateResults.getAllErrorInfo()) {
				processInfo.append(opErrInfo.getErrorCode()).append(',').append(opErrInfo.getErrorLevel()).append(',')
						.append(opErrInfo.getMessage()).append('\n');
			}
		return false;
	}

	// 查询perm_role
	public static RoleInfo[] queryRoles(QFilter q) {

		StringBuilder selProp = new StringBuilder();
		selProp.append("id").append(",").append("bizdomain").append(",").append("enable").append(",").append("group")
				.append(",").append("issystem").append(",").append("name").append(",").append("number").append(",")
				.append("remark").append(",").append("status").append(",").append("createadmingrp").append(",")
				.append("usescope").append(",").append("roletype");
		// Unlike getRoleInfoByIds, this select list also reads group and status. Each result
		// carries groupId but no plain name and no remarkLocale.
		DynamicObject[] roleDObjs = BusinessDataServiceHelper.load("perm_role", selProp.toString(),
				new QFilter[] { q });
		if (roleDObjs == null || roleDObjs.length == 0) {
			return null;
		}
		RoleInfo[] roleInfos = new RoleInfo[roleDObjs.length];
		for (int i = 0; i < roleDObjs.length; i++) {
			DynamicObject roleObj = roleDObjs[i];
			// The group and bizdomain ids come from the referenced objects' primary keys, and an
			// absent reference leaves that RoleInfo field unset.
			DynamicObject roleGroupObj = roleObj.getDynamicObject("group");
			DynamicObject bizAppObj = roleObj.getDynamicObject("bizdomain");
			RoleInfo roleInfo = new RoleInfo();
			if (bizAppObj != null) {
				roleInfo.setBizAppId((String) bizAppObj.getPkValue());
			}
			roleInfo.setEnable(roleObj.getBoolean("enable"));
			if (roleGroupObj != null) {
				roleInfo.setGroupId((String) roleGroupObj.getPkValue());
			}
			roleInfo.setId(roleObj.getString("id"));
			roleInfo.setLocaleName(roleObj.getLocaleString("name"));
			roleInfo.setNum(roleObj.getString("number"));
			roleInfo.setRemark(roleObj.getString("remark"));
			roleInfo.setSystem(roleObj.getBoolean("issystem"));
			roleInfo.setCreateAdminGrp(roleObj.getString("createadmingrp"));
			roleInfo.setUseScope(roleObj.getString("usescope"));
			roleInfo.setType(roleObj.getString("roletype"));
			roleInfos[i] = roleInfo;
		}
		return roleInfos;
	}

	// 保存perm_roleperm
	public static boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItemMap,
			boolean addOrRemove, StringBuilder processInfo) {
		// An empty roleId stops the method before any load or save.
		if (StringUtils.isEmpty(roleId)) {
			processInfo.append(ResManager.loadKDString("roleId不能为空", "RoleCache_13", SYSTEM_TYPE, new Object[0]));
			return false;
		}
		StringBuilder selProp = new StringBuilder();
		selProp.append("id").append(",").append("bizapp").append(",").append("entity").append(",").append("permitem")
				.append(",").append("droleid");
		// One perm_roleperm record per role is expected. The first loaded record is used; if none
		// exists, a new one is created for the role and inserted on save.
		DynamicObject[] rolePermDoc = BusinessDataServiceHelper.load("perm_roleperm", selProp.toString(),
				new QFilter[] { new QFilter("roleid", "=", roleId) });
		DynamicObject rolePermObj = null;
		if (rolePermDoc != null && rolePermDoc.length > 0) {
			rolePermObj = rolePermDoc[0];
		} else {
			rolePermObj = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
			rolePermObj.set("roleid", roleId);
		}
		// Permission items are rows of the "roleperm" entry collection, and new rows must be built
		// from the collection's own DynamicObjectType.
		DynamicObjectCollection permItemCol = rolePermObj.getDynamicObjectCollection("roleperm");
		DynamicObject permItemObj = null;
		// 获取现有动态对象类型
		DynamicObjectType dynamicObjectType = permItemCol.getDynamicObjectType();
		if (addOrRemove) {
			// 已存在的权限项不再重复添加
			for (DynamicObject dObj : permItemCol) {
				String bizappid = dObj.getString("bizapp.id");
				String entityNum = dObj.getString("entity.id");
				String permItemId = dObj.getString("permitem.id");
				Map<String, List<String>> entPermItemMap = appEntityPermItemMap.get(bizappid);
				if (entPermItemMap == null) {
					continue;
				}
				List<String> permItemIds = entPermItemMap.get(entityNum);
				if (CollectionUtils.isEmpty(permItemIds)) {
					continue;
				}
				if (permItemIds.contains(permItemId)) {
					permItemIds.remove(permItemId);
					if (permItemIds.size() == 0) {
						entPermItemMap.remove(entityNum);
						if (entPermItemMap.size() == 0) {
							appEntityPermItemMap.remove(bizappid);
						}
					}
				}
			}
			Map<String, List<String>> appEntity = new HashMap<>();
			for (Map.Entry<String, Map<String, List<String>>> entry : appEntityPermItemMap.entrySet()) {
				String appId = entry.getKey();
				Map<String, List<String>> entityPermItemMap = entry.getValue();
				for (Map.Entry<String, List<String>> subEntry : entityPermItemMap.entrySet()) {
					String entityNum = subEntry.getKey();
					List<String> permItemIds = subEntry.getValue();
					for (String permItemId : permItemIds) {
						// Appends one new row for each remaining item id, linking the app, the
						// entity, the permission item and the role id.
						permItemObj = new DynamicObject((DynamicObjectType) dynamicObjectType);
						permItemObj.set("bizapp", appId);
						permItemObj.set("entity", entityNum);
						permItemObj.set("permitem", permItemId);
						permItemObj.set("droleid", roleId);
						permItemCol.add(permItemObj);
					}
					appEntity.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
				}
			}
		} else {
			// 移除与bizappid + 实体编码 + permItemId匹配的权限项
			Iterator<DynamicObject> iterator = permItemCol.iterator();
			while (iterator.hasNext()) {
				DynamicObject oldPermItemObj = iterator.next();
				String bizappid = oldPermItemObj.getString("bizapp.id");
				String entityNum = oldPermItemObj.getString("entity.id");
				String permItemId = oldPermItemObj.getString("permitem.id");
				Map<String, List<String>> entPermItemMap = appEntityPermItemMap.get(bizappid);
				if (entPermItemMap == null) {
					continue;
				}
				List<String> permItemIds = entPermItemMap.get(entityNum);
				// A row is removed only if its app, entity and item id all match an entry in the
				// map; rows with any unmatched level stay.
				if (CollectionUtils.isEmpty(permItemIds)) {
					continue;
				}
				if (permItemIds.contains(permItemId)) {
					iterator.remove();
				}
			}
		}
		// 保存
		SaveServiceHelper.save(new DynamicObject[] { rolePermObj });

		// After the save, the success message is appended and
		// PermissionServiceHelper.clearAllCache is called before the method returns true.
		processInfo.append(ResManager.loadKDString("保存成功", "RoleCache_4", SYSTEM_TYPE, new Object[0]));
		PermissionServiceHelper.clearAllCache();
		return true;
	}

}
