package kd.bos.permission.cache;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class DataRuleCache {

    private static Log logger = LogFactory.getLog(DataRuleCache.class);

    /**
     * 通过公共角色查询数据规则对象
     *
     * @param pComRoleIds
     * @return
     */
    public static Map<String, DataRulesInfo> queryCommonRoleDataRules(Collection<String> pComRoleIds,
        boolean queryDisable) {
        // Empty or null input returns an empty mutable map without querying.
        if (CollectionUtils.isEmpty(pComRoleIds)) {
            return new HashMap<>();
        }
        Map<String, DataRulesInfo> comRoleIdsAndDataRulesInfo = new HashMap<>(8);
        DataSet selectDataRuleEntryDS = null;
        DataSet selectDataRulePropDS = null;
        DataSet finalDS = null;
        StringBuilder selectDataRuleEntry = new StringBuilder()
            .append("select rdrs.froleid roleid, drs.fid drsid, drs.fnumber drsnum, drs.fname drsname, ")
            .append(" drse.fbizappid appid, drse.fentitynum entitynum, drse.fdataruleid drse_dataruleid, ")
            .append(" '' propkey, '' propentnum, dre.fpermitemid permitemid, dr.fid dataruleid, dr.frule ")
            .append("from t_perm_roledatarules rdrs ")
            .append("join t_perm_datarules drs on (rdrs.fdatarulesid = drs.fid) ")
            .append("join t_perm_datarules_entry drse on (drs.fid = drse.fid) ")
            .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
            .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' ");
        // The enable filter sits inside the join condition, so the closing parenthesis must be
        // appended after it.
        if (!queryDisable) {
            selectDataRuleEntry.append(" and dr.fenable = '1' ");
        }
        selectDataRuleEntry.append(" ) ");
        selectDataRuleEntry.append(" where rdrs.froleid in(")
            .append(ListUtil.getSqlList(pComRoleIds))
            .append(")");
        // This must select the same columns in the same order as the entry query, or the union
        // will not line up. Entry rows carry an empty propkey and prop rows an empty permitemid,
        // so each row feeds exactly one of the two branches below.
        StringBuilder selectDataRuleProp = new StringBuilder()
            .append("select rdrs.froleid roleid, drs.fid drsid, drs.fnumber drsnum, drs.fname drsname, ")
            .append(" drse.fbizappid appid, drse.fentitynum entitynum, drse.fdataruleid drse_dataruleid, ")
            .append(" drp.fpropkey propkey, drp.fpropentnum propentnum, '' permitemid, dr.fid dataruleid, dr.frule")
            .append(" from t_perm_roledatarules rdrs ")
            .append("join t_perm_datarules drs on (rdrs.fdatarulesid = drs.fid) ")
            .append("join t_perm_datarules_entry drse on (drs.fid = drse.fid)")
            .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
            .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' ");
        if (!queryDisable) {
            selectDataRuleProp.append(" and dr.fenable = '1' ");
        }
        selectDataRuleProp.append(" ) ");
        selectDataRuleProp.append(" where rdrs.froleid in(")
            .append(ListUtil.getSqlList(pComRoleIds))
            .append(")");
        try {
            // 分别查出基础实体属性关联数据范围方案和非基础实体属性关联数据范围方案
            // 将基础实体属性关联数据范围方案封装成BdPropsDataRule的PropKey和数据规则的一对一关系
            // 将非基础实体属性关联数据范围方案封装成PermItemsDataRule的PermItemId和数据规则的一对一关系
            selectDataRuleEntryDS =
                DB.queryDataSet("DataRuleCache_queryCommonRoleDataRules_selectDataRuleEntryDS", DBRoute.permission,
                    selectDataRuleEntry.toString());
            selectDataRulePropDS =
                DB.queryDataSet("DataRuleCache_queryCommonRoleDataRules_selectDataRulePropDS", DBRoute.permission,
                    selectDataRuleProp.toString());
            // 合并数据集
            finalDS = selectDataRuleEntryDS.union(selectDataRulePropDS)
                .orderBy(new String[]{"roleid", "appid", "entitynum", "permitemid"});
            // 缓存roleid变量
            String roleId = "";
            // 缓存应用id
            String appId = "";
            // 缓存实体标识
            String entityNum = "";
            // 当前应用和实体对应的分录信息
            DataRulesInfo.DataRulesEntryInfo entryInfos = null;
            // Rows arrive sorted by role, app, entity and perm item, so each role/app/entity group
            // is contiguous. A new entry is opened on the first row of each group, and later rows
            // only add rules to it. The grouping breaks if that sort order changes.
            while (finalDS.hasNext()) {
                Row data = finalDS.next();
                String roleIdTemp = data.getString("roleid");
                String datarulesNum = data.getString("drsnum");
                String datarulesName = data.getString("drsname");
                String appIdTemp = data.getString("appid");
                String entityNumTemp = data.getString("entitynum");
                String propKey = data.getString("propkey");
                String propentNum = data.getString("propentnum");
                String permItemId = data.getString("permitemid");
                String rule = data.getString("frule");
                Long dataRuleId = data.getLong("dataruleid");
                Long dataRulesId = data.getLong("drsid");
                Long drse_dataruleid = data.getLong("drse_dataruleid");
                boolean isAdd = false;
                boolean roleChange = false;
                // 如果角色变了
                if (!roleId.equals(roleIdTemp)) {
                    roleId = roleIdTemp;
                    roleChange = true;
                    comRoleIdsAndDataRulesInfo.computeIfAbsent(roleIdTemp, k -> new DataRulesInfo());
                }
                DataRulesInfo dRsInfo = comRoleIdsAndDataRulesInfo.get(roleIdTemp);
                // 如果应用id或者实体标识变了
                if (!appId.equals(appIdTemp) || !entityNum.equals(entityNumTemp) || roleChange) {
                    appId = appIdTemp;
                    entityNum = entityNumTemp;
                    //数据规则主要开始
                    DataRuleInfo dataRuleInfo = new DataRuleInfo();
                    // The group header takes its id from the scheme entry's rule and its number
                    // and name from the scheme. It is marked as not detail; the detail rules hang
                    // under it.
                    dataRuleInfo.setId(drse_dataruleid);
                    dataRuleInfo.setNumber(datarulesNum);
                    dataRuleInfo.setName(new LocaleString(datarulesName));
                    dataRuleInfo.setEntityNum(entityNumTemp);
                    dataRuleInfo.setAppId(appIdTemp);
                    dataRuleInfo.setDetail(false);

                    entryInfos = new DataRulesInfo.DataRulesEntryInfo();
                    isAdd = true;
                    entryInfos.setDataRule(dataRuleInfo);
                    entryInfos.setEntityNum(entityNumTemp);
                    entryInfos.setAppId(appIdTemp);
                }
                // 把普通实体的数据范围方案放进去
                if (StringUtils.isNotEmpty(permItemId) && entryInfos != null) {
                    DataRuleInfo.PermItemsDataRule permItemsDataRule = new DataRuleInfo.PermItemsDataRule();
                    permItemsDataRule.setPermItemId(permItemId);
                    permItemsDataRule.setEntityNum(entityNumTemp);

                    DataRuleInfo dataRuleInfo = new DataRuleInfo();
                    dataRuleInfo.setEntityNum(entityNumTemp);
                    dataRuleInfo.setAppId(appIdTemp);
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(rule, FilterCondition.class);
                    dataRuleInfo.setRule(filterCondition);
                    dataRuleInfo.setId(dataRuleId);
                    // Attached detail rules are marked enabled even when queryDisable let disabled
                    // ones through.
                    dataRuleInfo.setEnable(Boolean.TRUE);

                    permItemsDataRule.setDataRule(dataRuleInfo);

                    entryInfos.getDataRule().getPermItemsDataRule().add(permItemsDataRule);
                }
                // 把基础实体的数据范围方案放进去
                if (StringUtils.isNotEmpty(propKey) && entryInfos != null) {
                    DataRuleInfo.BdPropsDataRule bdPropsDataRule = new DataRuleInfo.BdPropsDataRule();
                    bdPropsDataRule.setPropKey(propKey);
                    bdPropsDataRule.setPropEntNum(propentNum);

                    DataRuleInfo dataRuleInfo = new DataRuleInfo();
                    // A base-data property rule is keyed by the property's entity, not the entry's
                    // entity, and carries no app id.
                    dataRuleInfo.setEntityNum(propentNum);
                    dataRuleInfo.setEnable(Boolean.TRUE);
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(rule, FilterCondition.class);
                    dataRuleInfo.setRule(filterCondition);
                    dataRuleInfo.setId(dataRuleId);

                    bdPropsDataRule.setDataRule(dataRuleInfo);

                    entryInfos.getDataRule().getBdPropsDataRule().add(bdPropsDataRule);
                }
                // isAdd is set only on a group's first row, so each entry is added to its role
                // once. The role's id is reset from drsid on every group, so the last group
                // processed sets it.
                if (isAdd) {
                    dRsInfo.setId(dataRulesId);
                    dRsInfo.getEntryInfos().add(entryInfos);
                }
            }
        } catch (Exception e) {
            // Failures are only logged. The caller gets whatever roles were filled before the
            // error, possibly none.
            logger.error(e);
        } finally {
            // This closes all three data sets even on failure, including ones that were never
            // opened.
            PermCommonUtil.closeDataSet(selectDataRuleEntryDS, selectDataRulePropDS, finalDS);
        }
        return comRoleIdsAndDataRulesInfo;
    }

    /**
     * 通过公共角色查询数据规则对象
     *
     * @param pComRoleId 公共角色ID
     * @return
     */
    public static DataRulesInfo queryCommonRoleDataRules(String pComRoleId) {
        DynamicObject roleDataRulesObj = BusinessDataServiceHelper.loadSingle("perm_roledatarules",
            "datarules", new QFilter[]{new QFilter("role", "=", pComRoleId)});
        // This returns null when the role has no binding, the binding has no scheme, or the scheme
        // has no entries.
        if (roleDataRulesObj == null) {
            return null;
        }
        DynamicObject dataRulesObj = roleDataRulesObj.getDynamicObject("datarules");
        if (dataRulesObj == null) {
            return null;
        }
        // The first load fetched only the scheme reference, so the scheme is reloaded by its key
        // with the fields needed below.
        dataRulesObj = BusinessDataServiceHelper.loadSingle(dataRulesObj.getPkValue(), "perm_datarules",
            "id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");

        DynamicObjectCollection entryDoc = dataRulesObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryDoc)) {
            return null;
        }

        DataRulesInfo dataRulesInfo = new DataRulesInfo();
        // This assumes the scheme's primary key is a Long.
        dataRulesInfo.setId((Long) dataRulesObj.getPkValue());
        dataRulesInfo.setNumber(dataRulesObj.getString("number"));
        dataRulesInfo.setName(dataRulesObj.getLocaleString("name"));

        List<DataRulesInfo.DataRulesEntryInfo> entryInfos = new ArrayList<>(8);
        for (DynamicObject rowObj : entryDoc) {
            DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();
            drei.setAppId(rowObj.getString("bizapp_id"));
            drei.setEntityNum(rowObj.getString("entity_id"));
            Long dataRuleId = rowObj.getLong("datarule_id");
            //查询数据规则
            StringBuilder processInfo = new StringBuilder();
            DataRuleInfo[] queryDataRule = queryDataRule(new QFilter[]{new QFilter("id", "=", dataRuleId)}, processInfo);
            // When no rule matches the id, the entry is still added, but without a data rule.
            // processInfo is not read afterwards.
            if (ArrayUtils.isNotEmpty(queryDataRule)) {
                drei.setDataRule(queryDataRule[0]);
            }
            entryInfos.add(drei);
        }
        dataRulesInfo.setEntryInfos(entryInfos);
        return dataRulesInfo;
    }
    @Deprecated
    public static boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignMode) {
        return userAssignDataRules(userId, dataRulesInfo, assignMode, null);
    }
    @Deprecated
    public static boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo) {

        return  false;
    }

    /**
     * 用户分配数据规则
     *
     * @param userId     分配对象ID
     * @return
     */
    public static boolean userAssignDataRules(Long userId, AssignDataRulesInfo assignDataRulesInfo,String assignMode, StringBuilder processInfo) {

        return  false;
    }
}
