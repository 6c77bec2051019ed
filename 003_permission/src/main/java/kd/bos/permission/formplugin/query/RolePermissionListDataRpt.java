/*
 * Supplies the rows of the role function-permission report. It reads the role, app, entity,
 * permission-item and cloud filters from the report filter, loads matching role permission rows,
 * then joins each role's number and localized name and the cloud and app columns. The result goes
 * to the shared ordering and filtering step. When nothing matches, it returns an empty DataSet
 * from a query whose condition is always false.
 */
package kd.bos.permission.formplugin.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;

/**
 * 角色功能权限-取数逻辑
 */

public class RolePermissionListDataRpt extends AbstractReportListDataPlugin{
	/**
	 * Class name, used as the prefix of the algo keys for the DataSets built here.
	 */
	private final String algoKey=this.getClass().getName();
	private static final String[] QUERY_FIELDS = new String[]{
			"number",			        "name",
			"entity",                   "funcpermitem",
			"app",                      "cloud",
			"ctrlfield",                "ctrlfieldtype",    
			"fieldscheme",              "ctrlmode",
			"propkey",
			"datarulepermitem",         "datarulename",
			"datarule"};
	
	@Override
	public DataSet query(ReportQueryParam quertParam, Object obj) throws Throwable{
		
        Map<String,String> fieldNumMap=new HashMap<String,String>(10);
		// Most filter field keys are looked up in the map loaded for role_perm_report; the role
		// filter uses the fixed key selectrole.
		PermQueryReportUtil.loadFieldNumMap(fieldNumMap,"role_perm_report");
		FilterInfo filterInfo=quertParam.getFilter();
		DynamicObjectCollection roles=filterInfo.getDynamicObjectCollection("selectrole");
		DynamicObjectCollection apps=filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
		DynamicObjectCollection entitys=filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
		DynamicObjectCollection perms=filterInfo.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));
		//（当前角色功能权限）云过滤
		DynamicObjectCollection clouds=filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));
		
		String roleFilter=PermQueryReportUtil.idListToStr(roles);
		String entityFilter=PermQueryReportUtil.getFilterEntityNumsStr(entitys);
		String appFilter=PermQueryReportUtil.getFilterAppIdsStr(apps);
		String permFilter=PermQueryReportUtil.idListToStr(perms);
		String cloudFilter=PermQueryReportUtil.idListToStr(clouds);
		//当appfilter没有值，而cloudfilter有值时，appfilter需要使用云的查询结果赋值
		appFilter=PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter,appFilter);
		StringBuilder sql=new StringBuilder();
		
		DataSet allPermDS=PermQueryReportUtil.getRolePermDS(roleFilter, appFilter, entityFilter, permFilter);
		if(allPermDS.isEmpty()) {
			// The condition 1!=1 matches no rows, which gives an empty result that still has a
			// column.
			return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
		}else{
			
			sql.setLength(0);
			sql.append("select r.fid as roleid,r.fnumber as number,rl.fname as name ")
			   .append("from t_perm_role r ")
			   .append("join t_perm_role_l rl on (r.fid=rl.fid and rl.flocaleid = ?) ")
			   .append("where 1=1 ");
			PermQueryReportUtil.appendFilters(sql, roleFilter, "r", "fid");

			// The current request's language fills the ? in the locale join, and the role filter
			// is appended as a condition on r.fid.
			Object[] params = {RequestContext.get().getLang().name()};
			DataSet roleDS=DB.queryDataSet(algoKey + "_roleFDS",DBRoute.permission, sql.toString(), params);
			// The inner join drops permission rows whose role has no name row in the current
			// locale; roleid is replaced by number and name, while appid is kept for the next
			// join.
			allPermDS=allPermDS.join(roleDS).on("roleid", "roleid")
							   .select(new String[]{"number","name","entity",
									               "funcpermitem","appid","ctrlfield","ctrlfieldtype","fieldscheme",
									               "ctrlmode","propkey","datarulepermitem","datarulename","datarule"}).finish();
			if(allPermDS.isEmpty()) {
				return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
			}
			
			DataSet cloudAppRunTimeDataSet = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter,algoKey);
			// Joining on appid adds the cloud and app columns, and QUERY_FIELDS fixes the final
			// column list.
			allPermDS=allPermDS.join(cloudAppRunTimeDataSet).on("appid", "appid")
					   				  .select(QUERY_FIELDS).finish();	
		}
		// Passes number and entity as the columns for the shared ordering and filtering step.
		DataSet result = PermQueryReportUtil.orderByAndFilterResult(quertParam, allPermDS, new String[] {"number","entity"});
		return result;
	}
}
