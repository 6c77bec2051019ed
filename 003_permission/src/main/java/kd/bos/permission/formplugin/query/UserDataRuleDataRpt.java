/*
 * Builds a report of the data rules that limit each user, gathered through direct grants, roles,
 * business roles and user groups. query reads the report filters and checks
 * PermCommonUtil.hasEnableOldDataRule(). On the old setting it builds SQL over data-permission
 * entries. Otherwise it builds SQL over data rules, adding property rules when the permission-item
 * filter allows them. All SQL texts share one StringBuilder and one RowMeta, and the resulting
 * inputs are combined by one Algo instance. The combined rows are joined with dimension, cloud/app
 * and entity data, tagged with the dimension type name and passed to PermQueryReportUtil for
 * ordering and filtering.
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
 * 用户控制数据范围报表
 */
public class UserDataRuleDataRpt extends AbstractReportListDataPlugin {
    /**
     * Class name, used both as the Algo key and as the key given to every DbInput built in query.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * Returns the localized word for yes. The default text carries its own single quotes, so the
     * result is spliced straight into SQL as a string literal in each includesubdim CASE
     * expression.
     */
    private String yes(){
        //是
        return ResManager.loadKDString("'是'", "UserDataRuleDataRpt_0", "bos-permission-formplugin");
    }

    /**
     * Counterpart of yes(), used as the ELSE branch of each includesubdim CASE, so any flag value
     * other than '1', null included, shows this text. It also keeps the surrounding quotes, and a
     * translated text without them would not be a SQL string literal.
     */
    private String no(){
        //否
        return ResManager.loadKDString("'否'", "UserDataRuleDataRpt_1", "bos-permission-formplugin");
    }

    /**
     * Quoted label that forms the whole permtype value for rows granted to the user directly; no
     * role or group name is appended to it.
     */
    private String directFunc(){
        //直接授权
        return ResManager.loadKDString("'直接授权'", "UserDataRuleDataRpt_2", "bos-permission-formplugin");
    }

    /**
     * Quoted prefix for rows that come from a role. The SQL appends the role name in curly quotes
     * with ||, so with the default text a role named Sales yields 通用角色--“Sales”.
     */
    private String role(){
        //通用角色--
        return ResManager.loadKDString("'通用角色--'", "UserDataRuleDataRpt_3", "bos-permission-formplugin");
    }

    /**
     * Quoted prefix for business-role rows. It is followed by the business role name in curly
     * quotes, then containRole() and the contained role name.
     */
    private String bizRole(){
        //业务角色--
        return ResManager.loadKDString("'业务角色--'", "UserDataRuleDataRpt_4", "bos-permission-formplugin");
    }

    /**
     * Quoted text linking a business role to the role it contains. Unlike the other labels, its
     * default text starts with a space inside the quotes, which separates it from the business
     * role name before it. Example: business role B1 containing role R1 gives 业务角色--“B1”
     * 包含的通用角色--“R1”.
     */
    private String containRole(){
        //包含的通用角色--
        return ResManager.loadKDString("' 包含的通用角色--'", "UserDataRuleDataRpt_5", "bos-permission-formplugin");
    }

    /**
     * Quoted prefix for rows reached through a user group, followed by the group name from
     * t_sec_usergroup_l in curly quotes.
     */
    private String usrGrp(){
        //用户组--
        return ResManager.loadKDString("'用户组--'", "UserDataRuleDataRpt_6", "bos-permission-formplugin");
    }

    /**
     * Quoted word placed between the user-group part and the role or business-role part. Example:
     * group G1 with role R1 gives 用户组--“G1”分配的通用角色--“R1”.
     */
    private String assign(){
        //分配的
        return ResManager.loadKDString("'分配的'", "UserDataRuleDataRpt_7", "bos-permission-formplugin");
    }

    /**
     * The Object argument is not read. Each grant path becomes a DbInput only when its branch
     * condition holds, and the unions are chosen by the same conditions afterwards. The returned
     * DataSet has the columns of the last join plus dimtype, or no rows at all when nothing
     * matches.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        //用户控制数据范围所有数据：
        Map<String,String> fieldNumMap = new HashMap<>(10);
        // Fills fieldNumMap from the perm_datarule_report form. Each filter below is then read
        // through the number mapped to its logical key, such as orgfilter or userfilter.
        PermQueryReportUtil.loadFieldNumMap(fieldNumMap,"perm_datarule_report");

        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObjectCollection orgColl = filterInfo.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
        // The dimension filter is a single Long, while org, user, entity, app, cloud and
        // permission-item filters are collections.
        Long dimFilter = filterInfo.getLong(fieldNumMap.get("dimfilter"));
        DynamicObjectCollection userColl = filterInfo.getDynamicObjectCollection(fieldNumMap.get("userfilter"));
        DynamicObjectCollection entityColl = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
        DynamicObjectCollection appColl = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
        DynamicObjectCollection cloudColl=filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));
        DynamicObjectCollection permitemColl=filterInfo.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));
        // Dimension type code chosen in the filter. Every query below binds it, or a value derived
        // from it, to its fdimtype condition.
        String selectDimType = filterInfo.getString(fieldNumMap.get("selectdimtype"));

        // Org and user collections are turned into list strings for appendFilters; entity and app
        // collections go through their own helpers.
        String filterOrg=PermQueryReportUtil.idListToStr(orgColl);
        String filterUser=PermQueryReportUtil.idListToStr(userColl);
        String filterEntityStr=PermQueryReportUtil.getFilterEntityNumsStr(entityColl);
        String filterAppStr=PermQueryReportUtil.getFilterAppIdsStr(appColl);
        // Permission-item list string. It feeds the two branch flags below and the fpermitemid
        // filter of the new data-rule queries.
        String filterPermStr=PermQueryReportUtil.idListToStr(permitemColl);
        String filterCloudStr=PermQueryReportUtil.idListToStr(cloudColl);

        // The app filter is recomputed from the cloud filter before any SQL is built, because
        // every app condition below and getCloudAndAppDs later use this updated string.
        filterAppStr=PermQueryReportUtil.updateAppFilterIfOnlyCloud(filterCloudStr, filterAppStr);

        //控制组件版本：
        boolean isOldRule= PermCommonUtil.hasEnableOldDataRule();

        // True when the permission-item string contains the fixed item id that every old-style row
        // carries, or equals the literal ('') itself. The old-style branch runs only when this
        // holds.
        boolean containViewPermOrNull = filterPermStr.contains("47150e89000000ac") || filterPermStr.equals("('')");
        // Same kind of test against two other fixed item ids. When true, the new-style branch also
        // builds the five property-rule inputs and includes them in the union.
        boolean containNewOrEditPermOrNull =  filterPermStr.contains("47156aff000000ac") ||
                filterPermStr.contains("4715a0df000000ac") || filterPermStr.equals("('')");

        // One Algo instance keyed by algoKey produces the union data set from whichever inputs are
        // built.
        Algo algo = Algo.create(algoKey);
        // Name of the current request language, bound to every flocaleid parameter so that role,
        // business role, user group and data rule names come out in that language.
        String langStr= RequestContext.get().getLang().name();
        // Single buffer reused for every SQL text. Each block clears it with setLength(0) after
        // making its DbInput; without that reset, the next SELECT would be appended to the
        // previous one.
        StringBuilder sb = new StringBuilder();

        //select字段SQL,按顺序
        List<Field> selectFldList = new ArrayList<>(8);
        // Field order must match the column order of every SELECT below, since all inputs share
        // the RowMeta built from this list. The initial capacity of 8 is only a hint; the list
        // grows to ten fields.
        selectFldList.add(new Field("userid", DataType.LongType));
        selectFldList.add(new Field("dimid", DataType.LongType));
        // includesubdim is the localized yes/no text produced by the CASE in each query, not the
        // raw flag.
        selectFldList.add(new Field("includesubdim", DataType.StringType));
        selectFldList.add(new Field("appid", DataType.StringType));
        selectFldList.add(new Field("entity", DataType.StringType));
        // Stored as a string. Old-style rows put a fixed id literal here, new data-rule rows the
        // stored fpermitemid, and property-rule rows another fixed literal.
        selectFldList.add(new Field("datarulepermitem", DataType.StringType));
        // propkey is '' except in property-rule rows, where it is the property entity number and
        // the property key joined by a comma.
        selectFldList.add(new Field("propkey", DataType.StringType));
        selectFldList.add(new Field("datarulename", DataType.StringType));
        selectFldList.add(new Field("datarule", DataType.StringType));
        // Readable grant path built from the label methods above plus names from the *_l tables.
        selectFldList.add(new Field("permtype", DataType.StringType));
        // Shared by all fifteen possible inputs, so every query has to produce exactly these ten
        // columns.
        RowMeta rowMeta = new RowMeta(selectFldList.toArray(new Field[0]));

        //各种input定义：
        DbInput userDirectDataPermInput = null;
        // Each input stays null unless its branch assigns it. Only assigned inputs are put into
        // the arrays given to createDataSet.
        DbInput userDirectDataRuleInput = null;
        DbInput userDirectPropRuleInput = null;
        DbInput userRoleDataPermInput = null;
        DbInput userRoleDataRuleInput = null;
        DbInput userRolePropRuleInput = null;
        DbInput userBizroleDataPermInput = null;
        DbInput userBizroleDataRuleInput = null;
        DbInput userBizrolePropRuleInput = null;
        DbInput usrGrpRoleDataPermInput = null;
        DbInput usrGrpRoleDataRuleInput = null;
        DbInput usrGrpRolePropRuleInput = null;
        DbInput usrGrpBizroleDataPermInput = null;
        DbInput usrGrpBizroleDataRuleInput = null;
        DbInput usrGrpBizrolePropRuleInput = null;

        // Reassigned before each DbInput, with exactly as many values as that SQL has ? markers,
        // in the order they appear in the text.
        Object[] params;
        // Stays null when isOldRule is true but containViewPermOrNull is false, since neither
        // createDataSet call runs then.
        DataSet allDataDS = null;
        // Old-style branch: five queries over t_perm_datapermentry. Each row carries the same
        // fixed permission item, an empty propkey and an empty datarulename.
        if(isOldRule && containViewPermOrNull) {
            //旧版：用户直接授权查看权限
            sb.append("select ").append(
                    "udp.fuserid as userid,udp.forgid as dimid,case when udp.fisincludesuborg='1' then ").append(yes())
                    .append(" else ").append(no()).append(" end as includesubdim,").append(
                    "dpe.fbizappid as appid,dpe.fentitytypeid as entity,'47150e89000000ac' as datarulepermitem,'' as propkey,'' as datarulename,dpe.frule as datarule,")
                  .append(directFunc()).append(" as permtype ").append("from t_perm_userdataperm udp ")
                  .append("join t_perm_datapermentry dpe on (udp.fdatapermid = dpe.fid) ").append("where udp.fdimtype = ? ");
            // appendFilters receives each filter string with the table alias and column it should
            // constrain. The dimension overload also receives selectDimType and dimFilter.
            PermQueryReportUtil.appendFilters(sb,filterUser,"udp","fuserid");
            PermQueryReportUtil.appendFilters(sb,selectDimType,filterOrg,dimFilter,"udp","forgid");
            PermQueryReportUtil.appendFilters(sb,filterEntityStr,"dpe","fentitytypeid");
            PermQueryReportUtil.appendFilters(sb,filterAppStr,"dpe","fbizappid");
            // Only this first old-style query binds the first element returned by
            // getSuitableDimType; the other four old-style queries bind selectDimType as it is.
            String[] selectDimTypeFilter = PermCommonUtil.getSuitableDimType(selectDimType);
            // One ? in this SQL: udp.fdimtype.
            params = new Object[]{selectDimTypeFilter[0]};
            // Runs on the permission route and yields rows in the shape of rowMeta.
            userDirectDataPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
            // Cleared so that the role query starts from an empty buffer.
            sb.setLength(0);

            //旧版：用户隶属的角色对应的查看权限
            sb.append("select ")
                .append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ")
                .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                .append("dpe.fbizappid as appid,dpe.fentitytypeid as entity,'47150e89000000ac' as datarulepermitem,'' as propkey,'' as datarulename,dpe.frule as datarule,")
                .append(role()).append("||'“'||rl.fname||'”' as permtype ")
                .append("from t_perm_userrole ur ")
                .append("join t_perm_role r on (ur.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_roledataperm rdp on (rdp.froleid = r.fid) ")
                .append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
                .append("where r.fenable = '1' and ur.fdimtype = ? ");
            // Only enabled roles (r.fenable = '1') contribute, and the role name comes from
            // t_perm_role_l in the request language.
            PermQueryReportUtil.appendFilters(sb, filterUser, "ur", "fuserid");
            PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "ur", "forgid");
            PermQueryReportUtil.appendFilters(sb, filterEntityStr, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sb, filterAppStr, "dpe", "fbizappid");
            // Two ? markers: rl.flocaleid comes first in the text, then ur.fdimtype, so langStr
            // must precede selectDimType.
            params = new Object[]{langStr, selectDimType};
            userRoleDataPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
            sb.setLength(0);

            //旧版：用户的业务角色等对应的通用角色的查看权限
            sb.append("select ")
            .append("ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
            .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
            .append("dpe.fbizappid as appid,dpe.fentitytypeid as entity,'47150e89000000ac' as datarulepermitem,'' as propkey,'' as datarulename,dpe.frule as datarule,")
            .append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
            .append("from t_perm_userbizrole ubr ")
            .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
            .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
            .append("join t_perm_role r on (brcr.froleid = r.fid) ")
            .append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
            .append("join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ")
            .append("join t_perm_roledataperm rdp on (rdp.froleid = rl.fid) ")
            .append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
            .append("where r.fenable = '1' and bro.fdimtype = ? ");
            // The dimension and its include-sub flag come from the business role's organisation
            // rows (bro), not from the user link (ubr). That is why the dimension filter targets
            // bro.forgid.
            PermQueryReportUtil.appendFilters(sb, filterUser, "ubr", "fuserid");
            PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "bro", "forgid");
            PermQueryReportUtil.appendFilters(sb, filterEntityStr, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sb, filterAppStr, "dpe", "fbizappid");
            // Order follows the SQL text: the rl locale, the bl locale, then bro.fdimtype.
            params = new Object[]{langStr, langStr, selectDimType};
            userBizroleDataPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
            // Reset before the user-group queries.
            sb.setLength(0);
            //用户组相关的查看权限仅在启用旧版控制数据组件时参与计算
            //旧版：用户用户组对应的角色的查看权限
            sb.append("select ")
            .append("ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ")
            .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
            .append("dpe.fbizappid as appid,dpe.fentitytypeid as entity,'47150e89000000ac' as datarulepermitem,'' as propkey,'' as datarulename,dpe.frule as datarule,")
            .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(role())
            .append("||'“'||rl.fname||'”' as permtype ")
            .append("from t_sec_usergroupstaff ugs ")
            .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) " )
            .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
            .append("join t_perm_role r on (ugr.froleid = r.fid) ")
            .append("join t_perm_role_l rl on (ugr.froleid = rl.fid and rl.flocaleid= ?) ")
            .append("join t_perm_roledataperm rdp on (rdp.froleid = rl.fid) ")
            .append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
            .append("where r.fenable = '1' and ugr.fdimtype = ? ");
            // Dimension filters target ugr.fdimid, because the group-role link stores the
            // dimension in fdimid and its flag in fincludesub.
            PermQueryReportUtil.appendFilters(sb, filterUser, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "ugr", "fdimid");
            PermQueryReportUtil.appendFilters(sb, filterEntityStr, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sb, filterAppStr, "dpe", "fbizappid");
            // The ugl locale, the rl locale, then ugr.fdimtype.
            params = new Object[]{langStr, langStr, selectDimType};
            usrGrpRoleDataPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
            sb.setLength(0);

            //旧版：用户用户组对应的业务角色的查看权限
            sb.append("select ")
            .append("ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
            .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
            .append("dpe.fbizappid as appid,dpe.fentitytypeid as entity,'47150e89000000ac' as datarulepermitem,'' as propkey,'' as datarulename,dpe.frule as datarule,")
            .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(bizRole())
            .append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
            .append("from t_sec_usergroupstaff ugs ")
            .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) " )
            .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
            .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
            .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
            .append("join t_perm_role r on (brcr.froleid = r.fid) ")
            .append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
            .append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
            .append("join t_perm_roledataperm rdp on (rdp.froleid = rl.fid) ")
            .append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
            .append("where r.fenable = '1' and bro.fdimtype = ? ");
            // The user comes from the group membership (ugs), while the dimension comes from the
            // organisations of the group's business role (bro).
            PermQueryReportUtil.appendFilters(sb, filterUser, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "bro", "forgid");
            PermQueryReportUtil.appendFilters(sb, filterEntityStr, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sb, filterAppStr, "dpe", "fbizappid");
            // Four ? markers: the ugl, rl and bl locales, then bro.fdimtype.
            params = new Object[]{langStr, langStr, langStr, selectDimType};
            // sb is not cleared after this query. The new-style branch, which clears it first,
            // needs isOldRule to be false and so cannot run in the same call.
            usrGrpBizroleDataPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
        }

        // New-style branch: five data-rule queries always, plus five property-rule queries when
        // containNewOrEditPermOrNull is true. Only rules with fisdetail = '1' and fenable = '1'
        // are joined in.
        if(!isOldRule ){
            //新版：用户直接授权的数据规则
            sb.setLength(0);
            // Direct grants read app, entity and permission item straight from
            // t_perm_userdatarule, not through a rule-set entry. A null or non-'1' fisincludesub
            // falls to no().
            sb.append("select ").append(
                "ud.fuserid as userid,ud.fdimid as dimid,case when ud.fisincludesub='1' then ")
                .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                .append("ud.fappid as appid,ud.fentitynum as entity,ud.fpermitemid as datarulepermitem,")
                .append("'' as propkey,drl.fname as datarulename,dr.frule as datarule,")
                .append(directFunc()).append(" as permtype ")
                .append("from t_perm_userdatarule ud ")
                .append("join t_perm_datarule dr on (ud.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                .append("join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                .append("where ud.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sb, filterUser, "ud", "fuserid");
            PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "ud", "fdimid");
            PermQueryReportUtil.appendFilters(sb, filterEntityStr, "ud", "fentitynum");
            PermQueryReportUtil.appendFilters(sb, filterAppStr, "ud", "fappid");
            // Data-rule queries also constrain the permission item column, which the old-style and
            // property-rule queries do not.
            PermQueryReportUtil.appendFilters(sb, filterPermStr, "ud", "fpermitemid");
            // The drl locale, then ud.fdimtype.
            params = new Object[]{langStr, selectDimType};
            userDirectDataRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
            // Cleared before the role data-rule query.
            sb.setLength(0);

            //用户隶属的角色对应的数据规则
            sb.append("select ")
                .append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ")
                .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                .append("drse.fbizappid as appid,drse.fentitynum as entity,dre.fpermitemid as datarulepermitem,")
                .append("'' as propkey,drl.fname as datarulename,dr.frule as datarule,")
                .append(role()).append("||'“'||rl.fname||'”' as permtype ")
                .append("from t_perm_userrole ur ")
                .append("join t_perm_roledatarules rdrs on (ur.froleid = rdrs.froleid) ")
                .append("join t_perm_role r on (ur.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (ur.froleid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                .append("join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                .append("where r.fenable = '1' and ur.fdimtype = ? ");
            // Role rules are reached through role, rule set (t_perm_roledatarules), rule-set entry
            // (drse), rule entry (dre) and rule. App and entity come from drse, and the permission
            // item from dre.
            PermQueryReportUtil.appendFilters(sb, filterUser, "ur", "fuserid");
            PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "ur", "forgid");
            PermQueryReportUtil.appendFilters(sb, filterEntityStr, "drse", "fentitynum");
            PermQueryReportUtil.appendFilters(sb, filterAppStr, "drse", "fbizappid");
            PermQueryReportUtil.appendFilters(sb, filterPermStr, "dre", "fpermitemid");
            // The rl locale, the drl locale, then ur.fdimtype.
            params = new Object[]{langStr, langStr, selectDimType};
            userRoleDataRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
            sb.setLength(0);

            //用户所属用户组的角色对应的数据规则
            sb.append("select ").append(
                "ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ")
                .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                .append("drse.fbizappid as appid,drse.fentitynum as entity,dre.fpermitemid as datarulepermitem,")
                .append("'' as propkey,drl.fname as datarulename,dr.frule as datarule,")
                .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(role())
                .append("||'“'||rl.fname||'”' as permtype ")
                .append("from t_sec_usergroupstaff ugs ")
                .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) " )
                .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (ugr.froleid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_roledatarules rdrs on (ugr.froleid = rdrs.froleid) ")
                .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                .append("join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                .append("where r.fenable = '1' and ugr.fdimtype = ? ");
            // Same rule-set path as the role query, but the role is reached through the user's
            // group. The dimension is taken from ugr.
            PermQueryReportUtil.appendFilters(sb, filterUser, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "ugr", "fdimid");
            PermQueryReportUtil.appendFilters(sb, filterEntityStr, "drse", "fentitynum");
            PermQueryReportUtil.appendFilters(sb, filterAppStr, "drse", "fbizappid");
            PermQueryReportUtil.appendFilters(sb, filterPermStr, "dre", "fpermitemid");
            // The ugl, rl and drl locales, then ugr.fdimtype.
            params = new Object[]{langStr, langStr, langStr, selectDimType};
            usrGrpRoleDataRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
            sb.setLength(0);

            //用户的业务角色等对应的数据规则
            sb.append("select ").append(
                "ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                .append("drse.fbizappid as appid,drse.fentitynum as entity,dre.fpermitemid as datarulepermitem,")
                .append("'' as propkey,drl.fname as datarulename,dr.frule as datarule,")
                .append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
                .append("from t_perm_userbizrole ubr ")
                .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                .append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ")
                .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                .append("join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                .append("where r.fenable = '1' and bro.fdimtype = ? ");
            // The business role expands to its contained roles through brcr, and those roles' rule
            // sets supply the rules. The dimension comes from bro.
            PermQueryReportUtil.appendFilters(sb, filterUser, "ubr", "fuserid");
            PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "bro", "forgid");
            PermQueryReportUtil.appendFilters(sb, filterEntityStr, "drse", "fentitynum");
            PermQueryReportUtil.appendFilters(sb, filterAppStr, "drse", "fbizappid");
            PermQueryReportUtil.appendFilters(sb, filterPermStr, "dre", "fpermitemid");
            // The rl, bl and drl locales, then bro.fdimtype.
            params = new Object[]{langStr, langStr, langStr, selectDimType};
            userBizroleDataRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
            sb.setLength(0);

            //用户所属用户组的业务角色等对应的数据规则
            sb.append("select ").append(
                "ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                .append("drse.fbizappid as appid,drse.fentitynum as entity,dre.fpermitemid as datarulepermitem,")
                .append("'' as propkey,drl.fname as datarulename,dr.frule as datarule,")
                .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(bizRole())
                .append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
                .append("from t_sec_usergroupstaff ugs ")
                .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) " )
                .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                .append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ")
                .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                .append("join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                .append("where r.fenable = '1' and bro.fdimtype = ? ");
            // Combines the group membership, the group's business roles, their contained roles and
            // those roles' rule sets.
            PermQueryReportUtil.appendFilters(sb, filterUser, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "bro", "forgid");
            PermQueryReportUtil.appendFilters(sb, filterEntityStr, "drse", "fentitynum");
            PermQueryReportUtil.appendFilters(sb, filterAppStr, "drse", "fbizappid");
            PermQueryReportUtil.appendFilters(sb, filterPermStr, "dre", "fpermitemid");
            // Five ? markers: the ugl, rl, bl and drl locales, then bro.fdimtype.
            params = new Object[]{langStr, langStr, langStr, langStr, selectDimType};
            usrGrpBizroleDataRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
            // Cleared before the optional property-rule queries.
            sb.setLength(0);

            // In property-rule inputs, datarulepermitem is a fixed literal instead of a stored id,
            // and no permission-item filter is appended.
            if(containNewOrEditPermOrNull) {
                //新数据规则：用户直接授权（属性控制）
                sb.append("select ").append(
                    "udp.fuserid as userid,udp.fdimid as dimid,case when udp.fisincludesub='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append("udp.fappid as appid,udp.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,udp.fpropentnum || ',' || udp.fpropkey as propkey,")
                    .append("drl.fname as datarulename,dr.frule as datarule,")
                    .append(directFunc()).append(" as permtype ")
                    .append("from t_perm_userdatarule_prop udp ")
                    .append("join t_perm_datarule dr on (udp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                    .append("join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                    .append("where udp.fdimtype = ? ");
                // Direct property grants come from t_perm_userdatarule_prop. propkey joins
                // fpropentnum and fpropkey with a comma; for example, entity number bd_a and key
                // name give bd_a,name.
                PermQueryReportUtil.appendFilters(sb, filterUser, "udp", "fuserid");
                PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "udp", "fdimid");
                PermQueryReportUtil.appendFilters(sb, filterEntityStr, "udp", "fentitynum");
                PermQueryReportUtil.appendFilters(sb, filterAppStr, "udp", "fappid");
                // The drl locale, then udp.fdimtype.
                params = new Object[]{langStr, selectDimType};
                userDirectPropRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
                sb.setLength(0);

                //新数据规则：用户隶属的角色对应的属性规则
                sb.append("select ")
                    .append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append("drse.fbizappid as appid,drse.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,drp.fpropentnum || ',' || drp.fpropkey as propkey,")
                    .append("drl.fname as datarulename,dr.frule as datarule,")
                    .append(role()).append("||'“'||rl.fname||'”' as permtype ")
                    .append("from t_perm_userrole ur ")
                    .append("join t_perm_roledatarules rdrs on (ur.froleid = rdrs.froleid) ")
                    .append("join t_perm_role r on (ur.froleid = r.fid) ")
                    .append("join t_perm_role_l rl on (ur.froleid = rl.fid and rl.flocaleid= ?) ")
                    .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                    .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
                    .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                    .append("join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                    .append("where r.fenable = '1' and ur.fdimtype = ? ");
                // Same role path as the role data-rule query, except that the rule-set entry is
                // joined to t_perm_datarule_prop instead of t_perm_datarule_entry.
                PermQueryReportUtil.appendFilters(sb, filterUser, "ur", "fuserid");
                PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "ur", "forgid");
                PermQueryReportUtil.appendFilters(sb, filterEntityStr, "drse", "fentitynum");
                PermQueryReportUtil.appendFilters(sb, filterAppStr, "drse", "fbizappid");
                // The rl and drl locales, then ur.fdimtype.
                params = new Object[]{langStr, langStr, selectDimType};
                userRolePropRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
                sb.setLength(0);

                //新数据规则：用户的业务角色等对应的属性规则
                sb.append("select ")
                .append("ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                .append("drse.fbizappid as appid,drse.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,drp.fpropentnum || ',' || drp.fpropkey as propkey,")
                .append("drl.fname as datarulename,dr.frule as datarule,")
                .append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
                .append("from t_perm_userbizrole ubr ")
                .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                .append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ")
                .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid)  ")
                .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                .append("join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                .append("where r.fenable = '1' and bro.fdimtype = ? ");
                // Business-role path as in the data-rule version, with the property table drp in
                // place of the rule entry.
                PermQueryReportUtil.appendFilters(sb, filterUser, "ubr", "fuserid");
                PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "bro", "forgid");
                PermQueryReportUtil.appendFilters(sb, filterEntityStr, "drse", "fentitynum");
                PermQueryReportUtil.appendFilters(sb, filterAppStr, "drse", "fbizappid");
                // The rl, bl and drl locales, then bro.fdimtype.
                params = new Object[]{langStr, langStr, langStr, selectDimType};
                userBizrolePropRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
                sb.setLength(0);

                //新数据规则：用户用户组对应的角色的属性规则
                sb.append("select ").append(
                "ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ")
                .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                .append("drse.fbizappid as appid,drse.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,drp.fpropentnum || ',' || drp.fpropkey as propkey,")
                .append("drl.fname as datarulename,dr.frule as datarule,")
                .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(role())
                .append("||'“'||rl.fname||'”' as permtype ")
                .append("from t_sec_usergroupstaff ugs ")
                .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) " )
                .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (ugr.froleid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_roledatarules rdrs on (ugr.froleid = rdrs.froleid) ")
                .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid)  ")
                .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                .append("join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                .append("where r.fenable = '1' and ugr.fdimtype = ? ");
                // User-group role path with the property table in place of the rule entry; the
                // dimension comes from ugr.fdimid.
                PermQueryReportUtil.appendFilters(sb, filterUser, "ugs", "fuserid");
                PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "ugr", "fdimid");
                PermQueryReportUtil.appendFilters(sb, filterEntityStr, "drse", "fentitynum");
                PermQueryReportUtil.appendFilters(sb, filterAppStr, "drse", "fbizappid");
                // The ugl, rl and drl locales, then ugr.fdimtype.
                params = new Object[]{langStr, langStr, langStr, selectDimType};
                usrGrpRolePropRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
                sb.setLength(0);

                //新数据规则：用户用户组对应的业务角色的属性规则
                sb.append("select ")
                  .append("ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                  .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                  .append("drse.fbizappid as appid,drse.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,drp.fpropentnum || ',' || drp.fpropkey as propkey,")
                  .append("drl.fname as datarulename,dr.frule as datarule,")
                  .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(bizRole())
                  .append("||'“'||bl.fname||'”'||").append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
                  .append("from t_sec_usergroupstaff ugs ")
                  .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) " )
                  .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                  .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                  .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                  .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                  .append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                  .append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                  .append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ")
                  .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                  .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid)  ")
                  .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                  .append("join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                  .append("where r.fenable = '1' and bro.fdimtype = ? ");
                // Filters use ugs for the user and bro for the dimension, like the matching
                // data-rule query.
                PermQueryReportUtil.appendFilters(sb, filterUser, "ugs", "fuserid");
                PermQueryReportUtil.appendFilters(sb, selectDimType, filterOrg, dimFilter, "bro", "forgid");
                PermQueryReportUtil.appendFilters(sb, filterEntityStr, "drse", "fentitynum");
                PermQueryReportUtil.appendFilters(sb, filterAppStr, "drse", "fbizappid");
                // Five values: the ugl, rl, bl and drl locales, then bro.fdimtype.
                params = new Object[]{langStr, langStr, langStr, langStr, selectDimType};
                usrGrpBizrolePropRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sb.toString(), params, rowMeta);
            }

        }
        // This condition repeats the one that built the old-style inputs, so all five inputs in
        // the array are assigned.
        if(isOldRule && containViewPermOrNull) {
            allDataDS = algo.createDataSet(new Input[]{userDirectDataPermInput, userRoleDataPermInput,
            userBizroleDataPermInput, usrGrpBizroleDataPermInput, usrGrpRoleDataPermInput});
        } else if(!isOldRule) {
            // Must stay in step with the test before the property-rule block, because it decides
            // whether the five property inputs, otherwise null, are included.
            if(containNewOrEditPermOrNull) {
                allDataDS = algo.createDataSet(new Input[]{userDirectDataRuleInput, userDirectPropRuleInput,
                userRoleDataRuleInput, userBizroleDataRuleInput, userRolePropRuleInput, userBizrolePropRuleInput,
                usrGrpBizroleDataRuleInput, usrGrpBizrolePropRuleInput, usrGrpRoleDataRuleInput, usrGrpRolePropRuleInput});
            } else {
                // The five data-rule inputs only, used when the permission-item filter excludes
                // property rules.
                allDataDS = algo.createDataSet(new Input[]{userDirectDataRuleInput,
                userRoleDataRuleInput,userBizroleDataRuleInput, usrGrpBizroleDataRuleInput, usrGrpRoleDataRuleInput});
            }
        }


        // Covers the old-rule case without the item flag (allDataDS null) and the case where no
        // grant path returned rows.
        if(allDataDS==null || allDataDS.isEmpty()){
            // A query on t_meta_bizcloud whose WHERE 1!=1 matches nothing, giving an empty DataSet
            // so that the caller never receives null.
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }

        //过滤有权限的云和应用
        DataSet cloudAppEntityRelationDS = PermQueryReportUtil.getCloudAndAppDs(filterAppStr, filterCloudStr,algoKey);
        // Stops early with the same empty set when no cloud/app rows remain after the app and
        // cloud filters.
        if(cloudAppEntityRelationDS.isEmpty()){
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }

        // Dimension rows for the chosen type, org filter and dimension filter. They supply
        // dimtypenum and dimtypename by dimid.
        DataSet dimInfoDS = PermQueryReportUtil.getDimInfoDs(selectDimType,filterOrg,dimFilter,algoKey);
        // The selected columns drop dimid and add dimtypenum and dimtypename from dimInfoDS.
        allDataDS=allDataDS.join(dimInfoDS)
            .on("dimid", "dimid")
            .select(new String[]{"includesubdim", "permtype", "datarulepermitem", "propkey", "userid","dimtypenum","dimtypename","entity", "appid", "datarulename", "datarule"})
            .finish();
        // Closed once the join is finished, since it is not read again.
        dimInfoDS.close();

        // Joining on appid replaces the appid column with app and cloud taken from the cloud/app
        // data set.
        allDataDS = allDataDS.join(cloudAppEntityRelationDS)
            .on("appid", "appid")
            .select(new String[]{"includesubdim", "permtype", "datarulepermitem", "propkey", "userid","dimtypenum","dimtypename","entity", "app", "cloud", "datarulename", "datarule"})
            .finish();
        // Closed after its join, like dimInfoDS.
        cloudAppEntityRelationDS.close();

        // Entity rows for the selected dimension type, narrowed by the entity filter string.
        // Joining on entity keeps the same column list.
        DataSet selDimTypeEntity = PermQueryReportUtil.getSelDimTypeEntity(selectDimType, filterEntityStr);
        allDataDS = allDataDS.join(selDimTypeEntity).on("entity","entity")
            .select(new String[]{"includesubdim","permtype","datarulepermitem","propkey","userid","dimtypenum","dimtypename","entity","app","cloud","datarulename","datarule"})
            .finish();
        selDimTypeEntity.close();

        // Adds a constant dimtype column. The name is wrapped in single quotes so that addField
        // receives it as a string-literal expression.
        allDataDS = allDataDS.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");
        // Ordering and report-side filtering are left to the helper, which receives the query
        // parameters and userid as its key column.
        return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam,allDataDS,new String[]{"userid"});

    }

}
