package kd.bos.permission.cache.util;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.license.api.ILicenseService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限相关的通用工具方法：取实体字段元数据、将控权结果转化为过滤脚本、读取当前管理员方案等。
 */
public class PermCommonUtil {

    private static Log logger = LogFactory.getLog(PermCommonUtil.class);

    public static Map<String, List<String>> getCheckPermAllUserAppEntMap(){
        Map<String, List<String>> resultList = new HashMap<>(8);
        try {
            // Groups the cached entity numbers by app ID. Rows without either value are skipped,
            // and duplicates are kept as they occur in the cache.
            Map<Object, DynamicObject> allUserAppEntMap =
                BusinessDataServiceHelper.loadFromCache("perm_alluserappent", null);
            for (DynamicObject dObj : allUserAppEntMap.values()) {
                if(dObj == null){
                    continue;
                }
                String appId = dObj.getString("app_id");
                if(StringUtils.isEmpty(appId)){
                    continue;
                }
                String entityNum = dObj.getString("entity_id");
                if(StringUtils.isEmpty(entityNum)){
                    continue;
                }
                resultList.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
            }
        }catch (Exception e){
            logger.error(e);
        }
        return resultList;
    }

    /**
     * 判断是否单法人环境
     *
     * @return true=单法人 false=多法人
     */
    public static boolean isSingleOrg() {
        ILicenseService licenseService = (ILicenseService)ServiceFactory.getService(ILicenseService.class);
        return licenseService.isSingleOrgManageMode();
    }

    /**
     * 取得标准产品黑名单中该表单不可访问的字段
     *
     * @param formNum 当前单据的number
     *
     * @return 字段标识列表
     */
    public static List<String> getFieldKeysFromStdBlackList(String formNum) {
        ProductSettingService service = (ProductSettingService)ServiceFactory.getService(ProductSettingService.class);
        // The service's list is returned unchanged.
        List<String> fieldKeys = service.getFormDisVisitField(formNum);
        return fieldKeys;
    }

    /**
     * 判断是否启用标准模块服务，模式类型为3时不启用
     *
     * @return true 启用
     */
    public static boolean isEnableProductSetting() {
        ILicenseService licenseService = (ILicenseService)ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        // Mode type 3 is the only value that disables the product settings.
        boolean result = modelType != 3;
        return result;
    }

    /**
     * 添加操作日志，客户端IP取当前请求的登录IP
     *
     * @param opName        操作名称
     * @param opDescription 操作描述
     * @param bizObjID      业务对象标识
     * @param operationTime 操作时间，为空时取当前时间
     */
    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
      // Uses the login IP of the current request as the client IP.
      PermCommonUtil.addLog(opName, opDescription, bizObjID, operationTime, RequestContext.get().getLoginIP());
    }

    /**
     * 添加操作日志
     * @param opName 操作名称
     * @param opDescription 操作描述
     * @param bizObjID 业务对象标识
     * @param operationTime 操作时间，为空时取当前时间
     * @param ip 客户端IP
     */
    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime, String ip) {
        AppLogInfo info = new AppLogInfo();
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setOrgID(RequestContext.get().getOrgId());
        info.setClientType(RequestContext.get().getClient());
        info.setClientIP(ip);
        info.setBizObjID(bizObjID);
        // The business object ID is also used as a form number to find the owning app.
        info.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        // A null time is replaced with the current server time.
        if (operationTime == null) {
            info.setOpTime(TimeServiceHelper.now());
        } else {
            info.setOpTime(operationTime);
        }
        LogServiceHelper.addLog(info);
    }

    /**
     * 取得某实体中用户类型基础资料字段（含分录字段）的字段名和对应显示名，另含单据本身（id）
     *
     * @param entityNum
     *            实体编码
     * @return 字段map，key=字段编码 value=字段显示名
     */
    public static Map<String, String> getEntityUserFieldMap(String entityNum) {

        Map<String, String> result = new HashMap<>(16);
        if (StringUtils.isEmpty(entityNum)) {
            return result;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();

        // Only top-level fields and fields directly inside an entry are scanned; an entry nested
        // inside an entry is not searched. An entry field key is "<entry>.<field>", for example
        // "entryentity.creator".
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp)property;
                String baseEntityId = prop.getBaseEntityId();
                if (!"bos_user".equals(baseEntityId)) {
                    continue;
                }
                String fieldNum = property.getName();
                String fieldName = property.getDisplayName().getLocaleValue();
                result.put(fieldNum, fieldName);

            } else if (property instanceof EntryProp) {
                EntryProp prop = (EntryProp)property;
                String entryNum = prop.getName();
                String entryName = prop.getDisplayName().getLocaleValue();
                DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    if (entryProperty instanceof BasedataProp) {
                        BasedataProp entryProp = (BasedataProp)entryProperty;
                        String baseEntityId = entryProp.getBaseEntityId();
                        if (!"bos_user".equals(baseEntityId)) {
                            continue;
                        }
                        String fieldNum = entryNum + "." + entryProperty.getName();
                        String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
                        result.put(fieldNum, fieldName);
                    }
                }
            }
        }

        // Added last, so it replaces any field that is itself named "id". It stands for the bill
        // itself, which is always returned even when no user fields exist.
        result.put("id", ResManager.loadKDString("单据本身", "PermCommonUtil_3", "bos-permission-cache",
            new Object[0]));

        return result;
    }

    /**
     * 列出entityNums中各实体（含分录）引用的主键为长整型的基础资料类型，以及entityNums本身
     * @param entityNums 实体编码列表
     * @return 基础资料类型集合
     */
    public static Set<String> getEntityBaseDataType(List<String> entityNums) {

        Set<String> baseDataTypes = new HashSet<>(16);

        if (CollectionUtils.isEmpty(entityNums)) {
            return baseDataTypes;
        }

        for (String entityNum : entityNums) {

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            DataEntityPropertyCollection properties = mainEntityType.getProperties();

            for (IDataEntityProperty property : properties) {
                if (property instanceof BasedataProp) {
                    BasedataProp prop = (BasedataProp)property;
                    String baseEntityId = prop.getBaseEntityId();
                    MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                    int dbType = baseEntityType.getPrimaryKey().getDbType();
                    // -5 is the value of java.sql.Types.BIGINT, so only base data whose primary
                    // key is a long integer is kept. The metadata of each referenced base entity
                    // is loaded once per field.
                    if (dbType != -5) {
                        continue;
                    }
                    baseDataTypes.add(baseEntityId);

                } else if (property instanceof EntryProp) {
                    EntryProp prop = (EntryProp)property;
                    DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
                    for (IDataEntityProperty entryProperty : entryProperties) {
                        if (entryProperty instanceof BasedataProp) {
                            BasedataProp entryProp = (BasedataProp)entryProperty;
                            String baseEntityId = entryProp.getBaseEntityId();
                            MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                            int dbType = baseEntityType.getPrimaryKey().getDbType();
                            if (dbType != -5) {
                                continue;
                            }
                            baseDataTypes.add(baseEntityId);
                        }
                    }
                }
            }

        }

        // The requested entities are always included, whatever their own key type. The set removes
        // repeats.
        baseDataTypes.addAll(entityNums);

        return baseDataTypes;
    }

    /**
     * 取得某实体中基础资料类型的字段中的字段名和对应显示名
     *
     * @param entityNum
     *            实体编码
     * @return 字段map，key=字段编码 value=字段显示名
     */
    public static Map<String, String> getEntityBaseDataField(String entityNum) {

        Map<String, String> result = new HashMap<>(16);
        if (StringUtils.isEmpty(entityNum)) {
            return result;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();

        // Every base data field is included, whatever entity it references or its key type.
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp)property;
                String fieldNum = property.getName();
                String fieldName = property.getDisplayName().getLocaleValue();
                result.put(fieldNum, fieldName);

            } else if (property instanceof EntryProp) {
                EntryProp prop = (EntryProp)property;
                String entryNum = prop.getName();
                String entryName = prop.getDisplayName().getLocaleValue();
                DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    if (entryProperty instanceof BasedataProp) {
                        BasedataProp entryProp = (BasedataProp)entryProperty;
                        String fieldNum = entryNum + "." + entryProperty.getName();
                        String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
                        result.put(fieldNum, fieldName);
                    }
                }
            }
        }

        // Added last, so it overrides a field named "id". It is always present, even for an entity
        // without base data fields.
        result.put("id", ResManager.loadKDString("单据本身", "PermCommonUtil_3", "bos-permission-cache",
            new Object[0]));

        return result;
    }

    /**
     * 取得某实体中主键为长整型的基础资料类型字段的字段名、对应显示名和基础资料类型
     *
     * @param entityNum
     *            实体编码
     * @return 字段和实体对应关系
     */
    public static List<String[]> getEntityBaseDataFieldInfo(String entityNum) {

        List<String[]> result = new ArrayList<>(10);
        if (StringUtils.isEmpty(entityNum)) {
            return result;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();

        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp)property;
                String baseEntityId = prop.getBaseEntityId();
                MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                int dbType = baseEntityType.getPrimaryKey().getDbType();
                if (dbType != -5) {
                    continue;
                }
                String fieldNum = property.getName();
                String fieldName = property.getDisplayName().getLocaleValue();
                // Each element is {field key, display name, base entity number}, in property
                // order. Unlike the map methods, no "id" entry is added.
                result.add(new String[] {fieldNum, fieldName, baseEntityId});

            } else if (property instanceof EntryProp) {
                EntryProp prop = (EntryProp)property;
                String entryNum = prop.getName();
                String entryName = prop.getDisplayName().getLocaleValue();
                DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    if (entryProperty instanceof BasedataProp) {
                        BasedataProp entryProp = (BasedataProp)entryProperty;
                        String baseEntityId = entryProp.getBaseEntityId();
                        MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                        int dbType = baseEntityType.getPrimaryKey().getDbType();
                        if (dbType != -5) {
                            continue;
                        }
                        String fieldNum = entryNum + "." + entryProperty.getName();
                        String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
                        result.add(new String[] {fieldNum, fieldName, baseEntityId});
                    }
                }
            }
        }

        return result;
    }

    /**
     * 将DataRuleResult转化为Script形式
     *
     * @param drr       控权结果
     * @param pUserId   用户ID
     * @param pAppId    应用标识
     * @param pEntityNum 实体标识
     * @return 过滤脚本，无控权结果或无规则时为null
     */
    public static String convertDataRuleResultToScript(DataRuleResult drr, long pUserId,
                                                       String pAppId, String pEntityNum) {

        if (drr == null)
            return null;

        logger.info("DataRuleResult转化为Script前的内容： " + SerializationUtils.toJsonString(drr));

        String resultScript = null;

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);

        String dimObjFieldKey1 = getCheckPermDimObjFieldKey(entityType, "1");
        String dimObjFieldKey2 = getCheckPermDimObjFieldKey(entityType, "2");

        String orgViewSchemeNum1 = getPermOrgViewScheme(entityType, "1");
        String orgViewSchemeNum2 = getPermOrgViewScheme(entityType, "2");

        boolean needDimCtrl = drr.isNeedDimCtrl();

        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        // No rule results means no filter at all, which is the same null returned for a null
        // argument.
        if (CollectionUtils.isEmpty(singleResultList)) {
            return null;
        }

        Set<Long> allDimObjIds1 = new HashSet<>(16);
        Set<Long> allDimObjIds2 = new HashSet<>(16);
        Map<String, Set<Long>> subInfo = new HashMap<>(16);
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // Set once any single rule covers the root organisation with subordinates. It suppresses
        // the final "not in" branch for the whole result.
        boolean existRootIncludeSubInOneSituation = false;

        for (DataRuleSingleResult drsr : singleResultList) {

            if (drsr == null) {
                continue;
            }

            String ruleJson = drsr.getFilterJson();
            String curRuleScript = null;

            // A result with an empty filter is dropped entirely. It adds no condition and none of
            // its organisation IDs reach the final "not in" branch.
            if (StringUtils.isEmpty(ruleJson)) {
                continue;
            }
            if (StringUtils.isNotEmpty(ruleJson)) {
                curRuleScript = getDataRuleScriptFromJson(entityType, ruleJson);
            }
            if (needDimCtrl) {
                // 要控制维度
                boolean existRootOrgIncludeSubOrg = false;
                Map<Long, Boolean> dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();
                Set<Long> oneRuleAllDimObjIds1 = new HashSet<>(16);
                Set<Long> oneRuleAllDimObjIds2 = new HashSet<>(16);

                if (!CollectionUtils.isEmpty(dimObjIncludeSubInfo)) {
                    for (Map.Entry<Long, Boolean> entry : dimObjIncludeSubInfo.entrySet()) {
                        Long tempDimObjId = entry.getKey();
                        // Null and zero IDs are ignored, so they can never reach a generated "in"
                        // or "=" clause.
                        if (tempDimObjId == null || tempDimObjId == 0) {
                            continue;
                        }
                        Boolean includeSub = entry.getValue();
                        // A missing include-subordinates flag is treated as false, meaning the
                        // organisation alone.
                        if (includeSub == null) {
                            includeSub = Boolean.FALSE;
                        }
                        // Root organisation with subordinates covers every organisation, so the
                        // loop stops here. Any remaining entries of this rule are not read, and
                        // the rule keeps only its own condition, with no organisation filter.
                        if (tempDimObjId.longValue() == rootOrgId && includeSub) {
                            existRootOrgIncludeSubOrg = true;
                            break;
                        }
                        if (includeSub) {
                            // 下级
                            String tempDimObjIdView1 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum1;
                            Set<Long> subDimObjIds = subInfo.get(tempDimObjIdView1);
                            if (subDimObjIds == null) {
                                List<Long> tempDimObjIds = new ArrayList<>(10);
                                tempDimObjIds.add(tempDimObjId);
                                List<Long> tempAllSubOrgIds =
                                    OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum1, tempDimObjIds,
                                        false, true);
                                if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                    tempAllSubOrgIds = new ArrayList<>(10);
                                }
                                subDimObjIds = new HashSet<>(tempAllSubOrgIds);
                                subInfo.put(tempDimObjIdView1, subDimObjIds);
                            }
                            // The organisation itself is added in both branches; the subordinates
                            // are added only when some were returned.
                            if (subDimObjIds.isEmpty()) {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                            } else {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                                oneRuleAllDimObjIds1.addAll(subDimObjIds);
                            }

                            // The second dimension is expanded only when the entity has a second
                            // control field. It uses its own view scheme, so the subordinate sets
                            // of the two dimensions can differ.
                            if (StringUtils.isNotEmpty(dimObjFieldKey2)) {

                                String tempDimObjIdView2 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum2;
                                Set<Long> subDimObjIds2 = subInfo.get(tempDimObjIdView2);
                                if (subDimObjIds2 == null) {
                                    List<Long> tempDimObjIds = new ArrayList<>(10);
                                    tempDimObjIds.add(tempDimObjId);
                                    List<Long> tempAllSubOrgIds =
                                        OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum2, tempDimObjIds,
                                            false, true);
                                    if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                        tempAllSubOrgIds = new ArrayList<>(10);
                                    }
                                    subDimObjIds2 = new HashSet<>(tempAllSubOrgIds);
                                    subInfo.put(tempDimObjIdView2, subDimObjIds2);
                                }
                                if (subDimObjIds2.isEmpty()) {
                                    oneRuleAllDimObjIds2.add(tempDimObjId);
                                } else {
                                    oneRuleAllDimObjIds2.add(tempDimObjId);
                                    oneRuleAllDimObjIds2.addAll(subDimObjIds2);
                                }
                            }
                        } else {
                            // Without subordinates the same ID goes into both dimension sets, even
                            // if there is no second field. In that case set 2 is read only when
                            // the second key is non-empty.
                            oneRuleAllDimObjIds1.add(tempDimObjId);
                            oneRuleAllDimObjIds2.add(tempDimObjId);
                        }
                    }
                }
                String curScript = " 1=1 ";
                if (existRootOrgIncludeSubOrg) {
                    curScript = curRuleScript;
                    existRootIncludeSubInOneSituation = true;
                } else {
                    String orgFilterScript = null;
                    // Several IDs give an "in" list and exactly one gives "=". With key "org",
                    // {101,102} gives "org.id in (101,102) " and {101} gives "org.id = 101". The
                    // list order follows set iteration, not numeric order.
                    if (oneRuleAllDimObjIds1.size() > 1) {
                        Set<String> strOneRuleAllDimObjId1s =
                            oneRuleAllDimObjIds1.stream().map(String::valueOf).collect(Collectors.toSet());
                        String oneRuleAllDimObjIds1Str = String.join(",", strOneRuleAllDimObjId1s);
                        orgFilterScript = new StringBuilder(dimObjFieldKey1)
                            .append(".id")
                            .append(" in (")
                            .append(oneRuleAllDimObjIds1Str)
                            .append(") ")
                            .toString();
                    } else if (oneRuleAllDimObjIds1.size() == 1) {
                        Long tempDimObjId = oneRuleAllDimObjIds1.iterator().next();
                        orgFilterScript = new StringBuilder(dimObjFieldKey1)
                            .append(".id")
                            .append(" = ")
                            .append(tempDimObjId)
                            .toString();
                    }
                    // The second dimension is OR-ed with the first, so matching either field is
                    // enough. Example: "org.id = 101 or (useorg.id = 101) ".
                    if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                        if (oneRuleAllDimObjIds2.size() > 1) {
                            Set<String> strOneRuleAllDimObjId2s =
                                oneRuleAllDimObjIds2.stream().map(String::valueOf).collect(Collectors.toSet());
                            String oneRuleAllDimObjIds2Str = String.join(",", strOneRuleAllDimObjId2s);
                            orgFilterScript = new StringBuilder(orgFilterScript)
                                .append(" or (")
                                .append(dimObjFieldKey2)
                                .append(".id")
                                .append(" in (")
                                .append(oneRuleAllDimObjIds2Str)
                                .append(")) ")
                                .toString();
                        } else if (oneRuleAllDimObjIds2.size() == 1) {
                            Long tempDimObjId = oneRuleAllDimObjIds2.iterator().next();
                            orgFilterScript = new StringBuilder(orgFilterScript)
                                .append(" or (")
                                .append(dimObjFieldKey2)
                                .append(".id")
                                .append(" = ")
                                .append(tempDimObjId)
                                .append(") ")
                                .toString();
                        }
                    }
                    // The rule's own condition must hold inside the organisation filter. For
                    // example "status='C' and (org.id = 101)". A rule without its own condition is
                    // limited only by organisation.
                    if (StringUtils.isNotEmpty(curRuleScript)) {
                        curScript = new StringBuilder(curRuleScript)
                            .append(" and (")
                            .append(orgFilterScript)
                            .append(')')
                            .toString();
                    } else {
                        curScript = orgFilterScript;
                    }
                }
                // Rules are OR-ed, so a record visible under any one rule is visible. After the
                // second rule every operand is wrapped, as in "(A) or (B)".
                if (StringUtils.isEmpty(resultScript)) {
                    resultScript = curScript;
                } else {
                    resultScript = new StringBuilder("(")
                        .append(resultScript)
                        .append(") or (")
                        .append(curScript)
                        .append(')')
                        .toString();
                }

                // IDs from every rule are collected here to build the final "not in" branch. IDs
                // from a rule that hit the root with subordinates are also added, although that
                // branch is then skipped.
                allDimObjIds1.addAll(oneRuleAllDimObjIds1);
                allDimObjIds2.addAll(oneRuleAllDimObjIds2);

            } else {
                // 不要控制维度
                if (StringUtils.isEmpty(resultScript)) {
                    // Without dimension control only the rule conditions are OR-ed. The first
                    // operand is not parenthesised, which gives "A or (B)".
                    resultScript = curRuleScript;
                } else {
                    resultScript = new StringBuilder(resultScript).append(" or (").append(curRuleScript).append(')').toString();
                }
            }
        }
        // Dimension control adds one more branch: records whose organisation is outside every ID
        // named by any rule stay visible. The rules only narrow access inside the organisations
        // they name. With field key "org" and collected IDs {101,102}, this appends " or (org.id
        // not in (101,102) )". It is skipped when a rule covered the root organisation with
        // subordinates, because then every organisation is in scope. It is also skipped when no
        // rule produced a script, so the method still returns null.
        if (needDimCtrl && !existRootIncludeSubInOneSituation && StringUtils.isNotEmpty(resultScript)) {
            Set<String> strAllDimObjIds1 = allDimObjIds1.stream().map(String::valueOf).collect(Collectors.toSet());
            String allDimObjIds1Str = String.join(",", strAllDimObjIds1);
            Set<String> strAllDimObjIds2 = allDimObjIds2.stream().map(String::valueOf).collect(Collectors.toSet());
            String allDimObjIds2Str = String.join(",", strAllDimObjIds2);
            String orgFilterScript = new StringBuilder(dimObjFieldKey1)
                .append(".id")
                .append(" not in (")
                .append(allDimObjIds1Str)
                .append(") ")
                .toString();
            if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                orgFilterScript = new StringBuilder(orgFilterScript)
                    .append(" and (")
                    .append(dimObjFieldKey2)
                    .append(".id")
                    .append(" not in(")
                    .append(allDimObjIds2Str)
                    .append("))")
                    .toString();
            }
            resultScript = new StringBuilder(resultScript)
                .append(" or (")
                .append(orgFilterScript)
                .append(')')
                .toString();
        }

        logger.info("DataRuleResult转化为Script后： " + resultScript);
        return resultScript;
    }

    /**
     * 当前启用的管理员方案是否为超级管理员方案
     * @return true 是
     */
    public static boolean isSuperAdminStrategy() {

        long adminSchemeId = cunrrentAdminStrategy();
        // Compares the enabled scheme's ID with the super administrator scheme ID.
        return adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID;
    }


    /**
     * 当前启用的管理员方案
     * @return 方案ID
     */
    public static Long cunrrentAdminStrategy(){
        // Reads the scheme whose enable flag is true, through the cache.
        DynamicObject adminScheme = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_adminscheme", "id,entryentity.admintype", new QFilter[]{
                        new QFilter("enable", "=", Boolean.TRUE)});
        return adminScheme.getLong("id");
    }
}
