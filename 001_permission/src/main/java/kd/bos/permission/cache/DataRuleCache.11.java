package kd.bos.permission.cache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.EntityMapHelper;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Static helpers for data rules on multi-select basedata properties. Results of the rule-key
 * lookup are cached per user, app and entity type.
 */
public class DataRuleCache {
    private static Log logger = LogFactory.getLog(DataRuleCache.class);

    /**
     * 获取有权限的主键id集合（有权限，不一定就是查询）
     *
     * @param userId
     * @param appId
     * @param dataEntityType
     * @param mulBaseDataPropKey
     * @param selectedPkIds 用户已有的多选基础资料主键（为null：表示获取所有有权限数据）
     * @param dimObjIds 维度信息的id
     * @param customParam 无特殊要求为null或空
     * @return 有权限的主键id（无数据规则且无已选值或找不到属性时为null）
     */
    public static List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        // 根据多选基础资料字段，获取相应的数据规则过滤器
        QFilter dataRuleQFilter = getDataRuleForBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, "47150e89000000ac", dimObjIds, true, customParam);
        // 有数据规则的情况下
        if (dataRuleQFilter != null) {
            // 根据字段名和实体，获取多选基础资料字段对象
            IDataEntityProperty mulBaseDataProp = ((MainEntityType) dataEntityType).findProperty(mulBaseDataPropKey);
            // A missing property returns null, the same value as "no rule and no selection", so
            // callers cannot tell the two apart.
            if (mulBaseDataProp == null) {
                // 找不到基础资料对象（代码问题）
                logger.error("mulBaseDataPropKey:" + mulBaseDataPropKey + " can't find!");
                return null;
            }
            // 多选基础资料类型
            String mulBdType = ((MulBasedataProp) mulBaseDataProp).getBaseEntityId();
            // 查询符合数据规则的所有pkid值
            DynamicObjectCollection idDoc = QueryServiceHelper.query(mulBdType, "id", new QFilter[] {dataRuleQFilter});
            List<Object> ids = new ArrayList<>(10);
            if (idDoc != null && (!idDoc.isEmpty())) {
                for (DynamicObject dObj : idDoc) {
                    // Rows with a null id are skipped, so the list holds only real ids.
                    Object idObj = dObj.get("id");
                    if (idObj == null) {
                        continue;
                    }
                    ids.add(idObj);
                }
            }
            // 已选结果存在，取交集
            if (selectedPkIds != null && (!selectedPkIds.isEmpty())) {
                // Copy first because retainAll changes the list it is called on, so the caller's
                // selectedPkIds stays as it was. The match uses equals, so a selected 5L and a
                // queried Integer 5 do not match and that id is dropped.
                List<Object> newSelectedPkIds = new ArrayList<>(selectedPkIds);
                // 求交集，newSelectedPkIds会变成有权限的pkId列表
                newSelectedPkIds.retainAll(ids);
                // The order and any duplicates of selectedPkIds are kept.
                return newSelectedPkIds;
            }
            return ids;
        } else {// 无数据规则 则全部满足
            if (selectedPkIds != null && (!selectedPkIds.isEmpty())) {
                // This returns the caller's own list, not a copy, so later changes by either side
                // are shared.
                return selectedPkIds;
            }
            return null;
        }
    }

    /**
     * 获取无权限的主键id集合（有权限，不一定就是查询）
     *
     * @param userId
     * @param appId
     * @param dataEntityType
     * @param mulBaseDataPropKey
     * @param selectedPkIds 用户已有的多选基础资料主键（为null：表示获取所有无权限数据）
     * @param dimObjIds 维度信息的id
     * @param customParam 无特殊要求为null或空
     * @return 无权限的主键id（无数据规则且无已选值或找不到属性时为null）
     */
    public static List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        /* 无权限 */
        // 无数据规则，都有权限，则无权限的为空
        // 有数据规则的情况下，根据选中值是否为空，有以下两种情况
        // -1-数据规则中有值，无选中的值，则为非数据规则的集合
        // -2-数据规则中有值，有选中的值，则结果为两个集合的差集，公式：(选中的值)-(数据规则中的值)
        // 有权限的value列表
        /* 有权限 */
        // 无数据规则 则全部满足
        // 有数据规则
        // -1-查询所有有权限的集合
        // -2-已选结果存在公式：(选中结果)∩(数据规则中的值)

        QFilter dataRuleQFilter = getDataRuleForBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, "47150e89000000ac", dimObjIds, true, customParam);
        // 有数据规则的情况下
        if (dataRuleQFilter != null) {
            // 根据字段名和实体，获取多选基础资料字段对象
            IDataEntityProperty mulBaseDataProp = ((MainEntityType) dataEntityType).findProperty(mulBaseDataPropKey);
            if (mulBaseDataProp == null) {
                // 找不到基础资料对象（代码问题）
                logger.error("mulBaseDataPropKey:" + mulBaseDataPropKey + " can't find!");
                return null;
            }
            // 多选基础资料类型
            String mulBdType = ((MulBasedataProp) mulBaseDataProp).getBaseEntityId();
            // 查询所有有权限的pkid值
            DynamicObjectCollection idDoc = QueryServiceHelper.query(mulBdType, "id", new QFilter[] {dataRuleQFilter});
            List<Object> ids = new ArrayList<>(10);
            if (idDoc != null && (!idDoc.isEmpty())) {
                for (DynamicObject dObj : idDoc) {
                    Object idObj = dObj.get("id");
                    if (idObj == null) {
                        continue;
                    }
                    ids.add(idObj);
                }
            }
            List<Object> noPermIds;
            // 已选结果存在，取差集
            if (selectedPkIds != null && (!selectedPkIds.isEmpty())) {
                // 公式：(选中结果)-(有权限的集合)
                List<Object> newSelectedPkIds = new ArrayList<>(selectedPkIds);
                // 求差集，newSelectedPkIds会变成无权限的列表
                newSelectedPkIds.removeAll(ids);
                noPermIds = newSelectedPkIds;
            } else {
                // With no selection, every id of the basedata type outside the permitted set is
                // loaded, so the result size grows with the whole table.
                DynamicObjectCollection noPermIdDoc = QueryServiceHelper.query(mulBdType, "id",
                        new QFilter[] {new QFilter("id", "not in", ids)});
                noPermIds = new ArrayList<>(10);
                if (noPermIdDoc != null && (!noPermIdDoc.isEmpty())) {
                    for (DynamicObject dObj : noPermIdDoc) {
                        Object idObj = dObj.get("id");
                        if (idObj == null) {
                            continue;
                        }
                        noPermIds.add(idObj);
                    }
                }
            }
            return noPermIds;
        } else {// 无数据规则
            // 无权限 为空
            // 无数据规则 则全部满足 为空
            if (selectedPkIds != null && (!selectedPkIds.isEmpty())) {
                // An empty list, not null: with no data rule, every selected id is permitted. Null
                // below means there was no rule and no selection.
                return new ArrayList<>(8);
            }
            return null;
        }
    }

    /**
     * 获取已设置数据规则的多选基础资料属性key
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param customParam
     * @return
     */
    public static Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        // 自定义处理参数
        if (customParam == null) {
            // A fresh map is made so the custom service and the remove below always have a map to
            // work on.
            customParam = new HashMap<>(8);
        }

        // 尝试转换当前应用的appId
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

        // 先判断是否存在自定义扩展处理的部分数据规则过滤信息
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        // The custom service is used only when the registered info carries a non-empty appId.
        // Otherwise the standard lookup runs.
        if (customServInfo != null && StringUtils.isNotEmpty(customServInfo.getAppId())) {
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            String servAppNum = customServInfo.getServAppNum();
            Object customResult = null;
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            // 自定义扩展数据规则接口做新老接口兼容
            customParam.remove("DataRule_CustParam_ExtendDataEntitySet");
            try {
                // If the result is not a Set, the cast throws inside this try and falls through to
                // the standard rules. A null result is returned as null, and
                // existsMulBdPropDataRule treats that as "no rule".
                customResult = service.invoke(servFactory, servName, "getMulBdPropKeysByHasSetDataRule",
                        new Object[] {userId, appId, entityNum, customParam});
                // 自定义接口结果 因定制化后没有自定义约束 返回值类型强转
                @SuppressWarnings("unchecked")
                Set<String> propKeys = (Set<String>) customResult;
                return propKeys;
            } catch (Exception e) {
                // A failing custom service is only logged. The standard data rule lookup below
                // still gives the answer.
                String errorMsg = getMessage1() + appNum + "）"
                        + ResManager.loadKDString("自定义扩展数据规则(getMulBdPropKeysByHasSetDataRule)失败，请检查注册的服务是否正确。", "DataRuleCache_51",
                        "bos-permission-cache", new Object[0])
                        + e.getMessage();
                logger.error(errorMsg);
            }
        }
        // 继续走正常数据规则过滤
        return getMulBdPropKeysByHasSetDataRuleWithCustomParam(userId, appId, entityNum, customParam);
    }

    private static Set<String> getMulBdPropKeysByHasSetDataRuleWithCustomParam(long userId, String appId,
                                                                               String entityNum, Map<String, Object> customParam) {

        Set<String> mulBdPropKeys = new HashSet<>(8);

        // These early returns and the one for old data rules below are not cached, so they are
        // checked again on every call.
        if (userId == 0 || StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)) {
            return mulBdPropKeys;
        }
        // 对检查对象进行映射
        String[] entityAppArr = EntityMapHelper.changeCheckPermEntity(entityNum, appId);
        entityNum = entityAppArr[0];

        // 判断是否存在老数据规则启用
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        // While old data rules are enabled, no multi-select property is reported as ruled.
        if (hasEnableOldDataRule) {
            return mulBdPropKeys;
        }

        // 尝试转换当前应用的appId
        String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

        // 基础信息类型映射
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        // 使用的缓存即是 getMulBdPropKeysByHasSetDataRule的缓存
        String type = CacheMrg.getType4DataRuleObj();
        // The key is built from the converted appId and the mapped entity type id, so callers that
        // pass an app number or a mapped entity share one entry.
        String key = buildCacheKey("getMulBdPropKeysByHasSetDataRule", userId, realAppId, entityNum);
        String value = CacheMrg.getCache(type, key);
        if (CacheMrg.isLoaded(value)) {
            // A cached JSON value that turns into null is treated as an empty set.
            mulBdPropKeys = SerializationUtils.fromJsonString(value, Set.class);
            if (mulBdPropKeys == null) {
                mulBdPropKeys = new HashSet<>(8);
            }
        } else {
            mulBdPropKeys = loadMulBdPropKeysByHasSetDataRule(userId, realAppId, entityNum);
            if (mulBdPropKeys == null) {
                mulBdPropKeys = new HashSet<>(8);
            }
            // Empty sets are cached as well, so an entity with no multi-select rules is not
            // reloaded until the cache entry goes away.
            CacheMrg.putCache(type, key, SerializationUtils.toJsonString(mulBdPropKeys));
        }
        return mulBdPropKeys;
    }

    /**
     * 根据方案对象中实体维和字段维的信息，来判断用户角色的方案是否实际已设置
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @return
     */
    private static Set<String> loadMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum) {
        Set<String> mulBdPropKeys = new HashSet<>(8);

        // 根据entityType获取该实体中所有多选基础资料Props
        // 先获取所有多选基础资料属性
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        if (allFields == null || allFields.isEmpty()) {
            return new HashSet<>(8);
        }
        Iterator<Map.Entry<String, IDataEntityProperty>> iterator = allFields.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IDataEntityProperty> entry = iterator.next();
            IDataEntityProperty prop = entry.getValue();
            // Entries that are not multi-select basedata props are removed in place, so only
            // MulBasedataProp values remain in allFields.
            if (!(prop instanceof MulBasedataProp)) {
                iterator.remove();
            }
        }
        Map<String, IDataEntityProperty> allMulBadataProps = allFields;
        if (allMulBadataProps.isEmpty()) {
            return new HashSet<>(8);
        }
        // 获取所有属性key列表
        Set<String> allMulBadataPropKeys = allMulBadataProps.keySet();
        // 转为基础资料类型-PropKey映射（反向）
        Map<String, Set<String>> allMulBdPropTypeMap = new HashMap<>();
        for (Map.Entry<String, IDataEntityProperty> entry : allMulBadataProps.entrySet()) {
            String propKey = entry.getKey();
            IDataEntityProperty prop = entry.getValue();
            String bdPropEntNum = ((MulBasedataProp) prop).getBaseEntityId();
            allMulBdPropTypeMap.computeIfAbsent(bdPropEntNum, k -> new HashSet<>()).add(propKey);
        }

        // 获取User设置的数据规则 获取已设置的属性集合
        Set<String> mulBdPropKeysFromUserDataRule =
                queryMulBdPropKeysFromUserDataRule(userId, appId, entityNum, allMulBadataPropKeys, allMulBdPropTypeMap);

        // 获取角色设置的数据规则 获取已设置的属性集合
        Set<String> mulBdPropKeysFromRoleDataRule =
                queryMulBdPropKeysFromRoleDataRule(userId, appId, entityNum, allMulBadataPropKeys, allMulBdPropTypeMap);

        // The result is the union of the user's rules and the rules of all the user's roles, so a
        // key found through either source counts.
        mulBdPropKeys.addAll(mulBdPropKeysFromUserDataRule);
        mulBdPropKeys.addAll(mulBdPropKeysFromRoleDataRule);
        return mulBdPropKeys;
    }

    /**
     * 获取当前角色设置的数据规则 判断是否已有设置
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param allMulBadataPropKeys
     * @param allMulBdPropTypeMap
     * @return
     */
    private static Set<String> queryMulBdPropKeysFromRoleDataRule(long userId, String appId, String entityNum,
                                                                  Set<String> allMulBadataPropKeys, Map<String, Set<String>> allMulBdPropTypeMap) {
        Set<String> bdPropKeys = new HashSet<>(8);
        if (allMulBadataPropKeys == null || allMulBadataPropKeys.isEmpty() || allMulBdPropTypeMap == null
                || allMulBdPropTypeMap.isEmpty()) {
            return new HashSet<>(8);
        }
        Set<String> bdTypeSet = allMulBdPropTypeMap.keySet();
        // 获取人员对应的相关的角色
        Set<String> roleIds = UserRoleCache.getRolesByUserId(userId);
        // A user with no roles gets no role-based keys.
        if (!CollectionUtils.isEmpty(roleIds)) {
            // 获取角色id列表对应的数据规则Map
            Map<String, DataRulesInfo> roleDataRulesInfoMap = queryCommonRoleDataRules(roleIds);
            for (String roleId : roleIds) {
                DataRulesInfo queryCommonRoleDataRules = roleDataRulesInfoMap.get(roleId);
                if (queryCommonRoleDataRules == null) {
                    continue;
                }
                List<DataRulesInfo.DataRulesEntryInfo> entryInfos = queryCommonRoleDataRules.getEntryInfos();
                if (CollectionUtils.isEmpty(entryInfos)) {
                    continue;
                }
                for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
                    if (drei == null) {
                        continue;
                    }
                    // 获取对应的实体num
                    String tempEntityNum = drei.getEntityNum();
                    if (StringUtils.isEmpty(tempEntityNum)) {
                        continue;
                    }
                    DataRuleInfo dataRule = drei.getDataRule();
                    if (dataRule == null) {
                        continue;
                    }

                    // 判断基础类型是否正确
                    if (bdTypeSet.contains(tempEntityNum)) {
                        // 基础资料的字段在该实体中名称
                        List<DataRuleInfo.PermItemsDataRule> permItemsList = dataRule.getPermItemsDataRule();
                        if (permItemsList != null && !permItemsList.isEmpty()) {
                            for (DataRuleInfo.PermItemsDataRule pidr : permItemsList) {
                                if (pidr == null) {
                                    continue;
                                }
                                // This is the same permission item id that getDataRuleForBdProp is
                                // called with in the two pk-id methods above.
                                if ("47150e89000000ac".equals(pidr.getPermItemId())) {
                                    // 查询数据规则实体属性key
                                    String propEntityNum = pidr.getEntityNum();
                                    // The lookup uses the entity number on the perm item, not the
                                    // entry's entity number, so the two may differ.
                                    Set<String> tempPropKeys = allMulBdPropTypeMap.get(propEntityNum);
                                    if (tempPropKeys == null || tempPropKeys.isEmpty()) {
                                        continue;
                                    }
                                    // 满足要求，则添加该multiPropkeys
                                    bdPropKeys.addAll(tempPropKeys);
                                }
                            }
                        }
                    }

                    // 判断实体是否满足，再判断属性是否匹配
                    if (tempEntityNum.equals(entityNum)) {
                        List<DataRuleInfo.BdPropsDataRule> bpdrList = dataRule.getBdPropsDataRule();
                        if (bpdrList == null || bpdrList.isEmpty()) {
                            continue;
                        }
                        for (DataRuleInfo.BdPropsDataRule bpdr : bpdrList) {
                            if (bpdr == null) {
                                continue;
                            }
                            String propKey = bpdr.getPropKey();
                            if (StringUtils.isEmpty(propKey)) {
                                continue;
                            }
                            if (allMulBadataPropKeys.contains(propKey)) {
                                bdPropKeys.add(propKey);
                            }
                        }
                    }
                }
            }
        }
        return bdPropKeys;
    }

    /**
     * 判断属性是否设置了当前属性的数据规则
     *
     * @param userId
     * @param appId
     * @param dataEntityType
     * @param mulBdPropKey
     * @param customParam
     * @return
     */
    public static boolean existsMulBdPropDataRule(long userId, String appId, IDataEntityType dataEntityType, String mulBdPropKey, Map<String, Object> customParam) {
        // An empty key returns false without loading rules or calling the custom service.
        if (StringUtils.isEmpty(mulBdPropKey)) {
            return false;
        }
        // The type name is used as the entity number for the rule lookup.
        String entityNum = dataEntityType.getName();
        Set<String> propKeys = getMulBdPropKeysByHasSetDataRule(userId, appId, entityNum, customParam);
        if (propKeys == null || propKeys.isEmpty()) {
            return false;
        }
        return propKeys.contains(mulBdPropKey);
    }

    /**
     * 统一将元素转换为Long值
     *
     * @param dimObjIds
     * @return
     */
    private static List<Long> processElementType(List<Long> dimObjIds) {
        // The element type is Long only at compile time. At runtime the list may hold Integer or
        // String, so each element is converted. Other types are dropped without notice. A
        // non-numeric String throws NumberFormatException. A null or empty list is returned as it
        // is.
        if (!CollectionUtils.isEmpty(dimObjIds)) {
            // 支持Long\Integer\String 类型的元素
            List<Long> newDimObjIds = new ArrayList<>(8);
            for (Object obj : dimObjIds) {
                if (obj instanceof Integer) {
                    Integer intDimObjId = (Integer) obj;
                    // Example: Integer 12 becomes Long 12 by way of the string "12".
                    newDimObjIds.add(Long.valueOf(String.valueOf(intDimObjId)));
                } else if (obj instanceof Long) {
                    newDimObjIds.add(((Long) obj));
                } else if (obj instanceof String) {
                    newDimObjIds.add(Long.valueOf(((String) obj)));
                }
            }
            return newDimObjIds;
        }
        return dimObjIds;
    }

    /**
     * 多选基础资料属性不支持当前权限项的权限验证
     *
     * @param permItemId
     * @return
     */
    private static String getMulDataRuleNotSupportMsg(String permItemId) {
        // %1$s is filled with the permission item name, or with its id when the name cannot be
        // loaded.
        return String.format(ResManager.loadKDString(
                "当数据规则方案包括“多选基础资料属性”的字段时，该方案仅支持【查询】权限的验权。请先解除权限项【%1$s】与相关数据规则方案的关系。",
                "DataRuleCache_52", "bos-permission-cache", new Object[0]),
                getPermItemName(permItemId));
    }

    /**
     * 获取权限项名称
     *
     * @param permItemId
     * @return
     */
    private static String getPermItemName(String permItemId) {
        String permItemName = "";
        if (StringUtils.isNotEmpty(permItemId)) {
            DynamicObject permItemDyn = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
            // If the item cannot be loaded, its id is shown instead of a name. An empty id gives
            // an empty name.
            permItemName = null == permItemDyn ? permItemId : permItemDyn.getString("name");
        }
        return permItemName;
    }

    /**
     * 判断脚本中是否存在多选基础资料字段
     *
     * @param dataRuleScript
     * @return
     */
    private static boolean existMulBdPropInScript(String entityNum, String dataRuleScript) {

        if (StringUtils.isNotEmpty(dataRuleScript)) {
            BOSExpression bosExp = new BOSExpression(dataRuleScript);
            Set<String> vars = bosExp.getVars();
            if (vars == null || vars.isEmpty()) {
                return false;
            }

            boolean existMulBdPropInScript = false;

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            for (String var : vars) {
                if (StringUtils.isEmpty(var)) {
                    continue;
                }
                // 按路径拆分，例如 a.b
                String[] varPartArr = var.split("\\.");
                if (varPartArr == null || varPartArr.length == 0) {
                    continue;
                }
                IDataEntityProperty firstVarProp = dataEntityType.findProperty(varPartArr[0]);
                if (firstVarProp == null) {
                    continue;
                }
                // The first multi-select property found is enough, so the loop stops there.
                if (firstVarProp instanceof MulBasedataProp) {
                    existMulBdPropInScript = true;
                    break;
                }
                if (firstVarProp instanceof EntryProp && varPartArr.length > 1) {
                    // The second part is looked up on the whole entity type by its key, not inside
                    // the entry property.
                    IDataEntityProperty secVarProp = dataEntityType.findProperty(varPartArr[1]);
                    if (secVarProp != null && secVarProp instanceof MulBasedataProp) {
                        existMulBdPropInScript = true;
                        break;
                    }
                }
            }

            if (existMulBdPropInScript) {
                return true;
            }
        }
        return false;
    }
}
