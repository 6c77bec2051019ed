package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.session.SessionQuery;
import kd.bos.util.StringUtils;

public class PermCommonUtil {
    private static Log logger = LogFactory.getLog(PermCommonUtil.class);
    private static Object getPermControlType_objectLock = new Object();
    /**
     * 数据规则转QFilter。
     * 
     * @param drr 数据规则运行结果。
     * @param pAppId 在哪个应用的数据规则。
     * @param pEntityNum 结果中的单据的标识。
     * @param pPropKey 结果中的属性的标识。
     * @return 转换后的结果。
     */
    public static QFilter convertDataRuleResultToQFilter(
            DataRuleResult drr,long pUserId, String pAppId,
            String pEntityNum, String pPropKey) {
        if (drr == null) {
            return null;
        }
        // A ready-made "no result" filter wins before any metadata or rule processing.
        QFilter noResultFilter = drr.getNoResultFilter();
        if (noResultFilter != null) {
            return noResultFilter;
        }
        logger.info("DataRuleResult转化为QFilter前的内容： " + SerializationUtils.toJsonString(drr));
        QFilter result = null;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);

        String dimObjFieldKey1 = getCheckPermDimObjFieldKey(entityType, "1");
        String dimObjFieldKey2 = getCheckPermDimObjFieldKey(entityType, "2");
        String orgViewSchemeNum1 = getPermOrgViewScheme(entityType, "1");
        String orgViewSchemeNum2 = getPermOrgViewScheme(entityType, "2");

        boolean needDimCtrl = drr.isNeedDimCtrl();
        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        // An empty rule list returns null, the same as a null result object.
        if(CollectionUtils.isEmpty(singleResultList)) {
            return null;
        }
        Set<Long> allDimObjIds1 = new HashSet<Long>(16);
        Set<Long> allDimObjIds2 = new HashSet<Long>(16);
        Map<String,Set<Long>> subInfo = new HashMap<>(16);
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        boolean existRootIncludeSubInOneSituation = false;
        for (DataRuleSingleResult drsr : singleResultList) {
            if( drsr == null ) {
                continue;
            }
            String ruleJson = drsr.getFilterJson();
            QFilter curRuleFilter = null;
            // 规则内容为空时跳过
            if( StringUtils.isEmpty(ruleJson) ) {
                continue;
            }
            if (StringUtils.isNotEmpty(ruleJson)) {
                curRuleFilter = getQFilterFromFilterGridJsonStr(pAppId, entityType, ruleJson);
            }
            // 需要按维度控制
            if (needDimCtrl) {
                boolean existRootOrgIncludeSubOrg = false;
                // 维度对象ID -> 是否包含下级
                Map<Long, Boolean> dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();
                Set<Long> oneRuleAllDimObjIds1 = new HashSet<Long>(16);
                Set<Long> oneRuleAllDimObjIds2 = new HashSet<Long>(16);
                if (!CollectionUtils.isEmpty(dimObjIncludeSubInfo)) {
                    for (Map.Entry<Long, Boolean> entry : dimObjIncludeSubInfo.entrySet()) {
                        Long tempDimObjId = entry.getKey();
                        // Null and zero object IDs are ignored, and a null include-subordinates
                        // flag counts as false.
                        if (tempDimObjId == null || tempDimObjId == 0) {
                            continue;
                        }
                        Boolean includeSub = entry.getValue();
                        if (includeSub == null) {
                            includeSub = Boolean.FALSE;
                        }
                        // The root organisation with subordinates makes the organisation condition
                        // pointless for this rule. The loop stops here, so any later entries of
                        // the same rule are never read.
                        if (tempDimObjId == rootOrgId && includeSub) {
                            // 根组织且包含下级：不再需要组织过滤
                            existRootOrgIncludeSubOrg = true;
                            break;
                        } else if (includeSub) {
                            // 包含下级：加入该维度对象及其所有下级
                            String tempDimObjIdView1 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum1;
                            // Subordinate lookups are cached per object ID and view scheme, for
                            // example "100_scheme", so the same organisation shared by several
                            // rules is expanded only once per call.
                            Set<Long> subDimObjIds = subInfo.get(tempDimObjIdView1);
                            if (subDimObjIds == null) {
                                List<Long> tempDimObjIds = new ArrayList<>(10);
                                tempDimObjIds.add(tempDimObjId);
                                List<Long> tempAllSubOrgIds = OrgUnitServiceHelper
                                        .getAllSubordinateOrgs(orgViewSchemeNum1, tempDimObjIds, false, true);
                                if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                    tempAllSubOrgIds = new ArrayList<>(10);
                                }
                                subDimObjIds = new HashSet<Long>(tempAllSubOrgIds);
                                subInfo.put(tempDimObjIdView1, subDimObjIds);
                            }
                            // The object itself is always included, whether or not the view scheme
                            // returns any subordinates.
                            if (subDimObjIds.isEmpty()) {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                            } else {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                                oneRuleAllDimObjIds1.addAll(subDimObjIds);
                            }
                            // The second dimension is filled only when the entity declares a
                            // second dimension field. It uses its own view scheme, so the two sets
                            // can differ for the same object.
                            if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                                String tempDimObjIdView2 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum2;
                                Set<Long> subDimObjIds2 = subInfo.get(tempDimObjIdView2);
                                if (subDimObjIds2 == null) {
                                    List<Long> tempDimObjIds = new ArrayList<>(10);
                                    tempDimObjIds.add(tempDimObjId);
                                    List<Long> tempAllSubOrgIds = OrgUnitServiceHelper
                                            .getAllSubordinateOrgs(orgViewSchemeNum2, tempDimObjIds, false, true);
                                    if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                        tempAllSubOrgIds = new ArrayList<>(10);
                                    }
                                    subDimObjIds2 = new HashSet<Long>(tempAllSubOrgIds);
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
                            // Without subordinates, the bare object ID goes into both dimension
                            // sets.
                            oneRuleAllDimObjIds1.add(tempDimObjId);
                            oneRuleAllDimObjIds2.add(tempDimObjId);
                        }
                    }
                }

                QFilter curFilter = null;
                // Only the rule's own filter is kept, and the flag later suppresses the closing
                // "not in" clause for the whole result.
                if (existRootOrgIncludeSubOrg) {
                    curFilter = curRuleFilter;
                    existRootIncludeSubInOneSituation = true;
                } else {
                    QFilter orgFilter = null;
                    String cp1 = "";
                    Object value1 = "";
                    String cp2 = "";
                    Object value2 = "";
                    // Several IDs use "in" and exactly one uses "=". Either dimension field
                    // matching satisfies the organisation part of the rule.
                    if( oneRuleAllDimObjIds1.size() > 1) {
                        cp1 = "in";
                        value1 = oneRuleAllDimObjIds1;
                    } else if( oneRuleAllDimObjIds1.size() == 1) {
                        cp1 = "=";
                        Long tempDimObjId = oneRuleAllDimObjIds1.iterator().next();
                        value1 = tempDimObjId;
                    }
                    orgFilter = new QFilter(dimObjFieldKey1, cp1, value1);
                    if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                        if( oneRuleAllDimObjIds2.size() > 1) {
                            cp2 = "in";
                            value2 = oneRuleAllDimObjIds2;
                        } else if( oneRuleAllDimObjIds2.size() == 1) {
                            cp2 = "=";
                            Long tempDimObjId = oneRuleAllDimObjIds2.iterator().next();
                            value2 = tempDimObjId;
                        }
                        orgFilter = orgFilter.or(new QFilter(dimObjFieldKey2, cp2, value2));
                    }
                    if (curRuleFilter != null) {
                        // Within one rule the rule filter and the organisation filter must both
                        // hold. Separate rules are then combined with OR.
                        curFilter = curRuleFilter.and(orgFilter);
                    } else {
                        curFilter = orgFilter;
                    }
                }
                if (result == null) {
                    result = curFilter;
                } else {
                    result = result.or(curFilter);
                }
                allDimObjIds1.addAll(oneRuleAllDimObjIds1);
                allDimObjIds2.addAll(oneRuleAllDimObjIds2);
            } else {
                // Without dimension control the rule filters are simply combined with OR.
                if (result == null) {
                    result = curRuleFilter;
                } else {
                    result = result.or(curRuleFilter);
                }
            }
        }
        // Records whose dimension fields fall outside every rule's dimension objects are added
        // back with OR, so rules only narrow data inside their own organisations. This step is
        // skipped when any rule covered the root organisation with subordinates, because that rule
        // already spans all organisations. Example: rule A on org 10 and rule B on org 20 with
        // subordinates 21 and 22 give (A and org = 10) or (B and org in 20, 21, 22) or (org not in
        // 10, 20, 21, 22).
        if (needDimCtrl && !existRootIncludeSubInOneSituation && result != null) {
            // 不在任何规则维度对象范围内的数据，不受数据规则限制
            QFilter orgFilter = new QFilter(dimObjFieldKey1, "not in", allDimObjIds1);
            if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                orgFilter.and(new QFilter(dimObjFieldKey2, "not in", allDimObjIds2));
            }
            result = result.or(orgFilter);
        }
        String qFilterLogInfo = result == null ? "null" : result.toString();
        logger.info("DataRuleResult转化为QFilter后： " + qFilterLogInfo);
        return result;
    }

    /**
     * 
     * @Description 根据实体编码获取所有字段与基础资料编码的映射关系
     */
    public static Map<String, Set<String>> getPropEntNumAndKeysMap(String pEntityNum) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        return getPropEntNumAndKeysMap(entityType);
    }

    /**
     * 
     * @Description 根据实体类型获取所有字段与基础资料编码的映射关系
     */
    public static Map<String, Set<String>> getPropEntNumAndKeysMap(MainEntityType entityType) {
        Map<String, Set<String>> propEntNumAndKeysMap = new HashMap<>(16);

        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();

        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String propKey = entry.getKey();
            IDataEntityProperty idep = entry.getValue();
            // Only base data fields with a non-empty alias are mapped. Several fields that point
            // to the same base data entity collect under one key.
            if (idep instanceof BasedataProp) {
                // 跳过别名为空的基础资料字段
                if (!(idep instanceof BasedataProp) || (idep instanceof BasedataProp && StringUtils.isEmpty(idep.getAlias()))) {
                    continue;
                }
                String propBaseEntNum = ((BasedataProp) idep).getBaseEntityId();
                String parentKeyPrefix = "";
                IDataEntityType parentProp = idep.getParent();
                String parentPropKey = parentProp.getName();
                // Fields inside an entry or sub-entry get keys like "entryname.field". Header
                // fields keep their plain key.
                if (parentProp instanceof EntryType || parentProp instanceof SubEntryType) {
                    parentKeyPrefix = parentPropKey + ".";
                }
                propKey = parentKeyPrefix + propKey;
                propEntNumAndKeysMap.computeIfAbsent(propBaseEntNum, k -> new HashSet<>(16)).add(propKey);
            }
        }
        return propEntNumAndKeysMap;
    }

    /**
     * 
     * @Description 获取实体的所有属性与基础资料的对应关系（属性key-》基础资料编码）
     */
    public static Map<String, String> getPropKeyAndEntNumMap(String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        return getPropKeyAndEntNumMap(entityType);
    }

    /**
     * 
     * @Description 基础数据的映射关系转换为属性与基础资料的对应关系
     */
    public static Map<String, String> getPropKeyAndEntNumMap(Map<String, Set<String>> propEntNumAndKeysMap) {
        Map<String, String> result = new HashMap<>(16);
        // Inverts the entity-to-keys map. If one key appears under two entity numbers, whichever
        // comes later in iteration wins.
        for (Map.Entry<String, Set<String>> entry : propEntNumAndKeysMap.entrySet()) {
            String propEntNum = entry.getKey();
            Set<String> propKeys = entry.getValue();
            for (String propKey : propKeys) {
                result.put(propKey, propEntNum);
            }
        }
        return result;
    }

    /**
     * 
     * @Description 获取实体的所有属性与基础资料的对应关系
     *
     * @param entityType 实体类型
     */
    public static Map<String, String> getPropKeyAndEntNumMap(MainEntityType entityType) {
        Map<String, Set<String>> propEntNumAndKeysMap = getPropEntNumAndKeysMap(entityType);
        return getPropKeyAndEntNumMap(propEntNumAndKeysMap);
    }

    /**
     * 
     * @Description 已弃用，不做任何处理
     *
     * @param filterColumns 前端数据规则是过滤条件表达式
     * @param entityType 实体类型
     */
    @Deprecated
    public static void addExtraColumnForTrdBaseData(List<Map<String,Object>> filterColumns, MainEntityType entityType) {
    }

    @Deprecated
    public static void addExtraColumnForTrdBaseData(List<Map<String, Object>> filterColumns, MainEntityType entityType, int recursiveLevel) {
    }

    /**
     * 
     * @Description 在前端数据规则是过滤条件表达式中删除属性对应的基础资料类型字段
     *
     * @param filterColumns 前端数据规则是过滤条件表达式
     * @param entityType 实体类型
     */
    public static void removeExtraColumn(List<Map<String,Object>> filterColumns, MainEntityType entityType) {
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        Iterator<Map<String,Object>> iter = filterColumns.iterator();
        while (iter.hasNext()) {
            Map<String, Object> map = iter.next();
            // Each column map must have a non-null "fieldName". A dotted name such as "org.number"
            // is matched by its first segment only.
            String fieldName = (String) map.get("fieldName");
            if (fieldName.indexOf('.') != -1) {
                fieldName = fieldName.split("\\.")[0];
            }
            IDataEntityProperty dataEntityProperty = allFields.get(fieldName);
            // Columns that do not belong to this entity are kept.
            if (dataEntityProperty == null) {
                continue;
            }

            String alias = dataEntityProperty.getAlias();
            // 别名为空的字段需要删除
            if (StringUtils.isBlank(alias)) {
                iter.remove();
            }
        }
    }
    /**
     * 
     * @Description 从缓存中根据key获取本地参数
     */
    @SuppressWarnings({ "unchecked"})
    public static Object getParameterFromCache(String key) {
        AppParam appParam = new AppParam();
        // Every switch in this class is read from this single application's parameters, scoped to
        // the parameter root organisation with account book 0.
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(ParameterOrgUtils.getParamRootOrgId());
        appParam.setActBookId(0L); // 账簿ID需要是0
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return paramMap == null ? null : paramMap.get(key);
    }
    /**
     * 
     * @Description 是否启用单业务角色
     */
    public static boolean isEnableSingleBizRole() {
        return isEnableSysParam("isenablesinglebizrole");
    }
    /**
     * 
     * @Description 是否启用仅呈现有管理组织权限的组织设置与组织范围
     */
    public static boolean isEnableJustShowAdminCharged() {
        return isEnableSysParam("enablejustshowchargedorg");
    }
    /**
     * 
     * @Description 判断系统参数的Key值是否启用
     */
    public static boolean isEnableSysParam(String sysParamKey) {
        Object isEnable = getParameterFromCache(sysParamKey);
        // Only a value whose string form parses as "true", ignoring case, enables the parameter. A
        // missing value counts as disabled.
        if(isEnable != null && Boolean.parseBoolean(isEnable.toString())) {
            return true;
        }
        return false;
    }
    /**
     * 
     * @Description 是否启用强制规则
     */
    public static boolean isEnableForceUseDataRule() {
        return isEnableSysParam("enableforcedatarule");
    }

    /**
     * 
     * @Description 是否启用自动匹配
     */
    public static boolean isEnableOverAllAutoMatch() {
        return isEnableSysParam("enableautomatch");
    }

    /**
     * 
     * @Description 是否启用权限有效期
     */
    public static boolean isEnableValidateTime() {
        return isEnableSysParam("enablepermvalidatetime");
    }

    /**
     * 是否隐藏无权限的按钮，true隐藏，false不隐藏
     */
    public static boolean isEnableNoPermBtnHide() {
        boolean enable = isEnableSysParam("enable_nopermbtnhide");
        return enable;
    }

    /**
     * 是否记录权限的日志，true记录权限日志
     */
    public static boolean isEnablePermLog() {
        return isEnableSysParam("enablepermlog");
    }

    
    /**
     * 是否授权变更时发消息通知
     */
    public static boolean isEnableAuthorityChangeNotice() {
        return isEnableSysParam("authoritychangenotice");
    }
    
    /**
     * 是否启用旧版权限控制框架。
     */
    public static boolean isEnableSysAuthority() {
        boolean result = isEnableSysParam("sysauthority");
        try {
            // A stored true value is returned as is. A database initialised at version 6 keeps the
            // cached value, which is false at this point.
            if (result) {
                return result;
            }
            // 6.0初始化的库默认使用新版权限框架
            boolean initVersion6 = InitailVersionServiceHelper.isInitailVersion(6);
            if (initVersion6) {
                return result;
            }
            String querySql =
                "select fdata from t_bas_sysparameter  where fparamid in(select fid from t_bas_sysparaconsole tbs where fformid = 'bos_base_parameter' and fappid = '83bfebc8000037ac') and forgid = ? ";
            long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
            String qryResult = (String)DB.query(DBRoute.base, querySql, new Object[] {rootOrgId}, new ResultSetHandler<String>() {// SUPPRESS CHECKSTYLE
                @Override
                public String handle(ResultSet rs) throws SQLException {
                    String dataJson = "";
                    if (rs.next()) {
                        dataJson = rs.getString("fdata");
                    }
                    return dataJson;
                }
            });

            // 参数从未保存过时，使用旧版权限框架
            if (StringUtils.isEmpty(qryResult)) {
                return true;
            }
            
            @SuppressWarnings("unchecked")
            Map<String, Object> dataMap = SerializationUtils.fromJsonString(qryResult, Map.class);
            Object sysAuthObj = dataMap.get("sysauthority");
            // If the stored JSON contains the key, the cached false value is respected. If the key
            // was never saved, the old framework is assumed.
            if (sysAuthObj != null) {
                return result;
            }

            return true;
        } catch (Exception e) {
            // Any failure falls back to the cached parameter value.
            logger.error(e);
            return result;
        }
    }
    
    /**
     * 获取admin_level_limit参数值，最大为8
     */
    public static int getAdminLevelLimit() {
        // Defaults to 5 when the parameter is absent and is capped at 8. There is no lower bound,
        // and the stored value must be an Integer for the cast to succeed.
        int result = 5;
        Object adminLevelLimit = getParameterFromCache("admin_level_limit");
        if (adminLevelLimit != null) {
            result = (int)adminLevelLimit;
            if (result > 8) {
                result = 8;
            }
        }
        return result;
    }
    
    /**
     * 
     * @Description 获取所有可以进行超级管理员过滤字段的基础资料实体的标识
     */
    @Deprecated
    public static List<String> getOverAllCtrlBdEntNums() {
        List<String> result = new ArrayList<>(10);
        Map<Object, DynamicObject> allEntityInfo = BusinessDataServiceHelper
                .loadFromCache("perm_overallprop", "entity", null);
         for (DynamicObject dObj : allEntityInfo.values()) {
            // Entries with an empty entity ID are skipped.
            String entNum = dObj.getString("entity.id");
            if (StringUtils.isNotEmpty(entNum)) {
                result.add(dObj.getString("entity.id"));
            }
        }
        return result;
    }

    /**
     * 获取所有启用的组织ID
     */
    public static List<Long> getAllOrgIds() {
        // Only enabled organisations are returned.
        List<Long> orgIdList = DB.query(DBRoute.main, "select fid orgId from t_org_org where fenable = '1'", new Object[] {},
            new ResultSetHandler<List<Long>>() {
                @Override
                public List<Long> handle(ResultSet result) throws SQLException {
                    List<Long> orgIdList = new ArrayList<>(10000);
                    while (result.next()) {
                        Long orgId = result.getLong("orgId");
                        orgIdList.add(orgId);
                    }
                    return orgIdList;
                }
            });
        return orgIdList;
    }

    /**
     * 
     * @Description 获取当前系统所有登陆用户
     */
    public static Set<Long> getAllLoginUserIds() {
        Set<Long> allLoginUserIds = new HashSet<>(8);
        String accountId = RequestContext.get().getAccountId();
        String[] parameters = {"userId"};
        List<Map<String, String>> sessions = SessionQuery.getAllSessions(accountId , parameters);

        // Every session must carry a "userId" that parses as a long. Several sessions of one user
        // collapse into one ID.
        for (Map<String, String> map : sessions) {
            allLoginUserIds.add(Long.valueOf(map.get("userId")));
        }
        return allLoginUserIds;
    }

    /**
     * 
     * @Description 判断有效期输入合法性
     *
     * @param startTime 开始时间
     * @param endTime 结束时间
     */
    public static boolean isValidateTimeInput(Date startTime, Date endTime) {
        // A null bound is invalid, and equal start and end times are also rejected.
        if (startTime == null || endTime == null) {
            return false;
        }
        // 开始时间小于结束时间是合法的 返回false表示有错误
        return startTime.before(endTime);
    }

    /**
     * 
     * @Description 判断时间是否交叉
     */
    public static boolean isTimeCross(Date startTime1, Date endTime1, Date startTime2, Date endTime2) {
        // 一个时间段穿过另一个时间段的开始时间或结束时间，即为交叉
        if ((startTime1.before(startTime2) && endTime1.after(startTime2))
            || (startTime1.before(endTime2) && endTime1.after(endTime2)) || (startTime2.before(startTime1)
                && endTime2.after(startTime1)) || (startTime2.before(endTime1) && endTime2.after(endTime1))) {
            return true;
        }

        return false;

    }

    /**
     * 
     * @Description 处理时间对象的毫秒部分，超过500毫秒时减去500毫秒
     */
    public static Date processDateMilSecPart(Date date) {
        // Changes the Date passed in and returns the same instance. Example: a time ending in .750
        // seconds becomes .250. A time ending in exactly .500 or less is left unchanged.
        long milliseconds = date.getTime();
        long mod = milliseconds % 1000;
        if (mod > 500) {
            milliseconds -= 500;
            date.setTime(milliseconds);
            return date;
        }
        return date;
    }
    
    public static Map<String, String> getAllEntNumAndNameMap() {
        // Entity names are returned in the current request's language.
        return FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, PermissionControlType> getPermControlType() {
        long start = System.currentTimeMillis();
        try {
            Object localCacheV = PermLocalCacheUtil.getLocalCacheByKey("BS_PERM_GETPERMCONTROLTYPE");
            if (null != localCacheV) {
                logger.info("\n{}-耗时，{}ms", "getPermControlType_2", (System.currentTimeMillis() - start));
                return (Map<String, PermissionControlType>)localCacheV;
            }
            synchronized (getPermControlType_objectLock) {
                localCacheV = PermLocalCacheUtil.getLocalCacheByKey("BS_PERM_GETPERMCONTROLTYPE");
                if (null == localCacheV) {
                    // Double-checked read: the cache is read again inside the lock so that only
                    // one thread rebuilds the map after it expires. The expiry is drawn at random
                    // between 3600 and 86400 on each fill.
                    Map<String, PermissionControlType> resultMap = getPermControlType(null);
                    PermLocalCacheUtil.putLocalCache("BS_PERM_GETPERMCONTROLTYPE", NumberUtil.getRandomNum(3600, 86400), 100000, resultMap);
                    logger.info("\n{}-耗时，{}ms", "getPermControlType_1", (System.currentTimeMillis() - start));
                    return resultMap;
                } else {
                    logger.info("\n{}-耗时，{}ms", "getPermControlType_4", (System.currentTimeMillis() - start));
                    return (Map<String, PermissionControlType>)localCacheV;
                }
            }
        } catch (Exception e) {
            logger.error("PermCommonUtil.getPermControlType() error.", e);
            // On any error the map is rebuilt and cached again outside the lock, so concurrent
            // failures may each rebuild it.
            Map<String, PermissionControlType> resultMap = getPermControlType(null);
            PermLocalCacheUtil.putLocalCache("BS_PERM_GETPERMCONTROLTYPE", NumberUtil.getRandomNum(3600, 86400), 100000, resultMap);
            logger.info("\n{}-耗时，{}ms", "getPermControlType_3", (System.currentTimeMillis() - start));
            return resultMap;
        }
    }

}
