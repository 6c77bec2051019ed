/*
 * Builds the user field-permission report data set from the filter values of a report query. Field
 * rules reach a user in two ways. Some are assigned through general roles, business roles and user
 * groups: four SQL inputs are stacked into relation rows keyed by role id, and those rows are
 * joined to the role field rules. Others are granted directly, through field details or field
 * schemes: three inputs that already carry the field columns. Both branches end with the same ten
 * columns so they can be unioned. The result is then joined, in order, with dimension info, app
 * and cloud names and the entities of the selected dimension type, and is finally sorted by user.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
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
 * 用户字段权限报表
 */
public class UserFieldPermDataRpt extends AbstractReportListDataPlugin {

    /**
     * Used as the Algo key and as the prefix of every DbInput name, so each input built in one
     * query gets a distinct name under this class.
     */
    private final String algoKey = getClass().getName();

    /**
     * Each text helper returns a localized string that already includes its surrounding single
     * quotes, so it can be appended straight into the SQL as a string literal and joined with ||
     * in the select lists.
     */
    private String yes() {
        return ResManager.loadKDString("'是'","UserFieldPermDataRpt_0","bos-permission-formplugin");
    }

    private String no() {
        return ResManager.loadKDString("'否'","UserFieldPermDataRpt_1","bos-permission-formplugin");
    }

    private String cantRead() {
        return ResManager.loadKDString("'禁止查看'","UserFieldPermDataRpt_2","bos-permission-formplugin");
    }

    private String cantWrite() {
        return ResManager.loadKDString("'禁止编辑'","UserFieldPermDataRpt_3","bos-permission-formplugin");
    }

    private String directFunc() {
        return ResManager.loadKDString("'直接授权'","UserFieldPermDataRpt_4","bos-permission-formplugin");
    }

    private String role() {
        return ResManager.loadKDString("'通用角色--'","UserFieldPermDataRpt_5","bos-permission-formplugin");
    }

    private String bizRole() {
        return ResManager.loadKDString("'业务角色--'","UserFieldPermDataRpt_6","bos-permission-formplugin");
    }

    private String containRole() {
        return ResManager.loadKDString("' 包含的通用角色--'","UserFieldPermDataRpt_7","bos-permission-formplugin");
    }

    private String usrGrp() {
        return ResManager.loadKDString("'用户组--'","UserFieldPermDataRpt_8","bos-permission-formplugin");
    }

    private String assign() {
        return ResManager.loadKDString("'分配的'","UserFieldPermDataRpt_9","bos-permission-formplugin");
    }

    /**
     * Returns the report rows for the users, dimensions, apps, entities and control mode chosen in
     * the filter. It returns a data set with no rows when no field rules match or no cloud and app
     * relation is found.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // 取出数据选择区的数据
        Map<String, String> fieldNumMap = new HashMap<>(10);
        // Fills the map from logical keys such as orgfilter to the field keys used to read the
        // filter; every filter read below except controlmode goes through it.
        PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "perm_fieldperm_report");
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
        Long dim = filterInfo.getLong(fieldNumMap.get("dimfilter"));
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(fieldNumMap.get("userfilter"));
        DynamicObjectCollection entitys = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
        DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
        DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));
        String selectDimType = filterInfo.getString(fieldNumMap.get("selectdimtype"));
        // Only the first entry is used later, as the dimension type bound in the direct
        // field-detail query.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(selectDimType);
        int controlMode = filterInfo.getInt("controlmode");
        String orgFilter = PermQueryReportUtil.idListToStr(orgs);
        String userFilter = PermQueryReportUtil.idListToStr(users);
        String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(entitys);
        String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
        String cloudFilter = PermQueryReportUtil.idListToStr(clouds);
        // Runs after both strings exist because it takes the cloud filter as input and may replace
        // the app filter, which every later app condition uses.
        appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);

        // One Algo instance serves both createDataSet calls below.
        Algo algo = Algo.create(algoKey);
        // Bound to every flocaleid placeholder so role, group and scheme names come back in the
        // request's language.
        String localeName = RequestContext.get().getLang().name();
        // The first four columns are shared by all seven inputs; roleid is kept in a variable so
        // it can be removed before the direct-grant inputs are built.
        List<Field> selectFields = new ArrayList<>(8);
        selectFields.add(new Field("userid", DataType.LongType));
        selectFields.add(new Field("dimid", DataType.LongType));
        selectFields.add(new Field("includesubdim", DataType.StringType));
        selectFields.add(new Field("permtype", DataType.StringType));
        Field roleIdField = new Field("roleid", DataType.StringType);
        selectFields.add(roleIdField);
        // Row meta for the four assignment inputs; its column order must match their select lists.
        RowMeta rowMeta = new RowMeta(selectFields.toArray(new Field[0]));

        // All seven SQL inputs read through the permission route; the empty fallbacks below use
        // the meta route instead.
        String routeKey = DBRoute.permission.getRouteKey();
        StringBuilder sql = new StringBuilder();

        // 通过通用角色分配的字段权限Input
        sql.append("select ")
                .append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,")
                .append(role()).append("||'“'||rl.fname||'”' as permtype,r.fid as roleid ")
                .append("from t_perm_userrole ur ")
                .append("join t_perm_role r on (ur.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                .append("where r.fenable = '1' and ur.fdimtype = ? ");
        // Adds the user and dimension conditions to the where clause; the same pair of calls
        // follows each of the seven queries, using that query's table alias and column.
        PermQueryReportUtil.appendFilters(sql, userFilter, "ur","fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur","forgid");
        // Values in the textual order of the placeholders: locale for the role name join, then the
        // dimension type.
        Object[] params = {localeName, selectDimType};

        DbInput userRoleInput = new DbInput(algoKey + "_userRoleInput", routeKey, sql.toString(), params, rowMeta);

        // Clears the builder for the next query; the text above was already copied into the
        // DbInput through toString.
        sql.setLength(0);

        // 通过用户组来分配的字段权限Input
        sql.append("select ")
                .append("ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,")
                .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(role()).append("||'“'||rl.fname||'”' as permtype,r.fid as roleid ")
                .append("from t_sec_usergroupstaff ugs ")
                .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                .append("where r.fenable = '1' and ugr.fdimtype = ? ");
        PermQueryReportUtil.appendFilters(sql, userFilter, "ugs","fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr","fdimid");
        // Three placeholders here: locale for the user group name, locale for the role name, then
        // the dimension type.
        params = new Object[]{localeName, localeName, selectDimType};

        DbInput usrGrpRoleInput = new DbInput(algoKey + "_usrGrpRoleInput", routeKey, sql.toString(), params, rowMeta);

        sql.setLength(0);

        // 通过业务角色来分配的字段权限Input
        sql.append("select ")
                .append("ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,")
                .append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype,r.fid as roleid ")
                .append("from t_perm_userbizrole ubr ")
                .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                .append("where r.fenable = '1' and bro.fdimtype = ? ");
        PermQueryReportUtil.appendFilters(sql, userFilter, "ubr","fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro","forgid");

        // Reuses params from the user group query; its values (locale, locale, dimension type)
        // also fit this query's placeholders for role name, business role name and dimension type.
        DbInput userBizroleInput = new DbInput(algoKey + "_userBizroleInput", routeKey, sql.toString(), params, rowMeta);

        sql.setLength(0);

        // 通过业务角色分配给用户组的字段权限Input
        sql.append("select ")
                .append("ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,")
                .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(bizRole())
                .append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype,r.fid as roleid ")
                .append("from t_sec_usergroupstaff ugs ")
                .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                .append("where r.fenable = '1' and bro.fdimtype = ? ");
        PermQueryReportUtil.appendFilters(sql, userFilter, "ugs","fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro","forgid");
        // Four placeholders: locales for the user group, role and business role names, then the
        // dimension type.
        params = new Object[]{localeName, localeName, localeName, selectDimType};

        DbInput usrGrpBizroleInput = new DbInput(algoKey + "_usrGrpBizroleInput", routeKey, sql.toString(), params, rowMeta);

        // 得到所有分配关系DataSet
        DataSet allAssignRelationDs = algo.createDataSet(new Input[]{userRoleInput, usrGrpRoleInput, userBizroleInput, usrGrpBizroleInput});

        // 得到roleIdSet,用于查询通用角色分配的字段权限数据
        Set<String> allComRoleIdSet = new HashSet<>(10);
        // Iterates a copy so allAssignRelationDs can still be used in the join below; repeated
        // role ids collapse in the set.
        for (Row row : allAssignRelationDs.copy()) {
            allComRoleIdSet.add(row.getString("roleid"));
        }

        // 得到通过角色分配的字段权限数据集
        DataSet allAssignFieldPermDs = null;
        // With no role ids the role branch is skipped, allAssignFieldPermDs stays null and only
        // direct grants remain.
        if (!allComRoleIdSet.isEmpty()) {
            StringBuilder allComRoleIds = new StringBuilder("(");
            for (String id : allComRoleIdSet) {
                allComRoleIds.append('\'').append(id).append('\'').append(',');
            }
            // Drops the trailing comma and closes the list: ids 11 and 12 go from ('11','12', to
            // ('11','12'). The set is non-empty here, so there is always a comma to remove.
            allComRoleIds.deleteCharAt(allComRoleIds.length() - 1).append(')');

            // 得到通用角色分配的字段权限数据集
            DataSet roleFieldPermDs = PermQueryReportUtil.getRoleFieldPermDs(allComRoleIds.toString(), appFilter, entityFilter, controlMode);
            // 对roleFieldPermDs和allAssignRelationDs进行join,然后得到想要的分配字段权限数据集
            allAssignFieldPermDs = roleFieldPermDs.join(allAssignRelationDs).on("roleid", "roleid")
                    .select(new String[]{"userid", "dimid", "includesubdim", "permtype",
                            "appid", "entity", "ctrlfield", "ctrlmode", "ctrlfieldtype", "fieldscheme"})
                    .finish();
        }

        // 以下为用户直接授权的字段权限查询所用的字段
        selectFields.remove(roleIdField);
        // roleid was taken out of selectFields just above; the six added columns give the same
        // ten-column order as the role join's select, which the union needs.
        selectFields.add(new Field("appid", DataType.StringType));
        selectFields.add(new Field("entity", DataType.StringType));
        selectFields.add(new Field("ctrlfield", DataType.StringType));
        selectFields.add(new Field("ctrlmode", DataType.StringType));
        selectFields.add(new Field("ctrlfieldtype", DataType.StringType));
        selectFields.add(new Field("fieldscheme", DataType.StringType));

        // New row meta for the three direct-grant inputs, replacing the one the assignment inputs
        // used.
        rowMeta = new RowMeta(selectFields.toArray(new Field[0]));
        sql.setLength(0);

        // 用户直接授权（字段权限） Input
        sql.append("select ")
                .append("ufp.fuserid as userid,ufp.forgid as dimid,case when ufp.fisincludesuborg='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,").append(directFunc()).append(" as permtype,")
                .append("fpd.fbizappid as appid,fpd.fentitytypeid as entity,fpd.ffieldname as ctrlfield,")
                .append("case when fpd.fcontrolmode = '10' then ").append(cantRead()).append(" else ").append(cantWrite()).append(" end as ctrlmode, ")
                .append("'' as ctrlfieldtype,'' as fieldscheme ")
                .append("from t_perm_userfieldperm ufp ")
                .append("join t_perm_fieldpermdetail fpd on (ufp.ffieldpermid = fpd.fid) ")
                .append("where ufp.fdimtype = ? ");

        PermQueryReportUtil.appendFilters(sql, userFilter, "ufp","fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ufp","forgid");
        // Adds the control mode, app and entity conditions on the fpd alias.
        addFiltersOnFieldPermDetail(controlMode, sql, appFilter, entityFilter);
        // Single placeholder, the dimension type; this input binds the first entry of
        // suitableDimType rather than selectDimType.
        params = new Object[]{suitableDimType[0]};

        DbInput userDirectFieldPermInput = new DbInput(algoKey + "_userDirectFieldPermInput", routeKey, sql.toString(), params, rowMeta);

        sql.setLength(0);

        // 用户直接授权（字段方案） 类型授权 Input
        sql.append("select ")
                .append("ufs.fuserid as userid,ufs.fdimid as dimid,case when ufs.fincludesub='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,").append(directFunc()).append(" as permtype,")
                .append("ufs.fappid as appid,ufs.fentnum as entity,'' as ctrlfield,")
                .append("case when fs.fcontrolmode = '10' then ").append(cantRead()).append(" else ").append(cantWrite()).append(" end as ctrlmode, ")
                .append("fs.fcontrolfieldtype as ctrlfieldtype,fsl.fname as fieldscheme ")
                .append("from t_perm_userfieldscheme ufs ")
                .append("join t_perm_fieldscheme fs on ufs.ffieldpermschemeid = fs.fid ")
                .append("join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ")
                .append("where fs.fenable = '1' and fs.ffieldfrom = '1' and ufs.fdimtype = ? ");

        // controlMode 1 keeps every scheme whose mode is not '0'; any other value keeps only that
        // mode. For example, 10 appends and fs.fcontrolmode = '10', whose rows the case expression
        // labels with the cantRead text.
        if(controlMode!=1) {
            sql.append(" and fs.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fs.fcontrolmode <> ").append("'0'");
        }
        PermQueryReportUtil.appendFilters(sql, userFilter, "ufs","fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ufs","fdimid");
        // For schemes, app and entity are filtered on the user scheme row itself, not on the
        // scheme.
        PermQueryReportUtil.appendFilters(sql, appFilter, "ufs","fappid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "ufs","fentnum");

        // Locale for the scheme name, then the dimension type.
        params = new Object[]{localeName, selectDimType};

        DbInput userDirectFieldSchemeTypeInput = new DbInput(algoKey + "_userDirectFieldSchemeTypeInput", routeKey, sql.toString(), params, rowMeta);

        sql.setLength(0);

        // 用户直接授权（字段方案） 明细授权 Input
        sql.append("select ")
                .append("ufs.fuserid as userid,ufs.fdimid as dimid,case when ufs.fincludesub='1' then ").append(yes())
                .append(" else ").append(no()).append(" end as includesubdim,").append(directFunc()).append(" as permtype,")
                .append("ufs.fappid as appid,ufs.fentnum as entity,fsd.ffieldname as ctrlfield,")
                .append("case when fsd.fcontrolmode = '10' then ").append(cantRead()).append(" else ").append(cantWrite()).append(" end as ctrlmode, ")
                .append("'' as ctrlfieldtype,fsl.fname as fieldscheme ")
                .append("from t_perm_userfieldscheme ufs ")
                .append("join t_perm_fieldscheme fs on ufs.ffieldpermschemeid = fs.fid ")
                .append("join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ")
                .append("join t_perm_fieldschemed fsd on fs.fid = fsd.fid ")
                .append("where fs.fenable = '1' and fs.ffieldfrom = '2' and ufs.fdimtype = ? ");

        // Schemes with ffieldfrom '2' yield one row per detail field, so the same control mode
        // rule is applied to each detail row instead of the scheme.
        if(controlMode!=1) {
            sql.append(" and fsd.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fsd.fcontrolmode <> ").append("'0'");
        }
        PermQueryReportUtil.appendFilters(sql, userFilter, "ufs","fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ufs","fdimid");
        PermQueryReportUtil.appendFilters(sql, appFilter, "ufs","fappid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "ufs","fentnum");

        // Locale for the scheme name, then the dimension type.
        params = new Object[]{localeName, selectDimType};

        DbInput userDirectFieldSchemeDetailInput = new DbInput(algoKey + "_userDirectFieldSchemeDetailInput", routeKey, sql.toString(), params, rowMeta);

        // 用户直接授权得到的字段数据集
        DataSet userDirectFieldPermDs = algo.createDataSet(new Input[]{userDirectFieldPermInput, userDirectFieldSchemeTypeInput, userDirectFieldSchemeDetailInput});

        //通过分配得到的和用户直接授权得到的字段权限DataSet
        DataSet allDataDs = userDirectFieldPermDs;
        // Role-based rows are added only when the role branch ran.
        if (allAssignFieldPermDs != null) {
            allDataDs = allDataDs.union(allAssignFieldPermDs);
        }
        // 如果字段权限数据为空,则返回空的DataSet
        if (allDataDs.isEmpty()) {
            // Returns a data set with no rows, since the condition 1!=1 never holds.
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }

        // 获取云、应用、实体的关系数据集
        DataSet cloudAppEntityRelationDs = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
        if (cloudAppEntityRelationDs.isEmpty()) {
            // Same empty result when no cloud and app relation exists for the app and cloud
            // filters.
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }
        // 获取维度相关信息的数据集
        DataSet dimInfoDs = PermQueryReportUtil.getDimInfoDs(selectDimType, orgFilter, dim, algoKey);
        // Joining on dimid swaps the id for dimtypenum and dimtypename taken from dimInfoDs.
        allDataDs = allDataDs.join(dimInfoDs).on("dimid", "dimid")
                .select(new String[]{"includesubdim", "permtype", "userid",
                        "dimtypenum", "dimtypename", "entity", "appid", "ctrlfield", "ctrlmode", "ctrlfieldtype", "fieldscheme"}).finish();
        // dimInfoDs is not used after the join, so it is closed here.
        dimInfoDs.close();
        // 将云、应用、实体的关系数据集与前面取得的数据集进行join
        allDataDs = allDataDs.join(cloudAppEntityRelationDs).on("appid", "appid")
                .select(new String[]{"includesubdim", "permtype", "userid",
                        "dimtypenum", "dimtypename", "entity", "app", "cloud", "ctrlfield", "ctrlmode", "ctrlfieldtype", "fieldscheme"}).finish();
        // The join above replaced appid with the app and cloud columns from the relation set,
        // which is closed here because nothing reads it again.
        cloudAppEntityRelationDs.close();

        // Entities tied to the selected dimension type, narrowed by the entity filter; the join on
        // entity keeps the same twelve columns.
        DataSet selDimTypeEntity = PermQueryReportUtil.getSelDimTypeEntity(selectDimType, entityFilter);
        allDataDs = allDataDs.join(selDimTypeEntity).on("entity", "entity")
                .select(new String[]{"includesubdim", "permtype", "userid",
                        "dimtypenum", "dimtypename", "entity", "app", "cloud", "ctrlfield", "ctrlmode", "ctrlfieldtype", "fieldscheme"}).finish();
        selDimTypeEntity.close();
        // Adds a constant dimtype column; the name is wrapped in single quotes so addField treats
        // it as a string literal.
        allDataDs = allDataDs.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");

        // Sorts by userid and applies the report's own filtering to the final set.
        return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, allDataDs, new String[]{"userid"});
    }

    // 用户直接授权得到的字段权限过滤
    private void addFiltersOnFieldPermDetail(int controlMode, StringBuilder sql, String appFilter, String entityFilter) {
        // Same control mode rule as the scheme queries: 1 means any mode except '0', and other
        // values must match exactly.
        if(controlMode!=1) {
            sql.append(" and fpd.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fpd.fcontrolmode <> ").append("'0'");
        }
        // App and entity are matched on the field-detail row's own columns.
        PermQueryReportUtil.appendFilters(sql, appFilter, "fpd","fbizappid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "fpd","fentitytypeid");
    }

}
