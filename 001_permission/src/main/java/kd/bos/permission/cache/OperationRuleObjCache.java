/*
 * Resolves the special data-permission rule set for a user, business app, entity and operation,
 * and returns it as a QFilter, a DataRule or a filter script. Each lookup first reads CacheMrg
 * under the operation-rule type. On a miss it queries the rule configuration tables and caches one
 * of two things: the rule JSON, config id, optional rule id and localized name joined by _split_,
 * or a loaded marker when no rule exists. Before a rule applies, the user is tested against its
 * excepted users, groups and roles. Director and department conditions are then rewritten into the
 * user's concrete organization ids.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * All members are static. Calls share state only through CacheMrg entries of the operation-rule
 * type, keyed per user, app, entity and operation.
 */
public class OperationRuleObjCache {

    private static final Log logger = LogFactory.getLog(OperationRuleObjCache.class);
    /**
     * Separator between the parts of a cached rule value. reloadOperationRuleFromCache and
     * resetScriptFromCache read the parts by position after splitting on this text.
     */
    private static final String SPLIT_STR = "_split_";
    /**
     * Key format for the script path. The script_ prefix keeps its three-part values apart from
     * the four-part values of queryOperationRule, whose key is the bare
     * userId_appId_entityNum_operationKey. For example, user 1001, app A, entity E and operation
     * save give script_1001_A_E_save here and 1001_A_E_save there.
     */
    private static final String CACHEKEY = "script_%s_%s_%s_%s";

    /**
     * Clears the whole operation-rule cache type for every user and key, not a single entry.
     * reloadOperationRuleFromCache also calls it when a cached value has too few parts.
     */
    public static void removeAllCache() {
        CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
    }
    
    /**
     * With returnQFilter false the result is a DataRule, or null when no enabled rule exists or
     * the user is excepted. With true it is a QFilter, the 1=1 QFilter for an excepted user, or
     * null when no rule is configured. A null userId falls back to the current request user, and
     * sbNotMatchTips ends up holding the name of the rule found.
     */
    @SuppressWarnings("unchecked")
    public static Object queryOperationRule(Long userId, String appId, String entityNum, String operationKey
            , StringBuilder sbNotMatchTips, boolean returnQFilter) {
        logger.debug("[queryOperationRule]成功调用接口 入参userId = " + userId + ", appId = " + appId + ", entityNum = " + entityNum 
                + ", operationKey = " + operationKey + ", returnQFilter = " + returnQFilter);
        if(userId == null) {
            userId = Long.parseLong(RequestContext.get().getUserId());
        }
        
        // Cleared so the caller sees only the rule name produced by this call.
        if(sbNotMatchTips != null) {
            sbNotMatchTips.setLength(0);
        }
        
        /*************** 从缓存中查找记录 *****************/
        String cacheKey = String.format("%s_%s_%s_%s", userId, appId, entityNum, operationKey);
        String type4OperationRuleObj = CacheMrg.getType4OperationRuleObj();
        String cache = CacheMrg.getCache(type4OperationRuleObj, cacheKey);
        Object resultFilter = null;
        // isNotLoaded holds when nothing has been stored for the key yet. A stored loaded marker
        // skips this branch and reaches reloadOperationRuleFromCache, which returns null for it.
        if (CacheMrg.isNotLoaded(cache)) {
            // double-check
            cache = CacheMrg.getCache(type4OperationRuleObj, cacheKey);
            if (CacheMrg.isNotLoaded(cache)) { //双重检查成立 执行db加载
                // Loads from the database and fills the cache. In DataRule mode that result is
                // returned straight away, skipping the QFilter conversion below.
                resultFilter = loadOperationRule(userId, appId, entityNum, operationKey, sbNotMatchTips, returnQFilter);
                if(!returnQFilter) {
                    return resultFilter;
                }
            } else { //走从缓存中重装规则
                logger.debug("[queryOperationRule]读取缓存成功 type = " + type4OperationRuleObj + ", key = " + cacheKey + ", value = " + cache);
                resultFilter = reloadOperationRuleFromCache(cache, userId, appId, entityNum, operationKey
                        , sbNotMatchTips, returnQFilter);
            }
        } else {
            //缓存存在 直接从缓存加载特殊数据权限规则
            logger.debug("[queryOperationRule]读取缓存成功 type = " + type4OperationRuleObj + ", key = " + cacheKey + ", value = " + cache);
            resultFilter = reloadOperationRuleFromCache(cache, userId, appId, entityNum, operationKey, sbNotMatchTips, returnQFilter);
        }
        
        // DataRule mode from the cache path ends here; the conversion below applies only to
        // QFilter results.
        if(!returnQFilter) {
            return resultFilter;
        }
        
        if (resultFilter != null) {
            String originalFilterInfo = ResManager.loadKDString("原始特殊数据权限", "OperationRuleObjCache_0", "bos-permission-cache");
            logger.debug(originalFilterInfo + logMessage(userId,appId,entityNum,operationKey,resultFilter.toString()));
        }
        //返回QFilter前再做一次转换
        resultFilter = PermCommonUtil.convertQFilter(entityNum, (QFilter) resultFilter);
        if(resultFilter != null) {
            String processedFilterInfo = ResManager.loadKDString("处理后的特殊数据权限", "OperationRuleObjCache_1", "bos-permission-cache");
            logger.debug(processedFilterInfo + logMessage(userId,appId,entityNum,operationKey,resultFilter.toString()));
        }
        
        return resultFilter;
    }
    
    /**
     * 从缓存中读取规则
     * @param cache
     * @param userId
     * @param appId
     * @param entityNum
     * @param operationKey
     * @param sbNotMatchTips
     * @param returnQFilter
     * @return
     */
    private static Object reloadOperationRuleFromCache(String cache, Long userId, String appId, String entityNum, String operationKey
            , StringBuilder sbNotMatchTips, boolean returnQFilter){
        // Only a value holding data is parsed. The loaded marker or any other non-data value
        // yields null, which callers read as no rule configured.
        if (CacheMrg.isData(cache)) {
            // Expected layout is the one loadOpRuleAndPutInCache writes with ifLoadScript false:
            // rule JSON, config id, rule id, then the name JSON. An example is
            // {...}_split_11_split_22_split_{"zh_CN":"R"}.
            String[] arrSplitCache = cache.split(SPLIT_STR);
            if(arrSplitCache.length > 2) {
                String opRuleJson = arrSplitCache[0];
                String opRuleObjId = arrSplitCache[1];
                String opRuleId = arrSplitCache[2];
                //格式化特殊数据规则名称
                String opRuleNameJson = arrSplitCache[3];
                @SuppressWarnings("unchecked")
                Map<String, String> opRuleNameMap = SerializationUtils.fromJsonString(opRuleNameJson, Map.class);
                String opRuleName  = opRuleNameMap.get(RequestContext.get().getLang().name());
                if(StringUtils.isEmpty(opRuleName)) {
                    opRuleName  = opRuleNameMap.get("GLang");
                    if(StringUtils.isEmpty(opRuleName)) {
                        opRuleName  = opRuleNameMap.get("zh_CN");
                    }
                }
                if (sbNotMatchTips != null) {
                    sbNotMatchTips.append(opRuleName);
                }
                // Exception membership is queried on every call rather than cached, so changes to
                // excepted users, groups or roles take effect without clearing this cache.
                boolean isExcept = isExceptOrNot(userId.toString(), opRuleObjId);
                if (isExcept) {
                    if (!returnQFilter) {
                        return null;
                    }
                    // 返回'1=1'的QFilter，表示不做特殊数据权限限制
                    return new QFilter("1", "=", 1);
                } else {
                    if (!returnQFilter) {
                        DataRule dataRule = new DataRule();
                        dataRule.setId(opRuleId);
                        dataRule.setName(opRuleName);
                        dataRule.setFilterConditionJson(opRuleJson);
                        return dataRule;
                    }
                    // Organization ids for director and department conditions are resolved for
                    // this user on each call. opRuleObjId is null here, so assigned director orgs
                    // are found by app, entity and operation.
                    FilterCondition fc = replaceDirectorChargeOrg(userId, appId, entityNum, operationKey, opRuleJson, null);
                    // 转QFilter
                    return changeIntoQFilter(entityNum, fc, appId, opRuleName);
                }
            } else {
                //缓存格式不符，移除所有的rule相关缓存后重新读库
                removeAllCache();
                // The reload writes a fresh value for this key and also returns this call's result
                // in the requested mode.
                return loadOperationRule(userId, appId, entityNum, operationKey, sbNotMatchTips, returnQFilter);
            }
        }
        return null;
    }
    
    /**
     * 打印日志
     * @param userId
     * @param appId
     * @param entityNum
     * @param operationKey
     * @param resultFilter
     * @return
     */
    private static String logMessage(Long userId, String appId, String entityNum, String operationKey, String resultFilter){
        // Used only for the debug lines written before and after convertQFilter.
        return String.format("[appId:%s, entityNum:%s, operationKey:%s, userId:%s]: %s ",appId, entityNum, operationKey, userId, resultFilter);
    }
    
    /**
     * 从数据库读取规则
     * @param userId
     * @param appId
     * @param entityNum
     * @param operationKey
     * @param sbNotMatchTips
     * @param returnQFilter
     * @return
     */
    private static Object loadOperationRule(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips, boolean returnQFilter){
        // Reads the first enabled rule configuration for the entity, app and operation. Unless the
        // user is excepted, it caches the rule and returns it in the requested mode. When no
        // configuration exists, it stores the loaded marker and returns null.
        Object resultFilter = null;
        String type4OperationRuleObj = CacheMrg.getType4OperationRuleObj();
        StringBuilder queryOperationIdSqlBuffer = new StringBuilder();
        // The request language goes into the join condition, so only the localized name row for
        // that locale is joined. Rules without such a row get a null rulename.
        String localeId = RequestContext.get().getLang().toString();
        queryOperationIdSqlBuffer.append("SELECT opro.fid opruleobjid, opr.fid ruleid, opr.fname rulename_def, oprl.fname rulename, opr.frule oprule ")
                .append("FROM t_perm_operationruleobj opro ")
                .append("INNER JOIN t_perm_operationrule opr ")
                .append("ON opro.foperationruleid = opr.fid ")
                .append("LEFT JOIN t_perm_operationrule_l oprl ")
                .append("ON (opr.fid = oprl.fid AND oprl.flocaleid = '")
                .append(localeId)
                .append("')")
                .append("WHERE opro.fentitytypeid = ? ")
                .append("AND opro.fbizappid   = ? ")
                .append("AND opr.foperationkey = ? ")
                .append("AND opro.fobjenabled = '1' ");

        // Order must follow the placeholders: entity type id, business app id, operation key.
        Object[] params = {entityNum,appId,operationKey};
        resultFilter = DB.query(DBRoute.basedata, queryOperationIdSqlBuffer.toString(), params, resultSet -> {
            String cacheKey = String.format("%s_%s_%s_%s", userId, appId, entityNum, operationKey);
            // Only the first matching row is used; any further enabled configurations for the same
            // entity, app and operation are ignored.
            if (resultSet.next()) {
                String opRuleId = resultSet.getString("ruleid");

                String opRuleName = resultSet.getString("rulename");
                // Falls back to the name in the base rule table when no localized row exists for
                // the current locale.
                opRuleName = opRuleName == null ? resultSet.getString("rulename_def") : opRuleName;

                String opRuleObjId = resultSet.getString("opruleobjid");
                String opRuleJson = resultSet.getString("oprule");
                // The same backslash normalisation is applied in loadOpRuleAndPutInCache and
                // replaceDirectorChargeOrg, so all three work on the same text.
                opRuleJson = PermCommonUtil.replaceBackSlach(opRuleJson);
                boolean isExcept = isExceptOrNot(userId.toString(), opRuleObjId);
                // An excepted user returns before anything is cached. Each later call for that
                // user therefore reads the database again and re-checks the exceptions.
                if (isExcept) {
                    if(!returnQFilter) {
                        logger.debug("[queryOperationRule]读取数据库配置成功并满足例外设置，返回null");
                        return null;
                    }
                    logger.debug("[queryOperationRule]读取数据库配置成功并满足例外设置，返回QFilter 1 = 1");
                    return new QFilter("1", "=", 1);
                }
                // 设置缓存
                loadOpRuleAndPutInCache(cacheKey, opRuleId, opRuleObjId, sbNotMatchTips, false);
                if(!returnQFilter) {
                    DataRule dataRule = new DataRule();
                    dataRule.setId(opRuleId);
                    dataRule.setName(opRuleName);
                    dataRule.setFilterConditionJson(opRuleJson);
                    return dataRule;
                }
                FilterCondition fc = replaceDirectorChargeOrg(userId, appId, entityNum, operationKey, opRuleJson, null);
                // 转QFilter
                return changeIntoQFilter(entityNum, fc, appId, opRuleName);
            } else {
                logger.debug("[queryOperationRule]读取数据库配置成功但没有相关配置，并设置缓存 type = " + type4OperationRuleObj + ", key = " + cacheKey + ", value = PERM_DATA_LOADED");
                // The marker lets later calls skip the database until the cache type is cleared.
                CacheMrg.loaded(type4OperationRuleObj, cacheKey);
                return null;
            }
        });
        return resultFilter;
    }
    
    /**
     * 加载规则并放入缓存
     * @param cacheKey 
     * @param opRuleId 规则ID
     * @param opRuleObjId 规则配置ID
     * @param sbNotMatchTips
     * @param ifLoadScript
     * @return opRuleStr_split_opRuleObjId_split_名称json 或 opRuleStr_split_opRuleObjId_split_opRuleId_split_名称json，规则不存在时为null
     */
    private static String loadOpRuleAndPutInCache(String cacheKey, String opRuleId, String opRuleObjId, StringBuilder sbNotMatchTips, boolean ifLoadScript){
        String type4OpRuleObj = CacheMrg.getType4OperationRuleObj();
        DynamicObject[] opRuleObjs = BusinessDataServiceHelper.load("perm_operationrule", "id,name, rule", new QFilter[]{new QFilter("id","=", opRuleId)});
        // A configuration whose rule row no longer loads is cached as loaded, so it behaves like
        // no rule at all.
        if(ArrayUtils.isEmpty(opRuleObjs)) {
            CacheMrg.loaded(type4OpRuleObj, cacheKey);
            return null;
        }
        DynamicObject row = opRuleObjs[0];
        String opRuleStr = row.getString("rule");
        ILocaleString lsOpRuleName = row.getLocaleString("name");
        String opRuleName = row.getString("name");
        opRuleStr = PermCommonUtil.replaceBackSlach(opRuleStr);
        // A null builder is replaced by a local one so the append below always works. In that case
        // the caller sees no name.
        if(sbNotMatchTips == null) {
            sbNotMatchTips = new StringBuilder();
        }
        sbNotMatchTips.append(opRuleName);
        String cacheValue = null;
        if(ifLoadScript) {
            // Three parts: rule JSON, config id, name JSON, as read by resetScriptFromCache.
            cacheValue = opRuleStr + SPLIT_STR + opRuleObjId + SPLIT_STR + SerializationUtils.toJsonString(lsOpRuleName);
        } else {
            // Four parts with the rule id third, as read by reloadOperationRuleFromCache.
            cacheValue = opRuleStr + SPLIT_STR + opRuleObjId + SPLIT_STR + opRuleId + SPLIT_STR + SerializationUtils.toJsonString(lsOpRuleName);
        }
        logger.debug("[queryOperationRule]读取数据库配置成功并设置缓存 type = " + type4OpRuleObj + ", key = " + cacheKey + ", value = " + cacheValue);
        CacheMrg.putCache(type4OpRuleObj, cacheKey, cacheValue);
        return cacheValue;
    }
    
    /**
     * 将FilterContion转成QFilter
     * @param entityNum
     * @param fc
     * @param appId
     * @param opRuleName
     * @return
     */
    private static QFilter changeIntoQFilter(String entityNum, FilterCondition fc, String appId, String opRuleName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        String opRuleStr = SerializationUtils.toJsonString(fc);
        logger.debug("[changeIntoQFilter]基础获取特殊数据权限配置信息： entityNum = '" + entityNum + "', FilterCondition = " + opRuleStr);
        // 检查规则中的字段是否仍存在于模型中，不存在时抛出异常
        checkFormEntityFieldsExists(dataEntityType, fc, appId, opRuleName);
        // 转QFilter
        return PermCommonUtil.getQFilterFromFilterGridJsonStr(dataEntityType, opRuleStr);
    }
    
    /**
     * 检查formEntity的健全性(字段健全性)
     * @param dataType
     * @param fc
     * @param appId
     * @param opRuleName
     */
    private static void checkFormEntityFieldsExists(MainEntityType dataType, FilterCondition fc, String appId, String opRuleName) {
        // Every row is checked. The map caches entity metadata by number and is seeded with the
        // main entity, so rows naming the same entity fetch its metadata only once.
        List<SimpleFilterRow> filterRows = fc.getFilterRow();
        Iterator<SimpleFilterRow> filterRowIterator = filterRows.iterator();
        Map<String, MainEntityType> cachedDataTypes = new HashMap<>();
        cachedDataTypes.put(dataType.getName(), dataType);
        while(filterRowIterator.hasNext()) {
            SimpleFilterRow simpleFilterRow = filterRowIterator.next();
            // The compare type passes through String.valueOf, so a null compare type becomes the
            // text null and is not skipped as blank.
            checkFormEntityFieldExists(dataType, simpleFilterRow.getFieldName(), String.valueOf(simpleFilterRow.getCompareType()), simpleFilterRow.getEntityNumber(), cachedDataTypes, appId, opRuleName);
        }
    }

    /**
     * 检查formEntity的健全性(字段健全性)
     * @param dataType
     * @param fieldName
     * @param compare
     * @param entityNumber
     * @param cachedDataTypes
     * @param appId
     * @param opRuleName
     */
    private static void checkFormEntityFieldExists(MainEntityType dataType, String fieldName, String compare, String entityNumber, Map<String, MainEntityType> cachedDataTypes, String appId, String opRuleName) {
        // Rows with no field name or no compare type are skipped instead of rejected.
        if(kd.bos.dataentity.utils.StringUtils.isBlank(fieldName) || kd.bos.dataentity.utils.StringUtils.isBlank(compare)){
            return;
        }

        // Looks the field up on the main entity first; a hit ends the check.
        FilterObject filterObject = new FilterObject(dataType, true);
        FilterField filterField = FilterBuilder.getFilterField(filterObject, fieldName);
        if(null != filterField){
            return;
        }

        MainEntityType fieldEntityType = dataType;
        // When the row names its own entity number, the second lookup uses that entity, taken from
        // the map or fetched and stored there.
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(entityNumber)){
            if(null == cachedDataTypes.get(entityNumber)){
                fieldEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                cachedDataTypes.put(entityNumber, fieldEntityType);
            }else{
                fieldEntityType = cachedDataTypes.get(entityNumber);
            }
        }

        filterField = FilterBuilder.getFilterField(fieldEntityType, fieldName);
        // The message names the app, the entity display name in the current locale and the rule
        // name, so the rule to adjust can be located.
        if(null == filterField){
            String appName = AppMetadataCache.getAppInfo(appId).getName().getLocaleValue();
            String entityName = dataType.getDisplayName().getLocaleValue();
            throw new KDBizException(String.format(ResManager.loadKDString("特殊数据权限规则验证失败，原因：条件规则字段不存在或被删除。规则路径：%1$s - %2$s - %3$s。请重新调整。", "OperationRuleObjCache_2", "bos-permission-cache"), appName,entityName,opRuleName));
        }
    }

    /**
     * 检查用户是否处于例外用户、例外用户组、例外角色中
     * @param strUserId 用户id
     * @param opRuleObjId 规则id
     * @return 是否处于例外用户的状态
     */
    private static boolean isExceptOrNot(String strUserId, String opRuleObjId) {
        // 根据限制业务规则ID，查询用户例外，用户组例外，角色例外
        List<String> exceptUserIds = getExceptUser(opRuleObjId);
        // All three exception lists are queried on every call. The array order user, group, role
        // is the index contract read by isExceptUser at 0, isInExceptUserGroup at 1 and
        // isInExceptRole at 2.
        List<String> exceptUserGroupIds = getExceptUserGroup(opRuleObjId);
        List<String> exceptRoleIds = getExceptRole(opRuleObjId);
        // 转成JsonString
        String jsonExceptUserIds = SerializationUtils.toJsonString(exceptUserIds);
        String jsonExceptUserGroupIds = SerializationUtils.toJsonString(exceptUserGroupIds);
        String jsonExceptRoleIds = SerializationUtils.toJsonString(exceptRoleIds);
        String[] cacheArr = new String[] {jsonExceptUserIds, jsonExceptUserGroupIds, jsonExceptRoleIds};
        // Short-circuits in that order, so group and role lookups are skipped once the user is
        // listed directly.
        boolean isExcept = isExceptUser(strUserId, cacheArr)
            || isInExceptUserGroup(strUserId, cacheArr)
            || isInExceptRole(strUserId, cacheArr);
        return isExcept;
    }

    /**
     * 获取特殊数据权限例外用户ID
     * @param opRuleObjId 指定业务规则ID
     * @return 用户ID列表
     */
    private static List<String> getExceptUser(String opRuleObjId) {
        // Queries through DBRoute.base, not basedata as the rule queries do. A disabled
        // configuration yields an empty list. Ids become decimal strings so they compare with
        // userId.toString().
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid");
        sb.append(" from t_perm_exceptuser a");
        sb.append(" inner join t_perm_operationruleobj b on b.fid = a.foperationruleobjid");
        sb.append(" where b.fid = ? and b.fobjenabled = '1' ");
        Object[] params = {opRuleObjId};
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> innerList = new ArrayList<>(8);
                while (rs.next()) {
                    Long fuserid = rs.getLong("fuserid");
                    innerList.add(String.valueOf(fuserid));
                }
                return innerList;
            }
        });
    }

    /**
     * 获取特殊数据权限例外用户组ID
     * @param opRuleObjId 指定业务规则ID
     * @return 用户组ID列表
     */
    private static List<String> getExceptUserGroup(String opRuleObjId) {
        // Returns group ids as strings from usergroup.id. An empty list means no group exception,
        // which isInExceptUserGroup treats as false.
        List<String> exceptIds = new ArrayList<>(10);
        String selectFields = "id, usergroup.id";
        QFilter opRuleObjIdFilter = new QFilter("operationruleobj.id", "=", opRuleObjId);
        QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");

        QFilter[] filters = {opRuleObjIdFilter, objenabledFilter };
        DynamicObjectCollection queryResult = QueryServiceHelper.query("perm_exceptusrgrp", selectFields, filters);
        if (CollectionUtils.isEmpty(queryResult)) {
            return exceptIds;
        }
        for (DynamicObject dObj : queryResult) {
            exceptIds.add(dObj.getString("usergroup.id"));
        }
        return exceptIds;
    }

    /**
     * 获取特殊数据权限例外角色
     * @param opRuleObjId 指定业务规则ID
     * @return 角色ID列表
     */
    private static List<String> getExceptRole(String opRuleObjId) {
        // Returns role ids as strings from role.id, only for an enabled configuration. An empty
        // list makes isInExceptRole return false without loading anything.
        List<String> exceptIds = new ArrayList<>(10);
        String selectFields = "id, role.id";
        QFilter opRuleObjIdFilter = new QFilter("operationruleobj.id", "=", opRuleObjId);
        QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");

        QFilter[] filters = { opRuleObjIdFilter, objenabledFilter };
        DynamicObjectCollection queryResult = QueryServiceHelper.query("perm_exceptrole", selectFields, filters);
        if (CollectionUtils.isEmpty(queryResult)) {
            return exceptIds;
        }
        for (DynamicObject dObj : queryResult) {
            exceptIds.add(dObj.getString("role.id"));
        }
        return exceptIds;
    }

    /**
     * 是否是第一级的组织属性（如 org.id）
     * @param fieldKey
     * @param allFields
     * @return
     */
    private static boolean ifFirstOrgProp(String fieldKey, Map<String, IDataEntityProperty> allFields) {
        // True only for two-part keys such as org.id whose first part is an OrgProp of the entity.
        // Single-part and three-part keys give false. A first part that is not a BasedataProp
        // fails the cast, and the catch turns that into false.
        try {
            String[] arrFieldKey = fieldKey.split("\\.");// perm_user.org
            if(arrFieldKey == null || arrFieldKey.length == 0) {
                return false;
            }
            BasedataProp property = null;
            if(arrFieldKey.length == 2) {
                fieldKey = arrFieldKey[0];
                property = (BasedataProp) allFields.get(fieldKey);
                if(property == null) {
                    return false;
                }
                return property instanceof OrgProp;
            } else if(arrFieldKey.length == 3) {
                return false;
            }
            return false;
        } catch(Exception e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * 是否是组织属性
     * @param fieldKey
     * @param allFields
     * @return
     */
    private static boolean ifOrgProp(String fieldKey, Map<String, IDataEntityProperty> allFields) {
        // Like ifFirstOrgProp, but it also accepts three-part keys. For dept.org.id it finds dept
        // on the entity, then org on the entity dept refers to, and tests that property for
        // OrgProp.
        try {
            String[] arrFieldKey = fieldKey.split("\\.");// perm_user.org
            if(arrFieldKey == null || arrFieldKey.length == 0) {
                return false;
            }
            BasedataProp property = null;
            String secFieldKey = null;
            if(arrFieldKey.length == 2) {
                fieldKey = arrFieldKey[0];
                property = (BasedataProp) allFields.get(fieldKey);
                if(property == null) {
                    return false;
                }

                return property instanceof OrgProp;
            } else if(arrFieldKey.length == 3) {
                fieldKey = arrFieldKey[0];
                property = (BasedataProp) allFields.get(fieldKey);
                if(property == null) {
                    return false;
                }
                RefEntityType complexType = (RefEntityType) property.getComplexType();
                if(complexType == null) {
                    return false;
                }
                secFieldKey = arrFieldKey[1];
                if(secFieldKey == null) {
                    return false;
                }
                IDataEntityProperty idep = complexType.findProperty(secFieldKey);
                // findProperty may return a property whose name differs from the key, so only an
                // exact name match counts. A null result throws in getName, which the catch turns
                // into false.
                if(!secFieldKey.equals(idep.getName())) {
                    return false;
                }
                return idep instanceof OrgProp;
            }
            return false;
        } catch(Exception e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * 替换主管所负责组织
     * @param userId
     * @param appId
     * @param entityNum
     * @param operationKey
     * @param operationRuleJson
     * @param opRuleObjId
     * @return
     */
    private static FilterCondition replaceDirectorChargeOrg(Long userId, String appId, String entityNum, String operationKey, String operationRuleJson, String opRuleObjId) {
        // Rewrites each row whose compare type is compType_MyChargeDept,
        // compType_MyChargeDeptAndSub, compType_MyDept or compType_MyDeptAndSub into an inclusion
        // of this user's concrete org ids. Rows of any other type are left as they are.
        // opRuleObjId decides how assigned director orgs are found: by config id when given,
        // otherwise by app, entity and operation.
        final String compType_MyChargeDept = "106";
        final String compType_MyChargeDeptAndSub = "109";
        final String compType_MyDept = "112";
        final String compType_MyDeptAndSub = "113";

        final String compType_include_17 = "17";
        final String compType_include = "111";

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        operationRuleJson = PermCommonUtil.replaceBackSlach(operationRuleJson);

        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        FilterCondition fc = SerializationUtils.fromJsonString(operationRuleJson, FilterCondition.class);
        List<SimpleFilterRow> filterList = fc.getFilterRow();
        // Caches computed org ids per compare type, so several rows of the same type share one
        // lookup.
        Map<String, Set<Long>> comTypeOrgIdMap = new HashMap<>(8);
        for(Iterator<SimpleFilterRow> iterator = filterList.iterator(); iterator.hasNext();) {
            SimpleFilterRow sfr = iterator.next();
            String compType = sfr.getCompareType();
            String fieldKey = sfr.getFieldName();// perm_user.org
            boolean isOrgSpecialCompType = compType_MyChargeDept.equals(compType) || compType_MyChargeDeptAndSub.equals(compType)
                || compType_MyDept.equals(compType) || compType_MyDeptAndSub.equals(compType);
            if(!isOrgSpecialCompType) {// 不是处理目标
                continue;
            }

            // 以下逻辑是处理之前没处理过的条件类型
            Set<Long> orgIdSet = comTypeOrgIdMap.get(compType);
            if(orgIdSet == null) {// 缓存中没有计算过该条件类型
                orgIdSet = new HashSet<>(8);
                List<Long> orgIds = new ArrayList<>(8);
                if(compType_MyChargeDept.equals(compType)) {// 我的直管
                    // This type applies only to org fields. For any other field the row is left
                    // unchanged and nothing is cached, so a later row of the same type is checked
                    // again.
                    if(!ifOrgProp(fieldKey, allFields)) {
                        continue;
                    }
                    orgIds = UserServiceHelper.getInchargeOrgs(userId, false);
                } else if(compType_MyChargeDeptAndSub.equals(compType)) {// 我的直管组织及下级
                    orgIds = UserServiceHelper.getInchargeOrgs(userId, true);
                } else if(compType_MyDept.equals(compType)) {// 我的当前自己所在组织
                    orgIds = UserServiceHelper.getOrgsUserJoin(userId);
                } else if(compType_MyDeptAndSub.equals(compType)) {// 我的当前自己所在组织及下级组织
                    orgIds = UserServiceHelper.getOrgsUserJoin(userId);
                    // Replaces the joined orgs with the result of getAllSubordinateOrgs for them.
                    orgIds = OrgServiceHelper.getAllSubordinateOrgs(orgIds, true);
                }
                
                // 特殊逻辑:特殊数据权限主管负责组织，对"我的直管/我的直管及下级"的补充
                if(compType_MyChargeDept.equals(compType) || compType_MyChargeDeptAndSub.equals(compType)) {
                    List<Long> assignChargeOrgIds = null;
                    if(StringUtils.isNotEmpty(opRuleObjId)) {
                        assignChargeOrgIds = getDirectorChargeOrgs(opRuleObjId, userId);
                    } else {
                        assignChargeOrgIds = getDirectorChargeOrgs(appId, entityNum, operationKey, userId);
                    }
                    if(compType_MyChargeDeptAndSub.equals(compType)) {
                        // Only the and-sub type expands the assigned director orgs to their
                        // subordinates before merging them in.
                        assignChargeOrgIds = OrgServiceHelper.getAllSubordinateOrgs(assignChargeOrgIds, true);
                    }
                    if(assignChargeOrgIds != null) {
                        orgIds.addAll(assignChargeOrgIds);
                    }
                }
                // The set removes duplicates. For example, org 5 returned both as in charge and as
                // assigned appears once in the values.
                orgIdSet.addAll(orgIds);
                comTypeOrgIdMap.put(compType, orgIdSet);
            }
            List<FilterValue> valueList = new ArrayList<>();
            if(orgIdSet == null || orgIdSet.isEmpty()) {// 没有组织时用-1占位
                FilterValue fv = new FilterValue();
                // Each value gets a fresh Uuid16 id; only the value string carries the org id.
                fv.setId(Uuid16.create().toString());
                fv.setValue(String.valueOf("-1"));
                valueList.add(fv);
            } else {
                for(Long orgId : orgIdSet) {
                    FilterValue fv = new FilterValue();
                    fv.setId(Uuid16.create().toString());
                    fv.setValue(String.valueOf(orgId));
                    valueList.add(fv);
                }
            }
            sfr.setValue(valueList);
            // The choice uses the field name before the rewrite below. First-level org fields such
            // as org.id get compType_include, and every other field gets compType_include_17.
            if(ifFirstOrgProp(fieldKey, allFields)) {
                sfr.setCompareType(compType_include);
            } else {
                sfr.setCompareType(compType_include_17);
            }

            // 子字段改为按上级字段的id过滤
            String fieldName = sfr.getFieldName();
            // For example, dept.org.name becomes dept.org.id and org.number becomes org.id, so the
            // ids are compared with the id of the referenced object. A key without a dot is kept
            // as it is.
            if(fieldName.contains(".")) {// 子字段
                fieldName = fieldName.substring(0,fieldName.lastIndexOf('.')) + ".id";
                sfr.setFieldName(fieldName);
            }
        }
        // 如果是其它compType，不需要做处理
        if(fc != null) {
            logger.info("OperationRuleObjeCache.replaceDirectorChargeOrgs:" + SerializationUtils.toJsonString(fc));
        }
        return fc;
    }

    /**
     * 是否为例外用户
     * @param strUserId 用户id
     * @param cacheArr 例外用户、用户组、角色json组装数组
     * @return 是否为例外用户
     */
    private static boolean isExceptUser(String strUserId, String[] cacheArr) {
        if (ArrayUtils.isEmpty(cacheArr)) {
            return false;
        }
        String userListStr = cacheArr[0];
        @SuppressWarnings("unchecked")
        List<String> exceptUserIds = SerializationUtils.fromJsonString(userListStr, List.class);
        return exceptUserIds.contains(strUserId);
    }

    /**
     * 是否在例外用户组中
     * @param strUserId 用户id
     * @param cacheArr 例外用户、用户组、角色json组装数组
     * @return 是否在例外用户组中
     */
    private static boolean isInExceptUserGroup(String strUserId, String[] cacheArr) {
        // Empty group ids are dropped before conversion to Long, and a non-numeric id throws
        // NumberFormatException. The user counts as excepted when any bos_usergroupstaff row links
        // the user to one of the groups.
        if (cacheArr != null) {
            String userGroupListStr = cacheArr[1];
            @SuppressWarnings("unchecked")
            List<String> exceptUserGroupIds = SerializationUtils.fromJsonString(userGroupListStr, List.class);

            if (CollectionUtils.isEmpty(exceptUserGroupIds)) {
                return false;
            }
            List<Long> exceptUsrGrpLongIds = new ArrayList<>(exceptUserGroupIds.size());
            for (String strGrpId : exceptUserGroupIds) {
                if(StringUtils.isNotEmpty(strGrpId)) {
                    exceptUsrGrpLongIds.add(Long.valueOf(strGrpId));
                }
            }

            Map<Object, DynamicObject> map =
                BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff",
                    new QFilter[] { new QFilter("usergroup", "in", exceptUsrGrpLongIds),
                        new QFilter("user", "=", Long.valueOf(strUserId)) });
            return !map.isEmpty();
        }
        return false;
    }

    /**
     * 是否在例外角色中
     * @param strUserId 用户id
     * @param cacheArr 例外用户、用户组、角色json组装数组
     * @return 是否在例外角色中
     */
    private static boolean isInExceptRole(String strUserId, String[] cacheArr) {
        // Checks direct assignment in perm_userrole first. Only when none matches does it look
        // through the user's business roles.
        if (cacheArr != null) {
            String roleListStr = cacheArr[2];
            @SuppressWarnings("unchecked")
            List<String> exceptRoleIds = SerializationUtils.fromJsonString(roleListStr, List.class);
            if (CollectionUtils.isEmpty(exceptRoleIds)) {
                return false;
            }
            Map<Object, DynamicObject> commonRoleResult =
                BusinessDataServiceHelper.loadFromCache("perm_userrole", "1",
                    new QFilter[] { new QFilter("role", "in", exceptRoleIds),
                        new QFilter("user", "=", Long.valueOf(strUserId)) });

            boolean result = (commonRoleResult != null) && (!commonRoleResult.isEmpty());
            if(result) {
                return result;
            }
            // Business-role path: collects the user's business role ids, then asks whether any of
            // them is enabled and lists an excepted role in its role entries.
            Map<Object, DynamicObject> bizroleIdsMap =
                BusinessDataServiceHelper.loadFromCache("perm_userbizrole", "bizrole",
                    new QFilter[] {new QFilter("user", "=", Long.valueOf(strUserId)) });
            List<Long> bizroleIds = new ArrayList<>(8);
            for(DynamicObject value : bizroleIdsMap.values()) {
                bizroleIds.add(value.getLong("bizrole_id"));
            }
            if(CollectionUtils.isEmpty(bizroleIds)) {
                // No business roles means no match; result is false at this point.
                return result;
            }
            Map<Object, DynamicObject> bizroleResult =
                    BusinessDataServiceHelper.loadFromCache("perm_busirole", "role_visible",
                        new QFilter[] { new QFilter("id", "in", bizroleIds),
                                new QFilter("role_entry.role_visible", "in", exceptRoleIds),
                                new QFilter("role_entry.isenable_visible", "=", Boolean.valueOf(true)) });
            return !CollectionUtils.isEmpty(bizroleResult);
        }
        return false;
    }
    
    /**
     * 根据规则配置ID获取主管所负责组织
     * @param opruleObjId
     * @param userID
     * @return
     */
    private static List<Long> getDirectorChargeOrgs(String opruleObjId, Long userID){
        // Used on the script path, where only the config id is known. Org ids come from the org_id
        // field of perm_director rows naming this user as director.
        List<Long> inchargeOrgs = new ArrayList<>(20);
        String selectFields = "id, org.id";
        QFilter opruleObjIdFilter = new QFilter("operationruleobj.id", "=", opruleObjId);
        QFilter directorFilter = new QFilter("director.id", "=", userID);
        QFilter[] filters = {opruleObjIdFilter, directorFilter};
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("perm_director", selectFields, filters);
        Collection<DynamicObject> dObjs = loadFromCache.values();
        if(CollectionUtils.isEmpty(dObjs)) {
            return inchargeOrgs;
        }
        for(DynamicObject dObj : dObjs) {
            Long orgId = dObj.getLong("org_id");
            inchargeOrgs.add(orgId);
        }
        return inchargeOrgs;
    }

    /**
     * 查询指定的主管负责组织，主管-特殊数据权限配置
     * @param appId 业务应用ID
     * @param entityNum 实体编码
     * @param operateKey 操作标识
     * @param userID 用户ID
     * @return 主管负责组织ID列表
     */
    private static List<Long> getDirectorChargeOrgs(String appId, String entityNum, String operateKey, Long userID) {
        // Tries the exact app first. When no director row matches, it repeats the query without
        // the app filter, so an assignment made under another app for the same entity and
        // operation is used.
        List<Long> inchargeOrgs = new ArrayList<>(20);
        // 查询字段和查询条件
        String selectFields = "id, org.id";
        QFilter entityFilter = new QFilter("operationruleobj.entitytype.id", "=", entityNum);
        QFilter operateTypeFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
        QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");

        QFilter directorFilter = new QFilter("director.id", "=", userID);
        // 加上业务应用这个条件
        QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appId);

        QFilter[] filters = { entityFilter, operateTypeFilter, objenabledFilter, directorFilter, appFilter };

        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("perm_director", selectFields, filters);
        Collection<DynamicObject> dObjs = loadFromCache.values();
        if (CollectionUtils.isEmpty(dObjs)) {
            // 按应用查不到时，去掉业务应用条件再查一次
            QFilter[] filters2 = { entityFilter, operateTypeFilter, objenabledFilter, directorFilter };
            Map<Object, DynamicObject> loadFromCache2 = BusinessDataServiceHelper.loadFromCache("perm_director", selectFields, filters2);
            Collection<DynamicObject> dObjs2 = loadFromCache2.values();
            if (CollectionUtils.isEmpty(dObjs2)) {
                return inchargeOrgs;
            } else {
                for (DynamicObject director : dObjs2) {
                    Long orgId = director.getLong("org_id");
                    inchargeOrgs.add(orgId);
                }
                return inchargeOrgs;
            }
        }
        for (DynamicObject director : dObjs) {
            Long orgId = director.getLong("org_id");
            inchargeOrgs.add(orgId);
        }
        return inchargeOrgs;
    }

    /**
     * 获取运行态特殊数据规则
     * @param appId
     * @param entityNum
     * @param operationKey
     * @param sbNotMatchTips
     * @return
     */
    public static String getSpecialDataPermScript(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips){
        // Returns a filter script for the current request user. "1=1" means no restriction, either
        // because no rule is configured or because the user is excepted. Unlike
        // queryOperationRule, appId and the form number are normalised before the cache key is
        // built.
        logger.debug("[getSpecialDataPermScript]调用接口 入参appId = " + appId + ", entityNum = " + entityNum + ", operationKey = " + operationKey);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        appId = PermCommonUtil.getCheckPermAppId_old(appId, entityNum);
        // The form number is replaced by its entity type id, so the cache key and the rule query
        // both use the entity id.
        entityNum = (FormMetadataCache.getFormConfig(entityNum)).getEntityTypeId();
        long userId = RequestContext.get().getCurrUserId();
        if (sbNotMatchTips != null) {
            sbNotMatchTips.setLength(0);
        }
        /**********************「从缓存中查找记录」 START 开始**********************/
        // 缓存key
        String cacheKey = String.format(CACHEKEY, userId, appId, entityNum, operationKey);
        String type4OpRuleObj = CacheMrg.getType4OperationRuleObj();
        String cache = CacheMrg.getCache(type4OpRuleObj, cacheKey);
        String resultScript = null;
        if (CacheMrg.isNotLoaded(cache)) {
            // On a miss, the value just returned by the load goes straight into
            // resetScriptFromCache instead of the cache being read again. That value is the cached
            // string, null or the marker text.
            cache = loadSpecialDataPermRuleFromDB(userId, appId, entityNum, operationKey, sbNotMatchTips);
            resultScript = resetScriptFromCache(cache, appId, entityNum, operationKey, sbNotMatchTips);
            return resultScript;
        } else if (CacheMrg.isData(cache)) {
            return resetScriptFromCache(cache, appId, entityNum, operationKey, sbNotMatchTips);
        } else {
            // Any other stored value, such as the loaded marker, means no rule applies.
            return "1=1";
        }
    }
    
    /**
     * 根据缓存内容生成特殊数据权限脚本
     * @param cache
     * @param appId
     * @param entityNum
     * @param operationKey
     * @param sbNotMatchTips
     * @return
     */
    private static String resetScriptFromCache(String cache, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips){
        // Tips are cleared again so only this rule's name remains in them.
        if (sbNotMatchTips != null) {
            sbNotMatchTips.setLength(0);
        } else {
            sbNotMatchTips = new StringBuilder(8);
        }
        if (CacheMrg.isData(cache)) {
            // Reads the three-part script layout: rule JSON, config id, name JSON.
            String[] arrSplitCache = cache.split(SPLIT_STR);
            String opRuleJson = arrSplitCache[0];
            String opRuleObjId = arrSplitCache[1];
            //格式化特殊数据规则名称
            String opRuleNameJson = arrSplitCache[2];
            @SuppressWarnings("unchecked")
            Map<String, String> opRuleNameMap = SerializationUtils.fromJsonString(opRuleNameJson, Map.class);
            String opRuleName  = opRuleNameMap.get(RequestContext.get().getLang().name());
            if(StringUtils.isEmpty(opRuleName)) {
                opRuleName  = opRuleNameMap.get("GLang");
                if(StringUtils.isEmpty(opRuleName)) {
                    opRuleName  = opRuleNameMap.get("zh_CN");
                }
            }
            sbNotMatchTips.append(opRuleName);
            long userId = RequestContext.get().getCurrUserId();
            boolean isExcept = isExceptOrNot(String.valueOf(userId), opRuleObjId);
            if (isExcept) {
                return "1=1";
            } else {
                // Passes a null app and operation together with the config id, so
                // replaceDirectorChargeOrg looks up assigned director orgs through the
                // configuration.
                FilterCondition fc = replaceDirectorChargeOrg(userId, null, entityNum, null, opRuleJson, opRuleObjId);
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
                // Builds the script from the rewritten condition. Unlike changeIntoQFilter, no
                // field existence check runs here.
                String scriptFromJson = PermCommonUtil.getDataRuleScriptFromFilterCond(dataEntityType, fc);
                return scriptFromJson;
            }
        } else {
            return "1=1";
        }
    }
    
    /**
     * 从数据库加载规则并放入缓存
     * @param userId
     * @param appId
     * @param entityNum
     * @param operationKey
     * @param sbNotMatchTips
     */
    private static String loadSpecialDataPermRuleFromDB(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips){
        // Runs the same query as loadOperationRule without the rule column, because
        // loadOpRuleAndPutInCache reads the rule row itself. Returns the cached three-part value,
        // null when the rule row cannot be loaded, or the marker text when nothing is configured.
        String type4OpRuleObj = CacheMrg.getType4OperationRuleObj();
        StringBuilder sbSql = new StringBuilder();
        String localeId = RequestContext.get().getLang().toString();
        sbSql.append("SELECT opro.fid opruleobjid, opr.fid ruleid, opr.fname rulename_def,oprl.fname rulename ")
            .append("FROM t_perm_operationruleobj opro ")
            .append("INNER JOIN t_perm_operationrule opr ")
            .append("ON opro.foperationruleid = opr.fid ")
            .append("LEFT JOIN t_perm_operationrule_l oprl ")
            .append("ON (opr.fid = oprl.fid AND oprl.flocaleid = '")
            .append(localeId)
            .append("') ")
            .append("WHERE opro.fentitytypeid = ? ")
            .append("AND opro.fbizappid   = ? ")
            .append("AND opr.foperationkey = ? ")
            .append("AND opro.fobjenabled = '1' ");
        
        Object[] params = {entityNum,appId,operationKey};
        return (String) DB.query(DBRoute.basedata, sbSql.toString(), params, rs -> {
            // Must match the key built from CACHEKEY in getSpecialDataPermScript, or the stored
            // value would not be found later.
            String cacheKey = String.format(CACHEKEY, userId, appId, entityNum, operationKey);
            if (rs.next()) {
                String opRuleId = rs.getString("ruleid");
                String opRuleName = rs.getString("rulename");
                opRuleName = opRuleName == null ? rs.getString("rulename_def") : opRuleName;
                String opRuleObjId = rs.getString("opruleobjid");
                // ifLoadScript true makes the cached value use the three-part layout that
                // resetScriptFromCache reads.
                return loadOpRuleAndPutInCache(cacheKey, opRuleId, opRuleObjId, sbNotMatchTips, true);
            } else {
                logger.debug("[loadSpecialDataPermRuleFromDB]读取数据库配置成功但没有相关配置，并设置缓存 type = "
                        + type4OpRuleObj + ", key = " + cacheKey + ", value = PERM_DATA_LOADED");
                CacheMrg.loaded(type4OpRuleObj, cacheKey);
                return "PERM_DATA_LOADED";
            }
        });
    }
    
    /**
     * 依照所传递的操作权限key和id，验证特殊数据权限
     * @param userId
     * @param formNum
     * @param operationKey
     * @param pkIds
     * @param sbNotMatchTips
     * @return
     */
    public static Map<Object, Boolean> checkOperationRule(Long userId, String formNum, String operationKey, List<Object> pkIds, 
            StringBuilder sbNotMatchTips){
        // Maps each given pk to whether the user may run the operation on that record under the
        // special data rules. Missing input returns an empty map. Otherwise every pk starts as
        // FALSE and becomes TRUE when allowed.
        if(sbNotMatchTips == null) {
            sbNotMatchTips = new StringBuilder(8);
        }
        Map<Object, Boolean> result = new HashMap<>(8);
        if (userId == null || StringUtils.isEmpty(formNum) 
                || StringUtils.isEmpty(operationKey) || pkIds == null || pkIds.isEmpty()) {
            return result;
        } else {
            for (Object pkId : pkIds) {
                result.put(pkId, Boolean.FALSE);
            }
        }
        String entityNum = (FormMetadataCache.getFormConfig(formNum)).getEntityTypeId();
        // App ids are gathered from three sources: the original app of the entity's runtime
        // package, its publish apps, and the apps whose runtime menus open this form.
        Set<String> allCheckPermAppIds = new HashSet<>(8);// 运行时元数据和参与者应用ID
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();
        String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);// 运行时元数据包配置的应用ID
        // Maps the runtime app to its original app. An app absent from the map becomes null, which
        // the loop below skips as empty.
        originalAppId = extAppOrgnlAppMap.get(originalAppId);
        allCheckPermAppIds.add(originalAppId);

        PermissionControlType permissionControlType = EntityMetadataCache.getPermissionControlType(entityNum);
        List<String> publishAppIds = permissionControlType.getPublishApps();// 参与者
        if(publishAppIds != null && !publishAppIds.isEmpty()) {
            allCheckPermAppIds.addAll(publishAppIds);
        }
        StringBuilder queryMenuSql = new StringBuilder("select app.fid appid ")
                .append(" from t_meta_menuruntime mr ")
                .append(" inner join t_meta_bizapp app on(app.fnumber = mr.fappid) ")
                .append(" where fformid = ? ");
        // Menu apps are found by form number on the meta route and joined on the app number to get
        // app ids.
        Set<String> menuAppIds = DB.query(DBRoute.meta, queryMenuSql.toString(), new Object[] {formNum}, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> set = new HashSet<>(8);
                while (rs.next()) {
                    String appId = rs.getString("appid");
                    set.add(appId);
                }
                return set;
            }
        });
        allCheckPermAppIds.addAll(menuAppIds);

        if (allCheckPermAppIds.isEmpty()) {
            logger.info("OperationRuleObjCache.checkOperationRule: checkPermAppId Not Found!");
            return result;
        }

        QFilter allSpecialDataPermFilters = null;
        StringBuilder tempNotMatchTips = null;
        for (String checkPermAppId : allCheckPermAppIds) {
            if (StringUtils.isEmpty(checkPermAppId)) {
                continue;
            }
            // Each id goes through the same normalisation as in getSpecialDataPermScript before
            // the rule lookup.
            checkPermAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(checkPermAppId);
            checkPermAppId = PermCommonUtil.getCheckPermAppId_old(checkPermAppId, entityNum);
            tempNotMatchTips = new StringBuilder();
            // Uses QFilter mode, so an excepted user yields the 1=1 filter and an app without a
            // rule yields null.
            QFilter filter = (QFilter) queryOperationRule(userId, checkPermAppId, entityNum, operationKey, tempNotMatchTips, true);
            // Rule names from several apps are joined with commas, for example R1,R2.
            if(sbNotMatchTips.length() != 0) {
                sbNotMatchTips.append(",");
            }
            sbNotMatchTips.append(tempNotMatchTips);
            // An app with no rule lifts the restriction for all records, so the loop stops and
            // every pk is set TRUE below.
            if(filter == null) {
                allSpecialDataPermFilters = null;
                break;
            }
            if(allSpecialDataPermFilters == null) {
                allSpecialDataPermFilters = filter;
                continue;
            }
            // Rules from different apps are combined with or, so a record passes when any app's
            // rule admits it.
            allSpecialDataPermFilters.or(filter);
        }
        if(allSpecialDataPermFilters == null) {
            for(Object pkId : pkIds) {
                result.put(pkId, Boolean.TRUE);
            }
            return result;
        }
        // Limits the load to the requested pks, so only those records are read and tested.
        allSpecialDataPermFilters.and(new QFilter("id", "in", pkIds));
        DynamicObject[] dObjArr = BusinessDataServiceHelper.load(entityNum, "id", allSpecialDataPermFilters.toArray());
        if(dObjArr == null || dObjArr.length == 0) {
            // No record matched the combined rule, so every pk stays FALSE.
            return result;
        }
        Object pkId = null;
        for(DynamicObject dObj : dObjArr) {
            if(dObj == null) {
                continue;
            }
            // Only ids returned by the filtered load are set TRUE; requested pks not found keep
            // FALSE.
            pkId = dObj.get("id");
            if(pkId == null) {
                continue;
            }
            result.put(pkId, Boolean.TRUE);
        }
        return result;
    }
    
}
