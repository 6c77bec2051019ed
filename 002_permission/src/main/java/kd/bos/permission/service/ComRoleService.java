/*
 * Manages common roles (perm_role records) and their function, field, data rule, property rule and
 * admin-group scope settings. Add and update share one path: getParaMap loads the batch's database
 * state once, addOrUpdateComRoleCheck validates each role, and addOrUpdateComRoleWrapDBParam turns
 * it into insert rows and delete id sets keyed by table name. Those are merged across roles and
 * written in one transaction. Lookup maps in paraMap are updated in place as ids are generated, so
 * later steps and later roles see records created earlier in the call. License grants, cache
 * clearing and the permission log follow the write, outside the transaction; delete and enable
 * change follow the same check, write, log order.
 */
package kd.bos.permission.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.validation.groups.Default;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.group.Add;
import kd.bos.permission.api.group.PermLog;
import kd.bos.permission.api.group.Update;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.DimUser;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.PermPageReq;
import kd.bos.permission.model.perm.req.ComRoleAddOrUpdateReq;
import kd.bos.permission.model.perm.req.ComRoleDelReq;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleAssignedDimUserReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.resp.GetComRoleAssignedDimUserResp;
import kd.bos.permission.model.perm.resp.GetComRoleListResp;
import kd.bos.permission.model.perm.resp.GetComRolePageListResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Every public method begins with checkPerm on the perm_role form with a fixed permission item id
 * and then commonValidate, both inherited from CommonService, so a rejected request stops before
 * any database work. Validation failures in the add and update path are plain RuntimeExceptions
 * thrown before the transaction opens, while failures during the writes are rethrown as
 * KDBizException after the transaction is marked for rollback.
 */
public class ComRoleService extends CommonService {
	private static final Log log = LogFactory.getLog(ComRoleService.class);
	private static final String SYSTERM_TYPE = "bos-mservice-permission";

	/**
	 * Rejects the whole batch if any role already carries an id, because new roles receive their
	 * ids from wrapPermRoleDyn; the loop runs before addOrUpdateComRole, so nothing has been
	 * loaded or saved when it throws.
	 */
	public PermResult add(final ComRoleAddOrUpdateReq req) {
		super.checkPerm("perm_role", "47156aff000000ac", req);
		super.commonValidate(req, Add.class);
		final List<ComRole> comRoleList = req.getComRoleList();
		for (int i = 0; i < comRoleList.size(); ++i) {
			final ComRole comRole = comRoleList.get(i);
			final String id = comRole.getId();
			// The message names the position of the offending role: a non-empty id on the third
			// role gives comRoleList[2]. followed by the localized text and a semicolon.
			if (StringUtils.isNotEmpty(id)) {
				throw new RuntimeException(
						"comRoleList[" + i + "]." + ResManager.loadKDString("请确认是否新增角色。", "ComRoleService_0", "bos-mservice-permission", new Object[0]) + ";");
			}
		}
		return this.addOrUpdateComRole(req);
	}

	/**
	 * Builds everything one role needs written: the perm_role object under roleDyn and, for each
	 * area named in the role's change range, the table-keyed insert lists and delete id sets, plus
	 * the add and delete item lists later used for the permission log. Each area compares the
	 * request set with the set loaded for the same role id; the two ListUtil.removeAll calls with
	 * arguments swapped give the add list, which becomes insert rows, and the delete list, which
	 * is resolved to stored row ids. Areas outside the change range leave no keys in the result.
	 */
	private Map<String, Object> addOrUpdateComRoleWrapDBParam(final ComRole comRole,
			final Map<String, Object> paraMap) {
		final Map<String, Object> resultMap = new HashMap<String, Object>(32);
		final DynamicObject roleDyn = wrapPermRoleDyn(comRole);
		resultMap.put("roleDyn", roleDyn);
		// The id comes from roleDyn, so for a new role it is the freshly generated id; the
		// database maps, loaded for the request's role ids, hold no entry for it, the database
		// side becomes an empty set, and every requested item lands in the add list.
		final String roleId = roleDyn.getString("id");
		final Set<String> changeRangeSet = comRole.getChangeRangeSet();
		if (changeRangeSet.contains(ComRoleContentEnum.FUNC.getType())) {
			final Map<String, Set<PermItem>> funcPermSetDBMap = (Map<String, Set<PermItem>>) paraMap
					.get("funcPermSetDBMap");
			// A null request set is treated like an empty one, so when FUNC is in the change range
			// the role's whole stored function set is compared against nothing rather than the
			// area being skipped; leaving FUNC out of the change range is how a caller keeps the
			// stored items untouched.
			final Set<PermItem> funcPermSet = (null != comRole.getFuncPermSet()
					&& !comRole.getFuncPermSet().isEmpty()) ? comRole.getFuncPermSet() : new HashSet<PermItem>(1);
			final List<PermItem> paramFuncPermList = new ArrayList<PermItem>(funcPermSet);
			// A role absent from funcPermSetDBMap, or mapped to an empty set, also compares as
			// empty; both sides are copied into lists because ListUtil works on lists.
			final Set<PermItem> DBFuncPermSet = (null != funcPermSetDBMap.get(roleId)
					&& !funcPermSetDBMap.get(roleId).isEmpty()) ? funcPermSetDBMap.get(roleId)
							: new HashSet<PermItem>(1);
			final List<PermItem> DBFuncPermList = new ArrayList<PermItem>(DBFuncPermSet);
			final List<PermItem> addFunPermList = ListUtil.removeAll(paramFuncPermList, DBFuncPermList);
			final List<PermItem> delFunPermList = ListUtil.removeAll(DBFuncPermList, paramFuncPermList);
			final Map<String, Object> rolePermMap = (Map<String, Object>) paraMap.get("rolePermMap");
			final Map<String, Object> funPermDBOperParamMap = this.getFunPermDBOperParamMap(roleId, addFunPermList,
					delFunPermList, rolePermMap);
			// The helper's keys are table names such as t_perm_roleperm_insertParamList and are
			// copied verbatim, because addOrUpdateComRole reads them back by the same strings;
			// renaming a key on one side breaks that lookup.
			for (final Map.Entry<String, Object> funPermDBOperParam : funPermDBOperParamMap.entrySet()) {
				resultMap.put(funPermDBOperParam.getKey(), funPermDBOperParam.getValue());
			}
			resultMap.put("addFunPermList", addFunPermList);
			resultMap.put("delFunPermList", delFunPermList);
		}
		if (changeRangeSet.contains(ComRoleContentEnum.FIELD.getType())) {
			final Map<String, Set<FieldPerm>> fieldPermSetDBMap = (Map<String, Set<FieldPerm>>) paraMap
					.get("fieldPermSetDBMap");
			final Set<FieldPerm> fieldPermSet = (null != comRole.getFieldPermSet()
					&& !comRole.getFieldPermSet().isEmpty()) ? comRole.getFieldPermSet()
							: new HashSet<FieldPerm>(1);
			List<FieldPerm> paramFieldPermList = new ArrayList<FieldPerm>(fieldPermSet);
			Set<FieldPerm> DBFieldPermSet = (null != fieldPermSetDBMap.get(roleId)
					&& !fieldPermSetDBMap.get(roleId).isEmpty()) ? fieldPermSetDBMap.get(roleId)
							: new HashSet<FieldPerm>(1);
			List<FieldPerm> DBFieldPermList = new ArrayList<FieldPerm>(DBFieldPermSet);
			// Field permissions whose control mode is "0" are filtered out of both the request
			// list and the stored list before the comparison, so such entries never reach the
			// insert or delete parameters built from these lists. getControlMode must not return
			// null here, since equals is called on its result.
			paramFieldPermList = paramFieldPermList.stream().filter(x -> !x.getControlMode().equals("0"))
					.collect(Collectors.toList());
			DBFieldPermList = DBFieldPermList.stream().filter(x -> !x.getControlMode().equals("0"))
					.collect(Collectors.toList());
			final List<FieldPerm> addFieldPermList = ListUtil.removeAll(paramFieldPermList, DBFieldPermList);
			final List<FieldPerm> delFieldPermList = ListUtil.removeAll(DBFieldPermList, paramFieldPermList);
			final Map<String, Object> roleFieldPermMap = (Map<String, Object>) paraMap.get("roleFieldPermMap");
			final Map<String, Object> fieldPermDBOperParamMap = this.getFieldPermDBOperParamMap(roleId,
					addFieldPermList, delFieldPermList, roleFieldPermMap);
			for (final Map.Entry<String, Object> fieldPermDBOperParam : fieldPermDBOperParamMap.entrySet()) {
				resultMap.put(fieldPermDBOperParam.getKey(), fieldPermDBOperParam.getValue());
			}
			resultMap.put("addFieldPermList", addFieldPermList);
			resultMap.put("delFieldPermList", delFieldPermList);
		}
		// The NEWDR area covers two kinds of rows built in a fixed order: data rules first, then
		// property rules. avoidRepeatCreate hands the property-rule builder the data-rule
		// builder's lookup maps, already holding any header ids just generated, so both share one
		// t_perm_datarule header per role, app and entity and one t_perm_datarules record per role
		// instead of each creating its own and then failing the more-than-one checks.
		// collectDrDBParam then merges both outputs into resultMap.
		if (changeRangeSet.contains(ComRoleContentEnum.NEWDR.getType())) {
			final Map<String, Set<NewDrPerm>> newDrPermSetDBMap = (Map<String, Set<NewDrPerm>>) paraMap
					.get("newDrPermSetDBMap");
			final Set<NewDrPerm> newDrPermSet = (null != comRole.getNewDrPermSet()
					&& !comRole.getNewDrPermSet().isEmpty()) ? comRole.getNewDrPermSet()
							: new HashSet<NewDrPerm>(1);
			final List<NewDrPerm> paramNewDrPermList = new ArrayList<NewDrPerm>(newDrPermSet);
			final Set<NewDrPerm> DBNewDrPermSet = (null != newDrPermSetDBMap.get(roleId)
					&& !newDrPermSetDBMap.get(roleId).isEmpty()) ? newDrPermSetDBMap.get(roleId)
							: new HashSet<NewDrPerm>(1);
			final List<NewDrPerm> DBNewDrPermList = new ArrayList<NewDrPerm>(DBNewDrPermSet);
			final List<NewDrPerm> addNewDrPermList = ListUtil.removeAll(paramNewDrPermList, DBNewDrPermList);
			final List<NewDrPerm> delNewDrPermList = ListUtil.removeAll(DBNewDrPermList, paramNewDrPermList);
			final Map<String, Object> roleDrMap = (Map<String, Object>) paraMap.get("roleDrMap");
			final Map<String, Object> newDrDBOperParamMap = this.getNewDrDBOperParamMap(roleId, addNewDrPermList,
					delNewDrPermList, roleDrMap);
			// Unlike the other areas, the data-rule table parameters are not copied here; they are
			// merged with the property-rule parameters by collectDrDBParam below.
			resultMap.put("addNewDrPermList", addNewDrPermList);
			resultMap.put("delNewDrPermList", delNewDrPermList);
			final Map<String, Set<NewDrPrPerm>> newDrPrPermSetDBMap = (Map<String, Set<NewDrPrPerm>>) paraMap
					.get("newDrPrPermSetDBMap");
			final Set<NewDrPrPerm> newDrPrPermSet = (null != comRole.getNewDrPrPermSet()
					&& !comRole.getNewDrPrPermSet().isEmpty()) ? comRole.getNewDrPrPermSet()
							: new HashSet<NewDrPrPerm>(1);
			final List<NewDrPrPerm> paramNewDrPrPermList = new ArrayList<NewDrPrPerm>(newDrPrPermSet);
			final Set<NewDrPrPerm> DBNewDrPrPermSet = (null != newDrPrPermSetDBMap.get(roleId)
					&& !newDrPrPermSetDBMap.get(roleId).isEmpty()) ? newDrPrPermSetDBMap.get(roleId)
							: new HashSet<NewDrPrPerm>(1);
			final List<NewDrPrPerm> DBNewDrPrPermList = new ArrayList<NewDrPrPerm>(DBNewDrPrPermSet);
			final List<NewDrPrPerm> addNewDrPrPermList = ListUtil.removeAll(paramNewDrPrPermList, DBNewDrPrPermList);
			final List<NewDrPrPerm> delNewDrPrPermList = ListUtil.removeAll(DBNewDrPrPermList, paramNewDrPrPermList);
			Map<String, Object> roleDrPrMap = (Map<String, Object>) paraMap.get("roleDrPrMap");
			// From here on roleDrPrMap is the data-rule parameter map returned by
			// avoidRepeatCreate, not the map loaded from paraMap.
			roleDrPrMap = this.avoidRepeatCreate(newDrDBOperParamMap, roleDrPrMap);
			final Map<String, Object> newDrPrDBOperParamMap = this.getNewDrPrDBOperParamMap(roleId, addNewDrPrPermList,
					delNewDrPrPermList, roleDrPrMap);
			this.collectDrDBParam(newDrDBOperParamMap, newDrPrDBOperParamMap, resultMap);
			resultMap.put("addNewDrPrPermList", addNewDrPrPermList);
			resultMap.put("delNewDrPrPermList", delNewDrPrPermList);
		}
		// Admin-group scope entries are diffed like the other areas; each delete-list entry is
		// later resolved to stored row ids through a key that includes its modifiable flag.
		if (changeRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType())) {
			final Map<String, Set<ComRoleAdminGrp>> comRoleAdminGrpSetDBMap = (Map<String, Set<ComRoleAdminGrp>>) paraMap
					.get("comRoleAdminGrpSetDBMap");
			final Set<ComRoleAdminGrp> comRoleAdminGrpSet = (null != comRole.getComRoleAdminGrpSet()
					&& !comRole.getComRoleAdminGrpSet().isEmpty()) ? comRole.getComRoleAdminGrpSet()
							: new HashSet<ComRoleAdminGrp>(1);
			final List<ComRoleAdminGrp> paramComRoleAdminGrpList = new ArrayList<ComRoleAdminGrp>(comRoleAdminGrpSet);
			final Set<ComRoleAdminGrp> DBcomRoleAdminGrpSet = (null != comRoleAdminGrpSetDBMap.get(roleId)
					&& !comRoleAdminGrpSetDBMap.get(roleId).isEmpty()) ? comRoleAdminGrpSetDBMap.get(roleId)
							: new HashSet<ComRoleAdminGrp>(1);
			final List<ComRoleAdminGrp> DBComRoleAdminGrpList = new ArrayList<ComRoleAdminGrp>(DBcomRoleAdminGrpSet);
			final List<ComRoleAdminGrp> addComRoleAdminGrpList = ListUtil.removeAll(paramComRoleAdminGrpList,
					DBComRoleAdminGrpList);
			final List<ComRoleAdminGrp> delComRoleAdminGrpList = ListUtil.removeAll(DBComRoleAdminGrpList,
					paramComRoleAdminGrpList);
			final Map<String, Object> adminGrpMap = (Map<String, Object>) paraMap.get("adminGrpMap");
			final Map<String, Object> adminGrpParamMap = this.getAdminGrpDBOperParamMap(roleId, addComRoleAdminGrpList,
					delComRoleAdminGrpList, adminGrpMap);
			for (final Map.Entry<String, Object> adminGrpParam : adminGrpParamMap.entrySet()) {
				resultMap.put(adminGrpParam.getKey(), adminGrpParam.getValue());
			}
			resultMap.put("addComRoleAdminGrpList", addComRoleAdminGrpList);
			resultMap.put("delComRoleAdminGrpList", delComRoleAdminGrpList);
		}
		return resultMap;
	}

	// merges the data rule and property rule parameter lists into one result map
	private void collectDrDBParam(final Map<String, Object> newDrDBOperParamMap,
			final Map<String, Object> newDrPrDBOperParamMap, final Map<String, Object> resultMap) {
		// Walks every key pair of the two maps. For the six insert lists and the app/entity change
		// set that both builders produce, the property-rule values are appended into the data-rule
		// collection itself and that collection is put under the same key, so each shared key is
		// merged once; for example one new t_perm_datarule row from data rules and none from
		// property rules gives a merged list of one row. Property-only keys are copied whenever
		// met as key2, data-rule-only keys after the inner loop; the id lookup maps are not
		// copied.
		for (final Map.Entry<String, Object> newDrDBOperParam : newDrDBOperParamMap.entrySet()) {
			final String key1 = newDrDBOperParam.getKey();
			final Object value1 = newDrDBOperParam.getValue();
			for (final Map.Entry<String, Object> newDrPrDBOperParam : newDrPrDBOperParamMap.entrySet()) {
				final String key2 = newDrPrDBOperParam.getKey();
				final Object value2 = newDrPrDBOperParam.getValue();
				if ("t_perm_datarule_insertParamList".equals(key1) && key1.equals(key2)) {
					final List<Object[]> value1List = (List<Object[]>) value1;
					final List<Object[]> value2List = (List<Object[]>) value2;
					value1List.addAll(value2List);
					resultMap.put("t_perm_datarule_insertParamList", value1List);
				} else if ("t_perm_dataruleL_insertParamList".equals(key1) && key1.equals(key2)) {
					final List<Object[]> value1List = (List<Object[]>) value1;
					final List<Object[]> value2List = (List<Object[]>) value2;
					value1List.addAll(value2List);
					resultMap.put("t_perm_dataruleL_insertParamList", value1List);
				} else if ("t_perm_datarules_insertParamList".equals(key1) && key1.equals(key2)) {
					final List<Object[]> value1List = (List<Object[]>) value1;
					final List<Object[]> value2List = (List<Object[]>) value2;
					value1List.addAll(value2List);
					resultMap.put("t_perm_datarules_insertParamList", value1List);
				} else if ("t_perm_datarulesL_insertParamList".equals(key1) && key1.equals(key2)) {
					final List<Object[]> value1List = (List<Object[]>) value1;
					final List<Object[]> value2List = (List<Object[]>) value2;
					value1List.addAll(value2List);
					resultMap.put("t_perm_datarulesL_insertParamList", value1List);
				} else if ("t_perm_datarules_entry_insertParamList".equals(key1) && key1.equals(key2)) {
					final List<Object[]> value1List = (List<Object[]>) value1;
					final List<Object[]> value2List = (List<Object[]>) value2;
					value1List.addAll(value2List);
					resultMap.put("t_perm_datarules_entry_insertParamList", value1List);
				} else if ("t_perm_roledatarules_insertParamList".equals(key1) && key1.equals(key2)) {
					final List<Object[]> value1List = (List<Object[]>) value1;
					final List<Object[]> value2List = (List<Object[]>) value2;
					value1List.addAll(value2List);
					resultMap.put("t_perm_roledatarules_insertParamList", value1List);
				} else if ("newDrChangeAppIdEntNumSet".equals(key1) && key1.equals(key2)) {
					final Set<String> value1Set = (Set<String>) value1;
					final Set<String> value2Set = (Set<String>) value2;
					value1Set.addAll(value2Set);
					resultMap.put("newDrChangeAppIdEntNumSet", value1Set);
				} else if ("t_perm_datarule_prop_insertParamList".equals(key2)) {
					resultMap.put("t_perm_datarule_prop_insertParamList", value2);
				} else if ("t_perm_datarule_prop_delEntryIdSet".equals(key2)) {
					resultMap.put("t_perm_datarule_prop_delEntryIdSet", value2);
				}
			}
			// The data-rule entry insert list and entry delete set exist only in the data-rule
			// map, so they are copied on their own; any other key1 not handled in the inner loop,
			// such as the lookup maps, is passed over by the continue.
			if ("t_perm_datarule_entry_insertParamList".equals(key1)) {
				resultMap.put("t_perm_datarule_entry_insertParamList", value1);
			} else {
				if (!"t_perm_datarule_entry_delEntryIdSet".equals(key1)) {
					continue;
				}
				resultMap.put("t_perm_datarule_entry_delEntryIdSet", value1);
			}
		}
	}

	/**
	 * Builds admin-group link rows for one role. Each added group becomes a row of new id, group
	 * id parsed as Long, role id and modifiable as "1" or "0"; addOrUpdateComRoleCheck has already
	 * parsed the group id with Long.valueOf. Each removed group is resolved to stored row ids
	 * through roleAdminGrpFidMap.
	 */
	private Map<String, Object> getAdminGrpDBOperParamMap(final String roleId,
			final List<ComRoleAdminGrp> addComRoleAdminGrpList, final List<ComRoleAdminGrp> delComRoleAdminGrpList,
			final Map<String, Object> adminGrpMap) {
		final Map<String, Object> resultMap = new HashMap<String, Object>(3);
		final List<Object[]> t_perm_admingrouprole_insertParamList = new ArrayList<Object[]>(8);
		final Set<String> t_perm_admingrouprole_delFIdSet = new HashSet<String>(8);
		resultMap.put("t_perm_admingrouprole_insertParamList", t_perm_admingrouprole_insertParamList);
		resultMap.put("t_perm_admingrouprole_delFIdSet", t_perm_admingrouprole_delFIdSet);
		if (null != addComRoleAdminGrpList && !addComRoleAdminGrpList.isEmpty()) {
			// One id per added entry is generated in a single call and consumed by position, so
			// newFids[i] belongs to addComRoleAdminGrpList.get(i).
			final long[] newFids = DB.genLongIds("t_perm_admingrouprole", addComRoleAdminGrpList.size());
			for (int i = 0; i < addComRoleAdminGrpList.size(); ++i) {
				final ComRoleAdminGrp adminGrp = addComRoleAdminGrpList.get(i);
				final String modifiable = adminGrp.isModifiable() ? "1" : "0";
				t_perm_admingrouprole_insertParamList.add(new Object[] { newFids[i],
						Long.valueOf(adminGrp.getAdminGroupId()), roleId, modifiable });
			}
		}
		if (null != delComRoleAdminGrpList && !delComRoleAdminGrpList.isEmpty()) {
			for (final ComRoleAdminGrp adminGrp : delComRoleAdminGrpList) {
				final Map<String, Set<String>> roleAdminGrpFidMap = (Map<String, Set<String>>) adminGrpMap
						.get("roleAdminGrpFidMap");
				final String modifiable = adminGrp.isModifiable() ? "1" : "0";
				// The lookup key is role id, group id and modifiable flag joined by |, taking the
				// role id from the entry itself; for role R1, group 900 and modifiable true it is
				// R1|900|1. Entries with no stored ids under that key add nothing to the delete
				// set.
				final Set<String> fidSet = roleAdminGrpFidMap.get(adminGrp.getRoleId() + "|"
						+ adminGrp.getAdminGroupId() + "|" + modifiable);
				if (null == fidSet || fidSet.isEmpty()) {
					continue;
				}
				t_perm_admingrouprole_delFIdSet.addAll(fidSet);
			}
		}
		return resultMap;
	}

	// merges the ids already known for data rules into the property rule maps so records are not created twice
	private Map<String, Object> avoidRepeatCreate(final Map<String, Object> newDrDBOperParamMap,
			final Map<String, Object> roleDrPrMap) {
		final Map<String, Set<String>> dataRule0FidMap = (Map<String, Set<String>>) newDrDBOperParamMap
				.get("dataRule0FidMap");
		final Map<String, Set<String>> dataRuleL0FpkidMap = (Map<String, Set<String>>) newDrDBOperParamMap
				.get("dataRuleL0FpkidMap");
		final Map<String, Set<String>> dataRulesFidMap = (Map<String, Set<String>>) newDrDBOperParamMap
				.get("dataRulesFidMap");
		final Map<String, Set<String>> dataRulesLPkidMap = (Map<String, Set<String>>) newDrDBOperParamMap
				.get("dataRulesLPkidMap");
		final Map<String, Set<String>> dataRulesEntryEntryidMap = (Map<String, Set<String>>) newDrDBOperParamMap
				.get("dataRulesEntryEntryidMap");
		final Map<String, Set<String>> roleDataRulesFidMap = (Map<String, Set<String>>) newDrDBOperParamMap
				.get("roleDataRulesFidMap");
		final Map<String, Set<String>> dataRule0FidMap2 = (Map<String, Set<String>>) roleDrPrMap
				.get("dataRule0FidMap");
		final Map<String, Set<String>> dataRuleL0FpkidMap2 = (Map<String, Set<String>>) roleDrPrMap
				.get("dataRuleL0FpkidMap");
		final Map<String, Set<String>> dataRulesFidMap2 = (Map<String, Set<String>>) roleDrPrMap
				.get("dataRulesFidMap");
		final Map<String, Set<String>> dataRulesLPkidMap2 = (Map<String, Set<String>>) roleDrPrMap
				.get("dataRulesLPkidMap");
		final Map<String, Set<String>> dataRulesEntryEntryidMap2 = (Map<String, Set<String>>) roleDrPrMap
				.get("dataRulesEntryEntryidMap");
		final Map<String, Set<String>> roleDataRulesFidMap2 = (Map<String, Set<String>>) roleDrPrMap
				.get("roleDataRulesFidMap");
		final Map<String, Set<String>> dataRulePropFentryIdMap = (Map<String, Set<String>>) roleDrPrMap
				.get("dataRulePropFentryIdMap");
		// dataRulePropFentryIdMap exists only on the property-rule side, so it is carried over as
		// is; getNewDrPrDBOperParamMap reads it from the returned map.
		newDrDBOperParamMap.put("dataRulePropFentryIdMap", dataRulePropFentryIdMap);
		// For each of the six id maps, an entry whose key also occurs in the property-rule map
		// gets the property-rule ids added into its own set in place; keys present only on the
		// property-rule side are not added. For this first map the merged set is stored back, so
		// header id 101 on both sides still leaves one id and passes the later size check, while
		// 101 and 102 would leave two and make the property-rule builder throw.
		for (final Map.Entry<String, Set<String>> dataRule0Fid : dataRule0FidMap.entrySet()) {
			for (final Map.Entry<String, Set<String>> dataRule0Fid2 : dataRule0FidMap2.entrySet()) {
				if (dataRule0Fid.getKey().equals(dataRule0Fid2.getKey())) {
					dataRule0Fid.getValue().addAll(dataRule0Fid2.getValue());
					dataRule0FidMap.put(dataRule0Fid.getKey(), dataRule0Fid.getValue());
				}
			}
		}
		for (final Map.Entry<String, Set<String>> dataRuleL0Fpkid : dataRuleL0FpkidMap.entrySet()) {
			for (final Map.Entry<String, Set<String>> dataRuleL0Fpkid2 : dataRuleL0FpkidMap2.entrySet()) {
				if (dataRuleL0Fpkid.getKey().equals(dataRuleL0Fpkid2.getKey())) {
					dataRuleL0Fpkid.getValue().addAll(dataRuleL0Fpkid2.getValue());
					dataRuleL0FpkidMap.put(dataRuleL0Fpkid.getKey(), dataRuleL0Fpkid2.getValue());
				}
			}
		}
		for (final Map.Entry<String, Set<String>> dataRulesFid : dataRulesFidMap.entrySet()) {
			for (final Map.Entry<String, Set<String>> dataRulesFid2 : dataRulesFidMap2.entrySet()) {
				if (dataRulesFid.getKey().equals(dataRulesFid2.getKey())) {
					dataRulesFid.getValue().addAll(dataRulesFid2.getValue());
					dataRulesFidMap.put(dataRulesFid.getKey(), dataRulesFid2.getValue());
				}
			}
		}
		for (final Map.Entry<String, Set<String>> dataRulesLPkid : dataRulesLPkidMap.entrySet()) {
			for (final Map.Entry<String, Set<String>> dataRulesLPkid2 : dataRulesLPkidMap2.entrySet()) {
				if (dataRulesLPkid.getKey().equals(dataRulesLPkid2.getKey())) {
					dataRulesLPkid.getValue().addAll(dataRulesLPkid2.getValue());
					dataRulesLPkidMap.put(dataRulesLPkid.getKey(), dataRulesLPkid2.getValue());
				}
			}
		}
		for (final Map.Entry<String, Set<String>> dataRulesEntryEntryid : dataRulesEntryEntryidMap.entrySet()) {
			for (final Map.Entry<String, Set<String>> dataRulesEntryEntryid2 : dataRulesEntryEntryidMap2.entrySet()) {
				if (dataRulesEntryEntryid.getKey().equals(dataRulesEntryEntryid2.getKey())) {
					dataRulesEntryEntryid.getValue().addAll(dataRulesEntryEntryid2.getValue());
					dataRulesEntryEntryidMap.put(dataRulesEntryEntryid.getKey(), dataRulesEntryEntryid2.getValue());
				}
			}
		}
		for (final Map.Entry<String, Set<String>> roleDataRulesFid : roleDataRulesFidMap.entrySet()) {
			for (final Map.Entry<String, Set<String>> roleDataRulesFid2 : roleDataRulesFidMap2.entrySet()) {
				if (roleDataRulesFid.getKey().equals(roleDataRulesFid2.getKey())) {
					roleDataRulesFid.getValue().addAll(roleDataRulesFid2.getValue());
					roleDataRulesFidMap.put(roleDataRulesFid.getKey(), roleDataRulesFid2.getValue());
				}
			}
		}
		// The maps go back under their original keys; they are the same objects read at the top,
		// so the returned map is newDrDBOperParamMap itself with its sets changed, and through it
		// the maps held in paraMap's roleDrMap change as well.
		newDrDBOperParamMap.put("dataRule0FidMap", dataRule0FidMap);
		newDrDBOperParamMap.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
		newDrDBOperParamMap.put("dataRulesFidMap", dataRulesFidMap);
		newDrDBOperParamMap.put("dataRulesLPkidMap", dataRulesLPkidMap);
		newDrDBOperParamMap.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
		newDrDBOperParamMap.put("roleDataRulesFidMap", roleDataRulesFidMap);
		return newDrDBOperParamMap;
	}

	/**
	 * Builds the rows for property data rules of one role. Added items are grouped under a per
	 * role, app and entity header in t_perm_datarule, a per-role t_perm_datarules record, a
	 * t_perm_datarules_entry row for each header created in this call and one t_perm_roledatarules
	 * link per role; each item then gets a t_perm_datarule_prop row unless its key already has
	 * one. Removed items only yield prop entry ids to delete; headers, records and links are not
	 * touched by removals here.
	 */
	private Map<String, Object> getNewDrPrDBOperParamMap(final String roleId,
			final List<NewDrPrPerm> addNewDrPrPermList, final List<NewDrPrPerm> delNewDrPrPermList,
			final Map<String, Object> roleDrPrMap) {
		final Map<String, Object> resultMap = new HashMap<String, Object>(8);
		// The current user id and time are stamped twice into each header, t_perm_datarules and
		// link row built below, and all rows of one call share the same curTime.
		final long currUserId = RequestContext.get().getCurrUserId();
		final Date curTime = new Date();
		// Localized rows are created only for the current request language, and only alongside a
		// header or t_perm_datarules record generated in this call.
		final String langStr = RequestContext.get().getLang().name();
		final List<Object[]> t_perm_datarule_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_datarule_insertParamList", t_perm_datarule_insertParamList);
		final List<Object[]> t_perm_dataruleL_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_dataruleL_insertParamList", t_perm_dataruleL_insertParamList);
		final List<Object[]> t_perm_datarule_prop_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_datarule_prop_insertParamList", t_perm_datarule_prop_insertParamList);
		final List<Object[]> t_perm_datarules_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_datarules_insertParamList", t_perm_datarules_insertParamList);
		final List<Object[]> t_perm_datarulesL_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_datarulesL_insertParamList", t_perm_datarulesL_insertParamList);
		final List<Object[]> t_perm_datarules_entry_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_datarules_entry_insertParamList", t_perm_datarules_entry_insertParamList);
		final List<Object[]> t_perm_roledatarules_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_roledatarules_insertParamList", t_perm_roledatarules_insertParamList);
		final Set<String> t_perm_datarule_prop_delEntryIdSet = new HashSet<String>(8);
		resultMap.put("t_perm_datarule_prop_delEntryIdSet", t_perm_datarule_prop_delEntryIdSet);
		// Collects appId|entityNumber for every added and removed item; addOrUpdateComRole later
		// hands it to clearDomainCache to clear cached form data rights for the role's users.
		Set<String> newDrChangeAppIdEntNumSet = new HashSet<String>(8);
		resultMap.put("newDrChangeAppIdEntNumSet", newDrChangeAppIdEntNumSet);
		final Map<String, Set<String>> dataRule0FidMap = (Map<String, Set<String>>) roleDrPrMap
				.get("dataRule0FidMap");
		final Map<String, Set<String>> dataRuleL0FpkidMap = (Map<String, Set<String>>) roleDrPrMap
				.get("dataRuleL0FpkidMap");
		final Map<String, Set<String>> dataRulePropFentryIdMap = (Map<String, Set<String>>) roleDrPrMap
				.get("dataRulePropFentryIdMap");
		final Map<String, Set<String>> dataRulesFidMap = (Map<String, Set<String>>) roleDrPrMap
				.get("dataRulesFidMap");
		final Map<String, Set<String>> dataRulesLPkidMap = (Map<String, Set<String>>) roleDrPrMap
				.get("dataRulesLPkidMap");
		final Map<String, Set<String>> dataRulesEntryEntryidMap = (Map<String, Set<String>>) roleDrPrMap
				.get("dataRulesEntryEntryidMap");
		final Map<String, Set<String>> roleDataRulesFidMap = (Map<String, Set<String>>) roleDrPrMap
				.get("roleDataRulesFidMap");
		if (null != addNewDrPrPermList && !addNewDrPrPermList.isEmpty()) {
			final Map<String, Set<String>> roleAppEntDataRuleIdMap = new HashMap<String, Set<String>>(8);
			for (final NewDrPrPerm newDrPrPerm : addNewDrPrPermList) {
				final String appId = newDrPrPerm.getAppId();
				final String entityNumber = newDrPrPerm.getEntityNumber();
				newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
				final String propKey = newDrPrPerm.getPropKey();
				final String propEntNum = newDrPrPerm.getPropEntNum();
				final Long dataRuleId = newDrPrPerm.getDataRuleId();
				final String roleAppEntKey = roleId + "|" + appId + "|" + entityNumber;
				// Headers are looked up by role, app and entity, for example R1|app1|ent1; a
				// missing entry becomes an empty set so the branch below creates the header.
				Set<String> dataRule0FidSet = dataRule0FidMap.get(roleAppEntKey);
				dataRule0FidSet = ((null == dataRule0FidSet) ? new HashSet<String>(1) : dataRule0FidSet);
				if (null == dataRule0FidSet || dataRule0FidSet.isEmpty()) {
					// The new header id is stored back into dataRule0FidMap, so a later item for
					// the same role, app and entity reuses it instead of creating another header.
					final long t_perm_datarule_fid = genLongIdByTable("t_perm_datarule");
					// The header number is entity@app_role_ followed by a 17-digit
					// yyyyMMddHHmmssSSS timestamp, for example ent1@app1_R1_ plus the digits; it
					// is written twice into the header row and once into its localized row.
					final String fnumber = entityNumber + "@" + appId + "_" + roleId + "_"
							+ new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
					t_perm_datarule_insertParamList.add(new Object[] { t_perm_datarule_fid, 0L, fnumber, appId,
							entityNumber, ' ', '0', curTime, currUserId, curTime, currUserId, 'C', '1', ' ', null,
							fnumber, ' ', ' ' });
					// Records app|entity|headerId under the role so that, after the loop, a
					// t_perm_datarules_entry row is added only for headers created in this call;
					// headers that already existed get no new entry.
					roleAppEntDataRuleIdMap.computeIfAbsent(roleId, k -> new HashSet<>()).add(
							appId + "|" + entityNumber + "|" + t_perm_datarule_fid);
					dataRule0FidSet.add(String.valueOf(t_perm_datarule_fid));
					dataRule0FidMap.put(roleAppEntKey, dataRule0FidSet);
					Set<String> dataRuleL0FpkidSet = dataRuleL0FpkidMap.get(roleAppEntKey + "|" + langStr);
					dataRuleL0FpkidSet = ((null == dataRuleL0FpkidSet) ? new HashSet<String>(1) : dataRuleL0FpkidSet);
					if (null == dataRuleL0FpkidSet || dataRuleL0FpkidSet.isEmpty()) {
						final String t_perm_datarule_l_pkid = genStringIdByTable("t_perm_datarule_l");
						t_perm_dataruleL_insertParamList.add(new Object[] { t_perm_datarule_fid, langStr, fnumber, ' ',
								t_perm_datarule_l_pkid });
						dataRuleL0FpkidSet.add(t_perm_datarule_l_pkid);
						dataRuleL0FpkidMap.put(roleAppEntKey + "|" + langStr, dataRuleL0FpkidSet);
					}
					// These size checks keep one record per key; they run before the transaction
					// opens, so a violation aborts the whole batch before any record is saved.
					if (dataRuleL0FpkidSet.size() > 1) {
						throw new RuntimeException("a role has more than one t_perm_datarule0L record.");
					}
				}
				if (dataRule0FidSet.size() > 1) {
					throw new RuntimeException("a role has more than one t_perm_datarule0 record.");
				}
				// At this point the set holds exactly one id, either the stored one or the one
				// just generated; it is kept as a string and parsed to Long when placed in the
				// prop row.
				final String t_perm_datarule_fid = dataRule0FidSet.stream().findFirst().get();
				// A prop row is identified by role, app, entity, property key, property entity
				// number and data rule id, for example R1|app1|ent1|pk|pe|42; an item whose key
				// already has an entry id produces no insert, and a new id is recorded so a
				// repeated key inserts once.
				Set<String> dataRulePropFentryIdSet = dataRulePropFentryIdMap.get(
						roleAppEntKey + "|" + propKey + "|" + propEntNum + "|" + dataRuleId);
				dataRulePropFentryIdSet = ((null == dataRulePropFentryIdSet) ? new HashSet<String>(1)
						: dataRulePropFentryIdSet);
				if (null == dataRulePropFentryIdSet || dataRulePropFentryIdSet.isEmpty()) {
					final Long t_perm_datarule_prop_fentryId = genLongIdByTable("t_perm_datarule_prop");
					t_perm_datarule_prop_insertParamList.add(new Object[] { Long.valueOf(t_perm_datarule_fid),
							t_perm_datarule_prop_fentryId, propKey, dataRuleId, propEntNum, 0L });
					dataRulePropFentryIdSet.add(String.valueOf(t_perm_datarule_prop_fentryId));
					dataRulePropFentryIdMap.put(roleAppEntKey + "|" + propKey + "|" + propEntNum + "|" + dataRuleId,
							dataRulePropFentryIdSet);
				}
			}
			// One t_perm_datarules record per role, keyed by role id, ties the role's headers
			// together; it is created only when the role has none and at least one item is being
			// added.
			Set<String> dataRulesFidSet = dataRulesFidMap.get(roleId);
			dataRulesFidSet = ((null == dataRulesFidSet) ? new HashSet<String>(1) : dataRulesFidSet);
			if (null == dataRulesFidSet || dataRulesFidSet.isEmpty()) {
				final String dateStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
				final String fnumber = roleId + "_" + dateStr;
				final long t_perm_datarulesFid = genLongIdByTable("t_perm_datarules");
				t_perm_datarules_insertParamList.add(new Object[] { t_perm_datarulesFid, 0L, fnumber, 'C', '1',
						curTime, currUserId, curTime, currUserId, fnumber, 0L });
				dataRulesFidSet.add(String.valueOf(t_perm_datarulesFid));
				dataRulesFidMap.put(roleId, dataRulesFidSet);
				Set<String> dataRulesLPkidSet = dataRulesLPkidMap.get(roleId + "|" + langStr);
				dataRulesLPkidSet = ((null == dataRulesLPkidSet) ? new HashSet<String>(1) : dataRulesLPkidSet);
				if (null == dataRulesLPkidSet || dataRulesLPkidSet.isEmpty()) {
					final String t_perm_datarules_l_pkid = genStringIdByTable("t_perm_datarules_l");
					t_perm_datarulesL_insertParamList.add(new Object[] { t_perm_datarulesFid, langStr, fnumber,
							t_perm_datarules_l_pkid });
					dataRulesLPkidSet.add(t_perm_datarules_l_pkid);
					dataRulesLPkidMap.put(roleId + "|" + langStr, dataRulesLPkidSet);
				}
				if (dataRulesLPkidSet.size() > 1) {
					throw new RuntimeException("a role has more than one t_perm_datarulesL record.");
				}
			}
			if (dataRulesFidSet.size() > 1) {
				throw new RuntimeException("a role has more than one t_perm_datarules record.");
			}
			final String t_perm_datarulesFid = dataRulesFidSet.stream().findFirst().get();
			if (null != roleAppEntDataRuleIdMap && !roleAppEntDataRuleIdMap.isEmpty()) {
				for (final Map.Entry<String, Set<String>> roleAppEntDataRuleId : roleAppEntDataRuleIdMap.entrySet()) {
					final String key = roleAppEntDataRuleId.getKey();
					final Set<String> value = roleAppEntDataRuleId.getValue();
					for (final String str : value) {
						// Each recorded value must split into exactly app, entity and header id;
						// an app id or entity number containing | yields more parts and throws.
						// The entry row holds the new entry id, the t_perm_datarules id, 0, app,
						// entity and the header id as Long.
						final String[] split = str.split("\\|");
						if (null == split || 0 == split.length || 3 != split.length) {
							throw new RuntimeException("roleId:[" + roleId + "] addNewDrPermList data valid.");
						}
						Set<String> dataRulesEntryEntryidSet = dataRulesEntryEntryidMap.get(key + "|" + split);
						dataRulesEntryEntryidSet = ((null == dataRulesEntryEntryidSet) ? new HashSet<String>(1)
								: dataRulesEntryEntryidSet);
						if (null != dataRulesEntryEntryidSet && !dataRulesEntryEntryidSet.isEmpty()) {
							continue;
						}
						final long t_perm_datarules_entry_fentryid = genLongIdByTable("t_perm_datarules_entry");
						t_perm_datarules_entry_insertParamList.add(new Object[] { t_perm_datarules_entry_fentryid,
								Long.valueOf(t_perm_datarulesFid), 0L, split[0], split[1], Long.valueOf(split[2]) });
						dataRulesEntryEntryidSet.add(String.valueOf(t_perm_datarules_entry_fentryid));
						dataRulesEntryEntryidMap.put(key + "|" + split, dataRulesEntryEntryidSet);
					}
				}
			}
			// The role-to-t_perm_datarules link is created once per role with the current user and
			// time; an existing link is reused.
			Set<String> roleDataRulesFidSet = roleDataRulesFidMap.get(roleId);
			roleDataRulesFidSet = ((null == roleDataRulesFidSet) ? new HashSet<String>(1) : roleDataRulesFidSet);
			if (null == roleDataRulesFidSet || roleDataRulesFidSet.isEmpty()) {
				final long t_perm_roledatarules_fid = genLongIdByTable("t_perm_roledatarules");
				t_perm_roledatarules_insertParamList.add(new Object[] { t_perm_roledatarules_fid,
						Long.valueOf(t_perm_datarulesFid), roleId, curTime, currUserId, curTime, currUserId });
				roleDataRulesFidSet.add(String.valueOf(t_perm_roledatarules_fid));
				roleDataRulesFidMap.put(roleId, roleDataRulesFidSet);
			}
		}
		// Removals look up prop entry ids by the same six-part key used for inserts; items without
		// stored ids are skipped.
		if (null != delNewDrPrPermList && !delNewDrPrPermList.isEmpty()) {
			for (final NewDrPrPerm newDrPrPerm : delNewDrPrPermList) {
				final String appId = newDrPrPerm.getAppId();
				final String entityNumber = newDrPrPerm.getEntityNumber();
				newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
				final Set<String> fentyridSet = dataRulePropFentryIdMap.get(roleId + "|" + appId + "|" + entityNumber
						+ "|" + newDrPrPerm.getPropKey() + "|" + newDrPrPerm.getPropEntNum() + "|"
						+ newDrPrPerm.getDataRuleId());
				if (null == fentyridSet || fentyridSet.isEmpty()) {
					continue;
				}
				t_perm_datarule_prop_delEntryIdSet.addAll(fentyridSet);
			}
		}
		return resultMap;
	}

	/**
	 * Wrappers used when a single id is needed; lists of inserts request a batch of ids at once
	 * through genLongIds or genStringIds and use them by position.
	 */
	private static String genStringIdByTable(final String tableName) {
		return DB.genStringId(tableName);
	}

	private static long genLongIdByTable(final String tableName) {
		return DB.genLongId(tableName);
	}

	/**
	 * Builds the rows for data rules of one role, mirroring getNewDrPrDBOperParamMap except that
	 * each added item becomes a t_perm_datarule_entry row keyed by permission item and data rule
	 * id, and removals yield entry ids to delete. The lookup maps it updates are also returned,
	 * which is how avoidRepeatCreate and the property-rule builder learn about headers created
	 * here.
	 */
	private Map<String, Object> getNewDrDBOperParamMap(final String roleId, final List<NewDrPerm> addNewDrPermList,
			final List<NewDrPerm> delNewDrPermList, final Map<String, Object> roleDrMap) {
		final Map<String, Object> resultMap = new HashMap<String, Object>(16);
		final long currUserId = RequestContext.get().getCurrUserId();
		final Date curTime = new Date();
		final String langStr = RequestContext.get().getLang().name();
		final List<Object[]> t_perm_datarule_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_datarule_insertParamList", t_perm_datarule_insertParamList);
		final List<Object[]> t_perm_dataruleL_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_dataruleL_insertParamList", t_perm_dataruleL_insertParamList);
		final List<Object[]> t_perm_datarule_entry_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_datarule_entry_insertParamList", t_perm_datarule_entry_insertParamList);
		final List<Object[]> t_perm_datarules_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_datarules_insertParamList", t_perm_datarules_insertParamList);
		final List<Object[]> t_perm_datarulesL_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_datarulesL_insertParamList", t_perm_datarulesL_insertParamList);
		final List<Object[]> t_perm_datarules_entry_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_datarules_entry_insertParamList", t_perm_datarules_entry_insertParamList);
		final List<Object[]> t_perm_roledatarules_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_roledatarules_insertParamList", t_perm_roledatarules_insertParamList);
		final Set<String> t_perm_datarule_entry_delEntryIdSet = new HashSet<String>(8);
		resultMap.put("t_perm_datarule_entry_delEntryIdSet", t_perm_datarule_entry_delEntryIdSet);
		Set<String> newDrChangeAppIdEntNumSet = new HashSet<String>(8);
		resultMap.put("newDrChangeAppIdEntNumSet", newDrChangeAppIdEntNumSet);
		final Map<String, Set<String>> dataRule0FidMap = (Map<String, Set<String>>) roleDrMap
				.get("dataRule0FidMap");
		final Map<String, Set<String>> dataRuleL0FpkidMap = (Map<String, Set<String>>) roleDrMap
				.get("dataRuleL0FpkidMap");
		final Map<String, Set<String>> dataRuleEntryFentryIdMap = (Map<String, Set<String>>) roleDrMap
				.get("dataRuleEntryFentryIdMap");
		final Map<String, Set<String>> dataRulesFidMap = (Map<String, Set<String>>) roleDrMap
				.get("dataRulesFidMap");
		final Map<String, Set<String>> dataRulesLPkidMap = (Map<String, Set<String>>) roleDrMap
				.get("dataRulesLPkidMap");
		final Map<String, Set<String>> dataRulesEntryEntryidMap = (Map<String, Set<String>>) roleDrMap
				.get("dataRulesEntryEntryidMap");
		final Map<String, Set<String>> roleDataRulesFidMap = (Map<String, Set<String>>) roleDrMap
				.get("roleDataRulesFidMap");
		// These are the same map objects held in roleDrMap, so ids generated below are visible
		// both to avoidRepeatCreate and, through paraMap, when later roles in the batch are
		// processed. dataRuleEntryFentryIdMap is not returned; only this method uses it.
		resultMap.put("dataRule0FidMap", dataRule0FidMap);
		resultMap.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
		resultMap.put("dataRulesFidMap", dataRulesFidMap);
		resultMap.put("dataRulesLPkidMap", dataRulesLPkidMap);
		resultMap.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
		resultMap.put("roleDataRulesFidMap", roleDataRulesFidMap);
		if (null != addNewDrPermList && !addNewDrPermList.isEmpty()) {
			final Map<String, Set<String>> roleAppEntDataRuleIdMap = new HashMap<String, Set<String>>(8);
			for (final NewDrPerm newDrPerm : addNewDrPermList) {
				final String appId = newDrPerm.getAppId();
				final String entityNumber = newDrPerm.getEntityNumber();
				newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
				final String permItemId = newDrPerm.getPermItemId();
				final Long dataRuleId = newDrPerm.getDataRuleId();
				final String roleAppEntKey = roleId + "|" + appId + "|" + entityNumber;
				Set<String> dataRule0FidSet = dataRule0FidMap.get(roleAppEntKey);
				dataRule0FidSet = ((null == dataRule0FidSet) ? new HashSet<String>(1) : dataRule0FidSet);
				if (null == dataRule0FidSet || dataRule0FidSet.isEmpty()) {
					final long t_perm_datarule_fid = genLongIdByTable("t_perm_datarule");
					final String fnumber = entityNumber + "@" + appId + "_" + roleId + "_"
							+ new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
					t_perm_datarule_insertParamList.add(new Object[] { t_perm_datarule_fid, 0L, fnumber, appId,
							entityNumber, ' ', '0', curTime, currUserId, curTime, currUserId, 'C', '1', ' ', null,
							fnumber, ' ', ' ' });
					roleAppEntDataRuleIdMap.computeIfAbsent(roleId, k -> new HashSet<>()).add(
							appId + "|" + entityNumber + "|" + t_perm_datarule_fid);
					dataRule0FidSet.add(String.valueOf(t_perm_datarule_fid));
					dataRule0FidMap.put(roleAppEntKey, dataRule0FidSet);
					Set<String> dataRuleL0FpkidSet = dataRuleL0FpkidMap.get(roleAppEntKey + "|" + langStr);
					dataRuleL0FpkidSet = ((null == dataRuleL0FpkidSet) ? new HashSet<String>(1) : dataRuleL0FpkidSet);
					if (null == dataRuleL0FpkidSet || dataRuleL0FpkidSet.isEmpty()) {
						final String t_perm_datarule_l_pkid = genStringIdByTable("t_perm_datarule_l");
						t_perm_dataruleL_insertParamList.add(new Object[] { t_perm_datarule_fid, langStr, fnumber, ' ',
								t_perm_datarule_l_pkid });
						dataRuleL0FpkidSet.add(t_perm_datarule_l_pkid);
						dataRuleL0FpkidMap.put(roleAppEntKey + "|" + langStr, dataRuleL0FpkidSet);
					}
					if (dataRuleL0FpkidSet.size() > 1) {
						throw new RuntimeException("a role has more than one t_perm_datarule0L record.");
					}
				}
				if (dataRule0FidSet.size() > 1) {
					throw new RuntimeException("a role has more than one t_perm_datarule0 record.");
				}
				final String t_perm_datarule_fid = dataRule0FidSet.stream().findFirst().get();
				// Entry rows are keyed by role, app, entity, permission item and data rule id, for
				// example R1|app1|ent1|item9|42; only keys without a stored entry id produce an
				// insert, and the new id is recorded so a repeated key in the same list is
				// inserted once.
				Set<String> dataRuleEntryFentryIdSet = dataRuleEntryFentryIdMap
						.get(roleAppEntKey + "|" + permItemId + "|" + dataRuleId);
				dataRuleEntryFentryIdSet = ((null == dataRuleEntryFentryIdSet) ? new HashSet<String>(1)
						: dataRuleEntryFentryIdSet);
				if (null == dataRuleEntryFentryIdSet || dataRuleEntryFentryIdSet.isEmpty()) {
					final Long t_perm_datarule_entry_fentryId = genLongIdByTable("t_perm_datarule_entry");
					// The row holds entry id, header id parsed from its string form, 0, permission
					// item id, two blank columns and the data rule id.
					t_perm_datarule_entry_insertParamList.add(new Object[] { t_perm_datarule_entry_fentryId,
							Long.valueOf(t_perm_datarule_fid), 0L, permItemId, ' ', ' ', dataRuleId });
					dataRuleEntryFentryIdSet.add(String.valueOf(t_perm_datarule_entry_fentryId));
					dataRuleEntryFentryIdMap.put(roleAppEntKey + "|" + permItemId + "|" + dataRuleId,
							dataRuleEntryFentryIdSet);
				}
			}
			Set<String> dataRulesFidSet = dataRulesFidMap.get(roleId);
			dataRulesFidSet = ((null == dataRulesFidSet) ? new HashSet<String>(1) : dataRulesFidSet);
			if (null == dataRulesFidSet || dataRulesFidSet.isEmpty()) {
				final String dateStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
				final String fnumber = roleId + "_" + dateStr;
				final long t_perm_datarulesFid = genLongIdByTable("t_perm_datarules");
				t_perm_datarules_insertParamList.add(new Object[] { t_perm_datarulesFid, 0L, fnumber, 'C', '1',
						curTime, currUserId, curTime, currUserId, fnumber, 0L });
				dataRulesFidSet.add(String.valueOf(t_perm_datarulesFid));
				dataRulesFidMap.put(roleId, dataRulesFidSet);
				Set<String> dataRulesLPkidSet = dataRulesLPkidMap.get(roleId + "|" + langStr);
				dataRulesLPkidSet = ((null == dataRulesLPkidSet) ? new HashSet<String>(1) : dataRulesLPkidSet);
				if (null == dataRulesLPkidSet || dataRulesLPkidSet.isEmpty()) {
					final String t_perm_datarules_l_pkid = genStringIdByTable("t_perm_datarules_l");
					t_perm_datarulesL_insertParamList.add(new Object[] { t_perm_datarulesFid, langStr, fnumber,
							t_perm_datarules_l_pkid });
					dataRulesLPkidSet.add(t_perm_datarules_l_pkid);
					dataRulesLPkidMap.put(roleId + "|" + langStr, dataRulesLPkidSet);
				}
				if (dataRulesLPkidSet.size() > 1) {
					throw new RuntimeException("a role has more than one t_perm_datarulesL record.");
				}
			}
			if (dataRulesFidSet.size() > 1) {
				throw new RuntimeException("a role has more than one t_perm_datarules record.");
			}
			final String t_perm_datarulesFid = dataRulesFidSet.stream().findFirst().get();
			if (null != roleAppEntDataRuleIdMap && !roleAppEntDataRuleIdMap.isEmpty()) {
				for (final Map.Entry<String, Set<String>> roleAppEntDataRuleId : roleAppEntDataRuleIdMap.entrySet()) {
					final String key = roleAppEntDataRuleId.getKey();
					final Set<String> value = roleAppEntDataRuleId.getValue();
					for (final String str : value) {
						final String[] split = str.split("\\|");
						if (null == split || 0 == split.length || 3 != split.length) {
							throw new RuntimeException("roleId:[" + roleId + "] addNewDrPermList data valid.");
						}
						Set<String> dataRulesEntryEntryidSet = dataRulesEntryEntryidMap.get(key + "|" + split);
						dataRulesEntryEntryidSet = ((null == dataRulesEntryEntryidSet) ? new HashSet<String>(1)
								: dataRulesEntryEntryidSet);
						if (null != dataRulesEntryEntryidSet && !dataRulesEntryEntryidSet.isEmpty()) {
							continue;
						}
						final long t_perm_datarules_entry_fentryid = genLongIdByTable("t_perm_datarules_entry");
						t_perm_datarules_entry_insertParamList.add(new Object[] { t_perm_datarules_entry_fentryid,
								Long.valueOf(t_perm_datarulesFid), 0L, split[0], split[1], Long.valueOf(split[2]) });
						dataRulesEntryEntryidSet.add(String.valueOf(t_perm_datarules_entry_fentryid));
						dataRulesEntryEntryidMap.put(key + "|" + split, dataRulesEntryEntryidSet);
					}
				}
			}
			Set<String> roleDataRulesFidSet = roleDataRulesFidMap.get(roleId);
			roleDataRulesFidSet = ((null == roleDataRulesFidSet) ? new HashSet<String>(1) : roleDataRulesFidSet);
			if (null == roleDataRulesFidSet || roleDataRulesFidSet.isEmpty()) {
				final long t_perm_roledatarules_fid = genLongIdByTable("t_perm_roledatarules");
				t_perm_roledatarules_insertParamList.add(new Object[] { t_perm_roledatarules_fid,
						Long.valueOf(t_perm_datarulesFid), roleId, curTime, currUserId, curTime, currUserId });
				roleDataRulesFidSet.add(String.valueOf(t_perm_roledatarules_fid));
				roleDataRulesFidMap.put(roleId, roleDataRulesFidSet);
			}
		}
		// Removed items are resolved to stored entry ids with the same five-part key as inserts; a
		// removal whose key has no stored id contributes nothing.
		if (null != delNewDrPermList && !delNewDrPermList.isEmpty()) {
			for (final NewDrPerm newDrPerm : delNewDrPermList) {
				final String appId = newDrPerm.getAppId();
				final String entityNumber = newDrPerm.getEntityNumber();
				newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
				final Set<String> fentyridSet = dataRuleEntryFentryIdMap.get(roleId + "|" + appId + "|"
						+ entityNumber + "|" + newDrPerm.getPermItemId() + "|" + newDrPerm.getDataRuleId());
				if (null == fentyridSet || fentyridSet.isEmpty()) {
					continue;
				}
				t_perm_datarule_entry_delEntryIdSet.addAll(fentyridSet);
			}
		}
		return resultMap;
	}

	/**
	 * Builds field permission rows for one role: one t_perm_fieldperm record per role, a
	 * t_perm_rolefieldperm row linking the role to it, and one detail row per added field. Both
	 * the record and the link are created when missing even if no field is added, because this
	 * runs whenever FIELD is in the change range. When the removals cover every detail entry the
	 * role has, the record and link ids are queued for deletion too.
	 */
	private Map<String, Object> getFieldPermDBOperParamMap(final String roleId,
			final List<FieldPerm> addFieldPermList, final List<FieldPerm> delFieldPermList,
			final Map<String, Object> roleFieldPermMap) {
		final Map<String, Object> resultMap = new HashMap<String, Object>(3);
		final List<Object[]> t_perm_fieldperm_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_rolefieldperm_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_fieldpermdetail_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_fieldperm_insertParamList", t_perm_fieldperm_insertParamList);
		resultMap.put("t_perm_rolefieldperm_insertParamList", t_perm_rolefieldperm_insertParamList);
		resultMap.put("t_perm_fieldpermdetail_insertParamList", t_perm_fieldpermdetail_insertParamList);
		final Set<String> t_perm_fieldperm_delFIdSet = new HashSet<String>(8);
		final Set<String> t_perm_rolefieldperm_delFIdSet = new HashSet<String>(8);
		final Set<String> t_perm_fieldpermdetail_delEntryIdSet = new HashSet<String>(8);
		resultMap.put("t_perm_fieldperm_delFIdSet", t_perm_fieldperm_delFIdSet);
		resultMap.put("t_perm_rolefieldperm_delFIdSet", t_perm_rolefieldperm_delFIdSet);
		resultMap.put("t_perm_fieldpermdetail_delEntryIdSet", t_perm_fieldpermdetail_delEntryIdSet);
		final Map<String, Set<String>> roleFieldPermFidMap = (Map<String, Set<String>>) roleFieldPermMap
				.get("roleFieldPermFidMap");
		final Map<String, Set<String>> fieldPermFidMap = (Map<String, Set<String>>) roleFieldPermMap
				.get("fieldPermFidMap");
		final Map<String, Set<String>> roleIdFieldPermDetailEntryIdMap = (Map<String, Set<String>>) roleFieldPermMap
				.get("roleIdFieldPermDetailEntryIdMap");
		final Map<String, Set<String>> fieldPermDetailEntryIdMap = (Map<String, Set<String>>) roleFieldPermMap
				.get("fieldPermDetailEntryIdMap");
		// A role may have at most one fieldperm record; with none a new id is generated, otherwise
		// the single stored id is reused so new details attach to it.
		String fieldPermId = "";
		final Set<String> fieldPermFidSet = fieldPermFidMap.get(roleId);
		if (null == fieldPermFidSet || fieldPermFidSet.isEmpty()) {
			fieldPermId = genStringIdByTable("t_perm_fieldperm");
			t_perm_fieldperm_insertParamList
					.add(new Object[] { fieldPermId, genStringIdByTable("t_perm_fieldperm") });
		} else {
			if (fieldPermFidSet.size() > 1) {
				throw new RuntimeException("roleId:[" + roleId + "] has more than one fieldperm record.");
			}
			fieldPermId = fieldPermFidSet.stream().findFirst().get();
		}
		// The link row pairs a new id with the role id and fieldPermId, which is the stored record
		// id when only the link is missing.
		final Set<String> roleFieldPermFidSet = roleFieldPermFidMap.get(roleId);
		if (null == roleFieldPermFidSet || roleFieldPermFidSet.isEmpty()) {
			final String rolefieldpermPkId = genStringIdByTable("t_perm_rolefieldperm");
			t_perm_rolefieldperm_insertParamList.add(new Object[] { rolefieldpermPkId, roleId, fieldPermId });
		} else if (roleFieldPermFidSet.size() > 1) {
			throw new RuntimeException("roleId:[" + roleId + "] has more than one rolefieldperm record.");
		}
		if (null != addFieldPermList && !addFieldPermList.isEmpty()) {
			// Detail ids are generated in one batch and used by position; each row holds detail
			// id, fieldPermId, 0, entity number, field name, control mode and app id.
			final String[] newDetailFentryIds = DB.genStringIds("t_perm_fieldpermdetail", addFieldPermList.size());
			for (int i = 0; i < addFieldPermList.size(); ++i) {
				final FieldPerm fieldPerm = addFieldPermList.get(i);
				t_perm_fieldpermdetail_insertParamList
						.add(new Object[] { newDetailFentryIds[i], fieldPermId, 0L, fieldPerm.getEntityNumber(),
								fieldPerm.getFieldName(), fieldPerm.getControlMode(), fieldPerm.getAppId() });
			}
		}
		if (null != delFieldPermList && !delFieldPermList.isEmpty()) {
			for (final FieldPerm fieldPerm : delFieldPermList) {
				// Stored detail ids are found by role, app, entity and field name, for example
				// R1|app1|ent1|amount; the control mode is not part of the key.
				final Set<String> fentyridSet = fieldPermDetailEntryIdMap
						.get(roleId + "|" + fieldPerm.getAppId() + "|" + fieldPerm.getEntityNumber() + "|"
								+ fieldPerm.getFieldName());
				if (null == fentyridSet || fentyridSet.isEmpty()) {
					continue;
				}
				t_perm_fieldpermdetail_delEntryIdSet.addAll(fentyridSet);
			}
			// Compares the number of detail ids to delete with the role's total stored detail ids:
			// with 3 stored and 3 resolved, the fieldperm record and the link are deleted as well;
			// with 2 of 3 only the details go.
			if (null != t_perm_fieldpermdetail_delEntryIdSet && !t_perm_fieldpermdetail_delEntryIdSet.isEmpty()
					&& roleIdFieldPermDetailEntryIdMap.get(roleId).size() == t_perm_fieldpermdetail_delEntryIdSet.size()) {
				t_perm_fieldperm_delFIdSet.addAll(fieldPermFidMap.get(roleId));
				t_perm_rolefieldperm_delFIdSet.addAll(roleFieldPermFidMap.get(roleId));
			}
		}
		return resultMap;
	}

	/**
	 * Builds function permission rows for one role: a single t_perm_roleperm record per role,
	 * created when missing even if nothing is added, and one t_perm_rolepermdetial row per added
	 * item. Only additions are recorded in funcPermChangeAppIdEntNumSet, which toLic uses for
	 * license assignment; removals only yield detail entry ids to delete.
	 */
	private Map<String, Object> getFunPermDBOperParamMap(final String roleId,
			final List<PermItem> addFunPermList, final List<PermItem> delFunPermList,
			final Map<String, Object> rolePermMap) {
		final Map<String, Object> resultMap = new HashMap<String, Object>(3);
		final List<Object[]> t_perm_roleperm_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_rolepermdetial_insertParamList = new ArrayList<Object[]>(8);
		final Set<String> t_perm_rolepermdetial_delEntryIdSet = new HashSet<String>(8);
		resultMap.put("t_perm_roleperm_insertParamList", t_perm_roleperm_insertParamList);
		resultMap.put("t_perm_rolepermdetial_insertParamList", t_perm_rolepermdetial_insertParamList);
		resultMap.put("t_perm_rolepermdetial_delEntryIdSet", t_perm_rolepermdetial_delEntryIdSet);
		Set<String> funcPermChangeAppIdEntNumSet = new HashSet<String>(8);
		resultMap.put("funcPermChangeAppIdEntNumSet", funcPermChangeAppIdEntNumSet);
		final long currUserId = RequestContext.get().getCurrUserId();
		final Date curTime = new Date();
		final Map<String, Set<String>> roleRolePermFidMap = (Map<String, Set<String>>) rolePermMap
				.get("roleRolePermFidMap");
		final Map<String, Set<String>> roleRolePermDetailFentryidMap = (Map<String, Set<String>>) rolePermMap
				.get("roleRolePermDetailFentryidMap");
		final Set<String> rolePermIdSet = roleRolePermFidMap.get(roleId);
		String rpId = "";
		// A role may have at most one roleperm record; more than one throws before any record is
		// saved.
		if (null == rolePermIdSet || rolePermIdSet.isEmpty()) {
			rpId = genStringIdByTable("t_perm_roleperm");
			t_perm_roleperm_insertParamList.add(
					new Object[] { rpId, roleId, curTime, currUserId, curTime, currUserId });
		} else {
			if (rolePermIdSet.size() > 1) {
				throw new RuntimeException("roleId:[" + roleId + "] has more than one roleperm record.");
			}
			rpId = rolePermIdSet.stream().findFirst().get();
		}
		if (null != addFunPermList && !addFunPermList.isEmpty()) {
			// Detail ids are generated in one batch and used by position; each row holds roleperm
			// id, detail id, 0, a blank, permission item id, a blank, entity number, app id and
			// role id.
			final String[] newRpdFentryIds = DB.genStringIds("t_perm_rolepermdetial", addFunPermList.size());
			for (int i = 0; i < addFunPermList.size(); ++i) {
				final PermItem permItem = addFunPermList.get(i);
				String appId = permItem.getAppId();
				final String entityNumber = permItem.getEntityNumber();
				funcPermChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
				t_perm_rolepermdetial_insertParamList
						.add(new Object[] { rpId, newRpdFentryIds[i], 0, " ", permItem.getPermItemId(), " ", entityNumber, appId, roleId});
			}
		}
		if (null != delFunPermList && !delFunPermList.isEmpty()) {
			for (final PermItem permItem : delFunPermList) {
				// Stored detail ids are found by role, app, entity and permission item id, for
				// example R1|app1|ent1|item9; items with none are skipped.
				final Set<String> fentyridSet = roleRolePermDetailFentryidMap
						.get(roleId + "|" + permItem.getAppId() + "|" + permItem.getEntityNumber() + "|"
								+ permItem.getPermItemId());
				if (null == fentyridSet || fentyridSet.isEmpty()) {
					continue;
				}
				t_perm_rolepermdetial_delEntryIdSet.addAll(fentyridSet);
			}
		}
		return resultMap;
	}

	/**
	 * Produces the perm_role object to save: a new object with a generated id when the request has
	 * no id, otherwise the stored record loaded by id. Request fields are applied only when BASE
	 * is in the change range, and then only non-empty ones, so a field cannot be cleared to empty
	 * through this path; modifier and modify time fall back to the current user and now when not
	 * given.
	 */
	private static DynamicObject wrapPermRoleDyn(final ComRole comRole) {
		DynamicObject roleDyn = null;
		final String comRoleId = comRole.getId();
		if (StringUtils.isEmpty(comRoleId)) {
			roleDyn = BusinessDataServiceHelper.newDynamicObject("perm_role");
			roleDyn.set("id", genStringIdByTable("t_perm_role"));
		} else {
			roleDyn = BusinessDataServiceHelper.loadSingle(comRoleId, "perm_role");
		}
		final Set<String> changeRangeSet = comRole.getChangeRangeSet();
		// Without BASE the object is returned as created or loaded, which for a new role means no
		// request values beyond its generated id.
		if (!changeRangeSet.contains(ComRoleContentEnum.BASE.getType())) {
			return roleDyn;
		}
		final String type = comRole.getType();
		if (StringUtils.isNotEmpty(type)) {
			roleDyn.set("roletype", type);
		}
		final String number = comRole.getNumber();
		if (StringUtils.isNotEmpty(number)) {
			roleDyn.set("number", number);
		}
		final String bizDomainId = comRole.getBizDomainId();
		if (StringUtils.isNotEmpty(bizDomainId)) {
			roleDyn.set("bizdomain", bizDomainId);
		}
		final String creatorId = comRole.getCreatorId();
		if (StringUtils.isNotEmpty(creatorId)) {
			roleDyn.set("creator", creatorId);
		}
		final Date createTime = comRole.getCreateTime();
		if (null != createTime) {
			roleDyn.set("createtime", createTime);
		}
		final String modifierId = comRole.getModifierId();
		if (StringUtils.isNotEmpty(modifierId)) {
			roleDyn.set("modifier", modifierId);
		} else {
			roleDyn.set("modifier", RequestContext.get().getCurrUserId());
		}
		final Date modifyTime = comRole.getModifyTime();
		if (null != modifyTime) {
			roleDyn.set("modifytime", modifyTime);
		} else {
			roleDyn.set("modifytime", new Date());
		}
		final String status = comRole.getStatus();
		if (StringUtils.isNotEmpty(status)) {
			roleDyn.set("status", status);
		}
		final Boolean isEnable = comRole.isEnable();
		if (null != isEnable) {
			// Boolean flags are stored as "1" or "0"; a null flag leaves the current value as it
			// was.
			roleDyn.set("enable", (isEnable ? "1" : "0"));
		}
		final String groupId = comRole.getGroupId();
		if (StringUtils.isNotEmpty(groupId)) {
			roleDyn.set("group", groupId);
		}
		final Boolean isSystem = comRole.isSystem();
		if (null != isSystem) {
			roleDyn.set("issystem", (isSystem ? "1" : "0"));
		}
		final String remark = comRole.getRemark();
		if (StringUtils.isNotEmpty(remark)) {
			// Remark and name are written as LocaleString for the current language only.
			roleDyn.set("remark", new LocaleString(Lang.get().toString(), remark));
		}
		final String name = comRole.getName();
		if (StringUtil.isNotEmpty(name)) {
			roleDyn.set("name", new LocaleString(Lang.get().toString(), name));
		}
		final String dimTypeId = comRole.getDimTypeId();
		if (StringUtils.isNotEmpty(dimTypeId)) {
			roleDyn.set("dimtypeid", dimTypeId);
		}
		final String createAdminGrp = comRole.getCreateAdminGrp();
		if (StringUtils.isNotEmpty(createAdminGrp)) {
			roleDyn.set("createadmingrp", createAdminGrp);
		}
		final String useScope = comRole.getUseScope();
		if (StringUtils.isNotEmpty(useScope)) {
			roleDyn.set("usescope", useScope);
		}
		return roleDyn;
	}

	/**
	 * Validates one role against the data in paraMap, appending to the shared message builder and
	 * throwing a RuntimeException at the first failure, so one problem is reported per call. Base
	 * fields are checked only when BASE is in the change range and each permission area only when
	 * named there; useScope is checked whenever it is given.
	 */
	private static void addOrUpdateComRoleCheck(final StringBuilder msg, final ComRole comRole,
			final Map<String, Object> paraMap) {
		final Map<String,ComRole> comRoleBaseMap = (Map<String, ComRole>) paraMap.get("comRoleBaseMap");
		final Map<String, Object> allRoleNumOrNameIdSetMap = (Map<String, Object>) paraMap
				.get("allRoleNumOrNameIdSetMap");
		final Map<String, Set<String>> roleNumberIdSetMap = (Map<String, Set<String>>) allRoleNumOrNameIdSetMap
				.get("roleNumberIdSetMap");
		final Map<String, Set<String>> roleNameIdSetMap = (Map<String, Set<String>>) allRoleNumOrNameIdSetMap
				.get("roleNameIdSetMap");
		final Set<String> allUserTypeSet = (Set<String>) paraMap.get("allUserTypeSet");
		final Set<String> appIdSet = (Set<String>) paraMap.get("appIdSet");
		final Set<String> entNumSet = (Set<String>) paraMap.get("entNumSet");
		final Set<String> permItemIdSet = (Set<String>) paraMap.get("permItemIdSet");
		final Set<Long> allDrDetailFidSet = (Set<Long>) paraMap.get("allDrDetailFidSet");
		final Set<Long> allAdminGrpIdSet = (Set<Long>) paraMap.get("allAdminGrpIdSet");
		final String id = comRole.getId();
		// For an existing role a stored system role is refused, and then the current administrator
		// must be allowed to modify it.
		if (StringUtils.isNotEmpty(id)) {
			final ComRole cr = comRoleBaseMap.get(id);
			if (null != cr && cr.isSystem()) {
				msg.append(ResManager.loadKDString("预置的“通用角色”不允许修改。", "ComRoleService_1", "bos-mservice-permission", new Object[0]));
				throw new RuntimeException(msg.toString());
			}
			checkCanModifyRole(new ArrayList<String>(Collections.singletonList(id)));
		}
		final Set<String> changeRangeSet = comRole.getChangeRangeSet();
		if (changeRangeSet.contains(ComRoleContentEnum.BASE.getType())) {
			final String number = comRole.getNumber();
			if (StringUtils.isNotEmpty(number)) {
				// roleNumberIdSetMap maps a number to the ids of roles already using it. The
				// role's own id is removed first, so keeping its current number passes while a
				// number held by any other role fails; the removal changes the set kept in paraMap
				// for the rest of the batch.
				final Set<String> roleNumberIdSet = roleNumberIdSetMap.get(number);
				if (null != roleNumberIdSet && !roleNumberIdSet.isEmpty()) {
					if (StringUtils.isNotEmpty(id)) {
						roleNumberIdSet.remove(id);
					}
					if (null != roleNumberIdSet && !roleNumberIdSet.isEmpty()) {
						msg.append(ResManager.loadKDString("“编码”已存在。", "ComRoleService_2", "bos-mservice-permission", new Object[0])).append(";");
						throw new RuntimeException(msg.toString());
					}
				}
			}
			final String name = comRole.getName();
			if (StringUtils.isNotEmpty(name)) {
				// Names are checked against roleNameIdSetMap in the same way as numbers, with the
				// same removal of the role's own id.
				final Set<String> roleNameIdSet = roleNameIdSetMap.get(name);
				if (null != roleNameIdSet && !roleNameIdSet.isEmpty()) {
					if (StringUtils.isNotEmpty(id)) {
						roleNameIdSet.remove(id);
					}
					if (null != roleNameIdSet && !roleNameIdSet.isEmpty()) {
						msg.append(ResManager.loadKDString("“名称”已存在。", "ComRoleService_3", "bos-mservice-permission", new Object[0])).append(";");
						throw new RuntimeException(msg.toString());
					}
				}
			}
			final String userType = comRole.getType();
			if (StringUtils.isNotEmpty(userType)) {
				// The type is a comma-separated list of user type ids limited to 5 parts:
				// 1,2,3,4,5,6 splits into 6 and is refused. Empty parts are skipped and every
				// other part must be one of the user type ids loaded in getParaMap.
				final String[] userTypeSplit = userType.split(",");
				if (userTypeSplit.length > 5) {
					msg.append(ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。", "ComRoleService_4", "bos-mservice-permission",
							new Object[0])).append(";");
					throw new RuntimeException(msg.toString());
				}
				for (final String userTypeOne : userTypeSplit) {
					if (StringUtils.isEmpty(userTypeOne) || allUserTypeSet.contains(userTypeOne)) {
						continue;
					}
					msg.append("type[").append(userTypeOne).append("] invalid;");
					throw new RuntimeException(msg.toString());
				}
			}
		}
		if (changeRangeSet.contains(ComRoleContentEnum.FUNC.getType())) {
			final Set<PermItem> funcPermSet = comRole.getFuncPermSet();
			if (null != funcPermSet && !funcPermSet.isEmpty()) {
				int funcPermSetIndex = 0;
				// Each function item needs an app, entity and permission item id, each present in
				// the sets built from the plain permission item list for the batch's dimension;
				// the three are checked independently, not as a combination. The index in messages
				// follows the set's iteration order.
				for (final PermItem item : funcPermSet) {
					final String appId = item.getAppId();
					if (StringUtils.isEmpty(appId)) {
						msg.append("funcPermSet[").append(funcPermSetIndex).append("].").append("appId is empty;");
						throw new RuntimeException(msg.toString());
					}
					if (!appIdSet.contains(appId)) {
						msg.append("funcPermSet[").append(funcPermSetIndex).append("].").append("appId[").append(appId)
								.append("] is not exists;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					final String entityNumber = item.getEntityNumber();
					if (StringUtils.isEmpty(entityNumber)) {
						msg.append("funcPermSet[").append(funcPermSetIndex).append("].")
								.append("entityNumber is empty;");
						throw new RuntimeException(msg.toString());
					}
					if (!entNumSet.contains(entityNumber)) {
						msg.append("funcPermSet[").append(funcPermSetIndex).append("].").append("entityNumber[")
								.append(entityNumber).append("] is not exists;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					final String permItemId = item.getPermItemId();
					if (StringUtils.isEmpty(permItemId)) {
						msg.append("funcPermSet[").append(funcPermSetIndex).append("].")
								.append("permItemId is empty;");
						throw new RuntimeException(msg.toString());
					}
					if (!permItemIdSet.contains(permItemId)) {
						msg.append("funcPermSet[").append(funcPermSetIndex).append("].").append("permItemId[")
								.append(permItemId).append("] is not exists;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					++funcPermSetIndex;
				}
			}
		}
		if (changeRangeSet.contains(ComRoleContentEnum.FIELD.getType())) {
			Set<FieldPerm> fieldPermSet = comRole.getFieldPermSet();
			if (null != fieldPermSet && !fieldPermSet.isEmpty()) {
				int fieldPermSetIndex = 0;
				// Field items are checked for app and entity only; the field name and control mode
				// are not validated here.
				for (final FieldPerm fieldPerm : fieldPermSet) {
					final String appId = fieldPerm.getAppId();
					if (StringUtils.isEmpty(appId)) {
						msg.append("fieldPermSet[").append(fieldPermSetIndex).append("].").append("appId is empty;");
						throw new RuntimeException(msg.toString());
					}
					if (!appIdSet.contains(appId)) {
						msg.append("fieldPermSet[").append(fieldPermSetIndex).append("].").append("appId[")
								.append(appId).append("] is not exists;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					final String entityNumber = fieldPerm.getEntityNumber();
					if (StringUtils.isEmpty(entityNumber)) {
						msg.append("fieldPermSet[").append(fieldPermSetIndex).append("].")
								.append("entityNumber is empty;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					if (!entNumSet.contains(entityNumber)) {
						msg.append("fieldPermSet[").append(fieldPermSetIndex).append("].").append("entityNumber[")
								.append(entityNumber).append("] is not exists;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					++fieldPermSetIndex;
				}
			}
		}
		if (changeRangeSet.contains(ComRoleContentEnum.NEWDR.getType())) {
			final Set<NewDrPerm> newDrPermSet = comRole.getNewDrPermSet();
			if (null != newDrPermSet && !newDrPermSet.isEmpty()) {
				int newDrPermIndex = 0;
				for (final NewDrPerm newDrPerm : newDrPermSet) {
					final String appId = newDrPerm.getAppId();
					if (StringUtils.isEmpty(appId)) {
						msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("appId is empty;");
						throw new RuntimeException(msg.toString());
					}
					if (!appIdSet.contains(appId)) {
						msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("appId[").append(appId)
								.append("] is not exists;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					final String entityNumber = newDrPerm.getEntityNumber();
					if (StringUtils.isEmpty(entityNumber)) {
						msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("entityNumber is empty;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					if (!entNumSet.contains(entityNumber)) {
						msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("entityNumber[")
								.append(entityNumber).append("] is not exists;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					final String permItemId = newDrPerm.getPermItemId();
					if (StringUtils.isEmpty(permItemId)) {
						msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("permItemId is empty;");
						throw new RuntimeException(msg.toString());
					}
					if (!permItemIdSet.contains(permItemId)) {
						msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("permItemId[")
								.append(permItemId).append("] is not exists;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					// Data rules need a non-zero rule id that appears in allDrDetailFidSet;
					// property rules below are checked on this rule id alone.
					final Long dataRuleId = newDrPerm.getDataRuleId();
					if (null == dataRuleId || 0L == dataRuleId) {
						msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("dataRuleId is empty;");
						throw new RuntimeException(msg.toString());
					}
					if (!allDrDetailFidSet.contains(dataRuleId)) {
						msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("dataRuleId[")
								.append(dataRuleId).append("] is not exists;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					++newDrPermIndex;
				}
			}
			final Set<NewDrPrPerm> newDrPrPermSet = comRole.getNewDrPrPermSet();
			if (null != newDrPrPermSet && !newDrPrPermSet.isEmpty()) {
				int newDrPrPermIndex = 0;
				for (final NewDrPrPerm newDrPrPerm : newDrPrPermSet) {
					final Long dataRuleId = newDrPrPerm.getDataRuleId();
					if (null == dataRuleId || 0L == dataRuleId) {
						msg.append("newDrPrPermSet[").append(newDrPrPermIndex).append("].").append("dataRuleId is empty;");
						throw new RuntimeException(msg.toString());
					}
					if (!allDrDetailFidSet.contains(dataRuleId)) {
						msg.append("newDrPrPermSet[").append(newDrPrPermIndex).append("].").append("dataRuleId[")
								.append(dataRuleId).append("] is not exists;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					++newDrPrPermIndex;
				}
			}
		}
		final String useScope = comRole.getUseScope();
		if (StringUtils.isNotEmpty(useScope)) {
			// Only "0", "1" and "2" are accepted, and "1" additionally requires the request to
			// carry at least one admin group for the role.
			if (!"0".equals(useScope) && !"1".equals(useScope) && !"2".equals(useScope)) {
				msg.append("useScope[").append(useScope).append("].").append("invalid;");
				throw new RuntimeException(msg.toString());
			}
			final Set<ComRoleAdminGrp> comRoleAdminGrpSet = comRole.getComRoleAdminGrpSet();
			if ("1".equals(useScope) && (null == comRoleAdminGrpSet || comRoleAdminGrpSet.isEmpty())) {
				msg.append(ResManager.loadKDString("“公开状态”为“分配”时，需维护“公开范围”。", "ComRoleService_5", "bos-mservice-permission",
						new Object[0]));
				throw new RuntimeException(msg.toString());
			}
		}
		if (changeRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType())) {
			final Set<ComRoleAdminGrp> comRoleAdminGrpSet = comRole.getComRoleAdminGrpSet();
			if (null != comRoleAdminGrpSet && !comRoleAdminGrpSet.isEmpty()) {
				// When the request sets admin groups but no useScope, the stored role's useScope
				// must be "1"; a new role has no stored entry, so cr is null and the check passes.
				if (StringUtils.isEmpty(useScope)) {
					final ComRole cr = comRoleBaseMap.get(id);
					if (null != cr && !"1".equals(cr.getUseScope())) {
						msg.append(ResManager.loadKDString("“公开状态”为“分配”时，才需要维护“公开范围”。", "ComRoleService_6",
								"bos-mservice-permission", new Object[0]));
						throw new RuntimeException(msg.toString());
					}
				}
				int comRoleAdminGrpIndex = 0;
				for (final ComRoleAdminGrp adminGrp : comRoleAdminGrpSet) {
					final String adminGroupId = adminGrp.getAdminGroupId();
					if (StringUtils.isEmpty(adminGroupId)) {
						msg.append("comRoleAdminGrpSet[").append(comRoleAdminGrpIndex).append("].")
								.append("dataRuleId is empty;");
						throw new RuntimeException(msg.toString());
					}
					// Admin group ids are parsed with Long.valueOf, so a non-numeric id throws
					// NumberFormatException instead of the built message.
					if (!allAdminGrpIdSet.contains(Long.valueOf(adminGroupId))) {
						msg.append("comRoleAdminGrpSet[").append(comRoleAdminGrpIndex).append("].")
								.append("adminGroupId[").append(adminGroupId).append("] is not exists;");
						ComRoleService.log.error(msg.toString());
						throw new RuntimeException(msg.toString());
					}
					++comRoleAdminGrpIndex;
				}
			}
		}
	}

	/**
	 * The database state is loaded once for the whole batch. All roles must share one dimension
	 * type, and the union of all roles' change ranges decides which areas are loaded.
	 */
	private Map<String, Object> getParaMap(final List<ComRole> comRoleList) {
		final Set<String> dimTypeIdSet = new HashSet<String>(8);
		// New roles contribute whatever empty id they carry to roleIdSet.
		final Set<String> roleIdSet = new HashSet<String>(comRoleList.size());
		for (final ComRole comRole : comRoleList) {
			dimTypeIdSet.add(comRole.getDimTypeId());
			roleIdSet.add(comRole.getId());
		}
		// A null dimension type counts as a value, so mixing a role with no dimension type and one
		// with a type is refused as well.
		if (dimTypeIdSet.size() > 1) {
			throw new RuntimeException(
					ResManager.loadKDString("请保持“权限控制类型”一致。", "ComRoleService_7", "bos-mservice-permission", new Object[0]) + ";");
		}
		// Every area named by any role's change range is loaded, so each role finds its DB maps in
		// paraMap.
		final Set<String> changeRangeSet = new HashSet<String>(8);
		for (final ComRole comRole : comRoleList) {
			changeRangeSet.addAll(comRole.getChangeRangeSet());
		}
		final Map<String, Object> myParaMap = new HashMap<String, Object>(8);
		if (changeRangeSet.contains(ComRoleContentEnum.FUNC.getType())) {
			final Map<String, Object> rolePermMap = PermRoleHelper.queryRolePermMap(roleIdSet);
			myParaMap.put("rolePermMap", rolePermMap);
			final Map<String, Set<PermItem>> funcPermSetDBMap = PermRoleHelper.getFuncPermSetMap(roleIdSet,
					rolePermMap);
			myParaMap.put("funcPermSetDBMap", funcPermSetDBMap);
		}
		if (changeRangeSet.contains(ComRoleContentEnum.FIELD.getType())) {
			final Map<String, Object> roleFieldPermMap = PermRoleHelper.queryRoleFieldPermMap(roleIdSet);
			myParaMap.put("roleFieldPermMap", roleFieldPermMap);
			final Map<String, Set<FieldPerm>> fieldPermSetDBMap = PermRoleHelper.getFieldPermSetMap(roleIdSet,
					roleFieldPermMap);
			myParaMap.put("fieldPermSetDBMap", fieldPermSetDBMap);
		}
		if (changeRangeSet.contains(ComRoleContentEnum.NEWDR.getType())) {
			final Map<String, Object> roleDrMap = PermRoleHelper.queryRoleDrMap(roleIdSet);
			myParaMap.put("roleDrMap", roleDrMap);
			final Map<String, Set<NewDrPerm>> newDrPermSetDBMap = PermRoleHelper.getNewDrPermSetMap(roleIdSet,
					roleDrMap);
			myParaMap.put("newDrPermSetDBMap", newDrPermSetDBMap);
			final Map<String, Object> roleDrPrMap = PermRoleHelper.queryRoleDrPrMap(roleIdSet);
			myParaMap.put("roleDrPrMap", roleDrPrMap);
			final Map<String, Set<NewDrPrPerm>> newDrPrPermSetDBMap = PermRoleHelper.getNewDrPrPermSetMap(roleIdSet,
					roleDrPrMap);
			myParaMap.put("newDrPrPermSetDBMap", newDrPrPermSetDBMap);
		}
		if (changeRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType())) {
			final Map<String, Object> adminGrpMap = PermRoleHelper.queryAdmGrpMap(roleIdSet);
			myParaMap.put("adminGrpMap", adminGrpMap);
			final Map<String, Set<ComRoleAdminGrp>> comRoleAdminGrpSetDBMap = PermRoleHelper
					.getComRoleAdminGrpSetMap(roleIdSet, adminGrpMap);
			myParaMap.put("comRoleAdminGrpSetDBMap", comRoleAdminGrpSetDBMap);
		}
		// comRoleBaseMap is the pre-change snapshot of the roles; besides the system and useScope
		// checks it is passed to sign2PermLog as the before state.
		final Map<String, ComRole> comRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
		myParaMap.put("comRoleBaseMap", comRoleBaseMap);
		// Number and name maps over all roles, used for the uniqueness checks.
		final Map<String, Object> allRoleNumOrNameIdSetMap = PermRoleHelper.getAllRoleNumOrNameIdSetMap();
		myParaMap.put("allRoleNumOrNameIdSetMap", allRoleNumOrNameIdSetMap);
		final List<Long> allUserTypeList = UserServiceHelper.getAllUserType(false);
		final Set<String> allUserTypeSet = allUserTypeList.stream().map(String::valueOf)
				.collect(Collectors.toSet());
		myParaMap.put("allUserTypeSet", allUserTypeSet);
		// A separate local map passes the first role's dimension type to PermItemHelper; one role
		// stands for the batch because all roles were checked to share one type.
		final Map<String, Object> paraMap = new HashMap<String, Object>(8);
		paraMap.put("dimension", comRoleList.get(0).getDimTypeId());
		final List<kd.bos.permission.cache.model.permbase.PermItem> plainPermItemList = PermItemHelper
				.getPlainPermItemList(paraMap);
		final Set<String> appIdSet = new HashSet<String>(32);
		final Set<String> entNumSet = new HashSet<String>(128);
		final Set<String> permItemIdSet = new HashSet<String>(128);
		// App ids, entity numbers and permission item ids are flattened into three independent
		// sets for validation.
		for (final kd.bos.permission.cache.model.permbase.PermItem permItem : plainPermItemList) {
			appIdSet.add(permItem.getAppId());
			entNumSet.add(permItem.getEntityNumber());
			permItemIdSet.add(permItem.getPermItemId());
		}
		myParaMap.put("appIdSet", appIdSet);
		myParaMap.put("entNumSet", entNumSet);
		myParaMap.put("permItemIdSet", permItemIdSet);
		// Data rule detail ids and admin group ids that requests are validated against.
		final Set<Long> allDrDetailFidSet = DrHelper.getAllDrDetailFidSet();
		myParaMap.put("allDrDetailFidSet", allDrDetailFidSet);
		final Set<Long> allAdminGrpIdSet = AdminGroupHelper.getAllAdminGrpIdSet();
		myParaMap.put("allAdminGrpIdSet", allAdminGrpIdSet);
		return myParaMap;
	}

	/**
	 * Runs the same path as add with the Update and PermLog validation groups. The no-id check of
	 * add is not repeated, so wrapPermRoleDyn still creates a new record for any role without an
	 * id that passes validation.
	 */
	public PermResult update(final ComRoleAddOrUpdateReq req) {
		super.checkPerm("perm_role", "4715a0df000000ac", req);
		super.commonValidate(req, Update.class, PermLog.class);
		return this.addOrUpdateComRole(req);
	}

	private PermResult addOrUpdateComRole(final ComRoleAddOrUpdateReq req) {
		// Frame 0 is getStackTrace and frame 1 this method, so frame 2 is the caller: msg starts
		// with add. or update., and the same name appears in the error log.
		final String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		final StringBuilder msg = new StringBuilder();
		msg.append(methodName).append(".");
		final List<ComRole> comRoleList = req.getComRoleList();
		// paraMap is loaded once before the loop and shared by all roles, so its maps carry
		// changes made while processing earlier roles.
		final Map<String, Object> paraMap = this.getParaMap(comRoleList);
		Map<String, Object> DBParamMap = null;
		final int size = comRoleList.size();
		final List<DynamicObject> roleDynList = new ArrayList<DynamicObject>(size);
		// Batch-wide collections: each role's per-table rows and ids are appended here so every
		// table is written once for the whole batch.
		final List<Object[]> t_perm_roleperm_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_rolepermdetial_insertParamList = new ArrayList<Object[]>(8);
		final Set<String> t_perm_rolepermdetial_delEntryIdSet = new HashSet<String>(8);
		final List<Object[]> t_perm_fieldperm_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_rolefieldperm_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_fieldpermdetail_insertParamList = new ArrayList<Object[]>(8);
		final Set<String> t_perm_fieldperm_delFIdSet = new HashSet<String>(8);
		final Set<String> t_perm_rolefieldperm_delFIdSet = new HashSet<String>(8);
		final Set<String> t_perm_fieldpermdetail_delEntryIdSet = new HashSet<String>(8);
		final List<Object[]> t_perm_datarule_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_dataruleL_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_datarule_entry_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_datarule_prop_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_datarules_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_datarulesL_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_datarules_entry_insertParamList = new ArrayList<Object[]>(8);
		final List<Object[]> t_perm_roledatarules_insertParamList = new ArrayList<Object[]>(8);
		final Set<String> t_perm_datarule_entry_delEntryIdSet = new HashSet<String>(8);
		final Set<String> t_perm_datarule_prop_delEntryIdSet = new HashSet<String>(8);
		final List<Object[]> t_perm_admingrouprole_insertParamList = new ArrayList<Object[]>(8);
		final Set<String> t_perm_admingrouprole_delFIdSet = new HashSet<String>(8);
		final Map<String, List<PermItem>> addFunPermMap = new HashMap<String, List<PermItem>>(8);
		final Map<String, List<PermItem>> delFunPermMap = new HashMap<String, List<PermItem>>(8);
		final Map<String, List<FieldPerm>> addFieldPermMap = new HashMap<String, List<FieldPerm>>(8);
		final Map<String, List<FieldPerm>> delFieldPermMap = new HashMap<String, List<FieldPerm>>(8);
		final Map<String, List<NewDrPerm>> addNewDrPermMap = new HashMap<String, List<NewDrPerm>>(8);
		final Map<String, List<NewDrPerm>> delNewDrPermMap = new HashMap<String, List<NewDrPerm>>(8);
		final Map<String, List<NewDrPrPerm>> addNewDrPrPermMap = new HashMap<String, List<NewDrPrPerm>>(8);
		final Map<String, List<NewDrPrPerm>> delNewDrPrPermMap = new HashMap<String, List<NewDrPrPerm>>(8);
		final Map<String, List<ComRoleAdminGrp>> addComRoleAdminGrpMap = new HashMap<String, List<ComRoleAdminGrp>>(8);
		final Map<String, List<ComRoleAdminGrp>> delComRoleAdminGrpMap = new HashMap<String, List<ComRoleAdminGrp>>(8);
		final Set<String> roleIdSet = new HashSet<String>(size);
		final Map<String, Set<String>> newDrChangeAppIdEntNumSetMap = new HashMap<String, Set<String>>(size);
		final Map<String, Set<String>> funcPermChangeAppIdEntNumSetMap = new HashMap<String, Set<String>>(size);
		// Every role is validated and turned into rows before the transaction opens, so a failure
		// in any role aborts the batch before any record is saved; the position prefix is appended
		// to msg for each role.
		for (int i = 0; i < size; ++i) {
			msg.append("comRoleList[").append(i).append("].");
			final ComRole comRole = comRoleList.get(i);
			addOrUpdateComRoleCheck(msg, comRole, paraMap);
			DBParamMap = this.addOrUpdateComRoleWrapDBParam(comRole, paraMap);
			final DynamicObject roleDyn = (DynamicObject) DBParamMap.get("roleDyn");
			roleDynList.add(roleDyn);
			final String roleId = roleDyn.getString("id");
			roleIdSet.add(roleId);
			final Set<String> changeRangeSet = comRole.getChangeRangeSet();
			// Only areas in the role's change range are collected, matching the keys
			// addOrUpdateComRoleWrapDBParam produced; the add and delete lists are kept per role
			// id for the log.
			if (changeRangeSet.contains(ComRoleContentEnum.FUNC.getType())) {
				t_perm_roleperm_insertParamList
						.addAll((List<Object[]>) DBParamMap.get("t_perm_roleperm_insertParamList"));
				t_perm_rolepermdetial_insertParamList.addAll(
						(List<Object[]>) DBParamMap.get("t_perm_rolepermdetial_insertParamList"));
				t_perm_rolepermdetial_delEntryIdSet
						.addAll((Set<String>) DBParamMap.get("t_perm_rolepermdetial_delEntryIdSet"));
				addFunPermMap.put(roleId, (List<PermItem>) DBParamMap.get("addFunPermList"));
				delFunPermMap.put(roleId, (List<PermItem>) DBParamMap.get("delFunPermList"));
				final Set<String> funcPermChangeAppIdEntNumSet = (Set<String>) DBParamMap
						.get("funcPermChangeAppIdEntNumSet");
				funcPermChangeAppIdEntNumSetMap.put(roleId, funcPermChangeAppIdEntNumSet);
			}
			if (changeRangeSet.contains(ComRoleContentEnum.FIELD.getType())) {
				t_perm_fieldperm_insertParamList
						.addAll((List<Object[]>) DBParamMap.get("t_perm_fieldperm_insertParamList"));
				t_perm_rolefieldperm_insertParamList.addAll(
						(List<Object[]>) DBParamMap.get("t_perm_rolefieldperm_insertParamList"));
				t_perm_fieldpermdetail_insertParamList.addAll(
						(List<Object[]>) DBParamMap.get("t_perm_fieldpermdetail_insertParamList"));
				t_perm_fieldperm_delFIdSet
						.addAll((Set<String>) DBParamMap.get("t_perm_fieldperm_delFIdSet"));
				t_perm_rolefieldperm_delFIdSet
						.addAll((Set<String>) DBParamMap.get("t_perm_rolefieldperm_delFIdSet"));
				t_perm_fieldpermdetail_delEntryIdSet.addAll(
						(Set<String>) DBParamMap.get("t_perm_fieldpermdetail_delEntryIdSet"));
				addFieldPermMap.put(roleId, (List<FieldPerm>) DBParamMap.get("addFieldPermList"));
				delFieldPermMap.put(roleId, (List<FieldPerm>) DBParamMap.get("delFieldPermList"));
			}
			if (changeRangeSet.contains(ComRoleContentEnum.NEWDR.getType())) {
				t_perm_datarule_insertParamList
						.addAll((List<Object[]>) DBParamMap.get("t_perm_datarule_insertParamList"));
				t_perm_dataruleL_insertParamList
						.addAll((List<Object[]>) DBParamMap.get("t_perm_dataruleL_insertParamList"));
				t_perm_datarule_entry_insertParamList.addAll(
						(List<Object[]>) DBParamMap.get("t_perm_datarule_entry_insertParamList"));
				t_perm_datarule_prop_insertParamList.addAll(
						(List<Object[]>) DBParamMap.get("t_perm_datarule_prop_insertParamList"));
				t_perm_datarules_insertParamList
						.addAll((List<Object[]>) DBParamMap.get("t_perm_datarules_insertParamList"));
				t_perm_datarulesL_insertParamList
						.addAll((List<Object[]>) DBParamMap.get("t_perm_datarulesL_insertParamList"));
				t_perm_datarules_entry_insertParamList.addAll(
						(List<Object[]>) DBParamMap.get("t_perm_datarules_entry_insertParamList"));
				t_perm_roledatarules_insertParamList.addAll(
						(List<Object[]>) DBParamMap.get("t_perm_roledatarules_insertParamList"));
				t_perm_datarule_entry_delEntryIdSet.addAll(
						(Set<String>) DBParamMap.get("t_perm_datarule_entry_delEntryIdSet"));
				t_perm_datarule_prop_delEntryIdSet.addAll(
						(Set<String>) DBParamMap.get("t_perm_datarule_prop_delEntryIdSet"));
				addNewDrPermMap.put(roleId, (List<NewDrPerm>) DBParamMap.get("addNewDrPermList"));
				delNewDrPermMap.put(roleId, (List<NewDrPerm>) DBParamMap.get("delNewDrPermList"));
				addNewDrPrPermMap.put(roleId, (List<NewDrPrPerm>) DBParamMap.get("addNewDrPrPermList"));
				delNewDrPrPermMap.put(roleId, (List<NewDrPrPerm>) DBParamMap.get("delNewDrPrPermList"));
				final Set<String> newDrChangeAppIdEntNumSet = (Set<String>) DBParamMap
						.get("newDrChangeAppIdEntNumSet");
				newDrChangeAppIdEntNumSetMap.put(roleId, newDrChangeAppIdEntNumSet);
			}
			if (changeRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType())) {
				t_perm_admingrouprole_insertParamList.addAll(
						(List<Object[]>) DBParamMap.get("t_perm_admingrouprole_insertParamList"));
				t_perm_admingrouprole_delFIdSet
						.addAll((Set<String>) DBParamMap.get("t_perm_admingrouprole_delFIdSet"));
				addComRoleAdminGrpMap.put(roleId,
						(List<ComRoleAdminGrp>) DBParamMap.get("addComRoleAdminGrpList"));
				delComRoleAdminGrpMap.put(roleId,
						(List<ComRoleAdminGrp>) DBParamMap.get("delComRoleAdminGrpList"));
			}
		}
		// All writes share one transaction in a fixed order: role records first, then function,
		// field, data rule and admin group rows, then the cache clear. Any exception marks the
		// transaction for rollback, is logged and is rethrown as KDBizException carrying the
		// original message. The writers are called even when their lists are empty.
		try (final TXHandle txHandle = TX.required()) {
			try {
				if (null != roleDynList && !roleDynList.isEmpty()) {
					SaveServiceHelper.save(roleDynList.toArray(new DynamicObject[0]));
				}
				PermRoleHelper.funcPerm2DB(t_perm_roleperm_insertParamList, t_perm_rolepermdetial_insertParamList,
						t_perm_rolepermdetial_delEntryIdSet);
				PermRoleHelper.fieldPerm2DB(t_perm_fieldperm_insertParamList, t_perm_rolefieldperm_insertParamList,
						t_perm_fieldpermdetail_insertParamList, t_perm_fieldperm_delFIdSet,
						t_perm_rolefieldperm_delFIdSet, t_perm_fieldpermdetail_delEntryIdSet);
				PermRoleHelper.DR2DB(t_perm_datarule_insertParamList, t_perm_dataruleL_insertParamList,
						t_perm_datarule_entry_insertParamList, t_perm_datarule_prop_insertParamList,
						t_perm_datarules_insertParamList, t_perm_datarulesL_insertParamList,
						t_perm_datarules_entry_insertParamList, t_perm_roledatarules_insertParamList,
						t_perm_datarule_entry_delEntryIdSet, t_perm_datarule_prop_delEntryIdSet);
				PermRoleHelper.adminGrp2DB(t_perm_admingrouprole_insertParamList, t_perm_admingrouprole_delFIdSet);
				// The cache clear sits inside the try, so an exception from it also rolls back the
				// writes above.
				CacheMrg.clearAllCache();
			} catch (Exception e) {
				txHandle.markRollback();
				ComRoleService.log.error("ComRoleService.{} error", methodName, e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
			}
		}
		// Everything from here runs after the transaction block, so a failure here cannot roll the
		// writes back; the users currently holding the roles drive license assignment, cache
		// clearing and the log.
		final Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
		this.toLic(roleIdSet, funcPermChangeAppIdEntNumSetMap, roleUserIdSetMap);
		clearDomainCache(roleIdSet, newDrChangeAppIdEntNumSetMap, roleUserIdSetMap);
		final Map<String, Object> sign2PermLogParaMap = new HashMap<String, Object>(8);
		sign2PermLogParaMap.put("permLogReq", req.getPermLogReq());
		sign2PermLogParaMap.put("roleIdSet", roleIdSet);
		sign2PermLogParaMap.put("addFunPermMap", addFunPermMap);
		sign2PermLogParaMap.put("delFunPermMap", delFunPermMap);
		sign2PermLogParaMap.put("addFieldPermMap", addFieldPermMap);
		sign2PermLogParaMap.put("delFieldPermMap", delFieldPermMap);
		sign2PermLogParaMap.put("addNewDrPermMap", addNewDrPermMap);
		sign2PermLogParaMap.put("delNewDrPermMap", delNewDrPermMap);
		sign2PermLogParaMap.put("addNewDrPrPermMap", addNewDrPrPermMap);
		sign2PermLogParaMap.put("delNewDrPrPermMap", delNewDrPrPermMap);
		sign2PermLogParaMap.put("addComRoleAdminGrpMap", addComRoleAdminGrpMap);
		sign2PermLogParaMap.put("delComRoleAdminGrpMap", delComRoleAdminGrpMap);
		// dealChild true makes sign2PermLog copy the per-role add and delete lists into the log.
		sign2PermLogParaMap.put("dealChild", Boolean.valueOf(true));
		sign2PermLogParaMap.put("comRoleBaseMap", paraMap.get("comRoleBaseMap"));
		this.sign2PermLog(sign2PermLogParaMap, roleUserIdSetMap);
		// The returned set holds the ids of all saved roles, including those generated for new
		// roles.
		return PermResult.ok(roleIdSet);
	}

	/**
	 * Assigns licenses for newly added function permissions to users holding the role. Roles
	 * without users or without additions are skipped; the rest group appId|entNum pairs by app, so
	 * app1|e1, app1|e2 and app2|e3 become app1 to [e1, e2] and app2 to [e3], and
	 * LicenseServiceHelper is called once for that role. Splitting with a limit of 2 keeps any |
	 * inside the entity number.
	 */
	private void toLic(final Set<String> roleIdSet, final Map<String, Set<String>> funcPermChangeAppIdEntNumSetMap,
			final Map<String, Set<Long>> roleUserIdSetMap) {
		for (final String roleId : roleIdSet) {
			final Set<Long> userIdSet = roleUserIdSetMap.get(roleId);
			if (null != userIdSet && !userIdSet.isEmpty()) {
				final Set<String> funcPermChangeAppIdEntNumSet = funcPermChangeAppIdEntNumSetMap.get(roleId);
				if (null == funcPermChangeAppIdEntNumSet || funcPermChangeAppIdEntNumSet.isEmpty()) {
					continue;
				}
				final Map<String, List<String>> appIdEntNumMap = new HashMap<String, List<String>>(
						funcPermChangeAppIdEntNumSet.size());
				for (final String appIdEntNum : funcPermChangeAppIdEntNumSet) {
					String[] split = appIdEntNum.split("\\|", 2);
					final String appId = split[0];
					final String entNum = split[1];
					appIdEntNumMap.computeIfAbsent(appId, k -> new ArrayList<>()).add(entNum);
				}
				LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<Long>(userIdSet), appIdEntNumMap);
			}
		}
	}

	/**
	 * Writes one permission log entry per role in a single BDLogHelper call. Each entry carries
	 * request metadata and a compressed JSON diff holding the base info before and after, the
	 * added and removed items and the affected user ids. Any exception is logged and swallowed, so
	 * a failed log never fails the operation that called it.
	 */
	private void sign2PermLog(final Map<String, Object> sign2PermLogParaMap,
			final Map<String, Set<Long>> roleUserIdSetMap) {
		final Set<String> roleIdSet = (Set<String>) sign2PermLogParaMap.get("roleIdSet");
		try {
			final PermLogReq permLogReq = (PermLogReq) sign2PermLogParaMap.get("permLogReq");
			if (null == roleIdSet || roleIdSet.isEmpty()) {
				return;
			}
			final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(roleIdSet.size());
			final Boolean dealChild = (Boolean) sign2PermLogParaMap.get("dealChild");
			final Map<String, ComRole> comRoleBaseMap = (Map<String, ComRole>) sign2PermLogParaMap.get("comRoleBaseMap");
			// The after-state is loaded fresh here, while the before-state comes from the snapshot
			// the caller took before writing.
			final Map<String, ComRole> afterComRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
			ObjectMapper objectMapper = null;
			for (final String roleId : roleIdSet) {
				// permLogReq.check(false) runs for every role; an exception from it lands in the
				// catch below and no entry is written for any role.
				permLogReq.check(false);
				final Map<String, Object> diffMap = new HashMap<String, Object>(4);
				diffMap.put("langStr", RequestContext.get().getLang().name());
				diffMap.put("baseInfoDB_pre", comRoleBaseMap.get(roleId));
				diffMap.put("baseInfoDB_after", afterComRoleBaseMap.get(roleId));
				// Delete and enable-change calls pass false, so their records carry no child
				// lists: those, and the areas an update leaves out, go to the log as empty lists.
				if (dealChild) {
					final Map<String, List<PermItem>> addFunPermMap = (Map<String, List<PermItem>>) sign2PermLogParaMap
							.get("addFunPermMap");
					final Map<String, List<PermItem>> delFunPermMap = (Map<String, List<PermItem>>) sign2PermLogParaMap
							.get("delFunPermMap");
					final Map<String, List<FieldPerm>> addFieldPermMap = (Map<String, List<FieldPerm>>) sign2PermLogParaMap
							.get("addFieldPermMap");
					final Map<String, List<FieldPerm>> delFieldPermMap = (Map<String, List<FieldPerm>>) sign2PermLogParaMap
							.get("delFieldPermMap");
					final Map<String, List<NewDrPerm>> addNewDrPermMap = (Map<String, List<NewDrPerm>>) sign2PermLogParaMap
							.get("addNewDrPermMap");
					final Map<String, List<NewDrPerm>> delNewDrPermMap = (Map<String, List<NewDrPerm>>) sign2PermLogParaMap
							.get("delNewDrPermMap");
					final Map<String, List<NewDrPrPerm>> addNewDrPrPermMap = (Map<String, List<NewDrPrPerm>>) sign2PermLogParaMap
							.get("addNewDrPrPermMap");
					final Map<String, List<NewDrPrPerm>> delNewDrPrPermMap = (Map<String, List<NewDrPrPerm>>) sign2PermLogParaMap
							.get("delNewDrPrPermMap");
					final Map<String, List<ComRoleAdminGrp>> addComRoleAdminGrpMap = (Map<String, List<ComRoleAdminGrp>>) sign2PermLogParaMap
							.get("addComRoleAdminGrpMap");
					final Map<String, List<ComRoleAdminGrp>> delComRoleAdminGrpMap = (Map<String, List<ComRoleAdminGrp>>) sign2PermLogParaMap
							.get("delComRoleAdminGrpMap");
					diffMap.put("delPermItem", delFunPermMap.get(roleId));
					diffMap.put("addPermItem", addFunPermMap.get(roleId));
					diffMap.put("delFieldPerm", delFieldPermMap.get(roleId));
					diffMap.put("addFieldPerm", addFieldPermMap.get(roleId));
					setDrDiff(diffMap, addNewDrPermMap.get(roleId), delNewDrPermMap.get(roleId));
					setDrPrDiff(diffMap, addNewDrPrPermMap.get(roleId), delNewDrPrPermMap.get(roleId));
					diffMap.put("delComRoleAdminGrp", delComRoleAdminGrpMap.get(roleId));
					diffMap.put("addComRoleAdminGrp", addComRoleAdminGrpMap.get(roleId));
				}
				// Every diff key is present in the JSON: keys not set above become empty lists.
				for (final String key : new String[] { "delPermItem", "addPermItem", "delFieldPerm", "addFieldPerm",
						"delNewDrPerm", "addNewDrPerm", "updateNewDrPerm", "delNewDrPrPerm", "addNewDrPrPerm",
						"updateNewDrPrPerm", "delComRoleAdminGrp", "addComRoleAdminGrp" }) {
					diffMap.putIfAbsent(key, Collections.emptyList());
				}
				final Set<Long> value = roleUserIdSetMap.get(roleId);
				// User ids are stored as strings; a role with no users gets an empty set.
				final Set<String> roleUserIdSet = (null == value || value.isEmpty()) ? new HashSet<String>(1)
						: value.stream().map(String::valueOf).collect(Collectors.toSet());
				diffMap.put("influenUserIdSet", roleUserIdSet);
				final String formNum = permLogReq.getFormIdentity();
				// The log's app and cloud come from the form identity in the request.
				final String appId = BizAppServiceHelp.getAppIdByFormNum(formNum);
				final String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
				final Map<String, Object> map = new HashMap<String, Object>(20);
				// The log number is the caller's own when getPermNumberSelfGen is true, otherwise
				// one generated by PermLogUtil.
				map.put("number",
						permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
				map.put("busi_from", permLogReq.getBusiFrom());
				map.put("busi_type", permLogReq.getBusiType());
				map.put("cloud_id", cloudId);
				map.put("app_id", appId);
				map.put("form_identity", formNum);
				map.put("op", permLogReq.getOp());
				map.put("opbtn", permLogReq.getOpbtn());
				map.put("interface_method", permLogReq.getInterfaceMethod());
				map.put("op_item_id", permLogReq.getOpItemId());
				map.put("op_item_number", permLogReq.getOpItemNumber());
				map.put("op_item_name", permLogReq.getOpItemName());
				objectMapper = new ObjectMapper();
				// The diff map is serialized with Jackson and compressed with StrUtil.compress
				// before being stored.
				map.put("diff_content", StrUtil.compress(objectMapper.writeValueAsString(diffMap)));
				map.put("oper_id", RequestContext.get().getCurrUserId());
				map.put("oper_org_id", RequestContext.get().getOrgId());
				map.put("oper_time", permLogReq.getOperTime());
				map.put("client_type", permLogReq.getClientType());
				map.put("client_ip", permLogReq.getClientIp());
				map.put("client_name", permLogReq.getClientType());
				list.add(map);
			}
			final BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			ComRoleService.log.error("ComRoleService.sign2PermLog error, roleIdSet:{}", roleIdSet, e);
		}
	}

	/**
	 * Turns property-rule adds and removes into log lists. A removal and an addition on the same
	 * app, entity, property key and property entity number become one update: the added item is
	 * kept with dataRuleName set to the old rule id. Unpaired removals get rule id 0 and the old
	 * id as name; unpaired additions get name "0". Removing rule 5 and adding rule 7 on one
	 * property gives an update with id 7 and name "5". The setters change the item objects
	 * themselves.
	 */
	private void setDrPrDiff(final Map<String, Object> diffMap, final List<NewDrPrPerm> addList_,
			final List<NewDrPrPerm> delList_) {
		// CopyOnWriteArrayList lets the loop below remove from both lists while streaming: the
		// outer stream walks a snapshot of the removals, while each inner stream sees the
		// additions still left, so an addition is paired at most once and the first match wins.
		CopyOnWriteArrayList<NewDrPrPerm> delList = new CopyOnWriteArrayList<>(
				null == delList_ ? Collections.<NewDrPrPerm>emptyList() : delList_);
		CopyOnWriteArrayList<NewDrPrPerm> addList = new CopyOnWriteArrayList<>(
				null == addList_ ? Collections.<NewDrPrPerm>emptyList() : addList_);
		final List<NewDrPrPerm> updateList = new ArrayList<NewDrPrPerm>(8);
		delList.stream().forEach(x -> {
			final Optional<NewDrPrPerm> first = addList.stream()
					.filter(y -> y.getAppId().equals(x.getAppId()) && y.getEntityNumber().equals(x.getEntityNumber())
							&& y.getPropKey().equals(x.getPropKey()) && y.getPropEntNum().equals(x.getPropEntNum()))
					.findFirst();
			if (first.isPresent()) {
				final NewDrPrPerm ldrp = first.get();
				ldrp.setDataRuleName(String.valueOf(x.getDataRuleId()));
				updateList.add(ldrp);
				delList.remove(x);
				addList.remove(ldrp);
			}
		});
		delList.stream().forEach(ldrp -> {
			final Long dataRuleId = ldrp.getDataRuleId();
			ldrp.setDataRuleId(0L);
			ldrp.setDataRuleName(String.valueOf(dataRuleId));
		});
		addList.stream().forEach(ldrp -> ldrp.setDataRuleName("0"));
		diffMap.put("delNewDrPrPerm", delList);
		diffMap.put("addNewDrPrPerm", addList);
		diffMap.put("updateNewDrPrPerm", updateList);
	}

	/**
	 * Same pairing as setDrPrDiff for data rules, matching on app, entity and permission item id,
	 * with the same id and name conventions.
	 */
	private void setDrDiff(final Map<String, Object> diffMap, final List<NewDrPerm> addList_,
			final List<NewDrPerm> delList_) {
		CopyOnWriteArrayList<NewDrPerm> delList = new CopyOnWriteArrayList<>(
				null == delList_ ? Collections.<NewDrPerm>emptyList() : delList_);
		CopyOnWriteArrayList<NewDrPerm> addList = new CopyOnWriteArrayList<>(
				null == addList_ ? Collections.<NewDrPerm>emptyList() : addList_);
		final List<NewDrPerm> updateList = new ArrayList<NewDrPerm>(8);
		delList.stream().forEach(x -> {
			final Optional<NewDrPerm> first = addList.stream()
					.filter(y -> y.getAppId().equals(x.getAppId()) && y.getEntityNumber().equals(x.getEntityNumber())
							&& y.getPermItemId().equals(x.getPermItemId()))
					.findFirst();
			if (first.isPresent()) {
				final NewDrPerm ldr = first.get();
				ldr.setDataRuleName(String.valueOf(x.getDataRuleId()));
				updateList.add(ldr);
				delList.remove(x);
				addList.remove(ldr);
			}
		});
		delList.stream().forEach(ldr -> {
			final Long dataRuleId = ldr.getDataRuleId();
			ldr.setDataRuleId(0L);
			ldr.setDataRuleName(String.valueOf(dataRuleId));
		});
		addList.stream().forEach(ldr -> ldr.setDataRuleName("0"));
		diffMap.put("delNewDrPerm", delList);
		diffMap.put("addNewDrPerm", addList);
		diffMap.put("updateNewDrPerm", updateList);
	}

	/**
	 * Clears cached form rights for users of the changed roles, only when authority change notice
	 * is enabled. Per role with users, data-rule changes become one-entry maps such as app1 to e1
	 * for cancelShowFormDataRights on that role's users; then cancelShowFormRights runs once for
	 * the union of all roles' users, whatever area changed. Failures of either call are logged and
	 * ignored.
	 */
	private static void clearDomainCache(final Set<String> roleIdSet,
			final Map<String, Set<String>> newDrChangeAppIdEntNumSetMap, final Map<String, Set<Long>> roleUserIdSetMap) {
		if (!PermCommonUtil.isEnableAuthorityChangeNotice()) {
			return;
		}
		final Set<Long> allInfluUserIdSet = new HashSet<Long>(8);
		for (final String roleId : roleIdSet) {
			final Set<Long> userIdSet = roleUserIdSetMap.get(roleId);
			if (null != userIdSet && !userIdSet.isEmpty()) {
				allInfluUserIdSet.addAll(userIdSet);
				final Set<String> newDrChangeAppIdEntNumSet = newDrChangeAppIdEntNumSetMap.get(roleId);
				if (null == newDrChangeAppIdEntNumSet || newDrChangeAppIdEntNumSet.isEmpty()) {
					continue;
				}
				final List<Map<String, String>> collect = newDrChangeAppIdEntNumSet.stream().map(x -> {
					final String[] split = x.split("\\|", 2);
					final Map<String, String> map = new HashMap<String, String>(2);
					map.put(split[0], split[1]);
					return map;
				}).collect(Collectors.toList());
				try {
					FormConfigFactory.cancelShowFormDataRights(new ArrayList<>(userIdSet), collect);
					ComRoleService.log.info(
							"[clearDynamicCache]\u901a\u7528\u89d2\u8272\u65b0\u6570\u636e\u89c4\u5219\u53d8\u52a8\u6e05\u9664\u9886\u57df\u7f13\u5b58");
				} catch (Exception e) {
					ComRoleService.log.info("[clearDynamicCache]\u8c03\u7528cancelShowFormDataRights\u5f02\u5e38", e);
				}
			}
		}
		try {
			if (!CollectionUtils.isEmpty(allInfluUserIdSet)) {
				FormConfigFactory.cancelShowFormRights(new ArrayList<>(allInfluUserIdSet));
				ComRoleService.log.info(
						"[clearDynamicCache]\u901a\u7528\u89d2\u8272\u529f\u80fd\u6743\u9650\u53d8\u52a8\u6e05\u9664\u9886\u57df\u7f13\u5b58");
			}
		} catch (Exception e) {
			ComRoleService.log.error("[cancelShowFormRights]", e);
		}
	}

	/**
	 * Runs each check over all roles before the next and throws at the first problem: system role,
	 * enabled role, use by business roles, assignment to users, assignment to user groups,
	 * configured admin-group scope, then the administrator's right to modify.
	 */
	private static void delComRoleCheck(final StringBuilder msg, final Set<String> roleIdSet) {
		final Map<String, ComRole> comRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
		for (final Map.Entry<String, ComRole> comRoleBase : comRoleBaseMap.entrySet()) {
			final ComRole value = comRoleBase.getValue();
			final Boolean system = value.isSystem();
			if (system) {
				msg.append("roleId[").append(comRoleBase.getKey()).append("].");
				msg.append(ResManager.loadKDString("预置的“通用角色”不允许删除。", "ComRoleService_8", "bos-mservice-permission", new Object[0]))
						.append(";");
				throw new RuntimeException(msg.toString());
			}
			// A null enable flag counts as disabled and passes.
			final Boolean enable = value.isEnable();
			if (null != enable && enable) {
				msg.append("roleId[").append(comRoleBase.getKey()).append("].");
				msg.append(ResManager.loadKDString("删除失败，“启用”状态的通用角色不允许删除。", "ComRoleService_9", "bos-mservice-permission",
						new Object[0])).append(";");
				throw new RuntimeException(msg.toString());
			}
		}
		final Map<String, Set<String>> comRoleIdBizRoleNumMap = PermBusiRoleHelper.getComRoleIdBizRoleNumMap(roleIdSet);
		for (final Map.Entry<String, Set<String>> map : comRoleIdBizRoleNumMap.entrySet()) {
			final Set<String> value = map.getValue();
			if (null != value && !value.isEmpty()) {
				msg.append("roleId[").append(map.getKey()).append("].");
				// The set's toString with brackets removed lists the codes, so [B1, B2] becomes
				// B1, B2.
				msg.append(ResManager.loadKDString("存在引用不能被删除。该通用角色被业务角色（编码：%s）所引用。", "ComRoleService_10",
						"bos-mservice-permission",
						new Object[] { value.toString().replaceAll("\\[", "").replaceAll("\\]", "") }))
						.append(";");
				throw new RuntimeException(msg.toString());
			}
		}
		final Map<String, Set<String>> comRoleIdAssignedUTrueNameMap = PermRoleHelper
				.getComRoleIdAssignedUTrueNameMap(roleIdSet);
		for (final Map.Entry<String, Set<String>> map : comRoleIdAssignedUTrueNameMap.entrySet()) {
			final Set<String> value = map.getValue();
			if (null != value && !value.isEmpty()) {
				final String key = map.getKey();
				// With more than 3 users, the first 3 in the set's iteration order are joined by
				// commas and the total is shown, so 5 users give three names and 5; with 1 to 3
				// all names are listed.
				if (value.size() > 3) {
					final int count = value.size();
					final Iterator<String> iterator = value.iterator();
					final StringBuilder names = new StringBuilder();
					for (int i = 0; i < 3; ++i) {
						names.append(iterator.next());
						if (i != 2) {
							names.append(',');
						}
					}
					msg.append("roleId[").append(key).append("].");
					msg.append(String.format(ResManager.loadKDString(
							"存在引用不能被删除。该通用角色已分配给“%1$s”等%2$s个用户。", "ComRoleService_11",
							"bos-mservice-permission", new Object[0]), names.toString(), count))
							.append(";");
					throw new RuntimeException(msg.toString());
				}
				msg.append("roleId[").append(key).append("].");
				msg.append(String.format(
						ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给用户:“%s”。", "ComRoleService_12",
								"bos-mservice-permission", new Object[0]),
						value.toString().replaceAll("\\[", "").replaceAll("\\]", "")))
						.append(";");
				throw new RuntimeException(msg.toString());
			}
		}
		final Map<String, Set<String>> comRoleIdAssignedUgNameMap = PermRoleHelper
				.getComRoleIdAssignedUgNameMap(roleIdSet);
		for (final Map.Entry<String, Set<String>> map : comRoleIdAssignedUgNameMap.entrySet()) {
			final Set<String> value = map.getValue();
			if (null != value && !value.isEmpty()) {
				final String key = map.getKey();
				// User groups are reported the same way as users, with the same three-name
				// cut-off.
				if (value.size() > 3) {
					final int count = value.size();
					final Iterator<String> iterator = value.iterator();
					final StringBuilder names = new StringBuilder();
					for (int i = 0; i < 3; ++i) {
						names.append(iterator.next());
						if (i != 2) {
							names.append(',');
						}
					}
					msg.append("roleId[").append(key).append("].");
					msg.append(String.format(ResManager.loadKDString(
							"存在引用不能被删除。该通用角色已分配给“%1$s”等%2$s个用户组。", "ComRoleService_13",
							"bos-mservice-permission", new Object[0]), names.toString(), count))
							.append(";");
					throw new RuntimeException(msg.toString());
				}
				msg.append("roleId[").append(key).append("].");
				msg.append(String.format(
						ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给用户组:“%s”。", "ComRoleService_14",
								"bos-mservice-permission", new Object[0]),
						value.toString().replaceAll("\\[", "").replaceAll("\\]", "")))
						.append(";");
				throw new RuntimeException(msg.toString());
			}
		}
		final Map<String, Object> admGrpMap = PermRoleHelper.queryAdmGrpMap(roleIdSet);
		// A role with any admin group in its scope cannot be deleted until that scope is cleared.
		final Map<String, Set<String>> roleIdAdminGrpMap = (Map<String, Set<String>>) admGrpMap.get("roleIdAdminGrpMap");
		for (final Map.Entry<String, Set<String>> roleIdAdminGrp : roleIdAdminGrpMap.entrySet()) {
			final Set<String> value = roleIdAdminGrp.getValue();
			if (null != value && !value.isEmpty()) {
				msg.append("roleId[").append(roleIdAdminGrp.getKey()).append("].");
				msg.append(ResManager.loadKDString("该通用角色已经配置“公开范围”。", "ComRoleService_15", "bos-mservice-permission",
						new Object[0])).append(";");
				throw new RuntimeException(msg.toString());
			}
		}
		checkCanModifyRole(new ArrayList<String>(roleIdSet));
	}

	/**
	 * Asks AdminGroupService which roles the current user may modify; any entry whose value is not
	 * Boolean.TRUE, including null, throws with that role id.
	 */
	private static void checkCanModifyRole(final List<String> roleIdList) {
		final Map<String, Boolean> canModifyMap = AdminGroupService
				.canModifyRole(RequestContext.get().getCurrUserId(), roleIdList);
		for (final Map.Entry<String, Boolean> entry : canModifyMap.entrySet()) {
			final String comRoleId = entry.getKey();
			final Boolean canModify = entry.getValue();
			if (!Boolean.TRUE.equals(canModify)) {
				final StringBuilder sb = new StringBuilder();
				sb.append("roleId[").append(comRoleId).append("].");
				sb.append(ResManager.loadKDString("当前管理员不允许修改该通用角色。", "ComRoleService_16",
						"bos-mservice-permission", new Object[] { comRoleId })).append(";");
				throw new RuntimeException(sb.toString());
			}
		}
	}

	/**
	 * Deletes roles after delComRoleCheck passes; the before-state is snapshotted before the
	 * deletes so the log can record it.
	 */
	public PermResult del(final ComRoleDelReq req) {
		super.checkPerm("perm_role", "4715e1f1000000ac", req);
		super.commonValidate(req, Default.class, PermLog.class);
		// Frame 2 is the method that called del, so the message and error log name the caller.
		final String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		final StringBuilder msg = new StringBuilder();
		msg.append(methodName).append(".");
		final Set<String> roleIdSet = req.getRoleIdSet();
		delComRoleCheck(msg, roleIdSet);
		final Map<String, ComRole> comRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
		try (final TXHandle txHandle = TX.required()) {
			try {
				// Deletes run in one transaction in dependency order: function records, field
				// records, data permission records, data rules through DrHelper, the role records
				// last, then the cache clear.
				DeleteServiceHelper.delete("perm_roleperm",
						new QFilter[] { new QFilter("roleid", "in", roleIdSet) });
				// del RoleFieldPerm
	   			final DynamicObject[] arrRoleFieldPerm = BusinessDataServiceHelper.load("perm_rolefieldperm", "fieldperm.id",new QFilter[]{new QFilter("role","in",roleIdSet)});
	   			// The fieldperm ids are read through the link rows before those rows are deleted,
	   			// because once the links are gone the ids can no longer be found by role.
	   			List<String> forDelFieldPermId = new ArrayList<String>();
	   			if(null != arrRoleFieldPerm){
		   			for(DynamicObject dObj : arrRoleFieldPerm){
		   				String fieldPermId = dObj.getString("fieldperm.id");
		   				forDelFieldPermId.add(fieldPermId);
		   			}
	   			}
	   			if(forDelFieldPermId != null && forDelFieldPermId.size() > 0){
	   				DeleteServiceHelper.delete("perm_fieldperm",new QFilter[]{new QFilter("id", "in", forDelFieldPermId)});
	   			}
	   			DeleteServiceHelper.delete("perm_rolefieldperm",new QFilter[]{new QFilter("role", "in", roleIdSet)});
				// del RoleDataPerm
	   			final DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", "datapermid.id",new QFilter[]{new QFilter("role","in",roleIdSet)});
	   			// Data permission records are found through their link rows and deleted in the
	   			// same order as field permissions.
	   			List<String> forDelDataPermId = new ArrayList<String>();
	   			if(null != arrRoleDataPerm){
		   			for(DynamicObject dObj : arrRoleDataPerm){
		   				String dataPermId = dObj.getString("datapermid.id");
		   				forDelDataPermId.add(dataPermId);
		   			}
	   			}
	   			if(forDelDataPermId != null && forDelDataPermId.size() > 0){
	   				DeleteServiceHelper.delete("perm_dataperm",new QFilter[]{new QFilter("id", "in", forDelDataPermId)});
	   			}
	   			DeleteServiceHelper.delete("perm_roledataperm",new QFilter[]{new QFilter("role", "in", roleIdSet)});
				DrHelper.delByComRoleIdSet(roleIdSet);
				DeleteServiceHelper.delete("perm_role", new QFilter[] { new QFilter("id", "in", roleIdSet) });
				CacheMrg.clearAllCache();
			} catch (Exception e) {
				txHandle.markRollback();
				ComRoleService.log.error("ComRoleService.{} error", methodName, e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
			}
		}
		// Users are looked up after the deletion; dealChild false means the log carries only base
		// info and empty lists.
		final Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
		final Map<String, Object> sign2PermLogParaMap = new HashMap<String, Object>(8);
		sign2PermLogParaMap.put("permLogReq", req.getPermLogReq());
		sign2PermLogParaMap.put("roleIdSet", roleIdSet);
		sign2PermLogParaMap.put("addFunPermMap", null);
		sign2PermLogParaMap.put("delFunPermMap", null);
		sign2PermLogParaMap.put("addFieldPermMap", null);
		sign2PermLogParaMap.put("delFieldPermMap", null);
		sign2PermLogParaMap.put("addNewDrPermMap", null);
		sign2PermLogParaMap.put("delNewDrPermMap", null);
		sign2PermLogParaMap.put("addNewDrPrPermMap", null);
		sign2PermLogParaMap.put("delNewDrPrPermMap", null);
		sign2PermLogParaMap.put("addComRoleAdminGrpMap", null);
		sign2PermLogParaMap.put("delComRoleAdminGrpMap", null);
		sign2PermLogParaMap.put("dealChild", Boolean.valueOf(false));
		sign2PermLogParaMap.put("comRoleBaseMap", comRoleBaseMap);
		this.sign2PermLog(sign2PermLogParaMap, roleUserIdSetMap);
		return PermResult.ok();
	}

	/**
	 * Enables or disables roles; the permission item checked depends on the requested state, and
	 * the administrator's modify right is checked before the change. The before-state is
	 * snapshotted, the state changed and the cache cleared in one transaction, and the change is
	 * logged like a delete.
	 */
	public PermResult enableChange(final ComRoleEnableChangeReq req) {
		super.checkPerm("perm_role", req.isEnable() ? "4730fc5d000000ac" : "47160c2b000000ac", req);
		super.commonValidate(req, Default.class, PermLog.class);
		final String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		final Set<String> roleIdSet = req.getRoleIdSet();
		checkCanModifyRole(new ArrayList<String>(roleIdSet));
		final Map<String, ComRole> comRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
		try (final TXHandle txHandle = TX.required()) {
			try {
				PermRoleHelper.enableChange(req);
				CacheMrg.clearAllCache();
			} catch (Exception e) {
				txHandle.markRollback();
				ComRoleService.log.error("ComRoleService.{} error", methodName, e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
			}
		}
		final Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
		final Map<String, Object> sign2PermLogParaMap = new HashMap<String, Object>(8);
		sign2PermLogParaMap.put("permLogReq", req.getPermLogReq());
		sign2PermLogParaMap.put("roleIdSet", roleIdSet);
		sign2PermLogParaMap.put("addFunPermMap", null);
		sign2PermLogParaMap.put("delFunPermMap", null);
		sign2PermLogParaMap.put("addFieldPermMap", null);
		sign2PermLogParaMap.put("delFieldPermMap", null);
		sign2PermLogParaMap.put("addNewDrPermMap", null);
		sign2PermLogParaMap.put("delNewDrPermMap", null);
		sign2PermLogParaMap.put("addNewDrPrPermMap", null);
		sign2PermLogParaMap.put("delNewDrPrPermMap", null);
		sign2PermLogParaMap.put("addComRoleAdminGrpMap", null);
		sign2PermLogParaMap.put("delComRoleAdminGrpMap", null);
		sign2PermLogParaMap.put("dealChild", Boolean.valueOf(false));
		sign2PermLogParaMap.put("comRoleBaseMap", comRoleBaseMap);
		this.sign2PermLog(sign2PermLogParaMap, roleUserIdSetMap);
		return PermResult.ok();
	}

	/**
	 * Pages in memory over the full filtered list. pageNo is 1-based: pageNo 3 with pageSize 20
	 * skips 40 rows and returns up to 20, while the total count is the full list size. pageNo 0
	 * gives a negative skip, which Stream.skip rejects with IllegalArgumentException.
	 */
	public GetComRolePageListResp getPageList(final GetComRoleListReq req, final PermPageReq pageReq) {
		super.checkPerm("perm_role", "47150e89000000ac", req);
		super.commonValidate(req, Default.class);
		super.commonValidate(pageReq, Default.class);
		final List<ComRole> list = PermRoleHelper.getList(req);
		final int pageNo = pageReq.getPageNo();
		final int pageSize = pageReq.getPageSize();
		final List<ComRole> pageRows = list.stream().skip((pageNo - 1) * pageSize).limit(pageSize)
				.collect(Collectors.toList());
		final GetComRolePageListResp resp = new GetComRolePageListResp();
		resp.setRows(pageRows);
		resp.setPageNo(pageNo);
		resp.setPageSize(pageSize);
		resp.setTotalCount(list.size());
		return resp;
	}

	/**
	 * Returns the full list without paging, after the same permission check as getPageList.
	 */
	public GetComRoleListResp getList(final GetComRoleListReq req) {
		super.checkPerm("perm_role", "47150e89000000ac", req);
		super.commonValidate(req, Default.class);
		final List<ComRole> list = PermRoleHelper.getList(req);
		final GetComRoleListResp resp = new GetComRoleListResp();
		resp.setList(list);
		return resp;
	}

	/**
	 * Lists the users assigned to a role in the requested dimension type, mapping each assignment
	 * row to a DimUser.
	 */
	public GetComRoleAssignedDimUserResp getAssignedDimUser(final GetComRoleAssignedDimUserReq req) {
		super.checkPerm("perm_role", "80513208000000ac", req);
		super.commonValidate(req, Default.class);
		final List<PermUserRole> list = OrgUserHelper.getByRoleAndDim(req.getRoleId(), null, null, null, req.getDimType());
		final List<DimUser> dimUserList = list.stream().map(x -> {
			final DimUser dimUser = new DimUser();
			dimUser.setDimType(x.getFdimtype());
			dimUser.setDimId(x.getForgid());
			final String fisincludesuborg = x.getFisincludesuborg();
			// Include-sub is false when the stored flag is blank after trimming or "0", true
			// otherwise; so " " and "0" give false and "1" gives true.
			dimUser.setIncludeSub(
					(StringUtils.isEmpty(fisincludesuborg.trim()) || "0".equals(fisincludesuborg)) ? Boolean.FALSE
							: Boolean.TRUE);
			dimUser.setStartTime(x.getFstarttime());
			dimUser.setEndTime(x.getFendtime());
			dimUser.setUserId(x.getFuserid());
			return dimUser;
		}).collect(Collectors.toList());
		final GetComRoleAssignedDimUserResp resp = new GetComRoleAssignedDimUserResp();
		resp.setDimUserList(dimUserList);
		return resp;
	}
}
