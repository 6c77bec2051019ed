/*
 * Builds the report data of permissions held by business roles, one row per role, dimension
 * object, app, entity and permission item. query reads the filter values and runs SQL on the
 * permission route for three kinds of rows: permissions inherited from common roles, direct grants
 * and disabled permissions. It unions them, then joins role names, cloud and app, the role's
 * dimension objects, dimension info and the entities of the chosen dimension type. A one-thread
 * pool counts the inherited rows in parallel, and query aborts if they pass the sort limit.
 * idSetToStr formats ID sets for the SQL filters.
 */
package kd.bos.permission.formplugin.query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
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
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 业务角色拥有权限报表
 */
public class BizRolePermissionListDataRpt extends AbstractReportListDataPlugin {

    /**
     * Key prefix passed to every DB.queryDataSet call here, so the data sets are tagged with this
     * class's name.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * The label helpers return localized text already wrapped in single quotes, because each is
     * spliced into SQL or addField as a string literal, never bound as a parameter.
     */
    private String hasRight(){
        return ResManager.loadKDString("'有权'","BizRolePermissionListDataRpt_0","bos-permission-formplugin");
    }
    private String banRight() {
        return ResManager.loadKDString("'禁用'","BizRolePermissionListDataRpt_1","bos-permission-formplugin");
    }
    private String fromComRole(){
        return ResManager.loadKDString("'通用角色——'","BizRolePermissionListDataRpt_2","bos-permission-formplugin");
    }
    private String fromBizRole(){
        return ResManager.loadKDString("'补充权限'","BizRolePermissionListDataRpt_3","bos-permission-formplugin");
    }
    private String fromBan(){
        return ResManager.loadKDString("'禁用权限'","BizRolePermissionListDataRpt_4","bos-permission-formplugin");
    }
    private String yes(){
        return ResManager.loadKDString("'是'","BizRolePermissionListDataRpt_5","bos-permission-formplugin");
    }
    private String no(){
        return ResManager.loadKDString("'否'","BizRolePermissionListDataRpt_6","bos-permission-formplugin");
    }

    /**
     * Column list for the last two joins; the dimension-type columns come from the joined
     * dimension and entity data sets, and "dimtype" is added after them.
     */
    private static final String[] QUERY_FIELDS = {"number", "name", "dimtypenum", "dimtypename", "includesubdim", "cloud", "app",
                                                "entity", "funcpermitem", "permstatus", "ctrlfield",
                                                "ctrlfieldtype", "fieldscheme", "ctrlmode", "propkey",
                                                "datarulepermitem", "datarulename", "datarule", "permtype"};

    // 排序操作最大的行数限制
    private static final int MAX_ROWS_4SORT = 1000000;

    /**
     * Static single-thread pool shared by all instances, so row-count tasks from concurrent report
     * queries run one after another.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("BizRolePermissionListDataRpt", 1);

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        Map<String,String> fieldNumMap = new HashMap<>(10);
        // 加载表单字段编码映射
        PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "bizrole_perm_report");

        FilterInfo filter = queryParam.getFilter();
        // 业务角色过滤条件
        DynamicObjectCollection selectbizroleLists = filter.getDynamicObjectCollection("selectbizrole");
        // 维度过滤条件
        DynamicObjectCollection orgfilterLists = filter.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
        // dimfilter is passed on, together with orgfilter, to appendFilters and getDimInfoDs.
        Long dimfilter = filter.getLong(fieldNumMap.get("dimfilter"));
        // 实体类型
        DynamicObjectCollection entityfilterLists = filter.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
        // 应用
        DynamicObjectCollection appfilterLists = filter.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
        // 功能权限点
        DynamicObjectCollection permitemfilterLists = filter.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));
        // 云
        DynamicObjectCollection cloudfilterLists = filter.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));
        // 维度类型过滤条件
        String selectdimtype = filter.getString(fieldNumMap.get("selectdimtype"));
        // With no dimension type chosen, organisations ("bos_org") are used both in the SQL
        // parameter and in the later dimension lookups.
        if (StringUtils.isEmpty(selectdimtype)) {
            selectdimtype = "bos_org";
        }

        String bizrolefilter = PermQueryReportUtil.idListToStr(selectbizroleLists);
        String orgfilter = PermQueryReportUtil.idListToStr(orgfilterLists);
        String entityfilter = PermQueryReportUtil.getFilterEntityNumsStr(entityfilterLists);
        String appfilter = PermQueryReportUtil.getFilterAppIdsStr(appfilterLists);
        String permitemfilter = PermQueryReportUtil.idListToStr(permitemfilterLists);
        String cloudfilter = PermQueryReportUtil.idListToStr(cloudfilterLists);

        //如果单独过滤了云，则应该取此云下所有应用
        appfilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudfilter, appfilter);

        // 当前语言
        String localeName = RequestContext.get().getLang().name();
        // 查询SQL
        StringBuilder sql = new StringBuilder();

        // 查询SQL参数
        Object[] params;

        // The one StringBuilder is reused for every query, so it is cleared before each new
        // statement.
        sql.setLength(0);
        // 查询业务角色下的通用角色,避免多次过滤
        params = new Object[] { localeName };
        // Lists enabled common roles linked to business roles, with names in the current locale;
        // permtype is the label followed by the role name in quotes.
        sql
            .append("select rl.fid as roleid,").append(fromComRole()).append("||'“'||rl.fname||'”' as permtype,bc.fid as bizroleid ")
            .append("from t_perm_role r ")
            .append("join t_perm_role_l rl on r.fid=rl.fid ")
            .append("join t_perm_bizrolecomrole bc on bc.froleid = rl.fid ")
            .append("where r.fenable = '1' and rl.flocaleid = ? ");
        PermQueryReportUtil.appendFilters(sql, bizrolefilter, "bc", "fid");
        DataSet bizroleComroleDs = DB.queryDataSet(algoKey + "_bizroleComroleDs", DBRoute.permission, sql.toString(), params);
        Set<String> allComRoleIdSet = new HashSet<>(10);
        Set<String> allBizRoleIdSet = new HashSet<>(10);
        // Iterates a copy so that bizroleComroleDs itself is left for the join with the role
        // permissions below.
        for(Row row: bizroleComroleDs.copy()) {
            allComRoleIdSet.add(row.getString("roleid"));
            allBizRoleIdSet.add(row.getString("bizroleid"));
        }

        // 先查询业务角色下的通用角色有权功能权限
        DataSet bizRoleComRolePermDs = null;
        // 异步查询
        Future<Boolean> future = null;
        // With no linked common roles, both bizRoleComRolePermDs and future stay null, and the
        // union and row-limit check further down take their null branches.
        if (!allComRoleIdSet.isEmpty()){
            DataSet rolePermDs = PermQueryReportUtil.getRolePermDS(idSetToStr(allComRoleIdSet), appfilter, entityfilter, permitemfilter);
            // 加状态列 有权
            rolePermDs = rolePermDs.addField(hasRight(), "permstatus");
            // 关联业务角色
            bizRoleComRolePermDs = rolePermDs.join(bizroleComroleDs)
                    .on("roleid", "roleid")
                    .select(new String[]{"bizroleid", "appid", "entity", "funcpermitem", "permstatus", "ctrlfield",
                                            "ctrlfieldtype", "fieldscheme", "ctrlmode", "propkey",
                                            "datarulepermitem", "datarulename", "datarule", "permtype"}).finish();
            // 有些应用的行数可能超出范围，这里要提前判断，后面的运算会耽误时间
            // 采用异步进行行数count，不影响DB查询
            DataSet finalBizRoleComRolePermDs = bizRoleComRolePermDs.copy();
            // Counts rows of a separate copy and stops at the first row past MAX_ROWS_4SORT,
            // returning true; a full pass under the limit returns false.
            future = pool.submit(() -> {
                int count = 0;
                for (Row item : finalBizRoleComRolePermDs) {
                    if (++count > MAX_ROWS_4SORT) {
                        return true;
                    }
                }
                return false;
            });
        }

        // 查询业务角色用户组织
        sql.setLength(0);
        // Loads each business role's dimension objects of the selected type; includesubdim becomes
        // the localized yes or no literal from fisincludesuborg.
        sql
                .append("select bo.fid as bizroleid,bo.forgid as dimid,case when bo.fisincludesuborg='1' then ")
                .append(yes()).append(" else ").append(no()).append(" end as includesubdim ")
                .append("from t_perm_bizroleorg bo ")
                .append("where bo.fdimtype = ? ");
        PermQueryReportUtil.appendFilters(sql, bizrolefilter, "bo", "fid");
        PermQueryReportUtil.appendFilters(sql, selectdimtype, orgfilter, dimfilter, "bo", "forgid");
        params = new Object[] { selectdimtype };
        // 记录所有业务角色的维度ID
        DataSet bizRoleOrgDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), params);
        // With no role-to-dimension rows no report row could be joined, so an always-empty query
        // ("1!=1") is returned at once.
        if (bizRoleOrgDs.isEmpty()) {
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        } else if ("('')".equals(orgfilter)) {
            Set<String> allDimIdSet = new HashSet<>(10);
            for (Row row: bizRoleOrgDs.copy()) {
                allDimIdSet.add(row.getString("dimid"));
            }
            // 用于过滤授权对象名称集合
            orgfilter = idSetToStr(allDimIdSet);
        }

        // 业务角色授予的权限
        sql.setLength(0);
        // Direct grants fill the field-control and data-rule columns with empty strings so their
        // shape matches the inherited rows for the union.
        sql
            .append("select bp.fid as bizroleid,bp.fbizappid as appid,bp.fentitytypeid as entity,bp.fpermitemid as funcpermitem, ")
            .append(hasRight()).append(" as permstatus, '' as ctrlfield,'' as ctrlfieldtype,'' as fieldscheme,'' as ctrlmode,'' as propkey,'' as datarulepermitem,'' as datarulename,'' as datarule, ")
            .append(fromBizRole()).append(" as permtype ")
            .append("from t_perm_bizroleperm bp ")
            .append("where 1=1 ");
        PermQueryReportUtil.appendFilters(sql, bizrolefilter, "bp", "fid");
        PermQueryReportUtil.appendFilters(sql, entityfilter, "bp", "fentitytypeid");
        PermQueryReportUtil.appendFilters(sql, appfilter, "bp", "fbizappid");
        PermQueryReportUtil.appendFilters(sql, permitemfilter, "bp", "fpermitemid");

        // 业务角色用户授予的权限
        DataSet bizRolePermDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());

        // 业务角色禁用的权限
        sql.setLength(0);
        // Disabled permissions use the same column layout, marked with the ban status and source
        // labels.
        sql
           .append("select bdp.fid as bizroleid,bdp.fbizappid as appid,bdp.fentitytypeid as entity,bdp.fpermitemid as funcpermitem, ")
           .append(banRight()).append(" as permstatus, '' as ctrlfield,'' as ctrlfieldtype,'' as fieldscheme,'' as ctrlmode,'' as propkey,'' as datarulepermitem,'' as datarulename,'' as datarule, ")
           .append(fromBan()).append(" as permtype ")
           .append("from t_perm_bizroledisperm bdp ")
           .append("where 1=1 ");
        PermQueryReportUtil.appendFilters(sql, bizrolefilter, "bdp", "fid");
        PermQueryReportUtil.appendFilters(sql, entityfilter, "bdp", "fentitytypeid");
        PermQueryReportUtil.appendFilters(sql, appfilter, "bdp", "fbizappid");
        PermQueryReportUtil.appendFilters(sql, permitemfilter, "bdp", "fpermitemid");

        DataSet bizRoleDisPermDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());

        // 合并
        DataSet result = bizRoleComRolePermDs != null
                          ? bizRoleComRolePermDs.union(new DataSet[]{bizRolePermDs, bizRoleDisPermDs}
                        )
                        : bizRolePermDs.union(bizRoleDisPermDs);
        bizRolePermDs.close();

        // 业务角色
        sql.setLength(0);
        // Fetches number and locale name of the filtered business roles to add to each permission
        // row through bizroleid.
        sql
            .append("select b.fid as bizroleid,b.fnumber as number,bl.fname as name ")
            .append("from t_perm_bizrole b ")
            .append("join t_perm_bizrole_l bl on (b.fid=bl.fid and bl.flocaleid = ?) ")
            .append("where 1=1 ");
        PermQueryReportUtil.appendFilters(sql, bizrolefilter, "b", "fid");
        params = new Object[] { localeName };

        // 业务角色表
        DataSet bizroleDs = DB.queryDataSet(algoKey+"_bizroleFDS", DBRoute.permission, sql.toString(), params);
        // 业务角色信息
        result =  result.join(bizroleDs)
               .on("bizroleid", "bizroleid")
               .select(new String[]{"bizroleid", "number", "name", "appid", "entity", "funcpermitem", "permstatus", "ctrlfield",
                                    "ctrlfieldtype", "fieldscheme", "ctrlmode", "propkey",
                                    "datarulepermitem", "datarulename", "datarule", "permtype"}
               ).finish();

        // 业务应用与云关联信息
        DataSet cloudAppRelationDs = PermQueryReportUtil.getCloudAndAppDs(appfilter, cloudfilter, algoKey);
        // Rows are joined to cloud and app through appid, so with no cloud-app relation nothing
        // could remain and an empty result is returned.
        if (cloudAppRelationDs.isEmpty()) {
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }
        // 合并应用与云信息
        result =  result.join(cloudAppRelationDs)
                .on("appid", "appid")
                .select(new String[]{"bizroleid", "number", "name", "cloud", "app", "entity", "funcpermitem", "permstatus", "ctrlfield",
                                    "ctrlfieldtype", "fieldscheme", "ctrlmode", "propkey",
                                    "datarulepermitem", "datarulename", "datarule", "permtype"}
                ).finish();
        cloudAppRelationDs.close();

        // 维度信息表
        DataSet dimInfoDs = PermQueryReportUtil.getDimInfoDs(selectdimtype, orgfilter, dimfilter, algoKey);
        // 判断异步查行数，是否超限
        if (future != null && future.get()) {
            throw new AlgoExceedAllowMaxRows4SortException();
        }
        // 合并业务角色维度信息
        result = result.join(bizRoleOrgDs)
                .on("bizroleid", "bizroleid")
                .select(new String[]{"number", "name", "dimid", "includesubdim", "cloud", "app", "entity", "funcpermitem", "permstatus", "ctrlfield",
                        "ctrlfieldtype", "fieldscheme", "ctrlmode", "propkey",
                        "datarulepermitem", "datarulename", "datarule", "permtype"}
                ).finish();
        result = result.join(dimInfoDs)
                .on("dimid", "dimid")
                .select(QUERY_FIELDS)
                .finish();
        dimInfoDs.close();

        // 选择授权对象下的过滤实体
        DataSet selDimTypeEntity = PermQueryReportUtil.getSelDimTypeEntity(selectdimtype, entityfilter);
        // Joins on entity with the set that getSelDimTypeEntity builds from selectdimtype and
        // entityfilter.
        result = result.join(selDimTypeEntity)
                .on("entity", "entity")
                .select(QUERY_FIELDS)
                .finish();
        selDimTypeEntity.close();
        // 添加维度类型
        result = result.addField("'"+PermCommonUtil.getDimTypeName(selectdimtype)+"'", "dimtype");

        bizRoleOrgDs.close();
        // 过滤结果集
        return PermQueryReportUtil.orderByAndFilterResult(queryParam, result, new String[]{"number", "dimtypenum", "entity"});
    }

    /**
     * 将id集合转为查询字符串
     * @param set id集合
     * @return id查询字符串
     */
    public static String idSetToStr(Set<String> set){
        // A null or empty set gives "('')", a one-item list, so the SQL fragment built from it
        // stays valid.
        if(set==null || set.isEmpty()) {
            return "('')";
        }
        // Quotes each ID and adds a comma, then drops the last comma; e.g. {"1","2"} gives
        // "('1','2')", in HashSet iteration order.
        StringBuilder sb = new StringBuilder("(");
        for(String id : set){
            sb.append('\'').append(id).append('\'').append(',');
        }
        sb.deleteCharAt(sb.length()-1).append(')');
        return sb.toString();
    }
}
