/*
 * Builds the data set behind a user permission overview report for one dimension type, with one
 * row for each way a user holds a grant. The query method reads the report filter and then runs a
 * series of SQL statements on the permission route. These cover roles assigned to users or user
 * groups, business roles and the general roles under them, direct function, field and data-rule
 * grants, disabled function grants, full-function users and admin groups. Role rows get per-role
 * field-permission and data-rule markers, and direct grants are full-joined per user and
 * dimension. The parts are unioned once their columns line up, joined to dimension details and
 * passed to the report utility for ordering and filtering.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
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
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class UserPermOverviewListDataRpt extends AbstractReportListDataPlugin {

    /**
     * Name of the Algo context and prefix of every DbInput name below, so each input in one run
     * gets a distinct name.
     */
    private final String algoKey = this.getClass().getName();
    /**
     * Row limit for the role-based part of the report; both row-count checks in query compare
     * against it and throw AlgoExceedAllowMaxRows4SortException when it is passed.
     */
    private static final int MAX_ROWS_4SORT = 1000000;

    /**
     * Each label method returns a localized text that already carries its own single quotes, so it
     * can be spliced straight into SQL as a string literal, alone or joined with || to other
     * values.
     */
    private String directDisFunc(){
        return ResManager.loadKDString("'直接禁权'", "UserPermOverviewListDataRpt_0", "bos-permission-formplugin");
    }

    private String yes(){
        return ResManager.loadKDString("'是'", "UserPermOverviewListDataRpt_1", "bos-permission-formplugin");
    }

    private String no(){
        return ResManager.loadKDString("'否'", "UserPermOverviewListDataRpt_2", "bos-permission-formplugin");
    }

    private String directFunc(){
        return ResManager.loadKDString("'直接授权'", "UserPermOverviewListDataRpt_3", "bos-permission-formplugin");
    }

    private String role(){
        return ResManager.loadKDString("'通用角色--'", "UserPermOverviewListDataRpt_4", "bos-permission-formplugin");
    }

    private String bizRole(){
        return ResManager.loadKDString("'业务角色--'", "UserPermOverviewListDataRpt_5", "bos-permission-formplugin");
    }

    private String usrGrp(){
        return ResManager.loadKDString("'用户组--'", "UserPermOverviewListDataRpt_6", "bos-permission-formplugin");
    }

    private String assign(){
        return ResManager.loadKDString("'分配的'", "UserPermOverviewListDataRpt_7", "bos-permission-formplugin");
    }

    private String superUser(){
        return ResManager.loadKDString("'全功能用户'", "UserPermOverviewListDataRpt_8", "bos-permission-formplugin");
    }

    private String adminGroup(){
        return ResManager.loadKDString("'管理员分组授权--'", "UserPermOverviewListDataRpt_9", "bos-permission-formplugin");
    }

    private String view(){
        return ResManager.loadKDString("'查看'", "UserPermOverviewListDataRpt_10", "bos-permission-formplugin");
    }

    /**
     * Static single-thread pool shared by every instance of this report; it runs the asynchronous
     * row count in query, so concurrent report runs wait on each other for that count.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserPermOverviewListDataRpt", 1);
    /**
     * Returns the report rows for the selected dimension type, restricted by the org, dimension
     * and user filters. Each SQL string is built in the one StringBuilder, which is reset with
     * setLength(0) before the next statement, so a DbInput or query must be created from
     * sql.toString() before that reset. The column layout is kept in permFields and rebuilt into
     * rowMeta three times, and that order decides which sets can be unioned.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();

        String selectDimType = filterInfo.getString("selectdimtype");
        // Index 0 holds the variant used for t_perm_userperm and t_perm_userfieldperm, and index 1
        // the variant used for t_perm_userfieldscheme; the other tables take selectDimType as it
        // was given.
        String upperCaseDimType = PermCommonUtil.getSuitableDimType(selectDimType)[0];
        String lowerCaseDimType = PermCommonUtil.getSuitableDimType(selectDimType)[1];

        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgfilter");
        Long dim = filterInfo.getLong("dimfilter");
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection("userfilter");

        String orgFilter = PermQueryReportUtil.idListToStr(orgs);
        String userFilter = PermQueryReportUtil.idListToStr(users);
        // Name of the request language, used to pick the localized role, group, business role and
        // admin group names through the flocaleid join conditions.
        String localeName = RequestContext.get().getLang().name();

        StringBuilder sql = new StringBuilder();

        Algo algo = Algo.create(algoKey);

        //构造字段
        List<Field> permFields = new ArrayList<>(10);
        // Nine columns in the order the two role queries select them: userid, dimid,
        // includesubdim, permtype, funcperm, id4hyperlink, roleid, starttime, endtime. roleid,
        // starttime and endtime are kept as objects so they can be removed and re-added later.
        permFields.add(new Field("userid", DataType.LongType));
        permFields.add(new Field("dimid", DataType.LongType));
        permFields.add(new Field("includesubdim", DataType.StringType));
        permFields.add(new Field("permtype", DataType.StringType));
        permFields.add(new Field("funcperm", DataType.StringType));
        permFields.add(new Field("id4hyperlink", DataType.StringType));
        Field roleIdField = new Field("roleid", DataType.StringType);
        permFields.add(roleIdField);
        Field startTimeField = new Field("starttime", DataType.DateType);
        permFields.add(startTimeField);
        Field endTimeField = new Field("endtime", DataType.DateType);
        permFields.add(endTimeField);
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        //用户 - 角色
        sql.append("select ")
                .append("ur.fuserid as userid")
                .append(",ur.forgid as dimid")
                .append(",case when ur.fisincludesuborg='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,")
                .append(role()).append("||'“'||rl.fname||'”' as permtype")
                .append(",rl.fname as funcperm")
                .append(",'role_'||ur.froleid as id4hyperlink")
                .append(",ur.froleid as roleid, ur.fstarttime as starttime,ur.fendtime as endtime ")
                .append("from t_perm_userrole ur ")
                .append("join t_perm_role r on (ur.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (ur.froleid = rl.fid and rl.flocaleid = ?) ")
                .append("where ur.fdimtype = ? and r.fenable = '1' ");
        // The user filter and the org/dimension filter are appended after the base where clause,
        // so they narrow both the user rows and the dimension rows of this query.
        PermQueryReportUtil.appendFilters(sql,userFilter,"ur", "fuserid");
        PermQueryReportUtil.appendFilters(sql,selectDimType, orgFilter,dim,"ur", "forgid");

        // Values fill the ? placeholders in text order: the role-name locale, then the dimension
        // type.
        Object[] params = {localeName,selectDimType};
        DbInput userRoleInput = new DbInput(algoKey + "_userRoleInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        //用户组 - 角色
        sql.setLength(0);
        sql.append("select ")
                .append("ugs.fuserid as userid ")
                .append(",ugr.fdimid as dimid ")
                .append(",case when ugr.fincludesub='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,")
                .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||")
                .append(role()).append("||'“'||rl.fname||'”' as permtype ")
                .append(",rl.fname as funcperm ")
                .append(",'role_'||ugr.froleid as id4hyperlink ")
                .append(",ugr.froleid as roleid, ugr.fstarttime as starttime,ugr.fendtime as endtime ")
                .append("from t_perm_usrgrprole ugr ")
                .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugr.fusrgrpid ")
                .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                .append("join t_perm_role_l rl on (ugr.froleid = rl.fid and rl.flocaleid = ?) ")
                .append("where ugr.fdimtype = ?  and r.fenable = '1' ");
        PermQueryReportUtil.appendFilters(sql,userFilter,"ugs", "fuserid");
        PermQueryReportUtil.appendFilters(sql,selectDimType, orgFilter,dim,"ugr", "fdimid");

        // Three placeholders here: user group name locale, role name locale, dimension type.
        params = new Object[]{localeName,localeName,selectDimType};
        DbInput usrGrpRoleInput = new DbInput(algoKey + "_usrGrpRoleInput",DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        // Reads both role inputs into one data set with the shared nine-column layout, so each row
        // is a role a user holds either directly or through a user group.
        DataSet userRoleRelateDs = algo.createDataSet(new Input[]{userRoleInput, usrGrpRoleInput});

        DataSet userRolePermDs = null;
        //获得角色的字段权限和数据规则
        if (!userRoleRelateDs.isEmpty()){
            //获取roleId的集合
            Set<String> roleIds = new HashSet<>(10);
            int count = 0;
            // Walks a copy, because the original set is still needed for the left join below. The
            // HashSet drops repeated role ids, while count counts every relation row.
            for (Row row : userRoleRelateDs.copy()) {
                roleIds.add(row.getString("roleid"));
                count ++;
            }

            // The pre-increment makes count one more than the row count, so exactly 1,000,000
            // relation rows gives 1,000,001 and already throws.
            if (++count > MAX_ROWS_4SORT) {
                throw new AlgoExceedAllowMaxRows4SortException();
            }

            sql.setLength(0);
            // Inner query yields one row per combination of the left-joined schemes, field details
            // and data rules of a role, flagged 0 or 1; grouping by role sums the flags. For a
            // role with two enabled field schemes and no data rule, the rows are (1,0) and (1,0),
            // the sums are 2 and 0, so fieldperm is the view label and datarule is empty. The
            // enable checks sit in the join conditions, so a disabled scheme or rule leaves the
            // role row in place with a null id.
            sql.append("select ")
                    .append("roleid")
                    .append(",case when sum(fieldpermcount) = 0 then '' else ").append(view()).append(" end as fieldperm")
                    .append(",case when sum(datarulecount) = 0 then '' else ").append(view()).append(" end as datarule ")
                    .append("from (select ")
                    .append("r.fid as roleid")
                    .append(",case when (fpd.fid is null and fs.fid is null) then 0 else 1 end as fieldpermcount")
                    .append(",case when dr.fid is null then 0 else 1 end as datarulecount ")
                    .append("from t_perm_role r ")
                    .append("left join t_perm_rolefieldscheme rfs on rfs.froleid = r.fid ")
                    .append("left join t_perm_fieldscheme fs on (rfs.ffieldpermschemeid = fs.fid and fs.fenable = '1') ")
                    .append("left join t_perm_rolefieldperm rfp on rfp.froleid = r.fid ")
                    .append("left join t_perm_fieldpermdetail fpd on rfp.ffieldpermid = fpd.fid ")
                    .append("left join t_perm_roledatarules rdr on rdr.froleid = r.fid ")
                    .append("left join t_perm_datarules_entry drse on (rdr.fdatarulesid = drse.fid) ")
                    .append("left join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                    .append("left join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
                    .append("left join t_perm_datarule dr on ((drp.fdataruleid = dr.fid or dre.fdataruleid = dr.fid) and dr.fisdetail = '1' and dr.fenable = '1') ")
                    .append("where r.fid in ").append(idSetToStr(roleIds)).append(" ")
                    .append(") as T group by T.roleid");

            //roleid，fieldperm，datarule
            DataSet roleFieldPermAndDataRule = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());

            // Left join keeps every user-role row even when the role has no marker row, and
            // reorders to the ten-column layout that the business-role queries also produce.
            userRolePermDs = userRoleRelateDs.leftJoin(roleFieldPermAndDataRule)
                    .on("roleid","roleid")
                    .select(new String[]{"userid","dimid",
                            "includesubdim","permtype",
                            "funcperm","id4hyperlink",
                            "fieldperm","datarule",
                            "starttime","endtime"})
                    .finish();
        }

        // Rebuilds the layout as userid, dimid, includesubdim, permtype, funcperm, id4hyperlink,
        // fieldperm, datarule, starttime, endtime, which matches the select lists of both
        // business-role queries and the column list of userRolePermDs.
        permFields.remove(roleIdField);
        permFields.remove(startTimeField);
        permFields.remove(endTimeField);
        permFields.add(new Field("fieldperm", DataType.StringType));
        permFields.add(new Field("datarule", DataType.StringType));
        permFields.add(startTimeField);
        permFields.add(endTimeField);
        rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        //用户 - 业务角色 - 通用角色
        sql.setLength(0);
        // Same flag-and-sum scheme as the role marker query, done inline: each business role is
        // expanded into its general roles, their schemes and rules are left-joined, and grouping
        // by every output column collapses them into one row per user, dimension, sub-dimension
        // flag and business role with its dates.
        sql.append("select ")
                .append("userid,dimid,includesubdim,permtype,funcperm,id4hyperlink")
                .append(",case when sum(fieldpermcount) = 0 then '' else ").append(view()).append(" end as fieldperm")
                .append(",case when sum(datarulecount) = 0 then '' else ").append(view()).append(" end as datarule")
                .append(",starttime,endtime ")
                .append("from (select ")
                .append("ub.fuserid as userid")
                .append(",bo.forgid as dimid")
                .append(",case when bo.fisincludesuborg='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,")
                .append(bizRole()).append("||'“'||bl.fname||'”'")
                .append(" as permtype,bl.fname as funcperm,'bizrole_'||bl.fid as id4hyperlink")
                .append(",ub.fstarttime as starttime,ub.fendtime as endtime ")
                .append(",case when (fpd.fid is null and fs.fid is null) then 0 else 1 end as fieldpermcount")
                .append(",case when dr.fid is null then 0 else 1 end as datarulecount ")
                .append("from t_perm_userbizrole ub ")
                .append("join t_perm_bizrole_l bl on (ub.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                .append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
                .append("join t_perm_bizrolecomrole bc on bc.fid = bl.fid ")
                .append("join t_perm_role r on bc.froleid = r.fid ")
                .append("left join t_perm_rolefieldscheme rfs on rfs.froleid = r.fid ")
                .append("left join t_perm_fieldscheme fs on (rfs.ffieldpermschemeid = fs.fid and fs.fenable = '1')")
                .append("left join t_perm_rolefieldperm rfp on rfp.froleid = r.fid ")
                .append("left join t_perm_fieldpermdetail fpd on rfp.ffieldpermid = fpd.fid ")
                .append("left join t_perm_roledatarules rdr on rdr.froleid = r.fid ")
                .append("left join t_perm_datarules_entry drse on (rdr.fdatarulesid = drse.fid) ")
                .append("left join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                .append("left join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
                .append("left join t_perm_datarule dr on ((drp.fdataruleid = dr.fid or dre.fdataruleid = dr.fid) and dr.fisdetail = '1' and dr.fenable = '1') ")
                .append("where r.fenable = '1' and bo.fdimtype = ?");
        PermQueryReportUtil.appendFilters(sql,userFilter,"ub", "fuserid");
        PermQueryReportUtil.appendFilters(sql,selectDimType, orgFilter,dim,"bo", "forgid");
        sql.append(") as T group by T.userid,T.dimid,T.includesubdim,T.id4hyperlink,T.permtype,T.funcperm,T.starttime,T.endtime");
        // Placeholders: business role name locale, then dimension type.
        params = new Object[]{localeName,selectDimType};
        //包含字段权限和数据规则
        DbInput userBizRolePermInput = new DbInput(algoKey + "_userBizRolePermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        //用户组 - 业务角色 - 通用角色，用户组带出的记录没有生效时间和失效时间
        sql.setLength(0);
        sql.append("select ")
                .append("userid,dimid,includesubdim,permtype,funcperm,id4hyperlink")
                .append(",case when sum(fieldpermcount) = 0 then '' else ").append(view()).append(" end as fieldperm")
                .append(",case when sum(datarulecount) = 0 then '' else ").append(view()).append(" end as datarule")
                .append(",starttime,endtime ")
                .append("from (select ")
                .append("ugs.fuserid as userid")
                .append(",bo.forgid as dimid")
                .append(",case when bo.fisincludesuborg='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,")
                .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||")
                .append(bizRole()).append("||'“'||bl.fname||'”'")
                .append(" as permtype,bl.fname as funcperm,'bizrole_'||bl.fid as id4hyperlink")
                .append(",null as starttime,null as endtime ")
                .append(",case when (fpd.fid is null and fs.fid is null) then 0 else 1 end as fieldpermcount")
                .append(",case when dr.fid is null then 0 else 1 end as datarulecount ")
                .append("from t_perm_usrgrpbizrole ugb ")
                .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
                .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                .append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                .append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
                .append("join t_perm_bizrolecomrole bc on bc.fid = bl.fid ")
                .append("join t_perm_role r on bc.froleid = r.fid ")
                .append("left join t_perm_rolefieldscheme rfs on rfs.froleid = r.fid ")
                .append("left join t_perm_fieldscheme fs on (rfs.ffieldpermschemeid = fs.fid and fs.fenable = '1')")
                .append("left join t_perm_rolefieldperm rfp on rfp.froleid = r.fid ")
                .append("left join t_perm_fieldpermdetail fpd on rfp.ffieldpermid = fpd.fid ")
                .append("left join t_perm_roledatarules rdr on rdr.froleid = r.fid ")
                .append("left join t_perm_datarules_entry drse on (rdr.fdatarulesid = drse.fid) ")
                .append("left join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                .append("left join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
                .append("left join t_perm_datarule dr on ((drp.fdataruleid = dr.fid or dre.fdataruleid = dr.fid) and dr.fisdetail = '1' and dr.fenable = '1') ")
                .append("where r.fenable = '1' and bo.fdimtype = ?");
        PermQueryReportUtil.appendFilters(sql,userFilter,"ugs", "fuserid");
        PermQueryReportUtil.appendFilters(sql,selectDimType, orgFilter,dim,"bo", "forgid");
        sql.append(") as T group by T.userid,T.dimid,T.includesubdim,T.id4hyperlink,T.permtype,T.funcperm,T.starttime,T.endtime");
        // Placeholders in order: user group name locale, business role name locale, dimension
        // type.
        params = new Object[]{localeName,localeName,selectDimType};
        //包含字段权限和数据规则
        DbInput usrGrpBizRolePermInput = new DbInput(algoKey + "_usrGrpBizRolePermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        DataSet userBizRolePermDs = algo.createDataSet(new Input[]{userBizRolePermInput,usrGrpBizRolePermInput});
        // Both sides carry the same ten columns in the same order, so the union needs no
        // reshaping.
        if (userRolePermDs != null) {
            userRolePermDs = userRolePermDs.union(userBizRolePermDs);
        } else {
            userRolePermDs = userBizRolePermDs;
        }
        // 异步判断结果集条数是否超出上限
        DataSet tempSet = userRolePermDs.copy();
        Future<Boolean> future = pool.submit(() -> {
            int count1 = 0;
            for (Row row1 : tempSet) {
                count1++;
                if (count1 > MAX_ROWS_4SORT) {
                    return true;
                }
            }
            return false;
        });

        //用户-功能直接授权
        sql.setLength(0);
        // Direct function grants carry the same label in permtype and funcperm and have no
        // id4hyperlink, fieldperm or datarule column; those are added when the direct rows are
        // rebuilt below.
        sql.append("select ")
                .append("up.fuserid as userid")
                .append(",up.forgid as dimid")
                .append(",case when up.fisincludesuborg='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,")
                .append(directFunc()).append(" as permtype,")
                .append(directFunc()).append(" as funcperm ")
                .append("from t_perm_userperm up ")
                .append("where up.fdimtype = ?  ");
        PermQueryReportUtil.appendFilters(sql,userFilter,"up", "fuserid");
        PermQueryReportUtil.appendFilters(sql,selectDimType, orgFilter,dim,"up", "forgid");

        params = new Object[]{upperCaseDimType};
        DataSet userDirectFuncPermDs = DB.queryDataSet(algoKey + "_userDirectFuncPermDs", DBRoute.permission, sql.toString(), params);

        //用户-字段直接授权和字段规则授权
        sql.setLength(0);
        // Column names end in 2 so they stay distinct from the function-grant columns in the full
        // join below. Both union branches return the view label, so a user and dimension with
        // either a direct field grant or an enabled field scheme counts as having a field
        // permission.
        sql.append("select ")
                .append("ufp.fuserid as userid2")
                .append(",ufp.forgid as dimid2")
                .append(",case when ufp.fisincludesuborg='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim2,")
                .append(view()).append(" as fieldperm ")
                .append("from t_perm_userfieldperm ufp ")
                .append("where ufp.fdimtype = ? ");
        PermQueryReportUtil.appendFilters(sql,userFilter,"ufp", "fuserid");
        PermQueryReportUtil.appendFilters(sql,selectDimType, orgFilter,dim,"ufp", "forgid");
        sql.append(" union ")
                .append("select ")
                .append("ufs.fuserid as userid2")
                .append(",ufs.fdimid as dimid2")
                .append(",case when ufs.fincludesub='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim2,")
                .append(view()).append(" as fieldperm ")
                .append("from t_perm_userfieldscheme ufs ")
                .append("join t_perm_fieldscheme fs on (ufs.ffieldpermschemeid = fs.fid and fs.fenable = '1')")
                .append("where ufs.fdimtype = ? ");
        PermQueryReportUtil.appendFilters(sql,userFilter,"ufs", "fuserid");
        PermQueryReportUtil.appendFilters(sql,selectDimType, orgFilter,dim,"ufs", "fdimid");
        // The first placeholder belongs to t_perm_userfieldperm and the second to
        // t_perm_userfieldscheme, each with its own dimension-type variant.
        params = new Object[]{upperCaseDimType, lowerCaseDimType};
        DataSet userDirectFieldPermDs = DB.queryDataSet(algoKey + "_userDirectFieldPermDs", DBRoute.permission, sql.toString(), params);

        //用户-数据规则直接授权和规则授权
        sql.setLength(0);
        // Two sources of data-rule grants, both joined to t_perm_datarule with the detail and
        // enable checks, so rules that fail either check add no row.
        sql.append("select ")
                .append("ud.fuserid as userid2")
                .append(",ud.fdimid as dimid2")
                .append(",case when ud.fisincludesub='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim2,")
                .append(view()).append(" as datarule ")
                .append("from t_perm_userdatarule ud ")
                .append("join t_perm_datarule dr on (ud.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                .append("where ud.fdimtype = ? ");
        PermQueryReportUtil.appendFilters(sql,userFilter,"ud", "fuserid");
        PermQueryReportUtil.appendFilters(sql,selectDimType, orgFilter,dim,"ud", "fdimid");
        sql.append(" union ")
                .append("select ")
                .append("udp.fuserid as userid2")
                .append(",udp.fdimid as dimid2")
                .append(",case when udp.fisincludesub='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim2,")
                .append(view()).append(" as datarule ")
                .append("from t_perm_userdatarule_prop udp ")
                .append("join t_perm_datarule dr on (udp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                .append("where udp.fdimtype = ? ");
        PermQueryReportUtil.appendFilters(sql,userFilter,"udp", "fuserid");
        PermQueryReportUtil.appendFilters(sql,selectDimType, orgFilter,dim,"udp", "fdimid");
        params = new Object[]{selectDimType, selectDimType};
        DataSet userDirectDataRuleDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), params);

        // Blocks until the background count ends, so the limit is checked before any direct rows
        // are merged or the result is built.
        if (future != null && (future.get())) {
            throw new AlgoExceedAllowMaxRows4SortException();
        }

        DataSet userDirectPermDs = null;
        //合并两个Ds
        if (!userDirectFuncPermDs.isEmpty()) {
            userDirectPermDs = userDirectFuncPermDs;
            if (!userDirectFieldPermDs.isEmpty()){
                // Full join on user, dimension and sub-dimension flag, so a row exists when either
                // side has a grant; the side without a match leaves its columns null, and the row
                // loop below resolves that.
                userDirectPermDs = userDirectPermDs.fullJoin(userDirectFieldPermDs)
                        .on("userid", "userid2")
                        .on("dimid", "dimid2")
                        .on("includesubdim", "includesubdim2")
                        .select(new String[]{"userid", "userid2", "dimid",
                                "dimid2", "includesubdim", "includesubdim2", "permtype"
                                , "funcperm", "fieldperm"
                        })
                        .finish();
            } else {
                // Adds an empty literal column so the data-rule join select and the row loop can
                // read fieldperm either way.
                userDirectPermDs = userDirectPermDs.addField("''", "fieldperm");
            }
            if (!userDirectDataRuleDs.isEmpty()){
                userDirectPermDs = userDirectPermDs.fullJoin(userDirectDataRuleDs)
                        .on("userid", "userid2")
                        .on("dimid", "dimid2")
                        .on("includesubdim", "includesubdim2")
                        .select(new String[]{"userid", "userid2", "dimid",
                                "dimid2", "includesubdim", "includesubdim2", "permtype"
                                , "funcperm", "fieldperm", "datarule"
                        })
                        .finish();
            } else {
                userDirectPermDs = userDirectPermDs.addField("''", "datarule");
            }
        }

        //全功能用户 - 管理员分组 - 直接禁权 - 功能禁权
        permFields.remove(startTimeField);
        permFields.remove(endTimeField);
        rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        if (userDirectPermDs != null) {
            DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
            // For each key, takes the function-grant value when it is non-empty, else the value
            // from the joined side. For a user 5 with a field grant on dimension 7 but no function
            // grant there, userid is empty and userid2 is 5, so rowData[0] becomes 5 while
            // permtype and funcperm stay null.
            for (Row row : userDirectPermDs) {
                Object[] rowData = new Object[8];
                rowData[0] = StringUtils.isNotEmpty(row.getString("userid")) ? row.getString("userid") : row.getString("userid2");
                rowData[1] = StringUtils.isNotEmpty(row.getString("dimid")) ? row.getString("dimid") : row.getString("dimid2");
                rowData[2] = StringUtils.isNotEmpty(row.getString("includesubdim")) ? row.getString("includesubdim") : row.getString("includesubdim2");
                rowData[3] = row.getString("permtype");
                rowData[4] = row.getString("funcperm");
                rowData[5] = "''";
                rowData[6] = row.getString("fieldperm");
                rowData[7] = row.getString("datarule");
                dataSetBuilder.append(rowData);
            }
            userDirectPermDs = dataSetBuilder.build();
        }

        sql.setLength(0);
        // Distinct removes repeated disabled-grant rows for the same user, dimension and
        // sub-dimension flag; the empty literals fill the eight-column layout.
        sql.append("select distinct ")
                .append("dp.fuserid as userid")
                .append(",dp.forgid as dimid,case when dp.fisincludesuborg='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,")
                .append(directDisFunc()).append(" as permtype,")
                .append(directDisFunc()).append(" as funcperm,'' as id4hyperlink, '' as fieldperm,'' as datarule ")
                .append("from t_perm_disfunperm dp ")
                .append("where dp.fdimtype = ? ");

        PermQueryReportUtil.appendFilters(sql,userFilter,"dp", "fuserid");
        PermQueryReportUtil.appendFilters(sql,selectDimType, orgFilter,dim,"dp", "forgid");

        params = new Object[]{selectDimType};
        DbInput userDisPermInput = new DbInput(algoKey + "_userDisPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        sql.setLength(0);
        // Full-function users get dimension 0 and an empty sub-dimension flag. The join to
        // t_sec_user keeps only users that have a user record, and where 1=1 lets the user filter
        // be appended after a where clause, as in the other queries.
        sql.append("select su.fuserid as userid,0 as dimid,'' as includesubdim,")
                .append(superUser()).append(" as permtype,'' as funcperm,'' as id4hyperlink, '' as fieldperm,'' as datarule ")
                .append("from t_perm_superuser su ")
                .append("join t_sec_user u on u.fid=su.fuserid ")
                .append("where 1=1 ");

        PermQueryReportUtil.appendFilters(sql,userFilter,"su", "fuserid");

        // No parameters, since this statement has no placeholders and the user filter is appended
        // as text.
        DbInput superUserInput = new DbInput(algoKey + "_superUserInput", DBRoute.permission.getRouteKey(), sql.toString(), null, rowMeta);

        sql.setLength(0);
        // Only the user filter applies here; admin group grants get dimension 0 and are kept only
        // when their admin scheme is enabled.
        sql.append("select ua.fuserid as userid,0 as dimid,'' as includesubdim,")
                .append(adminGroup()).append("||'“'||al.fname||'”' as permtype,'' as funcperm,'' as id4hyperlink, '' as fieldperm,'' as datarule ")
                .append("from t_perm_useradmingroup ua ")
                .append("join t_sec_user u on u.fid=ua.fuserid ")
                .append("join t_perm_admingroup a on a.fid=ua.fadmingroupid ")
                .append("join t_perm_adminscheme ac on ac.fid = a.fadminscheme ")
                .append("join t_perm_admingroup_l al on al.fid=a.fid ")
                .append("where al.flocaleid = ? and ac.fenable = '1' ");

        PermQueryReportUtil.appendFilters(sql,userFilter,"ua", "fuserid");

        params = new Object[]{localeName};
        DbInput userAdminInput = new DbInput(algoKey + "_userAdminInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        // All three inputs and the rebuilt direct rows share the eight-column layout, which lets
        // them be combined before the time columns exist.
        DataSet result = algo.createDataSet(new Input[]{superUserInput, userAdminInput, userDisPermInput});
        if(userDirectPermDs!=null){
            result = result.union(userDirectPermDs);
        }
        // Null start and end times must be added before the union with the role rows, which carry
        // ten columns ending in starttime and endtime.
        result = result.addField("null", "starttime")
                .addField("null", "endtime");
        if(userRolePermDs!=null){
            result = result.union(userRolePermDs);
        }
        // Rows of user ids 1, 2 and 3 are removed from every grant source at once.
        result = result.filter("userid not in (1,2,3)");

        // Left join swaps the raw dimid for the dimension number and name from dimInfoDs; rows
        // without a match keep null dimension columns instead of being dropped.
        DataSet dimInfoDs = PermQueryReportUtil.getDimInfoDs(selectDimType,orgFilter,dim,algoKey);
        //结果集level连接dim DS
        result = result.leftJoin(dimInfoDs)
                .on("dimid","dimid")
                .select(new String[]{"userid","dimtypenum"
                        ,"dimtypename","includesubdim", "permtype",
                        "funcperm" ,"id4hyperlink" ,
                        "fieldperm","datarule",
                        "starttime","endtime"})
                .finish();
        // Adds the selected dimension type's display name as a quoted constant, so every row shows
        // the same value.
        result = result.addField("'"+ PermCommonUtil.getDimTypeName(selectDimType)+"'","dimtype");

        // The report utility applies ordering and row filtering, with userid and dimtypenum passed
        // as the ordering keys.
        return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, result, new String[]{"userid", "dimtypenum"});
    }

    /**
     * Turns a set of ids into an SQL IN list by quoting each id and joining them with commas, for
     * example {"101","102"} gives ('101','102') in the set's iteration order. A null or empty set
     * gives (''). Here it is only called with a non-empty set, since the role ids come from a
     * non-empty data set.
     */
    public static String idSetToStr(Set<String> set){
        if(set!=null && !set.isEmpty()){
            StringBuilder sb = new StringBuilder("(");
            for (String id : set) {
                sb.append('\'').append(id).append('\'').append(',');
            }
            // Removes the comma after the last id before closing the parenthesis.
            return sb.deleteCharAt(sb.length()-1).append(')').toString();
        }
        return "('')";
    }
}
