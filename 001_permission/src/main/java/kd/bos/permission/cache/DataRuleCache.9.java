package kd.bos.permission.cache;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.ext.IDataRuleExt;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class DataRuleCache {

    private static Log logger = LogFactory.getLog(DataRuleCache.class);

    private static String getCustomDataRuleScript(CustomPermServInfo customServInfo, Long userId, String appId,
        String entityNum, String permItemId, Map<String, Object> customParam) {

        String servFactory = customServInfo.getServiceFactory();
        String servName = customServInfo.getServiceName();
        String appNum = customServInfo.getAppNum();
        boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
        boolean isAnd = customServInfo.isAnd();
        String servAppNum = customServInfo.getServAppNum();

        Object customResult = null;
        DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
        try {
            // This removes the entry from the caller's own map, so it is gone after this call even
            // when the service call fails.
            customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
            customResult = service.invoke(servFactory, servName, "getDataRuleScript",
                new Object[] {userId, appId, entityNum, permItemId, customParam});
            String customResultStr = (String)customResult;
            if (skipPlatformImp) {
                return customResultStr;
            }
            // Uses the four-argument overload, so IDataRuleExt plugins are not applied on the
            // custom-service path.
            String standardResult = getDataRuleScript(userId, appId, entityNum, permItemId);
            if (StringUtils.isEmpty(standardResult)) {
                return customResultStr;
            }
            if (StringUtils.isEmpty(customResultStr)) {
                return standardResult;
            }
            // 同时使用标准和自定义数据规则结果
            String finalResultStr = "";
            if (isAnd) {
                // Example: standard "a=1" and custom "b=2" give "a=1 and (b=2) "; only the custom
                // part is parenthesized.
                finalResultStr = new StringBuilder(standardResult).append(" and (")
                    .append(customResultStr).append(") ").toString();
            }
            else {
                finalResultStr = new StringBuilder(standardResult).append(" or (")
                    .append(customResultStr).append(") ").toString();
            }
            return finalResultStr;
        }
        catch (Exception e) {
            String errorMsg = getMessage1() + appNum + "）"
                + ResManager.loadKDString("自定义扩展数据规则(getDataRuleScript)失败，请检查注册服务信息是否正确。",
                    "DataRuleCache_47", "bos-permission-cache", new Object[0])
                + e.getMessage();
            logger.error(errorMsg);
            // Any failure, including a non-String result, yields an empty script; the standard
            // rule is not applied in that case either.
            return "";
        }
    }

    /**
     * 根据实体和操作查询命中的数据规则
     * 
     * @param userId 用户ID
     * @param appId 应用
     * @param entityNum 实体标识
     * @param permItemId 权限项标识
     * @return 数据规则脚本
     */
    public static String getDataRuleScript(Long userId, String appId,
        String entityNum, String permItemId) {
        String resultScript = null;
        if (
            (userId.longValue() == 0L) || (StringUtils.isEmpty(entityNum))) {
            // User 0 or no entity gives a condition that matches no rows.
            return "1!=1";
        }
        String tableNameInDB = EntityMetadataCache.getDataEntityType(entityNum).getAlias();
        if (StringUtils.isEmpty(tableNameInDB)) {
            // An entity without a table alias is not filtered.
            return "1=1";
        }
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (hasEnableOldDataRule) {
            // With the old data rule enabled this method applies no restriction.
            return "1=1";
        }
        if (StringUtils.isEmpty(permItemId)) {
            // A fixed placeholder so an empty permission item still forms a stable cache key.
            permItemId = "empty";
        }
        String type = CacheMrg.getType4DataRuleObj();
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        final String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        // The key uses the permission-check app id, so entities resolving to the same check app
        // share the entry.
        String key = buildCacheKey("getDataRuleScript", userId.longValue(), checkPermAppId, entityNum, permItemId);
        DataRuleResult drr = null;
        String value = CacheMrg.getCache(type, key);

        boolean needLoad = false;
        // Three cache states: absent means load; a bare loaded marker leaves drr null and skips
        // both reloads; otherwise the stored JSON is deserialized.
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                drr = (DataRuleResult)SerializationUtils.fromJsonString(value, DataRuleResult.class);
            }
        } else {
            needLoad = true;
        }
        // 是否需要按维度控制
        String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        boolean isNeedDimCtrlNow = StringUtils.isNotEmpty(checkPermDimObjFieldKey);

        if (needLoad) {
            drr = loadDataRule(userId, checkPermAppId, entityNum, permItemId, new HashMap<>(1),checkPermDimObjFieldKey);
            if (drr != null) {
                CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
            } else {
                // Marks the key as loaded without data so later calls skip loadDataRule, and
                // returns null rather than "1=1".
                CacheMrg.loaded(type, key);
                return null;
            }
        }
        // 缓存结果的维度控制与当前不一致时重新加载
        if (drr != null && drr.isNeedDimCtrl() != isNeedDimCtrlNow) {
            drr = loadDataRule(userId, checkPermAppId, entityNum, permItemId, new HashMap<>(1),checkPermDimObjFieldKey);
            if (drr != null) {
                CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
            } else {
                CacheMrg.loaded(type, key);
                return null;
            }
        }
        // Conversion receives the resolved appId, not the checkPermAppId used for the cache key.
        String dataRuleScript = PermCommonUtil.convertDataRuleResultToScript(drr, userId, appId, entityNum);

        if (StringUtils.isNotEmpty(dataRuleScript)) {
            String filterInfo = String.format(
                ResManager.loadKDString("数据规则Script", "DataRuleCache_48", "bos-permission-cache", new Object[0]) + "："
                    + " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]",
                    dataRuleScript, userId, appId, entityNum, permItemId);
            // The script is logged before the multi-select check, so it is logged even when the
            // call then throws.
            logger.info(filterInfo);
        }
        if (StringUtils.isEmpty(dataRuleScript)) {
            resultScript = "1=1";
        }
        else {
            resultScript = dataRuleScript;
        }
        
        // The check runs on the converted script, not on resultScript, so the "1=1" default is
        // never inspected.
        if (existMulBdPropInScript(entityNum, dataRuleScript)) {
            String notSupportMsg = getMulDataRuleNotSupportMsg(permItemId);
            throw new KDException(
                new ErrorCode("ERR_DATARULE_NOT_SUPPORTED_NOTVIEW_MULBD", notSupportMsg), new Object[0]);
        }
        
        return resultScript;
    }

    /**
     * 根据实体和操作查询命中的数据规则：含扩展插件规则
     * @param userId 用户ID
     * @param appId 应用
     * @param entityNum 实体标识
     * @param permItemId 权限项标识
     * @param customParam 自定义参数
     * @return 数据规则脚本
     */
    public static String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId,
        Map<String, Object> customParam) {
        // The app id is resolved here and again inside the four-argument overload, which applies
        // getCheckPermAppId to the already resolved id.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        final String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(checkPermAppId, customParam);
        if (customServInfo != null) {
            // A registered custom service replaces this whole path, including the plugin step
            // below.
            return getCustomDataRuleScript(customServInfo, userId, checkPermAppId, entityNum, permItemId, customParam);
        }

        StringBuilder sbResultScript = new StringBuilder();
        // 1. 获取原始的数据规则
        String orgnlDataRuleScript =
            getDataRuleScript(userId, checkPermAppId, entityNum, permItemId);
        if (StringUtils.isNotEmpty(orgnlDataRuleScript)) {
            sbResultScript.append(orgnlDataRuleScript);
        }
        // 2. call ext plugin
        try {
            PluginProxy<IDataRuleExt> pluginProxy = PluginProxy
                .create(null, IDataRuleExt.class, "kd.bos.permission.api.ext.IDataRuleExt", null);
            PluginCall<IDataRuleExt, String> call = p -> {
                return p.getDataRuleScript(userId, checkPermAppId, entityNum, permItemId, customParam);
            };
            // Plugin failures are only logged; the platform script built so far is still returned.
            List<String> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if (pluginResults != null && !pluginResults.isEmpty()) {
                for (String tempScript : pluginResults) {
                    if (StringUtils.isEmpty(tempScript)) {
                        continue;
                    }
                    // Each non-empty plugin script is joined with " and " without parentheses.
                    sbResultScript.append(" and ").append(tempScript);
                }
            }
        }
        catch (Exception e) {
            logger.error(e);
        }
        return sbResultScript.toString();
    }
    
    /**
     * 融合平台与自定义服务的数据规则匹配结果
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @param qFilters
     * @return
     */
    public static Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum,
        String permItemId, QFilter[] qFilters, Map<String, Object> customParam) {
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        if (customServInfo != null) {
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
            boolean isAnd = customServInfo.isAnd();
            String servAppNum = customServInfo.getServAppNum();

            Object customResult = null;
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            try {
                customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
                customResult = service.invoke(servFactory, servName, "matchDataRule",
                    new Object[] {userId, appId, entityNum, permItemId, qFilters, customParam});
                @SuppressWarnings("unchecked")
                Map<Object, Boolean> customResultMap = (Map<Object, Boolean>)customResult;
                if (CollectionUtils.isEmpty(customResultMap)) {
                    customResultMap = new HashMap<>(8);
                }
                if (skipPlatformImp) {
                    return customResultMap;
                }
                Map<Object, Boolean> standardResult =
                    matchDataRuleInBatch(userId, appId, entityNum, permItemId, qFilters);
                if (CollectionUtils.isEmpty(standardResult)) {
                    return customResultMap;
                }
                // 同时使用标准和自定义数据规则结果
                if (CollectionUtils.isEmpty(customResultMap)) {
                    return standardResult;
                }
                // 3. 遍历标准数据权限结果
                for (Map.Entry<Object, Boolean> entry : standardResult.entrySet()) {
                    Object key = entry.getKey();
                    Boolean value = entry.getValue();
                    // A null standard value counts as false only when the key also has a custom
                    // value to combine with.
                    if (value == null) {
                        value = Boolean.FALSE;
                    }
                    Boolean customResultValue = customResultMap.get(key);
                    if (customResultValue == null) {
                        continue;// 如果自定义结果中不包含该数据，则忽略
                    }
                    Boolean newValue = null;
                    if (isAnd) {// 4. 以and 关系来相交
                        newValue = value && customResultValue;
                    }
                    else {// 5. 以or 关系来相交
                        newValue = value || customResultValue;
                    }

                    // 6. 更新结果
                    customResultMap.put(key, newValue);
                    standardResult.put(key, newValue);
                }
                // 7. 将自定义结果加入最终结果map中
                standardResult.putAll(customResultMap);
                return standardResult;
            }
            catch (Exception e) {
                String errorMsg = getMessage1() + appNum + "）"
                    + ResManager.loadKDString("自定义扩展数据规则(matchDataRule)失败，请检查注册的服务是否正确。",
                        "DataRuleCache_49", "bos-permission-cache", new Object[0])
                    + e.getMessage();
                logger.error(errorMsg);
            }
        }

        // Also reached when the custom service call failed.
        return matchDataRuleInBatch(userId, appId, entityNum, permItemId, qFilters);// 无自定义扩展规则
    }

    public static Map<Object, Boolean> matchDataRuleInBatch(long userId, String appId, String entityNum,
        String permItemId, QFilter[] qFilters) {
        return matchDataRuleInBatch(userId, appId, entityNum, permItemId, qFilters, null);
    }
    
    public static Map<Object, Boolean> matchDataRuleInBatch(long userId, String appId, String entityNum,
        String permItemId, QFilter[] qFilters, List<Long> dimObjIds) {
        Map<Object, Boolean> resultMap = new HashMap<Object, Boolean>(8);
        if ((userId == 0L) || (StringUtils.isEmpty(entityNum))) {
            return new HashMap<Object, Boolean>(8);
        }
        String tableNameInDB = EntityMetadataCache.getDataEntityType(entityNum).getAlias();
        if (StringUtils.isEmpty(tableNameInDB)) {
            return new HashMap<Object, Boolean>(8);
            
        }
        if (ArrayUtils.isEmpty(qFilters)) {
            return new HashMap<Object, Boolean>(8);
        }
        
        // When none of the filtered rows exist the result is empty, not a map of FALSE entries.
        boolean orgnlExists = QueryServiceHelper.exists(entityNum, qFilters);
        if (!orgnlExists) {
            return new HashMap<Object, Boolean>(8);
            
        }
        // Every id named by an "id =" or "id in" filter starts as FALSE, so ids that no query
        // returns stay FALSE.
        for (QFilter qf : qFilters) {
            if (qf == null) {// 过滤掉null的元素
                continue;
            }
            String qfPropKey = qf.getProperty();
            String qfComp = qf.getCP();
            Object qfValue = qf.getValue();
            if ("id".equals(qfPropKey)) {
                if ("=".equals(qfComp)) {
                    resultMap.put(qfValue, Boolean.FALSE);
                }
                // 获取 in 之中的元素
                if ("in".equals(qfComp)) {
                    if (qfValue instanceof Collection) {
                        for (Object qfValueEle : (Collection)qfValue) {
                            resultMap.put(qfValueEle, Boolean.FALSE);
                        }
                    }
                }
            }
        }
        
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        boolean foundExistNotIdFilter = false;
        if (hasEnableOldDataRule) {
            List<Object> idsInFilter = new ArrayList<Object>(8);
            for (QFilter q : qFilters) {
                // 存在非ID filter
                if (!(q.getProperty().equals("id") && q.getCP().equals("="))) {
                    foundExistNotIdFilter = true;
                    break;
                }
                idsInFilter.add(q.getValue());
            }
            // If every filter is "id =", the requested ids are marked TRUE without querying;
            // otherwise only the rows the query returns become TRUE.
            if (foundExistNotIdFilter) {
                DynamicObjectCollection query = QueryServiceHelper.query(entityNum, "id", qFilters);
                for (DynamicObject doc : query) {
                    resultMap.put(doc.get("id"), Boolean.TRUE);//最终结果重新置为TRUE
                }
            }
            else {
                for (Object pkId : idsInFilter) {
                    resultMap.put(pkId, Boolean.TRUE);//最终结果重新置为TRUE
                }
            }
            return resultMap;
        }
        if (StringUtils.isEmpty(permItemId)) {
            permItemId = "empty";
        }
        // Holds the rows the filters return plus every id named in the filters, even ones with no
        // row, so the difference below covers both.
        Set<Object> idsInCurDataRows = new HashSet<Object>(8);// 当前数据条数（1 or n）
        DynamicObjectCollection curDataRows = QueryServiceHelper.query(entityNum, "id", qFilters);
        for (DynamicObject doc : curDataRows) {
            idsInCurDataRows.add(doc.get("id"));
        }
        for (QFilter qf : qFilters) {
            if (qf == null) {// 过滤掉null的元素
                continue;
            }
            String qfPropKey = qf.getProperty();
            String qfComp = qf.getCP();
            Object qfValue = qf.getValue();
            if ("id".equals(qfPropKey)) {
                if ("=".equals(qfComp)) {
                    idsInCurDataRows.add(qfValue);
                }
                // 获取 in 之中的元素
                if ("in".equals(qfComp)) {
                    if (qfValue instanceof Collection) {
                        idsInCurDataRows.addAll((Collection)qfValue);
                    }
                }
            }
        }
        // 返回的数据与原始业务数据 相交
        QFilter dataRuleFilter = null;
        // Dimension ids select the rule without dimensions; otherwise the rule includes plugins
        // and the caller's filters as custom parameters.
        if (dimObjIds != null && !dimObjIds.isEmpty()) {
            dataRuleFilter = getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
        }else {
            dataRuleFilter = getDataRuleWithExtPluginAndCustQFilter(userId, appId, entityNum, permItemId, qFilters, null);
        }

        if (dataRuleFilter != null) {
            List<QFilter> qList = new ArrayList<>(Arrays.asList(qFilters));
            qList.add(dataRuleFilter);
            qFilters = qList.toArray(new QFilter[qList.size()]);
            List<Object> idsInFilter = new ArrayList<Object>(8);
            DynamicObjectCollection filterDataRows = QueryServiceHelper.query(entityNum, "id", qFilters);
            for (DynamicObject doc : filterDataRows) {
                idsInFilter.add(doc.get("id"));
            }
            // Everything the rule-extended query did not return becomes FALSE. Example: filter id
            // in [1,2,3], rows 1 and 2 exist, rule allows 1: result {1:T, 2:F, 3:F}.
            idsInCurDataRows.removeAll(idsInFilter);//数据规则不匹配的
            for (Object notMatchRowPkId : idsInCurDataRows) {
                resultMap.put(notMatchRowPkId, Boolean.FALSE);//最终结果重新置为FALSE
            }
            // The loop walks the returned DynamicObjects and reads each id.
            for (Object curFilterRowPkId : filterDataRows) {
                if (curFilterRowPkId == null) {
                    continue;
                }
                resultMap.put(((DynamicObject)curFilterRowPkId).get("id"), Boolean.TRUE);//最终结果重新置为TRUE
            }
        }
        else {
            // With no rule filter every collected id is TRUE, including requested ids that have no
            // row.
            for (Object curDataRowPkId : idsInCurDataRows) {
                resultMap.put(curDataRowPkId, Boolean.TRUE);//最终结果重新置为TRUE
            }
        }
        return resultMap;
    }

    /**
     * 判断过滤条件中是否含有多选基础资料字段（含分录下的多选基础资料字段）
     * @param pQFilter 判断的数据过滤条件
     * @param entityNum 实体编码
     * @param permItemId 权限项标识
     * @return 是否存在多选基础资料字段
     */
    private static boolean existMulBdPropInQFilterAtNotViewPerm(QFilter pQFilter, String entityNum, String permItemId) {
        if (pQFilter == null) {
            return false;
        }
        // trans runs on a copy, so the caller's filter is not touched by it.
        QFilter copyFilter = pQFilter.copy();
        // This one permission item is exempt from the multi-select check.
        if ("47150e89000000ac".equals(permItemId)) { // 该权限项不做校验
            return false;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        List<QFilter> list = new ArrayList<QFilter>(8);
        copyFilter.trans(q -> {
            list.add(q);
            return q;
        });
        boolean existMulBdProp = false;
        for (QFilter q : list) {
            String propKey = q.getProperty();
            if (StringUtils.isEmpty(propKey)) {
                continue;
            }
            // Only the first path segment is checked, or the second when the first is an entry;
            // the second is looked up on the main entity type.
            String[] propPartArr = propKey.split("\\.");
            if (propPartArr == null || propPartArr.length == 0) {
                continue;
            }
            IDataEntityProperty firstVarProp = dataEntityType.findProperty(propPartArr[0]);
            if (firstVarProp == null) {
                continue;
            }
            // 第一个字段是多选基础资料
            if (firstVarProp instanceof MulBasedataProp) {
                existMulBdProp = true;
                break;
            }
            // 第一个字段是分录
            else if (firstVarProp instanceof EntryProp && propPartArr.length > 1) {
                IDataEntityProperty secVarProp = dataEntityType.findProperty(propPartArr[1]);
                if (secVarProp != null && secVarProp instanceof MulBasedataProp) {
                    existMulBdProp = true;
                    break;
                }
            }
        }
        return existMulBdProp;
    }
    /**
     * 指定单据实体检查权限。如果有权限，返回true;否则返回false
     * 
     * @param userId 当前用户
     * @param appId 应用
     * @param entityNum 实体标识
     * @param permItemId 业务权限项标识
     * @param qFilters 过滤条件
     * @return 是否有权限
     */
    public static boolean matchDataRule(long userId, String appId, String entityNum,
        String permItemId, QFilter[] qFilters) {
        
        // The old data rule setting grants access before the user id is even checked.
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (hasEnableOldDataRule) {
            return true;
        }
        
        // User 0 or no entity is denied; a missing table alias, no filters or no matching rows are
        // all allowed.
        if ((userId == 0L) || (StringUtils.isEmpty(entityNum))) {
            return false;
        }
        String tableNameInDB = EntityMetadataCache.getDataEntityType(entityNum).getAlias();
        if (StringUtils.isEmpty(tableNameInDB)) {
            return true;
        }
        if (ArrayUtils.isEmpty(qFilters)) {
            return true;
        }
        boolean orgnlExists = QueryServiceHelper.exists(entityNum, qFilters);
        if (!orgnlExists) {
            return true;
        }
        if (StringUtils.isEmpty(permItemId)) {
            permItemId = "empty";
        }
        // 返回的数据与原始业务数据 相交
        QFilter dataRuleFilter = getDataRuleWithExtPluginAndCustQFilter(userId, appId, entityNum, permItemId, qFilters, null);
        if (dataRuleFilter != null) {
            List<QFilter> qList = new ArrayList<>(Arrays.asList(qFilters));
            qList.add(dataRuleFilter);
            qFilters = qList.toArray(new QFilter[qList.size()]);
            // Access holds only if at least one row passes both the original filters and the rule.
            boolean exists = QueryServiceHelper.exists(entityNum, qFilters);
            return exists;
        }
        return true;
    }
    
    /** 将过滤条件放入自定义参数后，获取含扩展插件的数据规则 */
    private static QFilter getDataRuleWithExtPluginAndCustQFilter(long userId, String appId,
        String entityNum, String permItemId, QFilter[] qFilters,  Map<String, Object> customParam) {
        // A caller's map is modified in place; putIfAbsent keeps filters the caller already stored
        // under this key.
        if (customParam == null) {
            customParam = new HashMap<String, Object>(8);
        }
        if (qFilters != null) {
            customParam.putIfAbsent("DataRule_CustomParam_QFilter", qFilters);
        }
        QFilter dataRuleFilter = getDataRuleWithExtPlugin(customParam, userId, appId, entityNum, permItemId);
        return dataRuleFilter;
    }

    /** 使用空的自定义参数匹配不含维度的数据规则 */
    public static Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum,
        String permItemId, QFilter[] qFilters, List<Long> dimObjIds) {
        // A fresh map per call, so the delegate's changes to it never reach the caller.
        Map<String, Object> customParam = new HashMap<String, Object>(16);
        return DataRuleCache.matchDataRuleWithoutDim(userId, appId, entityNum, permItemId, qFilters, dimObjIds, customParam);
    }
}
