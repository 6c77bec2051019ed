/*
 * Builds the rows of a user-permission report by running up to ten SQL queries against the
 * permission database. Each query covers one way a user gains or loses a function permission: a
 * direct grant or disable, a general role, a business role, general roles contained in a business
 * role, and the same routes through user groups. query reads the report filters, turns them into
 * SQL fragments through PermQueryReportUtil, and builds only the queries that the selected
 * permission status and the single-business-role switch call for, then unions their rows. It then
 * joins dimension, cloud/app and entity data onto the union, adds super-user and admin-group rows,
 * and hands everything to a shared sort-and-filter step. The label helpers supply quoted SQL
 * literals that are spliced into the select lists.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;

/**
 * 用户权限新报表
 */
public class UserPermissionNewListDataRpt extends AbstractReportListDataPlugin {
	
	/**
	 * Class name, used as the Algo key and as the prefix of every input and query name below, so
	 * each source gets its own name such as the class name followed by _bizRoleDisPermInput.
	 */
	private final String algoKey=this.getClass().getName();
	/**
	 * Compared with the row count of the raw union before any join; a count of 1,000,000 or more
	 * aborts the query with AlgoExceedAllowMaxRows4SortException.
	 */
	private final static int MAX_ROWS_4SORT = 1000000;	//参与排序的记录数最大不能超过100万条
	
	/**
	 * 直接禁权
	 */
	private String directDisFunc() {
		// Each label helper returns its localized text with the single quotes kept inside the
		// resource text, so the value can be appended straight into a select list as a SQL string
		// literal; a translation without those quotes would leave bare words in the generated SQL.
		return ResManager.loadKDString("'直接禁权'", "UserPermissionNewListDataRpt_0", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 禁用
	 */
	private String disPerm() {
		// The permstatus literal of all three disable-side queries, the counterpart of hasPerm()
		// on the grant side.
		return ResManager.loadKDString("'禁用'", "UserPermissionNewListDataRpt_1", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 是
	 */
	private String yes() {
		// Together with no(), fills includesubdim through a CASE on the source table's include-sub
		// flag: '1' gives this value, and any other value, null included, falls to the ELSE branch
		// and gives no().
		return ResManager.loadKDString("'是'", "UserPermissionNewListDataRpt_2", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 否
	 */
	private String no() {
		return ResManager.loadKDString("'否'", "UserPermissionNewListDataRpt_3", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 禁用权限
	 */
	private String bizRoleDisFunc() {
		return ResManager.loadKDString("'禁用权限'", "UserPermissionNewListDataRpt_4", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 直接授权
	 */
	private String directFunc() {
		return ResManager.loadKDString("'直接授权'", "UserPermissionNewListDataRpt_5", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 有权
	 */
	private String hasPerm() {
		// The permstatus literal of every grant-side query.
		return ResManager.loadKDString("'有权'", "UserPermissionNewListDataRpt_6", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * "通用角色--"
	 */
	private String role() {
		// Prefix that is joined with || to the role's localized name, so permtype reads as this
		// label followed by the name in curly quotes.
		return ResManager.loadKDString("'通用角色--'", "UserPermissionNewListDataRpt_7", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 补充权限
	 */
	private String bizRoleFunc() {
		// Appended after the business role name in the permtype of both supplementary-permission
		// queries.
		return ResManager.loadKDString("'补充权限'", "UserPermissionNewListDataRpt_8", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 业务角色--
	 */
	private String bizRole() {
		return ResManager.loadKDString("'业务角色--'", "UserPermissionNewListDataRpt_9", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 包含的通用角色--
	 */
	private String containRole() {
		// The text starts with a space inside the quotes, which separates it from the business
		// role name that it follows in the contained-role permtype.
		return ResManager.loadKDString("' 包含的通用角色--'", "UserPermissionNewListDataRpt_10", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 用户组--
	 */
	private String usrGrp() {
		// Starts the permtype of every user-group query, followed by the group name, assign() and
		// then the role or business role label.
		return ResManager.loadKDString("'用户组--'", "UserPermissionNewListDataRpt_11", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 分配的
	 */
	private String assign() {
		return ResManager.loadKDString("'分配的'", "UserPermissionNewListDataRpt_12", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 全功能用户
	 */
	private String superUser() {
		// The whole permtype of super-user rows, whose dimension, entity, app and cloud columns
		// are single spaces.
		return ResManager.loadKDString("'全功能用户'", "UserPermissionNewListDataRpt_13", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * 管理员分组授权--
	 */
	private String adminGroup() {
		// Followed by the admin group's localized name in the admin-group rows.
		return ResManager.loadKDString("'管理员分组授权--'", "UserPermissionNewListDataRpt_14", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * Status 0 builds both the grant and disable sources, 1 only the grant sources and 2 only the
	 * disable sources. The merged rows are enriched and then sorted and filtered; when there are
	 * no permission rows, the method returns otherPermDs or a set that is always empty.
	 */
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) {
		// Maps logical filter names such as orgfilter to the field keys of the userspermreport
		// form; every filter read below goes through this map, so a name missing from it passes a
		// null key to FilterInfo.
		Map<String,String> fieldNumMap = new HashMap<String,String>(10);
		PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "userspermreport");
		FilterInfo filterInfo = reportQueryParam.getFilter();
		DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
		Long dim = filterInfo.getLong(fieldNumMap.get("dimfilter"));
		DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(fieldNumMap.get("userfilter"));
		DynamicObjectCollection entitys = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
		DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
		DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));
		DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));
		int selectPermStatus = filterInfo.getInt(fieldNumMap.get("selectpermstatus"));
		String selectDimType = filterInfo.getString(fieldNumMap.get("selectdimtype"));
		// Converts the selected objects into fragments that appendFilters splices into each WHERE
		// clause; the entity and app selections go through their own helpers instead of
		// idListToStr.
		String orgFilter = PermQueryReportUtil.idListToStr(orgs);
		String userFilter = PermQueryReportUtil.idListToStr(users);
		String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(entitys);
		String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
		String permFilter = PermQueryReportUtil.idListToStr(perms);
		String cloudFilter = PermQueryReportUtil.idListToStr(clouds);
		//只选择云服务时更新appFilter
		appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);
		// Language code bound to every flocaleid placeholder, so role, business role, group and
		// admin-group names come back in the user's language.
		String localeName = RequestContext.get().getLang().name();
		// When on, the direct user grant, direct user disable and user general-role sources are
		// neither built nor combined, and the result draws only on business-role sources, held
		// directly or through a user group.
		boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
		// One builder is reused for every query; each query after the first is preceded by
		// setLength(0), so no earlier SQL leaks into the next statement.
		StringBuilder sql = new StringBuilder();
		Algo algo = Algo.create(algoKey);
		
		// The select list of every query uses these names in this order, and each DbInput is given
		// one of the two metas built from this list.
		List<Field> permFields = new ArrayList<Field>(8);
		permFields.add(new Field("userid", DataType.LongType));
		permFields.add(new Field("dimid", DataType.LongType));
		permFields.add(new Field("includesubdim", DataType.StringType));
		permFields.add(new Field("permtype", DataType.StringType));
		permFields.add(new Field("funcpermitem", DataType.StringType));
		permFields.add(new Field("entity", DataType.StringType));
		permFields.add(new Field("appid", DataType.StringType));
		permFields.add(new Field("permstatus", DataType.StringType));
		// Taken before the two date fields are added, so it has only the first eight columns;
		// sources without validity dates use it.
		RowMeta rowMetaDontContainDate = new RowMeta(permFields.toArray(new Field[0]));
		permFields.add(new Field("starttime", DataType.DateType));
		permFields.add(new Field("endtime", DataType.DateType));
		// Full ten-column meta for sources that carry the start and end times of the user–role,
		// user–business-role or group–role link.
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));

		// Each input stays null unless a branch below builds it; for statuses 0, 1 and 2 the
		// combining step further down only names inputs that the same status and switch
		// combination has built.
		DbInput userDisPermInput = null;
		DbInput bizRoleDisPermInput = null;
		DbInput usrGrpBizRoleDisPermInput = null;
		DbInput userDirectPermInput = null;
		DbInput userRolePermInput = null;
		DbInput bizRoleFunPermInput = null;
		DbInput usrGrpBizRoleFunPermInput = null;
		DbInput bizRoleComPermInput = null;
		DbInput usrGrpBizRoleComPermInput = null;
		DbInput usrGrpRolePermInput = null;
		// Disable-side sources, built for status 0 or 2.
		if (selectPermStatus == 0 || selectPermStatus == 2) {
			if (!isSingleBizRole) {
				// 用户直接禁权
				sql.append("select ")
					.append("dp.fuserid as userid,dp.forgid as dimid,").append("case when dp.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
					.append(directDisFunc()).append(" as permtype,").append("dp.fpermitemid as funcpermitem,dp.fentitytypeid as entity,dp.fbizappid as appid,").append(disPerm()).append(" as permstatus ")
					.append("from t_perm_disfunperm dp ")
					.append("where dp.fdimtype = ? ");
				PermQueryReportUtil.appendFilters(sql, userFilter, "dp", "fuserid");
				PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "dp", "forgid");
				PermQueryReportUtil.appendFilters(sql, permFilter, "dp", "fpermitemid");
				PermQueryReportUtil.appendFilters(sql, entityFilter, "dp", "fentitytypeid");
				PermQueryReportUtil.appendFilters(sql, appFilter, "dp", "fbizappid");
				// params holds one value for each ? in the base SQL, in textual order; the
				// fragments added by appendFilters get no bound values here.
				Object[] params = {selectDimType};
				// Direct disables have no validity dates, so this input uses the eight-column meta
				// and goes into dataSetDontContainDate.
				userDisPermInput = new DbInput(algoKey+"_userDisPermInput",DBRoute.permission.getRouteKey(),sql.toString(),params,rowMetaDontContainDate);
			}
			// With the switch off, the builder still holds the direct-disable SQL at this point;
			// with it on, the builder is empty and the reset does nothing.
			sql.setLength(0);
			// 业务角色禁权
			sql.append("select ")
				.append("ub.fuserid as userid,bo.forgid as dimid,").append("case when bo.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
				.append(bizRole()).append("||'“'||bl.fname||'”'").append(bizRoleDisFunc()).append(" as permtype,")
				.append("bdp.fpermitemid as funcpermitem,bdp.fentitytypeid as entity,bdp.fbizappid as appid,").append(disPerm()).append(" as permstatus, ")
				.append("ub.fstarttime as starttime,ub.fendtime as endtime ")
				.append("from t_perm_bizroledisperm bdp ")
				.append("join t_perm_userbizrole ub on bdp.fid = ub.fbizroleid ")
				.append("join t_perm_bizroleorg bo on bo.fid=bdp.fid ")
				.append("join t_perm_bizrole_l bl on (bl.fid=bdp.fid and bl.flocaleid = ?) ")
				.append("where bo.fdimtype = ? ");
			PermQueryReportUtil.appendFilters(sql, userFilter, "ub", "fuserid");
			PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
			PermQueryReportUtil.appendFilters(sql, permFilter, "bdp", "fpermitemid");
			PermQueryReportUtil.appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
			PermQueryReportUtil.appendFilters(sql, appFilter, "bdp", "fbizappid");
			// Placeholder order is the locale of the bizrole_l join and then the dimension type of
			// the WHERE clause, matching this array.
			Object[] params = {localeName,selectDimType};
			// Business-role disables take start and end times from the user–business-role link, so
			// they use the dated meta.
			bizRoleDisPermInput = new DbInput(algoKey+"_bizRoleDisPermInput",DBRoute.permission.getRouteKey(),sql.toString(),params,rowMeta);
			sql.setLength(0);
			// 用户组的业务角色禁权
			sql.append("select ")
				.append("ugs.fuserid as userid,bo.forgid as dimid,").append("case when bo.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
				.append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'").append(bizRoleDisFunc()).append(" as permtype,")
				.append("bdp.fpermitemid as funcpermitem,bdp.fentitytypeid as entity,bdp.fbizappid as appid,").append(disPerm()).append(" as permstatus ")
				.append("from t_perm_bizroledisperm bdp ")
				.append("join t_perm_usrgrpbizrole ugb on ugb.fbizroleid = bdp.fid ")
				.append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
				.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
				.append("join t_perm_bizroleorg bo on bo.fid=bdp.fid ")
				.append("join t_perm_bizrole_l bl on (bl.fid=bdp.fid and bl.flocaleid = ?) ")
				.append("where bo.fdimtype = ? ");
			PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
			PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
			PermQueryReportUtil.appendFilters(sql, permFilter, "bdp", "fpermitemid");
			PermQueryReportUtil.appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
			PermQueryReportUtil.appendFilters(sql, appFilter, "bdp", "fbizappid");
			// Three placeholders, in the order the joins and the WHERE clause appear: group-name
			// locale, business-role-name locale, dimension type.
			params = new Object[] {localeName, localeName,selectDimType};
			// Rows reached through user-group staff carry no dates, so this source uses the
			// eight-column meta even though a business role is involved.
			usrGrpBizRoleDisPermInput = new DbInput(algoKey+"_usrGrpBizRoleDisPermInput",DBRoute.permission.getRouteKey(),sql.toString(),params,rowMetaDontContainDate);
		}
		
		//hasperm
		if (selectPermStatus == 0 || selectPermStatus == 1) {
			// Grant side, built for status 0 or 1; the direct-grant and user general-role queries
			// exist only when the switch is off.
			if (!isSingleBizRole) {
				sql.setLength(0);
				//用户直接授权的权限
				sql.append("select ")
				    .append("upd.fuserid as userid,upd.fdimid as dimid,").append("case when upd.fisincludesub='1' then ").append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
				    .append(directFunc()).append(" as permtype,").append("upd.fpermitemid as funcpermitem,upd.fentitytypeid as entity,upd.fbizappid as appid,").append(hasPerm()).append(" as permstatus ")
				    .append("from t_perm_userpermdetail upd ")
				    .append("where upd.fdimtype = ? ");
				PermQueryReportUtil.appendFilters(sql, userFilter, "upd", "fuserid");
				PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "upd", "fdimid");
				PermQueryReportUtil.appendFilters(sql, permFilter, "upd", "fpermitemid");
				PermQueryReportUtil.appendFilters(sql, entityFilter, "upd", "fentitytypeid");
				PermQueryReportUtil.appendFilters(sql, appFilter, "upd", "fbizappid");
				// Binds the second element of getSuitableDimType(selectDimType) rather than
				// selectDimType itself; every other query binds selectDimType directly.
				Object[] params = {PermCommonUtil.getSuitableDimType(selectDimType)[1]};
				userDirectPermInput = new DbInput(algoKey+"_userDirectPermInput",DBRoute.permission.getRouteKey(),sql.toString(),params,rowMetaDontContainDate);
				sql.setLength(0);
				// 用户授权的通用角色权限
				sql.append("select ")
					.append("ur.fuserid as userid,ur.forgid as dimid,").append("case when ur.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
				    .append(role()).append("||'“'||rl.fname||'”' as permtype,")
				    .append("rpd.fpermitemid as funcpermitem,rpd.fentitytypeid as entity,rpd.fbizappid as appid,").append(hasPerm()).append(" as permstatus, ")
				    .append("ur.fstarttime as starttime,ur.fendtime as endtime ")
				    .append("from t_perm_userrole ur ")
				    .append("join t_perm_role r on ur.froleid = r.fid ")
				    .append("join t_perm_role_l rl on (ur.froleid = rl.fid and rl.flocaleid = ?) ")
				    .append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
				    .append("where r.fenable = '1' and ur.fdimtype = ? ");
				PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
				PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
				PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
				PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
				PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");
				// Only enabled roles (r.fenable = '1') contribute, so a user holding a disabled
				// role gets no rows from this source.
				params = new Object[] {localeName,selectDimType};
				userRolePermInput = new DbInput(algoKey+"_userRolePermInput",DBRoute.permission.getRouteKey(),sql.toString(),params,rowMeta);
			}			
			// The reset sits outside the inner if, so the business-role grant queries start with
			// an empty builder whether or not the switch is on.
			sql.setLength(0);
			// 用户授权的业务角色（补充权限）
			sql.append("select ")
				.append("ub.fuserid as userid,bo.forgid as dimid,").append("case when bo.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
				.append(bizRole()).append("||'“'||bl.fname||'”'").append(bizRoleFunc()).append(" as permtype,")
				.append("bp.fpermitemid as funcpermitem,bp.fentitytypeid as entity,bp.fbizappid as appid,").append(hasPerm()).append(" as permstatus, ")
				.append("ub.fstarttime as starttime,ub.fendtime as endtime ")
				.append("from t_perm_userbizrole ub ")
				.append("join t_perm_bizrole_l bl on (ub.fbizroleid = bl.fid and bl.flocaleid= ?) ")
				.append("join t_perm_bizroleperm bp on bp.fid = bl.fid ")
				.append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
				.append("where bo.fdimtype = ? ");
			PermQueryReportUtil.appendFilters(sql, userFilter, "ub", "fuserid");
			PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
			PermQueryReportUtil.appendFilters(sql, permFilter, "bp", "fpermitemid");
			PermQueryReportUtil.appendFilters(sql, entityFilter, "bp", "fentitytypeid");
			PermQueryReportUtil.appendFilters(sql, appFilter, "bp", "fbizappid");
			// All joins are inner, starting from the business role's localized name, so a business
			// role without a name row in the current locale contributes no rows here.
			Object[] params = {localeName,selectDimType};
			bizRoleFunPermInput = new DbInput(algoKey+"_bizRoleFunPermInput",DBRoute.permission.getRouteKey(),sql.toString(),params,rowMeta);
			sql.setLength(0);
			// 用户组的业务角色（补充权限）
			sql.append("select ")
				.append("ugs.fuserid as userid,bo.forgid as dimid,").append("case when bo.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
				.append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'").append(bizRoleFunc()).append(" as permtype,")
				.append("bp.fpermitemid as funcpermitem,bp.fentitytypeid as entity,bp.fbizappid as appid,").append(hasPerm()).append(" as permstatus ")
				.append("from t_perm_usrgrpbizrole ugb ")
				.append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
				.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
				.append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
				.append("join t_perm_bizroleperm bp on bp.fid = bl.fid ")
				.append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
				.append("where bo.fdimtype = ? ");
			PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
			PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
			PermQueryReportUtil.appendFilters(sql, permFilter, "bp", "fpermitemid");
			PermQueryReportUtil.appendFilters(sql, entityFilter, "bp", "fentitytypeid");
			PermQueryReportUtil.appendFilters(sql, appFilter, "bp", "fbizappid");
			// Group-name locale, business-role-name locale, then dimension type; group routes
			// carry no dates, so this source uses the eight-column meta.
			params = new Object[] {localeName, localeName,selectDimType};
			usrGrpBizRoleFunPermInput = new DbInput(algoKey+"_usrGrpBizRoleFunPermInput",DBRoute.permission.getRouteKey(),sql.toString(),params,rowMetaDontContainDate);
			sql.setLength(0);
			// 用户授权的包含通用角色权限
			sql.append("select ")
				.append("ub.fuserid as userid,bo.forgid as dimid,").append("case when bo.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
				.append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype,")
				.append("rpd.fpermitemid as funcpermitem,rpd.fentitytypeid as entity,rpd.fbizappid as appid,").append(hasPerm()).append(" as permstatus, ")
				.append("ub.fstarttime as starttime,ub.fendtime as endtime ")
				.append("from t_perm_userbizrole ub ")
				.append("join t_perm_bizrole_l bl on (ub.fbizroleid = bl.fid and bl.flocaleid= ?) ")
				.append("join t_perm_bizrolecomrole bc on bc.fid = bl.fid ")
				.append("join t_perm_role r on bc.froleid = r.fid ")
				.append("join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ")
				.append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
				.append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
				.append("where r.fenable = '1' and bo.fdimtype = ? ");
			PermQueryReportUtil.appendFilters(sql, userFilter, "ub", "fuserid");
			PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
			PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
			PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
			PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");
			// The path runs from business role to contained general role to role permission
			// detail; the two locale values name the business role and the role, and the dimension
			// and dates come from the business-role org and user link.
			params = new Object[] {localeName,localeName,selectDimType};
			bizRoleComPermInput = new DbInput(algoKey+"_bizRoleComPermInput",DBRoute.permission.getRouteKey(),sql.toString(),params,rowMeta);
			sql.setLength(0);
			// 用户组的业务角色（包含通用角色权限）
			sql.append("select ")
				.append("ugs.fuserid as userid,bo.forgid as dimid,").append("case when bo.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
				.append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype,")
				.append("rpd.fpermitemid as funcpermitem,rpd.fentitytypeid as entity,rpd.fbizappid as appid,").append(hasPerm()).append(" as permstatus ")
				.append("from t_perm_usrgrpbizrole ugb ")
				.append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
				.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ") 
				.append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
				.append("join t_perm_bizrolecomrole bc on bc.fid = bl.fid ")
				.append("join t_perm_role r on bc.froleid = r.fid ")
				.append("join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ")
				.append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
				.append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
				.append("where r.fenable = '1' and bo.fdimtype = ? ");
			PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
			PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
			PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
			PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
			PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");
			// Four placeholders: the locales of the group, business role and role names, then the
			// dimension type.
			params = new Object[] {localeName, localeName, localeName,selectDimType};
			usrGrpBizRoleComPermInput = new DbInput(algoKey+"_usrGrpBizRoleComPermInput",DBRoute.permission.getRouteKey(),sql.toString(),params,rowMetaDontContainDate);
			sql.setLength(0);
			// 用户组的通用角色权限
			sql.append("select ")
				.append("ugs.fuserid as userid,ugr.fdimid as dimid,").append("case when ugr.fincludesub='1' then ").append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
				.append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(role()).append("||'“'||rl.fname||'”' as permtype,")
				.append("rpd.fpermitemid as funcpermitem,rpd.fentitytypeid as entity,rpd.fbizappid as appid,").append(hasPerm()).append(" as permstatus, ")
				.append("ugr.fstarttime as starttime,ugr.fendtime as endtime ")
				.append("from t_perm_usrgrprole ugr ")
				.append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugr.fusrgrpid ")
				.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
				.append("join t_perm_role r on ugr.froleid = r.fid ")
				.append("join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ")
				.append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
				.append("where r.fenable = '1' and ugr.fdimtype = ? ");
			PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
			PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
			PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
			PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
			PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");
			// Unlike the other group sources, this one takes its dimension, include-sub flag and
			// dates from the group–role link itself (ugr), so it uses the dated meta.
			params = new Object[] {localeName, localeName,selectDimType};	
			usrGrpRolePermInput = new DbInput(algoKey+"_usrGrpRolePermInput",DBRoute.permission.getRouteKey(),sql.toString(),params,rowMeta);
		}
		
		// Dated sources go into dataSet and undated ones into dataSetDontContainDate; every branch
		// keeps that split, because the two metas differ and the sets can be unioned only after
		// padding.
		DataSet dataSet = null;
		DataSet dataSetDontContainDate = null;
		// Example: status 1 with the switch off reads seven sources, four dated and three undated.
		if (selectPermStatus == 1) {
			if (isSingleBizRole) {
				dataSet = algo.createDataSet(new Input[] {bizRoleFunPermInput,bizRoleComPermInput});
				dataSetDontContainDate = algo.createDataSet(new Input[] {usrGrpBizRoleFunPermInput,usrGrpBizRoleComPermInput});
			} else {
				dataSet = algo.createDataSet(new Input[] {userRolePermInput,bizRoleFunPermInput,bizRoleComPermInput,usrGrpRolePermInput});
				dataSetDontContainDate = algo.createDataSet(new Input[] {userDirectPermInput,usrGrpBizRoleFunPermInput,usrGrpBizRoleComPermInput});
			}
		} else if (selectPermStatus == 2) {
			if (isSingleBizRole) {
				dataSet = algo.createDataSet(new Input[] {bizRoleDisPermInput});
				dataSetDontContainDate = algo.createDataSet(new Input[] {usrGrpBizRoleDisPermInput});
			} else {
				dataSet = algo.createDataSet(new Input[] {bizRoleDisPermInput});
				dataSetDontContainDate = algo.createDataSet(new Input[] {userDisPermInput,usrGrpBizRoleDisPermInput});
			}
		} else {
			// Status 0 arrives here and combines every disable and grant source built above.
			if (isSingleBizRole) {
				dataSet = algo.createDataSet(new Input[] {bizRoleDisPermInput,bizRoleFunPermInput,bizRoleComPermInput});
				dataSetDontContainDate = algo.createDataSet(new Input[] {usrGrpBizRoleFunPermInput,usrGrpBizRoleComPermInput,usrGrpBizRoleDisPermInput});
			} else {
				dataSet = algo.createDataSet(new Input[] {bizRoleDisPermInput,userRolePermInput,bizRoleFunPermInput,bizRoleComPermInput,usrGrpRolePermInput});
				dataSetDontContainDate = algo.createDataSet(new Input[] {userDisPermInput,userDirectPermInput,usrGrpBizRoleFunPermInput,usrGrpBizRoleComPermInput,usrGrpBizRoleDisPermInput});
			}
		}
		//补充dontContainDate的两个字段starttime和endtime
		dataSetDontContainDate = dataSetDontContainDate.addField("null", "starttime");
		dataSetDontContainDate = dataSetDontContainDate.addField("null", "endtime");
		// After padding with the null expression, both sides have the ten rowMeta columns, with
		// null times on undated rows, which the union requires.
		DataSet allPermDS = dataSet.union(dataSetDontContainDate);
		// A null value means there are no extra rows; both early returns and the final union test
		// for it.
		DataSet otherPermDs = null;
		// 禁用权限时不显示超级用户和管理员分组的权限
		if (selectPermStatus != 2) {
			// 取超级用户并集
			sql.setLength(0);
			// Super-user rows fill every column except permtype and userid with a single space and
			// use the final report column names (dimtypenum, dimtypename, app, cloud), so they
			// match allPermDS only after the joins below. The 1=1 gives the user filter a WHERE
			// clause to extend, as in every other query.
			sql.append("select ' ' as includesubdim,").append(superUser()).append(" as permtype, ' ' as permstatus,' ' as funcpermitem,")
				.append("su.fuserid as userid,' ' as dimtypenum, ' ' as dimtypename, ' ' as entity, ' ' as app, ' ' as cloud ")
				.append("from t_perm_superuser su ")
				.append("join t_sec_user u on u.fid=su.fuserid ")
				.append("where 1=1 ");
			PermQueryReportUtil.appendFilters(sql, userFilter, "su", "fuserid");
			// Run without parameters; the join to t_sec_user keeps only super users that have a
			// user record.
			otherPermDs = DB.queryDataSet(algoKey+"_superUserDS", DBRoute.permission, sql.toString());
			// 若用户为空，则不显示管理员分组
			if (!userFilter.equals("('')")) { 	
				// Admin-group rows take only groups whose admin scheme is enabled, with names in
				// the current locale; the locale is the only bound value.
				sql.setLength(0);
				// 取用户的管理员分组权限
				sql.append("select ' ' as includesubdim,").append(adminGroup()).append("||'“'||al.fname||'”' as permtype, ' ' as permstatus,' ' as funcpermitem,")
					.append("ua.fuserid as userid,' ' as dimtypenum, ' ' as dimtypename, ' ' as entity, ' ' as app, ' ' as cloud ")
					.append("from t_perm_useradmingroup ua ")
					.append("join t_perm_admingroup a on a.fid=ua.fadmingroupid ")
					.append("join t_perm_adminscheme ac on ac.fid = a.fadminscheme ")
					.append("join t_perm_admingroup_l al on al.fid=a.fid ")
					.append("where al.flocaleid = ? and ac.fenable = '1' ");
				PermQueryReportUtil.appendFilters(sql, userFilter, "ua", "fuserid");
				Object[] params = {localeName};
				// Both queries list the same ten columns in the same order, so the union lines
				// them up directly.
				otherPermDs = otherPermDs.union(DB.queryDataSet(algoKey+"_userAdminDS", DBRoute.permission, sql.toString(), params));
			}
			// Pads the three columns that the enriched permission rows end with (starttime,
			// endtime, dimtype), so the final union matches column for column.
			otherPermDs = otherPermDs.addField("null", "starttime");
			otherPermDs = otherPermDs.addField("null", "endtime");
			otherPermDs = otherPermDs.addField("null","dimtype");
		}
		// With no permission rows, the method returns only the super-user and admin-group rows,
		// or, when there are none (status 2), an empty set from a query whose 1!=1 condition
		// matches nothing.
		if (allPermDS.isEmpty()) {
			return otherPermDs == null ? DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1") : otherPermDs;
		}
		// Counted on a copy, so allPermDS itself is left for the joins that follow.
		int allPermDsCount = allPermDS.copy().count("userid", false);
		// Example: 1,000,000 rows throw and 999,999 continue; the check runs before any join, so
		// it limits the raw union and not the final result.
		if (allPermDsCount >= MAX_ROWS_4SORT) {
			//获取到的有效权限记录数过大，请缩小查询控件的选择范围
			throw new AlgoExceedAllowMaxRows4SortException();
		}
		// Relation between apps and clouds for the app and cloud filters; when it is empty, the
		// method returns the same fallback as for an empty union without running any join.
		DataSet cloudAppEntityRelationDS = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
		if (cloudAppEntityRelationDS.isEmpty()) {
			return otherPermDs == null ? DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1") : otherPermDs;
		}
		// Supplies dimtypenum and dimtypename for each dimid; the join that follows drops dimid
		// for those two columns, so each row shows the dimension's number and name instead of its
		// id.
		DataSet dimInfoDS = PermQueryReportUtil.getDimInfoDs(selectDimType, orgFilter, dim, algoKey);
		//取与维度相关联的dimid对应的是否包含下级、用户、身份、功能权限的结果集
		allPermDS = allPermDS.join(dimInfoDS).on("dimid", "dimid")
				.select(new String[]{"includesubdim","permtype","permstatus","funcpermitem","userid","dimtypenum","dimtypename","entity","appid","starttime","endtime"})
				.finish();
		// Each helper DataSet is closed right after the join that reads it has been finished.
		dimInfoDS.close();
		//取与应用相关联的cloud和app
		allPermDS = allPermDS.join(cloudAppEntityRelationDS).on("appid","appid")
				.select(new String[] {"includesubdim","permtype","permstatus","funcpermitem","userid","dimtypenum","dimtypename","entity","app","cloud","starttime","endtime"})
				.finish();
		cloudAppEntityRelationDS.close();
		//取选择的维度下的实体
		DataSet selDimTypeEntity = PermQueryReportUtil.getSelDimTypeEntity(selectDimType, entityFilter);
		// The select list is unchanged, so this join on entity adds no columns and only decides
		// which rows go on, by the entities returned for the selected dimension type and entity
		// filter.
		allPermDS = allPermDS.join(selDimTypeEntity).on("entity", "entity")
				.select(new String[] {"includesubdim","permtype","permstatus","funcpermitem","userid","dimtypenum","dimtypename","entity","app","cloud","starttime","endtime"})
				.finish();
		selDimTypeEntity.close();
		// Adds the dimension type's name as a quoted constant expression; every row gets the same
		// value because all sources were limited to selectDimType.
		allPermDS = allPermDS.addField("'"+PermCommonUtil.getDimTypeName(selectDimType)+"'", "dimtype");
		if (otherPermDs != null) {
			// otherPermDs rows come first in the union; the call below still decides the final
			// order.
			allPermDS = otherPermDs.union(allPermDS);
		}
		// Sorting and report-level filtering by userid happen in the shared helper, after all
		// sources have been merged.
		return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam,allPermDS,new String[] {"userid"});
	}
}
