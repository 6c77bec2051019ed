package kd.bos.permission.cache;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.helper.EntityMapHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据规则缓存类
 */
public class DataRuleCache {
    private static Log logger = LogFactory.getLog(DataRuleCache.class);

    /**
     * 从数据库加载用户数据规则（不传维度对象数据）
     *
     * @param userId 人员id
     * @param appId 应用id
     * @param entityNum 实体标识
     * @param permItemId 权限项id
     * @param dimObjIds 维度对象数据id集合
     * @param orgViewNum 组织形态视图id
     * @return 数据规则结果
     */
    private static DataRuleResult loadUserDataRuleWithoutDimObj(long userId, String appId, String entityNum,
                                                                String permItemId, List<Long> dimObjIds, String orgViewNum) {
        DataRuleResult drr = new DataRuleResult();
        drr.setNeedDimCtrl(false);
        // 获取维度类型
        String dimTypeNum = PermCommonUtil.getDimTypeNumByEntityNum(entityNum);
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypeNum, true);
        String dimTypeEntNum = suitableDimType[1];

        // 查询当前用户数据规则
        StringBuilder sbQueryUserDataRuleSql = new StringBuilder();
        sbQueryUserDataRuleSql.append("select fdimid, fisincludesub, fdataruleid ")
                .append(" from t_perm_userdatarule ")
                .append(" where fuserid = ? and fappid = ? and fentitynum = ? and fpermitemid = ? ");
        // 添加维度类型
        boolean addDimTypeFilter = IsoDimHelper.addDimTypeFilter(dimTypeEntNum);
        if (addDimTypeFilter) {
            // The dimension type filter is added only when the helper allows it for this type.
            sbQueryUserDataRuleSql.append(" and fdimtype = '").append(dimTypeEntNum).append("' ");
        }
        // 维度对象不包含下属和包含下属这两种情况分别处理
        Map<Long, Long> includeSubDimInfo = new HashMap<>();
        Map<Long, Long> notIncludeSubDimInfo = new HashMap<>();
        // 需要使用的数据规则
        Set<String> matchDataRuleIds = new HashSet<>();

        DB.query(DBRoute.permission, sbQueryUserDataRuleSql.toString(),
                new Object[] { userId, appId, entityNum, permItemId }, rs -> {
                    while (rs.next()) {
                        Long dimId = rs.getLong("fdimid");

                        Boolean isIncludeSub = rs.getBoolean("fisincludesub");

                        Long dataRuleId1 = rs.getLong("fdataruleid");
                        if (Boolean.TRUE.equals(isIncludeSub)) {
                            includeSubDimInfo.put(dimId, dataRuleId1);
                        } else {
                            notIncludeSubDimInfo.put(dimId, dataRuleId1);
                        }
                        matchDataRuleIds.add(dataRuleId1.toString());
                    }
                    return null;
                });
        // With no rule rows for this user, the result carries no single rules and no dimension
        // control.
        if (includeSubDimInfo.isEmpty() && notIncludeSubDimInfo.isEmpty()) {
            return drr;
        }

        // 如果dimObjIds不为空，则需要进行处理过滤matchDataRuleIds
        if (dimObjIds != null && !dimObjIds.isEmpty()) {
            // With dimension objects given, the rule set is rebuilt only from rows whose dimension
            // matches. A null or 0 rule id is skipped there, while the unfiltered path keeps every
            // id read.
            matchDataRuleIds.clear();
            // 维度不包括下属，待分配的维度包含有普通维度
            if (!notIncludeSubDimInfo.isEmpty()) {
                // 获取交集结果
                Set<Long> notIncludeSubDimIds = notIncludeSubDimInfo.keySet();
                // keySet() is a live view, so retainAll removes from notIncludeSubDimInfo every
                // row whose dimension is not among dimObjIds. The values() loop below then sees
                // only the rules of matching dimensions.
                notIncludeSubDimIds.retainAll(dimObjIds);

                for (Long dataRuleId : notIncludeSubDimInfo.values()) {
                    if (dataRuleId != null && !dataRuleId.equals(0L)) {
                        matchDataRuleIds.add(dataRuleId.toString());
                    }
                }
            }
            if (!includeSubDimInfo.isEmpty()) {
                // 查找待分配的维度对象的组织父级
                Map<Long, List<Long>> allSupOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs(orgViewNum, dimObjIds);
                // When no superior map comes back, include-sub rows add no rule, even for a
                // dimension equal to a passed object id.
                if (allSupOrgMap != null && !allSupOrgMap.isEmpty()) {
                    // 如果包含父级，下面需要获取到父级的交集
                    Collection<List<Long>> allSupOrgMapValues = allSupOrgMap.values();
                    Set<Long> allSupOrgIds = new HashSet<>();
                    for (List<Long> list : allSupOrgMapValues) {
                        allSupOrgIds.addAll(list);
                    }
                    // The objects themselves are added so that an include-sub rule set directly on
                    // a passed object also matches.
                    allSupOrgIds.addAll(dimObjIds);

                    if (allSupOrgIds != null && !allSupOrgIds.isEmpty()) {
                        // 获取交集结果
                        Set<Long> includeSubDimIds = includeSubDimInfo.keySet();
                        // Same live-view pruning: only include-sub rows whose dimension is one of
                        // the passed objects or one of their superiors keep their rule. For
                        // example, if dimObjIds is [30], the superiors of 30 are [10, 20] and
                        // include-sub rows exist for 10 and 40, only the rule of 10 is kept.
                        includeSubDimIds.retainAll(allSupOrgIds);

                        for (Long dataRuleId : includeSubDimInfo.values()) {
                            if (dataRuleId != null && !dataRuleId.equals(0L)) {
                                matchDataRuleIds.add(dataRuleId.toString());
                            }
                        }
                    }
                }
            }
        }

        if (matchDataRuleIds.isEmpty()) {
            return drr;
        }

        // 根据matchDataRuleIds查询出具体的数据规则数据做处理
        String matchDataRuleIdStr = String.join(",", matchDataRuleIds);

        String queryDataRuleSql = new StringBuilder().append("select fid, frule")
                .append(" from t_perm_datarule ")
                .append(" where fenable ='1' and fid in(").append(matchDataRuleIdStr).append(")").toString();

        // Only enabled rules are read. Each rule's JSON becomes one single result, and fid is not
        // kept.
        DB.query(DBRoute.permission, queryDataRuleSql, null, rs -> {
            while (rs.next()) {

                String jsonRule = rs.getString("frule");
                DataRuleSingleResult drsr = new DataRuleSingleResult();
                drsr.setFilterJson(jsonRule);
                drr.getSingleResultList().add(drsr);
            }
            return null;
        });

        return drr;
    }

    /**
     * 清除用户缓存
     *
     * 用户、应用、实体、权限项对应清空缓存
     */
    public static void removeCache(long userId, String appId, String entityNum, String permItemId) {
        // 清空内置缓存
        String type = CacheMrg.getType4DataRuleObj();
        // The key is built from the method name and the same arguments in the same order. It is
        // cleared in both the built-in and the custom rule caches.
        String key = buildCacheKey("getDataRule", userId, appId, entityNum, permItemId);
        CacheMrg.clearCache(type, key);

        // 清空自定义数据规则缓存
        String custType = CacheMrg.getType4CustomDataRule();
        CacheMrg.clearCache(custType, key);
    }

    /**
     * 清空所有缓存
     */
    public static void removeAllCache() {
        // 清空内置缓存
        String type = CacheMrg.getType4DataRuleObj();
        CacheMrg.clearCache(type);

        // 清空数据规则缓存
        String typeDataRule = CacheMrg.getType4DataRule();
        // Only this full clear also empties the data rule type. The per-user removal leaves that
        // type untouched.
        CacheMrg.clearCache(typeDataRule);

        // 清空自定义数据规则缓存
        String custType = CacheMrg.getType4CustomDataRule();
        CacheMrg.clearCache(custType);
    }

    /**
     * 清除基础资料过滤缓存
     *
     * @param userId 人员ID
     * @param appId 应用Id
     * @param entityNum 实体标识
     * @param propKey 基础资料属性全名
     */
    public static void removeCacheForBdProp(long userId, String appId, String entityNum, String propKey) {
        // 清空内置缓存
        String type = CacheMrg.getType4DataRuleObj();
        // The key is built from the method name and the same arguments in the same order. It is
        // cleared in both the built-in and the custom rule caches.
        String key = buildCacheKey("getDataRuleForBdProp", userId, appId, entityNum, propKey);
        CacheMrg.clearCache(type, key);

        // 清空自定义数据规则缓存
        String custType = CacheMrg.getType4CustomDataRule();
        CacheMrg.clearCache(custType, key);
    }

    /**
     * 获取基础资料权限过滤（包含数据规则权限和视图界面筛选规则）
     *
     * @param userId 人员id
     * @param appId 应用id
     * @param entityNum 实体标识
     * @param propKey 基础资料属性名
     * @param permItemId 权限项id
     * @param dimObjIds 维度对象数据id
     * @param needLoadBdEntTypeDataRule 是否加载基础资料本身的过滤
     * @param customParam 自定义参数
     * @return 基础资料权限过滤
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey,
                                                String permItemId, List<Long> dimObjIds,
                                                boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        // A map is created so the custom-service lookup and the remove below always have one to
        // work on.
        if (customParam == null) {
            customParam = new HashMap<String, Object>(8);
        }
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        if (customServInfo != null && StringUtils.isNotEmpty(customServInfo.getAppId())) {
            // 自定义功能参数
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            // 平台返回数据的处理方式，false代表与平台自定义返回数据相互作用。
            boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
            // 指定平台返回数据结果与自定义返回结果的交互方式， True，表示“与”关系；False，表示“或”关系。
            boolean isAnd = customServInfo.isAnd();
            String servAppNum = customServInfo.getServAppNum();

            // 返回数据
            Object customResult = null;

            // 发布者服务分发标准服务
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            // 先移除扩展的数据实体
            customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
            try {
                if (dimObjIds != null && !dimObjIds.isEmpty()) {
                    // Any exception from the call with dimension ids retries the call without
                    // them. Services that only accept the shorter argument list still answer.
                    try {
                        customResult = service.invoke(servFactory, servName,
                                "getDataRuleForBdProp", new Object[] {userId, appId, entityNum, propKey, permItemId, dimObjIds, customParam});
                    }
                    catch (Exception e) {
                        // 异常时，切换方法，不使用维度参数。
                        logger.error(e);
                        customResult = service.invoke(servFactory, servName,
                                "getDataRuleForBdProp", new Object[] {userId, appId, entityNum, propKey, permItemId, customParam});
                    }
                }
                else {
                    customResult = service.invoke(servFactory, servName,
                            "getDataRuleForBdProp", new Object[] {userId, appId, entityNum, propKey, permItemId, customParam});
                }
                // A result that is not a QFilter throws here. The outer catch then logs it and
                // falls back to the platform filter.
                QFilter customQFilter = (QFilter) customResult;
                // 如果skipPlatformImp == true，则只使用自定义的数据
                if (skipPlatformImp) {
                    return customQFilter;
                }
                else {
                    // 如果skipPlatformImp == false，做数据合并操作
                    QFilter standardResult = getDataRuleForBdProp(userId, appId, entityNum, propKey, permItemId,
                            dimObjIds, needLoadBdEntTypeDataRule);
                    // If only one side has a filter, that side is returned unchanged. If both are
                    // null, the result is null.
                    if (standardResult == null) {
                        return customQFilter;
                    }
                    else if (customQFilter == null) {
                        return standardResult;
                    }
                    else {
                        // 合并数据
                        QFilter finalQFilter = null;
                        if (isAnd) {
                            finalQFilter = standardResult.and(customQFilter);
                        }
                        else {
                            finalQFilter = standardResult.or(customQFilter);
                        }
                        return finalQFilter;
                    }
                }
            }
            catch (Exception e) {
                String errorMsg = getMessage1() + appNum + "）"
                        + ResManager.loadKDString("自定义扩展数据规则(getDataRuleForBdProp)失败，请检查注册的服务是否正确。",
                        "DataRuleCache_46", "bos-permission-cache", new Object[0])
                        + e.getMessage();
                logger.error(errorMsg);
            }
        }

        // This is also reached when no custom service is registered for the app.
        return getDataRuleForBdPropWithCustParam(userId, appId, entityNum, propKey, permItemId, dimObjIds,
                needLoadBdEntTypeDataRule, customParam);
    }

    /**
     * 获取基础资料权限过滤（包含数据规则权限和视图界面筛选规则），传入实体元数据
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId,
            IDataEntityType dataEntityType,
            String propKey,
            String permItemId,
            List<Long> dimObjIds,
            boolean needLoadBdEntTypeDataRule,
            Map<String,Object> customParam) {
        // A map is created so the custom-service lookup and the remove below always have one to
        // work on.
        if (customParam == null) {
            customParam = new HashMap<>(8);
        }
        String entityNum = dataEntityType.getName();

        // 当前服务
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        if (customServInfo != null && StringUtils.isNotEmpty(customServInfo.getAppId())) {

            // 自定义功能参数
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            // 平台返回数据的处理方式，false代表与平台自定义返回数据相互作用。
            boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
            // 指定平台返回数据结果与自定义返回结果的交互方式， True，表示“与”关系；False，表示“或”关系。
            boolean isAnd = customServInfo.isAnd();
            String servAppNum = customServInfo.getServAppNum();

            // 返回数据
            Object customResult = null;

            // 发布者服务分发标准服务
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);

            // 先移除扩展的数据实体
            customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
            try {
                if (dimObjIds != null && !dimObjIds.isEmpty()) {
                    try {
                        customResult = service.invoke(servFactory, servName,
                                "getDataRuleForBdProp", new Object[] {userId, appId, entityNum, propKey, permItemId, dimObjIds, customParam});
                    }
                    catch (Exception e) {
                        // 异常时，切换方法，不使用维度参数。
                        logger.debug("DataRuleCache.getDataRuleForBdProp customResult error.", e);
                        customResult = service.invoke(servFactory, servName,
                                "getDataRuleForBdProp", new Object[] {userId, appId, entityNum, propKey, permItemId, customParam});
                    }
                }
                else {
                    customResult = service.invoke(servFactory, servName,
                            "getDataRuleForBdProp", new Object[] {userId, appId, entityNum, propKey, permItemId, customParam});
                }

                QFilter customQFilter = (QFilter) customResult;
                // 如果skipPlatformImp == true，则只使用自定义的数据
                if (skipPlatformImp) {
                    return customQFilter;
                }
                else {
                    // 如果skipPlatformImp == false，做数据合并操作
                    QFilter standardResult = getDataRuleForBdProp(userId, appId, entityNum, propKey, permItemId,
                            dimObjIds, needLoadBdEntTypeDataRule);
                    if (standardResult == null) {
                        return customQFilter;
                    }
                    else if (customQFilter == null) {
                        return standardResult;
                    }
                    else {
                        // 合并数据
                        QFilter finalQFilter = null;
                        if (isAnd) {
                            finalQFilter = standardResult.and(customQFilter);
                        }
                        else {
                            finalQFilter = standardResult.or(customQFilter);
                        }
                        return finalQFilter;
                    }
                }
            }
            catch (Exception e) {
                String errorMsg = getMessage1() + appNum + "）"
                        + ResManager.loadKDString("自定义扩展数据规则(getDataRuleForBdProp)失败，请检查注册的服务是否正确。",
                        "DataRuleCache_46", "bos-permission-cache", new Object[0])
                        + e.getMessage();
                logger.error(errorMsg);
            }
        }
        return getDataRuleForBdPropWithCustParam(userId, appId, dataEntityType, propKey, permItemId, dimObjIds,
                needLoadBdEntTypeDataRule, customParam);
    }

    /**
     * 获取基础资料权限过滤（包含数据规则权限和视图界面筛选规则）
     *
     * @param needLoadBdEntTypeDataRule
     *            是否加载基础资料数据规则权限
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey,
                                               String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule) {
        return getDataRuleForBdPropWithCustParam(userId, appId, entityNum, propKey, permItemId, dimObjIds, needLoadBdEntTypeDataRule, null);
    }

    /**
     * 获取基础资料权限过滤（包含数据规则权限和视图界面筛选规则） 带自定义参数
     *
     * @param needLoadBdEntTypeDataRule
     *            是否加载基础资料数据规则权限
     * @param customParam
     *            自定义参数
     */
    private static QFilter getDataRuleForBdPropWithCustParam(long userId, String appId, String entityNum,
                                                             String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        // A form number is mapped to its entity type id before metadata is loaded.
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getDataRuleForBdPropWithCustParam(userId, appId, dataEntityType, propKey, permItemId, dimObjIds,
                needLoadBdEntTypeDataRule, customParam);
    }

    /**
     * 获取基础资料权限过滤（包含数据规则权限和视图界面筛选规则），传入实体元数据，带自定义参数
     */
    private static QFilter getDataRuleForBdPropWithCustParam(long userId, String appId, IDataEntityType dataEntityType,
                                                             String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule,
                                                             Map<String, Object> customParam) {
        // Any missing input yields null, which callers get as "no filter".
        if (userId == 0L || dataEntityType == null || StringUtils.isEmpty(appId)
                || StringUtils.isEmpty(dataEntityType.getName()) || StringUtils.isEmpty(propKey)) {
            return null;
        }
        String entityNum = dataEntityType.getName();

        // 处理按不同的业务对象对应的应用获取到实体所属应用id
        String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

        // 检查实体，映射为当前应用下真正的实体
        String[] entityAppArr = EntityMapHelper.changeCheckPermEntity(entityNum, realAppId);
        entityNum = entityAppArr[0];

        // While the old data rule mode is enabled, this path adds no filter.
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (hasEnableOldDataRule) {
            return null;
        }

        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();

        // For example, "a.b.c" gives firstKey "a" and secKey "b". Further segments only count
        // toward the length check below.
        String[] arrPropKeys = propKey.split("\\.");
        String firstKey = arrPropKeys[0];
        String secKey = "";
        if (arrPropKeys.length > 1) {
            secKey = arrPropKeys[1];
        }

        // The entity type must be a MainEntityType or this cast throws. Query entity types pass
        // through it and skip the property checks.
        MainEntityType met = (MainEntityType) dataEntityType;
        IDataEntityProperty property = met.findProperty(firstKey);
        // 如果是query实体类型，直接跳过检查
        if (!(met instanceof QueryEntityType)) {
            // 只处理基础资料、多选基础资料和引用单据类型的属性
            if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)
                    && !(property instanceof RefBillProp)) {
                return null;
            }
            // 属性全名超过两级时，只允许多选基础资料属性
            if (arrPropKeys.length > 2) {
                if (!(property instanceof MulBasedataProp)) {
                    return null;
                }
            }
        }
        // The same normalized list feeds the cache key, the loader and the view rule lookup.
        dimObjIds = processElementType(dimObjIds);

        String type = CacheMrg.getType4DataRuleObj();
        // The key holds every input that changes the result. It uses the mapped app id and entity
        // number and the normalized dimObjIds, so calls that differ only before mapping share an
        // entry.
        String key = buildCacheKey("getDataRuleForBdProp", userId, realAppId, entityNum, propKey, permItemId,
                dimObjIds, needLoadBdEntTypeDataRule);
        DataRuleResult drr = null;
        String value = CacheMrg.getCache(type, key);

        boolean needLoad = false;
        // A cache entry has three states. Missing means load. Loaded with data means deserialize.
        // A loaded marker without data leaves drr null and does not hit the database again.
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                drr = SerializationUtils.fromJsonString(value, DataRuleResult.class);
            }
        }
        else {
            needLoad = true;
        }
        if (needLoad) {
            drr = loadDataRuleForBdProp(userId, realAppId, dataEntityType, propKey, dimObjIds);
            // An empty load is stored as a loaded marker, so later calls with the same key skip
            // the query.
            if (drr == null) {
                CacheMrg.loaded(type, key);
            }
            else {
                // 写入缓存
                CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
            }
        }

        QFilter bdDataRuleFilter = null;
        String bdPropEntNum = null;

        IDataEntityProperty idep = null;
        // On a query entity, a dotted key names a join entity and a field in it. If no join entity
        // is named firstKey, idep stays the JoinProperty, matches none of the types below, and
        // bdPropEntNum stays null.
        if (met instanceof QueryEntityType) {
            if (propKey.contains(".")) {
                idep = met.getAllFields().get(firstKey);
                // 分录查询字段，引用关联查询的实体字段是JoinProperty
                if (idep instanceof JoinProperty) {
                    QueryEntityType qet = (QueryEntityType) met;
                    List<MainEntityType> allSubEntTypes = qet.getAllJoinEntityType();
                    for (MainEntityType subEntType : allSubEntTypes) {
                        if (firstKey.equals(subEntType.getName())) {
                            idep = subEntType.getProperty(secKey);
                            if (idep != null) {
                                break;
                            }
                        }
                    }
                }
                else {
                    idep = met.getAllFields().get(firstKey);
                }
            }
            else {
                idep = met.getAllFields().get(propKey);
            }
        }
        else {
            // The key is shortened only after the cache key and the loader have used the full
            // path. Moving this earlier would change both. For example, "a.b" is looked up here as
            // "a".
            if (propKey.contains(".")) {
                propKey = propKey.substring(0, propKey.indexOf('.'));
            }
            idep = met.getAllFields().get(propKey);
        }

        if (idep != null) {
            if (idep instanceof BasedataProp) {
                bdPropEntNum = ((BasedataProp) idep).getBaseEntityId();
            }
            else if (idep instanceof MulBasedataProp) {
                bdPropEntNum = ((MulBasedataProp) idep).getBaseEntityId();
            }
            else if (idep instanceof RefBillProp) {
                bdPropEntNum = ((RefBillProp) idep).getBillEntityId();
            }

            // 选项类型的基础资料可由自定义参数指定实际的基础资料类型
            if (idep instanceof ItemClassProp &&  !CollectionUtils.isEmpty(customParam)  && StringUtils.isNotEmpty((String) customParam.get("itemClassType"))){
                bdPropEntNum = (String) customParam.get("itemClassType");
            }
        }

        if (drr != null) {
            bdDataRuleFilter = PermCommonUtil.convertDataRuleResultToQFilter(drr, userId, realAppId, bdPropEntNum);
        }

        // 获取基础资料自身的数据规则
        QFilter viewDataRuleFilter = null;
        // The basedata entity's own rules are read under a fixed permission item, with the same
        // dimension objects as the property rules.
        if (needLoadBdEntTypeDataRule) {
            String orgViewNum = PermCommonUtil.getUseOrgViewNum(entityNum, firstKey);
            viewDataRuleFilter = getDataRuleWithoutDim(userId, realAppId, bdPropEntNum, "47150e89000000ac",
                    dimObjIds, orgViewNum);
        }

        QFilter resultFilter = null;
        // View rules and property rules are combined with AND. Without view rules, the property
        // filter is used alone.
        if (viewDataRuleFilter != null) {
            resultFilter = viewDataRuleFilter.and(bdDataRuleFilter);
        }
        else {
            resultFilter = bdDataRuleFilter;
        }

        // The filter is logged before and after conversion against the basedata entity, so
        // rewrites made by the conversion can be traced.
        if (resultFilter != null) {
            // 若不为空再进行转换
            String filterInfo = String.format(ResManager.loadKDString("原始的数据规则（新）", "DataRuleCache_45",
                            "bos-permission-cache", new Object[0]) + "："
                            + " %s [userId:%s, appId:%s, entityNum:%s, propKey:%s]",
                    resultFilter.toCurrentString(), userId, realAppId, entityNum, propKey);
            logger.info(filterInfo);

            Map<String, QFilter> convertRuleRowMap = new HashMap<>(8);
            resultFilter = PermCommonUtil.convertQFilter(bdPropEntNum, resultFilter, convertRuleRowMap);

            String filterInfoAfter = String.format(getMessage2() + " %s [userId:%s, appId:%s, entityNum:%s, propKey:%s]",
                    resultFilter.toCurrentString(), userId, realAppId, entityNum, propKey);
            logger.info(filterInfoAfter);
        }

        return resultFilter;
    }
}
