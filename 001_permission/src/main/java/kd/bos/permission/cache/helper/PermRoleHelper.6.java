package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.util.StringUtils;

/**
 * Static helpers that turn role permission data into model maps and write permission rows to the
 * basedata route; every SQL here binds values through "?" placeholders.
 */
public class PermRoleHelper {

	// -----QUERY-----

	/**
	 * 获取新视图单据全部角色行级dr权限
	 * 
	 * @param roleIdSet NULLABLE
	 * @param roleDrMap NULLABLE
	 * @return Map<String, Set<NewDrPerm>> drMap
	 */
	public static Map<String, Set<NewDrPerm>> getNewDrPermSetMap(Set<String> roleIdSet,
			Map<String, Object> roleDrMap) {
		// A null or empty role set returns an empty mutable map and never queries, even when
		// roleDrMap is supplied.
		if (null == roleIdSet || roleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// A caller that already holds the data passes roleDrMap to skip the query; the map must
		// carry a "roleAppEntPermItemDrIdMap" entry.
		if (null == roleDrMap) {
			roleDrMap = queryRoleDrMap(roleIdSet);
		}

		// drMap
		Map<String, Set<NewDrPerm>> map = new HashMap<>(roleDrMap.size());
		{
			// roleAppEntPermItemDrIdMap：<String -> Set<dr>> key:roleId
			// dr结构：应用id|实体编码|权限项id|规则id
			Map<String, Set<String>> roleAppEntPermItemDrIdMap =
					(Map<String, Set<String>>)roleDrMap.get("roleAppEntPermItemDrIdMap");
			for (Map.Entry<String, Set<String>> entry : roleAppEntPermItemDrIdMap.entrySet()) {
				String froleid = entry.getKey();
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					NewDrPerm item = null;
					for (String str : value) {
						// String.split drops trailing empty strings, so "app|ent|item|" yields 3
						// parts and is skipped by the length check, while an empty middle field is
						// kept and rejected below.
						String[] split = str.split("\\|");
						if (null == split || 0 == split.length || 4 != split.length) {
							continue;
						}

						// 设计结构:应用id|实体编码|权限项id|规则id
						String dfbizappid = split[0];
						String dfentitynum = split[1];
						String efpermitemid = split[2];
						String ffid = split[3];
						// 创建drpermItem
						if (StringUtils.isNotEmpty(dfbizappid)
								&& StringUtils.isNotEmpty(dfentitynum)
								&& StringUtils.isNotEmpty(efpermitemid)
								&& StringUtils.isNotEmpty(ffid)
								&& !"null".equals(ffid)) {
							item = new NewDrPerm();
							item.setAppId(dfbizappid);
							item.setEntityNumber(dfentitynum);
							item.setPermItemId(efpermitemid);
							item.setDataRuleId(Long.valueOf(ffid));

							// 放入map
							map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * 获取新视图单据全部字段权限
	 * 
	 * @param roleIdSet NULLABLE
	 * @param roleDrPrMap NULLABLE
	 * @return Map<String, Set<NewDrPrPerm>> prMap
	 */
	public static Map<String, Set<NewDrPrPerm>> getNewDrPrPermSetMap(Set<String> roleIdSet,
			Map<String, Object> roleDrPrMap) {
		if (null == roleIdSet || roleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// The supplied or queried map must carry a "roleAppEntPropDrIdMap" entry.
		if (null == roleDrPrMap) {
			roleDrPrMap = queryRoleDrPrMap(roleIdSet);
		}

		// prMap
		Map<String, Set<NewDrPrPerm>> map = new HashMap<>(roleDrPrMap.size());
		{
			// roleAppEntPropDrIdMap：<String -> Set<dr>> key:roleId
			Map<String, Set<String>> roleAppEntPropDrIdMap =
					(Map<String, Set<String>>)roleDrPrMap.get("roleAppEntPropDrIdMap");
			for (Map.Entry<String, Set<String>> entry : roleAppEntPropDrIdMap.entrySet()) {
				String froleid = entry.getKey();
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					NewDrPrPerm item = null;
					for (String str : value) {
						// Records need exactly 5 parts; as above, an empty trailing field shortens
						// the array and the record is dropped.
						String[] split = str.split("\\|");
						if (null == split || 0 == split.length || 5 != split.length) {
							continue;
						}

						// 设计结构:应用id|实体编码|字段key|字段所属实体编码|规则id
						String dfbizappid = split[0];
						String dfentitynum = split[1];
						String efpropkey = split[2];
						String efpropentnum = split[3];
						String ffid = split[4];
						// 创建propItem
						if (StringUtils.isNotEmpty(dfbizappid)
								&& StringUtils.isNotEmpty(dfentitynum)
								&& StringUtils.isNotEmpty(efpropkey)
								&& StringUtils.isNotEmpty(efpropentnum)
								&& StringUtils.isNotEmpty(ffid)
								&& !"null".equals(ffid)) {
							item = new NewDrPrPerm();
							item.setAppId(dfbizappid);
							item.setEntityNumber(dfentitynum);
							item.setPropKey(efpropkey);
							item.setPropEntNum(efpropentnum);
							item.setDataRuleId(Long.valueOf(ffid));
							// 放入map
							map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * 获取管理员组角色
	 * 
	 * @param roleIdSet NULLABLE
	 * @param adminGrpMap NULLABLE
	 * @return Map<String, Set<ComRoleAdminGrp>> grpMap
	 */
	public static Map<String, Set<ComRoleAdminGrp>> getComRoleAdminGrpSetMap(Set<String> roleIdSet,
			Map<String, Object> adminGrpMap) {
		if (null == roleIdSet || roleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// The supplied or queried map must carry a "roleIdAdminGrpMap" entry.
		if (null == adminGrpMap) {
			adminGrpMap = queryAdmGrpMap(roleIdSet);
		}

		// map
		Map<String, Set<ComRoleAdminGrp>> map = new HashMap<>(adminGrpMap.size());
		{
			// roleIdAdminGrpMap：<String -> Set<adminGrpId&isModifiable>> key:roleId
			// adminGrpId&isModifiable 设计结构:dr格式为 adminGrpId|isModifiable
			Map<String, Set<String>> roleIdAdminGrpMap =
					(Map<String, Set<String>>)adminGrpMap.get("roleIdAdminGrpMap");
			for (Map.Entry<String, Set<String>> entry : roleIdAdminGrpMap.entrySet()) {
				String froleid = entry.getKey();// roleId
				Set<String> value = entry.getValue();
				if (null != value && !value.isEmpty()) {
					ComRoleAdminGrp item = null;
					for (String str : value) {
						// 判断adminGrp和isModifiable是否完整
						String[] split = str.split("\\|");
						if (null == split || 0 == split.length || 2 != split.length) {
							continue;
						}
						// 属性完整则转换
						String afadmingroupid = split[0];
						String afismodifiable = split[1];
						if (StringUtils.isNotEmpty(afadmingroupid)
								&& StringUtils.isNotEmpty(afismodifiable)) {
							item = new ComRoleAdminGrp();
							item.setAdminGroupId(afadmingroupid);
							item.setRoleId(froleid);
							// Any non-empty value other than "0" counts as modifiable, e.g. "1"
							// gives true and "0" gives false.
							item.setModifiable(!StringUtils.isEmpty(afismodifiable)
									&& !"0".equals(afismodifiable));

							// 放入map
							map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
						}
					}
				}
			}
		}
		return map;
	}

	// -----SAVE-----

	/**
	 * adminGrp2DB
	 * 
	 * @param t_perm_admingrouprole_insertParamList
	 * @param t_perm_admingrouprole_delFIdSet
	 */
	public static void adminGrp2DB(List<Object[]> t_perm_admingrouprole_insertParamList,
			Set<String> t_perm_admingrouprole_delFIdSet) {

		// t_perm_admingrouprole_insert
		if (null != t_perm_admingrouprole_insertParamList
				&& !t_perm_admingrouprole_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			// Inserts run before deletes, so an fid present in both lists ends up deleted.
			sb.append("insert into t_perm_admingrouprole");
			sb.append(" (fid, fadmingroupid, froleid, fismodifiable)");
			sb.append(" values");
			// Each Object[] in the list must hold 4 values in column order: fid, fadmingroupid,
			// froleid, fismodifiable.
			sb.append("(?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_admingrouprole_insertParamList);

		}

		// t_perm_admingrouprole_delete
		if (null != t_perm_admingrouprole_delFIdSet && !t_perm_admingrouprole_delFIdSet.isEmpty()) {

			// delete
			StringBuilder sb = new StringBuilder();
			// One placeholder per id; the set's toArray order feeds them, which is fine for an IN
			// list.
			sb.append("delete from t_perm_admingrouprole where fid in (")
					.append(buildPlaceholders(t_perm_admingrouprole_delFIdSet.size())).append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_admingrouprole_delFIdSet.toArray());

		}
	}

	/**
	 * DR2DB
	 * 
	 * 涉及表： t_perm_datarule、t_perm_datarule_l、t_perm_datarule_entry、t_perm_datarule_prop、
	 * t_perm_datarules、t_perm_datarules_l、t_perm_datarules_entry、t_perm_roledatarules
	 * 
	 * @param t_perm_datarule_insertParamList
	 * @param t_perm_dataruleL_insertParamList
	 * @param t_perm_datarule_entry_insertParamList
	 * @param t_perm_datarule_prop_insertParamList
	 * @param t_perm_datarules_insertParamList
	 * @param t_perm_datarulesL_insertParamList
	 * @param t_perm_datarules_entry_insertParamList
	 * @param t_perm_roledatarules_insertParamList
	 * @param t_perm_datarule_entry_delEntryIdSet
	 * @param t_perm_datarule_prop_delEntryIdSet
	 */
	public static void DR2DB(List<Object[]> t_perm_datarule_insertParamList,
			List<Object[]> t_perm_dataruleL_insertParamList,
			List<Object[]> t_perm_datarule_entry_insertParamList,
			List<Object[]> t_perm_datarule_prop_insertParamList,
			List<Object[]> t_perm_datarules_insertParamList,
			List<Object[]> t_perm_datarulesL_insertParamList,
			List<Object[]> t_perm_datarules_entry_insertParamList,
			List<Object[]> t_perm_roledatarules_insertParamList,
			Set<String> t_perm_datarule_entry_delEntryIdSet,
			Set<String> t_perm_datarule_prop_delEntryIdSet) {

		// t_perm_datarule_insert
		if (null != t_perm_datarule_insertParamList && !t_perm_datarule_insertParamList.isEmpty()) {

			// insert
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarule (fid, fmasterid, fnumber, fbizappid, fentitynum, ")
					.append("frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, ")
					.append("fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid) values ");
			// 18 placeholders; each parameter row must match this column order exactly, including
			// fapplyscope and fcloudid at the end.
			sb.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_insertParamList);

		}

		// t_perm_datarule_l_insert
		if (null != t_perm_dataruleL_insertParamList && !t_perm_dataruleL_insertParamList.isEmpty()) {

			// insert
			StringBuilder sb = new StringBuilder();
			// Localized rows: fpkid is bound last, after fid, flocaleid, fname and fdescription.
			sb.append("insert into t_perm_datarule_l (fid, flocaleid, fname, fdescription, fpkid) values ");
			sb.append("(?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_dataruleL_insertParamList);

		}

		// t_perm_datarule_entry_insert
		if (null != t_perm_datarule_entry_insertParamList
				&& !t_perm_datarule_entry_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			sb.append(
					"insert into t_perm_datarule_entry (fentryid, fid, fseq, fpermitemid, fopkey, foptype, fdataruleid)");
			sb.append(" values");
			sb.append("(?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_entry_insertParamList);

		}

		// t_perm_datarule_prop_insert
		if (null != t_perm_datarule_prop_insertParamList
				&& !t_perm_datarule_prop_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			sb.append(
					"insert into t_perm_datarule_prop (fid, fentryid, fpropkey, fdataruleid, fpropentnum, fseq)");
			sb.append(" values");
			sb.append("(?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_prop_insertParamList);

		}

		// t_perm_datarules_insert
		if (null != t_perm_datarules_insertParamList
				&& !t_perm_datarules_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			// 11 columns; fdataruleid is bound last.
			sb.append(
					"insert into t_perm_datarules (fid, fmasterid, fnumber, fstatus, fenable, fcreatetime, ")
					.append("fcreatorid, fmodifytime, fmodifierid, fname, fdataruleid)");
			sb.append(" values");
			sb.append("(?,?,?,?,?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarules_insertParamList);

		}

		// t_perm_datarules_l_insert
		if (null != t_perm_datarulesL_insertParamList
				&& !t_perm_datarulesL_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			sb.append("insert into t_perm_datarules_l (fid, flocaleid, fname, fpkid)");
			sb.append(" values");
			sb.append("(?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarulesL_insertParamList);

		}

		// t_perm_datarules_entry_insert
		if (null != t_perm_datarules_entry_insertParamList
				&& !t_perm_datarules_entry_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			sb.append(
					"insert into t_perm_datarules_entry (fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid)");
			sb.append(" values");
			sb.append("(?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarules_entry_insertParamList);

		}

		// t_perm_roledatarules_insert
		if (null != t_perm_roledatarules_insertParamList
				&& !t_perm_roledatarules_insertParamList.isEmpty()) {
			// insert
			StringBuilder sb = new StringBuilder();
			sb.append(
					"insert into t_perm_roledatarules (fid, fdatarulesid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid)");
			sb.append(" values");
			sb.append("(?,?,?,?,?,?,?)");
			DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_roledatarules_insertParamList);

		}

		// delete
		// t_perm_datarule_entry_delEntryIdSet
		if (null != t_perm_datarule_entry_delEntryIdSet
				&& !t_perm_datarule_entry_delEntryIdSet.isEmpty()) {

			// delete
			StringBuilder sb = new StringBuilder();
			// Deletes run only after every insert above, so an entry id both inserted and listed
			// here is removed.
			sb.append("delete from t_perm_datarule_entry where fentryid in (")
					.append(buildPlaceholders(t_perm_datarule_entry_delEntryIdSet.size()))
					.append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_datarule_entry_delEntryIdSet.toArray());

		}

		// t_perm_datarule_prop_delEntryIdSet
		if (null != t_perm_datarule_prop_delEntryIdSet
				&& !t_perm_datarule_prop_delEntryIdSet.isEmpty()) {

			// delete
			StringBuilder sb = new StringBuilder();
			// Prop rows are deleted by fentryid, not by fid.
			sb.append("delete from t_perm_datarule_prop where fentryid in (")
					.append(buildPlaceholders(t_perm_datarule_prop_delEntryIdSet.size()))
					.append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_datarule_prop_delEntryIdSet.toArray());

		}

	}

	/**
	 * fieldPerm2DB
	 * 
	 * 涉及表：t_perm_fieldperm、t_perm_rolefieldperm、t_perm_fieldpermdetail
	 * 
	 * @param t_perm_fieldperm_insertParamList
	 * @param t_perm_rolefieldperm_insertParamList
	 * @param t_perm_fieldpermdetail_insertParamList
	 * @param t_perm_fieldperm_delFIdSet
	 * @param t_perm_rolefieldperm_delFIdSet
	 * @param t_perm_fieldpermdetail_delEntryIdSet
	 */
	public static void fieldPerm2DB(List<Object[]> t_perm_fieldperm_insertParamList,
			List<Object[]> t_perm_rolefieldperm_insertParamList,
			List<Object[]> t_perm_fieldpermdetail_insertParamList,
			Set<String> t_perm_fieldperm_delFIdSet,
			Set<String> t_perm_rolefieldperm_delFIdSet,
			Set<String> t_perm_fieldpermdetail_delEntryIdSet) {

		// t_perm_fieldperm_insert
		if (null != t_perm_fieldperm_insertParamList && !t_perm_fieldperm_insertParamList.isEmpty()) {
			// insert
			DB.executeBatch(DBRoute.basedata,
					"insert into t_perm_fieldperm(fid, fnumber)" + " values (?,?)",
					t_perm_fieldperm_insertParamList);
		}
		// t_perm_rolefieldperm_insert
		if (null != t_perm_rolefieldperm_insertParamList
				&& !t_perm_rolefieldperm_insertParamList.isEmpty()) {
			// insert
			DB.executeBatch(DBRoute.basedata,
					"insert into t_perm_rolefieldperm (fid, froleid, ffieldpermid, finheritmode)"
							+ " values(?,?,?, ' ')",
					t_perm_rolefieldperm_insertParamList);
		}
		// t_perm_fieldpermdetail_insert
		if (null != t_perm_fieldpermdetail_insertParamList
				&& !t_perm_fieldpermdetail_insertParamList.isEmpty()) {
			// insert
			DB.executeBatch(DBRoute.basedata,
					"INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid) VALUES(?, ?, ?, ?, ?, ?, ?)",
					t_perm_fieldpermdetail_insertParamList);
		}
		// t_perm_fieldpermdetail_delEntryIdSet
		if (null != t_perm_fieldpermdetail_delEntryIdSet
				&& !t_perm_fieldpermdetail_delEntryIdSet.isEmpty()) {
			// delete
			StringBuilder sb = new StringBuilder();
			// Detail rows are removed before their t_perm_fieldperm headers.
			sb.append("delete from t_perm_fieldpermdetail where fentryid in (")
					.append(buildPlaceholders(t_perm_fieldpermdetail_delEntryIdSet.size()))
					.append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_fieldpermdetail_delEntryIdSet.toArray());
		}

		// t_perm_fieldperm_delete
		if (null != t_perm_fieldperm_delFIdSet && !t_perm_fieldperm_delFIdSet.isEmpty()) {
			// delete
			StringBuilder sb = new StringBuilder();
			// Header rows are deleted by fid, after their detail rows.
			sb.append("delete from t_perm_fieldperm where fid in (")
					.append(buildPlaceholders(t_perm_fieldperm_delFIdSet.size())).append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_fieldperm_delFIdSet.toArray());
		}
		// t_perm_rolefieldperm_delete
		if (null != t_perm_rolefieldperm_delFIdSet && !t_perm_rolefieldperm_delFIdSet.isEmpty()) {
			// delete
			StringBuilder sb = new StringBuilder();
			sb.append("delete from t_perm_rolefieldperm where fid in (")
					.append(buildPlaceholders(t_perm_rolefieldperm_delFIdSet.size())).append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_rolefieldperm_delFIdSet.toArray());
		}
	}

	/**
	 * funcPerm2DB
	 * 
	 * 涉及表: t_perm_roleperm、t_perm_rolepermdetial
	 * 
	 * @param t_perm_roleperm_insertParamList
	 * @param t_perm_rolepermdetial_insertParamList
	 * @param t_perm_rolepermdetial_delEntryIdSet
	 */
	public static void funcPerm2DB(List<Object[]> t_perm_roleperm_insertParamList,
			List<Object[]> t_perm_rolepermdetial_insertParamList,
			Set<String> t_perm_rolepermdetial_delEntryIdSet) {

		// t_perm_roleperm
		if (null != t_perm_roleperm_insertParamList && !t_perm_roleperm_insertParamList.isEmpty()) {
			// insert
			DB.executeBatch(DBRoute.basedata,
					"insert into t_perm_roleperm"
							+ "(fid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid)"
							+ " values (?,?,?,?,?,?)",
					t_perm_roleperm_insertParamList);
		}

		// t_perm_rolepermdetial_insert
		if (null != t_perm_rolepermdetial_insertParamList
				&& !t_perm_rolepermdetial_insertParamList.isEmpty()) {
			// insert
			DB.executeBatch(DBRoute.basedata,
					"insert into t_perm_rolepermdetial"
							+ "(fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid)"
							+ " values (?,?,?,?,?,?,?,?,?)",
					t_perm_rolepermdetial_insertParamList);
		}

		// t_perm_rolepermdetial_delete
		if (null != t_perm_rolepermdetial_delEntryIdSet
				&& !t_perm_rolepermdetial_delEntryIdSet.isEmpty()) {
			// delete
			StringBuilder sb = new StringBuilder();
			// Detail rows are deleted by fentryid after the inserts, so an id present in both is
			// not kept.
			sb.append("delete from t_perm_rolepermdetial where fentryid in (")
					.append(buildPlaceholders(t_perm_rolepermdetial_delEntryIdSet.size()))
					.append(")");
			DB.execute(DBRoute.basedata, sb.toString(), t_perm_rolepermdetial_delEntryIdSet.toArray());
		}

	}

	// -----OTHERS-----

	/**
	 * 获取角色信息
	 * 
	 * @param roleIdSet NULLABLE
	 * @param req NULLABLE
	 * @return Map<String, ComRole>
	 */
	public static Map<String, ComRole> getComRoleBaseMap(Set<String> roleIdSet,
			GetComRoleListReq req) {

		List<Object> paramList = new ArrayList<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid afid,").append(" a.ftype aftype, a.fnumber afnumber, a.fbizdomainid afbizdomainid, ");
		sb.append(" a.fcreatetime afcreatetime, a.fcreatorid afcreatorid, a.fmodifytime afmodifytime, a.fmodifierid afmodifierid,");
		sb.append(" a.fstatus afstatus, a.fenable afenable,");
		sb.append(" a.fgroupid afgroupid, a.fissystem afissystem, a.fremark afremark, ");
		sb.append(" a.fname afname, a.fdimtypeid afdimtypeid, a.fcreateadmingrp afcreateadmingrp, a.fusescope afusescope, ");
		sb.append(" b.fname bfname ");
		sb.append(" from t_perm_role a ");
		sb.append(" left join t_perm_role_l b on a.fid = b.fid and b.flocaleid = ? ")
				.append(" where 1=1 ");
		// The locale value must be the first parameter because the join's "?" comes before every
		// placeholder in the where clause; later parameters follow the order their conditions are
		// appended.
		paramList.add(RequestContext.get().getLang().name());
		
		// A null or empty role set adds no id filter, so all roles matching the other conditions
		// are returned.
		if (null != roleIdSet && !roleIdSet.isEmpty()) {
			sb.append(" and a.fid in (").append(buildPlaceholders(roleIdSet.size())).append(") ");
			paramList.addAll(roleIdSet);
		}

		if (null != req) {
			String name = req.getName();
			if (StringUtils.isNotEmpty(name)) {
				// Filtering on b.fname means a role without a row for the current locale never
				// matches a name search.
				sb.append(" and b.fname like ?");
				// The text is wrapped in "%" unescaped, so "%" or "_" typed by the user acts as a
				// wildcard.
				paramList.add("%" + name + "%");
			}
			String dimTypeId = req.getDimTypeId();
			if (StringUtils.isNotEmpty(dimTypeId)) {
				sb.append(" and a.fdimtypeid = ? ");
				paramList.add(dimTypeId);
			}
			String number = req.getNumber();
			if (StringUtils.isNotEmpty(number)) {
				sb.append(" and a.fnumber like ?");
				paramList.add("%" + number + "%");
			}
			// Whenever req is given, the enable filter always applies: a request with enable false
			// returns only disabled roles.
			boolean enable = req.isEnable();
			sb.append(" and a.fenable = ?");
			paramList.add(enable ? "1" : "0");
		}
		// The newest modified roles come first; the LinkedHashMap below keeps this order.
		sb.append(" order by a.fmodifytime desc ");

		Map<String, ComRole> map = DB.query(DBRoute.basedata, sb.toString(),
				paramList.toArray(new Object[paramList.size()]),
				new ResultSetHandler<Map<String, ComRole>>() {

					@Override
					public Map<String, ComRole> handle(ResultSet rs) throws Exception {
						Map<String, ComRole> map = new LinkedHashMap<>(8);
						ComRole comRole = null;
						while (rs.next()) {
							comRole = new ComRole();
							String afid = rs.getString("afid");
							comRole.setId(afid);
							comRole.setType(rs.getString("aftype"));
							comRole.setNumber(rs.getString("afnumber"));
							comRole.setBizDomainId(rs.getString("afbizdomainid"));
							String afcreatetime = rs.getString("afcreatetime");
							comRole.setCreateTime(StringUtils.isEmpty(afcreatetime) ? null : DateUtil
									.toDate(afcreatetime.substring(0, 19), "yyyy-MM-dd HH:mm:ss"));
							comRole.setCreatorId(rs.getString("afcreatorid"));
							String afmodifytime = rs.getString("afmodifytime");
							comRole.setModifyTime(StringUtils.isEmpty(afmodifytime) ? null : DateUtil
									.toDate(afmodifytime.substring(0, 19), "yyyy-MM-dd HH:mm:ss"));
							comRole.setModifierId(rs.getString("afmodifierid"));
							comRole.setStatus(rs.getString("afstatus"));
							String afenable = rs.getString("afenable");
							// Null, empty, a single space and "0" all mean disabled; any other
							// value means enabled.
							comRole.setEnable(!StringUtils.isEmpty(afenable)
									&& !" ".equals(afenable) && !"0".equals(afenable));
							comRole.setGroupId(rs.getString("afgroupid"));
							String afissystem = rs.getString("afissystem");
							// Same rule as enable: null, empty, " " or "0" give false.
							comRole.setSystem(!StringUtils.isEmpty(afissystem)
									&& !" ".equals(afissystem) && !"0".equals(afissystem));
							comRole.setRemark(rs.getString("afremark"));
							String afname = rs.getString("afname");
							String bfname = rs.getString("bfname");
							// The localized name wins; the base table name is used only when no
							// localized name exists.
							comRole.setName(StringUtils.isEmpty(bfname) ? afname : bfname);
							comRole.setDimTypeId(rs.getString("afdimtypeid"));
							comRole.setCreateAdminGrp(rs.getString("afcreateadmingrp"));
							comRole.setUseScope(rs.getString("afusescope"));

							// A repeated fid replaces the earlier value but keeps the position of
							// its first row.
							map.put(afid, comRole);
						}
						return map;
					}

				});

		return map;
	}

	/**
	 * Returns count "?" joined by commas, e.g. 3 gives "?,?,?"; 0 gives an empty string, which
	 * callers avoid by checking for empty sets first.
	 */
	private static String buildPlaceholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

}
